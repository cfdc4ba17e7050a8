/*
 * Builds and handles a form that creates one load filter, edits one, or edits several at once,
 * each tied to a node group link. initFields creates Vaadin inputs and binds them through a Binder
 * to bean properties. It splits them between fieldList and advancedFieldList. In bulk mode every
 * required check is relaxed and the advanced inputs start visible. save validates the binder, then
 * either writes it into a single item, or copies only the ticked inputs onto every selected item,
 * before calling the load filter service. delete removes each selected filter by id. Both save and
 * delete then log an event and notify the optional form listener.
 */
package com.norsator.symmetric.console.ui.form;

import com.norsator.symmetric.console.ui.common.IUIController;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.HasValue;
import com.vaadin.flow.component.checkbox.Checkbox;
import com.vaadin.flow.component.select.Select;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.data.binder.Binder;
import com.vaadin.flow.data.binder.ValidationException;
import com.vaadin.flow.data.converter.StringToIntegerConverter;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.norsator.symmetric.model.LoadFilter;
import org.norsator.symmetric.model.LoadFilter.LoadFilterType;
import org.norsator.symmetric.model.NodeGroupLink;
import org.norsator.symmetric.service.IConfigurationService;
import org.norsator.symmetric.service.ILoadFilterService;
import org.norsator.symmetric.service.impl.LoadFilterService;
import org.norsator.vaadin.ui.common.CommonUiUtils;

public class LoadFilterForm extends AbstractForm<LoadFilterService.LoadFilterNodeGroupLink> {
    private static final long serialVersionUID = 1L;

    /**
     * Id of the single item as it was when the form opened. save compares it with the edited id to
     * choose a rename over a plain save. It stays null for new items and bulk edits.
     */
    private String originalId;

    public LoadFilterForm(IUIController controller, Set<LoadFilterService.LoadFilterNodeGroupLink> itemSet,
            boolean newItemFlag, boolean deleteFlag) {
        super(controller, itemSet, newItemFlag, deleteFlag);
    }

    @Override
    public void initFields() {

        // Only an existing single item has an original id. This branch assumes itemSet holds at
        // least one element.
        if (!newItemFlag && !isBulk) {
            originalId = itemSet.iterator().next().getLoadFilterId();
        }

        binder = new Binder<>(LoadFilterService.LoadFilterNodeGroupLink.class);

        TextField loadFilterId = new TextField();
        loadFilterId.setId("loadFilterId");
        loadFilterId.setClassName("input-long");
        // In bulk mode each required validator returns true. A user can then leave any input empty
        // without the binder rejecting it.
        binder.forField(loadFilterId)
            .withValidator(
                ( ((String value) -> !StringUtils.isBlank(value) || isBulk)),
                controller.getMessage("%s is required.", "Filter Id")
            ).bind("loadFilterId");
        loadFilterId.setRequiredIndicatorVisible(!isBulk);
        fieldList.add(new FormField(loadFilterId, controller.getMessage("Filter Id")));

        IConfigurationService configService = controller.getSymmetricEngine().getConfigurationService();
        Select<NodeGroupLink> nodeGroupLink = new Select<>();
        nodeGroupLink.setItems(
            configService.getNodeGroupLinks(false)
        );
        nodeGroupLink.setId("nodeGroupLink");
        formatComboBox(nodeGroupLink);
        binder.forField(nodeGroupLink)
            .withValidator(
                ( ((NodeGroupLink value) -> value != null || isBulk)),
                controller.getMessage("%s is required.", "Group Link")
            ).bind("nodeGroupLink");
        nodeGroupLink.setRequiredIndicatorVisible(!isBulk);
        fieldList.add(new FormField(nodeGroupLink, controller.getMessage("Group Link")));

        Select<LoadFilterType> loadFilterType = new Select<>();
        loadFilterType.setItems(LoadFilterType.values());
        loadFilterType.setId("loadFilterType");
        formatComboBox(loadFilterType);
        binder.forField(loadFilterType)
            .withValidator(
                ( ((LoadFilterType value) -> value != null || isBulk)),
                controller.getMessage("%s is required.", "Type")
            ).bind("loadFilterType");
        loadFilterType.setRequiredIndicatorVisible(!isBulk);
        fieldList.add(new FormField(loadFilterType, controller.getMessage("Type")));

        // The advanced inputs are hidden unless the form is in bulk mode. In bulk mode they appear
        // next to the main list.
        advancedFieldList = new ArrayList<FormField>();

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
        // The check compares against the field's empty value rather than using isBlank. A value of
        // only spaces passes here, while the Filter Id check rejects it.
        binder.forField(targetTableName)
            .withValidator(
                ( (String value) -> !value.equals(targetTableName.getEmptyValue()) || isBulk),
                controller.getMessage("%s is required.", "Target Table")
            )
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
        // The converter runs before the validator. Text such as "12" becomes 12, and "abc" fails
        // with the integer message. Empty text becomes null, which the required check then rejects
        // outside bulk mode.
        binder.forField(loadFilterOrder)
            .withConverter(new StringToIntegerConverter(controller.getMessage("Filter Order must be an integer.")))
            .withValidator(
                ( ((Integer value) -> value != null || isBulk)),
                controller.getMessage("%s is required.", "Filter Order")
            )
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
        newItem = new LoadFilterService.LoadFilterNodeGroupLink();
    }

