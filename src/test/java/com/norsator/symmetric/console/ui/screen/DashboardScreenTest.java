/*
 * Checks the Dashboard tab as a whole on one engine started once for the class: which panel
 * classes it shows for the default and stored layouts, and that they are filled from the engine.
 * startEngine seeds error batch 4711 before any test. Each test opens a new window through
 * openDashboard, which refreshes twice, and the mock UI is torn down after each test. Tests that
 * store a layout delete it at the end, because the engine and its stored context are shared by
 * every test in the class.
 */
package com.norsator.symmetric.console.ui.screen;

import static com.github.mvysny.kaributesting.v10.LocatorJ._click;
import static com.github.mvysny.kaributesting.v10.LocatorJ._get;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.model.AbstractBatch.Status;
import org.norsator.symmetric.model.Node;
import org.norsator.symmetric.model.OutgoingBatch;
import org.norsator.symmetric.web.SymmetricEngineHolder;

import com.github.mvysny.kaributesting.v10.GridKt;
import com.github.mvysny.kaributesting.v10.MockVaadin;
import com.norsator.symmetric.console.ui.ConsoleTestWindow;
import com.norsator.symmetric.console.ui.MainWindow;
import com.norsator.symmetric.console.ui.screen.dashboard.HealthPanel;
import com.norsator.symmetric.console.ui.screen.dashboard.IncomingPanel;
import com.norsator.symmetric.console.ui.screen.dashboard.MonitorPanel;
import com.norsator.symmetric.console.ui.screen.dashboard.NodeStatusPanel;
import com.norsator.symmetric.console.ui.screen.dashboard.OutgoingPanel;
import com.norsator.symmetric.console.ui.screen.dashboard.OverviewPanel;
import com.norsator.symmetric.console.ui.screen.dashboard.SetupPanel;
import com.norsator.symmetric.console.ui.screen.dashboard.SpeedPanel;
import com.norsator.symmetric.console.ui.screen.dashboard.ThroughputPanel;
import com.norsator.symmetric.console.ui.screen.dashboard.UnsentBatchesPanel;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;

/**
 * The Dashboard tab built in the MainWindow the route opens, on a started H2 engine held by
 * the server's engine holder. With no licence key the window shows the licence panel; the tab is
 * created here as MainWindow.initializeTabs does after a valid key, and refreshed as the background
 * refresher does.
 */
class DashboardScreenTest {

    @TempDir
    static Path home;

    static SymmetricEngineHolder holder;

    static ISymmetricEngine engine;

    /**
     * Set by openDashboard so that the settings tab can be built on the same window.
     */
    MainWindow window;

    @BeforeAll
    static void startEngine() {
        holder = ConsoleTestWindow.start(home, ConsoleTestWindow.properties("dashboard", home));
        engine = holder.getEngines().get("dashboard");
        // The one seeded batch, in error on the default channel, is what the outgoing panel is
        // expected to list.
        OutgoingBatch batch = new OutgoingBatch("001", "default", Status.ER);
        batch.setBatchId(4711);
        batch.setSummary("item");
        engine.getOutgoingBatchService().updateOutgoingBatch(batch);
    }

    @AfterAll
    static void stopEngine() {
        ConsoleTestWindow.stop(holder);
    }

    @AfterEach
    void tearDownVaadin() {
        MockVaadin.tearDown();
    }

    /** The Dashboard, the first tab of a console logged in behind the licence gate. */
    DashboardScreen openDashboard() {
        window = ConsoleTestWindow.openTabs(holder);
        DashboardScreen dashboard = _get(DashboardScreen.class);
        refresh(dashboard);
        return dashboard;
    }

    static void refresh(DashboardScreen dashboard) {
        // Twice, as the refresher's runs do: the first UI pass lays the panels out, the next fills them.
        dashboard.onBackgroundUIRefresh(dashboard.onBackgroundDataRefresh(engine));
        dashboard.onBackgroundUIRefresh(dashboard.onBackgroundDataRefresh(engine));
    }

    static List<Class<?>> panels(DashboardScreen dashboard) {
        // currentPanels is read in layout order, so comparing the class lists checks order as well
        // as membership.
        return dashboard.currentPanels.stream().map(Object::getClass).collect(Collectors.toList());
    }

    @SuppressWarnings("unchecked")
    static <T> List<Object> rows(DashboardScreen dashboard, String panel, Function<T, Object> column) {
        // Finds the panel's only grid and maps each of its rows through column to one value.
        return GridKt._findAll((Grid<T>) _get(dashboard.getPanel(panel), Grid.class)).stream().map(column)
                .collect(Collectors.toList());
    }

    @Test
    void opensWithTheDefaultPanelsShowingTheEngine() {
        DashboardScreen dashboard = openDashboard();
        assertEquals(List.of(HealthPanel.class, SpeedPanel.class, OverviewPanel.class, NodeStatusPanel.class,
                SetupPanel.class, OutgoingPanel.class, IncomingPanel.class, ThroughputPanel.class), panels(dashboard));
        // With the default layout, node status lists just this engine's node.
        assertEquals(List.of(engine.getNodeId()), rows(dashboard, DashboardScreen.DB_NODE_STATUS, Node::getNodeId));
        assertEquals(List.of(4711L), rows(dashboard, DashboardScreen.DB_OUTGOING, OutgoingBatch::getBatchId));
    }

    @Test
    void showsThePanelsNamedInTheStoredLayoutAndTheLayoutTheSettingsSave() {
        // Two name-SIZE entries, so exactly those two panels, in that order.
        engine.getContextService().save(DashboardScreen.CONTEXT_KEY_DASHBOARD_LAYOUT, "Monitors-MEDIUM,Unsent-SMALL");
        DashboardScreen dashboard = openDashboard();
        assertEquals(List.of(MonitorPanel.class, UnsentBatchesPanel.class), panels(dashboard));

        DashboardSettingsTab settings = new DashboardSettingsTab(window, new SettingsDialog(window));
        // Preset layouts are the HorizontalLayouts outside the info-header class, and their text
        // joins the preset name and its description, so Simple is matched as SimpleSimple
        // dashboard.
        _click(_get(settings, HorizontalLayout.class, spec -> spec.withPredicate(preset -> !preset.hasClassName("info-header-layout")
                && preset.getElement().getTextRecursively().equals("SimpleSimple dashboard"))));
        // save is expected to succeed, and the next refresh shows the preset's panels without
        // reopening the window.
        assertTrue(settings.save());
        refresh(dashboard);
        assertEquals(List.of(NodeStatusPanel.class, ThroughputPanel.class, OverviewPanel.class, OutgoingPanel.class,
                IncomingPanel.class), panels(dashboard));
        // Removed so that other tests, run in any order, open on the default layout.
        engine.getContextService().delete(DashboardScreen.CONTEXT_KEY_DASHBOARD_LAYOUT);
    }

    @Test
    void aPanelNewToTheLayoutIsDrawnBeforeItsFirstDataRefresh() {
        // FILE_SYNC is not in the default layout, so it appears only through this stored entry.
        engine.getContextService().save(DashboardScreen.CONTEXT_KEY_DASHBOARD_LAYOUT, DashboardScreen.FILE_SYNC + "-MEDIUM");
        DashboardScreen dashboard = openDashboard();
        // With file sync not enabled on this engine, the panel shows its disabled notice as soon
        // as the dashboard opens.
        assertTrue(dashboard.getPanel(DashboardScreen.FILE_SYNC).getElement().getTextRecursively().contains("File Sync is currently disabled."));
        engine.getContextService().delete(DashboardScreen.CONTEXT_KEY_DASHBOARD_LAYOUT);
    }
}
