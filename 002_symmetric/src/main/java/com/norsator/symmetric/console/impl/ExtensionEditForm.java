/*
 * Builds and drives a Vaadin form for extension records, editing either one item (new or existing)
 * or a bulk set. initFields creates each input, binds it through a Binder to an Extension property
 * and adds it to fieldList under a label. save validates the binder, then either writes the bound
 * values into one bean or copies only the ticked fields onto every selected bean, saving each
 * through the engine's extension service. In bulk mode every validator passes, so isBulk must be
 * set before initFields runs; delete removes every selected extension by id, and both save and
 * delete log an event and notify any form listener.
 */
package com.norsator.symmetric.console.impl;

import com.vaadin.flow.component.AbstractField;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.HasValue;
import com.vaadin.flow.component.checkbox.Checkbox;
import com.vaadin.flow.component.select.Select;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.data.binder.Binder;
import com.vaadin.flow.data.binder.ValidationException;
import com.vaadin.flow.data.converter.StringToIntegerConverter;
import com.vaadin.flow.function.SerializablePredicate;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.norsator.symmetric.model.Extension;
import org.norsator.symmetric.model.NodeGroup;
import org.norsator.symmetric.service.IExtensionService;
import org.norsator.vaadin.ui.common.CommonUiUtils;
import com.norsator.symmetric.console.ui.common.ConsoleController;

/**
 * Reads and fills the base class state (binder, fieldList, isBulk, newItemFlag, itemSet, newItem,
 * formListener), which initFields sets up and save and delete consume.
 */
public class ExtensionEditForm extends AbstractEditForm<Extension> {
    
    private static final long serialVersionUID = 1L;

    /**
     * When newItemFlag is false and the form is not bulk, itemSet must hold at least one element,
     * since both initFields and save read its first element.
     */
    public ExtensionEditForm(ConsoleController controller, Set<Extension> itemSet, boolean newItemFlag) {
        super(controller, itemSet, newItemFlag);
    }

