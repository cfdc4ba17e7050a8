/*
 * Shows the table capture triggers in a grid that can be narrowed by channel, node group link,
 * router id and a search field, and warns about tables whose active trigger history has no primary
 * key. onRefresh groups trigger routers by trigger id in triggerRouterMap, reloads triggerList,
 * rebuilds the three drop-down choices from the values those triggers use, and rechecks for
 * missing keys. fillGrid then passes triggerList through each filter in turn and pushes the result
 * to the grid. A leading icon column, built from triggerRouterMap, shows whether data leaves,
 * enters, or does both for the local node group. The inner MissingPkDialog lists the flagged
 * histories, can open them for editing, and reruns the check after re-syncing triggers. init must
 * run before onRefresh or fillGrid, because both read the three selects it creates.
 */
package com.norsator.symmetric.console.ui.screen.configure;

import com.norsator.symmetric.console.ui.common.AbstractEditPanel;
import com.norsator.symmetric.console.ui.common.IUIController;
import com.norsator.symmetric.console.ui.common.InProgressDialog;
import com.norsator.symmetric.console.ui.common.SyncTriggersWorker;
import com.norsator.symmetric.console.ui.common.UiUtils;
import com.norsator.symmetric.console.ui.form.AbstractForm;
import com.norsator.symmetric.console.ui.form.TableCaptureForm;
import com.norsator.symmetric.console.ui.wizard.table.AddTablesWizard;
import com.vaadin.flow.component.AbstractField;
import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.HasValue;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.button.ButtonVariant;
import com.vaadin.flow.component.contextmenu.ContextMenu;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.html.Image;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.icon.Icon;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.orderedlayout.FlexComponent;
import com.vaadin.flow.component.orderedlayout.FlexLayout;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.select.Select;
import com.vaadin.flow.data.renderer.ComponentRenderer;
import com.vaadin.flow.shared.Registration;

import java.util.ArrayList;
import java.util.Arrays;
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
import org.norsator.symmetric.model.Channel;
import org.norsator.symmetric.model.NodeGroupLink;
import org.norsator.symmetric.model.Router;
import org.norsator.symmetric.model.Trigger;
import org.norsator.symmetric.model.TriggerHistory;
import org.norsator.symmetric.model.TriggerRouter;
import org.norsator.symmetric.service.ITriggerRouterService;
import org.norsator.vaadin.ui.common.CommonUiUtils;
import org.norsator.vaadin.ui.common.Label;
import org.norsator.vaadin.ui.common.ResizableDialog;

@SuppressWarnings("serial")
public class TableCaptureEditPanel extends AbstractEditPanel<Trigger> {

    private static final long serialVersionUID = 1L;

    /**
     * Triggers loaded by the last onRefresh. fillGrid copies and filters this list, and the
     * drop-down choices are built only from values that these triggers use.
     */
    private List<Trigger> triggerList;

    /**
     * Trigger routers grouped by trigger id and rebuilt on every refresh. A trigger with no
     * routers has no entry, so every lookup checks for null.
     */
    private Map<String, Set<TriggerRouter>> triggerRouterMap;

    /**
     * Item 0 is the localized "Show All Channels" text, which fillGrid treats the same as null,
     * meaning no channel filter.
     */
    private Select<String> channelSelect;

    /**
     * Holds NodeGroupLink toString labels. fillGrid compares each router's link label against the
     * selected text.
     */
    private Select<String> groupLinkSelect;

    private Select<String> routerIdSelect;

    /**
     * Kept in a field so the same listener instance can be removed and added again on each
     * refresh.
     */
    private HasValue.ValueChangeListener<AbstractField.ComponentValueChangeEvent<Select<String>, String>> channelSelectListener;

    private HasValue.ValueChangeListener<AbstractField.ComponentValueChangeEvent<Select<String>, String>> groupLinkSelectListener;

    private HasValue.ValueChangeListener<AbstractField.ComponentValueChangeEvent<Select<String>, String>> routerIdSelectListener;

    /**
     * Handle from the most recent addValueChangeListener. onRefresh removes it before it resets
     * the items and value, so that the reset does not fire refreshUI, and then registers the
     * listener again.
     */
    private Registration channelSelectListenerRegistration;

    private Registration groupLinkSelectListenerRegistration;

    private Registration routerIdSelectListenerRegistration;

    /**
     * Hidden until checkForMissingPks finds at least one flagged history.
     */
    private HorizontalLayout warningLayout;

    private Span warningSpan;

    /**
     * Replaced by a new list on each check. It holds at most one history per trigger id, taken
     * from the history with the highest id, and both the warning count and the dialog grid read
     * it.
     */
    private List<TriggerHistory> historiesMissingPks;

    public TableCaptureEditPanel(IUIController controller) {
        super("Table capture is a representation of tables for which data is captured to be routed to another system.", controller);
    }

