/*
 * Base for writers that record repairs for rows found to differ, be missing or be extra in a
 * compare. The constructor prepares a select over all columns using the primary key columns;
 * writeDiff and writeMissing run it with the key strings and hand the first row to a subclass,
 * while writeExtra passes a row built from the keys alone. Calls go open, writes, then close; with
 * a null resource nothing is set up and every call does nothing. Time spent in the constructor,
 * writes and close adds up in millis.
 */
package com.norsator.symmetric.compare;

import com.norsator.symmetric.console.model.CompareTableStatus;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.List;

import org.apache.commons.lang3.ArrayUtils;
import org.norsator.db.model.Column;
import org.norsator.db.model.Table;
import org.norsator.db.platform.IDatabasePlatform;
import org.norsator.db.sql.DmlStatement;
import org.norsator.db.sql.Row;
import org.norsator.db.util.BinaryEncoding;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.io.stage.IStagedResource;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractRepairWriter implements IRepairWriter {

    final protected Logger log = LoggerFactory.getLogger(AbstractRepairWriter.class);

    protected ISymmetricEngine engine;
    protected IDatabasePlatform platform;
    protected CompareTableStatus status;
    protected IStagedResource resource;
    protected Table table;
    protected Column[] columns;
    protected Column[] keyColumns;
    protected DmlStatement selectStatement;
    protected DmlStatement insertStatement;
    protected DmlStatement updateStatement;
    protected DmlStatement deleteStatement;    
    protected BufferedWriter writer;
    /**
     * Running total in milliseconds, read through getMillis; open is not timed.
     */
    protected long millis;
    protected String textColumnExpression;
    /**
     * Set by setInError; when true, close leaves the staged resource out of the DONE state.
     */
    protected boolean inError;
    
    /**
     * With a null resource no field is set; the later methods then do nothing because writer stays
     * null.
     */
    public AbstractRepairWriter(ISymmetricEngine engine, CompareTableStatus status, Table table, 
            String targetPlatformName, IStagedResource resource) {
        if (resource != null) {
            long ts = System.currentTimeMillis();
            this.engine = engine;
            this.status = status;
            this.resource = resource;
            this.table = table;
            this.platform = engine.getTargetDialect().getTargetPlatform();
            this.textColumnExpression = engine.getParameterService().getString("dataloader.text.column.expression");
            this.columns = table.getColumns();
            this.keyColumns = table.getPrimaryKeyColumns();
            this.selectStatement = platform.createDmlStatement(DmlStatement.DmlType.SELECT, table.getCatalog(), table.getSchema(),
                    table.getName(), keyColumns, columns, null, textColumnExpression);
            millis += System.currentTimeMillis() - ts;
        }
    }

    public void open() throws IOException {
        if (resource != null) {
            writer = new BufferedWriter(new OutputStreamWriter(resource.getOutputStream()));
        }        
    }
    
    /**
     * Only the first returned row is used; no row, or a null one, means nothing is written.
     */
    public void writeDiff(String[] keys) throws IOException {
        if (writer != null) {
            long ts = System.currentTimeMillis();
            Object[] keyValues = getObjectValues(keys);
            List<Row> rows = platform.getSqlTemplate().query(selectStatement.getSql(), 
                    keyValues, selectStatement.getTypes());
            if (rows.size() > 0) {
                Row row = rows.get(0);
                if (row != null) {
                    writeDiff(row);
                }
            }
            millis += (System.currentTimeMillis() - ts); 
        }
    }
    
    protected abstract void writeDiff(Row row) throws IOException;
    
    public void writeMissing(String[] keys) throws IOException {
        if (writer != null) {
            long ts = System.currentTimeMillis();
            Object[] keyValues = getObjectValues(keys);
            List<Row> rows = platform.getSqlTemplate().query(selectStatement.getSql(), 
                    keyValues, selectStatement.getTypes());
            if (rows.size() > 0) {
                Row row = rows.get(0);
                if (row != null) {
                    writeMissing(row);
                }
            }
            millis += (System.currentTimeMillis() - ts); 
        }
    }
    
    protected abstract void writeMissing(Row row) throws IOException;
    
    /**
     * No query is run: key strings are stored under the key column names by position, up to the
     * shorter of the two arrays, without type conversion.
     */
    public void writeExtra(String[] keys) throws IOException {
        if (writer != null) {
            long ts = System.currentTimeMillis();
            Row row = new Row(keyColumns.length);
            for (int i = 0; i < keys.length && i < keyColumns.length; i++) {
                row.put(keyColumns[i].getName(), keys[i]);
            }
            writeExtra(row);
            millis += (System.currentTimeMillis() - ts); 
        }
    }
    
    protected abstract void writeExtra(Row row) throws IOException;
    
    /**
     * Converts key strings to typed values for the key columns, reading binary values as hex.
     */
    protected Object[] getObjectValues(String[] keys) {
        Object[] keyValues = platform.getObjectValues(BinaryEncoding.HEX, keys, keyColumns);

        if (log.isDebugEnabled()) {
            log.debug("SQL: {}", selectStatement.getSql());
            log.debug("Args: {}", ArrayUtils.toString(keys));
        }
        return keyValues;
    }
    
    public void setInError(boolean inError) {
        this.inError = inError;
    }

    /**
     * Closes the writer before the staged resource, and marks the resource DONE only when not in
     * error.
     */
    public void close() throws IOException {
        if (writer != null) {
            long ts = System.currentTimeMillis();
            writer.close();
            resource.close();
            if (! inError) {
                resource.setState(IStagedResource.State.DONE);
            }
            millis += (System.currentTimeMillis() - ts); 
        }        
    }

    public long getMillis() {
        return millis;
    }

}
