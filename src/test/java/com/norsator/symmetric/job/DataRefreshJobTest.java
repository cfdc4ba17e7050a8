/*
 * Starts one engine in the corp group and links it to a store group holding node 001. It then
 * routes three tables: item with data refresh type full, price with differences, and note with
 * none. Most background jobs are turned off, so the Data Refresh job runs only when the test
 * invokes it. The test then reads the reload requests table and the compare service's unprocessed
 * requests, expecting exactly one of each and both aimed at node 001.
 */
package com.norsator.symmetric.job;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.norsator.db.sql.Row;
import org.norsator.symmetric.ClientSymmetricEngine;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.model.Node;
import org.norsator.symmetric.model.NodeGroup;
import org.norsator.symmetric.model.NodeGroupLink;
import org.norsator.symmetric.model.NodeGroupLinkAction;
import org.norsator.symmetric.model.Router;
import org.norsator.symmetric.model.Trigger;
import org.norsator.symmetric.model.TriggerRouter;
import org.norsator.symmetric.service.impl.NodeService;

import com.norsator.symmetric.console.model.CompareRequest;
import com.norsator.symmetric.console.service.ICompareService;

/**
 * The engine's "Data Refresh" job (DataRefreshJob, ProDataRefreshService) asks, for each table routing that names a
 * data refresh type, a full reload ("full") or a compare and repair ("differences") for each node of the target group;
 * table routings without a type are left alone.
 */
class DataRefreshJobTest {

    /**
     * Started once for the class and stopped after all tests, so every test sees the configuration
     * made in startEngine.
     */
    static ISymmetricEngine engine;

    @BeforeAll
    static void startEngine() {
        Properties properties = new Properties();
        properties.setProperty("engine.name", "data-refresh");
        properties.setProperty("db.driver", "org.h2.Driver");
        properties.setProperty("db.url", "jdbc:h2:mem:data-refresh;DB_CLOSE_DELAY=-1");
        properties.setProperty("db.user", "sa");
        properties.setProperty("db.password", "");
        properties.setProperty("group.id", "corp");
        properties.setProperty("external.id", "000");
        // Sets a sync URL for this node.
        properties.setProperty("sync.url", "http://localhost:31415/sync/data-refresh");
        // Turns off the listed jobs, so none of them runs alongside the test and changes its
        // tables.
        for (String job : Arrays.asList("route", "push", "pull", "purge", "heartbeat", "monitor", "watchdog", "stat.flush")) {
            properties.setProperty("start." + job + ".job", "false");
        }
        engine = new ClientSymmetricEngine(properties, false);
        // start is used instead of setup, so the job manager that the test asks for the Data
        // Refresh job is running.
        engine.start();
        engine.getConfigurationService().saveNodeGroup(new NodeGroup("store"));
        // The corp to store link is what the router below routes along. Node 001 is the only node
        // in the store group, which is why each request is expected once.
        engine.getConfigurationService().saveNodeGroupLink(new NodeGroupLink("corp", "store", NodeGroupLinkAction.W));
        ((NodeService) engine.getNodeService()).save(new Node("001", "store"));
        Router router = new Router("corp to store", new NodeGroupLink("corp", "store"));
        engine.getTriggerRouterService().saveRouter(router);
        for (String table : Arrays.asList("item", "price", "note")) {
            engine.getSqlTemplate().update("create table " + table + " (id int primary key)");
            Trigger trigger = new Trigger(table, "default");
            engine.getTriggerRouterService().saveTrigger(trigger);
            TriggerRouter triggerRouter = new TriggerRouter(trigger, router);
            // item asks for a full reload, price asks for differences, and note gets null, so it
            // must produce no request.
            triggerRouter.setDataRefreshType(table.equals("item") ? "full" : table.equals("price") ? "differences" : null);
            engine.getTriggerRouterService().saveTriggerRouter(triggerRouter, false);
        }
    }

    @AfterAll
    static void stopEngine() {
        engine.stop();
    }

    @Test
    void requestsAReloadOrACompareForTheTableRoutingsThatAskForIt() {
        // The test requires invoke(true) on the Data Refresh job to return true.
        assertTrue(engine.getJobManager().getJob("Data Refresh").invoke(true));

        List<Row> reloads = engine.getSqlTemplate().query("select * from sym_table_reload_request", row -> row);
        // Only item asked for a full reload, so exactly one reload request exists, for node 001.
        assertEquals(1, reloads.size());
        assertEquals("item", reloads.get(0).getString("trigger_id"));
        assertEquals("001", reloads.get(0).getString("target_node_id"));
        List<CompareRequest> compares = engine.getExtensionService().getExtensionPoint(ICompareService.class)
                .findUnprocessedCompareRequests();
        // Only price asked for differences, so exactly one compare request is left unprocessed.
        assertEquals(1, compares.size());
        assertEquals("price", compares.get(0).getTriggerId());
        assertEquals("001", compares.get(0).getTargetNodeId());
        // A differences refresh turns into a compare that also repairs.
        assertTrue(compares.get(0).isUseRepair());
    }
}
