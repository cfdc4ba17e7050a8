/*
 * Builds a Vaadin panel that lists triggers still lacking a trigger-router for at least one of a
 * given set of routers, lets the user select and edit rows, and saves each selected row against
 * every router. The constructor loads triggers through the engine's trigger-router service and
 * pairs each one with its existing link to the first router, or with a new enabled row. It then
 * filters and sorts the rows and ties the owning window's save button to the grid selection.
 * handleAction later receives the panel to refresh and runs the save inside an InProgressDialog.
 * That save optionally syncs triggers, records a console event and refreshes the panel, reading
 * the grid and router list built by the constructor.
 */
package com.norsator.symmetric.console.impl;

import com.norsator.symmetric.console.model.ConsoleEvent;
import com.norsator.symmetric.console.ui.common.InProgressDialog;
import com.norsator.symmetric.console.ui.common.ConsoleController;
import com.norsator.symmetric.console.ui.common.Refreshable2;
import com.vaadin.flow.component.checkbox.Checkbox;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.grid.GridSortOrder;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.data.binder.Binder;
import com.vaadin.flow.data.converter.StringToIntegerConverter;
import com.vaadin.flow.data.provider.Query;
import com.vaadin.flow.data.provider.SortDirection;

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
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TriggerRouterSelectLayout extends VerticalLayout implements ActionHandler {

    private static final long serialVersionUID = 1L;

    protected final Logger log = LoggerFactory.getLogger(getClass());

    private final Grid<TriggerRouter> triggerRouterGrid;

    /**
     * Routers every selected row is saved against; the first one is also used to look up existing
     * trigger-routers when the rows are built, so the list must not be empty.
     */
    private final List<Router> routers;

    private ConsoleController controller;

    public TriggerRouterSelectLayout(ConsoleController controller, TableRoutingEditPanel.TriggerRouterAutoCreateWindow window, List<Router> routers) {
        setSizeFull();
        this.routers = routers;
        this.controller = controller;
        // Save stays disabled until the selection listener below sees at least one selected row.
        window.setSaveEnabled(false);

        ColumnVisibilityToggler columnVisibilityToggler = new ColumnVisibilityToggler();
        add(columnVisibilityToggler);
        setHorizontalComponentAlignment(Alignment.END, columnVisibilityToggler);

        triggerRouterGrid = new Grid<TriggerRouter>();
        triggerRouterGrid.setColumnReorderingAllowed(true);
        triggerRouterGrid.setSelectionMode(Grid.SelectionMode.MULTI);
        triggerRouterGrid.setHeight("107px");
        triggerRouterGrid.setWidthFull();

        // This is a trick to get radio button behavior instead of checkbox:
        triggerRouterGrid.addItemClickListener(event -> {
            // Only a click in a data column replaces the whole selection with the clicked row; a
            // click with no column reported does nothing here, leaving the grid's own multi-select
            // handling untouched.
            if (event.getColumn() != null) {
                triggerRouterGrid.deselectAll();
                triggerRouterGrid.select(event.getItem());
            }
        });

        // The binder backs the grid's inline editor; each editable column below gets its component
        // bound to the binder before the column is added.
        Binder<TriggerRouter> binder = new Binder<>(TriggerRouter.class);
        triggerRouterGrid.getEditor().setBinder(binder);

        columnVisibilityToggler.addColumn(triggerRouterGrid.addColumn(item -> item.getTriggerId()).setHeader(controller.getMessage("Trigger Id")),
                controller.getMessage("Trigger Id")).setVisible(false);

       columnVisibilityToggler.addColumn(triggerRouterGrid.addColumn(item -> item.getTrigger().getSourceCatalogName()).setHeader(controller.getMessage("Source Catalog")),
               controller.getMessage("Source Catalog")).setVisible(false);

       columnVisibilityToggler.addColumn(triggerRouterGrid.addColumn(item -> item.getTrigger().getSourceSchemaName()).setHeader(controller.getMessage("Source Schema")),
               controller.getMessage("Source Schema")).setVisible(false);

       // The key lets the sort at the end of the constructor find this column.
       columnVisibilityToggler.addColumn(triggerRouterGrid.addColumn(item -> item.getTrigger().getSourceTableName()).setKey("sourceTableName").setHeader((controller.getMessage("Source Table"))),
               controller.getMessage("Source Table"));

        TextField initialLoadOrder = new TextField();
        initialLoadOrder.setWidth("3em");
        // Text that is not an integer fails conversion with the localized message; a null
        // converted value is skipped by the setter, so the row keeps its previous load order.
        binder.forField(initialLoadOrder)
            .withConverter(new StringToIntegerConverter(controller.getMessage("Initial Load Order must be an integer")))
            .bind(item -> item.getInitialLoadOrder(),
                  (item, value) -> { if (value != null) item.setInitialLoadOrder((int)value); });

        columnVisibilityToggler.addColumn(triggerRouterGrid.addColumn(item -> item.getInitialLoadOrder())
                .setEditorComponent(initialLoadOrder)
                .setHeader((controller.getMessage("Initial Load Order"))),
                controller.getMessage("Initial Load Order"))
        .setVisible(false);

        TextField initialLoadSelect = new TextField();
        initialLoadSelect.setWidth("20em");
        binder.forField(initialLoadSelect)
            .bind(item -> item.getInitialLoadSelect(),
                  (item, value) -> item.setInitialLoadSelect((String) value));

        columnVisibilityToggler.addColumn(triggerRouterGrid.addColumn(item -> item.getInitialLoadSelect())
                .setEditorComponent(initialLoadSelect)
                .setHeader((controller.getMessage("Initial Load Select"))),
                controller.getMessage("Initial Load Select"));

        TextField initialLoadDeleteStmt = new TextField();
        initialLoadDeleteStmt.setWidth("20em");
        binder.forField(initialLoadDeleteStmt)
            .bind(item -> item.getInitialLoadDeleteStmt(),
                  (item, value) -> item.setInitialLoadDeleteStmt((String) value));

        columnVisibilityToggler.addColumn(triggerRouterGrid.addColumn(item -> item.getInitialLoadDeleteStmt())
                .setEditorComponent(initialLoadDeleteStmt)
                .setHeader((controller.getMessage("Initial Load Delete SQL"))),
                controller.getMessage("Initial Load Delete SQL"));

        Checkbox enabled = new Checkbox();
        binder.forField(enabled)
            .bind(item -> item.isEnabled(),
                  (item, value) -> item.setEnabled((Boolean) value));

        columnVisibilityToggler.addColumn(triggerRouterGrid.addColumn(item -> item.isEnabled())
                .setEditorComponent(enabled)
                .setHeader((controller.getMessage("Enabled"))),
                controller.getMessage("Enabled"))
        .setVisible(false);

        Checkbox pingBackEnabled = new Checkbox();
        binder.forField(pingBackEnabled)
            .bind(item -> item.isPingBackEnabled(),
                  (item, value) -> item.setPingBackEnabled((Boolean) value));

        columnVisibilityToggler.addColumn(triggerRouterGrid.addColumn(item -> item.isPingBackEnabled())
                .setEditorComponent(pingBackEnabled)
                .setHeader((controller.getMessage("Ping Back Enabled"))),
                controller.getMessage("Ping Back Enabled"))
        .setVisible(false);

        // Runs after every column has been added, so all of them, hidden ones included, become
        // resizable.
        for (Grid.Column<TriggerRouter> column : triggerRouterGrid.getColumns()) {
            column.setResizable(true);
        }

        CommonUiUtils.configureEditor(triggerRouterGrid);

        // Save is enabled only while at least one row is selected; deselecting the last row turns
        // it off again.
        triggerRouterGrid.addSelectionListener(event -> window.setSaveEnabled(!event.getAllSelectedItems().isEmpty()));

        // Get the data for the grid:
        ISymmetricEngine symmetricEngine = controller.getSymmetricEngine();
        ITriggerRouterService triggerRouterService = symmetricEngine.getTriggerRouterService();

        List<Trigger> triggers = triggerRouterService.getTriggers();

        List<TriggerRouter> triggerRouters = new ArrayList<TriggerRouter>();
        // Throws if routers is empty. Example: with triggers T1, T2, T3 and routers R1, R2, each
        // trigger is looked up only with R1 here; R2 is checked in the filter loop.
        Router firstRouter = routers.get(0);
        // Only the first lookup asks the service to refresh its cache; later lookups here and
        // every lookup in the filter loop reuse it.
        boolean refreshCache = true;
        for (Trigger trigger : triggers) {
            TriggerRouter triggerRouter = triggerRouterService.findTriggerRouterById(
                    trigger.getTriggerId(), firstRouter.getRouterId(), refreshCache);
            // A trigger with no link to the first router gets a fresh row that starts enabled and
            // has no router yet; the router is set at save time.
            if (triggerRouter == null) {
                triggerRouter = new TriggerRouter();
                triggerRouter.setTrigger(trigger);
                triggerRouter.setEnabled(true);
            }

            triggerRouters.add(triggerRouter);
            refreshCache = false;
        }

        // Remove Trigger-Routers that already exist for all of the Routers passed in:
        List<TriggerRouter> filteredTriggerRouters = new ArrayList<TriggerRouter>();

        for (TriggerRouter triggerRouter : triggerRouters) {
            // A row is kept when any router lacks a trigger-router for its trigger. Example: with
            // R1 and R2, a trigger linked only to R1 stays, while one linked to both is dropped.
            boolean filteredOut = true;
            for (Router router : routers) {
                TriggerRouter existingTriggerRouter = triggerRouterService.findTriggerRouterById(
                        triggerRouter.getTriggerId(), router.getRouterId(), refreshCache);
                if (existingTriggerRouter == null) {
                    filteredOut = false;
                }
            }
            if (!filteredOut) {
                filteredTriggerRouters.add(triggerRouter);
            }
        }

        triggerRouterGrid.setItems(filteredTriggerRouters);

        // Sort on Source Table Name:
        List<GridSortOrder<TriggerRouter>> sortOrderList = new ArrayList<>();
        sortOrderList.add(new GridSortOrder(triggerRouterGrid.getColumnByKey("sourceTableName"), SortDirection.ASCENDING));
        triggerRouterGrid.sort(sortOrderList);

        add(triggerRouterGrid);
    }

    @Override
    public void handleAction(Refreshable2 panel) {
        // doWork saves the rows and returns a summary string, which doUI then receives as its data
        // argument.
        InProgressDialog<Object> dialog = new InProgressDialog<Object>("Saving Trigger Routers...",
                new InProgressDialog.InProgressWorker<Object>() {
            @Override
            public Object doWork() {
                ISymmetricEngine symmetricEngine = controller.getSymmetricEngine();
                ITriggerRouterService triggerRouterService = symmetricEngine.getTriggerRouterService();
                // Triggers are synced here only when the engine does not already sync them
                // automatically after a configuration change.
                boolean syncTriggers = !symmetricEngine.getParameterService().is("auto.sync.triggers.after.config.change");
                // A set, so a trigger saved for several routers is synced once.
                Set<Trigger> savedTriggers = new HashSet<Trigger>();
                String myGroupId = symmetricEngine.getParameterService().getNodeGroupId();
                String createdTriggerRouters =  "";
                // Rows come from the grid's data provider, which holds the filtered list set in
                // the constructor; unselected rows are passed over for every router.
                for (TriggerRouter triggerRouter : triggerRouterGrid.getDataProvider().fetch(new Query<>()).collect(Collectors.toList())) {
                    for (Router router : routers) {
                        Trigger trigger = triggerRouter.getTrigger();
                        // If the Trigger-Router was selected, then they want to create the Trigger-Router:
                        if (triggerRouterGrid.getSelectedItems().contains(triggerRouter)) {
                            // The same row object is given each router in turn and saved once per
                            // router, so with routers R1 and R2 one selected row yields two saved
                            // trigger-routers and two entries in the summary.
                            triggerRouter.setLastUpdateBy(controller.getConsoleUser().getUserId());
                            triggerRouter.setRouter(router);
                            triggerRouterService.saveTriggerRouter(triggerRouter, true);
                            // Builds a comma-separated summary of the saved rows: after rows A and
                            // B it reads "A, B".
                            if (createdTriggerRouters.equals(""))
                                createdTriggerRouters = triggerRouter.toString();
                            else
                                createdTriggerRouters += ", " + triggerRouter.toString();

                            // Only triggers whose router's link starts at this node's own group
                            // are queued for sync.
                            if (syncTriggers && myGroupId.equals(triggerRouter.getRouter().getNodeGroupLink().getSourceNodeGroupId())) {
                                savedTriggers.add(trigger);
                            }
                        }
                    }
                }
                // Sync runs once, after all saves, with the collected triggers.
                if (syncTriggers && savedTriggers.size() > 0) {
                    triggerRouterService.syncTriggers(new ArrayList<Trigger>(savedTriggers), null, false, true);
                }
                return createdTriggerRouters;
            }

            @Override
            public void doUI(Object data) {
                String createdTriggerRouters = (String) data;
                // An empty summary means nothing was saved, so no event is logged, but the panel
                // is still refreshed below.
                if (!createdTriggerRouters.equals("")) {
                    String nodeId = controller.getSymmetricEngine().getNodeId();
                    controller.getConsoleEventService().addEvent(
                            new ConsoleEvent(controller.getConsoleUser().getUserId(),
                                    "Table Routing Created", nodeId, nodeId, null, createdTriggerRouters));
                }
                panel.onRefresh();
            }
        }, controller.getBackgroundRefresherService());

        dialog.show();
    }

    /**
     * Gives callers direct access to the grid, including its current selection.
     */
    public Grid<TriggerRouter> getTriggerRouterGrid() {
        return this.triggerRouterGrid;
    }
}
