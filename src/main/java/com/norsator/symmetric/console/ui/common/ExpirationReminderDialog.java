/*
 * Shows how many days and hours are left until an expiration and lets the user pick when to be
 * reminded again. On construction it loads the user's settings, turns the stored interval into a
 * selected option, and builds the message and drop-down. The Dismiss button writes the chosen
 * interval and the current time back to the user's settings, then closes. Subclasses supply the
 * message format and decide how the remind time and interval are read from and written to the
 * settings.
 */
package com.norsator.symmetric.console.ui.common;

import com.norsator.symmetric.console.service.IProConsoleService;
import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.dialog.Dialog;
import com.vaadin.flow.component.html.H3;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.orderedlayout.FlexComponent;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.select.Select;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.norsator.properties.TypedProperties;

public abstract class ExpirationReminderDialog extends Dialog {

    private static final long serialVersionUID = 1L;

    protected IUIController controller;

    protected IProConsoleService consoleService;

    /**
     * Milliseconds between reminders, with -1 meaning "Never". It defaults to one week when no
     * value is stored, and Dismiss replaces it with the user's choice.
     */
    protected long reminderInterval;

    /**
     * Labels in the order they appear in the drop-down; each one is also a key into the map of
     * intervals built in the constructor.
     */
    protected static final String[] ITEMS = new String[]{"Tomorrow", "Next Week", "Never"};

    /**
     * Creates a Warning DialogBox with the MSG given
     *
     * @param msUntilExpiration Time Left
     */
    public ExpirationReminderDialog(final IUIController controller, long msUntilExpiration) {
        this.controller = controller;
        consoleService = controller.getProConsoleService();

        // Read once here only to restore the last chosen interval; Dismiss reads the settings
        // again before saving.
        TypedProperties settings = consoleService.getSettings(controller.getConsoleUser().getUserId());

        setHeight("250px");
        setEnabled(true);
        // Esc and outside clicks do not close the dialog, so the user closes it with Dismiss,
        // which saves the choice.
        setCloseOnEsc(false);
        setCloseOnOutsideClick(false);
        setResizable(false);

        VerticalLayout updateReminderLayout = new VerticalLayout();

        HorizontalLayout textLayout = new HorizontalLayout();
        HorizontalLayout comboBoxLayout = new HorizontalLayout();
        H3 message = new H3("");

        // Whole days and leftover whole hours, with minutes dropped; for example 90,000,000 ms
        // gives 1 day and 3,600,000 ms left over, which is 1 hour.
        final long days = msUntilExpiration/86400000; // milliseconds in a day
        final long hours = (msUntilExpiration % 86400000) / 3600000; // gets milliseconds remaining then converts to hours
        // The subclass format must take days, a plural suffix, hours and a plural suffix, in that
        // order. It is set as innerHTML, so markup in the message is rendered.
        message.getElement().setProperty("innerHTML", String.format(getReminderMessage(), days,
                days == 1 ? "" : "s", hours, hours == 1 ? "" : "s"));
        textLayout.add(message);
        textLayout.setVerticalComponentAlignment(FlexComponent.Alignment.CENTER, message);

        Map<String, Long> stringToTimeMap = new HashMap<>();
        stringToTimeMap.put(ITEMS[0], 1 * 24 * 60 * 60 * 1000l); // day
        stringToTimeMap.put(ITEMS[1], 7 * 24 * 60 * 60 * 1000l); // week
        // -1 stands for "Never", matching the reminderInterval convention.
        stringToTimeMap.put(ITEMS[2], -1l);

        String reminderIntervalString = getLastRemindInterval(settings);
        if (reminderIntervalString != null) {
            // The stored text must be a whole number of milliseconds, or parseLong throws
            // NumberFormatException.
            reminderInterval = Long.parseLong(reminderIntervalString);
        } else {
            reminderInterval = 7 * 24 * 60 * 60 * 1000l; // week
        }

        // only offer time frames that fit in the time left before expiration,
        // plus the currently selected one
        List<String> itemList = new ArrayList<>();
        String selectedItem = null;
        for (String item : ITEMS) {
            // The stored interval is listed even when it is longer than the time left. Example:
            // with 259,200,000 ms (3 days) left and a stored week, "Tomorrow" fits, "Next Week" is
            // listed and selected, and "Never" (-1) passes the time-left test.
            if (reminderInterval == stringToTimeMap.get(item).longValue()) {
                itemList.add(item);
                selectedItem = item;
            } else if (msUntilExpiration >= stringToTimeMap.get(item).longValue()) {
                itemList.add(item);
            }
        }
        // A stored interval that matches none of the three items is shown as a "Later" entry,
        // which is selected and keeps that interval.
        if (selectedItem == null) {
            itemList.add(controller.getMessage("Later"));
            selectedItem = controller.getMessage("Later");
        }

        final Select<String> remindIntervalField = new Select<String>();
        remindIntervalField.setItems(itemList);
        remindIntervalField.setWidth("130px");
        remindIntervalField.setValue(selectedItem);
        remindIntervalField.setEmptySelectionAllowed(false);

        Button dismiss = new Button("Dismiss", (ComponentEventListener<ClickEvent<Button>> & Serializable) event -> {
            String intervalName = remindIntervalField.getValue();
            // Choosing "Later" keeps the interval loaded at construction; any other label is
            // looked up in the map.
            if(!intervalName.equalsIgnoreCase("Later")) {
                reminderInterval = stringToTimeMap.get(intervalName);
            }

            // Settings are fetched fresh at click time, so changes made while the dialog was open
            // are not overwritten by the copy read at construction.
            TypedProperties newSettings = consoleService.getSettings(controller.getConsoleUser().getUserId());
            setLastRemindInterval(newSettings, reminderInterval);
            // The remind time is stored as Date.toString text.
            setLastRemindTime(newSettings, new Date().toString());
            consoleService.saveSettings(newSettings, controller.getConsoleUser().getUserId());
            close();
        });
        getFooter().add(dismiss);

        Span nextRemind = new Span("Remind me again:");
        comboBoxLayout.add(nextRemind);
        comboBoxLayout.add(remindIntervalField);
        comboBoxLayout.setVerticalComponentAlignment(FlexComponent.Alignment.CENTER, nextRemind, remindIntervalField);

        updateReminderLayout.setHeight("150px");
        updateReminderLayout.setWidth("450px");

        updateReminderLayout.add(textLayout);
        updateReminderLayout.add(comboBoxLayout);
        updateReminderLayout.setHorizontalComponentAlignment(FlexComponent.Alignment.CENTER, textLayout, comboBoxLayout);

        add(updateReminderLayout);
    }

    /**
     * The interval loaded at construction, or the one picked by the last Dismiss.
     */
    public long getReminderInterval() {
        return reminderInterval;
    }

    /**
     * Format string with two numeric and two suffix placeholders, filled in the constructor.
     */
    abstract String getReminderMessage();

    public abstract long getLastRemindTime(TypedProperties settings);

    abstract void setLastRemindTime(TypedProperties settings, String time);

    abstract String getLastRemindInterval(TypedProperties settings);

    abstract void setLastRemindInterval(TypedProperties settings, long reminderInterval);
}
