// Stand-in for the host engine's trigger-router service: triggers, routers and their links in the engine's tables,
// and a trigger history row for each table that a trigger captures. This stand-in installs no capture triggers in
// the database; syncing triggers brings the trigger history up to date with the configuration.
package org.norsator.symmetric.service.impl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.norsator.db.model.Column;
import org.norsator.db.model.Table;
import org.norsator.db.platform.IDatabasePlatform;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.config.ITriggerCreationListener;
import org.norsator.symmetric.model.NodeGroupLink;
import org.norsator.symmetric.model.Router;
import org.norsator.symmetric.model.Trigger;
import org.norsator.symmetric.model.TriggerHistory;
import org.norsator.symmetric.model.TriggerReBuildReason;
import org.norsator.symmetric.model.TriggerRouter;
import org.norsator.symmetric.service.ITriggerRouterService;

/**
 * Keeps triggers, routers and the links between them as rows in the engine's tables, reached
 * through EngineTables with the engine's table prefix, and queries those tables on each call, so
 * the refreshCache, replaceTokens and replaceVariables arguments change nothing here and
 * clearCache does nothing. getTriggerRouters joins each link row to its trigger and router and
 * drops any link whose trigger or router is missing. The per-node, per-channel and per-history
 * lookups all filter that joined list by the router's source node group. syncTrigger compares the
 * table's current columns and primary key with the newest active history row for the trigger. When
 * these differ, when forced, or when there is no row yet, it sets the old row's inactive time and
 * inserts a new row, and a table that no longer exists only has its row deactivated. syncTriggers
 * tells every listener when it starts, after each trigger and when it ends, but passes only its
 * own listener argument on to syncTrigger.
 */
public class TriggerRouterService extends AbstractService implements ITriggerRouterService {

    private final List<String> extraConfigTables = new ArrayList<String>();

    public TriggerRouterService(ISymmetricEngine engine) {
        super(engine);
    }

    @Override
    public void clearCache() {
    }

    @Override
    public void addExtraConfigTable(String table) {
        extraConfigTables.add(table);
    }

    @Override
    public List<Trigger> getTriggers() {
        return EngineTables.TRIGGER.select(sql(), prefix(), "order by trigger_id");
    }

    @Override
    public List<Trigger> getTriggers(boolean replaceTokens) {
        return getTriggers();
    }

    @Override
    public Trigger getTriggerById(String triggerId, boolean refreshCache) {
        return EngineTables.TRIGGER.selectOne(sql(), prefix(), "where trigger_id = ?", triggerId);
    }

    @Override
    public List<Trigger> getTriggersForCurrentNode(boolean refreshCache) {
        Map<String, Trigger> triggers = new LinkedHashMap<String, Trigger>();
        for (TriggerRouter triggerRouter : getAllTriggerRoutersForCurrentNode(parameterService.getNodeGroupId())) {
            triggers.put(triggerRouter.getTrigger().getTriggerId(), triggerRouter.getTrigger());
        }
        return new ArrayList<Trigger>(triggers.values());
    }

    private static boolean matches(String pattern, String name) {
        if (StringUtils.isBlank(pattern)) {
            return StringUtils.isBlank(name);
        }
        return name != null && FilenameUtils.wildcardMatch(name.toLowerCase(), pattern.toLowerCase());
    }

    @Override
    public Collection<Trigger> findMatchingTriggers(List<Trigger> triggers, String catalog, String schema,
            String table) {
        List<Trigger> list = new ArrayList<Trigger>();
        for (Trigger trigger : triggers) {
            if (matches(trigger.getSourceTableName(), table)
                    && (StringUtils.isBlank(trigger.getSourceCatalogName()) || matches(trigger.getSourceCatalogName(), catalog))
                    && (StringUtils.isBlank(trigger.getSourceSchemaName()) || matches(trigger.getSourceSchemaName(), schema))) {
                list.add(trigger);
            }
        }
        return list;
    }

    @Override
    public void saveTrigger(Trigger trigger) {
        Date now = new Date();
        if (trigger.getCreateTime() == null) {
            trigger.setCreateTime(now);
        }
        trigger.setLastUpdateTime(now);
        EngineTables.TRIGGER.save(sql(), prefix(), trigger);
    }

