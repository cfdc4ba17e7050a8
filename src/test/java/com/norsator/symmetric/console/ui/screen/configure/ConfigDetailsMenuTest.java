/*
 * Starts one engine with grouplets enabled, seeds a row of each configuration kind through the
 * engine's services, and then walks every entry of the Configure Details menu, checking that each
 * shows the seeded item or a built-in one. The static helpers here are also how other tests in
 * this package reach a panel. details logs a user into the console and switches the Configure tab
 * from its canvas to Details, show clicks a menu entry on the Details screen already open and
 * returns the panel it shows, and open calls details and then show. shown turns a screen into
 * searchable text by joining its element text with the value of every public getter of each row in
 * each of its grids.
 */
package com.norsator.symmetric.console.ui.screen.configure;

import static com.github.mvysny.kaributesting.v10.LocatorJ._click;
import static com.github.mvysny.kaributesting.v10.LocatorJ._get;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Method;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.io.data.writer.Conflict.DetectConflict;
import org.norsator.symmetric.io.data.writer.Conflict.ResolveConflict;
import org.norsator.symmetric.model.Channel;
import org.norsator.symmetric.model.Extension;
import org.norsator.symmetric.model.FileTrigger;
import org.norsator.symmetric.model.FileTriggerRouter;
import org.norsator.symmetric.model.Grouplet;
import org.norsator.symmetric.model.LoadFilter.LoadFilterType;
import org.norsator.symmetric.model.NodeGroup;
import org.norsator.symmetric.model.NodeGroupLink;
import org.norsator.symmetric.model.NodeGroupLinkAction;
import org.norsator.symmetric.model.Router;
import org.norsator.symmetric.model.Trigger;
import org.norsator.symmetric.model.TriggerRouter;
import org.norsator.symmetric.service.IConfigurationService;
import org.norsator.symmetric.service.ITriggerRouterService;
import org.norsator.symmetric.service.impl.DataLoaderService.ConflictNodeGroupLink;
import org.norsator.symmetric.service.impl.LoadFilterService.LoadFilterNodeGroupLink;
import org.norsator.symmetric.service.impl.TransformService.TransformTableNodeGroupLink;
import org.norsator.symmetric.web.SymmetricEngineHolder;

import com.github.mvysny.kaributesting.v10.MockVaadin;
import com.norsator.symmetric.console.model.ConsoleUser;
import com.norsator.symmetric.console.model.Notification;
import com.norsator.symmetric.console.model.TableGroup;
import com.norsator.symmetric.console.model.TableGroupHier;
import com.norsator.symmetric.console.service.IConsoleUserService;
import com.norsator.symmetric.console.service.IMonitorService;
import com.norsator.symmetric.console.service.ITableGroupService;
import com.norsator.symmetric.console.ui.ConsoleTestWindow;
import com.norsator.symmetric.console.ui.screen.ConfigDetails;
import com.norsator.symmetric.console.ui.screen.ConfigScreen;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;

/** Configure > Details: every menu entry opens, as the menu opens it, on the engine's configuration. */
class ConfigDetailsMenuTest {

    /**
     * Static so that JUnit can inject it before the static startEngine runs; it is the engine's
     * home directory.
     */
    @TempDir
    static Path home;

    /**
     * The holder the engine runs in; details and open take it so that other test classes can pass
     * their own.
     */
    static SymmetricEngineHolder holder;

    /**
     * The seeded engine, looked up by the same name given to properties.
     */
    static ISymmetricEngine engine;

    @BeforeAll
    static void startEngine() {
        Properties properties = ConsoleTestWindow.properties("config-details", home);
        // Set on the properties before start, so the engine runs with grouplets enabled, and the
        // seeded grouplet is expected on the Grouplets entry.
        properties.setProperty("grouplet.enable", "true");
        holder = ConsoleTestWindow.start(home, properties);
        // The key must match the engine name passed to properties above.
        engine = holder.getEngines().get("config-details");
    }

    @AfterAll
    static void stopEngine() {
        // Runs once, after the single test.
        ConsoleTestWindow.stop(holder);
    }

    @AfterEach
    void tearDownVaadin() {
        // Without this, the mock UI of one test would leave screens that the next test's _get
        // lookups would also find.
        MockVaadin.tearDown();
    }

