// Stand-in for the host engine's monitor service: monitors, their events and notifications in the engine's tables;
// its update runs the monitor and notification types that plug-ins register.
package org.norsator.symmetric.service.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.model.Monitor;
import org.norsator.symmetric.model.MonitorEvent;
import org.norsator.symmetric.model.Notification;
import org.norsator.symmetric.service.IMonitorService;

import com.google.gson.Gson;
import com.norsator.symmetric.monitor.IInsightType;
import com.norsator.symmetric.monitor.IMonitorType;
import com.norsator.symmetric.monitor.Recommendation;
import com.norsator.symmetric.notification.INotificationType;

public class MonitorService extends AbstractService implements IMonitorService {

    protected Map<String, Long> lastCheckTimes = new ConcurrentHashMap<String, Long>();

    public MonitorService(ISymmetricEngine engine) {
        super(engine);
    }

    /**
     * The host's monitor job tick: checks each active monitor of this node through the monitor type of its name (the
     * project's monitor types, extension points) once its run period has passed, raises an event when the value
     * reaches the threshold and resolves it when the value drops below, hands raised and resolved events to the
     * notifications that ask for them, and passes approved recommendations on to their insight types.
     */
    @Override
    public void update() {
        com.norsator.symmetric.console.service.IMonitorService monitors = engine.getExtensionService()
                .getExtensionPoint(com.norsator.symmetric.console.service.IMonitorService.class);
        if (monitors == null) {
            return;
        }
        Map<String, IMonitorType> types = new HashMap<String, IMonitorType>();
        for (IMonitorType type : engine.getExtensionService().getExtensionPointList(IMonitorType.class)) {
            types.put(type.getName(), type);
        }
        String nodeId = engine.getNodeId();
        List<com.norsator.symmetric.console.model.MonitorEvent> unresolved = monitors.getMonitorEventsFiltered(-1, null,
                0, nodeId, false);
        long now = System.currentTimeMillis();
        for (com.norsator.symmetric.console.model.Monitor monitor : monitors.getActiveMonitorsForNode(
                parameterService.getNodeGroupId(), parameterService.getExternalId())) {
            IMonitorType type = types.get(monitor.getType());
            Long lastCheck = lastCheckTimes.get(monitor.getMonitorId());
            if (type == null || (lastCheck != null && now - lastCheck < monitor.getRunPeriod() * 1000L)
                    || (type.requiresClusterLock() && !engine.getClusterService().lock("MONITOR"))) {
                continue;
            }
            lastCheckTimes.put(monitor.getMonitorId(), now);
            com.norsator.symmetric.console.model.MonitorEvent event;
            try {
                event = type.check(monitor);
            } finally {
                if (type.requiresClusterLock()) {
                    engine.getClusterService().unlock("MONITOR");
                }
            }
            com.norsator.symmetric.console.model.MonitorEvent open = unresolved.stream()
                    .filter(e -> monitor.getMonitorId().equals(e.getMonitorId())).findFirst().orElse(null);
            if (event.getValue() >= monitor.getThreshold() && open == null) {
                event.setMonitorId(monitor.getMonitorId());
                event.setNodeId(nodeId);
                event.setEventTime(new Date(now));
                event.setHostName(engine.getClusterService().getServerId());
                event.setType(monitor.getType());
                event.setThreshold(monitor.getThreshold());
                event.setCount(1);
                event.setSeverityLevel(monitor.getSeverityLevel());
                event.setInsight(monitor.isInsight());
                event.setNotified(notify(monitors, event));
                monitors.insertMonitorEvent(event);
            } else if (event.getValue() < monitor.getThreshold() && open != null) {
                monitors.updateMonitorEventAsResolved(open);
                notify(monitors, open);
            }
        }
        for (com.norsator.symmetric.console.model.MonitorEvent event : unresolved) {
            if (event.getApprovedOption() > 0 && !event.isApprovalProcessed()
                    && types.get(event.getType()) instanceof IInsightType) {
                ((IInsightType) types.get(event.getType())).approve(event,
                        new Gson().fromJson(event.getDetails(), Recommendation.class));
                sql().update("update " + tableName("monitor_event") + " set is_approval_processed = 1"
                        + " where monitor_id = ? and node_id = ? and event_time = ?", event.getMonitorId(),
                        event.getNodeId(), event.getEventTime());
            }
        }
    }

