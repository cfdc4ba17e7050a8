/*
 * Abstract base for console screens that list model objects in a multi-select grid, open edit and
 * bulk-edit forms in closeable tabs, and delete rows after a confirmation. init() builds the
 * shared widgets once, calls the subclass's initGrid(), configureGridColumns() and buildMainTab(),
 * and wires selection, click and Enter handlers. Those handlers and the forms meet in refreshUI(),
 * which refills the grid, updates the row count and rebuilds the toolbar from the subclass's
 * gridCanBeModified() and is*Enabled() checks. The inner EditFormLayout pairs a form with a
 * resizable help pane and closes its own tab through forceRemove(), which refreshes the grid
 * again. selectedItemSet remembers the user's picks so that updateItems() can restore them after
 * the grid is refilled.
 */
package com.norsator.symmetric.console.ui.common;

import com.norsator.symmetric.console.model.ConsoleEvent;
import com.norsator.symmetric.console.ui.form.AbstractForm;
import com.norsator.symmetric.console.ui.form.IFormListener;
import com.norsator.symmetric.console.ui.screen.configure.TransformEditPanel;
import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.HasValue;
import com.vaadin.flow.component.Key;
import com.vaadin.flow.component.ShortcutRegistration;
import com.vaadin.flow.component.Shortcuts;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.confirmdialog.ConfirmDialog;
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
import com.vaadin.flow.data.selection.MultiSelectionListener;
import com.vaadin.flow.function.ValueProvider;
import com.vaadin.flow.server.Command;
import com.vaadin.flow.shared.Registration;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.norsator.symmetric.model.IModelObject;
import org.norsator.vaadin.ui.common.ColumnVisibilityToggler;
import org.norsator.vaadin.ui.common.CommonUiUtils;
import org.norsator.vaadin.ui.common.CustomSplitLayout;
import org.norsator.vaadin.ui.common.Label;
import org.norsator.vaadin.ui.common.TabSheet;
import org.norsator.vaadin.ui.common.TabbedApplicationPanel;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Subclasses supply the grid, its columns, its data and the form; this class owns the layout, the
 * selection bookkeeping and the tab lifecycle.
 */
public abstract class AbstractEditPanel<T extends IModelObject> extends TabbedApplicationPanel implements IView, IDescribed {

    private static final long serialVersionUID = 1L;

    /**
     * Built from getClass(), so log lines carry the concrete subclass name.
     */
    final protected Logger log = LoggerFactory.getLogger(getClass());

    protected Grid<T> grid;

    protected List<T> itemList;

    /**
     * Items the user has selected, kept apart from the grid's own selection so that updateItems()
     * can select them again after new items are set; selection listeners add to it only for
     * client-originated events, and code that selects programmatically adds to it itself.
     */
    protected Set<T> selectedItemSet;

    protected TextField searchField;

    protected ColumnVisibilityToggler columnVisibilityToggler;

    protected FlexLayout buttonLayout;

    protected Button newButton;

    protected Button editButton;

    protected Button deleteButton;

    protected Button selectAllLink;

    protected Span displaySpan;

    /**
     * Null when the single-argument constructor is used.
     */
    protected String descriptionKey;

    public IUIController controller;

    /**
     * Kept as a field, along with its registration, so that code holding the panel can remove or
     * swap the default click behaviour.
     */
    protected ComponentEventListener<ItemClickEvent<T>> defaultItemClickListener;

    protected Registration itemClickListenerRegistration;
    
    protected Registration itemMultiSelectListenerRegistration;

    protected Registration itemShortcutListenerRegistration;

    protected ShortcutRegistration defaultEnterRegistration;

    public AbstractEditPanel(IUIController controller) {
        this(null, controller);
    }

    public abstract String getNewTitle();

    public abstract String getEditTitle();

    public abstract String getTitleKey();

    public AbstractEditPanel(String descriptionKey, final IUIController controller) {
        this.descriptionKey = descriptionKey;
        this.controller = controller;
    }

