/*
 * Wizard screen for a node that will be set up on another machine: it shows the registration URL
 * to enter there and, depending on the console.registration.method parameter, registration
 * controls. With wait-accept it offers a button to turn on auto registration. With pre-auth it
 * lets the user pick a node group, enter an external ID and request an initial load. Listeners
 * store these choices in nodeGroup, externalId and sendInitialLoad and call checkExternalId, which
 * enables or disables the wizard's finish button and sets warningLabel. getFinishStep then opens
 * registration with the stored values before closing the wizard.
 */
package com.norsator.symmetric.console.impl;

import com.vaadin.flow.component.AbstractField;
import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.HasValue;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.checkbox.Checkbox;
import com.vaadin.flow.component.formlayout.FormLayout;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.orderedlayout.FlexComponent;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.select.Select;
import com.vaadin.flow.component.textfield.TextField;

import java.io.Serializable;
import java.util.Collection;
import java.util.List;

import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.db.ISymmetricDialect;
import org.norsator.symmetric.model.Node;
import org.norsator.symmetric.model.NodeGroup;
import org.norsator.symmetric.service.INodeService;
import org.norsator.symmetric.service.IParameterService;
import org.norsator.symmetric.service.impl.ConfigurationService;
import org.norsator.symmetric.service.impl.NodeService;
import org.norsator.symmetric.service.impl.RegistrationService;
import org.norsator.vaadin.ui.common.Label;

import com.norsator.symmetric.console.ui.common.ConsoleController;

@SuppressWarnings("serial")
public class RemoteNodeSetupScreen extends AbstractNodeWizardStep implements WizardScreen 
{    
    private static final long serialVersionUID = 1L;
    
    /**
     * Current pre-auth selections; the value listeners write them and getFinishStep reads them.
     */
    NodeGroup nodeGroup;
    String externalId = "";
    boolean sendInitialLoad = false;
    /**
     * Shared by checkExternalId and isValidExternalId to explain why finish is disabled; hidden
     * until a problem is found.
     */
    private Span warningLabel;
    
    VerticalLayout mainLayout = new VerticalLayout();
    HorizontalLayout urlLayout = new HorizontalLayout();
        
