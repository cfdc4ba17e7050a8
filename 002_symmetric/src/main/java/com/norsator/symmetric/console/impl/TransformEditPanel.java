/*
 * Provides the console screen for table transforms. A grid lists transform definitions, filtered
 * by a search text. Privilege checks decide which of New, Edit, Delete, Auto Create and Edit
 * Columns the user may use. Edit Columns opens an EditColumnsPanel tab for the selected
 * transforms: it shows the column mappings they share, lets the user add, insert, edit, delete and
 * drag-reorder them, and saves them back through the transform service. TransformEditDialog edits
 * one column mapping in that tab, rebuilding a type-specific form whenever the transform type
 * changes and writing into the column object held in the panel's list. AutoCreateTransformsDialog
 * turns selected trigger routers of one node group link into new EXTRACT transforms and then
 * refreshes the main grid.
 */
package com.norsator.symmetric.console.impl;

import bsh.Parser;

import com.norsator.symmetric.console.model.ConsoleEvent;
import com.norsator.symmetric.console.ui.common.AbstractCrudPanel;
import com.norsator.symmetric.console.ui.common.BaseDialog;
import com.norsator.symmetric.console.ui.common.BuiltInVariableListener;
import com.norsator.symmetric.console.ui.common.ConfirmDialog;
import com.norsator.symmetric.console.ui.common.ConsoleController;
import com.norsator.symmetric.console.ui.common.ScreenPanel;
import com.norsator.symmetric.console.ui.common.UiUtils;
import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.HasValue.ValueChangeListener;
import com.vaadin.flow.component.Key;
import com.vaadin.flow.component.KeyModifier;
import com.vaadin.flow.component.ShortcutRegistration;
import com.vaadin.flow.component.Shortcuts;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.button.ButtonVariant;
import com.vaadin.flow.component.checkbox.Checkbox;
import com.vaadin.flow.component.combobox.ComboBox;
import com.vaadin.flow.component.combobox.GeneratedVaadinComboBox.CustomValueSetEvent;
import com.vaadin.flow.component.contextmenu.MenuItem;
import com.vaadin.flow.component.dialog.Dialog;
import com.vaadin.flow.component.formlayout.FormLayout;
import com.vaadin.flow.component.formlayout.FormLayout.ResponsiveStep;
import com.vaadin.flow.component.formlayout.FormLayout.ResponsiveStep.LabelsPosition;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.grid.Grid.SelectionMode;
import com.vaadin.flow.component.grid.ItemClickEvent;
import com.vaadin.flow.component.grid.dnd.GridDropLocation;
import com.vaadin.flow.component.grid.dnd.GridDropMode;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.icon.Icon;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.listbox.ListBox;
import com.vaadin.flow.component.menubar.MenuBar;
import com.vaadin.flow.component.orderedlayout.FlexComponent.Alignment;
import com.vaadin.flow.component.orderedlayout.FlexLayout;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.page.Page.ExtendedClientDetailsReceiver;
import com.vaadin.flow.component.radiobutton.RadioButtonGroup;
import com.vaadin.flow.component.radiobutton.RadioGroupVariant;
import com.vaadin.flow.component.select.Select;
import com.vaadin.flow.component.tabs.Tabs.SelectedChangeEvent;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.data.binder.Binder;
import com.vaadin.flow.data.binder.BinderValidationStatus;
import com.vaadin.flow.data.binder.ValidationException;
import com.vaadin.flow.data.provider.Query;
import com.vaadin.flow.data.value.ValueChangeMode;
import com.vaadin.flow.function.ValueProvider;

import de.f0rce.ace.AceEditor;
import de.f0rce.ace.enums.AceMode;

import java.io.Serializable;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.norsator.db.model.Column;
import org.norsator.db.model.Table;
import org.norsator.db.sql.ISqlTemplate;
import org.norsator.properties.TypedProperties;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.db.ISymmetricDialect;
import org.norsator.symmetric.io.data.DataContext;
import org.norsator.symmetric.io.data.DataEventType;
import org.norsator.symmetric.io.data.transform.ColumnPolicy;
import org.norsator.symmetric.io.data.transform.TransformColumn;
import org.norsator.symmetric.io.data.transform.TransformColumn.IncludeOnType;
import org.norsator.symmetric.io.data.transform.TransformPoint;
import org.norsator.symmetric.io.data.transform.TransformTable;
import org.norsator.symmetric.io.data.transform.TransformedData;
import org.norsator.symmetric.io.data.transform.VariableColumnTransform;
import org.norsator.symmetric.model.Node;
import org.norsator.symmetric.model.NodeGroupLink;
import org.norsator.symmetric.model.TriggerRouter;
import org.norsator.symmetric.service.IConfigurationService;
import org.norsator.symmetric.service.INodeService;
import org.norsator.symmetric.service.ITransformService;
import org.norsator.symmetric.service.impl.TransformService.TransformTableNodeGroupLink;
import org.norsator.vaadin.ui.common.ColumnVisibilityToggler;
import org.norsator.vaadin.ui.common.CommonUiUtils;
import org.norsator.vaadin.ui.common.CustomSplitLayout;
import org.norsator.vaadin.ui.common.Label;
import org.norsator.vaadin.ui.common.TabSheet;
import org.slf4j.Logger;

/**
 * The grid, searchField, itemList, tab helpers and shortcut registrations used here are inherited
 * from AbstractCrudPanel; this class supplies the transform columns, privilege rules, extra
 * buttons and the column editing tab.
 */
public class TransformEditPanel extends AbstractCrudPanel implements ScreenPanel {

    private static final long serialVersionUID = 1L;
    /**
     * Assigned only in addButtonsMiddle and null until that runs, which is why each use outside
     * that method checks for null first. Its enabled state follows the grid selection and the
     * user's write privilege for "Edit Columns".
     */
    Button editColumnsButton;
    /**
     * Enter-key registration that clicks Edit Columns. The tab listener removes it and sets it to
     * null when another tab is selected, and registers a new one when the main tab is selected
     * again.
     */
    ShortcutRegistration enterShortcut;

    /**
     * Replaces the inherited item click and default Enter handling with transform-specific
     * behaviour. A single click makes the clicked row the only selection, a double click opens the
     * columns tab, and Enter in the grid clicks Edit Columns when exactly one transform is
     * selected. A tab change listener then keeps the Enter shortcut registered only while the main
     * tab is in front.
     */
    public TransformEditPanel(final ConsoleController controller) {
        super(
                "A transformation is a mapping from one table definition to another.  After you create a 'New' transform, use 'Edit Columns' to map columns.  While editing columns, drag and drop rows to reorder them.",
                controller);
        // Drops the inherited click handler so that its behaviour does not run alongside the
        // handler registered next.
        itemClickListenerRegistration.remove();
        grid.addItemClickListener((ComponentEventListener<ItemClickEvent<
                TransformTableNodeGroupLink>>) e -> {
                    // Deselecting first means a click leaves exactly the clicked row selected, so
                    // a double click opens columns for that row alone.
                    grid.deselectAll();
                    grid.select(e.getItem());
                    // The null check covers clicks that arrive before addButtonsMiddle has built
                    // the button. A click count of 2 marks a double click, and the item check
                    // skips clicks that carry no row.
                    if (editColumnsButton != null && e.getClickCount() == 2
                            && e.getItem() != null) {
                        openColumnsTab();
                    }
                });
        // The inherited Enter shortcut is removed so that Enter does not trigger both it and the
        // Edit Columns shortcut below.
        defaultEnterRegistration.remove();
        // Registered on the panel but listened for on the grid, so it fires only while focus is in
        // the grid. It goes through the button's click listener rather than calling openColumnsTab
        // directly.
        enterShortcut = Shortcuts.addShortcutListener(this, () -> {
            if (editColumnsButton != null && grid.getSelectedItems().size() == 1) {
                editColumnsButton.click();
            }
        }, Key.ENTER);
        enterShortcut.listenOn(grid);
        // With nothing selected Edit Columns is disabled. With one or more rows selected it is
        // enabled only if the user also has write privilege for "Edit Columns".
        grid.addSelectionListener(event -> {
            if (editColumnsButton != null) {
                editColumnsButton.setEnabled(!grid.getSelectedItems().isEmpty()
                        && controller.getConsoleUser().hasPrivilegeWrite("Edit Columns"));
            }
        });
        // Ties the Enter shortcut to tab selection. Selecting the main tab registers the shortcut
        // again if none exists; selecting any other tab removes it.
        addSelectedTabChangeListener(
                (ComponentEventListener<SelectedChangeEvent>) event -> {
                    // mainTab is checked for null because the listener may be called before the
                    // main tab has been set.
                    if (this.mainTab != null && mainTab.equals(event.getSelectedTab())) {
                        if (enterShortcut == null) {
                            // This replacement shortcut is registered directly on the grid,
                            // whereas the constructor's first one is registered on the panel and
                            // listens on the grid. Both act only when a single row is selected.
                            enterShortcut = Shortcuts.addShortcutListener(grid, () -> {
                                if (editColumnsButton != null
                                        && grid.getSelectedItems().size() == 1) {
                                    editColumnsButton.click();
                                }
                            }, Key.ENTER);
                        }
                    } else {
                        // Clearing the field after removal lets the next return to the main tab
                        // see that it must register again.
                        if (enterShortcut != null) {
                            enterShortcut.remove();
                            enterShortcut = null;
                        }
                    }

                });
    }

    @Override
    public String getTitleKey() {
        return "Transforms";
    }

    @Override
    public String getEditTitle() {
        return "Edit '%s' Transform";
    }

    @Override
    public String getNewTitle() {
        return "New Transform";
    }

    protected String getItemTransformId(TransformTableNodeGroupLink item) {
        return item.getTransformId();
    }

    /**
     * Enables Edit Columns by write privilege alone, without looking at the selection. The null
     * check covers calls made before addButtonsMiddle has built the button.
     */
    @Override
    protected void itemSelected() {
        if (editColumnsButton != null) {
            editColumnsButton.setEnabled(
                    controller.getConsoleUser().hasPrivilegeWrite("Edit Columns"));
        }
    }

    /**
     * Disables Edit Columns. addButtonsMiddle calls this right after creating the button, so the
     * button starts disabled whatever its own privilege check decided.
     */
    @Override
    protected void noItemsSelected() {
        if (editColumnsButton != null) {
            editColumnsButton.setEnabled(false);
        }
    }

    /**
     * Opens a closeable tab that edits the columns of every selected transform. It does nothing
     * unless a row is selected, the button exists and is visible, and the user has read privilege
     * for "Edit Columns". As a result the double-click and Enter paths obey the same limits as the
     * button.
     */
    protected void openColumnsTab() {
        if (!grid.getSelectedItems().isEmpty() && editColumnsButton != null
                && editColumnsButton.isVisible()
                && controller.getConsoleUser().hasPrivilegeRead("Edit Columns")) {
            // Copies the selection into a list, so the new panel works with a fixed set of
            // transforms even if the grid selection changes while the tab is open.
            List<TransformTableNodeGroupLink> transforms = new ArrayList<>(
                    grid.getSelectedItems().size());
            for (TransformTableNodeGroupLink transformTable : grid.getSelectedItems()) {
                transforms.add(transformTable);
            }
            // For example, selecting only "orders_xform" gives the tab title argument
            // "orders_xform", while selecting two transforms gives "multiple transforms".
            String id = grid.getSelectedItems().size() == 1
                    ? ((TransformTableNodeGroupLink) grid.getSelectedItems().iterator().next()).getTransformId()
                    : "multiple transforms";
            EditColumnsPanel tab = new EditColumnsPanel(transforms);
            addCloseableTab(
                    controller.getMessage("Transform Columns for '%s'", id),
                    new Icon(VaadinIcon.SITEMAP),
                    tab);
        }
    }

    /**
     * Adds Auto Create, which opens the dialog that builds transforms from trigger routers. Read
     * privilege decides whether the button is added at all. Write privilege decides whether it is
     * enabled; without it, the button gets a tooltip naming the user's role.
     */
    @Override
    protected void addButtonsLeft(FlexLayout buttonLayout) {
        Button autoCreateButton = new Button(message("Auto Create..."));
        autoCreateButton.getStyle().set("margin", "4px");
        autoCreateButton
                .addClickListener((ComponentEventListener<ClickEvent<Button>>) event -> {
                    AutoCreateTransformsDialog window = new AutoCreateTransformsDialog(controller,
                            "Auto Create Transforms",
                            "Please select the tables you would like to create transforms for.");
                    window.open();
                });
        if (controller.getConsoleUser().hasPrivilegeWrite("Auto Create Transforms")) {
            autoCreateButton.setEnabled(true);
        } else {
            autoCreateButton.getElement().setAttribute("title",
                    String.format(
                            "Your role '%s' does not have the privileges needed for this action.",
                            controller.getConsoleUser().getRole()));
            autoCreateButton.setEnabled(false);
        }
        if (controller.getConsoleUser().hasPrivilegeRead("Auto Create Transforms")) {
            buttonLayout.add(autoCreateButton);
        }
    }

    /**
     * Applies the same read/write split as Auto Create to Edit Columns: read privilege adds the
     * button and write privilege enables it. A click goes through openColumnsTab.
     */
    @Override
    protected void addButtonsMiddle(FlexLayout buttonLayout) {
        editColumnsButton = new Button(message("Edit Columns"));
        editColumnsButton.getStyle().set("margin", "4px");
        editColumnsButton.addClickListener(
                (ComponentEventListener<ClickEvent<Button>>) event -> openColumnsTab());
        if (controller.getConsoleUser().hasPrivilegeWrite("Edit Columns")) {
            editColumnsButton.setEnabled(true);
        } else {
            editColumnsButton.getElement().setAttribute("title",
                    String.format(
                            "Your role '%s' does not have the privileges needed for this action.",
                            controller.getConsoleUser().getRole()));
            editColumnsButton.setEnabled(false);
        }
        if (controller.getConsoleUser().hasPrivilegeRead("Edit Columns")) {
            buttonLayout.add(editColumnsButton);
        }
        // Starts the button disabled, since nothing is selected yet; the grid's selection listener
        // enables it later.
        noItemsSelected();
    }

