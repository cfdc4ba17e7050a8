/*
 * Holds the choices a data-load wizard gathers across its screens: the source and target nodes,
 * whether the load is full or covers only missing data, a before-load option with optional custom
 * SQL, the selected tables and the selected channel. DataLoadWizard creates one when none is
 * passed in, always sets the missing-load flag, and sets the target nodes before building the
 * first screen when the load is not a missing load. Every screen receives that same instance, so
 * values set on one screen can be read on later screens.
 */
package com.norsator.symmetric.console.impl;

import com.norsator.symmetric.console.model.TableSelect;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.norsator.symmetric.model.Node;

public class DataLoadContext {
    
    protected List<Node> sourceNodes;

    protected List<Node> targetNodes;
    
    /**
     * Boxed, so it can also be null while no full-load choice has been made.
     */
    Boolean fullLoad;
    
    boolean missingLoad;
    
    String beforeOption;
    
    String customBeforeSql;
    
    Set<TableSelect> tablesSelected;
    
    String channelSelected;

    public String getBeforeOption() {
        return beforeOption;
    }

    public void setBeforeOption(String beforeOption) {
        this.beforeOption = beforeOption;
    }

    public List<Node> getSourceNodes() {
        return sourceNodes;
    }

    public void setSourceNodes(List<Node> sourceNodes) {
        this.sourceNodes = sourceNodes;
    }

    public List<Node> getTargetNodes() {
        return targetNodes;
    }

    public void setTargetNodes(List<Node> targetNodes) {
        this.targetNodes = targetNodes;
    }

    // Group id of the last target node, or empty when there are none
    public String getTargetNodeGroupId() {
        String targetNodeGroupId = "";
        // Target nodes must be set first, because iterating a null list throws
        // NullPointerException.
        for (Node n: this.getTargetNodes()) {
            targetNodeGroupId = n.getNodeGroupId();
        }
        return targetNodeGroupId;
    }
    
    // Group id of the last source node, or empty when there are none
    public String getSourceNodeGroupId() {
        String sourceNodeGroupId = "";
        // Source nodes must be set first, because iterating a null list throws
        // NullPointerException.
        for (Node n: this.getSourceNodes()) {
            sourceNodeGroupId = n.getNodeGroupId();
        }
        return sourceNodeGroupId;
    }

    public Boolean getFullLoad() {
        return fullLoad;
    }

    public void setFullLoad(Boolean fullLoad) {
        this.fullLoad = fullLoad;
    }

    public Set<TableSelect> getTablesSelected() {
        // The empty set returned here is not stored, so anything added to it is lost; callers must
        // pass a set to setTablesSelected to keep a selection.
        if (tablesSelected == null) {
            return new HashSet<>();
        }
        return tablesSelected;
    }

    public void setTablesSelected(Set<TableSelect> tablesSelected) {
        this.tablesSelected = tablesSelected;
    }

    public String getCustomBeforeSql() {
        return customBeforeSql;
    }

    public void setCustomBeforeSql(String customBeforeSql) {
        this.customBeforeSql = customBeforeSql;
    }

    public boolean isMissingLoad() {
        return missingLoad;
    }

    public void setMissingLoad(boolean missingLoad) {
        this.missingLoad = missingLoad;
    }

    public String getChannelSelected() {
        return channelSelected;
    }

    public void setChannelSelected(String channelSelected) {
        this.channelSelected = channelSelected;
    }
}
