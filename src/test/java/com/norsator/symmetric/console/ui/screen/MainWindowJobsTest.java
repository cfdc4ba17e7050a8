/*
 * Starts two H2 engines and an in-JVM GreenMail SMTP server, then drives console jobs from the
 * window the route serves: snapshots, ignoring an incoming batch, staging downloads and clearing,
 * insights, user settings, one-time-password login, forgotten-password mail and engine switching.
 * Engines, mail server, users and parameters are static and shared for the class, while every test
 * gets a fresh window and a torn-down mock UI afterwards. Tests that change a shared parameter set
 * it back in a finally block, and tests that need a clean user add their own user id. Outcomes are
 * read from the engine itself, from console events filtered by event code, and from the messages
 * the mail server received.
 */
package com.norsator.symmetric.console.ui.screen;

import static com.github.mvysny.kaributesting.v10.LocatorJ._click;
import static com.github.mvysny.kaributesting.v10.LocatorJ._find;
import static com.github.mvysny.kaributesting.v10.LocatorJ._get;
import static com.github.mvysny.kaributesting.v10.LocatorJ._setValue;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

import org.apache.commons.codec.binary.Base32;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.io.stage.IStagedResource;
import org.norsator.symmetric.model.AbstractBatch.Status;
import org.norsator.symmetric.model.IncomingBatch;
import org.norsator.symmetric.service.FilterCriterion;
import org.norsator.symmetric.service.FilterCriterion.FilterOption;
import org.norsator.symmetric.web.SymmetricEngineHolder;
import org.norsator.vaadin.ui.common.TabSheet;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

import com.eatthepath.otp.TimeBasedOneTimePasswordGenerator;
import com.github.mvysny.kaributesting.v10.ContextMenuKt;
import com.github.mvysny.kaributesting.v10.DownloadKt;
import com.github.mvysny.kaributesting.v10.GridKt;
import com.github.mvysny.kaributesting.v10.MockVaadin;
import com.github.mvysny.kaributesting.v10.pro.ConfirmDialogKt;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.client.j2se.BufferedImageLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.norsator.symmetric.console.model.ConsoleEvent;
import com.norsator.symmetric.console.model.ConsoleUser;
import com.norsator.symmetric.console.model.Monitor;
import com.norsator.symmetric.console.service.IConsoleEventService;
import com.norsator.symmetric.console.service.IConsoleUserAuthentication.AuthenticationStatus;
import com.norsator.symmetric.console.service.IConsoleUserService;
import com.norsator.symmetric.console.service.IMonitorService;
import com.norsator.symmetric.console.ui.ConsoleTestWindow;
import com.norsator.symmetric.console.ui.MainWindow;
import com.norsator.symmetric.console.ui.common.CircleIcon;
import com.norsator.symmetric.console.ui.screen.help.SupportPanel;
import com.norsator.symmetric.console.ui.screen.manage.TreeNode;
import com.norsator.symmetric.monitor.Recommendation;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.confirmdialog.ConfirmDialog;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.html.Anchor;
import com.vaadin.flow.component.html.Image;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.icon.Icon;
import com.vaadin.flow.component.menubar.MenuBar;
import com.vaadin.flow.component.select.Select;
import com.vaadin.flow.component.textfield.PasswordField;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.component.treegrid.TreeGrid;
import com.vaadin.flow.data.renderer.ComponentRenderer;

/**
 * Jobs whose code needs the real MainWindow as its controller, run in the window the route serves on two started H2
 * engines ("jobs-a" is shown after login, "jobs-b" is the other one of the node menu). No licence key is installed, so
 * a login ends on the licence panel; the tabs behind it are those MainWindow.initializeTabs builds after a valid key.
 * Mail goes to an in-JVM SMTP server.
 */
class MainWindowJobsTest {

    @TempDir
    static File dir;

    static SymmetricEngineHolder holder = new SymmetricEngineHolder();

    static ISymmetricEngine engine;

    static ISymmetricEngine other;

    static IConsoleUserService users;

    /**
     * dynamicPort lets the SMTP server take a free port, and start-up copies its actual port into
     * smtp.port.
     */
    static GreenMail mail = new GreenMail(ServerSetupTest.SMTP.dynamicPort());

