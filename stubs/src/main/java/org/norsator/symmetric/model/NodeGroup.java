// Stand-in for the host engine's data type: a node group, as stored in the node_group table
package org.norsator.symmetric.model;

import java.util.Date;
import java.util.Objects;

public class NodeGroup implements IModelObject {

    private static final long serialVersionUID = 1L;

    protected String nodeGroupId;
    protected String description;
    protected Date createTime;
    protected String lastUpdateBy;
    protected Date lastUpdateTime;

    public NodeGroup() {
    }

    public NodeGroup(String nodeGroupId) {
        this.nodeGroupId = nodeGroupId;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof NodeGroup && Objects.equals(nodeGroupId, ((NodeGroup) o).nodeGroupId);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(nodeGroupId);
    }

    @Override
    public String toString() {
        return nodeGroupId;
    }

    public String getNodeGroupId() {
        return nodeGroupId;
    }

    public void setNodeGroupId(String nodeGroupId) {
        this.nodeGroupId = nodeGroupId;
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