    @Override
    public void init() {
        super.init();

        // init may run more than once, so the selects and listeners are created only on the first
        // call and later calls keep the same instances.
        if (channelSelect == null) {
            channelSelect = new Select<>();
            channelSelect.setEmptySelectionAllowed(false);
            channelSelect.setWidth("12em");
            channelSelect.getStyle().set("margin", "0");
            // Every filter change just refreshes the UI. The listener is attached in onRefresh
            // only after the choices and value are in place.
            channelSelectListener = ((AbstractField.ComponentValueChangeEvent<Select<String>, String> event) -> {
                refreshUI();
            });

            groupLinkSelect = new Select<>();
            groupLinkSelect.setEmptySelectionAllowed(false);
            groupLinkSelect.setWidth("13em");
            groupLinkSelect.getStyle().set("margin", "0 0 0 16px");
            groupLinkSelectListener = ((AbstractField.ComponentValueChangeEvent<Select<String>, String> event) -> {
                refreshUI();
            });

            routerIdSelect = new Select<>();
            routerIdSelect.setEmptySelectionAllowed(false);
            routerIdSelect.setWidth("13em");
            routerIdSelect.getStyle().set("margin", "0 16px");
            routerIdSelectListener = ((AbstractField.ComponentValueChangeEvent<Select<String>, String> event) -> {
                refreshUI();
            });
        }
    }

    @Override
    protected Component buildMainTab() {
        // The cast assumes the superclass builds a VerticalLayout and would throw a
        // ClassCastException for any other layout type.
        VerticalLayout layout = (VerticalLayout) super.buildMainTab();

        Icon icon = new Icon(VaadinIcon.EXCLAMATION_CIRCLE);
        icon.setClassName("unhealthy");
        warningSpan = new Span();
        warningSpan.setClassName("unhealthy");
        Button viewButton = new Button(controller.getMessage("View"));
        viewButton.addClickListener((ClickEvent<Button> event) -> {
            // Reloads the triggers here instead of reusing the field, so the dialog matches the
            // current configuration. checkForMissingPks also refreshes historiesMissingPks and the
            // warning text before the list is tested.
            List<Trigger> triggerList = controller.getSymmetricEngine().getTriggerRouterService().getTriggers(false);
            checkForMissingPks(triggerList);
            if (!historiesMissingPks.isEmpty()) {
                MissingPkDialog dialog = new MissingPkDialog(triggerList);
                dialog.open();
            } else {
                CommonUiUtils.notify(controller.getMessage("There is no longer any table capture configured for tables without a primary key."));
            }
        });
        warningLayout = new HorizontalLayout(icon, warningSpan, viewButton);
        warningLayout.setVisible(false);
        warningLayout.setVerticalComponentAlignment(FlexComponent.Alignment.CENTER, icon, warningSpan);
        // Index 1 places the warning right after the first component of the superclass layout.
        layout.addComponentAtIndex(1, warningLayout);

        return layout;
    }

    @Override
    public String getTitleKey() {
        return "Table Capture";
    }

    @Override
    public String getEditTitle() {
        return "Edit '%s' Table Capture";
    }

    @Override
    public String getNewTitle() {
        return "New Table Capture";
    }

    @Override
    protected String getId(Trigger item) {
        return item.getTriggerId();
    }

    @Override
    protected void itemSelected() {
    }

    @Override
    protected void noItemsSelected() {
    }

    @Override
    protected void addButtonsLeft(FlexLayout buttonLayout) {
        Button autoCreateButton = new Button(controller.getMessage("Auto Create..."));
        autoCreateButton.getStyle().set("margin", "4px");
        autoCreateButton.addClickListener((ClickEvent<Button> event) -> {
            // The wizard opens only when checkLicenseViolations returns false, and it starts from
            // the rows currently selected in the grid.
            if (!controller.checkLicenseViolations(0, 1, null)) {
                AddTablesWizard window = new AddTablesWizard(controller, true, false, null, grid.getSelectedItems(), TableCaptureEditPanel.this) {
                    private static final long serialVersionUID = 1L;

                    // Refreshes the panel when the wizard closes, so any tables it added appear in
                    // the grid.
                    @Override
                    public void close() {
                        super.close();
                        TableCaptureEditPanel.this.onRefresh();
                    }
                };
                window.open();
            }
        });
        // A write privilege enables the button. A read-only user sees it disabled with a tooltip
        // naming their role, and a user without read privilege does not get the button at all.
        if (controller.getConsoleUser().hasPrivilegeWrite("Auto Create Tables")) {
            autoCreateButton.setEnabled(true);
        } else {
            autoCreateButton.getElement().setAttribute("title",
                    String.format("Your role '%s' does not have the privileges needed for this action.",
                            controller.getConsoleUser().getRole()));
            autoCreateButton.setEnabled(false);
        }

        if (controller.getConsoleUser().hasPrivilegeRead("Auto Create Tables")) {
            buttonLayout.add(autoCreateButton);
        }
    }

