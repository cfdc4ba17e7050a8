/*
 * Final wizard step that installs the node and applies the setup choices. getFinishStep closes the
 * wizard and opens an InProgressDialog driven by the inner InstallTask. InstallTask implements the
 * dialog's worker interface: doWork runs install() and returns either the parent engine's own Node
 * or null, and doUI passes that result to afterInstall. install() reads the user's earlier answers
 * from the shared SetupState (properties): bulk loading, initial and reverse initial loads,
 * console password rules and the design diagram. afterInstall then either logs the user out or
 * refreshes the node tree, the node list and the follow-up screens.
 */
package com.norsator.symmetric.console.impl;

import com.norsator.symmetric.console.ui.common.InProgressDialog;
import com.norsator.symmetric.console.ui.common.ConsoleController;
import com.norsator.symmetric.console.ui.screen.design.DesignUtils;

import org.apache.commons.lang3.StringUtils;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.model.Channel;
import org.norsator.symmetric.model.Node;

@SuppressWarnings("serial")
public class InstallNodeScreen extends AbstractNodeWizardStep
{
    private static final long serialVersionUID = 1L;

    /**
     * Holds the progress dialog; a new one is created each time getFinishStep runs.
     */
    InProgressDialog<Node> installProgress;

    public InstallNodeScreen(ConsoleController controller, SetupState context)
    {
        super(controller, "Ready to Install",
                "This node is ready to be installed.  The database will be configured for SymmetricDS.  This might take a few minutes.  Please be patient.",
                context);

    }

    @Override
    public WizardScreen getFinishStep()
    {
        // The failure text is what the dialog shows if the install task fails.
        installProgress = new InProgressDialog<Node>("Installing Node...", new InstallTask(),
                controller.getBackgroundRefresherService(), "The installation of the node failed.  Please check the log files for details about the failure.", !properties.isLogoutAfterInstall(), false);
        // The wizard is closed before the progress dialog is shown. Returning null hands the
        // wizard no further screen, so the dialog reports the outcome.
        properties.closeWizard();
        installProgress.show();
        return null;
    }

    @Override
    public boolean isEnabled()
    {
        return true;
    }

    @Override
    public boolean isSkippable()
    {
        return false;
    }

    @Override
    public boolean isValid()
    {
        return false;
    }

    /**
     * Read-only because the screen shows only its description and has no input fields.
     */
    @Override
    public boolean isReadOnly()
    {
        return true;
    }

    /**
     * Worker passed to the progress dialog; its methods read the shared properties and controller
     * of the enclosing screen.
     */
    class InstallTask implements InProgressDialog.InProgressWorker
    {

