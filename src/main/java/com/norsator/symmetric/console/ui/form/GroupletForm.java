/*
 * Builds the edit form for grouplets and persists it through the engine's grouplet service.
 * initFields binds an id text field, a link policy select and a description area. save then takes
 * one of several paths: a copy, a rename, a plain save of one new or existing grouplet, or, when
 * isBulk is set, applying checkbox-selected fields to every selected grouplet. delete removes
 * every selected grouplet, and both save and delete log an event keyed by grouplet ids and notify
 * the form listener if one is set.
 */
package com.norsator.symmetric.console.ui.form;

import com.google.gson.Gson;
import com.norsator.symmetric.console.ui.common.IUIController;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.HasValue;
import com.vaadin.flow.component.ItemLabelGenerator;
import com.vaadin.flow.component.checkbox.Checkbox;
import com.vaadin.flow.component.select.Select;
import com.vaadin.flow.component.textfield.TextArea;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.data.binder.Binder;
import com.vaadin.flow.data.binder.ValidationException;
import com.vaadin.flow.function.SerializablePredicate;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.norsator.symmetric.model.Grouplet;
import org.norsator.symmetric.model.Grouplet.GroupletLinkPolicy;
import org.norsator.symmetric.service.IGroupletService;
import org.norsator.vaadin.ui.common.CommonUiUtils;

public class GroupletForm extends AbstractForm<Grouplet> {
    private static final long serialVersionUID = 1L;
    /**
     * Unedited snapshot of the single grouplet being edited; null for new items and bulk edits,
     * which disables the rename branch in save.
     */
    private Grouplet originalGrouplet;

    public GroupletForm(IUIController controller, Set<Grouplet> itemSet, boolean newItemFlag, boolean deleteFlag) {
        super(controller, itemSet, newItemFlag, deleteFlag);
    }

    @Override
    public void initFields() {
        if(!newItemFlag && !isBulk) {
            // Deep copy through JSON so a rename can be detected against the unedited grouplet
            Gson gson = new Gson();
            originalGrouplet = gson.fromJson(gson.toJson(itemSet.iterator().next(), Grouplet.class), Grouplet.class);
        }
        binder = new Binder<>(Grouplet.class);

        TextField groupletId = new TextField();
        groupletId.setId("groupletId");
        // isNotBlank rejects null, empty and whitespace-only ids such as "  ", except in bulk mode
        // where the check always passes.
        binder.forField(groupletId).withValidator(((Serializable & SerializablePredicate<String>) value -> StringUtils.isNotBlank(value) || isBulk),
        		controller.getMessage("%s is required.", "Grouplet Id")).bind("groupletId");
        groupletId.setRequiredIndicatorVisible(!isBulk);
        fieldList.add(new FormField(groupletId, controller.getMessage("Grouplet Id")));

        List<GroupletLinkPolicy> policyList = new ArrayList<>();
        policyList.add(GroupletLinkPolicy.I);
        policyList.add(GroupletLinkPolicy.E);
        Select<GroupletLinkPolicy> groupletLinkPolicy = new Select<>();
        groupletLinkPolicy.setItems(policyList);
        groupletLinkPolicy.setItemLabelGenerator((ItemLabelGenerator<GroupletLinkPolicy>) (policy -> {
            if(policy == GroupletLinkPolicy.I) {
                return "Inclusive";
            } else if(policy == GroupletLinkPolicy.E) {
                return "Exclusive";
            } else return "";
        }));
        
        groupletLinkPolicy.setId("groupletLinkPolicy");
        formatComboBox(groupletLinkPolicy);
        binder.forField(groupletLinkPolicy).withValidator(((Serializable & SerializablePredicate<GroupletLinkPolicy>) value -> value != null || isBulk),
        		controller.getMessage("%s is required.", "Link Policy")).bind("groupletLinkPolicy");
        groupletLinkPolicy.setRequiredIndicatorVisible(!isBulk);
        fieldList.add(new FormField(groupletLinkPolicy, controller.getMessage("Link Policy")));

        advancedFieldList = new ArrayList<>();

        TextArea description = new TextArea();
        description.setId("description");
        description.setHeight("102px");
        description.setWidth("30em");
        binder.forField(description).bind("description");
        description.setVisible(isBulk);
        advancedFieldList.add(new FormField(description, controller.getMessage("Description")));
    }