    /**
     * The form receives the current grid selection and the flag that tells it whether a new item
     * is being created.
     */
    @Override
    protected AbstractEditForm<TransformTableNodeGroupLink> createForm(boolean newItemFlag) {
        return new TransformTableForm(controller, grid.getSelectedItems(), newItemFlag);
    }

    @Override
    protected void initGrid() {
        grid = new Grid<>(TransformTableNodeGroupLink.class);
    }

    /**
     * Reloads the item list from the transform service on each call. A non-blank search text keeps
     * only transforms whose id contains it, ignoring case: "ord" keeps "ORDERS_XFORM" and
     * "ord_items" but drops "customers". A blank search shows the full list.
     */
    @Override
    protected void fillGrid(Grid grid) {
        ITransformService transformService = controller.getSymmetricEngine().getTransformService();
        // Empties the previous list before the field is given a new one.
        if (itemList != null) {
            itemList.clear();
        }
        if (!StringUtils.isBlank(searchField.getValue())) {
            itemList = new ArrayList<TransformTableNodeGroupLink>();
            List<TransformTableNodeGroupLink> allTransformTables = transformService
                    .getTransformTables(false, false);
            for (TransformTableNodeGroupLink transformTable : allTransformTables) {
                if (transformTable.getTransformId().toLowerCase()
                        .contains(searchField.getValue().toLowerCase())) {
                    itemList.add(transformTable);
                }
            }
        } else {
            itemList = transformService.getTransformTables(false, false);
        }
        grid.setItems(itemList);
    }

    @Override
    protected String getKeyColumn() {
        return "transformId";
    }

    @Override
    protected String[] getFilterColumns() {
        String[] columns = {
                "transformId"
        };
        return columns;
    }

    /**
     * Maps bean property names to header captions. The LinkedHashMap keeps insertion order, so
     * this is the order in which the columns are listed.
     */
    @Override
    protected Map<String, String> getVisibleGridColumns() {
        Map<String, String> columns = new LinkedHashMap<>();
        columns.put("transformId", controller.getMessage("Transform Id"));
        columns.put("nodeGroupLink", controller.getMessage("Group Link"));
        columns.put("transformPoint", controller.getMessage("Transform Point"));
        columns.put("sourceCatalogName", controller.getMessage("Source Catalog"));
        columns.put("sourceSchemaName", controller.getMessage("Source Schema"));
        columns.put("sourceTableName", controller.getMessage("Source Table"));
        columns.put("targetCatalogName", controller.getMessage("Target Catalog"));
        columns.put("targetSchemaName", controller.getMessage("Target Schema"));
        columns.put("targetTableName", controller.getMessage("Target Table"));
        columns.put("updateFirst", controller.getMessage("Update First"));
        columns.put("deleteAction", controller.getMessage("Delete Action"));
        columns.put("columnPolicy", controller.getMessage("Column Policy"));
        columns.put("transformOrder", controller.getMessage("Transform Order"));
        return columns;
    }

    /**
     * Hides the catalog, schema, update-first, delete-action and audit columns by default. Each
     * key must match an existing grid column key, because getColumnByKey returns null for an
     * unknown key.
     */
    @Override
    protected void hideColumns() {
        grid.getColumnByKey("sourceCatalogName").setVisible(false);
        grid.getColumnByKey("sourceSchemaName").setVisible(false);
        grid.getColumnByKey("targetCatalogName").setVisible(false);
        grid.getColumnByKey("targetSchemaName").setVisible(false);
        grid.getColumnByKey("updateFirst").setVisible(false);
        grid.getColumnByKey("deleteAction").setVisible(false);
        grid.getColumnByKey("lastUpdateTime").setVisible(false);
        grid.getColumnByKey("lastUpdateBy").setVisible(false);
        grid.getColumnByKey("createTime").setVisible(false);
    }

    /**
     * Delete needs both a selection and write privilege for "Create/Edit/Delete Transforms". With
     * nothing selected it returns false and leaves the tooltip empty. With a selection but no
     * privilege, it appends a tooltip naming the role.
     */
    @Override
    protected boolean isDeleteEnabled(StringBuilder tooltip) {
        if (!grid.getSelectedItems().isEmpty()) {
            if (controller.getConsoleUser().hasPrivilegeWrite("Create/Edit/Delete Transforms")) {
                return true;
            } else {
                tooltip.append(String.format(
                        "Your role '%s' does not have the privileges needed for this action.",
                        controller.getConsoleUser().getRole()));
                return false;
            }
        }
        return false;
    }

    /**
     * New and Edit depend only on the write privilege, not on the selection. Without the
     * privilege, the tooltip names the role, or "unknown" when the user has no role.
     */
    @Override
    protected boolean isNewEnabled(StringBuilder tooltip) {
        if (controller.getConsoleUser().hasPrivilegeWrite("Create/Edit/Delete Transforms")) {
            return true;
        }
        String consoleRoleId = "unknown";
        if (controller.getConsoleUser().getRole() != null) {
            consoleRoleId = controller.getConsoleUser().getRole();
        }
        tooltip.append(String.format(
                "Your role '%s' does not have the privileges needed for this action.",
                consoleRoleId));
        return false;
    }

    @Override
    protected boolean isEditEnabled(StringBuilder tooltip) {
        if (controller.getConsoleUser().hasPrivilegeWrite("Create/Edit/Delete Transforms")) {
            return true;
        }
        String consoleRoleId = "unknown";
        if (controller.getConsoleUser().getRole() != null) {
            consoleRoleId = controller.getConsoleUser().getRole();
        }
        tooltip.append(String.format(
                "Your role '%s' does not have the privileges needed for this action.",
                consoleRoleId));
        return false;
    }

    /**
     * The grid counts as modifiable if the user has read privilege for any one of the three
     * transform privileges.
     */
    @Override
    protected boolean gridCanBeModified() {
        boolean canModify = false;
        canModify = controller.getConsoleUser().hasPrivilegeRead("Create/Edit/Delete Transforms")
                || controller.getConsoleUser().hasPrivilegeRead("Auto Create Transforms")
                || controller.getConsoleUser().hasPrivilegeRead("Edit Columns");
        return canModify;
    }

    @Override
    public String getDocAnchor() {
        return "/doc/html/user-guide.html#_transforms";
    }

    /**
     * The base class's generic id lookup: the item is cast to TransformTableNodeGroupLink and
     * identified by its transform id.
     */
    @Override
    protected String getId(Object o) {
        return getItemTransformId((TransformTableNodeGroupLink) o);
    }

    /**
     * Tab for editing the column mappings of one or more transforms at once. With several
     * transforms it shows only the mappings they have in common and keeps each transform's other
     * columns as hidden columns. Saving then writes the common part to every transform and puts
     * back each one's own extras. All edits change the in-memory list until Save or Save and Close
     * succeeds.
     */
    public class EditColumnsPanel extends VerticalLayout {

        private static final long serialVersionUID = 1L;
        private Grid<TransformColumn> columnGrid;
        /**
         * Snapshot taken at load and after each successful Save. Cancel and requestClose compare
         * it with columns through List.equals to decide whether there are unsaved changes.
         */
        protected List<TransformColumn> savedColumns;
        /**
         * Working list shown in the grid. The add, insert, delete and drop handlers change it in
         * place, and each TransformEditDialog receives this same list object.
         */
        protected List<TransformColumn> columns;
        /**
         * Row being dragged. It is set on drag start and cleared on drag end, and the drop handler
         * moves this item.
         */
        private TransformColumn draggedColumn;
        /**
         * Maps each transform to the columns the service returns for its id. Its key set drives
         * saveColumns and the single-transform lookups in TransformEditDialog.
         */
        private Map<TransformTableNodeGroupLink, List<TransformColumn>> visibleColumnsByTable;
        /**
         * Maps each transform to its columns that are not among the shared visible ones.
         * saveColumns adds these back so they are not lost.
         */
        private Map<TransformTableNodeGroupLink, List<TransformColumn>> hiddenColumnsByTable;
        private Button saveAndCloseButton;
        private ShortcutRegistration saveAndCloseShortcut;
        private Button insertButton;
        private Button editButton;
        private Button deleteButton;
        private Button cancelButton;
        private ShortcutRegistration cancelShortcut;
        /**
         * Set to true after an insert or a drag reorder. From then on the Order column rewrites
         * each column's transformOrder to its list position.
         */
        private boolean orderChanged = false;

