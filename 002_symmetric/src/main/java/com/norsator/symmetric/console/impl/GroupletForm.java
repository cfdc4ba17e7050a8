/*
 * Edits one or many Grouplet records in a console form built on AbstractEditForm. initFields binds
 * a grouplet id text field and a link policy select as required fields, and a description area as
 * an advanced field. save validates first. It then either writes the binder into the single edited
 * or new grouplet, or, in bulk mode, copies only the ticked fields into every selected grouplet,
 * and it persists through the grouplet service. delete removes every item in the set. Both paths
 * record an audit event and then notify the form listener if one is set.
 */
package com.norsator.symmetric.console.impl;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.HasValue;
import com.vaadin.flow.component.ItemLabelGenerator;
import com.vaadin.flow.component.checkbox.Checkbox;
import com.vaadin.flow.component.select.Select;
import com.vaadin.flow.component.textfield.TextArea;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.data.binder.Binder;
import com.vaadin.flow.data.binder.ValidationException;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.norsator.symmetric.model.Grouplet;
import org.norsator.symmetric.model.Grouplet.GroupletLinkPolicy;
import org.norsator.symmetric.service.IGroupletService;
import org.norsator.vaadin.ui.common.CommonUiUtils;
import com.norsator.symmetric.console.ui.common.ConsoleController;

public class GroupletForm extends AbstractEditForm<Grouplet> {
    private static final long serialVersionUID = 1L;

    public GroupletForm(ConsoleController controller, final Set<Grouplet> itemSet, final boolean newItemFlag) {
        super(controller, itemSet, newItemFlag);
    }

    @Override
    public void initFields() {
        // A fresh binder is built on each call, and every field below binds by bean property name,
        // so the names passed to bind must match Grouplet's properties.
        binder = new Binder<>(Grouplet.class);

        // Setup form fields
        // Required Fields
        TextField groupletId = new TextField();
        groupletId.setId("groupletId");
        // In bulk mode this validator always passes, so an empty id never blocks a bulk save; for
        // a single item the field's empty value is rejected with the required message.
        binder.forField(groupletId)
            .withValidator((String value) -> !value.equals(groupletId.getEmptyValue()) || this.isBulk, controller.getMessage("%s is required.", "Grouplet Id"))
            .bind("groupletId");
        // The required marker is shown only for single-item edits, matching the validator above.
        groupletId.setRequiredIndicatorVisible(!this.isBulk);
        fieldList.add(new FormField(groupletId, controller.getMessage("Grouplet Id")));

        List<GroupletLinkPolicy> policyList = new ArrayList<>();
        policyList.add(GroupletLinkPolicy.I);
        policyList.add(GroupletLinkPolicy.E);
        Select<GroupletLinkPolicy> groupletLinkPolicy =
            new Select<>(policyList.toArray(new GroupletLinkPolicy[policyList.size()]));
        groupletLinkPolicy.setItemLabelGenerator((ItemLabelGenerator<GroupletLinkPolicy>) policy -> {
            if (policy == GroupletLinkPolicy.I) {
                return "Inclusive";
            } else if (policy == GroupletLinkPolicy.E) {
                return "Exclusive";
            } else {
                return "";
            }
        });
        groupletLinkPolicy.setId("groupletLinkPolicy");
        formatComboBox(groupletLinkPolicy);
        binder.forField(groupletLinkPolicy)
            .withValidator((GroupletLinkPolicy value) -> value != null || this.isBulk, controller.getMessage("%s is required.", "Link Policy"))
            .bind("groupletLinkPolicy");
        groupletLinkPolicy.setRequiredIndicatorVisible(!this.isBulk);
        fieldList.add(new FormField(groupletLinkPolicy, controller.getMessage("Link Policy")));

        // Advanced Fields
        advancedFieldList = new ArrayList<>();

        TextArea description = new TextArea();
        description.setId("description");
        description.setHeight("102px");
        description.setWidth("30em");
        binder.forField(description).bind("description");
        // The description area is visible only in bulk mode.
        description.setVisible(isBulk);
        advancedFieldList.add(new FormField(description, controller.getMessage("Description")));
    }

