/*
 * Gives the Mongo platform a DDL builder with only the base class's behavior, under the database
 * name it is passed.
 */
package com.norsator.symmetric.db.mongo;

import org.norsator.db.platform.AbstractDdlBuilder;

public class MongoDdlBuilder extends AbstractDdlBuilder {
    public MongoDdlBuilder(String databaseName) {
        super(databaseName);
    }
}
