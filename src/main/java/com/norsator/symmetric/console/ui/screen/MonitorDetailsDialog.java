/*
 * Shows monitor event details in a modal dialog by parsing a JSON string with the Gson instance
 * from UiUtils.getMonitorEventGson() and showing the result in read-only, resizable grids. The
 * constructor picks one of two paths by comparing the class argument. A BatchErrorWrapper payload
 * yields up to two batch grids, incoming and outgoing, which share one ColumnVisibilityToggler.
 * Any other class yields a single grid whose items come from parsing the JSON with the supplied
 * collection type. Both batch grids go through configureBatchGrid for their shared setup before
 * their own columns are relabelled, hidden, removed and reordered, and a footer Close button
 * closes the dialog.
 */
package com.norsator.symmetric.console.ui.screen;

import com.norsator.symmetric.console.ui.common.IUIController;
import com.norsator.symmetric.console.ui.common.UiUtils;
import com.norsator.symmetric.monitor.BatchErrorWrapper;
import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.dialog.Dialog;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.orderedlayout.FlexComponent;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.page.Page;
import com.vaadin.flow.function.ValueProvider;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.norsator.db.model.Transaction;
import org.norsator.symmetric.model.AbstractBatch;
import org.norsator.symmetric.model.IncomingBatch;
import org.norsator.symmetric.model.OutgoingBatch;
import org.norsator.util.LogSummary;
import org.norsator.vaadin.ui.common.ColumnVisibilityToggler;

/**
 * T is the element type shown by the grid on the generic path; on the batch path the class token
 * is only used as the parse target.
 */
public class MonitorDetailsDialog<T> extends Dialog
{
    private static final long serialVersionUID = 1L;
    
    /**
     * Stored so that configureBatchGrid can look up header labels through getMessage.
     */
    private IUIController controller;
    