    @Override
    public void saveTriggerAsCopy(String originalId, Trigger trigger) {
        String id = trigger.getTriggerId();
        int i = 2;
        while (getTriggerById(id, true) != null) {
            id = trigger.getTriggerId() + "_" + i++;
        }
        trigger.setTriggerId(id);
        trigger.setCreateTime(null);
        saveTrigger(trigger);
        for (TriggerRouter triggerRouter : EngineTables.TRIGGER_ROUTER.select(sql(), prefix(),
                "where trigger_id = ?", originalId)) {
            triggerRouter.setTriggerId(id);
            triggerRouter.setTrigger(trigger);
            EngineTables.TRIGGER_ROUTER.save(sql(), prefix(), triggerRouter);
        }
    }

    @Override
    public void renameTrigger(String oldTriggerId, Trigger trigger) {
        saveTrigger(trigger);
        sql().update("update " + EngineTables.TRIGGER_ROUTER.tableName(prefix())
                + " set trigger_id = ? where trigger_id = ?", trigger.getTriggerId(), oldTriggerId);
        EngineTables.TRIGGER.delete(sql(), prefix(), "where trigger_id = ?", oldTriggerId);
    }

    @Override
    public void deleteTrigger(Trigger trigger) {
        EngineTables.TRIGGER.delete(sql(), prefix(), "where trigger_id = ?", trigger.getTriggerId());
    }

    @Override
    public void insertTriggers(Set<Trigger> triggers) {
        for (Trigger trigger : triggers) {
            saveTrigger(trigger);
        }
    }

    @Override
    public void updateTriggers(Set<Trigger> triggers) {
        insertTriggers(triggers);
    }

    @Override
    public void deleteTriggers(Set<Trigger> triggers) {
        for (Trigger trigger : triggers) {
            deleteTrigger(trigger);
        }
    }

    private Router toRouter(org.norsator.db.sql.Row row) {
        Router router = EngineTables.ROUTER.toBean(row);
        router.setNodeGroupLink(new NodeGroupLink(row.getString("source_node_group_id"),
                row.getString("target_node_group_id")));
        return router;
    }

    @Override
    public List<Router> getRouters() {
        return sql().query("select * from " + EngineTables.ROUTER.tableName(prefix()) + " order by router_id",
                this::toRouter);
    }

    @Override
    public List<Router> getRouters(boolean replaceVariables) {
        return getRouters();
    }

    @Override
    public List<Router> getRoutersByGroupLink(NodeGroupLink link) {
        return sql().query("select * from " + EngineTables.ROUTER.tableName(prefix())
                + " where source_node_group_id = ? and target_node_group_id = ? order by router_id", this::toRouter,
                link.getSourceNodeGroupId(), link.getTargetNodeGroupId());
    }

    private Router getRouterById(String routerId) {
        List<Router> routers = sql().query("select * from " + EngineTables.ROUTER.tableName(prefix())
                + " where router_id = ?", this::toRouter, routerId);
        return routers.isEmpty() ? null : routers.get(0);
    }

    @Override
    public boolean isRouterBeingUsed(String routerId) {
        return sql().queryForInt("select count(*) from " + EngineTables.TRIGGER_ROUTER.tableName(prefix())
                + " where router_id = ?", routerId) > 0;
    }

    @Override
    public void saveRouter(Router router) {
        Date now = new Date();
        if (router.getCreateTime() == null) {
            router.setCreateTime(now);
        }
        router.setLastUpdateTime(now);
        Map<String, Object> link = new HashMap<String, Object>();
        link.put("source_node_group_id", router.getNodeGroupLink() == null ? null : router.getNodeGroupLink().getSourceNodeGroupId());
        link.put("target_node_group_id", router.getNodeGroupLink() == null ? null : router.getNodeGroupLink().getTargetNodeGroupId());
        EngineTables.ROUTER.save(sql(), prefix(), router, link);
    }

    @Override
    public Router saveRouterAsCopy(Router router) {
        String id = router.getRouterId();
        int i = 2;
        while (getRouterById(id) != null) {
            id = router.getRouterId() + "_" + i++;
        }
        router.setRouterId(id);
        router.setCreateTime(null);
        saveRouter(router);
        return router;
    }

    @Override
    public void renameRouter(String oldRouterId, Router router) {
        saveRouter(router);
        sql().update("update " + EngineTables.TRIGGER_ROUTER.tableName(prefix())
                + " set router_id = ? where router_id = ?", router.getRouterId(), oldRouterId);
        EngineTables.ROUTER.delete(sql(), prefix(), "where router_id = ?", oldRouterId);
    }

