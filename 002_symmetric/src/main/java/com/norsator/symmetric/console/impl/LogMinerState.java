/*
 * Declares the resumable LogMiner state: the trigger map, the start and end data ids and the open
 * transaction markers are set and read back, while hasNextData and getCurrentData step through
 * Data rows of the bound ISqlTransaction.
 */
package com.norsator.symmetric.console.impl;

import java.util.Collection;
import java.util.Map;

import org.norsator.db.sql.ISqlTransaction;
import org.norsator.symmetric.model.Data;

/**
 * Represents the state of the LogMiner and
 * the data that is required to resume the LM.
 */
public interface LogMinerState {
    public void setLogTriggers(Map<String,LoggedTrigger> logTriggers);
    public void setStartDataId(long startDataId);
    public void setEndDataId(long endDataId);
    /**
     * Each LogMarker pairs a transaction id with its start SCN, and LogMarker.serializeMarkers
     * writes them as comma-separated "xid:scn" entries.
     */
    public void setMarkers(Collection<LogMarker> markers);
    public void clear() throws LogMinerException2 ;
    public boolean hasNextData() throws LogMinerException2;
    public Data getCurrentData();
    public long getStartDataId();
    public long getEndDataId();
    public Collection<LogMarker> getMarkers();
    public boolean isCommitted();
    public void close();
    public boolean isReady();
    public void bindTransaction(ISqlTransaction transaction);
}
