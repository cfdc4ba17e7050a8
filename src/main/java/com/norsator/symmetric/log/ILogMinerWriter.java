/*
 * Contract for writing mined Data within a JdbcSqlTransaction, with a flush call on the same
 * transaction type and an error callback that receives an Exception.
 */
package com.norsator.symmetric.log;

import org.norsator.db.sql.JdbcSqlTransaction;
import org.norsator.symmetric.model.Data;

public interface ILogMinerWriter {
    
    abstract void writeData(JdbcSqlTransaction transaction, Data data);
    
    abstract void flushForCommit(JdbcSqlTransaction transaction);
    
    abstract void error(Exception ex);
    
}
