/*
 * Mutable settings holder for one mining pass: a start and end SCN, owner, table-name and
 * operation filter sets, and either a DataSource or a pair of connections. Nothing here enforces
 * that only one connection source is set. The filter sets start as empty, insertion-ordered sets,
 * and the getters return the live sets, so callers can add filters in place. The single-owner
 * accessors work over the owners set: setOwner replaces the set, and getOwner reads its first
 * element.
 */
package org.norsator.datasource.common;

import java.sql.Connection;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.sql.DataSource;

/**
 * Holds the settings for one mining pass: an SCN range, owners, table and operation filters, and
 * either a data source or a pair of connections.
 */
public class LogMinerOptions {
    private DataSource dataSource;
    private Connection logMinerConnection;
    private Connection connection;

    /**
     * Both SCN bounds default to 0 when never set, and nothing here checks their order.
     */
    private long startScn;
    private long endScn;
    /**
     * Insertion order is kept, which lets getOwner return the first owner that was added.
     */
    private Set<String> owners = new LinkedHashSet<String>();
    private Set<String> tableNames = new LinkedHashSet<String>();
    private Set<String> operations = new LinkedHashSet<String>();

    public LogMinerOptions() {
    }

    public LogMinerOptions(DataSource dataSource) {
        this.dataSource = dataSource;
    }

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

    /**
     * Stores the caller's set itself rather than a copy, so later changes to that set show through
     * here; null is stored as given.
     */
    public void setTableNames(Set<String> tableNames) {
        this.tableNames = tableNames;
    }

    public Set<String> getOperations() {
        return operations;
    }

    public void setOperations(Set<String> operations) {
        this.operations = operations;
    }

    /**
     * The first owner filtered by, or null when there is none.
     */
    public String getOwner() {
        // The null check matters because setOwners can store null. For example, owners {A, B}
        // gives A, and an empty or null set gives null.
        return owners == null || owners.isEmpty() ? null : owners.iterator().next();
    }

    public void setOwner(String owner) {
        // A fresh set is made on each call, so setOwner("A") after setOwners({B, C}) leaves just
        // {A}, and setOwner(null) leaves an empty set rather than null.
        this.owners = new LinkedHashSet<String>();
        if (owner != null) {
            this.owners.add(owner);
        }
    }

    public Set<String> getOwners() {
        return owners;
    }

    public void setOwners(Set<String> owners) {
        this.owners = owners;
    }

    @Override
    public String toString() {
        // The owners and both connections are left out of this text.
        return "LogMinerOptions [startScn=" + startScn + ", endScn=" + endScn + ", tableNames="
                + tableNames + ", operations=" + operations + ", dataSource=" + dataSource + "]";
    }

}
