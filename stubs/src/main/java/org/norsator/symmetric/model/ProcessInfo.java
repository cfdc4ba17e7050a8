// Stand-in for the host engine's data type: the live state of one running process (a job, a push or pull, an extract or load), kept by the statistic manager
package org.norsator.symmetric.model;

import java.io.Serializable;
import java.util.Date;

public class ProcessInfo implements Serializable, Comparable<ProcessInfo> {

    private static final long serialVersionUID = 1L;

    protected ProcessInfoKey key;
    protected ProcessStatus status = ProcessStatus.NEW;
    protected long currentDataCount;
    protected long totalDataCount;
    protected long currentBatchId;
    protected long currentBatchCount;
    protected long totalBatchCount;
    protected long currentLoadId;
    protected long currentRowCount;
    protected String currentTableName;
    protected String currentChannelId;
    protected Date currentBatchStartTime;
    protected Date startTime = new Date();
    protected Date lastStatusChangeTime = new Date();
    protected Date endTime;
    protected boolean bulkLoadFlag;

    /** The steps a process goes through, from new to done or in error. */
    public enum ProcessStatus {
        NEW("New"), QUERYING("Querying"), EXTRACTING("Extracting"), LOADING("Loading"), TRANSFERRING("Transferring"),
        ACKING("Acking"), PROCESSING("Processing"), OK("Ok"), ERROR("Error");

        private final String description;

        ProcessStatus(String description) {
            this.description = description;
        }

        @Override
        public String toString() {
            return description;
        }
    }

    /** A thread's name and stack, read when a screen asks for it. */
    public static class ThreadData implements Serializable {

        private static final long serialVersionUID = 1L;

        private final String threadName;

        private final String stackTrace;

        public ThreadData(String threadName, String stackTrace) {
            this.threadName = threadName;
            this.stackTrace = stackTrace;
        }

        public String getThreadName() {
            return threadName;
        }

        public String getStackTrace() {
            return stackTrace;
        }
    }

    private transient Thread thread;

    public ProcessInfo() {
        this(new ProcessInfoKey("", "", ProcessType.ANY));
    }

    public ProcessInfo(ProcessInfoKey key) {
        this.key = key;
        this.thread = Thread.currentThread();
    }

    public String getSourceNodeId() {
        return key.getSourceNodeId();
    }

    public String getTargetNodeId() {
        return key.getTargetNodeId();
    }

    public ProcessType getProcessType() {
        return key.getProcessType();
    }

    public String getQueue() {
        return key.getQueue();
    }

    public void setStatus(ProcessStatus status) {
        this.status = status;
        this.lastStatusChangeTime = new Date();
        if (status == ProcessStatus.OK || status == ProcessStatus.ERROR) {
            this.endTime = new Date();
        }
    }

    public Thread getThread() {
        return thread;
    }

    public void setThread(Thread thread) {
        this.thread = thread;
    }

    /** The name and stack of the thread running this process, when it still runs. */
    public ThreadData getThreadData() {
        Thread current = thread;
        if (current == null || !current.isAlive()) {
            return null;
        }
        StringBuilder stack = new StringBuilder();
        for (StackTraceElement element : current.getStackTrace()) {
            stack.append("  at ").append(element).append('\n');
        }
        return new ThreadData(current.getName(), stack.toString());
    }

    public void incrementCurrentDataCount() {
        currentDataCount++;
        totalDataCount++;
    }

    public void incrementDataCount(long count) {
        currentDataCount += count;
        totalDataCount += count;
    }

    public void incrementBatchCount() {
        currentBatchCount++;
        totalBatchCount++;
    }

    public void incrementCurrentRowCount() {
        currentRowCount++;
    }

    public void setCurrentBatchId(long currentBatchId) {
        this.currentBatchId = currentBatchId;
        this.currentBatchStartTime = new Date();
        this.currentDataCount = 0;
    }

    @Override
    public int compareTo(ProcessInfo other) {
        return startTime.compareTo(other.startTime);
    }

    @Override
    public String toString() {
        return key + " " + status;
    }

    public ProcessInfoKey getKey() {
        return key;
    }

    public void setKey(ProcessInfoKey key) {
        this.key = key;
    }

    public ProcessStatus getStatus() {
        return status;
    }

    public long getCurrentDataCount() {
        return currentDataCount;
    }

    public void setCurrentDataCount(long currentDataCount) {
        this.currentDataCount = currentDataCount;
    }

    public long getTotalDataCount() {
        return totalDataCount;
    }

    public void setTotalDataCount(long totalDataCount) {
        this.totalDataCount = totalDataCount;
    }

    public long getCurrentBatchId() {
        return currentBatchId;
    }

    public long getCurrentBatchCount() {
        return currentBatchCount;
    }

    public void setCurrentBatchCount(long currentBatchCount) {
        this.currentBatchCount = currentBatchCount;
    }

    public long getTotalBatchCount() {
        return totalBatchCount;
    }

    public void setTotalBatchCount(long totalBatchCount) {
        this.totalBatchCount = totalBatchCount;
    }

    public long getCurrentLoadId() {
        return currentLoadId;
    }

    public void setCurrentLoadId(long currentLoadId) {
        this.currentLoadId = currentLoadId;
    }

    public long getCurrentRowCount() {
        return currentRowCount;
    }

    public void setCurrentRowCount(long currentRowCount) {
        this.currentRowCount = currentRowCount;
    }

    public String getCurrentTableName() {
        return currentTableName;
    }

    public void setCurrentTableName(String currentTableName) {
        this.currentTableName = currentTableName;
    }

    public String getCurrentChannelId() {
        return currentChannelId;
    }

    public void setCurrentChannelId(String currentChannelId) {
        this.currentChannelId = currentChannelId;
    }

    public Date getCurrentBatchStartTime() {
        return currentBatchStartTime;
    }

    public void setCurrentBatchStartTime(Date currentBatchStartTime) {
        this.currentBatchStartTime = currentBatchStartTime;
    }

    public Date getStartTime() {
        return startTime;
    }

    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }

    public Date getLastStatusChangeTime() {
        return lastStatusChangeTime;
    }

    public void setLastStatusChangeTime(Date lastStatusChangeTime) {
        this.lastStatusChangeTime = lastStatusChangeTime;
    }

    public Date getEndTime() {
        return endTime;
    }

    public void setEndTime(Date endTime) {
        this.endTime = endTime;
    }

    public boolean isBulkLoadFlag() {
        return bulkLoadFlag;
    }

    public void setBulkLoadFlag(boolean bulkLoadFlag) {
        this.bulkLoadFlag = bulkLoadFlag;
    }
}
