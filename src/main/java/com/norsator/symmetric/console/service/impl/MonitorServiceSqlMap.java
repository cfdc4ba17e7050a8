/*
 * Registers MonitorService's statements under named keys, with tables given as $(monitor),
 * $(monitor_event) and $(notification) tokens. Selects are split into a base statement, where
 * fragments and an order fragment, each fragment starting with a space so it can follow the select
 * directly. The monitor and notification inserts repeat their update's column order and add
 * create_time last, so MonitorService can reuse the update's values with one more appended.
 */
package com.norsator.symmetric.console.service.impl;

import java.util.Map;

import org.norsator.db.platform.IDatabasePlatform;
import org.norsator.symmetric.service.impl.AbstractSqlMap;

/**
 * Statements of MonitorService over $(monitor), $(monitor_event) and $(notification).
 */
public class MonitorServiceSqlMap extends AbstractSqlMap {

    public MonitorServiceSqlMap(IDatabasePlatform platform, Map<String, String> replacementTokens) {
        // Platform and tokens reach AbstractSqlMap before any statement is registered.
        super(platform, replacementTokens);

        putSql("selectMonitorSql",
                "select monitor_id, external_id, node_group_id, target_node, type, expression, enabled, threshold, "
                        + "run_period, run_count, severity_level, display_order, is_insight, is_pinned, create_time, "
                        + "last_update_by, last_update_time from $(monitor)");
        // The literal ALL in either column matches any node; disabled monitors are left out.
        putSql("whereMonitorByNodeSql",
                " where enabled = 1 and (node_group_id = ? or node_group_id = 'ALL') and (external_id = ? or external_id = 'ALL')");
        // 16 placeholders with monitor_id last; create_time is never changed by an update.
        putSql("updateMonitorSql",
                "update $(monitor) set external_id = ?, node_group_id = ?, target_node = ?, type = ?, expression = ?, "
                        + "enabled = ?, threshold = ?, run_period = ?, run_count = ?, severity_level = ?, display_order = ?, "
                        + "is_insight = ?, is_pinned = ?, last_update_by = ?, last_update_time = ? where monitor_id = ?");
        putSql("insertMonitorSql",
                "insert into $(monitor) (external_id, node_group_id, target_node, type, expression, enabled, threshold, "
                        + "run_period, run_count, severity_level, display_order, is_insight, is_pinned, last_update_by, "
                        + "last_update_time, monitor_id, create_time) values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
        putSql("deleteMonitorSql", "delete from $(monitor) where monitor_id = ?");
        // New id first, old id second; moves a monitor's events over to its new id.
        putSql("renameMonitorEventsSql", "update $(monitor_event) set monitor_id = ? where monitor_id = ?");

        putSql("selectNotificationSql",
                "select notification_id, external_id, node_group_id, target_node, type, expression, severity_level, "
                        + "enabled, create_time, last_update_by, last_update_time from $(notification)");
        // Nine columns are set, with notification_id last as the tenth placeholder.
        putSql("updateNotificationSql",
                "update $(notification) set external_id = ?, node_group_id = ?, target_node = ?, type = ?, expression = ?, "
                        + "severity_level = ?, enabled = ?, last_update_by = ?, last_update_time = ? where notification_id = ?");
        putSql("insertNotificationSql",
                "insert into $(notification) (external_id, node_group_id, target_node, type, expression, severity_level, "
                        + "enabled, last_update_by, last_update_time, notification_id, create_time) values (?,?,?,?,?,?,?,?,?,?,?)");
        putSql("deleteNotificationSql", "delete from $(notification) where notification_id = ?");

        putSql("selectMonitorEventSql",
                "select monitor_id, node_id, event_time, host_name, type, threshold, event_value, event_count, "
                        + "severity_level, is_resolved, is_notified, is_insight, details, approved_option, approved_by, "
                        + "is_approval_processed, dismissed_until, last_update_time from $(monitor_event)");
        putSql("whereMonitorEventByMonitorIdSql", " where monitor_id = ?");
        // Monitor, node and event time together identify one event.
        putSql("whereMonitorEventByKeySql", " where monitor_id = ? and node_id = ? and event_time = ?");
        // Newest events come first.
        putSql("orderMonitorEventSql", " order by event_time desc");
        // Approval and dismissal columns are not written here; the approve and dismiss statements
        // set them later.
        putSql("insertMonitorEventSql",
                "insert into $(monitor_event) (monitor_id, node_id, event_time, host_name, type, threshold, event_value, "
                        + "event_count, severity_level, is_resolved, is_notified, is_insight, details, last_update_time) "
                        + "values (?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
        // is_resolved is fixed at 1, so only the update time is bound ahead of the key.
        putSql("resolveMonitorEventSql",
                "update $(monitor_event) set is_resolved = 1, last_update_time = ? where monitor_id = ? and node_id = ? and event_time = ?");
        // Each approval resets is_approval_processed to 0, marking it as not yet processed.
        putSql("approveMonitorEventSql",
                "update $(monitor_event) set approved_option = ?, approved_by = ?, is_approval_processed = 0, "
                        + "last_update_time = ? where monitor_id = ? and node_id = ? and event_time = ?");
        // Serves both dismissing and undoing a dismissal; a null bound to dismissed_until clears
        // it.
        putSql("dismissMonitorEventSql",
                "update $(monitor_event) set dismissed_until = ?, last_update_time = ? "
                        + "where monitor_id = ? and node_id = ? and event_time = ?");
        // max returns null when no approved event matches.
        putSql("selectLastApprovalTimeSql",
                "select max(last_update_time) from $(monitor_event) where monitor_id = ? and type = ? and approved_option > 0");
    }

}
