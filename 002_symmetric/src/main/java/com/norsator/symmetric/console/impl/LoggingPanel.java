/*
 * Tails the log file that LogSummaryAppenderUtils reports, shows it in the console as colored
 * HTML, and lets users change logger levels while the program runs. The constructor builds the
 * toolbar and scroller only when a log file exists. The refresh button, line count and filter
 * changes, and turning auto refresh on all end in refreshLogOutput, as do the onRefresh and
 * onBackgroundUIRefresh callbacks while auto refresh is checked; it rereads the file from its end
 * each time. Set Levels opens LogLevelsDialog, which switches DEBUG on or off for fixed groups of
 * loggers, and its Advanced button opens LogLevelsAdvancedDialog for any level on any named
 * logger. Switched-off loggers fall back to baseLogLevel, and advanced choices are kept in the
 * panel's overriddenLevels map so they are listed again when that dialog is reopened.
 */
package com.norsator.symmetric.console.impl;

import com.norsator.symmetric.console.model.ConsoleEvent;
import com.norsator.symmetric.console.service.impl.LogMinerService;
import com.norsator.symmetric.console.ui.common.AbstractScreen;
import com.norsator.symmetric.console.ui.common.ButtonIcon;
import com.norsator.symmetric.console.ui.common.ConsoleController;
import com.norsator.symmetric.console.ui.common.Refreshable;
import com.norsator.symmetric.console.ui.common.Refreshable2;
import com.norsator.symmetric.console.ui.common.ScreenPanel;
import com.norsator.symmetric.console.ui.common.UiUtils;
import com.norsator.symmetric.console.ui.common.ValidatedTextField;
import com.vaadin.flow.component.AbstractField;
import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.Key;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.checkbox.Checkbox;
import com.vaadin.flow.component.combobox.ComboBox;
import com.vaadin.flow.component.combobox.GeneratedVaadinComboBox;
import com.vaadin.flow.component.dialog.Dialog;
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
import com.vaadin.flow.dom.ElementAttachEvent;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.io.input.ReversedLinesFileReader;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.text.StringEscapeUtils;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.util.LogSummaryAppenderUtils;
import org.norsator.vaadin.ui.common.Label;
import org.slf4j.event.Level;

/**
 * Component fields stay null when no log file exists at construction, which is why the refresh
 * callbacks test autoRefreshCheckbox for null before reading it.
 */
