package com.norsator.symmetric.console.ui;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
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
import org.norsator.symmetric.model.OutgoingBatch;
import org.norsator.util.LogSummary;
import org.slf4j.event.Level;

import com.github.mvysny.kaributesting.v10.MockVaadin;
import com.norsator.symmetric.console.model.MonitorEvent;
import com.norsator.symmetric.console.ui.common.Badge;
import com.norsator.symmetric.console.ui.common.IUIController;
import com.norsator.symmetric.console.ui.common.UiUtils;
import com.norsator.symmetric.monitor.BatchErrorWrapper;
import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.ComponentUtil;
import com.vaadin.flow.component.HasText;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.grid.Grid;

/** The errors badge opens a summary of the engine's unresolved monitor events, grouped by type. */
class MonitorSummaryDialogTest {

    static ISymmetricEngine engine;

    List<MonitorEvent> events = new ArrayList<>();

    Badge badge;

    @BeforeAll
    static void startEngine() {
        Properties properties = new Properties();
        properties.setProperty("engine.name", "monitor-summary");
        properties.setProperty("db.driver", "org.h2.Driver");
        properties.setProperty("db.url", "jdbc:h2:mem:monitor-summary;DB_CLOSE_DELAY=-1");
        properties.setProperty("db.user", "sa");
        properties.setProperty("db.password", "");
        properties.setProperty("group.id", "corp");
        properties.setProperty("external.id", "000");
        properties.setProperty("sync.url", "http://localhost:31415/sync/monitor-summary");
        properties.setProperty("registration.url", "http://localhost:31415/sync/monitor-summary");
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
    void setUp() {
        MockVaadin.setup();
        badge = new Badge(Badge.BadgeType.ERROR);
        LogSummary summary = new LogSummary();
        summary.setLevel(Level.ERROR);
        summary.setMessage("Disk is full");
        summary.setMostRecentTime(System.currentTimeMillis());
        events.add(event("log", List.of(summary)));
        OutgoingBatch batch = new OutgoingBatch();
        batch.setNodeId("001");
        batch.setBatchId(7);
        batch.setChannelId("default");
        batch.setSqlMessage("Could not find the target table item");
        events.add(event("batchError", new BatchErrorWrapper(new ArrayList<>(), List.of(batch))));
        events.add(event("offlineNodes", List.of("001", "002")));
    }

    @AfterEach
    void tearDown() {
        MockVaadin.tearDown();
    }

    @Test
    void showsTheLoggedErrorsTheFailedBatchesAndTheOfflineNodes() {
        MonitorSummaryDialog dialog = new MonitorSummaryDialog(controller());

        List<String> texts = texts(dialog);
        assertTrue(texts.contains("1 errors"), texts.toString());
        assertTrue(texts.contains("1 error for 1 node"), texts.toString());
        assertTrue(texts.contains("2 nodes"), texts.toString());
        List<String> rows = rows(dialog);
        assertTrue(rows.contains("[Disk is full, 000]"), rows.toString());
        assertTrue(rows.contains("[Could not find the target table item, 000 to 001, 000, 7, default]"), rows.toString());
        assertTrue(rows.contains("001") && rows.contains("002"), rows.toString());
    }

    @Test
    void clearingEmptiesTheSummaryAndHidesTheBadge() {
        badge.setVisible(true);
        MonitorSummaryDialog dialog = new MonitorSummaryDialog(controller());

        Button clear = find(dialog, Button.class).stream().filter(b -> "Clear Errors".equals(b.getText()))
                .findFirst().orElseThrow();
        ComponentUtil.fireEvent(clear, new ClickEvent<>(clear));

        List<String> texts = texts(dialog);
        assertTrue(texts.contains("No logging errors found"), texts.toString());
        assertTrue(texts.contains("No sync errors found"), texts.toString());
        assertTrue(texts.contains("No offline nodes reported"), texts.toString());
        assertTrue(events.isEmpty());
        assertFalse(badge.isVisible());
    }

    static MonitorEvent event(String type, Object details) {
        MonitorEvent event = new MonitorEvent();
        event.setMonitorId(type);
        event.setType(type);
        event.setNodeId("000");
        event.setSeverityLevel(300);
        event.setDetails(UiUtils.getMonitorEventGson().toJson(details));
        return event;
    }

    IUIController controller() {
        Map<String, Object> answers = Map.of("getSymmetricEngine", engine, "getSevereMonitorEventList", events,
                "getBadge", badge, "getContextPath", "");
        return (IUIController) Proxy.newProxyInstance(IUIController.class.getClassLoader(),
                new Class<?>[] { IUIController.class }, (proxy, method, args) -> {
                    switch (method.getName()) {
                    case "getMessage":
                        return String.format((String) args[0], (Object[]) args[1]);
                    case "hashCode":
                        return System.identityHashCode(proxy);
                    case "equals":
                        return proxy == args[0];
                    default:
                        if (answers.containsKey(method.getName())) {
                            return answers.get(method.getName());
                        }
                        throw new UnsupportedOperationException(method.getName());
                    }
                });
    }

    static List<String> texts(Component root) {
        return find(root, Component.class).stream().filter(HasText.class::isInstance)
                .map(c -> ((HasText) c).getText()).collect(Collectors.toList());
    }

    /** The rows of the dialog's grids: an array row as its first cells (without dates and links), else the item. */
    static List<String> rows(Component root) {
        List<String> rows = new ArrayList<>();
        for (Grid<?> grid : find(root, Grid.class)) {
            grid.getGenericDataView().getItems().forEach(item -> {
                if (item instanceof Object[]) {
                    Object[] row = (Object[]) item;
                    List<Object> cells = new ArrayList<>();
                    for (int i = 0; i < row.length - 1; i++) {
                        Object cell = row[i] instanceof HasText ? ((HasText) row[i]).getText() : row[i];
                        if (!(row.length == 4 && i == 2)) {
                            cells.add(cell);
                        }
                    }
                    rows.add(cells.toString());
                } else {
                    rows.add(String.valueOf(item));
                }
            });
        }
        return rows;
    }

    static <T> List<T> find(Component root, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(root)) {
            found.add(type.cast(root));
        }
        root.getChildren().forEach(child -> found.addAll(find(child, type)));
        return found;
    }
}
