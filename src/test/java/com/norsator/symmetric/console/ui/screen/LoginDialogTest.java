/*
 * Starts one H2 engine for the class, adds console users through the user service, and drives
 * login, logout, lockout, forced password change and email change in a fresh mocked window per
 * test. All tests share the static engine and its stored users. Tests other than the first
 * therefore add their own user id, so failed attempts, disabling or a changed password never leak
 * from one test to another. Results are checked on the stored user, on authentication statuses
 * read without the UI, and on console events filtered by user and event code.
 */
package com.norsator.symmetric.console.ui.screen;

import static com.github.mvysny.kaributesting.v10.LocatorJ._click;
import static com.github.mvysny.kaributesting.v10.LocatorJ._get;
import static com.github.mvysny.kaributesting.v10.LocatorJ._setValue;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.File;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.service.FilterCriterion;
import org.norsator.symmetric.service.FilterCriterion.FilterOption;
import org.norsator.symmetric.web.SymmetricEngineHolder;

import com.github.mvysny.kaributesting.v10.ContextMenuKt;
import com.github.mvysny.kaributesting.v10.MockVaadin;
import com.norsator.symmetric.console.model.ConsoleUser;
import com.norsator.symmetric.console.service.IConsoleEventService;
import com.norsator.symmetric.console.service.IConsoleUserAuthentication.AuthenticationStatus;
import com.norsator.symmetric.console.service.IConsoleUserService;
import com.norsator.symmetric.console.ui.ConsoleTestWindow;
import com.norsator.symmetric.console.ui.MainWindow;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.menubar.MenuBar;
import com.vaadin.flow.component.textfield.EmailField;
import com.vaadin.flow.component.textfield.PasswordField;


/**
 * Login and account dialogs of a MainWindow made as the route makes it, on a started H2 engine
 * with console users made as the command line's user-add makes them. No licence key is installed,
 * so a login ends on the licence panel.
 */
public class LoginDialogTest {

    @TempDir
    static File enginesDir;

    static SymmetricEngineHolder holder = new SymmetricEngineHolder();

    static ISymmetricEngine engine;

    static IConsoleUserService users;

    MainWindow window;

    @BeforeAll
    static void startEngine() {
        // This is a JVM-wide system property, and stopEngine clears it again.
        System.setProperty("symmetric.engines.dir", enginesDir.getAbsolutePath());
        Properties properties = new Properties();
        properties.setProperty("engine.name", "login");
        properties.setProperty("db.driver", "org.h2.Driver");
        properties.setProperty("db.url", "jdbc:h2:mem:login;DB_CLOSE_DELAY=-1");
        properties.setProperty("db.user", "sa");
        properties.setProperty("db.password", "");
        properties.setProperty("group.id", "corp");
        properties.setProperty("external.id", "000");
        properties.setProperty("sync.url", "http://localhost:31415/sync/login");
        properties.setProperty("registration.url", "http://localhost:31415/sync/login");
        properties.setProperty("console.auth.fail.delay.ms", "0");
        // With a limit of two, the second wrong password in the lockout test is the one that
        // disables the user.
        properties.setProperty("console.password.failed.attempts", "2");
        // Each listed job gets a start.<job>.job property set to false.
        for (String job : Arrays.asList("route", "push", "pull", "purge", "heartbeat", "monitor", "watchdog", "stat.flush")) {
            properties.setProperty("start." + job + ".job", "false");
        }
        engine = holder.install(properties);
        users = engine.getExtensionService().getExtensionPoint(IConsoleUserService.class);
        // Sets a 90-day expiry for all groups and nodes. Users added with the current time are
        // within it, while the expired-password test backdates its user past it.
        engine.getParameterService().saveParameter("ALL", "ALL", "console.password.expire.days", 90, "test");
        addUser("ada", new Date());
    }

    /** As the command line's user-add does. */
    static void addUser(String userId, Date passwordTime) {
        // The password is set before updateUserEncryption and updateUserHistory run, so both see
        // the user with that password; save comes last and stores the result.
        ConsoleUser user = new ConsoleUser();
        user.setUserId(userId);
        user.setFirstName("Ada");
        user.setLastName("Byron");
        user.setRole("ADMIN");
        user.setPassword("Secret-Pass-1");
        users.updateUserEncryption(user);
        // Taking the password time as an argument lets a test make the password as old as it
        // needs.
        user.setLastPasswordTime(passwordTime);
        user.setCreateTime(new Date());
        users.updateUserHistory(user);
        users.save(user);
    }

