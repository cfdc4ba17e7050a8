// Stand-in for the host engine's data service: writes events (SQL, script, create, reload) as rows of the data
// table, each in an outgoing batch for its target node, and keeps the reload requests and their status; the initial
// load queue job turns this node's reload requests into loads.
package org.norsator.symmetric.service.impl;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.norsator.db.sql.ISqlTransaction;
import org.norsator.db.sql.Row;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.io.data.DataEventType;
import org.norsator.symmetric.model.AbstractBatch;
import org.norsator.symmetric.model.Channel;
import org.norsator.symmetric.model.Data;
import org.norsator.symmetric.model.Node;
import org.norsator.symmetric.model.OutgoingBatch;
import org.norsator.symmetric.model.TableReloadRequest;
import org.norsator.symmetric.model.TableReloadStatus;
import org.norsator.symmetric.model.Trigger;
import org.norsator.symmetric.model.TriggerHistory;
import org.norsator.symmetric.model.TriggerRouter;
import org.norsator.symmetric.service.IDataService;
import org.norsator.symmetric.service.IExtensionService;

/**
 * Every event write goes through insertDataAndDataEventAndOutgoingBatch, inside the caller's
 * transaction. It stores the data row, creates a one-row outgoing batch for the target node with a
 * batch id drawn from SequenceService, and links the two with a data event row.
 * queueTableReloadRequests turns each unprocessed request from this node into four things: a
 * reload status, any create and before-SQL events the request asks for, and reload batches in
 * status RQ. It does this in one transaction per request, then marks the request processed.
 * reloadNode only stores a request for that job to pick up.
 */
public class DataService extends AbstractService implements IDataService {

    protected IExtensionService extensionService;

    public DataService(ISymmetricEngine engine, IExtensionService extensionService) {
        super(engine);
        this.extensionService = extensionService;
    }

    private Data toData(Row row) {
        Data data = EngineTables.DATA.toBean(row);
        int histId = row.getInt("trigger_hist_id");
        for (TriggerHistory history : EngineTables.TRIGGER_HIST.select(sql(), prefix(), "where trigger_hist_id = ?",
                histId)) {
            data.setTriggerHistory(history);
        }
        return data;
    }

    @Override
    public Data findData(long dataId) {
        List<Data> list = sql().query("select * from " + EngineTables.DATA.tableName(prefix()) + " where data_id = ?",
                this::toData, dataId);
        return list.isEmpty() ? null : list.get(0);
    }

    @Override
    public List<Data> listData(long batchId, String nodeId, long startDataId, String channelId,
            int maxRowsToRetrieve) {
        List<Data> list = sql().query("select d.* from " + EngineTables.DATA.tableName(prefix()) + " d join "
                + EngineTables.DATA_EVENT.tableName(prefix()) + " e on d.data_id = e.data_id"
                + " where e.batch_id = ? and d.data_id >= ? and d.channel_id = ? order by d.data_id", this::toData,
                batchId, startDataId, channelId);
        return FilterSql.page(list, 0, maxRowsToRetrieve);
    }

    public String getReloadChannelIdForTrigger(Trigger trigger, Map<String, Channel> channels) {
        String channelId = trigger != null ? trigger.getChannelId() : null;
        if (trigger != null && StringUtils.isNotBlank(trigger.getReloadChannelId())
                && channels.containsKey(trigger.getReloadChannelId())) {
            channelId = trigger.getReloadChannelId();
        } else {
            for (Channel channel : channels.values()) {
                if (channel.isReloadFlag()) {
                    return channel.getChannelId();
                }
            }
        }
        return channelId;
    }

    private Map<String, Object> histExtra(Data data) {
        Map<String, Object> extra = new HashMap<String, Object>();
        extra.put("trigger_hist_id", data.getTriggerHistory() == null ? -1 : data.getTriggerHistory().getTriggerHistoryId());
        return extra;
    }

    @Override
    public void insertData(ISqlTransaction transaction, Data data) {
        if (data.getDataId() <= 0) {
            data.setDataId(SequenceService.nextVal(sql(), prefix(), "data_id"));
        }
        if (data.getCreateTime() == null) {
            data.setCreateTime(new Date());
        }
        EngineTables.DATA.insert(transaction, prefix(), data, histExtra(data));
    }

    @Override
    public void insertData(ISqlTransaction transaction, List<Data> data) {
        for (Data d : data) {
            insertData(transaction, d);
        }
    }

