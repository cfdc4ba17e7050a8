/*
 * Applies changes to MongoDB one row at a time through the base writer's insert, update and delete
 * calls. Rows of grouped tables go to CsvDataToJsonHelper and report SUCCESS at once. end(Batch)
 * writes each collected change as a whole document before the base class ends the batch. Other
 * rows of tables where isSymmetricTable is false become insertOne, updateOne or deleteOne calls on
 * the collection chosen by start(Table), matched by key columns. Rows of tables where it is true
 * use the base SQL path. start(Batch) must run before start(Table), since only it sets
 * mongoClient.
 */
package com.norsator.symmetric.db.mongo;

import com.norsator.symmetric.console.model.TableGroupHier;
import com.norsator.symmetric.io.CsvDataToJsonHelper;
import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoDatabase;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.ReplaceOptions;
import com.mongodb.client.model.Updates;
import com.mongodb.client.result.DeleteResult;
import com.mongodb.client.result.UpdateResult;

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
import org.norsator.symmetric.io.data.Batch;
import org.norsator.symmetric.io.data.CsvData;
import org.norsator.symmetric.io.data.DataEventType;
import org.norsator.symmetric.io.data.transform.CsvDataHier;
import org.norsator.symmetric.io.data.writer.DatabaseWriterSettings;
import org.norsator.symmetric.io.data.writer.DynamicDefaultDatabaseWriter;
import org.norsator.symmetric.io.data.writer.IDatabaseWriterConflictResolver;
import org.norsator.symmetric.service.IParameterService;

public class MongoDataWriter extends DynamicDefaultDatabaseWriter {

	MongoClient mongoClient = null;
	MongoDatabase mongoDatabase = null;
	MongoCollection<Document> mongoCollection = null;
	/**
	 * Filled by start(Table) for grouped tables and cleared by start(Batch). end(Batch) looks up
	 * each change's collection here.
	 */
	Map<String, MongoCollection<Document>> groupedMongoCollectionMap = null;
	Map<String, List<TableGroupHier>> tableGroupHierMap;
	CsvDataToJsonHelper csvDataToJsonHelper;
	/**
	 * Root tables seen in this batch, keyed by lower-case fully qualified name. They give
	 * end(Batch) the key columns.
	 */
	Map<String, Table> rootTableMap;
	IParameterService parameterService;

	public MongoDataWriter(IDatabasePlatform symmetricPlatform,
			IDatabasePlatform targetPlatform, String prefix,
			IDatabaseWriterConflictResolver conflictResolver, DatabaseWriterSettings settings, Map<String, List<TableGroupHier>> tableGroupHierMap, IParameterService parameterService) {
		super(symmetricPlatform, targetPlatform, prefix, conflictResolver, settings);
		this.tableGroupHierMap = tableGroupHierMap;
		this.csvDataToJsonHelper = new CsvDataToJsonHelper(tableGroupHierMap);
		this.parameterService = parameterService;
	}	
	
