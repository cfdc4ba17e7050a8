/*
 * Backs the console: it reads and writes per-user settings and the paused-node list through named
 * SQL, cancels loads and spreads initial-load tables over reload channels through the engine's
 * services, and builds dashboard figures from nodes, monitors, batches and trigger routers.
 * setSymmetricEngine must run first, since it stores the engine and builds the SQL map that every
 * query reads through getSql. Saving settings and pausing a node are read-then-write steps: read
 * what exists, then update or insert. The purge and routing panels share one helper, top, which
 * filters, sorts and truncates the list of all nodes.
 */
package com.norsator.symmetric.console.service.impl;

import com.norsator.symmetric.console.common.ConsoleConstants;
import com.norsator.symmetric.console.model.MonitorSummary;
import com.norsator.symmetric.console.model.NodeGroupSummary;
import com.norsator.symmetric.console.service.IProConsoleService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.norsator.db.sql.Row;
import org.norsator.extension.IBuiltInExtensionPoint;
import org.norsator.extension.IProgressListener;
import org.norsator.properties.TypedProperties;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.common.ParameterConstants;
import org.norsator.symmetric.ext.ISymmetricEngineAware;
import org.norsator.symmetric.model.AbstractBatch.Status;
import org.norsator.symmetric.model.Channel;
import org.norsator.symmetric.model.Node;
import org.norsator.symmetric.model.NodeGroup;
import org.norsator.symmetric.model.OutgoingBatch;
import org.norsator.symmetric.model.OutgoingBatchSummary;
import org.norsator.symmetric.model.TableReloadRequest;
import org.norsator.symmetric.model.TableReloadStatus;
import org.norsator.symmetric.model.TriggerRouter;
import org.norsator.symmetric.service.impl.ISqlMap;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Console-wide settings and actions: per-user settings in console_setting, paused nodes in
 * console_node_paused, load cancelling through the engine's data service, and the summaries of
 * the dashboard panels.
 */
public class ProConsoleService implements IProConsoleService, IBuiltInExtensionPoint, ISymmetricEngineAware {

    private static final Logger log = LoggerFactory.getLogger(ProConsoleService.class);

    /**
     * Logical table names; each one is a $(name) token in the SQL map and is replaced by its
     * prefixed name.
     */
    protected static final String[] TABLES = { "console_setting", "console_node_paused", "monitor", "monitor_event" };

    private ISymmetricEngine engine;

    /**
     * Null until setSymmetricEngine runs, and every getSql call depends on it.
     */
    private ISqlMap sql;

    @Override
    public void setSymmetricEngine(ISymmetricEngine engine) {
        this.engine = engine;
        // Maps each name to prefix_name; with prefix sym, console_setting becomes
        // sym_console_setting.
        Map<String, String> replacementTokens = new HashMap<String, String>();
        for (String table : TABLES) {
            replacementTokens.put(table, String.format("%s_%s", engine.getTablePrefix(), table));
        }
        sql = new ProConsoleServiceSqlMap(engine.getSymmetricDialect().getPlatform(), replacementTokens);
    }

    /**
     * Looks up the statement text by key in the map built for the engine's platform.
     */
    protected String getSql(String... keys) {
        return sql.getSql(keys);
    }

    @Override
    public TypedProperties getSettings(String userId) {
        TypedProperties settings = new TypedProperties();
        // Null values are dropped, so a setting stored as null reads as absent; saveSettings
        // relies on this to remove settings.
        for (Row row : engine.getSqlTemplate().query(getSql("selectSettingsSql"), new RowCopier(), userId)) {
            String value = row.getString("setting_value");
            if (value != null) {
                settings.setProperty(row.getString("setting_name"), value);
            }
        }
        return settings;
    }

    /**
     * Stores every property of the settings for the user; properties no longer present are
     * removed.
     */
    @Override
    public void saveSettings(TypedProperties settings, String userId) {
        Date now = new Date();
        // The names now stored for the user are read before any write, so that removed names can
        // be found.
        Set<String> existing = getSettings(userId).stringPropertyNames();
        for (String name : existing) {
            if (!settings.containsKey(name)) {
                // A removed setting is updated to null rather than deleted, and getSettings then
                // skips it.
                engine.getSqlTemplate().update(getSql("updateSettingSql"), null, now, userId, name);
            }
        }
        for (String name : settings.stringPropertyNames()) {
            String value = settings.getProperty(name);
            // Update first. Zero rows changed means the setting has no row yet, so it is inserted
            // with the same four values, whose order matches the insert's column list.
            if (engine.getSqlTemplate().update(getSql("updateSettingSql"), value, now, userId, name) <= 0) {
                engine.getSqlTemplate().update(getSql("insertSettingSql"), value, now, userId, name);
            }
        }
    }

