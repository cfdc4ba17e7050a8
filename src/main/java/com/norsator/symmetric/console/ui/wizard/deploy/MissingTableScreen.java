/*
 * Lets the user decide whether configuration for tables absent from the source database is kept or
 * removed, then routes the deploy wizard onward. The anonymous layout only updates the Next
 * tooltip as the choice changes. Removal and the source-table flags are applied in next(), which
 * also picks the following screen from the shared wizard context or closes the wizard.
 */
package com.norsator.symmetric.console.ui.wizard.deploy;

import com.norsator.symmetric.console.ui.canvas.ConfigCanvasEndpoint;
import com.norsator.symmetric.console.ui.canvas.ConfigCanvasTable;
import com.norsator.symmetric.console.ui.common.IUIController;
import com.norsator.symmetric.console.ui.common.MissingTableLayout;

import java.util.Set;

public class MissingTableScreen extends AbstractDeployWizardScreen {

    private static final long serialVersionUID = 1L;

    private DeployWizardContext context;

    private MissingTableLayout missingTableLayout;

    /**
     * Set only when next() actually removed tables; read through hasRemovedTables.
     */
    private boolean removedTables;

    public MissingTableScreen(DeployWizard wizard, IUIController controller) {
        super(wizard, controller, "Tables Missing from Database",
                "The following tables couldn't be found in the source database. "
                        + "For time-based endpoints, it won't be possible to configure change capture for "
                        + "these tables. Would you like to keep their configuration or remove it?");

        this.context = wizard.getContext();

        missingTableLayout = new MissingTableLayout(controller, wizard.getCanvas(),
                context.getCanvasEndpointList(), context.getMissingTableMap()) {
            private static final long serialVersionUID = 1L;

            @Override
            protected void optionSelected(boolean removeTables) {
                wizard.setNextTooltip(this.controller.getMessage(removeTables
                        ? "Remove the table configuration and proceed to the next screen"
                                + " or close the wizard"
                        : "Keep the table configuration and proceed to the next screen"));
            }
        };
        missingTableLayout.setPadding(false);
        this.add(missingTableLayout);
    }

    @Override
    public void onOpen() {
        // The default tooltip matches the keep option, the same text that optionSelected(false)
        // sets.
        wizard.setNextTooltip(controller.getMessage("Keep the table configuration and proceed"
                + " to the next screen"));
    }

    public boolean hasRemovedTables() {
        return removedTables;
    }

    @Override
    public boolean isNextEnabled() {
        return true;
    }

    @Override
    public IDeployWizardScreen next() {
        // The canvas is refreshed only when the layout reports that it removed something.
        if (missingTableLayout.removeTablesIfNecessary()) {
            wizard.getCanvas().refresh();
            removedTables = true;
        }

        // Mark the remaining endpoints as having their source tables, except for the missing ones
        for (ConfigCanvasEndpoint endpoint : context.getCanvasEndpointList()) {
            if (!endpoint.isRemoved()) {
                endpoint.setSourceTablesExist(true);
            }
        }
        // Every table in the missing map is flagged false, whether or not its configuration was
        // removed above.
        for (Set<ConfigCanvasTable> missingTableSet : context.getMissingTableMap().values()) {
            for (ConfigCanvasTable missingTable : missingTableSet) {
                missingTable.setSourceTableExists(false);
            }
        }

        // Called after the removals and flag updates, so the changed-endpoint list is built from
        // their result.
        context.initChangedEndpointList();

        // Example: with no endpoints to deploy, canvas changes present and deployed time-based
        // groups [g1, g2], the result is a TimeBasedScreen for g1 with g1 also as its display
        // name; with no such groups it is ConfigChangeScreen.
        if (!context.getEndpointList().isEmpty()) {
            // There are endpoints to deploy
            return new EndpointScreen(wizard, controller);
        } else if (!context.getChangedCanvasEndpointList().isEmpty()) {
            // There are no endpoints to deploy, but some changes in the canvas endpoint list
            if (!context.getDeployedTimeBasedGroupIdList().isEmpty()) {
                // Begin at the time-based screen of the first deployed time-based group
                String firstGroupId = context.getDeployedTimeBasedGroupIdList().get(0);
                return new TimeBasedScreen(wizard, controller, firstGroupId, firstGroupId);
            } else {
                return new ConfigChangeScreen(wizard, controller);
            }
        } else {
            // There's nothing to deploy, so close the wizard
            wizard.close();
            // No screen follows once the wizard has been closed.
            return null;
        }
    }

    @Override
    public String getDocAnchor() {
        return "/doc/html/user-guide.html#_missing_table_check";
    }
}
