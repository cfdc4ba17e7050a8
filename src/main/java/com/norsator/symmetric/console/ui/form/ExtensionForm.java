/*
 * Builds the Vaadin form for extension records: creating one, editing one, saving a copy,
 * bulk-editing a set and deleting. initFields builds a Binder over the fields and, for a single
 * existing record, keeps its original id, type, interface and code. save uses those originals to
 * decide between a plain save, a rename and a confirmation dialog that warns before the code is
 * replaced. When code must be regenerated, writeExtensionText uses reflection on the chosen
 * interface to produce a template. writeMethods, writeType and writeVariableName fill in that
 * template's methods, types and parameter names.
 */
package com.norsator.symmetric.console.ui.form;

import com.google.common.reflect.TypeToken;
import com.norsator.symmetric.console.ui.common.IUIController;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.HasValue;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.checkbox.Checkbox;
import com.vaadin.flow.component.confirmdialog.ConfirmDialog;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.icon.Icon;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.select.Select;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.data.binder.Binder;
import com.vaadin.flow.data.binder.ValidationException;
import com.vaadin.flow.data.converter.StringToIntegerConverter;

import de.f0rce.ace.AceEditor;
import de.f0rce.ace.enums.AceMode;

import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.norsator.symmetric.model.Extension;
import org.norsator.symmetric.model.NodeGroup;
import org.norsator.symmetric.service.IExtensionService;
import org.norsator.vaadin.ui.common.CommonUiUtils;

public class ExtensionForm extends AbstractForm<Extension> {

    private static final long serialVersionUID = 1L;

    /**
     * The four original values are captured only when editing one existing record and stay null
     * for new or bulk forms. saveExtension compares originalId to detect a rename, save compares
     * type and interface to decide whether to confirm, and a first copy is seeded with
     * originalExtensionText.
     */
    protected String originalId;
    protected String originalExtensionType;
    protected String originalInterfaceName;
    protected String originalExtensionText;
    
    /**
     * Passes everything to AbstractForm; the flags there decide which branch of initFields and
     * save runs.
     */
    public ExtensionForm(IUIController controller, Set<Extension> itemSet, boolean newItemFlag, boolean deleteFlag) {
        super(controller, itemSet, newItemFlag, deleteFlag);
    }

