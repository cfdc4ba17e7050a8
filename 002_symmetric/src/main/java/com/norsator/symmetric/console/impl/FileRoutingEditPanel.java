/*
 * Provides the console screen for listing, searching and managing links between file triggers and
 * routers, plus a two-step dialog that creates such links in bulk. These overrides fill in the
 * shared CRUD panel: they supply the grid, its rows from the file sync service, the visible and
 * hidden columns, and the enable checks that gate each action on the console user's named
 * privileges. The inner dialog first shows a multi-select grid of file triggers or routers, chosen
 * by a radio group. Next hands that selection to a second-step component and rewires the Select
 * All and Select None buttons to that component's grid, and Previous rewires them back to the
 * first grid. Save delegates to the second-step component as an ActionHandler, then refreshes this
 * panel and closes the dialog.
 */
package com.norsator.symmetric.console.impl;

import com.vaadin.flow.component.AbstractField;
import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.HasValue;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.button.ButtonVariant;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.grid.ItemClickEvent;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.orderedlayout.FlexLayout;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.radiobutton.RadioButtonGroup;
import com.vaadin.flow.component.radiobutton.RadioGroupVariant;
import com.vaadin.flow.data.provider.Query;
import com.vaadin.flow.data.selection.SelectionListener;
import com.vaadin.flow.function.ValueProvider;
import com.vaadin.flow.shared.Registration;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.model.FileTrigger;
import org.norsator.symmetric.model.FileTriggerRouter;
import org.norsator.symmetric.model.Router;
import org.norsator.symmetric.service.IFileSyncService;
import org.norsator.symmetric.service.ITriggerRouterService;
import org.norsator.vaadin.ui.common.ResizableDialog;
import com.norsator.symmetric.console.ui.common.AbstractCrudPanel;
import com.norsator.symmetric.console.ui.common.ConsoleController;
import com.norsator.symmetric.console.ui.common.UiUtils;

/**
 * CRUD panel whose rows are FileTriggerRouter objects; every action check below reads privileges
 * from controller.getConsoleUser().
 */
public class FileRoutingEditPanel extends AbstractCrudPanel {
    
    private static final long serialVersionUID = 1L;
    
    /**
     * Set in buildMainTab and read by updateDisplaySpan, so buildMainTab has to run before any
     * display update.
     */
    private FileSyncUiHelper screen;
    private HorizontalLayout toolbar;

    public FileRoutingEditPanel(ConsoleController controller) {
        super("Table routing will link triggers and routers.", controller);
    }
    
    @Override
    protected Component buildMainTab() {
        // Relies on the base tab being a VerticalLayout; the warning toolbar is inserted at index
        // 1, right after the base layout's first child.
        VerticalLayout layout = (VerticalLayout) super.buildMainTab();
        screen = new FileSyncUiHelper(controller);
        toolbar = screen.createWarningLayout();
        // Write privilege on File Sync Control decides whether the toolbar is usable, while read
        // privilege below decides whether it is shown at all, so a read-only user sees it
        // disabled.
        if(controller.getConsoleUser().hasPrivilegeWrite("File Sync Control")) {
            toolbar.setEnabled(true);
        } else {
            toolbar.setEnabled(false);
        }
        if(controller.getConsoleUser().hasPrivilegeRead("File Sync Control")) {
            layout.addComponentAtIndex(1, toolbar);
        }
        return layout;
    }

    @Override
    public String getNewTitle() {
        return "New File Router";
    }

    @Override
    public String getEditTitle() {
        // Contains a %s placeholder for the item being edited.
        return "Edit '%s' File Routing";
    }

    @Override
    public String getTitleKey() {
        return "File Routing";
    }

    /**
     * Joins each part's toString with a colon and uses an empty string for a missing part; a
     * trigger whose toString is T1 with no router gives "T1:".
     */
    protected String formatTriggerRouter(FileTriggerRouter item) {
        FileTrigger fileTrigger = item.getFileTrigger();
        Router router = item.getRouter();
        return (fileTrigger != null ? fileTrigger.toString() : "") + ":"
                + (router != null ? router.toString() : "");
    }

