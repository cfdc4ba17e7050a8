/*
 * Shows the tail of the application log file in a scrollable panel and lets users with write
 * privilege change logger levels at runtime. init builds a toolbar and a scroller once. refresh
 * reads the file backwards, groups physical lines into log entries, colors ERROR and WARN entries,
 * highlights filter matches and writes the resulting HTML into a label. The background and
 * navigation callbacks rerun refresh only while the auto-refresh checkbox is checked, and a
 * browser-side scroll listener unchecks it when the user scrolls away from the bottom. Two inner
 * dialogs push levels through LogSummaryAppenderUtils, and the advanced one records its changes in
 * loggerLevelMap, which the panel holds.
 */
package com.norsator.symmetric.console.ui.screen.manage;

import com.norsator.symmetric.console.common.IBackgroundRefreshable;
import com.norsator.symmetric.console.model.ConsoleEvent;
import com.norsator.symmetric.console.ui.common.INoScroll;
import com.norsator.symmetric.console.ui.common.ITitled;
import com.norsator.symmetric.console.ui.common.IUIController;
import com.norsator.symmetric.console.ui.common.IView;
import com.norsator.symmetric.console.ui.common.Icons;
import com.norsator.symmetric.console.ui.common.UIVerticalLayout;
import com.norsator.symmetric.console.ui.common.UiUtils;
import com.norsator.symmetric.console.ui.common.ValidTextField;
import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.HasValue;
import com.vaadin.flow.component.Key;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.checkbox.Checkbox;
import com.vaadin.flow.component.combobox.ComboBox;
import com.vaadin.flow.component.combobox.ComboBoxBase;
import com.vaadin.flow.component.dialog.Dialog;
import com.vaadin.flow.component.formlayout.FormLayout;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.html.Anchor;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.icon.Icon;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.orderedlayout.FlexComponent;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.orderedlayout.Scroller;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.select.Select;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.data.provider.Query;
import com.vaadin.flow.data.renderer.ComponentRenderer;
import com.vaadin.flow.data.value.ValueChangeMode;
import com.vaadin.flow.dom.ElementAttachListener;
import com.vaadin.flow.function.SerializableFunction;
import com.vaadin.flow.function.SerializablePredicate;
import com.vaadin.flow.function.ValueProvider;
import com.vaadin.flow.server.streams.DownloadHandler;

import java.io.File;
import java.io.Serializable;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.io.input.ReversedLinesFileReader;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.commons.text.StringEscapeUtils;
import org.norsator.datasource.oracle.OracleLogMiner;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.util.LogSummaryAppenderUtils;
import org.norsator.vaadin.ui.common.CommonUiUtils;
import org.norsator.vaadin.ui.common.Label;
import org.slf4j.event.Level;

/**
 * The background data step returns null, so the UI step ignores its argument and rereads the file
 * itself.
 */
public class LoggingPanel extends UIVerticalLayout implements IView, ITitled, INoScroll, IBackgroundRefreshable<Object> {

    private static final long serialVersionUID = 1L;

    /**
     * Receives the HTML text that refresh builds. It is replaced as a whole on every refresh.
     */
    protected Label logView;

    protected Scroller logPanel;

    /**
     * Gates both onBackgroundUIRefresh and onRefresh. Its checked state can also be cleared in the
     * browser by the scroll script added in init.
     */
    protected Checkbox autoRefreshOn;

    /**
     * Number of lines to tail. The validator accepts blank, the localized "All" or an integer, and
     * refresh turns these into a line limit.
     */
    protected ValidTextField bufferSize;

    protected TextField filter;

    /**
     * Used to look up DEFAULT_LEVEL and, together with COM_NORSATOR, to choose which loaded
     * packages the advanced dialog offers.
     */
    protected static String ORG_NORSATOR = "org.norsator";

    protected static String COM_NORSATOR = "com.norsator";

    /**
     * Evaluated once, when the class loads. Each unchecked box in the simple dialog and each
     * removed row in the advanced dialog sets its logger back to this value, even if the
     * org.norsator level has changed since.
     */
    protected static Level DEFAULT_LEVEL = LogSummaryAppenderUtils.getLevel(ORG_NORSATOR);

    /**
     * Maps logger name to level text for levels set in the advanced dialog. It lives on the panel,
     * so rows persist when the dialog is closed and reopened. Its key set feeds that dialog's
     * grid.
     */
    protected Map<String, String> loggerLevelMap = new HashMap<>();

    public LoggingPanel(final IUIController controller) {
        super(controller, null, "Tail the SymmetricDS log file.  You can specify the number of lines to tail below.");
    }

