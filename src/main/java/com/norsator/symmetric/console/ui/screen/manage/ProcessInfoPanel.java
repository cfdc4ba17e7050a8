/*
 * Builds a console screen that lists the engine's process records in a sortable grid, with filters
 * for process type and active state and a button that interrupts the selected processes' threads.
 * `init()` builds the toolbar and grid once. Every later change to a filter or checkbox, a press
 * of the refresh button, or a background tick with auto refresh on goes through `refresh()`.
 * `refresh()` re-reads all process infos from the engine's statistic manager, filters them and
 * replaces the grid items. The toolbar widgets and grid are fields shared between `init()` and
 * `refresh()`, so `init()` must run before any refresh or background callback reads them.
 */
package com.norsator.symmetric.console.ui.screen.manage;

import com.norsator.symmetric.console.common.IBackgroundRefreshable;
import com.norsator.symmetric.console.model.ConsoleEvent;
import com.norsator.symmetric.console.ui.common.ITitled;
import com.norsator.symmetric.console.ui.common.IUIController;
import com.norsator.symmetric.console.ui.common.IView;
import com.norsator.symmetric.console.ui.common.Icons;
import com.norsator.symmetric.console.ui.common.UIVerticalLayout;
import com.norsator.symmetric.console.ui.common.UiUtils;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.checkbox.Checkbox;
import com.vaadin.flow.component.combobox.ComboBox;
import com.vaadin.flow.component.confirmdialog.ConfirmDialog;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.grid.Grid.Column;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.orderedlayout.FlexComponent;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.model.Node;
import org.norsator.symmetric.model.ProcessInfo;
import org.norsator.symmetric.model.ProcessType;
import org.norsator.symmetric.service.INodeService;
import org.norsator.vaadin.ui.common.ColumnVisibilityToggler;
import org.norsator.vaadin.ui.common.CommonUiUtils;

public class ProcessInfoPanel extends UIVerticalLayout implements IView, ITitled, IBackgroundRefreshable<Object> {

    private static final long serialVersionUID = 1L;

    protected Button interruptButton;

    protected ComboBox<ProcessType> typeSelect;

    protected Checkbox activeOnly;

    protected Checkbox autoRefreshOn;

    protected Grid<ProcessInfo> grid;

    /**
     * The description text goes to the parent layout; the null argument is passed through
     * unchanged.
     */
    public ProcessInfoPanel(IUIController controller) {
        super(controller, null, "The following table shows activity that is currently happening"
                + " or has recently happened in this SymmetricDS node instance.");
    }