    @Override
    public void initFields() {
        // A single existing record is assumed to be the only item in itemSet, so its iterator's
        // first element is the one being edited.
        if (!newItemFlag && !isBulk) {
            Extension originalExtension = itemSet.iterator().next();
            originalId = originalExtension.getExtensionId();
            originalExtensionType = originalExtension.getExtensionType();
            originalInterfaceName = originalExtension.getInterfaceName();
            originalExtensionText = originalExtension.getExtensionText();
        }
        
        // Fields are bound by property name strings, so each bind call must match an Extension
        // property name.
        binder = new Binder<>(Extension.class);

        TextField extensionId = new TextField();
        extensionId.setId("extensionId");
        extensionId.setClassName("input-long");
        // Blank ids pass in bulk mode because bulk saves copy only the fields whose checkbox is
        // ticked, and the id field is never one of them.
        binder.forField(extensionId)
            .withValidator(value -> !StringUtils.isBlank(value) || isBulk, controller.getMessage("%s is required.", "Extension ID"))
            .bind("extensionId");
        extensionId.setRequiredIndicatorVisible(!isBulk);
        fieldList.add(new FormField(extensionId, controller.getMessage("Extension ID")));

        // "ALL" is always offered first, followed by every node group id the configuration service
        // returns, in that service's order.
        List<String> nodeGroupIds = new ArrayList<>(); 
        nodeGroupIds.add("ALL");
        for (NodeGroup group : controller.getSymmetricEngine().getConfigurationService().getNodeGroups()) {
            nodeGroupIds.add(group.getNodeGroupId());
        }
        Select<String> nodeGroupId = new Select<>();
        nodeGroupId.setItems(nodeGroupIds);
        nodeGroupId.setId("nodeGroupId");
        formatComboBox(nodeGroupId);
        binder.forField(nodeGroupId)
            .withValidator(value -> value != null || isBulk, controller.getMessage("%s is required.", "Node Group"))
            .bind("nodeGroupId");
        nodeGroupId.setRequiredIndicatorVisible(!isBulk);
        fieldList.add(new FormField(nodeGroupId, controller.getMessage("Node Group")));
        
        List<String> extensionTypes = new ArrayList<>(); 
        extensionTypes.add("java");
        extensionTypes.add("bsh");
        // Only these two values can be chosen; writeExtensionText compares the stored type with
        // Extension.EXTENSION_TYPE_JAVA to choose a class wrapper or bare methods.
        Select<String> extensionType = new Select<>();
        extensionType.setItems(extensionTypes);
        extensionType.setId("extensionType");
        formatComboBox(extensionType);
        binder.forField(extensionType)
            .withValidator(value -> value != null || isBulk, controller.getMessage("%s is required.", "Type"))
            .bind("extensionType");
        extensionType.setRequiredIndicatorVisible(!isBulk);
        fieldList.add(new FormField(extensionType, controller.getMessage("Type")));
        
        // Each entry is later loaded with Class.forName, so a name that cannot be loaded produces
        // no template, only a logged warning.
        List<String> interfaceNames = new ArrayList<>();
        interfaceNames.add("com.norsator.symmetric.security.IConsoleEventListener");
        interfaceNames.add("org.norsator.symmetric.transport.IAcknowledgeEventListener");
        interfaceNames.add("org.norsator.db.platform.IAlterDatabaseInterceptor");
        interfaceNames.add("org.norsator.symmetric.route.IBatchAlgorithm");
        interfaceNames.add("org.norsator.symmetric.file.IFileConflictResolver");
        interfaceNames.add("org.norsator.symmetric.io.data.transform.ISingleValueColumnTransform");
        interfaceNames.add("org.norsator.symmetric.io.data.transform.IMultipleValueColumnTransform");
        interfaceNames.add("org.norsator.symmetric.io.data.transform.ISingleNewAndOldValueColumnTransform");
        interfaceNames.add("org.norsator.symmetric.io.data.reader.IExtractDataFilter");
        interfaceNames.add("org.norsator.symmetric.io.data.writer.IDatabaseWriterConflictResolver");
        interfaceNames.add("org.norsator.symmetric.io.data.writer.IDatabaseWriterFilter");
        interfaceNames.add("org.norsator.symmetric.io.data.writer.IDatabaseWriterErrorHandler");
        interfaceNames.add("org.norsator.symmetric.integrate.IPublisherFilter");
        interfaceNames.add("org.norsator.symmetric.route.IDataRouter");
        interfaceNames.add("org.norsator.symmetric.ext.IHeartbeatListener");
        interfaceNames.add("org.norsator.symmetric.ext.IRegistrationRedirect");
        interfaceNames.add("org.norsator.symmetric.load.IClientReloadListener");
        interfaceNames.add("org.norsator.symmetric.load.ILoadSyncLifecycleListener");
        interfaceNames.add("org.norsator.symmetric.load.IReloadGenerator");
        interfaceNames.add("org.norsator.symmetric.load.IReloadListener");
        interfaceNames.add("org.norsator.symmetric.load.IReloadVariableFilter");
        interfaceNames.add("org.norsator.symmetric.monitor.IMonitorType");
        interfaceNames.add("org.norsator.symmetric.notification.INotificationType");
        interfaceNames.add("org.norsator.symmetric.config.INodeIdCreator");
        interfaceNames.add("org.norsator.symmetric.config.INodeIdGenerator");
        interfaceNames.add("org.norsator.symmetric.security.INodePasswordFilter");
        interfaceNames.add("org.norsator.symmetric.security.ISmtpPasswordFilter");
        interfaceNames.add("org.norsator.symmetric.io.IOfflineClientListener");
        interfaceNames.add("org.norsator.symmetric.ext.IOfflineServerListener");
        interfaceNames.add("org.norsator.symmetric.ext.IOutgoingBatchFilter");
        interfaceNames.add("org.norsator.symmetric.config.IParameterFilter");
        interfaceNames.add("org.norsator.symmetric.config.IParameterSaveFilter");
        interfaceNames.add("org.norsator.symmetric.transport.ISyncUrlExtension");
        interfaceNames.add("org.norsator.symmetric.config.ITriggerCreationListener");
        interfaceNames.add("org.norsator.symmetric.ext.IPurgeListener");
        // Sorted so the dropdown lists the interfaces alphabetically by fully qualified name.
        Collections.sort(interfaceNames);
        Select<String> interfaceName = new Select<>();
        interfaceName.setItems(interfaceNames);
        interfaceName.setId("interfaceName");
        interfaceName.setWidth("300px");
        // Empty selection lets the interface be null; the validator below still rejects null
        // unless the form is bulk or the type select currently reads "java".
        interfaceName.setEmptySelectionAllowed(true);
        binder.forField(interfaceName)
            .withValidator(value -> value != null || isBulk || "java".equals(extensionType.getValue()), controller.getMessage("Interface Name is required for BeanShell extensions."))
            .bind("interfaceName");
        FormField interfaceNameField = new FormField(interfaceName, controller.getMessage("Interface Name"));
        fieldList.add(interfaceNameField);
        
        Checkbox enabled = new Checkbox();
        enabled.setId("enabled");
        binder.forField(enabled)
            .bind("enabled");
        fieldList.add(new FormField(enabled, controller.getMessage("Enabled")));
        
        TextField extensionOrder = new TextField();
        extensionOrder.setId("extensionOrder");
        extensionOrder.setClassName("input-long");
        // The converter turns the text into an Integer and fails with the given message on
        // non-integer text; an empty field converts to null, which the validator rejects outside
        // bulk mode.
        binder.forField(extensionOrder)
            .withConverter(new StringToIntegerConverter(controller.getMessage("Order must be an integer.")))
            .withValidator(value -> value != null || isBulk, controller.getMessage("%s is required.", "Order"))
            .bind("extensionOrder");
        extensionOrder.setRequiredIndicatorVisible(!isBulk);
        fieldList.add(new FormField(extensionOrder, controller.getMessage("Order")));
    }