    @AfterAll
    static void stopEngine() {
        holder.stop();
        // Clearing the property keeps later test classes in the same JVM from seeing this class's
        // engines directory.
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
     * Both criteria use EQUALS, one on the user id and one on the event code; the tests assert on
     * the size of the returned list.
     */
    static List<?> events(String userId, String eventCode) {
        return engine.getExtensionService().getExtensionPoint(IConsoleEventService.class).getEvents(Arrays.asList(
                new FilterCriterion("userId", userId, FilterOption.EQUALS),
                new FilterCriterion("eventCode", eventCode, FilterOption.EQUALS)));
    }

    static AuthenticationStatus authenticate(String userId, String password) {
        // Finds the stored user and asks its authentication object for a status, so a password can
        // be checked without going through the login dialog.
        return users.getConsoleUserAuthentication(users.findConsoleUser(userId)).authenticate(userId, password, engine);
    }

    @Test
    void userLogsInWithTheRightPasswordAndLogsOutFromTheUserMenu() {
        ConsoleTestWindow.login("ada", "Secret-Pass-1");
        assertEquals("ada", window.getConsoleUser().getUserId());
        // The stored encryption method is read back from the user service after a successful
        // login.
        assertEquals("PBKDF2WithHmacSHA256", users.findConsoleUser("ada").getEncryptionMethod());
        assertEquals(1, events("ada", "Console User Login").size());

        // The user menu is found by its title attribute, which carries the user's first name, and
        // its Logout item is clicked.
        ContextMenuKt._clickItemWithCaption(_get(MenuBar.class, spec -> spec.withAttribute("title", "Welcome, Ada")), "Logout");
        // Runs the client round trip so the logout's UI changes are in place before the window is
        // read again.
        MockVaadin.clientRoundtrip();
        assertEquals(1, events("ada", "Console User Logout").size());
        // The window is looked up again instead of using the field; it must have no user and the
        // login dialog must be showing.
        assertNull(_get(MainWindow.class).getConsoleUser());
        _get(LoginDialog.class);
    }

    @Test
    void wrongPasswordsAreRefusedCountedAndLockTheUser() {
        addUser("bob", new Date());
        ConsoleTestWindow.login("bob", "wrong");
        assertNull(window.getConsoleUser());
        // A single wrong password is counted on the stored user but does not yet disable it.
        assertEquals(1, users.findConsoleUser("bob").getFailedLoginAttempts());
        ConsoleTestWindow.login("bob", "wrong");
        // The second failure reaches the limit of two that was set at start-up, and the user is
        // disabled.
        assertFalse(users.findConsoleUser("bob").isEnabled());
        assertEquals(2, events("bob", "Console User Failed Login").size());

        // Once the user is disabled even the right password is refused, and that refusal is logged
        // as its own event.
        ConsoleTestWindow.login("bob", "Secret-Pass-1");
        assertNull(window.getConsoleUser());
        assertEquals(1, events("bob", "Console User Disabled").size());
    }

    @Test
    void expiredPasswordIsChangedAndOnlyTheNewOneLogsIn() {
        // 100L × 24 × 3600 × 1000 is 8,640,000,000 ms, which is beyond int range, so the long
        // literal is needed. That puts the password ten days past the 90-day expiry, and login
        // opens the change-password dialog instead of the window.
        addUser("carl", new Date(System.currentTimeMillis() - 100L * 24 * 3600 * 1000));
        ConsoleTestWindow.login("carl", "Secret-Pass-1");
        ChangePasswordDialog dialog = _get(ChangePasswordDialog.class);
        _setValue(_get(dialog, PasswordField.class, spec -> spec.withLabel("New Password")), "Fresh-Pass-22");
        _setValue(_get(dialog, PasswordField.class, spec -> spec.withLabel("Confirm New Password")), "Fresh-Pass-22");
        _click(_get(dialog, Button.class, spec -> spec.withText("Confirm")));

        // Confirming the new password completes the login.
        assertEquals("carl", window.getConsoleUser().getUserId());
        // After the change the new password authenticates and the old one no longer does.
        assertEquals(AuthenticationStatus.VALID, authenticate("carl", "Fresh-Pass-22"));
        assertEquals(AuthenticationStatus.INVALID, authenticate("carl", "Secret-Pass-1"));
    }

    @Test
    void changedEmailIsSavedAfterThePasswordIsGivenAgain() {
        addUser("dora", new Date());
        ConsoleTestWindow.login("dora", "Secret-Pass-1");
        // Opened directly on the logged-in user rather than from a menu.
        new ChangeEmailDialog(window, window.getConsoleUser(), window).open();
        _setValue(_get(EmailField.class), "dora@example.org");
        _click(_get(Button.class, spec -> spec.withText("Save Email")));
        // Save Email asks for the password again. The email is stored only after Submit in the
        // authorization dialog, which the assertions below check.
        AuthorizationDialog authorization = _get(AuthorizationDialog.class);
        _setValue(_get(authorization, PasswordField.class), "Secret-Pass-1");
        _click(_get(authorization, Button.class, spec -> spec.withText("Submit")));

        assertEquals("dora@example.org", users.findConsoleUser("dora").getEmail());
        assertEquals(1, events("dora", "Console Email Changed").size());
    }
}