    /** Writes the data row, an outgoing batch for the node and the event that puts the data in it. */
    public long insertDataAndDataEventAndOutgoingBatch(ISqlTransaction transaction, Data data, String nodeId,
            boolean isLoad, long loadId, String createBy, AbstractBatch.Status status, String overrideChannelId,
            long estimatedBatchRowCount) {
        insertData(transaction, data);
        String channelId = StringUtils.isNotBlank(overrideChannelId) ? overrideChannelId : data.getChannelId();
        OutgoingBatch batch = new OutgoingBatch(nodeId, channelId, status);
        batch.setBatchId(SequenceService.nextVal(sql(), prefix(), "batch_id"));
        batch.setLoadFlag(isLoad);
        batch.setLoadId(loadId);
        batch.setCreateBy(createBy);
        batch.setCreateTime(new Date());
        batch.setLastUpdatedTime(new Date());
        batch.setDataRowCount(1);
        batch.setReloadRowCount(estimatedBatchRowCount > 0 ? estimatedBatchRowCount : 0);
        batch.setSummary(data.getTableName());
        EngineTables.OUTGOING_BATCH.insert(transaction, prefix(), batch, null);
        Map<String, Object> event = new HashMap<String, Object>();
        event.put("data_id", data.getDataId());
        event.put("batch_id", batch.getBatchId());
        event.put("create_time", new Date());
        EngineTables.DATA_EVENT.insert(transaction, prefix(), null, event);
        return batch.getBatchId();
    }

    /** A SQL event for the node, captured against the engine's own node table. */
    public void insertSqlEvent(ISqlTransaction transaction, Node targetNode, String sql, boolean isLoad, long loadId,
            String createBy) {
        TriggerHistory history = engine.getTriggerRouterService().findTriggerHistoryForGenericSync();
        if (history == null) {
            history = new TriggerHistory(EngineTables.NODE.tableName(prefix()), "node_id", "node_id");
        }
        insertSqlEvent(transaction, history, "config", targetNode, sql, isLoad, loadId, createBy);
    }

    @Override
    public void insertSqlEvent(ISqlTransaction transaction, TriggerHistory history, String channelId,
            Node targetNode, String sql, boolean isLoad, long loadId, String createBy) {
        insertSqlEvent(transaction, history, channelId, targetNode, sql, isLoad, loadId, createBy,
                AbstractBatch.Status.NE);
    }

    public void insertSqlEvent(ISqlTransaction transaction, TriggerHistory history, String channelId,
            Node targetNode, String sql, boolean isLoad, long loadId, String createBy,
            AbstractBatch.Status outgoingBatchStatus) {
        Data data = new Data(history.getSourceTableName(), DataEventType.SQL, sql, null, history, channelId, null,
                null);
        data.setNodeList(targetNode.getNodeId());
        insertDataAndDataEventAndOutgoingBatch(transaction, data, targetNode.getNodeId(), isLoad, loadId, createBy,
                outgoingBatchStatus, null, -1);
    }

    @Override
    public void insertScriptEvent(ISqlTransaction transaction, String channelId, Node targetNode, String script,
            boolean isLoad, long loadId, String createBy) {
        TriggerHistory history = engine.getTriggerRouterService().findTriggerHistoryForGenericSync();
        Data data = new Data(history == null ? EngineTables.NODE.tableName(prefix()) : history.getSourceTableName(),
                DataEventType.BSH, script, null, history, channelId, null, null);
        insertDataAndDataEventAndOutgoingBatch(transaction, data, targetNode.getNodeId(), isLoad, loadId, createBy,
                AbstractBatch.Status.NE, null, -1);
    }

    @Override
    public void insertCreateEvent(Node targetNode, TriggerHistory triggerHistory, boolean isLoad, long loadId,
            String createBy, boolean excludeIndices, boolean excludeForeignKeys, boolean excludeDefaults) {
        ISqlTransaction transaction = sql().startSqlTransaction();
        try {
            insertCreateEvent(transaction, targetNode, triggerHistory, null, isLoad, loadId, createBy,
                    excludeIndices, excludeForeignKeys, excludeDefaults);
            transaction.commit();
        } catch (RuntimeException e) {
            transaction.rollback();
            throw e;
        } finally {
            transaction.close();
        }
    }

