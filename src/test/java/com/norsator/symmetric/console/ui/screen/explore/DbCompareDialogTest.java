/*
 * Tests the Explore screen's DB Compare dialog against two H2 in-memory engines: corp is the
 * source and store is the target. Their item tables agree on row 1 and differ on row 2. Each test
 * starts fresh engines in startEngines, drives the dialog through openCompare as a given user, and
 * clicks Compare. One test reads the per-table report grid as a read-only user. The other applies
 * the differences as the default console user and checks the target row. tearDown ends the mock
 * Vaadin session before stopping the engines.
 */
package com.norsator.symmetric.console.ui.screen.explore;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.io.DbCompareReport.TableReport;
import org.norsator.symmetric.web.SymmetricEngineHolder;

import com.github.mvysny.kaributesting.v10.ContextMenuKt;
import com.github.mvysny.kaributesting.v10.LocatorJ;
import com.github.mvysny.kaributesting.v10.MockVaadin;
import com.norsator.symmetric.console.ui.ConsoleTestWindow;
import com.norsator.symmetric.console.ui.screen.ExploreScreen;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.combobox.ComboBox;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.menubar.MenuBar;
import com.vaadin.flow.component.radiobutton.RadioButtonGroup;

/**
 * Explore's DB Compare compares the tables of two engines' databases and reports the rows that
 * differ; a user who may write "DB Compare" can apply the differences to the target instead.
 */
class DbCompareDialogTest {

    /**
     * Engines started for the current test; replaced on each startEngines call and stopped in
     * tearDown.
     */
    SymmetricEngineHolder holder;

    /**
     * The store engine is the compare target; its row 2 holds plum until a repair writes pear.
     */
    ISymmetricEngine target;

    @BeforeEach
    void startEngines() throws Exception {
        Path home = Files.createTempDirectory("db-compare");
        // A nanoTime suffix gives each test its own in-memory database names, so a table created
        // by one test is not seen by the next. DB_CLOSE_DELAY=-1 keeps each H2 database alive
        // after its last connection closes.
        String suffix = Long.toString(System.nanoTime());
        Properties store = ConsoleTestWindow.properties("store", home);
        store.setProperty("db.url", "jdbc:h2:mem:store" + suffix + ";DB_CLOSE_DELAY=-1");
        // Only the store engine gets a group and external id set here; corp keeps what
        // ConsoleTestWindow.properties gives it.
        store.setProperty("group.id", "store");
        store.setProperty("external.id", "001");
        Properties corp = ConsoleTestWindow.properties("corp", home);
        corp.setProperty("db.url", "jdbc:h2:mem:corp" + suffix + ";DB_CLOSE_DELAY=-1");
        holder = ConsoleTestWindow.start(home, corp, store);
        // The READ-only user is added through corp's engine; reportsTheRowThatDiffers logs in as
        // this user.
        ConsoleTestWindow.addUser(holder.getEngines().get("corp"), "reader", "READ");
        target = holder.getEngines().get("store");
        for (ISymmetricEngine engine : holder.getEngines().values()) {
            engine.getSqlTemplate().update("create table item (id int primary key, name varchar(20))");
            // Both tables hold apple for id 1, while id 2 is pear on corp and plum on store, so a
            // compare finds one matching row and one different row.
            engine.getSqlTemplate().update("insert into item values (1, 'apple'), (2, ?)", engine == target ? "plum" : "pear");
        }
    }

    @AfterEach
    void tearDown() {
        // Mock Vaadin is torn down before the engines stop, so no UI state outlives the engines it
        // points at.
        MockVaadin.tearDown();
        ConsoleTestWindow.stop(holder);
    }

    @Test
    void reportsTheRowThatDiffers() {
        DbCompareDialog dialog = openCompare("reader");
        RadioButtonGroup<String> output = LocatorJ._get(dialog, RadioButtonGroup.class);
        // A READ user is not offered the option to apply differences to the target tables.
        assertFalse(output.getGenericDataView().getItems().anyMatch("Apply differences to target tables"::equals));

        LocatorJ._click(LocatorJ._get(dialog, Button.class, spec -> spec.withText("Compare")));

        DbCompareResultLayout result = LocatorJ._get(DbCompareResultLayout.class);
        @SuppressWarnings("unchecked")
        List<TableReport> reports = LocatorJ._get(result, Grid.class).getGenericDataView().getItems().toList();
        assertEquals(1, reports.size());
        // Compared upper-cased, so the check does not depend on the case the report gives the
        // table name.
        assertEquals("ITEM", reports.get(0).getTargetTable().toUpperCase());
        // Row 1 (apple on both sides) matches; row 2 (pear against plum) differs.
        assertEquals(1, reports.get(0).getMatchedRows());
        assertEquals(1, reports.get(0).getDifferentRows());
    }

    @Test
    void repairAppliesTheDifferenceToTheTarget() {
        DbCompareDialog dialog = openCompare(ConsoleTestWindow.USER);
        // The default console user may write DB Compare, so this option exists and Compare repairs
        // the target instead of only reporting.
        LocatorJ._get(dialog, RadioButtonGroup.class).setValue("Apply differences to target tables");

        LocatorJ._click(LocatorJ._get(dialog, Button.class, spec -> spec.withText("Compare")));

        // Deletes any DB-Compare- files in the working directory after the run so they do not pile
        // up there.
        for (File script : new File(".").listFiles((dir, name) -> name.startsWith("DB-Compare-"))) {
            script.delete();
        }
        // After the repair, the target's row 2 holds the source value pear instead of plum.
        assertEquals("pear", target.getSqlTemplate().queryForString("select name from item where id = 2"));
    }

    /** Logs the user in, opens Explore, chooses DB Compare in its menu, source corp and target store, then Next. */
    @SuppressWarnings("unchecked")
    DbCompareDialog openCompare(String userId) {
        ConsoleTestWindow.openTabs(holder, userId);
        ExploreScreen screen = ConsoleTestWindow.tab(ExploreScreen.class, "Explore");
        MenuBar menu = LocatorJ._get(screen, MenuBar.class);
        // The menu item is found by its title attribute; orElseThrow fails the test if no item has
        // that title.
        ContextMenuKt._click(menu, menu.getItems().stream()
                .filter(i -> "DB Compare".equals(i.getElement().getAttribute("title"))).findFirst().orElseThrow());
        DbCompareDialog dialog = LocatorJ._get(DbCompareDialog.class);
        LocatorJ._get(dialog, ComboBox.class, spec -> spec.withLabel("Source Engine")).setValue("corp");
        LocatorJ._get(dialog, ComboBox.class, spec -> spec.withLabel("Target Engine")).setValue("store");
        // After Next, both tests find the output choice and the Compare button in the same dialog.
        LocatorJ._click(LocatorJ._get(dialog, Button.class, spec -> spec.withText("Next")));
        return dialog;
    }
}
