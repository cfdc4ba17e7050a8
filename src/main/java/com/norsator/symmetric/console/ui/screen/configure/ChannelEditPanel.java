/*
 * Shows the connected engine's channels in a grid, filters them by channel id, and allows new,
 * edit and delete only when the console user has the privileges and the selected channels allow
 * it. The overridden hooks supply the grid, its rows, its columns and the enable checks for each
 * action, and all of them read through the shared controller. Two inner dialogs use the same
 * controller. One shows the database tables as a tree grouped by foreign keys. The other is a
 * two-step wizard that collects a node group link, a split option, a template reload channel and a
 * channel count. It then runs channel balancing under a progress dialog, records a console event
 * and refreshes this panel.
 */
package com.norsator.symmetric.console.ui.screen.configure;

import com.norsator.symmetric.console.audit.SymmetricAudit;
import com.norsator.symmetric.console.model.ConsoleEvent;
import com.norsator.symmetric.console.ui.MainWindow;
import com.norsator.symmetric.console.ui.common.AbstractEditPanel;
import com.norsator.symmetric.console.ui.common.ITitled;
import com.norsator.symmetric.console.ui.common.IUIController;
import com.norsator.symmetric.console.ui.common.InProgressDialog;
import com.norsator.symmetric.console.ui.common.UIWindow;
import com.norsator.symmetric.console.ui.common.UiUtils;
import com.norsator.symmetric.console.ui.form.AbstractForm;
import com.norsator.symmetric.console.ui.form.ChannelForm;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.button.ButtonVariant;
import com.vaadin.flow.component.checkbox.Checkbox;
import com.vaadin.flow.component.formlayout.FormLayout;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.orderedlayout.FlexLayout;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.select.Select;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.component.treegrid.TreeGrid;
import com.vaadin.flow.data.binder.Binder;
import com.vaadin.flow.data.binder.ValueContext;
import com.vaadin.flow.data.converter.StringToIntegerConverter;
import com.vaadin.flow.data.provider.hierarchy.TreeData;
import com.vaadin.flow.data.provider.hierarchy.TreeDataProvider;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.norsator.db.model.Database;
import org.norsator.db.model.Table;
import org.norsator.db.platform.IDatabasePlatform;
import org.norsator.extension.IProgressListener;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.model.Channel;
import org.norsator.symmetric.model.NodeChannel;
import org.norsator.symmetric.model.NodeGroupLink;
import org.norsator.symmetric.service.IConfigurationService;
import org.norsator.symmetric.service.IParameterService;
import org.norsator.vaadin.ui.common.CommonUiUtils;
import org.norsator.vaadin.ui.common.ResizableDialog;

/**
 * Rows are identified by channel id in getId and getKeyColumn, and the search box matches that
 * same property in fillGrid and getFilterColumns.
 */
public class ChannelEditPanel extends AbstractEditPanel<NodeChannel> implements ITitled {

    private static final long serialVersionUID = 1L;

    /**
     * Passes the base class the fixed help text for the screen and the controller that every
     * member later uses for messages, the engine and the current user.
     */
    public ChannelEditPanel(IUIController controller) {
        super(
                "Channels group captured data by sets of tables that will be batched up together and transported together.  Once an error occurs on a channel, in order to perserve data consistency, data flow will stop until the error is resolved.  Other channels will continue to be processed.  It is normally a good idea to put related tables together in the same channel.  Channels can also be used to segregate data so deadlocks can be avoided.",
                controller);
    }

    @Override
    public String getTitleKey() {
        return "Channels";
    }

    @Override
    public String getEditTitle() {
        // Returns a format pattern, not a finished title, so the %s slot still needs a value such
        // as the id that getId returns.
        return "Edit '%s' Channel";
    }

    @Override
    public String getNewTitle() {
        return "New Channel";
    }

    /**
     * The channel id is the single value that identifies a row, matching the key column named in
     * getKeyColumn.
     */
    @Override
    protected String getId(NodeChannel item) {
        return item.getChannelId();
    }

