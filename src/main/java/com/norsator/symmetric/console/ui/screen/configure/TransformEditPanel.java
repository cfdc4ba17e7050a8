/*
 * Vaadin console screen that lists table transforms in a grid and lets a user create, edit,
 * delete, auto-create and column-map them, gating each action on console-user privileges. The
 * outer panel fills the grid from the transform service and opens closable tabs. Its inner dialog
 * turns selected trigger routers on one group link into EXTRACT transforms. Its inner column panel
 * edits the column mappings of one or several selected transforms at once and writes them back
 * through the same service. Both inner classes call back into the outer panel's grid, tabs and
 * refresh, so they only work while attached to it.
 */
package com.norsator.symmetric.console.ui.screen.configure;

import com.norsator.symmetric.console.model.ConsoleEvent;
import com.norsator.symmetric.console.ui.common.AbstractEditPanel;
import com.norsator.symmetric.console.ui.common.ITitled;
import com.norsator.symmetric.console.ui.common.IUIController;
import com.norsator.symmetric.console.ui.common.UIWindow;
import com.norsator.symmetric.console.ui.common.UiUtils;
import com.norsator.symmetric.console.ui.form.AbstractForm;
import com.norsator.symmetric.console.ui.form.TransformForm;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.Key;
import com.vaadin.flow.component.KeyModifier;
import com.vaadin.flow.component.ShortcutRegistration;
import com.vaadin.flow.component.Shortcuts;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.checkbox.Checkbox;
import com.vaadin.flow.component.confirmdialog.ConfirmDialog;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.grid.dnd.GridDropLocation;
import com.vaadin.flow.component.grid.dnd.GridDropMode;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.icon.Icon;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.orderedlayout.FlexComponent;
import com.vaadin.flow.component.orderedlayout.FlexLayout;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.radiobutton.RadioButtonGroup;
import com.vaadin.flow.component.radiobutton.RadioGroupVariant;
import com.vaadin.flow.component.select.Select;
import com.vaadin.flow.component.tabs.Tabs;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.data.provider.Query;
import com.vaadin.flow.data.value.ValueChangeMode;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.norsator.db.model.Column;
import org.norsator.db.model.Table;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.io.data.transform.ColumnPolicy;
import org.norsator.symmetric.io.data.transform.TransformColumn;
import org.norsator.symmetric.io.data.transform.TransformPoint;
import org.norsator.symmetric.io.data.transform.TransformTable;
import org.norsator.symmetric.model.Node;
import org.norsator.symmetric.model.NodeGroupLink;
import org.norsator.symmetric.model.TriggerRouter;
import org.norsator.symmetric.service.IConfigurationService;
import org.norsator.symmetric.service.INodeService;
import org.norsator.symmetric.service.ITransformService;
import org.norsator.symmetric.service.impl.TransformService.TransformTableNodeGroupLink;
import org.norsator.vaadin.ui.common.ColumnVisibilityToggler;
import org.norsator.vaadin.ui.common.CommonUiUtils;
import org.norsator.vaadin.ui.common.TabSheet;

public class TransformEditPanel extends AbstractEditPanel<TransformTableNodeGroupLink> implements ITitled {
    private static final long serialVersionUID = 1L;
    /**
     * Created in addButtonsMiddle; it is null until then, which is why every listener and hook
     * checks it before use.
     */
    Button editColumns;
    /**
     * Holds the ENTER shortcut that triggers Edit Columns; it is null while a tab other than the
     * main tab is selected, and the tab listener uses null to know whether a new one must be
     * registered.
     */
    ShortcutRegistration enterRegistration;
    /**
     * Guards init so the listeners and shortcut swaps below are installed once even if init runs
     * again.
     */
    boolean firstInit = true;

    public TransformEditPanel(IUIController controller) {
        super("A transformation is a mapping from one table definition to another.  "
                + "After you create a 'New' transform, use 'Edit Columns' to map columns.  "
                + "While editing columns, drag and drop rows to reorder them.",
                controller);
    }

