/*
 * Holds the summary row for one monitor as plain mutable state: each field is set and read through
 * its own accessor, and printThreshold is the one value it derives, a labelled text of the
 * threshold.
 */
package com.norsator.symmetric.console.model;

/**
 * A pinned monitor with the worst unresolved event it has and the number of nodes raising it.
 */
public class MonitorSummary {

    private String monitorId;
    private String type;
    private long threshold;
    private int severityLevel;
    private long value;
    /**
     * Starts at 0, the int default, and changes only through setNodeCount.
     */
    private int nodeCount;
    private boolean pinned;

    /**
     * Builds the label by string concatenation, so a threshold of 500 gives "Threshold: 500" and
     * an unset threshold gives "Threshold: 0".
     */
    public String printThreshold() {
        return "Threshold: " + threshold;
    }

    public String getMonitorId() { return monitorId; }
    public void setMonitorId(String monitorId) { this.monitorId = monitorId; }
    public String getType() { return type; }
    public void setType(String type) { this.type = type; }
    public long getThreshold() { return threshold; }
    public void setThreshold(long threshold) { this.threshold = threshold; }
    public int getSeverityLevel() { return severityLevel; }
    public void setSeverityLevel(int severityLevel) { this.severityLevel = severityLevel; }
    public long getValue() { return value; }
    public void setValue(long value) { this.value = value; }
    public int getNodeCount() { return nodeCount; }
    public void setNodeCount(int nodeCount) { this.nodeCount = nodeCount; }
    public boolean isPinned() { return pinned; }
    public void setPinned(boolean pinned) { this.pinned = pinned; }
}
