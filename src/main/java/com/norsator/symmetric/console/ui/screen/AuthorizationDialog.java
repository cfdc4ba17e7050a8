/*
 * Modal password prompt that re-verifies the current console user before a sensitive action. The
 * password is checked by an internal authentication service against the engine. Success sets the
 * confirmed flag, runs the confirm() hook and closes the dialog. An invalid password leaves the
 * dialog open with a notice, and a disabled account closes the whole session. confirm() is empty
 * here, so callers subclass it to run the guarded action, and the page title shows the
 * authorization heading until the dialog closes.
 */
package com.norsator.symmetric.console.ui.screen;

import com.norsator.symmetric.console.model.ConsoleUser;
import com.norsator.symmetric.console.service.IConsoleUserAuthentication;
import com.norsator.symmetric.console.service.impl.UserAuthenticationInternal;
import com.norsator.symmetric.console.ui.common.IUIController;
import com.norsator.symmetric.console.ui.common.UiUtils;
import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.Key;
import com.vaadin.flow.component.ShortcutRegistration;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.dialog.Dialog;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.textfield.PasswordField;
import com.vaadin.flow.server.VaadinSession;

import java.io.Serializable;

import org.norsator.vaadin.ui.common.CommonUiUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AuthorizationDialog extends Dialog {

    private static final long serialVersionUID = 1L;

    final Logger log = LoggerFactory.getLogger(getClass());

    private PasswordField passwordField;
    
    private Button cancelButton;

    /**
     * Kept so the Escape shortcut can be removed while a notification is showing and added back
     * afterwards; null means no shortcut is registered.
     */
    private ShortcutRegistration cancelShortcutRegistration;

    private ConsoleUser user;

    VaadinSession session;

    private IUIController controller;

    /**
     * Set only after a successful check; nothing in this class resets it.
     */
    private boolean isPasswordVerified = false;

    public AuthorizationDialog(final LoginListener loginListener, IUIController controller) {

        user = controller.getConsoleUser();
        this.controller = controller;

        setWidth("400px");
        setResizable(false);
        setCloseOnOutsideClick(false);

        controller.setPageTitle("SymmetricDS Pro Authorization");
        // Clears the page title set just above whenever the dialog closes, whether by cancel,
        // success or any other close.
        addOpenedChangeListener((ComponentEventListener<OpenedChangeEvent> & Serializable) event -> {
            if (!event.isOpened()) {
                controller.setPageTitle(null);
            }
        });

        session = VaadinSession.getCurrent();

        setHeaderTitle("SymmetricDS Pro Authorization");
        
        VerticalLayout layout = new VerticalLayout();
        layout.setMargin(false);
        layout.setSpacing(true);
        setWidth("300px");

        Span introSpan = new Span("Please enter your password to authorize this action.");
        introSpan.setWidthFull();
        layout.add(introSpan);

        passwordField = new PasswordField(controller.getMessage("Password"));
        passwordField.setWidthFull();
        layout.add(passwordField);

        // Enter submits and Escape cancels; the submit path reads the password from the field
        // itself.
        Button loginButton = UiUtils.createPrimaryButton(controller.getMessage("Submit"),
                (ComponentEventListener<ClickEvent<Button>> & Serializable) event -> confirmAuthorization(passwordField.getValue()));
        cancelButton = new Button(controller.getMessage("Cancel"),
                (ComponentEventListener<ClickEvent<Button>> & Serializable) event -> cancelAuthorization());
        cancelShortcutRegistration = cancelButton.addClickShortcut(Key.ESCAPE);
        loginButton.addClickShortcut(Key.ENTER);
        getFooter().add(cancelButton, loginButton);

        add(layout);
    }

    final public void show(final boolean modal) {
        setModal(modal);
        open();
    }

    public final boolean isConfirmed() {
        return isPasswordVerified;
    }

    /**
     * Hook run after a successful check and before close; empty by default and overridden by
     * callers to perform the action being authorized.
     */
    public void confirm() {
    }

    public void confirmAuthorization(String verificationCode) {

        String password = null;

        // password stays null if the field has no value and is passed on as is.
        if (passwordField.getValue() != null) {
            password = passwordField.getValue();
        }

        IConsoleUserAuthentication authenticationMethod = new UserAuthenticationInternal();

        IConsoleUserAuthentication.AuthenticationStatus status = authenticationMethod.authenticate(user.getUserId(), password, controller.getSymmetricEngine());

        // A disabled user is told so and the Vaadin session is closed, which ends the whole login
        // rather than just this dialog.
        if (status.equals(IConsoleUserAuthentication.AuthenticationStatus.DISABLED)) {
            // The notify callback turns the Escape shortcut off while the message is open and back
            // on once it closes, so Escape cannot cancel the dialog meanwhile.
            CommonUiUtils.notify(
                    String.format("User '%s' has been disabled.  Please contact an admin to reset your password.",
                            user.getUserId()),
                    opened -> enableCancelShortcut(!opened));
            logout();
            return;
        } else if (status.equals(IConsoleUserAuthentication.AuthenticationStatus.INVALID)) {
            CommonUiUtils.notify("Password Invalid", opened -> enableCancelShortcut(!opened));
            return;
        } else {
            // The flag is set before confirm() so an override can rely on isConfirmed().
            isPasswordVerified = true;
            confirm();
            close();
        }
    }

    protected void cancelAuthorization() {
        this.close();
    }

    protected void logout() {
        VaadinSession.getCurrent().close();
    }
    
    /**
     * Adds only when none is registered and removes only when one is, so repeated calls with the
     * same value do nothing.
     */
    private void enableCancelShortcut(boolean enabled) {
        if (enabled && cancelShortcutRegistration == null) {
            cancelShortcutRegistration = cancelButton.addClickShortcut(Key.ESCAPE);
        } else if (!enabled && cancelShortcutRegistration != null) {
            cancelShortcutRegistration.remove();
            cancelShortcutRegistration = null;
        }
    }
}