    /** Seeds one row of each kind of configuration through the engine's services. */
    static void seed() {
        // Rows are saved in dependency order: the group and link come first, then the channel,
        // router and trigger, and only then the rows that refer to them.
        IConfigurationService config = engine.getConfigurationService();
        ITriggerRouterService triggers = engine.getTriggerRouterService();
        // Only the store group is saved here; every row below that belongs to a link uses this
        // corp-to-store link.
        NodeGroupLink link = new NodeGroupLink("corp", "store", NodeGroupLinkAction.W);
        config.saveNodeGroup(new NodeGroup("store"));
        config.saveNodeGroupLink(link);
        config.saveChannel(new Channel("sale", 1), true);
        Router router = new Router("corp_2_store", link);
        // The same router serves the table trigger router and the file trigger router below.
        triggers.saveRouter(router);
        Trigger trigger = new Trigger("item", "sale");
        trigger.setTriggerId("item");
        triggers.saveTrigger(trigger);
        // Needs both the trigger and the router already saved, so it must come after them.
        triggers.saveTriggerRouter(new TriggerRouter(trigger, router), false);
        TableGroup tableGroup = new TableGroup();
        tableGroup.setId("items");
        tableGroup.setNodeGroupLink(link);
        // The table group has to be saved before the hierarchy row that names its id "items".
        engine.getExtensionService().getExtensionPoint(ITableGroupService.class).saveTableGroup(tableGroup);
        TableGroupHier hier = new TableGroupHier();
        hier.setId("item_root");
        hier.setTableGroupId("items");
        hier.setSourceTableName("item");
        engine.getExtensionService().getExtensionPoint(ITableGroupService.class).saveTableGroupHier(hier);
        // The file trigger is given its own id, docs, which both the File Capture and File Routing
        // entries are expected to show.
        FileTrigger fileTrigger = new FileTrigger("/tmp/docs", true, "*", null);
        fileTrigger.setTriggerId("docs");
        engine.getFileSyncService().saveFileTrigger(fileTrigger);
        // Pairs the file trigger with the same router, so the File Routing grid has a row that
        // carries the docs id.
        engine.getFileSyncService().saveFileTriggerRouter(new FileTriggerRouter(fileTrigger, router));
        ConflictNodeGroupLink conflict = new ConflictNodeGroupLink();
        conflict.setConflictId("item_conflict");
        conflict.setNodeGroupLink(link);
        // Conflicts are detected by primary key data and resolved with the fallback rule; this
        // gives the Conflicts grid a row with a complete setting.
        conflict.setDetectType(DetectConflict.USE_PK_DATA);
        conflict.setResolveType(ResolveConflict.FALLBACK);
        engine.getDataLoaderService().save(conflict);
        TransformTableNodeGroupLink transform = new TransformTableNodeGroupLink();
        transform.setTransformId("item_xform");
        transform.setNodeGroupLink(link);
        transform.setSourceTableName("item");
        // Source and target tables are both item, which matches the table the trigger captures.
        transform.setTargetTableName("item");
        engine.getTransformService().saveTransformTable(transform, false);
        LoadFilterNodeGroupLink filter = new LoadFilterNodeGroupLink();
        filter.setLoadFilterId("item_filter");
        filter.setNodeGroupLink(link);
        filter.setTargetTableName("item");
        // A load filter needs a type; BSH is the one the CRUD tests also use.
        filter.setLoadFilterType(LoadFilterType.BSH);
        engine.getLoadFilterService().saveLoadFilter(filter);
        Grouplet grouplet = new Grouplet();
        grouplet.setGroupletId("west");
        engine.getGroupletService().saveGrouplet(grouplet);
        Extension extension = new Extension();
        extension.setExtensionId("item_ext");
        extension.setExtensionType("java");
        // The extension belongs to the corp group, the only group besides store that this seed
        // refers to.
        extension.setNodeGroupId("corp");
        engine.getExtensionService().saveExtension(extension);
        ConsoleUser alice = new ConsoleUser();
        alice.setUserId("alice");
        // A user with the READ role, expected by id on the Users entry.
        alice.setRole("READ");
        engine.getExtensionService().getExtensionPoint(IConsoleUserService.class).save(alice);
        Notification notification = new Notification();
        notification.setNotificationId("to_log");
        notification.setType("log");
        notification.setTargetNode("ALL");
        // A log notification aimed at all nodes, expected by id on the Notifications entry.
        engine.getExtensionService().getExtensionPoint(IMonitorService.class).saveNotification(notification);
    }