    @Override
    public void insertCreateEvent(ISqlTransaction transaction, Node targetNode, TriggerHistory triggerHistory,
            String channelId, boolean isLoad, long loadId, String createBy, boolean excludeIndices,
            boolean excludeForeignKeys, boolean excludeDefaults) {
        Trigger trigger = engine.getTriggerRouterService().getTriggerById(triggerHistory.getTriggerId(), false);
        String channel = StringUtils.isNotBlank(channelId) ? channelId
                : getReloadChannelIdForTrigger(trigger, engine.getConfigurationService().getChannels(false));
        Data data = new Data(triggerHistory.getSourceTableName(), DataEventType.CREATE, null, null, triggerHistory,
                channel, null, null);
        insertDataAndDataEventAndOutgoingBatch(transaction, data, targetNode.getNodeId(), isLoad, loadId, createBy,
                AbstractBatch.Status.NE, null, -1);
    }

    @Override
    public Set<TriggerHistory> insertCreateEventsForOutgoingBatchInError(OutgoingBatch batch, String createBy) {
        Set<TriggerHistory> histories = new LinkedHashSet<TriggerHistory>();
        for (Data data : listData(batch.getBatchId(), batch.getNodeId(), 0, batch.getChannelId(), 0)) {
            if (data.getTriggerHistory() != null) {
                histories.add(data.getTriggerHistory());
            }
        }
        Node node = engine.getNodeService().findNode(batch.getNodeId());
        for (TriggerHistory history : histories) {
            insertCreateEvent(node, history, false, -1, createBy, false, false, false);
        }
        return histories;
    }

    @Override
    public void insertReloadEvent(ISqlTransaction transaction, Node targetNode, TriggerRouter triggerRouter,
            TriggerHistory triggerHistory, String overrideInitialLoadSelect, boolean isLoad, long loadId,
            String createBy, AbstractBatch.Status status, long estimatedBatchRowCount) {
        String channelId = getReloadChannelIdForTrigger(triggerRouter.getTrigger(),
                engine.getConfigurationService().getChannels(false));
        String select = StringUtils.isNotBlank(overrideInitialLoadSelect) ? overrideInitialLoadSelect
                : triggerRouter.getInitialLoadSelect();
        Data data = new Data(triggerHistory.getSourceTableName(), DataEventType.RELOAD, select, null,
                triggerHistory, channelId, null, null);
        insertDataAndDataEventAndOutgoingBatch(transaction, data, targetNode.getNodeId(), isLoad, loadId, createBy,
                status, null, estimatedBatchRowCount);
    }

    @Override
    public void insertTableReloadRequest(ISqlTransaction transaction, TableReloadRequest request) {
        Date now = new Date();
        if (request.getCreateTime() == null) {
            request.setCreateTime(now);
        }
        request.setLastUpdateTime(now);
        EngineTables.TABLE_RELOAD_REQUEST.insert(transaction, prefix(), request, null);
    }

    @Override
    public TableReloadRequest getTableReloadRequest(long loadId) {
        return EngineTables.TABLE_RELOAD_REQUEST.selectOne(sql(), prefix(), "where load_id = ?", loadId);
    }

    @Override
    public List<TableReloadRequest> getTableReloadRequestToProcess(String sourceNodeId) {
        return EngineTables.TABLE_RELOAD_REQUEST.select(sql(), prefix(),
                "where source_node_id = ? and processed = 0 order by create_time", sourceNodeId);
    }

    @Override
    public List<TableReloadRequest> getTableReloadRequestToProcessByTarget(String targetNodeId) {
        return EngineTables.TABLE_RELOAD_REQUEST.select(sql(), prefix(),
                "where target_node_id = ? and processed = 0 order by create_time", targetNodeId);
    }

    @Override
    public Map<Long, List<TableReloadRequest>> getTableReloadRequestByLoadIdMap() {
        Map<Long, List<TableReloadRequest>> map = new LinkedHashMap<Long, List<TableReloadRequest>>();
        for (TableReloadRequest request : EngineTables.TABLE_RELOAD_REQUEST.select(sql(), prefix(),
                "order by load_id, create_time")) {
            map.computeIfAbsent(request.getLoadId(), k -> new ArrayList<TableReloadRequest>()).add(request);
        }
        return map;
    }

