/*
 * Checks the Single Sign-On tabs and the Mail Server panel against an in-memory UnboundID LDAP
 * directory and a GreenMail SMTP server, both running in this JVM. start brings up the two servers
 * before the engine, and stop shuts the engine down before the servers. The tests fill in forms by
 * label, save, then read the engine's parameters back, decrypting the values stored with the
 * "enc:" prefix. Test dialogs and the login form are checked through the notifications they show.
 * notifications joins each notification's text with the text of its children; other test classes
 * reuse it.
 */
package com.norsator.symmetric.console.ui.screen.configure;

import static com.github.mvysny.kaributesting.v10.LocatorJ._click;
import static com.github.mvysny.kaributesting.v10.LocatorJ._get;
import static com.github.mvysny.kaributesting.v10.LocatorJ._setValue;
import static com.github.mvysny.kaributesting.v10.NotificationsKt.clearNotifications;
import static com.github.mvysny.kaributesting.v10.NotificationsKt.getNotifications;
import static com.norsator.symmetric.console.ui.screen.configure.GroupEditPanelTest.click;
import static com.norsator.symmetric.console.ui.screen.configure.GroupEditPanelTest.find;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;
import java.nio.file.Path;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.service.IParameterService;
import org.norsator.symmetric.web.SymmetricEngineHolder;

import com.github.mvysny.kaributesting.v10.MockVaadin;
import com.github.mvysny.kaributools.NotificationsKt;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.norsator.symmetric.console.model.ConsoleUser;
import com.norsator.symmetric.console.service.IConsoleUserService;
import com.norsator.symmetric.console.ui.ConsoleTestWindow;
import com.norsator.symmetric.console.ui.MainWindow;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.formlayout.FormLayout.FormItem;
import com.vaadin.flow.component.icon.Icon;
import com.vaadin.flow.component.textfield.PasswordField;
import com.vaadin.flow.component.textfield.TextField;

/**
 * Configure > Single Sign-On and Mail Server against servers in this JVM: an LDAP directory
 * holding user "lee" (password "dir-pass") and an SMTP server.
 */
class SsoAndMailServerTest {

    @TempDir
    static Path home;

    static SymmetricEngineHolder holder;

    static ISymmetricEngine engine;

    static InMemoryDirectoryServer ldap;

    /**
     * A dynamic port is used, and the port actually chosen is read back with getSmtp().getPort().
     */
    static GreenMail mail = new GreenMail(ServerSetupTest.SMTP.dynamicPort());

    @BeforeAll
    static void start() throws Exception {
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=example,dc=org");
        // Port 0 lets the system choose a free port, and ldapUrl reads it back with getListenPort.
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", 0));
        ldap = new InMemoryDirectoryServer(config);
        // Entries are added parent first: the base domain, then "people", then "lee" with password
        // "dir-pass".
        ldap.add("dn: dc=example,dc=org", "objectClass: domain", "dc: example");
        ldap.add("dn: ou=people,dc=example,dc=org", "objectClass: organizationalUnit", "ou: people");
        ldap.add("dn: uid=lee,ou=people,dc=example,dc=org", "objectClass: inetOrgPerson", "uid: lee", "cn: Lee",
                "sn: Lee", "userPassword: dir-pass");
        // Listening starts only once the entries exist, so the first bind already finds "lee".
        ldap.startListening();
        mail.start();
        holder = ConsoleTestWindow.start(home, ConsoleTestWindow.properties("sso-mail", home));
        engine = holder.getEngines().get("sso-mail");
    }

    @AfterAll
    static void stop() {
        ConsoleTestWindow.stop(holder);
        mail.stop();
        ldap.shutDown(true);
    }

    @AfterEach
    void tearDownVaadin() {
        MockVaadin.tearDown();
    }

