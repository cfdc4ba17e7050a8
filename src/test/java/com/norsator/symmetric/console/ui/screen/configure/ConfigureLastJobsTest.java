/*
 * Exercises the remaining jobs of several Configure > Details panels: auto-creating reload
 * channels, inserting a template variable, applying the monitor job period, flagging a captured
 * table without a key, custom trigger SQL, and auto-creating table routing by router. One engine
 * is started for the class and is also stored in ConfigureCrudPanelsTest.engine, so helpers
 * borrowed from that class, such as settle and events, act on it. seed gives every test the same
 * store group, link, router and two captured tables. Changes made by one test stay in the shared
 * engine for later ones. Tests that check saved state call settle with a condition before their
 * final assertions.
 */
package com.norsator.symmetric.console.ui.screen.configure;

import static com.norsator.symmetric.console.ui.screen.configure.ConfigureCrudPanelsTest.clickRow;
import static com.norsator.symmetric.console.ui.screen.configure.ConfigureCrudPanelsTest.settle;
import static com.norsator.symmetric.console.ui.screen.configure.ConfigureMoreJobsTest.press;
import static com.norsator.symmetric.console.ui.screen.configure.GroupEditPanelTest.click;
import static com.norsator.symmetric.console.ui.screen.configure.GroupEditPanelTest.find;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.model.NodeGroup;
import org.norsator.symmetric.model.NodeGroupLink;
import org.norsator.symmetric.model.NodeGroupLinkAction;
import org.norsator.symmetric.model.Router;
import org.norsator.symmetric.model.Trigger;
import org.norsator.symmetric.model.TriggerHistory;
import org.norsator.symmetric.model.TriggerRouter;
import org.norsator.symmetric.service.ITriggerRouterService;
import org.norsator.symmetric.web.SymmetricEngineHolder;

import com.github.mvysny.kaributesting.v10.ContextMenuKt;
import com.github.mvysny.kaributesting.v10.GridKt;
import com.github.mvysny.kaributesting.v10.LocatorJ;
import com.github.mvysny.kaributesting.v10.MockVaadin;
import com.norsator.symmetric.console.model.Notification;
import com.norsator.symmetric.console.service.IMonitorService;
import com.norsator.symmetric.console.ui.ConsoleTestWindow;
import com.norsator.symmetric.console.ui.common.CustomTriggerSQLFormDialog;
import com.norsator.symmetric.console.ui.common.Slider;
import com.norsator.symmetric.console.ui.common.TriggerEditButtonTextField;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.menubar.MenuBar;
import com.vaadin.flow.component.radiobutton.RadioButtonGroup;
import com.vaadin.flow.component.select.Select;
import com.vaadin.flow.component.textfield.TextField;

import de.f0rce.ace.AceEditor;

/** Configure > Details: the last jobs of the Channels, Notifications, Monitors, Table Capture and Table Routing panels. */
class ConfigureLastJobsTest {

    @TempDir
    static Path home;

    static SymmetricEngineHolder holder;

    static ISymmetricEngine engine;

    /**
     * Shared by seed's router and by the second router created in the table routing test.
     */
    static NodeGroupLink link = new NodeGroupLink("corp", "store", NodeGroupLinkAction.W);

    static Router router = new Router("corp_2_store", link);

    @BeforeAll
    static void startEngine() {
        holder = ConsoleTestWindow.start(home, ConsoleTestWindow.properties("config-last", home));
        engine = holder.getEngines().get("config-last");
        // Helpers in ConfigureCrudPanelsTest read this static field, so it must be set before any
        // test uses them.
        ConfigureCrudPanelsTest.engine = engine;
        // Runs once after the engine starts, before any test.
        seed(engine);
    }

