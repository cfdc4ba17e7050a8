/*
 * Reads and writes monitors, notifications and monitor events through the engine's SQL template,
 * with statements from MonitorServiceSqlMap. setSymmetricEngine must run before anything else: it
 * maps each table token to the prefixed table name, hands those tables to the trigger router
 * service as extra config tables, and builds the SQL map that every other method uses. Monitors
 * and notifications are saved by update or insert and copied under a suffixed id. Recommendations
 * come from unresolved insight events: their JSON details become Recommendation objects, while
 * approval and dismissal are written back to the event row by its monitor, node and event time
 * key.
 */
package com.norsator.symmetric.console.service.impl;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.norsator.symmetric.console.model.Monitor;
import com.norsator.symmetric.console.model.MonitorEvent;
import com.norsator.symmetric.console.model.Notification;
import com.norsator.symmetric.console.service.IMonitorService;
import com.norsator.symmetric.monitor.Recommendation;
import com.norsator.symmetric.monitor.RecommendationList;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.norsator.db.sql.ISqlRowMapper;
import org.norsator.db.sql.Row;
import org.norsator.extension.IBuiltInExtensionPoint;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.ext.ISymmetricEngineAware;
import org.norsator.symmetric.service.impl.ISqlMap;

/**
 * Monitors, notifications and monitor events in the monitor, notification and monitor_event
 * tables. Insights are monitor events whose details hold a recommendation (JSON); approving one
 * stores the chosen option, dismissing one hides it until a time (0 = for good).
 */
public class MonitorService implements IMonitorService, IBuiltInExtensionPoint, ISymmetricEngineAware {

    /**
     * Each name is both the $(...) token key of the SQL map and the base of a prefixed table name.
     */
    protected static final String[] TABLES = { "monitor", "monitor_event", "notification" };

    private ISymmetricEngine engine;

    /**
     * Null until setSymmetricEngine builds it.
     */
    private ISqlMap sql;

    @Override
    public void setSymmetricEngine(ISymmetricEngine engine) {
        this.engine = engine;
        Map<String, String> replacementTokens = new HashMap<String, String>();
        for (String table : TABLES) {
            // With table prefix sym, monitor becomes sym_monitor; table() builds the same name for
            // the inline queries further down.
            String prefixedTable = String.format("%s_%s", engine.getTablePrefix(), table);
            replacementTokens.put(table, prefixedTable);
            engine.getTriggerRouterService().addExtraConfigTable(prefixedTable);
        }
        sql = new MonitorServiceSqlMap(engine.getSymmetricDialect().getPlatform(), replacementTokens);
    }

    /**
     * As the calls below show, several keys yield one statement made of their fragments in the
     * order given, such as a select followed by a where and an order clause.
     */
    protected String getSql(String... keys) {
        return sql.getSql(keys);
    }

    @Override
    public List<Monitor> getMonitors() {
        // Every monitor, enabled or not, in no set order.
        return engine.getSqlTemplate().query(getSql("selectMonitorSql"), new MonitorRowMapper());
    }

    @Override
    public List<Monitor> getActiveMonitorsForNode(String nodeGroupId, String externalId) {
        // Only enabled monitors whose group and external id match the node or are the literal ALL;
        // a monitor with ALL in both runs on every node.
        return engine.getSqlTemplate().query(getSql("selectMonitorSql", "whereMonitorByNodeSql"), new MonitorRowMapper(),
                nodeGroupId, externalId);
    }

    @Override
    public void saveMonitor(Monitor monitor) {
        saveMonitor(monitor, false);
    }

