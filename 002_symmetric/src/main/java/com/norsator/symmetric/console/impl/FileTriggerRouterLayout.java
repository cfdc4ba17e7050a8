/*
 * Builds the panel that lets a console user link several file triggers to routers in one step, and
 * saves the links the user picks. The constructor reads every router from the trigger-router
 * service and pairs each with the first trigger's existing link or a new default one. It drops
 * routers already linked to every given trigger and shows the rest in an inline-editable
 * multi-select grid. Selecting rows turns the dialog's save button on. handleAction then writes
 * each selected row once per trigger and records one console event naming the created pairs.
 */
package com.norsator.symmetric.console.impl;

import com.norsator.symmetric.console.model.ConsoleEvent;
import com.norsator.symmetric.console.ui.common.ConsoleController;
import com.norsator.symmetric.console.ui.common.Refreshable2;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.checkbox.Checkbox;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.grid.ItemClickEvent;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.select.Select;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.data.binder.Binder;
import com.vaadin.flow.data.binder.Setter;
import com.vaadin.flow.data.provider.Query;
import com.vaadin.flow.data.selection.SelectionListener;
import com.vaadin.flow.function.ValueProvider;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.model.FileConflictStrategy;
import org.norsator.symmetric.model.FileTrigger;
import org.norsator.symmetric.model.FileTriggerRouter;
import org.norsator.symmetric.model.Router;
import org.norsator.symmetric.service.IFileSyncService;
import org.norsator.symmetric.service.ITriggerRouterService;
import org.norsator.vaadin.ui.common.ColumnVisibilityToggler;
import org.norsator.vaadin.ui.common.CommonUiUtils;

public class FileTriggerRouterLayout extends VerticalLayout implements ActionHandler {

    private static final long serialVersionUID = 1L;
    private final Grid<FileTriggerRouter> routerGrid;
    /**
     * The triggers chosen by the caller, stored as passed. The list must hold at least one
     * trigger, since the constructor reads its first element, and every save in handleAction
     * repeats for each of them.
     */
    private final List<FileTrigger> fileTriggers;
    private ConsoleController controller;

