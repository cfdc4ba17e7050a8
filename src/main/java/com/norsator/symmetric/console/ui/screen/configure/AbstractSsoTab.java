/*
 * Base Vaadin tab for screens that edit SSO-related parameters, with a selector that chooses which
 * scope is read and saved. The scope is this node only, all nodes, or one node group, and groups
 * are offered only on a registration server. Choosing a target sets selectedTarget and calls
 * refresh, which rebuilds the selector if needed and then asks the subclass to reload its fields
 * through refreshParameters. getTypedProperties and saveParameters turn selectedTarget into a
 * parameter scope, so they expect refreshTargetList to have set selectedTarget and externalID. A
 * nested dialog edits a comma-separated list of group==role pairs kept in a TextArea, loading it
 * into grid rows on open and writing only complete rows back on apply.
 */
package com.norsator.symmetric.console.ui.screen.configure;

import com.norsator.symmetric.console.model.ConsoleEvent;
import com.norsator.symmetric.console.ui.common.IUIController;
import com.norsator.symmetric.console.ui.common.UIDialog;
import com.vaadin.flow.component.AbstractField;
import com.vaadin.flow.component.BlurNotifier;
import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.HasValue;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.dialog.Dialog;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.select.Select;
import com.vaadin.flow.component.textfield.TextArea;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.data.binder.Binder;
import com.vaadin.flow.data.selection.SelectionListener;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.norsator.properties.TypedProperties;
import org.norsator.symmetric.io.data.CsvUtils;
import org.norsator.symmetric.model.NodeGroup;
import org.norsator.symmetric.service.IConfigurationService;
import org.norsator.symmetric.service.INodeService;
import org.norsator.symmetric.service.IParameterService;
import org.norsator.vaadin.ui.common.CommonUiUtils;

public abstract class AbstractSsoTab extends VerticalLayout {

    private static final long serialVersionUID = 1L;

    protected IUIController controller;

    protected IParameterService parameterService;

    protected Select<String> targetsList;

    /**
     * Holds externalID, all or a node group id, and is compared with equals to decide which
     * parameter scope is used.
     */
    protected String selectedTarget;

    /**
     * Holds the label "<external id> only" shown in the selector, not the raw external id, and is
     * compared against getExternalId() + " only" to notice a changed id.
     */
    protected String externalID;

    /**
     * The localized "All" label, used both as a selector item and as the value that selects the
     * ALL/ALL scope.
     */
    protected String all;

    protected TextArea roleGroupMapField = new TextArea();

    protected RoleGroupMapDialog roleGroupMapDialog;

    /**
     * Cleared by the blur listener on roleGroupMapField whenever the text area loses focus while
     * no dialog is open.
     */
    protected boolean showingRoleGroupMapDialog;

    class RoleGroupMapItem {

        private String group;

        private String role;

        public RoleGroupMapItem() {
        }

        // item has the form group==role
        public RoleGroupMapItem(String item) {
            // A limit of -1 keeps a trailing empty part, so "admins==" gives role "" rather than
            // null. Text without "==" leaves role null, and in "a==b==c" the role is "b" and the
            // rest is dropped.
            String[] splitItem = item.split("==", -1);
            group = splitItem[0];
            if (splitItem.length > 1) {
                role = splitItem[1];
            }
        }

        public String getGroup() {
            return group;
        }

        public void setGroup(String group) {
            this.group = group;
        }

        public String getRole() {
            return role;
        }

        public void setRole(String role) {
            this.role = role;
        }
        
        public boolean isValid() {
            // Both parts must be non-null and non-blank, so rows added empty by the + button and
            // half-filled rows are dropped in apply.
            return StringUtils.isNoneBlank(group, role);
        }

        @Override
        public String toString() {
            // Each item is wrapped in double quotes, e.g. group admins and role viewer give
            // "admins==viewer", so the comma-joined result is a quoted CSV list for
            // tokenizeCsvData to split again.
            return "\"" + group + "==" + role + "\"";
        }

    }
    
    class RoleGroupMapDialog extends UIDialog {
        
        private static final long serialVersionUID = 1L;
        
        private TextArea roleGroupMapField;
        private Span descriptionSpan;
        private Grid<RoleGroupMapItem> mapGrid;
        private List<RoleGroupMapItem> mapItems = new ArrayList<>();
        private Binder<RoleGroupMapItem> mapBinder;
        private TextField groupField;
        private String value;
        
