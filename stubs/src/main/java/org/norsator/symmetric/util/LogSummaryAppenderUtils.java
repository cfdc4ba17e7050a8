// Stand-in for the host engine's log helpers over Logback (Spring Boot's logging): logger levels, the log file,
// and the errors and warnings each engine logged, summed by message by an appender on the root logger.
package org.norsator.symmetric.util;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.norsator.util.LogSummary;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;
import org.slf4j.event.Level;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.classic.spi.ThrowableProxyUtil;
import ch.qos.logback.core.Appender;
import ch.qos.logback.core.AppenderBase;
import ch.qos.logback.core.FileAppender;

public final class LogSummaryAppenderUtils {

    private static final String APPENDER_NAME = "LOG_SUMMARY";

    /** Summaries by engine name ("" when the log line names none), then by level and message. */
    private static final Map<String, Map<String, LogSummary>> SUMMARIES = new ConcurrentHashMap<String, Map<String, LogSummary>>();

    private LogSummaryAppenderUtils() {
    }

    static class SummaryAppender extends AppenderBase<ILoggingEvent> {
        @Override
        protected void append(ILoggingEvent event) {
            ch.qos.logback.classic.Level level = event.getLevel();
            if (!level.isGreaterOrEqual(ch.qos.logback.classic.Level.WARN)) {
                return;
            }
            String engineName = event.getMDCPropertyMap().getOrDefault("engineName", "");
            Map<String, LogSummary> byMessage = SUMMARIES.computeIfAbsent(engineName,
                    k -> new ConcurrentHashMap<String, LogSummary>());
            String key = level + ":" + event.getFormattedMessage();
            LogSummary summary = byMessage.computeIfAbsent(key, k -> {
                LogSummary s = new LogSummary();
                s.setLevel(level.toInt() >= ch.qos.logback.classic.Level.ERROR_INT ? Level.ERROR : Level.WARN);
                s.setMessage(event.getFormattedMessage());
                s.setFirstOccurranceTime(event.getTimeStamp());
                return s;
            });
            synchronized (summary) {
                summary.setCount(summary.getCount() + 1);
                summary.setMostRecentTime(event.getTimeStamp());
                if (event.getThrowableProxy() != null) {
                    summary.setStackTrace(ThrowableProxyUtil.asString(event.getThrowableProxy()));
                }
            }
        }
    }

    private static Logger root() {
        Object factory = LoggerFactory.getILoggerFactory();
        if (!(factory instanceof LoggerContext)) {
            return null;
        }
        Logger root = ((LoggerContext) factory).getLogger(org.slf4j.Logger.ROOT_LOGGER_NAME);
        synchronized (LogSummaryAppenderUtils.class) {
            if (root.getAppender(APPENDER_NAME) == null) {
                SummaryAppender appender = new SummaryAppender();
                appender.setName(APPENDER_NAME);
                appender.setContext((LoggerContext) factory);
                appender.start();
                root.addAppender(appender);
            }
        }
        return root;
    }

    /** Puts the summary appender on the root logger; log lines after this are summed. */
    public static void initialize() {
        root();
    }

    private static List<LogSummary> summaries(String engineName, Level level) {
        root();
        List<LogSummary> list = new ArrayList<LogSummary>();
        for (String name : new String[] { engineName == null ? "" : engineName, "" }) {
            Map<String, LogSummary> map = SUMMARIES.get(name);
            if (map != null) {
                for (LogSummary summary : map.values()) {
                    if (summary.getLevel() == level && !list.contains(summary)) {
                        list.add(summary);
                    }
                }
            }
            if (name.isEmpty()) {
                break;
            }
        }
        list.sort(null);
        return list;
    }

    public static List<LogSummary> getLogSummaryErrors(String engineName) {
        return summaries(engineName, Level.ERROR);
    }

    public static List<LogSummary> getLogSummaryWarnings(String engineName) {
        return summaries(engineName, Level.WARN);
    }

    public static void clearAllLogSummaries(String engineName) {
        SUMMARIES.remove(engineName == null ? "" : engineName);
        SUMMARIES.remove("");
    }

    private static Level toSlf4j(ch.qos.logback.classic.Level level) {
        return level == null ? null : Level.valueOf(level.levelStr.equals("ALL") ? "TRACE"
                : level.levelStr.equals("OFF") ? "ERROR" : level.levelStr);
    }

    public static Level getRootLevel() {
        Logger root = root();
        return root == null ? Level.INFO : toSlf4j(root.getLevel());
    }

    /** The level set on the logger itself; null when it inherits one. */
    public static Level getLevel(String loggerName) {
        Logger root = root();
        return root == null ? null : toSlf4j(root.getLoggerContext().getLogger(loggerName).getLevel());
    }

    public static void setLevel(String loggerName, Level level) {
        Logger root = root();
        if (root != null) {
            root.getLoggerContext().getLogger(loggerName)
                    .setLevel(level == null ? null : ch.qos.logback.classic.Level.toLevel(level.name()));
        }
    }

    /** The file of the first file appender on the root logger, else logs/symmetric.log under the home folder. */
    public static File getLogFile() {
        Logger root = root();
        if (root != null) {
            for (Iterator<Appender<ILoggingEvent>> it = root.iteratorForAppenders(); it.hasNext();) {
                Appender<ILoggingEvent> appender = it.next();
                if (appender instanceof FileAppender) {
                    return new File(((FileAppender<ILoggingEvent>) appender).getFile());
                }
            }
        }
        return new File(PropertiesUtil.getHomeDir(), "logs" + File.separator + "symmetric.log");
    }

    /** True unless the logging configuration sets a layout pattern of its own. */
    public static boolean isDefaultLogLayoutPattern() {
        return System.getProperty("logging.pattern.console") == null && System.getProperty("logging.pattern.file") == null
                && MDC.getMDCAdapter() != null;
    }
}
