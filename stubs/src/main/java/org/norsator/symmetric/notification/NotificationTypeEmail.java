// Stand-in for the host engine's e-mail notification type ("email"): sends a notification's monitor events in one
// mail, through the console's mail service, to the addresses of its expression. The subject and the text around the
// events take the variables of the events together; each event's line those of the event.
package org.norsator.symmetric.notification;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.lang3.StringUtils;
import org.norsator.extension.IBuiltInExtensionPoint;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.ext.ISymmetricEngineAware;
import org.norsator.util.FormatUtils;

import com.norsator.symmetric.console.model.MonitorEvent;
import com.norsator.symmetric.console.model.Notification;
import com.norsator.symmetric.notification.INotificationType;
import com.norsator.symmetric.notification.NotificationUtils;

public class NotificationTypeEmail implements INotificationType, ISymmetricEngineAware, IBuiltInExtensionPoint {

    protected ISymmetricEngine engine;

    @Override
    public void notify(Notification notification, List<MonitorEvent> monitorEvents) {
        Notification.EmailExpression expression = (Notification.EmailExpression) notification.getExpression();
        Map<String, String> templates = expression.getTemplateMap();
        Set<String> nodeIds = new TreeSet<String>();
        Set<String> types = new TreeSet<String>();
        StringBuilder lines = new StringBuilder();
        for (MonitorEvent event : monitorEvents) {
            nodeIds.add(event.getNodeId());
            types.add(event.getType());
            // an unresolved event takes the template of its monitor type, else the default one, else the line
            String line = event.isResolved() ? expression.getResolved()
                    : StringUtils.firstNonBlank(templates.get(event.getType()), templates.get("default"),
                            expression.getUnresolved());
            lines.append(FormatUtils.replaceTokens(line, NotificationUtils.getReplacementsForMonitorEvent(engine, event),
                    true)).append('\n');
        }
        Map<String, String> all = Map.of("engineName", engine.getEngineName(),
                "serverName", engine.getClusterService().getServerId(),
                "eventCount", String.valueOf(monitorEvents.size()), "eventNodeCount", String.valueOf(nodeIds.size()),
                "eventNodeIds", String.join(", ", nodeIds), "eventTypes", String.join(", ", types));
        String text = FormatUtils.replaceTokens(expression.getBodyBefore(), all, true) + "\n" + lines
                + FormatUtils.replaceTokens(expression.getBodyAfter(), all, true);
        engine.getMailService().sendEmail(FormatUtils.replaceTokens(expression.getSubject(), all, true), text,
                String.join(",", expression.getEmails()));
    }

    @Override
    public String getName() {
        return "email";
    }

    @Override
    public void setSymmetricEngine(ISymmetricEngine engine) {
        this.engine = engine;
    }
}
