/*
 * Shows how long remains until the license expires and lets the user pick when to be reminded
 * again, storing that choice in the per-user console settings. The constructor reads the stored
 * reminder interval, builds the list of choices, and wires a Dismiss button. On click, the button
 * writes the chosen interval and the current time under two settings keys, then closes the dialog.
 * getReminderInterval returns the interval held by this instance, and getLastReminded reads the
 * saved time back as epoch milliseconds.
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
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.norsator.properties.TypedProperties;

public class LicenseReminderDialog extends Dialog {

    private static final long serialVersionUID = 1L;

    private ConsoleController controller;

    private IProConsoleService consoleService;

    /**
     * Reminder interval in milliseconds, with -1 meaning Never. It starts from the stored setting
     * and is replaced by the chosen entry when Dismiss is clicked.
     */
    private long reminderInterval;

    /**
     * Each label is also a key in the constructor's label-to-duration map, so the two must stay in
     * step.
     */
    private static final String[] ITEMS = new String[] {"Tomorrow", "Next Week", "Never"};


    public LicenseReminderDialog(ConsoleController controller, long msUntilExpiration) {
        this.controller = controller;
        consoleService = controller.getProConsoleService();
        TypedProperties settings = consoleService.getSettings(controller.getConsoleUser().getUserId());

        final VerticalLayout updateReminderLayout = new VerticalLayout(); // Main component of this dialog
        final HorizontalLayout textLayout = new HorizontalLayout();
        final HorizontalLayout comboBoxLayout = new HorizontalLayout();
        final HorizontalLayout buttonLayout = new HorizontalLayout();

        final H3 message = new H3("");
        // For example, 90,000,000 ms gives 1 day and a 3,600,000 ms remainder, which is 1 hour, so
        // the message reads "1 day and 1 hour".
        long days = msUntilExpiration / (24L * 60 * 60 * 1000);
        long hours = (msUntilExpiration % (24L * 60 * 60 * 1000)) / (60L * 60 * 1000);
        message.getElement().setProperty("innerHTML",
                String.format("<b>Your license will expire in %d day%s and %d hour%s.</b>", days, days == 1 ? "" : "s", hours, hours == 1 ? "" : "s"));

        textLayout.add(message);
        textLayout.setVerticalComponentAlignment(FlexComponent.Alignment.CENTER, message);

        Map<String, Long> stringToTimeMap = new HashMap<>();
        stringToTimeMap.put(ITEMS[0], 1L * 24 * 60 * 60 * 1000);
        stringToTimeMap.put(ITEMS[1], 7L * 24 * 60 * 60 * 1000);
        stringToTimeMap.put(ITEMS[2], -1L);

        // The stored value goes through Long.parseLong, so a non-numeric setting makes the
        // constructor throw NumberFormatException.
        String reminderIntervalString = settings.get("license.expire.remind.interval");
        if (reminderIntervalString != null) {
            reminderInterval = Long.parseLong(reminderIntervalString);
        } else {
            reminderInterval = 7 * 24 * 60 * 60 * 1000; // 1 week
        }
        List<String> itemList = new ArrayList<>();
        String selectedItem = null;

        // An entry is offered if it equals the stored interval, or if the expiry is at least that
        // far away. With 3 days left and a one-week setting, Tomorrow (86,400,000) passes, Next
        // Week is kept as the selected value, and Never (-1) passes for any non-negative time
        // left.
        for (String item : ITEMS) {
            if (reminderInterval == stringToTimeMap.get(item)) {
                itemList.add(item);
                selectedItem = item;
            } else if (msUntilExpiration >= stringToTimeMap.get(item)) {
                itemList.add(item);
            }
        }


        // A stored interval that matches no entry, such as 3 days, leaves nothing selected. An
        // extra entry is then added so the Select has a value, and choosing it on Dismiss keeps
        // the stored interval unchanged.
        if (selectedItem == null) {
            itemList.add(controller.getMessage("Later"));
            selectedItem = controller.getMessage("Later");
        }

        Select<String> remindIntervalField = new Select<>();
        remindIntervalField.setItems(itemList);
        remindIntervalField.setWidth("120px");
        remindIntervalField.setValue(selectedItem);
        remindIntervalField.setEmptySelectionAllowed(false);

        Button dismiss = new Button("Dismiss", (ComponentEventListener<ClickEvent<Button>> & Serializable) event -> {
            String string = remindIntervalField.getValue();
            if (!string.equalsIgnoreCase("Later")) {
                reminderInterval = stringToTimeMap.get(string);
            }

            // Settings are loaded again here, and both keys are written onto that object before it
            // is saved.
            TypedProperties newSettings = consoleService.getSettings(controller.getConsoleUser().getUserId());
            newSettings.setProperty("license.expire.remind.interval", reminderInterval);
            newSettings.setProperty("license.expire.last.remind.time", new Date().toString());
            consoleService.saveSettings(newSettings, controller.getConsoleUser().getUserId());
            close();
        });

        buttonLayout.add(dismiss);


        final Span nextRemind = new Span("Remind me again:");
        comboBoxLayout.add(nextRemind);
        comboBoxLayout.add(remindIntervalField);

        comboBoxLayout.setVerticalComponentAlignment(FlexComponent.Alignment.CENTER, nextRemind, remindIntervalField);

        updateReminderLayout.setHeight("150px");
        updateReminderLayout.setWidth("400px");
        updateReminderLayout.add(textLayout);
        updateReminderLayout.add(comboBoxLayout);
        updateReminderLayout.add(buttonLayout);
        updateReminderLayout.setHorizontalComponentAlignment(FlexComponent.Alignment.CENTER, textLayout, comboBoxLayout, buttonLayout);

        add(updateReminderLayout);
    }

    public long getReminderInterval() {
        return reminderInterval;
    }

    /**
     * Parses the time written on Dismiss back to epoch milliseconds. If reading or parsing fails
     * for any reason, 0 is returned.
     */
    public long getLastReminded() {
        TypedProperties settings = consoleService.getSettings(controller.getConsoleUser().getUserId());
        // This pattern matches the output of Date.toString, which is the format Dismiss stores.
        final String DATE_FORMAT_NOW = "EEE MMM dd HH:mm:ss zzz yyyy";
        DateFormat sdf = new SimpleDateFormat(DATE_FORMAT_NOW);
        long value = 0;
        try{
            String date = settings.get("license.expire.last.remind.time");
            value = sdf.parse(date).getTime();
        } catch(Exception ignored){}

        return value;
    }

}
