/*
 * Answers every schema question about an OpenSearch target with nothing: no tables, names,
 * triggers or foreign-key rows. Methods that return lists give a new empty ArrayList on each call,
 * and single lookups return null, so callers must handle a missing table or trigger.
 */
package com.norsator.symmetric.db.opensearch;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.norsator.db.model.Database;
import org.norsator.db.model.ForeignKey;
import org.norsator.db.model.Table;
import org.norsator.db.model.Trigger;
import org.norsator.db.platform.IDdlReader;
import org.norsator.db.sql.ISqlTransaction;
import org.norsator.db.util.BinaryEncoding;
import org.norsator.db.util.TableRow;

/**
 * The DDL reader of the OpenSearch platform. OpenSearch indexes have no tables to read: the writer builds what it
 * sends from the source table's definition, so every lookup finds nothing.
 */
public class OpenSearchDdlReader implements IDdlReader {

    protected OpenSearchPlatform platform;

    public OpenSearchDdlReader(OpenSearchPlatform platform) {
        this.platform = platform;
    }

    /**
     * Returns an empty Database rather than null, so callers can walk it without a check.
     */
    public Database readTables(String catalog, String schema, String[] tableTypes) {
        return new Database();
    }

    public Table readTable(String catalog, String schema, String tableName) {
        // Null means not found, and no table name is ever found here.
        return null;
    }

    public List<String> getTableTypes() {
        // Empty, so no table type is ever offered for filtering.
        return new ArrayList<String>();
    }

    public List<String> getCatalogNames() {
        return new ArrayList<String>();
    }

    public List<String> getSchemaNames(String catalog) {
        return new ArrayList<String>();
    }

    public List<String> getTableNames(String catalog, String schema, String[] tableTypes) {
        return new ArrayList<String>();
    }

    public List<String> getColumnNames(String catalog, String schema, String tableName) {
        return new ArrayList<String>();
    }

    public List<Trigger> getTriggers(String catalog, String schema, String tableName) {
        // OpenSearch has no triggers, so none are listed.
        return new ArrayList<Trigger>();
    }

    public Trigger getTriggerFor(Table table, String name) {
        // Null for any name, since no trigger exists.
        return null;
    }

    public Collection<ForeignKey> getExportedKeys(Table table) {
        // Without foreign keys, no table is referenced by another.
        return new ArrayList<ForeignKey>();
    }

    public List<TableRow> getExportedForeignTableRows(ISqlTransaction transaction, List<TableRow> tableRows,
            Set<TableRow> visited, BinaryEncoding encoding) {
        // Gathers no related rows; the visited set is left as it was.
        return new ArrayList<TableRow>();
    }

    public List<TableRow> getImportedForeignTableRows(List<TableRow> tableRows, Set<TableRow> visited,
            BinaryEncoding encoding) {
        // Likewise returns no parent rows for the given rows.
        return new ArrayList<TableRow>();
    }
}