        /**
         * Loads columns for each transform, builds the button bar and grid, then computes the
         * shared visible list and the per-transform hidden lists before filling the grid. The
         * visible/hidden step must come after visibleColumnsByTable is loaded. savedColumns must
         * be copied before any edit so that the dirty check starts clean.
         */
        public EditColumnsPanel(final List<TransformTableNodeGroupLink> transformTables) {
            setSpacing(true);
            getStyle().set("margin", "0");
            ITransformService transformService = controller.getSymmetricEngine()
                    .getTransformService();
            visibleColumnsByTable = new HashMap<>(transformTables.size());
            for (TransformTableNodeGroupLink transformTableNodeGroupLink : transformTables) {
                visibleColumnsByTable.put(transformTableNodeGroupLink, transformService
                        .getTransformColumnsForTable(transformTableNodeGroupLink.getTransformId()));
            }

            HorizontalLayout topButtonLayout = new HorizontalLayout();
            topButtonLayout.setSpacing(true);
            saveAndCloseButton = new Button(controller.getMessage("Save and Close"));
            saveAndCloseButton
                    .addClickListener(
                            (ComponentEventListener<ClickEvent<com.vaadin.flow.component.button.Button>>) event -> {
                                // When saveColumns succeeds, posts a "Transform Modified" event
                                // with the set of affected ids and then removes the tab. When
                                // validation fails, the tab stays open behind the error
                                // notification.
                                if (saveColumns()) {
                                    addEvent("Transform Modified",
                                            transformTables.stream()
                                                    .map(TransformTable::getTransformId)
                                                    .collect(Collectors.toSet()));
                                    // The null check skips removal when no tab is found for this
                                    // panel.
                                    TabSheet.EnhancedTab tab = getTab(
                                            (com.vaadin.flow.component.Component) this);
                                    if (tab != null) {
                                        forceRemove(tab);
                                    }
                                }
                            });
            topButtonLayout.add(saveAndCloseButton);
            Button saveButton = new Button(controller.getMessage("Save"));
            saveButton
                    .addClickListener(
                            (ComponentEventListener<ClickEvent<com.vaadin.flow.component.button.Button>>) event -> {
                                if (saveColumns()) {
                                    // After a plain Save the snapshot is refreshed, so a later
                                    // Cancel with no further edits closes without asking.
                                    savedColumns = copyColumns(columns);
                                    addEvent("Transform Modified",
                                            transformTables.stream()
                                                    .map(TransformTable::getTransformId)
                                                    .collect(Collectors.toSet()));
                                }
                            });
            topButtonLayout.add(saveButton);
            cancelButton = new Button(controller.getMessage("Cancel"));
            cancelButton
                    .addClickListener(
                            (ComponentEventListener<ClickEvent<com.vaadin.flow.component.button.Button>>) event -> {
                                // With unsaved changes the user must confirm before the tab is
                                // force-removed. If nothing has changed, the tab is removed at
                                // once.
                                if (!savedColumns.equals(columns)) {
                                    ConfirmDialog.show(UI.getCurrent(), controller.getMessage("Close tab?"),
                                            controller.getMessage(
                                                    "Changes will be lost.  Are you sure you want to close the Transform Columns tab?"),
                                            controller.getMessage("Yes"),
                                            controller.getMessage("No"), new ConfirmDialog.ConfirmCloseListener() {
                                                private static final long serialVersionUID = 1L;

                                                @Override
                                                public void onClose(ConfirmDialog dialog) {
                                                    if (dialog.isConfirmed()) {
                                                        forceRemove(
                                                                getTab((com.vaadin.flow.component.Component) EditColumnsPanel.this));
                                                    }
                                                }
                                            });
                                } else {
                                    // When nothing changed, the tab goes through the outer panel's
                                    // remove rather than forceRemove.
                                    TabSheet.EnhancedTab tab = getTab(
                                            (com.vaadin.flow.component.Component) this);
                                    if (tab != null) {
                                        TransformEditPanel.this.remove(tab);
                                    }
                                }
                            });
            topButtonLayout.add(cancelButton);

            // An expanding empty span pushes the buttons added after it to the right end of the
            // bar.
            topButtonLayout.addAndExpand(new Span());
            // Dialogs receive the transform only when the panel edits exactly one; with several it
            // is null, and the bsh editor then offers no data variable menu.
            final TransformTableNodeGroupLink transformTable = transformTables.size() == 1
                    ? transformTables.get(0) : null;
            Button addButton = new Button(message("Add"));
            addButton
                    .addClickListener(
                            (ComponentEventListener<ClickEvent<com.vaadin.flow.component.button.Button>>) event -> {
                                // Add appends an empty column, refreshes the grid and opens the
                                // editor on it. The column is already in the working list, so it
                                // remains there if the dialog is cancelled and can then be removed
                                // with Delete.
                                TransformColumn col = new TransformColumn();

                                columns.add(col);
                                columnGrid.setItems(columns);

                                TransformEditDialog transformEditDialog = new TransformEditDialog(
                                        transformTable, col, this, columnGrid, columns);

                                transformEditDialog.open();
                                transformEditDialog.focusTransformTypeList();
                            });
            topButtonLayout.add(addButton);
            insertButton = new Button(message("Insert"));
            insertButton.setEnabled(false);
            insertButton
                    .addClickListener(
                            (ComponentEventListener<ClickEvent<com.vaadin.flow.component.button.Button>>) event -> {
                                // Insert places a new empty column at the selected row's index,
                                // pushing that row down. With [A, B, C] and B selected, the list
                                // becomes [A, new, B, C]. Setting orderChanged makes the Order
                                // column renumber the rows to match.
                                orderChanged = true;
                                TransformColumn col = new TransformColumn();
                                columns.add(columns.indexOf(columnGrid.getSelectedItems()
                                        .iterator().next()), col);
                                columnGrid.setItems(columns);

                                TransformEditDialog transformEditDialog = new TransformEditDialog(
                                        transformTable, col, this, columnGrid, columns);

                                transformEditDialog.open();
                                transformEditDialog.focusTransformTypeList();
                            });
            topButtonLayout.add(insertButton);
            editButton = new Button(message("Edit"));
            editButton
                    .addClickListener(
                            (ComponentEventListener<ClickEvent<com.vaadin.flow.component.button.Button>>) event -> {
                                // Edit opens the dialog on the first selected column. The button
                                // is enabled only while a row is selected.
                                TransformColumn col = columnGrid.getSelectedItems()
                                        .iterator().next();

                                TransformEditDialog transformEditDialog = new TransformEditDialog(
                                        transformTable, col, this, columnGrid, columns);

                                transformEditDialog.open();
                                transformEditDialog.focusTransformTypeList();
                            });
            editButton.setEnabled(false);
            topButtonLayout.add(editButton);
            deleteButton = new Button(message("Delete"));
            deleteButton
                    .addClickListener(
                            (ComponentEventListener<ClickEvent<com.vaadin.flow.component.button.Button>>) event -> {
                                // Removes the selected column from the working list only; it
                                // leaves the stored transform on the next successful save.
                                columns.remove(columnGrid.getSelectedItems().iterator().next());
                                columnGrid.setItems(columns);
                                updateButtonStates();
                            });
            deleteButton.setEnabled(false);
            topButtonLayout.add(deleteButton);
            // Registers Ctrl+Enter for Save and Close and Escape for Cancel. Both buttons must
            // already exist when this runs.
            setShortcutsEnabled(true);

            ColumnVisibilityToggler columnVisibilityToggler = new ColumnVisibilityToggler();
            topButtonLayout.add(columnVisibilityToggler);
            add(topButtonLayout);

            // The columns built next show the PK flag, source, target, include-on type, transform
            // type, expression and order. Each is also registered with the visibility toggler so
            // the user can hide or show it.
            columnGrid = new Grid<TransformColumn>();
            columnGrid.setSizeFull();
            columnVisibilityToggler.addColumn(columnGrid
                    .addColumn((ValueProvider<TransformColumn, Object>) rowItem -> {
                        TransformColumn col = (TransformColumn) rowItem;
                        return col.isPk();
                    }).setHeader(controller.getMessage("PK")).setKey("pk"), controller.getMessage("PK"));
            columnVisibilityToggler.addColumn(columnGrid
                    .addColumn((ValueProvider<TransformColumn, Object>) rowItem -> {
                        TransformColumn col = (TransformColumn) rowItem;
                        return col.getSourceColumnName();
                    }).setHeader(controller.getMessage("Source")), controller.getMessage("Source"));
            columnVisibilityToggler.addColumn(columnGrid
                    .addColumn((ValueProvider<TransformColumn, Object>) rowItem -> {
                        TransformColumn col = (TransformColumn) rowItem;
                        return col.getTargetColumnName();
                    }).setHeader(controller.getMessage("Target")), controller.getMessage("Target"));
            columnVisibilityToggler.addColumn(columnGrid
                    .addColumn((ValueProvider<TransformColumn, Object>) rowItem -> {
                        TransformColumn col = (TransformColumn) rowItem;
                        return col.getIncludeOn();
                    }).setHeader(controller.getMessage("Transform On")), controller.getMessage("Transform On"));
            columnVisibilityToggler.addColumn(columnGrid
                    .addColumn((ValueProvider<TransformColumn, Object>) rowItem -> {
                        TransformColumn col = (TransformColumn) rowItem;
                        return col.getTransformType();
                    }).setHeader(controller.getMessage("Type")), controller.getMessage("Type"));
            columnVisibilityToggler
                    .addColumn(columnGrid
                            .addColumn(
                                    (ValueProvider<TransformColumn, Object>) rowItem -> {
                                        TransformColumn col = (TransformColumn) rowItem;
                                        return col.getTransformExpression();
                                    })
                            .setHeader(controller.getMessage("Expression")), controller.getMessage("Expression"));
            // The Order column starts hidden and can be shown through the toggler.
            columnVisibilityToggler
                    .addColumn(
                            columnGrid
                                    .addColumn(
                                            (ValueProvider<TransformColumn, Object>) rowItem -> {
                                                TransformColumn col = (TransformColumn) rowItem;
                                                // Rendering also renumbers. Once orderChanged is
                                                // set, each run of this provider stores the row's
                                                // list index as its transformOrder. For example,
                                                // after A is dragged below C in [A, B, C, D], the
                                                // list is [B, C, A, D] and A gets order 2.
                                                if (orderChanged) {
                                                    col.setTransformOrder(
                                                            columns.indexOf(col));
                                                }
                                                return col.getTransformOrder();
                                            })
                                    .setHeader(controller.getMessage("Order")), controller.getMessage("Order"))
                    .setVisible(false);

            columnGrid.setRowsDraggable(true);
            // Drop mode BETWEEN is turned on only while a drag is in progress and switched off at
            // drag end. Only the first dragged item is tracked.
            columnGrid.addDragStartListener(event -> {
                draggedColumn = (TransformColumn) event.getDraggedItems().get(0);
                columnGrid.setDropMode(GridDropMode.BETWEEN);
            });
            columnGrid.addDragEndListener(event -> {
                draggedColumn = null;
                columnGrid.setDropMode(null);
            });

            // Moves the dragged column to the drop position. Because the dragged item is removed
            // first, the target's index is read from the shorter list, and BELOW adds one.
            // Example: in [A, B, C, D], dropping A below C gives [B, C, D], where C is at 1, so A
            // is inserted at 2 and the result is [B, C, A, D]. Dropping a row on itself changes
            // nothing.
            columnGrid.addDropListener(event -> {
                TransformColumn dropOverItem = event.getDropTargetItem().get();
                if (!dropOverItem.equals(draggedColumn)) {
                    orderChanged = true;
                    columns.remove(draggedColumn);
                    int dropIndex = columns.indexOf(dropOverItem)
                            + (event.getDropLocation() == GridDropLocation.BELOW ? 1 : 0);
                    columns.add(dropIndex, draggedColumn);
                    columnGrid.getDataProvider().refreshAll();
                }
            });

            // Sorting is turned off on every column, so the grid shows rows in list order, which
            // is the order that gets numbered and saved.
            columnGrid.getColumns().stream().forEach(col -> {
                @SuppressWarnings("unused")
                Grid.Column<TransformColumn> column = col.setSortable(false).setResizable(true);
            });
            // Computes the columns common to all selected transforms. The first transform's list
            // is copied, and each later transform's list is intersected with it through retainAll,
            // which relies on TransformColumn.equals. If the first entry is missing, or a later
            // transform is null or has no column list, the result is empty. With one transform,
            // all of its columns are visible.
            List<TransformColumn> visibleColumns = null;
            for (TransformTableNodeGroupLink table : transformTables) {
                if (visibleColumns == null) {
                    if (table != null && visibleColumnsByTable.get(table) != null) {
                        visibleColumns = new ArrayList<>(visibleColumnsByTable.get(table));
                    } else {
                        visibleColumns = new ArrayList<>();
                        break;
                    }
                } else if (table != null && table.getTransformColumns() != null) {
                    visibleColumns.retainAll(visibleColumnsByTable.get(table));
                } else {
                    visibleColumns.clear();
                    break;
                }
            }
            // Each transform's hidden list is its own column list minus the visible ones. When the
            // visible list is empty, the hidden list holds all of that transform's columns.
            hiddenColumnsByTable = new HashMap<>();
            for (TransformTableNodeGroupLink table : transformTables) {
                List<TransformColumn> hiddenColumns = new ArrayList<>();
                if (table != null && table.getTransformColumns() != null) {
                    hiddenColumns.addAll(table.getTransformColumns());
                }
                hiddenColumns.removeAll(visibleColumns);
                hiddenColumnsByTable.put(table, hiddenColumns);
            }
            // Sorted by TransformColumn's natural ordering before display.
            Collections.sort(visibleColumns);
            // The snapshot is a copy, while columns becomes the visible list itself; later edits
            // therefore reach the grid but not the snapshot.
            savedColumns = copyColumns(visibleColumns);
            columns = visibleColumns;
            columnGrid.setItems(columns);
            // Insert, Edit and Delete follow the grid selection.
            columnGrid.addSelectionListener(event -> {
                updateButtonStates();
            });
            // A double click on a row opens the editor for that column.
            columnGrid.addItemClickListener(
                    (ComponentEventListener<ItemClickEvent<TransformColumn>>) event -> {
                        if (event.getClickCount() == 2 && event.getItem() != null) {
                            TransformColumn col = event.getItem();
                            TransformEditDialog transformEditDialog = new TransformEditDialog(
                                    transformTable, col, this, columnGrid, columns);

                            transformEditDialog.open();
                            transformEditDialog.focusTransformTypeList();
                        }
                    });
            addAndExpand(columnGrid);
        }

        /**
         * Builds new TransformColumn objects carrying names, PK flag, type, expression,
         * include-on, last updater and order. Edits the dialog makes to the working list's objects
         * therefore leave the snapshot unchanged. The transform id is not set on the copies.
         */
        protected List<TransformColumn> copyColumns(List<TransformColumn> columnList) {
            List<TransformColumn> newColumnList = new ArrayList<>(columnList.size());
            for (TransformColumn column : columnList) {
                TransformColumn newColumn = new TransformColumn(column.getSourceColumnName(),
                        column.getTargetColumnName(), column.isPk(), column.getTransformType(),
                        column.getTransformExpression());
                newColumn.setIncludeOn(column.getIncludeOn());
                newColumn.setLastUpdateBy(column.getLastUpdateBy());
                newColumn.setTransformOrder(column.getTransformOrder());
                newColumnList.add(newColumn);
            }
            return newColumnList;
        }

        /**
         * Insert, Delete and Edit are enabled exactly when at least one row is selected.
         */
        protected void updateButtonStates() {
            if (!columnGrid.getSelectedItems().isEmpty()) {
                insertButton.setEnabled(true);
                deleteButton.setEnabled(true);
                editButton.setEnabled(true);
            } else {
                insertButton.setEnabled(false);
                deleteButton.setEnabled(false);
                editButton.setEnabled(false);
            }
        }

        /**
         * With true, registers Ctrl+Enter and Escape and binds them to this panel's lifecycle;
         * with false, removes them. Dialogs and notifications call it with false while open and
         * with true when closed, so these keys do not save or close the tab behind them. A false
         * call needs an earlier true call, since the registration fields are null until then.
         */
        public void setShortcutsEnabled(boolean enable) {
            if (enable) {
                saveAndCloseShortcut = saveAndCloseButton.addClickShortcut(Key.ENTER,
                        KeyModifier.CONTROL);
                saveAndCloseShortcut.bindLifecycleTo(this);

                cancelShortcut = cancelButton.addClickShortcut(Key.ESCAPE);
                cancelShortcut.bindLifecycleTo(this);
            } else {
                saveAndCloseShortcut.remove();
                cancelShortcut.remove();
            }

        }

        /**
         * Validates the grid's columns and then saves them to every transform in the panel. For
         * each transform it checks the grid columns plus that transform's hidden columns: a
         * SPECIFIED policy needs a primary key column, and every column needs a target name. Then
         * target plus transform-on must be unique among the grid columns. Saving happens only
         * after all checks pass; the first failure shows a notification and returns false.
         */
        protected boolean saveColumns() {
            // Reads the columns back from the grid's data provider rather than from the columns
            // field.
            Collection<TransformColumn> transformColumns = (Collection<TransformColumn>) columnGrid.getDataProvider()
                    .fetch(new Query()).collect(Collectors.toList());
            for (TransformTableNodeGroupLink table : visibleColumnsByTable.keySet()) {
                boolean foundPk = false;
                boolean nullTargetColumnName = false;
                List<TransformColumn> columnsToSave = new ArrayList<>((Collection<TransformColumn>) columnGrid.getDataProvider()
                        .fetch(new Query()).collect(Collectors.toList()));
                columnsToSave.addAll(hiddenColumnsByTable.get(table));
                for (TransformColumn transformColumn : columnsToSave) {
                    if (transformColumn.isPk()) {
                        foundPk = true;
                    }
                    if (transformColumn.getTargetColumnName() == null) {
                        nullTargetColumnName = true;
                        break;
                    }
                }
                // For example, a SPECIFIED transform whose columns ID and NAME are both unmarked
                // fails here even if every target is set, while an IMPLIED transform passes
                // without a key.
                if (!foundPk && table.getColumnPolicy() == ColumnPolicy.SPECIFIED) {
                    CommonUiUtils.notify(String.format(
                            "Transform %s must have at least one primary key column",
                            table.getTransformId()),
                            opened -> setShortcutsEnabled(!opened));
                    return false;
                }
                if (nullTargetColumnName) {
                    CommonUiUtils.notify("A target must be specified for every column",
                            opened -> setShortcutsEnabled(!opened));
                    return false;
                }
            }
            // The key joins the target name and include-on with a colon, such as "ID:ALL". Two
            // columns mapping ID with ALL fail; ID with ALL and ID with another include-on type
            // pass. The columns first go into a HashSet, so columns equal to each other count
            // once. The offending column is selected to point the user to it.
            Set<String> uniqueSet = new HashSet<>();
            Set<TransformColumn> transformColumnSet = new HashSet<>(transformColumns);
            Iterator<TransformColumn> i = transformColumnSet.iterator();
            while (i.hasNext()) {
                TransformColumn transformColumn = i.next();
                String unique = transformColumn.getTargetColumnName() + ":"
                        + transformColumn.getIncludeOn().name();
                if (!uniqueSet.add(unique)) {
                    CommonUiUtils.notify("Target and Transform On must be unique for each Column",
                            opened -> setShortcutsEnabled(!opened));
                    columnGrid.deselectAll();
                    columnGrid.select(transformColumn);
                    return false;
                }
            }

            ITransformService transformService = controller.getSymmetricEngine()
                    .getTransformService();

            // Each transform gets its own clones of the grid columns, stamped with its transform
            // id, so no two transforms share column objects. The transform's hidden columns go in
            // front of them, and the combined list replaces its columns before it is saved.
            for (TransformTableNodeGroupLink table : visibleColumnsByTable.keySet()) {
                List<TransformColumn> columnsToSave = new ArrayList<>();
                for (TransformColumn column : transformColumns) {
                    columnsToSave.add(column.clone());
                }
                for (TransformColumn column : columnsToSave) {
                    column.setTransformId(table.getTransformId());
                }
                columnsToSave.addAll(0, hiddenColumnsByTable.get(table));
                table.setTransformColumns(columnsToSave);
                transformService.saveTransformTable(table, true);
            }
            return true;
        }

