/*
 * Holds per-group figures for display as a plain bean: the group id and database type are strings,
 * and the three counts are ints that start at 0 and change only through their setters.
 */
package com.norsator.symmetric.console.model;

/**
 * A node group with its database type, its nodes and how many tables it captures (source) and
 * receives (target).
 */
public class NodeGroupSummary {

    private String nodeGroupId;
    private String databaseType;
    /**
     * A count of nodes, not a list of them; it stays 0 until setNodes is called.
     */
    private int nodes;
    private int sourceTableCount;
    private int targetTableCount;

    public String getNodeGroupId() { return nodeGroupId; }
    public void setNodeGroupId(String nodeGroupId) { this.nodeGroupId = nodeGroupId; }
    public String getDatabaseType() { return databaseType; }
    public void setDatabaseType(String databaseType) { this.databaseType = databaseType; }
    public int getNodes() { return nodes; }
    public void setNodes(int nodes) { this.nodes = nodes; }
    public int getSourceTableCount() { return sourceTableCount; }
    public void setSourceTableCount(int sourceTableCount) { this.sourceTableCount = sourceTableCount; }
    public int getTargetTableCount() { return targetTableCount; }
    public void setTargetTableCount(int targetTableCount) { this.targetTableCount = targetTableCount; }
}
