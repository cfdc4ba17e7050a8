/*
 * Describes an Elasticsearch target that is reached over REST rather than JDBC. It reports no data
 * source, schema or catalog, and treats no column as a LOB. It keeps the contact URL given at
 * construction and a REST client supplied later through setClient. Each SQL template request
 * returns a new ElasticSearchSqlTemplate.
 */
package com.norsator.symmetric.db.elasticsearch;

import org.elasticsearch.client.RestHighLevelClient;
import org.norsator.db.model.Column;
import org.norsator.db.platform.AbstractDatabasePlatform;
import org.norsator.db.sql.ISqlTemplate;
import org.norsator.db.sql.SqlTemplateSettings;

public class ElasticSearchPlatform extends AbstractDatabasePlatform {

	protected String url;
	/**
	 * Stays null until setClient is called; its accessors are synchronized so a client set on one
	 * thread is visible to others.
	 */
	protected RestHighLevelClient client;

	public ElasticSearchPlatform(SqlTemplateSettings settings, String contactPoint) {
		super(settings);
		this.ddlBuilder = new ElasticSearchDdlBuilder();
		this.ddlReader = new ElasticSearchDdlReader(this);
		this.url = contactPoint;
	}

	public synchronized void setClient(RestHighLevelClient client) {
		this.client = client;
	}

	public synchronized RestHighLevelClient getClient() {
		return client;
	}
    
    @Override
	public String getName() {
		return "elasticsearch";
	}


	@Override
    public String getDefaultSchema() {
        return null;
    }

	@Override
    public String getDefaultCatalog() {
        return null;
    }

	@Override
	public <T> T getDataSource() {
		// Null because there is no JDBC DataSource behind this platform.
		return null;
	}

	@Override
	public boolean isLob(Column column) {
		return false;
	}

	@Override
	public ISqlTemplate getSqlTemplate() {
		// Each call creates a fresh template instead of returning a cached one.
		return new ElasticSearchSqlTemplate();
	}

	@Override
	public ISqlTemplate getSqlTemplateDirty() {
		return new ElasticSearchSqlTemplate();
	}



	public void setUrl(String url) {
		this.url = url;
	}
	
	public String getUrl() {
		return url;
	}

}
