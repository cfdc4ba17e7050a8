/*
 * Shows a resizable dialog for editing one configuration parameter stored for a given external id
 * and node group. The constructor picks an editor from the parameter's metadata type and loads the
 * stored value, falling back to the effective value from the parameter service and decrypting
 * "enc:" values. It then adds snippet menus for SQL and BeanShell code, and Restore, Validate,
 * Cancel and Save buttons. Save and Restore both go through setParameter, which writes or deletes
 * the value and logs a console event; they then close the dialog and call the refresh hook. The
 * Escape shortcut for Cancel is switched off while a confirm dialog or notification is open and
 * back on afterwards, through the shared cancelRegistration.
 */
package com.norsator.symmetric.console.ui.screen.configure;

import bsh.Parser;

import com.norsator.symmetric.console.common.ConsoleConstants;
import com.norsator.symmetric.console.model.ConsoleEvent;
import com.norsator.symmetric.console.ui.common.BshSuggester;
import com.norsator.symmetric.console.ui.common.IUIController;
import com.norsator.symmetric.console.ui.common.UIWindow;
import com.norsator.symmetric.console.ui.common.UiConstants;
import com.norsator.symmetric.console.ui.common.UiUtils;
import com.vaadin.flow.component.AbstractField;
import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.HasSize;
import com.vaadin.flow.component.Key;
import com.vaadin.flow.component.KeyModifier;
import com.vaadin.flow.component.ShortcutRegistration;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.checkbox.Checkbox;
import com.vaadin.flow.component.confirmdialog.ConfirmDialog;
import com.vaadin.flow.component.contextmenu.MenuItem;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.menubar.MenuBar;
import com.vaadin.flow.component.notification.Notification;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.textfield.TextArea;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.data.binder.Binder;
import com.vaadin.flow.data.binder.Setter;
import com.vaadin.flow.data.converter.StringToIntegerConverter;
import com.vaadin.flow.function.ValueProvider;
import com.vaadin.flow.server.Command;

import de.f0rce.ace.AceEditor;
import de.f0rce.ace.enums.AceMode;

import java.io.Serializable;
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

/**
 * Subclasses can override refresh to react after a save or restore. oldParams and newParams are
 * passed to it but are not assigned in this class, so they stay null unless a subclass sets them.
 */
public class ParameterEditPopup extends UIWindow {
    private static final long serialVersionUID = 1L;

    protected final Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * Holds whichever editor the constructor chose, typed as HasSize so every kind fits; later
     * code uses instanceof checks to cast it back before reading or writing its value.
     */
    protected HasSize paramField;

    protected Button cancelButton;
    
    /**
     * Escape shortcut for Cancel; enableCancelShortcut treats null as "disabled" and non-null as
     * "enabled".
     */
    protected ShortcutRegistration cancelRegistration;

    /**
     * Every read in getParameters and every write in setParameter is scoped by this external id
     * and node group.
     */
    private String externalId;
    private String nodeGroupId;
    
    protected TypedProperties oldParams = null;
    protected TypedProperties newParams = null;

