/*
 * Builds the last page of the add-tables wizard and saves the wizard's choices. The constructor
 * walks `context.getTriggerRouters()` and adds a header plus a table count for each router that
 * has tables. It also gathers the distinct table names that the license check and the saved event
 * both use. `finish()` does its work inside an `InProgressDialog` worker in this order: record a
 * console event, save new routers (creating any missing node groups and the link), sync triggers
 * if needed, then have each `TriggerRouterScreen` apply and save its triggers. The worker's `doUI`
 * then opens the load-data flow when configuration is missing and refreshes the window.
 */
package com.norsator.symmetric.console.ui.wizard.table;

import com.norsator.symmetric.console.model.ConsoleEvent;
import com.norsator.symmetric.console.ui.common.IUIController;
import com.norsator.symmetric.console.ui.common.InProgressDialog;
import com.norsator.symmetric.console.ui.common.UiUtils;
import com.norsator.symmetric.console.ui.wizard.IWizardScreen;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.icon.Icon;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.norsator.db.model.Table;
import org.norsator.symmetric.model.Lock;
import org.norsator.symmetric.model.NodeGroup;
import org.norsator.symmetric.model.NodeGroupLink;
import org.norsator.symmetric.model.Router;
import org.norsator.symmetric.service.ITriggerRouterService;
import org.norsator.vaadin.ui.common.Label;

public class SummaryScreen extends AbstractAddTablesWizardScreen {

    private static final long serialVersionUID = 1L;
    
    /**
     * `totalTableCount` sums each router's set size, so a table picked for two routers counts
     * twice, while `tablesToBeAdded` holds bare table names, so each name counts once however many
     * routers or schemas share it.
     */
    private int totalTableCount;
    private Set<String> tablesToBeAdded;
    
    public SummaryScreen(AddTablesWizard window, IUIController controller,
            AddTablesWizardContext context, String headerKey, String descriptionKey) {
        super(controller, context, "Configuration Summary", "");        
        setWindow(window);
        
        // Makes sure the intro sentence is added exactly once, above the first router block, and
        // only if at least one router has tables.
        boolean addedHeader = false;
        totalTableCount = 0;
        tablesToBeAdded = new HashSet<String>();
        
        for (Map.Entry<Router, Set<Table>> entry : context.getTriggerRouters().entrySet()) {
            Router router = entry.getKey();
            int tableCount = entry.getValue().size();
            // Routers with an empty table set are skipped entirely and get no header or count
            // line.
            if (tableCount > 0) {
                for (Table t: entry.getValue()) {
                    tablesToBeAdded.add(t.getName());
                }
                // Example: router A with tables {X, Y, Z} and router B with {Z, W} give
                // `totalTableCount` 5 but `tablesToBeAdded` size 4.
                totalTableCount += tableCount;
                
                if (!addedHeader) {
                    addedHeader = true;
                    String headerText = "The following tables have been selected for synchronization. New changes will be captured for these tables.";
                    // The extra sentence appears under the same `isMissingConfig()` condition that
                    // makes `doUI` open the load-data flow after saving.
                    if (getWindow().isMissingConfig()) {
                        headerText += " The Load Data Wizard will walk you through loading existing data next.";
                    }
                    Span header = new Span(headerText);
                    add(header);
                }
                
                VerticalLayout initialLoadWrapper = new VerticalLayout();
                initialLoadWrapper.addClassName("initial-load-wrapper");
                Label summaryHeader;
                // The bidirectional flag is one value for the whole context, so either every
                // router header shows the marker or none does.
                if (context.isBidirectional()) {
                    summaryHeader = new Label(controller.getMessage("<span>%s</span> to <span>%s</span> <span class=\"successGreen\">(Bidirectional)</span>",
                            router.getNodeGroupLink().getSourceNodeGroupId().toUpperCase(),
                            router.getNodeGroupLink().getTargetNodeGroupId().toUpperCase()));
                } else {
                    summaryHeader = new Label(controller.getMessage("<span>%s</span> to <span>%s</span>",
                            router.getNodeGroupLink().getSourceNodeGroupId().toUpperCase(),
                            router.getNodeGroupLink().getTargetNodeGroupId().toUpperCase()));
                }
                summaryHeader.setClassName("wizard_summary_header");
                add(summaryHeader);
                // This is the router's own set size, not the distinct count used for the license
                // check.
                Label summaryItem = new Label(controller.getMessage("<span>%s</span> Table(s)", tableCount));
                summaryItem.setClassName("wizard_summary_item");
                add(summaryItem);                
            }
        }
        
        // Zero here means no router had any tables, so none of the per-router blocks above were
        // added.
        if (totalTableCount == 0) {
            Span summaryHeader = new Span("No tables have been selected for synchronization.  "
                    + "Please continue your SymmetricDS configuration using the screens under the Configure tab.");
            summaryHeader.setWidth("650px");
            add(summaryHeader);
        }
        
        // Uses the distinct name count; `finish()` and `isFinishEnabled()` make the same call, so
        // this warning appears exactly when Finish is disabled, provided the check gives the same
        // answer each time.
        if (controller.checkLicenseViolations(0, tablesToBeAdded.size(), null)) {
            HorizontalLayout violationLayout = new HorizontalLayout();
            violationLayout.setMargin(true);
            violationLayout.setSpacing(true);
            violationLayout.addClassName("violation-display");
    
            Icon warningIcon = new Icon(VaadinIcon.WARNING);
            warningIcon.addClassName("violation-type");
            violationLayout.add(warningIcon);
            
            Span violationsMessage = new Span("Adding " + tablesToBeAdded.size() + " more tables exceeds your license count of " +
            controller.getLicenseService().getMaxTables() + " total tables.  Use the previous button to remove some tables.");
            violationsMessage.addClassName("violation-message");
            violationsMessage.setWidth("650px");
            violationLayout.addAndExpand(violationsMessage);
            violationLayout.setWidth(null);
            
            add(violationLayout);
        }
        
        // An empty span that takes up the leftover space, so the summary lines stay packed at the
        // top of the layout.
        addAndExpand(new Span()); // Finish screen layout. 
    }

