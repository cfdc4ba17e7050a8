/*
 * Builds the engine's table model from BigQuery metadata through the platform's client. readTables
 * lists a dataset's table names and reads each one with readTable, which turns every field of the
 * table's schema into a column with a mapped JDBC type; getColumnNames also goes through
 * readTable. A null catalog means the platform's default catalog in every lookup. Trigger, foreign
 * key and related-row lookups give empty results or null.
 */
package com.norsator.symmetric.db.bigquery;

import com.google.cloud.bigquery.BigQuery;
import com.google.cloud.bigquery.Dataset;
import com.google.cloud.bigquery.Field;
import com.google.cloud.bigquery.FieldList;
import com.google.cloud.bigquery.Schema;
import com.google.cloud.bigquery.StandardSQLTypeName;
import com.google.cloud.bigquery.TableId;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.norsator.db.model.Column;
import org.norsator.db.model.Database;
import org.norsator.db.model.ForeignKey;
import org.norsator.db.model.Table;
import org.norsator.db.model.Trigger;
import org.norsator.db.platform.IDdlReader;
import org.norsator.db.sql.ISqlTransaction;
import org.norsator.db.util.BinaryEncoding;
import org.norsator.db.util.TableRow;

/**
 * Reads BigQuery datasets and tables through the client: the project is the catalog, datasets are
 * schemas and each field of a table's schema is a column. BigQuery has no keys or triggers.
 */
public class BigQueryDdlReader implements IDdlReader {

    /**
     * Source of the BigQuery client and of the default catalog used when no catalog is given.
     */
    protected BigQueryPlatform platform;

    public BigQueryDdlReader(BigQueryPlatform platform) {
        this.platform = platform;
    }

    protected BigQuery client() {
        // The client is read from the platform on each call rather than held here.
        return platform.getBigQuery();
    }

    public Database readTables(String catalog, String schema, String[] tableTypes) {
        Database database = new Database();
        // With a null schema getTableNames returns nothing, so the database is empty; names whose
        // table readTable cannot find are skipped.
        for (String name : getTableNames(catalog, schema, tableTypes)) {
            Table table = readTable(catalog, schema, name);
            if (table != null) {
                database.addTable(table);
            }
        }
        return database;
    }

    public Table readTable(String catalog, String schema, String tableName) {
        String project = catalog == null ? platform.getDefaultCatalog() : catalog;
        // One metadata request per table; a null result means the table does not exist, and
        // readTable returns null too.
        com.google.cloud.bigquery.Table bqTable = client().getTable(TableId.of(project, schema, tableName));
        if (bqTable == null) {
            return null;
        }
        Table table = new Table(tableName);
        table.setCatalog(project);
        table.setSchema(schema);
        // A definition without a schema, or a schema without fields, gives a table with no
        // columns.
        Schema bqSchema = bqTable.getDefinition().getSchema();
        FieldList fields = bqSchema == null ? null : bqSchema.getFields();
        if (fields != null) {
            for (Field field : fields) {
                Column column = new Column(field.getName());
                // The type name keeps the standard SQL name such as INT64, while the type code
                // comes from toJdbcType, here BIGINT.
                column.setJdbcTypeName(field.getType().getStandardType().name());
                column.setMappedTypeCode(toJdbcType(field.getType().getStandardType()));
                // Only REQUIRED mode marks a column required; NULLABLE and REPEATED fields do not.
                column.setRequired(field.getMode() == Field.Mode.REQUIRED);
                table.addColumn(column);
            }
        }
        return table;
    }

    /**
     * DATETIME carries no zone and maps to TIMESTAMP, while TIMESTAMP maps to
     * TIMESTAMP_WITH_TIMEZONE; any type not listed, such as STRING or JSON, falls back to VARCHAR.
     */
    protected int toJdbcType(StandardSQLTypeName type) {
        switch (type) {
            case BOOL:
                return Types.BOOLEAN;
            case INT64:
                return Types.BIGINT;
            case FLOAT64:
                return Types.DOUBLE;
            case NUMERIC:
            case BIGNUMERIC:
                return Types.NUMERIC;
            case BYTES:
                return Types.VARBINARY;
            case DATE:
                return Types.DATE;
            case TIME:
                return Types.TIME;
            case DATETIME:
                return Types.TIMESTAMP;
            case TIMESTAMP:
                return Types.TIMESTAMP_WITH_TIMEZONE;
            default:
                return Types.VARCHAR;
        }
    }

    public List<String> getTableTypes() {
        return Collections.singletonList("TABLE");
    }

    public List<String> getCatalogNames() {
        // Only the platform's default catalog is reported, so this reader offers one project.
        return Collections.singletonList(platform.getDefaultCatalog());
    }

    public List<String> getSchemaNames(String catalog) {
        List<String> names = new ArrayList<String>();
        // iterateAll walks every page of the listing, so datasets past the first page are
        // included.
        for (Dataset dataset : client().listDatasets(catalog == null ? platform.getDefaultCatalog() : catalog).iterateAll()) {
            names.add(dataset.getDatasetId().getDataset());
        }
        return names;
    }

    public List<String> getTableNames(String catalog, String schema, String[] tableTypes) {
        List<String> names = new ArrayList<String>();
        // Without a dataset name no listing request is made and the list stays empty.
        if (schema != null) {
            String project = catalog == null ? platform.getDefaultCatalog() : catalog;
            for (com.google.cloud.bigquery.Table table : client()
                    .listTables(com.google.cloud.bigquery.DatasetId.of(project, schema)).iterateAll()) {
                names.add(table.getTableId().getTable());
            }
        }
        return names;
    }

    public List<String> getColumnNames(String catalog, String schema, String tableName) {
        List<String> names = new ArrayList<String>();
        // Names come from a full metadata read of the table; a missing table gives an empty list.
        Table table = readTable(catalog, schema, tableName);
        if (table != null) {
            for (Column column : table.getColumns()) {
                names.add(column.getName());
            }
        }
        return names;
    }

    public List<Trigger> getTriggers(String catalog, String schema, String tableName) {
        // Empty lists rather than null let callers iterate the result without a null check.
        return new ArrayList<Trigger>();
    }

    public Trigger getTriggerFor(Table table, String name) {
        return null;
    }

    public Collection<ForeignKey> getExportedKeys(Table table) {
        return new ArrayList<ForeignKey>();
    }

    public List<TableRow> getExportedForeignTableRows(ISqlTransaction transaction, List<TableRow> tableRows,
            Set<TableRow> visited, BinaryEncoding encoding) {
        return new ArrayList<TableRow>();
    }

    public List<TableRow> getImportedForeignTableRows(List<TableRow> tableRows, Set<TableRow> visited,
            BinaryEncoding encoding) {
        return new ArrayList<TableRow>();
    }
}
