// Stand-in for the host engine's SQL explorer table chooser: pick a catalog and schema of a database, then tick
// tables of it (the excluded names and those matching a pattern are left out of the list).
package org.norsator.vaadin.ui.sqlexplorer;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

import org.norsator.db.platform.IDatabasePlatform;
import org.norsator.db.platform.IDdlReader;

import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.select.Select;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.data.value.ValueChangeMode;

public abstract class TableSelectionLayout extends VerticalLayout {

    private static final long serialVersionUID = 1L;

    protected final IDatabasePlatform platform;

    protected final Set<String> excludedTables = new HashSet<>();

    protected final Pattern excludePattern;

    protected final Select<String> catalogSelect = new Select<>();

    protected final Select<String> schemaSelect = new Select<>();

    protected final TextField filterField = new TextField();

    protected final Grid<String> tableGrid = new Grid<>();

    protected List<String> tableNames = new ArrayList<>();

    private final Set<String> initialSelection;

    public TableSelectionLayout(String caption, IDatabasePlatform platform, Set<String> selectedTables,
            List<String> excludedTables, String excludeTablesRegex) {
        this.platform = platform;
        this.initialSelection = selectedTables == null ? new HashSet<>() : selectedTables;
        if (excludedTables != null) {
            for (String name : excludedTables) {
                this.excludedTables.add(name.toLowerCase(Locale.ROOT));
            }
        }
        this.excludePattern = excludeTablesRegex == null || excludeTablesRegex.isBlank() ? null
                : Pattern.compile(excludeTablesRegex, Pattern.CASE_INSENSITIVE);
        setPadding(false);

        IDdlReader reader = platform.getDdlReader();
        catalogSelect.setLabel("Catalog");
        List<String> catalogs = reader.getCatalogNames();
        catalogSelect.setItems(catalogs);
        catalogSelect.setVisible(!catalogs.isEmpty());
        if (catalogs.contains(platform.getDefaultCatalog())) {
            catalogSelect.setValue(platform.getDefaultCatalog());
        }
        schemaSelect.setLabel("Schema");
        refreshSchemas();
        catalogSelect.addValueChangeListener(event -> {
            refreshSchemas();
            refreshTables();
        });
        schemaSelect.addValueChangeListener(event -> refreshTables());

        filterField.setPlaceholder("Filter tables");
        filterField.setValueChangeMode(ValueChangeMode.LAZY);
        filterField.addValueChangeListener(event -> showTables());

        tableGrid.setSelectionMode(Grid.SelectionMode.MULTI);
        tableGrid.addColumn(name -> name).setHeader("Table");
        tableGrid.setSizeFull();

        HorizontalLayout choosers = new HorizontalLayout(catalogSelect, schemaSelect, filterField);
        choosers.setAlignItems(Alignment.BASELINE);
        add(new Span(caption), choosers, tableGrid);
        expand(tableGrid);
        refreshTables();
        // Registered last: the subclass hears changes only once it is fully built.
        tableGrid.addSelectionListener(event -> selectionChanged());
    }

    private void refreshSchemas() {
        List<String> schemas = platform.getDdlReader().getSchemaNames(getSelectedCatalog());
        schemaSelect.setItems(schemas);
        schemaSelect.setVisible(!schemas.isEmpty());
        if (schemas.contains(platform.getDefaultSchema())) {
            schemaSelect.setValue(platform.getDefaultSchema());
        }
    }

    /** Reads the table names of the chosen catalog and schema, less the excluded ones. */
    protected void refreshTables() {
        tableNames = new ArrayList<>();
        for (String name : platform.getDdlReader().getTableNames(getSelectedCatalog(), getSelectedSchema(), null)) {
            if (!excludedTables.contains(name.toLowerCase(Locale.ROOT))
                    && (excludePattern == null || !excludePattern.matcher(name).matches())) {
                tableNames.add(name);
            }
        }
        showTables();
    }

    private void showTables() {
        String filter = filterField.getValue() == null ? "" : filterField.getValue().toLowerCase(Locale.ROOT);
        Set<String> selected = new HashSet<>(tableGrid.getSelectedItems());
        List<String> shown = new ArrayList<>();
        for (String name : tableNames) {
            if (filter.isEmpty() || name.toLowerCase(Locale.ROOT).contains(filter)) {
                shown.add(name);
            }
        }
        tableGrid.setItems(shown);
        for (String name : shown) {
            if (selected.contains(name) || initialSelection.contains(name)) {
                tableGrid.select(name);
            }
        }
    }

    public String getSelectedCatalog() {
        return catalogSelect.isVisible() ? catalogSelect.getValue() : null;
    }

    public String getSelectedSchema() {
        return schemaSelect.isVisible() ? schemaSelect.getValue() : null;
    }

    /** The ticked tables, in list order. */
    public List<String> getSelectedTables() {
        Set<String> selected = tableGrid.getSelectedItems();
        List<String> tables = new ArrayList<>();
        for (String name : tableNames) {
            if (selected.contains(name)) {
                tables.add(name);
            }
        }
        return tables;
    }

    /** Called whenever the ticked tables change. */
    public abstract void selectionChanged();
}
