/*
 * Lets the user pick routers to link to a list of file triggers, then saves one file trigger
 * router for each chosen router and each trigger. The constructor loads every router and reuses
 * the first trigger's existing link to it, or builds a default one. It keeps only routers that at
 * least one trigger lacks a link to, and shows them in a multi-select grid with editable columns.
 * selectedItemSet holds the choices across searches; row clicks, checkbox selection, selectAll and
 * selectNone update it, and save walks it. The dialog's save button follows whether anything is
 * chosen.
 */
package com.norsator.symmetric.console.ui.screen.configure;

import com.norsator.symmetric.console.model.ConsoleEvent;
import com.norsator.symmetric.console.ui.common.IUIController;
import com.norsator.symmetric.console.ui.common.IView;
import com.norsator.symmetric.console.ui.common.UiUtils;
import com.vaadin.flow.component.checkbox.Checkbox;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.grid.GridMultiSelectionModel;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.select.Select;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.data.binder.Binder;
import com.vaadin.flow.data.provider.Query;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.model.FileConflictStrategy;
import org.norsator.symmetric.model.FileTrigger;
import org.norsator.symmetric.model.FileTriggerRouter;
import org.norsator.symmetric.model.Router;
import org.norsator.symmetric.service.IFileSyncService;
import org.norsator.symmetric.service.ITriggerRouterService;
import org.norsator.vaadin.ui.common.ColumnVisibilityToggler;
import org.norsator.vaadin.ui.common.CommonUiUtils;

public class ChooseRoutersByFileCaptureScreen extends VerticalLayout implements IChooseTriggerRouterScreen {

    private static final long serialVersionUID = 1L;

    private final Grid<FileTriggerRouter> grid = new Grid<>();
    /**
     * Kept apart from the grid's own selection so choices hidden by a search filter survive when
     * the grid's items are replaced.
     */
    private Set<FileTriggerRouter> selectedItemSet = new HashSet<>();
    private TextField searchField;
    /**
     * Every selected router is saved once per trigger here; the constructor reads index 0, so the
     * list must hold at least one trigger.
     */
    private final List<FileTrigger> triggers;
    private List<FileTriggerRouter> fileTriggerRouters;
    private IUIController controller;

