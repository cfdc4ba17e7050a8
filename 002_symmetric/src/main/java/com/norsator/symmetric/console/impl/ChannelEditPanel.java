/*
 * Lists the engine's node channels in a Vaadin grid and gates the panel's new, edit and delete
 * actions on the console user's privileges and on each channel's state. The grid is reloaded from
 * the configuration service after its cache is cleared, and an optional search value narrows the
 * rows by channel id. Two dialogs hang off the left button bar. A two-step wizard picks a node
 * group link and a reload channel to copy from, then asks the pro console service to balance that
 * many parallel channels for initial load. A tree window shows the connected database's non-system
 * tables grouped into numbered segments.
 */
package com.norsator.symmetric.console.impl;

import com.norsator.symmetric.console.model.ConsoleEvent;
import com.norsator.symmetric.console.ui.MainWindow;
import com.norsator.symmetric.console.ui.common.AbstractCrudPanel;
import com.norsator.symmetric.console.ui.common.InProgressDialog;
import com.norsator.symmetric.console.ui.common.BaseDialog;
import com.norsator.symmetric.console.ui.common.ConsoleController;
import com.norsator.symmetric.console.ui.common.ScreenPanel;
import com.norsator.symmetric.console.ui.common.UiUtils;
import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.button.ButtonVariant;
import com.vaadin.flow.component.checkbox.Checkbox;
import com.vaadin.flow.component.formlayout.FormLayout;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.orderedlayout.FlexLayout;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.select.Select;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.component.treegrid.TreeGrid;
import com.vaadin.flow.data.binder.Binder;
import com.vaadin.flow.data.binder.ValueContext;
import com.vaadin.flow.data.converter.StringToIntegerConverter;
import com.vaadin.flow.data.provider.hierarchy.TreeData;
import com.vaadin.flow.data.provider.hierarchy.TreeDataProvider;
import com.vaadin.flow.function.ValueProvider;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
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
import org.norsator.vaadin.ui.common.ResizableDialog;

/**
 * Most behaviour comes from AbstractCrudPanel through the overridden hooks below. Grid rows are
 * NodeChannel beans keyed by their channel id.
 */
public class ChannelEditPanel extends AbstractCrudPanel implements ScreenPanel {

    private static final long serialVersionUID = 1L;

    public ChannelEditPanel(ConsoleController controller) {
        super("Channels group captured data by sets of tables that will be batched up together and "
                + "transported together.  Once an error occurs on a channel, in order to perserve data consistency, data flow will "
                + "stop until the error is resolved.  Other channels will continue to be processed.  It is normally "
                + "a good idea to put related tables together in the same channel.  Channels can also be used to "
                + "segregate data so deadlocks can be avoided.", controller);
    }

    @Override
    public String getTitleKey() {
        return "Channels";
    }

    @Override
    public String getEditTitle() {
        return "Edit '%s' Channel";
    }

    @Override
    public String getNewTitle() {
        return "New Channel";
    }

    protected String channelIdOf(NodeChannel item) {
        return item.getChannelId();
    }

