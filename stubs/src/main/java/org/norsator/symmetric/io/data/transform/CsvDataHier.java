// Stand-in for the host engine's data pipeline: a row with the rows of its child tables, for writers that store a row and its children as one document.
package org.norsator.symmetric.io.data.transform;

import java.util.ArrayList;
import java.util.List;

import org.norsator.db.model.Table;
import org.norsator.symmetric.io.data.CsvData;

public class CsvDataHier {

    private final CsvData csvData;

    private final Table table;

    private final String relationType;

    private final List<CsvDataHier> children = new ArrayList<>();

    public CsvDataHier(CsvData csvData, Table table, String relationType) {
        this.csvData = csvData;
        this.table = table;
        this.relationType = relationType;
    }

    public void addChild(CsvDataHier child) {
        children.add(child);
    }

    public List<CsvDataHier> getChildren() {
        return children;
    }

    public CsvData getCsvData() {
        return csvData;
    }

    public String getRelationType() {
        return relationType;
    }

    public Table getTableObject() {
        return table;
    }

    public String getCatalog() {
        return table.getCatalog();
    }

    public String getCatalogLowerCase() {
        return table.getCatalog() == null ? null : table.getCatalog().toLowerCase();
    }

    public String getSchema() {
        return table.getSchema();
    }

    public String getSchemaLowerCase() {
        return table.getSchema() == null ? null : table.getSchema().toLowerCase();
    }

    public String getTable() {
        return table.getName();
    }

    public String getTableLowerCase() {
        return table.getName() == null ? null : table.getName().toLowerCase();
    }
}
