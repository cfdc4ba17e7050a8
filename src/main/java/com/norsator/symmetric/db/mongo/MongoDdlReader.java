/*
 * Describes MongoDB databases and collections to the engine's table model through the DDL-reader
 * interface. readTable infers a table from the keys of the first document in a collection, and
 * every column it makes is VARCHAR(255). A null catalog selects the default database given at
 * construction. Catalog names are listed once and kept in a field, while collection names are
 * listed again on every call. Schema names and application triggers come back as empty lists.
 */
package com.norsator.symmetric.db.mongo;

import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoCursor;
import com.mongodb.client.MongoDatabase;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.bson.Document;
import org.norsator.db.model.Column;
import org.norsator.db.model.Database;
import org.norsator.db.model.ForeignKey;
import org.norsator.db.model.PlatformTrigger;
import org.norsator.db.model.Table;
import org.norsator.db.model.Trigger;
import org.norsator.db.platform.IDatabasePlatform;
import org.norsator.db.platform.IDdlReader;
import org.norsator.db.sql.ISqlTransaction;
import org.norsator.db.util.BinaryEncoding;
import org.norsator.db.util.TableRow;

public class MongoDdlReader implements IDdlReader {

	protected MongoPlatform platform;

	protected String defaultDatabase;

	/**
	 * Filled by the first getCatalogNames call and then returned as is, so databases created later
	 * are not seen.
	 */
	protected List<String> databases;

	/**
	 * Replaced by a new list on each getTableNames call, so a list returned earlier is no longer
	 * the field afterwards.
	 */
	protected List<String> collections;

	public MongoDdlReader(MongoPlatform platform, String defaultDatabase) {
		this.platform = platform;
		this.defaultDatabase = defaultDatabase;
	}

	@Override
	public Database readTables(String catalog, String schema, String[] tableTypes) {
		return null;
	}

	@Override
	public Table readTable(String catalog, String schema, String tableName) {
		MongoClient mongoClient = platform.getMongoClient(true);
		// A null catalog reads from the default database, but the Table built below still records
		// the catalog exactly as passed, which may be null.
		MongoDatabase mdb = mongoClient.getDatabase(catalog == null ? defaultDatabase : catalog);
		MongoCollection<?> mc = mdb.getCollection(tableName);
		// Only the first document returned by an unfiltered find() is sampled, so keys that appear
		// only in other documents never become columns; an empty collection gives null.
		Document document = (Document) mc.find().first();
		if (document != null) {
			Table table = new Table();
			table.setName(tableName);
			table.setCatalog(catalog);
			document.keySet().forEach(key -> {
				// With mongo ids off, _id is skipped entirely; with them on, _id is kept and is
				// the only key column.
				if (!key.equals("_id") || platform.isUseMongoIds()) {
					Column c = new Column();
					c.setName(key);
					if (platform.isUseMongoIds()) {
						if (key.equals("_id")) {
							c.setPrimaryKey(true);
							c.setRequired(true);
						} else {
							c.setPrimaryKey(false);
						}
					} else {
						c.setPrimaryKey(true);
						c.setRequired(true);
					}
					// The type is fixed whatever the BSON value holds, so numbers and nested
					// documents are also described as VARCHAR(255).
					c.setTypeCode(Types.VARCHAR);
					c.setSize("255");
					table.addColumn(c);
				}
			});
			return table;
		}
		return null;
	}

	@Override
	public Table readTable(ISqlTransaction transaction, String catalog, String schema, String table) {
		// The transaction is not used; the lookup goes straight to the Mongo client.
		return readTable(catalog, schema, table);
	}

	@Override
	public List<String> getTableTypes() {
		return null;
	}

	@Override
	public List<String> getCatalogNames() {
		if (databases == null) {
			databases = new ArrayList<String>();
			MongoClient mongoClient = platform.getMongoClient(true);
			MongoCursor<String> mongoCursor = mongoClient.listDatabaseNames().iterator();
			while (mongoCursor != null && mongoCursor.hasNext()) {
				databases.add(mongoCursor.next());
			}
		}
		return databases;
	}

	@Override
	public List<String> getSchemaNames(String catalog) {
		// MongoDB has no schema level between database and collection, so there are no names to
		// list.
		return new ArrayList<String>();
	}

	@Override
	public List<String> getTableNames(String catalog, String schema, String[] tableTypes) {
		collections = new ArrayList<String>();
		MongoClient mongoClient = platform.getMongoClient(true);
		MongoDatabase mdb = mongoClient.getDatabase(catalog == null ? defaultDatabase : catalog);
		MongoCursor<String> mongoCursor = mdb.listCollectionNames().iterator();
		while (mongoCursor != null && mongoCursor.hasNext()) {
			collections.add(mongoCursor.next());
		}
		return collections;
	}

	@Override
	public List<String> getColumnNames(String catalog, String schema, String tableName) {
		return null;
	}

	@Override
	public List<Trigger> getTriggers(String catalog, String schema, String tableName) {
		return null;
	}

	@Override
	public Trigger getTriggerFor(Table table, String name) {
		return null;
	}

	@Override
	public Collection<ForeignKey> getExportedKeys(Table table) {
		return null;
	}

	@Override
	public Collection<ForeignKey> getForeignKeys(String catalog, String schema, String tableName) {
		return null;
	}

	@Override
	public List<TableRow> getExportedForeignTableRows(ISqlTransaction transaction, List<TableRow> tableRows,
			Set<TableRow> visited, BinaryEncoding encoding) {
		return null;
	}

	@Override
	public List<TableRow> getImportedForeignTableRows(List<TableRow> tableRows, Set<TableRow> visited,
			BinaryEncoding encoding) {
		return null;
	}

	@Override
	public List<Trigger> getApplicationTriggersForModel(String catalog, String schema, String tableName,
			String triggerPrefix) {
		return new ArrayList<Trigger>(0);
	}

	@Override
	public PlatformTrigger getPlatformTrigger(IDatabasePlatform platform, Trigger trigger) {
		// Built from the given platform's name and the trigger's source text, unchanged.
		return new PlatformTrigger(platform.getName(), trigger.getSource());
	}

}
