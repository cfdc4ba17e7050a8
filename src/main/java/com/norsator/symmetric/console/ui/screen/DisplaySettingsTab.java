/*
 * Builds the four display selects in a one-column form and loads their values from the user's
 * stored settings through refreshSettings. save reads the same settings again, overwrites the four
 * display keys and stores them, then passes the chosen appearance to the controller for the
 * current UI. The controller supplies the console service, the user id and the appearance update,
 * so all reads and writes go through it.
 */
package com.norsator.symmetric.console.ui.screen;

import com.norsator.symmetric.console.common.ConsoleConstants;
import com.norsator.symmetric.console.service.IProConsoleService;
import com.norsator.symmetric.console.ui.common.IUIController;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.formlayout.FormLayout;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.select.Select;

import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import org.norsator.properties.TypedProperties;

/**
 * The user's display preferences: light or dark appearance (or the browser's), and the format and
 * time zone of the dates the screens show. They are kept in the user's console settings; the
 * appearance takes effect as soon as it is saved.
 */
public class DisplaySettingsTab extends VerticalLayout implements ISettingsTab {

    private static final long serialVersionUID = 1L;

    /**
     * This word is the stored time zone value when no fixed zone is chosen. It is listed first in
     * the zone select and is the default when nothing was saved.
     */
    static final String BROWSER_TIME_ZONE = "Browser";

    private IUIController controller;

    private IProConsoleService proConsoleService;

    private Select<String> appearanceSelect = new Select<>();

    private Select<String> dateFormatSelect = new Select<>();

    private Select<String> timeFormatSelect = new Select<>();

    private Select<String> timeZoneSelect = new Select<>();

    public DisplaySettingsTab(IUIController controller) {
        this.controller = controller;
        this.proConsoleService = controller.getProConsoleService();

        FormLayout layout = new FormLayout();
        // A single responsive step starting at width 0 keeps one column at every width, with each
        // label placed beside its field.
        layout.setResponsiveSteps(new FormLayout.ResponsiveStep("0", 1, FormLayout.ResponsiveStep.LabelsPosition.ASIDE));

        appearanceSelect.setItems("auto", "light", "dark");
        // The stored values are the lowercase keys. Any item other than light or dark, which here
        // means auto, is shown as "Same as browser".
        appearanceSelect.setItemLabelGenerator(item -> "light".equals(item) ? "Light" : "dark".equals(item) ? "Dark" : "Same as browser");
        appearanceSelect.setWidth("16em");
        layout.addFormItem(appearanceSelect, "Appearance: ");

        // The pattern strings serve as both the stored values and the labels the user sees.
        dateFormatSelect.setItems("yyyy-MM-dd", "MM/dd/yyyy", "dd/MM/yyyy", "dd.MM.yyyy", "MMM d, yyyy");
        dateFormatSelect.setWidth("16em");
        layout.addFormItem(dateFormatSelect, "Date Format: ");

        timeFormatSelect.setItems("HH:mm:ss", "hh:mm:ss a", "HH:mm", "hh:mm a");
        timeFormatSelect.setWidth("16em");
        layout.addFormItem(timeFormatSelect, "Time Format: ");

        List<String> zones = new ArrayList<>();
        zones.add(BROWSER_TIME_ZONE);
        // The TreeSet sorts the zone ids alphabetically. They are added after the browser entry,
        // so that entry stays at the top of the list.
        zones.addAll(new TreeSet<>(ZoneId.getAvailableZoneIds()));
        timeZoneSelect.setItems(zones);
        timeZoneSelect.setWidth("16em");
        layout.addFormItem(timeZoneSelect, "Time Zone: ");

        layout.setLabelWidth("12em");
        // This runs after every select has its items, so each stored value is set on a select that
        // is already filled.
        refreshSettings();
        add(layout);
    }

    /**
     * Shows the stored values; a setting never saved shows its default.
     */
    public void refreshSettings() {
        TypedProperties settings = proConsoleService.getSettings(controller.getConsoleUser().getUserId());
        appearanceSelect.setValue(settings.get(ConsoleConstants.DISPLAY_APPEARANCE, "auto"));
        dateFormatSelect.setValue(settings.get(ConsoleConstants.DISPLAY_DATE_FORMAT, "yyyy-MM-dd"));
        timeFormatSelect.setValue(settings.get(ConsoleConstants.DISPLAY_TIME_FORMAT, "HH:mm:ss"));
        timeZoneSelect.setValue(settings.get(ConsoleConstants.DISPLAY_TIME_ZONE, BROWSER_TIME_ZONE));
    }

    @Override
    public String getTabName() {
        return "Display Settings";
    }

    /**
     * Writes the four settings back with the user's other settings and applies the appearance.
     */
    @Override
    public boolean save() {
        String userId = controller.getConsoleUser().getUserId();
        // The settings are read again here instead of being kept from refreshSettings, so the
        // user's other keys are written back as currently stored and only the four display keys
        // change.
        TypedProperties settings = proConsoleService.getSettings(userId);
        settings.setProperty(ConsoleConstants.DISPLAY_APPEARANCE, appearanceSelect.getValue());
        settings.setProperty(ConsoleConstants.DISPLAY_DATE_FORMAT, dateFormatSelect.getValue());
        settings.setProperty(ConsoleConstants.DISPLAY_TIME_FORMAT, timeFormatSelect.getValue());
        settings.setProperty(ConsoleConstants.DISPLAY_TIME_ZONE, timeZoneSelect.getValue());
        proConsoleService.saveSettings(settings, userId);
        // getUI is empty while the tab is detached, so the current UI is used. If there is none,
        // the appearance is saved but not applied here.
        UI ui = getUI().orElse(UI.getCurrent());
        if (ui != null) {
            controller.updateAppearance(ui, appearanceSelect.getValue());
        }
        // Nothing is validated, so saving always reports success.
        return true;
    }

}
