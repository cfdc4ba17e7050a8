// Stand-in for the host engine's monitor service: monitors, their events and notifications.
package org.norsator.symmetric.service;

import java.util.List;

import org.norsator.symmetric.model.Monitor;
import org.norsator.symmetric.model.MonitorEvent;
import org.norsator.symmetric.model.Notification;

public interface IMonitorService {

    void update();

    List<Monitor> getMonitors();

    List<Monitor> getActiveMonitorsUnresolvedForNode(String nodeGroupId, String externalId);

    void saveMonitor(Monitor monitor);

    void deleteMonitor(String monitorId);

    List<MonitorEvent> getMonitorEventsFiltered(int limit, String type, int severityLevel, String nodeId,
            Boolean isResolved);

    void updateMonitorEventAsResolved(MonitorEvent event);

    List<Notification> getNotifications();

    void saveNotification(Notification notification);

    void deleteNotification(String notificationId);
}