    public ChooseRoutersByFileCaptureScreen(IUIController controller, FileRoutingEditPanel.FileRoutingAutoCreateDialog window, List<FileTrigger> triggers) {
        setSizeFull();
        this.triggers = triggers;
        this.controller = controller;
        
        // Save stays off until a row is chosen by a click or a checkbox.
        window.setSaveButtonEnabled(false);

        searchField = UiUtils.createSearchField();
        searchField.addValueChangeListener(event -> {
            List<FileTriggerRouter> itemList = new ArrayList<>();
            String searchValue = searchField.getValue();
            if (StringUtils.isNotBlank(searchValue)) {
                // The filter checks router ids only, by way of CommonUiUtils.isFilteredOut.
                for (FileTriggerRouter fileTriggerRouter : fileTriggerRouters) {
                    if (!CommonUiUtils.isFilteredOut(fileTriggerRouter.getRouterId(), searchValue)) {
                        itemList.add(fileTriggerRouter);
                    }
                }
            } else {
                itemList.addAll(fileTriggerRouters);
            }
            grid.setItems(itemList);
            // After the items are replaced, items from selectedItemSet that are still visible are
            // selected again, so the checkboxes match the remembered choices.
            for (FileTriggerRouter item : selectedItemSet) {
                if (itemList.contains(item)) {
                    grid.select(item);
                }
            }
            searchField.focus();
        });
        
        ColumnVisibilityToggler columnVisibilityToggler = new ColumnVisibilityToggler();
        HorizontalLayout upperLayout = new HorizontalLayout(searchField, columnVisibilityToggler);
        add(upperLayout);
        setHorizontalComponentAlignment(Alignment.END, upperLayout);

        grid.setColumnReorderingAllowed(true);
        grid.setSelectionMode(Grid.SelectionMode.MULTI);
        grid.setHeight("91px");
        grid.setWidthFull();
        grid.addItemClickListener(event -> {
            // clicks outside a data column are ignored
            if (event.getColumn() != null) {
                // A click on a data cell makes that row the only selection, but only items the
                // grid currently shows as selected leave the set. For example, with {A, B} chosen
                // and B filtered out, clicking C leaves {B, C}.
                selectedItemSet.removeAll(grid.getSelectedItems());
                grid.deselectAll();
                grid.select(event.getItem());
                selectedItemSet.add(event.getItem());
                window.setSaveButtonEnabled(true);
            }
        });

        // The editor writes straight into the row's FileTriggerRouter, the same objects that save
        // later stores, so edits carry into what is saved.
        Binder<FileTriggerRouter> binder = new Binder<>(FileTriggerRouter.class);
        grid.getEditor().setBinder(binder);
        
        columnVisibilityToggler.addColumn(grid.addColumn(router -> router.getRouterId())
                .setHeader(controller.getMessage("Router Id")), controller.getMessage("Router Id"));

        TextField targetBaseDirectory = new TextField();
        targetBaseDirectory.setWidth("20em");       
        binder.forField(targetBaseDirectory)
                .bind(router -> router.getTargetBaseDir(), (router, value) -> router.setTargetBaseDir(value));
        columnVisibilityToggler.addColumn(grid.addColumn(router -> router.getTargetBaseDir()).setEditorComponent(targetBaseDirectory)
                .setHeader(controller.getMessage("Target Base Directory")), controller.getMessage("Target Base Directory"));
        
        Checkbox enabledBox = new Checkbox();
        binder.forField(enabledBox)
                .bind(router -> router.isEnabled(), (router, value) -> router.setEnabled(value));
        columnVisibilityToggler.addColumn(grid.addColumn(router -> router.isEnabled()).setEditorComponent(enabledBox)
                .setHeader(controller.getMessage("Enabled")), controller.getMessage("Enabled")).setVisible(false);
        
        Checkbox initialLoadEnabled = new Checkbox();
        binder.forField(initialLoadEnabled)
                .bind(router -> router.isInitialLoadEnabled(), (router, value) -> router.setInitialLoadEnabled(value));
        columnVisibilityToggler.addColumn(grid.addColumn(router -> router.isInitialLoadEnabled()).setEditorComponent(initialLoadEnabled)
                .setHeader(controller.getMessage("Initial Load Enabled")), controller.getMessage("Initial Load Enabled")).setVisible(false);

        Select<FileConflictStrategy> conflictStrategySelect = new Select<>();
        conflictStrategySelect.setItems(FileConflictStrategy.values());
        // A conflict strategy must always be chosen in the editor.
        conflictStrategySelect.setEmptySelectionAllowed(false);
        binder.forField(conflictStrategySelect)
                .bind(router -> router.getConflictStrategy(), (router, value) -> router.setConflictStrategy(value));
        columnVisibilityToggler.addColumn(grid.addColumn(router -> router.getConflictStrategy()).setEditorComponent(conflictStrategySelect)
                .setHeader(controller.getMessage("Conflict Strategy")), controller.getMessage("Conflict Strategy")).setVisible(false);
        
        for (Grid.Column<FileTriggerRouter> column : grid.getColumns()) {
            column.setResizable(true);
        }
        
        CommonUiUtils.configureEditor(grid);
        
        ((GridMultiSelectionModel<FileTriggerRouter>) grid.getSelectionModel())
                .addMultiSelectionListener(event -> {
                    // Only selection changes made in the browser are copied here; the search
                    // listener and selectAll call grid.select themselves and keep the set up to
                    // date in their own code.
                    if (event.isFromClient()) {
                        selectedItemSet.addAll(event.getAddedSelection());
                        selectedItemSet.removeAll(event.getRemovedSelection());
                        window.setSaveButtonEnabled(!selectedItemSet.isEmpty());
                    }
                });

        ISymmetricEngine symmetricEngine = controller.getSymmetricEngine();
        IFileSyncService fileSyncService = symmetricEngine.getFileSyncService();
        ITriggerRouterService triggerRouterService = symmetricEngine.getTriggerRouterService();
        List<Router> routers = triggerRouterService.getRouters();
        List<FileTriggerRouter> allFileTriggerRouters = new ArrayList<>();
        // Only the first trigger's existing link is used as the starting values for each router;
        // links that other triggers have are not read for values.
        FileTrigger firstFileTrigger = this.triggers.get(0);
        for (Router router : routers) {
            FileTriggerRouter fileTriggerRouter = fileSyncService.getFileTriggerRouter(firstFileTrigger.getTriggerId(), router.getRouterId(), true);
            // A router with no link to the first trigger gets defaults: enabled, initial load
            // enabled, an empty target base directory and SOURCE_WINS.
            if (fileTriggerRouter == null) {
                fileTriggerRouter = new FileTriggerRouter();
                fileTriggerRouter.setRouter(router);
                fileTriggerRouter.setEnabled(true);
                fileTriggerRouter.setInitialLoadEnabled(true);
                fileTriggerRouter.setTargetBaseDir("");
                fileTriggerRouter.setConflictStrategy(FileConflictStrategy.SOURCE_WINS);
            }
            allFileTriggerRouters.add(fileTriggerRouter);
        }
        fileTriggerRouters = new ArrayList<>();
        for (FileTriggerRouter fileTriggerRouter : allFileTriggerRouters) {
            // A router stays in the list if any trigger lacks a link to it. For example, with
            // triggers T1 and T2, a router linked only to T1 is kept, and one linked to both is
            // dropped.
            boolean filteredOut = true;
            for (FileTrigger fileTrigger : triggers) {
                FileTriggerRouter existingFileTriggerRouter = fileSyncService.getFileTriggerRouter(fileTrigger.getTriggerId(), 
                        fileTriggerRouter.getRouterId(), true);
                if (existingFileTriggerRouter == null) {
                    filteredOut = false;
                }
            }
            if (!filteredOut) {
                fileTriggerRouters.add(fileTriggerRouter);
            }
        }
        
        grid.setItems(fileTriggerRouters);
        add(grid);
    }

