/*
 * Returns the DML statement type for a database name. It uses the z/OS statement only when the
 * name is exactly db2zos, compared case-sensitively, and passes other names to the inherited
 * factory.
 */
package com.norsator.symmetric.db;

import com.norsator.symmetric.console.impl.Db2ZosDmlStatement;

import org.norsator.db.platform.DmlStatementFactory;
import org.norsator.db.sql.DmlStatement;
import org.norsator.db.sql.DmlStatementOptions;

public class ProDmlStatementFactory extends DmlStatementFactory {

    @Override
    public DmlStatement create(String dbName, DmlStatementOptions options) {
        if ("db2zos".equals(dbName)) {
            return new Db2ZosDmlStatement(options);
        } else {
            return super.create(dbName, options);
        }
    }

}
