/*
 * Builds a wizard step that sets the "group.id" property of the wizard context. Candidate group
 * ids come from getPossibleNodeGroups, which tries the selected profile, then the registration
 * server's info endpoint, then an imported configuration. The constructor picks the controls from
 * that list: radio buttons on first initialization, otherwise a choose-or-enter toggle over a
 * select and a text field, or a text field alone when there are no candidates. next() calls
 * updateProperties to copy the value from whichever control is in use, and it moves on to
 * ChooseExternalIdScreen only when group.id is then non-blank.
 */
package com.norsator.symmetric.console.ui.wizard.db;

import com.norsator.symmetric.console.ui.common.IUIController;
import com.norsator.symmetric.console.ui.wizard.IWizardScreen;
import com.vaadin.flow.component.ItemLabelGenerator;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.radiobutton.RadioButtonGroup;
import com.vaadin.flow.component.radiobutton.RadioGroupVariant;
import com.vaadin.flow.component.select.Select;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.component.upload.Upload;
import com.vaadin.flow.data.binder.Binder;
import com.vaadin.flow.data.binder.Setter;
import com.vaadin.flow.function.SerializablePredicate;
import com.vaadin.flow.function.ValueProvider;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;
import org.norsator.symmetric.ClientSymmetricEngine;
import org.norsator.symmetric.model.Node;
import org.norsator.symmetric.model.NodeGroup;
import org.norsator.symmetric.transport.http.HttpConnection;

/**
 * Screen for choosing the node group identifier in use with this database. On first initialization the known node groups are
 * offered as radio buttons; otherwise the user can either pick an existing node group from a select list or enter a new one.
 */
public class ChooseNodeGroupScreen extends AbstractWizardScreen implements IWizardScreen {
        
    private static final long serialVersionUID = 1L;
    
    /**
     * Filled only when the controller has an engine; when it stays null, the select shows bare
     * group ids without database names.
     */
    private List<Node> allNodes;
    
    /**
     * Created only after the first initialization when there are candidate groups.
     */
    private Select<String> nodeGroupSelect;
    
    /**
     * Created only on first initialization when there are candidate groups.
     */
    private RadioButtonGroup<String> nodeGroupRadioButtons;
    
    /**
     * Created whenever the select would be or when there are no candidates; it is visible from the
     * start only in the no-candidates case.
     */
    private TextField nodeGroupField;
    
    /**
     * Built together with nodeGroupField; updateProperties relies on it being non-null whenever
     * nodeGroupField is.
     */
    private Binder<String> binder;
           