    public RemoteNodeSetupScreen(NodeSetupDialog nodeSetupWizard, ConsoleController controller, SetupState properties) 
    {
        super(controller, "Remote Node Setup Instructions", 
            "<ol><li>Install SymmetricDS on the remote machine.</li>"
            + "<li>Open the web console for the remote machine and setup the new node.</li>"
            +"<li>When prompted during setup, use the following Registration URL:</li></ul> ", properties);
        setNodeSetupWizard(nodeSetupWizard);
        
        //get the sync url
        Collection<ISymmetricEngine> engines = controller.getSymmetricEngines();
        String syncUrl = "";
        // If several engines are registration servers, the last one iterated supplies the URL; if
        // there are none, the label stays empty.
        for (ISymmetricEngine engine : engines)
        {
            if (engine.getNodeService().isRegistrationServer())
            {
                syncUrl = engine.getParameterService().getSyncUrl();
            }
        }
        
        //add the registration url, with another layout
        Label regUrl = new Label(syncUrl);        
        regUrl.addClassName("text-copy-paste");
        urlLayout.add(regUrl);
        this.add(urlLayout);
        
        this.setHorizontalComponentAlignment(FlexComponent.Alignment.CENTER, urlLayout);
                
        IParameterService parameterService = controller.getSymmetricEngine().getParameterService();
        ISymmetricDialect dialect = controller.getSymmetricEngine().getSymmetricDialect();
        INodeService nodeService = controller.getSymmetricEngine().getNodeService();
        // Captured once, so the auto registration click records the user who opened the screen.
        final String userId = controller.getConsoleUser().getUserId();
        
        //layout for reg settings section
        FormLayout regLayout = new FormLayout();
        
        // Created up front because both the already-enabled branch and the button's click handler
        // display it.
        Span autoRegSpan = new Span("Auto registration is enabled, nodes will register automatically.");
        autoRegSpan.setSizeUndefined();
        
        // Any other registration method adds nothing to regLayout, leaving only the URL and the
        // hidden warning.
        if (parameterService.getString("console.registration.method").equals("wait-accept")) {
            if (!parameterService.is("auto.registration")) {
                Button autoRegister = new Button("Turn On Auto Registration");
                regLayout.add(autoRegister);
                // The intersection cast with Serializable makes the lambda serializable along with
                // the component. A click saves auto.registration as true and replaces the button
                // with the confirmation text.
                autoRegister.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) event -> {
                    parameterService.saveParameter("auto.registration", Boolean.TRUE, userId);
                    regLayout.removeAll();
                    regLayout.add(autoRegSpan);
                });
            } else {
                regLayout.add(autoRegSpan);
            }
        } else if (parameterService.getString("console.registration.method").equals("pre-auth")) {
            // Node groups are read through a ConfigurationService built here from the current
            // engine's parameter service, dialect and node service.
            ConfigurationService config = new ConfigurationService(parameterService, dialect, nodeService);
            List<NodeGroup> nodeGroups = config.getNodeGroups();       
            Select<NodeGroup> nodeGroupSelect = new Select<>(nodeGroups.toArray(new NodeGroup[nodeGroups.size()]));
            nodeGroupSelect.setLabel("Node Group:");
            nodeGroupSelect.setWidth("10em");
            // The first group is preselected and copied into nodeGroup, so getFinishStep has a
            // group even if the user never changes the select.
            nodeGroupSelect.setValue(nodeGroups.get(0));
            nodeGroup = nodeGroups.get(0);
            nodeGroupSelect.setEmptySelectionAllowed(false);
            regLayout.add(nodeGroupSelect);
            // Changing the group reruns the external ID check, so the finish button and the
            // warning match the current entry.
            nodeGroupSelect.addValueChangeListener((HasValue.ValueChangeListener<AbstractField.ComponentValueChangeEvent<Select<NodeGroup>, NodeGroup>> & Serializable) event -> {
                nodeGroup = event.getValue();
                checkExternalId(externalId, parameterService);
            });
            
            TextField extId = new TextField("External Id:");
            extId.setWidth("10em");
            regLayout.add(extId);
            // Each value change stores the new ID and reruns validation, which toggles the finish
            // button.
            extId.addValueChangeListener((HasValue.ValueChangeListener<AbstractField.ComponentValueChangeEvent<TextField, String>> & Serializable) event -> {
                externalId = event.getValue();
                checkExternalId(externalId, parameterService);
            });
            
            Checkbox initialLoad = new Checkbox("Send Initial Load");
            initialLoad.addValueChangeListener((HasValue.ValueChangeListener<AbstractField.ComponentValueChangeEvent<Checkbox, Boolean>> & Serializable) event -> {
                sendInitialLoad = event.getValue();
            });
            regLayout.add(initialLoad);
        }
        
        //add reg settings layout to main layout
        mainLayout.add(regLayout);
        mainLayout.setMargin(true);
        
        this.warningLabel = new Span();
        warningLabel.setClassName("warningLabel");
        warningLabel.setVisible(false);
        mainLayout.add(warningLabel);
        
        this.add(mainLayout);
        this.setHorizontalComponentAlignment(FlexComponent.Alignment.START, mainLayout);
    }
    
    /**
     * When external.id.is.unique.enabled is "true", every known node is scanned first. A clash
     * disables finish, shows the in-use warning and returns before the format check. Otherwise the
     * result of isValidExternalId alone sets the finish button.
     */
    public void checkExternalId(String externalId, IParameterService parameterService) {
        boolean isEnabled = false;
        
        if (parameterService.getString("external.id.is.unique.enabled").equals("true")) {
            List<Node> nodes = controller.getSymmetricEngine().getNodeService().findAllNodes();
            for (Node n : nodes)
            {
                // The comparison is exact and case-sensitive, so "Store1" does not clash with an
                // existing "store1".
                if (n.getExternalId().equals(externalId))
                {
                    super.properties.getWizard().finishButton.setEnabled(false);
                    warningLabel.setText("External ID is already in use. Please choose a new ID.");
                    warningLabel.setVisible(true);
                    return;
                }
            }
            
            isEnabled = isValidExternalId(externalId);
        } else {
            isEnabled = isValidExternalId(externalId);
        }
        super.properties.getWizard().finishButton.setEnabled(isEnabled);
    }
    
    /**
     * Returns whether the ID is usable and sets warningLabel to match. An empty or whitespace-only
     * ID returns false with the warning hidden, so finish is disabled without a message. A space
     * or any of < > [ ] { } | ^ % \ ~ ` # & shows the invalid-character warning. For example,
     * "store-01" passes, "store 01" and "a#b" fail, and "a\tb" passes because only the space
     * character is checked.
     */
    public boolean isValidExternalId(String externalId)
    {
        if (externalId.equals("") || externalId.matches("^\\s*$")) {
            warningLabel.setVisible(false);
            return false;
        } else if (externalId.contains(" ") || externalId.contains("<") || externalId.contains(">")
                || externalId.contains("[") || externalId.contains("]") || externalId.contains("{") || externalId.contains("}")
                || externalId.contains("|") || externalId.contains("^") || externalId.contains("%") || externalId.contains("\\")
                || externalId.contains("~") || externalId.contains("`") || externalId.contains("#") || externalId.contains("&")){
            warningLabel.setText("External ID contains invalid character(s) and/or whitespace.");
            warningLabel.setVisible(true);
            return false;
        } else {
            warningLabel.setVisible(false);
            return true;
        }        
    }

    /**
     * No screen follows; finishing goes through getFinishStep.
     */
    @Override
    public WizardScreen getNextStep() 
    {
        return null; 
        
    }
    
    @Override
    public WizardScreen getFinishStep()
    {
        // Only pre-auth opens a registration; in the other modes finishing just closes the wizard.
        if (controller.getSymmetricEngine().getParameterService().getString("console.registration.method").equals("pre-auth")) {
            RegistrationService reg = new RegistrationService(controller.getSymmetricEngine());
            // Registration is opened for the string form of the selected group together with the
            // entered external ID.
            reg.openRegistration(nodeGroup.toString(), externalId);
            if (sendInitialLoad) {
                NodeService nodeService = new NodeService(controller.getSymmetricEngine());
                // The initial load is flagged only when the checkbox was ticked; the external ID
                // is the key passed.
                nodeService.setInitialLoadEnabled(externalId, sendInitialLoad, false, -1, "registration");        
            }
        }
               
        properties.closeWizard();
        
        return null;
    }

    @Override
    public boolean isSkippable()
    {
        return false;
    }

    @Override
    public boolean isValid()
    {
        return false;
    }

    @Override
    public boolean isReadOnly()
    {
        // Editable only in pre-auth, the one mode that adds input fields.
        if (controller.getSymmetricEngine().getParameterService().getString("console.registration.method").equals("pre-auth")) {
            return false;
        } else {
            return true;
        }
    }
}
