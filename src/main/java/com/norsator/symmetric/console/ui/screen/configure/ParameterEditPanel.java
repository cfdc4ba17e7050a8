/*
 * Shows every parameter the engine knows, filtered by target level, category, a text filter and an
 * option to show only changed values, and lets users with write privilege edit values at the
 * chosen level. init builds the controls and grid once, and onRefresh rebuilds the rows each time
 * a filter changes or an edit dialog reports back. The overrides column counts database overrides
 * plus any value that differs from the default in the engine properties file, and TargetsDialog
 * lists and edits those entries. selectedTarget, selectedCategory, dbParametersList and
 * engineProperties are shared between these paths, and selectedTarget must be set by
 * refreshTargetList before onRefresh runs.
 */
package com.norsator.symmetric.console.ui.screen.configure;

import com.norsator.symmetric.console.common.ConsoleConstants;
import com.norsator.symmetric.console.model.ConsoleEvent;
import com.norsator.symmetric.console.ui.common.AbstractParameterPanel;
import com.norsator.symmetric.console.ui.common.IUIController;
import com.norsator.symmetric.console.ui.common.JobScheduleDialog;
import com.norsator.symmetric.console.ui.common.UiUtils;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.HasValue;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.checkbox.Checkbox;
import com.vaadin.flow.component.combobox.ComboBox;
import com.vaadin.flow.component.confirmdialog.ConfirmDialog;
import com.vaadin.flow.component.dialog.Dialog;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.orderedlayout.FlexComponent;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.data.binder.Binder;
import com.vaadin.flow.function.ValueProvider;
import com.vaadin.flow.router.BeforeEnterEvent;
import com.vaadin.flow.router.BeforeEnterObserver;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.norsator.properties.DefaultParameterParser;
import org.norsator.properties.TypedProperties;
import org.norsator.symmetric.ITypedPropertiesFactory;
import org.norsator.symmetric.common.ParameterConstants;
import org.norsator.symmetric.model.DatabaseParameter;
import org.norsator.symmetric.model.NodeGroup;
import org.norsator.symmetric.service.IConfigurationService;
import org.norsator.symmetric.service.INodeService;
import org.norsator.symmetric.service.IParameterService;
import org.norsator.symmetric.util.PropertiesUtil;
import org.norsator.vaadin.ui.common.ColumnVisibilityToggler;
import org.norsator.vaadin.ui.common.CommonUiUtils;
import org.norsator.vaadin.ui.common.ResizableDialog;

/**
 * A panel that provides users with a nice view of parameters.
 */
@SuppressWarnings("serial")
public class ParameterEditPanel extends AbstractParameterPanel implements BeforeEnterObserver {
    
    /**
     * Held per panel instance. It holds the "<externalId> only" label and is rebuilt by
     * refreshTargetList whenever the engine's external id no longer matches it.
     */
    protected String THIS_EXTERNAL_ID_ONLY;
    
    /**
     * Either the localized ALL label or one parameter tag; it is set by the categories combo box
     * and falls back to ALL when that box is cleared.
     */
    protected String selectedCategory;
    
    /**
     * Holds THIS_EXTERNAL_ID_ONLY, ALL or a node group id, and decides both which database level
     * is read in onRefresh and which externalId/nodeGroupId pair an Edit writes to. It stays null
     * until refreshTargetList runs, and onRefresh dereferences it.
     */
    protected String selectedTarget;
    
    protected ComboBox<String> targetsList;
    
    /**
     * Snapshot of the database parameters for every target, reloaded in init and on every
     * onRefresh after the first; the overrides column and the show-only-set filter search it by
     * key.
     */
    protected List<DatabaseParameter> dbParametersList;
    
    /**
     * Lets the first onRefresh skip rereading parameters, because init has just loaded them.
     */
    protected boolean isInit = true;
    
    /**
     * Name of the engine whose properties file was last loaded; comparing it with the current
     * engine name detects a rename and triggers setupEngineFile again.
     */
    protected String engineName;
    
    /**
     * Null until a properties file is found for the engine; while null, buildParamsFromEngineFile
     * adds nothing.
     */
    protected TypedProperties engineProperties;
    
    public ParameterEditPanel(final IUIController controller, String description) {
        super(controller, description);
    }
    