    /**
     * Guarded by the null check on `grid`, so repeated calls after the first build nothing and
     * leave the existing components and listeners in place.
     */
    public void init() {
        if (grid == null) {
            HorizontalLayout topLayout = new HorizontalLayout();
            Button refreshNow = UiUtils.createIconButton(Icons.REFRESH);
            refreshNow.addClickListener(event -> onRefresh());
            topLayout.add(refreshNow);
            topLayout.setVerticalComponentAlignment(FlexComponent.Alignment.END, refreshNow);

            typeSelect = new ComboBox<>("Process Type");
            // `values()` returns a fresh array, so sorting the list view of it in place reorders
            // only this copy. The types appear alphabetically by their `toString` text rather than
            // in declaration order.
            List<ProcessType> types = Arrays.asList(ProcessType.values());
            Collections.sort(types, (p1, p2) -> p1.toString().compareTo(p2.toString()));
            // The combo box keeps an item unless `CommonUiUtils.isFilteredOut` reports that the
            // item's text fails the typed filter. A null type is compared as null text.
            typeSelect.setItems((type, filter) -> {
                return !CommonUiUtils.isFilteredOut(Objects.toString(type, null), filter);
            }, types);
            typeSelect.setWidth("250px");
            // Starts on `ANY`, which `refresh()` treats as matching every process type.
            typeSelect.setValue(ProcessType.ANY);
            typeSelect.addValueChangeListener(e -> onRefresh());
            topLayout.add(typeSelect);
            topLayout.setVerticalComponentAlignment(FlexComponent.Alignment.END, typeSelect);

            Span separator = new Span("");
            separator.setClassName("vrule");
            separator.setWidth(null);
            separator.setHeight("44px");
            topLayout.add(separator);
            topLayout.setVerticalComponentAlignment(FlexComponent.Alignment.END, separator);

            // Starts disabled below. Only the grid's selection listener turns it on.
            interruptButton = new Button(controller.getMessage("Interrupt"));
            interruptButton.addClickListener(event -> {
                String message = controller.getMessage("Interrupt this process?");
                new ConfirmDialog(controller.getMessage("Confirm"),
                        message, controller.getMessage("Ok"), e -> {
                            // Loops over every selected row, not just the first. Rows whose thread
                            // is null or already finished are skipped silently, with no interrupt
                            // and no console event. Each interrupted thread gets a log line and
                            // one audit event naming the user, this engine's node and the
                            // process's source and target nodes.
                            for (ProcessInfo processInfo : grid.getSelectedItems()) {
                                Thread thread = processInfo.getThread();
                                if (thread != null && thread.isAlive()) {
                                    log.info("Sending interrupt to " + processInfo.getProcessType() + " thread name " + thread.getName());
                                    thread.interrupt();
                                    String nodeId = controller.getSymmetricEngine()
                                            .getNodeId();
                                    controller.getConsoleEventService()
                                            .addEvent(new ConsoleEvent(controller.getConsoleUser()
                                                    .getUserId(), "Interrupt Process", nodeId,
                                                    processInfo.getSourceNodeId(), processInfo.getTargetNodeId(),
                                                    processInfo.getProcessType()
                                                            .toString()));
                                }
                            }
                        }, controller.getMessage("Cancel"), e -> {
                        }).open();
            });
            interruptButton.setEnabled(false);
            topLayout.add(interruptButton);
            topLayout.setVerticalComponentAlignment(FlexComponent.Alignment.END, interruptButton);

            // An empty expanding span pushes the checkboxes and the column toggler to the right
            // edge of the toolbar.
            topLayout.addAndExpand(new Span());

            activeOnly = new Checkbox("Active Only");
            activeOnly.setValue(true);
            activeOnly.addValueChangeListener(e -> onRefresh());
            topLayout.add(activeOnly);
            topLayout.setVerticalComponentAlignment(FlexComponent.Alignment.END, activeOnly);
            autoRefreshOn = new Checkbox(controller.getMessage("Auto Refresh"));
            autoRefreshOn.setValue(true);
            autoRefreshOn.addValueChangeListener(e -> onRefresh());
            topLayout.add(autoRefreshOn);
            topLayout.setVerticalComponentAlignment(FlexComponent.Alignment.END, autoRefreshOn);

            ColumnVisibilityToggler columnVisibilityToggler = new ColumnVisibilityToggler();
            topLayout.add(columnVisibilityToggler);
            topLayout.setVerticalComponentAlignment(FlexComponent.Alignment.END, columnVisibilityToggler);

            content.add(topLayout);

            // Creating the grid from the bean class auto-generates one column per `ProcessInfo`
            // property, keyed by property name. The lookups and removals below rely on those keys.
            grid = new Grid<>(ProcessInfo.class);
            grid.setSizeFull();

            // Rows whose status is `ERROR` get the `v-grid-row-marked` part name so a stylesheet
            // can highlight them. All other rows get no part name.
            grid.setPartNameGenerator(item -> {
                if (item.getStatus() == ProcessInfo.ProcessStatus.ERROR) {
                    return "v-grid-row-marked";
                }
                return null;
            });

            Column<ProcessInfo> type = grid.getColumnByKey("processType")
                    .setFlexGrow(2);
            Column<ProcessInfo> sourceNode = grid.getColumnByKey("sourceNodeId");
            Column<ProcessInfo> targetNode = grid.getColumnByKey("targetNodeId");
            Column<ProcessInfo> queue = grid.getColumnByKey("queue");
            // Columns registered with the toggler start hidden and can be switched on by the user.
            // Columns not registered are always shown.
            columnVisibilityToggler.addColumn(queue, "Queue").setVisible(false);

            // These properties are dropped from the grid entirely; the thread details return as
            // derived columns further down.
            grid.removeColumnByKey("key");
            grid.removeColumnByKey("thread");
            grid.removeColumnByKey("threadData");
            grid.removeColumnByKey("lastStatusChangeTime");
            columnVisibilityToggler.addColumn(grid.getColumnByKey("currentLoadId"),
                    "Current Load Id").setVisible(false);
            columnVisibilityToggler.addColumn(grid.getColumnByKey("currentChannelId"), "Current Channel Id").setVisible(false);

            grid.removeColumnByKey("currentBatchStartTime");
            columnVisibilityToggler.addColumn(grid.addColumn(info -> {
                return UiUtils.formatDate(controller, info.getCurrentBatchStartTime());
            }).setComparator(info -> {
                return info.getCurrentBatchStartTime();
            }).setKey("currentBatchStartTime").setHeader("Current Batch Start Time"), "Current Batch Start Time").setVisible(false);
            // Start and end time are rebuilt with formatted text and date comparators. Unlike the
            // batch start column, they keep no key and are referenced through local variables.
            grid.removeColumnByKey("startTime");
            grid.removeColumnByKey("endTime");
            Column<ProcessInfo> startTime = grid.addColumn(info -> {
                return UiUtils.formatDate(controller, info.getStartTime(), true);
            }).setComparator(info -> {
                return info.getStartTime();
            }).setHeader(controller.getMessage("Start Time")).setFlexGrow(1);
            Column<ProcessInfo> endTime = grid.addColumn(info -> {
                return UiUtils.formatDate(controller, info.getEndTime(), true);
            }).setComparator(info -> {
                return info.getEndTime();
            }).setHeader(controller.getMessage("End Time"));
            columnVisibilityToggler.addColumn(endTime, controller.getMessage("End Time")).setVisible(false);
            Column<ProcessInfo> status = grid.getColumnByKey("status").setFlexGrow(1);
            Column<ProcessInfo> currentDataCount = grid.getColumnByKey("currentDataCount");
            Column<ProcessInfo> totalDataCount = grid.getColumnByKey("totalDataCount");
            Column<ProcessInfo> currentBatchCount = grid.getColumnByKey("currentBatchCount");
            columnVisibilityToggler.addColumn(currentBatchCount, "Current Batch Count").setVisible(false);

            Column<ProcessInfo> totalBatchCount = grid.getColumnByKey("totalBatchCount");
            columnVisibilityToggler.addColumn(totalBatchCount, "Total Batch Count").setVisible(false);

            Column<ProcessInfo> currentRowCount = grid.getColumnByKey("currentRowCount");
            columnVisibilityToggler.addColumn(currentRowCount, "Current Row Count").setVisible(false);

            Column<ProcessInfo> currentTableName = grid.getColumnByKey("currentTableName")
                    .setHeader("Table").setFlexGrow(1);

            // Duration runs from start to end. A process with no end time is treated as still
            // running and measured up to now, so its value grows on each refresh.
            Column<ProcessInfo> duration = grid.addColumn(item -> {
                Date startDate = item.getStartTime();
                Date endDate = item.getEndTime();
                if (endDate == null) {
                    endDate = new Date();
                }
                return UiUtils.formatDuration(endDate.getTime() - startDate.getTime());
            }).setHeader("Duration").setFlexGrow(1);

            // The rate uses the current batch start when there is one, else the process start, and
            // ends at the end time or now. Zero or negative data counts show "0" without any
            // division.
            Column<ProcessInfo> rowsPerSec = grid.addColumn(info -> {
                Date startDate = info.getCurrentBatchStartTime();
                Date endDate = info.getEndTime();
                long dataCount = info.getCurrentDataCount();
                if (startDate == null) {
                    startDate = info.getStartTime();
                }
                if (endDate == null) {
                    endDate = new Date();
                }
                String value = "0";
                if (dataCount > 0) {
                    try {
                        BigDecimal count = new BigDecimal(dataCount);
                        BigDecimal processingTime = new BigDecimal(endDate.getTime() - startDate.getTime());
                        // The quotient is rounded to two significant digits before it is scaled by
                        // 1000, so results are coarse. For example, 1234 rows over 3000 ms gives
                        // 0.411…, which rounds to 0.41, then 410. Likewise, 500 rows over 2000 ms
                        // gives 0.25, then 250.
                        MathContext mc = new MathContext(2, RoundingMode.HALF_UP);
                        DecimalFormat format = new DecimalFormat("#.##");
                        value = format.format(count.divide(processingTime, mc).multiply(new BigDecimal(1000), mc));
                    } catch (ArithmeticException ex) {
                        value = "div by 0";
                    } catch (Exception ex) {
                        log.error(ex.getMessage(), ex);
                        value = "err";
                    }
                }
                return value;
            }).setHeader("Rows/sec");
            // Thread name and trace come from the thread data snapshot. A process without one
            // shows an empty cell instead of failing.
            Column<ProcessInfo> threadName = grid.addColumn(item -> {
                ProcessInfo.ThreadData threadData = item.getThreadData();
                if (threadData != null) {
                    return threadData.getThreadName();
                }
                return "";
            }).setHeader("Thread Name");
            columnVisibilityToggler.addColumn(threadName, "Thread Name").setVisible(false);
            Column<ProcessInfo> threadTrace = grid.addColumn(item -> {
                ProcessInfo.ThreadData threadData = item.getThreadData();
                if (threadData != null) {
                    return threadData.getStackTrace();
                }
                return "";
            }).setHeader("Thread Trace");
            columnVisibilityToggler.addColumn(threadTrace, "Thread Trace").setVisible(false);

            // Applied after all columns, generated and added, exist so that every column can be
            // resized.
            for (Column<ProcessInfo> column : grid.getColumns()) {
                column.setResizable(true);
            }

            // Vaadin's `setColumnOrder` expects every column currently in the grid to be listed.
            // Adding or removing a column above therefore requires updating this list too.
            grid.setColumnOrder(type,
                    sourceNode,
                    targetNode,
                    queue,
                    status,
                    startTime,
                    endTime,
                    currentDataCount,
                    totalDataCount,
                    currentBatchCount,
                    totalBatchCount,
                    currentRowCount,
                    currentTableName,
                    duration,
                    rowsPerSec,
                    threadName,
                    threadTrace,
                    grid.getColumnByKey("currentBatchId"),
                    grid.getColumnByKey("currentBatchStartTime"),
                    grid.getColumnByKey("currentChannelId"),
                    grid.getColumnByKey("currentLoadId"),
                    grid.getColumnByKey("bulkLoadFlag"));

            // Re-evaluated on every selection change. The button is enabled only when the user has
            // write privilege on the processes screen and the first selected row has a live
            // thread. Without the privilege it stays disabled, and a tooltip names the user's
            // role.
            grid.addSelectionListener(event -> {
                if (controller.getConsoleUser().hasPrivilegeWrite("Processes Screen")) {
                    ProcessInfo selectedItem = event.getFirstSelectedItem().orElse(null);
                    if (selectedItem != null) {
                        Thread thread = selectedItem.getThread();
                        interruptButton.setEnabled(thread != null && thread.isAlive());
                    } else {
                        interruptButton.setEnabled(false);
                    }
                    interruptButton.getElement().removeAttribute("title");
                } else {
                    interruptButton.setEnabled(false);
                    interruptButton.getElement().setAttribute("title", String.format("Your role '%s' does not have the privileges needed for this action.", controller.getConsoleUser().getRole()));
                }
            });

            content.addAndExpand(grid);
        }
    }