    @Override
    public void initFields() {

        // A fresh binder on each call replaces any earlier bindings; properties are bound by name,
        // so every string passed to bind below must match an Extension property.
        binder = new Binder<Extension>(Extension.class);

        TextField extensionId = new TextField();
        extensionId.setId("extensionId");
        extensionId.setClassName("input-long");
        // A TextField's empty value is the empty string, so this rejects a blank id on single-item
        // edits; the || isBulk term makes each validator in this form pass during bulk edits,
        // where fields may be left blank on purpose.
        binder.forField(extensionId).withValidator(
            (SerializablePredicate<String> & Serializable) field -> !field.equals(extensionId.getEmptyValue()) || isBulk, controller.getMessage("%s is required.", "Extension ID")).
            bind("extensionId");
        extensionId.setRequiredIndicatorVisible(!isBulk);
        fieldList.add(new FormField(extensionId, controller.getMessage("Extension ID")));
        
        // "ALL" is offered first, ahead of the node group ids in the order the configuration
        // service returns them; with no groups configured the list holds only "ALL".
        List<String> nodeGroupIds = new ArrayList<String>();
        nodeGroupIds.add("ALL");
        for (NodeGroup group : controller.getSymmetricEngine().getConfigurationService().getNodeGroups()) {
            nodeGroupIds.add(group.getNodeGroupId());
        }
        Select<String> nodeGroupId = new Select<String>(nodeGroupIds.toArray(new String[nodeGroupIds.size()]));
        nodeGroupId.setId("nodeGroupId");
        formatComboBox(nodeGroupId);   
        nodeGroupId.setClassName("input-long");
        // A Select holds null until a choice is made, so this null check is what makes the choice
        // required.
        binder.forField(nodeGroupId).withValidator(
            (SerializablePredicate<String> & Serializable) field -> field != null || isBulk, controller.getMessage("%s is required.", "Node Group")).
            bind("nodeGroupId");
        nodeGroupId.setRequiredIndicatorVisible(!isBulk);
        fieldList.add(new FormField(nodeGroupId, controller.getMessage("Node Group")));
        
        // Only these two types can be picked; the value change listener further down keys on
        // "bsh".
        List<String> extensionTypes = new ArrayList<String>();
        extensionTypes.add("java");
        extensionTypes.add("bsh");
        Select<String> extensionType = new Select<String>(extensionTypes.toArray(new String[extensionTypes.size()]));
        extensionType.setId("extensionType");
        formatComboBox(extensionType);
        extensionType.setClassName("input-long");
        binder.forField(extensionType).withValidator(
            (SerializablePredicate<String> & Serializable) field -> field != null || isBulk, controller.getMessage("%s is required.", "Type")).
            bind("extensionType");
        extensionType.setRequiredIndicatorVisible(!isBulk);
        fieldList.add(new FormField(extensionType, controller.getMessage("Type")));

        List<String> interfaceNames = new ArrayList<String>();
        interfaceNames.add("com.norsator.symmetric.security.IConsoleEventListener");
        interfaceNames.add("org.norsator.symmetric.transport.IAcknowledgeEventListener");
        interfaceNames.add("org.norsator.db.platform.IAlterDatabaseInterceptor");
        interfaceNames.add("org.norsator.symmetric.route.IBatchAlgorithm");
        interfaceNames.add("org.norsator.symmetric.file.IFileConflictResolver");
        interfaceNames.add("org.norsator.symmetric.io.data.transform.ISingleValueColumnTransform");
        interfaceNames.add("org.norsator.symmetric.io.data.transform.IMultipleValueColumnTransform");
        interfaceNames.add("org.norsator.symmetric.io.data.transform.ISingleNewAndOldValueColumnTransform");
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
        interfaceNames.add("org.norsator.symmetric.io.IOfflineClientListener");
        interfaceNames.add("org.norsator.symmetric.ext.IOfflineServerListener");
        interfaceNames.add("org.norsator.symmetric.ext.IOutgoingBatchFilter");
        interfaceNames.add("org.norsator.symmetric.config.IParameterFilter");
        interfaceNames.add("org.norsator.symmetric.config.IParameterSaveFilter");
        interfaceNames.add("org.norsator.symmetric.transport.ISyncUrlExtension");
        interfaceNames.add("org.norsator.symmetric.config.ITriggerCreationListener");        
        // Sorting by full class name makes the option order independent of the order of the add
        // calls above.
        Collections.sort(interfaceNames);
        Select<String> interfaceName = new Select<String>(interfaceNames.toArray(new String[interfaceNames.size()]));
        interfaceName.setId("interfaceName");
        interfaceName.setWidth("300px");
        interfaceName.setClassName("input-long");
        // Shown for bulk edits and for an existing extension whose type is "bsh"; a new item
        // starts hidden because no type is chosen yet, and an existing "java" extension also
        // starts hidden.
        interfaceName.setVisible(isBulk || (!newItemFlag && itemSet.iterator().next().getExtensionType().equals("bsh")));
        binder.forField(interfaceName).withValidator(
            (SerializablePredicate<String> & Serializable) field -> field != null || isBulk || !interfaceName.isVisible(), controller.getMessage("%s is required.", "Interface Name")).
            bind("interfaceName");
        interfaceName.setRequiredIndicatorVisible(!isBulk);
        // With no blank entry in the list, the user cannot select null; only the listener below
        // clears the value.
        interfaceName.setEmptySelectionAllowed(false);
        FormField interfaceNameField = new FormField(interfaceName, controller.getMessage("Interface Name"));
        fieldList.add(interfaceNameField);

        // Bulk edits get no listener, so there the interface name stays visible whatever type is
        // chosen.
        if (!isBulk) {
            // Choosing "bsh" shows the interface name row; any other choice, or clearing the type,
            // hides it and resets the value to null, so a stale interface name is not written to a
            // non-bsh extension.
            extensionType.addValueChangeListener((HasValue.ValueChangeListener<AbstractField.ComponentValueChangeEvent<Select<String>, String>>) event -> {
                if (event.getValue() != null && event.getValue().equals("bsh")) {
                    interfaceNameField.setVisible(true);
                } else {
                    interfaceNameField.setVisible(false);
                    interfaceName.setValue(null);
                }
            });
        }

        Checkbox enabled = new Checkbox();
        enabled.setId("enabled");
        // No validator is needed, as a checkbox always holds true or false.
        binder.forField(enabled).bind("enabled");
        fieldList.add(new FormField(enabled, controller.getMessage("Enabled")));
        
        TextField extensionOrder = new TextField();
        extensionOrder.setId("extensionOrder");
        extensionOrder.setClassName("input-long");
        // The converter turns the text into an Integer and reports the given message on
        // non-numeric text; empty text converts to null, which the validator then rejects outside
        // bulk mode. For example, "5" binds order 5, while "abc" fails conversion.
        binder.forField(extensionOrder).withConverter(new StringToIntegerConverter(controller.getMessage("Order must be an integer."))).
            withValidator((SerializablePredicate<Integer> & Serializable) field -> field != null || isBulk, controller.getMessage("%s is required.", "Order")).
            bind("extensionOrder");
        extensionOrder.setRequiredIndicatorVisible(!isBulk);
        fieldList.add(new FormField(extensionOrder, controller.getMessage("Order")));
        
    }

