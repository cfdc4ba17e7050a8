/*
 * Configuration screen for grouplets. It lists them in a sortable table with generated columns for
 * the link policy and for counts of linked external ids and trigger routers. It also offers two
 * dialogs that edit the links of one selected grouplet. The selection hooks enable the two link
 * buttons only when exactly one row is selected, and each button builds its dialog from that row's
 * Grouplet bean. Both dialogs show one check box per candidate and, on Apply, turn the checked
 * rows into a desired set, delete stored links outside that set, save the others through the
 * grouplet service and refresh the outer panel so the counts update. A third dialog, opened from
 * the external id dialog, only ticks check boxes in that dialog's table from pasted text and saves
 * nothing itself.
 */
package com.norsator.symmetric.console.ui.screen.configure;

import com.norsator.symmetric.console.ui.common.AbstractEditPanel;
import com.norsator.symmetric.console.ui.common.CaseInsensitiveItemSorter;
import com.norsator.symmetric.console.ui.common.ITitled;
import com.norsator.symmetric.console.ui.common.IUIController;
import com.norsator.symmetric.console.ui.common.UIWindow;
import com.norsator.symmetric.console.ui.common.UiUtils;
import com.norsator.symmetric.console.ui.form.GroupletForm;
import com.norsator.symmetric.console.ui.form.IForm;
import com.vaadin.data.Item;
import com.vaadin.data.util.BeanContainer;
import com.vaadin.data.util.BeanItem;
import com.vaadin.event.ShortcutAction.KeyCode;
import com.vaadin.ui.AbstractSelect;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.CheckBox;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.NativeSelect;
import com.vaadin.ui.Table;
import com.vaadin.ui.TextArea;
import com.vaadin.ui.UI;
import com.vaadin.ui.VerticalLayout;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.norsator.symmetric.model.Grouplet;
import org.norsator.symmetric.model.GroupletLink;
import org.norsator.symmetric.model.Node;
import org.norsator.symmetric.model.Trigger;
import org.norsator.symmetric.model.TriggerRouter;
import org.norsator.symmetric.model.TriggerRouterGrouplet;
import org.norsator.symmetric.service.IGroupletService;

/**
 * Edit panel over Grouplet beans; lastSelection, controller and message come from
 * AbstractEditPanel, and the overrides below fill its table, name its columns and react to its
 * selection changes.
 */
public class GroupletEditPanel extends AbstractEditPanel<Grouplet> implements ITitled {

    private static final long serialVersionUID = 1L;
    /**
     * Created in addButtonsMiddle and null until then, which is why noItemsSelected checks both
     * buttons before touching them.
     */
    Button linkTriggerRoutersButton;
    Button linkNodesButton;

    public GroupletEditPanel(IUIController controller) {
        // The long text is the user-facing description of grouplets; the controller is handed to
        // the superclass and read later through the inherited controller field.
        super("Grouplets are user defined sub groups of nodes as defined by a node's external id. They are used to enable or disable "
                + "synchronization at a finer grained level than group. "
                + "Grouplets are typically used to accomplish piloting or rolling out partial synchronization "
                + "functionality to a smaller group of nodes in a large network of nodes.", controller);
    }

    @Override
    protected IForm<Grouplet> createForm() {
        // Returns a new GroupletForm on each call, built with the panel's controller.
        return new GroupletForm(controller);
    }

    @Override
    public String getTitleKey() {
        return "Grouplets";
    }

    @Override
    public String getEditTitle() {
        return "Edit Grouplet";
    }

    @Override
    public String getNewTitle() {
        return "New Grouplet";
    }

    @Override
    protected String getId(Grouplet item) {
        // The grouplet id is the item's identity, matching the bean id property set in fillTable
        // and the key column.
        return item.getGroupletId();
    }

    @Override
    protected void itemSelected() {
        // Linking acts on one grouplet, so both buttons are enabled only when exactly one row is
        // selected; zero or several rows disable them.
        if (lastSelection.size() == 1) {
            linkNodesButton.setEnabled(true);
            linkTriggerRoutersButton.setEnabled(true);
        } else {
            linkNodesButton.setEnabled(false);
            linkTriggerRoutersButton.setEnabled(false);
        }
    }
    
    @Override
    protected void noItemsSelected() {
        // Both buttons are null until addButtonsMiddle runs, and without this check an earlier
        // call would throw a NullPointerException; addButtonsMiddle calls this method at its end
        // so the buttons start disabled.
        if (linkNodesButton != null && linkTriggerRoutersButton != null) {
            linkNodesButton.setEnabled(false);
            linkTriggerRoutersButton.setEnabled(false);
        }
    }
    
