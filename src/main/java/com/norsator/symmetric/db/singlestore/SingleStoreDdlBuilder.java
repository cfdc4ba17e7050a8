/*
 * Supplies MySQL DDL generation under the platform name singlestore.
 */
package com.norsator.symmetric.db.singlestore;

import org.norsator.db.platform.mysql.MySqlDdlBuilder;

public class SingleStoreDdlBuilder extends MySqlDdlBuilder {

    public SingleStoreDdlBuilder() {
        super("singlestore");
    }
}
