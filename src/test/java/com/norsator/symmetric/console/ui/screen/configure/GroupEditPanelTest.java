/*
 * Checks the Groups edit panel through a mocked Vaadin UI: creating a group, bulk editing, and the
 * conditions under which Delete is enabled. The engine "groups" is started once for the class, so
 * groups saved by one test stay visible to later ones. The static helpers at the bottom walk the
 * component tree; other test classes import them to locate fields and buttons and to click them.
 * find collects components depth-first from a root, and button, click and field filter that
 * result.
 */
package com.norsator.symmetric.console.ui.screen.configure;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.model.NodeGroup;
import org.norsator.symmetric.model.NodeGroupLink;
import org.norsator.symmetric.model.NodeGroupLinkAction;
import org.norsator.symmetric.service.IConfigurationService;
import org.norsator.symmetric.web.SymmetricEngineHolder;

import com.github.mvysny.kaributesting.v10.MockVaadin;
import com.norsator.symmetric.console.service.IConsoleEventService;
import com.norsator.symmetric.console.ui.ConsoleTestWindow;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.textfield.TextArea;
import com.vaadin.flow.component.textfield.TextField;

/** Configure > Groups: groups are created, bulk-edited and guarded against deletion through the edit panel. */
class GroupEditPanelTest {

    /**
     * Static, so JUnit creates one home directory shared by the whole class.
     */
    @TempDir
    static Path home;

    static SymmetricEngineHolder holder;

    static ISymmetricEngine engine;

    static IConfigurationService config;

    @BeforeAll
    static void start() {
        holder = ConsoleTestWindow.start(home, ConsoleTestWindow.properties("groups", home));
        engine = holder.getEngines().get("groups");
        config = engine.getConfigurationService();
    }

    @AfterAll
    static void stop() {
        ConsoleTestWindow.stop(holder);
    }

    @AfterEach
    void tearDownVaadin() {
        MockVaadin.tearDown();
    }

    @Test
    void aNewGroupIsSavedAndListed() {
        GroupEditPanel panel = openPanel();

        click(panel, "New");
        // "New" selects a new form tab, and the id field is found by its component id.
        Component form = panel.getSelectedTab().getComponent();
        field(form, TextField.class, "nodeGroupId").setValue("outlet");
        click(form, "Save");

        assertTrue(groupIds().contains("outlet"));
        assertTrue(gridGroupIds(panel).contains("outlet"));
        // The console event log must hold a "Group Created" entry whose value is the new group id.
        assertTrue(engine.getExtensionService().getExtensionPoint(IConsoleEventService.class).getEvents(new ArrayList<>())
                .stream().anyMatch(e -> "Group Created".equals(e.getEventCode()) && "outlet".equals(e.getValue())));
    }

    @Test
    void aBulkEditChangesOnlyTheTickedFieldOfEverySelectedGroup() {
        // Both groups are saved straight to the engine, then ticked together in the grid.
        config.saveNodeGroup(new NodeGroup("store"));
        config.saveNodeGroup(new NodeGroup("region"));
        GroupEditPanel panel = openPanel();
        select(panel, "store", "region");

        click(panel, "Edit");
        Component form = panel.getSelectedTab().getComponent();
        // The form's first TextArea is the description. Only that field is changed in the bulk
        // edit.
        TextArea description = find(form, TextArea.class).findFirst().orElseThrow();
        description.setValue("edge nodes");
        click(form, "Save");

        // Every group is checked. Groups saved by other tests must not have taken the new
        // description. The id passed as the message names the group when an assertion fails.
        for (NodeGroup group : config.getNodeGroups()) {
            if (group.getNodeGroupId().equals("store") || group.getNodeGroupId().equals("region")) {
                assertEquals("edge nodes", group.getDescription(), group.getNodeGroupId());
            } else {
                assertFalse("edge nodes".equals(group.getDescription()));
            }
        }
    }

    @Test
    void anEditLeftWithABlankIdKeepsTheStoredGroup() {
        config.saveNodeGroup(new NodeGroup("kept"));
        GroupEditPanel panel = openPanel();
        select(panel, "kept");

        click(panel, "Edit");
        Component form = panel.getSelectedTab().getComponent();
        // The id is blanked before saving. The stored "kept" group must still exist afterwards.
        field(form, TextField.class, "nodeGroupId").setValue("");
        click(form, "Save");

        assertTrue(groupIds().contains("kept"));
    }

