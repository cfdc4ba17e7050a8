/*
 * Loads batches into MongoDB by queuing each row as an insert and sending the queue in one bulk
 * write when its table ends. Rows of tables in a group hierarchy go to CsvDataToJsonHelper, which
 * collects them. end(Batch) then turns each collected change into a whole document and replaces,
 * upserts or deletes it by key. Rows of tables for which isSymmetricTable is true go through
 * writeDefault. start(Batch) resets the per-batch state, start(Table) picks the collection that
 * bulkWrite, flush and truncate use, and an SQL row that begins with truncate empties that
 * collection.
 */
package com.norsator.symmetric.db.mongo;

import com.norsator.symmetric.console.model.TableGroupHier;
import com.norsator.symmetric.io.CsvDataToJsonHelper;
import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoDatabase;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.InsertOneModel;
import com.mongodb.client.model.ReplaceOptions;
import com.mongodb.client.model.WriteModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.bson.Document;
import org.bson.conversions.Bson;
import org.bson.types.ObjectId;
import org.norsator.db.model.Table;
import org.norsator.db.platform.IDatabasePlatform;
import org.norsator.symmetric.io.AbstractBulkDatabaseWriter;
import org.norsator.symmetric.io.data.Batch;
import org.norsator.symmetric.io.data.CsvData;
import org.norsator.symmetric.io.data.DataEventType;
import org.norsator.symmetric.io.data.transform.CsvDataHier;
import org.norsator.symmetric.io.data.writer.IDatabaseWriterFilter;
import org.norsator.symmetric.service.IParameterService;

public class MongoBulkDataWriter extends AbstractBulkDatabaseWriter {

	MongoClient mongoClient = null;
	MongoDatabase mongoDatabase = null;
	MongoCollection<Document> mongoCollection = null;
	/**
	 * Collections of grouped tables, keyed by table name. start(Table) fills it and start(Batch)
	 * clears it, so end(Batch) can still reach them after later tables have replaced
	 * mongoCollection.
	 */
	Map<String, MongoCollection<Document>> groupedMongoCollectionMap = null;
	/**
	 * Inserts queued for the current table. flush sends and clears them, and truncate drops them.
	 */
	List<WriteModel<Document>> dataList = new ArrayList<>();
	Map<String, List<TableGroupHier>> tableGroupHierMap;
	CsvDataToJsonHelper csvDataToJsonHelper;
	/**
	 * Root tables seen in this batch, keyed by lower-case fully qualified name. end(Batch) uses
	 * them to choose the key columns of each change.
	 */
	Map<String, Table> rootTableMap;
	IParameterService parameterService;
	/**
	 * Set by every start(Table). batchContainsGroupedTable is reset by start(Batch) and stays true
	 * once any table in the batch is grouped.
	 */
	boolean currentTableIsGrouped;
	boolean batchContainsGroupedTable;	
	/**
	 * Because " table" is optional, a bare "truncate t" matches as well.
	 */
	private static final String TRUNCATE_PATTERN = "(?i)^(truncate)( table)?.*";

	public MongoBulkDataWriter(IDatabasePlatform symmetricPlatform,
			IDatabasePlatform targetPlatform, String tablePrefix,
			Map<String, List<TableGroupHier>> tableGroupHierMap, IParameterService parameterService, List<IDatabaseWriterFilter> filters) {
		super(symmetricPlatform, targetPlatform, tablePrefix);
		this.mongoClient = ((MongoPlatform) targetPlatform).getMongoClient(true);
		this.tableGroupHierMap = tableGroupHierMap;
		this.csvDataToJsonHelper = new CsvDataToJsonHelper(tableGroupHierMap);
		this.parameterService = parameterService;
		this.writerSettings.setDatabaseWriterFilters(filters);
	}	
	
