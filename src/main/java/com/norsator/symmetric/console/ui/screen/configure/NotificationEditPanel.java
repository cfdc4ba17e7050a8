/*
 * Notifications admin screen: a grid of notifications with id search, a computed count of matching
 * monitors, role-based enabling of New, Edit and Delete, and an Edit Template button. That button
 * opens EditTemplateDialog, which wraps a TemplatePanel. The panel builds one tabbed Ace editor
 * per template field of a log or email expression. The dialog saves by calling
 * TemplatePanel.updateModel to copy editor text back into the notification's expression, then
 * persisting through the monitor service. Closing compares the expression string against a
 * snapshot taken when the dialog opened, and asks for confirmation when they differ.
 */
package com.norsator.symmetric.console.ui.screen.configure;

import com.norsator.symmetric.console.model.Monitor;
import com.norsator.symmetric.console.model.Notification;
import com.norsator.symmetric.console.model.Notification.EmailExpression;
import com.norsator.symmetric.console.model.Notification.Expression;
import com.norsator.symmetric.console.model.Notification.LogExpression;
import com.norsator.symmetric.console.service.IMonitorService;
import com.norsator.symmetric.console.ui.common.AbstractEditPanel;
import com.norsator.symmetric.console.ui.common.ITitled;
import com.norsator.symmetric.console.ui.common.IUIController;
import com.norsator.symmetric.console.ui.common.UiUtils;
import com.norsator.symmetric.console.ui.form.AbstractForm;
import com.norsator.symmetric.console.ui.form.NotificationForm;
import com.norsator.symmetric.monitor.IMonitorType;
import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.Key;
import com.vaadin.flow.component.KeyModifier;
import com.vaadin.flow.component.ShortcutRegistration;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.confirmdialog.ConfirmDialog;
import com.vaadin.flow.component.contextmenu.MenuItem;
import com.vaadin.flow.component.contextmenu.SubMenu;
import com.vaadin.flow.component.dialog.Dialog;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.html.Div;
import com.vaadin.flow.component.menubar.MenuBar;
import com.vaadin.flow.component.orderedlayout.FlexLayout;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.page.Page;
import com.vaadin.flow.component.tabs.Tabs;
import com.vaadin.flow.component.tabs.TabsVariant;
import com.vaadin.flow.server.Command;

import de.f0rce.ace.AceEditor;
import de.f0rce.ace.events.AceSelectionChanged;

import java.io.Serializable;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.norsator.vaadin.ui.common.CommonUiUtils;
import org.norsator.vaadin.ui.common.TabSheet;

/**
 * Supplies the Notification-specific hooks for AbstractEditPanel; grid, controller, itemList,
 * searchField, columnVisibilityToggler and log come from the superclass.
 */
public class NotificationEditPanel extends AbstractEditPanel<Notification> implements ITitled {

    private static final long serialVersionUID = 1L;

    /**
     * Stays null until addButtonsMiddle runs, which is why both selection callbacks check for null
     * before touching it.
     */
    private Button editTemplateButton;

    /**
     * Reassigned by every EditTemplateDialog constructor, so these two fields refer to the cancel
     * button and Escape shortcut of the most recently built dialog.
     */
    protected Button dialogCancelButton;    
    protected ShortcutRegistration dialogCancelShortcutRegistration;
    
    /**
     * The first super argument is the descriptive text for the screen.
     */
    public NotificationEditPanel(final IUIController controller) {
        super("Notifications send the user a message when a monitor finds a problem, such as " +
              "logging an error or sending an email.", controller);
    }

    /**
     * The form receives the current grid selection along with the new-item and delete flags chosen
     * by the caller.
     */
    protected AbstractForm<Notification> createForm(boolean newItemFlag, boolean deleteFlag) {
        return new NotificationForm(controller, grid.getSelectedItems(), newItemFlag, deleteFlag);
    }

    public String getTitleKey() {
        return "Notifications";
    }

    public String getEditTitle() {
        // The %s slot is left unfilled here; this method only returns the pattern.
        return "Edit '%s' Notification";
    }

    public String getNewTitle() {
        return "New Notification";
    }

    protected String getId(Notification item) {
        return item.getNotificationId();
    }

    /**
     * Enables template editing only when exactly one notification is selected and its type is
     * "log" or "email". A multi-selection disables the button because the click handler would open
     * only one item.
     */
    protected void itemSelected() {
        if (editTemplateButton != null) {
            if (grid.getSelectedItems().size() == 1) {
                Notification notification = grid.getSelectedItems().iterator().next();
                editTemplateButton.setEnabled(notification.getType().equals("log") || notification.getType().equals("email"));                        
            } else {
                editTemplateButton.setEnabled(false);
            }
        }
    }
    