    /**
     * Re-checks the license before saving. On a violation nothing is saved and the window stays
     * open. In both cases `null` is returned because there is no following screen. The window is
     * closed right after the dialog is shown, without waiting for the worker.
     */
    public IWizardScreen finish() {
        if (!controller.checkLicenseViolations(0, tablesToBeAdded.size(), null)) {
            InProgressDialog<Object> dialog = new InProgressDialog<Object>("Saving Table Triggers...",
                    new InProgressDialog.InProgressWorker<Object>() {
                        // Worker fields that carry the trigger-sync outcome from `doWork` to
                        // `doUI`.
                        boolean lockNotAcquired;
                        Lock lock;
                        @Override
                        public Object doWork() {
                            // Joins the names with ", " in `HashSet` iteration order. For example,
                            // {A, B, C} may become "A, B, C" or any other ordering.
                            if (tablesToBeAdded != null && tablesToBeAdded.size() > 0) {
                                String tables = "";
                                for (String table : tablesToBeAdded) {
                                    if (tables.equals("")) {
                                        tables = table;
                                    } else {
                                        tables = tables + ", " + table;
                                    }
                                }
                                String nodeId = controller.getSymmetricEngine().getNodeId();
                                // The local node id is passed as both of the event's node
                                // arguments, and the joined table list is the event detail.
                                controller.getConsoleEventService().addEvent(new ConsoleEvent(controller.getConsoleUser().getUserId(),
                                        "Reconfigure table for capture", nodeId, nodeId, null, tables));
                                        
                                // The foreign-key warning is logged only when there are tables to
                                // report.
                                if (context.isSkippedForeignKeyCheck()) {
                                    log.warn("The foreign key check was skipped when adding the above tables to replication");
                                }
                            }
                            
                            // New routers, with their node groups and links, are saved before the
                            // loop below saves triggers for any router.
                            if (context.getNewRouters() != null) {
                                for (Router router: context.getNewRouters()) {
                                    saveNewRouter(router);
                                }
                                
                                ITriggerRouterService triggerRouterService = controller.getSymmetricEngine().getTriggerRouterService();
                                // Triggers are synced here only when the
                                // auto-sync-after-config-change parameter is off and no trigger
                                // histories are active yet.
                                if (!controller.getSymmetricEngine().getParameterService().is("auto.sync.triggers.after.config.change") &&
                                        triggerRouterService.getActiveTriggerHistories().size() == 0) {
                                    // A `false` result is treated as failing to get the sync lock.
                                    // The current "SyncTriggers" lock entry is then kept so `doUI`
                                    // can report who holds it.
                                    if (!triggerRouterService.syncTriggers()) {
                                        lockNotAcquired = true;
                                        lock = controller.getSymmetricEngine().getClusterService().findLocks().get("SyncTriggers");
                                    }
                                }
                            }
                            // Each entry's screen first applies its form state and then saves
                            // triggers. The cast requires every value in this map to be a
                            // `TriggerRouterScreen`.
                            for (Map.Entry<Router, IWizardScreen> entry: context.getTriggerRouterScreens().entrySet()) {
                                TriggerRouterScreen triggerRouterScreen = ((TriggerRouterScreen) entry.getValue());
                                triggerRouterScreen.apply();
                                triggerRouterScreen.saveTriggersForRouter();
                            }
                            return null;
                        }
                        @Override
                        public void doUI(Object data) {
                            if (getWindow().isMissingConfig()) {
                                // `false` is passed through to `displayLoadData` unchanged, and
                                // this happens only when configuration was missing.
                                controller.displayLoadData(false);
                            }
                            if (lockNotAcquired) {
                                UiUtils.notifySyncTriggersLockNotAcquired(lock);
                            }
                            getWindow().refreshView();
                        }
                    }, controller.getBackgroundRefresherService());
            dialog.show();
            getWindow().close();            
        }
        return null;
    }