    @Override
    protected boolean isDeleteEnabled(StringBuilder tooltip) {
        // Delete needs both a selection and write on Create/Edit/Delete Files; with nothing
        // selected it returns false and leaves the tooltip empty.
        if (!grid.getSelectedItems().isEmpty()) {
            if (controller.getConsoleUser().hasPrivilegeWrite("Create/Edit/Delete Files")) {
                return true;
            } else {
                // A null role is shown as 'unknown' in the tooltip text.
                String consoleRoleId = "unknown";
                if (controller.getConsoleUser().getRole() != null) {
                    consoleRoleId = controller.getConsoleUser().getRole();
                }
                tooltip.append(String.format("Your role '%s' does not have the privileges needed for this action.", consoleRoleId));
                return false;
            }            
        }
        return false;
    }

    @Override
    protected boolean isNewEnabled(StringBuilder tooltip) {
        // New and Edit follow the same rule: write on Create/Edit/Delete Files, otherwise false
        // plus a tooltip naming the role.
        if (controller.getConsoleUser().hasPrivilegeWrite("Create/Edit/Delete Files")) {
            return true;
        }
        String consoleRoleId = "unknown";
        if (controller.getConsoleUser().getRole() != null) {
            consoleRoleId = controller.getConsoleUser().getRole();
        }
        tooltip.append(String.format("Your role '%s' does not have the privileges needed for this action.", consoleRoleId));
        return false;
    }

    @Override
    protected boolean isEditEnabled(StringBuilder tooltip) {
        // Unlike delete, this does not look at the grid selection.
        if (controller.getConsoleUser().hasPrivilegeWrite("Create/Edit/Delete Files")) {
            return true;
        }
        String consoleRoleId = "unknown";
        if (controller.getConsoleUser().getRole() != null) {
            consoleRoleId = controller.getConsoleUser().getRole();
        }
        tooltip.append(String.format("Your role '%s' does not have the privileges needed for this action.", consoleRoleId));
        return false;
    }
    
    @Override
    protected boolean gridCanBeModified() {
        // Returns false only when the user lacks read on all three file privileges; read on any
        // one of them is enough.
        if (!controller.getConsoleUser().hasPrivilegeRead("Create/Edit/Delete Files")
                && !controller.getConsoleUser().hasPrivilegeRead("File Sync Control")
                && !controller.getConsoleUser().hasPrivilegeRead("Auto Create Files")) {
            return false;
        } 
        return true;
    }

    @Override
    protected AbstractEditForm<FileTriggerRouter> createForm(boolean newItemFlag) {
        // Hands the form the current grid selection together with the flag saying whether a new
        // item is being created.
        return new FileTriggerRouterEditForm(controller, grid.getSelectedItems(), newItemFlag);
    }

    @Override
    protected void initGrid() {
        // Building the grid from the bean class makes Vaadin create a column for each bean
        // property, keyed by property name; hideColumns relies on those keys.
        grid = new Grid(FileTriggerRouter.class);
    }

    @Override
    protected void fillGrid(Grid grid) {
        
        IFileSyncService fileSyncService = controller.getSymmetricEngine().getFileSyncService();

        // On a search the previous list is emptied in place and refilled; with a blank search it
        // is replaced outright below.
        if (itemList != null) {
            itemList.clear();
        }

        // Search is a case-insensitive substring match on trigger id, router id, source base dir
        // and target base dir; for example "docs" matches a target base dir "/data/Docs" because
        // both sides are lower-cased first.
        if (!StringUtils.isBlank(searchField.getValue())) {
            List<FileTriggerRouter> allFileTriggerRouters = fileSyncService
                    .getFileTriggerRouters(true);
            String searchVal = searchField.getValue().toLowerCase();
            for (FileTriggerRouter fileTriggerRouter : allFileTriggerRouters) {
                if (fileTriggerRouter.getTriggerId().toLowerCase().contains(searchVal) ||
                        fileTriggerRouter.getRouterId().toLowerCase().contains(searchVal) ||
                        fileTriggerRouter.getFileTrigger().getBaseDir().toLowerCase().contains(searchVal) ||
                        fileTriggerRouter.getTargetBaseDir().toLowerCase().contains(searchVal)) {
                    itemList.add(fileTriggerRouter);
                }
            }
        } else {
            // No search text: the grid shows every file trigger router the service returns.
            itemList = fileSyncService.getFileTriggerRouters(true);
        }
        grid.setItems(itemList);
    }
    
