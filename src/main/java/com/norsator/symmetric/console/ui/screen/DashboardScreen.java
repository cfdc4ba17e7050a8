/*
 * Lays out the console dashboard as one flex row of panels, chosen and sized by a comma-separated
 * layout string read from the engine's context service, or by a built-in default when none is
 * stored. Each panel type is created on first request and cached in its own field, so a rebuild
 * reuses the same instances and their data. A background refresh has two halves:
 * onBackgroundDataRefresh calls refreshData(engine) on every panel in currentPanels, and
 * onBackgroundUIRefresh first rebuilds the layout and then calls refreshUI on each panel. An
 * InsightManager sits beside the dashboard and is queued with the background refresher once the
 * main window attaches.
 */
package com.norsator.symmetric.console.ui.screen;

import com.norsator.symmetric.console.common.IBackgroundRefreshable;
import com.norsator.symmetric.console.ui.MainWindow;
import com.norsator.symmetric.console.ui.common.IUIController;
import com.norsator.symmetric.console.ui.common.IView;
import com.norsator.symmetric.console.ui.screen.dashboard.AbstractDashboardPanel;
import com.norsator.symmetric.console.ui.screen.dashboard.DashboardOptionLayout;
import com.norsator.symmetric.console.ui.screen.dashboard.DashboardOptionLayout.PanelSize;
import com.norsator.symmetric.console.ui.screen.dashboard.FileSyncPanel;
import com.norsator.symmetric.console.ui.screen.dashboard.GraphPanel;
import com.norsator.symmetric.console.ui.screen.dashboard.HealthPanel;
import com.norsator.symmetric.console.ui.screen.dashboard.IncomingPanel;
import com.norsator.symmetric.console.ui.screen.dashboard.LoggingAlertPanel;
import com.norsator.symmetric.console.ui.screen.dashboard.MonitorPanel;
import com.norsator.symmetric.console.ui.screen.dashboard.NodeGroupSummaryPanel;
import com.norsator.symmetric.console.ui.screen.dashboard.NodeStatusPanel;
import com.norsator.symmetric.console.ui.screen.dashboard.NodeSummaryPanel;
import com.norsator.symmetric.console.ui.screen.dashboard.OutgoingPanel;
import com.norsator.symmetric.console.ui.screen.dashboard.OverviewPanel;
import com.norsator.symmetric.console.ui.screen.dashboard.PurgePanel;
import com.norsator.symmetric.console.ui.screen.dashboard.RoutingSummaryPanel;
import com.norsator.symmetric.console.ui.screen.dashboard.SetupPanel;
import com.norsator.symmetric.console.ui.screen.dashboard.SpeedPanel;
import com.norsator.symmetric.console.ui.screen.dashboard.ThroughputPanel;
import com.norsator.symmetric.console.ui.screen.dashboard.UnsentBatchesPanel;
import com.norsator.symmetric.console.ui.screen.manage.MonitorSummaryPanel;
import com.vaadin.flow.component.html.Div;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.service.IContextService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DashboardScreen extends HorizontalLayout implements IView,
        IBackgroundRefreshable<Object> {

    private static final long serialVersionUID = 1L;

    final Logger log = LoggerFactory.getLogger(getClass());

    protected IUIController controller;

    protected InsightManager insightManager;

    protected Div dashboardDiv;

    protected OverviewPanel overviewPanel;

    protected OutgoingPanel outgoingPanel;

    protected IncomingPanel incomingPanel;

    protected GraphPanel graphPanel;

    protected LoggingAlertPanel loggingAlertPanel;

    protected UnsentBatchesPanel unsentSummaryPanel;

    protected MonitorPanel monitorPanel;

    protected MonitorSummaryPanel monitorSummaryPanel;

    protected NodeGroupSummaryPanel nodeGroupSummaryPanel;
    
    protected NodeSummaryPanel nodeSummaryPanel;
    
    protected PurgePanel purgeSummaryPanel;
    
    protected RoutingSummaryPanel routingSummaryPanel;
    
    protected NodeStatusPanel nodeStatusPanel;

    protected ThroughputPanel throughputPanel;

    protected HealthPanel healthPanel;

    protected SetupPanel setupPanel;

    protected SpeedPanel summaryPanel;

    protected FileSyncPanel fileSyncPanel;

    /**
     * Context-service key whose value is the layout string, for example
     * "Health-<size>,Speed-<size>", with each entry a panel name, a hyphen and the text of a
     * PanelSize.
     */
    public static final String CONTEXT_KEY_DASHBOARD_LAYOUT = "ui_dashboard_layout";

    /**
     * The panel-name constants below are the first half of each layout entry and are matched with
     * case-sensitive equals in getPanel.
     */
    public final static String DB_CHART = "Performance";

    public static final String DB_UNSENT = "Unsent";

    public final static String DB_ALERTS = "Alerts";

    /**
     * Has no branch of its own in getPanel; it reaches the OverviewPanel through the fallback
     * branch, as any unrecognized name does.
     */
    public static final String DB_OVERVIEW = "Recent";

    public static final String DB_OUTGOING = "Outgoing";

    public static final String DB_INCOMING = "Incoming";

    public static final String DB_NODE_STATUS = "Node Status";

    public static final String DB_THROUGHPUT = "Throughput";

    public static final String DB_HEALTH = "Health";

    public static final String DB_SETUP = "Setup";

    public static final String DB_SPEED = "Speed";

    public static final String FILE_SYNC = "File Sync";

    public static final String DB_MONITORS = "Monitors";

    public static final String DB_MONITOR_SUMMARY = "Monitor Summary";

    public static final String DB_NODE_GROUP_SUMMARY = "Group Summary";

    public static final String DB_NODE_SUMMARY = "Node Summary";

    public static final String DB_PURGE_SUMMARY = "Purge Summary";
    
    public static final String DB_ROUTING_SUMMARY = "Routing Summary";

    /**
     * Holds the panels in the current layout, in display order. Because it is copy-on-write, a
     * refresh loop works on a snapshot, so buildLayouts clearing and refilling the list cannot
     * throw ConcurrentModificationException in a loop already running.
     */
    public List<AbstractDashboardPanel> currentPanels = new CopyOnWriteArrayList<>();

    public DashboardScreen(IUIController controller) {
        this.controller = controller;
        setMargin(false);
        setPadding(false);
        setSpacing(false);
        setWidthFull();
        addClassName("shade");

        insightManager = new InsightManager(controller);

        dashboardDiv = new Div();
        dashboardDiv.setSizeFull();
        dashboardDiv.addClassName("dashboard_screen");
        dashboardDiv.addClassName("pt-2");
        dashboardDiv.addClassName("container-fluid");
        dashboardDiv.getStyle().set("margin", "0 24px 0 8px");

        add(insightManager, dashboardDiv);

        // The cast requires the controller to be a MainWindow. The InsightManager is queued only
        // when the window attaches, so if the window is already attached at construction time,
        // nothing is queued here.
        if (!((MainWindow) controller).isAttached()) {
            ((MainWindow) controller)
                    .addAttachListener(event -> controller
                            .getBackgroundRefresherService().queueWork(
                                    insightManager));
        }

    }

    @Override
    public void init() {

    }

    /**
     * Resets and redraws only the panels in the current layout; cached panels left out of the
     * layout keep their data.
     */
    public void clearDashboard() {
        for (AbstractDashboardPanel panel : currentPanels) {
            panel.clearData();
            panel.refreshUI();
        }
    }

    @Override
    public Object onBackgroundDataRefresh(ISymmetricEngine engine) {
        // Panels are refreshed one by one in layout order, and every panel uses the same engine
        // instance.
        for (AbstractDashboardPanel panel : currentPanels) {
            log.debug("{}: refreshing data", panel.getClass().getSimpleName());
            panel.refreshData(engine);
        }
        // The return value carries nothing, because each panel keeps its own refreshed data and
        // onBackgroundUIRefresh ignores its argument.
        return null;
    }

    @Override
    public void onBackgroundUIRefresh(Object backgroundData) {
        // The layout is rebuilt before every UI refresh, so a changed layout string takes effect
        // at the next background cycle without reopening the screen.
        buildLayouts();
        for (AbstractDashboardPanel panel : currentPanels) {
            log.debug("{}: refreshing ui", panel.getClass().getSimpleName());
            panel.refreshUI();
        }
    }

    @Override
    public void onUIError(Throwable ex) {

    }

    @Override
    public void onRefresh(Object... params) {
    }

    public InsightManager getInsightManager() {
        return insightManager;
    }

    /**
     * Rebuilds the row from the stored layout string, keeping only entries that split on "-" into
     * exactly two parts. A name with no hyphen, or a name that itself contains a hyphen, is
     * skipped. An empty string splits to a single empty entry and so leaves an empty row.
     */
    public void buildLayouts() {
        IContextService contextService = controller.getSymmetricEngine()
                .getContextService();
        String currentPanelOptions = contextService
                .getString(CONTEXT_KEY_DASHBOARD_LAYOUT);

        // A missing key falls back to the default layout; that default is not written back to the
        // context service.
        if (currentPanelOptions == null) {
            currentPanelOptions = buildDefaultLayouts();
        }
        // Both the list and the container are cleared first, so panels dropped from the layout
        // stop being refreshed and are removed from the page.
        currentPanels.clear();
        dashboardDiv.removeAll();
        Div row = new Div();
        row.addClassName("row");
        row.getStyle().set("display", "flex");
        
        dashboardDiv.add(row);

        for (String panelOption : currentPanelOptions.split(",")) {
            String[] options = panelOption.split("-");
            if (options.length == 2) {
                // A name that appears twice returns the same cached instance, which is then added
                // to currentPanels twice.
                AbstractDashboardPanel panel = getPanel(options[0]);
                currentPanels.add(panel);
                panel.setHeight("400px");
                // A size that matches no PanelSize text falls back to 6. The loop has no break, so
                // if two sizes had the same text, the last match would win.
                int selectedSize = 6;
                for (PanelSize size : DashboardOptionLayout.getPanelSizes()) {
                    if (size.toString().equals(options[1])) {
                        selectedSize = size.getSize();
                    }
                }
                // A cached panel still carries its grid class from the previous build. Removing
                // every col-lg-* class first keeps a panel from holding two conflicting widths;
                // for example, a resize from 4 to 6 would otherwise leave both col-lg-4 and
                // col-lg-6.
                Iterator<String> it = panel.getClassNames().iterator();
                while (it.hasNext()) {
                    if (it.next().matches("col-lg-.*")) {
                        it.remove();
                    }
                }

                panel.addClassName("col-lg-" + Integer.toString(selectedSize));
                row.add(panel);
            }
        }
    }

    /**
     * Maps a layout name to its panel, creating the panel with the controller on first use and
     * returning the same cached object afterwards. Any name not matched below, including
     * DB_OVERVIEW, yields the OverviewPanel.
     */
    protected AbstractDashboardPanel getPanel(String name) {
        if (name.equals(DB_UNSENT)) {
            if (unsentSummaryPanel == null) {
                unsentSummaryPanel = new UnsentBatchesPanel(controller);            
            }
            return unsentSummaryPanel;
        } else if (name.equals(DB_CHART)) {
            if (graphPanel == null) {
                graphPanel = new GraphPanel(controller);
            }
            return graphPanel;
        } else if (name.equals(DB_ALERTS)) {
            if (loggingAlertPanel == null) {
                loggingAlertPanel = new LoggingAlertPanel(controller);
            }
            return loggingAlertPanel;
        } else if (name.equals(DB_OUTGOING)) {
            if (outgoingPanel == null) {
                outgoingPanel = new OutgoingPanel(controller);
            }
            return outgoingPanel;
        } else if (name.equals(DB_INCOMING)) {
            if (incomingPanel == null) {
                incomingPanel = new IncomingPanel(controller);
            }
            return incomingPanel;
        } else if (name.equals(DB_NODE_STATUS)) {
            if (nodeStatusPanel == null) {
                nodeStatusPanel = new NodeStatusPanel(controller);
            }
            return nodeStatusPanel;
        } else if (name.equals(DB_MONITORS)) {
            if (monitorPanel == null) {
                monitorPanel = new MonitorPanel(controller);
            }
            return monitorPanel;
        } else if (name.equals(DB_MONITOR_SUMMARY)) {
            if (monitorSummaryPanel == null) {
                monitorSummaryPanel = new MonitorSummaryPanel(controller);
            }
            return monitorSummaryPanel;
        } else if (name.equals(DB_NODE_GROUP_SUMMARY)) {
            if (nodeGroupSummaryPanel == null) {
                nodeGroupSummaryPanel = new NodeGroupSummaryPanel(controller);
            }
            return nodeGroupSummaryPanel;
        } else if (name.equals(DB_NODE_SUMMARY)) {
            if (nodeSummaryPanel == null) {
                nodeSummaryPanel = new NodeSummaryPanel(controller);
            }
            return nodeSummaryPanel;
        } else if (name.equals(DB_PURGE_SUMMARY)) {
            if (purgeSummaryPanel == null) {
                purgeSummaryPanel = new PurgePanel(controller);
            }
            return purgeSummaryPanel;
        } else if (name.equals(DB_ROUTING_SUMMARY)) {
            if (routingSummaryPanel == null) {
                routingSummaryPanel = new RoutingSummaryPanel(controller);
            }
            return routingSummaryPanel;
        } else if (name.equals(DB_THROUGHPUT)) {
            if (throughputPanel == null) {
                throughputPanel = new ThroughputPanel(controller);
            }
            return throughputPanel;
        } else if (name.equals(DB_SETUP)) {
            if (setupPanel == null) {
                setupPanel = new SetupPanel(controller);
            }
            return setupPanel;
        } else if (name.equals(DB_HEALTH)) {
            if (healthPanel == null) {
                healthPanel = new HealthPanel(controller);
            }
            return healthPanel;
        } else if (name.equals(DB_SPEED)) {
            if (summaryPanel == null) {
                summaryPanel = new SpeedPanel(controller);
            }
            return summaryPanel;
        } else if (name.equals(FILE_SYNC)) {
            if (fileSyncPanel == null) {
                fileSyncPanel = new FileSyncPanel(controller);
            }
            return fileSyncPanel;
        } else {
            if (overviewPanel == null) {
                overviewPanel = new OverviewPanel(controller);
            }
            return overviewPanel;
        }
    }

    /**
     * @return A comma-delimited list of panels with their appropriate panel size designations
     */
    public static String buildDefaultLayouts() {
    	// Produces eight entries joined by commas, with no trailing comma, so buildLayouts splits
    	// it into exactly eight panels. The size text comes from each PanelSize's toString, the
    	// same text buildLayouts compares against.
    	StringBuilder sb = new StringBuilder();
    	sb.append(DB_HEALTH).append("-").append(PanelSize.MICRO).append(",")
        	.append(DB_SPEED).append("-").append(PanelSize.MICRO).append(",")
        	.append(DB_OVERVIEW).append("-").append(PanelSize.SMALL).append(",")
        	.append(DB_NODE_STATUS).append("-").append(PanelSize.SMALL).append(",")
        	.append(DB_SETUP).append("-").append(PanelSize.MICRO).append(",")
        	.append(DB_OUTGOING).append("-").append(PanelSize.MINI).append(",") 
        	.append(DB_INCOMING).append("-").append(PanelSize.MINI).append(",")
        	.append(DB_THROUGHPUT).append("-").append( PanelSize.SMALL);
        return sb.toString();
    }

    /**
     * Builds a key scoped to the console user and the node group, for example
     * ui_dashboard_layout-admin-corp for user "admin" in group "corp", so layouts can differ per
     * user and per group.
     */
    public String getDashboardLayoutContextKey() {
    	String group = controller.getSymmetricEngine().getNodeService().findIdentity().getNodeGroupId();
    	String user = controller.getConsoleUser().getUserId();
    	StringBuilder sb = new StringBuilder();
    	sb.append(CONTEXT_KEY_DASHBOARD_LAYOUT)
    	    .append("-")
    	    .append(user)
    	    .append("-")
    	    .append(group);
    	return sb.toString();
    }

    /**
     * Always returns true, since this screen has nothing to save or confirm before it is left.
     */
    @Override
    public boolean onExit(Runnable exitClosure) {
        return true;
    }

    @Override
	public void applicationClosing() {
	}

	@Override
	public String getDocAnchor() {
		return null;
	}

}
