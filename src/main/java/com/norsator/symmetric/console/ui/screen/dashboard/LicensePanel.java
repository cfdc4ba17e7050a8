/*
 * Shows three licensing measures (replicated rows, tables and nodes) as progress rows, each with a
 * bar, a percent label and a "used / limit" text. The constructor builds one row per measure
 * through buildProgressItem. refreshData collects the current counts from the engine's statistic
 * manager and the controller, then passes each count with its license maximum to displayProgress,
 * which fills the bar or hides it when there is no limit. clearData blanks the labels and zeroes
 * the bars, and refreshUI does nothing, so the display only changes through those two methods.
 */
package com.norsator.symmetric.console.ui.screen.dashboard;

import com.norsator.symmetric.console.ui.MainWindow;
import com.norsator.symmetric.console.ui.common.IUIController;
import com.norsator.symmetric.statistic.IThroughputStatisticManager;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.icon.Icon;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.progressbar.ProgressBar;

import java.text.DecimalFormat;

import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.vaadin.ui.common.Label;

public class LicensePanel extends AbstractDashboardPanel {
    private static final long serialVersionUID = 1L;
    
    /**
     * Formats a ratio as a percent with at most one decimal, e.g. 0.4567 gives "45.7%" and 1.5
     * gives "150%".
     */
    protected DecimalFormat percentFormat = new DecimalFormat("#.#%");

    protected VerticalLayout licenseProgressLayout = new VerticalLayout();

    protected ProgressBar rowsProgress = new ProgressBar();
    protected ProgressBar tablesProgress = new ProgressBar();
    protected ProgressBar nodesProgress = new ProgressBar();

    protected Label rowsPercentLabel = new Label();
    protected Label rowsFractionLabel = new Label();
    protected Label tablesPercentLabel = new Label();
    protected Label tablesFractionLabel = new Label();
    protected Label nodesPercentLabel = new Label();
    protected Label nodesFractionLabel = new Label();

    public LicensePanel(String title, IUIController controller) {
        super(title, controller);
        setSizeFull();
        content.setSpacing(true);

        licenseProgressLayout.addClassName("stats");

        // Rows are appended to licenseProgressLayout in call order, so these three calls fix the
        // on-screen order Rows, Tables, Nodes.
        buildProgressItem(rowsPercentLabel, rowsFractionLabel, rowsProgress, "Rows");
        buildProgressItem(tablesPercentLabel, tablesFractionLabel, tablesProgress, "Tables");
        buildProgressItem(nodesPercentLabel, nodesFractionLabel, nodesProgress, "Nodes");

        content.add(buildHeader(title, new Span("Stats that affect licensing"), new Icon(VaadinIcon.LOCK), null));
        content.add(licenseProgressLayout);
        // Lets the progress rows take the space left below the header.
        content.expand(licenseProgressLayout);
    }
    
    /**
     * Lays out one measure as a horizontal row: a 50px title, a 200px bar, a 50px percent span and
     * then the fraction text with no fixed width.
     */
    protected void buildProgressItem(Span percentSpan, Span fractionSpan, ProgressBar bar, String title) {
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
        licenseProgressLayout.add(item);
    }


    /**
     * Only text and bar values are reset; visibility is left as is, so a bar hidden for an
     * unlimited measure stays hidden until displayProgress runs with a positive maximum.
     */
    @Override
    public void clearData() {
        rowsPercentLabel.setText("");
        rowsFractionLabel.setText("");
        tablesPercentLabel.setText("");
        tablesFractionLabel.setText("");
        nodesPercentLabel.setText("");
        nodesFractionLabel.setText("");
        rowsProgress.setValue(0);
        tablesProgress.setValue(0);
        nodesProgress.setValue(0);
    }

    @Override
    public void refreshData(ISymmetricEngine engine) {
        // The cast throws ClassCastException if the engine's statistic manager is not an
        // IThroughputStatisticManager; rows used is CDC rows in plus CDC rows out.
        IThroughputStatisticManager statisticsManager = (IThroughputStatisticManager) engine.getStatisticManager();
        displayProgress(controller.getLicenseService().getMaxRows(), (statisticsManager.getCdcRowsIn() + statisticsManager.getCdcRowsOut()), rowsProgress, rowsPercentLabel, rowsFractionLabel);
        displayProgress(controller.getLicenseService().getMaxTables(), controller.getTableCount(), tablesProgress, tablesPercentLabel, tablesFractionLabel);
        // Node usage is counted from every node of the controller's engine, weighted by the
        // license's mobile multiplier.
        displayProgress(controller.getLicenseService().getMaxNodes(), MainWindow.countNodesWithMobile(controller.getSymmetricEngine().getNodeService().findAllNodes(true), controller.getLicenseService().getMobileMultiplier()),
                nodesProgress, nodesPercentLabel, nodesFractionLabel);
    }

    /**
     * A maximum of zero or less means unlimited: bar and percent are hidden and only "N used, with
     * no limit" is shown. Otherwise, for max 1000 and used 250, the ratio 0.25 fills a quarter of
     * the bar, the percent reads "25%" and the text "250 used, with 1000 limit".
     */
    protected void displayProgress(int max, long used, ProgressBar progressBar, Label percentLabel, Label fractionalLabel) {
        if (max <= 0) {
            progressBar.setVisible(false);
            percentLabel.setVisible(false);
            fractionalLabel.setText(used + " used, with no limit");
        } else {
            progressBar.setVisible(true);
            percentLabel.setVisible(true);
            double rowsPercent = (double)used / (double) max;
            progressBar.setValue((float)rowsPercent);
            percentLabel.setText("<span>" + percentFormat.format(rowsPercent) + "</span>");
            fractionalLabel.setText(used + " used, with " + max + " limit");
        }
    }

    /**
     * Intentionally empty; this panel is updated only through refreshData and clearData.
     */
    @Override
    public void refreshUI() {
    }
}
