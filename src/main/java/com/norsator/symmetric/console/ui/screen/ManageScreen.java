/*
 * Builds the Manage screen's menu of operations, data and system panels, adding each entry only
 * when the current console user has read privilege for the matching screen name. The three section
 * titles are added unconditionally, even when no item under them passes its check. Each granted
 * panel is constructed when initMenu runs and is given the shared controller. getDocAnchor returns
 * the user-guide path and fragment for the manage section.
 */
package com.norsator.symmetric.console.ui.screen;

import com.norsator.symmetric.console.ui.common.AbstractMenuScreen;
import com.norsator.symmetric.console.ui.common.IUIController;
import com.norsator.symmetric.console.ui.screen.manage.ActiveUsersScreen;
import com.norsator.symmetric.console.ui.screen.manage.CompareAndRepairPanel;
import com.norsator.symmetric.console.ui.screen.manage.ConsoleEventsPanel;
import com.norsator.symmetric.console.ui.screen.manage.IncomingBatchPanel;
import com.norsator.symmetric.console.ui.screen.manage.IncomingLoadPanel;
import com.norsator.symmetric.console.ui.screen.manage.JobManagePanel;
import com.norsator.symmetric.console.ui.screen.manage.JvmThreadsPanel;
import com.norsator.symmetric.console.ui.screen.manage.LoggingPanel;
import com.norsator.symmetric.console.ui.screen.manage.MonitorPanel;
import com.norsator.symmetric.console.ui.screen.manage.NodesPanel;
import com.norsator.symmetric.console.ui.screen.manage.OutgoingBatchPanel;
import com.norsator.symmetric.console.ui.screen.manage.OutgoingLoadPanel;
import com.norsator.symmetric.console.ui.screen.manage.ProcessInfoPanel;
import com.norsator.symmetric.console.ui.screen.manage.PullCommunicationPanel;
import com.norsator.symmetric.console.ui.screen.manage.PushCommunicationPanel;
import com.norsator.symmetric.console.ui.screen.manage.RestApiKeyEditPanel;
import com.norsator.symmetric.console.ui.screen.manage.SecurityPanel;
import com.norsator.symmetric.console.ui.screen.manage.StagingAreaPanel;
import com.norsator.symmetric.console.ui.screen.manage.StartupParameterPanel;
import com.norsator.symmetric.console.ui.screen.manage.SystemPropertiesPanel;
import com.norsator.symmetric.console.ui.screen.manage.TableCapturePanel;

public class ManageScreen extends AbstractMenuScreen {

    private static final long serialVersionUID = 1L;

    public ManageScreen(IUIController controller) {
        // The screen title is resolved through the controller's message lookup rather than used as
        // a fixed string.
        super(controller, controller.getMessage("Manage"));
    }

    @Override
    protected void initMenu() {
        addSectionTitle("Operations");
        // Each check re-reads controller.getConsoleUser(), so the menu reflects that user's
        // privileges at the moment initMenu runs. A denied check skips both the item and the
        // construction of its panel.
        if (controller.getConsoleUser().hasPrivilegeRead("Nodes Screen")) {
            addMenuItem("Nodes", new NodesPanel(controller));
        }
        if (controller.getConsoleUser().hasPrivilegeRead("Manage Jobs Screen")) {
            addMenuItem("Jobs", new JobManagePanel(controller));
        }
        if (controller.getConsoleUser().hasPrivilegeRead("Installed Triggers Screen")) {
            // The label and the privilege name differ here: "Table Capture" is gated by "Installed
            // Triggers Screen".
            addMenuItem("Table Capture", new TableCapturePanel(controller));
        }
        if (controller.getConsoleUser().hasPrivilegeRead("Console Events Screen")) {
            addMenuItem("Console Events", new ConsoleEventsPanel(controller));
        }
        addSectionTitle("Data");
        if (controller.getConsoleUser().hasPrivilegeRead("Outgoing Loads Screen")) {
            addMenuItem("Outgoing Loads", new OutgoingLoadPanel(controller));
        }
        if (controller.getConsoleUser().hasPrivilegeRead("Incoming Loads Screen")) {
            addMenuItem("Incoming Loads", new IncomingLoadPanel(controller));
        }
        if (controller.getConsoleUser().hasPrivilegeRead("Outgoing Batches Screen")) {
            addMenuItem("Outgoing Batches", new OutgoingBatchPanel(controller));
        }
        if (controller.getConsoleUser().hasPrivilegeRead("Incoming Batches Screen")) {
            addMenuItem("Incoming Batches", new IncomingBatchPanel(controller));
        }
        if (controller.getConsoleUser().hasPrivilegeRead("Staging Area Screen")) {
            addMenuItem("Staging Area", new StagingAreaPanel(controller));
        }
        if (controller.getConsoleUser().hasPrivilegeRead("Comparison Screen")) {
            addMenuItem("Comparison", new CompareAndRepairPanel(controller));
        }
        addSectionTitle("System");
        if (controller.getConsoleUser().hasPrivilegeRead("Active Sessions Screen")) {
            // "Active Sessions" is gated by "Active Sessions Screen" and opens ActiveUsersScreen,
            // which is added the same way as the panels.
            addMenuItem("Active Sessions", new ActiveUsersScreen(controller));
        }
        if (controller.getConsoleUser().hasPrivilegeRead("Processes Screen")) {
            addMenuItem("Processes", new ProcessInfoPanel(controller));
        }
        if (controller.getConsoleUser().hasPrivilegeRead("Threads Screen")) {
            // One privilege gates two items: "Threads Screen" grants both the pull and the push
            // thread panels.
            addMenuItem("Pull Threads", new PullCommunicationPanel(controller));
        	addMenuItem("Push Threads", new PushCommunicationPanel(controller));
        }
        if (controller.getConsoleUser().hasPrivilegeRead("JVM Screen")) {
            // "JVM Screen" likewise grants two items, the system properties panel and the JVM
            // threads panel.
            addMenuItem("JVM Properties", new SystemPropertiesPanel(controller));
            addMenuItem("JVM Threads", new JvmThreadsPanel(controller));
        }
        if (controller.getConsoleUser().hasPrivilegeRead("Manage Monitors Screen")) {
            addMenuItem("Monitors", new MonitorPanel(controller));
        }
        if (controller.getConsoleUser().hasPrivilegeRead("Security Screen")) {
            addMenuItem("Security", new SecurityPanel(controller));
        }
        if (controller.getConsoleUser().hasPrivilegeRead("REST API Keys Screen")) {
            addMenuItem("REST API Keys", new RestApiKeyEditPanel(controller));
        }
        if (controller.getConsoleUser().hasPrivilegeRead("Startup Parameters Screen")) {
        // StartupParameterPanel takes an extra description string, which goes through the same
        // message lookup as the screen title.
        addMenuItem("Startup Parameters",
                new StartupParameterPanel(controller,
                        controller.getMessage(
                                "Startup parameters are used by each node during startup. They are stored in a properties file in the engines sub-directory.")));
        }
        if (controller.getConsoleUser().hasPrivilegeRead("Logging Screen")) {
          addMenuItem("Logging", new LoggingPanel(controller));
        }
    }

    @Override
    public String getDocAnchor() {
        // Path plus fragment of the user-guide section that documents this screen.
        return "/doc/html/user-guide.html#_manage";
    }

}
