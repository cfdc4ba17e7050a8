/*
 * Builds the compare-wizard step where the user picks tables to compare, taken from enabled
 * trigger routers on the wizard's source-to-target node group link. The constructor gathers every
 * candidate into allTables, then wires catalog and schema selects, a text filter, saved load
 * profiles and a two-column selector. Three sets are shared: allTables holds every candidate,
 * selectedTables mirrors the selector's chosen items through its selection listener, and
 * viewableTables backs the selector and is rebuilt by refreshTables. Because getTables reads the
 * schema select, refreshSchemas runs before refreshTables after a catalog change. next and last
 * copy the chosen items into the wizard context.
 */
package com.norsator.symmetric.console.ui.wizard.compare;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.norsator.symmetric.console.model.SimpleTableSelect;
import com.norsator.symmetric.console.model.TableSelect;
import com.norsator.symmetric.console.service.IProConsoleService;
import com.norsator.symmetric.console.ui.common.IUIController;
import com.vaadin.flow.component.AbstractField;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.HasValue;
import com.vaadin.flow.component.ItemLabelGenerator;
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
import com.vaadin.flow.data.selection.MultiSelectionListener;
import com.vaadin.flow.data.value.ValueChangeMode;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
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

public class TableSelectScreen extends AbstractCompareScreen implements ICompareWizardScreen {
    private static final long serialVersionUID = 1L;
    IProConsoleService consoleService;
    Map<String, List<SimpleTableSelect>> profileMap;
    /**
     * TreeSet, so ordering and duplicate detection follow TableSelect's natural ordering; a second
     * entry that compares equal is dropped.
     */
    Set<TableSelect> allTables = new TreeSet<>();
    /**
     * Updated by the selector's selection listener and by profile loading; refreshTables puts
     * these first so chosen tables stay listed whatever the filters are.
     */
    Set<TableSelect> selectedTables = new TreeSet<>();
    /**
     * Cleared and refilled by refreshTables, and refilled with every table when a profile is
     * loaded.
     */
    Set<TableSelect> viewableTables = new TreeSet<>();
    TwinColSelect<TableSelect> tableSelector = new TwinColSelect<>();
    Button deleteButton;
    /**
     * Filled on the first call to getActiveTriggerHistories and reused afterwards.
     */
    List<TriggerHistory> histories;

    Select<String> sourceCatalogSelect = new Select<>();
    /**
     * Lets tables with a blank catalog still match when the chosen catalog equals this default,
     * ignoring case; defaultSchema plays the same role for schemas.
     */
    String defaultCatalog;

    Select<String> sourceSchemaSelect = new Select<>();
    String defaultSchema;

    TextField filterField;

