/*
 * Builds the Help menu from the console's information screens. The REST API, Maintenance and
 * Modules entries are added only for users who hold the matching privilege.
 */
package com.norsator.symmetric.console.impl;

import com.norsator.symmetric.console.ui.common.AbstractMenuScreen;
import com.norsator.symmetric.console.ui.common.ConsoleController;

@SuppressWarnings("serial")
public class HelpScreen extends AbstractMenuScreen {
    private static final long serialVersionUID = 1L;

    public HelpScreen(ConsoleController controller) {
        super(controller, controller.getMessage("Help"));
    }

    @Override
    protected void initMenu() {
        addSectionTitle("Help");
        addMenuItem("About", new AboutScreen(controller));
        addMenuItem("Extensions", new ExtensionsScreen(controller));
        // REST API needs write privilege, while Maintenance and Modules below need only read
        // privilege.
        if (controller.getConsoleUser().hasPrivilegeWrite("REST API Screen")) {
            addMenuItem("REST API", new RestApiScreen(controller));
        }
        addMenuItem("Support", new SupportScreen(controller));
        if (controller.getConsoleUser().hasPrivilegeRead("Maintenance Screen")) {
            addMenuItem("Maintenance", new MaintenanceScreen(controller));
        }
        if (controller.getConsoleUser().hasPrivilegeRead("Modules Screen")) {
            addMenuItem("Modules", new ModulesScreen(controller));
        }
        addMenuItem("Statistics", new StatisticsScreen(controller));
    }

	@Override
	public String getDocAnchor() {
		return null;
	}

}