    /** Hands the event to each enabled notification of this node that takes its monitor and severity. */
    protected boolean notify(com.norsator.symmetric.console.service.IMonitorService monitors,
            com.norsator.symmetric.console.model.MonitorEvent event) {
        boolean notified = false;
        for (com.norsator.symmetric.console.model.Notification notification : monitors.getNotifications()) {
            INotificationType type = engine.getExtensionService().getExtensionPointList(INotificationType.class)
                    .stream().filter(t -> t.getName().equals(notification.getType())).findFirst().orElse(null);
            List<String> monitorIds = notification.getExpression().getMonitorIds();
            if (type != null && notification.isEnabled() && event.getSeverityLevel() >= notification.getSeverityLevel()
                    && (monitorIds.isEmpty() || monitorIds.contains(event.getMonitorId()))
                    && ("ALL".equals(notification.getNodeGroupId())
                            || notification.getNodeGroupId().equals(parameterService.getNodeGroupId()))
                    && ("ALL".equals(notification.getExternalId())
                            || notification.getExternalId().equals(parameterService.getExternalId()))) {
                type.notify(notification, Collections.singletonList(event));
                notified = true;
            }
        }
        return notified;
    }

    @Override
    public List<Monitor> getMonitors() {
        return EngineTables.MONITOR.select(sql(), prefix(), "order by display_order, monitor_id");
    }

    @Override
    public List<Monitor> getActiveMonitorsUnresolvedForNode(String nodeGroupId, String externalId) {
        List<Monitor> list = new ArrayList<Monitor>();
        for (Monitor monitor : EngineTables.MONITOR.select(sql(), prefix(),
                "where enabled = 1 and (node_group_id = ? or node_group_id = 'ALL') and (external_id = ? or external_id = 'ALL')"
                        + " order by monitor_id", nodeGroupId, externalId)) {
            list.add(monitor);
        }
        return list;
    }

    @Override
    public void saveMonitor(Monitor monitor) {
        Date now = new Date();
        if (monitor.getCreateTime() == null) {
            monitor.setCreateTime(now);
        }
        monitor.setLastUpdateTime(now);
        EngineTables.MONITOR.save(sql(), prefix(), monitor);
    }

    @Override
    public void deleteMonitor(String monitorId) {
        EngineTables.MONITOR.delete(sql(), prefix(), "where monitor_id = ?", monitorId);
    }

    @Override
    public List<MonitorEvent> getMonitorEventsFiltered(int limit, String type, int severityLevel, String nodeId,
            Boolean isResolved) {
        StringBuilder where = new StringBuilder("where severity_level >= ?");
        List<Object> args = new ArrayList<Object>();
        args.add(severityLevel);
        if (type != null) {
            where.append(" and type = ?");
            args.add(type);
        }
        if (nodeId != null) {
            where.append(" and node_id = ?");
            args.add(nodeId);
        }
        if (isResolved != null) {
            where.append(" and resolved = ?");
            args.add(isResolved ? 1 : 0);
        }
        where.append(" order by event_time desc");
        return FilterSql.page(EngineTables.MONITOR_EVENT.select(sql(), prefix(), where.toString(), args.toArray()), 0,
                limit);
    }

    @Override
    public void updateMonitorEventAsResolved(MonitorEvent event) {
        event.setResolved(true);
        event.setLastUpdateTime(new Date());
        EngineTables.MONITOR_EVENT.save(sql(), prefix(), event);
    }

    @Override
    public List<Notification> getNotifications() {
        return EngineTables.NOTIFICATION.select(sql(), prefix(), "order by notification_id");
    }

    @Override
    public void saveNotification(Notification notification) {
        Date now = new Date();
        if (notification.getCreateTime() == null) {
            notification.setCreateTime(now);
        }
        notification.setLastUpdateTime(now);
        EngineTables.NOTIFICATION.save(sql(), prefix(), notification);
    }

    @Override
    public void deleteNotification(String notificationId) {
        EngineTables.NOTIFICATION.delete(sql(), prefix(), "where notification_id = ?", notificationId);
    }
}
