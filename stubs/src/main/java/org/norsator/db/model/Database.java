// Stand-in for the host engine's database layer: a database model, a list of tables.
package org.norsator.db.model;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class Database implements Cloneable {

    private String name;
    private List<Table> tables = new ArrayList<Table>();

    public Database() {
    }

    public Database(String name) {
        this.name = name;
    }

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public Table[] getTables() { return tables.toArray(new Table[tables.size()]); }
    public List<Table> getTablesAsList() { return tables; }
    public int getTableCount() { return tables.size(); }

    public void addTable(Table table) {
        tables.add(table);
    }

    public void removeTable(Table table) {
        tables.remove(table);
    }

    public Table findTable(String tableName) {
        return findTable(tableName, false);
    }

    public Table findTable(String tableName, boolean caseSensitive) {
        for (Table table : tables) {
            if (caseSensitive ? table.getName().equals(tableName) : table.getName().equalsIgnoreCase(tableName)) {
                return table;
            }
        }
        return null;
    }

    public Table findTable(String catalogName, String schemaName, String tableName) {
        for (Table table : tables) {
            if (table.getName().equalsIgnoreCase(tableName)
                    && (catalogName == null || catalogName.equalsIgnoreCase(table.getCatalog()))
                    && (schemaName == null || schemaName.equalsIgnoreCase(table.getSchema()))) {
                return table;
            }
        }
        return null;
    }

    /** Links each foreign key to its table in this model and each reference to its columns. */
    public void initialize() {
        for (Table table : tables) {
            for (ForeignKey fk : table.getForeignKeys()) {
                Table foreign = fk.getForeignTable() != null ? fk.getForeignTable() : findTable(fk.getForeignTableName());
                if (foreign != null) {
                    fk.setForeignTable(foreign);
                }
                for (Reference ref : fk.getReferences()) {
                    if (ref.getLocalColumn() == null) {
                        ref.setLocalColumn(table.findColumn(ref.getLocalColumnName()));
                    }
                    if (ref.getForeignColumn() == null && foreign != null) {
                        ref.setForeignColumn(foreign.findColumn(ref.getForeignColumnName()));
                    }
                }
            }
        }
    }

    /** Orders tables so that each comes after the tables its foreign keys point at. */
    public static List<Table> sortByForeignKeys(List<Table> tables) {
        Set<Table> sorted = new LinkedHashSet<Table>();
        for (Table table : tables) {
            visit(table, tables, sorted, new LinkedHashSet<Table>());
        }
        return new ArrayList<Table>(sorted);
    }

    private static void visit(Table table, List<Table> all, Set<Table> sorted, Set<Table> path) {
        if (sorted.contains(table) || !path.add(table)) {
            return;
        }
        for (ForeignKey fk : table.getForeignKeys()) {
            for (Table other : all) {
                if (other != table && (other == fk.getForeignTable()
                        || (other.getName().equalsIgnoreCase(fk.getForeignTableName())
                                && (fk.getForeignTableSchema() == null || other.getSchema() == null
                                        || fk.getForeignTableSchema().equalsIgnoreCase(other.getSchema()))))) {
                    visit(other, all, sorted, path);
                }
            }
        }
        sorted.add(table);
    }

    @Override
    public Database clone() {
        Database copy = new Database(name);
        for (Table table : tables) {
            copy.tables.add(table.copy());
        }
        copy.initialize();
        return copy;
    }
}
