// Stand-in for the host engine's compare tool: the row counts found for each compared table.
package org.norsator.symmetric.io;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects one TableReport per compared table in the order they are added; each has the two table
 * names and its row counts, with getters for all but setters only for the names.
 */
public class DbCompareReport {

    public static class TableReport {
        protected String sourceTable;
        protected String targetTable;
        protected int sourceRows;
        protected int targetRows;
        protected int matchedRows;
        protected int differentRows;
        protected int missingRows;
        protected int extraRows;
        protected int errorRows;

        public String getSourceTable() { return sourceTable; }
        public void setSourceTable(String sourceTable) { this.sourceTable = sourceTable; }
        public String getTargetTable() { return targetTable; }
        public void setTargetTable(String targetTable) { this.targetTable = targetTable; }
        public int getSourceRows() { return sourceRows; }
        public int getTargetRows() { return targetRows; }
        public int getMatchedRows() { return matchedRows; }
        public int getDifferentRows() { return differentRows; }
        public int getMissingRows() { return missingRows; }
        public int getExtraRows() { return extraRows; }
        public int getErrorRows() { return errorRows; }
    }

    private final List<TableReport> tableReports = new ArrayList<>();

    public void addTableReport(TableReport report) {
        tableReports.add(report);
    }

    public List<TableReport> getTableReports() {
        return tableReports;
    }
}
