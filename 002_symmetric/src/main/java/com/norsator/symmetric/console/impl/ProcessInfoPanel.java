/*
 * Shows the engine's process records in a filterable grid and lets a user interrupt running ones.
 * The constructor builds a toolbar and the grid. The refresh button, changes to the type or
 * active-only filters, and background UI refreshes (only while auto refresh is checked) all go
 * through loadProcessInfos, which filters and reloads the grid and disables the interrupt button.
 * A row click may enable that button again. Confirming an interrupt interrupts each selected
 * process that is still active and records a console event for it.
 */
package com.norsator.symmetric.console.impl;

import com.norsator.symmetric.console.model.ConsoleEvent;
import com.norsator.symmetric.console.ui.common.AbstractScreen;
import com.norsator.symmetric.console.ui.common.ButtonIcon;
import com.norsator.symmetric.console.ui.common.ConfirmDialog;
import com.norsator.symmetric.console.ui.common.ConsoleController;
import com.norsator.symmetric.console.ui.common.Refreshable2;
import com.norsator.symmetric.console.ui.common.ScreenPanel;
import com.norsator.symmetric.console.ui.common.UiUtils;
import com.vaadin.flow.component.AbstractField.ComponentValueChangeEvent;
import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.HasValue.ValueChangeListener;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.checkbox.Checkbox;
import com.vaadin.flow.component.combobox.ComboBox;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.grid.Grid.Column;
import com.vaadin.flow.component.grid.ItemClickEvent;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.orderedlayout.FlexComponent.Alignment;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.function.SerializableFunction;
import com.vaadin.flow.function.ValueProvider;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.model.Node;
import org.norsator.symmetric.model.ProcessInfo;
import org.norsator.symmetric.model.ProcessInfo.ProcessStatus;
import org.norsator.symmetric.model.ProcessInfo.ThreadData;
import org.norsator.symmetric.model.ProcessType;
import org.norsator.symmetric.service.INodeService;
import org.norsator.vaadin.ui.common.ColumnVisibilityToggler;

/**
 * Background refresh fetches nothing off the UI thread; all loading happens in
 * onBackgroundUIRefresh, which reads the checkboxes directly.
 */