	/**
	 * Only tables for which isSymmetricTable is true are looked up at the target. Any other table
	 * is stored in targetTables under its own key and returned, so its source definition also
	 * serves as the target definition.
	 */
	@Override
    protected Table lookupTableAtTarget(Table sourceTable) {
    	if (sourceTable != null && isSymmetricTable(sourceTable)) {
    		return super.lookupTableAtTarget(sourceTable);
    	} else 	{
    		targetTables.put(sourceTable.getTableKey(), sourceTable);
			return sourceTable;
    	}
	}

	@Override
	public boolean start(Table table) {	
		// A null catalog falls back to the platform's default catalog, and the collection takes
		// the table's name.
		this.mongoDatabase = mongoClient.getDatabase(table.getCatalog() == null ? ((MongoPlatform) targetPlatform).getDefaultCatalog() : table.getCatalog());
		this.mongoCollection = mongoDatabase.getCollection(table.getName());
		// The helper decides whether this table is grouped. If it is, its collection is remembered
		// by name for end(Batch).
		if (csvDataToJsonHelper.start(table)) {
			this.currentTableIsGrouped = true;
			this.batchContainsGroupedTable = true;
			if (groupedMongoCollectionMap == null) groupedMongoCollectionMap = new HashMap<>();
			groupedMongoCollectionMap.put(table.getName(), this.mongoCollection);
		} else {
			this.currentTableIsGrouped = false;
		}
		return super.start(table);
	}

	@Override
	public void start(Batch batch) {
		super.start(batch);
		this.batchContainsGroupedTable = false;
		// The client is fetched again for each batch, and start(Table) reads it from this field.
		this.mongoClient = ((MongoPlatform) targetPlatform).getMongoClient(true);
		if (groupedMongoCollectionMap != null) groupedMongoCollectionMap.clear();
		rootTableMap = new HashMap<>();
	}

	@Override
	public void end(Batch batch, boolean inError) {
		super.end(batch, inError);
		
		// Grouped changes are written after super.end, one replace, upsert or delete per collected
		// change, unless the batch ended in error.
		if (this.batchContainsGroupedTable && !inError) {
			for (CsvDataHier hier : csvDataToJsonHelper.getChanges()) {
				Map<String, Object> dataMap = csvDataToJsonHelper.createDataMap(this.tableGroupHierMap, this.targetTables, hier, null);
				DataEventType eventType = hier.getCsvData().getDataEventType();
				
				// This reassigns mongoCollection, so after the loop it points to the collection of
				// the last change.
				this.mongoCollection = groupedMongoCollectionMap.get(hier.getTable());
				List<Bson> pkFilters = new ArrayList<>();
				// The key matches the one bulkWrite stored, which is the lower-case catalog,
				// schema and table.
				Table rootTable = rootTableMap.get(Table.getFullyQualifiedTableName(hier.getCatalogLowerCase(), hier.getSchemaLowerCase(), hier.getTableLowerCase()));
								
				// Each key column becomes an equality filter, and the filters are ANDed. An _id
				// value is turned into an ObjectId, so it must be a valid ObjectId hex string or
				// the constructor throws.
				for (Map.Entry<String, String> entry : hier.getCsvData().toKeyColumnValuePairs(rootTable).entrySet()) {
					if (entry.getKey().equals("_id")) {
						pkFilters.add(new Document(entry.getKey(), new ObjectId(entry.getValue())));
					} else {
						pkFilters.add(Filters.eq(entry.getKey(), entry.getValue()));
					}
			    }
				
				// INSERT replaces a matching document or adds one if none matches, so a resent
				// insert does not duplicate. UPDATE without upsert writes nothing when no document
				// matches. DELETE removes at most one document. Other event types are skipped.
				if (eventType.equals(DataEventType.INSERT)) { 					
					Document document = new Document(dataMap);
					this.mongoCollection.replaceOne(Filters.and(pkFilters), document, new ReplaceOptions().upsert(true));
				} else if (eventType.equals(DataEventType.UPDATE)) {
					Document document = new Document(dataMap);
					this.mongoCollection.replaceOne(Filters.and(pkFilters), document);					
				} else if (eventType.equals(DataEventType.DELETE)) {
					this.mongoCollection.deleteOne(Filters.and(pkFilters));	
				}				
			}
		}
	}