    /**
     * Adds up to two buttons. The table segment button is added only when experiments are on. The
     * auto-create button is hidden from users without read privilege on that feature, and users
     * who can read but not write see it disabled, with a tooltip that names their role.
     */
    @Override
    protected void addButtonsLeft(FlexLayout buttonLayout) {
        Button segmentButton = new Button(controller.getMessage("Table Segments..."));
        segmentButton.getStyle().set("margin", "4px");
        // A new window is built on every click, and its constructor reads the database, so the
        // tree shows the schema as it is at click time.
        segmentButton.addClickListener(event -> {
            TableSegmentWindow window = new TableSegmentWindow(controller, "Table Segments",
                    "Tables with with a foreign key relationship should generally be located in "
                            + "the same channel.  The following tree is a grouping of the "
                            + "tables found in the connected database by foreign key relationships.");
            window.open();

        });
        // The button and its listener are created in every case, but the button reaches the layout
        // only when the experiment switch is on.
        if (controller.isExperimentOn()) {
            buttonLayout.add(segmentButton);
        }

        Button autoCreateButton = new Button(controller.getMessage("Auto Create..."));
        autoCreateButton.getStyle().set("margin", "4px");
        // A fresh dialog is made for each click, so its lazily created fields, selects and binder
        // start empty every time the wizard opens.
        autoCreateButton.addClickListener(event -> {
            ChannelAutoCreateDialog autoCreateWindow = new ChannelAutoCreateDialog();
            autoCreateWindow.show();

        });
        // Write privilege decides whether the button is enabled. Whether it is shown at all is
        // decided separately by the read check below, so a user with write but no read privilege
        // never sees it.
        if (controller.getConsoleUser().hasPrivilegeWrite("Auto Create Channels")) {
            autoCreateButton.setEnabled(true);
        } else {
            autoCreateButton.getElement().setAttribute("title",String.format("Your role '%s' does not have the privileges needed for this action.", controller.getConsoleUser().getRole()));
            autoCreateButton.setEnabled(false);
        }  
        if (controller.getConsoleUser().hasPrivilegeRead("Auto Create Channels")) {
            buttonLayout.add(autoCreateButton);
        }
    }

    @Override
    protected AbstractForm<NodeChannel> createForm(boolean newItemFlag, boolean deleteFlag) {
        // The form receives the current grid selection along with the new and delete flags, and it
        // is built at the time the action is requested.
        return new ChannelForm(controller, grid.getSelectedItems(), newItemFlag, deleteFlag);
    }

    /**
     * An optional first parameter of the form "filter=<text>" presets the search box before the
     * normal refresh. For example, "filter=orders" sets the search text to "orders". Because the
     * split uses a limit of -1, the trailing empty string is kept, so "filter=" clears the search
     * instead of leaving it unchanged.
     */
    @Override
    public void onRefresh(Object... params) {
        if (params != null && params.length > 0 && params[0] != null
                && params[0] instanceof String) {
            String[] paramVals = ((String) params[0]).split("=", -1);
            if (paramVals[0].equals("filter")) {
                searchField.setValue(paramVals[1]);
            }
        }
        // The search value is written first, so if the base refresh refills the grid, fillGrid
        // reads the new text.
        super.onRefresh(params);
    }

    @Override
    protected void initGrid() {
        // A grid built from the bean class takes its columns from NodeChannel properties, so the
        // keys in getVisibleGridColumns and hideColumns must be property names.
        grid = new Grid<>(NodeChannel.class);
    }

    @Override
    protected void fillGrid(Grid<NodeChannel> grid) {
        IConfigurationService configurationService = controller.getSymmetricEngine().getConfigurationService();
        // The configuration cache is cleared before reading, so the grid shows the stored channel
        // settings rather than values cached earlier.
        configurationService.clearCache();
        if (itemList != null) {
            itemList.clear();
        }
        String searchValue = searchField.getValue();
        // A blank search uses the service's list directly. Any other text builds a new list with
        // only those channels whose id CommonUiUtils does not filter out.
        if (!StringUtils.isBlank(searchValue)) {
            itemList = new ArrayList<NodeChannel>();
            List<NodeChannel> allNodeChannels = configurationService.getNodeChannels(false);
            for (NodeChannel nodeChannel : allNodeChannels) {
                if (!CommonUiUtils.isFilteredOut(nodeChannel.getChannelId(), searchValue)) {
                    itemList.add(nodeChannel);
                }
            }
        } else {
            itemList = configurationService.getNodeChannels(false);
        }
        // Whichever list was chosen becomes itemList and is handed to the grid, which replaces the
        // rows shown before.
        updateItems(itemList);
    }

