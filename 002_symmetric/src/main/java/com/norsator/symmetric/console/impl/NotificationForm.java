/*
 * Builds and saves an edit form for notification records, covering a single existing record, a new
 * record, or a bulk edit of several. initFields binds the id, target, type and enabled fields to
 * Notification through the binder and adds every field to fieldList. The email expression list and
 * the severity slider are not bound, so save copies them by hand. save validates, writes the
 * values into the record or records, and passes each one through saveNotification. That method
 * derives the external id and node group from the chosen target before it stores the record with
 * the monitor service. After a save or delete, the form listener is told to refresh if one is set.
 */
package com.norsator.symmetric.console.impl;

import com.norsator.symmetric.console.ui.common.ConsoleController;
import com.norsator.symmetric.console.ui.common.EmailListField;
import com.norsator.symmetric.console.ui.common.Slider;
import com.vaadin.flow.component.AbstractField;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.HasValue;
import com.vaadin.flow.component.checkbox.Checkbox;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.select.Select;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.data.binder.Binder;
import com.vaadin.flow.data.binder.ValidationException;
import com.vaadin.flow.function.SerializablePredicate;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.norsator.symmetric.model.Monitor;
import org.norsator.symmetric.model.NodeGroup;
import org.norsator.symmetric.model.Notification;
import org.norsator.symmetric.notification.INotificationType;
import org.norsator.symmetric.service.IMonitorService;
import org.norsator.vaadin.ui.common.CommonUiUtils;

public class NotificationForm extends AbstractEditForm<Notification> {
    private static final long serialVersionUID = 1L;
    /**
     * Holds the email addresses that are stored comma-joined as the notification expression; save
     * reads it only while it is visible.
     */
    EmailListField expression;
	/**
	 * Slider positions 0 to 3 map to stored severity levels multiplied by 100.
	 */
	Slider severityLevel;

    public NotificationForm(ConsoleController controller,
            Set<Notification> itemSet, boolean newItemFlag) {
        super(controller, itemSet, newItemFlag);
    }