    @Override
    protected void generateNewItem() {
        this.newItem = new Grouplet();
    }

    @Override
    public boolean save() {
        // If validation fails, save returns false before anything is written, saved or reported to
        // the listener.
        if (binder.validate().isOk()) {
            IGroupletService groupletService = controller.getSymmetricEngine().getGroupletService();

            // Single edit: the binder writes all bound fields into one item, taken from the set
            // when editing or from newItem when creating.
            if (!isBulk) {
                Grouplet grouplet;
                if (!newItemFlag) {
                    try {
                        binder.writeBean(itemSet.iterator().next());
                    } catch (ValidationException e) {
                        CommonUiUtils.notify("Failed to write to bean");
                    }

                    grouplet = itemSet.iterator().next();
                } else {
                    try {
                        binder.writeBean(newItem);
                    } catch (ValidationException e) {
                        CommonUiUtils.notify("Failed to write to bean");
                    }

                    grouplet = newItem;
                }
                // The console user is stamped as last updater before each save, in both the single
                // and the bulk branch.
                grouplet.setLastUpdateBy(controller.getConsoleUser().getUserId());

                // Save
                groupletService.saveGrouplet(grouplet);
                // The event title follows newItemFlag; for example, a new item logs "Grouplet
                // Created" together with its id.
                addEvent(newItemFlag ? "Grouplet Created" : "Grouplet Modified", grouplet.getGroupletId());

            } else {
                // Bulk edit: each grouplet receives only the values whose checkboxes are ticked,
                // and each is saved on its own; afterwards one event lists the set of all their
                // ids.
                for (Grouplet grouplet : itemSet) {
                    saveFieldsToGrouplet(fieldList, grouplet);
                    saveFieldsToGrouplet(advancedFieldList, grouplet);
                    grouplet.setLastUpdateBy(controller.getConsoleUser().getUserId());
                    groupletService.saveGrouplet(grouplet);
                }
                addEvent("Grouplet Modified", itemSet.stream().map(Grouplet::getGroupletId).collect(Collectors.toSet()));
            }

            // The listener is optional, and it is told only after every save in either branch has
            // run.
            if (this.formListener != null) {
                this.formListener.formSaved();
            }
        } else {
            return false;
        }
        return true;
    }

    /**
     * Copies a field's value only when its FormField has a ticked checkbox and the field is a
     * Component, and the component id picks the setter. Only groupletLinkPolicy and description
     * have cases, so any other id, groupletId included, is skipped.
     */
    private void saveFieldsToGrouplet(List<FormField> fields, Grouplet grouplet) {
        for (FormField formField : fields) {
            HasValue<?, ?> field = formField.getField();
            Checkbox checkbox = formField.getCheckbox();

            if (checkbox != null && (boolean) checkbox.getValue() && field instanceof Component) {
                switch (((Component) field).getId().orElse("")) {
                    case ("groupletLinkPolicy"):
                        grouplet.setGroupletLinkPolicy((GroupletLinkPolicy) field.getValue());
                        break;
                    case ("description"):
                        grouplet.setDescription((String) field.getValue());
                        break;
                }
            }
        }

    }

    @Override
    public void delete() {
        // Deletes each grouplet in the set one call at a time, then records a single event with
        // the set of their ids before telling the listener.
        IGroupletService groupletService = controller.getSymmetricEngine().getGroupletService();

        // Delete
        for (Grouplet grouplet : itemSet) {
            groupletService.deleteGrouplet(grouplet);
        }
        addEvent("Grouplet Deleted", itemSet.stream().map(Grouplet::getGroupletId).collect(Collectors.toSet()));
        if (this.formListener != null) {
            this.formListener.formDeleted();
        }
    }

    @Override
    protected List<String> getOrderedFieldIds() {
        List<String> orderedFields = new ArrayList<>();
        orderedFields.add("groupletId");
        orderedFields.add("groupletLinkPolicy");
        orderedFields.add("description");

        return orderedFields;
    }

    @Override
    public String getKeyId() {
        return "groupletId";
    }
}
