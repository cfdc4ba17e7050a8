// Stand-in for the host engine's data type: a node (one database taking part in replication), as stored in the node table with its runtime figures
package org.norsator.symmetric.model;

import java.io.Serializable;
import java.util.Date;
import java.util.Objects;
import org.norsator.properties.TypedProperties;

public class Node implements Serializable, Comparable<Node> {

    private static final long serialVersionUID = 1L;

    protected String nodeId;
    protected String nodeGroupId;
    protected String externalId;
    protected String syncUrl;
    protected boolean syncEnabled = true;
    protected String schemaVersion;
    protected String databaseType;
    protected String databaseVersion;
    protected String databaseName;
    protected String symmetricVersion;
    protected String deploymentType;
    protected String deploymentSubType;
    protected String configVersion;
    protected String createdAtNodeId;
    protected int batchToSendCount;
    protected int batchInErrorCount;
    protected int dataRowsToSendCount;
    protected int dataRowsLoadedCount;
    protected Date lastSuccessfulSyncDate;
    protected String mostRecentActiveTableSynced;
    protected int purgeOutgoingLastMs;
    protected Date purgeOutgoingLastRun;
    protected int purgeOutgoingAverageMs;
    protected int routingLastMs;
    protected Date routingLastRun;
    protected int routingAverageMs;
    protected long symDataSize;
    protected Date oldestLoadTime;

    public Node() {
    }

    public Node(String nodeId, String nodeGroupId) {
        this.nodeId = nodeId;
        this.nodeGroupId = nodeGroupId;
    }

    /** A node described by an engine's properties (group, external id, sync url). */
    public Node(TypedProperties properties) {
        this.nodeGroupId = properties.getProperty("group.id");
        this.externalId = properties.getProperty("external.id");
        this.nodeId = this.externalId;
        this.syncUrl = properties.getProperty("sync.url");
    }

    /** The numbers of this node's software version, such as 3, 12, 4 for "3.12.4". */
    public int[] getSymmetricVersionParts() {
        String[] parts = symmetricVersion == null ? new String[0] : symmetricVersion.split("[.\\-]");
        int[] numbers = new int[parts.length];
        for (int i = 0; i < parts.length; i++) {
            numbers[i] = parts[i].matches("\\d+.*") ? Integer.parseInt(parts[i].replaceAll("\\D.*$", "")) : 0;
        }
        return numbers;
    }

    public Date getOldestLoadTime() {
        return oldestLoadTime;
    }

    public void setOldestLoadTime(Date oldestLoadTime) {
        this.oldestLoadTime = oldestLoadTime;
    }

    /** True when this node's software version is at least the given major, minor, patch numbers. */
    public boolean isVersionGreaterThanOrEqualTo(int... targetVersion) {
        if (symmetricVersion == null) {
            return false;
        }
        String[] parts = symmetricVersion.split("[.\\-]");
        for (int i = 0; i < targetVersion.length; i++) {
            int part = 0;
            if (i < parts.length) {
                try {
                    part = Integer.parseInt(parts[i].replaceAll("\\D.*$", ""));
                } catch (NumberFormatException e) {
                    part = 0;
                }
            }
            if (part != targetVersion[i]) {
                return part > targetVersion[i];
            }
        }
        return true;
    }

    /** Nodes sort by their id. */
    @Override
    public int compareTo(Node other) {
        if (nodeId == null || other.nodeId == null) {
            return nodeId == null ? (other.nodeId == null ? 0 : -1) : 1;
        }
        return nodeId.compareTo(other.nodeId);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Node && Objects.equals(nodeId, ((Node) o).nodeId);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(nodeId);
    }

    @Override
    public String toString() {
        return nodeGroupId + ":" + externalId + ":" + (nodeId == null ? "?" : nodeId);
    }

    public String getNodeId() {
        return nodeId;
    }

    public void setNodeId(String nodeId) {
        this.nodeId = nodeId;
    }

    public String getNodeGroupId() {
        return nodeGroupId;
    }

    public void setNodeGroupId(String nodeGroupId) {
        this.nodeGroupId = nodeGroupId;
    }

    public String getExternalId() {
        return externalId;
    }

    public void setExternalId(String externalId) {
        this.externalId = externalId;
    }

    public String getSyncUrl() {
        return syncUrl;
    }

    public void setSyncUrl(String syncUrl) {
        this.syncUrl = syncUrl;
    }

    public boolean isSyncEnabled() {
        return syncEnabled;
    }

    public void setSyncEnabled(boolean syncEnabled) {
        this.syncEnabled = syncEnabled;
    }

