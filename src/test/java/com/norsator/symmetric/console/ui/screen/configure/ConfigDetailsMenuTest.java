package com.norsator.symmetric.console.ui.screen.configure;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Method;
import java.util.LinkedHashMap;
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
import com.norsator.symmetric.console.model.Notification;
import com.norsator.symmetric.console.model.TableGroup;
import com.norsator.symmetric.console.model.TableGroupHier;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.grid.Grid;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.norsator.symmetric.ClientSymmetricEngine;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.properties.TypedProperties;

import com.github.mvysny.kaributesting.v10.MockVaadin;
import com.norsator.symmetric.console.common.PrivilegeConstants;
import com.norsator.symmetric.console.license.ILicenseService;
import com.norsator.symmetric.console.model.ConsoleUser;
import com.norsator.symmetric.console.service.IConsoleEventService;
import com.norsator.symmetric.console.service.IConsoleUserService;
import com.norsator.symmetric.console.service.IMailService;
import com.norsator.symmetric.console.service.IMonitorService;
import com.norsator.symmetric.console.service.IProConsoleService;
import com.norsator.symmetric.console.service.ITableGroupService;
import com.norsator.symmetric.console.ui.BackgroundRefresherService;
import com.norsator.symmetric.console.ui.common.IUIController;
import com.norsator.symmetric.console.ui.common.IView;
import com.norsator.symmetric.console.ui.screen.ConfigDetails;
import com.norsator.symmetric.console.ui.screen.ConfigScreen;

/** Configure > Details: every menu entry opens, as the menu opens it, on the engine's configuration. */
class ConfigDetailsMenuTest {

    static ISymmetricEngine engine;

    @BeforeAll
    static void startEngine() {
        Properties properties = new Properties();
        properties.setProperty("engine.name", "config-details");
        properties.setProperty("db.driver", "org.h2.Driver");
        properties.setProperty("db.url", "jdbc:h2:mem:config-details;DB_CLOSE_DELAY=-1");
        properties.setProperty("db.user", "sa");
        properties.setProperty("db.password", "");
        properties.setProperty("group.id", "corp");
        properties.setProperty("external.id", "000");
        properties.setProperty("sync.url", "http://localhost:31415/sync/config-details");
        properties.setProperty("registration.url", "http://localhost:31415/sync/config-details");
        properties.setProperty("grouplet.enable", "true");
        for (String job : Arrays.asList("route", "push", "pull", "purge", "heartbeat", "monitor", "watchdog", "stat.flush")) {
            properties.setProperty("start." + job + ".job", "false");
        }
        engine = new ClientSymmetricEngine(properties, false);
        engine.start();
    }

    @AfterAll
    static void stopEngine() {
        engine.stop();
    }

    @BeforeEach
    void setUpVaadin() {
        MockVaadin.setup();
    }

    @AfterEach
    void tearDownVaadin() {
        MockVaadin.tearDown();
    }

    /** Seeds one row of each kind of configuration through the engine's services. */
    static void seed() {
        IConfigurationService config = engine.getConfigurationService();
        ITriggerRouterService triggers = engine.getTriggerRouterService();
        NodeGroupLink link = new NodeGroupLink("corp", "store", NodeGroupLinkAction.W);
        config.saveNodeGroup(new NodeGroup("store"));
        config.saveNodeGroupLink(link);
        config.saveChannel(new Channel("sale", 1), true);
        Router router = new Router("corp_2_store", link);
        triggers.saveRouter(router);
        Trigger trigger = new Trigger("item", "sale");
        trigger.setTriggerId("item");
        triggers.saveTrigger(trigger);
        triggers.saveTriggerRouter(new TriggerRouter(trigger, router), false);
        TableGroup tableGroup = new TableGroup();
        tableGroup.setId("items");
        tableGroup.setNodeGroupLink(link);
        engine.getExtensionService().getExtensionPoint(ITableGroupService.class).saveTableGroup(tableGroup);
        TableGroupHier hier = new TableGroupHier();
        hier.setId("item_root");
        hier.setTableGroupId("items");
        hier.setSourceTableName("item");
        engine.getExtensionService().getExtensionPoint(ITableGroupService.class).saveTableGroupHier(hier);
        FileTrigger fileTrigger = new FileTrigger("/tmp/docs", true, "*", null);
        fileTrigger.setTriggerId("docs");
        engine.getFileSyncService().saveFileTrigger(fileTrigger);
        engine.getFileSyncService().saveFileTriggerRouter(new FileTriggerRouter(fileTrigger, router));
        ConflictNodeGroupLink conflict = new ConflictNodeGroupLink();
        conflict.setConflictId("item_conflict");
        conflict.setNodeGroupLink(link);
        conflict.setDetectType(DetectConflict.USE_PK_DATA);
        conflict.setResolveType(ResolveConflict.FALLBACK);
        engine.getDataLoaderService().save(conflict);
        TransformTableNodeGroupLink transform = new TransformTableNodeGroupLink();
        transform.setTransformId("item_xform");
        transform.setNodeGroupLink(link);
        transform.setSourceTableName("item");
        transform.setTargetTableName("item");
        engine.getTransformService().saveTransformTable(transform, false);
        LoadFilterNodeGroupLink filter = new LoadFilterNodeGroupLink();
        filter.setLoadFilterId("item_filter");
        filter.setNodeGroupLink(link);
        filter.setTargetTableName("item");
        filter.setLoadFilterType(LoadFilterType.BSH);
        engine.getLoadFilterService().saveLoadFilter(filter);
        Grouplet grouplet = new Grouplet();
        grouplet.setGroupletId("west");
        engine.getGroupletService().saveGrouplet(grouplet);
        Extension extension = new Extension();
        extension.setExtensionId("item_ext");
        extension.setExtensionType("java");
        extension.setNodeGroupId("corp");
        engine.getExtensionService().saveExtension(extension);
        ConsoleUser alice = new ConsoleUser();
        alice.setUserId("alice");
        alice.setRole("READ");
        engine.getExtensionService().getExtensionPoint(IConsoleUserService.class).save(alice);
        Notification notification = new Notification();
        notification.setNotificationId("to_log");
        notification.setType("log");
        engine.getExtensionService().getExtensionPoint(IMonitorService.class).saveNotification(notification);
    }

