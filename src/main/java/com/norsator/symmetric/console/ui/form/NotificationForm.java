/*
 * Builds the edit form for a single new or existing notification, or for several notifications at
 * once in bulk mode, and saves or deletes them through the monitor service. initFields creates
 * each field, binds the simple ones to the Binder, fills the hand-managed fields (expression,
 * email list, severity slider, monitor filter) from the single existing item, and wires listeners.
 * The type listener decides which of the expression, email and monitor-filter fields show, and the
 * severity slider narrows the monitor choices through updateMonitorIds. save runs the email checks
 * and the binder validators, copies the hand-managed values onto the notification and passes it to
 * saveNotification, which sets the node scope and chooses between save, copy and rename.
 */
package com.norsator.symmetric.console.ui.form;

import com.norsator.symmetric.console.model.Monitor;
import com.norsator.symmetric.console.model.Notification;
import com.norsator.symmetric.console.model.Notification.EmailExpression;
import com.norsator.symmetric.console.model.Notification.Expression;
import com.norsator.symmetric.console.service.IMonitorService;
import com.norsator.symmetric.console.ui.common.IUIController;
import com.norsator.symmetric.console.ui.common.MultiStringTextField;
import com.norsator.symmetric.console.ui.common.Slider;
import com.norsator.symmetric.notification.INotificationType;
import com.vaadin.flow.component.AbstractField;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.HasValidation;
import com.vaadin.flow.component.HasValue;
import com.vaadin.flow.component.checkbox.Checkbox;
import com.vaadin.flow.component.combobox.MultiSelectComboBox;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.select.Select;
import com.vaadin.flow.component.textfield.TextArea;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.data.binder.Binder;
import com.vaadin.flow.data.binder.ValidationException;
import com.vaadin.flow.data.binder.ValidationResult;
import com.vaadin.flow.data.binder.Validator;
import com.vaadin.flow.data.binder.ValueContext;
import com.vaadin.flow.data.validator.EmailValidator;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.norsator.symmetric.model.NodeGroup;
import org.norsator.vaadin.ui.common.CommonUiUtils;

public class NotificationForm extends AbstractForm<Notification> {

    private static final long serialVersionUID = 1L;

    TextArea expression;

    MultiStringTextField emailAddress;

    Slider severityLevel;

    MultiSelectComboBox<String> filterForMonitors;

    /**
     * Non-insight monitors, loaded once in initFields; updateMonitorIds filters this list by the
     * slider's severity.
     */
    List<Monitor> monitorList;

    /**
     * Current items of filterForMonitors; updateMonitorIds replaces it, and initFields adds back
     * any stored monitor ids that are missing from it.
     */
    List<String> filteredMonitorIdList;
    
    /**
     * Id of the edited notification before any change, so saveNotification can tell a rename from
     * a plain save; it stays null for new and bulk forms.
     */
    String originalId;

    /**
     * Fails when text is left typed in the email box without being added to the list; only save
     * checks it.
     */
    private Validator<String> unaddedEmailValidator;

    /**
     * Requires a non-empty email list; it is given to MultiStringTextField and also applied
     * directly in save.
     */
    private Validator<Set<String>> nonEmptyEmailListValidator;

    public NotificationForm(IUIController controller, Set<Notification> itemSet,
            boolean newItemFlag, boolean deleteFlag) {
        super(controller, itemSet, newItemFlag, deleteFlag);
    }

