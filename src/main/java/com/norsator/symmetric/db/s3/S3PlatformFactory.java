/*
 * Builds an S3Platform from template settings and a contact point, which becomes the platform's
 * URL.
 */
package com.norsator.symmetric.db.s3;

import org.norsator.db.sql.SqlTemplateSettings;

public class S3PlatformFactory {

    public S3Platform createDatabasePlatform(SqlTemplateSettings settings, String contactPoint) {
        return new S3Platform(settings, contactPoint);
    }

}
