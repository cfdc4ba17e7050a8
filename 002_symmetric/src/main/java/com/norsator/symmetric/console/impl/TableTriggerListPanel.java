/*
 * Lists table triggers in a grid with a channel dropdown, a text search and a per-row icon showing
 * which way the table's data flows. onRefresh rebuilds an index from trigger id to its
 * trigger-router links and applies any "filter=value" parameter. It then repopulates the channel
 * dropdown with a show-all entry followed by the sorted non-file-sync channels, and finally hands
 * off to the base refresh. fillGrid narrows the trigger list first by the selected channel and
 * then by the search text. The icon column's renderer calls createSyncIcon, which reads the index
 * built in onRefresh together with this node's group id and the active trigger histories. Write
 * privilege on "Create/Edit/Delete Tables" gates new, edit and delete.
 */
package com.norsator.symmetric.console.impl;

import com.vaadin.flow.component.AbstractField;
import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.HasValue;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.html.Image;
import com.vaadin.flow.component.orderedlayout.FlexLayout;
import com.vaadin.flow.component.select.Select;
import com.vaadin.flow.data.renderer.ComponentRenderer;
import com.vaadin.flow.function.SerializableFunction;
import com.vaadin.flow.shared.Registration;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.norsator.symmetric.model.Channel;
import org.norsator.symmetric.model.NodeGroupLink;
import org.norsator.symmetric.model.Trigger;
import org.norsator.symmetric.model.TriggerHistory;
import org.norsator.symmetric.model.TriggerRouter;
import org.norsator.symmetric.service.ITriggerRouterService;

import com.norsator.symmetric.console.ui.common.AbstractCrudPanel;
import com.norsator.symmetric.console.ui.common.ConsoleController;

public class TableTriggerListPanel extends AbstractCrudPanel {

    private static final long serialVersionUID = 1L;

    /**
     * Maps a trigger id to the set of its trigger-router links. It stays null until the first
     * onRefresh, is rebuilt on every refresh, and is read only by createSyncIcon.
     */
    private Map<String, Set<TriggerRouter>> triggerRoutersById;

    /**
     * Its first item is always the localized "Show All Channels" label; the rest are channel ids.
     */
    private Select<String> channelSelect = new Select<>();
    private List<String> channelIds;
    /**
     * The same listener instance is kept so it can be re-registered after each rebuild of the
     * dropdown.
     */
    private HasValue.ValueChangeListener<AbstractField.ComponentValueChangeEvent<Select<String>, String>> channelListener;
    /**
     * Handle from the last registration. onRefresh removes it before replacing items and restoring
     * the value, so those changes never trigger refreshUI.
     */
    private Registration channelRegistration;

    public TableTriggerListPanel(ConsoleController controller) {
        super("Triggers are a representation of tables for which data is captured to be routed to another system."
                + "  Actual database triggers will not be generated unless the node belongs to a node group that is the source of data"
                + " for a configured router.", controller);
        // No blank choice is offered; "show all" is expressed by the label entry instead.
        channelSelect.setEmptySelectionAllowed(false);
        channelSelect.setWidth("12em");
        channelSelect.getStyle().set("margin", "0 16px");
        // The intersection cast makes the lambda Serializable along with the panel. Any value
        // change delegates to refreshUI.
        channelListener = (HasValue.ValueChangeListener<AbstractField.ComponentValueChangeEvent<Select<String>, String>> & Serializable) event -> refreshUI();
    }

    @Override
    public String getTitleKey() {
        return "Table Triggers";
    }

    @Override
    public String getEditTitle() {
        return "Edit '%s' Trigger";
    }

    @Override
    public String getNewTitle() {
        return "New Table Trigger";
    }

