package com.norsator.symmetric.console.ui;

import static com.github.mvysny.kaributesting.v10.LocatorJ._click;
import static com.github.mvysny.kaributesting.v10.LocatorJ._find;
import static com.github.mvysny.kaributesting.v10.LocatorJ._get;
import static com.github.mvysny.kaributesting.v10.LocatorJ._setValue;

import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Date;
import java.util.Properties;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.web.ServletUtils;
import org.norsator.symmetric.web.SymmetricEngineHolder;

import com.github.mvysny.kaributesting.v10.ContextMenuKt;
import com.github.mvysny.kaributesting.v10.MockVaadin;
import com.github.mvysny.kaributesting.v10.mock.MockVaadinServlet;
import com.github.mvysny.kaributesting.v10.Routes;
import com.norsator.symmetric.console.model.ConsoleUser;
import com.norsator.symmetric.console.service.IConsoleUserService;
import com.norsator.symmetric.console.ui.common.InProgressDialog;
import com.norsator.symmetric.console.ui.screen.LoginDialog;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.dialog.Dialog;
import com.vaadin.flow.component.internal.PendingJavaScriptInvocation;
import com.vaadin.flow.component.menubar.MenuBar;
import com.vaadin.flow.component.textfield.PasswordField;
import com.vaadin.flow.component.textfield.TextField;

import elemental.json.Json;
import jakarta.servlet.ServletException;

/**
 * The console as the launcher serves it, for screen tests: MainWindow's route on a servlet whose context holds the
 * engine holder (where ServletUtils.getSymmetricEngineHolder finds it), a console user logged in through the
 * program's LoginDialog and, behind the licence gate (no key is made), the tabs MainWindow.initializeTabs() builds,
 * as the program does after a valid key. Screens are then reached by the program's own navigation.
 */
public final class ConsoleTestWindow {

    public static final String USER = "admin";

    public static final String PASSWORD = "Secret-Pass-1";

    private ConsoleTestWindow() {
    }

    /** An engine on an in-memory H2 database named after it, jobs off, its home folder and staging under home. */
    public static Properties properties(String name, Path home) {
        Properties properties = new Properties();
        properties.setProperty("engine.name", name);
        properties.setProperty("db.driver", "org.h2.Driver");
        properties.setProperty("db.url", "jdbc:h2:mem:" + name + ";DB_CLOSE_DELAY=-1");
        properties.setProperty("db.user", "sa");
        properties.setProperty("db.password", "");
        properties.setProperty("group.id", "corp");
        properties.setProperty("external.id", "000");
        properties.setProperty("sync.url", "http://localhost:31415/sync/" + name);
        properties.setProperty("registration.url", "http://localhost:31415/sync/" + name);
        properties.setProperty("sym.home", home.toString());
        properties.setProperty("staging.dir", home.resolve("tmp").toString());
        properties.setProperty("console.auth.fail.delay.ms", "0");
        for (String job : Arrays.asList("route", "push", "pull", "purge", "heartbeat", "monitor", "watchdog", "stat.flush")) {
            properties.setProperty("start." + job + ".job", "false");
        }
        return properties;
    }

    /**
     * Starts the engines in a new holder as the launcher does, from their properties files in home's engines folder,
     * with home as the server's home folder, and adds the console administrator to the first one.
     */
    public static SymmetricEngineHolder start(Path home, Properties... engines) {
        System.setProperty("symmetric.home", home.toString());
        System.setProperty("sym.home", home.toString());
        System.setProperty("symmetric.engines.dir", home.resolve("engines").toString());
        SymmetricEngineHolder holder = new SymmetricEngineHolder();
        for (Properties properties : engines) {
            holder.install(properties);
        }
        addUser(holder.getEngines().values().iterator().next(), USER, "ADMIN");
        return holder;
    }

    public static void stop(SymmetricEngineHolder holder) {
        holder.stop();
        System.clearProperty("symmetric.home");
        System.clearProperty("sym.home");
        System.clearProperty("symmetric.engines.dir");
    }

    /** A console user with the password PASSWORD, as the command line's user-add makes one. */
    public static ConsoleUser addUser(ISymmetricEngine engine, String userId, String role) {
        IConsoleUserService users = engine.getExtensionService().getExtensionPoint(IConsoleUserService.class);
        ConsoleUser user = new ConsoleUser();
        user.setUserId(userId);
        user.setFirstName(userId);
        user.setLastName("Test");
        user.setEmail(userId + "@example.org");
        user.setRole(role);
        user.setPassword(PASSWORD);
        users.updateUserEncryption(user);
        user.setLastPasswordTime(new Date());
        user.setCreateTime(new Date());
        users.updateUserHistory(user);
        users.save(user);
        return user;
    }

