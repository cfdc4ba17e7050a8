/*
 * Lists notifications in a CRUD grid that can be filtered by a case-insensitive match on the
 * notification ID. It adds a computed Monitors column that counts the enabled monitors each
 * notification would respond to. The New and Edit actions require write privilege on
 * "Notifications Screen", Delete also requires a selection, and grid modification depends only on
 * read privilege. The remaining methods supply the column keys, captions, hidden columns and item
 * IDs that AbstractCrudPanel uses.
 */
package com.norsator.symmetric.console.impl;

import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.function.ValueProvider;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.norsator.symmetric.model.Monitor;
import org.norsator.symmetric.model.Notification;
import org.norsator.symmetric.service.IMonitorService;
import com.norsator.symmetric.console.ui.common.AbstractCrudPanel;
import com.norsator.symmetric.console.ui.common.ConsoleController;
import com.norsator.symmetric.console.ui.common.ScreenPanel;

public class NotificationEditPanel extends AbstractCrudPanel implements ScreenPanel {

    private static final long serialVersionUID = 1L;

    public NotificationEditPanel(ConsoleController controller) {
        super("Notifications send the user a message when a monitor"
                + " finds a problem, such as logging an error or sending an email.", controller);
    }

    @Override
    protected AbstractEditForm<Notification> createForm(boolean newItemFlag) {
        // The form receives the grid's current selection together with the flag, so an edit form
        // works on whatever rows are selected.
        return new NotificationForm(controller, grid.getSelectedItems(),
                newItemFlag);
    }

    @Override
    public String getTitleKey() {
        return "Notifications";
    }

    @Override
    public String getEditTitle() {
        return "Edit '%s' Notification";
    }

    @Override
    public String getNewTitle() {
        return "New Notification";
    }

    protected String getItemId(Notification item) {
        return item.getNotificationId();
    }

    protected void initGrid() {
        grid = new Grid<Notification>(Notification.class);
    }

    /**
     * Rebuilds itemList from the monitor service on each call and hands it to the grid.
     */
    protected void fillGrid(Grid grid) {
        IMonitorService notificationService = controller.getSymmetricEngine().getMonitorService();
        if (itemList != null) {
            itemList.clear();
        }
        // if there is a filter on the grid, add only the matching notifications
        if (!StringUtils.isBlank(searchField.getValue())) {

            final List<Notification> allNotifications = notificationService.getNotifications();
            for (Notification notification : allNotifications) {
                if (notification.getNotificationId().toLowerCase()
                        .contains(searchField.getValue().toLowerCase())) {
                    itemList.add(notification);
                }
            }
        } else {
            itemList = notificationService.getNotifications();
        }
        grid.setItems(itemList);

    }

    protected void configureGridColumns() {
        super.configureGridColumns();
        // Fetches every monitor again each time a row's value is computed. A monitor counts when
        // it is enabled, its severity is at least the notification's, and the targets overlap.
        // Targets overlap when either one is "ALL", when they are equal, or when one target ends
        // with " only" and its own node group ID equals the other target. For example, a
        // notification with severity 100 matches an enabled monitor with severity 300 and target
        // "ALL", but not one with severity 50.
        Grid.Column<Notification> listColumn = grid.addColumn((ValueProvider<Notification, Object>) notification -> {
            List<Monitor> monitors = controller.getSymmetricEngine().getMonitorService().getMonitors();
            int count = 0;
            for (Monitor monitor : monitors) {
                String notificationTarget  = notification.getTargetNode();
                String monitorTarget  = monitor.getTargetNode();
                if (monitor.isEnabled() && notification.getSeverityLevel() <= monitor
                        .getSeverityLevel() && (notificationTarget.equals("ALL") || monitorTarget.equals("ALL")
                        || notificationTarget.equals(monitorTarget)
                        || (notificationTarget.endsWith(" only")
                        && (notification.getNodeGroupId().equals(monitorTarget)))
                        || (monitorTarget.endsWith(" only")
                        && (monitor.getNodeGroupId().equals(notificationTarget))))) {
                    count++;
                }

            }
            return count;
        }).setHeader(controller.getMessage("Monitors")).setKey("monitors").setResizable(true);

        // Registering the column with the toggler lets the user show or hide it under the same
        // caption as its header.
        columnVisibilityToggler.addColumn(listColumn, controller.getMessage("Monitors"));

        // Every key listed here must name an existing column. The computed "monitors" column is
        // placed right after the severity level.
        grid.setColumnOrder(grid.getColumnByKey("notificationId"),
                grid.getColumnByKey("targetNode"),
                grid.getColumnByKey("type"),
                grid.getColumnByKey("severityLevelName"), grid.getColumnByKey("monitors"),
                grid.getColumnByKey("enabled"), grid.getColumnByKey("lastUpdateTime"),
                grid.getColumnByKey("lastUpdateBy"), grid.getColumnByKey("createTime"));
    }

