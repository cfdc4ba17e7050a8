/*
 * Asks when the comparison should start, either immediately or at a chosen date and time, and
 * writes that start time into the shared wizard context. A value listener ties the date-time
 * picker to the radio choice. Both last() and next() refuse to go on when a scheduled start has no
 * time. Otherwise they call save() before finishing or before handing the same context to the
 * report-or-repair screen.
 */
package com.norsator.symmetric.console.ui.wizard.compare;

import com.norsator.symmetric.console.ui.common.IUIController;
import com.vaadin.flow.component.datetimepicker.DateTimePicker;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.orderedlayout.FlexComponent;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.radiobutton.RadioButtonGroup;
import com.vaadin.flow.component.radiobutton.RadioGroupVariant;
import com.vaadin.flow.component.textfield.TextField;

import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import org.norsator.symmetric.model.Node;
import org.norsator.vaadin.ui.common.CommonUiUtils;

public class ScheduleScreen extends AbstractCompareScreen {

    private static final long serialVersionUID = 1L;

    private RadioButtonGroup<String> scheduleOptions;

    List<Node> otherNodes = new ArrayList<>();

    public static final String OPTION_IMMED = "Immediately";
    public static final String OPTION_SCHED = "Schedule for:";
    final TextField txtFldOne = new TextField();
    private DateTimePicker scheduleTime;

    public ScheduleScreen(final CompareWizard loadDataWizard, final IUIController controller, CompareWizardContext properties) {
        super(loadDataWizard, controller, "Comparison - Schedule", null, properties);

        Span scheduleOptionsSpan = new Span("When to start comparison:");
        scheduleOptions = new RadioButtonGroup<>();
        scheduleOptions.addThemeVariants(RadioGroupVariant.LUMO_VERTICAL);
        scheduleOptions.setItems(OPTION_IMMED, OPTION_SCHED);
        scheduleOptions.setValue(OPTION_IMMED);
        
        scheduleTime = new DateTimePicker("Date and Time");
        scheduleTime.setEnabled(false);

        // The date/time picker is only usable when a scheduled start is chosen
        scheduleOptions.addValueChangeListener(e -> {
            if (scheduleOptions.getValue().equals(OPTION_SCHED)) {
                scheduleTime.setEnabled(true);
                // The picker is prefilled with the current local time, so switching to a scheduled
                // start never begins with an empty value.
                scheduleTime.setValue(LocalDateTime.now());
            } else {
                scheduleTime.setEnabled(false);
                // The old value is cleared when going back to immediate, so a stale time cannot be
                // saved later.
                scheduleTime.setValue(null);                
            }
        });

        VerticalLayout scheduleOptionsLayout = new VerticalLayout(scheduleOptions, scheduleTime);
        VerticalLayout vLayout = new VerticalLayout();
        vLayout.setSizeFull();
        vLayout.getStyle().set("padding-bottom", "0");
        vLayout.add(scheduleOptionsSpan, scheduleOptionsLayout);
        addAndExpand(vLayout);
        setHorizontalComponentAlignment(FlexComponent.Alignment.CENTER, vLayout);
    }

    @Override
    public boolean isDoNotShowVisible() {
        return false;
    }

    @Override
    public boolean isLastVisible() {
        return true;
    }

    @Override
    public boolean isLastEnabled() {
        return true;
    }

    @Override
    public boolean isNextVisible() {
        return true;
    }

    @Override
    public boolean isNextEnabled() {
        return true;
    }

    @Override
    public boolean last() {
        // Only a scheduled start needs a value. Returning false keeps the wizard from finishing
        // while the notification is shown.
        if (!scheduleOptions.getValue().equals(OPTION_IMMED)) {
            LocalDateTime value = scheduleTime.getValue();
            if (value == null) {
                // The callback turns the wizard's cancel shortcut off while the notification is
                // open and back on once it closes.
                CommonUiUtils.notify(
                        "Scheduled time cannot be empty.",
                        (opened) -> getCompareWizard()
                                .enableCancelShortcut(!opened));
                return false;
            }
        }
        save();
        return true;
    }
    
    @Override
    public ICompareWizardScreen next() {
        // Same check as in last(), but a failure returns null instead of the next screen.
        if (!scheduleOptions.getValue().equals(OPTION_IMMED)) {
            LocalDateTime value = scheduleTime.getValue();
            if (value == null) {
                CommonUiUtils.notify(
                        "Scheduled time cannot be empty.",
                        (opened) -> getCompareWizard()
                                .enableCancelShortcut(!opened));
                return null;                
            }
        }
        save();
        return new ReportOrRepairScreen(getCompareWizard(), controller, wizardContext);
    }
    
    protected void save() {
        // An immediate start is fixed when save() runs, not when the radio was picked. A scheduled
        // value is converted with Timestamp.valueOf, which reads the LocalDateTime in the JVM's
        // default time zone.
        if (scheduleOptions.getValue().equals(OPTION_IMMED)) {
            wizardContext.setScheduleTime(new Timestamp(System.currentTimeMillis()));
        } else {
            wizardContext.setScheduleTime(Timestamp.valueOf(scheduleTime.getValue()));
        }
    }
}
