/*
 * Wizard step that picks the node group the new node will join and stores it under "group.id".
 * Candidate groups come from the registration server's /info response when a registration URL is
 * set, or from a temporary engine built on the setup properties when the setup was imported, and
 * they are offered in a select. When none are found, a text field takes a new group name instead.
 * When the wizard came from a design screen both controls exist and a radio group switches which
 * one is shown. saveNodeGroup reads whichever control is visible, and getNextStep moves on to
 * ChooseExternalIdScreen only once a group is set.
 */
package com.norsator.symmetric.console.impl;

import com.norsator.symmetric.console.ui.common.ConsoleController;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.radiobutton.RadioButtonGroup;
import com.vaadin.flow.component.radiobutton.RadioGroupVariant;
import com.vaadin.flow.component.select.Select;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.data.binder.Binder;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;
import org.norsator.symmetric.ClientSymmetricEngine;
import org.norsator.symmetric.model.NodeGroup;
import org.norsator.symmetric.transport.http.HttpConnection;

public class ChooseNodeGroupScreen extends AbstractNodeWizardStep implements WizardScreen {

    private static final long serialVersionUID = 1L;

    private Select<String> nodeGroupSelect;

    private TextField newGroupField;

    private Binder<String> newGroupBinder;

    public ChooseNodeGroupScreen(NodeSetupDialog nodeSetupWizard, ConsoleController controller,
    		SetupState properties) {
        super(controller, "Choose Node Group", "Each node belongs to a node group.  Configuration "
                + "is done at the level of node group, and all nodes in the "
                + "group will have the same synchronization behavior.", properties);

        // Must come before listNodeGroupIds, which may call getNodeSetupWizard() to check whether
        // the setup was imported.
        setNodeSetupWizard(nodeSetupWizard);

        add(new Span());

        List<String> nodeGroupIds = listNodeGroupIds();
        String group = properties.getProperty("group.id");

        boolean fromDesign = properties.getDesignScreen() != null;

        if (nodeGroupIds.size() > 0) {

            if (fromDesign) {
                RadioButtonGroup<String> nodeGroupOptions = new RadioButtonGroup<>();
                nodeGroupOptions.addThemeVariants(RadioGroupVariant.LUMO_VERTICAL);
                nodeGroupOptions.setItems(getMessage("Choose Node Group"), getMessage("Enter A New Node Group"));
                nodeGroupOptions.setValue(getMessage("Choose Node Group"));

                // Shows exactly one of the two controls; the listener uses newGroupField, which
                // design mode always creates further down in this constructor.
                nodeGroupOptions.addValueChangeListener(e -> {
                    boolean newNodeGroup = e.getValue().equals(getMessage("Enter A New Node Group"));
                    newGroupField.setVisible(newNodeGroup);
                    nodeGroupSelect.setVisible(!newNodeGroup);
                });
                add(nodeGroupOptions);
            }

            nodeGroupSelect = new Select<>(nodeGroupIds.toArray(new String[nodeGroupIds.size()]));
            nodeGroupSelect.setLabel(getMessage(fromDesign ? "Node Group" : "Choose Node Group"));
            nodeGroupSelect.setEmptySelectionAllowed(false);
            nodeGroupSelect.setWidth("15em");
            // Preselects the previously saved group, otherwise the first group in sorted order.
            if (StringUtils.isNotBlank(group)) {
                nodeGroupSelect.setValue(group);
            } else if (nodeGroupIds.size() > 0) {
                nodeGroupSelect.setValue(nodeGroupIds.get(0));
            }
            addAndExpand(nodeGroupSelect);
        }

        // The text field is created when no groups were found or when in design mode.
        if (nodeGroupIds.size() == 0 || fromDesign) {
            newGroupField = new TextField(getMessage(fromDesign && nodeGroupIds.isEmpty() ? "Enter A New Node Group" : "Node Group"));
            // In design mode with groups found, the field starts hidden until "Enter A New Node Group" is chosen.
            newGroupField.setVisible(!fromDesign || nodeGroupIds.isEmpty());
            // A saved group is copied into the field only outside design mode, where the field is
            // the only control.
            if (StringUtils.isNotBlank(group) && !fromDesign) {
                newGroupField.setValue(group);
            }

            // This binder only checks that the field is non-empty; its setter writes nothing back.
            newGroupBinder = new Binder<>();
            newGroupBinder.forField(newGroupField)
                          .withValidator(value -> !value.equals(newGroupField.getEmptyValue()),
                                         controller.getMessage("%s is required.", "Node Group"))
                          .bind(value -> value, (value, newValue) -> { value = newValue; });

            addAndExpand(newGroupField);
        }
    }
    
