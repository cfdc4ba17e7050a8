/*
 * Lets the user choose whether the local node is the source or the target of a comparison, and
 * pick the nodes on the other side from a grid. save() writes the two node lists into the shared
 * wizard context, with the local node alone on its side. next() checks that both lists are
 * non-empty. It then searches for a trigger router, or a file trigger router, whose node group
 * link runs from the context's source group to its target group. If one is found it moves on to
 * the options screen. If not, it offers to open the add-tables wizard instead.
 */
package com.norsator.symmetric.console.ui.wizard.compare;

import com.norsator.symmetric.console.ui.common.IUIController;
import com.norsator.symmetric.console.ui.common.NodeGrid;
import com.norsator.symmetric.console.ui.wizard.table.AddTablesWizard;
import com.vaadin.flow.component.confirmdialog.ConfirmDialog;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.orderedlayout.FlexComponent;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.radiobutton.RadioButtonGroup;
import com.vaadin.flow.component.radiobutton.RadioGroupVariant;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.model.FileTriggerRouter;
import org.norsator.symmetric.model.Node;
import org.norsator.symmetric.model.NodeGroupLink;
import org.norsator.symmetric.model.Trigger;
import org.norsator.symmetric.model.TriggerHistory;
import org.norsator.symmetric.model.TriggerRouter;
import org.norsator.vaadin.ui.common.CommonUiUtils;

public class SelectNodesScreen extends AbstractCompareScreen {

    private static final long serialVersionUID = 1L;

    private RadioButtonGroup<String> loadOptions;
    private NodeGrid otherNodeGrid;
    /**
     * The local engine's own identity. save() puts this node on whichever side the radio selects.
     */
    private Node currentNode;

    public SelectNodesScreen(final CompareWizard compareWizard, final IUIController controller, CompareWizardContext properties) {
        super(compareWizard, controller, "Node Selection", null, properties);

        ISymmetricEngine symmetricEngine = controller.getSymmetricEngine();
        List<Node> nodes = symmetricEngine.getNodeService().findAllNodes();
        List<Node> preselectedNodes = new ArrayList<>();

        Collections.sort(nodes, new Comparator<Node>() {
            public int compare(Node o1, Node o2) {
                return o1.getNodeId().compareTo(o2.getNodeId());
            }
        });

        currentNode = symmetricEngine.getNodeService().findIdentity();
        // Target nodes already in the context are checked in the grid again when this screen is
        // rebuilt. Otherwise the grid starts with nothing selected.
        if (wizardContext.getTargetNodes() != null && wizardContext.getTargetNodes().size() > 0) {
            preselectedNodes = wizardContext.getTargetNodes();
        } else {
            preselectedNodes = new ArrayList<>();
        }

        otherNodeGrid = new NodeGrid(controller, preselectedNodes, "Target Nodes", true);

        Span loadOptionsSpan = new Span(controller.getMessage("The %s node will:", currentNode.getNodeId()));
        loadOptions = new RadioButtonGroup<>();
        loadOptions.addThemeVariants(RadioGroupVariant.LUMO_VERTICAL);
        loadOptions.setItems("be source of comparison to", "be target of comparison from");
        loadOptions.setValue("be source of comparison to");
        
        // Changing direction only relabels the grid title. The context is updated only when save()
        // runs.
        loadOptions.addValueChangeListener(e -> {
            if (loadOptions.getValue().equals("be source of comparison to")) {
                otherNodeGrid.getTitleCell().setText("Target Nodes");
            } else {
                otherNodeGrid.getTitleCell().setText("Source Nodes");                
            }
        });

        VerticalLayout vLayout = new VerticalLayout();
        vLayout.setSizeFull();
        vLayout.getStyle().set("padding-bottom", "0");
        vLayout.add(loadOptionsSpan, loadOptions, otherNodeGrid);
        vLayout.expand(otherNodeGrid);
        addAndExpand(vLayout);
        setHorizontalComponentAlignment(FlexComponent.Alignment.CENTER, vLayout);
    }

    @Override
    public boolean isDoNotShowVisible() {
        return false;
    }

    @Override
    public boolean isLastVisible() {
        return true;
    }

    @Override
    public boolean isLastEnabled() {
        return true;
    }

    @Override
    public boolean isNextVisible() {
        return true;
    }

    @Override
    public boolean isNextEnabled() {
        return true;
    }

    @Override
    public boolean last() {
        save();
        return true;
    }

