/*
 * Builds a wizard screen where the operator either opens registration for one specific node (node
 * group, external ID and, for some groups, a sync URL) or turns on automatic registration for any
 * node. The node group choices are the groups linked to the local node's group in either
 * direction, and groups the local group pushes to also need a sync URL. The two radio groups
 * behave as one choice: each clears the other and switches between the form with the Next button
 * and the Finish button. next() checks both binders and stores the choices in the wizard context
 * before moving to the schedule screen, while finish() turns on the auto.registration parameter.
 */
package com.norsator.symmetric.console.ui.wizard.db;

import com.norsator.symmetric.console.ui.common.IUIController;
import com.norsator.symmetric.console.ui.wizard.IWizardScreen;
import com.vaadin.flow.component.formlayout.FormLayout;
import com.vaadin.flow.component.radiobutton.RadioButtonGroup;
import com.vaadin.flow.component.select.Select;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.data.binder.Binder;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.norsator.symmetric.model.NodeGroupLink;
import org.norsator.symmetric.model.NodeGroupLinkAction;

public class OpenRegistrationScreen extends AbstractWizardScreen implements IWizardScreen {

    private static final long serialVersionUID = 1L;

    /**
     * Target groups of links from the local group whose data event action is P; the sync URL field
     * is shown only when one of these groups is selected.
     */
    private Set<String> nodeGroupsPushedTo;

    private Select<String> nodeGroupField;

    private TextField externalIdField;

    private TextField syncUrlField;

    private FormLayout.FormItem syncUrlFormItem;

    private Binder<String> externalIdBinder;

    private Binder<String> syncUrlBinder;

    private RadioButtonGroup<String> anyNodeButton;

    public OpenRegistrationScreen(final ConnectDatabaseWizard connectDatabaseWizard,
            IUIController controller, WizardContext properties) {
        super(controller, "Open Registration for Node", null, properties);
        setConnectDatabaseWizard(connectDatabaseWizard);

        // One-item radio group, paired with anyNodeButton below so the two act like a single
        // two-option choice.
        RadioButtonGroup<String> specificNodeButton = new RadioButtonGroup<>();
        specificNodeButton.setItems(controller.getMessage("Allow specific node to register"));
        add(specificNodeButton);

        FormLayout layout = new FormLayout();
        layout.setResponsiveSteps(
                new FormLayout.ResponsiveStep("0", 1, FormLayout.ResponsiveStep.LabelsPosition.ASIDE));

        // Group of this engine's own node identity, matched against both ends of each group link
        // below.
        String currentGroupId = controller.getSymmetricEngine().getNodeService().findIdentity()
.getNodeGroupId();
        List<String> nodeGroups = new ArrayList<>();
        nodeGroupsPushedTo = new HashSet<>();
        // Example: with local group A and links A->B (push) and C->A, nodeGroups becomes [B, C]
        // and nodeGroupsPushedTo becomes {B}; the contains checks stop a group linked twice from
        // being listed twice.
        for (NodeGroupLink link : controller.getSymmetricEngine().getConfigurationService()
                .getNodeGroupLinks(true)) {
            String sourceGroup = link.getSourceNodeGroupId();
            String targetGroup = link.getTargetNodeGroupId();
            if (currentGroupId.equals(sourceGroup)) {
                if (!nodeGroups.contains(targetGroup)) {
                    nodeGroups.add(targetGroup);
                }
                if (link.getDataEventAction().equals(NodeGroupLinkAction.P)) {
                    nodeGroupsPushedTo.add(targetGroup);
                }
            } else if (currentGroupId.equals(targetGroup) && !nodeGroups.contains(sourceGroup)) {
                nodeGroups.add(sourceGroup);
            }
        }
        // A null comparator sorts by String's natural order, so the preselection below picks the
        // alphabetically first group.
        nodeGroups.sort(null);
        nodeGroupField = new Select<>();
        nodeGroupField.setItems(nodeGroups);
        nodeGroupField.setWidth("14em");
        layout.addFormItem(nodeGroupField, controller.getMessage("Node Group:"));

        externalIdField = new TextField();
        externalIdField.setWidth("14em");
        layout.addFormItem(externalIdField, controller.getMessage("External ID:"));

        externalIdBinder = new Binder<>();
        // This binder has no bean, so it only validates; next() reads the value straight from the
        // field.
        externalIdBinder.forField(externalIdField)
        .withValidator(new ExternalIdValidator(controller.getSymmetricEngine()))
        .bind(id -> id, (id, newId) -> id = newId);

        syncUrlField = new TextField();
        syncUrlField.setWidth("24em");
        syncUrlFormItem = layout.addFormItem(syncUrlField, controller.getMessage("Sync URL:"));

        syncUrlBinder = new Binder<>();
        // A hidden field always passes, so a cleared, hidden URL never blocks next(); when shown,
        // any string that java.net.URL accepts passes, which requires a known protocol such as
        // http.
        syncUrlBinder.forField(syncUrlField).withValidator((String value) -> {
            if (!syncUrlFormItem.isVisible()) {
                return true;
            } else {
                try {
                    new URL(value);
                    return true;
                } catch (MalformedURLException e) {
                    return false;
                }
            }
        }, controller.getMessage("Please enter a valid URL."))
        .bind(url -> url, (url, newUrl) -> url = newUrl);

        // Hiding also clears the field, so a URL typed for an earlier group does not linger.
        nodeGroupField.addValueChangeListener(event -> {
            if (nodeGroupsPushedTo.contains(event.getValue())) {
                syncUrlFormItem.setVisible(true);
            } else {
                syncUrlFormItem.setVisible(false);
                syncUrlField.clear();
            }
        });
        // This preselection fires the listener above, which sets the sync URL field's visibility.
        // With no linked group nothing is preselected and the sync URL field is hidden.
        if (nodeGroups.isEmpty()) {
            syncUrlFormItem.setVisible(false);
        } else {
            nodeGroupField.setValue(nodeGroups.iterator().next());
        }

        add(layout);

        anyNodeButton = new RadioButtonGroup<>();
        anyNodeButton.setItems(controller.getMessage("Allow any node to automatically register"));
        add(anyNodeButton);

        // Each listener clears the other group, and that clear fires a null-valued event; the null
        // check ignores it, so the visibility just set is not flipped back.
        specificNodeButton.addValueChangeListener(event -> {
            if (event.getValue() != null) {
                anyNodeButton.clear();
                layout.setVisible(true);
                getConnectDatabaseWizard().nextButton.setVisible(true);
                getConnectDatabaseWizard().finishButton.setVisible(false);
            }
        });
        anyNodeButton.addValueChangeListener(event -> {
            if (event.getValue() != null) {
                specificNodeButton.clear();
                layout.setVisible(false);
                getConnectDatabaseWizard().nextButton.setVisible(false);
                getConnectDatabaseWizard().finishButton.setVisible(true);
            }
        });

        // The starting choice follows the current auto.registration parameter; setting the value
        // runs the matching listener above, which sets the form and button visibility.
        if (controller.getSymmetricEngine().getParameterService().is("auto.registration")) {
            anyNodeButton.setValue(controller.getMessage("Allow any node to automatically register"));
        } else {
            specificNodeButton.setValue(controller.getMessage("Allow specific node to register"));
        }
    }