        /**
         * Same dirty check as Cancel. When columns differ from the snapshot, the user must confirm
         * before the tab is force-removed; otherwise it is removed at once.
         */
        public void requestClose() {
            if (!savedColumns.equals(columns)) {
                ConfirmDialog.show(UI.getCurrent(), controller.getMessage("Close tab?"),
                        controller.getMessage(
                                "Changes will be lost.  Are you sure you want to close the Transform Columns tab?"),
                        controller.getMessage("Yes"), controller.getMessage("No"),
                        new ConfirmDialog.ConfirmCloseListener() {
                            private static final long serialVersionUID = 1L;

                            @Override
                            public void onClose(ConfirmDialog dialog) {
                                if (dialog.isConfirmed()) {
                                    forceRemove(getTab(EditColumnsPanel.this));
                                }
                            }
                        });
            } else {
                forceRemove(getTab(this));
            }
        }
    }

    /**
     * A button that carries an item object alongside its caption.
     */
    class ItemButton extends Button {
        private static final long serialVersionUID = 1L;

        Object item;

        public ItemButton(String name, Object itemId) {
            super(name);
            item = itemId;
        }
    }

    /**
     * Modal dialog that edits one TransformColumn. The left pane lists transform types. Choosing
     * one rebuilds the right pane with help text, binder-backed fields for primary key, source,
     * target and transform on, and a type-specific expression input. Apply copies the type and
     * expression into the column, writes the bound fields, refreshes the column grid and closes.
     */
    class TransformEditDialog extends Dialog {

        private static final long serialVersionUID = 1L;

        private TransformColumn transformColumn;

        private EditColumnsPanel editColumnsPanel;

        private VerticalLayout detailsLayout;

        /**
         * Set when the chosen type fell through to the generic expression editor, so Apply knows
         * to read that editor for types it does not name.
         */
        private boolean usesGenericEditor;

        FormLayout formLayout;

        private Binder<TransformColumn> binder;

        /**
         * This editor and the input fields below are created again on each type change. Apply
         * reads whichever one the current type built.
         */
        private AceEditor expressionEditor;

        private Select<String> optionSelect;

        private ComboBox<String> timeColumnComboBox;

        private Button applyButton;

        private Button validateButton;

        private Span helpSpan;

        private TextField textValueField;

        private TextField endIndexField;

        private Checkbox changesOnlyCheckbox;

        private Checkbox ignoreNullsCheckbox;

        private ListBox<String> transformTypeList;

