package com.norsator.symmetric.console.ui.wizard.load;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Properties;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.norsator.symmetric.ClientSymmetricEngine;
import org.norsator.symmetric.model.AbstractBatch;
import org.norsator.symmetric.model.Node;
import org.norsator.symmetric.model.NodeGroupLink;
import org.norsator.symmetric.model.OutgoingBatch;
import org.norsator.symmetric.model.Router;
import org.norsator.symmetric.model.TableReloadRequest;
import org.norsator.symmetric.model.TableReloadStatus;
import org.norsator.symmetric.model.Trigger;
import org.norsator.symmetric.model.TriggerRouter;

import com.github.mvysny.kaributesting.v10.MockVaadin;
import com.norsator.symmetric.console.model.ConsoleEvent;
import com.norsator.symmetric.console.model.ConsoleUser;
import com.norsator.symmetric.console.service.IConsoleEventService;
import com.norsator.symmetric.console.ui.common.IUIController;

/**
 * The load data wizard's last step requests a load of the chosen tables from this node to the
 * targets, with the chosen action before it, logs it, and runs the initial load queue and extract jobs,
 * which turn the request into a load whose reload batch is staged.
 */
class SummaryScreenTest {

    ClientSymmetricEngine engine;

    List<String> views = new ArrayList<>();

    @BeforeEach
    void startEngine() {
        MockVaadin.setup();
        Properties properties = new Properties();
        properties.setProperty("engine.name", "load-" + System.nanoTime());
        properties.setProperty("group.id", "corp");
        properties.setProperty("external.id", "000");
        properties.setProperty("db.driver", "org.h2.Driver");
        properties.setProperty("db.url", "jdbc:h2:mem:load" + System.nanoTime() + ";DB_CLOSE_DELAY=-1");
        properties.setProperty("db.user", "sa");
        properties.setProperty("db.password", "");
        for (String job : List.of("route", "push", "pull", "purge", "heartbeat", "monitor", "watchdog", "stat.flush")) {
            properties.setProperty("start." + job + ".job", "false");
        }
        engine = new ClientSymmetricEngine(properties, false);
        engine.start();
    }

    @AfterEach
    void tearDown() {
        engine.destroy();
        MockVaadin.tearDown();
    }

    @Test
    void aFullLoadThatTruncatesFirstRequestsAllTablesForTheTargetAndIsQueuedAndExtracted() throws Exception {
        engine.getSqlTemplate().update("create table item (id integer primary key)");
        Router router = new Router("corp_2_store", new NodeGroupLink("corp", "store"));
        engine.getTriggerRouterService().saveRouter(router);
        Trigger trigger = new Trigger("item", "default");
        engine.getTriggerRouterService().saveTrigger(trigger);
        engine.getTriggerRouterService().saveTriggerRouter(new TriggerRouter(trigger, router), false);
        engine.getTriggerRouterService().syncTriggers();
        Node store = engine.getNodeService().findNode(engine.getRegistrationService().openRegistration("store", "001"));
        LoadWizardContext context = new LoadWizardContext();
        context.setSourceNodes(List.of(engine.getNodeService().findIdentity()));
        context.setTargetNodes(List.of(store));
        context.setFullLoad(true);
        context.setTablesSelected(new HashSet<>());
        context.setBeforeOption("Truncate the table(s).");
        IUIController controller = controller();
        LoadDataWizard wizard = new LoadDataWizard(controller, context, "000", List.of(store), true);
        SummaryScreen screen = new SummaryScreen(wizard, controller, context);

        screen.finish();

        IConsoleEventService events = engine.getExtensionService().getExtensionPoint(IConsoleEventService.class);
        for (int i = 0; i < 100 && events.getEvents(null).size() < 3; i++) {
            Thread.sleep(100);
        }
        List<ConsoleEvent> logged = events.getEvents(null);
        assertEquals(List.of("Run Job Now", "Run Job Now", "Send load"),
                logged.stream().map(ConsoleEvent::getEventCode).toList());
        assertEquals(List.of("Initial Load Extract", "Initial Load Queue"),
                List.of(logged.get(0).getValue(), logged.get(1).getValue()));
        assertEquals("Full Load, Tables[0], Create First[false], Delete First[false], customSQL[truncate table %s]",
                logged.get(2).getValue());
        assertEquals(List.of("Manage/Outgoing Loads"), views);

        assertTrue(engine.getDataService().getTableReloadRequestToProcess("000").isEmpty());
        List<List<TableReloadRequest>> requests = List.copyOf(engine.getDataService().getTableReloadRequestByLoadIdMap().values());
        assertEquals(1, requests.size());
        TableReloadRequest request = requests.get(0).get(0);
        assertEquals("001", request.getTargetNodeId());
        assertEquals("ALL", request.getTriggerId());
        assertEquals("truncate table %s", request.getBeforeCustomSql());
        assertFalse(request.isCreateTable());
        assertTrue(request.isProcessed());
        // the queue job made the load: a truncate batch and a reload batch for the table, which the extract job staged
        TableReloadStatus status = engine.getDataService().getTableReloadStatusByLoadId(request.getLoadId());
        assertEquals("001", status.getTargetNodeId());
        assertEquals(1, status.getTableCount());
        List<OutgoingBatch> batches = engine.getOutgoingBatchService().getOutgoingBatchByLoad(request.getLoadId()).getBatches();
        assertEquals(2, batches.size());
        for (OutgoingBatch batch : batches) {
            assertEquals(AbstractBatch.Status.NE, batch.getStatus());
        }
        OutgoingBatch reload = batches.get(1);
        assertEquals(1, reload.getExtractCount());
        assertTrue(engine.getStagingManager().find("outgoing", "001", reload.getBatchId()).exists());
    }

    IUIController controller() {
        ConsoleUser user = new ConsoleUser();
        user.setUserId("tester");
        return (IUIController) Proxy.newProxyInstance(IUIController.class.getClassLoader(),
                new Class<?>[] { IUIController.class }, (proxy, method, args) -> {
                    switch (method.getName()) {
                    case "getMessage":
                        return args.length > 1 ? String.format((String) args[0], (Object[]) args[1]) : args[0];
                    case "getSymmetricEngine":
                        return engine;
                    case "getConsoleUser":
                        return user;
                    case "getConsoleEventService":
                        return engine.getExtensionService().getExtensionPoint(IConsoleEventService.class);
                    case "getContextPath":
                        return "";
                    case "getUI":
                        return Optional.empty();
                    case "goToView":
                        views.add(args[0] + "/" + ((Object[]) args[1])[0]);
                        return null;
                    case "hashCode":
                        return System.identityHashCode(proxy);
                    case "equals":
                        return proxy == args[0];
                    default:
                        throw new UnsupportedOperationException(method.getName());
                    }
                });
    }
}
