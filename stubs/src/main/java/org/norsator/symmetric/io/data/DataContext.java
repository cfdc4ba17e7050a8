// Stand-in for the host engine's data pipeline: what one run of a reader into a writer shares (the batch, table, row, open transactions, named values).
package org.norsator.symmetric.io.data;

import java.util.HashMap;
import java.util.Map;

import org.norsator.db.model.Table;
import org.norsator.db.sql.ISqlTransaction;

public class DataContext {

    public static final String KEY_SYMMETRIC_TRANSACTION = "symmetric.transaction";
    public static final String KEY_TARGET_TRANSACTION = "target.transaction";

    protected Map<String, Object> context = new HashMap<>();

    protected IDataReader reader;

    protected IDataWriter writer;

    protected Batch batch;

    protected Table table;

    protected CsvData data;

    protected Throwable lastError;

    public DataContext() {
    }

    public DataContext(IDataReader reader) {
        this.reader = reader;
    }

    public DataContext(Batch batch) {
        this.batch = batch;
    }

    public Object get(String key) {
        return context.get(key);
    }

    public void put(String key, Object value) {
        context.put(key, value);
    }

    public Object remove(String key) {
        return context.remove(key);
    }

    public boolean containsKey(String key) {
        return context.containsKey(key);
    }

    public Map<String, Object> getContext() {
        return context;
    }

    /**
     * This stub ignores the table prefix and only returns what was stored under
     * KEY_SYMMETRIC_TRANSACTION; the engine's class uses the prefix to find the matching database
     * writer's transaction.
     */
    public ISqlTransaction findSymmetricTransaction(String tablePrefix) {
        return (ISqlTransaction) context.get(KEY_SYMMETRIC_TRANSACTION);
    }

    public ISqlTransaction findTargetTransaction() {
        Object transaction = context.get(KEY_TARGET_TRANSACTION);
        if (transaction == null) {
            transaction = context.get(KEY_SYMMETRIC_TRANSACTION);
        }
        return (ISqlTransaction) transaction;
    }

    public IDataReader getReader() {
        return reader;
    }

    public void setReader(IDataReader reader) {
        this.reader = reader;
    }

    public IDataWriter getWriter() {
        return writer;
    }

    public void setWriter(IDataWriter writer) {
        this.writer = writer;
    }

    public Batch getBatch() {
        return batch;
    }

    public void setBatch(Batch batch) {
        this.batch = batch;
    }

    public Table getTable() {
        return table;
    }

    public void setTable(Table table) {
        this.table = table;
    }

    public CsvData getData() {
        return data;
    }

    public void setData(CsvData data) {
        this.data = data;
    }

    public Throwable getLastError() {
        return lastError;
    }

    public void setLastError(Throwable lastError) {
        this.lastError = lastError;
    }
}