    protected String getTriggerKey(Trigger item) {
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
        // The edit window opens only when checkLicenseViolations returns false.
        autoCreateButton.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) event -> {
            if (!controller.checkLicenseViolations(false, 1)) {
                // An anonymous subclass hooks close so that closing the window refreshes this
                // panel.
                CrudEditWindow window = new CrudEditWindow(controller, true, false, null, this,
                        false, false, null) {
                    private static final long serialVersionUID = 1L;

                    @Override
                    public void close() {
                        super.close();
                        // Called with no arguments, params is an empty array, so the filter branch
                        // in onRefresh is skipped and the current search text is kept.
                        TableTriggerListPanel.this.onRefresh();
                    }
                };
                window.open();
            }
        });

        // Without write privilege the button stays visible but disabled, with the user's role in
        // its hover title.
        if (controller.getConsoleUser().hasPrivilegeWrite("Auto Create Tables")) {
            autoCreateButton.setEnabled(true);
        } else {
            autoCreateButton.getElement().setAttribute("title",
                    String.format("Your role '%s' does not have the privileges needed for this action.",
                            controller.getConsoleUser().getRole()));
            autoCreateButton.setEnabled(false);
        }

        // Without read privilege the button is never added, regardless of write privilege.
        if (controller.getConsoleUser().hasPrivilegeRead("Auto Create Tables")) {
            buttonLayout.add(autoCreateButton);
        }

    }

    @Override
    protected void addButtonsMiddle(FlexLayout buttonLayout) {
        buttonLayout.add(channelSelect);
    }

    @Override
    protected void addButtonsRight(FlexLayout buttonLayout) {
        buttonLayout.add(channelSelect);
    }

    @Override
    protected boolean gridCanBeModified() {
        // Either the table-editing read privilege or the auto-create read privilege is enough.
        if (controller.getConsoleUser().hasPrivilegeRead("Create/Edit/Delete Tables")
                || controller.getConsoleUser().hasPrivilegeRead("Auto Create Tables")) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void onRefresh(Object... params) {
        List<TriggerRouter> triggerRouters = controller.getSymmetricEngine().getTriggerRouterService()
                .getTriggerRouters(false);
        // The same map is reused across refreshes once created.
        if (triggerRoutersById == null) {
            triggerRoutersById = new HashMap<>();
        } else {
            triggerRoutersById.clear();
        }
        // Links are grouped by trigger id, e.g. (t1,r1), (t1,r2), (t2,r1) become t1→{two links}
        // and t2→{one link}.
        for (TriggerRouter triggerRouter : triggerRouters) {
            String triggerId = triggerRouter.getTriggerId();
            if (!triggerRoutersById.containsKey(triggerId)) {
                triggerRoutersById.put(triggerId, new HashSet<>());
            }
            triggerRoutersById.get(triggerId).add(triggerRouter);
        }
        
        // The parsing matches RouterListPanel: "filter=abc" sets the search to "abc", a bare
        // "filter" is ignored, and only the part after the first "=" up to any next "=" is used.
        if (params != null && params.length > 0 && params[0] != null && params[0] instanceof String) {
            String[] paramVals = ((String) params[0]).split("=");
            if (paramVals[0].equals("filter") && paramVals.length > 1) {
                searchField.setValue(paramVals[1]);
            }
        }
        
        // The current choice is captured before the items are replaced so it can be restored.
        // Null, as on the first refresh, becomes the show-all label.
        String selectedChannelId = channelSelect.getValue();
        selectedChannelId = selectedChannelId == null ? controller.getMessage("Show All Channels") : selectedChannelId;
        
        // The listener is detached before setItems and setValue so the rebuild does not fire
        // refreshUI.
        if (channelRegistration != null) {
            channelRegistration.remove();
        }
        if (channelIds != null) {
            channelIds.clear();
        } else {
            channelIds = new ArrayList<>();
        }
        Iterator<Channel> channels = controller.getSymmetricEngine().getConfigurationService().getChannels(false).values().iterator();
        while (channels.hasNext()) {
            Channel channel = channels.next();
            // File-sync channels are left out of the dropdown.
            if (!channel.isFileSyncFlag()) {
                channelIds.add(channel.getChannelId());
            }
        }
        // Sorting happens before the label is inserted at index 0, so the label stays first
        // whatever its text, e.g. ["sales","default"] becomes ["Show All
        // Channels","default","sales"].
        channelIds.sort(null);
        channelIds.add(0, controller.getMessage("Show All Channels"));
        channelSelect.setItems(channelIds);
        channelSelect.setValue(selectedChannelId);
        // The listener is re-attached only after the value is restored, so only later user changes
        // trigger refreshUI.
        channelRegistration = channelSelect.addValueChangeListener(channelListener);
        
        super.onRefresh(params);
        
    }

    @Override
    protected AbstractEditForm<Trigger> createForm(boolean newItemFlag) {
        // The panel passes itself to the form in addition to the controller and the selection.
        return new TriggerEditForm(this.controller, grid.getSelectedItems(), newItemFlag, this);
    }

    @Override
    protected String getKeyColumn() {
        return "triggerId";
    }

    @Override
    protected String[] getFilterColumns() {
        // These property names match the three fields that fillGrid searches.
        String[] columns = { "triggerId", "sourceTableName", "channelId" };
        return columns;
    }

    @Override
    protected Map<String, String> getVisibleGridColumns() {
        Map<String, String> visible = new LinkedHashMap<>();
        visible.put("triggerId", controller.getMessage("Trigger Id"));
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
        return visible;
    }

    @Override
    protected void initGrid() {
        grid = new Grid<>(Trigger.class);
    }

    @Override
    protected void fillGrid(Grid grid) {

        ITriggerRouterService triggerRouterService = controller.getSymmetricEngine()
                .getTriggerRouterService();
        if (itemList != null) {
            itemList.clear();
        }
        List<Trigger> triggerList = triggerRouterService.getTriggers(false);
        String selectedChannelId = channelSelect.getValue();
        // The channel match is exact and case-sensitive, unlike the search. If the value is still
        // null, as before any onRefresh, the filter runs and no trigger's channel equals null, so
        // the list ends up empty.
        if (!controller.getMessage("Show All Channels").equals(selectedChannelId)) {
            List<Trigger> filtered = new ArrayList<>();
            for (Trigger trigger : triggerList) {
                if (trigger.getChannelId().equals(selectedChannelId)) {
                    filtered.add(trigger);
                }
            }
            triggerList = filtered;
        }
        
        // The search is a case-insensitive substring match on trigger id, source table or channel,
        // e.g. "orders" keeps a trigger on table "ORDERS" or one with id "orders_trg".
        if (!StringUtils.isBlank(searchField.getValue())) {
            itemList = new ArrayList<>();
            String searchValue = searchField.getValue().toLowerCase();
            for (Trigger trigger : triggerList) {
                if (trigger.getTriggerId().toLowerCase().contains(searchValue)
                        || trigger.getSourceTableName().toLowerCase().contains(searchValue)
                        || trigger.getChannelId().toLowerCase().contains(searchValue)) {
                    itemList.add(trigger);
                }
            }
        } else {
            // With no search text, the channel-filtered list, or the full list, is shown as is.
            itemList = triggerList;
        }

        grid.setItems(itemList);
    }

    /**
     * Derives three flags from the trigger's links. linked is set by any link; syncingOut needs an
     * enabled link whose source group is this node's group and which the grouplet service reports
     * as source-enabled; syncingIn needs an enabled link whose target group is this node's group.
     * For example, on group "corp" with an enabled corp→store link, only syncingOut is set and the
     * left-arrow icon is chosen.
     */
    protected Image createSyncIcon(String triggerId) {
        boolean syncingIn = false;
        boolean syncingOut = false;
        boolean linked = false;
        String nodeGroupId = controller.getSymmetricEngine().getParameterService().getNodeGroupId();
        if (triggerRoutersById != null && triggerRoutersById.get(triggerId) != null) {
            for (TriggerRouter triggerRouter : triggerRoutersById.get(triggerId)) {
                // This double-checks the link's own trigger id against the key it was grouped
                // under.
                if (triggerRouter.getTrigger().getTriggerId().equals(triggerId)) {
                    linked = true;
                    NodeGroupLink link = triggerRouter.getRouter().getNodeGroupLink();
                    // A disabled link still marks the table as linked but sets neither direction.
                    if (triggerRouter.isEnabled()) {
                        if (link.getSourceNodeGroupId().equals(nodeGroupId) && controller.getSymmetricEngine()
                                .getGroupletService().isSourceEnabled(triggerRouter)) {
                            syncingOut = true;
                        }
                        if (link.getTargetNodeGroupId().equals(nodeGroupId)) {
                            syncingIn = true;
                        }
                    }
                }
            }
        }

        // The broken-link icon is the result when the trigger has no links at all, including
        // before the index is built.
        Image icon = new Image("/icons/link_break.png", "");
        icon.setTitle("The table has not been linked yet");
        if (syncingOut) {
            if (syncingIn) {
                icon = new Image("/icons/arrow_left_right.png", "");
            } else {
                icon = new Image("/icons/arrow_left.png", "");
            }
            
            // Trigger history is consulted only for outgoing data, since only then are local
            // database triggers expected.
            TriggerHistory history = findHistory(triggerId, controller.getSymmetricEngine()
                    .getTriggerRouterService().getActiveTriggerHistoriesFromCache());
            if (history != null && history.getErrorMessage() == null) {
                if (syncingIn) {
                    icon.setTitle("Data is captured locally and being loaded");
                } else {
                    icon.setTitle("Data is captured locally");
                }
            } else {
                // A missing history reads as "not generated"; otherwise the history's error
                // message becomes the hover text.
                icon.setTitle(history == null ? "Database triggers have not been generated" : history.getErrorMessage());
            }
            
        } else if (syncingIn) {
            icon = new Image("/icons/arrow_right.png", "");
            icon.setTitle("Data is being loaded locally");
        } else if (linked) {
            icon = new Image();
        }
        return icon;
    }
    
    /**
     * Returns the first history in list order whose trigger id matches, or null when none does.
     */
    protected TriggerHistory findHistory(String triggerId, List<TriggerHistory> histories) {
        for (TriggerHistory history : histories) {
            if (history.getTriggerId().equals(triggerId)) {
                return history;
            }
        }
        return null;
    }

    @Override
    protected void configureGridColumns() {
        super.configureGridColumns();
        
        // Adds a fixed 50px, non-growing column keyed "icon" whose cells are rendered per row by
        // createSyncIcon. It is registered with the visibility toggler under an empty caption.
        columnVisibilityToggler
                .addColumn(grid
                        .addColumn(new ComponentRenderer((SerializableFunction<Trigger, Component> & Serializable) item -> createSyncIcon(item.getTriggerId())))
                        .setHeader("").setKey("icon").setWidth("50px").setFlexGrow(0), "");

        // Vaadin's setColumnOrder expects exactly the grid's current columns, so this list must
        // change whenever a column is added or removed. It puts the icon first.
        grid.setColumnOrder(grid.getColumnByKey("icon"), grid.getColumnByKey("triggerId"),
                grid.getColumnByKey("sourceCatalogName"),
                grid.getColumnByKey("sourceSchemaName"), grid.getColumnByKey("sourceTableName"), 
                grid.getColumnByKey("channelId"), grid.getColumnByKey("reloadChannelId"),
                grid.getColumnByKey("syncOnInsert"), grid.getColumnByKey("syncOnUpdate"), 
                grid.getColumnByKey("syncOnDelete"), grid.getColumnByKey("syncOnIncomingBatch"),
                grid.getColumnByKey("streamRow"),
                grid.getColumnByKey("lastUpdateTime"), grid.getColumnByKey("lastUpdateBy"), 
                grid.getColumnByKey("createTime") );
    }

    @Override
    protected void hideColumns() {
        // These columns start hidden; every key must exist on the bean grid or getColumnByKey
        // returns null and this throws.
        grid.getColumnByKey("sourceCatalogName").setVisible(false);
        grid.getColumnByKey("sourceSchemaName").setVisible(false);
        grid.getColumnByKey("reloadChannelId").setVisible(false);
        grid.getColumnByKey("syncOnIncomingBatch").setVisible(false);
        grid.getColumnByKey("streamRow").setVisible(false);
        grid.getColumnByKey("lastUpdateTime").setVisible(false);
        grid.getColumnByKey("lastUpdateBy").setVisible(false);
        grid.getColumnByKey("createTime").setVisible(false);
    }

    @Override
    protected boolean isDeleteEnabled(StringBuilder tooltip) {
        // With nothing selected, delete is disabled without tooltip text; otherwise it needs write
        // privilege on table editing.
        if (!grid.getSelectedItems().isEmpty()) {
            if (controller.getConsoleUser().hasPrivilegeWrite("Create/Edit/Delete Tables")) {
                return true;
            } else {
                // A null role is shown as "unknown" in the denial tooltip.
                String consoleRoleId = "unknown";
                if (controller.getConsoleUser().getRole() != null) {
                    consoleRoleId = controller.getConsoleUser().getRole();
                }
                tooltip.append(String.format("Your role '%s' does not have the privileges needed for this action.", consoleRoleId));
                return false;
            }
        } else {
            return false;
        }
    }

    @Override
    protected boolean isNewEnabled(StringBuilder tooltip) {
        // Creating a trigger depends only on the privilege, not on the selection.
        if (controller.getConsoleUser().hasPrivilegeWrite("Create/Edit/Delete Tables")) {
            return true;
        } else {
            String consoleRoleId = "unknown";
            if (controller.getConsoleUser().getRole() != null) {
                consoleRoleId = controller.getConsoleUser().getRole();
            }
            tooltip.append(String.format("Your role '%s' does not have the privileges needed for this action.", consoleRoleId));
            return false;
        }
    }

    @Override
    protected boolean isEditEnabled(StringBuilder tooltip) {
        // Editing uses the same privilege check as New.
        if (controller.getConsoleUser().hasPrivilegeWrite("Create/Edit/Delete Tables")) {
            return true;
        } else {
            String consoleRoleId = "unknown";
            if (controller.getConsoleUser().getRole() != null) {
                consoleRoleId = controller.getConsoleUser().getRole();
            }
            tooltip.append(String.format("Your role '%s' does not have the privileges needed for this action.", consoleRoleId));
            return false;
        }
    }
    
    @Override
    public String getDocAnchor() {
        return "/doc/html/user-guide.html#_table_triggers";
    }

    @Override
    protected String getId(Object o) {
        // The object must be a Trigger; its trigger id is the row key.
        return getTriggerKey((Trigger) o);
    }


}
