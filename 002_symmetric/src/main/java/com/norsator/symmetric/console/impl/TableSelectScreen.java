/*
 * Builds the wizard screen where the user picks which tables to load from the source node group to
 * the target node group, with an optional where clause for each table. Selections can be saved and
 * restored as named profiles, stored as JSON in the console user's settings. The constructor
 * builds one TableSelect row per matching trigger router, then sets up the grid, its filter fields
 * and the profile controls. rememberedSelection holds the real selection, including rows hidden by
 * filters: onSelectionChanged keeps it current, and applyFilters re-applies it to the grid.
 * getNextScreen can save the profile, then copies that selection into the shared DataLoadContext
 * and returns the summary step.
 */
package com.norsator.symmetric.console.impl;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.norsator.symmetric.console.model.SimpleTableSelect;
import com.norsator.symmetric.console.model.TableSelect;
import com.norsator.symmetric.console.service.IProConsoleService;
import com.norsator.symmetric.console.ui.common.IUIController;
import com.norsator.symmetric.console.ui.common.UiUtils;
import com.vaadin.flow.component.Key;
import com.vaadin.flow.component.ShortcutRegistration;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.checkbox.Checkbox;
import com.vaadin.flow.component.formlayout.FormLayout;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.grid.GridSortOrder;
import com.vaadin.flow.component.grid.HeaderRow;
import com.vaadin.flow.component.grid.ItemClickEvent;
import com.vaadin.flow.component.grid.editor.Editor;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.select.Select;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.data.binder.Binder;
import com.vaadin.flow.data.provider.SortDirection;
import com.vaadin.flow.data.selection.SelectionEvent;
import com.vaadin.flow.data.value.ValueChangeMode;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.norsator.properties.TypedProperties;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.common.TableConstants;
import org.norsator.symmetric.model.NodeGroupLink;
import org.norsator.symmetric.model.Trigger;
import org.norsator.symmetric.model.TriggerHistory;
import org.norsator.symmetric.model.TriggerRouter;
import org.norsator.symmetric.service.ITriggerRouterService;
import org.norsator.vaadin.ui.common.CommonUiUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TableSelectScreen extends AbstractWizardScreen implements WizardScreen2 {

    private static final long serialVersionUID = 1L;

    final Logger log = LoggerFactory.getLogger(getClass());

    IProConsoleService proConsoleService;

    /**
     * Maps each profile name to its saved rows. It is null when the settings hold no profile JSON,
     * and getNextScreen creates it on first save.
     */
    Map<String, List<SimpleTableSelect>> profiles;

    Button deleteButton;
    
    Binder<String> profileBinder;
    
    TextField profileNameField;

    Grid<TableSelect> tableGrid;

    /**
     * Cache filled on first call to getActiveTriggerHistories and reused for the life of the
     * screen.
     */
    List<TriggerHistory> activeTriggerHistories;

    /**
     * Every candidate row, unfiltered; the grid may show only the subset that passes the filters.
     */
    List<TableSelect> tableSelects;

    /**
     * Rows the user has selected, kept even while the filters hide them; this set, not the grid's
     * own selection, is passed on to the load.
     */
    Set<TableSelect> rememberedSelection;

    ShortcutRegistration shortcutRegistration;

    /**
     * The catalog and schema filters stay null when their column is not shown, so isFilteredOut
     * treats null as "no filter".
     */
    TextField catalogFilter;

    TextField schemaFilter;

    TextField tableFilter;

    public TableSelectScreen(LoadDataWizard loadDataWizard, IUIController controller, DataLoadContext properties) {
        super(loadDataWizard, controller, "Data Load Wizard", null, properties);
        ISymmetricEngine symmetricEngine = controller.getSymmetricEngine();
        ITriggerRouterService triggerRouterService = symmetricEngine.getTriggerRouterService();

        proConsoleService = controller.getProConsoleService();

        HorizontalLayout profileLayout = new HorizontalLayout();

        FormLayout loadLayout = new FormLayout();
        loadLayout.setWidth("210px");
        List<String> profileNameList = new ArrayList<String>();
        // The profiles come from the per-user setting data.load.wizard.profiles, read once when
        // the screen is built.
        TypedProperties settings = proConsoleService.getSettings(controller.getConsoleUser().getUserId());
        String profileJson = settings.get("data.load.wizard.profiles");
        Gson gson = new Gson();
        Type type = new TypeToken<Map<String, List<SimpleTableSelect>>>() {
        }.getType();
        profiles = gson.fromJson(profileJson, type);
        if (this.profiles != null) {
            profileNameList.addAll(this.profiles.keySet());
            Collections.sort(profileNameList, String.CASE_INSENSITIVE_ORDER);
        }
        // The "<Configured>" entry is always first and stands for no profile: the trigger routers'
        // own where clauses and no rows selected.
        profileNameList.add(0, controller.getMessage("<Configured>"));
        Select<String> profileSelect = new Select<String>(profileNameList.toArray(new String[profileNameList.size()]));
        profileSelect.setLabel(controller.getMessage("Load Profile:"));
        // Resets every row to its router's where clause, or empty for rows built from trigger
        // history, before applying a profile, so values from the previous profile don't carry
        // over.
        profileSelect.addValueChangeListener(s -> {
            tableGrid.deselectAll();
            // deselectAll from the server gives an empty selection, which onSelectionChanged
            // ignores, so the remembered set must be cleared here.
            this.rememberedSelection.clear();
            for (TableSelect tableSelect : tableSelects) {
                TriggerRouter triggerRouter = tableSelect.getTriggerRouter();
                if (triggerRouter != null) {
                    tableSelect.setInitialLoadSelect(triggerRouter.getInitialLoadSelect());
                } else {
                    tableSelect.setInitialLoadSelect("");
                }
            }
            String selection = s.getValue();
            if (selection == null || selection.equals(controller.getMessage("<Configured>"))) {
                deleteButton.setEnabled(false);
            } else {
                deleteButton.setEnabled(true);
                // Each saved entry is matched to the first row with the same catalog, schema and
                // table, where two nulls count as equal; entries with no matching row are skipped.
                for (SimpleTableSelect simpleTableSelect : this.profiles.get(selection)) {
                    String catalog = simpleTableSelect.getCatalogName();
                    String schema = simpleTableSelect.getSchemaName();
                    String table = simpleTableSelect.getTableName();
                    for (TableSelect tableSelect : this.tableSelects) {
                        String tsCatalog = tableSelect.getSourceCatalogName();
                        String tsSchema = tableSelect.getSourceSchemaName();
                        String tsTable = tableSelect.getSourceTableName();
                        boolean catalogMatches = (catalog == null && tsCatalog == null) || (catalog != null && catalog.equals(tsCatalog));
                        boolean schemaMatches = (schema == null && tsSchema == null) || (schema != null && schema.equals(tsSchema));
                        boolean tableMatches = (table == null && tsTable == null) || (table != null && table.equals(tsTable));
                        if (catalogMatches && schemaMatches && tableMatches) {
                            if (simpleTableSelect.isSelected()) {
                                tableGrid.select(tableSelect);
                            }
                            tableSelect.setInitialLoadSelect(simpleTableSelect.getInitialLoadSelect());
                            break;
                        }
                    }
                }
            }
            // Shows the current filter result and selects the remembered rows that are visible.
            applyFilters();
        });
        loadLayout.add(profileSelect);
        profileLayout.add(loadLayout);
        
        deleteButton = new Button(controller.getMessage("Delete"));
        // Only enabled for a real profile, so profiles is non-null here. Setting the select back
        // to "<Configured>" fires its listener, which restores the configured where clauses. The
        // settings are fetched again before the map is written back as JSON.
        deleteButton.addClickListener(e -> {
            String selection = profileSelect.getValue();
            this.profiles.remove(selection);
            profileNameList.remove(selection);
            profileSelect.setItems(profileNameList);
            profileSelect.setValue(controller.getMessage("<Configured>"));
            String userId = controller.getConsoleUser().getUserId();
            TypedProperties newSettings = proConsoleService.getSettings(userId);
            newSettings.setProperty("data.load.wizard.profiles", gson.toJson(this.profiles));
            proConsoleService.saveSettings(newSettings, userId);
        });
        profileLayout.add(deleteButton);
        profileLayout.setVerticalComponentAlignment(Alignment.END, deleteButton);
        profileLayout.addAndExpand(new Span());

        Checkbox saveProfileCheckbox = new Checkbox(controller.getMessage("Save As Profile:"));
        // Ticking or unticking the checkbox clears the name and re-checks the Next button, because
        // the validator depends on the checkbox state.
        saveProfileCheckbox.addValueChangeListener(s-> {
            profileNameField.setEnabled(s.getValue());
            profileNameField.setValue("");
            loadDataWizard.nextButton.setEnabled(profileBinder.isValid());
        });
        profileLayout.add(saveProfileCheckbox);
        profileLayout.setVerticalComponentAlignment(Alignment.END, saveProfileCheckbox);        
        
        profileNameField = new TextField();
        profileNameField.setPlaceholder(controller.getMessage("Profile Name"));
        profileNameField.setEnabled(false);
        profileNameField.addValueChangeListener(e->{
            loadDataWizard.nextButton.setEnabled(profileBinder.isValid());            
        });
        // The binder is used to validate the profile name field; its validation state drives the
        // Next button and the error span.
        profileBinder = new Binder<String>();
        Span saveProfileError = UiUtils.getErrorSpan();
        profileBinder.forField(profileNameField)
                .withValidator(profileNameValue -> {
                    // The rule only applies while "Save As Profile" is ticked; otherwise any name,
                    // even blank, is valid.
                    if (saveProfileCheckbox.getValue()) {
                        if (StringUtils.isBlank(profileNameValue) || profileNameValue.equals(controller.getMessage("<Configured>"))) {
                            return false;
                        }
                    }
                    return true;
                }, controller.getMessage("Profile Name cannot be blank or \"<Configured>\""))
                .withValidationStatusHandler(UiUtils.getValidationHandler(profileNameField, saveProfileError))
                .bind(s -> s, (s, d) -> s = d);
        profileLayout.add(profileNameField);
        profileLayout.setVerticalComponentAlignment(Alignment.END, profileNameField);
        add(profileLayout, saveProfileError);
        setHorizontalComponentAlignment(Alignment.END, saveProfileError);

        tableSelects = new ArrayList<TableSelect>();
        rememberedSelection = new HashSet<TableSelect>();
        boolean catalogProvided = false;
        boolean schemaProvided = false;
        String sourceNodeGroup = properties.getSourceNodeGroupId();
        String targetNodeGroup = properties.getTargetNodeGroupId();
        // Only routers on the chosen source-to-target link with an initial load order of 0 or more
        // become rows.
        for (TriggerRouter triggerRouter : triggerRouterService.getTriggerRouters(false)) {
            NodeGroupLink groupLink = triggerRouter.getRouter().getNodeGroupLink();
            if (groupLink.getSourceNodeGroupId().equals(sourceNodeGroup) && groupLink.getTargetNodeGroupId().equals(targetNodeGroup)
                    && triggerRouter.getInitialLoadOrder() >= 0) {
                Trigger trigger = triggerRouter.getTrigger();
                // A trigger without a wildcarded source gives one row. A wildcarded trigger gives
                // one row per active trigger history with the same trigger id, so a wildcard
                // matching three tables yields three rows.
                if (!triggerRouter.getTrigger().isSourceWildCarded()) {
                    tableSelects.add(new TableSelect(triggerRouter));
                } else {
                    for (TriggerHistory hist : getActiveTriggerHistories()) {
                        if (hist.getTriggerId().equals(trigger.getTriggerId())) {
                            tableSelects.add(new TableSelect(hist));
                        }
                    }
                }
                // The catalog and schema columns are shown only if at least one included trigger
                // names a source catalog or schema.
                if (!StringUtils.isEmpty(trigger.getSourceCatalogName())) {
                    catalogProvided = true;
                }
                if (!StringUtils.isEmpty(trigger.getSourceSchemaName())) {
                    schemaProvided = true;
                }
            }
        }

        tableGrid = new Grid<TableSelect>();
        Binder<TableSelect> binder = new Binder<>();
        tableGrid.getEditor().setBinder(binder);
        tableGrid.setSelectionMode(Grid.SelectionMode.MULTI);
        tableGrid.addSelectionListener(this::onSelectionChanged);
        tableGrid.addItemClickListener(this::onItemClick);
        // Rows whose trigger router is disabled get a distinct style; onSelectionChanged also
        // refuses to select them.
        tableGrid.setClassNameGenerator(selectTable -> {
            TriggerRouter triggerRouter = selectTable.getTriggerRouter();
            if (triggerRouter != null && !triggerRouter.isEnabled()) {
                return "v-grid-row-ignored";
            }
            return null;
        });

        // The filter row is appended first and the title row is prepended, so the titles sit above
        // the filter fields.
        HeaderRow filterRow = tableGrid.appendHeaderRow();

        HeaderRow headerRow = tableGrid.prependHeaderRow();

        if (catalogProvided) {
            tableGrid.addColumn(TableSelectScreen::sourceCatalogValue).setKey("sourceCatalogName");
            catalogFilter = createFilterField();
            filterRow.getCell(tableGrid.getColumnByKey("sourceCatalogName")).setComponent(catalogFilter);
            headerRow.getCell(tableGrid.getColumnByKey("sourceCatalogName")).setText(controller.getMessage("Source Catalog"));
        }
        if (schemaProvided) {
            tableGrid.addColumn(TableSelectScreen::sourceSchemaValue).setKey("sourceSchemaName");
            schemaFilter = createFilterField();
            filterRow.getCell(tableGrid.getColumnByKey("sourceSchemaName")).setComponent(schemaFilter);
            headerRow.getCell(tableGrid.getColumnByKey("sourceSchemaName")).setText(controller.getMessage("Source Schema"));
        }
        tableGrid.addColumn(TableSelectScreen::sourceTableValue).setKey("sourceTableName");
        tableFilter = createFilterField();
        filterRow.getCell(tableGrid.getColumnByKey("sourceTableName")).setComponent(tableFilter);
        headerRow.getCell(tableGrid.getColumnByKey("sourceTableName")).setText("Table");

        TextField textEditor = new TextField();
        // Edits in the where clause cell are written straight into the row's TableSelect through
        // this binder.
        binder.forField(textEditor).bind(TableSelect::getInitialLoadSelect, TableSelect::setInitialLoadSelect);
        tableGrid.addColumn(TableSelect::getInitialLoadSelect).setEditorComponent(textEditor).setKey("initialLoadSelect");
        headerRow.getCell(tableGrid.getColumnByKey("initialLoadSelect")).setText("Where clause");

        for (Grid.Column<TableSelect> column : tableGrid.getColumns()) {
            column.setResizable(true);
        }

        tableGrid.setSizeFull();
        List<GridSortOrder<TableSelect>> sortOrderList = new ArrayList<GridSortOrder<TableSelect>>();
        // Rows start sorted by table name, ascending.
        sortOrderList.add(new GridSortOrder<TableSelect>(tableGrid.getColumnByKey("sourceTableName"), SortDirection.ASCENDING));
        tableGrid.sort(sortOrderList);

        // While a row is being edited, Enter belongs to the editor instead of the wizard's next button
        Editor<TableSelect> editor = tableGrid.getEditor();
        editor.addOpenListener(e -> {
            // The null checks keep at most one Enter shortcut registered on the Next button as the
            // editor opens and closes.
            if (loadDataWizard.nextShortcut != null) {
                loadDataWizard.nextShortcut.remove();
                loadDataWizard.nextShortcut = null;
            }
        });
        editor.addCancelListener(e -> {
            if (loadDataWizard.nextShortcut == null) {
                loadDataWizard.nextShortcut = loadDataWizard.nextButton.addClickShortcut(Key.ENTER);
            }
        });
        editor.addSaveListener(e -> {
            if (loadDataWizard.nextShortcut == null) {
                loadDataWizard.nextShortcut = loadDataWizard.nextButton.addClickShortcut(Key.ENTER);
            }
        });

        tableGrid.setItems(tableSelects);
        CommonUiUtils.configureEditor(tableGrid);
        addAndExpand(tableGrid);

        // Setting the value fires the profile listener once, which sets up the where clauses and
        // the filtered grid. Empty selection is only disallowed after a value is in place.
        profileSelect.setValue(controller.getMessage("<Configured>"));
        profileSelect.setEmptySelectionAllowed(false);
    }

    /**
     * Rebuilds the grid items from the full list. It iterates over a copy of rememberedSelection
     * because each select call fires onSelectionChanged, which clears and refills that set.
     */
    private void applyFilters() {
        List<TableSelect> filteredList = new ArrayList<>();
        for (TableSelect select : tableSelects) {
            if (!isFilteredOut(select)) {
                filteredList.add(select);
            }
        }
        tableGrid.setItems(filteredList);
        for (TableSelect tableSelect : new HashSet<TableSelect>(rememberedSelection)) {
            if (filteredList.contains(tableSelect)) {
                tableGrid.select(tableSelect);
            }
        }
    }

    /**
     * Each filter is a case-insensitive substring match, and a blank or absent filter passes every
     * row. For example, "ord" keeps "ORDERS" and "sales_order". A row whose name is null fails any
     * non-blank filter on that field.
     */
    private boolean isFilteredOut(TableSelect select) {
        boolean validCatalog = catalogFilter == null || StringUtils.isBlank(catalogFilter.getValue()) || (select.getSourceCatalogName() != null
                && select.getSourceCatalogName().toLowerCase().contains(catalogFilter.getValue().toLowerCase()));

        boolean validSchema = schemaFilter == null || StringUtils.isBlank(schemaFilter.getValue()) || (select.getSourceSchemaName() != null
                && select.getSourceSchemaName().toLowerCase().contains(schemaFilter.getValue().toLowerCase()));

        boolean validTable = StringUtils.isBlank(tableFilter.getValue()) || (select.getSourceTableName() != null
                && select.getSourceTableName().toLowerCase().contains(tableFilter.getValue().toLowerCase()));
        return !(validCatalog && validSchema && validTable);
    }

    /**
     * Loads the active trigger histories once and removes any whose source table is one of the
     * TableConstants tables for the configured table prefix. The match ignores case when
     * db.metadata.ignore.case is set.
     */
    protected List<TriggerHistory> getActiveTriggerHistories() {
        if (activeTriggerHistories == null) {
            ISymmetricEngine symmetricEngine = controller.getSymmetricEngine();
            ITriggerRouterService triggerRouterService = symmetricEngine.getTriggerRouterService();

            boolean ignoreCase = controller.getSymmetricEngine().getParameterService().is("db.metadata.ignore.case");

            List<String> symTables = TableConstants.getTables(controller.getSymmetricEngine().getParameterService().getTablePrefix());

            // Copies the service's list so that removing entries does not change it.
            activeTriggerHistories = new ArrayList<TriggerHistory>(triggerRouterService.getActiveTriggerHistories());

            Iterator<TriggerHistory> iter = activeTriggerHistories.iterator();
            while (iter.hasNext()) {
                TriggerHistory hist = iter.next();
                for (String symTable : symTables) {
                    if (hist.getSourceTableName().equals(symTable) || (ignoreCase && hist.getSourceTableName().equalsIgnoreCase(symTable))) {
                        iter.remove();
                        break;
                    }
                }
            }
        }
        return activeTriggerHistories;
    }

    /**
     * LAZY mode fires the value change, and so applyFilters, after the user pauses typing, not on
     * every keystroke.
     */
    private TextField createFilterField() {
        TextField filter = new TextField();
        filter.setHeight("20px");
        filter.setWidthFull();
        filter.addValueChangeListener(s -> {
            applyFilters();
        });
        filter.setValueChangeMode(ValueChangeMode.LAZY);
        return filter;
    }

    @Override
    public boolean isNextAllowed() {
        return true;
    }

    @Override
    public boolean isFinishAllowed() {
        return true;
    }

    /**
     * Uses rememberedSelection, so selected rows hidden by the filters are still loaded. Unlike
     * getNextScreen, it neither saves a profile nor sets full load.
     */
    @Override
    public boolean saveAndFinish() {
        properties.setTablesSelected(new HashSet<TableSelect>(rememberedSelection));
        return true;
    }

    @Override
    public boolean isSkippable() {
        return true;
    }

    @Override
    public boolean isValidForNext() {
        return true;
    }

    /**
     * Whether to save a profile is read from the name field's enabled state, which follows the
     * checkbox. An invalid name returns null instead of the next screen.
     */
    @Override
    public WizardScreen2 getNextScreen() {
        boolean saveProfile = profileNameField.isEnabled();
        if (saveProfile) {
            if (profileBinder.validate().isOk()) {
                Gson gson = new Gson();
                List<SimpleTableSelect> simpleTableSelectList = new ArrayList<SimpleTableSelect>();
                Set<TableSelect> selectedItems = rememberedSelection;
                // Every row is stored with a flag telling whether it is selected, so restoring the
                // profile can set where clauses on unselected rows too. A profile with an existing
                // name is replaced.
                for (TableSelect tableSelect : tableSelects) {
                    if (selectedItems.contains(tableSelect)) {
                        simpleTableSelectList.add(new SimpleTableSelect(tableSelect, true));
                    } else {
                        simpleTableSelectList.add(new SimpleTableSelect(tableSelect, false));
                    }
                }
                if (profiles == null) {
                    profiles = new HashMap<String, List<SimpleTableSelect>>();
                }
                profiles.put(profileNameField.getValue(), simpleTableSelectList);
                String userId = controller.getConsoleUser().getUserId();
                TypedProperties newSettings = proConsoleService.getSettings(userId);
                newSettings.setProperty("data.load.wizard.profiles", gson.toJson(profiles));
                proConsoleService.saveSettings(newSettings, userId);
            } else {
                return null;
            }
        }
        properties.setTablesSelected(new HashSet<TableSelect>(rememberedSelection));
        // Full load is set only when every candidate row is selected, for example 5 of 5, counting
        // rows hidden by filters.
        if (properties.getTablesSelected().size() == tableSelects.size()) {
            properties.setFullLoad(true);
        }
        return new LoadDataSummaryStep(getWizard(), controller, properties);
    }

    /**
     * Server-side events that leave nothing selected are ignored, such as deselectAll, so
     * rememberedSelection survives programmatic clearing. Client events always rebuild it from the
     * grid's selection, dropping rows whose router is disabled.
     */
    private void onSelectionChanged(SelectionEvent<Grid<TableSelect>, TableSelect> event) {
        Set<TableSelect> added = event.getAllSelectedItems();
        if (event.isFromClient() || (!added.isEmpty())) {
            Set<TableSelect> previousSelection = new HashSet<TableSelect>(rememberedSelection);
            rememberedSelection.clear();
            for (TableSelect select : added) {
                if (select.getTriggerRouter() != null && !select.getTriggerRouter().isEnabled()) {
                    tableGrid.deselect(select);
                } else {
                    rememberedSelection.add(select);
                }
            }

            // Keep selections that are currently hidden by the filters
            for (TableSelect select : previousSelection) {
                if (isFilteredOut(select)) {
                    rememberedSelection.add(select);
                }
            }
        }
    }

    /**
     * A click that has a column makes that row the only selection; other clicks leave the
     * multi-selection as it is.
     */
    private void onItemClick(ItemClickEvent<TableSelect> event) {
        TableSelect select = event.getItem();
        if (event.getColumn() != null) {
            tableGrid.deselectAll();
            tableGrid.select(select);
        }
    }

    /**
     * Static value providers for the catalog, schema and table columns.
     */
    private static Object sourceCatalogValue(TableSelect select) {
        return select.getSourceCatalogName();
    }

    private static Object sourceSchemaValue(TableSelect select) {
        return select.getSourceSchemaName();
    }

    private static Object sourceTableValue(TableSelect select) {
        return select.getSourceTableName();
    }

}
