/*
 * Lets the user choose, for a list of triggers, which routers to link them to. Each row is a
 * TriggerRouter for one router, and some of its settings can be edited in the row. The constructor
 * builds a searchable multi-select grid and loads routers from the trigger-router service. It
 * keeps a router only if at least one chosen trigger is not yet linked to it. Selection is tracked
 * in selectedItemSet, which survives search refiltering and drives the window's save button. save
 * pairs every selected row with every trigger, inserts the results, optionally syncs triggers,
 * then logs a console event and refreshes the panel.
 */
package com.norsator.symmetric.console.ui.screen.configure;

import com.norsator.symmetric.console.model.ConsoleEvent;
import com.norsator.symmetric.console.ui.common.IUIController;
import com.norsator.symmetric.console.ui.common.IView;
import com.norsator.symmetric.console.ui.common.InProgressDialog;
import com.norsator.symmetric.console.ui.common.UiUtils;
import com.vaadin.flow.component.AbstractField;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.HasValue;
import com.vaadin.flow.component.checkbox.Checkbox;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.grid.GridMultiSelectionModel;
import com.vaadin.flow.component.grid.ItemClickEvent;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.data.binder.Binder;
import com.vaadin.flow.data.binder.Setter;
import com.vaadin.flow.data.converter.StringToIntegerConverter;
import com.vaadin.flow.data.provider.Query;
import com.vaadin.flow.data.selection.MultiSelectionListener;
import com.vaadin.flow.function.ValueProvider;

import java.io.Serializable;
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

public class ChooseRoutersByCaptureScreen extends VerticalLayout implements IChooseTriggerRouterScreen {

    private static final long serialVersionUID = 1L;
    private final Grid<TriggerRouter> grid = new Grid<TriggerRouter>();
    /**
     * The user's selection, kept apart from the grid's own selection. Rows hidden by a search stay
     * in this set, so they are still saved and come back selected when the filter is cleared.
     */
    private Set<TriggerRouter> selectedItemSet = new HashSet<TriggerRouter>();
    private TextField searchField;
    private final List<Trigger> triggers;
    /**
     * Candidate rows, built once in the constructor. The search listener filters this list and
     * never rebuilds it.
     */
    private List<TriggerRouter> triggerRouters;
    private IUIController controller;