    public TableSelectScreen(final CompareWizard loadDataWizard, final IUIController controller,
            CompareWizardContext properties) {
        super(loadDataWizard, controller, "Comparison - Choose the tables to compare", null,
                properties);
        this.consoleService = controller.getProConsoleService();

        String sourceNodeGroup = properties.getSourceNodeGroupId();
        String targetNodeGroup = properties.getTargetNodeGroupId();

        List<TriggerRouter> triggerRouters = controller.getSymmetricEngine()
                .getTriggerRouterService()
                .getTriggerRouters(false);
        // A router contributes only when enabled, on exactly this source and target group pair,
        // and with an initial load order of zero or more; a router with order -1 is skipped.
        for (TriggerRouter triggerRouter : triggerRouters) {
            if (triggerRouter.isEnabled()) {
                NodeGroupLink groupLink = triggerRouter.getRouter().getNodeGroupLink();
                if (groupLink.getSourceNodeGroupId().equals(sourceNodeGroup) && groupLink
                        .getTargetNodeGroupId().equals(targetNodeGroup)
                        && triggerRouter.getInitialLoadOrder() >= 0) {
                    Trigger trigger = triggerRouter.getTrigger();
                    // A wildcard trigger yields one entry per active history with the same trigger
                    // id, so three matching histories give three entries; a named trigger yields
                    // one entry built from the router.
                    if (triggerRouter.getTrigger().isSourceWildCarded()) { // Wildcard table: one entry per active history
                        for (TriggerHistory hist : getActiveTriggerHistories()) {
                            if (hist.getTriggerId().equals(trigger.getTriggerId())) {
                                allTables.add(new TableSelect(hist));
                            }
                        }
                    } else { // Named table
                        allTables.add(new TableSelect(triggerRouter));
                    }
                }
            }
        }

        HorizontalLayout tableFilteringLayout = new HorizontalLayout();
        tableFilteringLayout.setSpacing(false);
        // Catalogs
        List<String> catalogList = getCatalogs();
        if (!catalogList.isEmpty()) {
            // "<Any>" is added only when some table has a non-blank catalog; otherwise the select
            // is hidden and getSchemas and getTables skip catalog filtering because isVisible is
            // false.
            catalogList.add(0, controller.getMessage("<Any>"));
            sourceCatalogSelect.setItems(catalogList);
            sourceCatalogSelect.setLabel(controller.getMessage("Source Catalog"));
            sourceCatalogSelect.setWidth("16em");
            sourceCatalogSelect.getStyle().set("margin-right", "16px");
            tableFilteringLayout.add(sourceCatalogSelect);

            defaultCatalog = getDefaultCatalog();
            // Starts on "<Any>", then moves to the first catalog equal to the default ignoring
            // case; with no such catalog it stays on "<Any>".
            sourceCatalogSelect.setValue(catalogList.get(0));
            for (String catalog : catalogList) {
                if (catalog != null && catalog.equalsIgnoreCase(defaultCatalog)) {
                    sourceCatalogSelect.setValue(catalog);
                    break;
                }
            }
            sourceCatalogSelect.addValueChangeListener((HasValue.ValueChangeListener & Serializable) changeEvent -> {
                AbstractField.ComponentValueChangeEvent event = (AbstractField.ComponentValueChangeEvent) changeEvent;
                // Only user changes refresh; the programmatic setValue calls made when a profile
                // loads do not. Schemas go first because getTables reads the schema select's
                // value.
                if (event.isFromClient()) {
                    refreshSchemas();
                    refreshTables();
                }
            });
        } else {
            sourceCatalogSelect.setVisible(false);
        }

        // Schemas
        sourceSchemaSelect.setLabel(controller.getMessage("Source Schema"));
        sourceSchemaSelect.setWidth("16em");
        // Fills the schema items, and may hide the select, before the default schema is
        // preselected below.
        refreshSchemas();
        tableFilteringLayout.add(sourceSchemaSelect);

        defaultSchema = getDefaultSchema();
        // getSchemas uses the catalog value chosen above, so only schemas under that catalog can
        // become the default choice.
        for (String schema : getSchemas()) {
            if (schema != null && schema.equalsIgnoreCase(defaultSchema)) {
                sourceSchemaSelect.setValue(schema);
                break;
            }
        }
        sourceSchemaSelect.addValueChangeListener((HasValue.ValueChangeListener & Serializable) changeEvent -> {
            AbstractField.ComponentValueChangeEvent event = (AbstractField.ComponentValueChangeEvent) changeEvent;
            if (event.isFromClient()) {
                refreshTables();
            }
        });

        // Table filter

        filterField = new TextField();
        filterField.setWidth("16em");
        filterField.getStyle().set("margin-top", "8px");
        filterField.setPrefixComponent(new Icon(VaadinIcon.SEARCH));
        filterField.setPlaceholder("Filter Tables");
        // With LAZY mode and a 200 ms timeout, the table list is rebuilt once the user pauses
        // typing rather than on every key.
        filterField.setValueChangeMode(ValueChangeMode.LAZY);
        filterField.setValueChangeTimeout(200);
        filterField.addValueChangeListener(
                (HasValue.ValueChangeListener & Serializable) changeEvent -> {
                    AbstractField.ComponentValueChangeEvent<TextField, String> event = (AbstractField.ComponentValueChangeEvent) changeEvent;
                    filterField.setValue(event.getValue());
                    refreshTables();
                });

        // Tables on left
        VerticalLayout leftLayout = new VerticalLayout(tableFilteringLayout, filterField,
                new Span(controller.getMessage("Available Tables")));
        leftLayout.setWidth("54.2%");
        leftLayout.setPadding(false);

        // Load Profiles
        List<String> profileNameList = new ArrayList<>();
        // Saved profiles are a JSON map from profile name to table entries, stored in the current
        // user's settings; the null check covers the case where no map is stored.
        String json = consoleService.getSettings(controller.getConsoleUser().getUserId())
                .get("data.load.wizard.profiles");
        Gson gson = new Gson();
        Type mapType = new TypeToken<Map<String, List<SimpleTableSelect>>>() {
        }.getType();
        profileMap = gson.fromJson(json, mapType);
        if (profileMap != null) {
            profileNameList.addAll(profileMap.keySet());
            // Names are sorted ignoring case, then "<Configured>" is put at index 0 so it is
            // always the first choice.
            Collections.sort(profileNameList, String.CASE_INSENSITIVE_ORDER);
        }
        profileNameList.add(0, controller.getMessage("<Configured>"));
        Select<String> profileSelect = new Select<>();
        profileSelect.setItems(profileNameList);
        profileSelect.setLabel(controller.getMessage("Load Profile:"));
        profileSelect.addValueChangeListener((HasValue.ValueChangeListener & Serializable) changeEvent -> {
            AbstractField.ComponentValueChangeEvent<Select<String>, String> event = (AbstractField.ComponentValueChangeEvent) changeEvent;
            // Each profile change starts from a clean state: nothing selected, and each table's
            // initial load select restored from its router, or set to an empty string for entries
            // built from a trigger history.
            tableSelector.deselectAll();
            selectedTables.clear();
            for (TableSelect tableSelect : allTables) {
                TriggerRouter triggerRouter = tableSelect.getTriggerRouter();
                if (triggerRouter != null) {
                    tableSelect.setInitialLoadSelect(triggerRouter.getInitialLoadSelect());
                } else {
                    tableSelect.setInitialLoadSelect("");
                }
            }

            String selection = event.getValue();
            // Any real profile name enables Delete and applies its stored entries; "<Configured>"
            // leaves just the reset state.
            if (selection != null && !selection.equals(controller.getMessage("<Configured>"))) {
                deleteButton.setEnabled(true);
                for (SimpleTableSelect simpleTableSelect : profileMap.get(selection)) {
                    String catalog = simpleTableSelect.getCatalogName();
                    String schema = simpleTableSelect.getSchemaName();
                    String table = simpleTableSelect.getTableName();
                    for (TableSelect tableSelect : allTables) {
                        String tsCatalog = tableSelect.getSourceCatalogName();
                        String tsSchema = tableSelect.getSourceSchemaName();
                        String tsTable = tableSelect.getSourceTableName();

                        // Each part is compared exactly, with null matching only null; a stored
                        // entry (null, "dbo", "orders") matches only a table with null catalog,
                        // schema "dbo" and name "orders", not one with an empty-string catalog.
                        boolean catalogMatches = (catalog == null && tsCatalog == null)
                                || (catalog != null && catalog.equals(tsCatalog));
                        boolean schemaMatches = (schema == null && tsSchema == null)
                                || (schema != null && schema.equals(tsSchema));
                        boolean tableMatches = (table == null && tsTable == null)
                                || (table != null && table.equals(tsTable));
                        if (catalogMatches && schemaMatches && tableMatches) {
                            // The stored where clause is applied even to entries saved as
                            // unselected; break stops at the first matching table.
                            if (simpleTableSelect.isSelected()) {
                                selectedTables.add(tableSelect);
                            }
                            tableSelect.setInitialLoadSelect(simpleTableSelect.getWhereClause());
                            break;
                        }
                    }
                }

                // Filters go back to "<Any>" so loaded selections are not hidden; being
                // programmatic, these changes do not fire the refresh listeners.
                if (sourceCatalogSelect.isVisible()) {
                    sourceCatalogSelect.setValue(controller.getMessage("<Any>"));
                }
                if (sourceSchemaSelect.isVisible()) {
                    sourceSchemaSelect.setValue(controller.getMessage("<Any>"));
                }
                viewableTables.addAll(allTables);
                tableSelector.setItems(viewableTables);
            } else {
                deleteButton.setEnabled(false);
            }
            // Pushes the rebuilt selection into the selector; for "<Configured>" the set is empty,
            // so the selector ends with nothing chosen.
            tableSelector.setValue(selectedTables);
        });

        FormLayout loadLayout = new FormLayout();
        loadLayout.add(profileSelect);

        // Delete button
        deleteButton = new Button(controller.getMessage("Delete"));
        // Removes the chosen profile from the map, the name list and the select, falls back to
        // "<Configured>" (which disables this button through the select's listener), then writes
        // the whole map back as JSON into freshly read settings.
        deleteButton.addClickListener((ComponentEventListener & Serializable) clickEvent -> {
            String selection = profileSelect.getValue();
            profileMap.remove(selection);
            profileNameList.remove(selection);
            profileSelect.setItems(profileNameList);
            profileSelect.setValue(controller.getMessage("<Configured>"));

            String userId = controller.getConsoleUser().getUserId();
            TypedProperties newSettings = consoleService.getSettings(userId);
            newSettings.setProperty("data.load.wizard.profiles", gson.toJson(profileMap));
            consoleService.saveSettings(newSettings, userId);
        });

        HorizontalLayout innerRightLayout = new HorizontalLayout(loadLayout, deleteButton);
        innerRightLayout.setVerticalComponentAlignment(FlexComponent.Alignment.END, deleteButton);
        innerRightLayout.setPadding(false);

        // Table on right
        VerticalLayout rightLayout = new VerticalLayout(innerRightLayout,
                new Span(controller.getMessage("Selected Tables")));
        rightLayout.setWidth(null);
        rightLayout.setPadding(false);
        rightLayout.setHorizontalComponentAlignment(FlexComponent.Alignment.END, innerRightLayout);

        // The left side keeps its fixed 54.2% width while addAndExpand gives the right side the
        // remaining space.
        HorizontalLayout optionLayout = new HorizontalLayout(leftLayout);
        optionLayout.setDefaultVerticalComponentAlignment(FlexComponent.Alignment.END);
        optionLayout.addAndExpand(rightLayout);
        add(optionLayout);

        tableSelector.setItems(viewableTables);
        tableSelector.setWidthFull();
        tableSelector.setHeight("400px");
        // Labels show only the table name, so tables with the same name in different catalogs or
        // schemas look alike in the lists.
        tableSelector.setItemLabelGenerator((ItemLabelGenerator & Serializable) table -> ((TableSelect) table).getSourceTableName());
        // Keeps selectedTables in step with the selector so that refreshTables and profile loading
        // see the current choice.
        tableSelector.addSelectionListener((MultiSelectionListener<TwinColSelect<TableSelect>, TableSelect> & Serializable) event -> {
            selectedTables.addAll(event.getAddedSelection());
            selectedTables.removeAll(event.getRemovedSelection());
        });
        addAndExpand(tableSelector);

        // Setting "<Configured>" fires the profile listener, which resets the initial load selects
        // and disables Delete; deleteButton already exists by now because the listener uses it.
        profileSelect.setValue(controller.getMessage("<Configured>"));
        profileSelect.setEmptySelectionAllowed(false);

        // First fill of viewableTables, since the selector was given the set while it was still
        // empty.
        refreshTables();
    }

