/*
 * Supplies channel id lists for the console and a scrollable panel around a vertical layout. When
 * console.web.hide.system.info is on, listChannelIds gathers channel and reload channel ids from
 * file triggers (only with file.sync.enable on) and from triggers, drops hidden ids and adds
 * config; otherwise it returns every node channel id. listChannels and listChannelIdsByReload
 * build on these lookups and the hidden and system checks.
 */
package com.norsator.symmetric.console.impl;

import com.vaadin.flow.component.orderedlayout.Scroller;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.model.Channel;
import org.norsator.symmetric.model.FileTriggerRouter;
import org.norsator.symmetric.model.NodeChannel;
import org.norsator.symmetric.model.Trigger;
import org.norsator.symmetric.model.TriggerRouter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.norsator.symmetric.console.ui.common.ConsoleController;

public class ChannelListPanel extends Scroller {

	private static final long serialVersion = 1L;
	protected final Logger log = LoggerFactory.getLogger(getClass());
	protected ConsoleController controller;
	protected VerticalLayout content;

	/**
	 * Sets up a full-width layout with margin and spacing as the scroller's content, so items
	 * added to content scroll inside this panel.
	 */
	public ChannelListPanel(String title, ConsoleController controller) {
		this.controller = controller;
		content = new VerticalLayout();
		content.setMargin(true);
		content.setSpacing(true);
		content.setWidthFull();
		setContent(content);
	}

	/**
	 * A HashSet lists a channel shared by several triggers once, and both branches are sorted;
	 * e.g. one trigger on orders with reload channel reload gives [config, orders, reload].
	 */
	public static List<String> listChannelIds(ISymmetricEngine engine) {
		List<String> channels = new ArrayList<String>();
		if (engine.getParameterService().is("console.web.hide.system.info")) {
			Set<String> tempChannels = new HashSet<String>();
			if (engine.getParameterService().is("file.sync.enable")) {
				for (FileTriggerRouter ftr : engine.getFileSyncService().getFileTriggerRoutersForCurrentNode(
						true)) {
					// A router without a file trigger yields empty strings, which the length
					// checks skip.
					String channel = ftr.getFileTrigger() != null ? ftr.getFileTrigger().getChannelId()
							: "";
					String reloadChannel = ftr.getFileTrigger() != null ? ftr.getFileTrigger()
							.getReloadChannelId() : "";
					if (channel.length() > 0 && !isHiddenChannel(channel, engine)) {
						tempChannels.add(channel);
					}
					if (reloadChannel.length() > 0 && !isHiddenChannel(reloadChannel, engine)) {
						tempChannels.add(reloadChannel);
					}
				}
			}
			for (TriggerRouter tr : engine.getTriggerRouterService().getTriggerRouters(false)) {
				// Triggers whose id starts with the engine's table prefix are left out.
				if (!tr.getTriggerId().startsWith(engine.getTablePrefix())) {
					Trigger t = engine.getTriggerRouterService().getTriggerById(tr.getTriggerId(),
							false);
					String curChannel = t != null ? t.getChannelId() : "";
					if (curChannel.length() > 0 && !isHiddenChannel(curChannel, engine)) {
						tempChannels.add(curChannel);
					}
					String curReloadChannel = t != null ? t.getReloadChannelId() : "";
					if (curReloadChannel.length() > 0 && !isHiddenChannel(curReloadChannel, engine)) {
						tempChannels.add(curReloadChannel);
					}
				}
			}
			// config is listed in this branch even when no trigger uses it.
			tempChannels.add("config");
			channels = new ArrayList<String>(tempChannels);
		} else {
			List<NodeChannel> nodeChannels = engine.getConfigurationService().getNodeChannels(false);
			channels = toChannelIds(nodeChannels);
		}

		Collections.sort(channels);
		return channels;
	}

	/**
	 * Keeps the configuration service's order, unsorted, and keeps a channel only when its reload
	 * flag equals reload and it is neither hidden nor system.
	 */
	public static List<String> listChannelIdsByReload(ISymmetricEngine engine, boolean reload) {
		List<NodeChannel> nodeChannels = engine.getConfigurationService().getNodeChannels(false);
		List<String> channels = new ArrayList<String>(nodeChannels.size());
		for (int i = 0; i < nodeChannels.size(); i++) {
			NodeChannel n = nodeChannels.get(i);
			String id = n.getChannelId();
			if (n.isReloadFlag() == reload && !isHiddenChannel(id, engine)
					&& !isSystemChannel(id, engine)) {
				channels.add(id);
			}
		}

		return channels;
	}

	/**
	 * Ids for which the configuration service returns null are skipped, so the result can be
	 * shorter than the id list.
	 */
	public static List<Channel> listChannels(ISymmetricEngine engine) {
		List<String> channelIds = listChannelIds(engine);
		List<Channel> channels = new ArrayList<Channel>();
		for (String channelId : channelIds) {
			Channel channel = engine.getConfigurationService().getChannel(channelId);
			if (channel != null) {
				channels.add(channel);
			}
		}
		return channels;
	}

	public static List<String> toChannelIds(List<NodeChannel> channels) {
		List<String> channelIds = new ArrayList<String>(channels.size());
		for (NodeChannel nodeChannel : channels) {
			channelIds.add(nodeChannel.getChannelId());
		}
		return channelIds;
	}

	/**
	 * True only when console.web.hide.system.info is on and the id is null, heartbeat or 0; with
	 * the parameter off no id is hidden.
	 */
	public static boolean isHiddenChannel(String channelId, ISymmetricEngine engine) {
		if (engine.getParameterService().is("console.web.hide.system.info")
				&& (channelId == null || channelId.equals("heartbeat") || channelId.equals("0"))) {
			return true;
		}
		return false;
	}

	/**
	 * Checks config, dynamic and monitor regardless of parameters; channelId must be non-null
	 * because equals is called on it.
	 */
	public static boolean isSystemChannel(String channelId, ISymmetricEngine engine) {
		if (channelId.equals("config") || channelId.equals("dynamic") || channelId.equals("monitor")) {
			return true;
		}
		return false;
	}
}
