/*
 * Provides the console screen for listing, creating and editing table transforms, plus the dialogs
 * that create transforms in bulk and map their columns. The outer panel fills a sorted table from
 * the transform service and opens a closeable column-mapping tab for the selected rows; its Edit
 * Columns button is assigned in addButtonsMiddle and is checked for null wherever it is used.
 * AutoCreateWindow lists enabled trigger routers for one group link and saves a new transform for
 * each checked table. TransformColumnsPanel edits the columns shared by all selected transforms
 * and keeps each transform's other columns aside. TransformExpressionWindow edits one column's
 * type and expression and writes them back into the panel's row before the panel saves.
 */
package com.norsator.symmetric.console.ui.screen.configure;

import bsh.Parser;

import com.norsator.symmetric.console.ui.common.AbstractEditPanel;
import com.norsator.symmetric.console.ui.common.CaseInsensitiveItemSorter;
import com.norsator.symmetric.console.ui.common.ITitled;
import com.norsator.symmetric.console.ui.common.IUIController;
import com.norsator.symmetric.console.ui.common.UIWindow;
import com.norsator.symmetric.console.ui.common.UiUtils;
import com.norsator.symmetric.console.ui.form.IForm;
import com.norsator.symmetric.console.ui.form.TransformForm;
import com.vaadin.data.Container;
import com.vaadin.data.Item;
import com.vaadin.data.Property;
import com.vaadin.data.util.AbstractBeanContainer;
import com.vaadin.data.util.BeanContainer;
import com.vaadin.data.util.BeanItem;
import com.vaadin.data.util.BeanItemContainer;
import com.vaadin.data.util.IndexedContainer;
import com.vaadin.event.FieldEvents;
import com.vaadin.event.ItemClickEvent;
import com.vaadin.event.ShortcutAction;
import com.vaadin.event.ShortcutAction.KeyCode;
import com.vaadin.event.ShortcutAction.ModifierKey;
import com.vaadin.event.ShortcutListener;
import com.vaadin.server.FontAwesome;
import com.vaadin.server.Page;
import com.vaadin.server.Sizeable;
import com.vaadin.shared.ui.MarginInfo;
import com.vaadin.ui.AbstractSelect;
import com.vaadin.ui.AbstractTextField;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.Button.ClickEvent;
import com.vaadin.ui.CheckBox;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.Component;
import com.vaadin.ui.DefaultFieldFactory;
import com.vaadin.ui.Field;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.HorizontalSplitPanel;
import com.vaadin.ui.Label;
import com.vaadin.ui.ListSelect;
import com.vaadin.ui.Notification;
import com.vaadin.ui.OptionGroup;
import com.vaadin.ui.Table;
import com.vaadin.ui.TextArea;
import com.vaadin.ui.TextField;
import com.vaadin.ui.UI;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window;

import java.io.StringReader;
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
import java.util.TreeSet;

import org.apache.commons.lang.StringUtils;
import org.norsator.db.model.Column;
import org.norsator.properties.TypedProperties;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.db.ISymmetricDialect;
import org.norsator.symmetric.io.data.transform.ColumnPolicy;
import org.norsator.symmetric.io.data.transform.TransformColumn;
import org.norsator.symmetric.io.data.transform.TransformPoint;
import org.norsator.symmetric.io.data.transform.TransformTable;
import org.norsator.symmetric.io.data.transform.VariableColumnTransform;
import org.norsator.symmetric.model.Node;
import org.norsator.symmetric.model.NodeGroupLink;
import org.norsator.symmetric.model.TriggerRouter;
import org.norsator.symmetric.service.IConfigurationService;
import org.norsator.symmetric.service.INodeService;
import org.norsator.symmetric.service.ITransformService;
import org.norsator.symmetric.service.impl.TransformService;
import org.norsator.symmetric.service.impl.TransformService.TransformTableNodeGroupLink;
import org.vaadin.aceeditor.AceEditor;
import org.vaadin.aceeditor.AceMode;

/**
 * Edit panel whose items are transform beans keyed by transform id. It adds an Auto Create button
 * on the left and an Edit Columns button in the middle of the base panel's button bar. Opening a
 * row leads to a separate column-mapping tab instead of the default edit form.
 */
