/*
 * Holds one console audit event as a mutable bean and owns the fixed list of event codes the
 * console knows. The full constructor stamps createTime with the current time, while the
 * no-argument one leaves every field null for code that fills it through setters. The code list is
 * built once when the class loads, kept sorted, and shared with every caller through
 * getAllEventCodes.
 */
package com.norsator.symmetric.console.model;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Set;
import java.util.TreeSet;

/**
 * An audit event of the console (table console_event): who did what, on which node, with an
 * optional source and target node and a free-text value.
 */
public class ConsoleEvent {

    /**
     * The event codes the console records; the event list offers them as filter values.
     */
    private static final Set<String> ALL_EVENT_CODES = Collections.unmodifiableSet(new TreeSet<String>(Arrays.asList(
            "Add Node", "Add Remote Node", "Allow Registration", "Approve Insight",
            "Backup Certificate & Key", "Cancel load", "Channel Deleted", "Channel Modified",
            "Channels Rebalanced", "Clear Snapshots", "Clear incoming batch", "Clear staging",
            "Clear staging for batch", "Compare Cancelled", "Compare Requested",
            "Console Email Changed", "Console Password Changed", "Console Password Forgot",
            "Console Role Modified", "Console User Created", "Console User Deleted",
            "Console User Disabled", "Console User Disconnected", "Console User Enabled",
            "Console User Expired", "Console User Failed Login",
            "Console User Glass Break Expired", "Console User Glass Break Required",
            "Console User Glass Broken", "Console User Login", "Console User Logout",
            "Console User Modified", "Console User Reset", "Database Password Changed",
            "Database User Changed", "Delete Authority", "Delete Patch", "Deprioritize Node",
            "Dismiss Insight", "Download Log", "Download Patch", "Download Snapshot",
            "Download batch", "Download staging file", "Edit Parameter", "Edit staging file",
            "Export Authority", "Export Certificate", "Export Configuration",
            "Export Console Events", "Export JVM Threads", "Export License key", "Export Nodes",
            "Extension Deleted", "Extension Modified", "File Capture Deleted",
            "File Capture Modified", "File Routing Created", "File Routing Deleted",
            "File Routing Modified", "Generate Certificate", "Group Created", "Group Deleted",
            "Group Link Created", "Group Link Deleted", "Group Link Modified", "Group Modified",
            "Grouplet Deleted", "Grouplet Modified", "Ignore incoming batch",
            "Ignore outgoing batch", "Ignore row in incoming batch",
            "Ignore row in outgoing batch", "Import Authority", "Import Certificate & Key",
            "Import Configuration", "Import Discovery URI", "Inactivate capture for table",
            "Install License key", "Install Module", "Interrupt Process", "Job Deleted",
            "Job Modified", "Keystore Password Changed", "Load Filter Deleted",
            "Load Filter Modified", "Modify Remote Node", "Monitor Deleted", "Monitor Modified",
            "Notification Created", "Notification Deleted", "Notification Modified", "Pause Node",
            "Prioritize Node", "REST API Key Created", "REST API Key Deleted",
            "Reconfigure table for capture", "Reject Registration", "Remove Module",
            "Remove Snapshot", "Remove staging file", "Reopen Registration",
            "Reset Row Statistics", "Resolve Monitor Event", "Resume Node", "Router Created",
            "Router Deleted", "Router Modified", "Run Job Now", "Save Mail Server Config",
            "Send bsh", "Send initial load", "Send load", "Send sql", "Send table schema",
            "Start Job", "Start Node", "Stop Job", "Stop Node", "SyncTriggers",
            "Table Capture Deleted", "Table Group Deleted", "Table Group Hier Deleted",
            "Table Group Hier Modified", "Table Group Modified", "Table Routing Created",
            "Table Routing Deleted", "Take Snapshot", "Transform Created", "Transform Deleted",
            "Transform Modified", "Undo Dismissal for Insight", "Uninstall Node",
            "Unregister Node", "Upgrade Module", "Upload Patch", "View incoming batch",
            "View outgoing batch")));

    /**
     * userId and eventCode are stored as given. The constructor does not check eventCode against
     * the known codes, so any string, null included, is accepted.
     */
    private String userId;
    private String eventCode;
    /**
     * eventNode is separate from sourceNode and targetNode, and nothing here requires it to equal
     * either one.
     */
    private String eventNode;
    private String sourceNode;
    private String targetNode;
    /**
     * Free text, with no format or length enforced in this class.
     */
    private String value;
    private Date createTime;

    /**
     * Leaves createTime null, unlike the constructor below, so an event filled field by field also
     * needs setCreateTime.
     */
    public ConsoleEvent() {
    }

    /**
     * Takes the six text fields in field order, userId first and value last, so swapping two
     * string arguments still compiles but stores them in the wrong fields.
     */
    public ConsoleEvent(String userId, String eventCode, String eventNode, String sourceNode, String targetNode,
            String value) {
        this.userId = userId;
        this.eventCode = eventCode;
        this.eventNode = eventNode;
        this.sourceNode = sourceNode;
        this.targetNode = targetNode;
        this.value = value;
        // Stamped once here with the current time. Later setter calls leave it unchanged, and only
        // setCreateTime replaces it.
        this.createTime = new Date();
    }

    /**
     * Returns the same unmodifiable set on every call, so adding or removing throws
     * UnsupportedOperationException. Iteration follows TreeSet's case-sensitive String order,
     * where uppercase sorts before lowercase: "Clear Snapshots" comes before "Clear incoming
     * batch" because 'S' (83) is below 'i' (105), and "Send bsh" comes before "Send initial load".
     */
    public static Set<String> getAllEventCodes() {
        return ALL_EVENT_CODES;
    }

    public String getUserId() { return userId; }
    public void setUserId(String userId) { this.userId = userId; }
    /**
     * Returns the stored code as is, which may be a string outside getAllEventCodes.
     */
    public String getEventCode() { return eventCode; }
    public void setEventCode(String eventCode) { this.eventCode = eventCode; }
    public String getEventNode() { return eventNode; }
    public void setEventNode(String eventNode) { this.eventNode = eventNode; }
    public String getSourceNode() { return sourceNode; }
    public void setSourceNode(String sourceNode) { this.sourceNode = sourceNode; }
    public String getTargetNode() { return targetNode; }
    public void setTargetNode(String targetNode) { this.targetNode = targetNode; }
    public String getValue() { return value; }
    public void setValue(String value) { this.value = value; }
    /**
     * Returns the stored Date itself, so calling setTime on the result changes this event's time.
     */
    public Date getCreateTime() { return createTime; }
    public void setCreateTime(Date createTime) { this.createTime = createTime; }
}