    @Override
    protected void addButtonsRight(FlexLayout buttonLayout) {
        buttonLayout.add(channelSelect, groupLinkSelect, routerIdSelect);
    }

    @Override
    protected boolean gridCanBeModified() {
        // Read privilege on either the manual or the auto create action is enough to let the grid
        // be modified.
        if (controller.getConsoleUser().hasPrivilegeRead("Create/Edit/Delete Tables") || controller.getConsoleUser().hasPrivilegeRead("Auto Create Tables")) {
            return true;
        }
        return false;
    }

    @Override
    public void onRefresh(Object... params) {
        ITriggerRouterService triggerRouterService = controller.getSymmetricEngine().getTriggerRouterService();
        List<TriggerRouter> triggerRouters = triggerRouterService.getTriggerRouters(false);
        // The map is reused across refreshes and cleared, so routers that have been deleted do not
        // linger.
        if (triggerRouterMap == null) {
            triggerRouterMap = new HashMap<>();
        } else {
            triggerRouterMap.clear();
        }
        // Builds one set per trigger id, for example two routers on trigger "orders" give
        // triggerRouterMap {"orders" -> {r1, r2}}.
        for (TriggerRouter triggerRouter : triggerRouters) {
            String triggerId = triggerRouter.getTriggerId();
            if (!triggerRouterMap.containsKey(triggerId)) {
                triggerRouterMap.put(triggerId, new HashSet<>());
            }
            triggerRouterMap.get(triggerId).add(triggerRouter);
        }

        // A first parameter such as "filter=orders" splits into ["filter", "orders"] and puts
        // "orders" in the search field before the grid is filled.
        if (params != null && params.length > 0 && params[0] != null && params[0] instanceof String) {
            String[] paramVals = ((String) params[0]).split("=", -1);
            if (paramVals[0].equals("filter")) {
                searchField.setValue(paramVals[1]);
            }
        }

        // Loaded before the superclass refresh runs, because fillGrid copies from this field.
        triggerList = triggerRouterService.getTriggers(false);
        super.onRefresh(params);

        // Keeps the user's current choice across the rebuild. A blank value, as on the first
        // refresh, falls back to the Show All text.
        String selectedChannelId = channelSelect.getValue();
        selectedChannelId = StringUtils.isBlank(selectedChannelId) ? controller.getMessage("Show All Channels") : selectedChannelId;
        // Detaches the listener so that setItems and setValue below do not trigger refreshUI while
        // the choices are being rebuilt.
        if (channelSelectListenerRegistration != null) {
            channelSelectListenerRegistration.remove();
        }
        List<String> channelList = new ArrayList<>();
        if (triggerList != null) {
            Map<String, Channel> channels = controller.getSymmetricEngine().getConfigurationService().getChannels(false);
            for (Iterator<Channel> iter = channels.values().iterator(); iter.hasNext();) {
                Channel channel = iter.next();
                String channelId = channel.getChannelId();
                // Lists a channel only when it is not a file sync channel, is used by at least one
                // loaded trigger, and has a non-blank id.
                if (!channel.isFileSyncFlag() && triggerList.stream().anyMatch(trigger -> trigger.getChannelId().equals(channelId))
                        && StringUtils.isNotBlank(channelId)) {
                    channelList.add(channelId);
                }
            }
            channelList.sort(null);
        }
        // The Show All entry is added after sorting, at index 0, so it stays first whatever the
        // channel names are.
        channelList.add(0, controller.getMessage("Show All Channels"));
        channelSelect.setItems(channelList);
        channelSelect.setValue(selectedChannelId);
        channelSelectListenerRegistration = channelSelect.addValueChangeListener(channelSelectListener);

        String selectedGroupLink = groupLinkSelect.getValue();
        selectedGroupLink = StringUtils.isBlank(selectedGroupLink) ? controller.getMessage("Show All Group Links") : selectedGroupLink;
        if (groupLinkSelectListenerRegistration != null) {
            groupLinkSelectListenerRegistration.remove();
        }
        List<String> groupLinkList = new ArrayList<>();
        if (triggerList != null) {
            List<NodeGroupLink> groupLinks = controller.getSymmetricEngine().getConfigurationService().getNodeGroupLinks(false);
            for (Iterator<NodeGroupLink> iter = groupLinks.iterator(); iter.hasNext();) {
                NodeGroupLink groupLink = iter.next();
                // The break stops at the first trigger with a router on this link, so each link
                // from getNodeGroupLinks is added at most once.
                for (Trigger trigger : triggerList) {
                    Set<TriggerRouter> triggerRouterSet = triggerRouterMap.get(trigger.getTriggerId());
                    // Links are matched with NodeGroupLink.equals but stored by toString, and that
                    // string is what fillGrid compares against later.
                    if (triggerRouterSet != null && triggerRouterSet.stream().anyMatch(triggerRouter -> triggerRouter.getRouter().getNodeGroupLink().equals(groupLink)
                            && StringUtils.isNotBlank(groupLink.toString()))) {
                        groupLinkList.add(groupLink.toString());
                        break;
                    }
                }
            }
            groupLinkList.sort(null);
        }
        groupLinkList.add(0, controller.getMessage("Show All Group Links"));
        groupLinkSelect.setItems(groupLinkList);
        groupLinkSelect.setValue(selectedGroupLink);
        groupLinkSelectListenerRegistration = groupLinkSelect.addValueChangeListener(groupLinkSelectListener);

        String selectedRouterId = routerIdSelect.getValue();
        selectedRouterId = StringUtils.isBlank(selectedRouterId) ? controller.getMessage("Show All Router IDs") : selectedRouterId;
        if (routerIdSelectListenerRegistration != null) {
            routerIdSelectListenerRegistration.remove();
        }
        List<String> routerIdList = new ArrayList<>();
        if (triggerList != null) {
            List<Router> routers = triggerRouterService.getRouters();
            for (Iterator<Router> iter = routers.iterator(); iter.hasNext();) {
                Router router = iter.next();
                // Same pattern as the group links: a router id is listed once if any trigger has a
                // trigger router whose Router equals this one.
                for (Trigger trigger : triggerList) {
                    Set<TriggerRouter> triggerRouterSet = triggerRouterMap.get(trigger.getTriggerId());
                    if (triggerRouterSet != null && triggerRouterSet.stream().anyMatch(triggerRouter -> triggerRouter.getRouter()
                            .equals(router) && StringUtils.isNotBlank(router.getRouterId()))) {
                        routerIdList.add(router.getRouterId());
                        break;
                    }
                }
            }
            routerIdList.sort(null);
        }
        routerIdList.add(0, controller.getMessage("Show All Router IDs"));
        routerIdSelect.setItems(routerIdList);
        routerIdSelect.setValue(selectedRouterId);
        routerIdSelectListenerRegistration = routerIdSelect.addValueChangeListener(routerIdSelectListener);

        // Rechecks with the freshly loaded triggers, which updates the warning banner.
        checkForMissingPks(triggerList);
    }