    /**
     * The grid == null guard makes repeated calls no-ops, so initGrid() must assign grid or every
     * call will rebuild the widgets. The button layout stays empty until resetButtonLayout() runs
     * on the first selection change or refresh.
     */
    public void init() {
        if (grid == null) {
            buttonLayout = new FlexLayout();
            buttonLayout.setFlexWrap(FlexLayout.FlexWrap.WRAP);
            buttonLayout.getElement().setAttribute("theme", "spacing");
            buttonLayout.setWidthFull();
            searchField = UiUtils.createSearchField();
            // Each listener lambda carries an intersection cast with Serializable so that it can
            // be serialized along with the UI session.
            searchField.addValueChangeListener((Serializable & HasValue.ValueChangeListener<HasValue.ValueChangeEvent<String>>) event -> {
                search(searchField.getValue());
            });
            newButton = new Button(controller.getMessage("New"));
            newButton.getStyle().set("margin", "4px");
            newButton.addClickListener((Serializable & ComponentEventListener<ClickEvent<Button>>) event -> {
                // checkViolations() returns false by default; a subclass returning true stops the
                // New tab from opening.
                if (!checkViolations()) {
                    EditFormLayout formLayout = new EditFormLayout(getNewTitle(), true, true, true);
                    addCloseableTab(getNewTitle(), new Icon(VaadinIcon.EDIT), formLayout);
                }
            });
            editButton = new Button(controller.getMessage("Edit"));
            editButton.getStyle().set("margin", "4px");
            editButton.addClickListener((Serializable & ComponentEventListener<ClickEvent<Button>>) event -> {
                showEditTab();
            });
            deleteButton = new Button(controller.getMessage("Delete"));
            deleteButton.getStyle().set("margin", "4px");
            // Stays disabled until resetButtonLayout() evaluates isDeleteEnabled().
            deleteButton.setEnabled(false);
            deleteButton.addClickListener((Serializable & ComponentEventListener<ClickEvent<Button>>) event -> {
                String message = "";
                // Chooses the plural confirmation text when more than one row is selected, and the
                // singular one otherwise.
                if (grid.getSelectedItems().size() > 1) {
                    message = controller.getMessage("About to delete these rows.\n Are you sure?");
                } else {
                    message = controller.getMessage("About to delete this row.\n Are you sure?");
                }
                ConfirmDialog confirm = new ConfirmDialog(
                        controller.getMessage("Confirm"),
                        message,
                        controller.getMessage("Ok"),
                        (Serializable & ComponentEventListener<ConfirmDialog.ConfirmEvent>) confirmEvent -> {
                            deleteSelectedItems();
                        },
                        controller.getMessage("Cancel"),
                        (Serializable & ComponentEventListener<ConfirmDialog.CancelEvent>) cancelEvent -> {
                        });
                confirm.open();
            });
            displaySpan = new Span();
            displaySpan.setSizeUndefined();

            columnVisibilityToggler = new ColumnVisibilityToggler();
            columnVisibilityToggler.getStyle().set("margin-left", "8px");

            // initGrid() must create grid before the selection mode and columns can be set here.
            initGrid();
            grid.setSelectionMode(Grid.SelectionMode.MULTI);
            grid.setColumnReorderingAllowed(true);
            configureGridColumns();
            // Initial sort is ascending on the subclass's key column, but only when that key names
            // an existing column.
            if (grid.getColumnByKey(getKeyColumn()) != null) {
                GridSortOrder<T> order = new GridSortOrder<T>(grid.getColumnByKey(getKeyColumn()), SortDirection.ASCENDING);
                List<GridSortOrder<T>> orderList = new ArrayList<GridSortOrder<T>>();
                orderList.add(order);
                grid.sort(orderList);
            }
            selectedItemSet = new HashSet<T>();
            // The cast holds because MULTI mode was just set; the registration is kept so the
            // listener can be removed later.
            itemMultiSelectListenerRegistration = ((GridMultiSelectionModel<T>) grid.getSelectionModel())
                    .addMultiSelectionListener((Serializable & MultiSelectionListener<Grid<T>, T>) event -> {
                        // The toolbar is rebuilt on every selection change so that Edit and Delete
                        // track the current selection.
                        resetButtonLayout();
                        if (event.isFromClient()) {
                            selectedItemSet.addAll(event.getAddedSelection());
                            selectedItemSet.removeAll(event.getRemovedSelection());
                        }
                        if (!grid.getSelectedItems().isEmpty()) {
                            itemSelected();
                        } else {
                            noItemsSelected();
                        }
                    });
            // Enter on the grid behaves like pressing Edit, but only for modifiable grids.
            defaultEnterRegistration = Shortcuts.addShortcutListener(this,
                    (Command & Serializable) () -> {
                           if (gridCanBeModified()) {
                               editButton.click();
                           }
                    },
                    Key.ENTER).listenOn(grid);

            defaultItemClickListener = (Serializable & ComponentEventListener<ItemClickEvent<T>>)
                    event -> {
                        // A click on a data cell (non-null column) replaces the whole
                        // multi-selection with the clicked row, so that selectedItemSet drops the
                        // old rows and gains the new one.
                        if (event.getColumn() != null && grid.getSelectionModel() instanceof GridMultiSelectionModel<?>) {
                            //detect if this is within a multi select
                            selectedItemSet.removeAll(grid.getSelectedItems());                            
                            grid.deselectAll();
                            grid.select(event.getItem());
                            selectedItemSet.add(event.getItem());
                        }
                        StringBuilder tooltipTest = new StringBuilder();
                        // isEditEnabled() is given a scratch builder because only its boolean
                        // result matters here; the tooltip text it writes is discarded.
                        if (gridCanBeModified() && isEditEnabled(tooltipTest)) {
                            // Only a double-click on an actual row opens the edit tab; single
                            // clicks just select.
                            if (event.getClickCount() == 2 && event.getItem() != null) {
                                showEditTab();
                            }
                        }
                    };
            itemClickListenerRegistration = grid.addItemClickListener(defaultItemClickListener);

            grid.setSizeFull();
            setMainTab(message(getTitleKey()), new Icon(VaadinIcon.TABLE), buildMainTab());
        }
    }