    public ParameterEditPopup(IUIController controller, ParameterMetaData param, String externalId, String nodeGroupId) {
        super(controller, "Edit Parameter : %s", param.getKey());
        this.externalId = externalId;
        this.nodeGroupId = nodeGroupId;
        this.setResizable(true);

        // Ctrl+M toggles between maximized and default size
        UI.getCurrent().addShortcutListener((Command & Serializable) () -> {
            // A width of exactly "100%" is the only marker for maximized, so the first Ctrl+M
            // always maximizes. bindLifecycleTo drops the listener once the dialog is detached.
            if(!"100%".equals(this.getWidth())) {
                this.setWidth("100%");
                this.setHeight("100%");
            } else {
                this.setWidth("660px");
                this.setHeight("550px");
            }
        }, Key.KEY_M, KeyModifier.CONTROL).bindLifecycleTo(this);
        
        final VerticalLayout layout = new VerticalLayout();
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
        
        // The default size is set before the type branches so that the checkbox, integer and plain
        // text kinds can lower the height to 400px, while text boxes and code editors keep 550px.
        this.setWidth("660px");
        this.setHeight("550px");

        // The BeanShell menu, suggester and Validate button below all cast paramField to
        // AceEditor.
        boolean isBsh = param.isCodeType() && param.getKey().contains("bsh");
        
        // Only the first matching type check applies, so the order of these checks decides the
        // editor when metadata reports more than one type.
        if (param.isBooleanType()) {
            paramField = new Checkbox(param.getKey());
            this.setHeight("400px");
        } else if (param.isTextBoxType()) {
            this.setResizable(true);
            paramField = new TextArea(param.getKey());
            paramField.setSizeFull();
        } else if (param.isSqlType()) {
            AceEditor editor = UiUtils.createAceEditor();
            editor.setMode(AceMode.sql);
            paramField = editor;
            paramField.setSizeFull();
        } else if (param.isXmlType()) {
            AceEditor editor = UiUtils.createAceEditor();
            editor.setMode(AceMode.xml);
            paramField = editor;
            paramField.setSizeFull();
        } else if (param.isCodeType()) {
            AceEditor editor = UiUtils.createAceEditor();
            editor.setMode(AceMode.java);
            paramField = editor;
            paramField.setSizeFull();
        } else if (param.isIntType()) {
            String key = param.getKey();
            paramField = new TextField(key);
            TextField textField = (TextField) paramField;
            Integer intVal = 0;
            // The converter gives inline validation with the localized message as the user types.
            // The Save handler runs its own integer check on the raw text, independent of this
            // binder.
            Binder<Integer> binder = new Binder<Integer>();
            binder.setBean(intVal);
            binder.forField(textField).withConverter(
                    new StringToIntegerConverter(controller.getMessage("Value must be an integer"))).bind(
                            (ValueProvider<Integer, Integer> & Serializable) bean -> bean,
                            (Setter<Integer, Integer> & Serializable) (bean, value) -> bean = value);
            paramField.setWidthFull();
            this.setHeight("400px");
        } else {
            paramField = new TextField(param.getKey());
            paramField.setWidthFull();
            this.setHeight("400px");
        }
        
        // Restore is offered only when a value is stored for this scope and either the key has no
        // known metadata or the value differs from its default. For example, a stored "true" with
        // default "false" gets a Restore button, while a stored "false" does not.
        Button restoreButton = null;
        TypedProperties params = getParameters();
        Object value = params.get(param.getKey());
        Map<String,ParameterMetaData> map = ParameterConstants.getParameterMetaData();
        // Merges the console's own parameter metadata into the core metadata, so keys defined by
        // either source are compared with a default.
        map.putAll(ConsoleConstants.getParameterMetaData());
        if (value != null && (map.get(param.getKey()) == null || !((String)value).equals(map.get(param.getKey()).getDefaultValue()))) {
            restoreButton = new Button("Restore");
        }
        
        // StringUtils.isBlank also covers null, so a missing or blank scoped value shows the value
        // the service currently resolves for the key instead.
        if (StringUtils.isBlank((String) value)) {
            value = parameterService.getString(param.getKey());
        }

        if (param.isBooleanType()) {
            try {
                // Boolean.parseBoolean gives true only for "true" in any letter case, so null or
                // any other text shows an unchecked box.
                value = Boolean.parseBoolean((String) value);
            } catch (Exception ex) {
                value = Boolean.parseBoolean(param.getDefaultValue());
            }
        }

        if (value != null) {

            // Stored encrypted values carry an "enc:" prefix, which is stripped before decrypting
            // so the user edits plain text. setParameter adds the prefix back on save.
            if (param.isEncryptedType() && ((String) value).startsWith("enc:")) {
                    value = controller.getSymmetricEngine().getSecurityService()
                            .decrypt(((String) value).substring("enc:".length()));
             
            }

            // AceEditor is checked first and gets a String. Other fields get the raw object, which
            // is a Boolean for the checkbox and a String for the text fields.
            if (paramField instanceof AceEditor) {
                ((AceEditor) paramField).setValue((String) value);
            } else if (paramField instanceof AbstractField){
                ((AbstractField) paramField).setValue(value);
            }
        }
        
        // Only the map keys are read, sorted into menu items; the String.class values serve just
        // to fill the map type that generateMenuBar takes.
        if (param.isSqlType()) {
            HorizontalLayout dropDownLayout = new HorizontalLayout();
            Map<String,Class<?>> commandMap = new HashMap<String,Class<?>>();
            for(String command : UiConstants.COMMANDS) {
                commandMap.put(command, String.class);
            }
            MenuBar commandMenu = generateMenuBar("Commands", commandMap, paramField);
            dropDownLayout.add(commandMenu);
            
            Map<String,Class<?>> variableMap= new HashMap<String,Class<?>>();
            
            for(String variable : UiConstants.VARIABLES) {
                variableMap.put(variable, String.class);
            }
            
            MenuBar variableMenu = generateMenuBar("Variables", variableMap, paramField);
            dropDownLayout.add(variableMenu);
            layout.add(dropDownLayout);
        }
        
        // Each label has the form "name - Type", and a click inserts the text before the first
        // space. For example, "engine - ISymmetricEngine" inserts "engine". The same map, with its
        // classes, feeds the BshSuggester for completions.
        if (isBsh) {
            MenuBar builtInVariableMenu = new MenuBar();
            MenuItem builtInVariables = builtInVariableMenu.addItem(controller.getMessage("Built-in Variables"));
            builtInVariables.add(UiUtils.getDropdownIcon());
            Map<String,Class<?>> builtInVariableMap = new HashMap<String,Class<?>>();
            builtInVariableMap.put(controller.getMessage("context - DataContext"), DataContext.class);
            builtInVariableMap.put(controller.getMessage("engine - ISymmetricEngine"), ISymmetricEngine.class);
            builtInVariableMap.put(controller.getMessage("log - Logger"), Logger.class);
            builtInVariableMap.put(controller.getMessage("sqlTemplate - ISqlTemplate"), ISqlTemplate.class);
            
            List<String> variables = new ArrayList<>(builtInVariableMap.keySet());
            Collections.sort(variables);
            
            for (String variable : variables) {
                builtInVariables.getSubMenu().addItem(variable, (ComponentEventListener<ClickEvent<MenuItem>> & Serializable) event -> {
                    AceEditor editor = (AceEditor) paramField;
                    String text = editor.getValue();
                    MenuItem item = event.getSource();
                    String var = item.getText().substring(0, item.getText().indexOf(" "));
                    // A null editor value is handled by setting the whole value instead of
                    // replacing the current selection.
                    if(text != null) {
                        editor.replaceTextAtCurrentSelection(var);
                    } else {
                        editor.setValue(var);
                    }
                });
            }
            layout.add(builtInVariableMenu);
            ((AceEditor) paramField).addValueChangeListener(new BshSuggester((AceEditor) paramField, builtInVariableMap));
        }
        
        // The field sits in its own full-size layout, which is expanded to take the leftover
        // height so that resizable editors grow with the dialog.
        VerticalLayout fieldLayout = new VerticalLayout();
        fieldLayout.setSizeFull();
        if (paramField != null) {
            fieldLayout.add((Component) paramField);
        }
        layout.add(fieldLayout);
        layout.expand(fieldLayout);

        if (restoreButton != null) {
            restoreButton.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) event -> {
                // Escape is switched off while the confirm dialog is open so it cannot close this
                // window underneath it; choosing No turns it back on. Choosing Yes passes null to
                // setParameter, which deletes the scoped value.
                enableCancelShortcut(false);
                new ConfirmDialog(controller.getMessage("Restore Parameter?"),
                        controller.getMessage("Are you sure you want to restore the original value of this parameter?"),
                        controller.getMessage("Yes"), (ComponentEventListener<ConfirmDialog.ConfirmEvent> & Serializable) e -> {
                            setParameter(param.getKey(), null, param.isEncryptedType());
                            close();
                            refresh(oldParams, newParams, null);
                        }, controller.getMessage("No"), (ComponentEventListener<ConfirmDialog.CancelEvent> & Serializable) e -> {
                            enableCancelShortcut(true);
                        }).open();
            });
            // Write privilege on "Parameters Screen" gates both Restore and Save. Without it the
            // button is disabled, and its tooltip names the user's role.
            if (controller.getConsoleUser().hasPrivilegeWrite("Parameters Screen")) {
                restoreButton.setEnabled(true);
            } else {
                restoreButton.setEnabled(false);
                restoreButton.getElement().setAttribute("title", String.format("Your role '%s' does not have the privileges needed for this action.", controller.getConsoleUser().getRole()));
            }
            getFooter().add(restoreButton);
        }  
        if (isBsh) {
            Button validateButton = new Button(controller.getMessage("Validate"), (ComponentEventListener<ClickEvent<Button>> & Serializable) event -> {
                try {
                    // The script is wrapped in "test() { ... }" so its statements parse as a
                    // method body. Line() returns true at end of input, so the loop parses every
                    // line, and a syntax error throws with the message shown to the user.
                    Parser parser = new Parser(new StringReader("test() { " + ((AceEditor) paramField).getValue() + "}"));
                    while (!parser.Line()) ;
                    // The callback turns Escape off while the notification is open and back on
                    // once it closes.
                    CommonUiUtils.notify("", "Valid Bean Shell script.", (opened) -> enableCancelShortcut(!opened));
                } catch (Exception e) {
                    CommonUiUtils.notify("", e.getMessage(), (opened) -> enableCancelShortcut(!opened));
                }
            });
            getFooter().add(validateButton);
        }
        
        cancelButton = new Button(controller.getMessage("Cancel"));
        // Kept so enableCancelShortcut can remove and later add back this Escape binding.
        cancelRegistration = cancelButton.addClickShortcut(Key.ESCAPE);
        cancelButton.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) event -> {
            close();
        });

        Button saveButton = new Button(controller.getMessage("Save"));
        saveButton.addClassName("primary");
        saveButton.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) event -> {
            String fieldValue = null;
            if (param.isIntType()) {
                // Commas are stripped first, so "1,000" is saved as "1000".
                fieldValue = ((TextField) paramField).getValue().trim();
                fieldValue = fieldValue.replaceAll(",", "");
                // When the text is not an integer after comma stripping, the handler returns
                // before saving or closing, so the user can correct the value.
                if (!FormatUtils.isInteger(fieldValue)) {
                    Notification.show("Value is not an integer. Could not save.");
                    return;
                }
            } else if(paramField instanceof AceEditor){
                fieldValue = ((AceEditor) paramField).getValue();                
            } else if (paramField instanceof AbstractField){
                // Checkbox values are Boolean and are stored as "true" or "false"; other
                // AbstractFields already hold a String.
                if(((AbstractField) paramField).getValue() instanceof Boolean) {
                    fieldValue = String.valueOf(((AbstractField) paramField).getValue());
                } else {
                    fieldValue = (String) ((AbstractField) paramField).getValue();
                } 
            }
        
            // The value is saved before the dialog closes, and refresh then receives the same
            // string, so an override sees exactly what was stored.
            setParameter(param.getKey(), fieldValue, param.isEncryptedType());
            close();
            refresh(oldParams, newParams, fieldValue);
        });
        if (controller.getConsoleUser().hasPrivilegeWrite("Parameters Screen")) {
            saveButton.setEnabled(true);
        } else {
            saveButton.setEnabled(false);
            saveButton.getElement().setAttribute("title", String.format("Your role '%s' does not have the privileges needed for this action.", controller.getConsoleUser().getRole()));
        }
        getFooter().add(cancelButton, saveButton);

    }
    
    protected MenuBar generateMenuBar(String menuName, Map<String,Class<?>> menuMap, HasSize edit) {
        AceEditor editor = (AceEditor) paramField;
        MenuBar menu = new MenuBar();
        MenuItem menuItems = menu.addItem(menuName);
        menuItems.add(UiUtils.getDropdownIcon());
        
        List<String> variables = new ArrayList<>(menuMap.keySet());
        Collections.sort(variables);
        
        for (String variable : variables) {
            menuItems.getSubMenu().addItem(variable, (ComponentEventListener<ClickEvent<MenuItem>> & Serializable) event -> {
                String text = editor.getValue();
                MenuItem item = event.getSource();
                String var = item.getText();
                if(var.startsWith("comment")) {
                    if(var.contains("begin")) {
                        var = "/*";
                    } else if(var.contains("end")) {
                        var = "*/";
                    } else {
                        var = var.substring(var.length()-2,var.length());
                    }
                } 
                   
                // A null editor value is handled by setting the text directly instead of replacing
                // a selection.
                if(text != null) {
                    editor.replaceTextAtCurrentSelection(var);
                } else {
                    editor.setValue(var);
                }
            });
        }
        return menu;
    }
    
    /**
     * Does nothing here; the save and restore handlers call it after closing so subclasses can
     * update the screen that opened the dialog.
     */
    public void refresh(TypedProperties oldParams, TypedProperties newParams, String value) {
    }
    
    /**
     * Returns only the parameters stored for this external id and node group, without defaults.
     * That is why the constructor falls back to the parameter service for blank values.
     */
    public TypedProperties getParameters() {
        return controller.getSymmetricEngine().getParameterService().getDatabaseParameters(externalId, nodeGroupId);
    }

    /**
     * A null value deletes the scoped parameter. A non-null value is encrypted with an "enc:"
     * prefix when flagged, then saved under the current user id. Each call, save or delete,
     * records an "Edit Parameter" console event with the engine's node id.
     */
    public void setParameter(String key, Object value, boolean encrypted) {
        IParameterService parameterService = controller.getSymmetricEngine().getParameterService();
        if (value != null) {
            if (encrypted) {
            	value = "enc:" + controller.getSymmetricEngine().getSecurityService().encrypt((String)value);
            }
            parameterService.saveParameter(externalId, nodeGroupId, key, value, controller.getConsoleUser().getUserId());
            // Enabling cluster locking refreshes the lock entries right away; the comparison
            // ignores letter case, so "TRUE" also triggers it.
            if (key.equals("cluster.lock.enabled") && value.toString().equalsIgnoreCase("true")) {
                controller.getSymmetricEngine().getClusterService().refreshLockEntries();
            }
        } else {
            parameterService.deleteParameterWithUpdate(externalId, nodeGroupId, key);
        }
        String nodeId = controller.getSymmetricEngine().getNodeId();
        controller.getConsoleEventService().addEvent(
                new ConsoleEvent(controller.getConsoleUser().getUserId(), "Edit Parameter", nodeId, nodeId, null, key));
    }
    
    /**
     * Calling this twice with the same flag has no further effect: enabling skips an existing
     * registration and disabling skips a missing one. A registration added here is bound to the
     * dialog's lifecycle.
     */
    protected void enableCancelShortcut(boolean enable) {
        if (enable && cancelRegistration == null) {
            cancelRegistration = cancelButton.addClickShortcut(Key.ESCAPE).bindLifecycleTo(this);
        } else if (!enable && cancelRegistration != null) { 
            cancelRegistration.remove();
            cancelRegistration = null;
        }
    }

}
