/*
 * Builds a reusable list-and-edit screen: a main tab holding a multi-select grid, a toolbar, a
 * lazy filter field and a row count, plus closeable edit tabs that each wrap a form built by the
 * subclass. Subclasses supply the grid, its columns and data, the enablement rules and the form.
 * The constructor already calls initGrid, configureGridColumns, getKeyColumn and getTitleKey, so
 * these run before any subclass field initializers. A selection change rebuilds the toolbar.
 * Saving, deleting and closing a tab all end in onRefresh, which refills the grid, the count and
 * the buttons. The inner EditForm listens to its form and hosts the save, cancel, help and
 * advanced-option controls.
 */
package com.norsator.symmetric.console.ui.common;

import com.norsator.symmetric.console.impl.AbstractEditForm;
import com.norsator.symmetric.console.impl.FormListener;
import com.norsator.symmetric.console.impl.TransformEditPanel;
import com.norsator.symmetric.console.model.ConsoleEvent;
import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.HasValue;
import com.vaadin.flow.component.Key;
import com.vaadin.flow.component.ShortcutRegistration;
import com.vaadin.flow.component.Shortcuts;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.grid.GridMultiSelectionModel;
import com.vaadin.flow.component.grid.GridSortOrder;
import com.vaadin.flow.component.grid.ItemClickEvent;
import com.vaadin.flow.component.html.H3;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.icon.Icon;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.orderedlayout.FlexLayout;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.orderedlayout.Scroller;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.data.provider.Query;
import com.vaadin.flow.data.provider.SortDirection;
import com.vaadin.flow.data.selection.SelectionListener;
import com.vaadin.flow.data.value.ValueChangeMode;
import com.vaadin.flow.server.Command;
import com.vaadin.flow.shared.Registration;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.norsator.vaadin.ui.common.ColumnVisibilityToggler;
import org.norsator.vaadin.ui.common.CommonUiUtils;
import org.norsator.vaadin.ui.common.CustomSplitLayout;
import org.norsator.vaadin.ui.common.Label;
import org.norsator.vaadin.ui.common.TabSheet;
import org.norsator.vaadin.ui.common.TabbedApplicationPanel;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * T is the grid's row type and the entity type of the forms returned by createForm.
 */
abstract public class AbstractCrudPanel<T> extends TabbedApplicationPanel implements Refreshable2, ExitAware{

    private static final long serialVersionUID = 1L;
    /**
     * Built from getClass(), so log entries carry the concrete subclass's name rather than this
     * base class.
     */
    protected final Logger log = LoggerFactory.getLogger(getClass());
    protected Grid<T> grid;
    protected List<T> itemList;
    protected TextField searchField;
    protected ColumnVisibilityToggler columnVisibilityToggler;
    protected FlexLayout buttonLayout;
    protected Button newButton;
    protected Button editButton;
    protected Button deleteButton;
    protected Button selectAllLink;  
    protected Span displaySpan;
    /**
     * Null when the single-argument constructor is used; getDescriptionKey returns it unchanged.
     */
    protected String descriptionKey;
    protected ConsoleController controller;

    /**
     * The listener and its Registration are both kept, so the click handling can be detached with
     * remove() and the same listener added again later.
     */
    protected ComponentEventListener<ItemClickEvent<T>> defaultItemClickListener;
    protected Registration itemClickListenerRegistration;
    protected Registration itemShortcutListenerRegistration;
    protected ShortcutRegistration defaultEnterRegistration;

    
    /**
     * Delegates with a null description key.
     */
    public AbstractCrudPanel(ConsoleController controller) {
        this(null, controller);
    }

    abstract public String getNewTitle(); 

    abstract public String getEditTitle();

    abstract public String getTitleKey();
    
