/*
 * Console login dialog that collects a user id, password and node, authenticates the user against
 * the chosen engine, and routes the result to one of several outcomes. Enter in either field or
 * the login button runs login2, which makes the selected engine current on the controller and
 * calls the user's authentication method. A VALID result is checked against the global and
 * per-user session limits from the session registry. If no limit is hit, startSession either hands
 * off to an OTP dialog or registers a new AppSession and calls onLogin. Other statuses lead to a
 * change-password dialog or a delayed failure notice. The inner SessionLimitDialog can evict the
 * user's oldest session and then resume startSession.
 */
package com.norsator.symmetric.console.impl;

import com.norsator.symmetric.console.authentication.ConsoleAuthenticationConnectionException;
import com.norsator.symmetric.console.authentication.ConsoleAuthenticationCredentialException;
import com.norsator.symmetric.console.model.AppSession;
import com.norsator.symmetric.console.model.ConsoleEvent;
import com.norsator.symmetric.console.model.ConsoleUser;
import com.norsator.symmetric.console.service.IConsoleUserAuthentication;
import com.norsator.symmetric.console.service.IConsoleUserService;
import com.norsator.symmetric.console.ui.SessionRegistry;
import com.norsator.symmetric.console.ui.common.BaseDialog;
import com.norsator.symmetric.console.ui.common.IUIController;
import com.norsator.symmetric.console.ui.common.UiUtils;
import com.norsator.symmetric.console.ui.common.AbstractDialog;
import com.vaadin.flow.component.AbstractField;
import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.HasValue;
import com.vaadin.flow.component.Key;
import com.vaadin.flow.component.Shortcuts;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.orderedlayout.FlexComponent;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.select.Select;
import com.vaadin.flow.component.textfield.PasswordField;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.data.value.ValueChangeMode;
import com.vaadin.flow.server.VaadinService;
import com.vaadin.flow.server.VaadinServletRequest;
import com.vaadin.flow.server.VaadinSession;
import com.vaadin.flow.server.WrappedSession;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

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
 * Implements LoginListener itself so that onLogin can add auditing and logging before and after
 * forwarding to the outer listener.
 */
public class LoginDialog extends BaseDialog implements LoginListener {

    private static final long serialVersionUID = 1L;

    final Logger log = LoggerFactory.getLogger(getClass());

    private Label introLabel;

    private TextField userIdField;

    private PasswordField passwordField;

    private Select<String> engineSelect;

    /**
     * Outer listener that receives successful logins; it is also handed to the change-password,
     * OTP and forgot-password dialogs.
     */
    private LoginListener loginListener;

    /**
     * Assigned only on the non-OTP path of startSession.
     */
    private AppSession currentSession;