    /**
     * Builds the UI only on the first call, because targetsList is assigned below; later calls
     * return without adding duplicate components.
     */
    public void init() {
        if (targetsList == null) {
            IParameterService parameterService = controller.getSymmetricEngine().getParameterService();
            
            // Rereading first makes the database parameter list and the category scan below
            // reflect the stored state rather than a cached one.
            parameterService.rereadParameters();
            this.dbParametersList = parameterService.getDatabaseParametersForAll();
            
            // ALL is both the visible label and the sentinel value compared against
            // selectedCategory and selectedTarget, so it must be set before either is used.
            ALL = controller.getMessage("All");
            selectedCategory = ALL;
            
            HorizontalLayout firstPanel = new HorizontalLayout();
            showNonDefaultCheckbox = new Checkbox(controller.getMessage("Show only parameters that have been set"));
            firstPanel.add(showNonDefaultCheckbox);
            firstPanel.setVerticalComponentAlignment(FlexComponent.Alignment.END, showNonDefaultCheckbox);
            
            content.add(firstPanel);
            
            HorizontalLayout secondPanel = new HorizontalLayout();
            secondPanel.setSpacing(true);
            
            targetsList = new ComboBox<>(controller.getMessage("Target Nodes"));
            secondPanel.add(targetsList);
            
            ComboBox<String> categories = new ComboBox<>(controller.getMessage("Categories"));
            // A tag becomes a category only if at least one known parameter both carries it and is
            // database overridable; a tag whose parameters are all non-overridable is left out of
            // the list.
            Set<String> allCategories = ParameterConstants.getAllParameterTags();
            
            Set<String> filteredCategories = new TreeSet<>();
            
            // Collect all the parameters that are 
            // Database Overridable and are part of this category
            TypedProperties allParams = parameterService.getAllParameters();
            Map<String, DefaultParameterParser.ParameterMetaData> map = ParameterConstants.getParameterMetaData();
            for (String category : allCategories) {
                boolean matchFound = false;
                // The inner scan stops at the first matching key, so each category costs at most
                // one pass over the parameter names.
                for (String key : allParams.stringPropertyNames()) {
                    DefaultParameterParser.ParameterMetaData param = map.get(key);
                    if (param != null && param.getTags().contains(category)
                            && param.isDatabaseOverridable()) {
                        matchFound = true;
                        break;
                    }
                }
                if (matchFound) {
                    filteredCategories.add(category);
                }
            }
            // ALL is added after the filtering so it is offered even when no tag qualified, and
            // the TreeSet keeps the list sorted.
            filteredCategories.add(ALL);
            
            // The intersection cast with Serializable makes the lambda serializable along with the
            // component.
            categories.setItems((ComboBox.ItemFilter<String> & Serializable)(item, filterText) -> !CommonUiUtils.isFilteredOut(item, filterText), filteredCategories);
            categories.setValue(ALL);
            
            secondPanel.add(categories);
            // The expanding empty Span pushes the filter field and column toggler to the right end
            // of the row.
            secondPanel.addAndExpand(new Span());
            
            TextField filterField = getFilterField();
            secondPanel.add(filterField);
            secondPanel.setVerticalComponentAlignment(FlexComponent.Alignment.END, filterField);
            
            columnVisibilityToggler = new ColumnVisibilityToggler();
            secondPanel.add(columnVisibilityToggler);
            secondPanel.setVerticalComponentAlignment(FlexComponent.Alignment.END, columnVisibilityToggler);
            
            content.add(secondPanel);
            
            // The grid must exist before it is added to the layout.
            generateGrid();
            
            content.addAndExpand(grid);
            categories.addValueChangeListener((HasValue.ValueChangeListener & Serializable)event -> {
                // A cleared combo box yields null, which is mapped back to ALL so the category
                // filter never compares against null.
                selectedCategory = StringUtils.defaultString((String) event.getValue(), ALL);
                onRefresh();
            });
            
            // The target list is filled, and selectedTarget set, before the value listener is
            // registered, so the setValue inside refreshTargetList fires no onRefresh during init.
            refreshTargetList();
            targetsList.addValueChangeListener((HasValue.ValueChangeListener & Serializable)event -> {
                String selected = (String) event.getValue();
                // A blank or cleared selection is ignored, and the previous target stays in
                // effect.
                if (StringUtils.isNotBlank(selected)) {
                    selectedTarget = selected;
                    onRefresh();
                }
            });
            
            showNonDefaultCheckbox.addValueChangeListener((HasValue.ValueChangeListener & Serializable)event -> {
                onRefresh();
            });
            
            setupEngineFile();
        }
    }
    