    /**
     * Buttons, the search field and the column toggler are created before initGrid and
     * configureGridColumns, because configureGridColumns registers every column with the toggler
     * and later toolbar rebuilds add these buttons.
     */
    public AbstractCrudPanel(String descriptionKey, ConsoleController controller) {
        this.descriptionKey = descriptionKey;
        this.controller = controller;

        buttonLayout = new FlexLayout();
        buttonLayout.setFlexWrap(FlexLayout.FlexWrap.WRAP);
        buttonLayout.getElement().setAttribute("theme", "spacing");
        buttonLayout.setWidthFull();
        
        searchField = new TextField();
        searchField.setPlaceholder("Filter");
        searchField.setPrefixComponent(new Icon(VaadinIcon.SEARCH));
        // LAZY mode with a 200 ms timeout fires one value change after typing pauses, not one per
        // keystroke. Each change refills the grid through search.
        searchField.setValueChangeMode(ValueChangeMode.LAZY);
        searchField.setValueChangeTimeout(200);
        searchField.addValueChangeListener((HasValue.ValueChangeListener<? super HasValue.ValueChangeEvent<String>>) event -> {
            search(searchField.getValue());
        });

        newButton = new Button(controller.getMessage("New"));
        newButton.getStyle().set("margin", "4px");
        newButton.addClickListener((ComponentEventListener<ClickEvent<Button>>) event -> {
            // checkViolations returns false in this class, so the New tab always opens unless a
            // subclass overrides it.
            if (!checkViolations()) {
                // The last flag is newItemFlag, so createForm receives true here. Both save and
                // cancel are requested.
                EditForm formLayout = new EditForm(getNewTitle(), true, true, true);
                // The tab caption matches the form's caption, and closeForm later finds the tab
                // again by that text.
                addCloseableTab(getNewTitle(), new Icon(VaadinIcon.EDIT), formLayout);
            }
        });

        editButton = new Button(controller.getMessage("Edit"));
        editButton.getStyle().set("margin", "4px");
        editButton.addClickListener((ComponentEventListener<ClickEvent<Button>>) event -> {
                showEditTab();
        });

        deleteButton = new Button(controller.getMessage("Delete"));
        deleteButton.getStyle().set("margin", "4px");
        // Starts disabled. resetButtonLayout sets it from isDeleteEnabled on every selection
        // change.
        deleteButton.setEnabled(false);
        deleteButton.addClickListener((ComponentEventListener<ClickEvent<Button>>) event -> {

            String message = "";
            // Two or more selected rows pick the plural wording; one row, or none, picks the
            // singular.
            if (grid.getSelectedItems().size() > 1) {
                message = controller.getMessage("About to delete these rows.\n Are you sure?");
            } else {
                message = controller.getMessage("About to delete this row.\n Are you sure?");
            }
            // Rows are deleted only when the dialog reports a confirmation; any other close does
            // nothing.
            ConfirmDialog.show(UI.getCurrent(), message, new ConfirmDialog.ConfirmCloseListener() {
                private static final long serialVersionUID = 1L;

                @Override
                public void onClose(ConfirmDialog dialog) {
                    if (dialog.isConfirmed()) {
                        deleteSelectedItems();
                    }
                }
            });
        });
        
        
        displaySpan = new Span();
        displaySpan.setSizeUndefined();
        
        columnVisibilityToggler = new ColumnVisibilityToggler();
        columnVisibilityToggler.getStyle().set("margin-left", "8px");

        initGrid();
        // Multi-select is the base mode. The item-click listener below narrows a click in a data
        // column to a single row.
        grid.setSelectionMode(Grid.SelectionMode.MULTI);
        grid.setColumnReorderingAllowed(true);

        configureGridColumns();

        //apply default sort if keyColumn found
        if(grid.getColumnByKey(getKeyColumn()) != null) {
            // Runs only when getKeyColumn names a configured column; otherwise getColumnByKey
            // gives null and the grid keeps its unsorted order.
            GridSortOrder<T> order = new GridSortOrder<T>(grid.getColumnByKey(getKeyColumn()), SortDirection.ASCENDING);
            List<GridSortOrder<T>> orderList = new ArrayList<GridSortOrder<T>>(); 
            orderList.add(order);
            grid.sort(orderList);
        }

        // The toolbar is rebuilt before the hook runs, so changes that itemSelected or
        // noItemsSelected make to the buttons are not undone by the rebuild.
        grid.addSelectionListener((SelectionListener<Grid<T>, T>) event -> {
            resetButtonLayout();
            if (!grid.getSelectedItems().isEmpty()) {
                itemSelected();
            } else {
                noItemsSelected();
            }
        });

        // add a shortcut listener
        defaultEnterRegistration = Shortcuts.addShortcutListener(this, (Command) () -> {
            if(gridCanBeModified()) {         // Invoke default edit
                editButton.click();
            }
        }, Key.ENTER).listenOn(grid);
        defaultItemClickListener = (ComponentEventListener<ItemClickEvent<T>>) event -> {
            // A click whose column is null leaves the multi-selection alone. A click in a data
            // column clears the selection and selects just that row.
            if(event.getColumn() != null && grid.getSelectionModel() instanceof GridMultiSelectionModel) {
                grid.deselectAll();
                grid.select(event.getItem());
            }
            StringBuilder tooltipTest = new StringBuilder();
            // A double-click opens the editor only if the panel is modifiable and edit is allowed.
            // The tooltip text gathered here is not shown anywhere.
            if (gridCanBeModified() && isEditEnabled(tooltipTest) && event.getClickCount() == 2 && event.getItem() != null) {
                showEditTab();
            }
        };
        itemClickListenerRegistration = grid.addItemClickListener(defaultItemClickListener);
        grid.setSizeFull();
        
        // The main tab is built last, after the grid, columns and buttons it lays out exist.
        setMainTab(message(getTitleKey()), new Icon(VaadinIcon.TABLE), buildMainTab());
    }

