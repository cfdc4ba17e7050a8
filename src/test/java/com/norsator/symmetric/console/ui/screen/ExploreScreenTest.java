/*
 * Opens the Explore tab for a given user on an engine started once per class, whose database gets
 * an item table with two rows. open() logs in and picks the tab. run() opens a new query on the
 * engine's database through the explorer menu, types the SQL and clicks Run. The tests then read
 * the query tab's result grid or the table itself. The reader user has only READ, so the second
 * test expects its update to produce no grid and to leave the row unchanged.
 */
package com.norsator.symmetric.console.ui.screen;

import static org.junit.jupiter.api.Assertions.assertEquals;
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
import org.norsator.symmetric.web.SymmetricEngineHolder;
import org.norsator.vaadin.ui.sqlexplorer.SqlExplorer;

import com.github.mvysny.kaributesting.v10.ContextMenuKt;
import com.github.mvysny.kaributesting.v10.LocatorJ;
import com.github.mvysny.kaributesting.v10.MockVaadin;
import com.norsator.symmetric.console.ui.ConsoleTestWindow;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.menubar.MenuBar;
import com.vaadin.flow.component.textfield.TextArea;
import com.vaadin.flow.component.treegrid.TreeGrid;
import com.vaadin.flow.data.provider.hierarchy.HierarchicalQuery;

/** The Explore tab lists an engine's database and runs the SQL typed into it, within the user's privileges. */
class ExploreScreenTest {

    static SymmetricEngineHolder holder;

    static ISymmetricEngine engine;

    @BeforeAll
    static void startEngine() throws Exception {
        Path home = Files.createTempDirectory("explore");
        holder = ConsoleTestWindow.start(home, ConsoleTestWindow.properties("explore", home));
        engine = holder.getEngines().get("explore");
        // A second login with only the READ privilege, used by the read-only test.
        ConsoleTestWindow.addUser(engine, "reader", "READ");
        // The table is created through the engine's own template, so the explorer sees it in the
        // engine's database.
        engine.getSqlTemplate().update("create table item (id int primary key, name varchar(20))");
        engine.getSqlTemplate().update("insert into item values (1, 'apple'), (2, 'pear')");
    }

    @AfterAll
    static void stopEngine() {
        ConsoleTestWindow.stop(holder);
    }

    @AfterEach
    void tearDownVaadin() {
        MockVaadin.tearDown();
    }

    @Test
    void listsTheEngineDatabaseAndShowsTheRowsOfAQuery() {
        ExploreScreen screen = open(ConsoleTestWindow.USER);
        // The tree's top level has one entry per database, captioned with the engine name.
        assertEquals(List.of("explore"), captions(LocatorJ._get(screen, TreeGrid.class)));

        Component queryTab = run(screen, "select name from item order by id");
        Grid<?> rows = LocatorJ._get(queryTab, Grid.class);
        // Each result row prints as a bracketed list of its column values.
        assertEquals(List.of("[apple]", "[pear]"),
                rows.getGenericDataView().getItems().map(Object::toString).collect(Collectors.toList()));
    }

    @Test
    void aUserWhoMayOnlyReadCannotChangeData() {
        Component queryTab = run(open("reader"), "update item set name = 'plum' where id = 1");

        // No result grid appears for the denied statement, and the row still reads apple when
        // checked directly.
        assertTrue(LocatorJ._find(queryTab, Grid.class).isEmpty());
        assertEquals("apple", engine.getSqlTemplate().queryForString("select name from item where id = 1"));
    }

    static ExploreScreen open(String userId) {
        ConsoleTestWindow.openTabs(holder, userId);
        // The tab is found by its caption once the tabs are open.
        return ConsoleTestWindow.tab(ExploreScreen.class, "Explore");
    }

    /** Chooses New Query on the engine's database in the explorer's menu, types sql and clicks Run; returns the query tab. */
    static Component run(ExploreScreen screen, String sql) {
        // The menu item's caption is the engine name.
        ContextMenuKt._clickItemWithCaption(LocatorJ._get(screen, MenuBar.class), "explore");
        TextArea editor = LocatorJ._get(screen, TextArea.class);
        editor.setValue(sql);
        // The editor's parent is the query tab, which holds the Run button and, after the run, the
        // result grid.
        Component queryTab = editor.getParent().orElseThrow();
        LocatorJ._click(LocatorJ._get(queryTab, Button.class, spec -> spec.withText("Run")));
        return queryTab;
    }

    @SuppressWarnings("unchecked")
    static List<String> captions(TreeGrid<?> tree) {
        // A query with no parent item fetches the top level of the tree.
        return ((TreeGrid<SqlExplorer.DbNode>) tree).getDataProvider().fetchChildren(new HierarchicalQuery<>(null, null))
                .map(SqlExplorer.DbNode::getCaption).collect(Collectors.toList());
    }
}
