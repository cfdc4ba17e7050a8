/*
 * Maps each query row's row_data, pk_data and old_data columns into a CsvData, and fails once more
 * rows than the configured limit have been mapped.
 */
package com.norsator.symmetric.compare;

import org.norsator.db.sql.ISqlRowMapper;
import org.norsator.db.sql.Row;
import org.norsator.symmetric.io.data.CsvData;

public class CsvDataRowMapper implements ISqlRowMapper<CsvData> {
    private int count;
    private String tableName;
    private int maxCount;

    public CsvDataRowMapper(String tableName, int maxCount) {
        this.tableName = tableName;
        this.maxCount = maxCount;
    }

    public CsvData mapRow(Row row) {
        // count is kept across every call on this instance and never reset, so with maxCount 3 the
        // fourth row mapped throws.
        if (++count > maxCount) {
            throw new CompareFatalException("Table " + tableName + " has more than maximum " + maxCount + " rows of inflight data");
        }
        CsvData data = new CsvData();
        data.putCsvData("rowData", row.getString("row_data"));
        data.putCsvData("pkData", row.getString("pk_data"));
        data.putCsvData("oldData", row.getString("old_data"));
        return data;
    }
}
