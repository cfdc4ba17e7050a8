/*
 * Describes an S3 target as a database platform with no JDBC data source, no default schema or
 * catalog and no LOB columns. It holds only a contact URL. The constructor wires in the S3 DDL
 * builder and reader and turns off truncate support. Each request for a SQL template returns a new
 * S3SqlTemplate.
 */
package com.norsator.symmetric.db.s3;

import org.norsator.db.model.Column;
import org.norsator.db.platform.AbstractDatabasePlatform;
import org.norsator.db.sql.ISqlTemplate;
import org.norsator.db.sql.SqlTemplateSettings;

public class S3Platform extends AbstractDatabasePlatform  {
    protected String url;

    public S3Platform(SqlTemplateSettings settings, String contactPoint) {
        super(settings);
        ddlBuilder = new S3DdlBuilder();
        ddlReader = new S3DdlReader(this);
        url = contactPoint;
        supportsTruncate = false;
    }

    public String getName() {
        // S3DataLoaderFactory.isPlatformSupported compares against this exact name, case included.
        return "S3";
    }

    public String getDefaultSchema() {
        return null;
    }
    
    public String getDefaultCatalog() {
        return null;
    }

    @Override
    public <T> T getDataSource() {
        return null;
    }

    @Override
    public boolean isLob(Column column) {
        return false;
    }
    
    public ISqlTemplate getSqlTemplate() {
        return new S3SqlTemplate();
    }

    @Override
    public ISqlTemplate getSqlTemplateDirty() {
        return new S3SqlTemplate();
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getUrl() {
        return this.url;
    }
    
    
}