    /**
     * Builds a form in delete mode and lets it delete the selected rows; of the listener
     * callbacks, only formDeleted acts, refreshing the grid and the row count afterwards.
     */
    protected void deleteSelectedItems() {
        AbstractForm<T> form = createForm(false, true);
        form.setFormListener(new IFormListener() {
            private static final long serialVersionUID = 1L;

            @Override
            public void formSaved() {
            }

            @Override
            public void formDeleted() {
                onRefresh();
                updateDisplaySpan();
            }

            @Override
            public AbstractForm<?> getForm() {
                // This listener has no form layout, so both accessors return null.
                return null;
            }

            @Override
            public EditFormLayout getFormLayout() {
                return null;
            }

            @Override
            public void closeForm(boolean force) {
            }
        });
        form.delete();
    }

    /**
     * Stacks the toolbar, the grid (given all spare height) and a footer row with the select links
     * and the row count, which an empty expanding Span pushes to the right edge.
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
        selectAllLink.addClickListener((Serializable & ComponentEventListener<ClickEvent<Button>>) event -> {
            // Select All fetches every item the data provider returns for an unfiltered query and
            // records each item in selectedItemSet as well as in the grid.
            for (T item : grid.getDataProvider().fetch(new Query<>()).collect(Collectors.toList())) {
                grid.select(item);
                selectedItemSet.add(item);
            }
        });
        Button selectNoneLink = UiUtils.createLinkButton(controller.getMessage("Select None"));
        hlayout.add(selectNoneLink);
        selectNoneLink.addClickListener((Serializable & ComponentEventListener<ClickEvent<Button>>) event -> {
            grid.deselectAll();
            selectedItemSet.clear();
        });
        hlayout.addAndExpand(new Span());
        hlayout.setWidth("99%");
        hlayout.add(displaySpan);
        return layout;
    }

    /**
     * Reloading is delegated to fillGrid(); afterwards the count is refreshed and focus returns to
     * the search field so that typing can continue after each value change.
     */
    protected void search(String searchText) {
        fillGrid(grid);
        updateDisplaySpan();
        searchField.focus();        
    }

    /**
     * The count comes from fetching every item of an unfiltered query, so for a grid of 25 rows
     * the span reads the "Rows Returned" message followed by ": 25".
     */
    protected void updateDisplaySpan() {
        displaySpan.setText(controller.getMessage("Rows Returned") + ": "
                + grid.getDataProvider().fetch(new Query<>()).count());
    }

    /**
     * Hook called when the selection becomes non-empty; empty by default.
     */
    protected void itemSelected() {

    }