    /**
     * The form is created only to run its delete(); it is never shown in a tab. The grid and row
     * count are then refreshed.
     */
    protected void deleteSelectedItems() {
        AbstractEditForm<T> form = createForm(false);
        form.delete();
        onRefresh();
        updateDisplaySpan();        
    }

    /**
     * Stacks the toolbar, the grid (expanded to take the spare height) and a footer row with the
     * select links and the row count.
     */
    protected Component buildMainTab() {
        VerticalLayout layout = new VerticalLayout();
        layout.setClassName("tab-layout");
        layout.setMargin(false);
        layout.setSpacing(true);
        layout.getThemeList().remove("padding");
        layout.setSizeFull();
        layout.add(buttonLayout);
        layout.addAndExpand(grid); 
        
        HorizontalLayout hlayout = new HorizontalLayout();
        layout.add(hlayout);
        selectAllLink = UiUtils.createLinkButton(controller.getMessage("Select All"));
        hlayout.add(selectAllLink);
        selectAllLink.addClickListener((ComponentEventListener<ClickEvent<Button>>) event -> {
            // An unbounded Query fetches every item the provider returns. Each select call adds
            // one row and fires the selection listener, so the toolbar is rebuilt once per row.
            for(T item : grid.getDataProvider().fetch(new Query<>()).collect(Collectors.toList())) {
                grid.select(item);    
            }            
        });
        
        Button selectNoneLink = UiUtils.createLinkButton(controller.getMessage("Select None"));
        hlayout.add(selectNoneLink);
        selectNoneLink.addClickListener((ComponentEventListener<ClickEvent<Button>>) event -> {
            grid.deselectAll();        
         });
        // The expanded empty span pushes displaySpan to the right end of the footer.
        hlayout.addAndExpand(new Span());
        hlayout.setWidth("99%");
        hlayout.add(displaySpan);
        
        return layout;
    }
        
    /**
     * The base version does not read searchText and refills the whole grid. An override can apply
     * the text.
     */
    protected void search(String searchText) {
        fillGrid(grid);
        updateDisplaySpan();
    }    
    
    protected void updateDisplaySpan() {
        // The count comes from an unbounded query on the data provider. For example, three items
        // give the localized label followed by ": 3".
        displaySpan.setText(controller.getMessage("Rows Returned") + ": " + grid.getDataProvider().fetch(new Query<>()).count());
    }

    /**
     * Hook run when at least one row is selected; empty here.
     */
    protected void itemSelected() {
    }

    /**
     * Hook run when the selection is empty; empty here.
     */
    protected void noItemsSelected() {
    }

    /**
     * Does nothing with an empty selection. Several rows open a tab captioned "Bulk Edit"; one row
     * formats getEditTitle with that row's getId. The form is created with newItemFlag false.
     */
    protected void showEditTab() {
        if(!grid.getSelectedItems().isEmpty()) {
            String caption = null;
            if (grid.getSelectedItems().size() > 1) {
                caption = "Bulk Edit";
            } else {
                caption = controller.getMessage(getEditTitle(), getId(grid.getSelectedItems().iterator().next()));
            }            
            AbstractCrudPanel<T>.EditForm formLayout = new EditForm(caption, true, true, false);
            addCloseableTab(caption, new Icon(VaadinIcon.EDIT), formLayout);            
        }
    }
    