    /**
     * Records the current engine name and loads its properties file through a typed properties
     * factory; if no file is found, nothing is loaded but engineName is still updated.
     */
    private void setupEngineFile() {
        engineName = controller.getSymmetricEngine().getEngineName();
        File engineFile = PropertiesUtil.findPropertiesFileForEngineWithName(engineName);
        if (engineFile != null) {
            ITypedPropertiesFactory typedPropertiesFactory = PropertiesUtil.createTypedPropertiesFactory(engineFile, null);
            engineProperties = typedPropertiesFactory.reload(engineFile);
        }
    }

    @Override
    public String getTitleKey() {
        return "Configure Parameters";
    }
    
    /**
     * Rebuilds the target choices on the first call (selectedTarget null) or when the engine's
     * external id no longer matches the stored label; otherwise it does nothing. For example,
     * external id "store-001" gives the label "store-001 only".
     */
    protected void refreshTargetList() {
        String externalIdOnly = controller.getSymmetricEngine().getParameterService().getExternalId() + " only";
        if (selectedTarget == null || !externalIdOnly.equals(THIS_EXTERNAL_ID_ONLY)) {
            List<String> items = new ArrayList<>();
            
            THIS_EXTERNAL_ID_ONLY = controller.getSymmetricEngine().getParameterService().getExternalId() + " only";
            items.add(THIS_EXTERNAL_ID_ONLY);
            
            IParameterService parameterService = controller.getSymmetricEngine().getParameterService();
            
            // Read as a string and compared case-insensitively with "true", with "false" as the
            // default when unset.
            boolean clientConfig = parameterService.getString("console.auth.config.client", "false").equalsIgnoreCase("true");
            boolean server = parameterService.isRegistrationServer();
            
            // Equivalent to server || clientConfig. Such engines default to ALL, while all others
            // can target only their own external id.
            if (server || !server && clientConfig) {
                selectedTarget = ALL;
                items.add(ALL);
                INodeService nodeService = controller.getSymmetricEngine().getNodeService();
                // Node groups are listed only when the node service reports a registration server,
                // so a client with console.auth.config.client=true offers just its own label and
                // ALL.
                if (nodeService.isRegistrationServer()) {
                    IConfigurationService configurationService = controller.getSymmetricEngine().getConfigurationService();
                    List<NodeGroup> groups = configurationService.getNodeGroups();
                    for (NodeGroup group : groups) {
                        items.add(group.getNodeGroupId());
                    }
                }
            } else {
                selectedTarget = THIS_EXTERNAL_ID_ONLY;
            }
            
            // The combo box is reset only if some new item is missing from it. If the box already
            // holds every new item, its items and value are left as they are, even though
            // selectedTarget was reassigned above.
            boolean isChanged = false;
            for (String item : items) {
                if (!targetsList.getListDataView().contains(item)) {
                    isChanged = true;
                    break;
                }
            }
            if (isChanged) {
                targetsList.setItems((ComboBox.ItemFilter<String> & Serializable)(item, filterText) -> !CommonUiUtils.isFilteredOut(item, filterText), items);
                // Selects the target chosen above; during init no target listener exists yet, so
                // this triggers no refresh.
                targetsList.setValue(selectedTarget);
            }
        }
    }
    
    /**
     * Compose the list of DatabaseParameter objects that appear to be overridden in the engine properties file.
     * This is to account for the case where the user has overridden the values through the engine file instead
     * of through the Console.
     * 
     * @param paramsForKey the list of DatabaseParameter objects to be appended to
     * @param paramName the parameter now under consideration
     * @param defaultParamVal the default in the property metadata for this property
     */
    protected void buildParamsFromEngineFile(List<DatabaseParameter> paramsForKey, String paramName, String defaultParamVal) {
        // A value is added only when the file holds the key and its value differs from
        // defaultParamVal, compared case-sensitively. For example, default "true" and file value
        // "false" add one entry tagged with the file's external.id and group.id and marked as in
        // the engine file.
        if (engineProperties != null && engineProperties.containsKey(paramName)) {
            String testDefaultVal = defaultParamVal;
            if (!engineProperties.get(paramName).equals(testDefaultVal)) {
                paramsForKey.add(new UIDatabaseParameter(paramName, engineProperties.get(paramName), engineProperties.get("external.id"), engineProperties.get("group.id"), true));
            }
        }
    }