    @Test
    void ldapTabSavesItsFieldsAndItsTestBindsToTheDirectory() {
        SsoEditPanel panel = ConfigDetailsMenuTest.open(holder, SsoEditPanel.class, "Single Sign-On");
        Component tab = panel.getTab("LDAP").getComponent();
        // Fields are found by the text of their form item label, through item.
        item(tab, TextField.class, "LDAP URL").setValue(ldapUrl());
        item(tab, TextField.class, "Base DN").setValue("ou=people,dc=example,dc=org");
        item(tab, TextField.class, "Search Attribute").setValue("uid");
        item(tab, PasswordField.class, "Admin Password").setValue("admin-pass");
        click(tab, "Save");
        IParameterService parameters = engine.getParameterService();
        assertEquals(ldapUrl(), parameters.getString("console.auth.ldap.host"));
        assertEquals("uid", parameters.getString("console.auth.ldap.searchAttribute"));
        String adminPassword = parameters.getString("console.auth.ldap.admin.password");
        // The stored value carries an "enc:" prefix. Stripping the prefix and decrypting gives
        // back the typed password.
        assertEquals("admin-pass", engine.getSecurityService().decrypt(adminPassword.substring("enc:".length())));

        // The Test dialog binds as "lee". The right password shows the success message, and a
        // wrong one shows the invalid-credentials message.
        assertEquals("User authentication succeeded", testLdap(tab, "dir-pass"));
        assertEquals("Invalid user id or password", testLdap(tab, "wrong-pass"));
    }

    /** Runs the tab's Test dialog for user "lee" and returns the notification it shows. */
    static String testLdap(Component tab, String password) {
        // Cleared first, so the returned string holds only this test's notifications, one per
        // line.
        clearNotifications();
        click(tab, "Test");
        LdapSsoTab.LdapTestDialog dialog = _get(LdapSsoTab.LdapTestDialog.class);
        _setValue(_get(dialog, TextField.class, spec -> spec.withLabel("User Id")), "lee");
        _setValue(_get(dialog, PasswordField.class, spec -> spec.withLabel("Password")), password);
        _click(_get(dialog, Button.class, spec -> spec.withText("Test")));
        // The dialog is closed because Karibu's _get expects exactly one match, and the next call
        // opens a new dialog.
        dialog.close();
        return String.join("\n", notifications());
    }

    @Test
    void anLdapUserLogsInWithTheDirectorysPasswordOnly() {
        IParameterService parameters = engine.getParameterService();
        // The LDAP parameters are saved straight to the engine instead of through the tab.
        parameters.saveParameter("ALL", "ALL", "console.auth.ldap.host", ldapUrl(), "test");
        parameters.saveParameter("ALL", "ALL", "console.auth.ldap.baseDN", "ou=people,dc=example,dc=org", "test");
        parameters.saveParameter("ALL", "ALL", "console.auth.ldap.searchAttribute", "uid", "test");
        ConsoleUser user = new ConsoleUser();
        user.setUserId("lee");
        user.setFirstName("Lee");
        user.setRole("ADMIN");
        // The user's authentication method is LDAP and no console password is set, so only the
        // directory's password can log this user in.
        user.setAuthenticationMethod("LDAP");
        user.setCreateTime(new Date());
        engine.getExtensionService().getExtensionPoint(IConsoleUserService.class).save(user);

        MainWindow window = ConsoleTestWindow.open(holder);
        ConsoleTestWindow.login("lee", "wrong-pass");
        // A rejected login leaves the window with no console user and shows the invalid message.
        assertNull(window.getConsoleUser());
        assertTrue(notifications().contains("Invalid user id or password"), notifications().toString());
        ConsoleTestWindow.login("lee", "dir-pass");
        assertEquals("lee", window.getConsoleUser().getUserId());
    }

    @Test
    void samlTabSavesItsParameters() {
        SsoEditPanel panel = ConfigDetailsMenuTest.open(holder, SsoEditPanel.class, "Single Sign-On");
        Component tab = panel.getTab("SAML").getComponent();
        item(tab, TextField.class, "IDP Entity ID").setValue("https://idp.example.org");
        item(tab, TextField.class, "IDP SSO Service URL").setValue("https://idp.example.org/sso");
        item(tab, TextField.class, "IDP Metadata URL").setValue("https://idp.example.org/metadata");
        click(tab, "Save");
        assertEquals("https://idp.example.org/sso", engine.getParameterService().getString("console.auth.saml.idp.sso.service.url"));
        // The group attribute reads back as "group" although the test never types it.
        assertEquals("group", engine.getParameterService().getString("console.auth.saml.groupAttribute"));
    }

