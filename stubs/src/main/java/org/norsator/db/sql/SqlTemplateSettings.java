// Stand-in for the host engine's database layer: settings of a SQL template (fetch size, timeout, batch sizes, properties).
package org.norsator.db.sql;

import org.norsator.properties.TypedProperties;

public class SqlTemplateSettings {

    private int fetchSize = 1000;
    private int queryTimeout;
    private int batchSize = 100;
    private int batchBulkLoaderSize = 25;
    private boolean readStringsAsBytes;
    private String jdbcLobHandling;
    private TypedProperties properties = new TypedProperties();

    public SqlTemplateSettings() {
    }

    public int getFetchSize() { return fetchSize; }
    public void setFetchSize(int fetchSize) { this.fetchSize = fetchSize; }
    public int getQueryTimeout() { return queryTimeout; }
    public void setQueryTimeout(int queryTimeout) { this.queryTimeout = queryTimeout; }
    public int getBatchSize() { return batchSize; }
    public void setBatchSize(int batchSize) { this.batchSize = batchSize; }
    public int getBatchBulkLoaderSize() { return batchBulkLoaderSize; }
    public void setBatchBulkLoaderSize(int batchBulkLoaderSize) { this.batchBulkLoaderSize = batchBulkLoaderSize; }
    public boolean isReadStringsAsBytes() { return readStringsAsBytes; }
    public void setReadStringsAsBytes(boolean readStringsAsBytes) { this.readStringsAsBytes = readStringsAsBytes; }
    public String getJdbcLobHandling() { return jdbcLobHandling; }
    public void setJdbcLobHandling(String jdbcLobHandling) { this.jdbcLobHandling = jdbcLobHandling; }
    public TypedProperties getProperties() { return properties; }
    public void setProperties(TypedProperties properties) { this.properties = properties; }
}