	/**
	 * Only tables for which isSymmetricTable is true are looked up at the target. Any other table
	 * is stored in targetTables under its own key and returned as the target definition.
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
		this.mongoDatabase = mongoClient.getDatabase(table.getCatalog() == null ? ((MongoPlatform) targetPlatform).getDefaultCatalog() : table.getCatalog());
		this.mongoCollection = mongoDatabase.getCollection(table.getName());
		// No per-table flag is kept here. Grouping is decided again for each row by
		// processAsGroup.
		if (csvDataToJsonHelper.start(table)) {
			if (groupedMongoCollectionMap == null) groupedMongoCollectionMap = new HashMap<>();
			groupedMongoCollectionMap.put(table.getName(), this.mongoCollection);
		}
		return super.start(table);
	}

	@Override
	public void start(Batch batch) {
		super.start(batch);
		// mongoClient starts null and is set only here.
		this.mongoClient = ((MongoPlatform) targetPlatform).getMongoClient(true);
		if (groupedMongoCollectionMap != null) groupedMongoCollectionMap.clear();
		rootTableMap = new HashMap<>();
	}

	@Override
	protected LoadStatus insert(CsvData data) {
		// The helper keeps grouped rows, and recording the root table lets end(Batch) find its
		// keys.
		if (csvDataToJsonHelper.processAsGroup(data)) {
			if (csvDataToJsonHelper.isTableRoot()) {
				rootTableMap.put(this.targetTable.getFullyQualifiedTableNameLowerCase(), this.targetTable);
			}
			return LoadStatus.SUCCESS;
		} else if (!isSymmetricTable(this.targetTable)) {
			// _id is dropped so insertOne lets the driver add a new one: {_id, name=a} is stored
			// as {name=a} plus a generated _id.
			Map<String, String> dataColumnNamePairs = data.toColumnNameValuePairs(this.targetTable.getColumnNames(), CsvData.ROW_DATA);
			dataColumnNamePairs.remove("_id");
			// The parameter is true only during the insert, and finally resets it even if
			// insertOne throws.
			setPrimaryKeyParameter(true);
			Map<String, Object> newMap = dataColumnNamePairs.entrySet().stream()
	                .collect(HashMap<String, Object>::new, (m, e) -> m.put(e.getKey(), e.getValue()), Map::putAll);
			Document document = new Document(newMap);
			try {
				this.mongoCollection.insertOne(document);
			} finally {
				setPrimaryKeyParameter(false);
			}
			return LoadStatus.SUCCESS;
		}
		// Reached only for tables where isSymmetricTable is true.
		return super.insert(data);
	}

	@Override
	protected LoadStatus update(CsvData data, boolean applyChangesOnly, boolean useConflictDetection) {
		if (csvDataToJsonHelper.processAsGroup(data)) {
			if (csvDataToJsonHelper.isTableRoot()) {
				rootTableMap.put(this.targetTable.getFullyQualifiedTableNameLowerCase(), this.targetTable);
			}
			return LoadStatus.SUCCESS;
		} else if (!isSymmetricTable(this.targetTable)) {
			// Builds one $set per column other than _id, for example columns _id, name and qty
			// give combine(set(name), set(qty)). Unlike insert, _id is skipped here regardless of
			// case.
			Bson updateOperation = null;
			for (Map.Entry<String, String> entry : data.toColumnNameValuePairs(this.targetTable.getColumnNames(), CsvData.ROW_DATA).entrySet()) {
				if (!entry.getKey().equalsIgnoreCase("_id")) {
					updateOperation = updateOperation == null 
						? Updates.set(entry.getKey(), entry.getValue())
						: Updates.combine(updateOperation, Updates.set(entry.getKey(), entry.getValue()));		
				}
		    }
			setPrimaryKeyParameter(true);
			UpdateResult updateResult;
			try {
				// The document is matched on its key columns by buildPkWherClause.
				updateResult = this.mongoCollection.updateOne(buildPkWherClause(data), updateOperation);
			} finally {
				setPrimaryKeyParameter(false);
			}
			// A matched count of 0 is reported as CONFLICT. A matched document whose values were
			// already equal counts as SUCCESS.
			return updateResult.getMatchedCount() > 0 ? LoadStatus.SUCCESS : LoadStatus.CONFLICT;
		}
		return super.update(data, applyChangesOnly, useConflictDetection);
	}

	@Override
	protected LoadStatus delete(CsvData data, boolean useConflictDetection) {
		if (csvDataToJsonHelper.processAsGroup(data)) {
			if (csvDataToJsonHelper.isTableRoot()) {
				rootTableMap.put(this.targetTable.getFullyQualifiedTableNameLowerCase(), this.targetTable);
			}
			return LoadStatus.SUCCESS;
		} else if (!isSymmetricTable(this.targetTable)) {
			setPrimaryKeyParameter(true);
			DeleteResult deleteResult;
			try {
				deleteResult = this.mongoCollection.deleteOne(buildPkWherClause(data));
			} finally {
				setPrimaryKeyParameter(false);
			}
			// A deleted count of 0, such as for a document already gone, is reported as CONFLICT.
			return deleteResult.getDeletedCount() > 0 ? LoadStatus.SUCCESS : LoadStatus.CONFLICT;
		}
		return super.delete(data, useConflictDetection);
	}

	/**
	 * Each key column of targetTable becomes an equality filter, and all are ANDed. An _id value
	 * is turned into an ObjectId. Other values are compared as the strings the row holds, so keys
	 * id=7 and site=eu give and(eq(id,"7"), eq(site,"eu")).
	 */
	protected Bson buildPkWherClause(CsvData data) {
		List<Bson> pkFilters = new ArrayList<>();
		for (Map.Entry<String, String> entry : data.toKeyColumnValuePairs(this.targetTable).entrySet()) {
			if (entry.getKey().equals("_id")) {
				pkFilters.add(new Document(entry.getKey(), new ObjectId(entry.getValue())));
			} else {
				pkFilters.add(Filters.eq(entry.getKey(), entry.getValue()));
			}
	    }
		return Filters.and(pkFilters);
	}
	