    @Override
    protected void addColumns() {
        // Adds a column whose button shows how many overrides exist for the row's key and opens
        // TargetsDialog with them.
        grid.addComponentColumn((ValueProvider & Serializable)item -> {
            ParameterRow row = (ParameterRow) item;
            
            // Get all DatabaseParameter objects for this overridable parameter
            List<DatabaseParameter> paramsForKey = dbParametersList.stream()
                    .filter(param -> param.getKey().equals(row.getKey())).collect(Collectors.toList());
            
            // Reloads the engine file if the engine name changed since it was last read, so the
            // wrong file's values are not counted.
            if (! controller.getSymmetricEngine().getEngineName().equalsIgnoreCase(engineName))
            {
                // The engine has been renamed, so we have to reset engineProperties
                setupEngineFile();
            }
            
            // The user may have edited either through the Console or through the engine file.  If they
            // edited it through the engine file, the DatabaseParameter is not stored in the database and
            // will not show up.  So here we look through the engine file for a matching DatabaseParameter
            buildParamsFromEngineFile(paramsForKey, row.getKey(), row.getDefaultValue());
            
            // For example, two database overrides plus one differing engine-file value give a
            // button labelled "3"; with no overrides the cell is an empty Span.
            if (paramsForKey.size() > 0) {
                Button overrides = UiUtils.createLinkButton("" + paramsForKey.size(), (ComponentEventListener & Serializable)event -> {
                    // The dialog receives this same list, so entries it removes after an edit are
                    // removed from this list too.
                    new TargetsDialog(paramsForKey, row).open();
                });
                overrides.setWidthFull();
                return overrides;
            }
            return new Span();
        }).setHeader(controller.getMessage("Overrides")).setFlexGrow(0).setWidth("95px");
    }
    
    /**
     * Picks the dialog from the key: job keys ending in ".period.time.ms" and job keys ending in
     * ".cron" each get a JobScheduleDialog with different flags, and every other key gets
     * ParameterEditPopup. For example, "job.routing.period.time.ms" takes the first branch. Each
     * dialog forwards the value it reports to onRefresh.
     */
    private void openEditDialog(DefaultParameterParser.ParameterMetaData param, String externalId, String nodeGroupId, String value, Consumer<String> onRefresh) {
        Dialog dialog = null;
        String paramKey = param.getKey();
        if (paramKey.startsWith("job.") && (paramKey.endsWith(".period.time.ms")
                || paramKey.endsWith(".cron"))) {
            if (paramKey.endsWith(".period.time.ms")) {
                dialog = new JobScheduleDialog(controller, true, false,
                        externalId, nodeGroupId, param, value) {
                    @Override
                    public void refresh(String value) {
                        onRefresh.accept(value);
                    }
                };
            } else {
                dialog = new JobScheduleDialog(controller, false, true,
                        externalId, nodeGroupId, param, value) {
                    @Override
                    public void refresh(String value) {
                        onRefresh.accept(value);
                    }
                };
            }
        } else {
            // Only the new value is passed on; the old and new property sets given to refresh are
            // not used here.
            dialog = new ParameterEditPopup(controller, param, externalId, nodeGroupId) {
                @Override
                public void refresh(TypedProperties oldParams, TypedProperties NewParams, String value) {
                    onRefresh.accept(value);
                }
            };
        }
        dialog.open();
    }

