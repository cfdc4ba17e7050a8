/*
 * Queues inserts for one table at a time and sends them with flushInserts, which runs when the
 * target table changes, when the queue reaches maxRowsPerRpc, before any update or delete, and
 * when a table ends. Updates and deletes build standard-SQL DML with named parameters and hand it
 * to run, which waits for the job and turns the affected row count into SUCCESS or CONFLICT.
 * insert, update, delete and table lookup pass tables for which isSymmetricTable is true to the
 * parent class. create returns true without running any DDL.
 */
package com.norsator.symmetric.db.bigquery;

import com.google.cloud.bigquery.BigQuery;
import com.google.cloud.bigquery.BigQueryError;
import com.google.cloud.bigquery.InsertAllRequest;
import com.google.cloud.bigquery.InsertAllResponse;
import com.google.cloud.bigquery.QueryJobConfiguration;
import com.google.cloud.bigquery.QueryParameterValue;
import com.google.cloud.bigquery.TableId;
import com.google.cloud.bigquery.Job;
import com.google.cloud.bigquery.JobInfo;
import com.google.cloud.bigquery.JobStatistics;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.norsator.db.model.Table;
import org.norsator.db.platform.IDatabasePlatform;
import org.norsator.symmetric.io.data.CsvData;
import org.norsator.symmetric.io.data.writer.DatabaseWriterSettings;
import org.norsator.symmetric.io.data.writer.DynamicDefaultDatabaseWriter;
import org.norsator.symmetric.io.data.writer.IDatabaseWriterConflictResolver;

/**
 * Writes changes to BigQuery tables. Inserts are streamed with insertAll, at most maxRowsPerRpc
 * rows per call; updates and deletes run as DML query jobs whose values are query parameters,
 * after any pending inserts were sent. The dataset is the table's schema. The engine's own tables
 * go through the default writer.
 */
public class BigQueryDatabaseWriter extends DynamicDefaultDatabaseWriter {

    /**
     * Rows per insertAll request; the constructor turns zero or negative values into 100.
     */
    protected int maxRowsPerRpc;

    /**
     * Every queued row belongs to pendingTableId.
     */
    protected List<InsertAllRequest.RowToInsert> pendingRows = new ArrayList<InsertAllRequest.RowToInsert>();

    /**
     * Null until the first insert; it is not reset after a flush, so a later insert into the same
     * table keeps appending.
     */
    protected TableId pendingTableId;

    public BigQueryDatabaseWriter(IDatabasePlatform symmetricPlatform, IDatabasePlatform targetPlatform, String prefix,
            IDatabaseWriterConflictResolver conflictResolver, DatabaseWriterSettings settings, int maxRowsPerRpc) {
        super(symmetricPlatform, targetPlatform, prefix, conflictResolver, settings);
        // For example, 0 or -5 gives 100, while 500 stays 500.
        this.maxRowsPerRpc = maxRowsPerRpc <= 0 ? 100 : maxRowsPerRpc;
    }

    protected BigQuery client() {
        // The client is read from the target platform on each call; the cast requires that
        // platform to be a BigQueryPlatform.
        return ((BigQueryPlatform) targetPlatform).getBigQuery();
    }

    @Override
    protected Table lookupTableAtTarget(Table sourceTable) {
        if (sourceTable != null && isSymmetricTable(sourceTable)) {
            return super.lookupTableAtTarget(sourceTable);
        }
        // No metadata is read from BigQuery; the source table is cached in targetTables under its
        // key and used as the target, so rows go out with the source column names.
        targetTables.put(sourceTable.getTableKey(), sourceTable);
        return sourceTable;
    }

    protected TableId getTableId() {
        // A null catalog falls back to the platform's default catalog as project, and the schema
        // is the dataset: catalog null, schema sales, name orders gives the default project,
        // dataset sales, table orders.
        String project = targetTable.getCatalog() == null ? targetPlatform.getDefaultCatalog() : targetTable.getCatalog();
        return TableId.of(project, targetTable.getSchema(), targetTable.getName());
    }

    protected String getQualifiedName() {
        TableId id = getTableId();
        // For project p, dataset sales and table orders this gives `p.sales.orders`, the form the
        // DML statements use.
        return "`" + id.getProject() + "." + id.getDataset() + "." + id.getTable() + "`";
    }

    @Override
    protected LoadStatus insert(CsvData data) {
        if (isSymmetricTable(targetTable)) {
            return super.insert(data);
        }
        TableId tableId = getTableId();
        // A row for another table first sends the rows queued for the previous one, since one
        // insertAll request targets a single table.
        if (pendingTableId != null && !pendingTableId.equals(tableId)) {
            flushInserts();
        }
        pendingTableId = tableId;
        // LinkedHashMap keeps the column order of the row; values are the string forms taken from
        // the CSV row data.
        Map<String, Object> content = new LinkedHashMap<String, Object>(
                data.toColumnNameValuePairs(targetTable.getColumnNames(), CsvData.ROW_DATA));
        pendingRows.add(InsertAllRequest.RowToInsert.of(content));
        // With the default of 100, the hundredth queued row triggers the send; SUCCESS is returned
        // before the rows reach BigQuery, so an insert error surfaces at a later flush.
        if (pendingRows.size() >= maxRowsPerRpc) {
            flushInserts();
        }
        return LoadStatus.SUCCESS;
    }

