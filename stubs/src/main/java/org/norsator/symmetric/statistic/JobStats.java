// Stand-in for the host engine's statistics: one run of a job (when, how much it processed, whether it failed), as stored in node_host_job_stats
package org.norsator.symmetric.statistic;

import java.io.Serializable;
import java.util.Date;

public class JobStats implements Serializable {

    private static final long serialVersionUID = 1L;

    protected String nodeId;
    protected String hostName;
    protected String jobName;
    protected Date startTime;
    protected Date endTime;
    protected long processedCount;
    protected String targetNodeId;
    protected int targetNodeCount;
    protected boolean errorFlag;
    protected String errorMessage;

    public JobStats() {
    }

    public JobStats(String jobName, long startTime, long endTime, long processedCount) {
        this.jobName = jobName;
        this.startTime = new Date(startTime);
        this.endTime = new Date(endTime);
        this.processedCount = processedCount;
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

    public String getJobName() {
        return jobName;
    }

    public void setJobName(String jobName) {
        this.jobName = jobName;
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

    public long getProcessedCount() {
        return processedCount;
    }

    public void setProcessedCount(long processedCount) {
        this.processedCount = processedCount;
    }

    public String getTargetNodeId() {
        return targetNodeId;
    }

    public void setTargetNodeId(String targetNodeId) {
        this.targetNodeId = targetNodeId;
    }

    public int getTargetNodeCount() {
        return targetNodeCount;
    }

    public void setTargetNodeCount(int targetNodeCount) {
        this.targetNodeCount = targetNodeCount;
    }

    public boolean isErrorFlag() {
        return errorFlag;
    }

    public void setErrorFlag(boolean errorFlag) {
        this.errorFlag = errorFlag;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }
}