    public void refreshSchemas() {
        // Saved first so the user's schema survives a catalog change if that schema still exists
        // under the new catalog.
        String oldValue = sourceSchemaSelect.getValue();
        List<String> schemaList = getSchemas();
        schemaList.add(0, controller.getMessage("<Any>"));
        sourceSchemaSelect.setItems(schemaList);
        // A size of one means only "<Any>" is left; hiding the select also makes getTables ignore
        // the schema value.
        if (schemaList.size() == 1) { // only option is "<any>", no filtering capability needed
            sourceSchemaSelect.setVisible(false);
        } else {
            sourceSchemaSelect.setVisible(true);
            // preset previous value, if still available
            sourceSchemaSelect.setValue(schemaList.contains(oldValue)
                    ? oldValue
                    : schemaList.get(0));
        }
    }

    public void refreshTables() {
        // The null check covers calls made before filterField is created in the constructor.
        String filter = filterField == null ? "" : filterField.getValue();
        viewableTables.clear();
        // Selected tables go in first, so filters never remove them from view.
        viewableTables.addAll(selectedTables);
        for (TableSelect table : getTables()) {
            if (CommonUiUtils.isFilteredOut(table.getSourceTableName(), filter)) {
                continue;
            } // Filter tables shown based on filter field
            // A candidate is added only when no selected table is equalsByName to it.
            if (!selectedTables.stream().anyMatch(selected -> selected.equalsByName(table))) {
                viewableTables.add(table); // Skip tables already selected under the same name
            }
        }
        // Selection is reapplied after the items are rebuilt, then the data view is refreshed so
        // the new items show.
        tableSelector.setValue(selectedTables);
        tableSelector.getListDataView().refreshAll(); // Refresh tables as only filtered ones show
    }