    @Override
    public boolean save(boolean saveAsCopy) {

        // In bulk mode the required checks always pass. Only a conversion failure, such as a
        // non-integer Filter Order, can stop the save there.
        if (binder.validate().isOk()) {

            ILoadFilterService loadFilterService = controller.getSymmetricEngine().getLoadFilterService();

            if (!isBulk) {
                LoadFilterService.LoadFilterNodeGroupLink loadFilter;
                if (!newItemFlag) {
                    try {
                        // The bound values are written into the object held in itemSet. loadFilter
                        // below is that same object with the edits applied.
                        binder.writeBean(itemSet.iterator().next());
                    } catch (ValidationException e) {
                        CommonUiUtils.notify("Failed to write to bean");
                    }
                    loadFilter = itemSet.iterator().next();

                    loadFilter.setLastUpdateBy(controller.getConsoleUser().getUserId());

                    // Copy takes precedence over rename. A rename happens only when the id
                    // changed, e.g. "f1" edited to "f2" calls renameLoadFilter("f1", item);
                    // otherwise the item is saved under its current id.
                    if (saveAsCopy) {
                        loadFilterService.saveLoadFilterAsCopy(loadFilter);
                    } else if (originalId != null && !originalId.equals(loadFilter.getLoadFilterId())) {
                        loadFilterService.renameLoadFilter(originalId, loadFilter);
                    } else {
                        loadFilterService.saveLoadFilter(loadFilter);
                    }

                } else {
                    try {
                        // The blank instance from generateNewItem receives the bound values.
                        // saveAsCopy is not consulted for new items.
                        binder.writeBean(newItem);
                    } catch (ValidationException e) {
                        CommonUiUtils.notify("Failed to write to bean");
                    }
                    loadFilter = newItem;

                    loadFilter.setLastUpdateBy(controller.getConsoleUser().getUserId());

                    loadFilterService.saveLoadFilter(loadFilter);
                }
                // The label depends on newItemFlag, and the event records the one saved id.
                addEvent(newItemFlag ? "Load Filter Created" : "Load Filter Modified", loadFilter.getLoadFilterId());
            } else {
                // Bulk edits skip writeBean entirely. Each item gets only the ticked inputs from
                // both lists, and every other property keeps its stored value.
                for (LoadFilterService.LoadFilterNodeGroupLink loadFilter : itemSet) {
                    saveFieldsToLoadFilter(fieldList, loadFilter);
                    saveFieldsToLoadFilter(advancedFieldList, loadFilter);

                    loadFilter.setLastUpdateBy(controller.getConsoleUser().getUserId());

                    loadFilterService.saveLoadFilter(loadFilter);
                }
                // One event covers the whole batch, carrying the set of ids of all edited items.
                addEvent("Load Filter Modified", itemSet.stream().map(LoadFilter::getLoadFilterId).collect(Collectors.toSet()));
            }

            // The listener is optional and is told only after a successful save.
            if (formListener != null) {
                formListener.formSaved();
            }

            return true;
        } else {
            return false;
        }
    }

