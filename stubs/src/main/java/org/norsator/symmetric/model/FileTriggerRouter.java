// Stand-in for the host engine's data type: the pairing of a file trigger with a router, as stored in the file_trigger_router table
package org.norsator.symmetric.model;

import java.util.Date;
import java.util.Objects;

public class FileTriggerRouter implements IModelObject {

    private static final long serialVersionUID = 1L;

    protected FileTrigger fileTrigger;
    protected Router router;
    protected boolean enabled = true;
    protected boolean initialLoadEnabled = true;
    protected String targetBaseDir;
    protected FileConflictStrategy conflictStrategy = FileConflictStrategy.SOURCE_WINS;
    protected String description;
    protected Date createTime;
    protected String lastUpdateBy;
    protected Date lastUpdateTime;

    public FileTriggerRouter() {
        this(new FileTrigger(), new Router());
    }

    public FileTriggerRouter(FileTrigger fileTrigger, Router router) {
        this.fileTrigger = fileTrigger;
        this.router = router;
    }

    public String getTriggerId() {
        return fileTrigger == null ? null : fileTrigger.getTriggerId();
    }

    public void setTriggerId(String triggerId) {
        if (fileTrigger == null) {
            fileTrigger = new FileTrigger();
        }
        fileTrigger.setTriggerId(triggerId);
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

    public String getConflictStrategyString() {
        return conflictStrategy == null ? null : conflictStrategy.name();
    }

    public void setConflictStrategyString(String conflictStrategy) {
        this.conflictStrategy = conflictStrategy == null || conflictStrategy.isEmpty() ? null
                : FileConflictStrategy.valueOf(conflictStrategy);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof FileTriggerRouter)) {
            return false;
        }
        FileTriggerRouter other = (FileTriggerRouter) o;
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

    public FileTrigger getFileTrigger() {
        return fileTrigger;
    }

    public void setFileTrigger(FileTrigger fileTrigger) {
        this.fileTrigger = fileTrigger;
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

    public boolean isInitialLoadEnabled() {
        return initialLoadEnabled;
    }

    public void setInitialLoadEnabled(boolean initialLoadEnabled) {
        this.initialLoadEnabled = initialLoadEnabled;
    }

    public String getTargetBaseDir() {
        return targetBaseDir;
    }

    public void setTargetBaseDir(String targetBaseDir) {
        this.targetBaseDir = targetBaseDir;
    }

    public FileConflictStrategy getConflictStrategy() {
        return conflictStrategy;
    }

    public void setConflictStrategy(FileConflictStrategy conflictStrategy) {
        this.conflictStrategy = conflictStrategy;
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