    MainWindow window;

    @BeforeAll
    static void startEngines() {
        mail.start();
        System.setProperty("symmetric.engines.dir", new File(dir, "engines").getAbsolutePath());
        Properties properties = MainWindowStartTest.properties("jobs-a", "jdbc:h2:mem:jobs-a;DB_CLOSE_DELAY=-1", "000");
        properties.setProperty("sym.home", dir.getAbsolutePath());
        properties.setProperty("java.io.tmpdir", new File(dir, "tmp").getAbsolutePath());
        properties.setProperty("console.auth.fail.delay.ms", "0");
        // The insight test expects this form-key limit to become 12500 once an insight is
        // approved, so it starts higher here.
        properties.setProperty("transport.max.form.keys", "50000");
        properties.setProperty("smtp.host", "127.0.0.1");
        // Uses the SMTP port of the mail server started above.
        properties.setProperty("smtp.port", String.valueOf(mail.getSmtp().getPort()));
        properties.setProperty("smtp.from", "console@example.org");
        engine = holder.install(properties);
        // The second engine has its own in-memory database and external id 100, and it is the
        // engine the node menu switches to.
        other = holder.install(MainWindowStartTest.properties("jobs-b", "jdbc:h2:mem:jobs-b;DB_CLOSE_DELAY=-1", "100"));
        users = engine.getExtensionService().getExtensionPoint(IConsoleUserService.class);
        addUser("ada");
    }

    static void addUser(String userId) {
        ConsoleUser user = new ConsoleUser();
        user.setUserId(userId);
        user.setFirstName("Ada");
        user.setLastName("Byron");
        // Every user gets a mail address built from its id, and that is where the forgot-password
        // mail goes.
        user.setEmail(userId + "@example.org");
        user.setRole("ADMIN");
        user.setPassword("Secret-Pass-1");
        users.updateUserEncryption(user);
        user.setLastPasswordTime(new Date());
        user.setCreateTime(new Date());
        users.updateUserHistory(user);
        users.save(user);
    }

    @AfterAll
    static void stopEngines() {
        holder.stop();
        mail.stop();
        System.clearProperty("symmetric.engines.dir");
    }

    @BeforeEach
    void openWindow() {
        window = ConsoleTestWindow.open(holder);
    }

    @AfterEach
    void tearDownVaadin() {
        MockVaadin.tearDown();
    }

    /**
     * Filters by event code only, so events of any user are counted.
     */
    static List<ConsoleEvent> events(String eventCode) {
        return engine.getExtensionService().getExtensionPoint(IConsoleEventService.class).getEvents(
                Arrays.asList(new FilterCriterion("eventCode", eventCode, FilterOption.EQUALS)));
    }

    @Test
    @SuppressWarnings("unchecked")
    void takeSnapshotMakesTheFileListsItAndDownloadOffersIt() throws Exception {
        ConsoleTestWindow.login("ada", "Secret-Pass-1");
        ConsoleTestWindow.tabs(window);
        HelpScreen help = ConsoleTestWindow.tab(HelpScreen.class, "Help");
        ConsoleTestWindow.menu(help, "Support");
        SupportPanel support = _get(help, SupportPanel.class);
        _click(_get(support, Button.class, spec -> spec.withText("Take Snapshot")));
        Grid<File> grid = _get(support, Grid.class);
        // Waits until the grid lists one row before reading it, and expects that row to be the
        // only snapshot.
        MainWindowStartTest.waitFor(() -> GridKt._size(grid) == 1);

        File snapshot = GridKt._get(grid, 0);
        // The engine's snapshot list must be exactly this one file, and the Take Snapshot event's
        // value must be its file name.
        assertEquals(engine.listSnapshots(), List.of(snapshot));
        assertEquals(List.of(snapshot.getName()), events("Take Snapshot").stream().map(ConsoleEvent::getValue)
                .collect(Collectors.toList()));
        // Download acts on the grid selection.
        grid.select(snapshot);
        Button download = _get(support, Button.class, spec -> spec.withText("Download"));
        // The downloadable resource sits on the Anchor that wraps the Download button, so the
        // button's parent is the thing downloaded.
        byte[] zip = DownloadKt._download((Anchor) download.getParent().orElseThrow());
        assertEquals(snapshot.length(), zip.length);
        // A ZIP file starts with the bytes PK, so the download is a ZIP of the same size as the
        // snapshot file.
        assertEquals("PK", new String(zip, 0, 2));
    }

