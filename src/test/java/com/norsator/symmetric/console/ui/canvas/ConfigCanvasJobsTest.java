/*
 * Tests the Configure tab's canvas against one engine started for the whole class in a temp home.
 * A second endpoint, store, is described by a properties file in the engines folder and backed by
 * an in-memory H2 database. The setup gives the corp engine the tables ITEM and PRICE, a store
 * group, a corp-to-store link, a router and a trigger on ITEM, so the canvas starts with one table
 * on one link. Every test opens a new console through openScreen and drives it with direct click
 * events and Karibu lookups, and the mock UI is torn down after each. Because the engine is
 * shared, tests that add a trigger or a schema remove it in a finally block, so later tests start
 * from the same configuration.
 */
package com.norsator.symmetric.console.ui.canvas;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.io.data.transform.ColumnPolicy;
import org.norsator.symmetric.model.NodeGroup;
import org.norsator.symmetric.model.NodeGroupLink;
import org.norsator.symmetric.model.NodeGroupLinkAction;
import org.norsator.symmetric.model.Router;
import org.norsator.symmetric.model.Trigger;
import org.norsator.symmetric.model.TriggerRouter;
import org.norsator.symmetric.web.SymmetricEngineHolder;

import com.github.mvysny.kaributesting.v10.LocatorJ;
import com.github.mvysny.kaributesting.v10.MockVaadin;
import com.norsator.symmetric.console.ui.ConsoleTestWindow;
import com.norsator.symmetric.console.ui.canvas.ConfigCanvasLink.ConfigCanvasTableGroup;
import com.norsator.symmetric.console.ui.canvas.TransformDataScreen.TransformColumnsDialog;
import com.norsator.symmetric.console.ui.common.DatabaseSetupUtils;
import com.norsator.symmetric.console.ui.screen.ConfigDetails;
import com.norsator.symmetric.console.ui.screen.ConfigScreen;
import com.norsator.symmetric.console.ui.wizard.deploy.DeployWizard;
import com.norsator.symmetric.console.ui.wizard.deploy.MissingTableScreen;
import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.ComponentUtil;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.contextmenu.MenuItem;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.html.Div;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.menubar.MenuBar;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.radiobutton.RadioButtonGroup;
import com.vaadin.flow.component.textfield.TextField;

/**
 * The Configure tab's canvas: it draws the engine's groups, links and replicated tables, and a table taken off a link
 * in the sidebar is what the deploy wizard is then handed to remove; the switch to the Details screens and back, an
 * endpoint's connection edited and tested in the sidebar, transforms on a link, and tables missing at the source.
 */
class ConfigCanvasJobsTest {

    /**
     * Shared by all tests and stopped once in stopEngine.
     */
    static SymmetricEngineHolder holder;

    static ISymmetricEngine engine;

    /**
     * Kept so a test can build an H2 URL that points at a database which does not exist in this
     * folder.
     */
    static Path enginesDir;

