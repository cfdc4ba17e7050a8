// Stand-in for the host engine's data type: a trigger router limited by a grouplet, as stored in the trigger_router_grouplet table
package org.norsator.symmetric.model;

import java.io.Serializable;
import java.util.Date;
import java.util.Objects;

public class TriggerRouterGrouplet implements Serializable {

    private static final long serialVersionUID = 1L;

    protected String groupletId;
    protected String triggerId;
    protected String routerId;
    protected AppliesWhen appliesWhen = AppliesWhen.B;
    protected Date createTime;
    protected String lastUpdateBy;
    protected Date lastUpdateTime;

    /** Whether the grouplet limits the source nodes (S), the target nodes (T) or both (B). */
    public enum AppliesWhen {
        S, T, B
    }

    public TriggerRouterGrouplet() {
    }

    public TriggerRouterGrouplet copy() {
        TriggerRouterGrouplet copy = new TriggerRouterGrouplet();
        copy.groupletId = groupletId;
        copy.triggerId = triggerId;
        copy.routerId = routerId;
        copy.appliesWhen = appliesWhen;
        copy.createTime = createTime;
        copy.lastUpdateBy = lastUpdateBy;
        copy.lastUpdateTime = lastUpdateTime;
        return copy;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof TriggerRouterGrouplet)) {
            return false;
        }
        TriggerRouterGrouplet other = (TriggerRouterGrouplet) o;
        return Objects.equals(groupletId, other.groupletId) && Objects.equals(triggerId, other.triggerId)
                && Objects.equals(routerId, other.routerId) && appliesWhen == other.appliesWhen;
    }

    @Override
    public int hashCode() {
        return Objects.hash(groupletId, triggerId, routerId, appliesWhen);
    }

    public String getGroupletId() {
        return groupletId;
    }

    public void setGroupletId(String groupletId) {
        this.groupletId = groupletId;
    }

    public String getTriggerId() {
        return triggerId;
    }

    public void setTriggerId(String triggerId) {
        this.triggerId = triggerId;
    }

    public String getRouterId() {
        return routerId;
    }

    public void setRouterId(String routerId) {
        this.routerId = routerId;
    }

    public AppliesWhen getAppliesWhen() {
        return appliesWhen;
    }

    public void setAppliesWhen(AppliesWhen appliesWhen) {
        this.appliesWhen = appliesWhen;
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
