/*
 * Edits, saves and deletes node groups through the engine's configuration service. delete removes
 * each selected group by its id alone, and save stamps the console user as last updater before
 * writing each group; both notify the listener when one is set. The bulk field order holds only
 * the description, so the group id that delete keys on is never edited in bulk.
 */
package com.norsator.symmetric.console.ui.form;

import com.norsator.symmetric.console.ui.common.IUIController;
import com.norsator.symmetric.console.ui.common.UiUtils;
import com.vaadin.data.Item;
import com.vaadin.data.util.BeanItem;
import com.vaadin.ui.Component;
import com.vaadin.ui.Field;
import com.vaadin.ui.FormFieldFactory;
import com.vaadin.ui.TextArea;
import com.vaadin.ui.TextField;

import java.util.ArrayList;
import java.util.List;

import org.norsator.symmetric.model.NodeGroup;
import org.norsator.symmetric.service.IConfigurationService;

public class GroupForm extends AbstractForm<NodeGroup> {
    
    private static final long serialVersionUID = 1L;

    public GroupForm(IUIController controller) {
        super(controller, "", "Group");
    }
    
    @Override
    public void delete() {
        IConfigurationService configurationService = 
            controller.getSymmetricEngine().getConfigurationService();
        for (BeanItem<NodeGroup> model : models) {
            // Only the group id is passed, so the delete depends on that id alone and not on any
            // other edited field.
            configurationService.deleteNodeGroup(model.getBean().getNodeGroupId());
        }
        if (formListener != null) {
            formListener.formDeleted();
        }
    }

    @Override
    protected void save() {
        IConfigurationService configurationService = 
                controller.getSymmetricEngine().getConfigurationService();
        
        for (BeanItem<NodeGroup> model : models) {
            // Only the updater is stamped here; unlike the file trigger and routing forms, no
            // update time is set.
            model.getBean().setLastUpdateBy(controller.getConsoleUser().getUserId());
            configurationService.saveNodeGroup(model.getBean());
        }
        if (formListener != null) {
            formListener.formSaved(models);
        }
    }

    @Override
    protected NodeGroup createBlankModel() {
        NodeGroup group = new NodeGroup();
        // Empty strings make both fields start blank instead of holding nulls.
        group.setNodeGroupId("");
        group.setDescription("");
        return group;
    }
    
    /**
     * Raw types are suppressed because createField below is declared to return a raw Field.
     */
    @SuppressWarnings({"rawtypes","unchecked"})
    @Override
    protected FormFieldFactory createFormFieldFactory() {
        return new FormFieldFactory() {

            private static final long serialVersionUID = 1L;

            @Override
            public Field createField(Item item, Object propertyId, Component uiContext) {
                String property = (String) propertyId;
                if (property.equals("nodeGroupId")) {
                    TextField field = UiUtils.createFormTextField(controller.getMessage("Group Id"));
                    setFieldRequired(field, "Group Id");
                    return field;
                } else if (property.equals("description")) {
                    TextArea field = new TextArea(controller.getMessage("Description"));
                    field.setNullRepresentation("");
                    field.setRows(4);
                    field.setColumns(30);
                    // The description is hidden on the single-item form and shown only when
                    // isBulkForm() returns true.
                    if (!isBulkForm()) {
                        field.setVisible(false);
                    }
                    return field;
                }
                // Any property other than the two handled above yields null.
                return null;
            }
        };
    }
    
    @Override
    protected List<String> getFieldOrder() {
        List<String> orderedFields = new ArrayList<>();
        orderedFields.add("nodeGroupId");
        orderedFields.add("description");
        return orderedFields;
    }
    
    @Override
    protected List<String> getBulkFieldOrder() {
        List<String> orderedFields = new ArrayList<>();
        orderedFields.add("description");
        return orderedFields;
    }
    
    @Override
    public String getHelpSectionName() {
        return "_groups";
    }
}