    @Test
    void aGroupThatALinkUsesCannotBeDeleted() {
        config.saveNodeGroup(new NodeGroup("store"));
        // The link uses "store" as its source, which disables Delete for it. "spare" is used by no
        // link, so its Delete stays enabled.
        config.saveNodeGroupLink(new NodeGroupLink("store", "corp", NodeGroupLinkAction.P));
        config.saveNodeGroup(new NodeGroup("spare"));
        GroupEditPanel panel = openPanel();

        select(panel, "store");
        assertFalse(button(panel, "Delete").isEnabled());

        select(panel, "spare");
        assertTrue(button(panel, "Delete").isEnabled());
    }

    @Test
    void aUserWhoMayOnlyReadCannotDeleteAGroupThatNoLinkUses() {
        // All links are removed first, so "idle" is used by no link. A disabled Delete can then
        // only come from the READ role.
        config.getNodeGroupLinks(false).forEach(config::deleteNodeGroupLink);
        config.saveNodeGroup(new NodeGroup("idle"));
        ConsoleTestWindow.addUser(engine, "reader", "READ");
        // The details screen is opened as "reader", so the panel is shown with that user's role.
        ConfigDetailsMenuTest.details(holder, "reader");
        GroupEditPanel panel = ConfigDetailsMenuTest.show(GroupEditPanel.class, "Groups");

        select(panel, "idle");
        assertFalse(button(panel, "Delete").isEnabled());
    }

    GroupEditPanel openPanel() {
        return ConfigDetailsMenuTest.open(holder, GroupEditPanel.class, "Groups");
    }

    List<String> groupIds() {
        return config.getNodeGroups().stream().map(NodeGroup::getNodeGroupId).collect(Collectors.toList());
    }

    @SuppressWarnings("unchecked")
    static Grid<NodeGroup> grid(GroupEditPanel panel) {
        return find(panel, Grid.class).findFirst().orElseThrow();
    }

    static List<String> gridGroupIds(GroupEditPanel panel) {
        // Reads the items the grid's data view holds, which are the rows the panel shows.
        return grid(panel).getGenericDataView().getItems().map(NodeGroup::getNodeGroupId).collect(Collectors.toList());
    }

    /** Selects the given rows as a user ticking their boxes would. */
    static void select(GroupEditPanel panel, String... groupIds) {
        Grid<NodeGroup> grid = grid(panel);
        List<NodeGroup> rows = grid.getGenericDataView().getItems()
                .filter(g -> Arrays.asList(groupIds).contains(g.getNodeGroupId())).collect(Collectors.toList());
        // The current selection is cleared first, so only the given ids end up selected. Ids that
        // match no row are skipped without error.
        grid.asMultiSelect().deselectAll();
        for (NodeGroup row : rows) {
            grid.select(row);
        }
    }

    static Button button(Component root, String text) {
        // Takes the first button, in tree order, whose text matches exactly. Throws
        // NoSuchElementException when none does.
        return find(root, Button.class).filter(b -> text.equals(b.getText())).findFirst().orElseThrow();
    }

    static void click(Component root, String text) {
        button(root, text).click();
    }

    static <T extends Component> T field(Component root, Class<T> type, String id) {
        // Components without an id map to null and never match.
        return find(root, type).filter(c -> id.equals(c.getId().orElse(null))).findFirst().orElseThrow();
    }

    /**
     * The whole tree is collected before streaming. Parents come before their children, so
     * findFirst gives the first match in depth-first order.
     */
    static <T> Stream<T> find(Component root, Class<T> type) {
        List<T> found = new ArrayList<>();
        collect(root, type, found);
        return found.stream();
    }

    private static <T> void collect(Component component, Class<T> type, List<T> found) {
        // The root itself is included when it is of the requested type.
        if (type.isInstance(component)) {
            found.add(type.cast(component));
        }
        component.getChildren().forEach(child -> collect(child, type, found));
    }
}