        public Node install()
        {
            Node node = null;

            ISymmetricEngine engine = installEngine();
            // With bulk enabled, the registration engine's "reload" channel is switched to the
            // bulk data loader and its max batch size is raised to 500000, then the channel is
            // saved.
            if (properties.isUseBulk())
            {
                ISymmetricEngine parentEngine = findRegistrationEngine(properties);
                if (parentEngine != null)
                {
                    Channel channel = parentEngine.getConfigurationService().getChannel("reload");
                    channel.setDataLoaderType("bulk");
                    channel.setMaxBatchSize(500000);
                    parentEngine.getConfigurationService().saveChannel(channel, true);
                }
            }

            // Everything below needs the installed engine. If installEngine() returned null,
            // install() returns null and afterInstall skips expanding the node tree.
            if (engine != null)
            {
                ISymmetricEngine parentEngine = findRegistrationEngine(properties);
                if (parentEngine != null)
                {
                    // The console user is saved first; getEventUserId then supplies the user ID
                    // that is recorded with each parameter and reload change below.
                    saveConsoleUser();
                    final String userId = getEventUserId();
                    // Sets initial.load.create.first for the parent's own node group, while the
                    // reverse variant below sets it for the new node's group.
                    if (properties.isInitialLoadCreateFirst())
                    {
                        parentEngine.getParameterService().saveParameter("ALL",
                                parentEngine.getParameterService().getNodeGroupId(),
                                "initial.load.create.first", true,
                                userId);
                    }
                    if (properties.isInitialLoad())
                    {
                        // Finds the new node on the parent by its group and external ID. Passing
                        // false requests a normal initial load, and the reverse case below passes
                        // true.
                        parentEngine.getDataService().reloadNode(
                                parentEngine.getNodeService()
                                        .findNodeByExternalId(engine.getParameterService().getNodeGroupId(), engine.getParameterService().getExternalId())
                                        .getNodeId(), false, userId);
                    }
                    if (properties.isReverseInitialLoadCreateFirst())
                    {
                        parentEngine.getParameterService().saveParameter("ALL",
                                engine.getParameterService().getNodeGroupId(),
                                "initial.load.create.first", true,
                                userId);
                    }
                    if (properties.isReverseInitialLoad())
                    {
                        parentEngine.getDataService().reloadNode(
                                parentEngine.getNodeService()
                                        .findNodeByExternalId(engine.getParameterService().getNodeGroupId(), engine.getParameterService().getExternalId())
                                        .getNodeId(), true, userId);
                    }

                    // The password policy parameters are stored for all groups and all external
                    // IDs ("ALL", "ALL"), and only when an admin user was entered.
                    if (properties.getAdminUser() !=null)
                    {
                        parentEngine.getParameterService().saveParameter("ALL",
                                "ALL", "console.password.require.alphanum", properties.isPasswordAlphanum(), userId);

                        parentEngine.getParameterService().saveParameter("ALL",
                                "ALL", "console.password.prohibit.common.words", properties.isPasswordContainsCommonWords(), userId);

                        parentEngine.getParameterService().saveParameter("ALL",
                                "ALL", "console.password.require.mixed.case", properties.isPasswordMixedCase(), userId);

                        parentEngine.getParameterService().saveParameter("ALL",
                                "ALL", "console.password.require.symbol", properties.isPasswordSymbol(), userId);

                        parentEngine.getParameterService().saveParameter("ALL",
                                "ALL", "console.password.min.length", properties.getPasswordLength(), userId);

                        parentEngine.getParameterService().saveParameter("ALL",
                                "ALL", "console.password.prohibit.previous", properties.getPrevPasswords(), userId);
                    }
                }

                // The new database is added to the design diagram only when a registration URL, a
                // design screen and a database type are all present. The diagram is refreshed
                // afterwards so it shows the change.
                if (StringUtils.isNotBlank((String)properties.get("registration.url")) && properties.getDesignScreen() != null
                        && properties.getDatabaseType() != null)
                {
                    DesignUtils.addDatabaseToDesgin(controller.getDesignService(),
                            properties.getDesignScreen().getDesignDiagram(),
                            properties.getProperty("group.id"),
                            properties.getDatabaseType().getName(),
                            controller.getSymmetricEngine().getTablePrefix());

                    properties.getDesignScreen().refresh();
                }

                // Returns the parent engine's own node only when a node screen exists to expand it
                // in; otherwise node stays null.
                if (parentEngine != null && properties.getNodeScreen() != null)
                {
                    node = parentEngine.getNodeService().findNode(parentEngine.getNodeId());
                }
            }

            return node;
        }

        /**
         * Runs with install()'s result. When logout after install is chosen, it only logs out and
         * nothing else is refreshed.
         */
        public void afterInstall(Node node)
        {
            if (properties.isLogoutAfterInstall())
            {
                controller.logout();
            }
            else
            {
                // The node tree is reloaded before expanding, so the returned node is present when
                // it is expanded.
                if (properties.getNodeScreen() != null && node != null)
                {
                    properties.getNodeScreen().onRefresh();
                    properties.getNodeScreen().getTreeGrid().expand(new Object [] { node});
                }

                controller.refreshNodeList();

                // The quick start takes precedence; the load data screen is shown only when
                // displayQuickStart returns false.
                if (!controller.displayQuickStart(false))
                {
                    controller.displayLoadData(false);
                }
            }
        }

        @Override
        public void doUI(Object result) {
            // Casts back to Node because doWork always returns the result of install().
            afterInstall((Node)result);
        }

        @Override
        public Object doWork() {
            return install();
        }
    }
}
