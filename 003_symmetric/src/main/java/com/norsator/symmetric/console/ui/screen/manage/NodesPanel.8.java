package com.norsator.symmetric.console.ui.screen.manage;

import bsh.Parser;

import com.norsator.symmetric.console.model.ConsoleEvent;
import com.norsator.symmetric.console.ui.common.ITitled;
import com.norsator.symmetric.console.ui.common.IView;
import com.norsator.symmetric.console.ui.common.UIVerticalLayout;
import com.norsator.symmetric.console.ui.common.UiConstants;
import com.norsator.symmetric.console.ui.common.UiUtils;
import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.Key;
import com.vaadin.flow.component.ShortcutRegistration;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.checkbox.Checkbox;
import com.vaadin.flow.component.confirmdialog.ConfirmDialog;
import com.vaadin.flow.component.contextmenu.MenuItem;
import com.vaadin.flow.component.dialog.Dialog;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.menubar.MenuBar;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.data.selection.SelectionListener;

import de.f0rce.ace.AceEditor;
import de.f0rce.ace.enums.AceMode;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.apache.commons.lang3.StringUtils;
import org.norsator.db.platform.IDatabasePlatform;
import org.norsator.db.sql.ISqlTransaction;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.io.data.CsvUtils;
import org.norsator.symmetric.io.data.DataEventType;
import org.norsator.symmetric.model.AbstractBatch;
import org.norsator.symmetric.model.Data;
import org.norsator.symmetric.model.Node;
import org.norsator.symmetric.model.Trigger;
import org.norsator.symmetric.model.TriggerHistory;
import org.norsator.symmetric.service.IDataService;
import org.norsator.symmetric.service.impl.DataService;
import org.norsator.vaadin.ui.common.CommonUiUtils;
import org.norsator.vaadin.ui.common.Label;

public class NodesPanel extends UIVerticalLayout implements IView, ITitled, ComponentEventListener<ClickEvent<MenuItem>>, SelectionListener<Grid<Object>, Object> {

    class EnterSqlToSendLayout extends VerticalLayout {

        private static final long serialVersionUID = 1L;

        private AceEditor editor;

        private Checkbox captureChanges;

        Set<Node> nodes;

        public EnterSqlToSendLayout(Set<Node> nodes, String targetNodeGroupId) {
            this.nodes = nodes;
            setMargin(false);
            setSpacing(true);

            String message = "SQL events will be sent to %s nodes in the %s group.  "
                    + "<br>Multiple SQL statements may be specified.  Use the ';' character to deliminate statements.  "
                    + "<br>To change the delimiter, set the first line of the script to the word \"delimiter\" followed by a space then the new delimiter and old delimiter.";
            Label instructions;
            if (targetNodeGroupId != null) {
                instructions = new Label(message(message, nodes.size(), targetNodeGroupId));                
            } else {
                // The removed phrase must match the message text exactly. Otherwise a second %s
                // remains with only one argument.
                message = message.replace(" in the %s group", "");
                instructions = new Label(message(message, nodes.size()));                
            }
            instructions.setWidthFull();
            add(instructions);

            HorizontalLayout dropDownLayout = new HorizontalLayout();

            // The values are always String.class and are never read. Only the keys matter, and
            // they are sorted into menu order in generateMenuBar.
            Map<String, Class<?>> commandMap = new HashMap<>();
            for (String command : UiConstants.COMMANDS) {
                commandMap.put(command, String.class);
            }
            MenuBar commandMenu = generateMenuBar("Commands", commandMap);
            dropDownLayout.add(commandMenu);

            Map<String, Class<?>> variableMap = new HashMap<>();
            for (String variable : UiConstants.VARIABLES) {
                variableMap.put(variable, String.class);
            }            
            MenuBar variableMenu = generateMenuBar("Variables", variableMap);
            dropDownLayout.add(variableMenu);

            add(dropDownLayout);

            editor = UiUtils.createAceEditor();
            editor.setMode(AceMode.sql);
            editor.setWidthFull();
            editor.setHeight("100px");
            add(editor);
            this.expand(editor);

            captureChanges = new Checkbox();
            captureChanges.setLabel(message("Allow changes from SQL to be captured?"));
            add(captureChanges);
        }

        protected MenuBar generateMenuBar(String menuName, Map<String, Class<?>> menuMap) {
            MenuBar menu = new MenuBar();
            MenuItem menuItems = menu.addItem(menuName);
            menuItems.add(UiUtils.getDropdownIcon());
            List<String> variables = new ArrayList<>(menuMap.keySet());
            Collections.sort(variables);
            for (String variable : variables) {
                menuItems.getSubMenu().addItem(variable, (ComponentEventListener<ClickEvent<MenuItem>>) event -> {
                    String text = editor.getValue();
                    MenuItem item = (MenuItem) event.getSource();
                    String var = item.getText();
                    if (var.startsWith("comment")) {
                        if (var.contains("begin")) {
                            var = "/*";
                        } else if (var.contains("end")) {
                            var = "*/";
                        } else {
                            var = var.substring(var.length() - 2, var.length());
                        }
                    }
                    // A null editor value means there is no text and no selection to replace, so
                    // the value is set outright.
                    if (text != null) {
                        editor.replaceTextAtCurrentSelection(var);
                    } else {
                        editor.setValue(var);
                    }
                });
            }
            return menu;
        }

