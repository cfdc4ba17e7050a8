/*
 * Shows one captured data change as a Vaadin grid inside a scroller, under a heading span, with a
 * mode select and a column filter field. showData stores the Data and calls getDataGrid, which
 * builds a fresh grid from the event type. For inserts, updates and deletes it uses addColumnData;
 * each column passes through shouldShowColumn, which combines the selected mode
 * (isCandidateToShow) with the filter text (filterData). The select and filter listeners rebuild
 * the grid from the stored data, filterText and the select value, and getDataGrid recomputes
 * deltaColumns on each rebuild.
 */
package com.norsator.symmetric.console.ui.screen.manage;

import com.norsator.symmetric.console.ui.common.DataListTableHelper;
import com.norsator.symmetric.console.ui.common.IUIController;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.orderedlayout.Scroller;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.select.Select;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.data.value.ValueChangeMode;
import com.vaadin.flow.function.ValueProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.norsator.symmetric.io.data.DataEventType;
import org.norsator.symmetric.model.Data;
import org.norsator.symmetric.model.TriggerHistory;
import org.norsator.vaadin.ui.common.CommonUiUtils;

public class BatchWindowDataLayout extends VerticalLayout {
    private static final long serialVersionUID = 1L;

    /**
     * Supplies the localized heading messages and the engine whose parameter service sets the cell
     * abbreviation length.
     */
    private IUIController controller;

    private DataListTableHelper helper = new DataListTableHelper();

    private Scroller panel = new Scroller();

    private Span span;

    private String spanText;

    private Select<String> optionSelect = new Select<>();

    /**
     * Kept upper-cased by the filter listener; an empty value turns column filtering off in
     * filterData.
     */
    private String filterText = "";

    private Grid<List<Object>> grid;

    private Data data;

    /**
     * Names of update columns whose values differ; reset to null on every rebuild and set only for
     * updates that have both old data and trigger history.
     */
    private Set<String> deltaColumns;

    /**
     * A non-null spanText replaces the whole generated heading; with null the heading is the event
     * message plus the table name.
     */
    public BatchWindowDataLayout(IUIController controller, String spanText) {
        this.controller = controller;
        this.spanText = spanText;
        setMargin(false);
        getStyle().set("padding-bottom", "0");
        HorizontalLayout header = new HorizontalLayout();
        header.setSpacing(true);
        span = new Span("");
        span.setClassName("h5 color");
        header.addAndExpand(span);
        header.setVerticalComponentAlignment(Alignment.END, span);

        List<String> optionList = new ArrayList<>();
        optionList.add("Show All");
        optionList.add("Show Changes");
        optionList.add("Show Non Blank");
        optionSelect.setItems(optionList);
        optionSelect.setEmptySelectionAllowed(false);
        optionSelect.setValue("Show All");
        // The grid is rebuilt only once showData has supplied data; before that the new value is
        // just kept and read by isCandidateToShow later.
        optionSelect.addValueChangeListener(event -> {
            if (data != null) {
                panel.setContent(getDataGrid());
            }
        });
        header.add(optionSelect);
        header.setVerticalComponentAlignment(Alignment.CENTER, optionSelect);

        TextField filterField = new TextField();
        filterField.setPlaceholder("Filter Columns");
        filterField.setValueChangeMode(ValueChangeMode.LAZY);
        filterField.setValueChangeTimeout(200);
        filterField.addValueChangeListener(event -> {
            filterText = event.getValue().toUpperCase();
            if (data != null) {
                panel.setContent(getDataGrid());
            }
        });
        header.add(filterField);
        header.setVerticalComponentAlignment(Alignment.CENTER, filterField);

        add(header, panel);
        panel.setSizeFull();
    }

    /**
     * Must be called with a non-null Data before anything shows, because getDataGrid dereferences
     * the stored data straight away.
     */
    public void showData(Data data) {
        this.data = data;
        panel.setContent(getDataGrid());
    }