    @Override
    public void onRefresh(Object... params) {
        IParameterService parameterService = controller.getSymmetricEngine().getParameterService();
        // On the first call init has already loaded the parameters; later calls recheck the target
        // list and reload the database overrides.
        if (isInit) {
            isInit = false;
        } else {
            refreshTargetList();
            parameterService.rereadParameters();
            this.dbParametersList = parameterService.getDatabaseParametersForAll();
        }
                
        List<ParameterRow> items = new ArrayList<>();
        Map<String, DefaultParameterParser.ParameterMetaData> map = ParameterConstants.getParameterMetaData();
        // Merging the console metadata gives console-specific keys tags and an overridable flag
        // for the filters below; on a shared key the console entry replaces the engine entry.
        map.putAll(ConsoleConstants.getParameterMetaData());
        TypedProperties all = parameterService.getAllParameters();
        TypedProperties levelProperties = new TypedProperties();
        // Target to level mapping: ALL reads ("ALL","ALL"), this node reads its own external id
        // and node group, and a node group reads ("ALL", group). The Edit button below writes to
        // the same pairs.
        if (selectedTarget.equals(ALL)) {
            levelProperties = parameterService.getDatabaseParameters("ALL", "ALL");
        } else if (selectedTarget.equals(THIS_EXTERNAL_ID_ONLY)) {
            levelProperties = parameterService.getDatabaseParameters(parameterService.getExternalId(), parameterService.getNodeGroupId());
        } else {
            levelProperties = parameterService.getDatabaseParameters("ALL", selectedTarget);
        }
        
        Map<String, String> filteredProperties = new HashMap<>();
        for (Object keyObj : all.stringPropertyNames()) {
            String key = (String)keyObj;
            boolean add = true;
            DefaultParameterParser.ParameterMetaData param = map.get(key);
            // When a specific category is chosen, keys without metadata are dropped because they
            // carry no tags.
            if (! selectedCategory.equals(ALL) && (param == null || !param.getTags().contains(selectedCategory))) {
                add = false;
            }
            if (add && CommonUiUtils.isFilteredOut(key, this.filterValue)) {
                add = false;
            }
            // With show-only-set on, a key stays only if it has at least one database override or
            // an engine-file value that differs from its default.
            if (add && showNonDefaultCheckbox.getValue()) {
                // The user may have edited either through the Console or through the engine file.  If they
                // edited it through the engine file, the DatabaseParameter is not stored in the database and
                // will not show up.  So here we will just fill in and List<DatabaseParameter> objects we
                // find for this parameter, then skip this parameter if the List is empty.
                
                List<DatabaseParameter> paramsForKey = dbParametersList.stream()
                        .filter(parameter -> parameter.getKey().equals(key)).collect(Collectors.toList());
                
                // So here we look for values that have been set through the engine file, making note that the
                // property MUST exist, it's value must NOT be null, and its value MUST be different from default.
                String currentValue = all.get(key);
                if (! controller.getSymmetricEngine().getEngineName().equalsIgnoreCase(engineName))
                {
                    // The engine has been renamed, so we have to reset engineProperties
                    setupEngineFile();
                }

                // The engine file is consulted only when the effective value differs from the
                // default ignoring case, and when metadata exists to supply that default.
                if (currentValue != null && param != null
                        && !currentValue.equalsIgnoreCase(param.getDefaultValue())) {
                    // The DatabaseParameter was set by the engine file, not the database, so we will
                    // fabricate one
                    buildParamsFromEngineFile(paramsForKey, param.getKey(), param.getDefaultValue());
                }
                add = !paramsForKey.isEmpty();
            }
            // Keys whose metadata marks them as not overridable are dropped, while keys without
            // metadata pass this check.
            if (add && param != null && !param.isDatabaseOverridable()) {
                add = false;
            }
            if (add) {
                // The row shows the value stored at the selected level when one exists, and
                // otherwise the effective value from all parameters.
                String value = all.get(key);
                if (levelProperties.containsKey(key)) {
                    value = levelProperties.get(key);
                }
                filteredProperties.put(key, value);
            }
        }
        // Iterating a TreeSet copy lists the rows in alphabetical key order.
        for (String key : (new TreeSet<String>(filteredProperties.keySet()))) {
            DefaultParameterParser.ParameterMetaData p = map.get(key);
            // A key without metadata still gets a row with generated overridable metadata, unless
            // it is a JVM system property, in which case no row is added.
            if (p == null && !System.getProperties().containsKey(key)) {
                p = new DefaultParameterParser.ParameterMetaData();
                p.setDatabaseOverridable(true);
                p.setKey(key);
            }
            if (p != null) {
                DefaultParameterParser.ParameterMetaData param = p;
                
                Button paramComponent = null;
                // Users without write privilege get rows with no edit component.
                if (controller.getConsoleUser().hasPrivilegeWrite("Parameters Screen")) {
                    Button button = UiUtils.createLinkButton(controller.getMessage("Edit"));
                    button.addClickListener((ComponentEventListener & Serializable)event -> {
                        // The target is resolved when the button is clicked, so it follows the
                        // target selected at that moment.
                        String externalId = null;
                        String nodeGroupId = null;
                        if (selectedTarget.equals(THIS_EXTERNAL_ID_ONLY)) {
                            externalId = parameterService.getExternalId();
                            nodeGroupId = parameterService.getNodeGroupId();
                        } else if (selectedTarget.equals(ALL)) {
                            externalId = "ALL";
                            nodeGroupId = "ALL";
                        } else {
                            externalId = "ALL";
                            nodeGroupId = selectedTarget;
                        }
                        openEditDialog(param, externalId, nodeGroupId,
                                filteredProperties.get(key), value -> onRefresh());
                    });
                    paramComponent = button;
                }
                
                items.add(new ParameterRow(param, paramComponent, filteredProperties.get(key)));
            }
        }
        
        grid.setItems(items);
    }
    