        public void confirmSend() {
            if (StringUtils.isNotBlank(editor.getValue())) {
                // This does nothing when the editor is blank, and no dialog is opened.
                ConfirmDialog dialog = new ConfirmDialog(controller.getMessage("Confirm"),
                        message("The following SQL is to be sent to %s nodes.  Are you sure?\n\n%s",
                                nodes.size(),
                                editor.getValue()),
                        controller.getMessage("Ok"), (ComponentEventListener<ConfirmDialog.ConfirmEvent>) event -> {
                            try {
                                send();
                                // The layout is closed only after send succeeds. On failure the
                                // user stays on the form and the error goes to the log.
                                close();
                            } catch (Exception ex) {
                                CommonUiUtils.notify("Failed to queue up the data events to send.  Please check the log file for more details");
                                log.error(ex.getMessage(), ex);
                            }
                        }, controller.getMessage("Cancel"), (ComponentEventListener<ConfirmDialog.CancelEvent>) event -> {
                });
                dialog.open();
            }
        }

        public void send() {
            ISymmetricEngine engine = controller.getSymmetricEngine();
            IDatabasePlatform platform = engine.getDatabasePlatform();
            // Appends the capture-changes flag to each SQL event's row data
            DataService dataService = new DataService(engine, engine.getExtensionService()) {
                @Override
                public void insertSqlEvent(ISqlTransaction transaction, TriggerHistory history, String channelId, Node targetNode, String sql,
                        boolean isLoad, long loadId, String createBy, AbstractBatch.Status outgoingBatchStatus) {
                    Trigger trigger = engine.getTriggerRouterService().getTriggerById(history.getTriggerId(), false);
                    String reloadChannelId = getReloadChannelIdForTrigger(trigger, engine.getConfigurationService().getChannels(false));
                    sql = CsvUtils.escapeCsvData(sql);
                    // The row data is CSV: the escaped SQL as one quoted field, then the capture
                    // flag. For example, "select 1" with the box unchecked becomes "select 1","0".
                    // The quotes are added only when escaping did not already start the value with
                    // one. charAt(0) needs a non-empty string, and confirmSend only proceeds when
                    // the editor text is not blank.
                    if (sql.charAt(0) != '"') {
                        sql = "\"" + sql + "\"";
                    }

                    // The flag is read from the checkbox when each event is inserted, so every
                    // node in one send gets the same value.
                    if (captureChanges.getValue()) {
                        sql += ",\"1\"";
                    } else {
                        sql += ",\"0\"";
                    }

                    Data data = new Data(history.getSourceTableName(), DataEventType.SQL, sql, null, history,
                            isLoad ? reloadChannelId : channelId, null, null);
                    // The event is addressed to this one node, not to every node the trigger would
                    // route to.
                    data.setNodeList(targetNode.getNodeId());
                    // Only the load path writes the event and an outgoing batch with status NE, on
                    // the reload channel. The normal path inserts the data row alone, on the given
                    // channel.
                    if (isLoad) {
                        insertDataAndDataEventAndOutgoingBatch(transaction, data, targetNode.getNodeId(), isLoad, loadId, createBy, AbstractBatch.Status.NE, null,
                                -1);
                    } else {
                        insertData(transaction, data);
                    }
                }
            };
            ISqlTransaction transaction = null;
            try {
                transaction = platform.getSqlTemplate().startSqlTransaction();
                String createBy = controller.getConsoleUser().getUserId();
                StringBuilder nodeIds = new StringBuilder();
                for (Node targetNode : nodes) {
                    dataService.insertSqlEvent(transaction, targetNode, editor.getValue(), false, -1, createBy);
                    if (nodeIds.length() > 0) {
                        nodeIds.append(",");
                    }
                    nodeIds.append(targetNode.getNodeId());
                    // Each node's insert is committed on its own pass. If a later node fails, the
                    // rollback only discards that node's uncommitted insert, and events already
                    // committed for earlier nodes stay queued.
                    transaction.commit();
                }

                // The audit event is added only after every node has been committed, and it
                // records the full list of node ids and the SQL text.
                controller.getConsoleEventService().addEvent(new ConsoleEvent(controller.getConsoleUser().getUserId(), "Send sql",
                        findIdentity().getNodeId(), findIdentity().getNodeId(), null,
                        "Target Nodes: " + nodeIds.toString() + " SQL: " + editor.getValue()));
            } catch (Error ex) {
                if (transaction != null) {
                    transaction.rollback();
                }
                throw ex;
            } catch (RuntimeException ex) {
                if (transaction != null) {
                    transaction.rollback();
                }
                throw ex;
            } finally {
                if (transaction != null) {
                    transaction.close();
                }
            }
        }

