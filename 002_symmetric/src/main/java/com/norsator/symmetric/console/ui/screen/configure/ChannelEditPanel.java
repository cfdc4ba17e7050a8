/*
 * Lists the engine's node channels in a sortable, filterable table and connects that table to a
 * ChannelForm for creating and editing entries. The shared list-and-form behavior comes from
 * AbstractEditPanel through the hooks overridden here. fillTable loads channels from the
 * configuration service. isDeleteEnabled checks the same service and a fixed set of system channel
 * ids before allowing removal. The column hooks name NodeChannel bean properties. An experimental
 * button opens a nested window that reads the live database schema and shows its tables, minus
 * those under the sync.table.prefix, grouped into foreign-key segments.
 */
package com.norsator.symmetric.console.ui.screen.configure;

import com.norsator.symmetric.console.ui.common.AbstractEditPanel;
import com.norsator.symmetric.console.ui.common.CaseInsensitiveItemSorter;
import com.norsator.symmetric.console.ui.common.ITitled;
import com.norsator.symmetric.console.ui.common.IUIController;
import com.norsator.symmetric.console.ui.common.UIWindow;
import com.norsator.symmetric.console.ui.form.ChannelForm;
import com.norsator.symmetric.console.ui.form.IForm;
import com.norsator.symmetric.console.util.TableSegmentUtils;
import com.vaadin.data.Item;
import com.vaadin.data.util.BeanContainer;
import com.vaadin.data.util.BeanItem;
import com.vaadin.data.util.HierarchicalContainer;
import com.vaadin.server.Sizeable;
import com.vaadin.ui.Button;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.Table;
import com.vaadin.ui.Tree;
import com.vaadin.ui.UI;
import com.vaadin.ui.VerticalLayout;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.norsator.db.model.Database;
import org.norsator.db.platform.IDatabasePlatform;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.common.Constants;
import org.norsator.symmetric.model.Channel;
import org.norsator.symmetric.model.NodeChannel;
import org.norsator.symmetric.service.IConfigurationService;
import org.norsator.symmetric.service.IParameterService;

public class ChannelEditPanel extends AbstractEditPanel<NodeChannel> implements ITitled {
    private static final long serialVersionUID = 1L;

    public ChannelEditPanel(IUIController controller) {
        super("Channels group captured data by sets of tables that will be batched up together and transported together.  Once an error occurs on a channel, in order to perserve data consistency, data flow will stop until the error is resolved.  Other channels will continue to be processed.  It is normally a good idea to put related tables together in the same channel.  Channels can also be used to segregate data so deadlocks can be avoided.",
                controller);
    }

    @Override
    public String getTitleKey() {
        return "Channels";
    }

    @Override
    public String getEditTitle() {
        // Returns a format pattern with a single %s slot, so whatever fills it must supply exactly
        // one argument.
        return "Edit '%s' Channel";
    }

    @Override
    public String getNewTitle() {
        return "New Channel";
    }

    @Override
    protected String getId(NodeChannel item) {
        return item.getChannelId();
    }

    @Override
    protected void addButtonsLeft(HorizontalLayout buttonLayout) {
        Button segmentButton = new Button(controller.getMessage("Table Segments..."));
        segmentButton.addClickListener(new Button.ClickListener() {
            private static final long serialVersionUID = 1L;

            @Override
            public void buttonClick(Button.ClickEvent event) {
                // Each click builds a new window, so the database schema is read again every time
                // it opens.
                TableSegmentWindow window = new TableSegmentWindow(controller, "Table Segments",
                        "Tables with with a foreign key relationship should generally be located in the same channel.  The following tree is a grouping of the tables found in the connected database by foreign key relationships.");
                UI.getCurrent().addWindow(window);
            }
        });
        if (controller.isExperimentOn()) {
            buttonLayout.addComponent(segmentButton);
        }
    }

    @Override
    protected IForm<NodeChannel> createForm() {
        return new ChannelForm(controller);
    }

    @Override
    protected void fillTable(Table table) {
        IConfigurationService configurationService = controller.getSymmetricEngine()
                .getConfigurationService();
        configurationService.clearCache();
        BeanContainer<String, NodeChannel> container = new BeanContainer<String, NodeChannel>(
                NodeChannel.class);
        // Rows are keyed by channelId, so getId, getKeyColumn and this property must agree.
        container.setBeanIdProperty("channelId");
        List<NodeChannel> list = configurationService.getNodeChannels(false);
        container.addAll(list);
        // The case-insensitive sorter orders ids like 'alpha' and 'Beta' as alpha, Beta instead of
        // putting uppercase first. The table's sort property is then set to the same column so its
        // header matches the container's ascending order.
        container.setItemSorter(new CaseInsensitiveItemSorter());
        container.sort(new Object[] { "channelId" }, new boolean[] { true });
        table.setContainerDataSource(container);
        table.setSortContainerPropertyId("channelId");
    }

