/*
 * Shows a summary of the new node and, on Finish, installs it inside a background progress dialog.
 * InstallWorker.doWork merges advanced and bulk-loader properties into the wizard context and
 * calls the inherited install(). When a multihomed parent engine exists, it then applies the
 * chosen initial-load settings, starts loads, writes password-policy parameters, optionally
 * installs a tools module and records a console event for each change. doUI receives the node that
 * doWork returns and either logs out after a first initialization or refreshes the console's node
 * views.
 */
package com.norsator.symmetric.console.ui.wizard.db;

import com.norsator.symmetric.console.model.ConsoleEvent;
import com.norsator.symmetric.console.ui.common.DatabaseSetupUtils;
import com.norsator.symmetric.console.ui.common.IUIController;
import com.norsator.symmetric.console.ui.common.InProgressDialog;
import com.norsator.symmetric.console.ui.wizard.IWizardScreen;
import com.vaadin.flow.component.html.Span;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.model.Node;
import org.norsator.symmetric.service.IParameterService;
import org.norsator.symmetric.util.ModuleException;
import org.norsator.symmetric.util.ModuleManager;

public class SummaryScreen extends AbstractWizardScreen {

    private static final long serialVersionUID = 1L;

    /**
     * Created in finish() and null until then.
     */
    InProgressDialog<Node> dialog;

    public SummaryScreen(IUIController controller, WizardContext context) {
        super(controller, "Ready to Install", "This node is ready to be installed.  A SymmetricDS node "
                + "will be created to represent this database connection and the database will be configured for SymmetricDS.  This might take a few minutes.  Please be patient.", //$NON-NLS-1$
                context);
        // Summary values come from the wizard context; group.id and external.id are the same keys
        // the load events later use for their node label.
        add(new Span(controller.getMessage("Database: %s", getDatabaseNameOrPlatform())));
        add(new Span(controller.getMessage("Node Group: %s", this.wizardContext.getProperty("group.id"))));
        add(new Span(controller.getMessage("Name (External ID): %s", this.wizardContext.getProperty("external.id"))));
    }

    @Override
    public IWizardScreen finish() {
        dialog = new InProgressDialog<Node>("Installing Node...", new InstallWorker(), controller.getBackgroundRefresherService(),
                "The installation of the node failed.  Please check the log files for details about the failure.", !wizardContext.isFirstInitialization(),
                false);
        // Join-existing is cleared and the context closed before the dialog is shown, yet the
        // worker still reads this same context afterwards.
        wizardContext.setJoinExisting(false);
        wizardContext.close();
        dialog.show();
        // No following screen is returned; the remaining work runs in the dialog.
        return null;
    }

    /**
     * Finish is the only action here: it is shown and enabled, while Next is hidden and disabled.
     */
    @Override
    public boolean isFinishVisible() {
        return true;
    }

    @Override
    public boolean isFinishEnabled() {
        return true;
    }

    @Override
    public boolean isNextVisible() {
        return false;
    }

    @Override
    public boolean isNextEnabled() {
        return false;
    }

    /**
     * Supplies both halves of the dialog's job: doWork computes a Node and doUI receives it.
     */
    class InstallWorker implements InProgressDialog.InProgressWorker<Node> {

