// Stand-in for the host engine's data type: one node's push or pull (or extract) slot and its history, as stored in the node_communication table
package org.norsator.symmetric.model;

import java.io.Serializable;
import java.util.Date;
import java.util.Objects;

public class NodeCommunication implements Serializable {

    private static final long serialVersionUID = 1L;

    protected String nodeId;
    protected String queue = "default";
    protected CommunicationType communicationType;
    protected String lockingServerId;
    protected Date lockTime;
    protected Date lastLockTime;
    protected long lastLockMillis;
    protected long successCount;
    protected long failCount;
    protected long skipCount;
    protected long totalSuccessCount;
    protected long totalFailCount;
    protected long totalSuccessMillis;
    protected long totalFailMillis;
    protected long batchToSendCount;
    protected long nodePriority;

    /** What the slot is for: pulling or pushing changes or files, or extracting loads. */
    public enum CommunicationType {
        PULL, PUSH, FILE_PUSH, FILE_PULL, OFFLN_PULL, OFFLN_PUSH, EXTRACT, FILE_XTRCT, OFF_FSPULL, OFF_FSPUSH
    }

    public NodeCommunication() {
    }

    public boolean isLocked() {
        return lockTime != null;
    }

    public long getAverageSuccessPeriod() {
        return totalSuccessCount > 0 ? totalSuccessMillis / totalSuccessCount : 0;
    }

    public long getAverageFailurePeriod() {
        return totalFailCount > 0 ? totalFailMillis / totalFailCount : 0;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof NodeCommunication)) {
            return false;
        }
        NodeCommunication other = (NodeCommunication) o;
        return Objects.equals(nodeId, other.nodeId) && Objects.equals(queue, other.queue)
                && communicationType == other.communicationType;
    }

    @Override
    public int hashCode() {
        return Objects.hash(nodeId, queue, communicationType);
    }

    public String getNodeId() {
        return nodeId;
    }

    public void setNodeId(String nodeId) {
        this.nodeId = nodeId;
    }

    public String getQueue() {
        return queue;
    }

    public void setQueue(String queue) {
        this.queue = queue;
    }

    public CommunicationType getCommunicationType() {
        return communicationType;
    }

    public void setCommunicationType(CommunicationType communicationType) {
        this.communicationType = communicationType;
    }

    public String getLockingServerId() {
        return lockingServerId;
    }

    public void setLockingServerId(String lockingServerId) {
        this.lockingServerId = lockingServerId;
    }

    public Date getLockTime() {
        return lockTime;
    }

    public void setLockTime(Date lockTime) {
        this.lockTime = lockTime;
    }

    public Date getLastLockTime() {
        return lastLockTime;
    }

    public void setLastLockTime(Date lastLockTime) {
        this.lastLockTime = lastLockTime;
    }

    public long getLastLockMillis() {
        return lastLockMillis;
    }

    public void setLastLockMillis(long lastLockMillis) {
        this.lastLockMillis = lastLockMillis;
    }

    public long getSuccessCount() {
        return successCount;
    }

    public void setSuccessCount(long successCount) {
        this.successCount = successCount;
    }

    public long getFailCount() {
        return failCount;
    }

    public void setFailCount(long failCount) {
        this.failCount = failCount;
    }

    public long getSkipCount() {
        return skipCount;
    }

    public void setSkipCount(long skipCount) {
        this.skipCount = skipCount;
    }

    public long getTotalSuccessCount() {
        return totalSuccessCount;
    }

    public void setTotalSuccessCount(long totalSuccessCount) {
        this.totalSuccessCount = totalSuccessCount;
    }

    public long getTotalFailCount() {
        return totalFailCount;
    }

    public void setTotalFailCount(long totalFailCount) {
        this.totalFailCount = totalFailCount;
    }

    public long getTotalSuccessMillis() {
        return totalSuccessMillis;
    }

    public void setTotalSuccessMillis(long totalSuccessMillis) {
        this.totalSuccessMillis = totalSuccessMillis;
    }

    public long getTotalFailMillis() {
        return totalFailMillis;
    }

    public void setTotalFailMillis(long totalFailMillis) {
        this.totalFailMillis = totalFailMillis;
    }

    public long getBatchToSendCount() {
        return batchToSendCount;
    }

    public void setBatchToSendCount(long batchToSendCount) {
        this.batchToSendCount = batchToSendCount;
    }

    public long getNodePriority() {
        return nodePriority;
    }

    public void setNodePriority(long nodePriority) {
        this.nodePriority = nodePriority;
    }
}
