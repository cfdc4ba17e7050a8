/*
 * Builds the console login window and runs every login attempt from it: password, LDAP, SAML and
 * OAuth 2.0/OIDC. Choosing a node reads that engine's parameters, sets the intro text, and
 * replaces the click handlers of the SAML and OAuth2 buttons. All attempts go through
 * login(String, boolean, boolean), which selects the engine, looks up the console user and either
 * authenticates that user or builds a temporary user from a mapped role. A successful attempt
 * passes checkMaxSessions and then finishValidLogin, which opens an OTP dialog or registers an
 * AppSession. SAML and OAuth2 leave the page, and on return the attach listeners use session
 * attributes to finish the login.
 */
package com.norsator.symmetric.console.ui.screen;

import com.norsator.symmetric.console.authentication.ConsoleAuthenticationConnectionException;
import com.norsator.symmetric.console.authentication.ConsoleAuthenticationCredentialException;
import com.norsator.symmetric.console.authentication.ConsoleAuthenticationException;
import com.norsator.symmetric.console.model.AppSession;
import com.norsator.symmetric.console.model.ConsoleEvent;
import com.norsator.symmetric.console.model.ConsoleUser;
import com.norsator.symmetric.console.service.IConsoleUserAuthentication;
import com.norsator.symmetric.console.service.IConsoleUserAuthentication.AuthenticationStatus;
import com.norsator.symmetric.console.service.IConsoleUserService;
import com.norsator.symmetric.console.service.impl.UserAuthenticationInternal;
import com.norsator.symmetric.console.service.impl.UserAuthenticationLDAP;
import com.norsator.symmetric.console.service.impl.UserAuthenticationOAUTH2;
import com.norsator.symmetric.console.service.impl.UserAuthenticationSAML;
import com.norsator.symmetric.console.ui.AppSessionManager;
import com.norsator.symmetric.console.ui.common.IUIController;
import com.norsator.symmetric.console.ui.common.UIWindow;
import com.norsator.symmetric.console.ui.common.UiUtils;
import com.vaadin.flow.component.Key;
import com.vaadin.flow.component.Shortcuts;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.confirmdialog.ConfirmDialog;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.icon.Icon;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.notification.Notification;
import com.vaadin.flow.component.notification.Notification.Position;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.page.Page;
import com.vaadin.flow.component.select.Select;
import com.vaadin.flow.component.textfield.PasswordField;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.data.value.ValueChangeMode;
import com.vaadin.flow.server.VaadinService;
import com.vaadin.flow.server.VaadinServletRequest;
import com.vaadin.flow.server.VaadinSession;
import com.vaadin.flow.server.WrappedSession;
import com.vaadin.flow.shared.Registration;

import jakarta.servlet.http.HttpServletRequest;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.function.Supplier;

import org.apache.commons.lang3.StringUtils;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.model.Node;
import org.norsator.symmetric.service.IParameterService;
import org.norsator.symmetric.web.ServletUtils;
import org.norsator.util.AppUtils;
import org.norsator.vaadin.ui.common.CommonUiUtils;
import org.norsator.vaadin.ui.common.Label;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A window that is also a LoginListener: its own login(ConsoleUser, boolean) forwards to the
 * wrapped listener, then records the login event.
 */
public class LoginDialog extends UIWindow implements LoginListener {

    private static final long serialVersionUID = 1L;

    final Logger log = LoggerFactory.getLogger(getClass());

    /**
     * Shows the selected node's login.intro.text parameter, and is hidden when that text is blank.
     */
    private Label introLabel;

    private TextField userField;

    private PasswordField passwordField;

    /**
     * Holds an engine name; login reads it first to choose the engine that every later lookup
     * uses.
     */
    private Select<String> engineField;

    private Button samlButton;

    private Button oAuth2Button;

    /**
     * Kept so that the handler added for the previous node can be removed; without the removal,
     * one click would run the handlers of every node chosen so far.
     */
    private Registration samlButtonRegistration;

    private Registration oAuth2ButtonRegistration;

    /**
     * Notified on success and handed on to the forgot-password, change-password and OTP dialogs.
     */
    private LoginListener loginListener;

    /**
     * Assigned only in finishValidLogin, on the path without OTP.
     */
    private AppSession appSession;

