/*
 * Shows one captured data event in a grid, under a title line that holds a change filter select
 * and a column filter text field. showData stores the event and has createDataGrid build a new
 * grid in the scroller, and both filters rebuild the grid the same way when their value changes.
 * createDataGrid picks a layout by event type and calls populateGrid, which checks each column
 * with isColumnShown (isRowShown, then matchesFilter) and fills a New row and, when old values
 * exist, an Old row. The grid, changedColumns and filterText are fields shared by these calls, so
 * each rebuild replaces the earlier grid.
 */
package com.norsator.symmetric.console.impl;

import com.norsator.symmetric.console.ui.common.ConsoleController;
import com.norsator.symmetric.console.ui.common.DeltaColumnFinder;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.orderedlayout.Scroller;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.select.Select;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.data.value.ValueChangeMode;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.norsator.symmetric.io.data.DataEventType;
import org.norsator.symmetric.model.Data;
import org.norsator.symmetric.model.TriggerHistory;

public class BatchWindowDataLayout extends VerticalLayout {
    private static final long serialVersionUID = 1L;

    private ConsoleController controller;
    private DeltaColumnFinder deltaHelper = new DeltaColumnFinder();
    /**
     * Names of columns whose new and old update values differ. It is null unless the current event
     * is an update with old data, and populateGrid uses it to highlight columns.
     */
    private Set<String> changedColumns;
    private Data data;
    private Scroller scroller = new Scroller();
    private Span titleSpan;
    private Select<String> changeFilter = new Select<>();
    /**
     * Column filter text, stored upper-cased. An empty value lets every column pass.
     */
    private String filterText = "";
    private Grid<List<Object>> dataGrid;
    private String spanText;

    public BatchWindowDataLayout(ConsoleController controller, String spanText) {
        this.controller = controller;
        this.spanText = spanText;
        setMargin(false);
        getStyle().set("padding-bottom", "0");

        HorizontalLayout topLine = new HorizontalLayout();
        topLine.setSpacing(true);
        titleSpan = new Span("");
        titleSpan.setClassName("h5 color");
        topLine.addAndExpand(titleSpan);
        topLine.setVerticalComponentAlignment(Alignment.END, titleSpan);

        List<String> items = new ArrayList<>();
        items.add("Show All");
        items.add("Show Changes");
        items.add("Show Non Blank");

        changeFilter.setItems(items);
        // There is no empty choice and a default value is set, so isRowShown reads one of the
        // three labels.
        changeFilter.setEmptySelectionAllowed(false);
        changeFilter.setValue("Show All");
        changeFilter.addValueChangeListener(e-> {scroller.setContent(createDataGrid());});

        topLine.add(changeFilter);
        topLine.setVerticalComponentAlignment(Alignment.CENTER, changeFilter);
        
        TextField filterto = new TextField();
        filterto.setPlaceholder("Filter Columns");
        // LAZY mode fires the listener only after typing pauses for the 200 ms timeout, so the
        // grid is not rebuilt on every keystroke.
        filterto.setValueChangeMode(ValueChangeMode.LAZY);
        filterto.setValueChangeTimeout(200);
        filterto.addValueChangeListener(e-> { 
            // The text is upper-cased once here, and matchesFilter upper-cases names and values,
            // so the match ignores case.
            filterText = e.getValue().toUpperCase(); 
            scroller.setContent(createDataGrid());});

        topLine.add(filterto);
        topLine.setVerticalComponentAlignment(Alignment.CENTER, filterto);
        
        add(topLine, scroller);
        scroller.setSizeFull();
    }

    public void showData(Data data) {
        this.data = data;
        scroller.setContent(createDataGrid());
    }