    /**
     * Creates each field in display order, adds it to fieldList and binds the plain ones to
     * binder; the expression, email, severity and monitor-filter fields are not bound and are
     * copied by hand in save.
     */
    @Override
    public void initFields() {

        // Bulk forms get wider labels; only a non-bulk edit keeps the original id, taken from the
        // single item in itemSet.
        if (isBulk) {
            layout.setLabelWidth("12em");
        } else if (!newItemFlag) {
            originalId = itemSet.iterator().next().getNotificationId();
        }

        binder = new Binder<>(Notification.class);
        // Validators stay off while the user edits, so errors appear only when save turns them on
        // for one validate call.
        binder.setValidatorsDisabled(true);

        // Passes when the box holds the field's empty value, when the email field is hidden, or
        // when the form is bulk, so stray text blocks saving only for a visible email field
        // outside bulk mode.
        unaddedEmailValidator = Validator.from(
                (String value) -> value.equals(emailAddress.getField().getEmptyValue()) || !emailAddress.isVisible() || isBulk,
                controller.getMessage("Did you mean to add this Email Address?"));
        nonEmptyEmailListValidator = Validator.from(
                (Set<String> value) -> !value.isEmpty() || !emailAddress.isVisible() || isBulk,
                controller.getMessage("At least one Email Address is required."));

        TextField notificationId = new TextField();
        notificationId.setId("notificationId");
        notificationId.setWidth("16em");
        // The required check is skipped in bulk mode; the bulk branch of save never writes
        // notificationId in any case.
        binder.forField(notificationId)
                .withValidator((value) -> !StringUtils.isBlank(value) || isBulk,
                        controller.getMessage("%s is required.", "Notification Id"))
                .bind("notificationId");
        notificationId.setRequiredIndicatorVisible(!isBulk);
        fieldList.add(new FormField(notificationId, controller.getMessage("Notification Id")));

        // Choices are "<this node's external id> only", then ALL, then each node group id;
        // saveNotification recognizes the first one by its " only" suffix.
        List<String> targetNodeList = new ArrayList<>();
        targetNodeList.add(controller.getSymmetricEngine().getParameterService().getExternalId() + " only");
        targetNodeList.add("ALL");
        for (NodeGroup nodeGroup : controller.getSymmetricEngine().getConfigurationService().getNodeGroups()) {
            targetNodeList.add(nodeGroup.getNodeGroupId());
        }
        Select<String> targetNode = new Select<>();
        targetNode.setItems(targetNodeList);
        // When a single item's stored target matches none of the choices, it is added to the list
        // so the select can show the real value.
        if (itemSet.size() == 1 && !targetNodeList.contains(itemSet.iterator().next().getTargetNode())) {
            String currentTargetNode = itemSet.iterator().next().getTargetNode();
            targetNodeList.add(currentTargetNode);
            targetNode.setItems(targetNodeList);
            targetNode.setValue(currentTargetNode);
        }
        targetNode.setId("targetNode");
        formatComboBox(targetNode);
        binder.forField(targetNode)
                .withValidator((value) -> value != null || isBulk,
                        controller.getMessage("%s is required.", "Target Nodes"))
                .bind("targetNode");
        targetNode.setRequiredIndicatorVisible(!isBulk);
        fieldList.add(new FormField(targetNode, controller.getMessage("Target Nodes")));
        
        List<String> typeList = new ArrayList<>();
        // Notification types are the names of the registered INotificationType extensions.
        for (INotificationType notificationType : controller.getSymmetricEngine().getExtensionService().
                getExtensionPointList(INotificationType.class)) {
            typeList.add(notificationType.getName());
        }
        Select<String> type = new Select<>();
        type.setItems(typeList);
        type.setId("type");
        formatComboBox(type);
        binder.forField(type)
                .withValidator((value) -> value != null || isBulk,
                        controller.getMessage("%s is required.", "Notification Type"))
                .bind("type");
        type.setRequiredIndicatorVisible(!isBulk);
        fieldList.add(new FormField(type, controller.getMessage("Notification Type")));

        expression = new TextArea();
        expression.setWidth("80%");
        expression.setHeight("124px");
        expression.setId("expression");
        // For a single existing item, the log and email types hide the free-text expression; new
        // and bulk forms also start with it hidden.
        boolean originalIsLog = (!isBulk && !newItemFlag) ? itemSet.iterator().next().getType().equals("log") : false;
        boolean originalIsEmail = (!isBulk && !newItemFlag) ? itemSet.iterator().next().getType().equals("email") : false;
        expression.setVisible(!isBulk && !newItemFlag && !originalIsLog && !originalIsEmail);
        FormField expressionField = new FormField(expression, controller.getMessage("Expression"));
        fieldList.add(expressionField);

        // Each added string is checked with EmailValidator and the whole list with
        // nonEmptyEmailListValidator; the field shows only when the existing item is an email
        // notification.
        emailAddress = new MultiStringTextField(new EmailValidator("Invalid e-mail address {0}"),
                    nonEmptyEmailListValidator, binder);
        emailAddress.setWidth("362px");
        emailAddress.setId("email");
        emailAddress.setVisible(originalIsEmail);
        FormField emailField = new FormField(emailAddress, controller.getMessage("Email Address"));
        fieldList.add(emailField);

        // Slider positions 0 to 3 stand for stored severities 0 to 300 in steps of 100; the span
        // shows the level name, or <Any> when there is none.
        severityLevel = new Slider(0, 3);
        severityLevel.setId("severityLevel");
        Span severityLevelSpan = new Span(controller.getMessage("<Any>"));
        fieldList.add(new FormField(severityLevel, controller.getMessage("Severity Level"), severityLevelSpan));

        filterForMonitors = new MultiSelectComboBox<>();
        filterForMonitors.setWidth("32em");
        filterForMonitors.setId("filterForMonitors");
        filterForMonitors.setAutoExpand(MultiSelectComboBox.AutoExpandMode.VERTICAL);
        // The monitor filter applies only to the log and email types.
        filterForMonitors.setVisible(originalIsLog || originalIsEmail);
        monitorList = controller.getMonitorService().getMonitors()
                .stream().filter(m -> !m.isInsight()).collect(Collectors.toList());
        List<String> originalFilteredMonitorIdList = null;
        // Only for a single existing item with a non-blank expression: free-text types load the
        // raw string into the text area, while log and email types load the email list (email
        // only) and keep the stored monitor ids to select below.
        if (!newItemFlag && !isBulk) {
            String originalExpressionString = itemSet.iterator().next().getExpressionString();
            if (StringUtils.isNotBlank(originalExpressionString)) {
                Expression originalExpression = itemSet.iterator().next().getExpression();
                if (expression.isVisible()) {
                    expression.setValue(originalExpressionString);
                } else {
                    if (emailAddress.isVisible() && originalExpression instanceof EmailExpression) {
                        EmailExpression emailExpression = (EmailExpression) originalExpression;
                        List<String> emails = emailExpression.getEmails();
                        if (emails != null) {
                            for (String email : emails) {
                                emailAddress.addString(email);
                            }
                        }
                    }
                    originalFilteredMonitorIdList = originalExpression.getMonitorIds();
                }
            }
        }
        Map<Integer, String> severityLevelNames = Monitor.getSeverityLevelNames();
        severityLevel.addValueChangeListener((HasValue.ValueChangeListener<AbstractField.ComponentValueChangeEvent<Slider, Integer>>) changeEvent -> {
            // The slider position is scaled by 100 for the name lookup, so position 2 looks up key
            // 200, and a missing name shows <Any>; each change also refreshes the monitor choices.
            String labelText = severityLevelNames.get(changeEvent.getValue() * 100);
            severityLevelSpan.setText(labelText != null ? labelText : controller.getMessage("<Any>"));
            updateMonitorIds();
        });
        // A stored severity is turned into a position by integer division, e.g. 300 gives 3 and
        // 250 gives 2; new items start at 0.
        int originalSeverityLevel = newItemFlag ? 0 : itemSet.iterator().next().getSeverityLevel() / 100;
        severityLevel.setValue(originalSeverityLevel);
        if (!severityLevelNames.containsKey(originalSeverityLevel)) {
            updateMonitorIds();
        }
        // Stored monitor ids that the severity filter left out are added back so the saved
        // selection can be shown, then the list is sorted again ignoring case.
        if (originalFilteredMonitorIdList != null) {
            for (String monitorId : originalFilteredMonitorIdList) {
                if (!filteredMonitorIdList.contains(monitorId)) {
                    filteredMonitorIdList.add(monitorId);
                }
            }
            filteredMonitorIdList.sort(String.CASE_INSENSITIVE_ORDER);
            filterForMonitors.setItems(filteredMonitorIdList);
            filterForMonitors.setValue(originalFilteredMonitorIdList);
        }
        FormField filterForMonitorsField = new FormField(
                filterForMonitors, controller.getMessage("Filter for Monitors (to Include)"));
        fieldList.add(filterForMonitorsField);

        type.addValueChangeListener((HasValue.ValueChangeListener<AbstractField.ComponentValueChangeEvent<Select<String>, String>>) changeEvent -> {
            boolean isLog = changeEvent.getValue().equals("log");
            boolean isEmail = changeEvent.getValue().equals("email");
            // Free text shows for every type except log and email; email also gets the address
            // list, and both log and email get the monitor filter; each input and its FormField
            // wrapper are toggled together.
            expression.setVisible(!isLog && !isEmail);
            expressionField.setVisible(!isLog && !isEmail);
            emailAddress.setVisible(isEmail);
            emailField.setVisible(isEmail);
            filterForMonitors.setVisible(isLog || isEmail);
            filterForMonitorsField.setVisible(isLog || isEmail);
            if (!"log".equals(changeEvent.getOldValue()) && !"email".equals(changeEvent.getOldValue())) {
                updateMonitorIds(); // the monitor filter was hidden before, so refresh its items
            }
        });

        Checkbox enabled = new Checkbox();
        enabled.setId("enabled");
        // Enabled is bound directly and has no validator.
        binder.forField(enabled).bind("enabled");
        fieldList.add(new FormField(enabled, controller.getMessage("Enabled")));

    }
    
