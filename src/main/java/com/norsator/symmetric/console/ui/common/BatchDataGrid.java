package com.norsator.symmetric.console.ui.common;

import com.norsator.symmetric.console.ui.screen.manage.BatchWindowDataLayout;
import com.vaadin.flow.component.AbstractField.ComponentValueChangeEvent;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.HasValue;
import com.vaadin.flow.component.HasValue.ValueChangeListener;
import com.vaadin.flow.component.combobox.ComboBox;
import com.vaadin.flow.component.combobox.ComboBox.ItemFilter;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.grid.Grid.Column;
import com.vaadin.flow.component.grid.HeaderRow;
import com.vaadin.flow.component.grid.HeaderRow.HeaderCell;
import com.vaadin.flow.component.grid.ItemClickEvent;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.data.provider.ListDataProvider;
import com.vaadin.flow.function.SerializableFunction;
import com.vaadin.flow.function.SerializablePredicate;
import com.vaadin.flow.function.ValueProvider;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.norsator.symmetric.io.data.CsvData;
import org.norsator.symmetric.io.data.DataEventType;
import org.norsator.symmetric.model.AbstractBatch;
import org.norsator.symmetric.model.Data;
import org.norsator.symmetric.model.IncomingBatch;
import org.norsator.symmetric.model.OutgoingBatch;
import org.norsator.symmetric.model.TriggerHistory;
import org.norsator.vaadin.ui.common.ColumnVisibilityToggler;
import org.norsator.vaadin.ui.common.CommonUiUtils;

public class BatchDataGrid extends UIVerticalLayout {
    private static final long serialVersionUID = 1L;

    /**
     * Stays -1 unless the batch is an errored incoming batch whose failed line or row number is
     * above 1; the part name generator compares it against each row's data id.
     */
    private long failedRowNumber = -1;
    /**
     * Created only when the grid has more than ten rows, and read only by the header filter
     * listeners, which exist only in that case.
     */
    private List<SimpleFilter> filterList;

    Grid<Data> grid;

    /**
     * Builds nothing, so grid and filterList stay null.
     */
    public BatchDataGrid() {
    }

