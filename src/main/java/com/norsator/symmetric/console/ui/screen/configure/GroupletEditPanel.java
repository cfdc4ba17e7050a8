/*
 * Shows all grouplets in a searchable grid with add, edit and delete actions that depend on the
 * user's privileges. Two dialogs link the selected grouplet to node external ids and to
 * trigger/router pairs. An upload dialog pastes ids into the external-id dialog's selection. Each
 * link dialog compares its grid selection with the grouplet's current links, deletes the ones no
 * longer selected and saves the others. It then records a "Grouplet Modified" console event and
 * calls the panel's onRefresh so the grid's link counts reload.
 */
package com.norsator.symmetric.console.ui.screen.configure;

import com.norsator.symmetric.console.model.ConsoleEvent;
import com.norsator.symmetric.console.ui.common.AbstractEditPanel;
import com.norsator.symmetric.console.ui.common.ITitled;
import com.norsator.symmetric.console.ui.common.IUIController;
import com.norsator.symmetric.console.ui.common.UIWindow;
import com.norsator.symmetric.console.ui.common.UiUtils;
import com.norsator.symmetric.console.ui.form.AbstractForm;
import com.norsator.symmetric.console.ui.form.GroupletForm;
import com.vaadin.flow.component.Key;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.checkbox.Checkbox;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.orderedlayout.FlexComponent;
import com.vaadin.flow.component.orderedlayout.FlexLayout;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.select.Select;
import com.vaadin.flow.component.textfield.TextArea;
import com.vaadin.flow.data.binder.Binder;
import com.vaadin.flow.data.provider.Query;
import com.vaadin.flow.data.renderer.ComponentRenderer;
import com.vaadin.flow.function.ValueProvider;

import java.util.ArrayList;
import java.util.Arrays;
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
 * Grid panel for Grouplet items; the base edit panel calls the overridden hooks below to build the
 * grid, the form and the enabled state of each button.
 */
public class GroupletEditPanel extends AbstractEditPanel<Grouplet> implements ITitled {

    private static final long serialVersionUID = 1L;

    /**
     * Created in addButtonsMiddle and null until then; enabled only while exactly one grouplet is
     * selected.
     */
    Button linkTableRoutingButton;

    /**
     * Opens the external-id dialog for the selected grouplet; created and enabled under the same
     * rules as linkTableRoutingButton.
     */
    Button linkNodesButton;

    public GroupletEditPanel(IUIController controller) {
        // The long text is the panel description shown to the user; the controller is passed to
        // the base panel.
        super("Grouplets are user defined sub groups of nodes as defined by a node's " + 
                        "external id. They are used to enable or disable synchronization " + 
                        "at a finer grained level than group. Grouplets are typically " + 
                        "used to accomplish piloting or rolling out partial synchronization " + 
                        "functionality to a smaller group of nodes in a large network of nodes.", 
                controller);
    }
    
    @Override
    protected AbstractForm<Grouplet> createForm(boolean newItemFlag, boolean deleteFlag) {
        // The form receives the grid's current selection, so an edit or delete form works on
        // whatever rows are selected when it is opened.
        return new GroupletForm(controller, grid.getSelectedItems(), newItemFlag, deleteFlag);
    }

    @Override
    public String getTitleKey() {
        return "Grouplets";
    }
    
    @Override
    public String getEditTitle() {
        // Returns a format pattern with one %s slot rather than a finished title.
        return "Edit '%s' Grouplet";
    }

    @Override
    public String getNewTitle() {
        return "New Grouplet";
    }

    @Override
    protected String getId(Grouplet item) {
        // The grouplet id is the identity the base panel uses for each row.
        return item.getGroupletId();
    }    

    @Override
    protected void itemSelected() {
        // Both link buttons work on a single grouplet, so two or more selected rows disable them
        // the same way as no selection.
        if (grid.getSelectedItems().size() == 1) {
            linkNodesButton.setEnabled(true);
            linkTableRoutingButton.setEnabled(true);
        } else {
            linkNodesButton.setEnabled(false);
            linkTableRoutingButton.setEnabled(false);
        }
    }

    @Override
    protected void noItemsSelected() {
        // The null check avoids a NullPointerException if this runs before addButtonsMiddle has
        // created the buttons.
        if (linkNodesButton != null && linkTableRoutingButton != null) {
            linkNodesButton.setEnabled(false);
            linkTableRoutingButton.setEnabled(false);
        }
    }

