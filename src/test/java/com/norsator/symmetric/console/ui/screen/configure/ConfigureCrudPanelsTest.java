package com.norsator.symmetric.console.ui.screen.configure;

import static com.norsator.symmetric.console.ui.screen.configure.ConfigureEditPanelsTest.delete;
import static com.norsator.symmetric.console.ui.screen.configure.ConfigureEditPanelsTest.select;
import static com.norsator.symmetric.console.ui.screen.configure.GroupEditPanelTest.click;
import static com.norsator.symmetric.console.ui.screen.configure.GroupEditPanelTest.field;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.Properties;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.norsator.symmetric.io.data.transform.TransformPoint;
import org.norsator.symmetric.io.data.writer.Conflict.DetectConflict;
import org.norsator.symmetric.io.data.writer.Conflict.ResolveConflict;
import org.norsator.symmetric.model.JobDefinition;
import org.norsator.symmetric.model.LoadFilter.LoadFilterType;
import org.norsator.symmetric.model.Trigger;
import org.norsator.symmetric.service.impl.DataLoaderService.ConflictNodeGroupLink;
import org.norsator.symmetric.service.impl.LoadFilterService.LoadFilterNodeGroupLink;
import org.norsator.symmetric.service.impl.TransformService.TransformTableNodeGroupLink;
import org.norsator.symmetric.ClientSymmetricEngine;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.model.NodeGroup;
import org.norsator.symmetric.model.NodeGroupLink;
import org.norsator.symmetric.model.NodeGroupLinkAction;
import org.norsator.symmetric.model.Router;
import org.norsator.symmetric.service.ITriggerRouterService;

import com.github.mvysny.kaributesting.v10.DownloadKt;
import com.github.mvysny.kaributesting.v10.LocatorJ;
import com.github.mvysny.kaributesting.v10.MockVaadin;
import com.norsator.symmetric.console.model.ConsoleEvent;
import com.norsator.symmetric.console.service.IConsoleEventService;
import com.norsator.symmetric.console.service.IConsoleUserService;
import com.norsator.symmetric.console.service.IMonitorService;
import com.norsator.symmetric.console.ui.BackgroundRefresherService;
import com.norsator.symmetric.console.ui.common.IUIController;
import com.norsator.symmetric.console.ui.common.InProgressDialog;
import com.norsator.symmetric.console.ui.common.IView;
import com.github.mvysny.kaributesting.v10.pro.ConfirmDialogKt;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.confirmdialog.ConfirmDialog;
import com.vaadin.flow.component.HasValue;
import com.vaadin.flow.component.html.Anchor;
import com.vaadin.flow.component.select.Select;
import com.vaadin.flow.component.textfield.TextField;

/** Configure > Details: the other configuration families are added, edited and deleted through their panels. */
class ConfigureCrudPanelsTest {

    static ISymmetricEngine engine;

    static IUIController controller;

    static UI ui;

    static NodeGroupLink link = new NodeGroupLink("corp", "store", NodeGroupLinkAction.W);

