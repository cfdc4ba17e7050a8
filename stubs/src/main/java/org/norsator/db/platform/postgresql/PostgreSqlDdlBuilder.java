// Stand-in for the host engine's database layer: DDL for PostgreSQL.
package org.norsator.db.platform.postgresql;

import java.sql.Types;

import org.norsator.db.model.Column;
import org.norsator.db.model.Table;
import org.norsator.db.platform.AbstractDdlBuilder;

public class PostgreSqlDdlBuilder extends AbstractDdlBuilder {

    public PostgreSqlDdlBuilder() {
        super("postgres");
        databaseInfo.setMaxIdentifierLength(63);
        databaseInfo.addNativeTypeMapping(Types.BIT, "BOOLEAN", Types.BOOLEAN);
        databaseInfo.addNativeTypeMapping(Types.TINYINT, "SMALLINT", Types.SMALLINT);
        databaseInfo.addNativeTypeMapping(Types.FLOAT, "DOUBLE PRECISION", Types.DOUBLE);
        databaseInfo.addNativeTypeMapping(Types.DOUBLE, "DOUBLE PRECISION");
        databaseInfo.addNativeTypeMapping(Types.LONGVARCHAR, "TEXT", Types.LONGVARCHAR);
        databaseInfo.addNativeTypeMapping(Types.LONGNVARCHAR, "TEXT", Types.LONGVARCHAR);
        databaseInfo.addNativeTypeMapping(Types.CLOB, "TEXT", Types.LONGVARCHAR);
        databaseInfo.addNativeTypeMapping(Types.NCLOB, "TEXT", Types.LONGVARCHAR);
        databaseInfo.addNativeTypeMapping(Types.BLOB, "BYTEA", Types.LONGVARBINARY);
        databaseInfo.addNativeTypeMapping(Types.LONGVARBINARY, "BYTEA");
        databaseInfo.addNativeTypeMapping(Types.BINARY, "BYTEA", Types.LONGVARBINARY);
        databaseInfo.addNativeTypeMapping(Types.VARBINARY, "BYTEA", Types.LONGVARBINARY);
        databaseInfo.addNativeTypeMapping(Types.NVARCHAR, "VARCHAR", Types.VARCHAR);
        databaseInfo.addNativeTypeMapping(Types.NCHAR, "CHAR", Types.CHAR);
        databaseInfo.addNativeTypeMapping(Types.DATALINK, "BYTEA", Types.LONGVARBINARY);
        databaseInfo.setHasSize(Types.BINARY, false);
        databaseInfo.setHasSize(Types.VARBINARY, false);
    }

    @Override
    protected void writeAlterColumn(Table table, Column currentColumn, Column desiredColumn, StringBuilder ddl) {
        writeTableAlterStmt(table, ddl);
        ddl.append(" ALTER COLUMN ");
        printIdentifier(getColumnName(desiredColumn), ddl);
        ddl.append(" TYPE ").append(getSqlType(desiredColumn));
        printEndOfStatement(ddl);
        writeTableAlterStmt(table, ddl);
        ddl.append(" ALTER COLUMN ");
        printIdentifier(getColumnName(desiredColumn), ddl);
        ddl.append(desiredColumn.isRequired() || desiredColumn.isPrimaryKey() ? " SET NOT NULL" : " DROP NOT NULL");
        printEndOfStatement(ddl);
        writeTableAlterStmt(table, ddl);
        ddl.append(" ALTER COLUMN ");
        printIdentifier(getColumnName(desiredColumn), ddl);
        if (desiredColumn.getDefaultValue() == null) {
            ddl.append(" DROP DEFAULT");
        } else {
            ddl.append(" SET DEFAULT ");
            writeColumnDefaultValue(table, desiredColumn, ddl);
        }
        printEndOfStatement(ddl);
    }
}
