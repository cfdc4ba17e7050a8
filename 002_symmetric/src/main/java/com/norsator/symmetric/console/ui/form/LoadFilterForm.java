/*
 * Edits load filter records, each held as a LoadFilterService.LoadFilterNodeGroupLink bean in the
 * inherited models collection, and stores them through the engine's load filter service. The field
 * factory builds one widget for each property name listed by getFieldOrder or getBulkFieldOrder.
 * It fills one combo box from the configuration service and another from the LoadFilterType enum.
 * save stamps each bean with the console user's id before storing it. Both save and delete notify
 * formListener once, after every model has been handled.
 */
package com.norsator.symmetric.console.ui.form;

import com.norsator.symmetric.console.ui.common.IUIController;
import com.norsator.symmetric.console.ui.common.UiUtils;
import com.vaadin.data.Item;
import com.vaadin.data.util.BeanItem;
import com.vaadin.data.validator.IntegerValidator;
import com.vaadin.ui.AbstractSelect;
import com.vaadin.ui.CheckBox;
import com.vaadin.ui.Component;
import com.vaadin.ui.Field;
import com.vaadin.ui.FormFieldFactory;
import com.vaadin.ui.TextField;

import java.util.ArrayList;
import java.util.List;

import org.norsator.symmetric.model.LoadFilter;
import org.norsator.symmetric.model.NodeGroupLink;
import org.norsator.symmetric.service.IConfigurationService;
import org.norsator.symmetric.service.ILoadFilterService;
import org.norsator.symmetric.service.impl.LoadFilterService;

/**
 * The type argument makes getBean() in save and delete return LoadFilterNodeGroupLink directly,
 * with no casts.
 */
public class LoadFilterForm extends AbstractForm<LoadFilterService.LoadFilterNodeGroupLink>
{
    
    private static final long serialVersionUID = 1L;
    
    public LoadFilterForm(IUIController controller)
    {
        super(controller, "", "Load Filters");
    }

    @Override
    public void delete()
    {
        ILoadFilterService service = controller.getSymmetricEngine().getLoadFilterService(); 
        // Each selected filter is deleted by its loadFilterId alone, one service call per model.
        for (BeanItem<LoadFilterService.LoadFilterNodeGroupLink> model: models)
        {
            service.deleteLoadFilter(model.getBean().getLoadFilterId());
        }
        // The listener may be unset, so the callback is guarded. With no listener the deletions
        // still happen, but nothing is notified.
        if (formListener != null)
        {
            formListener.formDeleted();
        }
    }

    @Override
    protected void save()
    {
        ILoadFilterService service = controller.getSymmetricEngine().getLoadFilterService();

        for (BeanItem<LoadFilterService.LoadFilterNodeGroupLink> model: models)
        {
            LoadFilterService.LoadFilterNodeGroupLink loadFilter = model.getBean();
            // The user id is written onto the bean itself, so the model still held by the form
            // carries the new lastUpdateBy after the save.
            loadFilter.setLastUpdateBy(controller.getConsoleUser().getUserId());
            service.saveLoadFilter(loadFilter);
        }
        if (formListener != null)
        {
            // The listener receives the same models collection, so it sees the beans exactly as
            // they were passed to saveLoadFilter.
            formListener.formSaved(models);
        }
    }

    @Override
    protected LoadFilterService.LoadFilterNodeGroupLink createBlankModel()
    {
        // No values are preset here, so any starting values come from the LoadFilterNodeGroupLink
        // constructor. TableRoutingForm's blank model, by contrast, fills in timestamps and the
        // user.
        LoadFilterService.LoadFilterNodeGroupLink link = new LoadFilterService.LoadFilterNodeGroupLink();
        return link;
    }