    @Override
    public void configureButtons(Button nextButton, Button lastButton, Button finishButton) {
        super.configureButtons(nextButton, lastButton, finishButton);
        // Focuses the select when it exists, since it is then the control shown first; otherwise
        // the text field.
        if (nodeGroupSelect != null) {
            nodeGroupSelect.focus();
        } else if (newGroupField != null) {
            newGroupField.focus();
        }
    }

    @Override
    public boolean isTitleVisible() {
        saveNodeGroup();
        return true;
    }

    @Override
    public boolean isEnabled() {
        return false;
    }

    protected void saveNodeGroup() {
        String group = null;
        // A visible new-group field wins only when it is non-empty; otherwise a visible select
        // supplies the value, and visibility decides between them in design mode where both exist.
        // If neither gives a value, for example an empty field with no select, group.id keeps what
        // it held before.
        if (newGroupField != null && newGroupField.isVisible()
                && newGroupBinder.validate().isOk()) {
            group = newGroupField.getValue();
        } else if (nodeGroupSelect != null && nodeGroupSelect.isVisible()) {
            group = nodeGroupSelect.getValue();
        }

        if (group != null) {
            properties.setProperty("group.id", group);
        }
    }

    public List<String> listNodeGroupIds() {
        List<String> nodeGroups = new ArrayList<String>();
        // An empty or failed lookup returns an empty list, which makes the constructor show the
        // text field.
        if (StringUtils.isNotBlank(properties.getProperty("registration.url"))) {
            String url = properties.getProperty("registration.url") + "/info";
            try {
                try (HttpConnection connection = controller.getHttpConnection(url)) {
                    // Shadows the setup-state field: inside this block properties is the
                    // downloaded response parsed as a Java properties file.
                    Properties properties = new Properties();
                    try (InputStream is = connection.getInputStream()) {
                        properties.load(is);
                    }
                    String nodeGroupIds = properties.getProperty("group.ids", "");
                    if (nodeGroupIds != null && !nodeGroupIds.equals("")) {
                        // Splits on commas without trimming, so 'store,corp' gives store and corp,
                        // which the sort below turns into corp, store.
                        for (String id : nodeGroupIds.split(",")) {
                            nodeGroups.add(id);
                        }
                    }
                }
            } catch (IOException e) {
                log.info("Error while attempting to lookup node groups from: " + url + ". "
                        + e.getMessage());
            } catch (Exception e) {
                log.warn(e.getMessage(), e);
            }
        } else if (getNodeSetupWizard().isImported()) {
            // A short-lived engine over the setup properties, destroyed in finally even if reading
            // the groups throws.
            ClientSymmetricEngine engine = new ClientSymmetricEngine(properties, false);
            try {
                List<NodeGroup> groups = engine.getConfigurationService().getNodeGroups();
                for (NodeGroup group : groups) {
                    nodeGroups.add(group.getNodeGroupId());
                }
            } finally {
                engine.destroy();
            }
        }

        // A null comparator sorts the group IDs in natural String order.
        nodeGroups.sort(null);
        return nodeGroups;
    }

    @Override
    public WizardScreen getNextStep() {
        saveNodeGroup();
        // Checks the stored property rather than the controls, so a group saved earlier still lets
        // the wizard advance; null keeps the wizard on this step.
        if (StringUtils.isNotBlank(properties.getProperty("group.id"))) {
            return new ChooseExternalIdScreen(controller, properties);
        } else {
            return null;
        }
    }

}
