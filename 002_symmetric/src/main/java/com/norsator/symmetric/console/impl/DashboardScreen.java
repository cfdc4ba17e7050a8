/*
 * Dashboard screen that lays out a configurable set of panels in one flex row and drives their
 * refreshes. rebuildLayout reads a comma-separated layout string from the engine's context
 * service, falls back to defaultLayoutOptions, and turns each entry into a panel with a column
 * width class. getPanel creates each panel type at most once and caches it in a field, so rebuilds
 * reuse the same instances. Background refresh runs in two phases: onBackgroundDataRefresh lets
 * every panel load data from the engine, then onBackgroundUIRefresh redraws them.
 */
package com.norsator.symmetric.console.impl;

import com.norsator.symmetric.console.impl.DashboardLayout.PanelSize;
import com.norsator.symmetric.console.ui.common.ConsoleController;
import com.norsator.symmetric.console.ui.common.Refreshable2;
import com.vaadin.flow.component.html.Div;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.service.IContextService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DashboardScreen extends Div implements RefreshListener<Object>, Refreshable2 {

    private static final long serialVersionUID = 1L;

    final Logger logger = LoggerFactory.getLogger(getClass());

    protected ConsoleController controller;

    /**
     * Cache for the fallback panel; getPanel returns a RecentPanel both for Recent and for any
     * name it does not recognise.
     */
    protected RecentPanel defaultPanel;
    
    protected OutgoingPanel outgoingPanel;
    
    protected IncomingPanel incomingPanel;
    
    protected PerformancePanel performancePanel;

    protected LoggingAlertPanel alertsPanel;
    
    protected UnsentPanel unsentPanel;
    
    protected NodeStatusPanel nodeStatusPanel;
    
    protected ThroughputPanel throughputPanel;
    
    protected HealthPanel healthPanel;
    
    protected ShortcutPanel shortcutsPanel;
    
    protected SpeedPanel speedPanel;

    /**
     * Key under which the layout string is read from the context service; getLayoutKey extends it
     * with user and node group.
     */
    public static final String LAYOUT_OPTIONS_KEY = "ui_dashboard_layout";

    public static final String PERFORMANCE = "Performance";

    public static final String UNSENT = "Unsent";

    public static final String ALERTS = "Alerts";

    public static final String RECENT = "Recent";
    
    public static final String OUTGOING = "Outgoing";
    
    public static final String INCOMING = "Incoming";
    
    public static final String NODE_STATUS = "Node Status";
    
    public static final String THROUGHPUT = "Throughput";
    
    public static final String HEALTH = "Health";
    
    public static final String SHORTCUTS = "Shortcuts";
    
    public static final String SPEED = "Speed";

    /**
     * Panels in display order. Copy-on-write iteration works on a snapshot, so clearing the list
     * during a refresh loop does not throw ConcurrentModificationException.
     */
    public List<DashboardPanel> panels = new CopyOnWriteArrayList<>();

    public DashboardScreen(ConsoleController controller) {
        this.controller = controller;
        addClassName("dashboard_screen");
        addClassName("mt-2");
        addClassName("pt-2");
        addClassName("container-fluid");
        addClassName("shade");
    }
    
    public void refreshPanels() {
        // Synchronous refresh: each panel reloads through its no-argument refresh and redraws
        // before the next panel starts.
        for (DashboardPanel panel : panels) {
            panel.refresh();
            panel.refreshUi();
        }
    }
    
    @Override
    public Object onBackgroundDataRefresh(ISymmetricEngine engine) {
        for (DashboardPanel panel : panels) {
            logger.debug("{}: refreshing data", panel.getClass().getSimpleName());
            panel.refresh(engine);
        }
        // Returns null; the UI phase ignores its argument and simply calls refreshUi on each
        // panel.
        return null;
    }

    @Override
    public void onBackgroundUIRefresh(Object backgroundData) {
        for (DashboardPanel panel : panels) {
            logger.debug("{}: refreshing ui", panel.getClass().getSimpleName());
            panel.refreshUi();
        }
    }
    
    @Override
    public void onUIError(Throwable ex) {

    }
    
    @Override
    public void onRefresh(Object... o) {

    }

    public void rebuildLayout() {
        IContextService contextService = controller.getSymmetricEngine().getContextService();
        // A null value means no layout is stored; the default string is then used but not written
        // back.
        String currentPanelOptions = contextService.getString(LAYOUT_OPTIONS_KEY);
        if (currentPanelOptions == null) {
            currentPanelOptions = defaultLayoutOptions();
        }
        
        // Both the list and the child components are cleared first, so panels from the previous
        // layout stop refreshing and leave the screen.
        this.panels.clear();
        removeAll();
        

        Div row = new Div();
        row.addClassName("row");
        row.getStyle().set("display","flex");
        add(row);

        // each option is "<panel name>-<panel size>", separated by commas
        for (String panelOption : currentPanelOptions.split(",")) {
            String[] options = panelOption.split("-");
            // Entries that do not split into exactly two parts are skipped, such as an empty entry
            // or a panel name that contains a hyphen.
            if (options.length == 2) {
                DashboardPanel panel = getPanel(options[0]);
                this.panels.add(panel);
                panel.setHeight("400px");
                // Width 6 is the fallback when the size token matches no PanelSize; the loop
                // compares against each size's toString(), the same text defaultLayoutOptions
                // writes.
                int selectedSize = 6;
                for (PanelSize size : DashboardLayout.getPanelSizes()) {
                    if (size.toString().equals(options[1])) {
                        selectedSize = size.getSize();
                    }
                }
                // Cached panels keep classes from earlier rebuilds, so any old col-lg- width class
                // is removed before the new one is added; otherwise two widths would remain on the
                // panel.
                Iterator<String> it = panel.getClassNames().iterator();
                while (it.hasNext()) {
                    String className = it.next();
                    if (className.matches("col-lg-.*")) {
                        it.remove();
                    }
                }
                panel.addClassName("col-lg-" + Integer.toString(selectedSize));
                row.add(panel);
            }
        }
    }

    /**
     * Matches the name against the panel constants and creates the matching panel lazily on first
     * request; a name repeated in the layout returns the same instance, which is then listed twice
     * in panels.
     */
    protected DashboardPanel getPanel(String name) {
        if (name.equals(UNSENT)) {
            if (this.unsentPanel == null) {
                this.unsentPanel = new UnsentPanel(controller);
            }
            return this.unsentPanel;
        } else if( name.equals(PERFORMANCE)) {
            if (this.performancePanel == null) {
                this.performancePanel = new PerformancePanel(controller);
            }
            return this.performancePanel;
        } else if (name.equals(ALERTS)) {
            if (this.alertsPanel == null) {
                this.alertsPanel = new LoggingAlertPanel(controller);
            }
            return this.alertsPanel;
        } else if (name.equals(OUTGOING)) {
            if (this.outgoingPanel == null) {
                this.outgoingPanel = new OutgoingPanel(controller);
            }
            return this.outgoingPanel;
        } else if (name.equals(INCOMING)) {
            if (this.incomingPanel == null) {
                this.incomingPanel = new IncomingPanel(controller);
            }
            return this.incomingPanel;
        } else if (name.equals(NODE_STATUS)) {
            if (this.nodeStatusPanel == null) {
                this.nodeStatusPanel = new NodeStatusPanel(controller);
            }
            return this.nodeStatusPanel;
        } else if (name.equals(THROUGHPUT)) {
            if (this.throughputPanel == null) {
                this.throughputPanel = new ThroughputPanel(controller);
            }
            return this.throughputPanel;
        } else if (name.equals(SHORTCUTS)) {
            if (this.shortcutsPanel == null) {
                this.shortcutsPanel = new ShortcutPanel(controller);
            }
            return this.shortcutsPanel;
        } else if (name.equals(HEALTH)) {
            if (this.healthPanel == null) {
                this.healthPanel = new HealthPanel(controller);
            }
            return this.healthPanel;
        } else if (name.equals(SPEED)) {
            if (this.speedPanel == null) {
                this.speedPanel = new SpeedPanel(controller);
            }
            return this.speedPanel;
        } else {
            if (this.defaultPanel == null) {
                this.defaultPanel = new RecentPanel(controller);
            }
            return this.defaultPanel;
        }
    }

    public static String defaultLayoutOptions() {
        StringBuilder sb = new StringBuilder();

        // Builds the eight default entries in display order, each panel constant joined to a
        // PanelSize by a hyphen, with commas between entries and none at the end, which is the
        // format rebuildLayout parses.
        return sb.append(HEALTH).append("-").append(PanelSize.MICRO).append(",")
                .append(SPEED).append("-").append(PanelSize.MICRO).append(",")
                .append(RECENT).append("-").append(PanelSize.SMALL).append(",")
                .append(NODE_STATUS).append("-").append(PanelSize.SMALL).append(",")
                .append(SHORTCUTS).append("-").append(PanelSize.MICRO).append(",")
                .append(OUTGOING).append("-").append(PanelSize.MINI).append(",")
                .append(INCOMING).append("-").append(PanelSize.MINI).append(",")
                .append(THROUGHPUT).append("-").append(PanelSize.SMALL).toString();
    }

    public String getLayoutKey() {
        String group = controller.getSymmetricEngine().getNodeService().findIdentity().getNodeGroupId();
        String user = controller.getConsoleUser().getUserId();
        // Result has the form ui_dashboard_layout-<user id>-<node group id>, naming a layout per
        // user and node group.
        return new StringBuilder(LAYOUT_OPTIONS_KEY)
                .append("-").append(user)
                .append("-").append(group).toString();
    }

    @Override
    public boolean onExit(Runnable exitClosure) {
        // Always allows leaving the dashboard, without running the exit closure.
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