    public String getSchemaVersion() {
        return schemaVersion;
    }

    public void setSchemaVersion(String schemaVersion) {
        this.schemaVersion = schemaVersion;
    }

    public String getDatabaseType() {
        return databaseType;
    }

    public void setDatabaseType(String databaseType) {
        this.databaseType = databaseType;
    }

    public String getDatabaseVersion() {
        return databaseVersion;
    }

    public void setDatabaseVersion(String databaseVersion) {
        this.databaseVersion = databaseVersion;
    }

    public String getDatabaseName() {
        return databaseName;
    }

    public void setDatabaseName(String databaseName) {
        this.databaseName = databaseName;
    }

    public String getSymmetricVersion() {
        return symmetricVersion;
    }

    public void setSymmetricVersion(String symmetricVersion) {
        this.symmetricVersion = symmetricVersion;
    }

    public String getDeploymentType() {
        return deploymentType;
    }

    public void setDeploymentType(String deploymentType) {
        this.deploymentType = deploymentType;
    }

    public String getDeploymentSubType() {
        return deploymentSubType;
    }

    public void setDeploymentSubType(String deploymentSubType) {
        this.deploymentSubType = deploymentSubType;
    }

    public String getConfigVersion() {
        return configVersion;
    }

    public void setConfigVersion(String configVersion) {
        this.configVersion = configVersion;
    }

    public String getCreatedAtNodeId() {
        return createdAtNodeId;
    }

    public void setCreatedAtNodeId(String createdAtNodeId) {
        this.createdAtNodeId = createdAtNodeId;
    }

    public int getBatchToSendCount() {
        return batchToSendCount;
    }

    public void setBatchToSendCount(int batchToSendCount) {
        this.batchToSendCount = batchToSendCount;
    }

    public int getBatchInErrorCount() {
        return batchInErrorCount;
    }

    public void setBatchInErrorCount(int batchInErrorCount) {
        this.batchInErrorCount = batchInErrorCount;
    }

    public int getDataRowsToSendCount() {
        return dataRowsToSendCount;
    }

    public void setDataRowsToSendCount(int dataRowsToSendCount) {
        this.dataRowsToSendCount = dataRowsToSendCount;
    }

    public int getDataRowsLoadedCount() {
        return dataRowsLoadedCount;
    }

    public void setDataRowsLoadedCount(int dataRowsLoadedCount) {
        this.dataRowsLoadedCount = dataRowsLoadedCount;
    }

    public Date getLastSuccessfulSyncDate() {
        return lastSuccessfulSyncDate;
    }

    public void setLastSuccessfulSyncDate(Date lastSuccessfulSyncDate) {
        this.lastSuccessfulSyncDate = lastSuccessfulSyncDate;
    }

    public String getMostRecentActiveTableSynced() {
        return mostRecentActiveTableSynced;
    }

    public void setMostRecentActiveTableSynced(String mostRecentActiveTableSynced) {
        this.mostRecentActiveTableSynced = mostRecentActiveTableSynced;
    }

    public int getPurgeOutgoingLastMs() {
        return purgeOutgoingLastMs;
    }

    public void setPurgeOutgoingLastMs(int purgeOutgoingLastMs) {
        this.purgeOutgoingLastMs = purgeOutgoingLastMs;
    }

    public Date getPurgeOutgoingLastRun() {
        return purgeOutgoingLastRun;
    }

    public void setPurgeOutgoingLastRun(Date purgeOutgoingLastRun) {
        this.purgeOutgoingLastRun = purgeOutgoingLastRun;
    }

    public int getPurgeOutgoingAverageMs() {
        return purgeOutgoingAverageMs;
    }

    public void setPurgeOutgoingAverageMs(int purgeOutgoingAverageMs) {
        this.purgeOutgoingAverageMs = purgeOutgoingAverageMs;
    }

    public int getRoutingLastMs() {
        return routingLastMs;
    }

    public void setRoutingLastMs(int routingLastMs) {
        this.routingLastMs = routingLastMs;
    }

    public Date getRoutingLastRun() {
        return routingLastRun;
    }

    public void setRoutingLastRun(Date routingLastRun) {
        this.routingLastRun = routingLastRun;
    }

    public int getRoutingAverageMs() {
        return routingAverageMs;
    }

    public void setRoutingAverageMs(int routingAverageMs) {
        this.routingAverageMs = routingAverageMs;
    }

    public long getSymDataSize() {
        return symDataSize;
    }

    public void setSymDataSize(long symDataSize) {
        this.symDataSize = symDataSize;
    }
}
