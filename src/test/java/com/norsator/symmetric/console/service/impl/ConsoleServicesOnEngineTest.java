/*
 * Starts one client engine on in-memory H2 with its jobs off, once for the class. Each test
 * fetches a console service from the engine's extension service and checks it by writing through
 * it and reading back. The database is shared across the tests and never cleared, so each test
 * works with its own user ids, monitor id or rows. Only the statistics test deletes stored data
 * first. Throughput is read from the engine's statistic manager cast to
 * IThroughputStatisticManager, with in-memory channel stats filled in by hand.
 */
package com.norsator.symmetric.console.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.norsator.symmetric.ClientSymmetricEngine;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.service.FilterCriterion;
import org.norsator.symmetric.service.FilterCriterion.FilterOption;
import org.norsator.symmetric.statistic.ChannelStats;

import com.norsator.symmetric.console.model.CompareRequest;
import com.norsator.symmetric.console.model.CompareStatus;
import com.norsator.symmetric.console.model.ConsoleEvent;
import com.norsator.symmetric.console.model.ConsolePrivilege;
import com.norsator.symmetric.console.model.ConsoleRole;
import com.norsator.symmetric.console.model.ConsoleUser;
import com.norsator.symmetric.console.model.Monitor;
import com.norsator.symmetric.console.model.MonitorEvent;
import com.norsator.symmetric.console.service.ICompareService;
import com.norsator.symmetric.console.service.IConsoleEventService;
import com.norsator.symmetric.console.service.IConsoleUserAuthentication.AuthenticationStatus;
import com.norsator.symmetric.console.service.IConsoleUserService;
import com.norsator.symmetric.console.service.IMonitorService;
import com.norsator.symmetric.statistic.IThroughputStatisticManager;

/**
 * The console's services as a started engine on H2 hands them out through its extension service.
 */
class ConsoleServicesOnEngineTest {

    /**
     * Set once in startEngine() and shared by every test.
     */
    static ISymmetricEngine engine;

    @BeforeAll
    static void startEngine() {
        Properties properties = new Properties();
        properties.setProperty("engine.name", "console-services");
        properties.setProperty("db.driver", "org.h2.Driver");
        properties.setProperty("db.url", "jdbc:h2:mem:console-services;DB_CLOSE_DELAY=-1");
        properties.setProperty("db.user", "sa");
        properties.setProperty("db.password", "");
        properties.setProperty("group.id", "corp");
        properties.setProperty("external.id", "000");
        properties.setProperty("sync.url", "http://localhost:31415/sync/console-services");
        properties.setProperty("registration.url", "http://localhost:31415/sync/console-services");
        // No background job is started, so nothing else changes the tables these tests read.
        for (String job : Arrays.asList("route", "push", "pull", "purge", "heartbeat", "monitor", "watchdog", "stat.flush")) {
            properties.setProperty("start." + job + ".job", "false");
        }
        engine = new ClientSymmetricEngine(properties, false);
        engine.start();
        assertTrue(engine.isStarted());
    }

    @AfterAll
    static void stopEngine() {
        engine.stop();
    }

    /**
     * Fails with the interface's simple name when the engine has no such extension point.
     */
    static <T> T service(Class<T> type) {
        T service = engine.getExtensionService().getExtensionPoint(type);
        assertNotNull(service, type.getSimpleName());
        return service;
    }

    /**
     * Builds an enabled INTERNAL user whose password "Secret-Pass-1" is hashed with SHA-512 and a
     * salt before saving.
     */
    static ConsoleUser user(String userId, String role) {
        ConsoleUser user = new ConsoleUser();
        user.setUserId(userId);
        user.setFirstName("Ada");
        user.setLastName("Byron");
        user.setAuthenticationMethod("INTERNAL");
        user.setRole(role);
        user.setEnabled(true);
        user.setPassword("Secret-Pass-1");
        user.updateEncryption(true, "SHA-512");
        return user;
    }

