/*
 * Lets a user choose, for each table that a subclass supplies, the column used to detect changed
 * rows, and shows the tables in a sortable, filterable grid. refreshGrid builds candidate columns
 * from each table's TIMESTAMP columns and its single numeric primary key, keeps only one when a
 * name is in the editable list of preferred names, stores a default through putIntoTimeBasedMap
 * and rebuilds the summary counts. Editing that list or typing in a filter runs refreshGrid again.
 * The constructor needs populateTableSet to fill tableSet before generateGrid creates the grid and
 * the filter fields that refreshGrid reads.
 */
package com.norsator.symmetric.console.ui.wizard;

import com.norsator.symmetric.console.ui.common.ITimeBasedTable;
import com.norsator.symmetric.console.ui.common.IUIController;
import com.vaadin.flow.component.AbstractField;
import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.HasValue;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.grid.GridSortOrder;
import com.vaadin.flow.component.grid.HeaderRow;
import com.vaadin.flow.component.html.Div;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.icon.Icon;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.select.Select;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.component.textfield.TextFieldVariant;
import com.vaadin.flow.data.provider.SortDirection;
import com.vaadin.flow.data.renderer.ComponentRenderer;
import com.vaadin.flow.data.value.ValueChangeMode;
import com.vaadin.flow.function.ValueProvider;

import java.sql.Types;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.norsator.db.model.Column;
import org.norsator.db.model.Table;
import org.norsator.db.model.TypeMap;
import org.norsator.vaadin.ui.common.CommonUiUtils;

public abstract class AbstractTimeBasedLayout<T> extends VerticalLayout {
    private static final long serialVersionUID = 1L;
    /**
     * Source tables filled by populateTableSet; refreshGrid wraps each one again on every call.
     */
    protected Set<T> tableSet = new HashSet<>();
    protected Grid<ITimeBasedTable<T>> tableGrid;
    /**
     * Rebuilt from scratch by each refreshGrid; the grid shows only the part of it that passes the
     * filters.
     */
    protected Set<ITimeBasedTable<T>> tableSelectSet = new HashSet<>();
    protected TextField newCheckedColumnField = new TextField();
    /**
     * Preferred column names, compared ignoring case. Because this is a List, the same name can
     * appear twice, and removing a badge removes one occurrence.
     */
    protected List<String> checkedColumnNames = new ArrayList<String>();
    protected TextField catalogFilter;
    protected TextField schemaFilter;
    protected TextField tableFilter;
    protected HorizontalLayout checkedLayout = new HorizontalLayout();
    protected HorizontalLayout countsLayout = new HorizontalLayout();
    /**
     * These three counters are reset and recounted by refreshGrid; the grid renderer also
     * increments unavailableCount.
     */
    protected int singleCount;
    protected int unavailableCount;
    protected int multipleCount;
    protected boolean showCatalogSchema;
    
    public AbstractTimeBasedLayout(IUIController controller, boolean showCatalogSchema) {
        this.showCatalogSchema = showCatalogSchema;
        this.setPadding(false);
        VerticalLayout layout = new VerticalLayout();
        layout.setMargin(true);
        layout.setSpacing(true);
        
        // Default preferred names, present before the first refreshGrid so that matching tables
        // start with a single column.
        checkedColumnNames.add("last_update_date");
        checkedColumnNames.add("last_updated");
        checkedColumnNames.add("last_mod_dt");
        populateTableSet();
        
        Button applyButton = new Button("Apply", 
                (ComponentEventListener<ClickEvent<Button>>) event -> {
                    // The field's text is appended as it is, then the badges and the grid are
                    // rebuilt so that the new name takes effect at once.
                    checkedColumnNames.add(newCheckedColumnField.getValue());
                    refreshCheckedColumns();
                    refreshGrid();
                });
        applyButton.setTooltipText("Add column name");
        HorizontalLayout tagLayout = new HorizontalLayout();
        tagLayout.add(newCheckedColumnField, applyButton, checkedLayout);
        refreshCheckedColumns();

        generateGrid();

        layout.addAndExpand(tableGrid);
        
        add(new Span("Add a column name to use for your last updated checks"),
                tagLayout,
                countsLayout,
                layout);
    }
    