    @Override
    public void cancelTableReloadRequest(TableReloadRequest request) {
        Timestamp now = new Timestamp(System.currentTimeMillis());
        sql().update("update " + EngineTables.TABLE_RELOAD_STATUS.tableName(prefix())
                + " set cancelled = 1, completed = 1, end_time = ?, last_update_time = ? where load_id = ?", now, now,
                request.getLoadId());
        sql().update("update " + EngineTables.OUTGOING_BATCH.tableName(prefix())
                + " set status = ? where load_id = ? and status <> ?", AbstractBatch.Status.OK.name(),
                request.getLoadId(), AbstractBatch.Status.OK.name());
        EngineTables.TABLE_RELOAD_REQUEST.delete(sql(), prefix(), "where load_id = ?", request.getLoadId());
    }

    private List<TableReloadStatus> status(String where, Object... args) {
        return EngineTables.TABLE_RELOAD_STATUS.select(sql(), prefix(), where + " order by load_id desc", args);
    }

    @Override
    public List<TableReloadStatus> getTableReloadStatus() {
        return status("where 1=1");
    }

    @Override
    public List<TableReloadStatus> getActiveTableReloadStatus() {
        return status("where completed = 0 and cancelled = 0");
    }

    @Override
    public List<TableReloadStatus> getActiveIncomingTableReloadStatus() {
        return status("where completed = 0 and cancelled = 0 and target_node_id = ?", engine.getNodeId());
    }

    @Override
    public List<TableReloadStatus> getActiveOutgoingTableReloadStatus() {
        return status("where completed = 0 and cancelled = 0 and source_node_id = ?", engine.getNodeId());
    }

    @Override
    public List<TableReloadStatus> getIncomingTableReloadStatus() {
        return status("where target_node_id = ?", engine.getNodeId());
    }

    @Override
    public List<TableReloadStatus> getOutgoingTableReloadStatus() {
        return status("where source_node_id = ?", engine.getNodeId());
    }

    @Override
    public List<TableReloadStatus> getTableReloadStatusByTarget(String targetNodeId) {
        return status("where target_node_id = ?", targetNodeId);
    }

    @Override
    public TableReloadStatus getTableReloadStatusByLoadId(long loadId) {
        List<TableReloadStatus> list = status("where load_id = ?", loadId);
        return list.isEmpty() ? null : list.get(0);
    }

    @Override
    public TableReloadStatus getTableReloadStatusByLoadIdAndSourceNodeId(long loadId, String sourceNodeId) {
        List<TableReloadStatus> list = status("where load_id = ? and source_node_id = ?", loadId, sourceNodeId);
        return list.isEmpty() ? null : list.get(0);
    }

    /** Asks for a full load of the node (from it when reversed) and says what was done. */
    @Override
    public String reloadNode(String nodeId, boolean reverseLoad, String createBy) {
        Node node = engine.getNodeService().findNode(nodeId);
        if (node == null) {
            return "Unknown node " + nodeId;
        }
        long loadId = SequenceService.nextVal(sql(), prefix(), "load_id");
        NodeService nodeService = (NodeService) engine.getNodeService();
        if (reverseLoad) {
            nodeService.setReverseInitialLoadEnabled(nodeId, true, true, loadId, createBy);
        } else {
            nodeService.setInitialLoadEnabled(nodeId, true, true, loadId, createBy);
        }
        TableReloadRequest request = new TableReloadRequest();
        request.setSourceNodeId(reverseLoad ? nodeId : engine.getNodeId());
        request.setTargetNodeId(reverseLoad ? engine.getNodeId() : nodeId);
        request.setTriggerId(TableReloadRequest.ALL);
        request.setRouterId(TableReloadRequest.ALL);
        request.setLoadId(loadId);
        request.setCreateTable(false);
        request.setDeleteFirst(false);
        request.setLastUpdateBy(createBy);
        ISqlTransaction transaction = sql().startSqlTransaction();
        try {
            insertTableReloadRequest(transaction, request);
            transaction.commit();
        } finally {
            transaction.close();
        }
        return String.format("Successfully enabled %s load for node %s", reverseLoad ? "reverse initial" : "initial",
                nodeId);
    }

