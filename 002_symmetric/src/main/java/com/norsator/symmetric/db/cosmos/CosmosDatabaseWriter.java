/*
 * Applies each replicated insert, update and delete directly to a Cosmos container one item at a
 * time, and hands rows of the replication system's own tables back to the inherited default
 * writer. start(Batch) takes the platform's cached client. start(Table) resolves the database,
 * container and partition key field, which every row operation then uses until the next table
 * starts. Rows become maps of column name to value, and when an update or delete lacks an "id"
 * column, resolveId tries to fill it in by querying on the partition key value.
 */
package com.norsator.symmetric.db.cosmos;

import com.azure.cosmos.CosmosClient;
import com.azure.cosmos.CosmosContainer;
import com.azure.cosmos.CosmosDatabase;
import com.azure.cosmos.models.CosmosItemRequestOptions;
import com.azure.cosmos.models.CosmosQueryRequestOptions;
import com.azure.cosmos.models.PartitionKey;
import com.azure.cosmos.models.SqlParameter;
import com.azure.cosmos.models.SqlQuerySpec;
import com.azure.cosmos.util.CosmosPagedIterable;

import java.util.Iterator;
import java.util.Map;
import java.util.stream.Collectors;

import org.norsator.db.model.Table;
import org.norsator.db.platform.IDatabasePlatform;
import org.norsator.symmetric.io.data.Batch;
import org.norsator.symmetric.io.data.CsvData;
import org.norsator.symmetric.io.data.writer.DatabaseWriterSettings;
import org.norsator.symmetric.io.data.writer.DynamicDefaultDatabaseWriter;
import org.norsator.symmetric.io.data.writer.IDatabaseWriterConflictResolver;

public class CosmosDatabaseWriter extends DynamicDefaultDatabaseWriter {
    protected CosmosClient client = null;
    protected CosmosContainer container = null;
    protected CosmosDatabase database = null;
    protected String partitionKeyField = null;

    public CosmosDatabaseWriter(IDatabasePlatform symmetricPlatform, IDatabasePlatform targetPlatform,
            String prefix, IDatabaseWriterConflictResolver conflictResolver, DatabaseWriterSettings settings) {
        super(symmetricPlatform, targetPlatform, prefix, conflictResolver, settings);
    }

    @Override
    public void start(Batch batch) {
        super.start(batch);
        // false reuses the platform's cached client rather than building one per batch.
        client = ((CosmosPlatform)targetPlatform).getCosmosClient(false);
    }

    @Override
    public boolean start(Table table) {
        if (isSymmetricTable(table != null ? table.getName() : "")) {
            return super.start(table);
        }
        // A missing catalog falls back to the platform's default database; here the container name
        // keeps its case.
        database = client.getDatabase(table.getCatalog() == null ? 
            ((CosmosPlatform) targetPlatform).getDefaultCatalog() : 
                table.getCatalog());
        container = database.getContainer(table.getName());
        // When this is null, the row operations call the overloads that take no PartitionKey.
        partitionKeyField = CosmosHelper.getPartitionKeyPath(container, null);
        return super.start(table);
    }

    @Override
    protected LoadStatus insert(CsvData data) {
        if (isSymmetricTable(targetTable != null ? targetTable.getName() : "")) {
            return super.insert(data);
        }
        Map<String, Object> dataMap = toRowDataMap(data);
        if (partitionKeyField != null) {
            // The partition key value is read from the row itself, so the row must carry the
            // column named by partitionKeyField.
            container.createItem(dataMap, new PartitionKey(
                    dataMap.get(partitionKeyField)), new CosmosItemRequestOptions()); 
        } else {
            container.createItem(dataMap, new CosmosItemRequestOptions());
        }
        return LoadStatus.SUCCESS;
    }