public class LoggingPanel extends AbstractScreen
    implements RefreshListener<Object>, Refreshable, ScreenPanel, Refreshable2 {

    private static final long serialVersionUID = 1L;
    /**
     * Its text is replaced wholesale on each refresh with the HTML built by refreshLogOutput,
     * never appended to.
     */
    protected Label logOutput;
    /**
     * Scrolled to the bottom after each refresh, and watched in the browser for scrolling away
     * from the bottom.
     */
    protected Scroller logScroller;
    protected Checkbox autoRefreshCheckbox;
    /**
     * Holds a line count or the localized All message, and is read again on every refresh.
     */
    protected ValidatedTextField lineCountField;
    /**
     * Its text is quoted and matched against each assembled log entry, and only when the log uses
     * the default layout.
     */
    protected TextField filterField;
    /**
     * Root logger name offered first in the advanced dialog and the logger whose level becomes
     * baseLogLevel.
     */
    protected static String norsatorPackage = "org.norsator";
    /**
     * Second prefix used only to pick which loaded packages the advanced dialog lists.
     */
    protected static String legacyPackage = "com.norsator";
    /**
     * Captured once when the class loads, so later changes to the org.norsator level do not move
     * it. Every unchecked box in LogLevelsDialog and every Remove in the advanced dialog resets
     * its logger to this value.
     */
    protected static Level baseLogLevel = LogSummaryAppenderUtils.getLevel(norsatorPackage);
    /**
     * Logger name to level string, filled only by the advanced dialog. It belongs to the panel, so
     * entries outlive each dialog instance and feed its grid.
     */
    protected Map<String, String> overriddenLevels = new HashMap<>();

    public LoggingPanel(ConsoleController controller) {
        super(controller, null, "Tail the SymmetricDS log file.  You can specify the number of lines to tail below.");
        setSizeFull();
        setSpacing(false);
        // Without a log file the panel stays empty: no toolbar, fields or scroller are built, and
        // refreshLogOutput returns at once when it finds no file.
        File logFile = LogSummaryAppenderUtils.getLogFile();
        if (logFile != null) {
            HorizontalLayout topPanelLayout = new HorizontalLayout();
            topPanelLayout.setSpacing(true);

            //This is the button for refreshing
            Button refreshNow = UiUtils.createIconButton(ButtonIcon.REFRESH);
            // Refreshes whether or not auto refresh is checked.
            refreshNow.addClickListener(event -> onRefreshClick(controller, event));
            topPanelLayout.add(refreshNow);
            topPanelLayout.setVerticalComponentAlignment(FlexComponent.Alignment.END, refreshNow);

            //This is the number of lines field
            lineCountField = new ValidatedTextField();
            lineCountField.setPlaceholder("Lines");
            // Passes blank input, the All message in any case, or anything Integer.parseInt
            // accepts, such as -5. refreshLogOutput still uses 1000 for any value that is not all
            // digits.
            lineCountField.addValidator(s -> isValidLineCount(controller, s),
                controller.getMessage("Value must be an integer"));
            lineCountField.setWidth("5em");
            // The default is set before the value listener is added, so it fires no refresh while
            // filterField and the scroller are not yet built.
            lineCountField.setValue("1000");
            lineCountField.addValueChangeListener(event -> onLineCountChanged(controller, event));
            topPanelLayout.add(lineCountField);

            //Filter
            filterField = new TextField();
            filterField.setPlaceholder("Filter");
            filterField.setPrefixComponent(new Icon(VaadinIcon.SEARCH));
            // LAZY mode with the 200 ms timeout below refreshes once typing pauses, not on every
            // keystroke, since each refresh rereads the file.
            filterField.setValueChangeMode(ValueChangeMode.LAZY);
            filterField.setValueChangeTimeout(200);
            filterField.addValueChangeListener(event -> onFilterChanged(controller, event));
            topPanelLayout.add(filterField);
            topPanelLayout.setVerticalComponentAlignment(FlexComponent.Alignment.END, filterField);

            //The button for setting log levels
            Button logLevelsButton = new Button("Set Levels");
            logLevelsButton.addClickListener(event -> onSetLevelsClick(event));
            // Only users with write privilege on the Logging Screen can open the level dialogs.
            // Others see a disabled button whose tooltip names their role.
            if (controller.getConsoleUser().hasPrivilegeWrite("Logging Screen")) {
                logLevelsButton.setEnabled(true);
            } else {
                logLevelsButton.setEnabled(false);
                logLevelsButton.getElement().setAttribute("title", String
                    .format("Your role '%s' does not have the privileges needed for this action.",
                        controller.getConsoleUser().getRole()));
            }
            topPanelLayout.add(logLevelsButton);
            topPanelLayout.setVerticalComponentAlignment(FlexComponent.Alignment.END, logLevelsButton);

            //The checkbox for auto-refresh
            autoRefreshCheckbox = new Checkbox(controller.getMessage("Auto Refresh"));
            // Set before its listener is added, so starting checked triggers no refresh during
            // construction.
            autoRefreshCheckbox.setValue(true);
            autoRefreshCheckbox
                .addValueChangeListener(event -> onAutoRefreshChanged(controller, event));
            topPanelLayout.add(autoRefreshCheckbox);
            topPanelLayout.setVerticalComponentAlignment(FlexComponent.Alignment.END, autoRefreshCheckbox);

            //The space filler
            topPanelLayout.addAndExpand(new Span());

            //The button for downloading the log file
            Button downloadButton = UiUtils.createLinkButton("Download log file");
            // The enclosing anchor performs the download. This listener only records a Download
            // Log console event.
            downloadButton.addClickListener(event -> onDownloadLogClick(controller, event));
            Anchor fileDownloader = new Anchor(UiUtils.createResource(logFile), null);
            // The HTML download attribute makes the browser save the file instead of navigating to
            // it.
            fileDownloader.getElement().setAttribute("download", true);
            fileDownloader.add(downloadButton);
            topPanelLayout.add(fileDownloader);
            topPanelLayout.setVerticalComponentAlignment(FlexComponent.Alignment.END, fileDownloader);

            //This is the label to show the log file
            content.add(topPanelLayout);
            logScroller = new Scroller(Scroller.ScrollDirection.VERTICAL);
            logScroller.setClassName("thin-border");
            logScroller.setSizeFull();
            logOutput = new Label("");
            logOutput.setSizeUndefined();
            logScroller.setContent(logOutput);
            // The scroll watcher script needs the element in the page, so it runs on attach and
            // not in the constructor. It runs again on every attach.
            logScroller.getElement().addAttachListener(this::onLogOutputAttach);
            content.add(new Span("Log Output"));
            // The scroller takes the remaining height below the toolbar and caption.
            content.addAndExpand(logScroller);
        }
    }

    @Override
    public Object onBackgroundDataRefresh(ISymmetricEngine engine) {
        // No background data is gathered. The UI refresh rereads the file itself.
        return null;
    }

    @Override
    public void onBackgroundUIRefresh(Object backgroundData) {
        // Background refreshes only reread the file while auto refresh is checked, and never when
        // the toolbar was not built.
        if (autoRefreshCheckbox != null && autoRefreshCheckbox.getValue() == true) {
            refreshLogOutput(controller.getSymmetricEngine());
        }
    }

    @Override
    public void onUIError(Throwable ex) {
    }

    @Override
    public String getTitleKey() {
        return "Logging";
    }

    /**
     * Rebuilds the whole display from scratch. It reads the file backwards from its last line,
     * puts each accepted entry in front of the previous ones so the result ends up oldest first,
     * wraps it in a monospace span and scrolls to the bottom. The engine argument is not read
     * here. Any exception, such as a NumberFormatException from a digit string too large for an
     * int, is logged and leaves the previous output in place.
     */
    protected void refreshLogOutput(ISymmetricEngine engine) {
        File logFile = LogSummaryAppenderUtils.getLogFile();
        if (logFile != null) {
            try {
                StringBuilder builder = new StringBuilder();
                String bufferSizeString = lineCountField.getValue().trim();
                int lines = 1000;
                // The All message raises the cap to 10000 lines, not the whole file. Blank or
                // non-digit text such as -5 or abc keeps the default 1000.
                if (bufferSizeString.equalsIgnoreCase(controller.getMessage("All"))) {
                    lines *= 10;
                } else if (!StringUtils.isEmpty(bufferSizeString) && StringUtils
                    .isNumeric(bufferSizeString)) {
                    // isNumeric accepts only digits, so a value reaching parseInt is non-negative.
                    // A value above Integer.MAX_VALUE throws here.
                    lines = Integer.parseInt(bufferSizeString);
                }
                // Lines come back last line first, which is why every piece below is inserted at
                // index 0.
                ReversedLinesFileReader reader = new ReversedLinesFileReader(logFile,
                    Charset.defaultCharset());
                
                int counter = 0;
                // Entry parsing, coloring and filtering need the default log layout. Otherwise the
                // plain branch below shows raw lines and ignores the filter.
                if (LogSummaryAppenderUtils.isDefaultLogLayoutPattern()) {
                    // Quoting makes characters such as . or * in the filter match literally.
                    String filterValue = Pattern.quote(filterField.getValue());
                    boolean isFiltering = !StringUtils.isBlank(filterField.getValue());
                    // Matches a header line: group 1 is the date, time and milliseconds, group 2
                    // the level word, group 3 the rest. Lines that fail are continuation lines of
                    // the entry above them in the file.
                    Pattern pattern = Pattern
                        .compile("^(\\d\\d\\d\\d-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d,\\d\\d\\d) (\\w+) (.*)");
                    // The lazy first group and greedy last group let matches() span the whole
                    // entry while only the first occurrence is highlighted. For example, filter ab
                    // on xabyab gives groups x, ab and yab.
                    Pattern filter = isFiltering ? 
                    		Pattern.compile("(.*?)(" + filterValue + ")(.*)") : null;
						
					// Opens a preformatted block after a header so the continuation lines that
					// follow keep their layout. The </pre></font> appended to the entry's last
					// line closes it.
					String PRE = "<br/><pre style=\"margin:0px;display:inherit\">";
					
                    try {
                         String line = null;
                         do {                	
                         	/*
                         	 *  Builder needed to accommodate multi-line log messages
                         	 */
                         	StringBuilder multiLine = new StringBuilder();
                         	int multiLineCount = 0;
                         	
                         	// Default text color. When the entry is neither ERROR nor WARN, it is
                         	// also the highlight background for filter matches.
                         	String color = "#474747";
                         	while ((line = reader.readLine()) != null) {
                         		// Escaping comes before matching, so both the header pattern and
                         		// the filter see entities such as &lt; instead of raw characters.
                         		line = StringEscapeUtils.escapeHtml3(line);
                         		line = line.replaceAll("\t", "&nbsp; &nbsp &nbsp;");
                         		
                         		Matcher matcher = pattern.matcher(line);                         		
                         		// Reading backwards, the first continuation line met is the last
                         		// line of the message. It gets the closing tags, and earlier ones
                         		// get line breaks.
                         		if (!matcher.matches()) {
                         			/* 
                         			 * Add to multiline buffer with line break or close tag
                         			 */
                         			line += multiLineCount++ == 0 ? 
                         					"</pre></font>" : "<br/>";
                         			multiLine.insert(0, line);
                         			// Continuation lines count toward the limit even if the filter
                         			// later hides their entry.
                         			counter++;
                         		} else {
                         			// ERROR and WARN headers open a colored font tag. With no
                         			// continuation lines the tag closes at once; otherwise PRE
                         			// follows, so the message body keeps the color until its
                         			// closing tags.
                         			if (matcher.group(2).equals("ERROR")) {
                         				color = "red";
                         				// The whole line is emitted again from its three groups,
                         				// now preceded by the opening tag.
                         				line = matcher.replaceAll("<font color='" + color + "'>$1 $2 $3");
                         				line += multiLineCount == 0 ? "</font>" : PRE;
                         			} else if (matcher.group(2).equals("WARN")) {
                         				color = "#FF8000";
                         				line = matcher.replaceAll("<font color='" + color + "'>$1 $2 $3");
                         				line += multiLineCount == 0 ? "</font>" : PRE;
                         			} else if (multiLineCount > 0) {
                         				// Other headers with continuation lines get a plain font
                         				// tag so the </font> on the last continuation line has a
                         				// partner. Single-line entries of other levels are left
                         				// without tags.
                         				line = "<font>" + line + PRE;
                         			}
                         			multiLine.insert(0, line);
                         			// line now holds the complete entry. Being non-null also tells
                         			// the code after the loop that a header was found.
                         			line = multiLine.toString();
                         			break;
                         		}                    		
                         	}
                    		
                         	// line is null only when the start of the file was reached before a
                         	// header.
                         	if (line != null) {
                         		boolean showLine = !isFiltering;                            	
                         		if (isFiltering) {
                         			// The filter runs against the assembled HTML of the entry,
                         			// tags included, not against the raw text.
                         			Matcher matcher = filter.matcher(line);
                         			showLine = matcher.matches();
                         			if (showLine) {
                         				line = matcher.replaceAll("$1<span style='color: white; background-color: " + 
                                              color + "'>$2</span>$3");                         					
                         			}
                         		} 
                         		if (showLine) {
                         			// A shown header adds one to counter on top of its
                         			// continuation lines.
                         			builder.insert(0, line + "<br/>");
                         			counter++;
                         		}
                         	} else if (multiLine != null && multiLine.length() > 0) {
                         		// Continuation lines at the very top of the file have no header,
                         		// so they are shown without filtering.
                         		builder.insert(0, multiLine + "<br/>");
                         	}     	 
                        } while (line != null && counter < lines);
                       
                    } finally {
                        if (reader != null) {
                            reader.close();
                        }
                    }                	
                } else {
                    try {
                        String line = null;
                        // counter++ runs before readLine, so exactly lines lines are read unless
                        // the file is shorter.
                        while (counter++ < lines && (line = reader.readLine()) != null) {
                            line = StringEscapeUtils.escapeHtml3(line);
                            line = line.replaceAll("\t", "&nbsp; &nbsp &nbsp;");
                            builder.insert(0, line + "<br/>");
                        }
                    } finally {
                        reader.close();
                    }
                }
                
                // Both branches share this monospace wrapper.
                builder.insert(0, "<span style=\"font-family:monospace\">");
                builder.append("</span>");
                logOutput.setText(builder.toString());
                // Keeps the newest lines in view. The scroll watcher treats this bottom position
                // as following the log.
                UI.getCurrent().getPage()
                    .executeJs("$0.scrollTop = $0.scrollHeight;", logScroller.getElement());
            } catch (Exception e) {
                log.error("Failed to read log file", e);
            }
        }
    }
    
    /**
     * Builds a backslash-escaped form of value in three passes over the string.
     */
    protected String escapeRegex(String value) {
    	String[] specials = {".", "*", "+", "?", "[", "]", 
    			")", "^", "$", "{", "}"};
    	for (String special : specials) {
    		// Each pattern matches one literal character, and its replacement puts a single
    		// backslash before it, so a.b becomes a\.b after this loop. The last pass then doubles
    		// every backslash, including these.
    		value = value.replaceAll("\\" + special, "\\\\" + special);
    	}
   	
    	/*
    	 * Special case for the open parenthesis
    	 */
		value = value.replaceAll("[(]", "[\\](");
    	
		/*
		 * Double every backslash
    	 */
    	value = value.replaceAll("\\\\", "\\\\\\\\");
		
    	return value;
	}

    @Override
    public void onRefresh(Object... params) {
        // Same gate as the background refresh: nothing happens while auto refresh is unchecked or
        // the toolbar was not built.
        if (autoRefreshCheckbox != null && autoRefreshCheckbox.getValue() == true) {
            refreshLogOutput(controller.getSymmetricEngine());
        }
    }

    @Override
    public boolean onExit(Runnable exitClosure) {
        // Nothing needs saving, so leaving the screen is never blocked.
        return true;
    }

    @Override
    public String getDocAnchor() {
        return "/doc/html/user-guide.html#_logging";
    }

    /**
     * Adds a browser scroll listener that clears the auto refresh checkbox's checked and
     * aria-checked attributes whenever scrollHeight minus scrollTop differs from clientHeight.
     * Those are equal only at the bottom, so scrolling up to older lines unticks the box in the
     * page.
     */
    private void onLogOutputAttach(ElementAttachEvent event) {
        UI.getCurrent().getPage().executeJs("$0.addEventListener('scroll', function() {" +
                "if ($0.scrollHeight - $0.scrollTop != $0.clientHeight) {" +
                "$1.removeAttribute('checked');" +
                "$1.setAttribute('aria-checked', false);" +
                "}" +
                "});", logScroller.getElement(), autoRefreshCheckbox.getElement());
    }

    /**
     * Records which user downloaded the log. The node id is passed in both node positions and the
     * last two arguments are null.
     */
    private static void onDownloadLogClick(ConsoleController controller, ClickEvent event) {
        String nodeId = controller.getSymmetricEngine().getNodeId();
        controller.getConsoleEventService()
            .addEvent(new ConsoleEvent(controller.getConsoleUser().getUserId(), "Download Log",
                nodeId, nodeId, null, null));
    }

    private void onAutoRefreshChanged(ConsoleController controller,
        AbstractField.ComponentValueChangeEvent<Checkbox, Boolean> event) {
        // Refreshes at once only when turned on. Turning it off leaves the current output as it
        // is.
        if (autoRefreshCheckbox.getValue() == true) {
            refreshLogOutput(controller.getSymmetricEngine());
        }
    }

    private void onSetLevelsClick(ClickEvent event) {
        // A new dialog is built on every click, so its checkboxes reread the current logger
        // levels.
        new LogLevelsDialog().open();
    }

    private void onFilterChanged(ConsoleController controller,
        AbstractField.ComponentValueChangeEvent event) {
        refreshLogOutput(controller.getSymmetricEngine());
    }

    private void onLineCountChanged(ConsoleController controller,
        AbstractField.ComponentValueChangeEvent event) {
        // refreshLogOutput reads the field itself, so text that is not all digits still triggers a
        // refresh, which then uses 1000 lines.
        refreshLogOutput(controller.getSymmetricEngine());
    }

    /**
     * Trims first. Blank and the All message pass without parsing; anything else must parse as an
     * int, so 12 and -5 pass while 1e3 fails.
     */
    private static boolean isValidLineCount(ConsoleController controller, String value) {
        value = StringUtils.trim(value);
        if (!StringUtils.isEmpty(value) && !value.equalsIgnoreCase(controller.getMessage("All"))) {
            try {
                Integer.parseInt(value);
                return true;
            } catch (NumberFormatException ex) {
                return false;
            }
        }
        return true;
    }

    private void onRefreshClick(ConsoleController controller, ClickEvent event) {
        refreshLogOutput(controller.getSymmetricEngine());
    }

    /**
     * Shows one checkbox per logger group, each ticked from the current level of the group's first
     * logger. OK writes DEBUG or baseLogLevel to every logger of every group, then closes.
     */
    class LogLevelsDialog extends Dialog implements ComponentEventListener<ClickEvent<Button>> {
        private static final long serialVersionUID = 1L;
        private static final String symmetricIoLogger = "org.norsator.symmetric.io";
        private static final String transportLogger = "org.norsator.symmetric.transport";
        private static final String dataWriterLogger = "org.norsator.symmetric.io.data.writer.DefaultDatabaseWriter";
        private static final String sqlLogger = "org.norsator.db.sql";
        private static final String httpTransportLogger = "org.norsator.symmetric.transport.http.HttpTransportManager";
        private static final String http2ConnectionLogger = "org.norsator.symmetric.transport.http.Http2Connection";
        private static final String httpUrlConnectionLogger = "sun.net.www.protocol.http.HttpURLConnection";
        private static final String transformWriterLogger = "org.norsator.symmetric.io.data.writer.TransformWriter";
        private static final String mailServiceLogger = "org.norsator.symmetric.service.impl.MailService";
        private static final String dataExtractorLogger = "org.norsator.symmetric.service.impl.DataExtractorService";
        private static final String selectFromTableLogger ="org.norsator.symmetric.extract.SelectFromTableSource";
        /**
         * These six names come from classes, unlike the string constants, and all are switched
         * together by the Log mining checkbox.
         */
        private final String logMinerAgentLogger = OracleLogMiner.class.getName();
        private final String logMinerConfigLogger = GenericLogMiner.class.getName();
        private final String logMinerServiceLogger = LogMinerService.class.getName();
        private final String logMinerParserLogger = MssqlChangeTableMiner.class.getName();
        private final String logMinerReaderLogger = PostgresLogMiner.class.getName();
        private final String logMinerWriterLogger = TestDecodingParser.class.getName();
        private static final String conflictResolverLogger = "org.norsator.symmetric.io.data.writer.AbstractDatabaseWriterConflictResolver";
        private static final String defaultConflictResolverLogger = "org.norsator.symmetric.io.data.writer.DefaultDatabaseWriterConflictResolver";
        private static final String pushHandlerLogger = "org.norsator.symmetric.web.PushUriHandler";
        private static final String pullHandlerLogger = "org.norsator.symmetric.web.PullUriHandler";
        
        protected Checkbox csvSyncCheckbox;
        protected Checkbox loadSqlCheckbox;
        protected Checkbox extractSqlCheckbox;
        protected Checkbox allSqlCheckbox;
        protected Checkbox httpHeadersCheckbox;
        protected Checkbox httpRequestsCheckbox;
        protected Checkbox transformCheckbox;
        protected Checkbox mailCheckbox;
        protected Checkbox logMiningCheckbox;
        protected Checkbox conflictsCheckbox;
        protected Checkbox pushCheckbox;
        protected Checkbox pullCheckbox;

        /**
         * Each checkbox reflects only one logger. For example, Log mining reads
         * logMinerAgentLogger though OK sets six loggers.
         */
        public LogLevelsDialog() {
            setModal(true);
            setResizable(true);
            setWidth("640px");
            VerticalLayout content = new VerticalLayout();
            content.setSizeFull();
            content.setPadding(false);
            add(content);
            Label header = new Label("Set Logging Levels<hr>");
            header.setWidthFull();
            header.getStyle().set("margin", null);
            content.add(header);
            VerticalLayout innerContent = new VerticalLayout();
            innerContent.setMargin(false);
            innerContent.setSpacing(true);
            innerContent.setClassName("dialog-content");
            content.addAndExpand(innerContent);
            innerContent.add(new Span("Enable or disable debug level logging:"));
            VerticalLayout layout = new VerticalLayout();
            layout.setSpacing(true);
            layout.setClassName("dialog-content");
            innerContent.add(layout);
            innerContent.expand(layout);
            // The CSV sync box is read from the io logger but also switches the transport logger.
            // The extractor, HTTP request and conflict boxes likewise drive two loggers each.
            layout.add(csvSyncCheckbox = new Checkbox("Protocol CSV data sync", isDebugEnabled(symmetricIoLogger)));
            layout.add(loadSqlCheckbox = new Checkbox("Data load SQL statements", isDebugEnabled(dataWriterLogger)));
            layout.add(extractSqlCheckbox = new Checkbox("Data extractor and initial load SQL", isDebugEnabled(dataExtractorLogger)));
            layout.add(allSqlCheckbox = new Checkbox("All SQL statements", isDebugEnabled(sqlLogger)));
            layout.add(httpHeadersCheckbox = new Checkbox("HTTP headers", isDebugEnabled(httpUrlConnectionLogger)));
            layout.add(httpRequestsCheckbox = new Checkbox("HTTP requests", isDebugEnabled(httpTransportLogger)));
            layout.add(transformCheckbox = new Checkbox("Transform", isDebugEnabled(transformWriterLogger)));
            layout.add(mailCheckbox = new Checkbox("Email notifications", isDebugEnabled(mailServiceLogger)));
            layout.add(logMiningCheckbox = new Checkbox("Log mining", isDebugEnabled(logMinerAgentLogger)));
            layout.add(conflictsCheckbox = new Checkbox("Conflicts", isDebugEnabled(conflictResolverLogger)));
            layout.add(pushCheckbox = new Checkbox("Push requests", isDebugEnabled(pushHandlerLogger)));
            layout.add(pullCheckbox = new Checkbox("Pull request", isDebugEnabled(pullHandlerLogger)));
            Button advancedButton = new Button("Advanced...");
            advancedButton.addClickListener(event -> onAdvancedClick(event));
            layout.add(advancedButton);
            Span spacer = new Span();
            layout.add(spacer);
            layout.expand(spacer);
            HorizontalLayout buttonLayout = new HorizontalLayout();
            buttonLayout.setSpacing(true);
            buttonLayout.removeAll();
            // The expanding empty span pushes Cancel and OK to the right edge.
            buttonLayout.addAndExpand(new Span());
            Button cancelButton = new Button(controller.getMessage("Cancel"));
            cancelButton.addClickShortcut(Key.ESCAPE);
            cancelButton.addClickListener(event -> onCancelClick(event));
            buttonLayout.add(cancelButton);
            Button okayButton = UiUtils.createPrimaryButton(controller.getMessage("OK"));
            // OK reaches applyLevels through this class's onComponentEvent.
            okayButton.addClickListener(this);
            buttonLayout.add(okayButton);
            innerContent.add(buttonLayout);
        }

        /**
         * Without a level of its own, a logger counts as enabled when the root level is DEBUG. An
         * explicit level decides otherwise, so TRACE reads as not enabled, and root DEBUG with a
         * logger at INFO gives false.
         */
        protected boolean isDebugEnabled(String name) {
            boolean enabled = LogSummaryAppenderUtils.getRootLevel().equals(Level.DEBUG);
            Level level = LogSummaryAppenderUtils.getLevel(name);
            if (level != null) {
            	enabled = level.equals(Level.DEBUG);
            }
            return enabled;
        }

        /**
         * Writes every group, not only changed boxes. An unchecked box resets its loggers to
         * baseLogLevel even if they were set another way, for instance in the advanced dialog, and
         * overriddenLevels is not updated.
         */
        public void applyLevels(ClickEvent<Button> event) {
            LogSummaryAppenderUtils.setLevel(symmetricIoLogger,
                csvSyncCheckbox.getValue() ? Level.DEBUG : baseLogLevel);
            LogSummaryAppenderUtils.setLevel(transportLogger,
                csvSyncCheckbox.getValue() ? Level.DEBUG : baseLogLevel);
            LogSummaryAppenderUtils.setLevel(dataWriterLogger,
                loadSqlCheckbox.getValue() ? Level.DEBUG : baseLogLevel);
            LogSummaryAppenderUtils.setLevel(dataExtractorLogger,
                extractSqlCheckbox.getValue() ? Level.DEBUG : baseLogLevel);
            LogSummaryAppenderUtils.setLevel(selectFromTableLogger,
                    extractSqlCheckbox.getValue() ? Level.DEBUG : baseLogLevel);
            LogSummaryAppenderUtils.setLevel(sqlLogger, allSqlCheckbox.getValue() ? Level.DEBUG : baseLogLevel);
            LogSummaryAppenderUtils.setLevel(httpUrlConnectionLogger,
                httpHeadersCheckbox.getValue() ? Level.DEBUG : baseLogLevel);
            // Also sets the java.util.logging logger of the same name: ALL when checked, WARNING
            // when not, regardless of baseLogLevel.
            Logger.getLogger(httpUrlConnectionLogger)
                .setLevel(httpHeadersCheckbox.getValue() ? java.util.logging.Level.ALL : java.util.logging.Level.WARNING);
            LogSummaryAppenderUtils.setLevel(httpTransportLogger,
                httpRequestsCheckbox.getValue() ? Level.DEBUG : baseLogLevel);
            LogSummaryAppenderUtils.setLevel(http2ConnectionLogger,
                httpRequestsCheckbox.getValue() ? Level.DEBUG : baseLogLevel);
            LogSummaryAppenderUtils.setLevel(transformWriterLogger,
                transformCheckbox.getValue() ? Level.DEBUG : baseLogLevel);
            LogSummaryAppenderUtils.setLevel(mailServiceLogger,
                mailCheckbox.getValue() ? Level.DEBUG : baseLogLevel);
            LogSummaryAppenderUtils.setLevel(logMinerAgentLogger,
                    logMiningCheckbox.getValue() ? Level.DEBUG : baseLogLevel);
            LogSummaryAppenderUtils.setLevel(logMinerConfigLogger,
                    logMiningCheckbox.getValue() ? Level.DEBUG : baseLogLevel);
            LogSummaryAppenderUtils.setLevel(logMinerParserLogger,
                    logMiningCheckbox.getValue() ? Level.DEBUG : baseLogLevel);
            LogSummaryAppenderUtils.setLevel(logMinerReaderLogger,
                    logMiningCheckbox.getValue() ? Level.DEBUG : baseLogLevel);
            LogSummaryAppenderUtils.setLevel(logMinerWriterLogger,
                    logMiningCheckbox.getValue() ? Level.DEBUG : baseLogLevel);
            LogSummaryAppenderUtils.setLevel(logMinerServiceLogger,
                    logMiningCheckbox.getValue() ? Level.DEBUG : baseLogLevel);
            LogSummaryAppenderUtils.setLevel(conflictResolverLogger,
                conflictsCheckbox.getValue() ? Level.DEBUG : baseLogLevel);
            LogSummaryAppenderUtils.setLevel(defaultConflictResolverLogger,
                conflictsCheckbox.getValue() ? Level.DEBUG : baseLogLevel);
            LogSummaryAppenderUtils.setLevel(pushHandlerLogger,
                pushCheckbox.getValue() ? Level.DEBUG : baseLogLevel);
            LogSummaryAppenderUtils.setLevel(pullHandlerLogger,
                pullCheckbox.getValue() ? Level.DEBUG : baseLogLevel);
            // Closes only after all levels are written. An exception from setLevel leaves the
            // dialog open.
            close();
        }

        @Override
        public void onComponentEvent(ClickEvent<Button> event) {
            applyLevels(event);
        }

        private void onCancelClick(ClickEvent event) {
            close();
        }

        private void onAdvancedClick(ClickEvent event) {
            // Closes without applying the checkboxes before opening the advanced dialog.
            close();
            new LogLevelsAdvancedDialog().open();
        }
    }

    /**
     * Sets any level on any logger name and lists the names it has set, read from the panel's
     * overriddenLevels, with a Remove link on each row.
     */
    class LogLevelsAdvancedDialog extends Dialog
        implements ComponentEventListener<ClickEvent<Button>> {
        private static final long serialVersionUID = 1L;
        protected ComboBox<String> loggerField;
        protected Select<Level> levelField;
        protected Grid<String> loggerGrid;

        public LogLevelsAdvancedDialog() {
            setModal(true);
            setResizable(true);
            setHeight("600px");
            setWidth("1000px");
            VerticalLayout content = new VerticalLayout();
            content.setSizeFull();
            content.setPadding(false);
            add(content);
            Label header = new Label("Advanced Set Logging Levels<hr>");
            header.setWidthFull();
            header.getStyle().set("margin", null);
            content.add(header);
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
            loggerField = new ComboBox<>();
            // Lets a user add a logger name that is not in the list by typing it.
            loggerField.addCustomValueSetListener(event -> onCustomValueSet(event));
            layout.addAndExpand(loggerField);
            ArrayList<String> names = new ArrayList<>();
            // The root name is offered even when no package with that exact name is loaded.
            names.add(norsatorPackage);
            // Lists only packages already loaded under either prefix, plus the org.norsator root,
            // so names from classes not yet loaded must be typed in.
            for (Package p : Package.getPackages()) {
                if (p.getName().startsWith(norsatorPackage) ||
                    p.getName().startsWith(legacyPackage)) {
                    String name = p.getName();
                    names.add(name);
                    // Reads the package path from the system class loader and treats each line of
                    // the stream as one entry name. When the stream is null, only the package name
                    // is listed.
                    InputStream stream = ClassLoader.getSystemClassLoader()
                        .getResourceAsStream(name.replaceAll("[.]", "/"));
                    if (stream != null) {
                        try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream))) {
                            // Names containing $ belong to nested or anonymous classes and are
                            // skipped. .class is stripped to form the full class name.
                            List<String> classList = reader.lines().filter(line -> 
                                line.endsWith(".class") && !line.contains("$"))
                                .collect(Collectors.toList());
                            for (String className : classList) {
                                className = name + "." + className.replace(".class", "");
                                names.add(className);
                            }
                        } catch (IOException e) {
                            // On failure the package name stays in the list without its classes.
                            log.error("Failed to list classes for package " + name, e);
                        }
                    }
                }
            }
            Collections.sort(names);
            loggerField.setItems(names);
            levelField = new Select<>();
            levelField.setWidth("8em");
            // A level is always selected, since empty selection is disabled and DEBUG is
            // preselected, so applyLevel does not meet a null level from here.
            levelField.setEmptySelectionAllowed(false);
            List<Level> levelList = new ArrayList<Level>();
            levelList.add(Level.ERROR);
            levelList.add(Level.WARN);
            levelList.add(Level.INFO);
            levelList.add(Level.DEBUG);
            levelList.add(Level.TRACE);
            levelField.setItems(levelList);
            levelField.setValue(Level.DEBUG);
            layout.add(levelField);
            Button setButton = UiUtils.createPrimaryButton(controller.getMessage("Set"));
            setButton.addClickListener(this);
            layout.add(setButton);
            loggerGrid = new Grid<>();
            loggerGrid.addColumn(logger -> getLoggerName(logger)).setHeader("Logger Name");
            loggerGrid.addColumn(logger -> getLoggerLevel(logger)).setHeader("Level");
            loggerGrid.addColumn(new ComponentRenderer<>(logger -> {
                Button removeButton = UiUtils.createLinkButton("Remove",
                    adv -> onRemoveLogger(logger, adv));
                return removeButton;
            })).setHeader("");
            for (Grid.Column<String> column : loggerGrid.getColumns()) {
                column.setResizable(true);
            }
            loggerGrid.setHeight("113px");
            loggerGrid.setWidthFull();
            // keySet is a view of the map. setItems is called again after each change so the grid
            // shows the new keys.
            loggerGrid.setItems(overriddenLevels.keySet());
            innerContent.add(loggerGrid);
            innerContent.expand(loggerGrid);
            HorizontalLayout buttonLayout = new HorizontalLayout();
            buttonLayout.setSpacing(true);
            buttonLayout.removeAll();
            buttonLayout.addAndExpand(new Span());
            Button closeButton = new Button(controller.getMessage("Close"));
            // Escape closes the dialog. Levels already set stay in effect.
            closeButton.addClickShortcut(Key.ESCAPE);
            closeButton.addClickListener(event -> onCloseClick(event));
            buttonLayout.add(closeButton);
            innerContent.add(buttonLayout);
        }

        /**
         * Does nothing until a logger name is chosen. The entry is removed before setLevel and put
         * back after it, so if setLevel throws, the name is no longer listed.
         */
        public void applyLevel(ClickEvent<Button> event) {
            if (!(loggerField.getValue() == null)) {
                String loggerName = loggerField.getValue();
                Level level = levelField.getValue();
                overriddenLevels.remove(loggerName);
                log.info("Setting log level to " + level + " for " + loggerName);
                LogSummaryAppenderUtils.setLevel(loggerName, level);
                // Stores the level's string form, such as DEBUG, which the Level column shows.
                overriddenLevels.put(loggerName, level.toString());
                loggerGrid.setItems(overriddenLevels.keySet());
            }
        }

        /**
         * Fetches all current items, appends the typed name, sorts and resets the list, so the
         * name can be picked from then on for as long as this dialog instance lives.
         */
        private void onCustomValueSet(GeneratedVaadinComboBox.CustomValueSetEvent event) {
            List<String> items = loggerField.getDataProvider().fetch(new Query<>())
                .collect(Collectors.toList());
            items.add(event.getDetail());
            Collections.sort(items);
            loggerField.setItems(items);
        }

        private Object getLoggerName(String logger) {
            return logger;
        }

        /**
         * Returns null for a name not in the map, though the grid only lists names that are keys.
         */
        private Object getLoggerLevel(String logger) {
            return overriddenLevels.get(logger);
        }

        /**
         * Resets the logger to baseLogLevel, not to whatever level it had before it was first set
         * here.
         */
        private void onRemoveLogger(String logger, ClickEvent event) {
            log.info("Setting log level to " + baseLogLevel + " for " + logger);
            LogSummaryAppenderUtils.setLevel(logger, baseLogLevel);
            overriddenLevels.remove(logger);
            loggerGrid.setItems(overriddenLevels.keySet());
        }

        private void onCloseClick(ClickEvent event) {
            close();
        }

        @Override
        public void onComponentEvent(ClickEvent<Button> event) {
            // Set button clicks arrive here because the dialog registered itself as the button's
            // listener.
            applyLevel(event);
        }
    }
}
