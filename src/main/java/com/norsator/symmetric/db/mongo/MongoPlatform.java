/*
 * Builds the Mongo-backed database platform. It picks the default database, wires a DDL builder
 * and a DDL reader that points back to this platform, reads the mongo-id option, and creates one
 * MongoClient from the given settings. Table-cache lookups with no catalog are sent to the default
 * database.
 */
package com.norsator.symmetric.db.mongo;

import com.mongodb.MongoClientSettings;
import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;

import org.norsator.db.model.Table;
import org.norsator.db.platform.AbstractDatabasePlatform;
import org.norsator.db.sql.ISqlTemplate;
import org.norsator.db.sql.SqlTemplateSettings;

public class MongoPlatform extends AbstractDatabasePlatform {

	protected MongoClient mongoClient;

	protected MongoClientSettings mongoSettings;

	protected boolean useMongoIds;

	public MongoPlatform(SqlTemplateSettings settings, MongoClientSettings mongoSettings, String defaultDatabase) {
		super(settings);
		// Must run before the reader is built on the next lines, because the reader copies
		// defaultCatalog; a null database name falls back to "symmetricds".
		this.defaultCatalog = defaultDatabase == null ? "symmetricds" : defaultDatabase;
		this.ddlBuilder = new MongoDdlBuilder("mongo");
		this.ddlReader = new MongoDdlReader(this, defaultCatalog);
		this.mongoSettings = mongoSettings;
		// Defaults to false; the reader, the initial-load source and the change miner all call
		// isUseMongoIds to decide how _id is treated.
		this.useMongoIds = settings.getProperties().is("mongodb.use.mongo.ids", false);

		// The client is created eagerly and is the one shared by all callers of getMongoClient.
		mongoClient = MongoClients.create(this.mongoSettings);
	}

	/**
	 * Returns the client built in the constructor whatever the flag is.
	 */
	public MongoClient getMongoClient(boolean create) {
		return mongoClient;
	}

	/**
	 * If you call {@link MongoPlatform#getTableFromCache(String, String, String, boolean)} and pass in the catalogName
	 * as null, itll choose the default catalog name.
	 */
	@Override
	public Table getTableFromCache(String catalogName, String schemaName, String tableName, boolean forceReread) {
		return super.getTableFromCache(catalogName == null ? defaultCatalog : catalogName, schemaName, tableName,
				forceReread);
	}

	@Override
	public String getName() {
		return "mongo";
	}

	@Override
	public String getDefaultSchema() {
		return null;
	}

	@Override
	public String getDefaultCatalog() {
		return defaultCatalog;
	}

	@Override
	public <T> T getDataSource() {
		return null;
	}

	@Override
	public ISqlTemplate getSqlTemplate() {
		// A fresh template is returned on each call, so none of them share state.
		return new MongoSqlTemplate();
	}

	@Override
	public ISqlTemplate getSqlTemplateDirty() {
		return new MongoSqlTemplate();
	}

	public boolean isUseMongoIds() {
		return useMongoIds;
	}

	/**
	 * Takes effect on later reads, because users of the flag query it on each use rather than
	 * copying it.
	 */
	public void setUseMongoIds(boolean useMongoIds) {
		this.useMongoIds = useMongoIds;
	}

}
