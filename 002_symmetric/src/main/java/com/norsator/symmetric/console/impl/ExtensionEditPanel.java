/*
 * Shows the engine's extensions in a grid that can be filtered by ID, and lets users edit an
 * extension's script text in a modal dialog. Whether the new, edit and delete controls are enabled
 * depends on the console user's privileges, which the base class checks through the overridden
 * hooks. The dialog opens on a double-click or from the Edit Script button, and it wraps a layout
 * that holds the script editor. Saving copies the editor text into the Extension, persists it
 * through the extension service, refreshes this panel and closes the dialog. The fields
 * editButton, panel, cancelButton and cancelShortcut are set here and read by the inner classes.
 */
package com.norsator.symmetric.console.impl;

import com.norsator.symmetric.console.ui.common.AbstractCrudPanel;
import com.norsator.symmetric.console.ui.common.BuiltInVariableListener;
import com.norsator.symmetric.console.ui.common.ConfirmDialog;
import com.norsator.symmetric.console.ui.common.ConsoleController;
import com.norsator.symmetric.console.ui.common.ScreenPanel;
import com.norsator.symmetric.console.ui.common.ScriptEditorBase;
import com.norsator.symmetric.console.ui.common.UiUtils;
import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.Key;
import com.vaadin.flow.component.KeyModifier;
import com.vaadin.flow.component.ShortcutRegistration;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.contextmenu.MenuItem;
import com.vaadin.flow.component.dialog.Dialog;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.grid.ItemClickEvent;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.menubar.MenuBar;
import com.vaadin.flow.component.orderedlayout.FlexLayout;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.norsator.db.sql.ISqlTemplate;
import org.norsator.extension.IExtensionPoint;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.io.data.DataContext;
import org.norsator.symmetric.load.JavaDatabaseWriterFilter;
import org.norsator.symmetric.model.Extension;
import org.norsator.symmetric.service.IExtensionService;
import org.norsator.vaadin.ui.common.CommonUiUtils;
import org.norsator.vaadin.ui.common.Label;
import org.slf4j.Logger;

public class ExtensionEditPanel extends AbstractCrudPanel implements ScreenPanel {

    private static final long serialVersionUID = 1L;

    /**
     * Created in addButtonsMiddle and null until then, which is why the selection hooks check it
     * for null.
     */
    Button editButton;

    /**
     * Set to this in addButtonsMiddle and handed to each EditScriptsDialog, so that a successful
     * save can call onRefresh on this panel.
     */
    ExtensionEditPanel panel;

    /**
     * Holds the Cancel button of the most recently built edit dialog; the script editor's shortcut
     * toggler rebinds Escape to it.
     */
    Button cancelButton;

    /**
     * The Escape binding on cancelButton, or null while the toggler has removed it; both the
     * dialog and the editor toggler write it.
     */
    ShortcutRegistration cancelShortcut;

    public ExtensionEditPanel(ConsoleController controller) {
        super("Extensions are custom code written to a plug-in interface, " +
                "which allows them to run inside the engine and change its default behavior.", controller);

        // Removes the item-click listener the base class registered, so a click is not handled by
        // both listeners.
        this.itemClickListenerRegistration.remove();
        //replace the default with a new one that will open the edit dialog as well.
        this.defaultItemClickListener = (ItemClickEvent<Extension> event) -> {
                // Clearing the selection before selecting the clicked row leaves exactly that row
                // selected.
                grid.deselectAll();
                grid.select(event.getItem());
                // A single click only selects the row. A click count of 2 also opens the script
                // dialog, but only for users with write privilege on "Edit Script Extensions".
                if (event.getClickCount() == 2 && event.getItem() != null) {
                    if (controller.getConsoleUser().hasPrivilegeWrite("Edit Script Extensions")) {
                        new EditScriptsDialog((Extension)event.getItem(), panel).open();
                    }
                }
        };
        this.grid.addItemClickListener(defaultItemClickListener);

    }

    @Override
    public String getTitleKey() {
        return "Extensions";
    }
    
    @Override
    public String getEditTitle() {
        return "Edit '%s' Extension";
    }

    @Override
    public String getNewTitle() {
        return "New Extension";
    }

    protected String toExtensionId(Extension t) {
        return t.getExtensionId();
    }

