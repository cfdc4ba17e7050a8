/*
 * Shows the data rows of one incoming batch, read from its staged file, in a lazily loaded Vaadin
 * table, with a detail table below it for the selected row. The constructor looks up the batch
 * and, if it failed, adds a button that jumps to the failed row. It then wires a
 * LazyQueryContainer whose query re-reads the staged file with a ProtocolDataReader on each size
 * and load call. Data rows are numbered from 1 in file order, and that number serves as the data
 * id, the key of rowTables and the value compared with the batch's failed row number. Selecting a
 * row runs refreshData, which lays out that row's new and old values under the column names of the
 * table definition recorded for it.
 */
package com.norsator.symmetric.console.ui.common;

import com.vaadin.data.Property;
import com.vaadin.data.util.BeanItem;
import com.vaadin.server.Sizeable;
import com.vaadin.ui.Button;
import com.vaadin.ui.Component;
import com.vaadin.ui.Label;
import com.vaadin.ui.Table;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.io.data.Batch;
import org.norsator.symmetric.io.data.CsvData;
import org.norsator.symmetric.io.data.DataContext;
import org.norsator.symmetric.io.data.DataEventType;
import org.norsator.symmetric.io.data.reader.ProtocolDataReader;
import org.norsator.symmetric.io.stage.IStagedResource;
import org.norsator.symmetric.model.Data;
import org.norsator.symmetric.model.IncomingBatch;
import org.norsator.symmetric.service.IIncomingBatchService;
import org.vaadin.addons.lazyquerycontainer.AbstractBeanQuery;
import org.vaadin.addons.lazyquerycontainer.CompositeItem;
import org.vaadin.addons.lazyquerycontainer.LazyQueryContainer;
import org.vaadin.addons.lazyquerycontainer.Query;
import org.vaadin.addons.lazyquerycontainer.QueryDefinition;
import org.vaadin.addons.lazyquerycontainer.QueryFactory;

/**
 * Vertical layout holding, in order, a header, an optional scroll-to-error button, the row grid, a
 * label naming the selected row and the detail table for that row.
 */
public class IncomingLightDataListTable extends UIVerticalLayout {

    static final Log logger = LogFactory.getLog(DataListTable.class);

    /**
     * Batch size handed to the LazyQueryContainer, so each loadBeans call asks for at most 100
     * rows.
     */
    final int LAZY_FETCH_SIZE = 100;

    private static final long serialVersionUID = 1L;

    /**
     * batchId and nodeId together identify the incoming batch, and createReader looks the batch up
     * again from them on every query.
     */
    private long batchId;

    private String channelId;

    private String nodeId;

    /**
     * Row numbers in grid order, collected once in the constructor so the scroll-to-error button
     * can find the position of failedDataId.
     */
    private List<Number> dataIds;

    private Table table;

    private Label dataIdLabel;

    private Component dataDisplay;

    private Button scrollToErrorButton;

    /**
     * Failed row number of the batch, or -1 when it has no error; because row numbers start at 1,
     * -1 matches no row, so no row is styled as marked.
     */
    private long failedDataId = -1;

    /**
     * Table definition in use: loadBeans sets it to the last Table object read from the stream,
     * and refreshData replaces it with the one recorded for the selected row before addColumns
     * reads it.
     */
    private org.norsator.db.model.Table objTable = null;

    /**
     * Maps each row number to the table definition that came before that row in the staged file,
     * so refreshData can name the columns of any row without reading the file again.
     */
    private Map<Long, org.norsator.db.model.Table> rowTables = new HashMap<>();

