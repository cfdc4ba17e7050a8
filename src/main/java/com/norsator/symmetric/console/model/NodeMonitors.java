/*
 * Groups one node's monitor events in a string-keyed HashMap. The node id is fixed at
 * construction, and callers fill the map through the live reference that getMonitorEvents returns,
 * so a put with an existing key replaces the earlier event.
 */
package com.norsator.symmetric.console.model;

import java.util.HashMap;
import java.util.Map;

/**
 * A node's unresolved monitor events, by monitor type.
 */
public class NodeMonitors {

    private String nodeId;
    private Map<String, MonitorEvent> monitorEvents = new HashMap<String, MonitorEvent>();

    public NodeMonitors(String nodeId) {
        this.nodeId = nodeId;
    }

    public String getNodeId() { return nodeId; }
    public Map<String, MonitorEvent> getMonitorEvents() { return monitorEvents; }
}