    protected String getKeyColumn() {
        return "notificationId";
    }

    /**
     * Only the notification ID is offered as a filter column.
     */
    protected String[] getFilterColumns() {
        String[] columns = { "notificationId" };
        return columns;
    }

    /**
     * A LinkedHashMap keeps the insertion order, so the key-to-caption pairs come back in the
     * order they are put here.
     */
    protected Map<String, String> getVisibleGridColumns() {
        Map<String, String> columns = new LinkedHashMap<String, String>();
        columns.put("notificationId", controller.getMessage("Notification Id"));
        columns.put("targetNode", controller.getMessage("Target Nodes"));
        columns.put("type", controller.getMessage("Notification Type"));
        columns.put("severityLevelName", controller.getMessage("Severity Level"));
        columns.put("enabled", controller.getMessage("Enabled"));
        columns.put("lastUpdateTime", controller.getMessage("Last Updated"));
        columns.put("lastUpdateBy", controller.getMessage("Last Updated By"));
        columns.put("createTime", controller.getMessage("Created"));

        return columns;
    }

    /**
     * Delete needs a non-empty selection and write privilege. With no selection the role message
     * is still appended. Here the role goes straight into String.format, so a null role prints
     * "null", whereas the New and Edit checks substitute "unknown".
     */
    @Override
    protected boolean isDeleteEnabled(StringBuilder tooltip) {
        if (!grid.getSelectedItems().isEmpty()) {
            if (controller.getConsoleUser().hasPrivilegeWrite("Notifications Screen")) {
                return true;
            }
            tooltip.append(
                    String.format("Your role '%s' does not have the privileges needed for this action.",
                    controller.getConsoleUser().getRole()));
            return false;
        }
        tooltip.append(
                String.format("Your role '%s' does not have the privileges needed for this action.",
                controller.getConsoleUser().getRole()));
        return false;
    }

    @Override
    protected boolean isNewEnabled(StringBuilder tooltip) {
        if (controller.getConsoleUser().hasPrivilegeWrite("Notifications Screen")) {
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
        if (controller.getConsoleUser().hasPrivilegeWrite("Notifications Screen")) {
            return true;
        }
        String consoleRoleId = "unknown";
        if (controller.getConsoleUser().getRole() != null) {
            consoleRoleId = controller.getConsoleUser().getRole();
        }
        tooltip.append(String.format("Your role '%s' does not have the privileges needed for this action.", consoleRoleId));
        return false;
    }

    /**
     * Depends on read privilege, not write, so read-only users also get true.
     */
    @Override
    protected boolean gridCanBeModified() {
        boolean canModify = false;
        canModify = controller.getConsoleUser().hasPrivilegeRead("Notifications Screen");
        return canModify;
    }

    /**
     * The three audit columns start hidden.
     */
    protected void hideColumns() {
        grid.getColumnByKey("lastUpdateTime").setVisible(false);
        grid.getColumnByKey("lastUpdateBy").setVisible(false);
        grid.getColumnByKey("createTime").setVisible(false);
    }

    @Override
    public String getDocAnchor() {
        return "/doc/html/user-guide.html#_notifications";
    }

    /**
     * The argument is cast to Notification, so any other type throws ClassCastException.
     */
    @Override
    protected String getId(Object o) {
        return getItemId((Notification) o);
    }

}
