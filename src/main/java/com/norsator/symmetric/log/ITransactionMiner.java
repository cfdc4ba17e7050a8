/*
 * Contract for a miner that reads Data between a start id and an end id set through setters,
 * together with the log-trigger map, open transactions as LogMarker entries, an ISqlTransaction
 * and incoming transactions. open and hasData may throw TransactionMinerEarlyTerminateException.
 * Getters report the current id, the rows scanned, the open transactions and the mined incoming
 * transaction ids, and savePositionAndCommit takes an ISqlTransaction.
 */
package com.norsator.symmetric.log;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

import org.norsator.db.sql.ISqlTransaction;
import org.norsator.symmetric.model.Data;

public interface ITransactionMiner {
    
    public void setLogTriggerMap(Map<String, LogTrigger> logTriggerMap);
    
    public void setStartId(long startId);
    
    public void setEndId(long endId);
    
    public void setOpenTransactions(Collection<LogMarker> openTransactions);
    
    public void open() throws TransactionMinerEarlyTerminateException;
    
    public boolean hasData() throws TransactionMinerEarlyTerminateException;
    
    public Data readData();

    public long getCurrentId();
    
    public long getTotalRowsScanned();
    
    public Collection<LogMarker> getOpenTransactions();

    public boolean isWaitsForCommit();
    
    public void close();

    public boolean handlesSaveOfNextID();

    public void savePositionAndCommit(ISqlTransaction transaction);
    
    public void setTransaction(ISqlTransaction transaction);
       
    public boolean needsIncomingTransactions();
    
    public void setIncomingTransactions(Map<String, IncomingTransaction> incomingTransactions);
    
    public Set<String> getIncomingMinedTransactionIds();
    
}
