/*
 * Shows which of the current node's tables are set up for change capture, and lets the user
 * refresh, reconfigure, inactivate or view the source of the capture triggers. init builds the
 * toolbar, grid and footer once. refreshGrid merges the node's triggers with their active and
 * last-error histories, sorts and filters the rows, and puts back the selection. onRefresh calls
 * refreshGrid only when the identity node changes. refreshGrid reads the widgets that init
 * creates, so init must run first; refreshGrid also fills triggerMap and onRefresh sets logBased,
 * and the capture columns read both when they render.
 */
package com.norsator.symmetric.console.ui.screen.manage;

import com.norsator.symmetric.console.model.ConsoleEvent;
import com.norsator.symmetric.console.ui.common.ITitled;
import com.norsator.symmetric.console.ui.common.IUIController;
import com.norsator.symmetric.console.ui.common.IView;
import com.norsator.symmetric.console.ui.common.Icons;
import com.norsator.symmetric.console.ui.common.InProgressNoHangupDialog;
import com.norsator.symmetric.console.ui.common.SyncTriggersWorker;
import com.norsator.symmetric.console.ui.common.UIVerticalLayout;
import com.norsator.symmetric.console.ui.common.UiUtils;
import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.HasValue;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.checkbox.Checkbox;
import com.vaadin.flow.component.confirmdialog.ConfirmDialog;
import com.vaadin.flow.component.contextmenu.ContextMenu;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.grid.ItemClickEvent;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.icon.Icon;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.orderedlayout.FlexComponent;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.page.Page;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.data.provider.Query;
import com.vaadin.flow.data.renderer.ComponentRenderer;
import com.vaadin.flow.data.selection.SelectionListener;
import com.vaadin.flow.data.value.ValueChangeMode;
import com.vaadin.flow.function.SerializableFunction;
import com.vaadin.flow.function.ValueProvider;

import de.f0rce.ace.AceEditor;
import de.f0rce.ace.enums.AceMode;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.norsator.db.model.Table;
import org.norsator.db.platform.IDdlReader;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.model.Node;
import org.norsator.symmetric.model.Trigger;
import org.norsator.symmetric.model.TriggerHistory;
import org.norsator.symmetric.service.ITriggerRouterService;
import org.norsator.vaadin.ui.common.ColumnVisibilityToggler;
import org.norsator.vaadin.ui.common.CommonUiUtils;
import org.norsator.vaadin.ui.common.Label;
import org.norsator.vaadin.ui.common.ResizableDialog;
import org.norsator.vaadin.ui.common.TabbedApplicationPanel;

public class TableCapturePanel extends UIVerticalLayout implements IView, ITitled {

    private static final long serialVersionUID = 1L;

    /**
     * Stays null until init runs, so it also serves as the flag that the layout has already been
     * built.
     */
    private Grid<TriggerHistory> grid;

    /**
     * Maps trigger id to trigger for the current node; refreshGrid rebuilds it on each call and
     * the Insert/Update/Delete capture columns look triggers up in it.
     */
    private Map<String,Trigger> triggerMap = new HashMap<String,Trigger>();

    private Checkbox showSymTablesBox;
    
    private TextField filterField;
    
    /**
     * Identity node id seen by the last refreshGrid; onRefresh compares against it to skip
     * reloading when the node has not changed.
     */
    private String lastNodeDisplayed;
    
    private Button reconfigureButton;
    
    private Button inactivateButton;
    
    private Button viewTextButton;
    
    private Span displaySpan;
    
    /**
     * Set from the start.log.miner.job parameter in onRefresh; when true the capture columns can
     * show "Active" instead of trigger names, and View Text stays disabled.
     */
    private boolean logBased;

    
    public TableCapturePanel(IUIController controller) {
        super(controller, null, "Below is a list of tables that are expected"
                + " to be set up for capture on this node.  If the table capture"
                + " is missing or could not be set up there will be an indication.  ");
    }

    @Override
    public void init() {
        // Repeated init calls return without adding a second toolbar and grid.
        if (grid == null) {
        	HorizontalLayout layout = new HorizontalLayout();
        	layout.setSpacing(true);
            content.add(layout);

            Button refreshButton = UiUtils.createIconButton(Icons.REFRESH);
            refreshButton.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable)e -> refreshGrid(true));
            layout.add(refreshButton);
            