    @Override
    public void init() {

        // logPanel is assigned only inside this block, so repeated init calls do not rebuild the
        // UI. If there is no log file, logPanel stays null and each later call checks again.
        if (logPanel == null) {
            setSizeFull();
            setSpacing(false);

            File logFile = LogSummaryAppenderUtils.getLogFile();

            // Without a log file no components are created. autoRefreshOn then stays null, which
            // the refresh callbacks check for.
            if (logFile != null) {
                // top panel
                HorizontalLayout topPanelLayout = new HorizontalLayout();
                topPanelLayout.setSpacing(true);
                Button refreshNow = UiUtils.createIconButton(Icons.REFRESH);
                // A manual refresh ignores the auto-refresh checkbox.
                refreshNow.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) event -> refresh(controller.getSymmetricEngine()));
                topPanelLayout.add(refreshNow);
                topPanelLayout.setVerticalComponentAlignment(FlexComponent.Alignment.END, refreshNow);
                bufferSize = new ValidTextField();
                bufferSize.setPlaceholder("Lines");
                // Accepts anything Integer.parseInt takes, including "-5" or "0". Values that
                // parse here are not always used as given: refresh applies its own isNumeric test.
                bufferSize.addValidator((SerializablePredicate<String> & Serializable) value -> {
                    value = StringUtils.trim(value);
                    if (StringUtils.isEmpty(value) || value.equalsIgnoreCase(controller.getMessage("All"))) {
                        return true;
                    } else {
                        try {
                            Integer.parseInt(value);
                            return true;
                        } catch (NumberFormatException ex) {
                            // do nothing
                        }
                    }
                    return false;
                }, controller.getMessage("Value must be an integer"));                
                bufferSize.setWidth("5em");
                // The default is set before the value listener is attached, so building the panel
                // does not trigger a refresh.
                bufferSize.setValue("1000");
                bufferSize.addValueChangeListener((HasValue.ValueChangeListener<HasValue.ValueChangeEvent<String>> & Serializable) event -> refresh(controller.getSymmetricEngine()));
                topPanelLayout.add(bufferSize);
                filter = new TextField();
                filter.setPlaceholder("Filter");
                filter.setPrefixComponent(new Icon(VaadinIcon.SEARCH));
                // LAZY mode with a 200 ms timeout fires one refresh after typing pauses, instead
                // of one per keystroke.
                filter.setValueChangeMode(ValueChangeMode.LAZY);
                filter.setValueChangeTimeout(200);
                filter.addValueChangeListener((HasValue.ValueChangeListener<HasValue.ValueChangeEvent<String>> & Serializable) event -> refresh(controller.getSymmetricEngine()));
                topPanelLayout.add(filter);
                topPanelLayout.setVerticalComponentAlignment(FlexComponent.Alignment.END, filter);
                Button logLevelsButton = new Button("Set Levels");
                logLevelsButton
                        .addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) event -> new LogLevelsDialog().open());
                // Without the privilege, the button stays visible but disabled, and a tooltip
                // names the user's role.
                if (controller.getConsoleUser().hasPrivilegeWrite("Logging Screen")) {
                    logLevelsButton.setEnabled(true);
                } else {
                    logLevelsButton.setEnabled(false);
                    logLevelsButton.getElement().setAttribute("title",
                            String.format("Your role '%s' does not have the privileges needed for this action.", controller.getConsoleUser().getRole()));
                }
                topPanelLayout.add(logLevelsButton);
                topPanelLayout.setVerticalComponentAlignment(FlexComponent.Alignment.END, logLevelsButton);
                autoRefreshOn = new Checkbox(controller.getMessage("Auto Refresh"));
                autoRefreshOn.setValue(true);
                // Only checking the box does something: it refreshes at once. Unchecking makes no
                // call, and later background ticks are skipped by the check in
                // onBackgroundUIRefresh.
                autoRefreshOn.addValueChangeListener((HasValue.ValueChangeListener<HasValue.ValueChangeEvent<Boolean>> & Serializable) event -> {
                    if (autoRefreshOn.getValue()) {
                        refresh(controller.getSymmetricEngine());
                        autoRefreshOn.setValue(true);
                    }
                });
                topPanelLayout.add(autoRefreshOn);
                topPanelLayout.setVerticalComponentAlignment(FlexComponent.Alignment.END, autoRefreshOn);
                // An expanding empty span pushes the download link to the right edge of the
                // toolbar.
                topPanelLayout.addAndExpand(new Span());
                Button downloadButton = UiUtils.createLinkButton("Download log file");
                // This click only records a console event. The file itself is delivered by the
                // anchor that wraps the button.
                downloadButton.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) event -> {
                    String nodeId = controller.getSymmetricEngine().getNodeId();
                    controller.getConsoleEventService().addEvent(new ConsoleEvent(controller.getConsoleUser().getUserId(), "Download Log", nodeId, nodeId, null, null));                    
                });
                // Serves the log file found at init time. The download attribute makes the browser
                // save the file instead of opening it.
                Anchor fileDownloader = new Anchor(DownloadHandler.forFile(logFile), null);
                fileDownloader.getElement().setAttribute("download", true);
                fileDownloader.add(downloadButton);
                topPanelLayout.add(fileDownloader);
                topPanelLayout.setVerticalComponentAlignment(FlexComponent.Alignment.END, fileDownloader);
                content.add(topPanelLayout);

                // log panel
                logPanel = new Scroller(Scroller.ScrollDirection.VERTICAL);
                logPanel.setClassName("thin-border");
                logPanel.setSizeFull();
                logView = new Label("");
                logView.setSizeUndefined();
                logPanel.setContent(logView);
                // Once attached, the browser clears the checkbox when the view is more than 1 px
                // from the bottom. For example, with scrollHeight 5000, clientHeight 400 and
                // scrollTop 4600 the gap is 0 and the box stays checked; with scrollTop 3000 the
                // gap is 1600 and it is unchecked.
                logPanel.getElement().addAttachListener((ElementAttachListener & Serializable) event -> {
                    UI.getCurrent().getPage().executeJs("$0.addEventListener('scroll', function() {"
                            +  "if (Math.abs($0.scrollHeight - $0.clientHeight - $0.scrollTop) > 1) {"
                            + "$1.removeAttribute('checked');"
                            + "$1.setAttribute('aria-checked', false);"
                            + "}});", logPanel.getElement(), autoRefreshOn.getElement());                    
                });
                // On attach, the scroller jumps to the bottom so the newest lines are in view.
                logPanel.getElement().addAttachListener((ElementAttachListener & Serializable) event -> {
                    UI.getCurrent().getPage().executeJs("$0.scrollTo(0, $0.scrollHeight);\n", logPanel.getElement());
                });
                content.add(new Span("Log Output"));
                // addAndExpand lets the log area take up all the height left below the toolbar and
                // caption.
                content.addAndExpand(logPanel);
            }
        }
    }

    /**
     * No data is gathered here. All file reading happens in onBackgroundUIRefresh through refresh.
     */
    public Object onBackgroundDataRefresh(ISymmetricEngine engine) {
        return null;
    }

    public void onBackgroundUIRefresh(Object data) {
        // The null check covers the case where init built nothing because there was no log file.
        if (autoRefreshOn != null && autoRefreshOn.getValue()) {
            refresh(controller.getSymmetricEngine());
        }
    }

    public void onUIError(Throwable ex) {
    }

    public String getTitleKey() {
        return "Logging";
    }

    /**
     * Reads from the end of the file toward the start and inserts each piece at the front of the
     * builder, so the output runs from oldest to newest. The limit on lines comes from bufferSize.
     */
    protected void refresh(ISymmetricEngine engine) {
        File logFile = LogSummaryAppenderUtils.getLogFile();
        if (logFile != null) {
            // try-with-resources closes the reader. Any failure while reading goes to the catch
            // below and leaves the previous text on screen.
            try (ReversedLinesFileReader reader = new ReversedLinesFileReader.Builder().setFile(logFile).setCharset(Charset.defaultCharset()).get()) {

                StringBuilder builder = new StringBuilder();
                String bufferSizeString = bufferSize.getValue().trim();
                // The limit is 1000 by default. "All" gives 1000 * 10 = 10000, "250" gives 250,
                // and blank, "-5" (not numeric to isNumeric) or a number past the int range keeps 1000.
                int lines = 1000;

                if (bufferSizeString.equalsIgnoreCase(controller.getMessage("All"))) {
                    lines = lines * 10;
                } else if (!StringUtils.isEmpty(bufferSizeString) && StringUtils.isNumeric(bufferSizeString)) {
                    lines = NumberUtils.toInt(bufferSizeString, lines);
                }

                // In the default-layout branch, counter goes up once per continuation line and
                // once per shown entry. An entry with a header and 3 continuation lines therefore
                // counts 4, and a filtered-out entry still counts its continuation lines. With
                // "0", the do-while still shows one entry.
                int counter = 0;

                // Entry grouping and coloring depend on lines that start with the default
                // timestamp and level. Any other layout falls back to plain lines.
                if (LogSummaryAppenderUtils.isDefaultLogLayoutPattern()) {

                    // Pattern.quote makes the filter text literal, so "a.b" matches only those
                    // three characters. The filter is tested against the escaped, marked-up entry
                    // text.
                    String filterValue = Pattern.quote(filter.getValue());

                    boolean isFiltering = !StringUtils.isBlank(filter.getValue());

                    // Group 1 is a timestamp like "dddd-dd-dd dd:dd:dd,ddd", group 2 is the level
                    // word and group 3 is the rest of the line. Lines that do not match are
                    // treated as continuations of the entry above them.
                    Pattern pattern = Pattern.compile("^(\\d\\d\\d\\d-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d,\\d\\d\\d) (\\w+) (.*)");
                    // matches() must cover the whole entry, and the lazy first group makes group 2
                    // the first occurrence. The single match then spans the entry, so replaceAll
                    // highlights only that first occurrence.
                    Pattern filterPattern = isFiltering ? Pattern.compile("(.*?)(" + filterValue + ")(.*)") : null;

                    // PRE opens a block for continuation lines under ERROR and WARN headers.
                    // PRE_INFO does the same for other levels, using the theme text color.
                    final String PRE = "<br/><pre style=\"margin:0px;display:inherit\">";
                    final String PRE_INFO = "<br/><pre style=\"margin:0px;display:inherit;color:var(--lumo-body-text-color)\">";
                    String line = null;

                    // Each pass of the outer loop assembles exactly one entry: its continuation
                    // lines first, then its header.
                    do {
                        // Lines are read newest first, so the continuation lines of an entry
                        // arrive before its header. Each one is inserted at the front of
                        // multiLine.
                        StringBuilder multiLine = new StringBuilder();
                        int multiLineCount = 0;
                        // Used as the highlight background when the entry is neither ERROR nor
                        // WARN.
                        String color = "#474747";
                        // escapeHtml3 returns null for null input, so the end of reading (the top
                        // of the file) ends this loop.
                        while ((line = StringEscapeUtils.escapeHtml3(reader.readLine())) != null) {

                            line = line.replaceAll("\t", "&nbsp; &nbsp &nbsp;");

                            Matcher matcher = pattern.matcher(line);

                            // The first continuation read is the physically last line, so it gets
                            // the closing tags; the ones read after it get a line break. For
                            // header H followed by C1 and C2, the reads give "C2</pre></font>" and
                            // then "C1<br/>C2</pre></font>".
                            if (matcher.matches() == false) {
                                line += (multiLineCount++ == 0 ? "</pre></font>" : "<br/>");
                                multiLine.insert(0, line);
                                counter++;
                            } else {
                                // Continuing that example, an ERROR header becomes "<font
                                // color='red'>H" plus PRE and is put in front, which yields one
                                // red entry. A single-line entry closes its font tag at once.
                                if (matcher.group(2).equals("ERROR")) {
                                    color = "red";
                                    line = matcher.replaceAll("<font color='" + color + "'>$1 $2 $3");
                                    line += (multiLineCount == 0 ? "</font>" : PRE);
                                } else if (matcher.group(2).equals("WARN")) {
                                    color = "#FF8000";
                                    line = matcher.replaceAll("<font color='" + color + "'>$1 $2 $3");
                                    line += (multiLineCount == 0 ? "</font>" : PRE);
                                } else {
                                    // Other levels are wrapped only when there are continuation
                                    // lines, because the closing tags added above need a matching
                                    // font and pre to open. A single-line INFO entry is left bare.
                                    if (multiLineCount > 0) {
                                        line = "<font>" + line + PRE_INFO;
                                    }
                                }
                                multiLine.insert(0, line);
                                line = multiLine.toString();
                                // The header completes the entry, and line now holds the whole
                                // assembled entry for the filter step.
                                break;
                            }
                        }
                        // A non-null line is a complete entry. A null line means reading reached
                        // the start of the file.
                        if (line != null) {
                            boolean showLine = true;
                            if (isFiltering) {
                                Matcher filterMatcher = filterPattern.matcher(line);
                                // The entry is shown only when the filter text occurs in it. The
                                // match is highlighted with the entry's color as background.
                                showLine = filterMatcher.matches();
                                if (showLine) {
                                    line = filterMatcher.replaceAll("$1<span style='color: white; background-color: " + color + "'>$2</span>$3");
                                }
                            }
                            if (showLine) {
                                // Inserted at the front so that earlier entries end up above later
                                // ones.
                                builder.insert(0, line + "<br/>");
                                counter++;
                            }
                        } else if (multiLine != null && multiLine.length() > 0) {
                            // handle the top of the file
                            builder.insert(0, multiLine + "<br/>");
                        }
                    } while (line != null && counter < lines);

                } else {
                    String line = null;
                    while (counter++ < lines && (line = StringEscapeUtils.escapeHtml3(reader.readLine())) != null) {

                        // replace tabs with non-breaking spaces
                        line = line.replaceAll("\t", "&nbsp; &nbsp &nbsp;");

                        builder.insert(0, line + "<br/>");
                    }

                }

                // The whole output is wrapped in one monospace span, so both branches render in
                // fixed width.
                builder.insert(0, "<span style=\"font-family:monospace\">");
                builder.append("</span>");
                logView.setText(builder.toString());
                // After each refresh the view jumps to the bottom. That leaves the gap the scroll
                // script measures at 0, so the script does not uncheck auto-refresh.
                UI.getCurrent().getPage().executeJs("$0.scrollTop = ($0.scrollHeight - $0.clientHeight);", logPanel.getElement());
            } catch (Exception e) {
                // Read failures are only logged. The panel keeps the text it showed before.
                log.error("Failed to read log file", e);
            }
        }
    }

    protected String escapeRegex(String value) {
        String[] specials = new String[] { ".", "*", "+", "?", "[", "]", ")", "^", "$", "{", "}" };
        for (String special : specials) {
            value = value.replaceAll("\\" + special, "\\\\" + special);
        }
        value = value.replaceAll("[(]", "[\\](");
        value = value.replaceAll("\\\\", "\\\\\\\\");
        return value;
    }        

    /**
     * Navigation refreshes follow the same auto-refresh gate and null check as background
     * refreshes.
     */
    public void onRefresh(Object... data) {
        if (autoRefreshOn != null && autoRefreshOn.getValue()) {
            refresh(controller.getSymmetricEngine());
        }
    }

    /**
     * Always returns true, so leaving the screen is never blocked.
     */
    public boolean onExit(Runnable exitClosure) {
        return true;
    }

    @Override
    public String getDocAnchor() {
        return "/doc/html/user-guide.html#_logging";
    }

    /**
     * Each checkbox stands for one or more logger names. Boxes start from the current levels, and
     * OK applies every box at once. Cancel or Advanced closes the dialog without changing
     * anything.
     */
    class LogLevelsDialog extends Dialog implements ComponentEventListener<ClickEvent<Button>> {

        private static final long serialVersionUID = 1L;

        private static final String LOG_IO = "org.norsator.symmetric.io";

        private static final String LOG_TRANSPORT = "org.norsator.symmetric.transport";

        private static final String LOG_DATALOADER = "org.norsator.symmetric.io.data.writer.DefaultDatabaseWriter";

        private static final String LOG_SQL = "org.norsator.db.sql";

        private static final String LOG_HTTP = "org.norsator.symmetric.transport.http.HttpTransportManager";
        
        private static final String LOG_HTTP2 = "org.norsator.symmetric.transport.http.Http2Connection";

        /**
         * A JDK class that logs through java.util.logging, which is why OK also sets its level
         * there.
         */
        private static final String LOG_HTTP_HEADER = "sun.net.www.protocol.http.HttpURLConnection";

        private static final String LOG_TRANSFORM = "org.norsator.symmetric.io.data.writer.TransformWriter";

        private static final String LOG_MAIL = "org.norsator.symmetric.service.impl.MailService";

        private static final String LOG_DATAEXTRACTOR = "org.norsator.symmetric.service.impl.DataExtractorService";

        private static final String LOG_DATAEXTRACTOR2 = "org.norsator.symmetric.extract.SelectFromTableSource";

        /**
         * Taken from the class itself rather than from a string literal.
         */
        private static final String LOG_LOGMINER = OracleLogMiner.class.getName();

        private static final String LOG_TRANMINER = "com.norsator.symmetric.log.TransactionMiner";

        private static final String LOG_LOGMINERSERVICE = "com.norsator.symmetric.console.service.impl.LogMinerService";

        private static final String LOG_MSTRANMINER = "com.norsator.symmetric.log.MsSqlTransactionMiner";
        
        private static final String LOG_POSTGRESMINER = "com.norsator.symmetric.log.PostgresTransactionMiner";

        private static final String LOG_POSTGRESMINER2 = "com.norsator.symmetric.log.PostgresDefaultOutputParser";
        
        private static final String LOG_SNOWFLAKEMINER = "com.norsator.symmetric.log.SnowflakeTransactionMiner";
        
        private static final String LOG_TIME_BASED = "com.norsator.symmetric.log.TimeBasedMiner";

        private static final String LOG_CONFLICTS = "org.norsator.symmetric.io.data.writer.AbstractDatabaseWriterConflictResolver";

        private static final String LOG_CONFLICTS2 = "org.norsator.symmetric.io.data.writer.DefaultDatabaseWriterConflictResolver";

        private static final String LOG_PUSH = "org.norsator.symmetric.web.PushUriHandler";

        private static final String LOG_PUSH_SERVICE = "org.norsator.symmetric.service.impl.PushService";

        private static final String LOG_PULL = "org.norsator.symmetric.web.PullUriHandler";

        private static final String LOG_PULL_SERVICE = "org.norsator.symmetric.service.impl.PullService";

        private static final String LOG_FILE_SYNC = "org.norsator.symmetric.service.impl.FileSyncService";

        private static final String LOG_FILE_SYNC_TRACK = "org.norsator.symmetric.file.FileTriggerTracker";

        private static final String LOG_FILE_SYNC_TRACK_FAST = "org.norsator.symmetric.file.FileTriggerFileModifiedListener";

        private static final String LOG_FILE_SYNC_AZURE = "com.norsator.symmetric.file.AzureFileTracker";

        /**
         * These boxes are read only in onComponentEvent, after the user presses OK.
         */
        protected Checkbox syncBox;

        protected Checkbox loaderBox;

        protected Checkbox extractorBox;

        protected Checkbox sqlBox;

        protected Checkbox httpBox;

        protected Checkbox ackBox;

        protected Checkbox transformBox;

        protected Checkbox mailBox;

        protected Checkbox logMiner;

        protected Checkbox conflicts;

        protected Checkbox push;

        protected Checkbox pull;

        protected Checkbox fileSync;

        public LogLevelsDialog() {
            setModal(true);
            setResizable(true);
            setWidth("640px");

            VerticalLayout content = new VerticalLayout();
            content.setSizeFull();
            content.setPadding(false);
            add(content);
            setHeaderTitle("Set Logging Levels");

            VerticalLayout innerContent = new VerticalLayout();
            innerContent.setMargin(false);
            innerContent.setSpacing(true);
            innerContent.setClassName("dialog-content");
            content.addAndExpand(innerContent);

            innerContent.add(new Span("Enable or disable debug level logging:"));
            FormLayout layout = new FormLayout();
            layout.setClassName("dialog-content");
            innerContent.add(layout);
            innerContent.expand(layout);

            // A box's initial state comes from the first logger of its group only. For example,
            // syncBox reflects LOG_IO, although OK also sets LOG_TRANSPORT.
            layout.add(syncBox = new Checkbox("Protocol CSV data sync", isEnabled(LOG_IO)));
            layout.add(loaderBox = new Checkbox("Data load SQL statements", isEnabled(LOG_DATALOADER)));
            layout.add(extractorBox = new Checkbox("Data extractor and initial load SQL", isEnabled(LOG_DATAEXTRACTOR)));
            layout.add(sqlBox = new Checkbox("All SQL statements", isEnabled(LOG_SQL)));
            layout.add(httpBox = new Checkbox("HTTP headers", isEnabled(LOG_HTTP_HEADER)));
            layout.add(ackBox = new Checkbox("HTTP requests", isEnabled(LOG_HTTP)));
            layout.add(transformBox = new Checkbox("Transform", isEnabled(LOG_TRANSFORM)));
            layout.add(mailBox = new Checkbox("Email notifications", isEnabled(LOG_MAIL)));
            layout.add(logMiner = new Checkbox("Log mining", isEnabled(LOG_LOGMINER)));
            layout.add(conflicts = new Checkbox("Conflicts", isEnabled(LOG_CONFLICTS)));
            layout.add(push = new Checkbox("Push requests", isEnabled(LOG_PUSH)));
            layout.add(pull = new Checkbox("Pull requests", isEnabled(LOG_PULL)));
            layout.add(fileSync = new Checkbox("File sync", isEnabled(LOG_FILE_SYNC)));

            // Switching to the advanced dialog closes this one without applying the boxes.
            Button advancedButton = new Button("Advanced...");
            advancedButton.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) event -> {
                close();
                new LogLevelsAdvancedDialog().open();
            });
            content.add(advancedButton);

            Button cancelButton = new Button(controller.getMessage("Cancel"));
            cancelButton.addClickShortcut(Key.ESCAPE);
            cancelButton.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) event -> close());
            Button okayButton = UiUtils.createPrimaryButton(controller.getMessage("OK"));
            // The dialog itself is the OK listener, and onComponentEvent applies the levels.
            okayButton.addClickListener(this);
            getFooter().add(cancelButton, okayButton);
        }

        /**
         * A level set on the logger itself decides. If none is set, the root level is used.
         * Examples: root DEBUG with the logger unset gives true; root DEBUG with the logger at
         * INFO gives false.
         */
        protected boolean isEnabled(String name) {
            boolean enabled = LogSummaryAppenderUtils.getRootLevel().equals(Level.DEBUG);
            Level level = LogSummaryAppenderUtils.getLevel(name);
            if (level != null) {
                enabled = level.equals(Level.DEBUG);
            }
            return enabled;
        }

        @Override
        public void onComponentEvent(ClickEvent<Button> event) {
            // Unchecked boxes set DEFAULT_LEVEL instead of clearing the level. After OK, every
            // listed logger therefore has an explicit level, and any DEBUG or TRACE set for it in
            // the advanced dialog is overwritten.
            LogSummaryAppenderUtils.setLevel(LOG_IO, syncBox.getValue() ? Level.DEBUG : DEFAULT_LEVEL);
            LogSummaryAppenderUtils.setLevel(LOG_TRANSPORT, syncBox.getValue() ? Level.DEBUG : DEFAULT_LEVEL);
            LogSummaryAppenderUtils.setLevel(LOG_DATALOADER, loaderBox.getValue() ? Level.DEBUG : DEFAULT_LEVEL);
            LogSummaryAppenderUtils.setLevel(LOG_DATAEXTRACTOR, extractorBox.getValue() ? Level.DEBUG : DEFAULT_LEVEL);
            LogSummaryAppenderUtils.setLevel(LOG_DATAEXTRACTOR2, extractorBox.getValue() ? Level.DEBUG : DEFAULT_LEVEL);
            LogSummaryAppenderUtils.setLevel(LOG_SQL, sqlBox.getValue() ? Level.DEBUG : DEFAULT_LEVEL);
            LogSummaryAppenderUtils.setLevel(LOG_HTTP_HEADER, httpBox.getValue() ? Level.DEBUG : DEFAULT_LEVEL);
            // The JDK logger is also set directly: ALL when checked, WARNING otherwise.
            java.util.logging.Logger.getLogger(LOG_HTTP_HEADER).setLevel(httpBox.getValue() ? java.util.logging.Level.ALL : java.util.logging.Level.WARNING);
            LogSummaryAppenderUtils.setLevel(LOG_HTTP, ackBox.getValue() ? Level.DEBUG : DEFAULT_LEVEL);
            LogSummaryAppenderUtils.setLevel(LOG_HTTP2, ackBox.getValue() ? Level.DEBUG : DEFAULT_LEVEL);
            LogSummaryAppenderUtils.setLevel(LOG_TRANSFORM, transformBox.getValue() ? Level.DEBUG : DEFAULT_LEVEL);
            LogSummaryAppenderUtils.setLevel(LOG_MAIL, mailBox.getValue() ? Level.DEBUG : DEFAULT_LEVEL);
            LogSummaryAppenderUtils.setLevel(LOG_LOGMINER, logMiner.getValue() ? Level.DEBUG : DEFAULT_LEVEL);
            LogSummaryAppenderUtils.setLevel(LOG_TRANMINER, logMiner.getValue() ? Level.DEBUG : DEFAULT_LEVEL);
            LogSummaryAppenderUtils.setLevel(LOG_MSTRANMINER, logMiner.getValue() ? Level.DEBUG : DEFAULT_LEVEL);
            LogSummaryAppenderUtils.setLevel(LOG_POSTGRESMINER, logMiner.getValue() ? Level.DEBUG : DEFAULT_LEVEL);
            LogSummaryAppenderUtils.setLevel(LOG_POSTGRESMINER2, logMiner.getValue() ? Level.DEBUG : DEFAULT_LEVEL);
            LogSummaryAppenderUtils.setLevel(LOG_LOGMINERSERVICE, logMiner.getValue() ? Level.DEBUG : DEFAULT_LEVEL);
            LogSummaryAppenderUtils.setLevel(LOG_SNOWFLAKEMINER, logMiner.getValue() ? Level.DEBUG : DEFAULT_LEVEL);
            LogSummaryAppenderUtils.setLevel(LOG_TIME_BASED, logMiner.getValue() ? Level.DEBUG : DEFAULT_LEVEL);
            LogSummaryAppenderUtils.setLevel(LOG_CONFLICTS, conflicts.getValue() ? Level.DEBUG : DEFAULT_LEVEL);
            LogSummaryAppenderUtils.setLevel(LOG_CONFLICTS2, conflicts.getValue() ? Level.DEBUG : DEFAULT_LEVEL);
            LogSummaryAppenderUtils.setLevel(LOG_PUSH, push.getValue() ? Level.DEBUG : DEFAULT_LEVEL);
            LogSummaryAppenderUtils.setLevel(LOG_PUSH_SERVICE, push.getValue() ? Level.DEBUG : DEFAULT_LEVEL);
            LogSummaryAppenderUtils.setLevel(LOG_PULL, pull.getValue() ? Level.DEBUG : DEFAULT_LEVEL);
            LogSummaryAppenderUtils.setLevel(LOG_PULL_SERVICE, pull.getValue() ? Level.DEBUG : DEFAULT_LEVEL);
            LogSummaryAppenderUtils.setLevel(LOG_FILE_SYNC, fileSync.getValue() ? Level.DEBUG : DEFAULT_LEVEL);
            LogSummaryAppenderUtils.setLevel(LOG_FILE_SYNC_TRACK, fileSync.getValue() ? Level.DEBUG : DEFAULT_LEVEL);
            LogSummaryAppenderUtils.setLevel(LOG_FILE_SYNC_TRACK_FAST, fileSync.getValue() ? Level.DEBUG : DEFAULT_LEVEL);
            LogSummaryAppenderUtils.setLevel(LOG_FILE_SYNC_AZURE, fileSync.getValue() ? Level.DEBUG : DEFAULT_LEVEL);

            // Closes only after all levels are applied.
            close();
        }
    }

    /**
     * Sets any level on any logger name and lists those changes in a grid backed by
     * loggerLevelMap. Set applies at once, and Close only hides the dialog.
     */
    class LogLevelsAdvancedDialog extends Dialog implements ComponentEventListener<ClickEvent<Button>> {

        private static final long serialVersionUID = 1L;

        protected ComboBox<String> loggerBox;

        protected Select<Level> levelSelect;

        protected Grid<String> grid;

        public LogLevelsAdvancedDialog() {
            setModal(true);
            setResizable(true);
            setHeight("600px");
            setWidth("1000px");

            VerticalLayout content = new VerticalLayout();
            content.setSizeFull();
            content.setPadding(false);
            add(content);
            setHeaderTitle("Advanced Set Logging Levels");

            VerticalLayout innerContent = new VerticalLayout();
            innerContent.setMargin(false);
            innerContent.setSpacing(true);
            innerContent.setClassName("dialog-content");
            content.addAndExpand(innerContent);

            innerContent.add(new Span("Specify the class or package name and a logging level:"));
            HorizontalLayout layout = new HorizontalLayout();
            layout.setSpacing(true);
            layout.setMargin(false);
            innerContent.add(layout);

            loggerBox = new ComboBox<>();
            // A typed name that is not among the items is added to a full fetch of the current
            // items, sorted and selected, so it can be chosen with Set.
            loggerBox.addCustomValueSetListener((ComponentEventListener<ComboBoxBase.CustomValueSetEvent<ComboBox<String>>> & Serializable) event -> {
                List<String> items = (List<String>) loggerBox.getDataProvider().fetch(new Query()).collect(Collectors.toList());
                items.add(event.getDetail());
                Collections.sort(items);
                loggerBox.setItems((ComboBox.ItemFilter<String> & Serializable) (item, filter) -> !CommonUiUtils.isFilteredOut(item, filter), items);
                loggerBox.setValue(event.getDetail());
            });
            layout.addAndExpand(loggerBox);
            // org.norsator is always offered. Loaded packages under either prefix are added, so
            // the list depends on which classes have been loaded so far.
            ArrayList<String> names = new ArrayList<>();
            names.add(ORG_NORSATOR);
            for (Package p : Package.getPackages()) {
                if (p.getName().startsWith(ORG_NORSATOR) || p.getName().startsWith(COM_NORSATOR)) {
                    String name = p.getName();
                    names.add(name);
                }
            }
            Collections.sort(names);
            // Items are filtered through CommonUiUtils.isFilteredOut as the user types.
            loggerBox.setItems((ComboBox.ItemFilter<String> & Serializable) (item, filter) -> !CommonUiUtils.isFilteredOut(item, filter), names);
            levelSelect = new Select<>();
            levelSelect.setWidth("8em");
            // Empty selection is not allowed and DEBUG is the default, so Set always has a level.
            levelSelect.setEmptySelectionAllowed(false);
            List<Level> levelList = new ArrayList<>();
            levelList.add(Level.ERROR);
            levelList.add(Level.WARN);
            levelList.add(Level.INFO);
            levelList.add(Level.DEBUG);
            levelList.add(Level.TRACE);
            levelSelect.setItems(levelList);
            levelSelect.setValue(Level.DEBUG);
            layout.add(levelSelect);
            Button setButton = UiUtils.createPrimaryButton(controller.getMessage("Set"));
            setButton.addClickListener(this);
            layout.add(setButton);

            grid = new Grid<>();
            grid.addColumn((ValueProvider<String, String> & Serializable) logger -> {
                return logger;
            }).setHeader("Logger Name");
            // The level text comes from loggerLevelMap, which stores level.toString() at the time
            // the level was set.
            grid.addColumn((ValueProvider<String,String> & Serializable)logger -> {
                return loggerLevelMap.get(logger);
            }).setHeader("Level");
            grid.addColumn(new ComponentRenderer<>((SerializableFunction<String, Component> & Serializable) logger -> {
                // Remove sets the logger to DEFAULT_LEVEL, not to the level it had before, then
                // drops the row and rebinds the grid.
                Button removeButton = UiUtils.createLinkButton("Remove", (ComponentEventListener<ClickEvent<Button>> & Serializable) event -> {
                    log.info("Setting log level to " + DEFAULT_LEVEL + " for " + logger);
                    LogSummaryAppenderUtils.setLevel(logger, DEFAULT_LEVEL);
                    loggerLevelMap.remove(logger);
                    grid.setItems(loggerLevelMap.keySet());
                });
                return removeButton;
            })).setHeader("");
            for (Grid.Column<String> column : grid.getColumns()) {
                column.setResizable(true);
            }
            grid.setHeight("113px");
            grid.setWidthFull();

            // Rows from earlier sessions appear because the map belongs to the panel. The row
            // order follows HashMap key order.
            grid.setItems(loggerLevelMap.keySet());
            innerContent.add(grid);
            innerContent.expand(grid);

            Button closeButton = new Button(controller.getMessage("Close"));
            closeButton.addClickShortcut(Key.ESCAPE);
            closeButton.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) event -> close());
            getFooter().add(closeButton);
        }

        @Override
        public void onComponentEvent(ClickEvent<Button> event) {
            // Nothing happens until a logger name is chosen. The level goes to the logging system
            // first, then into the map, and the grid is rebound so the row shows the new level.
            if (loggerBox.getValue() != null) {
                String loggerName = loggerBox.getValue();
                Level level = levelSelect.getValue();
                loggerLevelMap.remove(loggerName);
                log.info("Setting log level to " + level + " for " + loggerName);
                LogSummaryAppenderUtils.setLevel(loggerName, level);
                loggerLevelMap.put(loggerName, level.toString());
                grid.setItems(loggerLevelMap.keySet());
            }
        }
    }
}
