/*
 * Describes one monitor row and supplies the severity scale its events use. createSystemMonitor
 * builds a preset monitor for node group ALL, and getSeverityLevelName turns a numeric level back
 * into its name through a fixed table built once in the static block.
 */
package com.norsator.symmetric.console.model;

import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import org.norsator.symmetric.model.IModelObject;

/**
 * A monitor definition (table monitor): which check (type) runs on which nodes, how often, and
 * the threshold and severity of the events it raises.
 */
public class Monitor implements IModelObject {

    /**
     * Levels are spaced 100 apart; only these three values have names in the table below.
     */
    public static final int SEVERITY_INFO = 100;
    public static final int SEVERITY_WARNING = 200;
    public static final int SEVERITY_CRITICAL = 300;

    /**
     * A LinkedHashMap keeps the order INFO, WARNING, CRITICAL for anything iterating it, and the
     * unmodifiable wrapper stops callers from changing the shared table.
     */
    private static final Map<Integer, String> SEVERITY_LEVEL_NAMES;

    static {
        Map<Integer, String> names = new LinkedHashMap<Integer, String>();
        names.put(SEVERITY_INFO, "INFO");
        names.put(SEVERITY_WARNING, "WARNING");
        names.put(SEVERITY_CRITICAL, "CRITICAL");
        SEVERITY_LEVEL_NAMES = Collections.unmodifiableMap(names);
    }

    private String monitorId;
    /**
     * External id and node group both default to ALL, the same value createSystemMonitor sets for
     * the group.
     */
    private String externalId = "ALL";
    private String nodeGroupId = "ALL";
    private String targetNode;
    private String type;
    private String expression;
    private boolean enabled = true;
    private long threshold;
    private int runPeriod;
    private int runCount;
    /**
     * The default 0 matches none of the SEVERITY_ constants, so it has no name.
     */
    private int severityLevel;
    private int displayOrder;
    private boolean insight;
    private boolean pinned;
    /**
     * Both times are set when the object is built; the setters can overwrite them.
     */
    private Date createTime = new Date();
    private String lastUpdateBy;
    private Date lastUpdateTime = new Date();

    /**
     * A built-in monitor for all node groups; externalId is "ALL" or the one node it is meant for.
     */
    public static Monitor createSystemMonitor(String monitorId, String externalId, String type, long threshold,
            int runPeriod, int runCount, int severityLevel, int displayOrder, boolean insight, boolean pinned) {
        // Leaves targetNode and expression null and enabled true, and records the last update as
        // made by "system".
        Monitor monitor = new Monitor();
        monitor.setMonitorId(monitorId);
        monitor.setExternalId(externalId);
        // Fixed to ALL here; unlike externalId it is not a parameter.
        monitor.setNodeGroupId("ALL");
        monitor.setType(type);
        monitor.setThreshold(threshold);
        monitor.setRunPeriod(runPeriod);
        monitor.setRunCount(runCount);
        monitor.setSeverityLevel(severityLevel);
        monitor.setDisplayOrder(displayOrder);
        monitor.setInsight(insight);
        monitor.setPinned(pinned);
        monitor.setLastUpdateBy("system");
        return monitor;
    }

    public static Map<Integer, String> getSeverityLevelNames() {
        // Returns the shared unmodifiable map; put or remove on it throws
        // UnsupportedOperationException.
        return SEVERITY_LEVEL_NAMES;
    }

    public String getMonitorId() { return monitorId; }
    public void setMonitorId(String monitorId) { this.monitorId = monitorId; }
    public String getExternalId() { return externalId; }
    public void setExternalId(String externalId) { this.externalId = externalId; }
    public String getNodeGroupId() { return nodeGroupId; }
    public void setNodeGroupId(String nodeGroupId) { this.nodeGroupId = nodeGroupId; }
    public String getTargetNode() { return targetNode; }
    public void setTargetNode(String targetNode) { this.targetNode = targetNode; }
    public String getType() { return type; }
    public void setType(String type) { this.type = type; }
    public String getExpression() { return expression; }
    public void setExpression(String expression) { this.expression = expression; }
    public boolean isEnabled() { return enabled; }
    public void setEnabled(boolean enabled) { this.enabled = enabled; }
    public long getThreshold() { return threshold; }
    public void setThreshold(long threshold) { this.threshold = threshold; }
    public int getRunPeriod() { return runPeriod; }
    public void setRunPeriod(int runPeriod) { this.runPeriod = runPeriod; }
    public int getRunCount() { return runCount; }
    public void setRunCount(int runCount) { this.runCount = runCount; }
    public int getSeverityLevel() { return severityLevel; }
    public void setSeverityLevel(int severityLevel) { this.severityLevel = severityLevel; }
    /**
     * Looks the level up in the table: 200 gives WARNING, while 150 or the default 0 gives null,
     * so callers must handle a missing name.
     */
    public String getSeverityLevelName() { return SEVERITY_LEVEL_NAMES.get(severityLevel); }
    public int getDisplayOrder() { return displayOrder; }
    public void setDisplayOrder(int displayOrder) { this.displayOrder = displayOrder; }
    public boolean isInsight() { return insight; }
    public void setInsight(boolean insight) { this.insight = insight; }
    public boolean isPinned() { return pinned; }
    public void setPinned(boolean pinned) { this.pinned = pinned; }
    public Date getCreateTime() { return createTime; }
    public void setCreateTime(Date createTime) { this.createTime = createTime; }
    public String getLastUpdateBy() { return lastUpdateBy; }
    public void setLastUpdateBy(String lastUpdateBy) { this.lastUpdateBy = lastUpdateBy; }
    public Date getLastUpdateTime() { return lastUpdateTime; }
    public void setLastUpdateTime(Date lastUpdateTime) { this.lastUpdateTime = lastUpdateTime; }
}
