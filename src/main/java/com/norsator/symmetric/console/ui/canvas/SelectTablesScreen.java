/*
 * Builds the step from three parts: a source-to-target layout whose source catalog, schema and
 * filter fields drive loadTables and refreshGrid, a channel combo box, and a multi-select table
 * grid. The user's checks live in three structures keyed by the qualified name. The grid's
 * selection listener fills them, and isChecked consults them before falling back to what the link
 * already carries. refreshGrid raises updatingSelection so that its own programmatic selection is
 * not recorded as user checks. next() runs saveTables, which applies and then clears the checks,
 * and afterwards marks the stepper step done and redraws the canvas.
 */
package com.norsator.symmetric.console.ui.canvas;

import com.norsator.symmetric.console.ui.common.IUIController;
import com.vaadin.flow.component.combobox.ComboBox;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.grid.GridVariant;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.select.Select;
import com.vaadin.flow.component.textfield.TextField;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.norsator.db.platform.IDatabasePlatform;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.vaadin.ui.common.CommonUiUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sidebar step that picks the tables the first endpoint replicates to the second: the tables of
 * the chosen source catalog and schema, the target catalog and schema they go to, and the channel
 * they use. Tables already replicated start checked; unchecking one takes it off the link. Next
 * goes on to the transforms, or closes the sidebar when the link carries no table.
 */
public class SelectTablesScreen extends AbstractSidebarScreen {

    private static final long serialVersionUID = 1L;

    /**
     * One logger per runtime class, used only for the table read failure.
     */
    private final Logger log = LoggerFactory.getLogger(getClass());

    private ConfigCanvasEndpoint sourceEndpoint;

    private ConfigCanvasEndpoint targetEndpoint;

    private ConfigCanvasSourceToTargetLayout sourceToTargetLayout;

    private ComboBox<String> channelComboBox;

    private Grid<ConfigCanvasTable> grid;

    /**
     * Tables of the current source catalog and schema with the engine's own tables left out,
     * before the text filter.
     */
    private List<ConfigCanvasTable> tableList = new ArrayList<>();

    /**
     * The checks made by the user, by fully qualified name, kept while catalogs and filters change.
     */
    private Set<String> checkedTableNames = new HashSet<>();

    /**
     * User unchecks. In isChecked they override a table already on the link, and saveTables
     * removes exactly these names from the link.
     */
    private Set<String> uncheckedTableNames = new HashSet<>();

    /**
     * Keeps the table objects behind the checked names, so saveTables can add tables no longer
     * shown after a catalog or filter change. Insertion order becomes the order tables are added.
     */
    private Map<String, ConfigCanvasTable> checkedTables = new LinkedHashMap<>();

    /**
     * True only while refreshGrid sets items and selection, so the listener ignores those events.
     */
    private boolean updatingSelection;

    public SelectTablesScreen(IUIController controller, ConfigCanvas canvas) {
        super(controller, canvas, controller.getMessage("Select Tables"),
                controller.getMessage("Select the tables to replicate from the first endpoint to the second."));
        sourceEndpoint = canvas.getFirstEndpoint();
        targetEndpoint = canvas.getSecondEndpoint();
        setSizeFull();

        channelComboBox = new ComboBox<>(controller.getMessage("Channel"));
        channelComboBox.setItems(getChannelIds());
        // The value "default" is always in the list, because getChannelIds adds it even without an
        // engine.
        channelComboBox.setValue("default");
        channelComboBox.setWidthFull();
        // Without a source database platform there is nothing to pick, so the channel and the grid
        // are locked.
        channelComboBox.setReadOnly(readOnly || sourceEndpoint.getDatabasePlatform() == null);

        grid = new Grid<>();
        grid.setSelectionMode(Grid.SelectionMode.MULTI);
        grid.addThemeVariants(GridVariant.LUMO_COMPACT, GridVariant.LUMO_NO_BORDER);
        grid.addColumn(ConfigCanvasTable::getName).setHeader(controller.getMessage("Table")).setSortable(true);
        grid.setWidthFull();
        grid.setMinHeight("200px");
        grid.setEnabled(!readOnly && sourceEndpoint.getDatabasePlatform() != null);
        grid.asMultiSelect().addSelectionListener(event -> {
            if (!updatingSelection) {
                // A check cancels an earlier uncheck of the same name, and an uncheck cancels an
                // earlier check. The last action on a name wins.
                for (ConfigCanvasTable table : event.getAddedSelection()) {
                    checkedTableNames.add(getQualifiedName(table));
                    checkedTables.put(getQualifiedName(table), table);
                    uncheckedTableNames.remove(getQualifiedName(table));
                }
                for (ConfigCanvasTable table : event.getRemovedSelection()) {
                    uncheckedTableNames.add(getQualifiedName(table));
                    checkedTableNames.remove(getQualifiedName(table));
                    checkedTables.remove(getQualifiedName(table));
                }
            }
        });

        sourceToTargetLayout = new ConfigCanvasSourceToTargetLayout(controller, sourceEndpoint, targetEndpoint, null,
                null, true, true, false) {

            private static final long serialVersionUID = 1L;

            @Override
            protected void initCatalogSchemaFields(boolean source, Select<String> catalogSelect, Select<String> schemaSelect) {
                super.initCatalogSchemaFields(source, catalogSelect, schemaSelect);
                // Only the source selects reload tables; the target catalog and schema are just
                // read when saveTables runs.
                if (source) {
                    catalogSelect.addValueChangeListener(event -> loadTables());
                    schemaSelect.addValueChangeListener(event -> loadTables());
                }
            }

            @Override
            protected void initFilterField(boolean source, TextField filterField, HorizontalLayout filterLayout) {
                // The filter is shown on the source side only; typing re-filters the loaded list
                // without reading the database.
                filterField.setVisible(source);
                filterField.addValueChangeListener(event -> refreshGrid());
            }

        };
        sourceToTargetLayout.init();

        add(sourceToTargetLayout, channelComboBox);
        addAndExpand(grid);
        // loadTables reads the layout's selected catalog, schema and filter, so it runs only after
        // init.
        loadTables();
    }

