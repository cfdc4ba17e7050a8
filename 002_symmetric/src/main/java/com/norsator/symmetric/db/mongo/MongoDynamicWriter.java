/*
 * Applies replicated inserts, updates and deletes to MongoDB one row at a time. Rows for
 * SymmetricDS's own tables go through the inherited SQL-based writer; rows for other tables become
 * single-document calls on the collection chosen in start(Table). start(Batch) must run before
 * start(Table), because it creates the client that start(Table) uses, and end(Batch) closes that
 * client. prepare, prepareAndExecute and execute are bypassed for non-SymmetricDS tables, so no
 * SQL runs for them.
 */
package com.norsator.symmetric.db.mongo;

import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoDatabase;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.Updates;
import com.mongodb.client.result.UpdateResult;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.bson.Document;
import org.bson.conversions.Bson;
import org.norsator.db.model.Table;
import org.norsator.db.platform.IDatabasePlatform;
import org.norsator.symmetric.io.data.Batch;
import org.norsator.symmetric.io.data.CsvData;
import org.norsator.symmetric.io.data.writer.DatabaseWriterSettings;
import org.norsator.symmetric.io.data.writer.DynamicDefaultDatabaseWriter;
import org.norsator.symmetric.io.data.writer.IDatabaseWriterConflictResolver;

public class MongoDynamicWriter extends DynamicDefaultDatabaseWriter {

    MongoClient client = null;
    MongoDatabase database = null;
    MongoCollection<Document> collection = null;

    public MongoDynamicWriter(IDatabasePlatform symmetricPlatform, IDatabasePlatform targetPlatform, String prefix,
            IDatabaseWriterConflictResolver conflictResolver, DatabaseWriterSettings settings) {
        super(symmetricPlatform, targetPlatform, prefix, conflictResolver, settings);
    }

    @Override
    protected Table lookupTableAtTarget(Table sourceTable) {
        // Non-SymmetricDS tables are not looked up at the target; the incoming definition is used
        // as it is, and a null source table is returned as null.
        if (sourceTable != null && isSymmetricTable(sourceTable.getName())) {
            return super.lookupTableAtTarget(sourceTable);
        } else {
            return sourceTable;
        }
    }
    
    @Override
    public boolean start(Table table) {
        
        database = client.getDatabase(
                table.getCatalog() == null 
                    ? ((MongoDatabasePlatform)targetPlatform).getDefaultCatalog()
                    : table.getCatalog());
        collection = database.getCollection(table.getName());

        return super.start(table);
    }

    @Override
    public void start(Batch batch) {
        super.start(batch);
        // A new client for each batch replaces any earlier one; start(Table) reads this field.
        client = ((MongoDatabasePlatform)targetPlatform).getClient(true);
    }

    /**
     * Overrides the inherited behavior with no action, for SymmetricDS tables as well.
     */
    protected void allowInsertIntoAutoIncrementColumns(boolean value, Table table) {
    }

    @Override
    protected LoadStatus insert(CsvData data) {

        if (isSymmetricTable(targetTable != null ? targetTable.getName() : "")) {
            
            return super.insert(data);
        
        } else {
    
            // Every column of the row becomes a field holding its string value, in column order,
            // because LinkedHashMap keeps insertion order.
            Map<String, String> columnValues = data.toColumnNameValuePairs(targetTable.getColumnNames(), CsvData.ROW_DATA);
            Map<String, Object> newMap = columnValues.entrySet().stream()
                    .collect(LinkedHashMap<String, Object>::new,
                            (map, entry) -> map.put((String) entry.getKey(), (Object) entry.getValue()),
                            Map::putAll);
    
            Document document = new Document(newMap);
            
            // Any exception from the driver, such as a duplicate key, propagates; SUCCESS is
            // returned only after insertOne returns.
            collection.insertOne(document);
            return LoadStatus.SUCCESS;
        }
    }

    @Override
    protected LoadStatus update(CsvData data, boolean applyChangesOnly, boolean useConflictDetection) {
        
        if (isSymmetricTable(targetTable != null ? targetTable.getName() : "")) {
            
            return super.update(data, applyChangesOnly, useConflictDetection);
        
        } else {

            Bson updateOperation = null;

            // Every column of the row is set, key columns included; applyChangesOnly and
            // useConflictDetection are not read on this path.
            Map<String, String> columnValues = data.toColumnNameValuePairs(targetTable.getColumnNames(), CsvData.ROW_DATA);

            for (Map.Entry<String, String> entry : columnValues.entrySet()) {
                // Builds one $set per column and nests them: columns a, b and c give
                // combine(combine(set(a), set(b)), set(c)).
                updateOperation = updateOperation == null
                        ? Updates.set(entry.getKey(), entry.getValue())
                        : Updates.combine(updateOperation, Updates.set(entry.getKey(), entry.getValue()));
            }

            // updateOne changes only the first document that matches every key column.
            UpdateResult updateResult = collection.updateOne(buildKeyFilter(data), updateOperation);

            // Matched documents count, even when their values already equal the new ones. No match
            // returns CONFLICT.
            return updateResult.getMatchedCount() > 0
                    ? LoadStatus.SUCCESS
                    : LoadStatus.CONFLICT;
        
        }
    }

    @Override
    protected LoadStatus delete(CsvData data, boolean useConflictDetection) {

        if (isSymmetricTable(targetTable != null ? targetTable.getName() : "")) {
            
            return super.delete(data, useConflictDetection);
        
        } else {

            // Removes at most one matching document and returns SUCCESS even when nothing matched.
            collection.deleteOne(buildKeyFilter(data));

            return LoadStatus.SUCCESS;

        }
    }

    /**
     * ANDs one equality filter per key column of the target table: keys id=7 and region=EU give
     * and(eq(id, "7"), eq(region, "EU")). Values stay strings, so they match fields stored as
     * strings.
     */
    protected Bson buildKeyFilter(CsvData data) {

        List<Bson> pkFilters = new ArrayList<>();

        Map<String, String> keyValues = data.toKeyColumnValuePairs(targetTable);

        for (Map.Entry<String, String> entry : keyValues.entrySet()) {
            pkFilters.add(Filters.eq(entry.getKey(), entry.getValue()));
        }
        return Filters.and(pkFilters);

    }

    @Override
    protected void prepare() {
        if (isSymmetricTable(targetTable != null ? targetTable.getName() : "")) {
            super.prepare();
        }
    }

    @Override
    public int prepareAndExecute(String sql, CsvData data) {
        if (isSymmetricTable(targetTable != null ? targetTable.getName() : "")) {
            return super.prepareAndExecute(sql, data);
        }
        // Returns 1 as the row count without executing anything.
        return 1;
    }

    @Override
    protected int execute(CsvData data, String[] values) {
        if (isSymmetricTable(targetTable != null ? targetTable.getName() : "")) {
            return super.execute(data, values);
        }
        return 1;
    }

    @Override
    public void end(Batch batch, boolean inError) {
        super.end(batch, inError);
        // The client is closed only after the inherited end work has run.
        client.close();
    }
}
