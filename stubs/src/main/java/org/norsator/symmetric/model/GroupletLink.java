// Stand-in for the host engine's data type: a node named by a grouplet, as stored in the grouplet_link table
package org.norsator.symmetric.model;

import java.io.Serializable;
import java.util.Date;
import java.util.Objects;

public class GroupletLink implements Serializable {

    private static final long serialVersionUID = 1L;

    protected String groupletId;
    protected String externalId;
    protected Date createTime;
    protected String lastUpdateBy;
    protected Date lastUpdateTime;

    public GroupletLink() {
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof GroupletLink && Objects.equals(groupletId, ((GroupletLink) o).groupletId)
                && Objects.equals(externalId, ((GroupletLink) o).externalId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(groupletId, externalId);
    }

    public String getGroupletId() {
        return groupletId;
    }

    public void setGroupletId(String groupletId) {
        this.groupletId = groupletId;
    }

    public String getExternalId() {
        return externalId;
    }

    public void setExternalId(String externalId) {
        this.externalId = externalId;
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