    @Override
    protected void generateNewItem() {
        Notification notification = new Notification();
        notification.setExternalId("ALL");
        notification.setNodeGroupId("ALL");
        notification.setEnabled(true);
        newItem = notification;
    }

    /**
     * Does nothing while the filter is hidden. Otherwise it offers each monitor at or above the
     * slider threshold, drops monitors below it from the selection, and keeps selected ids that
     * are not in monitorList. Example: at position 2 (threshold 200), a monitor at 300 stays, a
     * monitor at 100 is removed from both the choices and the selection, and a selected id with no
     * entry in monitorList stays.
     */
    protected void updateMonitorIds() {
        if (filterForMonitors.isVisible()) {
            filteredMonitorIdList = new ArrayList<>();
            Set<String> selectedMonitorIdSet = new HashSet<>(filterForMonitors.getValue());
            for (Monitor monitor : monitorList) {
                if (monitor.getSeverityLevel() >= (int) severityLevel.getValue() * 100) {
                    filteredMonitorIdList.add(monitor.getMonitorId());
                } else {
                    selectedMonitorIdSet.remove(monitor.getMonitorId());
                }
            }
            for (String monitorId : selectedMonitorIdSet) {
                if (!filteredMonitorIdList.contains(monitorId)) {
                    filteredMonitorIdList.add(monitorId);
                }
            }
            filteredMonitorIdList.sort(String.CASE_INSENSITIVE_ORDER);
            filterForMonitors.setItems(filteredMonitorIdList);
            filterForMonitors.setValue(selectedMonitorIdSet);
        }
    }
    
