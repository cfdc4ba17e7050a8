/*
 * Drives the Authorities tab through Karibu's mocked Vaadin UI against a real engine, started
 * fresh for each test in its own temp home. Each test uses the JDK's keytool to make a self-signed
 * certificate in made.p12 under that home. It hands the certificate to ImportCertWizard in one of
 * two ways: as uploaded PEM bytes, or served by a local HttpsServer whose URL is typed into the
 * wizard. trusted() then reads the engine's trust store back to show the subject was installed.
 * The upload test also checks the console event log, the wizard's closing, the tab's grid and the
 * restart notice.
 */
package com.norsator.symmetric.console.ui.wizard.cert;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.web.SymmetricEngineHolder;
import org.norsator.vaadin.ui.common.TabbedApplicationPanel;

import com.github.mvysny.kaributesting.v10.GridKt;
import com.github.mvysny.kaributesting.v10.LocatorJ;
import com.github.mvysny.kaributesting.v10.MockVaadin;
import com.github.mvysny.kaributesting.v10.UploadKt;
import com.norsator.symmetric.console.model.CertInfo;
import com.norsator.symmetric.console.service.IConsoleEventService;
import com.norsator.symmetric.console.ui.ConsoleTestWindow;
import com.norsator.symmetric.console.ui.screen.ManageScreen;
import com.norsator.symmetric.console.ui.screen.manage.SecurityPanelTabAuthorities;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.component.upload.Upload;

/**
 * Certificates imported on Manage › Security › Authorities, from a PEM file uploaded or from an HTTPS URL, are
 * installed into the engine's trusted keystore on Import, and the tab then lists them and asks for a restart.
 */
class ImportCertWizardTest {

    /**
     * JUnit gives every test method a new directory here, so made.p12 and the engine's files never
     * carry over from one test to the next.
     */
    @TempDir
    Path home;

    /**
     * Both fields are set anew by startEngine before each test; engine is the entry keyed "cert",
     * the name passed to properties.
     */
    SymmetricEngineHolder holder;

    ISymmetricEngine engine;

    @BeforeEach
    void startEngine() {
        holder = ConsoleTestWindow.start(home, ConsoleTestWindow.properties("cert", home));
        engine = holder.getEngines().get("cert");
    }

    /**
     * Tears down the mocked Vaadin environment and stops this test's engine, so each test begins
     * with a fresh UI and engine.
     */
    @AfterEach
    void tearDown() {
        MockVaadin.tearDown();
        ConsoleTestWindow.stop(holder);
    }

    @Test
    void importsAPemCertificateIntoTheTruststore() throws Exception {
        // These bytes are exactly what keytool's -exportcert -rfc printed; they go to the Upload
        // under a file name as a browser would send them.
        byte[] pem = pemCertificate("CN=Test Authority");
        Component tab = authorities();
        // The upload alone opens the wizard, so it is then looked up across the whole UI, not only
        // under the tab.
        UploadKt._upload(LocatorJ._get(tab, Upload.class), "authority.pem", pem);
        ImportCertWizard wizard = LocatorJ._get(ImportCertWizard.class);
        LocatorJ._click(LocatorJ._get(wizard, Button.class, spec -> spec.withText("Import")));

        // Subjects come back as X500Principal.getName() formats them, so the -dname given to
        // keytool matches as written; the list doubles as the failure message.
        assertTrue(trusted().contains("CN=Test Authority"), trusted().toString());
        // The import must also log a console event with the code "Import Authority" among those
        // getEvents(null) returns.
        assertTrue(engine.getExtensionService().getExtensionPoint(IConsoleEventService.class).getEvents(null)
                .stream().anyMatch(e -> e.getEventCode().equals("Import Authority")));
        assertFalse(wizard.isOpened());
        // The grid lists the certificate by its common name alone, Test Authority, not by the full
        // distinguished name.
        @SuppressWarnings("unchecked")
        Grid<CertInfo> grid = LocatorJ._get(tab, Grid.class);
        assertTrue(GridKt._findAll(grid).stream().anyMatch(info -> info.getName().equals("Test Authority")));
        // Karibu's _get fails unless exactly one matching Span exists, so this line is the
        // assertion that the restart notice is shown.
        LocatorJ._get(Span.class, spec -> spec.withText("Settings have changed and require a restart to take effect."));
    }