        /**
         * This is a hook for an enclosing container to close itself. It does nothing by default.
         */
        protected void close() {
            // no-op
        }

    }

    class EnterBshToSendDialog extends Dialog {

        private static final long serialVersionUID = 1L;

        Button cancelButton;
        ShortcutRegistration cancelShortcutRegistration;

        public EnterBshToSendDialog(Set<Node> nodes, String targetNodeGroupId) {
            setModal(true);
            // Esc is handled by the cancel button's shortcut and not by the dialog itself, so the
            // layout can switch it off while a notification is open.
            setCloseOnEsc(false);
            setCloseOnOutsideClick(false);
            setResizable(true);
            setHeight("600px");
            setWidth("640px");

            EnterBshToSendLayout content = new EnterBshToSendLayout(nodes, targetNodeGroupId) {
                private static final long serialVersionUID = 1L;

                @Override
                protected void enableCancelShortcut(boolean enable) {
                    // Registering only when none is held, and clearing the field on removal, keeps
                    // exactly zero or one Esc shortcut at any time.
                    if (enable && cancelShortcutRegistration == null) {
                        cancelShortcutRegistration = cancelButton.addClickShortcut(Key.ESCAPE);
                    } else if (!enable && cancelShortcutRegistration != null) {
                        cancelShortcutRegistration.remove();
                        cancelShortcutRegistration = null;
                    }
                }

                // Closing the layout closes the whole dialog.
                @Override
                protected void close() {
                    EnterBshToSendDialog.this.close();
                }
            };

            add(content);

            setHeaderTitle(message("Enter BSH Script to Send"));

            Button validateButton = new Button(message("Validate"));
            validateButton.addClickListener(event -> content.validate());

            cancelButton = new Button(message("Cancel"));
            // The shortcut is registered at the start so that Esc cancels the dialog. The field
            // tracks it so that it can be removed and re-added later.
            cancelShortcutRegistration = cancelButton.addClickShortcut(Key.ESCAPE);
            cancelButton.addClickListener(event -> close());

            Button sendButton = UiUtils.createPrimaryButton(message("Send"), false);
            sendButton.addClickListener(event -> content.confirmSend());
            getFooter().add(validateButton, cancelButton, sendButton);
        }

    }

    class EnterBshToSendLayout extends VerticalLayout {

        private static final long serialVersionUID = 1L;

        private VerticalLayout innerContent;

        private AceEditor editor;

        private HorizontalLayout dropDownLayout;

        Set<Node> nodes;

        public EnterBshToSendLayout(Set<Node> nodes, String targetNodeGroupId) {
            this.nodes = nodes;
            setMargin(false);
            setSpacing(true);

            innerContent = new VerticalLayout();
            innerContent.setWidthFull();
            innerContent.setPadding(false);
            innerContent.setClassName("dialog-content");
            addAndExpand(innerContent);

            String message = "BSH events will be sent to %s nodes in the %s group.  Please enter the BSH script to send below.";                    
            Label instructions;
            if (targetNodeGroupId != null) {
                instructions = new Label(message(message, nodes.size(), targetNodeGroupId));                
            } else {
                message = message.replace(" in the %s group", "");
                instructions = new Label(message(message, nodes.size()));                
            }
            instructions.setWidthFull();
            // The label's default margin is cleared so that the text lines up with the editor and
            // menus in the inner content.
            instructions.getStyle().set("margin", null);

            innerContent.add(instructions);

            editor = UiUtils.createAceEditor();
            editor.setMode(AceMode.java);
            editor.setHeight("100px");
            editor.setWidthFull();

            dropDownLayout = new HorizontalLayout();

            Map<String, Class<?>> builtInVariableMap = new HashMap<>();
            for (String variables : UiConstants.BUILT_IN_VARIABLES) {
                builtInVariableMap.put(variables, String.class);
            }
            MenuBar builtInVariableMenu = generateMenuBar("Built-in Variables", builtInVariableMap);
            dropDownLayout.add(builtInVariableMenu);

            Map<String, Class<?>> variableMap = new HashMap<>();
            for (String variable : UiConstants.DATA_VARIABLES) {
                variableMap.put(variable, String.class);
            }            
            MenuBar variableMenu = generateMenuBar("Data Variables", variableMap);
            dropDownLayout.add(variableMenu);

            innerContent.add(dropDownLayout);

            innerContent.add(editor);
            innerContent.expand(editor);
        }

