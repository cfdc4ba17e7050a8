/*
 * Buffers captured Data rows in memory and writes them as one batch. writeData only appends to the
 * list. flushForCommit inserts the whole list through the data service within the given
 * transaction and then empties it. error throws the buffer away without writing it.
 */
package com.norsator.symmetric.log;

import java.util.ArrayList;
import java.util.List;

import org.norsator.db.sql.JdbcSqlTransaction;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.model.Data;
import org.norsator.symmetric.service.IDataService;

public class LogMinerWriter implements ILogMinerWriter {

    protected IDataService dataService;
    protected List<Data> datas = new ArrayList<>();

    public LogMinerWriter(ISymmetricEngine engine) {
        this.dataService = engine.getDataService();
    }

    @Override
    public void writeData(JdbcSqlTransaction transaction, Data data) {
        datas.add(data);
    }

    @Override
    public void flushForCommit(JdbcSqlTransaction transaction) {
        dataService.insertData(transaction, datas);
        datas.clear();
    }
    
    @Override
    public void error(Exception e) {
        datas.clear();
    }
}
