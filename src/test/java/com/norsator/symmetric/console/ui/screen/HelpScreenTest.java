/*
 * Drives the Help tab in a mocked Vaadin UI against one engine that is started once for the class,
 * and checks what each menu entry renders or changes in that engine. The holder and engine are
 * static and shared by every test. Each test opens the tabs again, takes a new Help screen and
 * tears the mock UI down afterwards. Most checks go through show, which picks a menu entry and
 * returns the whole text of the screen; rows reads a grid's items when a test needs to compare
 * objects.
 */
package com.norsator.symmetric.console.ui.screen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.Version;
import org.norsator.symmetric.ext.ExtensionPointMetaData;
import org.norsator.symmetric.web.SymmetricEngineHolder;
import org.norsator.vaadin.ui.common.Label;

import com.github.mvysny.kaributesting.v10.GridKt;
import com.github.mvysny.kaributesting.v10.LocatorJ;
import com.github.mvysny.kaributesting.v10.MockVaadin;
import com.github.mvysny.kaributesting.v10.pro.ConfirmDialogKt;
import com.norsator.symmetric.console.license.ILicenseService;
import com.norsator.symmetric.console.service.IConsoleEventService;
import com.norsator.symmetric.console.ui.ConsoleTestWindow;
import com.norsator.symmetric.console.ui.screen.help.RestApiPanel;
import com.norsator.symmetric.console.ui.screen.help.SupportPanel;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.checkbox.Checkbox;
import com.vaadin.flow.component.confirmdialog.ConfirmDialog;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.html.IFrame;

/**
 * The Help tab's menu entries show the engine they run on; Support takes and removes snapshots and REST API turns
 * the API on.
 */
class HelpScreenTest {

    static SymmetricEngineHolder holder;

    static ISymmetricEngine engine;

    HelpScreen screen;

    @BeforeAll
    static void startEngine() throws Exception {
        Path home = Files.createTempDirectory("help");
        Properties properties = ConsoleTestWindow.properties("help", home);
        // Points the engine's java.io.tmpdir property at a tmp folder under the freshly created
        // home directory, not at the JVM default.
        properties.setProperty("java.io.tmpdir", home.resolve("tmp").toString());
        holder = ConsoleTestWindow.start(home, properties);
        // The engine is looked up under the same name that was passed in the properties.
        engine = holder.getEngines().get("help");
    }

    @AfterAll
    static void stopEngine() {
        ConsoleTestWindow.stop(holder);
    }

    @BeforeEach
    void openHelp() {
        ConsoleTestWindow.openTabs(holder);
        screen = ConsoleTestWindow.tab(HelpScreen.class, "Help");
    }

    @AfterEach
    void tearDownVaadin() {
        MockVaadin.tearDown();
    }

    /**
     * Switches the screen to the menu entry and returns the text of every element under it, so a
     * check passes when the wanted words appear anywhere on the screen.
     */
    String show(String entry) {
        ConsoleTestWindow.menu(screen, entry);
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
        // Copies every row as formatted cell text, so a whole row can be compared as a two-item
        // list of caption and value.
        for (int i = 0; i < GridKt._size(about); i++) {
            aboutRows.add(GridKt._getFormattedRow(about, i));
        }
        assertTrue(aboutRows.contains(List.of("SymmetricDS Version", Version.version())));
        assertTrue(aboutRows.contains(List.of("Database URL", "jdbc:h2:mem:help;DB_CLOSE_DELAY=-1")));

        show("Extensions");
        Grid<?> extensions = LocatorJ._get(screen, Grid.class);
        // The extension rows are read only after the checkbox is ticked, and the assertion below
        // depends on the list seen in that state.
        LocatorJ._get(screen, Checkbox.class).setValue(true);
        // Each row is cast to ExtensionPointMetaData, so a grid of any other item type fails at
        // this point.
        List<Object> loaded = rows(extensions).stream().map(m -> ((ExtensionPointMetaData) m).getExtensionPoint())
                .toList();
        assertTrue(loaded.contains(engine.getExtensionService().getExtensionPoint(ILicenseService.class)));

        assertTrue(show("Support").contains("Take Snapshot"));
        assertTrue(show("Maintenance").contains("Upload Patch"));
        assertTrue(show("Modules").contains("List Dependencies"));
        show("Statistics");
        // Collects the text of every Label on the Statistics view and requires one to be exactly
        // this usage line.
        assertTrue(LocatorJ._find(screen, Label.class).stream().map(Label::getText).toList()
                .contains("1 used, with no limit"));
    }

    @Test
    void supportTakesASnapshotAndRemovesIt() throws InterruptedException {
        show("Support");
        SupportPanel support = LocatorJ._get(screen, SupportPanel.class);
        LocatorJ._click(LocatorJ._get(support, Button.class, spec -> spec.withText("Take Snapshot")));
        // The snapshot list is read by index on the next line, so the test waits until the engine
        // lists at least one snapshot. Reading earlier would throw IndexOutOfBoundsException.
        ConsoleTestWindow.settle(() -> !engine.listSnapshots().isEmpty());
        File taken = engine.listSnapshots().get(0);
        Grid<File> grid = LocatorJ._get(support, Grid.class);
        assertTrue(rows(grid).contains(taken));

        // Remove acts on the grid selection, so the snapshot has to be selected first.
        grid.select(taken);
        LocatorJ._click(LocatorJ._get(support, Button.class, spec -> spec.withText("Remove")));

        assertFalse(taken.exists());
        assertFalse(rows(grid).contains(taken));
        // Takes the first event returned with no filter, so this check holds only if the removal's
        // event comes first in that list.
        assertEquals("Remove Snapshot", engine.getExtensionService().getExtensionPoint(IConsoleEventService.class)
                .getEvents(null).get(0).getEventCode());
    }

    @Test
    void restApiEnableTurnsTheApiOn() {
        assertTrue(show("REST API").contains("REST API is not enabled."));
        RestApiPanel panel = LocatorJ._get(screen, RestApiPanel.class);
        LocatorJ._click(LocatorJ._get(panel, Button.class, spec -> spec.withText("Enable")));
        // The Enable click opens a confirmation dialog, and the parameter is checked only after
        // that dialog is confirmed.
        ConfirmDialogKt._fireConfirm(LocatorJ._get(ConfirmDialog.class));

        assertTrue(engine.getParameterService().is("rest.api.enable"));
        // _get throws unless the panel holds exactly one IFrame, so this line is itself the check
        // that the enabled view appeared.
        LocatorJ._get(panel, IFrame.class);
    }
}
