/*
 * Builds the wizard screen that opens registration for a node in one of three modes: for a number
 * of minutes from now, for a date-time window, or with no time limit. Two radio groups behave as a
 * single choice, because selecting in either one clears the other. Each selection enables the
 * inputs its mode uses and disables the rest, and disabling resets an input to its default. Three
 * Binders check the minutes and the window, and the two window binders share flags so that each
 * can revalidate the other. finish() validates only the chosen mode, builds the Date bounds, opens
 * registration, refreshes the node screen and closes the wizard.
 */
package com.norsator.symmetric.console.ui.wizard.db;

import com.norsator.symmetric.console.ui.common.IUIController;
import com.norsator.symmetric.console.ui.wizard.IWizardScreen;
import com.vaadin.flow.component.AbstractField;
import com.vaadin.flow.component.HasValue;
import com.vaadin.flow.component.datetimepicker.DateTimePicker;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.orderedlayout.FlexComponent;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.radiobutton.RadioButtonGroup;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.data.binder.Binder;
import com.vaadin.flow.data.binder.Setter;
import com.vaadin.flow.data.converter.StringToIntegerConverter;
import com.vaadin.flow.function.SerializablePredicate;
import com.vaadin.flow.function.ValueProvider;

import java.io.Serializable;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Date;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateUtils;

