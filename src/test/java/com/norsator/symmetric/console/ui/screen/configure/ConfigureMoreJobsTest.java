package com.norsator.symmetric.console.ui.screen.configure;

import static com.norsator.symmetric.console.ui.screen.configure.ConfigureCrudPanelsTest.clickRow;
import static com.norsator.symmetric.console.ui.screen.configure.ConfigureEditPanelsTest.delete;
import static com.norsator.symmetric.console.ui.screen.configure.GroupEditPanelTest.click;
import static com.norsator.symmetric.console.ui.screen.configure.GroupEditPanelTest.field;
import static com.norsator.symmetric.console.ui.screen.configure.GroupEditPanelTest.find;
import static com.github.mvysny.kaributesting.v10.NotificationsKt.clearNotifications;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.norsator.symmetric.ClientSymmetricEngine;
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

import com.github.mvysny.kaributesting.v10.GridKt;
import com.github.mvysny.kaributesting.v10.LocatorJ;
import com.github.mvysny.kaributesting.v10.MockVaadin;
import com.norsator.symmetric.console.ui.BackgroundRefresherService;
import com.norsator.symmetric.console.ui.common.AbstractScriptEditor;
import com.norsator.symmetric.console.ui.common.IUIController;
import com.norsator.symmetric.console.ui.common.IView;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.dialog.Dialog;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.select.Select;
import com.vaadin.flow.component.textfield.TextField;

/** Configure > Details: the wizards, dialogs and checks beside the plain add/edit/delete of each panel. */
class ConfigureMoreJobsTest {

    static ISymmetricEngine engine;

    static IUIController controller;

    static UI ui;

    static NodeGroupLink link = new NodeGroupLink("corp", "store", NodeGroupLinkAction.W);

    static Router router = new Router("corp_2_store", link);

    @TempDir
    static File home;

    @BeforeAll
    static void startEngine() {
        ConfigureCrudPanelsTest.home = home;
        engine = new ClientSymmetricEngine(ConfigureCrudPanelsTest.properties("config-more"), false);
        engine.start();
        ConfigureCrudPanelsTest.engine = engine;
        engine.getConfigurationService().saveNodeGroup(new NodeGroup("store"));
        engine.getConfigurationService().saveNodeGroupLink(link);
        engine.getTriggerRouterService().saveRouter(router);
        IUIController base = ConfigDetailsMenuTest.controller(engine);
        BackgroundRefresherService[] refresher = new BackgroundRefresherService[1];
        controller = (IUIController) Proxy.newProxyInstance(IUIController.class.getClassLoader(),
                new Class<?>[] { IUIController.class }, (proxy, method, args) -> "getUI".equals(method.getName()) ? Optional.of(ui)
                        : "getBackgroundRefresherService".equals(method.getName()) ? refresher[0] : method.invoke(base, args));
        refresher[0] = new BackgroundRefresherService(controller);
    }

    @AfterAll
    static void stopEngine() {
        engine.stop();
    }

    @BeforeEach
    void setUpVaadin() {
        MockVaadin.setup();
        ui = UI.getCurrent();
    }

    @AfterEach
    void tearDownVaadin() {
        MockVaadin.tearDown();
    }

    @Test
    @SuppressWarnings("unchecked")
    void aTableGroupAndAHierarchyAreAddedAndDeleted() {
        TableGroupEditPanel groups = open(new TableGroupEditPanel(controller));
        click(groups, "New");
        Component form = groups.getSelectedTab().getComponent();
        field(form, TextField.class, "id").setValue("orders");
        field(form, Select.class, "nodeGroupLink").setValue(link);
        click(form, "Save");
        assertEquals("store", tableGroup("orders").getNodeGroupLink().getTargetNodeGroupId());

        TableGroupHierEditPanel hiers = open(new TableGroupHierEditPanel(controller));
        click(hiers, "New");
        form = hiers.getSelectedTab().getComponent();
        field(form, TextField.class, "id").setValue("order_root");
        field(form, Select.class, "tableGroupId").setValue("orders");
        field(form, TextField.class, "sourceTableName").setValue("orders");
        field(form, TextField.class, "primaryColumnNames").setValue("id");
        click(form, "Save");
        assertEquals("orders", hier("order_root").getSourceTableName());

        delete(hiers, row -> "order_root".equals(((TableGroupHier) row).getId()));
        assertNull(hier("order_root"));
        delete(groups, row -> "orders".equals(((TableGroup) row).getId()));
        assertNull(tableGroup("orders"));
    }