    @Override
    protected Map<String, String> getVisibleGridColumns() {
        // LinkedHashMap keeps insertion order, so the columns appear in this order; dotted keys
        // reach nested properties of the linked trigger and router.
        Map<String, String> visible = new LinkedHashMap<>();
        visible.put("fileTrigger.triggerId", "TriggerID");
        visible.put("router.routerId", "RouterID");
        visible.put("fileTrigger.baseDir", "Source Base Dir");
        visible.put("targetBaseDir", "Target Base Dir");
        visible.put("conflictStrategy", "Conflict Strategy");
        visible.put("initialLoadEnabled", "Initial Load Enabled");
        visible.put("enabled", "Enabled");
        return visible;
    }
    
    @Override
    protected void updateDisplaySpan() {
        // Re-evaluates the warning toolbar each time the base panel refreshes its display.
        super.updateDisplaySpan();
        screen.updateWarningVisibility(toolbar);
    }

    @Override
    protected void addButtonsLeft(FlexLayout buttonLayout) {
    	
    	// Each click opens a new dialog, so no selection or step state carries over between runs.
    	Button autoCreateButton = new Button(controller.getMessage("Auto Create..."));
    	autoCreateButton.getStyle().set("margin", "4px");
    	autoCreateButton.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable)
                evt -> {
        	FileTriggerRouterAutoCreateDialog autoCreateWindow = new FileTriggerRouterAutoCreateDialog();
        	autoCreateWindow.showAtSize(0.6);});
        	
    	// As with the toolbar, write enables the button and read decides whether it is added at
    	// all; when disabled, the title attribute gives a hover tooltip naming the role.
    	if(controller.getConsoleUser().hasPrivilegeWrite("Auto Create Files")) {
        	autoCreateButton.setEnabled(true);
        } else {
            autoCreateButton.getElement().setAttribute("title", String.format("Your role '%s' does not have the privileges needed for this action.", controller.getConsoleUser().getRole()));
            autoCreateButton.setEnabled(false);
        }
    	if(controller.getConsoleUser().hasPrivilegeRead("Auto Create Files")) {
        	buttonLayout.add(autoCreateButton);
        }
    }

    @Override
    protected String getKeyColumn() {
        return "fileTrigger.triggerId";
    }

    @Override
    protected String[] getFilterColumns() {
        return new String[] { 
            "fileTrigger.triggerId", 
            "router.routerId", 
            "fileTrigger.baseDir",
            "targetBaseDir"};
    }

    @Override
    protected void hideColumns() {
        // These keys are bean property names that must exist on FileTriggerRouter, since
        // getColumnByKey returns null for an unknown key.
        grid.getColumnByKey("lastUpdateTime").setVisible(false);
        grid.getColumnByKey("lastUpdateBy").setVisible(false);
        grid.getColumnByKey("createTime").setVisible(false);
    }

    @Override
    public String getDocAnchor() {
        return "/doc/html/user-guide.html#_file_routing";
    }

    @Override
    protected String getId(Object o) {
        // A row's id is the "trigger:router" string from formatTriggerRouter.
        return formatTriggerRouter((FileTriggerRouter) o);
    }
    
    /**
     * Two-step wizard: step one picks file triggers or routers in selectionGrid, step two shows a
     * component that pairs them with the other side and performs the save.
     */
    class FileTriggerRouterAutoCreateDialog extends ResizableDialog {
        private static final long serialVersionUID = 1L;
        /**
         * Replaced by each rebuildGrid call; listeners reach it through this field, so they always
         * act on the current grid.
         */
        Grid<Object> selectionGrid;
        RadioButtonGroup<String> sourceTypeGroup;
        VerticalLayout contentLayout;
        Button selectAllButton;
        Button selectNoneButton;
        Button nextButton = new Button("Next");
        Button previousButton = new Button("Previous");
        Button saveButton = new Button("Save");
        public static final String TRIGGERS_LABEL = "Triggers";
        public static final String ROUTERS_LABEL = "Routers";
        Span messageSpan = new Span();
        /**
         * Ids chosen on step one, kept so that Previous can reselect them when rebuildGrid runs;
         * cleared whenever the source type changes.
         */
        Set<String> selectedIds = new HashSet<String>();
        /**
         * Listeners are stored together with their registrations so each step can remove one and
         * add its replacement; every swap removes before adding, so only one of each is registered
         * at a time.
         */
        ComponentEventListener<ClickEvent<Button>> selectNoneListener;
        Registration selectNoneRegistration;
        ComponentEventListener<ClickEvent<Button>> selectAllListener;
        Registration selectAllRegistration; 

        public FileTriggerRouterAutoCreateDialog() {
            super("Auto Create File Routing");
            contentLayout = new VerticalLayout();
            contentLayout.setSizeFull();
            innerContent.getStyle().set("margin", "16px 0 0 0");
            innerContent.add(messageSpan);
            
            sourceTypeGroup = new RadioButtonGroup<String>();
            sourceTypeGroup.addThemeVariants(RadioGroupVariant.LUMO_VERTICAL);
            sourceTypeGroup.setItems(TRIGGERS_LABEL, ROUTERS_LABEL);
            // Triggers is the default, so the first rebuildGrid has a value to branch on.
            sourceTypeGroup.setValue(TRIGGERS_LABEL);
            sourceTypeGroup.addValueChangeListener((HasValue.ValueChangeListener<AbstractField.ComponentValueChangeEvent<RadioButtonGroup<String>, String>> & Serializable)
                    evt -> {
                        // Changing source type drops earlier choices, because ids of one kind do
                        // not match rows of the other grid.
                        selectedIds.clear();
                        rebuildGrid();
                    });

            selectAllButton = UiUtils.createLinkButton(controller.getMessage("Select All"));
            // Fetches every item from the grid's data provider with an unbounded query and selects
            // them one by one.
            selectAllListener = (ComponentEventListener<ClickEvent<Button>> & Serializable) evt -> {
                List<Object> items = selectionGrid.getDataProvider().fetch(new Query<>())
                        .collect(Collectors.toList());
                for (Object i : items) {
                    selectionGrid.select(i);
                }
            };
            selectAllRegistration = selectAllButton.addClickListener(selectAllListener);

            selectNoneButton = UiUtils.createLinkButton(controller.getMessage("Select None"));
            selectNoneListener = (ComponentEventListener<ClickEvent<Button>> & Serializable) evt -> selectionGrid
                    .deselectAll();
            selectNoneRegistration = selectNoneButton.addClickListener(selectNoneListener);

            // Starts on step one: there is nothing to go back to, and Save is shown only on step
            // two.
            previousButton.setEnabled(false);
            saveButton.setVisible(false);
            nextButton.addThemeVariants(ButtonVariant.LUMO_PRIMARY);
            saveButton.addThemeVariants(ButtonVariant.LUMO_PRIMARY);
            rebuildGrid();
            nextButton.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) 
                    evt -> onNextClicked(evt));
            // Back to step one: swaps both select listeners back to ones acting on selectionGrid,
            // restores the step-one buttons and radio group, and rebuilds the grid, which
            // reselects the ids that onNextClicked stored.
            previousButton.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) evt -> {
            	selectNoneRegistration.remove();
            	selectAllRegistration.remove();
            	selectAllListener = (ComponentEventListener<ClickEvent<Button>> & Serializable) e -> {
                    List<Object> items = selectionGrid.getDataProvider().fetch(new Query<>())
                            .collect(Collectors.toList());
                    for (Object i : items) {
                        selectionGrid.select(i);
                    }
                };
                selectAllRegistration = selectAllButton.addClickListener(selectAllListener);
            	selectNoneListener = (ComponentEventListener<ClickEvent<Button>> & Serializable) e -> selectionGrid
                            .deselectAll();
                selectNoneRegistration = selectNoneButton.addClickListener(selectNoneListener);
                previousButton.setEnabled(false);
                nextButton.setVisible(true);
                saveButton.setVisible(false);
                sourceTypeGroup.setVisible(true);
                rebuildGrid();
            });
            saveButton.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) 
                    evt -> onSaveClicked(evt));
            Button cancelButton = new Button("Cancel");
            cancelButton.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable)
                    evt -> close());
            innerContent.add(sourceTypeGroup, contentLayout);
            // Lets the grid area take the remaining height of the dialog.
            innerContent.expand(contentLayout);

            HorizontalLayout buttonLayout = new HorizontalLayout();
            buttonLayout.setSpacing(true);
            buttonLayout.setWidthFull();
            innerContent.add(buttonLayout);

            buttonLayout.add(selectAllButton, selectNoneButton);
            // An expanding empty span pushes Cancel, Previous, Next and Save to the right edge.
            buttonLayout.addAndExpand(new Span());
            buttonLayout.add(cancelButton, previousButton, nextButton, saveButton);
        }

        protected void updateNextState() {
        	// Next is enabled only when at least one row is selected; it is also made visible
        	// again.
        	nextButton.setEnabled(!selectionGrid.getSelectedItems().isEmpty());
        	nextButton.setVisible(true);
        }

        public void setSaveEnabled(boolean enabled) {
            saveButton.setEnabled(enabled);
        }

        protected void rebuildGrid() {
            
            // A new grid each time starts with no columns, items or listeners; the old one is
            // swapped out of contentLayout at the end.
            selectionGrid = new Grid();
            selectionGrid.setHeight("91px");
            selectionGrid.setWidthFull();
            selectionGrid.setSelectionMode(Grid.SelectionMode.MULTI);
            // A click whose event carries a column replaces the whole selection with that single
            // row; clicks without a column leave the selection as it is.
            selectionGrid.addItemClickListener((ComponentEventListener<ItemClickEvent<Object>> & Serializable) evt -> {
                if (evt.getColumn() != null) {
                    selectionGrid.deselectAll();
                    selectionGrid.select(evt.getItem());
                }
            });
            selectionGrid.addSelectionListener((SelectionListener<Grid<Object>, Object> & Serializable) e -> {
                updateNextState();
            });
            
            ISymmetricEngine symmetricEngine = controller.getSymmetricEngine();
            IFileSyncService fileSyncService = symmetricEngine.getFileSyncService();

            if (sourceTypeGroup.getValue().equals(TRIGGERS_LABEL)) {
                messageSpan.setText("Please choose the File Triggers for which you would like to link Routers.");
                selectionGrid.addColumn((ValueProvider<Object, String> & Serializable) fileTrigger -> 
                			((FileTrigger) fileTrigger).getTriggerId())
                        .setHeader(controller.getMessage("File Trigger Id"));
                List<FileTrigger> allTriggers = fileSyncService.getFileTriggers();
                // Items are set as a plain Object array, so the column and onNextClicked cast rows
                // back to FileTrigger.
                selectionGrid.setItems(allTriggers.toArray());
                // Reselects triggers whose id is in selectedIds, which is non-empty only after
                // coming back with Previous.
                for (FileTrigger trigger : allTriggers) {
                    if (selectedIds.size() > 0) {
                        for (String selectedId : selectedIds) {
                            if (selectedId.equals(trigger.getTriggerId())) {
                                selectionGrid.select(trigger);
                            }
                        }
                    }
                }
            } else {
            	messageSpan.setText("Please choose the Routers for which you would like to link File Triggers.");
            	selectionGrid.addColumn((ValueProvider<Object, String> & Serializable) routerItem -> 
                			((Router) routerItem).getRouterId())
                        .setHeader(controller.getMessage("Router Id"));
                // Called with false here, unlike fillGrid; this list is used only to preselect
                // routers that already have a link.
                List<FileTriggerRouter> allFileTriggerRouters = fileSyncService.getFileTriggerRouters(false);
                
                ITriggerRouterService triggerRouterService = symmetricEngine.getTriggerRouterService();
                List<Router> allRouters = triggerRouterService.getRouters();
                
                selectionGrid.setItems(allRouters.toArray());
                for (Router router : allRouters) {
                    if (selectedIds.size() > 0) {
                        for (String selectedId : selectedIds) {
                            if (selectedId.equals(router.getRouterId())) {
                                selectionGrid.select(router);
                            }
                        }
                    } else {
                        for (FileTriggerRouter triggerRouter : allFileTriggerRouters) {
                        	if(triggerRouter.getRouterId().equals(router.getRouterId())) {
                                selectionGrid.select(router);
                        	}
                        }
                    }
                }
            }
            // Puts the new grid in place of the old one and sets Next from the preselection, which
            // also covers the case where nothing got selected.
            contentLayout.removeAll();
            contentLayout.add(selectionGrid);
            updateNextState();
        }

        private void onSaveClicked(ClickEvent e) {
            // Save is visible only on step two, when contentLayout's single child is the step-two
            // component; that component must implement ActionHandler, and handleAction receives
            // null.
            ActionHandler actionHandler = (ActionHandler) contentLayout.getComponentAt(0);
            actionHandler.handleAction(null);   
            // Refreshes the outer panel after the save and only then closes the dialog.
            onRefresh();
            close();
        }
        
        private void onNextClicked(ClickEvent event) {
        	// Read before the radio group is hidden; it chooses which step-two component is built.
        	String entryOption = sourceTypeGroup.getValue();
            previousButton.setEnabled(true);
            nextButton.setVisible(false);
            saveButton.setVisible(true);
            sourceTypeGroup.setVisible(false);
            // selectedIds is rebuilt from the current selection so that Previous can restore it.
            selectedIds.clear();
            
            // Select All / Select None now act on the second step's grid
	    	if(entryOption.equals(TRIGGERS_LABEL)) {
	    		List<FileTrigger> triggers = new ArrayList<>();
	    		for(Object ft : selectionGrid.getSelectedItems()) {
	    			selectedIds.add(((FileTrigger)ft).getTriggerId());
	    			triggers.add((FileTrigger)ft);
	    		}
	    		messageSpan.setText("Now, choose the Routers you would like to link your File Triggers to.");
		        contentLayout.removeAll();
		        // The step-two component receives the chosen triggers and a reference to this
		        // dialog.
		        FileTriggerRouterLayout screen = new FileTriggerRouterLayout(controller, this, triggers);
		        contentLayout.add(screen);
		        
		        // The old listener is removed before the new one is added, so a click selects rows
		        // in only one grid; the new listener fetches all of the router grid's
		        // FileTriggerRouter rows and selects each one.
		        selectAllRegistration.remove();
		        selectAllListener = (ComponentEventListener<ClickEvent<Button>> & Serializable) e -> {
                    List<FileTriggerRouter> items = screen.getRouterGrid().getDataProvider().fetch(new Query<>())
                            .collect(Collectors.toList());
                    for (FileTriggerRouter i : items) {
                        screen.getRouterGrid().select(i);
                    }
                    nextButton.setVisible(false);
	            };
                selectAllRegistration = selectAllButton.addClickListener(selectAllListener);
                selectNoneRegistration.remove();	            
                selectNoneListener = (ComponentEventListener<ClickEvent<Button>> & Serializable) e -> {
                	screen.getRouterGrid().deselectAll();
                	nextButton.setVisible(false);
                };
                selectNoneRegistration = selectNoneButton.addClickListener(selectNoneListener);
	    	} else {
	    		// Same flow for routers: the chosen router ids are stored, the routers go to
	    		// ChooseFileTriggersByRouterPanel, and both select buttons are rewired to that
	    		// panel's grid.
	    		List<Router> routers = new ArrayList<>();
	    		for(Object router : selectionGrid.getSelectedItems()) {
	    			selectedIds.add(((Router)router).getRouterId());
	    			routers.add((Router)router);
	    		}
	    		messageSpan.setText("Now, choose the Triggers you would like to link your Routers to.");
		        contentLayout.removeAll();
		        ChooseFileTriggersByRouterPanel screen = new ChooseFileTriggersByRouterPanel(controller, this, routers);
		        contentLayout.add(screen);

                selectAllRegistration.remove();
		        selectAllListener = (ComponentEventListener<ClickEvent<Button>> & Serializable) e -> {
                    List<FileTriggerRouter> items = screen.getGrid().getDataProvider().fetch(new Query<>())
                            .collect(Collectors.toList());
                    for (FileTriggerRouter i : items) {
                        screen.getGrid().select(i);
                    }
                    nextButton.setVisible(false);
	            };
                selectAllRegistration = selectAllButton.addClickListener(selectAllListener);
                selectNoneRegistration.remove();
                selectNoneListener = (ComponentEventListener<ClickEvent<Button>> & Serializable) e -> {
	            	screen.getGrid().deselectAll();
	            	nextButton.setVisible(false);
		        };
                selectNoneRegistration = selectNoneButton.addClickListener(selectNoneListener);
	    	}
        }
    }

}