    @Override
    protected void addButtonsMiddle(FlexLayout buttonLayout) {
        linkTableRoutingButton = new Button(message("Link Table Routing"));
        linkTableRoutingButton.getStyle().set("margin", "4px");
        // The listener checks for exactly one selected row again and opens the dialog on that
        // grouplet.
        linkTableRoutingButton.addClickListener(event -> {
            if (grid.getSelectedItems().size() == 1) {
                SelectTableRoutingDialog window = new SelectTableRoutingDialog(grid.getSelectedItems().iterator().next(), 
                        controller);
                window.open();
            }
        });
        buttonLayout.add(linkTableRoutingButton);
        
        linkNodesButton = new Button(message("Link External Ids"));
        linkNodesButton.getStyle().set("margin", "4px");
        // This check only requires a non-empty selection, and iterator().next() takes the first
        // selected row. The button itself is enabled only when exactly one row is selected.
        linkNodesButton.addClickListener(event -> {
            if (!grid.getSelectedItems().isEmpty()) {
                SelectExternalIdsDialog window = new SelectExternalIdsDialog(grid.getSelectedItems().iterator().next(), 
                        controller);
                window.open();
            }
        });
        buttonLayout.add(linkNodesButton);
        // Both buttons start disabled until a selection event enables them.
        noItemsSelected();
    }    
    
    @Override
    protected void initGrid() {
        // Building the grid from the bean class creates property columns keyed by name, such as
        // groupletId, description and lastUpdateTime. configureGridColumns and hideColumns look
        // these up by key later.
        grid = new Grid<Grouplet>(Grouplet.class);
    }

    @Override
    protected void fillGrid(Grid<Grouplet> grid) {
        // The list is reused. With search text it is cleared and filled with the grouplets that
        // match by id. Without search text it is replaced by the service's list.
        IGroupletService groupletService = controller.getSymmetricEngine().getGroupletService();
        if (itemList != null) {
            itemList.clear();
        }    
        String searchValue = searchField.getValue();
        if (!StringUtils.isBlank(searchValue)) {
            List<Grouplet> allGrouplets = groupletService.getGrouplets(true);
            for (Grouplet grouplet : allGrouplets) {
                // Only the grouplet id is tested against the search text; description and other
                // fields are never matched.
                if (!CommonUiUtils.isFilteredOut(grouplet.getGroupletId(), searchValue)) {
                    itemList.add(grouplet);
                }
            }
        } else {
            itemList = groupletService.getGrouplets(true);
        }
        grid.setItems(itemList);
    }
  
    @Override
    protected void configureGridColumns() {
        super.configureGridColumns();
        // The column shows the link count as text but sorts on the Integer. For example, 9 comes
        // before 10, where text sorting would give "10" first.
        columnVisibilityToggler.addColumn(grid
                .addColumn(new ComponentRenderer<Span, Grouplet>(grouplet -> new Span(Integer.toString(grouplet
                        .getGroupletLinks().size()))))
                .setKey("externalIds").setHeader(controller.getMessage("External Ids"))
                .setResizable(true).setComparator((ValueProvider<Grouplet, Integer>) grouplet -> grouplet
                        .getGroupletLinks().size()), controller.getMessage("External Ids"));  
        columnVisibilityToggler.addColumn(grid
                .addColumn(new ComponentRenderer<Span, Grouplet>(grouplet -> new Span(Integer.toString(grouplet
                        .getTriggerRouterGrouplets().size()))))
                .setKey("tableRouting").setHeader(controller.getMessage("Table Routing"))
                .setResizable(true).setComparator((ValueProvider<Grouplet, Integer>) grouplet -> grouplet
                        .getTriggerRouterGrouplets().size()), controller.getMessage("Table Routing"));  
        // The bean-generated policy column is removed first so its key can be reused by the
        // labelled column below, because column keys in a grid must be unique.
        grid.removeColumnByKey("groupletLinkPolicy");
        columnVisibilityToggler.addColumn(grid.addColumn(new ComponentRenderer<Span, Grouplet>(grouplet -> {
            Grouplet.GroupletLinkPolicy policy = grouplet.getGroupletLinkPolicy();
            String text = policy.toString();
            if (policy == Grouplet.GroupletLinkPolicy.E) {
                text = "Exclusive";
            } else if (policy == Grouplet.GroupletLinkPolicy.I) {
                text = "Inclusive";
            }
            return new Span(text);
        })).setKey("groupletLinkPolicy").setHeader(controller.getMessage("Link Policy"))
                .setResizable(true).setComparator((ValueProvider<Grouplet, Grouplet.GroupletLinkPolicy>) grouplet -> 
                        grouplet.getGroupletLinkPolicy()), controller.getMessage("Link Policy"));
        // Puts the bean columns first and the two computed count columns last.
        grid.setColumnOrder(Arrays.asList(
                grid.getColumnByKey("groupletId"),
                grid.getColumnByKey("groupletLinkPolicy"),
                grid.getColumnByKey("description"),
                grid.getColumnByKey("lastUpdateTime"),
                grid.getColumnByKey("lastUpdateBy"),
                grid.getColumnByKey("createTime"),
                grid.getColumnByKey("externalIds"),
                grid.getColumnByKey("tableRouting")));
    }
    
