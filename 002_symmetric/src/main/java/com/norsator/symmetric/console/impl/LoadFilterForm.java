/*
 * Builds and runs an edit form for load filters tied to node group links, for one new or existing
 * filter or for several at once in bulk mode. initFields creates each input, binds it by property
 * name to a LoadFilterNodeGroupLink through a Binder, and files it in either the main or the
 * advanced field list. The component IDs set there are the keys that saveFieldsToLoadFilter and
 * getOrderedFieldIds depend on. save validates, then either writes the bound values into one bean
 * or copies only the ticked fields onto every selected filter, persists them, records an event and
 * notifies the listener.
 */
package com.norsator.symmetric.console.impl;

import com.norsator.symmetric.console.ui.common.ConsoleController;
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
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.norsator.symmetric.model.LoadFilter;
import org.norsator.symmetric.model.LoadFilter.LoadFilterType;
import org.norsator.symmetric.model.NodeGroupLink;
import org.norsator.symmetric.service.IConfigurationService;
import org.norsator.symmetric.service.ILoadFilterService;
import org.norsator.symmetric.service.impl.LoadFilterService.LoadFilterNodeGroupLink;
import org.norsator.vaadin.ui.common.CommonUiUtils;

/**
 * The state that initFields fills and that save and delete read lives in inherited fields: binder,
 * fieldList, advancedFieldList, itemSet, newItem, newItemFlag, isBulk and formListener.
 */
public class LoadFilterForm extends AbstractEditForm<LoadFilterNodeGroupLink> {

    private static final long serialVersionUID = 1L;

    /**
     * save reads only the first element of itemSet when editing a single existing filter, and
     * loops over all of itemSet in bulk mode and in delete.
     */
    public LoadFilterForm(ConsoleController controller, Set<LoadFilterNodeGroupLink> itemSet, boolean newItemFlag) {
        super(controller, itemSet, newItemFlag);
    }

    @Override
    public void initFields() {
        // The Binder is built from the bean class so the bind calls below can name properties as
        // strings; each name must match a property of LoadFilterNodeGroupLink, or the bind fails
        // as soon as the form is built.
        binder = new Binder<>(LoadFilterNodeGroupLink.class);

        TextField loadFilterId = new TextField();
        loadFilterId.setId("loadFilterId");
        loadFilterId.setClassName("input-long");
        // The isBulk term makes every required-field validator pass in bulk mode, so blank values
        // are accepted there; otherwise a value equal to the field's empty value is rejected with
        // the required message.
        binder.forField(loadFilterId).withValidator((Serializable & SerializablePredicate<String>) value -> (!value.equals(loadFilterId.getEmptyValue()) || isBulk), controller.getMessage("%s is required.", "Filter Id"))
                .bind("loadFilterId");
        loadFilterId.setRequiredIndicatorVisible(!isBulk);
        fieldList.add(new FormField(loadFilterId, controller.getMessage("Filter Id")));

        IConfigurationService configService = controller.getSymmetricEngine().getConfigurationService();

        Select<NodeGroupLink> nodeGroupLink = new Select<>();
        // The links come from a single call to the configuration service with false as its
        // argument, so the choices are fixed when the form is built.
        nodeGroupLink.setItems(configService.getNodeGroupLinks(false));
        nodeGroupLink.setId("nodeGroupLink");
        formatComboBox(nodeGroupLink);
        nodeGroupLink.setClassName("input-long");
        binder.forField(nodeGroupLink).withValidator((Serializable & SerializablePredicate<NodeGroupLink>) value -> (value != null || isBulk), controller.getMessage("%s is required.", "Group Link"))
                .bind("nodeGroupLink");
        nodeGroupLink.setRequiredIndicatorVisible(!isBulk);
        fieldList.add(new FormField(nodeGroupLink, controller.getMessage("Group Link")));

        // The choices are every LoadFilterType constant, in declaration order.
        Select<LoadFilterType> loadFilterType = new Select<>(LoadFilterType.values());
        loadFilterType.setId("loadFilterType");
        formatComboBox(loadFilterType);
        loadFilterType.setClassName("input-long");
        binder.forField(loadFilterType).withValidator((Serializable & SerializablePredicate<LoadFilterType>) value -> (value != null || isBulk), controller.getMessage("%s is required.", "Type"))
                .bind("loadFilterType");
        loadFilterType.setRequiredIndicatorVisible(!isBulk);
        fieldList.add(new FormField(loadFilterType, controller.getMessage("Type")));

        // Fields in advancedFieldList are made visible only in bulk mode; Target Table and Filter
        // Order go into fieldList and are not hidden here.
        advancedFieldList = new ArrayList<>();

        TextField targetCatalogName = new TextField();
        targetCatalogName.setId("targetCatalogName");
        targetCatalogName.setClassName("input-long");
        binder.forField(targetCatalogName).bind("targetCatalogName");
        targetCatalogName.setVisible(isBulk);
        advancedFieldList.add(new FormField(targetCatalogName, controller.getMessage("Target Catalog")));

        TextField targetSchemaName = new TextField();
        targetSchemaName.setId("targetSchemaName");
        targetSchemaName.setClassName("input-long");
        binder.forField(targetSchemaName).bind("targetSchemaName");
        targetSchemaName.setVisible(isBulk);
        advancedFieldList.add(new FormField(targetSchemaName, controller.getMessage("Target Schema")));

        TextField targetTableName = new TextField();
        targetTableName.setId("targetTableName");
        targetTableName.setClassName("input-long");
        binder.forField(targetTableName).withValidator((Serializable & SerializablePredicate<String>) value -> (!value.equals(targetTableName.getEmptyValue()) || isBulk), controller.getMessage("%s is required.", "Target Table"))
                .bind("targetTableName");
        targetTableName.setRequiredIndicatorVisible(!isBulk);
        fieldList.add(new FormField(targetTableName, controller.getMessage("Target Table")));

        Checkbox filterOnUpdate = new Checkbox();
        filterOnUpdate.setId("filterOnUpdate");
        binder.forField(filterOnUpdate).bind("filterOnUpdate");
        filterOnUpdate.setVisible(isBulk);
        advancedFieldList.add(new FormField(filterOnUpdate, controller.getMessage("Filter on Update")));

        Checkbox filterOnInsert = new Checkbox();
        filterOnInsert.setId("filterOnInsert");
        binder.forField(filterOnInsert).bind("filterOnInsert");
        filterOnInsert.setVisible(isBulk);
        advancedFieldList.add(new FormField(filterOnInsert, controller.getMessage("Filter on Insert")));

        Checkbox filterOnDelete = new Checkbox();
        filterOnDelete.setId("filterOnDelete");
        binder.forField(filterOnDelete).bind("filterOnDelete");
        filterOnDelete.setVisible(isBulk);
        advancedFieldList.add(new FormField(filterOnDelete, controller.getMessage("Filter on Delete")));

        TextField loadFilterOrder = new TextField();
        loadFilterOrder.setId("loadFilterOrder");
        loadFilterOrder.setClassName("input-long");
        // Text that is not an integer fails in the converter with its own message before the
        // validator runs; a blank entry converts to null, which the null check rejects unless in
        // bulk mode.
        binder.forField(loadFilterOrder).withConverter(new StringToIntegerConverter(controller.getMessage("Filter Order must be an integer.")))
                .withValidator((Serializable & SerializablePredicate<Integer>) value -> (value != null || isBulk), controller.getMessage("%s is required.", "Filter Order"))
                .bind("loadFilterOrder");
        loadFilterOrder.setRequiredIndicatorVisible(!isBulk);
        fieldList.add(new FormField(loadFilterOrder, controller.getMessage("Filter Order")));
        
        Checkbox failOnError = new Checkbox();
        failOnError.setId("failOnError");
        binder.forField(failOnError).bind("failOnError");
        failOnError.setVisible(isBulk);
        advancedFieldList.add(new FormField(failOnError, controller.getMessage("Fail On Error")));
    }
    
