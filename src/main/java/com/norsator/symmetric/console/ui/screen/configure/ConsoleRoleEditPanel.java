/*
 * Admin panel that lists console roles in a searchable grid and opens a modal dialog for setting
 * each role's access per tab, per screen and per single privilege. The new, edit and delete checks
 * and the Edit Privileges button all need the current user's write privilege on "Roles Screen".
 * Edit and delete also refuse the built-in ADMIN, READ and WRITE ids, and the dialog shows those
 * roles' privileges read-only. The dialog merges the role's stored privileges with every tab,
 * screen and privilege from PrivilegeConstants into one ordered set of ConsolePrivilegeEdit rows,
 * shared by the grid's data provider, the save handler and the radio groups, each of which keeps
 * its row as component data under "cpe". A radio change pushes the chosen level down to matching
 * rows through setRadioButtonEvent, then checkPrivileges rolls the children's levels up into the
 * parent screen and tab groups, clearing a parent whose children disagree.
 */
package com.norsator.symmetric.console.ui.screen.configure;

import com.norsator.symmetric.console.common.PrivilegeConstants;
import com.norsator.symmetric.console.model.ConsolePrivilege;
import com.norsator.symmetric.console.model.ConsolePrivilegeEdit;
import com.norsator.symmetric.console.model.ConsoleRole;
import com.norsator.symmetric.console.model.ConsoleScreen;
import com.norsator.symmetric.console.model.ConsoleTab;
import com.norsator.symmetric.console.model.ConsoleUser;
import com.norsator.symmetric.console.service.IConsoleUserService;
import com.norsator.symmetric.console.ui.common.AbstractEditPanel;
import com.norsator.symmetric.console.ui.common.ITitled;
import com.norsator.symmetric.console.ui.common.IUIController;
import com.norsator.symmetric.console.ui.common.UiUtils;
import com.norsator.symmetric.console.ui.form.AbstractForm;
import com.norsator.symmetric.console.ui.form.ConsoleRoleForm;
import com.norsator.symmetric.util.RoleHierarchyUtils;
import com.vaadin.flow.component.ComponentUtil;
import com.vaadin.flow.component.Key;
import com.vaadin.flow.component.KeyModifier;
import com.vaadin.flow.component.Shortcuts;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.combobox.ComboBox;
import com.vaadin.flow.component.dialog.Dialog;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.orderedlayout.FlexLayout;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.radiobutton.RadioButtonGroup;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.data.provider.ListDataProvider;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.norsator.vaadin.ui.common.CommonUiUtils;

/**
 * Supplies the role-specific overrides of AbstractEditPanel: form creation, grid filling, enable
 * checks and column setup. The privilege dialog is an inner class, so it uses the panel's
 * controller, grid and message helpers directly.
 */
@SuppressWarnings({ "serial", "unchecked" })
public class ConsoleRoleEditPanel extends AbstractEditPanel<ConsoleRole> implements ITitled {

    // Created in addButtonsMiddle, so it is null until then; itemSelected and noItemsSelected
    // check for null before touching it.
    protected Button editPrivilegesButton;
    protected Button selectAllButton;
    protected Button selectNoneButton;
    // Labels of the three radio options. updateDataProvider maps them back to flags: Visible to
    // read only, Read/Write to write only, anything else to neither.
    private static final String PRIVILEGE_VISIBLE = "Visible";
    private static final String PRIVILEGE_HIDDEN = "Hidden";
    private static final String PRIVILEGE_WRITEABLE = "Read/Write";

    private static final long serialVersionUID = 1L;
    protected VerticalLayout verticalLayout;

    public ConsoleRoleEditPanel(IUIController controller) {
        super("Role credentials are used to customize the SymmetricDS Pro user roles.", controller);
    }

    public String getTitleKey() {
        return "Roles";
    }

    @Override
    public String getEditTitle() {
        return "Edit '%s' Role";
    }

    @Override
    public String getNewTitle() {
        return "New Role";
    }

    @Override
    protected String getId(ConsoleRole item) {
        return item.getRoleId();
    }

    @Override
    protected AbstractForm<ConsoleRole> createForm(boolean newItemFlag, boolean deleteFlag) {
        // The form receives the current grid selection along with the new and delete flags.
        return new ConsoleRoleForm(controller, grid.getSelectedItems(), newItemFlag, deleteFlag);
    }

    @Override
    protected void itemSelected() {
        // Enables Edit Privileges only for a single selected role, and only when the user can
        // write on the Roles Screen. With an empty selection the enabled state is left as it was,
        // which is why noItemsSelected handles that case itself.
        if (editPrivilegesButton != null) {
            if (!grid.getSelectedItems().isEmpty()) {
                // disable the edit button if no write privs
                if (controller.getConsoleUser().hasPrivilegeWrite("Roles Screen")) {
                    if (grid.getSelectedItems().size() == 1) {
                        editPrivilegesButton.setEnabled(true);
                    } else {
                        editPrivilegesButton.setEnabled(false);
                    }
                } else {
                    editPrivilegesButton.setEnabled(false);
                }
            }
            // The tooltip is added only when the missing write privilege is the cause; a button
            // disabled because several rows are selected gets no tooltip text.
            if (!editPrivilegesButton.isEnabled() && !controller.getConsoleUser().hasPrivilegeWrite("Roles Screen")) {
                editPrivilegesButton.getElement().setAttribute("title",
                        String.format("Your role '%s' does not have the privileges needed for this action.", controller.getConsoleUser().getRole()));
            }
        }
    }

    @Override
    protected void noItemsSelected() {
        {
            // Serves as the shared refresh: an empty selection disables the button, otherwise it
            // defers to itemSelected so both callbacks end in the same state.
            if (grid.getSelectedItems().isEmpty()) {
                if (editPrivilegesButton != null) {
                    editPrivilegesButton.setEnabled(false);
                }
            } else {
                itemSelected();
            }
        }

    }

