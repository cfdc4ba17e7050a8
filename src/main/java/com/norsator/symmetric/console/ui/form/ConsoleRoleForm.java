/*
 * Builds a Vaadin form for creating and editing console roles, whose role id and description are
 * both required outside bulk mode. In single mode, save writes the binder into the edited role or
 * a new one. In bulk mode only the description is applied to every selected role, and only when
 * its checkbox is ticked. Either way, updateConsoleRole stamps the user and the create time and
 * then persists through the console user service. Then formListener is notified, and delete
 * removes every role in itemSet with one event.
 */
package com.norsator.symmetric.console.ui.form;

import com.norsator.symmetric.console.model.ConsoleRole;
import com.norsator.symmetric.console.service.IConsoleUserService;
import com.norsator.symmetric.console.ui.common.IUIController;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.HasValue;
import com.vaadin.flow.component.checkbox.Checkbox;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.data.binder.Binder;
import com.vaadin.flow.data.binder.ValidationException;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.norsator.vaadin.ui.common.CommonUiUtils;

public class ConsoleRoleForm extends AbstractForm<ConsoleRole> {

    private static final long serialVersionUID = 1L;

    public ConsoleRoleForm(IUIController controller, Set<ConsoleRole> itemSet, boolean newItemFlag, boolean deleteFlag) {
        super(controller, itemSet, newItemFlag, deleteFlag);
    }

    @SuppressWarnings({ "rawtypes", "unchecked" })
    @Override
    public void initFields() {

        binder = new Binder<ConsoleRole>(ConsoleRole.class);
        
        TextField roleId = new TextField();
        roleId.setId("roleId");
        binder.forField(roleId).withValidator((String text) -> !text.equals(roleId.getEmptyValue()) || isBulk,
                controller.getMessage("%s is required.", "Role Id")).bind("roleId");
        roleId.setRequiredIndicatorVisible(!isBulk);
        fieldList.add(new FormField(roleId, controller.getMessage("Role Id")));

        TextField roleDescription = new TextField();
        roleDescription.setId("roleDescription");
        binder.forField(roleDescription).withValidator((String text) -> !text.equals(roleDescription.getEmptyValue()) || isBulk,
                controller.getMessage("%s is required.", "Role Description")).bind("roleDescription");
        roleDescription.setRequiredIndicatorVisible(!isBulk);
        fieldList.add(new FormField(roleDescription, controller.getMessage("Role Description")));
    }

    @Override
    protected void generateNewItem() {
        // Starts the new role with empty strings for both constructor arguments; the binder fills
        // in the real values on save.
        newItem = new ConsoleRole("","");
    }

    /**
     * With saveAsCopy, an existing role's form is saved as a new role, leaving the selected one
     * unchanged.
     */
    @Override
    public boolean save(boolean saveAsCopy) {
        
        if (binder.validate().isOk()) {

            if (!isBulk) {
                ConsoleRole role;
                if (!newItemFlag && !saveAsCopy) {
                    // if we are not creating, then we are editing an existing item
                    try {
                        // In edit mode the form applies to the first role of itemSet; if writeBean
                        // throws, a notification is shown and the role is still saved below.
                        binder.writeBean(itemSet.iterator().next());
                    } catch (ValidationException e) {
                        CommonUiUtils.notify("Failed to write to bean");
                    }
                    role = itemSet.iterator().next();
                } else {
                    // we are creating and need to bind to the new item to set the fields
                    if (newItem == null) {
                        generateNewItem();
                    }
                    try {
                        binder.writeBean(newItem);
                    } catch (ValidationException e) {
                        CommonUiUtils.notify("Failed to write to bean");
                    }
                    role = newItem;
                }
                updateConsoleRole(role);
                // A copy counts as a creation, so saveAsCopy alone yields "Console Role Created".
                addEvent(newItemFlag || saveAsCopy ? "Console Role Created" : "Console Role Modified", role.getRoleId());
                
            } else {
            	// Bulk mode never changes roleId: only the description field is looked for, and
            	// the inner loop stops once it is applied.
            	for (ConsoleRole role : itemSet) {
	                for (FormField formField : fieldList) {
	                    HasValue<?,?> field = formField.getField();
	                    Checkbox checkbox = formField.getCheckbox();
	                    if (checkbox != null && checkbox.getValue() && field instanceof Component
	                            && "roleDescription".equals(((Component) field).getId().orElse(null))) {
	                        role.setRoleDescription((String) field.getValue());
	                        break;
	                    }
	                }
	                // Every selected role is saved and re-stamped with the current user, even when
	                // the description checkbox is unticked.
	                updateConsoleRole(role);
            	}
                addEvent("Console Role Modified", itemSet.stream().map(ConsoleRole::getRoleId).collect(Collectors.toSet()));
            }
            
            if (formListener != null) {
                formListener.formSaved();
            }
            
            return true;
            
        } else {
            return false;
        }
    }
    
    /**
     * Shared by single and bulk saves, so both stamp and persist roles the same way.
     */
    protected void updateConsoleRole(final ConsoleRole role) {

    	IConsoleUserService userService = controller.getConsoleUserService();
		role.setLastUpdateBy(controller.getConsoleUser().getUserId());
		// The create time is set only when missing, so a role keeps its first create time across
		// later saves.
		if (role.getCreateTime() == null) {
			role.setCreateTime(new Date());
		}
		userService.save(role);
		
    }
    
    @Override
    public void delete() {
    	IConsoleUserService userService = controller.getConsoleUserService();
    	// Each role is deleted on its own before one event lists all of their ids.
    	for (ConsoleRole role : itemSet) {
    		userService.delete(role);
    	}
        addEvent("Console Role Deleted", itemSet.stream().map(ConsoleRole::getRoleId).collect(Collectors.toSet()));
        if (formListener != null) {
            formListener.formDeleted();
        }
    }

	@Override
	protected List<String> getOrderedFieldIds() {
		List<String> orderedFields = new ArrayList<>();
		// The two field ids come in a fixed order, role id before description.
		orderedFields.add("roleId");
		orderedFields.add("roleDescription");
		return orderedFields;
	}

	@Override
	public String getKeyId() {
		return "roleId";
	}
}
