// Stand-in for the host engine's data type: a parameter set in the parameter table for a node group and external id
package org.norsator.symmetric.model;

import java.io.Serializable;
import java.util.Date;
import java.util.Objects;

public class DatabaseParameter implements Serializable {

    private static final long serialVersionUID = 1L;

    protected String key;
    protected String value;
    protected String externalId = "ALL";
    protected String nodeGroupId = "ALL";
    protected Date createTime;
    protected String lastUpdateBy;
    protected Date lastUpdateTime;

    public DatabaseParameter() {
    }

    public DatabaseParameter(String key, String value, String externalId, String nodeGroupId) {
        this.key = key;
        this.value = value;
        this.externalId = externalId;
        this.nodeGroupId = nodeGroupId;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof DatabaseParameter)) {
            return false;
        }
        DatabaseParameter other = (DatabaseParameter) o;
        return Objects.equals(key, other.key) && Objects.equals(externalId, other.externalId)
                && Objects.equals(nodeGroupId, other.nodeGroupId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(key, externalId, nodeGroupId);
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getExternalId() {
        return externalId;
    }

    public void setExternalId(String externalId) {
        this.externalId = externalId;
    }

    public String getNodeGroupId() {
        return nodeGroupId;
    }

    public void setNodeGroupId(String nodeGroupId) {
        this.nodeGroupId = nodeGroupId;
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