    public IncomingLightDataListTable(IUIController controller, long batchId, String nodeId) {
        super(controller);

        IIncomingBatchService incomingBatchService = controller.getSymmetricEngine()
                .getIncomingBatchService();

        // The batch may be missing, in which case channelId stays null and no error button is
        // built.
        IncomingBatch batch = incomingBatchService.findIncomingBatch(batchId, nodeId);
        if (batch != null) {
            this.channelId = batch.getChannelId();
            if (batch.isErrorFlag()) {
                failedDataId = batch.getFailedRowNumber();
                scrollToErrorButton = new Button(controller.getMessage("Scroll to error"));
                scrollToErrorButton.addClickListener(new Button.ClickListener() {
                    private static final long serialVersionUID = 1L;

                    @Override
                    public void buttonClick(Button.ClickEvent event) {
                        // Finds the position of the failed row; if the row is not in dataIds, the
                        // loop ends with index equal to the list size.
                        int index = 0;
                        for (Number dataId : IncomingLightDataListTable.this.dataIds) {
                            if (dataId.longValue() == IncomingLightDataListTable.this.failedDataId) {
                                break;
                            }
                            index++;
                        }

                        IncomingLightDataListTable.this.table.select(index);
                        IncomingLightDataListTable.this.table.setCurrentPageFirstItemIndex(index);
                    }
                });
            } else {
                failedDataId = -1;
            }

        }

        this.batchId = batchId;
        this.nodeId = nodeId;
        setSizeFull();
        setMargin(false);

        Label label = UiUtils.createSubHeader(controller, "Data for batch %s", batchId);
        addComponent(label);

        if (scrollToErrorButton != null) {
            addComponent(scrollToErrorButton);
        }

        dataIdLabel = UiUtils.createSubHeader(controller, "");

        table = UiUtils.createTable();
        table.setCellStyleGenerator(new Table.CellStyleGenerator() {
            private static final long serialVersionUID = 1L;

            @Override
            public String getStyle(Table source, Object itemId, Object propertyId) {
                Data data = getDataFromItem(itemId);
                // A null propertyId is Vaadin's request for the style of the whole row, so the
                // failed row is marked as a row rather than cell by cell.
                if (propertyId == null && data != null && data.getDataId() == failedDataId) {
                    return "marked";
                } else {
                    return null;
                }
            }
        });

        // Item ids come from the dataId property, and the last argument asks for composite items,
        // which getDataFromItem relies on when it reads the bean part.
        LazyQueryContainer container = new LazyQueryContainer(
                new IncomingLightDataQueryFactory(), "dataId", LAZY_FETCH_SIZE, true);

        container.addContainerProperty("dataId", Long.class, null);
        table.setColumnHeader("dataId", "#");

        container.addContainerProperty("channelId", String.class, null);
        table.setColumnHeader("channelId", controller.getMessage("Channel Id"));

        container.addContainerProperty("dataEventType", String.class, null);
        table.setColumnHeader("dataEventType", controller.getMessage("Event Type"));

        container.addContainerProperty("tableName", String.class, null);
        table.setColumnHeader("tableName", controller.getMessage("Table Name"));

        table.setContainerDataSource(container);

        // Reading the bean of every item pulls all rows through loadBeans in pages of
        // LAZY_FETCH_SIZE, so this list ends up holding every row number of the batch in order.
        dataIds = new ArrayList<>();
        for (Object itemId : container.getItemIds()) {
            dataIds.add(getDataFromItem(itemId).getDataId());
        }

        table.setSizeFull();
        table.setSelectable(true);
        table.setImmediate(true);
        table.addValueChangeListener(new Property.ValueChangeListener() {
            private static final long serialVersionUID = 1L;

            @Override
            public void valueChange(Property.ValueChangeEvent event) {
                refreshData();
            }
        });
        // Selecting the first visible row fires the listener above, which already builds a detail
        // table before the grid is added to the layout.
        if (container.size() > 0) {
            table.select(table.getCurrentPageFirstItemId());
        }

        // Widens the number column with the row count; 250 rows, for example, fall in the second
        // band and get width 25.
        if (table.getItemIds().size() < 100) {
            table.setColumnWidth("dataId", 18);
        } else if (table.getItemIds().size() < 1000) {
            table.setColumnWidth("dataId", 25);
        } else {
            table.setColumnWidth("dataId", 30);
        }
        addComponent(table);
        setExpandRatio(table, 1.0f);
        addComponent(dataIdLabel);

        // Any detail table added by the earlier selection sits above the grid; this call removes
        // it and appends a new one after dataIdLabel.
        refreshData();
    }

    /**
     * Counts the item ids the grid's container holds.
     */
    public int numberOfRows() {
        return table.getItemIds().size();
    }

    /**
     * Depends on objTable, which refreshData sets to the table definition read for the selected
     * row, so rows must have been loaded first. The blank first column holds the "New" or "Old"
     * marker.
     */
    protected void addColumns(Table dataTable, boolean createBlankColumn) {
        if (createBlankColumn) {
            dataTable.addContainerProperty("", String.class, "");
        }

        String[] columns = objTable.getColumnNames();

        // Each column becomes a String property defaulting to empty, in definition order, which is
        // the order in which the parsed values fill the cells.
        for (String col : columns) {
            dataTable.addContainerProperty(col, String.class, "");

        }
    }

