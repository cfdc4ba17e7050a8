/*
 * Settings tab with three selects: how load detail is reported, whether the load wizard pops up on
 * its own, and which configure screen opens by default. The first two are read from and written to
 * the context service under the keys loadPanelPopup and load.wizard.do.not.show. The third is
 * stored in the per-user settings of the pro console service. refreshSettings copies stored values
 * into the selects and runs from the constructor and from SettingsDialog.show; save writes them
 * back and always returns true. Both methods read the current console user's id, so a user must be
 * logged in.
 */
package com.norsator.symmetric.console.ui.screen;

import com.norsator.symmetric.console.service.IProConsoleService;
import com.norsator.symmetric.console.ui.common.IUIController;
import com.vaadin.flow.component.ItemLabelGenerator;
import com.vaadin.flow.component.formlayout.FormLayout;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.select.Select;

import java.io.Serializable;

import org.norsator.properties.TypedProperties;
import org.norsator.symmetric.service.IContextService;

public class UserSettingsTab extends VerticalLayout implements ISettingsTab {
    private static final long serialVersionUID = 1L;
    private IUIController controller;
    private IContextService contextService;
    private IProConsoleService proConsoleService;

    private Select<String> loadDetailPopupSelect;
    private Select<String> showLoadWizard;
    private Select<String> defaultConfigureScreenSelect;
    
    public UserSettingsTab(IUIController controller) {
        this.controller = controller;
        this.contextService = controller.getSymmetricEngine().getContextService();
        this.proConsoleService = controller.getProConsoleService();
        
        FormLayout layout = new FormLayout();
        layout.setResponsiveSteps(new FormLayout.ResponsiveStep("0", 1, FormLayout.ResponsiveStep.LabelsPosition.ASIDE));

        loadDetailPopupSelect = new Select<>();

        // The stored codes are the item values; the label generator only changes what is shown,
        // and any unknown code is labelled as "Show pop up".
        loadDetailPopupSelect.setItems(new String[] { "notify", "noNotification", "noNotificationOpen"});     
        loadDetailPopupSelect.setWidth("16em");
        loadDetailPopupSelect.setItemLabelGenerator((ItemLabelGenerator<String> & Serializable)(item -> {
            switch (item) {
            case "notify":
                return "Show pop up";
            case "noNotification":
                return "Hide pop up";
            case "noNotificationOpen":
                return "Automatically open load detail";
            default:
                return "Show pop up";
            }
        }));

        layout.addFormItem(loadDetailPopupSelect, "Load Detail: ");

        showLoadWizard = new Select<>();
        // Here the visible labels are the values themselves, so save and refreshSettings compare
        // against this exact text.
        showLoadWizard.setItems(new String[] {"Pop up for unloaded nodes", "Do not pop up automatically"});

        showLoadWizard.setWidth("16em");

        layout.addFormItem(showLoadWizard, "Load Wizard: ");

        defaultConfigureScreenSelect = new Select<>();
        defaultConfigureScreenSelect.setItems(new String[] {"Canvas", "Details"});
        
        defaultConfigureScreenSelect.setWidth("16em");
        
        layout.addFormItem(defaultConfigureScreenSelect, "Default Configure Screen: ");

        layout.setLabelWidth("12em");
  
        refreshSettings();
  
        add(layout);
    }

    public void refreshSettings() {
        // String.valueOf turns a missing (null) setting into "null", which falls to the default
        // case instead of throwing; the select then keeps its previous value, or stays empty on
        // first build.
        switch (String.valueOf(contextService.getString("loadPanelPopup"))) {
            case "notify":
                loadDetailPopupSelect.setValue("notify");
                break;
            case "noNotificationOpen":
                loadDetailPopupSelect.setValue("noNotificationOpen");
                break;
            case "noNotification":
                loadDetailPopupSelect.setValue("noNotification");
                break;
            default:
                break;
        }

        String showLoad = contextService.getString("load.wizard.do.not.show");

        // Only the exact string "true" hides the wizard; a missing key or any other value shows
        // it.
        if (showLoad != null && showLoad.equals("true")) {
            showLoadWizard.setValue("Do not pop up automatically");
        } else {
            showLoadWizard.setValue("Pop up for unloaded nodes");
        }

        String userId = controller.getConsoleUser().getUserId();
        TypedProperties settings = proConsoleService.getSettings(userId);
        
        // Falls back to "Canvas" when the user has no stored choice.
        defaultConfigureScreenSelect.setValue(settings.get("user.default.configure.screen", "Canvas"));

    }

    public String getTabName() {
        return "User UI Settings";
    }
    
    public boolean save() {
        contextService.save("loadPanelPopup", loadDetailPopupSelect.getValue());

        // Choosing the pop-up option deletes the key rather than storing false, so refreshSettings
        // takes its missing-key branch.
        if ((showLoadWizard.getValue()).equals("Do not pop up automatically")) {
            contextService.save("load.wizard.do.not.show", "true");
        } else {
            contextService.delete("load.wizard.do.not.show");
        }
        
        String userId = controller.getConsoleUser().getUserId();
        // Loads the user's full settings and changes one property before saving, so the user's
        // other stored settings are written back as they were.
        TypedProperties settings = proConsoleService.getSettings(userId);
        settings.setProperty("user.default.configure.screen", defaultConfigureScreenSelect.getValue());
        proConsoleService.saveSettings(settings, userId);
        
        return true;
    }
}