    @Override
    public IWizardScreen next() {
        // The single & evaluates both validations, so both fields show their errors at once; if
        // either fails, null is returned and no next screen is built.
        if (externalIdBinder.validate().isOk() & syncUrlBinder.validate().isOk()) {
            // Choosing a specific node while auto registration is on only records in the context
            // that it should be turned off; the parameter itself is not changed here.
            if (controller.getSymmetricEngine().getParameterService().is("auto.registration")) {
                wizardContext.setAutoRegister(false);
            }
            wizardContext.setRegistrationNodeGroup(nodeGroupField.getValue());
            wizardContext.setRegistrationExternalId(externalIdField.getValue());
            // The URL is stored only for a pushed-to group, the only case where the field is shown
            // and can hold a value.
            if (syncUrlFormItem.isVisible()) {
                wizardContext.setRegistrationSyncUrl(syncUrlField.getValue());
            }
            return new ScheduleRegistrationScreen(getConnectDatabaseWizard(), controller,
                    wizardContext);
        } else {
            return null;
        }
    }

    @Override
    public IWizardScreen finish() {
        // The parameter is saved as true, under the console user's ID, only when it is not already
        // on; the context is closed either way.
        if (!controller.getSymmetricEngine().getParameterService().is("auto.registration")) {
            controller.getSymmetricEngine().getParameterService().saveParameter(
                    "auto.registration", true,
                    controller.getConsoleUser().getUserId());
        }
        wizardContext.close();
        return null;
    }

    @Override
    public boolean isNextVisible() {
        // Next and Finish visibility are opposite, both following auto.registration, the same
        // parameter that picks the constructor's preselected option.
        return !controller.getSymmetricEngine().getParameterService().is("auto.registration");
    }

    @Override
    public boolean isFinishVisible() {
        return controller.getSymmetricEngine().getParameterService().is("auto.registration");
    }

    @Override
    public boolean isFinishEnabled() {
        return true;
    }
}
