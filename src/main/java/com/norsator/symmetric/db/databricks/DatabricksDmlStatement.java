package com.norsator.symmetric.db.databricks;

import org.norsator.db.sql.DmlStatement;
import org.norsator.db.sql.DmlStatementOptions;

/**
 * DML for Databricks Delta tables, which take plain insert, update and delete statements. The
 * catalog is left out when the options carry none, so the session's current catalog applies.
 */
public class DatabricksDmlStatement extends DmlStatement {

    public DatabricksDmlStatement(DmlStatementOptions options) {
        super(options);
    }
}
