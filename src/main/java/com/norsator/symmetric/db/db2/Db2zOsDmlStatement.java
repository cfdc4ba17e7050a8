package com.norsator.symmetric.db.db2;

import org.norsator.db.sql.DmlStatement;
import org.norsator.db.sql.DmlStatementOptions;

/**
 * DML for DB2 on z/OS: tables are named schema.table only, since a three-part name would address
 * another location rather than a catalog.
 */
public class Db2zOsDmlStatement extends DmlStatement {

    public Db2zOsDmlStatement(DmlStatementOptions options) {
        super(options.catalogName(null));
    }
}
