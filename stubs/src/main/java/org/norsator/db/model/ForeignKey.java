// Stand-in for the host engine's database layer: a foreign key of a table model.
package org.norsator.db.model;

import java.util.ArrayList;
import java.util.List;

public class ForeignKey implements Cloneable {

    private String name;
    private Table foreignTable;
    private String foreignTableName;
    private String foreignTableCatalog;
    private String foreignTableSchema;
    private List<Reference> references = new ArrayList<Reference>();

    public ForeignKey() {
    }

    public ForeignKey(String name) {
        this.name = name;
    }

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public Table getForeignTable() { return foreignTable; }

    public void setForeignTable(Table foreignTable) {
        this.foreignTable = foreignTable;
        if (foreignTable != null) {
            this.foreignTableName = foreignTable.getName();
            this.foreignTableCatalog = foreignTable.getCatalog();
            this.foreignTableSchema = foreignTable.getSchema();
        }
    }

    public String getForeignTableName() { return foreignTableName; }
    public void setForeignTableName(String foreignTableName) { this.foreignTableName = foreignTableName; }
    public String getForeignTableCatalog() { return foreignTableCatalog; }
    public void setForeignTableCatalog(String foreignTableCatalog) { this.foreignTableCatalog = foreignTableCatalog; }
    public String getForeignTableSchema() { return foreignTableSchema; }
    public void setForeignTableSchema(String foreignTableSchema) { this.foreignTableSchema = foreignTableSchema; }
    public List<Reference> getReferences() { return references; }

    public Reference[] getReferencesArray() {
        return references.toArray(new Reference[references.size()]);
    }

    public int getReferenceCount() { return references.size(); }

    public void addReference(Reference reference) {
        references.add(reference);
    }

    @Override
    public ForeignKey clone() {
        try {
            ForeignKey copy = (ForeignKey) super.clone();
            copy.references = new ArrayList<Reference>();
            for (Reference reference : references) {
                copy.references.add(reference.clone());
            }
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }
}