        protected MenuBar generateMenuBar(String menuName, Map<String, Class<?>> menuMap) {
            MenuBar menu = new MenuBar();
            MenuItem menuItems = menu.addItem(menuName);
            menuItems.add(UiUtils.getDropdownIcon());
            List<String> variables = new ArrayList<>(menuMap.keySet());
            Collections.sort(variables);
            for (String variable : variables) {
                menuItems.getSubMenu().addItem(variable, (ComponentEventListener<ClickEvent<MenuItem>>) event -> {
                    String text = editor.getValue();
                    MenuItem item = (MenuItem) event.getSource();
                    String var = item.getText();
                    // Only the text before the first space is inserted, so a label like "name -
                    // description" inserts "name".
                    if (var.contains(" ")) {
                        var = item.getText().substring(0, item.getText().indexOf(" "));
                    }
                    if (text != null) {
                        editor.replaceTextAtCurrentSelection(var);
                    } else {
                        editor.setValue(var);
                    }
                });
            }
            return menu;
        }

        public void confirmSend() {
            if (StringUtils.isNotBlank(editor.getValue())) {
                ConfirmDialog dialog = new ConfirmDialog(controller.getMessage("Confirm"),
                        message("About to send the BSH Script to %s nodes.  Are you sure?", nodes.size()),
                        controller.getMessage("Ok"), (ComponentEventListener<ConfirmDialog.ConfirmEvent>) event -> {
                            try {
                                send();
                                close();
                            } catch (Exception ex) {
                                CommonUiUtils.notify("Failed to queue up the data events to send.  Please check the log file for more details");
                                log.error(ex.getMessage(), ex);
                            }
                        }, controller.getMessage("Cancel"), (ComponentEventListener<ConfirmDialog.CancelEvent>) event -> {
                });
                dialog.open();
            }
        }

        public void send() {
            ISymmetricEngine engine = controller.getSymmetricEngine();
            IDatabasePlatform platform = engine.getDatabasePlatform();
            IDataService dataService = engine.getDataService();
            ISqlTransaction transaction = null;
            try {
                transaction = platform.getSqlTemplate().startSqlTransaction();
                String createBy = controller.getConsoleUser().getUserId();
                StringBuilder nodeIds = new StringBuilder();
                for (Node targetNode : nodes) {
                    // Script events are always queued on the "config" channel as non-load events,
                    // with load id -1.
                    dataService.insertScriptEvent(transaction, "config", targetNode, editor.getValue(), false, -1, createBy);
                    if (nodeIds.length() > 0) {
                        nodeIds.append(",");
                    }
                    nodeIds.append(targetNode.getNodeId());
                    transaction.commit();
                }

                controller.getConsoleEventService().addEvent(new ConsoleEvent(controller.getConsoleUser().getUserId(), "Send bsh",
                        findIdentity().getNodeId(), findIdentity().getNodeId(), null,
                        "Target Nodes: " + nodeIds.toString() + " BSH: " + editor.getValue()));
            } catch (Error ex) {
                if (transaction != null) {
                    transaction.rollback();
                }
                throw ex;
            } catch (RuntimeException ex) {
                if (transaction != null) {
                    transaction.rollback();
                }
                throw ex;
            } finally {
                if (transaction != null) {
                    transaction.close();
                }
            }
        }

        public void validate() {
            // An empty script is skipped, but a whitespace-only one is still parsed. Unlike
            // confirmSend, this checks isNotEmpty, not isNotBlank.
            if (StringUtils.isNotEmpty(editor.getValue())) {
                try {
                    // The script is wrapped in a method body so that a series of bare statements
                    // parses as one declaration. A syntax error throws, and its message is shown
                    // by the catch below.
                    Parser parser = new Parser(new StringReader("test() { " + editor.getValue() + "}"));
                    // parse line by line until the end of the script
                    while (!parser.Line());
                    CommonUiUtils.notify(null, "Valid Bean Shell script.", (opened) -> {
                        // While the notification is open, the dialog's Esc shortcut is removed so
                        // that Esc dismisses the notification and not the dialog. The shortcut is
                        // restored when the notification closes.
                        enableCancelShortcut(!opened);
                    });
                } catch (Exception e) {
                    CommonUiUtils.notify(null, e.getMessage(), (opened) -> {
                        enableCancelShortcut(!opened);
                    });
                }
            }
        }

        /**
         * This is a hook for the hosting dialog to toggle its Esc shortcut. It does nothing by
         * default.
         */
        protected void enableCancelShortcut(boolean enable) {
            // no-op
        }

        protected void close() {
            // no-op
        }

        /**
         * Components added here appear below the editor, inside the padded dialog content.
         */
        public void addToInnerContent(Component component) {
            innerContent.add(component);
        }
    }
}