    /**
     * Finish is always shown but enabled only when the license check passes; Next is hidden and
     * disabled because this is the last screen.
     */
    public boolean isFinishVisible() {
        return true;
    }
    
    public boolean isFinishEnabled() {
        return !controller.checkLicenseViolations(0, tablesToBeAdded.size(), null);
    }

    public boolean isNextVisible() {
        return false;
    }

    public boolean isNextEnabled() {
        return false;
    }

    public IWizardScreen next() {
        return null;
    }
    
    /**
     * Looks up the link's source and target ids among the existing node groups, creates whichever
     * groups are missing, then saves the link and the router, stamping the router with the console
     * user.
     */
    protected void saveNewRouter(Router router) {
        NodeGroupLink link = router.getNodeGroupLink();
        
        boolean sourceFound = false, targetFound = false;
        for (NodeGroup nodeGroup: controller.getSymmetricEngine().getConfigurationService().getNodeGroups()) {
            if (nodeGroup.getNodeGroupId().equals(link.getSourceNodeGroupId())) {
                sourceFound = true;
            }
            if (nodeGroup.getNodeGroupId().equals(link.getTargetNodeGroupId())) {
                targetFound = true;
            }
        }
        
        if (!sourceFound || !targetFound) {
            NodeGroup newNodeGroup = new NodeGroup();
            newNodeGroup.setDescription("Node group generated through Add Tables Wizard");
            newNodeGroup.setLastUpdateBy(controller.getConsoleUser().getUserId());
            
            // Example: if source "corp" exists and target "store" does not, `newNodeGroup` gets id
            // "store".
            if (!sourceFound) {
                newNodeGroup.setNodeGroupId(link.getSourceNodeGroupId());
            } else {
                newNodeGroup.setNodeGroupId(link.getTargetNodeGroupId());
            }            
            
            // The source group is created if missing, otherwise the target group; when both are
            // missing, the target group is created too.
            if (!sourceFound && !targetFound) {
                NodeGroup targetNodeGroup = new NodeGroup();
                targetNodeGroup.setDescription("Node group generated through Add Tables Wizard");
                targetNodeGroup.setLastUpdateBy(controller.getConsoleUser().getUserId());
                targetNodeGroup.setNodeGroupId(link.getTargetNodeGroupId());
                controller.getSymmetricEngine().getConfigurationService().saveNodeGroup(targetNodeGroup);
            }
            controller.getSymmetricEngine().getConfigurationService().saveNodeGroup(newNodeGroup);
        }
                
        // The link is saved every time, even when both node groups already existed.
        controller.getSymmetricEngine().getConfigurationService().saveNodeGroupLink(link);
        ITriggerRouterService triggerRouterService = controller.getSymmetricEngine().getTriggerRouterService();    
        
        // A default id is generated only when the router has none, so an id that was already set
        // is kept.
        if (router.getRouterId() == null) {
            router.setRouterId(router.createDefaultName());
        }
                
        router.setLastUpdateBy(controller.getConsoleUser().getUserId());
        
        triggerRouterService.saveRouter(router);
    }
}
