package com.norsator.symmetric.console.ui;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.norsator.symmetric.ClientSymmetricEngine;
import org.norsator.symmetric.ISymmetricEngine;

import com.github.mvysny.kaributesting.v10.MockVaadin;
import com.norsator.symmetric.console.model.ConsolePrivilege;
import com.norsator.symmetric.console.model.ConsoleUser;
import com.norsator.symmetric.console.service.IProConsoleService;
import com.norsator.symmetric.console.ui.common.IUIController;
import com.norsator.symmetric.console.ui.common.IView;
import com.norsator.symmetric.console.ui.screen.ConfigScreen;
import com.norsator.symmetric.console.ui.screen.ExploreScreen;
import com.norsator.symmetric.console.ui.screen.HelpScreen;
import com.norsator.symmetric.console.ui.screen.ManageScreen;
import com.vaadin.flow.component.Component;

/**
 * The top tabs MainWindow.initializeTabs() builds once a valid licence key is installed, created
 * directly (no licence check) with a started H2 engine, opened as goToView does (init, onRefresh).
 * The Dashboard (its constructor casts the controller to MainWindow) is opened inside a MainWindow in
 * DashboardScreenTest.
 */
class TopTabsTest {

    static ISymmetricEngine engine;

    @BeforeAll
    static void startEngine() {
        Properties properties = new Properties();
        properties.setProperty("engine.name", "top-tabs");
        properties.setProperty("db.driver", "org.h2.Driver");
        properties.setProperty("db.url", "jdbc:h2:mem:top-tabs;DB_CLOSE_DELAY=-1");
        properties.setProperty("db.user", "sa");
        properties.setProperty("db.password", "");
        properties.setProperty("group.id", "corp");
        properties.setProperty("external.id", "000");
        properties.setProperty("sync.url", "http://localhost:31415/sync/top-tabs");
        properties.setProperty("registration.url", "http://localhost:31415/sync/top-tabs");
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

    static String open(Component screen) {
        ((IView) screen).init();
        ((IView) screen).onRefresh();
        return screen.getElement().getTextRecursively();
    }

    @Test
    void configureShowsItsMenu() {
        assertTrue(open(new ConfigScreen(controller())).contains("Synchronization"));
    }

    @Test
    void exploreShowsTheEngine() {
        assertTrue(open(new ExploreScreen(controller())).contains(engine.getEngineName()));
    }

    @Test
    void manageShowsTheScreensTheUserMayRead() {
        assertTrue(open(new ManageScreen(controller())).contains("Nodes"));
    }

    @Test
    void helpShowsItsMenu() {
        assertTrue(open(new HelpScreen(controller())).contains("About"));
    }

    static IUIController controller() {
        ConsoleUser user = new ConsoleUser();
        user.setUserId("admin");
        user.getPrivileges().put("Nodes Screen", new ConsolePrivilege(user.getRole(), "Nodes Screen", true, false));
        Map<String, Object> answers = Map.of("getSymmetricEngine", engine, "getSymmetricEngines", List.of(engine),
                "getConsoleUser", user, "getContextPath", "",
                "getProConsoleService", engine.getExtensionService().getExtensionPoint(IProConsoleService.class));
        return (IUIController) Proxy.newProxyInstance(IUIController.class.getClassLoader(),
                new Class<?>[] { IUIController.class }, (proxy, method, args) -> {
                    switch (method.getName()) {
                    case "getMessage":
                        return String.format((String) args[0], (Object[]) args[1]);
                    case "checkLicenseViolations":
                        return false;
                    case "checkIfGlassIsStillBroken":
                        return true;
                    case "initAndRefreshView":
                        ((IView) args[0]).init();
                        ((IView) args[0]).onRefresh((Object[]) args[2]);
                        return null;
                    case "getUrlPath":
                        return "/app";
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
                        if (method.getReturnType() == void.class) {
                            return null;
                        }
                        throw new UnsupportedOperationException(method.getName());
                    }
                });
    }
}
