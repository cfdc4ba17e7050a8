package com.norsator.symmetric.console.impl;

import java.sql.Connection;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.sql.DataSource;

/**
 * Holds the settings for one mining pass: an SCN range, an owner, table and operation filters, and
 * either a data source or a pair of connections.
 */
public class LogMinerOptions {
    private DataSource dataSource;
    private Connection logMinerConnection;
    private Connection connection;

    private long startScn;
    private long endScn;
    private String owner;
    /**
     * Insertion-ordered so filters keep the order they were added. The setters replace the whole
     * set, so passing null replaces these empty defaults with null.
     */
    private Set<String> tableNames = new LinkedHashSet<String>();
    private Set<String> operations = new LinkedHashSet<String>();

    public LogMinerOptions() {
    }

    public LogMinerOptions(DataSource dataSource) {
        this.dataSource = dataSource;
    }

    /**
     * Keeps the log miner connection apart from the general connection; the data source stays null
     * with this constructor.
     */
    public LogMinerOptions(Connection logMinerConnection, Connection connection) {
        this.logMinerConnection = logMinerConnection;
        this.connection = connection;
    }

    public DataSource getDataSource() {
        return dataSource;
    }

    public void setDataSource(DataSource dataSource) {
        this.dataSource = dataSource;
    }

    public Connection getLogMinerConnection() {
        return logMinerConnection;
    }

    public void setLogMinerConnection(Connection logMinerConnection) {
        this.logMinerConnection = logMinerConnection;
    }

    public Connection getConnection() {
        return connection;
    }

    public void setConnection(Connection connection) {
        this.connection = connection;
    }

    public long getStartScn() {
        return startScn;
    }

    public void setStartScn(long startScn) {
        this.startScn = startScn;
    }

    public long getEndScn() {
        return endScn;
    }

    public void setEndScn(long endScn) {
        this.endScn = endScn;
    }

    public Set<String> getTableNames() {
        return tableNames;
    }

    public void setTableNames(Set<String> tableNames) {
        this.tableNames = tableNames;
    }

    public Set<String> getOperations() {
        return operations;
    }

    public void setOperations(Set<String> operations) {
        this.operations = operations;
    }

    public String getOwner() {
        return owner;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }

    @Override
    public String toString() {
        // The owner and both connections are left out of this text.
        return "LogMinerOptions [startScn=" + startScn + ", endScn=" + endScn + ", tableNames="
                + tableNames + ", operations=" + operations + ", dataSource=" + dataSource + "]";
    }

}
