/*
 * Builds a login window where the user enters a user id and password and picks one of the
 * controller's engines by name, then checks the credentials and hands the user to a listener.
 * Picking an engine reads that engine's login.intro.text parameter and shows it above the fields,
 * hiding the label when the text is blank. The login button, also bound to Enter, calls login.
 * That method selects the engine on the controller, finds the console user and authenticates with
 * the internal or LDAP method named on that user. Success closes the window and calls
 * LoginListener.onLogin. A failed lookup or authentication shows a notification and keeps the
 * window open.
 */
package com.norsator.symmetric.console.ui.screen;

import com.norsator.symmetric.console.exception.InvalidLoginException;
import com.norsator.symmetric.console.exception.NetworkException;
import com.norsator.symmetric.console.model.ConsoleUser;
import com.norsator.symmetric.console.service.IConsoleUserAuthentication;
import com.norsator.symmetric.console.service.IConsoleUserService;
import com.norsator.symmetric.console.service.impl.UserAuthenticationInternal;
import com.norsator.symmetric.console.service.impl.UserAuthenticationLDAP;
import com.norsator.symmetric.console.ui.common.IUIController;
import com.norsator.symmetric.console.ui.common.UIWindow;
import com.norsator.symmetric.console.ui.common.UiUtils;
import com.vaadin.data.Property;
import com.vaadin.event.ShortcutAction;
import com.vaadin.server.Page;
import com.vaadin.server.Sizeable;
import com.vaadin.shared.ui.label.ContentMode;
import com.vaadin.ui.AbstractSelect;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.Notification;
import com.vaadin.ui.PasswordField;
import com.vaadin.ui.TextField;
import com.vaadin.ui.UI;
import com.vaadin.ui.VerticalLayout;

import java.util.Collection;