    @Override
    protected AbstractEditForm<Extension> createForm(boolean newItemFlag) {
        // The form receives the current grid selection, and the flag tells it whether to create an
        // extension or edit the selected one.
        return new ExtensionEditForm(controller, grid.getSelectedItems(), newItemFlag);
    }

    @Override
    protected void itemSelected() {
        // The button is enabled only when a row is selected and the user has write privilege. For
        // example, a read-only role with one row selected gets a disabled button.
        if (editButton != null) {
            if (!grid.getSelectedItems().isEmpty()) {
                if (controller.getConsoleUser().hasPrivilegeWrite("Edit Script Extensions")) {
                    editButton.setEnabled(true);
                } else {
                    editButton.setEnabled(false);
                }
            } else {
                editButton.setEnabled(false);
            }
        }
        // The role tooltip is set whenever the button ends up disabled, including when nothing is
        // selected.
        if (!editButton.isEnabled()) {
            editButton.getElement().setAttribute("title", String.format("Your role '%s' does not have the privileges needed for this action.", controller.getConsoleUser().getRole()));
        }
    }

    @Override
    protected void noItemsSelected() {
        if (editButton != null) {
            editButton.setEnabled(false);
        }
    }

    @Override
    protected void addButtonsMiddle(FlexLayout buttonLayout) {
        editButton = new Button(message("Edit Script"));
        editButton.getStyle().set("margin", "4px");

        // Stored so the lambdas and dialogs below can reach this panel through the field.
        panel = this;
        editButton.addClickListener(clickEvent -> {
            // Opens the dialog for the first item the selection set yields; with nothing selected
            // the click does nothing.
            if (!grid.getSelectedItems().isEmpty()) {
                new EditScriptsDialog((Extension)grid.getSelectedItems().iterator().next(), panel).open();
            }
        });
        
        // This initial state is only temporary, because noItemsSelected at the end disables the
        // button until a row is selected.
        if (controller.getConsoleUser().hasPrivilegeWrite("Edit Script Extensions")) {
            editButton.setEnabled(true);
        } else {
            editButton.setEnabled(false);
            editButton.getElement().setAttribute("title", String.format("Your role '%s' does not have the privileges needed for this action.", controller.getConsoleUser().getRole()));
        }
        
        // Without read privilege the button is still created and wired, but it is never added to
        // the layout.
        if (controller.getConsoleUser().hasPrivilegeRead("Edit Script Extensions")) {
            buttonLayout.add(editButton);
        }
        noItemsSelected();
    }

    @Override
    protected void initGrid() {
        // Building the grid from the Extension class creates a column for each bean property;
        // getVisibleGridColumns and hideColumns decide which columns show.
        grid = new Grid<Extension>(Extension.class);
    }

    @Override
    protected void fillGrid(Grid grid) {
        IExtensionService extensionService = controller.getSymmetricEngine().getExtensionService();
        // Empties the list left from the previous fill before the matches are added back.
        if (itemList != null) {
            itemList.clear();
        }

        // Matching is a case-insensitive substring test on the extension ID. For example, the
        // search "AUDIT" matches the ID "myAuditFilter", because both sides are lowercased.
        if (!StringUtils.isBlank(searchField.getValue())) {
            List<Extension> allExtensions = extensionService.getExtensions();
            for(Extension extension : allExtensions) {
                if (extension.getExtensionId().toLowerCase().contains(searchField.getValue().toLowerCase())) {
                    itemList.add(extension);
                }
            }
        }
        else {
            // With a blank search, the list the service returns becomes itemList itself.
            itemList = extensionService.getExtensions();
        }

        grid.setItems(itemList);
    }

    @Override
    protected boolean isDeleteEnabled(StringBuilder tooltip) {
        // Delete requires a selected row and write privilege on "Create/Edit/Delete Extensions".
        // With no selection it returns false and adds no tooltip.
        if (!grid.getSelectedItems().isEmpty()) {
            if (controller.getConsoleUser().hasPrivilegeWrite("Create/Edit/Delete Extensions")) {
                return true;
            } else { 
                tooltip.append(String.format("Your role '%s' does not have the privileges needed for this action.", controller.getConsoleUser().getRole()));
                return false;
            }
        } else {
            return false;
        }
    }