    private List<String> getChannelIds() {
        // Sorted without regard to case, which also merges channel ids that differ only in case.
        Set<String> channelIds = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        channelIds.add("default");
        ISymmetricEngine engine = controller.getSymmetricEngine();
        if (engine != null) {
            channelIds.addAll(engine.getConfigurationService().getChannels(false).keySet());
        }
        return new ArrayList<>(channelIds);
    }

    /**
     * Reads the tables of the chosen source catalog and schema, once per catalog and schema, and
     * leaves out the engine's own tables.
     */
    private void loadTables() {
        String catalog = sourceToTargetLayout.getSelectedCatalog(true);
        String schema = sourceToTargetLayout.getSelectedSchema(true);
        // A null list means this catalog and schema have not been read yet. A cached empty list is
        // kept as is.
        List<ConfigCanvasTable> tables = sourceEndpoint.getTablesFromCache(catalog, schema);
        if (tables == null) {
            tables = new ArrayList<>();
            IDatabasePlatform platform = sourceEndpoint.getDatabasePlatform();
            if (platform != null) {
                try {
                    // Asks only for the TABLE type from the platform's DDL reader, then sorts the
                    // names ignoring case.
                    List<String> tableNames = new ArrayList<>(platform.getDdlReader().getTableNames(catalog, schema,
                            new String[] { "TABLE" }));
                    Collections.sort(tableNames, String.CASE_INSENSITIVE_ORDER);
                    for (String tableName : tableNames) {
                        ConfigCanvasTable table = new ConfigCanvasTable(catalog, schema, tableName);
                        // The database just listed it, so its existence is known to be true.
                        table.setSourceTableExists(true);
                        tables.add(table);
                    }
                    // The cache is filled only on success. After a failure the list stays empty
                    // and uncached, so the next load reads again.
                    sourceEndpoint.cacheTables(catalog, schema, tables);
                } catch (RuntimeException e) {
                    // On failure the error is logged and shown as a notification, and the grid
                    // shows an empty list.
                    log.warn("Could not read the tables of " + sourceEndpoint.getId(), e);
                    CommonUiUtils.notify(controller.getMessage("Could not read the tables"), e.getMessage());
                }
            }
        }
        ISymmetricEngine engine = controller.getSymmetricEngine();
        // The prefix match ignores case. With the fallback "sym", it hides "SYM_NODE" but keeps
        // "symbol", since the underscore is part of the prefix. It is applied to the cached list
        // on every load, so the cache keeps every table.
        String tablePrefix = (engine != null ? engine.getTablePrefix() : "sym") + "_";
        tableList = tables.stream().filter(t -> !StringUtils.startsWithIgnoreCase(t.getName(), tablePrefix))
                .collect(Collectors.toList());
        refreshGrid();
    }

    private void refreshGrid() {
        String filter = sourceToTargetLayout.getFilter(true);
        List<ConfigCanvasTable> shownTables = tableList.stream()
                .filter(t -> !CommonUiUtils.isFilteredOut(t.getName(), filter)).collect(Collectors.toList());
        // Setting a new selection deselects hidden or unchecked tables. Without the guard, the
        // listener would record those deselections as user unchecks.
        updatingSelection = true;
        grid.setItems(shownTables);
        Set<ConfigCanvasTable> selected = new LinkedHashSet<>();
        for (ConfigCanvasTable table : shownTables) {
            if (isChecked(table)) {
                selected.add(table);
            }
        }
        grid.asMultiSelect().setValue(selected);
        updatingSelection = false;
    }

