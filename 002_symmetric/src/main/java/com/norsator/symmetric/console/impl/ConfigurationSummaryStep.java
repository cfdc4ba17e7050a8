/*
 * Shows the final summary page of the quick config wizard and commits the user's choices when the
 * wizard advances. For table sync, the constructor walks the context's router-to-tables map,
 * renders one summary per router that has tables, and records the distinct table names. The same
 * distinct count drives the license warning, isFinishEnabled and the guard in getNextStep. For
 * file sync, the page stays empty, and getNextStep saves the file trigger and its routing, enables
 * file sync, logs events and closes the window. Otherwise getNextStep runs saveTableTriggers
 * inside a progress dialog. That method saves each router with any missing node groups, may sync
 * triggers, and then lets each TriggerRouterScreen create and apply its triggers.
 */
package com.norsator.symmetric.console.impl;

import com.norsator.symmetric.console.model.ConsoleEvent;
import com.norsator.symmetric.console.ui.common.InProgressDialog;
import com.norsator.symmetric.console.ui.common.ConsoleController;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.icon.Icon;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.norsator.db.model.Table;
import org.norsator.symmetric.model.NodeGroup;
import org.norsator.symmetric.model.NodeGroupLink;
import org.norsator.symmetric.model.Router;
import org.norsator.symmetric.service.ITriggerRouterService;
import org.norsator.vaadin.ui.common.Label;

public class ConfigurationSummaryStep extends AbstractWizardPanel
{
    private static final long serialVersionUID = 1L;    
    /**
     * The count adds up per-router set sizes, while the set holds distinct names. For example,
     * router A with orders and items plus router B with orders gives a count of 3 but a set size
     * of 2.
     */
    private int selectedTableCount;
    private Set<String> selectedTables;
    
    public ConfigurationSummaryStep(QuickConfigWizard window, ConsoleController controller, 
            WizardContext context, String headerKey, String descriptionKey)
    {
        super(controller, context, "Configuration Summary", "");
        setWindow(window);        
        boolean addedHeader = false;
        selectedTableCount = 0;
        selectedTables = new HashSet<String>();
        
        // In file sync mode the constructor adds nothing, so the page is blank.
        if (!this.context.isFileSync()) 
        {
            for (Map.Entry<Router, Set<Table>> entry : context.getTriggerRouters().entrySet())
            {
                Router router = entry.getKey();
                int tableCount = entry.getValue().size();
                
                if (tableCount > 0)
                {
                    for (Table t : entry.getValue())
                    {
                        selectedTables.add(t.getName());
                    }
                    
                    selectedTableCount += tableCount;
                    // The intro line is added only once, just before the first router that has
                    // tables.
                    if (!addedHeader)
                    {
                        addedHeader = true;
                        Span header = new Span("The following tables have been selected for synchronization.");
                        add(header);
                    }
                    
                    VerticalLayout initialLoadWrapper = new VerticalLayout();
                    initialLoadWrapper.addClassName("initial-load-wrapper");
                    
                    // Both node group ids are shown in upper case, in source-to-target order.
                    Label summaryHeader = new Label(
                            controller.getMessage("<span>%s</span> to <span>%s</span>",
                                    router.getNodeGroupLink().getSourceNodeGroupId().toUpperCase(),
                                    router.getNodeGroupLink().getTargetNodeGroupId().toUpperCase()));
                    summaryHeader.setClassName("wizard_summary_header");
        
                    add(summaryHeader);
                    
                    Label summaryItem = new Label(controller.getMessage("<span>%s</span> Table(s)", tableCount));

                    summaryItem.setClassName("wizard_summary_item");
                    
                    add(summaryItem);
                }
            }          
            
            // Uses the per-router count; it is zero only when every router's table set is empty.
            if (selectedTableCount == 0)
            {
                Span summaryHeader = new Span("No tables have been selected for synchronization.  Please continue your SymmetricDS configuration using the screens under the Configure tab.");
                summaryHeader.setWidth("650px");
                add(summaryHeader);
            }
            
            // The license check gets the distinct table count, and a true result shows the warning
            // telling the user to go back and remove tables.
            if (controller.checkLicenseViolations(false, selectedTables.size()))
            {
                HorizontalLayout violationLayout = new HorizontalLayout();
                violationLayout.setMargin(true);
                violationLayout.setSpacing(true);
                violationLayout.addClassName("violation-display");
                
                Icon warningIcon = new Icon(VaadinIcon.WARNING);
                warningIcon.addClassName("violation-type");
                violationLayout.add(warningIcon);
                
                Span violationsMessage = new Span("Adding " + selectedTables.size() + " more tables exceeds your license count of "
                        + controller.getLicenseService().getLicensedTableCount() + " total tables.  Use the "
                        + "previous button to remove some tables.");
                violationsMessage.addClassName("violation-message");
                violationsMessage.setWidth("650px");
                violationLayout.addAndExpand(violationsMessage);
                violationLayout.setWidth(null);
                add(violationLayout);
            }
            
            // An empty expanding span takes up the leftover space below the summary.
            addAndExpand(new Span());
        }
    }
    
