package com.norsator.symmetric.console.ui.screen.configure;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.norsator.symmetric.ClientSymmetricEngine;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.model.NodeGroup;
import org.norsator.symmetric.model.NodeGroupLink;
import org.norsator.symmetric.model.NodeGroupLinkAction;
import org.norsator.symmetric.service.IConfigurationService;

import com.github.mvysny.kaributesting.v10.MockVaadin;
import com.norsator.symmetric.console.license.ILicenseService;
import com.norsator.symmetric.console.model.ConsolePrivilege;
import com.norsator.symmetric.console.model.ConsoleUser;
import com.norsator.symmetric.console.service.IConsoleEventService;
import com.norsator.symmetric.console.ui.common.IUIController;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.checkbox.Checkbox;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.textfield.TextArea;
import com.vaadin.flow.component.textfield.TextField;

/** Configure > Groups: groups are created, bulk-edited and guarded against deletion through the edit panel. */
class GroupEditPanelTest {

    ISymmetricEngine engine;

    IConfigurationService config;

    @BeforeEach
    void start() {
        Properties properties = new Properties();
        String name = "groups-" + System.nanoTime();
        properties.setProperty("engine.name", name);
        properties.setProperty("db.driver", "org.h2.Driver");
        properties.setProperty("db.url", "jdbc:h2:mem:" + name + ";DB_CLOSE_DELAY=-1");
        properties.setProperty("db.user", "sa");
        properties.setProperty("db.password", "");
        properties.setProperty("group.id", "corp");
        properties.setProperty("external.id", "000");
        properties.setProperty("sync.url", "http://localhost:31415/sync/" + name);
        properties.setProperty("registration.url", "http://localhost:31415/sync/" + name);
        for (String job : Arrays.asList("route", "push", "pull", "purge", "heartbeat", "monitor", "watchdog", "stat.flush")) {
            properties.setProperty("start." + job + ".job", "false");
        }
        engine = new ClientSymmetricEngine(properties, false);
        engine.start();
        config = engine.getConfigurationService();
        MockVaadin.setup();
    }

    @AfterEach
    void stop() {
        MockVaadin.tearDown();
        engine.stop();
    }

    @Test
    void aNewGroupIsSavedAndListed() {
        GroupEditPanel panel = openPanel();

        click(panel, "New");
        Component form = panel.getSelectedTab().getComponent();
        field(form, TextField.class, "nodeGroupId").setValue("store");
        click(form, "Save");

        assertTrue(groupIds().contains("store"));
        assertTrue(gridGroupIds(panel).contains("store"));
        assertTrue(engine.getExtensionService().getExtensionPoint(IConsoleEventService.class).getEvents(new ArrayList<>())
                .stream().anyMatch(e -> "Group Created".equals(e.getEventCode()) && "store".equals(e.getValue())));
    }

    @Test
    void aBulkEditChangesOnlyTheTickedFieldOfEverySelectedGroup() {
        config.saveNodeGroup(new NodeGroup("store"));
        config.saveNodeGroup(new NodeGroup("region"));
        GroupEditPanel panel = openPanel();
        select(panel, "store", "region");

        click(panel, "Edit");
        Component form = panel.getSelectedTab().getComponent();
        TextArea description = find(form, TextArea.class).findFirst().orElseThrow();
        description.setValue("edge nodes");
        click(form, "Save");

        for (NodeGroup group : config.getNodeGroups()) {
            if (group.getNodeGroupId().equals("store") || group.getNodeGroupId().equals("region")) {
                assertEquals("edge nodes", group.getDescription(), group.getNodeGroupId());
            } else {
                assertFalse("edge nodes".equals(group.getDescription()));
            }
        }
    }

    @Test
    void aGroupThatALinkUsesCannotBeDeleted() {
        config.saveNodeGroup(new NodeGroup("store"));
        config.saveNodeGroupLink(new NodeGroupLink("store", "corp", NodeGroupLinkAction.P));
        config.saveNodeGroup(new NodeGroup("spare"));
        GroupEditPanel panel = openPanel();

        select(panel, "store");
        assertFalse(button(panel, "Delete").isEnabled());

        select(panel, "spare");
        assertTrue(button(panel, "Delete").isEnabled());
    }

    GroupEditPanel openPanel() {
        ConsoleUser user = new ConsoleUser();
        user.setUserId("admin");
        user.setRole("admin");
        user.getPrivileges().put("Groups/Group Links Screen",
                new ConsolePrivilege("admin", "Groups/Group Links Screen", true, true));
        IConsoleEventService events = engine.getExtensionService().getExtensionPoint(IConsoleEventService.class);
        ILicenseService license = proxy(ILicenseService.class, Map.of("getMaxGroups", 0));
        IUIController controller = proxy(IUIController.class, Map.of("getSymmetricEngine", engine,
                "getSymmetricEngines", List.of(engine), "getConsoleUser", user, "getConsoleEventService", events,
                "getLicenseService", license, "isShowAdvanced", false));
        GroupEditPanel panel = new GroupEditPanel(controller);
        panel.init();
        panel.onRefresh();
        return panel;
    }

    List<String> groupIds() {
        return config.getNodeGroups().stream().map(NodeGroup::getNodeGroupId).collect(Collectors.toList());
    }

    @SuppressWarnings("unchecked")
    static Grid<NodeGroup> grid(GroupEditPanel panel) {
        return find(panel, Grid.class).findFirst().orElseThrow();
    }

    static List<String> gridGroupIds(GroupEditPanel panel) {
        return grid(panel).getGenericDataView().getItems().map(NodeGroup::getNodeGroupId).collect(Collectors.toList());
    }

    /** Selects the given rows as a user ticking their boxes would. */
    static void select(GroupEditPanel panel, String... groupIds) {
        Grid<NodeGroup> grid = grid(panel);
        List<NodeGroup> rows = grid.getGenericDataView().getItems()
                .filter(g -> Arrays.asList(groupIds).contains(g.getNodeGroupId())).collect(Collectors.toList());
        grid.asMultiSelect().deselectAll();
        for (NodeGroup row : rows) {
            grid.select(row);
        }
    }

    static Button button(Component root, String text) {
        return find(root, Button.class).filter(b -> text.equals(b.getText())).findFirst().orElseThrow();
    }

    static void click(Component root, String text) {
        button(root, text).click();
    }

    static <T extends Component> T field(Component root, Class<T> type, String id) {
        return find(root, type).filter(c -> id.equals(c.getId().orElse(null))).findFirst().orElseThrow();
    }

    static <T> Stream<T> find(Component root, Class<T> type) {
        List<T> found = new ArrayList<>();
        collect(root, type, found);
        return found.stream();
    }

    private static <T> void collect(Component component, Class<T> type, List<T> found) {
        if (type.isInstance(component)) {
            found.add(type.cast(component));
        }
        component.getChildren().forEach(child -> collect(child, type, found));
    }

    @SuppressWarnings("unchecked")
    static <T> T proxy(Class<T> type, Map<String, Object> answers) {
        InvocationHandler handler = (proxy, method, args) -> {
            switch (method.getName()) {
            case "hashCode":
                return System.identityHashCode(proxy);
            case "equals":
                return proxy == args[0];
            case "toString":
                return type.getSimpleName();
            case "getMessage":
                Object[] formatArgs = args.length > 1 ? (Object[]) args[1] : new Object[0];
                return formatArgs.length == 0 ? (String) args[0] : String.format((String) args[0], formatArgs);
            default:
                if (answers.containsKey(method.getName())) {
                    return answers.get(method.getName());
                }
                throw new UnsupportedOperationException(method.getName());
            }
        };
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, handler);
    }
}