    @Override
    protected void addButtonsMiddle(HorizontalLayout buttonLayout) {
        // Opens the trigger router dialog; the listener checks the size again, so a click with
        // several rows selected opens nothing.
        linkTriggerRoutersButton = new Button(message("Link Trigger Routers"));
        linkTriggerRoutersButton.addClickListener(new Button.ClickListener() {
            private static final long serialVersionUID = 1L;

            public void buttonClick(Button.ClickEvent event) {
                if (lastSelection != null && lastSelection.size() == 1) {
                    // Rows come from the BeanContainer built in fillTable, so the selected item is
                    // a BeanItem whose bean is the Grouplet to edit.
                    TriggerRouterLinksWindow window = new TriggerRouterLinksWindow((Grouplet) ((BeanItem) lastSelection
                            .iterator().next()).getBean(), controller);
                    UI.getCurrent().addWindow(window);
                }
            }
        });
        buttonLayout.addComponent(linkTriggerRoutersButton);
        
        // Opens the external id dialog for the first item that the selection's iterator returns.
        linkNodesButton = new Button(message("Link External Ids"));
        linkNodesButton.addClickListener(new Button.ClickListener() {
            private static final long serialVersionUID = 1L;

            public void buttonClick(Button.ClickEvent event) {
                if (lastSelection != null) {
                    SelectExternalIdsWindow window = new SelectExternalIdsWindow((Grouplet) ((BeanItem) lastSelection
                            .iterator().next()).getBean(), controller);
                    UI.getCurrent().addWindow(window);
                }
            }
        });
        buttonLayout.addComponent(linkNodesButton);
        
        // Leaves both link buttons disabled until itemSelected sees exactly one row.
        noItemsSelected();
    }    

    @Override
    protected void fillTable(Table table) {
        // Reads the grouplets from the service each time it runs instead of reusing earlier rows.
        IGroupletService service = controller.getSymmetricEngine().getGroupletService();
        @SuppressWarnings("unchecked")
        BeanContainer<String, Grouplet> container = new BeanContainer(Grouplet.class);
        // Beans are keyed by groupletId, so the table's item ids are grouplet id strings.
        container.setBeanIdProperty("groupletId");
        List<Grouplet> list = service.getGrouplets(true);
        container.addAll(list);
        // The item sorter is set before sort is called, because the container sorts with the
        // sorter it holds at that moment; the sort is ascending on groupletId.
        container.setItemSorter(new CaseInsensitiveItemSorter());
        container.sort(new Object[] { "groupletId" }, new boolean[] { true });
        table.setContainerDataSource(container);
        // Tells the table which column the container is sorted on, so the header's sort state
        // matches the row order.
        table.setSortContainerPropertyId("groupletId");
    }
    
    @Override
    protected void initTableColumns(Table table) {
        table.addGeneratedColumn("groupletLinkPolicy", new Table.ColumnGenerator() {
            private static final long serialVersionUID = 1L;

            @Override
            public Object generateCell(Table source, Object itemId, Object columnId) {
                BeanItem<Grouplet> item = (BeanItem<Grouplet>) source.getItem(itemId);
                // The generated column id equals the bean property name, so
                // getItemProperty(columnId) reads the bean's own policy value.
                Grouplet.GroupletLinkPolicy glp = (Grouplet.GroupletLinkPolicy)item.getItemProperty(columnId).getValue();
                String text = glp.toString();
                if (glp == Grouplet.GroupletLinkPolicy.E) {
                    text = "Exclusive";
                } else if (glp == Grouplet.GroupletLinkPolicy.I) {
                    text = "Inclusive";
                }
                return new Label(text);
            }
        });
        table.addGeneratedColumn("externalIds", new Table.ColumnGenerator() {
            private static final long serialVersionUID = 1L;

            @Override
            public Object generateCell(Table source, Object itemId, Object columnId) {
                BeanItem<Grouplet> item = (BeanItem<Grouplet>) source.getItem(itemId);
                // Counts the bean's GroupletLink entries; a grouplet linked to three external ids
                // shows 3.
                int size = item.getBean().getGroupletLinks().size();
                return new Label(Integer.toString(size));
            }
        });
        table.addGeneratedColumn("triggerRouters", new Table.ColumnGenerator() {
            private static final long serialVersionUID = 1L;

            @Override
            public Object generateCell(Table source, Object itemId, Object columnId) {
                BeanItem<Grouplet> item = (BeanItem<Grouplet>) source.getItem(itemId);
                // Counts the bean's trigger router links in the same way.
                int size = item.getBean().getTriggerRouterGrouplets().size();
                return new Label(Integer.toString(size));
            }
        });
    }