	/**
	 * Reports success without doing any work.
	 */
	protected boolean create(CsvData data) {
		return true;
	}
	
	/**
	 * Statement preparation applies only to tables where isSymmetricTable is true.
	 */
	@Override
	protected void prepare() {
		if (isSymmetricTable(this.targetTable)) super.prepare();
	}
	
	/**
	 * For other tables no SQL runs, and 1 is returned as the count of affected rows.
	 */
	@Override
	public int prepareAndExecute(String sql, CsvData data) {
		if (isSymmetricTable(this.targetTable)) return super.prepareAndExecute(sql, data);
		return 1;
	}
	
	@Override
	protected int execute(CsvData data, String[] values) {
		if (isSymmetricTable(this.targetTable)) return super.execute(data, values);
		return 1;
	}
	
    protected void allowInsertIntoAutoIncrementColumns(boolean value, Table table) {
		//Only applicable for sql databases
	}	
	
	/**
	 * Grouped changes are written before super.end here, which is the reverse order of the bulk
	 * writer. A batch that ended in error writes none of them.
	 */
	@Override
	public void end(Batch batch, boolean inError) {
		// An error batch iterates an empty list, so no grouped change is written but super.end
		// still runs.
		for (CsvDataHier hier : inError ? new ArrayList<CsvDataHier>() : csvDataToJsonHelper.getChanges()) {
			Map<String, Object> dataMap = csvDataToJsonHelper.createDataMap(this.tableGroupHierMap, this.targetTables, hier, null);
			DataEventType eventType = hier.getCsvData().getDataEventType();
			
			// This reassigns mongoCollection, so after the loop it points to the last change's
			// collection.
			this.mongoCollection = groupedMongoCollectionMap.get(hier.getTable());
			List<Bson> pkFilters = new ArrayList<>();
			Table rootTable = rootTableMap.get(Table.getFullyQualifiedTableName(hier.getCatalogLowerCase(), hier.getSchemaLowerCase(), hier.getTableLowerCase()));
							
			// _id values must be valid ObjectId hex strings or the constructor throws.
			for (Map.Entry<String, String> entry : hier.getCsvData().toKeyColumnValuePairs(rootTable).entrySet()) {
				if (entry.getKey().equals("_id")) {
					pkFilters.add(new Document(entry.getKey(), new ObjectId(entry.getValue())));
				} else {
					pkFilters.add(Filters.eq(entry.getKey(), entry.getValue()));
				}
		    }
			
			// INSERT upserts, UPDATE writes nothing when no document matches, DELETE removes at
			// most one, and other event types are skipped.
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
		super.end(batch, inError);
	}
	
	/**
	 * Saves the parameter under "system", mirrors it in writerSettings and rereads parameters.
	 * Each single-row write therefore updates the parameter store twice.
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
