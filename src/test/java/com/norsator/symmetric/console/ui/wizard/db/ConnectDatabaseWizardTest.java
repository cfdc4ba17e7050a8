/*
 * Tests ConnectDatabaseWizard against one engine, cdw, started once for the whole class in a
 * static temp home. Setup gives it a corp-to-store link and registration open for store 001.
 * Static helpers chain the wizard forward and are reused by later tests: databaseScreen opens it
 * through MainWindow.displayConnectDatabase and fills in an H2 database, newServerInstall goes on
 * to the profile choice, and licenceKey goes on to the key screen. Because the engine is shared,
 * tearDownVaadin undoes what each test leaves behind. Results that Finish produces later are
 * awaited by waitFor, which polls while draining Karibu's UI queue.
 */
package com.norsator.symmetric.console.ui.wizard.db;

import static com.github.mvysny.kaributesting.v10.LocatorJ._click;
import static com.github.mvysny.kaributesting.v10.LocatorJ._find;
import static com.github.mvysny.kaributesting.v10.LocatorJ._get;
import static com.github.mvysny.kaributesting.v10.LocatorJ._setValue;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.model.Node;
import org.norsator.symmetric.model.NodeGroupLink;
import org.norsator.symmetric.model.NodeGroupLinkAction;
import org.norsator.symmetric.model.NodeSecurity;
import org.norsator.symmetric.web.SymmetricEngineHolder;

import com.github.mvysny.kaributesting.v10.MockVaadin;
import com.github.mvysny.kaributesting.v10.UploadKt;
import com.github.mvysny.kaributesting.v10.pro.ConfirmDialogKt;
import com.norsator.symmetric.console.service.IConsoleEventService;
import com.norsator.symmetric.console.ui.ConsoleTestWindow;
import com.norsator.symmetric.console.ui.MainWindow;
import com.norsator.symmetric.console.ui.common.DatabaseSetupUtils;
import com.norsator.symmetric.console.ui.common.Slider;
import com.norsator.symmetric.console.ui.screen.ManageScreen;
import com.norsator.symmetric.console.ui.screen.manage.NodesPanel;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.combobox.ComboBox;
import com.vaadin.flow.component.confirmdialog.ConfirmDialog;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.notification.Notification;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.radiobutton.RadioButtonGroup;
import com.vaadin.flow.component.select.Select;
import com.vaadin.flow.component.textfield.PasswordField;
import com.vaadin.flow.component.textfield.TextArea;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.server.VaadinSession;
import com.vaadin.flow.server.VaadinSessionState;

/**
 * The Connect Database wizard as MainWindow opens it for the console's administrator on a registration server (corp,
 * linked to "store"): a remote node's directions and registration, a database and its permissions, a new server
 * install's profile, licence key, admin user and install, a node that fails to start; and, at a start with no engine,
 * importing a configuration.
 */
class ConnectDatabaseWizardTest {

    @TempDir
    static Path home;

    static SymmetricEngineHolder holder;

    static ISymmetricEngine engine;

    /**
     * Set by databaseScreen and used later by the test that builds ChooseAdminUserScreen by hand.
     */
    static MainWindow window;

    @BeforeAll
    static void startEngine() {
        holder = ConsoleTestWindow.start(home, ConsoleTestWindow.properties("cdw", home));
        engine = holder.getEngines().get("cdw");
        // store is the group the remote-node test later opens registration in, for node 005.
        engine.getConfigurationService().saveNodeGroupLink(new NodeGroupLink("corp", "store", NodeGroupLinkAction.W));
        engine.getRegistrationService().openRegistration("store", "001");
    }

    @AfterAll
    static void stopEngine() {
        ConsoleTestWindow.stop(holder);
    }

    @AfterEach
    void tearDownVaadin() {
        MockVaadin.tearDown();
        // This is a static MainWindow flag that outlives the mocked UI, so it is reset before the
        // next test.
        MainWindow.setShowConfigCanvasOnly(false);
        // Installs add engines such as corp-003 and failures such as store-009 to the shared
        // holder. Removing every engine except cdw and clearing the failures keeps later
        // containsKey checks from seeing them. toList copies first because uninstallEngine changes
        // the map being streamed.
        holder.getEngines().values().stream().filter(e -> e != engine).toList().forEach(holder::uninstallEngine);
        holder.getEnginesFailed().clear();
    }