    @SuppressWarnings("unchecked")
    protected void generateGrid() {
        tableGrid = new Grid<ITimeBasedTable<T>>();
        // The stored choices are cleared before refreshGrid fills them again with one default per
        // table.
        clearTimeBasedMap();
        
        // The first header row holds the column titles and the second holds the filter fields.
        HeaderRow headerRow = tableGrid.appendHeaderRow();
        HeaderRow filterRow = tableGrid.appendHeaderRow();
        
        // add columns
        if (showCatalogSchema) {
            // StringUtils.compareIgnoreCase accepts null values and sorts them first, so tables
            // without a catalog or schema can still be sorted.
            tableGrid.addColumn((ValueProvider<ITimeBasedTable<T>, String>)item -> item.getCatalog())
            .setComparator((t0,t1) -> StringUtils.compareIgnoreCase(t0.getCatalog(), t1.getCatalog())).setKey("catalog");
            catalogFilter = createFilterField();
            filterRow.getCell(tableGrid.getColumnByKey("catalog")).setComponent(catalogFilter);
            headerRow.getCell(tableGrid.getColumnByKey("catalog")).setText("Catalog");
            
            tableGrid.addColumn((ValueProvider<ITimeBasedTable<T>, String>)item -> item.getSchema())
            .setComparator((t0,t1) -> StringUtils.compareIgnoreCase(t0.getSchema(), t1.getSchema())).setKey("schema");
            schemaFilter = createFilterField();
            filterRow.getCell(tableGrid.getColumnByKey("schema")).setComponent(schemaFilter);
            headerRow.getCell(tableGrid.getColumnByKey("schema")).setText("Schema");
        }
        
        tableGrid.addColumn((ValueProvider<ITimeBasedTable<T>, String>)item -> item.getName())
                .setComparator((t0,t1) -> t0.getName().compareToIgnoreCase(t1.getName())).setKey("name");
        tableFilter = createFilterField();
        filterRow.getCell(tableGrid.getColumnByKey("name")).setComponent(tableFilter);
        headerRow.getCell(tableGrid.getColumnByKey("name")).setText("Table");
        
        tableGrid.addColumn(new ComponentRenderer<Component, ITimeBasedTable<T>>(item -> {
                    // With no candidate columns the cell explains why: the source table exists but
                    // has no usable column, or the table itself is missing.
                    if (item.getTimeBasedColumns() == null || item.getTimeBasedColumns().size() == 0) {
                        Div found = new Div();
                        found.add((item.sourceTableExists() ? "No Timestamp Columns" : "Missing Table") + 
                                " (no change capture)");
                        found.addClassName("attention");

                        unavailableCount++;
                        
                        return found;
                    } else if (item.getTimeBasedColumns().size() == 1) {
                        Div found = new Div();
                        found.add(item.getTimeBasedColumns().get(0));
                        found.addClassName("healthy");
                        found.setWidth("300px");
                        
                        return found;
                    } else {
                        Div group = new Div();

                        // With several candidates the dropdown starts on the first one, which
                        // matches the default that refreshGrid stores, and any later pick is
                        // stored for this table.
                        Select<String> items = new Select<String>();
                        items.setItems(item.getTimeBasedColumns());
                        items.setValue(item.getTimeBasedColumns().get(0));
                        items.addValueChangeListener((HasValue.ValueChangeListener<HasValue.ValueChangeEvent<String>>) 
                                event -> putIntoTimeBasedMap(item.getTable(),(String) ((AbstractField.ComponentValueChangeEvent<?,?>)event).getValue()));

                        group.add(items);
                        

                        return group;
                    }
                })).setKey("timeBasedColumns").setComparator(item -> {
                    // This column sorts by the number of candidates, counting a null list as 0.
                    return item.getTimeBasedColumns() != null ? item.getTimeBasedColumns().size() : 0;
                });
        headerRow.getCell(tableGrid.getColumnByKey("timeBasedColumns")).setText("Time Based Column");
        
        for (Grid.Column<ITimeBasedTable<T>> column : tableGrid.getColumns()) {
            column.setAutoWidth(true).setResizable(true).setSortable(true);
        }
        
        // refreshGrid must run after every filter field exists, because it reads their values.
        refreshGrid();
        
        // default sorting by name
        GridSortOrder<ITimeBasedTable<T>> order = new GridSortOrder(tableGrid.getColumnByKey("name"), SortDirection.ASCENDING);
        List<GridSortOrder<ITimeBasedTable<T>>> orderList = new ArrayList<GridSortOrder<ITimeBasedTable<T>>>();
        orderList.add(order);
        tableGrid.sort(orderList);        
    }
    