    @Override
    public void deleteRouter(Router router) {
        EngineTables.ROUTER.delete(sql(), prefix(), "where router_id = ?", router.getRouterId());
    }

    /** Trigger routers with their trigger and router filled in. */
    @Override
    public List<TriggerRouter> getTriggerRouters(boolean refreshCache) {
        Map<String, Trigger> triggers = new HashMap<String, Trigger>();
        for (Trigger trigger : getTriggers()) {
            triggers.put(trigger.getTriggerId(), trigger);
        }
        Map<String, Router> routers = new HashMap<String, Router>();
        for (Router router : getRouters()) {
            routers.put(router.getRouterId(), router);
        }
        List<TriggerRouter> list = new ArrayList<TriggerRouter>();
        for (TriggerRouter triggerRouter : EngineTables.TRIGGER_ROUTER.select(sql(), prefix(),
                "order by trigger_id, router_id")) {
            Trigger trigger = triggers.get(triggerRouter.getTriggerId());
            Router router = routers.get(triggerRouter.getRouterId());
            if (trigger != null && router != null) {
                triggerRouter.setTrigger(trigger);
                triggerRouter.setRouter(router);
                list.add(triggerRouter);
            }
        }
        return list;
    }

    @Override
    public List<TriggerRouter> getTriggerRoutersFromDatabase() {
        return getTriggerRouters(true);
    }

    @Override
    public TriggerRouter findTriggerRouterById(String triggerId, String routerId) {
        for (TriggerRouter triggerRouter : getTriggerRouters(false)) {
            if (triggerRouter.getTriggerId().equals(triggerId) && triggerRouter.getRouterId().equals(routerId)) {
                return triggerRouter;
            }
        }
        return null;
    }

    @Override
    public TriggerRouter findTriggerRouterById(String triggerId, String routerId, boolean refreshCache) {
        return findTriggerRouterById(triggerId, routerId);
    }

    @Override
    public Map<String, List<TriggerRouter>> getTriggerRoutersForCurrentNode(boolean refreshCache) {
        Map<String, List<TriggerRouter>> map = new LinkedHashMap<String, List<TriggerRouter>>();
        for (TriggerRouter triggerRouter : getAllTriggerRoutersForCurrentNode(parameterService.getNodeGroupId())) {
            map.computeIfAbsent(triggerRouter.getTriggerId(), k -> new ArrayList<TriggerRouter>()).add(triggerRouter);
        }
        return map;
    }

    @Override
    public List<TriggerRouter> getAllTriggerRoutersForCurrentNode(String sourceNodeGroupId) {
        List<TriggerRouter> list = new ArrayList<TriggerRouter>();
        for (TriggerRouter triggerRouter : getTriggerRouters(false)) {
            NodeGroupLink link = triggerRouter.getRouter().getNodeGroupLink();
            if (link != null && sourceNodeGroupId != null && sourceNodeGroupId.equals(link.getSourceNodeGroupId())) {
                list.add(triggerRouter);
            }
        }
        return list;
    }

    @Override
    public Map<String, List<TriggerRouter>> getTriggerRoutersByChannel(String nodeGroupId) {
        Map<String, List<TriggerRouter>> map = new LinkedHashMap<String, List<TriggerRouter>>();
        for (TriggerRouter triggerRouter : getAllTriggerRoutersForCurrentNode(nodeGroupId)) {
            map.computeIfAbsent(triggerRouter.getTrigger().getChannelId(), k -> new ArrayList<TriggerRouter>())
                    .add(triggerRouter);
        }
        return map;
    }

    @Override
    public Map<Integer, TriggerRouter> getTriggerRoutersByTriggerHist(String targetNodeGroupId,
            boolean refreshCache) {
        Map<Integer, TriggerRouter> map = new HashMap<Integer, TriggerRouter>();
        List<TriggerHistory> histories = getActiveTriggerHistories();
        for (TriggerRouter triggerRouter : getAllTriggerRoutersForCurrentNode(parameterService.getNodeGroupId())) {
            if (targetNodeGroupId.equals(triggerRouter.getRouter().getNodeGroupLink().getTargetNodeGroupId())) {
                for (TriggerHistory history : histories) {
                    if (history.getTriggerId().equals(triggerRouter.getTriggerId())) {
                        map.put(history.getTriggerHistoryId(), triggerRouter);
                    }
                }
            }
        }
        return map;
    }