public class TransformEditPanel extends AbstractEditPanel<TransformTableNodeGroupLink> implements
        ITitled {

    private static final long serialVersionUID = 1L;
    /**
     * Opens the column-mapping tab. It stays null until addButtonsMiddle runs, which is why every
     * listener and hook in this class checks it before use.
     */
    Button editColumns;

    /**
     * Replaces the inherited click and Enter handling so that opening a row leads to column
     * mapping. The double-click listener, the Enter shortcut and the selection listener all work
     * through editColumns.
     */
    @SuppressWarnings("serial")
    public TransformEditPanel(IUIController controller) {
        super("A transformation is a mapping from one table definition to another.  After you create a 'New' transform, use 'Edit Columns' to map columns.  ", controller);
        // The inherited listener is removed before the field is reassigned. Removing it afterwards
        // would target the new listener and leave the old one attached.
        table.removeItemClickListener(defaultItemClickListener);
        defaultItemClickListener = new ItemClickEvent.ItemClickListener() {
            private static final long serialVersionUID = -1L;

            public void itemClick(ItemClickEvent event) {
                // Only a double-click on an actual row opens the tab. Single clicks are left to
                // the table's own selection handling.
                if (editColumns != null && event.isDoubleClick() && event.getItem() != null) {
                    showEditColumnsTab();
                }
            }
        };
        table.addItemClickListener(defaultItemClickListener);

        // The inherited Enter shortcut is dropped and replaced by one that opens the column tab
        // through the button. It acts only when exactly one row is selected, so Enter with several
        // rows selected does nothing.
        table.removeShortcutListener(editItemShortcutListener);
        table.addShortcutListener(new ShortcutListener("Edit",
                ShortcutAction.KeyCode.ENTER, null) {
            @Override
            public void handleAction(Object sender, Object target) {
                if (target instanceof Table && editColumns != null
                        && lastSelection.size() == 1) {
                    editColumns.click();
                }
            }
        });

        // Keeps Edit Columns enabled exactly while the inherited lastSelection holds at least one
        // row.
        table.addValueChangeListener(new Property.ValueChangeListener() {

            public void valueChange(Property.ValueChangeEvent event) {
                if (editColumns != null) {
                    editColumns.setEnabled(lastSelection != null
                            && lastSelection.size() > 0);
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
        // Contains a %s placeholder for the edited item's name.
        return "Edit '%s' Transform";
    }
    
    @Override
    public String getNewTitle() {
        return "New Transform";
    }
    
    /**
     * Row identity for the base panel. It matches the bean id property set in fillTable, so both
     * must stay transformId.
     */
    @Override
    protected String getId(TransformTableNodeGroupLink item) {
        return item.getTransformId();
    }

    /**
     * These selection hooks only toggle Edit Columns, with the same null check as every other use
     * of the button.
     */
    @Override
    protected void itemSelected() {
        if (editColumns != null) {
            editColumns.setEnabled(true);
        }
    }

    @Override
    protected void noItemsSelected() {
        if (editColumns != null) {
            editColumns.setEnabled(false);
        }
    }

    /**
     * Builds a TransformColumnsPanel from every selected transform and shows it in a closeable
     * tab. With one selection the tab title carries that transform id. With several it carries the
     * literal text 'multiple transforms', and the panel then edits only the columns the transforms
     * share. Nothing happens while the button is missing or hidden.
     */
    protected void showEditColumnsTab() {
        if (lastSelection != null && editColumns != null && editColumns.isVisible()) {
            List<TransformTableNodeGroupLink> transforms = new ArrayList<TransformTableNodeGroupLink>(
                    lastSelection.size());
            for (BeanItem<TransformTableNodeGroupLink> beanItem : lastSelection) {
                transforms.add((TransformTableNodeGroupLink) beanItem.getBean());
            }
            String id = (lastSelection.size() == 1 ? lastSelection.iterator().next().getBean().getTransformId()
                    : "multiple transforms");
            @SuppressWarnings("hiding")
            TransformColumnsPanel tab = new TransformColumnsPanel(transforms);
            addCloseableTab(controller.getMessage("Transform Columns for '%s'", id), FontAwesome.SITEMAP,
                    tab);
        }
    }

    @Override
    protected void addButtonsLeft(HorizontalLayout buttonLayout) {
        @SuppressWarnings("serial") 
        Button autoCreateButton = new Button(message("Auto Create..."));
        // Each click builds a new AutoCreateWindow, which reads the trigger routers again when it
        // is created and refreshes this panel after applying.
        autoCreateButton.addClickListener(new Button.ClickListener() {
            public void buttonClick(ClickEvent event) {
                AutoCreateWindow window = new AutoCreateWindow(controller, "Auto Create Transforms", "Please select the tables you would like to create transforms for.");
                UI.getCurrent().addWindow(window);
            }
        });
        
        buttonLayout.addComponent(autoCreateButton);
    }

    @SuppressWarnings("serial")
    @Override
    protected void addButtonsMiddle(HorizontalLayout buttonLayout) {
        editColumns = new Button(message("Edit Columns"));
        editColumns.addClickListener(new Button.ClickListener() {
            public void buttonClick(ClickEvent event) {
                showEditColumnsTab();
            }
        });
        
        buttonLayout.addComponent(editColumns);
        noItemsSelected();
    }

    @Override
    protected IForm<TransformTableNodeGroupLink> createForm() {
        return new TransformForm(controller);
    }

    /**
     * Loads the transforms from the transform service into a bean container keyed by transformId,
     * then sorts them ascending, ignoring case. Because beans are keyed by transform id,
     * AutoCreateWindow.refreshTables can test a name against this table with containsId.
     */
    @Override
    protected void fillTable(Table table) {
        ITransformService transformService = controller.getSymmetricEngine().getTransformService();
        BeanContainer<String, TransformService.TransformTableNodeGroupLink> container = new BeanContainer<String, TransformService.TransformTableNodeGroupLink>(
                TransformService.TransformTableNodeGroupLink.class);
        container.setBeanIdProperty("transformId");
        List<TransformService.TransformTableNodeGroupLink> list = transformService.getTransformTables(
                false, false);
        container.addAll(list);
        // The case-insensitive sorter is installed before sort is called, because sort uses
        // whichever sorter is set at that moment.
        container.setItemSorter(new CaseInsensitiveItemSorter());
        container.sort(new Object[] {"transformId"}, new boolean[] {true});
        table.setContainerDataSource(container);
        // Records transformId as the table's sort column, so the header state agrees with the
        // order the container already has.
        table.setSortContainerPropertyId("transformId");

    }

    @Override
    protected void initTableColumns(Table table) {
    }

    @Override
    protected String getKeyColumn() {
        return "transformId";
    }

    /**
     * The quick filter searches transform ids only.
     */
    @Override
    protected String[] getFilterColumns() {
        String[] columns = { "transformId" };
        return columns;
    }

    @Override
    protected Map<String, String> getVisibleTableColumns() {
        // The insertion order of the LinkedHashMap sets the column order. Keys are bean property
        // names of the transform, and values are headers fetched through controller.getMessage.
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

    /**
     * Names, by bean property, the visible columns returned as collapsed. The id, group link,
     * point, source and target table, column policy and order are left shown.
     */
    @Override
    protected List<String> getCollapsedTableColumns() {
        List<String> collapsed = new ArrayList<String>();
        collapsed.add("sourceCatalogName");
        collapsed.add("sourceSchemaName");
        collapsed.add("targetCatalogName");
        collapsed.add("targetSchemaName");
        collapsed.add("updateFirst");
        collapsed.add("deleteAction");
        return collapsed;
    }

    /**
     * Window that offers one row per enabled trigger router on the chosen group link, each row
     * with a checkbox. On Apply it saves one new transform per checked table. Rows are keyed by
     * table name, and the group link and column policy come from the controls built in
     * createCustomComponents. The list is rebuilt whenever the link, the filter text or the
     * show-transforms box changes.
     */
    class AutoCreateWindow extends UIWindow {

        private static final long serialVersionUID = 1L;

        /**
         * Shadows the outer panel's table. Code here that needs the list of transforms uses
         * TransformEditPanel.this.table.
         */
        private Table table;

        private TextField filterField;

        private AbstractSelect linkSelect;

        private OptionGroup policySelect;

        private CheckBox showTransformsBox;

        /**
         * Read once, as a field initializer that runs before the constructor body. Router changes
         * made later are not seen until a new window is opened.
         */
        List<TriggerRouter> triggerRouters = controller.getSymmetricEngine()
                .getTriggerRouterService().getTriggerRouters(false);

        String description;

        /**
         * Builds the layout from top to bottom: description label, link and policy controls,
         * search row, table, then the button bar. refreshTables runs last because it reads
         * linkSelect, showTransformsBox, filterField and table, which must all exist by then.
         */
        @SuppressWarnings("serial")
        public AutoCreateWindow(IUIController controller, String titleKey, String descriptionKey) {
            super(controller, titleKey);
            setWidth(600, Unit.PIXELS);
            VerticalLayout layout = new VerticalLayout();
            layout.setMargin(true);
            layout.setSpacing(true);
            setContent(layout);

            layout.addComponent(new Label(controller.getMessage(descriptionKey)));

            Component aboveTable = createCustomComponents(controller);
            if (aboveTable != null) {
                layout.addComponent(aboveTable);
            }

            HorizontalLayout searchLayout = new HorizontalLayout();
            searchLayout.setWidth(100, Unit.PERCENTAGE);
            searchLayout.setSpacing(true);

            // Unchecked by default, so the first listing hides tables whose name is already the id
            // of a transform.
            showTransformsBox = new CheckBox("Show tables with transforms");
            showTransformsBox.addValueChangeListener(new Property.ValueChangeListener() {

                public void valueChange(Property.ValueChangeEvent event) {
                    refreshTables();
                }
            });
            searchLayout.addComponent(showTransformsBox);

            Label spacer = new Label();
            searchLayout.addComponent(spacer);
            searchLayout.setExpandRatio(spacer, 1.0f);

            filterField = new TextField();
            filterField.addStyleName("inline-icon");
            filterField.setIcon(FontAwesome.SEARCH);
            filterField.setInputPrompt("Filter Tables");
            filterField.setNullRepresentation("");
            filterField.setImmediate(true);
            // Lazy mode with a 200 ms timeout sends the text after typing pauses, so the list is
            // rebuilt once per pause rather than once per key.
            filterField.setTextChangeEventMode(AbstractTextField.TextChangeEventMode.LAZY);
            filterField.setTextChangeTimeout(200);
            filterField.addTextChangeListener(new FieldEvents.TextChangeListener() {

                public void textChange(FieldEvents.TextChangeEvent event) {

                    // The event text is copied into the field's value before refreshing, because
                    // refreshTables reads getValue rather than the event.
                    filterField.setValue(event.getText());
                    refreshTables();
                }
            });

            // Hook for subclasses. Components added by an override land after the spacer and
            // before the filter field, so they sit on the right next to it.
            addSearchExtras(searchLayout);

            searchLayout.addComponent(filterField);
            searchLayout.setComponentAlignment(filterField, Alignment.BOTTOM_RIGHT);
            layout.addComponent(searchLayout);
            layout.setComponentAlignment(searchLayout, Alignment.TOP_LEFT);

            table = UiUtils.createTable();
            table.setWidth(100, Unit.PERCENTAGE);
            table.setHeight(250, Unit.PIXELS);

            // In explicit header mode only the headers set here are shown, so the checkbox column
            // has no header text.
            table.setColumnHeaderMode(Table.ColumnHeaderMode.EXPLICIT);
            // Each row's 'selected' cell holds a CheckBox component, so selection state is read
            // from the component rather than from a Boolean property.
            table.addContainerProperty("selected", CheckBox.class, null);
            table.setColumnWidth("selected", 36);
            table.addContainerProperty("table", String.class, null);
            table.setColumnHeader("table", "Table");
            table.addContainerProperty("catalog", String.class, null);
            table.setColumnHeader("catalog", "Catalog");
            table.addContainerProperty("schema", String.class, null);
            table.setColumnHeader("schema", "Schema");

            layout.addComponent(table);

            layout.setExpandRatio(table, 1.0f);

            HorizontalLayout buttonLayout = new HorizontalLayout();
            buttonLayout.addStyleName("v-window-bottom-toolbar");
            buttonLayout.setSpacing(true);
            buttonLayout.setWidth(100, Unit.PERCENTAGE);
            layout.addComponent(buttonLayout);

            Button selectAllLink = UiUtils.createLinkButton(controller.getMessage("Select All"));
            selectAllLink.addClickListener(new Button.ClickListener() {
                public void buttonClick(ClickEvent event) {
                    // Only enabled checkboxes are changed. getSelectedTables also ignores disabled
                    // ones, so the two must keep the same rule. Select None below follows the same
                    // rule.
                    Collection<Object> itemIds = table.getItemIds();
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

            Button selectNoneLink = UiUtils.createLinkButton(controller.getMessage("Select None"));
            selectNoneLink.addClickListener(new Button.ClickListener() {
                public void buttonClick(ClickEvent event) {
                    Collection<Object> itemIds = table.getItemIds();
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

            spacer = new Label();
            buttonLayout.addComponent(spacer);
            buttonLayout.setExpandRatio(spacer, 1.0f);

            // Escape closes the window without saving anything.
            Button cancelButton = new Button(controller.getMessage("Cancel"),
                    new Button.ClickListener() {
                        public void buttonClick(ClickEvent event) {
                            UI.getCurrent().removeWindow(AutoCreateWindow.this);
                        }
                    });
            cancelButton.setClickShortcut(KeyCode.ESCAPE);
            buttonLayout.addComponent(cancelButton);
            buttonLayout.setComponentAlignment(cancelButton, Alignment.BOTTOM_RIGHT);

            Button applyButton = UiUtils.createPrimaryButton(controller.getMessage("Apply"),
                    new Button.ClickListener() {

                        // The window closes only when applyTables reports success.
                        public void buttonClick(ClickEvent event) {
                            if (applyTables()) {
                                UI.getCurrent().removeWindow(AutoCreateWindow.this);
                            }
                        }
                    });
            buttonLayout.addComponent(applyButton);
            buttonLayout.setComponentAlignment(applyButton, Alignment.BOTTOM_RIGHT);

            refreshTables();

        }

        protected void addSearchExtras(HorizontalLayout searchLayout) {

        }

        /**
         * Clears and rebuilds the rows from the cached trigger routers. A router counts only when
         * it is enabled and its router's group link text equals the selected link's text, so no
         * rows are added while no link is selected. When the show box is unchecked, tables whose
         * name is an item id in the outer transform table are left out. After filling, rows are
         * sorted by table name, ignoring case.
         */
        protected void refreshTables() {
            table.removeAllItems();
            String filter = ((String) filterField.getValue());
            for (TriggerRouter triggerRouter : triggerRouters) {
                if (linkSelect.getValue() != null && triggerRouter.getRouter().getNodeGroupLink().toString()
                        .equals(linkSelect.getValue().toString()) && triggerRouter.isEnabled()) {
                    String tableName = triggerRouter.getTrigger().getSourceTableName();
                    String schema = null;
                    String catalog = null;
                    // The schema comes from the router's target schema when that is not blank.
                    // Otherwise it comes from the trigger's source schema when the router uses the
                    // source catalog and schema, and otherwise it stays null. For example, a blank
                    // target schema with that flag on and source schema 'sales' gives 'sales'.
                    if (StringUtils.isNotBlank(triggerRouter.getRouter().getTargetSchemaName()))
                        schema = triggerRouter.getRouter().getTargetSchemaName();
                    else if (triggerRouter.getRouter().isUseSourceCatalogSchema())
                        schema = triggerRouter.getTrigger().getSourceSchemaName();
                    // The catalog follows the same order as the schema: router target catalog,
                    // then trigger source catalog, then null.
                    if (StringUtils.isNotBlank(triggerRouter.getRouter().getTargetCatalogName()))
                        catalog = triggerRouter.getRouter().getTargetCatalogName();
                    else if (triggerRouter.getRouter().isUseSourceCatalogSchema())
                        catalog = triggerRouter.getTrigger().getSourceCatalogName();

                    // Both branches apply the same filter and differ only in whether an existing
                    // transform with the table's name hides the row. The filter matches when its
                    // text appears, case-sensitively, anywhere in the table name followed by the
                    // catalog and schema.
                    if ((Boolean) showTransformsBox.getValue()) {
                        if (!filter.equals("")) {
                            if (StringUtils.contains(tableName + catalog + schema, filter)) {
                                addTableRow(tableName, catalog, schema);
                            }
                        } else {
                            addTableRow(tableName, catalog, schema);
                        }
                    } else {
                        // The outer table is keyed by transform id, so a table name is compared
                        // here against transform ids. A transform auto-created without a suffix
                        // has an id equal to its table name, so it hides that table.
                        if (!TransformEditPanel.this.table.containsId(tableName)) {
                            if (!filter.equals("")) {
                                if (StringUtils.contains(tableName + catalog + schema, filter)) {
                                    addTableRow(tableName, catalog, schema);
                                }
                            } else {
                                addTableRow(tableName, catalog, schema);
                            }
                        }
                    }
                }
            }
            // The sorter is set according to which in-memory container the table uses. Any other
            // container is left unsorted.
            Container container = table.getContainerDataSource();
            if (container instanceof IndexedContainer) {
                ((IndexedContainer) container).setItemSorter(new CaseInsensitiveItemSorter());
                ((IndexedContainer) container).sort(new Object[] {"table"}, new boolean[] {true});
            } else if (container instanceof AbstractBeanContainer<?, ?>) {
                ((AbstractBeanContainer) container).setItemSorter(new CaseInsensitiveItemSorter());
                ((AbstractBeanContainer<?, ?>) container).sort(new Object[] {"table"},
                        new boolean[] {true});
            }
        }

        /**
         * Adds a row whose item id is the table name and whose first cell is a new unchecked
         * CheckBox. A call with a table name already present adds no row, so two routers for the
         * same table give one row with the first router's catalog and schema.
         */
        protected void addTableRow(String tableName, String catalog, String schema) {
            CheckBox checkBox = new CheckBox();
            table.addItem(new Object[] {checkBox, tableName, catalog, schema}, tableName);
        }

        /**
         * Builds the group link combo box and the column policy option group, and returns them in
         * one vertical layout. The preselected link is the first one whose source node group
         * equals this node's group, and the policy defaults to IMPLIED. Both fields are assigned
         * here, so this must run before refreshTables or applyTables.
         */
        @SuppressWarnings("unchecked")
        protected Component createCustomComponents(IUIController controller) {
            VerticalLayout customComponents = new VerticalLayout();
            customComponents.setSpacing(true);

            linkSelect = UiUtils.createComboBox(message("Group Link"));
            linkSelect.setNullSelectionAllowed(false);
            linkSelect.setImmediate(true);
            linkSelect.setWidth(225, Unit.PIXELS);
            IConfigurationService configurationService = controller.getSymmetricEngine()
                    .getConfigurationService();
            // findIdentity supplies the local node, and its node group chooses the default link.
            List<NodeGroupLink> links = configurationService.getNodeGroupLinks(false);
            INodeService nodeService = controller.getSymmetricEngine().getNodeService();
            Node identity = nodeService.findIdentity();

            String nodeGroupId = identity.getNodeGroupId();
            NodeGroupLink localLink = null;
            for (NodeGroupLink link : links) {
                linkSelect.addItem(link);
                // localLink keeps only the first match, so with several outgoing links the
                // earliest one returned by the service is preselected.
                if (localLink == null && link.getSourceNodeGroupId().equals(nodeGroupId)) {
                    localLink = link;
                }
            }

            // When links exist but none starts at the local group, localLink is still null and the
            // combo box gets no link. refreshTables then lists no rows until a link is chosen.
            if (links.size() > 0) {
                linkSelect.select(localLink);
            }

            // The listener is added after the initial select, so preselecting a link does not
            // trigger refreshTables before the table exists.
            linkSelect.addValueChangeListener(new Property.ValueChangeListener() {
                public void valueChange(Property.ValueChangeEvent event) {
                    refreshTables();
                }

            });
            customComponents.addComponent(linkSelect);

            // IMPLIED and SPECIFIED are the only choices, and applyTables generates column
            // mappings only for SPECIFIED.
            policySelect = new OptionGroup("Column Policy");
            policySelect.addItem(ColumnPolicy.IMPLIED);
            policySelect.addItem(ColumnPolicy.SPECIFIED);
            policySelect.select(ColumnPolicy.IMPLIED);
            policySelect.setNullSelectionAllowed(false);
            customComponents.addComponent(policySelect);

            return customComponents;
        }

        /**
         * Creates and saves one transform per checked table, then refreshes the outer panel and
         * returns true. Each one is an EXTRACT transform on the selected link, whose source and
         * target catalog, schema and table are all taken from the row. Its id comes from
         * newTransformId.
         */
        protected boolean applyTables() {

            ISymmetricEngine engine = controller.getSymmetricEngine();
            ITransformService transformService = engine.getTransformService();

            // List of existing transforms, read once before the loop and used only to choose
            // unused ids.
            List<TransformService.TransformTableNodeGroupLink> existingTransforms = transformService
                    .getTransformTables(false);

            List<String> tables = getSelectedTables();
            for (String tableName : tables) {
                String schemaName = null;
                String catalogName = null;
                Property catalog = table.getItem(tableName).getItemProperty("catalog");
                if (catalog.getValue() != null) {
                    catalogName = catalog.getValue().toString();
                }

                Property schema = table.getItem(tableName).getItemProperty("schema");
                if (schema.getValue() != null) {
                    schemaName = schema.getValue().toString();
                }

                // Looks up the table definition in the platform's cache with the row's catalog and
                // schema. A null result skips column generation, but the transform is still saved.
                org.norsator.db.model.Table dbTable = engine.getSymmetricDialect().getPlatform()
                        .getTableFromCache(catalogName, schemaName, tableName, false);

                TransformService.TransformTableNodeGroupLink transform = new TransformService.TransformTableNodeGroupLink();
                transform.setTransformPoint(TransformPoint.EXTRACT);
                transform.setNodeGroupLink((NodeGroupLink) linkSelect.getValue());
                transform.setTransformId(newTransformId(tableName, existingTransforms));
                transform.setSourceCatalogName(catalogName);
                transform.setSourceSchemaName(schemaName);
                transform.setSourceTableName(tableName);
                transform.setTargetCatalogName(catalogName);
                transform.setTargetSchemaName(schemaName);
                transform.setTargetTableName(tableName);

                ColumnPolicy policyValue = (ColumnPolicy) policySelect.getValue();
                transform.setColumnPolicy(policyValue);

                // With the SPECIFIED policy, every database column becomes a mapping with the same
                // source and target name and the column's primary-key flag, numbered from 0 in the
                // table's column order. For example, columns ID and NAME get orders 0 and 1.
                // IMPLIED transforms are saved without columns.
                if (policyValue == ColumnPolicy.SPECIFIED && dbTable != null) {
                    Column[] cols = dbTable.getColumns();
                    int order = 0;
                    for (Column column : cols) {
                        TransformColumn tCol = new TransformColumn();
                        tCol.setPk(column.isPrimaryKey());
                        tCol.setTransformId(transform.getTransformId());
                        tCol.setSourceColumnName(column.getName());
                        tCol.setTargetColumnName(column.getName());
                        tCol.setTransformOrder(order++);
                        tCol.setLastUpdateBy(controller.getConsoleUser().getUserId());
                        transform.addTransformColumn(tCol);
                    }
                }

                // Both the transform and each generated column record the console user's id as the
                // last updater.
                transform.setLastUpdateBy(controller.getConsoleUser().getUserId());
                transformService.saveTransformTable(transform, true);
            }

            // Reloads the outer transform list, so the new transforms appear and the next
            // auto-create window can hide their tables.
            TransformEditPanel.this.onRefresh();
            return true;

        }

        /**
         * Returns the id unchanged when it is unused; otherwise it appends -0, -1 and so on until
         * an unused id is found. The loop body is empty, and the update clause assigns '-' plus
         * the current i and then increments i. For example, with 'orders' and 'orders-0' taken,
         * the checks run 'orders', 'orders-0', 'orders-1' and return 'orders-1'.
         */
        protected String newTransformId(String id,
                List<TransformService.TransformTableNodeGroupLink> existingTransforms) {
            String suffix = "";
            for (int i = 0; hasExistingTransform(id + suffix, existingTransforms); suffix = "-"
                    + i++)
                ;
            return id + suffix;
        }

        /**
         * Linear scan comparing ids with equals, so matching is case-sensitive.
         */
        protected boolean hasExistingTransform(String id,
                List<TransformService.TransformTableNodeGroupLink> existingTransforms) {
            for (TransformTable transformTable : existingTransforms) {
                if (transformTable.getTransformId().equals(id)) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Returns the item ids, which are table names, of the rows whose checkbox is both checked
         * and enabled, in the table's item order.
         */
        @SuppressWarnings("unchecked")
        public List<String> getSelectedTables() {
            table.commit();
            List<String> selected = new ArrayList<String>();
            Collection<Object> itemIds = table.getItemIds();
            for (Object itemId : itemIds) {
                Item item = table.getItem(itemId);
                CheckBox checkBox = (CheckBox) item.getItemProperty("selected").getValue();
                // Row checkboxes are created unchecked, so their value is false rather than null
                // when read here.
                if (((Boolean) checkBox.getValue()).equals(true) && checkBox.isEnabled()) {
                    selected.add((String) itemId);
                }
            }
            return selected;
        }

    }

    /**
     * Allows delete whenever a selection collection exists, and adds no tooltip text.
     */
    @Override
    protected boolean isDeleteEnabled(StringBuffer tooltip) {
        return lastSelection != null;
    }

    /**
     * Tab that edits the column mappings of one or more transforms at once. The editable table
     * shows only the columns present, by equals, in every selected transform. Each transform's
     * remaining columns are kept in hiddenColumnsByTable and written back unchanged on save. Row
     * order in the container is the mapping order, and it is renumbered from 1 after every add,
     * insert, move or delete.
     */
    class TransformColumnsPanel extends VerticalLayout {

        private static final long serialVersionUID = 1L;

        private Table columnTable;

        /**
         * Columns loaded from the transform service for each selected transform. Its key set is
         * the list of transforms that saveColumns writes to, and a size of one is what enables the
         * column-name combo boxes.
         */
        private Map<TransformService.TransformTableNodeGroupLink, List<TransformColumn>> transformColumnsByTable;

        /**
         * For each transform, the columns not shown in the table. saveColumns puts them ahead of
         * the edited columns so that they survive the save.
         */
        private Map<TransformService.TransformTableNodeGroupLink, List<TransformColumn>> hiddenColumnsByTable;

        private Button deleteButton;

        private Button upButton;

        private Button downButton;

        private BeanItemContainer<TransformColumn> columnContainer;

        private Button cancelButton;

        /**
         * Loads each transform's columns, builds the button bar and the editable table, computes
         * the shared and hidden columns, then adds the shared columns in sorted order and numbers
         * them.
         */
        @SuppressWarnings("serial")
        public TransformColumnsPanel(List<TransformService.TransformTableNodeGroupLink> transformTables) {
            setMargin(true);
            setSpacing(true);
            ITransformService transformService = controller.getSymmetricEngine()
                    .getTransformService();

            transformColumnsByTable = new HashMap<TransformService.TransformTableNodeGroupLink, List<TransformColumn>>(
                    transformTables.size());
            for (TransformTableNodeGroupLink transformTableNodeGroupLink : transformTables) {
                transformColumnsByTable.put(transformTableNodeGroupLink, transformService
                        .getTransformColumnsForTable(transformTableNodeGroupLink.getTransformId()));
            }

            HorizontalLayout topButtonLayout = new HorizontalLayout();
            topButtonLayout.setWidth(100, Unit.PERCENTAGE);
            topButtonLayout.setSpacing(true);
            final Button saveButton = new Button(controller.getMessage("Save"));
            // Ctrl+Enter runs the same click handler as the Save button.
            saveButton.addShortcutListener(new ShortcutListener("Save", KeyCode.ENTER,
                    new int[] {ModifierKey.CTRL}) {
                public void handleAction(Object sender, Object target) {
                    saveButton.click();
                }
            });
            saveButton.addClickListener(new Button.ClickListener() {
                public void buttonClick(ClickEvent event) {
                    // Save removes the tab only when every check in saveColumns passes. Apply
                    // saves the same way and keeps the tab open.
                    if (saveColumns()) {
                        TransformEditPanel.this.removeComponent(TransformColumnsPanel.this);
                    }
                }
            });
            topButtonLayout.addComponent(saveButton);
            Button applyButton = new Button(controller.getMessage("Apply"));
            applyButton.addClickListener(new Button.ClickListener() {
                public void buttonClick(ClickEvent event) {
                    saveColumns();
                }
            });
            topButtonLayout.addComponent(applyButton);
            cancelButton = new Button(controller.getMessage("Cancel"));
            cancelButton.addClickListener(new Button.ClickListener() {
                public void buttonClick(ClickEvent event) {
                    TransformEditPanel.this.removeComponent(TransformColumnsPanel.this);
                }
            });
            topButtonLayout.addComponent(cancelButton);

            Label spacer = new Label();
            topButtonLayout.addComponent(spacer);
            topButtonLayout.setExpandRatio(spacer, 1.0f);

            Button addButton = new Button(message("Add"));
            // Adds a new empty mapping at the end, selects it, scrolls to it and renumbers.
            // Selecting it is what makes the field factory give it editors.
            addButton.addClickListener(new Button.ClickListener() {
                public void buttonClick(ClickEvent event) {
                    TransformColumn column = new TransformColumn();
                    columnTable.addItem(column);
                    columnTable.setValue(column);
                    columnTable.setCurrentPageFirstItemId(column);
                    refreshOrder();
                }
            });
            topButtonLayout.addComponent(addButton);

            Button insertButton = new Button(message("Insert"));
            // Inserts a new mapping right after the selected row, or at the end when nothing is
            // selected. For example, with rows 1 to 3 and row 2 selected, the new row becomes 3
            // and the old row 3 becomes 4 after renumbering.
            insertButton.addClickListener(new Button.ClickListener() {
                public void buttonClick(ClickEvent event) {
                    TransformColumn column = new TransformColumn();
                    if (columnTable.getValue() != null) {
                        columnTable.addItemAfter(columnTable.getValue(), column);
                    } else {
                        columnTable.addItem(column);
                    }
                    columnTable.setValue(column);
                    columnTable.setCurrentPageFirstItemId(column);
                    refreshOrder();
                }
            });
            topButtonLayout.addComponent(insertButton);

            addComponent(topButtonLayout);

            deleteButton = new Button(message("Delete"));
            deleteButton.addClickListener(new Button.ClickListener() {
                // Removes the selected row and selects the row that moved into its place, or the
                // new last row when the deleted row was last. For example, with three rows and the
                // third deleted, index 2 is clamped to 1 and the second row is selected. The
                // remaining rows are then renumbered.
                public void buttonClick(ClickEvent event) {

                    List<TransformColumn> list = columnContainer.getItemIds();
                    TransformColumn selected = (TransformColumn) columnTable.getValue();
                    int index = list.indexOf(selected);
                    columnTable.removeItem(selected);
                    if (list.size() > 0){
                        if(index > columnContainer.getItemIds().size()-1)
                            index = columnContainer.getItemIds().size()-1;
                        columnTable.select(columnContainer.getItemIds().get(index));
                    }
                    refreshOrder();
                    updateButtonStates();
                }
            });
            deleteButton.setEnabled(false);
            topButtonLayout.addComponent(deleteButton);

            upButton = new Button(message("Up"));
            upButton.addClickListener(new Button.ClickListener() {
                
                // Moves the selected row up one place by removing it and adding it again at the
                // previous index. For example, a row at index 3 goes to index 2, and the two rows
                // swap order numbers. The first row does not move.
                public void buttonClick(ClickEvent event) {
                    List<TransformColumn> list = columnContainer.getItemIds();
                    TransformColumn selected = (TransformColumn) columnTable.getValue();
                    int currentIndex = list.indexOf(selected);
                    if( currentIndex > 0){                    
                        columnContainer.removeItem(selected);
                        columnContainer.addItemAt(currentIndex-1, selected);
                    }
                    refreshOrder();
                }
            });
            upButton.setEnabled(false);
            topButtonLayout.addComponent(upButton);

            downButton = new Button(message("Down"));
            downButton.addClickListener(new Button.ClickListener() {
                
                // The reverse of Up: the last row does not move, and any other row is added again
                // one index later.
                public void buttonClick(ClickEvent event) {
                    List<TransformColumn> list = columnContainer.getItemIds();
                    TransformColumn selected = (TransformColumn) columnTable.getValue();
                    int currentIndex = list.indexOf(selected);
                    if( currentIndex < list.size() - 1){
                        columnContainer.removeItem(selected);
                        columnContainer.addItemAt(currentIndex+1, selected);
                    }
                    refreshOrder();
                }
            });
            downButton.setEnabled(false);
            topButtonLayout.addComponent(downButton);

            addComponent(topButtonLayout);

            columnTable = UiUtils.createTable();
            columnTable.setCacheRate(100);
            columnTable.setPageLength(100);
            columnTable.setImmediate(true);
            columnTable.removeStyleName("striped");
            // Editable with sorting turned off, because the container's order is the mapping order
            // and sorting by a header would reorder the mappings.
            columnTable.setEditable(true);
            columnTable.setSortEnabled(false);
            columnTable.addStyleName("components-inside");

            columnContainer = new BeanItemContainer<TransformColumn>(TransformColumn.class);
            columnTable.setContainerDataSource(columnContainer);

            columnTable.setTableFieldFactory(new TransformColumnFieldFactory());
            columnTable.setSelectable(true);
            columnTable.setColumnCollapsingAllowed(true);
            
            // A selection change refreshes the row cache so that the field factory runs again.
            // Only the selected row receives editor fields, so this is what moves the editors to
            // the newly selected row.
            columnTable.addValueChangeListener(new Property.ValueChangeListener() {
                public void valueChange(Property.ValueChangeEvent event) {
                    columnTable.refreshRowCache();
                }
            });
            
            // Clicking the row that is already selected clears the selection, and clicking any
            // other row selects it. The button states then follow the result.
            columnTable.addItemClickListener(new ItemClickEvent.ItemClickListener() {
                public void itemClick(ItemClickEvent event) {
                    if(columnTable.getValue() == null){
                        columnTable.setValue(event.getItemId());
                    } else if (event.getItemId().equals((TransformColumn) columnTable.getValue())){
                        columnTable.setValue(null);
                    } else {
                        columnTable.setValue(event.getItemId());
                    }
                    updateButtonStates();
                }
            });
            
            // The column with an empty id holds an Edit link for each row, which opens
            // TransformExpressionWindow for that row's mapping. Clicking it also toggles the
            // selection the same way a row click does.
            columnTable.addGeneratedColumn("",
                    new Table.ColumnGenerator() {

                        public Object generateCell(Table source, final Object itemId,
                                Object columnId) {

                            ItemButton button = new ItemButton("Edit", itemId);

                            button.setStyleName("link");

                            button.addClickListener(new Button.ClickListener() {
                                public void buttonClick(ClickEvent event) {
                                    TransformColumn transformColumn = columnContainer.getItem(itemId).getBean();
                                    // The window receives the current type and expression as its
                                    // starting values, plus this panel and the table, so that
                                    // Apply can write back into the row.
                                    TransformExpressionWindow transformEditDialog = new TransformExpressionWindow(transformColumn,columnTable.getItemIds(),transformColumn.getTransformType(), transformColumn.getTransformExpression(),TransformColumnsPanel.this, columnTable);

                                    UI.getCurrent().addWindow(transformEditDialog);
                                    // Focus moves to the type list only after the window has been
                                    // added to the UI.
                                    transformEditDialog.focusTypeSelect();
                                    if(columnTable.getValue() == null){
                                        columnTable.setValue(transformColumn);
                                    } else if (transformColumn.equals((TransformColumn) columnTable.getValue())){
                                        columnTable.setValue(null);
                                    } else {
                                        columnTable.setValue(transformColumn);
                                    }
                                    updateButtonStates();
                                }
                            });

                            // add focus listener so a row is selected
                            // when the user clicks the expression button
                            button.addFocusListener(new FieldEvents.FocusListener() {
                                public void focus(FieldEvents.FocusEvent event) {
                                    TransformColumn transformColumn = columnContainer.getItem(itemId).getBean();
                                    if (!transformColumn.equals((TransformColumn)columnTable.getValue())) {
                                        columnTable.setValue(transformColumn);
                                        columnTable.refreshRowCache();
                                    }
                                }
                            });
                            return button;

                        }

                    });

            // Visible columns in display order. The empty string is the generated Edit column,
            // placed between type and expression.
            columnTable.setVisibleColumns(new Object[] { "transformOrder",
                    "pk", "sourceColumnName", "targetColumnName",
                    "includeOn", "transformType", "", "transformExpression" });

            columnTable.setSizeFull();
            columnTable.setColumnHeader("transformOrder", message("Order"));
            columnTable.setColumnHeader("sourceColumnName", message("Source"));
            columnTable.setColumnExpandRatio("sourceColumnName", 1.0f);
            columnTable.setColumnHeader("targetColumnName", message("Target"));
            columnTable.setColumnExpandRatio("targetColumnName", 1.0f);
            columnTable.setColumnHeader("pk", message("PK"));
            columnTable.setColumnWidth("pk", 45);
            columnTable.setColumnHeader("includeOn", message("Transform On"));
            columnTable.setColumnWidth("includeOn", 115);
            columnTable.setColumnHeader("transformType", message("Type"));
            columnTable.setColumnWidth("transformType", 115);
            columnTable.setColumnHeader("transformExpression", message("Expression"));
            columnTable.setColumnWidth("transformExpression", 150);

            // The order column starts collapsed, and users can expand it because column collapsing
            // is allowed.
            columnTable.setColumnCollapsed("transformOrder", true);

            // Intersects the column lists of the selected transforms. The first transform's list
            // is copied, and each later list is applied with retainAll, so a mapping stays only
            // when every transform has an equal one. A null transform or column list empties the
            // result and stops the loop. With one transform, this is simply its full column list.
            List<TransformColumn> visibleColumns = null;
            for (TransformTableNodeGroupLink table : transformTables) {
                if (visibleColumns == null) {
                    if (table != null && transformColumnsByTable.get(table) != null) {
                        visibleColumns = new ArrayList<TransformColumn>(
                                transformColumnsByTable.get(table));
                    } else {
                        visibleColumns = new ArrayList<TransformColumn>();
                        break;
                    }
                } else {
                    if (table != null && table.getTransformColumns() != null) {
                        visibleColumns.retainAll(transformColumnsByTable.get(table));
                    } else {
                        visibleColumns.clear();
                        break;
                    }
                }
            }

            // For each transform, its own column list minus the shared columns. With one transform
            // this is empty, and with no shared columns it is the whole list.
            hiddenColumnsByTable = new HashMap<TransformTableNodeGroupLink, List<TransformColumn>>();
            for (TransformTableNodeGroupLink table : transformTables) {
                List<TransformColumn> hiddenColumns = new ArrayList<TransformColumn>();
                if (table != null && table.getTransformColumns() != null) {
                    hiddenColumns.addAll(table.getTransformColumns());
                }
                hiddenColumns.removeAll(visibleColumns);
                hiddenColumnsByTable.put(table, hiddenColumns);
            }

            // The shared columns are sorted by TransformColumn's natural ordering before they are
            // added, and refreshOrder then numbers them 1, 2, 3 in that order.
            Collections.sort(visibleColumns);
            for (TransformColumn transformColumn : visibleColumns) {
                columnTable.addItem(transformColumn);
            }

            addComponent(columnTable);
            setExpandRatio(columnTable, 1.0f);
            
            refreshOrder();
        }
        
        /**
         * Writes 1-based positions into transformOrder in container order, then refreshes the
         * table so the order cells show them. Every operation that changes row order calls this,
         * so the saved order matches what is displayed.
         */
        protected void refreshOrder(){
            List<TransformColumn> list = columnContainer.getItemIds();
            int index = 1;
            for (TransformColumn transformColumn : list) {
                transformColumn.setTransformOrder(index++);
             }
            columnTable.refreshRowCache();
        }
        
        /**
         * Delete, Up and Down are enabled together exactly when a row is selected. The ends of the
         * list are handled inside the Up and Down handlers rather than by disabling the buttons.
         */
        protected void updateButtonStates(){
            if(columnTable.getValue() != null){
                deleteButton.setEnabled(true);
                upButton.setEnabled(true);
                downButton.setEnabled(true);
            } else {
                deleteButton.setEnabled(false);
                upButton.setEnabled(false);
                downButton.setEnabled(false);
            }
        }

        /**
         * Supplies editor fields only for the selected row; for any other row createField returns
         * null, so those rows have no editor. Several properties get custom fields, and any other
         * property falls back to the default factory.
         */
        class TransformColumnFieldFactory extends DefaultFieldFactory {

            private static final long serialVersionUID = -1L;

            @Override
            public Field<?> createField(Container container, Object itemId, Object propertyId,
                    Component uiContext) {

                Field<?> field = null;
                ISymmetricDialect dbDialect = controller.getSymmetricEngine().getSymmetricDialect();

                TransformColumn transformColumn = (TransformColumn) itemId;
                // This comparison with the table's value is what limits editors to the selected
                // row.
                if (transformColumn.equals(columnTable.getValue())){
                    String originalTargetColumn = transformColumn.getTargetColumnName();
                    String originalSourceColumn = transformColumn.getSourceColumnName();
                    if (propertyId.equals("sourceColumnName")) {

                        org.norsator.db.model.Table sourceTable = null;
                        // Source column suggestions are offered only when exactly one transform is
                        // being edited. A failed lookup is ignored and leaves sourceTable null,
                        // which falls through to the default field further down.
                        if (transformColumnsByTable.size() == 1) {
                            TransformTable table = transformColumnsByTable.keySet().iterator().next();
                            try {
                                sourceTable = dbDialect.getPlatform().getTableFromCache(
                                        table.getSourceCatalogName(), table.getSourceSchemaName(),
                                        table.getSourceTableName(), false);
                            } catch (Exception ex) {
                            }
                        }

                        if (sourceTable != null) {
                            final ComboBox select = new ComboBox();
                            select.setImmediate(true);
                            select.setWidth(100, Unit.PERCENTAGE);
                            select.addFocusListener(createFocusListener(itemId));
                            // The source column may be cleared, and a typed name that is not in
                            // the list is added as a new item and selected.
                            select.setNullSelectionAllowed(true);
                            select.setNewItemsAllowed(true);
                            select.setNewItemHandler(new AbstractSelect.NewItemHandler() {
                                @Override
                                public void addNewItem(String newItemCaption) {
                                    select.addItem(newItemCaption);
                                    select.setValue(newItemCaption);
                                }
                            });
                            Column[] columns = sourceTable.getColumns();
                            for (Column column : columns) {
                                select.addItem(column.getName());
                            }
                            // The current value is added to the choices, so a name missing from
                            // the database table still shows as selected.
                            if (originalSourceColumn != null) {
                                select.addItem(originalSourceColumn);
                            }
                            select.focus();
                            field = select;
                        }

                    } else if (propertyId.equals("targetColumnName")) {

                        org.norsator.db.model.Table targetTable = null;
                        if (transformColumnsByTable.size() == 1) {
                            TransformTable table = transformColumnsByTable.keySet().iterator().next();
                            try {
                                targetTable = dbDialect.getPlatform().getTableFromCache(
                                        table.getTargetCatalogName(), table.getTargetSchemaName(),
                                        table.getTargetTableName(), false);
                            } catch (Exception ex) {
                            }
                        }

                        // Target choices come from the target table, and here a null choice is not
                        // allowed. When no table is found, a text field from the default factory
                        // is used instead, and in both cases the field is marked required.
                        if (targetTable != null) {

                            final ComboBox select = new ComboBox();
                            select.setImmediate(true);
                            select.setWidth(100, Unit.PERCENTAGE);
                            select.setNullSelectionAllowed(false);
                            select.setNewItemsAllowed(true);
                            select.setNewItemHandler(new AbstractSelect.NewItemHandler() {
                                @Override
                                public void addNewItem(String newItemCaption) {
                                    select.addItem(newItemCaption);
                                    select.setValue(newItemCaption);
                                }
                            });
                            Column[] columns = targetTable.getColumns();
                            for (Column column : columns) {
                                select.addItem(column.getName());
                            }
                            if (originalTargetColumn != null) {
                                select.addItem(originalTargetColumn);
                            }
                            select.addFocusListener(createFocusListener(itemId));
                            field = select;
                        } else {
                            field = super.createField(container, itemId, propertyId, uiContext);
                            field.setWidth(100, Unit.PERCENTAGE);
                            if (field instanceof TextField) {
                                TextField tf = (TextField) field;
                                // The required message is built from the caption given by the
                                // default factory.
                                tf.setRequiredError(String.format("%s is required.", tf.getCaption()));
                                tf.setImmediate(true);
                                tf.setNullRepresentation("");
                                // Validation markers are hidden, and a blank target is reported by
                                // saveColumns instead.
                                tf.setValidationVisible(false);
                                tf.addFocusListener(createFocusListener(itemId));
                            }
                        }
                        field.setRequired(true);
                    } else if (propertyId.equals("includeOn")) {
                        // Offers every IncludeOnType value and preselects ALL.
                        ComboBox select = new ComboBox();
                        select.setNullSelectionAllowed(false);
                        select.setWidth(100, Unit.PERCENTAGE);
                        TransformColumn.IncludeOnType[] types = TransformColumn.IncludeOnType.values();
                        for (TransformColumn.IncludeOnType includeOnType : types) {
                            select.addItem(includeOnType);
                        }
                        select.select(TransformColumn.IncludeOnType.ALL);
                        select.addFocusListener(createFocusListener(itemId));
                        field = select;
                    } else if (propertyId.equals("transformType")) {
                        // Type choices come from the transform service's registered column
                        // transforms, sorted by the TreeSet. The row's current type is added when
                        // it is not registered, so it still displays, and new types can also be
                        // typed in.
                        final ComboBox typeSelect = new ComboBox();
                        typeSelect.setWidth(100, Unit.PERCENTAGE);
                        typeSelect.setNullSelectionAllowed(false);
                        typeSelect.setNewItemsAllowed(true);
                        typeSelect.setNewItemHandler(new AbstractSelect.NewItemHandler() {
                            @Override
                            public void addNewItem(String newItemCaption) {
                                typeSelect.addItem(newItemCaption);
                                typeSelect.setValue(newItemCaption);
                            }
                        });
                        typeSelect.setImmediate(true);
                        typeSelect.addFocusListener(createFocusListener(itemId));
                        Set<String> unorderedtypes = controller.getSymmetricEngine()
                                .getTransformService().getColumnTransforms().keySet();
                        Set<String> types = new TreeSet<String>();
                        types.addAll(unorderedtypes);
                        if (!types.contains(transformColumn.getTransformType())) {
                            types.add(transformColumn.getTransformType());
                        }
                        for (String type : types) {
                            typeSelect.addItem(type);
                        }
                        field = typeSelect;
                    } else if (propertyId.equals("transformExpression")) {
                        // A one-row text area 30 pixels high keeps the row short. Longer
                        // expressions are edited in TransformExpressionWindow.
                        TextArea textField = new TextArea();
                        textField.setRows(1);
                        textField.setHeight(30, Unit.PIXELS);
                        textField.setWidth(100, Unit.PERCENTAGE);
                        textField.setNullRepresentation("");
                        textField.addFocusListener(createFocusListener(itemId));
                        field = textField;
                    } else if (propertyId.equals("transformOrder")) {
                        
                        // The order is shown read-only because refreshOrder owns it. The default
                        // factory's field for this property is cast to TextField.
                        TextField textField =  (TextField) super.createField(container, itemId, propertyId, uiContext);
                        
                        textField.setNullRepresentation("");
                        textField.addStyleName("align-center");
                        textField.setWidth(40, Unit.PIXELS);
                        textField.setReadOnly(true);
                        textField.addFocusListener(createFocusListener(itemId));
                        field = textField;
                        
                    }

                    // Any other property of the selected row, such as pk or a source column with
                    // no known table, gets the default field. A checkbox's caption is cleared so
                    // that it fits the cell.
                    if (field == null) {
                        field = super.createField(container, itemId, propertyId, uiContext);
                        field.setWidth(100, Unit.PERCENTAGE);
                        if (field instanceof TextField) {
                            TextField textField = ((TextField) field);
                            textField.setNullRepresentation("");
                            textField.addFocusListener(createFocusListener(itemId));
                        } else if (field instanceof CheckBox) {
                            CheckBox box = ((CheckBox) field);
                            box.addFocusListener(createFocusListener(itemId));
                            box.setCaption("");
                        }
                    }
                }
                return field;
            }
        }

        /**
         * Focusing any editor selects its row, so tabbing from row to row keeps the selection and
         * the Delete, Up and Down buttons in step.
         */
        protected FieldEvents.FocusListener createFocusListener(final Object itemId) {
            return new FieldEvents.FocusListener() {
                public void focus(FieldEvents.FocusEvent event) {
                    columnTable.setValue(itemId);
                    updateButtonStates();
                }
            };
        }

        /**
         * Validates the displayed mappings and, when every check passes, saves them into each
         * transform being edited and returns true. On the first failure it shows a notification,
         * for two of the checks selects the offending row, and returns false without saving
         * anything.
         */
        protected boolean saveColumns() {
            @SuppressWarnings("unchecked")
            Collection<TransformColumn> transformColumns = (Collection<TransformColumn>) columnTable
                    .getItemIds();

            {
                // Primary-key check: each transform with the SPECIFIED policy needs at least one
                // pk among the displayed columns plus its own hidden columns. IMPLIED transforms
                // are not checked.
                for (TransformTableNodeGroupLink table : transformColumnsByTable.keySet()) {
                    if (table.getColumnPolicy() == ColumnPolicy.SPECIFIED) {
                        boolean foundPk = false;
                        List<TransformColumn> columnsToSave = new ArrayList<TransformColumn>(
                                transformColumns);
                        columnsToSave.addAll(hiddenColumnsByTable.get(table));
                        for (TransformColumn transformColumn : columnsToSave) {
                            if (transformColumn.isPk()) {
                                foundPk = true;
                                break;
                            }
                        }
                        if (!foundPk) {
                            UiUtils.notify(
                                    "Transform %s must have at least one primary key column",
                                    table.getTransformId(), Notification.Type.WARNING_MESSAGE);
                            return false;
                        }
                    }
                }
            }

            {
                // Blank-target check in row order. The first row with a blank target is scrolled
                // to and selected.
                for (TransformColumn transformColumn : transformColumns) {
                    if (StringUtils.isBlank(transformColumn.getTargetColumnName())) {
                        UiUtils.notify(
                                "The target column cannot be blank. Please fix and try again.",
                                Notification.Type.WARNING_MESSAGE);
                        columnTable.setCurrentPageFirstItemId(transformColumn);
                        columnTable.setValue(transformColumn);
                        return false;
                    }
                }
            }

            {
                // Uniqueness check on target name plus includeOn. For example, two rows that both
                // map to ID with Transform On set to ALL produce the key 'ID:ALL' twice, and the
                // second add fails. Rows are visited through a HashSet, so which duplicate gets
                // selected does not depend on row order.
                Set<String> uniqueSet = new HashSet<String>();
                Set<TransformColumn> transformColumnSet = new HashSet<TransformColumn>(transformColumns);
                Iterator<TransformColumn> iterator = transformColumnSet.iterator();
               
                while (iterator.hasNext()) {
                    TransformColumn transformColumn = iterator.next();
                    String unique = transformColumn.getTargetColumnName() + ":"
                            + transformColumn.getIncludeOn().name();
                    if (uniqueSet.add(unique) == false) {
                        UiUtils.notify("Target and Transform On must be unique for each Column",
                                Notification.Type.HUMANIZED_MESSAGE);
                        columnTable.setCurrentPageFirstItemId(transformColumn);
                        columnTable.setValue(transformColumn);
                        return false;
                    }
                    
                }
            }

            ITransformService transformService = controller.getSymmetricEngine()
                    .getTransformService();
            // Each transform gets its own clones of the displayed mappings, stamped with its
            // transform id. With one shared set of objects, every transform would end up holding
            // the last transform's id. Hidden columns go first, then the clones, and the whole
            // list replaces the transform's columns before saving.
            for (TransformTableNodeGroupLink table : transformColumnsByTable.keySet()) {
                List<TransformColumn> columnsToSave = new ArrayList<TransformColumn>();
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

    }

    /**
     * Modal window for one mapping's transform type and expression. A type list on the left
     * rebuilds the right-hand area for the chosen type and reassigns the shared editor fields.
     * Apply reads whichever of those fields belongs to the selected type and writes the type and
     * expression into the row of the columns panel's table.
     */
    class TransformExpressionWindow extends Window {

        private static final long serialVersionUID = 1L;

        /**
         * The component fields below are shared between the type-change listener, which creates
         * them, and the Apply handler, which reads them. Each holds the component built for the
         * type selected most recently.
         */
        private AceEditor expressionEditor;

        private ListSelect optionList;

        private ComboBox clarionTimeColumn;

        private Button applyButton;

        private Button validateButton;

        private Label helpLabel;

        private TextField firstValueField;

        private TextField secondValueField;

        private CheckBox changesOnlyBox;

        private CheckBox ignoreNullsBox;

        private ListSelect transformTypeSelect;

        public TransformExpressionWindow(final TransformColumn transformColumn, Collection<TransformColumn> transformColumns, String transformType, String transformExpression, final TransformColumnsPanel editColumnsWindow, final Table columnTable) {
            setCaption(controller.getMessage("Edit '%s' Transform", transformColumn.getTargetColumnName()));
            setClosable(true);
            setModal(true);
            // Sized from the browser window: for example, a window 900 pixels high and 1600 wide
            // gives a dialog 800 pixels high and 1200 wide. The size is taken once, when the
            // window is built.
            setHeight(Page.getCurrent().getBrowserWindowHeight() - 100, Unit.PIXELS);
            setWidth(Page.getCurrent().getBrowserWindowWidth() - 400, Unit.PIXELS); 

            final VerticalLayout verticalLayout = new VerticalLayout();
            verticalLayout.setSpacing(true);
            verticalLayout.setMargin(true);
            verticalLayout.setSizeFull(); 
            setContent(verticalLayout);
            final HorizontalSplitPanel layout = new HorizontalSplitPanel();
            // The type list gets a fixed 150-pixel left pane, and the expression area fills the
            // rest.
            layout.setSplitPosition(150, Unit.PIXELS);
            layout.setSizeFull();
            
            final VerticalLayout expressionLayout = new VerticalLayout();
            expressionLayout.setSpacing(true);
            expressionLayout.setMargin(new MarginInfo(false, false, false, true));
            expressionLayout.setSizeFull();
            verticalLayout.addComponent(layout);
            verticalLayout.setExpandRatio(layout, 1.0f);
            
            transformTypeSelect = new ListSelect("Transform Type");
            transformTypeSelect.setSizeFull();
            transformTypeSelect.setNullSelectionAllowed(false);
            
            // The type list holds the registered column transforms in sorted order. Unlike the
            // field factory's combo box, it does not add an unregistered current type.
            Set<String> unorderedtypes = controller.getSymmetricEngine().getTransformService().getColumnTransforms().keySet();
            Set<String> types = new TreeSet<String>();
            types.addAll(unorderedtypes);
            for(String type : types){
                transformTypeSelect.addItem(type);
            }
            // Runs on every type selection, including the initial select at the end of the
            // constructor. It empties the expression area, hides Validate, then rebuilds the area
            // for the chosen type. Each editor starts from the expression passed to the
            // constructor, so switching types drops edits typed under another type. Types without
            // a branch show an empty area.
            transformTypeSelect.addValueChangeListener(new Property.ValueChangeListener() {
                
                @Override
                public void valueChange(Property.ValueChangeEvent event) {
                    expressionLayout.removeAllComponents();   
                    // validateButton must already exist here, which is why the constructor selects
                    // the initial type only after creating it.
                    validateButton.setVisible(false);
                    // The area is taken out of the split panel here and added back at the end of
                    // the listener.
                    layout.removeComponent(expressionLayout);
                    if (transformTypeSelect.getValue().equals("const")){
                        helpLabel = new Label("Constant Transform ('const'): This transformation type allows you to map a constant value to the given target column. The constant itself is placed in transform_expression.");
                        expressionLayout.addComponent(helpLabel);
                        
                        expressionEditor = UiUtils.createAceEditor();
                        expressionEditor.setSizeFull();
                        expressionEditor.setCaption("Expression");
                        expressionEditor.setValue(transformExpression);
                        expressionLayout.addComponent(expressionEditor);
                        expressionLayout.setExpandRatio(expressionEditor, 1.0f);
                       
                    } else if (transformTypeSelect.getValue().equals("bsh")){
                        helpLabel =  new Label("BeanShell Script Transform ('bsh'): This transformation allows you to provide a BeanShell script in transform_expression and executes the script at the time of transformation.");
                        expressionLayout.addComponent(helpLabel);
                        
                        expressionEditor = UiUtils.createAceEditor();
                        expressionEditor.setMode(AceMode.java);
                        expressionEditor.setSizeFull();
                        expressionEditor.setCaption("Expression");
                        expressionEditor.setValue(transformExpression);
                        expressionLayout.addComponent(expressionEditor);
                        expressionLayout.setExpandRatio(expressionEditor, 1.0f);
                        // Validate is shown only for this type, because validateScript parses
                        // BeanShell syntax.
                        validateButton.setVisible(true);
                        
                    } else if (transformTypeSelect.getValue().equals("java")){
                        helpLabel =  new Label("Java Transform ('java'): Use Java code in the transform expression that is included in the transform method of a class that extends JavaColumnTransform. The class is compiled whenever the transform expression changes and kept in memory for runtime. The code must return a String for the new value of the column being mapped.");
                        expressionLayout.addComponent(helpLabel);
                        
                        expressionEditor = UiUtils.createAceEditor();
                        expressionEditor.setMode(AceMode.java);
                        expressionEditor.setSizeFull();
                        expressionEditor.setCaption("Expression");
                        expressionEditor.setValue(transformExpression);
                        expressionLayout.addComponent(expressionEditor);
                        expressionLayout.setExpandRatio(expressionEditor, 1.0f);
                        
                    } else if (transformTypeSelect.getValue().equals("variable")){
                        helpLabel = new Label("Variable Transform ('variable'): This transformation type allows you to map a built-in dynamic variable to the given target column. The variable name is placed in transform_expression.");
                        expressionLayout.addComponent(helpLabel);
                        
                        // The stored expression is preselected when it is one of the variable
                        // options; otherwise the first option is.
                        optionList = new ListSelect("Enter Variable Value");
                        optionList.setNullSelectionAllowed(false);
                        optionList.setSizeFull();
                        String[] options = VariableColumnTransform.getOptions();
                        for(String string : options){
                           optionList.addItem(string);
                           if(transformExpression != null && transformExpression.equals(string)){
                               optionList.select(string);
                           }
                        }
                        if (optionList.getValue() == null){
                            optionList.select(options[0]);
                        }
                        expressionLayout.addComponent(optionList);
                        expressionLayout.setExpandRatio(optionList, 1.0f);
                        
                    } else if (transformTypeSelect.getValue().equals("substr")){
                        helpLabel = new Label("Substring Transform ('substr'): This transformation computes a substring of the source column data and uses the substring as the target column value. The transform_expression can be a single integer ( n , the beginning index), or a pair of comma-separated integers ( n,m - the beginning and ending index). The transform behaves as the Java substring function would using the specified values in transform_expression.");
                        expressionLayout.addComponent(helpLabel);
                        
                        VerticalLayout fieldLayout = new VerticalLayout();
                        fieldLayout.setSpacing(true);
                        firstValueField = new TextField("Begin Index");
                        fieldLayout.addComponent(firstValueField);
                        secondValueField = new TextField("End Index"); 
                        // The expression is split at its first comma into the begin and end
                        // fields. For example, "2,5" fills 2 and 5. An expression without a comma
                        // fills only the begin field.
                        if(transformExpression != null && transformExpression.contains(",")){
                            firstValueField.setValue(transformExpression.substring(0,transformExpression.indexOf(",")));
                            secondValueField.setValue(transformExpression.substring(transformExpression.indexOf(",")+1));
                        } else if (transformExpression != null) {
                            firstValueField.setValue(transformExpression);
                        }
                        fieldLayout.addComponent(secondValueField);
                        
                        expressionLayout.addComponent(fieldLayout);
                        expressionLayout.setExpandRatio(fieldLayout, 1.0f);
                        
                    } else if (transformTypeSelect.getValue().equals("left")){
                        helpLabel = new Label("The Left Transform ('left') returns the first N characters");
                        expressionLayout.addComponent(helpLabel);
                        
                        VerticalLayout fieldLayout = new VerticalLayout();
                        fieldLayout.setSpacing(true);
                        firstValueField = new TextField("Number of Characters");
                        // Null shows as empty, so a mapping without an expression opens with an
                        // empty count.
                        firstValueField.setNullRepresentation("");
                        fieldLayout.addComponent(firstValueField);
                        firstValueField.setValue(transformExpression);
                        
                        expressionLayout.addComponent(fieldLayout);
                        expressionLayout.setExpandRatio(fieldLayout, 1.0f);
                        
                    } else if (transformTypeSelect.getValue().equals("trim")){
                        helpLabel = new Label("The Trim Transform ('trim') removes whitespace at the start and end of a string");
                        expressionLayout.addComponent(helpLabel);
                        
                    } else if (transformTypeSelect.getValue().equals("bleft")){
                        helpLabel = new Label("The Binary Left Transform ('bleft') returns characters that are part of the first N bytes");
                        expressionLayout.addComponent(helpLabel);
                        
                        VerticalLayout fieldLayout = new VerticalLayout();
                        fieldLayout.setSpacing(true);
                        firstValueField = new TextField("Number of Bytes");
                        firstValueField.setNullRepresentation("");
                        fieldLayout.addComponent(firstValueField);
                        firstValueField.setValue(transformExpression);
                        
                        expressionLayout.addComponent(fieldLayout);
                        expressionLayout.setExpandRatio(fieldLayout, 1.0f);
                        
                    } else if (transformTypeSelect.getValue().equals("multiply")){
                        helpLabel = new Label("Multiplier Transform ('multiply'): This transformation allows for the creation of multiple rows in the target table based on the transform_expression. This transform type can only be used on a primary key column. The transform_expression is a SQL statement that returns the list to be used to create the multiple targets.");
                        expressionLayout.addComponent(helpLabel);
                        
                        expressionEditor = UiUtils.createAceEditor();
                        expressionEditor.setSizeFull();
                        expressionEditor.setCaption("Expression");
                        expressionEditor.setValue(transformExpression);
                        expressionLayout.addComponent(expressionEditor);
                        expressionLayout.setExpandRatio(expressionEditor, 1.0f);

                    } else if (transformTypeSelect.getValue().equals("lookup")){
                        helpLabel = new Label("Lookup Transform ('lookup'): This transformation determines the target column value by using a query, contained in transform_expression to lookup the value in another table. The query must return a single row, and the first column of the query is used as the value. Your query references source column names by prefixing with a colon (e.g., :MY_COLUMN).  If the transform is an EXTRACT transform you can reference the source catalog using the $(sourceCatalogName) token or the source schema using the $(sourceSchemaName) token.");
                        expressionLayout.addComponent(helpLabel);
                        
                        expressionEditor = UiUtils.createAceEditor();
                        expressionEditor.setMode(AceMode.sql);
                        expressionEditor.setSizeFull();
                        expressionEditor.setCaption("Expression");
                        expressionEditor.setValue(transformExpression);
                        expressionLayout.addComponent(expressionEditor);
                        expressionLayout.setExpandRatio(expressionEditor, 1.0f);
                        
                    } else if (transformTypeSelect.getValue().equals("clarionDateTime")){
                        helpLabel = new Label("Clarion Date Time ('clarionDateTime'): Convert a Clarion date with optional time into a timestamp. Clarion dates are stored as the number of days since December 28, 1800, while Clarion times are stored as hundredths of a second since midnight, plus one. Use a source column of the Clarion date and a target column of the timestamp.");
                        expressionLayout.addComponent(helpLabel);
                        
                        // The optional time column accepts typed names as well as the suggested
                        // ones.
                        clarionTimeColumn = new ComboBox("Optional source column that contains the time");
                        clarionTimeColumn.setNullSelectionAllowed(true);
                        clarionTimeColumn.setNewItemsAllowed(true);
                        
                        // Draw suggested list from db columns from the extract side only
                        Iterator<TransformTableNodeGroupLink> iterator = editColumnsWindow.transformColumnsByTable.keySet().iterator();
                        // Only the first transform in the panel's map supplies columns, read from
                        // its source table in the platform cache. When that table is not cached,
                        // no suggestions appear and the stored value is not preselected.
                        if (iterator.hasNext()){
                            TransformTableNodeGroupLink transform = iterator.next();
                            org.norsator.db.model.Table table = controller.getSymmetricEngine().getDatabasePlatform().getTableFromCache(transform.getSourceCatalogName(),transform.getSourceSchemaName(), transform.getSourceTableName(), false);
                            if (table != null){
                                boolean found = false;
                                for(Column column : table.getColumns()){
                                    clarionTimeColumn.addItem(column.getName());
                                    if (transformExpression != null && transformExpression.equals(column.getName())){
                                        clarionTimeColumn.select(column.getName());
                                        found = true;
                                     }
                                }
                                // A stored column name that is not in the table is added so that
                                // it still shows as selected.
                                if (!found && transformExpression != null ){
                                    clarionTimeColumn.addItem(transformExpression); 
                                    clarionTimeColumn.select(transformExpression);
                                }
                            }
                        }
                        expressionLayout.addComponent(clarionTimeColumn);
                        Label spacer = new Label();
                        expressionLayout.addComponent(spacer);
                        expressionLayout.setExpandRatio(spacer, 1.0f);

                    } else if (transformTypeSelect.getValue().equals("columnsToRowsKey")){
                        helpLabel = new Label("Columns To Rows ('columnsToRowsKey'): Convert column values from a single source row "
                                + "into a row per column value at the target. Two column mappings are needed to complete the work: "
                                + "use \"columnsToRowsKey\" to map which source column is used, and use \"columnsToRowsValue\" to map "
                                + "the value. The \"columnsToRowsKey\" mapping requires an expression in the format of \"column1=key1,column2=key2\" to list "
                                + "the source column names and which key value is stored in the target column.");
                        expressionLayout.addComponent(helpLabel);
                        
                        expressionEditor = UiUtils.createAceEditor();
                        expressionEditor.setSizeFull();
                        expressionEditor.setCaption("Expression");
                        expressionEditor.setValue(transformExpression);
                        expressionLayout.addComponent(expressionEditor);
                        expressionLayout.setExpandRatio(expressionEditor, 1.0f);


                    } else if (transformTypeSelect.getValue().equals("columnsToRowsValue")){
                        helpLabel = new Label("Columns To Rows ('columnsToRowsValue'): Convert column values from a single source row "
                                + "into a row per column value at the target. Two column mappings are needed to complete the work: "
                                + "use \"columnsToRowsKey\" to map which source column is used, "
                                + "and use \"columnsToRowsValue\" to map the value. The \"columnsToRowsValue\" mapping sets the column's "
                                + "value at the target and allows an optional expression: "
                                + "\"changesOnly=true\" to convert only rows when the old and new values have changed; "
                                + "\"ignoreNulls=true\" to convert only rows that are not null.");
                        expressionLayout.addComponent(helpLabel);
                        
                        VerticalLayout checkBoxLayout = new  VerticalLayout();
                        checkBoxLayout.setSpacing(true);
                        changesOnlyBox = new CheckBox("Changes Only");
                        changesOnlyBox.setSizeFull();
                        ignoreNullsBox = new CheckBox("Ignore Nulls");
                        ignoreNullsBox.setSizeFull();
                        // The check boxes are set from the stored text. With a comma, changesOnly
                        // is judged by the text before the first comma and ignoreNulls by the text
                        // after it; without a comma, the whole text is searched for 'true'. For
                        // example, 'changesOnly=true,ignoreNulls=false' checks only Changes Only,
                        // and 'ignoreNulls=true' checks only Ignore Nulls.
                        if(transformExpression != null){
                            if(transformExpression.contains("changesOnly")){
                                if(transformExpression.contains(",")){
                                    if(transformExpression.substring(0,transformExpression.indexOf(",")).contains("true")){
                                        changesOnlyBox.setValue(true);
                                    } else { changesOnlyBox.setValue(false);}
                                } else if(transformExpression.contains("true")){
                                    changesOnlyBox.setValue(true);
                                } else { changesOnlyBox.setValue(false);}
                            }
                            if(transformExpression.contains("ignoreNulls")){
                               if(transformExpression.contains(",")){
                                    if(transformExpression.substring(transformExpression.indexOf(",")+1).contains("true")){
                                        ignoreNullsBox.setValue(true);
                                    } else { ignoreNullsBox.setValue(false);}
                                } else if(transformExpression.contains("true")){
                                    ignoreNullsBox.setValue(true);
                                } else { ignoreNullsBox.setValue(false);}
                            }      
                            
                        }
                        checkBoxLayout.addComponent(changesOnlyBox);
                        checkBoxLayout.addComponent(ignoreNullsBox);
                        expressionLayout.addComponent(checkBoxLayout);
                        expressionLayout.setExpandRatio(checkBoxLayout, 1.0f);
                        
                        
                    } else if (transformTypeSelect.getValue().equals("parameter")){
                        // Lists all engine parameter names in sorted order. The stored name is
                        // preselected when present; otherwise the first key of the unsorted key
                        // set is.
                        optionList = new ListSelect("Parameters");
                        optionList.setSizeFull();
                        TypedProperties parameters = controller.getSymmetricEngine().getParameterService().getAllParameters();
                        List parameterList = new ArrayList(parameters.keySet()); 
                        Collections.sort(parameterList);
                        for (Object o: parameterList) {
                            optionList.addItem(o.toString());
                               if(transformExpression != null && transformExpression.equals(o.toString())){
                                   optionList.select(o.toString());
                                }
                         }
                        if (optionList.getValue() == null){
                            optionList.select(parameters.keySet().iterator().next());
                        }
                        
                        expressionLayout.addComponent(optionList);
                        
                    } else if (transformTypeSelect.getValue().equals("math")){
                        helpLabel = new Label("Mathematical Transform ('math'): This transformation allows you to perform mathematical equations in the transform expression."); 
                        expressionLayout.addComponent(helpLabel);
                        
                        expressionEditor = UiUtils.createAceEditor();
                        expressionEditor.setSizeFull();
                        expressionEditor.setCaption("Expression");
                        expressionEditor.setValue(transformExpression);
                        expressionLayout.addComponent(expressionEditor);
                        expressionLayout.setExpandRatio(expressionEditor, 1.0f);

                    } else if (transformTypeSelect.getValue().equals("valueMap")){
                        helpLabel = new Label("Value Map Transform ('valueMap'): This transformation allows for simple value substitutions through use of the transform expression. The transform expresion should consist of a space separated list of value pairs of the format sourceValue=TargetValue."); 
                        expressionLayout.addComponent(helpLabel);
                        
                        expressionEditor = UiUtils.createAceEditor();
                        expressionEditor.setSizeFull();
                        expressionEditor.setCaption("Expression");
                        expressionEditor.setValue(transformExpression);
                        expressionLayout.addComponent(expressionEditor);
                        expressionLayout.setExpandRatio(expressionEditor, 1.0f);
                        
                    } else if (transformTypeSelect.getValue().equals("additive")){
                        helpLabel = new Label("Additive Transform ('additive'): This transformation type is used for numeric data. It computes the change between the old and new values on the source and then adds the change to the existing value in the target column. That is, target = target + multiplier (source_new - source_old), where multiplier is a constant found in the transform_expression (default is 1 if not specified). For example, if the source column changed from a 2 to a 4, the target column is currently 10, and the multiplier is 3, the effect of the transform will be to change the target column to a value of 16 ( 10+3*(4-2) => 16 ). Note that, in the case of deletes, the new column value is considered 0 for the purposes of the calculation."); 
                        expressionLayout.addComponent(helpLabel);
                        expressionLayout.setExpandRatio(helpLabel, 1.0f);
                        
                    } else if (transformTypeSelect.getValue().equals("copy")){
                        helpLabel = new Label("Copy Column Transform ('copy'): This transformation type copies the source column value to the target column. This is the default behavior.");
                        expressionLayout.addComponent(helpLabel);
                        expressionLayout.setExpandRatio(helpLabel, 1.0f);
                        
                    } else if (transformTypeSelect.getValue().equals("copyIfChanged")){
                        helpLabel = new Label("Copy If Changed Transform ('copyIfChanged'): This transformation will copy the value to the target column if the source value has changed. More specifically, the copy will occur if the the old value of the source does not equal the new value. If the old and new are, in fact, equal, then either the column will be ignored or the row will be ignored, based on the setting of the transform expression. If the transform expression is euqal to the string 'IgnoreColumn', the column will be ignored; otherwise, the row will be ignored.");
                        expressionLayout.addComponent(helpLabel);
                        expressionLayout.setExpandRatio(helpLabel, 1.0f);
                        
                    } else if (transformTypeSelect.getValue().equals("identity")){
                        helpLabel = new Label("Identity Transform ('identity'): This transformation allows you to insert into an identity column by computing a new identity, not copying the actual identity value from the source.");
                        expressionLayout.addComponent(helpLabel);
                        expressionLayout.setExpandRatio(helpLabel, 1.0f);
                    } else if (transformTypeSelect.getValue().equals("remove")){
                        helpLabel = new Label("Remove Column Transform ('remove'): This transformation type removes the source column. This transform type is only valid for a table transformation type of 'IMPLIED' where all the columns from the source are automatically copied to the target.");
                        expressionLayout.addComponent(helpLabel);
                        expressionLayout.setExpandRatio(helpLabel, 1.0f);
                    }
                    layout.addComponent(expressionLayout);
                }
            });
            // The type list is added to the split panel first so that it becomes the left pane and
            // the expression area the right one.
            layout.addComponent(transformTypeSelect);
            layout.addComponent(expressionLayout);

            HorizontalLayout buttonLayout = new HorizontalLayout();
            buttonLayout.addStyleName("v-window-bottom-toolbar");
            buttonLayout.setWidth(100, Unit.PERCENTAGE);
            buttonLayout.setSpacing(true);
            buttonLayout.removeAllComponents();

            // The spacer receives the whole expand ratio further down, which pushes Cancel,
            // Validate and Apply to the right.
            Label spacer = new Label();
            buttonLayout.addComponent(spacer);

            Button cancelButton = new Button(controller.getMessage("Cancel"));
            cancelButton.addClickListener(new Button.ClickListener() {
                public void buttonClick(ClickEvent event) {
                    UI.getCurrent().removeWindow(TransformExpressionWindow.this);
                }
            });
            buttonLayout.addComponent(cancelButton);
            
            // Checks only the syntax of the script in expressionEditor and leaves the row
            // unchanged.
            validateButton = new Button(controller.getMessage("Validate"));
            validateButton.addClickListener(new Button.ClickListener() {
                public void buttonClick(ClickEvent event) {
                    validateScript(transformColumn,transformColumns);
                }
            });
            buttonLayout.addComponent(validateButton);

            applyButton = new Button(controller.getMessage("Apply"));
            applyButton.addStyleName("primary");
            // Ctrl+Enter runs the same Apply handler.
            applyButton.addShortcutListener(new ShortcutListener("Apply", KeyCode.ENTER,
                    new int[] {ModifierKey.CTRL}) {
                
                public void handleAction(Object sender, Object target) {
                    applyButton.click();
                }
            });
            // Writes the chosen type into the row first, then the expression in the form the type
            // expects: editor text, selected option, assembled index text or check-box flags.
            // Types with no expression input, such as trim or copy, get a null expression. The
            // window stays open only for multiply on a non-key column, and the type has already
            // been written before that check.
            applyButton.addClickListener(new Button.ClickListener() {
                
                public void buttonClick(ClickEvent event) {
                    boolean closeWindow = true;
                    // Writing through the item property updates the bean in the columns panel's
                    // container, so saveColumns sees the change.
                    editColumnsWindow.columnTable.getItem(transformColumn).getItemProperty("transformType").setValue(transformTypeSelect.getValue());
                    if (transformTypeSelect.getValue().equals("const")){
                        editColumnsWindow.columnTable.getItem(transformColumn).getItemProperty("transformExpression").setValue(expressionEditor.getValue());
                    } else if (transformTypeSelect.getValue().equals("bsh")){
                        editColumnsWindow.columnTable.getItem(transformColumn).getItemProperty("transformExpression").setValue(expressionEditor.getValue());
                    }  else if (transformTypeSelect.getValue().equals("java")){
                        editColumnsWindow.columnTable.getItem(transformColumn).getItemProperty("transformExpression").setValue(expressionEditor.getValue());
                    }  else if (transformTypeSelect.getValue().equals("variable")){
                        editColumnsWindow.columnTable.getItem(transformColumn).getItemProperty("transformExpression").setValue(optionList.getValue());
                    }  else if (transformTypeSelect.getValue().equals("substr")){
                        // The stored form is "begin,end", or "begin" when no end is given. For
                        // example, begin 2 and end 5 give "2,5".
                        String value = (String) firstValueField.getValue();
                        if (StringUtils.isNotBlank((String) secondValueField.getValue())) {
                            value += "," + (String) secondValueField.getValue();
                        }
                        editColumnsWindow.columnTable.getItem(transformColumn).getItemProperty("transformExpression").setValue(value);
                    } else if (transformTypeSelect.getValue().equals("bleft") || transformTypeSelect.getValue().equals("left")){
                        String value = (String) firstValueField.getValue();
                        editColumnsWindow.columnTable.getItem(transformColumn).getItemProperty("transformExpression").setValue(value);
                    } else if (transformTypeSelect.getValue().equals("multiply")){
                        if(transformColumn.isPk()){
                            editColumnsWindow.columnTable.getItem(transformColumn).getItemProperty("transformExpression").setValue(expressionEditor.getValue());
                        } else { 
                            closeWindow = false; 
                            UiUtils.notify("Transform Column must be Primary Key for Multiplier",  Notification.Type.HUMANIZED_MESSAGE);
                        }
                    }  else if (transformTypeSelect.getValue().equals("lookup")){
                        editColumnsWindow.columnTable.getItem(transformColumn).getItemProperty("transformExpression").setValue(expressionEditor.getValue());
                    }  else if (transformTypeSelect.getValue().equals("clarionDateTime")){
                        editColumnsWindow.columnTable.getItem(transformColumn).getItemProperty("transformExpression").setValue(clarionTimeColumn.getValue());
                    }  else if (transformTypeSelect.getValue().equals("columnsToRowsKey")){
                        editColumnsWindow.columnTable.getItem(transformColumn).getItemProperty("transformExpression").setValue(expressionEditor.getValue());
                    }  else if (transformTypeSelect.getValue().equals("columnsToRowsValue")){
                        // Turns the flags back into text: both checked gives
                        // 'changesOnly=true,ignoreNulls=true', one checked gives that flag alone,
                        // and none gives an empty string.
                        String value = "";    
                        if(changesOnlyBox.getValue()){
                            value += ("changesOnly=true");
                        } 
                        if (ignoreNullsBox.getValue()){
                            if(changesOnlyBox.getValue()){
                                value += (",ignoreNulls=true");
                            } else {
                                value += ("ignoreNulls=true");
                            }
                        } 
                        editColumnsWindow.columnTable.getItem(transformColumn).getItemProperty("transformExpression").setValue(value);
                    } else if (transformTypeSelect.getValue().equals("parameter")){
                        editColumnsWindow.columnTable.getItem(transformColumn).getItemProperty("transformExpression").setValue(optionList.getValue());
                    } else if (transformTypeSelect.getValue().equals("math")){
                        editColumnsWindow.columnTable.getItem(transformColumn).getItemProperty("transformExpression").setValue(expressionEditor.getValue());
                    } else if (transformTypeSelect.getValue().equals("valueMap")){
                        editColumnsWindow.columnTable.getItem(transformColumn).getItemProperty("transformExpression").setValue(expressionEditor.getValue());
                    } else {
                        editColumnsWindow.columnTable.getItem(transformColumn).getItemProperty("transformExpression").setValue(null);
                    }   
                    if (closeWindow){
                        // The row cache is refreshed so the row shows the new values before the
                        // window closes.
                        editColumnsWindow.columnTable.refreshRowCache();
                        UI.getCurrent().removeWindow(TransformExpressionWindow.this);
                    }
                }
            });
            
            buttonLayout.addComponent(applyButton);
            buttonLayout.setExpandRatio(spacer, 1.0f);
            verticalLayout.addComponent(buttonLayout);
            // Selecting the initial type last fires the listener once every field it touches
            // exists, which fills the expression area for the stored type.
            transformTypeSelect.select(transformType);
        }
        
        /**
         * Wraps the editor text in a method declaration named test and passes it to the BeanShell
         * parser one statement at a time, until Line reports the end of input. A parse error
         * arrives as an exception whose message is shown as a warning, and no script is run.
         */
        @SuppressWarnings("unchecked")
        private void validateScript(TransformColumn transformColumn, Collection<TransformColumn> transformColumns) {
            try {
                StringReader in = new StringReader("test() { " + (String) expressionEditor.getValue() + "}");
                Parser parser = new Parser(in);
                while (!parser.Line()) {
                } // Ignore the returned node.
                UiUtils.notify("Valid Bean Shell script.", Notification.Type.HUMANIZED_MESSAGE);
            } catch (Exception e) {
                UiUtils.notify(e.getMessage(), Notification.Type.WARNING_MESSAGE);
            }
        }

        private void focusTypeSelect() {
            transformTypeSelect.focus();
        }
    }

    /**
     * Button that carries the item id of the row it was generated for.
     */
    class ItemButton extends Button {
       
        private static final long serialVersionUID = 1L;
        Object itemId;
        public ItemButton(String name, Object itemId) {
            super(name);
            this.itemId = itemId;
        }
    }

    @Override
    public String getDocAnchor() {
        return "/doc/html/user-guide.html#_transforms";
    }

}
