/*
 * Runs one Monitor job cycle on an H2 engine whose mail goes to a GreenMail server on a free port,
 * then checks what arrived. A disk monitor with threshold 0 raises an event, and an email
 * notification at info severity with two addresses sends it out. Two messages are expected, one
 * per address, each with the node id in the subject and a body naming the monitor. The finally
 * block stops the engine before the mail server, even when an assertion fails.
 */
package com.norsator.symmetric.notification;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.norsator.symmetric.ClientSymmetricEngine;
import org.norsator.symmetric.ISymmetricEngine;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.norsator.symmetric.console.model.Monitor;
import com.norsator.symmetric.console.model.Notification;
import com.norsator.symmetric.console.service.IMonitorService;

import jakarta.mail.internet.MimeMessage;

/**
 * A monitor event the engine's Monitor job raises is mailed to the addresses of the "email" notification saved for
 * it, through the mail server of the engine's smtp parameters.
 */
class NotificationTypeEmailOnEngineTest {

    @Test
    void raisedMonitorEventIsMailedToTheNotificationsAddresses() throws Exception {
        // A dynamic port keeps the test off a fixed SMTP port.
        GreenMail mail = new GreenMail(ServerSetupTest.SMTP.dynamicPort());
        mail.start();
        Properties properties = new Properties();
        properties.setProperty("engine.name", "notification-email");
        properties.setProperty("db.url", "jdbc:h2:mem:notification-email;DB_CLOSE_DELAY=-1");
        properties.setProperty("group.id", "corp");
        properties.setProperty("external.id", "000");
        // Sends the engine's mail to the port GreenMail picked.
        properties.setProperty("smtp.port", String.valueOf(mail.getSmtp().getPort()));
        properties.setProperty("smtp.from", "engine@example.org");
        // The Monitor job is off, so only the invoke below checks monitors and sends mail.
        properties.setProperty("start.monitor.job", "false");
        ISymmetricEngine engine = new ClientSymmetricEngine(properties, false);
        engine.start();
        try {
            IMonitorService monitors = engine.getExtensionService().getExtensionPoint(IMonitorService.class);
            // Threshold 0 at warning severity, so the first check raises an event.
            monitors.saveMonitor(Monitor.createSystemMonitor("disk-used", "ALL", "disk", 0L, 0, 1, Monitor.SEVERITY_WARNING, 0, false, false));
            Notification notification = new Notification();
            notification.setNotificationId("to-mail");
            notification.setType("email");
            // An info-level notification receives the warning-level event, as the assertions
            // require.
            notification.setSeverityLevel(Monitor.SEVERITY_INFO);
            Notification.EmailExpression expression = new Notification.EmailExpression();
            expression.setEmails(List.of("ops@example.org", "dba@example.org"));
            notification.setExpression(expression);
            monitors.saveNotification(notification);

            assertTrue(engine.getJobManager().getJob("Monitor").invoke(true));
            MimeMessage[] received = mail.getReceivedMessages();
            // GreenMail holds one received message per recipient address, one for each of the two
            // addresses.
            assertEquals(2, received.length);
            assertEquals("Monitor events for 000", received[0].getSubject());
            assertTrue(GreenMailUtil.getBody(received[0]).contains("Monitor disk-used on node 000 reached "),
                    GreenMailUtil.getBody(received[0]));
        } finally {
            engine.stop();
            mail.stop();
        }
    }
}
