/*
 * DDL builder for the S3 platform, registered under the name "S3".
 */
package com.norsator.symmetric.db.s3;

import org.norsator.db.platform.AbstractDdlBuilder;

public class S3DdlBuilder extends AbstractDdlBuilder {

    public S3DdlBuilder() {
        super("S3");
    }
    
}
