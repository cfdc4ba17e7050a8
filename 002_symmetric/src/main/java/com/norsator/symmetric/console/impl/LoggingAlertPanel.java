/*
 * Shows the engine's logged error and warning summaries in a dashboard grid, with a header giving
 * the time window covered and a Clear button. The constructor builds five columns. Each renderer
 * treats a summary with a null level as a placeholder row. stop() reloads the list through
 * refresh(), sorts it, computes the minutes shown in the header and hands the items to the grid;
 * when there are none it shows one placeholder, rendered as "No Alerts". lastRestartTime is
 * static, so every panel instance shares it: the first panel seeds it from the engine, and Clear
 * resets it to the click time.
 */
package com.norsator.symmetric.console.impl;

import com.norsator.symmetric.console.ui.common.BatchDetailLink;
import com.norsator.symmetric.console.ui.common.ConsoleController;
import com.norsator.symmetric.console.ui.common.UiUtils;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.grid.Grid;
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

/**
 * Dashboard panel that displays warnings and errors logged by the engine.
 */
@SuppressWarnings("serial")

public class LoggingAlertPanel extends DashboardPanel {

    private static final long serialVersionUID4 = 1l;

    /**
     * Stripped from the matched text to leave the node-batch id.
     */
    private static final String outgoingBatchPrefix = "outgoing batch ";
    /**
     * Matches the prefix followed by two runs of word characters joined by a hyphen, such as
     * "outgoing batch 001-42". Either run may be empty.
     */
    private static final Pattern outgoingBatchPattern = 
            Pattern.compile("outgoing batch [\\w\\d]*-[\\w\\d]*");

    /**
     * The grid is filled only by stop(); the constructor sets up its columns alone.
     */
    Grid<LogSummary> alertGrid;

    /**
     * Rebuilt by refresh() on each call, with errors first and then warnings.
     */
    List<LogSummary> alerts = new ArrayList<LogSummary>();

    protected Span summaryText;

    /**
     * Shared across all panels; -1 means unset. It stays -1 if the engine reports no restart time.
     */
    protected static long lastRestartTime = -1l;
    