    /**
     * Updates the monitor or inserts it when it is new. A system monitor is only inserted, so that
     * a user's changes to a built-in monitor are kept.
     */
    @Override
    public void saveMonitor(Monitor monitor, boolean isSystem) {
        // The order follows updateMonitorSql with monitor_id last, and booleans are stored as 1 or
        // 0; create time is left out because an update never changes it.
        Object[] values = { monitor.getExternalId(), monitor.getNodeGroupId(), monitor.getTargetNode(), monitor.getType(),
                monitor.getExpression(), flag(monitor.isEnabled()), monitor.getThreshold(), monitor.getRunPeriod(),
                monitor.getRunCount(), monitor.getSeverityLevel(), monitor.getDisplayOrder(), flag(monitor.isInsight()),
                flag(monitor.isPinned()), monitor.getLastUpdateBy(), monitor.getLastUpdateTime(), monitor.getMonitorId() };
        // Existence is checked with a count first rather than by the update's row count, so that a
        // system save can leave an existing row untouched.
        boolean exists = engine.getSqlTemplate().queryForInt(
                "select count(*) from " + table("monitor") + " where monitor_id = ?", monitor.getMonitorId()) > 0;
        if (exists) {
            if (!isSystem) {
                engine.getSqlTemplate().update(getSql("updateMonitorSql"), values);
            }
        } else {
            insertMonitor(monitor, values);
        }
    }

    protected void insertMonitor(Monitor monitor, Object[] values) {
        // insertMonitorSql lists the same 16 columns in the same order plus create_time, so the
        // update values with one trailing value fit it; a missing create time becomes now.
        Object[] insertValues = new Object[values.length + 1];
        System.arraycopy(values, 0, insertValues, 0, values.length);
        insertValues[values.length] = monitor.getCreateTime() == null ? new Date() : monitor.getCreateTime();
        engine.getSqlTemplate().update(getSql("insertMonitorSql"), insertValues);
    }

    @Override
    public void saveMonitorAsCopy(Monitor monitor) {
        // Tries the id itself, then id_1, id_2 and so on, always suffixing the original id: if cpu
        // and cpu_1 exist, the copy becomes cpu_2.
        String newId = monitor.getMonitorId();
        List<Monitor> monitors = getMonitors();
        int suffix = 1;
        while (containsMonitor(monitors, newId)) {
            newId = monitor.getMonitorId() + "_" + suffix++;
        }
        // The passed monitor itself is changed, so the caller sees the new id and create time.
        monitor.setMonitorId(newId);
        monitor.setCreateTime(new Date());
        saveMonitor(monitor);
    }

    protected boolean containsMonitor(List<Monitor> monitors, String monitorId) {
        // Exact, case-sensitive match on the id.
        return monitors.stream().anyMatch(m -> m.getMonitorId().equals(monitorId));
    }

    @Override
    public void renameMonitor(String oldMonitorId, Monitor monitor) {
        // The old row is deleted first so that saveMonitor inserts under the new id; the events
        // are then moved from the old id to the new one so their history follows the monitor.
        deleteMonitor(oldMonitorId);
        saveMonitor(monitor);
        engine.getSqlTemplate().update(getSql("renameMonitorEventsSql"), monitor.getMonitorId(), oldMonitorId);
    }

    @Override
    public void deleteMonitor(String monitorId) {
        // Events of the monitor are not removed by this statement.
        engine.getSqlTemplate().update(getSql("deleteMonitorSql"), monitorId);
    }

    @Override
    public List<Notification> getNotifications() {
        return engine.getSqlTemplate().query(getSql("selectNotificationSql"), new NotificationRowMapper());
    }

    @Override
    public void saveNotification(Notification notification) {
        // Ordered as updateNotificationSql, with notification_id last.
        Object[] values = { notification.getExternalId(), notification.getNodeGroupId(), notification.getTargetNode(),
                notification.getType(), notification.getExpressionString(), notification.getSeverityLevel(),
                flag(notification.isEnabled()), notification.getLastUpdateBy(), notification.getLastUpdateTime(),
                notification.getNotificationId() };
        // Here the update's row count decides: zero rows means the notification is new, so it is
        // inserted with create time appended, now when unset.
        if (engine.getSqlTemplate().update(getSql("updateNotificationSql"), values) <= 0) {
            Object[] insertValues = new Object[values.length + 1];
            System.arraycopy(values, 0, insertValues, 0, values.length);
            insertValues[values.length] = notification.getCreateTime() == null ? new Date() : notification.getCreateTime();
            engine.getSqlTemplate().update(getSql("insertNotificationSql"), insertValues);
        }
    }

