/*
 * Shows the engine's extensions in a searchable grid and opens a modal script editor for one
 * extension's code. Create, edit and delete depend on the "Create/Edit/Delete Extensions" write
 * privilege, while script editing depends on "Edit Script Extensions". A double click or the Edit
 * Script button builds an EditScriptsDialog, which holds a ScriptPanel, which holds an Editor.
 * Saving copies the editor text into the Extension, stores it through the extension service and
 * refreshes this panel. The dialog's cancel button and its Escape shortcut registration live in
 * fields of the outer panel, so the Editor can remove and re-add that shortcut.
 */
package com.norsator.symmetric.console.ui.screen.configure;

import com.norsator.symmetric.console.ui.common.AbstractEditPanel;
import com.norsator.symmetric.console.ui.common.AbstractScriptEditor;
import com.norsator.symmetric.console.ui.common.BshSuggester;
import com.norsator.symmetric.console.ui.common.ITitled;
import com.norsator.symmetric.console.ui.common.IUIController;
import com.norsator.symmetric.console.ui.common.UiUtils;
import com.norsator.symmetric.console.ui.form.AbstractForm;
import com.norsator.symmetric.console.ui.form.ExtensionForm;
import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.Key;
import com.vaadin.flow.component.KeyModifier;
import com.vaadin.flow.component.ShortcutRegistration;
import com.vaadin.flow.component.Shortcuts;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.confirmdialog.ConfirmDialog;
import com.vaadin.flow.component.contextmenu.MenuItem;
import com.vaadin.flow.component.dialog.Dialog;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.grid.ItemClickEvent;
import com.vaadin.flow.component.menubar.MenuBar;
import com.vaadin.flow.component.orderedlayout.FlexLayout;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.page.Page;
import com.vaadin.flow.server.Command;

import java.io.Serializable;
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
import org.slf4j.Logger;

public class ExtensionEditPanel extends AbstractEditPanel<Extension> implements ITitled {

    private static final long serialVersionUID = 1L;

    /**
     * Created in addButtonsMiddle and null before that, which is why itemSelected and
     * noItemsSelected check it before use.
     */
    Button editScriptsButton;

    /**
     * A reference to this panel, assigned only in addButtonsMiddle, and passed to each dialog so a
     * successful save can call onRefresh.
     */
    ExtensionEditPanel extensionPanel;

    /**
     * The cancel button of the most recently built EditScriptsDialog, kept so the Editor can bind
     * Escape to it again.
     */
    Button dialogCancelButton;

    /**
     * The Escape shortcut on the dialog's cancel button, or null while the Editor has it removed;
     * both the dialog and the Editor read and reset it.
     */
    ShortcutRegistration dialogCancelShortcutRegistration;
    
    /**
     * Makes the listener swap in init happen only on the first call, so later calls don't remove
     * and re-add the click listener again.
     */
    boolean firstInit = true;

    public ExtensionEditPanel(final IUIController controller) {
        super("Extensions are custom code written to a plug-in interface, which allows them to run inside the engine "
                + "and change its default behavior.", controller);
    }

    public void init() {
        super.init();
        
        if (firstInit) {
            // Replace the default click listener so a double click opens the script editor
            this.itemClickListenerRegistration.remove();
            // Each click resets the selection to the clicked row, single click or double. The
            // script dialog opens only on the second click and only for users with write access to
            // script editing. The intersection cast makes the lambda Serializable.
            defaultItemClickListener = (ComponentEventListener<ItemClickEvent<Extension>> & Serializable) e -> {
                grid.deselectAll();
                grid.select(e.getItem());
                if (e.getClickCount() == 2 && e.getItem() != null) {
                    if (controller.getConsoleUser().hasPrivilegeWrite("Edit Script Extensions")) {
                        new EditScriptsDialog(e.getItem(), extensionPanel).open();
                    }
                }
            };
            grid.addItemClickListener(defaultItemClickListener);
            firstInit = false;
        }
    }
    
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

    @Override
    protected String getId(Extension item) {
        return item.getExtensionId();
    }

    protected AbstractForm<Extension> createForm(boolean newItemFlag, boolean deleteButtonFlag) {
        // The form gets the grid's live set of selected items, so it works on whatever rows are
        // selected when it is built.
        return new ExtensionForm(controller, grid.getSelectedItems(), newItemFlag, deleteButtonFlag);
    }

