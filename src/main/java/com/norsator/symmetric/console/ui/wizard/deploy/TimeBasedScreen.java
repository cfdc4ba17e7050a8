/*
 * Lets the user choose a time-based column for each table of one changed canvas endpoint, picked
 * by group id. The embedded layout calls populateTableSet to gather that endpoint's tables. That
 * call also records the endpoint and its database platform, which createTimeBasedTable and
 * getTableWithColumns rely on later. Column choices go into the time-based map held in the shared
 * wizard context.
 */
package com.norsator.symmetric.console.ui.wizard.deploy;

import com.norsator.symmetric.console.ui.canvas.ConfigCanvasEndpoint;
import com.norsator.symmetric.console.ui.canvas.ConfigCanvasLink;
import com.norsator.symmetric.console.ui.canvas.ConfigCanvasTable;
import com.norsator.symmetric.console.ui.canvas.ConfigCanvasTimeBasedTable;
import com.norsator.symmetric.console.ui.common.ITimeBasedTable;
import com.norsator.symmetric.console.ui.common.IUIController;
import com.norsator.symmetric.console.ui.wizard.AbstractTimeBasedLayout;

import org.norsator.db.model.Table;
import org.norsator.db.platform.IDatabasePlatform;

public class TimeBasedScreen extends AbstractDeployWizardScreen {

    private static final long serialVersionUID = 1L;

    /**
     * Assigned only in populateTableSet, so it stays null until the layout has populated its
     * tables, or if no changed endpoint matches the group id.
     */
    private ConfigCanvasEndpoint canvasEndpoint;

    private IDatabasePlatform platform;

    public TimeBasedScreen(DeployWizard wizard, IUIController controller, String groupId,
            String displayName) {
        super(wizard, controller, controller.getMessage(
                "Time-Based Column Per Table in the '%s' Endpoint", displayName));

        this.groupId = groupId;

        this.add(new AbstractTimeBasedLayout<ConfigCanvasTable>(controller, true) {
            private static final long serialVersionUID = 1L;

            @Override
            protected void populateTableSet() {
                for (ConfigCanvasEndpoint changedEndpoint : wizard.getContext()
                        .getChangedCanvasEndpointList()) {
                    // Removed endpoints are skipped, and the loop stops at the first live match,
                    // so tables are collected from one endpoint only.
                    if (!changedEndpoint.isRemoved()
                            && changedEndpoint.getId().equals(groupId)) {
                        TimeBasedScreen.this.canvasEndpoint = changedEndpoint;
                        TimeBasedScreen.this.platform = changedEndpoint.getDatabasePlatform();
                        for (ConfigCanvasLink link : changedEndpoint.getLinkList()) {
                            // Removed links and removed tables are left out: with one live link
                            // holding table A and a removed table B, only A is added.
                            if (!link.isRemoved()) {
                                for (ConfigCanvasTable table : link.getAllTables()){
                                    if (!table.isRemoved()) {
                                        TimeBasedScreen.this.canvasEndpoint = changedEndpoint;
                                        tableSet.add(table);
                                    }
                                }
                            }
                        }
                        break;
                    }
                }
            }

            @Override
            protected void putIntoTimeBasedMap(ConfigCanvasTable table, String column) {
                wizard.getContext().getTimeBasedMap().put(table, column);
            }

            @Override
            protected void clearTimeBasedMap() {
                wizard.getContext().getTimeBasedMap().clear();
            }

            @Override
            protected ITimeBasedTable<ConfigCanvasTable> createTimeBasedTable(
                    ConfigCanvasTable table) {
                return new ConfigCanvasTimeBasedTable(TimeBasedScreen.this.canvasEndpoint, table);
            }

            @Override
            protected Table getTableWithColumns(ConfigCanvasTable table) {
                // Column metadata comes from the recorded platform's table cache, looked up by
                // catalog, schema and name.
                return TimeBasedScreen.this.platform.getTableFromCache(table.getCatalog(), table.getSchema(),
                        table.getName(), false);
            }
        });
    }

    @Override
    public boolean isNextEnabled() {
        return true;
    }

    @Override
    public boolean isFinishVisible() {
        // Finish needs a deployment that is not the first, with the config change screen skipped,
        // and getGroupIdForNextScreen finding nothing after this endpoint's id; it reads
        // canvasEndpoint, so populateTableSet must have matched an endpoint first.
        return !wizard.getContext().isFirstDeployment() && wizard.getContext().skipConfigChangeScreen()
                && getGroupIdForNextScreen(canvasEndpoint.getId(), false, true) == null;
    }

    @Override
    public String getDocAnchor() {
        return "/doc/html/user-guide.html#_configuring_time_based_replication";
    }
}