    @Override
    protected boolean isDeleteEnabled(StringBuffer tooltip) {
        // Deletion is allowed whenever a selection object exists; the tooltip buffer is left
        // untouched.
        return lastSelection != null;
    }

    @Override
    protected String getKeyColumn() {
        // Same property that fillTable uses as the bean id.
        return "groupletId";
    }

    @Override
    protected String[] getFilterColumns() {
        // Filtering is offered on the grouplet id only.
        String[] columns = { "groupletId" };
        return columns;
    }

    @Override
    protected Map<String, String> getVisibleTableColumns() {
        // LinkedHashMap keeps insertion order, so the columns appear in this order; the keys must
        // match the bean properties and the generated column ids above.
        Map<String, String> columns = new LinkedHashMap<String, String>();
        columns.put("groupletId", controller.getMessage("Grouplet Id"));
        columns.put("groupletLinkPolicy", controller.getMessage("Link Policy"));
        columns.put("externalIds", controller.getMessage("External Ids"));
        columns.put("triggerRouters", controller.getMessage("Trigger Routers"));
        columns.put("description", controller.getMessage("Description"));
        return columns;
    }
    
    @Override
    protected Map<String, Integer> getColumnWidths() {
        // Description has no entry, so it keeps the table's default width.
        Map<String, Integer> widths = new HashMap<String, Integer>();
        widths.put("groupletId", 120);
        widths.put("groupletLinkPolicy", 70);
        widths.put("externalIds", 90);
        widths.put("triggerRouters", 90);
        return widths;
    }

    /**
     * Dialog that lists the external id of every node the node service returns, each with a check
     * box; on Apply the checked ids become the grouplet's complete set of external id links.
     */
    class SelectExternalIdsWindow extends UIWindow {
        private static final long serialVersionUID = 1L;

        /**
         * Rows are keyed by external id string and hold a CheckBox component plus the id text.
         */
        private final Table table;

        /**
         * Grouplet whose links pre-check the rows when loading and are compared against when
         * applying.
         */
        private final Grouplet grouplet;