    /**
     * Builds the fields, fills the node list and selects the first node, which fires the node
     * listener and sets up the external login buttons.
     */
    public LoginDialog(LoginListener loginListener, IUIController controller) {
        super(controller, "SymmetricDS Pro Login");
        this.loginListener = loginListener;

        setWidth("500px");
        setResizable(false);
        setModal(false);
        addClassName("show-backdrop");

        controller.setPageTitle("SymmetricDS Pro Login");

        VerticalLayout layout = new VerticalLayout();
        layout.setSpacing(true);
        layout.setClassName("dialog-content");

        introLabel = new Label("");
        layout.add(introLabel);

        setWidth("400px");

        userField = new TextField(controller.getMessage("User Id"));
        userField.setWidthFull();
        userField.getStyle().set("padding-top", "4px");
        // Enter in the user field submits the current user id and password with both external
        // flags false, so only the password or LDAP paths can run.
        Shortcuts.addShortcutListener(userField, () -> login(userField.getValue(), false, false), Key.ENTER).listenOn(userField);
        layout.add(userField);

        String passwordCaption = controller.getMessage("Password");
        passwordField = new PasswordField(passwordCaption);
        // EAGER sends each keystroke to the server, so the value read when Enter triggers login
        // matches what was typed, even though the field never lost focus.
        passwordField.setValueChangeMode(ValueChangeMode.EAGER);
        passwordField.setWidthFull();
        passwordField.getStyle().set("padding-top", "4px");
        Shortcuts.addShortcutListener(passwordField, () -> login(userField.getValue(), false, false), Key.ENTER).listenOn(passwordField);
        layout.add(passwordField);

        Collection<ISymmetricEngine> engines = controller.getSymmetricEngines();
        List<String> registrationEngineNames = new ArrayList<>();
        List<String> engineNames = new ArrayList<>();
        // Only initialized engines are offered; registration servers go into their own list so
        // they can be placed first.
        for (ISymmetricEngine engine : engines) {
            if (engine.isInitialized()) {
                String engineName = engine.getEngineName();
                if (engine.getNodeService().isRegistrationServer()) {
                    registrationEngineNames.add(engineName);
                } else {
                    engineNames.add(engineName);
                }
            }
        }
        Collections.sort(registrationEngineNames, String.CASE_INSENSITIVE_ORDER);
        Collections.sort(engineNames, String.CASE_INSENSITIVE_ORDER);
        // Registration servers come first, each group sorted case-insensitively. Example:
        // registration ["corp"] and others ["store2", "Store1"] give ["corp", "Store1", "store2"],
        // and "corp" becomes the default at the setValue call below.
        engineNames.addAll(0, registrationEngineNames);
        engineField = new Select<>();
        engineField.setItems(engineNames);
        engineField.setLabel("Node");
        engineField.setWidthFull();
        engineField.getStyle().set("padding-top", "4px");
        engineField.setEmptySelectionAllowed(false);
        // Runs on every node change, including the first setValue; the engine is found again by
        // name among the controller's engines.
        engineField.addValueChangeListener(event -> {
            // The old handlers are removed before new ones are added, so each button keeps at most
            // one handler from this listener.
            if (samlButtonRegistration != null) {
                samlButtonRegistration.remove();
            }
            if (oAuth2ButtonRegistration != null) {
                oAuth2ButtonRegistration.remove();
            }
            String introText = "";
            Collection<ISymmetricEngine> engineCollection = controller.getSymmetricEngines();
            for (ISymmetricEngine engine : engineCollection) {
                if (engine.getEngineName().equals(event.getValue())) {
                    IParameterService parameterService = engine.getParameterService();
                    introText = parameterService.getString("login.intro.text");
                    // SAML is offered when a role group map is set, or when at least one console
                    // user is configured with the SAML method; the user scan runs only if the map
                    // is blank.
                    boolean allowSaml = StringUtils
                            .isNotBlank(parameterService.getString("console.auth.saml.role.group.map"));
                    if (!allowSaml) {
                        for (ConsoleUser user : controller.getConsoleUserService().findConsoleUsers()) {
                            if ("SAML".equals(user.getAuthenticationMethod())) {
                                allowSaml = true;
                                break;
                            }
                        }
                    }
                    boolean allowOAuth2 = StringUtils
                            .isNotBlank(parameterService.getString("console.auth.oauth2.role.map"));
                    if (!allowOAuth2) {
                        for (ConsoleUser user : controller.getConsoleUserService().findConsoleUsers()) {
                            if ("OAUTH2".equals(user.getAuthenticationMethod())) {
                                allowOAuth2 = true;
                                break;
                            }
                        }
                    }
                    List<String> missingParameters = new ArrayList<>();
                    // The required-parameter check is skipped when a SAML properties file is
                    // named. Each blank parameter is listed, and the IdP metadata URL and the
                    // certificate count as a single requirement that either one meets.
                    if (allowSaml && StringUtils.isBlank(parameterService.getString("console.auth.saml.properties.file"))) {
                        if (StringUtils.isBlank(parameterService.getString("console.auth.saml.sp.nameid.format"))) {
                            missingParameters.add("console.auth.saml.sp.nameid.format");
                        }
                        if (StringUtils.isBlank(parameterService.getString("console.auth.saml.idp.entityid"))) {
                            missingParameters.add("console.auth.saml.idp.entityid");
                        }
                        if (StringUtils.isBlank(parameterService.getString("console.auth.saml.idp.sso.service.url"))) {
                            missingParameters.add("console.auth.saml.idp.sso.service.url");
                        }
                        if (StringUtils.isBlank(parameterService.getString("console.auth.saml.idp.metadata.url"))
                                && StringUtils.isBlank(parameterService.getString("console.auth.saml.idp.cert"))) {
                            missingParameters
                                    .add("console.auth.saml.idp.metadata.url or console.auth.saml.idp.cert");
                        }
                    }
                    if (missingParameters.isEmpty()) {
                        // The click marks the Vaadin session as waiting for SAML (checkForSaml
                        // reads this on return), then sends the browser to the current path with
                        // "/app" replaced by "/saml/<node>/sso". Example: "/console/app" with node
                        // "corp" gives "/console/saml/corp/sso". Only the path is used, so any
                        // query string is dropped.
                        samlButtonRegistration = samlButton.addClickListener(e -> {
                            VaadinSession.getCurrent().setAttribute("waitingForSaml", Boolean.TRUE);
                            controller.setLoggingInWithSaml(true);
                            Page page = UI.getCurrent().getPage();
                            page.fetchCurrentURL(url -> {
                                String urlString = url.getPath().replace("/app", "/saml/" + event.getValue() + "/sso");
                                page.setLocation(urlString);
                            });
                        });
                    } else {
                        // With parameters missing, the click only reports them, such as
                        // "[console.auth.saml.idp.entityid]".
                        samlButtonRegistration = samlButton.addClickListener(e -> {
                            Notification.show(String.format("The following parameters must be set to enable SAML: %s", missingParameters), 15000,
                                    Position.BOTTOM_END);
                        });
                    }
                    // The handler is always registered, but the button shows only when SAML is
                    // allowed.
                    samlButton.setVisible(allowSaml);
                    // Has to follow the removal of the old OAuth2 registration at the top of this
                    // listener, because it stores the new one.
                    handleOAuth2(allowOAuth2, parameterService, engine);
                    oAuth2Button.setVisible(allowOAuth2);
                    break;
                }
            }
            // If no engine matches the chosen name, the intro text stays empty and the label is
            // hidden.
            introLabel.setText(introText);
            introLabel.setVisible(StringUtils.isNotBlank(introText));
        });
        layout.add(engineField);

        samlButton = new Button(controller.getMessage("Login with SAML"), new Icon(VaadinIcon.EXTERNAL_LINK));
        samlButton.setWidthFull();
        layout.add(samlButton);

        oAuth2Button = new Button(controller.getMessage("Login with OAuth 2.0/OIDC"), new Icon(VaadinIcon.EXTERNAL_LINK));
        oAuth2Button.setWidthFull();
        layout.add(oAuth2Button);

        // Must run after both buttons exist, because the value change fires the listener above and
        // that listener registers click handlers on them. With no engines the value is null.
        engineField.setValue(engineNames.size() > 0 ? engineNames.get(0) : null);

        Button loginButton = UiUtils.createPrimaryButton(controller.getMessage("Login"), e -> login(userField.getValue(), false, false), false);

        // Closes this dialog and passes the typed user id to the forgot-password dialog.
        Button forgotPasswordButton = UiUtils.createLinkButton("Forgot Password?", null, e -> {
            close();
            new ForgotPasswordDialog(loginListener, controller, userField.getValue()).open();
        });
        forgotPasswordButton.getStyle().set("margin-right", "auto");

        addAndExpand(layout);
        getFooter().add(forgotPasswordButton, loginButton);

        // Attach listeners handle the return from an external SAML or OAuth2 login, when this
        // dialog is attached again in the same Vaadin session.
        addAttachListener(e -> checkForSaml());
        addAttachListener(e -> checkForOAuth2());
    }

