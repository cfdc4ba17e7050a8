/*
 * Backs the console screen for managing console users, listing ConsoleUser records from the
 * console user service in a searchable grid. It follows the same base-panel flow: initGrid builds
 * a bean grid, configureGridColumns swaps in a formatted last-login column and fixes the column
 * order, and fillGrid loads the rows. The is*Enabled checks gate buttons on write privilege for
 * "Users Screen". Delete is also blocked when the selection includes the logged-in user. When the
 * "console.password.otp" parameter is on, an extra button opens a confirmation dialog that clears
 * the selected user's OTP key and saves the user.
 */
package com.norsator.symmetric.console.impl;

import com.norsator.symmetric.console.model.ConsoleUser;
import com.norsator.symmetric.console.service.IConsoleUserService;
import com.norsator.symmetric.console.ui.common.AbstractCrudPanel;
import com.norsator.symmetric.console.ui.common.ConsoleController;
import com.norsator.symmetric.console.ui.common.ScreenPanel;
import com.vaadin.flow.component.Key;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.dialog.Dialog;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.orderedlayout.FlexLayout;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.data.renderer.LocalDateTimeRenderer;
import com.vaadin.flow.function.ValueProvider;

import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.vaadin.ui.common.Label;

public class ConsoleUserEditPanel extends AbstractCrudPanel implements ScreenPanel {

    private static final long serialVersionUID = 1L;

    /**
     * Created in addButtonsMiddle whether or not it is shown. It is added to the layout only when
     * OTP login is enabled.
     */
    protected Button resetTwoFactorButton;

    protected ISymmetricEngine symmetricEngine;

    public ConsoleUserEditPanel(ConsoleController controller) {
        super("User credentials are used to secure the SymmetricDS Pro console.", controller);
    }

    @Override
    public String getTitleKey(){
        return "Users";
    }

    @Override
    public String getEditTitle() {
        return "Edit '%s' User";
    }

    @Override
    public String getNewTitle() {
        return "New User";
    }

    protected String toUserId(ConsoleUser item) {
        return item.getUserId();
    }

    @Override
    protected AbstractEditForm<ConsoleUser> createForm(boolean newItemFlag) {
        return new ConsoleUserForm(controller, grid.getSelectedItems(), newItemFlag);
    }

    @Override
    protected void addButtonsMiddle(FlexLayout buttonLayout){
        // The button starts disabled when nothing is selected. The click handler checks the
        // selection and privilege again anyway, so a stale enabled state cannot reset a user
        // without write access.
        resetTwoFactorButton = new Button(message("Reset 2FA"));
        resetTwoFactorButton.getStyle().set("margin", "4px");
        if (grid.getSelectedItems().isEmpty()) {
            resetTwoFactorButton.setEnabled(false);
        }
        resetTwoFactorButton.addClickListener(event -> {
            if (! grid.getSelectedItems().isEmpty() && hasUsersWritePrivilege()) {
                // Only the first user the selection set's iterator returns is reset, even if
                // several users are selected.
                ConsoleUser user = (ConsoleUser) grid.getSelectedItems().iterator().next();
                new ConfirmTwoFactorResetWindow(user).open();
            }
        });
        if(controller.getSymmetricEngine().getParameterService().is("console.password.otp")){
            buttonLayout.add(resetTwoFactorButton);
        }
        noItemsSelected();
    }

