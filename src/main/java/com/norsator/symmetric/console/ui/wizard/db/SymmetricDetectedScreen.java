/*
 * Copies the detected node's identity into the wizard context and shows its node id, group,
 * version and sync URL beside two icon buttons. Both buttons set symReplace and then ask the
 * wizard to advance with next(). next() either uninstalls the existing installation, removes the
 * copied identity keys and routes to profile or registration setup, or installs an engine from the
 * context and logs the user out. Problems are reported through notifications, and next() then
 * returns null.
 */
package com.norsator.symmetric.console.ui.wizard.db;

import com.norsator.symmetric.console.model.NodeEngine;
import com.norsator.symmetric.console.ui.common.IUIController;
import com.norsator.symmetric.console.ui.wizard.IWizardScreen;
import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.button.ButtonVariant;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.orderedlayout.FlexComponent;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;

import java.io.Serializable;
import java.util.Properties;

import org.norsator.symmetric.ClientSymmetricEngine;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.vaadin.ui.common.CommonUiUtils;
import com.norsator.symmetric.console.ui.common.UiUtils;

/**
 * Wizard step shown when the chosen database already holds a SymmetricDS installation. The user
 * picks either Replace or Reconnect, and next acts on that choice.
 */
public class SymmetricDetectedScreen extends AbstractWizardScreen {

    private static final long serialVersionUID = 1L;
    
