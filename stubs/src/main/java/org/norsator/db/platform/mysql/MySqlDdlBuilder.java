// Stand-in for the host engine's database layer: DDL for MySQL and MariaDB.
package org.norsator.db.platform.mysql;

import java.sql.Types;

import org.norsator.db.model.Column;
import org.norsator.db.model.Table;
import org.norsator.db.platform.AbstractDdlBuilder;

public class MySqlDdlBuilder extends AbstractDdlBuilder {

    public MySqlDdlBuilder(String databaseName) {
        super(databaseName);
        databaseInfo.setDelimiterToken("`");
        databaseInfo.setMaxIdentifierLength(64);
        databaseInfo.setDefaultValuesForLongTypesSupported(false);
        databaseInfo.addNativeTypeMapping(Types.BIT, "BIT");
        databaseInfo.addNativeTypeMapping(Types.BOOLEAN, "BIT", Types.BIT);
        databaseInfo.addNativeTypeMapping(Types.FLOAT, "DOUBLE", Types.DOUBLE);
        databaseInfo.addNativeTypeMapping(Types.LONGVARCHAR, "LONGTEXT", Types.LONGVARCHAR);
        databaseInfo.addNativeTypeMapping(Types.LONGNVARCHAR, "LONGTEXT", Types.LONGVARCHAR);
        databaseInfo.addNativeTypeMapping(Types.CLOB, "LONGTEXT", Types.LONGVARCHAR);
        databaseInfo.addNativeTypeMapping(Types.NCLOB, "LONGTEXT", Types.LONGVARCHAR);
        databaseInfo.addNativeTypeMapping(Types.BLOB, "LONGBLOB", Types.LONGVARBINARY);
        databaseInfo.addNativeTypeMapping(Types.LONGVARBINARY, "LONGBLOB");
        databaseInfo.addNativeTypeMapping(Types.TIMESTAMP, "DATETIME");
        databaseInfo.addNativeTypeMapping(Types.NVARCHAR, "VARCHAR", Types.VARCHAR);
        databaseInfo.addNativeTypeMapping(Types.NCHAR, "CHAR", Types.CHAR);
        databaseInfo.setDefaultSize(Types.CHAR, 1);
        databaseInfo.setDefaultSize(Types.VARCHAR, 255);
        databaseInfo.setDefaultSize(Types.BINARY, 1);
        databaseInfo.setDefaultSize(Types.VARBINARY, 255);
    }

    public MySqlDdlBuilder() {
        this("mysql");
    }

    @Override
    protected void writeColumnAutoIncrementStmt(Table table, Column column, StringBuilder ddl) {
        ddl.append("AUTO_INCREMENT");
    }

    @Override
    protected void writeAlterColumn(Table table, Column currentColumn, Column desiredColumn, StringBuilder ddl) {
        writeTableAlterStmt(table, ddl);
        ddl.append(" MODIFY COLUMN ");
        writeColumn(table, desiredColumn, ddl);
        printEndOfStatement(ddl);
    }
}