    @Override
    public void beforeEnter(BeforeEnterEvent event) {
        if (event.isRefreshEvent()) {
            onRefresh();
        }
    }
    
    /**
     * Lists each target holding an override for one key, lets writers edit database-stored entries
     * one by one, and offers Restore Default. The list must be non-empty because the key is read
     * from its first entry; the overrides column opens it only when the count is above zero.
     */
    public class TargetsDialog extends ResizableDialog {
        
        private String key;
        
        private List<DatabaseParameter> params;
        
        private Grid<DatabaseParameter> targetsGrid;
        
        public TargetsDialog(List<DatabaseParameter> params, ParameterRow paramRow) {
            super(ParameterEditPanel.this.controller.getMessage("Targets for Parameter: %s", params.get(0).getKey()));
            this.key = params.get(0).getKey();
            this.params = params;
            setHeight("400px");
            setWidth("660px");
            
            // Displayed values are kept in this map rather than in the parameter objects, so an
            // edit updates the grid without changing those objects.
            Map<DatabaseParameter, String> valueMap = new HashMap<>();
            for (DatabaseParameter param : params) {
                valueMap.put(param, param.getValue());
            }
            
            targetsGrid = new Grid<>();
            targetsGrid.setHeight("200px");
            targetsGrid.getStyle().set("margin-bottom", "16px");
            Binder<DatabaseParameter> targetsBinder = new Binder<>();
            // The binder is attached to the grid editor, but no column here binds an editor field;
            // edits go through the Edit buttons instead.
            targetsGrid.getEditor().setBinder(targetsBinder);
            targetsGrid.addColumn((ValueProvider & Serializable)item -> {
                return ((DatabaseParameter) item).getExternalId();
            }).setHeader(ParameterEditPanel.this.controller.getMessage("External Id"));
            targetsGrid.addColumn((ValueProvider & Serializable)item -> {
                return ((DatabaseParameter) item).getNodeGroupId();
            }).setHeader(ParameterEditPanel.this.controller.getMessage("Group Id"));
            targetsGrid.addColumn((ValueProvider & Serializable)item -> {
                return valueMap.get((DatabaseParameter) item);
            }).setHeader(ParameterEditPanel.this.controller.getMessage("Value"));
            
            if (ParameterEditPanel.this.controller.getConsoleUser()
                    .hasPrivilegeWrite("Parameters Screen")) {
                                
                targetsGrid.addComponentColumn((ValueProvider & Serializable)item -> {
                    DatabaseParameter param = (DatabaseParameter) item;
                    // Entries taken from the engine file get no button, since they are not stored
                    // in the database.
                    if (param instanceof UIDatabaseParameter
                            && ((UIDatabaseParameter) param).isInEngineFile()) {
                        return null;
                    }
                    Button button = UiUtils.createLinkButton(ParameterEditPanel.this.controller.getMessage("Edit"),
                            (ComponentEventListener & Serializable)event -> {
                                ParameterEditPanel.this.openEditDialog(paramRow.getMetaData(),
                                        param.getExternalId(), param.getNodeGroupId(),
                                        param.getValue(), value -> {
                                            // A null value means the override was removed: the
                                            // entry leaves both the map and the shared list, which
                                            // also updates the count source. Otherwise the
                                            // displayed value is replaced.
                                            if (value != null) {
                                                valueMap.put(param, value);
                                            } else {
                                                valueMap.remove(param);
                                                params.remove(param);
                                            }
                                            // Reassigns the grid items from params, so removals
                                            // become visible.
                                            refresh();
                                        });
                            });
                    return button;
                }).setWidth("70px").setFlexGrow(0);
            }
            for (Grid.Column<DatabaseParameter> column : targetsGrid.getColumns()) {
                column.setResizable(true);
            }
            
            Button restoreDefaultButton = new Button(
                    ParameterEditPanel.this.controller.getMessage("Restore Default"),
                    (ComponentEventListener & Serializable)event -> {
                        // Escape is disabled while the confirmation is open and is re-enabled only
                        // if the user answers No.
                        enableEscapeShortcut(false);
                        new ConfirmDialog(ParameterEditPanel.this.controller.getMessage("Restore Parameter?"),
                                ParameterEditPanel.this.controller.getMessage(
                                        "Are you sure you want to restore the original value of this parameter?"),
                                ParameterEditPanel.this.controller.getMessage("Yes"),
                                (ComponentEventListener & Serializable)confirmEvent -> {
                                    // Deletes the parameter by key, records a console event with
                                    // this node's id in both node fields, reloads the panel and
                                    // closes the dialog.
                                    ParameterEditPanel.this.controller.getSymmetricEngine()
                                            .getParameterService().deleteParameter(key);
                                    String nodeId = ParameterEditPanel.this.controller
                                            .getSymmetricEngine().getNodeId();
                                    ParameterEditPanel.this.controller.getConsoleEventService()
                                            .addEvent(new ConsoleEvent(ParameterEditPanel.this.controller
                                                    .getConsoleUser().getUserId(),
                                                    "Edit Parameter", nodeId, nodeId,
                                                    null, key));
                                    ParameterEditPanel.this.onRefresh();
                                    close();
                                },
                                ParameterEditPanel.this.controller.getMessage("No"),
                                (ComponentEventListener & Serializable)cancelEvent -> {
                                    enableEscapeShortcut(true);
                                }).open();
                    });
            // Restore is enabled only for writers when at least one entry is stored in the
            // database. A list holding only an engine-file entry leaves it disabled, and the
            // tooltip naming the user's role is set in both disabled cases.
            if (ParameterEditPanel.this.controller.getConsoleUser().hasPrivilegeWrite("Parameters Screen")
                    && params.stream().anyMatch(
                            p -> (!(p instanceof UIDatabaseParameter
                                    && ((UIDatabaseParameter) p).isInEngineFile())))) {
                restoreDefaultButton.setEnabled(true);
            } else {
                restoreDefaultButton.setEnabled(false);
                restoreDefaultButton.getElement().setAttribute("title",
                        String.format(
                                "Your role '%s' does not have the privileges needed for this action.",
                                ParameterEditPanel.this.controller.getConsoleUser().getRole()));
            }
            
            // Loads the entries into the grid before it is added to the dialog.
            refresh();
            
            add(targetsGrid);
            innerContent.expand(targetsGrid);
            
            // OK only closes the dialog; edits have already been saved through the edit dialogs.
            Button okButton = new Button(ParameterEditPanel.this.controller.getMessage("OK"), (ComponentEventListener) new CloseButtonListener(this));
            buildButtonFooter(restoreDefaultButton, okButton);
        }
        
        @Override
        protected boolean onClose() {
            // Reloading the panel on close makes the overrides counts reflect any edits or
            // removals made in the dialog.
            ParameterEditPanel.this.onRefresh();
            return true;
        }
        
        private void refresh() {
            // Passing the shared list again picks up entries removed by edits.
            targetsGrid.setItems(params);
        }
    }
    
    /**
     * Marks override entries built from the engine properties file: they get no Edit button in
     * TargetsDialog and do not count toward enabling Restore Default.
     */
    public static class UIDatabaseParameter extends DatabaseParameter {
        private boolean inEngineFile;
        
        public UIDatabaseParameter(String key, String value, String externalId, String nodeGroupId, boolean inEngineFile)
        {
            super(key, value, externalId, nodeGroupId);
            this.inEngineFile = inEngineFile;
        }
        
        public boolean isInEngineFile() {
            return inEngineFile;
        }
        
        public void setInEngineFile(boolean inEngineFile) {
            this.inEngineFile = inEngineFile;
        }
    }
}
