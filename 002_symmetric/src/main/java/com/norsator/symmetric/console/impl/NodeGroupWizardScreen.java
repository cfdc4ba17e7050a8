/*
 * Asks for the name of the node group that the local node group will sync with, then turns that
 * name into a pair of routers for the rest of the wizard. The constructor prefills the field with
 * the first configured group whose id differs from the parameter service's node group id. A binder
 * rejects an empty value. On success, buildNextScreen creates one router per direction, stores
 * them in the shared WizardContext and moves on to SelectGroupLinkScreen. On failure it shows a
 * notification and returns null, which the wizard treats as staying on this screen.
 */
package com.norsator.symmetric.console.impl;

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
import com.norsator.symmetric.console.ui.common.ConsoleController;

public class NodeGroupWizardScreen extends AbstractWizardPanel {

    private static final long serialVersionUID = 1L;

    TextField nodeGroupField;

    /**
     * Node group of this node's cached identity. It names the local group in the description text
     * and is one end of both links built in buildNextScreen.
     */
    String localNodeGroupId;

    /**
     * Only runs the field's validator through validate(). The chosen name is read from the field
     * itself, not through the binder.
     */
    Binder<String> binder;

    public NodeGroupWizardScreen(QuickConfigWizard dialog, ConsoleController controller, WizardContext context, 
            List<Router> routers, Router lastScreensRouter, String message, String description) {
        super(controller, context, "", "");
        setWindow(dialog);
        // Used only to skip this group when choosing the prefill value below.
        final String thisNodeGroupId = controller.getSymmetricEngine().getParameterService().getNodeGroupId();
        localNodeGroupId = controller.getSymmetricEngine().getNodeService().getCachedIdentity().getNodeGroupId();
        nodeGroupField = new TextField(controller.getMessage("Node Group"));
        List<NodeGroup> groups = controller.getSymmetricEngine().getConfigurationService().getNodeGroups();
        // Only the first non-matching group is taken. If every group matches or none exist, the
        // field keeps its empty value and the validator fails until the user types a name.
        for (NodeGroup nodeGroup : groups) {
            if (!nodeGroup.getNodeGroupId().equals(thisNodeGroupId)) {
                nodeGroupField.setValue(nodeGroup.getNodeGroupId());
                break;
            }
        }
        binder = new Binder<>();
        // A TextField's empty value is the empty string, so this accepts any other text, including
        // text made only of spaces.
        binder.forField(nodeGroupField).withValidator((String value) -> !value.equals(nodeGroupField.getEmptyValue()),
                controller.getMessage("%s is required.", "Node Group")).bind((String value) -> value, (value, newValue) -> value = newValue);
        Span description2 = new Span("In order to configure synchronization a Node Group Link must exist.  "
                + "A Node Group Link represents the communication link between two Node Groups.  Synchronization is configured at a Node Group level.  "
                + "There are currently no Node Group Links configured.  Please provide a name for the Node Group that the "
                + localNodeGroupId.toUpperCase() + " Node Group will sync data with and we will automatically create Node Group Links.");
        description2.setWidth("725px");
        add(description2, nodeGroupField);
        // The empty span takes the remaining height, so the text and the field stay at the top.
        addAndExpand(new Span());
        
        nodeGroupField.focus();
    }
    
    @Override
    public WizardScreen buildNextScreen() {
        if (binder.validate().isOk()) {
            List<Router> newRouters = new ArrayList<Router>();
            String newNodeGroup = nodeGroupField.getValue();
            // one router per direction between the new group and the local group
            newRouters.add(createRouter(createNodeGroupLink(newNodeGroup, localNodeGroupId)));
            newRouters.add(createRouter(createNodeGroupLink(localNodeGroupId, newNodeGroup)));
            // Replaces any router list the context held before, including one set on an earlier
            // pass through this screen.
            context.setRouters(newRouters);
            return new SelectGroupLinkScreen(getWindow(), controller, context); 
        } else {
            // While the notification is open the wizard's Escape shortcut is removed; it is
            // restored when the notification closes.
            CommonUiUtils.notify("Please provide a valid node group.", opened -> getWindow().enableCancelShortcut(!opened));
            // QuickConfigWizard.nextScreen ignores a null screen, so the user stays here to
            // correct the name.
            return null;
        }
    }

    @Override
    public boolean isValid() {
        // The wizard shows the Finish button only when isValid is true, so this screen always
        // hides it.
        return false;
    }

    protected Router createRouter(NodeGroupLink link) {
        Router  router = new Router();
        router.setNodeGroupLink(link);
        // The id is generated only after the link is attached.
        router.setRouterId(router.createDefaultName());
        return router;
     }
    
    protected NodeGroupLink createNodeGroupLink(String source, String target) {
        NodeGroupLink link = new NodeGroupLink();
        link.setSourceNodeGroupId(source);
        link.setTargetNodeGroupId(target);
        // Every link this screen creates, in either direction, gets action P.
        link.setDataEventAction(NodeGroupLinkAction.P);
        return link;
    }

}