    /**
     * Collects active histories that are flagged as missing a primary key, have an update or
     * delete trigger name, and belong to a trigger in the given list. It keeps only the first such
     * history per trigger id, then shows or hides the warning with the count.
     */
    private void checkForMissingPks(List<Trigger> triggerList) {
        historiesMissingPks = new ArrayList<>();
        List<TriggerHistory> activeHistories = controller.getSymmetricEngine().getTriggerRouterService().getActiveTriggerHistoriesFromCache();
        // Sorts by descending history id, so the highest id for each trigger is met first and the
        // duplicate check skips older ones. For ids 5 and 9, compare(5, 9) returns 4, which places
        // 9 before 5.
        Collections.sort(activeHistories, (h0, h1) -> h1.getTriggerHistoryId()-h0.getTriggerHistoryId());
        for (TriggerHistory history : activeHistories) {
            // Only histories with an update or delete trigger are counted, since the dialog text
            // ties the slowdown to replicating updates and deletes.
            if (history.isMissingPk() && (history.getNameForUpdateTrigger() != null || history.getNameForDeleteTrigger() != null) &&
                    !historiesMissingPks.stream().anyMatch(hist -> hist.getTriggerId().equals(history.getTriggerId())) &&
                    triggerList.stream().anyMatch(t -> t.getTriggerId().equals(history.getTriggerId()))) {
                historiesMissingPks.add(history);
            }
        }
        if (!historiesMissingPks.isEmpty()) {
            if (historiesMissingPks.size() == 1) {
                warningSpan.setText(controller.getMessage("There is 1 table without a primary key, which can cause slow replication and duplicate rows."));
            } else {
                // The count fills the %d placeholder, for example 3 flagged histories give "There
                // are 3 tables without a primary key...".
                warningSpan.setText(controller.getMessage("There are %d tables without a primary key, which can cause slow replication.", historiesMissingPks.size()));
            }
            warningLayout.setVisible(true);
        } else {
            warningLayout.setVisible(false);
        }
    }

    @Override
    protected AbstractForm<Trigger> createForm(boolean newItemFlag, boolean deleteFlag) {
        // The form receives the current grid selection, the new and delete flags, and this panel.
        return new TableCaptureForm(controller, grid.getSelectedItems(), newItemFlag, deleteFlag, this);
    }

    @Override
    protected String getKeyColumn() {
        return "triggerId";
    }

    @Override
    protected String[] getFilterColumns() {
        // These are the same three fields that fillGrid checks when the search field is not blank.
        String[] columns = { "triggerId", "sourceTableName", "channelId" };
        return columns;
    }

