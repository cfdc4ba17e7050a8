/*
 * Tests the add tables wizard that MainWindow.initializeTabs opens after login, on an engine with
 * a corp-to-store link, its router corp_2_store and no trigger yet. Tests step through the screens
 * with next, which clicks and then pauses. They end with finish, which requires SummaryScreen,
 * clicks Finish and waits for a LoadDataWizard to appear. pick opens the wizard, chooses one table
 * by name and moves on, so each test then asserts the screen that its table or setting brings up.
 * Every test has its own engine name and temp home.
 */
package com.norsator.symmetric.console.ui.wizard.table;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.norsator.db.model.Table;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.model.NodeGroup;
import org.norsator.symmetric.model.NodeGroupLink;
import org.norsator.symmetric.model.NodeGroupLinkAction;
import org.norsator.symmetric.model.Router;
import org.norsator.symmetric.model.TriggerRouter;
import org.norsator.symmetric.web.SymmetricEngineHolder;
import org.vaadin.tatu.TwinColSelect;

import com.github.mvysny.kaributesting.v10.LocatorJ;
import com.github.mvysny.kaributesting.v10.MockVaadin;
import com.norsator.symmetric.console.ui.ConsoleTestWindow;
import com.norsator.symmetric.console.ui.MainWindow;
import com.norsator.symmetric.console.ui.wizard.load.LoadDataWizard;
import com.vaadin.flow.component.radiobutton.RadioButtonGroup;

/**
 * The add tables wizard as MainWindow's initializeTabs opens it on a registration server with no table configured,
 * over a link between two groups: the table picked from the engine's database is saved as a trigger with a trigger
 * router for the link's router, and the Load Data wizard follows for the store whose registration is open.
 */
class AddTablesWizardTest {

    @TempDir
    Path home;

    SymmetricEngineHolder holder;

    ISymmetricEngine engine;

    @BeforeEach
    void startEngine() {
        // The nanoTime suffix gives each test a different engine name.
        String name = "tables-" + System.nanoTime();
        holder = ConsoleTestWindow.start(home, ConsoleTestWindow.properties(name, home));
        engine = holder.getEngines().get(name);
        engine.getSqlTemplate().update("create table item (id int primary key, name varchar(20))");
        engine.getConfigurationService().saveNodeGroup(new NodeGroup("store"));
        engine.getConfigurationService().saveNodeGroupLink(new NodeGroupLink("corp", "store", NodeGroupLinkAction.W));
        // The router exists with no trigger routers, so the wizard offers the link and saves the
        // picked table against this router.
        engine.getTriggerRouterService().saveRouter(new Router("corp_2_store", new NodeGroupLink("corp", "store")));
        engine.getRegistrationService().openRegistration("store", "001");
    }

    @AfterEach
    void tearDown() {
        MockVaadin.tearDown();
        ConsoleTestWindow.stop(holder);
    }

    @Test
    void savesThePickedTableForTheLinkRouter() throws Exception {
        AddTablesWizard wizard = open();
        assertTrue(wizard.getCurrentScreen() instanceof WelcomeScreen);
        next(wizard);
        assertTrue(wizard.getCurrentScreen() instanceof SelectGroupLinkScreen);
        next(wizard);
        @SuppressWarnings("unchecked")
        TwinColSelect<Table> tables = LocatorJ._get(wizard, TwinColSelect.class);
        // The engine's database offers exactly one table, ITEM, and selecting every offered item
        // chooses just that one.
        assertEquals(List.of("ITEM"), tables.getListDataView().getItems().map(Table::getName).toList());
        tables.setValue(tables.getListDataView().getItems().collect(Collectors.toSet()));
        next(wizard);
        assertTrue(wizard.getCurrentScreen() instanceof BidirectionalScreen);
        next(wizard);
        assertTrue(wizard.getCurrentScreen() instanceof SummaryScreen);

        finish(wizard);

        List<TriggerRouter> saved = engine.getTriggerRouterService().getTriggerRouters(false);
        assertEquals(1, saved.size());
        // The table name is upper-cased before comparing; the router is the existing corp_2_store
        // and not a new one.
        assertEquals("ITEM", saved.get(0).getTrigger().getSourceTableName().toUpperCase());
        assertEquals("corp_2_store", saved.get(0).getRouter().getRouterId());
        // Finish has opened the Load Data wizard; _get fails if it has not.
        LocatorJ._get(LoadDataWizard.class);
    }

    @Test
    void aMissingForeignKeyParentIsAddedWithTheChild() throws Exception {
        // ORDERS references ITEM, so picking only ORDERS leaves its parent out of the selection.
        engine.getSqlTemplate().update("create table orders (id int primary key, item_id int references item(id))");
        AddTablesWizard wizard = pick("ORDERS");
        assertTrue(wizard.getCurrentScreen() instanceof ForeignKeyScreen);
        // Two more screens lead to SummaryScreen, which finish requires.
        next(wizard);
        next(wizard);
        finish(wizard);

        // The parent ITEM was added with ORDERS, so both have trigger routers.
        assertEquals(List.of("ITEM", "ORDERS"), engine.getTriggerRouterService().getTriggerRouters(false).stream()
                .map(tr -> tr.getTrigger().getSourceTableName().toUpperCase()).sorted().toList());
    }