    @Test
    void aRemoteNodeGetsDirectionsAndItsRegistrationOpenedForTheNextMinutes() {
        ConsoleTestWindow.openTabs(holder);
        ConsoleTestWindow.menu(ConsoleTestWindow.tab(ManageScreen.class, "Manage"), "Nodes");
        _click(_get(_get(NodesPanel.class), Button.class, spec -> spec.withText("Add...")));
        ConnectDatabaseWizard wizard = _get(ConnectDatabaseWizard.class);

        _click(_get(wizard, Button.class, spec -> spec.withText("Remote Node")));
        assertInstanceOf(RemoteClientDirectionsScreen.class, wizard.getCurrentScreen());
        // The directions screen shows a registration URL built from this engine's sync URL and
        // name; the copy button must put that same text on the clipboard.
        assertEquals("http://localhost:31415/sync/cdw", _get(wizard, TextField.class).getValue());
        _click(_get(wizard, Button.class, spec -> spec.withIcon(VaadinIcon.COPY)));
        assertTrue(ConsoleTestWindow.copied("http://localhost:31415/sync/cdw"));

        _click(wizard.nextButton);
        assertInstanceOf(OpenRegistrationScreen.class, wizard.getCurrentScreen());
        // The first text field takes the new node's external id; 005 differs from the 001 opened
        // in setup.
        _setValue(_find(wizard, TextField.class).get(0), "005");
        _click(wizard.nextButton);
        assertInstanceOf(ScheduleRegistrationScreen.class, wizard.getCurrentScreen());
        _click(wizard.finishButton);

        assertTrue(engine.getRegistrationService().isRegistrationOpen("store", "005"));
        Node node = engine.getNodeService().findNodeByExternalId("store", "005");
        NodeSecurity security = engine.getNodeService().findNodeSecurity(node.getNodeId());
        // Counts whole minutes left, rounded down: a ten-minute window read a few milliseconds
        // after Finish, say 599,990 ms, gives 9. That is why both 9 and 10 pass.
        long minutes = (security.getRegistrationNotAfter().getTime() - System.currentTimeMillis()) / 60000;
        assertTrue(minutes >= 9 && minutes <= 10, "open for the next 10 minutes: " + minutes);
        // Only this node's registration is opened; the global auto.registration parameter stays
        // off.
        assertFalse(engine.getParameterService().is("auto.registration"));
        assertFalse(wizard.isOpened());
    }

    @Test
    void aReachableDatabaseIsRecordedAndItsTableAndTriggerPermissionsChecked() {
        String url = h2Url();
        ConnectDatabaseWizard wizard = databaseScreen(SetupDatabaseScreen.MODE_TRIGGER_CAPTURE, url);
        // Next connects with the entered settings; on success the context holds the connection
        // properties and the wizard moves to CheckPermissionsScreen.
        _click(wizard.nextButton);

        assertEquals(url, wizard.wizardContext.getProperty("db.url"));
        assertEquals("org.h2.Driver", wizard.wizardContext.getProperty("db.driver"));
        assertEquals("sa", wizard.wizardContext.getProperty("db.user"));
        assertEquals(DatabaseSetupUtils.H2, wizard.wizardContext.getDatabaseType());
        assertInstanceOf(CheckPermissionsScreen.class, wizard.getCurrentScreen());
        // In each permission row, the first Span is the permission name and the second its status;
        // layouts with fewer than two spans are not permission rows and are skipped.
        Map<String, String> statuses = new HashMap<>();
        for (HorizontalLayout row : _find(wizard, HorizontalLayout.class)) {
            List<Span> spans = _find(row, Span.class);
            if (spans.size() > 1) {
                statuses.put(spans.get(0).getText(), spans.get(1).getText());
            }
        }
        // The whole map is printed if the first check fails, to show every status that was found.
        assertEquals("Yes", statuses.get("Create Table"), statuses.toString());
        assertEquals("Yes", statuses.get("Drop Table"));
        assertEquals("Yes", statuses.get("Create Trigger"));
    }

    @Test
    void aUrlThatIsNotJdbcKeepsTheWizardOnTheDatabase() {
        // The URL lacks the jdbc: prefix, so Next must stay on the database screen, show a
        // notification and store nothing in the context.
        ConnectDatabaseWizard wizard = databaseScreen(SetupDatabaseScreen.MODE_TRIGGER_CAPTURE, "h2:mem:setup");
        _click(wizard.nextButton);

        assertInstanceOf(SetupDatabaseScreen.class, wizard.getCurrentScreen());
        assertTrue(_get(Notification.class).getElement().getTextRecursively().contains("A JDBC URL should always start with: jdbc:"));
        assertNull(wizard.wizardContext.getProperty("db.url"));
    }