    /**
     * triggers must be non-empty, because the constructor reads triggers.get(0). The window's save
     * button starts disabled and is enabled only once a row is selected.
     */
    public ChooseRoutersByCaptureScreen(IUIController controller,
            TableRoutingEditPanel.TableRoutingAutoCreateWindow window,
            List<Trigger> triggers) {
        this.setSizeFull();
        this.triggers = triggers;
        this.controller = controller;
        window.setSaveButtonEnabled(false);
        searchField = UiUtils.createSearchField();
        searchField.addValueChangeListener((Serializable & HasValue.ValueChangeListener<AbstractField.ComponentValueChangeEvent<TextField, String>>) event -> {
            List<TriggerRouter> itemList = new ArrayList<TriggerRouter>();
            String searchValue = searchField.getValue();
            // A blank search shows every candidate. Otherwise a row stays unless
            // CommonUiUtils.isFilteredOut rejects its router id.
            if(StringUtils.isNotBlank(searchValue)) {
                for(TriggerRouter triggerRouter : triggerRouters) {
                    if(!(CommonUiUtils.isFilteredOut(triggerRouter.getRouterId(), searchValue))) {
                        itemList.add(triggerRouter);
                    }
                }
            } else {
                itemList.addAll(triggerRouters);
            }
            grid.setItems(itemList);
            // After setItems, only the selected rows present in the new list are reselected. These
            // are server-side selections, so the multi-selection listener below does not count
            // them a second time.
            for(TriggerRouter item : selectedItemSet) {
                if(itemList.contains(item)) {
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
        grid.setHeight("107px");
        grid.setWidthFull();
        // One binder serves the grid editor. Each editable column's component is bound to a row
        // property, so edits made in a row write straight into the TriggerRouter objects that save
        // later uses.
        Binder<TriggerRouter> binder = new Binder<TriggerRouter>(TriggerRouter.class);
        grid.getEditor().setBinder(binder);
        columnVisibilityToggler.addColumn(grid.addColumn((Serializable & ValueProvider<TriggerRouter, String>) triggerRouter -> triggerRouter.getRouterId()).setHeader(controller.getMessage("Router Id")), controller.getMessage("Router Id"));
        TextField initialLoadSelect = new TextField();
        initialLoadSelect.setWidth("20em");
        binder.forField(initialLoadSelect).bind((Serializable & ValueProvider<TriggerRouter, String>) triggerRouter -> triggerRouter.getInitialLoadSelect(), (Serializable & Setter<TriggerRouter, String>) (triggerRouter, value) -> triggerRouter.setInitialLoadSelect(value));
        columnVisibilityToggler.addColumn(grid.addColumn((Serializable & ValueProvider<TriggerRouter, String>) triggerRouter -> triggerRouter.getInitialLoadSelect()).setEditorComponent(initialLoadSelect).setHeader(controller.getMessage("Initial Load Select")), controller.getMessage("Initial Load Select"));
        TextField initialLoadDeleteStmt = new TextField();
        initialLoadDeleteStmt.setWidth("20em");
        binder.forField(initialLoadDeleteStmt).bind((Serializable & ValueProvider<TriggerRouter, String>) triggerRouter -> triggerRouter.getInitialLoadDeleteStmt(), (Serializable & Setter<TriggerRouter, String>) (triggerRouter, value) -> triggerRouter.setInitialLoadDeleteStmt(value));
        columnVisibilityToggler.addColumn(grid.addColumn((Serializable & ValueProvider<TriggerRouter, String>) triggerRouter -> triggerRouter.getInitialLoadDeleteStmt()).setEditorComponent(initialLoadDeleteStmt).setHeader(controller.getMessage("Initial Load Delete SQL")), controller.getMessage("Initial Load Delete SQL"));
        Checkbox enabled = new Checkbox();
        binder.forField(enabled).bind((Serializable & ValueProvider<TriggerRouter, Boolean>) triggerRouter -> triggerRouter.isEnabled(), (Serializable & Setter<TriggerRouter, Boolean>) (triggerRouter, value) -> triggerRouter.setEnabled(value.booleanValue()));
        columnVisibilityToggler.addColumn(grid.addColumn((Serializable & ValueProvider<TriggerRouter, Boolean>) triggerRouter -> triggerRouter.isEnabled()).setEditorComponent(enabled).setHeader(controller.getMessage("Enabled")), controller.getMessage("Enabled")).setVisible(false);
        TextField initialLoadOrder = new TextField();
        initialLoadOrder.setWidth("3em");
        // Non-integer text fails conversion and shows the given message. An empty field converts
        // to null, and the setter then leaves the existing load order unchanged.
        binder.forField(initialLoadOrder).withConverter(new StringToIntegerConverter(controller.getMessage("Initial Load Order must be an integer"))).bind((Serializable & ValueProvider<TriggerRouter, Integer>) triggerRouter -> triggerRouter.getInitialLoadOrder(), (Serializable & Setter<TriggerRouter, Integer>) (triggerRouter, value) -> { if (value != null) { triggerRouter.setInitialLoadOrder(value.intValue()); } });
        columnVisibilityToggler.addColumn(grid.addColumn((Serializable & ValueProvider<TriggerRouter, Integer>) triggerRouter -> triggerRouter.getInitialLoadOrder()).setEditorComponent(initialLoadOrder).setHeader(controller.getMessage("Initial Load Order")), controller.getMessage("Initial Load Order")).setVisible(false);
        // A read-only column with no editor component. It shows the router's node group link as
        // text.
        columnVisibilityToggler.addColumn(grid.addColumn((Serializable & ValueProvider<TriggerRouter, String>) triggerRouter -> triggerRouter.getRouter().getNodeGroupLink().toString()).setHeader(controller.getMessage("Group Link")), controller.getMessage("Group Link")).setVisible(false);
        Checkbox pingBackEnabled = new Checkbox();
        binder.forField(pingBackEnabled).bind((Serializable & ValueProvider<TriggerRouter, Boolean>) triggerRouter -> triggerRouter.isPingBackEnabled(), (Serializable & Setter<TriggerRouter, Boolean>) (triggerRouter, value) -> triggerRouter.setPingBackEnabled(value.booleanValue()));
        columnVisibilityToggler.addColumn(grid.addColumn((Serializable & ValueProvider<TriggerRouter, Boolean>) triggerRouter -> triggerRouter.isPingBackEnabled()).setEditorComponent(pingBackEnabled).setHeader(controller.getMessage("Ping Back Enabled")), controller.getMessage("Ping Back Enabled")).setVisible(false);
        for(Grid.Column<TriggerRouter> column : grid.getColumns()) {
            column.setResizable(true);
        }
        CommonUiUtils.configureEditor(grid);
        // A click on a cell replaces the visible selection with just the clicked row and enables
        // save. A click whose column is null is ignored. Only the currently selected grid items
        // are removed from the set, so selected rows hidden by a search are kept.
        grid.addItemClickListener((Serializable & ComponentEventListener<ItemClickEvent<TriggerRouter>>) itemClickEvent -> {
            if(itemClickEvent.getColumn() != null) {
                selectedItemSet.removeAll(grid.getSelectedItems());
                grid.deselectAll();
                grid.select(itemClickEvent.getItem());
                selectedItemSet.add(itemClickEvent.getItem());
                window.setSaveButtonEnabled(true);
            }
        });
        ((GridMultiSelectionModel<TriggerRouter>) grid.getSelectionModel()).addMultiSelectionListener((Serializable & MultiSelectionListener<Grid<TriggerRouter>, TriggerRouter>) event -> {
            // Only client-originated changes update the set. Programmatic selects from search,
            // item clicks and selectAll are skipped here. Save is enabled exactly when the set is
            // non-empty after the change.
            if(event.isFromClient()) {
                selectedItemSet.addAll(event.getAddedSelection());
                selectedItemSet.removeAll(event.getRemovedSelection());
                window.setSaveButtonEnabled(!selectedItemSet.isEmpty());
            }
        });
        // Populate grid.
        ISymmetricEngine symmetricEngine = controller.getSymmetricEngine();
        ITriggerRouterService triggerRouterService = symmetricEngine.getTriggerRouterService();
        List<Router> routers = triggerRouterService.getRouters();
        List<TriggerRouter> allTriggerRouters = new ArrayList<TriggerRouter>();
        // Existing settings are looked up for the first trigger only. A router already linked to
        // that trigger supplies its stored row as the template for all triggers. Any other router
        // gets a new, enabled TriggerRouter.
        Trigger firstTrigger = this.triggers.get(0);
        
        // The cache is refreshed only on the first lookup. The flag then stays false, so every
        // later lookup, including those in the filter loop below, reuses that cache.
        boolean refreshCache = true;
        for (Router router : routers) {
            TriggerRouter triggerRouter = triggerRouterService.findTriggerRouterById(firstTrigger.getTriggerId(), router.getRouterId(), refreshCache);
            if (triggerRouter == null) {
                triggerRouter = new TriggerRouter();
                triggerRouter.setRouter(router);
                triggerRouter.setEnabled(true);
            }
            allTriggerRouters.add(triggerRouter);
            refreshCache = false;
        }
        triggerRouters = new ArrayList<TriggerRouter>();
        // Example with triggers T1 and T2. If router R is linked only to T1, the lookup for T2
        // returns null, filteredOut becomes false, and R is kept. If R is linked to both,
        // filteredOut stays true and R is dropped.
        for(TriggerRouter triggerRouter : allTriggerRouters) {
            boolean filteredOut = true;
            for(Trigger trigger : triggers) {
                TriggerRouter existingTriggerRouter = triggerRouterService.findTriggerRouterById(trigger.getTriggerId(), triggerRouter.getRouterId(), refreshCache);
                if(existingTriggerRouter == null) {
                    filteredOut = false;
                }
            }
            if(!filteredOut) {
                triggerRouters.add(triggerRouter);
            }
        }
        grid.setItems(triggerRouters);
        add(grid);
    }

    @Override
    public void save(IView panel) {
        // The worker's fields carry state from doWork to doUI. They record whether the sync lock
        // was missed and, if so, which lock to report.
        InProgressDialog<Object> dialog = new InProgressDialog<Object>("Saving Table Routing...", new InProgressDialog.InProgressWorker<Object>() {
            boolean lockNotAcquired;
            Lock lock;
            @Override
            public Object doWork() {
                ISymmetricEngine symmetricEngine = controller.getSymmetricEngine();
                ITriggerRouterService triggerRouterService = symmetricEngine.getTriggerRouterService();
                // Triggers are synced here only when the engine is not set to auto-sync them after
                // a configuration change.
                boolean syncTriggers = !symmetricEngine.getParameterService().is("auto.sync.triggers.after.config.change");
                Set<Trigger> savedTriggers = new HashSet<Trigger>();
                List<TriggerRouter> savedTriggerRouters = new ArrayList<TriggerRouter>();
                String myGroupId  = symmetricEngine.getParameterService().getNodeGroupId();
                String createdTriggerRouters = "";
                // The same selected row object is reused for each trigger, with its trigger and
                // last-update user overwritten each time. A copy is stored per pass, so 2 selected
                // rows and 3 triggers give 6 inserted TriggerRouters.
                for(TriggerRouter triggerRouter : selectedItemSet) {
                    for(Trigger trigger : triggers) {
                        triggerRouter.setLastUpdateBy(controller.getConsoleUser().getUserId());
                        triggerRouter.setTrigger(trigger);
                        savedTriggerRouters.add(triggerRouter.copy());
                        // Builds a comma-separated description of the created links, for example
                        // "a" and then "a, b". This string is what doWork returns.
                        if(createdTriggerRouters.equals("")) {
                            createdTriggerRouters = triggerRouter.toString();
                        } else {
                            createdTriggerRouters = createdTriggerRouters + ", " + triggerRouter.toString();
                        }
                        // A trigger is queued for sync only when this node's group is the source
                        // of the router's group link. The Set removes duplicates when several
                        // routers share a trigger.
                        if(syncTriggers && myGroupId.equals(triggerRouter.getRouter().getNodeGroupLink()
                                .getSourceNodeGroupId())) {
                            savedTriggers.add(trigger);
                        }
                    }                    
                }
                triggerRouterService.insertTriggerRouters(savedTriggerRouters);
                if (syncTriggers && savedTriggers.size() > 0) {
                    // A false result from syncTriggers is treated as the lock not being acquired.
                    // The current SyncTriggers lock is looked up so doUI can report who holds it.
                    if (!triggerRouterService.syncTriggers(new ArrayList<Trigger>(savedTriggers), null, false, true)) {
                        lockNotAcquired = true;
                        lock = controller.getSymmetricEngine().getClusterService().findLocks().get("SyncTriggers");
                    }
                }
                return createdTriggerRouters;
            }

            @Override
            public void doUI(Object data) {
                String createdTriggerRouters = (String) data;
                // A console event is added only when at least one link was created. An empty
                // selection returns an empty string, which skips this.
                if(!createdTriggerRouters.equals("")) {
                    String nodeId = controller.getSymmetricEngine().getNodeId();
                    controller.getConsoleEventService().addEvent(new ConsoleEvent(controller.getConsoleUser().getUserId(), "Table Routing Created", nodeId, nodeId, null, createdTriggerRouters));
                }
                if (lockNotAcquired) {
                    UiUtils.notifySyncTriggersLockNotAcquired(lock);
                }
                // The panel is refreshed in every case, including when nothing was saved or the
                // lock was missed.
                panel.onRefresh();
            }
        }, controller.getBackgroundRefresherService());
        dialog.show();
    }

    /**
     * Selects every item in the grid's current data provider, which is only the filtered rows when
     * a search is active. It does not change the save button, because the selection listener
     * ignores these server-side selections.
     */
    public void selectAll() {
        for(TriggerRouter item : grid.getDataProvider().fetch(new Query<>()).collect(Collectors.toList())) {
            grid.select(item);
            selectedItemSet.add(item);
        }

    }

    /**
     * Clears the grid selection and the tracked set. This includes selected rows currently hidden
     * by a search.
     */
    public void selectNone() {
        grid.deselectAll();
        selectedItemSet.clear();

    }

}