    public List<String> getCatalogs() {
        List<String> catalogs = new ArrayList<>();
        for (TableSelect table : allTables) {
            String catalog = table.getSourceCatalogName();
            // Blank catalogs are skipped, and duplicates are dropped by a case-sensitive contains;
            // the result is sorted ignoring case.
            if (StringUtils.isNotBlank(catalog) && !catalogs.contains(catalog)) {
                catalogs.add(catalog);
            }
        }
        Collections.sort(catalogs, String.CASE_INSENSITIVE_ORDER);
        return catalogs;
    }

    public List<String> getSchemas() {
        List<String> schemas = new ArrayList<>();
        String catalog = sourceCatalogSelect.getValue();
        for (TableSelect table : allTables) {
            String schema = table.getSourceSchemaName();
            // A schema is kept when the catalog select is hidden or set to "<Any>", when it
            // matches the table's catalog, or when the chosen catalog equals the default ignoring
            // case and the table's catalog is blank; with default "MAIN", choosing "main" also
            // pulls in schemas of catalog-less tables.
            if (StringUtils.isNotBlank(schema) && !schemas.contains(schema)
                    && (!sourceCatalogSelect.isVisible() || controller.getMessage("<Any>").equals(catalog)
                            || StringUtils.equals(catalog, table.getSourceCatalogName()) || (catalog != null
                                    && catalog.equalsIgnoreCase(defaultCatalog)
                                    && StringUtils.isBlank(table.getSourceCatalogName())))) {
                schemas.add(schema);
            }
        }
        Collections.sort(schemas, String.CASE_INSENSITIVE_ORDER);
        return schemas;
    }