    // These columns must exist on the Model object
    @Override
    protected Map<String, String> getVisibleGridColumns() {
        // A LinkedHashMap keeps insertion order, so the columns are listed in this order with
        // these localized headers.
        Map<String, String> visible = new LinkedHashMap<>();
        visible.put("triggerId", controller.getMessage("Identifier"));
        visible.put("sourceCatalogName", controller.getMessage("Source Catalog"));
        visible.put("sourceSchemaName", controller.getMessage("Source Schema"));
        visible.put("sourceTableName", controller.getMessage("Source Table"));
        visible.put("channelId", controller.getMessage("Channel Id"));
        visible.put("reloadChannelId", controller.getMessage("Reload Channel Id"));
        visible.put("syncOnInsert", controller.getMessage("Sync on Insert"));
        visible.put("syncOnUpdate", controller.getMessage("Sync on Update"));
        visible.put("syncOnDelete", controller.getMessage("Sync on Delete"));
        visible.put("syncOnIncomingBatch", controller.getMessage("Sync on Incoming"));
        visible.put("streamRow", controller.getMessage("Stream Row"));
        visible.put("timeBasedCaptureColumn", controller.getMessage("Time-Based Capture Column"));
        return visible;
    }

    @Override
    protected void initGrid() {
        // The grid's columns come from the bean properties of Trigger, which is why the keys here
        // must match Trigger's properties.
        grid = new Grid<>(Trigger.class);
    }

    @Override
    protected void fillGrid(Grid<Trigger> grid) {
        // The list is reused across fills. Each filter below may replace it with a new, smaller
        // list.
        if (itemList != null) {
            itemList.clear();
        } else {
            itemList = new ArrayList<>();
        }
        itemList.addAll(triggerList);

        // The filters apply in this order: channel, group link, router id, then search. Each one
        // narrows the previous result, and a null or Show All value skips that step.
        String selectedChannelId = channelSelect.getValue();
        if (!controller.getMessage("Show All Channels").equals(selectedChannelId) && selectedChannelId != null) {
            List<Trigger> filtered = new ArrayList<>();
            for (Trigger trigger : itemList) {
                if (trigger.getChannelId().equals(selectedChannelId)) {
                    filtered.add(trigger);
                }
            }
            itemList = filtered;
        }

        String selectedGroupLink = groupLinkSelect.getValue();
        if (!controller.getMessage("Show All Group Links").equals(selectedGroupLink) && selectedGroupLink != null) {
            List<Trigger> filtered = new ArrayList<>();
            for (Trigger trigger : itemList) {
                Set<TriggerRouter> triggerRouterSet = triggerRouterMap.get(trigger.getTriggerId());
                // Compares each router's NodeGroupLink toString with the selected label, which is
                // the same string form used to build the choices in onRefresh.
                if (triggerRouterSet != null && triggerRouterSet.stream().anyMatch(triggerRouter -> triggerRouter.getRouter().getNodeGroupLink().toString().equals(selectedGroupLink))) {
                    filtered.add(trigger);
                }
            }
            itemList = filtered;
        }

        String selectedRouterId = routerIdSelect.getValue();
        if (!controller.getMessage("Show All Router IDs").equals(selectedRouterId) && selectedRouterId != null) {
            List<Trigger> filtered = new ArrayList<>();
            for (Trigger trigger : itemList) {
                Set<TriggerRouter> triggerRouterSet = triggerRouterMap.get(trigger.getTriggerId());
                if (triggerRouterSet != null && triggerRouterSet.stream().anyMatch(triggerRouter -> triggerRouter.getRouterId().equals(selectedRouterId))) {
                    filtered.add(trigger);
                }
            }
            itemList = filtered;
        }

        String searchValue = searchField.getValue();
        // A trigger is kept when any one of the id, source table or channel passes the search
        // text.
        if (!StringUtils.isBlank(searchValue)) {
            List<Trigger> filtered = new ArrayList<>();
            for (Trigger trigger : itemList) {
                if (!CommonUiUtils.isFilteredOut(trigger.getTriggerId(), searchValue)
                        || !CommonUiUtils.isFilteredOut(trigger.getSourceTableName(), searchValue)
                        || !CommonUiUtils.isFilteredOut(trigger.getChannelId(), searchValue)) {
                    filtered.add(trigger);
                }
            }
            itemList = filtered;
        }

        // Hands the fully filtered list to the grid.
        updateItems(itemList);
    }