    @BeforeAll
    static void startEngine() {
        Properties properties = new Properties();
        properties.setProperty("engine.name", "config-crud");
        properties.setProperty("db.driver", "org.h2.Driver");
        properties.setProperty("db.url", "jdbc:h2:mem:config-crud;DB_CLOSE_DELAY=-1");
        properties.setProperty("db.user", "sa");
        properties.setProperty("db.password", "");
        properties.setProperty("group.id", "corp");
        properties.setProperty("external.id", "000");
        properties.setProperty("sync.url", "http://localhost:31415/sync/config-crud");
        properties.setProperty("registration.url", "http://localhost:31415/sync/config-crud");
        for (String job : Arrays.asList("route", "push", "pull", "purge", "heartbeat", "monitor", "watchdog", "stat.flush")) {
            properties.setProperty("start." + job + ".job", "false");
        }
        engine = new ClientSymmetricEngine(properties, false);
        engine.start();
        engine.getConfigurationService().saveNodeGroup(new NodeGroup("store"));
        engine.getConfigurationService().saveNodeGroupLink(link);
        IUIController base = ConfigDetailsMenuTest.controller(engine);
        // Background saves report back to the current test's UI through their own refresher.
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
    void aRouterIsAddedCopiedAndDeleted() {
        ITriggerRouterService triggers = engine.getTriggerRouterService();
        RouterEditPanel panel = open(new RouterEditPanel(controller));
        click(panel, "New");
        Component form = panel.getSelectedTab().getComponent();
        field(form, TextField.class, "routerId").setValue("to_store");
        field(form, Select.class, "nodeGroupLink").setValue(link);
        field(form, Select.class, "routerType").setValue("default");
        click(form, "Save");
        assertEquals("store", router("to_store").getNodeGroupLink().getTargetNodeGroupId());

        select(panel, row -> "to_store".equals(((Router) row).getRouterId()));
        click(panel, "Edit");
        click(panel.getSelectedTab().getComponent(), "Save as Copy");
        assertNotNull(router("to_store_2"));

        delete(panel, row -> "to_store".equals(((Router) row).getRouterId()));
        assertNull(router("to_store"));
        assertNotNull(router("to_store_2"));
    }

    @Test
    @SuppressWarnings("unchecked")
    void aGroupLinkIsAdded() {
        engine.getConfigurationService().saveNodeGroup(new NodeGroup("region"));
        GroupLinkEditPanel panel = open(new GroupLinkEditPanel(controller));
        click(panel, "New");
        Component form = panel.getSelectedTab().getComponent();
        field(form, Select.class, "sourceNodeGroupId").setValue("region");
        field(form, Select.class, "dataEventAction").setValue(NodeGroupLinkAction.P);
        field(form, Select.class, "targetNodeGroupId").setValue("corp");
        click(form, "Save");
        assertEquals(NodeGroupLinkAction.P, link("region", "corp").getDataEventAction());
    }

    @Test
    @SuppressWarnings("unchecked")
    void aTableCaptureIsSaved() throws InterruptedException {
        ITriggerRouterService triggers = engine.getTriggerRouterService();
        TableCaptureEditPanel panel = open(new TableCaptureEditPanel(controller));
        click(panel, "New");
        Component form = panel.getSelectedTab().getComponent();
        field(form, TextField.class, "identifier").setValue("item");
        field(form, TextField.class, "sourceTableName").setValue("item");
        click(form, "Save");
        settle(() -> triggers.getTriggerById("item", true) != null);
        assertEquals("item", triggers.getTriggerById("item", true).getSourceTableName());

    }

    @Test
    @SuppressWarnings("unchecked")
    void aTableRoutingIsAddedAndDeleted() throws InterruptedException {
        ITriggerRouterService triggers = engine.getTriggerRouterService();
        Router router = new Router("corp_2_region", link);
        triggers.saveRouter(router);
        Trigger trigger = new Trigger("price", "default");
        trigger.setTriggerId("price");
        triggers.saveTrigger(trigger);
        TableRoutingEditPanel panel = open(new TableRoutingEditPanel(controller));
        click(panel, "New");
        Component form = panel.getSelectedTab().getComponent();
        field(form, Select.class, "captureId").setValue("price");
        field(form, Select.class, "routerId").setValue("corp_2_region");
        field(form, TextField.class, "initialLoadOrder").setValue("7");
        click(form, "Save");
        settle(() -> triggers.findTriggerRouterById("price", "corp_2_region", true) != null);
        assertEquals(7, triggers.findTriggerRouterById("price", "corp_2_region", true).getInitialLoadOrder());

        delete(panel, row -> row.toString().contains("corp_2_region"));
        settle(() -> triggers.findTriggerRouterById("price", "corp_2_region", true) == null);
        assertNull(triggers.findTriggerRouterById("price", "corp_2_region", true));
    }

    @Test
    @SuppressWarnings("unchecked")
    void aTransformIsSaved() {
        TransformEditPanel panel = open(new TransformEditPanel(controller));
        click(panel, "New");
        Component form = panel.getSelectedTab().getComponent();
        field(form, TextField.class, "transformId").setValue("item_xf");
        field(form, Select.class, "nodeGroupLink").setValue(link);
        field(form, Select.class, "transformPoint").setValue(TransformPoint.LOAD);
        field(form, TextField.class, "sourceTableName").setValue("unrouted");
        field(form, TextField.class, "targetTableName").setValue("item_copy");
        click(form, "Save");
        // A load transform that no table routing feeds is saved after the user confirms it.
        LocatorJ._find(ConfirmDialog.class).forEach(ConfirmDialogKt::_fireConfirm);
        assertEquals("item_copy", transform("item_xf").getTargetTableName());

    }

    @Test
    @SuppressWarnings("unchecked")
    void aLoadFilterIsAddedAndDeleted() {
        LoadFilterEditPanel panel = open(new LoadFilterEditPanel(controller));
        click(panel, "New");
        Component form = panel.getSelectedTab().getComponent();
        field(form, TextField.class, "loadFilterId").setValue("skip_item");
        field(form, Select.class, "nodeGroupLink").setValue(link);
        field(form, Select.class, "loadFilterType").setValue(LoadFilterType.BSH);
        field(form, TextField.class, "targetTableName").setValue("item");
        click(form, "Save");
        assertEquals("item", loadFilter("skip_item").getTargetTableName());

        delete(panel, row -> "skip_item".equals(((LoadFilterNodeGroupLink) row).getLoadFilterId()));
        assertNull(loadFilter("skip_item"));
    }

    @Test
    @SuppressWarnings("unchecked")
    void aConflictSettingIsSavedForItsGroupLink() {
        ConflictEditPanel panel = open(new ConflictEditPanel(controller));
        click(panel, "New");
        Component form = panel.getSelectedTab().getComponent();
        field(form, TextField.class, "conflictId").setValue("newer_wins");
        field(form, Select.class, "nodeGroupLink").setValue(link);
        field(form, Select.class, "detectType").setValue(DetectConflict.USE_TIMESTAMP);
        field(form, TextField.class, "detectExpression").setValue("updated_at");
        field(form, Select.class, "resolveType").setValue(ResolveConflict.NEWER_WINS);
        click(form, "Save");
        ConflictNodeGroupLink conflict = engine.getDataLoaderService().getConflictSettingsNodeGroupLinks().stream()
                .filter(c -> "newer_wins".equals(c.getConflictId())).findFirst().orElseThrow();
        assertEquals(ResolveConflict.NEWER_WINS, conflict.getResolveType());
        assertEquals("store", conflict.getNodeGroupLink().getTargetNodeGroupId());
    }

    @Test
    @SuppressWarnings("unchecked")
    void aRoleIsAdded() {
        IConsoleUserService users = engine.getExtensionService().getExtensionPoint(IConsoleUserService.class);
        ConsoleRoleEditPanel panel = open(new ConsoleRoleEditPanel(controller));
        click(panel, "New");
        Component form = panel.getSelectedTab().getComponent();
        field(form, TextField.class, "roleId").setValue("auditor");
        field(form, TextField.class, "roleDescription").setValue("Reads the reports");
        click(form, "Save");
        assertTrue(users.findConsoleRoles().stream().anyMatch(r -> "auditor".equals(r.getRoleId())));
    }

    @Test
    @SuppressWarnings("unchecked")
    void aMonitorAndANotificationAreSaved() {
        IMonitorService monitors = engine.getExtensionService().getExtensionPoint(IMonitorService.class);
        MonitorEditPanel panel = open(new MonitorEditPanel(controller));
        click(panel, "New");
        Component form = panel.getSelectedTab().getComponent();
        field(form, TextField.class, "monitorId").setValue("busy_cpu");
        field(form, Select.class, "targetNode").setValue("ALL");
        field(form, Select.class, "type").setValue("cpu");
        field(form, TextField.class, "threshold").setValue("90");
        click(form, "Save");
        assertEquals("cpu", monitors.getMonitors().stream().filter(m -> "busy_cpu".equals(m.getMonitorId())).findFirst()
                .orElseThrow().getType());

        NotificationEditPanel notifications = open(new NotificationEditPanel(controller));
        click(notifications, "New");
        form = notifications.getSelectedTab().getComponent();
        field(form, TextField.class, "notificationId").setValue("cpu_log");
        field(form, Select.class, "targetNode").setValue("ALL");
        field(form, Select.class, "type").setValue("log");
        click(form, "Save");
        assertEquals("log", monitors.getNotifications().stream().filter(n -> "cpu_log".equals(n.getNotificationId()))
                .findFirst().orElseThrow().getType());
    }

    @Test
    @SuppressWarnings("unchecked")
    void aCustomJobIsSaved() {
        JobEditPanel panel = open(new JobEditPanel(controller));
        click(panel, "New");
        Component form = panel.getSelectedTab().getComponent();
        field(form, TextField.class, "jobName").setValue("Tidy");
        field(form, Select.class, "jobType").setValue(JobDefinition.JobType.SQL);
        field(form, Select.class, "nodeGroupId").setValue("ALL");
        ((HasValue<?, String>) GroupEditPanelTest.find(form, Component.class)
                .filter(c -> "schedule".equals(c.getId().orElse(null))).findFirst().orElseThrow()).setValue("60000");
        click(form, "Save");
        assertTrue(engine.getJobManager().getCustomJobDefinitions().stream().anyMatch(j -> "Tidy".equals(j.getJobName())));
        assertEquals("60000", engine.getParameterService().getString("job.tidy.period.time.ms"));
    }

    @Test
    @SuppressWarnings("unchecked")
    void anExtensionIsSaved() {
        ExtensionEditPanel panel = open(new ExtensionEditPanel(controller));
        click(panel, "New");
        Component form = panel.getSelectedTab().getComponent();
        field(form, TextField.class, "extensionId").setValue("audit_ext");
        field(form, Select.class, "nodeGroupId").setValue("corp");
        field(form, Select.class, "extensionType").setValue("java");
        click(form, "Save");
        assertTrue(engine.getExtensionService().getExtensions().stream().anyMatch(e -> "audit_ext".equals(e.getExtensionId())));
    }

    @Test
    void theExportedConfigurationHoldsTheEnginesRouters() {
        engine.getTriggerRouterService().saveRouter(new Router("exported_router", link));
        OverviewPanel panel = open(new OverviewPanel(controller));
        UI.getCurrent().add(panel);
        String csv = new String(DownloadKt._download(LocatorJ._get(panel, Anchor.class)));
        assertTrue(csv.contains("exported_router"), csv);
    }

    @Test
    void fileCaptureStaysReadOnlyWithoutALicensedFileSync() {
        engine.getParameterService().saveParameter("file.sync.enable", true, "admin");
        FileCaptureEditPanel panel = open(new FileCaptureEditPanel(controller));
        assertFalse(GroupEditPanelTest.button(panel, "New").isEnabled());
    }

    static Router router(String id) {
        return engine.getTriggerRouterService().getRouters().stream().filter(r -> id.equals(r.getRouterId())).findFirst()
                .orElse(null);
    }

    static NodeGroupLink link(String source, String target) {
        return engine.getConfigurationService().getNodeGroupLinks(true).stream()
                .filter(l -> l.getSourceNodeGroupId().equals(source) && l.getTargetNodeGroupId().equals(target)).findFirst()
                .orElse(null);
    }

    static TransformTableNodeGroupLink transform(String id) {
        return engine.getTransformService().getTransformTables(false).stream().filter(t -> id.equals(t.getTransformId()))
                .findFirst().orElse(null);
    }

    static LoadFilterNodeGroupLink loadFilter(String id) {
        return engine.getLoadFilterService().getLoadFilterNodeGroupLinks().stream()
                .filter(f -> id.equals(f.getLoadFilterId())).findFirst().orElse(null);
    }

    static List<String> events() {
        return engine.getExtensionService().getExtensionPoint(IConsoleEventService.class).getEvents(new ArrayList<>())
                .stream().map(ConsoleEvent::getEventCode).collect(Collectors.toList());
    }

    /** Lets the background work of a save dialog run until the condition holds. */
    static void settle(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !(done.getAsBoolean() && LocatorJ._find(InProgressDialog.class).isEmpty()); i++) {
            Thread.sleep(100);
            MockVaadin.clientRoundtrip();
        }
        MockVaadin.clientRoundtrip();
    }

    static <T extends Component> T open(T panel) {
        controller.initAndRefreshView((IView) panel, true);
        return panel;
    }
}