    @Test
    void loadOnlyKeepsTheUsersDatabaseAsTargetAndGivesTheNodeItsOwnH2() {
        String url = h2Url();
        ConnectDatabaseWizard wizard = databaseScreen(SetupDatabaseScreen.MODE_LOAD_ONLY, url);
        // lastButton skips the remaining screens. In load-only mode the user's URL is kept as the
        // target, and the node's own db.url is an H2 file database named load-only- with an empty
        // user.
        _click(wizard.lastButton);

        WizardContext context = wizard.wizardContext;
        assertEquals(url, context.getProperty("target.db.url"));
        assertEquals("sa", context.getProperty("target.db.user"));
        assertTrue(context.getProperty("db.url").startsWith("jdbc:h2:file:load-only-"), context.getProperty("db.url"));
        assertEquals("", context.getProperty("db.user"));
        assertTrue(context.isWriteOnly());
        assertFalse(context.isLogCapture());
    }

    @Test
    void aNewServerInstallIsOfferedTheConfigurationProfilesFirstOneSelected() {
        ChooseProfileScreen screen = (ChooseProfileScreen) newServerInstall().getCurrentScreen();

        // One profile is expected per symmetric-config-*.properties resource, six in all, each
        // named, with the first one preselected.
        List<ChooseProfileScreen.Profile> profiles = screen.profileSelect.getListDataView().getItems().toList();
        assertEquals(6, profiles.size(), "one per symmetric-config-*.properties: " + profiles);
        profiles.forEach(profile -> assertNotNull(profile.getProfileName(), "named: " + profile));
        assertEquals(profiles.get(0), screen.profileSelect.getValue());
    }

    @Test
    void aPastedLicenceKeyIsRefusedAndTheWizardStaysOnTheKey() {
        ConnectDatabaseWizard wizard = licenceKey("002");

        _click(_get(wizard, Button.class, spec -> spec.withText("Paste License Key Text")));
        // The text is not a licence key, so Save must leave no key text in the context, keep the
        // wizard on the key screen and keep Next disabled.
        _setValue(_get(TextArea.class), "not a licence key");
        _click(_get(Button.class, spec -> spec.withText("Save")));

        assertInstanceOf(LicenseKeyScreen.class, wizard.getCurrentScreen());
        assertNull(wizard.wizardContext.getLicenseKeyText());
        assertFalse(wizard.nextButton.isEnabled());
    }

    @Test
    void theInstallStartsTheNodeAndSavesTheAdminUserAndPasswordPolicyOfTheChosenComplexityOnTheParent() throws Exception {
        ConnectDatabaseWizard wizard = licenceKey("003");
        // Behind the licence key, which no key can pass here: the screen a valid key leads to.
        ChooseAdminUserScreen screen = new ChooseAdminUserScreen(wizard, window, wizard.wizardContext);
        // nextScreen pushes the hand-built screen directly, as if a valid key had led the wizard
        // there.
        wizard.nextScreen(screen);
        // Slider value 2 chooses the complexity whose policy is checked below. It sets minimum
        // length 12, three previous passwords barred, symbols, letters with digits and mixed case
        // required, and common words allowed.
        _get(screen, Slider.class).setValue(2);
        _setValue(_get(screen, TextField.class, spec -> spec.withLabel("User Id")), "boss");
        // The 14-character password has upper and lower case, digits and symbols, meeting that
        // policy so that Next reaches SummaryScreen.
        _setValue(_get(screen, PasswordField.class, spec -> spec.withLabel("Password")), "Quartz-Lamp-42");
        _setValue(_get(screen, PasswordField.class, spec -> spec.withLabel("Confirm Password")), "Quartz-Lamp-42");
        _click(wizard.nextButton);
        assertInstanceOf(SummaryScreen.class, wizard.getCurrentScreen());
        _click(wizard.finishButton);
        // Finish's results arrive later, so the test waits for the password-policy event logged
        // for the new engine corp-003 before checking anything.
        waitFor(() -> events().contains("Console Password Requirements Changed corp-003 admin"));

        // The new engine is keyed by its group and external id, corp-003, and its identity carries
        // external id 003.
        assertEquals("003", holder.getEngines().get("corp-003").getNodeService().findIdentity().getExternalId());
        // The policy is saved on the parent engine, cdw, whose parameters are reread first so the
        // checks below see the new values.
        engine.getParameterService().rereadParameters();
        assertEquals(12, engine.getParameterService().getInt("console.password.min.length"));
        assertEquals(3, engine.getParameterService().getInt("console.password.prohibit.previous"));
        assertTrue(engine.getParameterService().is("console.password.require.symbol"));
        assertTrue(engine.getParameterService().is("console.password.require.alphanum"));
        assertTrue(engine.getParameterService().is("console.password.require.mixed.case"));
        assertFalse(engine.getParameterService().is("console.password.prohibit.common.words"));
        assertEquals("ADMIN", window.getConsoleUserService().findConsoleUser("boss").getRole());
        assertTrue(events().contains("Add Node corp-003 admin"), events().toString());
    }

