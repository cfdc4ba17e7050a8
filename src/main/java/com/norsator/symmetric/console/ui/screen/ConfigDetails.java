/*
 * Builds the Configure details menu: each configuration panel appears as a menu item only when the
 * current console user has the matching read privilege, under a Synchronization heading and, for
 * some users, a Console heading. Grouplets is the exception; it depends on an engine parameter and
 * not on a privilege. Users who can read the canvas also get a canvas/details switch from the
 * owning ConfigScreen above the menu.
 */
package com.norsator.symmetric.console.ui.screen;

import com.norsator.symmetric.console.ui.common.AbstractMenuScreen;
import com.norsator.symmetric.console.ui.common.IUIController;
import com.norsator.symmetric.console.ui.screen.configure.ChannelEditPanel;
import com.norsator.symmetric.console.ui.screen.configure.ConflictEditPanel;
import com.norsator.symmetric.console.ui.screen.configure.ConsoleRoleEditPanel;
import com.norsator.symmetric.console.ui.screen.configure.ConsoleUserEditPanel;
import com.norsator.symmetric.console.ui.screen.configure.ExtensionEditPanel;
import com.norsator.symmetric.console.ui.screen.configure.FileCaptureEditPanel;
import com.norsator.symmetric.console.ui.screen.configure.FileRoutingEditPanel;
import com.norsator.symmetric.console.ui.screen.configure.GroupEditPanel;
import com.norsator.symmetric.console.ui.screen.configure.GroupLinkEditPanel;
import com.norsator.symmetric.console.ui.screen.configure.GroupletEditPanel;
import com.norsator.symmetric.console.ui.screen.configure.JobEditPanel;
import com.norsator.symmetric.console.ui.screen.configure.LicenseKeyEditPanel;
import com.norsator.symmetric.console.ui.screen.configure.LoadFilterEditPanel;
import com.norsator.symmetric.console.ui.screen.configure.MailServerEditPanel;
import com.norsator.symmetric.console.ui.screen.configure.MonitorEditPanel;
import com.norsator.symmetric.console.ui.screen.configure.NotificationEditPanel;
import com.norsator.symmetric.console.ui.screen.configure.OverviewPanel;
import com.norsator.symmetric.console.ui.screen.configure.ParameterEditPanel;
import com.norsator.symmetric.console.ui.screen.configure.RouterEditPanel;
import com.norsator.symmetric.console.ui.screen.configure.SsoEditPanel;
import com.norsator.symmetric.console.ui.screen.configure.TableCaptureEditPanel;
import com.norsator.symmetric.console.ui.screen.configure.TableGroupEditPanel;
import com.norsator.symmetric.console.ui.screen.configure.TableGroupHierEditPanel;
import com.norsator.symmetric.console.ui.screen.configure.TableRoutingEditPanel;
import com.norsator.symmetric.console.ui.screen.configure.TransformEditPanel;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;

/**
 * Menu-style screen whose items are configuration edit panels, shown as the details alternative to
 * the configuration canvas.
 */
public class ConfigDetails extends AbstractMenuScreen {

    private static final long serialVersionUID = 1L;
    
    /**
     * The navigation layout is built with isCanvas false, so Details is marked selected and
     * clicking Canvas swaps the owning ConfigScreen back to the canvas.
     */
    public ConfigDetails(IUIController controller, ConfigScreen configScreen) {
        super(controller, controller.getMessage("Configure"));
        // Without Canvas Screen read access, no switch is shown and the menu is the only view.
        if (controller.getConsoleUser().hasPrivilegeRead("Canvas Screen")) {
            VerticalLayout navigationLayout = configScreen.createNavigationLayout(false);
            navigationLayout.getStyle().set("padding", "10px").set("border-bottom", "1px solid var(--lumo-contrast-20pct)");
            // addComponentAsFirst puts the switch above the menu items that initMenu adds to
            // menuParent.
            menuParent.addComponentAsFirst(navigationLayout);
        }
    }
    
