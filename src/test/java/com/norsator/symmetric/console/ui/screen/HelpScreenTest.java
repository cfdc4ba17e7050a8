package com.norsator.symmetric.console.ui.screen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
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
import org.norsator.symmetric.Version;
import org.norsator.symmetric.ext.ExtensionPointMetaData;
import org.norsator.vaadin.ui.common.Label;

import com.github.mvysny.kaributesting.v10.GridKt;
import com.github.mvysny.kaributesting.v10.LocatorJ;
import com.github.mvysny.kaributesting.v10.MockVaadin;
import com.github.mvysny.kaributesting.v10.pro.ConfirmDialogKt;
import com.norsator.symmetric.console.license.ILicenseService;
import com.norsator.symmetric.console.model.ConsolePrivilege;
import com.norsator.symmetric.console.model.ConsoleUser;
import com.norsator.symmetric.console.service.IConsoleEventService;
import com.norsator.symmetric.console.ui.common.IUIController;
import com.norsator.symmetric.console.ui.common.IView;
import com.norsator.symmetric.console.ui.screen.help.RestApiPanel;
import com.norsator.symmetric.console.ui.screen.help.SupportPanel;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.checkbox.Checkbox;
import com.vaadin.flow.component.confirmdialog.ConfirmDialog;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.html.IFrame;

/**
 * The Help tab's menu entries, opened as the menu does, show the engine they run on; Support
 * takes and removes snapshots and REST API turns the API on.
 */
class HelpScreenTest {

    static ISymmetricEngine engine;

    HelpScreen screen;

    @BeforeAll
    static void startEngine() {
        Properties properties = new Properties();
        properties.setProperty("engine.name", "help");
        properties.setProperty("db.driver", "org.h2.Driver");
        properties.setProperty("db.url", "jdbc:h2:mem:help;DB_CLOSE_DELAY=-1");
        properties.setProperty("db.user", "sa");
        properties.setProperty("db.password", "");
        properties.setProperty("group.id", "corp");
        properties.setProperty("external.id", "000");
        properties.setProperty("java.io.tmpdir", new File("target/help-test-tmp").getAbsolutePath());
        for (String job : List.of("route", "push", "pull", "purge", "heartbeat", "monitor", "watchdog", "stat.flush")) {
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
    void openHelp() {
        MockVaadin.setup();
        screen = new HelpScreen(controller());
        screen.init();
        screen.onRefresh();
    }

    @AfterEach
    void tearDownVaadin() {
        MockVaadin.tearDown();
    }

    String show(String entry) {
        screen.onRefresh(entry);
        return screen.getElement().getTextRecursively();
    }

    @SuppressWarnings("unchecked")
    static <T> List<T> rows(Grid<?> grid) {
        return (List<T>) grid.getGenericDataView().getItems().toList();
    }

    @Test
    void eachEntryShowsTheEngine() {
        assertTrue(show("About").contains("Help About"));
        Grid<?> about = LocatorJ._get(screen, Grid.class);
        List<List<String>> aboutRows = new ArrayList<>();
        for (int i = 0; i < GridKt._size(about); i++) {
            aboutRows.add(GridKt._getFormattedRow(about, i));
        }
        assertTrue(aboutRows.contains(List.of("SymmetricDS Version", Version.version())));
        assertTrue(aboutRows.contains(List.of("Database URL", "jdbc:h2:mem:help;DB_CLOSE_DELAY=-1")));

        show("Extensions");
        Grid<?> extensions = LocatorJ._get(screen, Grid.class);
        LocatorJ._get(screen, Checkbox.class).setValue(true);
        List<Object> loaded = rows(extensions).stream().map(m -> ((ExtensionPointMetaData) m).getExtensionPoint())
                .toList();
        assertTrue(loaded.contains(engine.getExtensionService().getExtensionPoint(ILicenseService.class)));

        assertTrue(show("Support").contains("Take Snapshot"));
        assertTrue(show("Maintenance").contains("Upload Patch"));
        assertTrue(show("Modules").contains("List Dependencies"));
        show("Statistics");
        assertTrue(LocatorJ._find(screen, Label.class).stream().map(Label::getText).toList()
                .contains("1 used, with no limit"));
    }

    /**
     * Take Snapshot's worker reports each step to MainWindow (the cast fails on any other
     * controller), so the snapshot is taken here as that worker does; the list shows it and
     * Remove deletes it.
     */
    @Test
    void supportListsASnapshotAndRemovesIt() {
        File taken = engine.snapshot(null);
        show("Support");
        SupportPanel support = LocatorJ._get(screen, SupportPanel.class);
        Grid<File> grid = LocatorJ._get(support, Grid.class);
        assertTrue(rows(grid).contains(taken));

        grid.select(taken);
        LocatorJ._click(LocatorJ._get(support, Button.class, spec -> spec.withText("Remove")));

        assertFalse(taken.exists());
        assertFalse(rows(grid).contains(taken));
        assertEquals("Remove Snapshot", engine.getExtensionService().getExtensionPoint(IConsoleEventService.class)
                .getEvents(null).get(0).getEventCode());
    }

    @Test
    void restApiEnableTurnsTheApiOn() {
        assertTrue(show("REST API").contains("REST API is not enabled."));
        RestApiPanel panel = LocatorJ._get(screen, RestApiPanel.class);
        LocatorJ._click(LocatorJ._get(panel, Button.class, spec -> spec.withText("Enable")));
        ConfirmDialogKt._fireConfirm(LocatorJ._get(ConfirmDialog.class));

        assertTrue(engine.getParameterService().is("rest.api.enable"));
        LocatorJ._get(panel, IFrame.class);
    }

    IUIController controller() {
        ConsoleUser user = new ConsoleUser();
        user.setUserId("admin");
        for (String privilege : List.of("REST API Screen", "Maintenance Screen", "Modules Screen")) {
            user.getPrivileges().put(privilege, new ConsolePrivilege(user.getRole(), privilege, true, true));
        }
        Map<String, Object> answers = new HashMap<>(Map.of("getSymmetricEngine", engine, "getConsoleUser", user,
                "getUrlPath", "/app", "getTableCount", 0, "isRunningStandalone", false,
                "checkLicenseViolations", false, "checkIfGlassIsStillBroken", true,
                "getLicenseService", engine.getExtensionService().getExtensionPoint(ILicenseService.class)));
        answers.put("getConsoleEventService", engine.getExtensionService().getExtensionPoint(IConsoleEventService.class));
        return (IUIController) Proxy.newProxyInstance(IUIController.class.getClassLoader(),
                new Class<?>[] { IUIController.class }, (proxy, method, args) -> {
                    switch (method.getName()) {
                    case "getMessage":
                        return String.format((String) args[0], (Object[]) args[1]);
                    case "initAndRefreshView":
                        ((IView) args[0]).init();
                        ((IView) args[0]).onRefresh((Object[]) args[2]);
                        return null;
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