    // Copies only the fields whose bulk-edit checkbox is ticked onto the given load filter
    private void saveFieldsToLoadFilter(List<FormField> fields, LoadFilterService.LoadFilterNodeGroupLink loadFilter) {
        for (FormField formField : fields) {
            HasValue<?,?> field = formField.getField();
            Checkbox checkbox = formField.getCheckbox();
            // Inputs without a bulk checkbox, or with it unticked, are skipped. The Component
            // check is needed because the id used by the switch comes from the component, not from
            // HasValue.
            if (checkbox != null && checkbox.getValue() && field instanceof Component) {
                // The cases match the ids set with setId in initFields. loadFilterId has no case,
                // so bulk edits never change ids. Unknown ids fall to the empty default.
                switch (((Component)field).getId().orElse("")) {
                    case "nodeGroupLink":
                        loadFilter.setNodeGroupLink((NodeGroupLink)field.getValue());
                        break;
                    case "loadFilterType":
                        loadFilter.setLoadFilterType((LoadFilterType)field.getValue());
                        break;
                    case "targetCatalogName":
                        loadFilter.setTargetCatalogName((String)field.getValue());
                        break;
                    case "targetSchemaName":
                        loadFilter.setTargetSchemaName((String)field.getValue());
                        break;
                    case "targetTableName":
                        loadFilter.setTargetTableName((String)field.getValue());
                        break;
                    case "filterOnUpdate":
                        loadFilter.setFilterOnUpdate((Boolean)field.getValue());
                        break;
                    case "filterOnInsert":
                        loadFilter.setFilterOnInsert((Boolean)field.getValue());
                        break;
                    case "filterOnDelete":
                        loadFilter.setFilterOnDelete((Boolean)field.getValue());
                        break;
                    case "loadFilterOrder":
                        // This reads the raw field text, not the converted binder value, so it
                        // parses here. "  7 " becomes 7, and empty text leaves the stored order
                        // untouched. Non-numeric text has already failed binder validation before
                        // this point.
                        String orderText = ((String) field.getValue()).trim();
                        if (!orderText.isEmpty()) {
                            loadFilter.setLoadFilterOrder(Integer.parseInt(orderText));
                        }
                        break;
                    case "failOnError":
                        loadFilter.setFailOnError((Boolean)field.getValue());
                        break;
                    default: break;
                }
            }
        }
    }

    @Override
    public void delete() {
        ILoadFilterService loadFilterService = controller.getSymmetricEngine().getLoadFilterService();
        // Each selected filter is deleted by its id, one service call per item, with no
        // confirmation or validation here.
        for (LoadFilterService.LoadFilterNodeGroupLink groupLink : itemSet) {
            loadFilterService.deleteLoadFilter(groupLink.getLoadFilterId());
        }
        // The event carries the set of all deleted ids, after every delete call has run.
        addEvent("Load Filter Deleted", itemSet.stream().map(LoadFilter::getLoadFilterId).collect(Collectors.toSet()));

        if (formListener != null) {
            formListener.formDeleted();
        }
    }

    @Override
    protected List<String> getOrderedFieldIds() {
        // These are the same ids assigned with setId in initFields, listed in the sequence those
        // inputs are created. Each entry must match its setId string exactly.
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
        // Names the property that identifies a load filter. It is the same string used for the id
        // input's setId and its binder property.
        return "loadFilterId";
    }

    @Override
    public String getHelpSectionName() {
        // Returns a fixed help section key for load filters.
        return "_load_filters";
    }
}