    @Override
    protected void generateNewItem() {
        newItem = new Extension();
    }

    @Override
    public boolean save(boolean saveAsCopy) {
        // Every save path requires the whole binder to validate; if it does not, nothing is
        // written and false is returned.
        if (binder.validate().isOk()) {
            IExtensionService extensionService = controller.getSymmetricEngine().getExtensionService();
            Extension extension;
            if (!isBulk) {
                if (!newItemFlag) {
                    try {
                        if (saveAsCopy) {
                            // A copy item is created only once and reused on later copy saves;
                            // because no field binds the code, it is seeded with the original code
                            // so the copy keeps it.
                            if (newItem == null) {
                                generateNewItem();
                                newItem.setExtensionText(originalExtensionText);
                            }
                            binder.writeBean(newItem);
                        } else {
                            binder.writeBean(itemSet.iterator().next());
                        }
                    } catch (ValidationException e) {
                        CommonUiUtils.notify("Failed to write to bean");
                    }
                    if (saveAsCopy) {
                        extension = newItem;
                    } else {
                        extension = itemSet.iterator().next();
                    }
                    // Every save path stamps the current console user as last updater before
                    // saving.
                    extension.setLastUpdateBy(controller.getConsoleUser().getUserId());

                    if (saveAsCopy) {
                        // A copy without code, such as a copy of a record with blank text, gets a
                        // generated template instead.
                        if (StringUtils.isBlank(extension.getExtensionText())) {
                            writeExtensionText(extension);
                        }
                        extensionService.saveExtensionAsCopy(extension);
                    } else {
                        // If any interface or type have been modified, warn it will replace existing code
                        if (StringUtils.isNotBlank(extension.getExtensionText())) {
                            // A change counts only when an original value existed; a record first
                            // saved without an interface never triggers the dialog when one is
                            // picked.
                            boolean interfaceNameChanged = StringUtils.isNotBlank(originalInterfaceName) && !originalInterfaceName.equals(extension.getInterfaceName());
                            boolean extensionTypeChanged = StringUtils.isNotBlank(originalExtensionType) && !originalExtensionType.equals(extension.getExtensionType());
                            if (interfaceNameChanged || extensionTypeChanged) {
                                // The cancel shortcut is turned off while the dialog is open; the
                                // dialog's Cancel button turns it back on.
                                formListener.getFormLayout().enableCancelShortcut(false);
                                // The real save happens later in this callback, so save returns
                                // false now; on OK it overwrites the code with a new template,
                                // saves or renames, logs the event, then notifies the listener and
                                // closes the form.
                                new ConfirmChangeDialog(extension, interfaceNameChanged, (confirmed) -> {
                                    if (confirmed) {
                                        writeExtensionText(extension);
                                        saveExtension(extension);
                                        addEvent("Extension Modified", extension.getExtensionId());
                                        if (formListener != null) {
                                            formListener.formSaved();
                                            formListener.closeForm(true);
                                        }
                                    }
                                }).open();
                                return false;
                            }
                        } else {
                            // A record with no code gets a template straight away without asking,
                            // since there is nothing to lose.
                            writeExtensionText(extension);
                        }
                        // Reached when the code exists but neither type nor interface changed, or
                        // after a template was written for blank code.
                        saveExtension(extension);
                    }
                } else {
                    try {
                        // New records always get a template generated from the chosen interface
                        // and type, replacing any code on newItem.
                        binder.writeBean(newItem);
                    } catch (ValidationException e) {
                        CommonUiUtils.notify("Failed to write to bean");
                    }
                    extension = newItem;
                    writeExtensionText(extension);
                    extension.setLastUpdateBy(controller.getConsoleUser().getUserId());
                    extensionService.saveExtension(extension);
                }
                // One audit event per single save, named by whether the form was opened for a new
                // record.
                addEvent(newItemFlag ? "Extension Created" : "Extension Modified", extension.getExtensionId());
            } else {
                // Bulk mode copies only the fields whose checkbox is ticked onto every item,
                // matching each field by its component id; the two flags record whether type or
                // interface was touched.
                boolean extensionTypeChanged = false;
                boolean interfaceNameChanged = false;
                for (Extension savedExtension : itemSet) {
                    for (FormField formField : fieldList) {
                        HasValue<?,?> field = formField.getField();
                        Checkbox checkbox = formField.getCheckbox();
                        // Fields without an id, or with an id not in this switch such as
                        // extensionId, are skipped.
                        if (checkbox != null && checkbox.getValue() && field instanceof Component) {
                            switch ((((Component) field).getId().orElse(""))) {
                            case "nodeGroupId":
                                savedExtension.setNodeGroupId((String) field.getValue());
                                break;
                            case "extensionType":
                                savedExtension.setExtensionType((String) field.getValue()); 
                                extensionTypeChanged = true;
                                break;
                            case "interfaceName":
                                savedExtension.setInterfaceName((String) field.getValue()); 
                                interfaceNameChanged = true;
                                break;
                            case "enabled":
                                savedExtension.setEnabled((Boolean) field.getValue());
                                break;
                            case "extensionOrder":
                                // The raw text is read here rather than the converted value; blank
                                // text leaves each item's order unchanged, and other text has
                                // already passed the binder's integer converter during validate.
                                String orderText = ((String) field.getValue()).trim();
                                if (!orderText.isEmpty()) {
                                    savedExtension.setExtensionOrder(Integer.parseInt(orderText));
                                }
                                break;
                            }
                        }
                    }
                    // The last updater is set on every item, even when no checkbox was ticked.
                    savedExtension.setLastUpdateBy(controller.getConsoleUser().getUserId());
                }
                // In bulk mode a ticked type or interface replaces the code of every item, so
                // confirmation comes first; on OK each item gets a new template and a plain save,
                // never a rename.
                if (interfaceNameChanged || extensionTypeChanged) {
                    formListener.getFormLayout().enableCancelShortcut(false);
                    new ConfirmChangeDialog(interfaceNameChanged, (confirmed) -> {
                        if (confirmed) {
                            for (Extension savedExtension : itemSet) {
                                writeExtensionText(savedExtension);
                                extensionService.saveExtension(savedExtension);
                            }
                            addEvent("Extension Modified", itemSet.stream().map(e -> e.getExtensionId()).collect(Collectors.toSet()));
                            if (formListener != null) {
                                formListener.formSaved();
                                formListener.closeForm(true);
                            }
                        }
                    }).open();
                    return false;
                }
                // With no type or interface change the items are saved with their existing code.
                for (Extension savedExtension : itemSet) {
                    extensionService.saveExtension(savedExtension);
                }
                addEvent("Extension Modified", itemSet.stream().map(e -> e.getExtensionId()).collect(Collectors.toSet()));
            }
            // The synchronous paths notify the listener but, unlike the dialog callbacks, do not
            // close the form here.
            if (formListener != null) {
                formListener.formSaved();
            }
            return true;
        }
        return false;
    }

