// Stand-in for the host engine's incoming batch service: the incoming batch table.
package org.norsator.symmetric.service.impl;

import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;

import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.model.AbstractBatch;
import org.norsator.symmetric.model.IncomingBatch;
import org.norsator.symmetric.model.IncomingBatchSummary;
import org.norsator.symmetric.service.FilterCriterion;
import org.norsator.symmetric.service.IIncomingBatchService;

public class IncomingBatchService extends AbstractService implements IIncomingBatchService {

    private static final BeanTable<IncomingBatch> TABLE = EngineTables.INCOMING_BATCH;

    public IncomingBatchService(ISymmetricEngine engine) {
        super(engine);
    }

    @Override
    public IncomingBatch findIncomingBatch(long batchId, String nodeId) {
        return nodeId == null ? TABLE.selectOne(sql(), prefix(), "where batch_id = ?", batchId)
                : TABLE.selectOne(sql(), prefix(), "where batch_id = ? and node_id = ?", batchId, nodeId);
    }

    @Override
    public List<IncomingBatch> findIncomingBatchErrors(int maxRows) {
        return FilterSql.page(TABLE.select(sql(), prefix(), "where error_flag = 1 order by batch_id"), 0, maxRows);
    }

    @Override
    public int countIncomingBatchesInError() {
        return sql().queryForInt("select count(*) from " + TABLE.tableName(prefix()) + " where error_flag = 1");
    }

    @Override
    public int countIncomingBatchesWithLimit(List<FilterCriterion> filter) {
        return sql().queryForInt("select count(*) from " + TABLE.tableName(prefix()) + " "
                + FilterSql.where(filter, TABLE), FilterSql.args(filter, TABLE));
    }

    @Override
    public List<IncomingBatch> listIncomingBatchesWithLimit(int offset, int limit, List<FilterCriterion> filter,
            String orderColumn, String orderDirection) {
        return FilterSql.page(TABLE.select(sql(), prefix(), FilterSql.where(filter, TABLE)
                + FilterSql.orderBy(orderColumn, orderDirection, TABLE, "batch_id"), FilterSql.args(filter, TABLE)),
                offset, limit);
    }

    @Override
    public List<IncomingBatch> listIncomingBatches(List<String> nodeIds, List<String> channels,
            List<AbstractBatch.Status> statuses, List<Long> loadIds, Date startAtCreateTime,
            Date startAtLastUpdateTime, int maxRowsToRetrieve, boolean ascending) {
        List<IncomingBatch> list = BatchQueries.list(TABLE, sql(), prefix(), nodeIds, channels, statuses, loadIds,
                null, startAtLastUpdateTime, 0, ascending);
        if (startAtCreateTime != null) {
            list.removeIf(batch -> batch.getCreateTime() != null && batch.getCreateTime().before(startAtCreateTime));
        }
        return FilterSql.page(list, 0, maxRowsToRetrieve);
    }

    @Override
    public List<IncomingBatchSummary> findIncomingBatchSummaryByChannel(AbstractBatch.Status... statuses) {
        return BatchQueries.summary(TABLE, sql(), prefix(), IncomingBatchSummary::new, false, null, null, statuses);
    }

    @Override
    public List<IncomingBatchSummary> findIncomingBatchSummaryByNode(String nodeId, Date sinceCreateTime,
            AbstractBatch.Status... statuses) {
        return BatchQueries.summary(TABLE, sql(), prefix(), IncomingBatchSummary::new, false, nodeId,
                sinceCreateTime, statuses);
    }

    @Override
    public Collection<String> getNodesInError() {
        return new LinkedHashSet<String>(sql().query("select distinct node_id from " + TABLE.tableName(prefix())
                + " where error_flag = 1", row -> row.getString("node_id")));
    }

    @Override
    public void updateIncomingBatch(IncomingBatch batch) {
        batch.setLastUpdatedTime(new Date());
        TABLE.save(sql(), prefix(), batch);
    }

    @Override
    public void deleteIncomingBatch(IncomingBatch batch) {
        TABLE.delete(sql(), prefix(), "where batch_id = ? and node_id = ?", batch.getBatchId(), batch.getNodeId());
    }
}
