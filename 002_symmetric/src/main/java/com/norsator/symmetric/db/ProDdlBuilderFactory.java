/*
 * Returns a DDL builder for a detected database name, matching db2zos and db2as400
 * case-insensitively and passing every other name to the inherited factory.
 */
package com.norsator.symmetric.db;

import com.norsator.symmetric.console.impl.Db2As400DdlBuilder;

import org.norsator.db.platform.DdlBuilderFactory;
import org.norsator.db.platform.IDdlBuilder;
import org.norsator.db.platform.db2.Db2DdlBuilder;

public class ProDdlBuilderFactory extends DdlBuilderFactory {

    @Override
    public IDdlBuilder create(String databaseName) {
        if ("db2zos".equalsIgnoreCase(databaseName)) {
            // db2zos reuses the standard Db2DdlBuilder; only db2as400 gets its own builder.
            return new Db2DdlBuilder();
        } else if ("db2as400".equalsIgnoreCase(databaseName)) {
            return new Db2As400DdlBuilder();
        } else {
            return super.create(databaseName);
        }
    }

}