    @Override
    protected LoadStatus update(CsvData data, boolean applyChangesOnly, boolean useConflictDetection) {
        if (isSymmetricTable(targetTable != null ? targetTable.getName() : "")) {
            return super.update(data, applyChangesOnly, useConflictDetection);
        }
        Map<String, Object> dataMap = toRowDataMap(data); 
        // A row without its own "id" gets one looked up, so the upsert targets the existing
        // document with that key value.
        if (dataMap != null && !dataMap.containsKey("id")) {
            resolveId(dataMap);
        }
        if (partitionKeyField != null) {
            container.upsertItem(dataMap, new PartitionKey(
                    dataMap.get(partitionKeyField)), new CosmosItemRequestOptions());
        } else {
            container.upsertItem(dataMap, new CosmosItemRequestOptions());
        }
        return LoadStatus.SUCCESS;
    }

    @Override
    protected LoadStatus delete(CsvData data, boolean useConflictDetection) {
        if (isSymmetricTable(targetTable != null ? targetTable.getName() : "")) {
            return super.delete(data, useConflictDetection);
        }
        // Deletes use the old row image, the values the row had before the change.
        Map<String, Object> deleteMap = toOldDataMap(data);
        if (deleteMap != null && !deleteMap.containsKey("id")) {
            resolveId(deleteMap);
        }
        if (partitionKeyField != null) {
            // The id is cast to String; it is null when resolveId found no single match.
            String id = (String)deleteMap.get("id");
            container.deleteItem(id, new PartitionKey(
                    deleteMap.get(partitionKeyField)), new CosmosItemRequestOptions());
        } else {
            // With no partition key field, the whole old-data map is passed as the item to delete.
            container.deleteItem(toOldDataMap(data), new CosmosItemRequestOptions());
        }
        return LoadStatus.SUCCESS;
    }

    // Looks up the document id by the partition key value
    protected void resolveId(Map<String, Object> dataMap) {
        // The value is bound as a parameter and always sent as a string, so a missing value
        // becomes the text "null".
        String sql = "select * from c where c." + partitionKeyField + " = @value";
        SqlQuerySpec querySpec = new SqlQuerySpec(sql,
                new SqlParameter("@value", String.valueOf(dataMap.get(partitionKeyField))));
        CosmosPagedIterable<Object> items = container.queryItems(querySpec, new CosmosQueryRequestOptions(), Object.class);
        Iterator<Object> iterator = items.iterator();
        // The id is kept only when exactly one document matches. Otherwise "id" stays unset.
        Object resolvedId = null;
        int matches = 0;
        // Two results are enough to tell one match from several, so the loop stops reading there.
        while (iterator.hasNext() && matches < 2) {
            Object id = iterator.next();
            resolvedId = ((Map<String, Object>)id).get("id");
            matches++;
        }
        if (matches == 1) {
            dataMap.put("id", resolvedId);
        }
    }
    
    protected String getPrimaryKeyValue(CsvData data) {
        // Only the first value in the map's iteration order is returned, so the other columns of a
        // multi-column key are ignored; null when there are no key values.
        Map<String, String> pkValues =  data.toKeyColumnValuePairs(targetTable);
        if (pkValues != null && pkValues.size() > 0) {
            return pkValues.values().iterator().next();
        } {
            return null;
        }
    }
    
    protected Map<String, Object> toOldDataMap(CsvData data) {
        // Copies the String-valued pairs of the old row image into the Object-valued map that the
        // Cosmos calls take.
        Map<String, Object> newMap = data.toColumnNameValuePairs(targetTable.getColumnNames(), CsvData.OLD_DATA)
            .entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey, e -> e.getValue()));  
        return newMap;
    }

    protected Map<String, Object> toRowDataMap(CsvData data) {
        // Same conversion for the new row image, used by insert and update.
        Map<String, Object> newMap = data.toColumnNameValuePairs(targetTable.getColumnNames(), CsvData.ROW_DATA)
            .entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey, e -> e.getValue()));  
        return newMap;
    }
}
