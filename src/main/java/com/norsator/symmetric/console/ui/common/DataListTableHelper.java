/*
 * Works out which columns of a captured row change hold different values in the new and the old
 * row data, using the column names of the table attached to the data.
 */
package com.norsator.symmetric.console.ui.common;

import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.norsator.db.model.Table;
import org.norsator.symmetric.model.Data;

public class DataListTableHelper {

    /**
     * Returns null when the data has no "objTable" attribute. The single-argument getDeltaColumns
     * gives an empty set in that case.
     */
    public String[] getColumns(Data data) {
        if (data.getAttribute("objTable") != null) {
            return ((Table) data.getAttribute("objTable")).getColumnNames();
        } else {
            return null;
        }
    }

    public Set<String> getDeltaColumns(Data data) {
        String[] columns = getColumns(data);
        if (columns == null) {
            return new HashSet<String>();
        }
        return getDeltaColumns(columns, data);
    }

    /**
     * Columns are matched to values by position. A position past the end of either array counts as
     * null, and two nulls count as equal. With columns [id, name], rowData ["1","b"] and oldData
     * ["1","a"], the result is {name}; if oldData were only ["1"], the result would still be
     * {name}.
     */
    public Set<String> getDeltaColumns(String[] columns, Data data) {
        String[] newData = data.getParsedData("rowData");
        String[] oldData = data.getParsedData("oldData");
        Set<String> deltaColumns = new HashSet<String>();
        for (int i = 0; i < columns.length; i++) {
            String newValue = null;
            if(i < newData.length) {
                newValue = newData[i];
            }
            String oldValue = null;
            if(i < oldData.length) {
                oldValue = oldData[i];
            }
            if (!StringUtils.equals(newValue, oldValue)) {
                deltaColumns.add(columns[i]);
            }
        }
        return deltaColumns;
    }

}
