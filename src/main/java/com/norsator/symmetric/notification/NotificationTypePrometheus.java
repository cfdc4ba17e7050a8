/*
 * Turns each monitor event into two Micrometer gauges tagged by monitor, node and type: one holds
 * the event value, the other its severity, and both are 0 once the event is resolved. gauge
 * registers each gauge once in the shared registry. Later events only set the AtomicLong behind
 * it, so the newest event for the same tags wins.
 */
package com.norsator.symmetric.notification;

import com.norsator.symmetric.console.model.MonitorEvent;
import com.norsator.symmetric.console.model.Notification;

import io.micrometer.core.instrument.Gauge;
import io.micrometer.core.instrument.Tags;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.norsator.extension.IBuiltInExtensionPoint;

/**
 * Publishes monitor events as Prometheus gauges: each monitor and node gets a gauge
 * "symmetric_monitor" holding the value of its latest event (0 once resolved) and a gauge
 * "symmetric_monitor_severity" holding its severity level. The /metrics endpoint scrapes them.
 */
public class NotificationTypePrometheus implements INotificationType, IBuiltInExtensionPoint {

    public static PrometheusMeterRegistryFactory registryFactory = new PrometheusMeterRegistryFactory();

    /**
     * Static, so all instances share one gauge per key. The map also keeps each AtomicLong
     * strongly reachable, which matters because a Micrometer gauge holds its state object only
     * weakly.
     */
    private static final Map<String, AtomicLong> values = new ConcurrentHashMap<String, AtomicLong>();

    public void setRegistryFactory(PrometheusMeterRegistryFactory registryFactory) {
        NotificationTypePrometheus.registryFactory = registryFactory;
    }

    @Override
    public void notify(Notification notification, List<MonitorEvent> monitorEvents) {
        for (MonitorEvent event : monitorEvents) {
            // String.valueOf turns a null id or type into the tag value "null" instead of failing.
            Tags tags = Tags.of("monitor", String.valueOf(event.getMonitorId()), "node", String.valueOf(event.getNodeId()),
                    "type", String.valueOf(event.getType()));
            gauge("symmetric_monitor", tags).set(event.isResolved() ? 0 : event.getValue());
            gauge("symmetric_monitor_severity", tags).set(event.isResolved() ? 0 : event.getSeverityLevel());
        }
    }

    protected AtomicLong gauge(String name, Tags tags) {
        // The key is the name plus the tags' text, so the value gauge and the severity gauge for
        // the same tags get separate entries.
        String key = name + tags;
        return values.computeIfAbsent(key, k -> {
            AtomicLong value = new AtomicLong();
            // This runs only the first time a key is seen, so a registry factory set later applies
            // only to gauges not created yet.
            Gauge.builder(name, value, AtomicLong::get).tags(tags).register(registryFactory.getRegistry());
            return value;
        });
    }

    @Override
    public String getName() {
        return "prometheus";
    }
}