        @Override
        public Node doWork() {
            // Bulk-loader entries are put after advanced ones, so on a shared key the bulk-loader
            // value wins; both are merged before install() runs.
            wizardContext.putAll(wizardContext.getAdvancedProperties());
            wizardContext.putAll(wizardContext.getBulkLoaderProperties());
            Node node = null;
            // A null engine skips every later step, and doWork returns null.
            ISymmetricEngine engine = install();
            if (engine != null) {
                // Every parameter change, load and event below needs this parent engine; without
                // one, only install() has run.
                ISymmetricEngine parentEngine = getMultihomedParentEngine(wizardContext);
                if (parentEngine != null) {
                    // The admin user is saved first, and then the user id is fetched that each
                    // saved parameter and console event is attributed to.
                    saveAdminUser();
                    String userId = getUserId();
                    if (wizardContext.isInitialLoadCreateFirst()) {
                        // Saved under external id ALL for the parent's own node group.
                        parentEngine.getParameterService().saveParameter("ALL", parentEngine.getParameterService().getNodeGroupId(),
                                "initial.load.create.first", Boolean.valueOf(true), userId);
                        addConsoleEvent("Edit Parameter", "initial.load.create.first");
                    }
                    if (wizardContext.isInitialLoad()) {
                        // Looks up the new node on the parent by the new engine's group and
                        // external id; false requests a forward load. The event is logged only
                        // when the returned text starts with Success.
                        String result = parentEngine.getDataService().reloadNode(
                                parentEngine.getNodeService().findNodeByExternalId(engine.getParameterService().getNodeGroupId(),
                                        engine.getParameterService().getExternalId()).getNodeId(),
                                false, userId);
                        if (result.startsWith("Success")) {
                            addInitialLoadConsoleEvent(parentEngine, engine, false);
                        }
                    }
                    if (wizardContext.isReverseInitialLoadCreateFirst()) {
                        // The reverse variant stores the same parameter through the parent's
                        // service, but for the new engine's node group.
                        parentEngine.getParameterService().saveParameter("ALL", engine.getParameterService().getNodeGroupId(),
                                "initial.load.create.first", Boolean.valueOf(true), userId);
                        addConsoleEvent("Edit Parameter", "initial.load.create.first");
                    }

                    if (wizardContext.getDatabaseType().equals(DatabaseSetupUtils.MONGO)) {
                        // Uses the overload without group and external id; the context value must
                        // be a String or the cast throws.
                        parentEngine.getParameterService().saveParameter("dataloader.use.primary.keys.from.source",
                                (String) wizardContext.get("mongodb.use.mongo.ids"), userId);
                        addConsoleEvent("Edit Parameter", "dataloader.use.primary.keys.from.source");
                    }

                    if (wizardContext.isReverseInitialLoad()) {
                        // Same lookup as the forward load, with true for the reverse direction.
                        String result = parentEngine.getDataService().reloadNode(
                                parentEngine.getNodeService().findNodeByExternalId(engine.getParameterService().getNodeGroupId(),
                                        engine.getParameterService().getExternalId()).getNodeId(),
                                true, userId);
                        if (result.startsWith("Success")) {
                            addInitialLoadConsoleEvent(parentEngine, engine, true);
                        }
                    }

                    if (wizardContext.getAdminUser() != null) {
                        // Password-policy parameters are written for all groups and external ids
                        // only when an admin user was set, then summarised in a single event.
                        boolean passwordRequiresAlphanumeric = wizardContext.isPasswordAlphanum();
                        parentEngine.getParameterService().saveParameter("ALL", "ALL",
                                "console.password.require.alphanum", passwordRequiresAlphanumeric, userId);
                        boolean passwordProhibitsCommonWords = wizardContext.isPasswordContainsCommonWords();
                        parentEngine.getParameterService().saveParameter("ALL", "ALL",
                                "console.password.prohibit.common.words", passwordProhibitsCommonWords, userId);
                        boolean passwordRequiresMixedCase = wizardContext.isPasswordMixedCase();
                        parentEngine.getParameterService().saveParameter("ALL", "ALL",
                                "console.password.require.mixed.case", passwordRequiresMixedCase, userId);
                        boolean passwordRequiresSymbol = wizardContext.isPasswordSymbol();
                        parentEngine.getParameterService().saveParameter("ALL", "ALL",
                                "console.password.require.symbol", passwordRequiresSymbol, userId);
                        int minimumPasswordLength = wizardContext.getPasswordLength();
                        parentEngine.getParameterService().saveParameter("ALL", "ALL",
                                "console.password.min.length", Integer.valueOf(minimumPasswordLength), userId);
                        int prohibitedPreviousPasswordCount = wizardContext.getPasswordPreviousRemembered();
                        parentEngine.getParameterService().saveParameter("ALL", "ALL",
                                "console.password.prohibit.previous", prohibitedPreviousPasswordCount, userId);
                        StringBuilder requirementsStringBuilder = new StringBuilder("Require alphanumeric: ")
                                .append(passwordRequiresAlphanumeric).append(", prohibit common words: ").append(passwordProhibitsCommonWords)
                                .append(", require mixed case: ").append(passwordRequiresMixedCase).append(", require symbol: ")
                                .append(passwordRequiresSymbol).append(", minimum length: ").append(minimumPasswordLength)
                                .append(", prohibit ").append(prohibitedPreviousPasswordCount).append(" previous password");
                        // Pluralises the tail: a count of 1 gives "prohibit 1 previous password",
                        // while 0 or 5 gives "passwords".
                        if (prohibitedPreviousPasswordCount != 1) {
                            requirementsStringBuilder.append("s");
                        }
                        addConsoleEvent("Console Password Requirements Changed", requirementsStringBuilder.toString());
                    }

                    if (wizardContext.isInstallOracleToolsModule()) {
                        // Picks the linux build on Linux and the windows build on any other OS;
                        // both ids end in -x64.
                        String moduleId = "oracle-tools-" + (SystemUtils.IS_OS_LINUX ? "linux" : "windows") + "-x64";
                        try {
                            ModuleManager.getInstance().install(moduleId);
                            addConsoleEvent("Install Module", moduleId);
                        } catch (ModuleException e) {
                            // An already-installed module is ignored silently; any other module
                            // failure is logged and the worker carries on, so the rest of the
                            // install still completes.
                            if (!StringUtils.equals(e.getMessage(), "Module is already installed")) {
                                log.error("Failed to install oracle-tools module", e);
                            }
                        }
                    }

                }
                // Returns the parent engine's own node, not the new one, and only when a node
                // screen is set in the context; otherwise doUI gets null.
                if (parentEngine != null && wizardContext.getNodeScreen() != null) {
                    node = parentEngine.getNodeService().findNode(parentEngine.getNodeId());
                }
            }
            return node;
        }

