/*
 * Lists the engine's recent error and warning log summaries in a grid with a status bullet,
 * message, last and first occurrence times and a count, plus a Clear button. refreshUI calls
 * refreshData to refill the shared list, sorts it, updates the header with the time window covered
 * and loads the grid. When there are no summaries, one summary with no level is loaded instead,
 * and every column renderer treats a null level as that "No Alerts" row. lastClearTime is static,
 * so all panel instances in the JVM share it; it starts at the engine's last restart time and is
 * moved forward by Clear.
 */
package com.norsator.symmetric.console.ui.screen.dashboard;

import com.norsator.symmetric.console.ui.common.IUIController;
import com.norsator.symmetric.console.ui.common.OutgoingBatchClickListener;
import com.norsator.symmetric.console.ui.common.UiUtils;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.grid.Grid.Column;
import com.vaadin.flow.component.html.Image;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.icon.Icon;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.orderedlayout.FlexComponent;
import com.vaadin.flow.data.renderer.ComponentRenderer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.util.LogSummaryAppenderUtils;
import org.norsator.util.LogSummary;
import org.slf4j.event.Level;

public class LoggingAlertPanel extends AbstractDashboardPanel {
    private static final long serialVersionUID = 1L;
    private static final String OUTGOING_BATCH = "outgoing batch ";
    /**
     * Matches "outgoing batch " followed by two runs of word characters joined by a hyphen, e.g.
     * "outgoing batch 001-42"; either run may be empty.
     */
    private static final Pattern OUTGOING_BATCH_PATTERN = Pattern.compile("outgoing batch [\\w\\d]*-[\\w\\d]*");

    Grid<LogSummary> logGrid;
    protected Span alertMessage;

    /**
     * Refilled on every refreshData and handed to the grid as its item list.
     */
    List<LogSummary> all = new ArrayList<LogSummary>();
    /**
     * -1 means not yet set; being static, it is set once and then seen by every later panel.
     */
    protected static long lastClearTime = -1;