    public LoginDialog(LoginListener loginListener, IUIController controller) {
        super(controller, "SymmetricDS Pro Login");

        this.loginListener = loginListener;
        setWidth("500px");
        setResizable(false);

        controller.setPageTitle("SymmetricDS Pro Login");
        VerticalLayout layout = new VerticalLayout();
        layout.setSpacing(true);
        layout.setClassName("dialog-content");

        introLabel = new Label("");
        layout.add(introLabel);

        // This later call overrides the 500px width set above, so the dialog ends up 400px wide.
        setWidth("400px");
        userIdField = new TextField(controller.getMessage("User Id"));
        userIdField.setWidthFull();
        // Enter submits the login only while this field has focus, because the shortcut listens on
        // the field itself.
        Shortcuts.addShortcutListener(userIdField, this::submitLogin, Key.ENTER).listenOn(userIdField);
        layout.add(userIdField);
        String passwordCaption = controller.getMessage("Password");
        passwordField = new PasswordField(passwordCaption);
        // EAGER sends each keystroke to the server-side value.
        passwordField.setValueChangeMode(ValueChangeMode.EAGER);

        passwordField.setWidthFull();
        Shortcuts.addShortcutListener(passwordField, this::submitLogin, Key.ENTER).listenOn(passwordField);
        layout.add(passwordField);

        Collection<ISymmetricEngine> engines = this.controller.getSymmetricEngines();
        List<String> registrationEngineNames = new ArrayList<>();
        List<String> engineNames = new ArrayList<>();
        // Engines whose node has no createdAtNodeId go into the registration group. Example: "reg"
        // (no creator), "b", "A" gives registration ["reg"] and others ["A", "b"] after sorting.
        for (ISymmetricEngine engine : engines) {
            String engineName = engine.getEngineName();
            Node node = engine.getNodeService().findNode(engine.getNodeId());
            if (node.getCreatedAtNodeId() == null) {
                registrationEngineNames.add(engineName);
            } else {
                engineNames.add(engineName);
            }
        }
        Collections.sort(registrationEngineNames, String.CASE_INSENSITIVE_ORDER);
        Collections.sort(engineNames, String.CASE_INSENSITIVE_ORDER);
        // Registration nodes are inserted at the front. The list becomes ["reg", "A", "b"], with
        // each group sorted case-insensitively.
        engineNames.addAll(0, registrationEngineNames);

        engineSelect = new Select<>(engineNames.toArray(new String[engineNames.size()]));
        engineSelect.setLabel("Node");
        engineSelect.setWidthFull();
        engineSelect.setEmptySelectionAllowed(false);
        // The intersection cast makes the lambda Serializable, so it can be stored with the
        // component's serialized session state.
        engineSelect.addValueChangeListener((HasValue.ValueChangeListener & Serializable) e -> onEngineChanged((AbstractField.ComponentValueChangeEvent) e));
        // Preselecting the first name fires onEngineChanged, which fills the intro label. With no
        // engines, get(0) throws.
        engineSelect.setValue(engineNames.get(0));
        layout.add(engineSelect);

        HorizontalLayout buttonLayout = new HorizontalLayout();
        Button loginButton = UiUtils.createPrimaryButton(controller.getMessage("Login"), (ComponentEventListener & Serializable) e -> onLoginClick((ClickEvent) e), false);
        // The forgot-password dialog is seeded with whatever user id is currently typed.
        Button forgotPasswordButton = UiUtils.createLinkButton("Forgot Password?", null, (ComponentEventListener & Serializable) e -> openForgotPassword(loginListener, controller, (ClickEvent) e));
        forgotPasswordButton.setIconAfterText(true);

        buttonLayout.add(loginButton);
        buttonLayout.expand(loginButton);
        buttonLayout.setWidthFull();
        layout.add(buttonLayout);
        // Re-adding loginButton moves it after forgotPasswordButton, so the final order is the
        // link first, then the expanded login button.
        buttonLayout.add(forgotPasswordButton, loginButton);
        buttonLayout.setVerticalComponentAlignment(FlexComponent.Alignment.END, loginButton);
        buttonLayout.setVerticalComponentAlignment(FlexComponent.Alignment.CENTER, forgotPasswordButton);

        addAndExpand(layout);
    }

    public void focusUserId() {
        userIdField.focus();
    }

