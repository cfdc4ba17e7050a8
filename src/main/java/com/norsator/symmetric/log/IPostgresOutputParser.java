/*
 * Contract that pairs hasData, which checks a Row and may throw
 * TransactionMinerEarlyTerminateException, with readData returning Data. Setters supply the
 * log-trigger and incoming-transaction maps, and the mined incoming transaction ids come back as a
 * set.
 */
package com.norsator.symmetric.log;

import java.util.Map;
import java.util.Set;

import org.norsator.db.sql.Row;
import org.norsator.symmetric.model.Data;

public interface IPostgresOutputParser {
    
    public boolean hasData(Row row) throws TransactionMinerEarlyTerminateException;
    
    public Data readData();
    
    public void setLogTriggerMap(Map<String, LogTrigger> logTriggerMap);
    
    public void setIncomingTransactions(Map<String, IncomingTransaction> incomingTransactions);

	public Set<String> getIncomingMinedTransactionIds();
    
}
