/*
 * Both constructors record where the result goes and then call init, which builds the type choice,
 * the period and unit fields, the cron field and the error span, and loads the starting value. A
 * value made only of digits is read as milliseconds and shown in the largest unit that divides it
 * exactly. Any other non-blank text is read as cron when cron is allowed. The Save button asks
 * getScheduleValue for a checked value, and only a non-null one reaches save before the dialog
 * closes. save writes to the field if one was given, otherwise to the parameter, and then always
 * calls refresh.
 */
package com.norsator.symmetric.console.ui.common;

import com.norsator.symmetric.console.model.ConsoleEvent;
import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.radiobutton.RadioButtonGroup;
import com.vaadin.flow.component.select.Select;
import com.vaadin.flow.component.textfield.TextField;

import org.apache.commons.lang3.StringUtils;
import org.norsator.properties.DefaultParameterParser.ParameterMetaData;
import org.norsator.symmetric.service.IParameterService;
import org.springframework.scheduling.support.CronExpression;

/**
 * Edits a job schedule: either a period, saved in milliseconds, or a cron expression. The result
 * goes either into an edit-button field of a form, or straight into a parameter of the engine for
 * one external id and node group, after which refresh(value) runs.
 */
public class JobScheduleDialog extends UIWindow {

    private static final long serialVersionUID = 1L;

    static final String PERIODIC = "Periodic";

    static final String CRON = "Cron";

    /**
     * UNITS and UNIT_MS are parallel arrays, so index i names a unit in one and gives its length
     * in milliseconds in the other; both must keep the same length and order.
     */
    static final String[] UNITS = { "Milliseconds", "Seconds", "Minutes", "Hours" };

    static final long[] UNIT_MS = { 1, 1000, 60000, 3600000 };

    private EditButtonTextField field;

    private ParameterMetaData param;

    private String externalId;

    private String nodeGroupId;

    protected RadioButtonGroup<String> typeGroup = new RadioButtonGroup<>();

    protected TextField periodField = new TextField();

    protected Select<String> unitSelect = new Select<>();

    protected TextField cronField = new TextField();

    protected Span errorSpan = new Span();

    /**
     * For a form field. When editing, the dialog starts from the field's value.
     */
    public JobScheduleDialog(IUIController controller, EditButtonTextField field, boolean allowPeriod,
            boolean allowCron, boolean editing) {
        super(controller, "Edit Schedule");
        this.field = field;
        init(allowPeriod, allowCron, editing ? field.getValue() : null);
    }

    /**
     * For a job parameter saved for an external id and node group.
     */
    public JobScheduleDialog(IUIController controller, boolean allowPeriod, boolean allowCron, String externalId,
            String nodeGroupId, ParameterMetaData param, String value) {
        super(controller, "Edit Schedule");
        this.param = param;
        this.externalId = externalId;
        this.nodeGroupId = nodeGroupId;
        init(allowPeriod, allowCron, value);
    }

