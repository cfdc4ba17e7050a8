/*
 * Holds one monitor event row: what was measured against which threshold on which node and host,
 * its resolved and notified flags, JSON details, and the approval state of an insight. Beyond
 * plain accessors it only formats the measured value for display.
 */
package com.norsator.symmetric.console.model;

import java.text.NumberFormat;
import java.util.Date;

/**
 * One firing of a monitor on a node (table monitor_event). Details hold JSON (node ids, batch
 * errors or an insight recommendation); an insight is approved by choosing one of its options.
 */
public class MonitorEvent {

    private String monitorId;
    private String nodeId;
    private Date eventTime;
    private String hostName;
    private String type;
    /**
     * Threshold and value are longs, like Monitor.threshold, so the two compare without narrowing.
     */
    private long threshold;
    private long value;
    private int count;
    /**
     * An int like Monitor.severityLevel, so Monitor.getSeverityLevelNames().get(level) gives a
     * name for 100, 200 or 300 and null otherwise.
     */
    private int severityLevel;
    private boolean resolved;
    private boolean notified;
    private boolean insight;
    /**
     * Plain text to this class: nothing here parses or checks the JSON.
     */
    private String details;
    /**
     * Stays 0 until set, and approvedBy stays null until set as well.
     */
    private int approvedOption;
    private String approvedBy;
    private boolean approvalProcessed;
    private Date lastUpdateTime;
    private Date notBefore;

    public String getMonitorId() { return monitorId; }
    public void setMonitorId(String monitorId) { this.monitorId = monitorId; }
    public String getNodeId() { return nodeId; }
    public void setNodeId(String nodeId) { this.nodeId = nodeId; }
    public Date getEventTime() { return eventTime; }
    public void setEventTime(Date eventTime) { this.eventTime = eventTime; }
    public String getHostName() { return hostName; }
    public void setHostName(String hostName) { this.hostName = hostName; }
    public String getType() { return type; }
    public void setType(String type) { this.type = type; }
    public long getThreshold() { return threshold; }
    public void setThreshold(long threshold) { this.threshold = threshold; }
    public long getValue() { return value; }
    public void setValue(long value) { this.value = value; }
    public int getCount() { return count; }
    public void setCount(int count) { this.count = count; }
    public int getSeverityLevel() { return severityLevel; }
    public void setSeverityLevel(int severityLevel) { this.severityLevel = severityLevel; }
    public boolean isResolved() { return resolved; }
    public void setResolved(boolean resolved) { this.resolved = resolved; }
    public boolean isNotified() { return notified; }
    public void setNotified(boolean notified) { this.notified = notified; }
    public boolean isInsight() { return insight; }
    public void setInsight(boolean insight) { this.insight = insight; }
    public String getDetails() { return details; }
    public void setDetails(String details) { this.details = details; }
    public int getApprovedOption() { return approvedOption; }
    public void setApprovedOption(int approvedOption) { this.approvedOption = approvedOption; }
    public String getApprovedBy() { return approvedBy; }
    public void setApprovedBy(String approvedBy) { this.approvedBy = approvedBy; }
    public boolean isApprovalProcessed() { return approvalProcessed; }
    public void setApprovalProcessed(boolean approvalProcessed) { this.approvalProcessed = approvalProcessed; }
    public Date getLastUpdateTime() { return lastUpdateTime; }
    public void setLastUpdateTime(Date lastUpdateTime) { this.lastUpdateTime = lastUpdateTime; }

    /** The time the event does not apply before; null when unset. */
    public Date getNotBefore() { return notBefore; }
    public void setNotBefore(Date notBefore) { this.notBefore = notBefore; }

    /** The value as shown to the user, with digit grouping (1234567 shows as 1,234,567). */
    public String getPrettyPrint() {
        // Builds a new formatter on each call from the JVM default locale, so the grouping
        // separator follows that locale, for example 1.234.567 under German; negative values keep
        // their sign.
        return NumberFormat.getIntegerInstance().format(value);
    }
}
