/*
 * Two H2-backed server engines share one embedded Tomcat on a free port, each served under its own
 * engine name. Setup cross-registers the two with sync URLs and a common node password, and gives
 * both the same item table, trigger and router. The compare helper files a request on corp, then
 * alternates the Compare job between corp and store, copying compare rows across after each run
 * until no compare is active. Both databases are shared by the tests; the chunked test empties
 * item before and after itself.
 */
package com.norsator.symmetric.compare;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.norsator.db.sql.Row;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.SymmetricWebServer;
import org.norsator.symmetric.model.Node;
import org.norsator.symmetric.model.NodeGroup;
import org.norsator.symmetric.model.NodeGroupLink;
import org.norsator.symmetric.model.NodeGroupLinkAction;
import org.norsator.symmetric.model.NodeSecurity;
import org.norsator.symmetric.model.Router;
import org.norsator.symmetric.model.Trigger;
import org.norsator.symmetric.model.TriggerRouter;
import org.norsator.symmetric.service.impl.NodeService;
import org.norsator.symmetric.web.ServerSymmetricEngine;
import org.norsator.symmetric.web.SymmetricEngineHolder;

import com.norsator.symmetric.console.model.CompareRequest;
import com.norsator.symmetric.console.model.CompareTableStatus;
import com.norsator.symmetric.console.service.ICompareService;
import com.norsator.symmetric.console.service.impl.CompareService;

/**
 * Compare and repair between two H2 engines, corp (source, pushes) and store (target, pulled from): each engine's
 * "Compare" job runs its steps (CompareTable, CompareRow, CompareRepair) and the step files move between the nodes
 * over HTTP through each node's CompareUriHandler, served by the launcher's servlet under the nodes' sync URLs
 * (/sync/<engine>/compare, here in an embedded Tomcat) behind the node authentication. The stand-in engine does not
 * replicate configuration, so the test hands each node's changed compare rows to the other as the config channel would.
 */
class CompareAndRepairTest {

    static ISymmetricEngine corp;

    static ISymmetricEngine store;

    static Tomcat tomcat;

    /**
     * Ends with a slash, so appending an engine name gives that node's sync URL.
     */
    static String baseUrl;

    /**
     * Both engines are put in by name so the servlet can serve either node's path.
     */
    static SymmetricEngineHolder holder = new SymmetricEngineHolder();

    /**
     * `COMPARE_KEYS[i]` holds the comma-separated key columns of `COMPARE_TABLES[i]`. `replicate`
     * pairs them by index, so the two arrays must stay in the same order.
     */
    static final String[] COMPARE_TABLES = { "sym_compare_request", "sym_compare_status", "sym_compare_table_status" };

    static final String[] COMPARE_KEYS = { "source_node_id,target_node_id,trigger_id,create_time",
            "source_node_id,compare_id", "source_node_id,compare_id,step_number" };

    @BeforeAll
    static void start() throws Exception {
        File home = Files.createTempDirectory("compare").toFile();
        tomcat = new Tomcat();
        // Port 0 lets the operating system choose a free port; the real port is read back from the
        // connector after start.
        tomcat.setPort(0);
        tomcat.setBaseDir(home.getAbsolutePath());
        // Calling `getConnector` creates the default connector, so Tomcat has something to listen
        // on once started.
        tomcat.getConnector();
        tomcat.start();
        baseUrl = "http://localhost:" + tomcat.getConnector().getLocalPort() + "/sync/";
        // External ids 000 and 001 are the node ids the compare helper uses as source and target.
        corp = engine("corp", "000", baseUrl, home);
        store = engine("store", "001", baseUrl, home);
        holder.getEngines().put("corp", (ServerSymmetricEngine) corp);
        holder.getEngines().put("store", (ServerSymmetricEngine) store);
        Context context = tomcat.addContext("", home.getAbsolutePath());
        Tomcat.addServlet(context, "sync", new SymmetricWebServer.UriHandlerServlet(holder));
        context.addServletMappingDecoded("/sync/*", "sync");
        for (ISymmetricEngine engine : Arrays.asList(corp, store)) {
            // Each engine saves the other's identity with a sync URL under this Tomcat, so one
            // node's calls reach the other's handler.
            ISymmetricEngine other = engine == corp ? store : corp;
            Node node = other.getNodeService().findIdentity();
            node.setSyncUrl(baseUrl + other.getEngineName());
            ((NodeService) engine.getNodeService()).save(node);
            // Both the peer's new security row and the engine's own row get the same password. The
            // HTTP test's good token relies on this.
            for (NodeSecurity security : Arrays.asList(new NodeSecurity(node.getNodeId()),
                    engine.getNodeService().findNodeSecurity(engine.getNodeId()))) {
                security.setNodePassword("secret");
                ((NodeService) engine.getNodeService()).updateNodeSecurity(security);
            }
            engine.getConfigurationService().saveNodeGroup(new NodeGroup("corp"));
            engine.getConfigurationService().saveNodeGroup(new NodeGroup("store"));
            // corp pushes to store, and store waits for corp, matching their roles as source and
            // target.
            engine.getConfigurationService().saveNodeGroupLink(new NodeGroupLink("corp", "store", NodeGroupLinkAction.P));
            engine.getConfigurationService().saveNodeGroupLink(new NodeGroupLink("store", "corp", NodeGroupLinkAction.W));
            Trigger trigger = new Trigger("item", "default");
            engine.getTriggerRouterService().saveTrigger(trigger);
            Router router = new Router("corp to store", new NodeGroupLink("corp", "store"));
            engine.getTriggerRouterService().saveRouter(router);
            engine.getTriggerRouterService().saveTriggerRouter(new TriggerRouter(trigger, router), false);
            // The table exists before `syncTriggers`, so a trigger can be installed on item.
            engine.getSqlTemplate().update("create table item (id int primary key, name varchar(50))");
            engine.getTriggerRouterService().syncTriggers();
        }
    }

