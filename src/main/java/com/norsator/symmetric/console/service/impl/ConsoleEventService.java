/*
 * Stores console events in the prefixed console_event table, logs each one, passes it to every
 * registered IConsoleEventListener, and lets callers query and purge events. setSymmetricEngine
 * must run first, because it builds the SQL map with the table-name token and registers the table
 * as an extra config table. getEvents combines a where clause with numbered named parameters from
 * buildWhere and a parameter map from buildParams, and the two must number the placeholders the
 * same way.
 */
package com.norsator.symmetric.console.service.impl;

import com.norsator.symmetric.console.model.ConsoleEvent;
import com.norsator.symmetric.console.service.IConsoleEventService;
import com.norsator.symmetric.security.IConsoleEventListener;

import java.sql.Timestamp;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.lang3.time.DateUtils;
import org.norsator.db.sql.ISqlRowMapper;
import org.norsator.db.sql.Row;
import org.norsator.extension.IBuiltInExtensionPoint;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.common.TableConstants;
import org.norsator.symmetric.ext.ISymmetricEngineAware;
import org.norsator.symmetric.service.FilterCriterion;
import org.norsator.symmetric.service.impl.ISqlMap;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConsoleEventService implements IConsoleEventService, IBuiltInExtensionPoint,
        ISymmetricEngineAware {

    private static final Logger log = LoggerFactory.getLogger(ConsoleEventService.class);

    private static final String TABLE_CONSOLE_EVENT = "console_event";

    private ISymmetricEngine engine;

    private ISqlMap sql;
    
    /**
     * Holds the whole-second time of the last added event; because it starts at construction time,
     * an event added in that same second waits for the next second.
     */
    private final AtomicLong lastAddTime = new AtomicLong(currentTimeRoundedMillis());

    @Override
    public void setSymmetricEngine(ISymmetricEngine engine) {
        this.engine = engine;
        Map<String, String> replacementTokens = new HashMap<>();
        // For example, a prefix of sym gives sym_console_event, which replaces each
        // $(console_event) token in ConsoleEventServiceSqlMap.
        String prefixedTable = String.format("%s_%s", engine.getTablePrefix(), TABLE_CONSOLE_EVENT);
        replacementTokens.put(TABLE_CONSOLE_EVENT, prefixedTable);
        sql = new ConsoleEventServiceSqlMap(engine.getSymmetricDialect().getPlatform(),
                replacementTokens);

        engine.getTriggerRouterService().addExtraConfigTable(prefixedTable);
    }

    public void addEvent(ConsoleEvent event) {
    	long addTime = getUniqueAddTime();
    	
        if (event.getTargetNode() != null) {
            log.info(
                    "Event \"{}\" from user \"{}\" at node \"{}\" (source=\"{}\", target=\"{}\")"
                            + " [ {} ]",
                    event.getEventCode(), event.getUserId(), event.getEventNode(),
                    event.getSourceNode(),
                    event.getTargetNode() == null ? "" : event.getTargetNode(), event.getValue());
        } else {
            log.info("Event \"{}\" from user \"{}\" at node \"{}\" [ {} ]", event.getEventCode(),
                    event.getUserId(), event.getEventNode(), event.getValue());
        }

        // When the table is not in the platform's table cache, the insert is skipped, but the
        // event is still logged and passed to the listeners.
        if (doesTableExist()) {
            engine.getSqlTemplate().update(
                    getSql("insertConsoleEventSql"),
                    new Object[] { event.getUserId(), event.getEventCode(), new Date(addTime),
                            event.getEventNode(), event.getSourceNode(), event.getTargetNode(),
                            event.getValue() });
        }

        // Listeners are called after the insert, directly on the caller's thread.
        for (IConsoleEventListener listener : engine.getExtensionService().getExtensionPointList(
                IConsoleEventListener.class)) {
            listener.handleEvent(event);
        }
    }

    /**
     * Synchronized so that two concurrent adds cannot take the same second. While the rounded
     * current time equals the last one, it sleeps one second, at most ten times. For example, with
     * last 12000 and now 12345, both round to 12000, so it sleeps, reads 13345 and returns 13000.
     * After ten sleeps or an interrupt it stops waiting and may reuse the last second; the
     * interrupt flag is restored.
     */
    protected synchronized long getUniqueAddTime() {
        int sanityCounter = 10;
        while(currentTimeRoundedMillis() == lastAddTime.get() && sanityCounter-- > 0) {
            try {
                Thread.sleep(DateUtils.MILLIS_PER_SECOND);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        }
        long addTime = currentTimeRoundedMillis();
        lastAddTime.set(addTime);
        return addTime;
    }
    
    protected long currentTimeRoundedMillis() {
        // Integer division drops the milliseconds, so 12345 / 1000 * 1000 = 12000.
        return System.currentTimeMillis() / DateUtils.MILLIS_PER_SECOND * DateUtils.MILLIS_PER_SECOND;
    }

    @Override
    public List<ConsoleEvent> getEvents(List<FilterCriterion> filter) {
        // A null filter skips both builders: null is passed as the where part and the parameter
        // map is empty. Rows come back newest first.
        String where = filter != null ? buildWhere(filter) : null;
        Map<String, Object> params = filter != null ? buildParams(filter) : new HashMap<>();
        String sql = getSql("findConsoleEventSqlPrefix", where, " order by create_time desc");
        return engine.getSqlTemplate().query(sql, new ConsoleEventRowMapper(), params);
    }

    /**
     * Criteria are joined with "and", and each placeholder takes the next id. In-list and
     * not-in-list get one parenthesised placeholder, between gets two, and every other option gets
     * one. For example, [eventCode, createTime between] yields " where event_code <op> :0 and
     * create_time <op> :1 and :2", with <op> being the option's toSql text. An empty list gives an
     * empty string.
     */
    protected String buildWhere(List<FilterCriterion> filter) {
        StringBuilder where = new StringBuilder();
        boolean needsAnd = false;
        int id = 0;

        for (FilterCriterion criterion : filter) {
            if (needsAnd) {
                where.append(" and ");
            } else {
                needsAnd = true;
            }

            FilterCriterion.FilterOption option = criterion.getOption();
            String optionSql = option.toSql();
            String prefix = null;

            // A property id not listed here leaves prefix null, so no condition is written for it.
            switch (criterion.getPropertyId()) {
                case "eventCode":
                    prefix = "event_code " + optionSql;
                    break;
                case "eventNode":
                    prefix = "event_node_id " + optionSql;
                    break;
                case "sourceNode":
                    prefix = "source_node_id " + optionSql;
                    break;
                case "targetNode":
                    prefix = "target_node_id " + optionSql;
                    break;
                case "value":
                    prefix = "event_value " + optionSql;
                    break;
                case "userId":
                    prefix = "user_id " + optionSql;
                    break;
                case "createTime":
                    prefix = "create_time " + optionSql;
                    break;
            }

            if (prefix != null) {
                if (option.equals(FilterCriterion.FilterOption.IN_LIST)
                        || option.equals(FilterCriterion.FilterOption.NOT_IN_LIST)) {
                    where.append(prefix + " (:" + (id++) + ")");
                } else {
                    where.append(prefix + " :" + (id++));

                    if (option.equals(FilterCriterion.FilterOption.BETWEEN)) {
                        where.append(" and :" + (id++));
                    }
                }
            }
        }

        // The where keyword is added only when at least one condition was written.
        if (where.length() > 0) {
            where.insert(0, " where ");
        }
        return where.toString();
    }

    /**
     * Walks the criteria in the same order as buildWhere, so key "0" binds :0, and so on.
     * createTime values are Dates turned into Timestamps. Contains and not-contains wrap the first
     * value in % wildcards, so abc becomes %abc%. List options bind the whole value list under one
     * key, and between binds values 0 and 1 under two keys.
     */
    protected Map<String, Object> buildParams(List<FilterCriterion> filter) {
        Map<String, Object> params = new HashMap<>();
        int id = 0;
        for (FilterCriterion criterion : filter) {
            FilterCriterion.FilterOption option = criterion.getOption();
            List<Object> values = criterion.getValues();

            if (criterion.getPropertyId().equals("createTime")) {
                if (option.equals(FilterCriterion.FilterOption.IN_LIST)
                        || option.equals(FilterCriterion.FilterOption.NOT_IN_LIST)) {
                    params.put(String.valueOf(id++), values);
                } else {
                    params.put(String.valueOf(id++), new Timestamp(((Date) values.get(0)).getTime()));
                    if (option.equals(FilterCriterion.FilterOption.BETWEEN)) {
                        params.put(String.valueOf(id++), new Timestamp(((Date) values.get(1)).getTime()));
                    }
                }
            }

           else {
                if (option.equals(FilterCriterion.FilterOption.IN_LIST)
                        || option.equals(FilterCriterion.FilterOption.NOT_IN_LIST)) {
                    params.put(String.valueOf(id++), values);
                } else if (option.equals(FilterCriterion.FilterOption.CONTAINS)
                        || option.equals(FilterCriterion.FilterOption.NOT_CONTAINS)) {
                    params.put(String.valueOf(id++), "%" + values.get(0) + "%");
                }

                else {
                    params.put(String.valueOf(id++), values.get(0));
                    if (option.equals(FilterCriterion.FilterOption.BETWEEN)) {
                        params.put(String.valueOf(id++), values.get(1));
                    }
                }
            }
        }
        return params;
    }

    protected String getSql(String... keys) {
        return sql.getSql(keys);
    }

    /**
     * Looks up the prefixed table in the platform's table cache; a null result counts as absent.
     */
    protected boolean doesTableExist() {
        return engine.getDatabasePlatform().getTableFromCache(
                TableConstants.getTableName(engine.getTablePrefix(), TABLE_CONSOLE_EVENT), false) != null;
    }

    @Override
    public long purgeEvents() {
        // Without an identity node, nothing is purged and 0 is returned.
        String nodeId = engine.getNodeService().findIdentityNodeId();
        long rowsPurged = 0;
        if (nodeId != null) {
            // Deletes this node's events older than the retention period, given in minutes with a
            // default of 1; a value of 60 removes rows created more than an hour ago.
            int retentionTimeInMinutes = engine.getParameterService().getInt("console.events.purge.retention.period", 1);
            Date purgeBefore = DateUtils.addMinutes(new Date(), -retentionTimeInMinutes);
            rowsPurged += engine.getSqlTemplate().update(getSql("purgeConsoleEventSql"), new Object[] { 
                    engine.getNodeService().findIdentity().getNodeId(), purgeBefore});
        }
        return rowsPurged;
    }

    class ConsoleEventRowMapper implements ISqlRowMapper<ConsoleEvent> {

        /**
         * Reads the same columns the find query selects, with create_time read as a date-time.
         */
        public ConsoleEvent mapRow(Row rs) {
            ConsoleEvent event = new ConsoleEvent();
            event.setUserId(rs.getString("user_id"));
            event.setEventCode(rs.getString("event_code"));
            event.setEventNode(rs.getString("event_node_id"));
            event.setSourceNode(rs.getString("source_node_id"));
            event.setTargetNode(rs.getString("target_node_id"));
            event.setValue(rs.getString("event_value"));
            event.setCreateTime(rs.getDateTime("create_time"));
            return event;
        }

    }

}