    @Override
    public void pauseNode(String nodeId) {
        // Reads all paused nodes so that a node already paused does not get a second row.
        if (!getPausedNodes().contains(nodeId)) {
            engine.getSqlTemplate().update(getSql("insertPausedNodeSql"), nodeId, new Date());
        }
    }

    @Override
    public void resumeNode(String nodeId) {
        // Deleting an id that is not paused changes no rows and raises no error.
        engine.getSqlTemplate().update(getSql("deletePausedNodeSql"), nodeId);
    }

    @Override
    public Set<String> getPausedNodes() {
        Set<String> nodeIds = new HashSet<String>();
        for (Row row : engine.getSqlTemplate().query(getSql("selectPausedNodesSql"), new RowCopier())) {
            nodeIds.add(row.getString("node_id"));
        }
        return nodeIds;
    }

    /**
     * Cancels every reload request of the status's load.
     */
    @Override
    public void cancelLoad(TableReloadStatus status) {
        Map<Long, List<TableReloadRequest>> requestsByLoadId = engine.getDataService().getTableReloadRequestByLoadIdMap();
        // The map is keyed by Long, so the int load id is widened first; a boxed Integer key would
        // never match. When the load has no requests, nothing is cancelled or logged.
        List<TableReloadRequest> requests = requestsByLoadId.get((long) status.getLoadId());
        if (requests != null) {
            for (TableReloadRequest request : requests) {
                engine.getDataService().cancelTableReloadRequest(request);
            }
            log.info("Cancelled load {} ({} requests)", status.getLoadId(), requests.size());
        }
    }

    /**
     * Spreads the tables routed over the link across reload channels of the form
     * "<copy-from channel>_<n>", created as copies of the copy-from channel where missing; one
     * progress checkpoint per table.
     */
    @Override
    public void balanceChannelsForInitialLoad(String sourceNodeGroupId, String targetNodeGroupId, int numberOfChannels,
            String copyFromChannelId, boolean splitExtract, String userId, IProgressListener listener) {
        // Keeps only the trigger routers whose link runs from exactly the source group to exactly
        // the target group.
        List<TriggerRouter> triggerRouters = engine.getTriggerRouterService().getTriggerRouters(false).stream()
                .filter(tr -> sourceNodeGroupId.equals(tr.getRouter().getNodeGroupLink().getSourceNodeGroupId())
                        && targetNodeGroupId.equals(tr.getRouter().getNodeGroupLink().getTargetNodeGroupId()))
                .collect(Collectors.toList());
        // A zero or negative count is treated as one channel: no copies are made and every table
        // goes to the copy-from channel.
        int channels = Math.max(1, numberOfChannels);
        for (int n = 1; channels > 1 && n <= channels; n++) {
            // Numbered channels that already exist are left unchanged. If the copy-from channel is
            // not found, nothing is created, but the tables are still assigned numbered ids below.
            Channel channel = engine.getConfigurationService().getChannels(true).get(copyFromChannelId);
            if (channel != null && engine.getConfigurationService().getChannel(copyFromChannelId + "_" + n) == null) {
                channel.setChannelId(copyFromChannelId + "_" + n);
                channel.setCreateTime(null);
                channel.setLastUpdateBy(userId);
                engine.getConfigurationService().saveChannel(channel, true);
            }
        }
        int index = 0;
        for (TriggerRouter triggerRouter : triggerRouters) {
            // Assigns channels round robin by position: with 3 channels and 5 tables, the ids end
            // in _1, _2, _3, _1, _2.
            String channelId = channels == 1 ? copyFromChannelId : copyFromChannelId + "_" + (index % channels + 1);
            triggerRouter.getTrigger().setReloadChannelId(channelId);
            triggerRouter.getTrigger().setLastUpdateBy(userId);
            triggerRouter.getTrigger().setLastUpdateTime(new Date());
            engine.getTriggerRouterService().saveTrigger(triggerRouter.getTrigger());
            index++;
            if (listener != null) {
                // index has already been incremented, so progress runs from 1 to size.
                listener.checkpoint(engine.getEngineName(), index, triggerRouters.size());
            }
        }
    }

