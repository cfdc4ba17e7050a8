/*
 * Shows three summary blocks on the dashboard, for changes, loads and system data, each with a
 * total row count and a total byte size. The constructor builds the header and one block per
 * category with buildTotalBlock. refreshData reads the in and out counters from the engine's
 * statistic manager, sums each pair and writes the text into the six labels. Byte totals go
 * through convertSize, which scales them to KB, MB, GB or TB. clearData and refreshUI do nothing,
 * so the labels change only when refreshData runs.
 */
package com.norsator.symmetric.console.ui.screen.dashboard;

import com.norsator.symmetric.console.ui.common.IUIController;
import com.norsator.symmetric.statistic.IThroughputStatisticManager;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.icon.Icon;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.orderedlayout.FlexComponent;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;

import java.text.DecimalFormat;

import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.vaadin.ui.common.Label;

public class StatsSummaryPanel extends AbstractDashboardPanel {

    private static final long serialVersionUID = 1L;

    protected HorizontalLayout totalsLayout = new HorizontalLayout();

    /**
     * Each category owns a rows label and a bytes label, and refreshData is the only method that
     * sets their text.
     */
    protected Label cdcRowsLabel = new Label();
    protected Label cdcBytesLabel = new Label();
    protected Label reloadRowsLabel = new Label();
    protected Label reloadBytesLabel = new Label();
    protected Label systemRowsLabel = new Label();
    protected Label systemBytesLabel = new Label();

    /**
     * The pattern "0.00" prints every size with exactly two decimals and at least one integer
     * digit, so 0.5 becomes "0.50".
     */
    protected DecimalFormat dec = new DecimalFormat("0.00");

    public StatsSummaryPanel(String title, IUIController controller) {
        super(title, controller);
        setSizeFull();

        content.setSpacing(true);

        totalsLayout.add(buildTotalBlock(new Span("Changes"), cdcRowsLabel, cdcBytesLabel));
        totalsLayout.add(buildTotalBlock(new Span("Loads"), reloadRowsLabel, reloadBytesLabel));
        totalsLayout.add(buildTotalBlock(new Span("System"), systemRowsLabel, systemBytesLabel));
        totalsLayout.setSizeFull();

        content.add(buildHeader(title, new Span("Summary of replicated data"), new Icon(VaadinIcon.LINE_CHART), null));
        content.add(totalsLayout);
        // Expanding the totals row gives the three blocks all the height left below the header.
        content.expand(totalsLayout);
    }

    /**
     * Stacks a styled title above an inner layout that holds the two stat components, centered
     * horizontally. The Label fields can be passed here because Label is a subtype of Span.
     */
    protected VerticalLayout buildTotalBlock(Span title, Span stat1, Span stat2) {
        VerticalLayout layout = new VerticalLayout();
        layout.setSizeFull();
        layout.setSpacing(false);
        layout.addClassName("stat-block");

        title.addClassName("stat-label");
        layout.add(title);

        VerticalLayout statLayout = new VerticalLayout();
        statLayout.addClassName("stat");

        statLayout.add(stat1, stat2);
        statLayout.setHorizontalComponentAlignment(FlexComponent.Alignment.CENTER, stat1, stat2);
        // addAndExpand makes the stat area fill the block's height below the title.
        layout.addAndExpand(statLayout);

        return layout;
    }

    @Override
    public void clearData() {
    }

    @Override
    public void refreshData(ISymmetricEngine engine) {
        IThroughputStatisticManager statisticsManager = (IThroughputStatisticManager) engine
                .getStatisticManager();

        // Each row total combines the incoming and outgoing counters for the category, followed by
        // a rows suffix in span markup.
        cdcRowsLabel
                .setText(statisticsManager.getCdcRowsIn() + statisticsManager.getCdcRowsOut() + " <span>rows</span>");
        // The byte total adds the in and out values and passes the sum to convertSize as a double.
        cdcBytesLabel.setText(convertSize(statisticsManager.getCdcBytesIn() + statisticsManager.getCdcBytesOut()));

        reloadRowsLabel
                .setText(statisticsManager.getReloadRowsIn() + statisticsManager.getReloadRowsOut() + " <span>rows</span>");
        reloadBytesLabel.setText(convertSize(statisticsManager.getReloadBytesIn() + statisticsManager.getReloadBytesOut()));

        systemRowsLabel.setText(
                statisticsManager.getSymmetricRowsIn() + statisticsManager.getSymmetricRowsOut() + " <span>rows</span>"
        );
        systemBytesLabel.setText(convertSize(statisticsManager.getSymmetricBytesIn() + statisticsManager.getSymmetricBytesOut()));
    }

    @Override
    public void refreshUI() {
    }

    /**
     * Multiplies by 0.001 to get KB, then divides by powers of 1024 for MB, GB and TB, and returns
     * the largest unit whose value is above 1. For example, 5,000,000 bytes gives 5000 KB, then m
     * = 4.88, so the result is "4.88 <span>MB</span>". An input of 0 gives "0.00 <span>KB</span>".
     */
    protected String convertSize(double size) {
        size = size * 0.001;
        double m = size / 1024.0;
        double g = size / (1024.0 * 1024.0);
        double t = size / (1024.0 * 1024.0 * 1024.0);

        // The comparisons are strict, so 1,024,000 bytes gives m = 1.0 exactly, fails the MB test
        // and prints as "1024.00 KB".
        if (t > 1) {
            return dec.format(t).concat(" <span>TB</span>");
        } else if (g > 1) {
            return dec.format(g).concat(" <span>GB</span>");
        } else if (m > 1) {
            return dec.format(m).concat(" <span>MB</span>");
        } else {
            return dec.format(size).concat(" <span>KB</span>");
        }
    }


}