    @Test
    void consoleUserIsAddedAndReadBackWithItsRoleAndPrivileges() throws Exception {
        IConsoleUserService users = service(IConsoleUserService.class);
        // The role and its privileges are saved before the user that names the role.
        users.save(new ConsoleRole("ops", "Operators"));
        // "Nodes" gets only the first flag and "Jobs" only the second, which the read-back checks
        // below tell apart.
        users.save(Arrays.asList(new ConsolePrivilege("ops", "Nodes", true, false),
                new ConsolePrivilege("ops", "Jobs", false, true)), "ops");
        users.save(user("ada", "ops"));

        // Read back from the database, so the privileges come from what was stored for role "ops".
        ConsoleUser read = users.findConsoleUser("ada");
        assertEquals("Byron", read.getLastName());
        assertEquals("ops", read.getRole());
        assertEquals("Operators", users.findConsoleRole("ops").getRoleDescription());
        assertTrue(read.hasPrivilegeRead("Nodes"));
        assertFalse(read.hasPrivilegeWrite("Nodes"));
        assertTrue(read.hasPrivilegeWrite("Jobs"));
        // "Monitors" has no privilege row for the role, so read is refused.
        assertFalse(read.hasPrivilegeRead("Monitors"));
        // The right password is VALID and a wrong one INVALID, both checked against the stored
        // salted hash.
        assertEquals(AuthenticationStatus.VALID,
                users.getConsoleUserAuthentication(read).authenticate("ada", "Secret-Pass-1", engine));
        assertEquals(AuthenticationStatus.INVALID,
                users.getConsoleUserAuthentication(read).authenticate("ada", "wrong", engine));
    }

    @Test
    void renamedUserMovesToTheNewIdAndACopyNeverOverwritesAnExistingUser() throws Exception {
        IConsoleUserService users = service(IConsoleUserService.class);
        users.save(user("bob", "READ"));
        ConsoleUser bob = users.findConsoleUser("bob");
        bob.setUserId("robert");
        // rename takes the old id and the user carrying the new one; afterwards only "robert"
        // exists.
        users.rename("bob", bob);
        assertNull(users.findConsoleUser("bob"));
        assertEquals("READ", users.findConsoleUser("robert").getRole());

        ConsoleUser copy = users.findConsoleUser("robert");
        copy.setLastName("Copy");
        // Copying onto the existing id "robert" throws and leaves the stored last name "Byron"
        // unchanged.
        assertThrows(RuntimeException.class, () -> users.saveAsCopy(copy));
        assertEquals("Byron", users.findConsoleUser("robert").getLastName());
        copy.setUserId("robert2");
        // Under a new id the copy is saved with its changed last name.
        users.saveAsCopy(copy);
        assertEquals("Copy", users.findConsoleUser("robert2").getLastName());
    }

    @Test
    void glassBreakUserIsRefusedOutsideItsWindowAndLetInWithin() throws Exception {
        IConsoleUserService users = service(IConsoleUserService.class);
        ConsoleUser user = user("glass", "ADMIN");
        user.setGlassBreakRequired(true);
        users.save(user);
        // With glass break required and no window set, even the right password gives
        // GLASS_BREAK_REQUIRED.
        assertEquals(AuthenticationStatus.GLASS_BREAK_REQUIRED, users.getConsoleUserAuthentication(user)
                .authenticate("glass", "Secret-Pass-1", engine));

        // The window runs from one minute before now to one minute after, so now lies inside it.
        user.setBreakGlassStartTime(new Date(System.currentTimeMillis() - 60000));
        user.setBreakGlassEndTime(new Date(System.currentTimeMillis() + 60000));
        users.save(user);
        assertEquals(AuthenticationStatus.VALID, users.getConsoleUserAuthentication(user)
                .authenticate("glass", "Secret-Pass-1", engine));
    }

    @Test
    void consoleEventIsRecordedAndListedWithAFilter() {
        IConsoleEventService events = service(IConsoleEventService.class);
        String nodeId = engine.getNodeId();
        // The last constructor argument is what getValue() returns below.
        events.addEvent(new ConsoleEvent("ada", "Console User Created", nodeId, nodeId, null, "bob"));
        events.addEvent(new ConsoleEvent("ada", "Console User Deleted", nodeId, nodeId, null, "carl"));

        // CONTAINS on the event code matches only "Console User Deleted", so one event with value
        // "carl".
        List<ConsoleEvent> found = events.getEvents(Collections.singletonList(
                new FilterCriterion("eventCode", "Deleted", FilterOption.CONTAINS)));
        assertEquals(1, found.size());
        assertEquals("carl", found.get(0).getValue());
        assertNotNull(found.get(0).getCreateTime());
        // EQUALS on the user id matches both events added by "ada".
        assertEquals(2, events.getEvents(Collections.singletonList(
                new FilterCriterion("userId", "ada", FilterOption.EQUALS))).size());
    }