@SuppressWarnings("serial")
public class ProcessInfoPanel extends AbstractScreen implements RefreshListener<Object>,
                                                                                ScreenPanel, Refreshable2 {

    private static final long serialVersionUID = 1L;

    /**
     * Starts disabled and is disabled again by every load, so only a row click can enable it.
     */
    protected Button interruptButton;

    /**
     * ProcessType.ANY turns the type filter off.
     */
    protected ComboBox<ProcessType> processTypeBox;

    /**
     * When checked, only records without an end time are listed.
     */
    protected Checkbox activeOnlyBox;

    /**
     * Gates background refreshes only; the refresh button and filter changes reload regardless.
     */
    protected Checkbox autoRefreshBox;

    /**
     * Built from ProcessInfo bean properties, so columns are looked up by property-name keys.
     */
    protected Grid<ProcessInfo> processGrid;

    public ProcessInfoPanel(ConsoleController controller) {
        super(controller, null, "The following table shows activity that is currently happening or has recently happened in this SymmetricDS node instance.");

        HorizontalLayout topLayout = new HorizontalLayout();

        Button refreshNow = UiUtils.createIconButton(ButtonIcon.REFRESH);
        refreshNow.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) event -> onRefresh());
        topLayout.add(refreshNow);
        topLayout.setVerticalComponentAlignment(Alignment.END, refreshNow);

        processTypeBox = new ComboBox<>("Process Type");
        // Arrays.asList gives a fixed-size list backed by a fresh array, so it can be sorted in
        // place; the order is by toString text, not declaration order.
        List<ProcessType> types = Arrays.asList(ProcessType.values());
        Collections.sort(types, (p1, p2) -> p1.toString().compareTo(p2.toString()));
        processTypeBox.setItems(types);
        processTypeBox.getStyle().set("margin", "0 16px");
        processTypeBox.setWidth("250px");
        // The default is set before the listener is added, so it does not trigger a load during
        // construction.
        processTypeBox.setValue(ProcessType.ANY);
        processTypeBox.addValueChangeListener((ValueChangeListener<ComponentValueChangeEvent<ComboBox<ProcessType>, ProcessType>> & Serializable) event -> onRefresh());
        topLayout.add(processTypeBox);
        topLayout.setVerticalComponentAlignment(Alignment.END, processTypeBox);

        // An empty span styled with the vrule class serves as a vertical divider between the
        // filter and the action button.
        Span separator = new Span("");
        separator.setClassName("vrule");
        separator.setWidth(null);
        separator.setHeight("44px");
        topLayout.add(separator);
        topLayout.setVerticalComponentAlignment(Alignment.END, separator);

        interruptButton = new Button(controller.getMessage("Interrupt"));
        // Clicking only opens a confirmation; nothing is interrupted unless the dialog is
        // confirmed.
        interruptButton.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) event -> {
            String message = controller.getMessage("Interrupt this process?");
            ConfirmDialog.show(UI.getCurrent(), message, new ConfirmDialog.ConfirmCloseListener() {

                private static final long serialVersionUID = 1L;

                @Override
                public void onClose(ConfirmDialog dialog) {
                    if (dialog.isConfirmed()) {
                        // Status is read again at confirmation time, so a process that finished
                        // after it was selected is skipped.
                        for (ProcessInfo processInfo : processGrid.getSelectedItems()) {
                            ProcessStatus status = processInfo.getStatus();
                            // Any status other than OK or ERROR counts as active.
                            boolean isActive = status != ProcessStatus.OK && status != ProcessStatus.ERROR;
                            if (isActive) {
                                log.info("Sending interrupt to " + processInfo.getProcessType());
                                // Thread.interrupt only sets the interrupt flag; the process stops
                                // only if its code checks for or reacts to it.
                                processInfo.getThread().interrupt();
                                // Each interrupt is recorded as a console event with the user,
                                // this node, the process's source and target nodes, and its type.
                                String nodeId = controller.getSymmetricEngine().getNodeId();
                                controller.getConsoleEventService().addEvent(new ConsoleEvent(
                                        controller.getConsoleUser().getUserId(),
                                        "Interrupt Process",
                                        nodeId,
                                        processInfo.getSourceNodeId(),
                                        processInfo.getTargetNodeId(),
                                        processInfo.getProcessType().toString()));
                            }
                        }
                    }
                }
            });
        });
        interruptButton.setEnabled(false);
        topLayout.add(interruptButton);
        topLayout.setVerticalComponentAlignment(Alignment.END, interruptButton);
        // The expanding empty span pushes the checkboxes and column toggler to the right end of
        // the toolbar.
        topLayout.addAndExpand(new Span());

        activeOnlyBox = new Checkbox("Active Only");
        // Set before the listener is attached, like the other defaults, so no load runs yet.
        activeOnlyBox.setValue(true);
        activeOnlyBox.addValueChangeListener((ValueChangeListener<ComponentValueChangeEvent<Checkbox, Boolean>> & Serializable) event -> onRefresh());
        topLayout.add(activeOnlyBox);
        topLayout.setVerticalComponentAlignment(Alignment.END, activeOnlyBox);

        autoRefreshBox = new Checkbox(controller.getMessage("Auto Refresh"));
        autoRefreshBox.setValue(true);
        autoRefreshBox.addValueChangeListener((ValueChangeListener<ComponentValueChangeEvent<Checkbox, Boolean>> & Serializable) event -> onRefresh());
        topLayout.add(autoRefreshBox);
        topLayout.setVerticalComponentAlignment(Alignment.END, autoRefreshBox);

        // Columns registered with the toggler below are given a label so the user can show or hide
        // them; each registration here starts the column hidden.
        ColumnVisibilityToggler columnVisibilityToggler = new ColumnVisibilityToggler();

        topLayout.add(columnVisibilityToggler);
        topLayout.setVerticalComponentAlignment(Alignment.END, columnVisibilityToggler);

        content.add(topLayout);

        // The bean constructor creates one column per property; the following steps remove
        // internal ones and replace or relabel others.
        processGrid = new Grid<ProcessInfo>(ProcessInfo.class);
        processGrid.setSizeFull();
        // Rows in ERROR status get a marker class; returning null adds no class.
        processGrid.setClassNameGenerator((SerializableFunction<ProcessInfo, String> & Serializable) item -> {
            if (item.getStatus() == ProcessStatus.ERROR) {
                return "v-grid-row-marked";
            } else {
                return null;
            }
        });

        // Flex grow 2 gives the type column twice the share of spare width that the flex-grow-1
        // columns get.
        Column<ProcessInfo> type = processGrid.getColumnByKey("processType").setFlexGrow(2);
        Column<ProcessInfo> sourceNode = processGrid.getColumnByKey("sourceNodeId");
        Column<ProcessInfo> targetNode = processGrid.getColumnByKey("targetNodeId");
        Column<ProcessInfo> queue = processGrid.getColumnByKey("queue");
        columnVisibilityToggler.addColumn(queue, "Queue").setVisible(false);
        // The key, raw thread and thread data are not shown directly; thread data is instead shown
        // through the derived name and trace columns below.
        processGrid.removeColumnByKey("key");
        processGrid.removeColumnByKey("thread");
        processGrid.removeColumnByKey("threadData");
        processGrid.removeColumnByKey("lastStatusChangeTime");
        columnVisibilityToggler.addColumn(processGrid.getColumnByKey("currentLoadId"), "Current Load Id").setVisible(false);
        columnVisibilityToggler.addColumn(processGrid.getColumnByKey("currentChannelId"), "Current Channel Id").setVisible(false);
        columnVisibilityToggler.addColumn(processGrid.getColumnByKey("currentBatchStartTime"), "Current Batch Start Time").setVisible(false);
        // The bean date columns are removed and replaced by renderer-based columns so the dates go
        // through UiUtils formatting.
        processGrid.removeColumnByKey("startTime");
        processGrid.removeColumnByKey("endTime");
        Column<ProcessInfo> startTime = processGrid.addColumn(UiUtils.getDateRenderer((ValueProvider<ProcessInfo, Date> & Serializable) object -> {
            ProcessInfo info = (ProcessInfo) object;
            return info.getStartTime();
        })).setHeader(controller.getMessage("Start Time")).setFlexGrow(1);
        Column<ProcessInfo> endTime = processGrid.addColumn(UiUtils.getDateRenderer((ValueProvider<ProcessInfo, Date> & Serializable) object -> {
            ProcessInfo info = (ProcessInfo) object;
            return info.getEndTime();
        })).setHeader(controller.getMessage("End Time"));
        // End time stays available but hidden by default, since the active-only default lists only
        // rows without one.
        columnVisibilityToggler.addColumn(endTime, controller.getMessage("End Time")).setVisible(false);
        Column<ProcessInfo> status = processGrid.getColumnByKey("status").setFlexGrow(1);
        Column<ProcessInfo> currentDataCount = processGrid.getColumnByKey("currentDataCount");
        Column<ProcessInfo> totalDataCount = processGrid.getColumnByKey("totalDataCount");
        Column<ProcessInfo> currentBatchCount = processGrid.getColumnByKey("currentBatchCount");
        columnVisibilityToggler.addColumn(currentBatchCount, "Current Batch Count").setVisible(false);
        Column<ProcessInfo> totalBatchCount = processGrid.getColumnByKey("totalBatchCount");
        columnVisibilityToggler.addColumn(totalBatchCount, "Total Batch Count").setVisible(false);
        // Only the header changes; the column still shows the currentTableName property.
        Column<ProcessInfo> currentTableName = processGrid.getColumnByKey("currentTableName").setHeader("Table").setFlexGrow(1);
        // Elapsed time is end minus start, using the current time while the process has no end
        // time, so running processes grow on every refresh. For example, a start 90 seconds ago
        // with no end gives 90000 ms to formatDuration.
        Column<ProcessInfo> duration = processGrid.addColumn((ValueProvider<ProcessInfo, String> & Serializable) object -> {
            ProcessInfo item = (ProcessInfo) object;
            Date startDate = item.getStartTime();
            Date endDate = item.getEndTime();
            if (endDate == null) {
                endDate = new Date();
            }
            return UiUtils.formatDuration(endDate.getTime() - startDate.getTime());
        }).setHeader("Duration").setFlexGrow(1);
        // The rate uses the current batch start time, not the process start, divides
        // currentDataCount by elapsed milliseconds and multiplies by 1000, each to two significant
        // digits rounded half up. For example, 100 rows over 3000 ms gives 0.033, then 33, shown
        // as "33".
        Column<ProcessInfo> rowsPerSec = processGrid.addColumn((ValueProvider<ProcessInfo, String> & Serializable) object -> {
            ProcessInfo info = (ProcessInfo) object;
            Date startDate = info.getCurrentBatchStartTime();
            Date endDate = info.getEndTime();
            long dataCount = info.getCurrentDataCount();
            if (endDate == null) {
                endDate = new Date();
            }
            // A zero data count skips the division and shows "0".
            String value = "0";
            if (dataCount > 0) {
                try {
                    BigDecimal count = new BigDecimal(dataCount);
                    BigDecimal processingTime = new BigDecimal(endDate.getTime() - startDate.getTime());
                    MathContext mc = new MathContext(2, RoundingMode.HALF_UP);
                    DecimalFormat format = new DecimalFormat("#.##");
                    value = format.format(count.divide(processingTime, mc).multiply(new BigDecimal(1000),
                            mc));
                } catch (ArithmeticException ex) {
                    value = "div by 0";
                } catch (Exception ex) {
                    log.error(ex.getMessage(), ex);
                    value = "err";
                }
            }
            return value;
        }).setHeader("Rows/sec");

        Column<ProcessInfo> threadName = processGrid.addColumn((ValueProvider<ProcessInfo, String> & Serializable) object -> {
            ProcessInfo item = (ProcessInfo) object;
            // Records without thread data show an empty cell instead of failing.
            ThreadData threadData = item.getThreadData();
            if (threadData != null) {
                return threadData.getThreadName();
            } else {
                return "";
            }
        }).setHeader("Thread Name");
        columnVisibilityToggler.addColumn(threadName, "Thread Name").setVisible(false);

        Column<ProcessInfo> threadTrace = processGrid.addColumn((ValueProvider<ProcessInfo, String> & Serializable) object -> {
            ProcessInfo item = (ProcessInfo) object;
            ThreadData threadData = item.getThreadData();
            if (threadData != null) {
                return threadData.getStackTrace();
            } else {
                return "";
            }
        }).setHeader("Thread Trace");
        columnVisibilityToggler.addColumn(threadTrace, "Thread Trace").setVisible(false);

        // Applied after all columns exist, so added and hidden columns are resizable too.
        for (Column<ProcessInfo> column : processGrid.getColumns()) {
            column.setResizable(true);
        }
        // Sets the display order explicitly: identification and status first, then counts, timing
        // and thread details, and the batch detail columns last.
        processGrid.setColumnOrder(type,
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
                currentTableName,
                duration,
                rowsPerSec,
                threadName,
                threadTrace,
                processGrid.getColumnByKey("currentBatchId"),
                processGrid.getColumnByKey("currentBatchStartTime"),
                processGrid.getColumnByKey("currentChannelId"),
                processGrid.getColumnByKey("currentLoadId"));
        // Acts only when the clicked item is not already in the selection and its status is
        // active. Otherwise the button is left as it is.
        processGrid.addItemClickListener((ComponentEventListener<ItemClickEvent<ProcessInfo>> & Serializable) event -> {
            if (event != null) {
                ProcessStatus processStatus = event.getItem().getStatus();
                boolean isActive = processStatus != ProcessStatus.OK && processStatus != ProcessStatus.ERROR;
                boolean isSelected = !processGrid.getSelectedItems().contains(event.getItem());
                if (isSelected && isActive) {
                    // With write privilege, the button is enabled only if the thread is still
                    // alive. Without it, the button is disabled and a tooltip names the user's
                    // role.
                    if (controller.getConsoleUser().hasPrivilegeWrite("Processes Screen")) {
                        interruptButton.setEnabled(event.getItem().getThread().isAlive());
                        interruptButton.getElement().removeAttribute("title");
                    } else {
                        interruptButton.setEnabled(false);
                        interruptButton.getElement().setAttribute("title", String.format("Your role '%s' does not have the privileges needed for this action.", controller.getConsoleUser().getRole()));
                    }
                }
            }
        });

        content.addAndExpand(processGrid);

    }

    @Override
    public Object onBackgroundDataRefresh(ISymmetricEngine engine) {
        // Returning null is fine because onBackgroundUIRefresh ignores its argument.
        return null;
    }

    @Override
    public void onBackgroundUIRefresh(Object backgroundData) {
        // Auto refresh off means background ticks leave the grid unchanged.
        if (autoRefreshBox.getValue()) {
            loadProcessInfos(controller.getSymmetricEngine());
        }
    }

    /**
     * UI errors during refresh are ignored here.
     */
    @Override
    public void onUIError(Throwable ex) {

    }

    /**
     * Reads the engine's current process records, keeps those that pass the active-only, type and
     * error-node filters, and replaces the grid items while trying to keep one selected row.
     */
    protected void loadProcessInfos(ISymmetricEngine engine) {
        try {
            // The button is disabled first because the reload can change which rows exist; a new
            // click is needed to enable it.
            interruptButton.setEnabled(false);
            List<ProcessInfo> filteredInfos = new ArrayList<>();
            List<ProcessInfo> infos = engine.getStatisticManager().getProcessInfos();
            INodeService nodeService = engine.getNodeService();
            ProcessType selected = processTypeBox.getValue();
            for (ProcessInfo processInfo : infos) {
                // With active-only checked, a record passes only if its end time is null;
                // unchecked, every record passes. It must also match the chosen type unless ANY is
                // chosen. For example, active-only checked with ANY drops a finished OK record.
                if ((activeOnlyBox.getValue() && processInfo.getEndTime() == null || !activeOnlyBox.getValue())
                        && (selected == processInfo.getProcessType() || selected == ProcessType.ANY)) {
                    boolean show = true;
                    // Errored processes are only shown when their source and target nodes still sync
                    if (processInfo.getStatus() == ProcessInfo.ProcessStatus.ERROR) {
                        // A blank source node id skips the source check and leaves the record
                        // shown.
                        if (StringUtils.isNotBlank(processInfo.getSourceNodeId())) {
                            Node node = nodeService.findNode(processInfo.getSourceNodeId(), true);
                            show = node != null && node.isSyncEnabled();
                        }
                        // The target is checked only if the source check kept the record. A blank
                        // or "?" target id is not looked up.
                        if (show && StringUtils.isNotBlank(processInfo.getTargetNodeId()) && !"?".equals(processInfo.getTargetNodeId())) {
                            Node node = nodeService.findNode(processInfo.getTargetNodeId(), true);
                            show = node != null && node.isSyncEnabled();
                        }
                    }
                    if (show) {
                        filteredInfos.add(processInfo);
                    }
                }
            }
            // Selection is captured before setItems replaces the data, then only the first
            // previously selected item is selected again.
            Set<ProcessInfo> selectedItems = processGrid.getSelectedItems();
            processGrid.setItems(filteredInfos);
            if (!selectedItems.isEmpty()) {
                processGrid.select(selectedItems.iterator().next());
            }
        } catch (Exception ex) {
            // Failures are logged only; if they occur before setItems, the grid keeps its previous
            // rows.
            log.error(ex.getMessage(), ex);
        }
    }

    @Override
    public boolean onExit(Runnable exitClosure) {
        // Always allows leaving the screen without calling exitClosure.
        return true;
    }

    @Override
    public String getTitleKey() {
        return "Process Info";
    }

    @Override
    public void onRefresh(Object... params) {
        // Manual refresh loads unconditionally, ignoring the auto refresh setting and any params.
        loadProcessInfos(controller.getSymmetricEngine());
    }

    @Override
    public String getDocAnchor() {
        return "/doc/html/user-guide.html#_processes";
    }

}
