/*
 * Starts an engine on an in-memory H2 database with every background job off, then saves a
 * warning-level disk monitor and a "log" notification through the monitor service. It runs the
 * Monitor job once by hand. A logback ListAppender on the NotificationTypeLog logger collects what
 * is written. The test expects exactly one WARN line naming the monitor, the node and the
 * threshold, and expects the stored event to be flagged as notified.
 */
package com.norsator.symmetric.notification;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.norsator.symmetric.ClientSymmetricEngine;
import org.norsator.symmetric.ISymmetricEngine;
import org.slf4j.LoggerFactory;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;

import com.norsator.symmetric.console.model.Monitor;
import com.norsator.symmetric.console.model.Notification;
import com.norsator.symmetric.console.service.IMonitorService;

/**
 * A monitor event the engine's Monitor job raises is written to the log by the "log" notification saved for it.
 */
class NotificationTypeLogOnEngineTest {

    @Test
    void raisedMonitorEventIsWrittenToTheLog() {
        Properties properties = new Properties();
        properties.setProperty("engine.name", "notification-log");
        properties.setProperty("db.driver", "org.h2.Driver");
        // DB_CLOSE_DELAY=-1 keeps the in-memory database alive after its last connection closes,
        // for as long as the JVM runs.
        properties.setProperty("db.url", "jdbc:h2:mem:notification-log;DB_CLOSE_DELAY=-1");
        properties.setProperty("db.user", "sa");
        properties.setProperty("db.password", "");
        properties.setProperty("group.id", "corp");
        properties.setProperty("external.id", "000");
        properties.setProperty("sync.url", "http://localhost:31415/sync/notification-log");
        properties.setProperty("registration.url", "http://localhost:31415/sync/notification-log");
        // With no job started, the Monitor job runs only when the test invokes it below.
        for (String job : Arrays.asList("route", "push", "pull", "purge", "heartbeat", "monitor", "watchdog", "stat.flush")) {
            properties.setProperty("start." + job + ".job", "false");
        }
        ISymmetricEngine engine = new ClientSymmetricEngine(properties, false);
        engine.start();
        // The appender is attached after engine.start(), so it only counts lines logged during the
        // test body; the single-line check relies on that.
        ListAppender<ILoggingEvent> appender = new ListAppender<ILoggingEvent>();
        appender.start();
        Logger logger = (Logger) LoggerFactory.getLogger(NotificationTypeLog.class);
        logger.addAppender(appender);
        try {
            IMonitorService monitors = engine.getExtensionService().getExtensionPoint(IMonitorService.class);
            monitors.saveMonitor(Monitor.createSystemMonitor("disk-used", "ALL", "disk", 0L, 0, 1, Monitor.SEVERITY_WARNING, 0, false, false));
            Notification notification = new Notification();
            notification.setNotificationId("to-log");
            notification.setType("log");
            notification.setSeverityLevel(Monitor.SEVERITY_INFO);
            notification.setExpression(new Notification.LogExpression());
            monitors.saveNotification(notification);

            // invoke(true) must return true. The event it raises carries SEVERITY_WARNING and must
            // reach a notification saved with SEVERITY_INFO.
            assertTrue(engine.getJobManager().getJob("Monitor").invoke(true));
            assertEquals(1, appender.list.size());
            ILoggingEvent line = appender.list.get(0);
            // The event's warning severity shows up as the logback level WARN.
            assertEquals("WARN", line.getLevel().toString());
            // The value between "reached" and ", threshold" depends on the machine's disk, so only
            // the fixed start and end of the message are checked.
            assertTrue(line.getFormattedMessage().startsWith("Monitor disk-used on node 000 reached "),
                    line.getFormattedMessage());
            assertTrue(line.getFormattedMessage().endsWith(", threshold 0"), line.getFormattedMessage());
            // The job marks the stored event as notified once the notification has handled it.
            assertTrue(monitors.getMonitorEventsByMonitorId("disk-used").get(0).isNotified());
        } finally {
            // The logback logger outlives this test, so the appender is removed to stop it
            // collecting lines for other tests.
            logger.detachAppender(appender);
            engine.stop();
        }
    }
}
