/*
 * Shows the first page of the quick config wizard, a static welcome with an icon, where Back is
 * disabled and isValid reports false. getFinishStep picks the next screen by calling
 * createDefaultRouters. With no node group links, the user is sent to define groups. Otherwise the
 * user selects a link, and default routers are saved first if none exist. needsSetup defers to the
 * window's missing-config flag.
 */
package com.norsator.symmetric.console.impl;

import com.norsator.symmetric.console.ui.common.ConsoleController;
import com.vaadin.flow.component.html.Image;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;

import java.util.List;

import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.model.NodeGroupLink;
import org.norsator.symmetric.model.Router;
import org.norsator.symmetric.service.ITriggerRouterService;

public class WelcomeWizardStep extends AbstractWizardPanel
{
    private static final long serialVersionUID = 1L;
    
    public WelcomeWizardStep(QuickConfigWizard window, ConsoleController controller, WizardContext context)
    {
        super(controller, context, "Welcome to the Quick Configuration Wizard", "");
        setWindow(window);      
        
        HorizontalLayout content = new HorizontalLayout();
        content.setMargin(true);
        content.setSpacing(true);
        content.setSizeFull();
        
        Image wand = new Image ("/icons/wand.png", "");
        wand.setWidth("64px");
        wand.setHeight("64px");
        content.add(wand);
        
        Span welcomeText = new Span("Welcome to the Quick Config Wizard.  This wizard is meant to help you " +
                "configure a simple synchronization scenario quickly.  At any time you may bypass this wizard by " +
                "pressing the Cancel button.");
        welcomeText.setWidthFull();
        
        content.addAndExpand(welcomeText);
        
        addAndExpand(content);
    }

    @Override
    public WizardScreen getFinishStep() {
        // Each call to this method also runs createDefaultRouters. After routers exist, repeated
        // calls save none because the router list is no longer empty.
        return createDefaultRouters() ? new NodeGroupWizardScreen(getWindow(), controller, context, null, null, null, null) : 
            new SelectGroupLinkScreen(getWindow(), controller, context);
    }
    
    @Override
    public boolean needsSetup() {
        return getWindow().isMissingConfig();
    }
    
    @Override
    public boolean isValid() {
        return false;
    }
    
    @Override
    public boolean isBackEnabled() {
        return false;
    }
 
    /**
     * Returns true only when no node group links exist. When links exist and the router list is
     * empty, one default-named router is saved per link; for example, 2 links and 0 routers saves
     * 2 routers and returns false. A null router list saves nothing.
     */
    public boolean createDefaultRouters() {
        boolean shouldCreate = true;
        ISymmetricEngine engine = controller.getSymmetricEngine();
        List<NodeGroupLink> links = engine.getConfigurationService().getNodeGroupLinks(false);
        if (links.size() > 0)
        {
            shouldCreate = false;
            List<Router> routers = engine.getTriggerRouterService().getRouters();
            if (routers != null && routers.size() == 0)
            {
                for (NodeGroupLink nodeGroupLink : links)
                {
                    ITriggerRouterService triggerRouterService = controller.getSymmetricEngine().getTriggerRouterService();                
                    Router router = new Router();
                    router.setNodeGroupLink(nodeGroupLink);
                    router.setRouterId(router.createDefaultName());
                    router.setLastUpdateBy(controller.getConsoleUser().getUserId());
                    triggerRouterService.saveRouter(router);
                }
            }
        }
        return shouldCreate;
    }
}