    @Override
    protected void generateNewItem() {
        // Gives save a fresh bean to write the form values into when a new filter is being added.
        newItem = new LoadFilterNodeGroupLink();
    }

    @Override
    public boolean save() {
        // If validation fails, nothing is written or saved and save returns false.
        if (binder.validate().isOk()) {
            ILoadFilterService loadFilterService = controller.getSymmetricEngine().getLoadFilterService();

            // A single edit goes through the binder, which writes every bound field into one bean.
            if (!isBulk) {
                LoadFilterNodeGroupLink loadFilter;

                if (!newItemFlag) {
                    try {
                        // For an existing filter the values go straight into the first element of
                        // itemSet, and that same object is then saved.
                        binder.writeBean(itemSet.iterator().next());
                    } catch (ValidationException e) {
                        CommonUiUtils.notify("Failed to write to bean");
                    }
                    loadFilter = itemSet.iterator().next();
                }
                else {
                    try {
                        // For a new filter the values go into the bean made by generateNewItem,
                        // which is then saved.
                        binder.writeBean(newItem);
                    } catch (ValidationException e) {
                        CommonUiUtils.notify("Failed to write to bean");
                    }
                    loadFilter = newItem;
                }

                // The console user's ID is set as last updater just before each save, here and in
                // the bulk loop.
                loadFilter.setLastUpdateBy(controller.getConsoleUser().getUserId());
                loadFilterService.saveLoadFilter(loadFilter);
                // The event text depends on newItemFlag and carries the single filter's ID.
                addEvent(newItemFlag ? "Load Filter Created" : "Load Filter Modified", loadFilter.getLoadFilterId());
            } else {
                // Bulk edits bypass writeBean and copy only fields whose bulk checkbox is ticked,
                // from both lists, onto each filter, so unticked properties keep each filter's own
                // value. For example, ticking only Target Schema across three filters gives all
                // three that schema and leaves their tables as they were.
                for (LoadFilterNodeGroupLink loadFilter : itemSet) {
                    saveFieldsToLoadFilter(fieldList, loadFilter);
                    saveFieldsToLoadFilter(advancedFieldList, loadFilter);

                    loadFilter.setLastUpdateBy(controller.getConsoleUser().getUserId());
                    loadFilterService.saveLoadFilter(loadFilter);
                }
                // One event covers the whole bulk edit and carries the set of affected filter IDs.
                addEvent("Load Filter Modified", itemSet.stream().map(LoadFilter::getLoadFilterId).collect(Collectors.toSet()));
            }

            // A listener is optional; when one is set, it hears about the save only after all
            // filters are persisted.
            if (formListener != null) {
                formListener.formSaved();
            }
            return true;
        }
        return false;
    }