    /**
     * columnOrder and collectionType are read only on the generic path; on the batch path the
     * column order is fixed in code.
     */
    public MonitorDetailsDialog(IUIController controller, String json, Class<T> c, Type collectionType, String[] columnOrder) {
        // Must be assigned before any configureBatchGrid call, because that helper reads the field
        // rather than the parameter.
        this.controller = controller;
        setModal(true);
        // The window size is known only in the browser, so the size is set later, in the callback
        // that runs when the extended client details arrive. The intersection cast makes the
        // lambda Serializable so it can be kept with the session. For example, an inner window of
        // 1920 by 1080 px gives a dialog of 1320 by 780 px.
        UI.getCurrent().getPage().retrieveExtendedClientDetails((Page.ExtendedClientDetailsReceiver & Serializable) details -> {
            setHeight((details.getWindowInnerHeight()-300) + "px");
            setWidth((details.getWindowInnerWidth()-600) + "px");
        });

        VerticalLayout content = new VerticalLayout();
        
        setHeaderTitle("Details");
        
        // Class tokens are compared with ==, so only the exact class matches, not a subclass.
        if (c == BatchErrorWrapper.class) {
            VerticalLayout gridLayout = new VerticalLayout();
            ColumnVisibilityToggler columnVisibilityToggler = new ColumnVisibilityToggler();
            gridLayout.add(columnVisibilityToggler);
            // The single toggler sits right-aligned above whichever grids are added, and it
            // receives the optional columns of both grids.
            gridLayout.setHorizontalComponentAlignment(FlexComponent.Alignment.END, columnVisibilityToggler);
            // fromJson returns T, so the result is cast to reach the wrapper's two error lists.
            BatchErrorWrapper wrapper = (BatchErrorWrapper) UiUtils.getMonitorEventGson().fromJson(json, c);
            // A grid is built only for a non-empty list. If both lists are empty, the layout holds
            // just the toggler.
            if (!wrapper.getIncomingErrors().isEmpty()) {
                // Grid(Class) creates one column per bean property, keyed by property name, so
                // every key used below must match an IncomingBatch property. getColumnByKey
                // returns null for an unknown key, and the chained call then throws.
                @SuppressWarnings("unchecked")
                Grid<IncomingBatch> grid = new Grid<IncomingBatch>(IncomingBatch.class);
                // The shared setup runs first, and the removals and reorder below assume its
                // removals have already happened.
                configureBatchGrid(grid, columnVisibilityToggler);
                // Frozen columns stay in view while the many count and timing columns scroll
                // horizontally.
                grid.getColumnByKey("batchId").setFrozen(true);
                grid.getColumnByKey("nodeId").setFrozen(true);
                // On this grid, loadRowCount is the column labelled Rows; the outgoing grid uses
                // dataRowCount for that label instead.
                grid.getColumnByKey("loadRowCount").setHeader(controller.getMessage("Rows"));
                grid.getColumnByKey("failedRowNumber").setHeader(controller.getMessage("Failed Row Num"));
                // Each optional column is registered with the shared toggler under a readable
                // label, then setVisible(false) is called on what addColumn returns.
                columnVisibilityToggler.addColumn(grid.getColumnByKey("ignoreRowCount"), "Ignore Row Count").setVisible(false);
                columnVisibilityToggler.addColumn(grid.getColumnByKey("loadInsertRowCount"), "Load Insert Row Count").setVisible(false);
                columnVisibilityToggler.addColumn(grid.getColumnByKey("loadUpdateRowCount"), "Load Update Row Count").setVisible(false);
                columnVisibilityToggler.addColumn(grid.getColumnByKey("loadDeleteRowCount"), "Load Delete Row Count").setVisible(false);
                columnVisibilityToggler.addColumn(grid.getColumnByKey("skipCount"), "Skip Count").setVisible(false);
                columnVisibilityToggler.addColumn(grid.getColumnByKey("failedRowNumber"), "Failed Row Number").setVisible(false);
                columnVisibilityToggler.addColumn(grid.getColumnByKey("fallbackUpdateCount"), "Fallback Update Count").setVisible(false);
                columnVisibilityToggler.addColumn(grid.getColumnByKey("fallbackInsertCount"), "Fallback Insert Count").setVisible(false);
                columnVisibilityToggler.addColumn(grid.getColumnByKey("conflictWinCount"), "Conflict Win Count").setVisible(false);
                columnVisibilityToggler.addColumn(grid.getColumnByKey("conflictLoseCount"), "Conflict Lose Count").setVisible(false);
                columnVisibilityToggler.addColumn(grid.getColumnByKey("missingDeleteCount"), "Missing Delete Count").setVisible(false);
                columnVisibilityToggler.addColumn(grid.getColumnByKey("transformExtractMillis"), "Transform Extract Millis").setVisible(false);
                columnVisibilityToggler.addColumn(grid.getColumnByKey("transformLoadMillis"), "Transform Load Millis").setVisible(false);
                // Vaadin's removeColumnByKey throws IllegalArgumentException for a key with no
                // column. Each key here must therefore exist on IncomingBatch and must not be one
                // that configureBatchGrid has already removed.
                grid.removeColumnByKey("dataRowCount");
                grid.removeColumnByKey("dataInsertRowCount");
                grid.removeColumnByKey("dataUpdateRowCount");
                grid.removeColumnByKey("dataDeleteRowCount");
                grid.removeColumnByKey("extractRowCount");
                grid.removeColumnByKey("extractInsertRowCount");
                grid.removeColumnByKey("extractUpdateRowCount");
                grid.removeColumnByKey("extractDeleteRowCount");
                grid.removeColumnByKey("otherRowCount");
                grid.removeColumnByKey("reloadRowCount");
                grid.removeColumnByKey("loadId");
                grid.removeColumnByKey("loadCount");
                grid.removeColumnByKey("sentCount");
                grid.removeColumnByKey("retry");
                grid.removeColumnByKey("startTime");
                grid.removeColumnByKey("extractCount");
                grid.removeColumnByKey("persistable");
                grid.removeColumnByKey("failedLineNumber");
                grid.removeColumnByKey("tableExtractedCount");
                grid.removeColumnByKey("tableLoadedCount");
                grid.removeColumnByKey("fileCounts");
                grid.removeColumnByKey("bulkLoaderFlag");
                // setColumnOrder accepts only a list of exactly the grid's current columns, hidden
                // ones included. This list and the removals above must stay in step: a property
                // added to IncomingBatch that is neither removed nor listed here makes the call
                // throw.
                grid.setColumnOrder(grid.getColumnByKey("batchId"),
                        grid.getColumnByKey("nodeId"),
                        grid.getColumnByKey("channelId"),
                        grid.getColumnByKey("status"),
                        grid.getColumnByKey("summary"),
                        grid.getColumnByKey("sqlCode"),
                        grid.getColumnByKey("sqlState"),
                        grid.getColumnByKey("sqlMessage"),
                        grid.getColumnByKey("loadRowCount"),
                        grid.getColumnByKey("loadInsertRowCount"),
                        grid.getColumnByKey("loadUpdateRowCount"),
                        grid.getColumnByKey("loadDeleteRowCount"),
                        grid.getColumnByKey("byteCount"),
                        grid.getColumnByKey("skipCount"),
                        grid.getColumnByKey("lastUpdatedTime"),
                        grid.getColumnByKey("lastUpdatedHostName"),
                        grid.getColumnByKey("createTime"),
                        grid.getColumnByKey("failedRowNumber"),
                        grid.getColumnByKey("fallbackUpdateCount"),
                        grid.getColumnByKey("fallbackInsertCount"),
                        grid.getColumnByKey("conflictWinCount"),
                        grid.getColumnByKey("conflictLoseCount"),
                        grid.getColumnByKey("missingDeleteCount"),
                        grid.getColumnByKey("ignoreCount"),
                        grid.getColumnByKey("ignoreRowCount"),
                        grid.getColumnByKey("processedRowCount"),
                        grid.getColumnByKey("loadMillis"),
                        grid.getColumnByKey("filterMillis"),
                        grid.getColumnByKey("networkMillis"),
                        grid.getColumnByKey("extractMillis"),
                        grid.getColumnByKey("routerMillis"),
                        grid.getColumnByKey("transformExtractMillis"),
                        grid.getColumnByKey("transformLoadMillis"));
                // The items are the already parsed beans, so no further conversion is needed.
                grid.setItems(wrapper.getIncomingErrors());
                gridLayout.add(grid);
            }
            if (!wrapper.getOutgoingErrors().isEmpty()) {
                // The build steps match the incoming grid, but the data counts take the place of
                // the load counts, and the load-side and conflict columns are removed instead.
                @SuppressWarnings("unchecked")
                Grid<OutgoingBatch> grid = new Grid<OutgoingBatch>(OutgoingBatch.class);
                configureBatchGrid(grid, columnVisibilityToggler);
                grid.getColumnByKey("batchId").setFrozen(true);
                grid.getColumnByKey("nodeId").setFrozen(true);
                // For outgoing batches, dataRowCount carries the Rows label.
                grid.getColumnByKey("dataRowCount").setHeader(controller.getMessage("Rows"));
                grid.getColumnByKey("dataInsertRowCount").setHeader(controller.getMessage("Insert Row Count"));
                grid.getColumnByKey("dataUpdateRowCount").setHeader(controller.getMessage("Update Row Count"));
                grid.getColumnByKey("dataDeleteRowCount").setHeader(controller.getMessage("Delete Row Count"));
                columnVisibilityToggler.addColumn(grid.getColumnByKey("extractStartTime"), "Extract Start Time").setVisible(false);
                columnVisibilityToggler.addColumn(grid.getColumnByKey("loadStartTime"), "Load Start Time").setVisible(false);
                columnVisibilityToggler.addColumn(grid.getColumnByKey("transferStartTime"), "Transfer Start Time").setVisible(false);
                columnVisibilityToggler.addColumn(grid.getColumnByKey("loadId"), "Load Id").setVisible(false);
                columnVisibilityToggler.addColumn(grid.getColumnByKey("sentCount"), "Sent Count").setVisible(false);
                columnVisibilityToggler.addColumn(grid.getColumnByKey("extractCount"), "Extract Count").setVisible(false);
                columnVisibilityToggler.addColumn(grid.getColumnByKey("extractJobFlag"), "Extract Job Flag").setVisible(false);
                columnVisibilityToggler.addColumn(grid.getColumnByKey("loadCount"), "Load Count").setVisible(false);
                columnVisibilityToggler.addColumn(grid.getColumnByKey("reloadRowCount"), "Reload Row Count").setVisible(false);
                // This column keeps the header Insert Row Count in the grid but appears in the
                // toggler as Data Insert Row Count.
                columnVisibilityToggler.addColumn(grid.getColumnByKey("dataInsertRowCount"), "Data Insert Row Count").setVisible(false);
                columnVisibilityToggler.addColumn(grid.getColumnByKey("dataUpdateRowCount"), "Data Update Row Count").setVisible(false);
                columnVisibilityToggler.addColumn(grid.getColumnByKey("dataDeleteRowCount"), "Data Delete Row Count").setVisible(false);
                columnVisibilityToggler.addColumn(grid.getColumnByKey("extractRowCount"), "Extract Row Count").setVisible(false);
                columnVisibilityToggler.addColumn(grid.getColumnByKey("extractInsertRowCount"), "Extract Insert Row Count").setVisible(false);
                columnVisibilityToggler.addColumn(grid.getColumnByKey("extractUpdateRowCount"), "Extract Update Row Count").setVisible(false);
                columnVisibilityToggler.addColumn(grid.getColumnByKey("extractDeleteRowCount"), "Extract Delete Row Count").setVisible(false);
                columnVisibilityToggler.addColumn(grid.getColumnByKey("otherRowCount"), "Other Row Count").setVisible(false);
                grid.removeColumnByKey("loadRowCount");
                grid.removeColumnByKey("loadInsertRowCount");
                grid.removeColumnByKey("loadUpdateRowCount");
                grid.removeColumnByKey("loadDeleteRowCount");
                grid.removeColumnByKey("fallbackInsertCount");
                grid.removeColumnByKey("fallbackUpdateCount");
                grid.removeColumnByKey("conflictWinCount");
                grid.removeColumnByKey("conflictLoseCount");
                grid.removeColumnByKey("ignoreRowCount");
                grid.removeColumnByKey("missingDeleteCount");
                grid.removeColumnByKey("skipCount");
                grid.removeColumnByKey("transformExtractMillis");
                grid.removeColumnByKey("transformLoadMillis");
                grid.removeColumnByKey("failedLineNumber");
                grid.removeColumnByKey("tableExtractedCount");
                grid.removeColumnByKey("tableLoadedCount");
                grid.removeColumnByKey("threadId");
                // The same rule as the incoming reorder applies: every remaining OutgoingBatch
                // column must appear once, or setColumnOrder throws.
                grid.setColumnOrder(grid.getColumnByKey("batchId"),
                        grid.getColumnByKey("nodeId"),
                        grid.getColumnByKey("channelId"),
                        grid.getColumnByKey("status"),
                        grid.getColumnByKey("processedRowCount"),
                        grid.getColumnByKey("dataRowCount"),
                        grid.getColumnByKey("summary"),
                        grid.getColumnByKey("sqlCode"),
                        grid.getColumnByKey("sqlState"),
                        grid.getColumnByKey("sqlMessage"),
                        grid.getColumnByKey("lastUpdatedTime"),
                        grid.getColumnByKey("createTime"),
                        grid.getColumnByKey("extractStartTime"),
                        grid.getColumnByKey("transferStartTime"),
                        grid.getColumnByKey("loadStartTime"),
                        grid.getColumnByKey("routerMillis"),
                        grid.getColumnByKey("networkMillis"),
                        grid.getColumnByKey("filterMillis"),
                        grid.getColumnByKey("loadId"),
                        grid.getColumnByKey("loadMillis"),
                        grid.getColumnByKey("extractMillis"),
                        grid.getColumnByKey("byteCount"),
                        grid.getColumnByKey("sentCount"),
                        grid.getColumnByKey("extractCount"),
                        grid.getColumnByKey("extractJobFlag"),
                        grid.getColumnByKey("loadCount"),
                        grid.getColumnByKey("ignoreCount"),
                        grid.getColumnByKey("reloadRowCount"),
                        grid.getColumnByKey("dataInsertRowCount"),
                        grid.getColumnByKey("dataUpdateRowCount"),
                        grid.getColumnByKey("dataDeleteRowCount"),
                        grid.getColumnByKey("otherRowCount"),
                        grid.getColumnByKey("extractRowCount"),
                        grid.getColumnByKey("extractInsertRowCount"),
                        grid.getColumnByKey("extractUpdateRowCount"),
                        grid.getColumnByKey("extractDeleteRowCount"),
                        grid.getColumnByKey("lastUpdatedHostName"),
                        grid.getColumnByKey("bulkLoaderFlag"),
                        grid.getColumnByKey("fileCounts"));
                grid.setItems(wrapper.getOutgoingErrors());
                gridLayout.add(grid);
                
            }
            
            gridLayout.setSizeFull();
            // addAndExpand lets the grids take the space left after the toggler inside the sized
            // dialog.
            content.addAndExpand(gridLayout);
        } else {
            // On the generic path, the columns come from the bean properties of c and are then
            // adjusted for three known classes.
            Grid<T> grid = new Grid<T>(c);
            if (c == Transaction.class) {
                grid.removeColumnByKey("duration");
                // The reads column is removed before its replacement is added, because setKey
                // throws if another column already uses the key. Re-setting the key to reads keeps
                // it usable in columnOrder.
                grid.removeColumnByKey("reads");
                grid.addColumn((ValueProvider<T, String>) transaction -> {
                    // A value of -1 shows as an empty cell and any other count as its decimal
                    // text; for example, 42 shows as 42.
                    return ((Transaction) transaction).getReads() == -1 ? "" : String.valueOf(((Transaction) transaction).getReads());
                }).setHeader("Reads").setKey("reads");
                // The writes column follows the same remove-then-replace steps and the same -1
                // rule as reads.
                grid.removeColumnByKey("writes");
                grid.addColumn((ValueProvider<T, String>) transaction -> {
                    return ((Transaction) transaction).getWrites() == -1 ? "" : String.valueOf(((Transaction) transaction).getWrites());
                }).setHeader("Writes").setKey("writes");
            } else if (c == LogSummary.class){
                // Internal fields are dropped. The two time fields are replaced by Date values,
                // because new Date(long) reads the number as milliseconds since the epoch.
                grid.removeColumnByKey("throwable");
                grid.removeColumnByKey("levelInt");
                grid.removeColumnByKey("stackTrace");
                grid.removeColumnByKey("firstOccurranceTime");
                grid.addColumn((ValueProvider<T, Object>) summary -> {
                    // The instanceof check also catches a null item, which gets an empty cell
                    // instead of a NullPointerException.
                    if (summary instanceof LogSummary) {
                        return new Date(((LogSummary)summary).getFirstOccurranceTime());
                    } else {
                        return "";
                    }
                }).setHeader("First Occurrence Time").setKey("firstOccurranceTime");
                grid.removeColumnByKey("mostRecentTime");
                grid.addColumn((ValueProvider<T, Object>) summary -> {
                    if (summary instanceof LogSummary) {
                        return new Date(((LogSummary)summary).getMostRecentTime());
                    } else {
                        return "";
                    }
                }).setHeader("Most Recent Time").setKey("mostRecentTime");
            } else if (c == String.class) {
                // The items are plain strings, so all bean columns are dropped and one column
                // shows each string itself. That column has no key, so columnOrder must be null or
                // empty for this class.
                grid.removeAllColumns();
                grid.addColumn((ValueProvider<T, String>) id -> {
                    return (String)id;
                }).setHeader("Offline Node ID");
            }
            // This runs after the replacement columns are added, so they are resizable too.
            for (Grid.Column<T> column : grid.getColumns()) {
                column.setResizable(true);
            }
            // Every key must name an existing column and together the keys must cover all columns,
            // because setColumnOrder rejects a partial list or a null entry from an unknown key.
            if (columnOrder != null && columnOrder.length > 0) {
                grid.setColumnOrder(Arrays.stream(columnOrder).map(key -> grid.getColumnByKey(key)).collect(Collectors.toList()));
            }
            
            // The dialog is for reading only, so rows cannot be selected.
            grid.setSelectionMode(Grid.SelectionMode.NONE);
            // collectionType must describe a list of T, for example List<LogSummary>. The cast is
            // unchecked, so elements of another type are not caught here.
            grid.setItems((List<T>) UiUtils.getMonitorEventGson().fromJson(json, collectionType));
            grid.setSizeFull();
            content.addAndExpand(grid);
        }
        
        // The listener is made Serializable in the same way as the sizing callback.
        Button closeButton = UiUtils.createPrimaryButton(controller.getMessage("Close"), (ComponentEventListener<ClickEvent<Button>> & Serializable) event -> {
            close();
        });
        getFooter().add(closeButton);

        // The content is added after the footer is set up; the footer is separate, so the order
        // does not affect layout.
        add(content);
    }
    