    public void setFocus() {
        userField.focus();
    }

    /**
     * Registers the OAuth2 button's click handler for the chosen engine. The seven parameters are
     * checked only when OAuth2 is allowed; otherwise the list stays empty and the redirect handler
     * is still registered, while the caller keeps the button hidden.
     */
    private void handleOAuth2(boolean allowOAuth2, IParameterService parameterService, ISymmetricEngine engine) 
    {
        List<String> missingOAuth2Parameters = new ArrayList<>();
        if (allowOAuth2)
        {
            if (StringUtils.isBlank(parameterService.getString("console.auth.oauth2.client.id"))) 
                {
                    missingOAuth2Parameters.add("console.auth.oauth2.client.id");
                }
            if (StringUtils.isBlank(parameterService.getString("console.auth.oauth2.client.secret"))) 
                {
                    missingOAuth2Parameters.add("console.auth.oauth2.client.secret");
                }
            if (StringUtils.isBlank(parameterService.getString("console.auth.oauth2.authorization.endpoint")))
                {
                    missingOAuth2Parameters.add("console.auth.oauth2.authorization.endpoint");
                }
            if (StringUtils.isBlank(parameterService.getString("console.auth.oauth2.token.endpoint")))
                {
                    missingOAuth2Parameters.add("console.auth.oauth2.token.endpoint");
                }
            if (StringUtils.isBlank(parameterService.getString("console.auth.oauth2.discovery.jwks.uri")))
                {
                    missingOAuth2Parameters.add("console.auth.oauth2.discovery.jwks.uri");
                }
            if (StringUtils.isBlank(parameterService.getString("console.auth.oauth2.issuer")))
                {
                    missingOAuth2Parameters.add("console.auth.oauth2.issuer");
                }
            if (StringUtils.isBlank(parameterService.getString("console.auth.oauth2.role.map")))
                {
                    missingOAuth2Parameters.add("console.auth.oauth2.role.map");
                }
        }
        if (missingOAuth2Parameters.isEmpty()) 
                {
                    // The click sets the waitingForOAuth2 attribute read by checkForOAuth2, then
                    // builds an authorization-code request as
                    // "<endpoint>?client_id=<id>&redirect_uri=<uri>&response_type=code&scope=openid+profile+email",
                    // with the values joined as they are.
                    oAuth2ButtonRegistration = oAuth2Button.addClickListener(e -> {
                        VaadinSession.getCurrent().setAttribute("waitingForOAuth2", Boolean.TRUE);
                        controller.setLoggingInWithOAuth2(true);
                        String clientId = parameterService.getString("console.auth.oauth2.client.id");
                        // A client id stored with the "enc:" prefix is decrypted by the engine's
                        // security service after the prefix is removed; any other value is used as
                        // it stands.
                        if (clientId != null && clientId.startsWith("enc:")) 
                        {
                            clientId = engine.getSecurityService().decrypt(clientId.substring("enc:".length()));
                        }
                        // The redirect URI comes from the engine's sync URL; see
                        // getOAuth2RedirectUri.
                        String redirectUri = getOAuth2RedirectUri(engine.getSyncUrl());
                        String authorizationURL = parameterService.getString("console.auth.oauth2.authorization.endpoint");
                        String urlString = authorizationURL + "?client_id=" + clientId + "&redirect_uri=" + redirectUri
                            + "&response_type=code&scope=openid+profile+email";
                        Page page = UI.getCurrent().getPage();
                        // The fetched URL is not used; the callback only runs the redirect to the
                        // URL built above.
                        page.fetchCurrentURL(url -> {
                            UI.getCurrent().getPage().setLocation(urlString);
                        });
                    });
                } else {
                    // With parameters missing, the click only lists them.
                    oAuth2ButtonRegistration = oAuth2Button.addClickListener(e -> {
                        Notification.show(String.format("The following parameters must be set to enable %s: %s",
                            "OAuth 2.0/OIDC", missingOAuth2Parameters),
                            15000, Position.BOTTOM_END);
                    });
                }
    }

