// Stand-in for the host engine's data type: a channel as one node sees it: the channel with the node's own control settings (node_channel_ctl)
package org.norsator.symmetric.model;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Objects;

public class NodeChannel implements IModelObject {

    private static final long serialVersionUID = 1L;

    protected Channel channel;
    protected String nodeId;
    protected boolean ignoreEnabled;
    protected boolean suspendEnabled;
    protected Date lastExtractTime;

    public NodeChannel() {
        this.channel = new Channel();
    }

    public NodeChannel(String channelId) {
        this();
        this.channel.setChannelId(channelId);
    }

    public String getChannelId() { return channel.getChannelId(); }
    public void setChannelId(String channelId) { channel.setChannelId(channelId); }
    public int getProcessingOrder() { return channel.getProcessingOrder(); }
    public void setProcessingOrder(int processingOrder) { channel.setProcessingOrder(processingOrder); }
    public int getMaxBatchSize() { return channel.getMaxBatchSize(); }
    public void setMaxBatchSize(int maxBatchSize) { channel.setMaxBatchSize(maxBatchSize); }
    public int getMaxBatchToSend() { return channel.getMaxBatchToSend(); }
    public void setMaxBatchToSend(int maxBatchToSend) { channel.setMaxBatchToSend(maxBatchToSend); }
    public int getMaxDataToRoute() { return channel.getMaxDataToRoute(); }
    public void setMaxDataToRoute(int maxDataToRoute) { channel.setMaxDataToRoute(maxDataToRoute); }
    public boolean isEnabled() { return channel.isEnabled(); }
    public void setEnabled(boolean enabled) { channel.setEnabled(enabled); }
    public boolean isUseOldDataToRoute() { return channel.isUseOldDataToRoute(); }
    public void setUseOldDataToRoute(boolean value) { channel.setUseOldDataToRoute(value); }
    public boolean isUseRowDataToRoute() { return channel.isUseRowDataToRoute(); }
    public void setUseRowDataToRoute(boolean value) { channel.setUseRowDataToRoute(value); }
    public boolean isUsePkDataToRoute() { return channel.isUsePkDataToRoute(); }
    public void setUsePkDataToRoute(boolean value) { channel.setUsePkDataToRoute(value); }
    public boolean isContainsBigLob() { return channel.isContainsBigLob(); }
    public void setContainsBigLob(boolean value) { channel.setContainsBigLob(value); }
    public String getBatchAlgorithm() { return channel.getBatchAlgorithm(); }
    public void setBatchAlgorithm(String batchAlgorithm) { channel.setBatchAlgorithm(batchAlgorithm); }
    public long getExtractPeriodMillis() { return channel.getExtractPeriodMillis(); }
    public void setExtractPeriodMillis(long millis) { channel.setExtractPeriodMillis(millis); }
    public String getDataLoaderType() { return channel.getDataLoaderType(); }
    public void setDataLoaderType(String dataLoaderType) { channel.setDataLoaderType(dataLoaderType); }
    public String getQueue() { return channel.getQueue(); }
    public void setQueue(String queue) { channel.setQueue(queue); }
    public BigDecimal getMaxKBytesPerSecond() { return channel.getMaxKBytesPerSecond(); }
    public void setMaxKBytesPerSecond(BigDecimal value) { channel.setMaxKBytesPerSecond(value); }
    public boolean isReloadFlag() { return channel.isReloadFlag(); }
    public void setReloadFlag(boolean reloadFlag) { channel.setReloadFlag(reloadFlag); }
    public boolean isFileSyncFlag() { return channel.isFileSyncFlag(); }
    public void setFileSyncFlag(boolean fileSyncFlag) { channel.setFileSyncFlag(fileSyncFlag); }
    public String getDataEventActionShortName() { return channel.getDataEventAction(); }
    public void setDataEventActionShortName(String action) { channel.setDataEventAction(action); }
    public String getDescription() { return channel.getDescription(); }
    public void setDescription(String description) { channel.setDescription(description); }
    public Date getCreateTime() { return channel.getCreateTime(); }
    public void setCreateTime(Date createTime) { channel.setCreateTime(createTime); }
    public String getLastUpdateBy() { return channel.getLastUpdateBy(); }
    public void setLastUpdateBy(String lastUpdateBy) { channel.setLastUpdateBy(lastUpdateBy); }
    public Date getLastUpdateTime() { return channel.getLastUpdateTime(); }
    public void setLastUpdateTime(Date lastUpdateTime) { channel.setLastUpdateTime(lastUpdateTime); }

    @Override
    public boolean equals(Object o) {
        return o instanceof NodeChannel && Objects.equals(getChannelId(), ((NodeChannel) o).getChannelId())
                && Objects.equals(nodeId, ((NodeChannel) o).nodeId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(getChannelId(), nodeId);
    }

    @Override
    public String toString() {
        return getChannelId();
    }

    public Channel getChannel() {
        return channel;
    }

    public void setChannel(Channel channel) {
        this.channel = channel;
    }

    public String getNodeId() {
        return nodeId;
    }

    public void setNodeId(String nodeId) {
        this.nodeId = nodeId;
    }

    public boolean isIgnoreEnabled() {
        return ignoreEnabled;
    }

    public void setIgnoreEnabled(boolean ignoreEnabled) {
        this.ignoreEnabled = ignoreEnabled;
    }

    public boolean isSuspendEnabled() {
        return suspendEnabled;
    }

    public void setSuspendEnabled(boolean suspendEnabled) {
        this.suspendEnabled = suspendEnabled;
    }

    public Date getLastExtractTime() {
        return lastExtractTime;
    }

    public void setLastExtractTime(Date lastExtractTime) {
        this.lastExtractTime = lastExtractTime;
    }
}
