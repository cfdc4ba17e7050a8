/*
 * Drives the Configure Details edit forms in a mocked Vaadin UI against one engine started for the
 * whole class, and checks that values typed into the schedule, run-period, router-expression and
 * e-mail editors reach the engine. Each engine-backed test gets its form from edit, which opens a
 * fresh Details screen, selects a row, clicks Edit and returns the form tab's component. The test
 * then opens the editor from a field of that form, tries a bad value and checks that the dialog
 * stays open, enters a good value, and saves first the dialog and then the form. Finally it reads
 * the stored value back through the engine's parameter, monitor or trigger-router service. The
 * engine and its monitor service sit in static fields, so rows saved by one test remain for the
 * next, while the mock UI is torn down after each test.
 */
package com.norsator.symmetric.console.ui.screen.configure;

import static com.github.mvysny.kaributesting.v10.LocatorJ._get;
import static com.norsator.symmetric.console.ui.screen.configure.GroupEditPanelTest.click;
import static com.norsator.symmetric.console.ui.screen.configure.GroupEditPanelTest.field;
import static com.norsator.symmetric.console.ui.screen.configure.GroupEditPanelTest.find;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.model.Channel;
import org.norsator.symmetric.model.JobDefinition;
import org.norsator.symmetric.model.NodeGroup;
import org.norsator.symmetric.model.NodeGroupLink;
import org.norsator.symmetric.model.NodeGroupLinkAction;
import org.norsator.symmetric.model.Router;
import org.norsator.symmetric.model.Trigger;
import org.norsator.symmetric.model.TriggerRouter;
import org.norsator.symmetric.service.ITriggerRouterService;
import org.norsator.symmetric.web.SymmetricEngineHolder;

import com.github.mvysny.kaributesting.v10.MockVaadin;
import com.norsator.symmetric.console.model.Monitor;
import com.norsator.symmetric.console.model.Notification;
import com.norsator.symmetric.console.service.IMonitorService;
import com.norsator.symmetric.console.ui.ConsoleTestWindow;
import com.norsator.symmetric.console.ui.common.AbstractEditPanel;
import com.norsator.symmetric.console.ui.common.EditButtonTextField;
import com.norsator.symmetric.console.ui.common.EmailListField;
import com.norsator.symmetric.console.ui.common.JobScheduleDialog;
import com.norsator.symmetric.console.ui.common.MultiStringTextField;
import com.norsator.symmetric.console.ui.common.RouterBshDialog;
import com.norsator.symmetric.console.ui.common.RouterSubselectDialog;
import com.norsator.symmetric.console.ui.common.RunPeriodDialog;
import com.norsator.symmetric.console.ui.common.TagLayout;
import com.norsator.symmetric.console.ui.common.TextAreaFormFieldDialog;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.ComponentUtil;
import com.vaadin.flow.component.FocusNotifier;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.radiobutton.RadioButtonGroup;
import com.vaadin.flow.component.select.Select;
import com.vaadin.flow.component.textfield.TextArea;
import com.vaadin.flow.component.textfield.TextField;

/** Configure > Details: the forms' schedule, run period, router expression and e-mail tag editors write into the engine. */
class CommonDialogsTest {

    /**
     * JUnit creates this directory once for the class; it is static so that it exists before
     * startEngine runs, and it serves as the engine's home.
     */
    @TempDir
    static Path home;

    /**
     * Holds the engine started for the class; edit passes it to ConfigDetailsMenuTest.open, and
     * stopEngine passes it to ConsoleTestWindow.stop.
     */
    static SymmetricEngineHolder holder;

    /**
     * The engine the holder runs under the name given to its properties.
     */
    static ISymmetricEngine engine;

    /**
     * The monitor extension point of the engine; tests use it to seed monitors and notifications
     * and to read them back after a form save.
     */
    static IMonitorService monitors;

