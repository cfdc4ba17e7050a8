/*
 * Exercises several monitor types on one in-memory H2 engine. All background jobs are off, the
 * monitor job included, so checks run only when a test calls events(), which invokes the Monitor
 * job once. Each test saves a monitor through saveMonitor, seeds its condition as a system-table
 * row or a logged line, and reads back the events. For insight monitors, a test also reads the
 * recommendation, approves option 1, and runs the job again to see the effect, a value saved in
 * sym_parameter. The engine, the monitor service and the log summary are shared, so each test uses
 * its own monitor id.
 */
package com.norsator.symmetric.monitor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Timestamp;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.norsator.symmetric.ClientSymmetricEngine;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.util.LogSummaryAppenderUtils;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

import com.norsator.symmetric.console.model.Monitor;
import com.norsator.symmetric.console.model.MonitorEvent;
import com.norsator.symmetric.console.service.IMonitorService;

/**
 * Monitors saved with a type and a threshold are checked by the engine's Monitor job through the monitor types the
 * add-on registers; an insight's approved recommendation is applied by its type on the next run.
 */
class MonitorTypesOnEngineTest {

    static ISymmetricEngine engine;

    /**
     * Looked up once as an extension point after the engine starts.
     */
    static IMonitorService monitors;

    @BeforeAll
    static void startEngine() {
        Properties properties = new Properties();
        properties.setProperty("engine.name", "monitor-types");
        properties.setProperty("db.driver", "org.h2.Driver");
        properties.setProperty("db.url", "jdbc:h2:mem:monitor-types;DB_CLOSE_DELAY=-1");
        properties.setProperty("db.user", "sa");
        properties.setProperty("db.password", "");
        properties.setProperty("group.id", "corp");
        properties.setProperty("external.id", "000");
        properties.setProperty("sync.url", "http://localhost:31415/sync/monitor-types");
        properties.setProperty("registration.url", "http://localhost:31415/sync/monitor-types");
        // The parameter that the formKeys approval later overrides with 12500 in sym_parameter.
        properties.setProperty("transport.max.form.keys", "50000");
        for (String job : Arrays.asList("route", "push", "pull", "purge", "heartbeat", "monitor", "watchdog", "stat.flush")) {
            properties.setProperty("start." + job + ".job", "false");
        }
        LogSummaryAppenderUtils.initialize(); // as the web launcher does, so log lines are summed from the start
        engine = new ClientSymmetricEngine(properties, false);
        engine.start();
        monitors = engine.getExtensionService().getExtensionPoint(IMonitorService.class);
    }

    @AfterAll
    static void stopEngine() {
        engine.stop();
    }

    /**
     * Saves a system monitor for all nodes at critical severity, where insight decides whether it
     * produces recommendations. Saving again under the same id changes the threshold, which the
     * disk test relies on.
     */
    static void saveMonitor(String monitorId, String type, long threshold, boolean insight) {
        Monitor monitor = Monitor.createSystemMonitor(monitorId, "ALL", type, threshold, 0, 1, Monitor.SEVERITY_CRITICAL, 0, insight, false);
        monitors.saveMonitor(monitor);
    }

    /**
     * Each call is one check cycle: the Monitor job must report success, and then the monitor's
     * events are read.
     */
    static List<MonitorEvent> events(String monitorId) {
        assertTrue(engine.getJobManager().getJob("Monitor").invoke(true));
        return monitors.getMonitorEventsByMonitorId(monitorId);
    }

    @Test
    void diskMonitorRaisesAnEventAtItsThresholdAndResolvesItBelow() {
        // Threshold 0 is reached by any used share of the disk, so an event is raised. Its value
        // is a percentage in 1..100.
        saveMonitor("disk-used", "disk", 0, false);
        List<MonitorEvent> events = events("disk-used");
        assertEquals(1, events.size());
        assertEquals("disk", events.get(0).getType());
        assertEquals("000", events.get(0).getNodeId());
        assertTrue(events.get(0).getValue() > 0 && events.get(0).getValue() <= 100);
        assertTrue(!events.get(0).isResolved());

        // A percentage cannot reach 101, so the next run resolves the same event instead of adding
        // another.
        saveMonitor("disk-used", "disk", 101, false);
        events = events("disk-used");
        assertEquals(1, events.size());
        assertTrue(events.get(0).isResolved());
    }

