/*
 * SQL template for the S3 platform; it only reports the lowercase product name "s3".
 */
package com.norsator.symmetric.db.s3;

import org.norsator.db.sql.AbstractJavaDriverSqlTemplate;

public class S3SqlTemplate extends AbstractJavaDriverSqlTemplate {

    
    @Override
    public String getDatabaseProductName() {
        return "s3";
    }

}
