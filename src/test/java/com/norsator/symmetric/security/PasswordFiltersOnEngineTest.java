/*
 * Starts an in-memory H2 engine with node password encryption on and its home in a temporary
 * directory, then checks two password filters. One test saves the engine's own node password
 * through the node service. It reads the column with plain SQL to see the stored form, then reads
 * the password and authenticates through the service to see the plain form. The other test passes
 * a mail password through the SMTP filter's save and render methods.
 */
package com.norsator.symmetric.security;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.norsator.symmetric.ClientSymmetricEngine;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.model.NodeSecurity;
import org.norsator.symmetric.security.ISmtpPasswordFilter;
import org.norsator.symmetric.service.impl.NodeService;
import org.norsator.symmetric.service.INodeService.AuthenticationStatus;

/**
 * The password filters the add-on registers: node passwords are stored encrypted ("enc:") when
 * node.password.encrypt.enable is on and read back plain; the mail server password round-trips the same way.
 */
class PasswordFiltersOnEngineTest {

    /**
     * JUnit creates this directory once for the class and removes it afterwards; it is used as
     * sym.home.
     */
    @TempDir
    static Path home;

    static ISymmetricEngine engine;

    @BeforeAll
    static void startEngine() {
        Properties properties = new Properties();
        properties.setProperty("engine.name", "password-filters");
        properties.setProperty("db.driver", "org.h2.Driver");
        properties.setProperty("db.url", "jdbc:h2:mem:password-filters;DB_CLOSE_DELAY=-1");
        properties.setProperty("db.user", "sa");
        properties.setProperty("db.password", "");
        properties.setProperty("group.id", "corp");
        properties.setProperty("external.id", "000");
        properties.setProperty("sync.url", "http://localhost:31415/sync/password-filters");
        properties.setProperty("registration.url", "http://localhost:31415/sync/password-filters");
        properties.setProperty("node.password.encrypt.enable", "true");
        properties.setProperty("sym.home", home.toString());
        for (String job : Arrays.asList("route", "push", "pull", "purge", "heartbeat", "monitor", "watchdog", "stat.flush")) {
            properties.setProperty("start." + job + ".job", "false");
        }
        engine = new ClientSymmetricEngine(properties, false);
        engine.start();
    }

    @AfterAll
    static void stopEngine() {
        engine.stop();
    }

    @Test
    void nodePasswordIsStoredEncryptedAndAuthenticatesPlain() {
        NodeService nodeService = (NodeService) engine.getNodeService();
        // Node 000 is the engine's own node, set by external.id. The test needs its security row
        // to exist after start.
        NodeSecurity security = nodeService.findNodeSecurity("000");
        security.setNodePassword("s3cret");
        nodeService.updateNodeSecurity(security);

        // The column is read with plain SQL, so the value is seen exactly as stored, without the
        // service reading it back.
        String stored = engine.getSqlTemplate().queryForString(
                "select node_password from sym_node_security where node_id = ?", "000");
        assertTrue(stored.startsWith("enc:"), stored);
        // Rules out a stored value that is just the prefix put in front of the plain password.
        assertNotEquals("enc:s3cret", stored);
        // Read back through the service, the password comes out plain.
        assertEquals("s3cret", nodeService.findNodeSecurity("000").getNodePassword());
        // Authentication accepts the plain password even though the column holds the encrypted
        // form.
        assertEquals(AuthenticationStatus.ACCEPTED, nodeService.getAuthenticationStatus("000", "s3cret"));
    }

    @Test
    void smtpPasswordIsSavedEncryptedAndRenderedPlain() {
        ISmtpPasswordFilter filter = engine.getExtensionService().getExtensionPoint(ISmtpPasswordFilter.class);
        String saved = filter.onSmtpPasswordSave("mail-pass");
        assertTrue(saved.startsWith("enc:"), saved);
        // Render turns the saved form back into the original text.
        assertEquals("mail-pass", filter.onSmtpPasswordRender(saved));
    }
}