    protected Grid<List<Object>> createDataGrid() {
        dataGrid = new Grid<>();
        dataGrid.setSizeFull();
        dataGrid.setColumnReorderingAllowed(true);
        // Cleared so that highlighting from an earlier update event does not carry over.
        changedColumns = null;
        
        TriggerHistory history = data.getTriggerHistory();
        String[] pkColumns = history.getParsedPkColumnNames();
        String[] pkData = new String[pkColumns.length];
        // Primary key values are looked up by name. populateGrid shows them only when the event
        // has neither new nor old row data.
        for (int pk=0; pk < pkColumns.length; pk++) {
            String column = pkColumns[pk];
            pkData[pk] = data.getPkDataFor(column);
        }
        
        if (data.getDataEventType() == DataEventType.INSERT) {
            titleSpan.setText(controller.getMessage("Insert data for %s", data.getDataId()));
            populateGrid(history, data.toParsedRowData(), null, pkColumns, pkData, false);
        } else if (data.getDataEventType() == DataEventType.UPDATE) {
            titleSpan.setText(controller.getMessage("New and old update data for %s", data.getDataId()));
            // Changed columns are computed only when there are old values to compare against.
            if (data.toParsedOldData() != null) {
                changedColumns = deltaHelper.getDeltaColumns(getColumns(history), data);
            }
            populateGrid(history, data.toParsedRowData(), data.toParsedOldData(), pkColumns, pkData, false);
        } else if (data.getDataEventType() == DataEventType.DELETE) {
            titleSpan.setText(controller.getMessage("Deleted data for %s", data.getDataId()));
            // A delete passes no new data and sets isDelete, so populateGrid drops the New row and
            // only the Old row remains.
            populateGrid(history, null, data.toParsedOldData(), pkColumns, pkData, true);
        } else {
            titleSpan.setText(controller.getMessage("%s for %s", data.getDataEventType(), data.getDataId()));
            // Any other event type gets one Value column and a single row holding the raw row
            // data, at a fixed height.
            dataGrid.addColumn(list -> list.get(0)).setHeader("Value").setSortable(false).setResizable(true);
                List<List<Object>> items = new ArrayList<>();
                items.add(new ArrayList<>());
                items.get(0).add(data.getRowData());
                dataGrid.setItems(items);
                dataGrid.setHeight("110px");   
        }

        // A title given by the caller replaces the event text completely. Otherwise the table name
        // is appended.
        if (spanText != null) {
            titleSpan.setText(spanText);
        } else {
            titleSpan.setText(titleSpan.getText() + ", Table: " + data.getTableName());
        }
        
        return dataGrid;
    }

    protected String[] getColumns(TriggerHistory history) {
        if (history != null) {
            // Column names arrive as one comma-separated string, so "ID,NAME" gives two columns. A
            // null history yields null, and populateGrid then adds nothing.
            String[] columns = history.getColumnNames().split(",");
            return columns;
        }
        return null;
    }