    @Override
    public void saveTriggerRouter(TriggerRouter triggerRouter, boolean updateTriggerRouterTableOnly) {
        if (!updateTriggerRouterTableOnly) {
            if (triggerRouter.getTrigger() != null) {
                saveTrigger(triggerRouter.getTrigger());
            }
            if (triggerRouter.getRouter() != null) {
                saveRouter(triggerRouter.getRouter());
            }
        }
        Date now = new Date();
        if (triggerRouter.getCreateTime() == null) {
            triggerRouter.setCreateTime(now);
        }
        triggerRouter.setLastUpdateTime(now);
        EngineTables.TRIGGER_ROUTER.save(sql(), prefix(), triggerRouter);
    }

    @Override
    public void renameTriggerRouter(String oldTriggerId, String oldRouterId, TriggerRouter triggerRouter) {
        deleteTriggerRouter(oldTriggerId, oldRouterId);
        saveTriggerRouter(triggerRouter, true);
    }

    @Override
    public void deleteTriggerRouter(TriggerRouter triggerRouter) {
        deleteTriggerRouter(triggerRouter.getTriggerId(), triggerRouter.getRouterId());
    }

    @Override
    public void deleteTriggerRouter(String triggerId, String routerId) {
        EngineTables.TRIGGER_ROUTER.delete(sql(), prefix(), "where trigger_id = ? and router_id = ?", triggerId,
                routerId);
    }

    @Override
    public void insertTriggerRouters(Collection<TriggerRouter> triggerRouters) {
        for (TriggerRouter triggerRouter : triggerRouters) {
            saveTriggerRouter(triggerRouter, true);
        }
    }

    @Override
    public void updateTriggerRouters(Set<TriggerRouter> triggerRouters) {
        insertTriggerRouters(triggerRouters);
    }

    @Override
    public void deleteTriggerRouters(Set<TriggerRouter> triggerRouters) {
        for (TriggerRouter triggerRouter : triggerRouters) {
            deleteTriggerRouter(triggerRouter);
        }
    }

    @Override
    public void insertTriggersAndTriggerRouters(Collection<Trigger> triggers,
            Collection<TriggerRouter> triggerRouters) {
        for (Trigger trigger : triggers) {
            saveTrigger(trigger);
        }
        insertTriggerRouters(triggerRouters);
    }

    @Override
    public void createTriggersOnChannelForTables(String channelId, String catalogName, String schemaName,
            List<String> tables, String lastUpdateBy) {
        for (String table : tables) {
            Trigger trigger = new Trigger(table, channelId);
            trigger.setTriggerId(table);
            trigger.setSourceCatalogName(catalogName);
            trigger.setSourceSchemaName(schemaName);
            trigger.setLastUpdateBy(lastUpdateBy);
            saveTrigger(trigger);
        }
    }

    private Map<Integer, List<TriggerRouter>> fill(String sourceNodeGroupId, String targetNodeGroupId,
            String channelId, List<TriggerHistory> triggerHistories) {
        Map<Integer, List<TriggerRouter>> map = new LinkedHashMap<Integer, List<TriggerRouter>>();
        List<TriggerRouter> triggerRouters = getAllTriggerRoutersForCurrentNode(sourceNodeGroupId);
        for (TriggerHistory history : triggerHistories) {
            for (TriggerRouter triggerRouter : triggerRouters) {
                if (triggerRouter.getTriggerId().equals(history.getTriggerId())
                        && targetNodeGroupId.equals(triggerRouter.getRouter().getNodeGroupLink().getTargetNodeGroupId())
                        && (channelId == null || channelId.equals(triggerRouter.getTrigger().getChannelId()))) {
                    map.computeIfAbsent(history.getTriggerHistoryId(), k -> new ArrayList<TriggerRouter>())
                            .add(triggerRouter);
                }
            }
        }
        return map;
    }

    @Override
    public Map<Integer, List<TriggerRouter>> fillTriggerRoutersByHistId(String sourceNodeGroupId,
            String targetNodeGroupId, List<TriggerHistory> triggerHistories) {
        return fill(sourceNodeGroupId, targetNodeGroupId, null, triggerHistories);
    }

    @Override
    public Map<Integer, List<TriggerRouter>> fillTriggerRoutersByHistId(String sourceNodeGroupId,
            String targetNodeGroupId, String targetExternalId, List<TriggerHistory> triggerHistories) {
        return fill(sourceNodeGroupId, targetNodeGroupId, null, triggerHistories);
    }