    public FileTriggerRouterLayout(ConsoleController controller,
            FileRoutingEditPanel.FileTriggerRouterAutoCreateDialog dialog, List<FileTrigger> triggers) {

        setSizeFull();

        this.fileTriggers = triggers;
        this.controller = controller;

        // Save starts disabled because no row is selected yet; the selection listener further down
        // turns it on once any row is picked.
        dialog.setSaveEnabled(false);
        ColumnVisibilityToggler columnVisibilityToggler = new ColumnVisibilityToggler();
        add(columnVisibilityToggler);
        setHorizontalComponentAlignment(Alignment.END, columnVisibilityToggler);

        routerGrid = new Grid<FileTriggerRouter>();
        routerGrid.setColumnReorderingAllowed(true);
        routerGrid.setSelectionMode(Grid.SelectionMode.MULTI);
        routerGrid.setHeight("91px");
        routerGrid.setWidthFull();
        // A click on a data cell replaces the whole multi-selection with that one row; clicks
        // whose event carries no column leave the current selection as it is.
        routerGrid.addItemClickListener((ComponentEventListener<ItemClickEvent<FileTriggerRouter>> & Serializable) event -> {
            if (event.getColumn() != null) {
                routerGrid.deselectAll();
                routerGrid.select(((ItemClickEvent<FileTriggerRouter>) event).getItem());
            }
        });
        // One binder backs the grid editor: each editable column below binds its field to the
        // row's getter and setter, so edits reach the same row objects that handleAction later
        // saves.
        Binder<FileTriggerRouter> binder = new Binder<FileTriggerRouter>(FileTriggerRouter.class);
        routerGrid.getEditor().setBinder(binder);

        // Router Id Column
        Grid.Column<FileTriggerRouter> routerIdColumn = routerGrid
                .addColumn((ValueProvider<FileTriggerRouter, String> & Serializable) (fileTriggerRouter -> fileTriggerRouter
                .getRouterId()))
                .setHeader(controller.getMessage("Router Id"));
        columnVisibilityToggler.addColumn(routerIdColumn, controller.getMessage("Router Id"));

        // Target Base Directory
        TextField targetBaseDirectory = new TextField();
        targetBaseDirectory.setWidth("20em");

        binder.forField(targetBaseDirectory).bind(
                (ValueProvider<FileTriggerRouter, String> & Serializable) (fileTriggerRouter -> fileTriggerRouter.getTargetBaseDir()),
                (Setter<FileTriggerRouter, String> & Serializable) ((fileTriggerRouter, value) -> fileTriggerRouter.setTargetBaseDir(value)));
        Grid.Column<FileTriggerRouter> targetBaseDirectoryColumn = routerGrid
                .addColumn((ValueProvider<FileTriggerRouter, String> & Serializable) (fileTriggerRouter -> fileTriggerRouter.getTargetBaseDir()))
                .setEditorComponent(targetBaseDirectory)
                .setHeader(controller.getMessage("Target Base Directory"));
        columnVisibilityToggler.addColumn(targetBaseDirectoryColumn, controller.getMessage("Target Base Directory"));

        // Enabled Checkbox Column
        Checkbox enabledBox = new Checkbox();
        binder.forField(enabledBox).bind(
                (ValueProvider<FileTriggerRouter, Boolean> & Serializable) (fileTriggerRouter -> fileTriggerRouter.isEnabled()),
                (Setter<FileTriggerRouter, Boolean> & Serializable) ((transform, value) -> transform.setEnabled(value)));
        Grid.Column<FileTriggerRouter> enabledColumn = routerGrid
                .addColumn((ValueProvider<FileTriggerRouter, Boolean> & Serializable) (fileTriggerRouter -> fileTriggerRouter.isEnabled()))
                .setEditorComponent(enabledBox)
                .setHeader(controller.getMessage("Enabled"));
        // This column and the next two start hidden through the toggler, so by default only the
        // router id and target base directory are shown.
        columnVisibilityToggler.addColumn(enabledColumn, controller.getMessage("Enabled"))
        .setVisible(false);

        // Initial Load Enabled Column
        Checkbox initialLoadEnabled = new Checkbox();
        binder.forField(initialLoadEnabled).bind(
                (ValueProvider<FileTriggerRouter, Boolean> & Serializable) (fileTriggerRouter -> fileTriggerRouter.isInitialLoadEnabled()),
                (Setter<FileTriggerRouter, Boolean> & Serializable) ((fileTriggerRouter, value) -> fileTriggerRouter.setInitialLoadEnabled(value)));
        Grid.Column<FileTriggerRouter> initialLoadEnabledColumn = routerGrid
                .addColumn((ValueProvider<FileTriggerRouter, Boolean> & Serializable) (fileTriggerRouter -> fileTriggerRouter.isInitialLoadEnabled()))
                .setEditorComponent(initialLoadEnabled)
                .setHeader(controller.getMessage("Initial Load Enabled"));
        columnVisibilityToggler.addColumn(initialLoadEnabledColumn, controller.getMessage("Initial Load Enabled"))
        .setVisible(false);

        // Conflict Strategy Column
        Select<FileConflictStrategy> conflictStrategySelect = new Select<FileConflictStrategy>(FileConflictStrategy.values());
        // Empty choice is disallowed, so an edit through this select cannot leave the conflict
        // strategy unset.
        conflictStrategySelect.setEmptySelectionAllowed(false);
        binder.forField(conflictStrategySelect).bind(
                (ValueProvider<FileTriggerRouter, FileConflictStrategy> & Serializable) (fileTriggerRouter -> fileTriggerRouter.getConflictStrategy()),
                (Setter<FileTriggerRouter, FileConflictStrategy> & Serializable) ((fileTriggerRouter, value) -> fileTriggerRouter.setConflictStrategy(value)));
        Grid.Column<FileTriggerRouter> conflictStrategyColumn = routerGrid
                .addColumn((ValueProvider<FileTriggerRouter, FileConflictStrategy> & Serializable) (fileTriggerRouter -> fileTriggerRouter.getConflictStrategy()))
                .setEditorComponent(conflictStrategySelect)
                .setHeader(controller.getMessage("Conflict Strategy"));
        columnVisibilityToggler.addColumn(conflictStrategyColumn, controller.getMessage("Conflict Strategy"))
        .setVisible(false);
        for (Grid.Column<FileTriggerRouter> column : routerGrid.getColumns()) {
            column.setResizable(true);
        }
        CommonUiUtils.configureEditor(routerGrid);
        // Save stays enabled exactly while at least one row is selected, whether the selection
        // came from a cell click or from multi-select.
        routerGrid.addSelectionListener((SelectionListener<Grid<FileTriggerRouter>, FileTriggerRouter> & Serializable) event -> {
            dialog.setSaveEnabled(!event.getAllSelectedItems().isEmpty());
        });

        ISymmetricEngine symmetricEngine = controller.getSymmetricEngine();
        IFileSyncService fileSyncService = symmetricEngine.getFileSyncService();
        ITriggerRouterService triggerRouterService = symmetricEngine.getTriggerRouterService();
        List<Router> routers = triggerRouterService.getRouters();
        List<FileTriggerRouter> fileTriggerRouters = new ArrayList<>();
        // Throws IndexOutOfBoundsException when the trigger list is empty. Only this first trigger
        // decides which existing settings a row starts with; the other triggers matter only for
        // the filter below.
        FileTrigger firstFileTrigger = fileTriggers.get(0);

        // Get FileTriggerRouter objects for each router with the first selected FileTrigger
        for (Router router : routers) {
            FileTriggerRouter fileTriggerRouter = fileSyncService.getFileTriggerRouter(firstFileTrigger.getTriggerId(), router.getRouterId(), true);
            // No link yet between the first trigger and this router, so a new record is used
            // instead, with the router set, both enabled flags on and an empty target base
            // directory.
            if (fileTriggerRouter == null) {
                fileTriggerRouter = new FileTriggerRouter();
                fileTriggerRouter.setRouter(router);
                fileTriggerRouter.setEnabled(true);
                fileTriggerRouter.setInitialLoadEnabled(true);
                fileTriggerRouter.setTargetBaseDir("");
            }
            fileTriggerRouters.add(fileTriggerRouter);
        }

        // Keep only routers that are not yet linked to every selected file trigger
        List<FileTriggerRouter> filteredFileTriggerRouters = new ArrayList<>();
        for (FileTriggerRouter fileTriggerRouter : fileTriggerRouters) {
            // A router is dropped only when every trigger already has a link to it. Example:
            // triggers A and B, router R linked to A but not B. The lookup for B returns null,
            // filteredOut becomes false and R is kept, showing A's existing settings.
            boolean filteredOut = true;
            for (FileTrigger fileTrigger : triggers) {
                FileTriggerRouter existingFileTriggerRouter = fileSyncService.getFileTriggerRouter(fileTrigger.getTriggerId(), fileTriggerRouter.getRouterId(), true);
                if (existingFileTriggerRouter == null) {
                    filteredOut = false;
                }
            }
            if (!filteredOut) {
                filteredFileTriggerRouters.add(fileTriggerRouter);
            }
        }
        routerGrid.setItems(filteredFileTriggerRouters);

        // Add router grid to layout
        add(routerGrid);
    }

