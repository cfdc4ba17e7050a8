/*
 * Builds the wizard step where the user picks which tables to load for the chosen source and
 * target node groups. The constructor gathers candidate tables once into allTables from enabled
 * trigger routers on that group pair, then builds catalog, schema and name filters, a
 * saved-profile picker and a two-column selector. selectedTables mirrors the selector through its
 * selection listener, and viewableTables is rebuilt by refreshTables from the current filters
 * while always keeping the selected tables. Profiles are read from and written back to a per-user
 * JSON setting. next() and last() copy the selector's choice into the wizard context, and next()
 * also picks the following screen.
 */
package com.norsator.symmetric.console.ui.wizard.load;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.norsator.symmetric.console.model.SimpleTableSelect;
import com.norsator.symmetric.console.model.TableSelect;
import com.norsator.symmetric.console.service.IProConsoleService;
import com.norsator.symmetric.console.ui.common.IUIController;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.formlayout.FormLayout;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.icon.Icon;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.orderedlayout.FlexComponent;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.select.Select;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.data.value.ValueChangeMode;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.lang3.StringUtils;
import org.norsator.properties.TypedProperties;
import org.norsator.symmetric.model.NodeGroupLink;
import org.norsator.symmetric.model.Trigger;
import org.norsator.symmetric.model.TriggerHistory;
import org.norsator.symmetric.model.TriggerRouter;
import org.norsator.vaadin.ui.common.CommonUiUtils;
import org.vaadin.tatu.TwinColSelect;

/**
 * This class provides the user with a dual-list select box populated
 * with the names of tables available to synchronize for the selected Source/Target nodes
 *
 * It also provides a mechanism to filter the list by table name and to select some
 * subset of the available tables.
 *
 * User selections are stored in the wizard context when the next or last button is clicked.
 */
public class TableSelectScreen extends AbstractLoadDataScreen implements ILoadWizardScreen {
    private static final long serialVersionUID = 1L;

    /**
     * Used to read the user's settings when profiles load and to save them again after a profile
     * is deleted.
     */
    IProConsoleService consoleService;
    /**
     * Profile name to saved table list, parsed from the user's JSON setting; Gson yields null when
     * the setting is absent, and then only the configured entry is offered.
     */
    Map<String, List<SimpleTableSelect>> profileMap;

    /**
     * Assigned after the profile listener that uses it is created; this works only because that
     * listener first fires at the later setValue call near the end of the constructor.
     */
    Button deleteButton;
    /**
     * Lazy cache for getActiveTriggerHistories, null until the first call.
     */
    List<TriggerHistory> histories;

    // Tables available to the user
    Set<TableSelect> allTables = new HashSet<>();
    // The set of tables currently selected
    Set<TableSelect> selectedTables = new TreeSet<>();
    // The active view of the tables exposed to the selector
    Set<TableSelect> viewableTables = new HashSet<>();

    /**
     * Items are the currently viewable tables, and its selection is mirrored into selectedTables.
     */
    TwinColSelect<TableSelect> tableSelector = new TwinColSelect<>();

    Select<String> sourceCatalogSelect = new Select<>();
    /**
     * Catalog the catalog select is preset to, and the value that blank catalogs on tables are
     * treated as matching.
     */
    String defaultCatalog;
    Select<String> sourceSchemaSelect = new Select<>();
    /**
     * Same role as defaultCatalog, for schema matching.
     */
    String defaultSchema;

    TextField filterField;