    /**
     * Hook called when the selection becomes empty; empty by default.
     */
    protected void noItemsSelected() {

    }

    /**
     * Clears both the grid selection and the remembered set, so updateItems() will not restore
     * anything afterwards.
     */
    public void deselectAll() {
        grid.deselectAll();
        selectedItemSet.clear();
    }

    /**
     * Swaps the grid contents and then reselects every remembered item still present in the new
     * collection; the contains() check relies on the items' equals().
     */
    protected void updateItems(Collection<T> items) {
        grid.setSelectionMode(Grid.SelectionMode.SINGLE);
        grid.getDataProvider().refreshAll();
        grid.setSelectionMode(Grid.SelectionMode.MULTI);
        grid.setItems(items);        
        for (T item : selectedItemSet) {
            if (items.contains(item)) {
                grid.select(item);
            }
        }
    }
    
    /**
     * Does nothing when no row is selected. With several rows the tab caption is the fixed "Bulk
     * Edit"; with one row it is the edit-title message formatted with getId() of that row.
     */
    protected void showEditTab() {
        if (!grid.getSelectedItems().isEmpty()) {
            String caption = null;
            if (grid.getSelectedItems().size() > 1) {
                caption = "Bulk Edit";
            } else {
                caption = controller.getMessage(getEditTitle(), 
                    getId(grid.getSelectedItems().iterator().next()));
            }
            EditFormLayout formLayout = new EditFormLayout(caption, true, true, false);
            addCloseableTab(caption, new Icon(VaadinIcon.EDIT), formLayout);
        }        
    }

    /**
     * Default id is empty; subclasses override it to name the row in the edit caption.
     */
    protected String getId(T item) {
        return "";
    }

    public String getDescriptionKey() {
        return descriptionKey;
    }

    /**
     * Rebuilds the toolbar from scratch in a fixed order: New, left extras and a separator, then
     * Edit, Delete and middle extras, all only when the grid can be modified; then an expanding
     * spacer, right extras, search field and column toggler.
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
            // Edit needs both permission and a selection; its tooltip is written only when
            // permission is refused, so a reason from isEditEnabled() is shown on hover.
            if (isEditEnabled(tooltipEdit)) {
                editButton.setEnabled(!grid.getSelectedItems().isEmpty());
            } else {
                editButton.setEnabled(false);
                editButton.getElement().setAttribute("title", tooltipEdit.toString());
            }
            // Delete and New always get their tooltip attribute, which is empty when the check
            // wrote nothing.
            deleteButton.setEnabled(isDeleteEnabled(tooltipDelete));
            deleteButton.getElement().setAttribute("title", tooltipDelete.toString());
            newButton.setEnabled(isNewEnabled(tooltipNew));
            newButton.getElement().setAttribute("title", tooltipNew.toString());
            buttonLayout.add(deleteButton);
            addButtonsMiddle(buttonLayout);
        }
        Span spacer = new Span();
        buttonLayout.add(spacer);
        // The spacer takes all spare width, pushing the right extras, search field and column
        // toggler to the right edge.
        buttonLayout.expand(spacer);
        addButtonsRight(buttonLayout);
        buttonLayout.add(searchField);
        buttonLayout.add(columnVisibilityToggler);
    }
    
    /**
     * Defaults to read-only: with false, no New, Edit, Delete or Save buttons appear, and Enter
     * and double-click do not open edit tabs.
     */
    protected boolean gridCanBeModified() {
        return false;
    }

    protected abstract boolean isDeleteEnabled(StringBuilder tooltip);

    protected abstract boolean isNewEnabled(StringBuilder tooltip);

    protected abstract boolean isEditEnabled(StringBuilder tooltip);

    protected void addButtonsLeft(FlexLayout buttonLayout) {
    }

    protected void addButtonsMiddle(FlexLayout buttonLayout) {
    }

    protected void addButtonsRight(FlexLayout buttonLayout) {
    }

    protected abstract AbstractForm<T> createForm(boolean newItem, boolean delete);

    protected abstract void initGrid();

    protected abstract void fillGrid(Grid<T> grid);

    protected abstract Map<String, String> getVisibleGridColumns();

    protected abstract String getKeyColumn();

    protected abstract String[] getFilterColumns();