    /**
     * The table's name with its catalog and schema, a blank one standing for the source's default.
     */
    private String getQualifiedName(ConfigCanvasTable table) {
        // A blank part takes the source default, so a table with a blank catalog and one stored
        // with the default catalog get the same key. For example, blank catalog, default "db1",
        // schema "dbo" and name "orders" give "db1.dbo.orders".
        return ConfigCanvasTable.getFullyQualifiedName(
                StringUtils.defaultIfBlank(table.getCatalog(), sourceEndpoint.getDefaultCatalog()),
                StringUtils.defaultIfBlank(table.getSchema(), sourceEndpoint.getDefaultSchema()), table.getName());
    }

    /**
     * Order of precedence: a user check, then a user uncheck, then whether the link already
     * carries the table.
     */
    private boolean isChecked(ConfigCanvasTable table) {
        String name = getQualifiedName(table);
        if (checkedTableNames.contains(name)) {
            return true;
        } else if (uncheckedTableNames.contains(name)) {
            return false;
        }
        return sourceEndpoint.hasTableBeenAdded(targetEndpoint.getGuid(), table);
    }

    /**
     * Takes the unchecked tables off the link, adds the checked ones for the chosen target catalog
     * and schema (stored blank when they are the target's defaults) and channel, and updates the
     * target's count of incoming tables.
     */
    void saveTables() {
        Set<ConfigCanvasTable> tablesToRemove = new HashSet<>();
        Set<ConfigCanvasTable> tablesToAdd = new LinkedHashSet<>();
        String targetCatalog = sourceToTargetLayout.getSelectedCatalog(false);
        String targetSchema = sourceToTargetLayout.getSelectedSchema(false);
        if (StringUtils.equals(targetCatalog, targetEndpoint.getDefaultCatalog())) {
            targetCatalog = null;
        }
        if (StringUtils.equals(targetSchema, targetEndpoint.getDefaultSchema())) {
            targetSchema = null;
        }
        // Only tables already on the link can be removed, so unchecking a table never added has no
        // effect.
        for (ConfigCanvasTable table : sourceEndpoint.getAllTables(targetEndpoint.getGuid())) {
            if (uncheckedTableNames.contains(getQualifiedName(table))) {
                tablesToRemove.add(table);
            }
        }
        for (ConfigCanvasTable table : checkedTables.values()) {
            // Tables already on the link are skipped, so their target catalog, schema and channel
            // stay as they were even if those fields changed.
            if (checkedTableNames.contains(getQualifiedName(table))
                    && !sourceEndpoint.hasTableBeenAdded(targetEndpoint.getGuid(), table)) {
                // A new object is made rather than the cached grid one, so the cached source
                // tables never get target names.
                ConfigCanvasTable newTable = new ConfigCanvasTable(table.getCatalog(), table.getSchema(), table.getName(),
                        targetCatalog, targetSchema);
                newTable.setSourceTableExists(true);
                tablesToAdd.add(newTable);
            }
        }
        ConfigCanvasLink link = sourceEndpoint.getLink(targetEndpoint.getGuid());
        // Removal needs an existing link; without one nothing was added before, so nothing can be
        // removed.
        if (link != null && !tablesToRemove.isEmpty()) {
            link.removeTables(tablesToRemove);
        }
        if (!tablesToAdd.isEmpty()) {
            sourceEndpoint.addTables(targetEndpoint, tablesToAdd, channelComboBox.getValue(), null, targetCatalog,
                    targetSchema, false);
        }
        // The target's count is read back after both removals and additions, so it reflects the
        // final state of the link.
        targetEndpoint.setIncomingTableCountForLink(sourceEndpoint.getGuid(),
                sourceEndpoint.getTableCount(targetEndpoint.getGuid()));
        // Clearing makes a later visit start again from what the link holds.
        checkedTableNames.clear();
        uncheckedTableNames.clear();
        checkedTables.clear();
    }

    @Override
    public int getProgressStepperIndex() {
        return 2;
    }

    @Override
    public boolean isPreviousVisible() {
        return canvas.isInitialSetup() || canvas.isAddingNewReplication();
    }

    @Override
    public String getNextButtonTooltip() {
        return controller.getMessage("Save the selected tables and proceed to the next screen");
    }

    @Override
    public String getDocAnchor() {
        return "/doc/html/user-guide.html#_table_configuration";
    }

    @Override
    public ISidebarScreen next() {
        // In read-only mode or without a source platform nothing is saved, yet the step is still
        // marked complete.
        if (!readOnly && sourceEndpoint.getDatabasePlatform() != null) {
            saveTables();
        }
        canvas.getProgressStepper().setStepComplete(getProgressStepperIndex());
        canvas.refreshEndpoints();
        canvas.redrawDiagram();
        // Either direction counts, so a pair whose tables flow only from the second endpoint to
        // the first still opens the transform step.
        if (sourceEndpoint.getTableCount(targetEndpoint.getGuid()) > 0
                || targetEndpoint.getTableCount(sourceEndpoint.getGuid()) > 0) {
            return new TransformDataScreen(controller, canvas);
        }
        // With no tables in either direction the sidebar closes, and null tells the caller there
        // is no following step.
        canvas.closeSidebarAndClearSelection(false, true);
        return null;
    }

}
