/*
 * Buffers rows for a Cosmos container and sends them as one bulk import when the table ends, while
 * rows of the replication system's own tables, as decided by isSymmetricTable, take the inherited
 * default path. start resolves the database and container, makes sure the collection exists and
 * builds a fresh bulk executor. bulkWrite turns each row into a JSON document and queues it in
 * pendingDocuments. end flushes that list through the executor, so start must run for a table
 * before bulkWrite and end.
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
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.norsator.db.model.Table;
import org.norsator.db.platform.IDatabasePlatform;
import org.norsator.symmetric.io.AbstractBulkDatabaseWriter;
import org.norsator.symmetric.io.data.CsvData;

public class CosmosBulkDatabaseWriter extends AbstractBulkDatabaseWriter {
    protected CosmosClient client = null;
    protected CosmosContainer container = null;
    protected CosmosDatabase database = null;
    protected DocumentClient documentClient = null;;
    protected DocumentCollection collection = null;
    protected DocumentBulkExecutor bulkExecutor = null;
    /**
     * JSON documents queued by bulkWrite for the current table; cleared at start and after each
     * successful flush.
     */
    protected List<String> pendingDocuments = new ArrayList<> ();

    public CosmosBulkDatabaseWriter(IDatabasePlatform symmetricPlatform, 
            IDatabasePlatform targetPlatform, String tablePrefix) {
        super(symmetricPlatform, targetPlatform, tablePrefix);
        // Passing true makes the platform build new clients for this writer instead of handing
        // back its cached ones.
        client = ((CosmosPlatform)targetPlatform).getCosmosClient(true);
        documentClient = ((CosmosPlatform)targetPlatform).getCosmosDocumentClient(true);
    }

    @Override
    public boolean start(Table table) {
        if (isSymmetricTable(table != null ? table.getName() : "")) {
            return super.start(table);
        }
        // A table without a catalog goes to the platform's default database, and the container
        // name is lowercased.
        database = client.getDatabase(table.getCatalog() == null
                ? ((CosmosPlatform) targetPlatform).getDefaultCatalog() : table.getCatalog());
        container = database.getContainer(table.getName().toLowerCase());
        // Drops anything left over from an earlier table whose flush threw, so those documents are
        // not imported into this container.
        pendingDocuments.clear();
        try {
            this.collection = CosmosHelper.getOrCreateCollection(this.documentClient, 
                    database.getId(), 
                    container.getId(),
                    "/" + CosmosHelper.getPartitionKeyPath(container, table), 
                    1000000);
            DocumentBulkExecutor.Builder bulkExecutorBuilder = DocumentBulkExecutor.builder()
                .from(
                    this.documentClient, 
                    database.getId(), 
                    container.getId(), 
                    this.collection.getPartitionKey(), 
                    1000000);
            // The previous table's executor is closed before it is replaced, so the writer keeps
            // only one open.
            if (this.bulkExecutor != null) {
                this.bulkExecutor.close();
            }
            this.bulkExecutor = bulkExecutorBuilder.build();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }      
        return super.start(table);
    }
   
    @Override
    public void end(Table table) {
       super.end(table);
       // System-table rows went through writeDefault and were never queued, so only other tables
       // are flushed.
       if (!isSymmetricTable(targetTable != null ? targetTable.getName() : "")) {
           flushPendingDocuments();
       }
    }
    
    protected void bulkWrite(CsvData data) {
        if (isSymmetricTable(targetTable != null ? targetTable.getName() : "")) {
            super.writeDefault(data);
        } else {
            // Only the new row image, keyed by the target table's column names, becomes the
            // document.
            Map<String, Object> newMap = data.toColumnNameValuePairs(targetTable.getColumnNames(), CsvData.ROW_DATA)
                    .entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey, e -> e.getValue()));  
            pendingDocuments.add(CosmosHelper.toJson(newMap));
        }
    }
    
    protected void flushPendingDocuments() {
        try {
            BulkImportResponse response = this.bulkExecutor.importAll(pendingDocuments, false, true, null);
            // A partial import is an error: with 10 queued and 8 imported this throws "Imported 8
            // of 10 documents" with the errors, and the list stays uncleared.
            if (response.getNumberOfDocumentsImported() < pendingDocuments.size()) {
                throw new RuntimeException("Imported " + response.getNumberOfDocumentsImported() + " of "
                        + pendingDocuments.size() + " documents: " + response.getErrors());
            }
        } catch (DocumentClientException e) {
            throw new RuntimeException(e);
        }
        pendingDocuments.clear();
    }
}