    @Override
    public void handleAction(Refreshable2 panel) {
        ISymmetricEngine symmetricEngine = controller.getSymmetricEngine();
        IFileSyncService fileSyncService = symmetricEngine.getFileSyncService();
        String createdFileTriggerRouters = "";

        for (FileTriggerRouter fileTriggerRouter : routerGrid.getDataProvider().fetch(new Query<>()).collect(Collectors.toList())) {
            for (FileTrigger fileTrigger : fileTriggers) {
                if (routerGrid.getSelectedItems().contains(fileTriggerRouter)) {
                    fileTriggerRouter.setFileTrigger(fileTrigger);
                    fileSyncService.saveFileTriggerRouter(fileTriggerRouter);
                    // Builds a comma-separated list of triggerId:routerId pairs. For triggers T1
                    // and T2 and a selected router R, the result is "T1:R, T2:R".
                    if (createdFileTriggerRouters.equals("")) {
                        createdFileTriggerRouters = fileTriggerRouter.getTriggerId() + ":" + fileTriggerRouter.getRouterId();
                    } else {
                        createdFileTriggerRouters = createdFileTriggerRouters + ", " + fileTriggerRouter.getTriggerId() + ":" + fileTriggerRouter.getRouterId();
                    }
                }
            }
        }
        // An event is logged only when at least one pair was saved. The engine's node id is passed
        // for both node arguments, and the pair list goes in as the last argument.
        if(!createdFileTriggerRouters.equals("")) {
            String nodeId = controller.getSymmetricEngine().getNodeId();
            controller.getConsoleEventService().addEvent(new ConsoleEvent(controller.getConsoleUser().getUserId(), "File Routing Created", nodeId, nodeId, null, createdFileTriggerRouters));
        }
    }

    /**
     * Exposes the grid so the caller can read the rows and their current selection.
     */
    public Grid<FileTriggerRouter> getRouterGrid() {
        return routerGrid;
    }
}
