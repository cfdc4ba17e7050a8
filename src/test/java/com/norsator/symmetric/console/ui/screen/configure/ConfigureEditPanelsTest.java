/*
 * Drives the Configure > Details edit panels through Karibu's mock Vaadin UI and checks each
 * result by reading the engine's services directly rather than the screen. One engine is started
 * for the whole class in a JUnit temp directory and shared by every test. The mock Vaadin session
 * is torn down after each test, so each test reopens its panel through open. select clears the
 * grid's selection and then selects the items matching a predicate; delete builds on select,
 * presses Delete and confirms the single ConfirmDialog that follows.
 */
package com.norsator.symmetric.console.ui.screen.configure;

import static com.norsator.symmetric.console.ui.screen.configure.GroupEditPanelTest.click;
import static com.norsator.symmetric.console.ui.screen.configure.GroupEditPanelTest.field;
import static com.norsator.symmetric.console.ui.screen.configure.GroupEditPanelTest.find;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.function.Predicate;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.web.SymmetricEngineHolder;

import com.github.mvysny.kaributesting.v10.LocatorJ;
import com.github.mvysny.kaributesting.v10.MockVaadin;
import com.github.mvysny.kaributesting.v10.pro.ConfirmDialogKt;
import com.norsator.symmetric.console.common.ConsoleConstants;
import com.norsator.symmetric.console.model.ConsoleUser;
import com.norsator.symmetric.console.service.IConsoleEventService;
import com.norsator.symmetric.console.service.IConsoleUserService;
import com.norsator.symmetric.console.ui.ConsoleTestWindow;
import com.norsator.symmetric.console.ui.common.AbstractEditPanel;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.confirmdialog.ConfirmDialog;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.select.Select;
import com.vaadin.flow.component.textfield.PasswordField;
import com.vaadin.flow.component.textfield.TextArea;
import com.vaadin.flow.component.textfield.TextField;

/** Configure > Details: rows are added, edited and deleted through each panel's form into the engine's services. */
class ConfigureEditPanelsTest {

    @TempDir
    static Path home;

    static SymmetricEngineHolder holder;

    static ISymmetricEngine engine;

    @BeforeAll
    static void startEngine() {
        // The engine name passed to properties must match the key used on the next line to look
        // the engine up.
        holder = ConsoleTestWindow.start(home, ConsoleTestWindow.properties("config-edit", home));
        engine = holder.getEngines().get("config-edit");
    }

    @AfterAll
    static void stopEngine() {
        ConsoleTestWindow.stop(holder);
    }

    @AfterEach
    void tearDownVaadin() {
        // Only the Vaadin mock is reset here; the engine and the rows the tests saved outlive each
        // test.
        MockVaadin.tearDown();
    }

    @Test
    void aChannelIsAddedEditedAndDeleted() {
        ChannelEditPanel panel = open(ChannelEditPanel.class, "Channels");
        click(panel, "New");
        Component form = panel.getSelectedTab().getComponent();
        field(form, TextField.class, "channelId").setValue("sale");
        field(form, TextField.class, "processingOrder").setValue("5");
        click(form, "Save");
        // The form's text "5" is read back as the int processing order 5 through the configuration
        // service.
        assertEquals(5, engine.getConfigurationService().getChannel("sale").getProcessingOrder());

        // Rows are matched on their toString text, so any channel whose text contains "sale" is
        // selected.
        select(panel, row -> row.toString().contains("sale"));
        click(panel, "Edit");
        form = panel.getSelectedTab().getComponent();
        field(form, TextField.class, "maxBatchSize").setValue("777");
        click(form, "Save");
        // The edit is confirmed by looking "sale" up in the channel map and expecting max batch
        // size 777.
        assertEquals(777, engine.getConfigurationService().getChannels(true).get("sale").getMaxBatchSize());

        delete(panel, row -> row.toString().contains("sale"));
        // After the confirmed delete the map no longer has a "sale" key.
        assertNull(engine.getConfigurationService().getChannels(true).get("sale"));
    }