    private boolean hasUsersWritePrivilege() {
        // Returns false, rather than throwing, when no console user is logged in. This makes it
        // usable from the click handlers, whatever the session state.
        ConsoleUser currentUser = controller.getConsoleUser();
        return currentUser != null && currentUser.hasPrivilegeWrite("Users Screen");
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void initGrid() {
        grid = new Grid(ConsoleUser.class);
    }

    @Override
    protected void configureGridColumns() {
        // The base columns must exist before the lastLoginTime column can be removed and the full
        // set reordered below.
        super.configureGridColumns();
        grid.removeColumnByKey("lastLoginTime");
        // The bean-generated lastLoginTime column is replaced by one that renders a java.util.Date
        // as LocalDateTime through Timestamp. A null login time stays null. The pattern uses a
        // 12-hour clock with an AM/PM marker, so 14:05:09 shows as "02:05:09 PM". Sorting compares
        // the raw Date values, not the formatted text. Registering the column with
        // columnVisibilityToggler lets users show or hide it.
        columnVisibilityToggler.addColumn(grid.addColumn(new LocalDateTimeRenderer<ConsoleUser>(
                (ValueProvider<ConsoleUser, LocalDateTime>) (user) -> {
                    LocalDateTime lastLoginDateTime = null;
                    if (user.getLastLoginTime() != null) {
                        lastLoginDateTime = new Timestamp(user.getLastLoginTime().getTime()).toLocalDateTime();
                    }
                    return lastLoginDateTime;
                }, "yyyy-MM-dd hh:mm:ss a")).setKey("lastLoginTime").setHeader(controller.getMessage("Last Login Time")).setResizable(true)
                .setComparator((ValueProvider<ConsoleUser, Date>) user -> user.getLastLoginTime()), controller.getMessage("Last Login Time"));
        // addColumn appends the new column at the end, so this explicit order moves lastLoginTime
        // back between role and lastLoginIpAddr. Every key here must name an existing column,
        // because getColumnByKey returns null for an unknown key.
        grid.setColumnOrder(grid.getColumnByKey("userId"), grid.getColumnByKey("lastName"), grid.getColumnByKey("firstName"),
                grid.getColumnByKey("authenticationMethod"), grid.getColumnByKey("role"),
                grid.getColumnByKey("lastLoginTime"), grid.getColumnByKey("lastLoginIpAddr"), grid.getColumnByKey("failedLoginAttempts"),
                grid.getColumnByKey("resetRequired"), grid.getColumnByKey("enabled"), grid.getColumnByKey("lastUpdateTime"),
                grid.getColumnByKey("lastUpdateBy"), grid.getColumnByKey("createTime"));
    }

    @Override
    protected void fillGrid(Grid grid) {
        IConsoleUserService userService = controller.getConsoleUserService();
        if (itemList != null) {
            itemList.clear();
        }
        // The search text matches userId only, case-insensitively, even though getFilterColumns
        // reports lastName and firstName to the base class.
        if (!StringUtils.isBlank(searchField.getValue())) {
            List<ConsoleUser> allUsers = userService.findConsoleUsers();
            for (ConsoleUser user : allUsers) {
                if (user.getUserId().toLowerCase().contains(searchField.getValue().toLowerCase())) {
                    itemList.add(user);
                }
            }
        } else {
            itemList = userService.findConsoleUsers();
        }
        // The service result is checked before it is handed to the grid, so a null list leaves the
        // grid's current items in place.
        if (itemList != null) {
            grid.setItems(itemList);
        }
    }

    @Override
    protected boolean isDeleteEnabled(StringBuilder tooltip) {
        Set<ConsoleUser> selectedUsers = grid.getSelectedItems();

        if (! selectedUsers.isEmpty()) {
            ConsoleUser currentUser = controller.getConsoleUser();
            if (currentUser != null) {
                if (!currentUser.hasPrivilegeWrite("Users Screen")) {
                    tooltip.append(String.format("Your role '%s' does not have the privileges needed for this action.", currentUser.getRole()));
                    return false;
                }
                String currentUserId = currentUser.getUserId();
                // A user cannot delete themselves. If the selection holds "admin" and "bob" while
                // "admin" is logged in, delete is disabled for the whole selection, not just for
                // "admin".
                if (currentUserId != null && selectedUsers.stream().anyMatch(
                        user -> currentUserId.equals(user.getUserId()))) {
                    tooltip.append(String.format("The user '%s' cannot delete themself.", currentUserId));
                    return false;
                }
            }
            return true;
        }

        return false;
    }

    @Override
    protected boolean isNewEnabled(StringBuilder tooltip) {
        if (controller.getConsoleUser().hasPrivilegeWrite("Users Screen")) {
            return true;
        }
        // A user with no role is shown as "unknown" in the tooltip.
        String consoleRoleId = "unknown";
        if (controller.getConsoleUser().getRole() != null) {
            consoleRoleId = controller.getConsoleUser().getRole();
        }
        tooltip.append(String.format("Your role '%s' does not have the privileges needed for this action.", consoleRoleId));
        return false;
    }

    @Override
    protected boolean isEditEnabled(StringBuilder tooltip) {
        if (controller.getConsoleUser().hasPrivilegeWrite("Users Screen")) {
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
    protected boolean gridCanBeModified() {
        // Read privilege is enough here, while new, edit and delete need write privilege.
        return controller.getConsoleUser().hasPrivilegeRead("Users Screen");
    }

    @Override
    protected String getKeyColumn() {
        return "userId";
    }

    @Override
    protected String[] getFilterColumns() {
        // These names go to the base class and differ from the userId field that fillGrid
        // searches.
        String[] columns = {"lastName", "firstName"};
        return columns;
    }

    @Override
    protected Map<String, String> getVisibleGridColumns(){
        // Insertion order sets the column order, and each key must be a ConsoleUser property name.
        Map<String, String> columns = new LinkedHashMap<String,String>();
        columns.put("userId",controller.getMessage("User Id"));
        columns.put("lastName",controller.getMessage("Last Name"));
        columns.put("firstName",controller.getMessage("First Name"));
        columns.put("authenticationMethod",controller.getMessage("Authenticantion Method"));
        columns.put("role",controller.getMessage("Role"));
        columns.put("lastLoginTime", controller.getMessage("Last Login Time"));
        columns.put("lastLoginIpAddr", controller.getMessage("Last Login IP Address"));
        columns.put("failedLoginAttempts", controller.getMessage("Failed Login Attempts"));
        columns.put("resetRequired", controller.getMessage("Password Reset Required"));
        columns.put("enabled",controller.getMessage("Enabled"));
        return columns;
    }

    @Override
    protected void hideColumns() {
        // These audit columns keep their place in the order set by configureGridColumns, but start
        // hidden.
        grid.getColumnByKey("lastUpdateTime").setVisible(false);
        grid.getColumnByKey("lastUpdateBy").setVisible(false);
        grid.getColumnByKey("createTime").setVisible(false);
    }

    /**
     * A modal confirmation for a single user. It does nothing until the user clicks Confirm, and
     * it closes on either button.
     */
    class ConfirmTwoFactorResetWindow extends Dialog {

        private VerticalLayout contentLayout;

        private static final long serialVersionUID = 1L;

        public ConfirmTwoFactorResetWindow (ConsoleUser user) {
            this.setModal(true);
            this.setResizable(true);
            this.setWidth("400px");
            this.setHeight("240px");

            VerticalLayout content = new VerticalLayout();
            content.setSizeFull();
            content.setPadding(false);
            this.add(content);

            Label header = new Label("[" + user.getUserId() + "] " + "Privileges" + "<hr>");
            header.setWidthFull();
            header.getStyle().set("margin", null);
            content.add(header);

            contentLayout = new VerticalLayout();
            contentLayout.setWidthFull();
            contentLayout.setClassName("dialog-content");
            content.addAndExpand(contentLayout);

            Span descriptionSpan = new Span();
            descriptionSpan.setText("Confirm the reset of two-factor authentication for this user?");
            HorizontalLayout buttonLayout = new HorizontalLayout();
            buttonLayout.setWidthFull();
            Button confirmTwoFactorReset = new Button("Confirm");
            confirmTwoFactorReset.addClickListener(event->{
                // Privilege is checked again when Confirm is clicked, because it may have changed
                // since the dialog opened. Without it the OTP key is left untouched, but the
                // dialog still closes.
                if (hasUsersWritePrivilege()) {
                    // Clearing the OTP key and saving is the entire reset; nothing else on the
                    // user is changed here.
                    user.setOtpKey(null);
                    controller.getConsoleUserService().save(user);
                }
                close();
            });
            Span spacer = new Span();
            Button cancelButton = new Button(controller.getMessage("Cancel"));
            // Escape triggers Cancel, which only closes the dialog.
            cancelButton.addClickShortcut(Key.ESCAPE);
            cancelButton.addClickListener(event -> close());
            // The expanding spacer pushes Cancel and Confirm to the right edge of the button row.
            buttonLayout.addAndExpand(spacer);
            buttonLayout.add(cancelButton, confirmTwoFactorReset);

            contentLayout.add(descriptionSpan);
            Span contentSpacer = new Span();
            contentLayout.add(contentSpacer);
            // Expanding this empty span pushes the button row to the bottom of the dialog, below
            // the description.
            contentLayout.expand(contentSpacer);
            contentLayout.add(buttonLayout);
        }
    }

    @Override
    public String getDocAnchor() {
        // This resolves to "/doc/html/user-guide.html#_users".
        return "/doc/html/user-guide.html#_" + "users";
    }

    @Override
    protected String getId(Object o) {
        // Rows passed here must be ConsoleUser, or the cast throws ClassCastException.
        return toUserId((ConsoleUser) o);
    }

}