    @Test
    @SuppressWarnings("unchecked")
    void ignoreBatchSetsTheIncomingBatchIgnored() throws Exception {
        // Stores batch 81 for node 001 with status ER and the error flag set; the screen then
        // ignores it.
        IncomingBatch batch = new IncomingBatch(81, "001", "default");
        batch.setStatus(Status.ER);
        batch.setErrorFlag(true);
        engine.getIncomingBatchService().updateIncomingBatch(batch);
        ConsoleTestWindow.login("ada", "Secret-Pass-1");
        ConsoleTestWindow.tabs(window);
        ManageScreen manage = ConsoleTestWindow.tab(ManageScreen.class, "Manage");
        ConsoleTestWindow.menu(manage, "Incoming Batches");
        Grid<IncomingBatch> grid = _get(manage, Grid.class);
        // Selects the row for batch 81 among all grid items; orElseThrow fails if the grid does
        // not list it.
        grid.select(GridKt._findAll(grid).stream().filter(b -> b.getBatchId() == 81).findFirst().orElseThrow());
        ContextMenuKt._clickItemWithCaption(_get(manage, MenuBar.class), "Ignore Batch");
        ConfirmDialogKt._fireConfirm(_get(ConfirmDialog.class));

        // The batch status is read only after the ignore event has appeared.
        MainWindowStartTest.waitFor(() -> !events("Ignore incoming batch").isEmpty());
        assertEquals(Status.IG, engine.getIncomingBatchService().findIncomingBatch(81, "001").getStatus());
        // The event value is the batch id as text.
        assertEquals(List.of("81"), events("Ignore incoming batch").stream().map(ConsoleEvent::getValue)
                .collect(Collectors.toList()));
    }

    @Test
    @SuppressWarnings("unchecked")
    void stagingAreaDownloadLetsClearStagingRemoveTheFile() throws Exception {
        // Creates a staged resource under outgoing/001 for batch 91; its tree node is named
        // 0000000091.
        IStagedResource staged = engine.getStagingManager().create("outgoing", "001", 91L);
        // try-with-resources closes the writer before the resource itself is closed.
        try (BufferedWriter writer = staged.getWriter(0)) {
            writer.write("batch,91");
        }
        staged.close();
        ConsoleTestWindow.login("ada", "Secret-Pass-1");
        ConsoleTestWindow.tabs(window);
        ConsoleTestWindow.menu(ConsoleTestWindow.tab(ManageScreen.class, "Manage"), "Staging Area");
        TreeGrid<TreeNode> grid = _get(TreeGrid.class);
        // Walks down the tree: a node with children is expanded so the next level is listed, and
        // the leaf file is selected for Download.
        for (String name : List.of("outgoing", "outgoing/001", "outgoing/001/0000000091")) {
            TreeNode node = GridKt._findAll(grid).stream().filter(n -> name.equals(n.getName())).findFirst().orElseThrow();
            if (node.hasChildren()) {
                grid.expand(node);
            } else {
                grid.select(node);
            }
        }
        Button download = _get(Button.class, spec -> spec.withText("Download"));
        // The downloaded bytes, decoded as UTF-8, must equal the text written above.
        assertEquals("batch,91", new String(DownloadKt._download((Anchor) download.getParent().orElseThrow()), StandardCharsets.UTF_8));

        _click(_get(Button.class, spec -> spec.withText("Clear Staging")));
        ConfirmDialogKt._fireConfirm(_get(ConfirmDialog.class));
        // Once the clear is confirmed, the staged file must no longer exist.
        assertTrue(!staged.getFile().exists());
    }