        /**
         * Builds the layout, fills the type list in sorted order from the column transforms the
         * service reports, then creates the buttons. The type list value is set last: that fires
         * the change listener, which builds the form and needs validateButton to exist already.
         */
        public TransformEditDialog(final TransformTableNodeGroupLink transformTable,
                final TransformColumn transformColumn, final EditColumnsPanel editColumnsWindow,
                final Grid<TransformColumn> columnGrid, final List<TransformColumn> columnList) {

            this.transformColumn = transformColumn;
            this.editColumnsPanel = editColumnsWindow;
            setModal(true);
            setCloseOnOutsideClick(false);
            // Turns off the panel's Ctrl+Enter and Escape while this dialog is open and turns them
            // back on when it closes.
            addOpenedChangeListener(event -> {
                editColumnsWindow.setShortcutsEnabled(!event.isOpened());
            });

            String transformType = transformColumn.getTransformType();
            // The original expression is captured once. Each rebuilt form starts from it, so text
            // typed under one type is not carried to another.
            final String transformExpression = transformColumn.getTransformExpression();

            Label titleLabel = new Label(controller.getMessage("Edit '%s' Transform",
                    transformColumn.getTargetColumnName()) + "<hr>");
            this.add(titleLabel);

            VerticalLayout verticalLayout = new VerticalLayout();

            verticalLayout.setSpacing(true);
            verticalLayout.setMargin(false);
            verticalLayout.setWidthFull();
            this.add(verticalLayout);

            final CustomSplitLayout layout = new CustomSplitLayout();
            layout.setSizeFull();
            layout.setSplitterPosition(18);
            // Sizes the dialog from the browser window once its details arrive. For example, a
            // window 1080 pixels high and 1920 wide gives a dialog 980px high and 1520px wide.
            UI.getCurrent().getPage().retrieveExtendedClientDetails(
                    (ExtendedClientDetailsReceiver & Serializable) details -> {
                        setHeight(details.getWindowInnerHeight() - 100 + "px");
                        setWidth(details.getWindowInnerWidth() - 400 + "px");
                    });

            detailsLayout = new VerticalLayout();
            detailsLayout.setSpacing(true);
            TransformEditPanel.this.getStyle().set("margin", "0 0 0 16px");
            detailsLayout.setSizeFull();

            verticalLayout.addAndExpand(layout);
            verticalLayout.setHeight("95%");

            // A TreeSet sorts the type names alphabetically for the list.
            Set<String> unorderedtypes = controller.getSymmetricEngine().getTransformService()
                    .getColumnTransforms().keySet();
            Set<String> types = new TreeSet<>();
            types.addAll(unorderedtypes);

            transformTypeList = new ListBox<String>();
            transformTypeList.setItems(types);
            transformTypeList.setWidth("95%");
            transformTypeList
                    .addValueChangeListener(
                            (ValueChangeListener & Serializable) valueChangeEvent -> {
                                // On each type change the right pane is cleared, Validate is
                                // hidden and detailsLayout is detached. The pane is then rebuilt
                                // for the new type and reattached at the end of this listener.
                                detailsLayout.removeAll();
                                validateButton.setVisible(false);
                                if (layout.getChildren()
                                        .collect(Collectors.toList())
                                        .contains(detailsLayout)) {
                                    layout.remove(detailsLayout);
                                }

                                // Reset here, so it is true only after the generic branch runs.
                                usesGenericEditor = false;

                                // Each branch first calls showHelpAndBuildForm, which adds the
                                // help text and the common bound fields, and then appends its own
                                // input for the expression.
                                if (transformTypeList.getValue().equals("const")) {
                                    showHelpAndBuildForm(
                                            "Constant Transform ('const'): This transformation type allows you to map a constant value to the given target column. The constant itself is placed in transform_expression.");

                                    expressionEditor = UiUtils.createAceEditor();
                                    expressionEditor.setSizeFull();
                                    expressionEditor.setValue(transformExpression);
                                    expressionEditor.setId("expression");
                                    com.vaadin.flow.component.html.Label expressionLabel = new com.vaadin.flow.component.html.Label("Expression");
                                    expressionLabel.setFor(expressionEditor);
                                    detailsLayout.add(expressionLabel);
                                    detailsLayout.addAndExpand(expressionEditor);

                                } else if (transformTypeList.getValue().equals("bsh")) {
                                    showHelpAndBuildForm(
                                            "BeanShell Script Transform ('bsh'): This transformation allows you to provide a BeanShell script in transform_expression and executes the script at the time of transformation.");

                                    HorizontalLayout menuLayout = new HorizontalLayout();

                                    MenuBar builtInVariableMenu = new MenuBar();
                                    MenuItem builtInVariables = builtInVariableMenu
                                            .addItem(controller.getMessage("Built-in Variables"));
                                    builtInVariables.add(UiUtils.getDropdownIcon());

                                    Map<String, Class<?>> builtInVariableMap = new HashMap<>();
                                    builtInVariableMap.put(
                                            controller.getMessage("bshContext - Map<String, Object>"),
                                            Map.class);
                                    builtInVariableMap.put(
                                            controller.getMessage("channelId - String"),
                                            String.class);
                                    builtInVariableMap.put(
                                            controller.getMessage("context - DataContext"),
                                            DataContext.class);
                                    builtInVariableMap.put(
                                            controller.getMessage("currentValue - String"),
                                            String.class);
                                    builtInVariableMap.put(
                                            controller.getMessage("engine - ISymmetricEngine"),
                                            ISymmetricEngine.class);
                                    builtInVariableMap.put(
                                            controller.getMessage("includeOn - IncludeOnType"),
                                            IncludeOnType.class);
                                    builtInVariableMap.put(
                                            controller.getMessage("log - Logger"),
                                            Logger.class);
                                    builtInVariableMap.put(
                                            controller.getMessage("oldValue - String"),
                                            String.class);
                                    builtInVariableMap.put(
                                            controller.getMessage("sourceCatalogName - String"),
                                            String.class);
                                    builtInVariableMap.put(
                                            controller.getMessage("sourceDmlType - DataEventType"),
                                            DataEventType.class);
                                    builtInVariableMap.put(
                                            controller.getMessage("sourceDmlTypeString - String"),
                                            String.class);
                                    builtInVariableMap.put(
                                            controller.getMessage("sourceNode - Object"),
                                            Object.class);
                                    builtInVariableMap.put(
                                            controller.getMessage("sourceNodeExternalId - Object"),
                                            Object.class);
                                    builtInVariableMap.put(
                                            controller.getMessage("sourceNodeGroupId - Object"),
                                            Object.class);
                                    builtInVariableMap.put(
                                            controller.getMessage("sourceNodeId - Object"),
                                            Object.class);
                                    builtInVariableMap.put(
                                            controller.getMessage("sourceSchemaName - String"),
                                            String.class);
                                    builtInVariableMap.put(
                                            controller.getMessage("sourceTableName - String"),
                                            String.class);
                                    builtInVariableMap.put(
                                            controller.getMessage("sqlTemplate - ISqlTemplate"),
                                            ISqlTemplate.class);
                                    builtInVariableMap.put(
                                            controller.getMessage("targetNode - Object"),
                                            Object.class);
                                    builtInVariableMap.put(
                                            controller.getMessage("targetNodeExternalId - Object"),
                                            Object.class);
                                    builtInVariableMap.put(
                                            controller.getMessage("targetNodeGroupId - Object"),
                                            Object.class);
                                    builtInVariableMap.put(
                                            controller.getMessage("targetNodeId - Object"),
                                            Object.class);
                                    builtInVariableMap.put(
                                            controller.getMessage("transformedData - TransformedData"),
                                            TransformedData.class);
                                    builtInVariableMap.put(
                                            controller.getMessage("transformColumn - TransformColumn"),
                                            TransformColumn.class);

                                    List<String> variables = new ArrayList<>(
                                            builtInVariableMap.keySet());
                                    Collections.sort(variables);
                                    for (String variable : variables) {
                                        // Each built-in variable becomes a submenu entry. Choosing
                                        // one inserts the variable name, which is the message text
                                        // up to its first space: "channelId - String" inserts
                                        // "channelId". If the editor has no text, the name becomes
                                        // its value; otherwise it replaces the current selection.
                                        builtInVariables.getSubMenu().addItem(variable,
                                                selectedItem -> {
                                                    String text = (String) expressionEditor
                                                            .getValue();
                                                    MenuItem item = (MenuItem) selectedItem
                                                            .getSource();
                                                    String var = item.getText().substring(0,
                                                            item.getText().indexOf(" "));
                                                    if (text != null) {
                                                        expressionEditor
                                                                .replaceTextAtCurrentSelection(
                                                                        var);
                                                    } else {
                                                        expressionEditor.setValue(var);
                                                    }
                                                });
                                    }
                                    menuLayout.add(builtInVariableMenu);

                                    // The menu actions read expressionEditor when clicked, so the
                                    // editor created here is the one they write to. Its listener
                                    // receives the same variable map as the menu.
                                    expressionEditor = UiUtils.createAceEditor();
                                    expressionEditor.addValueChangeListener(
                                            new BuiltInVariableListener(expressionEditor,
                                                    builtInVariableMap));

                                    MenuBar dataVariableMenu = new MenuBar();
                                    // Data variables come from the source table, read through the
                                    // DDL reader. They appear only when the dialog was opened for
                                    // a single transform and that table is found.
                                    if (transformTable != null) {

                                        Table table = controller.getSymmetricEngine()
                                                .getDatabasePlatform().getDdlReader().readTable(
                                                        transformTable.getSourceCatalogName(),
                                                        transformTable.getSourceSchemaName(),
                                                        transformTable.getSourceTableName());
                                        if (table != null) {
                                            MenuItem dataVariables = dataVariableMenu.addItem(
                                                    controller.getMessage("Data Variables"));
                                            dataVariables.add(UiUtils.getDropdownIcon());

                                            String[] columnNames = table.getColumnNames();
                                            // Each column appears twice, once as is and once with
                                            // an old_ prefix; the merged names are sorted and
                                            // shown in upper case. Columns ID and NAME give ID,
                                            // NAME, OLD_ID and OLD_NAME, and choosing OLD_ID
                                            // inserts "OLD_ID".
                                            String[] oldColumnNames = table.getColumnNames();

                                            for (int i = 0; i < oldColumnNames.length; i++) {
                                                oldColumnNames[i] = "old_" + oldColumnNames[i];
                                            }

                                            columnNames = (String[]) ArrayUtils.addAll(columnNames,
                                                    oldColumnNames);

                                            Arrays.sort(columnNames);

                                            for (String columnName : columnNames) {
                                                dataVariables.getSubMenu().addItem(
                                                        columnName.toUpperCase(),
                                                        selectedItem -> {
                                                            String text = (String) expressionEditor
                                                                    .getValue();
                                                            MenuItem item = (MenuItem) selectedItem
                                                                    .getSource();
                                                            if (text != null) {
                                                                expressionEditor
                                                                        .replaceTextAtCurrentSelection(
                                                                                item.getText());
                                                            } else {
                                                                expressionEditor.setValue(
                                                                        item.getText());
                                                            }
                                                        });
                                            }
                                            menuLayout.add(dataVariableMenu);
                                        }
                                    }

                                    detailsLayout.add(menuLayout);

                                    expressionEditor.setMode(AceMode.java);
                                    expressionEditor.setSizeFull();
                                    expressionEditor.setValue(transformExpression);
                                    expressionEditor.setId("expression");
                                    com.vaadin.flow.component.html.Label expressionLabel = new com.vaadin.flow.component.html.Label("Expression");
                                    expressionLabel.setFor(expressionEditor);
                                    detailsLayout.add(expressionLabel);
                                    detailsLayout.addAndExpand(expressionEditor);
                                    // bsh is the one type for which Validate is shown.
                                    validateButton.setVisible(true);

                                } else if (transformTypeList.getValue().equals("java")) {
                                    showHelpAndBuildForm(
                                            "Java Transform ('java'): Use Java code in the transform expression that is included in the transform method of a class that extends JavaColumnTransform. The class is compiled whenever the transform expression changes and kept in memory for runtime. The code must return a String for the new value of the column being mapped.");

                                    expressionEditor = UiUtils.createAceEditor();
                                    expressionEditor.setMode(AceMode.java);
                                    expressionEditor.setSizeFull();
                                    expressionEditor.setValue(transformExpression);
                                    expressionEditor.setId("expression");
                                    com.vaadin.flow.component.html.Label expressionLabel = new com.vaadin.flow.component.html.Label("Expression");
                                    expressionLabel.setFor(expressionEditor);
                                    detailsLayout.add(expressionLabel);
                                    detailsLayout.addAndExpand(expressionEditor);

                                } else if (transformTypeList.getValue().equals("variable")) {
                                    showHelpAndBuildForm(
                                            "Variable Transform ('variable'): This transformation type allows you to map a built-in dynamic variable to the given target column. The variable name is placed in transform_expression.");

                                    // The stored expression is preselected if it is one of the
                                    // options. Otherwise the first option is selected, so a new
                                    // variable column starts with it.
                                    String[] options = VariableColumnTransform.getOptions();
                                    optionSelect = new Select<String>(options);
                                    optionSelect.setWidth("50%");
                                    optionSelect.setEmptySelectionAllowed(false);
                                    for (String string : options) {
                                        if (transformExpression != null
                                                && transformExpression.equals(string)) {
                                            optionSelect.setValue(string);
                                        }
                                    }
                                    if (optionSelect.getValue() == null) {
                                        optionSelect.setValue(options[0]);
                                    }
                                    formLayout.addFormItem(optionSelect, "Enter Variable Value");
                                    addFillerSpan();

                                } else if (transformTypeList.getValue().equals("substr")) {
                                    showHelpAndBuildForm(
                                            "Substring Transform ('substr'): This transformation computes a substring of the source column data and uses the substring as the target column value. The transform_expression can be a single integer ( n , the beginning index), or a pair of comma-separated integers ( n,m - the beginning and ending index). The transform behaves as the Java substring function would using the specified values in transform_expression.");
                                    textValueField = new TextField();
                                    textValueField.setWidth("50%");
                                    formLayout.addFormItem(textValueField, "Begin Index");
                                    endIndexField = new TextField();
                                    endIndexField.setWidth("50%");
                                    // An "n,m" expression splits at the first comma, so "2,5"
                                    // fills Begin 2 and End 5. An expression without a comma, such
                                    // as "3", leaves both fields empty. Apply joins the two fields
                                    // with a comma, so begin 3 with an empty end saves "3,".
                                    if (transformExpression != null
                                            && transformExpression.contains(",")) {
                                        textValueField.setValue(transformExpression.substring(0,
                                                transformExpression.indexOf(",")));
                                        endIndexField.setValue(transformExpression
                                                .substring(transformExpression.indexOf(",") + 1));
                                    }
                                    formLayout.addFormItem(endIndexField, "End Index");
                                    addFillerSpan();

                                } else if (transformTypeList.getValue().equals("left")) {
                                    showHelpAndBuildForm("The Left Transform ('left') returns the first N characters");
                                    textValueField = new TextField();
                                    textValueField.setWidth("50%");
                                    formLayout.addFormItem(textValueField, "Number of Characters");
                                    // left, bleft, additive, copyIfChanged, isNull, isEmpty and
                                    // isBlank keep the whole expression in one text field, showing
                                    // null as empty.
                                    textValueField
                                            .setValue((transformExpression == null) ? "" : transformExpression);
                                    addFillerSpan();

                                } else if (transformTypeList.getValue().equals("trim")) {
                                    showHelpAndBuildForm(
                                            "The Trim Transform ('trim') removes whitespace at the start and end of a string");
                                    addFillerSpan();
                                } else if (transformTypeList.getValue().equals("bleft")) {
                                    showHelpAndBuildForm(
                                            "The Binary Left Transform ('bleft') returns characters that are part of the first N bytes");
                                    textValueField = new TextField();
                                    textValueField.setWidth("50%");
                                    formLayout.addFormItem(textValueField, "Number of Bytes");
                                    textValueField
                                            .setValue((transformExpression == null) ? "" : transformExpression);
                                    addFillerSpan();

                                } else if (transformTypeList.getValue().equals("multiply")) {
                                    showHelpAndBuildForm(
                                            "Multiplier Transform ('multiply'): This transformation allows for the creation of multiple rows in the target table based on the transform_expression. This transform type can only be used on a primary key column. The transform_expression is a SQL statement that returns the list to be used to create the multiple targets.");

                                    expressionEditor = UiUtils.createAceEditor();
                                    expressionEditor.setSizeFull();
                                    expressionEditor.setValue(transformExpression);
                                    expressionEditor.setId("expression");
                                    com.vaadin.flow.component.html.Label expressionLabel = new com.vaadin.flow.component.html.Label("Expression");
                                    expressionLabel.setFor(expressionEditor);
                                    detailsLayout.add(expressionLabel);
                                    detailsLayout.addAndExpand(expressionEditor);

                                } else if (transformTypeList.getValue().equals("lookup")) {
                                    showHelpAndBuildForm(
                                            "Lookup Transform ('lookup'): This transformation determines the target column value by using a query, contained in transform_expression to lookup the value in another table. The query must return a single row, and the first column of the query is used as the value. Your query references source column values by prefixing with a colon (e.g., :MY_COLUMN).  If the transform is an EXTRACT transform you can reference the source catalog using $(sourceCatalogName) or the source schema using $(sourceSchemaName).");

                                    expressionEditor = UiUtils.createAceEditor();
                                    expressionEditor.setMode(AceMode.sql);
                                    expressionEditor.setSizeFull();
                                    expressionEditor.setValue(transformExpression);
                                    expressionEditor.setId("expression");
                                    com.vaadin.flow.component.html.Label expressionLabel = new com.vaadin.flow.component.html.Label("Expression");
                                    expressionLabel.setFor(expressionEditor);
                                    detailsLayout.add(expressionLabel);
                                    detailsLayout.addAndExpand(expressionEditor);

                                } else if (transformTypeList.getValue()
                                        .equals("clarionDateTime")) {
                                    showHelpAndBuildForm(
                                            "Clarion Date Time ('clarionDateTime'): Convert a Clarion date with optional time into a timestamp. Clarion dates are stored as the number of days since December 28, 1800, while Clarion times are stored as hundredths of a second since midnight, plus one. Use a source column of the Clarion date and a target column of the timestamp.");

                                    timeColumnComboBox = new ComboBox<>();
                                    timeColumnComboBox.setWidth("50%");
                                    timeColumnComboBox
                                            .addCustomValueSetListener(
                                                    (ComponentEventListener<CustomValueSetEvent<ComboBox<String>>>) e -> {
                                                        // A typed value that is not in the list is added to
                                                        // the items and selected, so a column name missing
                                                        // from the cached table can still be entered.
                                                        Set<String> expressionSet = (Set<String>) timeColumnComboBox
                                                                .getDataProvider()
                                                                .fetch(new Query())
                                                                .collect(Collectors.toSet());
                                                        expressionSet
                                                                .add(e.getDetail());

                                                        timeColumnComboBox
                                                                .setItems(expressionSet);
                                                        timeColumnComboBox
                                                                .setValue(e.getDetail());
                                                    });

                                    // The time column choices come from the source table of the
                                    // first transform in the panel's map, looked up in the table
                                    // cache. When the panel holds several transforms, HashMap
                                    // iteration order decides which one that is.
                                    Iterator<TransformTableNodeGroupLink> i = editColumnsWindow.visibleColumnsByTable
                                            .keySet()
                                            .iterator();

                                    if (i.hasNext()) {
                                        TransformTableNodeGroupLink transform = i
                                                .next();
                                        Table table = controller.getSymmetricEngine()
                                                .getDatabasePlatform()
                                                .getTableFromCache(
                                                        transform.getSourceCatalogName(),
                                                        transform.getSourceSchemaName(),
                                                        transform.getSourceTableName(),
                                                        false);

                                        if (table != null) {
                                            // A stored expression that matches a column name is
                                            // selected. One that matches no column is added as an
                                            // extra item and selected, so the saved value still
                                            // shows. When the table is not cached, the combo gets
                                            // no items and no value.
                                            boolean found = false;
                                            Set<String> expressionItems = new HashSet<String>();
                                            String selectedItem = timeColumnComboBox.getValue();

                                            for (Column column : table.getColumns()) {
                                                expressionItems.add(column.getName());
                                                if (transformExpression != null
                                                        && transformExpression
                                                                .equals(column.getName())) {
                                                    selectedItem = column.getName();
                                                    found = true;
                                                }
                                            }
                                            if (!found && transformExpression != null) {
                                                expressionItems.add(transformExpression);
                                                selectedItem = transformExpression;
                                            }

                                            timeColumnComboBox.setItems(expressionItems);
                                            timeColumnComboBox.setValue(selectedItem);
                                        }
                                    }

                                    formLayout.addFormItem(timeColumnComboBox,
                                            "Optional source column that contains the time");
                                    addFillerSpan();

                                } else if (transformTypeList.getValue()
                                        .equals("columnsToRowsKey")) {
                                    showHelpAndBuildForm(
                                            "Columns To Rows ('columnsToRowsKey'): Convert column values from a single source row into a row per column value at the target. Two column mappings are needed to complete the work: use \"columnsToRowsKey\" to map which source column is used, and use \"columnsToRowsValue\" to map the value. The \"columnsToRowsKey\" mapping requires an expression in the format of \"column1=key1,column2=key2\" to list the source column names and which key value is stored in the target column.");

                                    expressionEditor = UiUtils.createAceEditor();
                                    expressionEditor.setSizeFull();
                                    expressionEditor.setValue(transformExpression);
                                    expressionEditor.setId("expression");
                                    com.vaadin.flow.component.html.Label expressionLabel = new com.vaadin.flow.component.html.Label("Expression");
                                    expressionLabel.setFor(expressionEditor);
                                    detailsLayout.add(expressionLabel);
                                    detailsLayout.addAndExpand(expressionEditor);

                                } else if (transformTypeList.getValue()
                                        .equals("columnsToRowsValue")) {
                                    showHelpAndBuildForm(
                                            "Columns To Rows ('columnsToRowsValue'): Convert column values from a single source row into a row per column value at the target. Two column mappings are needed to complete the work: use \"columnsToRowsKey\" to map which source column is used, and use \"columnsToRowsValue\" to map the value. The \"columnsToRowsValue\" mapping sets the column's value at the target and allows an optional expression: \"changesOnly=true\" to convert only rows when the old and new values have changed; \"ignoreNulls=true\" to convert only rows that are not null.");

                                    changesOnlyCheckbox = new Checkbox("Changes Only");
                                    changesOnlyCheckbox.setSizeFull();
                                    ignoreNullsCheckbox = new Checkbox("Ignore Nulls");
                                    ignoreNullsCheckbox.setSizeFull();

                                    // Reads the saved expression with substring checks. With a
                                    // comma, the text before it decides Changes Only and the text
                                    // after it decides Ignore Nulls. Without a comma, any "true"
                                    // sets whichever key is named. For example,
                                    // "changesOnly=true,ignoreNulls=false" ticks only Changes
                                    // Only, and "ignoreNulls=true" ticks only Ignore Nulls.
                                    if (transformExpression != null) {
                                        if (transformExpression.contains("changesOnly")) {
                                            if (transformExpression.contains(",")) {
                                                if (transformExpression
                                                        .substring(0,
                                                                transformExpression.indexOf(","))
                                                        .contains("true")) {
                                                    changesOnlyCheckbox.setValue(true);
                                                } else {
                                                    changesOnlyCheckbox.setValue(false);
                                                }
                                            } else {
                                                if (transformExpression.contains("true")) {
                                                    changesOnlyCheckbox.setValue(true);
                                                } else {
                                                    changesOnlyCheckbox.setValue(false);
                                                }
                                            }
                                        }

                                        if (transformExpression.contains("ignoreNulls")) {
                                            if (transformExpression.contains(",")) {
                                                if (transformExpression
                                                        .substring(transformExpression
                                                                .indexOf(",") + 1)
                                                        .contains("true")) {
                                                    ignoreNullsCheckbox.setValue(true);
                                                } else {
                                                    ignoreNullsCheckbox.setValue(false);
                                                }
                                            } else {
                                                if (transformExpression.contains("true")) {
                                                    ignoreNullsCheckbox.setValue(true);
                                                } else {
                                                    ignoreNullsCheckbox.setValue(false);
                                                }
                                            }
                                        }
                                    }

                                    formLayout.addFormItem(changesOnlyCheckbox, new com.vaadin.flow.component.html.Label());
                                    formLayout.addFormItem(ignoreNullsCheckbox, new com.vaadin.flow.component.html.Label());
                                    addFillerSpan();

                                } else if (transformTypeList.getValue().equals("parameter")) {
                                    showHelpAndBuildForm(null);

                                    // The choices are all engine parameter names, sorted. The
                                    // saved expression is selected if it is among them; otherwise
                                    // the first key the property set's iterator yields is
                                    // selected, which need not be first alphabetically.
                                    TypedProperties parameters = controller.getSymmetricEngine()
                                            .getParameterService()
                                            .getAllParameters();
                                    List parameterList = new ArrayList(parameters.keySet());
                                    Collections.sort(parameterList);

                                    String selectedItem = null;
                                    if (transformExpression != null
                                            && parameterList.contains(transformExpression)) {
                                        selectedItem = transformExpression;
                                    } else {
                                        selectedItem = (String) parameters.keySet()
                                                .iterator()
                                                .next();
                                    }

                                    optionSelect = new Select<>();
                                    // The raw list is mapped to strings to fit Select<String>.
                                    optionSelect.setItems(((List<String>) parameterList.stream().map(Object::toString)
                                            .collect(Collectors.toList())));
                                    optionSelect.setWidth("50%");
                                    optionSelect.setValue(selectedItem);

                                    formLayout.addFormItem(optionSelect, "Parameters");
                                    addFillerSpan();

                                } else if (transformTypeList.getValue().equals("math")) {
                                    showHelpAndBuildForm(
                                            "Mathematical Transform ('math'): This transformation allows you to perform mathematical equations in the transform expression.");
                                    expressionEditor = UiUtils.createAceEditor();
                                    expressionEditor.setSizeFull();
                                    expressionEditor.setValue(transformExpression);
                                    expressionEditor.setId("expression");
                                    com.vaadin.flow.component.html.Label expressionLabel = new com.vaadin.flow.component.html.Label("Expression");
                                    expressionLabel.setFor(expressionEditor);
                                    detailsLayout.add(expressionLabel);
                                    detailsLayout.addAndExpand(expressionEditor);

                                } else if (transformTypeList.getValue().equals("valueMap")) {
                                    showHelpAndBuildForm(
                                            "Value Map Transform ('valueMap'): This transformation allows for simple value substitutions through use of the transform expression. The transform expression should consist of a space separated list of value pairs of the format sourceValue=TargetValue.");

                                    expressionEditor = UiUtils.createAceEditor();
                                    expressionEditor.setSizeFull();
                                    expressionEditor.setValue(transformExpression);
                                    expressionEditor.setId("expression");
                                    com.vaadin.flow.component.html.Label expressionLabel = new com.vaadin.flow.component.html.Label("Expression");
                                    expressionLabel.setFor(expressionEditor);
                                    detailsLayout.add(expressionLabel);
                                    detailsLayout.addAndExpand(expressionEditor);

                                } else if (transformTypeList.getValue().equals("additive")) {
                                    showHelpAndBuildForm(
                                            "Additive Transform ('additive'): This transformation type is used for numeric data. It computes the change between the old and new values on the source and then adds the change to the existing value in the target column. That is, target = target + multiplier (source_new - source_old), where multiplier is a constant found in the transform_expression (default is 1 if not specified). For example, if the source column changed from a 2 to a 4, the target column is currently 10, and the multiplier is 3, the effect of the transform will be to change the target column to a value of 16 ( 10+3*(4-2) => 16 ). Note that, in the case of deletes, the new column value is considered 0 for the purposes of the calculation.");

                                    textValueField = new TextField();
                                    textValueField.setWidth("50%");
                                    formLayout.addFormItem(textValueField, "Multiplier");
                                    textValueField
                                            .setValue((transformExpression == null) ? "" : transformExpression);
                                    addFillerSpan();

                                } else if (transformTypeList.getValue().equals("copy")) {
                                    showHelpAndBuildForm(
                                            "Copy Column Transform ('copy'): This transformation type copies the source column value to the target column. This is the default behavior.");
                                    addFillerSpan();

                                } else if (transformTypeList.getValue().equals("copyIfChanged")) {
                                    showHelpAndBuildForm(
                                            "Copy If Changed Transform ('copyIfChanged'): This transformation will copy the value to the target column if the source value has changed. More specifically, the copy will occur if the the old value of the source does not equal the new value. If the old and new are, in fact, equal, then either the column will be ignored or the row will be ignored, based on the setting of the transform expression. If the transform expression is equal to the string 'IgnoreColumn', the column will be ignored; otherwise, the row will be ignored.");
                                    textValueField = new TextField();
                                    textValueField.setWidth("50%");
                                    formLayout.addFormItem(textValueField, "Expression");
                                    textValueField
                                            .setValue((transformExpression == null) ? "" : transformExpression);
                                    addFillerSpan();

                                } else if (transformTypeList.getValue().equals("identity")) {
                                    showHelpAndBuildForm(
                                            "Identity Transform ('identity'): This transformation allows you to insert into an identity column by computing a new identity, not copying the actual identity value from the source.");
                                    addFillerSpan();

                                } else if (transformTypeList.getValue().equals("remove")) {
                                    showHelpAndBuildForm(
                                            "Remove Column Transform ('remove'): This transformation type removes the source column. This transform type is only valid for a table transformation type of 'IMPLIED' where all the columns from the source are automatically copied to the target.");
                                    addFillerSpan();

                                } else if (transformTypeList.getValue().equals("isNull")) {
                                    showHelpAndBuildForm(
                                            "IsNull Value Transform ('isNull'): This transformation checks to see if the source value is null and if so replaces it with the provided value.");
                                    textValueField = new TextField();
                                    textValueField.setWidth("50%");
                                    formLayout.addFormItem(textValueField, "Replacement Value");
                                    textValueField
                                            .setValue((transformExpression == null) ? "" : transformExpression);
                                    addFillerSpan();

                                } else if (transformTypeList.getValue().equals("isEmpty")) {
                                    showHelpAndBuildForm(
                                            "Is Empty Transform ('isEmpty'): This transformation checks to see if a string is null or has a lenght of zero.  If either condition are met the replacement value will be used.");
                                    textValueField = new TextField();
                                    textValueField.setWidth("50%");
                                    formLayout.addFormItem(textValueField, "Replacement Value");
                                    textValueField
                                            .setValue((transformExpression == null) ? "" : transformExpression);
                                    addFillerSpan();

                                } else if (transformTypeList.getValue().equals("isBlank")) {
                                    showHelpAndBuildForm(
                                            "Is Blank Transform ('isBlank'): This transformation checks to see if a string is null or has a lenght of zero AFTER trim().  If either condition are met the replacement value will be used.");
                                    textValueField = new TextField();
                                    textValueField.setWidth("50%");
                                    formLayout.addFormItem(textValueField, "Replacement Value");
                                    textValueField
                                            .setValue((transformExpression == null) ? "" : transformExpression);
                                    addFillerSpan();

                                } else if (transformTypeList.getValue().equals("deletedColumns")) {
                                    showHelpAndBuildForm(
                                            "Deleted Columns ('deletedColumns'): For an update, returns a comma-separated list of columns names that were set to null.");
                                    addFillerSpan();

                                } else {

                                    // Any type without its own branch, including types the service
                                    // reports but this code does not name, gets a plain expression
                                    // editor. usesGenericEditor then makes Apply save its text.
                                    showHelpAndBuildForm(null);
                                    expressionEditor = UiUtils.createAceEditor();
                                    expressionEditor.setSizeFull();
                                    expressionEditor.setValue(transformExpression);
                                    expressionEditor.setId("expression");
                                    com.vaadin.flow.component.html.Label expressionLabel = new com.vaadin.flow.component.html.Label("Expression");
                                    expressionLabel.setFor(expressionEditor);
                                    detailsLayout.add(expressionLabel);
                                    detailsLayout.addAndExpand(expressionEditor);
                                    usesGenericEditor = true;
                                }

                                // Reattaching the rebuilt pane here is what makes the new form
                                // visible.
                                layout.addToSecondary(detailsLayout);

                            });
            // First attachment of both panes. The type listener detaches and reattaches
            // detailsLayout on each change.
            layout.addToPrimary(transformTypeList);
            layout.addToSecondary(detailsLayout);

            HorizontalLayout buttonLayout = new HorizontalLayout();
            buttonLayout.setSpacing(true);
            buttonLayout.removeAll();

            buttonLayout.addAndExpand(new Span());

            Button cancelButton = new Button(controller.getMessage("Cancel"));
            cancelButton.addClickListener(
                    (ComponentEventListener<ClickEvent<com.vaadin.flow.component.button.Button>>) event -> {
                        close();
                    });
            buttonLayout.add(cancelButton);

            validateButton = new Button(controller.getMessage("Validate"));
            validateButton
                    .addClickListener(
                            (ComponentEventListener<ClickEvent<com.vaadin.flow.component.button.Button>>) event -> {
                                validateExpression(transformColumn);
                            });
            buttonLayout.add(validateButton);

            applyButton = new Button(controller.getMessage("Apply"));
            applyButton.addThemeVariants(ButtonVariant.LUMO_PRIMARY);
            // Ctrl+Enter anywhere in the dialog clicks Apply.
            Shortcuts.addShortcutListener(this, () -> applyButton.click(),
                    Key.ENTER, KeyModifier.CONTROL);
            applyButton.addClickListener(
                    (ComponentEventListener<ClickEvent<com.vaadin.flow.component.button.Button>>) event -> {

                        // Validation covers the bound fields. The target field is the one with a
                        // rule, so an empty target blocks Apply and shows a notification.
                        BinderValidationStatus<TransformColumn> status = binder.validate();

                        if (status.isOk()) {
                            boolean closeWindow = true;

                            // The type comes from the list. The expression is then taken from
                            // whichever input the type's branch built.
                            transformColumn.setTransformType(transformTypeList.getValue());

                            if (transformTypeList.getValue().equals("const")) {
                                transformColumn.setTransformExpression(expressionEditor.getValue());

                            } else if (transformTypeList.getValue().equals("bsh")) {
                                transformColumn.setTransformExpression(expressionEditor.getValue());

                            } else if (transformTypeList.getValue().equals("java")) {
                                transformColumn.setTransformExpression(expressionEditor.getValue());

                            } else if (transformTypeList.getValue().equals("variable")) {
                                transformColumn.setTransformExpression(optionSelect.getValue());

                            } else if (transformTypeList.getValue().equals("substr")) {
                                String value = textValueField.getValue() + ","
                                        + endIndexField.getValue();
                                transformColumn.setTransformExpression(value);

                            } else if (transformTypeList.getValue().equals("bleft") || transformTypeList.getValue().equals("left")) {
                                transformColumn.setTransformExpression(textValueField.getValue());

                            } else if (transformTypeList.getValue().equals("multiply")) {
                                // Multiply is refused unless the column is marked primary key, and
                                // the dialog then stays open. isPk reflects the checkbox because
                                // the binder was given the column through setBean.
                                if (transformColumn.isPk()) {
                                    transformColumn
                                            .setTransformExpression(expressionEditor.getValue());
                                } else {
                                    closeWindow = false;
                                    CommonUiUtils.notify(
                                            "Transform Column must be Primary Key for Multiplier");
                                }

                            } else if (transformTypeList.getValue().equals("lookup")) {
                                transformColumn.setTransformExpression(expressionEditor.getValue());

                            } else if (transformTypeList.getValue().equals("clarionDateTime")) {
                                transformColumn.setTransformExpression(timeColumnComboBox.getValue());

                            } else if (transformTypeList.getValue().equals("columnsToRowsKey")) {
                                transformColumn.setTransformExpression(expressionEditor.getValue());

                            } else if (transformTypeList.getValue().equals("columnsToRowsValue")) {
                                // Both boxes ticked give "changesOnly=true,ignoreNulls=true", only
                                // Ignore Nulls gives "ignoreNulls=true", and neither gives an
                                // empty string. This is the same format the dialog parses when it
                                // opens.
                                String value = "";
                                if (changesOnlyCheckbox.getValue()) {
                                    value += "changesOnly=true";
                                }
                                if (ignoreNullsCheckbox.getValue()) {
                                    if (changesOnlyCheckbox.getValue()) {
                                        value += ",ignoreNulls=true";
                                    } else {
                                        value += "ignoreNulls=true";
                                    }
                                }
                                transformColumn.setTransformExpression(value);

                            } else if (transformTypeList.getValue().equals("parameter")) {

                                transformColumn.setTransformExpression(optionSelect.getValue());

                            } else if (transformTypeList.getValue().equals("math")) {
                                transformColumn.setTransformExpression(expressionEditor.getValue());

                            } else if (transformTypeList.getValue().equals("valueMap")) {
                                transformColumn.setTransformExpression(expressionEditor.getValue());

                            } else if (transformTypeList.getValue().equals("additive")) {
                                transformColumn.setTransformExpression(textValueField.getValue());

                            } else if (transformTypeList.getValue().equals("copyIfChanged")) {
                                transformColumn.setTransformExpression(textValueField.getValue());

                            } else if (transformTypeList.getValue().equals("isNull")) {
                                transformColumn.setTransformExpression(textValueField.getValue());

                            } else if (transformTypeList.getValue().equals("isEmpty")) {
                                transformColumn.setTransformExpression(textValueField.getValue());

                            } else if (transformTypeList.getValue().equals("isBlank")) {
                                transformColumn.setTransformExpression(textValueField.getValue());

                            } else if (usesGenericEditor) {
                                transformColumn.setTransformExpression(expressionEditor.getValue());

                            } else {
                                transformColumn.setTransformExpression(null);
                            }

                            // writeBean copies the bound field values into the column once more. A
                            // validation failure here is only logged, and the dialog still closes.
                            if (closeWindow) {
                                try {
                                    binder.writeBean(transformColumn);
                                } catch (ValidationException e) {
                                    log.warn("Failed to write to transformColumn", e);
                                }
                                // The column object was edited in place, so resetting the grid
                                // items to the shared list is enough to show the change.
                                columnGrid.setItems(columnList);
                                close();
                            }
                        } else {
                            CommonUiUtils.notify("Failed to Apply Changes",
                                    "Ensure that all fields are valid");
                        }
                    });
            buttonLayout.add(applyButton);
            verticalLayout.add(buttonLayout);

            // Setting the saved type fires the value change listener, which builds the form. This
            // must be the last step, because the listener uses validateButton and the panes
            // created above.
            transformTypeList.setValue(transformType);

        }