    @BeforeAll
    static void startEngine() {
        // The engine name passed to properties is the key that the next line looks the engine up
        // by, so the two strings must match.
        holder = ConsoleTestWindow.start(home, ConsoleTestWindow.properties("common-dialogs", home));
        // With a name that differs from the one given to properties, this lookup has nothing to
        // return and every test would fail on its first use of engine.
        engine = holder.getEngines().get("common-dialogs");
        // Looked up once here, so every test shares the same service instance.
        monitors = engine.getExtensionService().getExtensionPoint(IMonitorService.class);
    }

    @AfterAll
    static void stopEngine() {
        // Runs once, after every test, so the engine outlives each test's mock UI.
        ConsoleTestWindow.stop(holder);
    }

    @AfterEach
    void tearDownVaadin() {
        // The _get lookups expect exactly one match, so a dialog or tab left over from an earlier
        // test would make them fail; tearing the mock UI down after each test prevents that.
        MockVaadin.tearDown();
    }

    @Test
    @SuppressWarnings("unchecked")
    void theScheduleDialogSavesAPeriodInMillisecondsAndRefusesABadCron() {
        // The Purge job is not seeded here, so the predicate depends on the engine listing a job
        // of that name in its job grid.
        Component form = edit(JobEditPanel.class, "Jobs", row -> ((JobDefinition) row).getJobName().equals("Purge"));
        // Steps into the schedule field's first child and clicks the first Button among that
        // child's children, which is the button that opens the schedule dialog.
        field(form, EditButtonTextField.class, "schedule").getChildren().findFirst().orElseThrow()
                .getChildren().filter(Button.class::isInstance).map(Button.class::cast).findFirst().orElseThrow().click();
        JobScheduleDialog dialog = _get(JobScheduleDialog.class);
        // The cron field is found by its label; the value typed here is a phrase, not a cron
        // expression.
        _get(dialog, TextField.class, spec -> spec.withLabel("Cron Expression")).setValue("every night");
        save(dialog);
        // A dialog that is still open after Save is how this test sees that the value was refused.
        assertTrue(dialog.isOpened());

        // Switches the dialog from cron to a period, so the Period field and the unit select are
        // the ones whose values are saved.
        _get(dialog, RadioButtonGroup.class).setValue("Periodic");
        _get(dialog, TextField.class, spec -> spec.withLabel("Period")).setValue("5");
        // With 5 Minutes the stored period works out to 5 × 60 × 1000 = 300000 ms, the figure
        // asserted below.
        _get(dialog, Select.class).setValue("Minutes");
        save(dialog);
        // The dialog's Save only fills the form field; nothing reaches the engine until the form
        // itself is saved.
        click(form, "Save");
        // Reloads the parameters before the read, so the check sees what the form stored and not a
        // value held from before the save.
        engine.getParameterService().rereadParameters();
        assertEquals("300000", engine.getParameterService().getString("job.purge.period.time.ms"));
    }

    @Test
    void theRunPeriodDialogRefusesAWordAndSavesTheSeconds() {
        // The monitor is saved directly through the service before the panel opens, so that the
        // Monitors grid has a row for edit's predicate to match.
        Monitor monitor = new Monitor();
        monitor.setMonitorId("cpu_high");
        monitor.setType("cpu");
        monitor.setRunPeriod(60);
        monitor.setTargetNode("ALL");
        monitors.saveMonitor(monitor);
        Component form = edit(MonitorEditPanel.class, "Monitors", row -> ((Monitor) row).getMonitorId().equals("cpu_high"));
        // The runPeriod field carries its own Customize button, which opens the RunPeriodDialog.
        click(field(form, EditButtonTextField.class, "runPeriod"), "Customize");
        RunPeriodDialog dialog = _get(RunPeriodDialog.class);
        // _get with no filter works only because the dialog has a single TextField; a second one
        // would make the lookup fail.
        TextField seconds = _get(dialog, TextField.class);
        // A word instead of a number must keep the dialog open after Save.
        seconds.setValue("often");
        save(dialog);
        assertTrue(dialog.isOpened());

        // The same field is reused after the refusal, which shows that the dialog stays usable.
        seconds.setValue("300");
        save(dialog);
        click(form, "Save");
        // The stored run period equals the number typed, 300, so the seconds are saved unchanged.
        assertEquals(300, monitors.getMonitors().stream().filter(m -> m.getMonitorId().equals("cpu_high")).findFirst()
                .orElseThrow().getRunPeriod());
    }