    /**
     * Builds a started engine on its own in-memory H2 database. `DB_CLOSE_DELAY=-1` keeps the
     * database alive between connections. Each engine has a staging folder per group and registers
     * with corp.
     */
    static ISymmetricEngine engine(String group, String externalId, String baseUrl, File home) {
        Properties properties = new Properties();
        properties.setProperty("engine.name", group);
        properties.setProperty("db.driver", "org.h2.Driver");
        properties.setProperty("db.url", "jdbc:h2:mem:compare_" + group + ";DB_CLOSE_DELAY=-1");
        properties.setProperty("db.user", "sa");
        properties.setProperty("db.password", "");
        properties.setProperty("group.id", group);
        properties.setProperty("external.id", externalId);
        properties.setProperty("sync.url", baseUrl + group);
        properties.setProperty("registration.url", baseUrl + "corp");
        properties.setProperty("staging.dir", new File(home, group).getAbsolutePath());
        // Background jobs are off, so nothing runs between the test's steps; only the hand-invoked
        // Compare job moves work.
        for (String job : Arrays.asList("route", "push", "pull", "purge", "heartbeat", "monitor", "watchdog", "stat.flush")) {
            properties.setProperty("start." + job + ".job", "false");
        }
        ISymmetricEngine engine = new ServerSymmetricEngine(properties);
        engine.start();
        assertTrue(engine.isStarted());
        return engine;
    }

    @AfterAll
    static void stop() throws Exception {
        // The engines are stopped before Tomcat, the server that carried their calls.
        holder.stop();
        tomcat.stop();
        tomcat.destroy();
    }

    /** Copies the compare rows that one node changed last to the other, as the config channel would. */
    static void replicate(ISymmetricEngine from, ISymmetricEngine to) {
        for (int i = 0; i < COMPARE_TABLES.length; i++) {
            String[] keys = COMPARE_KEYS[i].split(",");
            // For the keys `source_node_id,compare_id` this gives " where source_node_id = ? and
            // compare_id = ?".
            String where = " where " + String.join(" = ? and ", keys) + " = ?";
            for (Row row : from.getSqlTemplate().query("select * from " + COMPARE_TABLES[i])) {
                // Key values are taken from the row in the same order as the placeholders.
                Object[] keyValues = Arrays.stream(keys).map(row::get).toArray();
                List<Row> theirs = to.getSqlTemplate().query("select last_update_time from " + COMPARE_TABLES[i] + where,
                        r -> r, keyValues);
                // The row is copied when the receiver has none or when its copy is not newer.
                // Equal times copy too, and a newer receiver copy is kept.
                if (theirs.isEmpty() || !theirs.get(0).getDateTime("last_update_time").after(row.getDateTime("last_update_time"))) {
                    // Delete then insert acts as an upsert. The column list comes from the row
                    // itself, so it matches `select *`.
                    to.getSqlTemplate().update("delete from " + COMPARE_TABLES[i] + where, keyValues);
                    to.getSqlTemplate().update("insert into " + COMPARE_TABLES[i] + " (" + String.join(", ", row.keySet())
                            + ") values (" + String.join(", ", Collections.nCopies(row.size(), "?")) + ")",
                            row.values().toArray());
                }
            }
        }
    }

    /** Runs the Compare job on both nodes until the compare is done, handing the compare rows to the target. */
    static CompareTableStatus compare(CompareRequest request) throws Exception {
        // The request is stored on corp, the source node.
        ICompareService compares = corp.getExtensionService().getExtensionPoint(ICompareService.class);
        request.setSourceNodeId("000");
        request.setTargetNodeId("001");
        request.setTriggerId("ALL");
        request.setLastUpdateBy("test");
        compares.insertCompareRequest(request);
        // At most 12 rounds. Each round runs corp's step, then store's step, handing the changed
        // rows over after each so the other node sees the new step state.
        for (int i = 0; i < 12; i++) {
            assertTrue(corp.getJobManager().getJob("Compare").invoke(true));
            replicate(corp, store);
            assertTrue(store.getJobManager().getJob("Compare").invoke(true));
            replicate(store, corp);
            // Ends early as soon as corp sees no active compare.
            if (compares.findActiveCompareStatuses().isEmpty()) {
                break;
            }
        }
        assertTrue(compares.findActiveCompareStatuses().isEmpty());
        // Item is the only triggered table, so exactly one table status is expected for the
        // compare.
        List<CompareTableStatus> statuses = compares.findCompareTableStatuses("000",
                compares.findAllCompareStatuses().get(0).getCompareId());
        assertEquals(1, statuses.size());
        return statuses.get(0);
    }