    @Override
    protected void addButtonsMiddle(FlexLayout buttonLayout) {
        // The label follows the last role the selection's iteration reaches: a built-in id gives
        // View Privileges, any other id gives Edit Privileges. With several roles selected, the
        // earlier ones therefore do not count.
        String buttonText = "Edit Privileges";
        if (!grid.getSelectedItems().isEmpty()) {
            for (ConsoleRole role : grid.getSelectedItems()) {
                if (role.getRoleId().equalsIgnoreCase("ADMIN") || role.getRoleId().equalsIgnoreCase("READ")
                        || role.getRoleId().equalsIgnoreCase("WRITE")) {
                    buttonText = "View Privileges";
                } else {
                    buttonText = "Edit Privileges";
                }
            }
        }
        editPrivilegesButton = new Button(message(buttonText));
        editPrivilegesButton.getStyle().set("margin", "4px");
        editPrivilegesButton.addClickListener((event) -> {
            if (!grid.getSelectedItems().isEmpty()) {
                // With several rows selected, only the first role from the selection's iterator is
                // opened, though itemSelected keeps the button disabled in that case.
                new EditPrivilegesWindow(grid.getSelectedItems().iterator().next()).open();
            }
        });
        buttonLayout.add(editPrivilegesButton);
        // Sets the new button's initial enabled state from the current selection.
        noItemsSelected();
    }

    @Override
    protected void initGrid() {
        // A grid built from the bean class creates one column per ConsoleRole property, keyed by
        // property name; hideColumns and getVisibleGridColumns rely on those keys.
        this.grid = new Grid<>(ConsoleRole.class);
    }

    @Override
    protected void fillGrid(Grid<ConsoleRole> grid) {
        // Reloads all roles from the service every time. With a search value, only roles whose id
        // passes CommonUiUtils.isFilteredOut are kept; otherwise the service's list replaces
        // itemList outright.
        IConsoleUserService consoleRoleService = controller.getConsoleUserService();

        if (itemList != null) {
            // Clearing first keeps old rows out of the filtered results, which are appended to
            // this same list below.
            itemList.clear();
        }
        String searchValue = searchField.getValue();
        if (!StringUtils.isBlank(searchValue)) {
            List<ConsoleRole> allConsoleRoles = consoleRoleService.findConsoleRoles();

            for (ConsoleRole role : allConsoleRoles) {
                if (!CommonUiUtils.isFilteredOut(role.getRoleId(), searchValue)) {
                    itemList.add(role);
                }
            }
        } else {
            itemList = consoleRoleService.findConsoleRoles();
        }
        updateItems(itemList);
    }

