/*
 * Runs the step of the load-data wizard where the user picks a direction (the current node sends
 * to, or receives from, other nodes) and the nodes on the other side. The constructor lists every
 * node except the engine's own identity, sorted by node id, and lays out a radio group above a
 * selectable node grid. save() writes the choice into the shared wizardContext, with the current
 * node on one side and the grid selection on the other; next() and last() both call it first.
 * next() then checks for trigger routers or file trigger routers on the chosen group link and
 * returns the criteria screen or the summary screen, or opens a dialog offering the Add Tables
 * Wizard.
 */
package com.norsator.symmetric.console.ui.wizard.load;

import com.norsator.symmetric.console.ui.common.IUIController;
import com.norsator.symmetric.console.ui.common.NodeGrid;
import com.norsator.symmetric.console.ui.wizard.table.AddTablesWizard;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.confirmdialog.ConfirmDialog;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.orderedlayout.FlexComponent;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.radiobutton.RadioButtonGroup;
import com.vaadin.flow.component.radiobutton.RadioGroupVariant;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.model.DatabaseParameter;
import org.norsator.symmetric.model.FileTriggerRouter;
import org.norsator.symmetric.model.Node;
import org.norsator.symmetric.model.NodeGroupLink;
import org.norsator.symmetric.model.Trigger;
import org.norsator.symmetric.model.TriggerHistory;
import org.norsator.symmetric.model.TriggerRouter;
import org.norsator.vaadin.ui.common.CommonUiUtils;

public class NodeSelectScreen extends AbstractLoadDataScreen {

    private static final long serialVersionUID = 1L;

    private RadioButtonGroup<String> loadOptions;
    
    private NodeGrid otherNodeGrid;
    
    /**
     * Nodes other than the identity node, filled once in the constructor; here it only decides
     * whether a lone node is auto-selected.
     */
    List<Node> otherNodes = new ArrayList<>();
    
    private Node currentNode;
    
    /**
     * Default true and changed only through setLastEnabled; isLastEnabled reports it.
     */
    private boolean lastEnabled = true;

    /**
     * These strings are both the radio labels and the values that save() and next() compare
     * against, so editing the text changes the logic too.
     */
    public static final String OPTION_SEND = "send data to";
    public static final String OPTION_RECEIVE = "receive data from";

    public NodeSelectScreen(final LoadDataWizard loadDataWizard, final IUIController controller,
            LoadWizardContext properties) {
        super(loadDataWizard, controller, "Where will the data be going?", null, properties);
        ISymmetricEngine symmetricEngine = controller.getSymmetricEngine();
        List<Node> nodes = symmetricEngine.getNodeService().findAllNodes();
        List<Node> preselectedNodes = new ArrayList<>();
        // Ascending order of node id, so the grid's source list is stable between openings.
        Collections.sort(nodes, new Comparator<Node>() {
			@Override
			public int compare(Node o1, Node o2) {
				return o1.getNodeId().compareTo(o2.getNodeId());
			}
        });   
        
        currentNode = symmetricEngine.getNodeService().findIdentity();
        for (Node n : nodes) {
            // Identity is matched by node id rather than by object equality, so a freshly loaded
            // copy of the local node is still excluded.
            if (!n.getNodeId().equals(currentNode.getNodeId())) {
                otherNodes.add(n);
            }
        }

        // Targets already held in the context are preselected; a null or empty list falls back to
        // no preselection.
        if (properties.getTargetNodes() != null && properties.getTargetNodes().size()>0) {
        	preselectedNodes = properties.getTargetNodes();
        } else {
        	preselectedNodes = new ArrayList<>();
        }

        otherNodeGrid = new NodeGrid(controller, preselectedNodes, "Target Nodes", true);
        
        Span loadOptionsSpan = new Span(controller.getMessage("The %s node will:", currentNode.getNodeId()));
        loadOptions = new RadioButtonGroup<>();
        loadOptions.addThemeVariants(RadioGroupVariant.LUMO_VERTICAL);
        loadOptions.setItems(OPTION_SEND ,
                OPTION_RECEIVE);
        // The starting direction follows the context's isFromOutgoing flag.
        loadOptions.setValue(properties.isFromOutgoing() ? OPTION_SEND : OPTION_RECEIVE);
        // Retitles the grid so its header names the side the selected nodes will play.
        loadOptions.addValueChangeListener(e-> {
            if (loadOptions.getValue().equals(OPTION_SEND)) {
                otherNodeGrid.getTitleCell().setText("Target Nodes");
            } else {
                otherNodeGrid.getTitleCell().setText("Source Nodes");
            }
        });

        // With exactly one other node there is nothing to choose, so it is selected up front.
        if (otherNodes != null && otherNodes.size() == 1) {
            otherNodeGrid.select(otherNodes.get(0));
        }
        
        VerticalLayout vLayout = new VerticalLayout();
        vLayout.setSizeFull();
        vLayout.getStyle().set("padding-bottom", "0");
        vLayout.add(loadOptionsSpan, loadOptions, otherNodeGrid);
        // Lets the grid take the vertical space left after the label and radio group.
        vLayout.expand(otherNodeGrid);
        
        addAndExpand(vLayout);
        setHorizontalComponentAlignment(FlexComponent.Alignment.CENTER, vLayout);
    }