    /**
     * Order matters here: allTables must be filled before getCatalogs and getSchemas run, and the
     * catalog value must be set before refreshSchemas reads it.
     */
    public TableSelectScreen(final LoadDataWizard loadDataWizard, final IUIController controller, LoadWizardContext properties) {
        super(loadDataWizard, controller, "Choose the tables to load.", null, properties);
        consoleService = controller.getProConsoleService();
        String sourceNodeGroup = properties.getSourceNodeGroupId();
        String targetNodeGroup = properties.getTargetNodeGroupId();

        for (TriggerRouter triggerRouter : controller.getSymmetricEngine().getTriggerRouterService().getTriggerRouters(false)) {
            if (triggerRouter.isEnabled()) {
                NodeGroupLink groupLink = triggerRouter.getRouter().getNodeGroupLink();
                // Limit exposed tables to the currently selected pair but also filter out router entries
                // with a negative value for initial load order, which makes tables unavailable for loading.
                if (groupLink.getSourceNodeGroupId().equals(sourceNodeGroup) &&
                        groupLink.getTargetNodeGroupId().equals(targetNodeGroup) &&
                        triggerRouter.getInitialLoadOrder() >= 0) {
                    Trigger trigger = triggerRouter.getTrigger();
                    // A wildcard trigger covers many tables, so one TableSelect is added per
                    // active trigger history carrying this trigger's id; getActiveTriggerHistories
                    // is cached, so several wildcard routers fetch the histories only once.
                    if (triggerRouter.getTrigger().isSourceWildCarded()) {
                        // WC router -- get existing trigger history entries to extract table names
                        List<TriggerHistory> histories = getActiveTriggerHistories();
                        for (TriggerHistory hist : histories) {
                            if (hist.getTriggerId().equals(trigger.getTriggerId())) {
                                allTables.add(new TableSelect(hist));
                            }
                        }
                    } else {
                        allTables.add(new TableSelect(triggerRouter));
                    }
                }
            }
        }

        HorizontalLayout tableFilteringLayout = new HorizontalLayout();
        tableFilteringLayout.setSpacing(false);

        List<String> catalogList = getCatalogs();
        // With no non-blank catalogs the select is hidden, and getSchemas and getTables then skip
        // catalog filtering entirely.
        if (!catalogList.isEmpty()) {
            // The any entry is inserted at index 0 so it is the fallback value when no catalog
            // matches the default.
            catalogList.add(0, controller.getMessage("<Any>"));
            sourceCatalogSelect.setItems(catalogList);
            sourceCatalogSelect.setLabel(controller.getMessage("Source Catalog"));
            sourceCatalogSelect.setWidth("16em");
            sourceCatalogSelect.getStyle().set("margin-right", "16px");
            tableFilteringLayout.add(sourceCatalogSelect);
            defaultCatalog = getDefaultCatalog();
            // Starts at the any entry, then switches to the first catalog equal to the default
            // ignoring case; for example a default of MAIN selects main from the list of the any
            // entry plus main.
            sourceCatalogSelect.setValue(catalogList.get(0));
            for (String catalog : catalogList) {
                if (catalog != null && catalog.equalsIgnoreCase(defaultCatalog)) {
                    sourceCatalogSelect.setValue(catalog);
                    break;
                }
            }
            sourceCatalogSelect.addValueChangeListener(event -> {
                // Only user changes refresh the lists; the profile listener sets this select
                // programmatically and fills the selector itself. Schemas are refreshed before
                // tables because getTables reads the schema value.
                if (event.isFromClient()) {
                    refreshSchemas();
                    refreshTables();
                }
            });
        } else {
            sourceCatalogSelect.setVisible(false);
        }
        sourceSchemaSelect.setLabel(controller.getMessage("Source Schema"));
        sourceSchemaSelect.setWidth("16em");
        // Builds the schema list for the catalog chosen above, so the default-schema lookup below
        // sees the right choices.
        refreshSchemas();
        tableFilteringLayout.add(sourceSchemaSelect);
        defaultSchema = getDefaultSchema();
        // If no schema equals the default ignoring case, the value set by refreshSchemas stays in
        // place.
        for (String schema : getSchemas()) {
            if (schema != null && schema.equalsIgnoreCase(defaultSchema)) {
                sourceSchemaSelect.setValue(schema);
                break;
            }
        }
        sourceSchemaSelect.addValueChangeListener(event -> {
            if (event.isFromClient()) {
                refreshTables();
            }
        });

        filterField = new TextField();
        filterField.setWidth("16em");
        filterField.getStyle().set("margin-top", "8px");
        filterField.setPrefixComponent(new Icon(VaadinIcon.SEARCH));
        filterField.setPlaceholder("Filter Tables");
        // LAZY mode with a 200 ms timeout fires the listener only after typing pauses, so each
        // keystroke does not rebuild the table list.
        filterField.setValueChangeMode(ValueChangeMode.LAZY);
        filterField.setValueChangeTimeout(200);
        filterField.addValueChangeListener(event -> {
            filterField.setValue(event.getValue());
            refreshTables();
        });
        VerticalLayout leftLayout = new VerticalLayout(tableFilteringLayout, filterField, new Span(controller.getMessage("Available Tables")));
        leftLayout.setWidth("54.2%");
        leftLayout.setPadding(false);

        // Profiles are stored per-user as a JSON map in the console settings
        List<String> profileNameList = new ArrayList<>();
        String json = consoleService.getSettings(controller.getConsoleUser().getUserId()).get("data.load.wizard.profiles");
        Gson gson = new Gson();
        Type mapType = new TypeToken<Map<String, List<SimpleTableSelect>>>() {
        }.getType();
        // The type token is needed so Gson builds lists of SimpleTableSelect rather than generic
        // maps.
        profileMap = gson.fromJson(json, mapType);

        // Grab all profile names for use in selector
        if (profileMap != null) {
            profileNameList.addAll(profileMap.keySet());
            Collections.sort(profileNameList, String.CASE_INSENSITIVE_ORDER);
        }

        // Inserted after the sort so the configured entry always stays first.
        profileNameList.add(0, controller.getMessage("<Configured>"));
        // Runs on every profile choice: it clears the selection and restores each table's initial
        // load select from its trigger router, or to empty when there is none. Only then does it
        // apply the chosen profile.
        Select<String> profileSelect = new Select<>(controller.getMessage("Load Profile:"), event -> {
            tableSelector.deselectAll();
            selectedTables.clear(); // ensure we start over from blank
            // Reset configured initial load values before proceeding with profile request
            for (TableSelect tableSelect : allTables) {
                TriggerRouter triggerRouter = tableSelect.getTriggerRouter();
                if (triggerRouter != null) {
                    tableSelect.setInitialLoadSelect(triggerRouter.getInitialLoadSelect());
                } else {
                    tableSelect.setInitialLoadSelect("");
                }
            }
            String selection = event.getValue();
            // The choice is compared to the localized configured label, so both sides must come
            // from the same getMessage call.
            if (selection != null && (!selection.equals(controller.getMessage("<Configured>")))) {
                // Enable the delete button as selection is not configured table set
                deleteButton.setEnabled(true);
                // Add the selected tables and any configured initial load values from the
                // profile that matches the user selection
                for (SimpleTableSelect simpleTableSelect : profileMap.get(selection)) {
                    String catalog = simpleTableSelect.getCatalogName();
                    String schema = simpleTableSelect.getSchemaName();
                    String table = simpleTableSelect.getTableName();
                    // Each profile entry binds to the first table whose catalog, schema and name
                    // are all equal, case-sensitive, with null matching only null; for example a
                    // null catalog, dbo, orders entry does not match a table with an empty-string
                    // catalog.
                    for (TableSelect tableSelect : allTables) {
                        String tsCatalog = tableSelect.getSourceCatalogName();
                        String tsSchema = tableSelect.getSourceSchemaName();
                        String tsTable = tableSelect.getSourceTableName();
                        boolean catalogMatches = (catalog == null && tsCatalog == null) ||
                                (catalog != null && catalog.equals(tsCatalog));
                        boolean schemaMatches = (schema == null && tsSchema == null) ||
                                (schema != null && schema.equals(tsSchema));
                        boolean tableMatches = (table == null && tsTable == null) ||
                                (table != null && table.equals(tsTable));
                        if (catalogMatches && schemaMatches && tableMatches) {
                            if (simpleTableSelect.isSelected()) {
                                selectedTables.add(tableSelect);
                            }
                            // The where clause is applied even to tables the profile saved as
                            // unselected.
                            tableSelect.setInitialLoadSelect(simpleTableSelect.getWhereClause());
                            break;
                        }
                    }
                }

                // Programmatic resets do not count as client changes, so the select listeners stay
                // silent and the selector is filled directly below.
                if (sourceCatalogSelect.isVisible()) {
                    sourceCatalogSelect.setValue(controller.getMessage("<Any>"));
                }
                if (sourceSchemaSelect.isVisible()) {
                    sourceSchemaSelect.setValue(controller.getMessage("<Any>"));
                }
                // viewableTables only ever holds members of allTables, so after this it holds
                // every table and all profile picks are visible.
                viewableTables.addAll(allTables);
                tableSelector.setItems(viewableTables);
            } else {
                // Disable the delete button as selection is configured table set
                deleteButton.setEnabled(false);
            }
            // With the configured entry selectedTables is empty, so this clears the selector.
            tableSelector.setValue(selectedTables);
        }, profileNameList.toArray(new String[profileNameList.size()]));
        // Seeds the first population of the selector with every table.
        viewableTables.addAll(allTables);

        FormLayout loadLayout = new FormLayout();
        loadLayout.add(profileSelect);
        deleteButton = new Button(controller.getMessage("Delete"));
        deleteButton.addClickListener(e -> {
            // The '<Configured>' selection can't be deleted because deleteButton is disabled
            // for that selection

            // 1. Remove the entry in the map
            String selection = profileSelect.getValue();
            // Profile names are map keys, so removing the selected name drops its whole table
            // list.
            profileMap.remove(selection);
            // 2. Remove the entry in the display list so the user will see correct result
            profileNameList.remove(selection);
            // Replacing the items and then choosing the configured entry fires the profile
            // listener, which clears the selection and disables this button.
            profileSelect.setItems(profileNameList);
            // 3. Put the focus back on the default entry
            profileSelect.setValue(controller.getMessage("<Configured>"));

            // 4. Update the settings so the latest is persisted in database
            String userId = controller.getConsoleUser().getUserId();
            // Settings are re-read so other keys survive; only the profiles key is overwritten
            // with the reduced map.
            TypedProperties newSettings = consoleService.getSettings(userId);
            newSettings.setProperty("data.load.wizard.profiles", gson.toJson(profileMap));
            consoleService.saveSettings(newSettings, userId);

        });
        HorizontalLayout innerRightLayout = new HorizontalLayout(loadLayout, deleteButton);
        innerRightLayout.setVerticalComponentAlignment(FlexComponent.Alignment.END, deleteButton);
        innerRightLayout.setPadding(false);
        VerticalLayout rightLayout = new VerticalLayout(innerRightLayout, new Span(controller.getMessage("Selected Tables")));
        rightLayout.setWidth(null);
        rightLayout.setPadding(false);
        rightLayout.setHorizontalComponentAlignment(FlexComponent.Alignment.END, innerRightLayout);
        HorizontalLayout optionLayout = new HorizontalLayout(leftLayout);
        optionLayout.setDefaultVerticalComponentAlignment(FlexComponent.Alignment.END);
        // The right column takes the width left over after the left column's 54.2%.
        optionLayout.addAndExpand(rightLayout);
        add(optionLayout);

        // Populate the table selector
        List<TableSelect> sortedTableList = new ArrayList<>(viewableTables);
        Collections.sort(sortedTableList);
        tableSelector.setItems(sortedTableList);
        tableSelector.setWidthFull();
        tableSelector.setHeight("400px");
        // Labels show only the table name, not its catalog or schema.
        tableSelector.setItemLabelGenerator(table -> table.getSourceTableName());
        tableSelector.addSelectionListener(event -> {
            // Applying only the added and removed deltas keeps selected tables that the current
            // filters hide from the selector.
            selectedTables.addAll(event.getAddedSelection());
            selectedTables.removeAll(event.getRemovedSelection());
        });
        addAndExpand(tableSelector);
        // Moving from no value to the configured entry fires the profile listener once, which
        // needs deleteButton to be built already. Empty selection is disallowed only afterwards.
        profileSelect.setValue(controller.getMessage("<Configured>"));
        profileSelect.setEmptySelectionAllowed(false);
        // Applies the default catalog and schema filters to the selector's first listing.
        refreshTables();
    }

