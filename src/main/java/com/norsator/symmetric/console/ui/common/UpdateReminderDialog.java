/*
 * Shows a dialog that announces the latest version reported by the update service, offers a
 * download link and asks when to remind the user again. Dismissing reloads the current user's
 * console settings and writes the chosen interval in milliseconds, the current time and the
 * announced version, then closes. Callers read back the interval, whether the announced version
 * differs from the one stored at the last dismissal, and the last reminder time. The time is
 * stored in Date.toString form, which getLastReminded parses with a matching US-locale pattern.
 */
package com.norsator.symmetric.console.ui.common;

import com.norsator.symmetric.console.service.IProConsoleService;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.dialog.Dialog;
import com.vaadin.flow.component.html.Anchor;
import com.vaadin.flow.component.html.H3;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.orderedlayout.FlexComponent;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.select.Select;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.norsator.properties.TypedProperties;
import org.norsator.symmetric.service.IUpdateService;

public class UpdateReminderDialog extends Dialog {

    private IProConsoleService consoleService;
    private IUpdateService updateService;
    private IUIController controller;
    private long reminderInterval;
    private String latestVersion;
    private H3 message;
    /**
     * Set in the constructor when the latest version differs, ignoring case, from the stored one;
     * a missing stored version also counts as changed, since equalsIgnoreCase returns false for
     * null.
     */
    boolean hasNewestVersionChanged = false;
  
    /**
     * Select labels; the constructor maps each to a length in milliseconds, with -1 for Never.
     */
    private static final String[] ITEMS = {"Tomorrow" , "Next Week" , "Next Month" , "in 6 Months" , "Never"};
    
    private static final long serialVersionUID = 1L;
    
    public UpdateReminderDialog(IUIController controller) {
        this.controller = controller;
        this.consoleService = controller.getProConsoleService();
        this.updateService = controller.getSymmetricEngine().getUpdateService();
        
        TypedProperties settings = consoleService.getSettings(controller.getConsoleUser().getUserId());
        
        VerticalLayout updateReminderLayout = new VerticalLayout();
        HorizontalLayout textLayout = new HorizontalLayout();
        HorizontalLayout comboBoxLayout = new HorizontalLayout();
        message = new H3("");
        latestVersion = updateService.getLatestVersion();
        message.getElement().setProperty("innerHTML", String.format("<b>SymmetricDS version <span style=\"color:%s;\">%s</span> is now available!</b>",
                "#ef8030", latestVersion));
        textLayout.add(message);
        textLayout.setVerticalComponentAlignment(FlexComponent.Alignment.CENTER,  message);
        
        if (! latestVersion.equalsIgnoreCase(settings.get("pro.console.newest.version"))) {
            hasNewestVersionChanged = true;
        }
        
        // Create Combo Box items and map
        Map<String, Long> stringToTimeMap = new HashMap<String, Long>();
        // j walks ITEMS in order, so these five durations must stay aligned with the array; e.g.
        // in 6 Months is 86,400,000 ms per day times 28 times 6, which is 14,515,200,000 ms.
        int j = 0;
        stringToTimeMap.put(ITEMS[j++],  1000L * 60 * 60 * 24);
        stringToTimeMap.put(ITEMS[j++],  1000L * 60 * 60 * 24 * 7);
        stringToTimeMap.put(ITEMS[j++],  1000L * 60 * 60 * 24 * 28);
        stringToTimeMap.put(ITEMS[j++],  1000L * 60 * 60 * 24 * 28 * 6);
        stringToTimeMap.put(ITEMS[j++],  -1L);
        
        // A separate list so that Later can be appended without touching ITEMS.
        List<String> itemList = new ArrayList<>();
        for (int i = 0; i < ITEMS.length; i++) {
            itemList.add(ITEMS[i]);
        }
        
        // A missing interval defaults to one week; a non-numeric one throws here.
        reminderInterval = Long.parseLong(settings.get("pro.console.remind.interval", String.valueOf(1000L * 60 * 60 * 24 * 7)));
        
        // Later stands for a stored interval that matches no preset and is kept only in that case.
        itemList.add("Later");
        String selectedItem = "Later";
        
        // Compares the boxed preset with the stored interval; e.g. a stored 604800000 selects Next
        // Week and removes Later. The five durations differ, so at most one preset matches.
        for (String item : ITEMS) {
            if (stringToTimeMap.get(item).equals(reminderInterval)) {
                selectedItem = item;
                itemList.remove("Later");
            }
        }
        
        // Create Combo Box
        Select<String> remindIntervalField = new Select<>();
        remindIntervalField.setItems(itemList);
        remindIntervalField.setWidth("140px");
        remindIntervalField.setValue(selectedItem);
        // Keeps the user from clearing the choice, which the dismiss handler reads with
        // equalsIgnoreCase.
        remindIntervalField.setEmptySelectionAllowed(false);
        
        // Create Buttons
        Anchor download = new Anchor();
        download.setHref(updateService.getDownloadUrl());
        download.setTarget("_blank");
        download.add(new Button("Download"));
        
        // Later keeps the interval read at construction; any preset replaces it with its mapped
        // duration, -1 for Never.
        Button dismiss = new Button("Dismiss", (event) -> {
            String selectedValue = remindIntervalField.getValue();
            
            if (! selectedValue.equalsIgnoreCase("Later")) {
                reminderInterval = stringToTimeMap.get(selectedValue);
            }
                        
            // Reloads settings instead of reusing those read at construction, overwrites the three
            // reminder keys and saves them for the same user.
            TypedProperties newSettings = consoleService.getSettings(controller.getConsoleUser().getUserId());
            newSettings.setProperty("pro.console.remind.interval", reminderInterval);
            newSettings.setProperty("pro.console.last.remind.time", new Date().toString());
            newSettings.setProperty("pro.console.newest.version", latestVersion);
            consoleService.saveSettings(newSettings, controller.getConsoleUser().getUserId());
            
            close();
        });
        
        // Layout the dialog
        Span nextRemind = new Span("Remind me again:");
        comboBoxLayout.add(nextRemind);
        comboBoxLayout.add(remindIntervalField);
        comboBoxLayout.setVerticalComponentAlignment(FlexComponent.Alignment.CENTER, nextRemind, remindIntervalField);
        
        updateReminderLayout.setHeight("150px");
        updateReminderLayout.setWidth("400px");
        updateReminderLayout.add(textLayout);
        updateReminderLayout.add(comboBoxLayout);
        updateReminderLayout.setHorizontalComponentAlignment(FlexComponent.Alignment.CENTER, textLayout, comboBoxLayout);
        
        this.add(updateReminderLayout);

        getFooter().add(download, dismiss);
    }
  
    public long getReminderInterval() {
        return reminderInterval;
    }
    
    public boolean hasLatestVersionChanged() {
        return hasNewestVersionChanged;
    }
    
    /**
     * Returns the last dismissal time in epoch milliseconds; a missing key or text the pattern
     * rejects ends in the catch and leaves 0.
     */
    public long getLastReminded() {
        TypedProperties settings = consoleService.getSettings(controller.getConsoleUser().getUserId());
        DateFormat format = new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy", Locale.US);
        long value = 0L;
        
        try {
            String date = settings.get("pro.console.last.remind.time");
            value = format.parse(date).getTime();
        } catch (Exception e) {
            // No usable value for pro.console.last.remind.time, so 0 is returned
        }
        
        return value;
    }
    
}