    /**
     * The selected engine is set on the controller first, so every later
     * controller.getSymmetricEngine() call, for parameters, node id and events, uses the chosen
     * node.
     */
    protected void login2(String username, String password, String engineName) {
        controller.setSymmetricEngine(engineName);
        IConsoleUserService userService = controller.getConsoleUserService();
        ConsoleUser user = userService.findConsoleUser(username);
        if (user != null) {
            IConsoleUserAuthentication authenticationMethod = userService.getConsoleUserAuthentication(user);

            // An unsupported authentication method returns right away, with no delay and no audit
            // event.
            if (authenticationMethod == null) {
                CommonUiUtils.notify(String.format(
                        "No support for the user's defined authentication method '%s'.",
                        user.getAuthenticationMethod()));
                return;
            }

            try {
                IParameterService parameterService = controller.getSymmetricEngine()
                        .getParameterService();
                String nodeId = controller.getSymmetricEngine().getNodeId();
                // The browser address is recorded in the audit events and log lines below.
                String ip = VaadinSession.getCurrent().getBrowser().getAddress();
                IConsoleUserAuthentication.AuthenticationStatus status = authenticationMethod.authenticate(username,
                        password, controller.getSymmetricEngine());
                if (status.equals(IConsoleUserAuthentication.AuthenticationStatus.VALID)) {

                    // Counts every registered session, and keeps in userSessions only those whose
                    // user id equals the typed username.
                    Collection<AppSession> sessions = SessionRegistry.getSessions().values();
                    List<AppSession> userSessions = new ArrayList<AppSession>();
                    for (AppSession session : sessions) {
                        if (username.equals(session.getUserId())) {
                            userSessions.add(session);
                        }
                    }

                    int maxSessions = parameterService.getInt("console.sessions.max");
                    int maxSessionsPerUser = parameterService
                            .getInt("console.sessions.per.user");
                    // A limit below 1 disables that check, and the total limit is checked first.
                    // Example: with max 10 and 10 sessions open, the dialog opens with exceededMax
                    // true even if this user has none. With per-user 2 and this user at 2, it
                    // opens with exceededMax false.
                    if (maxSessions >= 1 && sessions.size() >= maxSessions) {
                        new SessionLimitDialog(controller, userSessions, user, true).open();
                    } else if (maxSessionsPerUser >= 1
                            && userSessions.size() >= maxSessionsPerUser) {
                        new SessionLimitDialog(controller, userSessions, user, false).open();
                    } else {
                        startSession(user);
                    }

                } else if (status.equals(IConsoleUserAuthentication.AuthenticationStatus.DISABLED)) {
                    // A disabled user gets an audit event and the configured failure delay before
                    // the notice.
                    controller.getConsoleEventService().addEvent(new ConsoleEvent(user.getUserId(),
                            "Console User Disabled", nodeId, nodeId, null, ip));
                    AppUtils.sleep(parameterService
                            .getLong("console.auth.fail.delay.ms"));
                    CommonUiUtils.notify(String.format(
                            "User '%s' has been disabled.  Please contact an admin to reset your password.",
                            user.getUserId()));

                } else if (status.equals(IConsoleUserAuthentication.AuthenticationStatus.EXPIRED)) {
                    // Expired password: this dialog closes and a forced change-password dialog
                    // opens, receiving the password just typed.
                    close();
                    new ChangePasswordDialog(loginListener, user, true, password, controller).open();
                    CommonUiUtils.notify(String
                            .format("Password has expired for user '%s'.  Please reset your password.",
                                    user.getUserId()));
                    controller.getConsoleEventService().addEvent(
                            new ConsoleEvent(user.getUserId(), "Console User Expired", nodeId,
                                    nodeId, null, ip));
                } else if (status.equals(IConsoleUserAuthentication.AuthenticationStatus.RESET_REQUIRED)) {
                    // Same hand-off as EXPIRED, but without a notification or audit event.
                    close();
                    new ChangePasswordDialog(loginListener, user, true, password, controller).open();

                } else {
                    // Every other status counts as a failed login: audit event, info log,
                    // configured delay, then the same generic message used for unknown users.
                    controller.getConsoleEventService().addEvent(
                            new ConsoleEvent(user.getUserId(), "Console User Failed Login", nodeId,
                                    nodeId, null, ip));
                    log.info("Failed login attempt for " + user.getUserId() + " from " + ip);

                    AppUtils.sleep(parameterService
                            .getLong("console.auth.fail.delay.ms"));
                    CommonUiUtils.notify("Invalid user id or password");
                }

            } catch (ConsoleAuthenticationConnectionException ex) {
                // Connection failures get their own message. Credential exceptions reuse the
                // generic invalid-login text, without the delay.
                CommonUiUtils.notify("Unable to connect to network resource.");
            } catch (ConsoleAuthenticationCredentialException ex) {
                CommonUiUtils.notify("Invalid user id or password");
            } catch (Throwable t) {
                // Any other error is logged with its stack trace, and the user sees only a generic
                // error notice.
                log.error("", t);
                CommonUiUtils.notifyError();
            }
        } else {
            // Unknown user: the same delay and message as a wrong password, so both cases look
            // alike to the caller.
            AppUtils.sleep(controller.getSymmetricEngine().getParameterService()
                    .getLong("console.auth.fail.delay.ms"));
            CommonUiUtils.notify("Invalid user id or password");
        }
    }

    /**
     * Closes this dialog before continuing. When console.password.otp is set, no AppSession is
     * registered here and onLogin is not called; the OTP dialog receives the outer listener
     * instead.
     */
    protected void startSession(ConsoleUser user) {
        close();
        IParameterService parameterService = controller.getSymmetricEngine().getParameterService();
        if (parameterService.is("console.password.otp")) {
            new OtpLoginDialog(loginListener, user, controller).open();
        } else {
            HttpServletRequest req = ((VaadinServletRequest) VaadinService.getCurrentRequest())
                    .getHttpServletRequest();
            // The login time stored here is what SessionLimitDialog compares to find a user's
            // oldest session.
            currentSession = new AppSession(ServletUtils.whereAreYou(req), req.getRemoteHost(), VaadinSession.getCurrent(), req.getHeader("User-Agent"), new Date());
            currentSession.setUser(user);
            // Registering makes this session count toward the limits checked by later logins.
            SessionRegistry.register(VaadinSession.getCurrent(), currentSession);
            // Passes true as the terms-accepted flag.
            onLogin(user, true);
        }
    }