    /**
     * Rebuilds the schema choices for the current catalog and keeps the old schema when it is
     * still offered, otherwise falls back to the any entry; for example moving from schema sales
     * to a catalog that offers only dbo gives the any entry.
     */
    public void refreshSchemas() {
        String oldValue = sourceSchemaSelect.getValue();
        List<String> schemaList = getSchemas();
        schemaList.add(0, controller.getMessage("<Any>"));
        sourceSchemaSelect.setItems(schemaList);
        // Only the any entry means no schemas, and a hidden schema select makes getTables skip
        // schema filtering.
        if (schemaList.size() == 1) {
            // 1-entry select is "no schema" so hide the select widget
            sourceSchemaSelect.setVisible(false);
        } else {
            // Otherwise leave the UI intact and set our value
            sourceSchemaSelect.setVisible(true);
            sourceSchemaSelect.setValue(schemaList.contains(oldValue) ? oldValue : schemaList.get(0));
        }
    }

    /**
     * Rebuilds viewableTables as every selected table plus each filtered table that passes the
     * name filter and does not equalsByName any selected table. Selected tables therefore stay
     * listed whatever the filters.
     */
    public void refreshTables() {
        // Treats a filter field that has not been built yet as an empty filter.
        String filter = filterField == null ? "" : filterField.getValue();
        viewableTables.clear();
        viewableTables.addAll(selectedTables);
        for (TableSelect table : getTables()) {
            if (!CommonUiUtils.isFilteredOut(table.getSourceTableName(), filter) &&
                    selectedTables.stream().anyMatch(selected -> selected.equalsByName(table)) == false) {
                viewableTables.add(table);
            }
        }
        List<TableSelect> sortedTableList = new ArrayList<>(viewableTables);
        Collections.sort(sortedTableList);
        tableSelector.setItems(sortedTableList);
        // setItems replaces the item list, so the selection is pushed back afterwards.
        tableSelector.setValue(selectedTables);
    }

