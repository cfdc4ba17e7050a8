/*
 * Creates a new OpenSearch platform on every call, passing settings and contact point through.
 */
package com.norsator.symmetric.db.opensearch;

import org.norsator.db.sql.SqlTemplateSettings;

public class OpenSearchPlatformFactory {
    public OpenSearchPlatform createDatabasePlatform(SqlTemplateSettings settings, String contactPoint)
    {
        return new OpenSearchPlatform(settings, contactPoint);
    }
}