    protected void noItemsSelected() {
        if (editTemplateButton != null) {
            editTemplateButton.setEnabled(false);
        }        
    }    
    
    /**
     * The button starts disabled and is enabled later by itemSelected. Its click handler re-checks
     * that the selection is non-empty and opens the dialog for the first item the selection set's
     * iterator returns.
     */
    protected void addButtonsMiddle(FlexLayout buttonLayout) {
        editTemplateButton = new Button(controller.getMessage("Edit Template") );
        editTemplateButton.getStyle().set("margin", "4px");
        editTemplateButton.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) event -> {
            if (!grid.getSelectedItems().isEmpty()) {
                NotificationEditPanel.EditTemplateDialog dialog = new NotificationEditPanel.EditTemplateDialog(grid.getSelectedItems().iterator().next());
                dialog.open();           
            }
        });       
        editTemplateButton.setEnabled(false);
        buttonLayout.add(editTemplateButton);
    }    
    
    protected void initGrid() {
        grid = new Grid<>(Notification.class);
    }

    /**
     * Rebuilds itemList on each call. A blank search takes the service list as is; otherwise each
     * notification is kept only when CommonUiUtils.isFilteredOut rejects neither it nor its id
     * against the search text. updateItems then pushes the result to the grid.
     */
    protected void fillGrid(Grid<Notification> grid) {
        IMonitorService notificationService = controller.getMonitorService();
        if (itemList != null) {
            // Clearing first stops rows from an earlier search from lingering when the filtered
            // branch appends into the same list.
            itemList.clear();
        }

        String searchValue = searchField.getValue();
        if (!StringUtils.isBlank(searchValue)) {
            List<Notification> allNotifications = notificationService.getNotifications();
            for (Notification item : allNotifications) {
                if (!CommonUiUtils.isFilteredOut(item.getNotificationId(), searchValue)) {
                    itemList.add(item);
                }
            }
        } else {
            itemList = notificationService.getNotifications();
        }
        updateItems(itemList);
    }

    /**
     * Adds a "monitors" column after the superclass columns. Each cell re-reads every monitor from
     * the service and counts the ones this notification would match.
     */
    protected void configureGridColumns() {
        super.configureGridColumns();
        // Counts the enabled monitors whose events this notification would receive
        columnVisibilityToggler.addColumn(grid.addColumn(notification -> {
            List<Monitor> monitors = controller.getMonitorService().getMonitors();
            List<String> filteredMonitorIds = notification.getExpression().getMonitorIds();
            int count = 0;
            for (Monitor monitor : monitors) {
                String notificationTarget = notification.getTargetNode();
                String monitorTarget = monitor.getTargetNode();
                // A monitor counts when it is enabled, not an insight, has severity at or above
                // the notification's, passes the monitor-id filter (an empty filter passes all),
                // and meets a target rule. The target rules: either side is "ALL", both targets
                // are equal, or one target ends in " only" and that side's node group id equals
                // the other target. Because && binds tighter than ||, each " only" test pairs only
                // with its own group check. Example: notification target "x only" with group
                // "corp" matches a monitor whose target is "corp".
                if (monitor.isEnabled() && !monitor.isInsight() && notification.getSeverityLevel() <= monitor.getSeverityLevel() &&
                        (filteredMonitorIds.isEmpty() || filteredMonitorIds.contains(monitor.getMonitorId())) &&
                        (notificationTarget.equals("ALL") || monitorTarget.equals("ALL") || 
                                notificationTarget.equals(monitorTarget) ||
                                notificationTarget.endsWith(" only") && notification.getNodeGroupId().equals(monitorTarget) ||
                                monitorTarget.endsWith(" only") && monitor.getNodeGroupId().equals(notificationTarget))) {
                    count++;
                }
            }
            return count;
        }).setHeader(controller.getMessage("Monitors")).setKey("monitors").setResizable(true), controller.getMessage("Monitors"));
        // Must run after the monitors column is added above, because the order list looks that
        // column up by its key.
        grid.setColumnOrder(Arrays.asList(grid.getColumnByKey("notificationId"), grid.getColumnByKey("targetNode"),
                grid.getColumnByKey("type"), grid.getColumnByKey("severityLevelName"), grid.getColumnByKey("monitors"),
                grid.getColumnByKey("enabled"), grid.getColumnByKey("lastUpdateTime"),
                grid.getColumnByKey("lastUpdateBy"), grid.getColumnByKey("createTime")));
    }

    protected String getKeyColumn() {
        return "notificationId";
    }

    /**
     * Same single field that fillGrid filters on.
     */
    protected String[] getFilterColumns() {
        String[] columns = { "notificationId" };
        return columns;
    }

    /**
     * LinkedHashMap keeps insertion order for the column definitions. The computed monitors column
     * is not listed here because configureGridColumns adds it separately.
     */
    protected Map<String, String> getVisibleGridColumns() {
        Map<String, String> columns = new LinkedHashMap<>();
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
     * Requires a selection and write privilege on the Notifications screen. Both failing branches
     * append the same role message to the tooltip, including the branch where the selection is
     * empty.
     */
    protected boolean isDeleteEnabled(StringBuilder tooltip) {
        if (!grid.getSelectedItems().isEmpty()) {
            if (controller.getConsoleUser().hasPrivilegeWrite("Notifications Screen")) {
                return true;
            } else {
                tooltip.append(String.format(
                        "Your role '%s' does not have the privileges needed for this action.",
                        controller.getConsoleUser().getRole()));
                return false;
            }
        } else {
            tooltip.append(String.format(
                    "Your role '%s' does not have the privileges needed for this action.",
                    controller.getConsoleUser().getRole()));
            return false;
        }
    }

    /**
     * Uses "unknown" in the tooltip when the user has no role, so the message never shows a null
     * role.
     */
    protected boolean isNewEnabled(StringBuilder tooltip) {
        if (controller.getConsoleUser().hasPrivilegeWrite("Notifications Screen")) {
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

    protected boolean isEditEnabled(StringBuilder tooltip) {
        if (controller.getConsoleUser().hasPrivilegeWrite("Notifications Screen")) {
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
     * The grid's modifiable state follows read privilege, not write privilege.
     */
    protected boolean gridCanBeModified() {
        return controller.getConsoleUser().hasPrivilegeRead("Notifications Screen");
    }

    protected boolean canSaveAsCopy() {
        return true;
    }

    /**
     * The audit columns stay registered and ordered but start hidden.
     */
    protected void hideColumns() {
        grid.getColumnByKey("lastUpdateTime").setVisible(false);
        grid.getColumnByKey("lastUpdateBy").setVisible(false);
        grid.getColumnByKey("createTime").setVisible(false);
    }

    public String getDocAnchor() {
        return "/doc/html/user-guide.html#_notifications";
    }

    /**
     * Inner, non-static dialog. It relies on the enclosing panel for controller, log, message,
     * addEvent and onRefresh.
     */
    class EditTemplateDialog extends Dialog {
        private static final long serialVersionUID = 1L;
        
        private NotificationEditPanel.TemplatePanel templatePanel;
        private VerticalLayout innerContent;
        /**
         * Snapshot of the expression string when the dialog opened; close(boolean) compares
         * against it to decide whether edits would be lost.
         */
        private String originalExpression;
        
        public EditTemplateDialog(Notification notification) {
            this.templatePanel = new NotificationEditPanel.TemplatePanel(notification);
            
            this.originalExpression = notification.getExpressionString();           
            
            setModal(true);                   
            setResizable(true);
            setCloseOnOutsideClick(false);
            // Sizes the dialog from the browser body, minus 200px of width and 100px of height. A
            // 1400x900 body gives a 1200px by 800px dialog.
            UI.getCurrent().getPage().retrieveExtendedClientDetails((Page.ExtendedClientDetailsReceiver & Serializable)details-> {
                setWidth((details.getBodyClientWidth()-200) + "px");
                setHeight((details.getBodyClientHeight()-100) + "px");
            });
            
            // Ctrl+M toggles between full size and the body-derived size. bindLifecycleTo ties the
            // shortcut to this dialog's attachment, so it stops firing once the dialog is gone.
            UI.getCurrent().addShortcutListener((Command & Serializable)() -> {
                if (!"100%".equals(getWidth())) {
                    setWidth("100%");
                    setHeight("100%");
                } else {
                    UI.getCurrent().getPage().retrieveExtendedClientDetails((Page.ExtendedClientDetailsReceiver & Serializable)details-> {
                        setWidth((details.getBodyClientWidth()-200) + "px");
                        setHeight((details.getBodyClientHeight()-100) + "px");
                    });                    
                }
            }, Key.KEY_M, KeyModifier.CONTROL).bindLifecycleTo(this);
                       
            VerticalLayout content = new VerticalLayout();
            content.setSizeFull();
            content.setPadding(false);
            
            add(content);
            
            setHeaderTitle(controller.getMessage("Template for '%s'", notification.getNotificationId()));
                        
            innerContent = new VerticalLayout();
            innerContent.setSpacing(true);
            innerContent.setWidthFull(); 
            innerContent.setClassName("dialog-content");
            content.addAndExpand(innerContent);
                       
            // The fixed 250px height is a starting size; expand then lets the panel take the
            // remaining vertical space of innerContent.
            templatePanel.setHeight("250px");
            innerContent.add(templatePanel);
            innerContent.expand(templatePanel);

            Button saveButton = UiUtils.createPrimaryButton(controller.getMessage("Save"), false);
            // After a successful save, the handler records a "Notification Modified" event and
            // refreshes the grid. It then closes with force=true, so the unsaved-changes check is
            // skipped for text that has just been persisted.
            saveButton.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable)
                    e -> {
                        if (save()) {
                            NotificationEditPanel.this.addEvent("Notification Modified", notification.getNotificationId());
                            NotificationEditPanel.this.onRefresh();
                            close(true);
                        }});
            // Users without write privilege can open and edit templates but cannot save; Cancel
            // stays available.
            saveButton.setEnabled(controller.getConsoleUser().hasPrivilegeWrite("Notifications Screen"));

            dialogCancelButton = new Button(controller.getMessage("Cancel"));
            // Escape clicks Cancel, which goes through close(false) and may still show the
            // confirmation.
            dialogCancelShortcutRegistration = dialogCancelButton.addClickShortcut(Key.ESCAPE);
            dialogCancelButton.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable)e -> {
                close(false);
            });
            getFooter().add(dialogCancelButton, saveButton);
            
        }
        
        /**
         * updateModel writes the editor text into the same Notification instance that was selected
         * in the grid before saving. On any exception the method logs, shows a notification and
         * returns false, so the dialog stays open.
         */
        protected boolean save() {
            try {
                templatePanel.updateModel();
                controller.getMonitorService().saveNotification(templatePanel.notification);
                return true;
            } catch (Exception ex) {
            	log.error(ex.getMessage(), ex);
                CommonUiUtils.notify(message(
                        "Failed to save.  Please check settings and try again."));
                return false;
            }
        }

        /**
         * Routes the platform close through the unsaved-changes check instead of closing directly.
         */
        @Override
        public void close() {
            close(false);
        }
        
        /**
         * Calls updateModel before comparing, so the comparison sees the current editor text. That
         * means the in-memory notification holds the edited template even when the user then
         * closes without saving. StringUtils.equals treats two nulls as equal. Choosing Yes
         * re-enters with force=true; choosing No leaves the dialog open.
         */
        public void close(boolean force) {
            templatePanel.updateModel();
            String expression = templatePanel.notification.getExpressionString();
            if (force || StringUtils.equals(originalExpression, expression)) {
                super.close();
            } else {
                new ConfirmDialog(controller.getMessage("Close Editor?"),
                        controller.getMessage("Changes will be lost.  Are you sure you want to close the template editor?"),
                        controller.getMessage("Yes"), (ComponentEventListener<ConfirmDialog.ConfirmEvent> & Serializable)event -> close(true),
                        controller.getMessage("No"), (ComponentEventListener<ConfirmDialog.CancelEvent> & Serializable)event -> {}).open();

            }  
        }
        
    }
    
    /**
     * One tab per template field. templateEditor tracks the selected tab's Editor, and menuLayout
     * holds the variable menu rebuilt on each tab change.
     */
    class TemplatePanel extends VerticalLayout {

        private static final long serialVersionUID = 1L;
        
        protected TabSheet tabs = new TabSheet();
        protected Editor templateEditor;
        protected Editor subjectEditor, bodyBeforeEditor, bodyAfterEditor, unresolvedEditor, resolvedEditor, defaultEditor;
        protected List<Editor> allEditors;
        /**
         * Maps each registered monitor type name to its editor; it is filled only for email
         * expressions.
         */
        protected Map<String, Editor> templateEditorMap = new HashMap<String, Editor>();
        protected Notification notification;
        protected HorizontalLayout menuLayout;
        
        public TemplatePanel(Notification notification) {
            setSpacing(true);         
            setSizeFull();
            getStyle().set("margin", "0");
            this.notification = notification;
            
            menuLayout = new HorizontalLayout();
        
            tabs.addThemeVariants(TabsVariant.LUMO_SMALL);
            tabs.setSizeFull();
            // Each tab change discards the old menu and builds a new Built-in Variables menu aimed
            // at the newly selected editor. engineName, eventCount and serverName are offered on
            // every tab.
            tabs.addSelectedTabChangeListener((ComponentEventListener<Tabs.SelectedChangeEvent> & Serializable)event -> {
                TabSheet.EnhancedTab selectedTab = tabs.getSelectedTab();
                templateEditor = (Editor)selectedTab.getComponent();
                MenuBar builtInVariableMenu = new MenuBar();
                MenuItem builtInVariables = builtInVariableMenu.addItem(controller.getMessage("Built-in Variables"));
                builtInVariables.add(UiUtils.getDropdownIcon());
                // Inserts the clicked item's text, such as "$(eventCount)", at the cursor of
                // whichever editor is selected when the menu is built.
                ComponentEventListener<ClickEvent<MenuItem>> addVariable = (ComponentEventListener<ClickEvent<MenuItem>> & Serializable) clickEvent -> { templateEditor.editor.addTextAtCurrentPosition(clickEvent.getSource().getText()); };
                SubMenu builtInVariablesSubMenu = builtInVariables.getSubMenu();
                builtInVariablesSubMenu.addItem("$(engineName)", addVariable);
                builtInVariablesSubMenu.addItem("$(eventCount)", addVariable);
                // Server-side selections, such as the setSelectedTab call below, and the subject
                // and body tabs get node-level summary variables. Every other tab, selected by the
                // user, gets per-event variables.
                if (!event.isFromClient() || templateEditor.equals(subjectEditor) || templateEditor.equals(bodyBeforeEditor) ||
                        templateEditor.equals(bodyAfterEditor)) {
                    builtInVariablesSubMenu.addItem("$(eventNodeCount)", addVariable);
                    builtInVariablesSubMenu.addItem("$(eventNodeIds)", addVariable);                    
                    builtInVariablesSubMenu.addItem("$(eventTypes)", addVariable);
                } else {
                    builtInVariablesSubMenu.addItem("$(eventDetails)", addVariable);
                    builtInVariablesSubMenu.addItem("$(eventHostName)", addVariable);
                    builtInVariablesSubMenu.addItem("$(eventIsNotified)", addVariable);
                    builtInVariablesSubMenu.addItem("$(eventIsResolved)", addVariable);                    
                    builtInVariablesSubMenu.addItem("$(eventLastUpdateTime)", addVariable);
                    builtInVariablesSubMenu.addItem("$(eventMonitorId)", addVariable);
                    builtInVariablesSubMenu.addItem("$(eventNodeExternalId)", addVariable);                    
                    builtInVariablesSubMenu.addItem("$(eventNodeGroupId)", addVariable);                    
                    builtInVariablesSubMenu.addItem("$(eventNodeId)", addVariable);
                    builtInVariablesSubMenu.addItem("$(eventSeverityLevel)", addVariable);
                    builtInVariablesSubMenu.addItem("$(eventThreshold)", addVariable);
                    builtInVariablesSubMenu.addItem("$(eventTime)", addVariable);
                    builtInVariablesSubMenu.addItem("$(eventType)", addVariable);
                    builtInVariablesSubMenu.addItem("$(eventValue)", addVariable);                    
                }
                builtInVariablesSubMenu.addItem("$(serverName)", addVariable);
                menuLayout.removeAll();
                menuLayout.add(builtInVariableMenu);
            });
            add(menuLayout);
            
            // A log expression yields two tabs. An email expression yields five fixed tabs, a
            // Default tab and one tab per monitor type. Any other expression type yields no tabs.
            Expression expression = notification.getExpression();                
            if (expression instanceof LogExpression) {
                LogExpression logExpression = (LogExpression)expression;
                unresolvedEditor = createEditor(NotificationEditPanel.this.controller.getMessage("Unresolved"), logExpression.getUnresolved());
                resolvedEditor = createEditor(NotificationEditPanel.this.controller.getMessage("Resolved"), logExpression.getResolved());
            } else if (expression instanceof EmailExpression) {            
                EmailExpression emailExpression = (EmailExpression)expression;
                subjectEditor = createEditor(NotificationEditPanel.this.controller.getMessage("Subject"), emailExpression.getSubject());
                bodyBeforeEditor = createEditor(NotificationEditPanel.this.controller.getMessage("Body Before"), emailExpression.getBodyBefore());
                bodyAfterEditor = createEditor(NotificationEditPanel.this.controller.getMessage("Body After"), emailExpression.getBodyAfter());
                unresolvedEditor = createEditor(NotificationEditPanel.this.controller.getMessage("Unresolved"), emailExpression.getUnresolved());
                resolvedEditor = createEditor(NotificationEditPanel.this.controller.getMessage("Resolved"), emailExpression.getResolved());
                
                Map<String, String> templateMap = emailExpression.getTemplateMap();
                String defaultValue = templateMap.get("default");
                // A missing "default" template starts as an empty editor rather than a null value.
                defaultEditor = createEditor(NotificationEditPanel.this.controller.getMessage("Default"), defaultValue != null ? defaultValue : "");
                List<IMonitorType> monitorTypes = NotificationEditPanel.this.controller.getSymmetricEngine().getExtensionService().getExtensionPointList(IMonitorType.class);
                String templateValue;
                // Every monitor type returned by the extension service gets a tab, whether or not
                // the template map has an entry for it; types without an entry start empty.
                for (IMonitorType monitorType : monitorTypes) {
                    String monitorName = monitorType.getName();
                    templateValue = templateMap.get(monitorName);
                    if (templateValue != null) {
                        templateEditorMap.put(monitorName, createEditor(UiUtils.formatMonitorType(monitorName), templateValue));
                    } else {
                        templateEditorMap.put(monitorName, createEditor(UiUtils.formatMonitorType(monitorName), ""));
                    }
                }
            }
                        
            // For email expressions this selects the Subject tab on the server side, which makes
            // the listener build the initial menu with the summary variables.
            tabs.setSelectedTab(subjectEditor);
            
            addAndExpand(tabs);      
        }
        
        /**
         * Tabs appear in the order createEditor is called, which fixes the tab order built by the
         * constructor.
         */
        protected Editor createEditor(String caption, String value) {
            Editor editor = new Editor();
            editor.setValue(value);
            tabs.add(editor, caption);
            return editor;
        }
        
        /**
         * Copies editor text into whichever expression type the constructor built editors for.
         * Each field setter must match an editor that the constructor created for that same type.
         */
        protected void updateModel() {
            Expression expression = notification.getExpression();                
            if (expression instanceof LogExpression) {
                LogExpression logExpression = (LogExpression)expression;
                logExpression.setUnresolved(unresolvedEditor.getValue());
                logExpression.setResolved(resolvedEditor.getValue());
            } else if (expression instanceof EmailExpression) {            
                EmailExpression emailExpression = (EmailExpression)expression;
                emailExpression.setSubject(subjectEditor.getValue());
                emailExpression.setBodyBefore(bodyBeforeEditor.getValue());
                emailExpression.setBodyAfter(bodyAfterEditor.getValue());
                emailExpression.setUnresolved(unresolvedEditor.getValue());
                emailExpression.setResolved(resolvedEditor.getValue());
                // Builds a fresh map whose keys are "default" plus each monitor type name in
                // templateEditorMap. Entries in the old map under any other name are not carried
                // into the new map.
                Map<String, String> templateMap = new HashMap<String, String>();
                templateMap.put("default", defaultEditor.getValue());
    
                for (String name : templateEditorMap.keySet()) {
                    templateMap.put(name, templateEditorMap.get(name).getValue());
                }
                emailExpression.setTemplates(templateMap);
            }
            notification.setExpression(expression); 
        }

    }
    
    /**
     * Wraps an Ace editor. It records the start index of the latest selection as cursorPosition,
     * which starts at 0 before any selection event arrives.
     */
    class Editor extends Div {
        private static final long serialVersionUID = 1L;
        private AceEditor editor;
        private int cursorPosition = 0;
        
        public Editor() {
            setSizeFull();
            editor = UiUtils.createAceEditor();
            // The listener casts each event to AceSelectionChanged to read the selection's start
            // index.
            editor.addSelectionChangeListener(e->{
                AceSelectionChanged event = (AceSelectionChanged)e;    
                cursorPosition = event.getSelection().getStartIndex();
            });
            editor.setSizeFull();
            add(editor);            
        }
        
        public void setValue(String text) {
            editor.setValue(text);
        }
        
        public String getValue() {
            return editor.getValue();
        }
        
        public int getCursorPosition() {
            return cursorPosition;
        }
        
        public AceEditor getEditor() {
            return editor;
        }
    }
    
}
