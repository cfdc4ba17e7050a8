package com.norsator.symmetric.console.ui.wizard.db;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.github.mvysny.kaributesting.v10.MockVaadin;
import com.norsator.symmetric.console.ui.common.DatabaseSetupUtils;
import com.norsator.symmetric.console.ui.common.IUIController;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.select.Select;
import com.vaadin.flow.component.textfield.PasswordField;
import com.vaadin.flow.component.textfield.TextField;

/**
 * The connect-database wizard's database step: the user picks a database type, a mode and the
 * connection, and the step records them in the wizard context for the steps after it.
 */
class SetupDatabaseScreenTest {

    WizardContext context = new WizardContext();

    ConnectDatabaseWizard wizard;

    @BeforeEach
    void openWizard() {
        MockVaadin.setup();
        wizard = new ConnectDatabaseWizard(controller(), context, false, true);
        wizard.nextButton.click();
    }

    @AfterEach
    void tearDown() {
        MockVaadin.tearDown();
    }

    @Test
    void nextOnAReachableDatabaseRecordsItAndChecksPermissions() {
        String url = "jdbc:h2:mem:setup" + System.nanoTime() + ";DB_CLOSE_DELAY=-1";
        enter(DatabaseSetupUtils.H2, SetupDatabaseScreen.MODE_TRIGGER_CAPTURE, url);

        wizard.nextButton.click();

        assertEquals(url, context.getProperty("db.url"));
        assertEquals("org.h2.Driver", context.getProperty("db.driver"));
        assertEquals("sa", context.getProperty("db.user"));
        assertEquals(DatabaseSetupUtils.H2, context.getDatabaseType());
        assertInstanceOf(CheckPermissionsScreen.class, wizard.getCurrentScreen());
    }

    @Test
    void aUrlThatIsNotJdbcKeepsTheWizardOnTheStep() {
        enter(DatabaseSetupUtils.H2, SetupDatabaseScreen.MODE_TRIGGER_CAPTURE, "h2:mem:setup");

        wizard.nextButton.click();

        assertInstanceOf(SetupDatabaseScreen.class, wizard.getCurrentScreen());
        assertEquals(null, context.getProperty("db.url"));
    }

    @Test
    void loadOnlyKeepsTheUsersDatabaseAsTargetAndGivesTheNodeItsOwnH2() {
        String url = "jdbc:h2:mem:target" + System.nanoTime();
        enter(DatabaseSetupUtils.H2, SetupDatabaseScreen.MODE_LOAD_ONLY, url);

        assertTrue(wizard.getCurrentScreen().last());

        assertEquals(url, context.getProperty("target.db.url"));
        assertEquals("sa", context.getProperty("target.db.user"));
        assertTrue(context.getProperty("db.url").startsWith("jdbc:h2:file:load-only-"), context.getProperty("db.url"));
        assertEquals("", context.getProperty("db.user"));
        assertTrue(context.isWriteOnly());
        assertFalse(context.isLogCapture());
    }

    @SuppressWarnings("unchecked")
    void enter(DatabaseSetupUtils.DatabaseType type, String mode, String url) {
        Component screen = (Component) wizard.getCurrentScreen();
        assertInstanceOf(SetupDatabaseScreen.class, screen);
        List<Select> selects = find(screen, Select.class);
        ((Select<DatabaseSetupUtils.DatabaseType>) selects.get(0)).setValue(type);
        ((Select<String>) selects.get(1)).setValue(mode);
        find(screen, TextField.class).stream().filter(f -> "Url".equals(f.getLabel())).findFirst().orElseThrow()
                .setValue(url);
        find(screen, TextField.class).stream().filter(f -> "User Id".equals(f.getLabel())).findFirst().orElseThrow()
                .setValue("sa");
        find(screen, PasswordField.class).get(0).setValue("");
    }

    static IUIController controller() {
        return (IUIController) Proxy.newProxyInstance(IUIController.class.getClassLoader(),
                new Class<?>[] { IUIController.class }, (proxy, method, args) -> {
                    switch (method.getName()) {
                    case "getMessage":
                        return String.format((String) args[0], (Object[]) args[1]);
                    case "getContextPath":
                        return "";
                    case "hashCode":
                        return System.identityHashCode(proxy);
                    case "equals":
                        return proxy == args[0];
                    default:
                        throw new UnsupportedOperationException(method.getName());
                    }
                });
    }

    static <T> List<T> find(Component root, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(root)) {
            found.add(type.cast(root));
        }
        root.getChildren().forEach(child -> found.addAll(find(child, type)));
        return found;
    }
}
