/*
 * Builds an ElasticSearchDatabasePlatform by passing the SQL template settings and contact point
 * straight to its constructor.
 */
package com.norsator.symmetric.db.elasticsearch;

import org.norsator.db.sql.SqlTemplateSettings;

public class ElasticSearchPlatformFactory {
    
    public ElasticSearchDatabasePlatform createDatabasePlatform(SqlTemplateSettings settings, String contactPoint) {
        return new ElasticSearchDatabasePlatform(settings, contactPoint);
    }
}