    @SuppressWarnings("serial")
    public BatchDataGrid(IUIController controller, final AbstractBatch batch, List<Data> dataIds) {
        super(controller);
        setSizeFull();

        // Only the first row's event type is checked; an empty list counts as
        // insert/update/delete, so the Pk Data column is kept.
        boolean isInsertUpdateOrDelete = true;
        if (! dataIds.isEmpty()) {
            DataEventType eventType = dataIds.get(0).getDataEventType();
            isInsertUpdateOrDelete = eventType.equals(DataEventType.INSERT) ||
                    eventType.equals(DataEventType.UPDATE) ||
                    eventType.equals(DataEventType.DELETE);
        }
        if (isInsertUpdateOrDelete) {
            // Sets pkData on the caller's Data objects in place, before the grid reads them.
            generateMissingPkData(dataIds);
        }

        // If we have a lot of columns, allow the user to hide columns that aren't of immediate interest
        ColumnVisibilityToggler columnVisibilityToggler = new ColumnVisibilityToggler();
        add(columnVisibilityToggler);
        setHorizontalComponentAlignment(Alignment.END, columnVisibilityToggler);
        
        // Creating the grid from the bean class generates one column per property, keyed by
        // property name; the removeColumnByKey and getColumnByKey calls below depend on those
        // keys.
        grid = new Grid<>(Data.class);
        grid.setWidthFull();
        grid.setHeight("110px");
        grid.setColumnReorderingAllowed(true);
        addAndExpand(grid);
        
        // The generated column is replaced, but the new one reuses the "dataId" key so that later
        // lookups, the column order and the filter switch still find it; freezing keeps the id
        // visible while scrolling horizontally.
        grid.removeColumnByKey("dataId");
        grid.addColumn((ValueProvider<Data,Object>&Serializable) data -> {
                String id = String.valueOf(data.getDataId());
                return id.replace(",", "");
            })
            .setHeader(controller.getMessage("Data Id"))
            .setKey("dataId")
            .setFrozen(true);

        // Replaced so the Date is shown through UiUtils.formatDate with the controller instead of
        // its raw toString.
        grid.removeColumnByKey("createTime");
        grid.addColumn((ValueProvider<Data,Object> & Serializable) data -> {
                Date date = data.getCreateTime();
                return UiUtils.formatDate(controller, date);
             })
            .setHeader("Create Time")
            .setKey("createTime");

        // Always removed, and re-added only for insert/update/delete rows; otherwise
        // getColumnByKey("pkData") finds nothing, which is why the non-IUD column orders leave it
        // out.
        grid.removeColumnByKey("pkData");
        if (isInsertUpdateOrDelete) {
            grid.addColumn((ValueProvider<Data, Object> & Serializable) data -> {
                    return StringUtils.abbreviate(data.getPkData(), 100);
                })
                .setHeader("Pk Data")
                .setKey("pkData");
        }
        grid.removeColumnByKey("rowData");
        // Row and old data are cut to 100 characters in the cell; the full values are shown by the
        // detail layout when a row is clicked.
        columnVisibilityToggler.addColumn(grid.addColumn((ValueProvider<Data, Object> & Serializable) data -> {
                    return StringUtils.abbreviate(data.getRowData(), 100);
                })
                .setHeader("Row Data")
                .setKey("rowData"), "Row Data");

        grid.removeColumnByKey("oldData");
        columnVisibilityToggler.addColumn(grid.addColumn((ValueProvider<Data, Object> & Serializable) data -> {
                    return StringUtils.abbreviate(data.getOldData(), 100);
                })
                .setHeader("Old Data")
                .setKey("oldData"), "Old Data");
        // Both columns exist but start hidden; the toggler can show them.
        grid.getColumnByKey("rowData").setVisible(false);
        grid.getColumnByKey("oldData").setVisible(false);


        // configure columns that aren't shown by default
        columnVisibilityToggler.addColumn(grid.getColumnByKey("sourceNodeId"), "Source Node Id").setVisible(false);
        columnVisibilityToggler.addColumn(grid.getColumnByKey("nodeList"), "Node List").setVisible(false);
        columnVisibilityToggler.addColumn(grid.getColumnByKey("externalData"), "External Data").setVisible(false);
        columnVisibilityToggler.addColumn(grid.getColumnByKey("transactionId"), "Transaction Id").setVisible(false);
        columnVisibilityToggler.addColumn(grid.getColumnByKey("preRouted"), "Pre Routed").setVisible(false);
        
        // Ones that we don't display at all
        grid.removeColumnByKey("attributes");
        grid.removeColumnByKey("channelId");
        grid.removeColumnByKey("changedDataIndicators");
        grid.removeColumnByKey("noBinaryOldData");
        grid.removeColumnByKey("sizeInBytes");
        grid.removeColumnByKey("triggerHistory");
        
        // Incoming batches also lose the five columns just registered with the toggler, so their
        // column orders leave them out.
        if (batch instanceof IncomingBatch) {
            grid.removeColumnByKey("sourceNodeId");
            grid.removeColumnByKey("nodeList");
            grid.removeColumnByKey("externalData");
            grid.removeColumnByKey("transactionId");
            grid.removeColumnByKey("preRouted");
            if (isInsertUpdateOrDelete) {
                grid.setColumnOrder(grid.getColumnByKey("dataId"), 
                        grid.getColumnByKey("dataEventType"), 
                        grid.getColumnByKey("tableName"), 
                        grid.getColumnByKey("pkData"), 
                        grid.getColumnByKey("oldData"),
                        grid.getColumnByKey("rowData"),
                        grid.getColumnByKey("createTime"));
                        
            } else {
                grid.setColumnOrder(grid.getColumnByKey("dataId"), 
                        grid.getColumnByKey("dataEventType"), 
                        grid.getColumnByKey("tableName"),
                        grid.getColumnByKey("oldData"),
                        grid.getColumnByKey("rowData"),
                        grid.getColumnByKey("createTime"));
            }
        } else {
            if (isInsertUpdateOrDelete) {
                grid.setColumnOrder(grid.getColumnByKey("dataId"), 
                        grid.getColumnByKey("dataEventType"), 
                        grid.getColumnByKey("tableName"),
                        grid.getColumnByKey("pkData"), 
                        grid.getColumnByKey("externalData"),
                        grid.getColumnByKey("nodeList"),
                        grid.getColumnByKey("oldData"),
                        grid.getColumnByKey("preRouted"),
                        grid.getColumnByKey("rowData"), 
                        grid.getColumnByKey("sourceNodeId"), 
                        grid.getColumnByKey("transactionId"),
                        grid.getColumnByKey("createTime"));
            } else {
                grid.setColumnOrder(grid.getColumnByKey("dataId"), 
                        grid.getColumnByKey("dataEventType"), 
                        grid.getColumnByKey("tableName"),
                        grid.getColumnByKey("externalData"),
                        grid.getColumnByKey("nodeList"),
                        grid.getColumnByKey("oldData"),
                        grid.getColumnByKey("preRouted"),
                        grid.getColumnByKey("rowData"), 
                        grid.getColumnByKey("sourceNodeId"), 
                        grid.getColumnByKey("transactionId"),
                        grid.getColumnByKey("createTime"));                       
            }
        }
        
        // Sorting is turned off on every column that remains, including those added above.
        for (Column<Data> col : grid.getColumns()) { 
            col.setSortable(false).setResizable(true); 
        }

        // Giving the grid a list makes it build a ListDataProvider, which the filter listeners
        // below cast back to.
        grid.setItems(dataIds);

        // The filter row appears only above ten rows: with 10 rows there is none, with 11 there is
        // one.
        if (dataIds.size() > 10) {
            filterList = new ArrayList<>();
            HeaderRow header = grid.appendHeaderRow();
            for (Column<Data> col : grid.getColumns()) {
                String colKey = col.getKey();
                HeaderCell cell = header.getCell(grid.getColumnByKey(colKey));
                
                // Event type gets a fixed choice list, with the localized "<Any>" first meaning no
                // filter; every other column gets a free-text box.
                if (colKey.equals("dataEventType")) {
                    // dropdown box for Data Event Type
                    List<Object> options = new ArrayList<>();
                    options.add(controller.getMessage("<Any>"));
                    options.add(DataEventType.INSERT);
                    options.add(DataEventType.UPDATE);
                    options.add(DataEventType.DELETE);
                    options.add(DataEventType.CREATE);
                    options.add(DataEventType.RELOAD);
                    options.add(DataEventType.SQL);
                    options.add(DataEventType.BSH);

                    ComboBox<Object> select = new ComboBox<>();
                    // This item filter only narrows the dropdown's own choices by the text typed
                    // into the combo box, comparing it with each option's string form.
                    select.setItems((ItemFilter<Object>&Serializable) (option, filter) -> {
                                return !CommonUiUtils.isFilteredOut(Objects.toString(option,null), filter);
                            },
                            options);
                    select.setValue(controller.getMessage("<Any>"));
                    select.setWidthFull();
                    select.getElement().getThemeList().add("small");
                    cell.setComponent(select);
                    // The listener clears every filter, re-adds the stored ones that belong to
                    // other fields and drops this field's old one, then adds a new one unless the
                    // value is null or "<Any>". Each field therefore contributes at most one
                    // predicate, and the predicates from different columns combine. For example,
                    // with tableName "foo" and type UPDATE both active, switching to DELETE
                    // replaces only the UPDATE filter.
                    select.addValueChangeListener((ValueChangeListener<ComponentValueChangeEvent<ComboBox<Object>,Object>>&Serializable) event -> {
                        ListDataProvider<Data> dataProvider = (ListDataProvider<Data>) grid.getDataProvider();
                        dataProvider.clearFilters();
                        List<SimpleFilter> updatedFilterList = new ArrayList<>();
                        for (SimpleFilter filter : filterList) {
                            if (! filter.getField().equals(event.getSource())) {
                                dataProvider.addFilter(filter.getGetter(), filter.getPredicate());
                                updatedFilterList.add(filter);
                            }
                        }
                        filterList = updatedFilterList;
                        if (event.getValue() != null && ! event.getValue().equals(controller.getMessage("<Any>"))) {
                            // The stored SimpleFilter is replayed whenever another field changes;
                            // the matching addFilter applies the same test right now.
                            filterList.add(new SimpleFilter((ValueProvider<Data,Object>&Serializable)item -> ((CsvData) item).getDataEventType(),
                                    (SerializablePredicate<Object>&Serializable) type -> type.equals(event.getValue()), event.getSource()));
                            dataProvider.addFilter((ValueProvider<Data,Object>&Serializable)item -> ((CsvData) item).getDataEventType(),
                                    (SerializablePredicate<Object>&Serializable) type -> ((DataEventType) type).equals(event.getValue()));
                        }
                        // Passing the same provider back makes the grid show the newly filtered
                        // rows.
                        grid.setItems(dataProvider);
                    });
                } else {
                    // text box for filtering
                    TextField filterField = new TextField();
                    filterField.setWidth("12em");
                    filterField.addThemeName("small");
                    filterField.setPlaceholder("Filter");
                    // Same rebuild steps as the event-type listener: other fields' filters are
                    // replayed and this field's old filter is dropped before the new one is added.
                    filterField.addValueChangeListener((ValueChangeListener<ComponentValueChangeEvent<TextField,String>>&Serializable) event -> {
                        ListDataProvider<Data> dataProvider = (ListDataProvider<Data>) grid.getDataProvider();
                        dataProvider.clearFilters();
                        List<SimpleFilter> updatedFilterList = new ArrayList<>();
                        for (SimpleFilter filter : filterList) {
                            if (! filter.getField().equals(event.getSource())) {
                                dataProvider.addFilter(filter.getGetter(), filter.getPredicate());
                                updatedFilterList.add(filter);
                            }
                        }
                        filterList = updatedFilterList;
                        String filterValue = event.getValue();
                        // A blank or empty value leaves this field without a filter, which clears
                        // any earlier filter from it.
                        if (!StringUtils.isBlank(filterValue)) {
                            ValueProvider<Data, Object> getter = null;
                            // The getter reads each column's raw property, so filters match the
                            // full pkData, rowData and oldData rather than the 100-character cell
                            // text, and createTime matches Date.toString() rather than the
                            // formatted date.
                            switch (colKey) {
                            case "dataId":
                                getter = (ValueProvider<Data,Object>&Serializable)item -> item.getDataId();
                                break;
                            case "tableName":
                                getter = (ValueProvider<Data,Object>&Serializable)item -> item.getTableName();
                                break;
                            case "pkData":         
                                getter = (ValueProvider<Data,Object>&Serializable)item -> item.getPkData();
                                break;
                            case "rowData":   
                                getter = (ValueProvider<Data,Object>&Serializable)item -> item.getRowData();
                                break;
                            case "oldData":   
                                getter = (ValueProvider<Data,Object>&Serializable)item -> item.getOldData();
                                break;
                            case "sourceNodeId":                         
                                getter = (ValueProvider<Data,Object>&Serializable)item -> item.getSourceNodeId();
                                break;
                            case "nodeList": 
                                getter = (ValueProvider<Data,Object>&Serializable)item -> item.getNodeList();
                                break;
                            case "externalData":
                                getter = (ValueProvider<Data,Object>&Serializable)item -> item.getExternalData();
                                break;
                            case "transactionId":
                                getter = (ValueProvider<Data,Object>&Serializable)item -> item.getTransactionId();
                                break;
                            case "createTime":
                                getter = (ValueProvider<Data,Object>&Serializable)item -> item.getCreateTime();
                                break;
                            case "preRouted":    
                                getter = (ValueProvider<Data,Object>&Serializable)item -> item.isPreRouted();
                                break;
                            }
                            filterList.add(new SimpleFilter(getter,
                                    (SerializablePredicate<Object>&Serializable) type -> type != null && !CommonUiUtils.isFilteredOut(type.toString(), filterValue), event.getSource()));
                            dataProvider.addFilter(getter,
                                    (SerializablePredicate<Object>&Serializable) type -> type != null && !CommonUiUtils.isFilteredOut(type.toString(), filterValue));
                        }
                        grid.setItems(dataProvider);
                    });
                    cell.setComponent(filterField);
                }
            }
        }

        // For an incoming batch the failed row number is compared against data ids when marking
        // rows; outgoing batches use getFailedDataId instead.
        if (batch instanceof IncomingBatch && batch.isErrorFlag()
                && (((IncomingBatch) batch).getFailedLineNumber() > 1 || ((IncomingBatch) batch).getFailedRowNumber() > 1)) {
            failedRowNumber = ((IncomingBatch) batch).getFailedRowNumber();
        }

        // Returns "v-grid-row-marked" for the failed row and null for every other row, so only
        // that row gets the marked styling.
        grid.setPartNameGenerator((SerializableFunction<Data,String>&Serializable) data -> {
            if (data != null && batch instanceof OutgoingBatch && data.getDataId() == batch.getFailedDataId()) {
                return "v-grid-row-marked";
            } else if (data != null && batch instanceof IncomingBatch && data.getDataId() == failedRowNumber) {
                return "v-grid-row-marked";
            } else {
                return null;
            }
        });

        // The detail layout sits below the grid and shows whichever row was clicked.
        BatchWindowDataLayout dataLayout = new BatchWindowDataLayout(controller, null);
        add(dataLayout);
        grid.addItemClickListener((ComponentEventListener<ItemClickEvent<Data>>&Serializable) event -> {
            dataLayout.showData(event.getItem());
        });

        // Preselects the first row and shows its details, so the detail area is filled as soon as
        // the grid opens.
        if (!dataIds.isEmpty()) {
            grid.select(dataIds.get(0));
            dataLayout.showData(dataIds.get(0));
        }
    }