    /**
     * Renames when a single edited record's id changed, e.g. originalId "a" and a new id "b" calls
     * renameExtension("a", extension); originalId is null for new and bulk forms, so those always
     * save plainly.
     */
    private void saveExtension(Extension extension) {
        IExtensionService extensionService = controller.getSymmetricEngine().getExtensionService();
        if (originalId != null && !originalId.equals(extension.getExtensionId())) {
            extensionService.renameExtension(originalId, extension);
        } else {
            extensionService.saveExtension(extension);
        }
    }

    /**
     * An inner class, so it can use the enclosing form's controller and formListener.
     */
    private class ConfirmChangeDialog extends ConfirmDialog {

        private static final long serialVersionUID = 1L;

        /**
         * Bulk variant: with no extension, the dialog shows a generic message and no code editor
         * or copy button.
         */
        public ConfirmChangeDialog(boolean interfaceChanged, Consumer<Boolean> confirmConsumer) {
            this(null, interfaceChanged, confirmConsumer);
        }
        
        public ConfirmChangeDialog(Extension extension, boolean interfaceChanged, Consumer<Boolean> confirmConsumer) {
            // When both type and interface changed, the interface header and message win, because
            // only interfaceChanged is tested.
            if (interfaceChanged) {
                setHeader(controller.getMessage("Confirm Interface Change"));
            } else {
                setHeader(controller.getMessage("Confirm Extension Type Change"));
            }
            Span description;
            if (extension != null) {
                description = new Span(controller.getMessage(interfaceChanged
                    ? "The Interface Name field has changed.  This will replace the below code with a template for the new interface.  Are you sure you want to change the '%s' extension's interface?"
                    : "The Extension Type field has changed.  This will replace the below code with a template for the interface using the new extension type.  Are you sure you want to change the '%s' extension's type?",
                    extension.getExtensionId()));
            } else {
                description = new Span(controller.getMessage(interfaceChanged 
                    ? "The Interface Name field has changed.  This will replace the existing code for the extensions you are editing.  Are you sure you want to change the extensions' interfaces?"
                    : "The Extension Type field has changed.  This will replace the existing code for the extensions you are editing.  Are you sure you want to change the extensions' types?"));
                
            }
            description.setWidthFull();
            
            VerticalLayout textLayout = new VerticalLayout(description);
            
            if (extension != null) {
                AceEditor editor = CommonUiUtils.createAceEditor();
                editor.setWidthFull();
                // The size is set asynchronously from the browser window; for example a 1400 by
                // 900 window gives a 1200px by 800px dialog with a 560px editor.
                UI.getCurrent().getPage().retrieveExtendedClientDetails(details -> {
                    setWidth((details.getWindowInnerWidth()-200) + "px");
                    setHeight((details.getWindowInnerHeight()-100) + "px");
                    editor.setHeight((details.getWindowInnerHeight()-340) + "px");
                });
                editor.setReadOnly(true);
                // Shows the current code read-only; it has not been replaced yet, because the
                // template is written only after OK.
                editor.setValue(extension.getExtensionText());
                editor.setMode(AceMode.java);
                editor.getElement().getStyle().set("padding", "16px 0");
                
                textLayout.add(editor);
                textLayout.expand(editor);
            }
            setText(textLayout);
            
            // Cancel reports false, restores the cancel shortcut that save turned off, and closes;
            // OK reports true and leaves closing the form to the callback.
            setCancelButton(controller.getMessage("Cancel"), event -> {
                confirmConsumer.accept(false);
                formListener.getFormLayout().enableCancelShortcut(true);
                close();
            });
            setConfirmButton(controller.getMessage("OK"), event -> {
                confirmConsumer.accept(true);
                close();
            });
            if (extension != null) {
                // The reject slot holds a copy button that puts the current code on the clipboard
                // through a temporary textarea and execCommand("copy"); the code is passed as $0
                // rather than pasted into the script.
                Button copyButton = new Button(controller.getMessage("Copy Existing Code"), new Icon(VaadinIcon.COPY), event -> {
                    UI.getCurrent().getPage().executeJs(
                            "const textarea = document.createElement(\"textarea\");"
                                    + "textarea.value = $0;"
                                    + "document.body.appendChild(textarea);"
                                    + "textarea.select();"
                                    + "document.execCommand(\"copy\");"
                                    + "document.body.removeChild(textarea);",
                            extension.getExtensionText());
                });
                setRejectButton(copyButton);
            } else {
                // Without an editor, the description takes the spare height.
                textLayout.expand(description);
            }
            textLayout.getElement().getStyle().set("margin", "0");
        }

    }
        
