/*
 * Mutable state shared by every screen of one wizard run. QuickConfigWizard creates it and passes
 * the same instance to each screen. There is no logic beyond getters and setters. Getters return
 * the stored collections themselves, so a screen that adds to one changes what later screens see.
 * Setters replace the references without copying.
 */
package com.norsator.symmetric.console.impl;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.norsator.db.model.Table;
import org.norsator.symmetric.model.FileTrigger;
import org.norsator.symmetric.model.FileTriggerRouter;
import org.norsator.symmetric.model.Node;
import org.norsator.symmetric.model.NodeGroupLink;
import org.norsator.symmetric.model.Router;

public class WizardContext {
    
    /**
     * Null until a screen sets it, unlike the collection fields below, which start empty. Lookups
     * use Router's own equals and hashCode.
     */
    private Map<Router, Set<Table>> triggerRouters;
    
    /**
     * Pairs a router with a wizard screen. It starts empty, and the wizard itself never reads it.
     */
    protected Map<Router, WizardScreen> triggerRouterScreens = new HashMap<Router, WizardScreen>();
    
    protected Set<String> triggerTablesUsedInQuickStart = new HashSet<String>();
            
    /**
     * These four sets start empty. The reverse sets are counterparts of the group and node sets
     * above them.
     */
    protected Set<String> initialLoadGroups = new HashSet<String>();
    
    protected Set<String> reverseInitialLoadGroups = new HashSet<String>();
            
    protected Set<Node> initialLoadNodes = new HashSet<Node>();

    protected Set<Node> reverseInitialLoadNodes = new HashSet<Node>();
    
    /**
     * Null until set. NodeGroupWizardScreen replaces it with one router in each direction between
     * two groups.
     */
    protected List<Router> routers;
    
    /**
     * Also fixed in the constructor, and still changeable later through setAutoCreateMode.
     */
    protected boolean autoCreateMode = false;
    
    /**
     * subset, link and fileSync are copied from QuickConfigWizard's constructor arguments and
     * choose its first screen.
     */
    protected boolean subset;
    
    protected NodeGroupLink link;
    
    protected boolean fileSync;
    
    /**
     * The file trigger and file trigger router are both null until a screen stores them.
     */
    protected FileTrigger fileTrigger;
    
    protected FileTriggerRouter fileTriggerRouter;
    
    /**
     * Only the mode is set here. Every other field keeps its declared starting value.
     */
    public WizardContext(boolean autoCreateMode) {
        this.autoCreateMode = autoCreateMode;
    }
    
    public Map<Router, Set<Table>> getTriggerRouters() {
        return triggerRouters;
    }
    
    public void setTriggerRouters(Map<Router, Set<Table>> triggerRouters) {
        this.triggerRouters = triggerRouters;
    }
    
    public Map<Router, WizardScreen> getTriggerRouterScreens() {
        return triggerRouterScreens;
    }
    
    public void setTriggerRouterScreens(
            Map<Router, WizardScreen> triggerRouterScreens) {
        this.triggerRouterScreens = triggerRouterScreens;
    }
    
    public Set<String> getTriggerTablesUsedInQuickStart() {
        return triggerTablesUsedInQuickStart;
    }
    
    public void setTriggerTablesUsedInQuickStart(
            Set<String> triggerTablesUsedInQuickStart) {
        this.triggerTablesUsedInQuickStart = triggerTablesUsedInQuickStart;
    }
    
    public Set<String> getInitialLoadGroups() {
        return initialLoadGroups;
    }
    
    public void setInitialLoadGroups(Set<String> initialLoadGroups) {
        this.initialLoadGroups = initialLoadGroups;
    }
    
    public Set<String> getReverseInitialLoadGroups() {
        return reverseInitialLoadGroups;
    }
    
    public void setReverseInitialLoadGroups(Set<String> reverseInitialLoadGroups) {
        this.reverseInitialLoadGroups = reverseInitialLoadGroups;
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

    public List<Router> getRouters() {
        return routers;
    }

    public void setRouters(List<Router> newRouters) {
        this.routers = newRouters;
    }

    public void setAutoCreateMode(boolean autoCreateMode) {
        this.autoCreateMode = autoCreateMode;
    }
    
    public boolean isAutoCreateMode() {
        return autoCreateMode;
    }

    public boolean isSubset() {
        return subset;
    }

    public void setSubset(boolean subset) {
        this.subset = subset;
    }
    
    public NodeGroupLink getLink() {
        return link;
    }

    public void setLink(NodeGroupLink link) {
        this.link = link;
    }

    public boolean isFileSync() {
        return fileSync;
    }

    public void setFileSync(boolean fileSync) {
        this.fileSync = fileSync;
    }

    public FileTrigger getFileTrigger() {
        return fileTrigger;
    }

    public void setFileTrigger(FileTrigger fileTrigger) {
        this.fileTrigger = fileTrigger;
    }

    public FileTriggerRouter getFileTriggerRouter() {
        return fileTriggerRouter;
    }

    public void setFileTriggerRouter(FileTriggerRouter fileRouter) {
        this.fileTriggerRouter = fileRouter;
    }

}