    public SymmetricDetectedScreen(NodeEngine node, ConnectDatabaseWizard nodeSetupWizard, IUIController controller, WizardContext properties) {
        super(controller, "Found Existing Installation", "SymmetricDS is already installed on this database with the following properties:", properties);
        setConnectDatabaseWizard(nodeSetupWizard);
        // sync.url is set only when present, because Properties.setProperty rejects a null value.
        properties.setProperty("external.id", node.getExternalId());
        properties.setProperty("group.id", node.getNodeGroupId());
        if (node.getSyncUrl() != null) {
            properties.setProperty("sync.url", node.getSyncUrl());
        }
        
        UI ui = UI.getCurrent();
        // Picks the dark icon variants when the current UI has the dark theme.
        boolean darkMode = ui.getElement().getThemeList().contains("dark");
        
        Button nextButton = new Button(UiUtils.createImage(controller.getContextPath(), darkMode ? "/icons/write_dark.png" : "/icons/write.png"));
        nextButton.setHeight("70px");
        nextButton.setWidth("75px");
        nextButton.addClassName("button-path");
        nextButton.addThemeVariants(ButtonVariant.LUMO_ICON);
        // The two buttons differ only in the symReplace flag they set before advancing.
        // next() branches on that flag.
        nextButton.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) event -> {            
            properties.setSymReplace(true);
            nodeSetupWizard.nextScreen(next());
        });
        Button altNextButton = new Button(UiUtils.createImage(controller.getContextPath(), darkMode ? "/icons/link_dark.png" : "/icons/link.png"));
        altNextButton.setHeight("70px");
        altNextButton.setWidth("75px");
        altNextButton.addClassName("button-path");
        altNextButton.addThemeVariants(ButtonVariant.LUMO_ICON);
        altNextButton.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) event -> {            
            properties.setSymReplace(false);
            nodeSetupWizard.nextScreen(next());
        });
        
        Span lbl = new Span("Node Id:");
        lbl.setWidth("150px");
        Span nodeId = new Span(node.getNodeId());
        Span groupLbl = new Span("Node Group:");
        groupLbl.setWidth("150px");
        Span nodeGroup = new Span(node.getNodeGroupId());
        Span versionLbl = new Span("Symmetric Version:");
        versionLbl.setWidth("150px");
        Span versionSpan = new Span(node.getSymmetricVersion());
        Span syncLbl = new Span("Sync Url:");
        syncLbl.setWidth("150px");
        Span syncUrl = new Span(node.getSyncUrl());
        VerticalLayout propListLayout = new VerticalLayout();
        propListLayout.setWidth("100%");
        propListLayout.addClassName("vertical-info-table");
        propListLayout.add(new HorizontalLayout(lbl, nodeId));
        propListLayout.add(new HorizontalLayout(groupLbl, nodeGroup));
        propListLayout.add(new HorizontalLayout(versionLbl, versionSpan));
        propListLayout.add(new HorizontalLayout(syncLbl, syncUrl));
        add(propListLayout);
        
        VerticalLayout descriptionLayout = new VerticalLayout();
        descriptionLayout.setWidth("100%");
        Span header = UiUtils.createSubHeader(controller, "Replace");
        header.setWidth("140px");
        Span descriptionLabel = new Span("Replace the existing installation with a new one.");
        descriptionLabel.setWidth("360px");
        HorizontalLayout horizontalLayout = new HorizontalLayout(nextButton, header, descriptionLabel);
        horizontalLayout.setVerticalComponentAlignment(FlexComponent.Alignment.CENTER, nextButton, header, descriptionLabel);
        descriptionLayout.add(horizontalLayout);
        
        header = UiUtils.createSubHeader(controller, "Reconnect");
        header.setWidth("140px");
        descriptionLabel = new Span("Reconnect the existing installation and use it.");
        descriptionLabel.setWidth("360px");
        horizontalLayout = new HorizontalLayout(altNextButton, header, descriptionLabel);
        horizontalLayout.setVerticalComponentAlignment(FlexComponent.Alignment.CENTER, altNextButton, header, descriptionLabel);
        descriptionLayout.add(horizontalLayout);
        add(descriptionLayout);
    }

    @Override
    public IWizardScreen next() {
        WizardContext properties = wizardContext;
        if (properties.isSymReplace()) {
            // new Properties(properties) gives an empty set whose getProperty lookups fall through
            // to the context, so the engine sees every context setting.
            ClientSymmetricEngine engine = new ClientSymmetricEngine(new Properties(properties), false);
            engine.uninstall();
            // After uninstalling, the old identity and registration keys are removed so they are
            // not carried into the new setup.
            properties.remove("group.id");
            properties.remove("sync.url");
            properties.remove("registration.url");
            properties.remove("external.id");
            properties.remove("auto.config.registration.svr.sql.script");
            // Server installs continue to profile selection; other installs go to the screen
            // chosen for the registration URL.
            if (properties.isServerInstall()) {
                return new ChooseProfileScreen(getConnectDatabaseWizard(), controller, properties);
            } else {
                return getNextScreenForRegistrationUrl();
            }
        } else {
            properties.setSymReplace(false);
            // Refuses to reconnect when a running engine already has the same node id. For
            // example, a detected node 000 while an engine with cached identity 000 is running
            // yields the notice and null.
            NodeEngine node = checkForNodeInDatabase();
            
            if (node != null) {
                for (ISymmetricEngine engine : controller.getSymmetricEngines()) {
                    if (engine.getNodeService().getCachedIdentity() != null
                            && node.getNodeId().equals(engine.getNodeService().getCachedIdentity().getNodeId())) {
                        // The callback turns wizard shortcuts off while the notice is open and
                        // back on once it closes.
                        CommonUiUtils.notify("There is already a SymmetricDS engine running for this configuration.  Please choose a different setup if you wish to proceed.", opened -> getConnectDatabaseWizard().enableShortcuts(!opened));                        
                        return null;
                    }
                }
            }

            // A null engine and a thrown exception both end in a notice and null. On an exception,
            // its message goes into the notice text and the stack trace is logged.
            try {
                ISymmetricEngine engine = controller.getSymmetricEngineHolder().install(properties);
                if (engine == null) {
                    CommonUiUtils.notify("The installation of the node failed.  Please check the log files for details about the failure.", opened -> getConnectDatabaseWizard().enableShortcuts(!opened));                    
                    return null;
                }
            } catch (Exception e) {
                log.error(e.getMessage(), e);
                CommonUiUtils.notify(String.format("The installation of the node failed because: %s.  Please check the log files for additional details about the failure.", e.getMessage()), opened -> getConnectDatabaseWizard().enableShortcuts(!opened));                
                return null;
            }

            // On success, the context is closed, the node list is refreshed and the user is logged
            // out; null is returned because no further screen follows.
            properties.close();
            controller.refreshNodeList();
            controller.logout();
            return null;
        }
    }

    /**
     * Always false. Advancing relies on the two choice buttons, which show the next screen
     * directly.
     */
    @Override
    public boolean isNextEnabled() {
        return false;
    }

    @Override
    public boolean isLastEnabled() {
        return true;
    }

}
