/*
 * Fits the generic JDBC platform to Spark SQL. It has no default catalog, takes the current
 * database as the default schema, treats no column as a LOB, sets up a DDL builder inline and
 * reads metadata with the standard JDBC reader. The builder writes every text type as STRING and
 * every binary type as BINARY, so sizes are dropped and many JDBC type codes fold into a few Spark
 * types.
 */
package com.norsator.symmetric.db.sparksql;

import java.sql.Types;

import javax.sql.DataSource;

import org.apache.commons.lang3.StringUtils;
import org.norsator.db.model.Column;
import org.norsator.db.platform.AbstractDdlBuilder;
import org.norsator.db.platform.AbstractJdbcDatabasePlatform;
import org.norsator.db.platform.AbstractJdbcDdlReader;
import org.norsator.db.platform.IDdlBuilder;
import org.norsator.db.platform.IDdlReader;
import org.norsator.db.sql.SqlTemplateSettings;

/**
 * JDBC platform for Spark SQL, reached through the Hive JDBC driver (a db.driver naming "hive"). Spark keeps tables in databases, which JDBC reports as schemas; there is no catalog level.
 * Identifiers are quoted with back-ticks and there are no indexes, foreign keys or LOB types.
 */
public class SparkSqlDatabasePlatform extends AbstractJdbcDatabasePlatform {

    public SparkSqlDatabasePlatform(DataSource dataSource, SqlTemplateSettings settings) {
        super(dataSource, settings);
    }

    /**
     * getName also labels the inline DDL builder below.
     */
    public String getName() {
        return "sparksql";
    }

    @Override
    public String getDefaultCatalog() {
        // Always null, so no default catalog is ever applied.
        return null;
    }

    @Override
    public String getDefaultSchema() {
        // The result of current_database() is cached once it is non-blank; a blank answer is
        // queried again on the next call.
        if (StringUtils.isBlank(defaultSchema)) {
            defaultSchema = getSqlTemplate().queryForObject("select current_database()", String.class);
        }
        return defaultSchema;
    }

    @Override
    public boolean isLob(Column column) {
        // Text and binary of any length map to STRING and BINARY, so no column needs LOB handling.
        return false;
    }

    protected IDdlBuilder createDdlBuilder() {
        // The instance initializer runs after the AbstractDdlBuilder constructor has finished, so
        // the inherited databaseInfo is ready when these settings apply.
        return new AbstractDdlBuilder(getName()) {
            {
                databaseInfo.setDelimiterToken("`");
                databaseInfo.setIndicesSupported(false);
                databaseInfo.setForeignKeysSupported(false);
                // The optional third argument is the JDBC type the created column corresponds to
                // afterwards; BIT, for example, is written and then treated as BOOLEAN.
                databaseInfo.addNativeTypeMapping(Types.BIT, "BOOLEAN", Types.BOOLEAN);
                databaseInfo.addNativeTypeMapping(Types.BOOLEAN, "BOOLEAN");
                databaseInfo.addNativeTypeMapping(Types.TINYINT, "TINYINT");
                databaseInfo.addNativeTypeMapping(Types.SMALLINT, "SMALLINT");
                databaseInfo.addNativeTypeMapping(Types.INTEGER, "INT");
                databaseInfo.addNativeTypeMapping(Types.BIGINT, "BIGINT");
                // JDBC REAL is single precision and becomes FLOAT; JDBC FLOAT is double precision,
                // like DOUBLE, so it becomes DOUBLE.
                databaseInfo.addNativeTypeMapping(Types.REAL, "FLOAT");
                databaseInfo.addNativeTypeMapping(Types.FLOAT, "DOUBLE", Types.DOUBLE);
                databaseInfo.addNativeTypeMapping(Types.DOUBLE, "DOUBLE");
                databaseInfo.addNativeTypeMapping(Types.NUMERIC, "DECIMAL", Types.DECIMAL);
                databaseInfo.addNativeTypeMapping(Types.DECIMAL, "DECIMAL");
                // Every character type, whether fixed, national or CLOB, is written as STRING and
                // then handled as VARCHAR.
                databaseInfo.addNativeTypeMapping(Types.CHAR, "STRING", Types.VARCHAR);
                databaseInfo.addNativeTypeMapping(Types.NCHAR, "STRING", Types.VARCHAR);
                databaseInfo.addNativeTypeMapping(Types.VARCHAR, "STRING");
                databaseInfo.addNativeTypeMapping(Types.NVARCHAR, "STRING", Types.VARCHAR);
                databaseInfo.addNativeTypeMapping(Types.LONGVARCHAR, "STRING", Types.VARCHAR);
                databaseInfo.addNativeTypeMapping(Types.LONGNVARCHAR, "STRING", Types.VARCHAR);
                databaseInfo.addNativeTypeMapping(Types.CLOB, "STRING", Types.VARCHAR);
                databaseInfo.addNativeTypeMapping(Types.NCLOB, "STRING", Types.VARCHAR);
                databaseInfo.addNativeTypeMapping(Types.BINARY, "BINARY");
                databaseInfo.addNativeTypeMapping(Types.VARBINARY, "BINARY", Types.BINARY);
                databaseInfo.addNativeTypeMapping(Types.LONGVARBINARY, "BINARY", Types.BINARY);
                databaseInfo.addNativeTypeMapping(Types.BLOB, "BINARY", Types.BINARY);
                databaseInfo.addNativeTypeMapping(Types.DATE, "DATE");
                // Time-of-day values are kept as text in a STRING column.
                databaseInfo.addNativeTypeMapping(Types.TIME, "STRING", Types.VARCHAR);
                databaseInfo.addNativeTypeMapping(Types.TIMESTAMP, "TIMESTAMP");
                // No length follows STRING or BINARY, so a VARCHAR(50) source column is created as
                // plain STRING; TIMESTAMP gets no size either.
                databaseInfo.setHasSize(Types.CHAR, false);
                databaseInfo.setHasSize(Types.VARCHAR, false);
                databaseInfo.setHasSize(Types.BINARY, false);
                databaseInfo.setHasSize(Types.TIMESTAMP, false);
                // DECIMAL keeps its precision and scale, for example DECIMAL(10,2).
                databaseInfo.setHasPrecisionAndScale(Types.DECIMAL, true);
            }
        };
    }

    protected IDdlReader createDdlReader() {
        // An anonymous subclass with no overrides, so tables are read with the unchanged JDBC
        // metadata logic, each Spark database appearing as a schema.
        return new AbstractJdbcDdlReader(this) {
        };
    }
}