    /**
     * Clicks the icon's circle element when it has one, and the icon component itself otherwise.
     */
    static void clickIcon(CircleIcon icon) {
        _click(icon.getCircleDiv() != null ? icon.getCircleDiv() : icon);
    }

    @Test
    @SuppressWarnings("unchecked")
    void insightIsListedDismissedBroughtBackSnoozedAndApproved() throws Exception {
        IMonitorService monitors = engine.getExtensionService().getExtensionPoint(IMonitorService.class);
        // The warning is logged with the engine name in the MDC, and the key is removed straight
        // after, so only this one line carries it.
        MDC.put("engineName", engine.getEngineName());
        // The warning names 12500 as the reduced limit, which is the value checked in the
        // parameter table at the end of the test.
        LoggerFactory.getLogger(getClass()).warn("Too many form keys; reducing the form key limit to 12500 during the next attempt.");
        MDC.remove("engineName");
        // A system monitor is saved under the id form-keys, and that id is used below to undo the
        // snooze.
        monitors.saveMonitor(Monitor.createSystemMonitor("form-keys", "ALL", "formKeys", 1, 0, 1, 300, 0, true, false));
        // The Monitor job run here must report true.
        assertTrue(engine.getJobManager().getJob("Monitor").invoke(true));

        ConsoleTestWindow.login("ada", "Secret-Pass-1");
        ConsoleTestWindow.tabs(window);
        DashboardScreen dashboard = _get(DashboardScreen.class);
        InsightManager insights = dashboard.getInsightManager();
        // Runs the data step and then the UI step by hand, so the manager lists the recommendation
        // without waiting for a background refresh.
        insights.onBackgroundUIRefresh(insights.onBackgroundDataRefresh(engine));
        // Opening the list must show exactly one insight.
        clickIcon(_get(insights, CircleIcon.class));
        _get(insights, Span.class, spec -> spec.withText("1 Insight"));

        ContextMenuKt._clickItemWithCaption(_get(insights, MenuBar.class), "Dismiss");
        // After Dismiss, getRecommendations(false) is empty, and the event value ends with the
        // indefinite-dismissal text.
        assertTrue(monitors.getRecommendations(false).isEmpty());
        assertTrue(events("Dismiss Insight").get(0).getValue().endsWith("Dismissed indefinitely"));

        // Clicking the dismissed count opens the undo dialog.
        _click(_get(insights, Span.class, spec -> spec.withText("1 Dismissed")));
        Grid<Object> dismissed = _get(_get(InsightManager.UndoDismissalDialog.class), Grid.class);
        // The third column's button is built by calling its ComponentRenderer on the first row and
        // then clicked, which brings that recommendation back.
        _click((Button) ((ComponentRenderer<?, Object>) dismissed.getColumns().get(2).getRenderer())
                .createComponent(GridKt._get(dismissed, 0)));
        assertEquals(1, monitors.getRecommendations(false).size());
        _get(insights, Span.class, spec -> spec.withText("1 Insight"));

        // After the 1 day snooze, getRecommendations(false) is empty while
        // getRecommendations(true) still holds one.
        ContextMenuKt._clickItemWithCaption(_get(insights, MenuBar.class), "1 day");
        assertTrue(monitors.getRecommendations(false).isEmpty());
        assertEquals(1, monitors.getRecommendations(true).size());

        Recommendation recommendation = monitors.getRecommendations(true).get(0);
        // Undoes the snooze through the service for every node and event time of the
        // recommendation, so it can be approved from the UI.
        recommendation.getEventTimeByNodeIdMap().forEach((node, time) -> monitors.undoDismissalForRecommendation("form-keys", node, time));
        // Refreshed again so the insight shows with its Approve button.
        insights.onBackgroundUIRefresh(insights.onBackgroundDataRefresh(engine));
        _click(_get(insights, Button.class, spec -> spec.withText("Approve")));
        assertEquals(1, events("Approve Insight").size());
        // After approval the Monitor job runs again, and then the parameter row for external id
        // 000 in group corp must hold 12500.
        assertTrue(engine.getJobManager().getJob("Monitor").invoke(true));
        assertEquals("12500", engine.getSqlTemplate().queryForString("select param_value from sym_parameter"
                + " where param_key = 'transport.max.form.keys' and external_id = '000' and node_group_id = 'corp'"));
    }

