/*
 * Describes a MongoDB target to the platform framework: it holds the driver settings, the default
 * database used as catalog and a flag for treating Mongo's _id field as the key. The DDL reader,
 * the writers and the table source get their clients from getClient. The DDL builder, DDL reader
 * and SQL template it creates are the Mongo classes of this package.
 */
package com.norsator.symmetric.db.mongo;

import com.mongodb.MongoClientSettings;
import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;

import org.norsator.db.model.Table;
import org.norsator.db.platform.AbstractDatabasePlatform;
import org.norsator.db.sql.ISqlTemplate;
import org.norsator.db.sql.SqlTemplateSettings;

public class MongoDatabasePlatform extends AbstractDatabasePlatform {
        
    protected MongoClient client;
    protected MongoClientSettings mongoSettings;
    protected boolean useMongoIds;

    public MongoDatabasePlatform(SqlTemplateSettings settings, MongoClientSettings mongoSettings, String defaultDatabase) {
        super(settings);
        // A null name falls back to "symmetricds". The writers put tables with no catalog in this
        // database.
        this.defaultCatalog = (defaultDatabase == null) ? "symmetricds" : defaultDatabase;
        this.ddlBuilder = new MongoDdlBuilder("mongo");
        this.ddlReader = new MongoDdlReader(this, defaultCatalog);
        this.mongoSettings = mongoSettings;
        // Read from the property mongodb.use.mongo.ids and false when unset; MongoDdlReader and
        // MongoTableSource read this flag when they handle _id.
        this.useMongoIds = settings.getProperties().is("mongodb.use.mongo.ids", false);
    }

    /**
     * With create true, a new client is built on every call and replaces the stored one; with
     * false, the stored client is reused and is built only if none exists yet.
     */
    public MongoClient getClient(boolean create) {
        if(create || client == null){
            client = MongoClients.create(mongoSettings);
        }
        return client;
    }
    
    @Override
    public Table getTableFromCache(String catalogName, String schemaName, String tableName, boolean forceReread) {
    	// A null catalog becomes the default before the lookup, so a lookup with null and one with
    	// the default name pass the same catalog to the cache.
    	return super.getTableFromCache(catalogName == null ? defaultCatalog : catalogName, schemaName, tableName, forceReread);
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
        return this.defaultCatalog;
    }

    @Override
    public <T> T getDataSource() {
        return null;
    }

    @Override
    public ISqlTemplate getSqlTemplate() {
        // Each call returns a new template.
        return new MongoSqlTemplate();
    }

    public ISqlTemplate getSqlTemplateDirty() {
        return new MongoSqlTemplate();
    }
    
    public boolean isUseMongoIds() {
        return useMongoIds;
    }
    
    public void setUseMongoIds(boolean useMongoIds) {
        this.useMongoIds = useMongoIds;
    }

}