    /**
     * Delete is allowed only when the selection is not empty and every selected channel passes
     * three checks in order: write privilege, not in use, and not one of the five reserved ids.
     * The first failure appends one reason and stops. For example, selecting an unused "orders"
     * together with "heartbeat" fails on "heartbeat" with the system-channel message. An empty
     * selection returns false and leaves the tooltip untouched.
     */
    @Override
    protected boolean isDeleteEnabled(StringBuilder tooltip) {
        IConfigurationService configurationService = controller.getSymmetricEngine().getConfigurationService();
        if (!grid.getSelectedItems().isEmpty()) {
            for (NodeChannel nodeChannel : grid.getSelectedItems()) {
                Channel channel = nodeChannel.getChannel();
                // The privilege check sits inside the loop but does not depend on the channel, so
                // it decides on the first selected item.
                if (!controller.getConsoleUser().hasPrivilegeWrite("Channels Screen")) {
                    tooltip.append(String.format("Your role '%s' does not have the privileges needed for this action.", controller.getConsoleUser().getRole()));
                    return false;
                } else if (configurationService.isChannelInUse(
                        channel.getChannelId())) {
                    tooltip.append(String.format("Channel '%s' is in use.", channel.getChannelId()));
                    return false;
                } else if (channel.getChannelId().equals("config")
                        || channel.getChannelId().equals("system")
                        || channel.getChannelId().equals("reload")
                        || channel.getChannelId().equals("heartbeat")
                        || channel.getChannelId().equals("filesync")) {
                    tooltip.append(String.format("The system channel '%s' can never be deleted.", channel.getChannelId()));
                    return false;
                }
            }
            return true;
        } else {
            return false;
        }
    }

    @Override
    protected boolean isNewEnabled(StringBuilder tooltip) {
        // Only write privilege is checked. The role goes straight into the message, so a null role
        // would print as "null" there.
        if (controller.getConsoleUser().hasPrivilegeWrite("Channels Screen")) {
            return true;
        } else {
            tooltip.append(String.format("Your role '%s' does not have the privileges needed for this action.", controller.getConsoleUser().getRole()));
            return false;
        }
    }

    @Override
    protected boolean isEditEnabled(StringBuilder tooltip) {
        if (controller.getConsoleUser().hasPrivilegeWrite("Channels Screen")) {
            return true;
        } else {
            // A null role is shown as "unknown" rather than the text "null" that String.format
            // would otherwise produce.
            String consoleRoleId = "unknown";
            if (controller.getConsoleUser().getRole() != null) {
                consoleRoleId = controller.getConsoleUser().getRole();
            }
            tooltip.append(String.format("Your role '%s' does not have the privileges needed for this action.", consoleRoleId));
            return false;
        }
    }

