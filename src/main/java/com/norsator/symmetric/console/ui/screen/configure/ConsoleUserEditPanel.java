/*
 * Manages console user accounts in a Vaadin Flow grid, filling it from the console user service
 * and opening a ConsoleUserForm for new, edit or delete actions on the current selection. fillGrid
 * matches the search field against last and first names, sorts by user id and passes the result to
 * updateItems. Edit and delete both need a selection. Delete also needs some selected user with a
 * non-blank id other than the logged-in user's. gridCanBeModified ties changes to the logged-in
 * user's admin flag.
 */
package com.norsator.symmetric.console.ui.screen.configure;

import com.norsator.symmetric.console.model.ConsoleUser;
import com.norsator.symmetric.console.service.IConsoleUserService;
import com.norsator.symmetric.console.ui.common.AbstractEditPanel;
import com.norsator.symmetric.console.ui.common.ITitled;
import com.norsator.symmetric.console.ui.common.IUIController;
import com.norsator.symmetric.console.ui.form.AbstractForm;
import com.norsator.symmetric.console.ui.form.ConsoleUserForm;
import com.vaadin.flow.component.grid.Grid;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.norsator.vaadin.ui.common.CommonUiUtils;

public class ConsoleUserEditPanel extends AbstractEditPanel<ConsoleUser> implements ITitled {

    private static final long serialVersionUID = 1L;

    public ConsoleUserEditPanel(IUIController controller) {
        super("User credentials are used to secure the SymmetricDS Pro console.",
                controller);
    }

    @Override
    public String getTitleKey() {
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

    @Override
    protected String getId(ConsoleUser item) {
        return item.getUserId();
    }

    @Override
    protected AbstractForm<ConsoleUser> createForm(boolean newItemFlag, boolean deleteFlag) {
        // The form receives the grid's current selection plus the two flags that tell it whether
        // it is creating or deleting.
        return new ConsoleUserForm(controller, grid.getSelectedItems(), newItemFlag, deleteFlag);
    }

    @Override
    protected void initGrid() {
        // Binds the grid to ConsoleUser bean properties; fillGrid later supplies its items.
        this.grid = new Grid<>(ConsoleUser.class);
    }

    @Override
    protected void fillGrid(Grid<ConsoleUser> grid) {
        IConsoleUserService consoleUserService = controller.getConsoleUserService();
        List<ConsoleUser> users = new ArrayList<>();
        // A null searchField counts as no search, which keeps every user.
        String searchValue = searchField == null ? null : searchField.getValue();
        for (ConsoleUser user : consoleUserService.findConsoleUsers()) {
            // A user stays when the search is blank, or when either the last name or the first
            // name is not filtered out by CommonUiUtils.isFilteredOut.
            if (StringUtils.isBlank(searchValue) || !CommonUiUtils.isFilteredOut(user.getLastName(), searchValue)
                    || !CommonUiUtils.isFilteredOut(user.getFirstName(), searchValue)) {
                users.add(user);
            }
        }
        // Sort ids without regard to case.
        users.sort((u0, u1) -> StringUtils.compareIgnoreCase(u0.getUserId(), u1.getUserId()));
        // itemList keeps the same filtered, sorted list that updateItems displays.
        itemList = users;
        updateItems(itemList);
    }

    @Override
    protected boolean isNewEnabled(StringBuilder tooltip) {
        return true;
    }

    @Override
    protected boolean isEditEnabled(StringBuilder tooltip) {
        // Edit needs at least one selected user; the tooltip is left untouched.
        return !grid.getSelectedItems().isEmpty();
    }

    @Override
    protected boolean isDeleteEnabled(StringBuilder tooltip) {
        if (!grid.getSelectedItems().isEmpty()) {
            for (ConsoleUser user : grid.getSelectedItems()) {
                if (StringUtils.isNotBlank(user.getUserId())
                        && controller.getConsoleUser() != null
                        && !controller.getConsoleUser().getUserId()
                                .equals(user.getUserId())) {
                    return true;
                }
            }
            String consoleUserId = "unknown";
            if (controller.getConsoleUser() != null) {
                consoleUserId = controller.getConsoleUser().getUserId();
            }
            tooltip.append(
                    String.format("The user '%s' cannot delete themself.",
                            consoleUserId));
        }
        // An empty selection also ends here, with no tooltip text.
        return false;
    }

    @Override
    protected boolean gridCanBeModified() {
        // Reads the admin flag straight from the logged-in user, so a console user must be present
        // when this is called.
        return controller.getConsoleUser().hasAdmin();
    }

    @Override
    protected String getKeyColumn() {
        return "userId";
    }

    @Override
    protected String[] getFilterColumns() {
        // The same two name fields that fillGrid checks against the search value.
        String[] columns = { "lastName", "firstName" };
        return columns;
    }

    @Override
    protected Map<String, String> getVisibleGridColumns() {
        // Insertion order sets column order; captions come from controller.getMessage and keys are
        // ConsoleUser property names.
        Map<String, String> columns = new LinkedHashMap<String, String>();
        columns.put("userId", controller.getMessage("User Id"));
        columns.put("lastName", controller.getMessage("Last Name"));
        columns.put("firstName", controller.getMessage("First Name"));
        columns.put("authenticationMethod", controller.getMessage("Authenticantion Method"));
        columns.put("role", controller.getMessage("Role"));
        return columns;
    }

    @Override
    protected void hideColumns() {
    }

    @Override
    public String getDocAnchor() {
        // Path fragment pointing at the users section of the user guide.
        return "/doc/html/user-guide.html#_users";
    }

}