        /**
         * Adds the optional help text, then creates a fresh binder attached to the column with
         * setBean and a one-column form holding Primary Key, Source, Target and Transform On. Each
         * call replaces binder and formLayout, so a type branch must add its own fields after
         * calling this.
         */
        private void showHelpAndBuildForm(String helpString) {

            if (helpString != null) {
                helpSpan = new Span(helpString);
                // The help text width follows the window: a window 1920 pixels wide gives a 1140px
                // span.
                UI.getCurrent().getPage().retrieveExtendedClientDetails(
                        (ExtendedClientDetailsReceiver & Serializable) details -> {
                            helpSpan.setWidth(details.getWindowInnerWidth() - 780 + "px");
                        });
                helpSpan.getStyle().set("margin-bottom", "-40px");
                detailsLayout.add(helpSpan);
            }

            HorizontalLayout horizontalLayout = new HorizontalLayout();

            binder = new Binder<>(TransformColumn.class);
            binder.setBean(transformColumn);
            formLayout = new FormLayout();
            formLayout.setResponsiveSteps(
                    new ResponsiveStep("0", 1, LabelsPosition.TOP));

            // Bound to the column's pk property. Through setBean, ticking the box updates the
            // column at once.
            Checkbox pk = new Checkbox(controller.getMessage("Primary Key"));
            pk.setWidthFull();
            binder.forField(pk).bind("pk");
            formLayout.addFormItem(pk, new com.vaadin.flow.component.html.Label());

            ISymmetricDialect dbDialect = controller.getSymmetricEngine().getSymmetricDialect();
            Table sourceTable = null;
            Table targetTable = null;
            // Source and target column lists are looked up only when the panel edits exactly one
            // transform.
            if (editColumnsPanel.visibleColumnsByTable.keySet().size() == 1) {
                TransformTable transformTable = editColumnsPanel.visibleColumnsByTable.keySet()
                        .iterator().next();
                // Any error from the cache lookup is ignored, which leaves both tables null and
                // the plain text fields in use.
                try {
                    sourceTable = dbDialect.getPlatform().getTableFromCache(
                            transformTable.getSourceCatalogName(),
                            transformTable.getSourceSchemaName(),
                            transformTable.getSourceTableName(), false);
                    targetTable = dbDialect.getPlatform().getTableFromCache(
                            transformTable.getTargetCatalogName(),
                            transformTable.getTargetSchemaName(),
                            transformTable.getTargetTableName(), false);
                } catch (Exception ignored) {
                }
            }

            // When the source table is known, Source is a combo box of its columns that also
            // accepts typed names; otherwise it is a free text field. Target follows the same rule
            // and is also required.
            if (sourceTable != null) {
                List<String> sourceColumnNameList = new ArrayList<>();
                for (Column col : sourceTable.getColumns()) {
                    sourceColumnNameList.add(col.getName());
                }
                ComboBox<String> sourceColumnName = new ComboBox<String>();
                sourceColumnName.setItems(sourceColumnNameList);
                sourceColumnName.setWidth("50%");
                // A typed name not in the list is added to the items and selected, so unlisted
                // column names are still accepted.
                sourceColumnName
                        .addCustomValueSetListener(
                                (ComponentEventListener<CustomValueSetEvent<ComboBox<String>>>) event -> {
                                    Set<String> nameSet = (Set<String>) sourceColumnName.getDataProvider()
                                            .fetch(new Query())
                                            .collect(Collectors.toSet());
                                    nameSet.add(event.getDetail());
                                    sourceColumnName.setItems(nameSet);
                                    sourceColumnName.setValue(event.getDetail());
                                });
                binder.forField(sourceColumnName).bind(
                        "sourceColumnName");
                formLayout.addFormItem(sourceColumnName,
                        controller.getMessage("Source"));
            } else {
                TextField sourceColumnName = new TextField();
                sourceColumnName.setWidth("50%");
                binder.forField(sourceColumnName).bind("sourceColumnName");
                formLayout.addFormItem(sourceColumnName,
                        controller.getMessage("Source"));
            }
            com.vaadin.flow.component.html.Label targetColumnNameLabel = new com.vaadin.flow.component.html.Label(controller.getMessage("Target"));
            // The "required" class only marks the caption; the requirement itself comes from
            // asRequired on the binding.
            targetColumnNameLabel.setClassName("required");
            if (targetTable != null) {
                List<String> targetColumnNameList = new ArrayList<>();
                for (Column col : targetTable.getColumns()) {
                    targetColumnNameList.add(col.getName());
                }
                ComboBox<String> targetColumnName = new ComboBox<>();
                targetColumnName.setItems(targetColumnNameList);
                targetColumnName.setWidth("50%");
                targetColumnName
                        .addCustomValueSetListener(
                                (ComponentEventListener<CustomValueSetEvent<ComboBox<String>>>) event -> {
                                    Set<String> nameSet = (Set<String>) targetColumnName.getDataProvider()
                                            .fetch(new Query())
                                            .collect(Collectors.toSet());
                                    nameSet.add(event.getDetail());
                                    targetColumnName.setItems(nameSet);
                                    targetColumnName.setValue(event.getDetail());
                                });
                // asRequired makes binder.validate fail while the target is empty, which is what
                // stops Apply.
                binder.forField(targetColumnName).asRequired(
                        controller.getMessage("The Target column is required."))
                        .bind("targetColumnName");
                formLayout.addFormItem(targetColumnName, targetColumnNameLabel);
            } else {
                TextField targetColumnName = new TextField();
                targetColumnName.setWidth("50%");
                binder.forField(targetColumnName)
                        .asRequired(
                                controller.getMessage("The Target column is required."))
                        .bind("targetColumnName");
                formLayout.addFormItem(targetColumnName, targetColumnNameLabel);
            }

            // Preset to ALL with no empty choice, so the select offers only real include-on types.
            Select<IncludeOnType> includeOn = new Select<IncludeOnType>(IncludeOnType.values());
            includeOn.setValue(IncludeOnType.ALL);
            includeOn.setEmptySelectionAllowed(false);
            includeOn.setWidth("50%");
            binder.forField(includeOn).bind(
                    "includeOn");
            formLayout.addFormItem(includeOn, controller.getMessage("Transform On"));
            horizontalLayout.add(formLayout);
            detailsLayout.add(horizontalLayout);
        }

