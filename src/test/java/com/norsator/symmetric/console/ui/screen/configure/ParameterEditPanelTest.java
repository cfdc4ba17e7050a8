package com.norsator.symmetric.console.ui.screen.configure;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Map;
import java.util.Properties;

import org.norsator.symmetric.ClientSymmetricEngine;
import org.norsator.symmetric.ISymmetricEngine;

import com.norsator.symmetric.console.model.ConsoleUser;
import com.norsator.symmetric.console.service.IProConsoleService;
import com.norsator.symmetric.console.ui.common.IUIController;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.github.mvysny.kaributesting.v10.LocatorJ;
import com.github.mvysny.kaributesting.v10.MockVaadin;
import com.norsator.symmetric.console.ui.common.AbstractParameterPanel.ParameterRow;
import com.vaadin.flow.component.grid.Grid;

/** Configure > Parameters of a started engine lists the console's own parameters too. */
class ParameterEditPanelTest {

    static ISymmetricEngine engine;

    @BeforeAll
    static void startEngine() {
        Properties properties = new Properties();
        properties.setProperty("engine.name", "parameter-panel");
        properties.setProperty("db.driver", "org.h2.Driver");
        properties.setProperty("db.url", "jdbc:h2:mem:parameter-panel;DB_CLOSE_DELAY=-1");
        properties.setProperty("db.user", "sa");
        properties.setProperty("db.password", "");
        properties.setProperty("group.id", "corp");
        properties.setProperty("external.id", "000");
        properties.setProperty("sync.url", "http://localhost:31415/sync/parameter-panel");
        properties.setProperty("registration.url", "http://localhost:31415/sync/parameter-panel");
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
    @SuppressWarnings("unchecked")
    void listsConsoleParameters() {
        ParameterEditPanel panel = new ParameterEditPanel(controller(), "parameters");
        panel.init();
        panel.onRefresh();

        Grid<ParameterRow> grid = LocatorJ._get(panel, Grid.class);
        List<String> keys = grid.getListDataView().getItems().map(ParameterRow::getKey).collect(Collectors.toList());
        assertTrue(keys.contains("console.help.show"), "console.help.show in " + keys.size() + " rows");
    }

    static IUIController controller() {
        ConsoleUser user = new ConsoleUser();
        user.setUserId("admin");
        Map<String, Object> answers = Map.of("getSymmetricEngine", engine, "getSymmetricEngines", List.of(engine),
                "getConsoleUser", user, "getContextPath", "",
                "getProConsoleService", engine.getExtensionService().getExtensionPoint(IProConsoleService.class));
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
