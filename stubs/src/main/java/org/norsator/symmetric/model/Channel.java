// Stand-in for the host engine's data type: a channel (a stream of changes batched together), as stored in the channel table
package org.norsator.symmetric.model;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;
import java.util.Objects;

public class Channel implements Serializable {

    private static final long serialVersionUID = 1L;

    protected String channelId;
    protected int processingOrder;
    protected int maxBatchSize = 1000;
    protected int maxBatchToSend = 10;
    protected int maxDataToRoute = 100000;
    protected boolean enabled = true;
    protected boolean useOldDataToRoute = true;
    protected boolean useRowDataToRoute = true;
    protected boolean usePkDataToRoute = true;
    protected boolean containsBigLob;
    protected String batchAlgorithm = "default";
    protected long extractPeriodMillis;
    protected String dataLoaderType = "default";
    protected String queue = "default";
    protected BigDecimal maxKBytesPerSecond = BigDecimal.ZERO;
    protected boolean reloadFlag;
    protected boolean fileSyncFlag;
    protected String dataEventAction;
    protected String description;
    protected Date createTime;
    protected String lastUpdateBy;
    protected Date lastUpdateTime;

    public Channel() {
    }

    public Channel(String channelId, int processingOrder) {
        this.channelId = channelId;
        this.processingOrder = processingOrder;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Channel && Objects.equals(channelId, ((Channel) o).channelId);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(channelId);
    }

    @Override
    public String toString() {
        return channelId;
    }

    public String getChannelId() {
        return channelId;
    }

    public void setChannelId(String channelId) {
        this.channelId = channelId;
    }

    public int getProcessingOrder() {
        return processingOrder;
    }

    public void setProcessingOrder(int processingOrder) {
        this.processingOrder = processingOrder;
    }

    public int getMaxBatchSize() {
        return maxBatchSize;
    }

    public void setMaxBatchSize(int maxBatchSize) {
        this.maxBatchSize = maxBatchSize;
    }

    public int getMaxBatchToSend() {
        return maxBatchToSend;
    }

    public void setMaxBatchToSend(int maxBatchToSend) {
        this.maxBatchToSend = maxBatchToSend;
    }

    public int getMaxDataToRoute() {
        return maxDataToRoute;
    }

    public void setMaxDataToRoute(int maxDataToRoute) {
        this.maxDataToRoute = maxDataToRoute;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isUseOldDataToRoute() {
        return useOldDataToRoute;
    }

    public void setUseOldDataToRoute(boolean useOldDataToRoute) {
        this.useOldDataToRoute = useOldDataToRoute;
    }

    public boolean isUseRowDataToRoute() {
        return useRowDataToRoute;
    }

    public void setUseRowDataToRoute(boolean useRowDataToRoute) {
        this.useRowDataToRoute = useRowDataToRoute;
    }

    public boolean isUsePkDataToRoute() {
        return usePkDataToRoute;
    }

    public void setUsePkDataToRoute(boolean usePkDataToRoute) {
        this.usePkDataToRoute = usePkDataToRoute;
    }

    public boolean isContainsBigLob() {
        return containsBigLob;
    }

    public void setContainsBigLob(boolean containsBigLob) {
        this.containsBigLob = containsBigLob;
    }

    public String getBatchAlgorithm() {
        return batchAlgorithm;
    }

    public void setBatchAlgorithm(String batchAlgorithm) {
        this.batchAlgorithm = batchAlgorithm;
    }

    public long getExtractPeriodMillis() {
        return extractPeriodMillis;
    }

    public void setExtractPeriodMillis(long extractPeriodMillis) {
        this.extractPeriodMillis = extractPeriodMillis;
    }

    public String getDataLoaderType() {
        return dataLoaderType;
    }

    public void setDataLoaderType(String dataLoaderType) {
        this.dataLoaderType = dataLoaderType;
    }

    public String getQueue() {
        return queue;
    }

    public void setQueue(String queue) {
        this.queue = queue;
    }

    public BigDecimal getMaxKBytesPerSecond() {
        return maxKBytesPerSecond;
    }

    public void setMaxKBytesPerSecond(BigDecimal maxKBytesPerSecond) {
        this.maxKBytesPerSecond = maxKBytesPerSecond;
    }

    public boolean isReloadFlag() {
        return reloadFlag;
    }

    public void setReloadFlag(boolean reloadFlag) {
        this.reloadFlag = reloadFlag;
    }

    public boolean isFileSyncFlag() {
        return fileSyncFlag;
    }

    public void setFileSyncFlag(boolean fileSyncFlag) {
        this.fileSyncFlag = fileSyncFlag;
    }

    public String getDataEventAction() {
        return dataEventAction;
    }

    public void setDataEventAction(String dataEventAction) {
        this.dataEventAction = dataEventAction;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Date getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    public String getLastUpdateBy() {
        return lastUpdateBy;
    }

    public void setLastUpdateBy(String lastUpdateBy) {
        this.lastUpdateBy = lastUpdateBy;
    }

    public Date getLastUpdateTime() {
        return lastUpdateTime;
    }

    public void setLastUpdateTime(Date lastUpdateTime) {
        this.lastUpdateTime = lastUpdateTime;
    }
}
