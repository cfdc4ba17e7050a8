/*
 * Shows licensing usage as three rows (rows, tables and nodes), each with a progress bar, a
 * percentage and a used/max fraction. The constructor builds the rows through addRow and start
 * blanks them. refresh reads usage from the throughput statistics, the controller and the license
 * service, and hands each used/max pair to updateRow. A max of zero or less is shown as unlimited,
 * without a bar.
 */
package com.norsator.symmetric.console.impl;

import com.norsator.symmetric.console.ui.common.ConsoleController;
import com.norsator.symmetric.statistic.IThroughputStatisticManager;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.icon.Icon;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.progressbar.ProgressBar;

import java.text.DecimalFormat;

import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.vaadin.ui.common.Label;

public class LicensePanel extends DashboardPanel {

    private static final long serialVersionUID3 = 1L;

    /**
     * Multiplies by 100 and keeps at most one decimal, e.g. 0.4567 prints as 45.7%.
     */
    protected DecimalFormat percentFormat = new DecimalFormat("#.#%");

    protected VerticalLayout statsLayout = new VerticalLayout();

    protected ProgressBar rowsBar = new ProgressBar();
    protected ProgressBar tablesBar = new ProgressBar();
    protected ProgressBar nodesBar = new ProgressBar();
    
    protected Label rowsPercentLabel = new Label();
    protected Label rowsFractionLabel = new Label();
    protected Label tablesPercentLabel = new Label();
    protected Label tablesFractionLabel = new Label();
    protected Label nodesPercentLabel = new Label();
    protected Label nodesFractionLabel = new Label();
    
    public LicensePanel(String title, ConsoleController controller) {
        super(title, controller);
        setSizeFull();
        contentLayout.setSpacing(true);
        
        statsLayout.addClassName("stats");
        
        addRow(rowsPercentLabel, rowsFractionLabel, rowsBar, "Rows");
        addRow(tablesPercentLabel, tablesFractionLabel, tablesBar, "Tables");
        addRow(nodesPercentLabel, nodesFractionLabel, nodesBar, "Nodes");
        
        contentLayout.add(createInfoHeaderWithLayout(title, new Span("Stats that affect licensing"), new Icon(VaadinIcon.LOCK), null));
        contentLayout.add(statsLayout);
        contentLayout.expand(statsLayout);

   }

    /**
     * Lays out one row as title, bar, percent and fraction. The fixed 50px and 200px widths keep
     * the three rows' columns aligned.
     */
    protected void addRow(Span percentSpan, Span fractionSpan, ProgressBar bar, String title) {
        HorizontalLayout item = new HorizontalLayout();
        Span titleSpan = new Span(title);
        titleSpan.setWidth("50px");
        item.add(titleSpan);
        bar.setWidth("200px");
        item.add(bar);
        percentSpan.addClassName("stats-values");
        percentSpan.setWidth("50px");
        item.add(percentSpan);
        item.add(fractionSpan);
        statsLayout.add(item);
    }
    
    @Override
    public void start() {

        // Blanks every text and empties the bars, so the panel shows nothing until refresh fills
        // it.
        rowsPercentLabel.setText("");
        rowsFractionLabel.setText("");
        tablesPercentLabel.setText("");
        tablesFractionLabel.setText("");
        nodesPercentLabel.setText("");
        nodesFractionLabel.setText("");
        
        rowsBar.setValue(0d);
        tablesBar.setValue(0d);
        nodesBar.setValue(0d);
    }

    @Override
    public void refresh(ISymmetricEngine engine) {
        
        // The cast requires the engine's statistic manager to implement
        // IThroughputStatisticManager; any other type throws ClassCastException here.
        IThroughputStatisticManager statisticsManager = (IThroughputStatisticManager) engine.getStatisticManager();
        // one day in milliseconds
        statisticsManager.getThroughput(86400000L);
        
        // Rows used is CDC rows in plus rows out, measured against the license service's cluster
        // size. Tables are measured against the host count, and licensed nodes against the node
        // count.
        updateRow(
            controller.getLicenseService().getClusterSize(), 
            statisticsManager.getCdcRowsIn() + statisticsManager.getCdcRowsOut(),
            rowsBar, rowsPercentLabel, rowsFractionLabel);

        updateRow(
            controller.getLicenseService().getHostCount(), 
            controller.getTableCount(),
            tablesBar, tablesPercentLabel, tablesFractionLabel);
        
        updateRow(
            controller.getLicenseService().getNodeCount(), 
            com.norsator.symmetric.console.ui.MainWindow.countLicensedNodes(controller.getSymmetricEngine().getNodeService().findAllNodes(), 
            controller.getLicenseService().getLicenseTier()),
            nodesBar, nodesPercentLabel, nodesFractionLabel);
    }

    /**
     * With a positive max, the ratio drives both the bar and the percent. For example, 150 used of
     * 200 gives 0.75, a three-quarter bar, 75% and "150 / 200". With zero or less, the bar and
     * percent are hidden and the fraction reads e.g. "42 - Unlimited".
     */
    protected void updateRow(int max, long used, ProgressBar progressBar, Label percentLabel, Label fractionalLabel) {
        if (max <= 0) {
            progressBar.setVisible(false);
            percentLabel.setVisible(false);
            fractionalLabel.setText(used + " - Unlimited");
        } else {
            progressBar.setVisible(true);
            percentLabel.setVisible(true);
            double rowsPercent = ((double)used) / ((double)max);
            progressBar.setValue((float)rowsPercent);
            percentLabel.setText("<span>" + percentFormat.format(rowsPercent) + "</span>");
            fractionalLabel.setText(used + " / " + max);
        }        
    }

    /**
     * Nothing to finish here, because refresh writes to the widgets directly.
     */
    @Override
    public void stop() {
    }
}
