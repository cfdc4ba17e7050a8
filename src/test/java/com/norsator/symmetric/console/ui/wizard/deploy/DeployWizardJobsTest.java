/*
 * Tests the deploy wizard that the Configure canvas opens, on one engine shared by the whole
 * class. Each test sets up canvas state, clicks Deploy, and then either drives the wizard or
 * pushes a screen into it directly. It then checks the engine, the files under the temp home, or
 * the wizard context. The engine, its holder, the home directory and the last opened MainWindow
 * are static: they are started once and stopped once, while the mock Vaadin UI is torn down after
 * every test. DeployWizardTest reuses the static helpers, which must run in order: openCanvas
 * before selectOnLink or openWizard, then next or finish.
 */
package com.norsator.symmetric.console.ui.wizard.deploy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.model.NodeGroup;
import org.norsator.symmetric.model.NodeGroupLink;
import org.norsator.symmetric.model.NodeGroupLinkAction;
import org.norsator.symmetric.web.SymmetricEngineHolder;

import com.github.mvysny.kaributesting.v10.GridKt;
import com.github.mvysny.kaributesting.v10.LocatorJ;
import com.github.mvysny.kaributesting.v10.MockVaadin;
import com.norsator.symmetric.console.service.IConsoleUserService;
import com.norsator.symmetric.console.ui.ConsoleTestWindow;
import com.norsator.symmetric.console.ui.MainWindow;
import com.norsator.symmetric.console.ui.canvas.ConfigCanvas;
import com.norsator.symmetric.console.ui.canvas.ConfigCanvasEndpoint;
import com.norsator.symmetric.console.ui.canvas.ConfigCanvasTable;
import com.norsator.symmetric.console.ui.canvas.SelectTablesScreen;
import com.norsator.symmetric.console.ui.common.DatabaseSetupUtils;
import com.norsator.symmetric.console.ui.screen.ConfigScreen;
import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.ComponentUtil;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.grid.GridSortOrder;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.textfield.PasswordField;
import com.vaadin.flow.component.textfield.TextArea;
import com.vaadin.flow.component.textfield.TextField;

/**
 * The deploy wizard's jobs on a new endpoint added to the Configure canvas: its endpoint check,
 * advanced settings, an existing installation, the licence and admin user steps, and its deployment.
 */
class DeployWizardJobsTest {

    /**
     * Temp directory created once for the class; deployed engines' properties files are looked for
     * under its engines folder, and stopEngine deletes it.
     */
    static Path home;

    /**
     * Holds every engine started on home, looked up by name; this also finds engines that a
     * deployment adds.
     */
    static SymmetricEngineHolder holder;

    /**
     * The source engine "deploy-jobs"; startEngine gives it the item table, the store group and
     * the corp-to-store link.
     */
    static ISymmetricEngine engine;

    /**
     * Set by each openCanvas call, so tests that build a wizard screen themselves must open the
     * canvas first to pass the current window.
     */
    static MainWindow window;

    /**
     * Runs once, so tables, groups and engines created by one test stay in place for the tests
     * after it.
     */
    @BeforeAll
    static void startEngine() throws Exception {
        home = Files.createTempDirectory("deploy-jobs");
        holder = ConsoleTestWindow.start(home, ConsoleTestWindow.properties("deploy-jobs", home));
        engine = holder.getEngines().get("deploy-jobs");
        // The canvas lists this table as ITEM, because H2 upper-cases unquoted names, and
        // selectOnLink matches names exactly.
        engine.getSqlTemplate().update("create table item (id int primary key, name varchar(20))");
        engine.getConfigurationService().saveNodeGroup(new NodeGroup("store"));
        // Gives the canvas one link, from corp to store, whose label selectOnLink clicks.
        engine.getConfigurationService().saveNodeGroupLink(new NodeGroupLink("corp", "store", NodeGroupLinkAction.W));
    }

    @AfterAll
    static void stopEngine() {
        // Engines are stopped before the directory they write to is deleted; deleteQuietly does
        // not throw if some file cannot be removed.
        ConsoleTestWindow.stop(holder);
        FileUtils.deleteQuietly(home.toFile());
    }

    @AfterEach
    void tearDownVaadin() {
        // Each test opens a new mock UI through openCanvas, so global lookups such as
        // LocatorJ._get(DeployWizard.class) must not find the previous test's components.
        MockVaadin.tearDown();
    }

