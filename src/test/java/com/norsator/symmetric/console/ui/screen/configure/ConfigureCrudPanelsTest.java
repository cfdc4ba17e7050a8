/*
 * Runs the add, edit, copy and delete paths of the Configure Details panels for routers, group
 * links, table capture and routing, transforms and their columns, load filters, conflicts, roles,
 * monitors, notifications, jobs and extensions, plus the routing auto-create wizard, configuration
 * export and import, and the File Capture licence check. One engine is started for the class with
 * a store group and the corp-to-store link that most forms select. The mock UI is torn down after
 * every test but the engine's data is kept, so each test uses ids of its own. A test opens a
 * panel, fills the form by field id through helpers shared with other tests, saves, and reads the
 * result back through the engine by way of the lookup helpers at the end. Saves that finish in the
 * background are waited on with settle.
 */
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

import java.nio.file.Path;
import org.junit.jupiter.api.io.TempDir;
import org.norsator.symmetric.web.SymmetricEngineHolder;
import com.github.mvysny.kaributesting.v10.UploadKt;
import com.vaadin.flow.component.upload.Upload;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.norsator.symmetric.io.data.transform.TransformPoint;
import org.norsator.symmetric.io.data.writer.Conflict.DetectConflict;
import org.norsator.symmetric.io.data.writer.Conflict.ResolveConflict;
import org.norsator.symmetric.model.Extension;
import org.norsator.symmetric.model.JobDefinition;
import org.norsator.symmetric.model.LoadFilter.LoadFilterType;
import org.norsator.symmetric.model.Trigger;
import org.norsator.symmetric.service.impl.DataLoaderService.ConflictNodeGroupLink;
import org.norsator.symmetric.service.impl.LoadFilterService.LoadFilterNodeGroupLink;
import org.norsator.symmetric.service.impl.TransformService.TransformTableNodeGroupLink;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.model.NodeGroup;
import org.norsator.symmetric.model.NodeGroupLink;
import org.norsator.symmetric.model.NodeGroupLinkAction;
import org.norsator.symmetric.model.Router;
import org.norsator.symmetric.service.ITriggerRouterService;

import com.github.mvysny.kaributesting.v10.ContextMenuKt;
import com.github.mvysny.kaributesting.v10.DownloadKt;
import com.github.mvysny.kaributesting.v10.LocatorJ;
import com.github.mvysny.kaributesting.v10.MockVaadin;
import com.norsator.symmetric.console.model.ConsoleEvent;
import com.norsator.symmetric.console.service.IConsoleEventService;
import com.norsator.symmetric.console.service.IConsoleUserService;
import com.norsator.symmetric.console.service.IMonitorService;
import com.norsator.symmetric.console.ui.ConsoleTestWindow;
import com.norsator.symmetric.console.ui.common.EditButtonTextField;
import com.norsator.symmetric.console.ui.common.InProgressDialog;
import com.github.mvysny.kaributesting.v10.pro.ConfirmDialogKt;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.confirmdialog.ConfirmDialog;
import com.vaadin.flow.component.HasValue;
import com.vaadin.flow.component.html.Anchor;
import com.vaadin.flow.component.menubar.MenuBar;
import com.vaadin.flow.component.select.Select;
import com.vaadin.flow.component.textfield.TextField;
import org.norsator.symmetric.io.data.transform.ColumnPolicy;
import org.norsator.symmetric.io.data.transform.TransformColumn;
import org.norsator.symmetric.model.TriggerRouter;
import com.github.mvysny.kaributesting.v10.GridKt;
import com.norsator.symmetric.console.model.ConsolePrivilegeEdit;
import com.norsator.symmetric.console.model.ConsoleRole;
import com.norsator.symmetric.console.model.ConsoleUser;
import com.norsator.symmetric.console.model.Monitor;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.checkbox.Checkbox;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.radiobutton.RadioButtonGroup;
import com.vaadin.flow.component.textfield.TextArea;

/** Configure > Details: the other configuration families are added, edited and deleted through their panels. */
class ConfigureCrudPanelsTest {

    /**
     * Static so that it is injected before startEngine; the imported second engine is also given
     * this home.
     */
    @TempDir
    static Path home;

    /**
     * Holds the class's engine and, during the import test, the second engine installed in it.
     */
    static SymmetricEngineHolder holder;

    static ISymmetricEngine engine;

    /**
     * Built when the class loads and saved in startEngine; form selects are given this same
     * object, and saveTransform puts it on transforms.
     */
    static NodeGroupLink link = new NodeGroupLink("corp", "store", NodeGroupLinkAction.W);

