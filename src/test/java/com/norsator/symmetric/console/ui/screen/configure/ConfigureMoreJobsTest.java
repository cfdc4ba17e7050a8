/*
 * Checks the Configure > Details wizards, link dialogs and script validation through a mocked
 * Vaadin UI, then reads the results back from the engine's services. One engine on a temporary
 * home serves every test in the class. startEngine saves a "store" group, a corp-to-store link and
 * the "corp_2_store" router before any test runs, and tests build on them. Rows saved by one test
 * stay in the database for the tests after it. Finding and clicking components comes from
 * GroupEditPanelTest; press and validate add clicks inside open dialogs.
 */
package com.norsator.symmetric.console.ui.screen.configure;

import static com.norsator.symmetric.console.ui.screen.configure.ConfigureEditPanelsTest.delete;
import static com.norsator.symmetric.console.ui.screen.configure.GroupEditPanelTest.click;
import static com.norsator.symmetric.console.ui.screen.configure.GroupEditPanelTest.field;
import static com.norsator.symmetric.console.ui.screen.configure.GroupEditPanelTest.find;
import static com.github.mvysny.kaributesting.v10.NotificationsKt.clearNotifications;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.Properties;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.model.Extension;
import org.norsator.symmetric.model.Grouplet;
import org.norsator.symmetric.model.LoadFilter.LoadFilterType;
import org.norsator.symmetric.model.Grouplet.GroupletLinkPolicy;
import org.norsator.symmetric.model.NodeGroup;
import org.norsator.symmetric.model.NodeGroupLink;
import org.norsator.symmetric.model.NodeGroupLinkAction;
import org.norsator.symmetric.model.Router;
import com.norsator.symmetric.console.model.TableGroup;
import com.norsator.symmetric.console.model.TableGroupHier;
import com.norsator.symmetric.console.model.TableSelect;
import org.norsator.symmetric.model.Trigger;
import org.norsator.symmetric.model.TriggerRouter;
import org.norsator.symmetric.service.impl.LoadFilterService.LoadFilterNodeGroupLink;
import com.norsator.symmetric.console.service.ITableGroupService;
import org.norsator.symmetric.web.SymmetricEngineHolder;

import com.github.mvysny.kaributesting.v10.GridKt;
import com.github.mvysny.kaributesting.v10.LocatorJ;
import com.github.mvysny.kaributesting.v10.MockVaadin;
import com.norsator.symmetric.console.ui.ConsoleTestWindow;
import com.norsator.symmetric.console.ui.common.AbstractScriptEditor;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.dialog.Dialog;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.select.Select;
import com.vaadin.flow.component.textfield.TextField;

/** Configure > Details: the wizards, dialogs and checks beside the plain add/edit/delete of each panel. */
class ConfigureMoreJobsTest {

    /**
     * JUnit creates this directory once for the class, because the field is static, and it serves
     * as the engine's home for every test.
     */
    @TempDir
    static Path home;

    static SymmetricEngineHolder holder;

    static ISymmetricEngine engine;

    /**
     * Shared by the table group form, the router below and the load filter. Its action is W, from
     * corp to store.
     */
    static NodeGroupLink link = new NodeGroupLink("corp", "store", NodeGroupLinkAction.W);

    /**
     * Every trigger the tests save is routed through this router, so each one is tied to the
     * corp-to-store link.
     */
    static Router router = new Router("corp_2_store", link);

    @BeforeAll
    static void startEngine() {
        Properties properties = ConsoleTestWindow.properties("config-more", home);
        // Set before the engine starts, so the setting is in force from the first test on.
        properties.setProperty("grouplet.enable", "true");
        holder = ConsoleTestWindow.start(home, properties);
        engine = holder.getEngines().get("config-more");
        // ConfigureCrudPanelsTest's static helpers link() and events() read this field, so
        // pointing it here makes them query this engine.
        ConfigureCrudPanelsTest.engine = engine;
        // The target group is saved before the link that names it, and the link before the router
        // built on it.
        engine.getConfigurationService().saveNodeGroup(new NodeGroup("store"));
        engine.getConfigurationService().saveNodeGroupLink(link);
        engine.getTriggerRouterService().saveRouter(router);
    }

