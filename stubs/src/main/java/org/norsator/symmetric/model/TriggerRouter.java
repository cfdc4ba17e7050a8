// Stand-in for the host engine's data type: the pairing of a trigger with a router, as stored in the trigger_router table
package org.norsator.symmetric.model;

import java.util.Date;
import java.util.Objects;

public class TriggerRouter implements IModelObject {

    private static final long serialVersionUID = 1L;

    protected Trigger trigger;
    protected Router router;
    protected boolean enabled = true;
    protected int initialLoadOrder = 1;
    protected String initialLoadSelect;
    protected String initialLoadDeleteStmt;
    protected boolean pingBackEnabled;
    protected String dataRefreshType;
    protected String description;
    protected Date createTime;
    protected String lastUpdateBy;
    protected Date lastUpdateTime;

    public TriggerRouter() {
        this(new Trigger(), new Router(null, new NodeGroupLink()));
    }

    public TriggerRouter(Trigger trigger, Router router) {
        this.trigger = trigger;
        this.router = router;
    }

    public String getTriggerId() {
        return trigger == null ? null : trigger.getTriggerId();
    }

    public void setTriggerId(String triggerId) {
        if (trigger == null) {
            trigger = new Trigger();
        }
        trigger.setTriggerId(triggerId);
    }

    public String getRouterId() {
        return router == null ? null : router.getRouterId();
    }

    public void setRouterId(String routerId) {
        if (router == null) {
            router = new Router();
        }
        router.setRouterId(routerId);
    }

    public TriggerRouter copy() {
        TriggerRouter copy = new TriggerRouter(trigger, router);
        copy.enabled = enabled;
        copy.initialLoadOrder = initialLoadOrder;
        copy.initialLoadSelect = initialLoadSelect;
        copy.initialLoadDeleteStmt = initialLoadDeleteStmt;
        copy.pingBackEnabled = pingBackEnabled;
        copy.dataRefreshType = dataRefreshType;
        copy.description = description;
        copy.createTime = createTime;
        copy.lastUpdateBy = lastUpdateBy;
        copy.lastUpdateTime = lastUpdateTime;
        return copy;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof TriggerRouter)) {
            return false;
        }
        TriggerRouter other = (TriggerRouter) o;
        return Objects.equals(getTriggerId(), other.getTriggerId()) && Objects.equals(getRouterId(), other.getRouterId());
    }

    @Override
    public int hashCode() {
        return Objects.hash(getTriggerId(), getRouterId());
    }

    @Override
    public String toString() {
        return getTriggerId() + ":" + getRouterId();
    }

    public Trigger getTrigger() {
        return trigger;
    }

    public void setTrigger(Trigger trigger) {
        this.trigger = trigger;
    }

    public Router getRouter() {
        return router;
    }

    public void setRouter(Router router) {
        this.router = router;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public int getInitialLoadOrder() {
        return initialLoadOrder;
    }

    public void setInitialLoadOrder(int initialLoadOrder) {
        this.initialLoadOrder = initialLoadOrder;
    }

    public String getInitialLoadSelect() {
        return initialLoadSelect;
    }

    public void setInitialLoadSelect(String initialLoadSelect) {
        this.initialLoadSelect = initialLoadSelect;
    }

    public String getInitialLoadDeleteStmt() {
        return initialLoadDeleteStmt;
    }

    public void setInitialLoadDeleteStmt(String initialLoadDeleteStmt) {
        this.initialLoadDeleteStmt = initialLoadDeleteStmt;
    }

    public boolean isPingBackEnabled() {
        return pingBackEnabled;
    }

    public void setPingBackEnabled(boolean pingBackEnabled) {
        this.pingBackEnabled = pingBackEnabled;
    }

    public String getDataRefreshType() {
        return dataRefreshType;
    }

    public void setDataRefreshType(String dataRefreshType) {
        this.dataRefreshType = dataRefreshType;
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