    protected void flushInserts() {
        // An empty queue makes flushing a no-op, which lets update, delete and end call it every
        // time.
        if (pendingRows.isEmpty()) {
            return;
        }
        InsertAllResponse response = client().insertAll(InsertAllRequest.newBuilder(pendingTableId).setRows(pendingRows).build());
        // The queue is emptied before the response is checked, so a later flush never resends
        // these rows.
        pendingRows.clear();
        if (response.hasErrors()) {
            // The message gathers the message of every error for every failed row into one
            // exception.
            StringBuilder message = new StringBuilder("BigQuery insert failed for " + pendingTableId + ":");
            for (List<BigQueryError> errors : response.getInsertErrors().values()) {
                for (BigQueryError error : errors) {
                    message.append(" ").append(error.getMessage());
                }
            }
            throw new IllegalStateException(message.toString());
        }
    }

    @Override
    protected LoadStatus update(CsvData data, boolean applyChangesOnly, boolean useConflictDetection) {
        if (isSymmetricTable(targetTable)) {
            return super.update(data, applyChangesOnly, useConflictDetection);
        }
        // Queued inserts are sent first so the statement runs after the rows inserted earlier in
        // this batch were sent.
        flushInserts();
        Map<String, String> values = data.toColumnNameValuePairs(targetTable.getColumnNames(), CsvData.ROW_DATA);
        // The query text is set only after all parameters are added, so an empty string starts the
        // builder.
        QueryJobConfiguration.Builder query = QueryJobConfiguration.newBuilder("");
        StringBuilder sql = new StringBuilder("update ").append(getQualifiedName()).append(" set ");
        int i = 0;
        for (Map.Entry<String, String> entry : values.entrySet()) {
            // Each column becomes `name` = @vN with its value bound as a STRING parameter; columns
            // id and name give set `id` = @v0, `name` = @v1.
            sql.append(i > 0 ? ", " : "").append("`").append(entry.getKey()).append("` = @v").append(i);
            query.addNamedParameter("v" + i, QueryParameterValue.string(entry.getValue()));
            i++;
        }
        // Key parameters are named k0, k1 and so on, so they never clash with the v names of the
        // set list.
        sql.append(appendKeyCondition(data, query));
        return run(query.setQuery(sql.toString()));
    }

    @Override
    protected LoadStatus delete(CsvData data, boolean useConflictDetection) {
        if (isSymmetricTable(targetTable)) {
            return super.delete(data, useConflictDetection);
        }
        flushInserts();
        QueryJobConfiguration.Builder query = QueryJobConfiguration.newBuilder("");
        // With key id = 7 this gives delete from `p.sales.orders` where cast(`id` as string) =
        // @k0, with k0 bound to "7".
        String sql = "delete from " + getQualifiedName() + appendKeyCondition(data, query);
        return run(query.setQuery(sql));
    }

    protected String appendKeyCondition(CsvData data, QueryJobConfiguration.Builder query) {
        StringBuilder where = new StringBuilder(" where ");
        int i = 0;
        // Each key column is cast to string and compared with a string parameter. A null key value
        // becomes is null and binds nothing, but the index still advances: keys a = null and b = 5
        // give cast(`a` as string) is null and cast(`b` as string) = @k1.
        for (Map.Entry<String, String> entry : data.toKeyColumnValuePairs(targetTable).entrySet()) {
            where.append(i > 0 ? " and " : "").append("cast(`").append(entry.getKey()).append("` as string)");
            if (entry.getValue() == null) {
                where.append(" is null");
            } else {
                where.append(" = @k").append(i);
                query.addNamedParameter("k" + i, QueryParameterValue.string(entry.getValue()));
            }
            i++;
        }
        return where.toString();
    }

    /**
     * Runs the DML job; when it changed no row the result is a conflict, as with the other
     * document and warehouse writers.
     */
    protected LoadStatus run(QueryJobConfiguration.Builder query) {
        try {
            // Legacy SQL is switched off because named parameters and backtick names need standard
            // SQL; waitFor blocks until the job is done.
            Job job = client().create(JobInfo.of(query.setUseLegacySql(false).build())).waitFor();
            // waitFor returns null when the job no longer exists.
            if (job == null) {
                throw new IllegalStateException("The BigQuery job no longer exists");
            } else if (job.getStatus().getError() != null) {
                throw new IllegalStateException("BigQuery DML failed: " + job.getStatus().getError().getMessage());
            }
            // For a DML query job the statistics are query statistics holding the number of
            // changed rows.
            Long affected = ((JobStatistics.QueryStatistics) job.getStatistics()).getNumDmlAffectedRows();
            // A null or zero count, such as an update whose key matches no row, is reported as
            // CONFLICT.
            return affected != null && affected > 0 ? LoadStatus.SUCCESS : LoadStatus.CONFLICT;
        } catch (InterruptedException e) {
            // The interrupt flag is restored before the unchecked exception is thrown, so code
            // further up the thread still sees it.
            Thread.currentThread().interrupt();
            throw new IllegalStateException("Interrupted while waiting for BigQuery", e);
        }
    }

    @Override
    protected boolean create(CsvData data) {
        return true;
    }

    @Override
    public void end(Table table) {
        try {
            // Rows still queued when a table ends are sent here; the finally block runs super.end
            // even if the flush throws.
            flushInserts();
        } finally {
            super.end(table);
        }
    }
}
