/*
 * Lets a user pick file triggers to link to a given set of routers, then saves one file trigger
 * router per chosen trigger and per router. The constructor loads every file trigger and builds
 * one candidate row per trigger, taken from its existing link to the first router or filled with
 * defaults. It keeps only rows that still lack a link to at least one router and shows them in a
 * multi-select grid whose target directory, enabled, initial-load and conflict-strategy columns
 * can be edited. The chosen rows are tracked in selectedItemSet, which the click, checkbox,
 * search, selectAll and selectNone paths update and which save reads.
 */
package com.norsator.symmetric.console.ui.screen.configure;

import com.norsator.symmetric.console.model.ConsoleEvent;
import com.norsator.symmetric.console.ui.common.IUIController;
import com.norsator.symmetric.console.ui.common.IView;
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
import com.vaadin.flow.component.select.Select;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.data.binder.Binder;
import com.vaadin.flow.data.binder.Setter;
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
import org.norsator.symmetric.model.FileConflictStrategy;
import org.norsator.symmetric.model.FileTrigger;
import org.norsator.symmetric.model.FileTriggerRouter;
import org.norsator.symmetric.model.Router;
import org.norsator.symmetric.service.IFileSyncService;
import org.norsator.vaadin.ui.common.ColumnVisibilityToggler;
import org.norsator.vaadin.ui.common.CommonUiUtils;

public class ChooseFileCaptureByRouterScreen extends VerticalLayout implements IChooseTriggerRouterScreen {

    private static final long serialVersionUID = 1L;

    private final Grid<FileTriggerRouter> grid = new Grid<>();

    /**
     * Holds the chosen rows even while the search hides them, so save still sees them; the grid's
     * own selection covers only the rows currently shown.
     */
    private Set<FileTriggerRouter> selectedItemSet = new HashSet<>();

    private TextField searchField;

    private final List<Router> routers;

    private IUIController controller;

    /**
     * Candidate rows built once at the end of the constructor; the search listener only filters
     * this list and never reloads it.
     */
    private List<FileTriggerRouter> fileTriggerRouters;