    private void init(boolean allowPeriod, boolean allowCron, String value) {
        setWidth("480px");
        // If only one type is allowed, the group holds just that type and is hidden. If neither is
        // allowed, it falls back to PERIODIC.
        typeGroup.setItems(allowPeriod && allowCron ? new String[] { PERIODIC, CRON }
                : allowCron ? new String[] { CRON } : new String[] { PERIODIC });
        typeGroup.setVisible(allowPeriod && allowCron);
        unitSelect.setItems(UNITS);
        unitSelect.setValue(UNITS[0]);
        periodField.setLabel(controller.getMessage("Period"));
        cronField.setLabel(controller.getMessage("Cron Expression"));
        cronField.setWidthFull();
        errorSpan.addClassName("error");

        // Null, blank or digits-only text never counts as cron. Cron text that arrives when cron
        // is not allowed drops into the else branch, where it fails the digit check and leaves the
        // period empty.
        boolean isCron = value != null && !value.trim().matches("^[0-9]+$") && StringUtils.isNotBlank(value);
        if (isCron && allowCron) {
            cronField.setValue(value.trim());
            typeGroup.setValue(CRON);
        } else {
            if (value != null && value.trim().matches("^[0-9]+$")) {
                long ms = Long.parseLong(value.trim());
                int unit = 0;
                // Tests hours, then minutes, then seconds, and keeps the first unit that divides
                // ms exactly; milliseconds at index 0 is the fallback. Example: 7200000 gives 2
                // Hours, 90000 gives 90 Seconds because 90000 % 60000 is 30000, and 0 stays 0
                // Milliseconds. A digit string beyond the long range makes parseLong throw.
                for (int i = UNIT_MS.length - 1; i > 0; i--) {
                    if (ms >= UNIT_MS[i] && ms % UNIT_MS[i] == 0) {
                        unit = i;
                        break;
                    }
                }
                periodField.setValue(String.valueOf(ms / UNIT_MS[unit]));
                unitSelect.setValue(UNITS[unit]);
            }
            // Period is preferred whenever it is allowed; CRON is chosen only when period is not.
            typeGroup.setValue(allowPeriod ? PERIODIC : CRON);
        }
        // The listener is added after the starting value is set, so that value does not trigger
        // showType, and showType is called once by hand below.
        typeGroup.addValueChangeListener(event -> showType());
        add(typeGroup, periodField, unitSelect, cronField, errorSpan);
        showType();

        Button cancelButton = new Button(controller.getMessage("Cancel"), (ClickEvent<Button> event) -> close());
        Button saveButton = UiUtils.createPrimaryButton(controller.getMessage("Save"), (ClickEvent<Button> event) -> {
            String newValue = getScheduleValue();
            if (newValue != null) {
                save(newValue);
                close();
            }
        }, true);
        getFooter().add(cancelButton, saveButton);
    }

    private void showType() {
        boolean cron = CRON.equals(typeGroup.getValue());
        cronField.setVisible(cron);
        periodField.setVisible(!cron);
        unitSelect.setVisible(!cron);
        // Switching type clears any earlier error message.
        errorSpan.setText("");
    }

    /**
     * The schedule typed in, or null with a message shown when it is not valid.
     */
    protected String getScheduleValue() {
        if (CRON.equals(typeGroup.getValue())) {
            String cron = cronField.getValue().trim();
            // Spring's CronExpression does the check, in its six-field form that starts with
            // seconds.
            if (!CronExpression.isValidExpression(cron)) {
                errorSpan.setText(controller.getMessage("Invalid cron expression"));
                return null;
            }
            return cron;
        }
        // Commas are dropped, so "1,000" is accepted as 1000. Zero, a sign or a decimal point
        // fails the check, and a digit string too long for a long makes parseLong throw.
        String period = periodField.getValue().trim().replace(",", "");
        if (!period.matches("^[0-9]+$") || Long.parseLong(period) <= 0) {
            errorSpan.setText(controller.getMessage("The period must be a positive whole number"));
            return null;
        }
        int unit = java.util.Arrays.asList(UNITS).indexOf(unitSelect.getValue());
        // Example: 5 with Minutes gives 5 × 60000 = 300000. A unit not found in UNITS (index -1)
        // is treated as milliseconds. The product is not checked for overflow.
        return String.valueOf(Long.parseLong(period) * UNIT_MS[Math.max(0, unit)]);
    }

    protected void save(String value) {
        // The field takes precedence; each constructor sets only one of field and param. update
        // redraws the field with the new text.
        if (field != null) {
            field.setValue(value);
            field.update();
        } else if (param != null) {
            IParameterService parameterService = controller.getSymmetricEngine().getParameterService();
            String userId = controller.getConsoleUser().getUserId();
            // Saved under the current console user. The console event records the engine's own
            // node id in both node positions.
            parameterService.saveParameter(externalId, nodeGroupId, param.getKey(), value, userId);
            String nodeId = controller.getSymmetricEngine().getNodeId();
            controller.getConsoleEventService().addEvent(
                    new ConsoleEvent(userId, "Edit Parameter", nodeId, nodeId, null, param.getKey()));
        }
        // Runs after either branch, and also when neither field nor param is set.
        refresh(value);
    }

    /**
     * Runs after a schedule was saved; owners override it to show the new value.
     */
    public void refresh(String value) {
    }

}
