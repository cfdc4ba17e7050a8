/*
 * Builds a screen for viewing and editing configuration parameters, filtered by target level,
 * category, key text and whether a value has been set. The constructor lays out the controls and
 * wires each one to onRefresh, which rebuilds the grid rows. onRefresh first calls
 * updateTargetNodes to fill the target list, then loads the database values for the chosen level.
 * It merges those values over the effective parameters and adds an Edit button per row for users
 * with write privilege. The state shared between listeners and refresh is selectedTarget,
 * selectedCategory and externalIdOnlyItem.
 */
package com.norsator.symmetric.console.impl;

import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.HasValue;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.checkbox.Checkbox;
import com.vaadin.flow.component.combobox.ComboBox;
import com.vaadin.flow.component.dialog.Dialog;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.orderedlayout.FlexComponent;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.textfield.TextField;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.lang3.StringUtils;
import org.norsator.properties.DefaultParameterParser.ParameterMetaData;
import org.norsator.properties.TypedProperties;
import org.norsator.symmetric.common.ParameterConstants;
import org.norsator.symmetric.model.NodeGroup;
import org.norsator.symmetric.service.IConfigurationService;
import org.norsator.symmetric.service.INodeService;
import org.norsator.symmetric.service.IParameterService;
import org.norsator.vaadin.ui.common.ColumnVisibilityToggler;
import com.norsator.symmetric.console.ui.common.AbstractScreenPanel;
import com.norsator.symmetric.console.ui.common.ConsoleController;
import com.norsator.symmetric.console.ui.common.JobParameterDialog;
import com.norsator.symmetric.console.ui.common.UiUtils;

public class ParameterEditPanel extends AbstractScreenPanel {

    protected String selectedCategory;

    /**
     * Per instance, so each panel compares against the label it built for its own engine.
     */
    protected String externalIdOnlyItem;
    
    /**
     * Current target level, either ALL, externalIdOnlyItem or a node group id; it stays null until
     * the first updateTargetNodes call.
     */
    protected String selectedTarget;

    protected ComboBox<String> targetNodesBox;

    public ParameterEditPanel(ConsoleController controller, String title) {
        super(controller, title);
        ALL = controller.getMessage("All");
        selectedCategory = ALL;
        HorizontalLayout panel2 = new HorizontalLayout();
        showNonDefaultCheckbox = new Checkbox(controller.getMessage("Show only parameters that have been set"));
        panel2.add(showNonDefaultCheckbox);
        panel2.setVerticalComponentAlignment(FlexComponent.Alignment.END, showNonDefaultCheckbox);
        content.add(panel2);
        
        HorizontalLayout panel1 = new HorizontalLayout();
        panel1.setSpacing(true);
        targetNodesBox = new ComboBox<String>(controller.getMessage("Target Nodes"));
        panel1.add(targetNodesBox);
        ComboBox<String> categories = new ComboBox<String>(controller.getMessage("Categories"));
        // A category is offered only if at least one key in the current parameters has metadata
        // tagging it with that category and marking it database overridable; ALL is always added,
        // and the TreeSet keeps the list sorted.
        Set<String> allCategories = ParameterConstants.getAllParameterTags();
        Set<String> filteredCategories = new TreeSet<>();
        TypedProperties allParams = controller.getSymmetricEngine().getParameterService().getAllParameters();
        Map<String, ParameterMetaData> map = ParameterConstants.getParameterMetaData(); 
        for (String category : allCategories) {
            boolean matchFound = false;
            for (String key : allParams.stringPropertyNames()) {
                ParameterMetaData param = map.get(key);
                if (param != null && param.getTags().contains(category) && param.isDatabaseOverridable()) {
                    matchFound = true;
                    break;
                }
            }
            if (matchFound) {
                filteredCategories.add(category);
            }
        }
        filteredCategories.add(ALL);
        categories.setItems(filteredCategories);
        categories.setValue(ALL);
        panel1.add(categories);
        panel1.addAndExpand(new Span());
        TextField filterField = getFilterField();
        panel1.add(filterField);
        panel1.setVerticalComponentAlignment(FlexComponent.Alignment.END, filterField);
        columnVisibilityToggler = new ColumnVisibilityToggler();
        panel1.add(columnVisibilityToggler);
        panel1.setVerticalComponentAlignment(FlexComponent.Alignment.END, columnVisibilityToggler);
        content.add(panel1);

        generateGrid();

        content.addAndExpand(grid);

        categories.addValueChangeListener((HasValue.ValueChangeListener &Serializable) e->{
            selectedCategory = StringUtils.defaultString(categories.getValue(), ALL);
            onRefresh();
        });
        
        // A blank selection is ignored, so the previous target stays in effect and no refresh
        // runs.
        targetNodesBox.addValueChangeListener((HasValue.ValueChangeListener &Serializable)e->{
            String selected = targetNodesBox.getValue();
            if (StringUtils.isNotBlank(selected)) {
                selectedTarget = selected;
                onRefresh();
            }
        });
        
        showNonDefaultCheckbox.addValueChangeListener((HasValue.ValueChangeListener &Serializable)e->{
            onRefresh();
        });
    }