    /**
     * Always returns null; all of its work happens as side effects, depending on the sync mode.
     */
    @Override
    public WizardScreen getNextStep() {
        if (context.isFileSync())
        {
            // Saves the file trigger, then its trigger-router link, then turns on the
            // file.sync.enable parameter, all under the current console user.
            controller.getSymmetricEngine().getFileSyncService().saveFileTrigger(context.getFileTrigger());
            controller.getSymmetricEngine().getFileSyncService().saveFileTriggerRouter(context.getFileTriggerRouter());
            controller.getSymmetricEngine().getParameterService().saveParameter("file.sync.enable", "true", controller.getConsoleUser().getUserId());
            controller.displayConnectNode(false);
            
            String nodeId = controller.getSymmetricEngine().getNodeId();
            controller.getConsoleEventService().addEvent(new ConsoleEvent(controller.getConsoleUser().getUserId(), "File Trigger Created", nodeId, nodeId, null, context.getFileTrigger().getTriggerId()));
            // The routing event's detail is "triggerId:routerId"; for example, trigger t1 with
            // router r1 gives "t1:r1".
            controller.getConsoleEventService().addEvent(new ConsoleEvent(controller.getConsoleUser().getUserId(), "File Routing Created", nodeId, nodeId, null, context.getFileTriggerRouter().getTriggerId() + ":" + context.getFileTriggerRouter().getRouterId()));

            getWindow().close();
            getWindow().refreshView();
        }
        else
        {
            // If the license check still fails, nothing is saved and the window stays open.
            if (!controller.checkLicenseViolations(false, selectedTables.size()))
            {
                // doWork performs the saving; doUI then shows the connect-node view and refreshes
                // the window.
                InProgressDialog<Object> dialog = new InProgressDialog<Object>("Saving Table Triggers...", new InProgressDialog.InProgressWorker<Object>()
                    {
                        @Override
                        public Object doWork()
                        {
                            saveTableTriggers();
                            return null;
                        }
                        
                        @Override
                        public void doUI(Object data)
                        {
                            controller.displayConnectNode(false);
                            getWindow().refreshView();
                        }
                    }, controller.getBackgroundRefresherService());
        
                dialog.show();
                            
                // Closes the wizard right after the progress dialog is shown, without waiting for
                // the saving to complete.
                getWindow().close();
            }
        }

        return null;
    }