    @Test
    void theRouterExpressionDialogsListTheRoutedColumnsAndWriteTheExpression() {
        // Creates a real table so that the expression dialogs have columns to list; the dialogs
        // are expected to show them as ITEM_ID and PRICE.
        engine.getSqlTemplate().update("create table item (item_id integer primary key, price decimal(10,2))");
        // The link, its store group and the sale channel must exist before a router can point at
        // the link and a trigger can use the channel.
        NodeGroupLink link = new NodeGroupLink("corp", "store", NodeGroupLinkAction.W);
        engine.getConfigurationService().saveNodeGroup(new NodeGroup("store"));
        engine.getConfigurationService().saveNodeGroupLink(link);
        engine.getConfigurationService().saveChannel(new Channel("sale", 1), true);
        ITriggerRouterService triggers = engine.getTriggerRouterService();
        // The trigger captures ITEM on the sale channel; it is saved once and shared by both
        // router types in the loop.
        Trigger trigger = new Trigger("ITEM", "sale");
        trigger.setTriggerId("item");
        triggers.saveTrigger(trigger);
        // The loop repeats the same steps for both router types, and each pass gets its own router
        // id, so the second pass neither edits nor clashes with the first.
        for (String type : List.of("bsh", "subselect")) {
            Router router = new Router("to_store_" + type, link);
            router.setRouterType(type);
            // Starting from "true" means the final assertion can only pass if the dialog's text
            // replaced it.
            router.setRouterExpression("true");
            triggers.saveRouter(router);
            // Linking the trigger to the router is what gives the router a routed table whose
            // columns the dialog can list.
            triggers.saveTriggerRouter(new TriggerRouter(trigger, router), false);

            // Each pass goes through edit again, which opens a fresh Details screen before it
            // selects this pass's router.
            Component form = edit(RouterEditPanel.class, "Routers", row -> ((Router) row).getRouterId().equals("to_store_" + type));
            TextArea expression = field(form, TextArea.class, "routerExpression");
            // The dialog opens on a focus event of the expression area, so the test fires that
            // event instead of clicking.
            ComponentUtil.fireEvent(expression, new FocusNotifier.FocusEvent<>(expression, true));
            // For bsh the RouterBshDialog is expected and for subselect the RouterSubselectDialog;
            // the assignment shows that both are TextAreaFormFieldDialogs.
            TextAreaFormFieldDialog dialog = type.equals("bsh") ? _get(RouterBshDialog.class) : _get(RouterSubselectDialog.class);
            // bsh lists bare column names, while subselect prefixes each name with a colon, as in
            // "Columns: :ITEM_ID, :PRICE".
            String columns = type.equals("bsh") ? "Columns: ITEM_ID, PRICE" : "Columns: :ITEM_ID, :PRICE";
            // The router type is the failure message, so a failure names the pass that broke.
            assertTrue(find(dialog, Span.class).anyMatch(span -> columns.equals(span.getText())), type);
            _get(dialog, TextArea.class).setValue("price > 10");
            // Apply carries the dialog's text back into the form's routerExpression area, and the
            // form's Save stores it.
            _get(dialog, Button.class, spec -> spec.withText("Apply")).click();
            click(form, "Save");
            assertEquals("price > 10", triggers.findTriggerRouterById("item", "to_store_" + type, true).getRouter().getRouterExpression());
        }
    }