    public ChooseNodeGroupScreen(ConnectDatabaseWizard connectDatabaseWizard, IUIController controller, WizardContext wizardContext) {
        super(controller, "Choose Node Group", "Each node belongs to a node group.  Configuration is done at the level of node group, "
                + "and all nodes in the group will have the same synchronization behavior.", wizardContext);

        setConnectDatabaseWizard(connectDatabaseWizard);
            
        if (controller.getSymmetricEngine() != null) {
            allNodes = controller.getSymmetricEngine().getNodeService().findAllNodes();
        }

        Span span = new Span();
        add(span);
        
        // The list is fetched once here, so this branch and the one below see the same candidates.
        List<String> nodeGroupIds = getPossibleNodeGroups();
        String group = wizardContext.getProperty("group.id");
        if (!nodeGroupIds.isEmpty()) {
            if (wizardContext.isFirstInitialization()) {
                nodeGroupRadioButtons = new RadioButtonGroup<>();
                nodeGroupRadioButtons.setLabel(message("The %s database belongs to which group?", getDatabaseNameOrPlatform()));
                nodeGroupRadioButtons.addThemeVariants(RadioGroupVariant.LUMO_VERTICAL);
                nodeGroupRadioButtons.setItems(nodeGroupIds);
                // The stored group wins only when it is a listed candidate; otherwise the
                // profile's default group is used, and without a profile the alphabetically first
                // id.
                if (StringUtils.isNotBlank(group) && nodeGroupIds.contains(group)) {
                    nodeGroupRadioButtons.setValue(group);
                } else if (wizardContext.getSelectedProfile() != null) {
                    nodeGroupRadioButtons.setValue(wizardContext.getSelectedProfile().getDefaultGroupId());
                } else {
                    nodeGroupRadioButtons.setValue(nodeGroupIds.get(0));
                }
                addAndExpand(nodeGroupRadioButtons);
            } else {
                RadioButtonGroup<String> nodeGroupOptions = new RadioButtonGroup<>();
                nodeGroupOptions.addThemeVariants(RadioGroupVariant.LUMO_VERTICAL);
                nodeGroupOptions.setItems(message("Choose Node Group"), message("Enter A New Node Group"));
                nodeGroupOptions.setValue(message("Choose Node Group"));
                // The lambda reads nodeGroupField and nodeGroupSelect when an event fires, after
                // the constructor has set both, because this branch also satisfies the condition
                // that creates the text field below.
                nodeGroupOptions.addValueChangeListener(event -> {
                    boolean newNodeGroup = event.getValue().equals(message("Enter A New Node Group"));
                    nodeGroupField.setVisible(newNodeGroup);
                    nodeGroupSelect.setVisible(!newNodeGroup);
                });
                add(nodeGroupOptions);
                
                nodeGroupSelect = new Select<>();
                nodeGroupSelect.setItems(nodeGroupIds);
                nodeGroupSelect.setLabel(message("Node Group"));
                nodeGroupSelect.setEmptySelectionAllowed(false);
                nodeGroupSelect.setWidth("20em");
                // Unlike the radio buttons, any non-blank stored group is applied here without
                // checking that it is in the list.
                if (StringUtils.isNotBlank(group)) {
                    nodeGroupSelect.setValue(group);
                } else {
                    nodeGroupSelect.setValue(nodeGroupIds.get(0));
                }
                // Labels each id with the database name of the first node in allNodes that belongs
                // to that group.
                nodeGroupSelect.setItemLabelGenerator((ItemLabelGenerator<String> & Serializable)item -> {
                    String database = null;
                    if (allNodes != null) {
                        for (Node node : allNodes) {
                            if (item.equals(node.getNodeGroupId())) {
                                database = node.getDatabaseName();
                                break;
                            }
                        }
                    
                        // For item "store" and database "pos" the label is "store (pos)". For item
                        // "store-db" and database "Store" it stays "store-db", because the
                        // case-insensitive check finds the name already there.
                        if (database != null &&
                                !item.toLowerCase().contains(database.toLowerCase())) {
                            return item + " (" + database + ")";
                        } else {
                            return item;
                        }
                    } else {
                        return item;
                    }
                });
                
                addAndExpand(nodeGroupSelect);                
            }
        }
        
        // A text field exists in every case except first initialization with candidates, where the
        // radio buttons are the only input.
        if (!wizardContext.isFirstInitialization() || nodeGroupIds.isEmpty()) {
            nodeGroupField = new TextField(message(nodeGroupIds.isEmpty() ?
                    "Enter A New Node Group" : "Node Group"));
            nodeGroupField.setWidth("20em");
            // It is shown at once only when there is nothing to choose; otherwise the "Enter A New
            // Node Group" option reveals it.
            nodeGroupField.setVisible(nodeGroupIds.isEmpty());
            
            binder = new Binder<>();
            binder.forField(nodeGroupField).withValidator(new SerializablePredicate<String>() {

                private static final long serialVersionUID = 1L;

                @Override
                public boolean test(String t) {
                    // Compares against the field's empty value, so only a completely empty entry
                    // fails; whitespace passes.
                    return !t.equals(nodeGroupField.getEmptyValue());
                }
                
            }, controller.getMessage("%s is required.", "Node Group")).bind(new ValueProvider<String, String>(){
                @Override
                public String apply(String t) {
                    return t;
                }                
            }, new Setter<String, String>() {
                @Override
                public void accept(String t, String u) {
                    t = u;                                      
                }                
            }); 
            
            addAndExpand(nodeGroupField);
        }
    }
    
