/*
 * Wizard step that asks whether the node being set up runs in a separate install (remote) or
 * inside this one (local). Each of the two icon buttons records the choice in the shared
 * SetupState and then asks the wizard to advance. getNextStep reads that same flag to build either
 * the remote-node screen or the database-setup screen. Next, back and skip are all reported as
 * disabled, so the buttons are the only way forward from here.
 */
package com.norsator.symmetric.console.impl;

import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.button.ButtonVariant;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.orderedlayout.FlexComponent;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;

import com.norsator.symmetric.console.ui.common.ConsoleController;
import com.norsator.symmetric.console.ui.common.UiUtils;

public class NodeLocationScreen extends AbstractNodeWizardStep implements WizardScreen {

    private static final long serialVersionUID17 = 1L;

    private NodeSetupDialog wizard;
    
    public NodeLocationScreen(NodeSetupDialog nodeSetupWizard, ConsoleController controller, SetupState properties) {
        // The title depends on the wizard's missingSecondNode flag; the description text is the
        // same either way.
        super(controller, nodeSetupWizard.missingSecondNode ? "Now it is time to setup a second node" : "Choose Node Location",
                nodeSetupWizard.missingSecondNode ? "For best performance over a wide area network, install the node as close to the database server as possible.<br></br>"
                        : "For best performance over a wide area network, install the node as close to the database server as possible.<br></br>",
                properties);
        this.wizard = nodeSetupWizard;
        setNodeSetupWizard(nodeSetupWizard);

        // The theme is read once while the screen is built, so the icons keep the light or dark
        // variant chosen here even if the theme changes later.
        boolean darkTheme = UI.getCurrent().getElement().getThemeList().contains("dark");
        Button btnRemote = UiUtils.createIconButton(darkTheme ? "/icons/node_dark.png" : "/icons/node.png");
        btnRemote.setHeight("70px");
        btnRemote.setWidth("75px");
        btnRemote.addClassName("button-path");
        btnRemote.addThemeVariants(ButtonVariant.LUMO_ICON);
        // The flag is set before showNextScreen so that it already holds this choice if the wizard
        // asks getNextStep which screen follows.
        btnRemote.addClickListener(event -> {
            properties.setRemoteClientInstall(true);
            nodeSetupWizard.showNextScreen();
        });
        Button btnLocal = UiUtils.createIconButton(darkTheme ? "/icons/node-local_dark.png" : "/icons/node-local.png");
        btnLocal.setHeight("70px");
        btnLocal.setWidth("75px");
        btnLocal.addClassName("button-path");
        btnLocal.addThemeVariants(ButtonVariant.LUMO_ICON);
        // Mirrors the remote button but stores false, which routes getNextStep to the database
        // setup screen.
        btnLocal.addClickListener(event -> {
            properties.setRemoteClientInstall(false);
            nodeSetupWizard.showNextScreen();
        });
        
        VerticalLayout layout = new VerticalLayout();
        layout.setWidth("100%");
        Span lblRemoteNode = UiUtils.createSubHeader(controller, "Remote Node");
        lblRemoteNode.setWidth("110px");
        Span lblRemoteNodeDesc = new Span("A node that will run on a separate install of SymmetricDS.");
        lblRemoteNodeDesc.setWidth("370px");        
        
        HorizontalLayout lRemote = new HorizontalLayout(btnRemote, lblRemoteNode, lblRemoteNodeDesc);
        lRemote.setVerticalComponentAlignment(FlexComponent.Alignment.CENTER, btnRemote, lblRemoteNode, lblRemoteNodeDesc);
        layout.add(lRemote);

        Span lblLocalNode = UiUtils.createSubHeader(controller, "Local Node");
        lblLocalNode.setWidth("110px");
        Span lblLocalNodeDesc = new Span("A node that is hosted in this SymmetricDS install.");
        lblLocalNodeDesc.setWidth("370px");        
        
        HorizontalLayout lLocal = new HorizontalLayout(btnLocal, lblLocalNode, lblLocalNodeDesc);
        lLocal.setVerticalComponentAlignment(FlexComponent.Alignment.CENTER, btnLocal, lblLocalNode, lblLocalNodeDesc);
        layout.add(lLocal);
        add(layout);
    }

    @Override
    public boolean isNextEnabled() {
        // Returning false keeps the generic next button off, so the user cannot move on without
        // first recording a choice through one of the icon buttons.
        return false;
    }

    @Override
    public boolean isBackEnabled() {
        return false;
    }

    @Override
    public boolean isSkippable() {
        return false;
    }

    @Override
    public WizardScreen getNextStep() {
        // A new screen instance is built on every call: true gives RemoteNodeSetupScreen, false
        // gives SetupDatabaseScreen.
        return properties.isRemoteClientInstall() ? new RemoteNodeSetupScreen(wizard, controller, properties) : 
            new SetupDatabaseScreen(getNodeSetupWizard(), controller, properties);
    }
    
}