    public LoggingAlertPanel(ConsoleController controller) {
        super("Logging Alerts", controller);

        setSizeFull();

        alertGrid = new Grid<LogSummary>(LogSummary.class);

        alertGrid.removeAllColumns();
        alertGrid.setSizeFull();
        alertGrid.addClassName("nohscroll");
        alertGrid.addClassName("dashboard");
        alertGrid.getElement().getThemeList().add("compact");

        // Only the first panel built seeds the value, so later panels keep the shared one,
        // including a time set by Clear.
        if (lastRestartTime < 0) {
            lastRestartTime = controller.getSymmetricEngine().getLastRestartTime() != null ?
                    controller.getSymmetricEngine().getLastRestartTime().getTime() : -1l;
        }

        // Add image column
        Grid.Column<LogSummary> imageColumn = alertGrid.addColumn(
                new ComponentRenderer<Image, LogSummary>(logSummary -> {
                    // The placeholder added by stop() has no level and gets a green bullet; ERROR
                    // gets red and any other level gets yellow.
                    if (logSummary.getLevel() == null) {
                        return new Image("/icons/bullet_green.png", "");
                    } else if (logSummary.getLevel() == Level.ERROR) {
                        return new Image("/icons/bullet_red.png", "");
                    } else {
                        return new Image("/icons/bullet_yellow.png", "");
                    }
                }));
        imageColumn.setKey("image");
        imageColumn.setClassNameGenerator(logSummary -> "centerSmall");
        imageColumn.setFlexGrow(0);
        imageColumn.setWidth("30px");

        // Add message column
        Grid.Column<LogSummary> messageColumn = alertGrid.addColumn(
                new ComponentRenderer<Component, LogSummary>(logSummary -> {
                    if (logSummary.getLevel() == null) {
                        return new Span("No Alerts");
                    } else {
                        String message = logSummary.getMessage();
                        // A blank message falls back to the throwable's message, then to an empty
                        // string, so abbreviate and the tooltip never see null.
                        if (StringUtils.isBlank(message)
                                && logSummary.getThrowable() != null) {
                            message = logSummary.getThrowable().getMessage();
                        }
                        if (message == null) {
                            message = "";
                        }

                        // Longer messages are cut to 90 characters ending in "...", so only 87 of
                        // the original characters are visible.
                        String abrvMessage = StringUtils.abbreviate(message, 90);

                        Component messageComponent = null;
                        
                        // The search runs on the full text. Only a batch id that appears whole
                        // within the displayed 90 characters becomes a link.
                        Matcher matcher = outgoingBatchPattern.matcher(message);
                        // A message of 120 characters gives 87 here. A batch match ending at 95 is
                        // then past the visible text and falls through to a plain Span.
                        int shownLength = abrvMessage.equals(message) ? message.length()
                                : abrvMessage.length() - 3;
                        
                        if (matcher.find() && matcher.end() <= shownLength) {
                            // If the message contains a batch id, return button with batch details link
                            
                            String nodeBatchId = matcher.group().substring(outgoingBatchPrefix.length());
                                    
                            // The link button shows the abbreviated text, and clicking it opens
                            // that batch's details.
                            messageComponent = UiUtils.createLinkButton(
                                        abrvMessage,
                                        new BatchDetailLink(controller, nodeBatchId));
                            
                        } else {
                            
                            messageComponent = new Span(abrvMessage);
                        }                 
                        
                        // The tooltip keeps the full, unabbreviated message.
                        messageComponent.getElement().setAttribute("title", message);
                        return messageComponent;
                    }
                }));
        messageColumn.setKey("message");
        messageColumn.setHeader("Message");
        messageColumn.setFlexGrow(1);

        // Add last ocurrence column
        Grid.Column<LogSummary> lastOccurrenceColumn = alertGrid.addColumn(
                logSummary -> {
                    if (logSummary.getLevel() == null) {
                        // Null leaves the placeholder's date cells blank.
                        return null;
                    } else {
                        return UiUtils.formatDateTime(new Date(logSummary.getMostRecentTime()));
                    }
                });
        lastOccurrenceColumn.setKey("lastOccurrence");
        lastOccurrenceColumn.setHeader("Last Occurrence");
        lastOccurrenceColumn.setFlexGrow(0);

        // Add first occurrence column
        Grid.Column<LogSummary> firstOccurrenceColumn = alertGrid.addColumn(
                logSummary -> {
                    if (logSummary.getLevel() == null) {
                        return null;
                    } else {
                        return UiUtils.formatDateTime(new Date(logSummary.getFirstOccurranceTime()));
                    }
                });
        firstOccurrenceColumn.setKey("firstOccurrence");
        firstOccurrenceColumn.setHeader("First Occurrence");
        firstOccurrenceColumn.setFlexGrow(0);

        // Add count column
        Grid.Column<LogSummary> countColumn = alertGrid.addColumn(
                logSummary -> {
                    if (logSummary.getLevel() == null) {
                        // The placeholder row shows a count of 0 instead of reading a count from
                        // an empty summary.
                        return 0;
                    } else {
                        return logSummary.getCount();
                    }                        
                });
        countColumn.setKey("summaryCount");
        countColumn.setHeader("Count");
        countColumn.setFlexGrow(0);

        // Runs after all five columns exist, so each one becomes resizable.
        for (Grid.Column<LogSummary> column : alertGrid.getColumns()) {
            column.setResizable(true);
        }

        summaryText = new Span();

        Button clearButton = new Button("Clear");
        clearButton.addClassName("small");
        clearButton.addClickListener(event -> {
            // Restarting the window at the click makes the header count minutes from the clear.
            // The summaries are then cleared for this engine, the controller refreshes alerts, and
            // stop() reloads the grid at once.
            lastRestartTime = System.currentTimeMillis();
            LogSummaryAppenderUtils.clearAllLogSummaries(controller.
                    getSymmetricEngine().getEngineName());
            controller.refreshAlerts();
            stop();
        });

        contentLayout.add(createInfoHeader("Alerts", summaryText, new Icon(
                VaadinIcon.BELL)), alertGrid, clearButton);
        // The grid takes the remaining height, while the button sits at the right end below it.
        contentLayout.expand(alertGrid);
        contentLayout.setHorizontalComponentAlignment(FlexComponent.Alignment.END, clearButton);
    }

    /**
     * Loading happens in stop(), which the Clear button also calls.
     */
    @Override
    public void start() {
    }

    @Override
    public void refresh(ISymmetricEngine engine) {
        // Only the list is rebuilt here; the grid shows the change after stop() passes the items
        // to it.
        alerts.clear();
        alerts.addAll(LogSummaryAppenderUtils.getLogSummaryErrors(engine.getEngineName()));
        alerts.addAll(LogSummaryAppenderUtils.getLogSummaryWarnings(engine.getEngineName()));
    }

    @Override
    public void stop() {
        ISymmetricEngine engine = controller.getSymmetricEngine();
        refresh(engine);
        // Uses LogSummary's natural ordering, which mixes the errors and warnings added by
        // refresh().
        Collections.sort(alerts);

        // Whole minutes since lastRestartTime, capped at the retention setting. With a restart 180
        // minutes ago and a retention of 60, the header says 60. With lastRestartTime still -1,
        // the elapsed time is very large and the cap applies.
        int minutes = (int) ((System.currentTimeMillis() - lastRestartTime) / 60000.0);
        if (minutes > engine.getParameterService().getInt("purge.log.summary.retention.minutes")) {
            minutes = engine.getParameterService().getInt("purge.log.summary.retention.minutes");
        }

        summaryText.setText("Showing alerts that have occurred in the past "
                + minutes + " minutes.");
        alertGrid.getDataProvider().refreshAll();

        alertGrid.setItems(alerts);
               
        // An empty list would leave a bare grid, so a single level-less summary stands in, and
        // every renderer turns it into "No Alerts".
        if (alerts.size() > 0) {
            alertGrid.setItems(alerts);
        } else {
            // Placeholder item, rendered as "No Alerts"
            LogSummary nullSum = new LogSummary();
            List<LogSummary> list = new ArrayList<>();
            list.add(nullSum);
            alertGrid.setItems(list);
        }
    }
}