    /**
     * The base version gives an empty id, so single-row captions carry no id unless a subclass
     * overrides this.
     */
    protected String getId(T item) {
        return "";
    }

    @Override
    public String getDescriptionKey() {
        return descriptionKey;
    }
    
    /**
     * Rebuilds the toolbar from scratch in a fixed order. When the grid is modifiable: New, left
     * extras, separator, Edit, Delete, middle extras. Then, always: spacer, right extras, search
     * field, column toggler.
     */
    protected void resetButtonLayout() {
        buttonLayout.removeAll();
        
        boolean canModify = gridCanBeModified();
        if (canModify) {
            buttonLayout.add(newButton);

            addButtonsLeft(buttonLayout);

            buttonLayout.add(buildSeperater());
        }
        
        if (canModify) {
            buttonLayout.add(editButton);
            StringBuilder tooltipDelete = new StringBuilder();
            StringBuilder tooltipNew = new StringBuilder();
            StringBuilder tooltipEdit = new StringBuilder();
            // Edit is enabled only when the subclass allows it and at least one row is selected. A
            // refusal disables it and shows the reason as the title tooltip.
            if (isEditEnabled(tooltipEdit))  {
                editButton.setEnabled(!grid.getSelectedItems().isEmpty());
            } else {            
                editButton.setEnabled(false);
                editButton.getElement().setAttribute("title",tooltipEdit.toString());
            }
            // Delete and New take their state straight from the subclass checks. Their titles are
            // always rewritten, and are empty when the check appended no reason.
            deleteButton.setEnabled(isDeleteEnabled(tooltipDelete));
            deleteButton.getElement().setAttribute("title",tooltipDelete.toString());
            newButton.setEnabled(isNewEnabled(tooltipNew));
            newButton.getElement().setAttribute("title",tooltipNew.toString());

            buttonLayout.add(deleteButton);

            addButtonsMiddle(buttonLayout);
        }

        Span spacer = new Span();
        // The expanded spacer takes up the free width, so the right-hand group sits at the far
        // end.
        buttonLayout.add(spacer);
        buttonLayout.expand(spacer);        

        addButtonsRight(buttonLayout);
    
        buttonLayout.add(searchField);
        buttonLayout.add(columnVisibilityToggler);
    }     

    /**
     * False by default, which makes the panel read-only. The New, Edit and Delete buttons are left
     * out, Save is hidden in forms, and Enter and double-click do nothing.
     */
    protected boolean gridCanBeModified() {
        return false;
    }

    /**
     * Each check returns whether the action is allowed and may append a reason to the builder,
     * which becomes the button's tooltip.
     */
    abstract protected boolean isDeleteEnabled(StringBuilder tooltip);
    abstract protected boolean isNewEnabled(StringBuilder tooltip);
    abstract protected boolean isEditEnabled(StringBuilder tooltip);    

    protected void addButtonsLeft(FlexLayout buttonLayout) {
    }

    protected void addButtonsMiddle(FlexLayout buttonLayout) {

    }

    protected void addButtonsRight(FlexLayout buttonLayout) {
 
    }

    /**
     * Called with true for New, and with false for Edit and for deleteSelectedItems.
     */
    abstract protected AbstractEditForm<T> createForm(boolean newOptionSelected);

    abstract protected void initGrid();

    abstract protected void fillGrid(Grid<T> grid);

    abstract protected Map<String, String> getVisibleGridColumns();

    abstract protected String getKeyColumn();

    abstract protected String[] getFilterColumns();
    
    abstract protected void hideColumns();
    

    /**
     * The map from getVisibleGridColumns is written to, so it must be mutable. Three audit columns
     * are added to it. Column order follows the map's key iteration; an insertion-ordered map
     * keeps the subclass order and appends the audit columns.
     */
    protected void configureGridColumns() {
        Map<String, String> visibleColumns = getVisibleGridColumns();
        visibleColumns.put("lastUpdateTime", controller.getMessage("Last Updated"));
        visibleColumns.put("lastUpdateBy", controller.getMessage("Last Updated By"));
        visibleColumns.put("createTime", controller.getMessage("Created"));        
        Set<String> colKeys = visibleColumns.keySet();
        // setColumns resolves each key as a property name of the grid's bean type, so the grid
        // from initGrid must know every key, including the three audit ones.
        grid.setColumns(colKeys.toArray(new String[colKeys.size()]));
        for (String key : colKeys) {
            grid.getColumnByKey(key).setHeader(visibleColumns.get(key)).setResizable(true);
            columnVisibilityToggler.addColumn(grid.getColumnByKey(key), visibleColumns.get(key));
        }
        // Runs after every column exists, so any key, audit ones included, can be hidden here.
        hideColumns();
    }    