        public SelectExternalIdsWindow(Grouplet grouplet, IUIController controller) {
            super(controller, "Select External Ids");
            this.grouplet = grouplet;
            setWidth(525, Unit.PIXELS);
            VerticalLayout layout = new VerticalLayout();
            layout.setMargin(true);
            layout.setSpacing(true);
            setContent(layout);
            layout.addComponent(new Label(controller.getMessage(
                    "Please select external ids that should be linked to the %s grouplet.",
                    grouplet.getGroupletId())));

            table = UiUtils.createTable();
            // The column holds live CheckBox components, so the listeners and applyChanges read
            // each box directly from the row instead of reading a plain value.
            table.addContainerProperty("selected", CheckBox.class, null);
            table.setColumnHeader("selected", "");
            table.setColumnWidth("selected", 36);
            table.addContainerProperty("externalId", String.class, null);
            table.setColumnHeader("externalId", "External Id");
            table.setWidth(100, Unit.PERCENTAGE);
            table.setCacheRate(1000);
            table.setPageLength(10);
            layout.addComponent(table);

            HorizontalLayout buttonLayout = new HorizontalLayout();
            buttonLayout.addStyleName("v-window-bottom-toolbar");
            buttonLayout.setSpacing(true);
            buttonLayout.setWidth(100, Unit.PERCENTAGE);
            layout.addComponent(buttonLayout);

            Button selectAllLink = UiUtils.createLinkButton(controller.getMessage("Select All"));
            selectAllLink.addClickListener(new Button.ClickListener() {
                private static final long serialVersionUID = 1L;

                @SuppressWarnings("unchecked")
                public void buttonClick(Button.ClickEvent event) {
                    // Only enabled boxes are changed and disabled ones keep their value, which
                    // matches applyChanges ignoring disabled boxes.
                    Collection<Object> itemIds = (Collection<Object>) table.getItemIds();
                    for (Object itemId : itemIds) {
                        Item item = table.getItem(itemId);
                        CheckBox checkBox = (CheckBox) item.getItemProperty("selected").getValue();
                        if (checkBox.isEnabled()) {
                            checkBox.setValue(true);
                        }
                    }
                }
            });
            buttonLayout.addComponent(selectAllLink);

            Button selectNoneLink = UiUtils
                    .createLinkButton(controller.getMessage("Select None"));
            // Mirror of Select All: clears every enabled box.
            selectNoneLink.addClickListener(new Button.ClickListener() {
                private static final long serialVersionUID = 1L;

                @SuppressWarnings("unchecked")
                public void buttonClick(Button.ClickEvent event) {
                    Collection<Object> itemIds = (Collection<Object>) table.getItemIds();
                    for (Object itemId : itemIds) {
                        Item item = table.getItem(itemId);
                        CheckBox checkBox = (CheckBox) item.getItemProperty("selected").getValue();
                        if (checkBox.isEnabled()) {
                            checkBox.setValue(false);
                        }
                    }
                }
            });
            buttonLayout.addComponent(selectNoneLink);

            Label spacer = new Label();
            buttonLayout.addComponent(spacer);
            // The spacer takes up the remaining width, which pushes Upload, Cancel and Apply to
            // the right edge.
            buttonLayout.setExpandRatio(spacer, 1);

            Button uploadButton = new Button(controller.getMessage("Upload"), new Button.ClickListener() {
                private static final long serialVersionUID = 1L;

                public void buttonClick(Button.ClickEvent event) {
                    // Passes this dialog's own table, so the paste dialog changes these check
                    // boxes directly; nothing is stored until Apply is pressed here.
                    EnterExternalIdsWindow window = new EnterExternalIdsWindow(table, SelectExternalIdsWindow.this.controller);
                    UI.getCurrent().addWindow(window);
                }
            });
            buttonLayout.addComponent(uploadButton);

            Button cancelButton = new Button(controller.getMessage("Cancel"), new Button.ClickListener() {
                private static final long serialVersionUID = 1L;

                public void buttonClick(Button.ClickEvent event) {
                    UI.getCurrent().removeWindow(SelectExternalIdsWindow.this);
                }
            });
            // Escape triggers Cancel, which closes the dialog without saving.
            cancelButton.setClickShortcut(KeyCode.ESCAPE);
            buttonLayout.addComponent(cancelButton);
            buttonLayout.setComponentAlignment(cancelButton, Alignment.BOTTOM_RIGHT);

            Button applyButton = UiUtils.createPrimaryButton(controller.getMessage("Apply"),
                    new Button.ClickListener() {
                        private static final long serialVersionUID = 1L;

                        public void buttonClick(Button.ClickEvent event) {
                            // The window closes only when applyChanges returns true, which it does
                            // after every run.
                            if (applyChanges()) {
                                UI.getCurrent().removeWindow(SelectExternalIdsWindow.this);
                            }
                        }
                    });
            buttonLayout.addComponent(applyButton);
            buttonLayout.setComponentAlignment(applyButton, Alignment.BOTTOM_RIGHT);

            loadExternalIds();
        }

        @SuppressWarnings("unchecked")
        protected boolean applyChanges() {
            List<GroupletLink> links = grouplet.getGroupletLinks();
            // Commits any buffered edits in the table before its values are read.
            table.commit();
            List<String> selected = new ArrayList<String>();
            Collection<Object> itemIds = (Collection<Object>) table.getItemIds();
            for (Object itemId : itemIds) {
                Item item = table.getItem(itemId);
                CheckBox checkBox = (CheckBox) item.getItemProperty("selected").getValue();
                // Counts only boxes that are both checked and enabled; the item id is the external
                // id string added in loadExternalIds.
                if (checkBox.getValue().equals(Boolean.TRUE) && checkBox.isEnabled()) {
                    selected.add((String) itemId);
                }
            }

            // Starts from a copy of every stored link and drops each one whose external id is
            // selected; whatever remains is deleted.
            List<GroupletLink> linksToDelete = new ArrayList<GroupletLink>(links);
            for (String id : selected) {
                Iterator<GroupletLink> it = linksToDelete.iterator();
                while (it.hasNext()) {
                    GroupletLink link = it.next();
                    if (link.getExternalId().equals(id)) {
                        it.remove();
                    }
                }
            }

            IGroupletService service = controller.getSymmetricEngine().getGroupletService();
            for (GroupletLink groupletLink : linksToDelete) {
                service.deleteGroupletLink(grouplet, groupletLink);
            }

            // Starts from the selected ids and drops any that already have a link, so an existing
            // link is not saved a second time.
            List<String> externalIdsToAdd = new ArrayList<String>(selected);
            Iterator<String> it = externalIdsToAdd.iterator();
            while (it.hasNext()) {
                String externalId = it.next();
                for (GroupletLink link : links) {
                    if (link.getExternalId().equals(externalId)) {
                        it.remove();
                        break;
                    }
                }
            }
            for (String externalId : externalIdsToAdd) {
                GroupletLink newLink = new GroupletLink();
                newLink.setExternalId(externalId);
                // New links record the console user's id as their last updater.
                newLink.setLastUpdateBy(controller.getConsoleUser().getUserId());
                service.saveGroupletLink(grouplet, newLink);
            }

            // Refreshes the outer panel so the External Ids count shows the change.
            GroupletEditPanel.this.onRefresh();

            return true;
        }

