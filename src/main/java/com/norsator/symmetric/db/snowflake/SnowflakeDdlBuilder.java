/*
 * Sets up the generic DDL builder for Snowflake entirely in its constructor: identifier length and
 * quoting, no index or foreign key DDL, the Snowflake type written for each JDBC type, which types
 * carry size or precision, and the default sizes.
 */
package com.norsator.symmetric.db.snowflake;

import java.sql.Types;

import org.norsator.db.platform.AbstractDdlBuilder;

/**
 * DDL builder for Snowflake, registered under the database name "snowflake". Snowflake stores
 * unquoted names in upper case, keeps every number as NUMBER and every string as VARCHAR, and
 * does not enforce foreign keys or support indexes.
 */
public class SnowflakeDdlBuilder extends AbstractDdlBuilder {

    public SnowflakeDdlBuilder() {
        super("snowflake");
        databaseInfo.setMaxIdentifierLength(255);
        // Identifiers are quoted with double quotes, which makes Snowflake keep their case.
        databaseInfo.setDelimiterToken("\"");
        databaseInfo.setIndicesSupported(false);
        databaseInfo.setForeignKeysSupported(false);

        // Each mapping names the Snowflake type written for a JDBC type. The optional third
        // argument is the JDBC type the created column corresponds to afterwards, so a TINYINT
        // column is created as NUMBER(3) and then seen as DECIMAL.
        databaseInfo.addNativeTypeMapping(Types.BIT, "BOOLEAN", Types.BOOLEAN);
        databaseInfo.addNativeTypeMapping(Types.BOOLEAN, "BOOLEAN");
        databaseInfo.addNativeTypeMapping(Types.TINYINT, "NUMBER(3)", Types.DECIMAL);
        databaseInfo.addNativeTypeMapping(Types.SMALLINT, "NUMBER(5)", Types.DECIMAL);
        databaseInfo.addNativeTypeMapping(Types.INTEGER, "NUMBER(10)", Types.DECIMAL);
        databaseInfo.addNativeTypeMapping(Types.BIGINT, "NUMBER(19)", Types.DECIMAL);
        databaseInfo.addNativeTypeMapping(Types.DECIMAL, "NUMBER");
        databaseInfo.addNativeTypeMapping(Types.NUMERIC, "NUMBER", Types.DECIMAL);
        // REAL, FLOAT and DOUBLE all become Snowflake FLOAT, a double-precision type, so each is
        // then handled as DOUBLE.
        databaseInfo.addNativeTypeMapping(Types.REAL, "FLOAT", Types.DOUBLE);
        databaseInfo.addNativeTypeMapping(Types.FLOAT, "FLOAT", Types.DOUBLE);
        databaseInfo.addNativeTypeMapping(Types.DOUBLE, "FLOAT", Types.DOUBLE);
        databaseInfo.addNativeTypeMapping(Types.CHAR, "CHAR");
        databaseInfo.addNativeTypeMapping(Types.NCHAR, "CHAR", Types.CHAR);
        databaseInfo.addNativeTypeMapping(Types.VARCHAR, "VARCHAR");
        databaseInfo.addNativeTypeMapping(Types.NVARCHAR, "VARCHAR", Types.VARCHAR);
        // Long text, national text and CLOBs all fold into VARCHAR, in line with the platform
        // treating no column as a LOB.
        databaseInfo.addNativeTypeMapping(Types.LONGVARCHAR, "VARCHAR", Types.VARCHAR);
        databaseInfo.addNativeTypeMapping(Types.LONGNVARCHAR, "VARCHAR", Types.VARCHAR);
        databaseInfo.addNativeTypeMapping(Types.CLOB, "VARCHAR", Types.VARCHAR);
        databaseInfo.addNativeTypeMapping(Types.NCLOB, "VARCHAR", Types.VARCHAR);
        // Every binary kind, BLOB included, is written as BINARY.
        databaseInfo.addNativeTypeMapping(Types.BINARY, "BINARY");
        databaseInfo.addNativeTypeMapping(Types.VARBINARY, "BINARY", Types.BINARY);
        databaseInfo.addNativeTypeMapping(Types.LONGVARBINARY, "BINARY", Types.BINARY);
        databaseInfo.addNativeTypeMapping(Types.BLOB, "BINARY", Types.BINARY);
        databaseInfo.addNativeTypeMapping(Types.DATE, "DATE");
        databaseInfo.addNativeTypeMapping(Types.TIME, "TIME");
        // Plain timestamps become TIMESTAMP_NTZ, without a zone, and zoned ones become
        // TIMESTAMP_TZ. The platform's reader maps this same pair back.
        databaseInfo.addNativeTypeMapping(Types.TIMESTAMP, "TIMESTAMP_NTZ", Types.TIMESTAMP);
        databaseInfo.addNativeTypeMapping(Types.TIMESTAMP_WITH_TIMEZONE, "TIMESTAMP_TZ");
        databaseInfo.addNativeTypeMapping(Types.JAVA_OBJECT, "VARIANT", Types.OTHER);
        databaseInfo.addNativeTypeMapping(Types.OTHER, "VARIANT");
        databaseInfo.addNativeTypeMapping(Types.STRUCT, "OBJECT", Types.OTHER);
        databaseInfo.addNativeTypeMapping(Types.ARRAY, "ARRAY", Types.OTHER);

        // DECIMAL and NUMERIC columns write their precision and scale, for example NUMBER(12,2).
        databaseInfo.setHasPrecisionAndScale(Types.DECIMAL, true);
        databaseInfo.setHasPrecisionAndScale(Types.NUMERIC, true);
        // No size is written after TIMESTAMP_NTZ.
        databaseInfo.setHasSize(Types.TIMESTAMP, false);
        databaseInfo.setDefaultSize(Types.CHAR, 1);
        // These sizes apply when a column gives none: 16777216 is 2^24 characters for VARCHAR and
        // 8388608 is 2^23 bytes for BINARY.
        databaseInfo.setDefaultSize(Types.VARCHAR, 16777216);
        databaseInfo.setDefaultSize(Types.BINARY, 8388608);
        // Empty strings stay distinct from null.
        databaseInfo.setEmptyStringNulled(false);
    }
}
