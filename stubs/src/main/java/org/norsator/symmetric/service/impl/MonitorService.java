// Stand-in for the host engine's monitor service: monitors, their events and notifications in the engine's tables.
package org.norsator.symmetric.service.impl;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.model.Monitor;
import org.norsator.symmetric.model.MonitorEvent;
import org.norsator.symmetric.model.Notification;
import org.norsator.symmetric.service.IMonitorService;

public class MonitorService extends AbstractService implements IMonitorService {

    public MonitorService(ISymmetricEngine engine) {
        super(engine);
    }

    /**
     * The host's monitor job tick. The checks of the project's monitor types run in the console's own monitor
     * service (an extension point), so this stand-in has nothing of its own to check.
     */
    @Override
    public void update() {
        log.debug("Monitor update for {} active monitors", getActiveMonitorsUnresolvedForNode(
                parameterService.getNodeGroupId(), parameterService.getExternalId()).size());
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