    @SuppressWarnings("unchecked")
	@Override
    public void initFields() {    
        binder = new Binder<>(Notification.class);
        
        TextField notificationId = new TextField();
		notificationId.setId("notificationId");
		notificationId.setWidth("16em");
		binder.forField(notificationId)
		.withValidator((SerializablePredicate<String> & Serializable) s -> {
			// An empty id fails validation unless this is a bulk edit; the bulk branch of save
			// never changes notificationId.
			return !s.equals(notificationId.getEmptyValue()) || isBulk;
		}, controller.getMessage("%s is required.", "Notification Id")) 
		.bind("notificationId");
		notificationId.setRequiredIndicatorVisible(!isBulk);
		fieldList.add(new FormField(notificationId, controller.getMessage("Notification Id")));

		List<String> targetNodeList = new ArrayList<String>();
        // The "<externalId> only" entry comes first, and saveNotification recognises its " only"
        // suffix to tie the notification to this node.
        targetNodeList.add(controller.getSymmetricEngine().getParameterService().getExternalId() + " only");
        targetNodeList.add("ALL");
        for (NodeGroup nodeGroup : controller.getSymmetricEngine().getConfigurationService().getNodeGroups()) {
            targetNodeList.add(nodeGroup.getNodeGroupId());
        }

		Select<String> targetNode = new Select<>(targetNodeList.toArray(new String[targetNodeList.size()]));
		
		// keep the current target node selectable when it is not among the listed node groups
		if(itemSet.size() == 1 && !targetNodeList.contains(itemSet.iterator().next().getTargetNode())) {
			String currentTargetNode = itemSet.iterator().next().getTargetNode();
			targetNodeList.add(currentTargetNode);
			// setItems replaces the choices with the extended list so the record's unlisted target
			// can be chosen, and setValue then shows it.
			targetNode.setItems(targetNodeList);
			targetNode.setValue(currentTargetNode);
		}
		
		targetNode.setId("targetNode");
		formatComboBox(targetNode);
		binder.forField(targetNode)
		.withValidator((SerializablePredicate<String> & Serializable) s -> {
			// A null value means nothing is selected, which is accepted only during a bulk edit.
			return s != null || isBulk;
		}, controller.getMessage("%s is required.", "Target Nodes")) 
		.bind("targetNode");
		targetNode.setRequiredIndicatorVisible(!isBulk);
		fieldList.add(new FormField(targetNode, controller.getMessage("Target Nodes")));
		
		List<String> typeList = new ArrayList<String>();
		// The type choices are the names of every registered INotificationType extension.
		for(INotificationType notificationType : controller.getSymmetricEngine().getExtensionService()
				.getExtensionPointList(INotificationType.class)) {
			typeList.add(notificationType.getName());
		}
		Select<String> type = new Select<>(typeList.toArray(new String[typeList.size()]));
		type.setId("type");
		formatComboBox(type);
		binder.forField(type)
			.withValidator((SerializablePredicate<String> & Serializable) s -> {
				return s != null || isBulk;
			}, controller.getMessage("%s is required.", "Notification Type")) 
			.bind("type");
		type.setRequiredIndicatorVisible(!isBulk);
		fieldList.add(new FormField(type, controller.getMessage("Notification Type")));

		
		// EXPRESSION
		boolean isExpressionVisible = !isBulk && !newItemFlag && itemSet.iterator().next().getType().equals("email");

		expression = new EmailListField();
		expression.setWidth("362px");
		expression.setId("expression");
		// The list starts visible only when one existing notification of type "email" is being
		// edited; newItemFlag is checked before itemSet is read, so no item is fetched for a new
		// record.
		expression.setVisible(isExpressionVisible);
		
		// load email list with the current expression emails
		if (!newItemFlag && !isBulk) {
			Notification notification = itemSet.iterator().next(); // should only be one
			if (notification.getType().equals("email") && !StringUtils.isBlank(notification.getExpression())) {
				// The split is on commas only, so "a@x,b@y" becomes two entries and any spaces
				// stay part of each entry.
				String[] emails = notification.getExpression().split(",");
				for (String email : emails) {
					expression.addString(email);
				}
			}
		}

		// The expression is not bound to the binder; save joins it back into the record itself.
		FormField expressionField = new FormField(expression, controller.getMessage("Expression"));
		fieldList.add(expressionField);
		
		// set email list visible if email type is selected
		type.addValueChangeListener((HasValue.ValueChangeListener<AbstractField.ComponentValueChangeEvent<Select<String>, String>> & Serializable) event -> {
			// Both the field and its FormField wrapper are toggled so that the label hides and
			// shows with the input.
			boolean isEmail = event.getValue().equals("email");
			expression.setVisible(isEmail);
			expressionField.setVisible(isEmail);
		});
        
		// SEVERITY LEVEL (slider)
		severityLevel = new Slider(0, 3);
		severityLevel.setId("severityLevel");

		Map<Integer, String> severityLevelNames = Monitor.getSeverityLevelNames();

		Span severityLevelSpan = new Span(controller.getMessage("<Any>"));
		severityLevel.addValueChangeListener((HasValue.ValueChangeListener<AbstractField.ComponentValueChangeEvent<Slider, Integer>> & Serializable) event -> {
			// The slider position is scaled by 100 to match the severity name keys, so position 2
			// looks up 200; a key with no name shows "<Any>".
			String labelText = severityLevelNames.get(event.getValue() * 100);
			severityLevelSpan.setText(labelText != null ? labelText : controller.getMessage("<Any>"));
		});

		// The stored level uses integer division, so 250 becomes position 2; new items start at 0.
		// The listener is added first so that a change made here also updates the label.
		severityLevel.setValue(newItemFlag ? 0 : itemSet.iterator().next().getSeverityLevel()/100);

		// The span goes into the FormField as well, so the severity name appears next to the
		// slider.
		fieldList.add(new FormField(severityLevel, controller.getMessage("Severity Level"), severityLevelSpan));
		
        Checkbox enabled = new Checkbox();
        enabled.setId("enabled");
        binder.forField(enabled).bind("enabled"); 
        fieldList.add(new FormField(enabled, controller.getMessage("Enabled")));
    }
    
    @Override
    protected void generateNewItem() {
        // saveNotification later overwrites the external id and node group from the target node,
        // so these "ALL" values are only initial defaults.
        Notification notification = new Notification();
        notification.setExternalId("ALL");
        notification.setNodeGroupId("ALL");
        notification.setEnabled(true);
        newItem = notification;
    }
    