    @Override
    public void onRefresh(Object... params) {
        refreshUI();
    }

    /**
     * Any exception is logged and turned into a generic error notification instead of being thrown
     * to the caller.
     */
    protected void refreshUI() {
        try {
            fillGrid(grid);
            search(searchField.getValue());
            updateDisplaySpan();
            // The selection hooks run before the toolbar rebuild, matching the refreshed selection
            // state.
            if (grid.getSelectedItems().isEmpty()) {
                noItemsSelected();
            } else {
                itemSelected();
            }
            resetButtonLayout();
        } catch (Exception ex) {
            log.error(ex.getMessage(), ex);
            CommonUiUtils.notifyError();
        }
    }

    @Override
    public void remove(TabSheet.EnhancedTab tab) {
        Component component = tab.getComponent();
        if (component instanceof EditForm) {
            ((EditForm) component).closeForm(false);
        } else if (component instanceof TransformEditPanel.EditColumnsPanel) {
            ((TransformEditPanel.EditColumnsPanel) component).requestClose();
        } else {
            forceRemove(tab);
        }
    }

    /**
     * When the selected tab is removed and others remain, the right-hand neighbour is selected, or
     * the left one for the last tab. For example, with three tabs, removing index 2 selects 1 and
     * removing index 0 selects 1. The panel is then refreshed.
     */
    protected void forceRemove(TabSheet.EnhancedTab tab) {
        int tabCount = tabList.size();
        if (tab.isSelected() && tabCount > 1) {
            int index = tabList.indexOf(tab);
            if (index < tabCount - 1) {
                tabs.setSelectedIndex(index + 1);
            } else {
                tabs.setSelectedIndex(index - 1);
            }
        }

        tabs.remove(tab);
        tabList.remove(tab);
        onRefresh();
    }

    @Override
    public boolean onExit(Runnable exitClosure) {
        return true;
    }

    protected String message(String messageKey) {
        return controller.getMessage(messageKey);
    }

    /**
     * Joins the values with ", " in the set's iteration order: {a, b} gives "a, b", and an empty
     * set gives "".
     */
    protected void addEvent(String eventCode, Set<String> values) {
        String finalValue = "";
        Iterator<String> iterator = values.iterator();
        while (iterator.hasNext()) {
            finalValue += iterator.next();
            if (iterator.hasNext()) {
                finalValue += ", ";
            }
        }
        addEvent(eventCode, finalValue);
    }

    /**
     * Records a console event for the current user, using the engine's node id for both node
     * arguments.
     */
    protected void addEvent(String eventCode, String value) {
        String nodeId = controller.getSymmetricEngine().getNodeId();
        controller.getConsoleEventService()
                .addEvent(new ConsoleEvent(controller.getConsoleUser().getUserId(), eventCode, nodeId, nodeId, null,
                        value));
    }

    @Override
    public void applicationClosing() {
    }

    /**
     * A "vrule" span at full height. It is added to buttonLayout here and also returned to the
     * caller.
     */
    protected Span buildSeperater() {
        Span separator = new Span(" ");
        separator.addClassName("vrule");
        separator.setHeight("100%");
        separator.setWidth(null);
        buttonLayout.add(separator);
        return separator;
    }
    
    /**
     * False by default, so nothing blocks opening a New form.
     */
    protected boolean checkViolations() {
        return false;
    }

    /**
     * One edit tab: a toolbar above a split with the form on the left and help text on the right.
     * It registers itself as the form's listener to hear of saves and deletes.
     */
    public class EditForm extends VerticalLayout implements FormListener {
        private static final long serialVersionUID = 1L;
        AbstractEditForm<?> form;
        String caption;
        Button helpButton;
        Button advancedOptionsButton;
        /**
         * Set once the user toggles advanced options, so closeForm stores the preference only when
         * this form changed it.
         */
        boolean showAdvancedChanged;
        Button saveButton;
        Button cancelButton;
        ShortcutRegistration cancelRegistration;
        CustomSplitLayout hsplit;
        /**
         * Remembers the splitter position so showHelp can restore it after hideHelp moved it.
         */
        double lastSplitPosition;
        Label helpTextLabel;

