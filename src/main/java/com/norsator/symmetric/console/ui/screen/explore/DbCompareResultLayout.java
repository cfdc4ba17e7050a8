/*
 * Shows the results of a database comparison as a grid of per-table row counts under a header bar.
 * The constructor builds the bar first, because createBar creates the column visibility toggler
 * that each grid column is then registered with. The grid starts empty and is filled only when
 * replaceTableResults hands it a list of TableReport items. The refresh button in the bar passes
 * control back to the DbCompareDialog that owns this layout.
 */
package com.norsator.symmetric.console.ui.screen.explore;

import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.icon.Icon;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.menubar.MenuBar;
import com.vaadin.flow.component.menubar.MenuBarVariant;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.data.renderer.LitRenderer;

import java.util.ArrayList;
import java.util.List;

import org.norsator.symmetric.io.DbCompareReport.TableReport;
import org.norsator.vaadin.ui.common.ColumnVisibilityToggler;
import org.norsator.vaadin.ui.sqlexplorer.IContentTab;

public class DbCompareResultLayout extends VerticalLayout implements IContentTab {

    private static final long serialVersionUID = 1L;

    private DbCompareDialog compare;

    private String sourceEngineName;

    private String targetEngineName;

    private ColumnVisibilityToggler columnVisibilityToggler;

    private Grid<TableReport> grid;

    public DbCompareResultLayout(DbCompareDialog compare, String sourceEngineName, String targetEngineName) {
        this.compare = compare;
        this.sourceEngineName = sourceEngineName;
        this.targetEngineName = targetEngineName;

        setSizeFull();
        setSpacing(true);
        getStyle().set("margin", "0");

        // Must run before any column is added, because it creates columnVisibilityToggler, which
        // is still null until then.
        createBar();

        grid = new Grid<>();
        grid.setSizeFull();
        grid.setSelectionMode(Grid.SelectionMode.MULTI);
        // In multi-select mode a click on a cell replaces the whole selection with the clicked
        // row. For example, clicking row 3 after rows 1 and 2 were checked leaves only row 3
        // selected. Clicks that report no column leave the selection untouched.
        grid.addItemClickListener(event -> {
            if (event.getColumn() != null) {
                grid.deselectAll();
                grid.select(event.getItem());
            }
        });

        // Row numbers come from each row's position in the grid
        columnVisibilityToggler.addColumn(grid.addColumn(LitRenderer.<TableReport>of("${index + 1}")).setHeader("#"), "#");
        // Each column is registered with the toggler under the same text as its header, so the
        // toggler's labels match the grid headers.
        columnVisibilityToggler.addColumn(grid.addColumn(item -> item.getSourceTable()).setHeader("Source"), "Source");
        columnVisibilityToggler.addColumn(grid.addColumn(item -> item.getTargetTable()).setHeader("Target"), "Target");
        columnVisibilityToggler.addColumn(grid.addColumn(item -> item.getSourceRows()).setHeader("Source Rows"), "Source Rows");
        columnVisibilityToggler.addColumn(grid.addColumn(item -> item.getTargetRows()).setHeader("Target Rows"), "Target Rows");
        columnVisibilityToggler.addColumn(grid.addColumn(item -> item.getMatchedRows()).setHeader("Matched"), "Matched");
        columnVisibilityToggler.addColumn(grid.addColumn(item -> item.getDifferentRows()).setHeader("Different"), "Different");
        columnVisibilityToggler.addColumn(grid.addColumn(item -> item.getMissingRows()).setHeader("Missing"), "Missing");
        columnVisibilityToggler.addColumn(grid.addColumn(item -> item.getExtraRows()).setHeader("Extra"), "Extra");
        columnVisibilityToggler.addColumn(grid.addColumn(item -> item.getErrorRows()).setHeader("Error"), "Error");

        // Runs after all columns exist, so every column, the row number column included, can be
        // resized.
        grid.getColumns().forEach(c -> c.setResizable(true));

        addAndExpand(grid);
    }

    private void createBar() {
        HorizontalLayout bar = new HorizontalLayout();
        bar.getStyle().set("margin", "0");
        add(bar);
        Span span = new Span("Comparison of source '" + sourceEngineName + "' against target '"
                + targetEngineName + "':");
        add(span);
        bar.addAndExpand(span);
        bar.setVerticalComponentAlignment(Alignment.CENTER, span);

        MenuBar rightBar = new MenuBar();
        rightBar.addThemeVariants(MenuBarVariant.LUMO_TERTIARY, MenuBarVariant.LUMO_SMALL);
        // The refresh icon hands the rerun to the owning dialog; this layout holds no comparison
        // logic of its own.
        rightBar.addItem(new Icon(VaadinIcon.REFRESH), event -> {
            compare.refreshCompare();
        });
        bar.add(rightBar);
        bar.setVerticalComponentAlignment(Alignment.CENTER, rightBar);

        columnVisibilityToggler = new ColumnVisibilityToggler();
        bar.add(columnVisibilityToggler);
    }

    /**
     * Builds a ten-slot array in the grid's column order. Slot 0, which lines up with the row
     * number column, stays null. Slots 1 to 9 hold the source and target table, the two row
     * counts, then the matched, different, missing, extra and error counts.
     */
    protected Object[] createRowFromTableReport(TableReport tableReport) {
        Object[] row = new Object[10];
        row[1] = tableReport.getSourceTable();
        row[2] = tableReport.getTargetTable();
        row[3] = tableReport.getSourceRows();
        row[4] = tableReport.getTargetRows();
        row[5] = tableReport.getMatchedRows();
        row[6] = tableReport.getDifferentRows();
        row[7] = tableReport.getMissingRows();
        row[8] = tableReport.getExtraRows();
        row[9] = tableReport.getErrorRows();
        return row;
    }

    public void replaceTableResults(List<TableReport> tableReports) {
        // A null list is shown as an empty grid.
        if (tableReports == null) {
            tableReports = new ArrayList<TableReport>();
        }
        // Replaces all items at once, so earlier results never mix with the new ones.
        grid.setItems(tableReports);
    }

    @Override
    public void selected() {
    }

    @Override
    public void unselected() {
    }

}