    @Override
    public String getTitleKey() {
        return "Configure Parameters";
    }
    
    /**
     * Rebuilds the target list only on the first call or when the external id no longer matches
     * the stored label, so later refreshes keep the user's choice.
     */
    protected void updateTargetNodes() {
        String externalIdOnly = controller.getSymmetricEngine().getParameterService().getExternalId() + " only" ;
        if (selectedTarget == null || !externalIdOnly.equals(externalIdOnlyItem)) {
            List<String> items = new ArrayList<String>();
            externalIdOnlyItem = controller.getSymmetricEngine().getParameterService().getExternalId() + " only" ;
            items.add(externalIdOnlyItem);
            IParameterService parameterService = controller.getSymmetricEngine().getParameterService();
            // When this node is a registration server, or the console.auth.config.client parameter
            // is "true", ALL is offered and selected by default. Otherwise the list holds only
            // this node's own entry.
            boolean clientConfig = parameterService.getString("console.auth.config.client", "false").equalsIgnoreCase("true");
            boolean server = parameterService.isRegistrationServer();
            if (server || !server && clientConfig) {
                selectedTarget = ALL;
                items.add(ALL);
                INodeService nodeService = controller.getSymmetricEngine().getNodeService();                
                // Node group ids are listed only when the node service also reports a registration
                // server, so a client with console.auth.config.client set to true sees just its
                // own entry and ALL.
                if (nodeService.isRegistrationServer()) {
                    IConfigurationService configurationService = controller.getSymmetricEngine().getConfigurationService();
                    List<NodeGroup> groups = configurationService.getNodeGroups();
                    for (NodeGroup group : groups) {
                        items.add(group.getNodeGroupId());
                    }
                }
            } else {
                selectedTarget = externalIdOnlyItem;
            }
            targetNodesBox.setItems(items);
            targetNodesBox.setValue(selectedTarget);
        }
    }
    
