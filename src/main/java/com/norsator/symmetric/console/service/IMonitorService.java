/*
 * Contract the console uses to keep monitors and notifications, record and query monitor events,
 * and act on insights. Monitors and notifications follow one pattern: save, save as a copy, rename
 * given the old id, and delete by id. An insight has no single key. Every recommendation method
 * addresses it by monitor id, node id and event time together, so callers must take all three from
 * the same event.
 */
package com.norsator.symmetric.console.service;

import com.norsator.symmetric.console.model.Monitor;
import com.norsator.symmetric.console.model.MonitorEvent;
import com.norsator.symmetric.console.model.Notification;
import com.norsator.symmetric.monitor.RecommendationList;

import java.util.Date;
import java.util.List;
import java.util.Map;

import org.norsator.extension.IExtensionPoint;

/**
 * Monitors, the events they raise, notifications of those events, and insights (monitor events
 * that carry a recommendation the user can approve or dismiss).
 */
public interface IMonitorService extends IExtensionPoint {

    public List<Monitor> getMonitors();

    public List<Monitor> getActiveMonitorsForNode(String nodeGroupId, String externalId);

    public void saveMonitor(Monitor monitor);

    public void saveMonitor(Monitor monitor, boolean isSystem);

    public void saveMonitorAsCopy(Monitor monitor);

    public void renameMonitor(String oldMonitorId, Monitor monitor);

    public void deleteMonitor(String monitorId);

    public List<Notification> getNotifications();

    public void saveNotification(Notification notification);

    public void saveNotificationAsCopy(Notification notification);

    public void renameNotification(String oldNotificationId, Notification notification);

    public void deleteNotification(String notificationId);

    public void insertMonitorEvent(MonitorEvent event);

    public List<MonitorEvent> getMonitorEvents();

    public List<MonitorEvent> getMonitorEventsByMonitorId(String monitorId);

    /**
     * The limit and all filters go in one call. The severity level is a primitive int, while
     * isResolved is a boxed Boolean, so only the resolved filter can be passed as null.
     */
    public List<MonitorEvent> getMonitorEventsFiltered(int limit, String type, int severityLevel, String nodeId,
            Boolean isResolved);

    public void updateMonitorEventAsResolved(MonitorEvent event);

    public RecommendationList getRecommendations(boolean dismissed);

    public Map<String, Object> getRecommendationDetails(String monitorId, String nodeId, Date eventTime);

    /**
     * Approval carries the chosen option as an int and the id of the approving user. Dismissal
     * instead carries a long duration, and undoing it needs only the three-part key.
     */
    public void approveRecommendation(String monitorId, String nodeId, Date eventTime, int approvedOption,
            String userId);

    public void dismissRecommendation(String monitorId, String nodeId, Date eventTime, long duration);

    public void undoDismissalForRecommendation(String monitorId, String nodeId, Date eventTime);

    public Date getLastApprovalTime(String monitorId, String type);
}