    /**
     * Works out the sync direction of a trigger for the local node group from its enabled trigger
     * routers. Outgoing needs the link's source to be the local group and the grouplet service to
     * report the source enabled; incoming needs the link's target to be the local group. For
     * example, with a link corp→store and local group corp, only syncingOut is set and the left
     * arrow is shown.
     */
    protected Image getIconForTrigger(String triggerId) {
        boolean syncingIn = false;
        boolean syncingOut = false;
        boolean linked = false;
        String nodeGroupId = controller.getSymmetricEngine().getParameterService().getNodeGroupId();
        if (triggerRouterMap != null && triggerRouterMap.get(triggerId) != null) {
            for (TriggerRouter triggerRouter : triggerRouterMap.get(triggerId)) {
                // Only counts routers whose own trigger id matches the key. Any match marks the
                // table as linked, even when the router is disabled.
                if (triggerRouter.getTrigger().getTriggerId().equals(triggerId)) {
                    linked = true;
                    NodeGroupLink link = triggerRouter.getRouter().getNodeGroupLink();
                    if (triggerRouter.isEnabled()) {
                        if (link.getSourceNodeGroupId().equals(nodeGroupId) &&
                                controller.getSymmetricEngine().getGroupletService().isSourceEnabled(triggerRouter)) {
                            syncingOut = true;
                        }
                        if (link.getTargetNodeGroupId().equals(nodeGroupId)) {
                            syncingIn = true;
                        }
                    }
                }
            }
        }

        // This is the default icon for a trigger with no routers at all.
        Image icon = UiUtils.createImage(controller.getContextPath(), "/icons/link_break.png");
        icon.setTitle("The table has not been linked yet");

        if (syncingOut) {
            if (syncingIn) {
                icon = UiUtils.createImage(controller.getContextPath(), "/icons/arrow_left_right.png");
            } else {
                icon = UiUtils.createImage(controller.getContextPath(), "/icons/arrow_left.png");
            }
            // For outgoing data, the tooltip comes from the first active history with this trigger
            // id. No history means capture is not set up, and an error message on the history is
            // shown as the title.
            TriggerHistory history = getTriggerHistory(triggerId, controller.getSymmetricEngine().getTriggerRouterService().getActiveTriggerHistoriesFromCache());
            if (history != null && history.getErrorMessage() == null) {
                if (syncingIn) {
                    icon.setTitle("Data is captured locally and being loaded");
                } else {
                    icon.setTitle("Data is captured locally");
                }
            } else {
                icon.setTitle(history == null ? "Table capture has not been set up" : history.getErrorMessage());
            }
        } else if (syncingIn) {
            icon = UiUtils.createImage(controller.getContextPath(), "/icons/arrow_right.png");
            icon.setTitle("Data is being loaded locally");
        } else if (linked) {
            icon = new Image();
        }

        // When the icon has a title, clicking it opens a 400px menu with the full text, which
        // suits long error messages.
        if (!icon.getTitle().isEmpty()) {
            ContextMenu menu = new ContextMenu(icon);
            menu.setOpenOnClick(true);
            Label label = new Label(icon.getTitle().get());
            label.setWidth("400px");
            menu.addComponent(label);
        }

        return icon;
    }

    /**
     * Returns the first history in list order whose trigger id matches, or null when none does.
     */
    protected TriggerHistory getTriggerHistory(String triggerId, List<TriggerHistory> histories) {
        for (TriggerHistory triggerHistory : histories) {
            if (triggerHistory.getTriggerId().equals(triggerId)) {
                return triggerHistory;
            }
        }
        return null;
    }

    @Override
    protected void configureGridColumns() {
        super.configureGridColumns();

        // The icon is rendered per row as a component, at a fixed 50px without flex growth, and
        // registered with the column toggler under an empty label.
        Grid.Column<Trigger> iconColumn = grid.addColumn(new ComponentRenderer<>(item -> getIconForTrigger(item.getTriggerId()))).setHeader("").setKey("icon").setWidth("50px")
                .setFlexGrow(0);
        columnVisibilityToggler.addColumn(iconColumn, "");

        // Puts the icon column first and sets the order of the rest, including the audit time and
        // user columns.
        grid.setColumnOrder(Arrays.asList(grid.getColumnByKey("icon"), grid.getColumnByKey("triggerId"),
                grid.getColumnByKey("sourceCatalogName"), grid.getColumnByKey("sourceSchemaName"),
                grid.getColumnByKey("sourceTableName"), grid.getColumnByKey("channelId"),
                grid.getColumnByKey("reloadChannelId"), grid.getColumnByKey("syncOnInsert"),
                grid.getColumnByKey("syncOnUpdate"), grid.getColumnByKey("syncOnDelete"),
                grid.getColumnByKey("syncOnIncomingBatch"), grid.getColumnByKey("streamRow"),
                grid.getColumnByKey("lastUpdateTime"), grid.getColumnByKey("lastUpdateBy"),
                grid.getColumnByKey("createTime"), grid.getColumnByKey("timeBasedCaptureColumn")));
    }