    protected abstract void hideColumns();

    /**
     * Builds the grid columns from getVisibleGridColumns() (key to header) plus three audit
     * columns appended here. The returned map must accept put(), and its key iteration order
     * becomes the column order.
     */
    @SuppressWarnings("rawtypes")
    protected void configureGridColumns() {
        Map<String, String> visibleColumns = getVisibleGridColumns();
        visibleColumns.put("lastUpdateTime", controller.getMessage("Last Updated"));
        visibleColumns.put("lastUpdateBy", controller.getMessage("Last Updated By"));
        visibleColumns.put("createTime", controller.getMessage("Created"));

        Set<String> colKeys = visibleColumns.keySet();
        // setColumns() creates property-backed columns for each key, including the audit ones,
        // which are replaced next.
        grid.setColumns(colKeys.toArray(new String[colKeys.size()]));

        // Replace the plain date columns with formatted ones that still sort by date
        grid.removeColumnByKey("lastUpdateTime");
        // The date columns are re-added as formatted text but compare by the raw Date, so sorting
        // is chronological instead of alphabetical on the formatted string.
        grid.addColumn((Serializable & ValueProvider<T, String>) item -> 
                UiUtils.formatDate(controller, item.getLastUpdateTime())).setComparator(
                    (Serializable & ValueProvider<T, Date>) item -> item.getLastUpdateTime()).setKey("lastUpdateTime").setHeader(controller
                .getMessage("Last Updated"));
        grid.removeColumnByKey("createTime");
        grid.addColumn((Serializable & ValueProvider<T, String>) item -> 
                UiUtils.formatDate(controller, item.getCreateTime())).setComparator(
                    (Serializable & ValueProvider<T, Date>) item -> item.getCreateTime()).setKey("createTime").setHeader(controller
                .getMessage("Created"));

        // Re-added columns land at the end, so the order is reset to the map's key order.
        List<Grid.Column<T>> cols = colKeys.stream().map(key -> grid.getColumnByKey(key))
                .collect(Collectors.toList());
        grid.setColumnOrder(cols);

        for (String key : colKeys) {
            grid.getColumnByKey(key).setHeader(visibleColumns.get(key)).setResizable(true);
            columnVisibilityToggler.addColumn(grid.getColumnByKey(key), visibleColumns.get(key));
        }

        // Runs last, after every column exists and is registered with the toggler.
        hideColumns();
    }

    public void onRefresh(Object... params) {
        this.refreshUI();
    }

