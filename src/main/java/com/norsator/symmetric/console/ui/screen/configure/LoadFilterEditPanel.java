/*
 * Provides the console screen that lists load filters in a grid and lets users create, delete and
 * edit them, plus a modal dialog for editing the six scripts attached to one filter. The panel
 * fills AbstractEditPanel's hooks: fillGrid loads rows from the engine's load filter service, the
 * is*Enabled methods gate actions on the console user's privileges, and init swaps in a click
 * listener that opens the script dialog on double-click. EditScriptsDialog wraps a ScriptPanel,
 * which builds one Editor per script in a tab sheet and offers menus that insert variable names.
 * Before the dialog saves through the service, ScriptPanel copies the editors' text back into the
 * filter. The cancel button and its Escape shortcut registration live in fields on the outer
 * panel, so every Editor can remove and restore that shortcut, and each newly opened dialog
 * replaces them.
 */
package com.norsator.symmetric.console.ui.screen.configure;

import com.norsator.symmetric.console.ui.common.AbstractEditPanel;
import com.norsator.symmetric.console.ui.common.AbstractScriptEditor;
import com.norsator.symmetric.console.ui.common.BshSuggester;
import com.norsator.symmetric.console.ui.common.ITitled;
import com.norsator.symmetric.console.ui.common.IUIController;
import com.norsator.symmetric.console.ui.common.UiUtils;
import com.norsator.symmetric.console.ui.form.AbstractForm;
import com.norsator.symmetric.console.ui.form.LoadFilterForm;
import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.Key;
import com.vaadin.flow.component.KeyModifier;
import com.vaadin.flow.component.ShortcutRegistration;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.confirmdialog.ConfirmDialog;
import com.vaadin.flow.component.contextmenu.MenuItem;
import com.vaadin.flow.component.dialog.Dialog;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.grid.ItemClickEvent;
import com.vaadin.flow.component.menubar.MenuBar;
import com.vaadin.flow.component.orderedlayout.FlexLayout;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.page.Page;
import com.vaadin.flow.component.tabs.Tabs;
import com.vaadin.flow.component.tabs.TabsVariant;
import com.vaadin.flow.server.Command;

import java.io.Serializable;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.norsator.db.model.Table;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.io.data.CsvData;
import org.norsator.symmetric.io.data.DataContext;
import org.norsator.symmetric.io.data.writer.IDatabaseWriterErrorHandler;
import org.norsator.symmetric.io.data.writer.IDatabaseWriterFilter;
import org.norsator.symmetric.load.JavaDatabaseWriterFilter;
import org.norsator.symmetric.model.LoadFilter;
import org.norsator.symmetric.service.ILoadFilterService;
import org.norsator.symmetric.service.impl.LoadFilterService;
import org.norsator.vaadin.ui.common.CommonUiUtils;
import org.norsator.vaadin.ui.common.TabSheet;
import org.slf4j.Logger;

/**
 * A panel that displays a list of load filters, providing the ability to create
 * new ones, delete existing ones, and update existing ones.
 */
public class LoadFilterEditPanel extends AbstractEditPanel<LoadFilterService.LoadFilterNodeGroupLink> implements ITitled {

    private static final long serialVersionUID = 1L;
    /**
     * Created in addButtonsMiddle; itemSelected and noItemsSelected toggle it afterwards.
     */
    Button editScriptsButton;
    /**
     * Set to this panel in addButtonsMiddle; both click listeners pass it to EditScriptsDialog so
     * that a successful save can refresh this grid.
     */
    LoadFilterEditPanel loadFilterPanel;

    /**
     * Assigned by each EditScriptsDialog; Editor's shortcut toggler registers Escape on this
     * button again after removing it.
     */
    Button dialogCancelButton;
    /**
     * Escape shortcut of the current dialog's cancel button, or null while an Editor has removed
     * it.
     */
    ShortcutRegistration dialogCancelShortcutRegistration;

    /**
     * Guards init so the item click listener is swapped only once, even if init runs again.
     */
    boolean firstInit = true;

    public LoadFilterEditPanel(final IUIController controller) {
        super("Dynamic actions taken during the data load can be configured here."
                + "  Bean shell scripts can be provided to take specific actions when events come through the data loader.",
                controller);
    }

