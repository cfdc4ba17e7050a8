/*
 * Adds and removes batch statuses in two caches, one plain and one for loads keyed by a table
 * trigger router id. Each cache is exposed as a string-keyed map, and the latest status of an
 * outgoing batch can be looked up in either.
 */
package com.norsator.symmetric.console.remote;

import java.util.Map;

import org.norsator.extension.IBuiltInExtensionPoint;
import org.norsator.symmetric.model.OutgoingBatch;

public interface IBatchStatusService extends IBuiltInExtensionPoint {

    void addToCache(BatchStatus batchStatus);
    
    void addToLoadCache(Long tableTriggerRouterId, BatchStatus batchStatus);
    
    void removeFromCache(BatchStatus batchStatus);

    void removeFromLoadCache(Long tableTriggerRouterId, BatchStatus batchStatus);
    
    Map<String,BatchStatus> getCachedBatches();

    Map<String,BatchStatus> getLoadCachedBatches();

    BatchStatus getLatestStatus(OutgoingBatch batch);
    
    BatchStatus getLatestLoadStatus(Long tableTriggerRouterId, OutgoingBatch batch);
}
