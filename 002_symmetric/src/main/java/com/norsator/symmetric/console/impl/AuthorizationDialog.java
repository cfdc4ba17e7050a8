/*
 * Shows a password prompt that re-checks the current console user's password before some action
 * goes ahead. The constructor builds the prompt from the controller's user and messages. Submit
 * (also bound to Enter) calls authorize, which checks the password through
 * UserAuthenticationInternal against the controller's engine. On success it sets the authorized
 * flag, runs the overridable onAuthorized hook and closes, so callers either override the hook or
 * read isAuthorized afterwards. A disabled account gets a notice and the whole Vaadin session is
 * closed. An invalid password leaves the prompt open.
 */
package com.norsator.symmetric.console.impl;

import com.norsator.symmetric.console.model.ConsoleUser;
import com.norsator.symmetric.console.service.IConsoleUserAuthentication;
import com.norsator.symmetric.console.service.impl.UserAuthenticationInternal;
import com.norsator.symmetric.console.ui.common.ConsoleController;
import com.norsator.symmetric.console.ui.common.UiUtils;
import com.vaadin.flow.component.Key;
import com.vaadin.flow.component.ShortcutRegistration;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.dialog.Dialog;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.orderedlayout.FlexComponent;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.textfield.PasswordField;
import com.vaadin.flow.server.VaadinSession;

import org.norsator.vaadin.ui.common.CommonUiUtils;
import org.norsator.vaadin.ui.common.Label;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AuthorizationDialog extends Dialog {
    
    private static final long serialVersionUID = 1L;
    
    final Logger logger = LoggerFactory.getLogger(getClass());
    private PasswordField passwordField;
    private Button cancelButton;
    /**
     * Kept so the Escape shortcut on Cancel can be detached while a notification is showing and
     * re-attached afterwards; null means it is currently detached.
     */
    private ShortcutRegistration escapeShortcut;
    private ConsoleUser user;
    VaadinSession session;
    private ConsoleController controller;
    
    /**
     * Starts false and is set to true only by a successful authorize; nothing shown resets it.
     */
    private boolean authorized = false;

    public AuthorizationDialog(final LoginListener loginListener, ConsoleController controller) {
    	
    	// The user is read once here, and each later authentication attempt uses this user's id.
    	user = controller.getConsoleUser();
    	this.controller = controller;
    	
        setWidth("400px");
        setResizable(false);
        setCloseOnOutsideClick(false);
        controller.setPageTitle("SymmetricDS Pro Authorization");
        
        // Every way of closing (cancel, success, programmatic close) fires this with opened false,
        // which clears the title that was set above.
        this.addOpenedChangeListener(e -> {
        	if (!e.isOpened()) {
        		controller.setPageTitle(null);
        	}
        });

        session = VaadinSession.getCurrent();
        add(new com.vaadin.flow.component.Component[] {new Label("SymmetricDS Pro Authorization<hr>")});
        VerticalLayout layout = new VerticalLayout();
        layout.setMargin(false);
        layout.setSpacing(true);
        setWidth("300px");
        
        Span introSpan = new Span("Please enter your password to authorize this action.");
        introSpan.setWidthFull();
        layout.add(new com.vaadin.flow.component.Component[] {introSpan});
        
        passwordField = new PasswordField(controller.getMessage("Password"));
        passwordField.setWidthFull();
        layout.add(new com.vaadin.flow.component.Component[] {passwordField});

        HorizontalLayout buttonLayout = new HorizontalLayout();
        
        Button loginButton = UiUtils.createPrimaryButton(
                controller.getMessage("Submit"), e -> authorize(passwordField.getValue()));
        cancelButton = new Button(controller.getMessage("Cancel"), e -> cancel());
        // The Escape registration is stored so updateEscapeShortcut can remove it; the Enter
        // shortcut is not tracked and stays active.
        escapeShortcut = cancelButton.addClickShortcut(Key.ESCAPE);
        loginButton.addClickShortcut(Key.ENTER);
                
        buttonLayout.add(new com.vaadin.flow.component.Component[] {loginButton});
        buttonLayout.setWidthFull();
        layout.add(new com.vaadin.flow.component.Component[] {buttonLayout});
        buttonLayout.add(new com.vaadin.flow.component.Component[] {cancelButton});
        buttonLayout.add(new com.vaadin.flow.component.Component[] {loginButton});
        buttonLayout.setVerticalComponentAlignment(FlexComponent.Alignment.END, new com.vaadin.flow.component.Component[] {cancelButton});
        buttonLayout.setVerticalComponentAlignment(FlexComponent.Alignment.END, new com.vaadin.flow.component.Component[] {loginButton});
        
        add(new com.vaadin.flow.component.Component[] {layout});                
    }
    
    @SuppressWarnings("deprecation")
	public final void showModal(boolean modal) {
    	setModal(modal);
    	open();
    }
    
    public final boolean isAuthorized() {
    	return authorized;
    }
    
	/**
	 * Empty hook, called after authorized is set and before close; subclasses such as the
	 * anonymous one in ChangeEmailDialog override it to run the guarded action.
	 */
	public void onAuthorized() {
	}

    public void authorize(String verificationCode) {
    	
    	String password = null;
    	if (passwordField.getValue() != null) {
        	password = passwordField.getValue();
    	}
        
        // A new authenticator is built for each attempt; only DISABLED and INVALID are treated as
        // failures, and every other status counts as success.
        IConsoleUserAuthentication authenticationMethod = new UserAuthenticationInternal();
        IConsoleUserAuthentication.AuthenticationStatus status = authenticationMethod.authenticate(user.getUserId(), password, controller.getSymmetricEngine());
        
        if (status.equals(IConsoleUserAuthentication.AuthenticationStatus.DISABLED)) {
        	// The callback receives the notification's opened state, so the Escape shortcut is
        	// removed while the notice shows and restored once it closes.
        	CommonUiUtils.notify(String.format("User '%s' has been disabled.  Please contact an admin to reset your password.", user.getUserId()),
        		opened -> updateEscapeShortcut(!opened)
        	);
        	// Closes the entire Vaadin session, not just this dialog, which ends the user's UI.
        	logout();
        } else if (status.equals(IConsoleUserAuthentication.AuthenticationStatus.INVALID)) {
            CommonUiUtils.notify("Password Invalid", opened -> updateEscapeShortcut(!opened));
            // Returning here keeps the dialog open with its field, so the user can retry.
            return;
        } else {
	        // The flag is set before the hook runs, so code in onAuthorized already sees
	        // isAuthorized() as true.
	        authorized = true;
        	onAuthorized();
        	close();
        }
    }

    protected void cancel() {
        close();
    }
    
    protected void logout() {
		VaadinSession.getCurrent().close();
	}
    
    /**
     * Does nothing when the shortcut is already in the requested state, so repeated notification
     * callbacks cannot stack duplicate Escape registrations.
     */
    private void updateEscapeShortcut(boolean enabled) {
        if (enabled && escapeShortcut == null) {
            escapeShortcut = cancelButton.addClickShortcut(Key.ESCAPE);
        } else if (!enabled && escapeShortcut != null) {
            escapeShortcut.remove();
            escapeShortcut = null;
        }
    }

}
