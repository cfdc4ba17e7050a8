/*
 * Sets up an in-memory H2 engine with region and orders tables, both captured on the default
 * channel toward a single store node. It declares a table group in which region is the root and
 * orders hangs from it by REGION_ID. The test writes a region update straight into an outgoing
 * batch for that node, without routing, and extracts the batch to text. The expected output holds
 * the region row, then only the orders whose REGION_ID matches it, then the batch's commit line.
 */
package com.norsator.symmetric.route;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.StringWriter;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.norsator.db.sql.ISqlTransaction;
import org.norsator.symmetric.ClientSymmetricEngine;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.io.data.DataEventType;
import org.norsator.symmetric.model.AbstractBatch;
import org.norsator.symmetric.model.Channel;
import org.norsator.symmetric.model.Data;
import org.norsator.symmetric.model.Node;
import org.norsator.symmetric.model.NodeGroup;
import org.norsator.symmetric.model.NodeGroupLink;
import org.norsator.symmetric.model.NodeGroupLinkAction;
import org.norsator.symmetric.model.Router;
import org.norsator.symmetric.model.Trigger;
import org.norsator.symmetric.model.TriggerRouter;
import org.norsator.symmetric.service.impl.DataService;
import org.norsator.symmetric.service.impl.NodeService;

import com.norsator.symmetric.console.model.TableGroup;
import com.norsator.symmetric.console.service.ITableGroupService;

/**
 * The engine extracts an outgoing batch through the reader of the registered db.ProExtractDataReaderFactory: a captured
 * row of a table group's root table goes out with the rows of the group that hang from it (ITableGroupService).
 */
class TableGroupExtractOnEngineTest {

    /**
     * The engine is created once in startEngine, used by the test and stopped in stopEngine.
     */
    static ISymmetricEngine engine;

    @BeforeAll
    static void startEngine() {
        Properties properties = new Properties();
        properties.setProperty("engine.name", "table-group-extract");
        properties.setProperty("db.driver", "org.h2.Driver");
        properties.setProperty("db.url", "jdbc:h2:mem:table_group_extract;DB_CLOSE_DELAY=-1");
        properties.setProperty("db.user", "sa");
        properties.setProperty("db.password", "");
        properties.setProperty("group.id", "corp");
        properties.setProperty("external.id", "000");
        properties.setProperty("sync.url", "http://localhost:31415/sync/table-group-extract");
        // No background job runs, so the batch is extracted only by the explicit call in the test.
        for (String job : Arrays.asList("route", "push", "pull", "purge", "heartbeat", "monitor", "watchdog", "stat.flush")) {
            properties.setProperty("start." + job + ".job", "false");
        }
        engine = new ClientSymmetricEngine(properties, false);
        engine.start();
        engine.getSqlTemplate().update("create table region (id int primary key, name varchar(10))");
        engine.getSqlTemplate().update("create table orders (id int primary key, region_id int, total int)");
        engine.getSqlTemplate().update("insert into region values (1, 'north'), (2, 'south')");
        // Region 1 owns orders 7 and 8. Order 9 belongs to region 2 and must not follow a change
        // to region 1.
        engine.getSqlTemplate().update("insert into orders values (7, 1, 10), (8, 1, 20), (9, 2, 30)");
        engine.getConfigurationService().saveChannel(new Channel("default", 1), true);
        engine.getConfigurationService().saveNodeGroup(new NodeGroup("store"));
        engine.getConfigurationService().saveNodeGroupLink(new NodeGroupLink("corp", "store", NodeGroupLinkAction.W));
        ((NodeService) engine.getNodeService()).save(new Node("001", "store"));
        Router router = new Router("stores", new NodeGroupLink("corp", "store"));
        engine.getTriggerRouterService().saveRouter(router);
        for (String table : Arrays.asList("region", "orders")) {
            Trigger trigger = new Trigger(table, "default");
            engine.getTriggerRouterService().saveTrigger(trigger);
            engine.getTriggerRouterService().saveTriggerRouter(new TriggerRouter(trigger, router), false);
        }
        // Creates the capture triggers, so the test finds an active trigger history for region.
        engine.getTriggerRouterService().syncTriggers();

        ITableGroupService tableGroups = engine.getExtensionService().getExtensionPoint(ITableGroupService.class);
        TableGroup group = new TableGroup();
        group.setId("by store");
        group.setNodeGroupLink(new NodeGroupLink("corp", "store"));
        group.setWriterType(TableGroup.WriterType.DEFAULT);
        tableGroups.saveTableGroup(group);
        // region is the root, with no parent and no columns. orders links its REGION_ID to the
        // parent's ID, and that link is how its rows are found for a region row.
        tableGroups.saveTableGroupHier(TableGroupRouterTest.hier("region", null, null, null, null));
        tableGroups.saveTableGroupHier(TableGroupRouterTest.hier("orders", "region", null, "REGION_ID", "ID"));
    }

    @AfterAll
    static void stopEngine() {
        engine.stop();
    }

    @Test
    void extractingAParentRowAlsoEmitsItsChildRows() {
        // Row data and primary key are quoted CSV. Key "1" names region 1, whose children are
        // orders 7 and 8.
        Data data = new Data("region", DataEventType.UPDATE, "\"1\",\"north\"", "\"1\"", engine.getTriggerRouterService()
                .getActiveTriggerHistories("region").get(0), "default", null, null);
        ISqlTransaction transaction = engine.getSqlTemplate().startSqlTransaction();
        // Writes the data, its data event and an outgoing batch with status NE in one transaction,
        // and returns the new batch id, which the expected commit line uses.
        long batchId = ((DataService) engine.getDataService()).insertDataAndDataEventAndOutgoingBatch(transaction, data,
                "001", false, 0, "test", AbstractBatch.Status.NE, null, 1);
        // The transaction is committed before extracting, so the batch and its data are in the
        // database when the extractor reads them.
        transaction.commit();
        transaction.close();
        StringWriter writer = new StringWriter();
        engine.getDataExtractorService().extractOnlyOutgoingBatch("001", batchId, writer);
        // \R matches any line-break sequence, so the split does not depend on the line ending the
        // writer produces.
        List<String> lines = Arrays.asList(writer.toString().split("\\R"));
        // The first three lines are left out of the comparison. The rest must be the region
        // update, then orders 7 and 8 as updates with order 9 absent, then the commit line
        // carrying the batch id.
        assertEquals(List.of("table,region", "u,\"1\",\"north\"", "table,orders", "u,\"7\",\"1\",\"10\"",
                "u,\"8\",\"1\",\"20\"", "commit," + batchId), lines.subList(3, lines.size()), writer.toString());
    }
}
