/*
 * Builds the Configure menu as section titles and items, and each item pairs a label with a
 * freshly built panel. initMenu overrides the base screen's hook and adds items in the order
 * written, so that order is the menu order. Nearly every item is gated on the current console
 * user's read privilege for a named screen. A screen the user cannot read is left out of the menu
 * entirely rather than shown disabled.
 */
package com.norsator.symmetric.console.impl;

import com.norsator.symmetric.console.ui.common.AbstractMenuScreen;
import com.norsator.symmetric.console.ui.common.ConsoleController;

public class ConfigureMenu extends AbstractMenuScreen {

    private static final long serialVersionUID = 1L;

    public ConfigureMenu(ConsoleController controller) {
        // The title goes through getMessage, so it follows the controller's message lookup.
        super(controller, controller.getMessage("Configure"));
    }

    @Override
    protected void initMenu() {
        addSectionTitle("Synchronization");
        
        // Each panel is constructed only after its privilege check passes, so denied screens are
        // never built.
        if (controller.getConsoleUser().hasPrivilegeRead("Overview Screen")) {
            addMenuItem("Overview", new OverviewScreen(controller));
        }

        if (controller.getConsoleUser().hasPrivilegeRead("Groups/Group Links Screen")) {
            addMenuItem("Groups", new NodeGroupPanel(controller));
        }

        // Groups and Group Links check the same privilege, so a user sees both or neither.
        if (controller.getConsoleUser().hasPrivilegeRead("Groups/Group Links Screen")) {
            addMenuItem("Group Links", new GroupLinkList(controller));
        }

        if (controller.getConsoleUser().hasPrivilegeRead("Routers Screen")) {
            addMenuItem("Routers", new RouterListPanel(controller));
        }

        if (controller.getConsoleUser().hasPrivilegeRead("Channels Screen")) {
            addMenuItem("Channels", new ChannelEditPanel(controller));
        }

        // One privilege controls two items here, and the same pattern repeats for file triggers
        // and file routing below.
        if (controller.getConsoleUser().hasPrivilegeRead("Table Triggers/Routers Screen")) {
            addMenuItem("Table Triggers", new TableTriggerListPanel(controller));
            addMenuItem("Table Routing", new TableRoutingEditPanel(controller));
        }
        if (controller.getConsoleUser().hasPrivilegeRead("File Triggers/Routers Screen")) {
            addMenuItem("File Triggers", new FileTriggerEditPanel(controller));
            addMenuItem("File Routing", new FileRoutingEditPanel(controller));
        }
        
        if (controller.getConsoleUser().hasPrivilegeRead("Conflicts Screen")) {
            addMenuItem("Conflicts", new ConflictManagementPanel(controller));
        }

        if (controller.getConsoleUser().hasPrivilegeRead("Transforms Screen")) {
            addMenuItem("Transforms", new TransformEditPanel(controller));
        }
        
        if (controller.getConsoleUser().hasPrivilegeRead("Load Filters Screen")) {
            addMenuItem("Load Filters", new LoadFilterEditPanel(controller));
        }
        
        // Grouplets depend on the engine's grouplet.enable parameter rather than a user privilege,
        // so every user sees the item when that parameter is on.
        if (controller.getSymmetricEngine().getParameterService().is("grouplet.enable")) {
            addMenuItem("Grouplets", new GroupletEditPanel(controller));
        }
        
        if (controller.getConsoleUser().hasPrivilegeRead("Extensions Screen")) {
            addMenuItem("Extensions", new ExtensionEditPanel(controller));
        }
        
        if (controller.getConsoleUser().hasPrivilegeRead("Configure Jobs Screen")) {
            addMenuItem("Jobs", new JobEditPanel(controller));
        }

        if (controller.getConsoleUser().hasPrivilegeRead("Parameters Screen")) {
            addMenuItem("Parameters", new ParameterEditPanel(controller, "The following list of parameters can be modified to configure SymmetricDS or tune performance."));
        }
        
        // The Console section title depends on write privilege for the LDAP screen, while each
        // item after it checks a read privilege of its own.
        if (controller.getConsoleUser().hasPrivilegeWrite("LDAP Screen")) {
            addSectionTitle("Console");
        }
        
        if (controller.getConsoleUser().hasPrivilegeRead("Users Screen")) {
            addMenuItem("Users", new ConsoleUserEditPanel(controller));
        }
        
        if (controller.getConsoleUser().hasPrivilegeRead("Roles Screen")) {
            addMenuItem("Roles", new ConsoleRoleEditPanel(controller));
        }
        
        if (controller.getConsoleUser().hasPrivilegeRead("LDAP Screen")) {
            addMenuItem("LDAP", new LdapConfigurationEditPanel(controller));
        }
        
        if (controller.getConsoleUser().hasPrivilegeRead("Mail Server Screen")) {
            addMenuItem("Mail Server", new MailServerEditPanel(controller));
        }
        
        if (controller.getConsoleUser().hasPrivilegeRead("Configure Monitors Screen")) {
            addMenuItem("Monitors", new MonitorEditPanel(controller));
        }
        
        if (controller.getConsoleUser().hasPrivilegeRead("Notifications Screen")) {
            addMenuItem("Notifications", new NotificationEditPanel(controller));
        }
        
        if (controller.getConsoleUser().hasPrivilegeRead("License Key Screen")) {
            addMenuItem("License Key", new LicenseKeyPanel(controller));
        }
    }

    @Override
    public String getDocAnchor() {
        // Points help for this menu at the configuration section of the user guide.
        return "/doc/html/user-guide.html#_configuration";
    }

}
