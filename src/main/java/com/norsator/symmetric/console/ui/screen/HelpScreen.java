/*
 * Builds the help screen's menu as a fixed, ordered list of panels, each constructed when initMenu
 * runs. About, Extensions, Support and Statistics are always added. REST API needs write privilege
 * on its screen, while Maintenance and Modules need read privilege, all checked against the
 * current console user.
 */
package com.norsator.symmetric.console.ui.screen;

import com.norsator.symmetric.console.ui.common.AbstractMenuScreen;
import com.norsator.symmetric.console.ui.common.IUIController;
import com.norsator.symmetric.console.ui.screen.help.AboutPanel;
import com.norsator.symmetric.console.ui.screen.help.ExtensionsPanel;
import com.norsator.symmetric.console.ui.screen.help.MaintenancePanel;
import com.norsator.symmetric.console.ui.screen.help.ModulesPanel;
import com.norsator.symmetric.console.ui.screen.help.RestApiPanel;
import com.norsator.symmetric.console.ui.screen.help.StatisticsPanel;
import com.norsator.symmetric.console.ui.screen.help.SupportPanel;

public class HelpScreen extends AbstractMenuScreen {
    private static final long serialVersionUID = 1L;

    public HelpScreen(IUIController controller) {
        super(controller, controller.getMessage("Help"));
    }

    @Override
    protected void initMenu() {
        addSectionTitle("Help");
        addMenuItem("About", new AboutPanel(controller));
        addMenuItem("Extensions", new ExtensionsPanel(controller));
        // Write privilege, not read, is required for the REST API entry.
        if (controller.getConsoleUser().hasPrivilegeWrite("REST API Screen")) {
            addMenuItem("REST API", new RestApiPanel(controller));
        }
        addMenuItem("Support", new SupportPanel(controller));
        if (controller.getConsoleUser().hasPrivilegeRead("Maintenance Screen")) {
            addMenuItem("Maintenance", new MaintenancePanel(controller));
        }
        if (controller.getConsoleUser().hasPrivilegeRead("Modules Screen")) {
            addMenuItem("Modules", new ModulesPanel(controller));
        }
        addMenuItem("Statistics", new StatisticsPanel(controller));
    }

    @Override
    public String getDocAnchor() {
        return null;
    }
}