    @Override
    protected void hideColumns() {
        // These columns start hidden.
        grid.getColumnByKey("sourceCatalogName").setVisible(false);
        grid.getColumnByKey("sourceSchemaName").setVisible(false);
        grid.getColumnByKey("reloadChannelId").setVisible(false);
        grid.getColumnByKey("syncOnIncomingBatch").setVisible(false);
        grid.getColumnByKey("streamRow").setVisible(false);
        grid.getColumnByKey("lastUpdateTime").setVisible(false);
        grid.getColumnByKey("lastUpdateBy").setVisible(false);
        grid.getColumnByKey("createTime").setVisible(false);
        grid.getColumnByKey("timeBasedCaptureColumn").setVisible(false);
    }

    @Override
    protected boolean isDeleteEnabled(StringBuilder tooltip) {
        // Delete needs both a selection and the write privilege. When the privilege is missing,
        // the tooltip names the role, or "unknown" when the role is null.
        if (grid.getSelectedItems().isEmpty()) {
            return false;
        }
        if (controller.getConsoleUser().hasPrivilegeWrite("Create/Edit/Delete Tables")) {
            return true;
        }
        String consoleRoleId = "unknown";
        if (controller.getConsoleUser().getRole() != null) {
            consoleRoleId = controller.getConsoleUser().getRole();
        }
        tooltip.append(String.format("Your role '%s' does not have the privileges needed for this action.", consoleRoleId));
        return false;
    }

    @Override
    protected boolean isNewEnabled(StringBuilder tooltip) {
        // Unlike delete, this does not require a selection, only the write privilege.
        if (controller.getConsoleUser().hasPrivilegeWrite("Create/Edit/Delete Tables")) {
            return true;
        }
        String consoleRoleId = "unknown";
        if (controller.getConsoleUser().getRole() != null) {
            consoleRoleId = controller.getConsoleUser().getRole();
        }
        tooltip.append(String.format("Your role '%s' does not have the privileges needed for this action.", consoleRoleId));
        return false;
    }

    @Override
    protected boolean isEditEnabled(StringBuilder tooltip) {
        // Same privilege rule and tooltip as isNewEnabled.
        if (controller.getConsoleUser().hasPrivilegeWrite("Create/Edit/Delete Tables")) {
            return true;
        }
        String consoleRoleId = "unknown";
        if (controller.getConsoleUser().getRole() != null) {
            consoleRoleId = controller.getConsoleUser().getRole();
        }
        tooltip.append(String.format("Your role '%s' does not have the privileges needed for this action.", consoleRoleId));
        return false;
    }

    @Override
    protected boolean canSaveAsCopy() {
        return true;
    }

    @Override
    public String getDocAnchor() {
        return "/doc/html/user-guide.html#_table_triggers";
    }

    /**
     * Dialog listing the flagged histories as they stand when it opens. Each row can select its
     * trigger for editing or re-sync that one history, and the footer does the same for all
     * flagged rows.
     */
    public class MissingPkDialog extends ResizableDialog {

        private static final long serialVersionUID = 1L;

        private Grid<TriggerHistory> histGrid;

        /**
         * The trigger list passed in, kept so the recheck after a re-sync uses the same set of
         * triggers.
         */
        private List<Trigger> dialogTriggers;