    @BeforeAll
    static void startEngine() {
        holder = ConsoleTestWindow.start(home, ConsoleTestWindow.properties("config-crud", home));
        engine = holder.getEngines().get("config-crud");
        // The store group must exist before the link that targets it can be saved.
        engine.getConfigurationService().saveNodeGroup(new NodeGroup("store"));
        engine.getConfigurationService().saveNodeGroupLink(link);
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
    @SuppressWarnings("unchecked")
    void aRouterIsAddedCopiedAndDeleted() {
        ITriggerRouterService triggers = engine.getTriggerRouterService();
        RouterEditPanel panel = open(RouterEditPanel.class, "Routers");
        // New opens an empty form, which becomes the selected tab read on the next line.
        click(panel, "New");
        Component form = panel.getSelectedTab().getComponent();
        field(form, TextField.class, "routerId").setValue("to_store");
        field(form, Select.class, "nodeGroupLink").setValue(link);
        field(form, Select.class, "routerType").setValue("default");
        click(form, "Save");
        // Reads the router back through the engine and checks the target group of the link the
        // form saved.
        assertEquals("store", router("to_store").getNodeGroupLink().getTargetNodeGroupId());

        select(panel, row -> "to_store".equals(((Router) row).getRouterId()));
        click(panel, "Edit");
        // Save as Copy stores the form under a derived id; for to_store the copy is expected as
        // to_store_2.
        click(panel.getSelectedTab().getComponent(), "Save as Copy");
        assertNotNull(router("to_store_2"));

        // Deleting the original must leave the copy, which shows the copy is a separate row.
        delete(panel, row -> "to_store".equals(((Router) row).getRouterId()));
        assertNull(router("to_store"));
        assertNotNull(router("to_store_2"));
    }

    @Test
    @SuppressWarnings("unchecked")
    void aGroupLinkIsAddedAndDeletedOnceItsDefaultRouterIsGone() {
        // The region group is saved directly so that the form's source select can offer it.
        engine.getConfigurationService().saveNodeGroup(new NodeGroup("region"));
        GroupLinkEditPanel panel = open(GroupLinkEditPanel.class, "Group Links");
        click(panel, "New");
        Component form = panel.getSelectedTab().getComponent();
        field(form, Select.class, "sourceNodeGroupId").setValue("region");
        field(form, Select.class, "dataEventAction").setValue(NodeGroupLinkAction.P);
        field(form, Select.class, "targetNodeGroupId").setValue("corp");
        click(form, "Save");
        // link finds the saved link by its source and target pair, and returns null when there is
        // none.
        assertEquals(NodeGroupLinkAction.P, link("region", "corp").getDataEventAction());

        // The form gives the new link a default router, which keeps the link from being deleted until it is gone.
        select(panel, row -> "region".equals(((NodeGroupLink) row).getSourceNodeGroupId()));
        // The button is checked rather than clicked: while the link still has its default router,
        // Delete stays disabled.
        assertFalse(GroupEditPanelTest.button(panel, "Delete").isEnabled());
        // The default router's id is expected as the source, "_2_", and the target, which gives
        // region_2_corp for a region-to-corp link; show stays on the Details screen already open.
        delete(ConfigDetailsMenuTest.show(RouterEditPanel.class, "Routers"), row -> "region_2_corp".equals(((Router) row).getRouterId()));
        // With its router gone, the link is deleted on a freshly shown Group Links panel.
        delete(ConfigDetailsMenuTest.show(GroupLinkEditPanel.class, "Group Links"), row -> "region".equals(((NodeGroupLink) row).getSourceNodeGroupId()));
        assertNull(link("region", "corp"));
    }

    @Test
    @SuppressWarnings("unchecked")
    void aTableCaptureIsSaved() throws InterruptedException {
        ITriggerRouterService triggers = engine.getTriggerRouterService();
        TableCaptureEditPanel panel = open(TableCaptureEditPanel.class, "Table Capture");
        click(panel, "New");
        Component form = panel.getSelectedTab().getComponent();
        // The form's identifier field becomes the trigger id looked up below.
        field(form, TextField.class, "identifier").setValue("item");
        field(form, TextField.class, "sourceTableName").setValue("item");
        click(form, "Save");
        // The trigger is saved in the background, so the test waits until it can be read and no
        // progress dialog remains before asserting.
        settle(() -> triggers.getTriggerById("item", true) != null);
        assertEquals("item", triggers.getTriggerById("item", true).getSourceTableName());

    }

    @Test
    @SuppressWarnings("unchecked")
    void aTableRoutingIsAddedAndDeleted() throws InterruptedException {
        ITriggerRouterService triggers = engine.getTriggerRouterService();
        // The router and trigger are saved directly, so the routing form's selects have them to
        // offer.
        Router router = new Router("corp_2_region", link);
        triggers.saveRouter(router);
        Trigger trigger = new Trigger("price", "default");
        trigger.setTriggerId("price");
        triggers.saveTrigger(trigger);
        TableRoutingEditPanel panel = open(TableRoutingEditPanel.class, "Table Routing");
        click(panel, "New");
        Component form = panel.getSelectedTab().getComponent();
        // The capture select takes the trigger id and the router select takes the router id, which
        // together form the key looked up below.
        field(form, Select.class, "captureId").setValue("price");
        field(form, Select.class, "routerId").setValue("corp_2_region");
        // Typed as the text 7 and read back as the integer 7.
        field(form, TextField.class, "initialLoadOrder").setValue("7");
        click(form, "Save");
        // Both the save and the delete finish in the background, so each is followed by a wait on
        // its own condition.
        settle(() -> triggers.findTriggerRouterById("price", "corp_2_region", true) != null);
        assertEquals(7, triggers.findTriggerRouterById("price", "corp_2_region", true).getInitialLoadOrder());

        // The predicate does not cast the row, so it matches on the router id appearing in the
        // row's string form.
        delete(panel, row -> row.toString().contains("corp_2_region"));
        settle(() -> triggers.findTriggerRouterById("price", "corp_2_region", true) == null);
        assertNull(triggers.findTriggerRouterById("price", "corp_2_region", true));
    }

    @Test
    @SuppressWarnings("unchecked")
    void aTransformIsSaved() {
        TransformEditPanel panel = open(TransformEditPanel.class, "Transforms");
        click(panel, "New");
        Component form = panel.getSelectedTab().getComponent();
        field(form, TextField.class, "transformId").setValue("item_xf");
        field(form, Select.class, "nodeGroupLink").setValue(link);
        field(form, Select.class, "transformPoint").setValue(TransformPoint.LOAD);
        // No table routing covers this source table, which is what brings up the confirmation
        // handled next.
        field(form, TextField.class, "sourceTableName").setValue("unrouted");
        field(form, TextField.class, "targetTableName").setValue("item_copy");
        click(form, "Save");
        // A load transform that no table routing feeds is saved after the user confirms it.
        LocatorJ._find(ConfirmDialog.class).forEach(ConfirmDialogKt::_fireConfirm);
        // transform returns null when nothing has that id, so a save that never happened fails
        // here.
        assertEquals("item_copy", transform("item_xf").getTargetTableName());

    }

    @Test
    @SuppressWarnings("unchecked")
    void aLoadFilterIsAddedAndDeleted() {
        LoadFilterEditPanel panel = open(LoadFilterEditPanel.class, "Load Filters");
        click(panel, "New");
        Component form = panel.getSelectedTab().getComponent();
        field(form, TextField.class, "loadFilterId").setValue("skip_item");
        field(form, Select.class, "nodeGroupLink").setValue(link);
        field(form, Select.class, "loadFilterType").setValue(LoadFilterType.BSH);
        field(form, TextField.class, "targetTableName").setValue("item");
        click(form, "Save");
        // loadFilter returns null for an unknown id, which is also what the assertNull after the
        // delete relies on.
        assertEquals("item", loadFilter("skip_item").getTargetTableName());

        delete(panel, row -> "skip_item".equals(((LoadFilterNodeGroupLink) row).getLoadFilterId()));
        assertNull(loadFilter("skip_item"));
    }

    @Test
    @SuppressWarnings("unchecked")
    void aBulkEditWithTheFilterOrderTickedButEmptyKeepsEachFiltersOwnOrder() {
        // Two filters are saved with different orders, 3 and 5, so a bulk save that wrote one
        // shared order would show up on at least one of them.
        for (String id : List.of("first_bulk", "second_bulk")) {
            LoadFilterNodeGroupLink filter = new LoadFilterNodeGroupLink();
            filter.setLoadFilterId(id);
            filter.setNodeGroupLink(link);
            filter.setTargetTableName("item");
            filter.setLoadFilterType(LoadFilterType.BSH);
            filter.setLoadFilterOrder(id.startsWith("first") ? 3 : 5);
            engine.getLoadFilterService().saveLoadFilter(filter);
        }
        LoadFilterEditPanel panel = open(LoadFilterEditPanel.class, "Load Filters");
        // The predicate matches both rows, so Edit opens one form for the two filters together.
        select(panel, row -> ((LoadFilterNodeGroupLink) row).getLoadFilterId().endsWith("_bulk"));
        click(panel, "Edit");
        Component form = panel.getSelectedTab().getComponent();
        // Typing an order and clearing it again leaves its box ticked and its text empty.
        TextField order = field(form, TextField.class, "loadFilterOrder");
        order.setValue("4");
        order.setValue("");
        // The target table is the field that is really changed, and it must reach both filters.
        field(form, TextField.class, "targetTableName").setValue("stock");
        click(form, "Save");
        assertEquals("stock", loadFilter("first_bulk").getTargetTableName());
        assertEquals("stock", loadFilter("second_bulk").getTargetTableName());
        // Each filter keeps its own order, 3 and 5, because the ticked but empty order field does
        // not overwrite them.
        assertEquals(3, loadFilter("first_bulk").getLoadFilterOrder());
        assertEquals(5, loadFilter("second_bulk").getLoadFilterOrder());
    }

    @Test
    @SuppressWarnings("unchecked")
    void aConflictSettingIsSavedForItsGroupLink() {
        ConflictEditPanel panel = open(ConflictEditPanel.class, "Conflicts");
        click(panel, "New");
        Component form = panel.getSelectedTab().getComponent();
        field(form, TextField.class, "conflictId").setValue("newer_wins");
        field(form, Select.class, "nodeGroupLink").setValue(link);
        field(form, Select.class, "detectType").setValue(DetectConflict.USE_TIMESTAMP);
        // The detect expression is set together with timestamp detection; only the resolve type
        // and the link's target are checked below.
        field(form, TextField.class, "detectExpression").setValue("updated_at");
        field(form, Select.class, "resolveType").setValue(ResolveConflict.NEWER_WINS);
        click(form, "Save");
        ConflictNodeGroupLink conflict = engine.getDataLoaderService().getConflictSettingsNodeGroupLinks().stream()
                .filter(c -> "newer_wins".equals(c.getConflictId())).findFirst().orElseThrow();
        assertEquals(ResolveConflict.NEWER_WINS, conflict.getResolveType());
        // The saved setting must carry the link that was chosen in the form.
        assertEquals("store", conflict.getNodeGroupLink().getTargetNodeGroupId());
    }

    @Test
    @SuppressWarnings("unchecked")
    void aRoleIsAdded() {
        IConsoleUserService users = engine.getExtensionService().getExtensionPoint(IConsoleUserService.class);
        ConsoleRoleEditPanel panel = open(ConsoleRoleEditPanel.class, "Roles");
        click(panel, "New");
        Component form = panel.getSelectedTab().getComponent();
        field(form, TextField.class, "roleId").setValue("auditor");
        field(form, TextField.class, "roleDescription").setValue("Reads the reports");
        click(form, "Save");
        assertTrue(users.findConsoleRoles().stream().anyMatch(r -> "auditor".equals(r.getRoleId())));

        // The new role's row is selected before Edit Privileges, which works on the selected role.
        select(panel, row -> "auditor".equals(((ConsoleRole) row).getRoleId()));
        click(panel, "Edit Privileges");
        // The privileges grid is read straight from the window's field instead of being searched
        // for.
        Grid<ConsolePrivilegeEdit> privileges = LocatorJ._get(ConsoleRoleEditPanel.EditPrivilegesWindow.class).gridPrivileges;
        // The first row's display tab id is kept for the read and write checks at the end.
        String tab = GridKt._get(privileges, 0).getDisplayTabId();
        ((RadioButtonGroup<String>) GridKt._getCellComponent(privileges, 0, "Selection")).setValue("Visible");
        // Looked up without a parent, so exactly one Save button may be in the UI at this moment.
        LocatorJ._click(LocatorJ._get(Button.class, spec -> spec.withText("Save")));
        // As the login gives a user of the role its privileges.
        ConsoleUser user = new ConsoleUser();
        user.setPrivileges(users.findConsolePrivilegesForServer("auditor", users.findConsolePrivileges("auditor")));
        // The tab is the failure message, so a failure names the tab that lost its read privilege.
        assertTrue(user.hasPrivilegeRead(tab), tab);
        assertFalse(user.hasPrivilegeWrite(tab));
    }

    @Test
    @SuppressWarnings("unchecked")
    void aMonitorAndANotificationAreSaved() {
        IMonitorService monitors = engine.getExtensionService().getExtensionPoint(IMonitorService.class);
        MonitorEditPanel panel = open(MonitorEditPanel.class, "Monitors");
        click(panel, "New");
        Component form = panel.getSelectedTab().getComponent();
        field(form, TextField.class, "monitorId").setValue("busy_disk");
        field(form, Select.class, "targetNode").setValue("ALL");
        field(form, Select.class, "type").setValue("disk");
        field(form, TextField.class, "threshold").setValue("90");
        // The averaging checkbox is found by its label because it is looked up without a field id;
        // the run count is filled in after it is ticked.
        GroupEditPanelTest.find(form, Checkbox.class).filter(c -> "Take an average from multiple runs".equals(c.getLabel()))
                .findFirst().orElseThrow().setValue(true);
        field(form, TextField.class, "runCount").setValue("3");
        click(form, "Save");
        Monitor monitor = monitors.getMonitors().stream().filter(m -> "busy_disk".equals(m.getMonitorId())).findFirst()
                .orElseThrow();
        assertEquals("disk", monitor.getType());
        // The threshold typed as text comes back as the number 90.
        assertEquals(90, monitor.getThreshold());
        assertEquals(3, monitor.getRunCount());

        // With the Monitor job on a cron schedule, the run period is a plain text field of seconds.
        engine.getParameterService().saveParameter("job.monitor.cron", "0 0/5 * * * *", "test");
        // The cron parameter is removed in finally, so later tests see the run period as a button
        // field again even if this part fails.
        try {
            // The panel is shown again after the parameter changes, so the new form is built with
            // the cron schedule in effect.
            panel = ConfigDetailsMenuTest.show(MonitorEditPanel.class, "Monitors");
            click(panel, "New");
            form = panel.getSelectedTab().getComponent();
            field(form, TextField.class, "monitorId").setValue("cron_disk");
            field(form, Select.class, "targetNode").setValue("ALL");
            field(form, Select.class, "type").setValue("disk");
            field(form, TextField.class, "threshold").setValue("80");
            // The run period here is set on a plain TextField, not on the EditButtonTextField used
            // elsewhere.
            field(form, TextField.class, "runPeriod").setValue("600");
            click(form, "Save");
            assertEquals(600, monitors.getMonitors().stream().filter(m -> "cron_disk".equals(m.getMonitorId())).findFirst()
                    .orElseThrow().getRunPeriod());
        } finally {
            engine.getParameterService().deleteParameter("job.monitor.cron");
        }

        // Shown on the same Details screen, because show does not log in again.
        NotificationEditPanel notifications = ConfigDetailsMenuTest.show(NotificationEditPanel.class, "Notifications");
        click(notifications, "New");
        form = notifications.getSelectedTab().getComponent();
        field(form, TextField.class, "notificationId").setValue("disk_log");
        field(form, Select.class, "targetNode").setValue("ALL");
        field(form, Select.class, "type").setValue("log");
        click(form, "Save");
        assertEquals("log", monitors.getNotifications().stream().filter(n -> "disk_log".equals(n.getNotificationId()))
                .findFirst().orElseThrow().getType());
    }

    @Test
    @SuppressWarnings("unchecked")
    void aMonitorRunPeriodWithAThousandsSeparatorIsSaved() {
        MonitorEditPanel panel = open(MonitorEditPanel.class, "Monitors");
        click(panel, "New");
        Component form = panel.getSelectedTab().getComponent();
        field(form, TextField.class, "monitorId").setValue("slow_disk");
        field(form, Select.class, "targetNode").setValue("ALL");
        field(form, Select.class, "type").setValue("disk");
        field(form, TextField.class, "threshold").setValue("90");
        // The separator is accepted: 1,200 is stored as 1200.
        field(form, EditButtonTextField.class, "runPeriod").setValue("1,200");
        click(form, "Save");
        assertEquals(1200, engine.getExtensionService().getExtensionPoint(IMonitorService.class).getMonitors().stream()
                .filter(m -> "slow_disk".equals(m.getMonitorId())).findFirst().orElseThrow().getRunPeriod());
    }

    @Test
    @SuppressWarnings("unchecked")
    void aCustomJobIsSaved() {
        JobEditPanel panel = open(JobEditPanel.class, "Jobs");
        click(panel, "New");
        Component form = panel.getSelectedTab().getComponent();
        field(form, TextField.class, "jobName").setValue("Tidy");
        field(form, Select.class, "jobType").setValue(JobDefinition.JobType.SQL);
        field(form, Select.class, "nodeGroupId").setValue("ALL");
        ((HasValue<?, String>) GroupEditPanelTest.find(form, Component.class)
                .filter(c -> "schedule".equals(c.getId().orElse(null))).findFirst().orElseThrow()).setValue("60000");
        click(form, "Save");
        assertTrue(engine.getJobManager().getCustomJobDefinitions().stream().anyMatch(j -> "Tidy".equals(j.getJobName())));
        // A 60000 schedule is stored under a key built from the job name in lower case, so Tidy
        // gives job.tidy.period.time.ms.
        assertEquals("60000", engine.getParameterService().getString("job.tidy.period.time.ms"));
    }

    @Test
    @SuppressWarnings("unchecked")
    void anExtensionIsSaved() {
        ExtensionEditPanel panel = open(ExtensionEditPanel.class, "Extensions");
        click(panel, "New");
        Component form = panel.getSelectedTab().getComponent();
        field(form, TextField.class, "extensionId").setValue("audit_ext");
        field(form, Select.class, "nodeGroupId").setValue("corp");
        field(form, Select.class, "extensionType").setValue("java");
        click(form, "Save");
        // Checks only that an extension with the id now exists.
        assertTrue(engine.getExtensionService().getExtensions().stream().anyMatch(e -> "audit_ext".equals(e.getExtensionId())));
    }

    @Test
    @SuppressWarnings("unchecked")
    void anExtensionsNewTypeIsConfirmedFirstAndItsExistingCodeCanBeCopied() {
        Extension extension = new Extension();
        extension.setExtensionId("kept_ext");
        extension.setExtensionType("java");
        extension.setInterfaceName("org.norsator.symmetric.ext.IHeartbeatListener");
        extension.setNodeGroupId("corp");
        // The existing code is the text that the copy button is expected to put on the clipboard.
        extension.setExtensionText("int kept = 1;");
        engine.getExtensionService().saveExtension(extension);
        ExtensionEditPanel panel = open(ExtensionEditPanel.class, "Extensions");
        select(panel, row -> "kept_ext".equals(((Extension) row).getExtensionId()));
        click(panel, "Edit");
        Component form = panel.getSelectedTab().getComponent();
        // Changing the type of an existing extension is what asks for a confirmation on Save.
        field(form, Select.class, "extensionType").setValue("bsh");
        click(form, "Save");
        ConfirmDialog confirm = LocatorJ._get(ConfirmDialog.class);
        // Copying the existing code leaves the confirm dialog open, so it can still be confirmed
        // afterwards.
        LocatorJ._click(LocatorJ._get(confirm, Button.class, spec -> spec.withText("Copy Existing Code")));
        assertTrue(ConsoleTestWindow.copied("int kept = 1;"));
        Supplier<String> type = () -> engine.getExtensionService().getExtensions().stream()
                .filter(e -> "kept_ext".equals(e.getExtensionId())).findFirst().orElseThrow().getExtensionType();
        // Until the dialog is confirmed, the stored type is still java.
        assertEquals("java", type.get());
        // Only after the confirm is the new type saved.
        ConfirmDialogKt._fireConfirm(confirm);
        assertEquals("bsh", type.get());
    }

    @Test
    @SuppressWarnings("unchecked")
    void autoCreateLinksTheClickedCaptureToTheClickedRouter() throws InterruptedException {
        ITriggerRouterService triggers = engine.getTriggerRouterService();
        // A router and a trigger are saved directly, so the wizard's two steps both have a row to
        // pick.
        triggers.saveRouter(new Router("auto_router", link));
        Trigger trigger = new Trigger("stock", "default");
        trigger.setTriggerId("stock");
        triggers.saveTrigger(trigger);
        TableRoutingEditPanel panel = open(TableRoutingEditPanel.class, "Table Routing");
        click(panel, "Auto Create...");
        TableRoutingEditPanel.TableRoutingAutoCreateWindow window = LocatorJ._get(TableRoutingEditPanel.TableRoutingAutoCreateWindow.class);
        // Picking the capture row is what enables Next.
        clickRow(window.autoCreateGrid, row -> "stock".equals(((Trigger) row).getTriggerId()));
        assertTrue(window.nextButton.isEnabled());
        window.nextButton.click();
        // After Next, the first Grid inside the window is the step that lists captures paired with
        // routers.
        clickRow(GroupEditPanelTest.find(window, Grid.class).findFirst().orElseThrow(),
                row -> "auto_router".equals(((TriggerRouter) row).getRouterId()));
        window.saveButton.click();
        // The routing is created in the background; the recorded event is the signal to wait for
        // before the lookup.
        settle(() -> events().contains("Table Routing Created"));
        assertNotNull(triggers.findTriggerRouterById("stock", "auto_router", true));
    }

    @Test
    void selectNoneAfterGoingBackLeavesNothingForNext() {
        Trigger trigger = new Trigger("shelf", "default");
        trigger.setTriggerId("shelf");
        engine.getTriggerRouterService().saveTrigger(trigger);
        TableRoutingEditPanel panel = open(TableRoutingEditPanel.class, "Table Routing");
        click(panel, "Auto Create...");
        TableRoutingEditPanel.TableRoutingAutoCreateWindow window = LocatorJ._get(TableRoutingEditPanel.TableRoutingAutoCreateWindow.class);
        clickRow(window.autoCreateGrid, row -> "shelf".equals(((Trigger) row).getTriggerId()));
        window.nextButton.click();
        // Going back returns to the first step with its grid, where the same row is clicked again.
        window.previousButton.click();
        clickRow(window.autoCreateGrid, row -> "shelf".equals(((Trigger) row).getTriggerId()));
        // Select None must leave nothing chosen, even after going back, so Next is disabled;
        // Select All enables it again.
        window.selectNoneLink.click();
        assertFalse(window.nextButton.isEnabled());
        window.selectAllLink.click();
        assertTrue(window.nextButton.isEnabled());
    }

    @Test
    void aColumnTransformIsAddedThroughEditColumns() {
        // The transform is saved without columns, so the added column is the only one it has.
        saveTransform("order_xf", "orders", "orders_copy");
        TransformEditPanel panel = open(TransformEditPanel.class, "Transforms");
        // Clicking the row selects it, and Edit Columns works on that selection.
        clickRow(GroupEditPanelTest.find(panel, Grid.class).findFirst().orElseThrow(),
                row -> "order_xf".equals(((TransformTableNodeGroupLink) row).getTransformId()));
        click(panel, "Edit Columns");
        Component columns = panel.getSelectedTab().getComponent();
        click(columns, "Add");
        TransformColumnDetailsDialog dialog = LocatorJ._get(TransformColumnDetailsDialog.class);
        // The dialog's text fields in order: the first is taken as the source column and the
        // second as the target, as the assertions below show.
        List<TextField> names = GroupEditPanelTest.find(dialog, TextField.class).collect(Collectors.toList());
        names.get(0).setValue("total");
        names.get(1).setValue("amount");
        LocatorJ._click(LocatorJ._get(dialog, Button.class, spec -> spec.withText("Apply")));
        // Save on the columns tab is what stores the column on the transform.
        click(columns, "Save");
        List<TransformColumn> saved = engine.getTransformService().getTransformColumnsForTable("order_xf");
        assertEquals("amount", saved.get(0).getTargetColumnName());
        assertEquals("total", saved.get(0).getSourceColumnName());
    }

    @Test
    void aSubstrColumnWithOnlyABeginIndexKeepsItWhenEditedAndApplied() {
        // A substr column with only a begin index, 3, as its expression.
        saveTransform("code_xf", "codes", "codes", new TransformColumn("code", "code", false, "substr", "3"));
        TransformEditPanel panel = open(TransformEditPanel.class, "Transforms");
        clickRow(GroupEditPanelTest.find(panel, Grid.class).findFirst().orElseThrow(),
                row -> "code_xf".equals(((TransformTableNodeGroupLink) row).getTransformId()));
        click(panel, "Edit Columns");
        Component columns = panel.getSelectedTab().getComponent();
        clickRow(GroupEditPanelTest.find(columns, Grid.class).findFirst().orElseThrow(), row -> true);
        click(columns, "Edit");
        TransformColumnDetailsDialog dialog = LocatorJ._get(TransformColumnDetailsDialog.class);
        // Applying without changes must leave the expression as 3.
        LocatorJ._click(LocatorJ._get(dialog, Button.class, spec -> spec.withText("Apply")));
        click(columns, "Save");
        assertEquals("3", engine.getTransformService().getTransformColumnsForTable("code_xf").get(0).getTransformExpression());
    }

    @Test
    void editingColumnsOfTwoTransformsKeepsTheColumnsTheyDoNotShare() {
        for (String id : List.of("left_xf", "right_xf")) {
            // Each transform gets a column named after itself, so neither shares a column with the
            // other.
            saveTransform(id, id, id, new TransformColumn(id + "_col", id + "_col", false, "copy", null));
        }
        TransformEditPanel panel = open(TransformEditPanel.class, "Transforms");
        // Both transforms are selected, so the columns tab is opened for the two of them at once.
        select(panel, row -> List.of("left_xf", "right_xf").contains(((TransformTableNodeGroupLink) row).getTransformId()));
        click(panel, "Edit Columns");
        // Saving without any change must leave each transform with its own column.
        click(panel.getSelectedTab().getComponent(), "Save");
        assertEquals("left_xf_col", engine.getTransformService().getTransformColumnsForTable("left_xf").get(0).getSourceColumnName());
        assertEquals("right_xf_col", engine.getTransformService().getTransformColumnsForTable("right_xf").get(0).getSourceColumnName());
    }

    @Test
    @SuppressWarnings("unchecked")
    void aColumnRouterIsCreatedFromTheEnginesRouterTypes() {
        RouterEditPanel panel = open(RouterEditPanel.class, "Routers");
        click(panel, "New");
        Component form = panel.getSelectedTab().getComponent();
        Select<String> type = field(form, Select.class, "routerType");
        // The router type select must offer at least these five types; other types may be offered
        // as well.
        assertTrue(type.getListDataView().getItems().collect(Collectors.toList())
                .containsAll(List.of("default", "column", "bsh", "subselect", "lookuptable")));
        field(form, TextField.class, "routerId").setValue("by_region");
        field(form, Select.class, "nodeGroupLink").setValue(link);
        type.setValue("column");
        // The expression is written straight into the area, with no dialog involved.
        field(form, TextArea.class, "routerExpression").setValue("REGION=:EXTERNAL_ID");
        click(form, "Save");
        assertEquals("column", router("by_region").getRouterType());
    }

    @Test
    void anExportedConfigurationIsImportedIntoAnotherEngineAndBackIntoItself() throws InterruptedException {
        engine.getTriggerRouterService().saveRouter(new Router("round_trip", link));
        // Installs a second engine in the same holder and home; it is removed in finally even if
        // an assertion fails.
        ISymmetricEngine served = holder.install(ConsoleTestWindow.properties("config-import", home));
        try {
            OverviewPanel panel = open(OverviewPanel.class, "Overview");
            // Downloads the configuration from the Overview panel's link, in CSV form at first.
            byte[] csv = DownloadKt._download(LocatorJ._get(panel, Anchor.class));
            // The user switches the console to the other engine in the node menu; the screen shows that engine's.
            MenuBar nodes = LocatorJ._get(MenuBar.class, spec -> spec.withPredicate(bar -> "config-crud".equals(bar.getItems().get(0).getText())));
            ContextMenuKt._click(nodes, nodes.getItems().get(0).getSubMenu().getItems().stream()
                    .filter(item -> "config-import".equals(item.getElement().getTextRecursively())).findFirst().orElseThrow());
            BooleanSupplier imported = () -> served.getTriggerRouterService().getRouters().stream()
                    .anyMatch(r -> "round_trip".equals(r.getRouterId()));
            // The upload goes to the same panel object, which now shows the other engine after the
            // switch.
            UploadKt._upload(LocatorJ._get(panel, Upload.class), "config.csv", csv);
            // The import runs in the background, so the test waits until the router appears on the
            // second engine.
            settle(imported);
            assertTrue(imported.getAsBoolean());
            // The import must also record an event on the engine that received it.
            assertTrue(served.getExtensionService().getExtensionPoint(IConsoleEventService.class).getEvents(new ArrayList<>())
                    .stream().anyMatch(e -> "Import Configuration".equals(e.getEventCode())));

            // Exported as SQL, the configuration replaces the engine's own when imported back into it.
            LocatorJ._get(panel, Select.class).setValue("SQL");
            byte[] sql = DownloadKt._download(LocatorJ._get(panel, Anchor.class));
            // Removing the router first means that its return can only come from the SQL import.
            served.getTriggerRouterService().deleteRouter(new Router("round_trip", link));
            UploadKt._upload(LocatorJ._get(panel, Upload.class), "config.sql", sql);
            settle(imported);
            assertTrue(imported.getAsBoolean());
        } finally {
            // Removing the second engine here keeps it from outliving this test.
            holder.uninstallEngine(served);
        }
    }

    @Test
    void fileCaptureStaysReadOnlyWithoutALicensedFileSync() {
        // File sync is turned on through its parameter, yet New must stay disabled.
        engine.getParameterService().saveParameter("file.sync.enable", true, "admin");
        FileCaptureEditPanel panel = open(FileCaptureEditPanel.class, "File Capture");
        assertFalse(GroupEditPanelTest.button(panel, "New").isEnabled());
    }

    /** Clicks a cell of the first row that matches, as a user clicking the row does. */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    static void clickRow(Grid grid, Predicate<Object> which) {
        // The index of the first matching row is clicked in its first column; no match throws
        // NoSuchElementException, and equal rows resolve to the first.
        List<Object> rows = GridKt._findAll(grid);
        GridKt._clickItem(grid, rows.indexOf(rows.stream().filter(which).findFirst().orElseThrow()),
                (Grid.Column<?>) grid.getColumns().get(0));
    }

    static Router router(String id) {
        // Returns null when there is no router with the id, which the assertNull checks rely on.
        return engine.getTriggerRouterService().getRouters().stream().filter(r -> id.equals(r.getRouterId())).findFirst()
                .orElse(null);
    }

    static NodeGroupLink link(String source, String target) {
        // Both the source and the target must match, so links between the same groups in the other
        // direction are not found.
        return engine.getConfigurationService().getNodeGroupLinks(true).stream()
                .filter(l -> l.getSourceNodeGroupId().equals(source) && l.getTargetNodeGroupId().equals(target)).findFirst()
                .orElse(null);
    }

    static TransformTableNodeGroupLink transform(String id) {
        return engine.getTransformService().getTransformTables(false).stream().filter(t -> id.equals(t.getTransformId()))
                .findFirst().orElse(null);
    }

    /** Saves an extract transform on the corp to store link, with its columns when it has any. */
    static void saveTransform(String id, String sourceTable, String targetTable, TransformColumn... columns) {
        // An extract transform on the class's link with the implied column policy.
        TransformTableNodeGroupLink transform = new TransformTableNodeGroupLink();
        transform.setTransformId(id);
        transform.setNodeGroupLink(link);
        transform.setTransformPoint(TransformPoint.EXTRACT);
        transform.setSourceTableName(sourceTable);
        transform.setTargetTableName(targetTable);
        transform.setColumnPolicy(ColumnPolicy.IMPLIED);
        for (TransformColumn column : columns) {
            transform.addTransformColumn(column);
        }
        // The second argument is true only when columns were given; for example, a call with no
        // columns passes false.
        engine.getTransformService().saveTransformTable(transform, columns.length > 0);
    }

    static LoadFilterNodeGroupLink loadFilter(String id) {
        return engine.getLoadFilterService().getLoadFilterNodeGroupLinks().stream()
                .filter(f -> id.equals(f.getLoadFilterId())).findFirst().orElse(null);
    }

    static List<String> events() {
        // A fresh list is passed in each call, and only the event codes are kept for contains
        // checks.
        return engine.getExtensionService().getExtensionPoint(IConsoleEventService.class).getEvents(new ArrayList<>())
                .stream().map(ConsoleEvent::getEventCode).collect(Collectors.toList());
    }

    /** Lets the background work of a save dialog run until the condition holds. */
    static void settle(BooleanSupplier done) throws InterruptedException {
        // Tries up to 100 times, 100 ms apart, so about ten seconds in all. Each try stops the
        // loop only when the condition holds and no progress dialog remains. A timeout is not
        // itself a failure; the caller's assertion reports it.
        for (int i = 0; i < 100 && !(done.getAsBoolean() && LocatorJ._find(InProgressDialog.class).isEmpty()); i++) {
            Thread.sleep(100);
            // The round trip runs the UI work queued in the meantime, such as closing the progress
            // dialog.
            MockVaadin.clientRoundtrip();
        }
        // Runs once more even when the condition already held, so UI updates queued by the
        // finished work are applied before the caller asserts.
        MockVaadin.clientRoundtrip();
    }

    static <T extends Component> T open(Class<T> panel, String entry) {
        // Opens the panel with this class's holder and a freshly opened Details screen.
        return ConfigDetailsMenuTest.open(holder, panel, entry);
    }
}