    @Test
    void deploysANewH2EndpointWithItsRegistrationOpenedOnTheSource() throws Exception {
        ConfigCanvas canvas = openCanvas(holder);
        // DB_CLOSE_DELAY=-1 keeps the in-memory H2 database alive after its last connection
        // closes, so the deployed engine finds the same database.
        ConfigCanvasEndpoint added = addH2Endpoint(canvas, "jdbc:h2:mem:deploy-jobs-new;DB_CLOSE_DELAY=-1");
        DeployWizard wizard = openWizard(canvas);
        assertInstanceOf(EndpointScreen.class, LocatorJ._get(wizard, EndpointScreen.class));
        // The context keeps one DeployWizardEndpoint per canvas endpoint, keyed by the canvas
        // endpoint's id; it is fetched before finish, so the engine name and external id can be
        // read after the deployment.
        DeployWizardEndpoint endpoint = wizard.getContext().getEndpointByGroupId(added.getId());
        finish(wizard);

        String name = endpoint.getEngineName();
        // A deployed engine gets a properties file named after its engine name under home/engines,
        // it is registered on the source for its group and external id, and its Pull job is
        // running.
        assertTrue(Files.exists(home.resolve("engines/" + name + ".properties")));
        assertTrue(engine.getRegistrationService().isRegistrationOpen(added.getId(), endpoint.getExternalId()));
        assertTrue(holder.getEngines().get(name).getJobManager().getJob("Pull").isStarted());
    }

    @Test
    void theAdvancedSettingsOfAnEndpointReachTheContextWhenMovingOn() throws Exception {
        ConfigCanvas canvas = openCanvas(holder);
        // addH2Endpoint only fills in the custom URL and the user; the type is switched to MONGO
        // afterwards, so the wizard treats the endpoint as that type.
        ConfigCanvasEndpoint added = addH2Endpoint(canvas, "mongodb://localhost:27017");
        added.setType(DatabaseSetupUtils.MONGO);
        selectOnLink(canvas, "ITEM");
        DeployWizard wizard = openWizard(canvas);
        DeployWizardEndpoint endpoint = wizard.getContext().getEndpointByGroupId(added.getId());
        // The first Next leaves EndpointScreen once its checks enable the button, and for this
        // endpoint type the advanced screen comes next.
        next(wizard);
        assertInstanceOf(AdvancedEndpointScreen.class, LocatorJ._get(wizard, AdvancedEndpointScreen.class));

        LocatorJ._setValue(LocatorJ._get(wizard, TextField.class, spec -> spec.withLabel("Default Database")), "orders");
        // The typed value reaches the endpoint's advanced properties under
        // mongodb.default.database only on moving past the screen, so the assertion follows this
        // second Next.
        next(wizard);

        assertEquals("orders", endpoint.getAdvancedProperties().getProperty("mongodb.default.database"));
    }

    /* The wizard looks for an installation in non-H2 databases only, so the H2 endpoint's is found as it does. */
    @Test
    void anEndpointOnADatabaseHoldingAnInstallationIsOfferedForOverwrite() {
        ConfigCanvas canvas = openCanvas(holder);
        ConfigCanvasEndpoint added = addH2Endpoint(canvas, "jdbc:h2:mem:deploy-jobs;DB_CLOSE_DELAY=-1");
        DeployWizard wizard = openWizard(canvas);
        DeployWizardEndpoint endpoint = wizard.getContext().getEndpointByGroupId(added.getId());
        // The check for an existing node is run by hand on the endpoint's engine properties, and
        // its result is stored on the endpoint before SymmetricDetectedScreen is built.
        endpoint.setExistingNode(DatabaseSetupUtils.checkForNodeInDatabase(endpoint.getEngineProperties(window)));
        wizard.nextScreen(new SymmetricDetectedScreen(wizard, window, endpoint));

        String text = wizard.getElement().getTextRecursively();
        // The screen asks whether to overwrite, shows corp (the group found in that database), and
        // leaves its primary button enabled.
        assertTrue(text.contains("Overwrite Existing Installation?"), text);
        assertTrue(text.contains("corp"), text);
        assertTrue(LocatorJ._get(wizard, Button.class, spec -> spec.withThemes("primary")).isEnabled());
    }

