/*
 * Builds a resizable settings window whose scrollable tab sheet holds a dashboard tab, plus
 * display and user tabs when a console user is logged in. show() rebuilds the tab sheet on every
 * call, creating or refreshing the user-dependent tabs, then opens the window and only afterwards
 * takes the dashboard tab out of its loading state. The OK button runs save(), which saves the
 * included tabs in a fixed order and closes the window only if every save returns true. Cancel,
 * Escape and outside clicks close it without saving, and enableShortcuts can detach and restore
 * the Enter and Escape button shortcuts.
 */
package com.norsator.symmetric.console.ui.screen;

import com.norsator.symmetric.console.model.ConsoleUser;
import com.norsator.symmetric.console.ui.common.IUIController;
import com.norsator.symmetric.console.ui.common.UIWindow;
import com.norsator.symmetric.console.ui.common.UiUtils;
import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.Key;
import com.vaadin.flow.component.ShortcutRegistration;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.orderedlayout.Scroller;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;

import java.io.Serializable;

import org.norsator.vaadin.ui.common.TabSheet;

public class SettingsDialog extends UIWindow {
    private static final long serialVersionUID = 1L;
    
    Scroller mainPanel;

    TabSheet tabs;

    DashboardSettingsTab dashboardTab;

    DisplaySettingsTab displayTab;

    UserSettingsTab userTab;

    Button cancelButton;
    /**
     * Kept so enableShortcuts can remove the shortcut later; null means the Escape shortcut is
     * currently detached.
     */
    ShortcutRegistration cancelButtonShortcutRegistration;

    Button okButton;
    ShortcutRegistration okButtonShortcutRegistration;

    public SettingsDialog(final IUIController controller) {
        super(controller, "Settings");
        
        setWidth("1000px");
        setHeight("750px");
        
        setResizable(true);
        
        setCloseOnEsc(true);
        setCloseOnOutsideClick(true);
        
        VerticalLayout mainLayout = new VerticalLayout();
        mainLayout.setMargin(false);
        mainLayout.setWidthFull();
        mainLayout.setClassName("dialog-content");
        
        mainPanel = new Scroller();
        mainPanel.setHeight("220px");
        mainPanel.setWidthFull();
        mainLayout.add(mainPanel);
        // The 220px height is only a starting size; expand lets the scroller take the remaining
        // height the layout gives it.
        mainLayout.expand(mainPanel);
        
        // Gives the scroller content before the first show(), which replaces this sheet with a
        // fresh one.
        tabs = new TabSheet();
        mainPanel.setContent(tabs);

        // Always built and handed this dialog, but show() adds it to the sheet only when the
        // controller reports the dashboard tab.
        dashboardTab = new DashboardSettingsTab(controller, this);
        
        // Built here only for a logged-in user; show() creates them later if a user is present by
        // then.
        if (controller.getConsoleUser() != null) {
            displayTab = new DisplaySettingsTab(controller);
            userTab = new UserSettingsTab(controller);
        }
        
        // Intersection cast makes the lambda Serializable, as the class itself is.
        cancelButton = new Button(controller.getMessage("Cancel"), (ComponentEventListener<ClickEvent<Button>> & Serializable)(event -> close()));
        cancelButtonShortcutRegistration = cancelButton.addClickShortcut(Key.ESCAPE);
        
        okButton = UiUtils.createPrimaryButton(controller.getMessage("OK"), (ComponentEventListener<ClickEvent<Button>> & Serializable)(event -> save()), false);
        okButtonShortcutRegistration = okButton.addClickShortcut(Key.ENTER);
     
        addAndExpand(mainLayout);
        
        getFooter().add(cancelButton, okButton);
        
        
    }

    public void show() {
       
        // A new sheet on each call keeps tabs from a previous show() from piling up, and drops the
        // user tabs if no user is logged in now.
        tabs = new TabSheet();
        mainPanel.setContent(tabs);
        
        if (controller.isDashboardTab()) {   
            tabs.add(dashboardTab, dashboardTab.getTabName());
            // Loading stays true while the selected options are updated and the window opens; it
            // is cleared only after open().
            dashboardTab.setLoading(true);
            dashboardTab.updateSelectedOptions();
        }

        ConsoleUser user = controller.getConsoleUser();
        
        if (user != null) {
        
            if(displayTab == null) {
                displayTab = new DisplaySettingsTab(controller);     
            }
            else {
                displayTab.refreshSettings();
            }    
        
            if(userTab == null) {
                userTab = new UserSettingsTab(controller);
            }
            else {
                userTab.refreshSettings();
            }
         
            tabs.add(displayTab, displayTab.getTabName());
            tabs.add(userTab, userTab.getTabName());
        }

        open();
    
        if (controller.isDashboardTab()) {
            dashboardTab.setLoading(false);
            dashboardTab.refreshPreview();
        }
    }

    public void enableShortcuts(boolean enable) {
        // Both registrations must be null to add and both non-null to remove, so repeating a call
        // with the same flag does nothing and never registers a shortcut twice.
        if (enable && okButtonShortcutRegistration == null && cancelButtonShortcutRegistration == null) {
            okButtonShortcutRegistration = okButton.addClickShortcut(Key.ENTER);
            cancelButtonShortcutRegistration = cancelButton.addClickShortcut(Key.ESCAPE);
        } else if (!enable && okButtonShortcutRegistration != null && cancelButtonShortcutRegistration != null) {
            okButtonShortcutRegistration.remove();
            okButtonShortcutRegistration = null;
            cancelButtonShortcutRegistration.remove();
            cancelButtonShortcutRegistration = null;
        }
    }    

    /**
     * Each step runs only if the previous ones succeeded; for example, if dashboardTab.save()
     * returns false, the display and user tabs are not saved and the dialog stays open.
     */
    private void save() {
        boolean success = true;
        if (controller.isDashboardTab()) {
            success = dashboardTab.save();
        }
        if (success) {
            if (controller.getConsoleUser() != null) {
              success = displayTab.save();
            }
        }
        if (success && controller.getConsoleUser() != null) {
            success = userTab.save();
        }
        if (success) {
            close();
        }
    }

}
