/*
 * Fixed window, 80% wide and high and not resizable, that hosts a LicenseKeyEditPanel under a
 * title about a missing or invalid license key.
 */
package com.norsator.symmetric.console.ui.wizard.db;

import com.norsator.symmetric.console.ui.common.IUIController;
import com.norsator.symmetric.console.ui.common.UIWindow;
import com.norsator.symmetric.console.ui.screen.configure.LicenseKeyEditPanel;

public class LicenseKeyWindow extends UIWindow {
    private static final long serialVersionUID = 1L;
    LicenseKeyEditPanel licenseKeyEditPanel;

    public LicenseKeyWindow(IUIController controller) {
        super(controller, "Missing or Invalid License Key");
        setWidth("80%");
        setHeight("80%");
        setResizable(false);
        licenseKeyEditPanel = new LicenseKeyEditPanel(controller);
        // The panel runs init, then onRefresh, then hideHelp, all before it is added to the
        // window.
        licenseKeyEditPanel.init();
        licenseKeyEditPanel.onRefresh();
        licenseKeyEditPanel.hideHelp();
        addAndExpand(licenseKeyEditPanel);
    }

}
