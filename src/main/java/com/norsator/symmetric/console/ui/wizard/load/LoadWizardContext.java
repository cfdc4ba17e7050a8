/*
 * Holds the choices made across the load wizard's screens: source and target nodes, full or
 * partial load, the before option and its custom SQL, the selected tables, and the channel and
 * reload selections. LoadDataWizard creates it, or takes one from the caller, and hands it to
 * every screen.
 */
package com.norsator.symmetric.console.ui.wizard.load;

import com.norsator.symmetric.console.model.TableSelect;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.norsator.symmetric.model.Node;

public class LoadWizardContext {

    protected List<Node> sourceNodes;
    protected List<Node> targetNodes;
    /**
     * A Boolean object, so it is null until set, and isFullLoad returns that null as it is.
     */
    Boolean fullLoad;
    boolean missingLoad;
    String beforeOption;
    String customBeforeSql;
    Set<TableSelect> tablesSelected;
    // channels are selected one at a time
    String channelSelected;
    String reloadSelect;
    /**
     * Defaults to true until a screen sets it.
     */
    boolean fromOutgoing = true;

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

    public String getTargetNodeGroupId() {

        // Needs the target nodes to be set and returns the group id of the last node, or "" for an
        // empty list; nodes in groups A then B give "B".
        String targetNodeGroupId = "";
        for (Node n : getTargetNodes()) {
            targetNodeGroupId = n.getNodeGroupId();
        }
        return targetNodeGroupId;
    }

    public String getSourceNodeGroupId() {

        // Same rule as the target version: the last source node's group id, or "" when the list is
        // empty.
        String sourceNodeGroupId = "";
        for (Node n : getSourceNodes()) {
            sourceNodeGroupId = n.getNodeGroupId();
        }
        return sourceNodeGroupId;
    }

    public Boolean isFullLoad() {
        return fullLoad;
    }

    public void setFullLoad(Boolean fullLoad) {
        this.fullLoad = fullLoad;
    }

    public Set<TableSelect> getTablesSelected() {
        // When nothing has been set, each call returns a new empty set that is not stored, so
        // adding to it changes nothing in the context; setTablesSelected records a selection.
        if (tablesSelected == null) {
            return new HashSet<TableSelect>();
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

    public String getReloadSelect() {
        return reloadSelect;
    }

    public void setReloadSelect(String reloadSelect) {
        this.reloadSelect = reloadSelect;
    }

    public boolean isFromOutgoing() {
        return fromOutgoing;
    }

    public void setFromOutgoing(boolean fromOutgoing) {
        this.fromOutgoing = fromOutgoing;
    }

}