    @Test
    @SuppressWarnings("unchecked")
    void autoCreateBuildsTheHierarchyFromTheForeignKeys() {
        engine.getSqlTemplate().update("create table cust (id int primary key)");
        engine.getSqlTemplate().update("create table cust_order (oid int primary key, cust_id int, "
                + "foreign key (cust_id) references cust (id))");
        for (String table : new String[] { "cust", "cust_order" }) {
            Trigger trigger = new Trigger(table, "default");
            trigger.setTriggerId(table);
            engine.getTriggerRouterService().saveTrigger(trigger);
            engine.getTriggerRouterService().saveTriggerRouter(new TriggerRouter(trigger, router), false);
        }
        TableGroupHierEditPanel panel = open(new TableGroupHierEditPanel(controller));
        click(panel, "Auto Create...");
        TableGroupHierEditPanel.TableGroupHierAutoCreateDialog dialog = LocatorJ._get(TableGroupHierEditPanel.TableGroupHierAutoCreateDialog.class);
        find(dialog, TextField.class).findFirst().orElseThrow().setValue("customers");
        press("Next");
        Grid<TableSelect> roots = find(dialog, Grid.class).findFirst().orElseThrow();
        GridKt._select(roots, GridKt._findAll(roots).stream().filter(t -> "cust".equals(t.getSourceTableName())).findFirst().orElseThrow());
        press("Next");
        press("Finish");
        TableGroupHier child = hier("cust_cust_order");
        assertEquals("CUST_ID", child.getLocalColumnNames());
        assertEquals("ID", child.getParentColumnNames());
        assertEquals("customers", tableGroup("customers").getId());
    }

    @Test
    @SuppressWarnings("unchecked")
    void aGroupletIsSavedAndLinkedToTableRoutingAndExternalIds() {
        Trigger trigger = new Trigger("region", "default");
        trigger.setTriggerId("region");
        engine.getTriggerRouterService().saveTrigger(trigger);
        engine.getTriggerRouterService().saveTriggerRouter(new TriggerRouter(trigger, router), false);
        GroupletEditPanel panel = open(new GroupletEditPanel(controller));
        click(panel, "New");
        Component form = panel.getSelectedTab().getComponent();
        field(form, TextField.class, "groupletId").setValue("east");
        field(form, Select.class, "groupletLinkPolicy").setValue(GroupletLinkPolicy.I);
        click(form, "Save");

        ConfigureEditPanelsTest.select(panel, row -> "east".equals(((Grouplet) row).getGroupletId()));
        click(panel, "Link Table Routing");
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
        GroupEditPanel panel = open(new GroupEditPanel(controller));
        click(panel, "Auto Create...");
        find(LocatorJ._get(GroupEditPanel.GroupAutoCreateDialog.class), TextField.class).findFirst().orElseThrow().setValue("kiosk");
        press("Next");
        press("Finish");
        assertEquals(NodeGroupLinkAction.P, ConfigureCrudPanelsTest.link("kiosk", "corp").getDataEventAction());
        assertEquals(NodeGroupLinkAction.W, ConfigureCrudPanelsTest.link("corp", "kiosk").getDataEventAction());
        assertTrue(engine.getTriggerRouterService().getRouters().stream().anyMatch(r -> "corp_2_kiosk".equals(r.getRouterId())));
    }

    @Test
    void theScriptValidateButtonsReportABadBeanShellScriptAndPassAGoodOne() {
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
        assertEquals(List.of("Valid Bean Shell script."), validate(open(new LoadFilterEditPanel(controller)), "Edit Scripts", "return true;"));
        assertTrue(validate(open(new LoadFilterEditPanel(controller)), "Edit Scripts", "if (").stream()
                .anyMatch(n -> !n.startsWith("Valid")));
        assertEquals(List.of("Valid Bean Shell script."), validate(open(new ExtensionEditPanel(controller)), "Edit Script", "int a = 1;"));
        assertTrue(validate(open(new ExtensionEditPanel(controller)), "Edit Script", "int a = ;").stream()
                .anyMatch(n -> !n.startsWith("Valid")));
    }

    /** Opens the script dialog of the panel's first row, types the script and validates it; gives the notifications shown. */
    static List<String> validate(Component panel, String button, String script) {
        clearNotifications();
        ConfigureEditPanelsTest.select(panel, row -> true);
        click(panel, button);
        Dialog dialog = LocatorJ._find(Dialog.class).get(0);
        find(dialog, AbstractScriptEditor.class).findFirst().orElseThrow().setValue(script);
        press("Validate");
        dialog.close();
        return SsoAndMailServerTest.notifications();
    }

    /** Clicks the button with the text in the open dialogs, their footers included. */
    static void press(String text) {
        LocatorJ._find(Dialog.class).stream().flatMap(d -> Stream.concat(Stream.of(d), d.getFooter().getElement().getChildren()
                .flatMap(e -> e.getComponent().stream()))).flatMap(c -> find(c, Button.class))
                .filter(b -> text.equals(b.getText())).findFirst().orElseThrow().click();
    }

    static TableGroup tableGroup(String id) {
        return tableGroups().getTableGroups(true).stream().filter(g -> id.equals(g.getId())).findFirst().orElse(null);
    }

    static TableGroupHier hier(String id) {
        return tableGroups().getTableGroupHiers(true).stream().filter(h -> id.equals(h.getId())).findFirst().orElse(null);
    }

    static ITableGroupService tableGroups() {
        return engine.getExtensionService().getExtensionPoint(ITableGroupService.class);
    }

    static <T extends Component> T open(T panel) {
        controller.initAndRefreshView((IView) panel, true);
        return panel;
    }
}