    /**
     * Adds up to two extra buttons. Table Segments appears only while the controller's experiment
     * switch is on. Auto Create is shown to anyone with read privilege on "Auto Create Channels"
     * but is enabled only with write privilege. A read-only user therefore sees a disabled button
     * whose title explains the role restriction. A user without read privilege gets no button at
     * all.
     */
    @Override
    protected void addButtonsLeft(FlexLayout buttonLayout) {
        Button segmentButton = new Button(controller.getMessage("Table Segments..."));
        segmentButton.getStyle().set("margin", "4px");
        segmentButton.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) 
                event -> openTableSegments(event));
        if (controller.isExperimentOn()) {
            buttonLayout.add(segmentButton);
        }

        Button autoCreateButton = new Button(controller.getMessage("Auto Create..."));
        autoCreateButton.getStyle().set("margin", "4px");
        autoCreateButton.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) 
                event -> openAutoCreateDialog(event));

        // The button is built and wired before the privilege checks, so only its enabled state and
        // visibility depend on the user.
        if (controller.getConsoleUser().hasPrivilegeWrite("Auto Create Channels")) {
            autoCreateButton.setEnabled(true);
        } else {
            autoCreateButton.getElement().setAttribute("title",
                    String.format("Your role '%s' does not have the privileges needed for this action.",
                            controller.getConsoleUser().getRole()));
            autoCreateButton.setEnabled(false);
        }
        if (controller.getConsoleUser().hasPrivilegeRead("Auto Create Channels")) {
            buttonLayout.add(autoCreateButton);
        }
    }

    /**
     * Builds a new wizard on every click. No earlier choices carry over between openings.
     */
    private void openAutoCreateDialog(ClickEvent event) {
        ChannelAutoCreateDialog autoCreateWindow = new ChannelAutoCreateDialog();
        autoCreateWindow.show();
    }

    /**
     * Only the description string is passed through controller.getMessage; the tree is built
     * inside the window's constructor, so opening it reads the database metadata each time.
     */
    private void openTableSegments(ClickEvent event) {
        TableSegmentWindow window = new TableSegmentWindow(controller, "Table Segments",
                "Tables with with a foreign key relationship should generally be located in the same channel.  "
                + "The following tree is a grouping of the tables found in the connected database by foreign key relationships.");
        window.open();
    }

    /**
     * The form receives the whole current selection, and newItemFlag tells it whether it is
     * creating a channel or editing one.
     */
    @Override
    protected AbstractEditForm<NodeChannel> createForm(boolean newItemFlag) {
        return new NodeChannelForm(controller, grid.getSelectedItems(), newItemFlag);
    }

    /**
     * A first parameter of the form "filter=value" pre-fills the search box before the base
     * refresh reloads the grid. For example "filter=sales" splits into ["filter","sales"] and the
     * box shows "sales". The -1 split limit keeps a trailing empty part, so "filter=" yields
     * ["filter",""] and clears the filter. Any other first key is ignored.
     */
    @Override
    public void onRefresh(Object... params) {
        if (params != null && params.length > 0 && params[0] != null && params[0] instanceof String) {
            String[] paramVals = ((String) params[0]).split("=", -1);
            if (paramVals[0].equals("filter")) {
                searchField.setValue(paramVals[1]);
            }
        }
        super.onRefresh(params);
    }

    @Override
    protected void initGrid() {
        grid = new Grid<>(NodeChannel.class);
    }

    /**
     * Clears the configuration cache first so the grid shows current database state instead of
     * cached channels. A non-blank search keeps only channels whose id contains the search text,
     * compared in lower case. For example "REL" matches "reload". A blank search shows every node
     * channel.
     */
    @Override
    protected void fillGrid(Grid grid) {
        IConfigurationService configurationService = controller.getSymmetricEngine().getConfigurationService();
        configurationService.clearCache();
        if (itemList != null) {
            itemList.clear();
        }

        // getNodeChannels is called with false in both branches, so filtered and unfiltered lists
        // come from the same source.
        if (!StringUtils.isBlank(searchField.getValue())) {
            itemList = new ArrayList<NodeChannel>();
            List<NodeChannel> allNodeChannels = configurationService.getNodeChannels(false);
            for (NodeChannel nodeChannel : allNodeChannels) {
                if (nodeChannel.getChannelId().toLowerCase().contains(searchField.getValue().toLowerCase())) {
                    itemList.add(nodeChannel);
                }
            }
        } else {
            itemList = (List) configurationService.getNodeChannels(false);
        }
        grid.setItems(itemList);
    }

    /**
     * Delete is allowed only when every selected channel passes three checks, made in this order:
     * write privilege on the Channels screen, not in use, and not one of the four system ids. The
     * loop stops at the first failing channel, and only that channel's reason goes into the
     * tooltip. An empty selection returns false without adding any tooltip text.
     */
    @Override
    protected boolean isDeleteEnabled(StringBuilder tooltip) {
        IConfigurationService configurationService = controller.getSymmetricEngine().getConfigurationService();
        // delete
        if (!grid.getSelectedItems().isEmpty()) {
            // The privilege check does not depend on the channel, but it runs inside the loop. It
            // therefore takes effect only when at least one item is selected.
            for (Iterator it = grid.getSelectedItems().iterator(); it.hasNext();) {
                Channel channel = ((NodeChannel) it.next()).getChannel();
                // permission
                if (!controller.getConsoleUser().hasPrivilegeWrite("Channels Screen")) {
                    tooltip.append(String.format("Your role '%s' does not have the privileges needed for this action.",
                            controller.getConsoleUser().getRole()));
                    return false;
                // in use
                } else if (configurationService.isChannelInUse(channel.getChannelId()))  {
                    tooltip.append(String.format("Channel '%s' is in use.", channel.getChannelId()));
                    return false;
                // system channel
                } else if (channel.getChannelId().equals("config") ||
                        channel.getChannelId().equals("reload") ||
                        channel.getChannelId().equals("heartbeat") ||
                        channel.getChannelId().equals("filesync")) {
                    tooltip.append(String.format("The system channel '%s' can never be deleted.", channel.getChannelId()));
                    return false;
                }
            }
            return true;
        } else {
            return false; 
        }
    }

    /**
     * New and edit both depend only on write privilege for "Channels Screen". They ignore the
     * selection here; selection handling is left to the base panel.
     */
    @Override
    protected boolean isNewEnabled(StringBuilder tooltip) {
        if (controller.getConsoleUser().hasPrivilegeWrite("Channels Screen")) {
            return true;
        } else {
            tooltip.append(String.format("Your role '%s' does not have the privileges needed for this action.",
                    controller.getConsoleUser().getRole()));
            return false;
        }
    }

    @Override
    protected boolean isEditEnabled(StringBuilder tooltip) {
        if (controller.getConsoleUser().hasPrivilegeWrite("Channels Screen")) {
            return true;
        } else {
            // A null role is shown as "unknown" in the tooltip rather than being passed to the
            // format call as null.
            String consoleRoleId = "unknown";
            if (controller.getConsoleUser().getRole() != null) {
                consoleRoleId = controller.getConsoleUser().getRole();
            }
            tooltip.append(String.format("Your role '%s' does not have the privileges needed for this action.",
                    consoleRoleId));
            return false;
        }
    }

    /**
     * Read privilege alone decides this. A user who can read the screen but not write still gets
     * true here, and the enable checks above then block the individual actions.
     */
    @Override
    protected boolean gridCanBeModified() {
        if (controller.getConsoleUser().hasPrivilegeRead("Channels Screen")) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Matches the bean property name, which also serves as the column key in
     * getVisibleGridColumns.
     */
    @Override
    protected String getKeyColumn() {
        return "channelId";
    }

    @Override
    protected String[] getFilterColumns() {
        String[] columns = { "channelId" };
        return columns;
    }

    /**
     * A LinkedHashMap keeps insertion order, so the order of the put calls becomes the column
     * order. Keys are NodeChannel property names, and values are the localized headers.
     */
    @Override
    protected Map<String, String> getVisibleGridColumns() {
        // PROPERTY_ID -> Column Name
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

    /**
     * Hides 11 of the 19 columns defined above. Eight stay visible: channel id, processing order,
     * batch algorithm, max batch size, max batches to send, max data to route, max KB/s and queue.
     * Each key must match a column on the grid, because getColumnByKey returns null for an unknown
     * key and the setVisible call would then fail.
     */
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
        return "/doc/html/user-guide.html#_channels";
    }

    /**
     * Two-screen wizard. Screen one holds the group link and the split option. Screen two holds
     * the source channel and the channel count. Each widget is created once and kept in a field,
     * so values survive moving back and forth with Previous and Next. Finish is visible only on
     * screen two, so the binder and channel select exist before onFinish can run.
     */
    class ChannelAutoCreateDialog extends ResizableDialog {
        private static final long serialVersionUID = 1L;
        VerticalLayout layout;
        Select<NodeGroupLink> groupLinkSelect;
        Checkbox splitCheckbox;
        Select<String> channelSelect;
        TextField channelCountField;
        Binder<String> binder;
        Button nextButton = new Button(controller.getMessage("Next"));
        Button previousButton = new Button(controller.getMessage("Previous"));
        Button finishButton = new Button(controller.getMessage("Finish"));
        Span subHeader = UiUtils.createSubHeader(controller, controller.getMessage("Automatically create channels for:"));

        public ChannelAutoCreateDialog() {
            super(controller.getMessage("Auto Create Channels"));
            setHeight("480px");
            setWidth("580px");
            layout = new VerticalLayout();
            layout.setSizeFull();
            innerContent.add(subHeader);
            // Initial button state matches the first screen: Previous cannot be used yet and
            // Finish is hidden until screen two.
            previousButton.setEnabled(false);
            finishButton.setVisible(false);
            nextButton.addThemeVariants(ButtonVariant.LUMO_PRIMARY);
            finishButton.addThemeVariants(ButtonVariant.LUMO_PRIMARY);
            nextButton.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) event -> showSecondScreen(event));
            previousButton.addClickListener((ComponentEventListener<ClickEvent<Button>>& Serializable) event -> showFirstScreen(event));
            finishButton.addClickListener((ComponentEventListener<ClickEvent<Button>>& Serializable) event -> onFinish(event));

            Button cancelButton = new Button(controller.getMessage("Cancel"));
            cancelButton.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) event -> onCancel(event));
            innerContent.add(layout);
            innerContent.expand(layout);
            HorizontalLayout buttonLayout = new HorizontalLayout();
            buttonLayout.setSpacing(true);
            buttonLayout.setWidthFull();
            innerContent.add(buttonLayout);
            buttonLayout.add(new Span());
            buttonLayout.add(cancelButton);
            buttonLayout.add(previousButton);
            buttonLayout.add(nextButton);
            buttonLayout.add(finishButton);
            
            buildFirstScreen();
        }

        /**
         * layout.removeAll detaches the current screen's widgets, and the saved fields are
         * re-added. When the engine's node group has no links, Next is disabled with an
         * explanation and groupLinkSelect stays null. The lookup is then repeated the next time
         * this screen is built.
         */
        private void buildFirstScreen() {
            layout.removeAll();
            subHeader.setText(controller.getMessage("Automatically create channels for:"));
            if (groupLinkSelect == null) {
                ISymmetricEngine engine = controller.getSymmetricEngine();
                List<NodeGroupLink> groupLinks = engine.getConfigurationService().getNodeGroupLinksFor(engine
                        .getParameterService().getNodeGroupId(), false);
                if (groupLinks.isEmpty()) {
                    nextButton.setEnabled(false);
                    nextButton.getElement().setAttribute("title", controller.getMessage("No group links were found"));
                    Span errorSpan = UiUtils.getErrorSpan(); 
                    errorSpan.setText(controller.getMessage("No group links were found"));
                    layout.add(errorSpan);
                } else {
                    // The first link is preselected and empty selection is turned off, so later
                    // code can read a non-null group link.
                    groupLinkSelect = new Select<NodeGroupLink>(groupLinks.toArray(new NodeGroupLink[groupLinks.size()]));
                    groupLinkSelect.setWidth("24em");
                    groupLinkSelect.setValue(!groupLinks.isEmpty() ? groupLinks.get(0) : null);
                    groupLinkSelect.setEmptySelectionAllowed(false);
                    layout.add(groupLinkSelect);
                }
            } else {
                layout.add(groupLinkSelect);
            }
            Span spacer = new Span();
            spacer.setHeight("1px");
            layout.add(spacer);
            // Created lazily like the other widgets, so its checked state is kept when the user
            // returns from screen two.
            if (splitCheckbox == null) {
                splitCheckbox = new Checkbox(controller.getMessage("Split up extracting of large tables"));
            }
            layout.addAndExpand(splitCheckbox);
        }

        /**
         * Only channels flagged as reload channels are offered as the copy source. When none
         * exist, Finish is disabled and an error is shown instead of the select.
         */
        @SuppressWarnings("unchecked")
        private void buildSecondScreen() {
            layout.removeAll();
            subHeader.setText(controller.getMessage("How many parallel channels?"));
            FormLayout fieldLayout = new FormLayout();

            if (channelSelect == null) {
                List<String> channelIds = new ArrayList<String>();
                Map<String, Channel> channels = controller.getSymmetricEngine().getConfigurationService().getChannels(false);
                for (Channel channel : channels.values()) {
                    if (channel.isReloadFlag()) {
                        channelIds.add(channel.getChannelId());
                    }
                }

                // Sorts ids in natural String order, which is case-sensitive. For example
                // "reload_b" and "Reload_a" end up as "Reload_a", "reload_b", because upper case
                // letters sort first.
                channelIds.sort(new Comparator() {
                    public int compareIds(String s1, String s2) {
                        return s1.compareTo(s2);
                    }

                    @Override
                    public int compare(Object o1, Object o2) {
                        return compareIds((String) o1, (String) o2);
                    }
                });

                if (channelIds.isEmpty()) {
                    finishButton.setEnabled(false);
                    finishButton.getElement().setAttribute("title", controller.getMessage("No channels were found"));
                    Span errorSpan = UiUtils.getErrorSpan(); 
                    errorSpan.setText(controller.getMessage("No channels were found"));
                    layout.add(errorSpan);
                } else {
                    // The first id after sorting is preselected, and empty selection is turned
                    // off, so onFinish always gets a channel id.
                    channelSelect = new Select<String>(channelIds.toArray(new String[channelIds.size()]));
                    channelSelect.setLabel(controller.getMessage("Copy from channel:"));
                    channelSelect.setValue(!channelIds.isEmpty() ? channelIds.get(0) : null);
                    channelSelect.setEmptySelectionAllowed(false);
                    fieldLayout.add(channelSelect);
                }
            } else {
                fieldLayout.add(channelSelect);
            }
            if (channelCountField == null) {
                channelCountField = new TextField(controller.getMessage("Number of channels:"));
                binder = new Binder<String>();
                // The converter rejects non-numeric text such as "abc". The validator then rejects
                // integers outside 2 to 100, such as "1" or "101". Both failures show the same
                // message. The binder is built together with the field, so it exists exactly when
                // channelCountField does.
                binder.forField(channelCountField)
                        .withConverter(new StringToIntegerConverter(
                                controller.getMessage("Number of channels must be an integer between 2 and 100")))
                        .withValidator((count) -> isValidChannelCount(count),
                                controller.getMessage("Number of channels must be an integer between 2 and 100"))
                        .bind((s) -> parseChannelCount(s), (s, i) -> storeChannelCount(s, i));
            }
            fieldLayout.add(channelCountField);

            layout.addAndExpand(fieldLayout);
        }

        private static void storeChannelCount(String s, Integer i) {
            s = String.valueOf(s);
        }

        private static Integer parseChannelCount(String count) {
            return Integer.parseInt(count);
        }

        /**
         * Inclusive range check that treats null as invalid. For example 2 and 100 pass, while 1
         * and 101 fail.
         */
        private static boolean isValidChannelCount(Integer count) {
            return count != null && (count >= 2 && count <= 100);
        }

        private void onCancel(ClickEvent event) {
            close();
        }

        /**
         * Runs only if the binder accepts the count. The text is then converted again with the
         * same kind of converter to get the Integer. The balancing call is wrapped in an
         * InProgressDialog. The wizard closes right after that dialog is shown, so the progress
         * dialog alone reports the outcome.
         */
        private void onFinish(ClickEvent event) {
            if (binder.validate().isOk()) {
                final Integer channelCount = new StringToIntegerConverter(
                        controller.getMessage("Number of channels must be an integer between 2 and 100"))
                        .convertToModel(channelCountField.getValue(), new ValueContext(channelCountField))
                        .getOrThrow(msg -> new IllegalStateException(msg));
                InProgressDialog<Object> dialog = new InProgressDialog<>(
                        controller.getMessage("Balancing Channels..."), new InProgressDialog.InProgressWorker<Object>() {
                            @Override
                            public Object doWork() {
                                // Reads the selections inside doWork, when the worker runs, rather
                                // than when the worker is created.
                                NodeGroupLink groupLinkSelection = groupLinkSelect.getValue();
                                // The count was converted with the same converter the binder
                                // uses, after validation accepted it as an integer from 2 to 100.
                                controller.getProConsoleService().balanceChannelsForInitialLoad(
                                        groupLinkSelection.getSourceNodeGroupId(), groupLinkSelection.getTargetNodeGroupId(),
                                        channelCount, channelSelect.getValue(), splitCheckbox.getValue(),
                                        controller.getConsoleUser().getUserId(), new IProgressListener() {
                                            // Progress callbacks are forwarded to the main window
                                            // by casting the controller. This requires the
                                            // controller to be a MainWindow.
                                            @Override
                                            public void checkpoint(String engineName, int stepNumber, int totalSteps) {
                                                ((MainWindow) controller).updateBalanceProgress(engineName, stepNumber, totalSteps);
                                            }
                                        });
                                return null;
                            }

                            // After balancing, records a "Channels Rebalanced" console event that
                            // uses this engine's node id for both node fields. It then refreshes
                            // the outer panel so the grid shows the new channels. Refresh is
                            // called without parameters, so it keeps the current search value.
                            @Override
                            public void doUI(Object data) {
                                String nodeId = controller.getSymmetricEngine().getNodeId();
                                controller.getConsoleEventService().addEvent(new ConsoleEvent(controller.getConsoleUser().getUserId(),
                                        "Channels Rebalanced", nodeId, nodeId, null, null));
                                ChannelEditPanel.this.onRefresh();
                            }
                        }, controller.getBackgroundRefresherService(), controller.getMessage("Failed to balance channels"));
                dialog.show();
                close();
            }
        }

        /**
         * Rebuilds screen one from the saved widgets and resets the buttons to the first-screen
         * state.
         */
        private void showFirstScreen(ClickEvent event) {
            buildFirstScreen();
            nextButton.setVisible(true);
            previousButton.setEnabled(false);
            finishButton.setVisible(false);
        }

        /**
         * Building screen two can disable Finish when no reload channel exists. This method only
         * changes Finish's visibility, so that disabled state stays in place.
         */
        private void showSecondScreen(ClickEvent event) {
            buildSecondScreen();
            nextButton.setVisible(false);
            previousButton.setEnabled(true);
            finishButton.setVisible(true);
        }
    }

    /**
     * Read-only dialog that closes on Escape or an outside click. It shows a tree of table
     * segments above the explanatory text.
     */
    class TableSegmentWindow extends BaseDialog {

        private static final long serialVersionUID = 1L;

        String columnName = "name";

        private final VerticalLayout treeLayout;

        public TableSegmentWindow(ConsoleController controller, String titleKey, String descriptionKey) {
            super(controller, titleKey);
            setWidth("425px");
            setCloseOnEsc(true);
            setCloseOnOutsideClick(true);
            VerticalLayout layout = new VerticalLayout();
            layout.setSpacing(true);
            layout.setClassName("dialog-content");
            addAndExpand(layout);
            treeLayout = new VerticalLayout();
            layout.add(treeLayout);
            layout.add(new Span(controller.getMessage(descriptionKey)));
            buildTree();
        }

        /**
         * Each tree node is a plain String: either a "Segment n" label or a table name. The node
         * is rendered as a Span. expandRecursively with depth 0 expands only the root segment
         * nodes, so each segment's tables are listed when the dialog opens.
         */
        private void buildTree() {
            TreeGrid<String> tree = new TreeGrid();
            tree.addComponentHierarchyColumn((ValueProvider<String, Span> & Serializable)
                    s -> createSpan(s));
            tree.setDataProvider(createTreeData());
            tree.expandRecursively(tree.getTreeData().getRootItems(), 0);
            treeLayout.add(tree);
        }

        private static Span createSpan(String item) {
            return new Span(item);
        }

        /**
         * Reads every table from the connected database, then drops the engine's own tables before
         * grouping. A table counts as the engine's own when the "sync.table.prefix" parameter is
         * not blank and the table name starts with that prefix followed by an underscore. For
         * example, with prefix "sym", "sym_channel" is removed while "symbol" and "sym" are kept.
         * A blank prefix keeps every table.
         */
        private TreeDataProvider<String> createTreeData() {
            TreeData<String> treeData = new TreeData<String>();
            ISymmetricEngine engine = controller.getSymmetricEngine();
            IDatabasePlatform platform = engine.getSymmetricDialect().getPlatform();
            Database db = platform.readDatabase(null, null, null);
            Table[] tables = db.getTables();

            // Remove the sym tables
            List<Table> tableList = new ArrayList<Table>();
            IParameterService parameterService = engine.getParameterService();
            String cfgPrefix = parameterService.getString("sync.table.prefix");
            for (Table table : tables) {
                if (StringUtils.isNotBlank(cfgPrefix) ? 
                        !table.getName().startsWith(cfgPrefix + "_") : true) {
                    tableList.add(table);
                }
            }
            tables = tableList.toArray(new Table[tableList.size()]);

            // TableSegmenter returns the groups as lists of tables. Each group becomes a root node
            // labelled from 1 upward ("Segment 1", "Segment 2", and so on), with its table names
            // as children.
            List<List<Table>> segments = TableSegmenter.segment(tables);
            for (int i = 0; i < segments.size(); i++) {
                String parent = "Segment " + (i + 1);
                treeData.addItem(null, parent);
                for (int j = 0; j < segments.get(i).size(); j++) {
                    List<Table> segment = segments.get(i);
                    treeData.addItem(parent, segment.get(j).getName());
                }
            }

            return new TreeDataProvider<String>(treeData);

        }
    }

    /**
     * Derives an item's identity from its channel id via channelIdOf. This matches the "channelId"
     * key column above.
     */
    @Override
    protected String getId(Object o) {
        return channelIdOf((NodeChannel) o);
    }
}
