/*
 * Holds one canvas table: its source identity, where it goes on the target, and the column and
 * primary key names gathered through addColumn. Only the source catalog, schema and name take part
 * in equals and hashCode. Target names, columns, trigger id and flags therefore never change which
 * hash-set entry a table matches. The static getFullyQualifiedName is the dotted-name formatter
 * that the transform table and the table selection screen also call.
 */
package com.norsator.symmetric.console.ui.canvas;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.norsator.db.model.Column;

/**
 * A table picked on the configuration canvas for replication: its source catalog, schema and
 * name, the catalog and schema it goes to on the target, and the columns read from the source
 * database once they are needed. Whether the source table exists stays unknown (null) until it is
 * checked. Two tables are the same when catalog, schema and name match.
 */
public class ConfigCanvasTable {

    private String catalog;

    private String schema;

    private String name;

    private String targetCatalog;

    private String targetSchema;

    /**
     * Stays null until setTriggerId is called; no constructor sets it.
     */
    private String triggerId;

    /**
     * Kept in insertion order, and addColumn never adds a name that is already here under any
     * letter case.
     */
    private List<String> columnNames = new ArrayList<>();

    /**
     * Unlike columnNames, this set compares names exactly, so the case of the name passed to
     * addColumn is what is stored.
     */
    private Set<String> primaryKeyColumnNames = new LinkedHashSet<>();

    private Boolean sourceTableExists;

    private boolean skippedForeignKeyCheck;

    /**
     * Transient, so it is left out of Java serialization and a deserialized table reads false.
     */
    private transient boolean removed;

    public ConfigCanvasTable() {
    }

    public ConfigCanvasTable(String catalog, String schema, String name) {
        // Target catalog and schema stay null, so getFullyQualifiedTargetTableName gives just the
        // table name.
        this(catalog, schema, name, null, null);
    }

    /**
     * Nothing is checked here; any of the five names may be null or blank.
     */
    public ConfigCanvasTable(String catalog, String schema, String name, String targetCatalog, String targetSchema) {
        this.catalog = catalog;
        this.schema = schema;
        this.name = name;
        this.targetCatalog = targetCatalog;
        this.targetSchema = targetSchema;
    }

    /**
     * Catalog, schema and table joined with dots, leaving out the blank parts.
     */
    public static String getFullyQualifiedName(String catalog, String schema, String name) {
        // Builds the dotted name part by part.
        StringBuilder sb = new StringBuilder();
        for (String part : new String[] { catalog, schema, name }) {
            if (StringUtils.isNotBlank(part)) {
                // The dot goes in only once something has been written, so skipped parts never
                // leave a leading or doubled dot: ("", "dbo", "orders") gives "dbo.orders", and
                // three blanks give "".
                if (sb.length() > 0) {
                    sb.append(".");
                }
                sb.append(part);
            }
        }
        return sb.toString();
    }

    public String getFullyQualifiedSourceTableName() {
        return getFullyQualifiedName(catalog, schema, name);
    }

    public String getFullyQualifiedTargetTableName() {
        // The target side reuses the source table name with the target catalog and schema:
        // targetSchema "stage" and name "orders" give "stage.orders".
        return getFullyQualifiedName(targetCatalog, targetSchema, name);
    }

    /**
     * If the name already exists under another case, the list keeps the old spelling but the key
     * set still gets the new one. For example, with "ID" listed, addColumn("id", true) leaves the
     * list as is and adds "id" as a key.
     */
    public void addColumn(String columnName, boolean primaryKey) {
        if (!hasColumnWithName(columnName)) {
            columnNames.add(columnName);
        }
        if (primaryKey) {
            primaryKeyColumnNames.add(columnName);
        }
    }

    /**
     * A null list is ignored; each column goes through addColumn with its name and key flag.
     */
    public void addColumns(List<Column> columns) {
        if (columns != null) {
            for (Column column : columns) {
                addColumn(column.getName(), column.isPrimaryKey());
            }
        }
    }

    /**
     * Column names compare without regard to case, as databases mostly do.
     */
    public boolean hasColumnWithName(String columnName) {
        // Linear scan per call, so addColumns costs grows with the square of the column count.
        return columnNames.stream().anyMatch(c -> c.equalsIgnoreCase(columnName));
    }

    public int getColumnCount() {
        return columnNames.size();
    }

    /**
     * Returns the live list; changes made through it change this table.
     */
    public List<String> getColumnNames() {
        return columnNames;
    }

    /**
     * Returns the live set, like getColumnNames.
     */
    public Set<String> getPrimaryKeyColumnNames() {
        return primaryKeyColumnNames;
    }

    public String getCatalog() {
        return catalog;
    }

    public String getSchema() {
        return schema;
    }

    public String getName() {
        return name;
    }

    public String getTargetCatalog() {
        return targetCatalog;
    }

    public String getTargetSchema() {
        return targetSchema;
    }

    public String getTriggerId() {
        return triggerId;
    }

    public void setTriggerId(String triggerId) {
        this.triggerId = triggerId;
    }

    public Boolean getSourceTableExists() {
        return sourceTableExists;
    }

    public void setSourceTableExists(Boolean sourceTableExists) {
        this.sourceTableExists = sourceTableExists;
    }

    public boolean isSkippedForeignKeyCheck() {
        return skippedForeignKeyCheck;
    }

    public void setSkippedForeignKeyCheck(boolean skippedForeignKeyCheck) {
        this.skippedForeignKeyCheck = skippedForeignKeyCheck;
    }

    public boolean isRemoved() {
        return removed;
    }

    public void setRemoved(boolean removed) {
        this.removed = removed;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ConfigCanvasTable)) {
            return false;
        }
        ConfigCanvasTable other = (ConfigCanvasTable) o;
        // Objects.equals lets null parts match each other, so two tables with null catalogs and
        // the same schema and name are equal.
        return Objects.equals(catalog, other.catalog) && Objects.equals(schema, other.schema)
                && Objects.equals(name, other.name);
    }

    @Override
    public int hashCode() {
        // Hashes the same three fields equals compares, which hash sets of tables rely on.
        return Objects.hash(catalog, schema, name);
    }

    @Override
    public String toString() {
        // Shows the dotted source name, blank parts left out.
        return getFullyQualifiedSourceTableName();
    }

}