    @SuppressWarnings("unchecked")
    protected Grid<List<Object>> getDataGrid() {
        grid = new Grid<>();
        grid.setSizeFull();
        grid.setColumnReorderingAllowed(true);
        // Cleared first so highlighting from a previously shown update cannot carry over to this
        // rebuild.
        deltaColumns = null;
        TriggerHistory history = data.getTriggerHistory();
        // Without trigger history there are no primary key columns, so pkData is empty and the
        // key-only branch of addColumnData adds no data columns.
        String[] pkColumns = history != null ? history.getParsedPkColumnNames() : new String[0];
        String[] pkData = new String[pkColumns.length];
        for (int pk = 0; pk < pkColumns.length; pk++) {
            String column = pkColumns[pk];
            pkData[pk] = data.getPkDataFor(column);
        }

        if (data.getDataEventType() == DataEventType.INSERT) {
            span.setText(controller.getMessage("Insert data for %s", data.getDataId()));
            addColumnData(history, data.toParsedRowData(), null, pkColumns, pkData, false);
        } else if (data.getDataEventType() == DataEventType.UPDATE) {
            span.setText(controller.getMessage("New and old update data for %s", data.getDataId()));
            // Delta columns need both old values and the column names from history; otherwise the
            // update is shown without highlighting.
            if (data.toParsedOldData() != null && history != null) {
                deltaColumns = helper.getDeltaColumns(getColumns(history), data);
            }
            addColumnData(history, data.toParsedRowData(), data.toParsedOldData(), pkColumns, pkData, false);
        } else if (data.getDataEventType() == DataEventType.DELETE) {
            span.setText(controller.getMessage("Deleted data for %s", data.getDataId()));
            // Deletes pass null new data; isDelete keeps an Old row and makes addColumnData drop
            // the New row at the end.
            addColumnData(history, null, data.toParsedOldData(), pkColumns, pkData, true);
        } else {
            span.setText(controller.getMessage("%s for %s", data.getDataEventType(), data.getDataId()));
            // Any other event type gets a single Value column with the raw, unparsed row data as
            // its one cell.
            grid
                .addColumn(item -> item.get(0))
                .setHeader("Value")
                .setSortable(false)
                .setResizable(true);
            
            List<List<Object>> dataList = new ArrayList<>();
            dataList.add(new ArrayList<>());
            dataList.get(0).add(data.getRowData());
            grid.setItems(dataList);
            grid.setHeight("110px");
        }

        if (spanText != null) {
            span.setText(spanText);
        } else {
            span.setText(span.getText() + ", Table: " + data.getTableName());
        }

        return grid;
    }

    /**
     * Splits the comma-separated column names of the trigger history; a null history gives null,
     * and addColumnData then adds no columns and sets no items.
     */
    protected String[] getColumns(TriggerHistory history) {
        if (history != null) {
            String[] columns = history.getColumnNames().split(",");
            return columns;
        } else {
            return null;
        }
    }

