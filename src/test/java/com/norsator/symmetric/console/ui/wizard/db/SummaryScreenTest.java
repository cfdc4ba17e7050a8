package com.norsator.symmetric.console.ui.wizard.db;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.model.NodeGroupLink;
import org.norsator.symmetric.model.NodeGroupLinkAction;
import org.norsator.symmetric.web.SymmetricEngineHolder;

import com.github.mvysny.kaributesting.v10.MockVaadin;
import com.norsator.symmetric.console.model.ConsoleEvent;
import com.norsator.symmetric.console.model.ConsoleUser;
import com.norsator.symmetric.console.service.IConsoleEventService;
import com.norsator.symmetric.console.service.IConsoleUserService;
import com.norsator.symmetric.console.ui.common.DatabaseSetupUtils;
import com.norsator.symmetric.console.ui.common.IUIController;

/**
 * The connect-database wizard's last step installs the node and applies the wizard's choices on the
 * registration server the new node's group is linked with.
 */
class SummaryScreenTest {

    @TempDir
    File enginesDir;

    SymmetricEngineHolder holder = new SymmetricEngineHolder();

    ISymmetricEngine corp;

    @BeforeEach
    void startRegistrationServer() {
        MockVaadin.setup();
        System.setProperty("symmetric.engines.dir", enginesDir.getAbsolutePath());
        corp = holder.install(engineProperties("corp", "000", "corp-" + System.nanoTime(), null));
        corp.getConfigurationService().saveNodeGroupLink(new NodeGroupLink("corp", "store", NodeGroupLinkAction.W));
    }

    @AfterEach
    void tearDown() {
        holder.stop();
        System.clearProperty("symmetric.engines.dir");
        MockVaadin.tearDown();
    }

    @Test
    void installStartsTheNodeAndSavesTheAdminUserAndPasswordPolicyOnTheParent() {
        WizardContext context = new WizardContext();
        context.putAll(engineProperties("store", "001", "store-" + System.nanoTime(),
                corp.getParameterService().getSyncUrl()));
        context.setDatabaseType(DatabaseSetupUtils.H2);
        ConsoleUser admin = new ConsoleUser();
        admin.setUserId("admin");
        admin.setAuthenticationMethod("INTERNAL");
        admin.setEnabled(true);
        context.setAdminUser(admin);
        context.setPasswordLength(12);
        context.setPasswordSymbol(true);
        context.setInitialLoadCreateFirst(true);
        SummaryScreen screen = new SummaryScreen(controller(), context);

        screen.new InstallWorker().doWork();

        ISymmetricEngine store = holder.getEngines().values().stream()
                .filter(e -> "store".equals(e.getParameterService().getNodeGroupId())).findFirst().orElseThrow();
        assertEquals("001", store.getNodeService().findIdentity().getExternalId());
        corp.getParameterService().rereadParameters();
        assertEquals(12, corp.getParameterService().getInt("console.password.min.length"));
        assertTrue(corp.getParameterService().is("console.password.require.symbol"));
        assertTrue(corp.getParameterService().is("initial.load.create.first"));
        assertNotNull(service(IConsoleUserService.class).findConsoleUser("admin"));
        List<String> events = service(IConsoleEventService.class).getEvents(null).stream()
                .map(e -> e.getEventCode() + " " + e.getEventNode() + " " + e.getUserId()).toList();
        assertTrue(events.contains("Add Node store-001 admin"), events.toString());
        assertTrue(events.contains("Console Password Requirements Changed store-001 admin"), events.toString());
    }

    @Test
    void aNodeThatCannotStartFailsTheInstall() {
        WizardContext context = new WizardContext();
        context.putAll(engineProperties("store", "002", "broken-" + System.nanoTime(), null));
        context.setProperty("db.url", "jdbc:nosuchdb:nowhere");
        context.setDatabaseType(DatabaseSetupUtils.H2);
        SummaryScreen screen = new SummaryScreen(controller(), context);

        assertThrows(RuntimeException.class, () -> screen.new InstallWorker().doWork());
        assertTrue(service(IConsoleEventService.class).getEvents(null).stream().map(ConsoleEvent::getEventCode)
                .noneMatch("Add Node"::equals));
    }

    <T> T service(Class<T> type) {
        return corp.getExtensionService().getExtensionPoint(type);
    }

    static Properties engineProperties(String group, String externalId, String database, String registrationUrl) {
        Properties properties = new Properties();
        properties.setProperty("group.id", group);
        properties.setProperty("external.id", externalId);
        properties.setProperty("db.driver", "org.h2.Driver");
        properties.setProperty("db.url", "jdbc:h2:mem:" + database + ";DB_CLOSE_DELAY=-1");
        properties.setProperty("db.user", "sa");
        properties.setProperty("db.password", "");
        properties.setProperty("sync.url", "http://localhost:31415/sync/" + group + "-" + externalId);
        properties.setProperty("registration.url",
                registrationUrl != null ? registrationUrl : "http://localhost:31415/sync/" + group + "-" + externalId);
        for (String job : List.of("route", "push", "pull", "purge", "heartbeat", "monitor", "watchdog", "stat.flush")) {
            properties.setProperty("start." + job + ".job", "false");
        }
        return properties;
    }

    IUIController controller() {
        return (IUIController) Proxy.newProxyInstance(IUIController.class.getClassLoader(),
                new Class<?>[] { IUIController.class }, (proxy, method, args) -> {
                    switch (method.getName()) {
                    case "getMessage":
                        return args.length > 1 ? String.format((String) args[0], (Object[]) args[1]) : args[0];
                    case "getSymmetricEngineHolder":
                        return holder;
                    case "getSymmetricEngines":
                        return List.copyOf(holder.getEngines().values());
                    case "getConsoleUser":
                        return null;
                    case "getConsoleUserService":
                        return service(IConsoleUserService.class);
                    case "getConsoleEventService":
                        return service(IConsoleEventService.class);
                    case "hashCode":
                        return System.identityHashCode(proxy);
                    case "equals":
                        return proxy == args[0];
                    default:
                        throw new UnsupportedOperationException(method.getName());
                    }
                });
    }
}
