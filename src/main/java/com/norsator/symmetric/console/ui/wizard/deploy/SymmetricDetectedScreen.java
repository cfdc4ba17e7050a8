/*
 * Shown for a deploy endpoint that either duplicates another configured endpoint or targets a
 * database that already holds an installation. The title, the text and whether Next is enabled all
 * follow the same two checks. A duplicate endpoint, or an existing node with an engine file,
 * blocks deployment. An existing node without one only brings a warning that its configuration
 * will be overwritten.
 */
package com.norsator.symmetric.console.ui.wizard.deploy;

import com.norsator.symmetric.console.model.NodeEngine;
import com.norsator.symmetric.console.ui.common.IUIController;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;

public class SymmetricDetectedScreen extends AbstractDeployWizardScreen {

    private static final long serialVersionUID = 1L;

    public SymmetricDetectedScreen(DeployWizard wizard, IUIController controller,
            DeployWizardEndpoint endpoint) {
        // The || short-circuits, so getExistingNode() is read only when there is no duplicate
        // endpoint; isNextEnabled keeps the same order.
        super(wizard, controller, controller.getMessage(endpoint.getDuplicateEndpoint() != null
                || endpoint.getExistingNode().getEngineFileName() != null
                ? "Cannot Proceed with Deployment" : "Overwrite Existing Installation?"),
                endpoint.getDuplicateEndpoint() == null
                        ? controller.getMessage("SymmetricDS is already installed on the '%s'"
                                + " database with the following properties:", endpoint.getEngineName())
                        : controller.getMessage("You have configured the '%s' endpoint with the"
                                    + " same URL and user id as the '%s' endpoint.",
                                endpoint.getEngineName(), endpoint.getDuplicateEndpoint().getEngineName()));
        this.endpoint = endpoint;

        // A duplicate endpoint gets only the header text, with no properties table.
        if (endpoint.getDuplicateEndpoint() == null) {
            NodeEngine node = endpoint.getExistingNode();
            Span nodeGroupSpan = new Span("Node Group:");
            nodeGroupSpan.setWidth("150px");
            Span symVersionSpan = new Span("Symmetric Version:");
            symVersionSpan.setWidth("150px");
            Span syncUrlSpan = new Span("Sync Url:");
            syncUrlSpan.setWidth("150px");

            VerticalLayout propsLayout = new VerticalLayout();
            propsLayout.setWidth("100%");
            propsLayout.addClassName("vertical-info-table");
            this.add(propsLayout);

            // An engine file name blocks deployment, so it is listed as a property instead of
            // showing the overwrite warning.
            if (node.getEngineFileName() != null) {
                Span engineFileSpan = new Span("Engine File:");
                engineFileSpan.setWidth("150px");

                propsLayout.add(new HorizontalLayout(engineFileSpan,
                        new Span(node.getEngineFileName())));
            } else {
                add(new Span(controller.getMessage("If you proceed with deployment, any existing"
                        + " configuration in the '%s' database will be overwritten.",
                        endpoint.getEngineName())));
            }
            // The Node Id row appears only when the node has one; the last three rows are added
            // every time.
            if (node.getNodeId() != null) {
                Span nodeIdSpan = new Span("Node Id:");
                nodeIdSpan.setWidth("150px");

                propsLayout.add(new HorizontalLayout(nodeIdSpan, new Span(node.getNodeId())));
            }

            propsLayout.add(new HorizontalLayout(nodeGroupSpan, new Span(node.getNodeGroupId())));
            propsLayout.add(new HorizontalLayout(symVersionSpan, new Span(node.getSymmetricVersion())));
            propsLayout.add(new HorizontalLayout(syncUrlSpan, new Span(node.getSyncUrl())));
        }
    }

    @Override
    public boolean isNextEnabled() {
        return endpoint.getDuplicateEndpoint() == null && endpoint.getExistingNode().getEngineFileName() == null;
    }

    @Override
    public boolean isFinishVisible() {
        // Finish shows only for a deployment that is not the first, with the config change screen
        // skipped, and when both getGroupIdForNextScreen lookups return null: one from this
        // endpoint's group and one from null with the last flag set.
        return !wizard.getContext().isFirstDeployment() && wizard.getContext().skipConfigChangeScreen()
                && getGroupIdForNextScreen(endpoint.getGroupId(), false, false) == null
                && getGroupIdForNextScreen(null, false, true) == null;
    }

    @Override
    public String getDocAnchor() {
        // Points to the overwrite section when Next is enabled, otherwise to the general
        // deployment section.
        return "/doc/html/user-guide.html#_"
                + (isNextEnabled() ? "overwriting_an_existing_installation" : "deployment");
    }
}