    /**
     * Unwraps the Data bean from the composite item stored under the given item id.
     */
    protected Data getDataFromItem(Object value) {
        CompositeItem item = (CompositeItem) table.getContainerDataSource().getItem(value);
        @SuppressWarnings("unchecked")
        BeanItem<Data> beanItem = (BeanItem<Data>) item.getItem("bean");
        Data data = beanItem.getBean();
        return data;
    }

    protected void refreshData() {
        // With no selection nothing changes, so the previous detail table stays on screen.
        if (table.getValue() != null) {
            Data data = getDataFromItem(table.getValue());
            // Points objTable at the definition recorded for this row, because loadBeans leaves it
            // at whatever table it read last.
            objTable = rowTables.get(data.getDataId());

            Table dataTable = new Table();
            dataTable.setWidth(100, Sizeable.Unit.PERCENTAGE);
            dataTable.setColumnReorderingAllowed(true);

            String[] newStr = { "New" };
            String[] oldStr = { "Old" };

            // Each branch adds items whose cell arrays put the New or Old marker in the blank
            // first column; for a table with columns id and name, row data {7, x} becomes {New, 7,
            // x}.
            if (data.getDataEventType() == DataEventType.INSERT) {
                addColumns(dataTable, true);
                dataIdLabel.setValue(controller.getMessage("Insert data for row %s",
                        data.getDataId()));

                dataTable.addItem(ArrayUtils.addAll(newStr, data.getParsedData(CsvData.ROW_DATA)),
                        CsvData.ROW_DATA);

                dataTable.setPageLength(1);
            } else if (data.getDataEventType() == DataEventType.UPDATE) {
                addColumns(dataTable, true);
                dataIdLabel.setValue(controller.getMessage("New and old update data for row %s",
                        data.getDataId()));

                dataTable.addItem(ArrayUtils.addAll(newStr, data.getParsedData(CsvData.ROW_DATA)),
                        CsvData.ROW_DATA);

                // Old values are optional for updates; without them only the New row shows and the
                // page length stays 1.
                String[] oldData = data.getParsedData(CsvData.OLD_DATA);
                if (oldData != null) {
                    dataTable.addItem(
                            ArrayUtils.addAll(oldStr, data.getParsedData(CsvData.OLD_DATA)),
                            CsvData.OLD_DATA);

                    dataTable.setPageLength(2);
                } else {
                    dataTable.setPageLength(1);
                }
            } else if (data.getDataEventType() == DataEventType.DELETE) {
                addColumns(dataTable, true);
                dataIdLabel.setValue(controller.getMessage("Deleted data for row %s",
                        data.getDataId()));

                dataTable.addItem(ArrayUtils.addAll(oldStr, data.getParsedData(CsvData.OLD_DATA)),
                        CsvData.OLD_DATA);

                dataTable.setPageLength(1);
            } else {
                // Event types other than insert, update and delete show the raw row text in a
                // single Value column, with no table columns added.
                dataIdLabel.setValue(controller.getMessage("Row %s for row %s",
                        data.getDataEventType(), data.getDataId()));

                dataTable.addContainerProperty("Value", String.class, null);
                dataTable.addItem(new Object[] { data.getRowData() }, CsvData.ROW_DATA);
                dataTable.setPageLength(1);
            }
            // Only one detail table is kept: the previous one is removed before the new one is
            // appended at the end of the layout.
            if (dataDisplay != null) {
                removeComponent(dataDisplay);
            }

            dataDisplay = dataTable;
            addComponent(dataTable);
        }
    }

    /**
     * Builds one query per container request with no configuration, forwarding the grid's sort
     * properties and their directions.
     */
    class IncomingLightDataQueryFactory implements QueryFactory {
        public IncomingLightDataQueryFactory() {
        }

        public Query constructQuery(QueryDefinition queryDefinition) {
            return new IncomingLightDataQuery(queryDefinition, null,
                    queryDefinition.getSortPropertyIds(),
                    queryDefinition.getSortPropertyAscendingStates());
        }
    }