    @Override
    public void saveNotificationAsCopy(Notification notification) {
        // Same suffix rule as saveMonitorAsCopy: if note and note_1 are taken, the copy becomes
        // note_2.
        String newId = notification.getNotificationId();
        List<Notification> notifications = getNotifications();
        int suffix = 1;
        while (containsNotification(notifications, newId)) {
            newId = notification.getNotificationId() + "_" + suffix++;
        }
        notification.setNotificationId(newId);
        notification.setCreateTime(new Date());
        saveNotification(notification);
    }

    protected boolean containsNotification(List<Notification> notifications, String notificationId) {
        return notifications.stream().anyMatch(n -> n.getNotificationId().equals(notificationId));
    }

    @Override
    public void renameNotification(String oldNotificationId, Notification notification) {
        // Delete then save, as for monitors; notifications have no events to move.
        deleteNotification(oldNotificationId);
        saveNotification(notification);
    }

    @Override
    public void deleteNotification(String notificationId) {
        engine.getSqlTemplate().update(getSql("deleteNotificationSql"), notificationId);
    }

    @Override
    public void insertMonitorEvent(MonitorEvent event) {
        // One timestamp serves as event time when the event has none and as last_update_time, so
        // such an event gets both equal.
        Date now = new Date();
        // Argument order follows the insertMonitorEventSql column list.
        engine.getSqlTemplate().update(getSql("insertMonitorEventSql"), event.getMonitorId(), event.getNodeId(),
                event.getEventTime() == null ? now : event.getEventTime(), event.getHostName(), event.getType(),
                event.getThreshold(), event.getValue(), event.getCount(), event.getSeverityLevel(),
                flag(event.isResolved()), flag(event.isNotified()), flag(event.isInsight()), event.getDetails(), now);
    }

    @Override
    public List<MonitorEvent> getMonitorEvents() {
        return engine.getSqlTemplate().query(getSql("selectMonitorEventSql", "orderMonitorEventSql"),
                new MonitorEventRowMapper());
    }

    @Override
    public List<MonitorEvent> getMonitorEventsByMonitorId(String monitorId) {
        return engine.getSqlTemplate().query(
                getSql("selectMonitorEventSql", "whereMonitorEventByMonitorIdSql", "orderMonitorEventSql"),
                new MonitorEventRowMapper(), monitorId);
    }

    /**
     * Newest first. A null type, node id or resolved flag does not filter; a severity level keeps
     * the events at or above it; a limit below 1 returns all.
     */
    @Override
    public List<MonitorEvent> getMonitorEventsFiltered(int limit, String type, int severityLevel, String nodeId,
            Boolean isResolved) {
        // The severity filter is always applied; 0 keeps every event with a level of 0 or more.
        StringBuilder where = new StringBuilder(" where severity_level >= :severityLevel");
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("severityLevel", severityLevel);
        // Only fixed text is appended to the where clause; the values are bound by name through
        // the params map.
        if (type != null) {
            where.append(" and type = :type");
            params.put("type", type);
        }
        if (nodeId != null) {
            where.append(" and node_id = :nodeId");
            params.put("nodeId", nodeId);
        }
        if (isResolved != null) {
            where.append(" and is_resolved = :resolved");
            params.put("resolved", flag(isResolved));
        }
        List<MonitorEvent> events = engine.getSqlTemplate().query(
                getSql("selectMonitorEventSql") + where + getSql("orderMonitorEventSql"), new MonitorEventRowMapper(),
                params);
        // The limit is applied in memory after all matching rows are read: limit 10 over 250
        // matches keeps the 10 newest, copied so the result is not a view of the full list.
        if (limit > 0 && events.size() > limit) {
            events = new ArrayList<MonitorEvent>(events.subList(0, limit));
        }
        return events;
    }

    @Override
    public void updateMonitorEventAsResolved(MonitorEvent event) {
        // Monitor, node and event time identify the event; the passed object is marked resolved
        // too, so the caller need not read it again.
        engine.getSqlTemplate().update(getSql("resolveMonitorEventSql"), new Date(), event.getMonitorId(),
                event.getNodeId(), event.getEventTime());
        event.setResolved(true);
    }

