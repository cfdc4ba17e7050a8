/*
 * Builds the Design menu: a fixed Overview item followed by one table-overview item per node group
 * link read from the configuration service.
 */
package com.norsator.symmetric.console.impl;

import com.norsator.symmetric.console.ui.common.AbstractMenuScreen;
import com.norsator.symmetric.console.ui.common.IUIController;
import com.norsator.symmetric.console.ui.screen.design.DesignOverviewPanel;
import com.norsator.symmetric.console.ui.screen.design.table.TableOverviewPanel;

import java.util.List;

import org.norsator.symmetric.model.NodeGroupLink;

public class DesignMenu extends AbstractMenuScreen {

    private static final long serialVersionUID = 1L;

    public DesignMenu(IUIController controller) {
        super(controller, controller.getMessage("Design"));
    }
    
    @Override
    protected void initMenu() {
        
        setMargin(false);
        setSpacing(false);

        addSectionTitle("Databases / Groups");

        addMenuItem("Overview", new DesignOverviewPanel(controller));

        // Links are read each time initMenu runs, so the items reflect the configuration at the
        // moment the menu is built.
        List<NodeGroupLink> links = controller.getSymmetricEngine().getConfigurationService().getNodeGroupLinks(true);
        
        addSectionTitle("Tables / Group Links");

        for (NodeGroupLink link : links) {
            addMenuItem(link.getSourceNodeGroupId() + " to " + link.getTargetNodeGroupId(), new TableOverviewPanel(controller, link));
        }

    }
    
    /**
     * Clears the existing menu items before calling initMenu again, so link changes show up
     * without duplicate entries.
     */
    public void reloadMenu() {
        menu.removeAll();
        initMenu();
    }

    @Override
    public String getDocAnchor() {
        return null;
    }

}