    @Override
    protected boolean isNewEnabled(StringBuilder tooltip) {
        // Only the write privilege matters for creating a role. The denial tooltip names the
        // user's role, or 'unknown' when the user has none.
        if (controller.getConsoleUser().hasPrivilegeWrite("Roles Screen")) {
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
        // Any built-in id in the selection disables editing for the whole selection, and that case
        // adds no tooltip text. Example: selecting 'admin' and 'ops' returns false because 'admin'
        // matches ADMIN ignoring case.
        if (!this.grid.getSelectedItems().isEmpty()) {
            if (!controller.getConsoleUser().hasPrivilegeWrite("Roles Screen")) {
                tooltip.append(String.format("Your role '%s' does not have the privileges needed for this action.", controller.getConsoleUser().getRole()));
                return false;
            }
            for (ConsoleRole role : grid.getSelectedItems()) {
                String roleId = role.getRoleId();
                if (roleId.equalsIgnoreCase("ADMIN") || roleId.equalsIgnoreCase("WRITE") || roleId.equalsIgnoreCase("READ")) {
                    return false;
                }
            }
            return true;
        } else {
            return false;
        }
    }

    @Override
    protected boolean isDeleteEnabled(StringBuilder tooltip) {
        if (!this.grid.getSelectedItems().isEmpty()) {
            // All users are loaded once, up front, so every selected role is checked against the
            // same list.
            List<ConsoleUser> userList = new ArrayList<>(controller.getConsoleUserService().findConsoleUsers());

            // Checks run per selected role and the first failing one ends the method, so one
            // undeletable role blocks deleting the whole selection.
            for (ConsoleRole role : grid.getSelectedItems()) {
                String roleId = role.getRoleId();
                if (!controller.getConsoleUser().hasPrivilegeWrite("Roles Screen")) {
                    tooltip.append(String.format("Your role '%s' does not have the privileges needed for this action.",
                            controller.getConsoleUser().getRole()));
                    return false;
                }
                // Built-in and blank ids are refused without tooltip text. So are roles that
                // RoleHierarchyUtils reports as having child roles, so a parent cannot be deleted
                // from under its children.
                if (roleId.equalsIgnoreCase("ADMIN") || roleId.equalsIgnoreCase("READ") || roleId.equalsIgnoreCase("WRITE") || StringUtils.isBlank(roleId)) {
                    return false;
                } else {
                    RoleHierarchyUtils roleHierarchyUtils = new RoleHierarchyUtils(controller.getConsoleUserService());
                    if (roleHierarchyUtils.hasChildren(roleId)) {
                        return false;
                    }
                }
                // Role assignment is compared ignoring case. A match stops the check and explains
                // in the tooltip that the role is in use.
                for (int i = 0; i < userList.size(); i++) {
                    if (userList.get(i).getRole().equalsIgnoreCase(role.getRoleId())) {
                        tooltip.append(String.format("The role '%s' is assigned to users, and cannot be deleted.", roleId));
                        return false;
                    }
                }
            }
            return true;
        } else {
            return false;
        }
    }

    @Override
    protected boolean gridCanBeModified() {
        // Only the read privilege on the Roles Screen is needed here, while the new, edit and
        // delete checks each need write.
        return controller.getConsoleUser().hasPrivilegeRead("Roles Screen");
    }

    @Override
    protected String getKeyColumn() {
        // The role id is both the key column and the only column the search filter looks at.
        return "roleId";
    }

    @Override
    protected String[] getFilterColumns() {
        String[] columns = { "roleId" };
        return columns;
    }

    @Override
    protected Map<String, String> getVisibleGridColumns() {
        // LinkedHashMap keeps insertion order, so the keys below set the column order; each value
        // is the header text returned by controller.getMessage.
        Map<String, String> columns = new LinkedHashMap<>();

        columns.put("roleId", controller.getMessage("Role Id"));
        columns.put("roleDescription", controller.getMessage("Role Description"));
        // createTime is listed here with the header 'Role Privileges' and is then hidden by
        // hideColumns.
        columns.put("createTime", controller.getMessage("Role Privileges"));
        columns.put("parentRoleId", controller.getMessage("Parent Role Id"));

        return columns;
    }

    @Override
    protected void hideColumns() {
        // Each key must name a generated property column, because getColumnByKey returns null for
        // an unknown key and setVisible would then fail.
        grid.getColumnByKey("lastUpdateTime").setVisible(false);
        grid.getColumnByKey("lastUpdateBy").setVisible(false);
        grid.getColumnByKey("createTime").setVisible(false);
    }

    @Override
    protected boolean canSaveAsCopy() {
        return true;
    }

    @Override
    public String getDocAnchor() {
        return "/doc/html/user-guide.html#_roles";
    }

    /**
     * Edit Privileges window
     */
    class EditPrivilegesWindow extends Dialog {
        private static final long serialVersionUID = 1L;
        /**
         * Grid of privilege rows; its last column renders one radio group per row through
         * createRadioGroup.
         */
        protected Grid<ConsolePrivilegeEdit> gridPrivileges;
        /**
         * Read by createRadioGroup on every render to choose how it rolls up a row's level, so it
         * must exist before the grid renders rows, which the constructor ensures by creating it
         * first.
         */
        protected ComboBox<String> tabFilter;
        protected TextField otpCheck;
        protected Button verifyOtp;
        protected Span key;

        /**
         * Expanding area of the dialog that holds the tab filter above the privilege grid.
         */
        private VerticalLayout innerContent;

        public EditPrivilegesWindow(ConsoleRole consoleRole) {

            // Builds the whole dialog for one role. It loads the role's stored privileges, merges
            // them with the full tab and screen catalogue, wires the filter and grid, and sets up
            // Cancel and Save; nothing is persisted until Save.
            setModal(true);
            setResizable(true);

            setWidth("1000px");
            setHeight("900px");

            VerticalLayout content = new VerticalLayout();
            content.setSizeFull();
            content.setPadding(false);
            add(content);

            setHeaderTitle("[" + consoleRole.getRoleId() + "] Privileges");

            innerContent = new VerticalLayout();
            innerContent.setWidthFull();
            innerContent.setMargin(false);
            innerContent.setClassName("dialog-content");

            content.addAndExpand(innerContent);

            IConsoleUserService consoleRoleService = controller.getConsoleUserService();

            // allow user to toggle maximize window
            Shortcuts.addShortcutListener(this, () -> {
                // Ctrl+M flips between full size and the default 1000 by 900 pixels, using the
                // current width string as the state.
                if (!"100%".equals(getWidth())) {
                    setWidth("100%");
                    setHeight("100%");
                } else {
                    setWidth("1000px");
                    setHeight("900px");
                }
            }, Key.KEY_M, KeyModifier.CONTROL);

            // Stored privileges arrive as flat ids with flags. Each one becomes an edit row that
            // holds only its id and flags, and its tab, screen and display fields are filled in
            // below once its place in the catalogue is found.
            List<ConsolePrivilege> selectedRolePrivileges = consoleRoleService.findConsolePrivileges(consoleRole.getRoleId());

            List<ConsolePrivilegeEdit> privsFromDataBase = new ArrayList<>();
            List<String> databasePrivs = new ArrayList<>();

            // Add the ConsolePrivileges from database
            for (ConsolePrivilege dbPrivilege : selectedRolePrivileges) {
                privsFromDataBase
                        .add(new ConsolePrivilegeEdit("", "", dbPrivilege.getPrivilegeId(), "", "", dbPrivilege.isReadFlag(), dbPrivilege.isWriteFlag()));
                // databasePrivs serves only as a membership test. That test is case-sensitive,
                // while the inner loop below compares ids ignoring case.
                databasePrivs.add(dbPrivilege.getPrivilegeId());
            }

            List<RadioButtonGroup<String>> radioButtonList = new ArrayList<>();
            // Stored ids that no screen of these tabs lists never reach completePrivilegesList, so
            // the dialog neither shows them nor passes them to save.
            List<ConsoleTab> tabList = new ArrayList<>(PrivilegeConstants.getFullTabs());

            // create a set, so we can check for duplicates and not show
            // something twice
            LinkedHashSet<ConsolePrivilegeEdit> completePrivilegesList = new LinkedHashSet<>();

            // Add the rest of the Privileges - the difference has visible =
            // false
            for (ConsoleTab tab : tabList) {

                for (ConsoleScreen screen : tab.getScreens()) {

                    // Every id a screen lists becomes one row of one of three kinds, chosen by the
                    // id text. An id ending in 'Tab' is a tab row; otherwise one containing
                    // 'Screen' is a screen row; anything else is a single privilege under that
                    // screen. The order of the tests matters: an id such as 'X Screen Tab' is a
                    // tab row.
                    for (String priv : screen.getPrivileges()) {
                        // A stored privilege reuses its database row, so its saved flags carry
                        // over. An unstored one gets a fresh row with both flags false, which its
                        // radio group shows as Hidden.
                        if (databasePrivs.contains(priv)) {

                            for (ConsolePrivilegeEdit privDataBaseCheck : privsFromDataBase) {
                                if (priv.equalsIgnoreCase(privDataBaseCheck.getPrivilegeId())) {

                                    // Tab rows show the tab id in the Tab column and have
                                    // privilegeId cleared, so Save later names them by
                                    // displayTabId.
                                    if (priv.endsWith("Tab")) {
                                        privDataBaseCheck.setDisplayTabId(tab.getTabId());
                                        privDataBaseCheck.setDisplayScreenId("");
                                        privDataBaseCheck.setScreenId("");
                                        privDataBaseCheck.setTabId(tab.getTabId());
                                        privDataBaseCheck.setPrivilegeId("");
                                        completePrivilegesList.add(privDataBaseCheck);
                                    } else if (priv.contains("Screen")) {
                                        // Screen rows show the screen id and also keep it as
                                        // screenId. With privilegeId cleared, Save names them by
                                        // displayScreenId.
                                        privDataBaseCheck.setDisplayTabId("");
                                        privDataBaseCheck.setDisplayScreenId(screen.getScreenId());
                                        privDataBaseCheck.setScreenId(screen.getScreenId());
                                        privDataBaseCheck.setTabId(tab.getTabId());
                                        privDataBaseCheck.setPrivilegeId("");
                                        completePrivilegesList.add(privDataBaseCheck);
                                    } else {
                                        // A single privilege keeps its privilegeId and has empty
                                        // display ids. It records its screen and tab, so Save can
                                        // store those parents as well and the roll-up code can
                                        // find its sibling rows.
                                        privDataBaseCheck.setDisplayTabId("");
                                        privDataBaseCheck.setDisplayScreenId("");

                                        privDataBaseCheck.setScreenId(screen.getScreenId());
                                        privDataBaseCheck.setTabId(tab.getTabId());
                                        completePrivilegesList.add(privDataBaseCheck);

                                    }
                                }
                            }

                        } else {
                            if (priv.endsWith("Tab")) {

                                completePrivilegesList
                                        .add(new ConsolePrivilegeEdit(tab.getTabId(), "", "", "", tab.getTabId(), false, false));

                            } else if (priv.contains("Screen")) {
                                completePrivilegesList
                                        .add(new ConsolePrivilegeEdit("", screen.getScreenId(), "", screen.getScreenId(), tab.getTabId(), false, false));

                            } else {
                                completePrivilegesList
                                        .add(new ConsolePrivilegeEdit("", "", priv, screen.getScreenId(), tab.getTabId(), false, false));
                            }
                        }
                    }
                }
            }

            // The filter offers the two fixed modes first, then each tab id in catalogue order.
            // The set drops repeats, since every row of a tab carries the same tab id, and rows
            // with an empty tab id add no entry.
            LinkedHashSet<String> tabFilterList = new LinkedHashSet<>();

            // The provider wraps the row set while privilegeList copies it in the same order. Both
            // hold the same row objects, so the flag changes made through the radio groups are
            // what Save reads.
            ListDataProvider<ConsolePrivilegeEdit> dataProvider = new ListDataProvider<ConsolePrivilegeEdit>(completePrivilegesList);
            List<ConsolePrivilegeEdit> privilegeList = new ArrayList<>(completePrivilegesList);

            tabFilter = new ComboBox<>("Filter by tab: ");
            tabFilter.setWidth("200px");
            // Show the Tabs and hide the rest on startup
            tabFilterList.add("Tabs Only");
            tabFilterList.add("All Privileges");
            // get the unique tab id's for the combo box
            for (ConsolePrivilegeEdit privFilterList : privilegeList) {

                if (!privFilterList.getTabId().equalsIgnoreCase("")) {
                    tabFilterList.add(privFilterList.getTabId());
                }
            }
            // The initial filter shows only tab rows, matching the 'Tabs Only' value set just
            // below.
            dataProvider.addFilter(item -> !item.getDisplayTabId().equalsIgnoreCase(""));
            // The combo box's own text search uses CommonUiUtils.isFilteredOut, the same matcher
            // as the role grid's search.
            tabFilter.setItems((item, filterString) -> !CommonUiUtils.isFilteredOut(item, filterString), tabFilterList);
            // Show the Tabs and hide the rest on startup
            tabFilter.setValue("Tabs Only");
            // only listed values will be available
            tabFilter.setAllowCustomValue(false);

            tabFilter.addValueChangeListener(event -> {
                // Filters are cleared first so that choices do not stack. A null value, or one
                // matching no entry of PrivilegeConstants.Filter_Options, leaves every row
                // visible. 'Tabs Only' keeps the tab rows, and any other matching option keeps the
                // rows whose tabId equals it.
                dataProvider.clearFilters();
                if (event.getValue() == null) {
                    return;
                }
                for (String filterOption : PrivilegeConstants.Filter_Options) {
                    if (event.getValue().toString().equalsIgnoreCase(filterOption)) {
                        if (filterOption.equalsIgnoreCase("Tabs Only")) {
                            dataProvider.addFilter(item -> !item.getDisplayTabId().equalsIgnoreCase(""));
                        } else {
                            dataProvider.addFilter(item -> item.getTabId().equalsIgnoreCase(filterOption));
                        }

                    }
                }
                // Returns to the first row so the newly filtered list is shown from its top.
                gridPrivileges.scrollToStart();
            });

            innerContent.add(tabFilter);
            // The bean grid's generated columns are dropped right after the items are set, so only
            // the four columns added below are shown.
            gridPrivileges = new Grid<>(ConsolePrivilegeEdit.class);

            gridPrivileges.setItems(dataProvider);
            gridPrivileges.removeAllColumns();

            gridPrivileges.addColumn(ConsolePrivilegeEdit::getDisplayTabId).setFlexGrow(0).setWidth("120px").setHeader("Tab")
                    .setPartNameGenerator(item -> "align-center").setKey("Tab").setSortable(false);
            // The Screen and Privileges columns show display names from
            // PrivilegeConstants.getDisplayName rather than raw ids.
            gridPrivileges.addColumn((item) -> PrivilegeConstants.getDisplayName(item.getDisplayScreenId())).setHeader("Screen").setFlexGrow(0)
                    .setWidth("200px").setPartNameGenerator(item -> "align-center").setKey("Screen").setSortable(false);
            gridPrivileges.addColumn((item) -> PrivilegeConstants.getDisplayName(item.getPrivilegeId())).setHeader("Privileges").setFlexGrow(0)
                    .setWidth("230px").setPartNameGenerator(item -> "align-center").setKey("Privileges").setSortable(false);
            // The component column calls createRadioGroup for each row it renders, passing the
            // shared group list, the row list and the role. Every group built there is appended to
            // radioButtonList, which the change handlers later scan.
            gridPrivileges
                    .addComponentColumn(
                            (item) -> createRadioGroup(item, radioButtonList, privilegeList, consoleRole))
                    .setKey("Selection").setHeader("Privilege Access Level").setFlexGrow(1).setSortable(false);

            gridPrivileges.setSelectionMode(Grid.SelectionMode.NONE);
            // The small fixed height is only a starting size; expand below lets the grid grow to
            // fill the dialog.
            gridPrivileges.setHeight("128px");
            gridPrivileges.setWidthFull();
            for (Grid.Column<ConsolePrivilegeEdit> column : gridPrivileges.getColumns()) {
                column.setResizable(true);
            }

            // Escape triggers Cancel, which closes the dialog without calling the service, so the
            // changes held in this dialog's rows are discarded.
            Button cancelButton = new Button(controller.getMessage("Cancel"));
            cancelButton.addClickShortcut(Key.ESCAPE);
            cancelButton.addClickListener((clickEvent) -> {
                close();
            });

            Button saveButton = UiUtils.createPrimaryButton(controller.getMessage("Save"));
            // Builds the save list from privilegeList rather than from the filtered provider, so
            // rows hidden by the tab filter are saved too.
            saveButton.addClickListener((click) -> {
                List<ConsolePrivilege> privilegeSaveList;
                LinkedHashSet<ConsolePrivilege> privilegeListDuplicateProtection = new LinkedHashSet<>();
                privilegeSaveList = new ArrayList<>();

                String roleId = consoleRole.getRoleId().toString();
                for (ConsolePrivilegeEdit privileges : privilegeList) {

                    String privName = null;
                    boolean readFlag = false;
                    boolean writeFlag = false;

                    // A row's saved name is its privilegeId if set, otherwise its displayScreenId,
                    // otherwise its displayTabId, following the three row kinds built in the
                    // constructor.
                    if (!privileges.getPrivilegeId().equalsIgnoreCase("")) {
                        privName = privileges.getPrivilegeId();
                        readFlag = privileges.isReadFlag();
                        writeFlag = privileges.isWriteFlag();

                    } else if (!privileges.getDisplayScreenId().equalsIgnoreCase("")) {
                        privName = privileges.getDisplayScreenId();
                        readFlag = privileges.isReadFlag();
                        writeFlag = privileges.isWriteFlag();

                    } else {
                        privName = privileges.getDisplayTabId();
                        readFlag = privileges.isReadFlag();
                        writeFlag = privileges.isWriteFlag();
                    }

                    // if both are false, we don't need to save a record to the
                    // database (all have default to false)
                    if (readFlag || writeFlag) {
                        // Example: privilege X of screen S in tab T set to Read/Write yields (X,
                        // read false, write true) plus (S, true, false) and (T, true, false), so a
                        // granted privilege always makes its screen and tab visible. The set drops
                        // entries that ConsolePrivilege's equals finds already present.
                        privilegeListDuplicateProtection.add(new ConsolePrivilege(roleId, privName, readFlag, writeFlag));

                        // if this is a lower level - need to save its parent
                        if (!privileges.getPrivilegeId().equalsIgnoreCase("")) {
                            // add the screenId
                            privilegeListDuplicateProtection.add(new ConsolePrivilege(roleId, privileges.getScreenId(), true, false));
                            // add the tabId
                            privilegeListDuplicateProtection.add(new ConsolePrivilege(roleId, privileges.getTabId(), true, false));

                        } else if (!privileges.getDisplayScreenId().equalsIgnoreCase("")) {
                            // add the tabId
                            privilegeListDuplicateProtection.add(new ConsolePrivilege(roleId, privileges.getTabId(), true, false));
                        }
                    }
                } // end of for loop

                // Once done, dump the list into the save list
                privilegeSaveList.addAll(privilegeListDuplicateProtection);

                // Now send it to the service
                if (save(privilegeSaveList, roleId)) {
                    // An event is recorded only when the service call succeeded. The dialog closes
                    // on failure as well, after save has shown its notice.
                    addEvent("Console Role Modified", consoleRole.getRoleId());
                }
                close();
            });

            // Built-in roles can be viewed but not saved; createRadioGroup also disables their
            // radio groups.
            if (consoleRole.getRoleId().toString().equalsIgnoreCase("ADMIN") || consoleRole.getRoleId().toString().equalsIgnoreCase("READ")
                    || consoleRole.getRoleId().toString().equalsIgnoreCase("WRITE")) {
                saveButton.setEnabled(false);
            }

            innerContent.add(gridPrivileges);
            innerContent.expand(gridPrivileges);

            this.getFooter().add(cancelButton, saveButton);
        }

        /**
         * Create the radio button group
         * 
         * @param consolePrivilegeEdit
         * @param listRadioButton
         * @param privilegeList
         * @param role
         */
        private RadioButtonGroup<String> createRadioGroup(ConsolePrivilegeEdit consolePrivilegeEdit, List<RadioButtonGroup<String>> listRadioButton,
                List<ConsolePrivilegeEdit> privilegeList, ConsoleRole role) {

            // if the access is true, lower security access always applies
            String selection = PRIVILEGE_HIDDEN;
            if (consolePrivilegeEdit.isReadFlag()) {
                selection = PRIVILEGE_VISIBLE;
            } else if (consolePrivilegeEdit.isWriteFlag()) {
                selection = PRIVILEGE_WRITEABLE;
            } else {
                selection = PRIVILEGE_HIDDEN;
            }

            RadioButtonGroup<String> radioButtonGroup = new RadioButtonGroup<>();
            // The option order here fixes the order in which the three choices appear in each
            // group.
            radioButtonGroup.setItems(PRIVILEGE_VISIBLE, PRIVILEGE_WRITEABLE, PRIVILEGE_HIDDEN);

            radioButtonGroup.setValue(selection);
            // Each group carries its row under the key 'cpe'; every handler below finds a group's
            // row this way instead of by position.
            ComponentUtil.setData(radioButtonGroup, "cpe", consolePrivilegeEdit);

            // Appended on every call, so the list holds a group for each render of each row.
            listRadioButton.add(radioButtonGroup);

            // The counts decide whether a parent row has mixed children. Each counted row falls
            // into exactly one bucket, tested read first, then write, then hidden. The branch
            // below follows the tab filter's value at the moment the row is rendered.
            int readCheck = 0, writeCheck = 0, hiddenCheck = 0;

            // view by tabs only
            if ("Tabs Only".equalsIgnoreCase(tabFilter.getValue())) {
                // Counts every row of the tab, including the tab row itself, since a tab row's
                // tabId equals its displayTabId.
                for (ConsolePrivilegeEdit privInitialCheck : privilegeList) {
                    if (privInitialCheck.getTabId().equalsIgnoreCase(consolePrivilegeEdit.getDisplayTabId())) {
                        if (privInitialCheck.isReadFlag()) {
                            readCheck++;
                        } else if (privInitialCheck.isWriteFlag()) {
                            writeCheck++;
                        } else {
                            hiddenCheck++;
                        }
                    }
                }
                // Two or more non-zero buckets mean mixed levels, and the group is left with no
                // selection. Example: tab T with its tab row Hidden, one screen Visible and one
                // privilege Read/Write gives hidden 1, read 1, write 1, so T shows nothing
                // selected.
                if (writeCheck >= 1 && readCheck >= 1 || writeCheck >= 1 && hiddenCheck >= 1 || readCheck >= 1 && hiddenCheck >= 1) {
                    ConsolePrivilegeEdit rbData = (ConsolePrivilegeEdit) ComponentUtil.getData(radioButtonGroup, "cpe");
                    if (consolePrivilegeEdit.getDisplayTabId().equalsIgnoreCase(rbData.getDisplayTabId())) {
                        radioButtonGroup.setValue(null);
                    }
                }
                // view all privileges
            } else {
                // A screen row counts itself and every row whose screenId is that screen. A tab
                // row counts every row of its tab. A single privilege counts nothing and keeps its
                // own level.
                if (!consolePrivilegeEdit.getDisplayScreenId().equalsIgnoreCase("")) {
                    for (ConsolePrivilegeEdit privInitialCheck : privilegeList) {
                        if (privInitialCheck.getScreenId().equalsIgnoreCase(consolePrivilegeEdit.getDisplayScreenId())) {

                            if (privInitialCheck.isReadFlag()) {
                                readCheck++;
                            } else if (privInitialCheck.isWriteFlag()) {
                                writeCheck++;
                            } else {
                                hiddenCheck++;
                            }
                        }
                    }
                } else {
                    if (!consolePrivilegeEdit.getDisplayTabId().equalsIgnoreCase("")) {
                        for (ConsolePrivilegeEdit privInitialCheck : privilegeList) {
                            if (privInitialCheck.getTabId().equalsIgnoreCase(consolePrivilegeEdit.getDisplayTabId())) {
                                if (privInitialCheck.isReadFlag()) {
                                    readCheck++;
                                } else if (privInitialCheck.isWriteFlag()) {
                                    writeCheck++;
                                } else {
                                    hiddenCheck++;
                                }
                            }
                        }
                    }
                }
                // Same mixed rule as above. Clearing changes only the display, not the row's
                // flags, and the change listener is not attached yet here.
                if (writeCheck >= 1 && readCheck >= 1 || writeCheck >= 1 && hiddenCheck >= 1 || readCheck >= 1 && hiddenCheck >= 1) {
                    ConsolePrivilegeEdit rbData = (ConsolePrivilegeEdit) ComponentUtil.getData(radioButtonGroup, "cpe");
                    if (consolePrivilegeEdit.getDisplayScreenId().equalsIgnoreCase(rbData.getDisplayScreenId())) {
                        radioButtonGroup.setValue(null);
                    } else if (consolePrivilegeEdit.getDisplayTabId().equalsIgnoreCase(rbData.getDisplayTabId())) {
                        radioButtonGroup.setValue(null);
                    }
                }
            }

            // Null values, including the ones set by the clearing code, return at once and leave
            // the row's flags unchanged. Values set from code also reach this listener, so a value
            // pushed onto another group runs that group's handler in turn.
            radioButtonGroup.addValueChangeListener(event -> {
                if (event.getValue() != null) {
                    setRadioButtonEvent(privilegeList, event.getValue().toString(), consolePrivilegeEdit, listRadioButton);
                    // Tab rows have no parent, so only screen and privilege changes roll up
                    // through checkPrivileges.
                    if (!consolePrivilegeEdit.getDisplayScreenId().equalsIgnoreCase("") || !consolePrivilegeEdit.getPrivilegeId().equalsIgnoreCase("")) {
                        checkPrivileges(privilegeList, consolePrivilegeEdit, listRadioButton);
                    }
                }

            });

            // disable editing for the built-in roles
            if (role.getRoleId().toString().equalsIgnoreCase("ADMIN") || role.getRoleId().toString().equalsIgnoreCase("READ")
                    || role.getRoleId().toString().equalsIgnoreCase("WRITE")) {
                radioButtonGroup.setEnabled(false);
            }

            return radioButtonGroup;

        }

        protected void setRadioButtonEvent(List<ConsolePrivilegeEdit> privilegeList, String eventValue, ConsolePrivilegeEdit consolePrivilegeEdit,
                List<RadioButtonGroup<String>> listRadioButton) {
            // Finds the changed row's level from which id is set: privilege first, then screen,
            // otherwise tab. Each row of privilegeList then goes to radioButtonSelectionCheck with
            // a flag saying whether it falls under the change (the same privilegeId, the same
            // screen, or the same tab). Example: choosing Hidden on tab T reaches every row whose
            // tabId is T, whether tab, screen or privilege.
            boolean typePrivilege = false, typeScreen = false;

            if (!consolePrivilegeEdit.getPrivilegeId().equalsIgnoreCase("")) {
                typePrivilege = true;
            } else if (!consolePrivilegeEdit.getDisplayScreenId().equalsIgnoreCase("")) {
                typeScreen = true;
            }

            for (ConsolePrivilegeEdit privCheck : privilegeList) {
                if (typePrivilege) {
                    boolean privilegeTypeComparison = consolePrivilegeEdit.getPrivilegeId().equalsIgnoreCase(privCheck.getPrivilegeId().toString());
                    radioButtonSelectionCheck(listRadioButton, consolePrivilegeEdit, eventValue, privCheck, "privilege", privilegeTypeComparison);
                } else if (typeScreen) {
                    boolean privilegeTypeComparison = consolePrivilegeEdit.getDisplayScreenId().equalsIgnoreCase(privCheck.getScreenId().toString());
                    radioButtonSelectionCheck(listRadioButton, consolePrivilegeEdit, eventValue, privCheck, "screen", privilegeTypeComparison);
                } else {
                    boolean privilegeTypeComparison = consolePrivilegeEdit.getDisplayTabId().equalsIgnoreCase(privCheck.getTabId().toString());
                    radioButtonSelectionCheck(listRadioButton, consolePrivilegeEdit, eventValue, privCheck, "tab", privilegeTypeComparison);
                }
            }
        }

        protected void radioButtonSelectionCheck(List<RadioButtonGroup<String>> listRadioButton, ConsolePrivilegeEdit consolePrivilegeEdit,
                String eventValue, ConsolePrivilegeEdit privCheck, String privilegeType, boolean privilegeTypeComparison) {
            // For a row under the change, sets the chosen value on every group whose row matches
            // the changed row at that level, then copies the value into the row's flags. Rows not
            // under the change are left alone. The group loop repeats for each matching row, but
            // after the first pass the groups already hold the value.
            boolean typePriv = false, typeScreen = false;
            boolean radioButtonComparison = false;
            if (privilegeType.equalsIgnoreCase("privilege")) {
                typePriv = true;
            } else if (privilegeType.equalsIgnoreCase("screen")) {
                typeScreen = true;
            }

            if (privilegeTypeComparison) {
                for (RadioButtonGroup<String> radioButton : listRadioButton) {
                    ConsolePrivilegeEdit rbData = (ConsolePrivilegeEdit) ComponentUtil.getData(radioButton, "cpe");

                    if (typePriv) {
                        // Screen and tab rows have an empty privilegeId, and tab rows an empty
                        // screenId, so each comparison reaches only the changed row's own groups
                        // and the groups beneath it.
                        radioButtonComparison = rbData.getPrivilegeId().equalsIgnoreCase(consolePrivilegeEdit.getPrivilegeId());
                    } else if (typeScreen) {
                        radioButtonComparison = rbData.getScreenId().equalsIgnoreCase(consolePrivilegeEdit.getDisplayScreenId());
                    } else {
                        radioButtonComparison = rbData.getTabId().equalsIgnoreCase(consolePrivilegeEdit.getDisplayTabId());
                    }

                    if (radioButtonComparison) {
                        radioButton.setValue(eventValue);
                    }
                }
                updateDataProvider(eventValue, privCheck);
            }
        }

        /**
         * Only the row object changes; the grid is not refreshed here. Because the row is shared
         * with privilegeList, Save picks up the new flags.
         */
        protected void updateDataProvider(String eventValue, ConsolePrivilegeEdit privCheck) {
            // update the data provider accordingly
            if (eventValue.equalsIgnoreCase(PRIVILEGE_VISIBLE)) {
                privCheck.setReadFlag(true);
                privCheck.setWriteFlag(false);
            } else if (eventValue.equalsIgnoreCase(PRIVILEGE_WRITEABLE)) {
                privCheck.setReadFlag(false);
                privCheck.setWriteFlag(true);
            } else {
                privCheck.setReadFlag(false);
                privCheck.setWriteFlag(false);
            }
        }

        protected void checkPrivileges(List<ConsolePrivilegeEdit> privilegeList, ConsolePrivilegeEdit consolePrivilegeEdit,
                List<RadioButtonGroup<String>> listRadioButton) {
            // Rolls children up into their parent. For a screen row, the children are all screen
            // and privilege rows of its tab, and the parent is the tab row. For any other row, the
            // children are the privilege rows of its screen, and the parent is the screen row.
            int privReadCount = 0, privWriteCount = 0;
            boolean typePrivilege = false, typeScreen = false;

            List<ConsolePrivilegeEdit> containedPrivsList = new ArrayList<>();

            if (!consolePrivilegeEdit.getDisplayScreenId().equalsIgnoreCase("")) {
                typeScreen = true;
            } else {
                typePrivilege = true;
            }

            for (ConsolePrivilegeEdit privilegeCheckAll : privilegeList) {
                if (typeScreen) {
                    if (privilegeCheckAll.getTabId().equalsIgnoreCase(consolePrivilegeEdit.getTabId())
                            && privilegeCheckAll.getDisplayTabId().equalsIgnoreCase("")) {
                        containedPrivsList.add(privilegeCheckAll);
                    }
                } else if (typePrivilege) {
                    if (privilegeCheckAll.getScreenId().equalsIgnoreCase(consolePrivilegeEdit.getScreenId())
                            && privilegeCheckAll.getDisplayScreenId().equalsIgnoreCase("")) {
                        containedPrivsList.add(privilegeCheckAll);
                    }
                }
            }

            // Hidden rows add to neither count; they show up only as the gap between the counts
            // and the list size.
            for (ConsolePrivilegeEdit privilegeScan : containedPrivsList) {
                if (privilegeScan.isReadFlag()) {
                    privReadCount++;
                } else if (privilegeScan.isWriteFlag()) {
                    privWriteCount++;
                }
            }

            for (RadioButtonGroup<String> radioButton : listRadioButton) {
                ConsolePrivilegeEdit radioObject = (ConsolePrivilegeEdit) ComponentUtil.getData(radioButton, "cpe");

                // With no children found, the changed row's own level is copied onto the groups
                // whose display screen equals its screenId.
                if (containedPrivsList.size() == 0) {
                    if (consolePrivilegeEdit.isReadFlag()) {
                        if (radioObject.getDisplayScreenId().equalsIgnoreCase(consolePrivilegeEdit.getScreenId())) {
                            radioButton.setValue(PRIVILEGE_VISIBLE);
                        }
                    } else if (consolePrivilegeEdit.isWriteFlag()) {
                        if (radioObject.getDisplayScreenId().equalsIgnoreCase(consolePrivilegeEdit.getScreenId())) {
                            radioButton.setValue(PRIVILEGE_WRITEABLE);
                        }
                    } else {
                        if (radioObject.getDisplayScreenId().equalsIgnoreCase(consolePrivilegeEdit.getScreenId())) {
                            radioButton.setValue(PRIVILEGE_HIDDEN);
                        }
                    }

                } else {
                    // displayCheck selects the parent group: for a privilege, the groups showing
                    // its screen; for a screen, the groups showing its tab.
                    if (typePrivilege) {
                        setRadioButtonSelection(privReadCount, privWriteCount, containedPrivsList.size(), radioObject, radioButton, consolePrivilegeEdit,
                                privilegeList, listRadioButton, radioObject.getDisplayScreenId().equalsIgnoreCase(consolePrivilegeEdit.getScreenId()),
                                "priv");

                    } else {
                        setRadioButtonSelection(privReadCount, privWriteCount, containedPrivsList.size(), radioObject, radioButton, consolePrivilegeEdit,
                                privilegeList, listRadioButton, radioObject.getDisplayTabId().equalsIgnoreCase(consolePrivilegeEdit.getTabId()), "screen");
                    }
                }
            }
        }

        protected void setRadioButtonSelection(int privReadCount, int privWriteCount, int containedPrivilegesSize, ConsolePrivilegeEdit radioObject,
                RadioButtonGroup<String> radioButton, ConsolePrivilegeEdit consolePrivilegeEdit, List<ConsolePrivilegeEdit> privilegeList,
                List<RadioButtonGroup<String>> listRadioButton, boolean displayCheck, String type) {
            boolean typePriv = false;
            if (type.equalsIgnoreCase("priv")) {
                typePriv = true;
            }

            // If all children are read, the parent becomes Visible; all write gives Read/Write;
            // none of either gives Hidden; anything else clears the parent. Example: a screen
            // whose three privileges are Visible, Visible and Read/Write has read 2 and write 1
            // out of 3, so the screen group is cleared.
            if (privReadCount == containedPrivilegesSize) {
                if (displayCheck) {
                    // A non-null parent value fires the parent group's listener. That listener
                    // pushes the same value down to the children, which already agree, and rolls
                    // up to the next level.
                    radioButton.setValue(PRIVILEGE_VISIBLE);
                }
            } else if (privWriteCount == containedPrivilegesSize) {
                if (displayCheck) {
                    radioButton.setValue(PRIVILEGE_WRITEABLE);
                }
            } else if (privWriteCount == 0 && privReadCount == 0) {
                if (displayCheck) {
                    radioButton.setValue(PRIVILEGE_HIDDEN);
                }
            } else {
                if (displayCheck) {
                    radioButton.setValue(null);
                    // only do this on the last level
                    if (typePriv) {
                        // Clearing does not start that roll-up, because the listener ignores null.
                        // At the privilege level, checkPrivileges is therefore called directly on
                        // the screen row to update its tab.
                        checkPrivileges(privilegeList, radioObject, listRadioButton);
                    }
                }
            }

        }

        /**
         * Saves the role's privileges.
         */
        protected boolean save(List<ConsolePrivilege> rolePrivs, String privilegeRoleId) {

            // Any exception from the service is logged and reported to the user rather than
            // propagated, and false tells the Save handler not to record an event.
            try {
                controller.getConsoleUserService().save(rolePrivs, privilegeRoleId);
                return true;
            } catch (Exception ex) {
                log.error(ex.getMessage(), ex);
                CommonUiUtils.notify(message("Failed to save.  Please check settings and try again."));
                return false;
            }

        }
    }

}