    @Override
    public boolean save() {
        // When validation fails, nothing is written and false is returned.
        if (binder.validate().isOk()) {       
            if (!isBulk) {
            	Notification notification;
                if (!newItemFlag) {
                    try {
						// writeBean updates the existing record in place. A ValidationException
						// only shows a notification, and the code then goes on to save the record.
						binder.writeBean(itemSet.iterator().next());
					} catch (ValidationException e) {
						CommonUiUtils.notify("Failed to write to bean");
					}
                    notification = itemSet.iterator().next();
                } else {
                    try {
						binder.writeBean(newItem);
					} catch (ValidationException e) {
						CommonUiUtils.notify("Failed to write to bean");
					}
                    notification = newItem;
                }
                
                // set severity level
        		notification.setSeverityLevel(severityLevel.getValue() * 100);

                // set value only if visible
                if (expression.isVisible()) {
                	// The addresses are joined with commas, the inverse of the split done in
                	// initFields.
                	notification.setExpression(String.join(",", expression.getValue()));
                } else {
                	// When the type is not email, the field is hidden and the stored expression is
                	// cleared.
                	notification.setExpression(null);
                }

                saveNotification(notification);
                addEvent(newItemFlag ? "Notification Created" : "Notification Modified", notification.getNotificationId());
            } else {
                // In a bulk edit, only fields whose FormField checkbox is ticked are copied to
                // each record, and they are matched by component id.
                for (Notification notification : itemSet) {   
                    for (FormField formField : fieldList) {
                        HasValue<?,?> field = formField.getField();
                        Checkbox checkbox = formField.getCheckbox();
                        if (checkbox != null && checkbox.getValue() && field instanceof Component) {
                        	// A component without an id maps to "", which matches no case, and
                        	// notificationId has no case, so ids never change in bulk.
                        	switch ((String)((Component)field).getId().orElse("")) {
								case "targetNode":
									notification.setTargetNode((String) field.getValue());
									break;
								case "type":
									notification.setType((String) field.getValue());
									break;
								case "expression":
                	                // Unlike the single-record path, a hidden expression here
                	                // leaves the record's existing expression untouched.
                	                if (expression.isVisible()) {
                	                	notification.setExpression(String.join(",", expression.getValue()));
                	                }
									break;
								case "severityLevel":
									notification.setSeverityLevel(severityLevel.getValue() * 100);
									break;
								case "enabled":
									notification.setEnabled((Boolean) field.getValue());
									break;
							}
                        }
                    }   
                    // Each record is saved on its own, and one event then lists all of their ids.
                    saveNotification(notification);
                }                
                addEvent("Notification Modified", itemSet.stream().map(Notification::getNotificationId).collect(Collectors.toSet()));
            }
            if (formListener != null) {
                formListener.formSaved();
            }
            return true;
        }
        return false;
    }
    
    public void saveNotification(Notification notification) {
        // For a target such as "N1 only", the record is tied to this node's external id and node
        // group. Any other target, such as "ALL" or a group id, becomes the node group, with
        // external id "ALL".
        if (notification.getTargetNode().endsWith(" only")) {
            notification.setExternalId(controller.getSymmetricEngine().getParameterService().getExternalId());
            notification.setNodeGroupId(controller.getSymmetricEngine().getParameterService().getNodeGroupId());
        } else {
            notification.setNodeGroupId(notification.getTargetNode());
            notification.setExternalId("ALL");
        }
    	// Every save records the console user and the current time as the last update.
    	notification.setLastUpdateBy(controller.getConsoleUser().getUserId());
        notification.setLastUpdateTime(new Date());
        controller.getSymmetricEngine().getMonitorService().saveNotification(notification);
    }

    @Override
    public void delete() {
        IMonitorService monitorService = controller.getSymmetricEngine().getMonitorService();
        // Each notification is deleted by its id, and a single event then records all of the
        // deleted ids.
        for (Notification notification : itemSet) {
            monitorService.deleteNotification(notification.getNotificationId());
        }
        addEvent("Notification Deleted", 
        		itemSet.stream().map(Notification::getNotificationId).collect(Collectors.toSet()));
        if (formListener != null) {
            formListener.formDeleted();
        }
    }

	@Override
	protected List<String> getOrderedFieldIds() {
		// These ids match the component ids set in initFields and fix the order in which the
		// fields are shown.
		List<String> orderedFields = new ArrayList<String>();
		orderedFields.add("notificationId");
		orderedFields.add("targetNode");
		orderedFields.add("type");
		orderedFields.add("expression");
		orderedFields.add("severityLevel");
		orderedFields.add("enabled");
		return orderedFields;
	}
	
	@Override
	public String getKeyId() {
		return "notificationId";
	}

	@Override
	public String getHelpSectionName() {
		return "_notifications";
	}
}
