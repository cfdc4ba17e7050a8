/*
 * Tests the Manage screen's Jobs panel, which lists the engine's jobs, shows their status, and
 * starts or stops the selected one. One engine is started for the class with an extra READ user.
 * open logs a user in and opens Manage > Jobs, and mock Vaadin is reset after each test. The tests
 * drive the Purge and Monitor jobs and check job state, recorded console events and status text
 * built from cluster locks. They also check that a READ user's Start button is disabled. Locks
 * taken in a test are released in finally blocks because the engine is shared.
 */
package com.norsator.symmetric.console.ui.screen.manage;

import static com.github.mvysny.kaributesting.v10.LocatorJ._get;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.job.IJob;
import org.norsator.symmetric.web.SymmetricEngineHolder;

import com.github.mvysny.kaributesting.v10.ButtonKt;
import com.github.mvysny.kaributesting.v10.GridKt;
import com.github.mvysny.kaributesting.v10.MockVaadin;
import com.norsator.symmetric.console.model.ConsoleEvent;
import com.norsator.symmetric.console.service.IConsoleEventService;
import com.norsator.symmetric.console.ui.ConsoleTestWindow;
import com.norsator.symmetric.console.ui.screen.ManageScreen;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.grid.Grid;

/** The Manage > Jobs tab lists the engine's jobs and starts and stops them for a user who may. */
class JobManagePanelTest {

    static SymmetricEngineHolder holder;

    static ISymmetricEngine engine;

    @BeforeAll
    static void startEngine() throws Exception {
        Path home = Files.createTempDirectory("jobs-panel");
        holder = ConsoleTestWindow.start(home, ConsoleTestWindow.properties("jobs-panel", home));
        engine = holder.getEngines().get("jobs-panel");
        // The READ role used by aUserWhoMayOnlyReadCannotStartAJob to check that the Start button
        // is refused.
        ConsoleTestWindow.addUser(engine, "reader", "READ");
    }

    @AfterAll
    static void stopEngine() {
        ConsoleTestWindow.stop(holder);
    }

    @AfterEach
    void tearDownVaadin() {
        MockVaadin.tearDown();
    }

    /** Manage > Jobs for the user logged in. */
    static JobManagePanel open(String userId) {
        ConsoleTestWindow.openTabs(holder, userId);
        ManageScreen screen = ConsoleTestWindow.tab(ManageScreen.class, "Manage");
        ConsoleTestWindow.menu(screen, "Jobs");
        return _get(screen, JobManagePanel.class);
    }

    @Test
    void startsAndStopsTheSelectedJobAndRecordsIt() {
        JobManagePanel panel = open(ConsoleTestWindow.USER);
        @SuppressWarnings("unchecked")
        Grid<IJob> grid = _get(panel, Grid.class);
        // Purge is stopped in the freshly started engine; orElseThrow fails the test if no job is
        // named Purge.
        IJob purge = grid.getGenericDataView().getItems().filter(job -> job.getName().equals("Purge")).findFirst()
                .orElseThrow();
        assertFalse(purge.isStarted());

        // Start and Stop act on the grid selection, so Purge is selected before each click.
        grid.select(purge);
        ButtonKt._click(_get(panel, Button.class, spec -> spec.withText("Start")));
        assertTrue(purge.isStarted());

        grid.select(purge);
        ButtonKt._click(_get(panel, Button.class, spec -> spec.withText("Stop")));
        assertFalse(purge.isStarted());

        // The console events whose value is Purge, in order, give the user id for the start and
        // then for the stop.
        List<String> events = engine.getExtensionService().getExtensionPoint(IConsoleEventService.class).getEvents(null).stream()
                .filter(e -> "Purge".equals(e.getValue())).map(ConsoleEvent::getUserId).collect(Collectors.toList());
        // Both events are recorded under admin, the id expected for ConsoleTestWindow.USER, who is
        // logged in.
        assertEquals(List.of("admin", "admin"), events);
    }

    @Test
    void refreshShowsALockTakenAfterThePanelOpened() {
        JobManagePanel panel = open(ConsoleTestWindow.USER);
        @SuppressWarnings("unchecked")
        Grid<IJob> grid = _get(panel, Grid.class);
        // Position of Purge in the grid's item order, used to read that row's formatted cells.
        int row = grid.getGenericDataView().getItems().map(IJob::getName).collect(Collectors.toList()).indexOf("Purge");
        assertFalse(GridKt._getFormattedRow(grid, row).contains("Running"));
        // The cluster lock is taken after the panel opened, so the check shows that onRefresh
        // re-reads lock state instead of keeping what the grid loaded first.
        assertTrue(engine.getClusterService().lock("Purge"));
        try {
            panel.onRefresh();
            assertTrue(GridKt._getFormattedRow(grid, row).contains("Running"), GridKt._getFormattedRow(grid, row).toString());
        } finally {
            // Unlocked in finally so a failed assertion does not leave Purge locked for the other
            // tests on this engine.
            engine.getClusterService().unlock("Purge");
        }
    }

    @Test
    void aJobsModelShowsTheClusterLockThatHoldsIt() {
        assertTrue(engine.getClusterService().lock("Purge"));
        try {
            // Builds the model for Purge alone; a held lock is shown as Running, with this
            // engine's own cluster server id.
            JobUiModel model = JobUiModel.toJobUiModels(engine, List.of(engine.getJobManager().getJob("Purge"))).get(0);
            assertEquals("Running", model.getStatus());
            assertEquals(engine.getClusterService().getServerId(), model.getServerId());
        } finally {
            engine.getClusterService().unlock("Purge");
        }
    }

    @Test
    void aUserWhoMayOnlyReadCannotStartAJob() {
        JobManagePanel panel = open("reader");
        @SuppressWarnings("unchecked")
        Grid<IJob> grid = _get(panel, Grid.class);
        // Monitor is selected so Start would have a target, yet the button stays disabled.
        grid.select(engine.getJobManager().getJob("Monitor"));

        Button start = _get(panel, Button.class, spec -> spec.withText("Start"));
        assertFalse(start.isEnabled());
        // The title attribute carries the reason the action is refused, naming the user's role.
        assertEquals("Your role 'READ' does not have the privileges needed for this action.",
                start.getElement().getAttribute("title"));
    }
}