    @Override
    protected boolean gridCanBeModified() {
        // This gate asks for read privilege on the Channels screen, not write.
        if (controller.getConsoleUser().hasPrivilegeRead("Channels Screen")) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    protected boolean canSaveAsCopy() {
        // Save-as-copy is offered for every channel, with no privilege or reserved-id check here.
        return true;
    }

    @Override
    protected String getKeyColumn() {
        return "channelId";
    }

    @Override
    protected String[] getFilterColumns() {
        // Only channelId is searchable, which matches the single property fillGrid filters on.
        String[] columns = {"channelId"};
        return columns;
    }

    @Override
    protected Map<String, String> getVisibleGridColumns() {
        // LinkedHashMap keeps insertion order, so the columns appear in the order of these put
        // calls. Each key is a NodeChannel property and each value is its localized header.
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
        columns.put("maxKBytesPerSecond", controller.getMessage("Max. KB/s"));
        columns.put("useOldDataToRoute", controller.getMessage("Use Old Data to Route"));
        columns.put("useRowDataToRoute", controller.getMessage("Use Row Data to Route"));
        columns.put("usePkDataToRoute", controller.getMessage("Use Primary Key (PK) Data to Route"));
        columns.put("containsBigLob", controller.getMessage("Contains Lob or Wide Row Data"));
        columns.put("dataLoaderType", controller.getMessage("Data Loader Type"));
        columns.put("queue", controller.getMessage("Queue Name"));
        columns.put("lastUpdateTime", controller.getMessage("Last Updated"));
        columns.put("lastUpdateBy", controller.getMessage("Last Updated By"));
        columns.put("createTime", controller.getMessage("Created"));
        return columns;
    }

    @Override
    protected void hideColumns() {
        grid.getColumnByKey("enabled").setVisible(false);
        grid.getColumnByKey("reloadFlag").setVisible(false);
        grid.getColumnByKey("fileSyncFlag").setVisible(false);
        grid.getColumnByKey("useOldDataToRoute").setVisible(false);
        grid.getColumnByKey("useRowDataToRoute").setVisible(false);
        grid.getColumnByKey("usePkDataToRoute").setVisible(false);
        grid.getColumnByKey("containsBigLob").setVisible(false);
        grid.getColumnByKey("dataLoaderType").setVisible(false);
        grid.getColumnByKey("lastUpdateTime").setVisible(false);
        grid.getColumnByKey("lastUpdateBy").setVisible(false);
        grid.getColumnByKey("createTime").setVisible(false);
    }
    
    @Override
    public String getDocAnchor() {
        // The path is relative, so it resolves against the console's own host to the channels
        // section of the user guide.
        return "/doc/html/user-guide.html#_channels";
    }

    /**
     * A table segment window is responsible for displaying in a tree like structure, the segments
     * that the current connection into the database can be broken into.
     *
     */
    class TableSegmentWindow extends UIWindow {

        private static final long serialVersionUID = 1L;

        String HW_PROPERTY_NAME = "name";

        /**
         * Holds the tree grid. It is final and assigned in the constructor before populateTree
         * adds the tree to it.
         */
        private final VerticalLayout treePanel;

        /**
         * Generate a table segment window based off of a particular controller.
         *
         * @param controller
         */
        public TableSegmentWindow(IUIController controller, String titleKey, String descriptionKey) {
            // Sets a fixed width and lets Esc or an outside click close the window. The tree panel
            // is added before the description, so the text appears below the tree. populateTree
            // runs last because it needs treePanel to exist, and it reads the database
            // synchronously while the window is being built.
            super(controller, titleKey);
            setWidth("425px");
            setCloseOnEsc(true);
            setCloseOnOutsideClick(true);

            VerticalLayout layout = new VerticalLayout();
            layout.setSpacing(true);
            layout.setClassName("dialog-content");
            addAndExpand(layout);

            treePanel = new VerticalLayout();
            layout.add(treePanel);
            layout.add(new Span(controller.getMessage(descriptionKey)));
            populateTree();
        }

        /**
         * Populate the tree based off of the segmented tables in the connected database.
         */
        private void populateTree() {
            
            // Segment labels and table names are both plain strings in one tree, and each one is
            // shown as a Span in the hierarchy column.
            TreeGrid<String> tree = new TreeGrid<>();
            tree.addComponentHierarchyColumn((String item) -> new Span(item));
            tree.setDataProvider(getDataProvider());
            // A depth of 0 expands only the root items, the segment labels, so each segment's
            // tables are visible without a click.
            tree.expandRecursively(tree.getTreeData().getRootItems(), 0);
        
            treePanel.add(tree);
        }
        
        /**
         * Reads the full database model, drops tables that carry the configured prefix, groups the
         * rest by foreign keys, and returns a two-level tree of segment labels and table names.
         */
        private TreeDataProvider<String> getDataProvider() {
            
            TreeData<String> treeData = new TreeData<>();
            
            ISymmetricEngine engine = controller.getSymmetricEngine();
            IDatabasePlatform platform = engine.getSymmetricDialect().getPlatform();
            Database db = platform.readDatabase(null, null, null);
            Table tables[] = db.getTables();
            List<Table> tableList = new ArrayList<>();

            IParameterService parameterService = engine.getParameterService();
            String cfgPrefix = parameterService.getString("sync.table.prefix");
            // Tables whose names start with the configured prefix plus "_" are left out of
            // segmentation. For example, with prefix "sym", "sym_data" is skipped. A blank prefix
            // leaves out no table.
            for (Table t : tables) {
                if (StringUtils.isBlank(cfgPrefix)
                        || !t.getName().startsWith(cfgPrefix + "_")) {
                    tableList.add(t);
                }
            }

            // The filtered list is turned back into an array because the segmenting call takes an
            // array.
            tables = tableList.toArray(new Table[tableList.size()]);
            List<List<Table>> segments = SymmetricAudit.segmentTablesByForeignKeys(tables);
            for (int i = 0; i < segments.size(); i++) {
                // Segments are numbered from 1 in the order they are returned, so the first group
                // is labeled "Segment 1". TreeData keys items by value, so these labels and the
                // table names share one namespace.
                String parent = "Segment " + (i + 1);
                treeData.addItem(null, parent);
                for (int j = 0; j < segments.get(i).size(); j++) {
                    List<Table> segment = segments.get(i);
                    treeData.addItem(parent, segment.get(j).getName());
                }
            }
            return new TreeDataProvider<>(treeData);
        }
    }

    /**
     * A dialog class that allows the user to generate a set of channels using a series of choices
     * for the definitions of the channel. Contains a workflow for varying results.
     *
     */
    class ChannelAutoCreateDialog extends ResizableDialog {

        private static final long serialVersionUID = 1L;
        
        /**
         * The one content area that both wizard screens clear and refill, so Next and Previous
         * swap its contents instead of building a new dialog.
         */
        VerticalLayout autoCreateContentLayout;
        /**
         * These inputs are created lazily the first time their screen is built and reused on later
         * rebuilds, so the user's choices survive moving back and forth between screens.
         */
        Select<NodeGroupLink> groupLinkSelect;
        Checkbox splitExtractCheckbox;
        Select<String> copyFromChannelSelect;
        TextField numberOfChannelsField;
        /**
         * Used only to convert and validate the channel count field. Finish calls validate and
         * does not read a bean value back.
         */
        Binder<String> binder;

        /**
         * Kept as fields so that each button's listener can change the visibility and enabled
         * state of the others.
         */
        Button nextButton = new Button(controller.getMessage("Next"));
        Button previousButton = new Button(controller.getMessage("Previous"));
        Button finishButton = new Button(controller.getMessage("Finish"));
        
        /**
         * One header shared by both screens, and each build method rewrites its text.
         */
        Span header = UiUtils.createSubHeader(controller, controller.getMessage("Automatically create channels for:"));

        /**
         * Starts on the first screen, with Previous disabled, Finish hidden and Next visible.
         */
        public ChannelAutoCreateDialog() {
            super(ChannelEditPanel.this.controller.getMessage("Auto Create Channels"));

            setHeight("480px");
            setWidth("580px");

            autoCreateContentLayout = new VerticalLayout();
            autoCreateContentLayout.setSizeFull();
            
            // The header is added before the content layout, so it stays above whichever screen is
            // shown.
            innerContent.add(header);

            previousButton.setEnabled(false);
            finishButton.setVisible(false);
            
            nextButton.addThemeVariants(ButtonVariant.LUMO_PRIMARY);
            finishButton.addThemeVariants(ButtonVariant.LUMO_PRIMARY);

            // Next builds the second screen, then hides itself, enables Previous and shows Finish.
            nextButton.addClickListener(event -> {
                buildSecondScreen();
                nextButton.setVisible(false);
                previousButton.setEnabled(true);
                finishButton.setVisible(true);
            });

            // Previous restores the first screen's button state. The existing select and checkbox
            // are re-added with their current values.
            previousButton.addClickListener(event -> {
                buildFirstScreen();
                nextButton.setVisible(true);
                previousButton.setEnabled(false);
                finishButton.setVisible(false);
            });

            finishButton.addClickListener(event -> {
                // Finish is only visible after Next has built the second screen, so the binder
                // exists here. Validation accepts the channel count as an integer from 2 to 100,
                // and the count is converted with the same converter the binder uses.
                if (binder.validate().isOk()) {
                    final Integer channelCount = new StringToIntegerConverter(
                            controller.getMessage("Number of channels must be an integer between 2 and 100"))
                            .convertToModel(numberOfChannelsField.getValue(), new ValueContext(numberOfChannelsField))
                            .getOrThrow(msg -> new IllegalStateException(msg));
                    // doWork runs the balancing call and returns null. doUI then records the event
                    // and refreshes this panel. The background refresher service and the failure
                    // message are passed to the progress dialog, which runs the worker.
                    InProgressDialog<Object> dialog =
                                new InProgressDialog<>(ChannelEditPanel.this.controller.getMessage(
                                        "Balancing Channels..."), new InProgressDialog.InProgressWorker<Object>() {
                                            @Override
                                            public Object doWork() {
                                                // The group link is read when the work runs, not
                                                // when Finish is clicked. Its source and target
                                                // group ids are the pair being balanced.
                                                NodeGroupLink groupLinkSelection =
                                                        groupLinkSelect.getValue();
                                                // Passes source and target group ids, the validated
                                                // count, the chosen template reload channel, the
                                                // split flag, the acting user id and a listener for
                                                // progress steps.
                                                ChannelEditPanel.this.controller
                                                        .getProConsoleService()
                                                        .balanceChannelsForInitialLoad(
                                                                groupLinkSelection
                                                                        .getSourceNodeGroupId(),
                                                                groupLinkSelection
                                                                        .getTargetNodeGroupId(),
                                                                channelCount,
                                                                copyFromChannelSelect.getValue(),
                                                                splitExtractCheckbox.getValue(),
                                                                ChannelEditPanel.this.controller
                                                                    .getConsoleUser().getUserId(),
                                                                new IProgressListener() {
                                                                    // Every checkpoint is forwarded to the controller as
                                                                    // a MainWindow, so this path requires the controller
                                                                    // to be a MainWindow or the cast throws.
                                                                    @Override
                                                                    public void checkpoint(
                                                                            String engineName,
                                                                            int stepNumber,
                                                                            int totalSteps) {
                                                                        ((MainWindow)ChannelEditPanel.this.controller)
                                                                            .channelBalanceStepCompleted(
                                                                                engineName,
                                                                                stepNumber,
                                                                                totalSteps);

                                                                    }
                                                                });
                                                return null;
                                            }

                                            @Override
                                            public void doUI(Object data) {
                                                // The local node id fills both node slots of the
                                                // event, and the event is attributed to the current
                                                // console user.
                                                String nodeId =
                                                        ChannelEditPanel.this.controller
                                                                .getSymmetricEngine().getNodeId();
                                                ChannelEditPanel.this.controller
                                                        .getConsoleEventService()
                                                        .addEvent(
                                                                new ConsoleEvent(
                                                                        ChannelEditPanel.this.controller
                                                                        .getConsoleUser().getUserId(),
                                                                "Channels Rebalanced", nodeId,
                                                                nodeId, null, null));
                                                // Refreshing with no parameters keeps the current
                                                // search text and reloads the grid with the new
                                                // channels.
                                                ChannelEditPanel.this.onRefresh();
                                            }
                                        },
                                        ChannelEditPanel.this.controller
                                                .getBackgroundRefresherService(),
                                        ChannelEditPanel.this.controller
                                                .getMessage("Failed to balance channels"));
                        // The wizard closes right after the progress dialog appears. The worker
                        // still holds the select and checkbox components, so it reads their values
                        // later.
                        dialog.show();
                        close();
                }
            });
            // Cancel closes the wizard without starting any work.
            Button cancelButton = new Button(controller.getMessage("Cancel"));
            cancelButton.addClickListener(event -> close());

            innerContent.add(autoCreateContentLayout);            
            // Expanding the content layout gives it the height that the header and footer leave
            // free.
            innerContent.expand(autoCreateContentLayout);
            
            // The footer holds the buttons in the order cancel, previous, next, finish.
            buildButtonFooter(cancelButton, previousButton, nextButton, finishButton);
            
            // The first screen is built last, once the buttons and layout exist, because it may
            // disable Next.
            buildFirstScreen();
            
        }

        /**
         * Clears the content and resets the header. The first time, it loads the group links for
         * this engine's node group. If there are none, it disables Next with a tooltip and shows
         * an error. Otherwise it creates a select preset to the first link with no empty choice.
         * Later calls re-add the existing select.
         */
        private void buildFirstScreen() {
            autoCreateContentLayout.removeAll();
            header.setText(controller.getMessage("Automatically create channels for:"));

            if (groupLinkSelect == null) {
                ISymmetricEngine engine = ChannelEditPanel.this.controller.getSymmetricEngine();
                List<NodeGroupLink> groupLinks = engine.getConfigurationService()
                        .getNodeGroupLinksFor(engine.getParameterService().getNodeGroupId(), false);
                if (groupLinks.isEmpty()) {
                    nextButton.setEnabled(false);
                    nextButton.getElement().setAttribute("title", controller.getMessage("No group links were found"));
                    Span errorSpan = UiUtils.getErrorSpan();
                    errorSpan.setText(controller.getMessage("No group links were found"));
                    autoCreateContentLayout.add(errorSpan);
                } else {
                    groupLinkSelect = new Select<>();
                    groupLinkSelect.setItems(groupLinks);
                    groupLinkSelect.setWidth("24em");
                    groupLinkSelect.setValue(!groupLinks.isEmpty() ? groupLinks.get(0) : null);
                    groupLinkSelect.setEmptySelectionAllowed(false);    
                    autoCreateContentLayout.add(groupLinkSelect);
                }
            } else {
                autoCreateContentLayout.add(groupLinkSelect);
            }

            // A 1px spacer separates the group link select from the checkbox.
            Span spacer = new Span();
            spacer.setHeight("1px");
            autoCreateContentLayout.add(spacer);

            // Created once and then re-added, so a ticked box stays ticked after Previous.
            if (splitExtractCheckbox == null) {
                splitExtractCheckbox = new Checkbox(
                        ChannelEditPanel.this.controller.getMessage("Split up extracting of large tables"));
            }
            autoCreateContentLayout.addAndExpand(splitExtractCheckbox);

        }

        /**
         * Template choices are limited to channels flagged for reload and sorted by
         * String.compareTo. For example, "reload2", "bulk" and "reload" become "bulk", "reload",
         * "reload2", and "bulk" is preselected.
         */
        private void buildSecondScreen() {
            autoCreateContentLayout.removeAll();
            header.setText(controller.getMessage("How many parallel channels?"));

            FormLayout fieldLayout = new FormLayout();

            if (copyFromChannelSelect == null) {
                List<String> channelIds = new ArrayList<>();

                Map<String, Channel> channels = ChannelEditPanel.this.controller.getSymmetricEngine().getConfigurationService().getChannels(false);
                for (Channel channel : channels.values()) {
                    if (channel.isReloadFlag()) {
                        channelIds.add(channel.getChannelId());
                    }
                }
                channelIds.sort(new Comparator<String>() {
                    @Override
                    public int compare(String s1, String s2) {
                        return s1.compareTo(s2);
                    }
                });
                // With no reload channel, Finish is disabled with a tooltip and no select is
                // created, so the next visit to this screen queries the channels again.
                if (channelIds.isEmpty()) {
                    finishButton.setEnabled(false);
                    finishButton.getElement().setAttribute("title", controller.getMessage("No channels were found"));
                    Span errorSpan = UiUtils.getErrorSpan();
                    errorSpan.setText(controller.getMessage("No channels were found"));
                    autoCreateContentLayout.add(errorSpan);
                } else {
                    copyFromChannelSelect = new Select<>();
                    copyFromChannelSelect.setItems(channelIds);
                    copyFromChannelSelect.setLabel(controller.getMessage("Copy from channel:"));
                    copyFromChannelSelect.setValue(!channelIds.isEmpty() ? channelIds.get(0) : null);
                    copyFromChannelSelect.setEmptySelectionAllowed(false);
                    fieldLayout.add(copyFromChannelSelect);
                }
            } else {
                fieldLayout.add(copyFromChannelSelect);
            }
            
            // The field and its binder are created together, once. "1" fails the range check,
            // "100" passes, and "abc" fails conversion with the same message.
            if (numberOfChannelsField == null) {
                numberOfChannelsField = new TextField(controller.getMessage("Number of channels:"));
                
                binder = new Binder<>();
                binder.forField(numberOfChannelsField)
                        .withConverter(new StringToIntegerConverter(controller.getMessage("Number of channels must be an integer between 2 and 100")))
                        .withValidator(value -> value != null && value >= 2 && value <= 100, controller.getMessage("Number of channels must be an integer between 2 and 100"))
                        .bind(bean -> Integer.parseInt(bean), (bean, value) -> bean=String.valueOf(bean));
            }
            
            // The count field is added even when no template channel exists, but in that case
            // Finish stays disabled.
            fieldLayout.add(numberOfChannelsField);
            
            autoCreateContentLayout.addAndExpand(fieldLayout);

        }

    }
}
