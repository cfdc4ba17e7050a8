/*
 * Drives the console's monitor summary through a mocked Vaadin UI backed by a real engine started
 * in a temp folder. Before each test, three severe monitor events are stored through the engine's
 * monitor service: a logged error, a failed batch and two offline nodes. The main window is then
 * opened and the test waits for the badge. Each test clicks the badge and reads the dialog's
 * labels and grid rows through two helpers. After each test the mock UI is torn down before the
 * engine is stopped.
 */
package com.norsator.symmetric.console.ui;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.model.OutgoingBatch;
import org.norsator.symmetric.web.SymmetricEngineHolder;
import org.norsator.util.LogSummary;
import org.slf4j.event.Level;

import com.github.mvysny.kaributesting.v10.ElementUtilsKt;
import com.github.mvysny.kaributesting.v10.LocatorJ;
import com.github.mvysny.kaributesting.v10.MockVaadin;
import com.norsator.symmetric.console.model.MonitorEvent;
import com.norsator.symmetric.console.service.IMonitorService;
import com.norsator.symmetric.console.ui.common.Badge;
import com.norsator.symmetric.console.ui.common.UiUtils;
import com.norsator.symmetric.monitor.BatchErrorWrapper;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.HasText;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.dom.DomEvent;

import elemental.json.Json;

/** The errors badge opens a summary of the engine's unresolved monitor events, grouped by type. */
class MonitorSummaryDialogTest {

    SymmetricEngineHolder holder;

    MainWindow window;

    Badge badge;

    /** An engine with a logged error, a failed batch and offline nodes; the badge shows once the alerts refresh. */
    @BeforeEach
    void openWindow() throws Exception {
        // A new temp folder is made for every test and handed both to the start call and to the
        // properties built for it.
        Path home = Files.createTempDirectory("monitor-summary");
        holder = ConsoleTestWindow.start(home, ConsoleTestWindow.properties("monitor-summary", home));
        ISymmetricEngine engine = holder.getEngines().get("monitor-summary");
        IMonitorService monitors = engine.getExtensionService().getExtensionPoint(IMonitorService.class);
        LogSummary summary = new LogSummary();
        summary.setLevel(Level.ERROR);
        summary.setMessage("Disk is full");
        summary.setMostRecentTime(System.currentTimeMillis());
        // The log event's details are a list holding one ERROR-level LogSummary, serialised to
        // JSON by event().
        monitors.insertMonitorEvent(event("log", List.of(summary)));
        OutgoingBatch batch = new OutgoingBatch();
        batch.setNodeId("001");
        batch.setBatchId(7);
        batch.setChannelId("default");
        batch.setSqlMessage("Could not find the target table item");
        // The batch error wraps an empty first list and the one failed batch to node 001; its row
        // is expected as "000 to 001", the event's node and then the batch's.
        monitors.insertMonitorEvent(event("batchError", new BatchErrorWrapper(new ArrayList<>(), List.of(batch))));
        monitors.insertMonitorEvent(event("offlineNodes", List.of("001", "002")));
        window = ConsoleTestWindow.openTabs(holder);
        // The badge is looked up across the whole mock UI, and settle waits on its visibility so
        // no test opens the summary before the events are loaded.
        badge = LocatorJ._get(Badge.class);
        ConsoleTestWindow.settle(badge::isVisible);
    }

    @AfterEach
    void tearDown() {
        MockVaadin.tearDown();
        ConsoleTestWindow.stop(holder);
    }

    @Test
    void showsTheLoggedErrorsTheFailedBatchesAndTheOfflineNodes() {
        MonitorSummaryDialog dialog = openSummary();

        List<String> texts = texts(dialog);
        // The counts follow the setup: one logged error, one batch error for one node, two offline
        // nodes.
        assertTrue(texts.contains("1 errors"), texts.toString());
        assertTrue(texts.contains("1 error for 1 node"), texts.toString());
        assertTrue(texts.contains("2 nodes"), texts.toString());
        List<String> rows = rows(dialog);
        // Rows are compared as rows() renders them: the log row keeps only its message and node.
        assertTrue(rows.contains("[Disk is full, 000]"), rows.toString());
        assertTrue(rows.contains("[Could not find the target table item, 000 to 001, 000, 7, default]"), rows.toString());
        // The offline-node grid holds plain strings, so each node id is a whole row.
        assertTrue(rows.contains("001") && rows.contains("002"), rows.toString());
    }

