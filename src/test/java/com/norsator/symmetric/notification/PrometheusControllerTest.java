/*
 * Feeds one disk monitor event through the Prometheus notification type. It then renders /metrics
 * into a fake servlet response and looks for a sample labelled with the monitor id whose value is
 * the event's 93.
 */
package com.norsator.symmetric.notification;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.Collections;

import org.junit.jupiter.api.Test;

import com.github.mvysny.fakeservlet.FakeResponse;
import com.norsator.symmetric.console.model.MonitorEvent;
import com.norsator.symmetric.console.model.Notification;

/**
 * A monitor event that the Prometheus notification type records is served by /metrics in the
 * Prometheus text format.
 */
class PrometheusControllerTest {

    @Test
    void monitorEventIsScraped() throws Exception {
        MonitorEvent event = new MonitorEvent();
        event.setMonitorId("disk-full");
        event.setNodeId("000");
        event.setType("disk");
        event.setValue(93);
        event.setSeverityLevel(300);
        // The controller below is a separate new instance, so whatever notify records is held
        // outside both objects and is still there when it is read.
        new NotificationTypePrometheus().notify(new Notification(), Collections.singletonList(event));

        FakeResponse response = new FakeResponse();
        new PrometheusController().doGet(response);
        String text = response.getBuffer().toString(StandardCharsets.UTF_8);
        assertTrue(text.contains("monitor=\"disk-full\""), text);
        // The integer value 93 appears as the sample value 93.0 at the end of the labelled line.
        assertTrue(text.lines().anyMatch(line -> line.contains("monitor=\"disk-full\"") && line.endsWith(" 93.0")), text);
    }
}