    /**
     * The event lists the selected tables joined by ", ", so {a, b} gives "a, b". The order
     * follows HashSet iteration, so it is not fixed. No event is logged when no tables were
     * selected.
     */
    protected void saveTableTriggers() {
        if (selectedTables != null && selectedTables.size() > 0)
        {
            String tables = "";
            for (String table : selectedTables)
            {
                if (tables.equals(""))
                {
                    tables = table;
                }
                else
                {
                    tables += ", " + table;
                }
            }
            
            String nodeId = controller.getSymmetricEngine().getNodeId();
            controller.getConsoleEventService().addEvent(new ConsoleEvent(controller.getConsoleUser().getUserId(), "Synchronize Tables", nodeId, nodeId, null, tables));
        }
        
        if (context.getRouters() != null)
        {
            for (Router router : context.getRouters())
            {
                saveRouterWithGroups(router); 
            }
            
            ITriggerRouterService triggerRouterService = controller.getSymmetricEngine().getTriggerRouterService();
            // Triggers are synced here only when automatic syncing after config changes is off and
            // no trigger histories are active yet.
            if (!controller.getSymmetricEngine().getParameterService().is("auto.sync.triggers.after.config.change") && triggerRouterService.getActiveTriggerHistories().size() == 0) 
            {
                triggerRouterService.syncTriggers();
            }
        }
        
        for (Map.Entry<Router, WizardScreen> entry : context.getTriggerRouterScreens().entrySet())
        {
            // Every value in the screens map is cast to TriggerRouterScreen, so any other
            // WizardScreen type there would throw a ClassCastException.
            TriggerRouterScreen triggerRouterScreen = (TriggerRouterScreen) entry.getValue();
            triggerRouterScreen.createTriggers();
            triggerRouterScreen.applyTriggers();
        }
    }

    @Override
    public boolean isValid() {
        return true;
    }

    /**
     * Finish tracks the license check, and Next is disabled and hidden, so Finish is the only way
     * forward from this page.
     */
    @Override
    public boolean isFinishEnabled() {
        return !controller.checkLicenseViolations(false, selectedTables.size());
    }

    @Override
    public boolean isNextEnabled() {
        return false;
    }
    
    @Override
    public boolean isNextVisible() {
        return false;
    }
    
    @Override
    public WizardScreen getFinishStep() {
        return null;
    }
    
    /**
     * Saves a placeholder group for whichever end of the link has no node group yet. When both
     * ends are missing, the target group is saved first, then the source group. For example, link
     * corp→store with only corp present saves one "store" group. The link and the router are saved
     * next, and the router gets a default id if it has none.
     */
    protected void saveRouterWithGroups(Router router) {       
        NodeGroupLink link = router.getNodeGroupLink();
        boolean sourceFound = false;
        boolean targetFound = false;
       
        for (NodeGroup nodeGroup : controller.getSymmetricEngine().getConfigurationService().getNodeGroups())
        {
            if (nodeGroup.getNodeGroupId().equals(link.getSourceNodeGroupId()))
            {
                sourceFound = true;
            }
            if (nodeGroup.getNodeGroupId().equals(link.getTargetNodeGroupId()))
            {
                targetFound = true;
            }
        }

        if (!sourceFound || !targetFound)
        {
            // create placeholder node group for missing node group
            NodeGroup newNodeGroup = new NodeGroup();
            newNodeGroup.setDescription("Node group generated through Quick Config Wizard");
            newNodeGroup.setLastUpdateBy(controller.getConsoleUser().getUserId());
            
            if (!sourceFound) 
            {
                // When only the target is missing, this same object receives the target id in the
                // else branch.
                newNodeGroup.setNodeGroupId(link.getSourceNodeGroupId());
            }
            else
            {
                newNodeGroup.setNodeGroupId(link.getTargetNodeGroupId());
            }
            
            if (!sourceFound && !targetFound)
            {
                NodeGroup targetNodeGroup = new NodeGroup();
                targetNodeGroup.setDescription("Node group generated through Quick Config Wizard");
                targetNodeGroup.setLastUpdateBy(controller.getConsoleUser().getUserId());
                targetNodeGroup.setNodeGroupId(link.getTargetNodeGroupId());
                controller.getSymmetricEngine().getConfigurationService().saveNodeGroup(targetNodeGroup);
            }
            
            controller.getSymmetricEngine().getConfigurationService().saveNodeGroup(newNodeGroup);                             
        }

        controller.getSymmetricEngine().getConfigurationService().saveNodeGroupLink(link);
        
        ITriggerRouterService triggerRouterService = controller.getSymmetricEngine().getTriggerRouterService();
        // Only a router without an id gets the default name, so an existing id is kept.
        if (router.getRouterId() == null)
        {
            router.setRouterId(router.createDefaultName());
        }
        router.setLastUpdateBy(controller.getConsoleUser().getUserId());
        triggerRouterService.saveRouter(router);
    }
}
