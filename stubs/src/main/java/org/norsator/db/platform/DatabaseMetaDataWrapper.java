// Stand-in for the host engine's database layer: JDBC metadata bound to one catalog and schema.
package org.norsator.db.platform;

import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;

public class DatabaseMetaDataWrapper {

    private final DatabaseMetaData metaData;
    private final String catalog;
    private final String schemaPattern;
    private final String[] tableTypes;

    public DatabaseMetaDataWrapper(DatabaseMetaData metaData, String catalog, String schemaPattern, String[] tableTypes) {
        this.metaData = metaData;
        this.catalog = catalog;
        this.schemaPattern = schemaPattern;
        this.tableTypes = tableTypes;
    }

    public DatabaseMetaData getMetaData() { return metaData; }
    public String getCatalog() { return catalog; }
    public String getSchemaPattern() { return schemaPattern; }
    public String[] getTableTypes() { return tableTypes; }

    public ResultSet getTables(String tableNamePattern) throws SQLException {
        return metaData.getTables(catalog, schemaPattern, tableNamePattern, tableTypes);
    }

    public ResultSet getColumns(String tableNamePattern, String columnNamePattern) throws SQLException {
        return metaData.getColumns(catalog, schemaPattern, tableNamePattern, columnNamePattern);
    }

    public ResultSet getPrimaryKeys(String tableName) throws SQLException {
        return metaData.getPrimaryKeys(catalog, schemaPattern, tableName);
    }

    public ResultSet getForeignKeys(String tableName) throws SQLException {
        return metaData.getImportedKeys(catalog, schemaPattern, tableName);
    }

    public ResultSet getExportedKeys(String tableName) throws SQLException {
        return metaData.getExportedKeys(catalog, schemaPattern, tableName);
    }

    public ResultSet getIndices(String tableName, boolean unique, boolean approximate) throws SQLException {
        return metaData.getIndexInfo(catalog, schemaPattern, tableName, unique, approximate);
    }
}