    @Override
    protected boolean isDeleteEnabled(StringBuilder tooltip) {
        // Delete needs at least one selected row and the write privilege. An empty selection
        // returns false without adding any tooltip text.
        if (!grid.getSelectedItems().isEmpty()) {
            if (controller.getConsoleUser().hasPrivilegeWrite(
                    "Create/Edit/Delete Tables")) {
                return true;
            } else {
                // When the user has no role, the tooltip shows 'unknown' in its place, for example
                // "Your role 'unknown' does not have the privileges needed for this action."
                String consoleRoleId = "unknown";
                if (controller.getConsoleUser().getRole() != null) {
                    consoleRoleId = controller.getConsoleUser().getRole();
                }
                tooltip.append(String.format(
                        "Your role '%s' does not have the privileges needed for this action.",
                        consoleRoleId));
                return false;
            }
        } else {
            return false;
        }
    }
    
    @Override
    protected boolean isNewEnabled(StringBuilder tooltip) {
        // Creating a grouplet needs the write privilege only, whatever is selected.
        if (controller.getConsoleUser()
                .hasPrivilegeWrite("Create/Edit/Delete Tables")) {
            return true;
        } else {
            String consoleRoleId = "unknown";
            if (controller.getConsoleUser().getRole() != null) {
                consoleRoleId = controller.getConsoleUser().getRole();
            }
            tooltip.append(String.format(
                    "Your role '%s' does not have the privileges needed for this action.",
                    consoleRoleId));
            return false;
        }
    }
    
    @Override
    protected boolean isEditEnabled(StringBuilder tooltip) {
        // Uses the same privilege test as isNewEnabled; no selection check is done here.
        if (controller.getConsoleUser()
                .hasPrivilegeWrite("Create/Edit/Delete Tables")) {
            return true;
        } else {
            String consoleRoleId = "unknown";
            if (controller.getConsoleUser().getRole() != null) {
                consoleRoleId = controller.getConsoleUser().getRole();
            }
            tooltip.append(String.format(
                    "Your role '%s' does not have the privileges needed for this action.",
                    consoleRoleId));
            return false;
        }
    }