    /**
     * Loads nothing in the background phase. All engine reads happen in `onBackgroundUIRefresh`
     * through `refresh()`.
     */
    public Object onBackgroundDataRefresh(ISymmetricEngine engine) {
        return null;
    }

    /**
     * The background data argument is ignored. When auto refresh is unchecked, background ticks
     * leave the grid untouched, but manual refreshes and filter changes still reload it.
     */
    public void onBackgroundUIRefresh(Object backgroundData) {
        if (autoRefreshOn.getValue()) {
            refresh(controller.getSymmetricEngine());
        }
    }

    public void onUIError(Throwable ex) {
    }

    /**
     * Any exception during loading or filtering is logged and swallowed, which leaves the grid
     * showing its previous items.
     */
    protected void refresh(ISymmetricEngine engine) {
        try {
            List<ProcessInfo> filteredInfos = new ArrayList<>();
            List<ProcessInfo> infos = engine.getStatisticManager().getProcessInfos();
            INodeService nodeService = engine.getNodeService();
            ProcessType selected = typeSelect.getValue();
            for (ProcessInfo processInfo : infos) {
                // With "Active Only" checked, only processes without an end time pass. Unchecked,
                // every process passes. The type must equal the selected one unless `ANY` is
                // selected. A null selection (cleared combo box) matches only processes whose type
                // is also null.
                if (((activeOnly.getValue() == true && processInfo.getEndTime() == null) || activeOnly.getValue() == false)
                        && (selected == processInfo.getProcessType() || selected == ProcessType.ANY)) {
                    boolean show = true;
                    // Error rows are hidden when a named source or target node cannot be found or
                    // does not have sync enabled. A blank source is not checked, and neither is a
                    // blank target or the literal "?" target. For example, an `ERROR` row whose
                    // target node has sync disabled disappears, while the same row with target "?"
                    // and a sync-enabled source stays.
                    if (processInfo.getStatus() == ProcessInfo.ProcessStatus.ERROR) {
                        if (StringUtils.isNotBlank(processInfo.getSourceNodeId())) {
                            Node node = nodeService.findNode(processInfo.getSourceNodeId(),
                                    true);
                            show = node != null && node.isSyncEnabled();
                        }
                        if (show && StringUtils.isNotBlank(processInfo.getTargetNodeId()) && !"?".equals(processInfo.getTargetNodeId())) {
                            Node node = nodeService.findNode(processInfo.getTargetNodeId(),
                                    true);
                            show = node != null && node.isSyncEnabled();
                        }
                    }
                    if (show) {
                        filteredInfos.add(processInfo);
                    }
                }
            }
            // The selection is captured before the items are replaced. Afterwards, only the first
            // previously selected item is re-selected, so a multi-row selection shrinks to one
            // row.
            Set<ProcessInfo> selectedItems = grid.getSelectedItems();
            grid.setItems(filteredInfos);
            if (!selectedItems.isEmpty()) {
                grid.select(selectedItems.iterator().next());
            }
        } catch (Exception ex) {
            log.error(ex.getMessage(), ex);
        }
    }

    /**
     * Always allows leaving the screen, without running the exit closure.
     */
    public boolean onExit(Runnable exitClosure) {
        return true;
    }

    public String getTitleKey() {
        return "Process Info";
    }

    /**
     * Any parameters are ignored; this is a plain reload from the controller's engine.
     */
    public void onRefresh(Object... params) {
        refresh(controller.getSymmetricEngine());
    }

    public String getDocAnchor() {
        return "/doc/html/user-guide.html#_processes";
    }
}
