/*
 * Opens the add-tables wizard with a welcome message and two counts: configured trigger routers
 * (shown as tables) and known nodes (shown as databases). `next()` calls `needsGroupForRouters()`.
 * When node group links exist, that method saves a default router for each link if no routers
 * exist yet, then sends the user to link selection. When no links exist, it sends the user to
 * node-group setup.
 */
package com.norsator.symmetric.console.ui.wizard.table;

import com.norsator.symmetric.console.ui.common.IUIController;
import com.norsator.symmetric.console.ui.common.UiUtils;
import com.norsator.symmetric.console.ui.wizard.IWizardScreen;
import com.vaadin.flow.component.html.Image;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;

import java.util.List;

import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.model.NodeGroupLink;
import org.norsator.symmetric.model.Router;
import org.norsator.symmetric.service.ITriggerRouterService;
import org.norsator.vaadin.ui.common.Label;

public class WelcomeScreen extends AbstractAddTablesWizardScreen {

    private static final long serialVersionUID = 1L;

    public WelcomeScreen(AddTablesWizard window, final IUIController controller,
            AddTablesWizardContext context) {
        super(controller, context, "Add Table(s) Wizard", "");

        setWindow(window);

        HorizontalLayout content = new HorizontalLayout();
        content.setMargin(true);
        content.setSpacing(true);
        content.setWidthFull();

        Image wand = UiUtils.createImage(controller.getContextPath(), "/icons/wand.png");
        wand.setWidth("64px");
        wand.setHeight("64px");
        content.add(wand);

        Label welcomeText = new Label(
                controller
                        .getMessage("<span class='wizard-welcome-question'>Would you like to configure tables?</span></br>This will set up tables for synchronization. Afterwards, the Load Data Wizard will help you load existing data."));
        welcomeText.getStyle().set("margin", "0 0 0 16px");
        content.addAndExpand(welcomeText);

        Label tableSummary;
        // Counts trigger-router entries, so one table routed two ways adds two to this number.
        int tableCount = controller.getSymmetricEngine().getTriggerRouterService()
                .getTriggerRouters(false).size();
        // Exactly one gets singular wording; zero uses the plural "0 Tables" text and the warning
        // style below.
        if (tableCount == 1) {
            tableSummary = new Label(controller.getMessage("<span>1</span> Table configured"));
        } else {
            tableSummary = new Label(controller.getMessage("<span>%s</span> Tables configured",
                    tableCount));
        }

        if (tableCount == 0) {
            tableSummary.setClassName("wizard_summary_item_warn");
        } else {
            tableSummary.setClassName("wizard_summary_item");
        }

        Label nodeSummary;
        int nodeCount = controller.getSymmetricEngine().getNodeService()
                .findAllNodes().size();
        // A single node, meaning only this database is connected, gets the warning style; zero or
        // several nodes get the plural text and the normal style.
        if (nodeCount == 1) {
            nodeSummary = new Label(controller.getMessage("<span>1</span> Database connected"));
            nodeSummary.setClassName("wizard_summary_item_warn");
        } else {
            nodeSummary = new Label(controller.getMessage("<span>%s</span> Databases connected",
                    nodeCount));
            nodeSummary.setClassName("wizard_summary_item");
        }

        add(content, tableSummary, nodeSummary);
    }

    /**
     * `needsGroupForRouters()` can save routers, so moving to the next screen may change
     * configuration. Once routers exist, later calls create none.
     */
    public IWizardScreen next() {
        return (needsGroupForRouters() ? new NodeGroupScreen(getWindow(), controller, context, null,
                null, null, null) : new SelectGroupLinkScreen(getWindow(), controller, context));
    }

    /**
     * The do-not-show option appears only when the window reports missing configuration.
     */
    public boolean isDoNotShowVisible() {
        return getWindow().isMissingConfig();
    }

    public boolean isFinishVisible() {
        return false;
    }

    public boolean isLastVisible() {
        return false;
    }

    /**
     * Returns `true` only when no node group links exist. Example: 2 links and 0 routers means 2
     * default routers are saved and `false` is returned; a `null` router list skips creation but
     * still returns `false`.
     */
    public boolean needsGroupForRouters() {
        ISymmetricEngine engine = controller.getSymmetricEngine();
        List<NodeGroupLink> links = engine.getConfigurationService()
                .getNodeGroupLinks(false);
        if (links.size() > 0) {
            List<Router> routers = engine.getTriggerRouterService().getRouters();
            if (routers != null && routers.size() == 0) {
                for (NodeGroupLink nodeGroupLink : links) {
                    ITriggerRouterService triggerRouterService = controller
                            .getSymmetricEngine().getTriggerRouterService();
                    // Create default router
                    Router router = new Router();
                    router.setNodeGroupLink(nodeGroupLink);
                    router.setRouterId(router.createDefaultName());
                    router.setLastUpdateBy(controller.getConsoleUser().getUserId());
    
                    triggerRouterService.saveRouter(router);
                }
            }
            return false;
        }        
        return true;
    }    
}