    @Override
    protected boolean gridCanBeModified() {
        // Unlike the three checks above, this one needs only a read privilege, and either of the
        // two privilege names is enough.
        if (controller.getConsoleUser()
                .hasPrivilegeRead("Auto Create Tables")
                || controller.getConsoleUser()
                        .hasPrivilegeRead("Create/Edit/Delete Tables")) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    protected boolean canSaveAsCopy() {
        return true;
    }
    
    @Override
    protected String getKeyColumn() {
        return "groupletId";
    }

    @Override
    protected String[] getFilterColumns() {
        // Only the grouplet id is declared filterable, which matches the id-only test in fillGrid.
        String[] columns = {"groupletId"};
        return columns;
    }

    @Override
    protected Map<String, String> getVisibleGridColumns() {
        // LinkedHashMap keeps insertion order, so the visible columns come out as id, link policy,
        // description.
        Map<String, String> columns = new LinkedHashMap<String, String>();
        columns.put("groupletId", controller.getMessage("Grouplet Id"));
        columns.put("groupletLinkPolicy", controller.getMessage("Link Policy"));
        columns.put("description", controller.getMessage("Description"));
        return columns;
    }

    @Override
    protected void hideColumns() {
        // The three audit columns exist on the bean grid but start hidden.
        grid.getColumnByKey("lastUpdateTime").setVisible(false);
        grid.getColumnByKey("lastUpdateBy").setVisible(false);
        grid.getColumnByKey("createTime").setVisible(false);
    }

    @Override
    public String getDocAnchor() {
        return "/doc/html/user-guide.html#_grouplets";
    }
    
    /**
     * Dialog listing every distinct external id among the known nodes. The ids already linked to
     * the grouplet start selected, and apply turns the final selection into link deletes and
     * saves.
     */
    class SelectExternalIdsDialog extends UIWindow {

        private static final long serialVersionUID = 1L;

        /**
         * Multi-select grid of plain external id strings; UploadExternalIdDialogs changes its
         * selection too.
         */
        private final Grid<String> externalIdGrid;
        
        /**
         * The grouplet whose current link list apply compares against.
         */
        private final Grouplet grouplet;
        
        public SelectExternalIdsDialog(Grouplet grouplet, IUIController controller) {
            super (controller, "Select External Ids");
            this.grouplet = grouplet;
            setWidth("600px");
            
            VerticalLayout layout = new VerticalLayout();
            layout.setSpacing(true);
            layout.setClassName("dialog-content");
            addAndExpand(layout);
            
            layout.add(new Span(controller.getMessage("Please select external ids that should be linked " + 
                    "to the %s grouplet.", grouplet.getGroupletId())));

            externalIdGrid = new Grid<String>();
            externalIdGrid.setWidthFull();
            externalIdGrid.setHeight("300px");
            externalIdGrid.setSelectionMode(Grid.SelectionMode.MULTI);
            // A click event that reports a column replaces the whole selection with the clicked
            // row. Events without a column leave the selection as it is.
            externalIdGrid.addItemClickListener(event -> {
                if (event.getColumn() != null) {
                    externalIdGrid.deselectAll();
                    externalIdGrid.select(event.getItem());
                }
            });
            externalIdGrid.addColumn(id -> id)
                .setHeader("External Id");

            layout.add(externalIdGrid);
            
            Button selectAllLink = UiUtils.createLinkButton(controller.getMessage("Select All"));
            selectAllLink.getStyle().set("margin-right", "16px");
            selectAllLink.addClickListener(event -> {
                // An unbounded Query fetches every item from the grid's data provider, so every
                // listed id is selected, not only those in view.
                List<String> ids = externalIdGrid.getDataProvider().fetch(new Query<>()).collect(Collectors.toList());
                for (String id : ids) {
                    externalIdGrid.select(id);
                }
            });
            
            Button selectNoneLink = UiUtils.createLinkButton(controller.getMessage("Select None"));
            selectNoneLink.getStyle().set("margin-right", "auto");
            selectNoneLink.addClickListener(event -> externalIdGrid.deselectAll());
            
            Button uploadButton = new Button(controller.getMessage("Upload"), event -> {
                // The upload dialog gets this same grid and only changes its selection; nothing is
                // saved until Apply is pressed here.
                UploadExternalIdDialogs window = new UploadExternalIdDialogs(externalIdGrid, controller);
                window.open();
            });
            
            Button cancelButton = new Button(controller.getMessage("Cancel"),
                    event -> close());
            cancelButton.addClickShortcut(Key.ESCAPE);

            Button applyButton = UiUtils.createPrimaryButton(controller.getMessage("Apply"), event -> {
                // The dialog closes only when apply returns true, which this dialog's apply always
                // does.
                if (apply()) {
                    close();
                }
            });

            getFooter().add(selectAllLink, selectNoneLink, uploadButton, cancelButton, applyButton);
            
            // Loads the rows and the initial selection before the dialog is opened.
            refreshExternalIds();            
           
        }
        
        /**
         * Computes the difference between the grouplet's links and the selected ids. For example,
         * links {A, B} and selection {B, C} delete A, leave B alone and save a new link for C.
         */
        protected boolean apply() {
     
            List<GroupletLink> links = grouplet.getGroupletLinks();
            // Works on a copy so removing matched links does not change the grouplet's own list.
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
            IGroupletService groupletService = controller.getSymmetricEngine().getGroupletService();
            for (GroupletLink groupletLink : linksToDelete) {
                groupletService.deleteGroupletLink(grouplet, groupletLink);
            }
            // A HashSet removes duplicates, so the order in which new links are saved is not
            // defined.
            Set<String> externalIdsToAdd = new HashSet<>(externalIdGrid.getSelectedItems());
            Iterator<String> it = externalIdsToAdd.iterator();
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
                // Only the external id and lastUpdateBy are set on a new link; the service is
                // given the rest as left by the constructor.
                newLink.setLastUpdateBy(controller.getConsoleUser().getUserId());
                groupletService.saveGroupletLink(grouplet, newLink);
            }
            String nodeId = controller.getSymmetricEngine().getNodeId();
            // Records the change with the current user, the local node id in both node slots and
            // the grouplet id.
            controller.getConsoleEventService().addEvent(new ConsoleEvent(
                    controller.getConsoleUser().getUserId(), "Grouplet Modified", nodeId, nodeId, null, grouplet.getGroupletId()));
            // Reloads the outer panel so the External Ids count column shows the new link count.
            GroupletEditPanel.this.onRefresh();
            return true;
        }
               
        /**
         * A TreeSet sorts the external ids and removes duplicates, so two nodes sharing external
         * id "store1" give one row. A link whose external id belongs to no node gets no row, stays
         * unselected, and apply then deletes it.
         */
        protected void refreshExternalIds() {
            List<Node> nodes = controller.getSymmetricEngine().getNodeService().findAllNodes();
            List<GroupletLink> links = grouplet.getGroupletLinks();
            TreeSet<String> externalIds = new TreeSet<String>();
            for (Node node : nodes) {
                externalIds.add(node.getExternalId());
            }
            List<String> selectedExternalIds = new ArrayList<>();
            for (String externalId : externalIds) {
                // The break stops at the first matching link, so each id is added to the selection
                // list at most once.
                for (GroupletLink groupletLink : links) {
                    if (groupletLink.getExternalId().equals(externalId)) {
                        selectedExternalIds.add(externalId);
                        break;
                    }
                }
            }
            // The items are set first and then the already linked ids are selected.
            externalIdGrid.setItems(externalIds);
            for (String id : selectedExternalIds) {
                externalIdGrid.select(id);
            }
        }       

    }
    
