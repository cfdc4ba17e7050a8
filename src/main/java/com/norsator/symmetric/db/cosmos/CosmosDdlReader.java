/*
 * Describes Cosmos containers as relational tables by sampling documents, and lists the account's
 * databases as catalog names. Both querying methods take their client from the shared platform, so
 * the platform must be able to supply one before either is called. readTable resolves a null
 * catalog to the default database, opens the container named by the table, and turns the top-level
 * field names of one returned document into columns. When the query yields no document, the caller
 * gets null rather than an empty table.
 */
package com.norsator.symmetric.db.cosmos;

import com.azure.cosmos.CosmosClient;
import com.azure.cosmos.CosmosContainer;
import com.azure.cosmos.CosmosDatabase;
import com.azure.cosmos.models.CosmosDatabaseProperties;
import com.azure.cosmos.models.CosmosQueryRequestOptions;
import com.azure.cosmos.util.CosmosPagedIterable;
import com.fasterxml.jackson.databind.JsonNode;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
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
 * Only readTable and getCatalogNames query Cosmos; every other lookup returns null.
 */
public class CosmosDdlReader implements IDdlReader {
    /**
     * Supplies the Cosmos client shared by readTable and getCatalogNames.
     */
    protected CosmosPlatform platform;
    /**
     * Database name that readTable falls back to when its catalog argument is null.
     */
    protected String defaultDatabase;

    public CosmosDdlReader(CosmosPlatform cosmosPlatform, String defaultDatabase) {
        this.platform = cosmosPlatform;
        this.defaultDatabase = defaultDatabase;
    }

    public Database readTables(String catalog, String schema, String[] tableTypes) {
        return null;
    }

    @Override
    public Table readTable(String catalog, String schema, String tableName) {
        // Uses the platform's cached client, so no client is built and left open on each read.
        CosmosClient cosmosClient = this.platform.getCosmosClient(false);
        // For example, readTable(null, null, "orders") opens the container "orders" in
        // defaultDatabase, while the schema argument is never used.
        CosmosDatabase database = cosmosClient.getDatabase(catalog == null ? defaultDatabase : catalog);
        if (database != null) {
            Table table = new Table();
            table.setName(tableName);
            // The catalog is set to the argument as given, even when it is null and the default
            // database was used for the lookup.
            table.setCatalog(catalog);
            CosmosContainer container = database.getContainer(tableName);
            // TOP 1 samples a single document, so the columns reflect only that document's
            // top-level fields, and fields that appear only in other documents are not seen.
            CosmosPagedIterable<JsonNode> items = container.
                queryItems("SELECT TOP 1 * FROM c", new CosmosQueryRequestOptions(), JsonNode.class);
            // Each iterator() call starts a fresh iteration, so the hasNext check here and the
            // next() below both look at the first result.
            if (items != null && items.iterator().hasNext()) {
                JsonNode jsonNodes = items.iterator().next();
                // For example, {"id":"7","name":"a","_ts":1} yields the columns id, which is the
                // key, and name; a nested object becomes one column named by its top-level field.
                Iterator<String> namesIterator = jsonNodes.fieldNames();
                while (namesIterator.hasNext()) {
                    Column column = new Column(namesIterator.next());
                    // Fields starting with "_" are Cosmos system properties and are left out of
                    // the table.
                    if (!column.getName().startsWith("_")) {
                        // Every column is typed VARCHAR. Only "id" becomes the primary key.
                        column.setJdbcTypeCode(Types.VARCHAR);
                        column.setMappedTypeCode(Types.VARCHAR);
                        if (column.getName().equals("id")) {
                            column.setPrimaryKey(true);
                        }
                        table.addColumn(column);
                    }
                }
            } else {
                // An empty container gives null instead of a table with no columns.
                return null;
            }
            return table;
        } else {
            return null;
        }
        
    }

    public List<String> getTableTypes() {
        return null;
    }

    @Override
    public List<String> getCatalogNames() {
        // Uses the platform's cached client instead of building a new one.
        CosmosClient cosmosClient = this.platform.getCosmosClient(false);
        List<String> databases = new ArrayList<> ();
        // readAllDatabases pages through every database in the account, and the ids are added in
        // the order they are returned.
        for (CosmosDatabaseProperties properties : cosmosClient.readAllDatabases()) {
            databases.add(properties.getId());
        }
        return databases;
    }

    @Override
    public List<String> getSchemaNames(String catalog) {
        return null;
    }

    @Override
    public List<String> getTableNames(String catalog, String schema, String[] tableTypes) {
        return null;
    }

    /**
     * Column names are available through readTable, whose returned Table holds the sampled fields.
     */
    public List<String> getColumnNames(String catalog, String schema, String tableName) {
        return null;
    }

    public List<Trigger> getTriggers(String catalog, String schema, String tableName) {
        return null;
    }

    @Override
    public Trigger getTriggerFor(Table table, String name) {
        return null;
    }

    public Collection<ForeignKey> getExportedKeys(Table table) {
        return null;
    }

    /**
     * All arguments are ignored here.
     */
    public List<TableRow> getExportedForeignTableRows(ISqlTransaction transaction, List<TableRow> tableRows,
            Set<TableRow> visited, BinaryEncoding encoding) {
        return null;
    }

    public List<TableRow> getImportedForeignTableRows(List<TableRow> tableRows, Set<TableRow> visited,
            BinaryEncoding encoding) {
        return null;
    }
}
