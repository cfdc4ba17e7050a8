// Stand-in for the host engine's data type: a grouplet (a named set of nodes that trigger routers apply to), as stored in the grouplet table
package org.norsator.symmetric.model;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;

public class Grouplet implements IModelObject {

    private static final long serialVersionUID = 1L;

    protected String groupletId;
    protected GroupletLinkPolicy groupletLinkPolicy = GroupletLinkPolicy.I;
    protected String description;
    protected List<GroupletLink> groupletLinks = new ArrayList<>();
    protected List<TriggerRouterGrouplet> triggerRouterGrouplets = new ArrayList<>();
    protected Date createTime;
    protected String lastUpdateBy;
    protected Date lastUpdateTime;

    /** Whether the linked nodes are the ones included (I) or the ones excluded (E). */
    public enum GroupletLinkPolicy {
        I, E
    }

    public Grouplet() {
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Grouplet && Objects.equals(groupletId, ((Grouplet) o).groupletId);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(groupletId);
    }

    @Override
    public String toString() {
        return groupletId;
    }

    public String getGroupletId() {
        return groupletId;
    }

    public void setGroupletId(String groupletId) {
        this.groupletId = groupletId;
    }

    public GroupletLinkPolicy getGroupletLinkPolicy() {
        return groupletLinkPolicy;
    }

    public void setGroupletLinkPolicy(GroupletLinkPolicy groupletLinkPolicy) {
        this.groupletLinkPolicy = groupletLinkPolicy;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public List<GroupletLink> getGroupletLinks() {
        return groupletLinks;
    }

    public void setGroupletLinks(List<GroupletLink> groupletLinks) {
        this.groupletLinks = groupletLinks;
    }

    public List<TriggerRouterGrouplet> getTriggerRouterGrouplets() {
        return triggerRouterGrouplets;
    }

    public void setTriggerRouterGrouplets(List<TriggerRouterGrouplet> triggerRouterGrouplets) {
        this.triggerRouterGrouplets = triggerRouterGrouplets;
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
