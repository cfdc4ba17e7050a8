// Stand-in for the host engine's statistics: the counts of one server over a period (pushes, pulls, purges, trigger builds), as stored in node_host_stats
package org.norsator.symmetric.statistic;

import java.io.Serializable;
import java.util.Date;

public class HostStats implements Serializable {

    private static final long serialVersionUID = 1L;

    protected String nodeId;
    protected String hostName;
    protected Date startTime = new Date();
    protected Date endTime;
    protected long restarted;
    protected long nodesPulled;
    protected long totalNodesPullTime;
    protected long nodesPushed;
    protected long totalNodesPushTime;
    protected long nodesRejected;
    protected long nodesRegistered;
    protected long nodesLoaded;
    protected long nodesDisabled;
    protected long purgedDataRows;
    protected long purgedDataEventRows;
    protected long purgedBatchOutgoingRows;
    protected long purgedBatchIncomingRows;
    protected long purgedStrandedDataRows;
    protected long purgedExpiredDataRows;
    protected long triggersCreatedCount;
    protected long triggersRebuiltCount;
    protected long triggersRemovedCount;

    public HostStats() {
    }

    public HostStats(String nodeId, String hostName, Date startTime, Date endTime) {
        this.nodeId = nodeId;
        this.hostName = hostName;
        this.startTime = startTime;
        this.endTime = endTime;
    }

    /** Adds another period's counts to these. */
    public void add(HostStats stats) {
        restarted += stats.restarted;
        nodesPulled += stats.nodesPulled;
        totalNodesPullTime += stats.totalNodesPullTime;
        nodesPushed += stats.nodesPushed;
        totalNodesPushTime += stats.totalNodesPushTime;
        nodesRejected += stats.nodesRejected;
        nodesRegistered += stats.nodesRegistered;
        nodesLoaded += stats.nodesLoaded;
        nodesDisabled += stats.nodesDisabled;
        purgedDataRows += stats.purgedDataRows;
        purgedDataEventRows += stats.purgedDataEventRows;
        purgedBatchOutgoingRows += stats.purgedBatchOutgoingRows;
        purgedBatchIncomingRows += stats.purgedBatchIncomingRows;
        purgedStrandedDataRows += stats.purgedStrandedDataRows;
        purgedExpiredDataRows += stats.purgedExpiredDataRows;
        triggersCreatedCount += stats.triggersCreatedCount;
        triggersRebuiltCount += stats.triggersRebuiltCount;
        triggersRemovedCount += stats.triggersRemovedCount;
        if (stats.endTime != null && (endTime == null || stats.endTime.after(endTime))) {
            endTime = stats.endTime;
        }
    }

    public String getNodeId() {
        return nodeId;
    }

    public void setNodeId(String nodeId) {
        this.nodeId = nodeId;
    }

    public String getHostName() {
        return hostName;
    }

    public void setHostName(String hostName) {
        this.hostName = hostName;
    }

    public Date getStartTime() {
        return startTime;
    }

    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }

    public Date getEndTime() {
        return endTime;
    }

    public void setEndTime(Date endTime) {
        this.endTime = endTime;
    }

    public long getRestarted() {
        return restarted;
    }

    public void setRestarted(long restarted) {
        this.restarted = restarted;
    }

    public long getNodesPulled() {
        return nodesPulled;
    }

    public void setNodesPulled(long nodesPulled) {
        this.nodesPulled = nodesPulled;
    }

    public long getTotalNodesPullTime() {
        return totalNodesPullTime;
    }

    public void setTotalNodesPullTime(long totalNodesPullTime) {
        this.totalNodesPullTime = totalNodesPullTime;
    }

    public long getNodesPushed() {
        return nodesPushed;
    }

    public void setNodesPushed(long nodesPushed) {
        this.nodesPushed = nodesPushed;
    }

    public long getTotalNodesPushTime() {
        return totalNodesPushTime;
    }

    public void setTotalNodesPushTime(long totalNodesPushTime) {
        this.totalNodesPushTime = totalNodesPushTime;
    }

    public long getNodesRejected() {
        return nodesRejected;
    }

    public void setNodesRejected(long nodesRejected) {
        this.nodesRejected = nodesRejected;
    }

    public long getNodesRegistered() {
        return nodesRegistered;
    }

    public void setNodesRegistered(long nodesRegistered) {
        this.nodesRegistered = nodesRegistered;
    }

    public long getNodesLoaded() {
        return nodesLoaded;
    }

    public void setNodesLoaded(long nodesLoaded) {
        this.nodesLoaded = nodesLoaded;
    }

    public long getNodesDisabled() {
        return nodesDisabled;
    }

    public void setNodesDisabled(long nodesDisabled) {
        this.nodesDisabled = nodesDisabled;
    }

    public long getPurgedDataRows() {
        return purgedDataRows;
    }

    public void setPurgedDataRows(long purgedDataRows) {
        this.purgedDataRows = purgedDataRows;
    }

    public long getPurgedDataEventRows() {
        return purgedDataEventRows;
    }

    public void setPurgedDataEventRows(long purgedDataEventRows) {
        this.purgedDataEventRows = purgedDataEventRows;
    }

    public long getPurgedBatchOutgoingRows() {
        return purgedBatchOutgoingRows;
    }

    public void setPurgedBatchOutgoingRows(long purgedBatchOutgoingRows) {
        this.purgedBatchOutgoingRows = purgedBatchOutgoingRows;
    }

    public long getPurgedBatchIncomingRows() {
        return purgedBatchIncomingRows;
    }

    public void setPurgedBatchIncomingRows(long purgedBatchIncomingRows) {
        this.purgedBatchIncomingRows = purgedBatchIncomingRows;
    }

    public long getPurgedStrandedDataRows() {
        return purgedStrandedDataRows;
    }

    public void setPurgedStrandedDataRows(long purgedStrandedDataRows) {
        this.purgedStrandedDataRows = purgedStrandedDataRows;
    }

    public long getPurgedExpiredDataRows() {
        return purgedExpiredDataRows;
    }

    public void setPurgedExpiredDataRows(long purgedExpiredDataRows) {
        this.purgedExpiredDataRows = purgedExpiredDataRows;
    }

    public long getTriggersCreatedCount() {
        return triggersCreatedCount;
    }

    public void setTriggersCreatedCount(long triggersCreatedCount) {
        this.triggersCreatedCount = triggersCreatedCount;
    }

    public long getTriggersRebuiltCount() {
        return triggersRebuiltCount;
    }

    public void setTriggersRebuiltCount(long triggersRebuiltCount) {
        this.triggersRebuiltCount = triggersRebuiltCount;
    }

    public long getTriggersRemovedCount() {
        return triggersRemovedCount;
    }

    public void setTriggersRemovedCount(long triggersRemovedCount) {
        this.triggersRemovedCount = triggersRemovedCount;
    }
}
