package com.norsator.symmetric.db.sparksql;

import org.norsator.db.sql.DmlStatement;
import org.norsator.db.sql.DmlStatementOptions;

/**
 * DML for Spark SQL, whose Hive-compatible grammar appends rows with "insert into table ...".
 */
public class SparkSqlDmlStatement extends DmlStatement {

    public SparkSqlDmlStatement(DmlStatementOptions options) {
        super(options);
    }

    @Override
    protected String buildSql() {
        String sql = super.buildSql();
        if (dmlType == DmlType.INSERT && sql.startsWith("insert into ")) {
            sql = "insert into table " + sql.substring("insert into ".length());
        }
        return sql;
    }
}
