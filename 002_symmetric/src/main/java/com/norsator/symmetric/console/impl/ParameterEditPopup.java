/*
 * Shows a dialog for editing one configuration parameter scoped to an external id and node group.
 * The constructor chooses an editor widget from the parameter's metadata type and fills it with
 * the stored value, decrypting "enc:" values. It also wires the Restore, Validate, Cancel and Save
 * buttons. Save and Restore both go through saveParameter, which writes or deletes the override
 * and logs a console event, then close the dialog and call the onParametersChanged hook. The
 * Escape shortcut on Cancel is removed while a nested confirm or notification dialog is open and
 * restored when it closes.
 */
package com.norsator.symmetric.console.impl;

import bsh.Parser;

import com.norsator.symmetric.console.model.ConsoleEvent;
import com.norsator.symmetric.console.ui.common.BaseDialog;
import com.norsator.symmetric.console.ui.common.BuiltInVariableListener;
import com.norsator.symmetric.console.ui.common.ConfirmDialog;
import com.norsator.symmetric.console.ui.common.ConsoleController;
import com.norsator.symmetric.console.ui.common.UiUtils;
import com.vaadin.flow.component.AbstractField;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.HasSize;
import com.vaadin.flow.component.Key;
import com.vaadin.flow.component.KeyModifier;
import com.vaadin.flow.component.ShortcutRegistration;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.checkbox.Checkbox;
import com.vaadin.flow.component.contextmenu.MenuItem;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.menubar.MenuBar;
import com.vaadin.flow.component.notification.Notification;
import com.vaadin.flow.component.orderedlayout.FlexComponent;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.textfield.TextArea;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.data.binder.Binder;
import com.vaadin.flow.data.converter.StringToIntegerConverter;