    @Override
    public void onRefresh(Object...params) {
        updateTargetNodes();
        IParameterService parameterService =  controller.getSymmetricEngine().getParameterService();
        parameterService.rereadParameters();
        List<ParameterItem> items = new ArrayList<>();
        Map<String, ParameterMetaData> map = ParameterConstants.getParameterMetaData(); 
        map.putAll(ConsoleConstants.getDefaultParameters());
        TypedProperties all = parameterService.getAllParameters();
        TypedProperties levelProperties = new TypedProperties();
        // Maps the target to the (external id, node group id) pair whose stored values are read.
        // For example, ALL gives ("ALL", "ALL") and a group "store" gives ("ALL", "store"). The
        // own-node entry uses this node's real external id and group.
        if (selectedTarget.equals(ALL)) {
            levelProperties =  parameterService.getDatabaseParameters("ALL", "ALL");
        } else if (selectedTarget.equals(externalIdOnlyItem)) {
            levelProperties =  parameterService.getDatabaseParameters(parameterService.getExternalId(), parameterService.getNodeGroupId());
        } else {
            levelProperties =  parameterService.getDatabaseParameters("ALL", selectedTarget);
        }
        Map<String,String> filteredProperties = new HashMap<String, String>();
        for (String key : all.stringPropertyNames()) {
            boolean add = true;
            ParameterMetaData param = map.get(key);
            // With a specific category, keys that have no metadata are dropped as well as keys
            // whose tags lack the category.
            if (!selectedCategory.equals(ALL) && (param == null || !param.getTags().contains(selectedCategory)) ){
                add = false;
            }
            // The text filter is a case-sensitive substring match on the key only, not on the
            // value or description.
            if (add && !StringUtils.isBlank(filterValue) && !key.contains(filterValue)) {
                add = false;
            }
            // With "show only set" ticked, a key is kept only if the chosen level stores a value
            // for it. When metadata exists, that value must also differ from the default. A stored
            // value equal to the default counts as not set.
            if (add && showNonDefaultCheckbox.getValue() 
                    && (levelProperties.get(key) == null ||(param != null  && param.getDefaultValue().equals(levelProperties.get(key))))) {
                add = false;
            }
            // Keys whose metadata forbids database overrides are never listed, whatever the other
            // filters say.
            if (add && param != null && !param.isDatabaseOverridable()) {
                add = false;
            }
            if (add) {
                String value = all.get(key);
                // A value stored at the chosen level replaces the effective value. The grid
                // therefore shows what that level holds, falling back to the effective value when
                // the level stores nothing.
                if (levelProperties.containsKey(key) ) {
                    value =   levelProperties.get(key);
                }
                filteredProperties.put(key, value);
            }
        }
        // The TreeSet sorts keys alphabetically, so grid rows appear in key order rather than in
        // HashMap order.
        for (String key : new TreeSet<>(filteredProperties.keySet())) {
            ParameterMetaData p = map.get(key);
            // A key with no metadata gets a minimal overridable entry so it can still be shown and
            // edited, unless it is set as a JVM system property. In that case it is left out of
            // the grid.
            if (p == null && ! System.getProperties().containsKey(key)) {
                p = new ParameterMetaData();
                p.setDatabaseOverridable(true);
                p.setKey(key);
            }
            if (p != null) {
                // The effectively final copy lets the click listener below capture the metadata
                // for this row.
                ParameterMetaData param = p;
                Button paramComponent = null;
                // Users without write privilege on the Parameters Screen get a null component, so
                // the row is read-only.
                if (controller.getConsoleUser().hasPrivilegeWrite("Parameters Screen")) {
                    Button button = UiUtils.createLinkButton(controller.getMessage("Edit"));
                    button.addClickListener(((ComponentEventListener<ClickEvent<Button>> &Serializable)e->{
                        String externalId = null;
                        String nodeGroupId = null;
                        if (selectedTarget.equals(externalIdOnlyItem)) {
                            externalId = parameterService.getExternalId();
                            nodeGroupId = parameterService.getNodeGroupId();
                        } else if (selectedTarget.equals(ALL)) {
                            externalId = "ALL";
                            nodeGroupId = "ALL";
                        } else {
                            externalId = "ALL";
                            nodeGroupId = selectedTarget;
                        }
                        Dialog dialog = null;
                        String paramKey = param.getKey();
                        // Job period and cron parameters get the dedicated job dialog
                        if (paramKey.startsWith("job.") &&
                            (paramKey.endsWith(".period.time.ms")
                                    || paramKey.endsWith(".cron"))
                            ) {
                            if (paramKey.endsWith(".period.time.ms")) {
                                dialog = new JobParameterDialog(controller, true, false, externalId, nodeGroupId, param, filteredProperties.get(paramKey)) {
                                    @Override
                                    public void refresh() {
                                        // Each dialog's callback calls onRefresh so the grid
                                        // reloads the saved value. Because the target list is not
                                        // rebuilt, the user's chosen target stays in place.
                                        ParameterEditPanel.this.onRefresh();
                                    }};
                            } else {
                                dialog = new JobParameterDialog(controller, false, true, externalId, nodeGroupId, param, filteredProperties.get(paramKey)) {
                                    @Override
                                    public void refresh() {
                                        ParameterEditPanel.this.onRefresh();
                                    }};
                            }
                        } else {
                            dialog = new ParameterEditPopup(controller, param, externalId, nodeGroupId) {
                                @Override
                                public void onParametersChanged(
                                        TypedProperties oldParams, TypedProperties NewParams) {
                                    ParameterEditPanel.this.onRefresh();
                                }};
                        }
                        dialog.open();
                    }));
                    paramComponent = button;
                } 
                // The shown value comes from the filtered map built above, while the default,
                // description and encrypted flag come from metadata. For a synthetic entry these
                // are whatever an empty ParameterMetaData holds.
                items.add(new ParameterItem(param.getKey(), paramComponent, filteredProperties.get(key), 
                        param.getDefaultValue(), param.getDescription(), param.isEncryptedType()));
            }
        }
        // Replaces all grid rows at once. A refresh that matches no keys therefore shows an empty
        // grid rather than the previous rows.
        grid.setItems(items);
    }

}