    /**
     * Distinct non-blank catalogs of all tables, sorted ignoring case; the duplicate check is
     * case-sensitive, so Sales and sales both appear.
     */
    public List<String> getCatalogs() {
        List<String> catalogs = new ArrayList<>();
        for (TableSelect table : allTables) {
            String catalog = table.getSourceCatalogName();
            if (StringUtils.isNotBlank(catalog) && !catalogs.contains(catalog)) {
                catalogs.add(catalog);
            }
        }
        Collections.sort(catalogs, String.CASE_INSENSITIVE_ORDER);
        return catalogs;
    }

    /**
     * A schema is kept when the catalog select is hidden, set to the any entry, equal to the
     * table's catalog, or equal to the default catalog ignoring case while the table's catalog is
     * blank. The trailing AND terms bind tighter than the ORs.
     */
    public List<String> getSchemas() {
        List<String> schemas = new ArrayList<>();
        String catalog = sourceCatalogSelect.getValue();
        for (TableSelect table : allTables) {
            String schema = table.getSourceSchemaName();
            if (StringUtils.isNotBlank(schema) && !schemas.contains(schema) &&
                    (!sourceCatalogSelect.isVisible() ||
                    controller.getMessage("<Any>").equals(catalog) ||
                            StringUtils.equals(catalog, table.getSourceCatalogName()) ||
                    catalog != null && catalog.equalsIgnoreCase(defaultCatalog) &&  // match platform default
                    StringUtils.isBlank(table.getSourceCatalogName()))              // with blank
                 ) {
                schemas.add(schema);
            }
        }
        Collections.sort(schemas, String.CASE_INSENSITIVE_ORDER);
        return schemas;
    }

