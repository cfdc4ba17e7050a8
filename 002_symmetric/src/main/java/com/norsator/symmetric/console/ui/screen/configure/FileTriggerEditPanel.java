/*
 * Lists the file triggers from the file sync service in an editable table and gives each row an
 * icon and tooltip telling whether the trigger is routed, and in which direction, relative to the
 * local node group. fillTable loads the triggers into a bean container keyed by trigger id.
 * updateTableIcons then walks that container, asks getIconForTrigger for each id against the
 * current file trigger routers, and stores a matching message in triggerMessages. The description
 * generator installed by initTableColumns reads triggerMessages back as the row tooltip, so icons
 * and tooltips agree as long as updateTableIcons runs after every refill or label update.
 */
package com.norsator.symmetric.console.ui.screen.configure;

import com.norsator.symmetric.console.ui.common.AbstractEditPanel;
import com.norsator.symmetric.console.ui.common.IUIController;
import com.norsator.symmetric.console.ui.common.Icons;
import com.norsator.symmetric.console.ui.form.FileTriggerForm;
import com.norsator.symmetric.console.ui.form.IForm;
import com.vaadin.data.util.BeanContainer;
import com.vaadin.data.util.BeanItem;
import com.vaadin.server.ThemeResource;
import com.vaadin.ui.AbstractSelect;
import com.vaadin.ui.Component;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Table;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.norsator.symmetric.model.FileTrigger;
import org.norsator.symmetric.model.FileTriggerRouter;
import org.norsator.symmetric.model.NodeGroupLink;
import org.norsator.symmetric.model.TriggerHistory;
import org.norsator.symmetric.service.IFileSyncService;

public class FileTriggerEditPanel extends AbstractEditPanel<FileTrigger> {

    private static final long serialVersionUID = 1L;
    
    /**
     * Tooltip text per trigger id, cleared and rebuilt on each updateTableIcons run; a linked
     * trigger with no enabled router touching the local group maps to null, so it gets no tooltip.
     */
    private final Map<String, String> triggerMessages = new HashMap<>();

    public FileTriggerEditPanel(final IUIController controller) {
        super("File triggers are a representation of the files monitored for changes to be " +
              "captured and routed to another system.", controller);
    }

    @Override
    public String getEditTitle() {
        return "Edit '%s' Trigger";
    }

    @Override
    public String getNewTitle() {
        return "New File Trigger";
    }
    
    @Override
    public String getTitleKey() {
        return "File Triggers";
    }

