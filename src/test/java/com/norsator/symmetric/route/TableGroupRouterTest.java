/*
 * Sets up an in-memory H2 engine with a captured orders table and a region table that maps each
 * region id to a store id. It declares an assignment table group in which orders hangs from region
 * by REGION_ID. The route helper builds a change to order 7 and hands it, with three candidate
 * stores, to the router the router service holds under the name TableGroupRouter. The test checks
 * which stores come back for an insert, an update that moves the order, and a delete whose region
 * does not exist.
 */
package com.norsator.symmetric.route;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.norsator.db.model.Table;
import org.norsator.symmetric.ClientSymmetricEngine;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.io.data.DataEventType;
import org.norsator.symmetric.model.Data;
import org.norsator.symmetric.model.DataMetaData;
import org.norsator.symmetric.model.Node;
import org.norsator.symmetric.model.NodeGroup;
import org.norsator.symmetric.model.NodeGroupLink;
import org.norsator.symmetric.model.NodeGroupLinkAction;
import org.norsator.symmetric.model.Router;
import org.norsator.symmetric.model.Trigger;
import org.norsator.symmetric.model.TriggerRouter;
import org.norsator.symmetric.route.IDataRouter;
import org.norsator.symmetric.route.SimpleRouterContext;

import com.norsator.symmetric.console.model.TableGroup;
import com.norsator.symmetric.console.model.TableGroupHier;
import com.norsator.symmetric.console.service.ITableGroupService;

/**
 * The engine's router service hands out TableGroupRouter (registered as an IDataRouter); for a table of an assignment
 * table group it routes a change to the nodes whose root row the changed row reaches (ITableGroupService,
 * TableGroupHelper): an order moved from one region to another goes to the store losing it and the one gaining it.
 */
class TableGroupRouterTest {

    /**
     * The engine is started once for the class and shared by startEngine, route and stopEngine.
     */
    static ISymmetricEngine engine;

    /**
     * These are the candidate nodes passed to routeToNodes; the returned node ids are always
     * checked against these three.
     */
    static Set<Node> stores = Set.of(new Node("001", "store"), new Node("002", "store"), new Node("003", "store"));

    @BeforeAll
    static void startEngine() {
        Properties properties = new Properties();
        properties.setProperty("engine.name", "table-group-router");
        properties.setProperty("db.driver", "org.h2.Driver");
        properties.setProperty("db.url", "jdbc:h2:mem:table_group_router;DB_CLOSE_DELAY=-1");
        properties.setProperty("db.user", "sa");
        properties.setProperty("db.password", "");
        properties.setProperty("group.id", "corp");
        properties.setProperty("external.id", "000");
        properties.setProperty("sync.url", "http://localhost:31415/sync/table-group-router");
        for (String job : Arrays.asList("route", "push", "pull", "purge", "heartbeat", "monitor", "watchdog", "stat.flush")) {
            properties.setProperty("start." + job + ".job", "false");
        }
        engine = new ClientSymmetricEngine(properties, false);
        engine.start();
        engine.getSqlTemplate().update("create table region (id int primary key, store_id varchar(10))");
        engine.getSqlTemplate().update("create table orders (id int primary key, region_id int, total int)");
        // Region 1 belongs to store 001, region 2 to 002 and region 3 to 003. No orders rows are
        // inserted, so the routing tested here works from the change's row data alone.
        engine.getSqlTemplate().update("insert into region values (1, '001'), (2, '002'), (3, '003')");
        engine.getConfigurationService().saveNodeGroup(new NodeGroup("store"));
        engine.getConfigurationService().saveNodeGroupLink(new NodeGroupLink("corp", "store", NodeGroupLinkAction.W));
        // Only orders gets a trigger, so route can take the first trigger router and the first
        // active trigger history.
        Trigger trigger = new Trigger("orders", "default");
        engine.getTriggerRouterService().saveTrigger(trigger);
        Router router = new Router("stores", new NodeGroupLink("corp", "store"));
        engine.getTriggerRouterService().saveRouter(router);
        engine.getTriggerRouterService().saveTriggerRouter(new TriggerRouter(trigger, router), false);
        engine.getTriggerRouterService().syncTriggers();

        ITableGroupService tableGroups = engine.getExtensionService().getExtensionPoint(ITableGroupService.class);
        TableGroup group = new TableGroup();
        group.setId("by store");
        group.setNodeGroupLink(new NodeGroupLink("corp", "store"));
        group.setWriterType(TableGroup.WriterType.ASSIGNMENT);
        tableGroups.saveTableGroup(group);
        // region is the root, and STORE_ID holds the node id. orders joins its REGION_ID to
        // region's ID.
        tableGroups.saveTableGroupHier(hier("region", null, "STORE_ID", null, null));
        tableGroups.saveTableGroupHier(hier("orders", "region", null, "REGION_ID", "ID"));
    }

    /**
     * Builds one hierarchy row of the "by store" group, with the table name as both the id and the
     * source table. Parent, primary, local and parent columns may each be null.
     * TableGroupExtractOnEngineTest calls it as well.
     */
    static TableGroupHier hier(String table, String parent, String primary, String local, String parentColumns) {
        TableGroupHier hier = new TableGroupHier();
        hier.setId(table);
        hier.setTableGroupId("by store");
        hier.setParentId(parent);
        hier.setSourceTableName(table);
        hier.setPrimaryColumnNames(primary);
        hier.setLocalColumnNames(local);
        hier.setParentColumnNames(parentColumns);
        return hier;
    }

    @AfterAll
    static void stopEngine() {
        engine.stop();
    }

    /**
     * rowData and oldData are quoted CSV of id, region_id and total, and the key is always order
     * 7. The node ids returned are copied into a sorted set.
     */
    Set<String> route(DataEventType type, String rowData, String oldData) {
        TriggerRouter triggerRouter = engine.getTriggerRouterService().getTriggerRouters(false).get(0);
        // DataMetaData needs the table's metadata alongside the data, so it is read from the
        // platform's table cache.
        Table table = engine.getTargetDialect().getPlatform().getTableFromCache(null, null, "orders", false);
        Data data = new Data("orders", type, rowData, "\"7\"", engine.getTriggerRouterService()
                .getActiveTriggerHistories("orders").get(0), "default", null, null);
        data.setOldData(oldData);
        // The router is looked up by the name it is registered under in the router service.
        IDataRouter router = engine.getRouterService().getRouters().get("TableGroupRouter");
        return new TreeSet<>(router.routeToNodes(new SimpleRouterContext(), new DataMetaData(data, table, triggerRouter,
                engine.getConfigurationService().getChannel("default")), stores, false, false, triggerRouter));
    }

    @Test
    void routesAChangeToTheStoresGainingAndLosingTheRow() {
        // The new row is in region 2 and there is no old row, so only store 002 is chosen.
        assertEquals(Set.of("002"), route(DataEventType.INSERT, "\"7\",\"2\",\"10\"", null));
        // The old row is in region 1 and the new row in region 2, so both the losing store 001 and
        // the gaining store 002 receive the change.
        assertEquals(Set.of("001", "002"), route(DataEventType.UPDATE, "\"7\",\"2\",\"10\"", "\"7\",\"1\",\"10\""));
        // A delete whose row reaches no store goes to every store.
        assertEquals(Set.of("001", "002", "003"), route(DataEventType.DELETE, null, "\"7\",\"9\",\"10\""));
    }
}