    /**
     * The initial load queue job's work: each unprocessed reload request from this node becomes a load (its load id
     * and status), with, for each table of the request, the create and before SQL events it asks for and a reload
     * batch requested for extraction. Returns the number of requests queued.
     */
    public int queueTableReloadRequests() {
        List<TableReloadRequest> requests = getTableReloadRequestToProcess(engine.getNodeId());
        for (TableReloadRequest request : requests) {
            Node target = engine.getNodeService().findNode(request.getTargetNodeId());
            long loadId = request.getLoadId() > 0 ? request.getLoadId()
                    : SequenceService.nextVal(sql(), prefix(), "load_id");
            String createBy = request.getLastUpdateBy();
            TableReloadStatus status = new TableReloadStatus();
            status.setLoadId((int) loadId);
            status.setSourceNodeId(request.getSourceNodeId());
            status.setTargetNodeId(request.getTargetNodeId());
            status.setFullLoad(TableReloadRequest.ALL.equals(request.getTriggerId()));
            status.setStartTime(new Date());
            status.setLastUpdateTime(new Date());
            status.setLastUpdatedBy(createBy);
            ISqlTransaction transaction = sql().startSqlTransaction();
            try {
                List<TriggerHistory> histories = engine.getTriggerRouterService().getActiveTriggerHistories();
                Map<Integer, List<TriggerRouter>> triggerRouters = target == null ? new HashMap<>()
                        : engine.getTriggerRouterService().fillTriggerRoutersByHistIdAndSortHist(
                                parameterService.getNodeGroupId(), target.getNodeGroupId(), request.getChannelId(),
                                histories, true);
                for (TriggerHistory history : histories) {
                    for (TriggerRouter triggerRouter : triggerRouters.getOrDefault(history.getTriggerHistoryId(),
                            new ArrayList<TriggerRouter>())) {
                        if (!status.isFullLoad() && !(triggerRouter.getTriggerId().equals(request.getTriggerId())
                                && triggerRouter.getRouterId().equals(request.getRouterId()))) {
                            continue;
                        }
                        String channelId = getReloadChannelIdForTrigger(triggerRouter.getTrigger(),
                                engine.getConfigurationService().getChannels(false));
                        String beforeSql = StringUtils.isNotBlank(request.getBeforeCustomSql())
                                ? request.getBeforeCustomSql()
                                : request.isDeleteFirst() ? parameterService.getString("initial.load.delete.first.sql")
                                : null;
                        if (request.isCreateTable()) {
                            insertCreateEvent(transaction, target, history, channelId, true, loadId, createBy, false,
                                    false, false);
                            status.setSetupBatchCount(status.getSetupBatchCount() + 1);
                        }
                        if (beforeSql != null) {
                            insertSqlEvent(transaction, history, channelId, target,
                                    String.format(beforeSql, history.getSourceTableName()), true, loadId, createBy);
                            status.setSetupBatchCount(status.getSetupBatchCount() + 1);
                        }
                        insertReloadEvent(transaction, target, triggerRouter, history, request.getReloadSelect(),
                                true, loadId, createBy, AbstractBatch.Status.RQ, 0);
                        status.setDataBatchCount(status.getDataBatchCount() + 1);
                        status.setTableCount(status.getTableCount() + 1);
                    }
                }
                EngineTables.TABLE_RELOAD_STATUS.insert(transaction, prefix(), status, null);
                transaction.commit();
            } catch (RuntimeException e) {
                transaction.rollback();
                throw e;
            } finally {
                transaction.close();
            }
            request.setLoadId(loadId);
            request.setProcessed(true);
            request.setLastUpdateTime(new Date());
            EngineTables.TABLE_RELOAD_REQUEST.save(sql(), prefix(), request);
        }
        return requests.size();
    }

    private void setStatus(List<Long> batchIds, AbstractBatch.Status status) {
        for (Long batchId : batchIds) {
            sql().update("update " + EngineTables.OUTGOING_BATCH.tableName(prefix())
                    + " set status = ?, error_flag = 0, last_updated_time = ? where batch_id = ?", status.name(),
                    new Timestamp(System.currentTimeMillis()), batchId);
        }
    }

    @Override
    public void reloadBatches(List<Long> batchIds) {
        setStatus(batchIds, AbstractBatch.Status.RS);
    }

    @Override
    public void resendBatchAsReload(Long batchId, String tableName) {
        sql().update("update " + EngineTables.OUTGOING_BATCH.tableName(prefix())
                + " set status = ?, load_flag = 1, error_flag = 0 where batch_id = ?", AbstractBatch.Status.RS.name(),
                batchId);
    }

    @Override
    public void ignoreBatches(List<Long> batchIds) {
        setStatus(batchIds, AbstractBatch.Status.IG);
    }

    @Override
    public void ignoreCurrentBatch(Long batchId) {
        List<Long> ids = new ArrayList<Long>();
        ids.add(batchId);
        ignoreBatches(ids);
    }
}