    @Test
    void aFailedBatchToANodeWhoseIdHoldsADashShowsBothNodesWhole() throws Exception {
        OutgoingBatch batch = new OutgoingBatch();
        batch.setNodeId("store-001");
        batch.setBatchId(8);
        batch.setChannelId("default");
        batch.setSqlMessage("Duplicate key");
        MonitorEvent event = event("batchError", new BatchErrorWrapper(new ArrayList<>(), List.of(batch)));
        // A monitor id apart from the setup's batchError event; the wait below for four severe
        // events (the setup's three plus this one) shows it is listed on its own.
        event.setMonitorId("storeBatchError");
        holder.getEngines().get("monitor-summary").getExtensionService().getExtensionPoint(IMonitorService.class)
                .insertMonitorEvent(event);
        // refreshAlerts reloads the window's events, and settle waits until the severe list holds
        // four.
        window.refreshAlerts();
        ConsoleTestWindow.settle(() -> window.getSevereMonitorEventList().size() == 4);

        List<String> rows = rows(openSummary());
        // The dash in store-001 must not split the node pair: the row reads "000 to store-001"
        // whole.
        assertTrue(rows.contains("[Duplicate key, 000 to store-001, 000, 8, default]"), rows.toString());
    }

    @Test
    void clearingEmptiesTheSummaryAndHidesTheBadge() {
        MonitorSummaryDialog dialog = openSummary();

        // The Clear Errors button is looked up by its text inside the dialog only.
        LocatorJ._click(LocatorJ._get(dialog, Button.class, spec -> spec.withText("Clear Errors")));

        List<String> texts = texts(dialog);
        assertTrue(texts.contains("No logging errors found"), texts.toString());
        assertTrue(texts.contains("No sync errors found"), texts.toString());
        assertTrue(texts.contains("No offline nodes reported"), texts.toString());
        // Clearing reaches past the dialog: the window's severe list is empty and the badge is
        // hidden.
        assertTrue(window.getSevereMonitorEventList().isEmpty());
        assertFalse(badge.isVisible());
    }

    /** Clicks the errors badge in the top bar. */
    MonitorSummaryDialog openSummary() {
        // The click is fired as a DOM event with an empty JSON payload on the badge's element, and
        // the dialog is then found anywhere in the mock UI.
        ElementUtilsKt._fireDomEvent(badge.getElement(), new DomEvent(badge.getElement(), "click", Json.createObject()));
        return LocatorJ._get(MonitorSummaryDialog.class);
    }

    /**
     * Builds an event whose monitor id and type are both the given type, from node 000, timed now,
     * with severity 300; the details are serialised with the Gson that UiUtils provides for
     * monitor events.
     */
    static MonitorEvent event(String type, Object details) {
        MonitorEvent event = new MonitorEvent();
        event.setMonitorId(type);
        event.setType(type);
        event.setNodeId("000");
        event.setEventTime(new Date());
        event.setSeverityLevel(300);
        event.setDetails(UiUtils.getMonitorEventGson().toJson(details));
        return event;
    }

    /**
     * Gathers getText() of every HasText component under root, labels and placeholders alike, so
     * an assertion can find a line anywhere in the dialog.
     */
    static List<String> texts(Component root) {
        return LocatorJ._find(root, Component.class).stream().filter(HasText.class::isInstance)
                .map(c -> ((HasText) c).getText()).collect(Collectors.toList());
    }

    /** The rows of the dialog's grids: an array row as its first cells (without dates and links), else the item. */
    static List<String> rows(Component root) {
        List<String> rows = new ArrayList<>();
        for (Grid<?> grid : LocatorJ._find(root, Grid.class)) {
            grid.getGenericDataView().getItems().forEach(item -> {
                if (item instanceof Object[]) {
                    Object[] row = (Object[]) item;
                    List<Object> cells = new ArrayList<>();
                    // The last cell of every array row is left out, and in a four-cell row the
                    // third is skipped too; a four-cell log row therefore keeps cells 0 and 1 and
                    // renders as [Disk is full, 000], while a six-cell batch row keeps its first
                    // five.
                    for (int i = 0; i < row.length - 1; i++) {
                        // A cell that is a component contributes its text and any other cell
                        // contributes itself, both rendered through List.toString.
                        Object cell = row[i] instanceof HasText ? ((HasText) row[i]).getText() : row[i];
                        if (!(row.length == 4 && i == 2)) {
                            cells.add(cell);
                        }
                    }
                    rows.add(cells.toString());
                } else {
                    // Non-array items, such as the offline node ids, are added as
                    // String.valueOf(item).
                    rows.add(String.valueOf(item));
                }
            });
        }
        return rows;
    }
}