    @SuppressWarnings({ "rawtypes", "unchecked" })
    protected void addColumnData(TriggerHistory history, String[] data, String[] oldData, String[] pkColumns, String[] pkData,
            boolean isDelete) {
        String[] columns = getColumns(history);
        List<List<Object>> dataList = new ArrayList<>();
        if (columns != null) {
            dataList.add(new ArrayList<>());
            dataList.get(0).add("New");
            // An Old row is added for deletes and for any event that has old values, so updates
            // show two rows and inserts one.
            if (isDelete || oldData != null) {
                dataList.add(new ArrayList<>());
                dataList.get(1).add("Old");
            }
            // The first column shows the row label, New or Old, held at index 0 of every row list.
            grid
                    .addColumn(item -> item.get(0))
                    .setHeader("")
                    .setSortable(false)
                    .setResizable(true)
                    .setAutoWidth(true);

            // With neither new nor old values, only the primary key columns are shown: non-delete
            // rows take the key values in New, deletes put them in the Old row.
            if (data == null && oldData == null) {
                for (int pk = 0; pk < pkColumns.length; pk++) {
                    // Offset by one because index 0 of each row holds the label.
                    Integer colIndex = pk + 1;
                    grid
                        .addColumn(item -> {
                            Object value = item.get(colIndex);
                            if (value != null) {
                                String stringValue = item.get(colIndex).toString();
                                // The limit is read on each cell render, and abbreviate shortens
                                // longer strings to that width including the trailing ellipsis.
                                int maxLength = controller.getSymmetricEngine().getParameterService().getInt("batch.window.max.data.length");
                                return StringUtils.abbreviate(stringValue, maxLength);
                            } else {
                                return null;
                            }
                        })
                        .setHeader(pkColumns[pk])
                        .setSortable(false)
                        .setResizable(true)
                        .setAutoWidth(true);
                    if (!isDelete) {
                        dataList.get(0).add(pkData[pk]);
                    } else {
                        dataList.get(1).add(pkData[pk]);
                    }
                }
            } else {
                for (int i = 0; i < columns.length; i++) {
                    if (shouldShowColumn(columns, data, oldData, i)) {
                        // A blank placeholder keeps the New row aligned with the columns when new
                        // values are missing or shorter than the column list.
                        if (data != null && i < data.length) {
                            dataList.get(0).add(data[i]);
                        } else {
                            dataList.get(0).add("");
                        }
                        if (oldData != null && i < oldData.length) {
                            dataList.get(1).add(oldData[i]);
                        }
                        // Taken from the New row's current size so hidden columns leave no gaps:
                        // with columns A, B, C and B hidden, A reads index 1 and C index 2.
                        Integer colIndex = dataList.get(0).size() - 1;
                        Grid.Column<List<Object>> col = grid
                                .addColumn(item -> {
                                    Object value = item.get(colIndex);
                                    if (value != null) {
                                        String stringValue = item.get(colIndex).toString();
                                        int maxLength = controller.getSymmetricEngine().getParameterService().getInt("batch.window.max.data.length");
                                        return StringUtils.abbreviate(stringValue, maxLength);
                                    } else {
                                        return null;
                                    }
                                })
                                .setHeader(columns[i])
                                .setKey(columns[i])
                                .setSortable(false)
                                .setResizable(true)
                                .setAutoWidth(true);
                        if (deltaColumns != null) {
                            // Every cell of a changed column, in both the New and Old rows, gets
                            // the highlight part name for styling.
                            col.setPartNameGenerator(new ValueProvider() {
                                @Override
                                public Object apply(Object item) {
                                    if (deltaColumns.contains(col.getKey())) {
                                        return "highlight";
                                    } else {
                                        return null;
                                    }
                                }
                            });
                        }
                    }
                }

            }
            // For deletes the New row holds only the label and blank placeholders, so removing it
            // leaves just the Old row.
            if (isDelete) {
                dataList.remove(0);
            }
            grid.setItems(dataList);
            // 35 pixels per row plus 76 for the header and borders: two rows give 146px, one row
            // 111px.
            grid.setHeight(dataList.size() * 35 + 76 + "px");
        }
    }

    /**
     * A column appears only if it passes the display mode and then the text filter.
     */
    protected boolean shouldShowColumn(String[] columns, String[] data, String[] oldData, int index) {
        if (isCandidateToShow(data, oldData, index)) {
            return filterData(columns[index], data, oldData, index);
        } else {
            return false;
        }
    }

    /**
     * Delete data, which has no new values, is always shown whatever the mode. Under Show Changes,
     * new "5" and old "5" hide the column, and everything shows when there are no old values. Show
     * Non Blank keeps a column if either the new or the old value has text.
     */
    protected boolean isCandidateToShow(String[] data, String[] oldData, int index) {
        boolean showAll = optionSelect.getValue().equals("Show All");
        boolean showChanges = optionSelect.getValue().equals("Show Changes");
        boolean showNonBlank = optionSelect.getValue().equals("Show Non Blank");
        String value = data != null && index < data.length ? data[index] : null;
        String oldValue = oldData != null && index < oldData.length ? oldData[index] : null;
        if (showAll || data == null) {
            return true;
        } else if (showChanges) {
            boolean isChanged = oldData == null || !StringUtils.equals(value, oldValue);
            return isChanged;
        } else if (showNonBlank) {
            return (StringUtils.isNotBlank(value) || (oldData != null && StringUtils.isNotBlank(oldValue)));
        } else {
            return true;
        }
    }


    /**
     * Null values and a null column name become empty strings. The column stays when isFilteredOut
     * rejects at least one of the name, the new value or the old value against the upper-cased
     * filter.
     */
    protected boolean filterData(String columnName, String[] data, String[] oldData, int index) {
        if (StringUtils.isEmpty(filterText)) {
            return true;
        }
        String value = data != null && index < data.length ? data[index] : "";
        String oldValue = oldData != null && index < oldData.length ? oldData[index] : "";
        if (value == null) {
            value = "";
        }
        if (oldValue == null) {
            oldValue = "";
        }
        if (columnName == null) {
            columnName = "";
        }
        return !CommonUiUtils.isFilteredOut(columnName, filterText) || !CommonUiUtils.isFilteredOut(value, filterText)
                || !CommonUiUtils.isFilteredOut(oldValue, filterText);
    }

}