    @Override
    protected void generateNewItem() {
        // Blank bean that save fills through writeBean when newItemFlag is true.
        newItem = new Extension();
    }

    @Override
    public boolean save() {
        boolean success = false;

        // If any validator or converter fails, nothing is written or saved and the method returns
        // false.
        if (binder.validate().isOk()) {

            IExtensionService extensionService = controller.getSymmetricEngine().getExtensionService();

            if (!isBulk) {
                Extension extension = null;
                // An existing extension is edited in place: writeBean copies every bound field
                // into the first element of itemSet, and that same object is saved.
                if (!newItemFlag) {
                    try {
                        binder.writeBean(itemSet.iterator().next());
                    } catch (ValidationException e) {
                        // A failed write only shows a notification; the code below still stamps
                        // and saves the bean.
                        CommonUiUtils.notify("Failed to write to bean");
                    }
                    extension = itemSet.iterator().next();
                } else {
                    try {
                        binder.writeBean(newItem);
                    } catch (ValidationException e) {
                        CommonUiUtils.notify("Failed to write to bean");
                    }
                    extension = newItem;
                }
                // The current console user is recorded before each save, in both the single and
                // bulk branches.
                extension.setLastUpdateBy(controller.getConsoleUser().getUserId());
                extensionService.saveExtension(extension);
                
                // The event label follows newItemFlag, and the extension id names the record.
                addEvent(newItemFlag ? "Extension Created" : "Extension Modified", extension.getExtensionId());
            } else { // Bulk update
                // Each selected extension receives the same changes, but only from fields whose
                // bulk checkbox is ticked, so unticked properties keep each item's own value.
                for (Extension extension : itemSet) {
                    for (FormField formField : fieldList) {
                        HasValue<?, ?> field = formField.getField();
                        Checkbox checkbox = formField.getCheckbox();
                        if (checkbox != null && checkbox.getValue() && field instanceof Component) {
                            // Fields are matched by component id; an id with no case here, such as
                            // extensionId, is never copied, and a component without an id maps to
                            // the empty string and matches nothing.
                            switch ((String) ((Component) field).getId().orElse("")) {

                            case "nodeGroupId":
                                extension.setNodeGroupId((String) field.getValue());
                                break;
                            case "extensionType":
                                extension.setExtensionType((String) field.getValue());
                                break;
                            case "interfaceName":
                                extension.setInterfaceName((String) field.getValue());
                                break;
                            case "enabled":
                                // The checkbox value is a Boolean and is set as is.
                                extension.setEnabled((Boolean) field.getValue());
                                break;
                            case "extensionOrder":
                                // binder.validate() above has already run the integer converter,
                                // so any non-empty text reaching here is an integer. For example,
                                // "10" sets order 10; empty text leaves the order as it was.
                                String orderText = ((String) field.getValue()).trim();
                                if (!orderText.isEmpty()) {
                                    extension.setExtensionOrder(Integer.parseInt(orderText));
                                }
                                break;
                            }
                        }
                    }
                    extension.setLastUpdateBy(controller.getConsoleUser().getUserId());
                    extensionService.saveExtension(extension);
                }

                // One event covers the whole batch and carries the set of ids, so duplicate ids
                // appear once.
                addEvent("Extension Modified", itemSet.stream().map(i -> i.getExtensionId()).collect(Collectors.toSet()));
            }
            // Reached only after validation passed; the listener, if any, hears of it after all
            // saves are done.
            success = true;
            if (formListener != null) {
                formListener.formSaved();
            }
        }

        return success;
    }

    @Override
    public void delete() {

        IExtensionService extensionService = controller.getSymmetricEngine().getExtensionService();

        // Deletion goes by extension id, one item at a time; the event and listener call come
        // after the loop, so they run once per delete.
        for (Extension extension : itemSet) {
            extensionService.deleteExtension(extension.getExtensionId());
        }
        addEvent("Extension Deleted", itemSet.stream().map(i -> i.getExtensionId()).collect(Collectors.toSet()));
        if (formListener != null) {
            formListener.formDeleted();
        }
    }

    @Override
    protected List<String> getOrderedFieldIds() {
        // Lists the six field ids in the same order initFields creates them; each must equal an id
        // set on a component there.
        List<String> orderedFields = new ArrayList<String>();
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
        // The key field id matches both the component id and the bound property of the extension
        // id field.
        return "extensionId";
    }

    @Override
    public String getHelpSectionName() {
        return "_extensions";
    }
}
