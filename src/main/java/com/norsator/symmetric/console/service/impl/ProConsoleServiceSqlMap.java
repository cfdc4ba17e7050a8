/*
 * Registers the named statements of the console service; each $(name) token is replaced with the
 * prefixed table name from the replacement map passed in.
 */
package com.norsator.symmetric.console.service.impl;

import java.util.Map;

import org.norsator.db.platform.IDatabasePlatform;
import org.norsator.symmetric.service.impl.AbstractSqlMap;

/**
 * Statements of ProConsoleService over $(console_setting), $(console_node_paused),
 * $(monitor) and $(monitor_event).
 */
public class ProConsoleServiceSqlMap extends AbstractSqlMap {

    public ProConsoleServiceSqlMap(IDatabasePlatform platform, Map<String, String> replacementTokens) {
        super(platform, replacementTokens);

        putSql("selectSettingsSql", "select setting_name, setting_value from $(console_setting) where user_id = ?");
        // The parameters run value, time, user, name. The insert below takes them in the same
        // order, so one argument list fits both statements.
        putSql("updateSettingSql",
                "update $(console_setting) set setting_value = ?, last_update_time = ? where user_id = ? and setting_name = ?");
        putSql("insertSettingSql",
                "insert into $(console_setting) (setting_value, last_update_time, user_id, setting_name) values (?,?,?,?)");
        putSql("deleteSettingsSql", "delete from $(console_setting) where user_id = ?");

        putSql("selectPausedNodesSql", "select node_id from $(console_node_paused)");
        putSql("insertPausedNodeSql", "insert into $(console_node_paused) (node_id, create_time) values (?,?)");
        putSql("deletePausedNodeSql", "delete from $(console_node_paused) where node_id = ?");

        // Returns one row per enabled, non-insight monitor, ordered by display order and then id.
        // Three subqueries over unresolved events give the highest severity, the highest value and
        // the number of distinct nodes; each is null when the monitor has no such event.
        putSql("selectMonitorSummarySql",
                "select m.monitor_id, m.type, m.threshold, m.is_pinned, "
                        + "(select max(e.severity_level) from $(monitor_event) e where e.monitor_id = m.monitor_id "
                        + "and e.is_resolved = 0) as severity_level, "
                        + "(select max(e.event_value) from $(monitor_event) e where e.monitor_id = m.monitor_id "
                        + "and e.is_resolved = 0) as event_value, "
                        + "(select count(distinct e.node_id) from $(monitor_event) e where e.monitor_id = m.monitor_id "
                        + "and e.is_resolved = 0) as node_count "
                        + "from $(monitor) m where m.enabled = 1 and m.is_insight = 0 order by m.display_order, m.monitor_id");

        // Removes only resolved events older than the cutoff; open events stay, whatever their
        // age.
        putSql("purgeResolvedMonitorEventsSql",
                "delete from $(monitor_event) where is_resolved = 1 and last_update_time < ?");
    }

}