    @AfterAll
    static void stopEngine() {
        ConsoleTestWindow.stop(holder);
    }

    @AfterEach
    void tearDownVaadin() {
        // Each test opens its own mocked UI, so the one from the previous test is discarded here.
        MockVaadin.tearDown();
    }

    @Test
    @SuppressWarnings("unchecked")
    void aTableGroupAndAHierarchyAreAddedAndDeleted() {
        TableGroupEditPanel groups = open(TableGroupEditPanel.class, "Table Groups");
        click(groups, "New");
        // "New" opens a form in a new tab and selects it. The form's fields are then found by
        // component id.
        Component form = groups.getSelectedTab().getComponent();
        field(form, TextField.class, "id").setValue("orders");
        field(form, Select.class, "nodeGroupLink").setValue(link);
        click(form, "Save");
        // Reading the target group id back proves that the link picked in the Select was stored
        // with the table group.
        assertEquals("store", tableGroup("orders").getNodeGroupLink().getTargetNodeGroupId());

        // show takes no holder and is used here after open has already brought up the details
        // screen.
        TableGroupHierEditPanel hiers = ConfigDetailsMenuTest.show(TableGroupHierEditPanel.class, "Table Group Hierarchies");
        click(hiers, "New");
        form = hiers.getSelectedTab().getComponent();
        field(form, TextField.class, "id").setValue("order_root");
        // The hierarchy points at the table group just saved, by its id string "orders".
        field(form, Select.class, "tableGroupId").setValue("orders");
        field(form, TextField.class, "sourceTableName").setValue("orders");
        field(form, TextField.class, "primaryColumnNames").setValue("id");
        click(form, "Save");
        assertEquals("orders", hier("order_root").getSourceTableName());

        // The hierarchy is deleted before the table group it belongs to. tableGroup and hier
        // return null for an id that is gone.
        delete(hiers, row -> "order_root".equals(((TableGroupHier) row).getId()));
        assertNull(hier("order_root"));
        delete(groups, row -> "orders".equals(((TableGroup) row).getId()));
        assertNull(tableGroup("orders"));
    }

    @Test
    @SuppressWarnings("unchecked")
    void autoCreateBuildsTheHierarchyFromTheForeignKeys() {
        // The tables are created straight through SQL. The foreign key from cust_order.cust_id to
        // cust.id is what the wizard reads to build the hierarchy.
        engine.getSqlTemplate().update("create table cust (id int primary key)");
        engine.getSqlTemplate().update("create table cust_order (oid int primary key, cust_id int, "
                + "foreign key (cust_id) references cust (id))");
        for (String table : new String[] { "cust", "cust_order" }) {
            // Each table gets a trigger on the "default" channel whose id equals the table name,
            // and each trigger is routed through corp_2_store.
            Trigger trigger = new Trigger(table, "default");
            trigger.setTriggerId(table);
            engine.getTriggerRouterService().saveTrigger(trigger);
            engine.getTriggerRouterService().saveTriggerRouter(new TriggerRouter(trigger, router), false);
        }
        TableGroupHierEditPanel panel = open(TableGroupHierEditPanel.class, "Table Group Hierarchies");
        click(panel, "Auto Create...");
        TableGroupHierEditPanel.TableGroupHierAutoCreateDialog dialog = LocatorJ._get(TableGroupHierEditPanel.TableGroupHierAutoCreateDialog.class);
        // The wizard's first text field takes the name of the new table group.
        find(dialog, TextField.class).findFirst().orElseThrow().setValue("customers");
        press("Next");
        // After the first Next, the dialog's first grid lists the tables. Picking "cust" makes it
        // the root.
        Grid<TableSelect> roots = find(dialog, Grid.class).findFirst().orElseThrow();
        GridKt._select(roots, GridKt._findAll(roots).stream().filter(t -> "cust".equals(t.getSourceTableName())).findFirst().orElseThrow());
        press("Next");
        press("Finish");
        // The child hierarchy's id joins the parent and child table names: "cust" + "_" +
        // "cust_order". Its local column CUST_ID and parent column ID come from the foreign key,
        // in upper case.
        TableGroupHier child = hier("cust_cust_order");
        assertEquals("CUST_ID", child.getLocalColumnNames());
        assertEquals("ID", child.getParentColumnNames());
        assertEquals("customers", tableGroup("customers").getId());
    }