        /**
         * Rebuilds the rows from scratch; removeAllItems keeps a second call from adding duplicate
         * rows.
         */
        protected void loadExternalIds() {
            table.removeAllItems();
            List<Node> nodes = controller.getSymmetricEngine().getNodeService().findAllNodes();
            List<GroupletLink> links = grouplet.getGroupletLinks();
            // TreeSet removes duplicate external ids and sorts them: nodes with ids b, a and b
            // give rows a then b.
            TreeSet<String> externalIds = new TreeSet<String>();
            for (Node node : nodes) {
                externalIds.add(node.getExternalId());
            }
            for (String externalId : externalIds) {
                // A row starts checked when the grouplet already has a link with exactly the same
                // external id.
                boolean checked = false;
                for (GroupletLink groupletLink : links) {
                    if (groupletLink.getExternalId().equals(externalId)) {
                        checked = true;
                        break;
                    }
                }
                CheckBox checkBox = new CheckBox();
                checkBox.setValue(checked);
                // The external id is both the visible text and the row id that applyChanges and
                // the paste dialog read back.
                table.addItem(new Object[] { checkBox, externalId }, externalId);
            }
        }
    }

    /**
     * Paste dialog that ticks check boxes in a table owned by SelectExternalIdsWindow, matching
     * them against a typed list; it calls no service.
     */
    class EnterExternalIdsWindow extends UIWindow {
        private static final long serialVersionUID = 1L;

        private final TextArea externalIdsText;

        /**
         * When checked, every row is cleared before the pasted ids are ticked; when unchecked, the
         * pasted ids are added to the ticks already present.
         */
        private final CheckBox replaceCheckBox;

        /**
         * The table shared with the dialog that opened this one.
         */
        private final Table table;

        public EnterExternalIdsWindow(Table table, IUIController controller) {
            super(controller, "Enter External Ids");
            this.table = table;
            setWidth(425, Unit.PIXELS);
            VerticalLayout layout = new VerticalLayout();
            layout.setMargin(true);
            layout.setSpacing(true);
            setContent(layout);
            layout.addComponent(new Label(controller.getMessage(
                    "Please paste in a list of external ids.  They can either be comma separated or line feed separated.")));

            externalIdsText = new TextArea();
            externalIdsText.setRows(12);
            externalIdsText.setWidth(100, Unit.PERCENTAGE);
            layout.addComponent(externalIdsText);

            HorizontalLayout buttonLayout = new HorizontalLayout();
            buttonLayout.addStyleName("v-window-bottom-toolbar");
            buttonLayout.setSpacing(true);
            buttonLayout.setWidth(100, Unit.PERCENTAGE);
            layout.addComponent(buttonLayout);

            replaceCheckBox = new CheckBox("Replace?");
            buttonLayout.addComponent(replaceCheckBox);

            Label spacer = new Label();
            buttonLayout.addComponent(spacer);
            buttonLayout.setExpandRatio(spacer, 1);

            Button cancelButton = new Button(controller.getMessage("Cancel"), new Button.ClickListener() {
                private static final long serialVersionUID = 1L;

                public void buttonClick(Button.ClickEvent event) {
                    UI.getCurrent().removeWindow(EnterExternalIdsWindow.this);
                }
            });
            cancelButton.setClickShortcut(KeyCode.ESCAPE);
            buttonLayout.addComponent(cancelButton);
            buttonLayout.setComponentAlignment(cancelButton, Alignment.BOTTOM_RIGHT);

            Button applyButton = UiUtils.createPrimaryButton(controller.getMessage("Apply"),
                    new Button.ClickListener() {
                        private static final long serialVersionUID = 1L;

                        public void buttonClick(Button.ClickEvent event) {
                            // Closes only when at least one id was parsed, otherwise the dialog
                            // stays open.
                            if (applyExternalIds()) {
                                UI.getCurrent().removeWindow(EnterExternalIdsWindow.this);
                            }
                        }
                    });
            buttonLayout.addComponent(applyButton);
            buttonLayout.setComponentAlignment(applyButton, Alignment.BOTTOM_RIGHT);
        }