    @Test
    void fetchesTheCertificateOfAnHttpsUrlAndImportsIt() throws Exception {
        // Called only so keytool leaves the key pair in made.p12 for the server to present; the
        // PEM it returns is not used here.
        pemCertificate("CN=Served Authority");
        // The store is opened with the same password keytool was given, which is also needed to
        // unlock the private key below.
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(home.resolve("made.p12"))) {
            keys.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, "changeit".toCharArray());
        // The TLS context presents the self-signed identity from made.p12; null trust managers and
        // random source leave those to the JDK defaults.
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);
        // Port 0 lets the system pick a free port, which is read back through getAddress() to
        // build the URL.
        HttpsServer server = HttpsServer.create(new InetSocketAddress("localhost", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        // Every request gets an empty 204 reply; the test checks only that the served
        // certificate's subject ends up trusted.
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        server.start();
        // The finally block stops the server at once even if a locator throws, so its port and
        // thread don't outlive the test.
        try {
            LocatorJ._click(LocatorJ._get(authorities(), Button.class, spec -> spec.withText("Import URL")));
            ImportCertWizard wizard = LocatorJ._get(ImportCertWizard.class);
            LocatorJ._setValue(LocatorJ._get(wizard, TextField.class, spec -> spec.withLabel("URL")),
                    "https://localhost:" + server.getAddress().getPort() + "/");
            // Next and Import are both clicked while the server is still running.
            LocatorJ._click(LocatorJ._get(wizard, Button.class, spec -> spec.withText("Next")));
            LocatorJ._click(LocatorJ._get(wizard, Button.class, spec -> spec.withText("Import")));
        } finally {
            server.stop(0);
        }

        // Checked after the server is gone, so the certificate must already have been stored in
        // the trust store.
        assertTrue(trusted().contains("CN=Served Authority"), trusted().toString());
    }

    /** Manage › Security, its Authorities tab. */
    Component authorities() {
        // Opens the console tabs on every call, then walks Manage, its Security menu and the
        // Authorities tab. The returned panel lets callers scope locators to the tab.
        ConsoleTestWindow.openTabs(holder);
        ManageScreen screen = ConsoleTestWindow.tab(ManageScreen.class, "Manage");
        ConsoleTestWindow.menu(screen, "Security");
        LocatorJ._get(screen, TabbedApplicationPanel.class).setSelectedTab("Authorities");
        return LocatorJ._get(screen, SecurityPanelTabAuthorities.class);
    }

    /**
     * Collects the subject DN of each alias in the engine's trust store; each entry is read as an
     * X.509 certificate.
     */
    List<String> trusted() throws Exception {
        KeyStore trustStore = engine.getSecurityService().getTrustStore();
        List<String> subjects = new ArrayList<>();
        for (String alias : Collections.list(trustStore.aliases())) {
            subjects.add(((X509Certificate) trustStore.getCertificate(alias)).getSubjectX500Principal().getName());
        }
        return subjects;
    }

    /** A self-signed certificate made with the JDK's keytool, exported as PEM. */
    byte[] pemCertificate(String subject) throws Exception {
        // keytool is taken from the running JDK's java.home, so the test needs no PATH setup.
        String keytool = new File(System.getProperty("java.home"), "bin/keytool").getAbsolutePath();
        // Each test calls this once, so the single "ca" alias is generated only once per store.
        String store = home.resolve("made.p12").toString();
        // Makes a 2048-bit RSA key pair with a self-signed certificate valid for 30 days; run
        // fails the test if keytool exits non-zero.
        run(keytool, "-genkeypair", "-alias", "ca", "-keyalg", "RSA", "-keysize", "2048", "-dname", subject,
                "-validity", "30", "-storetype", "PKCS12", "-keystore", store, "-storepass", "changeit");
        // -rfc makes the export Base64 PEM text on stdout rather than DER bytes.
        Process export = new ProcessBuilder(keytool, "-exportcert", "-rfc", "-alias", "ca", "-keystore", store,
                "-storepass", "changeit").start();
        // Stdout is read to the end before waitFor, so keytool cannot block on a full pipe.
        byte[] pem = export.getInputStream().readAllBytes();
        assertEquals(0, export.waitFor());
        return pem;
    }

    static void run(String... command) throws Exception {
        // inheritIO sends the tool's output to the test console; any non-zero exit code fails the
        // assertion.
        assertEquals(0, new ProcessBuilder(command).inheritIO().start().waitFor());
    }
}