    public boolean isDoNotShowVisible() {
        return false;
    }

    public boolean isLastVisible() {
        return true;
    }
    
    public boolean isLastEnabled() {
    	return lastEnabled;
    }
    
    public void setLastEnabled(boolean lastEnabled) {
    	this.lastEnabled = lastEnabled;
    }
    
    public boolean isNextVisible() {
        return true;
    }

    public boolean isNextEnabled() {
        return true;
    }

    /**
     * Finishing from this screen only needs the selection stored, so it saves and always reports
     * success.
     */
    public boolean last() {
        save();
        return true;
    }

    public ILoadWizardScreen next() {
        save();

        // After save() the current node fills one side, so this mostly catches an empty grid
        // selection; null is returned instead of a next screen, and the cancel shortcut is
        // disabled while the notification is open.
        if (wizardContext.getSourceNodes().size() == 0 || wizardContext.getTargetNodes().size() == 0) {
            CommonUiUtils.notify("Please select at least one source and at least one target.", opened -> getLoadDataWizard().enableCancelShortcut(!opened));
            return null;
        }

        // A trigger router counts only on the exact source-to-target group link and only with
        // initial load order 0 or higher. A non-wildcarded trigger counts at once; a wildcarded
        // one counts only if some active trigger history carries its trigger id.
        boolean tableFound = false;
        String sourceNodeGroup = wizardContext.getSourceNodeGroupId();
        String targetNodeGroup = wizardContext.getTargetNodeGroupId();

        for (TriggerRouter triggerRouter : controller.getSymmetricEngine().getTriggerRouterService().getTriggerRouters(false)) {
            NodeGroupLink groupLink = triggerRouter.getRouter().getNodeGroupLink();
            if (groupLink.getSourceNodeGroupId().equals(sourceNodeGroup) &&
                    groupLink.getTargetNodeGroupId().equals(targetNodeGroup)) {
                if (triggerRouter.getInitialLoadOrder() >= 0) {
                    Trigger trigger = triggerRouter.getTrigger();
                    if (!triggerRouter.getTrigger().isSourceWildCarded()) {
                        tableFound = true;
                        break;
                    } else {
                        for (TriggerHistory hist : getActiveTriggerHistories()) {
                            if (hist.getTriggerId().equals(trigger.getTriggerId())) {
                                tableFound = true;
                                break;
                            }
                        }
                    }
                    // The inner history loop's break leaves only that loop, so this break is what
                    // stops the outer scan.
                    if (tableFound) {
                    	break;
                    }
                }
            }
        }
        
        // Only when no table trigger qualifies, any file trigger router on the same link is
        // enough, whatever its load order.
        if (!tableFound) {
	        for (FileTriggerRouter fileTriggerRouter : controller.getSymmetricEngine().getFileSyncService().getFileTriggerRouters(false)) {
	            NodeGroupLink groupLink = fileTriggerRouter.getRouter().getNodeGroupLink();
	            if (groupLink.getSourceNodeGroupId().equals(sourceNodeGroup) &&
	                    groupLink.getTargetNodeGroupId().equals(targetNodeGroup)) {
	            	tableFound = true;
	            	break;
	            }
	        }
        }
        
        if (tableFound) {
            // Receiving from a node that isReceiveFromLegacyNode reports skips the criteria
            // screen. The before-load action comes from the legacy parameters, with delete-first
            // checked before create-first; the load is full with no custom SQL.
            if (loadOptions.getValue().equals(OPTION_RECEIVE) && isReceiveFromLegacyNode()) {
                if (isLegacyOption("initial.load.delete.first")) {
                    wizardContext.setBeforeOption("Purge data in the table(s). (initial load delete or delete all)");
                } else if (isLegacyOption("initial.load.create.first")) {
                    wizardContext.setBeforeOption("Create table(s) or alter them to match the source.");                    
                } else {
                    wizardContext.setBeforeOption("Nothing, just send the data.");                    
                }
                wizardContext.setCustomBeforeSql(null);
                wizardContext.setFullLoad(true);
                return new SummaryScreen(getLoadDataWizard(), controller,
                        wizardContext);                
            } else {
                return new CriteriaScreen(getLoadDataWizard(), controller,
                        wizardContext, false);                
            }
        } else {
            // With nothing configured, the wording depends on the direction. The cancel shortcut
            // stays off while the dialog is open. Yes closes this wizard and opens the Add Tables
            // Wizard, No turns the shortcut back on, and null is returned either way.
            String description = controller
                    .getMessage("There are no tables configured for replication to the selected node(s). Would you like to configure tables using the Add Table(s) Wizard?");
            if (loadOptions.getValue() != null && loadOptions.getValue().equals(OPTION_RECEIVE)) {
                description = controller
                        .getMessage("There are no tables configured for replication from the selected node(s). Would you like to configure tables using the Add Table(s) Wizard?");
            }
            getLoadDataWizard().enableCancelShortcut(false);

            new ConfirmDialog(controller.getMessage("No Tables Configured"),
                    description, controller.getMessage("Yes"),
                    (ComponentEventListener&Serializable)e-> {
                            getLoadDataWizard().close();
                            new AddTablesWizard(controller, false, false).open();
                    }, 
                    controller.getMessage("No"), 
                    (ComponentEventListener&Serializable)e-> {
                        getLoadDataWizard().enableCancelShortcut(true);
                    }).open();
            return null;
        }
    }