    @Test
    @SuppressWarnings("unchecked")
    void aGroupletIsSavedAndLinkedToTableRoutingAndExternalIds() {
        // The "region" trigger is routed through corp_2_store, so the grouplet can be linked to at
        // least one trigger router.
        Trigger trigger = new Trigger("region", "default");
        trigger.setTriggerId("region");
        engine.getTriggerRouterService().saveTrigger(trigger);
        engine.getTriggerRouterService().saveTriggerRouter(new TriggerRouter(trigger, router), false);
        GroupletEditPanel panel = open(GroupletEditPanel.class, "Grouplets");
        click(panel, "New");
        Component form = panel.getSelectedTab().getComponent();
        field(form, TextField.class, "groupletId").setValue("east");
        field(form, Select.class, "groupletLinkPolicy").setValue(GroupletLinkPolicy.I);
        click(form, "Save");

        // Each link dialog works on the grouplet selected in the grid, so the row is selected
        // again before each button is clicked.
        ConfigureEditPanelsTest.select(panel, row -> "east".equals(((Grouplet) row).getGroupletId()));
        click(panel, "Link Table Routing");
        // "Select All" ticks every row the dialog lists, and "Apply" stores the links.
        press("Select All");
        press("Apply");
        ConfigureEditPanelsTest.select(panel, row -> "east".equals(((Grouplet) row).getGroupletId()));
        click(panel, "Link External Ids");
        press("Select All");
        press("Apply");
        Grouplet east = engine.getGroupletService().getGrouplets(true).stream().filter(g -> "east".equals(g.getGroupletId()))
                .findFirst().orElseThrow();
        assertEquals(GroupletLinkPolicy.I, east.getGroupletLinkPolicy());
        assertTrue(east.getTriggerRouterGrouplets().stream().anyMatch(t -> "region".equals(t.getTriggerId())));
        assertEquals("000", east.getGroupletLinks().get(0).getExternalId());
        assertTrue(ConfigureCrudPanelsTest.events().contains("Grouplet Modified"));
    }

    @Test
    @SuppressWarnings("unchecked")
    void autoCreateAddsAGroupWithItsLinksAndRouters() {
        // The group wizard is given only the name "kiosk". The assertions then check the links it
        // created in both directions and its router.
        GroupEditPanel panel = open(GroupEditPanel.class, "Groups");
        click(panel, "Auto Create...");
        find(LocatorJ._get(GroupEditPanel.GroupAutoCreateDialog.class), TextField.class).findFirst().orElseThrow().setValue("kiosk");
        press("Next");
        press("Finish");
        // The new group pushes to corp with action P, and corp reaches it with action W, matching
        // the shared corp-to-store link.
        assertEquals(NodeGroupLinkAction.P, ConfigureCrudPanelsTest.link("kiosk", "corp").getDataEventAction());
        assertEquals(NodeGroupLinkAction.W, ConfigureCrudPanelsTest.link("corp", "kiosk").getDataEventAction());
        assertTrue(engine.getTriggerRouterService().getRouters().stream().anyMatch(r -> "corp_2_kiosk".equals(r.getRouterId())));
    }