    protected void populateGrid(TriggerHistory history, final String[] data, String[] oldData, String[] pkColumns, String[] pkData, boolean isDelete) {
        final String[] columns = getColumns(history);
        final List<List<Object>> items = new ArrayList<>();
        if (columns != null) {
            
            // Row 0 holds the new values and row 1 the old values; the first cell of each row is its label
            items.add(new ArrayList<>());
            items.get(0).add("New");
            
            if (isDelete || oldData != null) {
                items.add(new ArrayList<>());
                items.get(1).add("Old");
            }
            
            // Column 0 shows the row label, New or Old.
            dataGrid.addColumn(list -> list.get(0)).setHeader("").setSortable(false).setResizable(true);
            
            // With no row data at all, only primary key columns are shown, filled from pkData. The
            // change and text filters are not applied in this case.
            if (data == null && oldData == null) {
                for (int pk=0; pk < pkColumns.length; pk++) {
                    // Cell 0 holds the label, so key number pk sits at cell pk + 1.
                    Integer colIndex = pk + 1;
                    dataGrid.addColumn(list -> {
                        Object value = list.get(colIndex);
                        if (value != null) {
                            String stringValue = list.get(colIndex).toString();
                            // The length limit is read from parameters each time a cell renders.
                            // abbreviate shortens longer values and ends them with an ellipsis.
                            int maxLength = controller.getSymmetricEngine().getParameterService().getInt("batch.window.max.data.length");
                            return StringUtils.abbreviate(stringValue , maxLength);
                        }
                        return null;
                    }).setHeader(pkColumns[pk]).setSortable(false).setResizable(true);
                    if (!isDelete) {
                        items.get(0).add(pkData[pk]);
                    } else {
                        items.get(1).add(pkData[pk]);
                    }
                }
            } else {
                for (int i = 0; i < columns.length; i++) {
                    if (isColumnShown(columns, data, oldData, i)) {
                        if (data != null && i < data.length) {
                            items.get(0).add(data[i]);
                        } else {
                            // A blank keeps the New row aligned with the columns when there is no
                            // new value, as for deletes.
                            items.get(0).add("");
                        }
                        if (oldData != null && i < oldData.length) {
                            items.get(1).add(oldData[i]);
                        }
                        
                        // Index of the cell just added, counting only shown columns. If the first
                        // of three columns is filtered out, the second column lands at cell 1.
                        Integer colIndex = items.get(0).size() - 1;
                        Grid.Column<List<Object>> col = dataGrid.addColumn((list) -> {
                            Object value = list.get(colIndex);
                            if (value != null) {
                                String stringValue = list.get(colIndex).toString();
                                int maxLength = controller.getSymmetricEngine().getParameterService().getInt("batch.window.max.data.length");
                                return StringUtils.abbreviate(stringValue , maxLength);
                            }
                            return null;
                        }).setHeader(columns[i]).setKey(columns[i]).setSortable(false).setResizable(true);
                        
                        if (changedColumns != null) {
                            // The highlight applies to every row of a changed column, matched by
                            // the column key, which is the column name.
                            col.setClassNameGenerator((row) -> {
                                if (changedColumns.contains(col.getKey())) {
                                    return "highlight";
                                } else {
                                    return null;
                                }
                            });
                        }
                    }
                }
            }

            if (isDelete) {
                // For deletes the New row holds only the label and blanks, so removing it leaves
                // the Old row at index 0.
                items.remove(0);
            }
            dataGrid.setItems(items);
            // The height grows by 35 px per row on a 76 px base, so two rows give 146px.
            dataGrid.setHeight(items.size() * 35 + 76 + "px");
        }

    }

    /**
     * A column is shown only when it passes the change filter and then the text filter.
     */
    protected boolean isColumnShown(String[] columns, String[] data, String[] oldData, int index) {
        if (isRowShown(data, oldData, index)) {
            return matchesFilter(columns[index], data, oldData, index);
        }
        return false;
    }

    protected boolean isRowShown(String[] data, String[] oldData, int index) {
        boolean showAll = changeFilter.getValue().equals("Show All");
        boolean showChanges = changeFilter.getValue().equals("Show Changes");
        boolean showNonBlank = changeFilter.getValue().equals("Show Non Blank");
        // Show All, or a missing new row as for deletes, shows every column.
        if (!showAll && data != null) {
            if (showChanges) {
                // Show Changes keeps a column when there is no old data or the new and old values
                // differ. Two nulls count as equal.
                boolean isChanged = oldData == null || !StringUtils.equals(data[index], oldData[index]);
                return isChanged;
            } else if (showNonBlank) {
                // Show Non Blank keeps a column when either its new or its old value has
                // non-whitespace text.
                return StringUtils.isNotBlank(data[index]) ||
                        oldData != null && index < oldData.length && StringUtils.isNotBlank(oldData[index]);
            }
        } else {
            return true;
        }
        return true;
    }
    
    protected boolean matchesFilter(String columnName, String[] data, String[] oldData, int index) {
        if (StringUtils.isEmpty(filterText)) {
            return true;
        }
        
        // Missing arrays and null values become empty strings. A column then passes if its name,
        // new value or old value contains the filter text.
        String value = data != null ? data[index] : "";
        String oldValue = oldData != null ? oldData[index] : "";
        
        if (value == null) {
            value = "";
        } 
        if (oldValue == null) {
            oldValue = "";
        }
        if (columnName == null) {
            columnName = "";
        }
        return columnName.toUpperCase().contains(filterText) ||
               value.toUpperCase().contains(filterText) ||
               oldValue.toUpperCase().contains(filterText);
    }

}