    @Test
    void oAuth2TabSavesItsParametersWithTheSecretsEncrypted() {
        SsoEditPanel panel = ConfigDetailsMenuTest.open(holder, SsoEditPanel.class, "Single Sign-On");
        Component tab = panel.getTab("OAuth 2.0/OIDC").getComponent();
        // The copy icon is found by its title attribute. ConsoleTestWindow.copied checks for
        // "/openid/".
        _click(_get(tab, Icon.class, spec -> spec.withAttribute("title", "Copy Redirect URI")));
        assertTrue(ConsoleTestWindow.copied("/openid/"));
        item(tab, TextField.class, "Client Secret").setValue("top-secret");
        item(tab, TextField.class, "Client ID").setValue("console");
        item(tab, TextField.class, "Authorization Endpoint").setValue("https://op.example.org/auth");
        item(tab, TextField.class, "Token Endpoint").setValue("https://op.example.org/token");
        item(tab, TextField.class, "JWKS URI").setValue("https://op.example.org/jwks");
        item(tab, TextField.class, "Issuer").setValue("https://op.example.org");
        item(tab, TextField.class, "Role Map").setValue("admins==ADMIN");
        click(tab, "Save");
        IParameterService parameters = engine.getParameterService();
        assertEquals("https://op.example.org/token", parameters.getString("console.auth.oauth2.token.endpoint"));
        String secret = parameters.getString("console.auth.oauth2.client.secret");
        // The secret must be stored with the "enc:" prefix and must not contain the plain text.
        assertTrue(secret.startsWith("enc:") && !secret.contains("top-secret"), secret);
        assertEquals("top-secret", engine.getSecurityService().decrypt(secret.substring("enc:".length())));
    }

    @Test
    void aUserWhoMayOnlyReadCannotImportAnOAuth2DiscoveryDocument() {
        ConsoleTestWindow.addUser(engine, "reader", "READ");
        ConfigDetailsMenuTest.details(holder, "reader");
        SsoEditPanel panel = ConfigDetailsMenuTest.show(SsoEditPanel.class, "Single Sign-On");
        Component tab = panel.getTab("OAuth 2.0/OIDC").getComponent();
        // With only the READ role, the import button is disabled.
        assertFalse(_get(tab, Button.class, spec -> spec.withText("Import Discovery URI")).isEnabled());
    }

    @Test
    void mailServerTestsTheConnectionAndSendsATestEmail() throws Exception {
        MailServerEditPanel panel = ConfigDetailsMenuTest.open(holder, MailServerEditPanel.class, "Mail Server");
        _get(panel, TextField.class, spec -> spec.withLabel("Hostname")).setValue("127.0.0.1");
        _get(panel, TextField.class, spec -> spec.withLabel("From Address")).setValue("console@example.org");
        TextField port = _get(panel, TextField.class, spec -> spec.withLabel("Port"));
        // The port comes from GreenMail's dynamic SMTP setup.
        port.setValue(String.valueOf(mail.getSmtp().getPort()));
        click(panel, "Test Connection");
        assertEquals(List.of("Mail server test was successful."), notifications());

        click(panel, "Send Test Email");
        MailServerEditPanel.SendTestEmailDialog dialog = _get(MailServerEditPanel.SendTestEmailDialog.class);
        _setValue(_get(dialog, TextField.class), "ops@example.org");
        _click(_get(dialog, Button.class, spec -> spec.withText("Send")));
        // GreenMail must have received exactly one message, addressed to the recipient typed into
        // the dialog.
        assertEquals(1, mail.getReceivedMessages().length);
        assertEquals("ops@example.org", mail.getReceivedMessages()[0].getAllRecipients()[0].toString());

        // Binding port 0 obtains a free port. The socket closes when the block ends, so nothing
        // listens there and the next connection test fails.
        try (ServerSocket closed = new ServerSocket(0)) {
            port.setValue(String.valueOf(closed.getLocalPort()));
        }
        clearNotifications();
        click(panel, "Test Connection");
        // The notification text and its children's text are joined with no separator, which is why
        // "Error" runs straight into the message.
        assertTrue(notifications().get(0).startsWith("ErrorMail server test failed."), notifications().toString());
    }

    static String ldapUrl() {
        return "ldap://127.0.0.1:" + ldap.getListenPort();
    }

    /** The field of the form item with the given label. */
    static <T extends Component> T item(Component root, Class<T> type, String label) {
        // The label is compared with the form item's whole recursive text. An AssertionError names
        // the label when no item matches.
        FormItem item = find(root, FormItem.class).filter(i -> label.equals(i.getElement().getTextRecursively()))
                .findFirst().orElseThrow(() -> new AssertionError("no " + label));
        return find(item, type).findFirst().orElseThrow();
    }

    static List<String> notifications() {
        // Each entry is the notification's own text followed by the text of each child component,
        // joined with no separator.
        return getNotifications().stream()
                .map(n -> NotificationsKt.getText(n) + n.getChildren().map(c -> c.getElement().getTextRecursively()).collect(Collectors.joining()))
                .collect(Collectors.toList());
    }
}