    /**
     * The button is enabled only with exactly one selected row and write privilege. Whenever it
     * ends up disabled, including for a multi-row selection, the role tooltip is set.
     */
    protected void itemSelected() {
        if (this.editScriptsButton != null) {
            if (grid.getSelectedItems().size() == 1) {
                if (controller.getConsoleUser().hasPrivilegeWrite("Edit Script Extensions")) {
                    editScriptsButton.setEnabled(true);
                } else {
                    editScriptsButton.setEnabled(false);
                }
            } else {
                editScriptsButton.setEnabled(false);
            }
            if (!this.editScriptsButton.isEnabled()) {
                editScriptsButton.getElement().setAttribute("title", String.format("Your role '%s' does not have the privileges needed for this action.", controller.getConsoleUser().getRole()));
            }
        }
    }

    protected void noItemsSelected() {
        if (this.editScriptsButton != null) {
            editScriptsButton.setEnabled(false);
        }
    }

    /**
     * The button is shown to users with read privilege on script editing, but clicking it does
     * something only with write privilege. A click opens the dialog for the first item the
     * selection iterator returns.
     */
    protected void addButtonsMiddle(FlexLayout buttonLayout) {
        this.editScriptsButton = new Button(message("Edit Script"));
        editScriptsButton.getStyle().set("margin", "4px");
        this.extensionPanel = this;

        editScriptsButton.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) event -> {
            if (!grid.getSelectedItems().isEmpty()) {
                new EditScriptsDialog(grid.getSelectedItems().iterator().next(), extensionPanel).open();
            }
        });

        if (controller.getConsoleUser().hasPrivilegeWrite("Edit Script Extensions")) {
            editScriptsButton.setEnabled(true);
        } else {
            editScriptsButton.setEnabled(false);
            editScriptsButton.getElement().setAttribute("title", String.format("Your role '%s' does not have the privileges needed for this action.", controller.getConsoleUser().getRole()));
        }

        if (controller.getConsoleUser().hasPrivilegeRead("Edit Script Extensions")) {
            buttonLayout.add(editScriptsButton);
        }

        // Applies the disabled state at once when the grid starts with no selection.
        if (grid.getSelectedItems().isEmpty()) {
            noItemsSelected();
        }
    }

    protected void initGrid() {
        grid = new Grid<Extension>(Extension.class);
    }

    /**
     * With a blank search box, itemList is replaced by the service's list. Otherwise the existing
     * list is cleared and refilled with only the extensions whose ID passes
     * CommonUiUtils.isFilteredOut, so the filter looks at extensionId alone.
     */
    protected void fillGrid(Grid<Extension> grid) {
        IExtensionService extensionService = controller.getSymmetricEngine().getExtensionService();
        if (this.itemList != null) {
            this.itemList.clear();
        }
        
        String searchValue = searchField.getValue();
        if (!StringUtils.isBlank(searchValue)) {
            List<Extension> allExtensions = extensionService.getExtensions();
            for (Extension extension : allExtensions) {
                if (!CommonUiUtils.isFilteredOut(extension.getExtensionId(), searchValue)) {
                    this.itemList.add(extension);
                }
            }
        } else {
            this.itemList = extensionService.getExtensions();
        }
        updateItems(this.itemList);
    }

    /**
     * An empty selection returns false without a reason. A reason is appended only when rows are
     * selected but the write privilege is missing.
     */
    protected boolean isDeleteEnabled(StringBuilder denialReason) {
        if (!grid.getSelectedItems().isEmpty()) {
            if (controller.getConsoleUser().hasPrivilegeWrite("Create/Edit/Delete Extensions")) {
                return true;
            } else {
                denialReason.append(String.format("Your role '%s' does not have the privileges needed for this action.", controller.getConsoleUser().getRole()));
                return false;
            }
        }
        return false;
    }

    /**
     * When the user's role is null, the denial message names the role as "unknown".
     */
    protected boolean isNewEnabled(StringBuilder denialReason) {
        if (controller.getConsoleUser().hasPrivilegeWrite("Create/Edit/Delete Extensions")) {
            return true;
        } else {
            String consoleRoleId = "unknown";
            if (controller.getConsoleUser().getRole() != null) {
                consoleRoleId = controller.getConsoleUser().getRole();
            }
            denialReason.append(String.format("Your role '%s' does not have the privileges needed for this action.", consoleRoleId));
            return false;
        }
    }

    /**
     * Follows the same privilege check and "unknown" role fallback as isNewEnabled.
     */
    protected boolean isEditEnabled(StringBuilder denialReason) {
        if (controller.getConsoleUser().hasPrivilegeWrite("Create/Edit/Delete Extensions")) {
            return true;
        } else {
            String consoleRoleId = "unknown";
            if (controller.getConsoleUser().getRole() != null) {
                consoleRoleId = controller.getConsoleUser().getRole();
            }
            denialReason.append(String.format("Your role '%s' does not have the privileges needed for this action.", consoleRoleId));
            return false;
        }
    }

    /**
     * The grid counts as modifiable when the user can read either privilege, so a script-only user
     * still gets the editable view.
     */
    protected boolean gridCanBeModified() {
        return (controller.getConsoleUser().hasPrivilegeRead("Create/Edit/Delete Extensions")
                || controller.getConsoleUser().hasPrivilegeRead("Edit Script Extensions"));
    }

    @Override
    protected boolean canSaveAsCopy() {
        return true;
    }

    protected String getKeyColumn() {
        return "extensionId";
    }

    protected String[] getFilterColumns() {
        String[] columns = { "extensionId" };
        return columns;
    }

    /**
     * A LinkedHashMap keeps insertion order, so columns show in exactly this order. The keys are
     * Extension bean property names, matching the columns created by the bean-typed grid.
     */
    protected Map<String, String> getVisibleGridColumns() {
        Map<String, String> columns = new LinkedHashMap<String, String>();
        columns.put("extensionId", controller.getMessage("Extension ID"));
        columns.put("nodeGroupId", controller.getMessage("Node Group"));
        columns.put("extensionType", controller.getMessage("Type"));
        columns.put("interfaceName", controller.getMessage("Interface Name"));
        columns.put("enabled", controller.getMessage("Enabled"));
        columns.put("extensionOrder", controller.getMessage("Order"));
        return columns;
    }

    protected void hideColumns() {
        // Hides the audit properties that the Extension-typed grid creates as columns on its own.
        grid.getColumnByKey("lastUpdateTime").setVisible(false);
        grid.getColumnByKey("lastUpdateBy").setVisible(false);
        grid.getColumnByKey("createTime").setVisible(false);
    }

    public String getDocAnchor() {
        return "/doc/html/user-guide.html#_extensions";
    }

    /**
     * A modal editor for one extension's script. It asks before closing with unsaved changes and
     * saves only through its Save button.
     */
    class EditScriptsDialog extends Dialog {
        private static final long serialVersionUID = 1L;
        private final ScriptPanel scriptPanel;
        private final ExtensionEditPanel extensionPanel;
        private VerticalLayout innerContent;
        /**
         * The text at open time, which close compares with the editor's current value to decide
         * whether to ask before closing.
         */
        private final String originalScript;

        @SuppressWarnings("unchecked")
        public EditScriptsDialog(Extension extension, ExtensionEditPanel extensionPanel) {
            this.scriptPanel = new ScriptPanel(extension);
            this.extensionPanel = extensionPanel;
            this.originalScript = extension.getExtensionText();

            setModal(true);
            setResizable(true);
            setCloseOnOutsideClick(false);

            // Sizes the dialog from the browser window once the client reports its size. For
            // example, a 1600x900 window gives a 1400px by 800px dialog.
            UI.getCurrent().getPage().retrieveExtendedClientDetails((Page.ExtendedClientDetailsReceiver & Serializable) details -> {
                setWidth(details.getWindowInnerWidth() - 200 + "px");
                setHeight(details.getWindowInnerHeight() - 100 + "px");
            });

            // Ctrl+M toggles between full screen and the window-relative size. The check reads the
            // width string, so any width other than "100%" switches to full screen.
            Shortcuts.addShortcutListener(this, (Command & Serializable) () -> {
                if (!"100%".equals(getWidth())) {
                    setWidth("100%");
                    setHeight("100%");
                } else {
                    UI.getCurrent().getPage().retrieveExtendedClientDetails((Page.ExtendedClientDetailsReceiver & Serializable) details -> {
                        setWidth(details.getWindowInnerWidth() - 200 + "px");
                        setHeight(details.getWindowInnerHeight() - 100 + "px");
                    });
                }
            }, Key.KEY_M, KeyModifier.CONTROL);

            VerticalLayout content = new VerticalLayout();
            content.setSizeFull();
            content.setPadding(false);
            add(content);

            setHeaderTitle("[" + extension.getExtensionId() + "] Extension Code");

            innerContent = new VerticalLayout();
            innerContent.setSpacing(true);
            innerContent.setWidthFull();
            innerContent.setClassName("dialog-content");
            content.addAndExpand(innerContent);

            MenuBar builtInVariableMenu = new MenuBar();
            MenuItem builtInVariables = builtInVariableMenu.addItem(controller.getMessage("Built-in Variables"));
            builtInVariables.add(UiUtils.getDropdownIcon());
            ComponentEventListener<ClickEvent<MenuItem>> addVariable = (ComponentEventListener<ClickEvent<MenuItem>> & Serializable) event -> {
                // The label's text up to its first space becomes the variable name inserted at the
                // cursor. For example, "engine - ISymmetricEngine" inserts "engine".
                String variable = event.getSource().getText().substring(0, event.getSource().getText().indexOf(" "));
                scriptPanel.getEditor().getEditor().replaceTextAtCurrentSelection(variable);
            };

            // Label-to-class pairs that feed both the menu and the BshSuggester's completions. A
            // HashMap has no order, so the labels are sorted before the menu is built.
            Map<String, Class<?>> builtInVariableMap = new HashMap<>();
            builtInVariableMap.put(controller.getMessage("context - DataContext"), DataContext.class);
            builtInVariableMap.put(controller.getMessage("engine - ISymmetricEngine"), ISymmetricEngine.class);
            builtInVariableMap.put(controller.getMessage("log - Logger"), Logger.class);
            builtInVariableMap.put(controller.getMessage("sqlTemplate - ISqlTemplate"), ISqlTemplate.class);
            List<String> variables = new ArrayList<>(builtInVariableMap.keySet());
            Collections.sort(variables);
            for (String variable : variables) {
                builtInVariables.getSubMenu().addItem(variable, addVariable);
            }

            innerContent.add(builtInVariableMenu);
            scriptPanel.getEditor().getEditor().addValueChangeListener(new BshSuggester(scriptPanel.getEditor().getEditor(), builtInVariableMap));

            // A fixed height followed by expand, so the panel fills the space left in innerContent
            // instead of staying at 200px.
            scriptPanel.setHeight("200px");
            innerContent.add(scriptPanel);
            innerContent.expand(scriptPanel);

            Button validateButton = new Button(controller.getMessage("Validate"));
            validateButton.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) event -> {
                scriptPanel.validate();
            });
            Button saveButton = UiUtils.createPrimaryButton(controller.getMessage("Save"), false);
            // After a successful save the dialog records an event, refreshes the grid and closes
            // with force. Because originalScript still holds the old text, a normal close would
            // otherwise ask about unsaved changes.
            saveButton.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) event -> {
                if (save()) {
                    addEvent("Extension Modified", extension.getExtensionId());
                    extensionPanel.onRefresh();
                    close(true);
                }
            });
            // Without write privilege, Validate and Cancel still work but Save stays disabled.
            saveButton.setEnabled(controller.getConsoleUser().hasPrivilegeWrite("Edit Script Extensions"));
            // Stored in the outer field so the Editor's shortcut toggler can re-add Escape to this
            // button.
            Button cancelButton = (dialogCancelButton = new Button(controller.getMessage("Cancel")));
            dialogCancelShortcutRegistration = cancelButton.addClickShortcut(Key.ESCAPE);
            // Cancel and Escape both go through the non-forced close, so unsaved edits trigger the
            // confirmation.
            cancelButton.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) event -> {
                close();
            });
            getFooter().add(validateButton, cancelButton, saveButton);
        }

        /**
         * The editor text is written into the Extension object before the service call, so that
         * object holds the new text even if saving throws. Any exception is logged and shown to
         * the user, and the method returns false, which keeps the dialog open.
         */
        protected boolean save() {
            try {
                scriptPanel.updateModel();
                controller.getSymmetricEngine().getExtensionService().saveExtension(scriptPanel.extension);
                return true;
            } catch (Exception ex) {
                log.error(ex.getMessage(), ex);
                CommonUiUtils.notify(message("Failed to save.  Please check settings and try again."));
                return false;
            }
        }

        public void close() {
            close(false);
        }

        @SuppressWarnings("unchecked")
        public void close(boolean force) {
            String script = scriptPanel.getEditor().getValue();
            if (!force && (originalScript != null || script != null)
                    && (originalScript == null || !originalScript.equals(script))) {
                new ConfirmDialog(controller.getMessage("Close Editor?"),
                        controller.getMessage("Changes will be lost.  Are you sure you want to close the script editor?"),
                        controller.getMessage("Yes"), (ComponentEventListener<ConfirmDialog.ConfirmEvent> & Serializable) e -> {
                            close(true);
                        },
                        controller.getMessage("No"), (ComponentEventListener<ConfirmDialog.CancelEvent> & Serializable) e -> {
                        }).open();
            } else {
                // The dialog is actually closed only here, bypassing this override.
                super.close();
            }
        }

    }

    /**
     * Wraps the Editor for one extension and holds that extension, so updateModel writes into the
     * same object the dialog saves.
     */
    class ScriptPanel extends VerticalLayout {

        private static final long serialVersionUID = 1L;
        protected Editor scriptEditor;
        protected Extension extension;

        public ScriptPanel(Extension extension) {
            setSpacing(true);
            setSizeFull();
            getStyle().set("margin", "0");
            this.extension = extension;
            this.scriptEditor = new Editor();
            // Java highlighting is used only when the type equals EXTENSION_TYPE_JAVA, and any
            // other type gets BeanShell mode.
            if (isJava()) {
                this.scriptEditor.setMode(AbstractScriptEditor.Mode.JAVA);
            } else {
                this.scriptEditor.setMode(AbstractScriptEditor.Mode.BSH);
            }
            this.scriptEditor.setSizeFull();
            addAndExpand(scriptEditor);

            scriptEditor.setValue(extension.getExtensionText());
            scriptEditor.setMethod(null);
        }

        public Editor getEditor() {
            return scriptEditor;
        }

        /**
         * Returns the first public method of JavaDatabaseWriterFilter with this name, or null if
         * none matches. With overloads, which one comes first depends on Class.getMethods, whose
         * order is unspecified.
         */
        protected Method getMethod(String methodName) {
            Method[] methods = JavaDatabaseWriterFilter.class.getMethods();
            for (Method method : methods) {
                if (method.getName().equals(methodName)) {
                    return method;
                }
            }
            return null;
        }

        protected void validate() {
            scriptEditor.validate();
        }

        final private boolean isJava() {
            return extension.getExtensionType().equals(Extension.EXTENSION_TYPE_JAVA);
        }

        protected void updateModel() {
            extension.setExtensionText(scriptEditor.getValue());
        }

    }

    /**
     * A script editor whose interface class is IExtensionPoint and whose compile step asks the
     * engine to compile the text.
     */
    class Editor extends AbstractScriptEditor {

        private static final long serialVersionUID = 1L;

        public Editor() {
            setInterfaceClasses(IExtensionPoint.class);
            // When the toggler gets true it removes the dialog's Escape shortcut, so Escape no
            // longer clicks Cancel. When it gets false it binds Escape again. The null checks make
            // repeated calls with the same value do nothing.
            shortcutToggler = (open -> {
                if (open && dialogCancelShortcutRegistration != null) {
                    dialogCancelShortcutRegistration.remove();
                    dialogCancelShortcutRegistration = null;
                } else if (!open && dialogCancelShortcutRegistration == null) {
                    dialogCancelShortcutRegistration = dialogCancelButton.addClickShortcut(Key.ESCAPE);
                }
            });
        }

        @Override
        protected int countHeaderLines() {
            // No header lines are counted in front of the editor text.
            return 0;
        }

        @Override
        protected void compile() throws Exception {
            // Only the fact that compiling succeeds matters here, since the returned class is
            // ignored. Any exception from the service passes out of compile to its caller.
            controller.getSymmetricEngine().getExtensionService().getCompiledClass(this.getValue());
        }

    }

}
