package com.norsator.symmetric.console.ui.wizard.cert;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.norsator.symmetric.ClientSymmetricEngine;

import com.github.mvysny.kaributesting.v10.LocatorJ;
import com.github.mvysny.kaributesting.v10.MockVaadin;
import com.norsator.symmetric.console.model.ConsoleUser;
import com.norsator.symmetric.console.service.IConsoleEventService;
import com.norsator.symmetric.console.ui.common.IUIController;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.textfield.TextField;

/**
 * A PEM certificate file handed to the import wizard, as the Security tabs do after an upload, is
 * installed into the engine's trusted keystore on Import.
 */
class ImportCertWizardTest {

    @TempDir
    Path home;

    ClientSymmetricEngine engine;

    @BeforeEach
    void startEngine() {
        MockVaadin.setup();
        Properties properties = new Properties();
        properties.setProperty("engine.name", "cert-" + System.nanoTime());
        properties.setProperty("group.id", "corp");
        properties.setProperty("external.id", "000");
        properties.setProperty("sym.home", home.toString());
        properties.setProperty("db.driver", "org.h2.Driver");
        properties.setProperty("db.url", "jdbc:h2:mem:cert" + System.nanoTime() + ";DB_CLOSE_DELAY=-1");
        properties.setProperty("db.user", "sa");
        properties.setProperty("db.password", "");
        for (String job : List.of("route", "push", "pull", "purge", "heartbeat", "monitor", "watchdog", "stat.flush")) {
            properties.setProperty("start." + job + ".job", "false");
        }
        engine = new ClientSymmetricEngine(properties, false);
        engine.start();
    }

    @AfterEach
    void tearDown() {
        engine.destroy();
        MockVaadin.tearDown();
    }

    @Test
    void importsAPemCertificateIntoTheTruststore() throws Exception {
        byte[] pem = pemCertificate("CN=Test Authority");
        List<String> callbacks = new ArrayList<>();

        ImportCertWizard wizard = new ImportCertWizard(controller(), pem, "pem", false, () -> callbacks.add("imported"));
        assertTrue(wizard.isOpened());
        LocatorJ._click(LocatorJ._get(wizard, Button.class, spec -> spec.withText("Import")));

        KeyStore trustStore = engine.getSecurityService().getTrustStore();
        List<String> subjects = new ArrayList<>();
        for (String alias : Collections.list(trustStore.aliases())) {
            subjects.add(((X509Certificate) trustStore.getCertificate(alias)).getSubjectX500Principal().getName());
        }
        assertTrue(subjects.contains("CN=Test Authority"), subjects.toString());
        assertEquals("Import Authority", engine.getExtensionService().getExtensionPoint(IConsoleEventService.class)
                .getEvents(null).get(0).getEventCode());
        assertEquals(List.of("imported"), callbacks);
        assertFalse(wizard.isOpened());
    }

    @Test
    void fetchesTheCertificateOfAnHttpsUrlAndImportsIt() throws Exception {
        pemCertificate("CN=Served Authority");
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(home.resolve("made.p12"))) {
            keys.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, "changeit".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("localhost", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        server.start();
        try {
            ImportCertWizard wizard = new ImportCertWizard(controller(), null, () -> { });
            LocatorJ._setValue(LocatorJ._get(wizard, TextField.class, spec -> spec.withLabel("URL")),
                    "https://localhost:" + server.getAddress().getPort() + "/");
            LocatorJ._click(LocatorJ._get(wizard, Button.class, spec -> spec.withText("Next")));
            LocatorJ._click(LocatorJ._get(wizard, Button.class, spec -> spec.withText("Import")));
        } finally {
            server.stop(0);
        }

        KeyStore trustStore = engine.getSecurityService().getTrustStore();
        List<String> subjects = new ArrayList<>();
        for (String alias : Collections.list(trustStore.aliases())) {
            subjects.add(((X509Certificate) trustStore.getCertificate(alias)).getSubjectX500Principal().getName());
        }
        assertTrue(subjects.contains("CN=Served Authority"), subjects.toString());
    }

    /** A self-signed certificate made with the JDK's keytool, exported as PEM. */
    byte[] pemCertificate(String subject) throws Exception {
        String keytool = new File(System.getProperty("java.home"), "bin/keytool").getAbsolutePath();
        String store = home.resolve("made.p12").toString();
        run(keytool, "-genkeypair", "-alias", "ca", "-keyalg", "RSA", "-keysize", "2048", "-dname", subject,
                "-validity", "30", "-storetype", "PKCS12", "-keystore", store, "-storepass", "changeit");
        Process export = new ProcessBuilder(keytool, "-exportcert", "-rfc", "-alias", "ca", "-keystore", store,
                "-storepass", "changeit").start();
        byte[] pem = export.getInputStream().readAllBytes();
        assertEquals(0, export.waitFor());
        return pem;
    }

    static void run(String... command) throws Exception {
        assertEquals(0, new ProcessBuilder(command).inheritIO().start().waitFor());
    }

    IUIController controller() {
        ConsoleUser user = new ConsoleUser();
        user.setUserId("tester");
        return (IUIController) Proxy.newProxyInstance(IUIController.class.getClassLoader(),
                new Class<?>[] { IUIController.class }, (proxy, method, args) -> {
                    switch (method.getName()) {
                    case "getMessage":
                        return args.length > 1 && args[1] != null ? String.format((String) args[0], (Object[]) args[1]) : args[0];
                    case "getSymmetricEngine":
                        return engine;
                    case "getConsoleUser":
                        return user;
                    case "getConsoleEventService":
                        return engine.getExtensionService().getExtensionPoint(IConsoleEventService.class);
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
}