    /**
     * The single entry point for every kind of login. The username is the typed id, the SAML
     * nameId or the OAuth2 username. A known user is authenticated by that user's configured
     * method. An unknown user can get in only through a configured SAML, LDAP or OAuth2 role
     * mapping, as a temporary user.
     */
    protected void login(String username, boolean isSaml, boolean isOAuth2) {
        // Must come first: the engine chosen here supplies the user service, the parameters and
        // the node id used in the rest of the method.
        controller.setSymmetricEngine(engineField.getValue());
        IConsoleUserService userService = controller.getConsoleUserService();
        ConsoleUser user = userService.findConsoleUser(username);
        IParameterService parameterService = controller.getSymmetricEngine().getParameterService();
        if (user != null) {
            IConsoleUserAuthentication authenticationMethod = userService.getConsoleUserAuthentication(user);
            // A null method means the user's authentication method has no implementation; both
            // external-login flags are cleared so a later attempt starts clean.
            if (authenticationMethod == null) {
                controller.setLoggingInWithSaml(false);
                controller.setLoggingInWithOAuth2(false);
                Notification.show(String.format("No support for the user's defined authentication method '%s'.", user.getAuthenticationMethod()), 15000,
                        Position.BOTTOM_END);
                return;
            }
            // A SAML return for a user whose configured method is not SAML is refused.
            if (isSaml && !(authenticationMethod instanceof UserAuthenticationSAML)) {
                controller.setLoggingInWithSaml(false);
                Notification.show(String.format("Failed to log in using SAML. User '%s' doesn't use SAML authentication.", username), 15000,
                        Position.BOTTOM_END);
                return;
            }
            try {
                String password = passwordField.getValue();
                String nodeId = controller.getSymmetricEngine().getNodeId();
                String ip = VaadinSession.getCurrent().getBrowser().getAddress();
                AuthenticationStatus status;
                boolean showInvalidNotification = true;
                // LDAP goes through tryLdap, which returns a status, a Notification it already
                // showed, or null. A status is used as it is. A Notification becomes INVALID
                // without a second message. Null becomes INVALID with the generic message.
                if (authenticationMethod instanceof UserAuthenticationLDAP) {
                    Object statusObj = tryLdap(() -> {
                        return authenticationMethod.authenticate(username, password, controller.getSymmetricEngine());
                    });
                    if (statusObj instanceof AuthenticationStatus) {
                        status = (AuthenticationStatus) statusObj;
                    } else {
                        status = AuthenticationStatus.INVALID;
                        showInvalidNotification = statusObj == null;
                    }
                } else {
                    // Other methods throw their failures as exceptions, which the catch clauses
                    // below handle.
                    status = authenticationMethod.authenticate(username, password, controller.getSymmetricEngine());
                }

                // Login finishes here only if no session-limit dialog opened; when one does, its
                // Yes button finishes the login instead.
                if (status.equals(AuthenticationStatus.VALID)) {
                    if (!checkMaxSessions(user)) {
                        finishValidLogin(user);
                    }
                } else if (status.equals(AuthenticationStatus.DISABLED)) {
                    // A disabled user gets the configured failure delay and a console event. The
                    // message asks for a password reset only for internal users, and asks for the
                    // user to be enabled for all other methods.
                    controller.setLoggingInWithSaml(false);
                    controller.setLoggingInWithOAuth2(false);
                    controller.getConsoleEventService()
                            .addEvent(new ConsoleEvent(user.getUserId(), "Console User Disabled", nodeId, nodeId, null, ip));
                    AppUtils.sleep(parameterService.getLong("console.auth.fail.delay.ms"));
                    if (authenticationMethod instanceof UserAuthenticationInternal) {
                        Notification.show(String.format("User '%s' has been disabled.  Please contact an admin to reset your password.", user.getUserId()),
                                15000, Position.BOTTOM_END);
                    } else {
                        Notification.show(String.format("User '%s' has been disabled.  Please contact an admin to enable your user.", user.getUserId()),
                                15000, Position.BOTTOM_END);
                    }
                } else if (status.equals(AuthenticationStatus.EXPIRED)) {
                    // An expired password closes this dialog and opens the change-password dialog
                    // with the entered password, then records an event.
                    close();
                    new ChangePasswordDialog(loginListener, user, true, password, controller).open();
                    Notification.show(String.format("Password has expired for user '%s'.  Please reset your password.", user.getUserId()), 15000,
                            Position.BOTTOM_END);
                    controller.getConsoleEventService().addEvent(new ConsoleEvent(user.getUserId(), "Console User Expired", nodeId, nodeId, null, ip));
                } else if (status.equals(AuthenticationStatus.RESET_REQUIRED)) {
                    // Same dialog as for an expired password, but with no message and no event.
                    close();
                    new ChangePasswordDialog(loginListener, user, true, password, controller).open();
                } else if (status.equals(AuthenticationStatus.GLASS_BREAK_REQUIRED)) {
                    // A glass break is recorded and delayed like a failure, and the message points
                    // to the Manage Security screen.
                    controller.getConsoleEventService()
                            .addEvent(new ConsoleEvent(user.getUserId(), "Console User Glass Break Required", nodeId, nodeId, null, ip));
                    AppUtils.sleep(parameterService.getLong("console.auth.fail.delay.ms"));
                    Notification.show(String.format(
                            "User '%s' requires a glass break to log in. You can break the glass on the Manage Security screen if you have the necessary privilege.",
                            user.getUserId()), 15000, Position.BOTTOM_END);
                } else {
                    // Every other status, including the INVALID set after an LDAP failure, records
                    // a failed-login event and logs the source address.
                    controller.getConsoleEventService().addEvent(new ConsoleEvent(user.getUserId(), "Console User Failed Login", nodeId, nodeId, null, ip));
                    log.info("Failed login attempt for " + user.getUserId() + " from " + ip);
                    AppUtils.sleep(parameterService.getLong("console.auth.fail.delay.ms"));
                    // False when tryLdap has already shown its own message.
                    if (showInvalidNotification) {
                        Notification.show("Invalid user id or password", 10000, Position.BOTTOM_END);
                    }
                }
            } catch (ConsoleAuthenticationConnectionException ex) {
                // LDAP exceptions of this type are turned into notifications inside tryLdap, so
                // this catch mostly sees them from the other authentication methods.
                Notification.show("Unable to connect to network resource.", 15000, Position.BOTTOM_END);
            } catch (ConsoleAuthenticationCredentialException ex) {
                Notification.show("Invalid user id or password", 10000, Position.BOTTOM_END);
            } catch (Throwable t) {
                // Any other failure is logged with its stack trace and the user sees only the
                // generic error notice.
                log.error("", t);
                CommonUiUtils.notifyError();
            }
        } else if (isSaml) {
            // An unknown SAML user is accepted only when a role group map is set; the role comes
            // from the engine and must exist as a console role.
            if (StringUtils.isNotBlank(controller.getSymmetricEngine().getParameterService().getString("console.auth.saml.role.group.map"))) {
                String role = new UserAuthenticationSAML().getRole(controller.getSymmetricEngine());
                if (role != null) {
                    if (userService.findConsoleRole(role) != null) {
                        // The temporary user is built in memory by createTempUser with
                        // authentication method "SAML".
                        user = createTempUser(username, role, "SAML");
                        if (!checkMaxSessions(user)) {
                            finishValidLogin(user);
                        }
                    } else {
                        Notification.show(String.format("Failed to log in using %s. User '%s' is mapped to role '%s', but this role doesn't exist.", 
                                "SAML", username, role), 15000, Position.BOTTOM_END);
                    }
                } else {
                    Notification.show(String.format(
                            "Failed to log in using %s. Credentials are valid but user '%s' doesn't belong to a specified group.", 
                            "SAML", username), 15000, Position.BOTTOM_END);
                }
            } else {
                Notification.show(String.format("Failed to log in using SAML. User '%s' doesn't exist.", username), 15000, Position.BOTTOM_END);
            }
        } else if (!isOAuth2 && StringUtils.isNotBlank(controller.getSymmetricEngine().getParameterService().getString("console.auth.ldap.role.group.map"))) {
            // An unknown user who is not coming back from OAuth2 is checked against LDAP when an
            // LDAP group map is set. A String result is the role, null means valid credentials
            // with no mapped group, and a Notification means tryLdap has already reported a
            // failure, so nothing more is shown.
            Object roleObj = tryLdap(() -> {
                return new UserAuthenticationLDAP().getRole(username, passwordField.getValue(), controller.getSymmetricEngine());
            });
            if (roleObj instanceof String) {
                String role = (String) roleObj;
                if (userService.findConsoleRole(role) != null) {
                    user = createTempUser(username, role, "LDAP");
                    if (!checkMaxSessions(user)) {
                        finishValidLogin(user);
                    }
                } else {
                    Notification.show(String.format("Failed to log in using %s. User '%s' is mapped to role '%s', but this role doesn't exist.", 
                            "LDAP", username, role), 15000, Position.BOTTOM_END);
                }
            } else if (roleObj == null) {
                Notification.show(String.format(
                        "Failed to log in using %s. Credentials are valid but user '%s' doesn't belong to a specified group.", 
                        "LDAP", username), 15000, Position.BOTTOM_END);
            }
        }         
        else if (isOAuth2 && StringUtils.isNotBlank(controller.getSymmetricEngine().getParameterService().getString("console.auth.oauth2.role.map"))) {
            // An unknown OAuth2 user gets the role that UserAuthenticationOAUTH2 maps for the
            // engine; as with SAML, that role must exist.
            String role = new UserAuthenticationOAUTH2().getRole(controller.getSymmetricEngine());
            if (role != null) {
                if (userService.findConsoleRole(role) != null) {
                    user = createTempUser(username, role, "OAUTH2");
                    if (!checkMaxSessions(user)) {
                        finishValidLogin(user);
                    }
                } else {
                    Notification.show(String.format("Failed to log in using %s. User '%s' is mapped to role '%s', but this role doesn't exist.", 
                            "OAUTH2", username, role), 15000, Position.BOTTOM_END);
                }
            } else {
                Notification.show(String.format(
                        "Failed to log in using %s. Credentials are valid but user '%s' doesn't belong to a specified group.", 
                        "OAUTH2", username), 15000, Position.BOTTOM_END);
            }
        }
        else if (isOAuth2) {
            // An OAuth2 return without a role map, for a user who is not a console user.
            Notification.show("This email is not configured correctly with OAuth 2.0/OIDC.", 10000, Position.BOTTOM_END);
        }
        else {
            // An unknown user gets the same message and delay as a wrong password.
            AppUtils.sleep(parameterService.getLong("console.auth.fail.delay.ms"));
            Notification.show("Invalid user id or password", 10000, Position.BOTTOM_END);
        }
    }