    protected TextField createFilterField() {
        TextField filter = new TextField();
        filter.addThemeVariants(TextFieldVariant.LUMO_SMALL);
        filter.setWidthFull();
        filter.addValueChangeListener((HasValue.ValueChangeListener<HasValue.ValueChangeEvent<String>>) event -> refreshGrid());
        filter.setValueChangeMode(ValueChangeMode.LAZY);
        
        return filter;
    }
    
    /**
     * Example: with columns created_at and last_updated, both TIMESTAMP, plus an INTEGER primary
     * key id, created_at is collected first. last_updated then matches a preferred name, so the
     * list is cleared to just last_updated and the scan stops, giving one candidate. Without a
     * preferred match the list would be created_at, last_updated, id.
     */
    protected void refreshGrid() {
        tableSelectSet.clear();  
        unavailableCount = 0;
        singleCount = 0;
        multipleCount = 0;
        
        for (T table : tableSet) {
            ITimeBasedTable<T> timeBased = createTimeBasedTable(table);
            Table tableWithColumns = getTableWithColumns(table); 
            
            if (tableWithColumns != null) {
                boolean checkedColumnMatch = false;
                for (Column column : tableWithColumns.getColumnsAsList()) {
                    // Only TIMESTAMP columns count here; a preferred name on any other type is
                    // ignored in this loop.
                    if (column.getJdbcTypeCode() == Types.TIMESTAMP) {
                        if (checkedColumnNames != null && 
                                checkedColumnNames.stream().anyMatch(column.getName()::equalsIgnoreCase)) {
                            // A match discards the candidates collected so far, and the break
                            // means later TIMESTAMP columns are not added.
                            if (timeBased.getTimeBasedColumns() != null) {
                                timeBased.getTimeBasedColumns().clear();
                            }
                            
                            timeBased.addTimeBasedColumn(column.getName());
                            checkedColumnMatch = true;
                            
                            break;
                        }
                        
                        timeBased.addTimeBasedColumn(column.getName());
                    }
                }
                
                // The primary key is considered only when it is a single column and no preferred
                // TIMESTAMP column was found.
                if (!checkedColumnMatch && tableWithColumns.getPrimaryKeyColumnCount() == 1) {
                    Column column = tableWithColumns.getPrimaryKeyColumns()[0];

                    if (TypeMap.isNumericType(column.getJdbcTypeCode())) {
                        timeBased.addTimeBasedColumn(column.getName());
                    }
                    
                    // A primary key whose name is preferred replaces every other candidate, even
                    // if it is not numeric.
                    if (checkedColumnNames != null && 
                            checkedColumnNames.stream().anyMatch(column.getName()::equalsIgnoreCase)) {
                        if (timeBased.getTimeBasedColumns() != null) {
                            timeBased.getTimeBasedColumns().clear();
                        }
                        
                        timeBased.addTimeBasedColumn(column.getName());
                    }                
                }
            }
            
            tableSelectSet.add(timeBased);
            // A null list means no candidates. Otherwise the first entry becomes the stored
            // default.
            if (timeBased.getTimeBasedColumns() == null) {
                unavailableCount++;
            } else if (timeBased.getTimeBasedColumns().size() == 1) {
                putIntoTimeBasedMap(table, timeBased.getTimeBasedColumns().get(0));
                singleCount++;
            } else {
                putIntoTimeBasedMap(table, timeBased.getTimeBasedColumns().get(0));
                multipleCount++;
            }
        }
        
        countsLayout.removeAll();
        // Setting the colour after buildSummaryCount overrides the success colour it applied, so
        // only this count is shown in orange.
        buildSummaryCount(unavailableCount, " Tables without valid column").getStyle().set("color", "#ef8030");
        buildSummaryCount(multipleCount, " Tables with multiple valid columns");
        buildSummaryCount(singleCount, " Tables with one valid column");
        
        List<ITimeBasedTable<T>> filteredList = new ArrayList<>();
        for (ITimeBasedTable<T> table : tableSelectSet) {            
            // showCatalogSchema is tested first, so catalogFilter and schemaFilter, which exist
            // only when it is true, are never read otherwise. A row is kept only if no active
            // filter excludes it.
            if (!((showCatalogSchema && (CommonUiUtils.isFilteredOut(table.getCatalog(), catalogFilter.getValue()) ||
                    CommonUiUtils.isFilteredOut(table.getSchema(), schemaFilter.getValue()))) ||
                    CommonUiUtils.isFilteredOut(table.getName(), tableFilter.getValue()))) {
                filteredList.add(table);
            }
        }
        
        tableGrid.setItems(filteredList);
    }
    