        public RoleGroupMapDialog(String description, String groupName, TextArea roleGroupMapField,
                Consumer<Boolean> shortcutToggler) {
            // descriptionSpan, mapGrid, mapBinder and groupField are used below but only created
            // in addComponentsToLayout, so this constructor relies on that method having run
            // during super.
            super(AbstractSsoTab.this.controller, "Configure Role Group Map");
            this.roleGroupMapField = roleGroupMapField;
            
            setWidth("900px");
            descriptionSpan.setText(description);
            
            if (shortcutToggler != null) {
                // Passes the new opened state to the toggler each time the dialog opens or closes.
                addOpenedChangeListener((ComponentEventListener<Dialog.OpenedChangeEvent> & Serializable) e -> shortcutToggler.accept(e.isOpened()));
            }
            
            cancelButton.setVisible(true);
            
            // The current text is parsed into rows; a null value or null token array leaves the
            // grid empty.
            value = roleGroupMapField.getValue();
            if (value != null) {
                String[] mapItemArray = CsvUtils.tokenizeCsvData(value);
                if (mapItemArray != null) {
                    for (String mapItem : mapItemArray) {
                        mapItems.add(new RoleGroupMapItem(mapItem));
                    }
                }
            }
            
            // The group binding is made here rather than in addComponentsToLayout because its
            // label and required message need groupName, which only the constructor has.
            mapBinder.forField(groupField)
                     .asRequired(controller.getMessage("%s is required.", groupName))
                     .bind(RoleGroupMapItem::getGroup, RoleGroupMapItem::setGroup);
            mapGrid.getColumnByKey("group").setHeader(groupName);
            mapGrid.setItems(mapItems);
        }

        @Override
        protected void addComponentsToLayout(VerticalLayout layout) {
            
            descriptionSpan = new Span();
            descriptionSpan.setWidthFull();
            
            // Appends a blank row and resets the grid items so it shows up. The row stays invalid
            // until both group and role are set.
            Button addButton = new Button(controller.getMessage("+"), (ComponentEventListener<ClickEvent<Button>> & Serializable) event -> {
                mapItems.add(new RoleGroupMapItem());
                mapGrid.setItems(mapItems);
            });
            
            Button deleteButton = new Button(controller.getMessage("-"), (ComponentEventListener<ClickEvent<Button>> & Serializable) event -> {
                if (!mapGrid.getSelectedItems().isEmpty()) {
                    // Only the first selected item is removed.
                    mapItems.remove(mapGrid.getSelectedItems().iterator().next());
                    mapGrid.setItems(mapItems);
                    mapGrid.getEditor().save();
                }
            });
            // Enabled by the selection listener below once a row is selected.
            deleteButton.setEnabled(false);
            
            HorizontalLayout builderButtonLayout = new HorizontalLayout(addButton, deleteButton);
            builderButtonLayout.setSpacing(true);

            mapGrid = new Grid<>();
            mapGrid.setHeight("300px");
            mapGrid.setWidthFull();
            mapBinder = new Binder<>();
            mapGrid.getEditor().setBinder(mapBinder);
            
            groupField = new TextField();
            groupField.setWidthFull();

            mapGrid.addColumn(RoleGroupMapItem::getGroup).setEditorComponent(groupField).setKey("group");
            
            // Role choices are every console role id, sorted without regard to case.
            List<String> roleList = controller.getConsoleUserService()
                    .findConsoleRoles().stream()
                    .map(role -> role.getRoleId())
                    .sorted(String.CASE_INSENSITIVE_ORDER)
                    .collect(Collectors.toList());
            
            Select<String> roleField = new Select<>();
            roleField.setItems(roleList);
            roleField.setWidthFull();
        
            mapBinder.forField(roleField)
                     .asRequired(controller.getMessage("%s is required.", "Console Role ID"))
                     .bind(RoleGroupMapItem::getRole, RoleGroupMapItem::setRole);
            mapGrid.addColumn(RoleGroupMapItem::getRole)
                   .setEditorComponent(roleField)
                   .setHeader(controller.getMessage("Console Role ID"));
            
            mapGrid.addSelectionListener((SelectionListener & Serializable) event -> {
                deleteButton.setEnabled(!event.getAllSelectedItems().isEmpty());
            });
            
            for (Grid.Column<RoleGroupMapItem> column : mapGrid.getColumns()) {
                column.setResizable(true);
            }
            CommonUiUtils.configureEditor(mapGrid);
            
            layout.add(descriptionSpan, builderButtonLayout, mapGrid);
            
        }
        
        @Override
        protected boolean apply() {
            // Keeps only valid rows and joins their quoted forms with commas, e.g. two rows give
            // "a==r1","b==r2". An empty list gives an empty string.
            value = StringUtils.join(mapItems.stream()
                    .filter(item -> item.isValid())
                    .collect(Collectors.toList()), ",");

            roleGroupMapField.setValue(value);
            
            return super.apply();
        }

    }