    /**
     * Override superclass so we can focus on the proper field.
     */
    public void show(Button nextButton, Button lastButton, Button finishButton, Upload upload) {        
        super.show(nextButton, lastButton, finishButton, upload);
        
        // The select is tried first because, when it exists, the text field starts hidden.
        if (nodeGroupSelect != null) {
            nodeGroupSelect.focus();
        } else if (nodeGroupField != null) {
            nodeGroupField.focus();
        }        
    }
        
    @Override
    public boolean isFinishVisible() {
        return false;
    }
    
    protected void updateProperties() {
        String group = null;
        // A visible text field takes priority but counts only if it passes validation. The select
        // is hidden whenever the field is visible, so an empty field leaves group null in this
        // case.
        if (nodeGroupField != null && nodeGroupField.isVisible() && binder.validate().isOk()) {
            group = nodeGroupField.getValue();
        } else if (nodeGroupSelect != null && nodeGroupSelect.isVisible()) {
            group = nodeGroupSelect.getValue();
        } else if (nodeGroupRadioButtons != null) {
            group = nodeGroupRadioButtons.getValue();            
        }
        // A null group leaves any earlier group.id in place, so next() can still advance using
        // that older value.
        if (group != null) {
            wizardContext.setProperty("group.id", group);
        }
    }

    public List<String> getPossibleNodeGroups() {
        List<String> nodeGroups = new ArrayList<>();
        // When a profile is selected, its group ids are used as they are and the registration
        // server is never contacted.
        if (wizardContext.getSelectedProfile() != null) {
            nodeGroups = wizardContext.getSelectedProfile().getGroupIds();
        } else if (StringUtils.isNotBlank(wizardContext.getProperty("registration.url"))) {
            String url = wizardContext.getProperty("registration.url") + "/info";
            try (HttpConnection connection = controller.getHttpConnection(url)) {                
                Properties properties = new Properties();
                try (InputStream is = connection.getInputStream()) {
                    properties.load(is);
                }
                String nodeGroupIds = properties.getProperty("group.ids", "");
                if (nodeGroupIds != null && !nodeGroupIds.equals("")) {
                    // A value such as "corp,store" yields "corp" and "store"; entries are not
                    // trimmed, and a missing key defaults to "", which adds nothing.
                    for (String id : nodeGroupIds.split(",")) {
                        nodeGroups.add(id);
                    }
                }    
            } catch (IOException e) {
                // Lookup failures are only logged, so the screen falls back to the empty list and
                // shows just the text field.
                log.info("Error while attempting to lookup node groups from: " + url + ". " + e.getMessage());
            } catch (Exception e) {
                log.warn(e.getMessage(), e);
            }
        } else if (getConnectDatabaseWizard().isImported()) {
            // A temporary engine built from the wizard context reads the configured node groups,
            // and it is destroyed in the finally block even if the read throws.
            ClientSymmetricEngine engine = new ClientSymmetricEngine(wizardContext, false);
            try {
                List<NodeGroup> groups = engine.getConfigurationService().getNodeGroups();
                for (NodeGroup group : groups) {
                    nodeGroups.add(group.getNodeGroupId());
                }
            } finally {
                engine.destroy();
            }
        }
        // Sorting in natural String order also decides which id is "first" for the default
        // selections in the constructor.
        Collections.sort(nodeGroups);
        return nodeGroups;
    }
        
    @Override
    public IWizardScreen next() {
        updateProperties();
        // The check uses the stored property rather than the control's value, so a group saved by
        // an earlier visit also lets the wizard advance.
        if (StringUtils.isNotBlank(wizardContext.getProperty("group.id"))) {
            return new ChooseExternalIdScreen(getConnectDatabaseWizard(), controller, wizardContext);
        } else {
            return null;
        }
    }
}
