/*
 * Shows, in a Vaadin grid, the file triggers that still lack a file trigger router for at least
 * one of the given routers, and saves the selected ones. The constructor loads every file trigger
 * from the engine's file sync service and builds one row per trigger, reusing the stored link to
 * the first router or creating one with defaults. It then drops the rows already linked to every
 * router. Row selection enables the dialog's save button. handleAction saves each selected row
 * once per router and records a console event listing the created pairs.
 */
package com.norsator.symmetric.console.impl;

import com.norsator.symmetric.console.model.ConsoleEvent;
import com.norsator.symmetric.console.ui.common.ConsoleController;
import com.norsator.symmetric.console.ui.common.Refreshable2;
import com.vaadin.flow.component.checkbox.Checkbox;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.select.Select;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.data.binder.Binder;
import com.vaadin.flow.data.provider.Query;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.model.FileConflictStrategy;
import org.norsator.symmetric.model.FileTrigger;
import org.norsator.symmetric.model.FileTriggerRouter;
import org.norsator.symmetric.model.Router;
import org.norsator.symmetric.service.IFileSyncService;
import org.norsator.vaadin.ui.common.ColumnVisibilityToggler;
import org.norsator.vaadin.ui.common.CommonUiUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ChooseFileTriggersByRouterPanel extends VerticalLayout implements ActionHandler {
	
	private static final long serialVersionUID = 1L;
	
	protected final Logger logger = LoggerFactory.getLogger(getClass());
	
	private final Grid<FileTriggerRouter> grid;
	
	/**
	 * Routers every selected trigger is linked to on save; the constructor reads the first entry,
	 * so the list must not be empty.
	 */
	private final List<Router> routers;
	
	private ConsoleController controller;

// =========================================================
// Constructor
// =========================================================

	public ChooseFileTriggersByRouterPanel(
			ConsoleController controller,
			FileRoutingEditPanel.FileTriggerRouterAutoCreateDialog window,
			List<Router> routers) {
		this.setSizeFull();
		
		this.routers = routers;
		
		this.controller = controller;
		
        // Save stays off until the selection listener further down sees at least one selected row.
        window.setSaveEnabled(false);
        
        final ColumnVisibilityToggler columnVisibilityToggler = new ColumnVisibilityToggler();
        add(columnVisibilityToggler);
        setHorizontalComponentAlignment(Alignment.END, columnVisibilityToggler);
        
        grid = new Grid<>();
        grid.setColumnReorderingAllowed(true);
        grid.setSelectionMode(Grid.SelectionMode.MULTI);
        grid.setHeight("91px");
        grid.setWidthFull();
        // Clicking a row selects only that row
        grid.addItemClickListener(event ->
        {
        	// A click that reports no column leaves the current multi-selection as it is; any
        	// other click replaces it with the clicked row.
        	if (event.getColumn() != null) {
	        	grid.deselectAll();
	        	grid.select(event.getItem());
        	}
    	});
        
        // The binder ties the editor fields below to the row being edited, so edits change the
        // same objects that handleAction later saves.
        Binder<FileTriggerRouter> binder = new Binder<>(FileTriggerRouter.class);
        grid.getEditor().setBinder(binder);

        columnVisibilityToggler.addColumn(grid.addColumn(FileTriggerRouter::getTriggerId).setHeader(controller.getMessage("File Trigger Id")), controller.getMessage("File Trigger Id"));
        
        TextField targetBaseDirectory = new TextField();
        targetBaseDirectory.setWidth("20em");
        
        binder.forField(targetBaseDirectory).bind(FileTriggerRouter::getTargetBaseDir, FileTriggerRouter::setTargetBaseDir);
        columnVisibilityToggler.addColumn(grid.addColumn(FileTriggerRouter::getTargetBaseDir).setEditorComponent(targetBaseDirectory).setHeader(controller.getMessage("Target Base Directory")), controller.getMessage("Target Base Directory"));
        
        Checkbox enabledBox = new Checkbox();
        binder.forField(enabledBox).bind(FileTriggerRouter::isEnabled, FileTriggerRouter::setEnabled);
        // Hidden at first; the toggler lets the user show it.
        columnVisibilityToggler.addColumn(grid.addColumn(FileTriggerRouter::isEnabled).setEditorComponent(enabledBox).setHeader(controller.getMessage("Enabled")), controller.getMessage("Enabled")).setVisible(false);
        
        Checkbox initialLoadEnabled = new Checkbox();
        binder.forField(initialLoadEnabled).bind(FileTriggerRouter::isInitialLoadEnabled, FileTriggerRouter::setInitialLoadEnabled);
        columnVisibilityToggler.addColumn(grid.addColumn(FileTriggerRouter::isInitialLoadEnabled).setEditorComponent(initialLoadEnabled).setHeader(controller.getMessage("Initial Load Enabled")), controller.getMessage("Initial Load Enabled")).setVisible(false);

        Select<FileConflictStrategy> conflictStrategySelect = new Select<>(FileConflictStrategy.values());
        // Without an empty choice, an edited row always keeps a conflict strategy.
        conflictStrategySelect.setEmptySelectionAllowed(false);
        binder.forField(conflictStrategySelect).bind(FileTriggerRouter::getConflictStrategy, FileTriggerRouter::setConflictStrategy);
        columnVisibilityToggler.addColumn(grid.addColumn(FileTriggerRouter::getConflictStrategy).setEditorComponent(conflictStrategySelect).setHeader(controller.getMessage("Conflict Strategy")), controller.getMessage("Conflict Strategy")).setVisible(false);
        
        for (Grid.Column<FileTriggerRouter> c : grid.getColumns()) {
            c.setResizable(true);
        }

        CommonUiUtils.configureEditor(grid);
        
        // Enables save when one or more rows are selected and disables it when the selection
        // becomes empty.
        grid.addSelectionListener(event -> window.setSaveEnabled(!event.getAllSelectedItems().isEmpty()));
        
        ISymmetricEngine symmetricEngine = controller.getSymmetricEngine();
        IFileSyncService fileSyncService = symmetricEngine.getFileSyncService();
        List<FileTrigger> fileTriggers = fileSyncService.getFileTriggers();
        
        List<FileTriggerRouter> fileTriggerRouters = new ArrayList<>();
        for( FileTrigger fileTrigger : fileTriggers ) {
        	    // Each trigger is matched against the first router only. If that link already
        	    // exists, the stored object becomes the row; otherwise a new row is made, enabled,
        	    // with initial load on and an empty target base directory.
        	    Router router = routers.get(0);
        	
            	FileTriggerRouter fileTriggerRouter = fileSyncService.getFileTriggerRouter( fileTrigger.getTriggerId(), router.getRouterId(), true);
            	if (fileTriggerRouter == null) {
            		fileTriggerRouter = new FileTriggerRouter();

	                fileTriggerRouter.setFileTrigger(fileTrigger);
	                fileTriggerRouter.setEnabled(true);
	                fileTriggerRouter.setInitialLoadEnabled(true);
	                fileTriggerRouter.setTargetBaseDir("");
            	}
            	fileTriggerRouters.add(fileTriggerRouter);
        }

        // Keep only file triggers that are not yet routed to every selected router
        List<FileTriggerRouter> filteredFileTriggerRouters = new ArrayList<>();
        for (FileTriggerRouter fileTriggerRouter : fileTriggerRouters) {
        	// The row is kept if any router has no link yet. With routers A and B, a trigger
        	// linked only to A is kept, and a trigger linked to both is dropped.
        	boolean filteredOut = true;
        	for (Router router : routers) {
	        	FileTriggerRouter existingFileTriggerRouter = fileSyncService.getFileTriggerRouter( fileTriggerRouter.getTriggerId(), router.getRouterId(), true);
	        	if (existingFileTriggerRouter == null) {
	        		filteredOut = false;
	        	}
        	}

        	if (!filteredOut) {
        		filteredFileTriggerRouters.add(fileTriggerRouter);
        	}
        }
        
        grid.setItems(filteredFileTriggerRouters);

        add(grid);
	}

	// =========================================================
	// Public Methods
	// =========================================================

	@Override
	public void handleAction(Refreshable2 panel) {
		ISymmetricEngine symmetricEngine = controller.getSymmetricEngine();
        IFileSyncService fileSyncService = symmetricEngine.getFileSyncService();
        
        String createdFileTriggerRouters = "";
    	// Walks every row in the grid's data provider, not just the visible ones, and saves only
    	// the rows that are also selected.
    	for (FileTriggerRouter fileTriggerRouter : (List<FileTriggerRouter>) grid.getDataProvider().fetch(new Query()).collect(Collectors.toList())) {
    		for (Router router : routers) {
	    		if (grid.getSelectedItems().contains(fileTriggerRouter)) {
	    			// The same row object is given each router in turn and saved each time, so
	    			// after the loop it holds the last router in the list.
	    			fileTriggerRouter.setRouter(router);
	    			fileSyncService.saveFileTriggerRouter(fileTriggerRouter);
	    			// Builds a comma-separated list of triggerId:routerId pairs. For trigger t1
	    			// and routers r1 and r2, the list becomes "t1:r1, t1:r2".
	    			if (createdFileTriggerRouters.equals("")) {
	    				createdFileTriggerRouters = fileTriggerRouter.getTriggerId() + ":" + fileTriggerRouter.getRouterId();
	    			} else {
	    				createdFileTriggerRouters = createdFileTriggerRouters + ", " + fileTriggerRouter.getTriggerId() + ":" + fileTriggerRouter.getRouterId();
	    			}
	    		}
    		}
    	}
    	
    	// An event is written only when at least one link was saved; the node id fills both node
    	// fields.
    	if (!createdFileTriggerRouters.equals("")) {
	        String nodeId = controller.getSymmetricEngine().getNodeId();
	        controller.getConsoleEventService()
	            .addEvent(
	            		new ConsoleEvent(controller.getConsoleUser().getUserId(), 
	            				"File Routing Created",
	            				nodeId, nodeId, null, createdFileTriggerRouters));
    	}
	}

	// =========================================================
	// Getters and Setters
	// =========================================================

	public Grid<FileTriggerRouter> getGrid() {
		// Gives callers the grid, with its rows and current selection.
		return grid;
	}

}