    @Test
    void monitorIsSavedAndItsEventRaisedAndResolved() {
        IMonitorService monitors = service(IMonitorService.class);
        Monitor monitor = new Monitor();
        monitor.setMonitorId("errors");
        // Group and external id "ALL" are why the monitor counts as active for node corp/000, the
        // engine's own group and external id.
        monitor.setNodeGroupId("ALL");
        monitor.setExternalId("ALL");
        monitor.setType("batchError");
        monitor.setThreshold(1L);
        monitor.setRunPeriod(60);
        monitor.setRunCount(1);
        monitor.setSeverityLevel(Monitor.SEVERITY_CRITICAL);
        monitor.setEnabled(true);
        monitors.saveMonitor(monitor);
        assertTrue(monitors.getActiveMonitorsForNode("corp", "000").stream().anyMatch(m -> "errors".equals(m.getMonitorId())));

        MonitorEvent event = new MonitorEvent();
        event.setMonitorId("errors");
        event.setNodeId(engine.getNodeId());
        // Dropping the milliseconds, e.g. 1,700,000,123,456 ms becomes 1,700,000,123,000 ms, so
        // the event time is a whole second.
        event.setEventTime(new Date(System.currentTimeMillis() / 1000 * 1000));
        event.setType("batchError");
        event.setThreshold(1);
        event.setValue(3);
        event.setCount(1);
        event.setSeverityLevel(Monitor.SEVERITY_CRITICAL);
        monitors.insertMonitorEvent(event);
        // The critical batchError event just inserted is the one row this filter returns.
        assertEquals(1, monitors.getMonitorEventsFiltered(10, "batchError", Monitor.SEVERITY_CRITICAL, null, false).size());

        monitors.updateMonitorEventAsResolved(event);
        // After the event is marked resolved, this filter returns nothing, and reading by monitor
        // id shows it resolved.
        assertTrue(monitors.getMonitorEventsFiltered(10, "batchError", 300, null, false).isEmpty());
        assertTrue(monitors.getMonitorEventsByMonitorId("errors").get(0).isResolved());
    }

    @Test
    void compareRequestIsStoredAndItsStatusRead() {
        ICompareService compares = service(ICompareService.class);
        String nodeId = engine.getNodeId();
        CompareRequest request = new CompareRequest();
        request.setSourceNodeId(nodeId);
        request.setTargetNodeId(nodeId);
        request.setTriggerId("ALL");
        request.setLastUpdateBy("ada");
        // Source and target are both this node, for trigger id "ALL".
        compares.insertCompareRequest(request);
        assertEquals(1, compares.findUnprocessedCompareRequests().size());

        // process() handles the request before it returns, so the unprocessed list is empty
        // straight after.
        compares.process();
        assertTrue(compares.findUnprocessedCompareRequests().isEmpty());
        // Takes the first status, which relies on this being the only compare stored in the
        // database.
        CompareStatus status = compares.findAllCompareStatuses().get(0);
        assertEquals(status.getCompareId(), compares.findCompareStatus(nodeId, status.getCompareId()).getCompareId());
        assertEquals(nodeId, status.getTargetNodeId());
        assertTrue(status.isCompleted());
        assertEquals(1, compares.findCompareRequests(nodeId, status.getCompareId()).size());
    }

    @Test
    void throughputTotalsSplitChangesLoadsAndSystemChannels() {
        IThroughputStatisticManager throughput = (IThroughputStatisticManager) engine.getStatisticManager();
        // Deletes this node's stored stats from the epoch to now, so the totals below come only
        // from the working stats set here.
        throughput.deleteStats(new Date(0), new Date(), engine.getNodeId());
        var working = engine.getStatisticManager().getWorkingChannelStats();
        // computeIfAbsent makes a ChannelStats under the channel id when none exists yet, so each
        // channel's numbers go into the engine's own map.
        working.computeIfAbsent("default", id -> new ChannelStats(null, null, null, null, id)).setDataSent(100);
        working.get("default").setDataLoaded(20);
        working.computeIfAbsent("reload", id -> new ChannelStats(null, null, null, null, id)).setDataLoaded(5);
        working.computeIfAbsent("heartbeat", id -> new ChannelStats(null, null, null, null, id)).setDataSent(1);

        // Over a 24-hour window, the "default" channel gives 100 sent plus 20 loaded = 120; the 5
        // on "reload" and the 1 on "heartbeat" are not in this total.
        assertEquals(120, throughput.getThroughput(24L * 3600 * 1000));
        assertFalse(throughput.isExtrapolated());
        // The 5 rows loaded on "reload" count as reload rows in, and the 1 sent on "heartbeat" as
        // system rows out.
        assertEquals(5, throughput.getReloadRowsIn());
        assertEquals(1, throughput.getSymmetricRowsOut());
        assertEquals(100, throughput.getCdcChannelTotals().get("default").getDataSent());
    }
}