    @Override
    public void init() {
        // The superclass setup runs before the swap below, which uses the grid and the listener
        // registration it leaves behind.
        super.init();
        if (firstInit) {
            // replace the default item click listener
            itemClickListenerRegistration.remove();
            // Selection is reset to just the clicked row, so a click always leaves one selected
            // row. A double-click opens the script dialog for that row. Opening needs only read
            // privilege, because the dialog's Save button separately requires write privilege.
            defaultItemClickListener = (ComponentEventListener<ItemClickEvent<LoadFilterService.LoadFilterNodeGroupLink>> & Serializable) event -> {
                grid.deselectAll();
                grid.select(event.getItem());
                // Double-click opens the script editor
                if (event.getClickCount() == 2 && event.getItem() != null
                        && controller.getConsoleUser().hasPrivilegeRead("Edit Script Filters")) {
                    new EditScriptsDialog(event.getItem(),loadFilterPanel).open();
                } 
            };
            grid.addItemClickListener(defaultItemClickListener);
            firstInit = false;
        }
    }

    @Override
    public String getTitleKey() {
        return "Load Filters";
    }

    @Override
    public String getEditTitle() {
        return "Edit '%s' Load Filter";
    }

    @Override
    public String getNewTitle() {
        return "New Load Filter";
    }

    @Override
    protected AbstractForm<LoadFilterService.LoadFilterNodeGroupLink> createForm(boolean newItemFlag, boolean deleteFlag) {
        // The form receives the whole current selection along with the new and delete flags.
        return new LoadFilterForm(controller, grid.getSelectedItems(), newItemFlag, deleteFlag);
    }

    @Override
    protected String getId(LoadFilterService.LoadFilterNodeGroupLink item) {
        // The filter id serves as the row identity for the base panel.
        return item.getLoadFilterId();
    }

    @Override
    protected void itemSelected() {
        // Edit Scripts is enabled only when exactly one row is selected and the user has write
        // privilege; zero rows or several rows disable it.
        if (grid.getSelectedItems().size() == 1) {
            if (editScriptsButton != null) {
                if (controller.getConsoleUser().hasPrivilegeWrite("Edit Script Filters")) {
                    editScriptsButton.setEnabled(true);
                } else {
                    editScriptsButton.setEnabled(false);
                }
            }
        } else {
            editScriptsButton.setEnabled(false);
        }
        // A button disabled for lack of write privilege gets the role tooltip; otherwise it is cleared.
        if (!editScriptsButton.isEnabled() && !controller.getConsoleUser().hasPrivilegeWrite("Edit Script Filters")) {
            editScriptsButton.getElement().setAttribute("title", String.format("Your role '%s' does not have "
                    + "the privileges needed for this action.", controller.getConsoleUser().getRole()));
        } else {
            editScriptsButton.getElement().removeAttribute("title");
        }
    }

    @Override
    protected void noItemsSelected() {
        // The null check covers calls made before addButtonsMiddle has created the button.
        if (editScriptsButton != null) {
            editScriptsButton.setEnabled(false);
        }
    }

