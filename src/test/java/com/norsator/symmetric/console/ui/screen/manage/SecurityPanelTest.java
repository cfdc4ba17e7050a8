package com.norsator.symmetric.console.ui.screen.manage;

import static com.github.mvysny.kaributesting.v10.LocatorJ._get;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.model.NodeGroup;
import org.norsator.symmetric.model.NodeGroupLink;
import org.norsator.symmetric.model.NodeGroupLinkAction;
import org.norsator.symmetric.web.SymmetricEngineHolder;
import org.norsator.util.AppUtils;
import org.norsator.util.FormatUtils;
import org.norsator.vaadin.ui.common.TabbedApplicationPanel;

import com.github.mvysny.kaributesting.v10.ButtonKt;
import com.github.mvysny.kaributesting.v10.DownloadKt;
import com.github.mvysny.kaributesting.v10.GridKt;
import com.github.mvysny.kaributesting.v10.MockVaadin;
import com.github.mvysny.kaributesting.v10.UploadKt;
import com.github.mvysny.kaributesting.v10.pro.ConfirmDialogKt;
import com.norsator.symmetric.console.model.CertInfo;
import com.norsator.symmetric.console.model.ConsoleEvent;
import com.norsator.symmetric.console.service.IConsoleEventService;
import com.norsator.symmetric.console.ui.screen.ManageScreen;
import com.norsator.symmetric.console.ui.wizard.cert.ImportCertWizard;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.confirmdialog.ConfirmDialog;
import com.vaadin.flow.component.dialog.Dialog;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.html.Anchor;
import com.vaadin.flow.component.radiobutton.RadioButtonGroup;
import com.vaadin.flow.component.textfield.PasswordField;
import com.vaadin.flow.component.upload.Upload;

/**
 * Manage > Security, opened from the menu as ManageMenuTest does, on an engine whose keystore lies in a temp sym.home:
 * the Server tab's generate, import, backup and export, the Authorities tab's view, delete and export, and the import
 * wizard's Send step to the registration server's child node.
 */
class SecurityPanelTest {

    static SymmetricEngineHolder holder;

    static ISymmetricEngine engine;

    static Path home;

    @BeforeAll
    static void startEngine() throws Exception {
        home = Files.createTempDirectory("security-panel");
        holder = ManageMenuTest.start("security-panel", home);
        engine = holder.getEngines().get("security-panel");
        engine.getConfigurationService().saveNodeGroup(new NodeGroup("store"));
        engine.getConfigurationService().saveNodeGroupLink(new NodeGroupLink("corp", "store", NodeGroupLinkAction.W));
        engine.getRegistrationService().openRegistration("store", "001");
        engine.getSqlTemplate().update("update sym_node set symmetric_version = ? where node_id <> ?", "3.16.0", "000");
    }

    @AfterAll
    static void stopEngine() {
        ManageMenuTest.stop(holder);
    }

    @AfterEach
    void tearDownVaadin() {
        MockVaadin.tearDown();
    }

    /** Manage > Security, on the named tab. */
    static Component open(String tab) {
        ManageScreen screen = ManageMenuTest.open(holder, "Security");
        _get(screen, TabbedApplicationPanel.class).setSelectedTab(tab);
        return tab.equals("Server") ? _get(screen, SecurityPanelTabServer.class) : _get(screen, SecurityPanelTabAuthorities.class);
    }

    static void wizardClick(String text) {
        ButtonKt._click(_get(_get(ImportCertWizard.class), Button.class, spec -> spec.withText(text)));
    }

    static String download(Component tab, String button) {
        return new String(DownloadKt._download(_get(tab, Anchor.class, spec -> spec.withPredicate(
                anchor -> anchor.getChildren().anyMatch(child -> child instanceof Button && ((Button) child).getText().equals(button))))),
                StandardCharsets.UTF_8);
    }

    static List<String> events(String code) {
        return engine.getExtensionService().getExtensionPoint(IConsoleEventService.class).getEvents(null).stream()
                .filter(event -> code.equals(event.getEventCode())).map(ConsoleEvent::getValue).collect(Collectors.toList());
    }

