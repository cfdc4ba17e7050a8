package com.norsator.symmetric.console.ui.screen.configure;

import static com.github.mvysny.kaributesting.v10.LocatorJ._get;
import static com.norsator.symmetric.console.ui.screen.configure.GroupEditPanelTest.click;
import static com.norsator.symmetric.console.ui.screen.configure.GroupEditPanelTest.field;
import static com.norsator.symmetric.console.ui.screen.configure.GroupEditPanelTest.find;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.function.Predicate;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.norsator.symmetric.ClientSymmetricEngine;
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

import com.github.mvysny.kaributesting.v10.MockVaadin;
import com.norsator.symmetric.console.model.Monitor;
import com.norsator.symmetric.console.model.Notification;
import com.norsator.symmetric.console.service.IMonitorService;
import com.norsator.symmetric.console.ui.common.AbstractEditPanel;
import com.norsator.symmetric.console.ui.common.EditButtonTextField;
import com.norsator.symmetric.console.ui.common.IUIController;
import com.norsator.symmetric.console.ui.common.IView;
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

    static ISymmetricEngine engine;

    static IUIController controller;

    @BeforeAll
    static void startEngine() {
        Properties properties = new Properties();
        properties.setProperty("engine.name", "common-dialogs");
        properties.setProperty("db.driver", "org.h2.Driver");
        properties.setProperty("db.url", "jdbc:h2:mem:common-dialogs;DB_CLOSE_DELAY=-1");
        properties.setProperty("db.user", "sa");
        properties.setProperty("db.password", "");
        properties.setProperty("group.id", "corp");
        properties.setProperty("external.id", "000");
        properties.setProperty("sync.url", "http://localhost:31415/sync/common-dialogs");
        properties.setProperty("registration.url", "http://localhost:31415/sync/common-dialogs");
        for (String job : Arrays.asList("route", "push", "pull", "purge", "heartbeat", "monitor", "watchdog", "stat.flush")) {
            properties.setProperty("start." + job + ".job", "false");
        }
        engine = new ClientSymmetricEngine(properties, false);
        engine.start();
        IUIController menus = ConfigDetailsMenuTest.controller(engine);
        // As MainWindow, a message without arguments is the key itself.
        controller = (IUIController) Proxy.newProxyInstance(IUIController.class.getClassLoader(),
                new Class<?>[] { IUIController.class }, (proxy, method, args) -> method.getName().equals("getMessage")
                        && args[1] == null ? args[0] : method.invoke(menus, args));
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

    @Test
    @SuppressWarnings("unchecked")
    void theScheduleDialogSavesAPeriodInMillisecondsAndRefusesABadCron() {
        Component form = edit(new JobEditPanel(controller), row -> ((JobDefinition) row).getJobName().equals("Purge"));
        field(form, EditButtonTextField.class, "schedule").getChildren().findFirst().orElseThrow()
                .getChildren().filter(Button.class::isInstance).map(Button.class::cast).findFirst().orElseThrow().click();
        JobScheduleDialog dialog = _get(JobScheduleDialog.class);
        _get(dialog, TextField.class, spec -> spec.withLabel("Cron Expression")).setValue("every night");
        save(dialog);
        assertTrue(dialog.isOpened());

        _get(dialog, RadioButtonGroup.class).setValue("Periodic");
        _get(dialog, TextField.class, spec -> spec.withLabel("Period")).setValue("5");
        _get(dialog, Select.class).setValue("Minutes");
        save(dialog);
        click(form, "Save");
        engine.getParameterService().rereadParameters();
        assertEquals("300000", engine.getParameterService().getString("job.purge.period.time.ms"));
    }

    @Test
    void theRunPeriodDialogRefusesAWordAndSavesTheSeconds() {
        IMonitorService monitors = controller.getMonitorService();
        Monitor monitor = new Monitor();
        monitor.setMonitorId("cpu_high");
        monitor.setType("cpu");
        monitor.setRunPeriod(60);
        monitor.setTargetNode("ALL");
        monitors.saveMonitor(monitor);
        Component form = edit(new MonitorEditPanel(controller), row -> ((Monitor) row).getMonitorId().equals("cpu_high"));
        click(field(form, EditButtonTextField.class, "runPeriod"), "Customize");
        RunPeriodDialog dialog = _get(RunPeriodDialog.class);
        TextField seconds = _get(dialog, TextField.class);
        seconds.setValue("often");
        save(dialog);
        assertTrue(dialog.isOpened());

        seconds.setValue("300");
        save(dialog);
        click(form, "Save");
        assertEquals(300, monitors.getMonitors().stream().filter(m -> m.getMonitorId().equals("cpu_high")).findFirst()
                .orElseThrow().getRunPeriod());
    }

    @Test
    void theRouterExpressionDialogsListTheRoutedColumnsAndWriteTheExpression() {
        engine.getSqlTemplate().update("create table item (item_id integer primary key, price decimal(10,2))");
        NodeGroupLink link = new NodeGroupLink("corp", "store", NodeGroupLinkAction.W);
        engine.getConfigurationService().saveNodeGroup(new NodeGroup("store"));
        engine.getConfigurationService().saveNodeGroupLink(link);
        engine.getConfigurationService().saveChannel(new Channel("sale", 1), true);
        ITriggerRouterService triggers = engine.getTriggerRouterService();
        Trigger trigger = new Trigger("ITEM", "sale");
        trigger.setTriggerId("item");
        triggers.saveTrigger(trigger);
        for (String type : List.of("bsh", "subselect")) {
            Router router = new Router("to_store_" + type, link);
            router.setRouterType(type);
            router.setRouterExpression("true");
            triggers.saveRouter(router);
            triggers.saveTriggerRouter(new TriggerRouter(trigger, router), false);

            Component form = edit(new RouterEditPanel(controller), row -> ((Router) row).getRouterId().equals("to_store_" + type));
            TextArea expression = field(form, TextArea.class, "routerExpression");
            ComponentUtil.fireEvent(expression, new FocusNotifier.FocusEvent<>(expression, true));
            TextAreaFormFieldDialog dialog = type.equals("bsh") ? _get(RouterBshDialog.class) : _get(RouterSubselectDialog.class);
            String columns = type.equals("bsh") ? "Columns: ITEM_ID, PRICE" : "Columns: :ITEM_ID, :PRICE";
            assertTrue(find(dialog, Span.class).anyMatch(span -> columns.equals(span.getText())), type);
            _get(dialog, TextArea.class).setValue("price > 10");
            _get(dialog, Button.class, spec -> spec.withText("Apply")).click();
            click(form, "Save");
            assertEquals("price > 10", triggers.findTriggerRouterById("item", "to_store_" + type, true).getRouter().getRouterExpression());
        }
    }

    @Test
    @SuppressWarnings("unchecked")
    void anEmailTagIsAddedAndRemovedAndABadAddressRefused() {
        IMonitorService monitors = controller.getMonitorService();
        Notification notification = new Notification();
        notification.setNotificationId("ops");
        notification.setType("email");
        notification.setTargetNode("ALL");
        Notification.EmailExpression emails = new Notification.EmailExpression();
        emails.setEmails(List.of("ann@example.org"));
        notification.setExpression(emails);
        monitors.saveNotification(notification);
        Component form = edit(new NotificationEditPanel(controller), row -> ((Notification) row).getNotificationId().equals("ops"));
        MultiStringTextField field = field(form, MultiStringTextField.class, "email");
        field.getField().setValue("not an address");
        click(field, "Add");
        assertTrue(field.getField().isInvalid());

        field.getField().setValue("bob@example.org");
        click(field, "Add");
        TagLayout ann = find(field, TagLayout.class).filter(tag -> tag.getValue().equals("ann@example.org")).findFirst()
                .orElseThrow();
        _get(ann, Button.class).click();
        click(form, "Save");
        Notification saved = monitors.getNotifications().stream().filter(n -> n.getNotificationId().equals("ops"))
                .findFirst().orElseThrow();
        assertEquals(List.of("bob@example.org"), ((Notification.EmailExpression) saved.getExpression()).getEmails());
    }

    static void save(Component dialog) {
        _get(dialog, Button.class, spec -> spec.withText("Save")).click();
    }

    /** Opens the panel as the Configure menu does, selects the row and clicks Edit; returns the form. */
    static Component edit(AbstractEditPanel<?> panel, Predicate<Object> which) {
        controller.initAndRefreshView((IView) panel, true);
        ConfigureEditPanelsTest.select(panel, which);
        click(panel, "Edit");
        return panel.getSelectedTab().getComponent();
    }
}
