/*
 * Builds a Vaadin panel where a user picks routers to link to a given list of triggers, then saves
 * one trigger-router per selected router and trigger. The constructor fills a multi-select,
 * editable grid with one row per router: an existing link for the first trigger is reused,
 * otherwise a new enabled row is made. Routers already linked to every trigger are filtered out.
 * The enclosing window's save button tracks whether any row is selected. handleAction does the
 * saving in a background progress dialog, optionally syncs triggers, then logs a console event and
 * refreshes the calling panel.
 */
package com.norsator.symmetric.console.impl;

import com.norsator.symmetric.console.model.ConsoleEvent;
import com.norsator.symmetric.console.ui.common.InProgressDialog;
import com.norsator.symmetric.console.ui.common.InProgressDialog.InProgressWorker;
import com.norsator.symmetric.console.ui.common.ConsoleController;
import com.norsator.symmetric.console.ui.common.Refreshable;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.checkbox.Checkbox;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.grid.ItemClickEvent;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.data.binder.Binder;
import com.vaadin.flow.data.binder.Setter;
import com.vaadin.flow.data.converter.StringToIntegerConverter;
import com.vaadin.flow.data.provider.Query;
import com.vaadin.flow.data.selection.SelectionListener;
import com.vaadin.flow.function.ValueProvider;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.model.Router;
import org.norsator.symmetric.model.Trigger;
import org.norsator.symmetric.model.TriggerRouter;
import org.norsator.symmetric.service.ITriggerRouterService;
import org.norsator.vaadin.ui.common.ColumnVisibilityToggler;
import org.norsator.vaadin.ui.common.CommonUiUtils;

@SuppressWarnings("serial")
public class ChooseRoutersByTriggersPanel extends VerticalLayout implements ActionHandler {

    private static final long serialVersionUID = 1L;

    /**
     * Each row is a TriggerRouter that is edited in place and, if selected, saved once per trigger
     * by handleAction.
     */
    private final Grid<TriggerRouter> routerGrid;
    /**
     * Must hold at least one trigger: the constructor reads triggers.get(0), so an empty list
     * throws IndexOutOfBoundsException.
     */
    private final List<Trigger> triggers;
    private ConsoleController controller;