        public EditForm(String caption, boolean save, boolean cancel, boolean newItemFlag) {
            this.form = createForm(newItemFlag);
            form.setFormListener(this);
            this.caption = caption;
            
            // The help toggle exists only when help HTML is available. It chooses its action from
            // its own current text.
            if (UiUtils.hasHelpHtml()) {
                helpButton = UiUtils.createLinkButton("Hide Help", (ComponentEventListener<ClickEvent<Button>>) event  -> {
                    if (helpButton.getText().equals("Hide Help")) {
                        hideHelp();
                    } else {
                        showHelp();
                    }

                });
            }

            advancedOptionsButton = UiUtils.createLinkButton("Show Advanced Options", (ComponentEventListener<ClickEvent<Button>>) event  -> {
                showAdvancedChanged = true;
                // The state is read from the button text: any text other than the literal show
                // text counts as options visible.
                if (advancedOptionsButton.getText().equals("Show Advanced Options")) {
                    form.setAdvancedOptionsVisible(true);
                    advancedOptionsButton.setText(controller.getMessage("Hide Advanced Options"));
                } else {
                    form.setAdvancedOptionsVisible(false);
                    advancedOptionsButton.setText("Show Advanced Options");
                }
                updateHelpTextSpan();
            });
            saveButton = new Button(controller.getMessage("Save"));
            saveButton.addClickListener((ComponentEventListener<ClickEvent<Button>>) event -> {
                 // The tab closes only when save() returns true; a failed save leaves it open.
                 // closeForm(true) skips the unsaved-changes check.
                 if (form.save()) {
        	     closeForm(true);
                }
            }
			     );
            cancelButton = new Button(controller.getMessage("Cancel"));
            // Escape clicks Cancel. The shortcut's lifecycle is bound to this form, so it is
            // active only while the form is attached.
            enableCancelShortcut(true);
            cancelButton.addClickListener((ComponentEventListener<ClickEvent<Button>>) event -> {
                closeForm(false);
            });
            
            HorizontalLayout toolbarLayout = new HorizontalLayout();
            toolbarLayout.setSpacing(true);
            add(toolbarLayout);
            // Save is offered only when the grid is modifiable and the caller asked for it.
            if (gridCanBeModified() && save) {
                toolbarLayout.add(saveButton);
            }
            if (cancel) {
                toolbarLayout.add(cancelButton);
            }

            toolbarLayout.addAndExpand(new Span());
            // Bulk forms never show the advanced toggle.
            if (form.hasAdvancedOptions() && !form.isBulkForm()) {
                toolbarLayout.add(advancedOptionsButton);
            }
            if (helpButton != null) {
                toolbarLayout.add(helpButton);
            }
            
            hsplit = new CustomSplitLayout();
            hsplit.setWidthFull();
            Scroller leftPanel = new Scroller();
            leftPanel.setScrollDirection(Scroller.ScrollDirection.VERTICAL);
            leftPanel.setClassName("form");
            leftPanel.setHeight("93%");   
            VerticalLayout leftVert = new VerticalLayout();            
            leftVert.setWidth("98%");
            leftVert.setPadding(false);
            leftVert.setSpacing(false);
            leftVert.setMargin(false);
            leftVert.add(new H3(caption), form);
            leftPanel.setContent(leftVert);
            hsplit.addToPrimary(leftPanel);

            Scroller rightPanel = new Scroller();
            rightPanel.setScrollDirection(Scroller.ScrollDirection.VERTICAL);
            rightPanel.setHeight("93%");   
            rightPanel.setClassName("help");
            VerticalLayout rightVert = new VerticalLayout();            
            rightVert.setWidth("97%");            
            rightVert.setPadding(false);
            rightVert.setSpacing(false);
            rightVert.setMargin(false);
            helpTextLabel = new Label();
            helpTextLabel.setWidth(rightVert.getWidth());
            updateHelpTextSpan();
            // Help starts hidden when there is no help HTML or the "console.help.show" parameter
            // is off.
            if (!UiUtils.hasHelpHtml() || !controller.getSymmetricEngine().getParameterService().is("console.help.show")) {
                hideHelp();
            }
            rightVert.add(new H3("Help"), helpTextLabel);
            rightPanel.setContent(rightVert);
            hsplit.addToSecondary(rightPanel);

            addAndExpand(hsplit);
            hsplit.setSplitterPosition(50);
            // Captured after the splitter is set to 50, replacing the value a hideHelp call during
            // construction may have stored, so showHelp restores 50.
            lastSplitPosition = hsplit.getSplitterPosition();
            
            setSpacing(true);
            setMargin(false);
            setSizeFull();
            
            // The controller-wide advanced preference opens every new form with advanced options
            // visible if it was last left on.
            if (controller.isShowAdvanced()) {
                form.setAdvancedOptionsVisible(true);
                advancedOptionsButton.setText(controller.getMessage("Hide Advanced Options"));
                updateHelpTextSpan();
            }
            
        }