    /**
     * Applies the catalog test from getSchemas, then the same test for schemas; for example with
     * schema DBO selected and default schema dbo, a table with a blank schema is kept.
     */
    public List<TableSelect> getTables() {
        List<TableSelect> tables = new ArrayList<>();
        String catalog = sourceCatalogSelect.getValue();
        String schema = sourceSchemaSelect.getValue();
        for (TableSelect table : allTables) {
            if (!tables.contains(table) &&
                    (!sourceCatalogSelect.isVisible() ||
                            controller.getMessage("<Any>").equals(catalog) ||
                            StringUtils.equals(catalog, table.getSourceCatalogName()) ||
                    catalog != null && catalog.equalsIgnoreCase(defaultCatalog) &&  // match platform default
                    StringUtils.isBlank(table.getSourceCatalogName()))              // with blank
            )
            {
                if (!sourceSchemaSelect.isVisible() ||
                      controller.getMessage("<Any>").equals(schema) ||
                      StringUtils.equals(schema, table.getSourceSchemaName()) ||
                      schema != null && schema.equalsIgnoreCase(defaultSchema) &&     // match platform default
                      StringUtils.isBlank(table.getSourceSchemaName()))               // with blank
                {
                    tables.add(table);
                }
            }
        }
        // Sorted by source table name with case-sensitive compareTo.
        tables.sort((t0, t1) -> t0.getSourceTableName().compareTo(t1.getSourceTableName()));
        return tables;
    }