    /**
     * Any exception during the refresh is logged and shown as a generic error notification rather
     * than propagated to the UI thread.
     */
    protected void refreshUI() {
        try {
            search(searchField.getValue());
            updateDisplaySpan();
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

    /**
     * Closing a tab goes through the content's own close path: edit forms may ask to discard
     * changes and column panels close themselves; any other tab is removed at once.
     */
    @Override
    public void remove(TabSheet.EnhancedTab tab) {
        Component component = tab.getComponent();
        if (component instanceof AbstractEditPanel.EditFormLayout) {
            ((EditFormLayout) component).closeForm(false);
        } else if (component instanceof TransformEditPanel.EditColumnsPanel) {
            ((TransformEditPanel.EditColumnsPanel) component).close();
        } else {
            forceRemove(tab);
        }
    }

    /**
     * When the closed tab is selected and others exist, selection moves to the next tab, or to the
     * previous one if it was last. With 3 tabs, closing index 2 selects 1 and closing index 0
     * selects 1. The grid is refreshed after every removal.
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

    /**
     * Always allows leaving the screen; exitClosure is never run here.
     */
    public boolean onExit(final Runnable exitClosure) {
        return true;
    }

    protected String message(String messageKey) {
        return controller.getMessage(messageKey);
    }

    /**
     * Joins the values with ", " in the set's iteration order, so a set of "a" and "b" may give
     * "a, b"; an empty set records an empty value.
     */
    protected void addEvent(String eventCode, Set<String> values) {
        String finalValue = "";
        for (Iterator<String> iterator = values.iterator(); iterator.hasNext();) {
            finalValue += iterator.next();
            if (iterator.hasNext()) {
                finalValue += ", ";
            }
        }
        addEvent(eventCode, finalValue);
    }

    /**
     * Records a console event for the current user, using this engine's node id for both node
     * fields.
     */
    protected void addEvent(String eventCode, String value) {
        String nodeId = controller.getSymmetricEngine().getNodeId();
        controller.getConsoleEventService().addEvent(new ConsoleEvent(controller.getConsoleUser().getUserId(), eventCode, nodeId, nodeId, null, value));        
    }

    public void applicationClosing() {
    }

    protected boolean canSaveAsCopy() {
        return false;
    }

    /**
     * Adds the separator to buttonLayout itself and also returns it; resetButtonLayout() adds the
     * returned span again, which places that same component at the end of the layout.
     */
    protected Span buildSeperater() {
        Span separator = new Span(" ");
        separator.addClassName("vrule");
        separator.setHeight("100%");
        separator.setWidth(null);
        buttonLayout.add(separator);
        return separator;
    }

    protected boolean checkViolations() {
        return false;
    }


    /**
     * Tab content for one create, edit or bulk-edit session: a toolbar above a split pane with the
     * form on the left and help text on the right. It also serves as the form's listener, so saves
     * and deletes refresh the grid.
     */
    public class EditFormLayout extends VerticalLayout implements IFormListener {

        private static final long serialVersionUID = 1L;

        /**
         * Created as a non-delete form; newItem decides whether it starts empty or edits the
         * selection.
         */
        AbstractForm<?> form;

        String caption;

        Button helpButton;

        Button advancedOptionsButton;

        /**
         * Set once the user toggles advanced options, so that closeForm() stores the new
         * preference in the controller.
         */
        boolean showAdvancedChanged;

        Button saveButton;

        Button cancelButton;

        ShortcutRegistration cancelRegistration;

        CustomSplitLayout hsplit;

        /**
         * Splitter position to restore when help is shown again.
         */
        double lastSplitPosition;

        Label helpTextLabel;

        public EditFormLayout(String caption, boolean save, boolean cancel, boolean newItem) {
            form = createForm(newItem, false);
            form.setFormListener(this);
            this.caption = caption;

            // The help toggle exists only when help HTML is available, and it decides what to do
            // from its own current text.
            if (UiUtils.hasHelpHtml()) {
                helpButton = UiUtils.createLinkButton("Hide Help", (Serializable & ComponentEventListener<ClickEvent<Button>>) (event) -> {
                    if (helpButton.getText().equals("Hide Help")) {
                        hideHelp();
                    } else {
                        showHelp();
                    }
                });
            }
            
            advancedOptionsButton = UiUtils.createLinkButton("Show Advanced Options", (Serializable & ComponentEventListener<ClickEvent<Button>>) (event) -> {
                showAdvancedChanged = true;
                // The state is read from the button text against the literal "Show Advanced
                // Options", so the text set on each branch must keep matching that literal.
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
            saveButton.addClickListener((Serializable & ComponentEventListener<ClickEvent<Button>>) event -> {
                // save(false) saves normally and save(true) saves as a copy; the tab closes,
                // without prompting, only when the save reports success.
                if (form.save(false)) {
                    closeForm(true);
                }
            });
            Button saveAsCopyButton = new Button(controller.getMessage("Save as Copy"));
            saveAsCopyButton.addClickListener((Serializable & ComponentEventListener<ClickEvent<Button>>) event -> {
                if (form.save(true)) {
                    closeForm(true);
                }
            });
            cancelButton = new Button(controller.getMessage("Cancel"));
            // Escape triggers Cancel from the moment the layout is built.
            enableCancelShortcut(true);
            cancelButton.addClickListener((Serializable & ComponentEventListener<ClickEvent<Button>>) event -> {
                closeForm(false);
            });
            HorizontalLayout toolbarLayout = new HorizontalLayout();
            toolbarLayout.setSpacing(true);
            add(toolbarLayout);
            // Save appears only for modifiable grids when requested; Save as Copy also needs
            // subclass support, an existing item and exactly one selected row.
            if (gridCanBeModified() && save) {
                toolbarLayout.add(saveButton);
                if (canSaveAsCopy() && !newItem
                        && grid.getSelectedItems().size() == 1) {
                    toolbarLayout.add(saveAsCopyButton);
                }
            }
            if (cancel) {
                toolbarLayout.add(cancelButton);
            }
            toolbarLayout.addAndExpand(new Span());
            // Bulk forms never offer the advanced toggle.
            if (form.hasAdvancedOptions() && ! form.isBulkForm()) {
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
            // Help starts hidden when there is no help HTML or the engine parameter
            // console.help.show is false.
            if (!UiUtils.hasHelpHtml() ||
                    ! controller.getSymmetricEngine().getParameterService().is("console.help.show")) {
                hideHelp();
            }
            rightVert.add(new H3("Help"), helpTextLabel);
            rightPanel.setContent(rightVert);

            hsplit.addToSecondary(rightPanel);
            
            addAndExpand(hsplit);            
            // The split starts at 50 and that position is remembered, so Show Help restores the
            // half-and-half split.
            hsplit.setSplitterPosition(50);            
            lastSplitPosition = hsplit.getSplitterPosition();

            setSpacing(true);
            setMargin(false);
            setSizeFull();            
            
            // Applies the user's last advanced-options choice stored in the controller.
            if (controller.isShowAdvanced()) {
                form.setAdvancedOptionsVisible(true);
                advancedOptionsButton.setText(controller.getMessage("Hide Advanced Options"));
                updateHelpTextSpan();             
            }            
        }

        /**
         * Refreshes the grid and the count after a save; closing the tab is left to the save
         * button handler.
         */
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
         * Remembers the current split, then pushes the splitter fully right and forces the form
         * pane to full width so that the help pane is hidden.
         */
        protected void hideHelp() {
            lastSplitPosition = hsplit.getSplitterPosition();
            hsplit.setSplitterPosition(100);
            hsplit.setPrimaryStyle("min-width", "100%");
            if (helpButton != null) {
                helpButton.setText("Show Help");
            }
        }
        
        /**
         * Restores the remembered split and lifts the full-width constraint on the form pane.
         */
        protected void showHelp() {
            hsplit.setSplitterPosition(lastSplitPosition);
            hsplit.setPrimaryStyle("min-width", "0%");
            if (helpButton != null) {
                helpButton.setText("Hide Help");
            }            
        }
        
        /**
         * Advanced help is requested when advanced options are shown or the form is a bulk form.
         * Blank help text hides the help pane and its toggle button.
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
         * Registers Escape at most once and removes it when disabled, so that repeated calls do
         * not stack listeners.
         */
        public void enableCancelShortcut(boolean enable) {
            if (enable && cancelRegistration == null) {
                cancelRegistration = Shortcuts.addShortcutListener(this,
                        (Command & Serializable) () -> {
                            cancelButton.clickInClient();
                        },
                        Key.ESCAPE);
            } else if (!enable && cancelRegistration != null) {
                cancelRegistration.remove();
                cancelRegistration = null;
            }
        }

        public AbstractForm<?> getForm() {
            return form;
        }
        
        public EditFormLayout getFormLayout() {
            return this;
        }

        /**
         * Saves any changed advanced-options preference first. Unless forced, unsaved binder
         * changes trigger a confirmation; Escape is disabled while that dialog is open and
         * re-enabled on No, while Yes removes the tab. Otherwise the tab found by caption is
         * removed, if one exists.
         */
        public void closeForm(boolean force) {
            if (showAdvancedChanged) {
                controller.setShowAdvanced(! advancedOptionsButton.getText().equals("Show Advanced Options"));
            }                    
            if (!force && form.getBinder() != null && form.getBinder().hasChanges()) {
                enableCancelShortcut(false);
                ConfirmDialog confirm = new ConfirmDialog(
                        controller.getMessage("Cancel Editing?"),
                        controller.getMessage("Changes will be lost.  Are you sure you want to leave edit mode?"),
                        controller.getMessage("Yes"),
                        (Serializable & ComponentEventListener<ConfirmDialog.ConfirmEvent>) event -> {
                            forceRemove(getTab(caption));
                        },
                        controller.getMessage("No"),
                        (Serializable & ComponentEventListener<ConfirmDialog.CancelEvent>) event -> {
                            enableCancelShortcut(true);
                        });
                confirm.open();
            } else {
                TabSheet.EnhancedTab tab = getTab(caption);
                if (tab != null) {
                    forceRemove(tab);
                }
            }
        }

    }

}