    /**
     * Does nothing when no interface is set. Java extensions get a class named MyClass that
     * implements the interface, while BeanShell extensions get bare methods; the classes collected
     * as imports are then prepended as import lines.
     */
    private void writeExtensionText(Extension extension) {
        if (StringUtils.isNotBlank(extension.getInterfaceName())) {
            try {
                Class<?> interfaceClass = Class.forName(extension.getInterfaceName());
                StringBuilder text = new StringBuilder();
                Set<Class<?>> imports = new HashSet<>();
                imports.add(interfaceClass);
                if (Extension.EXTENSION_TYPE_JAVA.equals(extension.getExtensionType())) {
                    text.append("\npublic class MyClass implements ");
                    text.append(interfaceClass.getSimpleName()).append(" {\n");
                    writeMethods(text, interfaceClass, imports, true);
                    text.append("}");
                } else { // BeanShell
                    writeMethods(text, interfaceClass, imports, false);
                }
                for (Class<?> importedClass : imports) {
                    // Array classes are unwrapped to their element type, e.g. String[][] becomes
                    // String, so the import names a real class.
                    while (importedClass.isArray()) {
                        importedClass = importedClass.getComponentType();
                    }
                    String name = importedClass.getName();
                    // Primitives are skipped, and so are java.lang names with fewer than three
                    // dots: java.lang.String (two dots) gets no import, java.lang.reflect.Method
                    // (three) does; '$' becomes '.', so a.b.Outer$Inner imports a.b.Outer.Inner.
                    if (!importedClass.isPrimitive() && (!name.startsWith("java.lang") || (StringUtils.countMatches(name, '.') >= 3))) {
                        // Each import is inserted at position zero, so the imports end up above
                        // the code in the reverse of the HashSet's iteration order.
                        text.insert(0, "import " + name.replace("$", ".") + ";\n");
                    }
                }
                extension.setExtensionText(text.toString());
            } catch (ClassNotFoundException e) {
                log.warn("Failed to generate code for extension '" + extension.getExtensionId() + "'", e);
            }
        }
        
    }

