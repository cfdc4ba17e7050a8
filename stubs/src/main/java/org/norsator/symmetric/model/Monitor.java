// Stand-in for the host engine's data type: a monitor (a check run on nodes that raises events past a threshold), as stored in the monitor table
package org.norsator.symmetric.model;

import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

public class Monitor implements IModelObject {

    private static final long serialVersionUID = 1L;

    protected String monitorId;
    protected String nodeGroupId = "ALL";
    protected String externalId = "ALL";
    protected String targetNode;
    protected String type;
    protected String expression;
    protected boolean enabled = true;
    protected long threshold;
    protected int runPeriod;
    protected int runCount;
    protected int severityLevel;
    protected int displayOrder;
    protected boolean insight;
    protected boolean pinned;
    protected Date createTime;
    protected String lastUpdateBy;
    protected Date lastUpdateTime;

    public static final int INFO = 100;

    public static final int WARNING = 200;

    public static final int SEVERE = 300;

    private static final Map<Integer, String> SEVERITY_LEVEL_NAMES;

    static {
        Map<Integer, String> names = new LinkedHashMap<>();
        names.put(INFO, "INFO");
        names.put(WARNING, "WARNING");
        names.put(SEVERE, "CRITICAL");
        SEVERITY_LEVEL_NAMES = Collections.unmodifiableMap(names);
    }

    public Monitor() {
    }

    public static Map<Integer, String> getSeverityLevelNames() {
        return SEVERITY_LEVEL_NAMES;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Monitor && Objects.equals(monitorId, ((Monitor) o).monitorId);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(monitorId);
    }

    @Override
    public String toString() {
        return monitorId;
    }

    public String getMonitorId() {
        return monitorId;
    }

    public void setMonitorId(String monitorId) {
        this.monitorId = monitorId;
    }

    public String getNodeGroupId() {
        return nodeGroupId;
    }

    public void setNodeGroupId(String nodeGroupId) {
        this.nodeGroupId = nodeGroupId;
    }

    public String getExternalId() {
        return externalId;
    }

    public void setExternalId(String externalId) {
        this.externalId = externalId;
    }

    public String getTargetNode() {
        return targetNode;
    }

    public void setTargetNode(String targetNode) {
        this.targetNode = targetNode;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getExpression() {
        return expression;
    }

    public void setExpression(String expression) {
        this.expression = expression;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public long getThreshold() {
        return threshold;
    }

    public void setThreshold(long threshold) {
        this.threshold = threshold;
    }

    public int getRunPeriod() {
        return runPeriod;
    }

    public void setRunPeriod(int runPeriod) {
        this.runPeriod = runPeriod;
    }

    public int getRunCount() {
        return runCount;
    }

    public void setRunCount(int runCount) {
        this.runCount = runCount;
    }

    public int getSeverityLevel() {
        return severityLevel;
    }

    public void setSeverityLevel(int severityLevel) {
        this.severityLevel = severityLevel;
    }

    public int getDisplayOrder() {
        return displayOrder;
    }

    public void setDisplayOrder(int displayOrder) {
        this.displayOrder = displayOrder;
    }

    public boolean isInsight() {
        return insight;
    }

    public void setInsight(boolean insight) {
        this.insight = insight;
    }

    public boolean isPinned() {
        return pinned;
    }

    public void setPinned(boolean pinned) {
        this.pinned = pinned;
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