        /**
         * Source and target follow the direction: a forward load goes from the parent to the new
         * engine and a reverse load the other way. The create-first, delete-first and before-SQL
         * settings are read from the source side.
         */
        private void addInitialLoadConsoleEvent(ISymmetricEngine parentEngine, ISymmetricEngine engine, boolean reverse) {
            String eventNodeExternalId = wizardContext.getProperty("external.id");
            String eventNodeGroup = wizardContext.getProperty("group.id");
            IParameterService parameterService = (reverse ? engine : parentEngine).getParameterService();
            String sourceNodeExternalId = parameterService.getExternalId();
            String targetNodeExternalId = (reverse ? parentEngine : engine).getParameterService().getExternalId();
            boolean createFirst = parameterService.is("initial.load.create.first");
            boolean deleteFirst = parameterService.is("initial.load.delete.first");
            String customSql = parameterService.getString("initial.load.before.sql");

            // Gives text such as "Full Load, Tables[ALL], Create First[true], Delete First[false],
            // customSQL[null]"; a null before-SQL string is appended as the text null.
            StringBuilder value = new StringBuilder("Full Load").append(", Tables[ALL]").append(", Create First[")
                    .append(createFirst).append("], Delete First[").append(deleteFirst)
                    .append("], customSQL[").append(customSql).append("]");
            // The event's node is labelled group-external from the context, so group g and id 001
            // give g-001.
            controller.getConsoleEventService().addEvent(new ConsoleEvent(getUserId(), "Send initial load",
                    eventNodeGroup + "-" + eventNodeExternalId, sourceNodeExternalId, targetNodeExternalId, value.toString()));
        }

        @Override
        public void doUI(Node node) {
            if (wizardContext.isFirstInitialization()) {
                controller.logout();
            } else {
                if (wizardContext.getNodeScreen() != null && node != null) {
                    wizardContext.getNodeScreen().onRefresh();
                    wizardContext.getNodeScreen().getTreeGrid().expand(node);
                }
                controller.refreshNodeList();

                if (!controller.displayAddTables(false)) {
                    controller.displayLoadData(false);
                }
            }
        }
    }
}