    /**
     * For each row without pkData, takes the first N parsed values, where N is the length of the
     * trigger history's parsed primary-key column names. It uses the parsed old data when that is
     * present and falls back to row data otherwise.
     */
    protected void generateMissingPkData(List<Data> dataIds) {
        for (int i = 0; i < dataIds.size(); i++) {
            Data data = dataIds.get(i);
            if (data.getPkData() == null) {
                TriggerHistory hist = data.getTriggerHistory();
                String[] oldData = data.getParsedData("oldData");
                if (oldData != null) {
                    data.setPkData(getColumnString(oldData, hist.getParsedPkColumnNames().length));
                } else {
                    String[] rowData = data.getParsedData("rowData");
                    data.setPkData(getColumnString(rowData, hist.getParsedPkColumnNames().length));        
                }            
            }                
        }
    }

    /**
     * Quotes each of the first min(count, data.length) values and joins them with commas; a null
     * array gives "". Example: ["7","abc","x"] with count 2 gives "7" and a comma, then "abc" with
     * no trailing comma, because at i=1 the check 2 < 2 fails.
     */
    private String getColumnString(String[] data, int count) {
        StringBuilder sb = new StringBuilder();
        if (data != null) {
            for (int i = 0; i < count && i < data.length; i++) {
                sb.append("\"");
                sb.append(data[i]);
                sb.append("\"");
                if (i + 1 < count && i + 1 < data.length) {
                    sb.append(",");
                }
            }
        }
        return sb.toString();
    }
    
    /**
     * Stores a getter, a predicate and the field that produced them, so a listener can find its
     * own earlier filter by comparing fields and replay the filters of every other field.
     */
    class SimpleFilter {
        private ValueProvider<Data, Object> getter;
        private SerializablePredicate<Object> predicate;
        private HasValue<?, ?> field;
        
        public SimpleFilter(ValueProvider<Data, Object> getter, SerializablePredicate<Object> predicate, HasValue<?, ?> field) {
            this.getter = getter;
            this.predicate = predicate;
            this.field = field;
        }

        public ValueProvider<Data, Object> getGetter() {
            return getter;
        }

        public void setGetter(ValueProvider<Data, Object> getter) {
            this.getter = getter;
        }

        public SerializablePredicate<Object> getPredicate() {
            return predicate;
        }

        public void setPredicate(SerializablePredicate<Object> predicate) {
            this.predicate = predicate;
        }

        public HasValue<?, ?> getField() {
            return field;
        }

        public void setField(HasValue<?, ?> field) {
            this.field = field;
        }
    }
}
