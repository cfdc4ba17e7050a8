/*
 * Describes an OpenSearch target as a platform that holds a REST endpoint URL instead of a data
 * source. It installs the OpenSearch DDL builder and reader, reports truncate as unsupported,
 * returns null for default schema, catalog and data source, treats no column as a LOB, and returns
 * a new SQL template on every template request.
 */
package com.norsator.symmetric.db.opensearch;

import org.norsator.db.model.Column;
import org.norsator.db.platform.AbstractDatabasePlatform;
import org.norsator.db.sql.ISqlTemplate;
import org.norsator.db.sql.SqlTemplateSettings;

public class OpenSearchPlatform extends AbstractDatabasePlatform {

    /**
     * Read by the writer's constructor as the host it connects to.
     */
    protected String url;

    public OpenSearchPlatform(SqlTemplateSettings settings, String contactPoint) {
    	super(settings);
        super.ddlBuilder = new OpenSearchDdlBuilder();
        super.ddlReader = new OpenSearchDdlReader(this);
        url = contactPoint;
        supportsTruncate = false;
    }

    @Override
    public String getName() {
        return "OpenSearch";
    }

    @Override
    public String getDefaultSchema() {
        return null;
    }

    @Override
    public String getDefaultCatalog() {
        return null;
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T> T getDataSource() {
        return null;
    }

    @Override
    public boolean isLob(Column column) {
        return false;
        
    }

	@Override
	public ISqlTemplate getSqlTemplate() {
		return new OpenSearchSqlTemplate();
	}
	
	@Override
    public ISqlTemplate getSqlTemplateDirty() {
        return new OpenSearchSqlTemplate();
    }

    public void setUrl(String url) {
        this.url = url;
    }
    
    public String getUrl() {
        return this.url;
    }
}