    /**
     * For each source node, a parameter is looked up in three passes: exact external id and node
     * group, then external id ALL in that group, then ALL for both. The first match returns its
     * value, so a later node is consulted only when an earlier one matched nothing, and false
     * means no match at all. Example: with rows (ALL, groupA, "1") and (ALL, ALL, "false"), a node
     * in groupA gives true from the second pass.
     */
    protected boolean isLegacyOption(String parameterName) {
        List<DatabaseParameter> params = controller.getSymmetricEngine().getParameterService().getDatabaseParametersFor(parameterName);
        for (Node node :wizardContext.getSourceNodes()) {
            for (DatabaseParameter param : params) {
                if (node.getExternalId().equals(param.getExternalId()) &&
                        node.getNodeGroupId().equals(param.getNodeGroupId())) {
                    return is(param.getValue());
                }
            }
            for (DatabaseParameter param : params) {
                if (param.getExternalId().equals("ALL") &&
                        node.getNodeGroupId().equals(param.getNodeGroupId())) {
                    return is(param.getValue());
                }
            }
            for (DatabaseParameter param : params) {
                if (param.getExternalId().equals("ALL") &&
                        param.getNodeGroupId().equals("ALL")) {
                    return is(param.getValue());
                }
            }            
        }
        return false;        
    }

    /**
     * Null gives false. Otherwise the value is trimmed, "1" is true, and anything else goes
     * through Boolean.parseBoolean, which ignores case: " TRUE " gives true, while "yes" or "0"
     * give false.
     */
    protected boolean is(String val) {
        if (val != null) {
            val = val.trim();
            if (val.equals("1")) {
                return true;
            } else {
                return Boolean.parseBoolean(val);
            }
        }
        return false;
    }

    protected void save() {
        // With no direction chosen the context is left exactly as it was.
        if (loadOptions.getValue() == null) {
            return;
        }
        if (loadOptions.getValue().equals(OPTION_SEND)) {
            // Fresh lists are set on every call, so repeated saves from next() and last() replace
            // earlier selections instead of appending to them.
            wizardContext.setSourceNodes(new ArrayList<>());
            wizardContext.getSourceNodes().add(currentNode);
            // Each node in the grid's current selection is copied into the context list.
            Set<Node> otherItemIds = otherNodeGrid.getSelectedItems();
            wizardContext.setTargetNodes(new ArrayList<Node>());
            for (Node itemId : otherItemIds) {
                wizardContext.getTargetNodes().add(itemId);
            }
        } else {
            wizardContext.setTargetNodes(new ArrayList<>());
            wizardContext.getTargetNodes().add(currentNode);
            Set<Node> otherItemIds = otherNodeGrid.getSelectedItems();
            wizardContext.setSourceNodes(new ArrayList<>());
            for (Node itemId : otherItemIds) {
                wizardContext.getSourceNodes().add(itemId);
            }
        }
    }
}
