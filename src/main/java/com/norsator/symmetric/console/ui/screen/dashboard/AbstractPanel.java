/*
 * Wraps a vertical content layout in a Scroller and offers static helpers that decide which
 * channel ids the console lists. When console.web.hide.system.info is set,
 * getConsoleDisplayChannelIds collects channels from file trigger routers (only if
 * file.sync.enable is set) and from trigger routers, drops the ones isHidableChannel rejects, and
 * always adds config. Otherwise it lists every node channel. getChannels filters node channels by
 * reload flag using isHidableChannel and isSystemChannel.
 */
package com.norsator.symmetric.console.ui.screen.dashboard;

import com.norsator.symmetric.console.ui.common.IUIController;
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

public class AbstractPanel extends Scroller {
    private static final long serialVersionUID = 1L;

    protected final Logger log = LoggerFactory.getLogger(getClass());

    protected IUIController controller;
    protected VerticalLayout content;
        
    /**
     * Gives content a margin, spacing and full width, then makes it the scrolled content so
     * subclasses add to content.
     */
    public AbstractPanel(String title, IUIController controller) {
        this.controller = controller;
        
        content = new VerticalLayout();        
        content.setMargin(true);
        content.setSpacing(true);
        content.setWidthFull();
        
        setContent(content);
    }
    
    public static List<String> getConsoleDisplayChannelIds(ISymmetricEngine engine) {   
        List<String> channels = new ArrayList<>();
        
        if (engine.getParameterService().is("console.web.hide.system.info")) {
            Set<String> tempChannels = new HashSet<>();
            if (engine.getParameterService().is("file.sync.enable")) {
                // A file trigger router without a file trigger yields "" for both ids, and the
                // length checks then skip it.
                for (FileTriggerRouter ftr : engine.getFileSyncService().getFileTriggerRoutersForCurrentNode(true)) {  
                    String channel = ftr.getFileTrigger() != null ? ftr.getFileTrigger().getChannelId() : "";
                    String reloadChannel= ftr.getFileTrigger() != null ? ftr.getFileTrigger().getReloadChannelId() : ""; 
                    if (channel.length() > 0 && !isHidableChannel(channel, engine)) {
                        tempChannels.add(channel);
                    }
                    
                    if (reloadChannel.length() > 0 && !isHidableChannel(reloadChannel, engine)) {
                        tempChannels.add(reloadChannel);
                    }
                }
            }
            
            for (TriggerRouter tr : engine.getTriggerRouterService().getTriggerRouters(false)) {
                // Triggers whose ids begin with the engine's table prefix are skipped. An id
                // missing from getTriggerById gives null, which is turned into "" and skipped.
                if(!tr.getTriggerId().startsWith(engine.getTablePrefix())) {
                    Trigger t = engine.getTriggerRouterService().getTriggerById(tr.getTriggerId(), false);
                    String curChannel = t != null ? t.getChannelId() : "";                
                    if (curChannel.length() > 0 && !isHidableChannel(curChannel, engine)) {
                        tempChannels.add(curChannel);
                    }
                    String curReloadChannel= t != null ? t.getReloadChannelId() : ""; 
                   
                    if (curReloadChannel.length() > 0 && !isHidableChannel(curReloadChannel, engine)) {
                        tempChannels.add(curReloadChannel);
                    }
                }
            }
 
            // always include the config channel
            tempChannels.add("config");

            // The set removes channels found more than once; the lost order is restored by the
            // sort below.
            channels = new ArrayList<>(tempChannels);
        } else {            
            List<NodeChannel> nodeChannels = engine.getConfigurationService().getNodeChannels(false);

            channels = toChannelIdList(nodeChannels);              
        } 
        
        // Both branches end here, so the ids always come back in natural String order.
        Collections.sort(channels);
        return channels;
    }
    
    /**
     * Matches the reload flag exactly: passing true returns only reload channels and passing false
     * only non-reload ones. It also excludes hidable and system channel ids.
     */
    public static List<String> getChannels(ISymmetricEngine engine, boolean reload) {
        List<NodeChannel> nodeChannels = engine.getConfigurationService().getNodeChannels(false);
        List<String> channels = new ArrayList<>(nodeChannels.size());

        for (int i = 0; i < nodeChannels.size(); i++) {
            NodeChannel n = nodeChannels.get(i);
            String id = n.getChannelId();

            if (n.isReloadFlag() == reload && !isHidableChannel(id, engine) && !isSystemChannel(id, engine)) {                
                channels.add(id);
            }
        }

        return channels;
    }
    
    /**
     * Resolves each sorted display id to its Channel and skips ids with no channel, keeping the
     * sorted order.
     */
    public static List<Channel> getConsoleDisplayChannels(ISymmetricEngine engine) {
        List<String> channelIds = getConsoleDisplayChannelIds(engine);
        
        List<Channel> channels = new ArrayList<>();
        for (String channelId : channelIds) {
            Channel channel = engine.getConfigurationService().getChannel(channelId);
            if (channel != null) {
                channels.add(channel);
            }
        }
        
        return channels;
    }

    public static List<String> toChannelIdList(List<NodeChannel> channels) {
        List<String> channelIds = new ArrayList<>(channels.size());
        for (NodeChannel nodeChannel : channels) {           
            channelIds.add(nodeChannel.getChannelId());            
        }
        return channelIds;
    }
    
    /**
     * Returns true only when console.web.hide.system.info is set and the id is null, heartbeat or
     * "0". With that parameter off, every id is kept.
     */
    public static boolean isHidableChannel(String channelId, ISymmetricEngine engine) {
        if (engine.getParameterService().is("console.web.hide.system.info")
                && (channelId == null
                || channelId.equals("heartbeat")
                || channelId.equals("0"))) {
            return true;
        }
        return false;
    }
    
    /**
     * channelId must be non-null because equals is called on it. The engine argument is not read
     * here.
     */
    public static boolean isSystemChannel(String channelId, ISymmetricEngine engine) {
        if (channelId.equals("config") || channelId.equals("system") || 
            channelId.equals("dynamic") || channelId.equals("monitor")) {
            return true;
        }
        return false;
    }
    
}
