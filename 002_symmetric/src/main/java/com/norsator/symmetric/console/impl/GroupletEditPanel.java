/*
 * Provides the console screen for grouplets: a grid lists every grouplet, optionally filtered by
 * id, and the inherited CRUD panel creates, edits and deletes them through GroupletForm, with each
 * action gated by the console user's privileges. Two extra buttons are enabled only when exactly
 * one row is selected. They open dialogs that edit that grouplet's links, one to trigger routers
 * and one to node external ids. Each dialog lists all candidates, pre-selects those already
 * linked, and on Apply removes links for unselected rows and saves the selected ones through
 * IGroupletService. It then logs a "Grouplet Modified" console event and refreshes the outer grid.
 * The paste dialog opened from the external-id dialog only changes that dialog's selection;
 * nothing is stored until the external-id dialog's own Apply.
 */
package com.norsator.symmetric.console.impl;

import com.norsator.symmetric.console.model.ConsoleEvent;
import com.norsator.symmetric.console.ui.common.AbstractCrudPanel;
import com.norsator.symmetric.console.ui.common.BaseDialog;
import com.norsator.symmetric.console.ui.common.ConsoleController;
import com.norsator.symmetric.console.ui.common.ScreenPanel;
import com.norsator.symmetric.console.ui.common.UiUtils;
import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.ItemLabelGenerator;
import com.vaadin.flow.component.Key;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.checkbox.Checkbox;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.grid.ItemClickEvent;
import com.vaadin.flow.component.grid.editor.EditorSaveListener;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.orderedlayout.FlexComponent;
import com.vaadin.flow.component.orderedlayout.FlexLayout;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.select.Select;
import com.vaadin.flow.component.textfield.TextArea;
import com.vaadin.flow.data.binder.Binder;
import com.vaadin.flow.data.binder.Setter;
import com.vaadin.flow.data.provider.Query;
import com.vaadin.flow.data.renderer.ComponentRenderer;
import com.vaadin.flow.function.SerializableFunction;
import com.vaadin.flow.function.ValueProvider;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.norsator.symmetric.model.Grouplet;
import org.norsator.symmetric.model.GroupletLink;
import org.norsator.symmetric.model.Node;
import org.norsator.symmetric.model.TriggerRouter;
import org.norsator.symmetric.model.TriggerRouterGrouplet;
import org.norsator.symmetric.service.IGroupletService;
import org.norsator.vaadin.ui.common.ColumnVisibilityToggler;
import org.norsator.vaadin.ui.common.CommonUiUtils;

/**
 * Grid of Grouplet rows whose columns come from the Grouplet bean properties, plus computed
 * link-count and link-policy columns; the inner dialog classes read and refresh this panel's grid.
 */
public class GroupletEditPanel extends AbstractCrudPanel implements ScreenPanel {

    private static final long serialVersionUID = 1L;

    /**
     * Opens SelectTriggerRoutersDialog for the single selected grouplet; null until
     * addButtonsMiddle runs.
     */
    Button linkTriggerRoutersButton;
    /**
     * Opens SelectExternalIdsDialog for the selected grouplet; null until addButtonsMiddle runs.
     */
    Button linkExternalIdsButton;

    /**
     * The long text is the screen's help description, handed to the base panel along with the
     * controller.
     */
    public GroupletEditPanel(ConsoleController controller) {
        super("Grouplets are user defined sub groups of nodes as defined by a node's external id. "
                + "They are used to enable or disable synchronization at a finer "
                + "grained level than group. Grouplets are typically used to accomplish " 
                + "piloting or rolling out partial synchronization functionality to "
                + "a smaller group of nodes in a large network of nodes.", controller);
    }

    @Override
    protected AbstractEditForm<Grouplet> createForm(boolean newItemFlag) {
        // The form gets the grid's current selection and whether a new grouplet is being created
        // rather than an existing one edited.
        return new GroupletForm(controller, grid.getSelectedItems(), newItemFlag);
    }

    @Override
    public String getTitleKey() {
        return "Grouplets";
    }

    @Override
    public String getEditTitle() {
        // Format string with one %s placeholder for the edited item's identity.
        return "Edit '%s' Grouplet";
    }

    @Override
    public String getNewTitle() {
        return "New Grouplet";
    }

    /**
     * Key extraction used by getId; the grouplet id is also the grid's key column.
     */
    protected String groupletIdOf(Grouplet item) {
        return item.getGroupletId();
    }

    @Override
    protected void itemSelected() {
        if (grid.getSelectedItems().size() == 1) {
            linkExternalIdsButton.setEnabled(true);
            linkTriggerRoutersButton.setEnabled(true);
        } else {
            linkExternalIdsButton.setEnabled(false);
            linkTriggerRoutersButton.setEnabled(false);
        }
    }

    @Override
    protected void noItemsSelected() {
        // The buttons are created in addButtonsMiddle and are null before then, so this null check
        // lets the method run before they exist.
        if (linkExternalIdsButton != null && linkTriggerRoutersButton != null) {
            linkExternalIdsButton.setEnabled(false);
            linkTriggerRoutersButton.setEnabled(false);
        }
    }