    @Test
    void batchErrorMonitorCarriesTheBatchesInError() {
        // One outgoing batch in error, with status ER and error_flag 1. The event value counts
        // such batches, and the details carry the sql_message.
        engine.getSqlTemplate().update("insert into sym_outgoing_batch (batch_id, node_id, channel_id, status, error_flag,"
                + " sql_message) values (7, '001', 'default', 'ER', 1, 'duplicate key')");
        saveMonitor("batch-errors", "batchError", 1, false);
        List<MonitorEvent> events = events("batch-errors");
        assertEquals(1, events.size());
        assertEquals(1, events.get(0).getValue());
        assertTrue(events.get(0).getDetails().contains("duplicate key"), events.get(0).getDetails());
    }

    @Test
    void formKeysInsightIsRaisedFromTheLogAndItsApprovedOptionSavesTheParameter() {
        // The engineName MDC key ties the warning to this engine in the log summary that the
        // formKeys type reads. The key is removed right after so later lines are not tagged.
        MDC.put("engineName", engine.getEngineName());
        LoggerFactory.getLogger(getClass()).warn(
                "Too many form keys; reducing the form key limit to 12500 during the next attempt.");
        MDC.remove("engineName");
        saveMonitor("form-keys", "formKeys", 1, true);
        List<MonitorEvent> events = events("form-keys");
        assertEquals(1, events.size());
        MonitorEvent event = events.get(0);
        // Option 1's value is the limit taken from the warning, 12500.
        Recommendation recommendation = monitors.getRecommendations(false).stream()
                .filter(r -> "form-keys".equals(r.getMonitorId())).findFirst().orElseThrow();
        assertEquals(12500, recommendation.getOptionValue(1));

        // Approves option 1 of the recommendation raised at this event's time for node 000. The
        // following run applies it.
        monitors.approveRecommendation("form-keys", "000", event.getEventTime(), 1, "admin");
        events("form-keys");
        assertEquals("12500", engine.getSqlTemplate().queryForString("select param_value from sym_parameter"
                + " where param_key = 'transport.max.form.keys' and external_id = '000' and node_group_id = 'corp'"));
        // the warning is older than the approval, so the next check finds nothing and resolves the insight
        assertTrue(events("form-keys").get(0).isResolved());
    }

    /**
     * Returns the given monitor's recommendation from the list, and throws if there is none.
     */
    static Recommendation recommendation(String monitorId) {
        return monitors.getRecommendations(false).stream().filter(r -> monitorId.equals(r.getMonitorId())).findFirst()
                .orElseThrow();
    }

    @Test
    void strandedOrExpiredDataInsightCountsThePurgedRowsAndItsApprovalRaisesTheGapTime() {
        // One host stats row from two minutes to one minute ago, with 2 stranded and 1 expired
        // purged rows. The event value is their sum, 3.
        engine.getSqlTemplate().update("insert into sym_node_host_stats (node_id, host_name, start_time, end_time,"
                + " purged_stranded_data_rows, purged_expired_data_rows) values ('000', 'host', ?, ?, 2, 1)",
                new Timestamp(System.currentTimeMillis() - 120000), new Timestamp(System.currentTimeMillis() - 60000));
        saveMonitor("stranded", "strandedOrExpiredData", 1, true);
        MonitorEvent event = events("stranded").get(0);
        assertEquals(3, event.getValue());
        assertEquals("The Purge Outgoing job detected 2 rows of stranded data and 1 row of expired data.",
                recommendation("stranded").getProblemDescription());

        // Approval saves routing.stale.dataid.gap.time.ms as 2400000 ms, which is 40 minutes.
        monitors.approveRecommendation("stranded", "000", event.getEventTime(), 1, "admin");
        events("stranded");
        assertEquals("2400000", engine.getSqlTemplate().queryForString("select param_value from sym_parameter"
                + " where param_key = 'routing.stale.dataid.gap.time.ms' and external_id = '000'"));
    }

    @Test
    void unknownCaInsightNamesTheNodesWhoseCertificatesFailedInTheLog() {
        MDC.put("engineName", engine.getEngineName());
        // Only lines logged with this PKIX exception count: node 001 from the batch error and 002
        // from store:002. The store:003 line has no exception, which gives a value of 2 and the
        // list [001, 002].
        Exception pkix = new Exception("PKIX path building failed: unable to find valid certification path");
        LoggerFactory.getLogger(getClass()).error("Failed to process incoming batch from node '001' and channel 'default'", pkix);
        LoggerFactory.getLogger(getClass()).warn("Could not communicate with node 'store:002' at https://store2", pkix);
        LoggerFactory.getLogger(getClass()).warn("Could not communicate with node 'store:003' at https://store3");
        MDC.remove("engineName");
        saveMonitor("unknown-ca", "unknownCa", 1, true);
        assertEquals(2, events("unknown-ca").get(0).getValue());
        assertEquals("2 unknown certificate authority errors occurred while communicating with the following nodes:"
                + " [001, 002].", recommendation("unknown-ca").getProblemDescription());
    }
}