    @SuppressWarnings("unchecked")
    public ChooseFileCaptureByRouterScreen(IUIController controller, FileRoutingEditPanel.FileRoutingAutoCreateDialog window,
            List<Router> routers) {
        setSizeFull();
        this.routers = routers;
        this.controller = controller;

        // Starts disabled because nothing is chosen yet; the click and checkbox listeners below
        // switch it on.
        window.setSaveButtonEnabled(false);

        searchField = UiUtils.createSearchField();
        searchField.addValueChangeListener((HasValue.ValueChangeListener<AbstractField.ComponentValueChangeEvent<TextField, String>> & Serializable) event -> {
            List<FileTriggerRouter> itemList = new ArrayList<>();
            String searchValue = searchField.getValue();
            // A blank or whitespace-only search shows the full candidate list again.
            if (StringUtils.isNotBlank(searchValue)) {
                for (FileTriggerRouter fileTriggerRouter : fileTriggerRouters) {
                    if (!CommonUiUtils.isFilteredOut(fileTriggerRouter.getTriggerId(), searchValue)) {
                        itemList.add(fileTriggerRouter);
                    }
                }
            } else {
                itemList.addAll(fileTriggerRouters);
            }

            // Replacing the items drops the grid's selection, which is why the loop below selects
            // the still-chosen rows again.
            grid.setItems(itemList);

            // reset selection
            for (FileTriggerRouter item : selectedItemSet) {
                // Only rows that pass the filter are selected again; hidden rows stay in
                // selectedItemSet. These are server-side calls, so the multi-selection listener
                // ignores them.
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

        // The Grid doesn't support the single click select by default
        // so we add an ItemClickListener at first to selected one item
        grid.addItemClickListener((ComponentEventListener<ItemClickEvent<FileTriggerRouter>> & Serializable) event -> {
                // Casts the event to its typed form so getColumn and getItem return
                // FileTriggerRouter data.
                ItemClickEvent<FileTriggerRouter> itemClickEvent =(ItemClickEvent<FileTriggerRouter>)(Object)event;
                // only support select by the click on column cell
                if (itemClickEvent.getColumn() != null) {
                    // clear selection
                    selectedItemSet.removeAll(grid.getSelectedItems());
                    // Only rows selected in the grid are dropped from the set, so hidden picks
                    // survive. With A hidden and chosen and B shown and selected, a click on C
                    // leaves the set holding A and C.
                    grid.deselectAll();

                    // select one item
                    grid.select(itemClickEvent.getItem());
                    // Must be added by hand, because the server-side select above is not from the
                    // client and the multi-selection listener skips it.
                    selectedItemSet.add(itemClickEvent.getItem());
                    // set ok button enabled
                    window.setSaveButtonEnabled(true);
                }
        });

        Binder<FileTriggerRouter> binder = new Binder<>(FileTriggerRouter.class);
        // One binder serves the row editor; each editable column below binds its own editor
        // component to it, and the setters write straight into the row object that save later
        // stores.
        grid.getEditor().setBinder(binder);

        // The identifier column has no editor component, so the trigger id is read-only in the
        // grid.
        columnVisibilityToggler.addColumn(grid.addColumn((ValueProvider<FileTriggerRouter, String> & Serializable)item -> {
            return item.getTriggerId();
        }).setHeader(controller.getMessage("Identifier")), controller.getMessage("Identifier"));
        
        TextField targetBaseDirectory = new TextField();
        targetBaseDirectory.setWidth("20em");
        binder.forField(targetBaseDirectory)
                .bind((ValueProvider<FileTriggerRouter, String> & Serializable)item -> {
                    return item.getTargetBaseDir();
                }, (Setter<FileTriggerRouter, String> & Serializable)(item, value)->{
                    item.setTargetBaseDir(value);
                });
        columnVisibilityToggler.addColumn(
                grid.addColumn((ValueProvider<FileTriggerRouter, String> & Serializable)item -> {
                    return item.getTargetBaseDir();
                }).setEditorComponent(targetBaseDirectory).setHeader(controller.getMessage("Target Base Directory")),
                controller.getMessage("Target Base Directory"));

        Checkbox enabledBox = new Checkbox();
        binder.forField(enabledBox)
                .bind((ValueProvider<FileTriggerRouter, Boolean> & Serializable)item -> {
                    return item.isEnabled();
                }, (Setter<FileTriggerRouter, Boolean> & Serializable)(item, value)->{
                    item.setEnabled(value);
                });
        
        // Hidden at first; the toggler lets the user show it.
        columnVisibilityToggler.addColumn(grid.addColumn((ValueProvider<FileTriggerRouter, Boolean> & Serializable)item -> {
            return item.isEnabled();
        }).setEditorComponent(enabledBox).setHeader(controller.getMessage("Enabled")), 
                controller.getMessage("Enabled")).setVisible(false);

        Checkbox initialLoadEnabled = new Checkbox();
        binder.forField(initialLoadEnabled)
                .bind((ValueProvider<FileTriggerRouter, Boolean> & Serializable)item -> {
                    return item.isInitialLoadEnabled();
                }, (Setter<FileTriggerRouter, Boolean> & Serializable)(item, value)->{
                    item.setInitialLoadEnabled(value);
                });

        columnVisibilityToggler.addColumn(grid.addColumn((ValueProvider<FileTriggerRouter, Boolean> & Serializable)item -> {
            return item.isInitialLoadEnabled();
        }).setEditorComponent(initialLoadEnabled).setHeader(controller.getMessage("Initial Load Enabled")), 
                controller.getMessage("Initial Load Enabled")).setVisible(false);

        Select<FileConflictStrategy> conflictStrategySelect = new Select<>();
        conflictStrategySelect.setItems(FileConflictStrategy.values());
        // With no empty option the editor cannot set the conflict strategy to null.
        conflictStrategySelect.setEmptySelectionAllowed(false);
        binder.forField(conflictStrategySelect)
                .bind((ValueProvider<FileTriggerRouter, FileConflictStrategy> & Serializable) item -> {
                    return item.getConflictStrategy();
                }, (Setter<FileTriggerRouter, FileConflictStrategy> & Serializable) (item, value) -> {
                    item.setConflictStrategy(value);
                });

        columnVisibilityToggler.addColumn(
                grid.addColumn((ValueProvider<FileTriggerRouter, FileConflictStrategy> & Serializable) item -> {
            return item.getConflictStrategy();
        }).setEditorComponent(conflictStrategySelect).setHeader(controller.getMessage("Conflict Strategy")),
                controller.getMessage("Conflict Strategy")).setVisible(false);


        // Covers every column added above, including the hidden ones.
        for (Grid.Column<FileTriggerRouter> column : grid.getColumns()) {
            column.setResizable(true);
        }
        
        CommonUiUtils.configureEditor(grid);
        
        ((GridMultiSelectionModel<FileTriggerRouter>) grid.getSelectionModel()).addMultiSelectionListener((MultiSelectionListener<Grid<FileTriggerRouter>, FileTriggerRouter> & Serializable)event -> {
            // only process selection changes made on the client
            if (event.isFromClient()) {
                // Applies checkbox and select-all changes made in the browser to the set; a row
                // removed here is also dropped even if it was picked by a click.
                selectedItemSet.addAll(event.getAddedSelection());
                selectedItemSet.removeAll(event.getRemovedSelection());
                // set ok button enabled if at least one item selected
                window.setSaveButtonEnabled(!selectedItemSet.isEmpty());
            }
        });

        // The same file sync service is used for loading candidates and, in save, for writing
        // them.
        ISymmetricEngine symmetricEngine = controller.getSymmetricEngine();
        IFileSyncService fileSyncService = symmetricEngine.getFileSyncService();

        List<FileTrigger> fileTriggers = fileSyncService.getFileTriggers();

        List<FileTriggerRouter> allFileTriggerRouters = new ArrayList<FileTriggerRouter>();
        for (FileTrigger fileTrigger : fileTriggers) {
            // Always the first router, so the row shows the settings of its link to that router;
            // with at least one file trigger, an empty router list makes get(0) throw.
            Router router = routers.get(0);
            FileTriggerRouter fileTriggerRouter = fileSyncService.getFileTriggerRouter(fileTrigger.getTriggerId(),
                    router.getRouterId(), true);
            // No link to the first router yet: a fresh row with defaults of enabled, initial load
            // on, empty target directory and SOURCE_WINS.
            if (fileTriggerRouter == null) {
                fileTriggerRouter = new FileTriggerRouter();
                fileTriggerRouter.setFileTrigger(fileTrigger);
                fileTriggerRouter.setEnabled(true);
                fileTriggerRouter.setInitialLoadEnabled(true);
                fileTriggerRouter.setTargetBaseDir("");
                fileTriggerRouter.setConflictStrategy(FileConflictStrategy.SOURCE_WINS);
            }
            allFileTriggerRouters.add(fileTriggerRouter);
        }

        fileTriggerRouters = new ArrayList<>();
        for (FileTriggerRouter fileTriggerRouter : allFileTriggerRouters) {
            // A row is kept when any router has no link for its trigger. With routers R1 and R2, a
            // trigger linked only to R1 is kept, one linked to both is dropped.
            boolean filteredOut = true;
            for (Router router : routers) {
                FileTriggerRouter existingFileTriggerRouter = fileSyncService.getFileTriggerRouter(
                        fileTriggerRouter.getTriggerId(), router.getRouterId(), true);
                if (existingFileTriggerRouter == null) {
                    filteredOut = false;
                }
            }
            if (!filteredOut) {
                fileTriggerRouters.add(fileTriggerRouter);
            }
        }

        // The first item load, after all listeners exist, so the search listener never runs before
        // fileTriggerRouters is set.
        grid.setItems(fileTriggerRouters);

        add(grid);
    }

    /**
     * Saves every row in selectedItemSet, hidden ones included, once for each router, then records
     * a console event naming all the links written.
     */
    @Override
    public void save(IView panel) {
        ISymmetricEngine symmetricEngine = controller.getSymmetricEngine();
        IFileSyncService fileSyncService = symmetricEngine.getFileSyncService();
        // get all selected items and save
        String createdFileTriggerRouters = "";
        for (FileTriggerRouter fileTriggerRouter : selectedItemSet) {
            for (Router router : routers) {
                // The same row object is saved once per router, with its router replaced before
                // each save; after the loop it points at the last router.
                fileTriggerRouter.setRouter(router);
                fileSyncService.saveFileTriggerRouter(fileTriggerRouter);
                // Builds a comma-separated list of trigger:router pairs; trigger T with routers R1
                // and R2 gives "T:R1, T:R2".
                if (createdFileTriggerRouters.equals("")) {
                    createdFileTriggerRouters = fileTriggerRouter.getTriggerId() + ":" + fileTriggerRouter.getRouterId();
                } else {
                    createdFileTriggerRouters = createdFileTriggerRouters + ", " + fileTriggerRouter.getTriggerId() + ":" + fileTriggerRouter.getRouterId();
                }                
            }
        }

        // No event is logged when nothing was chosen or the router list is empty.
        if (!createdFileTriggerRouters.equals("")) {
            String nodeId = controller.getSymmetricEngine().getNodeId();
            controller.getConsoleEventService().addEvent(
                    new ConsoleEvent(controller.getConsoleUser().getUserId(), "File Routing Created", nodeId, nodeId, null,
                            createdFileTriggerRouters));
        }
    }

    /**
     * Chooses every row the grid currently lists, so under an active search only the matching rows
     * are added; the save button state is not changed here.
     */
    public void selectAll() {
        // An unfiltered query returns all items of the current data provider, which is the list
        // last passed to setItems.
        List<FileTriggerRouter> items = grid.getDataProvider().fetch(new Query<>())
                .collect(Collectors.toList());

        for (FileTriggerRouter item : items) {
            grid.select(item);
            selectedItemSet.add(item);
        }
    }

    /**
     * Clears hidden picks too, since the whole set is emptied and not just the rows shown; the
     * save button state is left as it was.
     */
    public void selectNone() {
        grid.deselectAll();
        selectedItemSet.clear();
    }


}
