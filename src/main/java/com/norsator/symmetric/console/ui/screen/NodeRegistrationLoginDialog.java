/*
 * Asks for a user id and password to authorize node registration, in a window built on UIWindow.
 * The Login button closes the window, skips everything further when the user id is blank, and
 * otherwise logs the attempt with the browser's address and passes both values to login. Cancel or
 * the Escape key only closes the window.
 */
package com.norsator.symmetric.console.ui.screen;

import com.norsator.symmetric.console.ui.common.IUIController;
import com.norsator.symmetric.console.ui.common.UIWindow;
import com.norsator.symmetric.console.ui.common.UiUtils;
import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.Key;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.textfield.PasswordField;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.server.VaadinSession;

import java.io.Serializable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NodeRegistrationLoginDialog extends UIWindow {

    private static final long serialVersionUID = 1L;
    
    /**
     * The logger is taken from the runtime class, so a subclass logs under its own name.
     */
    final private Logger log = LoggerFactory.getLogger(getClass());
 

    public NodeRegistrationLoginDialog(IUIController controller) {
        // The title is a fixed string, while the field captions and the Login label go through
        // getMessage.
        super(controller, "Authorization Needed");
        setWidth("400px");
        setResizable(false);
        
        
        VerticalLayout layout = new VerticalLayout();
        layout.setSpacing(true);
        layout.setClassName("dialog-content");
        
        Span introSpan = new Span("Authorize node registration");
        layout.add(introSpan);
        
        setWidth("300px");
        
        TextField userField = new TextField(controller.getMessage("User Id"));
        userField.setWidthFull();
        layout.add(userField);
        
        final String passwordCaption = controller.getMessage("Password");
        PasswordField passwordField = new PasswordField(passwordCaption);
        passwordField.setWidthFull();
        layout.add(passwordField);
        
        Button cancelButton = new Button("Cancel", (ComponentEventListener<ClickEvent<Button>> & Serializable) event -> {
            close();
        });
        // Escape triggers the Cancel click, so it closes the window the same way.
        cancelButton.addClickShortcut(Key.ESCAPE);
        
        Button loginButton = UiUtils.createPrimaryButton(controller.getMessage("Login"), (ComponentEventListener<ClickEvent<Button>> & Serializable) event -> {
            // The window closes before the check, so a blank or whitespace-only user id just
            // dismisses it and login is not called.
            close();
            // The address comes from the browser details of the current session and is used only
            // in the log line.
            String ip = VaadinSession.getCurrent().getBrowser().getAddress();
            String userId = userField.getValue();
            if (userId == null || userId.trim().equals("")) return;
            log.info("Attempting to authorize registration by user " + userId + " from " + ip);
            login(userId, passwordField.getValue());
        });
        
        getFooter().add(cancelButton, loginButton);

        addAndExpand(layout);
        // Focus starts in the user field so the user can type at once.
        userField.focus();
    }
    
    /**
     * Receives the user id and the password field's value, called only after the non-blank user id
     * check.
     */
    public void login(String userId, String password) {
        
    }

}
