package com.norsator.symmetric.console.ui.wizard.compare;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.norsator.symmetric.ClientSymmetricEngine;
import org.norsator.symmetric.model.Node;

import com.github.mvysny.kaributesting.v10.MockVaadin;
import com.norsator.symmetric.console.model.CompareRequest;
import com.norsator.symmetric.console.model.ConsoleEvent;
import com.norsator.symmetric.console.model.ConsoleUser;
import com.norsator.symmetric.console.service.ICompareService;
import com.norsator.symmetric.console.service.IConsoleEventService;
import com.norsator.symmetric.console.ui.common.IUIController;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.radiobutton.RadioButtonGroup;

/**
 * The compare wizard's last step stores one compare request per source and target node at the
 * chosen depth, and records the request as a console event.
 */
class ReportOrRepairScreenTest {

    ClientSymmetricEngine engine;

    List<String> views = new ArrayList<>();

    @BeforeEach
    void startEngine() {
        MockVaadin.setup();
        Properties properties = new Properties();
        properties.setProperty("engine.name", "compare-" + System.nanoTime());
        properties.setProperty("group.id", "corp");
        properties.setProperty("external.id", "000");
        properties.setProperty("db.driver", "org.h2.Driver");
        properties.setProperty("db.url", "jdbc:h2:mem:compare" + System.nanoTime() + ";DB_CLOSE_DELAY=-1");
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
    void finishRequestsARowCountCompareOfAllTablesToTheTarget() {
        ICompareService compareService = engine.getExtensionService().getExtensionPoint(ICompareService.class);
        Node store = new Node("001", "store");
        CompareWizardContext context = new CompareWizardContext();
        context.setCompareService(compareService);
        context.setSourceNodes(List.of(engine.getNodeService().findIdentity()));
        context.setTargetNodes(List.of(store));
        context.setCompareAllTables(true);
        IUIController controller = controller();
        CompareWizard wizard = new CompareWizard(controller, context, "000", List.of(store), false, compareService);
        ReportOrRepairScreen screen = new ReportOrRepairScreen(wizard, controller, context);
        select(screen, ReportOrRepairScreen.OPTION_LEV2);

        screen.finish();

        List<CompareRequest> requests = compareService.findUnprocessedCompareRequests();
        assertEquals(1, requests.size());
        CompareRequest request = requests.get(0);
        assertEquals("000", request.getSourceNodeId());
        assertEquals("001", request.getTargetNodeId());
        assertEquals("ALL", request.getTriggerId());
        assertTrue(request.isUseRowLevel());
        assertFalse(request.isUseRepair());
        assertEquals("tester", request.getLastUpdateBy());
        List<ConsoleEvent> events = engine.getExtensionService().getExtensionPoint(IConsoleEventService.class)
                .getEvents(null);
        assertEquals("Compare Requested", events.get(0).getEventCode());
        assertEquals("001", events.get(0).getTargetNode());
        assertTrue(events.get(0).getValue().startsWith("ALL tables"), events.get(0).getValue());
        assertEquals(List.of("Manage/Comparison"), views);
    }

    @SuppressWarnings("unchecked")
    static void select(Component root, String option) {
        if (root instanceof RadioButtonGroup) {
            ((RadioButtonGroup<String>) root).setValue(option);
        }
        root.getChildren().forEach(child -> select(child, option));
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