	@Override
    public void end(Table table) {    	
    	super.end(table);    	
    	// Grouped rows wait for end(Batch), and rows of tables for which isSymmetricTable is true
    	// were already written, so only the queue of a plain table is flushed.
    	if (!isSymmetricTable(this.targetTable) && !this.currentTableIsGrouped) flush();    	
    }

	/**
	 * Runs only when filterBefore accepts the row. The truncate check comes first, so a truncate
	 * drops inserts queued earlier before later rows are queued.
	 */
	protected void bulkWrite(CsvData data) {
		if (filterBefore(data)) {
			checkForTruncate(data);			
			// The helper keeps grouped rows. Recording the root table lets end(Batch) find its
			// keys. The early return skips filterAfter.
			if (csvDataToJsonHelper.processAsGroup(data)) {
				if (csvDataToJsonHelper.isTableRoot()) {
					rootTableMap.put(this.targetTable.getFullyQualifiedTableNameLowerCase(), this.targetTable);
				}
				return;
			} if (isSymmetricTable(this.targetTable)) {
				super.writeDefault(data);
			} else if (!this.currentTableIsGrouped) {
				// Every row reaching this branch is queued as an insert, whatever its event type.
				// _id is dropped so MongoDB assigns a new one: {_id, name=a} becomes {name=a}.
				Map<String, String> dataColumnNamePairs = data.toColumnNameValuePairs(this.targetTable.getColumnNames(), CsvData.ROW_DATA);
				dataColumnNamePairs.remove("_id");
				Map<String, Object> newMap = dataColumnNamePairs.entrySet().stream()
		                .collect(HashMap<String, Object>::new, (m, e) -> m.put(e.getKey(), e.getValue()), Map::putAll);
				// An empty map is not queued, for example a row whose only column is _id.
				if (newMap.size() > 0) dataList.add(new InsertOneModel<>(new Document(newMap)));
			}
			filterAfter(data);
		}		
	}

	/**
	 * The parameter is true only while the bulk write runs, and finally resets it even if
	 * bulkWrite throws. In that case clear is not reached and the queue keeps its rows.
	 */
	protected void flush() {
		if (dataList.size() > 0) {
			setPrimaryKeyParameter(true);
			try {
				this.mongoCollection.bulkWrite(dataList);
			} finally {
				setPrimaryKeyParameter(false);
			}
		}
		dataList.clear();
	}
	
	/**
	 * Only SQL events are checked. The script is the first parsed value, split into statements.
	 * The first match truncates and stops the scan, so a script with several truncates empties the
	 * collection once.
	 */
	protected void checkForTruncate(CsvData data) {
        if (data.getDataEventType() == DataEventType.SQL) {
            String[] parsedData = data.getParsedData(CsvData.ROW_DATA);
            String script = parsedData[0];
            List<String> sqlStatements = getSqlStatements(script);
            for (String sql : sqlStatements) {
                // The match ignores case and is anchored at the start: "truncate table t"
                // and "TRUNCATE TABLE t" both match.
                if (sql.matches(TRUNCATE_PATTERN)) {
                	truncate();
                	break;
                }
            }
        }
    }
	
	protected void truncate() {
		// An empty filter document matches every document, so all are deleted and the collection
		// remains. Inserts still queued for this table are dropped with it.
		dataList.clear();
		this.mongoCollection.deleteMany(new Document());
	}
	
	/**
	 * Saves the parameter under "system", mirrors it in writerSettings and rereads parameters.
	 * Each call writes the parameter store, so a non-empty flush writes it twice.
	 */
	protected void setPrimaryKeyParameter(boolean value) {
		if (value) 	{
			parameterService.saveParameter("dataloader.use.primary.keys.from.source", "true", "system");
			writerSettings.setUsePrimaryKeysFromSource(true);
		} else {
			parameterService.saveParameter("dataloader.use.primary.keys.from.source", "false", "system");
			writerSettings.setUsePrimaryKeysFromSource(false);
		}
		parameterService.rereadParameters();
	}
	
}