        @Override
        public void formSaved() {
            onRefresh();
            updateDisplaySpan();
        }

        @Override
        public void formDeleted() {
            onRefresh();
            updateDisplaySpan();
        }

        /**
         * Saves the current splitter position, then moves the splitter to 100 and gives the form
         * full width.
         */
        protected void hideHelp() {
            lastSplitPosition = hsplit.getSplitterPosition();
            hsplit.setSplitterPosition(100);
            hsplit.setPrimaryStyle("min-width", "100%");
            if (helpButton != null) {
                helpButton.setText("Show Help");
            }
        }

        protected void showHelp() {
            hsplit.setSplitterPosition(lastSplitPosition);
            hsplit.setPrimaryStyle("min-width", "0%");            
            if (helpButton != null) {
                helpButton.setText("Hide Help");
            }
        }

        /**
         * Help text is requested in advanced mode when the toggle shows the localized hide text,
         * or always for bulk forms. Blank help hides the pane and its toggle button.
         */
        protected void updateHelpTextSpan() {
            if (UiUtils.hasHelpHtml()) {
                String html = UiUtils.getHelpHtml(form.getHelpSectionName(),
                        advancedOptionsButton.getText().equals(controller.getMessage("Hide Advanced Options")) || form.isBulkForm());
                if (!StringUtils.isBlank(html)) {
                    helpTextLabel.setText(html);
                } else {
                    hideHelp();
                    helpButton.setVisible(false);
                }
            }
        }

        /**
         * Idempotent: a shortcut is registered only if none exists and removed only if one does.
         */
        public void enableCancelShortcut(boolean enable) {
            if (enable && cancelRegistration == null) {
                cancelRegistration = cancelButton.addClickShortcut(Key.ESCAPE).bindLifecycleTo(this);
            } else if (!enable && cancelRegistration != null) {
                cancelRegistration.remove();
                cancelRegistration = null;
            }
        }

        @Override
        public AbstractEditForm<?> getForm() {
            return this.form;
        }

        @Override
        public AbstractCrudPanel<T>.EditForm getFormLayout() {
            return this;
        }

        @Override
        public void closeForm(boolean force) {
            // The preference is stored only if the user toggled it in this form. Options count as
            // visible unless the button shows the literal show text.
            if (showAdvancedChanged) {
                controller.setShowAdvanced(!advancedOptionsButton.getText().equals("Show Advanced Options"));
            }
            // Closes at once when forced, when the form has no binder, or when the binder has no
            // changes. Otherwise it asks first. While that dialog is open the Escape shortcut is
            // removed, so Escape does not trigger this form's cancel again.
            if (force || form.getBinder() == null || !form.getBinder().hasChanges()) {
                // The tab is looked up by this form's caption; if none matches, nothing is
                // removed.
                TabSheet.EnhancedTab tab = getTab(caption);
                if (tab != null) {
                    forceRemove(tab);
                }
            } else {
                ConfirmDialog.show(UI.getCurrent(), controller.getMessage("Cancel Editing?"), controller.getMessage("Changes will be lost.  Are you sure you want to leave edit mode?"), 
                        controller.getMessage("Yes"), controller.getMessage("No"),
                        new ConfirmDialog.ConfirmCloseListener() {
                            private static final long serialVersionUID = 1L;

                            @Override
                            public void onClose(ConfirmDialog dialog) {
                                if (dialog.isConfirmed()) {
                                    forceRemove(getTab(caption));
                                }
                            }
                        }, opened -> enableCancelShortcut(!opened) );
            }
        }
    }
}
