/*
 * Edits grouplets. save stamps the console user as last updater and stores each grouplet in
 * models, delete removes each one, and both then notify the form listener if one is set. The field
 * factory builds an id text field, a link-policy combo and a description area. The two field
 * orders decide which of these appear in single and in bulk editing.
 */
package com.norsator.symmetric.console.ui.form;

import com.norsator.symmetric.console.ui.common.IUIController;
import com.norsator.symmetric.console.ui.common.UiUtils;
import com.vaadin.data.Item;
import com.vaadin.data.util.BeanItem;
import com.vaadin.ui.AbstractSelect;
import com.vaadin.ui.Component;
import com.vaadin.ui.Field;
import com.vaadin.ui.FormFieldFactory;
import com.vaadin.ui.TextArea;
import com.vaadin.ui.TextField;

import java.util.ArrayList;
import java.util.List;

import org.norsator.symmetric.model.Grouplet;
import org.norsator.symmetric.service.IGroupletService;

public class GroupletForm extends AbstractForm<Grouplet> {

    private static final long serialVersionUID = 1L;

    public GroupletForm(IUIController controller) {
        super(controller, "", "Group");
    }

    @Override
    public void delete() {
        IGroupletService service = controller.getSymmetricEngine().getGroupletService();
        // Makes one deleteGrouplet call per model; with an empty set only the listener is
        // notified.
        for (BeanItem<Grouplet> grouplet : models) {
            service.deleteGrouplet(grouplet.getBean());
        }
        if (formListener != null) {
            formListener.formDeleted();
        }
    }

    @Override
    protected void save() {
        IGroupletService service = controller.getSymmetricEngine().getGroupletService();
        // Each grouplet is stamped with the current console user's id before it is saved.
        for (BeanItem<Grouplet> model : models) {
            Grouplet grouplet = model.getBean();
            grouplet.setLastUpdateBy(controller.getConsoleUser().getUserId());
            service.saveGrouplet(grouplet);
        }
        if (formListener != null) {
            formListener.formSaved(models);
        }
    }

    @Override
    protected Grouplet createBlankModel() {
        // Returns a blank grouplet; unlike the group link form, no values are preset here.
        return new Grouplet();
    }

    @Override
    protected FormFieldFactory createFormFieldFactory() {
        return new FormFieldFactory() {
            private static final long serialVersionUID = 1L;

            @Override
            public Field<?> createField(Item item, Object propertyId, Component uiContext) {
                String property = (String) propertyId;
                if (property.equals("groupletId")) {
                    TextField field = UiUtils.createFormTextField(
                            controller.getMessage("Group Id"));
                    setFieldRequired(field, "Grouplet Id");
                    return field;
                } else if (property.equals("groupletLinkPolicy")) {
                    AbstractSelect field = UiUtils.createFormComboBox("Link Policy");
                    field.addItem(Grouplet.GroupletLinkPolicy.I);
                    field.setItemCaption(Grouplet.GroupletLinkPolicy.I, "Inclusive");
                    field.addItem(Grouplet.GroupletLinkPolicy.E);
                    field.setItemCaption(Grouplet.GroupletLinkPolicy.E, "Exclusive");
                    field.setValue(Grouplet.GroupletLinkPolicy.I);
                    field.setNullSelectionAllowed(false);
                    setFieldRequired(field, "Link Policy");
                    return field;
                } else if (property.equals("description")) {
                    TextArea field = new TextArea(controller.getMessage("Description"));
                    // A null description is shown as an empty string; the area is 4 rows by 30
                    // columns.
                    field.setNullRepresentation("");
                    field.setRows(4);
                    field.setColumns(30);
                    if (!isBulkForm()) {
                        field.setVisible(false);
                    }
                    return field;
                }
                // Other properties get no field.
                return null;
            }
        };
    }

    @Override
    protected List<String> getFieldOrder() {
        List<String> orderedFields = new ArrayList<String>();
        // The single layout shows id, policy, then description.
        orderedFields.add("groupletId");
        orderedFields.add("groupletLinkPolicy");
        orderedFields.add("description");
        return orderedFields;
    }

    @Override
    protected List<String> getBulkFieldOrder() {
        List<String> orderedFields = new ArrayList<String>();
        // The bulk layout omits groupletId and edits only the policy and the description.
        orderedFields.add("groupletLinkPolicy");
        orderedFields.add("description");
        return orderedFields;
    }

    @Override
    public String getHelpSectionName() {
        return "_grouplets";
    }
}