    /**
     * Dialog that reads pasted external ids and applies them only to the selection of the grid it
     * was given. It saves nothing itself.
     */
    class UploadExternalIdDialogs extends UIWindow {
        
        private static final long serialVersionUID = 1L;

        /**
         * Input box for the pasted ids, split by apply on commas and line feeds.
         */
        private final TextArea textArea;
        
        /**
         * When checked, apply clears the grid's selection before selecting the pasted ids.
         */
        private final Checkbox replaceCheckbox;
        
        private final Grid<String> externalIdGrid;

        public UploadExternalIdDialogs(Grid<String> externalGrid, IUIController controller) {
            super(controller, "Enter External Ids");
            this.externalIdGrid = externalGrid;
            setWidth("425px");
            
            VerticalLayout layout = new VerticalLayout();
            layout.setSpacing(true);
            layout.setClassName("dialog-content");
            addAndExpand(layout);
            
            layout.add(new Span(controller.getMessage("Please paste in a list of external ids.  " + 
                                        "They can either be comma separated or line feed separated.")));

            textArea = new TextArea();
            // The rows attribute makes the text area show twelve lines.
            textArea.getElement().setAttribute("rows", "12");
            textArea.setWidthFull();
            layout.add(textArea);

            replaceCheckbox = new Checkbox("Replace?");
            replaceCheckbox.getStyle().set("margin-right", "auto");
            Button cancelButton = new Button(controller.getMessage("Cancel"),
                    event -> close());
            cancelButton.addClickShortcut(Key.ESCAPE);
            Button applyButton = UiUtils.createPrimaryButton(controller.getMessage("Apply"), event -> {
                if (apply()) {
                    close();
                }
            });

            getFooter().add(replaceCheckbox, cancelButton, applyButton);
            
        }

