/*
 * Delivers notifications by writing one log line per monitor event. For each event it builds token
 * replacements from the engine and the event, fills the resolved or unresolved template of the
 * notification's log expression, and picks the log level from the event's severity. The engine
 * must be injected before notify, and a notification whose expression is not a LogExpression makes
 * the cast throw ClassCastException.
 */
package com.norsator.symmetric.notification;

import com.norsator.symmetric.console.model.Monitor;
import com.norsator.symmetric.console.model.MonitorEvent;
import com.norsator.symmetric.console.model.Notification;

import java.util.List;
import java.util.Map;

import org.norsator.extension.IBuiltInExtensionPoint;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.ext.ISymmetricEngineAware;
import org.norsator.util.FormatUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NotificationTypeLog implements INotificationType, ISymmetricEngineAware, IBuiltInExtensionPoint {

    private final Logger log = LoggerFactory.getLogger(getClass());

    protected ISymmetricEngine engine;

    @Override
    public void notify(Notification notification, List<MonitorEvent> monitorEvents) {
        Notification.LogExpression expression = (Notification.LogExpression) notification.getExpression();
        // An empty event list logs nothing.
        for (MonitorEvent monitorEvent : monitorEvents) {
            Map<String, String> replacements = NotificationUtils.getReplacementsForMonitorEvent(engine,
                    monitorEvent);
            String message;
            if (monitorEvent.isResolved())
                message = FormatUtils.replaceTokens(expression.getResolved(), replacements, true);
            else
                message = FormatUtils.replaceTokens(expression.getUnresolved(), replacements, true);
            // Thresholds are tested from the highest down: severity at or above critical logs at
            // error, at or above warning at warn, and anything lower at info.
            if (monitorEvent.getSeverityLevel() >= Monitor.SEVERITY_CRITICAL)
                log.error(message);
            else if (monitorEvent.getSeverityLevel() >= Monitor.SEVERITY_WARNING)
                log.warn(message);
            else
                log.info(message);
        }
    }

    @Override
    public String getName() {
        return "log";
    }

    public void setSymmetricEngine(ISymmetricEngine engine) {
        this.engine = engine;
    }
}
