/*
 * Writes replicated changes into Azure Cosmos DB containers instead of SQL tables. Each batch
 * takes a client from the platform, and each table start picks the database (the table's catalog
 * or the platform default), the container named after the table, and that container's partition
 * key path. Inserts create items, updates upsert them and deletes remove them, using maps of
 * column name to value; the engine's own tables go to the default SQL writer. Rows the hierarchy
 * helper claims for a table group are held back and written at batch end as nested documents built
 * from their parent and child tree. The database, container and partitionKeyPath fields are shared
 * state: start(Table) sets them, and end(Batch, boolean) overwrites them for each hierarchy.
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
import com.norsator.symmetric.io.CsvDataToJsonHelper;
import com.norsator.symmetric.console.model.TableGroupHier;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.Strings;
import org.norsator.db.model.Table;
import org.norsator.db.platform.IDatabasePlatform;
import org.norsator.symmetric.io.data.Batch;
import org.norsator.symmetric.io.data.CsvData;
import org.norsator.symmetric.io.data.DataEventType;
import org.norsator.symmetric.io.data.transform.CsvDataHier;
import org.norsator.symmetric.io.data.writer.AbstractDatabaseWriter;
import org.norsator.symmetric.io.data.writer.DatabaseWriterSettings;
import org.norsator.symmetric.io.data.writer.DynamicDefaultDatabaseWriter;
import org.norsator.symmetric.io.data.writer.IDatabaseWriterConflictResolver;

public class CosmosDataWriter extends DynamicDefaultDatabaseWriter {
    
    protected CosmosClient client = null;
    protected CosmosContainer container = null;
    protected CosmosDatabase database = null;
    /**
     * Property read from each row map to build the PartitionKey; null when the container reports
     * none, in which case the overloads without a partition key are used.
     */
    protected String partitionKeyPath = null;
    /**
     * Keyed by the lower-case fully qualified table name, as the lookup in buildHierarchyMap
     * shows; passed on to the helper as well.
     */
    protected Map<String, List<TableGroupHier>> tableGroupHiers;
    /**
     * Decides which rows belong to a hierarchy and collects them so that end(Batch, boolean) can
     * write them as documents.
     */
    protected CsvDataToJsonHelper hierTracker;

    public CosmosDataWriter(IDatabasePlatform symmetricPlatform, IDatabasePlatform targetPlatform, String tablePrefix, IDatabaseWriterConflictResolver conflictResolver, DatabaseWriterSettings settings, Map<String, List<TableGroupHier>> tableGroupHierMap) {
        super(symmetricPlatform, targetPlatform, tablePrefix, conflictResolver, settings);
        tableGroupHiers = tableGroupHierMap;
        hierTracker = new CsvDataToJsonHelper(tableGroupHierMap);
    }
    
    @Override
    public void start(Batch batch) {
        super.start(batch);
        client = ((CosmosPlatform) targetPlatform).getCosmosClient(false);
    }

    @Override
    public boolean start(Table table) {
        // Called before the engine-table check, so the helper is told about every table, the
        // engine's own included.
        hierTracker.start(table);
        if (isSymmetricTable(table)) {
            return super.start(table);
        }

        // A table with no catalog falls back to the platform's default catalog as the database
        // name.
        database = client.getDatabase(
            table.getCatalog() == null 
            ? ((CosmosPlatform) targetPlatform).getDefaultCatalog() 
            : table.getCatalog()
        );
        container = database.getContainer(table.getName());
        partitionKeyPath = CosmosUtils.getPartionKey(container, null);
        return super.start(table);
    }

    @Override
    protected LoadStatus insert(CsvData data) {
        // True means the row was held back as part of a hierarchy; it is written in end(Batch,
        // boolean), not here.
        if (hierTracker.processAsGroup(data)) {
            return LoadStatus.SUCCESS; // written as part of its hierarchy in end()
        }

        if (isSymmetricTable(targetTable)) {
            return super.insert(data);
        }

        Map<String, Object> dataMap = getRowDataMap(data);
        // The partition key value is taken from the row map under the same name as the path, so
        // the path must match a column name.
        if (partitionKeyPath != null) {
            container.createItem(dataMap, new PartitionKey(dataMap.get(partitionKeyPath)), new CosmosItemRequestOptions());
        } else {
            container.createItem(dataMap, new CosmosItemRequestOptions());
        }
        
        return LoadStatus.SUCCESS;
    }

    @Override
    protected LoadStatus update(CsvData data, boolean applyChangesOnly, boolean useConflictDetection) {
        if (hierTracker.processAsGroup(data)) {
            return LoadStatus.SUCCESS; // written as part of its hierarchy in end()
        }

        if (isSymmetricTable(targetTable)) {
            return super.update(data, applyChangesOnly, useConflictDetection);
        }

        Map<String, Object> dataMap = getRowDataMap(data);
        // Without an id column, the id is looked up by the partition key value; if that lookup
        // finds none, the map is upserted as it is.
        if (dataMap != null && !dataMap.containsKey("id")) {
            resolveItemId(dataMap);
        }
        if (partitionKeyPath != null) {
            container.upsertItem(dataMap, new PartitionKey(dataMap.get(partitionKeyPath)), new CosmosItemRequestOptions());
        } else {
            container.upsertItem(dataMap, new CosmosItemRequestOptions());
        }
        
        return LoadStatus.SUCCESS;
    }

    @Override
    protected LoadStatus delete(CsvData data, boolean useConflictDetection) {
        if (hierTracker.processAsGroup(data)) {
            return LoadStatus.SUCCESS; // written as part of its hierarchy in end()
        }

        if (isSymmetricTable(targetTable)) {
            return super.delete(data, useConflictDetection);
        }

        Map<String, Object> deleteMap = getOldDataMap(data);
        if (deleteMap != null && !deleteMap.containsKey("id")) {
            resolveItemId(deleteMap);
        }
        if (partitionKeyPath != null) {
            // Deleting by id needs the id as a String, which must come from the old data or from
            // resolveItemId.
            String id = (String) deleteMap.get("id");
            container.deleteItem(id, new PartitionKey(deleteMap.get(partitionKeyPath)), new CosmosItemRequestOptions());
        } else {
            container.deleteItem(getOldDataMap(data), new CosmosItemRequestOptions());
        }
        
        return LoadStatus.SUCCESS;
    }

    protected void resolveItemId(Map<String, Object> dataMap) {
        // The partition key path is joined into the query as a property name, while the value is
        // sent as the @value parameter.
        SqlQuerySpec sql = new SqlQuerySpec("select * from c where c." + partitionKeyPath + " = @value",
                new SqlParameter("@value", dataMap.get(partitionKeyPath)));
        CosmosPagedIterable<Object> items = container.queryItems(sql, new CosmosQueryRequestOptions(), Object.class);
        Iterator<Object> iterator = items.iterator();
        // The id is kept only when exactly one item matches. Otherwise the map is left without an
        // id.
        Object resolvedId = null;
        int matches = 0;
        // Reading stops at two items, which is enough to tell one match from many. For example,
        // with three matching items the loop reads two, matches becomes 2 and no id is set.
        while (iterator.hasNext() && matches < 2) {
            Object id = iterator.next();
            // Items are read as Object and then cast to Map to get their id.
            resolvedId = ((Map<?, ?>) id).get("id");
            matches++;
        }
        if (matches == 1) {
            dataMap.put("id", resolvedId);
        }
    }

    protected String getPrimaryKeyValue(CsvData data) {
        // With a compound key this returns only the first value in the map's iteration order.
        Map<String, String> pkValues = data.toKeyColumnValuePairs(targetTable);
        if (pkValues != null && pkValues.size() > 0) {
            return pkValues.values().iterator().next();
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    protected Map<String, Object> getOldDataMap(CsvData data) {
        // Converts the String values to a Map<String, Object>. Collectors.toMap throws a
        // NullPointerException on a null value, so every column value here must be non-null.
        Map<String, Object> newMap = data.toColumnNameValuePairs(targetTable.getColumnNames(), CsvData.OLD_DATA).entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey, e -> e.getValue()));
        return newMap;
    }

    @SuppressWarnings("unchecked")
    protected Map<String, Object> getRowDataMap(CsvData data) {
        Map<String, Object> newMap = data.toColumnNameValuePairs(targetTable.getColumnNames(), CsvData.ROW_DATA).entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey, e -> e.getValue()));
        return newMap;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void end(Batch batch, boolean inError) {
        // Each entry is a root of a hierarchy gathered during the batch. Its catalog and table
        // choose the database and container, which replace the ones set by start(Table).
        for (CsvDataHier hier : hierTracker.getChanges()) {
            database = client.getDatabase(
                hier.getCatalog() == null
                ? ((CosmosPlatform) targetPlatform).getDefaultCatalog()
                : hier.getCatalog()
            );
            container = database.getContainer(hier.getTable());
            partitionKeyPath = CosmosUtils.getPartionKey(container, null);
            Map<String, Object> dataMap = buildHierarchyMap(hier, null);
            DataEventType eventType = hier.getCsvData().getDataEventType();
            // Inserts create the nested document, and updates resolve the id if needed before
            // upserting. Deletes write nothing here.
            if (eventType.equals(DataEventType.INSERT)) {
                if (partitionKeyPath != null) {
                    container.createItem(dataMap, new PartitionKey(dataMap.get(partitionKeyPath)), new CosmosItemRequestOptions());
                } else {
                    container.createItem(dataMap, new CosmosItemRequestOptions());
                }
            } else if (eventType.equals(DataEventType.UPDATE)) {
                if (dataMap != null && !dataMap.containsKey("id")) {
                    resolveItemId(dataMap);
                }
                if (partitionKeyPath != null) {
                    container.upsertItem(dataMap, new PartitionKey(dataMap.get(partitionKeyPath)), new CosmosItemRequestOptions());
                } else {
                    container.upsertItem(dataMap, new CosmosItemRequestOptions());
                }
            } else if (eventType.equals(DataEventType.DELETE)) {

            }
        }
        // Runs only after every held-back hierarchy has been written.
        super.end(batch, inError);
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> buildHierarchyMap(CsvDataHier hier, Table parentTable) {
        Map<String, Object> dataMap = new HashMap<>();

        Table table = null;
        // Finds the target table whose catalog, schema and name match the node, ignoring case;
        // Strings.CI.equals treats two nulls as equal.
        for (Table targetTable : targetTables.values()) {
            if (Strings.CI.equals(targetTable.getCatalog(), hier.getCatalog()) &&
                Strings.CI.equals(targetTable.getSchema(), hier.getSchema()) && 
                Strings.CI.equals(targetTable.getName(), hier.getTable())) {
                    table = targetTable;
                    break;
            }
        }

        DataEventType eventType = hier.getCsvData().getDataEventType();
        boolean isInsert = false, isUpdate = false, isDelete = false;
        // With no event type, the type is inferred from the data present. Old data only means
        // delete, new data only means insert, and both mean update.
        if (eventType != null) {
            isInsert = eventType.equals(DataEventType.INSERT);
            isUpdate = eventType.equals(DataEventType.UPDATE);
            isDelete = eventType.equals(DataEventType.DELETE);
        } else {
            String oldData = hier.getCsvData().getCsvData("oldData");
            String newData = hier.getCsvData().getCsvData("rowData");

            isInsert = oldData == null && newData != null;
            isUpdate = oldData != null && newData != null;
            isDelete = oldData != null && newData == null;
        }

        // Only inserts and updates add their own columns, so a delete node adds only its nested
        // children.
        if (isInsert || isUpdate) {
            dataMap.putAll(
                hier.getCsvData().toColumnNameValuePairs(table.getColumnNames(), CsvData.ROW_DATA).entrySet().stream().collect(
                    Collectors.toMap(Map.Entry::getKey, e -> e.getValue())
                )
            );
        }
        
        // For a child node, the columns named as parent columns of its first group entry are
        // removed in upper case, so the join columns are not repeated inside the nested document.
        if (parentTable != null) {
            List<TableGroupHier> parentHiers = tableGroupHiers.get(table.getFullyQualifiedTableNameLowerCase());
            if (parentHiers != null && !parentHiers.isEmpty()) {
                for (String pk : parentHiers.get(0).getParsedParentColumnNames()) {
                    dataMap.remove(pk.toUpperCase());
                }
            }
        }

        // Each child document is stored under its table name. Under an ARRAY relation, two
        // children of table line give {line: [m1, m2]}; under any other relation, a later child of
        // the same table replaces the earlier one.
        List<CsvDataHier> children = hier.getChildren();
        if (children != null) {
            for (CsvDataHier child : children) {
                Map<String, Object> childDataMap = buildHierarchyMap(child, table);
                Object existingChildData = dataMap.get(child.getTable());
                String relationType = child.getRelationType();
                if (relationType != null && relationType.equals(TableGroupHier.RelationType.ARRAY.name())) {
                    if (existingChildData instanceof List) {
                        ((List<Object>) existingChildData).add(childDataMap);
                        dataMap.put(child.getTable(), existingChildData);
                    } else {
                        List<Object> childDataList = new ArrayList<>();
                        // A single value already stored under that key is kept as the first
                        // element of the new list.
                        if (existingChildData != null) {
                            childDataList.add(existingChildData);
                        }
                        childDataList.add(childDataMap);
                        dataMap.put(child.getTable(), childDataList);
                    }
                } else {
                    dataMap.put(child.getTable(), childDataMap);
                }
            }
        }

        return dataMap;
    }
}