    @Override
    public ICompareWizardScreen next() {
        save();
        
        // Both directions end up here. In either case an empty grid selection leaves one list
        // empty, so the same message appears.
        if (wizardContext.getSourceNodes().size() == 0 || wizardContext.getTargetNodes().size() == 0) {
            CommonUiUtils.notify(
                    "Please select at least one target node.",
                    (opened) -> getCompareWizard()
                            .enableCancelShortcut(!opened));
            return null;
        }

        boolean tableFound = false;
        String sourceNodeGroup = wizardContext.getSourceNodeGroupId();
        String targetNodeGroup = wizardContext.getTargetNodeGroupId();

        // A trigger router counts only if its router link goes exactly from the source group to
        // the target group and its initial load order is zero or more. Any such router ends the
        // search.
        for (TriggerRouter triggerRouter : controller.getSymmetricEngine()
                .getTriggerRouterService().getTriggerRouters(false)) {
            NodeGroupLink groupLink = triggerRouter.getRouter().getNodeGroupLink();
            if (groupLink.getSourceNodeGroupId().equals(sourceNodeGroup)
                    && groupLink.getTargetNodeGroupId().equals(
                            targetNodeGroup)
                    && triggerRouter.getInitialLoadOrder() >= 0) {
                Trigger trigger = triggerRouter.getTrigger();
                // A trigger without a wildcard source names its table directly, so one matching
                // router is enough.
                if (!triggerRouter.getTrigger().isSourceWildCarded()) {
                    tableFound = true;
                    break;
                } else {
                    // A wildcarded trigger only counts if it has matched at least one table
                    for (TriggerHistory hist : getActiveTriggerHistories()) {
                        // A trigger history is tied to the trigger by trigger id.
                        if (hist.getTriggerId().equals(trigger.getTriggerId())) {
                            tableFound = true;
                            break;
                        }
                    }
                    if (tableFound) {
                        break;
                    }
                }
            }
        }

        // File sync routers are checked only when no table trigger matched. For them the group
        // link alone decides, without any load-order check.
        if (!tableFound) {
            for (FileTriggerRouter fileTriggerRouter : controller.getSymmetricEngine()
                    .getFileSyncService().getFileTriggerRouters(false)) {
                NodeGroupLink groupLink = fileTriggerRouter.getRouter().getNodeGroupLink();
                if (groupLink.getSourceNodeGroupId().equals(
                        sourceNodeGroup)
                        && groupLink.getTargetNodeGroupId().equals(
                                targetNodeGroup)) {
                    tableFound = true;
                    break;
                }
            }
        }
        
        // When a match is found, the same context goes to the options screen. Every other path
        // returns null.
        if (tableFound) {
            return new OptionsScreen(getCompareWizard(), controller, wizardContext);
        } else {
            String description = controller
                    .getMessage("There are no tables configured for replication "
                            + "to the selected node(s). Would you like to configure tables "
                            + "using the Add Table(s) Wizard?");
            // The cancel shortcut stays off while the dialog is open. "No" turns it back on, and
            // "Yes" closes this wizard before opening the add-tables wizard.
            getCompareWizard().enableCancelShortcut(false);
            new ConfirmDialog(
                    controller.getMessage("There are no tables configured for replication "
                            + "to the selected node(s). Would you like to configure tables "
                            + "using the Add Table(s) Wizard?"), description,
                            controller.getMessage("Yes"), e -> {
                                getCompareWizard().close();
                                AddTablesWizard addTablesWizard = new AddTablesWizard(
                                        controller, false, false);
                                addTablesWizard.open();
                            }, controller.getMessage("No"), e -> {getCompareWizard()
                                    .enableCancelShortcut(true);}).open();
        }
        return null;
    }

    protected void save() {
        // With no direction chosen, the context keeps whatever node lists it had.
        if (loadOptions.getValue() == null) {
            return;
        }
        // Each save replaces both lists with new ones instead of adding to them. So going back and
        // changing the grid selection leaves no nodes from an earlier pass.
        if (loadOptions.getValue().equals("be source of comparison to")) {
            wizardContext.setSourceNodes(new ArrayList<Node>());
            wizardContext.getSourceNodes().add(currentNode);
            Set<Node> otherItemIds = otherNodeGrid.getSelectedItems();
            wizardContext.setTargetNodes(new ArrayList<Node>());
            for (Object itemId : otherItemIds) {
                wizardContext.getTargetNodes().add((Node)itemId);
            }
        } else {
            wizardContext.setTargetNodes(new ArrayList<Node>());
            wizardContext.getTargetNodes().add(currentNode);
            Set<Node> otherItemIds = otherNodeGrid.getSelectedItems();
            wizardContext.setSourceNodes(new ArrayList<Node>());
            for (Object itemId : otherItemIds) {
                wizardContext.getSourceNodes().add((Node)itemId);
            }
        }
    }
}