        @SuppressWarnings("unchecked")
        protected boolean applyExternalIds() {
            List<String> externalIds = new ArrayList<String>();
            String content = (String) externalIdsText.getValue();
            // ids may be separated by commas, line feeds or both
            String[] firstSplit = content.split(",");
            for (String string : firstSplit) {
                String[] secondSplit = string.split("\n");
                for (String externalId : secondSplit) {
                    // trim also strips a trailing carriage return left by CRLF line endings, so
                    // "a\r" becomes "a".
                    externalIds.add(externalId.trim());
                }
            }

            // With replace on, every row is cleared first, disabled ones included, before
            // matching.
            boolean replace = (Boolean) replaceCheckBox.getValue();
            Collection<String> itemIds = (Collection<String>) table.getItemIds();
            for (Object itemId : itemIds) {
                Item item = table.getItem(itemId);
                CheckBox checkBox = (CheckBox) item.getItemProperty("selected").getValue();
                if (replace) {
                    checkBox.setValue(false);
                }

                // Compares the row's id string with the parsed ids exactly, so case and inner
                // spaces must match; pasted ids that have no row are ignored.
                if (externalIds.contains(itemId)) {
                    checkBox.setValue(true);
                }
            }

            // Reports whether parsing produced at least one entry, which lets the caller decide
            // whether to close the dialog.
            return externalIds.size() > 0 ? true : false;
        }
    }

    /**
     * Dialog listing every trigger router with a check box and an Applied When choice; on Apply
     * the checked rows become the grouplet's trigger router links.
     */
    class TriggerRouterLinksWindow extends UIWindow {
        private static final long serialVersionUID = 1L;

        /**
         * Row ids are TriggerRouterGrouplet objects: either the grouplet's existing link for that
         * trigger router or a new unsaved one built in loadTriggerRouters.
         */
        private final Table triggerRouterTable;

        private final Grouplet grouplet;