    @Override
    public void onLogin(ConsoleUser user, boolean acceptedTermsAndConditions) {
        loginListener.onLogin(user, acceptedTermsAndConditions);
        Node identity = controller.getSymmetricEngine().getNodeService().findIdentity();
        String ip = VaadinSession.getCurrent().getBrowser().getAddress();
        if (identity != null) {
            controller.getConsoleEventService().addEvent(
                    new ConsoleEvent(user.getUserId(), "Console User Login",
                            identity.getNodeId(), identity.getNodeId(), null, ip));
            controller.getConsoleUserService().login(user);
        }
        log.info("Login for " + user.getUserId() + " from " + ip);
    }

    private void openForgotPassword(LoginListener loginListener, IUIController controller, ClickEvent event) {
        close();
        // Closes before opening so that only one login-related dialog is shown, and passes the
        // typed user id along.
        new ForgotPasswordDialog(loginListener, controller, userIdField.getValue()).open();
    }

    private void onLoginClick(ClickEvent event) {
        // Same path as the Enter shortcut in submitLogin.
        login2(userIdField.getValue(), passwordField.getValue(), engineSelect.getValue());
    }

    /**
     * Finds the engine whose name matches the selection and shows its login.intro.text. If nothing
     * matches or the text is blank, the label is cleared and hidden.
     */
    private void onEngineChanged(AbstractField.ComponentValueChangeEvent event) {
        String introText = "";
        Collection<ISymmetricEngine> engineCollection = controller.getSymmetricEngines();
        for (ISymmetricEngine engine : engineCollection) {
            if (engine.getEngineName().equals(event.getValue())) {
                introText = engine.getParameterService().getString(
                        "login.intro.text");
                break;
            }
        }
        introLabel.setText(introText);
        introLabel.setVisible(StringUtils.isNotBlank(introText));
    }

    private void submitLogin() {
        login2(userIdField.getValue(), passwordField.getValue(), engineSelect.getValue());
    }

    /**
     * Non-static inner class, so apply can call the outer startSession; the close() inside it
     * closes the LoginDialog.
     */
    private class SessionLimitDialog extends AbstractDialog {
        private static final long serialVersionUID = 1L;
        private List<AppSession> userSessions;
        private ConsoleUser user;
        private Span messageSpan;

        public SessionLimitDialog(IUIController controller, List<AppSession> userSessions,
                ConsoleUser user, boolean exceededMax) {
            // messageSpan is assigned only in addComponentsToLayout, so the setText at the end of
            // this constructor relies on that hook having run by then.
            super(controller, controller.getMessage("Session Limit Exceeded"));
            this.userSessions = userSessions;
            this.user = user;
            this.cancelButton.addClickShortcut(Key.ESCAPE);
            String message = "";
            if (exceededMax) {
                message = getMessage("You have exceeded the maximum number of total sessions. ");
            }

            // Example: exceededMax with 0 user sessions shows only the total-limit text, hides Yes
            // and labels cancel "OK". With 1 session the singular question is appended, and with 3
            // the "%d" form reads "3 sessions…".
            int userSessionsSize = userSessions.size();
            if (userSessionsSize >= 1) {
                if (userSessionsSize == 1) {
                    message += getMessage("Another session for your user is already connected. Do you want to continue and disconnect an older session?");
                } else {
                    message += controller.getMessage("%d sessions for your user are already connected. Do you want to continue and disconnect an older session?",
                            userSessions.size());
                }
                applyButton.setText(getMessage("Yes"));
                cancelButton.setText(getMessage("No"));
            } else {
                applyButton.setVisible(false);
                cancelButton.setText(getMessage("OK"));
            }
            messageSpan.setText(message);
        }

        @Override
        protected void addComponentsToLayout(VerticalLayout layout) {
            messageSpan = new Span();
            messageSpan.setSizeFull();
            layout.add(messageSpan);
            layout.expand(messageSpan);
        }

        @Override
        protected boolean apply() {
            // apply is reachable only when the list is non-empty, since the apply button is hidden
            // otherwise. The session with the earliest login time wins, and on ties the first one
            // in the list is kept.
            AppSession oldestSession = userSessions.iterator().next();
            for (AppSession session : userSessions) {
                if (session.getLoginTime().before(oldestSession.getLoginTime())) {
                    oldestSession = session;
                }
            }
            VaadinSession vaadinSession = oldestSession.getVaadinSession();
            WrappedSession wrappedSession = vaadinSession.getSession();
            // Invalidates the old HTTP session if it still has one, then removes it from the
            // registry so it no longer counts toward limits before the new session starts.
            if (wrappedSession != null) {
                wrappedSession.invalidate();
            }
            SessionRegistry.unregister(vaadinSession);
            startSession(user);
            applied = true;
            return true;
        }
    }

}
