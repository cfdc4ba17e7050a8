/*
 * Builds the role management screen: a grid of console roles that can be searched by role id. New,
 * edit and delete depend on the current user's write privilege on "Roles Screen", and the built-in
 * ADMIN, READ and WRITE roles stay read-only. An extra button opens a dialog that lists every tab,
 * screen and privilege from the console definitions, merges in the flags stored for the chosen
 * role, and shows each one as a Visible, Read/Write or Hidden radio group. Changing a group pushes
 * the value down to the rows that group covers and recomputes the parent screen and tab, which
 * show no value when their children disagree. Save turns the chosen flags into privilege records,
 * adds read access for the enclosing screen and tab, and hands the records to the user service.
 */
package com.norsator.symmetric.console.impl;

import com.norsator.symmetric.console.ui.form.ConsoleRoleForm;
import com.norsator.symmetric.console.model.ConsolePrivilege;
import com.norsator.symmetric.console.model.ConsolePrivilegeEdit;
import com.norsator.symmetric.console.model.ConsoleRole;
import com.norsator.symmetric.console.model.ConsoleScreen;
import com.norsator.symmetric.console.model.ConsoleTab;
import com.norsator.symmetric.console.model.ConsoleUser;
import com.norsator.symmetric.console.service.IConsoleUserService;
import com.norsator.symmetric.console.ui.common.AbstractCrudPanel;
import com.norsator.symmetric.console.ui.common.ConsoleController;
import com.norsator.symmetric.console.ui.common.ScreenPanel;
import com.norsator.symmetric.console.ui.common.UiUtils;
import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.ComponentUtil;
import com.vaadin.flow.component.HasValue;
import com.vaadin.flow.component.Key;
import com.vaadin.flow.component.KeyModifier;
import com.vaadin.flow.component.Shortcuts;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.combobox.ComboBox;
import com.vaadin.flow.component.dialog.Dialog;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.orderedlayout.FlexLayout;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.radiobutton.RadioButtonGroup;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.data.provider.ListDataProvider;
import com.vaadin.flow.function.SerializableFunction;
import com.vaadin.flow.function.SerializablePredicate;
import com.vaadin.flow.function.ValueProvider;
import com.vaadin.flow.server.Command;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.norsator.vaadin.ui.common.CommonUiUtils;
import org.norsator.vaadin.ui.common.Label;

/**
 * Supplies the role-specific hooks that the CRUD base class calls: grid setup and filling, button
 * states, and the form. The nested dialog edits one role's privileges.
 */
@SuppressWarnings("unchecked")
public class ConsoleRoleEditPanel extends AbstractCrudPanel implements ScreenPanel {
    // Button objects
    protected Button editButton;
    protected Button secondaryButton;
    protected Button tertiaryButton;
    // privilege radio button states
    private final static String VISIBLE_VALUE = "Visible";
    /**
     * Radio labels for the three access levels. applyAccessFlags maps Visible to read only,
     * Read/Write to write only, and any other value to neither flag.
     */
    private final static String HIDDEN_VALUE = "Hidden";
    private final static String READ_WRITE_VALUE = "Read/Write";

    private static final long serialVersionUID = 1L;
    protected VerticalLayout layout;

    public ConsoleRoleEditPanel(ConsoleController controller) {
        super("Role credentials are used to customize the SymmetricDS Pro user roles.", controller);
    }

    @Override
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

    /**
     * The role id is the identity the base class uses for grid items, reached through getId below.
     */
    protected String roleIdOf(ConsoleRole item) {
        return item.getRoleId();
    }

    @Override
    protected AbstractEditForm<ConsoleRole> createForm(boolean newItemFlag) {
        // The form receives the current grid selection along with the new-item flag, so the
        // selection must already be in place when the base class asks for a form.
        return new ConsoleRoleForm(controller, grid.getSelectedItems(), newItemFlag);
    }

    /**
     * Enables the privileges button only for a single selected role, and only when the user has
     * write access on "Roles Screen". The button is null until addButtonsMiddle has run, which is
     * why the null guard is needed.
     */
    @Override
    protected void itemSelected() {

        if (editButton != null) {
            if (!grid.getSelectedItems().isEmpty()) {

                if (controller.getConsoleUser().hasPrivilegeWrite("Roles Screen")) {

                    if (grid.getSelectedItems().size() == 1) {
                        editButton.setEnabled(true);
                    } else {
                        editButton.setEnabled(false);
                    }
                } else {
                    // restricting from editing because role does not have
                    // privilege to edit
                    editButton.setEnabled(false);
                }

            }

            // When the button ends up disabled for lack of write privilege, its hover title names
            // the user's role so the reason can be seen. A button disabled because several rows
            // are selected gets no title.
            if (!editButton.isEnabled() && !controller.getConsoleUser().hasPrivilegeWrite("Roles Screen")) {
                editButton.getElement()
                        .setAttribute("title", String.format("Your role '%s' does not have the privileges needed for this action.",
                                controller.getConsoleUser().getRole()));
            }
        }

    }

    @Override
    protected void noItemsSelected() {

        // Also called right after the button is built, so the privileges button starts disabled
        // until a row is picked.
        if (editButton != null) {
            editButton.setEnabled(false);
        }
    }

    @Override
    protected void addButtonsMiddle(FlexLayout buttonLayout) {
        // The label depends on the selection at the moment the buttons are built. With no
        // selection it stays "Edit Privileges".
        String buttonText = "Edit Privileges";

        // Iterate over all selected items in the grid
        if (!grid.getSelectedItems().isEmpty()) {
            // Pull role id from selected item(s) to check against system
            // default(s)
            for (ConsoleRole role : grid.getSelectedItems()) {
                // Role ids are compared ignoring case, so "admin" also counts as built-in. Each
                // pass overwrites the label, so the last selected role decides it.
                if (role.getRoleId().equalsIgnoreCase("ADMIN")
                        || role.getRoleId().equalsIgnoreCase("READ")
                        || role.getRoleId().equalsIgnoreCase("WRITE")) {
                    buttonText = "View Privileges";
                } else {
                    buttonText = "Edit Privileges";
                }
            }
        }

        editButton = new Button(message(buttonText));
        editButton.getStyle().set("margin", "4px");
        // Only the first role of the selection is opened. itemSelected keeps the button enabled
        // only when exactly one row is selected, so with write access this is the single selected
        // role.
        editButton.addClickListener((ComponentEventListener<ClickEvent<com.vaadin.flow.component.button.Button>> & Serializable) event -> {

            if (!grid.getSelectedItems().isEmpty()) {
                new EditPrivilegesWindow(grid.getSelectedItems().iterator().next()).open();
            }

        });

        buttonLayout.add(editButton);

        // The button is created enabled, so this call disables it until itemSelected sees a single
        // row.
        noItemsSelected();
    }