    /** Serves the MainWindow route as the launcher does, and opens it: the login dialog shows. */
    public static MainWindow open(SymmetricEngineHolder holder) {
        MockVaadin.setup(UI::new, new MockVaadinServlet(new Routes(Set.of(MainWindow.class), Set.of(), true)) {
            private static final long serialVersionUID = 1L;

            @Override
            protected void servletInitialized() throws ServletException {
                super.servletInitialized();
                getServletContext().setInitParameter("multiServerMode", "true");
                ServletUtils.setSymmetricEngineHolder(getServletContext(), holder);
            }
        });
        return window();
    }

    /** The window the route shows, with what the browser would have answered it. */
    public static MainWindow window() {
        MainWindow window = _get(MainWindow.class);
        try {
            // The browser answers the window's request for its URL; Karibu's mock client drops that request.
            Field urlPath = MainWindow.class.getDeclaredField("urlPath");
            urlPath.setAccessible(true);
            urlPath.set(window, "/app");
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        return window;
    }

    public static void login(String userId, String password) {
        LoginDialog dialog = _get(LoginDialog.class);
        _setValue(_get(dialog, TextField.class, spec -> spec.withLabel("User Id")), userId);
        _setValue(_get(dialog, PasswordField.class, spec -> spec.withLabel("Password")), password);
        _click(_get(dialog, Button.class, spec -> spec.withText("Login")));
    }

    /**
     * Opens the window, logs userId in, and builds the tabs as MainWindow does after a valid key (the login ends on
     * the licence panel, as no key is valid here). A setup wizard that the tabs open on a new engine is closed, as
     * the user closes it.
     */
    public static MainWindow openTabs(SymmetricEngineHolder holder, String userId) {
        MainWindow window = open(holder);
        login(userId, PASSWORD);
        return tabs(window);
    }

    /** The tabs of a logged-in window, as MainWindow builds them after a valid key; the setup wizard is closed. */
    public static MainWindow tabs(MainWindow window) {
        window.initializeTabs();
        MockVaadin.clientRoundtrip();
        // Closed as by the user in the browser, whose answer detaches the dialog (the mock client sends none).
        UI.getCurrent().getChildren().filter(Dialog.class::isInstance).map(Dialog.class::cast).forEach(dialog -> {
            dialog.close();
            dialog.removeFromParent();
        });
        return window;
    }

    public static MainWindow openTabs(SymmetricEngineHolder holder) {
        return openTabs(holder, USER);
    }

    /**
     * Answers the page's pending requests for its URL (Page.fetchCurrentURL) as the browser does on the page at url:
     * Karibu's mock client drops them.
     */
    public static void answerUrlRequests(String url) {
        for (PendingJavaScriptInvocation invocation : UI.getCurrent().getInternals().dumpPendingJavaScriptInvocations()) {
            if (invocation.getInvocation().getExpression().equals("return window.location.href")) {
                invocation.complete(Json.create(url));
            }
        }
    }

    /** Clicks the top tab of that caption and returns the screen it shows. */
    public static <T extends Component> T tab(Class<T> screen, String caption) {
        ContextMenuKt._clickItemWithCaption(_get(MenuBar.class, spec -> spec.withClasses("dashboard_tabs")), caption);
        return _get(screen);
    }

    /** Clicks the side-menu entry of that caption in a screen (Manage, Configure, Help). */
    public static void menu(Component screen, String entry) {
        _click(_get(screen, Button.class, spec -> spec.withPredicate(
                button -> entry.equals(button.getElement().getProperty("innerHTML")))));
    }

    /** Whether a script sent to the browser since the last round trip carries text, as a copy button sends it. */
    public static boolean copied(String text) {
        UI.getCurrent().getInternals().getStateTree().runExecutionsBeforeClientResponse();
        return UI.getCurrent().getInternals().dumpPendingJavaScriptInvocations().stream()
                .anyMatch(js -> js.getInvocation().getParameters().toString().contains(text));
    }

    /**
     * Lets background work (behind a progress dialog, or the window's refreshers) run until done holds and no progress
     * dialog is open, running the UI updates it queued as the browser's round trips do in the program.
     */
    public static void settle(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !(done.getAsBoolean() && _find(InProgressDialog.class).isEmpty()); i++) {
            Thread.sleep(100);
            MockVaadin.clientRoundtrip();
        }
        MockVaadin.clientRoundtrip();
    }
}