    @Test
    @SuppressWarnings("unchecked")
    void aConsoleUserIsAddedAndDeleted() {
        // Fetched as an extension point so the assertions read the same user service the panel
        // saves through.
        IConsoleUserService users = engine.getExtensionService().getExtensionPoint(IConsoleUserService.class);
        ConsoleUserEditPanel panel = open(ConsoleUserEditPanel.class, "Users");
        click(panel, "New");
        Component form = panel.getSelectedTab().getComponent();
        field(form, TextField.class, "userId").setValue("bob");
        field(form, TextField.class, "firstName").setValue("Bob");
        field(form, TextField.class, "lastName").setValue("Smith");
        // Select is used raw here, which is why the method suppresses unchecked warnings.
        field(form, Select.class, "role").setValue("READ");
        // Every password field on the form gets the same value, so any password and confirmation
        // pair agree.
        find(form, PasswordField.class).forEach(p -> p.setValue("S3cret-pass-word"));
        click(form, "Save");
        assertEquals("bob", users.findConsoleUser("bob").getUserId());

        // Grid rows here are ConsoleUser objects, matched on user id.
        delete(panel, row -> "bob".equals(((ConsoleUser) row).getUserId()));
        assertNull(users.findConsoleUser("bob"));
    }

    @Test
    void theMailServerIsSavedAsSmtpParameters() {
        MailServerEditPanel panel = open(MailServerEditPanel.class, "Mail Server");
        // This field is found by its label, unlike the property-named fields of the other forms.
        LocatorJ._get(panel, TextField.class, spec -> spec.withLabel("Hostname")).setValue("mail.example.org");
        click(panel, "Save");
        // Parameters are reread first so the lookup below reflects what the panel saved.
        engine.getParameterService().rereadParameters();
        assertEquals("mail.example.org", engine.getParameterService().getString("smtp.host"));
    }

    @Test
    void aPastedLicenseKeyIsRefused() {
        LicenseKeyEditPanel panel = open(LicenseKeyEditPanel.class, "License Key");
        click(panel, "Install License...");
        // The paste dialog is looked up across the whole UI rather than under the panel.
        LocatorJ._get(TextArea.class, spec -> spec.withLabel("Paste the license key here:")).setValue("not-a-key");
        LocatorJ._get(com.vaadin.flow.component.button.Button.class, spec -> spec.withText("Save")).click();
        // Both checks must hold: no license parameter is stored, and no install event is recorded.
        assertNull(engine.getParameterService().getString(ConsoleConstants.PARAM_CONSOLE_LICENSE_KEY));
        assertTrue(engine.getExtensionService().getExtensionPoint(IConsoleEventService.class).getEvents(new ArrayList<>())
                .stream().noneMatch(e -> "Install License key".equals(e.getEventCode())));
    }

    /**
     * Delegates to the shared menu helper with this class's holder.
     */
    static <T extends Component> T open(Class<T> panel, String entry) {
        return ConfigDetailsMenuTest.open(holder, panel, entry);
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    static void select(Component panel, Predicate<Object> which) {
        // Only the first grid inside the panel is used; orElseThrow fails the test if the panel
        // has none.
        Grid grid = find(panel, Grid.class).findFirst().orElseThrow();
        // Clearing first keeps rows picked earlier from staying selected.
        grid.deselectAll();
        grid.getGenericDataView().getItems().filter(which).forEach(grid::select);
    }

    static void delete(AbstractEditPanel<?> panel, Predicate<Object> which) {
        select(panel, which);
        click(panel, "Delete");
        // _get fails unless exactly one ConfirmDialog is present, so the delete must have opened
        // one.
        ConfirmDialogKt._fireConfirm(LocatorJ._get(ConfirmDialog.class));
    }
}