    @Test
    void everyEntryShowsTheEnginesConfiguration() {
        seed();
        ConfigScreen screen = new ConfigScreen(controller(engine));
        screen.init();
        screen.onRefresh();
        ConfigDetails details = (ConfigDetails) screen.getChildren().findFirst().orElseThrow();
        Map<String, String> expected = new LinkedHashMap<>();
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
        expected.put("Jobs", "Purge");
        expected.put("Parameters", "grouplet.enable");
        expected.put("Users", "alice");
        expected.put("Roles", "ADMIN");
        expected.put("Single Sign-On", "corp");
        expected.put("Mail Server", "corp");
        expected.put("Monitors", "CPU");
        expected.put("Notifications", "to_log");
        expected.put("License Key", "Install License...");
        for (Map.Entry<String, String> entry : expected.entrySet()) {
            details.onRefresh(entry.getKey());
            String shown = shown(details);
            assertTrue(shown.contains(entry.getValue()), entry.getKey() + " shows " + shown);
        }
    }

    /** The screen's text and the text values of its grids' rows. */
    @SuppressWarnings("rawtypes")
    static String shown(Component root) {
        StringBuilder text = new StringBuilder(root.getElement().getTextRecursively());
        GroupEditPanelTest.find(root, Grid.class).forEach(grid -> ((Grid<?>) grid).getGenericDataView().getItems()
                .forEach(item -> {
                    for (Method method : item.getClass().getMethods()) {
                        if (method.getName().startsWith("get") && method.getParameterCount() == 0
                                && method.getDeclaringClass() != Object.class) {
                            try {
                                text.append(' ').append(method.invoke(item));
                            } catch (ReflectiveOperationException e) {
                                // a getter that can't be read adds nothing
                            }
                        }
                    }
                }));
        return text.toString();
    }

    static IUIController controller(ISymmetricEngine engine) {
        IConsoleUserService users = engine.getExtensionService().getExtensionPoint(IConsoleUserService.class);
        ConsoleUser user = new ConsoleUser();
        user.setUserId("admin");
        user.setRole("ADMIN");
        user.setPrivileges(users.findConsolePrivilegesForServer("ADMIN", PrivilegeConstants.getAdminPrivs()));
        IProConsoleService console = engine.getExtensionService().getExtensionPoint(IProConsoleService.class);
        TypedProperties settings = console.getSettings("admin");
        settings.put("user.default.configure.screen", "Details");
        console.saveSettings(settings, "admin");
        Map<String, Object> answers = new HashMap<>();
        answers.put("getSymmetricEngine", engine);
        answers.put("getSymmetricEngines", List.of(engine));
        answers.put("getConsoleUser", user);
        answers.put("getContextPath", "");
        answers.put("getUrlPath", "/app");
        answers.put("getProConsoleService", console);
        answers.put("getConsoleUserService", users);
        answers.put("getConsoleEventService", engine.getExtensionService().getExtensionPoint(IConsoleEventService.class));
        answers.put("getLicenseService", engine.getExtensionService().getExtensionPoint(ILicenseService.class));
        answers.put("getMonitorService", engine.getExtensionService().getExtensionPoint(IMonitorService.class));
        answers.put("getMailService", engine.getExtensionService().getExtensionPoint(IMailService.class));
        answers.put("getTableGroupService", engine.getExtensionService().getExtensionPoint(ITableGroupService.class));
        answers.put("isShowAdvanced", false);
        answers.put("isExperimentOn", false);
        answers.put("checkLicenseViolations", false);
        answers.put("checkIfGlassIsStillBroken", true);
        IUIController[] self = new IUIController[1];
        self[0] = (IUIController) Proxy.newProxyInstance(IUIController.class.getClassLoader(),
                new Class<?>[] { IUIController.class }, (proxy, method, args) -> {
                    switch (method.getName()) {
                    case "getMessage":
                        Object[] formatArgs = args.length > 1 && args[1] != null ? (Object[]) args[1] : new Object[0];
                        return formatArgs.length == 0 ? (String) args[0] : String.format((String) args[0], formatArgs);
                    case "initAndRefreshView":
                        ((IView) args[0]).init();
                        ((IView) args[0]).onRefresh((Object[]) args[2]);
                        return null;
                    case "getBackgroundRefresherService":
                        return new BackgroundRefresherService(self[0]);
                    case "hashCode":
                        return System.identityHashCode(proxy);
                    case "equals":
                        return proxy == args[0];
                    case "toString":
                        return "controller";
                    default:
                        if (answers.containsKey(method.getName())) {
                            return answers.get(method.getName());
                        }
                        if (method.getReturnType() == void.class) {
                            return null;
                        }
                        throw new UnsupportedOperationException(method.getName());
                    }
                });
        return self[0];
    }
}
