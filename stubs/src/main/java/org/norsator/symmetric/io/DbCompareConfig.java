// Stand-in for the host engine's compare tool: which tables to compare and how values are compared and reported.
package org.norsator.symmetric.io;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the compare settings: source, target and excluded table lists whose setters turn null into
 * an empty list, a numeric scale starting at 3, an output SQL path, and a flag that null sets
 * false.
 */
public class DbCompareConfig {

    private List<String> sourceTableNames = new ArrayList<>();
    private List<String> targetTableNames = new ArrayList<>();
    private List<String> excludedTableNames = new ArrayList<>();
    private boolean useSymmetricConfig = true;
    private int numericScale = 3;
    private String dateTimeFormat;
    private String outputSql;

    public List<String> getSourceTableNames() { return sourceTableNames; }
    public void setSourceTableNames(List<String> names) { this.sourceTableNames = names == null ? new ArrayList<>() : names; }
    public List<String> getTargetTableNames() { return targetTableNames; }
    public void setTargetTableNames(List<String> names) { this.targetTableNames = names == null ? new ArrayList<>() : names; }
    public List<String> getExcludedTableNames() { return excludedTableNames; }
    public void setExcludedTableNames(List<String> names) { this.excludedTableNames = names == null ? new ArrayList<>() : names; }
    public boolean isUseSymmetricConfig() { return useSymmetricConfig; }
    public void setUseSymmetricConfig(Boolean useSymmetricConfig) { this.useSymmetricConfig = Boolean.TRUE.equals(useSymmetricConfig); }
    public int getNumericScale() { return numericScale; }
    public void setNumericScale(int numericScale) { this.numericScale = numericScale; }
    public String getDateTimeFormat() { return dateTimeFormat; }
    public void setDateTimeFormat(String dateTimeFormat) { this.dateTimeFormat = dateTimeFormat; }
    public String getOutputSql() { return outputSql; }
    public void setOutputSql(String outputSql) { this.outputSql = outputSql; }
}