    public ChooseRoutersByTriggersPanel(
            final ConsoleController controller,
            TableRoutingEditPanel.TriggerRouterAutoCreateWindow window,
            List<Trigger> triggers) {
        setSizeFull();
        this.triggers = triggers;

        this.controller = controller;

        // The grid starts with nothing selected, so saving stays off until the selection listener
        // below turns it on.
        window.setSaveEnabled(false);

        ColumnVisibilityToggler columnVisibilityToggler = new ColumnVisibilityToggler();
        add(columnVisibilityToggler);
        setHorizontalComponentAlignment(Alignment.END, columnVisibilityToggler);
        routerGrid = new Grid<>();
        routerGrid.setColumnReorderingAllowed(true);
        routerGrid.setSelectionMode(Grid.SelectionMode.MULTI);
        routerGrid.setHeight("107px");
        routerGrid.setWidthFull();

        // Clicking a cell selects only the clicked row
        routerGrid.addItemClickListener((ComponentEventListener<ItemClickEvent<TriggerRouter>> & Serializable) itemEvent -> {
            com.vaadin.flow.component.grid.ItemClickEvent<TriggerRouter> event = (com.vaadin.flow.component.grid.ItemClickEvent<TriggerRouter>) itemEvent;
            // Clicks that report no column leave the current selection unchanged.
            if (event.getColumn() != null) {
                routerGrid.deselectAll();
                ((Grid<TriggerRouter>) routerGrid).select(event.getItem());
            }
        });

        // The editor components below are bound through this binder to the row objects themselves,
        // so values typed in the editor are what handleAction later saves.
        Binder<TriggerRouter> binder = new Binder<>(TriggerRouter.class);
        routerGrid.getEditor().setBinder(binder);

        columnVisibilityToggler.addColumn(routerGrid.addColumn((ValueProvider<TriggerRouter, Object> & Serializable) item -> {
            return item.getRouterId();
        }).setHeader(controller.getMessage("Router Id")), controller.getMessage("Router Id"));

        TextField initialLoadSelect = new TextField();
        initialLoadSelect.setWidth("20em");
        binder.forField(initialLoadSelect).bind((ValueProvider<TriggerRouter, String> & Serializable) item -> {
            return item.getInitialLoadSelect();
        }, (Setter<TriggerRouter, String> & Serializable) (item, value) -> {
            item.setInitialLoadSelect(value);
        });
        columnVisibilityToggler.addColumn(routerGrid
                .addColumn((ValueProvider<TriggerRouter, Object> & Serializable) item -> {
                    return item.getInitialLoadSelect();
                }).setEditorComponent(initialLoadSelect)
                .setHeader(controller.getMessage("Initial Load Select")),
                controller.getMessage("Initial Load Select"));

        TextField initialLoadDeleteStmt = new TextField();
        initialLoadDeleteStmt.setWidth("20em");
        binder.forField(initialLoadDeleteStmt).bind((ValueProvider<TriggerRouter, String> & Serializable) item -> {
            return item.getInitialLoadDeleteStmt();
        }, (Setter<TriggerRouter, String> & Serializable) (item, value) -> {
            item.setInitialLoadDeleteStmt(value);
        });
        columnVisibilityToggler
                .addColumn(routerGrid.addColumn((ValueProvider<TriggerRouter, Object> & Serializable) item -> {
                    return item.getInitialLoadDeleteStmt();
                }).setEditorComponent(initialLoadDeleteStmt)
                        .setHeader(controller.getMessage("Initial Load Delete SQL")),
                        controller.getMessage("Initial Load Delete SQL"));

        Checkbox enabled = new Checkbox();
        binder.forField(enabled).bind((ValueProvider<TriggerRouter, Boolean> & Serializable) item -> {
            return item.isEnabled();
        }, (Setter<TriggerRouter, Boolean> & Serializable) (item, value) -> {
            item.setEnabled(value);
        });
        columnVisibilityToggler
                .addColumn(routerGrid.addColumn((ValueProvider<TriggerRouter, Object> & Serializable) item -> {
                    return item.isEnabled();
                }).setEditorComponent(enabled).setHeader(controller.getMessage("Enabled")),
                controller.getMessage("Enabled"))
                .setVisible(false);

        TextField initialLoadOrder = new TextField();
        initialLoadOrder.setWidth("3em");
        // The text field holds a string while the model holds an Integer: "5" becomes 5, and
        // non-integer text fails validation with the given message.
        binder.forField(initialLoadOrder)
                .withConverter(new StringToIntegerConverter(
                        controller.getMessage("Initial Load Order must be an integer")))
                .bind((ValueProvider<TriggerRouter, Integer> & Serializable) item -> {
                    return item.getInitialLoadOrder();
                }, (Setter<TriggerRouter, Integer> & Serializable) (item, value) -> {
                    item.setInitialLoadOrder(value);
                });
        columnVisibilityToggler
                .addColumn(routerGrid
                        .addColumn((ValueProvider<TriggerRouter, Object> & Serializable) item -> {
                            return item.getInitialLoadOrder();
                        }).setEditorComponent(initialLoadOrder)
                        .setHeader(controller.getMessage("Initial Load Order")),
                        controller.getMessage("Initial Load Order"))
                .setVisible(false);

        columnVisibilityToggler.addColumn(
                routerGrid.addColumn((ValueProvider<TriggerRouter, Object> & Serializable) item -> {
                    return item.getRouter().getNodeGroupLink().toString();
                }).setHeader(controller.getMessage("Group Link")), controller.getMessage("Group Link"))
                .setVisible(false);

        Checkbox pingBackEnabled = new Checkbox();
        binder.forField(pingBackEnabled).bind((ValueProvider<TriggerRouter, Boolean> & Serializable) item -> {
            return item.isPingBackEnabled();
        }, (Setter<TriggerRouter, Boolean> & Serializable) (item, value) -> {
            item.setPingBackEnabled(value);
        });
        columnVisibilityToggler.addColumn(routerGrid
                .addColumn((ValueProvider<TriggerRouter, Object> & Serializable) item -> {
                    return item.isPingBackEnabled();
                }).setEditorComponent(pingBackEnabled).setHeader(controller.getMessage("Ping Back Enabled")),
                controller.getMessage("Ping Back Enabled"))
                .setVisible(false);

        // Runs after every addColumn call, so each column, including the hidden ones, can be
        // resized.
        for (Grid.Column<TriggerRouter> column : routerGrid.getColumns()) {
            column.setResizable(true);
        }

        CommonUiUtils.configureEditor(routerGrid);

        // Save is enabled exactly when one or more rows are selected; deselecting the last row
        // disables it again.
        routerGrid.addSelectionListener((SelectionListener<Grid<TriggerRouter>, TriggerRouter> & Serializable) event -> {
            window.setSaveEnabled(!event.getAllSelectedItems().isEmpty());
        });

        ISymmetricEngine symmetricEngine = controller.getSymmetricEngine();
        ITriggerRouterService triggerRouterService = symmetricEngine.getTriggerRouterService();
        List<Router> routers = triggerRouterService.getRouters();

        List<TriggerRouter> triggerRouters = new ArrayList<>();
        // The first trigger serves as the template: if it already has a link to a router, that
        // link's settings prefill the row; otherwise a new enabled TriggerRouter carrying only the
        // router is used.
        Trigger firstTrigger = triggers.get(0);

        // Only the first lookup asks the service to refresh its cache; it is set to false after
        // the first router, so later lookups, including the whole filter loop, reuse the cached
        // state.
        boolean refreshCache = true;

        for (Router router : routers) {
            TriggerRouter triggerRouter = triggerRouterService.findTriggerRouterById(
                    firstTrigger.getTriggerId(), router.getRouterId(), refreshCache);

            if (triggerRouter == null) {
                triggerRouter = new TriggerRouter();
                triggerRouter.setRouter(router);
                triggerRouter.setEnabled(true);
            }

            triggerRouters.add(triggerRouter);

            refreshCache = false;
        }

        // Offer only routers that are not yet linked to at least one of the triggers
        List<TriggerRouter> filteredTriggerRouters = new ArrayList<>();

        for (TriggerRouter triggerRouter : triggerRouters) {
            // Stays true only if every trigger already has a link to this router. With triggers A
            // and B, a router linked to A alone is kept, while one linked to both is dropped.
            boolean filteredOut = true;

            for (Trigger trigger : triggers) {
                TriggerRouter existingTriggerRouter = triggerRouterService.findTriggerRouterById(
                        trigger.getTriggerId(), triggerRouter.getRouterId(), refreshCache);

                if (existingTriggerRouter == null) {
                    filteredOut = false;
                }
            }

            if (!filteredOut)
                filteredTriggerRouters.add(triggerRouter);
        }

        routerGrid.setItems(filteredTriggerRouters);

        add(routerGrid);
    }

