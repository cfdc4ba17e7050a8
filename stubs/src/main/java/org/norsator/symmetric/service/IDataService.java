// Stand-in for the host engine's data service: captured data, reload requests and their status, and the events that go into batches.
package org.norsator.symmetric.service;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.norsator.db.sql.ISqlTransaction;
import org.norsator.symmetric.model.AbstractBatch;
import org.norsator.symmetric.model.Data;
import org.norsator.symmetric.model.Node;
import org.norsator.symmetric.model.OutgoingBatch;
import org.norsator.symmetric.model.TableReloadRequest;
import org.norsator.symmetric.model.TableReloadStatus;
import org.norsator.symmetric.model.TriggerHistory;
import org.norsator.symmetric.model.TriggerRouter;

public interface IDataService {

    Data findData(long dataId);

    List<Data> listData(long batchId, String nodeId, long startDataId, String channelId, int maxRowsToRetrieve);

    void insertData(ISqlTransaction transaction, Data data);

    void insertData(ISqlTransaction transaction, List<Data> data);

    void insertSqlEvent(ISqlTransaction transaction, TriggerHistory history, String channelId, Node targetNode,
            String sql, boolean isLoad, long loadId, String createBy);

    void insertScriptEvent(ISqlTransaction transaction, String channelId, Node targetNode, String script,
            boolean isLoad, long loadId, String createBy);

    void insertCreateEvent(Node targetNode, TriggerHistory triggerHistory, boolean isLoad, long loadId,
            String createBy, boolean excludeIndices, boolean excludeForeignKeys, boolean excludeDefaults);

    void insertCreateEvent(ISqlTransaction transaction, Node targetNode, TriggerHistory triggerHistory,
            String channelId, boolean isLoad, long loadId, String createBy, boolean excludeIndices,
            boolean excludeForeignKeys, boolean excludeDefaults);

    Set<TriggerHistory> insertCreateEventsForOutgoingBatchInError(OutgoingBatch batch, String createBy);

    void insertReloadEvent(ISqlTransaction transaction, Node targetNode, TriggerRouter triggerRouter,
            TriggerHistory triggerHistory, String overrideInitialLoadSelect, boolean isLoad, long loadId,
            String createBy, AbstractBatch.Status status, long estimatedBatchRowCount);

    void insertTableReloadRequest(ISqlTransaction transaction, TableReloadRequest request);

    TableReloadRequest getTableReloadRequest(long loadId);

    List<TableReloadRequest> getTableReloadRequestToProcess(String sourceNodeId);

    List<TableReloadRequest> getTableReloadRequestToProcessByTarget(String targetNodeId);

    Map<Long, List<TableReloadRequest>> getTableReloadRequestByLoadIdMap();

    void cancelTableReloadRequest(TableReloadRequest request);

    List<TableReloadStatus> getTableReloadStatus();

    List<TableReloadStatus> getActiveTableReloadStatus();

    List<TableReloadStatus> getActiveIncomingTableReloadStatus();

    List<TableReloadStatus> getActiveOutgoingTableReloadStatus();

    List<TableReloadStatus> getIncomingTableReloadStatus();

    List<TableReloadStatus> getOutgoingTableReloadStatus();

    List<TableReloadStatus> getTableReloadStatusByTarget(String targetNodeId);

    TableReloadStatus getTableReloadStatusByLoadId(long loadId);

    TableReloadStatus getTableReloadStatusByLoadIdAndSourceNodeId(long loadId, String sourceNodeId);

    String reloadNode(String nodeId, boolean reverseLoad, String createBy);

    void reloadBatches(List<Long> batchIds);

    void resendBatchAsReload(Long batchId, String tableName);

    void ignoreBatches(List<Long> batchIds);

    void ignoreCurrentBatch(Long batchId);
}