    @Override
    public void save(IView panel) {
        ISymmetricEngine symmetricEngine = controller.getSymmetricEngine();
        IFileSyncService fileSyncService = symmetricEngine.getFileSyncService();
        String createdFileTriggerRouters = "";
        // The same object is pointed at each trigger in turn and saved, so one row's edited values
        // are stored for every trigger.
        for (FileTriggerRouter fileTriggerRouter : selectedItemSet) {
            for (FileTrigger fileTrigger : triggers) {
                fileTriggerRouter.setFileTrigger(fileTrigger);
                fileSyncService.saveFileTriggerRouter(fileTriggerRouter);
                // Builds a list of triggerId:routerId pairs joined by ", "; for example, router R
                // with triggers T1 and T2 gives "T1:R, T2:R".
                if (createdFileTriggerRouters.equals("")) {
                    createdFileTriggerRouters = fileTriggerRouter.getTriggerId() + ":" + fileTriggerRouter.getRouterId();
                } else {
                    createdFileTriggerRouters = createdFileTriggerRouters + ", " + fileTriggerRouter.getTriggerId() + ":" + fileTriggerRouter.getRouterId();
                }
            }
        }
        // A console event is recorded only if at least one link was saved.
        if (!createdFileTriggerRouters.equals("")) {
            String nodeId = controller.getSymmetricEngine().getNodeId();
            controller.getConsoleEventService().addEvent(new ConsoleEvent(controller.getConsoleUser().getUserId(), "File Routing Created",  nodeId, nodeId, null,  createdFileTriggerRouters));
        }
    }
    public void selectAll() {
        // Fetches from the grid's current data provider, so only rows passing the current search
        // are added; choices made earlier stay in the set.
        for (FileTriggerRouter item : grid.getDataProvider().fetch(new Query<>()).collect(Collectors.toList())) {
            grid.select(item);
            selectedItemSet.add(item);
        }
    }

    public void selectNone() {
        grid.deselectAll();
        // Clears hidden choices as well, not just the visible ones.
        selectedItemSet.clear();
    }

}