    @Test
    void theScriptValidateButtonsReportABadBeanShellScriptAndPassAGoodOne() {
        // One BSH load filter and one bsh extension give each panel a row, which validate then
        // selects with a predicate that accepts any row.
        LoadFilterNodeGroupLink filter = new LoadFilterNodeGroupLink();
        filter.setLoadFilterId("bsh_filter");
        filter.setNodeGroupLink(link);
        filter.setTargetTableName("item");
        filter.setLoadFilterType(LoadFilterType.BSH);
        engine.getLoadFilterService().saveLoadFilter(filter);
        Extension extension = new Extension();
        extension.setExtensionId("bsh_ext");
        extension.setExtensionType("bsh");
        extension.setNodeGroupId("corp");
        engine.getExtensionService().saveExtension(extension);
        LoadFilterEditPanel filters = open(LoadFilterEditPanel.class, "Load Filters");
        // A valid script yields exactly this one notification. A broken script yields at least one
        // notification that does not start with "Valid".
        assertEquals(List.of("Valid Bean Shell script."), validate(filters, "Edit Scripts", "return true;"));
        assertTrue(validate(filters, "Edit Scripts", "if (").stream().anyMatch(n -> !n.startsWith("Valid")));
        ExtensionEditPanel extensions = ConfigDetailsMenuTest.show(ExtensionEditPanel.class, "Extensions");
        assertEquals(List.of("Valid Bean Shell script."), validate(extensions, "Edit Script", "int a = 1;"));
        assertTrue(validate(extensions, "Edit Script", "int a = ;").stream().anyMatch(n -> !n.startsWith("Valid")));
    }

    /** Opens the script dialog of the panel's first row, types the script and validates it; gives the notifications shown. */
    static List<String> validate(Component panel, String button, String script) {
        // Notifications left from earlier steps are cleared, so the returned list holds only this
        // validation's messages.
        clearNotifications();
        ConfigureEditPanelsTest.select(panel, row -> true);
        click(panel, button);
        // The first open dialog is used, which relies on the script dialog being the only one
        // open.
        Dialog dialog = LocatorJ._find(Dialog.class).get(0);
        find(dialog, AbstractScriptEditor.class).findFirst().orElseThrow().setValue(script);
        press("Validate");
        // The dialog is closed so that the next call finds only its own newly opened dialog.
        dialog.close();
        return SsoAndMailServerTest.notifications();
    }

    /** Clicks the button with the text in the open dialogs, their footers included. */
    static void press(String text) {
        // Each open dialog is searched, and so are its footer's child components, which are added
        // to the stream on their own. The first button whose text matches exactly is clicked.
        // Throws NoSuchElementException when no button matches.
        LocatorJ._find(Dialog.class).stream().flatMap(d -> Stream.concat(Stream.of(d), d.getFooter().getElement().getChildren()
                .flatMap(e -> e.getComponent().stream()))).flatMap(c -> find(c, Button.class))
                .filter(b -> text.equals(b.getText())).findFirst().orElseThrow().click();
    }

    /**
     * Returns null when no table group has the id, which is what the deletion checks assert.
     */
    static TableGroup tableGroup(String id) {
        return tableGroups().getTableGroups(true).stream().filter(g -> id.equals(g.getId())).findFirst().orElse(null);
    }

    static TableGroupHier hier(String id) {
        return tableGroups().getTableGroupHiers(true).stream().filter(h -> id.equals(h.getId())).findFirst().orElse(null);
    }

    /**
     * The table group service is fetched as an extension point of the engine.
     */
    static ITableGroupService tableGroups() {
        return engine.getExtensionService().getExtensionPoint(ITableGroupService.class);
    }

    static <T extends Component> T open(Class<T> panel, String entry) {
        return ConfigDetailsMenuTest.open(holder, panel, entry);
    }
}