    /**
     * The recommendations of the unresolved insight events that are shown (dismissed = false) or
     * that are dismissed for now (dismissed = true); one recommendation per kind, with the event
     * time of each node that raised it.
     */
    @Override
    public RecommendationList getRecommendations(boolean dismissed) {
        RecommendationList list = new RecommendationList();
        Date now = new Date();
        Gson gson = new Gson();
        // Reads every unresolved event, of any type, node and non-negative severity, with no
        // limit.
        for (MonitorEvent event : getMonitorEventsFiltered(-1, null, 0, null, false)) {
            // Skips events that are not insights, carry no details or already have an approved
            // option.
            if (!event.isInsight() || StringUtils.isBlank(event.getDetails()) || event.getApprovedOption() > 0) {
                continue;
            }
            // dismissed_until is read with a separate query per event because
            // MonitorEventRowMapper does not carry it.
            Date dismissedUntil = dismissedUntil(event);
            // Epoch 0 means dismissed for good and a future time dismissed for now; null or a past
            // time means shown, so a dismissal that ended an hour ago lands in the dismissed =
            // false list.
            boolean isDismissed = dismissedUntil != null && (dismissedUntil.getTime() == 0 || dismissedUntil.after(now));
            if (isDismissed != dismissed) {
                continue;
            }
            // Details that are not a JSON object, such as an array, are skipped; text that is not
            // JSON at all throws out of this method.
            JsonElement details = JsonParser.parseString(event.getDetails());
            if (details.isJsonObject()) {
                JsonObject json = details.getAsJsonObject();
                // The event's monitor id and severity are written into the JSON before mapping,
                // replacing any keys of the same name in the details.
                json.addProperty("monitorId", event.getMonitorId());
                json.addProperty("severityLevel", event.getSeverityLevel());
                Recommendation recommendation = gson.fromJson(json, Recommendation.class);
                // Records which node raised the recommendation and when.
                recommendation.putEventTimeByNodeId(event.getNodeId(), event.getEventTime());
                list.add(recommendation);
            }
        }
        return list;
    }

    protected Date dismissedUntil(MonitorEvent event) {
        // Looked up by the event's full key of monitor, node and event time.
        return engine.getSqlTemplate().queryForObject(
                "select dismissed_until from " + table("monitor_event") + " where monitor_id = ? and node_id = ? and event_time = ?",
                Date.class, event.getMonitorId(), event.getNodeId(), event.getEventTime());
    }

    @Override
    @SuppressWarnings("unchecked")
    public Map<String, Object> getRecommendationDetails(String monitorId, String nodeId, Date eventTime) {
        List<MonitorEvent> events = engine.getSqlTemplate().query(
                getSql("selectMonitorEventSql", "whereMonitorEventByKeySql"), new MonitorEventRowMapper(), monitorId,
                nodeId, eventTime);
        // Null when no event has the key or its details are blank; only the first row is used.
        if (events.isEmpty() || StringUtils.isBlank(events.get(0).getDetails())) {
            return null;
        }
        // Gson turns nested objects into maps and JSON numbers into Double.
        return new Gson().fromJson(events.get(0).getDetails(), Map.class);
    }

    @Override
    public void approveRecommendation(String monitorId, String nodeId, Date eventTime, int approvedOption,
            String userId) {
        // Each approval resets is_approval_processed to 0 and sets last_update_time to now, the
        // time getLastApprovalTime later reports.
        engine.getSqlTemplate().update(getSql("approveMonitorEventSql"), approvedOption, userId, new Date(), monitorId,
                nodeId, eventTime);
    }

    /**
     * Hides the recommendation for the duration in milliseconds; 0 hides it for good.
     */
    @Override
    public void dismissRecommendation(String monitorId, String nodeId, Date eventTime, long duration) {
        // Zero or a negative duration stores epoch 0, read back as dismissed for good; 86400000
        // hides the recommendation for a day.
        Date until = duration <= 0 ? new Date(0) : new Date(System.currentTimeMillis() + duration);
        engine.getSqlTemplate().update(getSql("dismissMonitorEventSql"), until, new Date(), monitorId, nodeId, eventTime);
    }

    @Override
    public void undoDismissalForRecommendation(String monitorId, String nodeId, Date eventTime) {
        // A null dismissed_until puts the recommendation back among the shown ones.
        engine.getSqlTemplate().update(getSql("dismissMonitorEventSql"), null, new Date(), monitorId, nodeId, eventTime);
    }

