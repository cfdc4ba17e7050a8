// Stand-in for the host engine's incoming batch service: the batches this node received, read from and written to the incoming batch table.
package org.norsator.symmetric.service;

import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.norsator.symmetric.model.AbstractBatch;
import org.norsator.symmetric.model.IncomingBatch;
import org.norsator.symmetric.model.IncomingBatchSummary;

public interface IIncomingBatchService {

    IncomingBatch findIncomingBatch(long batchId, String nodeId);

    List<IncomingBatch> findIncomingBatchErrors(int maxRows);

    int countIncomingBatchesInError();

    int countIncomingBatchesWithLimit(List<FilterCriterion> filter);

    List<IncomingBatch> listIncomingBatchesWithLimit(int offset, int limit, List<FilterCriterion> filter,
            String orderColumn, String orderDirection);

    List<IncomingBatch> listIncomingBatches(List<String> nodeIds, List<String> channels,
            List<AbstractBatch.Status> statuses, List<Long> loadIds, Date startAtCreateTime,
            Date startAtLastUpdateTime, int maxRowsToRetrieve, boolean ascending);

    List<IncomingBatchSummary> findIncomingBatchSummaryByChannel(AbstractBatch.Status... statuses);

    List<IncomingBatchSummary> findIncomingBatchSummaryByNode(String nodeId, Date sinceCreateTime,
            AbstractBatch.Status... statuses);

    Collection<String> getNodesInError();

    void updateIncomingBatch(IncomingBatch batch);

    void deleteIncomingBatch(IncomingBatch batch);
}
