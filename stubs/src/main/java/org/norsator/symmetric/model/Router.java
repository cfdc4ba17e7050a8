// Stand-in for the host engine's data type: a router (which nodes of a group link receive a change), as stored in the router table
package org.norsator.symmetric.model;

import java.util.Date;
import java.util.Objects;

public class Router implements IModelObject {

    private static final long serialVersionUID = 1L;

    protected String routerId;
    protected String routerType = "default";
    protected String routerExpression;
    protected String targetCatalogName;
    protected String targetSchemaName;
    protected String targetTableName;
    protected boolean useSourceCatalogSchema;
    protected boolean syncOnInsert = true;
    protected boolean syncOnUpdate = true;
    protected boolean syncOnDelete = true;
    protected NodeGroupLink nodeGroupLink;
    protected String description;
    protected Date createTime;
    protected String lastUpdateBy;
    protected Date lastUpdateTime;

    public Router() {
    }

    public Router(String routerId, NodeGroupLink nodeGroupLink) {
        this.routerId = routerId;
        this.nodeGroupLink = nodeGroupLink;
    }

    /** A name made of the link's groups, such as "corp_2_store". */
    public String createDefaultName() {
        if (nodeGroupLink != null) {
            return (nodeGroupLink.getSourceNodeGroupId() + "_2_" + nodeGroupLink.getTargetNodeGroupId()).toLowerCase();
        }
        return "router";
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Router && Objects.equals(routerId, ((Router) o).routerId);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(routerId);
    }

    @Override
    public String toString() {
        return routerId;
    }

    public String getRouterId() {
        return routerId;
    }

    public void setRouterId(String routerId) {
        this.routerId = routerId;
    }

    public String getRouterType() {
        return routerType;
    }

    public void setRouterType(String routerType) {
        this.routerType = routerType;
    }

    public String getRouterExpression() {
        return routerExpression;
    }

    public void setRouterExpression(String routerExpression) {
        this.routerExpression = routerExpression;
    }

    public String getTargetCatalogName() {
        return targetCatalogName;
    }

    public void setTargetCatalogName(String targetCatalogName) {
        this.targetCatalogName = targetCatalogName;
    }

    public String getTargetSchemaName() {
        return targetSchemaName;
    }

    public void setTargetSchemaName(String targetSchemaName) {
        this.targetSchemaName = targetSchemaName;
    }

    public String getTargetTableName() {
        return targetTableName;
    }

    public void setTargetTableName(String targetTableName) {
        this.targetTableName = targetTableName;
    }

    public boolean isUseSourceCatalogSchema() {
        return useSourceCatalogSchema;
    }

    public void setUseSourceCatalogSchema(boolean useSourceCatalogSchema) {
        this.useSourceCatalogSchema = useSourceCatalogSchema;
    }

    public boolean isSyncOnInsert() {
        return syncOnInsert;
    }

    public void setSyncOnInsert(boolean syncOnInsert) {
        this.syncOnInsert = syncOnInsert;
    }

    public boolean isSyncOnUpdate() {
        return syncOnUpdate;
    }

    public void setSyncOnUpdate(boolean syncOnUpdate) {
        this.syncOnUpdate = syncOnUpdate;
    }

    public boolean isSyncOnDelete() {
        return syncOnDelete;
    }

    public void setSyncOnDelete(boolean syncOnDelete) {
        this.syncOnDelete = syncOnDelete;
    }

    public NodeGroupLink getNodeGroupLink() {
        return nodeGroupLink;
    }

    public void setNodeGroupLink(NodeGroupLink nodeGroupLink) {
        this.nodeGroupLink = nodeGroupLink;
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