    /**
     * Shows or clears the error on the field and returns whether the check passed, so save can run
     * several checks before deciding.
     */
    protected boolean processValidationResult(ValidationResult result, HasValidation field) {
        if (result.isError()) {
            field.setErrorMessage(result.getErrorMessage());
            field.setInvalid(true);
            return false;
        } else {
            field.setInvalid(false);
            return true;
        }
    }
    
    @Override
    public boolean save(boolean saveAsCopy) {
        // Both email checks run before the binder so their errors appear together with the
        // binder's; the unadded-text check targets the inner text box and the list check targets
        // the whole field.
        boolean noUnaddedEmails = processValidationResult(unaddedEmailValidator.apply(emailAddress.getField().getValue(), new ValueContext(binder, emailAddress.getField())),
                emailAddress.getField());
        boolean nonEmptyEmailList = processValidationResult(nonEmptyEmailListValidator.apply(emailAddress.getValue(), new ValueContext(binder, emailAddress)),
                emailAddress);
        // Validators are on only for this one validate call and are turned off again on both
        // paths.
        binder.setValidatorsDisabled(false);
        if (!binder.validate().isOk() || !noUnaddedEmails || !nonEmptyEmailList) {
            binder.setValidatorsDisabled(true);
            return false;
        }
        binder.setValidatorsDisabled(true);
        if (!isBulk) {
            Notification notification;
            if (!newItemFlag) {
                try {
                    // Save as copy writes into newItem, creating it first if needed, so the edited
                    // item itself is left unchanged.
                    if (saveAsCopy) {
                        if (newItem == null) {
                            generateNewItem();
                        }
                        binder.writeBean(newItem);
                    } else {
                        binder.writeBean(itemSet.iterator().next());
                    }
                } catch (ValidationException e) {
                    // On a write failure the user is notified and saving goes on.
                    CommonUiUtils.notify("Failed to write to bean");
                }
                notification = saveAsCopy ? newItem : itemSet.iterator().next();
            } else {
                try {
                    binder.writeBean(newItem);
                } catch (ValidationException e) {
                    CommonUiUtils.notify("Failed to write to bean");
                }
                notification = newItem;
            }
            // The slider position is converted back to a stored severity, e.g. position 2 becomes
            // 200.
            notification.setSeverityLevel((int) severityLevel.getValue() * 100);
            // A visible text area means a free-text type, and its string replaces the expression.
            // Otherwise the existing parsed expression is updated in place: an EmailExpression
            // gets the current list (an empty list when the value is null), and the expression
            // also gets the selected monitor ids.
            if (expression.isVisible()) {
                notification.setExpression(expression.getValue());
            } else {
                Expression expression = notification.getExpression();
                if (expression instanceof EmailExpression) {
                    EmailExpression emailExpression = (EmailExpression) expression;
                    if (emailAddress.getValue() != null) {
                        emailExpression.setEmails(new ArrayList<String>(emailAddress.getValue()));
                    } else {
                        emailExpression.setEmails(new ArrayList<String>());
                    }
                }
                expression.setMonitorIds(filterForMonitors.getValue());
                notification.setExpression(expression);
            }
            saveNotification(saveAsCopy, notification);
            addEvent(newItemFlag ? "Notification Created" : "Notification Modified", notification.getNotificationId());
        } else {
            // Bulk mode gives each item only the fields whose checkbox is ticked, matched by
            // component id. The expression, email and monitor filter apply only while visible, and
            // the email list only to items that already hold an EmailExpression.
            for (Notification notification : itemSet) {
                for (FormField formField : fieldList) {
                    HasValue<?, ?> field = formField.getField();
                    Checkbox checkbox = formField.getCheckbox();
                    if (checkbox != null && checkbox.getValue() && field instanceof Component) {
                        switch (((Component) field).getId().orElse("")) {
                        case "targetNode":
                            notification.setTargetNode((String) field.getValue());
                            break;
                        case "type":
                            notification.setType((String) field.getValue());
                            break;
                        case "expression":
                            if (expression.isVisible()) {
                                notification.setExpression(expression.getValue());
                            }
                            break;
                        case "email":
                            if (emailAddress.isVisible() && notification.getExpression() instanceof EmailExpression) {
                                EmailExpression emailExpression = (EmailExpression) notification.getExpression();
                                emailExpression.setEmails(new ArrayList<String>(emailAddress.getValue()));
                                notification.setExpression(emailExpression);
                            }
                            break;
                        case "severityLevel":
                            notification.setSeverityLevel((int) severityLevel.getValue() * 100);
                            break;
                        case "filterForMonitors":
                            if (filterForMonitors.isVisible()) {
                                Expression expression = notification.getExpression();
                                expression.setMonitorIds(filterForMonitors.getValue());
                                notification.setExpression(expression);
                            }
                            break;
                        case "enabled":
                            notification.setEnabled((Boolean) field.getValue());
                            break;
                        }
                    }
                }
                saveNotification(saveAsCopy, notification);
            }
            // A single event lists the ids of all the items that were changed.
            addEvent("Notification Modified", itemSet.stream().map(Notification::getNotificationId).collect(Collectors.toSet()));
        }
        // The listener is told after a successful save, e.g. RefreshableFormListener refreshes its
        // view.
        if (formListener != null) {
            formListener.formSaved();
        }
        return true;
    }
    