    @Override
    protected void initTableColumns(Table table) {
    }

    @Override
    protected boolean isDeleteEnabled(StringBuffer tooltip) {
        IConfigurationService configurationService = controller.getSymmetricEngine()
                .getConfigurationService();
        if (lastSelection != null) {
            for (BeanItem<NodeChannel> model : lastSelection) {
                Channel channel = model.getBean().getChannel();
                if (configurationService.isChannelInUse(channel.getChannelId())) {
                    tooltip.append(
                            String.format("Channel '%s' is in use.", channel.getChannelId()));
                    return false;
                } else if (channel.getChannelId().equals(Constants.CHANNEL_CONFIG)
                        || channel.getChannelId().equals(Constants.CHANNEL_RELOAD)
                        || channel.getChannelId().equals(Constants.CHANNEL_HEARTBEAT)
                        || channel.getChannelId().equals(Constants.CHANNEL_FILESYNC)) {
                    tooltip.append(String.format("The system channel '%s' can never be deleted.",
                            channel.getChannelId()));
                    return false;
                }
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Popup that shows the connected database's tables grouped into segments, one tree branch per
     * segment. The whole tree is built once, in the constructor.
     */
    class TableSegmentWindow extends UIWindow {
        private static final long serialVersionUID = 1L;
        /**
         * Container property that holds each node's display text and also serves as the tree's
         * caption property.
         */
        String namePropertyId = "name";
        private final VerticalLayout segmentLayout;

        public TableSegmentWindow(IUIController controller, String titleKey, String descriptionKey) {
            super(controller, titleKey);
            // Fixed 425-pixel width; the description label sits above segmentLayout, which later
            // receives the tree.
            this.setWidth(425.0f, Sizeable.Unit.PIXELS);
            VerticalLayout layout = new VerticalLayout();
            layout.setMargin(true);
            layout.setSpacing(true);
            this.setContent(layout);
            layout.addComponent(new Label(controller.getMessage(descriptionKey)));
            segmentLayout = new VerticalLayout();
            layout.addComponent(segmentLayout);
            // Must run after segmentLayout is assigned, since populateTree adds the tree to it.
            populateTree();
        }

        private void populateTree() {
            Tree tree = new Tree();
            tree.setContainerDataSource(buildSegmentContainer());
            tree.setItemCaptionPropertyId(namePropertyId);
            // Expands every root and its descendants, so all segment headers open already showing
            // their tables.
            for (Iterator<?> it = tree.rootItemIds().iterator(); it.hasNext();) {
                tree.expandItemsRecursively(it.next());
            }
            segmentLayout.addComponent(tree);
        }

        private HierarchicalContainer buildSegmentContainer() {
            // Reads the full database model with all three arguments null and drops tables whose
            // name starts with the configured prefix plus an underscore. It groups the rest with
            // TableSegmentUtils.groupByForeignKeys and flattens the groups into a two-level
            // container of headers and table leaves.
            Item item = null;
            int itemId = 0;
            HierarchicalContainer segmentContainer = new HierarchicalContainer();
            segmentContainer.addContainerProperty(namePropertyId, String.class, null);
            ISymmetricEngine engine = controller.getSymmetricEngine();
            IDatabasePlatform platform = engine.getSymmetricDialect().getPlatform();
            Database db = platform.readDatabase(null, null, null);
            org.norsator.db.model.Table[] tables = db.getTables();
            List<org.norsator.db.model.Table> tableList = new ArrayList<org.norsator.db.model.Table>();
            String cfgPrefix = null;
            IParameterService parameterService = engine.getParameterService();
            // With prefix 'abc', 'abc_node' is skipped while 'abcnode' and 'orders' stay; a blank
            // or null prefix keeps every table.
            cfgPrefix = parameterService.getString("sync.table.prefix");
            for (org.norsator.db.model.Table table : tables) {
                if (StringUtils.isNotBlank(cfgPrefix)) {
                    if (!table.getName().startsWith(cfgPrefix + "_")) {
                        tableList.add(table);
                    }
                } else {
                    tableList.add(table);
                }
            }
            tables = tableList.toArray(new org.norsator.db.model.Table[tableList.size()]);
            List<List<org.norsator.db.model.Table>> segments = TableSegmentUtils.groupByForeignKeys(tables);
            List<org.norsator.db.model.Table> segment;
            // Ids run in one sequence across headers and tables. With segments [[A, B], [C]],
            // header 'Segment 1' gets 0, A gets 1, B gets 2, header 'Segment 2' gets 3 and C gets
            // 4.
            for (int i = 0; i < segments.size(); i++) {
                item = segmentContainer.addItem(itemId);
                item.getItemProperty(namePropertyId).setValue("Segment " + (i + 1));
                // Headers may hold children; table leaves are set to false below, so the tree
                // draws them without an expand toggle.
                segmentContainer.setChildrenAllowed(itemId, true);
                itemId++;
                for (int j = 0; j < segments.get(i).size(); j++) {
                    segment = segments.get(i);
                    // At position j in a segment, the header sits j + 1 ids back: for B, itemId 2
                    // with j = 1 gives parent 2 - 1 - 1 = 0.
                    item = segmentContainer.addItem(itemId);
                    item.getItemProperty(namePropertyId).setValue(segment.get(j).getName());
                    // parent is the segment's header item
                    segmentContainer.setParent(itemId, itemId - j - 1);
                    segmentContainer.setChildrenAllowed(itemId, false);
                    itemId++;
                }
            }
            return segmentContainer;
        }
    }

    @Override
    protected String getKeyColumn() {
        return "channelId";
    }

    @Override
    protected String[] getFilterColumns() {
        // Only channelId is offered for filtering.
        String[] columns = { "channelId"};
        return columns;
    }

    @Override
    protected Map<String, String> getVisibleTableColumns() {
        // LinkedHashMap keeps insertion order, which becomes the column order. Keys are
        // NodeChannel property names and values are captions looked up through
        // controller.getMessage.
        Map<String, String> columns = new LinkedHashMap<String, String>();
        columns.put("channelId", controller.getMessage("Channel Id"));
        columns.put("enabled", controller.getMessage("Enabled"));
        columns.put("processingOrder", controller.getMessage("Processing Order"));
        columns.put("batchAlgorithm", controller.getMessage("Batch Algorithm"));
        columns.put("reloadFlag", controller.getMessage("Reload Channel"));
        columns.put("fileSyncFlag", controller.getMessage("File Sync Channel"));
        columns.put("maxBatchSize", controller.getMessage("Max. Batch Size"));
        columns.put("maxBatchToSend", controller.getMessage("Max. Batch to Send"));
        columns.put("maxDataToRoute", controller.getMessage("Max. Data to Route"));
        columns.put("useOldDataToRoute", controller.getMessage("Use Old Data to Route"));
        columns.put("useRowDataToRoute", controller.getMessage("Use Row Data to Route"));
        columns.put("usePkDataToRoute",
                controller.getMessage("Use Primary Key (PK) Data to Route"));
        columns.put("containsBigLob", controller.getMessage("Tables Contain Big Lobs"));
        columns.put("dataLoaderType", controller.getMessage("Data Loader Type"));
        columns.put("lastUpdateTime", controller.getMessage("Last Updated"));
        columns.put("lastUpdateBy", controller.getMessage("Last Updated By"));
        columns.put("createTime", controller.getMessage("Created"));
        return columns;
    }

    @Override
    protected List<String> getCollapsedTableColumns() {
        // Every name here is also a visible column key. These eleven start collapsed, which leaves
        // channel id, processing order, batch algorithm and the three batch and routing limits
        // shown.
        List<String> collapsed = new ArrayList<String>();
        collapsed.add("enabled");
        collapsed.add("reloadFlag");
        collapsed.add("fileSyncFlag");
        collapsed.add("useOldDataToRoute");
        collapsed.add("useRowDataToRoute");
        collapsed.add("usePkDataToRoute");
        collapsed.add("containsBigLob");
        collapsed.add("dataLoaderType");
        collapsed.add("lastUpdateTime");
        collapsed.add("lastUpdateBy");
        collapsed.add("createTime");
        return collapsed;
    }

    @Override
    public String getDocAnchor() {
        // Path fragment pointing at the channels section of the user guide.
        return "/doc/html/user-guide.html#_channels";
    }

}