    // Returns the LDAP result, or the shown Notification when the LDAP call fails
    protected Object tryLdap(Supplier<Object> ldapMethod) {
        try {
            return ldapMethod.get();
        } catch (ConsoleAuthenticationCredentialException e) {
            // isAdmin separates a failed bind with the configured admin DN from bad user
            // credentials, so the message names the admin account only in that case.
            if (e.isAdmin()) {
                return Notification.show("Failed to log in using LDAP. Invalid admin DN or admin password.", 15000, Position.BOTTOM_END);
            } else {
                return Notification.show("Invalid user id or password", 10000, Position.BOTTOM_END);
            }
        } catch (ConsoleAuthenticationConnectionException e) {
            return Notification.show("Failed to log in using LDAP. Could not connect to LDAP server.", 15000, Position.BOTTOM_END);
        } catch (ConsoleAuthenticationException e) {
            String message = e.getMessage();
            // A message that contains " is not configured." is a setup problem: it is logged as a
            // warning and shown to the user. Any other failure is logged as an error with a
            // generic message.
            if (message != null && message.contains(" is not configured.")) {
                log.warn("", e);
                return Notification.show(String.format("Failed to log in using LDAP. %s", message), 15000, Position.BOTTOM_END);
            } else {
                log.error("", e);
                return Notification.show(String.format("Failed to log in using LDAP. %s", "Please check the log file for details."), 
                        15000, Position.BOTTOM_END);
            }
        }
    }

