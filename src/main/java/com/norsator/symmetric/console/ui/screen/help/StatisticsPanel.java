/*
 * Builds a support screen with a refresh button and a message about the statistics period, above
 * usage and summary dashboard panels placed side by side and a stats panel below them.
 * buildLayouts creates the components and records each dashboard panel in currentPanels, and init
 * builds only while that list is empty. onRefresh queries the statistic manager for 24-hour
 * throughput, rewrites the message when the figures are extrapolated, and then has every recorded
 * panel reload its data from the engine.
 */
package com.norsator.symmetric.console.ui.screen.help;

import com.norsator.symmetric.console.ui.common.ITitled;
import com.norsator.symmetric.console.ui.common.IUIController;
import com.norsator.symmetric.console.ui.common.IView;
import com.norsator.symmetric.console.ui.common.Icons;
import com.norsator.symmetric.console.ui.common.UiUtils;
import com.norsator.symmetric.console.ui.screen.dashboard.AbstractDashboardPanel;
import com.norsator.symmetric.console.ui.screen.dashboard.LicensePanel;
import com.norsator.symmetric.console.ui.screen.dashboard.StatsPanel;
import com.norsator.symmetric.console.ui.screen.dashboard.StatsSummaryPanel;
import com.norsator.symmetric.statistic.IThroughputStatisticManager;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings("serial")
public class StatisticsPanel extends VerticalLayout implements IView, ITitled {
    final Logger logger = LoggerFactory.getLogger(getClass());

    private static final long serialVersionUID = 1L;

    protected IUIController controller;
    
    /**
     * Holds the panels onRefresh updates; an empty list also tells init the layout has not been
     * built yet.
     */
    public List<AbstractDashboardPanel> currentPanels = new CopyOnWriteArrayList<AbstractDashboardPanel>();
        
    /**
     * Created in buildLayouts; onRefresh writes to it, so it needs the layout built first.
     */
    protected Span messageSpan;

    public StatisticsPanel(IUIController controller) {
        this.controller = controller;
    }

    @Override
    public void init() {
        // Building only while the list is empty keeps repeated init calls from duplicating the
        // panels.
        if (currentPanels.isEmpty()) {
            setHeight("100%");
            setWidth("99%");
            buildLayouts();            
        }
    }

    public void buildLayouts() {

        // Clearing both the list and the components lets buildLayouts be called again without
        // leaving old panels registered.
        currentPanels.clear();
        this.removeAll();
        
        Button refreshNow  = UiUtils.createIconButton(Icons.REFRESH);
        refreshNow.getStyle().set("margin", "4px");
        refreshNow.addClickListener(event -> {
            onRefresh();
        });        
        
        HorizontalLayout header = new HorizontalLayout();
        messageSpan = new Span("Stats based on the last 24 hours");
        header.add(refreshNow, messageSpan);
        
        this.add(header);

        AbstractDashboardPanel licensePanel = new LicensePanel("Usage", controller);
        licensePanel.setHeight("255px");
        licensePanel.setWidthFull();
        currentPanels.add(licensePanel);
        
        AbstractDashboardPanel summaryPanel = new StatsSummaryPanel("Summary", controller);
        summaryPanel.setHeight("255px");
        summaryPanel.setWidthFull();
        currentPanels.add(summaryPanel);
        
        HorizontalLayout upperLayout = new HorizontalLayout();
        upperLayout.getStyle().set("max-width", "50%");
        upperLayout.setSpacing(false);
        upperLayout.setMargin(false);
        // Both panels expand to share the row, whose width is held to half the screen.
        upperLayout.addAndExpand(licensePanel, summaryPanel);
        upperLayout.setWidth("50%");
        
        AbstractDashboardPanel statsPanel = new StatsPanel("Stats", controller);
        statsPanel.setHeight("400px");
        statsPanel.getStyle().set("max-height", "400px");
        statsPanel.setWidthFull();
        currentPanels.add(statsPanel);
        
        this.add(upperLayout,statsPanel);

    }

    @Override
    public String getTitleKey() {
        return "Support";
    }

    @Override
    public void onRefresh(Object... params) {
        // The cast throws ClassCastException if the engine's statistic manager does not implement
        // IThroughputStatisticManager.
        IThroughputStatisticManager statisticsManager = (IThroughputStatisticManager) controller.getSymmetricEngine().getStatisticManager();
        // The window is 24 hours in milliseconds, 86,400,000; the returned value is not used, and
        // only the extrapolation state is read afterwards.
        statisticsManager.getThroughput(24L * 3600 * 1000);
        if (statisticsManager.isExtrapolated()) {
            String lastPeriod = "";
            long minutes = statisticsManager.getThroughputMinutes();
            // Periods over 60 minutes are shown in whole hours by integer division, e.g. 150
            // minutes becomes "2 hours", while exactly 60 stays "60 minutes".
            if (minutes > 60) {
                lastPeriod = (minutes / 60) + " hours";
            } else {
                lastPeriod = minutes + " minutes";
            }
            messageSpan.setText(String.format("Stats based on the last %s, extrapolated to 24 hours", lastPeriod));
        } else {
            messageSpan.setText("Stats based on the last 24 hours"); 
        }
        
        // Every panel refreshes against the same engine, after the header message has been
        // updated.
        for (AbstractDashboardPanel panel : currentPanels) {
            panel.refreshData(controller.getSymmetricEngine());
        }        
    }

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
