/*
 * Writes comparison differences as SQL text for the target platform: an update for each differing
 * row, an insert for each missing row and a delete for each extra row. Each statement goes on its
 * own line with values inlined using hex binary encoding. The three statements are built once in
 * the constructor from the target names and the key, column and text expression settings held by
 * the base class.
 */
package com.norsator.symmetric.compare;

import com.norsator.symmetric.console.model.CompareTableStatus;

import java.io.IOException;

import org.norsator.db.model.Table;
import org.norsator.db.platform.DdlBuilderFactory;
import org.norsator.db.platform.DmlStatementFactory;
import org.norsator.db.sql.DmlStatement;
import org.norsator.db.sql.DmlStatementOptions;
import org.norsator.db.sql.Row;
import org.norsator.db.util.BinaryEncoding;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.io.stage.IStagedResource;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RepairSqlWriter extends AbstractRepairWriter {

    final protected Logger log = LoggerFactory.getLogger(RepairSqlWriter.class);

    protected DmlStatement insertStatement;
    protected DmlStatement updateStatement;
    protected DmlStatement deleteStatement;

    public RepairSqlWriter(ISymmetricEngine engine, CompareTableStatus status, Table table, String targetPlatformName,
            IStagedResource resource) {
        super(engine, status, table, targetPlatformName, resource);
        // Statements are built only when there is a resource to write to, and their build time
        // counts toward millis.
        if (resource != null) {
            final long ts = System.currentTimeMillis();
            DmlStatementOptions options = new DmlStatementOptions(DmlStatement.DmlType.INSERT, status.getTargetTableName())
                    .catalogName(status.getTargetCatalogName()).schemaName(status.getTargetSchemaName()).keys(keyColumns)
                    .columns(columns).textColumnExpression(textColumnExpression)
                    .databaseInfo(DdlBuilderFactory.getInstance().create(targetPlatformName).getDatabaseInfo());
            insertStatement = DmlStatementFactory.getInstance().create(targetPlatformName, options);
            // Built from the same options with only the DML type changed, so all three statements
            // share the target names, keys and columns.
            updateStatement = DmlStatementFactory.getInstance().create(targetPlatformName,
                    options.dmlType(DmlStatement.DmlType.UPDATE));
            deleteStatement = DmlStatementFactory.getInstance().create(targetPlatformName,
                    options.dmlType(DmlStatement.DmlType.DELETE));
            this.millis += System.currentTimeMillis() - ts;
        }
    }

    @Override
    protected void writeDiff(Row row) throws IOException {
        String sql = updateStatement.buildDynamicSql(BinaryEncoding.HEX, row, false, false);
        writer.write(sql);
        writer.newLine();
    }

    @Override
    protected void writeMissing(Row row) throws IOException {
        String sql = insertStatement.buildDynamicSql(BinaryEncoding.HEX, row, false, false);
        writer.write(sql);
        writer.newLine();
    }

    @Override
    protected void writeExtra(Row row) throws IOException {
        // Deletes go through buildDynamicDeleteSql instead of buildDynamicSql, and its last flag
        // is true, unlike the update and insert calls.
        String sql = deleteStatement.buildDynamicDeleteSql(BinaryEncoding.HEX, row, false, true);
        writer.write(sql);
        writer.newLine();
    }
}
