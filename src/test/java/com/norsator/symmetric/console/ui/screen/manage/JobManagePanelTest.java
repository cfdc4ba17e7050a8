package com.norsator.symmetric.console.ui.screen.manage;

import static com.github.mvysny.kaributesting.v10.LocatorJ._get;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.norsator.symmetric.ClientSymmetricEngine;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.job.IJob;

import com.github.mvysny.kaributesting.v10.ButtonKt;
import com.github.mvysny.kaributesting.v10.MockVaadin;
import com.norsator.symmetric.console.model.ConsoleEvent;
import com.norsator.symmetric.console.model.ConsolePrivilege;
import com.norsator.symmetric.console.model.ConsoleUser;
import com.norsator.symmetric.console.service.IConsoleEventService;
import com.norsator.symmetric.console.ui.common.IUIController;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.grid.Grid;

/** The Manage > Jobs tab lists the engine's jobs and starts and stops them for a user who may. */
class JobManagePanelTest {

    static ISymmetricEngine engine;

    @BeforeAll
    static void startEngine() {
        Properties properties = new Properties();
        properties.setProperty("engine.name", "jobs-panel");
        properties.setProperty("db.driver", "org.h2.Driver");
        properties.setProperty("db.url", "jdbc:h2:mem:jobs-panel;DB_CLOSE_DELAY=-1");
        properties.setProperty("db.user", "sa");
        properties.setProperty("db.password", "");
        properties.setProperty("group.id", "corp");
        properties.setProperty("external.id", "000");
        properties.setProperty("sync.url", "http://localhost:31415/sync/jobs-panel");
        for (String job : Arrays.asList("route", "push", "pull", "purge", "heartbeat", "monitor", "watchdog", "stat.flush")) {
            properties.setProperty("start." + job + ".job", "false");
        }
        engine = new ClientSymmetricEngine(properties, false);
        engine.start();
    }

    @AfterAll
    static void stopEngine() {
        engine.stop();
    }

    @BeforeEach
    void setUpVaadin() {
        MockVaadin.setup();
    }

    @AfterEach
    void tearDownVaadin() {
        MockVaadin.tearDown();
    }

    @Test
    void startsAndStopsTheSelectedJobAndRecordsIt() {
        JobManagePanel panel = new JobManagePanel(controller(engine, true));
        panel.init();
        @SuppressWarnings("unchecked")
        Grid<IJob> grid = _get(panel, Grid.class);
        IJob purge = grid.getGenericDataView().getItems().filter(job -> job.getName().equals("Purge")).findFirst()
                .orElseThrow();
        assertFalse(purge.isStarted());

        grid.select(purge);
        ButtonKt._click(_get(panel, Button.class, spec -> spec.withText("Start")));
        assertTrue(purge.isStarted());

        grid.select(purge);
        ButtonKt._click(_get(panel, Button.class, spec -> spec.withText("Stop")));
        assertFalse(purge.isStarted());

        List<String> events = eventService(engine).getEvents(null).stream().filter(e -> "Purge".equals(e.getValue()))
                .map(ConsoleEvent::getUserId).collect(Collectors.toList());
        assertEquals(List.of("admin", "admin"), events);
    }

    @Test
    void aUserWhoMayOnlyReadCannotStartAJob() {
        JobManagePanel panel = new JobManagePanel(controller(engine, false));
        panel.init();
        @SuppressWarnings("unchecked")
        Grid<IJob> grid = _get(panel, Grid.class);
        grid.select(engine.getJobManager().getJob("Monitor"));

        Button start = _get(panel, Button.class, spec -> spec.withText("Start"));
        assertFalse(start.isEnabled());
        assertEquals("Your role 'reader' does not have the privileges needed for this action.",
                start.getElement().getAttribute("title"));
    }

    static IConsoleEventService eventService(ISymmetricEngine engine) {
        return engine.getExtensionService().getExtensionPoint(IConsoleEventService.class);
    }

    /** A controller as MainWindow is to the screens, on the given engine, for a user who may or may not write. */
    static IUIController controller(ISymmetricEngine engine, boolean mayWrite) {
        ConsoleUser user = new ConsoleUser();
        user.setUserId(mayWrite ? "admin" : "reader");
        user.setRole(mayWrite ? "admin" : "reader");
        user.getPrivileges().put("Start/Stop Jobs", new ConsolePrivilege(user.getRole(), "Start/Stop Jobs", true, mayWrite));
        Map<String, Object> answers = Map.of("getSymmetricEngine", engine, "getConsoleUser", user,
                "getConsoleEventService", eventService(engine));
        return (IUIController) Proxy.newProxyInstance(IUIController.class.getClassLoader(),
                new Class<?>[] { IUIController.class }, (proxy, method, args) -> {
                    switch (method.getName()) {
                    case "getMessage":
                        return String.format((String) args[0], (Object[]) args[1]);
                    case "hashCode":
                        return System.identityHashCode(proxy);
                    case "equals":
                        return proxy == args[0];
                    case "toString":
                        return "controller";
                    default:
                        if (answers.containsKey(method.getName())) {
                            return answers.get(method.getName());
                        }
                        throw new UnsupportedOperationException(method.getName());
                    }
                });
    }
}