import de.f0rce.ace.AceEditor;
import de.f0rce.ace.enums.AceMode;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.norsator.db.sql.ISqlTemplate;
import org.norsator.properties.DefaultParameterParser.ParameterMetaData;
import org.norsator.properties.TypedProperties;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.common.ParameterConstants;
import org.norsator.symmetric.io.data.DataContext;
import org.norsator.symmetric.service.IParameterService;
import org.norsator.util.FormatUtils;
import org.norsator.vaadin.ui.common.CommonUiUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ParameterEditPopup extends BaseDialog {
    private static final long serialVersionUID = 1L;

    protected final Logger logger = LoggerFactory.getLogger(this.getClass());

    private String externalId;

    private String nodeGroupId;

    /**
     * Holds the editor widget as HasSize so that sizing calls work for Checkbox, TextArea,
     * TextField and AceEditor alike; later code casts it back after instanceof checks.
     */
    protected HasSize component;

    protected Button cancelButton;

    /**
     * A null value means the shortcut is currently disabled; setEscapeShortcutEnabled relies on
     * this to decide whether to add or remove it.
     */
    protected ShortcutRegistration escapeShortcut;

    /**
     * Neither field is assigned in this class; both are passed as they stand to
     * onParametersChanged after a save or restore.
     */
    protected TypedProperties originalParams = null;
    protected TypedProperties modifiedParams = null;

    public ParameterEditPopup (ConsoleController controller, ParameterMetaData param,
            String externalId, String nodeGroupId) {
        super(controller, "Edit Parameter : %s", param.getKey());

        this.externalId = externalId;
        this.nodeGroupId = nodeGroupId;

        setResizable(true);

        // Ctrl+M switches between full screen and the default 660x550 size; bindLifecycleTo
        // removes the listener once the dialog is detached.
        UI.getCurrent().addShortcutListener(() -> {
            if (!"100%".equals(getWidth())) {
                setWidth("100%");
                setHeight("100%");
            } else {
                setWidth("660px");
                setHeight("550px");
            }
        }, Key.KEY_M, KeyModifier.CONTROL).bindLifecycleTo(this);

        VerticalLayout layout = new VerticalLayout();
        layout.setWidthFull();
        layout.setMargin(false);
        layout.setClassName("dialog-content");
        addAndExpand(layout);

        if (StringUtils.isNotBlank(param.getDescription())) {
            Span description = new Span(param.getDescription());
            description.setWidthFull();
            layout.add(description);
        }

        IParameterService parameterService = controller.getSymmetricEngine().getParameterService();

        // Default size for the editor types; the checkbox, integer and plain text branches below
        // lower the height to 400px.
        setWidth("660px");
        setHeight("550px");
        // The built-in variable menu and the Validate button both depend on this flag and cast
        // component to AceEditor.
        boolean isBsh = param.isCodeType() && param.getKey().contains("bsh");
        // The checks run in order and the first matching type decides the widget, so a parameter
        // is only shown by the editor of the earliest type it matches.
        if (param.isBooleanType()) {
            component = 
                    new Checkbox(param.getKey());
            setHeight("400px");
        } else if (param.isTextBoxType()) {
            setResizable(true);
            component = 
                    new TextArea(param.getKey());
            component.setSizeFull();
        } else if (param.isSqlType()) {
            AceEditor editor = UiUtils.createAceEditor();
            editor.setMode(AceMode.sql);
            component = editor;
            component.setSizeFull();
        } else if (param.isXmlType()) {
            AceEditor editor = UiUtils.createAceEditor();
            editor.setMode(AceMode.xml);
            component = editor;
            component.setSizeFull();
        } else if (param.isCodeType()) {
            AceEditor editor = UiUtils.createAceEditor();
            editor.setMode(AceMode.java);
            component = editor;
            component.setSizeFull();
        } else if (param.isIntType()) {
            String key = param.getKey();
            component = new TextField(key);
            TextField textField = (TextField) component;
            Integer intVal = 0;
            // The binder only shows the converter's message while typing; its setter is empty, so
            // nothing is stored, and Save checks the integer again on its own.
            Binder<Integer> binder = new Binder<>();
            binder.setBean(intVal);
            binder.forField(textField)
            .withConverter(new StringToIntegerConverter(controller.getMessage("Value must be an integer")))
            .bind(bean -> bean, (bean, newValue) -> { });
            component.setWidthFull();
            setHeight("400px");
        } else {
            component = new TextField(param.getKey());
            component.setWidthFull();
            setHeight("400px");
        }

        Button restoreButton = null;
        // Holds only the overrides stored for this external id and node group, not the effective
        // engine values.
        TypedProperties params = loadParameters();
        Object value = params.get(param.getKey());

        Map<String, ParameterMetaData> map = ParameterConstants.getParameterMetaData();
        map.putAll(ConsoleConstants.getDefaultParameters());

        // Restore appears only when an override exists and the key has no known default or differs
        // from it. For example, stored "true" with default "false" shows Restore, while stored
        // "false" does not.
        if (value != null && (map.get(param.getKey()) == null
                || !((String) value).equals(map.get(param.getKey()).getDefaultValue()))) {
            restoreButton = new Button("Restore");
        }

        // A missing or blank override falls back to the engine's effective value, so the editor
        // always starts from what is in force.
        if (StringUtils.isBlank((String) value)) {
            value = parameterService.getString(param.getKey());
        }
        
        if (param.isBooleanType()) {
            try {
                // Boolean.parseBoolean gives true only for "true" in any letter case, so "TRUE"
                // becomes true and null becomes false.
                value = Boolean.parseBoolean((String) value);
            } catch (Exception ex) {
                value = Boolean.parseBoolean(param.getDefaultValue());
            }
        }

        if (value != null) {
            // Encrypted values carry the "enc:" prefix that saveParameter adds; the prefix is
            // stripped before decrypting so the user edits plain text.
            if (param.isEncryptedType() && ((String) value).startsWith("enc:")) {
                value = controller.getSymmetricEngine().getSecurityService()
                        .decrypt(((String) value).substring("enc:".length()));
            }
            // AceEditor takes a String, while the other fields receive the raw object, for example
            // a Boolean for the checkbox.
            if (component instanceof AceEditor) {
                ((AceEditor) component).setValue((String) value);
            } else if (component instanceof AbstractField<?, ?>) {
                ((AbstractField<?, Object>) component).setValue(value);
            }
        }

        if (isBsh) {
            // Create the button-component...
            MenuBar builtInVariableMenu = new MenuBar();
            MenuItem builtInVariables = builtInVariableMenu.addItem(controller.getMessage("Built-in Variables"));
            
            Component icon = UiUtils.getDropdownIcon();
            builtInVariables.add(icon);

            // Add the options to menu.
            Map<String, Class<?>> builtInVariableMap = new HashMap<>();
            builtInVariableMap.put(controller.getMessage("context - DataContext"), DataContext.class);
            builtInVariableMap.put(controller.getMessage("engine - ISymmetricEngine"), ISymmetricEngine.class);
            builtInVariableMap.put(controller.getMessage("log - Logger"), Logger.class);
            builtInVariableMap.put(controller.getMessage("sqlTemplate - ISqlTemplate"), ISqlTemplate.class);
            
            List<String> variables = new ArrayList<>(builtInVariableMap.keySet());
            // Labels are sorted because HashMap iteration order is unspecified, which keeps the
            // menu order stable.
            Collections.sort(variables);
           
            for (String variable : variables) {
                builtInVariables.getSubMenu().addItem(variable, e -> {
                    AceEditor editor = (AceEditor)component;
                    String text = editor.getValue();
                    MenuItem item = (MenuItem)e.getSource();
                    // Takes the label text up to the first space as the variable name, so "engine
                    // - ISymmetricEngine" inserts "engine"; this expects each label to start with
                    // the name followed by a space.
                    String var = item.getText().substring(0, item.getText().indexOf(" "));
                    // With existing text, the name replaces the current selection or is inserted
                    // at the cursor; with none, it becomes the whole value.
                    if (text != null) {
                        editor.replaceTextAtCurrentSelection(var);
                    } else {
                        editor.setValue(var);
                    }
                });
            }
            
            // Add the button to the layout.
            layout.add(builtInVariableMenu);
            ((AceEditor)component).addValueChangeListener(new BuiltInVariableListener((AceEditor)component, builtInVariableMap));
        }

        VerticalLayout fieldLayout = new VerticalLayout();
        fieldLayout.setSizeFull();
        if (component != null) {
            fieldLayout.add((Component)component);
        }
        layout.add(fieldLayout);

        // Gives the editor area all the remaining vertical space so the full-size editors fill the
        // dialog.
        layout.expand(fieldLayout);

        HorizontalLayout buttonLayout = new HorizontalLayout();
        buttonLayout.setSpacing(true);
        // The expanding empty Span pushes the buttons to the right edge.
        buttonLayout.addAndExpand(new Span());
        Button button;

        if (restoreButton != null) {
            restoreButton.addClickListener(event -> {
                // On confirmation, saving with a null value deletes the override so the default
                // applies again. The Escape shortcut is disabled while the confirm dialog is open
                // so Escape does not also close this dialog.
                ConfirmDialog.show(UI.getCurrent(),
                        "Restore Parameter?",
                        "Are you sure you want to restore the original value of this parameter?",
                        message("Yes"),
                        message("No"),
                        new ConfirmDialog.ConfirmCloseListener() {
                            private static final long serialVersionUID = 1L;

                            @Override
                            public void onClose(ConfirmDialog dialog) {
                                if (dialog.isConfirmed()) {
                                    saveParameter(param.getKey(), null,
                                            param.isEncryptedType());
                                    ParameterEditPopup.this.close();
                                    onParametersChanged(originalParams, modifiedParams);
                                }
                            }
                        }, opened -> setEscapeShortcutEnabled(!opened));
            });
            buttonLayout.add(restoreButton);
            buttonLayout.setVerticalComponentAlignment(FlexComponent.Alignment.END,
                    restoreButton);
        }
        
        if (isBsh) {
            Button validateButton = new Button(controller.getMessage("Validate"), event -> {
                try {
                    // Wraps the script in a method body "test() { ... }" so that loose statements
                    // parse. Line() returns true at end of input, and any parse error throws, so
                    // its message is shown in the notification instead.
                    Parser parser = new Parser(new StringReader("test() { " + ((AceEditor)component).getValue() + "}"));
                    // Parse until the end of the script is reached
                    while (!parser.Line()) {
                    }
                    CommonUiUtils.notify("", "Valid Bean Shell script.", 
                            opened -> setEscapeShortcutEnabled(!opened));
                } catch (Exception e) {
                    CommonUiUtils.notify("", e.getMessage(),
                            opened -> setEscapeShortcutEnabled(!opened));
                }
            });
            buttonLayout.add(validateButton);    
        }

        cancelButton = new Button(controller.getMessage("Cancel"));
        // Registers Escape at construction time; setEscapeShortcutEnabled later removes it and
        // creates it again around nested dialogs.
        escapeShortcut = cancelButton.addClickShortcut(Key.ESCAPE);
        cancelButton.addClickListener(event -> {
            close();
        });
        buttonLayout.add(cancelButton);
        buttonLayout.setVerticalComponentAlignment(FlexComponent.Alignment.END, cancelButton);

        button = new Button(controller.getMessage("Save"));
        button.addClassName("primary");
        button.addClickListener(event ->  {
            String fieldValue = null;
            if (param.isIntType()) {
                fieldValue = ((TextField)component).getValue().trim();
                // Comma grouping separators are stripped before the integer check, e.g. "1,000"
                // becomes "1000".
                fieldValue = fieldValue.replaceAll(",", "");
                // Returning here leaves the dialog open and the value unsaved, so the user can
                // correct it.
                if (!FormatUtils.isInteger(fieldValue)) {
                    Notification.show("Value is not an integer. Could not save.");
                    return;
                }
            } else if (component instanceof AceEditor) {
                fieldValue =  (String) ((AceEditor)component).getValue();
            } else if (component instanceof AbstractField<?,?>) {
                // A checkbox yields a Boolean, which is stored as "true" or "false".
                if (((AbstractField<?, ?>)component).getValue() instanceof Boolean) {
                    fieldValue =  String.valueOf(((AbstractField<?,?>)component).getValue()); 
                } else {
                    fieldValue =  (String) ((AbstractField<?,?>)component).getValue();
                }
            }
            // Saves first, then closes, then calls the hook, so an override of onParametersChanged
            // sees the stored change.
            saveParameter(param.getKey(),
                    fieldValue, param.isEncryptedType());
            close();
            onParametersChanged(originalParams, modifiedParams);
        });
        buttonLayout.add(button);
        buttonLayout.setVerticalComponentAlignment(FlexComponent.Alignment.END, button);

        layout.add(buttonLayout);
    }

    /**
     * Does nothing here; subclasses can override it to react after a save or restore.
     */
    public void onParametersChanged(TypedProperties oldParams, TypedProperties newParams) {

    }

    public TypedProperties loadParameters() {
        // Fetches only the database overrides for this dialog's external id and node group.
        return controller.getSymmetricEngine().getParameterService().getDatabaseParameters(
                externalId, nodeGroupId);
    }

    /**
     * A null value deletes the override instead of storing it. Otherwise, encrypted values are
     * stored as "enc:" plus the ciphertext, which is the prefix the constructor strips before
     * decrypting.
     */
    public void saveParameter(String key, Object value, boolean encrypted) {
        IParameterService parameterService = controller.getSymmetricEngine().getParameterService();
        if (value != null) {
            if (encrypted) {
                value = "enc:"
                        + controller.getSymmetricEngine().getSecurityService().encrypt((String) value);
            }
            parameterService.saveParameter(externalId, nodeGroupId, key,
                    value, controller.getConsoleUser().getUserId());
        } else {

            parameterService.deleteParameterWithUpdate(externalId, nodeGroupId, key);
        }

        // A console event is added for both saves and deletes, with the engine's node id in both
        // node positions and the key as the detail.
        String nodeId = controller.getSymmetricEngine().getNodeId();
        controller.getConsoleEventService().addEvent(
                new ConsoleEvent(controller.getConsoleUser().getUserId(),
                        "Edit Parameter", nodeId, nodeId, null, key));
    }

    protected void setEscapeShortcutEnabled(boolean enable) {
        // Adds or removes the shortcut only when its state actually changes, so repeated calls
        // with the same flag do nothing.
        if (enable && escapeShortcut == null) {
            escapeShortcut = cancelButton.addClickShortcut(Key.ESCAPE).bindLifecycleTo(this);
        } else if (!enable && escapeShortcut != null) {
            escapeShortcut.remove();
            escapeShortcut = null;
        }
    }
}
