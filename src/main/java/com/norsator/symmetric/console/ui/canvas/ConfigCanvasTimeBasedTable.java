package com.norsator.symmetric.console.ui.canvas;

import com.norsator.symmetric.console.ui.common.ITimeBasedTable;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * A canvas table offered for time-based capture, with the timestamp (or increasing key) columns
 * that could drive it. A blank catalog or schema of the table is the endpoint's default. Ordered
 * by name.
 */
public class ConfigCanvasTimeBasedTable implements ITimeBasedTable<ConfigCanvasTable> {

    private ConfigCanvasEndpoint endpoint;

    private ConfigCanvasTable table;

    private List<String> timeBasedColumns = new ArrayList<String>();

    public ConfigCanvasTimeBasedTable(ConfigCanvasEndpoint endpoint, ConfigCanvasTable table) {
        this.endpoint = endpoint;
        this.table = table;
    }

    @Override
    public ConfigCanvasTable getTable() {
        return table;
    }

    @Override
    public String getCatalog() {
        return StringUtils.defaultIfBlank(table.getCatalog(), endpoint != null ? endpoint.getDefaultCatalog() : null);
    }

    @Override
    public String getSchema() {
        return StringUtils.defaultIfBlank(table.getSchema(), endpoint != null ? endpoint.getDefaultSchema() : null);
    }

    @Override
    public String getName() {
        return table.getName();
    }

    @Override
    public List<String> getTimeBasedColumns() {
        return timeBasedColumns;
    }

    @Override
    public void addTimeBasedColumn(String columnName) {
        timeBasedColumns.add(columnName);
    }

    /**
     * A table not yet checked counts as existing; only one found missing does not.
     */
    @Override
    public boolean sourceTableExists() {
        return !Boolean.FALSE.equals(table.getSourceTableExists());
    }

    @Override
    public int compareTo(ITimeBasedTable<ConfigCanvasTable> other) {
        return String.CASE_INSENSITIVE_ORDER.compare(String.valueOf(getName()), String.valueOf(other.getName()));
    }

}