    @Override
    protected void initGrid() {
        grid = new Grid<ConsoleRole>(ConsoleRole.class);
    }

    /**
     * Rebuilds the grid contents from the user service on each call. A blank search loads every
     * role; otherwise it keeps every role whose id contains the search text, ignoring case. For
     * example, "ad" keeps "ADMIN" and "READ" but drops "WRITE".
     */
    @Override
    protected void fillGrid(final Grid grid) {
        IConsoleUserService consoleRoleService = controller.getConsoleUserService();
        // The list is emptied in place before the search branch appends to it. The blank-search
        // branch replaces it with the service's list instead.
        if (itemList != null) {
            itemList.clear();
        }

        if (!StringUtils.isBlank(searchField.getValue())) {
            final List<ConsoleRole> allConsoleRoles = consoleRoleService.findConsoleRoles();
            for (ConsoleRole role : allConsoleRoles) {
                // searching for any partial match on the role id
                if (role.getRoleId().toLowerCase().contains(searchField.getValue().toLowerCase())) {
                    itemList.add(role);
                }
            }
        } else {
            itemList = consoleRoleService.findConsoleRoles();
        }

        grid.setItems(itemList);
    }

    /**
     * New roles need write access on "Roles Screen". Otherwise the tooltip names the user's role,
     * or "unknown" when the user has none.
     */
    @Override
    protected boolean isNewEnabled(StringBuilder tooltip) {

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

    /**
     * Edit requires a selection, write access, and no built-in role among the selected rows. The
     * built-in case returns false without a tooltip, while missing write access is explained in
     * the tooltip.
     */
    @Override
    protected boolean isEditEnabled(StringBuilder tooltip) {

        if (!grid.getSelectedItems().isEmpty()) {
            for (ConsoleRole role : grid.getSelectedItems()) {
                if (!controller.getConsoleUser().hasPrivilegeWrite("Roles Screen")) {
                    tooltip.append(String.format("Your role '%s' does not have the privileges needed for this action.",
                            controller.getConsoleUser().getRole()));
                    return false;
                } else {
                    String roleId = role.getRoleId();

                    if (roleId.equalsIgnoreCase("ADMIN") || roleId.equalsIgnoreCase("WRITE")
                            || roleId.equalsIgnoreCase("READ")) {
                        return false;
                    }
                }
            }
            return true;
        } else {
            return false;
        }

    }

    /**
     * Delete is refused when a selected role is assigned to a user, is built-in, has a blank id,
     * or when the user lacks write access. The checks run per role in that order, so the reason
     * reported is the one for the first role that fails.
     */
    @Override
    protected boolean isDeleteEnabled(StringBuilder tooltip) {

        if (!grid.getSelectedItems().isEmpty()) {
            // Set to false by the inner loop when some user holds the role being checked; the
            // method then returns on that same role.
            boolean noUsers = true;
            // All users are loaded once and scanned for each selected role, comparing each user's
            // role to the role id while ignoring case.
            List<ConsoleUser> userList = new ArrayList<ConsoleUser>(controller.getConsoleUserService().findConsoleUsers());

            for (ConsoleRole role : grid.getSelectedItems()) {

                for (int i = 0; i < userList.size(); i++) {
                    if (userList.get(i).getRole().equalsIgnoreCase(role.getRoleId())) {
                        noUsers = false;
                        break;
                    }
                }

                String roleId = role.getRoleId();

                if (!noUsers) {
                    tooltip.append(String.format("The role '%s' is assigned to users, and cannot be deleted.", roleId));
                    return false;
                } else if (roleId.equalsIgnoreCase("ADMIN") || roleId.equalsIgnoreCase("READ")
                        || roleId.equalsIgnoreCase("WRITE") || StringUtils.isBlank(roleId)) {
                    return false;
                } else if (!controller.getConsoleUser().hasPrivilegeWrite("Roles Screen")) {
                    tooltip.append(String.format("Your role '%s' does not have the privileges needed for this action.",
                            controller.getConsoleUser().getRole()));
                    return false;
                }

            }

            return true;
        } else {
            return false;
        }
    }

    @Override
    protected boolean gridCanBeModified() {
        return controller.getConsoleUser().hasPrivilegeRead("Roles Screen");
    }

    /**
     * roleId serves both as the key column and as the only filter column.
     */
    @Override
    protected String getKeyColumn() {
        return "roleId";
    }

    @Override
    protected String[] getFilterColumns() {
        String[] columns = { "roleId" };
        return columns;
    }

    /**
     * LinkedHashMap keeps insertion order, so the columns appear as Role Id, Role Description,
     * then the createTime entry, which hideColumns hides.
     */
    @Override
    protected Map<String, String> getVisibleGridColumns() {
        Map<String, String> columns = new LinkedHashMap<String, String>();
        columns.put("roleId", controller.getMessage("Role Id"));
        columns.put("roleDescription", controller.getMessage("Role Description"));
        columns.put("createTime", controller.getMessage("Role Privileges"));
        return columns;
    }

    @Override
    protected void hideColumns() {
        grid.getColumnByKey("lastUpdateTime").setVisible(false);
        grid.getColumnByKey("lastUpdateBy").setVisible(false);
        grid.getColumnByKey("createTime").setVisible(false);
    }

    @Override
    public String getDocAnchor() {
        return "/doc/html/user-guide.html#_users";
    }

    @Override
    protected String getId(Object o) {
        return roleIdOf((ConsoleRole) o);
    }

    /**
     * Modal dialog for one role's privileges. Its constructor builds the row model and the grid,
     * and the methods below keep the radio groups and the row flags in step as the user clicks.
     */
    class EditPrivilegesWindow extends Dialog {
        private static final long serialVersionUID = 1L;
        // screen content
        protected Grid<ConsolePrivilegeEdit> privilegeGrid;
        /**
         * Read by createRadioGroup while rows render, so it is created in the constructor before
         * the grid gets its data.
         */
        protected ComboBox<String> tabFilter;
        protected TextField filterField;
        protected Button actionButton;
        protected Span spacer;
        // assigned default content
        private VerticalLayout contentLayout;

        /**
         * Everything is built once, when the dialog is constructed. The role's stored privileges
         * are read, rows are derived from the console definitions, and the filter, grid and
         * buttons are wired to share the same row objects.
         */
        public EditPrivilegesWindow(ConsoleRole consoleRole) {
            setModal(true);
            setResizable(true);
            setWidth("1000px");
            setHeight("900px");

            VerticalLayout content = new VerticalLayout();
            content.setSizeFull();
            content.setPadding(false);
            add(content);
            // Set the dialog header
            Label header = new Label("[" + consoleRole.getRoleId() + "] " + "Privileges" + "<hr>");
            header.setWidthFull();
            header.getStyle().set("margin", null);
            content.add(header);

            contentLayout = new VerticalLayout();
            contentLayout.setWidthFull();
            contentLayout.setMargin(false);
            contentLayout.setClassName("dialog-content");
            content.addAndExpand(contentLayout);
            // declaring service object
            IConsoleUserService consoleRoleService = controller.getConsoleUserService();

            // maximize popup window when ctrl + m is pressed
            Shortcuts.addShortcutListener(this, (Command & Serializable) () -> {

                // maximizing popup to full size
                if (!"100%".equals(getWidth())) {
                    // The width string tells which state the dialog is in: "100%" switches back to
                    // 1000x900 px, and any other width maximizes it.
                    setWidth("100%");
                    setHeight("100%");
                } else {
                    // resetting popup back to default
                    setWidth("1000px");
                    setHeight("900px");
                }

            }, Key.KEY_M, KeyModifier.CONTROL);

            // Flags stored for this role. Privileges missing from this list start as Hidden below.
            List<ConsolePrivilege> selectedRolePrivileges = consoleRoleService.findConsolePrivileges(consoleRole.getRoleId());

            List<ConsolePrivilegeEdit> privsFromDataBase = new ArrayList<ConsolePrivilegeEdit>();
            List<String> databasePrivs = new ArrayList<String>();

            // create a lightweight ConsolePrivilegeEdit object and populate
            // with only privilegeName, readFlag, and writeFlag.
            for (ConsolePrivilege dbPrivilege : selectedRolePrivileges) {
                // Stored rows start with only the privilege id and the flags filled in. The id
                // fields are completed below, once the definitions show which tab and screen each
                // row belongs to.
                privsFromDataBase.add(new ConsolePrivilegeEdit("", "", dbPrivilege.getPrivilegeId(), "", "", dbPrivilege.isReadFlag(),
                        dbPrivilege.isWriteFlag()));
                databasePrivs.add(dbPrivilege.getPrivilegeId());
            }

            // creating variable to hold radio buttons
            List<RadioButtonGroup<String>> radioButtonList = new ArrayList<>();

            List<ConsoleTab> tabList = new ArrayList<ConsoleTab>(ConsoleDefinitions.getTabs());

            // Creating iterator for all privilege combos and adding only tabs
            // where screens are located, if no screens use empty strings.
            LinkedHashSet<ConsolePrivilegeEdit> completePrivilegesList = new LinkedHashSet<ConsolePrivilegeEdit>();

            // Each definition privilege is classed by its name. A name ending in "Tab" makes a tab
            // row, a name containing "Screen" makes a screen row, and anything else makes a
            // privilege row under its screen; for example, "Roles Screen" becomes a screen row.
            for (ConsoleTab tab : tabList) {
                for (ConsoleScreen screen : tab.getScreens()) {

                    for (String priv : screen.getPrivileges()) {
                        // check if privilege exists in database list
                        if (databasePrivs.contains(priv)) {

                            // A name found among the stored privileges reuses the stored row and
                            // its flags. The contains check is case-sensitive, while the match
                            // inside this loop ignores case.
                            for (ConsolePrivilegeEdit privDataBaseCheck : privsFromDataBase) {
                                if (priv.equalsIgnoreCase(privDataBaseCheck.getPrivilegeId())) {

                                    if (priv.endsWith("Tab")) {
                                        privDataBaseCheck.setDisplayTabId(tab.getTabId());
                                        privDataBaseCheck.setDisplayScreenId("");
                                        privDataBaseCheck.setScreenId("");
                                        privDataBaseCheck.setTabId(tab.getTabId());
                                        // Tab and screen rows clear their privilege id so that
                                        // Save and the listeners identify them by their display
                                        // ids. A plain privilege row keeps its id.
                                        privDataBaseCheck.setPrivilegeId("");
                                        completePrivilegesList.add(privDataBaseCheck);

                                    } else if (priv.contains("Screen")) {
                                        privDataBaseCheck.setDisplayTabId("");
                                        privDataBaseCheck.setDisplayScreenId(screen.getScreenId());
                                        privDataBaseCheck.setScreenId(screen.getScreenId());
                                        privDataBaseCheck.setTabId(tab.getTabId());
                                        privDataBaseCheck.setPrivilegeId("");
                                        completePrivilegesList.add(privDataBaseCheck);

                                    } else {
                                        privDataBaseCheck.setDisplayTabId("");
                                        privDataBaseCheck.setDisplayScreenId("");
                                        privDataBaseCheck.setScreenId(screen.getScreenId());
                                        privDataBaseCheck.setTabId(tab.getTabId());
                                        completePrivilegesList.add(privDataBaseCheck);
                                    }
                                }
                            }
                        } else {
                            // placing values supplied from ConsoleDefinitions and
                            // defaulting to HIDDEN for screen/tabs when dealing
                            // with them.
                            if (priv.endsWith("Tab")) {
                                // New rows default to both flags false, which means Hidden. For
                                // tab T, screen S and privilege P: a tab row carries display tab T
                                // and tab T; a screen row carries display screen S, screen S and
                                // tab T; a privilege row carries privilege P, screen S and tab T.
                                completePrivilegesList
                                        .add(new ConsolePrivilegeEdit(tab.getTabId(), "", "", "", tab.getTabId(), false, false));
                            } else if (priv.contains("Screen")) {
                                completePrivilegesList
                                        .add(new ConsolePrivilegeEdit("", screen.getScreenId(), "", screen.getScreenId(), tab.getTabId(), false, false));
                            } else {
                                completePrivilegesList.add(new ConsolePrivilegeEdit("", "", priv, screen.getScreenId(), tab.getTabId(), false, false));
                            }
                        }
                    }
                }
            }

            // list used for values in combobox
            LinkedHashSet<String> tabFilterList = new LinkedHashSet<String>();

            // declare ListDataProvider to be passed through as data value and
            // filter on it
            ListDataProvider<ConsolePrivilegeEdit> dataProvider = new ListDataProvider<ConsolePrivilegeEdit>(completePrivilegesList);

            // A list holding the same row objects as the provider, so flags changed through it
            // show in the grid and are what Save reads.
            List<ConsolePrivilegeEdit> privilegeList = new ArrayList<ConsolePrivilegeEdit>(completePrivilegesList);

            // creating combobox index for sorting grid
            tabFilter = new ComboBox<String>("Filter by tab: ");
            tabFilter.setWidth("200px");

            // The two fixed choices come first, followed by each distinct non-empty tab id in row
            // order; the set drops repeats.
            tabFilterList.add("Tabs Only");
            tabFilterList.add("All Privileges");

            // add unique tab values to Filter
            for (ConsolePrivilegeEdit privFilterList : privilegeList) {

                if (!privFilterList.getTabId().equalsIgnoreCase("")) {

                    tabFilterList.add(privFilterList.getTabId());
                }

            }

            // initial state of the grid filtering Tabs Only
            dataProvider.addFilter((SerializablePredicate<ConsolePrivilegeEdit> & Serializable) Object -> !Object.getDisplayTabId().equalsIgnoreCase(""));
            // populating dropdown with values from tabFilterList
            tabFilter.setItems(tabFilterList);
            // setting Tabs Only as safe default
            tabFilter.setValue("Tabs Only");
            // The grid opens with only tab rows (those with a display tab id), matching the
            // preselected "Tabs Only". The value is set before the listener is added, which is why
            // that filter is applied by hand above.
            tabFilter.setAllowCustomValue(false);
            // scrolling to tab when dropdown selected
            tabFilter.addValueChangeListener((HasValue.ValueChangeListener<HasValue.ValueChangeEvent<String>> & Serializable) event -> {

                // Each choice replaces the previous filter. The named tabs keep rows whose tab id
                // matches, "Tabs Only" keeps rows with a display tab id, and any other value, such
                // as "All Privileges", shows every row.
                dataProvider.clearFilters();

                // A cleared combo box leaves every row visible.
                if (event.getValue() == null) {
                    return;
                }

                if (event.getValue().toString().equalsIgnoreCase("Manage Tab")) {
                    dataProvider.addFilter(
                            (SerializablePredicate<ConsolePrivilegeEdit> & Serializable) Object -> Object.getTabId().equalsIgnoreCase("Manage Tab"));
                    privilegeGrid.scrollToStart();
                } else if (event.getValue().toString().equalsIgnoreCase("Configure Tab")) {
                    dataProvider.addFilter((SerializablePredicate<ConsolePrivilegeEdit> & Serializable) Object -> Object.getTabId()
                            .equalsIgnoreCase("Configure Tab"));
                    privilegeGrid.scrollToStart();
                } else if (event.getValue().toString().equalsIgnoreCase("Help Tab")) {
                    dataProvider.addFilter(
                            (SerializablePredicate<ConsolePrivilegeEdit> & Serializable) Object -> Object.getTabId().equalsIgnoreCase("Help Tab"));
                    privilegeGrid.scrollToStart();
                } else if (event.getValue().toString().equalsIgnoreCase("Explore Tab")) {
                    dataProvider.addFilter((SerializablePredicate<ConsolePrivilegeEdit> & Serializable) Object -> Object.getTabId()
                            .equalsIgnoreCase("Explore Tab"));
                    privilegeGrid.scrollToStart();
                } else if (event.getValue().toString().equalsIgnoreCase("Tabs Only")) {
                    dataProvider.addFilter((SerializablePredicate<ConsolePrivilegeEdit> & Serializable) Object -> !Object.getDisplayTabId()
                            .equalsIgnoreCase(""));
                    privilegeGrid.scrollToStart();
                } else if (event.getValue().toString().equalsIgnoreCase("Design Tab")) {
                    dataProvider.addFilter(
                            (SerializablePredicate<ConsolePrivilegeEdit> & Serializable) Object -> Object.getTabId().equalsIgnoreCase("Design Tab"));
                    privilegeGrid.scrollToStart();
                } else {
                    dataProvider.clearFilters();
                    privilegeGrid.scrollToStart();
                }

            });
            contentLayout.add(tabFilter);

            // setting up the grid for users to interact with
            privilegeGrid = new Grid<>(ConsolePrivilegeEdit.class);
            // The grid reads from the filtered provider, so changing the filter changes which rows
            // render, and createRadioGroup runs for the rows that are shown.
            privilegeGrid.setDataProvider(dataProvider);

            // The bean columns created from the class are dropped, so only the four columns added
            // below are shown.
            privilegeGrid.removeAllColumns();

            // add only the columns to display
            privilegeGrid.addColumn(ConsolePrivilegeEdit::getDisplayTabId).setFlexGrow(0).setWidth("120px").setHeader("Tab")
                    .setClassNameGenerator((SerializableFunction<ConsolePrivilegeEdit, String> & Serializable) Object -> "align-center")
                    .setKey("Tab").setSortable(false);

            privilegeGrid.addColumn(ConsolePrivilegeEdit::getDisplayScreenId).setHeader("Screen").setFlexGrow(0).setWidth("200px")
                    .setClassNameGenerator((SerializableFunction<ConsolePrivilegeEdit, String> & Serializable) Object -> "align-center")
                    .setKey("Screen").setSortable(false);

            privilegeGrid.addColumn(ConsolePrivilegeEdit::getPrivilegeId).setHeader("Privileges").setFlexGrow(0).setWidth("230px")
                    .setClassNameGenerator((SerializableFunction<ConsolePrivilegeEdit, String> & Serializable) Object -> "align-center")
                    .setKey("Privileges").setSortable(false);

            // Each rendered row gets a fresh radio group from createRadioGroup, which appends it
            // to radioButtonList. That list is how a click on one row reaches the groups of
            // related rows.
            privilegeGrid.addComponentColumn((ValueProvider<ConsolePrivilegeEdit, Component> & Serializable) item -> createRadioGroup(item, radioButtonList,
                    privilegeList, consoleRole))
                    .setKey("Selection").setHeader("Privilege Access Level").setFlexGrow(1).setSortable(false);

            // disable row selection in grid
            privilegeGrid.setSelectionMode(Grid.SelectionMode.NONE);
            // setting height and width
            privilegeGrid.setHeight("128px");
            privilegeGrid.setWidthFull();

            for (Grid.Column<ConsolePrivilegeEdit> column : privilegeGrid.getColumns()) {
                column.setResizable(true);
            }

            HorizontalLayout buttonLayout = new HorizontalLayout();
            buttonLayout.setWidthFull();

            Button cancelButton = new Button(controller.getMessage("Cancel"));
            // close popup window when escape is pressed
            cancelButton.addClickShortcut(Key.ESCAPE);
            cancelButton.addClickListener((ComponentEventListener<ClickEvent<com.vaadin.flow.component.button.Button>> & Serializable) event -> close());

            Button saveButton = UiUtils.createPrimaryButton(controller.getMessage("Save"));
            saveButton
                    .addClickListener((ComponentEventListener<ClickEvent<com.vaadin.flow.component.button.Button>> & Serializable) event -> {

                        // The set keeps first-insertion order and drops records that compare
                        // equal, because the same screen or tab read record is added once for each
                        // of its visible children.
                        LinkedHashSet<ConsolePrivilege> privilegeListDuplicateProtection = new LinkedHashSet<ConsolePrivilege>();
                        List<ConsolePrivilege> privilegeSaveList = new ArrayList<ConsolePrivilege>();

                        String roleId = consoleRole.getRoleId().toString();

                        // Each row is saved under one name: its privilege id, otherwise its
                        // display screen id, otherwise its display tab id.
                        for (ConsolePrivilegeEdit privileges : privilegeList) {

                            String privName = null;
                            boolean readFlag = false;
                            boolean writeFlag = false;

                            // first check to see if the privilege id has value!
                            // if not check for screen id being blank or not
                            // then revert to tab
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

                            // ONLY adds valid privileges otherwise ignores them.
                            if (readFlag || writeFlag) {

                                // Rows left Hidden are not saved at all. A visible child also
                                // grants read on its parents: privilege P under screen S in tab T,
                                // set to Read/Write, yields (P, write), (S, read) and (T, read). A
                                // screen row adds only its tab.
                                privilegeListDuplicateProtection.add(new ConsolePrivilege(roleId, privName, readFlag, writeFlag));

                                if (!privileges.getPrivilegeId().equalsIgnoreCase("")) {
                                    // Add screen Id if it has got value and
                                    // store it as readFlag
                                    privilegeListDuplicateProtection.add(new ConsolePrivilege(roleId, privileges.getScreenId(), true, false));
                                    // add tab just in case
                                    privilegeListDuplicateProtection.add(new ConsolePrivilege(roleId, privileges.getTabId(), true, false));

                                } else {

                                    if (!privileges.getDisplayScreenId().equalsIgnoreCase("")) {
                                        privilegeListDuplicateProtection.add(new ConsolePrivilege(roleId, privileges.getTabId(), true, false));
                                    }

                                }
                            }
                        }

                        // The whole list is handed to the service with the role id. The dialog
                        // closes whether or not the save succeeded, and the role-modified event is
                        // recorded only on success.
                        privilegeSaveList.addAll(privilegeListDuplicateProtection);

                        // save the privileges using the list created above
                        if (savePrivileges(privilegeSaveList, roleId)) {
                            // used to track updates on privilege
                            addEvent("Console Role Modified", consoleRole.getRoleId());
                        }
                        // closing pop-up after save
                        close();
                    });

            buttonLayout.addAndExpand(new Span());

            buttonLayout.add(cancelButton);
            buttonLayout.add(saveButton);

            // Built-in roles can be viewed but not saved; createRadioGroup also disables their
            // radio groups.
            if (consoleRole.getRoleId().toString().equalsIgnoreCase("ADMIN")
                    || consoleRole.getRoleId().toString().equalsIgnoreCase("READ")
                    || consoleRole.getRoleId().toString().equalsIgnoreCase("WRITE")) {
                saveButton.setEnabled(false);
            }

            contentLayout.add(privilegeGrid, buttonLayout);
            // Expanding lets the grid take the space left in the dialog beyond its small fixed
            // height.
            contentLayout.expand(privilegeGrid);

        }
        // End of constructor

        private RadioButtonGroup<String> createRadioGroup(ConsolePrivilegeEdit consolePrivilegeEdit, List<RadioButtonGroup<String>> listRadioButton,
                List<ConsolePrivilegeEdit> privilegeList, ConsoleRole role) {

            // Builds the radio group for one row. Its initial value comes from the row's flags,
            // and it is cleared to no value when the rows it covers disagree, so a parent with
            // mixed children shows nothing selected. The row is stored on the group under "cpe",
            // which is how the propagation methods find groups by id.
            String selection = HIDDEN_VALUE;

            // Read is checked first, matching applyAccessFlags, which never sets both flags.
            if (consolePrivilegeEdit.isReadFlag()) {
                selection = VISIBLE_VALUE;
            } else if (consolePrivilegeEdit.isWriteFlag()) {
                selection = READ_WRITE_VALUE;
            } else {
                selection = HIDDEN_VALUE;
            }

            RadioButtonGroup<String> radioButtonGroup = new RadioButtonGroup<>();
            radioButtonGroup.setItems(VISIBLE_VALUE, READ_WRITE_VALUE, HIDDEN_VALUE);
            // Use selection variable to set initial states on class initiation
            radioButtonGroup.setValue(selection);
            ComponentUtil.setData(radioButtonGroup, "cpe", consolePrivilegeEdit);
            listRadioButton.add(radioButtonGroup);

            int readCheck = 0;
            int writeCheck = 0;
            int hiddenCheck = 0;

            // The mixed check depends on the filter value at render time. Under "Tabs Only" it
            // counts the rows of this row's tab. Otherwise it counts by screen for screen rows and
            // by tab for tab rows, while plain privilege rows count nothing and keep their own
            // value.
            if ("Tabs Only".equalsIgnoreCase(tabFilter.getValue())) {

                for (ConsolePrivilegeEdit privInitialCheck : privilegeList) {
                    // only check privileges with related tabIds
                    if (privInitialCheck.getTabId().equalsIgnoreCase(consolePrivilegeEdit.getDisplayTabId())) {
                        if (privInitialCheck.isReadFlag()) {
                            readCheck++;
                        } else if (privInitialCheck.isWriteFlag()) {
                            writeCheck++;
                        } else {
                            hiddenCheck++;
                        }
                    }

                    // Any two different states seen so far are enough; for example, one Visible
                    // child and one Hidden child clear the group and end the scan. The data read
                    // back is this same row, so the id comparison matches.
                    if (writeCheck >= 1 && readCheck >= 1) {
                        ConsolePrivilegeEdit rbData = (ConsolePrivilegeEdit) ComponentUtil.getData(radioButtonGroup, "cpe");

                        if (consolePrivilegeEdit.getDisplayTabId().equalsIgnoreCase(rbData.getDisplayTabId())) {
                            radioButtonGroup.setValue(null);
                            break;
                        }
                    } else if (writeCheck >= 1 && hiddenCheck >= 1) {
                        ConsolePrivilegeEdit rbData = (ConsolePrivilegeEdit) ComponentUtil.getData(radioButtonGroup, "cpe");

                        if (consolePrivilegeEdit.getDisplayTabId().equalsIgnoreCase(rbData.getDisplayTabId())) {
                            radioButtonGroup.setValue(null);
                            break;
                        }
                    } else if (readCheck >= 1 && hiddenCheck >= 1) {
                        ConsolePrivilegeEdit rbData = (ConsolePrivilegeEdit) ComponentUtil.getData(radioButtonGroup, "cpe");

                        if (consolePrivilegeEdit.getDisplayTabId().equalsIgnoreCase(rbData.getDisplayTabId())) {
                            radioButtonGroup.setValue(null);
                            break;
                        }
                    }
                }
            } else {
                // checking for states on either screens or privileges
                if (!consolePrivilegeEdit.getDisplayScreenId().equalsIgnoreCase("")) {

                    for (ConsolePrivilegeEdit privInitialCheck : privilegeList) {
                        // only check privileges with related screens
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

                // For screen and tab rows the same two-of-three test runs once, after counting.
                // For example, a screen whose rows are two Read/Write and one Hidden shows no
                // value.
                if (writeCheck >= 1 && readCheck >= 1) {
                    ConsolePrivilegeEdit rbData = (ConsolePrivilegeEdit) ComponentUtil.getData(radioButtonGroup, "cpe");

                    if (consolePrivilegeEdit.getDisplayScreenId().equalsIgnoreCase(rbData.getDisplayScreenId())) {
                        radioButtonGroup.setValue(null);
                    } else if (consolePrivilegeEdit.getDisplayTabId().equalsIgnoreCase(rbData.getDisplayTabId())) {
                        radioButtonGroup.setValue(null);
                    }
                } else if (writeCheck >= 1 && hiddenCheck >= 1) {
                    ConsolePrivilegeEdit rbData = (ConsolePrivilegeEdit) ComponentUtil.getData(radioButtonGroup, "cpe");

                    if (consolePrivilegeEdit.getDisplayScreenId().equalsIgnoreCase(rbData.getDisplayScreenId())) {
                        radioButtonGroup.setValue(null);
                    } else if (consolePrivilegeEdit.getDisplayTabId().equalsIgnoreCase(rbData.getDisplayTabId())) {
                        radioButtonGroup.setValue(null);
                    }
                } else if (readCheck >= 1 && hiddenCheck >= 1) {
                    ConsolePrivilegeEdit rbData = (ConsolePrivilegeEdit) ComponentUtil.getData(radioButtonGroup, "cpe");

                    if (consolePrivilegeEdit.getDisplayScreenId().equalsIgnoreCase(rbData.getDisplayScreenId())) {
                        radioButtonGroup.setValue(null);
                    } else if (consolePrivilegeEdit.getDisplayTabId().equalsIgnoreCase(rbData.getDisplayTabId())) {
                        radioButtonGroup.setValue(null);
                    }
                }

            }

            // Only real selections propagate. Setting null, as the mixed-state code does, fires
            // this listener with null, and that call is ignored.
            radioButtonGroup.addValueChangeListener((HasValue.ValueChangeListener<HasValue.ValueChangeEvent<String>> & Serializable) event -> {

                if (event.getValue() != null) {
                    // Pushes the choice down to every row the clicked row covers. Groups changed
                    // along the way fire their own listeners when their value actually changes,
                    // which carries the update further.
                    propagateSelection(privilegeList, event.getValue().toString(), consolePrivilegeEdit, listRadioButton);

                    // adding this if statement to only apply refreshGroup state
                    // to screen. no reason to call it for tab
                    if (!consolePrivilegeEdit.getDisplayScreenId().equalsIgnoreCase("") || !consolePrivilegeEdit.getPrivilegeId().equalsIgnoreCase("")) {
                        // Tab rows have no parent, so only screen and privilege rows recompute
                        // upward.
                        refreshGroupState(privilegeList, consolePrivilegeEdit, listRadioButton);
                    }

                }

            });

            if (role.getRoleId().toString().equalsIgnoreCase("ADMIN")
                    || role.getRoleId().toString().equalsIgnoreCase("READ")
                    || role.getRoleId().toString().equalsIgnoreCase("WRITE")) {
                // Built-in roles get read-only groups, matching the disabled Save button.
                radioButtonGroup.setEnabled(false);
            }

            return radioButtonGroup;

        }

        /**
         * Classes the clicked row the same way the save code does. For every row in the model it
         * passes whether that row falls under the clicked one: the same privilege id, the same
         * screen id as the clicked screen, or the same tab id as the clicked tab. A tab click
         * therefore reaches every screen and privilege row of that tab.
         */
        protected void propagateSelection(List<ConsolePrivilegeEdit> privilegeList, String eventValue, ConsolePrivilegeEdit consolePrivilegeEdit,
                List<RadioButtonGroup<String>> listRadioButton) {

            // booleans to determine type of privilege
            boolean typePrivilege = false, typeScreen = false;
            // switching booleans to work at determining what type of privilege
            // is assigned with default hidden
            if (!consolePrivilegeEdit.getPrivilegeId().equalsIgnoreCase("")) {
                typePrivilege = true;
            } else if (!consolePrivilegeEdit.getDisplayScreenId().equalsIgnoreCase("")) {
                typeScreen = true;
            }

            // sort through all privileges being passed
            for (ConsolePrivilegeEdit privCheck : privilegeList) {
                // first run on privilege
                if (typePrivilege) {
                    propagateToMatches(listRadioButton, consolePrivilegeEdit, eventValue, privCheck, "privilege",
                            consolePrivilegeEdit.getPrivilegeId().equalsIgnoreCase(privCheck.getPrivilegeId().toString()));
                } else if (typeScreen) {
                    propagateToMatches(listRadioButton, consolePrivilegeEdit, eventValue, privCheck, "screen",
                            consolePrivilegeEdit.getDisplayScreenId().equalsIgnoreCase(privCheck.getScreenId().toString()));

                } else {
                    propagateToMatches(listRadioButton, consolePrivilegeEdit, eventValue, privCheck, "tab",
                            consolePrivilegeEdit.getDisplayTabId().equalsIgnoreCase(privCheck.getTabId().toString()));
                }
            }
        }

        /**
         * For a covered row, sets every radio group whose row matches the clicked id to the chosen
         * value, then updates that covered row's flags. Any type string other than "privilege" or
         * "screen" is treated as a tab. The radio loop runs once per covered row, but a group
         * whose value is already equal fires no further event.
         */
        protected void propagateToMatches(List<RadioButtonGroup<String>> listRadioButton, ConsolePrivilegeEdit consolePrivilegeEdit, String eventValue,
                ConsolePrivilegeEdit privCheck, String privilegeType, boolean privilegeTypeComparison) {

            boolean typePriv = false, typeScreen = false, radioButtonComparison = false;

            // determining boolean value to see if it was privilege or screen
            if (privilegeType.equalsIgnoreCase("privilege")) {
                typePriv = true;
            } else if (privilegeType.equalsIgnoreCase("screen")) {
                typeScreen = true;
            }

            // check and see if privilege is the same
            if (privilegeTypeComparison) {

                // sort through the radio buttons
                for (RadioButtonGroup<String> radioButton : listRadioButton) {

                    // acquire the radio button's data
                    ConsolePrivilegeEdit rbData = (ConsolePrivilegeEdit) ComponentUtil.getData(radioButton, "cpe");

                    // compare the radio button's data with the item the user
                    // picked
                    if (typePriv) {
                        radioButtonComparison = rbData.getPrivilegeId().equalsIgnoreCase(consolePrivilegeEdit.getPrivilegeId());
                    } else if (typeScreen) {
                        radioButtonComparison = rbData.getScreenId().equalsIgnoreCase(consolePrivilegeEdit.getDisplayScreenId());

                    } else {

                        radioButtonComparison = rbData.getTabId().equalsIgnoreCase(consolePrivilegeEdit.getDisplayTabId());

                    }

                    // check to see if user selection eventValue and radio
                    // buttons are equal
                    if (radioButtonComparison) {
                        // change users selection in each radio button
                        radioButton.setValue(eventValue);
                    }
                }

                // alter any read/write flags based on selected common privilege
                applyAccessFlags(eventValue, privCheck);

            }
        }

        /**
         * Maps a radio value to the row's flags. Hidden and any unrecognised value clear both
         * flags, so this method never leaves both set.
         */
        protected void applyAccessFlags(String eventValue, ConsolePrivilegeEdit privCheck) {

            if (eventValue.equalsIgnoreCase(VISIBLE_VALUE)) {
                privCheck.setReadFlag(true);
                privCheck.setWriteFlag(false);
            } else if (eventValue.equalsIgnoreCase(READ_WRITE_VALUE)) {
                privCheck.setReadFlag(false);
                privCheck.setWriteFlag(true);
            } else {
                privCheck.setReadFlag(false);
                privCheck.setWriteFlag(false);
            }

        }

        /**
         * Recomputes a parent from its children after a change. For a screen row, the children are
         * the non-tab rows of its tab and the target is the tab's group. For a privilege row, the
         * children are the privilege rows of its screen and the target is the screen's group.
         */
        protected void refreshGroupState(List<ConsolePrivilegeEdit> privilegeList, ConsolePrivilegeEdit consolePrivilegeEdit,
                List<RadioButtonGroup<String>> listRadioButton) {

            int privReadCount = 0, privWriteCount = 0;
            boolean typePrivilege = false, typeScreen = false;
            List<ConsolePrivilegeEdit> containedPrivsList = new ArrayList<ConsolePrivilegeEdit>();

            // switching booleans to work at determining what type of privilege
            // is assigned
            if (!consolePrivilegeEdit.getDisplayScreenId().equalsIgnoreCase("")) {
                // Any row without a display screen id is treated as a privilege here.
                typeScreen = true;
            } else {
                typePrivilege = true;
            }

            // sort through all privileges; adding them to new array list to
            // determine R/W counts
            for (ConsolePrivilegeEdit privilegeCheckAll : privilegeList) {

                // check to see if the type is screen
                if (typeScreen) {
                    // check that the tabId is equal to what is passed in and
                    // the display tab id is empty
                    if (privilegeCheckAll.getTabId().equalsIgnoreCase(consolePrivilegeEdit.getTabId())
                            && privilegeCheckAll.getDisplayTabId().equalsIgnoreCase("")) {
                        containedPrivsList.add(privilegeCheckAll);
                    }

                } else if (typePrivilege) {
                    // check that the screenId is equal to what is passed in and
                    // the display screen id is empty
                    if (privilegeCheckAll.getScreenId().equalsIgnoreCase(consolePrivilegeEdit.getScreenId())
                            && privilegeCheckAll.getDisplayScreenId().equalsIgnoreCase("")) {
                        containedPrivsList.add(privilegeCheckAll);
                    }

                }
            }

            // Only read and write are counted; hidden children are whatever remains. For example,
            // four children with one read and no write are mixed.
            for (ConsolePrivilegeEdit privilegeScan : containedPrivsList) {
                if (privilegeScan.isReadFlag()) {
                    privReadCount++;
                } else if (privilegeScan.isWriteFlag()) {
                    privWriteCount++;
                }
            }

            // comparison against privReadCount and privilegeList size
            for (RadioButtonGroup<String> radioButton : listRadioButton) {

                ConsolePrivilegeEdit radioObject = (ConsolePrivilegeEdit) ComponentUtil.getData(radioButton, "cpe");

                // When no children are found, groups whose display screen equals the clicked row's
                // screen copy the clicked row's own state.
                if (containedPrivsList.size() == 0) {
                    if (consolePrivilegeEdit.isReadFlag()) {
                        if (radioObject.getDisplayScreenId().equalsIgnoreCase(consolePrivilegeEdit.getScreenId())) {
                            radioButton.setValue(VISIBLE_VALUE);
                        }

                    } else if (consolePrivilegeEdit.isWriteFlag()) {
                        if (radioObject.getDisplayScreenId().equalsIgnoreCase(consolePrivilegeEdit.getScreenId())) {
                            radioButton.setValue(READ_WRITE_VALUE);
                        }
                    } else {
                        if (radioObject.getDisplayScreenId().equalsIgnoreCase(consolePrivilegeEdit.getScreenId())) {
                            radioButton.setValue(HIDDEN_VALUE);
                        }
                    }

                } else {
                    // displayCheck picks the parent group. For a privilege, it is the screen row
                    // whose display screen id equals the privilege's screen id; for a screen, it
                    // is the tab row whose display tab id equals the screen's tab id. Every other
                    // group is passed through and left unchanged.
                    if (typePrivilege) {

                        updateGroupValue(privReadCount, privWriteCount, containedPrivsList.size(), radioObject, radioButton, consolePrivilegeEdit,
                                privilegeList, listRadioButton,
                                radioObject.getDisplayScreenId().equalsIgnoreCase(consolePrivilegeEdit.getScreenId()), "priv");

                    } else {

                        updateGroupValue(privReadCount, privWriteCount, containedPrivsList.size(), radioObject, radioButton, consolePrivilegeEdit,
                                privilegeList, listRadioButton,
                                radioObject.getDisplayTabId().equalsIgnoreCase(consolePrivilegeEdit.getTabId()), "screen");

                    }
                }

            }

        }

        /**
         * Sets the parent group to the one value all the children share. For example, 3 of 3 read
         * gives Visible, and 0 read with 0 write gives Hidden; anything else, such as 2 read and 1
         * write, clears it.
         */
        protected void updateGroupValue(int privReadCount, int privWriteCount, int containedPrivilegesSize, ConsolePrivilegeEdit radioObject,
                RadioButtonGroup<String> radioButton, ConsolePrivilegeEdit consolePrivilegeEdit, List<ConsolePrivilegeEdit> privilegeList,
                List<RadioButtonGroup<String>> listRadioButton, boolean displayCheck, String type) {

            boolean typePriv = false;

            // since the update is the same in screen and privileges just
            // comparison is different
            // determine what type and store it
            if (type.equalsIgnoreCase("priv")) {
                typePriv = true;
            }

            if (privReadCount == containedPrivilegesSize) {
                // A value set here fires the parent group's listener. That listener updates the
                // parent row's own flags through propagateSelection and then recomputes the level
                // above.
                if (displayCheck) {
                    radioButton.setValue(VISIBLE_VALUE);
                }

            } else if (privWriteCount == containedPrivilegesSize) {
                if (displayCheck) {
                    radioButton.setValue(READ_WRITE_VALUE);
                }

            } else if (privWriteCount == 0 && privReadCount == 0) {
                if (displayCheck) {
                    radioButton.setValue(HIDDEN_VALUE);
                }
                // mixed states: clear the value and update the enclosing
                // radio buttons through refreshGroupState
            } else {
                // A null value fires the listener but is ignored there, so the parent row's flags
                // stay as they were. For a privilege's screen, the tab above is recomputed
                // directly, using the screen row.
                if (displayCheck) {
                    radioButton.setValue(null);
                    if (typePriv) {
                        refreshGroupState(privilegeList, radioObject, listRadioButton);
                    }

                }

            }
        }

        /**
         * Passes the whole list and the role id to the user service. Any exception is logged and
         * reported to the user, and the return value tells the caller whether to record the change
         * event.
         */
        protected boolean savePrivileges(List<ConsolePrivilege> rolePrivs, String privilegeRoleId) {
            boolean saved = false;
            try {

                controller.getConsoleUserService().save(rolePrivs, privilegeRoleId);

                saved = true;

            } catch (Exception ex) {
                log.error(ex.getMessage(), ex);
                CommonUiUtils.notify(message("Failed to save.  Please check settings and try again."));
            }

            return saved;
        }

    }

}
