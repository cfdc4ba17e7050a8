/*
 * Holds the three SQL statements of ConsoleEventService, written against the $(console_event)
 * token, which the superclass replaces with the prefixed table name from the token map.
 */
package com.norsator.symmetric.console.service.impl;

import java.util.Map;

import org.norsator.db.platform.IDatabasePlatform;
import org.norsator.symmetric.service.impl.AbstractSqlMap;

public class ConsoleEventServiceSqlMap extends AbstractSqlMap {

    public ConsoleEventServiceSqlMap(IDatabasePlatform platform, Map<String, String> replacementTokens) {
        super(platform, replacementTokens);

        // The bind order must match addEvent's argument array: user, code, time, event node,
        // source, target, value.
        putSql("insertConsoleEventSql", 
                "insert into $(console_event) (user_id, event_code, create_time, "
                        + "event_node_id, source_node_id, target_node_id, event_value) "
                        + "values(?,?,?,?,?,?,?) ");
        // Has no where or order by clause; getEvents appends both.
        putSql("findConsoleEventSqlPrefix",
                "select user_id, event_code, create_time, event_node_id, source_node_id, target_node_id, event_value from $(console_event)");
        putSql("purgeConsoleEventSql",
                "delete from $(console_event) where event_node_id = ? and create_time < ?");
    }

}