    /**
     * A target ending in " only" scopes the notification to this node's external id and node
     * group; any other target becomes the node group, with external id ALL. The method then stamps
     * the user and time and chooses the call: copy when saveAsCopy is set; plain save for bulk,
     * new or unchanged ids; otherwise renameNotification with originalId, e.g. editing "n1" into
     * "n2" calls renameNotification("n1", notification).
     */
    public void saveNotification(boolean saveAsCopy, Notification notification) {
        if (notification.getTargetNode().endsWith(" only")) {
            notification.setExternalId(
                    controller.getSymmetricEngine().getParameterService().getExternalId());
            notification.setNodeGroupId(
                    controller.getSymmetricEngine().getParameterService().getNodeGroupId());
        } else {
            notification.setNodeGroupId(notification.getTargetNode());
            notification.setExternalId("ALL");
        }
        notification.setLastUpdateBy(controller.getConsoleUser().getUserId());
        notification.setLastUpdateTime(new Date());
        if (saveAsCopy) {
            controller.getMonitorService().saveNotificationAsCopy(notification);
        } else if (isBulk || newItemFlag || originalId == null
                || originalId.equals(notification.getNotificationId())) {
            controller.getMonitorService().saveNotification(notification);
        } else {
            controller.getMonitorService().renameNotification(originalId, notification);
        }
    }
    
    @Override
    public void delete() {
        IMonitorService monitorService = controller.getMonitorService();
        for (Notification notification : itemSet) {
            monitorService.deleteNotification(notification.getNotificationId());
        }
        addEvent("Notification Deleted", itemSet.stream().map(Notification::getNotificationId).collect(Collectors.toSet()));
        if (formListener != null) {
            formListener.formDeleted();
        }
    }

    @Override
    protected List<String> getOrderedFieldIds() {
        List<String> orderedFields = new ArrayList<>();
        orderedFields.add("notificationId");
        orderedFields.add("targetNode");
        orderedFields.add("type");
        orderedFields.add("expression");
        orderedFields.add("email");
        orderedFields.add("severityLevel");
        orderedFields.add("filterForMonitors");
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
