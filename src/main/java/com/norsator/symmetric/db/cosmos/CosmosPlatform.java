/*
 * Describes a Cosmos target for the replication platform: it holds the endpoint, the key and the
 * default database, and builds and caches the SDK clients that the writers use. Each client getter
 * either reuses its cached client or, when asked to create, builds a new one and replaces the
 * cache.
 */
package com.norsator.symmetric.db.cosmos;

import com.azure.cosmos.ConsistencyLevel;
import com.azure.cosmos.CosmosAsyncClient;
import com.azure.cosmos.CosmosClient;
import com.azure.cosmos.CosmosClientBuilder;
import com.microsoft.azure.documentdb.ConnectionPolicy;
import com.microsoft.azure.documentdb.DocumentClient;
import com.microsoft.azure.documentdb.RetryOptions;

import org.norsator.db.platform.AbstractDatabasePlatform;
import org.norsator.db.sql.ISqlTemplate;
import org.norsator.db.sql.SqlTemplateSettings;

public class CosmosPlatform extends AbstractDatabasePlatform {
	
	protected CosmosClient syncClient;

	protected DocumentClient documentClient;
	
	protected CosmosAsyncClient asyncClient;
	
	protected String endpoint = null;
	
	protected String key = null;
		
	public CosmosPlatform(SqlTemplateSettings settings,
			String endpoint, String key, String defaultDatabase) {
		super(settings);
		ddlBuilder = new CosmosDdlBuilder("cosmos");
		// Set before the DDL reader is built, because the reader is given this catalog; a null
		// database name becomes "symmetricds".
		defaultCatalog = defaultDatabase == null ? "symmetricds" : defaultDatabase;
		ddlReader = new CosmosDdlReader(this, defaultCatalog);
		this.key = key;
		this.endpoint = endpoint;
	}

	public CosmosClient getCosmosClient(boolean create) {
		if (create || this.syncClient == null) {
			syncClient = new CosmosClientBuilder()
			    .endpoint(this.endpoint)
			    .key(key)
			    .consistencyLevel(ConsistencyLevel.EVENTUAL)
			    .contentResponseOnWriteEnabled(true)
			    .buildClient();
		}
		return syncClient;
	}

	public CosmosAsyncClient getAsyncClient(boolean create) {
		if (create || this.asyncClient == null) {
			asyncClient = new CosmosClientBuilder()
			    .endpoint(this.endpoint)
			    .key(key)
			    .consistencyLevel(ConsistencyLevel.SESSION)
			    .contentResponseOnWriteEnabled(true)
			    .buildAsyncClient();
		}
		return asyncClient;
	}

	public DocumentClient getCosmosDocumentClient(boolean create) {
	    if (create || this.documentClient == null) {
	    	ConnectionPolicy policy = new ConnectionPolicy();
	    	RetryOptions retryOptions = new RetryOptions();
	    	// Zero retries means throttled requests fail back to the caller instead of being
	    	// retried by the client.
	    	retryOptions.setMaxRetryAttemptsOnThrottledRequests(0);
	    	policy.setRetryOptions(retryOptions);
	    	documentClient = new DocumentClient(this.endpoint, key, policy, 
	    			com.microsoft.azure.documentdb.ConsistencyLevel.Session);
	    }
	    return documentClient;
	}

	@Override
	public String getName() {
		return "cosmos";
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
		// Each call returns a new template rather than a shared one.
		return new CosmosSqlTemplate();
	}

	public ISqlTemplate getSqlTemplateDirty() {
		return new CosmosSqlTemplate();
	}
}
