// Stand-in for the host engine's SQL explorer settings: what the user may do, and named properties.
package org.norsator.vaadin.ui.sqlexplorer;

import java.io.Serializable;

import org.norsator.properties.TypedProperties;

public class Settings implements Serializable {

    private static final long serialVersionUID = 1L;

    public static final String SQL_EXPLORER_MAX_RESULTS = "sql.explorer.max.results";

    public static final String SQL_EXPLORER_EXCLUDE_TABLES_REGEX = "sql.explorer.exclude.tables.regex";

    private TypedProperties properties = new TypedProperties();

    private boolean allowQueries = true;

    private boolean allowDml = true;

    private boolean allowImport = true;

    private boolean allowExport = true;

    private boolean allowFill = true;

    private boolean allowCompare = true;

    private boolean allowRepair = true;

    public Settings() {
        properties.setProperty(SQL_EXPLORER_MAX_RESULTS, "100");
    }

    public TypedProperties getProperties() {
        return properties;
    }

    public boolean isAllowQueries() {
        return allowQueries;
    }

    public void setAllowQueries(boolean allowQueries) {
        this.allowQueries = allowQueries;
    }

    public boolean isAllowDml() {
        return allowDml;
    }

    public void setAllowDml(boolean allowDml) {
        this.allowDml = allowDml;
    }

    public boolean isAllowImport() {
        return allowImport;
    }

    public void setAllowImport(boolean allowImport) {
        this.allowImport = allowImport;
    }

    public boolean isAllowExport() {
        return allowExport;
    }

    public void setAllowExport(boolean allowExport) {
        this.allowExport = allowExport;
    }

    public boolean isAllowFill() {
        return allowFill;
    }

    public void setAllowFill(boolean allowFill) {
        this.allowFill = allowFill;
    }

    public boolean isAllowCompare() {
        return allowCompare;
    }

    public void setAllowCompare(boolean allowCompare) {
        this.allowCompare = allowCompare;
    }

    public boolean isAllowRepair() {
        return allowRepair;
    }

    public void setAllowRepair(boolean allowRepair) {
        this.allowRepair = allowRepair;
    }
}
