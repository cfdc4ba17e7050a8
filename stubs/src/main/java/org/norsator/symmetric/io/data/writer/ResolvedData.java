// Stand-in for the host engine's data pipeline: a row an operator resolved by hand for a batch in error (row number and the data to load instead).
package org.norsator.symmetric.io.data.writer;

public class ResolvedData {

    private long rowNumber;

    private String csvData;

    private boolean ignoreRow;

    public ResolvedData(long rowNumber, String csvData, boolean ignoreRow) {
        this.rowNumber = rowNumber;
        this.csvData = csvData;
        this.ignoreRow = ignoreRow;
    }

    public long getRowNumber() {
        return rowNumber;
    }

    public String getCsvData() {
        return csvData;
    }

    public boolean isIgnoreRow() {
        return ignoreRow;
    }
}
