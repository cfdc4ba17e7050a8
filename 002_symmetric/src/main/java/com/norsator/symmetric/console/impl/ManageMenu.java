/*
 * Builds the "Manage" menu screen from three sections, Operations, Data and System, each holding
 * links to admin panels. Every item is guarded by a read-privilege check on the current console
 * user, using a screen name that can differ from the item's label. Each panel is constructed as
 * soon as its privilege check passes. Section titles are added regardless of privileges, so a user
 * with no matching rights still sees all three headings.
 */
package com.norsator.symmetric.console.impl;

import com.norsator.symmetric.console.ui.common.AbstractMenuScreen;
import com.norsator.symmetric.console.ui.common.ConsoleController;

public class ManageMenu extends AbstractMenuScreen {

	private static final long serialVersionUID = 1L;

	/**
	 * The menu caption is the localized text for "Manage", looked up through the controller.
	 */
	public ManageMenu(ConsoleController controller) {
		super(controller, controller.getMessage("Manage"));
	}

	@Override
	protected void initMenu() {

		// Added unconditionally, so this heading shows even if none of the four checks below
		// passes.
		addSectionTitle("Operations");

		if (controller.getConsoleUser().hasPrivilegeRead("Nodes Screen")) {
			addMenuItem("Nodes", new NodesPanel(controller));
		}

		if (controller.getConsoleUser().hasPrivilegeRead("Manage Jobs Screen")) {
			addMenuItem("Jobs", new JobManagePanel(controller));
		}
		
		if (controller.getConsoleUser().hasPrivilegeRead("Installed Triggers Screen")) {
			addMenuItem("Installed Triggers", new InstalledTriggersPanel(controller));
		}       
        
		if (controller.getConsoleUser().hasPrivilegeRead("Console Events Screen")) {
            addMenuItem("Console Events", new ConsoleEventsPanel(controller));
        }
		
		addSectionTitle("Data");

		if (controller.getConsoleUser().hasPrivilegeRead("Outgoing Loads Screen")) {
			addMenuItem("Outgoing Loads", new OutgoingLoadPanel(controller));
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

		addSectionTitle("System");

		if (controller.getConsoleUser().hasPrivilegeRead("Active Sessions Screen")) {
			addMenuItem("Active Sessions", new ActiveSessionsScreen(controller));
		}

		if (controller.getConsoleUser().hasPrivilegeRead("Processes Screen")) {
			addMenuItem("Processes", new ProcessInfoPanel(controller));
		}

		// A single "Threads Screen" privilege unlocks two items, Pull Threads and Push Threads.
		if (controller.getConsoleUser().hasPrivilegeRead("Threads Screen")) {
			addMenuItem("Pull Threads", new PullThreadsScreen(controller));
			addMenuItem("Push Threads", new PushThreadsScreen(controller));
		}

		// A single "JVM Screen" privilege unlocks two items, JVM Properties and JVM Threads.
		if (controller.getConsoleUser().hasPrivilegeRead("JVM Screen")) {
			addMenuItem("JVM Properties", new SystemPropertiesPanel(controller));
			addMenuItem("JVM Threads", new JvmThreadsPanel(controller));
		}

		if(controller.getConsoleUser().hasPrivilegeRead("Manage Monitors Screen")) {
			addMenuItem("Monitors", new MonitorPanel(controller));
		}
		
		if(controller.getConsoleUser().hasPrivilegeRead("Security Screen")) {
			addMenuItem("Security", new SecurityPanel(controller));
		}
		
		if (controller.getConsoleUser().hasPrivilegeRead("REST API Keys Screen")) {
			addMenuItem("REST API Keys", new RestApiKeyEditPanel(controller));
		}
		
		if (controller.getConsoleUser().hasPrivilegeRead("Startup Parameters Screen")) {
			// Besides the controller, this panel gets a localized description explaining where
			// startup parameters are stored.
			addMenuItem("Startup Parameters", new StartupParametersPanel(controller,
					controller.getMessage("Startup parameters are used by each node during startup. They are stored in a properties file in the engines sub-directory.")));
		}

		if (controller.getConsoleUser().hasPrivilegeRead("Logging Screen")) {
			addMenuItem("Logging", new LoggingPanel(controller));
		}

	}

	@Override
	public String getDocAnchor() {
		// Points the screen's help link at the Manage section of the user guide.
		return "/doc/html/user-guide.html#_manage";
	}

}