    /**
     * Returns true when a session-limit dialog was opened, and the caller must stop; false lets
     * the login go on.
     */
    protected boolean checkMaxSessions(ConsoleUser user) {
        // If this browser's Vaadin session already has an AppSession, no limits are checked.
        if (AppSessionManager.getAppSessions().get(VaadinSession.getCurrent()) != null) {
            return false;
        }
        String username = user.getUserId();
        Collection<AppSession> sessions = AppSessionManager.getAppSessions().values();
        List<AppSession> userSessions = new ArrayList<>();
        for (AppSession session : sessions) {
            if (username.equals(session.getUserId())) {
                userSessions.add(session);
            }
        }
        IParameterService parameterService = controller.getSymmetricEngine().getParameterService();
        int maxSessions = parameterService.getInt("console.sessions.max");
        // The total limit counts all sessions of all users, and a value below 1 turns it off.
        // Example: a maximum of 10 with 10 open sessions opens the dialog with exceededMax true.
        // This check runs before the per-user one.
        if (maxSessions >= 1 && sessions.size() >= maxSessions) {
            new SessionDialog(controller, userSessions, user, true).open();
            return true;
        }
        int maxSessionsPerUser = parameterService.getInt("console.sessions.per.user");
        // The per-user limit counts only this user's sessions. Example: a limit of 2 with 2 open
        // opens the dialog with exceededMax false.
        if (maxSessionsPerUser >= 1 && userSessions.size() >= maxSessionsPerUser) {
            new SessionDialog(controller, userSessions, user, false).open();
            return true;
        }
        return false;
    }

