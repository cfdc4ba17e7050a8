package com.norsator.symmetric.console.ui.screen.configure;

import static com.norsator.symmetric.console.ui.screen.configure.GroupEditPanelTest.click;
import static com.norsator.symmetric.console.ui.screen.configure.GroupEditPanelTest.field;
import static com.norsator.symmetric.console.ui.screen.configure.GroupEditPanelTest.find;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Properties;
import java.util.function.Predicate;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.norsator.symmetric.ClientSymmetricEngine;
import org.norsator.symmetric.ISymmetricEngine;

import com.github.mvysny.kaributesting.v10.LocatorJ;
import com.github.mvysny.kaributesting.v10.MockVaadin;
import com.github.mvysny.kaributesting.v10.pro.ConfirmDialogKt;
import com.norsator.symmetric.console.common.ConsoleConstants;
import com.norsator.symmetric.console.model.ConsoleUser;
import com.norsator.symmetric.console.service.IConsoleEventService;
import com.norsator.symmetric.console.service.IConsoleUserService;
import com.norsator.symmetric.console.ui.common.AbstractEditPanel;
import com.norsator.symmetric.console.ui.common.IUIController;
import com.norsator.symmetric.console.ui.common.IView;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.confirmdialog.ConfirmDialog;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.select.Select;
import com.vaadin.flow.component.textfield.PasswordField;
import com.vaadin.flow.component.textfield.TextArea;
import com.vaadin.flow.component.textfield.TextField;

/** Configure > Details: rows are added, edited and deleted through each panel's form into the engine's services. */
class ConfigureEditPanelsTest {

    static ISymmetricEngine engine;

    static IUIController controller;

    @TempDir
    static java.nio.file.Path home;

    @BeforeAll
    static void startEngine() {
        Properties properties = new Properties();
        properties.setProperty("engine.name", "config-edit");
        properties.setProperty("sym.home", home.toString());
        properties.setProperty("db.driver", "org.h2.Driver");
        properties.setProperty("db.url", "jdbc:h2:mem:config-edit;DB_CLOSE_DELAY=-1");
        properties.setProperty("db.user", "sa");
        properties.setProperty("db.password", "");
        properties.setProperty("group.id", "corp");
        properties.setProperty("external.id", "000");
        properties.setProperty("sync.url", "http://localhost:31415/sync/config-edit");
        properties.setProperty("registration.url", "http://localhost:31415/sync/config-edit");
        for (String job : Arrays.asList("route", "push", "pull", "purge", "heartbeat", "monitor", "watchdog", "stat.flush")) {
            properties.setProperty("start." + job + ".job", "false");
        }
        engine = new ClientSymmetricEngine(properties, false);
        engine.start();
        controller = ConfigDetailsMenuTest.controller(engine);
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
    void aChannelIsAddedEditedAndDeleted() {
        ChannelEditPanel panel = open(new ChannelEditPanel(controller));
        click(panel, "New");
        Component form = panel.getSelectedTab().getComponent();
        field(form, TextField.class, "channelId").setValue("sale");
        field(form, TextField.class, "processingOrder").setValue("5");
        click(form, "Save");
        assertEquals(5, engine.getConfigurationService().getChannel("sale").getProcessingOrder());

        select(panel, row -> row.toString().contains("sale"));
        click(panel, "Edit");
        form = panel.getSelectedTab().getComponent();
        field(form, TextField.class, "maxBatchSize").setValue("777");
        click(form, "Save");
        assertEquals(777, engine.getConfigurationService().getChannels(true).get("sale").getMaxBatchSize());

        delete(panel, row -> row.toString().contains("sale"));
        assertNull(engine.getConfigurationService().getChannels(true).get("sale"));
    }

    @Test
    @SuppressWarnings("unchecked")
    void aConsoleUserIsAddedAndDeleted() {
        IConsoleUserService users = engine.getExtensionService().getExtensionPoint(IConsoleUserService.class);
        ConsoleUserEditPanel panel = open(new ConsoleUserEditPanel(controller));
        click(panel, "New");
        Component form = panel.getSelectedTab().getComponent();
        field(form, TextField.class, "userId").setValue("bob");
        field(form, TextField.class, "firstName").setValue("Bob");
        field(form, TextField.class, "lastName").setValue("Smith");
        field(form, Select.class, "role").setValue("READ");
        find(form, PasswordField.class).forEach(p -> p.setValue("S3cret-pass-word"));
        click(form, "Save");
        assertEquals("bob", users.findConsoleUser("bob").getUserId());

        delete(panel, row -> "bob".equals(((ConsoleUser) row).getUserId()));
        assertNull(users.findConsoleUser("bob"));
    }

    @Test
    void theMailServerIsSavedAsSmtpParameters() {
        MailServerEditPanel panel = open(new MailServerEditPanel(controller));
        LocatorJ._get(panel, TextField.class, spec -> spec.withLabel("Hostname")).setValue("mail.example.org");
        click(panel, "Save");
        engine.getParameterService().rereadParameters();
        assertEquals("mail.example.org", engine.getParameterService().getString("smtp.host"));
    }

    @Test
    void aPastedLicenseKeyIsRefused() {
        LicenseKeyEditPanel panel = open(new LicenseKeyEditPanel(controller));
        click(panel, "Install License...");
        LocatorJ._get(TextArea.class, spec -> spec.withLabel("Paste the license key here:")).setValue("not-a-key");
        LocatorJ._get(com.vaadin.flow.component.button.Button.class, spec -> spec.withText("Save")).click();
        assertNull(engine.getParameterService().getString(ConsoleConstants.PARAM_CONSOLE_LICENSE_KEY));
        assertTrue(engine.getExtensionService().getExtensionPoint(IConsoleEventService.class).getEvents(new ArrayList<>())
                .stream().noneMatch(e -> "Install License key".equals(e.getEventCode())));
    }

    static <T extends Component> T open(T panel) {
        controller.initAndRefreshView((IView) panel, true);
        return panel;
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    static void select(Component panel, Predicate<Object> which) {
        Grid grid = find(panel, Grid.class).findFirst().orElseThrow();
        grid.deselectAll();
        grid.getGenericDataView().getItems().filter(which).forEach(grid::select);
    }

    static void delete(AbstractEditPanel<?> panel, Predicate<Object> which) {
        select(panel, which);
        click(panel, "Delete");
        ConfirmDialogKt._fireConfirm(LocatorJ._get(ConfirmDialog.class));
    }
}