import org.apache.commons.lang.StringUtils;
import org.norsator.symmetric.ISymmetricEngine;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LoginDialog extends UIWindow {

    private static final long serialVersionUID = 1L;
    
    final Logger log = LoggerFactory.getLogger(getClass());

    /**
     * Starts empty and is filled by the engine listener; HTML content mode means the parameter
     * text is rendered as markup.
     */
    private Label introLabel;
    
    private TextField userField;

    private PasswordField passwordField;
    
    private AbstractSelect engineField;

    private LoginListener loginListener;

    /**
     * Callback for a successful login; login always passes true for rememberMe.
     */
    public interface LoginListener {
        void onLogin(ConsoleUser user, boolean rememberMe);
    }

    public LoginDialog(final LoginListener loginListener, final IUIController controller) {
        super(controller, "SymmetricDS Pro Login");
        Page.getCurrent().setTitle("SymmetricDS Pro Login");

        this.loginListener = loginListener;

        setWidth(400.0f, Sizeable.Unit.PIXELS);

        setResizable(false);
        setReadOnly(true);

        VerticalLayout layout = new VerticalLayout();
        layout.setMargin(true);
        layout.setSpacing(true);

        introLabel = new Label("", ContentMode.HTML);
        layout.addComponent(introLabel);
        
        setWidth(300.0f, Sizeable.Unit.PIXELS);
        userField = new TextField(controller.getMessage("User Id"));
        userField.setWidth(100.0f, Sizeable.Unit.PERCENTAGE);

        layout.addComponent(userField);

        String passwordCaption = controller.getMessage("Password");

        passwordField = new PasswordField(passwordCaption);
        passwordField.setImmediate(true);
        passwordField.setWidth(100.0f, Sizeable.Unit.PERCENTAGE);

        layout.addComponent(passwordField);

        engineField = UiUtils.createComboBox("Node");
        engineField.setWidth(100.0f, Sizeable.Unit.PERCENTAGE);

        // Remembers the first engine name so it can be preselected; it stays null when there are
        // no engines.
        String selected = null;
        Collection<ISymmetricEngine> engines = this.controller.getSymmetricEngines();
        for (ISymmetricEngine engine : engines) {
            engineField.addItem(engine.getEngineName());
            if (selected == null) {
                selected = engine.getEngineName();
            }
        }
        engineField.setNullSelectionAllowed(false);
        // Registered before setValue(selected) below, so the initial selection also fills the
        // intro label. Finds the engine whose name equals the new value and reads its
        // login.intro.text. With no match the text stays empty and the label is hidden.
        engineField.addValueChangeListener(new Property.ValueChangeListener() {
            private static final long serialVersionUID = 1L;

            @Override
            public void valueChange(Property.ValueChangeEvent event) {
                String introText = "";
                Collection<ISymmetricEngine> engines = LoginDialog.this.controller.getSymmetricEngines();
                for (ISymmetricEngine engine : engines) {
                    if (engine.getEngineName().equals(event.getProperty().getValue())) {
                        introText = engine.getParameterService().getString("login.intro.text");
                        break;
                    }
                }
                LoginDialog.this.introLabel.setValue(introText);
                LoginDialog.this.introLabel.setVisible(StringUtils.isNotBlank(introText));
            }
        });
        engineField.setValue(selected);
        layout.addComponent(engineField);

        HorizontalLayout buttonLayout = new HorizontalLayout();

        // Reads the three field values at click time; the engine value is cast to String because
        // the combo items are engine names.
        Button loginButton = UiUtils.createPrimaryButton(controller.getMessage("Login"), new Button.ClickListener() {
            private static final long serialVersionUID = 1L;

            @Override
            public void buttonClick(Button.ClickEvent event) {
                login(userField.getValue(), passwordField.getValue(), (String) engineField.getValue());
            }
        });
        loginButton.setClickShortcut(ShortcutAction.KeyCode.ENTER);
        buttonLayout.addComponent(loginButton);
        buttonLayout.setWidth(100.0f, Sizeable.Unit.PERCENTAGE);

        layout.addComponent(buttonLayout);

        buttonLayout.addComponent(loginButton);
        buttonLayout.setComponentAlignment(loginButton, Alignment.BOTTOM_RIGHT);

        setContent(layout);
    }

    public void setFocus() {
        userField.focus();
    }
    
    /**
     * The engine is set on the controller before the user service is fetched and the user is
     * looked up. The authentication class is picked by the exact strings "INTERNAL" or "LDAP"; any
     * other method shows a warning and returns without trying. An unknown user, a false result and
     * an InvalidLoginException all show the same message. On success the window is removed first
     * and then onLogin runs; anything else thrown is logged and shown.
     */
    protected void login(String username, String password, String engineName) {
        controller.setSymmetricEngine(engineName);
        IConsoleUserService userService = controller.getConsoleUserService();
        ConsoleUser user = userService.findConsoleUser(username);
        if (user != null) {
            IConsoleUserAuthentication authenticationMethod = null;
            if ("INTERNAL".equals(user.getAuthenticationMethod())) {
                authenticationMethod = new UserAuthenticationInternal();
            } else if ("LDAP".equals(user.getAuthenticationMethod())) {
                authenticationMethod = new UserAuthenticationLDAP();
            } else {
                UiUtils.notify(String.format("No support for the user's defined authentication method '%s'.", user.getAuthenticationMethod()), Notification.Type.WARNING_MESSAGE);
                return;
            }
            try {
                if (authenticationMethod.authenticate(username, password, controller)) {
                    UI.getCurrent().removeWindow(this);
                    loginListener.onLogin(user, true);
                } else {
                    UiUtils.notify("Invalid user id or password", Notification.Type.WARNING_MESSAGE);
                }
            } catch (NetworkException ex) {
                UiUtils.notify("Unable to connect to network resource.", Notification.Type.WARNING_MESSAGE);
            } catch (InvalidLoginException ex) {
                UiUtils.notify("Invalid user id or password", Notification.Type.WARNING_MESSAGE);
            } catch (Throwable t) {
                log.error("", t);
                UiUtils.notify(t);
            }
        } else {
            UiUtils.notify("Invalid user id or password", Notification.Type.WARNING_MESSAGE);
        }

    }
}