    public LoggingAlertPanel(final IUIController controller) {
        super("Logging Alerts", controller);
        setSizeFull();
        
        logGrid = new Grid<LogSummary>(LogSummary.class);
        logGrid.removeAllColumns();
        logGrid.setSizeFull();
        logGrid.addClassName("nohscroll");
        logGrid.addClassName("dashboard");
        logGrid.getElement().getThemeList().add("compact");

        // Only the first panel whose engine reports a restart time sets this; with no restart time
        // it stays -1 and the next construction tries again.
        if (lastClearTime < 0) {
            lastClearTime = controller.getSymmetricEngine().getLastRestartTime() != null ? controller.getSymmetricEngine()
                    .getLastRestartTime().getTime() : -1;
        }

        // Bullet colour: null level (the placeholder row) is green, ERROR is red, any other level
        // is yellow.
        Column<LogSummary> imageColumn = logGrid.addColumn(new ComponentRenderer<Image, LogSummary>(summary -> {
            if (summary.getLevel() == null) {
                return UiUtils.createImage(controller.getContextPath(), "/icons/bullet_green.png");
            } else {
                return UiUtils.createImage(
                        controller.getContextPath(),
                        summary.getLevel() == Level.ERROR ? "/icons/bullet_red.png"
                                : "/icons/bullet_yellow.png");
            }
        }));
        imageColumn.setKey("image");
        // Gives every cell of this column the same part name so the stylesheet can centre the
        // small icon.
        imageColumn.setPartNameGenerator(summary -> {
            return "centerSmall";
        });
        imageColumn.setFlexGrow(0);
        imageColumn.setWidth("30px");
    
        Column<LogSummary> messageColumn = logGrid.addColumn(new ComponentRenderer<Component, LogSummary>(summary -> {
            if (summary.getLevel() == null) {
                return new Span("No Alerts");
            }
            String message = summary.getMessage();
            // A blank message falls back to the throwable's message, and a still-null message
            // becomes "" so abbreviate and the matcher get a string.
            if (StringUtils.isBlank(message) && summary.getThrowable() != null) {
                message = summary.getThrowable().getMessage();
            } 
            if (message == null) {
                message = "";
            }
            // Cut to 90 characters including the ellipsis. The batch link is searched for in the
            // full text, and made only when the whole id is within the shown characters.
            String abrvMessage = StringUtils.abbreviate(message, 90);
            Component messageComponent = null;
            Matcher matcher = OUTGOING_BATCH_PATTERN.matcher(message);
            // For a 200-character message, abbreviate returns 87 characters plus "...", so
            // shownLength is 87 and a batch id ending at 95 gets a plain span.
            int shownLength = abrvMessage.equals(message) ? message.length() : abrvMessage.length() - 3;
            if (matcher.find() && matcher.end() <= shownLength) {
                // Drops the 15-character prefix, so "outgoing batch 001-42" yields "001-42" for
                // the click listener.
                String nodeBatchId = matcher.group().substring(OUTGOING_BATCH.length());  
                messageComponent = UiUtils.createLinkButton(abrvMessage, new OutgoingBatchClickListener(controller, nodeBatchId));
            } else {
                messageComponent = new Span(abrvMessage);
            }
            // The tooltip always carries the full, unabbreviated message.
            messageComponent.getElement().setAttribute("title", message);
            return messageComponent;
        }));
        messageColumn.setKey("message");
        messageColumn.setHeader("Message");
        messageColumn.setFlexGrow(1);

        Column<LogSummary> lastOccurrenceColumn = logGrid.addColumn(summary -> {
            if (summary.getLevel() == null) {
                // The placeholder row leaves both date cells blank and shows a count of 0.
                return null;
            } else {
                return UiUtils.formatDate(controller, new Date(summary.getMostRecentTime()));
            }
        });
        lastOccurrenceColumn.setKey("lastOccurrence");
        lastOccurrenceColumn.setHeader("Last Occurrence");
        lastOccurrenceColumn.setFlexGrow(0);
        
        Column<LogSummary> firstOccurrenceColumn = logGrid.addColumn(summary -> {
            if (summary.getLevel() == null) {
                return null;
            } else {
                return UiUtils.formatDate(controller, new Date(summary.getFirstOccurranceTime()));
            }
        });
        firstOccurrenceColumn.setKey("firstOccurrence");
        firstOccurrenceColumn.setHeader("First Occurrence");
        firstOccurrenceColumn.setFlexGrow(0);

        Column<LogSummary> countColumn = logGrid.addColumn(summary -> {
            if (summary.getLevel() == null) {
                return 0;
            } else {
                return summary.getCount();
            }
        });
        countColumn.setKey("summaryCount");
        countColumn.setHeader("Count");
        countColumn.setFlexGrow(0);

        // Runs after every column is added, so all five become resizable.
        for (Column<LogSummary> column : logGrid.getColumns()) {
            column.setResizable(true);
        }

        alertMessage = new Span();

        Button clearButton = new Button("Clear");
        clearButton.addClassName("small");
        // Sets the shared clear time, drops this engine's stored summaries, asks the controller to
        // refresh its alerts, then reloads this grid, which now falls back to the "No Alerts" row.
        clearButton.addClickListener(event -> {
            lastClearTime = System.currentTimeMillis();
            LogSummaryAppenderUtils.clearAllLogSummaries(controller.getSymmetricEngine().getEngineName());
            controller.refreshAlerts();
            refreshUI();
        });
    
        content.add(buildHeader("Alerts", alertMessage, new Icon(VaadinIcon.BELL)));
        content.add(logGrid);
        content.add(clearButton);
        content.expand(logGrid);
        content.setHorizontalComponentAlignment(FlexComponent.Alignment.END, clearButton);
    }
    
    @Override
    public void clearData() {
    }
    
    @Override
    public void refreshData(ISymmetricEngine engine) {
        // Clearing first keeps repeated refreshes from adding the same summaries twice; errors go
        // in before warnings, but refreshUI re-sorts them.
        all.clear();
        all.addAll(LogSummaryAppenderUtils.getLogSummaryErrors(engine.getEngineName()));
        all.addAll(LogSummaryAppenderUtils.getLogSummaryWarnings(engine.getEngineName()));
    }

    @Override
    public void refreshUI() {
        ISymmetricEngine engine = controller.getSymmetricEngine();
        refreshData(engine);
        // Order comes from LogSummary's own compareTo.
        Collections.sort(all);
        // Whole minutes since the last clear, capped at the summary retention parameter: cleared
        // 10,000 minutes ago with retention 60 shows 60, and a clear time of -1 always hits the
        // cap.
        int minutes = (int) ((System.currentTimeMillis() - lastClearTime) / 60000.0d);
        if (minutes > engine.getParameterService().getInt("purge.log.summary.retention.minutes")) {
            minutes = engine.getParameterService().getInt("purge.log.summary.retention.minutes");
        }
        alertMessage.setText("Showing alerts that have occurred in the past " + minutes + " minutes.");

        logGrid.getDataProvider().refreshAll();
        logGrid.setItems(all);
        // Swapping in a one-item list keeps the grid from ever showing as an empty table.
        if (all.size() > 0) {
            logGrid.setItems(all);
        } else {
            // a summary without a level is rendered as the "No Alerts" row
            LogSummary nullSum = new LogSummary();
            List<LogSummary> list = new ArrayList<LogSummary>();
            list.add(nullSum);
            logGrid.setItems(list);
        }
    }

}
