/*
 * Configures the generic DDL builder's database info for Tibero, all of it in the constructor. It
 * sets the identifier length and quoting, a native column type for each JDBC type, which types
 * carry precision and scale, default sizes, and the treatment of empty strings.
 */
package com.norsator.symmetric.db.tibero;

import java.sql.Types;

import org.norsator.db.platform.AbstractDdlBuilder;

/**
 * DDL builder for Tibero, registered under the database name "tibero". Tibero takes Oracle's
 * column types: NUMBER for all numbers, VARCHAR2, CLOB, BLOB and RAW.
 */
public class TiberoDdlBuilder extends AbstractDdlBuilder {

    public TiberoDdlBuilder() {
        super("tibero");
        // Generated identifiers are limited to 30 characters.
        databaseInfo.setMaxIdentifierLength(30);
        // Delimited identifiers are wrapped in double quotes.
        databaseInfo.setDelimiterToken("\"");
        // Integer types become NUMBER with a digit count per type: 38 for BIGINT, 22 for INTEGER,
        // 5 for SMALLINT and 3 for TINYINT, while BIT and BOOLEAN share NUMBER(1).
        databaseInfo.addNativeTypeMapping(Types.BIGINT, "NUMBER(38)", Types.DECIMAL);
        databaseInfo.addNativeTypeMapping(Types.INTEGER, "NUMBER(22)", Types.DECIMAL);
        databaseInfo.addNativeTypeMapping(Types.SMALLINT, "NUMBER(5)", Types.DECIMAL);
        databaseInfo.addNativeTypeMapping(Types.TINYINT, "NUMBER(3)", Types.DECIMAL);
        databaseInfo.addNativeTypeMapping(Types.BIT, "NUMBER(1)", Types.DECIMAL);
        databaseInfo.addNativeTypeMapping(Types.BOOLEAN, "NUMBER(1)", Types.DECIMAL);
        // DECIMAL and NUMERIC use plain NUMBER, with precision and scale turned on for them by the
        // setHasPrecisionAndScale calls below.
        databaseInfo.addNativeTypeMapping(Types.DECIMAL, "NUMBER");
        databaseInfo.addNativeTypeMapping(Types.NUMERIC, "NUMBER", Types.DECIMAL);
        // REAL, FLOAT and DOUBLE also become unqualified NUMBER rather than a binary
        // floating-point type.
        databaseInfo.addNativeTypeMapping(Types.REAL, "NUMBER", Types.DECIMAL);
        databaseInfo.addNativeTypeMapping(Types.FLOAT, "NUMBER", Types.DECIMAL);
        databaseInfo.addNativeTypeMapping(Types.DOUBLE, "NUMBER", Types.DECIMAL);
        databaseInfo.addNativeTypeMapping(Types.CHAR, "CHAR");
        databaseInfo.addNativeTypeMapping(Types.VARCHAR, "VARCHAR2");
        databaseInfo.addNativeTypeMapping(Types.NVARCHAR, "NVARCHAR2");
        // Long text and binary go to CLOB, NCLOB and BLOB, while BINARY and VARBINARY both use
        // RAW.
        databaseInfo.addNativeTypeMapping(Types.LONGVARCHAR, "CLOB", Types.CLOB);
        databaseInfo.addNativeTypeMapping(Types.LONGNVARCHAR, "NCLOB", Types.NCLOB);
        databaseInfo.addNativeTypeMapping(Types.BINARY, "RAW", Types.VARBINARY);
        databaseInfo.addNativeTypeMapping(Types.VARBINARY, "RAW");
        databaseInfo.addNativeTypeMapping(Types.LONGVARBINARY, "BLOB", Types.BLOB);
        // TIME has no column type of its own here and becomes DATE; TIMESTAMP keeps its name.
        databaseInfo.addNativeTypeMapping(Types.TIME, "DATE", Types.DATE);
        databaseInfo.addNativeTypeMapping(Types.TIMESTAMP, "TIMESTAMP");
        databaseInfo.setHasPrecisionAndScale(Types.DECIMAL, true);
        databaseInfo.setHasPrecisionAndScale(Types.NUMERIC, true);
        // CHAR, VARCHAR, BINARY and VARBINARY fall back to a length of 254 when no size is given.
        databaseInfo.setDefaultSize(Types.CHAR, 254);
        databaseInfo.setDefaultSize(Types.VARCHAR, 254);
        databaseInfo.setDefaultSize(Types.BINARY, 254);
        databaseInfo.setDefaultSize(Types.VARBINARY, 254);
        // Records that the database stores an empty string as null.
        databaseInfo.setEmptyStringNulled(true);
    }
}