    /**
     * Writes a stub for each public method that reflection reports on the interface, including
     * inherited ones; Java stubs are indented four spaces and bodies eight.
     */
    private void writeMethods(StringBuilder text, Class<?> interfaceClass, Set<Class<?>> imports, boolean isJava) {
        text.append("\n");
        int methodCount = 0;
        int totalMethodCount = interfaceClass.getMethods().length;
        for (java.lang.reflect.Method method : interfaceClass.getMethods()) {
            if (isJava) {
                text.append("    ");
            }
            String modifiers = Modifier.toString(method.getModifiers());
            // Drops "abstract" and tidies spaces, e.g. "public abstract" becomes "public", so the
            // stub reads as an implementation.
            modifiers = modifiers.replace("abstract", "").replace("  ", " ").trim();
            text.append(modifiers).append(" ");
            writeType(text, interfaceClass, imports, method.getGenericReturnType());
            text.append(" ").append(method.getName()).append("(");
            java.lang.reflect.Parameter[] parameters = method.getParameters();
            Type[] parameterTypes = method.getGenericParameterTypes();
            Set<String> nameSet = new HashSet<>();
            for (int i=0; i<parameters.length; i++) {
                writeType(text, interfaceClass, imports, parameterTypes[i]);
                text.append(" ");
                writeVariableName(text, interfaceClass, parameters[i], parameterTypes[i], nameSet);
                if (i < parameters.length-1) {
                    text.append(", ");
                }
            }
            text.append(") {\n    ");
            if (isJava) {
                text.append("    ");
            }
            // The return type is resolved against the interface before its default is chosen: none
            // for void, true for boolean methods named beforeWrite or filterData, false for other
            // boolean methods, Character.MIN_VALUE for char, 0 for other primitives and null for
            // objects.
            Class<?> returnType = TypeToken.of(interfaceClass).resolveType(method.getGenericReturnType()).getRawType();
            if (!"void".equals(returnType.getSimpleName())) {
                if (returnType.isPrimitive()) {
                    if (returnType.equals(boolean.class)) {
                        if (method.getName().equals("beforeWrite") || method.getName().equals("filterData") ) {
                            text.append("return true;");
                        } else {
                            text.append("return false;");
                        }
                    } else if (returnType.equals(char.class)) {
                        text.append("return Character.MIN_VALUE;");
                    } else {
                        text.append("return 0;");
                    }
                } else {
                    text.append("return null;");
                }
            }
            text.append("\n");
            if (isJava) {
                text.append("    ");
            }
            text.append("}");
            // Java code gets a blank line after every method; BeanShell omits it after the last
            // one. With three methods, methodCount is 0 and 1 for the first two, then 2, which
            // equals 3 - 1, so the third gets no separator.
            if (isJava || methodCount < totalMethodCount-1) {
                text.append("\n\n");
                methodCount++;
            }
        }
    }