    @BeforeAll
    static void startEngine() throws Exception {
        Path home = Files.createTempDirectory("canvas-jobs");
        // The engines folder under home is where the store.remote file is written.
        enginesDir = Files.createDirectories(home.resolve("engines"));
        // The store endpoint, as the deploy wizard leaves a remote one: a file in the engines folder.
        Properties store = new Properties();
        store.setProperty("group.id", "store");
        store.setProperty(ConfigCanvasEndpoint.ENDPOINT_TYPE, DatabaseSetupUtils.H2.getName());
        store.setProperty("db.url", "jdbc:h2:mem:canvas-jobs-store;DB_CLOSE_DELAY=-1");
        store.setProperty("db.user", "sa");
        store.setProperty("db.password", "");
        try (OutputStream out = new FileOutputStream(enginesDir.resolve("store.remote").toFile())) {
            store.store(out, null);
        }
        // DB_CLOSE_DELAY=-1 keeps the in-memory store database alive after this connection closes,
        // so its item table is still there when the canvas connects; store's item has a note
        // column that corp's item lacks.
        try (var c = java.sql.DriverManager.getConnection("jdbc:h2:mem:canvas-jobs-store;DB_CLOSE_DELAY=-1", "sa", "");
                var s = c.createStatement()) {
            s.execute("create table item (id int primary key, name varchar(20), note varchar(20))");
        }
        holder = ConsoleTestWindow.start(home, ConsoleTestWindow.properties("canvas-jobs", home));
        engine = holder.getEngines().get("canvas-jobs");
        // On corp's side ITEM is replicated and PRICE is not, so the table picker lists two tables
        // with one of them checked.
        engine.getSqlTemplate().update("create table item (id int primary key, name varchar(20))");
        engine.getSqlTemplate().update("create table price (id int primary key, amount int)");
        engine.getConfigurationService().saveNodeGroup(new NodeGroup("store"));
        engine.getConfigurationService().saveNodeGroupLink(new NodeGroupLink("corp", "store", NodeGroupLinkAction.W));
        Router router = new Router("corp to store", new NodeGroupLink("corp", "store"));
        engine.getTriggerRouterService().saveRouter(router);
        Trigger trigger = new Trigger("ITEM", "default");
        engine.getTriggerRouterService().saveTrigger(trigger);
        // The trigger router ties ITEM to the router, which gives the link its one table.
        engine.getTriggerRouterService().saveTriggerRouter(new TriggerRouter(trigger, router), false);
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
    void showsTheEngineConfigurationAndHandsATableTakenOffALinkToTheDeployment() {
        ConfigCanvas canvas = LocatorJ._get(openScreen(), ConfigCanvas.class);

        // Exactly the two groups are expected as endpoints, compared sorted so that their order
        // does not matter.
        assertEquals(List.of("corp", "store"),
                canvas.getEndpointList().stream().map(ConfigCanvasEndpoint::getId).sorted().collect(Collectors.toList()));
        // The link label is the span carrying the config-canvas-link class, and its text counts
        // the link's tables.
        Span linkLabel = LocatorJ._find(canvas, Span.class).stream().filter(s -> s.getClassNames().contains("config-canvas-link"))
                .findFirst().orElseThrow();
        assertEquals("1 table", linkLabel.getText());
        // Before any edit, no endpoint is waiting to be deployed.
        assertTrue(canvas.getChangedEndpoints().isEmpty());

        click(linkLabel);
        SelectTablesScreen tablesScreen = LocatorJ._get(canvas, SelectTablesScreen.class);
        @SuppressWarnings("unchecked")
        Grid<ConfigCanvasTable> grid = LocatorJ._get(tablesScreen, Grid.class);
        Set<ConfigCanvasTable> checked = grid.getSelectedItems();
        assertEquals(List.of("ITEM"), checked.stream().map(ConfigCanvasTable::getName).collect(Collectors.toList()));
        // Both corp tables, ITEM and PRICE, are offered, and only the replicated one starts
        // checked.
        assertEquals(2, grid.getGenericDataView().getItems().count());

        // Unchecking ITEM and pressing Next takes it off the link.
        grid.deselect(checked.iterator().next());
        click(canvas.getNextButton());

        // After Next the canvas holds no first endpoint, and corp's count of tables to store drops
        // to zero.
        assertNull(canvas.getFirstEndpoint());
        ConfigCanvasEndpoint corp = canvas.getContext().getEndpointById("corp");
        ConfigCanvasEndpoint store = canvas.getContext().getEndpointById("store");
        assertEquals(0, corp.getTableCount(store.getGuid()));
        List<ConfigCanvasEndpoint> changed = canvas.getChangedEndpoints();
        assertEquals(1, changed.size());
        // The link itself survives; only its table group and the ITEM table in that group are
        // flagged as removed.
        ConfigCanvasLink changedLink = changed.get(0).getLink(store.getGuid());
        assertFalse(changedLink.isRemoved());
        ConfigCanvasTableGroup removedGroup = changedLink.getTableGroupList().get(0);
        assertTrue(removedGroup.isRemoved());
        ConfigCanvasTable removedTable = removedGroup.getTableSet().iterator().next();
        assertEquals("ITEM", removedTable.getName());
        assertTrue(removedTable.isRemoved());
    }

    @Test
    void switchesFromTheCanvasToTheDetailsScreensAndBack() {
        ConfigScreen screen = openScreen();
        ConfigCanvas canvas = LocatorJ._get(screen, ConfigCanvas.class);

        // option() finds the Details toggle by its exact text, and choosing it detaches the canvas
        // from the screen.
        click(option(canvas, "Details"));
        ConfigDetails details = LocatorJ._get(screen, ConfigDetails.class);
        assertFalse(canvas.isAttached());

        click(option(details, "Canvas"));
        // The same canvas instance is attached again, and the details view is gone.
        assertTrue(canvas.isAttached());
        assertFalse(details.isAttached());
    }

    @Test
    void editsAnEndpointsConnectionTestsItAndSavesOrDiscards() throws Exception {
        ConfigScreen screen = openScreen();
        ConfigCanvas canvas = LocatorJ._get(screen, ConfigCanvas.class);
        // An endpoint that a replication added and that is not deployed yet.
        ConfigCanvasEndpoint endpoint = canvas.addEndpoint();
        endpoint.setType(DatabaseSetupUtils.H2);
        endpoint.setUsingCustomUrl(true);
        endpoint.setUrl("jdbc:h2:mem:canvas-jobs-new");
        endpoint.setUserId("sa");
        // Redrawing puts the new endpoint's div on the canvas for the lookup below.
        canvas.redrawDiagram();
        // The endpoint's div is the config-canvas-endpoint one whose text starts with its id;
        // clicking it opens the DefineEndpointScreen sidebar.
        click(LocatorJ._find(canvas, Div.class).stream().filter(d -> d.getClassNames().contains("config-canvas-endpoint")
                && d.getElement().getTextRecursively().startsWith(endpoint.getId())).findFirst().orElseThrow());
        DefineEndpointScreen sidebar = LocatorJ._get(canvas, DefineEndpointScreen.class);
        TextField url = LocatorJ._get(sidebar, TextField.class, spec -> spec.withLabel("URL"));

        // IFEXISTS=TRUE makes H2 refuse to create the missing "none" database, so the test
        // connection fails.
        url.setValue("jdbc:h2:" + enginesDir.resolve("none") + ";IFEXISTS=TRUE");
        testConnection(canvas);
        assertFalse(endpoint.isConnectionSuccessful());
        // The failure is shown as a visible span that starts with the fixed message.
        assertTrue(LocatorJ._find(sidebar, Span.class).stream()
                .anyMatch(s -> s.isVisible() && s.getText().startsWith("Endpoint connection failed: ")));

        // Cancel drops the edited URL, and the endpoint keeps the one set before.
        LocatorJ._click(LocatorJ._get(canvas, Button.class, spec -> spec.withText("Cancel")));
        assertEquals("jdbc:h2:mem:canvas-jobs-new", endpoint.getUrl());

        // The endpoint is clicked again and a new sidebar is looked up for the second edit.
        click(LocatorJ._find(canvas, Div.class).stream().filter(d -> d.getClassNames().contains("config-canvas-endpoint")
                && d.getElement().getTextRecursively().startsWith(endpoint.getId())).findFirst().orElseThrow());
        sidebar = LocatorJ._get(canvas, DefineEndpointScreen.class);
        // An in-memory H2 URL connects, because H2 creates such a database on first use.
        LocatorJ._get(sidebar, TextField.class, spec -> spec.withLabel("URL")).setValue("jdbc:h2:mem:canvas-jobs-edited");
        testConnection(canvas);
        assertTrue(endpoint.isConnectionSuccessful());
        // OK applies the edited URL to the endpoint and leaves no sidebar on the canvas.
        LocatorJ._click(LocatorJ._get(canvas, Button.class, spec -> spec.withText("OK")));
        assertEquals("jdbc:h2:mem:canvas-jobs-edited", endpoint.getUrl());
        assertTrue(LocatorJ._find(canvas, DefineEndpointScreen.class).isEmpty());
    }

    @Test
    void addsATransformWithAnAddedTargetColumnAndDeletesIt() {
        ConfigScreen screen = openScreen();
        ConfigCanvas canvas = LocatorJ._get(screen, ConfigCanvas.class);
        click(LocatorJ._find(canvas, Span.class).stream().filter(s -> s.getClassNames().contains("config-canvas-link"))
                .findFirst().orElseThrow());
        // Next on the table picker, with ITEM still checked, moves on to the transform screen.
        click(canvas.getNextButton());
        TransformDataScreen transforms = LocatorJ._get(canvas, TransformDataScreen.class);

        // The first item of the transform screen's menu bar is the add action, clicked by firing a
        // ClickEvent on the MenuItem.
        MenuItem add = LocatorJ._get(transforms, MenuBar.class).getItems().get(0);
        ComponentUtil.fireEvent(add, new ClickEvent<>(add));
        TransformDataScreen.TransformDialog dialog = LocatorJ._get(TransformDataScreen.TransformDialog.class);
        // The dialog's link and map events are called directly with ITEM on both sides, and
        // mapping opens the columns dialog.
        dialog.linkCreatedEvent("ITEM", "ITEM");
        dialog.mapColumnsEvent("ITEM", "ITEM");
        TransformColumnsDialog columns = LocatorJ._get(TransformColumnsDialog.class);
        // Implied sets the column policy, and the added ORIGIN target column then becomes a const
        // transform column, as asserted below.
        LocatorJ._click(LocatorJ._get(columns, Button.class, spec -> spec.withText("Switch to Implied")));
        LocatorJ._click(LocatorJ._get(columns, Button.class, spec -> spec.withText("Add Target Column")));
        TransformDataScreen.AddTargetColumnDialog addColumn = LocatorJ._get(TransformDataScreen.AddTargetColumnDialog.class);
        LocatorJ._setValue(LocatorJ._get(addColumn, TextField.class), "ORIGIN");
        LocatorJ._click(LocatorJ._get(addColumn, Button.class, spec -> spec.withText("Save")));
        // Saving runs from the innermost dialog outwards: the added column, then the columns
        // dialog, then the transform dialog.
        LocatorJ._click(LocatorJ._get(columns, Button.class, spec -> spec.withText("Save")));
        LocatorJ._click(LocatorJ._get(dialog, Button.class, spec -> spec.withText("Save")));

        ConfigCanvasEndpoint corp = canvas.getContext().getEndpointById("corp");
        String storeGuid = canvas.getContext().getEndpointById("store").getGuid();
        // Transforms are kept per target endpoint guid as a list of sets, and one set holding one
        // transform is expected.
        List<Set<ConfigCanvasTransformTable>> transformList = corp.getTransformList(storeGuid);
        assertEquals(1, transformList.size());
        ConfigCanvasTransformTable transform = transformList.get(0).iterator().next();
        assertEquals(ColumnPolicy.IMPLIED, transform.getColumnPolicy());
        assertTrue(transform.getTargetColumnNames().contains("ORIGIN"));
        // Each transform column is rendered as type:target, so the single added column reads
        // const:ORIGIN.
        assertEquals(List.of("const:ORIGIN"), transform.getTransformColumns().stream()
                .map(c -> c.getTransformType() + ":" + c.getTargetColumnName()).collect(Collectors.toList()));

        // The delete control is found as the first component in the transform screen whose simple
        // class name is CircleIcon.
        click(LocatorJ._find(transforms, Component.class).stream()
                .filter(c -> c.getClass().getSimpleName().equals("CircleIcon")).findFirst().orElseThrow());
        assertTrue(corp.getTransformList(storeGuid).isEmpty());
    }

    @Test
    void removesTheConfigurationOfATableMissingAtTheSource() {
        // GONE has a trigger but no table at the source, which the deploy wizard reports as
        // missing.
        Trigger gone = new Trigger("GONE", "default");
        engine.getTriggerRouterService().saveTrigger(gone);
        // A new Router object carrying the saved router's id and link.
        engine.getTriggerRouterService().saveTriggerRouter(new TriggerRouter(gone,
                new Router("corp to store", new NodeGroupLink("corp", "store"))), false);
        try {
            ConfigScreen screen = openScreen();
            ConfigCanvas canvas = LocatorJ._get(screen, ConfigCanvas.class);
            ConfigCanvasEndpoint corp = canvas.getContext().getEndpointById("corp");
            String storeGuid = canvas.getContext().getEndpointById("store").getGuid();
            // ITEM and GONE both count as tables on the link.
            assertEquals(2, corp.getTableCount(storeGuid));
            // A table added on the link is the change to deploy.
            click(LocatorJ._find(canvas, Span.class).stream()
                    .filter(s -> s.getClassNames().contains("config-canvas-link")).findFirst().orElseThrow());
            @SuppressWarnings("unchecked")
            Grid<ConfigCanvasTable> grid = LocatorJ._get(LocatorJ._get(canvas, SelectTablesScreen.class), Grid.class);
            // Checking PRICE gives the link a change, so Deploy has something to deploy.
            grid.select(grid.getGenericDataView().getItems().filter(t -> t.getName().equals("PRICE")).findFirst()
                    .orElseThrow());
            click(canvas.getNextButton());

            LocatorJ._click(LocatorJ._get(canvas, Button.class, spec -> spec.withText("Deploy")));
            DeployWizard wizard = LocatorJ._get(DeployWizard.class);
            // The wizard's missing-table page names GONE.
            MissingTableScreen missing = LocatorJ._get(wizard, MissingTableScreen.class);
            assertTrue(missing.getElement().getTextRecursively().contains("GONE"));
            @SuppressWarnings("unchecked")
            RadioButtonGroup<String> option = LocatorJ._get(missing, RadioButtonGroup.class);
            // Choosing removal and pressing Next drops GONE from corp's tables to store, leaving
            // ITEM and the newly added PRICE.
            option.setValue("Remove table configuration");
            LocatorJ._click(LocatorJ._get(wizard, Button.class, spec -> spec.withText("Next")));

            assertEquals(List.of("ITEM", "PRICE"), corp.getAllTables(storeGuid).stream().map(ConfigCanvasTable::getName)
                    .sorted().collect(Collectors.toList()));
        } finally {
            // Cleanup runs even when an assertion fails, removing the trigger router first and
            // then the trigger.
            engine.getTriggerRouterService().deleteTriggerRouter("GONE", "corp to store");
            engine.getTriggerRouterService().deleteTrigger(gone);
        }
    }

    @Test
    void addsTheTablesCheckedBeforeSwitchingToAnotherSchema() {
        // A second schema with one table, EXTRA, which must not join the link.
        engine.getSqlTemplate().update("create schema other");
        engine.getSqlTemplate().update("create table other.extra (id int primary key)");
        try {
            ConfigCanvas canvas = LocatorJ._get(openScreen(), ConfigCanvas.class);
            click(LocatorJ._find(canvas, Span.class).stream()
                    .filter(s -> s.getClassNames().contains("config-canvas-link")).findFirst().orElseThrow());
            SelectTablesScreen tablesScreen = LocatorJ._get(canvas, SelectTablesScreen.class);
            @SuppressWarnings("unchecked")
            Grid<ConfigCanvasTable> grid = LocatorJ._get(tablesScreen, Grid.class);
            grid.select(grid.getGenericDataView().getItems().filter(t -> t.getName().equals("PRICE")).findFirst()
                    .orElseThrow());
            // PRICE is checked in the default schema, and the source schema then switches to OTHER
            // before Next.
            LocatorJ._get(tablesScreen, ConfigCanvasSourceToTargetLayout.class).getSchemaSelect(true).setValue("OTHER");
            click(canvas.getNextButton());

            ConfigCanvasEndpoint corp = canvas.getContext().getEndpointById("corp");
            // The table checked before the switch is still added, and EXTRA, never checked, is
            // not.
            assertEquals(List.of("ITEM", "PRICE"), corp.getAllTables(canvas.getContext().getEndpointById("store").getGuid())
                    .stream().map(ConfigCanvasTable::getName).sorted().collect(Collectors.toList()));
        } finally {
            // Cascade drops the schema together with its table, so the shared engine is left as it
            // was.
            engine.getSqlTemplate().update("drop schema other cascade");
        }
    }

    /**
     * Clicks Test Connection, then calls settle with a condition that is already true.
     */
    void testConnection(ConfigCanvas canvas) throws InterruptedException {
        LocatorJ._click(LocatorJ._get(canvas, Button.class, spec -> spec.withText("Test Connection")));
        ConsoleTestWindow.settle(() -> true);
    }

    /**
     * Returns the first config-canvas-option layout under parent whose whole text equals text
     * exactly, and throws when none matches.
     */
    static HorizontalLayout option(Component parent, String text) {
        return LocatorJ._find(parent, HorizontalLayout.class).stream()
                .filter(l -> l.getClassNames().contains("config-canvas-option")
                        && l.getElement().getTextRecursively().equals(text))
                .findFirst().orElseThrow();
    }

    /**
     * Fires a server-side ClickEvent straight at the component, so spans, divs and layouts can be
     * clicked like buttons.
     */
    static void click(Component component) {
        ComponentUtil.fireEvent(component, new ClickEvent<>(component));
    }

    /** The Configure tab of a console logged in behind the licence gate: the canvas shows. */
    static ConfigScreen openScreen() {
        // openTabs builds a new console in the test's mock UI, and the Configure screen is then
        // fetched by its class and caption.
        ConsoleTestWindow.openTabs(holder);
        return ConsoleTestWindow.tab(ConfigScreen.class, "Configure");
    }
}