    static String subject() {
        return engine.getSecurityService().getCurrentSslCert().getSubjectX500Principal().getName();
    }

    /** A key pair and its self-signed certificate made by the JDK's keytool, in a PKCS12 file. */
    static byte[] pkcs12(String subject, String password) throws Exception {
        File store = home.resolve(subject.replaceAll("\\W", "") + ".p12").toFile();
        Process keytool = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(), "-genkeypair",
                "-alias", "server", "-keyalg", "RSA", "-keysize", "2048", "-dname", subject, "-validity", "30",
                "-storetype", "PKCS12", "-keystore", store.getPath(), "-storepass", password).redirectErrorStream(true).start();
        keytool.getInputStream().readAllBytes();
        assertEquals(0, keytool.waitFor());
        return Files.readAllBytes(store.toPath());
    }

    static KeyStore.PrivateKeyEntry entry(byte[] pkcs12, String password) throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(new java.io.ByteArrayInputStream(pkcs12), password.toCharArray());
        return (KeyStore.PrivateKeyEntry) store.getEntry("server", new KeyStore.PasswordProtection(password.toCharArray()));
    }

    @Test
    void generateSelfSignedInstallsItAndTheServerTabShowsTheNewSubject() {
        Component tab = open("Server");
        ButtonKt._click(_get(tab, Button.class, spec -> spec.withText("Generate self-signed certificate")));
        wizardClick("Import");

        assertEquals("CN=" + AppUtils.getHostName(), subject());
        assertTrue(tab.getElement().getOuterHTML().contains("CN=" + AppUtils.getHostName()));
        assertEquals(1, events("Generate Certificate").size());
        assertEquals(engine.getSecurityService().exportCurrentSslCert(false), download(tab, "Export certificate to file"));
    }

    @Test
    void importsAPemKeyPairUploadedOnTheServerTab() throws Exception {
        KeyStore.PrivateKeyEntry made = entry(pkcs12("CN=pem.example", "pw1234"), "pw1234");
        String pem = "-----BEGIN PRIVATE KEY-----\n" + Base64.getMimeEncoder().encodeToString(made.getPrivateKey().getEncoded())
                + "\n-----END PRIVATE KEY-----\n" + FormatUtils.convertToPem((X509Certificate) made.getCertificate());
        Component tab = open("Server");
        UploadKt._upload(_get(tab, Upload.class), "server.pem", pem.getBytes(StandardCharsets.US_ASCII));
        wizardClick("Import");
        _get(RadioButtonGroup.class).setValue("No, don't send the certificate to other nodes");
        wizardClick("Finish");

        assertEquals("CN=pem.example", subject());
        assertTrue(events("Import Certificate & Key").contains("CN=pem.example"));
    }

    @Test
    void importsAPkcs12FileWithItsPasswordAndSendsTheCertificateToTheChildNode() throws Exception {
        Component tab = open("Server");
        UploadKt._upload(_get(tab, Upload.class), "server.p12", pkcs12("CN=p12.example", "s3cret"));
        _get(_get(ImportCertWizard.class), PasswordField.class).setValue("s3cret");
        wizardClick("Next");
        wizardClick("Import");
        assertEquals("CN=p12.example", subject());

        wizardClick("Finish");
        List<String> scripts = engine.getSqlTemplate().query("select d.row_data from sym_data d join sym_data_event e on e.data_id = d.data_id"
                + " join sym_outgoing_batch b on b.batch_id = e.batch_id where d.event_type = 'BSH' and b.node_id = ?",
                row -> row.getString("row_data"), "001");
        String pemBody = engine.getSecurityService().exportCurrentSslCert(false).split("\n")[1];
        assertTrue(scripts.stream().anyMatch(script -> script.contains("installTrustedCert") && script.contains(pemBody)), scripts.toString());
    }

    @Test
    void backupAndExportServeTheCurrentKeyAndCertificate() throws Exception {
        engine.getSecurityService().installSslCert(entry(pkcs12("CN=backup.example", "pw1234"), "pw1234"));
        Component tab = open("Server");
        String cert = engine.getSecurityService().exportCurrentSslCert(false);

        String backup = download(tab, "Backup certificate and key to file");
        assertTrue(backup.contains("-----BEGIN PRIVATE KEY-----") && backup.contains(cert), backup);
        String export = download(tab, "Export certificate to file");
        assertEquals(cert, export);
        ButtonKt._click(_get(tab, Button.class, spec -> spec.withText("Backup certificate and key to file")));
        ButtonKt._click(_get(tab, Button.class, spec -> spec.withText("Export certificate to file")));
        assertEquals(1, events("Backup Certificate & Key").size());
        assertEquals(1, events("Export Certificate").size());
    }

    @Test
    void aTrustStoreChangeAsksForARestartThatRestartsTheEngine() throws Exception {
        trust("CN=restart.example");
        // The host server sets this flag when it serves the console on its own: then a restart is offered.
        System.setProperty("symmetric.standalone.web", "true");
        Component tab = open("Authorities");
        select(tab, "restart.example");
        ButtonKt._click(_get(tab, Button.class, spec -> spec.withText("Delete")));
        ConfirmDialogKt._fireConfirm(_get(ConfirmDialog.class));

        Date started = engine.getLastRestartTime();
        Thread.sleep(5);
        ButtonKt._click(_get(_get(ManageScreen.class), Button.class, spec -> spec.withText("Restart")));
        ConfirmDialogKt._fireConfirm(_get(ConfirmDialog.class));
        System.clearProperty("symmetric.standalone.web");
        for (int i = 0; i < 200 && (!engine.isStarted() || engine.getLastRestartTime().equals(started)); i++) {
            Thread.sleep(50);
        }
        assertTrue(engine.isStarted() && engine.getLastRestartTime().after(started));
    }

    static void trust(String subject) throws Exception {
        KeyStore.PrivateKeyEntry made = entry(pkcs12(subject, "pw1234"), "pw1234");
        engine.getSecurityService().installTrustedCert(new KeyStore.TrustedCertificateEntry(made.getCertificate()));
    }

    @SuppressWarnings("unchecked")
    static Grid<CertInfo> select(Component tab, String name) {
        Grid<CertInfo> grid = _get(tab, Grid.class);
        grid.select(GridKt._findAll(grid).stream().filter(info -> info.getName().equals(name)).findFirst().orElseThrow());
        return grid;
    }

    @Test
    void authorityViewShowsTheSelectedCertificate() throws Exception {
        trust("CN=view.example");
        Component tab = open("Authorities");
        select(tab, "view.example");
        ButtonKt._click(_get(tab, Button.class, spec -> spec.withText("View")));
        assertTrue(_get(Dialog.class, spec -> spec.withPredicate(d -> !(d instanceof ImportCertWizard))).getElement().getOuterHTML()
                .contains("CN=view.example"));
    }

    @Test
    void authorityExportServesItsPemAndRecordsTheEvent() throws Exception {
        trust("CN=export.example");
        Component tab = open("Authorities");
        select(tab, "export.example");

        String pem = new String(DownloadKt._download(_get(tab, Anchor.class)), StandardCharsets.UTF_8);
        assertEquals(engine.getSecurityService().exportTrustedCert("export.example"), pem);
        ButtonKt._click(_get(tab, Button.class, spec -> spec.withText("Export")));
        assertTrue(events("Export Authority").contains("export.example"));
    }

    @Test
    void authorityDeleteRemovesItFromTheTruststore() throws Exception {
        trust("CN=delete.example");
        Component tab = open("Authorities");
        Grid<CertInfo> grid = select(tab, "delete.example");
        ButtonKt._click(_get(tab, Button.class, spec -> spec.withText("Delete")));
        ConfirmDialogKt._fireConfirm(_get(ConfirmDialog.class));

        assertFalse(Collections.list(engine.getSecurityService().getTrustStore().aliases()).contains("delete.example"));
        assertTrue(GridKt._findAll(grid).stream().noneMatch(info -> info.getName().equals("delete.example")));
        assertTrue(events("Delete Authority").contains("delete.example"));
    }
}