    /* The licence key and admin user screens come on a first deployment only (the canvas-only console of a server with
     * no engine yet), so they are shown here in the wizard a console with an engine opens. */
    @Test
    void aPastedLicenceKeyThatFailsTheCheckKeepsTheWizardOnItsScreen() {
        ConfigCanvas canvas = openCanvas(holder);
        selectOnLink(canvas, "ITEM");
        DeployWizard wizard = openWizard(canvas);
        LicenseKeyScreen screen = new LicenseKeyScreen(wizard, window);
        wizard.nextScreen(screen);

        // The pasted text area and the Save button are searched for in the whole UI, not under the
        // screen.
        LocatorJ._click(LocatorJ._get(screen, Button.class, spec -> spec.withText("Paste License Key Text")));
        LocatorJ._setValue(LocatorJ._get(TextArea.class), "not a licence key");
        LocatorJ._click(LocatorJ._get(Button.class, spec -> spec.withText("Save")));

        // Rejected text is not stored in the context, Next stays disabled, and the same screen
        // instance is still inside the wizard.
        assertNull(wizard.getContext().getLicenseKeyText());
        assertFalse(LocatorJ._get(wizard, Button.class, spec -> spec.withThemes("primary")).isEnabled());
        assertTrue(LocatorJ._find(wizard, LicenseKeyScreen.class).contains(screen));
    }

    @Test
    void theAdminUserChosenIsSavedByTheDeployment() throws Exception {
        ConfigCanvas canvas = openCanvas(holder);
        // The canvas endpoint's id is set to office after it is added, and the wizard picks that
        // id up when it opens.
        addH2Endpoint(canvas, "jdbc:h2:mem:deploy-jobs-office;DB_CLOSE_DELAY=-1").setId("office");
        DeployWizard wizard = openWizard(canvas);
        wizard.nextScreen(new AdminUserScreen(wizard, window));

        // User id, password and a matching confirmation are the values that finish must save.
        LocatorJ._setValue(LocatorJ._get(wizard, TextField.class, spec -> spec.withLabel("User Id")), "boss");
        LocatorJ._setValue(LocatorJ._get(wizard, PasswordField.class, spec -> spec.withLabel("Password")), "Quartz-Lamp-42-Vivid");
        LocatorJ._setValue(LocatorJ._get(wizard, PasswordField.class, spec -> spec.withLabel("Confirm Password")), "Quartz-Lamp-42-Vivid");
        finish(wizard);

        // The console user service on the source engine returns the new user, with the ADMIN role.
        assertEquals("ADMIN", engine.getExtensionService().getExtensionPoint(IConsoleUserService.class)
                .findConsoleUser("boss").getRole());
    }

    @Test
    void aTimeBasedEndpointGetsAColumnChosenForEachOfItsTables() {
        // Created on the shared engine, so STOCK stays in place for any test that runs afterwards.
        engine.getSqlTemplate().update("create table stock (id int primary key, changed timestamp)");
        ConfigCanvas canvas = openCanvas(holder);
        // The corp endpoint's capture type is switched before the table is selected, so the wizard
        // opens on the time-based step.
        canvas.getContext().getEndpointById("corp").setCaptureType("Time-based (read-only)");
        selectOnLink(canvas, "STOCK");
        DeployWizard wizard = openWizard(canvas);

        assertInstanceOf(TimeBasedScreen.class, LocatorJ._get(wizard, TimeBasedScreen.class));
        // The context map, keyed by table, has already picked CHANGED, the only timestamp column
        // of STOCK; its keys are turned into names so they can be compared with a plain map.
        assertEquals(Map.of("STOCK", "CHANGED"), wizard.getContext().getTimeBasedMap().entrySet().stream()
                .collect(Collectors.toMap(e -> e.getKey().getName(), Map.Entry::getValue)));
    }