        public TriggerRouterLinksWindow(Grouplet grouplet, IUIController controller) {
            super(controller, "Select Trigger Router Links");
            this.grouplet = grouplet;
            setWidth(800, Unit.PIXELS);
            setClosable(true);
            setResizable(true);
            VerticalLayout layout = new VerticalLayout();
            layout.setMargin(true);
            layout.setSpacing(true);
            setContent(layout);

            layout.addComponent(new Label(controller.getMessage(
                    "Please select the trigger routers that should be linked to the %s grouplet.",
                    grouplet.getGroupletId())));

            triggerRouterTable = UiUtils.createTable();
            triggerRouterTable.addStyleName("components-inside");
            // Collapsing lets the user reveal the catalog and schema columns, which start
            // collapsed further down.
            triggerRouterTable.setColumnCollapsingAllowed(true);
            triggerRouterTable.setSortEnabled(true);
            triggerRouterTable.addContainerProperty("selected", CheckBox.class, null);
            triggerRouterTable.setColumnHeader("selected", "");
            triggerRouterTable.setColumnWidth("selected", 36);
            triggerRouterTable.addContainerProperty("catalogName", String.class, null);
            triggerRouterTable.setColumnHeader("catalogName", "Catalog");
            triggerRouterTable.addContainerProperty("schemaName", String.class, null);
            triggerRouterTable.setColumnHeader("schemaName", "Schema");
            triggerRouterTable.addContainerProperty("tableName", String.class, null);
            triggerRouterTable.setColumnHeader("tableName", "Table");
            triggerRouterTable.addContainerProperty("triggerId", String.class, null);
            triggerRouterTable.setColumnHeader("triggerId", "Trigger Id");
            triggerRouterTable.addContainerProperty("routerId", String.class, null);
            triggerRouterTable.setColumnHeader("routerId", "Router Id");
            // Each row holds its own select component, and applyChanges reads the chosen value
            // from it.
            triggerRouterTable.addContainerProperty("applied", NativeSelect.class, null);
            triggerRouterTable.setColumnHeader("applied", "Applied When");
            triggerRouterTable.setWidth(100, Unit.PERCENTAGE);
            triggerRouterTable.setColumnCollapsed("catalogName", true);
            triggerRouterTable.setColumnCollapsed("schemaName", true);
            triggerRouterTable.setCacheRate(1000);
            triggerRouterTable.setPageLength(10);
            layout.addComponent(triggerRouterTable);

            HorizontalLayout buttonLayout = new HorizontalLayout();
            buttonLayout.addStyleName("v-window-bottom-toolbar");
            buttonLayout.setSpacing(true);
            buttonLayout.setWidth(100, Unit.PERCENTAGE);
            layout.addComponent(buttonLayout);

            Button selectAllLink = UiUtils.createLinkButton(controller.getMessage("Select All"));
            selectAllLink.addClickListener(new Button.ClickListener() {
                private static final long serialVersionUID = 1L;

                @SuppressWarnings("unchecked")
                public void buttonClick(Button.ClickEvent event) {
                    Collection<Object> itemIds = (Collection<Object>) triggerRouterTable.getItemIds();
                    for (Object itemId : itemIds) {
                        Item item = triggerRouterTable.getItem(itemId);
                        CheckBox checkBox = (CheckBox) item.getItemProperty("selected").getValue();
                        if (checkBox.isEnabled()) {
                            checkBox.setValue(true);
                        }
                    }
                }
            });
            buttonLayout.addComponent(selectAllLink);

            Button selectNoneLink = UiUtils
                    .createLinkButton(controller.getMessage("Select None"));
            selectNoneLink.addClickListener(new Button.ClickListener() {
                private static final long serialVersionUID = 1L;

                @SuppressWarnings("unchecked")
                public void buttonClick(Button.ClickEvent event) {
                    Collection<Object> itemIds = (Collection<Object>) triggerRouterTable.getItemIds();
                    for (Object itemId : itemIds) {
                        Item item = triggerRouterTable.getItem(itemId);
                        CheckBox checkBox = (CheckBox) item.getItemProperty("selected").getValue();
                        if (checkBox.isEnabled()) {
                            checkBox.setValue(false);
                        }
                    }
                }
            });
            buttonLayout.addComponent(selectNoneLink);

            Label spacer = new Label();
            buttonLayout.addComponent(spacer);
            buttonLayout.setExpandRatio(spacer, 1);

            Button cancelButton = new Button(controller.getMessage("Cancel"), new Button.ClickListener() {
                private static final long serialVersionUID = 1L;

                public void buttonClick(Button.ClickEvent event) {
                    UI.getCurrent().removeWindow(TriggerRouterLinksWindow.this);
                }
            });
            cancelButton.setClickShortcut(KeyCode.ESCAPE);
            buttonLayout.addComponent(cancelButton);
            buttonLayout.setComponentAlignment(cancelButton, Alignment.BOTTOM_RIGHT);

            Button applyButton = UiUtils.createPrimaryButton(controller.getMessage("Apply"),
                    new Button.ClickListener() {
                        private static final long serialVersionUID = 1L;

                        public void buttonClick(Button.ClickEvent event) {
                            if (applyChanges()) {
                                UI.getCurrent().removeWindow(TriggerRouterLinksWindow.this);
                            }
                        }
                    });
            buttonLayout.addComponent(applyButton);
            buttonLayout.setComponentAlignment(applyButton, Alignment.BOTTOM_RIGHT);

            loadTriggerRouters();
        }

        /**
         * Builds the desired links from the checked, enabled rows, each carrying the value chosen
         * in its Applied When select. It then deletes stored links that equal none of them and
         * saves every desired link, not only the new ones, before refreshing the outer panel.
         */
        protected boolean applyChanges() {
            triggerRouterTable.commit();
            List<TriggerRouterGrouplet> links = grouplet.getTriggerRouterGrouplets();
            List<TriggerRouterGrouplet> selected = new ArrayList<TriggerRouterGrouplet>();
            @SuppressWarnings("unchecked")
            Collection<TriggerRouterGrouplet> itemIds = (Collection<TriggerRouterGrouplet>) triggerRouterTable.getItemIds();
            for (TriggerRouterGrouplet itemId : itemIds) {
                Item item = triggerRouterTable.getItem(itemId);
                CheckBox checkBox = (CheckBox) item.getItemProperty("selected").getValue();
                if (checkBox.getValue().equals(Boolean.TRUE) && checkBox.isEnabled()) {
                    // The Applied When choice is set on the result of copy(), not on the object
                    // that serves as the row id.
                    final TriggerRouterGrouplet copy = itemId.copy();
                    final AbstractSelect appliedWhen = (AbstractSelect)item.getItemProperty("applied").getValue();
                    copy.setAppliesWhen((TriggerRouterGrouplet.AppliesWhen) appliedWhen.getValue());
                    selected.add(copy);
                }
            }

            List<TriggerRouterGrouplet> linksToDelete = new ArrayList<TriggerRouterGrouplet>(links);
            for (TriggerRouterGrouplet id : selected) {
                Iterator<TriggerRouterGrouplet> it = linksToDelete.iterator();
                while (it.hasNext()) {
                    TriggerRouterGrouplet link = it.next();
                    // Matching relies on TriggerRouterGrouplet.equals between a stored link and
                    // one of the copies.
                    if (link.equals(id)) {
                        it.remove();
                    }
                }
            }

            IGroupletService service = controller.getSymmetricEngine().getGroupletService();
            for (TriggerRouterGrouplet groupletLink : linksToDelete) {
                service.deleteTriggerRouterGrouplet(grouplet, groupletLink);
            }

            // Saves run after all deletions have finished.
            for (TriggerRouterGrouplet item : selected) {
                service.saveTriggerRouterGrouplet(grouplet, item);
            }

            // Refreshes the outer panel so the Trigger Routers count shows the change.
            GroupletEditPanel.this.onRefresh();

            return true;
        }