    @Override
    protected boolean isNewEnabled(StringBuilder tooltip) {
        // New depends only on privilege, not on selection; a null role appears as 'unknown' in the
        // tooltip.
        if (controller.getConsoleUser().hasPrivilegeWrite("Create/Edit/Delete Extensions")) {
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
        // Uses the same privilege test as isNewEnabled and does not look at the selection.
        if (controller.getConsoleUser().hasPrivilegeWrite("Create/Edit/Delete Extensions")) {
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
    protected boolean gridCanBeModified() {
        // True if the user can read either privilege; the same result enables the dialog's Save
        // button.
        return controller.getConsoleUser().hasPrivilegeRead("Create/Edit/Delete Extensions") || controller.getConsoleUser().hasPrivilegeRead("Edit Script Extensions");
    }

    @Override
    protected String getKeyColumn() {
        return "extensionId";
    }

    @Override
    protected String[] getFilterColumns() {
        String[] columns = {"extensionId"};
        return columns;
    }

    @Override
    protected Map<String, String> getVisibleGridColumns() {
        Map<String, String> columns = new LinkedHashMap<>();
        columns.put("extensionId", controller.getMessage("Extension ID"));
        columns.put("nodeGroupId", controller.getMessage("Node Group"));
        columns.put("extensionType", controller.getMessage("Type"));
        columns.put("interfaceName", controller.getMessage("Interface Name"));
        columns.put("enabled", controller.getMessage("Enabled"));
        columns.put("extensionOrder", controller.getMessage("Order"));

        return columns;
    }

    @Override
    protected void hideColumns() {
        // These columns come from Extension bean properties created by the class-based grid and
        // are hidden here; the visible set is chosen in getVisibleGridColumns.
        grid.getColumnByKey("lastUpdateTime").setVisible(false);
        grid.getColumnByKey("lastUpdateBy").setVisible(false);
        // by default the create time is hidden
        grid.getColumnByKey("createTime").setVisible(false);
    }

    @Override
    public String getDocAnchor() {
        return "/doc/html/user-guide.html#_extensions";
    }

    @Override
    protected String getId(Object o) {
        // The object must be an Extension, or the cast throws ClassCastException.
        return toExtensionId((Extension)o);
    }

    /**
     * A script editor limited to the IExtensionPoint interface, which compiles its text through
     * the engine's extension service.
     */
    class ExtensionScriptEditor extends ScriptEditorBase {

        private static final long serialVersionUID = 1L;

        public ExtensionScriptEditor() {
            super();
            setInterfaceClasses(IExtensionPoint.class);

            // While the toggler reports opened, Escape is unbound from cancelButton; once it
            // reports closed, Escape is bound again. The null checks make repeated calls with the
            // same state do nothing, so Escape is never bound twice.
            shortcutToggler = opened -> {
                            if (opened && cancelShortcut != null) {
                                cancelShortcut.remove();
                                cancelShortcut = null;
                            }
                            else if (!opened && cancelShortcut == null) {
                                cancelShortcut = cancelButton.addClickShortcut(Key.ESCAPE);
                            }
                        };
        }

        @Override
        protected void compile() throws Exception {
            // Passes the current editor text to getCompiledClass, and any exception it throws goes
            // to the caller.
            controller.getSymmetricEngine().getExtensionService().
                getCompiledClass(getValue());
        }

        @Override
        protected int countHeaderLines() {
            return 0;
        }
    }

    /**
     * Holds one extension's script editor and moves text between the editor and that Extension
     * object.
     */
    class ExtensionEditLayout extends VerticalLayout {

        private static final long serialVersionUID = 1L;

        protected ExtensionScriptEditor scriptEditor;

        protected Extension extension;

        public ExtensionEditLayout(Extension extension) {
            super();

            setSpacing(true);
            setSizeFull();

            getStyle().set("margin", "0");

            // Keeps the same Extension instance, so saveScriptText changes the object that save
            // later persists.
            this.extension = extension;

            scriptEditor = new ExtensionScriptEditor();
            // The JAVA type gets Java highlighting; every other extension type is edited in BSH
            // mode.
            if (isJavaType()) {
                scriptEditor.setMode(ScriptEditorBase.ScriptMode.JAVA);
            } else {
                scriptEditor.setMode(ScriptEditorBase.ScriptMode.BSH);
            }
            scriptEditor.setSizeFull();
            addAndExpand(scriptEditor);

            scriptEditor.setValue(extension.getExtensionText());
            scriptEditor.setMethod(null);
        }

        public ExtensionScriptEditor getScriptEditor() {
            return scriptEditor;
        }

        /**
         * Scans the public methods of JavaDatabaseWriterFilter in the order getMethods returns
         * them and returns the first whose name matches, or null. With overloads, which overload
         * is returned depends on that unspecified order.
         */
        protected Method findMethod(String methodName) {
            Method[] methods = JavaDatabaseWriterFilter.class.getMethods();
            for (Method method : methods) {
                if (method.getName().equals(methodName)) {
                    return method;
                }
            }
            return null;
        }

        protected void validateScript() {
            scriptEditor.validate();
        }

        final private boolean isJavaType() {
            // Calls equals on the extension's type, so that type must be non-null.
            return extension.getExtensionType().equals(Extension.EXTENSION_TYPE_JAVA);
        }

        protected void saveScriptText() {
            // Only copies the editor text into the Extension; persisting it is left to save.
            extension.setExtensionText(scriptEditor.getValue());
        }
    }

    /**
     * A modal editor for one extension's script, with a built-in variable menu and Validate,
     * Cancel and Save buttons.
     */
    class EditScriptsDialog extends Dialog {

        private static final long serialVersionUID = 1L;

        private final ExtensionEditLayout layout;

        private final ExtensionEditPanel panel;

        private VerticalLayout bodyLayout;

        /**
         * A snapshot of the text at open time, which closeWithConfirm compares with the editor to
         * detect unsaved changes.
         */
        private final String originalScript;

        /**
         * The Ctrl-M listener is registered on the UI, not on the dialog, so closeWithConfirm
         * removes it when the dialog closes.
         */
        private ShortcutRegistration sizeShortcut;

        public EditScriptsDialog(Extension extension, ExtensionEditPanel panel) {
            super();

            layout = new ExtensionEditLayout(extension);
            this.panel = panel;
            this.originalScript = extension.getExtensionText();

            setModal(true);
            setResizable(true);
            setCloseOnOutsideClick(false); //don't close when user clicks outside the window. User should use the close / cancel button on the bottom.
            // Sizes the dialog from the browser window once the client details arrive. For
            // example, a 1400 by 900 window gives a 1200px by 800px dialog.
            UI.getCurrent().getPage().retrieveExtendedClientDetails(
                    details -> {
                        setWidth((details.getWindowInnerWidth()-200) + "px");
                        setHeight((details.getWindowInnerHeight()-100) + "px");
                    });

            //Add keyboard shortcut CTRL-M minimize / maximize window
            sizeShortcut = UI.getCurrent().addShortcutListener(
                    () -> {
                        // Ctrl-M toggles between full size and the window-based size, using the
                        // width "100%" to tell which state the dialog is in.
                        if (!"100%".equals(getWidth())) {
                            setWidth("100%");
                            setHeight("100%");
                        } else {
                            UI.getCurrent().getPage().retrieveExtendedClientDetails(
                                    details -> {
                                        setWidth((details.getWindowInnerWidth()-200) + "px");
                                        setHeight((details.getWindowInnerHeight()-100) + "px");
                                    });
                        }
                    } ,
                    Key.KEY_M, KeyModifier.CONTROL);


            VerticalLayout content = new VerticalLayout();
            content.setSizeFull();
            content.setPadding(false);
            add(content);

            Label header = new Label("[" + extension.getExtensionId() + "] " + "Extension Code" + "<hr>");
            header.setWidthFull();
            header.getStyle().set("margin", null);
            content.add(header);

            bodyLayout = new VerticalLayout();
            bodyLayout.setSpacing(true);
            bodyLayout.setWidthFull();
            bodyLayout.setClassName("dialog-content");
            content.addAndExpand(bodyLayout);

            MenuBar builtInVariableMenu = new MenuBar();
            MenuItem builtInVariables = builtInVariableMenu.addItem(controller.getMessage("Built-in Variables"));
            builtInVariables.add(UiUtils.getDropdownIcon());

            // Menu labels have the form "name - Type". The text before the first space (for
            // "context - DataContext" that is "context") replaces the editor's current selection.
            ComponentEventListener<ClickEvent<MenuItem>> addVariable = event -> {
                String variable = event.getSource().getText().substring(0,event.getSource().getText().indexOf(" "));
                layout.getScriptEditor().getEditor().replaceTextAtCurrentSelection(variable);
            };

            // Maps each menu label to its type and is shared by the menu and
            // BuiltInVariableListener.
            Map<String, Class<?>> builtInVariableMap = new HashMap<>();
            builtInVariableMap.put(controller.getMessage("context - DataContext"), DataContext.class);
            builtInVariableMap.put(controller.getMessage("engine - ISymmetricEngine"), ISymmetricEngine.class);
            builtInVariableMap.put(controller.getMessage("log - Logger"), Logger.class);
            builtInVariableMap.put(controller.getMessage("sqlTemplate - ISqlTemplate"), ISqlTemplate.class);

            // Sorting the keys puts the menu in alphabetical order instead of hash order.
            List<String> variables = new ArrayList<>(builtInVariableMap.keySet());
            Collections.sort(variables);
            for (String variable : variables) {
                builtInVariables.getSubMenu().addItem(variable, addVariable);
            }
            bodyLayout.add(builtInVariableMenu);

            layout.getScriptEditor().getEditor().addValueChangeListener(new BuiltInVariableListener(layout.getScriptEditor().getEditor(), builtInVariableMap));
            // The 200px height is only a starting value, because expand then stretches the layout
            // over the remaining body space.
            layout.setHeight("200px");
            bodyLayout.add(layout);
            bodyLayout.expand(layout);

            HorizontalLayout buttonLayout = new HorizontalLayout();
            buttonLayout.setWidthFull();
            buttonLayout.setSpacing(true);

            Button validateButton = new Button(controller.getMessage("Validate"));
            validateButton.addClickListener(clickEvent -> {
                layout.validateScript();
            });

            Button saveButton = UiUtils.createPrimaryButton(controller.getMessage("Save"), false);
            saveButton.addClickListener(clickEvent -> {
                    // After a successful save, the event is recorded, the grid is reloaded, and
                    // the dialog is force-closed so no unsaved-changes prompt appears.
                    if (save()) {
                        addEvent("Extension Modified", extension.getExtensionId());
                        panel.onRefresh();
                        closeWithConfirm(true);
                    }
            });
            saveButton.setEnabled(gridCanBeModified());

            // Overwrites the panel-level fields, so the editor toggler always works on the newest
            // dialog's Cancel button.
            cancelButton = new Button(controller.getMessage("Cancel"));
            cancelShortcut = cancelButton.addClickShortcut(Key.ESCAPE);
            cancelButton.addClickListener(clickEvent -> {
                close();
            });

            // The expanding empty span pushes the buttons to the right edge.
            buttonLayout.addAndExpand(new Span());
            buttonLayout.add(validateButton, cancelButton, saveButton);

            bodyLayout.add(buttonLayout);
        }

        /**
         * Returns false when any exception occurs, after logging it and notifying the user; the
         * dialog then stays open with the edited text.
         */
        protected boolean save() {
            try {
                layout.saveScriptText();
                controller.getSymmetricEngine().getExtensionService().saveExtension(layout.extension);
                return true;
            } catch (Exception ex) {
                log.error(ex.getMessage(), ex);
                CommonUiUtils.notify(message("Failed to save.  Please check settings and try again."));
                return false;
            }
        }

        @Override
        public void close() {
            // Cancel, Escape and any other close request go through the change check rather than
            // closing at once.
            closeWithConfirm(false);
        }

        public void closeWithConfirm(boolean force)
        {
            String script = layout.getScriptEditor().getValue();
            // The prompt appears unless the close is forced and the texts are equal, with two
            // nulls counted as equal. For example, original "a" and current "b" prompt, while null
            // and null close at once.
            if (!force && (originalScript != null || script != null) && (originalScript == null || !originalScript.equals(script))) {
                ConfirmDialog.show(UI.getCurrent(),
                        controller.getMessage("Close Editor?"),
                        controller.getMessage("Changes will be lost.  Are you sure you want to close the script editor?"),
                        controller.getMessage("Yes"),controller.getMessage("No"),
                        new ConfirmDialog.ConfirmCloseListener() {
                            private static final long serialVersionUID = 1L;

                            @Override
                            public void onClose(ConfirmDialog dialog) {
                                // Only a confirmed answer closes the dialog, by calling this
                                // method again with force true; answering No leaves the editor
                                // open.
                                if (dialog.isConfirmed())
                                {
                                    closeWithConfirm(true);
                                }
                            }
                        });
            }
            else
            {
                // Removes the UI-level Ctrl-M listener before closing so it does not outlive the
                // dialog.
                if (sizeShortcut != null) {
                    sizeShortcut.remove();
                    sizeShortcut = null;
                }
                super.close();
            }
        }
    }
}