    @Test
    void compareCountsMatchingDifferentMissingAndExtraRowsAndRepairFixesTheTarget() throws Exception {
        // Ids 1 and 2 match, 3 differs, 4 and 5 are missing from store, and 6 is extra. This gives
        // source 5 rows and target 4.
        corp.getSqlTemplate().update("insert into item values (1, 'a'), (2, 'b'), (3, 'c'), (4, 'd'), (5, 'e')");
        store.getSqlTemplate().update("insert into item values (1, 'a'), (2, 'b'), (3, 'changed'), (6, 'extra')");

        CompareRequest request = new CompareRequest();
        request.setUseRowLevel(true);
        CompareTableStatus status = compare(request);
        assertFalse(status.isErrorFlag(), status.getErrorMessage());
        assertFalse(status.isMatchFlag());
        assertEquals(5, status.getSourceRowCount());
        assertEquals(4, status.getTargetRowCount());
        assertEquals(2, status.getRowMatchCount());
        assertEquals(1, status.getRowDiffCount());
        assertEquals(2, status.getRowMissingCount());
        assertEquals(1, status.getRowExtraCount());

        // A second request with repair turned on. Afterwards the status must be OK and both tables
        // must list identical rows.
        request = new CompareRequest();
        request.setUseRowLevel(true);
        request.setUseRepair(true);
        status = compare(request);
        assertFalse(status.isErrorFlag(), status.getErrorMessage());
        assertEquals(CompareService.STATUS_OK, status.getStatus());
        assertEquals(corp.getSqlTemplate().query("select id, name from item order by id", row -> row.toString()),
                store.getSqlTemplate().query("select id, name from item order by id", row -> row.toString()));
    }

    @Test
    void chunkedCompareFindsARowPastTheOtherSidesLastKey() throws Exception {
        // Keys sort as text, so every id has six digits and the one extra row sorts last.
        try {
            // In the first pass corp has ids 100001–200001 and store has one more, 200002, so one
            // row is extra. The second pass swaps the counts, so one row is missing.
            for (int[] counts : new int[][] { { 100001, 100002 }, { 100002, 100001 } }) {
                corp.getSqlTemplate().update("delete from item");
                store.getSqlTemplate().update("delete from item");
                corp.getSqlTemplate().update("insert into item select x, 'n' || x from system_range(100001, ?)", 100000 + counts[0]);
                store.getSqlTemplate().update("insert into item select x, 'n' || x from system_range(100001, ?)", 100000 + counts[1]);
                CompareRequest request = new CompareRequest();
                request.setUseRowLevel(true);
                request.setUseChunking(true);
                // The compare runs under a 60-second preemptive timeout, so a chunked step that
                // never finishes fails the test instead of stalling it.
                CompareTableStatus status = assertTimeoutPreemptively(Duration.ofSeconds(60), () -> compare(request));
                assertFalse(status.isErrorFlag(), status.getErrorMessage());
                assertEquals(counts[1] > counts[0] ? 1 : 0, status.getRowExtraCount());
                assertEquals(counts[0] > counts[1] ? 1 : 0, status.getRowMissingCount());
            }
        } finally {
            // Cleared even on failure so the other test starts with empty tables.
            corp.getSqlTemplate().update("delete from item");
            store.getSqlTemplate().update("delete from item");
        }
    }

    @Test
    void aCallerWithAWrongTokenIsRefusedAndTheHandlersCodesReachTheCaller() throws Exception {
        // Asks store's compare handler on behalf of node 000. Each request appends its own token
        // to the empty parameter at the end.
        String url = baseUrl + "store/compare?nodeId=000&sourceNodeId=000&compareId=99&stepNum=1&securityToken=";
        HttpURLConnection wrong = (HttpURLConnection) new URL(url + "wrong").openConnection();
        // A wrong token is refused with 403 and a body naming the calling node.
        assertEquals(403, wrong.getResponseCode());
        assertEquals("Node 000: FORBIDDEN", new String(wrong.getErrorStream().readAllBytes(), StandardCharsets.UTF_8));
        HttpURLConnection good = (HttpURLConnection) new URL(url + "secret").openConnection();
        // With the shared password, authentication passes and the handler's own code 671 and
        // message reach the caller unchanged.
        assertEquals(671, good.getResponseCode());
        assertEquals("Service not ready", new String(good.getErrorStream().readAllBytes(), StandardCharsets.UTF_8));
    }
}
