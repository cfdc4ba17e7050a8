// Stand-in for the host engine's data type: a link between two node groups, as stored in the node_group_link table
package org.norsator.symmetric.model;

import java.util.Date;
import java.util.Objects;

public class NodeGroupLink implements IModelObject {

    private static final long serialVersionUID = 1L;

    protected String sourceNodeGroupId;
    protected String targetNodeGroupId;
    protected NodeGroupLinkAction dataEventAction = NodeGroupLinkAction.W;
    protected boolean syncConfigEnabled = true;
    protected boolean syncSqlEnabled = true;
    protected boolean reversible;
    protected Date createTime;
    protected String lastUpdateBy;
    protected Date lastUpdateTime;

    public NodeGroupLink() {
    }

    public NodeGroupLink(String sourceNodeGroupId, String targetNodeGroupId) {
        this.sourceNodeGroupId = sourceNodeGroupId;
        this.targetNodeGroupId = targetNodeGroupId;
    }

    public NodeGroupLink(String sourceNodeGroupId, String targetNodeGroupId, NodeGroupLinkAction dataEventAction) {
        this(sourceNodeGroupId, targetNodeGroupId);
        this.dataEventAction = dataEventAction;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof NodeGroupLink)) {
            return false;
        }
        NodeGroupLink other = (NodeGroupLink) o;
        return Objects.equals(sourceNodeGroupId, other.sourceNodeGroupId)
                && Objects.equals(targetNodeGroupId, other.targetNodeGroupId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(sourceNodeGroupId, targetNodeGroupId);
    }

    @Override
    public String toString() {
        return sourceNodeGroupId + " " + (dataEventAction == null ? "-" : dataEventAction.getShortName()) + " "
                + targetNodeGroupId;
    }

    public String getSourceNodeGroupId() {
        return sourceNodeGroupId;
    }

    public void setSourceNodeGroupId(String sourceNodeGroupId) {
        this.sourceNodeGroupId = sourceNodeGroupId;
    }

    public String getTargetNodeGroupId() {
        return targetNodeGroupId;
    }

    public void setTargetNodeGroupId(String targetNodeGroupId) {
        this.targetNodeGroupId = targetNodeGroupId;
    }

    public NodeGroupLinkAction getDataEventAction() {
        return dataEventAction;
    }

    public void setDataEventAction(NodeGroupLinkAction dataEventAction) {
        this.dataEventAction = dataEventAction;
    }

    public boolean isSyncConfigEnabled() {
        return syncConfigEnabled;
    }

    public void setSyncConfigEnabled(boolean syncConfigEnabled) {
        this.syncConfigEnabled = syncConfigEnabled;
    }

    public boolean isSyncSqlEnabled() {
        return syncSqlEnabled;
    }

    public void setSyncSqlEnabled(boolean syncSqlEnabled) {
        this.syncSqlEnabled = syncSqlEnabled;
    }

    public boolean isReversible() {
        return reversible;
    }

    public void setReversible(boolean reversible) {
        this.reversible = reversible;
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