    @Test
    @SuppressWarnings("unchecked")
    void settingsGearSavesTheUsersLoadPopupAndDefaultConfigureScreen() {
        ConsoleTestWindow.login("ada", "Secret-Pass-1");
        _click(_get(Button.class, spec -> spec.withPredicate(button -> button.getIcon() instanceof Icon
                && "vaadin:cog".equals(((Icon) button.getIcon()).getElement().getAttribute("icon")))));
        _get(TabSheet.class).setSelectedTab("User UI Settings");
        // Takes every Select in the User UI Settings tab in order, casts each to Select<String>,
        // and uses the first and the third.
        List<Select<String>> selects = _find(_get(UserSettingsTab.class), Select.class).stream()
                .map(select -> (Select<String>) select).collect(Collectors.toList());
        selects.get(0).setValue("noNotificationOpen");
        selects.get(2).setValue("Details");
        _click(_get(_get(SettingsDialog.class), Button.class, spec -> spec.withText("OK")));

        // The load popup choice is stored in the engine's context service, and the default
        // configure screen in the user's console settings.
        assertEquals("noNotificationOpen", engine.getContextService().getString("loadPanelPopup"));
        assertEquals("Details", window.getProConsoleService().getSettings("ada").get("user.default.configure.screen"));
    }

    /**
     * Computes the current time-based code for a Base32 secret using HmacSHA1 and the generator's
     * default 30-second step.
     */
    static int totp(String secret) throws Exception {
        // In the last two seconds of a step it sleeps 3 s, so the code belongs to the next step
        // and stays valid while it is entered and submitted. For example, at epoch second 58, 58 %
        // 30 = 28, and the sleep ends at 61, which is second 1 of the next step.
        if (Instant.now().getEpochSecond() % 30 > 27) {
            Thread.sleep(3000);
        }
        byte[] key = new Base32().decode(secret);
        return new TimeBasedOneTimePasswordGenerator().generateOneTimePassword(new SecretKeySpec(key, "HmacSHA1"), Instant.now());
    }

    @Test
    void otpLoginEnrolsTheSecretOfTheQrCodeAndThenAsksForItsCode() throws Exception {
        addUser("otto");
        // Turns on one-time passwords for all groups and nodes; the finally block sets this back
        // to false even if the test fails.
        engine.getParameterService().saveParameter("ALL", "ALL", "console.password.otp", true, "test");
        try {
            ConsoleTestWindow.login("otto", "Secret-Pass-1");
            // Downloads the OTP dialog's QR image and reads it into a BufferedImage.
            BufferedImage qr = ImageIO.read(new ByteArrayInputStream(DownloadKt.download(_get(_get(LoginDialogOTP.class), Image.class))));
            // The image holds the code alone: read as a pure barcode, as finder-pattern detection misses some codes.
            String uri = new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(new BufferedImageLuminanceSource(qr))),
                    Map.of(DecodeHintType.PURE_BARCODE, true)).getText();
            // The decoded URI must name the user and carry a secret parameter, and the URI itself
            // is the failure message.
            assertTrue(uri.contains("%3AUser%3A%20Ada%20Byron?secret="), uri);
            // Keeps the run of Base32 characters, A to Z and 2 to 7, that follows secret=.
            String secret = uri.replaceAll(".*[?&]secret=([A-Z2-7]+).*", "$1");
            _setValue(_get(TextField.class, spec -> spec.withLabel("6-digit Passcode")), String.valueOf(totp(secret)));
            _click(_get(_get(LoginDialogOTP.class), Button.class, spec -> spec.withText("Login")));
            assertEquals("otto", window.getConsoleUser().getUserId());
            // The key stored on the user must equal the secret read from the QR code.
            assertEquals(secret, users.findConsoleUser("otto").getOtpKey());