            Button reconfigureAllButton = new Button(controller.getMessage("Reconfigure All"));
            reconfigureAllButton.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable)e -> new ConfirmReconfigureDialog(null).open());
            // The write privilege decides whether the button is enabled, and the read privilege
            // below decides whether it is shown at all, so a read-only role sees a disabled button
            // whose tooltip names the role.
            if (controller.getConsoleUser().hasPrivilegeWrite("Rebuild all Triggers")) {
				reconfigureAllButton.setEnabled(true);
				reconfigureAllButton.getElement().removeAttribute("title");
            } else {
				reconfigureAllButton.setEnabled(false);
				reconfigureAllButton.getElement().setAttribute("title", String.format("Your role '%s' does not have the privileges needed for this action.", controller.getConsoleUser().getRole()));
            }
            if (controller.getConsoleUser().hasPrivilegeRead("Rebuild Triggers")) {
            	layout.add(reconfigureAllButton);
            }
            
            // a vertical rule to separate reconfigure all from other buttons that are disabled in some cases
            Span separator = new Span();
            separator.setClassName("vrule");
            separator.setWidth(null);
            layout.add(separator);
            
            reconfigureButton = new Button(controller.getMessage("Reconfigure"));
            // Passes the live grid selection; the button is enabled only while that selection is
            // non-empty, so the dialog gets a set, whereas Reconfigure All passes null to mean
            // every table.
            reconfigureButton.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable)e -> new ConfirmReconfigureDialog(grid.getSelectedItems()).open());
            reconfigureButton.setEnabled(false);
            if (controller.getConsoleUser().hasPrivilegeRead("Rebuild Triggers")) {
            	layout.add(reconfigureButton);
            }
            
            inactivateButton = new Button(controller.getMessage("Inactivate"));
            inactivateButton.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable)e -> inactivate());
            inactivateButton.setEnabled(false);
            if (controller.getConsoleUser().hasPrivilegeRead("Drop Triggers")) {
            	layout.add(inactivateButton);
            }
            
            viewTextButton = new Button(controller.getMessage("View Text"));
            // Takes only the first selected row, so with several rows selected just one row's
            // trigger text is shown; the selection listener enables this button only when
            // something is selected.
            viewTextButton.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable)e -> 
                 new TriggerTextDialog(grid.getSelectedItems().iterator().next()).open()	
            );
            viewTextButton.setEnabled(false);
            layout.add(viewTextButton);
            
            showSymTablesBox = new Checkbox(controller.getMessage("Show sym_ tables"));
            // Passing true keeps selected rows that still pass the new filter.
            showSymTablesBox.addValueChangeListener((HasValue.ValueChangeListener<HasValue.ValueChangeEvent<Boolean>> & Serializable)e -> refreshGrid(true));
            
            filterField = new TextField();
            filterField.setWidth("200px");
    		filterField.setPrefixComponent(new Icon(VaadinIcon.SEARCH));
    		filterField.setPlaceholder("Filter Table Capture");        
    		// LAZY mode with a 200 ms timeout fires the refresh only after typing pauses, instead
    		// of on every keystroke.
    		filterField.setValueChangeMode(ValueChangeMode.LAZY);
    		filterField.setValueChangeTimeout(200);
    		filterField.addValueChangeListener((HasValue.ValueChangeListener<HasValue.ValueChangeEvent<String>> & Serializable)e -> refreshGrid(true));
    		
    		// The expanding empty span pushes the checkbox, filter and column toggler to the right
    		// edge of the toolbar.
    		layout.addAndExpand(new Span());
    		layout.add(showSymTablesBox);
    		layout.setVerticalComponentAlignment(FlexComponent.Alignment.END, showSymTablesBox);
            layout.add(filterField);
            layout.setVerticalComponentAlignment(FlexComponent.Alignment.CENTER, filterField);
            
            ColumnVisibilityToggler columnVisibilityToggler = new ColumnVisibilityToggler();
            layout.add(columnVisibilityToggler);
            layout.setVerticalComponentAlignment(FlexComponent.Alignment.END, columnVisibilityToggler);
            
            grid = new Grid<>();
            grid.setSizeFull();
            // Rows with an error, or with no creation time, get a part name that marks them; the
            // placeholders that refreshGrid builds for missing captures carry an error message, so
            // they are always marked.
            grid.setPartNameGenerator((SerializableFunction<TriggerHistory, String> & Serializable) triggerHist -> {
            	if ((triggerHist.getErrorMessage() != null) || ((triggerHist.getCreateTime() == null))) {
            		return "v-grid-row-marked";
            	} else {
            		return null;
            	}         	
            });
            grid.setSelectionMode(Grid.SelectionMode.MULTI);
            grid.addSelectionListener((SelectionListener<Grid<TriggerHistory>, TriggerHistory> & Serializable) e -> {
            	// The buttons are assigned before the grid is created, so this guard only matters
            	// if the listener fires outside init's normal order.
            	if ((reconfigureButton != null) && (inactivateButton != null) && (viewTextButton != null)) {
					if (!grid.getSelectedItems().isEmpty()) {
						// Privileges are checked again on each selection change, so the enabled
						// state and tooltip follow the current user's role, as they do for
						// Reconfigure All.
						if (controller.getConsoleUser().hasPrivilegeWrite("Rebuild Triggers")) {
							reconfigureButton.setEnabled(true);
							reconfigureButton.getElement().removeAttribute("title");
						} else {
							reconfigureButton.setEnabled(false);
							reconfigureButton.getElement().setAttribute("title", String.format("Your role '%s' does not have the privileges needed for this action.", controller.getConsoleUser().getRole()));
						}
						if (controller.getConsoleUser().hasPrivilegeWrite("Drop Triggers")) {
							inactivateButton.setEnabled(true);
							inactivateButton.getElement().removeAttribute("title");
						} else {
							inactivateButton.setEnabled(false);
							inactivateButton.getElement().setAttribute("title", String.format("Your role '%s' does not have the privileges needed for this action.", controller.getConsoleUser().getRole()));
						}
						// In log-based mode there is no trigger text to show, so View Text stays
						// off even with rows selected.
						viewTextButton.setEnabled(!logBased);
					} else {
						reconfigureButton.setEnabled(false);
						inactivateButton.setEnabled(false);
						viewTextButton.setEnabled(false);
					}
            	}                
            });
            grid.addItemClickListener((ComponentEventListener<ItemClickEvent<TriggerHistory>> & Serializable)event -> {
                // A click that reports a column replaces the whole selection with the clicked row;
                // a click without a column leaves the multi-selection alone.
                if (event.getColumn() != null) {
	                grid.deselectAll();
	                grid.select(event.getItem());
                }
            });
            
            // Status column: an error shows a warning icon whose tooltip holds the message and
            // whose click opens a 400px menu with the full text; otherwise a green check. Its
            // empty key is how the sorting loop below leaves it unsortable.
            Grid.Column<TriggerHistory> column = grid.addColumn(new ComponentRenderer<>((SerializableFunction<TriggerHistory, Component> & Serializable)trigger -> {            	
            	if (trigger.getErrorMessage() != null) {
	            	Icon icon = new Icon(VaadinIcon.WARNING);
	            	icon.setClassName("mouse_pointer");
	            	icon.setTooltipText(trigger.getErrorMessage());
	            	
	            	ContextMenu menu = new ContextMenu(icon);
	            	menu.setOpenOnClick(true);            	
	            	Label label = new Label(trigger.getErrorMessage());
	            	label.setWidth("400px");
	            	menu.addComponent(label);          	
	            	return icon;
            	} else {
	            	Icon icon = new Icon(VaadinIcon.CHECK);
	            	icon.setColor("green");
	            	return icon;
            	}
            })).setKey("").setHeader("").setWidth("56px").setFlexGrow(0);   
            columnVisibilityToggler.addColumn(column, "");
            
            column = grid.addColumn((ValueProvider<TriggerHistory, Integer> & Serializable)triggerHist -> triggerHist.getTriggerHistoryId())
                .setHeader(controller.getMessage("Hist Id"));
            columnVisibilityToggler.addColumn(column, controller.getMessage("Hist Id"));

            column = grid.addColumn((ValueProvider<TriggerHistory, String> & Serializable)triggerHist -> triggerHist.getTriggerId())
                .setHeader(controller.getMessage("Capture Id"));
            columnVisibilityToggler.addColumn(column, controller.getMessage("Capture Id"));
                
            column = grid.addColumn((ValueProvider<TriggerHistory, String> & Serializable)triggerHist -> triggerHist.getSourceCatalogName())
            	.setKey("catalog").setHeader(controller.getMessage("Source Catalog"));
            columnVisibilityToggler.addColumn(column, controller.getMessage("Source Catalog"));
            // Catalog, schema, rebuild reason and error message start hidden; the user can show
            // them through the column visibility toggler.
            grid.getColumnByKey("catalog").setVisible(false);
            
            column = grid.addColumn((ValueProvider<TriggerHistory, String> & Serializable)triggerHist -> triggerHist.getSourceSchemaName())
                .setKey("schema").setHeader(controller.getMessage("Source Schema"));
            columnVisibilityToggler.addColumn(column, controller.getMessage("Source Schema"));
            grid.getColumnByKey("schema").setVisible(false);
                
            column = grid.addColumn((ValueProvider<TriggerHistory, String> & Serializable)triggerHist -> triggerHist.getSourceTableName())
                .setHeader(controller.getMessage("Source Table"));
            columnVisibilityToggler.addColumn(column, controller.getMessage("Source Table"));
            
            column = grid.addColumn((ValueProvider<TriggerHistory, String> & Serializable)triggerHist -> {            	
            	// Only real histories qualify: placeholders for missing captures get ids 0, -1, -2
            	// and so on from refreshGrid, so the id > 0 test excludes them. For example, in
            	// log-based mode a history with id 12, no error and a trigger that syncs inserts
            	// shows "Active"; otherwise the insert trigger name is shown.
            	if (logBased && (triggerHist.getTriggerHistoryId() > 0) && (triggerHist.getErrorMessage() == null)) {
            		Trigger trigger = triggerMap.get(triggerHist.getTriggerId());
            		if ((trigger != null) && trigger.isSyncOnInsert()) {
            			return controller.getMessage("Active");
            		}
            	}
            	return triggerHist.getNameForInsertTrigger();
            }).setHeader(controller.getMessage("Insert Capture"));
            columnVisibilityToggler.addColumn(column, controller.getMessage("Insert Capture"));

            column = grid.addColumn((ValueProvider<TriggerHistory, String> & Serializable)triggerHist -> {
            	// Same rule as the insert column, but it tests the trigger's sync-on-update flag.
            	if (logBased && (triggerHist.getTriggerHistoryId() > 0) && (triggerHist.getErrorMessage() == null)) {
            		Trigger trigger = triggerMap.get(triggerHist.getTriggerId());
            		if ((trigger != null) && trigger.isSyncOnUpdate()) {
            			return controller.getMessage("Active");
            		}
            	}
                return triggerHist.getNameForUpdateTrigger();
            }).setHeader(controller.getMessage("Update Capture"));
            columnVisibilityToggler.addColumn(column, controller.getMessage("Update Capture"));
                
            column = grid.addColumn((ValueProvider<TriggerHistory, String> & Serializable)triggerHist -> {
            	// Same rule again, using the sync-on-delete flag.
            	if (logBased && (triggerHist.getTriggerHistoryId() > 0) && (triggerHist.getErrorMessage() == null)) {
            		Trigger trigger = triggerMap.get(triggerHist.getTriggerId());
            		if ((trigger != null) && trigger.isSyncOnDelete()) {
            			return controller.getMessage("Active");
            		}
            	}
            	return triggerHist.getNameForDeleteTrigger();
            }).setHeader(controller.getMessage("Delete Capture"));
            columnVisibilityToggler.addColumn(column, controller.getMessage("Delete Capture"));

            column = grid.addColumn((ValueProvider<TriggerHistory, String> & Serializable)triggerHist -> triggerHist.getColumnNames())
                .setHeader(controller.getMessage("Column Names"));
            columnVisibilityToggler.addColumn(column, controller.getMessage("Column Names"));
            
            column = grid.addColumn((ValueProvider<TriggerHistory, String> & Serializable)triggerHist -> triggerHist.getLastTriggerBuildReason() != null ? triggerHist.getLastTriggerBuildReason().name(): null)
            	.setKey("lastRebuildReason").setHeader(controller.getMessage("Last Rebuild Reason"));
            columnVisibilityToggler.addColumn(column, controller.getMessage("Last Rebuild Reason"));
            grid.getColumnByKey("lastRebuildReason").setVisible(false);
            
            column = grid.addColumn((ValueProvider<TriggerHistory, String> & Serializable)triggerHist -> triggerHist.getErrorMessage())
            	.setKey("errorMessage").setHeader(controller.getMessage("Error Message"));
            columnVisibilityToggler.addColumn(column, controller.getMessage("Error Message"));
            grid.getColumnByKey("errorMessage").setVisible(false);
            
            // Shows the formatted date text but sorts on the underlying Date, so sorting is
            // chronological and not alphabetical.
            column = grid.addColumn((ValueProvider<TriggerHistory, String> & Serializable)triggerHist -> UiUtils.formatDate(controller, triggerHist.getCreateTime(), true))
                    .setHeader(controller.getMessage("Created"))
                    .setComparator((ValueProvider<TriggerHistory, Date> & Serializable)triggerHist -> triggerHist.getCreateTime());
            columnVisibilityToggler.addColumn(column, controller.getMessage("Created"));
            
            // Columns without an explicit key return null and become sortable; only the status
            // column, keyed "", is left unsortable.
            for (Grid.Column<TriggerHistory> col : grid.getColumns()) {
            	col.setResizable(true);
            	String key = col.getKey();
            	if (key == null || !key.equals("")) {
            		col.setSortable(true);
            	}
            }
            
            content.addAndExpand(grid);
            
            HorizontalLayout hlayout = new HorizontalLayout();
            content.add(hlayout);
            
            Button selectAllLink = UiUtils.createLinkButton(controller.getMessage("Select All"));
            hlayout.add(selectAllLink);
            selectAllLink.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable)e -> {
                // Fetches every row the grid currently holds, which is the filtered list, and
                // selects each one; rows hidden by the filter are not selected.
                for (TriggerHistory ev : grid.getDataProvider().fetch(new Query<>())
                        .collect(Collectors.toList())) {
                    grid.select(ev);
                }
            });
              
            Button selectNoneLink = UiUtils.createLinkButton(controller.getMessage("Select None"));
            hlayout.add(selectNoneLink);
            selectNoneLink.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable)e -> grid.deselectAll());

            hlayout.addAndExpand(new Span());
            
            hlayout.setWidth("99%");
            
            displaySpan = new Span();
            displaySpan.setSizeUndefined();
            hlayout.add(displaySpan);          
        }
    }

    @Override
    public String getTitleKey() {
        return "Table Capture";
    }

    @Override
    public void onRefresh(Object... params) {
        // A first call always reloads because lastNodeDisplayed starts null; later calls on the
        // same node do nothing, and the refresh button handles manual reloads. A null identity id
        // also skips the reload.
        String nodeId = controller.getSymmetricEngine().getNodeService().findIdentityNodeId();
        if (nodeId != null && !nodeId.equals(lastNodeDisplayed)) {
        	// logBased is read before refreshGrid so the capture columns render in the right mode.
        	logBased = controller.getSymmetricEngine().getParameterService().is("start.log.miner.job");
            refreshGrid(false);
        }
    }

    protected void refreshGrid(boolean maintainSelection) {
        ISymmetricEngine engine = controller.getSymmetricEngine();
        ITriggerRouterService triggerRouterService = engine.getTriggerRouterService();
        lastNodeDisplayed = controller.getSymmetricEngine().getNodeService().findIdentityNodeId();

        List<Trigger> triggers = triggerRouterService.getTriggersForCurrentNode(false);
        List<TriggerHistory> activeHistories = triggerRouterService.getActiveTriggerHistories();
        Map<String, TriggerHistory> lastErrorHistories = triggerRouterService.getLastErrorTriggerHistories();
        // Each trigger contributes its latest error history, its active histories, or a
        // placeholder; histories belonging to no current trigger are never shown.
        List<TriggerHistory> histories = new ArrayList<TriggerHistory>(triggers.size());
        triggerMap.clear();
        long ts = System.currentTimeMillis();
        int missingHistoryId = 0;
        for (Trigger trigger : triggers) {
            String triggerId = trigger.getTriggerId();
            List<TriggerHistory> triggerHistories = findInList(triggerId, activeHistories);
            TriggerHistory errorTriggerHistory = lastErrorHistories.get(triggerId);
            boolean hasError = false;
            // The error wins only if it is newer than every active history. For example, an error
            // created at t2 with one active history created at t1 < t2 gives hasError true and
            // shows the error row; if one active history was created after t2, it becomes false
            // and the active histories are shown. An error with no creation time counts as newer,
            // and an error with no active histories stays true.
            if (errorTriggerHistory != null) {
                hasError = true;
                for (TriggerHistory triggerHistory : triggerHistories) {
                    hasError &= errorTriggerHistory.getCreateTime() == null || errorTriggerHistory.getCreateTime()
                            .after(triggerHistory.getCreateTime());
                }
            }
            if (hasError) {
                histories.add(errorTriggerHistory);
            } else if (triggerHistories.size() > 0) {
                histories.addAll(triggerHistories);                
            } else {
                // A trigger with neither an error nor an active history gets a synthetic row with
                // a "Missing Table Capture" message. Ids count down from 0 so each placeholder
                // stays distinct and never collides with a real positive id.
                TriggerHistory triggerHistory = new TriggerHistory(trigger);
                triggerHistory.setTriggerHistoryId(missingHistoryId--);            
                triggerHistory.setErrorMessage(controller.getMessage("Missing Table Capture"));
                histories.add(triggerHistory);
            }
            triggerMap.put(triggerId, trigger);            
        }
        log.info("It took " + (System.currentTimeMillis() - ts) + "ms to select " + triggers.size() + " trigger histories");
        
        // Rows with errors come first, then rows with no creation time, then rows newest first.
        // For example, two error-free rows created at t1 < t2 sort as t2 then t1; two rows that
        // both have errors are ordered by creation time the same way.
        Collections.sort(histories, new Comparator<TriggerHistory>() {
            @Override
            public int compare(TriggerHistory o1, TriggerHistory o2) {
            	if (o1.getErrorMessage() == null && o2.getErrorMessage() != null) {
            		return 1;
            	} else if (o2.getErrorMessage() == null && o1.getErrorMessage() != null) {
            		return -1;
            	} else if (o2.getCreateTime() == null && o1.getCreateTime() != null) {
                    return 1;
                } else if (o2.getCreateTime() != null && o1.getCreateTime() == null) {
                    return -1; 
                } else if (o2.getCreateTime() == null && o1.getCreateTime() == null) {
                    return 0;
                } else {
                    return o1.getCreateTime().compareTo(o2.getCreateTime()) * -1;
                }
            }
        });

        List<TriggerHistory> filteredHistories = new ArrayList<TriggerHistory>();
        for (TriggerHistory triggerHistory : histories) {
            boolean shouldAdd = false;
	    // With the checkbox off, tables whose name starts with the configured table prefix plus
	    // "_" are dropped, ignoring case. For example, prefix "sym" hides "SYM_NODE". The filter
	    // text is applied in both branches; an empty filter keeps every remaining row.
	    if (!showSymTablesBox.getValue()) {
	    	if (!triggerHistory.getSourceTableName().toLowerCase().startsWith(controller.getSymmetricEngine().getParameterService().getTablePrefix().toLowerCase() + "_")) {
	    		if (!filterField.getValue().equals("")) {
	    	            shouldAdd = matchesFilter(filterField.getValue(), triggerHistory);
	    		} else {
	    			shouldAdd = true;
	    		}
	    	}    	
	    } else {
	    	if (!filterField.getValue().equals("")) {
	            shouldAdd = matchesFilter(filterField.getValue(), triggerHistory);
	    	} else {
	    		shouldAdd = true;
	    	}
	    }  
            if (shouldAdd) {
            	filteredHistories.add(triggerHistory);
            }            
        }
        // The selection is read before setItems because replacing the items resets the grid's
        // selection; afterwards only items still in the filtered list are selected again, matched
        // with contains.
        Set<TriggerHistory> selectedItems = grid.getSelectedItems();
        grid.setItems(filteredHistories);
        if (maintainSelection) {
    		for (TriggerHistory item : selectedItems) {
    			if (filteredHistories.contains(item)) {
    			    grid.select(item);
    			}
    		}
        }            
        // Counts what the grid now holds, which equals the filtered row count, not the number of
        // triggers on the node.
        displaySpan.setText(controller.getMessage("Rows Returned") + ": " + grid.getDataProvider().fetch(new Query<>()).count());
    }
    
    /**
     * A row matches if any one of the listed values passes CommonUiUtils.isFilteredOut: id as
     * text, ids, names, columns, or the formatted creation time. Error message and rebuild reason
     * are not searched.
     */
    protected boolean matchesFilter(String filterText, TriggerHistory triggerHistory) {            
        return !CommonUiUtils.isFilteredOut(String.valueOf(triggerHistory.getTriggerHistoryId()), filterText) ||
            !CommonUiUtils.isFilteredOut(triggerHistory.getTriggerId(), filterText) ||
            !CommonUiUtils.isFilteredOut(triggerHistory.getSourceCatalogName(), filterText) ||
            !CommonUiUtils.isFilteredOut(triggerHistory.getSourceSchemaName(), filterText) ||
            !CommonUiUtils.isFilteredOut(triggerHistory.getSourceTableName(), filterText) ||
            !CommonUiUtils.isFilteredOut(triggerHistory.getNameForInsertTrigger(), filterText) ||
            !CommonUiUtils.isFilteredOut(triggerHistory.getNameForUpdateTrigger(), filterText) ||
            !CommonUiUtils.isFilteredOut(triggerHistory.getNameForDeleteTrigger(), filterText) ||
            !CommonUiUtils.isFilteredOut(triggerHistory.getColumnNames(), filterText) ||
            !CommonUiUtils.isFilteredOut(UiUtils.formatDate(controller, triggerHistory.getCreateTime(), true), filterText); 
    }
    
    protected void inactivate() {
        // The selection is read when the dialog opens, so the confirm action acts on the rows
        // selected at that moment.
        Set<TriggerHistory> triggerHists = grid.getSelectedItems();
        String message = controller.getMessage("Do you want to inactivate capture for %s table(s)?", triggerHists.size());
    	new ConfirmDialog(controller.getMessage("Confirm"), message, controller.getMessage("Ok"), (ComponentEventListener<ConfirmDialog.ConfirmEvent> & Serializable)confirmEvent -> {
    	    ISymmetricEngine engine = controller.getSymmetricEngine();
    	    StringBuilder triggerIds = new StringBuilder();
    	    for (TriggerHistory triggerHist : triggerHists) {
    	    	// Triggers are dropped one history at a time; the ids are joined with commas for
    	    	// the audit event, for example "a,b" for two rows.
    	    	engine.getTriggerRouterService().dropTriggers(triggerHist);
    	        if (triggerIds.length() > 0) {
    	            triggerIds.append(",");
    	        }
    	        triggerIds.append(triggerHist.getTriggerId());
    	    }
    	    Node identity = controller.getSymmetricEngine().getNodeService().findIdentity();
    	    controller.getConsoleEventService().addEvent(
    	        new ConsoleEvent(controller.getConsoleUser().getUserId(), "Inactivate capture for table", identity.getNodeId(), 
    	            identity.getNodeId(), null, triggerIds.toString()));    
    	    // Passing false drops the selection, since the inactivated rows change state after the
    	    // drop.
    	    refreshGrid(false);
    	}, controller.getMessage("Cancel"), (ComponentEventListener<ConfirmDialog.CancelEvent> & Serializable)cancelEvent -> {
    	}).open();
    }

    /**
     * Linear scan that returns every active history with the given trigger id, or an empty list
     * when there is none; refreshGrid calls it once per trigger.
     */
    protected List<TriggerHistory> findInList(String triggerId, List<TriggerHistory> histories) {
        List<TriggerHistory> matching = new ArrayList<TriggerHistory>();
        for (TriggerHistory triggerHistory : histories) {
            if (triggerHistory.getTriggerId().equals(triggerId)) {
                matching.add(triggerHistory);
            }
        }
        return matching;
    }
    
    @Override
    public boolean onExit(Runnable exitClosure) {
        return true;
    }
    
    @Override
    public String getDocAnchor() {
        return "/doc/html/user-guide.html#_installed_triggers";
    }
    
    /**
     * A null triggerHists means reconfigure every table; a set means only those rows.
     */
    class ConfirmReconfigureDialog extends ConfirmDialog {

        private static final long serialVersionUID = 1L;
        
        Checkbox checkbox;
        TextField targetExternalField = new TextField();
        Set<TriggerHistory> triggerHists;
        
        public ConfirmReconfigureDialog(Set<TriggerHistory> triggerHists) {
            super();
            setHeader(message("Confirm Reconfigure Table Capture"));
            this.triggerHists = triggerHists;
            VerticalLayout layout = new VerticalLayout();
            layout.setMargin(false);
            layout.setSpacing(true);
            Span instructions = new Span();
            if (triggerHists != null) {
                instructions.setText(message("Do you want to reconfigure the selected %s table(s) for capture?", triggerHists.size()));
            } else {
                instructions.setText(message("Do you want to reconfigure all tables for capture?"));
            }
            checkbox = new Checkbox("Force reconfigure even if no changes are detected");
            layout.add(instructions, checkbox);           
            // The Target External ID field is added only for Reconfigure All, and only when the
            // cache manager reports that target external ids are in use; otherwise its value stays
            // empty.
            if (triggerHists == null && controller.getSymmetricEngine().getCacheManager().isUsingTargetExternalId(false)) {
                targetExternalField.setLabel("Target External ID");
                layout.add(targetExternalField);            
            }            
            setText(layout);
            setConfirmButton(message("Reconfigure"), (ComponentEventListener<ConfirmEvent> & Serializable)confirmEvent -> {
                reconfigure();
            });
            setCancelButton(message("Cancel"), (ComponentEventListener<CancelEvent> & Serializable)cancelEvent -> {
            }); 
        }

        /**
         * Runs SyncTriggersWorker inside a progress dialog, passing the UI, the selected histories
         * (null for all), the target external id text and the force flag. The last argument is
         * true when the selection covers every row the grid holds; for example, 5 rows shown and 5
         * selected gives true, even if the filter hides other tables.
         */
        protected void reconfigure() {
            InProgressNoHangupDialog<Object> dialog = new InProgressNoHangupDialog<Object>("Preparing Replication...",
                new SyncTriggersWorker(controller, grid.getUI().orElse(null), triggerHists, targetExternalField.getValue(), checkbox.getValue(), 
                					   (triggerHists != null && (triggerHists.size() == grid.getDataProvider().fetch(new Query<>()).count()))) {
                    @Override
                    public void doUI(Object data) {
                        // After the worker's own UI step, the grid is reloaded so rebuilt captures
                        // show their new state.
                        super.doUI(data);
                        refreshGrid(false);
                    }
                },
                controller);
            dialog.show();                       
        }
    }
    
    /**
     * Modal dialog with one read-only SQL tab per capture trigger it can find in the database.
     * Table metadata comes from the DDL reader, with the platform's table cache as a fallback.
     */
    class TriggerTextDialog extends ResizableDialog {

        private static final long serialVersionUID = 1L;        
        
        private IDdlReader reader;
        
        private Table table;
        
        private TabbedApplicationPanel tabs;
        
        public TriggerTextDialog(TriggerHistory triggerHistory) {
            super(controller.getMessage("View Text of '%s' Trigger", triggerHistory.getTriggerId()));
         
            reader = controller.getSymmetricEngine().getDatabasePlatform().getDdlReader();
            // Tables are read only for histories without an error, so error rows and
            // missing-capture placeholders get no tabs and fall through to the message branch.
            if (triggerHistory.getErrorMessage() == null) {
	            table = reader.readTable(triggerHistory.getSourceCatalogName(),
	                    triggerHistory.getSourceSchemaName(), triggerHistory.getSourceTableName());
	            if (table == null) {
	                table = controller.getSymmetricEngine().getDatabasePlatform().getTableFromCache(triggerHistory.getSourceTableName(), false);
	            }
            }
            setCloseOnEsc(true);
            setCloseOnOutsideClick(true);
            setModal(true);
            setResizable(true);
            tabs = new TabbedApplicationPanel();
            tabs.setHeight("100px");
            tabs.setWidthFull();
            if (table != null) {
            	addTabIfTriggerExists(triggerHistory.getNameForInsertTrigger(), "Insert");
            	addTabIfTriggerExists(triggerHistory.getNameForUpdateTrigger(), "Update");
            	addTabIfTriggerExists(triggerHistory.getNameForDeleteTrigger(), "Delete");
            }
            VerticalLayout layout = new VerticalLayout();            
            layout.getStyle().set("padding", "0");
            if (tabs.getTabCount() > 0) {
                layout.add(tabs);
                layout.expand(tabs);   
                // The size is set asynchronously once the browser reports its window. For example,
                // a window 1000px high and 1600px wide gives a dialog 700px high and 1000px wide.
                UI.getCurrent().getPage().retrieveExtendedClientDetails((Page.ExtendedClientDetailsReceiver & Serializable)details -> {
                    setHeight((details.getWindowInnerHeight() - 300) + "px");
                    setWidth((details.getWindowInnerWidth() - 600) + "px");              
                });            	
            } else {            	
                innerContent.getStyle().set("margin", "0");            	
                Span message = null; 
                // Error rows show their error text; error-free rows with no trigger found show a
                // generic message naming the trigger id.
                if (triggerHistory.getErrorMessage() != null) {
                	message = new Span(triggerHistory.getErrorMessage());
                } else {
                	message = new Span(controller.getMessage("There are no insert, update, or delete triggers associated with the id '%s'.", triggerHistory.getTriggerId()));               	
                }
                message.setWidth("360px");
                message.getStyle().set("margin", "0");
                layout.add(message);
                layout.expand(message);
                layout.setHorizontalComponentAlignment(com.vaadin.flow.component.orderedlayout.FlexComponent.Alignment.CENTER, message);
                setHeight("250px");
                setWidth("400px");
            }
            layout.setSizeFull();          
            add(layout);            
            buildButtonFooter(buildCloseButton());
        }
        
        /**
         * Null names are skipped, and a tab is added only when the DDL reader finds a trigger with
         * that name on the table, so a named trigger that does not exist in the database produces
         * no tab.
         */
        private void addTabIfTriggerExists(String triggerName, String triggerType) {
            if (triggerName != null) {
                org.norsator.db.model.Trigger trigger = reader.getTriggerFor(table, triggerName);
                if (trigger != null) {
                    AceEditor editor = UiUtils.createAceEditor();
                    editor.setMode(AceMode.sql);
                    editor.setReadOnly(true);
                    editor.setValue(trigger.getSource());
                    tabs.add(editor, triggerType, new Icon(VaadinIcon.CROSSHAIRS));
                }
            }            
        }
        
    }
}
