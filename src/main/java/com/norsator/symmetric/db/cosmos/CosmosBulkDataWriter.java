/*
 * Loads replicated rows into Azure Cosmos DB in bulk. start() picks the database and container for
 * a table, creates the collection if needed and builds a fresh bulk executor. Each bulkWrite()
 * then turns one row into a JSON string and adds it to dataList. end() sends the whole buffer to
 * Cosmos in one import call. SymmetricDS's own tables skip all of this and go through the
 * inherited default writer.
 */
package com.norsator.symmetric.db.cosmos;

import com.azure.cosmos.CosmosClient;
import com.azure.cosmos.CosmosContainer;
import com.azure.cosmos.CosmosDatabase;
import com.microsoft.azure.documentdb.DocumentClient;
import com.microsoft.azure.documentdb.DocumentClientException;
import com.microsoft.azure.documentdb.DocumentCollection;
import com.microsoft.azure.documentdb.bulkexecutor.BulkImportResponse;
import com.microsoft.azure.documentdb.bulkexecutor.DocumentBulkExecutor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.norsator.db.model.Table;
import org.norsator.db.platform.IDatabasePlatform;
import org.norsator.symmetric.io.AbstractBulkDatabaseWriter;
import org.norsator.symmetric.io.data.CsvData;

public class CosmosBulkDataWriter extends AbstractBulkDatabaseWriter {

    protected CosmosClient cosmosClient = null;
    protected CosmosContainer container = null;
    protected CosmosDatabase database = null;
    protected DocumentClient documentClient = null;
    protected DocumentCollection documentCollection = null;
    protected DocumentBulkExecutor bulkExecutor = null;
    /**
     * Holds one JSON document per buffered row for the current table; it is emptied at start() and
     * after a fully successful flush().
     */
    protected List<String> dataList = new ArrayList<>();

    public CosmosBulkDataWriter(IDatabasePlatform symmetricPlatform, IDatabasePlatform targetPlatform, String tablePrefix) {
        super(symmetricPlatform, targetPlatform, tablePrefix);
        // Both clients come from the target platform, so it must be a CosmosPlatform or this cast
        // throws ClassCastException.
        cosmosClient = ((CosmosPlatform)targetPlatform).getCosmosClient(true);
        documentClient = ((CosmosPlatform)targetPlatform).getCosmosDocumentClient(true);
    }

    @Override
    public boolean start(Table table) {
        // SymmetricDS tables get no database, container or executor setup here.
        if (isSymmetricTable(table)) {
            return super.start(table);
        }

        // A table with no catalog goes to the platform's default database. The container name is
        // always the lowercased table name.
        database = cosmosClient.getDatabase(table.getCatalog() == null
                ? ((CosmosPlatform) targetPlatform).getDefaultCatalog() : table.getCatalog());
        container = database.getContainer(table.getName().toLowerCase());
        // Drops any rows still buffered from an earlier table that were never flushed.
        dataList.clear();
        try {
            // The partition key path is "/" followed by the key name, so a key "id" becomes "/id";
            // the same 1000000 value is passed here and to the executor builder.
            documentCollection = CosmosUtils.createEmptyCollectionIfNotExists(documentClient,
                    database.getId(), container.getId(),
                    "/" + CosmosUtils.getPartionKey(container, table), 1000000);
            DocumentBulkExecutor.Builder bulkExecutorBuilder = DocumentBulkExecutor.builder()
                    .from(documentClient,
                            database.getId(),
                            container.getId(),
                            documentCollection.getPartitionKey(),
                            1000000);
            // One writer can serve several tables in turn, so the executor from the previous table
            // is closed before it is replaced.
            if (bulkExecutor != null) {
                bulkExecutor.close();
            }
            bulkExecutor = bulkExecutorBuilder.build();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

        return super.start(table);
    }

    @Override
    public void end(Table table) {
        super.end(table);
        // The flush runs after super.end(), so every row for this table is already in dataList.
        if (!isSymmetricTable(targetTable)) {
            //Insert any remaining data in dataList
            flush();
        }
    }

    @Override
    protected void bulkWrite(CsvData data) {
        if (isSymmetricTable(targetTable)) {
            super.writeDefault(data);
        } else {
            // Pairs column names with this row's values; collect into a HashMap keeps null column
            // values, which Collectors.toMap would reject with a NullPointerException.
            Map<String, Object> newMap = data.toColumnNameValuePairs(targetTable.getColumnNames(), CsvData.ROW_DATA).entrySet().stream()
                    .collect(HashMap<String, Object>::new, (m, e) -> m.put(e.getKey(), e.getValue()), HashMap::putAll);
            dataList.add(CosmosUtils.convertToJson(newMap));
        }
    }

    protected void flush() {
        try {
            BulkImportResponse response = bulkExecutor.importAll(dataList, false, true, null);
            // A partial import is an error: with 10 rows buffered and 9 imported, this throws and
            // reports the response errors.
            if (response.getNumberOfDocumentsImported() < dataList.size()) {
                throw new RuntimeException("Imported " + response.getNumberOfDocumentsImported() + " of "
                        + dataList.size() + " documents: " + response.getErrors());
            }
        } catch (DocumentClientException e) {
            throw new RuntimeException(e);
        }
        // This is reached only when every document was imported, so a failed batch stays in the
        // buffer.
        dataList.clear();
    }
}