        public MissingPkDialog(List<Trigger> triggers) {
            super(TableCaptureEditPanel.this.controller.getMessage("Missing Primary Key"));
            dialogTriggers = triggers;
            setHeight("650px");
            setWidth("950px");

            Span description = new Span(TableCaptureEditPanel.this.controller.getMessage("Without a primary key, replication of updates and deletes will be slow, "
                    + "especially for large tables. Adding a primary key is recommended. If that is not possible, then configure these "
                    + "tables to a separate channel to isolate the impact."));
            description.setWidthFull();

            histGrid = new Grid<>();
            histGrid.setHeight("200px");
            histGrid.getStyle().set("margin", "16px 0");
            histGrid.addColumn(hist -> hist.getTriggerId()).setHeader(TableCaptureEditPanel.this.controller.getMessage("Identifier"));
            histGrid.addColumn(hist -> hist.getSourceCatalogName()).setHeader(TableCaptureEditPanel.this.controller.getMessage("Catalog"));
            histGrid.addColumn(hist -> hist.getSourceSchemaName()).setHeader(TableCaptureEditPanel.this.controller.getMessage("Schema"));
            histGrid.addColumn(history -> {
                // Looks up the channel by matching the history's trigger id in the dialog's
                // triggers and takes the first match.
                Trigger trigger = triggers.stream().filter(t -> t.getTriggerId().equals(history.getTriggerId())).collect(Collectors.toList()).get(0);
                return trigger.getChannelId();
            }).setHeader(TableCaptureEditPanel.this.controller.getMessage("Channel"));
            histGrid.addComponentColumn(history -> {
                Button edit = new Button(TableCaptureEditPanel.this.controller.getMessage("Edit"));
                edit.addThemeVariants(ButtonVariant.LUMO_SMALL);
                edit.addClickListener((ClickEvent<Button> event) -> {
                    Trigger trigger = triggers.stream().filter(t -> t.getTriggerId().equals(history.getTriggerId())).collect(Collectors.toList()).get(0);
                    // Clears the main grid's selection first, so the edit tab opens on only this
                    // trigger. The dialog is closed before the tab is shown.
                    TableCaptureEditPanel.this.grid.deselectAll();
                    TableCaptureEditPanel.this.grid.select(trigger);
                    close();
                    TableCaptureEditPanel.this.showEditTab();
                });
                // These edit buttons are enabled only with write privilege for "Auto Create
                // Tables". Otherwise they are disabled with a tooltip naming the role.
                if (TableCaptureEditPanel.this.controller.getConsoleUser().hasPrivilegeWrite("Auto Create Tables")) {
                    edit.setEnabled(true);
                } else {
                    edit.getElement().setAttribute("title",
                            String.format("Your role '%s' does not have the privileges needed for this action.",
                                    TableCaptureEditPanel.this.controller.getConsoleUser().getRole()));
                    edit.setEnabled(false);
                }
                Button checkAgain = new Button(TableCaptureEditPanel.this.controller.getMessage("Check Again"));
                checkAgain.addThemeVariants(ButtonVariant.LUMO_SMALL);
                checkAgain.addClickListener((ClickEvent<Button> event) -> {
                    // Re-syncs just this row's history.
                    showInProgressDialog(Arrays.asList(history));
                });

                HorizontalLayout layout = new HorizontalLayout(edit, checkAgain);
                // max-content keeps the two buttons from being squeezed below their content width
                // in the 170px column.
                layout.getStyle().set("min-width", "max-content");
                return layout;
            }).setWidth("170px");
            for (Grid.Column<TriggerHistory> column : histGrid.getColumns()) {
                column.setResizable(true);
            }
            // Bound to the list as it is when the dialog opens. doUI rebinds the grid after
            // checkForMissingPks replaces that list.
            histGrid.setItems(TableCaptureEditPanel.this.historiesMissingPks);

            Button editButton = new Button(TableCaptureEditPanel.this.controller.getMessage("Edit"));
            editButton.addClickListener((ClickEvent<Button> event) -> {
                TableCaptureEditPanel.this.grid.deselectAll();
                // Selects every trigger in the dialog's list that has a flagged history, so the
                // edit tab covers them all.
                for (Trigger trigger : triggers) {
                    if (TableCaptureEditPanel.this.historiesMissingPks.stream().anyMatch(hist -> trigger.getTriggerId().equals(hist.getTriggerId()))) {
                        TableCaptureEditPanel.this.grid.select(trigger);
                    }
                }
                close();
                TableCaptureEditPanel.this.showEditTab();
            });
            if (TableCaptureEditPanel.this.controller.getConsoleUser().hasPrivilegeWrite("Auto Create Tables")) {
                editButton.setEnabled(true);
            } else {
                editButton.getElement().setAttribute("title",
                        String.format("Your role '%s' does not have the privileges needed for this action.",
                                TableCaptureEditPanel.this.controller.getConsoleUser().getRole()));
                editButton.setEnabled(false);
            }

            Button checkAgainButton = new Button(TableCaptureEditPanel.this.controller.getMessage("Check Again"));
            checkAgainButton.addClickListener((ClickEvent<Button> event) -> {
                // Re-syncs all the flagged histories at once.
                showInProgressDialog(TableCaptureEditPanel.this.historiesMissingPks);
            });

            addComponents(description, histGrid);
            // Lets the history grid take the dialog's remaining height.
            innerContent.expand(histGrid);
            innerContent.getStyle().set("margin", "0");

            Button okButton = new Button(TableCaptureEditPanel.this.controller.getMessage("OK"), new CloseButtonListener(this));
            buildButtonFooter(editButton, checkAgainButton, okButton);
        }

        /**
         * Runs SyncTriggersWorker over the given histories inside a progress dialog driven by the
         * background refresher service. The worker gets the grid's UI, or null when the grid is
         * not attached.
         */
        private void showInProgressDialog(List<TriggerHistory> hists) {
            InProgressDialog<Object> dialog = new InProgressDialog<>("Preparing replication...", new SyncTriggersWorker(TableCaptureEditPanel.this.controller, histGrid.getUI()
                    .orElse(null), hists, null, false, false) {

                @Override
                public void doUI(Object data) {
                    // After the sync, recompute the flagged histories against this dialog's
                    // triggers and rebind the grid. checkForMissingPks replaces the list, so the
                    // old binding would otherwise show stale rows.
                    super.doUI(data);
                    TableCaptureEditPanel.this.checkForMissingPks(MissingPkDialog.this.dialogTriggers);
                    MissingPkDialog.this.histGrid.setItems(TableCaptureEditPanel.this.historiesMissingPks);
                }
            }, TableCaptureEditPanel.this.controller.getBackgroundRefresherService());

            dialog.show();
        }

    }
}