    @Override
    public void init() {
        // The base init must run first because it creates the grid, the item-click registration
        // and the default ENTER registration that are removed just below.
        super.init();
        if (firstInit) {
            // Replaces the base click behaviour: a single click selects only the clicked row, and
            // a double click on a row opens the column editor for it.
            itemClickListenerRegistration.remove();
            grid.addItemClickListener(event -> {
                grid.deselectAll();
                grid.select(event.getItem());
                if (editColumns != null && event.getClickCount() == 2 && event.getItem() != null) {
                    showEditColumnsTab();
                }
            });

            // The default ENTER action is swapped for one that opens Edit Columns, but only when
            // exactly one transform is selected, so multi-selection plus ENTER does nothing.
            defaultEnterRegistration.remove();
            enterRegistration = Shortcuts.addShortcutListener(this, () -> {
                if (editColumns != null && grid.getSelectedItems().size() == 1) {
                    editColumns.click();
                }
            }, Key.ENTER).listenOn(grid);

            // Keeps Edit Columns enabled only while something is selected and the user has write
            // access; with an empty selection the button is always disabled, whatever the
            // privilege.
            grid.addSelectionListener(event -> {
                if (editColumns != null) {
                    editColumns.setEnabled(!grid.getSelectedItems().isEmpty()
                            && controller.getConsoleUser().hasPrivilegeWrite("Edit Columns"));
                }
            });

            // The ENTER shortcut is kept only while the main grid tab is showing, so ENTER in a
            // column-editing tab does not open another editor. Returning to the main tab
            // re-registers it with the grid as owner, and leaving removes it and sets the field to
            // null.
            addSelectedTabChangeListener(event -> {
                Tabs.SelectedChangeEvent selectedEvent = (Tabs.SelectedChangeEvent) event;
                if (mainTab != null && mainTab.equals(selectedEvent.getSelectedTab())) {
                    if (enterRegistration == null) {
                        enterRegistration = Shortcuts.addShortcutListener(grid, () -> {
                            if (editColumns != null && grid.getSelectedItems().size() == 1) {
                                editColumns.click();
                            }
                        }, Key.ENTER);
                    }
                } else {
                    if (enterRegistration != null) {
                        enterRegistration.remove();
                        enterRegistration = null;
                    }
                }
            });

            firstInit = false;
        }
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

    @Override
    protected String getId(TransformTableNodeGroupLink item) {
        // The transform id serves as the item key used by the base panel, matching the key column
        // returned by getKeyColumn.
        return item.getTransformId();
    }

    @Override
    protected void itemSelected() {
        // Selection re-enables Edit Columns purely from the write privilege; the selection
        // listener in init also checks that the selection is non-empty.
        if (editColumns != null) {
            editColumns.setEnabled(controller.getConsoleUser().hasPrivilegeWrite("Edit Columns"));
        }
    }

    @Override
    protected void noItemsSelected() {
        // Called at the end of addButtonsMiddle as well, so the button starts disabled until a row
        // is picked.
        if (editColumns != null) {
            editColumns.setEnabled(false);
        }
    }

    protected void showEditColumnsTab() {
        // Opens a tab only when rows are selected, the button exists and is visible, and the user
        // can at least read Edit Columns; otherwise the call is silently ignored.
        if (!grid.getSelectedItems().isEmpty() && editColumns != null && editColumns.isVisible()
                && controller.getConsoleUser().hasPrivilegeRead("Edit Columns")) {
            // The selected set is copied into a list because EditColumnsPanel works with a list
            // and uses its first element when exactly one transform is given.
            List<TransformTableNodeGroupLink> transforms = new ArrayList<>(grid.getSelectedItems().size());
            for (TransformTableNodeGroupLink transformTable : grid.getSelectedItems()) {
                transforms.add(transformTable);
            }

            // The tab title names the single transform id, or the fixed text multiple transforms
            // when several rows are selected, for example two rows give Transform Columns for
            // 'multiple transforms'.
            String id = grid.getSelectedItems().size() == 1
                    ? grid.getSelectedItems().iterator().next().getTransformId()
                    : "multiple transforms";
            EditColumnsPanel tab = new EditColumnsPanel(transforms);
            addCloseableTab(controller.getMessage("Transform Columns for '%s'", id), new Icon(VaadinIcon.SITEMAP), tab);
        }
    }

    @Override
    protected void addButtonsLeft(FlexLayout buttonLayout) {
        // Each click builds a fresh dialog, so its table list, group links and trigger routers are
        // reloaded every time it opens.
        Button autoCreateButton = new Button(message("Auto Create..."));
        autoCreateButton.getStyle().set("margin", "4px");
        autoCreateButton.addClickListener(event -> {
            AutoCreateTransformsDialog window = new AutoCreateTransformsDialog(controller,
                    "Auto Create Transforms",
                    "Please select the tables you would like to create transforms for.");
            window.open();
        });
        // Write privilege decides whether the button is usable; without it a tooltip naming the
        // role explains why it is disabled.
        if (controller.getConsoleUser().hasPrivilegeWrite("Auto Create Transforms")) {
            autoCreateButton.setEnabled(true);
        } else {
            autoCreateButton.getElement().setAttribute("title", String.format(
                    "Your role '%s' does not have the privileges needed for this action.",
                    controller.getConsoleUser().getRole()));
            autoCreateButton.setEnabled(false);
        }
        // Read privilege decides whether the button appears at all, so a read-only role sees it
        // disabled while a role without read access sees nothing.
        if (controller.getConsoleUser().hasPrivilegeRead("Auto Create Transforms")) {
            buttonLayout.add(autoCreateButton);
        }
    }

    @Override
    protected void addButtonsMiddle(FlexLayout buttonLayout) {
        // The button is always created even when not added to the layout, so editColumns is
        // non-null after this method regardless of privileges.
        editColumns = new Button(message("Edit Columns"));
        editColumns.getStyle().set("margin", "4px");
        editColumns.addClickListener(event -> showEditColumnsTab());
        // Same pattern as Auto Create: write access enables the button, otherwise a role tooltip
        // is set, and read access controls whether it is shown.
        if (controller.getConsoleUser().hasPrivilegeWrite("Edit Columns")) {
            editColumns.setEnabled(true);
        } else {
            editColumns.getElement().setAttribute("title", String.format(
                    "Your role '%s' does not have the privileges needed for this action.",
                    controller.getConsoleUser().getRole()));
            editColumns.setEnabled(false);
        }
        if (controller.getConsoleUser().hasPrivilegeRead("Edit Columns")) {
            buttonLayout.add(editColumns);
        }
        noItemsSelected();
    }

    @Override
    protected AbstractForm<TransformTableNodeGroupLink> createForm(boolean newItemFlag, boolean deleteFlag) {
        // The form receives the current grid selection, which it uses for editing, copying or
        // deleting depending on the two flags.
        return new TransformForm(controller, grid.getSelectedItems(), newItemFlag, deleteFlag);
    }

    @Override
    protected void initGrid() {
        // The grid is built from the bean type so its columns can be looked up by property key, as
        // hideColumns and getVisibleGridColumns do.
        grid = new Grid<>(TransformTableNodeGroupLink.class);
    }

    @Override
    protected void fillGrid(Grid<TransformTableNodeGroupLink> grid) {
        ITransformService transformService = controller.getSymmetricEngine().getTransformService();
        // The previous item list is emptied before a new list replaces it.
        if (itemList != null) {
            itemList.clear();
        }

        String searchValue = searchField.getValue();
        // With a non-blank search value, all transform tables are loaded and only those whose
        // transform id passes CommonUiUtils.isFilteredOut are kept; a blank or empty search loads
        // every transform table unfiltered.
        if (!StringUtils.isBlank(searchValue)) {
            itemList = new ArrayList<>();
            List<TransformTableNodeGroupLink> allTransformTables = transformService.getTransformTables(false, false);
            for (TransformTableNodeGroupLink transformTable : allTransformTables) {
                if (!CommonUiUtils.isFilteredOut(transformTable.getTransformId(), searchValue)) {
                    itemList.add(transformTable);
                }
            }
        } else {
            itemList = transformService.getTransformTables(false, false);
        }

        // Hands the list to the base panel, which updates the grid contents.
        updateItems(itemList);
    }

    @Override
    protected String getKeyColumn() {
        return "transformId";
    }

    @Override
    protected String[] getFilterColumns() {
        String[] columns = { "transformId" };
        return columns;
    }

    @Override
    protected Map<String, String> getVisibleGridColumns() {
        // LinkedHashMap keeps insertion order, so the grid columns appear in exactly the order
        // they are put here.
        Map<String, String> columns = new LinkedHashMap<String, String>();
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

    @Override
    protected void hideColumns() {
        // Hides less used columns by key while leaving them available; hiding them only changes
        // the default view.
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

    @Override
    protected boolean isDeleteEnabled(StringBuilder tooltip) {
        // Delete needs both a non-empty selection and write access; with no selection it returns
        // false without adding any tooltip text.
        if (!grid.getSelectedItems().isEmpty()) {
            if (controller.getConsoleUser().hasPrivilegeWrite("Create/Edit/Delete Transforms")) {
                return true;
            } else {
                tooltip.append(String.format("Your role '%s' does not have the privileges needed for this action.",
                        controller.getConsoleUser().getRole()));
                return false;
            }
        } else {
            return false;
        }
    }

    @Override
    protected boolean isNewEnabled(StringBuilder tooltip) {
        // New is independent of the selection; without write access the tooltip names the role,
        // falling back to unknown when the role is null.
        if (controller.getConsoleUser().hasPrivilegeWrite("Create/Edit/Delete Transforms")) {
            return true;
        } else {
            String consoleRoleId = "unknown";
            if (controller.getConsoleUser().getRole() != null) {
                consoleRoleId = controller.getConsoleUser().getRole();
            }
            tooltip.append(String.format("Your role '%s' does not have the privileges needed for this action.",
                    consoleRoleId));
            return false;
        }
    }

    @Override
    protected boolean isEditEnabled(StringBuilder tooltip) {
        // Edit follows the same rule and fallback as isNewEnabled; the selection itself is not
        // checked here.
        if (controller.getConsoleUser().hasPrivilegeWrite("Create/Edit/Delete Transforms")) {
            return true;
        } else {
            String consoleRoleId = "unknown";
            if (controller.getConsoleUser().getRole() != null) {
                consoleRoleId = controller.getConsoleUser().getRole();
            }
            tooltip.append(String.format("Your role '%s' does not have the privileges needed for this action.",
                    consoleRoleId));
            return false;
        }
    }

    @Override
    protected boolean gridCanBeModified() {
        boolean canModify = false;
        // The grid counts as modifiable when the user can read any one of the three transform
        // privileges.
        canModify = controller.getConsoleUser().hasPrivilegeRead("Create/Edit/Delete Transforms")
                || controller.getConsoleUser().hasPrivilegeRead("Auto Create Transforms")
                || controller.getConsoleUser().hasPrivilegeRead("Edit Columns");
        return canModify;
    }

    @Override
    protected boolean canSaveAsCopy() {
        // Enables the save-as-copy option for transforms in the base panel.
        return true;
    }

    @Override
    public String getDocAnchor() {
        // Relative path plus anchor of the transforms section in the user guide.
        return "/doc/html/user-guide.html#_transforms";
    }

    /**
     * Dialog that lists enabled trigger routers on the chosen group link and creates one transform
     * per selected table. The table list is rebuilt whenever the group link, the filter text or
     * the show-transformed checkbox changes.
     */
    class AutoCreateTransformsDialog extends UIWindow {

        private static final long serialVersionUID = 1L;
        private Grid<TriggerRouter> listOfTablesGrid;
        private TextField filterField;
        private Select<NodeGroupLink> nodeGroupLinkSelect;
        private RadioButtonGroup<ColumnPolicy> columnPolicy;
        private Checkbox mapAllColumnsBox;
        private Checkbox showTransformedTablesBox;
        /**
         * Loaded once when the dialog is created; later filtering works only on this snapshot, so
         * trigger routers added while the dialog is open do not appear.
         */
        List<TriggerRouter> triggerRouters = controller.getSymmetricEngine().getTriggerRouterService().getTriggerRouters(false);
        /**
         * Not read or written by the code shown here.
         */
        String tableInError;
        TextField transformPrefixField;
        TextField transformSuffixField;

        public AutoCreateTransformsDialog(IUIController controller, String titleKey, String descriptionKey) {
            super(controller, titleKey);
            setWidth("600px");

            VerticalLayout layout = new VerticalLayout();
            layout.setMargin(false);
            layout.setClassName("dialog-content");
            addAndExpand(layout);

            layout.add(new Span(controller.getMessage(descriptionKey)));

            // createAboveTable builds nodeGroupLinkSelect, columnPolicy, the prefix and suffix
            // fields and the map-all checkbox, all of which refreshGridOfTables and apply rely on;
            // a null return is tolerated so the method can be overridden to show nothing.
            Component aboveTable = createAboveTable(controller);
            if (aboveTable != null) {
                layout.add(aboveTable);
            }

            HorizontalLayout searchLayout = new HorizontalLayout();
            searchLayout.setWidthFull();
            searchLayout.setSpacing(true);
            showTransformedTablesBox = new Checkbox("Show tables with transforms");
            showTransformedTablesBox.addValueChangeListener(event -> {
                refreshGridOfTables();
            });
            searchLayout.add(showTransformedTablesBox);
            searchLayout.addAndExpand(new Span());
            filterField = new TextField();
            filterField.setPrefixComponent(new Icon(VaadinIcon.SEARCH));
            filterField.setPlaceholder("Filter Tables");
            // LAZY mode with a 200 ms timeout refreshes the table list only after typing pauses,
            // instead of on every keystroke.
            filterField.setValueChangeMode(ValueChangeMode.LAZY);
            filterField.setValueChangeTimeout(200);
            filterField.addValueChangeListener(event -> {
                refreshGridOfTables();
            });
            // Extension hook called between the spacer and the filter field, so anything it adds
            // sits just left of the filter.
            addToSearchLayout(searchLayout);
            searchLayout.add(filterField);
            searchLayout.setVerticalComponentAlignment(FlexComponent.Alignment.END, filterField);
            layout.add(searchLayout);
            layout.setHorizontalComponentAlignment(FlexComponent.Alignment.START, searchLayout);

            listOfTablesGrid = new Grid<TriggerRouter>();
            listOfTablesGrid.setWidthFull();
            listOfTablesGrid.setHeight("250px");
            // Multi-select lets the user pick several tables to transform in one apply.
            listOfTablesGrid.setSelectionMode(Grid.SelectionMode.MULTI);
            listOfTablesGrid.addItemClickListener(event -> {
                // When the click reports a column, the selection is replaced by the clicked row
                // alone; clicks that report no column leave the multi-selection as it is.
                if (event.getColumn() != null) {
                    listOfTablesGrid.deselectAll();
                    listOfTablesGrid.select(event.getItem());
                }
            });
            listOfTablesGrid.addColumn(triggerRouter -> triggerRouter.getTrigger().getSourceTableName()).setHeader("Table");
            // Catalog shown is the router's target catalog if set, else the trigger's source
            // catalog when the router uses source catalog and schema, else empty; apply resolves
            // the catalog the same way.
            listOfTablesGrid.addColumn(triggerRouter -> {
                if (StringUtils.isNotBlank(triggerRouter.getRouter().getTargetCatalogName())) {
                    return triggerRouter.getRouter().getTargetCatalogName();
                } else if (triggerRouter.getRouter().isUseSourceCatalogSchema()) {
                    return triggerRouter.getTrigger().getSourceCatalogName();
                }
                return null;
            }).setHeader("Catalog");
            // Schema follows the same precedence as the catalog column: router target schema, then
            // source schema when isUseSourceCatalogSchema is true, otherwise null.
            listOfTablesGrid.addColumn(triggerRouter -> {
                if (StringUtils.isNotBlank(triggerRouter.getRouter().getTargetSchemaName())) {
                    return triggerRouter.getRouter().getTargetSchemaName();
                } else if (triggerRouter.getRouter().isUseSourceCatalogSchema()) {
                    return triggerRouter.getTrigger().getSourceSchemaName();
                }
                return null;
            }).setHeader("Schema");
            for (Grid.Column<TriggerRouter> column : listOfTablesGrid.getColumns()) {
                column.setResizable(true);
            }
            layout.add(listOfTablesGrid);
            layout.expand(listOfTablesGrid);

            Button selectAllLink = UiUtils.createLinkButton(controller.getMessage("Select All"));
            selectAllLink.getStyle().set("margin-right", "16px");
            selectAllLink.addClickListener(event -> {
                // An unbounded Query fetches every item currently in the grid, that is the
                // filtered list, and selects each one.
                for (TriggerRouter triggerRouter : listOfTablesGrid.getDataProvider().fetch(new Query<>()).collect(Collectors.toList())) {
                    listOfTablesGrid.select(triggerRouter);
                }
            });

            Button selectNoneLink = UiUtils.createLinkButton(controller.getMessage("Select None"));
            selectNoneLink.getStyle().set("margin-right", "auto");
            selectNoneLink.addClickListener(event -> listOfTablesGrid.deselectAll());

            Button cancelButton = new Button(controller.getMessage("Cancel"), event -> close());
            cancelButton.addClickShortcut(Key.ESCAPE);

            // The dialog closes only when apply returns true.
            Button applyButton = UiUtils.createPrimaryButton(controller.getMessage("Apply"), event -> {
                if (apply()) {
                    close();
                }
            });
            getFooter().add(selectAllLink, selectNoneLink, cancelButton, applyButton);

            // Initial fill; it can run only now because nodeGroupLinkSelect, filterField,
            // showTransformedTablesBox and listOfTablesGrid all exist at this point.
            refreshGridOfTables();
        }

        protected void addToSearchLayout(HorizontalLayout searchLayout) {
        }

        protected void refreshGridOfTables() {
            //Check to see if the show all tables has been checked, pass along search filter field.
            String filter = filterField.getValue();
            List<TriggerRouter> filteredTriggerRouters = new ArrayList<TriggerRouter>();
            for (TriggerRouter triggerRouter : triggerRouters) {
                // With no group link selected nothing matches, so the list stays empty. Links are
                // compared through their toString text, and disabled trigger routers are always
                // skipped.
                if (nodeGroupLinkSelect.getValue() != null
                        && triggerRouter.getRouter().getNodeGroupLink().toString().equals(nodeGroupLinkSelect.getValue().toString())
                        && triggerRouter.isEnabled()) {
                    String table = triggerRouter.getTrigger().getSourceTableName();
                    String schema = null;
                    String catalog = null;
                    // Catalog and schema are resolved as in the grid columns so that the filter
                    // text matches what the user sees.
                    if (StringUtils.isNotBlank(triggerRouter.getRouter().getTargetSchemaName())) {
                        schema = triggerRouter.getRouter().getTargetSchemaName();
                    } else if (triggerRouter.getRouter().isUseSourceCatalogSchema()) {
                        schema = triggerRouter.getTrigger().getSourceSchemaName();
                    }
                    if (StringUtils.isNotBlank(triggerRouter.getRouter().getTargetCatalogName())) {
                        catalog = triggerRouter.getRouter().getTargetCatalogName();
                    } else if (triggerRouter.getRouter().isUseSourceCatalogSchema()) {
                        catalog = triggerRouter.getTrigger().getSourceCatalogName();
                    }
                    // Checked means every matching table is listed, including ones that already
                    // have a transform.
                    if (showTransformedTablesBox.getValue()) {
                        if (!CommonUiUtils.isFilteredOut(table + catalog + schema, filter)) {
                            filteredTriggerRouters.add(triggerRouter);
                        }
                    } else {
                        // Unchecked hides a table when any transform in the outer panel's grid has
                        // the same source table name, whatever its group link, catalog or schema;
                        // the outer grid items are fetched again for each trigger router.
                        boolean transformed = false;
                        for (TransformTableNodeGroupLink transformTable : TransformEditPanel.this.grid.getDataProvider()
                                .fetch(new Query<>()).collect(Collectors.toList())) {
                            if (transformTable.getSourceTableName().equals(table)) {
                                transformed = true;
                                break;
                            }
                        }
                        // The filter is applied to the table, catalog and schema names joined into
                        // one string, so typing part of a schema name also matches.
                        if (!transformed && !CommonUiUtils.isFilteredOut(table + catalog + schema, filter)) {
                            filteredTriggerRouters.add(triggerRouter);
                        }
                    }
                }
            }
            // Replaces the grid items, which drops any rows that no longer pass the filters.
            listOfTablesGrid.setItems(filteredTriggerRouters);
        }

        protected Component createAboveTable(IUIController controller) {
            VerticalLayout customComponents = new VerticalLayout();
            customComponents.setSpacing(true);
            IConfigurationService configurationService = controller.getSymmetricEngine().getConfigurationService();

            List<NodeGroupLink> links = configurationService.getNodeGroupLinks(false);
            nodeGroupLinkSelect = new Select<NodeGroupLink>();
            nodeGroupLinkSelect.setItems(links);
            nodeGroupLinkSelect.setLabel(controller.getMessage("Group Link"));
            // Empty selection is disallowed so the user cannot clear the link after choosing one.
            nodeGroupLinkSelect.setEmptySelectionAllowed(false);
            nodeGroupLinkSelect.setWidth("350px");
            INodeService nodeService = controller.getSymmetricEngine().getNodeService();
            // The local node's group id decides the default link: the first link whose source
            // group equals it.
            Node identity = nodeService.findIdentity();
            String nodeGroupId = identity.getNodeGroupId();
            NodeGroupLink localLink = null;
            for (NodeGroupLink link : links) {
                if (localLink == null && link.getSourceNodeGroupId().equals(nodeGroupId)) {
                    localLink = link;
                }
            }
            // The value is set only when links exist; if none has the local group as source,
            // localLink stays null and that null is passed.
            if (links.size() > 0) {
                nodeGroupLinkSelect.setValue(localLink);
            }
            // The listener is added after the initial value is set so that no refresh runs before
            // filterField and the grid exist.
            nodeGroupLinkSelect.addValueChangeListener(event -> {
                refreshGridOfTables();
            });
            customComponents.add(nodeGroupLinkSelect);

            columnPolicy = new RadioButtonGroup<ColumnPolicy>();
            columnPolicy.addThemeVariants(RadioGroupVariant.LUMO_VERTICAL);
            columnPolicy.setLabel("Column Policy");
            // Only IMPLIED and SPECIFIED are offered, with IMPLIED preselected; save in
            // EditColumnsPanel requires a primary-key column only for SPECIFIED.
            columnPolicy.setItems(ColumnPolicy.IMPLIED, ColumnPolicy.SPECIFIED);
            columnPolicy.setValue(ColumnPolicy.IMPLIED);
            customComponents.add(columnPolicy);

            transformPrefixField = new TextField("Transform Prefix");
            // Both affix fields start as empty strings, so createId gets non-null values even if
            // the user never types.
            transformPrefixField.setValue("");
            customComponents.add(transformPrefixField);

            transformSuffixField = new TextField("Transform Suffix");
            transformSuffixField.setValue("");
            customComponents.add(transformSuffixField);

            mapAllColumnsBox = new Checkbox(controller.getMessage("Auto create mappings for all columns"));
            customComponents.add(mapAllColumnsBox);

            return customComponents;
        }

        /**
         * Creates one EXTRACT transform per selected table on the chosen group link. Source and
         * target use the same catalog, schema and table names. Ids are checked against the
         * transforms loaded once, before the loop, and the ones created in it.
         */
        protected boolean apply() {
            ISymmetricEngine engine = controller.getSymmetricEngine();
            ITransformService transformService = engine.getTransformService();
            // A mutable copy, since every new transform is appended to it so later ids in the same
            // batch avoid clashing with earlier ones.
            List<TransformTableNodeGroupLink> existingTransforms = new ArrayList<>(transformService.getTransformTables(false));
            String createdTransforms = "";
            String failedColumnMappings = "";
            for (TriggerRouter triggerRouter : listOfTablesGrid.getSelectedItems()) {
                String tableName = triggerRouter.getTrigger().getSourceTableName();
                String schemaName = null;
                // Catalog and schema resolve with the same precedence as the grid columns, and the
                // result is used for both source and target of the new transform.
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
                // The table is looked up in the platform cache only to read its columns; a null
                // result just means columns cannot be mapped.
                Table table = engine.getSymmetricDialect().getPlatform().getTableFromCache(catalogName, schemaName, tableName, false);

                TransformTableNodeGroupLink transform = new TransformTableNodeGroupLink();
                transform.setTransformPoint(TransformPoint.EXTRACT);
                transform.setNodeGroupLink(nodeGroupLinkSelect.getValue());
                transform.setTransformId(createId(tableName, existingTransforms));
                // Added right after its id is set so createId sees it for the remaining selected
                // tables.
                existingTransforms.add(transform);
                transform.setSourceCatalogName(catalogName);
                transform.setSourceSchemaName(schemaName);
                transform.setSourceTableName(tableName);
                transform.setTargetCatalogName(catalogName);
                transform.setTargetSchemaName(schemaName);
                transform.setTargetTableName(tableName);
                transform.setColumnPolicy(columnPolicy.getValue());

                if (mapAllColumnsBox.getValue() == true) {
                    // Columns are mapped one to one by name with order starting at 0, for example
                    // columns id, name, total get orders 0, 1 and 2 and keep their primary-key
                    // flags.
                    if (table != null) {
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
                    } else {
                        // A table whose definition was not found is still saved as a transform
                        // without columns; only its qualified name is collected for the warning
                        // below.
                        if (failedColumnMappings.equals("")) {
                            failedColumnMappings += Table.getFullyQualifiedTableName(catalogName, schemaName, tableName);
                        } else {
                            failedColumnMappings += ", " + Table.getFullyQualifiedTableName(catalogName, schemaName, tableName);
                        }
                    }
                }

                transform.setLastUpdateBy(controller.getConsoleUser().getUserId());
                // Each transform is saved as soon as it is built, so a failure on a later table
                // leaves the earlier ones stored.
                transformService.saveTransformTable(transform, true);

                // Builds a comma-separated id list, for example orders, items, which becomes the
                // detail of a single console event.
                if (createdTransforms.equals("")) {
                    createdTransforms = transform.getTransformId();
                } else {
                    createdTransforms += ", " + transform.getTransformId();
                }
            }

            // No event is logged when nothing was selected, because the id list then stays empty.
            if (!createdTransforms.equals("")) {
                String nodeId = controller.getSymmetricEngine().getNodeId();
                controller.getConsoleEventService().addEvent(new ConsoleEvent(controller.getConsoleUser().getUserId(),
                        "Transform Created", nodeId, nodeId, null, createdTransforms));
            }
            if (!failedColumnMappings.equals("")) {
                CommonUiUtils.notify(controller.getMessage("Failed to map columns"),
                        controller.getMessage("Could not obtain column names to create column mappings for the following tables: %s",
                                failedColumnMappings));
            }

            // Reloads the outer grid so the new transforms appear; the method then returns true in
            // every case that reaches this point.
            TransformEditPanel.this.onRefresh();
            return true;
        }

        protected String createId(String id, List<TransformTableNodeGroupLink> existingTransforms) {
            // Prefix and suffix come from the dialog fields. On a clash the suffix grows by a dash
            // and a counter: prefix T_, table orders and empty suffix give T_orders, then
            // T_orders-0, then T_orders-0-1, since each step appends to the previous suffix.
            String suffix = transformSuffixField.getValue();
            String prefix = transformPrefixField.getValue();
            int i = 0;
            while (hasId(prefix + id + suffix, existingTransforms)) {
                suffix += "-" + i++;
            }
            return prefix + id + suffix;
        }

        protected boolean hasId(String id, List<TransformTableNodeGroupLink> existingTransforms) {
            // Linear exact, case-sensitive comparison of the transform id against every known
            // transform.
            for (TransformTable transformTable : existingTransforms) {
                if (transformTable.getTransformId().equals(id)) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Tab for editing the column mappings of one or more transforms. With several transforms only
     * the columns they all share are shown and edited, while each transform's other columns are
     * kept aside and written back unchanged on save.
     */
    public class EditColumnsPanel extends VerticalLayout {

        private static final long serialVersionUID = 1L;
        private Grid<TransformColumn> columnGrid;
        /**
         * Snapshot taken at load and after each successful Save; close and cancel compare it with
         * columnList to decide whether to ask before discarding changes.
         */
        protected List<TransformColumn> savedColumnList;
        /**
         * The live list behind the grid; add, insert, delete and drag-and-drop change it directly
         * and then reset or refresh the grid.
         */
        protected List<TransformColumn> columnList;
        private TransformColumn draggedColumn;
        /**
         * Maps each selected transform to the columns loaded from the service when the panel was
         * built.
         */
        private Map<TransformTableNodeGroupLink, List<TransformColumn>> transformTables;
        /**
         * Per transform, the loaded columns that are not shared by all selected transforms; save
         * adds these back in front of the edited ones.
         */
        private Map<TransformTableNodeGroupLink, List<TransformColumn>> hiddenTableColumns;
        private Button saveAndCloseButton;
        private ShortcutRegistration saveAndCloseRegistration;
        private Button insertButton;
        private Button editButton;
        private Button deleteButton;
        private Button cancelButton;
        private ShortcutRegistration cancelRegistration;
        /**
         * Once any edit, add, insert, delete or drop happens, the Order column writes each row's
         * list position into its transformOrder.
         */
        private boolean columnOrderChanged = false;

        public EditColumnsPanel(List<TransformTableNodeGroupLink> transformTables) {
            setSpacing(true);
            getStyle().set("margin", "0");

            ITransformService transformService = controller.getSymmetricEngine().getTransformService();
            // Loads current column mappings for each transform once, at construction; later saves
            // from elsewhere are not reflected until a new tab is opened.
            this.transformTables = new HashMap<TransformTableNodeGroupLink, List<TransformColumn>>(transformTables.size());
            for (TransformTableNodeGroupLink transformTableNodeGroupLink : transformTables) {
                this.transformTables.put(transformTableNodeGroupLink,
                        transformService.getTransformColumnsForTable(transformTableNodeGroupLink.getTransformId()));
            }

            HorizontalLayout topButtonLayout = new HorizontalLayout();
            topButtonLayout.setSpacing(true);
            saveAndCloseButton = new Button(controller.getMessage("Save and Close"));
            // On success the modification is logged with the set of affected transform ids and the
            // tab is removed without a confirmation prompt.
            saveAndCloseButton.addClickListener(event -> {
                if (save()) {
                    TransformEditPanel.this.addEvent("Transform Modified", transformTables.stream()
                            .map(TransformTable::getTransformId).collect(Collectors.toSet()));
                    TabSheet.EnhancedTab tab = TransformEditPanel.this.getTab(this);
                    if (tab != null) {
                        TransformEditPanel.this.forceRemove(tab);
                    }
                }
            });
            topButtonLayout.add(saveAndCloseButton);
            Button saveButton = new Button(controller.getMessage("Save"));
            saveButton.addClickListener(event -> {
                if (save()) {
                    // After a successful save the snapshot is refreshed so a later cancel does not
                    // warn about changes that were already stored.
                    savedColumnList = cloneTransformColumnList(columnList);
                    TransformEditPanel.this.addEvent("Transform Modified", transformTables.stream()
                            .map(TransformTable::getTransformId).collect(Collectors.toSet()));
                }
            });
            topButtonLayout.add(saveButton);
            cancelButton = new Button(controller.getMessage("Cancel"));
            cancelButton.addClickListener(event -> {
                // Unsaved changes, as decided by List.equals over the columns, trigger a
                // confirmation; Yes force-removes the tab and No keeps it open.
                if (!savedColumnList.equals(columnList)) {
                    new ConfirmDialog(controller.getMessage("Close tab?"),
                            controller.getMessage("Changes will be lost.  Are you sure you want to close the Transform Columns tab?"),
                            controller.getMessage("Yes"), e -> {
                                TransformEditPanel.this.forceRemove(TransformEditPanel.this.getTab(this));
                            }, controller.getMessage("No"), e -> {
                            }).open();
                } else {
                    TabSheet.EnhancedTab tab = TransformEditPanel.this.getTab(this);
                    if (tab != null) {
                        TransformEditPanel.this.remove(tab);
                    }
                }
            });
            topButtonLayout.add(cancelButton);
            topButtonLayout.addAndExpand(new Span());

            // The details dialog gets the transform only when exactly one is being edited; with
            // several it receives null.
            TransformTableNodeGroupLink transformTable = transformTables.size() == 1 ? transformTables.get(0) : null;

            Button addButton = new Button(message("Add"));
            addButton.addClickListener(event -> {
                // A new empty column is appended and shown before its details dialog opens.
                columnOrderChanged = true;
                TransformColumn col = new TransformColumn();
                columnList.add(col);
                columnGrid.setItems(columnList);
                openTransformColumnDetailsDialog(transformTable, col);
            });
            topButtonLayout.add(addButton);

            insertButton = new Button(message("Insert"));
            insertButton.setEnabled(false);
            insertButton.addClickListener(event -> {
                columnOrderChanged = true;
                TransformColumn col = new TransformColumn();
                // The new column takes the index of the single selected one, which moves the
                // selected column down, so it lands directly before it.
                columnList.add(columnList.indexOf(columnGrid.getSelectedItems().iterator().next()), col);
                columnGrid.setItems(columnList);
                openTransformColumnDetailsDialog(transformTable, col);
            });
            topButtonLayout.add(insertButton);

            editButton = new Button(message("Edit"));
            editButton.addClickListener(event -> {
                columnOrderChanged = true;
                openTransformColumnDetailsDialog(transformTable, columnGrid.getSelectedItems().iterator().next());
            });
            editButton.setEnabled(false);
            topButtonLayout.add(editButton);

            deleteButton = new Button(message("Delete"));
            deleteButton.addClickListener(event -> {
                columnOrderChanged = true;
                // Removes every selected column at once; setButtonsEnabled then updates the
                // buttons for the new selection state.
                columnList.removeAll(columnGrid.getSelectedItems());
                columnGrid.setItems(columnList);
                setButtonsEnabled();
            });
            deleteButton.setEnabled(false);
            topButtonLayout.add(deleteButton);

            // Registers Ctrl+Enter and Escape while the panel is attached.
            enableKeyboardShortcuts(true);

            ColumnVisibilityToggler columnVisibilityToggler = new ColumnVisibilityToggler();
            topButtonLayout.add(columnVisibilityToggler);

            add(topButtonLayout);

            columnGrid = new Grid<>();
            columnGrid.setSizeFull();
            columnGrid.setSelectionMode(Grid.SelectionMode.MULTI);
            columnVisibilityToggler.addColumn(columnGrid.addColumn(col -> col.isPk())
                    .setHeader(controller.getMessage("PK")).setKey("pk"), controller.getMessage("PK"));
            columnVisibilityToggler.addColumn(columnGrid.addColumn(col -> col.getSourceColumnName())
                    .setHeader(controller.getMessage("Source")), controller.getMessage("Source"));
            columnVisibilityToggler.addColumn(columnGrid.addColumn(col -> col.getTargetColumnName())
                    .setHeader(controller.getMessage("Target")), controller.getMessage("Target"));
            columnVisibilityToggler.addColumn(columnGrid.addColumn(col -> col.getIncludeOn())
                    .setHeader(controller.getMessage("Transform On")), controller.getMessage("Transform On"));
            columnVisibilityToggler.addColumn(columnGrid.addColumn(col -> col.getTransformType())
                    .setHeader(controller.getMessage("Type")), controller.getMessage("Type"));
            columnVisibilityToggler.addColumn(columnGrid.addColumn(col -> col.getTransformExpression())
                    .setHeader(controller.getMessage("Expression")), controller.getMessage("Expression"));
            // The Order value provider also updates the model: once order has changed, each row's
            // transformOrder is set to its current position in columnList, for example the third
            // row gets 2. The column is hidden by default.
            columnVisibilityToggler.addColumn(columnGrid.addColumn(col -> {
                        if (columnOrderChanged) {
                            col.setTransformOrder(columnList.indexOf(col));
                        }
                        return col.getTransformOrder();
                    })
                    .setHeader(controller.getMessage("Order")), controller.getMessage("Order"))
                    .setVisible(false);

            columnGrid.setRowsDraggable(true);

            // BETWEEN drop mode is enabled only during a drag and cleared when it ends, so rows
            // cannot be dropped onto outside a drag.
            columnGrid.addDragStartListener(event -> {
                draggedColumn = event.getDraggedItems().get(0);
                columnGrid.setDropMode(GridDropMode.BETWEEN);
            });

            columnGrid.addDragEndListener(event -> {
                draggedColumn = null;
                columnGrid.setDropMode(null);
            });

            // Drops on nothing or on the dragged row itself are ignored. The dragged row is
            // removed first, then the target's new index is taken and one added for BELOW:
            // dragging a below c in [a,b,c] gives [b,c] then index 1 plus 1, so [b,c,a].
            columnGrid.addDropListener(event -> {
                TransformColumn dropOverItem = event.getDropTargetItem().orElse(null);
                if (dropOverItem != null && !dropOverItem.equals(draggedColumn)) {
                    columnOrderChanged = true;
                    columnList.remove(draggedColumn);
                    int dropIndex = columnList.indexOf(dropOverItem)
                            + (event.getDropLocation() == GridDropLocation.BELOW ? 1 : 0);
                    columnList.add(dropIndex, draggedColumn);
                    columnGrid.getDataProvider().refreshAll();
                }
            });

            // Sorting is turned off so the grid order always mirrors columnList, which defines the
            // saved transform order.
            columnGrid.getColumns().stream().forEach(col -> col.setSortable(false).setResizable(true));

            List<TransformColumn> visibleColumns = null;
            // Builds the shared columns: the first transform's list is copied and each later one
            // narrows it with retainAll under TransformColumn.equals. A transform with no loaded
            // columns empties the result; for example A{x,y} and B{x,z} leave {x}.
            for (TransformTableNodeGroupLink table : transformTables) {
                if (visibleColumns == null) {
                    if (table == null || this.transformTables.get(table) == null) {
                        visibleColumns = new ArrayList<TransformColumn>();
                        break;
                    } else {
                        visibleColumns = new ArrayList<TransformColumn>(this.transformTables.get(table));
                    }
                } else {
                    if (table == null || this.transformTables.get(table) == null) {
                        visibleColumns.clear();
                        break;
                    }
                    visibleColumns.retainAll(this.transformTables.get(table));
                }
            }

            hiddenTableColumns = new HashMap<TransformTableNodeGroupLink, List<TransformColumn>>();
            // Each transform keeps the columns not shown, so with the example above A keeps {y}
            // and B keeps {z}.
            for (TransformTableNodeGroupLink table : transformTables) {
                List<TransformColumn> hiddenColumns = new ArrayList<TransformColumn>();
                if (table != null && this.transformTables.get(table) != null) {
                    hiddenColumns.addAll(this.transformTables.get(table));
                }
                hiddenColumns.removeAll(visibleColumns);
                hiddenTableColumns.put(table, hiddenColumns);
            }

            // Sorted by TransformColumn's natural order; the snapshot is a deep copy so later
            // edits to columnList items do not change it.
            Collections.sort(visibleColumns);
            savedColumnList = cloneTransformColumnList(visibleColumns);
            columnList = visibleColumns;
            columnGrid.setItems(columnList);

            columnGrid.addSelectionListener(event -> setButtonsEnabled());
            // A single click selects just that row; a double click opens its details dialog
            // without changing the selection.
            columnGrid.addItemClickListener(event -> {
                if (event.getItem() != null) {
                    if (event.getClickCount() == 2) {
                        openTransformColumnDetailsDialog(transformTable, event.getItem());
                    } else {
                        columnGrid.deselectAll();
                        columnGrid.select(event.getItem());
                    }
                }
            });

            addAndExpand(columnGrid);
        }

        /**
         * Builds new column objects from the source, pk flag, type, expression, include-on,
         * last-update-by and order values; the transform id is not copied.
         */
        protected List<TransformColumn> cloneTransformColumnList(List<TransformColumn> columnList) {
            List<TransformColumn> newColumnList = new ArrayList<TransformColumn>(columnList.size());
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

        protected void openTransformColumnDetailsDialog(TransformTableNodeGroupLink transformTable,
                TransformColumn transformColumn) {
            // The dialog receives this panel as well as the table and column being edited.
            TransformColumnDetailsDialog transformColumnDetailsDialog = new TransformColumnDetailsDialog(controller, this, transformTable, transformColumn);
            transformColumnDetailsDialog.open();
            transformColumnDetailsDialog.initFocus();
        }

        protected void setButtonsEnabled() {
            // Insert and Edit need exactly one selected row, while Delete works for any non-empty
            // selection.
            Set<TransformColumn> selectedColumns = columnGrid.getSelectedItems();
            if (!selectedColumns.isEmpty()) {
                insertButton.setEnabled(selectedColumns.size() == 1);
                deleteButton.setEnabled(true);
                editButton.setEnabled(selectedColumns.size() == 1);
            } else {
                insertButton.setEnabled(false);
                deleteButton.setEnabled(false);
                editButton.setEnabled(false);
            }
        }

        public void enableKeyboardShortcuts(boolean enable) {
            if (enable) {
                // Both shortcuts are bound to this panel's lifecycle; save passes false while a
                // notification is open and true when it closes, so these keys do not act behind
                // the message.
                saveAndCloseRegistration = saveAndCloseButton.addClickShortcut(Key.ENTER, KeyModifier.CONTROL)
                        .bindLifecycleTo(this);
                cancelRegistration = cancelButton.addClickShortcut(Key.ESCAPE).bindLifecycleTo(this);
            } else {
                saveAndCloseRegistration.remove();
                cancelRegistration.remove();
            }
        }

        protected boolean save() {
            // Validation and saving both use the rows as the grid currently holds them.
            Collection<TransformColumn> transformColumns = columnGrid.getDataProvider().fetch(new Query<>())
                    .collect(Collectors.toList());

            for (TransformTableNodeGroupLink table : transformTables.keySet()) {
                boolean foundPk = false;
                boolean nullTargetColumnName = false;
                // Each transform is checked on its shown rows plus its own hidden columns, so a
                // primary key in a hidden column satisfies the SPECIFIED rule for that transform.
                List<TransformColumn> columnsToSave = new ArrayList<TransformColumn>(columnGrid.getDataProvider().fetch(new Query<>())
                        .collect(Collectors.toList()));
                columnsToSave.addAll(hiddenTableColumns.get(table));
                for (TransformColumn transformColumn : columnsToSave) {
                    if (transformColumn.isPk()) {
                        foundPk = true;
                    }
                    if (transformColumn.getTargetColumnName() == null) {
                        nullTargetColumnName = true;
                    }
                }
                // The primary-key rule applies only to SPECIFIED transforms; a missing target name
                // fails for any policy. The first failing transform stops the save before anything
                // is written.
                if (!foundPk && table.getColumnPolicy() == ColumnPolicy.SPECIFIED) {
                    CommonUiUtils.notify(
                            String.format("Transform %s must have at least one primary key column",
                                    table.getTransformId()),
                            opened -> enableKeyboardShortcuts(!opened));
                    return false;
                }
                if (nullTargetColumnName) {
                    CommonUiUtils.notify("A target must be specified for every column",
                            opened -> enableKeyboardShortcuts(!opened));
                    return false;
                }
            }
            // Target name plus include-on must be unique among the shown rows; the first duplicate
            // met, in hash-set order, is selected and reported, and nothing is saved.
            Set<String> uniqueSet = new HashSet<String>();
            Set<TransformColumn> transformColumnSet = new HashSet<TransformColumn>(transformColumns);
            for (Iterator<TransformColumn> i = transformColumnSet.iterator(); i.hasNext();) {
                TransformColumn transformColumn = i.next();
                String unique = transformColumn.getTargetColumnName() + ":" + transformColumn.getIncludeOn().name();
                if (!uniqueSet.add(unique)) {
                    CommonUiUtils.notify("Target and Transform On must be unique for each Column",
                            opened -> enableKeyboardShortcuts(!opened));
                    columnGrid.deselectAll();
                    columnGrid.select(transformColumn);
                    return false;
                }
            }

            ITransformService transformService = controller.getSymmetricEngine().getTransformService();

            // Every transform receives its own clones of the shown rows, stamped with its
            // transform id, so shared edits are written to each selected transform.
            for (TransformTableNodeGroupLink table : transformTables.keySet()) {
                List<TransformColumn> columnsToSave = new ArrayList<TransformColumn>();
                for (TransformColumn column : transformColumns) {
                    columnsToSave.add(column.clone());
                }
                for (TransformColumn column : columnsToSave) {
                    column.setTransformId(table.getTransformId());
                }
                // Hidden columns are placed ahead of the edited ones in the list that is saved.
                columnsToSave.addAll(0, hiddenTableColumns.get(table));
                table.setTransformColumns(columnsToSave);
                transformService.saveTransformTable(table, true);
            }
            return true;
        }

        public void close() {
            // Same check as the Cancel button; with no changes the tab is force-removed without
            // asking.
            if (!savedColumnList.equals(columnList)) {
                new ConfirmDialog(controller.getMessage("Close tab?"),
                        controller.getMessage("Changes will be lost.  Are you sure you want to close the Transform Columns tab?"),
                        controller.getMessage("Yes"), e -> {
                            TransformEditPanel.this.forceRemove(TransformEditPanel.this.getTab(this));
                        }, controller.getMessage("No"), e -> {
                        }).open();
            } else {
                TransformEditPanel.this.forceRemove(TransformEditPanel.this.getTab(this));
            }
        }

        public Grid<TransformColumn> getColumnGrid() {
            return columnGrid;
        }

        public List<TransformColumn> getColumnList() {
            return columnList;
        }

        public Map<TransformTableNodeGroupLink, List<TransformColumn>> getTransformTables() {
            return transformTables;
        }

    }

    /**
     * Button that carries an item id alongside its caption.
     */
    class EditButton extends Button {
        private static final long serialVersionUID = 1L;
        Object itemId;
        public EditButton(String name, Object itemId) {
            super(name);
            this.itemId = itemId;
        }
    }
}