    @Override
    protected void addButtonsMiddle(FlexLayout buttonLayout) {
        linkTriggerRoutersButton = new Button(message("Link Trigger Routers"));
        linkTriggerRoutersButton.getStyle().set("margin", "4px");
        // Checks the selection size again at click time, so a stale enabled state cannot open the
        // dialog for several grouplets.
        linkTriggerRoutersButton.addClickListener(((ComponentEventListener<ClickEvent<Button>> & Serializable) event -> {
            if (grid.getSelectedItems().size() == 1) {
                SelectTriggerRoutersDialog window = new SelectTriggerRoutersDialog((Grouplet) grid.getSelectedItems().iterator().next(), controller);
                window.open();
            }
        }));
        buttonLayout.add(linkTriggerRoutersButton);

        linkExternalIdsButton = new Button(message("Link External Ids"));
        linkExternalIdsButton.getStyle().set("margin", "4px");
        linkExternalIdsButton.addClickListener(((ComponentEventListener<ClickEvent<Button>> & Serializable) event -> {
            // Only non-emptiness is checked here; with more than one selected, the first item from
            // the selection's iterator would be used, but the button is enabled only for a single
            // selection.
            if (!grid.getSelectedItems().isEmpty()) {
                SelectExternalIdsDialog window = new SelectExternalIdsDialog((Grouplet) grid.getSelectedItems().iterator().next(), controller);
                window.open();
            }
        }));
        buttonLayout.add(linkExternalIdsButton);

        // Starts with both buttons disabled, since nothing is selected when the buttons are first
        // built.
        noItemsSelected();

    }

    @Override
    protected void initGrid() {
        // Building the grid from the bean class generates one column per Grouplet property.
        // configureGridColumns later reorders these columns by their property-name keys and
        // replaces the policy column.
        grid = new Grid<Grouplet>(Grouplet.class);
    }

    @Override
    protected void fillGrid(Grid grid) {
        // Reloads from the service every time. Grouplets are fetched with the boolean flag set to
        // true in both branches, so filtered and unfiltered views come from the same kind of list.
        @SuppressWarnings("unchecked") final IGroupletService groupletService = controller.getSymmetricEngine().getGroupletService();
        if (itemList != null) {
            itemList.clear();
        }
        // A non-blank search keeps only grouplets whose id contains the search text, ignoring
        // case. For example, the text "Pil" keeps "pilot_east" and drops "rollout2". A blank or
        // whitespace-only field shows the whole list.
        if (!StringUtils.isBlank(searchField.getValue())) {
            List<Grouplet> allGrouplets = groupletService.getGrouplets(true);
            for (Grouplet grouplet : allGrouplets) {
                if (grouplet.getGroupletId().toLowerCase().contains(searchField.getValue().toLowerCase())) {
                    itemList.add(grouplet);
                }
            }
        } else {
            // Without a search, itemList is replaced by the service's list itself instead of being
            // refilled.
            itemList = groupletService.getGrouplets(true);
        }

        // The grid is given the finished list, so every filter change re-sets the grid's items.
        grid.setItems(itemList);

    }

    @Override
    protected void configureGridColumns() {
        // The super call runs first because the base panel creates the default columns and the
        // columnVisibilityToggler that the extra columns below register with.
        super.configureGridColumns();
        // Computed column showing how many external-id links the grouplet has. Its comparator
        // sorts by the same count numerically, so 10 sorts after 9 instead of by text.
        columnVisibilityToggler.addColumn(grid.addColumn(new ComponentRenderer(((SerializableFunction<Grouplet, Span> & Serializable) item -> {
        	Grouplet grouplet = ((Grouplet) item);
            return new Span(Integer.toString(grouplet.getGroupletLinks().size()));
        }))).setKey("externalIds").setHeader(controller.getMessage("External Ids")).setResizable(true).setComparator(
                (ValueProvider<Grouplet, Integer> & Serializable) item -> {
                	Grouplet grouplet = ((Grouplet) item);
                    return grouplet.getGroupletLinks().size();
                }),
                controller.getMessage("External Ids"));

        // Computed column counting trigger-router links, built and sorted the same way as the
        // external-id count.
        columnVisibilityToggler.addColumn(grid.addColumn(new ComponentRenderer(((SerializableFunction<Grouplet, Span> & Serializable) item -> {
        	Grouplet grouplet = ((Grouplet) item);
            return new Span(Integer.toString(grouplet.getTriggerRouterGrouplets().size()));
        }))).setKey("triggerRouters").setHeader(controller.getMessage("Trigger Routers")).setResizable(true).setComparator(
                (ValueProvider<Grouplet, Integer> & Serializable) item -> {
                	Grouplet grouplet = ((Grouplet) item);
                    return grouplet.getTriggerRouterGrouplets().size();
                }),
                controller.getMessage("Trigger Routers"));

        // The generated policy column shows raw enum names, so it is removed and re-added under
        // the same key with readable labels. Keeping the key lets setColumnOrder and
        // getVisibleGridColumns keep finding it.
        grid.removeColumnByKey("groupletLinkPolicy");
        columnVisibilityToggler.addColumn(grid.addColumn(new ComponentRenderer(((SerializableFunction<Grouplet, Component> & Serializable) item -> {
        	Grouplet grouplet = ((Grouplet) item);
            Grouplet.GroupletLinkPolicy policy = grouplet.getGroupletLinkPolicy();
            String text = policy.toString();
            if (policy == Grouplet.GroupletLinkPolicy.E) {
            	text = "Exclusive";
            } else if (policy == Grouplet.GroupletLinkPolicy.I) {
            	text = "Inclusive";
            }
            return new Span(text);
        }))).setKey("groupletLinkPolicy").setHeader(controller.getMessage("Link Policy")).setResizable(true).setComparator(
                (ValueProvider<Grouplet, Grouplet.GroupletLinkPolicy> & Serializable) item -> {
                	Grouplet grouplet = ((Grouplet) item);
                    return grouplet.getGroupletLinkPolicy();
                }),
                controller.getMessage("Link Policy"));

        // Vaadin's setColumnOrder expects every column the grid currently holds. Any column added
        // to this grid later must be listed here as well, along with the two count columns keyed
        // externalIds and triggerRouters.
        grid.setColumnOrder(grid.getColumnByKey("groupletId"), grid.getColumnByKey("groupletLinkPolicy"), grid.getColumnByKey("description"),
                grid.getColumnByKey("lastUpdateTime"), grid.getColumnByKey("lastUpdateBy"), grid.getColumnByKey("createTime"),
                grid.getColumnByKey("externalIds"), grid.getColumnByKey("triggerRouters"));
    }

