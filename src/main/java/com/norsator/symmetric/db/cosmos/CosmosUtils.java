package com.norsator.symmetric.db.cosmos;

import com.azure.cosmos.CosmosContainer;
import com.azure.cosmos.CosmosException;
import com.google.gson.Gson;
import com.microsoft.azure.documentdb.Database;
import com.microsoft.azure.documentdb.DocumentClient;
import com.microsoft.azure.documentdb.DocumentClientException;
import com.microsoft.azure.documentdb.DocumentCollection;
import com.microsoft.azure.documentdb.PartitionKeyDefinition;
import com.microsoft.azure.documentdb.RequestOptions;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.norsator.db.model.Table;

/**
 * Helpers shared by the Cosmos DB writers: the partition key of a container, creating a
 * collection for the bulk executor, and documents as JSON.
 */
public class CosmosUtils {

    private CosmosUtils() {
    }

    /**
     * The field the container is partitioned by, without the leading "/". A container that does
     * not exist yet is partitioned by the table's first primary key column; null when neither is
     * known.
     */
    public static String getPartionKey(CosmosContainer container, Table table) {
        try {
            List<String> paths = container.read().getProperties().getPartitionKeyDefinition().getPaths();
            if (paths != null && !paths.isEmpty()) {
                String path = paths.get(0);
                return path.startsWith("/") ? path.substring(1) : path;
            }
        } catch (CosmosException e) {
            if (e.getStatusCode() != 404) {
                throw e;
            }
        }
        if (table != null && table.getPrimaryKeyColumnNames().length > 0) {
            return table.getPrimaryKeyColumnNames()[0];
        }
        return null;
    }

    /**
     * The collection, created with the partition key path and throughput when it does not exist
     * yet, in a database created when missing.
     */
    public static DocumentCollection createEmptyCollectionIfNotExists(DocumentClient client, String databaseId,
            String collectionId, String partitionKeyPath, int throughput) throws DocumentClientException {
        String databaseLink = "dbs/" + databaseId;
        try {
            client.readDatabase(databaseLink, null);
        } catch (DocumentClientException e) {
            if (e.getStatusCode() != 404) {
                throw e;
            }
            Database database = new Database();
            database.setId(databaseId);
            client.createDatabase(database, null);
        }
        try {
            return client.readCollection(databaseLink + "/colls/" + collectionId, null).getResource();
        } catch (DocumentClientException e) {
            if (e.getStatusCode() != 404) {
                throw e;
            }
        }
        DocumentCollection collection = new DocumentCollection();
        collection.setId(collectionId);
        PartitionKeyDefinition partitionKey = new PartitionKeyDefinition();
        partitionKey.setPaths(Collections.singletonList(partitionKeyPath));
        collection.setPartitionKey(partitionKey);
        RequestOptions options = new RequestOptions();
        options.setOfferThroughput(throughput);
        return client.createCollection(databaseLink, collection, options).getResource();
    }

    public static String convertToJson(Map<String, Object> document) {
        return new Gson().toJson(document);
    }
}