    // Copies the values of fields whose bulk-edit checkbox is selected onto the load filter
    private void saveFieldsToLoadFilter(List<AbstractEditForm<LoadFilterNodeGroupLink>.FormField> fields, LoadFilterNodeGroupLink loadFilter) {
        for (AbstractEditForm<LoadFilterNodeGroupLink>.FormField formField : fields) {
            HasValue<?, ?> field = formField.getField();
            Checkbox checkbox = formField.getCheckbox();

            // A field is skipped when it has no bulk checkbox, when that box is unticked, or when
            // it is not a Component and so has no ID to match.
            if (checkbox == null || !(boolean) checkbox.getValue() || !(field instanceof Component)) {
                continue;
            }
            // The component ID set in initFields picks the setter; an absent or unknown ID falls
            // to the default case and is ignored. loadFilterId has no case, so a bulk edit never
            // changes a filter's key.
            switch (((Component) field).getId().orElse("")) {
                case "nodeGroupLink":
                    // Each cast assumes the component with this ID is the kind created for it in
                    // initFields; changing a field's type means changing its cast here.
                    loadFilter.setNodeGroupLink((NodeGroupLink) field.getValue());
                    break;
                case "loadFilterType":
                    loadFilter.setLoadFilterType((LoadFilterType) field.getValue());
                    break;
                case "targetCatalogName":
                    loadFilter.setTargetCatalogName((String) field.getValue());
                    break;
                case "targetSchemaName":
                    loadFilter.setTargetSchemaName((String) field.getValue());
                    break;
                case "targetTableName":
                    loadFilter.setTargetTableName((String) field.getValue());
                    break;
                case "filterOnUpdate":
                    loadFilter.setFilterOnUpdate((Boolean) field.getValue());
                    break;
                case "filterOnInsert":
                    loadFilter.setFilterOnInsert((Boolean) field.getValue());
                    break;
                case "filterOnDelete":
                    loadFilter.setFilterOnDelete((Boolean) field.getValue());
                    break;
                case "loadFilterOrder":
                    // This reads the raw text of the TextField, not the Integer the binder's
                    // converter produces, so it is parsed here. Empty text leaves the order as it
                    // was; other text that isn't an integer makes parseInt throw NumberFormatException.
                    String orderText = ((String) field.getValue()).trim();
                    if (!orderText.isEmpty()) {
                        loadFilter.setLoadFilterOrder(Integer.parseInt(orderText));
                    }
                    break;
                case "failOnError":
                    loadFilter.setFailOnError((Boolean) field.getValue());
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void delete() {
        // Deletion runs over every filter in itemSet without validating or reading the form.
        ILoadFilterService loadFilterService = controller.getSymmetricEngine().getLoadFilterService();

        // Each filter is removed by its ID alone, one service call per filter.
        for (LoadFilterNodeGroupLink groupLink : itemSet)
            loadFilterService.deleteLoadFilter(groupLink.getLoadFilterId());

        // A single event records all deleted IDs after the loop finishes.
        addEvent("Load Filter Deleted", itemSet.stream().map(LoadFilter::getLoadFilterId).collect(Collectors.toSet()));

        if (formListener != null) {
            formListener.formDeleted();
        }

    }

    @Override
    protected List<String> getOrderedFieldIds() {
        // Holds all eleven component IDs from initFields in the sequence handed to the base form;
        // an ID renamed in initFields must be renamed here and in saveFieldsToLoadFilter.
        List<String> orderedFields = new ArrayList<>();
        orderedFields.add("loadFilterId");
        orderedFields.add("nodeGroupLink");
        orderedFields.add("loadFilterType");
        orderedFields.add("targetCatalogName");
        orderedFields.add("targetSchemaName");
        orderedFields.add("targetTableName");
        orderedFields.add("filterOnUpdate");
        orderedFields.add("filterOnInsert");
        orderedFields.add("filterOnDelete");
        orderedFields.add("loadFilterOrder");
        orderedFields.add("failOnError");
        return orderedFields;
    }

    @Override
    public String getKeyId() {
        // Returns the ID given to the Filter Id component, the field that holds each filter's key.
        return "loadFilterId";
    }

    @Override
    public String getHelpSectionName() {
        return "_load_filters";
    }

}