    /**
     * Applies the setup that both batch grids share: relabels common headers, registers timing and
     * count columns with the toggler and hides them, removes internal columns, makes the rest
     * resizable, turns selection off and fills the parent. It runs once per grid with the same
     * toggler, so when both error lists are non-empty these labels are registered twice, once for
     * each grid's column.
     */
    private void configureBatchGrid(Grid<? extends AbstractBatch> grid, ColumnVisibilityToggler columnVisibilityToggler) {
        grid.getColumnByKey("summary").setHeader(controller.getMessage("Tables"));
        grid.getColumnByKey("lastUpdatedTime").setHeader(controller.getMessage("Last Updated"));
        grid.getColumnByKey("createTime").setHeader(controller.getMessage("Created"));
        grid.getColumnByKey("lastUpdatedHostName").setHeader(controller.getMessage("Last Updated on Host"));
        grid.getColumnByKey("networkMillis").setHeader(controller.getMessage("Network Time (ms)"));
        grid.getColumnByKey("filterMillis").setHeader(controller.getMessage("Filter Time (ms)"));
        grid.getColumnByKey("loadMillis").setHeader(controller.getMessage("Database Load Time (ms)"));
        grid.getColumnByKey("extractMillis").setHeader(controller.getMessage("Extract Time (ms)"));
        grid.getColumnByKey("routerMillis").setHeader(controller.getMessage("Router Time (ms)"));
        // The cast lets columns from either batch grid go into the one toggler.
        columnVisibilityToggler.addColumn((Grid.Column<? extends AbstractBatch>)grid.getColumnByKey("networkMillis"), controller.getMessage("Network Time (ms)")).setVisible(false);
        columnVisibilityToggler.addColumn((Grid.Column<? extends AbstractBatch>)grid.getColumnByKey("filterMillis"), controller.getMessage("Filter Time (ms)")).setVisible(false);
        columnVisibilityToggler.addColumn((Grid.Column<? extends AbstractBatch>)grid.getColumnByKey("loadMillis"), controller.getMessage("Database Load Time (ms)")).setVisible(false);
        columnVisibilityToggler.addColumn((Grid.Column<? extends AbstractBatch>)grid.getColumnByKey("routerMillis"), controller.getMessage("Router Time (ms)")).setVisible(false);
        columnVisibilityToggler.addColumn((Grid.Column<? extends AbstractBatch>)grid.getColumnByKey("extractMillis"), controller.getMessage("Extract Time (ms)")).setVisible(false);
        columnVisibilityToggler.addColumn((Grid.Column<? extends AbstractBatch>)grid.getColumnByKey("ignoreCount"), "Ignore Count").setVisible(false);
        columnVisibilityToggler.addColumn((Grid.Column<? extends AbstractBatch>)grid.getColumnByKey("byteCount"), "Byte Count").setVisible(false);
        columnVisibilityToggler.addColumn((Grid.Column<? extends AbstractBatch>)grid.getColumnByKey("lastUpdatedHostName"), controller.getMessage("Last Updated on Host")).setVisible(false);
        columnVisibilityToggler.addColumn((Grid.Column<? extends AbstractBatch>)grid.getColumnByKey("processedRowCount"), "Processed Row Count").setVisible(false);
        // Callers must not remove these keys again, because a second removal of the same key
        // throws.
        grid.removeColumnByKey("commonFlag");
        grid.removeColumnByKey("createBy");
        grid.removeColumnByKey("errorFlag");
        grid.removeColumnByKey("failedDataId");
        grid.removeColumnByKey("stagedLocation");
        grid.removeColumnByKey("loadFlag");
        grid.removeColumnByKey("tableCounts");
        grid.removeColumnByKey("nodeBatchId");
        // This runs after the removals, so only the columns left in the grid are made resizable.
        for (Grid.Column<? extends AbstractBatch> column : grid.getColumns()) {
            column.setResizable(true);
        }
        grid.setSelectionMode(Grid.SelectionMode.NONE);
        grid.setSizeFull();
    }
}