        /**
         * An expanding empty span fills the rest of the pane, keeping the short forms at the top.
         */
        private void addFillerSpan() {
            detailsLayout.addAndExpand(new Span());
        }

        /**
         * Checks only BeanShell syntax: the editor text is wrapped in a method body named test and
         * parsed without being run. Any parse exception's message is shown in place of the success
         * note.
         */
        private void validateExpression(TransformColumn transformColumn) {

            try {
                Parser parser = new Parser(
                        new StringReader("test() { " + expressionEditor.getValue() + "}"));
                // Parses statement by statement until Line reports the end of input.
                while (!parser.Line()) {
                    ;
                }
                CommonUiUtils.notify("Valid Bean Shell script.");
            } catch (Exception ex) {
                CommonUiUtils.notify(ex.getMessage());
            }
        }

        /**
         * Focuses the type list in the browser through JavaScript, so the keyboard can pick a type
         * right away. Callers invoke it after open().
         */
        private void focusTransformTypeList() {
            UI.getCurrent().getPage().executeJs("$0.focus()", transformTypeList.getElement());
        }
    }

    /**
     * Dialog listing the enabled trigger routers of one node group link, so the user can pick
     * tables to create transforms for. It offers a text filter and an option to include tables
     * that already have transforms. Apply creates one transform per selected router through
     * createTransforms.
     */
    class AutoCreateTransformsDialog extends BaseDialog {
        private static final long serialVersionUID = 1L;

        private Grid<TriggerRouter> triggerRouterGrid;
        private TextField filterField;
        private Select<NodeGroupLink> groupLinkSelect;
        private RadioButtonGroup<ColumnPolicy> columnPolicyGroup;
        private Checkbox showTransformedCheckbox;

        /**
         * Loaded when the dialog object is created, before the constructor body runs. applyFilter
         * filters this list and does not reload it.
         */
        List<TriggerRouter> triggerRouters = controller.getSymmetricEngine()
                .getTriggerRouterService()
                .getTriggerRouters(false);

        String filterText;

        /**
         * Builds the link and policy controls first through createAboveTable, then the filter row,
         * grid and buttons, and finally runs applyFilter. The order matters: applyFilter reads
         * groupLinkSelect, filterField and showTransformedCheckbox, so it can run only once all
         * three exist.
         */
        public AutoCreateTransformsDialog(ConsoleController controller, String titleKey,
                String descriptionKey) {
            super(controller, titleKey);
            setWidth("600px");
            VerticalLayout layout = new VerticalLayout();
            layout.setMargin(false);
            layout.setClassName("dialog-content");
            addAndExpand(layout);
            layout.add(new Span(controller.getMessage(descriptionKey)));

            Component aboveTable = createAboveTable(controller);
            if (aboveTable != null) {
                layout.add(aboveTable);
            }
            HorizontalLayout searchLayout = new HorizontalLayout();
            searchLayout.setWidthFull();
            searchLayout.setSpacing(true);

            // Ticking or clearing the box re-runs the filter so that tables with existing
            // transforms appear or disappear.
            showTransformedCheckbox = new Checkbox("Show tables with transforms");
            showTransformedCheckbox.addValueChangeListener(
                    (ValueChangeListener & Serializable) valueChangeEvent -> applyFilter());
            searchLayout.add(showTransformedCheckbox);

            searchLayout.addAndExpand(new Span());

            filterField = new TextField();
            filterField.setPrefixComponent(new Icon(VaadinIcon.SEARCH));
            filterField.setPlaceholder("Filter Tables");
            // LAZY mode with a 200 ms timeout runs the filter once typing pauses rather than on
            // every keystroke.
            filterField.setValueChangeMode(ValueChangeMode.LAZY);
            filterField.setValueChangeTimeout(200);
            filterField.addValueChangeListener(
                    (ValueChangeListener & Serializable) valueChangeEvent -> applyFilter());
            addSearchControls(searchLayout);
            searchLayout.add(filterField);
            searchLayout.setVerticalComponentAlignment(Alignment.END, filterField);
            layout.add(searchLayout);
            layout.setHorizontalComponentAlignment(Alignment.START, searchLayout);

            triggerRouterGrid = new Grid<TriggerRouter>();
            triggerRouterGrid.setWidthFull();
            triggerRouterGrid.setHeight("250px");
            triggerRouterGrid.setSelectionMode(SelectionMode.MULTI);
            // Clicking a row cell replaces the selection with that row. Clicks that report no
            // column leave the selection unchanged.
            triggerRouterGrid.addItemClickListener(
                    (ComponentEventListener<ItemClickEvent<TriggerRouter>>) event -> {
                        if (event.getColumn() != null) {
                            triggerRouterGrid.deselectAll();
                            triggerRouterGrid.select(event.getItem());
                        }
                    });

            triggerRouterGrid
                    .addColumn((ValueProvider<TriggerRouter, Object>) rowItem -> {
                        TriggerRouter triggerRouter = (TriggerRouter) rowItem;
                        return triggerRouter.getTrigger().getSourceTableName();
                    })
                    .setHeader("Table");
            // Catalog shows the router's target catalog if set. Failing that, it shows the source
            // catalog when the router uses the source catalog and schema; otherwise it is empty.
            // Schema follows the same rule, and applyFilter and createTransforms derive names the
            // same way.
            triggerRouterGrid
                    .addColumn((ValueProvider<TriggerRouter, Object>) rowItem -> {
                        TriggerRouter triggerRouter = (TriggerRouter) rowItem;
                        if (StringUtils.isNotBlank(
                                triggerRouter.getRouter().getTargetCatalogName())) {
                            return triggerRouter.getRouter().getTargetCatalogName();
                        } else if (triggerRouter.getRouter().isUseSourceCatalogSchema()) {
                            return triggerRouter.getTrigger().getSourceCatalogName();
                        }
                        return null;
                    })
                    .setHeader("Catalog");
            triggerRouterGrid
                    .addColumn((ValueProvider<TriggerRouter, Object>) rowItem -> {
                        TriggerRouter triggerRouter = (TriggerRouter) rowItem;
                        if (StringUtils.isNotBlank(
                                triggerRouter.getRouter().getTargetSchemaName())) {
                            return triggerRouter.getRouter().getTargetSchemaName();
                        } else if (triggerRouter.getRouter().isUseSourceCatalogSchema()) {
                            return triggerRouter.getTrigger().getSourceSchemaName();
                        }
                        return null;
                    })
                    .setHeader("Schema");
            // Every column is made resizable.
            for (Grid.Column<TriggerRouter> column : triggerRouterGrid.getColumns()) {
                column.setResizable(true);
            }
            layout.add(triggerRouterGrid);
            layout.expand(triggerRouterGrid);

            HorizontalLayout buttonLayout = new HorizontalLayout();
            buttonLayout.setSpacing(true);
            layout.add(buttonLayout);

            // Select All selects each row the data provider currently returns, which is the
            // filtered list.
            Button selectAllLink = UiUtils.createLinkButton(controller.getMessage("Select All"));
            selectAllLink.addClickListener(
                    (ComponentEventListener<ClickEvent<com.vaadin.flow.component.button.Button>>) event -> {
                        for (TriggerRouter triggerRouter : (List<TriggerRouter>) triggerRouterGrid.getDataProvider()
                                .fetch(new Query()).collect(Collectors.toList())) {
                            triggerRouterGrid.select(triggerRouter);
                        }
                    });
            buttonLayout.add(selectAllLink);

            Button selectNoneLink = UiUtils.createLinkButton(controller.getMessage("Select None"));
            selectNoneLink.addClickListener(
                    (ComponentEventListener<ClickEvent<com.vaadin.flow.component.button.Button>>) event -> triggerRouterGrid
                            .deselectAll());
            buttonLayout.add(selectNoneLink);

            buttonLayout.addAndExpand(new Span());

            Button cancelButton = new Button(controller.getMessage("Cancel"),
                    event -> close());
            cancelButton.addClickShortcut(Key.ESCAPE);
            buttonLayout.add(cancelButton);
            buttonLayout.setVerticalComponentAlignment(Alignment.END, cancelButton);

            // The dialog closes when createTransforms returns true.
            Button applyButton = UiUtils.createPrimaryButton(controller.getMessage("Apply"),
                    event -> {
                        if (createTransforms()) {
                            close();
                        }
                    });
            buttonLayout.add(applyButton);
            buttonLayout.setVerticalComponentAlignment(Alignment.END, applyButton);

            applyFilter();

        }