    /**
     * Uses the controller's default for the source node group, falling back to the target dialect
     * platform's default when that is null.
     */
    protected String getDefaultCatalog() {
        String defaultCatalog = controller.getDefaultCatalog(wizardContext.getSourceNodeGroupId());
        if (defaultCatalog == null) {
            defaultCatalog = controller.getSymmetricEngine().getTargetDialect().getPlatform().getDefaultCatalog();
        }
        return defaultCatalog;
    }

    /**
     * Same lookup and fallback as getDefaultCatalog, for schemas.
     */
    protected String getDefaultSchema() {
        String defaultSchema = controller.getDefaultSchema(wizardContext.getSourceNodeGroupId());
        if (defaultSchema == null) {
            defaultSchema = controller.getSymmetricEngine().getTargetDialect().getPlatform().getDefaultSchema();
        }
        return defaultSchema;
    }

    @Override
    protected List<TriggerHistory> getActiveTriggerHistories() {
        // Cache the histories so they are only fetched once
        if (histories == null) {
            // Cached so each wildcard trigger in the constructor reuses one fetch.
            histories = super.getActiveTriggerHistories();
        }
        return histories;
    }

    @Override
    public boolean isLastVisible() {
        return true;
    }

    @Override
    public boolean isLastEnabled() {
        return true;
    }

    /**
     * Stores the selection as it stands, empty included, and ends the wizard.
     */
    @Override
    public boolean last() {
        // Update the wizard context
        wizardContext.setTablesSelected(tableSelector.getSelectedItems());
        return true;
    }

    @Override
    public boolean isNextVisible() {
        return true;
    }

    @Override
    public boolean isNextEnabled() {
        return true;
    }

    @Override
    public ILoadWizardScreen next() {
        if (!tableSelector.getSelectedItems().isEmpty()) {
            wizardContext.setTablesSelected(tableSelector.getSelectedItems());

            // Mark the load as a full load if the user has chosen all tables
            wizardContext.setFullLoad(wizardContext.getTablesSelected().size() == allTables.size());

            String reloadSelectOverride = controller.getSymmetricEngine().getParameterService().getString("initial.load.reload.select.override");
            // A non-blank override containing a colon sends the user to the override screen;
            // anything else goes to the where clause screen.
            if (StringUtils.isNotBlank(reloadSelectOverride) && reloadSelectOverride.contains(":")) {
                // Go to the WhereClauseOverrideScreen when an override of the SQL
                // statement used for the reload is configured
                return new WhereClauseOverrideScreen(getLoadDataWizard(), controller, wizardContext);
            } else {
                return new WhereClauseScreen(getLoadDataWizard(), controller, wizardContext);
            }
        } else {
            CommonUiUtils.notify(controller.getMessage("Please select at least one table by moving it to the box on the right."),
                    b -> getLoadDataWizard().enableCancelShortcut(!b));
            return null;
        }
    }
}