    @Test
    void everyEntryShowsTheEnginesConfiguration() {
        // Seeding happens inside the single test, so it runs exactly once against the class's
        // engine.
        seed();
        ConfigDetails details = details(holder);
        // A LinkedHashMap keeps insertion order, so the entries are clicked in the order listed
        // and a failure happens at the same entry on each run.
        Map<String, String> expected = new LinkedHashMap<>();
        // Overview is expected to show its Table Capture count as 1, which comes from the single
        // trigger seeded above.
        expected.put("Overview", "Table Capture 1");
        expected.put("Groups", "store");
        expected.put("Group Links", "corp");
        expected.put("Routers", "corp_2_store");
        expected.put("Channels", "sale");
        expected.put("Table Capture", "item");
        expected.put("Table Routing", "corp_2_store");
        expected.put("Table Groups", "items");
        expected.put("Table Group Hierarchies", "item_root");
        expected.put("File Capture", "docs");
        expected.put("File Routing", "docs");
        expected.put("Conflicts", "item_conflict");
        expected.put("Transforms", "item_xform");
        expected.put("Load Filters", "item_filter");
        expected.put("Grouplets", "west");
        expected.put("Extensions", "item_ext");
        // Jobs, Parameters, Roles, Monitors and License Key expect values that seed does not
        // create, so those come from the engine or the screen itself.
        expected.put("Jobs", "Purge");
        expected.put("Parameters", "console.help.show");
        expected.put("Users", "alice");
        expected.put("Roles", "ADMIN");
        // Single Sign-On and Mail Server are expected to show corp, which seed does not save here.
        expected.put("Single Sign-On", "corp");
        expected.put("Mail Server", "corp");
        expected.put("Monitors", "CPU");
        expected.put("Notifications", "to_log");
        expected.put("License Key", "Install License...");
        for (Map.Entry<String, String> entry : expected.entrySet()) {
            // All entries are clicked on the same Details screen; each click replaces the panel
            // that shown reads.
            ConsoleTestWindow.menu(details, entry.getKey());
            String shown = shown(details);
            // The message includes everything that was shown, so a failure tells which text was
            // actually on screen.
            assertTrue(shown.contains(entry.getValue()), entry.getKey() + " shows " + shown);
        }
    }

    /** The screen's text and the text values of its grids' rows. */
    @SuppressWarnings("rawtypes")
    static String shown(Component root) {
        // The element text alone does not give the grids' row values that several entries are
        // checked against, so each row's getter values are appended after it.
        StringBuilder text = new StringBuilder(root.getElement().getTextRecursively());
        // Collects every Grid under root, however deeply nested, and reads every item from its
        // data view.
        GroupEditPanelTest.find(root, Grid.class).forEach(grid -> ((Grid<?>) grid).getGenericDataView().getItems()
                .forEach(item -> {
                    // getMethods returns public methods only, including inherited ones, so a value
                    // behind a private field with no public getter is never added.
                    for (Method method : item.getClass().getMethods()) {
                        // Keeps only zero-argument methods named get…, and skips those declared by
                        // Object, which drops getClass; for example, a router row whose
                        // getRouterId returns corp_2_store adds " corp_2_store".
                        if (method.getName().startsWith("get") && method.getParameterCount() == 0
                                && method.getDeclaringClass() != Object.class) {
                            try {
                                // A getter that returns null adds the text "null", and one that
                                // throws is caught below as a ReflectiveOperationException.
                                text.append(' ').append(method.invoke(item));
                            } catch (ReflectiveOperationException e) {
                                // a getter that can't be read adds nothing
                            }
                        }
                    }
                }));
        // One flat string: the checks only use contains, so the order of the parts does not
        // matter.
        return text.toString();
    }

    /**
     * The Configure tab of a console logged in behind the licence gate, switched from the canvas, which an
     * administrator sees first, to Details as the user clicks it.
     */
    static ConfigDetails details(SymmetricEngineHolder holder) {
        // Uses the console's default test user.
        return details(holder, ConsoleTestWindow.USER);
    }

    /** The same, for the user logged in. */
    static ConfigDetails details(SymmetricEngineHolder holder, String userId) {
        // Logs in as the given user and opens the console's tabs, which must come before the
        // Configure tab can be found.
        ConsoleTestWindow.openTabs(holder, userId);
        // Finds the Configure screen by its class and caption.
        ConfigScreen screen = ConsoleTestWindow.tab(ConfigScreen.class, "Configure");
        // The canvas options are HorizontalLayouts with the config-canvas-option class; the one
        // whose text contains Details is clicked, and _get fails unless exactly one matches.
        _click(_get(screen, HorizontalLayout.class, spec -> spec.withClasses("config-canvas-option")
                .withPredicate(option -> option.getElement().getTextRecursively().contains("Details"))));
        // After the click, exactly one ConfigDetails must be in the UI, or this lookup fails.
        return _get(ConfigDetails.class);
    }

    /** The Configure Details panel that the menu entry shows. */
    static <T extends Component> T open(SymmetricEngineHolder holder, Class<T> panel, String entry) {
        // The returned screen is not kept, because show looks up the single ConfigDetails again
        // itself.
        details(holder);
        return show(panel, entry);
    }

    /** Clicks the entry in the Details menu on show and gives the panel it shows. */
    static <T extends Component> T show(Class<T> panel, String entry) {
        // Requires exactly one Details screen in the UI, so without an earlier details call this
        // fails instead of opening the screen.
        ConsoleTestWindow.menu(_get(ConfigDetails.class), entry);
        // Fails if the entry shows a panel of a different class, or more than one of the requested
        // class.
        return _get(panel);
    }
}