    /**
     * The limit dialog. When the user has sessions, Yes disconnects the oldest one and completes
     * the login. When the total was exceeded by other users only, it offers just OK.
     */
    private class SessionDialog extends ConfirmDialog {
        private static final long serialVersionUID = 1L;

        public SessionDialog(IUIController controller, List<AppSession> userSessions, ConsoleUser user, boolean exceededMax) {
            setHeader(controller.getMessage("Session Limit Exceeded"));
            String message = "";
            if (exceededMax) {
                message = controller.getMessage("You have exceeded the maximum number of total sessions. ");
            }
            int userSessionsSize = userSessions.size();
            if (userSessionsSize >= 1) {
                if (userSessionsSize == 1) {
                    message += controller.getMessage("Another session for your user is already connected. Do you want to continue and disconnect an older session?");
                } else {
                    // The count is passed as a format argument, so 3 sessions read "3 sessions for
                    // your user are already connected…".
                    message += controller.getMessage("%d sessions for your user are already connected. Do you want to continue and disconnect an older session?",
                            userSessions.size());
                }
                setConfirmButton(controller.getMessage("Yes"), e -> {
                    // Finds the oldest session by login time; on a tie the earliest one in the
                    // list stays chosen.
                    AppSession oldestSession = userSessions.iterator().next();
                    for (AppSession session : userSessions) {
                        if (session.getLoginTime().before(oldestSession.getLoginTime())) {
                            oldestSession = session;
                        }
                    }
                    VaadinSession vaadinSession = oldestSession.getVaadinSession();
                    // The current browser's own session is never invalidated; any other is
                    // invalidated and removed from AppSessionManager, which frees its slot.
                    if (vaadinSession != VaadinSession.getCurrent()) {
                        WrappedSession wrappedSession = vaadinSession.getSession();
                        if (wrappedSession != null) {
                            wrappedSession.invalidate();
                        }
                        AppSessionManager.remove(vaadinSession);
                    }
                    // Finishes the login without checking the limits again.
                    finishValidLogin(user);
                });
                setCancelText(controller.getMessage("No"));
            } else {
                // An empty Span takes the place of the confirm button, so only the OK cancel
                // button remains.
                setConfirmButton(new Span());
                setCancelText(controller.getMessage("OK"));
            }
            setText(message);
            setCancelable(true);
        }
    }

