/*
 * Shared state for one run of the add-tables wizard. Each screen gets the same instance and
 * records what the user chose there: tables per router, initial-load groups and nodes, direction,
 * and time-based columns. Later screens read those choices from here. Getters return the stored
 * collections themselves, so a caller that adds to them changes the context directly. Setters
 * replace the whole reference.
 */
package com.norsator.symmetric.console.ui.wizard.table;

import com.norsator.symmetric.console.ui.wizard.IWizardScreen;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.norsator.db.model.Table;
import org.norsator.symmetric.model.Node;
import org.norsator.symmetric.model.Router;

public class AddTablesWizardContext {
    
    /**
     * Null until a screen sets it, unlike the collections below, which start empty.
     */
    private Map<Router, Set<Table>> triggerRouters;

    /**
     * Keyed by Router, so lookups depend on Router's equals and hashCode.
     */
    protected Map<Router, IWizardScreen> triggerRouterScreens = new HashMap<Router, IWizardScreen>();

    /**
     * Table names as strings. The HashSet keeps each name only once.
     */
    protected Set<String> triggerTablesUsedInWizard = new HashSet<String>();

    protected Set<String> initialLoadGroups = new HashSet<String>();
    
    protected Set<String> reverseInitalLoadGroups = new HashSet<String>();
    
    protected Set<Node> initialLoadNodes = new HashSet<Node>();
    
    protected Set<Node> reverseInitialLoadNodes = new HashSet<Node>();
    
    /**
     * Null until set. It has no empty default.
     */
    protected List<Router> newRouters;
    
    /**
     * Fixed at construction from the wizard's mode. The setter allows it to be changed later.
     */
    protected boolean autoCreateMode = false;
    
    protected boolean skippedForeignKeyCheck;
    
    protected boolean bidirectional;
    
    /**
     * Maps a table key to a column name. Putting the same key twice keeps only the last value.
     */
    protected Map<String,String> tableTimeBasedColumnMap = new HashMap<>();
    
    public AddTablesWizardContext(boolean autoCreateMode) {
        this.autoCreateMode = autoCreateMode;
    }

    public Map<Router, Set<Table>> getTriggerRouters() {
        return triggerRouters;
    }

    public void setTriggerRouters(Map<Router, Set<Table>> triggerRouters) {
        this.triggerRouters = triggerRouters;
    }

    public Map<Router, IWizardScreen> getTriggerRouterScreens() {
        return triggerRouterScreens;
    }

    public void setTriggerRouterScreens(Map<Router, IWizardScreen> triggerRouterScreens) {
        this.triggerRouterScreens = triggerRouterScreens;
    }

    public Set<String> getTriggerTablesUsedInWizard() {
        return triggerTablesUsedInWizard;
    }

    public void setTriggerTablesUsedInWizard(Set<String> triggerTablesUsedInWizard) {
        this.triggerTablesUsedInWizard = triggerTablesUsedInWizard;
    }

    public Set<String> getInitialLoadGroups() {
        return initialLoadGroups;
    }
    
    public void setInitialLoadGroups(Set<String> initialLoadGroups) {
        this.initialLoadGroups = initialLoadGroups;
    }

    public Set<String> getReverseInitalLoadGroups() {
        return reverseInitalLoadGroups;
    }

    public void setReverseInitalLoadGroups(Set<String> reverseInitalLoadGroups) {
        this.reverseInitalLoadGroups = reverseInitalLoadGroups;
    }

    public Set<Node> getInitialLoadNodes() {
        return initialLoadNodes;
    }

    public void setInitialLoadNodes(Set<Node> initialLoadNodes) {
        this.initialLoadNodes = initialLoadNodes;
    }

    public Set<Node> getReverseInitialLoadNodes() {
        return reverseInitialLoadNodes;
    }

    public void setReverseInitialLoadNodes(Set<Node> reverseInitialLoadNodes) {
        this.reverseInitialLoadNodes = reverseInitialLoadNodes;
    }

    public List<Router> getNewRouters() {
        return newRouters;
    }

    public void setNewRouters(List<Router> newRouters) {
        this.newRouters = newRouters;
    }
    
    public void setAutoCreateMode(boolean autoCreateMode) {
        this.autoCreateMode = autoCreateMode;
    }

    public boolean isAutoCreateMode() {
        return autoCreateMode;
    }
    
    public boolean isSkippedForeignKeyCheck() {
        return skippedForeignKeyCheck;
    }

    public void setSkippedForeignKeyCheck(boolean skippedForeignKeyCheck) {
        this.skippedForeignKeyCheck = skippedForeignKeyCheck;
    }

    public boolean isBidirectional() {
        return bidirectional;
    }

    public void setBidirectional(boolean bidirectional) {
        this.bidirectional = bidirectional;
    }

    public Map<String, String> getTableTimeBasedColumnMap() {
        return tableTimeBasedColumnMap;
    }

    public void setTableTimeBasedColumnMap(Map<String, String> tableTimeBasedColumnMap) {
        this.tableTimeBasedColumnMap = tableTimeBasedColumnMap;
    }
    
}