        /**
         * Splits on commas, then on line feeds, and trims each piece, so "a, b\nc" gives [a, b,
         * c]. trim also strips a trailing carriage return, and an empty piece such as the one in
         * "a,,b" matches no row.
         */
        protected boolean apply() {
            List<String> externalIds = new ArrayList<>();
            String content = textArea.getValue();
            String[] firstSplit = content.split(",");
            for (String string : firstSplit) {
                String[] secondSplit = string.split("\n");
                for (String externalId : secondSplit) {
                    externalIds.add(externalId.trim());
                }
            }
            // With grid rows {s1, s2, s3}, s1 selected and text "s2, s9", replace leaves {s2},
            // while no replace gives {s1, s2}. s9 has no row and is ignored.
            boolean replace = replaceCheckbox.getValue();
            List<String> ids = externalIdGrid.getDataProvider().fetch(new Query<>()).collect(Collectors.toList());
            for (String id : ids) {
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
     * Dialog that lists every trigger/router pair as a TriggerRouterGrouplet row. The pairs
     * already linked to the grouplet start selected, and each row's Applies When value can be
     * edited. apply deletes the unselected rows and saves the selected ones.
     */
    class SelectTableRoutingDialog extends UIWindow {

        private static final long serialVersionUID = 1L;

        /**
         * Multi-select grid whose editor edits only the Applies When value of a row.
         */
        private final Grid<TriggerRouterGrouplet> triggerRouterGroupletGrid;
        
        /**
         * The row list built by refreshDialog, kept so the editor's save listener can reset the
         * grid to the same objects.
         */
        private List<TriggerRouterGrouplet> triggerRouterGrouplets;
        
        /**
         * The grouplet whose table routing links are shown and changed.
         */
        private final Grouplet grouplet;
        
        public SelectTableRoutingDialog(Grouplet grouplet, IUIController controller) {
            super (controller, "Select Table Routing Links");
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
            Span descriptionSpan = new Span(controller.getMessage("Please select the table routing that should be " + 
                                   "linked to the %s grouplet.", grouplet.getGroupletId()));
            descriptionSpan.setWidth("90%");
            topLayout.add(descriptionSpan);
            topLayout.addAndExpand(new Span());
            // Column toggler for this dialog's grid only, placed at the right end of the top row.
            ColumnVisibilityToggler columnVisibilityToggler = new ColumnVisibilityToggler();
            topLayout.add(columnVisibilityToggler);
            topLayout.setVerticalComponentAlignment(FlexComponent.Alignment.END, columnVisibilityToggler);
            layout.add(topLayout);

            triggerRouterGroupletGrid = new Grid<TriggerRouterGrouplet>();
            triggerRouterGroupletGrid.setWidthFull();
            triggerRouterGroupletGrid.setHeight("128px");

            triggerRouterGroupletGrid.setSelectionMode(Grid.SelectionMode.MULTI);
            // As in the external-id dialog, a click that reports a column makes that row the only
            // selection.
            triggerRouterGroupletGrid.addItemClickListener(event -> {
                if (event.getColumn() != null) {
                    triggerRouterGroupletGrid.deselectAll();
                    triggerRouterGroupletGrid.select(event.getItem());
                }
            });
            
            // The editor writes through this binder; the Applies When select is bound to it
            // further down.
            Binder<TriggerRouterGrouplet> binder = new Binder<>();
            triggerRouterGroupletGrid.getEditor().setBinder(binder);            

            
            // Each cell looks up the matching trigger router through findTriggerRouter, which
            // scans the service's full list. A row with no match shows an empty string.
            Grid.Column<TriggerRouterGrouplet> catalogColumn = triggerRouterGroupletGrid.addColumn(triggerRouterGrouplet -> {
                TriggerRouter triggerRouter = findTriggerRouter(triggerRouterGrouplet);
                if (triggerRouter != null) {
                    return triggerRouter.getTrigger().getSourceCatalogName();
                } else {
                    return "";
                }
            })
            .setHeader("Catalog");
            // Catalog and schema start hidden and can be turned on from the toggler; table, ids
            // and Applies When start visible.
            columnVisibilityToggler.addColumn(catalogColumn, "Catalog").setVisible(false);
            
            Grid.Column<TriggerRouterGrouplet> schemaColumn = triggerRouterGroupletGrid.addColumn(triggerRouterGrouplet -> {
                TriggerRouter triggerRouter = findTriggerRouter(triggerRouterGrouplet);
                if (triggerRouter != null) {
                    return triggerRouter.getTrigger().getSourceSchemaName();
                } else {
                    return "";
                }
            })
            .setHeader("Schema");
            columnVisibilityToggler.addColumn(schemaColumn, "Schema").setVisible(false);
            
            Grid.Column<TriggerRouterGrouplet> tableColumn = triggerRouterGroupletGrid.addColumn(triggerRouterGrouplet -> {
                TriggerRouter triggerRouter = findTriggerRouter(triggerRouterGrouplet);
                if (triggerRouter != null) {
                    return triggerRouter.getTrigger().getSourceTableName();
                } else {
                    return "";
                }
            })
            .setHeader("Table");
            columnVisibilityToggler.addColumn(tableColumn, "Table");
            
            columnVisibilityToggler
                    .addColumn(triggerRouterGroupletGrid
                            .addColumn(triggerRouterGrouplet -> triggerRouterGrouplet.getTriggerId())
                            .setHeader("Capture Id"), "Capture Id");
            columnVisibilityToggler
                    .addColumn(triggerRouterGroupletGrid
                            .addColumn(triggerRouterGrouplet -> triggerRouterGrouplet.getRouterId())
                            .setHeader("Router Id"), "Router Id");
            
            // The order of this list, Both, Source, Target, is the order of the dropdown.
            List<TriggerRouterGrouplet.AppliesWhen> appliesWhenList = new ArrayList<>();
            appliesWhenList.add(TriggerRouterGrouplet.AppliesWhen.B);
            appliesWhenList.add(TriggerRouterGrouplet.AppliesWhen.S);
            appliesWhenList.add(TriggerRouterGrouplet.AppliesWhen.T);
            Select<TriggerRouterGrouplet.AppliesWhen> appliesWhen = new Select<>();
            appliesWhen.setItems(appliesWhenList);
            appliesWhen.setItemLabelGenerator(item -> {
                switch (item) {
                    case B:
                        return "Both";
                    case S:
                        return "Source";
                    case T:
                        return "Target";
                    default:
                        return "";
                }
            });
            // No empty option is offered, so an edited row always ends with one of the three
            // values.
            appliesWhen.setEmptySelectionAllowed(false);
            appliesWhen.setWidth("110px");
            // When an edit is saved, the binder copies the select's value into the row's
            // appliesWhen.
            binder.forField(appliesWhen)
                        .bind(item -> item.getAppliesWhen(), (item, value) -> item.setAppliesWhen(value));

            // The read-only cell uses the same labels as the select, which becomes the cell's
            // editor component.
            columnVisibilityToggler.addColumn(triggerRouterGroupletGrid.addColumn(item -> {
                switch (item.getAppliesWhen()) {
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
            
            for (Grid.Column<TriggerRouterGrouplet> column : triggerRouterGroupletGrid.getColumns()) {
                column.setResizable(true);
            }
            
            // reload the items after an edit is saved, keeping the current selection
            triggerRouterGroupletGrid.getEditor().addSaveListener(event -> {
                // The selection is saved first because in Vaadin, giving the grid new items clears
                // its selection. The saved rows are then selected again.
                Set<TriggerRouterGrouplet> selectedTriggerRouterGrouplets = triggerRouterGroupletGrid.getSelectedItems();
                triggerRouterGroupletGrid.setItems(triggerRouterGrouplets);
                for (TriggerRouterGrouplet triggerRouterGrouplet : selectedTriggerRouterGrouplets) {
                    triggerRouterGroupletGrid.select(triggerRouterGrouplet);
                }
            });
            
            CommonUiUtils.configureEditor(triggerRouterGroupletGrid);            
            // Fills the rows and selects the linked ones before the grid is added to the layout.
            refreshDialog();
            layout.add(triggerRouterGroupletGrid);

            Button selectAllLink = UiUtils.createLinkButton(controller.getMessage("Select All"));
            selectAllLink.getStyle().set("margin-right", "16px");
            selectAllLink.addClickListener(event -> {
                // Fetches every row through an unbounded Query and selects each one.
                List<TriggerRouterGrouplet> items = triggerRouterGroupletGrid.getDataProvider().fetch(new Query<>()).collect(Collectors.toList());
                for (TriggerRouterGrouplet triggerRouterGrouplet : items) {
                    triggerRouterGroupletGrid.select(triggerRouterGrouplet);
                }
            });
            
            Button selectNoneLink = UiUtils.createLinkButton(controller.getMessage("Select None"));
            selectNoneLink.getStyle().set("margin-right", "auto");
            selectNoneLink.addClickListener(event -> triggerRouterGroupletGrid.deselectAll());

            Button cancelButton = new Button(controller.getMessage("Cancel"),
                    event -> close());
            cancelButton.addClickShortcut(Key.ESCAPE);

            Button applyButton = UiUtils.createPrimaryButton(controller.getMessage("Apply"), event -> {
                if (apply()) {
                    close();
                }
            });

            getFooter().add(selectAllLink, selectNoneLink, cancelButton, applyButton);

            
        }
        
        /**
         * Rows R1 (linked), R2 and R3 with only R2 selected call delete for R1 and R3 and save R2
         * with its current Applies When value. Delete is called for every unselected row, whether
         * or not it was linked.
         */
        protected boolean apply() {
            IGroupletService groupletService = controller.getSymmetricEngine().getGroupletService();
            
            List<TriggerRouterGrouplet> items = triggerRouterGroupletGrid.getDataProvider().fetch(new Query<>()).collect(Collectors.toList());
            for (TriggerRouterGrouplet triggerRouterGrouplet : items) {
                if (!triggerRouterGroupletGrid.getSelectedItems().contains(triggerRouterGrouplet)) {
                    groupletService.deleteTriggerRouterGrouplet(grouplet, triggerRouterGrouplet);
                }
            }
            
            // Saving every selected row also stores Applies When edits made to rows that were
            // already linked.
            for (TriggerRouterGrouplet triggerRouterGrouplet : triggerRouterGroupletGrid.getSelectedItems()) {
                groupletService.saveTriggerRouterGrouplet(grouplet, triggerRouterGrouplet);
            }
            String nodeId = controller.getSymmetricEngine().getNodeId();
            controller.getConsoleEventService().addEvent(new ConsoleEvent(
                    controller.getConsoleUser().getUserId(), "Grouplet Modified", nodeId, nodeId, null, grouplet.getGroupletId()));
            GroupletEditPanel.this.onRefresh();
            return true;
        }
        
        /**
         * Returns the first link whose trigger id and router id both match the pair, or null if
         * none matches.
         */
        protected TriggerRouterGrouplet findInList(TriggerRouter triggerRouter, List<TriggerRouterGrouplet> selectedLinks) {
            for (TriggerRouterGrouplet triggerRouterGrouplet : selectedLinks) {
                if (triggerRouterGrouplet.getTriggerId().equals(triggerRouter.getTrigger().getTriggerId()) && 
                        triggerRouterGrouplet.getRouterId().equals(triggerRouter.getRouter().getRouterId())) {
                    return triggerRouterGrouplet;
                }
            }
            return null;
        }
        
        /**
         * Fetches the trigger router list from the service again on each call and returns the
         * first pair matching both ids, or null.
         */
        protected TriggerRouter findTriggerRouter(TriggerRouterGrouplet triggerRouterGrouplet) {
            for (TriggerRouter triggerRouter : controller.getSymmetricEngine().getTriggerRouterService().getTriggerRouters(false)) {
                if (triggerRouter.getTriggerId().equals(triggerRouterGrouplet.getTriggerId()) && 
                        triggerRouter.getRouterId().equals(triggerRouterGrouplet.getRouterId())) {
                    return triggerRouter;
                }
            }
            return null;
        }
        
        /**
         * Builds one row per trigger router in the order the service returns them. A linked pair
         * reuses the grouplet's own TriggerRouterGrouplet object; an unlinked pair gets a new one.
         */
        protected void refreshDialog() {
            List<TriggerRouter> triggerRouters = controller.getSymmetricEngine().getTriggerRouterService().getTriggerRouters(false);
            List<TriggerRouterGrouplet> selectedLinks = grouplet.getTriggerRouterGrouplets();

            triggerRouterGrouplets = new ArrayList<>();
            List<TriggerRouterGrouplet> selectedTriggerRouterGrouplets = new ArrayList<>(); 
            for (TriggerRouter triggerRouter : triggerRouters) {
                TriggerRouterGrouplet triggerRouterGrouplet = findInList(triggerRouter, selectedLinks);
                if (triggerRouterGrouplet == null) {
                    triggerRouterGrouplet = new TriggerRouterGrouplet();
                    triggerRouterGrouplet.setTriggerId(triggerRouter.getTrigger().getTriggerId());
                    triggerRouterGrouplet.setRouterId(triggerRouter.getRouter().getRouterId());
                    // Unlinked pairs default to Both, which apply stores if the row is then
                    // selected.
                    triggerRouterGrouplet.setAppliesWhen(TriggerRouterGrouplet.AppliesWhen.B);
                } else {
                    // Linked rows are the grouplet's own objects, so an Applies When edit is
                    // written straight into them.
                    selectedTriggerRouterGrouplets.add(triggerRouterGrouplet);
                }
                triggerRouterGrouplets.add(triggerRouterGrouplet);
            }   
            // The items are set before the linked rows are selected.
            triggerRouterGroupletGrid.setItems(triggerRouterGrouplets);
            for (TriggerRouterGrouplet triggerRouterGrouplet : selectedTriggerRouterGrouplets) {
                triggerRouterGroupletGrid.select(triggerRouterGrouplet);
            }
        }
    }

}
