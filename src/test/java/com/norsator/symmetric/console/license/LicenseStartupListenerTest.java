/*
 * Checks that the licence listener, found through ServiceLoader as an IExtensionPoint, refuses a
 * registered engine at start. The first test calls started() directly on proxy engines from
 * engine(), varying only whether the node is a registration server and when it registered. The
 * second test starts a real load-only ClientSymmetricEngine and checks that a refused start leaves
 * the engine stopped, out of the engine registry and with no job running. It repeats that check
 * over two starts.
 */
package com.norsator.symmetric.console.license;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.ServiceConfigurationError;
import java.util.ServiceLoader;

import org.junit.jupiter.api.Test;
import org.norsator.db.platform.AbstractDatabasePlatform;
import org.norsator.db.platform.IDatabasePlatform;
import org.norsator.db.sql.ISqlTemplate;
import org.norsator.extension.IExtensionPoint;
import org.norsator.symmetric.AbstractSymmetricEngine;
import org.norsator.symmetric.ClientSymmetricEngine;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.db.ISymmetricDialect;
import org.norsator.symmetric.ext.ISymmetricEngineLifecycle;
import org.norsator.symmetric.job.IJob;
import org.norsator.symmetric.model.NodeSecurity;
import org.norsator.symmetric.service.INodeService;
import org.norsator.symmetric.service.IParameterService;

/**
 * The startup licence check, found as the engine finds it (an extension point named in
 * META-INF/services). No key is installed, so a registered engine on one of this project's
 * platforms may not start.
 */
class LicenseStartupListenerTest {

    /**
     * Builds a JDK dynamic proxy of an interface that answers methods by name only, so overloads
     * share one answer. Every other method returns false, 0 or 0L when it returns boolean, int or
     * long, and null otherwise. Only methods returning one of those primitives or an object type
     * can be left unanswered, since a null for another primitive would fail on unboxing.
     */
    @SuppressWarnings("unchecked")
    static <T> T answering(Class<T> type, Map<String, Object> answers) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (proxy, method, args) -> {
            if (answers.containsKey(method.getName())) {
                return answers.get(method.getName());
            }
            Class<?> r = method.getReturnType();
            // For example, an unanswered isStarted() gives false, a count method gives 0, and a
            // service getter gives null.
            return r == boolean.class ? (Object) false : r == int.class ? (Object) 0 : r == long.class ? (Object) 0L : null;
        });
    }

    /** A platform of this project's own (its class lies in a com… package). */
    static IDatabasePlatform projectPlatform() {
        // An anonymous subclass, so its runtime class is declared in this test's own package; only
        // the abstract members are filled in, each returning a fixed or null value.
        return new AbstractDatabasePlatform() {
            public String getName() { return "pro"; }
            public String getDefaultCatalog() { return null; }
            public String getDefaultSchema() { return null; }
            public <T> T getDataSource() { return null; }
            public ISqlTemplate getSqlTemplate() { return null; }
        };
    }

    /**
     * Sets up a registered engine whose identity node "server" has the given registration time,
     * and whose dialect targets the project platform; registrationServer answers
     * isRegistrationServer.
     */
    static ISymmetricEngine engine(boolean registrationServer, Date registrationTime) {
        NodeSecurity security = new NodeSecurity("server");
        security.setRegistrationTime(registrationTime);
        IParameterService parameters = answering(IParameterService.class, Map.of("isRegistrationServer", registrationServer));
        INodeService nodes = answering(INodeService.class, Map.of("findIdentityNodeId", "server", "findNodeSecurity", security));
        ISymmetricDialect dialect = answering(ISymmetricDialect.class, Map.of("getTargetPlatform", projectPlatform()));
        return answering(ISymmetricEngine.class, Map.of("isRegistered", true, "getParameterService", parameters,
                "getNodeService", nodes, "getSymmetricDialect", dialect));
    }

    @Test
    void registeredEngineOnAProjectPlatformDoesNotStartWithoutALicence() {
        List<ISymmetricEngineLifecycle> listeners = new ArrayList<>();
        // The ServiceLoader iterator can throw ServiceConfigurationError from hasNext() or next()
        // when a provider cannot be created here. The try sits inside the loop, so such a provider
        // is skipped and iteration goes on to the next one.
        Iterator<IExtensionPoint> it = ServiceLoader.load(IExtensionPoint.class).iterator();
        while (true) {
            try {
                if (!it.hasNext()) {
                    break;
                }
                IExtensionPoint point = it.next();
                // Only the licence listener is kept; the cast relies on it also being an engine
                // lifecycle listener.
                if (point instanceof LicenseStartupListener) {
                    listeners.add((ISymmetricEngineLifecycle) point);
                }
            } catch (ServiceConfigurationError e) {
                // another service that can't be created here
            }
        }
        // Exactly one registration is expected, so a duplicate services entry would fail here too.
        assertTrue(listeners.size() == 1, "the startup listener is registered");
        ISymmetricEngineLifecycle listener = listeners.get(0);

        // A node that is not a registration server is refused even though it registered just now.
        LicenseViolationException e = assertThrows(LicenseViolationException.class,
                () -> listener.started(engine(false, new Date())));
        assertTrue(e.getMessage().contains("License key is expired or missing"));
        // a registration server has ten minutes after its registration, then the check holds
        assertDoesNotThrow(() -> listener.started(engine(true, new Date(System.currentTimeMillis() - 60_000))));
        // Registered 11 × 60,000 = 660,000 ms ago, past the ten minutes, so refused again.
        assertThrows(LicenseViolationException.class,
                () -> listener.started(engine(true, new Date(System.currentTimeMillis() - 11 * 60_000))));
    }

    @Test
    void anEngineStartTheLicenceRefusesLeavesNothingOfTheEngineRunning() {
        Properties properties = new Properties();
        // System.nanoTime() gives the engine and its H2 database fresh names, so the by-name
        // lookup below cannot find an engine left from another run in this JVM.
        properties.setProperty("engine.name", "unlicensed-" + System.nanoTime());
        // DB_CLOSE_DELAY=-1 keeps the in-memory H2 database alive while the JVM runs, not just
        // while a connection is open.
        properties.setProperty("db.url", "jdbc:h2:mem:unlicensed" + System.nanoTime() + ";DB_CLOSE_DELAY=-1");
        properties.setProperty("group.id", "corp");
        properties.setProperty("external.id", "unlicensed");
        properties.setProperty("registration.url", "http://localhost:31415/sync/corp-000"); // not a registration server
        // a load-only node whose target is on a platform of this project's own, as a RabbitMQ target is
        properties.setProperty("load.only", "true");
        properties.setProperty("target.db.driver", "com.rabbitmq.client.ConnectionFactory");
        properties.setProperty("target.db.url", "amqp://localhost:5672/%2F");
        ClientSymmetricEngine engine = new ClientSymmetricEngine(properties, true);
        try {
            // Each pass must fail the same way, so a refused start may leave behind no state that
            // lets the second start through.
            for (int i = 0; i < 2; i++) { // a second start tries again
                assertThrows(LicenseViolationException.class, engine::start);
                assertFalse(engine.isStarted());
                // The engine must not stay listed under its name in the static registry after a
                // refused start.
                assertNull(AbstractSymmetricEngine.findEngineByName(engine.getEngineName()));
                assertTrue(engine.getJobManager().getJobs().stream().noneMatch(IJob::isStarted));
            }
        } finally {
            // Destroyed in finally so the engine is released even when an assertion fails.
            engine.destroy();
        }
    }
}