    @Override
    protected String getId(final FileTrigger item) {
        return item.getTriggerId();
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void itemSelected() {
    }

    @Override
    protected void noItemsSelected() {
    }
    
    /**
     * Icons are recomputed every time the superclass refreshes the label, so rows reflect the
     * router list as it is at that moment.
     */
    @Override
    protected void updateDisplayLabel() {
        super.updateDisplayLabel();
        updateTableIcons();
    }
    
    @Override
    protected void addButtonsMiddle(HorizontalLayout layout) {
    }

    @Override
    protected IForm<FileTrigger> createForm() {
        return new FileTriggerForm(controller);
    }

    @Override
    protected String getKeyColumn() {
        return "triggerId";
    }

    @Override
    protected String[] getFilterColumns() {
        String[] columns = { "triggerId", "baseDir" };
        return columns;
    }
    
    /**
     * Keys are FileTrigger bean property names read by the container; LinkedHashMap keeps these
     * entries in insertion order.
     */
    @Override
    protected Map<String, String> getVisibleTableColumns() {
        Map<String, String> columns = new LinkedHashMap<String, String>();
        columns.put("triggerId", controller.getMessage("File Trigger Id"));
        columns.put("channelId", controller.getMessage("Channel Id"));
        columns.put("reloadChannelId", controller.getMessage("Reload Channel Id"));
        columns.put("baseDir", controller.getMessage("Base Directory"));
        columns.put("recurse", controller.getMessage("Recurse"));
        columns.put("includesFiles", controller.getMessage("Include Files"));
        columns.put("excludesFiles", controller.getMessage("Exclude Files"));
        columns.put("syncOnCreate", controller.getMessage("Sync on Create"));
        columns.put("syncOnModified", controller.getMessage("Sync on Modified"));
        columns.put("syncOnDelete", controller.getMessage("Sync on Delete"));
        columns.put("beforeCopyScript", controller.getMessage("Before Copy Script"));
        columns.put("afterCopyScript", controller.getMessage("After Copy Script"));        
        return columns;
    }
        
    /**
     * Names a subset of the visible column keys: the include and exclude patterns, the reload
     * channel and both copy scripts.
     */
    @Override
    protected List<String> getCollapsedTableColumns() {
        List<String> columns = new ArrayList<String>();
        columns.add("includesFiles");
        columns.add("excludesFiles");        
        columns.add("reloadChannelId");
        columns.add("beforeCopyScript");        
        columns.add("afterCopyScript");
        return columns;
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void fillTable(Table table) {
        final IFileSyncService fileSyncService = controller.getSymmetricEngine().getFileSyncService();
    
        List<FileTrigger> list = fileSyncService.getFileTriggers();
        BeanContainer<String, FileTrigger> triggerContainer = new BeanContainer<String, FileTrigger>(FileTrigger.class);
        // Using triggerId as the bean id makes every container item id equal to the trigger id,
        // which setItemIcon and the triggerMessages lookups depend on.
        triggerContainer.setBeanIdProperty("triggerId");
        triggerContainer.addAll(list);

        table.setContainerDataSource(triggerContainer);
        table.setSortContainerPropertyId("triggerId");
        
        // Must run after the container is attached, because updateTableIcons reads the items back
        // from the table's data source.
        updateTableIcons();

    }

    /**
     * Precondition: the table's data source is the BeanContainer built by fillTable; any other
     * container type fails the cast with ClassCastException.
     */
    @SuppressWarnings("unchecked")
    protected void updateTableIcons() {
        final IFileSyncService fileSyncService = controller.getSymmetricEngine().getFileSyncService();
        triggerMessages.clear();
        // Fetched once per refresh and shared by every row's icon computation.
        List<FileTriggerRouter> fileTriggerRouters = fileSyncService.getFileTriggerRouters();
        BeanContainer<String, FileTrigger> triggerContainer = (BeanContainer<String, FileTrigger>) table.getContainerDataSource();
        Collection<String> fileTriggerIds = triggerContainer.getItemIds();
        for (String fileTriggerId : fileTriggerIds) {            
            BeanItem<FileTrigger> bean = triggerContainer.getItem(fileTriggerId);
            FileTrigger fileTrigger = (FileTrigger) bean.getBean();
            ThemeResource icon = getIconForTrigger(fileTrigger.getTriggerId(), fileTriggerRouters);              
            // Identity comparison works because getIconForTrigger only returns one of these shared
            // constants or null.
            if (icon == Icons.BROKEN_LINK) {
                triggerMessages.put(fileTrigger.getTriggerId(), "The table has not been linked yet");
            } else if (icon == Icons.ARROW_LEFT_RIGHT) {
                triggerMessages.put(fileTrigger.getTriggerId(), "Data is captured locally and being loaded");
            } else if (icon == Icons.ARROW_LEFT) {
                triggerMessages.put(fileTrigger.getTriggerId(), "Data is captured locally");
            } else if (icon == Icons.ARROW_RIGHT) {
                triggerMessages.put(fileTrigger.getTriggerId(), "Data is being loaded locally");
            } else {
                // Covers the linked but inactive case, where the icon is null, so the row shows
                // neither icon nor tooltip.
                triggerMessages.put(fileTrigger.getTriggerId(), null);
            }
            table.setItemIcon(fileTrigger.getTriggerId(), icon);
        }
        table.refreshRowCache();
        
    }
    
    /**
     * Scans all routers for this trigger id: any match marks it linked, each enabled match whose
     * link source is the local node group sets syncingOut, and each whose target is the local
     * group sets syncingIn. With local group corp, enabled routers corp to store and store to corp
     * give ARROW_LEFT_RIGHT, corp to store alone gives ARROW_LEFT, only disabled routers give
     * null, and no routers give BROKEN_LINK.
     */
    @SuppressWarnings("deprecation")
    protected ThemeResource getIconForTrigger(String fileTriggerId, List<FileTriggerRouter> fileTriggerRouters) {
        boolean syncingIn = false;
        boolean syncingOut = false;
        boolean linked = false;
        String nodeGroupId = controller.getSymmetricEngine().getParameterService().getNodeGroupId();
        for (FileTriggerRouter fileTriggerRouter : fileTriggerRouters) {
            if (fileTriggerRouter.getFileTrigger().getTriggerId().equals(fileTriggerId)) {
                linked = true;
                NodeGroupLink link = fileTriggerRouter.getRouter().getNodeGroupLink();
                // Disabled routers still count toward linked, which is what separates the null
                // icon from BROKEN_LINK.
                if (fileTriggerRouter.isEnabled()) {
                    if (link.getSourceNodeGroupId().equals(nodeGroupId)) {
                        syncingOut = true;
                    }
                    if (link.getTargetNodeGroupId().equals(nodeGroupId)) {
                        syncingIn = true;
                    }
                }
            }
        }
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
     * Linear search returning the first history whose trigger id equals triggerId, or null when
     * none match or the list is empty.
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
    protected void initTableColumns(Table table) {
        // The header column shows only the item icon, which is where updateTableIcons puts its
        // icons.
        table.setRowHeaderMode(Table.RowHeaderMode.ICON_ONLY);
        table.setItemDescriptionGenerator(new AbstractSelect.ItemDescriptionGenerator() {
            
            private static final long serialVersionUID = 1L;

            @Override
            public String generateDescription(Component source, Object itemId, Object propertyId) {
                // A null property id asks for the row's own description, so the row tooltip comes
                // from triggerMessages; requests for individual cells get none.
                if (propertyId == null) {
                    return triggerMessages.get(itemId);
                }
                return null;
            }
        });
    }

    /**
     * Delete is offered whenever something is selected; no references are checked and the tooltip
     * buffer is left untouched.
     */
    @Override
    protected boolean isDeleteEnabled(StringBuffer tooltip) {
        return lastSelection != null;
    }
    
    @Override
    public String getDocAnchor() {
        return "/doc/html/user-guide.html#_file_triggers";
    }
}