        /**
         * Empty hook, called by the constructor before the filter field is added, that lets
         * subclasses put extra controls in the search row.
         */
        protected void addSearchControls(HorizontalLayout searchLayout) {
        }

        /**
         * Rebuilds the grid from triggerRouters. A router is kept when it is enabled and its
         * link's text equals the selected link's text. Unless "Show tables with transforms" is
         * ticked, routers whose source table name equals the source table of a transform in the
         * main grid are dropped. A non-empty filter then keeps routers whose table, catalog and
         * schema joined together contain it, matching case.
         */
        protected void applyFilter() {
            String filter = filterField.getValue();
            List<TriggerRouter> filteredTriggerRouters = new ArrayList<>();
            for (TriggerRouter triggerRouter : triggerRouters) {
                // With no link selected, no router passes and the grid is emptied.
                if (groupLinkSelect.getValue() != null
                        && triggerRouter.getRouter().getNodeGroupLink()
                        .toString()
                        .equals(groupLinkSelect.getValue().toString())
                        && triggerRouter.isEnabled()) {
                    String table = triggerRouter.getTrigger().getSourceTableName();
                    String schema = null;
                    String catalog = null;
                    if (StringUtils.isNotBlank(
                            triggerRouter.getRouter().getTargetSchemaName())) {
                        schema = triggerRouter.getRouter().getTargetSchemaName();
                    } else if (triggerRouter.getRouter().isUseSourceCatalogSchema()) {
                        schema = triggerRouter.getTrigger().getSourceSchemaName();
                    }
                    if (StringUtils.isNotBlank(
                            triggerRouter.getRouter().getTargetCatalogName())) {
                        catalog = triggerRouter.getRouter().getTargetCatalogName();
                    } else if (triggerRouter.getRouter().isUseSourceCatalogSchema()) {
                        catalog = triggerRouter.getTrigger().getSourceCatalogName();
                    }
                    // When the box is ticked, the existing-transform check is skipped and only the
                    // text filter applies.
                    if (showTransformedCheckbox.getValue()) {
                        if (!filter.equals("")) {
                            // For example, table ORDERS with a null catalog and schema dbo gives
                            // "ORDERSnulldbo": "ORD" and "dbo" match, while "orders" does not.
                            if (StringUtils.contains(table + catalog + schema, filter)) {
                                filteredTriggerRouters.add(triggerRouter);
                            }
                        } else {
                            filteredTriggerRouters.add(triggerRouter);
                        }
                    } else {
                        boolean transformed = false;
                        // Compares against the main grid's current items, which follow its own
                        // search field, so a transform hidden by that search does not count here.
                        for (TransformTableNodeGroupLink transformTable : (List<TransformTableNodeGroupLink>) TransformEditPanel.this.grid
                                .getDataProvider()
                                .fetch(new Query())
                                .collect(Collectors
                                        .toList())) {
                            if (transformTable.getSourceTableName().equals(table)) {
                                transformed = true;
                                break;
                            }
                        }
                        if (!transformed) {
                            if (!filter.equals("")) {
                                if (StringUtils.contains(table + catalog + schema, filter)) {
                                    filteredTriggerRouters.add(triggerRouter);
                                }
                            } else {
                                filteredTriggerRouters.add(triggerRouter);
                            }
                        }
                    }
                }
            }
            triggerRouterGrid.setItems(filteredTriggerRouters);
        }

        /**
         * Builds the group link select and the column policy choice shown above the table. The
         * default link is the first whose source node group is this node's group.
         */
        protected Component createAboveTable(ConsoleController controller) {
            VerticalLayout customComponents = new VerticalLayout();
            customComponents.setSpacing(true);
            IConfigurationService configurationService = controller.getSymmetricEngine()
                    .getConfigurationService();
            List<NodeGroupLink> links = configurationService.getNodeGroupLinks(false);
            groupLinkSelect = new Select<>(links.toArray(new NodeGroupLink[links.size()]));
            groupLinkSelect.setLabel(controller.getMessage("Group Link"));
            groupLinkSelect.setEmptySelectionAllowed(false);
            groupLinkSelect.setWidth("350px");

            INodeService nodeService = controller.getSymmetricEngine().getNodeService();
            Node identity = nodeService.findIdentity();
            String nodeGroupId = identity.getNodeGroupId();
            NodeGroupLink localLink = null;
            for (NodeGroupLink link : links) {
                // Default to the first link going out of this node's group
                if (localLink == null && link.getSourceNodeGroupId().equals(nodeGroupId)) {
                    localLink = link;
                }
            }
            // When no link starts from this node's group, the value is set to null, and the router
            // list stays empty until a link is picked.
            if (links.size() > 0) {
                groupLinkSelect.setValue(localLink);
            }
            // The listener is added after the default is set, so that first setValue does not run
            // applyFilter before the filter field exists.
            groupLinkSelect.addValueChangeListener(
                    (ValueChangeListener & Serializable) valueChangeEvent -> applyFilter());
            customComponents.add(groupLinkSelect);

            columnPolicyGroup = new RadioButtonGroup<>();
            columnPolicyGroup.addThemeVariants(RadioGroupVariant.LUMO_VERTICAL);
            columnPolicyGroup.setLabel("Column Policy");
            // IMPLIED is the default. Choosing SPECIFIED makes createTransforms add one column
            // mapping per table column.
            columnPolicyGroup.setItems(ColumnPolicy.IMPLIED, ColumnPolicy.SPECIFIED);
            columnPolicyGroup.setValue(ColumnPolicy.IMPLIED);
            customComponents.add(columnPolicyGroup);
            return customComponents;
        }

        /**
         * For each selected router, builds an EXTRACT transform on the chosen link whose target
         * catalog, schema and table equal its source, with an id made unique from the table name,
         * saves it and collects the ids. A single "Transform Created" event then lists all new
         * ids, and the main grid is refreshed. It returns true in every case, so Apply closes the
         * dialog.
         */
        protected boolean createTransforms() {
            ISymmetricEngine engine = controller.getSymmetricEngine();
            ITransformService transformService = engine.getTransformService();
            // Existing ids are read once, before the loop, and each new transform is added.
            List<TransformTableNodeGroupLink> existingTransforms = new ArrayList<>(transformService
                    .getTransformTables(false));
            String createdTransforms = "";
            // Works only on rows selected in the grid; unselected rows that the filter shows are
            // ignored.
            for (TriggerRouter triggerRouter : triggerRouterGrid.getSelectedItems()) {
                String tableName = triggerRouter.getTrigger().getSourceTableName();
                String schemaName = null;
                if (StringUtils.isNotBlank(triggerRouter.getRouter().getTargetSchemaName())) {
                    schemaName = triggerRouter.getRouter().getTargetSchemaName();
                } else if (triggerRouter.getRouter().isUseSourceCatalogSchema()) {
                    schemaName = triggerRouter.getTrigger().getSourceSchemaName();
                }
                String catalogName = null;
                if (StringUtils.isNotBlank(triggerRouter.getRouter().getTargetCatalogName())) {
                    catalogName = triggerRouter.getRouter().getTargetCatalogName();
                } else if (triggerRouter.getRouter().isUseSourceCatalogSchema()) {
                    catalogName = triggerRouter.getTrigger().getSourceCatalogName();
                }
                // Looked up in the table cache only to build SPECIFIED columns. When the table is
                // not cached, a SPECIFIED transform is saved with no columns.
                Table table = engine.getSymmetricDialect().getPlatform().getTableFromCache(
                        catalogName, schemaName, tableName, false);
                TransformTableNodeGroupLink transform = new TransformTableNodeGroupLink();
                transform.setTransformPoint(TransformPoint.EXTRACT);
                transform.setNodeGroupLink((NodeGroupLink) groupLinkSelect.getValue());
                // The id is taken from the table name, with a suffix when the name is already
                // used.
                transform.setTransformId(uniqueTransformId(tableName, existingTransforms));
                // Adding the new transform at once keeps two selected routers for the same table
                // from getting the same id.
                existingTransforms.add(transform);
                transform.setSourceCatalogName(catalogName);
                transform.setSourceSchemaName(schemaName);
                transform.setSourceTableName(tableName);
                transform.setTargetCatalogName(catalogName);
                transform.setTargetSchemaName(schemaName);
                transform.setTargetTableName(tableName);
                ColumnPolicy policyValue = columnPolicyGroup.getValue();
                transform.setColumnPolicy(policyValue);
                // The columns mirror the table one to one: the same source and target name, the
                // table's primary key flag, and orders 0, 1, 2 and so on in table column order.
                if (policyValue == ColumnPolicy.SPECIFIED && table != null) {
                    Column[] cols = table.getColumns();
                    int i = 0;
                    for (Column column : cols) {
                        TransformColumn tCol = new TransformColumn();
                        tCol.setPk(column.isPrimaryKey());
                        tCol.setTransformId(transform.getTransformId());
                        tCol.setSourceColumnName(column.getName());
                        tCol.setTargetColumnName(column.getName());
                        tCol.setTransformOrder(i++);
                        tCol.setLastUpdateBy(controller.getConsoleUser().getUserId());
                        transform.addTransformColumn(tCol);
                    }
                }
                transform.setLastUpdateBy(controller.getConsoleUser().getUserId());
                // Each transform is saved as soon as it is built, so transforms saved before a
                // later failure stay saved.
                transformService.saveTransformTable(transform, true);
                // For example, creating ORDERS and then ORDERS-0 gives the text "ORDERS,
                // ORDERS-0".
                if (createdTransforms.equals("")) {
                    createdTransforms = transform.getTransformId();
                } else {
                    createdTransforms = createdTransforms + ", " + transform.getTransformId();
                }
            }
            // No event is posted when nothing was selected, but the grid below is still refreshed.
            if (!createdTransforms.equals("")) {
                String nodeId = controller.getSymmetricEngine().getNodeId();
                controller.getConsoleEventService()
                        .addEvent(new ConsoleEvent(controller.getConsoleUser().getUserId(),
                                "Transform Created", nodeId, nodeId, null, createdTransforms));
            }
            // Refreshes the main grid so the new transforms appear in the list.
            TransformEditPanel.this.onRefresh();
            return true;
        }

        /**
         * Returns the id itself if it is unused; otherwise it appends -0, -1 and so on until the
         * result is unused. Example: with ORDERS and ORDERS-0 existing, ORDERS is taken, the
         * suffix becomes -0, which is also taken, then -1, so the result is ORDERS-1.
         */
        protected String uniqueTransformId(String id,
                List<TransformTableNodeGroupLink> existingTransforms) {
            String suffix = "";
            int i = 0;
            // The loop's update step builds the suffix from i before incrementing it, so the first
            // retry uses -0.
            for (; transformIdExists(id + suffix, existingTransforms); suffix = "-" + i++) {
            }
            return id + suffix;
        }

        /**
         * Looks for an exact, case-sensitive match with an existing transform id.
         */
        protected boolean transformIdExists(String id,
                List<TransformTableNodeGroupLink> existingTransforms) {
            for (TransformTable transformTable : existingTransforms) {
                if (transformTable.getTransformId().equals(id)) {
                    return true;
                }
            }
            return false;
        }
    }
}
