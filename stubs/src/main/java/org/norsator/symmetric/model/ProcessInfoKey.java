// Stand-in for the host engine's data type: what identifies a running process: its source node, target node and kind (with the queue or channel it serves)
package org.norsator.symmetric.model;

import java.io.Serializable;
import java.util.Objects;

public class ProcessInfoKey implements Serializable {

    private static final long serialVersionUID = 1L;

    protected String sourceNodeId;
    protected String targetNodeId;
    protected ProcessType processType;
    protected String queue;

    public ProcessInfoKey(String sourceNodeId, String targetNodeId, ProcessType processType) {
        this.sourceNodeId = sourceNodeId;
        this.targetNodeId = targetNodeId;
        this.processType = processType;
    }

    public ProcessInfoKey(String sourceNodeId, String queue, String targetNodeId, ProcessType processType) {
        this(sourceNodeId, targetNodeId, processType);
        this.queue = queue;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ProcessInfoKey)) {
            return false;
        }
        ProcessInfoKey other = (ProcessInfoKey) o;
        return Objects.equals(sourceNodeId, other.sourceNodeId) && Objects.equals(targetNodeId, other.targetNodeId)
                && processType == other.processType && Objects.equals(queue, other.queue);
    }

    @Override
    public int hashCode() {
        return Objects.hash(sourceNodeId, targetNodeId, processType, queue);
    }

    @Override
    public String toString() {
        return processType + " " + sourceNodeId + " -> " + targetNodeId + (queue == null ? "" : " (" + queue + ")");
    }

    public String getSourceNodeId() {
        return sourceNodeId;
    }

    public void setSourceNodeId(String sourceNodeId) {
        this.sourceNodeId = sourceNodeId;
    }

    public String getTargetNodeId() {
        return targetNodeId;
    }

    public void setTargetNodeId(String targetNodeId) {
        this.targetNodeId = targetNodeId;
    }

    public ProcessType getProcessType() {
        return processType;
    }

    public void setProcessType(ProcessType processType) {
        this.processType = processType;
    }

    public String getQueue() {
        return queue;
    }

    public void setQueue(String queue) {
        this.queue = queue;
    }
}
