// Stand-in for the host engine's data pipeline: a row that met a conflict set to be resolved by hand.
package org.norsator.symmetric.io.data.writer;

import org.norsator.db.model.Table;
import org.norsator.symmetric.io.data.CsvData;

public class ConflictException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private final CsvData data;

    private final Table table;

    public ConflictException(CsvData data, Table table, boolean fallbackOperationFailed) {
        super("Detected conflict while executing " + (data == null ? "" : data.getDataEventType()) + " on "
                + (table == null ? "an unknown table" : table.getFullyQualifiedTableName())
                + (fallbackOperationFailed ? ". The fallback operation failed too." : ""));
        this.data = data;
        this.table = table;
    }

    public CsvData getData() {
        return data;
    }

    public Table getTable() {
        return table;
    }
}
