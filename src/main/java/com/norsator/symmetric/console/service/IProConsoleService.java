/*
 * Console operations that act on the engine as a whole rather than on one screen. Settings are
 * read and saved whole as TypedProperties per user id. Pausing and resuming go by node id, and
 * getPausedNodes returns a set, so a node appears in it at most once. The dashboard methods come
 * in pairs of oldest and slowest nodes capped by a limit, each with an average returned as a long.
 */
package com.norsator.symmetric.console.service;

import com.norsator.symmetric.console.model.MonitorSummary;
import com.norsator.symmetric.console.model.NodeGroupSummary;

import java.util.List;
import java.util.Set;

import org.norsator.extension.IExtensionPoint;
import org.norsator.extension.IProgressListener;
import org.norsator.properties.TypedProperties;
import org.norsator.symmetric.model.Node;
import org.norsator.symmetric.model.TableReloadStatus;

/**
 * Console-wide services: per-user settings, pausing nodes, cancelling loads, balancing reload
 * channels and the dashboard summaries.
 */
public interface IProConsoleService extends IExtensionPoint {

    public TypedProperties getSettings(String userId);

    public void saveSettings(TypedProperties settings, String userId);

    public void pauseNode(String nodeId);

    public void resumeNode(String nodeId);

    public Set<String> getPausedNodes();

    /**
     * Cancels by the reload status bean as a whole rather than by a node id or load id.
     */
    public void cancelLoad(TableReloadStatus status);

    /**
     * Takes a progress listener and the requesting user id along with the group link, the channel
     * count and the channel to copy from, since it reports progress while it runs.
     */
    public void balanceChannelsForInitialLoad(String sourceNodeGroupId, String targetNodeGroupId,
            int numberOfChannels, String copyFromChannelId, boolean splitExtract, String userId,
            IProgressListener listener);

    /**
     * Deletes the resolved monitor events older than the engine's purge retention; returns the
     * number of rows deleted.
     */
    public long purgeTableStats();

    public List<MonitorSummary> getMonitorSummary();

    public List<NodeGroupSummary> getNodeGroupSummary();

    public List<Node> getNodeSyncSummary(boolean includeOffline);

    public List<Node> getOldestPurgeNodes(int limit);

    public List<Node> getSlowestPurgeNodes(int limit);

    public long getAveragePurge();

    public List<Node> getOldestRoutingNodes(int limit);

    public List<Node> getSlowestRoutingNodes(int limit);

    public long getAverageRouting();
}