    class IncomingLightDataQuery extends AbstractBeanQuery<Data> {

        public IncomingLightDataQuery(QueryDefinition queryDefinition,
                Map<String, Object> queryConfiguration, Object[] sortPropertyIds,
                boolean[] sortStates) {
            super(queryDefinition, queryConfiguration, sortPropertyIds, sortStates);
        }

        @Override
        protected Data constructBean() {
            return new Data();
        }

        /**
         * Returns null when either the batch or its staged incoming file cannot be found, which
         * makes loadBeans return an empty list and size return 0.
         */
        protected ProtocolDataReader createReader() {
            ISymmetricEngine engine = controller.getSymmetricEngine();
            IIncomingBatchService incomingBatchService = controller.getSymmetricEngine()
                    .getIncomingBatchService();

            IncomingBatch batch = incomingBatchService.findIncomingBatch(
                    IncomingLightDataListTable.this.batchId, IncomingLightDataListTable.this.nodeId);
            if (batch == null) {
                return null;
            }

            // The staged file is looked up under the incoming area by the node id and batch id of
            // the batch found.
            IStagedResource resource = engine.getStagingManager().find(
                    "incoming", batch.getNodeId(),
                    batch.getBatchId());
            if (resource != null) {
                return new ProtocolDataReader(Batch.BatchType.LOAD, batch.getNodeId(), resource);
            }
            return null;
        }

        @Override
        protected List<Data> loadBeans(int startIndex, int size) {

            List<Data> data = new ArrayList<>();
            // Re-reads the staged file from its start on every call and numbers data rows from 1,
            // keeping only those past startIndex; with startIndex 100 and size 100, rows 1 to 100
            // are skipped and rows 101 to 200 are returned.
            int count = 1;
            ProtocolDataReader reader = createReader();
            try {
                if (reader != null) {
                    DataContext ctx = new DataContext();
                    reader.open(ctx);
                    // The batch header supplies the channel id stored on every bean.
                    Batch objBatch = reader.nextBatch();

                    Object obj = reader.readNext();
                    while (obj != null && data.size() < size) {

                        // Table objects in the stream announce the definition for the data rows
                        // that follow, so objTable is updated before those rows are read.
                        if (obj instanceof org.norsator.db.model.Table) {
                            IncomingLightDataListTable.this.objTable = (org.norsator.db.model.Table) obj;
                        } else if (obj instanceof CsvData) {
                            CsvData objData = (CsvData) obj;
                            Data dataBean = new Data();
                            dataBean.putAttribute("channelId", objBatch.getChannelId());

                            dataBean.setDataEventType(objData.getDataEventType());
                            dataBean.putParsedData(CsvData.ROW_DATA,
                                    objData.getParsedData(CsvData.ROW_DATA));
                            dataBean.putParsedData(CsvData.PK_DATA,
                                    objData.getParsedData(CsvData.PK_DATA));
                            dataBean.putParsedData(CsvData.OLD_DATA,
                                    objData.getParsedData(CsvData.OLD_DATA));
                            dataBean.setTableName(objTable.getName());
                            dataBean.setChannelId(objBatch.getChannelId());
                            dataBean.setDataId(count);
                            // Skipped rows are still recorded, so rowTables gains an entry for
                            // every row read up to the end of this page.
                            rowTables.put((long) count, objTable);
                            if (count > startIndex) {
                                data.add(dataBean);
                            }
                            count++;
                        }

                        obj = reader.readNext();
                    }
                }
            } finally {
                // The reader is closed even when reading throws.
                if (reader != null) {
                    reader.close();
                }
            }
            return data;
        }

        @Override
        protected void saveBeans(List<Data> addedBeans, List<Data> updatedBeans,
                List<Data> removedBeans) {
        }

        @Override
        public int size() {
            // Counts every data row by reading the whole staged file once more; Table objects and
            // other entries are not counted.
            int count = 0;
            ProtocolDataReader reader = createReader();
            try {
                if (reader != null) {
                    DataContext ctx = new DataContext();
                    reader.open(ctx);

                    Object obj = reader.readNext();
                    while (obj != null) {

                        if (obj instanceof CsvData) {
                            count++;
                        }

                        obj = reader.readNext();
                    }
                }
            } finally {
                if (reader != null) {
                    reader.close();
                }
            }
            return count;

        }
    }
}