    @Override
    public void handleAction(final Refreshable panel) {
        // doWork does the service calls and returns a result; doUI receives that result and does
        // the UI work afterwards.
        InProgressDialog<Object> dialog = new InProgressDialog<>("Saving Trigger Routers...",
                new InProgressWorker<Object>() {
                    @Override
                    public Object doWork() {
                        ISymmetricEngine symmetricEngine = controller.getSymmetricEngine();
                        ITriggerRouterService triggerRouterService = symmetricEngine.getTriggerRouterService();
                        // This is the negation of the parameter, so triggers are synced here only
                        // when that automatic-sync setting is off.
                        boolean syncTriggers = !symmetricEngine.getParameterService()
                                .is("auto.sync.triggers.after.config.change");
                        // A set, so a trigger saved against several routers is passed to
                        // syncTriggers once.
                        Set<Trigger> savedTriggers = new HashSet<Trigger>();
                        String myGroupId = symmetricEngine.getParameterService().getNodeGroupId();
                        String createdTriggerRouters = "";
                        // An empty Query fetches every row the grid holds, which means the
                        // filtered rows set in the constructor.
                        List<TriggerRouter> displayList = routerGrid.getDataProvider().fetch(new Query<>())
                                .collect(Collectors.toList());

                        for (TriggerRouter triggerRouter : displayList) {
                            for (Trigger trigger : triggers) {
                                // The same row object is reused for each trigger: setTrigger
                                // replaces the previous trigger and the row is saved again. Two
                                // selected rows and three triggers give six saves and six entries
                                // in the result string.
                                if (routerGrid.getSelectedItems().contains(triggerRouter)) {
                                    triggerRouter.setLastUpdateBy(controller.getConsoleUser().getUserId());
                                    triggerRouter.setTrigger(trigger);
                                    triggerRouterService.saveTriggerRouter(triggerRouter, true);
                                    // An empty string means nothing has been saved yet, so the
                                    // first entry is written without a leading separator.
                                    if (createdTriggerRouters.equals("")) {
                                        createdTriggerRouters = triggerRouter.toString();
                                    } else {
                                        createdTriggerRouters = createdTriggerRouters + ", " + triggerRouter.toString();
                                    }
                                    // Only triggers whose router starts from this node's own group
                                    // are collected for syncing.
                                    if (syncTriggers && myGroupId
                                            .equals(triggerRouter.getRouter().getNodeGroupLink().getSourceNodeGroupId())) {
                                        savedTriggers.add(trigger);
                                    }
                                }
                            }
                        }
                        // Sync runs once, after all saves, and is skipped when no trigger
                        // qualified.
                        if (syncTriggers && savedTriggers.size() > 0) {
                            triggerRouterService.syncTriggers(new ArrayList<>(savedTriggers), null, false, true);
                        }

                        // The comma-separated list goes to doUI as its data; it is empty when no
                        // row was selected.
                        return createdTriggerRouters;
                    }

                    @Override
                    public void doUI(Object data) {
                        String createdTriggerRouters = (String) data;
                        // A console event is recorded only when at least one link was saved, and
                        // the current node id is passed in two argument positions.
                        if (!(createdTriggerRouters.equals(""))) {
                            String nodeId = controller.getSymmetricEngine().getNodeId();
                            controller.getConsoleEventService().addEvent(new ConsoleEvent(controller.getConsoleUser().getUserId(),
                                    "Table Routing Created", nodeId, nodeId, null, createdTriggerRouters));
                        }
                        // The caller's panel is refreshed in every case, even when nothing was
                        // saved.
                        panel.onRefresh();
                    }
                }, controller.getBackgroundRefresherService());
        dialog.show();
    }

    /**
     * Gives callers access to the grid, including its selection and editor state.
     */
    public Grid<TriggerRouter> getRouterGrid() {
        return routerGrid;
    }

}
