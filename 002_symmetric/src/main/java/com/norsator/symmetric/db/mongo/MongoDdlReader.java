/*
 * Reads table metadata from MongoDB for the platform. Tables are inferred from the first document
 * of a collection, catalogs are database names and table names are collection names. A null
 * catalog means the platform's default database. Each reading method opens its own client through
 * getClient(true) and closes it before returning. Catalog names are cached in a field after the
 * first call, while table names are read again on every call.
 */
package com.norsator.symmetric.db.mongo;

import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoCursor;
import com.mongodb.client.MongoDatabase;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.bson.Document;
import org.norsator.db.model.Column;
import org.norsator.db.model.Database;
import org.norsator.db.model.ForeignKey;
import org.norsator.db.model.Table;
import org.norsator.db.model.Trigger;
import org.norsator.db.platform.IDdlReader;
import org.norsator.db.sql.ISqlTransaction;
import org.norsator.db.util.BinaryEncoding;
import org.norsator.db.util.TableRow;

public class MongoDdlReader implements IDdlReader {
    protected MongoDatabasePlatform platform;
    protected String defaultDatabase;
    /**
     * Filled by the first getCatalogNames call and returned on later calls without asking the
     * server again.
     */
    protected List<String> catalogNames;
    /**
     * Replaced by a new list on each getTableNames call, and that same list is returned to the
     * caller.
     */
    protected List<String> tableNames;

    public MongoDdlReader(MongoDatabasePlatform platform, String defaultDatabase) {
        this.platform = platform;
        this.defaultDatabase = defaultDatabase;
    }
    
    public Database readTables(String catalog, String schema, String[] tableTypes) {
        return null;
    }
    
    /**
     * Builds the table from the keys of the first document in the collection;
     * every column is typed as VARCHAR.
     */
    @Override
    public Table readTable(String catalog, String schema, String tableName) {
        MongoClient mongoClient = platform.getClient(true);
        try {
            MongoDatabase mongoDatabase = mongoClient.getDatabase(catalog == null ? defaultDatabase : catalog);
            MongoCollection<Document> collection = mongoDatabase.getCollection(tableName);
            // Only the first document is read, so fields found only in later documents do not
            // become columns; an empty collection gives a null table.
            Document document = collection.find().first();
            
            if (document != null) {  
                Table table = new Table();
                table.setName(tableName);
                // The catalog is stored as passed, so it stays null when the default database was
                // used.
                table.setCatalog(catalog);
                document.keySet().forEach(key -> {
                    // _id is skipped unless the platform uses Mongo ids. Example: with keys _id,
                    // name and age and the flag off, name and age become columns and both are
                    // primary keys; with the flag on, all three become columns and _id is the only
                    // primary key.
                    if(!key.equals("_id") || platform.isUseMongoIds()) {
                        Column column = new Column();
                        column.setName(key);
                        if(platform.isUseMongoIds()) {
                            if(key.equals("_id"))
                                column.setPrimaryKey(true);
                            else
                                column.setPrimaryKey(false);
                        } else {
                            column.setPrimaryKey(true);
                        }
                        // The type is fixed whatever the BSON value is, so numbers and nested
                        // documents also become this type.
                        column.setTypeCode(12);
                        table.addColumn(column);
                    }
                });
                return table;
            }

            return null;
        } finally {
            // The client came from getClient(true) for this call only, and it is closed on every
            // path.
            mongoClient.close();
        }
    }
    
    public List<String> getTableTypes() {
        return null;
    }

    @Override
    public List<String> getCatalogNames() {
        // Null means not loaded yet; an empty result from a server with no databases is still
        // cached.
        if (catalogNames == null) {
            catalogNames = new ArrayList<>();
            MongoClient mongoClient = platform.getClient(true);
            try {
                MongoCursor<String> mongoCursor = mongoClient.listDatabaseNames().iterator();
                while (mongoCursor != null && mongoCursor.hasNext()) {
                    catalogNames.add(mongoCursor.next());
                }
            } finally {
                mongoClient.close();
            }
        }
        return catalogNames;
    }

    @Override
    public List<String> getSchemaNames(String catalog) {
        return new ArrayList<String>();
    }

    @Override
    public List<String> getTableNames(String catalog, String schema, String[] tableTypes) {
        tableNames = new ArrayList<>();
        MongoClient mongoClient = platform.getClient(true);
        try {
            // Same null-catalog rule as readTable.
            MongoDatabase mongoDatabase = mongoClient.getDatabase(catalog == null ? defaultDatabase : catalog);
            MongoCursor<String> mongoCursor = mongoDatabase.listCollectionNames().iterator();
            while (mongoCursor != null && mongoCursor.hasNext()) {
                tableNames.add(mongoCursor.next());
            }
        } finally {
            mongoClient.close();
        }
        return tableNames;
    }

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

    public List<TableRow> getExportedForeignTableRows(ISqlTransaction transaction, List<TableRow> tableRows,
            Set<TableRow> visited, BinaryEncoding encoding) {
        return null;
    }

    public List<TableRow> getImportedForeignTableRows(List<TableRow> tableRows, Set<TableRow> visited,
            BinaryEncoding encoding) {
        return null;
    }
}
