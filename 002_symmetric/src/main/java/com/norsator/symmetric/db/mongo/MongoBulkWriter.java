/*
 * Loads replicated rows into MongoDB collections. start(Table) points the shared database and
 * collection fields at the table's catalog and name. bulkWrite queues one insert document per row
 * for non-SymmetricDS tables, and end(Table) sends the queued inserts to that collection in one
 * bulk call. SymmetricDS's own tables bypass the queue and go through the default writer. The
 * client is created in the constructor and closed when the batch ends.
 */
package com.norsator.symmetric.db.mongo;

import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoDatabase;
import com.mongodb.client.model.InsertOneModel;
import com.mongodb.client.model.WriteModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.bson.Document;
import org.norsator.db.model.Table;
import org.norsator.db.platform.IDatabasePlatform;
import org.norsator.symmetric.io.AbstractBulkDatabaseWriter;
import org.norsator.symmetric.io.data.Batch;
import org.norsator.symmetric.io.data.CsvData;

public class MongoBulkWriter extends AbstractBulkDatabaseWriter {
    
    MongoClient client = null;
    MongoDatabase database = null;
    MongoCollection<Document> collection = null;
    /**
     * Holds the inserts queued since the last flush; they go to whichever collection is current
     * when flush runs.
     */
    List<WriteModel<Document>> pendingWrites = new ArrayList<>();
    
    public MongoBulkWriter(IDatabasePlatform symmetricPlatform, IDatabasePlatform targetPlatform, String tablePrefix) {
        super(symmetricPlatform, targetPlatform, tablePrefix);
        client = ((MongoDatabasePlatform)targetPlatform).getClient(true);
    }

    @Override
    public boolean start(Table table) {
        // A table with no catalog goes to the platform's configured default catalog.
        database = client.getDatabase(table.getCatalog() == null
                ? ((MongoDatabasePlatform) targetPlatform).getDefaultCatalog() : table.getCatalog());
        collection = database.getCollection(table.getName());

        return super.start(table);
    }
    
    @Override
    public void end(Batch batch, boolean inError) {
        super.end(batch, inError);
        client.close();
    }
    
    @Override
    public void end(Table table) {
        super.end(table);
        // Only non-SymmetricDS tables queue inserts, so only those are flushed here.
        if (!isSymmetricTable(targetTable != null ? targetTable.getName() : "")) {
            flush();
        }
    }

    /**
     * SymmetricDS tables are written directly; rows of other tables are
     * queued as inserts until the table ends.
     */
    protected void bulkWrite(CsvData data) {

        if (isSymmetricTable(targetTable != null ? targetTable.getName() : "")) {
            super.writeDefault(data);
        } else {
            // Row values are keyed by the target table's column names, so each column becomes a
            // document field holding its string value.
            Map<String, String> columnValues = data.toColumnNameValuePairs(targetTable.getColumnNames(), CsvData.ROW_DATA);
            // Copies the entries into a Map<String, Object> because Document is built from that
            // type; the values themselves stay strings.
            Map<String, Object> newMap = columnValues.entrySet().stream()
                    .collect(HashMap::new,
                            (map, entry) -> map.put((String) entry.getKey(), (Object) entry.getValue()),
                            HashMap::putAll);
            pendingWrites.add(new InsertOneModel<Document>(new Document(newMap)));
            
        }
    }
    
    protected void flush() {
        // Skips the server call when nothing is queued; the list is emptied either way.
        if (!pendingWrites.isEmpty()) {
            collection.bulkWrite(pendingWrites);
        }
        pendingWrites.clear();
    }

}