    /** As fillTriggerRoutersByHistId, with the histories sorted by the initial load order of their routers. */
    @Override
    public Map<Integer, List<TriggerRouter>> fillTriggerRoutersByHistIdAndSortHist(String sourceNodeGroupId,
            String targetNodeGroupId, List<TriggerHistory> triggerHistories) {
        return fillTriggerRoutersByHistIdAndSortHist(sourceNodeGroupId, targetNodeGroupId, null, triggerHistories,
                false);
    }

    @Override
    public Map<Integer, List<TriggerRouter>> fillTriggerRoutersByHistIdAndSortHist(String sourceNodeGroupId,
            String targetNodeGroupId, String channelId, List<TriggerHistory> triggerHistories,
            boolean useReloadChannel) {
        Map<Integer, List<TriggerRouter>> map = fill(sourceNodeGroupId, targetNodeGroupId, channelId,
                triggerHistories);
        triggerHistories.sort((a, b) -> Integer.compare(order(map.get(a.getTriggerHistoryId())),
                order(map.get(b.getTriggerHistoryId()))));
        return map;
    }

    private static int order(List<TriggerRouter> triggerRouters) {
        return triggerRouters == null || triggerRouters.isEmpty() ? Integer.MAX_VALUE
                : triggerRouters.get(0).getInitialLoadOrder();
    }

    @Override
    public TriggerHistory findTriggerHistory(String catalogName, String schemaName, String tableName) {
        // a blank catalog or schema names the platform's default one, under which the history is kept
        IDatabasePlatform platform = engine.getTargetDialect().getPlatform();
        catalogName = StringUtils.defaultIfBlank(catalogName, platform.getDefaultCatalog());
        schemaName = StringUtils.defaultIfBlank(schemaName, platform.getDefaultSchema());
        for (TriggerHistory history : getActiveTriggerHistories(tableName)) {
            if (StringUtils.equalsIgnoreCase(StringUtils.defaultString(history.getSourceCatalogName()), StringUtils.defaultString(catalogName))
                    && StringUtils.equalsIgnoreCase(StringUtils.defaultString(history.getSourceSchemaName()), StringUtils.defaultString(schemaName))) {
                return history;
            }
        }
        return null;
    }

    @Override
    public TriggerHistory findTriggerHistoryForGenericSync() {
        List<TriggerHistory> list = getActiveTriggerHistories(EngineTables.NODE.tableName(prefix()));
        return list.isEmpty() ? null : list.get(0);
    }

    @Override
    public List<TriggerHistory> getActiveTriggerHistories() {
        return EngineTables.TRIGGER_HIST.select(sql(), prefix(), "where inactive_time is null order by trigger_hist_id");
    }

    @Override
    public List<TriggerHistory> getActiveTriggerHistories(String tableName) {
        return EngineTables.TRIGGER_HIST.select(sql(), prefix(),
                "where inactive_time is null and upper(source_table_name) = upper(?) order by trigger_hist_id",
                tableName);
    }

    @Override
    public List<TriggerHistory> getActiveTriggerHistoriesFromCache() {
        return getActiveTriggerHistories();
    }

    @Override
    public Map<Long, TriggerHistory> getHistoryRecords() {
        Map<Long, TriggerHistory> map = new LinkedHashMap<Long, TriggerHistory>();
        for (TriggerHistory history : EngineTables.TRIGGER_HIST.select(sql(), prefix(), "order by trigger_hist_id")) {
            map.put((long) history.getTriggerHistoryId(), history);
        }
        return map;
    }

    @Override
    public Map<String, TriggerHistory> getLastErrorTriggerHistories() {
        Map<String, TriggerHistory> map = new LinkedHashMap<String, TriggerHistory>();
        for (TriggerHistory history : EngineTables.TRIGGER_HIST.select(sql(), prefix(),
                "where error_message is not null order by trigger_hist_id")) {
            map.put(history.getTriggerId(), history);
        }
        return map;
    }

    @Override
    public synchronized void insert(TriggerHistory history) {
        if (history.getTriggerHistoryId() <= 0) {
            history.setTriggerHistoryId((int) SequenceService.nextVal(sql(), prefix(), "trigger_hist_id"));
        }
        if (history.getCreateTime() == null) {
            history.setCreateTime(new Date());
        }
        EngineTables.TRIGGER_HIST.insert(sql(), prefix(), history);
    }