        /**
         * Returns the first link whose trigger id and router id both equal those of the trigger
         * router, or null when none matches; for example, trigger t1 with router r1 matches only a
         * link holding both t1 and r1.
         */
        protected TriggerRouterGrouplet findSelectedLink(TriggerRouter triggerRouter,
                List<TriggerRouterGrouplet> selectedLinks) {
            for (TriggerRouterGrouplet triggerRouterGrouplet : selectedLinks) {
                if (triggerRouterGrouplet.getTriggerId().equals(
                        triggerRouter.getTrigger().getTriggerId())
                        && triggerRouterGrouplet.getRouterId().equals(
                                triggerRouter.getRouter().getRouterId())) {
                    return triggerRouterGrouplet;
                }
            }
            return null;
        }

        protected void loadTriggerRouters() {
            triggerRouterTable.removeAllItems();
            List<TriggerRouter> triggerRouters = controller.getSymmetricEngine()
                    .getTriggerRouterService().getTriggerRouters(false);
            // The grouplet's existing links decide which rows start checked and which Applied When
            // value they show.
            List<TriggerRouterGrouplet> selectedLinks = grouplet.getTriggerRouterGrouplets();
            for (TriggerRouter triggerRouter : triggerRouters) {
                boolean checked = true;
                TriggerRouterGrouplet triggerRouterGrouplet = findSelectedLink(triggerRouter,
                        selectedLinks);
                // With no existing link the row starts unchecked and gets a fresh link object
                // carrying this trigger router's ids.
                if (triggerRouterGrouplet == null) {
                    checked = false;
                    triggerRouterGrouplet = new TriggerRouterGrouplet();
                    triggerRouterGrouplet
                            .setTriggerId(triggerRouter.getTrigger().getTriggerId());
                    triggerRouterGrouplet.setRouterId(triggerRouter.getRouter().getRouterId());
                    // New rows default to B, shown as Both.
                    triggerRouterGrouplet.setAppliesWhen(TriggerRouterGrouplet.AppliesWhen.B);
                }

                Trigger trigger = triggerRouter.getTrigger();
                CheckBox checkBox = new CheckBox();
                checkBox.setValue(checked);

                // Offers B, S and T captioned Both, Source and Target, starting at the link's
                // current value.
                AbstractSelect appliesWhen = UiUtils.createComboBox();
                appliesWhen.addItem(TriggerRouterGrouplet.AppliesWhen.B);
                appliesWhen.setItemCaption(TriggerRouterGrouplet.AppliesWhen.B, "Both");
                appliesWhen.addItem(TriggerRouterGrouplet.AppliesWhen.S);
                appliesWhen.setItemCaption(TriggerRouterGrouplet.AppliesWhen.S, "Source");
                appliesWhen.addItem(TriggerRouterGrouplet.AppliesWhen.T);
                appliesWhen.setItemCaption(TriggerRouterGrouplet.AppliesWhen.T, "Target");
                appliesWhen.setValue(triggerRouterGrouplet.getAppliesWhen());
                // With null selection turned off, every row keeps one of the three values that
                // applyChanges casts and stores.
                appliesWhen.setNullSelectionAllowed(false);
                
                // The link object itself is the row id, so applyChanges gets the trigger id and
                // router id from the key without reading the text columns.
                triggerRouterTable.addItem(new Object[] { checkBox,
                        trigger.getSourceCatalogName(), trigger.getSourceSchemaName(),
                        trigger.getSourceTableName(), triggerRouterGrouplet.getTriggerId(),
                        triggerRouterGrouplet.getRouterId(), appliesWhen }, triggerRouterGrouplet);
            }
        }
    }
    
    @Override
    public String getDocAnchor() {
        // Returned as the documentation anchor for this screen, pointing at the grouplets section
        // of the user guide.
        return "/doc/html/user-guide.html#_grouplets";
    }    

}