    @Override
    public long purgeTableStats() {
        // Retention defaults to 1440 minutes, and 1440 * 60000 ms is 24 hours. Only resolved
        // monitor events last updated before that cutoff are deleted, and the method returns the
        // number of rows deleted.
        long retentionMinutes = engine.getParameterService().getLong(ParameterConstants.PURGE_RETENTION_MINUTES, 1440);
        Date purgeBefore = new Date(System.currentTimeMillis() - retentionMinutes * 60000L);
        return engine.getSqlTemplate().update(getSql("purgeResolvedMonitorEventsSql"), purgeBefore);
    }

    @Override
    public List<MonitorSummary> getMonitorSummary() {
        List<MonitorSummary> summaries = new ArrayList<MonitorSummary>();
        for (Row row : engine.getSqlTemplate().query(getSql("selectMonitorSummarySql"), new RowCopier())) {
            MonitorSummary summary = new MonitorSummary();
            summary.setMonitorId(row.getString("monitor_id"));
            summary.setType(row.getString("type"));
            summary.setThreshold(row.getLong("threshold"));
            summary.setPinned(row.getBoolean("is_pinned"));
            // The subqueries yield null when a monitor has no unresolved event, and those nulls
            // read as 0.
            summary.setSeverityLevel(row.get("severity_level") == null ? 0 : row.getInt("severity_level"));
            summary.setValue(row.get("event_value") == null ? 0 : row.getLong("event_value"));
            summary.setNodeCount(row.getInt("node_count"));
            summaries.add(summary);
        }
        return summaries;
    }

    /**
     * One row per node group: its nodes, the database type of the first, and the number of
     * tables it captures for other groups (source) and receives from them (target).
     */
    @Override
    public List<NodeGroupSummary> getNodeGroupSummary() {
        // Insertion order keeps the groups in the order the configuration returns them. Nodes
        // whose group is not configured are skipped below.
        Map<String, NodeGroupSummary> summaries = new LinkedHashMap<String, NodeGroupSummary>();
        for (NodeGroup group : engine.getConfigurationService().getNodeGroups()) {
            NodeGroupSummary summary = new NodeGroupSummary();
            summary.setNodeGroupId(group.getNodeGroupId());
            summaries.put(group.getNodeGroupId(), summary);
        }
        for (Node node : engine.getNodeService().findAllNodes()) {
            NodeGroupSummary summary = summaries.get(node.getNodeGroupId());
            if (summary != null) {
                summary.setNodes(summary.getNodes() + 1);
                // The database type comes from the first node met in each group.
                if (summary.getDatabaseType() == null) {
                    summary.setDatabaseType(node.getDatabaseType());
                }
            }
        }
        // Tree sets count a table once per group even when it is routed over several links; a
        // table sent from A to B and from A to C counts as one source table for A.
        Map<String, Set<String>> sourceTables = new HashMap<String, Set<String>>();
        Map<String, Set<String>> targetTables = new HashMap<String, Set<String>>();
        for (TriggerRouter triggerRouter : engine.getTriggerRouterService().getTriggerRouters(false)) {
            String table = triggerRouter.getTrigger().getFullyQualifiedSourceTableName();
            sourceTables.computeIfAbsent(triggerRouter.getRouter().getNodeGroupLink().getSourceNodeGroupId(),
                    k -> new TreeSet<String>()).add(table);
            targetTables.computeIfAbsent(triggerRouter.getRouter().getNodeGroupLink().getTargetNodeGroupId(),
                    k -> new TreeSet<String>()).add(table);
        }
        for (NodeGroupSummary summary : summaries.values()) {
            Set<String> sources = sourceTables.get(summary.getNodeGroupId());
            Set<String> targets = targetTables.get(summary.getNodeGroupId());
            summary.setSourceTableCount(sources == null ? 0 : sources.size());
            summary.setTargetTableCount(targets == null ? 0 : targets.size());
        }
        return new ArrayList<NodeGroupSummary>(summaries.values());
    }