    @Override
    protected FormFieldFactory createFormFieldFactory()
    {
        return new FormFieldFactory()
        {
            private static final long serialVersionUID = 1L;

            @Override
            public Field<?> createField(Item item, Object propertyId, 
                    Component uiContext)
            {
                // The cast requires propertyId to be a String. A name that matches no branch below
                // falls through to null, which SimpleForm treats as "no field" and skips.
                final String property = (String) propertyId;

                if (property.equals("loadFilterId"))
                {
                    TextField field = UiUtils.createFormTextField(controller.getMessage("Filter Id"));
                    setFieldRequired(field, "Filter Id");
                    field.setStyleName("input-long");
                    return field;
                }
                else if (property.equals("nodeGroupLink"))
                {
                    AbstractSelect field = UiUtils.createFormComboBox(controller.getMessage("Group Link"));
                    IConfigurationService configurationService = controller.getSymmetricEngine().getConfigurationService();
                    // The link list is read from the configuration service each time this field is
                    // built. The combo items are the NodeGroupLink objects themselves, not ids, so
                    // the selected value bound to the bean is a NodeGroupLink.
                    List<NodeGroupLink> links = configurationService.getNodeGroupLinks(false);
                    for (NodeGroupLink link : links)
                    {
                        field.addItem(link);
                    }
                    
                    setFieldRequired(field, "Group Link");
                    field.setStyleName("input-long");
                    return field;
                }
                else if (property.equals("loadFilterType"))
                {
                    AbstractSelect field = UiUtils.createFormComboBox("Type");
                    
                    // Every LoadFilterType constant becomes a choice, in declaration order. A
                    // constant added to the enum therefore appears here without any change to this
                    // form.
                    LoadFilter.LoadFilterType[] values = LoadFilter.LoadFilterType.values();
                    for (LoadFilter.LoadFilterType point : values)
                    {
                        field.addItem(point);
                    }
                    setFieldRequired(field, "Type");
                    field.setStyleName("input-long");
                    return field;
                }
                else if (property.equals("targetCatalogName"))
                {
                    TextField field = UiUtils.createFormTextField(controller.getMessage("Target Catalog"));
                    field.setStyleName("input-long");
                    // Several fields are created in every mode but shown only when isBulkForm() is
                    // true: catalog, schema, the three filterOn check boxes and failOnError. In a
                    // single-record form they exist but stay hidden.
                    if (!isBulkForm()) {
                        field.setVisible(false);	
                    }
                    return field;
                }
                else if (property.equals("targetSchemaName"))
                {
                    TextField field = UiUtils.createFormTextField(controller.getMessage("Target Schema"));
                    field.setStyleName("input-long");
                    if (!isBulkForm()) {
                        field.setVisible(false);	
                    }
                    return field;
                }
                else if (property.equals("targetTableName"))
                {
                    TextField field = UiUtils.createFormTextField(controller.getMessage("Target Table"));
                    setFieldRequired(field, "Target Table");
                    field.setStyleName("input-long");
                    return field;
                }
                else if (property.equals("filterOnUpdate"))
                {
                    CheckBox checkBox =  new CheckBox(controller.getMessage("Filter on Update"));
                    if (!isBulkForm()) {
                        checkBox.setVisible(false);	
                    }
                    return checkBox;
                }
                else if (property.equals("filterOnInsert"))
                {
                    CheckBox checkBox =  new CheckBox(controller.getMessage("Filter on Insert"));
                    if (!isBulkForm()) {
                        checkBox.setVisible(false);	
                    }
                    return checkBox;
                }
                else if (property.equals("filterOnDelete"))
                {
                    CheckBox checkBox =  new CheckBox(controller.getMessage("Filter on Delete"));
                    if (!isBulkForm()) {
                        checkBox.setVisible(false);	
                    }
                    return checkBox;
                }
                else if (property.equals("loadFilterOrder"))
                {
                    TextField field = UiUtils.createFormTextField(controller.getMessage("Filter Order"));
                    // The validator accepts only text that converts to an integer. For example
                    // "10" passes, while "1.5" or "abc" fail and show the translated "Filter
                    // Order" message.
                    field.addValidator(new IntegerValidator(
                            controller.getMessage("Filter Order")));
                    setFieldRequired(field, "Filter Order");
                    field.setStyleName("input-long");
                    return field;
                }
                else if (property.equals("failOnError"))
                {
                    CheckBox checkBox =  new CheckBox(controller.getMessage("Fail On Error"));
                    if (!isBulkForm()) {
                        checkBox.setVisible(false);	
                    }
                    return checkBox;
                }
                // null tells the caller that this property gets no field.
                return null;
            }
        };
    }

    @Override
    protected List<String> getFieldOrder()
    {
        // The list order is the order in which the fields are added to the layout, since
        // SimpleForm walks the list and appends each created field in turn.
        List<String> orderedFields = new ArrayList<String>();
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
    protected List<String> getBulkFieldOrder()
    {
        // This is the same sequence as getFieldOrder minus loadFilterId, so a bulk form offers no
        // field for the ids of the filters it changes.
        List<String> orderedFields = new ArrayList<String>();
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
    public String getHelpSectionName() {
        // A fixed key naming this form's help section.
        return "_load_filters";
    }
}