    @Test
    void theEndpointsSortByEachColumnWhileANewOneHasNoTypeYet() {
        ConfigCanvas canvas = openCanvas(holder);
        addH2Endpoint(canvas, "jdbc:h2:mem:deploy-jobs-typed;DB_CLOSE_DELAY=-1");
        // A second endpoint is added with no type, then the canvas is redrawn so the wizard lists
        // both.
        canvas.addEndpoint();
        canvas.redrawDiagram();
        DeployWizard wizard = openWizard(canvas);
        @SuppressWarnings("unchecked")
        Grid<DeployWizardEndpoint> grid = LocatorJ._get(LocatorJ._get(wizard, EndpointScreen.class), Grid.class);

        // Each column is sorted ascending in turn, and fetching rows 0 to 10 must still return the
        // two endpoints, so no column's sort breaks on the endpoint with no type; the header text
        // names the failing column.
        for (Grid.Column<DeployWizardEndpoint> column : grid.getColumns()) {
            grid.sort(GridSortOrder.asc(column).build());
            assertEquals(2, GridKt._fetch(grid, 0, 10).size(), column.getHeaderText());
        }
    }

    /** The Configure tab of a console logged in behind the licence gate: its canvas. */
    static ConfigCanvas openCanvas(SymmetricEngineHolder holder) {
        // Stored in the static window field for the tests that construct screens themselves.
        window = ConsoleTestWindow.openTabs(holder);
        return LocatorJ._get(ConsoleTestWindow.tab(ConfigScreen.class, "Configure"), ConfigCanvas.class);
    }

    /**
     * Opens the first link label's table picker, selects the table whose name matches exactly, and
     * presses the canvas's Next; orElseThrow fails the test if there is no link label or no such
     * table.
     */
    static void selectOnLink(ConfigCanvas canvas, String table) {
        Span linkLabel = LocatorJ._find(canvas, Span.class).stream()
                .filter(s -> s.getClassNames().contains("config-canvas-link")).findFirst().orElseThrow();
        ComponentUtil.fireEvent(linkLabel, new ClickEvent<>(linkLabel));
        @SuppressWarnings("unchecked")
        Grid<ConfigCanvasTable> grid = LocatorJ._get(LocatorJ._get(canvas, SelectTablesScreen.class), Grid.class);
        grid.select(grid.getGenericDataView().getItems().filter(t -> t.getName().equals(table)).findFirst().orElseThrow());
        ComponentUtil.fireEvent(canvas.getNextButton(), new ClickEvent<>(canvas.getNextButton()));
    }

    /**
     * Clicks the canvas's Deploy button; _get fails unless exactly one DeployWizard is present in
     * the UI.
     */
    static DeployWizard openWizard(ConfigCanvas canvas) {
        LocatorJ._click(LocatorJ._get(canvas, Button.class, spec -> spec.withText("Deploy")));
        return LocatorJ._get(DeployWizard.class);
    }

    /** Clicks Next (or Finish) once the endpoints' background checks enable it. */
    static void next(DeployWizard wizard) throws InterruptedException {
        Button next = LocatorJ._get(wizard, Button.class, spec -> spec.withThemes("primary"));
        // Polls up to 100 times at 50 ms, about 5 seconds, and each roundtrip lets queued UI
        // updates run; after the wait it clicks whether or not the button was enabled.
        for (int i = 0; i < 100 && !next.isEnabled(); i++) {
            Thread.sleep(50);
            MockVaadin.clientRoundtrip();
        }
        LocatorJ._click(next);
    }

    /** Clicks Finish and waits for the deployment to end. */
    static void finish(DeployWizard wizard) throws InterruptedException {
        next(wizard);
        // Waits up to 200 times 100 ms, about 20 seconds, and stops as soon as isDeploying is
        // false; it asserts nothing itself, so an unfinished deployment only shows up in the
        // caller's checks.
        for (int i = 0; i < 200 && wizard.isDeploying(); i++) {
            Thread.sleep(100);
            MockVaadin.clientRoundtrip();
        }
    }

    /**
     * Sets the H2 type, flags the URL as custom so the given one is used, sets user sa, and
     * redraws so the new endpoint is on the canvas before Deploy; the advanced-settings test also
     * passes a non-H2 URL and changes the type afterwards.
     */
    static ConfigCanvasEndpoint addH2Endpoint(ConfigCanvas canvas, String url) {
        ConfigCanvasEndpoint endpoint = canvas.addEndpoint();
        endpoint.setType(DatabaseSetupUtils.H2);
        endpoint.setUsingCustomUrl(true);
        endpoint.setUrl(url);
        endpoint.setUserId("sa");
        canvas.redrawDiagram();
        return endpoint;
    }
}