    /**
     * The nodes with the figures of the batches sent to them: batches and rows still to send (any
     * status but OK and ignored), batches in error, rows loaded, and the last batch loaded (its
     * time and table).
     */
    @Override
    public List<Node> getNodeSyncSummary(boolean includeOffline) {
        List<Node> nodes = new ArrayList<Node>(engine.getNodeService().findAllNodes());
        // Drops the nodes that the node service reports as offline for the configured number of
        // minutes.
        if (!includeOffline) {
            int minutes = engine.getParameterService().getInt("console.report.as.offline.minutes", ConsoleConstants.DEFAULT_MINUTES_BEFORE_NODE_REPORTED_AS_OFFLINE);
            List<String> offline = engine.getNodeService().findOfflineNodeIds(minutes);
            nodes.removeIf(node -> offline.contains(node.getNodeId()));
        }
        // Node ids must be unique, because Collectors.toMap throws IllegalStateException on a
        // duplicate key.
        Map<String, Node> byId = nodes.stream().collect(Collectors.toMap(Node::getNodeId, node -> node));
        for (OutgoingBatchSummary summary : engine.getOutgoingBatchService().findOutgoingBatchSummary()) {
            Node node = byId.get(summary.getNodeId());
            // Summaries for nodes that were filtered out, or that are not in the list, are
            // skipped.
            if (node == null) {
                continue;
            }
            // Errors are added for every status row, so they sum across statuses.
            node.setBatchInErrorCount(node.getBatchInErrorCount() + (int) summary.getErrorCount());
            if (summary.getStatus() == Status.OK) {
                // These values are set rather than added, because the OK row gives the loaded row
                // count and time directly.
                node.setDataRowsLoadedCount((int) summary.getDataCount());
                node.setLastSuccessfulSyncDate(summary.getLastBatchUpdateTime());
                // Asks for a single OK batch for the node. An empty result leaves the table unset.
                List<OutgoingBatch> last = engine.getOutgoingBatchService().listOutgoingBatches(Arrays.asList(node.getNodeId()),
                        null, Arrays.asList(Status.OK), null, 0, 1, false);
                node.setMostRecentActiveTableSynced(last.isEmpty() ? null : last.get(0).getSummary());
            } else if (summary.getStatus() != Status.IG) {
                node.setBatchToSendCount(node.getBatchToSendCount() + (int) summary.getBatchCount());
                node.setDataRowsToSendCount(node.getDataRowsToSendCount() + (int) summary.getDataCount());
            }
        }
        return nodes;
    }

    @Override
    public List<Node> getOldestPurgeNodes(int limit) {
        // Sorts ascending by last run, so the nodes that have gone longest without a purge come
        // first. Nodes with no run are filtered out because Comparator.comparing throws on a null
        // key.
        return top(Comparator.comparing(Node::getPurgeOutgoingLastRun), limit, n -> n.getPurgeOutgoingLastRun() != null);
    }

    @Override
    public List<Node> getSlowestPurgeNodes(int limit) {
        // Reversed, so the longest last run comes first. Nodes with 0 ms have no measured run and
        // are left out.
        return top(Comparator.comparingInt(Node::getPurgeOutgoingLastMs).reversed(), limit, n -> n.getPurgeOutgoingLastMs() > 0);
    }

    @Override
    public long getAveragePurge() {
        // Averages only the positive values and truncates to long: 100 and 251 give 175.5,
        // returned as 175. With no such node the result is 0.
        return (long) engine.getNodeService().findAllNodes().stream().filter(n -> n.getPurgeOutgoingAverageMs() > 0)
                .mapToInt(Node::getPurgeOutgoingAverageMs).average().orElse(0);
    }

    @Override
    public List<Node> getOldestRoutingNodes(int limit) {
        // Uses the same ordering as the purge panel, applied to the routing last-run time.
        return top(Comparator.comparing(Node::getRoutingLastRun), limit, n -> n.getRoutingLastRun() != null);
    }

    @Override
    public List<Node> getSlowestRoutingNodes(int limit) {
        return top(Comparator.comparingInt(Node::getRoutingLastMs).reversed(), limit, n -> n.getRoutingLastMs() > 0);
    }

    @Override
    public long getAverageRouting() {
        return (long) engine.getNodeService().findAllNodes().stream().filter(n -> n.getRoutingAverageMs() > 0)
                .mapToInt(Node::getRoutingAverageMs).average().orElse(0);
    }

    /**
     * Reads all nodes on each call, keeps those that pass the filter, sorts them by order and
     * returns at most limit of them.
     */
    protected List<Node> top(Comparator<Node> order, int limit, java.util.function.Predicate<Node> filter) {
        return engine.getNodeService().findAllNodes().stream().filter(filter).sorted(order).limit(limit)
                .collect(Collectors.toList());
    }

    /**
     * Identity mapper: the query returns the raw rows, and callers read them by column name.
     */
    static class RowCopier implements org.norsator.db.sql.ISqlRowMapper<Row> {
        @Override
        public Row mapRow(Row row) {
            return row;
        }
    }
}
