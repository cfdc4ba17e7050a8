/*
 * Holds the table and column names of a lookup-based subset rule as plain settable strings, with
 * no logic of its own.
 */
package com.norsator.symmetric.console.model;

/**
 * Subsets rows through a lookup table that maps a replicated column's value to external ids.
 */
public class LookupRule extends AbstractSubsetRule {

    /**
     * All four start null and nothing here checks them, so a rule may have any of them unset.
     */
    private String lookupTableName;
    private String lookupColumnName;
    private String externalIdColumnName;
    private String replicatedColumnName;

    public String getLookupTableName() { return lookupTableName; }
    public void setLookupTableName(String lookupTableName) { this.lookupTableName = lookupTableName; }
    public String getLookupColumnName() { return lookupColumnName; }
    public void setLookupColumnName(String lookupColumnName) { this.lookupColumnName = lookupColumnName; }
    public String getExternalIdColumnName() { return externalIdColumnName; }
    public void setExternalIdColumnName(String externalIdColumnName) { this.externalIdColumnName = externalIdColumnName; }
    public String getReplicatedColumnName() { return replicatedColumnName; }
    public void setReplicatedColumnName(String replicatedColumnName) { this.replicatedColumnName = replicatedColumnName; }
}
