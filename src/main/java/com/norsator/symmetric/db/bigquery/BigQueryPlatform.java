/*
 * Describes Google BigQuery to the platform layer. The constructor fills the DDL builder's
 * database info with BigQuery type names and limits, turns truncation off and attaches a
 * BigQueryDdlReader. The BigQuery client held here supplies the default catalog from its project
 * id. No default schema or JDBC data source is given, and getSqlTemplate hands out a driver-less
 * template whose only override names the product.
 */
package com.norsator.symmetric.db.bigquery;

import com.google.cloud.bigquery.BigQuery;

import java.sql.Types;

import org.norsator.db.model.Column;
import org.norsator.db.platform.AbstractDatabasePlatform;
import org.norsator.db.platform.AbstractDdlBuilder;
import org.norsator.db.sql.AbstractJavaDriverSqlTemplate;
import org.norsator.db.sql.ISqlTemplate;
import org.norsator.db.sql.SqlTemplateSettings;

/**
 * Platform for Google BigQuery, reached through its client library rather than JDBC. Datasets are
 * the schemas and the project is the catalog; tables are read through the client.
 */
public class BigQueryPlatform extends AbstractDatabasePlatform {

    /**
     * Client set once by the constructor; its options give the default catalog, and it is exposed
     * to others through getBigQuery.
     */
    protected BigQuery bigQuery;

    public BigQueryPlatform(SqlTemplateSettings settings, BigQuery bigQuery) {
        super(settings);
        this.bigQuery = bigQuery;
        // Reports that this target cannot truncate tables.
        this.supportsTruncate = false;
        // Anonymous builder whose instance initializer configures databaseInfo before the DDL
        // reader below is created.
        this.ddlBuilder = new AbstractDdlBuilder("bigquery") {
            {
                // Identifiers are quoted with backticks, as in `dataset`.`table`.
                databaseInfo.setDelimiterToken("`");
                databaseInfo.setIndicesSupported(false);
                databaseInfo.setForeignKeysSupported(false);
                // Each mapping gives a JDBC type its BigQuery type name; the optional third
                // argument names the JDBC type it is mapped onto, so BIT becomes BOOL just like
                // BOOLEAN.
                databaseInfo.addNativeTypeMapping(Types.BIT, "BOOL", Types.BOOLEAN);
                databaseInfo.addNativeTypeMapping(Types.BOOLEAN, "BOOL");
                // TINYINT, SMALLINT and INTEGER all share INT64, the same as BIGINT.
                databaseInfo.addNativeTypeMapping(Types.TINYINT, "INT64", Types.BIGINT);
                databaseInfo.addNativeTypeMapping(Types.SMALLINT, "INT64", Types.BIGINT);
                databaseInfo.addNativeTypeMapping(Types.INTEGER, "INT64", Types.BIGINT);
                databaseInfo.addNativeTypeMapping(Types.BIGINT, "INT64");
                // REAL and FLOAT widen to FLOAT64, mapped onto DOUBLE.
                databaseInfo.addNativeTypeMapping(Types.REAL, "FLOAT64", Types.DOUBLE);
                databaseInfo.addNativeTypeMapping(Types.FLOAT, "FLOAT64", Types.DOUBLE);
                databaseInfo.addNativeTypeMapping(Types.DOUBLE, "FLOAT64");
                databaseInfo.addNativeTypeMapping(Types.DECIMAL, "NUMERIC", Types.NUMERIC);
                databaseInfo.addNativeTypeMapping(Types.NUMERIC, "NUMERIC");
                // Every character type and CLOB becomes STRING, mapped onto VARCHAR.
                databaseInfo.addNativeTypeMapping(Types.CHAR, "STRING", Types.VARCHAR);
                databaseInfo.addNativeTypeMapping(Types.VARCHAR, "STRING");
                databaseInfo.addNativeTypeMapping(Types.NVARCHAR, "STRING", Types.VARCHAR);
                databaseInfo.addNativeTypeMapping(Types.LONGVARCHAR, "STRING", Types.VARCHAR);
                databaseInfo.addNativeTypeMapping(Types.CLOB, "STRING", Types.VARCHAR);
                // Every binary type and BLOB becomes BYTES, mapped onto VARBINARY.
                databaseInfo.addNativeTypeMapping(Types.BINARY, "BYTES", Types.VARBINARY);
                databaseInfo.addNativeTypeMapping(Types.VARBINARY, "BYTES");
                databaseInfo.addNativeTypeMapping(Types.LONGVARBINARY, "BYTES", Types.VARBINARY);
                databaseInfo.addNativeTypeMapping(Types.BLOB, "BYTES", Types.VARBINARY);
                databaseInfo.addNativeTypeMapping(Types.DATE, "DATE");
                databaseInfo.addNativeTypeMapping(Types.TIME, "TIME");
                // A plain TIMESTAMP maps to DATETIME; only the zoned JDBC type maps to BigQuery
                // TIMESTAMP.
                databaseInfo.addNativeTypeMapping(Types.TIMESTAMP, "DATETIME");
                databaseInfo.addNativeTypeMapping(Types.TIMESTAMP_WITH_TIMEZONE, "TIMESTAMP");
                // With size and precision turned off, DDL uses bare names such as STRING or
                // NUMERIC instead of STRING(50) or NUMERIC(10,2).
                databaseInfo.setHasSize(Types.VARCHAR, false);
                databaseInfo.setHasSize(Types.CHAR, false);
                databaseInfo.setHasSize(Types.VARBINARY, false);
                databaseInfo.setHasPrecisionAndScale(Types.NUMERIC, false);
            }
        };
        this.ddlReader = new BigQueryDdlReader(this);
    }

    public BigQuery getBigQuery() {
        return bigQuery;
    }

    public String getName() {
        return "bigquery";
    }

    public String getDefaultCatalog() {
        // The project the client was built for serves as the catalog.
        return bigQuery.getOptions().getProjectId();
    }

    public String getDefaultSchema() {
        return null;
    }

    @Override
    public <T> T getDataSource() {
        // No JDBC data source backs this platform, so there is none to hand out.
        return null;
    }

    @Override
    public boolean isLob(Column column) {
        return false;
    }

    /**
     * A fresh anonymous template is built on every call, so no instance is shared between callers.
     */
    public ISqlTemplate getSqlTemplate() {
        return new AbstractJavaDriverSqlTemplate() {
            @Override
            public String getDatabaseProductName() {
                return "bigquery";
            }
        };
    }
}
