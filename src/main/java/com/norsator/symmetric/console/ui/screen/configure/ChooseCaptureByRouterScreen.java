/*
 * Lets the user pick triggers to link to a given list of routers, with each candidate shown as a
 * row in a multi-select grid whose load settings can be edited inline. The constructor builds the
 * search box, the grid columns and the editor binder, then loads every trigger and keeps only
 * those not yet linked to at least one of the routers. selectedItemSet holds the choice across
 * searches, and it drives both the window's save button and save(). save() runs in an
 * InProgressDialog: doWork inserts one trigger-router per selected row per router and may sync
 * triggers, then doUI logs an event, reports a held lock and refreshes the calling panel.
 */
package com.norsator.symmetric.console.ui.screen.configure;

import com.norsator.symmetric.console.model.ConsoleEvent;
import com.norsator.symmetric.console.ui.common.IUIController;
import com.norsator.symmetric.console.ui.common.IView;
import com.norsator.symmetric.console.ui.common.InProgressDialog;
import com.norsator.symmetric.console.ui.common.UiUtils;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.HasValue;
import com.vaadin.flow.component.checkbox.Checkbox;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.grid.GridMultiSelectionModel;
import com.vaadin.flow.component.grid.GridSortOrder;
import com.vaadin.flow.component.grid.ItemClickEvent;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.data.binder.Binder;
import com.vaadin.flow.data.converter.StringToIntegerConverter;
import com.vaadin.flow.data.provider.Query;
import com.vaadin.flow.data.provider.SortDirection;
import com.vaadin.flow.data.selection.MultiSelectionListener;
import com.vaadin.flow.function.ValueProvider;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.model.Lock;
import org.norsator.symmetric.model.Router;
import org.norsator.symmetric.model.Trigger;
import org.norsator.symmetric.model.TriggerRouter;
import org.norsator.symmetric.service.ITriggerRouterService;
import org.norsator.vaadin.ui.common.ColumnVisibilityToggler;
import org.norsator.vaadin.ui.common.CommonUiUtils;