    @Override
    public Date getLastApprovalTime(String monitorId, String type) {
        Date time = engine.getSqlTemplate().queryForObject(getSql("selectLastApprovalTimeSql"), Date.class, monitorId, type);
        // With no approved event for that monitor and type, epoch 0 is returned instead of null,
        // so callers can compare times without a null check.
        return time == null ? new Date(0) : time;
    }

    protected String table(String name) {
        // Same prefixed name as setSymmetricEngine builds, used by the two queries written inline.
        return String.format("%s_%s", engine.getTablePrefix(), name);
    }

    protected static int flag(boolean value) {
        return value ? 1 : 0;
    }

    /**
     * Reads the columns of selectMonitorSql by name.
     */
    class MonitorRowMapper implements ISqlRowMapper<Monitor> {
        @Override
        public Monitor mapRow(Row row) {
            Monitor monitor = new Monitor();
            monitor.setMonitorId(row.getString("monitor_id"));
            monitor.setExternalId(row.getString("external_id"));
            monitor.setNodeGroupId(row.getString("node_group_id"));
            monitor.setTargetNode(row.getString("target_node"));
            monitor.setType(row.getString("type"));
            monitor.setExpression(row.getString("expression"));
            monitor.setEnabled(row.getBoolean("enabled"));
            monitor.setThreshold(row.getLong("threshold"));
            monitor.setRunPeriod(row.getInt("run_period"));
            monitor.setRunCount(row.getInt("run_count"));
            monitor.setSeverityLevel(row.getInt("severity_level"));
            monitor.setDisplayOrder(row.getInt("display_order"));
            monitor.setInsight(row.getBoolean("is_insight"));
            monitor.setPinned(row.getBoolean("is_pinned"));
            monitor.setCreateTime(row.getDateTime("create_time"));
            monitor.setLastUpdateBy(row.getString("last_update_by"));
            monitor.setLastUpdateTime(row.getDateTime("last_update_time"));
            return monitor;
        }
    }

    /**
     * Reads the columns of selectNotificationSql by name.
     */
    class NotificationRowMapper implements ISqlRowMapper<Notification> {
        @Override
        public Notification mapRow(Row row) {
            Notification notification = new Notification();
            notification.setNotificationId(row.getString("notification_id"));
            notification.setExternalId(row.getString("external_id"));
            notification.setNodeGroupId(row.getString("node_group_id"));
            notification.setTargetNode(row.getString("target_node"));
            notification.setType(row.getString("type"));
            notification.setExpression(row.getString("expression"));
            notification.setSeverityLevel(row.getInt("severity_level"));
            notification.setEnabled(row.getBoolean("enabled"));
            notification.setCreateTime(row.getDateTime("create_time"));
            notification.setLastUpdateBy(row.getString("last_update_by"));
            notification.setLastUpdateTime(row.getDateTime("last_update_time"));
            return notification;
        }
    }

    /**
     * Maps event_value to value and event_count to count; dismissed_until is selected but not
     * mapped, which is why dismissedUntil queries it on its own.
     */
    class MonitorEventRowMapper implements ISqlRowMapper<MonitorEvent> {
        @Override
        public MonitorEvent mapRow(Row row) {
            MonitorEvent event = new MonitorEvent();
            event.setMonitorId(row.getString("monitor_id"));
            event.setNodeId(row.getString("node_id"));
            event.setEventTime(row.getDateTime("event_time"));
            event.setHostName(row.getString("host_name"));
            event.setType(row.getString("type"));
            event.setThreshold(row.getLong("threshold"));
            event.setValue(row.getLong("event_value"));
            event.setCount(row.getInt("event_count"));
            event.setSeverityLevel(row.getInt("severity_level"));
            event.setResolved(row.getBoolean("is_resolved"));
            event.setNotified(row.getBoolean("is_notified"));
            event.setInsight(row.getBoolean("is_insight"));
            event.setDetails(row.getString("details"));
            event.setApprovedOption(row.getInt("approved_option"));
            event.setApprovedBy(row.getString("approved_by"));
            event.setApprovalProcessed(row.getBoolean("is_approval_processed"));
            event.setLastUpdateTime(row.getDateTime("last_update_time"));
            return event;
        }
    }
}
