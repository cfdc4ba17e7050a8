// Stand-in for the host engine's data pipeline: a bulk writer that sends runs of inserts to the target as JDBC batches and applies other rows one by one.
package org.norsator.symmetric.io;

import org.norsator.db.model.Column;
import org.norsator.db.model.Table;
import org.norsator.db.platform.IDatabasePlatform;
import org.norsator.db.sql.DmlStatement;
import org.norsator.db.sql.DmlStatement.DmlType;
import org.norsator.db.sql.ISqlTransaction;
import org.norsator.symmetric.io.data.Batch;
import org.norsator.symmetric.io.data.CsvData;
import org.norsator.symmetric.io.data.DataEventType;
import org.norsator.symmetric.io.data.writer.DatabaseWriterSettings;

/**
 * Queues consecutive inserts for one target table into a single prepared batch statement, and
 * flushes it when the table changes, the row limit before commit is reached, any other row
 * arrives, or a table or batch ends; other rows go through writeDefault. A batch that ends in
 * error drops the queued statement and count without flushing them.
 */
public class JdbcBatchBulkDatabaseWriter extends AbstractBulkDatabaseWriter {

    protected DmlStatement batchStatement;

    protected Table batchTable;

    protected int batchedRows;

    public JdbcBatchBulkDatabaseWriter(IDatabasePlatform symmetricPlatform, IDatabasePlatform targetPlatform,
            String tablePrefix, DatabaseWriterSettings settings) {
        super(symmetricPlatform, targetPlatform, tablePrefix, settings);
    }

    @Override
    protected void bulkWrite(CsvData data) {
        if (!filterBefore(data)) {
            return;
        }
        statistics.get(batch).increment(LINENUMBER);
        if (data.getDataEventType() == DataEventType.INSERT && targetTable != null) {
            statistics.get(batch).startTimer(LOADMILLIS);
            try {
                ISqlTransaction tx = getTransaction();
                if (batchStatement == null || batchTable != targetTable) {
                    flush();
                    Table table = targetTable;
                    batchStatement = getPlatform().createDmlStatement(DmlType.INSERT, table.getCatalog(),
                            table.getSchema(), table.getName(), table.getPrimaryKeyColumns(), table.getColumns(),
                            null, writerSettings.getTextColumnExpression());
                    batchTable = table;
                    tx.setInBatchMode(true);
                    tx.prepare(batchStatement.getSql());
                }
                Column[] columns = targetTable.getColumns();
                Object[] values = getPlatform().getObjectValues(getBinaryEncoding(),
                        getRowData(data, CsvData.ROW_DATA), columns);
                tx.addRow(data, values, batchStatement.getTypes());
                batchedRows++;
                statistics.get(batch).increment(INSERTCOUNT);
                statistics.get(batch).increment(STATEMENTCOUNT);
                if (batchedRows >= writerSettings.getMaxRowsBeforeCommit()) {
                    flush();
                }
            } finally {
                statistics.get(batch).stopTimer(LOADMILLIS);
            }
        } else {
            flush();
            writeDefault(data);
        }
        filterAfter(data);
    }

    protected void flush() {
        if (batchStatement != null) {
            ISqlTransaction tx = getTransaction(batchTable);
            tx.flush();
            tx.setInBatchMode(false);
            batchStatement = null;
            batchTable = null;
            batchedRows = 0;
        }
    }

    @Override
    public void end(Table table) {
        flush();
        super.end(table);
    }

    @Override
    public void end(Batch batch, boolean inError) {
        if (!inError) {
            flush();
        } else {
            batchStatement = null;
            batchTable = null;
            batchedRows = 0;
        }
        super.end(batch, inError);
    }
}