    /**
     * Resolves type variables against the interface, records the raw class for importing and
     * writes its simple name, recursing into type arguments; for example List<String> is written
     * as "List<String>" and both List and String are added to imports.
     */
    private void writeType(StringBuilder text, Class<?> interfaceClass, Set<Class<?>> imports, Type type) {
        Class<?> clazz = TypeToken.of(interfaceClass).resolveType(type).getRawType();
        type = TypeToken.of(interfaceClass).resolveType(type).getType();
        imports.add(clazz);
        text.append(clazz.getSimpleName());
        if (type instanceof ParameterizedType) {
            Type[] argumentTypes = ((ParameterizedType) type).getActualTypeArguments();
            if (argumentTypes.length > 0) {
                text.append("<");
                for (int i=0; i<argumentTypes.length; i++) {
                    writeType(text, interfaceClass, imports, argumentTypes[i]);
                    if (i < argumentTypes.length-1) {
                        text.append(", ");
                    }
                }
                text.append(">");
            }
        }
    }

    /**
     * Uses the real parameter name when reflection has one. Otherwise it derives a name from the
     * type: an "I" before a capital is stripped, all-capital names are lowercased, and otherwise
     * only the first letter is lowered, so IDataRouter gives "dataRouter".
     */
    private void writeVariableName(StringBuilder text, Class<?> interfaceClass, java.lang.reflect.Parameter parameter, Type type, Set<String> nameSet) {
        if (parameter.isNamePresent()) {
            text.append(parameter.getName());
        } else {
            Class<?> clazz = TypeToken.of(interfaceClass).resolveType(type).getRawType();
            String name = clazz.getSimpleName().replace("[]", "");
            if (name.startsWith("I") && StringUtils.isAllUpperCase(name.substring(1, 2))) {
                name = name.substring(1);
            }
            if (StringUtils.isAllUpperCase(name)) {
                name = name.toLowerCase();
            } else {
                name = name.substring(0, 1).toLowerCase() + name.substring(1);
            }
            // nameSet is fresh for each method. A repeat or a primitive gets the first free
            // numeric suffix, e.g. two int parameters become "int0" and "int1", and two Strings
            // become "string" and "string0".
            if (nameSet.contains(name) || clazz.isPrimitive()) {
                int i = 0;
                while (nameSet.contains(name + i)) i++;
                name = name + i;
            }
            text.append(name);
            nameSet.add(name);
        }
    }

    /**
     * Deletes each selected record by id, then logs one event that carries the set of deleted ids
     * before notifying the listener.
     */
    @Override
    public void delete() {
        IExtensionService extensionService = controller.getSymmetricEngine().getExtensionService();
        for (Extension extension : itemSet) {
            extensionService.deleteExtension(extension.getExtensionId());
        }
        addEvent("Extension Deleted", itemSet.stream().map(e -> e.getExtensionId()).collect(Collectors.toSet()));
        if (formListener != null) {
            formListener.formDeleted();
        }
    }

    @Override
    protected List<String> getOrderedFieldIds() {
        // The ids must match those given to the fields in initFields and set the order in which
        // they appear.
        List<String> orderedFields = new ArrayList<>();
        orderedFields.add("extensionId");
        orderedFields.add("nodeGroupId");
        orderedFields.add("extensionType");
        orderedFields.add("interfaceName");
        orderedFields.add("enabled");
        orderedFields.add("extensionOrder");
        return orderedFields;
    }

    @Override
    public String getKeyId() {
        // The key property is the extension id, the same property the id field binds to.
        return "extensionId";
    }

    @Override
    public String getHelpSectionName() {
        return "_extensions";
    }

}
