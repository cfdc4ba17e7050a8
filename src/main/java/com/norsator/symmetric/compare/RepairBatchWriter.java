/*
 * Writes comparison differences as a CSV batch file. open emits a header with the node id, hex
 * binary encoding, a batch id derived from the compare step, the target catalog, schema and table,
 * the key columns and all columns. Each difference then becomes an update, insert or delete line.
 * close appends a commit line and adds its write time to millis before the base class closes. Row
 * values are rendered by the platform in hex, with the per-column template flags left false.
 */
package com.norsator.symmetric.compare;

import com.norsator.symmetric.console.model.CompareTableStatus;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.zip.CRC32;

import org.apache.commons.lang3.ArrayUtils;
import org.norsator.db.model.Table;
import org.norsator.db.sql.Row;
import org.norsator.db.util.BinaryEncoding;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.io.stage.IStagedResource;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RepairBatchWriter extends AbstractRepairWriter {

    final protected Logger log = LoggerFactory.getLogger(RepairSqlWriter.class);
    
    protected boolean[] isColumnPositionUsingTemplate;
    protected boolean[] isPkColumnPositionUsingTemplate;

    public RepairBatchWriter(ISymmetricEngine engine, CompareTableStatus status, Table table, String targetPlatformName,
            IStagedResource resource) {
        super(engine, status, table, targetPlatformName, resource);
    }

    @Override
    public void open() throws IOException {
        super.open();
        // With no resource, nothing is written and the template arrays stay unset.
        if (resource != null) {
            isColumnPositionUsingTemplate = new boolean[table.getColumnCount()];
            isPkColumnPositionUsingTemplate = new boolean[table.getPrimaryKeyColumnCount()];
    
            writeLine("nodeid", engine.getNodeId());
            writeLine("binary", BinaryEncoding.HEX.name());
            CRC32 checksum = new CRC32();
            checksum.update(status.getNodeCompareIdStep().getBytes(Charset.defaultCharset()));
            // A CRC32 value is never negative, so the minimum of v and -v is -v, giving a batch id
            // of zero or below. For example, a CRC of 5 gives batch -5, and the same compare step
            // always yields the same id.
            long batchId = Long.min(checksum.getValue(), checksum.getValue() * -1);
            writeLine("batch", String.valueOf(batchId));
            writeLine("catalog", status.getTargetCatalogName());
            writeLine("schema", status.getTargetSchemaName());
            writeLine("table", status.getTargetTableName());
            // The label is prepended to the column names, producing lines such as keys,id and
            // columns,id,name.
            writeLine(ArrayUtils.addAll(new String[] { "keys" }, table.getPrimaryKeyColumnNames()));
            writeLine(ArrayUtils.addAll(new String[] { "columns" }, table.getColumnNames()));
        }
    }
    
    @Override
    protected void writeDiff(Row row) throws IOException {
        String csv = platform.getCsvStringValue(BinaryEncoding.HEX, table.getColumns(), row, isColumnPositionUsingTemplate);
        String csvPk = platform.getCsvStringValue(BinaryEncoding.HEX, table.getPrimaryKeyColumns(), getPkRow(row, table), isPkColumnPositionUsingTemplate);
        // An update line carries the full row values first, then the primary key values alone.
        writeLine("update", csv, csvPk);
    }
    
    @Override
    protected void writeMissing(Row row) throws IOException {
        String csv = platform.getCsvStringValue(BinaryEncoding.HEX, table.getColumns(), row, isColumnPositionUsingTemplate);
        writeLine("insert", csv);
    }
    
    @Override
    protected void writeExtra(Row row) throws IOException {
        String csvPk = platform.getCsvStringValue(BinaryEncoding.HEX, table.getPrimaryKeyColumns(), getPkRow(row, table), isPkColumnPositionUsingTemplate);
        writeLine("delete", csvPk);
    }
    
    /**
     * Fields are joined with commas, and a null field is written as empty, so ("catalog", null)
     * becomes "catalog,".
     */
    protected void writeLine(String... strs) throws IOException {
        for (int i = 0; i < strs.length; i++) {
            if (strs[i] != null) {
                writer.write(strs[i]);
            }
            if ((i + 1) < strs.length) {
                writer.write(',');
            }
        }
        writer.newLine();
    }
    
    protected Row getPkRow(Row row, Table table) {
        // Copies only the primary key columns, in key order, out of the full row.
        Row pkRow = new Row(table.getPrimaryKeyColumnCount());
        for (String name : table.getPrimaryKeyColumnNames()) {
            pkRow.put(name, row.get(name));
        }
        return pkRow;
    }
    
    @Override
    public void close() throws IOException {
        if (writer != null) {
            final long ts = System.currentTimeMillis();
            // Closing the batch writes a commit line with the fixed value -9999, and only the time
            // of that write is added here.
            writeLine("commit", String.valueOf(-9999L));
            this.millis += System.currentTimeMillis() - ts;
        }
        super.close();
    }
}
