package com.norsator.symmetric.console.model;

/**
 * Subsets rows by a subselect expression.
 */
public class SubselectRule extends AbstractSubsetRule {

    private String subselect;

    public String getSubselect() { return subselect; }
    public void setSubselect(String subselect) { this.subselect = subselect; }
}