    /**
     * Closes and detaches this dialog. When console.password.otp is on, the user goes to the OTP
     * dialog and no AppSession is created here. Otherwise an AppSession is built from the servlet
     * request, keyed by the current Vaadin session, and the login completes.
     */
    protected void finishValidLogin(ConsoleUser user) {
        close();
        removeFromParent();
        if (controller.getSymmetricEngine().getParameterService().is("console.password.otp")) {
            new LoginDialogOTP(loginListener, user, controller).open();
        } else {
            // The cast expects the current request to be a servlet request.
            HttpServletRequest req = ((VaadinServletRequest) VaadinService.getCurrentRequest()).getHttpServletRequest();
            appSession = new AppSession(ServletUtils.whereAreYou(req), req.getRemoteHost(),
                    VaadinSession.getCurrent(), req.getHeader("User-Agent"), new Date());
            appSession.setUser(user);
            AppSessionManager.addAppSession(VaadinSession.getCurrent(), appSession);
            login(user, true);
        }
    }

    /**
     * Forwards to the wrapped listener first. The login event and the user service's login call
     * are made only when the engine has a node identity; the log line is always written.
     */
    public void login(ConsoleUser user, boolean enableLogout) {
        loginListener.login(user, enableLogout);
        Node identity = controller.getSymmetricEngine().getNodeService().findIdentity();
        String ip = VaadinSession.getCurrent().getBrowser().getAddress();
        if (identity != null) {
            controller.getConsoleEventService().addEvent(new ConsoleEvent(user.getUserId(), "Console User Login",
                    identity.getNodeId(), identity.getNodeId(), null, ip));
            controller.getConsoleUserService().login(user);
        }
        log.info("Login for " + user.getUserId() + " from " + ip);
    }

    /**
     * Builds an in-memory user whose first name is the user id. Privileges come from the role,
     * filtered for this server. Names longer than 50 characters are cut, so a 60-character nameId
     * keeps its first 50.
     */
    private ConsoleUser createTempUser(String username, String role, String authMethod) {
        if (username.length() > 50) {
            username = username.substring(0, 50);
        }
        ConsoleUser user = new ConsoleUser();
        user.setUserId(username);
        user.setFirstName(username);
        user.setRole(role);
        IConsoleUserService userService = controller.getConsoleUserService();
        user.setPrivileges(userService.findConsolePrivilegesForServer(role, userService.findConsolePrivileges(role)));
        user.setAuthenticationMethod(authMethod);
        return user;
    }

    /**
     * The last "/sync/" part of the sync URL becomes "/openid/", then "/sso" is added. For
     * example, "/sync/corp" becomes "/openid/corp/sso". Without a "/sync/" part, every "sync" is
     * replaced.
     */
    public static String getOAuth2RedirectUri(String syncUrl) {
        // lastIndexOf picks the final "/sync/", so "/sync/a/sync/b" gives "/sync/a/openid/b/sso".
        int syncIndex = syncUrl.lastIndexOf("/sync/");
        return (syncIndex >= 0
                ? syncUrl.substring(0, syncIndex) + "/openid/" + syncUrl.substring(syncIndex + "/sync/".length())
                : syncUrl.replace("sync", "openid")) + "/sso";
    }

    /**
     * Clears the waitingForSaml flag before reading, so each return from SAML triggers one attempt
     * at most. String.valueOf turns a missing nameId attribute into "null", and then no login
     * runs.
     */
    private void checkForSaml() {
        VaadinSession session = VaadinSession.getCurrent();
        if (session != null && Boolean.TRUE.equals(session.getAttribute("waitingForSaml"))) {
            session.setAttribute("waitingForSaml", null);
            String nameId = String.valueOf(session.getSession().getAttribute("nameId"));
            if (!nameId.equals("null")) {
                login(nameId, true, false);
            }
        }
    }

    /**
     * The same handshake for OAuth2: clear the flag, read the username from the HTTP session, and
     * log in only if the attribute was present.
     */
    private void checkForOAuth2() {
        VaadinSession session = VaadinSession.getCurrent();
        if (session != null && Boolean.TRUE.equals(session.getAttribute("waitingForOAuth2"))) {
            session.setAttribute("waitingForOAuth2", null);
            String username = String.valueOf(session.getSession().getAttribute("username"));
            if (!username.equals("null")) {
                login(username, false, true);
            }
        }
    }

    private final int COL_SIZE_CREATED_AT_NODE_ID_IN_SYM_NODE = 50;
}
