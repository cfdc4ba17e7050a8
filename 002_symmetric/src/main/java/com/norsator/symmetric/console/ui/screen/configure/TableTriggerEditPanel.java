/*
 * Shows the table triggers in a Vaadin table that can be filtered by channel, and gives each row
 * an icon and a hover text. The icon and text say whether the trigger captures data locally,
 * receives data, is not linked, or failed to install. onRefresh rebuilds the channel choices
 * before the base refresh runs. fillTable loads and filters the triggers, sorts them and then
 * computes the icons. updateTableIcons and onBackgroundRefresh write the triggerMessages map,
 * which the row-header description generator reads for tooltips. A nested dialog creates triggers
 * in bulk for chosen tables, and a creation listener turns trigger failures into error
 * notifications.
 */
package com.norsator.symmetric.console.ui.screen.configure;

import com.norsator.symmetric.console.ui.common.CaseInsensitiveItemSorter;
import com.norsator.symmetric.console.ui.common.IUIController;
import com.norsator.symmetric.console.ui.common.Icons;
import com.norsator.symmetric.console.ui.common.SelectTablesDialog;
import com.norsator.symmetric.console.ui.common.UiUtils;
import com.norsator.symmetric.console.ui.dialog.autocreate.AutoCreateDialog;
import com.norsator.symmetric.console.ui.form.IForm;
import com.norsator.symmetric.console.ui.form.TableTriggerForm;
import com.vaadin.data.Property;
import com.vaadin.data.util.BeanContainer;
import com.vaadin.data.util.BeanItem;
import com.vaadin.server.ThemeResource;
import com.vaadin.ui.AbstractSelect;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.CheckBox;
import com.vaadin.ui.Component;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Notification;
import com.vaadin.ui.Table;
import com.vaadin.ui.UI;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.config.ITriggerCreationListener;
import org.norsator.symmetric.model.Channel;
import org.norsator.symmetric.model.NodeGroupLink;
import org.norsator.symmetric.model.Trigger;
import org.norsator.symmetric.model.TriggerHistory;
import org.norsator.symmetric.model.TriggerRouter;
import org.norsator.symmetric.service.ITriggerRouterService;

/**
 * Generic edit panel bound to Trigger beans, where each row's identity is its trigger id string.
 */
public class TableTriggerEditPanel extends AbstractTriggerRouterEditPanel<Trigger> {

    private static final long serialVersionUID = 1L;

    /**
     * Tooltip text for each row's icon, keyed by trigger id; a null value means the row shows no
     * tooltip.
     */
    private Map<String, String> triggerMessages = new HashMap<>();
    /**
     * Holds either a channel id or the localized "Show All Channels" label; fillTable treats any
     * value other than that label as a channel to filter by.
     */
    AbstractSelect channelSelect = UiUtils.createComboBox();
    /**
     * Kept in a field so that onRefresh can detach and reattach the very same listener instance
     * while it rebuilds the combo box.
     */
    private Property.ValueChangeListener channelSelectListener;