    public List<TableSelect> getTables() {
        List<TableSelect> tables = new ArrayList<>();
        String catalog = sourceCatalogSelect.getValue();
        String schema = sourceSchemaSelect.getValue();

        for (TableSelect table : allTables) {

            // Applies the same catalog rule as getSchemas and the matching rule for schemas, so a
            // table is kept only when both pass.
            if (!tables.contains(table) && (!sourceCatalogSelect.isVisible()
                    || controller.getMessage("<Any>").equals(catalog)
                    || StringUtils.equals(catalog, table.getSourceCatalogName()) || (catalog != null
                            && catalog.equalsIgnoreCase(defaultCatalog)
                            && StringUtils.isBlank(table.getSourceCatalogName())))
                    && (!sourceSchemaSelect.isVisible() || controller.getMessage("<Any>").equals(schema)
                            || StringUtils.equals(schema, table.getSourceSchemaName())
                            || (schema != null
                                    && schema.equalsIgnoreCase(defaultSchema)
                                    && StringUtils.isBlank(table.getSourceSchemaName())))) {
                tables.add(table);
            }
        }
        // sort the list by comparing the table name.
        tables.sort((t0, t1) -> t0.getSourceTableName().compareTo(t1.getSourceTableName()));

        return tables;
    }

    protected String getDefaultCatalog() {
        // A default set for the source node group comes first; without one, the target dialect
        // platform's default catalog is used.
        String defaultCatalog = controller.getDefaultCatalog(wizardContext.getSourceNodeGroupId());
        if (defaultCatalog == null) {
            defaultCatalog = controller.getSymmetricEngine().getTargetDialect().getPlatform()
                    .getDefaultCatalog();
        }
        return defaultCatalog;
    }

    protected String getDefaultSchema() {
        // Same fallback order as getDefaultCatalog, for schemas.
        String defaultSchema = controller.getDefaultSchema(wizardContext.getSourceNodeGroupId());
        if (defaultSchema == null) {
            defaultSchema = controller.getSymmetricEngine().getTargetDialect().getPlatform()
                    .getDefaultSchema();
        }
        return defaultSchema;
    }

    @Override
    protected List<TriggerHistory> getActiveTriggerHistories() {
        // The first call, made during construction for wildcard triggers, fetches from the
        // superclass; later calls reuse that list.
        if (histories == null) {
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

    @Override
    public boolean last() {
        // Stores the selector's current items in the wizard context and reports success.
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
    public ICompareWizardScreen next() {
        // Advancing needs at least one chosen table. Otherwise a notice is shown and null is
        // returned, so the wizard stays on this screen; while the notice is open the wizard's
        // cancel shortcut is turned off.
        if (!tableSelector.getSelectedItems().isEmpty()) {
            wizardContext.setTablesSelected(tableSelector.getSelectedItems());
            return new ScheduleScreen(getCompareWizard(), controller, wizardContext);
        } else { // no table selected, stay on this screen
            CommonUiUtils.notify(controller.getMessage(
                    "Please select at least one table by moving it to the box on the right."),
                    opened -> getCompareWizard().enableCancelShortcut(!opened));
            return null;
        }
    }

}
