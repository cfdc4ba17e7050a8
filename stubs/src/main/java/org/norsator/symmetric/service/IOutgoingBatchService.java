// Stand-in for the host engine's outgoing batch service: the batches this node sends, read from and written to the outgoing batch table.
package org.norsator.symmetric.service;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.norsator.symmetric.model.AbstractBatch;
import org.norsator.symmetric.model.OutgoingBatch;
import org.norsator.symmetric.model.OutgoingBatchSummary;
import org.norsator.symmetric.model.OutgoingBatches;

public interface IOutgoingBatchService {

    OutgoingBatch findOutgoingBatch(long batchId, String nodeId);

    OutgoingBatches getOutgoingBatchErrors(int maxRows);

    OutgoingBatches getOutgoingBatchRange(long startBatchId, long endBatchId);

    OutgoingBatches getOutgoingBatchByLoad(long loadId);

    OutgoingBatches getOutgoingBatchByLoadRangeAndTable(long loadId, long startBatchId, long endBatchId,
            String tableName);

    int countOutgoingBatchesWithLimit(List<FilterCriterion> filter);

    List<OutgoingBatch> listOutgoingBatchesWithLimit(int offset, int limit, List<FilterCriterion> filter,
            String orderColumn, String orderDirection);

    List<OutgoingBatch> listOutgoingBatches(List<String> nodeIds, List<String> channels,
            List<AbstractBatch.Status> statuses, List<Long> loadIds, long startAtBatchId, int maxRowsToRetrieve,
            boolean ascending);

    List<OutgoingBatch> listOutgoingBatches(List<String> nodeIds, List<String> channels,
            List<AbstractBatch.Status> statuses, List<Long> loadIds, long startAtBatchId,
            Date startAtLastUpdateTime, int maxRowsToRetrieve, boolean ascending);

    List<OutgoingBatchSummary> findOutgoingBatchSummary(AbstractBatch.Status... statuses);

    List<OutgoingBatchSummary> findOutgoingBatchSummaryByChannel(AbstractBatch.Status... statuses);

    List<OutgoingBatchSummary> findOutgoingBatchSummaryByNode(String nodeId, Date sinceCreateTime,
            AbstractBatch.Status... statuses);

    Collection<String> getNodesInError();

    Map<String, Collection<String>> getReadyQueues(boolean refresh);

    void updateOutgoingBatch(OutgoingBatch batch);

    void updateOutgoingBatches(List<OutgoingBatch> batches);

    void updateOutgoingError(Long batchId, String nodeId);
}