    @Test
    void aNodeThatCannotStartFailsTheInstall() throws Exception {
        // This connection keeps the named in-memory database open. The wizard's IFEXISTS=TRUE URL
        // can connect only while the database exists, until the SHUTDOWN below.
        Connection database = DriverManager.getConnection("jdbc:h2:mem:cdw-gone;DB_CLOSE_DELAY=-1", "sa", "");
        ConnectDatabaseWizard wizard = databaseScreen(SetupDatabaseScreen.MODE_TRIGGER_CAPTURE, "jdbc:h2:mem:cdw-gone;IFEXISTS=TRUE");
        // Three Nexts take the wizard on until it asks for confirmation about the registration
        // server.
        _click(wizard.nextButton);
        _click(wizard.nextButton);
        _click(wizard.nextButton);
        // The registration server, this console's engine, serves no HTTP here: the user goes on.
        ConfirmDialogKt._fireConfirm(_get(ConfirmDialog.class));
        // Group store and node name 009 give the engine name store-009 that is checked below.
        _setValue(_get(wizard, TextField.class, spec -> spec.withLabel("Enter A New Node Group")), "store");
        _click(wizard.nextButton);
        _setValue(_get(wizard, TextField.class, spec -> spec.withLabel("Name")), "009");
        _click(wizard.nextButton);
        _click(wizard.nextButton);
        assertInstanceOf(SummaryScreen.class, wizard.getCurrentScreen());
        database.createStatement().execute("SHUTDOWN"); // the database is gone by the time of the install
        _click(wizard.finishButton);

        // The failed start is recorded under store-009 in the failed-engine map, with no running
        // engine and no Add Node event.
        waitFor(() -> holder.getEnginesFailed().containsKey("store-009"));
        assertFalse(holder.getEngines().containsKey("store-009"));
        assertFalse(events().contains("Add Node store-009 admin"));
    }

    @Test
    void anImportedSqlConfigurationIsLeftForTheNextStartAndLogsOut() throws Exception {
        // A holder with no engines makes the console open the wizard at once, offering Setup New
        // Replication.
        ConsoleTestWindow.open(new SymmetricEngineHolder());
        ConnectDatabaseWizard wizard = _get(ConnectDatabaseWizard.class);
        _click(_get(wizard, Button.class, spec -> spec.withText("Setup New Replication")));
        assertInstanceOf(ImportConfigScreen.class, wizard.getCurrentScreen());
        _get(wizard, RadioButtonGroup.class).setValue("Import configuration from file");
        String sql = "insert into sym_node_group (node_group_id, description) values ('region', 'Region');";
        // The session is captured before the upload because the import ends in a logout that
        // closes it.
        VaadinSession session = VaadinSession.getCurrent();
        UploadKt._upload(wizard.upload, "config.sql", sql.getBytes(StandardCharsets.UTF_8));
        // Drains the UI queue every 50 ms, for up to 200 rounds (about ten seconds), until the
        // session is no longer OPEN.
        for (int i = 0; i < 200 && session.getState() == VaadinSessionState.OPEN; i++) {
            Thread.sleep(50);
            try {
                MockVaadin.runUIQueue();
            } catch (Exception e) {
                // Karibu ends a closed session at once, where the browser's request ends first: the progress
                // dialog, closed after the logout, finds no UI.
            }
        }
        assertEquals(VaadinSessionState.CLOSED, session.getState());

        assertFalse(wizard.isOpened());
        Properties imported = new Properties();
        // The import leaves engines/import.tmp under home naming the uploaded file, and puts the
        // SQL itself in import.sql in the system temp directory. That file is deleted so later
        // runs start without it.
        Path importTmp = home.resolve("engines/import.tmp");
        imported.load(Files.newBufferedReader(importTmp));
        assertEquals("config.sql", imported.getProperty(ImportConfigScreen.IMPORTED_FILE_NAME));
        Path importSql = Path.of(System.getProperty("java.io.tmpdir"), "import.sql");
        assertEquals(sql, Files.readString(importSql));
        Files.delete(importSql);
    }