    /**
     * Items appear in the order of these calls. A panel is constructed only when its check passes,
     * so hidden screens are never built.
     */
    @Override
    protected void initMenu() {
        addSectionTitle("Synchronization");

        if (controller.getConsoleUser().hasPrivilegeRead("Overview Screen")) {
            addMenuItem("Overview", new OverviewPanel(controller));
        }
        // Groups and Group Links share one privilege; the check is repeated once per item.
        if (controller.getConsoleUser().hasPrivilegeRead("Groups/Group Links Screen")) {
            addMenuItem("Groups", new GroupEditPanel(controller));
        }
        if (controller.getConsoleUser().hasPrivilegeRead("Groups/Group Links Screen")) {
            addMenuItem("Group Links", new GroupLinkEditPanel(controller));
        }
        if (controller.getConsoleUser().hasPrivilegeRead("Routers Screen")) {
            addMenuItem("Routers", new RouterEditPanel(controller));
        }
        if (controller.getConsoleUser().hasPrivilegeRead("Channels Screen")) {
            addMenuItem("Channels", new ChannelEditPanel(controller));
        }
        // One privilege unlocks both the capture and the routing panel; the table group and file
        // blocks below follow the same pattern.
        if (controller.getConsoleUser().hasPrivilegeRead("Table Triggers/Routers Screen")) {
            addMenuItem("Table Capture", new TableCaptureEditPanel(controller));
            addMenuItem("Table Routing", new TableRoutingEditPanel(controller));
        }
        if (controller.getConsoleUser().hasPrivilegeRead("Table Groups/Hierarchies Screen")) {
            addMenuItem("Table Groups", new TableGroupEditPanel(controller));
            addMenuItem("Table Group Hierarchies", new TableGroupHierEditPanel(controller));
        }
        if (controller.getConsoleUser().hasPrivilegeRead("File Triggers/Routers Screen")) {
            addMenuItem("File Capture", new FileCaptureEditPanel(controller));
            addMenuItem("File Routing", new FileRoutingEditPanel(controller));
        }
        if (controller.getConsoleUser().hasPrivilegeRead("Conflicts Screen")) {
            addMenuItem("Conflicts", new ConflictEditPanel(controller));
        }
        if (controller.getConsoleUser().hasPrivilegeRead("Transforms Screen")) {
            addMenuItem("Transforms", new TransformEditPanel(controller));
        }
        if (controller.getConsoleUser().hasPrivilegeRead("Load Filters Screen")) {
            addMenuItem("Load Filters", new LoadFilterEditPanel(controller));
        }
        // Gated by the grouplet.enable parameter, not by a privilege, so every user sees Grouplets
        // when it is on.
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
            // The second argument is the intro text shown on the parameters panel.
            addMenuItem("Parameters",
                    new ParameterEditPanel(controller, "The following list of parameters can be modified to configure SymmetricDS or tune performance."));
        }
        // The Console heading depends on write access to SSO Screen, while the items below it use
        // separate read privileges. Without that write access, Users through License Key are
        // listed directly after the Synchronization items with no heading of their own.
        if (controller.getConsoleUser().hasPrivilegeWrite("SSO Screen")) {
            addSectionTitle("Console");
        }
        if (controller.getConsoleUser().hasPrivilegeRead("Users Screen")) {
            addMenuItem("Users", new ConsoleUserEditPanel(controller));
        }
        if (controller.getConsoleUser().hasPrivilegeRead("Roles Screen")) {
            addMenuItem("Roles", new ConsoleRoleEditPanel(controller));
        }
        if (controller.getConsoleUser().hasPrivilegeRead("SSO Screen")) {
            addMenuItem("Single Sign-On", new SsoEditPanel(controller));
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
            addMenuItem("License Key", new LicenseKeyEditPanel(controller));
        }
    }
    
    /**
     * Path into the configuration section of the user guide; ConfigScreen returns it only while
     * this screen is attached.
     */
    @Override
    public String getDocAnchor() {
        // Relative path, resolved by whatever opens the help.
        return "/doc/html/user-guide.html#_configuration";
    }
}