    @Override
    protected boolean isDeleteEnabled(StringBuilder tooltip) {
        if (!grid.getSelectedItems().isEmpty()) {
            if (controller.getConsoleUser().hasPrivilegeWrite("Create/Edit/Delete Tables")) {
                return true;
            } else {
                String consoleRoleId;
                consoleRoleId = "unknown";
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
        if (controller.getConsoleUser().hasPrivilegeWrite("Create/Edit/Delete Tables")) {
            return true;
        } else {
            String consoleRoleId;
            consoleRoleId = "unknown";
            if (controller.getConsoleUser().getRole() != null) {
                consoleRoleId = controller.getConsoleUser().getRole();

            }

            tooltip.append(String.format("Your role '%s' does not have the privileges needed for this action.", consoleRoleId));
            return false;
        }
    }

    @Override
    protected boolean isEditEnabled(StringBuilder tooltip) {
        if (controller.getConsoleUser().hasPrivilegeWrite("Create/Edit/Delete Tables")) {
            return true;
        } else {
            String consoleRoleId;
            consoleRoleId = "unknown";
            if (controller.getConsoleUser().getRole() != null) {
                consoleRoleId = controller.getConsoleUser().getRole();

            }

            tooltip.append(String.format("Your role '%s' does not have the privileges needed for this action.", consoleRoleId));
            return false;
        }
    }

    @Override
    protected boolean gridCanBeModified() {

        if (!controller.getConsoleUser().hasPrivilegeRead("Auto Create Tables")
                && !controller.getConsoleUser().hasPrivilegeRead("Create/Edit/Delete Tables")) {
            return false;
        }
        return true;
    }

    @Override
    protected String getKeyColumn() {
        return "groupletId";
    }

    @Override
    protected String[] getFilterColumns() {
        String[] columns = { "groupletId" };
        return columns;
    }

    @Override
    protected Map<String, String> getVisibleGridColumns() {
        Map<String, String> columns = new LinkedHashMap<String, String>();
        columns.put("groupletId", controller.getMessage("Grouplet Id"));
        columns.put("groupletLinkPolicy", controller.getMessage("Link Policy"));
        columns.put("description", controller.getMessage("Description"));
        return columns;
    }

    /**
     * Hides the audit columns generated from the bean's lastUpdateTime, lastUpdateBy and
     * createTime properties by default; they stay in the grid, so setColumnOrder still finds them.
     */
    @Override
    protected void hideColumns() {
        (grid.getColumnByKey("lastUpdateTime")).setVisible(false);
        (grid.getColumnByKey("lastUpdateBy")).setVisible(false);
        (grid.getColumnByKey("createTime")).setVisible(false);
    }

    @Override
    public String getDocAnchor() {
        return "/doc/html/user-guide.html#_grouplets";
    }

    @Override
    protected String getId(Object o) {
        return groupletIdOf((Grouplet) o);
    }

    /**
     * Dialog that edits one grouplet's trigger-router links. It lists one row per existing trigger
     * router, pre-selects those already linked, lets the user edit each row's applies-when value
     * inline, and saves the selection on Apply.
     */
    class SelectTriggerRoutersDialog extends BaseDialog {

        private static final long serialVersionUID = 1L;
        private final Grid<TriggerRouterGrouplet> triggerRouterGrid;
        private final Grouplet grouplet;
        /**
         * Backing list of all rows built by loadTriggerRouters. The editor save listener re-sets
         * the grid from this list.
         */
        private List<TriggerRouterGrouplet> triggerRouterLinks;

        public SelectTriggerRoutersDialog(Grouplet grouplet, ConsoleController controller) {

            super(controller, "Select Trigger Router Links");
            this.grouplet = grouplet;
            setHeight("549px");
            setWidth("800px");
            setResizable(true);
            setCloseOnEsc(true);
            setCloseOnOutsideClick(true);

            VerticalLayout layout = new VerticalLayout();
            layout.setSpacing(true);
            layout.setClassName("dialog-content");
            addAndExpand(layout);

            HorizontalLayout topLayout = new HorizontalLayout();

            Span descriptionSpan = new Span(
                    controller.getMessage("Please select the trigger routers that should be linked to the %s grouplet.", grouplet.getGroupletId()));
            descriptionSpan.setWidth("90%");
            topLayout.add(descriptionSpan);
            topLayout.addAndExpand(new Span());

            ColumnVisibilityToggler columnVisibilityToggler = new ColumnVisibilityToggler();
            topLayout.add(columnVisibilityToggler);
            topLayout.setVerticalComponentAlignment(FlexComponent.Alignment.END, columnVisibilityToggler);
            layout.add(topLayout);

            triggerRouterGrid = new Grid<TriggerRouterGrouplet>();
            triggerRouterGrid.setWidthFull();
            triggerRouterGrid.setHeight("128px");
            triggerRouterGrid.setSelectionMode(Grid.SelectionMode.MULTI);
            // A click inside a cell replaces the whole selection with that one row. Clicks that
            // report no column leave the multi-select state as it is.
            triggerRouterGrid.addItemClickListener(((ComponentEventListener<ItemClickEvent<TriggerRouterGrouplet>> & Serializable) componentEvent -> {
                @SuppressWarnings("unchecked") ItemClickEvent<TriggerRouterGrouplet> event = (ItemClickEvent<TriggerRouterGrouplet>) (Object) componentEvent;
                if (event.getColumn() != null) {
                    triggerRouterGrid.deselectAll();
                    triggerRouterGrid.select(event.getItem());
                }
            }));
            // The binder ties the in-row editor to a TriggerRouterGrouplet. Only the applies-when
            // field is bound, so it is the only column that can be edited.
            Binder<TriggerRouterGrouplet> binder = new Binder<TriggerRouterGrouplet>();
            triggerRouterGrid.getEditor().setBinder(binder);

            // Catalog, schema and table are looked up from the live trigger router with the same
            // trigger and router ids. If none matches, the cell is empty instead of failing. The
            // catalog and schema columns start hidden but can be shown through the toggler.
            columnVisibilityToggler.addColumn(triggerRouterGrid.addColumn((ValueProvider<TriggerRouterGrouplet, String> & Serializable) item -> {
                TriggerRouterGrouplet triggerRouterGrouplet = ((TriggerRouterGrouplet) item);
                TriggerRouter triggerRouter = findTriggerRouter(triggerRouterGrouplet);
                if (triggerRouter != null) {
                    return triggerRouter.getTrigger().getSourceCatalogName();
                } else {
                    return "";
                }
            }).setHeader("Catalog"), "Catalog").setVisible(false);

            columnVisibilityToggler.addColumn(triggerRouterGrid.addColumn((ValueProvider<TriggerRouterGrouplet, String> & Serializable) item -> {
                TriggerRouterGrouplet triggerRouterGrouplet = ((TriggerRouterGrouplet) item);
                TriggerRouter triggerRouter = findTriggerRouter(triggerRouterGrouplet);
                if (triggerRouter != null) {
                    return triggerRouter.getTrigger().getSourceSchemaName();
                } else {
                    return "";
                }
            }).setHeader("Schema"), "Schema").setVisible(false);

            columnVisibilityToggler.addColumn(triggerRouterGrid.addColumn((ValueProvider<TriggerRouterGrouplet, String> & Serializable) item -> {
                TriggerRouterGrouplet triggerRouterGrouplet = ((TriggerRouterGrouplet) item);
                TriggerRouter triggerRouter = findTriggerRouter(triggerRouterGrouplet);
                if (triggerRouter != null) {
                    return triggerRouter.getTrigger().getSourceTableName();
                } else {
                    return "";
                }
            }).setHeader("Table"), "Table");

            columnVisibilityToggler.addColumn(triggerRouterGrid.addColumn((ValueProvider<TriggerRouterGrouplet, String> & Serializable) item -> {
                TriggerRouterGrouplet triggerRouterGrouplet = ((TriggerRouterGrouplet) item);
                return triggerRouterGrouplet.getTriggerId();
            }).setHeader("Trigger Id"), "Trigger Id");

            columnVisibilityToggler.addColumn(triggerRouterGrid.addColumn((ValueProvider<TriggerRouterGrouplet, String> & Serializable) item -> {
                TriggerRouterGrouplet triggerRouterGrouplet = ((TriggerRouterGrouplet) item);
                return triggerRouterGrouplet.getRouterId();
            }).setHeader("Router Id"), "Router Id");

            // The editor offers exactly the three values B, S and T, in that order. Turning off
            // the empty selection means a row can never be saved without a value.
            List<TriggerRouterGrouplet.AppliesWhen> appliesWhenList = new ArrayList<TriggerRouterGrouplet.AppliesWhen>();
            appliesWhenList.add(TriggerRouterGrouplet.AppliesWhen.B);
            appliesWhenList.add(TriggerRouterGrouplet.AppliesWhen.S);
            appliesWhenList.add(TriggerRouterGrouplet.AppliesWhen.T);
            Select<TriggerRouterGrouplet.AppliesWhen> appliesWhen = new Select<TriggerRouterGrouplet.AppliesWhen>(
                    appliesWhenList.toArray(new TriggerRouterGrouplet.AppliesWhen[appliesWhenList.size()]));
            appliesWhen.setItemLabelGenerator(((ItemLabelGenerator<TriggerRouterGrouplet.AppliesWhen> & Serializable) item -> {
                TriggerRouterGrouplet.AppliesWhen appliesWhen0 = ((TriggerRouterGrouplet.AppliesWhen) item);
                switch (appliesWhen0) {
                    case B:
                        return "Both";
                    case S:
                        return "Source";
                    case T:
                        return "Target";
                    default:
                        return "";
                }
            }));
            appliesWhen.setEmptySelectionAllowed(false);
            appliesWhen.setWidth("110px");
            // Editor writes go straight into the TriggerRouterGrouplet row object. They reach the
            // database only when Apply calls saveSelectedLinks.
            binder.forField(appliesWhen).bind(
                    ((ValueProvider<TriggerRouterGrouplet, TriggerRouterGrouplet.AppliesWhen> & Serializable) item -> item.getAppliesWhen()),
                    ((Setter<TriggerRouterGrouplet, TriggerRouterGrouplet.AppliesWhen> & Serializable) (item, value) -> item.setAppliesWhen((TriggerRouterGrouplet.AppliesWhen) value)));
            // Display column for the same value, using the labels the editor Select uses.
            // Attaching the Select as its editor component is what makes this column editable.
            columnVisibilityToggler.addColumn(triggerRouterGrid.addColumn((ValueProvider<TriggerRouterGrouplet, String> & Serializable) item -> {
                TriggerRouterGrouplet triggerRouterGrouplet = ((TriggerRouterGrouplet) item);
                switch (triggerRouterGrouplet.getAppliesWhen()) {
                    case B:
                        return "Both";
                    case S:
                        return "Source";
                    case T:
                        return "Target";
                    default:
                        return "";
                }
            }).setEditorComponent(appliesWhen).setHeader("Applied When").setWidth("142px"), "Applied When");

            // Runs after every column has been added, so all of them, including the applies-when
            // column, become resizable.
            for (Grid.Column<TriggerRouterGrouplet> column : triggerRouterGrid.getColumns()) {
                column.setResizable(true);
            }

            // setItems clears the grid's selection. The selection is captured first and re-applied
            // afterwards, so saving an edited row does not lose the user's checked rows.
            triggerRouterGrid.getEditor().addSaveListener(((EditorSaveListener<TriggerRouterGrouplet> & Serializable) event -> {
                Set<TriggerRouterGrouplet> selectedTriggerRouterGrouplets = triggerRouterGrid.getSelectedItems();
                triggerRouterGrid.setItems(triggerRouterLinks);
                for (TriggerRouterGrouplet triggerRouterGrouplet : selectedTriggerRouterGrouplets) {
                    triggerRouterGrid.select(triggerRouterGrouplet);
                }
            }));

            // configureEditor runs after the binder and editor component are set and before rows
            // are loaded.
            CommonUiUtils.configureEditor(triggerRouterGrid);
            loadTriggerRouters();

            layout.add(triggerRouterGrid);

            HorizontalLayout buttonLayout = new HorizontalLayout();
            buttonLayout.setSpacing(true);
            buttonLayout.setWidthFull();
            layout.add(buttonLayout);

            Button selectAllLink = UiUtils.createLinkButton(controller.getMessage("Select All"));
            // Fetches every row from the data provider and selects each one, so all trigger
            // routers are checked.
            selectAllLink.addClickListener(((ComponentEventListener<ClickEvent<Button>> & Serializable) event -> {
                for (TriggerRouterGrouplet triggerRouterGrouplet : triggerRouterGrid.getDataProvider().fetch(new Query<>())
                        .collect(Collectors.toList())) {
                    triggerRouterGrid.select(triggerRouterGrouplet);
                }
            }));
            buttonLayout.add(selectAllLink);

            Button selectNoneLink = UiUtils.createLinkButton(controller.getMessage("Select None"));
            selectNoneLink.addClickListener(((ComponentEventListener<ClickEvent<Button>> & Serializable) event -> {
                triggerRouterGrid.deselectAll();
            }));
            buttonLayout.add(selectNoneLink);

            buttonLayout.addAndExpand(new Span());

            Button cancelButton = new Button(controller.getMessage("Cancel"), ((ComponentEventListener<ClickEvent<Button>> & Serializable) event -> {
                close();
            }));
            cancelButton.addClickShortcut(Key.ESCAPE);
            buttonLayout.add(cancelButton);
            buttonLayout.setVerticalComponentAlignment(FlexComponent.Alignment.END, cancelButton);
            // The dialog closes only when the save reports success.
            Button applyButton = UiUtils.createPrimaryButton(controller.getMessage("Apply"), ((ComponentEventListener<ClickEvent<Button>> & Serializable) event -> {
                if (saveSelectedLinks()) {
                    close();
                }
            }));
            buttonLayout.add(applyButton);
            buttonLayout.setVerticalComponentAlignment(FlexComponent.Alignment.END, applyButton);
        }

        /**
         * Every row not checked is passed to deleteTriggerRouterGrouplet, then every checked row
         * is saved with its current applies-when value. For example, with rows X, Y and Z and only
         * Y checked, X and Z are deleted and Y is saved. It always returns true, so Apply always
         * closes the dialog.
         */
        protected boolean saveSelectedLinks() {
            @SuppressWarnings("unchecked") final IGroupletService groupletService = controller.getSymmetricEngine().getGroupletService();

            for (TriggerRouterGrouplet triggerRouterGrouplet : triggerRouterGrid.getDataProvider().fetch(new Query<>()).collect(Collectors.toList())) {
                if (!triggerRouterGrid.getSelectedItems().contains(triggerRouterGrouplet)) {
                    groupletService.deleteTriggerRouterGrouplet(grouplet, triggerRouterGrouplet);
                }
            }
            for (TriggerRouterGrouplet triggerRouterGrouplet : triggerRouterGrid.getSelectedItems()) {
                groupletService.saveTriggerRouterGrouplet(grouplet, triggerRouterGrouplet);
            }
            // The event records this engine's node id in both node fields and names the changed
            // grouplet.
            String nodeId = controller.getSymmetricEngine().getNodeId();
            controller.getConsoleEventService().addEvent(new ConsoleEvent(controller.getConsoleUser().getUserId(), "Grouplet Modified",
            		nodeId, nodeId, null, grouplet.getGroupletId()));
            // Refreshes the outer panel so its link-count columns show the new totals.
            GroupletEditPanel.this.onRefresh();
            return true;
        }

        /**
         * Returns the existing link whose trigger id and router id both equal those of the given
         * trigger router, or null when the grouplet has none. Ids are compared with equals, so a
         * link with a null trigger id would throw here.
         */
        protected TriggerRouterGrouplet findSelectedLink(TriggerRouter triggerRouter, List<TriggerRouterGrouplet> selectedLinks) {
            for (TriggerRouterGrouplet triggerRouterGrouplet : selectedLinks) {
                if (triggerRouterGrouplet.getTriggerId().equals(triggerRouter.getTrigger().getTriggerId())
                        && triggerRouterGrouplet.getRouterId().equals(triggerRouter.getRouter().getRouterId())) {
                    return triggerRouterGrouplet;
                }
            }
            return null;
        }

        /**
         * Looks up the trigger router for a row by matching trigger and router ids. It asks the
         * service for the list on every call, which means once per rendered catalog, schema or
         * table cell.
         */
        protected TriggerRouter findTriggerRouter(TriggerRouterGrouplet triggerRouterGrouplet) {
            for (TriggerRouter triggerRouter : controller.getSymmetricEngine().getTriggerRouterService().getTriggerRouters(false)) {
                if (triggerRouter.getTriggerId().equals(triggerRouterGrouplet.getTriggerId())
                        && triggerRouter.getRouterId().equals(triggerRouterGrouplet.getRouterId())) {
                    return triggerRouter;
                }
            }
            return null;
        }

        /**
         * Builds one row per trigger router. An existing link object is reused, so its stored
         * applies-when value is shown and kept. Otherwise a new row is created that defaults to B
         * and starts unchecked. For example, with routers R1 and R2 and only R1 linked as S, the
         * grid shows R1 checked as Source and R2 unchecked as Both.
         */
        protected void loadTriggerRouters() {
            List<TriggerRouter> triggerRouters = controller.getSymmetricEngine().getTriggerRouterService().getTriggerRouters(false);
            List<TriggerRouterGrouplet> selectedLinks = grouplet.getTriggerRouterGrouplets();
            triggerRouterLinks = new ArrayList<>();
            List<TriggerRouterGrouplet> selectedTriggerRouterGrouplets = new ArrayList<TriggerRouterGrouplet>();
            for (TriggerRouter triggerRouter : triggerRouters) {
                TriggerRouterGrouplet triggerRouterGrouplet = findSelectedLink(triggerRouter, selectedLinks);
                if (triggerRouterGrouplet == null) {
                    triggerRouterGrouplet = new TriggerRouterGrouplet();
                    triggerRouterGrouplet.setTriggerId(triggerRouter.getTrigger().getTriggerId());
                    triggerRouterGrouplet.setRouterId(triggerRouter.getRouter().getRouterId());
                    triggerRouterGrouplet.setAppliesWhen(TriggerRouterGrouplet.AppliesWhen.B);
                } else {
                    selectedTriggerRouterGrouplets.add(triggerRouterGrouplet);
                }
                triggerRouterLinks.add(triggerRouterGrouplet);
            }            
            // Rows are selected only after setItems, because setting items clears any earlier
            // selection.
            triggerRouterGrid.setItems(triggerRouterLinks);
            for (TriggerRouterGrouplet triggerRouterGrouplet : selectedTriggerRouterGrouplets) {
                triggerRouterGrid.select(triggerRouterGrouplet);
            }
        }
    }

    /**
     * Paste dialog that changes only the given external-id grid's selection. It does not save
     * anything itself.
     */
    class UploadExternalIdDialogs extends BaseDialog {

        private static final long serialVersionUID = 1L;
        private final TextArea externalIdsArea;
        private final Checkbox replaceCheckbox;
        private final Grid<String> externalIdGrid;

        /**
         * The grid belongs to the SelectExternalIdsDialog that opened this dialog, so selections
         * made here show there at once.
         */
        public UploadExternalIdDialogs(Grid<String> externalIdGrid, ConsoleController controller) {

            super(controller, "Enter External Ids");
            this.externalIdGrid = externalIdGrid;
            setWidth("425px");

            VerticalLayout layout = new VerticalLayout();
            layout.setSpacing(true);
            layout.setClassName("dialog-content");
            addAndExpand(layout);

            Span descriptionSpan = new Span(
                    controller.getMessage("Please paste in a list of external ids.  They can either be comma separated or line feed separated."));
            layout.add(descriptionSpan);

            externalIdsArea = new TextArea();
            externalIdsArea.getElement().setAttribute("rows", "12");

            externalIdsArea.setWidthFull();
            layout.add(externalIdsArea);

            HorizontalLayout buttonLayout = new HorizontalLayout();
            buttonLayout.setSpacing(true);
            buttonLayout.setWidthFull();
            layout.add(buttonLayout);

            replaceCheckbox = new Checkbox("Replace?");
            buttonLayout.add(replaceCheckbox);

            buttonLayout.addAndExpand(new Span());

            Button cancelButton = new Button(controller.getMessage("Cancel"), ((ComponentEventListener<ClickEvent<Button>> & Serializable) event -> {
                close();
            }));

            cancelButton.addClickShortcut(Key.ESCAPE);
            buttonLayout.add(cancelButton);
            buttonLayout.setVerticalComponentAlignment(FlexComponent.Alignment.END, cancelButton);

            Button applyButton = UiUtils.createPrimaryButton(controller.getMessage("Apply"), ((ComponentEventListener<ClickEvent<Button>> & Serializable) event -> {
                if (applyExternalIds()) {
                    close();
                }
            }));
            buttonLayout.add(applyButton);
            buttonLayout.setVerticalComponentAlignment(FlexComponent.Alignment.END, applyButton);
        }

        /**
         * Splits the pasted text first on commas, then each piece on line feeds, and trims each
         * token. For example, "a, b\r\nc" becomes a, b and c, because trim also removes the
         * carriage return.
         */
        protected boolean applyExternalIds() {
            List<String> externalIds = new ArrayList<String>();
            String content = externalIdsArea.getValue();
            String[] firstSplit = content.split(",");
            for (String string : firstSplit) {
                String[] secondSplit = string.split("\n");
                for (String string2 : secondSplit) {
                    externalIds.add(string2.trim());
                }
            }

            // With Replace checked, every listed id is first deselected, so only pasted ids stay
            // selected. Unchecked, the pasted ids are added to the current selection. Pasted ids
            // that are not rows in the grid are ignored, because only the grid's own rows are
            // visited.
            boolean replace = replaceCheckbox.getValue();
            for (String id : externalIdGrid.getDataProvider().fetch(new Query<>()).collect(Collectors.toList())) {
                if (replace) {
                    externalIdGrid.deselect(id);
                }
                if (externalIds.contains(id)) {
                    externalIdGrid.select(id);
                }
            }

            return externalIds.size() > 0;
        }
    }

    /**
     * Dialog that links a grouplet to node external ids. It lists each distinct external id known
     * to the node service, pre-selects the linked ones, and on Apply syncs the links to the
     * checked set.
     */
    class SelectExternalIdsDialog extends BaseDialog {

        private static final long serialVersionUID = 1L;
        private final Grid<String> externalIdGrid;
        private final Grouplet grouplet;

        public SelectExternalIdsDialog(Grouplet grouplet, ConsoleController controller) {

            super(controller, "Select External Ids");
            this.grouplet = grouplet;
            setWidth("600px");

            VerticalLayout layout = new VerticalLayout();
            layout.setSpacing(true);
            layout.setClassName("dialog-content");
            addAndExpand(layout);

            Span descriptionSpan = new Span(
                    controller.getMessage("Please select external ids that should be linked to the %s grouplet.", grouplet.getGroupletId()));
            layout.add(descriptionSpan);

            externalIdGrid = new Grid<String>();
            externalIdGrid.setWidthFull();
            externalIdGrid.setHeight("300px");
            externalIdGrid.setSelectionMode(Grid.SelectionMode.MULTI);
            // Same click rule as the trigger-router dialog: a click inside a cell selects only
            // that id.
            externalIdGrid.addItemClickListener(((ComponentEventListener<ItemClickEvent<String>> & Serializable) componentEvent -> {
                @SuppressWarnings("unchecked") ItemClickEvent<String> event = (ItemClickEvent<String>) (Object) componentEvent;
                if (event.getColumn() != null) {
                    externalIdGrid.deselectAll();
                    externalIdGrid.select(event.getItem());
                }
            }));

            // The grid items are the external id strings themselves, so the single column just
            // shows each string.
            externalIdGrid.addColumn(((ValueProvider<String, String> & Serializable) id -> id)).setHeader("External Id");

            layout.add(externalIdGrid);

            HorizontalLayout buttonLayout = new HorizontalLayout();
            buttonLayout.setSpacing(true);
            buttonLayout.setWidthFull();
            layout.add(buttonLayout);

            Button selectAllLink = UiUtils.createLinkButton(controller.getMessage("Select All"));
            selectAllLink.addClickListener(((ComponentEventListener<ClickEvent<Button>> & Serializable) event -> {
                for (String id : externalIdGrid.getDataProvider().fetch(new Query<>()).collect(Collectors.toList())) {
                    externalIdGrid.select(id);
                }
            }));
            buttonLayout.add(selectAllLink);

            Button selectNoneLink = UiUtils.createLinkButton(controller.getMessage("Select None"));
            selectNoneLink.addClickListener(((ComponentEventListener<ClickEvent<Button>> & Serializable) event -> {
                externalIdGrid.deselectAll();
            }));
            buttonLayout.add(selectNoneLink);

            buttonLayout.addAndExpand(new Span());

            // The paste dialog gets this grid so it can change its selection directly; those
            // changes are saved only if Apply is pressed here.
            Button uploadButton = new Button(controller.getMessage("Upload"), ((ComponentEventListener<ClickEvent<Button>> & Serializable) event -> {
                UploadExternalIdDialogs window = new UploadExternalIdDialogs(externalIdGrid, controller);
                window.open();
            }));
            buttonLayout.add(uploadButton);

            Button cancelButton = new Button(controller.getMessage("Cancel"), ((ComponentEventListener<ClickEvent<Button>> & Serializable) event -> {
                close();
            }));

            cancelButton.addClickShortcut(Key.ESCAPE);
            buttonLayout.add(cancelButton);
            buttonLayout.setVerticalComponentAlignment(FlexComponent.Alignment.END, cancelButton);

            Button applyButton = UiUtils.createPrimaryButton(controller.getMessage("Apply"), ((ComponentEventListener<ClickEvent<Button>> & Serializable) event -> {
                if (saveExternalIdLinks()) {
                    close();
                }
            }));
            buttonLayout.add(applyButton);
            buttonLayout.setVerticalComponentAlignment(FlexComponent.Alignment.END, applyButton);

            // Ids are loaded last, once the grid and all buttons are built.
            loadExternalIds();
        }

        /**
         * Computes two differences between the stored links and the checked ids. Stored links
         * whose id is unchecked are deleted, and checked ids with no stored link are saved as new
         * links. For example, stored {A, B} with {B, C} checked deletes A, adds C, and leaves B as
         * it is.
         */
        protected boolean saveExternalIdLinks() {
            List<GroupletLink> links = grouplet.getGroupletLinks();
            // Works on a copy, so removing entries while iterating leaves the grouplet's own link
            // list unchanged.
            List<GroupletLink> linksToDelete = new ArrayList<GroupletLink>(links);
            for (String id : externalIdGrid.getSelectedItems()) {
                Iterator<GroupletLink> it = linksToDelete.iterator();
                while (it.hasNext()) {
                    GroupletLink link = it.next();
                    if (link.getExternalId().equals(id)) {
                        it.remove();
                    }
                }
            }
            @SuppressWarnings("unchecked") final IGroupletService groupletService = controller.getSymmetricEngine().getGroupletService();
            for (GroupletLink groupletLink : linksToDelete) {
                groupletService.deleteGroupletLink(grouplet, groupletLink);
            }
            // The HashSet copy of the selection can be pruned safely while iterating; the ids left
            // in it after pruning are the ones with no stored link.
            Set<String> externalIdsToAdd = new HashSet<String>(externalIdGrid.getSelectedItems());
            final Iterator<String> it = externalIdsToAdd.iterator();
            while (it.hasNext()) {
                String externalId = it.next();
                for (GroupletLink link : links) {
                    if (link.getExternalId().equals(externalId)) {
                        it.remove();
                    }
                }
            }
            for (String externalId : externalIdsToAdd) {
                GroupletLink newLink = new GroupletLink();
                newLink.setExternalId(externalId);
                // A new link records the current console user as its last updater; only the
                // external id and this field are set before saving.
                newLink.setLastUpdateBy(controller.getConsoleUser().getUserId());
                groupletService.saveGroupletLink(grouplet, newLink);
            }
            String nodeId = controller.getSymmetricEngine().getNodeId();
            controller.getConsoleEventService().addEvent(new ConsoleEvent(controller.getConsoleUser().getUserId(), "Grouplet Modified",
                    nodeId, nodeId, null, grouplet.getGroupletId()));
    		// Like the trigger-router dialog, this logs the change, refreshes the outer grid, and
    		// always returns true so the dialog closes.
    		GroupletEditPanel.this.onRefresh();
    		return true;
        }

        /**
         * The TreeSet removes duplicate external ids shared by several nodes and sorts them, so
         * each id appears once, in order. A stored link whose id matches no node is not listed, so
         * it cannot be checked, and saveExternalIdLinks deletes it on Apply.
         */
        protected void loadExternalIds() {
            List<Node> nodes = controller.getSymmetricEngine().getNodeService().findAllNodes();
            List<GroupletLink> links = grouplet.getGroupletLinks();
            TreeSet<String> externalIds = new TreeSet<>();
            for (Node node : nodes) {
                externalIds.add(node.getExternalId());
            }
            List<String> selectedExternalIds = new ArrayList<String>();
            for (String externalId : externalIds) {
                for (GroupletLink groupletLink : links) {
                    if (groupletLink.getExternalId().equals(externalId)) {
                        selectedExternalIds.add(externalId);
                        break;
                    }
                }
            }
            // Stored links are selected only after setItems, because setting the items clears any
            // earlier selection.
            externalIdGrid.setItems(externalIds);
            for (String id : selectedExternalIds) {
                externalIdGrid.select(id);
            }
        }
    }

}