    @Test
    void timeBasedCaptureSavesTheTablesTimestampColumn() throws Exception {
        // With this parameter on, picking a table brings up TimeBasedScreen.
        engine.getParameterService().saveParameter("time.based.capture", "true", "tester");
        engine.getSqlTemplate().update("create table stock (id int primary key, last_updated timestamp)");
        AddTablesWizard wizard = pick("STOCK");
        assertTrue(wizard.getCurrentScreen() instanceof TimeBasedScreen);
        next(wizard);
        next(wizard);
        finish(wizard);

        // LAST_UPDATED is the only timestamp column of STOCK, and it becomes the trigger's capture
        // column.
        assertEquals("LAST_UPDATED", engine.getTriggerRouterService().getTriggerRouters(false).get(0).getTrigger()
                .getTimeBasedCaptureColumn().toUpperCase());
    }

    @Test
    void bidirectionallyLinksAndRoutesTheTableBothWays() throws Exception {
        AddTablesWizard wizard = pick("ITEM");
        // BidirectionalScreen follows the pick, and choosing this value makes finish add the
        // reverse direction.
        LocatorJ._get(wizard, RadioButtonGroup.class).setValue("Bidirectionally");
        next(wizard);
        finish(wizard);

        // A store-to-corp link now exists, and ITEM is routed on both links, printed as
        // source>target table and sorted.
        assertTrue(engine.getConfigurationService().getNodeGroupLinkFor("store", "corp", true) != null);
        assertEquals(List.of("corp>store ITEM", "store>corp ITEM"), engine.getTriggerRouterService().getTriggerRouters(false)
                .stream().map(tr -> tr.getRouter().getNodeGroupLink().getSourceNodeGroupId() + ">"
                        + tr.getRouter().getNodeGroupLink().getTargetNodeGroupId() + " "
                        + tr.getTrigger().getSourceTableName().toUpperCase()).sorted().toList());
    }

    @Test
    void aGroupNamedWhenNoLinkExistsGetsItsLinkAndRouterForThePickedTable() throws Exception {
        // The router is removed first, then the link, leaving no corp-to-store link, so the wizard
        // inserts NodeGroupScreen after WelcomeScreen.
        engine.getTriggerRouterService().deleteRouter(new Router("corp_2_store", new NodeGroupLink("corp", "store")));
        engine.getConfigurationService().deleteNodeGroupLink(new NodeGroupLink("corp", "store"));
        AddTablesWizard wizard = open();
        next(wizard);
        assertTrue(wizard.getCurrentScreen() instanceof NodeGroupScreen);
        next(wizard);
        assertTrue(wizard.getCurrentScreen() instanceof SelectGroupLinkScreen);
        next(wizard);
        @SuppressWarnings("unchecked")
        TwinColSelect<Table> tables = LocatorJ._get(wizard, TwinColSelect.class);
        tables.setValue(tables.getListDataView().getItems().collect(Collectors.toSet()));
        next(wizard);
        next(wizard);
        finish(wizard);

        // The saved trigger router's router is on corp>store, and the link itself has been saved
        // again.
        NodeGroupLink link = engine.getTriggerRouterService().getTriggerRouters(false).get(0).getRouter().getNodeGroupLink();
        assertEquals("corp>store", link.getSourceNodeGroupId() + ">" + link.getTargetNodeGroupId());
        assertTrue(engine.getConfigurationService().getNodeGroupLinkFor("corp", "store", true) != null);
    }

    /**
     * The first two Nexts pass WelcomeScreen and SelectGroupLinkScreen; only the table named
     * exactly is chosen.
     */
    AddTablesWizard pick(String table) throws InterruptedException {
        AddTablesWizard wizard = open();
        next(wizard);
        next(wizard);
        @SuppressWarnings("unchecked")
        TwinColSelect<Table> tables = LocatorJ._get(wizard, TwinColSelect.class);
        tables.setValue(tables.getListDataView().getItems().filter(t -> t.getName().equals(table)).collect(Collectors.toSet()));
        next(wizard);
        return wizard;
    }

    void finish(AddTablesWizard wizard) throws InterruptedException {
        assertTrue(wizard.getCurrentScreen() instanceof SummaryScreen);
        LocatorJ._click(wizard.finishButton);
        // Waits up to 100 times 100 ms, about 10 seconds; _find returns an empty list instead of
        // failing while the wizard has not yet appeared.
        for (int i = 0; i < 100 && LocatorJ._find(LoadDataWizard.class).isEmpty(); i++) {
            Thread.sleep(100);
            MockVaadin.clientRoundtrip();
        }
    }

    void next(AddTablesWizard wizard) throws InterruptedException {
        // One fixed 300 ms pause and one roundtrip follow each click; the button's state is not
        // checked first.
        LocatorJ._click(wizard.nextButton);
        Thread.sleep(300);
        MockVaadin.clientRoundtrip();
    }

    /** Logs in behind the licence gate, where MainWindow's initializeTabs opens the wizard. */
    AddTablesWizard open() {
        // The window is opened, the test user logs in, and initializeTabs is then called
        // explicitly, which opens the wizard that _get finds.
        MainWindow window = ConsoleTestWindow.open(holder);
        ConsoleTestWindow.login(ConsoleTestWindow.USER, ConsoleTestWindow.PASSWORD);
        window.initializeTabs();
        return LocatorJ._get(AddTablesWizard.class);
    }
}