public class ChooseCaptureByRouterScreen extends VerticalLayout
        implements IChooseTriggerRouterScreen {

    private static final long serialVersionUID = 1L;

    private final Grid<TriggerRouter> grid = new Grid<>();

    /**
     * Selection that save() writes, kept apart from the grid so that rows hidden by a search stay
     * chosen; it is changed by row clicks, client checkbox events, selectAll and selectNone.
     */
    private Set<TriggerRouter> selectedItemSet = new HashSet<>();

    private TextField searchField;

    /**
     * Every selected trigger is linked to each router in this list; the constructor reads
     * routers.get(0), so it must not be empty.
     */
    private final List<Router> routers;

    /**
     * Full candidate list built at the end of the constructor; the search listener always filters
     * from this list rather than from the grid's current items.
     */
    private List<TriggerRouter> triggerRouters;

    private IUIController controller;

    public ChooseCaptureByRouterScreen(IUIController controller,
            TableRoutingEditPanel.TableRoutingAutoCreateWindow window, List<Router> routers) {
        this.setSizeFull();
        this.routers = routers;
        this.controller = controller;
        // Saving stays disabled until a row click or a client selection makes selectedItemSet
        // non-empty.
        window.setSaveButtonEnabled(false);

        searchField = UiUtils.createSearchField();
        searchField.addValueChangeListener((HasValue.ValueChangeListener<HasValue.ValueChangeEvent<String>>) event -> {
            List<TriggerRouter> itemList = new ArrayList<TriggerRouter>();
            String searchValue = searchField.getValue();

            // A row matches when its source table name or its trigger id is not filtered out by
            // the search text; a blank search restores every candidate.
            if (StringUtils.isNotBlank(searchValue)) {
                for (TriggerRouter triggerRouter : triggerRouters) {
                    if (!CommonUiUtils.isFilteredOut(
                            triggerRouter.getTrigger().getSourceTableName(), searchValue)
                            || !CommonUiUtils.isFilteredOut(triggerRouter.getTriggerId(),
                                    searchValue)) {
                        itemList.add(triggerRouter);
                    }
                }
            } else {
                itemList.addAll(triggerRouters);
            }

            grid.setItems(itemList);
            // Re-selects remembered rows that appear in the new item list, so the checkboxes match
            // selectedItemSet after filtering.
            for (TriggerRouter item : selectedItemSet) {
                if (itemList.contains(item)) {
                    grid.select(item);
                }
            }
            searchField.focus();
        });

        ColumnVisibilityToggler columnVisibilityToggler = new ColumnVisibilityToggler();

        HorizontalLayout upperLayout = new HorizontalLayout(searchField, columnVisibilityToggler);
        this.add(upperLayout);
        this.setHorizontalComponentAlignment(Alignment.END, upperLayout);

        grid.setColumnReorderingAllowed(true);
        grid.setSelectionMode(Grid.SelectionMode.MULTI);
        grid.setHeight("107px");
        grid.setWidthFull();
        // A click on a data cell replaces the visible selection with that row: only the currently
        // selected items are dropped from selectedItemSet. For example, with {A, B} chosen and B
        // hidden by the search, clicking C leaves {B, C}.
        grid.addItemClickListener((ComponentEventListener<ItemClickEvent<TriggerRouter>>) event -> {
            if (event.getColumn() != null) {
                selectedItemSet.removeAll(grid.getSelectedItems());
                grid.deselectAll();
                grid.select(event.getItem());
                selectedItemSet.add(event.getItem());
                window.setSaveButtonEnabled(true);
            }
        });
        // The editor writes straight into the TriggerRouter rows, which are the same objects
        // save() later reads.
        Binder<TriggerRouter> binder = new Binder<>(TriggerRouter.class);
        grid.getEditor().setBinder(binder);

        // Each column is registered with the toggler under its translated header; several start
        // hidden.
        columnVisibilityToggler.addColumn(grid
                .addColumn((ValueProvider<TriggerRouter, String>) triggerRouter -> triggerRouter
                        .getTriggerId())
                .setHeader(controller.getMessage("Identifier")), controller.getMessage("Identifier"))
                .setVisible(false);
        columnVisibilityToggler.addColumn(grid
                .addColumn((ValueProvider<TriggerRouter, String>) triggerRouter -> triggerRouter
                        .getTrigger().getSourceCatalogName())
                .setHeader(controller.getMessage("Source Catalog")),
                controller.getMessage("Source Catalog")).setVisible(false);
        columnVisibilityToggler.addColumn(grid
                .addColumn((ValueProvider<TriggerRouter, String>) triggerRouter -> triggerRouter
                        .getTrigger().getSourceSchemaName())
                .setHeader(controller.getMessage("Source Schema")),
                controller.getMessage("Source Schema")).setVisible(false);
        // The key lets the constructor sort by source table once the items are loaded.
        columnVisibilityToggler.addColumn(grid
                .addColumn((ValueProvider<TriggerRouter, String>) triggerRouter -> triggerRouter
                        .getTrigger().getSourceTableName())
                .setKey("sourceTableName").setHeader(controller.getMessage("Source Table")),
                controller.getMessage("Source Table"));
        TextField initialLoadOrder = new TextField();
        initialLoadOrder.setWidth("3em");
        // Non-integer text is rejected with the translated message; a null value leaves the
        // existing load order unchanged.
        binder.forField(initialLoadOrder).withConverter(
                new StringToIntegerConverter(controller.getMessage("Initial Load Order must be an integer")))
                .bind(TriggerRouter::getInitialLoadOrder, (triggerRouter, value) -> { if (value != null) { triggerRouter.setInitialLoadOrder(value); } });
        columnVisibilityToggler.addColumn(grid
                .addColumn(TriggerRouter::getInitialLoadOrder).setEditorComponent(initialLoadOrder)
                .setHeader(controller.getMessage("Initial Load Order")), controller.getMessage("Initial Load Order"))
                .setVisible(false);

        TextField initialLoadSelect = new TextField();
        initialLoadSelect.setWidth("20em");
        binder.forField(initialLoadSelect)
                .bind(TriggerRouter::getInitialLoadSelect, TriggerRouter::setInitialLoadSelect);
        columnVisibilityToggler.addColumn(grid
                .addColumn(TriggerRouter::getInitialLoadSelect).setEditorComponent(initialLoadSelect)
                .setHeader(controller.getMessage("Initial Load Select")), controller.getMessage("Initial Load Select"));

        TextField initialLoadDeleteStmt = new TextField();
        initialLoadDeleteStmt.setWidth("20em");
        binder.forField(initialLoadDeleteStmt)
                .bind(TriggerRouter::getInitialLoadDeleteStmt, TriggerRouter::setInitialLoadDeleteStmt);
        columnVisibilityToggler.addColumn(grid
                .addColumn(TriggerRouter::getInitialLoadDeleteStmt)
                .setEditorComponent(initialLoadDeleteStmt)
                .setHeader(controller.getMessage("Initial Load Delete SQL")), controller.getMessage("Initial Load Delete SQL"));

        Checkbox enabled = new Checkbox();
        binder.forField(enabled).bind(TriggerRouter::isEnabled, TriggerRouter::setEnabled);
        columnVisibilityToggler.addColumn(grid
                .addColumn(TriggerRouter::isEnabled).setEditorComponent(enabled)
                .setHeader(controller.getMessage("Enabled")), controller.getMessage("Enabled")).setVisible(false);

        Checkbox pingBackEnabled = new Checkbox();
        binder.forField(pingBackEnabled)
                .bind(TriggerRouter::isPingBackEnabled, TriggerRouter::setPingBackEnabled);
        columnVisibilityToggler.addColumn(grid
                .addColumn(TriggerRouter::isPingBackEnabled).setEditorComponent(pingBackEnabled)
                .setHeader(controller.getMessage("Ping Back Enabled")), controller.getMessage("Ping Back Enabled")).setVisible(false);

        for (Grid.Column<TriggerRouter> column : grid.getColumns()) {
            column.setResizable(true);
        }

        CommonUiUtils.configureEditor(grid);

        ((GridMultiSelectionModel<TriggerRouter>) grid.getSelectionModel())
                .addMultiSelectionListener((MultiSelectionListener<Grid<TriggerRouter>, TriggerRouter>) event -> {
                    // Only user actions update selectedItemSet here; grid.select calls made by the
                    // search listener or selectAll are not from the client. Save is enabled
                    // exactly when the set is non-empty.
                    if (event.isFromClient()) {
                        selectedItemSet.addAll(event.getAddedSelection());
                        selectedItemSet.removeAll(event.getRemovedSelection());
                        window.setSaveButtonEnabled(!selectedItemSet.isEmpty());
                    }
                });

        ISymmetricEngine symmetricEngine = controller.getSymmetricEngine();
        ITriggerRouterService triggerRouterService = symmetricEngine.getTriggerRouterService();
        List<Trigger> triggers = triggerRouterService.getTriggers();
        List<TriggerRouter> allTriggerRouters = new ArrayList<TriggerRouter>();
        // The first router's existing link, when found, supplies each row's editable values;
        // otherwise a new enabled TriggerRouter is built around the trigger.
        Router firstRouter = routers.get(0);
        // The cache is refreshed only on the first lookup; later lookups in both loops reuse it.
        boolean refreshCache = true;
        for (Trigger trigger : triggers) {
            TriggerRouter triggerRouter = triggerRouterService.findTriggerRouterById(trigger.getTriggerId(),
                    firstRouter.getRouterId(), refreshCache);
            if (triggerRouter == null) {
                triggerRouter = new TriggerRouter();
                triggerRouter.setTrigger(trigger);
                triggerRouter.setEnabled(true);
            }
            allTriggerRouters.add(triggerRouter);
            refreshCache = false;
        }
        // Only offer triggers that are not yet routed to at least one of the chosen routers
        triggerRouters = new ArrayList<TriggerRouter>();
        for (TriggerRouter triggerRouter : allTriggerRouters) {
            // A row is dropped only when every router already has a link for its trigger. With
            // routers R1 and R2 and a trigger linked only to R1, the row is kept.
            boolean filteredOut = true;
            for (Router router : routers) {
                TriggerRouter existingTriggerRouter = triggerRouterService
                        .findTriggerRouterById(triggerRouter.getTriggerId(), router.getRouterId(), refreshCache);
                if (existingTriggerRouter == null) {
                    filteredOut = false;
                }
            }
            if (!filteredOut) {
                triggerRouters.add(triggerRouter);
            }
        }

        grid.setItems(triggerRouters);
        // The default order is ascending source table name.
        List<GridSortOrder<TriggerRouter>> sortOrderList = new ArrayList<>();
        sortOrderList.add(new GridSortOrder<TriggerRouter>(grid.getColumnByKey("sourceTableName"),
                SortDirection.ASCENDING));
        grid.sort(sortOrderList);

        this.add(grid);
    }

    @Override
    public void save(IView panel) {
        InProgressDialog<Object> dialog = new InProgressDialog<>("Saving Table Routing...",
                new InProgressDialog.InProgressWorker<Object>() {
                    // Set by doWork and read later by doUI, so the lock outcome travels through
                    // the worker object rather than through the returned data.
                    boolean lockNotAcquired;
                    Lock lock;

                    @Override
                    public Object doWork() {
                        ISymmetricEngine symmetricEngine = controller.getSymmetricEngine();
                        ITriggerRouterService triggerRouterService = symmetricEngine.getTriggerRouterService();
                        // Triggers are synced here only when the auto-sync-after-config-change
                        // parameter is off.
                        boolean syncTriggers = !symmetricEngine.getParameterService()
                                .is("auto.sync.triggers.after.config.change");
                        Set<Trigger> savedTriggers = new HashSet<>();
                        List<TriggerRouter> savedTriggerRouters = new ArrayList<TriggerRouter>();
                        String myGroupId = symmetricEngine.getParameterService().getNodeGroupId();
                        String createdTriggerRouters = "";
                        // Each row is given one router at a time and copied, so every copy carries
                        // a single router. Two rows and three routers give six inserts, and the
                        // row object keeps the last router afterwards.
                        for (TriggerRouter triggerRouter : selectedItemSet) {
                        	for (Router router : routers) {
	                            Trigger trigger = triggerRouter.getTrigger();
	                            triggerRouter.setLastUpdateBy(controller.getConsoleUser().getUserId());
	                            triggerRouter.setRouter(router);
	                            savedTriggerRouters.add(triggerRouter.copy());
	                            // Builds a comma-separated description of every link created,
	                            // which becomes the event detail.
	                            if (createdTriggerRouters.equals("")) {
	                               createdTriggerRouters = triggerRouter.toString();
	                            } else {
	                               createdTriggerRouters = createdTriggerRouters+", "+triggerRouter.toString();
	                            }
	                            // A trigger is queued for sync only when this node's group is the
	                            // source of the router's link; the set keeps a trigger once even
	                            // if several routers share it.
	                            if (syncTriggers
	                                    && myGroupId.equals(triggerRouter.getRouter().getNodeGroupLink().getSourceNodeGroupId())) {
	                                savedTriggers.add(trigger);
	                            }
                        	}
                        }

                        triggerRouterService.insertTriggerRouters(savedTriggerRouters);
                        // When syncTriggers returns false, the current SyncTriggers lock is looked
                        // up so the user can be told who holds it.
                        if (syncTriggers && savedTriggers.size() > 0
                                && !triggerRouterService.syncTriggers(new ArrayList<>(savedTriggers), null, false, true)) {
                            lockNotAcquired = true;
                            lock = controller.getSymmetricEngine().getClusterService().findLocks()
                                    .get("SyncTriggers");
                        }
                        // The description string is handed to doUI as its data argument.
                        return createdTriggerRouters;
                    }

                    @Override
                    public void doUI(Object data) {
                        String createdTriggerRouters = (String)data;
                        // An empty description means nothing was created, so no console event is
                        // logged.
                        if (!createdTriggerRouters.equals("")) {
                            String nodeId = controller.getSymmetricEngine().getNodeId();
                            controller.getConsoleEventService().addEvent(new ConsoleEvent(controller.getConsoleUser().getUserId(),
                                    "Table Routing Created", nodeId, nodeId, null, createdTriggerRouters));
                        }
                        if (lockNotAcquired) {
                            UiUtils.notifySyncTriggersLockNotAcquired(lock);
                        }
                        // The calling panel is refreshed after every save, whether or not links
                        // were created.
                        panel.onRefresh();
                    }
                }, controller.getBackgroundRefresherService());
        dialog.show();
    }

    /**
     * Fetches the items of the grid's current data provider, so after a search only the matching
     * rows are added, on top of any rows already remembered.
     */
    public void selectAll() {
        for (TriggerRouter item : grid.getDataProvider().fetch(new Query<>()).collect(Collectors.toList())) {
            grid.select(item);
            selectedItemSet.add(item);
        }
    }

    /**
     * Clears remembered rows too, including those hidden by the current search.
     */
    public void selectNone() {
        grid.deselectAll();
        selectedItemSet.clear();
    }
}