public class ScheduleRegistrationScreen extends AbstractWizardScreen
        implements IWizardScreen {

    private static final long serialVersionUID = 1L;

    /**
     * Offers the two time-limited modes; its selection is cleared whenever the bottom group is
     * chosen.
     */
    private RadioButtonGroup<String> topValidButtonGroup;
    /**
     * Holds only the "Valid forever" item and is kept mutually exclusive with the top group by the
     * two listeners.
     */
    private RadioButtonGroup<String> bottomValidButtonGroup;
    private TextField minutesField;
    private DateTimePicker notBeforePicker;
    private DateTimePicker notAfterPicker;
    /**
     * Used only to validate the minutes text in finish(); the setter lambda assigns to its own
     * parameter, so nothing is written through it.
     */
    private Binder<Integer> minutesBinder;
    private Binder<LocalDateTime> notBeforeBinder;
    /**
     * Holds the latest result of the not-before validator, which compares it with
     * notAfterBinderValid to decide whether the other picker needs revalidating.
     */
    private boolean notBeforeBinderValid = false;
    private Binder<LocalDateTime> notAfterBinder;
    private boolean notAfterBinderValid = false;

    public ScheduleRegistrationScreen(
        final ConnectDatabaseWizard connectDatabaseWizard,
        IUIController controller,
        WizardContext properties) {

        super(controller, controller.getMessage("Schedule Registration for Node"), 
            controller.getMessage(
                    "Registration is for node group \"%s\" and external ID of \"%s\".", 
                    properties.getRegistrationNodeGroup(),
                    properties.getRegistrationExternalId()),
            properties);
        
        setConnectDatabaseWizard(connectDatabaseWizard);
        
        topValidButtonGroup = new RadioButtonGroup<>();  
        topValidButtonGroup.getStyle().set("width", "200px");  
        topValidButtonGroup.setItems(
            controller.getMessage("Valid for next:"),
            controller.getMessage("Valid during window:"));
        // clear() on this group fires the listener again with a null value, so the null check
        // stops the mutual clearing from looping or running the enable calls.
        topValidButtonGroup.addValueChangeListener((HasValue.ValueChangeListener<AbstractField.ComponentValueChangeEvent<RadioButtonGroup<String>, String>> & Serializable) valueChange -> {
            if (valueChange.getValue() != null) {
                bottomValidButtonGroup.clear();
                // Modes are matched by their localized labels, so these strings must match the
                // items passed to setItems exactly.
                enableMinutesField(valueChange.getValue().equals(controller.getMessage("Valid for next:")));
                // Choosing "Valid for next:" passes false here, which disables the pickers and
                // refills them with today's 00:00 and 23:59 defaults.
                enablePickers(valueChange.getValue().equals(controller.getMessage("Valid during window:")));
            }
            
        });
        
        minutesField = new TextField();
        minutesField.setWidth("6em");
        // The same default of 10 is restored whenever enableMinutesField(false) runs.
        minutesField.setValue("10");
        Span minutesSpan = new Span(controller.getMessage("minutes"));
        HorizontalLayout minutesLayout = new HorizontalLayout(minutesField, minutesSpan);
        minutesLayout.setHeight("42px");
        minutesLayout.setVerticalComponentAlignment(FlexComponent.Alignment.CENTER, minutesSpan);

        minutesBinder = new Binder<>();
        // Checks run in order, so blank text fails before conversion. "abc" then fails the
        // converter, and "0" or "-5" convert but fail the check for a value above zero.
        minutesBinder.forField(minutesField)
            .withValidator(
                ((SerializablePredicate<String> & Serializable) value -> {
                    return !StringUtils.isBlank(value);
                }), 
                controller.getMessage("Please Enter a Valid Number"))
           .withConverter(new StringToIntegerConverter(controller.getMessage("Please Enter a Valid Number")))
           .withValidator(
                ((SerializablePredicate<Integer> & Serializable) value -> value != null && value > 0),
                controller.getMessage("Please Enter a Valid Number"))
           .bind(((ValueProvider<Integer, Integer> & Serializable) value -> value),
            ((Setter<Integer, Integer> & Serializable) (value, newValue) -> {
                value = newValue;
           }));   
        
        HorizontalLayout layout = new HorizontalLayout(topValidButtonGroup, minutesLayout);
        // Gives the minutes row whatever width the 200px radio group leaves over.
        layout.expand(minutesLayout);
        add(layout);
        
        Span notBeforeSpan = new Span(controller.getMessage("Not Before:"));
        notBeforeSpan.setWidth("140px");
        notBeforePicker = new DateTimePicker();
        configurePicker(notBeforePicker);
        HorizontalLayout notBeforeLayout = new HorizontalLayout(notBeforeSpan, notBeforePicker);
        notBeforeLayout.setVerticalComponentAlignment(FlexComponent.Alignment.CENTER, notBeforeSpan);
        add(notBeforeLayout);
        
        Span notAfterSpan = new Span(controller.getMessage("Not After:"));
        notAfterSpan.setWidth("140px");
        notAfterPicker = new DateTimePicker();
        configurePicker(notAfterPicker);
        HorizontalLayout notAfterLayout = new HorizontalLayout(notAfterSpan, notAfterPicker);
        notAfterLayout.setVerticalComponentAlignment(FlexComponent.Alignment.CENTER, notAfterSpan);
        add(notAfterLayout);
        
        bottomValidButtonGroup = new RadioButtonGroup<>();
        bottomValidButtonGroup.getStyle().set("width", "200px");
        bottomValidButtonGroup.setItems(controller.getMessage("Valid forever"));
        bottomValidButtonGroup.addValueChangeListener((HasValue.ValueChangeListener<AbstractField.ComponentValueChangeEvent<RadioButtonGroup<String>, String>> & Serializable) valueChange -> {
        	if (valueChange.getValue() != null) {
        		topValidButtonGroup.clear();
        		enableMinutesField(false);
            	enablePickers(false);
        	}
        });
        add(bottomValidButtonGroup);
        
        notBeforeBinder = new Binder<>();
        // asRequired rejects an empty picker before the range validator runs.
        notBeforeBinder.forField(notBeforePicker)
            .asRequired(controller.getMessage("Please Enter a Date"))
            .withValidator(((SerializablePredicate<LocalDateTime> & Serializable) value -> {
            	// The validator reads both pickers, not its argument, so both binders evaluate the
            	// same comparison. Because it is a strict less-than, a 08:00 to 07:00 window fails
            	// and so does a window with equal start and end.
            	if (notBeforePicker.getValue() != null && notAfterPicker.getValue() != null) {
	            	notBeforeBinderValid =  notBeforePicker.getValue().compareTo(notAfterPicker.getValue()) < 0;
            	} else {
            		notBeforeBinderValid =  false;
            	}
            	// if validity has changed, trigger the not after binder validation
            	if (notBeforeBinderValid != notAfterBinderValid) {
            		// The other validator recomputes the same comparison and stores it in its own
            		// flag. Both flags then match, so the cross-validation stops after one hop
            		// instead of recursing.
            		notAfterBinder.validate();
            	}
            	return notBeforeBinderValid;
            }),
            controller.getMessage("Please Enter a Valid Date Range"))
           .bind(((ValueProvider<LocalDateTime, LocalDateTime> & Serializable) value -> value),
            ((Setter<LocalDateTime, LocalDateTime> & Serializable) (value, newValue) -> {
            	value = newValue;
           }));   
        
        // Hides the required asterisk that asRequired turns on.
        notBeforePicker.setRequiredIndicatorVisible(false);

        notAfterBinder = new Binder<>();
        notAfterBinder.forField(notAfterPicker)
            .asRequired(controller.getMessage("Please Enter a Date"))
            .withValidator(((SerializablePredicate<LocalDateTime> & Serializable) value -> {
            	if (notBeforePicker.getValue() != null && notAfterPicker.getValue() != null) {
	            	notAfterBinderValid =  notBeforePicker.getValue().compareTo(notAfterPicker.getValue()) < 0;
            	} else {
            		notAfterBinderValid =  false;
            	}
            	// if validity has changed, trigger the not before binder validation
            	if (notBeforeBinderValid != notAfterBinderValid) {
            		notBeforeBinder.validate();
            	}
            	return notAfterBinderValid;
            }),
            controller.getMessage("Please Enter a Valid Date Range"))
           .bind(((ValueProvider<LocalDateTime, LocalDateTime> & Serializable) value -> value),
            ((Setter<LocalDateTime, LocalDateTime> & Serializable) (value, newValue) -> {
            	value = newValue;
           }));
        
        notAfterPicker.setRequiredIndicatorVisible(false);
        
        // Runs last because the listener it fires touches bottomValidButtonGroup and both pickers,
        // which must exist by then. It enables the minutes field and fills the disabled pickers
        // with today's defaults.
        topValidButtonGroup.setValue(controller.getMessage("Valid for next:"));
        
    }

    /**
     * Sets one-minute steps and a fixed locale for how the pickers format dates and times,
     * whatever the browser's locale is.
     */
    private void configurePicker(DateTimePicker picker) {
        picker.setStep(Duration.ofMinutes(1));
        picker.setLocale(Locale.forLanguageTag("sv-AX"));
    }
    
    /**
     * Disabling also puts the text back to "10", so a stale entry cannot survive a mode switch.
     */
    private void enableMinutesField(boolean enable) {
    	if (enable) {
    		minutesField.setEnabled(true);
    	} else {
    		minutesField.setValue("10");
    		minutesField.setEnabled(false);
    	}
    }
    
    private void enablePickers(boolean enable) {
    	if (enable) {
    		notBeforePicker.setEnabled(true);
    		notAfterPicker.setEnabled(true);
    	} else {
    		notBeforePicker.setEnabled(false);
    		// Only the hour and minute are replaced, so the seconds and nanoseconds of the current
    		// time remain. At 14:37:22, for example, this gives 00:00:22 today.
    		notBeforePicker.setValue(LocalDateTime.now().withHour(0).withMinute(0));
    		notAfterPicker.setEnabled(false);
    		notAfterPicker.setValue(LocalDateTime.now().withHour(23).withMinute(59));
    	}
    }

    @Override
    public IWizardScreen finish() {
    	// The mode is derived from the labels of the two groups. When neither label matches, the
    	// code falls through to window mode.
    	boolean validForever = controller.getMessage("Valid forever").equals(bottomValidButtonGroup.getValue());
    	boolean validForNext = controller.getMessage("Valid for next:").equals(topValidButtonGroup.getValue());
    	// The single & (not &&) makes both window binders validate, so both pickers show their
    	// errors together.
    	if (validForever || 
    			(validForNext && minutesBinder.validate().isOk()) ||
    			(!validForNext && (notBeforeBinder.validate().isOk() & notAfterBinder.validate().isOk()))) {
	        
	    	// Unless the context asks for auto-registration, saves auto.registration as false
	    	// under the current console user's ID.
	    	if (!wizardContext.isAutoRegister()) {
	    		// don't register future nodes by default
	    		controller.getSymmetricEngine().getParameterService().saveParameter(
	    				"auto.registration", false, 
	    				controller.getConsoleUser().getUserId());
	    	}
	        try {
	            Date notBefore = null;
	            Date notAfter = null;
	            // Bounds are now and now plus the minutes. With the default of 10, registration
	            // stays open for ten minutes from this call. Parsing here cannot meet blank text,
	            // because minutesBinder rejected it above.
	            if (validForNext) {
	                notBefore = new Date();
	                notAfter = DateUtils.addMinutes(new Date(), Integer.parseInt(minutesField.getValue()));
	            } else if (!validForever) {
	            	// The picker values have no zone, so they are read in the server's default
	            	// zone before becoming Dates.
	            	notBefore = Date.from(notBeforePicker.getValue().atZone(ZoneId.systemDefault()).toInstant());
	            	notAfter = Date.from(notAfterPicker.getValue().atZone(ZoneId.systemDefault()).toInstant());
	            }
	            controller.getSymmetricEngine().getRegistrationService().openRegistration(
	              wizardContext.getRegistrationNodeGroup(), wizardContext.getRegistrationExternalId(),
	              wizardContext.getRegistrationSyncUrl(), notBefore, notAfter);
	            wizardContext.getNodeScreen().onRefresh();
	            wizardContext.close();
	        } catch (Exception e) {
	            log.error("Failed to open registration for node group " + wizardContext.getRegistrationNodeGroup()
	                    + " and external ID of " + wizardContext.getRegistrationExternalId(), e);
	        }
    	}
        // Returns null both after a successful finish and when validation fails, so no further
        // screen follows.
        return null;
    }

    @Override
    public boolean isNextVisible() {
        // Only Finish is offered, since this is the final step.
        return false;
    }

    @Override
    public boolean isFinishEnabled() {
        return true;
    }

}
