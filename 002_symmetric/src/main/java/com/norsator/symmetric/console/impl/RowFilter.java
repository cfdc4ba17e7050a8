package com.norsator.symmetric.console.impl;

import org.norsator.db.sql.Row;
import org.norsator.symmetric.model.Data;

/**
 * Pluggable filter that could be used to perform modifications or cancel
 * a data row based on some criteria used as part of applying the data.
 */
public interface RowFilter {
    /**
     * A filter may change the row as well as decide whether it is kept.
     */
    public boolean acceptRow(Row row) throws LogMinerException2;
    public Data getData();
}
