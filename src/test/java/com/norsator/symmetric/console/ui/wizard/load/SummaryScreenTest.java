package com.norsator.symmetric.console.ui.wizard.load;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.norsator.symmetric.ClientSymmetricEngine;
import org.norsator.symmetric.model.Node;
import org.norsator.symmetric.model.TableReloadRequest;

import com.github.mvysny.kaributesting.v10.MockVaadin;
import com.norsator.symmetric.console.model.ConsoleEvent;
import com.norsator.symmetric.console.model.ConsoleUser;
import com.norsator.symmetric.console.service.IConsoleEventService;
import com.norsator.symmetric.console.ui.common.IUIController;

/**
 * The load data wizard's last step requests a load of the chosen tables from this node to the
 * targets, with the chosen action before it, and logs it.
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
    void aFullLoadThatTruncatesFirstRequestsAllTablesForTheTarget() {
        Node store = new Node("001", "store");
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

        List<TableReloadRequest> requests = engine.getDataService().getTableReloadRequestToProcess("000");
        assertEquals(1, requests.size());
        TableReloadRequest request = requests.get(0);
        assertEquals("001", request.getTargetNodeId());
        assertEquals("ALL", request.getTriggerId());
        assertEquals("truncate table %s", request.getBeforeCustomSql());
        assertFalse(request.isCreateTable());
        ConsoleEvent event = engine.getExtensionService().getExtensionPoint(IConsoleEventService.class)
                .getEvents(null).get(0);
        assertEquals("Send load", event.getEventCode());
        assertEquals("Full Load, Tables[0], Create First[false], Delete First[false], customSQL[truncate table %s]",
                event.getValue());
        assertEquals(List.of("Manage/Outgoing Loads"), views);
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