    public AbstractSsoTab(IUIController controller) {
        this.controller = controller;
        this.parameterService = controller.getSymmetricEngine().getParameterService();
        this.all = controller.getMessage("All");

        this.targetsList = new Select<String>();
        this.targetsList.setWidth("16em");
        this.targetsList.setLabel(controller.getMessage("Target Nodes"));
        this.targetsList.setEmptySelectionAllowed(false);
        // Blank values are ignored. Otherwise the new target is stored and refresh reloads the
        // subclass fields for that scope.
        this.targetsList.addValueChangeListener((HasValue.ValueChangeListener<AbstractField.ComponentValueChangeEvent<Select<String>, String>> & java.io.Serializable) event -> {
            String selected = event.getValue();
            if (StringUtils.isNotBlank(selected)) {
                this.selectedTarget = selected;
                refresh();
            }
        });

        add(targetsList);
        
        roleGroupMapField.addBlurListener((ComponentEventListener<BlurNotifier.BlurEvent<TextArea>> & Serializable) event -> {
            // While the dialog is open, focus leaving the text area does not clear the flag.
            if (roleGroupMapDialog == null || !roleGroupMapDialog.isOpened()) {
                showingRoleGroupMapDialog = false;
            }
        });
        
    }

    protected void refresh() {
        refreshTargetList();
        refreshParameters();
    }
    
    protected void refreshTargetList() {
        // The list is rebuilt on the first call or when the external id has changed; otherwise the
        // list and the user's current choice are kept.
        String externalIdOnly = controller.getSymmetricEngine().getParameterService().getExternalId() + " only";
        if (selectedTarget == null || !externalIdOnly.equals(externalID)) {
            this.externalID = controller.getSymmetricEngine().getParameterService().getExternalId() + " only";
            // A rebuild always resets the choice to this node.
            this.selectedTarget = externalID;
            List<String> targets = new ArrayList<String>();
            targets.add(externalID);
            targets.add(all);

            INodeService nodeService = controller.getSymmetricEngine().getNodeService();
            // Node groups are added as targets only when this engine is the registration server.
            if (nodeService.isRegistrationServer()) {
                IConfigurationService configurationService = controller.getSymmetricEngine()
                        .getConfigurationService();
                List<NodeGroup> groups = configurationService.getNodeGroups();
                for (NodeGroup group : groups) {
                    targets.add(group.getNodeGroupId());
                }
            }
            this.targetsList.setItems(targets);
            // Setting the value fires the change listener, which calls refresh again. By then
            // externalID matches, so refreshTargetList skips the rebuild and does not loop.
            this.targetsList.setValue(externalID);
        }
    }

    protected abstract void refreshParameters();

    protected TypedProperties getTypedProperties() {
        TypedProperties allProperties = null;
        // This node reads getAllParameters. "All" reads database parameters stored for ALL/ALL,
        // and a group reads those stored for ALL and that group.
        if (selectedTarget.equals(this.externalID)) {
            allProperties = parameterService.getAllParameters();
        } else if (selectedTarget.equals(all)) {
            allProperties = parameterService.getDatabaseParameters("ALL", "ALL");
        } else {
            allProperties = parameterService.getDatabaseParameters("ALL", selectedTarget);
        }
        return allProperties;
    }
    
    protected void saveParameters(Map<String, Object> parameterMap, String eventCode, String eventValue) {
        // Scope defaults to ALL/ALL. This node saves under its own external id and node group, and
        // a group target "store" saves under ALL and "store".
        String externalId = "ALL";
        String nodeGroupId = "ALL";
        if (selectedTarget.equals(externalID)) {
            externalId = parameterService.getExternalId();
            nodeGroupId = parameterService.getNodeGroupId();
        } else if (!selectedTarget.equals(all)) {
            nodeGroupId = selectedTarget;
        }

        // The current console user's id is passed along with the parameters.
        parameterService.saveParameters(externalId, nodeGroupId, parameterMap, controller.getConsoleUser().getUserId());

        // An event is logged only when an event code is given, tagged with the console user and
        // this engine's node id.
        if (eventCode != null) {
            String nodeId = controller.getSymmetricEngine().getNodeId();
            // record the change in the event log
            controller.getConsoleEventService()
                    .addEvent(new ConsoleEvent(controller.getConsoleUser().getUserId(), eventCode, nodeId, nodeId,
                            null, eventValue));
        }
        
    }

}