    @Test
    @SuppressWarnings("unchecked")
    void anEmailTagIsAddedAndRemovedAndABadAddressRefused() {
        // The notification is seeded with one address, so the final list shows both that the new
        // address was added and that the seeded one was removed.
        Notification notification = new Notification();
        notification.setNotificationId("ops");
        notification.setType("email");
        notification.setTargetNode("ALL");
        Notification.EmailExpression emails = new Notification.EmailExpression();
        emails.setEmails(List.of("ann@example.org"));
        notification.setExpression(emails);
        monitors.saveNotification(notification);
        Component form = edit(NotificationEditPanel.class, "Notifications", row -> ((Notification) row).getNotificationId().equals("ops"));
        MultiStringTextField field = field(form, MultiStringTextField.class, "email");
        // A value that is not an address; after Add, the inner field must be marked invalid.
        field.getField().setValue("not an address");
        click(field, "Add");
        assertTrue(field.getField().isInvalid());

        field.getField().setValue("bob@example.org");
        click(field, "Add");
        // Finds the tag holding the seeded address; orElseThrow fails the test if setting the
        // notification did not produce that tag.
        TagLayout ann = find(field, TagLayout.class).filter(tag -> tag.getValue().equals("ann@example.org")).findFirst()
                .orElseThrow();
        // Each tag has one Button, and clicking it removes that address.
        _get(ann, Button.class).click();
        click(form, "Save");
        Notification saved = monitors.getNotifications().stream().filter(n -> n.getNotificationId().equals("ops"))
                .findFirst().orElseThrow();
        // The list equality checks both content and order, so exactly the added address must
        // remain after the save.
        assertEquals(List.of("bob@example.org"), ((Notification.EmailExpression) saved.getExpression()).getEmails());
    }

    @Test
    void anEmailListFieldKeepsItsValueAndItsChipsInStep() {
        // A standalone field with no engine or form, which tests only how the value and the tags
        // stay in line.
        EmailListField field = new EmailListField();
        List<Set<String>> changes = new ArrayList<>();
        field.addValueChangeListener(event -> changes.add(event.getValue()));
        // Setting the value draws one tag per address, and the list compared here is in tag order.
        field.setValue(Set.of("ann@example.org"));
        assertEquals(List.of("ann@example.org"), find(field, TagLayout.class).map(TagLayout::getValue).collect(Collectors.toList()));

        // addString adds both a tag and an entry in the value, which the later Set comparison
        // relies on.
        field.addString("bob@example.org");
        _get(find(field, TagLayout.class).filter(tag -> tag.getValue().equals("ann@example.org")).findFirst().orElseThrow(),
                Button.class).click();
        assertEquals(Set.of("bob@example.org"), field.getValue());
        // Three changes are counted, one each for setValue, addString and the tag removal; an
        // extra or a missing event would change the count.
        assertEquals(3, changes.size());
    }

    /**
     * Clicks the only button labelled Save inside the given dialog; _get fails when there is none
     * or more than one.
     */
    static void save(Component dialog) {
        _get(dialog, Button.class, spec -> spec.withText("Save")).click();
    }

    /** Opens the panel by its Configure menu entry, selects the row and clicks Edit; returns the form. */
    static Component edit(Class<? extends AbstractEditPanel<?>> type, String entry, Predicate<Object> which) {
        // Each call opens a fresh Details screen through the menu and then the named entry, so an
        // edit never depends on the screen a previous step left behind.
        AbstractEditPanel<?> panel = ConfigDetailsMenuTest.open(holder, type, entry);
        // The predicate receives each grid row as a plain Object, so callers cast it to the row
        // type of the panel they opened.
        ConfigureEditPanelsTest.select(panel, which);
        click(panel, "Edit");
        // After Edit, the selected tab's component is the form, and callers look its fields up
        // inside it.
        return panel.getSelectedTab().getComponent();
    }
}