    @Override
    public void dropTriggers(TriggerHistory history) {
        sql().update("update " + EngineTables.TRIGGER_HIST.tableName(prefix())
                + " set inactive_time = ? where trigger_hist_id = ?",
                new java.sql.Timestamp(System.currentTimeMillis()), history.getTriggerHistoryId());
    }

    @Override
    public boolean syncTriggers() {
        return syncTriggers(getTriggersForCurrentNode(true), null, false, true);
    }

    @Override
    public void syncTriggers(Table table, boolean force) {
        List<Trigger> triggers = new ArrayList<Trigger>(findMatchingTriggers(getTriggersForCurrentNode(true),
                table.getCatalog(), table.getSchema(), table.getName()));
        syncTriggers(triggers, null, force, true);
    }

    /** Brings the trigger history up to date for each trigger: a new row when the table or trigger changed. */
    @Override
    public synchronized boolean syncTriggers(List<Trigger> triggers, ITriggerCreationListener listener,
            boolean force, boolean verifyInDatabase) {
        List<ITriggerCreationListener> listeners = new ArrayList<ITriggerCreationListener>(
                engine.getExtensionService().getExtensionPointList(ITriggerCreationListener.class));
        if (listener != null) {
            listeners.add(0, listener);
        }
        listeners.forEach(ITriggerCreationListener::syncTriggersStarted);
        int count = 0;
        for (Trigger trigger : triggers) {
            syncTrigger(trigger, listener, force);
            count++;
            for (ITriggerCreationListener each : listeners) {
                each.triggerChecked(triggers.size(), count);
            }
        }
        listeners.forEach(ITriggerCreationListener::syncTriggersEnded);
        return true;
    }

    @Override
    public void syncTrigger(Trigger trigger, ITriggerCreationListener listener, boolean force) {
        Table table = engine.getTargetDialect().getPlatform().getTableFromCache(trigger.getSourceCatalogName(),
                trigger.getSourceSchemaName(), trigger.getSourceTableName(), true);
        TriggerHistory latest = null;
        for (TriggerHistory history : getActiveTriggerHistories(trigger.getSourceTableName())) {
            if (history.getTriggerId().equals(trigger.getTriggerId())) {
                latest = history;
            }
        }
        if (table == null) {
            if (latest != null) {
                dropTriggers(latest);
            }
            return;
        }
        String columns = names(trigger.filterExcludedAndIncludedColumns(table.getColumns()));
        String pkColumns = names(table.getPrimaryKeyColumns());
        boolean changed = latest == null || force || !columns.equals(latest.getColumnNames())
                || !pkColumns.equals(latest.getPkColumnNames())
                || trigger.hasChangedSinceLastTriggerBuild(latest.getCreateTime());
        if (changed) {
            if (latest != null) {
                dropTriggers(latest);
            }
            TriggerHistory history = new TriggerHistory(trigger);
            history.setSourceCatalogName(table.getCatalog());
            history.setSourceSchemaName(table.getSchema());
            history.setSourceTableName(table.getName());
            history.setColumnNames(columns);
            history.setPkColumnNames(pkColumns);
            history.setMissingPk(table.getPrimaryKeyColumns().length == 0);
            history.setNameForInsertTrigger(trigger.isSyncOnInsert() ? StringUtils.defaultIfBlank(trigger.getNameForInsertTrigger(), prefix() + "_i_" + trigger.getTriggerId()) : null);
            history.setNameForUpdateTrigger(trigger.isSyncOnUpdate() ? StringUtils.defaultIfBlank(trigger.getNameForUpdateTrigger(), prefix() + "_u_" + trigger.getTriggerId()) : null);
            history.setNameForDeleteTrigger(trigger.isSyncOnDelete() ? StringUtils.defaultIfBlank(trigger.getNameForDeleteTrigger(), prefix() + "_d_" + trigger.getTriggerId()) : null);
            history.setLastTriggerBuildReason(latest == null ? TriggerReBuildReason.NEW_TRIGGERS
                    : (force ? TriggerReBuildReason.FORCED : TriggerReBuildReason.TABLE_SCHEMA_CHANGED));
            insert(history);
        }
    }

    private static String names(Column[] columns) {
        List<String> names = new ArrayList<String>();
        for (Column column : columns) {
            names.add(column.getName());
        }
        return String.join(",", names);
    }
}