            // Logs out through the window and runs the round trip, so the second login starts from
            // the login dialog.
            window.logout();
            MockVaadin.clientRoundtrip();
            ConsoleTestWindow.login("otto", "Secret-Pass-1");
            // On the second login no QR image is shown, only the passcode field.
            assertTrue(_find(_get(LoginDialogOTP.class), Image.class).isEmpty());
            _setValue(_get(TextField.class, spec -> spec.withLabel("6-digit Passcode")), String.valueOf(totp(secret)));
            _click(_get(_get(LoginDialogOTP.class), Button.class, spec -> spec.withText("Login")));
            assertEquals("otto", window.getConsoleUser().getUserId());
        } finally {
            engine.getParameterService().saveParameter("ALL", "ALL", "console.password.otp", false, "test");
        }
    }

    @Test
    void forgotPasswordMailsACodeThatLetsTheUserSetANewPassword() throws Exception {
        addUser("fay");
        // The user id is typed into the login dialog before Forgot Password is clicked, so the
        // mail goes to that user's address.
        _setValue(_get(TextField.class, spec -> spec.withLabel("User Id")), "fay");
        _click(_get(Button.class, spec -> spec.withText("Forgot Password?")));
        _click(_get(_get(ForgotPasswordDialog.class), Button.class, spec -> spec.withText("Send Email")));

        // Exactly one message must have reached the mail server, and it must be addressed to the
        // user added here.
        assertEquals(1, mail.getReceivedMessages().length);
        assertEquals("fay@example.org", mail.getReceivedMessages()[0].getAllRecipients()[0].toString());
        // Takes the first word that follows application: and whitespace in the body, matched
        // across lines thanks to (?s), as the verification code.
        String code = GreenMailUtil.getBody(mail.getReceivedMessages()[0]).replaceAll("(?s).*application:\\s+(\\w+)\\s.*", "$1");
        VerificationConfirmationDialog verification = _get(VerificationConfirmationDialog.class);
        _setValue(_get(verification, TextField.class, spec -> spec.withLabel("Enter Verification Code")), code);
        _click(_get(verification, Button.class, spec -> spec.withText("Submit")));
        // A correct code opens the change-password dialog.
        ChangePasswordDialog change = _get(ChangePasswordDialog.class);
        _setValue(_get(change, PasswordField.class, spec -> spec.withLabel("New Password")), "Fresh-Pass-22");
        _setValue(_get(change, PasswordField.class, spec -> spec.withLabel("Confirm New Password")), "Fresh-Pass-22");
        _click(_get(change, Button.class, spec -> spec.withText("Confirm")));

        // The new password set through the dialog now authenticates.
        assertEquals(AuthenticationStatus.VALID, users.getConsoleUserAuthentication(users.findConsoleUser("fay"))
                .authenticate("fay", "Fresh-Pass-22", engine));
    }

    @Test
    void nodeMenuSwitchesToTheOtherEngine() {
        ConsoleTestWindow.login("ada", "Secret-Pass-1");
        ConsoleTestWindow.tabs(window);
        HelpScreen help = ConsoleTestWindow.tab(HelpScreen.class, "Help");
        // The node menu is the MenuBar whose first item's text is the current engine's name,
        // jobs-a.
        MenuBar nodeBar = _get(MenuBar.class, spec -> spec.withPredicate(bar -> "jobs-a".equals(bar.getItems().get(0).getText())));
        // Clicks the submenu item whose whole text is jobs-b.
        ContextMenuKt._click(nodeBar, nodeBar.getItems().get(0).getSubMenu().getItems().stream()
                .filter(item -> item.getElement().getTextRecursively().equals("jobs-b")).findFirst().orElseThrow());

        // Both the window's engine and the menu caption switch to the second engine.
        assertEquals(other, window.getSymmetricEngine());
        assertEquals("jobs-b", nodeBar.getItems().get(0).getText());
        ConsoleTestWindow.menu(help, "About");
        Grid<?> about = _get(help, Grid.class);
        // The About grid must show a Database URL row with the second engine's URL, so the Help
        // screen follows the switch.
        assertTrue(IntStream.range(0, GridKt._size(about)).mapToObj(row -> GridKt._getFormattedRow(about, row))
                .anyMatch(row -> row.equals(List.of("Database URL", "jdbc:h2:mem:jobs-b;DB_CLOSE_DELAY=-1"))));
    }
}