    /** A store group, its link and router, and the captured tables item (with a key) and log_line (without). */
    static void seed(ISymmetricEngine engine) {
        engine.getConfigurationService().saveNodeGroup(new NodeGroup("store"));
        engine.getConfigurationService().saveNodeGroupLink(link);
        engine.getTriggerRouterService().saveRouter(router);
        // item has a primary key; log_line on the next line has none, and the missing-key test
        // depends on that difference.
        engine.getSqlTemplate().update("create table item (id int primary key, name varchar(20))");
        engine.getSqlTemplate().update("create table log_line (at int, text varchar(20))");
        for (String table : new String[] { "item", "log_line" }) {
            Trigger trigger = new Trigger(table, "default");
            // Trigger ids equal the table names, so tests look triggers up by "item" and
            // "log_line".
            trigger.setTriggerId(table);
            engine.getTriggerRouterService().saveTrigger(trigger);
            engine.getTriggerRouterService().saveTriggerRouter(new TriggerRouter(trigger, router), false);
        }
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
    void autoCreateSpreadsTheRoutedTablesOverNewParallelReloadChannels() throws InterruptedException {
        ChannelEditPanel panel = open(ChannelEditPanel.class, "Channels");
        click(panel, "Auto Create...");
        // The wizard's first page is left as it is.
        press("Next");
        // The new channels are copied from the "reload" channel, and two of them are made.
        LocatorJ._get(Select.class, spec -> spec.withLabel("Copy from channel:")).setValue("reload");
        LocatorJ._get(TextField.class, spec -> spec.withLabel("Number of channels:")).setValue("2");
        press("Finish");
        ITriggerRouterService triggers = engine.getTriggerRouterService();
        // Waits until log_line's reload channel has been switched to one of the new channels.
        settle(() -> triggers.getTriggerById("log_line", true).getReloadChannelId().startsWith("reload_"));
        // Compared as sets: the two tables end up on reload_1 and reload_2, one table each, in
        // either order.
        assertEquals(Set.of("reload_1", "reload_2"), Set.of(triggers.getTriggerById("item", true).getReloadChannelId(),
                triggers.getTriggerById("log_line", true).getReloadChannelId()));
        // Also checks that the copied channel keeps the reload flag.
        assertTrue(engine.getConfigurationService().getChannels(true).get("reload_2").isReloadFlag());
    }

    @Test
    void editTemplateInsertsAVariableAndSavesTheTemplate() {
        // The notification is saved straight through the monitor service so the panel has an
        // "ops_mail" row to select.
        IMonitorService monitors = engine.getExtensionService().getExtensionPoint(IMonitorService.class);
        Notification notification = new Notification();
        notification.setNotificationId("ops_mail");
        notification.setType("email");
        notification.setTargetNode("ALL");
        Notification.EmailExpression emails = new Notification.EmailExpression();
        emails.setEmails(List.of("ann@example.org"));
        notification.setExpression(emails);
        monitors.saveNotification(notification);
        NotificationEditPanel panel = open(NotificationEditPanel.class, "Notifications");
        ConfigureEditPanelsTest.select(panel, row -> "ops_mail".equals(((Notification) row).getNotificationId()));
        click(panel, "Edit Template");
        NotificationEditPanel.EditTemplateDialog dialog = LocatorJ._get(NotificationEditPanel.EditTemplateDialog.class);
        // Choosing the menu item captioned "$(eventCount)" inserts that variable into the
        // template.
        ContextMenuKt._clickItemWithCaption(LocatorJ._get(dialog, MenuBar.class), "$(eventCount)");
        press("Save");
        Notification saved = monitors.getNotifications().stream().filter(n -> "ops_mail".equals(n.getNotificationId()))
                .findFirst().orElseThrow();
        // The subject is expected to start with the variable directly followed by "Monitor
        // events", so the variable goes in front of the existing subject text.
        assertTrue(((Notification.EmailExpression) saved.getExpression()).getSubject().startsWith("$(eventCount)Monitor events"));
        // Save also closes the template dialog.
        assertFalse(dialog.isOpened());
    }

    @Test
    void applySavesTheMonitorJobPeriod() {
        MonitorEditPanel panel = open(MonitorEditPanel.class, "Monitors");
        // The slider value 45 becomes 45 × 1000 = 45000 milliseconds in the parameter checked
        // below.
        LocatorJ._get(panel, Slider.class, spec -> spec.withId("monitorJobInterval")).setValue(45);
        click(panel, "Apply");
        engine.getParameterService().rereadParameters();
        assertEquals("45000", engine.getParameterService().getString("job.monitor.period.time.ms"));
        // The apply must also record a "Job Modified" event.
        assertTrue(ConfigureCrudPanelsTest.events().contains("Job Modified"));
    }

    @Test
    @SuppressWarnings("unchecked")
    void aCaptureOfATableWithoutAKeyIsFlaggedAndOpenedForEdit() {
        // Triggers are synced first so the View dialog's grid has trigger histories to list.
        engine.getTriggerRouterService().syncTriggers();
        TableCaptureEditPanel panel = open(TableCaptureEditPanel.class, "Table Capture");
        click(panel, "View");
        TableCaptureEditPanel.MissingPkDialog dialog = LocatorJ._get(TableCaptureEditPanel.MissingPkDialog.class);
        Grid<Object> histories = LocatorJ._get(dialog, Grid.class);
        // Only the keyless table, log_line, is listed; item has a key and must not appear.
        assertEquals(List.of("log_line"), GridKt._findAll(histories).stream()
                .map(h -> ((TriggerHistory) h).getTriggerId()).toList());
        // Edit in the dialog closes it and opens the panel's form for the listed trigger, as the
        // next assertions show.
        press("Edit");
        Component form = panel.getSelectedTab().getComponent();
        assertEquals("log_line", GroupEditPanelTest.field(form, TextField.class, "identifier").getValue());
        assertFalse(dialog.isOpened());
    }

    @Test
    void customTriggerSqlIsSavedOnTheTrigger() throws InterruptedException {
        TableCaptureEditPanel panel = open(TableCaptureEditPanel.class, "Table Capture");
        ConfigureEditPanelsTest.select(panel, row -> "item".equals(((Trigger) row).getTriggerId()));
        click(panel, "Edit");
        Component form = panel.getSelectedTab().getComponent();
        // The field's own Edit button opens the custom trigger SQL dialog.
        click(GroupEditPanelTest.field(form, TriggerEditButtonTextField.class, "customOnUpdateText"), "Edit");
        CustomTriggerSQLFormDialog dialog = LocatorJ._get(CustomTriggerSQLFormDialog.class);
        // Editors are taken in layout order; the assertions below tie index 0 to the before-insert
        // text and index 4 to the on-update text.
        List<AceEditor> editors = find(dialog, AceEditor.class).toList();
        editors.get(0).setValue("set @a = 1");
        editors.get(4).setValue("set @b = 2");
        // Apply moves the dialog's text into the form; only the form's Save on the next line
        // stores it on the trigger.
        LocatorJ._get(dialog, Button.class, spec -> spec.withText("Apply")).click();
        click(form, "Save");
        ITriggerRouterService triggers = engine.getTriggerRouterService();
        // The wait keys on the on-update text; once it is stored, the before-insert text is
        // checked as well.
        settle(() -> "set @b = 2".equals(triggers.getTriggerById("item", true).getCustomOnUpdateText()));
        assertEquals("set @a = 1", triggers.getTriggerById("item", true).getCustomBeforeInsertText());
        assertEquals("set @b = 2", triggers.getTriggerById("item", true).getCustomOnUpdateText());
    }

    @Test
    @SuppressWarnings("unchecked")
    void choosingCapturesForARouterCreatesTheirTableRouting() throws InterruptedException {
        // A second router on the same link, so the wizard has a router with no table routing yet.
        Router toKiosk = new Router("corp_2_kiosk", link);
        engine.getTriggerRouterService().saveRouter(toKiosk);
        TableRoutingEditPanel panel = open(TableRoutingEditPanel.class, "Table Routing");
        click(panel, "Auto Create...");
        TableRoutingEditPanel.TableRoutingAutoCreateWindow window = LocatorJ._get(TableRoutingEditPanel.TableRoutingAutoCreateWindow.class);
        // Selects the option that picks captures by router rather than the alternative.
        LocatorJ._get(window, RadioButtonGroup.class).setValue(TableRoutingEditPanel.TableRoutingAutoCreateWindow.OPTION_ROUTERS);
        clickRow(LocatorJ._get(window, Grid.class), row -> "corp_2_kiosk".equals(((Router) row).getRouterId()));
        press("Next");
        ChooseCaptureByRouterScreen screen = LocatorJ._get(ChooseCaptureByRouterScreen.class);
        // Only item is chosen; log_line is left out, and the assertion below expects no routing
        // for it.
        clickRow(LocatorJ._get(screen, Grid.class), row -> "item".equals(((TriggerRouter) row).getTriggerId()));
        press("Save");
        ITriggerRouterService triggers = engine.getTriggerRouterService();
        settle(() -> triggers.findTriggerRouterById("item", "corp_2_kiosk", true) != null);
        assertNotNull(triggers.findTriggerRouterById("item", "corp_2_kiosk", true));
        assertEquals(null, triggers.findTriggerRouterById("log_line", "corp_2_kiosk", true));
        // Creating the routing must also record a "Table Routing Created" event.
        assertTrue(ConfigureCrudPanelsTest.events().contains("Table Routing Created"));
    }

    /**
     * Same delegation to the shared menu helper as in the edit panels test, with this class's
     * holder.
     */
    static <T extends Component> T open(Class<T> panel, String entry) {
        return ConfigDetailsMenuTest.open(holder, panel, entry);
    }
}
