/*
 * Builds the template variables for one monitor event as text. They cover the event's fields, the
 * event node's external id and group looked up through the engine's node service, the engine name
 * and the cluster server id. Null fields become empty strings, so every key is present in the
 * returned map.
 */
package com.norsator.symmetric.notification;

import com.norsator.symmetric.console.model.Monitor;
import com.norsator.symmetric.console.model.MonitorEvent;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;

import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.model.Node;

/**
 * The values of the built-in variables a notification template can use, such as $(eventNodeId)
 * or $(eventValue), for one monitor event.
 */
public class NotificationUtils {

    private NotificationUtils() {
    }

    public static Map<String, String> getReplacementsForMonitorEvent(ISymmetricEngine engine, MonitorEvent event) {
        Map<String, String> replacements = new HashMap<String, String>();
        // A new formatter is made per call, since SimpleDateFormat is not thread-safe and this
        // static method may run concurrently.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        replacements.put("eventDetails", nullToEmpty(event.getDetails()));
        replacements.put("eventHostName", nullToEmpty(event.getHostName()));
        replacements.put("eventIsNotified", String.valueOf(event.isNotified()));
        replacements.put("eventIsResolved", String.valueOf(event.isResolved()));
        replacements.put("eventLastUpdateTime", event.getLastUpdateTime() == null ? "" : dateFormat.format(event.getLastUpdateTime()));
        replacements.put("eventMonitorId", nullToEmpty(event.getMonitorId()));
        replacements.put("eventNodeId", nullToEmpty(event.getNodeId()));
        // The node is looked up only when there is a node id; an id with no matching node leaves
        // the external id and group empty, as a null id does.
        Node node = event.getNodeId() == null ? null : engine.getNodeService().findNode(event.getNodeId());
        replacements.put("eventNodeExternalId", node == null ? "" : nullToEmpty(node.getExternalId()));
        replacements.put("eventNodeGroupId", node == null ? "" : nullToEmpty(node.getNodeGroupId()));
        // A level with no entry in the names map falls back to its number, e.g. an unnamed level
        // 42 gives "42".
        String severityName = Monitor.getSeverityLevelNames().get(event.getSeverityLevel());
        replacements.put("eventSeverityLevel", severityName == null ? String.valueOf(event.getSeverityLevel()) : severityName);
        replacements.put("eventThreshold", String.valueOf(event.getThreshold()));
        replacements.put("eventTime", event.getEventTime() == null ? "" : dateFormat.format(event.getEventTime()));
        replacements.put("eventType", nullToEmpty(event.getType()));
        replacements.put("eventValue", String.valueOf(event.getValue()));
        replacements.put("eventCount", String.valueOf(event.getCount()));
        replacements.put("engineName", nullToEmpty(engine.getEngineName()));
        replacements.put("serverName", nullToEmpty(engine.getClusterService().getServerId()));
        return replacements;
    }

    private static String nullToEmpty(String value) {
        return value == null ? "" : value;
    }
}
