/*
 * Keeps two in-memory maps of BatchStatus objects: ordinary statuses keyed by the status's own id,
 * and load statuses keyed by a table trigger router id, a hyphen, then that id. Adding stores or
 * replaces the entry under its key. Lookups rebuild the key from an OutgoingBatch as node id,
 * hyphen, batch id, so they find an entry only when BatchStatus.getId() produced that same form.
 */
package com.norsator.symmetric.console.remote;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.norsator.symmetric.model.OutgoingBatch;

/**
 * Latest statuses that remote nodes reported for outgoing batches, kept in memory by
 * "nodeId-batchId"; load statuses are kept apart by "requestId-nodeId-batchId".
 */
public class BatchStatusService implements IBatchStatusService {

    /**
     * A ConcurrentHashMap lets add, remove and get run from different threads; it rejects null
     * keys, so a status whose id is null makes put throw NullPointerException.
     */
    private Map<String, BatchStatus> cachedBatches = new ConcurrentHashMap<>();

    private Map<String, BatchStatus> loadCachedBatches = new ConcurrentHashMap<>();

    @Override
    public void addToCache(BatchStatus batchStatus) {
        cachedBatches.put(batchStatus.getId(), batchStatus);
    }

    @Override
    public void addToLoadCache(Long tableTriggerRouterId, BatchStatus batchStatus) {
        // Router id 7 and status id "n1-42" give the key "7-n1-42"; a null router id gives
        // "null-n1-42".
        loadCachedBatches.put(tableTriggerRouterId + "-" + batchStatus.getId(), batchStatus);
    }

    @Override
    public void removeFromCache(BatchStatus batchStatus) {
        cachedBatches.remove(batchStatus.getId());
    }

    @Override
    public void removeFromLoadCache(Long tableTriggerRouterId, BatchStatus batchStatus) {
        loadCachedBatches.remove(tableTriggerRouterId + "-" + batchStatus.getId());
    }

    @Override
    public Map<String, BatchStatus> getCachedBatches() {
        // Returns the live map, not a copy, so any change a caller makes alters the cache itself.
        return cachedBatches;
    }

    @Override
    public Map<String, BatchStatus> getLoadCachedBatches() {
        return loadCachedBatches;
    }

    @Override
    public BatchStatus getLatestStatus(OutgoingBatch batch) {
        return cachedBatches.get(batch.getNodeId() + "-" + batch.getBatchId());
    }

    @Override
    public BatchStatus getLatestLoadStatus(Long tableTriggerRouterId, OutgoingBatch batch) {
        return loadCachedBatches.get(tableTriggerRouterId + "-" + batch.getNodeId() + "-" + batch.getBatchId());
    }
}