    public TableTriggerEditPanel(IUIController controller) {
        super("Triggers are a representation of tables for which data is captured to be routed "
                + "to another system.  Actual database triggers will not be generated unless "
                + "the node belongs to a node group that is the source of data for a configured router.", controller);
        // Immediate mode sends each pick to the server at once, so the listener can refresh the
        // panel without a separate submit.
        this.channelSelect.setImmediate(true);
        this.channelSelect.setNullSelectionAllowed(false);
        this.channelSelect.setWidth("12em");

        // Any change of the channel choice re-runs the panel's UI refresh, which reloads the rows
        // for the new filter.
        this.channelSelectListener = new Property.ValueChangeListener() {
            private static final long serialVersionUID = 1L;

            public void valueChange(Property.ValueChangeEvent event) {
                refreshUI();
            }
        };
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

    /**
     * Uses the same trigger id that the key column and the container's bean id property use, so
     * lookups by id agree across the panel.
     */
    @Override
    protected String getId(Trigger item) {
        return item.getTriggerId();
    }

    /**
     * Nothing extra is needed when the selection changes.
     */
    @Override
    protected void itemSelected() {
    }

    @Override
    protected void noItemsSelected() {
    }

    @Override
    protected void updateDisplayLabel() {
        // The icons are recomputed after the base label update, so the row icons and tooltips
        // follow the latest trigger and router configuration.
        super.updateDisplayLabel();
        updateTableIcons();
    }

    @Override
    protected void addButtonsLeft(HorizontalLayout buttonLayout) {
        Button autoCreateButton = new Button(controller.getMessage("Auto Create..."));
        // The dialog's close is overridden to refresh this panel afterwards, so triggers created
        // in the dialog show up without a manual reload.
        autoCreateButton.addClickListener(new Button.ClickListener() {
            private static final long serialVersionUID = 1L;

            @Override
            public void buttonClick(Button.ClickEvent event) {
                AutoCreateDialog autoCreateDialog =
                        new AutoCreateDialog(TableTriggerEditPanel.this.controller, true) {
                            private static final long serialVersionUID = 1L;

                            @Override
                            public void close() {
                                super.close();
                                TableTriggerEditPanel.this.onRefresh();
                            }
                        };
                UI.getCurrent().addWindow(autoCreateDialog);
            }
        });
        buttonLayout.addComponent(autoCreateButton);

    }

    @Override
    protected void addButtonsMiddle(HorizontalLayout buttonLayout) {
        buttonLayout.addComponent(channelSelect);
        // Aligns the combo box vertically with the buttons beside it.
        buttonLayout.setComponentAlignment(channelSelect, Alignment.MIDDLE_LEFT);
    }

    @Override
    protected void addButtonsRight(HorizontalLayout buttonLayout) {
        buttonLayout.addComponent(channelSelect);
    }

    @Override
    public void onRefresh(Object... params) {

        // Remembers the current choice; a null value, as before the first refresh, is mapped to
        // the catch-all label so that setValue below selects "Show All Channels".
        String selectedChannelId = (String) channelSelect.getValue();
        selectedChannelId = selectedChannelId == null ? controller.getMessage("Show All Channels") : selectedChannelId;

        // The listener is removed during the rebuild because removeAllItems and setValue would
        // each fire a value change and trigger a refresh halfway through.
        channelSelect.removeValueChangeListener(channelSelectListener);
        channelSelect.removeAllItems();
        // The catch-all entry is added first, so it heads the list of choices.
        channelSelect.addItem(controller.getMessage("Show All Channels"));
        Iterator<Channel> channels =
                controller.getSymmetricEngine().getConfigurationService().getChannels(false)
                        .values().iterator();
        while (channels.hasNext()) {
            Channel channel = (Channel) channels.next();
            // File-sync channels are left out, so table triggers are only ever filtered by the
            // remaining channels.
            if (!channel.isFileSyncFlag()) {
                channelSelect.addItem(channel.getChannelId());
            }
        }

        channelSelect.setValue(selectedChannelId);
        channelSelect.addValueChangeListener(channelSelectListener);

        // The base refresh runs last, so whatever it reloads sees the restored channel choice.
        super.onRefresh(params);

    }

    @Override
    protected IForm<Trigger> createForm() {
        return new TableTriggerForm(controller);
    }

    @Override
    protected String getKeyColumn() {
        return "triggerId";
    }

    @Override
    protected String[] getFilterColumns() {
        // Bean property names of Trigger; each one must match a property that the BeanContainer
        // exposes.
        String[] columns = { "triggerId", "sourceTableName", "channelId" };
        return columns;
    }

    @Override
    protected Map<String, String> getVisibleTableColumns() {
        // LinkedHashMap keeps insertion order, which sets the column order; keys are bean property
        // names and values are the localized headers.
        Map<String, String> visible = new LinkedHashMap<String, String>();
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

        return visible;
    }

    @Override
    protected List<String> getCollapsedTableColumns() {
        // Columns that start hidden but can be expanded; each one is also a key in
        // getVisibleTableColumns.
        List<String> collapsed = new ArrayList<String>();
        collapsed.add("sourceCatalogName");
        collapsed.add("sourceSchemaName");
        collapsed.add("reloadChannelId");
        collapsed.add("syncOnIncomingBatch");
        return collapsed;
    }

    @Override
    protected void fillTable(Table table) {
        ITriggerRouterService triggerRouterService =
                controller.getSymmetricEngine().getTriggerRouterService();
        List<Trigger> list = triggerRouterService.getTriggers(false);
        String selectedChannelId = (String) channelSelect.getValue();
        // Filters only when a real channel is chosen; for example, with "B" selected and triggers
        // on channels A, B and B, only the two B triggers stay in the list.
        if (!controller.getMessage("Show All Channels").equals(selectedChannelId)) {
            List<Trigger> filtered = new ArrayList<Trigger>();
            for (Trigger trigger : list) {
                if (trigger.getChannelId().equals(selectedChannelId)) {
                    filtered.add(trigger);
                }
            }
            list = filtered;
        }
        @SuppressWarnings("unchecked")
        BeanContainer<String, Trigger> triggerContainer = new BeanContainer(Trigger.class);
        triggerContainer.setBeanIdProperty("triggerId");
        triggerContainer.addAll(list);
        // Case-insensitive sorting puts "alpha", "Beta", "gamma" in that order instead of placing
        // the capitalized id first.
        triggerContainer.setItemSorter(new CaseInsensitiveItemSorter());
        triggerContainer.sort(new Object[] { "triggerId" }, new boolean[] { true });
        table.setContainerDataSource(triggerContainer);
        // Marks triggerId as the table's sort column so the header matches the order the container
        // was sorted in.
        table.setSortContainerPropertyId("triggerId");
        // Icons are computed only after the container is attached, because updateTableIcons reads
        // the rows back from the table.
        updateTableIcons();
    }

    /**
     * Classifies the rows the same way updateTableIcons does, and also downgrades a healthy
     * capture state to a warning when the source table has no primary key and no sync key names;
     * it reads everything through the controller's engine.
     */
    @Override
    public void onBackgroundRefresh(ISymmetricEngine engine) {
        ITriggerRouterService triggerRouterService =
                controller.getSymmetricEngine().getTriggerRouterService();
        // A new map is built and assigned, so the description generator keeps reading the previous
        // map until this one replaces it.
        triggerMessages = new HashMap<String, String>();
        List<TriggerRouter> triggerRouters = triggerRouterService.getTriggerRouters(false);
        // Active histories come from the cache; getTriggerHistory picks the first history for each
        // trigger id from this list.
        List<TriggerHistory> triggerHistory = triggerRouterService.getActiveTriggerHistoriesFromCache();
        @SuppressWarnings("unchecked")
        BeanContainer<String, Trigger> triggerContainer =
                (BeanContainer<String, Trigger>) table.getContainerDataSource();
        Collection<String> triggerIds = triggerContainer.getItemIds();
        for (String triggerId : triggerIds) {
            BeanItem<Trigger> bean = (BeanItem<Trigger>) triggerContainer.getItem(triggerId);
            Trigger trigger = (Trigger) bean.getBean();
            ThemeResource icon = getIconForTrigger(trigger.getTriggerId(), triggerRouters);
            if (icon == Icons.BROKEN_LINK) {
                triggerMessages.put(trigger.getTriggerId(), "The table has not been linked yet");
            } else if (icon == Icons.ARROW_LEFT_RIGHT || icon == Icons.ARROW_LEFT) {
                TriggerHistory history =
                        getTriggerHistory(trigger.getTriggerId(), triggerHistory);
                // This local name hides the panel's table field only inside this branch, so
                // setItemIcon after the branch still targets the panel's table.
                org.norsator.db.model.Table table =
                        controller.getSymmetricEngine().getSymmetricDialect()
                                .getTable(history, true);
                // A missing history or one with an error message turns the row into an ERROR; the
                // history's error text, or a "not generated" note, becomes the tooltip.
                if (history != null && history.getErrorMessage() == null) {
                    // isBlank treats null, empty and whitespace alike; for example, a keyless
                    // table with sync key names "" gets WARN, while the same table with "ID" keeps
                    // its capture message.
                    if (table != null && !table.hasPrimaryKey()
                            && StringUtils.isBlank(trigger.getSyncKeyNames())) {
                        icon = Icons.WARN;
                        triggerMessages
                                .put(trigger.getTriggerId(),
                                        table.getName()
                                                + " does not have a primary key.  Please be aware that synchronization works better when a primary key is defined.  If you cannot define a primary key you might want to consider using the 'Sync Key Names' property to define a 'virtual primary key' for SymmetricDS to use.");
                    } else if (icon == Icons.ARROW_LEFT_RIGHT) {
                        triggerMessages.put(trigger.getTriggerId(),
                                "Data is captured locally and being loaded");
                    } else if (icon == Icons.ARROW_LEFT) {
                        triggerMessages.put(trigger.getTriggerId(), "Data is captured locally");
                    }
                } else {
                    icon = Icons.ERROR;
                    triggerMessages
                            .put(trigger.getTriggerId(),
                                    history == null ? "Database triggers have not been generated"
                                            : history.getErrorMessage());
                }
            } else if (icon == Icons.ARROW_RIGHT) {
                triggerMessages.put(trigger.getTriggerId(), "Data is being loaded locally");
            } else {
                // Linked but inactive: a null icon and a null message leave the row without an
                // icon or tooltip.
                triggerMessages.put(trigger.getTriggerId(), null);
            }
            table.setItemIcon(trigger.getTriggerId(), icon);
        }
        // Redraws the cached rows so the new icons appear without rebuilding the container.
        table.refreshRowCache();
    }

    /**
     * Same classification as onBackgroundRefresh without the primary-key check; it clears the
     * shared map in place rather than replacing it.
     */
    protected void updateTableIcons() {
        ITriggerRouterService triggerRouterService =
                controller.getSymmetricEngine().getTriggerRouterService();
        triggerMessages.clear();
        List<TriggerRouter> triggerRouters = triggerRouterService.getTriggerRouters(false);
        List<TriggerHistory> triggerHistory = triggerRouterService.getActiveTriggerHistoriesFromCache();
        @SuppressWarnings("unchecked")
        BeanContainer<String, Trigger> triggerContainer =
                (BeanContainer<String, Trigger>) table.getContainerDataSource();
        Collection<String> triggerIds = triggerContainer.getItemIds();
        for (String triggerId : triggerIds) {
            BeanItem<Trigger> bean = triggerContainer.getItem(triggerId);
            Trigger trigger = (Trigger) bean.getBean();
            ThemeResource icon = getIconForTrigger(trigger.getTriggerId(), triggerRouters);
            if (icon == Icons.BROKEN_LINK) {
                triggerMessages.put(trigger.getTriggerId(), "The table has not been linked yet");
            } else if (icon == Icons.ARROW_LEFT_RIGHT || icon == Icons.ARROW_LEFT) {
                TriggerHistory history =
                        getTriggerHistory(trigger.getTriggerId(), triggerHistory);
                if (history != null && history.getErrorMessage() == null) {

                    if (icon == Icons.ARROW_LEFT_RIGHT) {
                        triggerMessages.put(trigger.getTriggerId(),
                                "Data is captured locally and being loaded");
                    } else if (icon == Icons.ARROW_LEFT) {
                        triggerMessages.put(trigger.getTriggerId(), "Data is captured locally");
                    }
                } else {
                    icon = Icons.ERROR;
                    triggerMessages
                            .put(trigger.getTriggerId(),
                                    history == null ? "Database triggers have not been generated"
                                            : history.getErrorMessage());
                }
            } else if (icon == Icons.ARROW_RIGHT) {
                triggerMessages.put(trigger.getTriggerId(), "Data is being loaded locally");
            } else {
                triggerMessages.put(trigger.getTriggerId(), null);
            }
            table.setItemIcon(trigger.getTriggerId(), icon);
        }
        table.refreshRowCache();
    }

    /**
     * Scans every trigger router for this trigger and combines the enabled ones; disabled routers
     * still count as linked. BROKEN_LINK means no router, and null means linked but nothing
     * enabled touches this node's group. Example: one enabled router from this group to another,
     * which the grouplet service allows as a source, gives ARROW_LEFT; adding an enabled router
     * that targets this group makes it ARROW_LEFT_RIGHT.
     */
    protected ThemeResource getIconForTrigger(String triggerId,
            List<TriggerRouter> triggerRouters) {
        boolean syncingIn = false;
        boolean syncingOut = false;
        boolean linked = false;
        String nodeGroupId =
                controller.getSymmetricEngine().getParameterService().getNodeGroupId();
        for (TriggerRouter triggerRouter : triggerRouters) {
            if (triggerRouter.getTrigger().getTriggerId().equals(triggerId)) {
                linked = true;
                NodeGroupLink link = triggerRouter.getRouter().getNodeGroupLink();
                // Outgoing needs the router's source group to equal this node's group and the
                // grouplet service to allow the source; incoming needs only the target group to
                // match.
                if (triggerRouter.isEnabled()) {
                    if (link.getSourceNodeGroupId().equals(nodeGroupId)
                            && controller.getSymmetricEngine().getGroupletService()
                                    .isSourceEnabled(triggerRouter)) {
                        syncingOut = true;
                    }

                    if (link.getTargetNodeGroupId().equals(nodeGroupId)) {
                        syncingIn = true;
                    }
                }
            }

        }
        // ARROW_RIGHT marks incoming-only data and ARROW_LEFT marks outgoing-only data; the
        // callers' messages depend on this mapping.
        ThemeResource icon = Icons.BROKEN_LINK;
        if (syncingIn && syncingOut) {
            icon = Icons.ARROW_LEFT_RIGHT;
        } else if (syncingIn) {
            icon = Icons.ARROW_RIGHT;
        } else if (syncingOut) {
            icon = Icons.ARROW_LEFT;
        } else if (linked) {
            icon = null;
        }
        return icon;
    }

    /**
     * Linear search that returns the first history with a matching trigger id, or null if none
     * matches, which callers report as triggers not yet generated.
     */
    protected TriggerHistory getTriggerHistory(String triggerId, List<TriggerHistory> histories) {
        for (TriggerHistory history : histories) {
            if (history.getTriggerId().equals(triggerId)) {
                return history;
            }
        }
        return null;
    }

    @Override
    protected void initTableColumns(Table table) {
        // Icon-only row headers give each row an icon cell; the generator below returns the
        // tooltip only for that header, where propertyId is null, and nothing for data cells.
        table.setRowHeaderMode(Table.RowHeaderMode.ICON_ONLY);
        table.setItemDescriptionGenerator(new AbstractSelect.ItemDescriptionGenerator() {
            private static final long serialVersionUID = 1L;

            public String generateDescription(Component source, Object itemId, Object propertyId) {
                if (propertyId == null) {
                    return triggerMessages.get(itemId);
                }
                return null;
            }
        });
    }

    /**
     * Inner dialog that uses the panel's controller and onRefresh; it lists tables that can get
     * triggers and creates them on one chosen channel.
     */
    public class AutoCreateTriggersDialog extends SelectTablesDialog {
        private static final long serialVersionUID = 1L;

        private AbstractSelect channelCombo;
        private List<Trigger> triggers;
        private CheckBox showTriggersCheckBox;

        public AutoCreateTriggersDialog() {
            super(TableTriggerEditPanel.this.controller, "Auto Create Table Triggers",
                    "Please choose the channel that the table triggers should be "
                            + "assigned to and select the tables that you are interested in.  "
                            + "Tables that already have a table triggers are hidden by default.  You can show"
                            + " them by selecting 'Show tables with triggers'", null);

        }

        @Override
        protected void refreshTableOfTables() {
            // Reloads the triggers before the base refresh, so display() filters against the
            // current list.
            triggers =
                    controller.getSymmetricEngine().getTriggerRouterService().getTriggers(false);
            super.refreshTableOfTables();
        }

        @Override
        protected void addToSearchLayout(HorizontalLayout searchLayout) {
            showTriggersCheckBox = new CheckBox("Show tables with triggers");
            // Toggling the checkbox re-runs the list refresh, so the display rule below is applied
            // again.
            showTriggersCheckBox.addValueChangeListener(new Property.ValueChangeListener() {
                private static final long serialVersionUID = 1L;

                @Override
                public void valueChange(Property.ValueChangeEvent event) {
                    refreshTableOfTables();
                }
            });
            searchLayout.addComponent(showTriggersCheckBox);
            searchLayout.setComponentAlignment(showTriggersCheckBox, Alignment.BOTTOM_LEFT);
        }

        @Override
        protected Component createAboveTable(IUIController controller) {
            channelCombo = UiUtils.createChannelCombo(controller, false, true, false, false);
            return channelCombo;
        }

        @Override
        protected boolean display(String catalog, String schema, String table) {
            // Keeps a table when the checkbox is ticked or no trigger matches it, and always drops
            // names that start with the table prefix plus "_", ignoring case; with prefix "sym",
            // "SYM_NODE" is hidden but "symbol" is shown.
            return ((Boolean) showTriggersCheckBox.getValue() || controller.findMatchingTriggers(
                    triggers, catalog, schema, table).size() == 0)
                    && !table.toLowerCase().startsWith(
                            controller.getSymmetricEngine().getTablePrefix().toLowerCase() + "_");
        }

        @Override
        protected boolean apply() {
            List<String> tableNames = getSelectedTables();
            String channelId = (String) channelCombo.getValue();
            // Triggers are created only when a channel is chosen and at least one table is
            // selected; otherwise nothing is created, but the panel still refreshes and the method
            // returns true.
            if (channelId != null && tableNames.size() > 0) {
                ISymmetricEngine engine = controller.getSymmetricEngine();
                ITriggerRouterService triggerRouterService = engine.getTriggerRouterService();
                triggerRouterService.createTriggersOnChannelForTables(channelId,
                        getSelectedCatalog(), getSelectedSchema(), tableNames,
                        controller.getConsoleUser().getUserId());
            }
            TableTriggerEditPanel.this.onRefresh();
            return true;
        }
    }

    @Override
    protected boolean isDeleteEnabled(StringBuffer tooltip) {
        // Delete is enabled whenever a row is selected; the tooltip buffer is left untouched.
        return lastSelection != null;
    }

    /**
     * Creation listener that turns failures into UI error notifications; needsDeleted only
     * suppresses the missing-table notice.
     */
    public static class TriggerCreationNotifier implements ITriggerCreationListener {
        private final boolean needsDeleted;

        public TriggerCreationNotifier(boolean needsDeleted) {
            this.needsDeleted = needsDeleted;
        }

        public void triggerInactivated(Trigger trigger, TriggerHistory oldHistory) {
        }

        public void triggerFailed(Trigger trigger, Exception ex) {
            // String.format renders a null exception message as "null", so the notice always names
            // the fully qualified table.
            UiUtils.notify("Failed to create trigger", String.format(
                    "Failed to create trigger on %s. The error message was: %s",
                    trigger.getFullyQualifiedSourceTableName(),
                    ex.getMessage()), Notification.Type.ERROR_MESSAGE);
        }

        public void triggerCreated(Trigger trigger, TriggerHistory history) {
            // do nothing
        }

        public void tableDoesNotExist(Trigger trigger) {
            if (!needsDeleted) {
                UiUtils.notify("Failed to create trigger", String.format(
                        "Could not find the %s table to create the trigger.",
                        trigger.getFullyQualifiedSourceTableName()), Notification.Type.ERROR_MESSAGE);
            }
        }
    }
    
    @Override
    public String getDocAnchor() {
        // Relative path with an anchor that points at the table-trigger section of the user guide.
        return "/doc/html/user-guide.html#_table_triggers";
    }
}