    /**
     * Adds a number and its label to countsLayout. It returns the number span so that the caller
     * can restyle it.
     */
    protected Span buildSummaryCount(int count, String description) {
        Span countVal = new Span();
        countVal.getStyle().set("color", "var(--lumo-success-text-color)");
        countVal.setText(String.valueOf(count));
        Span descriptionSpan = new Span();
        descriptionSpan.addClassName("info-header-summary");
        descriptionSpan.add(description);
        countsLayout.add(countVal, descriptionSpan);
        
        return countVal;
    }
    
    /**
     * Rebuilds one badge per preferred name. Each close icon keeps its own name and removes it,
     * then rebuilds the badges and the grid.
     */
    protected void refreshCheckedColumns() {
        checkedLayout.removeAll();
        
        for (String col : checkedColumnNames) {
            Span label = new Span();
            label.setHeight("32px");
            label.getElement().getThemeList().add("badge");
            label.getStyle().set("margin-top", "6px");
            Icon close = new Icon(VaadinIcon.CLOSE);
            close.setSize("10px");
            close.getStyle()
                    .set("cursor", "pointer")
                    .set("margin", "0 4px 0 0");
            close.addClickListener((ComponentEventListener<ClickEvent<Icon>>) event -> {
                checkedColumnNames.remove(col);
                refreshCheckedColumns();
                refreshGrid();
            });
            close.setTooltipText("Remove column name");
            label.add(close);
            label.add(" " + col);
            
            checkedLayout.add(label);
        }
    }
    
    /**
     * Must fill tableSet; it is called from the constructor before the grid is built.
     */
    protected abstract void populateTableSet();
    
    /**
     * Records the column chosen for a table; it is called for defaults and for dropdown picks.
     */
    protected abstract void putIntoTimeBasedMap(T table, String columnName);
    
    protected abstract void clearTimeBasedMap();
    
    protected abstract ITimeBasedTable<T> createTimeBasedTable(T table);
    
    /**
     * May return null, and such a table is then counted as having no valid column.
     */
    protected abstract Table getTableWithColumns(T table);
}