    /** The wizard as MainWindow's displayConnectDatabase opens it, on its database screen with an H2 database entered. */
    static ConnectDatabaseWizard databaseScreen(String mode, String url) {
        // Opens the wizard and stores window in the static field; displayConnectDatabase(true) is
        // what opens the wizard.
        window = ConsoleTestWindow.openTabs(holder);
        window.displayConnectDatabase(true);
        ConsoleTestWindow.answerUrlRequests("http://localhost:8088/app");
        ConnectDatabaseWizard wizard = _get(ConnectDatabaseWizard.class);
        // The first Next moves from the opening screen to SetupDatabaseScreen. There the database
        // type, mode, URL and user sa are filled in, with no password, as the H2 databases here
        // are opened.
        _click(wizard.nextButton);
        assertInstanceOf(SetupDatabaseScreen.class, wizard.getCurrentScreen());
        _get(wizard, Select.class, spec -> spec.withLabel("Database")).setValue(DatabaseSetupUtils.H2);
        _get(wizard, Select.class, spec -> spec.withLabel("Mode")).setValue(mode);
        _setValue(_get(wizard, TextField.class, spec -> spec.withLabel("Url")), url);
        _setValue(_get(wizard, TextField.class, spec -> spec.withLabel("User Id")), "sa");
        return wizard;
    }

    /** On from a reachable database as a new server install (the registration URL left blank), to the profiles. */
    static ConnectDatabaseWizard newServerInstall() {
        ConnectDatabaseWizard wizard = databaseScreen(SetupDatabaseScreen.MODE_TRIGGER_CAPTURE, h2Url());
        // Two Nexts connect and pass the permission check; Edit then exposes the registration URL
        // box, which is cleared.
        _click(wizard.nextButton);
        _click(wizard.nextButton);
        _click(_get(wizard, Button.class, spec -> spec.withText("Edit")));
        _get(wizard, ComboBox.class).clear();
        _click(wizard.nextButton);
        return wizard;
    }

    /** On from the profiles with the first one and its first group (corp), named externalId, to the licence key. */
    static ConnectDatabaseWizard licenceKey(String externalId) {
        ConnectDatabaseWizard wizard = newServerInstall();
        // The profile and group screens are accepted as they are; externalId goes into Name, and
        // one more Next must reach LicenseKeyScreen.
        _click(wizard.nextButton);
        _click(wizard.nextButton);
        _setValue(_get(wizard, TextField.class, spec -> spec.withLabel("Name")), externalId);
        _click(wizard.nextButton);
        _click(wizard.nextButton);
        assertInstanceOf(LicenseKeyScreen.class, wizard.getCurrentScreen());
        return wizard;
    }

    static String h2Url() {
        // nanoTime gives each call a new database name. DB_CLOSE_DELAY=-1 keeps the in-memory
        // database after its last connection closes, so the wizard's later connections find the
        // same data.
        return "jdbc:h2:mem:cdw-" + System.nanoTime() + ";DB_CLOSE_DELAY=-1";
    }

    static List<String> events() {
        // Flattens each event to code, node and user, so tests can match a whole line such as Add
        // Node corp-003 admin.
        return engine.getExtensionService().getExtensionPoint(IConsoleEventService.class).getEvents(null).stream()
                .map(e -> e.getEventCode() + " " + e.getEventNode() + " " + e.getUserId()).toList();
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 200 times at 50 ms intervals, about ten seconds. Each round runs the UI work
        // queued through UI.access so its effects become visible. The final assertTrue fails the
        // test if the condition never held.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            MockVaadin.runUIQueue();
        }
        assertTrue(condition.getAsBoolean());
    }
}