    @Override
    protected void addButtonsMiddle(FlexLayout buttonLayout) {

        editScriptsButton = new Button(message("Edit Scripts"));
        editScriptsButton.getStyle().set("margin", "4px");
        // Captured here so the click listener below and the double-click listener in init can hand
        // the panel to the dialog.
        loadFilterPanel = this;
        editScriptsButton.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) event -> {
            // With several rows selected, the dialog opens for the first item the selection set
            // yields.
            if (!grid.getSelectedItems().isEmpty()) {
                new EditScriptsDialog(grid.getSelectedItems().iterator().next(),loadFilterPanel).open();
            }
        });
        // The initial state follows read privilege, and without it the button also gets the role
        // tooltip. The stricter write check is applied later in itemSelected.
        if (controller.getConsoleUser().hasPrivilegeRead("Edit Script Filters")) {
            editScriptsButton.setEnabled(true);
        } else {
            editScriptsButton.setEnabled(false);
            editScriptsButton.getElement().setAttribute("title", String.format("Your role '%s' does not have "
                    + "the privileges needed for this action.", controller.getConsoleUser().getRole()));
        }
        // The button is placed in the layout only for users with read privilege.
        if (controller.getConsoleUser().hasPrivilegeRead("Edit Script Filters")) {
            buttonLayout.add(editScriptsButton);
        }

        // Starts disabled until a row is selected.
        noItemsSelected();
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    @Override
    protected void initGrid() {
        // Built from the bean class, so the grid creates a column per property and columns are
        // looked up by property name, as hideColumns and getVisibleGridColumns do.
        grid = new Grid(LoadFilterService.LoadFilterNodeGroupLink.class);
    }

    @Override
    protected void fillGrid(Grid<LoadFilterService.LoadFilterNodeGroupLink> grid) {
        ILoadFilterService loadFilterService = controller.getSymmetricEngine().getLoadFilterService();
        if (itemList != null) {
            // Empties the previous result so the search branch refills it from scratch.
            itemList.clear();
        }
        // A non-blank search keeps only filters whose id is not filtered out by
        // CommonUiUtils.isFilteredOut; a blank search shows the service's full list.
        String searchValue = searchField.getValue();
        if (!StringUtils.isBlank(searchValue)) {
            List<LoadFilterService.LoadFilterNodeGroupLink> allLoadFilters = loadFilterService.getLoadFilterNodeGroupLinks();
            for (LoadFilterService.LoadFilterNodeGroupLink loadFilter : allLoadFilters) {
                if (!CommonUiUtils.isFilteredOut(loadFilter.getLoadFilterId(), searchValue)) {
                    this.itemList.add(loadFilter);
                }
            }
        } else {
            // The blank-search path takes the service's list as itemList directly instead of
            // copying rows into it.
            itemList = loadFilterService.getLoadFilterNodeGroupLinks();
        }
        // The final list, filtered or not, goes to the grid through updateItems.
        updateItems(itemList);
    }

    @Override
    protected boolean isDeleteEnabled(StringBuilder tooltip) {
        // Delete needs at least one selected row and write privilege. The tooltip explains only
        // the privilege case; an empty selection returns false with no text.
        if (!grid.getSelectedItems().isEmpty()) {
            if (controller.getConsoleUser().hasPrivilegeWrite("Create/Edit/Delete Load Filters")) {
                return true;
            } else {
                tooltip.append(String.format("Your role '%s' does not have "
                        + "the privileges needed for this action.", controller.getConsoleUser().getRole()));
                return false;
            }
        } else {
            return false;
        }
    }

    @Override
    protected boolean isNewEnabled(StringBuilder tooltip) {
        // New and edit share the same write check. A missing role is shown as 'unknown' in the
        // tooltip.
        if (controller.getConsoleUser().hasPrivilegeWrite("Create/Edit/Delete Load Filters")) {
            return true;
        } else {
            String consoleRoleId = "unknown";
            if (controller.getConsoleUser().getRole()!=null) {
                consoleRoleId = controller.getConsoleUser().getRole();
            }
            tooltip.append(String.format("Your role '%s' does not have "
                    + "the privileges needed for this action.", consoleRoleId));
            return false;
        }
    }

    @Override
    protected boolean isEditEnabled(StringBuilder tooltip) {
        // Same check and 'unknown' role fallback as isNewEnabled.
        if (controller.getConsoleUser().hasPrivilegeWrite("Create/Edit/Delete Load Filters")) {
            return true;
        } else {
            String consoleRoleId = "unknown";
            if (controller.getConsoleUser().getRole()!=null) {
                consoleRoleId = controller.getConsoleUser().getRole();
            }
            tooltip.append(String.format("Your role '%s' does not have "
                    + "the privileges needed for this action.", consoleRoleId));
            return false;
        }
    }

    @Override
    protected boolean gridCanBeModified() {
        // Read access to either load filter maintenance or script editing is enough; both checks
        // use read privilege, not write.
        return controller.getConsoleUser().hasPrivilegeRead("Create/Edit/Delete Load Filters") 
                || controller.getConsoleUser().hasPrivilegeRead("Edit Script Filters");
    }

    @Override
    protected String getKeyColumn() {
        // Must name a bean property of LoadFilterNodeGroupLink, because grid columns are keyed by
        // property.
        return "loadFilterId";
    }

    @Override
    protected String[] getFilterColumns() {
        // Only the filter id is searched, which matches the check fillGrid applies.
        String[] columns = { "loadFilterId" };
        return columns;
    }

    @Override
    protected Map<String, String> getVisibleGridColumns() {
        // LinkedHashMap keeps insertion order, so the grid shows these columns in the order put
        // here, each with a translated header.
        Map<String, String> columns = new LinkedHashMap<String, String>();
        columns.put("loadFilterId", controller.getMessage("Filter Id"));
        columns.put("nodeGroupLink", controller.getMessage("Group Link"));
        columns.put("loadFilterType", controller.getMessage("Type"));
        columns.put("targetCatalogName", controller.getMessage("Target Catalog"));
        columns.put("targetSchemaName", controller.getMessage("Target Schema"));
        columns.put("targetTableName", controller.getMessage("Target Table"));
        columns.put("loadFilterOrder", controller.getMessage("Filter Order"));
        columns.put("failOnError", controller.getMessage("Fail On Error"));
        columns.put("events", controller.getMessage("Events"));

        return columns;
    }

    @Override
    protected void hideColumns() {
        // These audit properties get columns from the bean-based grid but are hidden.
        // getColumnByKey needs each key to exist as a property.
        grid.getColumnByKey("lastUpdateTime").setVisible(false);
        grid.getColumnByKey("lastUpdateBy").setVisible(false);
        grid.getColumnByKey("createTime").setVisible(false);
    }

    @Override
    public String getDocAnchor() {
        return "/doc/html/user-guide.html#_load_filters";
    }


    // Dialog for editing the scripts of a load filter
    class EditScriptsDialog extends Dialog {
        private static final long serialVersionUID = 1L;

        /**
         * Holds the editors and the filter they edit; save writes through its loadFilter.
         */
        private final ScriptPanel scriptPanel;
        /**
         * The panel that is refreshed after a successful save.
         */
        private final LoadFilterEditPanel loadFilterPanel;
        private VerticalLayout innerContent;
        /**
         * Set once in the constructor and never updated, so after a failed save it still reflects
         * the text that was loaded.
         */
        private String originalScripts;
        
        public EditScriptsDialog(LoadFilterService.LoadFilterNodeGroupLink loadFilter, LoadFilterEditPanel panel) {
            // The ScriptPanel is built first, and its editors are filled from the same filter that
            // the snapshot below reads.
            scriptPanel = new ScriptPanel(loadFilter);
            this.loadFilterPanel = panel;
            // Snapshot of all six scripts as one string, in the editors' order, each prefixed with
            // its length. close(false) compares it against the editors' values joined the same way
            // to decide whether to ask before discarding changes.
            originalScripts = joinScripts(loadFilter.getBeforeWriteScript(), loadFilter.getAfterWriteScript(),
                loadFilter.getBatchCompleteScript(), loadFilter.getBatchCommitScript(), loadFilter.getBatchRollbackScript(),
                loadFilter.getHandleErrorScript());

            setModal(true);
            setResizable(true);
            // Clicks outside the dialog do not close it, so a stray click cannot discard edits.
            setCloseOnOutsideClick(false);


            // The size comes from the browser body: 200 px narrower and 100 px shorter, so a
            // 1600x900 body gives a 1400x800 px dialog. The callback sets the size once the client
            // details are available.
            UI.getCurrent().getPage().retrieveExtendedClientDetails((Page.ExtendedClientDetailsReceiver & Serializable)details ->
            {
                setWidth((details.getBodyClientWidth() - 200) + "px");
                setHeight((details.getBodyClientHeight() - 100) + "px");
            });
            
            
            // Ctrl+M toggles between filling the window and the body-relative size above. Only a
            // width string of exactly "100%" counts as maximized. bindLifecycleTo keeps the
            // shortcut active only while this dialog is attached.
            UI.getCurrent().addShortcutListener((Command & Serializable) () -> {
                if (!"100%".equals(this.getWidth())) {
                    this.setWidth("100%");
                    this.setHeight("100%");
                } else {
                    UI.getCurrent().getPage().retrieveExtendedClientDetails((Page.ExtendedClientDetailsReceiver & Serializable)details ->
                    {
                        setWidth((details.getBodyClientWidth() - 200) + "px");
                        setHeight((details.getBodyClientHeight() - 100) + "px");
                    });
                }
            }, Key.KEY_M, KeyModifier.CONTROL).bindLifecycleTo(this);
            
            
            // The outer layout has no padding and holds innerContent, which expands to take the
            // remaining height.
            VerticalLayout content = new VerticalLayout();
            content.setSizeFull();
            content.setPadding(false);
            add(content);

            
            setHeaderTitle(message("Scripts"));
            
            innerContent = new VerticalLayout();
            innerContent.setSpacing(true);
            innerContent.setWidthFull();
            innerContent.setClassName("dialog-content");
            content.addAndExpand(innerContent);
            
            // 250px is a starting height; expand lets the script panel grow into the dialog's free
            // space.
            scriptPanel.setHeight("250px");
            innerContent.add(scriptPanel);
            innerContent.expand(scriptPanel);

            // Validation checks only the editor of the selected tab.
            Button validateButton = new Button(controller.getMessage("Validate"));
            validateButton.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable)event -> {
                scriptPanel.validate();
            });

            
            Button saveButton = UiUtils.createPrimaryButton(controller.getMessage("Save"), false);
            // On success the change is logged as an event, the grid is reloaded, and the dialog
            // closes with force so the unsaved-changes check is skipped. On failure the dialog
            // stays open.
            saveButton.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable)event -> {
                if (save()) {
                    addEvent("Load Filter Modified", loadFilter.getLoadFilterId());
                    loadFilterPanel.onRefresh();
                    close(true);
                }
            });
            // Users with only read privilege can view and validate scripts but cannot save them.
            saveButton.setEnabled(controller.getConsoleUser().hasPrivilegeWrite("Edit Script Filters"));

            // The button and its Escape shortcut go into the outer panel's fields so that Editor's
            // toggler can remove the shortcut and later add it again on this button.
            dialogCancelButton = new Button(controller.getMessage("Cancel"));
            dialogCancelShortcutRegistration = dialogCancelButton.addClickShortcut(Key.ESCAPE);
            dialogCancelButton.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable)event -> {
                close(false);
            });


            // Footer order is Validate, Cancel, Save.
            getFooter().add(validateButton, dialogCancelButton, saveButton);

        
        }
        
        


        /**
         * Copies every editor into the filter and then saves it. An exception from either step is
         * logged and reported to the user, and returning false keeps the dialog open.
         */
        protected boolean save() {
            try {
                scriptPanel.updateModel();
                controller.getSymmetricEngine().getLoadFilterService().saveLoadFilter(scriptPanel.loadFilter);
                return true;
            } catch (Exception ex) {
                log.error(ex.getMessage(), ex);
                CommonUiUtils.notify(message("Failed to save.  Please check settings and try again."));
                return false;
            }
        }


        /**
         * Writes each script as its length, a colon and its text, so moving text from one script
         * to the next changes the result: "ab" and "" give "2:ab0:", while "a" and "b" give
         * "1:a1:b". String.valueOf turns a null script into the text "null", of length 4.
         */
        private String joinScripts(String... scripts) {
            StringBuilder joined = new StringBuilder();
            for (String script : scripts) {
                String text = String.valueOf(script);
                joined.append(text.length()).append(':').append(text);
            }
            return joined.toString();
        }

        @Override
        public void close() {
            close(false);
        }


        /**
         * Rebuilds the same length-prefixed string from the editors in getAllEditors order, which
         * must match the getter order used for originalScripts. With force set, or with unchanged
         * text, the dialog closes at once. Otherwise a confirmation asks first: Yes calls
         * close(true), and No leaves the dialog open.
         */
        public void close(boolean force) {
            String scripts = "";
            for (LoadFilterEditPanel.Editor editor : scriptPanel.getAllEditors()) {
                scripts += joinScripts(editor.getValue());
            }
            // Both strings are built by joinScripts and are never null here, so apart from force
            // this reduces to a plain text comparison.
            if (!force && ((originalScripts != null || scripts != null) && (originalScripts == null || !originalScripts.equals(scripts)))) {
                new ConfirmDialog(controller.getMessage("Close Editor?"), 
                        controller.getMessage("Changes will be lost.  Are you sure you want to close the script editor?"), 
                        controller.getMessage("Yes"), (ComponentEventListener<ConfirmDialog.ConfirmEvent> & Serializable)e -> close(true),
                        controller.getMessage("No"), (ComponentEventListener<ConfirmDialog.CancelEvent> & Serializable)e -> {}).open();
            } else {
                super.close();
            }
        }
    }

    /**
     * Tabbed editors for the six scripts of one load filter, with optional menus that insert
     * variable names at the cursor.
     */
    class ScriptPanel extends VerticalLayout {
        private static final long serialVersionUID = 1L;
        
        protected TabSheet tabs;
        /**
         * Editor of the selected tab, kept current by the tab change listener. The variable menus
         * insert into it and validate checks it.
         */
        protected LoadFilterEditPanel.Editor scriptEditor;
        /**
         * All six editors, in the same order as the tabs and as the snapshot in EditScriptsDialog.
         */
        protected List<LoadFilterEditPanel.Editor> allScriptEditors;
        
        protected LoadFilterService.LoadFilterNodeGroupLink loadFilter;
        /**
         * Null unless the target table was found.
         */
        protected MenuItem dataVariables;


        public ScriptPanel(LoadFilterService.LoadFilterNodeGroupLink loadFilter) {
            setSpacing(true);
            setSizeFull();
            
            getStyle().set("margin", "0");
            this.loadFilter = loadFilter;

        
            // Stays null for Java and SQL filters, which get no suggester.
            Map<String, Class<?>> builtInVariableMap = null;
            // Variable menus are built only for BeanShell filters.
            if (isBsh()) {
                HorizontalLayout menuLayout = new HorizontalLayout();
                MenuBar builtInVariableMenu = new MenuBar();
                MenuItem builtInVariables = builtInVariableMenu.addItem(controller.getMessage("Built-in Variables"));
                builtInVariables.add(UiUtils.getDropdownIcon());

                // Inserts the word before the first space of the menu label at the cursor, so a
                // label such as "context - DataContext" inserts "context". With text "ab" and the
                // cursor at 1, the result is "a" + variable + "b". An editor with null text
                // receives just the variable.
                ComponentEventListener<ClickEvent<MenuItem>> addVariable = (ComponentEventListener<ClickEvent<MenuItem>>& Serializable) event -> {
                    int insertIndex = scriptEditor.getCursorPosition();
                    String text = scriptEditor.getValue();
                    MenuItem item = event.getSource();
                    String variable = item.getText().substring(0, item.getText().indexOf(" "));
                    if (text != null) {
                        scriptEditor.setValue(text.substring(0, insertIndex) + variable
                                + text.substring(insertIndex));
                    } else {
                        scriptEditor.setValue(variable);
                    }
                };

                // Maps each label to the type of the variable it names; the same map feeds each
                // editor's BshSuggester below.
                builtInVariableMap = new HashMap<String, Class<?>>();
                builtInVariableMap.put(controller.getMessage("context - DataContext"), DataContext.class);
                builtInVariableMap.put(controller.getMessage("data - CsvData"), CsvData.class);
                builtInVariableMap.put(controller.getMessage("engine - ISymmetricEngine"), ISymmetricEngine.class);
                builtInVariableMap.put(controller.getMessage("error - Exception"), Exception.class);
                builtInVariableMap.put(controller.getMessage("log - Logger"), Logger.class);
                builtInVariableMap.put(controller.getMessage("table - Table"), Table.class);
                // HashMap order is arbitrary, so the labels are sorted before they become menu
                // items.
                List<String> variables = new ArrayList<String>(builtInVariableMap.keySet());
                Collections.sort(variables);

                for (String variable : variables) {
                    builtInVariables.getSubMenu().addItem(variable, addVariable);
                }
                menuLayout.add(builtInVariableMenu);

                MenuBar dataVariableMenu = new MenuBar();
                // The target table is looked up by the filter's catalog, schema and table names.
                // If none is found, no Data Variables menu is added.
                Table table = controller.getSymmetricEngine().getDatabasePlatform().getDdlReader().readTable(
                        loadFilter.getTargetCatalogName(), loadFilter.getTargetSchemaName(), loadFilter.getTargetTableName());
                if (table != null) {                    
                    
                    dataVariables = dataVariableMenu.addItem(controller.getMessage("Data Variables"));
                    dataVariables.add(UiUtils.getDropdownIcon());


                    // Each column appears twice, as itself and with an "old_" prefix. For columns
                    // ID and NAME, the menu lists ID, NAME, OLD_ID, OLD_NAME. Sorting happens
                    // before the names are upper-cased, so the order follows their original case.
                    String[] columnNames = table.getColumnNames();
                    String[] oldColumnNames = table.getColumnNames();
                    for (int i = 0; i < oldColumnNames.length; i++) {
                        oldColumnNames[i] = "old_" + oldColumnNames[i];
                    }
                    columnNames = ArrayUtils.addAll(columnNames, oldColumnNames);
                    Arrays.sort(columnNames);
                    
                    // Reassigned so that column items insert their full label. The built-in
                    // submenu already holds the earlier listener, which inserts only the first
                    // word.
                    addVariable = (ComponentEventListener<ClickEvent<MenuItem>> & Serializable)event -> {
                        int insertIndex = scriptEditor.getCursorPosition();
                        String text = scriptEditor.getValue();
                        MenuItem item = event.getSource();

                        if (text != null) {
                            scriptEditor.setValue(text.substring(0, insertIndex) + item.getText()
                                    + text.substring(insertIndex));
                        } else {
                            scriptEditor.setValue(item.getText());
                        }
                    };

                    for (String columnName : columnNames) {
                        // The menu text is upper-cased, and that text is what gets inserted.
                        dataVariables.getSubMenu().addItem(columnName.toUpperCase(), addVariable);
                    }
                    menuLayout.add(dataVariableMenu);
                }
                add(menuLayout);
            }

            tabs = new TabSheet();
            tabs.addThemeVariants(TabsVariant.LUMO_SMALL);
            tabs.setSizeFull();
            // Runs on every tab switch and points scriptEditor at the newly selected editor. The
            // captions are compared against the translated tab names.
            tabs.addSelectedTabChangeListener((ComponentEventListener<Tabs.SelectedChangeEvent> & Serializable) event -> {
                TabSheet.EnhancedTab selectedTab = tabs.getSelectedTab();
                scriptEditor = (LoadFilterEditPanel.Editor) tabs.getSelectedTab().getComponent();
                if (dataVariables != null) {
                    String caption = selectedTab.getName();
                    // Data variables are only available on the write script tabs
                    dataVariables.setEnabled(caption.equals(controller.getMessage("Before Write")) || caption.equals(controller.getMessage("After Write")));
                }
            });
            // Creation order fixes the tab order, and both updateModel and the dialog's snapshot
            // rely on it: before write, after write, batch complete, batch commit, batch rollback,
            // handle error.
            LoadFilterEditPanel.Editor beforeWriteScriptEditor = createScriptEditor(controller.getMessage("Before Write"));
            LoadFilterEditPanel.Editor afterWriteScriptEditor = createScriptEditor(controller.getMessage("After Write"));
            LoadFilterEditPanel.Editor batchCompleteScriptEditor = createScriptEditor(controller.getMessage("Batch Complete"));
            LoadFilterEditPanel.Editor batchCommitScriptEditor = createScriptEditor(controller.getMessage("Batch Commit"));
            LoadFilterEditPanel.Editor batchRollbackScriptEditor = createScriptEditor(controller.getMessage("Batch Rollback"));
            LoadFilterEditPanel.Editor handleErrorScriptEditor = createScriptEditor(controller.getMessage("Handle Error"));
            

            beforeWriteScriptEditor.setValue(loadFilter.getBeforeWriteScript());
            afterWriteScriptEditor.setValue(loadFilter.getAfterWriteScript());
            batchCompleteScriptEditor.setValue(loadFilter.getBatchCompleteScript());
            batchCommitScriptEditor.setValue(loadFilter.getBatchCommitScript());
            batchRollbackScriptEditor.setValue(loadFilter.getBatchRollbackScript());
            handleErrorScriptEditor.setValue(loadFilter.getHandleErrorScript());
            

            // Java filters replace the default interfaces with JavaLoadFilter and show its execute
            // signature in every editor.
            if (isJava()) {
                beforeWriteScriptEditor.setInterfaceClasses(JavaDatabaseWriterFilter.JavaLoadFilter.class);
                afterWriteScriptEditor.setInterfaceClasses(JavaDatabaseWriterFilter.JavaLoadFilter.class);
                batchCompleteScriptEditor.setInterfaceClasses(JavaDatabaseWriterFilter.JavaLoadFilter.class);
                batchCommitScriptEditor.setInterfaceClasses(JavaDatabaseWriterFilter.JavaLoadFilter.class);
                batchRollbackScriptEditor.setInterfaceClasses(JavaDatabaseWriterFilter.JavaLoadFilter.class);
                handleErrorScriptEditor.setInterfaceClasses(JavaDatabaseWriterFilter.JavaLoadFilter.class);
                // Takes the first public method named execute; if none exists, each editor gets
                // null, the same value createScriptEditor already set.
                Method execute = null;
                for (Method method : JavaDatabaseWriterFilter.JavaLoadFilter.class.getMethods()) {
                    // The editors show the signature of the execute method
                    if (method.getName().equals("execute")) {
                        execute = method;
                        break;
                    }
                }
                beforeWriteScriptEditor.setMethod(execute);
                afterWriteScriptEditor.setMethod(execute);
                batchCompleteScriptEditor.setMethod(execute);
                batchCommitScriptEditor.setMethod(execute);
                batchRollbackScriptEditor.setMethod(execute);
                handleErrorScriptEditor.setMethod(execute);
            
            } else if (isBsh()) {
                // Each BeanShell editor gets its own suggester over the built-in variable map.
                beforeWriteScriptEditor.getEditor().addValueChangeListener(new BshSuggester(beforeWriteScriptEditor.getEditor(), builtInVariableMap));
                afterWriteScriptEditor.getEditor().addValueChangeListener(new BshSuggester(afterWriteScriptEditor.getEditor(), builtInVariableMap));
                batchCompleteScriptEditor.getEditor().addValueChangeListener(new BshSuggester(batchCompleteScriptEditor.getEditor(), builtInVariableMap));
                batchCommitScriptEditor.getEditor().addValueChangeListener(new BshSuggester(batchCommitScriptEditor.getEditor(), builtInVariableMap));
                batchRollbackScriptEditor.getEditor().addValueChangeListener(new BshSuggester(batchRollbackScriptEditor.getEditor(), builtInVariableMap));
                handleErrorScriptEditor.getEditor().addValueChangeListener(new BshSuggester(handleErrorScriptEditor.getEditor(), builtInVariableMap));
                }
            // Same order as the tabs, which close(false) relies on when it rebuilds the comparison
            // string.
            allScriptEditors = new ArrayList<LoadFilterEditPanel.Editor>();
            allScriptEditors.add(beforeWriteScriptEditor);
            allScriptEditors.add(afterWriteScriptEditor);
            allScriptEditors.add(batchCompleteScriptEditor);
            allScriptEditors.add(batchCommitScriptEditor);
            allScriptEditors.add(batchRollbackScriptEditor);            
            allScriptEditors.add(handleErrorScriptEditor);
            
            addAndExpand(tabs);
            // Sets the current editor's text from the before write script; scriptEditor must
            // already have been set by the tab change listener at this point.
            scriptEditor.setValue(loadFilter.getBeforeWriteScript());
        }

        /**
         * The mode follows the filter type: JAVA, BSH, or SQL for any other type. The method is
         * cleared here, and Java filters set it afterwards.
         */
        protected LoadFilterEditPanel.Editor createScriptEditor(String caption) {
            LoadFilterEditPanel.Editor scriptEditor = new LoadFilterEditPanel.Editor();
            if (isJava()) {
                scriptEditor.setMode(AbstractScriptEditor.Mode.JAVA);
            } else if (isBsh()) {
                scriptEditor.setMode(AbstractScriptEditor.Mode.BSH);
            } else {
                scriptEditor.setMode(AbstractScriptEditor.Mode.SQL);
            }
            scriptEditor.setMethod(null);

            scriptEditor.setSizeFull();
            // The caption becomes the tab name that the tab change listener compares.
            tabs.add(scriptEditor, caption);
            return scriptEditor;
        }

        public LoadFilterEditPanel.Editor getEditor() {
            return scriptEditor;
        }

        /**
         * Returns the field's list itself.
         */
        public List<LoadFilterEditPanel.Editor> getAllEditors() {
            return allScriptEditors;
        }

        /**
         * Only the selected tab's editor is validated.
         */
        protected void validate() {
            scriptEditor.validate();
        }

        /**
         * Enum constants are compared with ==.
         */
        private final boolean isJava() {
            return this.loadFilter.getLoadFilterType() == LoadFilter.LoadFilterType.JAVA;
        }

        private final boolean isBsh() {
            return this.loadFilter.getLoadFilterType() == LoadFilter.LoadFilterType.BSH;
        }

        /**
         * Reads the editors back in tab order. The six setters must stay in the same order as the
         * createScriptEditor calls, or scripts land in the wrong fields. The values go into the
         * same loadFilter object this panel was built with.
         */
        protected void updateModel() {
            Iterator<Component> i = tabs.iterator();
            this.loadFilter.setBeforeWriteScript(((LoadFilterEditPanel.Editor) i.next()).getValue());
            this.loadFilter.setAfterWriteScript(((LoadFilterEditPanel.Editor) i.next()).getValue());
            this.loadFilter.setBatchCompleteScript(((LoadFilterEditPanel.Editor) i.next()).getValue());
            this.loadFilter.setBatchCommitScript(((LoadFilterEditPanel.Editor) i.next()).getValue());
            this.loadFilter.setBatchRollbackScript(((LoadFilterEditPanel.Editor) i.next()).getValue());
            this.loadFilter.setHandleErrorScript(((LoadFilterEditPanel.Editor) i.next()).getValue());

        }
    }

    /**
     * Script editor used for all six tabs. Its compile wraps the text in a JavaLoadFilter class,
     * and it manages the dialog's Escape shortcut.
     */
    class Editor extends AbstractScriptEditor {
        private static final long serialVersionUID = 1L;

        public Editor() {
            // Default interfaces for non-Java filters; ScriptPanel replaces them for Java filters.
            setInterfaceClasses(IDatabaseWriterFilter.class, IDatabaseWriterErrorHandler.class);
            // When the editor reports opened, the cancel button's Escape shortcut is removed so
            // Escape no longer triggers cancel. When it reports closed and the shortcut is gone,
            // Escape is registered again on the current cancel button. The null checks keep
            // repeated signals from removing or adding the shortcut twice.
            shortcutToggler = (opened) -> {
                if (opened && dialogCancelShortcutRegistration != null) {
                    dialogCancelShortcutRegistration.remove();
                    dialogCancelShortcutRegistration = null;
                } else if (!opened && dialogCancelShortcutRegistration == null) {
                    dialogCancelShortcutRegistration = dialogCancelButton.addClickShortcut(Key.ESCAPE);
                }     
            };
        }

        @Override
        protected void compile() throws Exception {
            // The editor text becomes the body of execute(DataContext, Table, CsvData, Exception)
            // in a class implementing JavaLoadFilter, compiled through the engine's extension
            // service. Seven lines precede the script, so it starts on line eight.
            controller.getSymmetricEngine().getExtensionService().getCompiledClass(
                    "import org.norsator.symmetric.load.*;\n"
                    + "import org.norsator.symmetric.io.data.*;\n"
                    + "import org.norsator.db.model.*;\n"
                    + "import java.util.*;\n"
                    + "public class JavaDatabaseWriterFilterExt"
                    + " implements JavaDatabaseWriterFilter.JavaLoadFilter { \n" + "    public boolean execute(DataContext context, Table table, CsvData data, Exception error) {\n\n"
                    + getValue() + "\n\n   }\n" + "}\n");
        }

        @Override
        protected int countHeaderLines() {
            // The count comes from JavaDatabaseWriterFilter rather than from the source built in
            // compile.
            return JavaDatabaseWriterFilter.countHeaderLines();
        }
    }

}
