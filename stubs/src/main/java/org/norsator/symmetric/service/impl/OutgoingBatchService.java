// Stand-in for the host engine's outgoing batch service: the outgoing batch table.
package org.norsator.symmetric.service.impl;

import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.model.AbstractBatch;
import org.norsator.symmetric.model.OutgoingBatch;
import org.norsator.symmetric.model.OutgoingBatchSummary;
import org.norsator.symmetric.model.OutgoingBatches;
import org.norsator.symmetric.service.FilterCriterion;
import org.norsator.symmetric.service.IOutgoingBatchService;

public class OutgoingBatchService extends AbstractService implements IOutgoingBatchService {

    private static final BeanTable<OutgoingBatch> TABLE = EngineTables.OUTGOING_BATCH;

    public OutgoingBatchService(ISymmetricEngine engine) {
        super(engine);
    }

    @Override
    public OutgoingBatch findOutgoingBatch(long batchId, String nodeId) {
        return nodeId == null ? TABLE.selectOne(sql(), prefix(), "where batch_id = ?", batchId)
                : TABLE.selectOne(sql(), prefix(), "where batch_id = ? and node_id = ?", batchId, nodeId);
    }

    @Override
    public OutgoingBatches getOutgoingBatchErrors(int maxRows) {
        return new OutgoingBatches(FilterSql.page(TABLE.select(sql(), prefix(),
                "where error_flag = 1 order by batch_id"), 0, maxRows));
    }

    @Override
    public OutgoingBatches getOutgoingBatchRange(long startBatchId, long endBatchId) {
        return new OutgoingBatches(TABLE.select(sql(), prefix(), "where batch_id between ? and ? order by batch_id",
                startBatchId, endBatchId));
    }

    @Override
    public OutgoingBatches getOutgoingBatchByLoad(long loadId) {
        return new OutgoingBatches(TABLE.select(sql(), prefix(), "where load_id = ? order by batch_id", loadId));
    }

    @Override
    public OutgoingBatches getOutgoingBatchByLoadRangeAndTable(long loadId, long startBatchId, long endBatchId,
            String tableName) {
        return new OutgoingBatches(TABLE.select(sql(), prefix(),
                "where load_id = ? and batch_id between ? and ? and upper(summary) like upper(?) order by batch_id",
                loadId, startBatchId, endBatchId, "%" + tableName + "%"));
    }

    @Override
    public int countOutgoingBatchesWithLimit(List<FilterCriterion> filter) {
        return sql().queryForInt("select count(*) from " + TABLE.tableName(prefix()) + " "
                + FilterSql.where(filter, TABLE), FilterSql.args(filter, TABLE));
    }

    @Override
    public List<OutgoingBatch> listOutgoingBatchesWithLimit(int offset, int limit, List<FilterCriterion> filter,
            String orderColumn, String orderDirection) {
        return FilterSql.page(TABLE.select(sql(), prefix(), FilterSql.where(filter, TABLE)
                + FilterSql.orderBy(orderColumn, orderDirection, TABLE, "batch_id"), FilterSql.args(filter, TABLE)),
                offset, limit);
    }

    @Override
    public List<OutgoingBatch> listOutgoingBatches(List<String> nodeIds, List<String> channels,
            List<AbstractBatch.Status> statuses, List<Long> loadIds, long startAtBatchId, int maxRowsToRetrieve,
            boolean ascending) {
        return BatchQueries.list(TABLE, sql(), prefix(), nodeIds, channels, statuses, loadIds, startAtBatchId, null,
                maxRowsToRetrieve, ascending);
    }

    @Override
    public List<OutgoingBatch> listOutgoingBatches(List<String> nodeIds, List<String> channels,
            List<AbstractBatch.Status> statuses, List<Long> loadIds, long startAtBatchId,
            Date startAtLastUpdateTime, int maxRowsToRetrieve, boolean ascending) {
        return BatchQueries.list(TABLE, sql(), prefix(), nodeIds, channels, statuses, loadIds, startAtBatchId,
                startAtLastUpdateTime, maxRowsToRetrieve, ascending);
    }

    @Override
    public List<OutgoingBatchSummary> findOutgoingBatchSummary(AbstractBatch.Status... statuses) {
        return BatchQueries.summary(TABLE, sql(), prefix(), OutgoingBatchSummary::new, true, null, null, statuses);
    }

    @Override
    public List<OutgoingBatchSummary> findOutgoingBatchSummaryByChannel(AbstractBatch.Status... statuses) {
        return BatchQueries.summary(TABLE, sql(), prefix(), OutgoingBatchSummary::new, false, null, null, statuses);
    }

    @Override
    public List<OutgoingBatchSummary> findOutgoingBatchSummaryByNode(String nodeId, Date sinceCreateTime,
            AbstractBatch.Status... statuses) {
        return BatchQueries.summary(TABLE, sql(), prefix(), OutgoingBatchSummary::new, false, nodeId,
                sinceCreateTime, statuses);
    }

    @Override
    public Collection<String> getNodesInError() {
        return new LinkedHashSet<String>(sql().query("select distinct node_id from " + TABLE.tableName(prefix())
                + " where error_flag = 1", row -> row.getString("node_id")));
    }

    /** The channel queues that have batches ready to send, by node. */
    @Override
    public Map<String, Collection<String>> getReadyQueues(boolean refresh) {
        // The refresh argument is ignored in this stub, so every call queries the outgoing batch
        // table.
        Map<String, Collection<String>> map = new LinkedHashMap<String, Collection<String>>();
        sql().query("select distinct node_id, channel_id from " + TABLE.tableName(prefix())
                + " where status in (?, ?, ?)", row -> map.computeIfAbsent(row.getString("node_id"),
                        k -> new LinkedHashSet<String>()).add(row.getString("channel_id")),
                AbstractBatch.Status.NE.name(), AbstractBatch.Status.RQ.name(), AbstractBatch.Status.ER.name());
        return map;
    }

    @Override
    public void updateOutgoingBatch(OutgoingBatch batch) {
        batch.setLastUpdatedTime(new Date());
        TABLE.save(sql(), prefix(), batch);
    }

    @Override
    public void updateOutgoingBatches(List<OutgoingBatch> batches) {
        for (OutgoingBatch batch : batches) {
            updateOutgoingBatch(batch);
        }
    }

    /** Clears the error of a batch so that it is sent again. */
    @Override
    public void updateOutgoingError(Long batchId, String nodeId) {
        sql().update("update " + TABLE.tableName(prefix())
                + " set error_flag = 0, status = ?, sql_code = 0, sql_state = null, sql_message = null"
                + " where batch_id = ? and node_id = ?", AbstractBatch.Status.NE.name(), batchId, nodeId);
    }
}