    @Override
    protected void generateNewItem() {
        // No fields are set here, unlike the group link form, which presets an action on its new
        // item.
        newItem = new Grouplet();
    }

    @Override
    public boolean save(boolean saveAsCopy) {
        if(binder.validate().isOk()) {
        	IGroupletService groupletService = controller.getSymmetricEngine().getGroupletService();
            if(!isBulk) {
        		Grouplet grouplet;
            	if(!newItemFlag) {
                	try {
                		// Save as copy writes the form into newItem, created on first use, so the
                		// grouplet in itemSet is left unchanged and only the copy is passed to
                		// saveGroupletAsCopy.
                		if(saveAsCopy) {
                		    if(newItem == null) {
                		        generateNewItem();
                            }
                            binder.writeBean(newItem);
                        } else {
                            binder.writeBean(itemSet.iterator().next());
                        }
                	}catch(ValidationException e) {
            			CommonUiUtils.notify("Failed to write to bean");
            		}
            		if(saveAsCopy){
                		grouplet = newItem;
                	} else {
                		grouplet = itemSet.iterator().next();
                	}
            		grouplet.setLastUpdateBy(controller.getConsoleUser().getUserId());
                    if(saveAsCopy) {
                        groupletService.saveGroupletAsCopy(grouplet);
                    } else if(originalGrouplet != null && !originalGrouplet.getGroupletId().equals(grouplet.getGroupletId())) {
                        groupletService.renameGrouplet(originalGrouplet, grouplet);
                    } else {
                    	groupletService.saveGrouplet(grouplet);
                	}
                }else {
                    try {
                        binder.writeBean(newItem);
                    } catch(ValidationException e) {
                        CommonUiUtils.notify("Failed to write to bean");
                    }
            		grouplet = newItem;
                    grouplet.setLastUpdateBy(controller.getConsoleUser().getUserId());
               		groupletService.saveGrouplet(grouplet);
                }
            	// The event records only the grouplet id; for a saved copy newItemFlag is false,
            	// so it is logged as modified.
            	addEvent(newItemFlag ? "Grouplet Created" : "Grouplet Modified", grouplet.getGroupletId());
            } else {
                // Bulk mode skips the binder, applying only ticked fields to each grouplet and
                // stamping the user before every save.
                for(Grouplet grouplet : itemSet) {
                    saveFieldsToGrouplet(fieldList, grouplet);
                    saveFieldsToGrouplet(advancedFieldList, grouplet);

                    grouplet.setLastUpdateBy(controller.getConsoleUser().getUserId());
                    groupletService.saveGrouplet(grouplet);
                }
            	addEvent("Grouplet Modified", itemSet.stream().map(Grouplet::getGroupletId).collect(Collectors.toSet()));
            }

            if(formListener != null){
                formListener.formSaved();
            }
        } else {
            return false;
        }
        return true;
    }

    /**
     * Matches each ticked field by component id; only the policy and description have cases, so
     * the id is never changed in bulk, and fields without a checkbox or with an unticked one are
     * skipped.
     */
    private void saveFieldsToGrouplet(List<FormField> fields, Grouplet grouplet) {
        for(FormField formField : fields) {
            HasValue<?,?> field = formField.getField();
            Checkbox checkbox = formField.getCheckbox();
            if(checkbox != null) {
                if((boolean) checkbox.getValue() && field instanceof Component) {
                    switch(((Component) field).getId().orElse("")) {
                        case "groupletLinkPolicy":
                            grouplet.setGroupletLinkPolicy((GroupletLinkPolicy) field.getValue());
                            break;
                        case "description":
                            grouplet.setDescription((String) field.getValue());
                            break;
                    }
                }
            }
        }
    }

    /**
     * Deletes each grouplet in itemSet one by one, then logs one event with the set of their ids;
     * unlike the group link form, no trigger sync follows.
     */
    @Override
    public void delete() {
    	IGroupletService groupletService = controller.getSymmetricEngine().getGroupletService();
        for(Grouplet grouplet : itemSet) {
            groupletService.deleteGrouplet(grouplet);
        }

        addEvent("Grouplet Deleted", itemSet.stream().map(Grouplet::getGroupletId).collect(Collectors.toSet()));

        if(formListener != null){
            formListener.formDeleted();
        }
    }

    /**
     * Fixed display order of the three field ids, the same in single and bulk mode.
     */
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
