/*
 * Asks for a node group to pair with the local node's group when no node group links exist. From
 * that name it builds two routers, one for each direction between the two groups. The text field
 * is prefilled with the first configured group whose id differs from the parameter-service group
 * id. A binder rejects an empty value. next() validates the field, stores the two routers in the
 * shared wizard context through setNewRouters, and opens SelectGroupLinkScreen, which reads them
 * back as its router list.
 */
package com.norsator.symmetric.console.ui.wizard.table;

import com.norsator.symmetric.console.ui.common.IUIController;
import com.norsator.symmetric.console.ui.wizard.IWizardScreen;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.data.binder.Binder;

import java.util.ArrayList;
import java.util.List;

import org.norsator.symmetric.model.NodeGroup;
import org.norsator.symmetric.model.NodeGroupLink;
import org.norsator.symmetric.model.NodeGroupLinkAction;
import org.norsator.symmetric.model.Router;
import org.norsator.vaadin.ui.common.CommonUiUtils;

public class NodeGroupScreen extends AbstractAddTablesWizardScreen {
    private static final long serialVersionUID = 1L;
    
    TextField newNodeGroupText;
    String currentNodeGroup;
    Binder<String> binder;

    public NodeGroupScreen(AddTablesWizard window, final IUIController controller, AddTablesWizardContext context,
            List<Router> allRouters, Router lastRouter,
            String titleKey, String descriptionKey) {
        // The title and description are left empty because the screen adds its own description
        // span below.
        super(controller, context, "", "");
        setWindow(window);

        // groupId is used only to choose the prefilled value. currentNodeGroup, taken from the
        // cached node identity, becomes one end of both links and appears in the description.
        String groupId = controller.getSymmetricEngine().getParameterService().getNodeGroupId();
        currentNodeGroup = controller.getSymmetricEngine().getNodeService().getCachedIdentity().getNodeGroupId();

        newNodeGroupText = new TextField(controller.getMessage("Node Group"));
        List<NodeGroup> groups = controller.getSymmetricEngine().getConfigurationService().getNodeGroups();
        // The first group that differs from groupId is used. For example, groups [corp, store]
        // with groupId corp prefill "store". If every group matches, the field stays empty and
        // validation fails until the user types a name.
        for (NodeGroup nodeGroup : groups) {
            if (!nodeGroup.getNodeGroupId().equals(groupId)) {
                newNodeGroupText.setValue(nodeGroup.getNodeGroupId());
                break;
            }
        }

        binder = new Binder(); 
        // The validator rejects the text field's empty value. next() runs this check through
        // binder.validate().
        binder.forField(newNodeGroupText).withValidator((String value) -> !value.equals(newNodeGroupText.getEmptyValue()), controller.getMessage("%s is required.", "Node Group")).bind((String value) -> value, (String bean, String newValue) -> bean = newValue);

        Span description = new Span("In order to configure synchronization a Node Group Link must exist.  "
                + "A Node Group Link represents the communication link between two Node Groups.  "
                + "Synchronization is configured at a Node Group level.  There are currently no Node Group Links configured.  Please provide a name for the "
                + "Node Group that the " + currentNodeGroup.toUpperCase() + " Node Group will sync data with and we will automatically create Node Group Links.");
        description.setWidth("725px");
        
        add(description, newNodeGroupText);
        addAndExpand(new Span());
        newNodeGroupText.focus();
    }
    
    @Override
    public IWizardScreen next() {
        // When validation fails, a notification is shown. The cancel shortcut is turned off while
        // it is open and turned back on when it closes. The method then returns null instead of a
        // new screen.
        if (!binder.validate().isOk()) {
            CommonUiUtils.notify("Please provide a valid node group.", opened -> {
                getWindow().enableCancelShortcut(!opened);
            });
            return null;
        }
        List<Router> newRouters = new ArrayList<Router>();
        String newNodeGroup = newNodeGroupText.getValue();
        // For current group corp and new group store, this creates a store-to-corp link and a
        // corp-to-store link, each wrapped in its own router.
        newRouters.add(createRouter(createNodeGroupLink(newNodeGroup, currentNodeGroup)));
        newRouters.add(createRouter(createNodeGroupLink(currentNodeGroup, newNodeGroup)));
        context.setNewRouters(newRouters);
        return new SelectGroupLinkScreen(getWindow(), controller, context);
    }
    
    @Override
    public boolean isFinishVisible() {
        return false;
    }
    
    protected Router createRouter(NodeGroupLink link) {
        Router router = new Router();
        router.setNodeGroupLink(link);
        // The id is set after the link is attached, so createDefaultName runs on a router that
        // already has its link.
        router.setRouterId(router.createDefaultName());
        return router;
    }

    protected NodeGroupLink createNodeGroupLink(String source, String target) {
        NodeGroupLink link = new NodeGroupLink();
        link.setSourceNodeGroupId(source);
        link.setTargetNodeGroupId(target);
        // Both directions are created with the same data event action, P.
        link.setDataEventAction(NodeGroupLinkAction.P);
        return link;
    }

}
