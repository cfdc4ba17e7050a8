// Stand-in for the host engine's data type: an event a monitor raised on a node, as stored in the monitor_event table
package org.norsator.symmetric.model;

import java.io.Serializable;
import java.util.Date;
import java.util.Objects;

public class MonitorEvent implements Serializable {

    private static final long serialVersionUID = 1L;

    protected String monitorId;
    protected String nodeId;
    protected Date eventTime;
    protected String hostName;
    protected String type;
    protected long threshold;
    protected long value;
    protected int count;
    protected int severityLevel;
    protected boolean resolved;
    protected boolean notified;
    protected String details;
    protected Date lastUpdateTime;

    public MonitorEvent() {
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof MonitorEvent && Objects.equals(monitorId, ((MonitorEvent) o).monitorId)
                && Objects.equals(nodeId, ((MonitorEvent) o).nodeId)
                && Objects.equals(eventTime, ((MonitorEvent) o).eventTime);
    }

    @Override
    public int hashCode() {
        return Objects.hash(monitorId, nodeId, eventTime);
    }

    public String getMonitorId() {
        return monitorId;
    }

    public void setMonitorId(String monitorId) {
        this.monitorId = monitorId;
    }

    public String getNodeId() {
        return nodeId;
    }

    public void setNodeId(String nodeId) {
        this.nodeId = nodeId;
    }

    public Date getEventTime() {
        return eventTime;
    }

    public void setEventTime(Date eventTime) {
        this.eventTime = eventTime;
    }

    public String getHostName() {
        return hostName;
    }

    public void setHostName(String hostName) {
        this.hostName = hostName;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public long getThreshold() {
        return threshold;
    }

    public void setThreshold(long threshold) {
        this.threshold = threshold;
    }

    public long getValue() {
        return value;
    }

    public void setValue(long value) {
        this.value = value;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public int getSeverityLevel() {
        return severityLevel;
    }

    public void setSeverityLevel(int severityLevel) {
        this.severityLevel = severityLevel;
    }

    public boolean isResolved() {
        return resolved;
    }

    public void setResolved(boolean resolved) {
        this.resolved = resolved;
    }

    public boolean isNotified() {
        return notified;
    }

    public void setNotified(boolean notified) {
        this.notified = notified;
    }

    public String getDetails() {
        return details;
    }

    public void setDetails(String details) {
        this.details = details;
    }

    public Date getLastUpdateTime() {
        return lastUpdateTime;
    }

    public void setLastUpdateTime(Date lastUpdateTime) {
        this.lastUpdateTime = lastUpdateTime;
    }
}
