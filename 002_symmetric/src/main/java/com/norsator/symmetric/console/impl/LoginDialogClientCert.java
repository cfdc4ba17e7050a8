package com.norsator.symmetric.console.impl;

import com.norsator.symmetric.console.model.ConsoleUser;
import com.norsator.symmetric.console.ui.common.BaseDialog;
import com.norsator.symmetric.console.ui.common.ConsoleController;
import com.norsator.symmetric.console.ui.common.UiUtils;
import com.vaadin.flow.component.Key;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.orderedlayout.FlexComponent;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;

import org.norsator.properties.TypedProperties;

/**
 * This class is the dialog for user client cert login.
 */
public class LoginDialogClientCert extends BaseDialog {

    private static final long serialVersionUID = 1L;

    public LoginDialogClientCert(
            ConsoleController controller, 
            final LoginListener loginListener, 
            String clientCertSubject,
            final ConsoleUser consoleUser) {
        
        // The dialog has a fixed size of 500x250 and cannot be resized.
        super(controller, "Client Cert Login");
        this.setWidth("500px");
        this.setHeight("250px");
        this.setResizable(false);

        // Set page title
        controller.setPageTitle("Client Cert Login");
        
        // Setup listener for when dialog is closed
        this.addOpenedChangeListener(evt -> {
            // When the dialog closes, the page title reverts to the default.
            if (!evt.isOpened()) {                                                
                controller.setPageTitle(null); // resume page title
            }
        });
        
        VerticalLayout layout = new VerticalLayout();
        layout.setSpacing(true);
        layout.setClassName("dialog-content");
        layout.setWidthFull();
        
        layout.add(new Span("Use client certificate to login?"));
        
        // Adds a space after each comma so the subject is easier to read. For example, "CN=a,O=b"
        // becomes "CN=a, O=b".
        Span span = new Span(clientCertSubject.replace(",", ", "));
        span.setWidthFull();
        layout.add(span);
        
        // create empty span so fills space, pushing button layout to bottom
        Span spacer = new Span("");
        // The spacer takes up the remaining height, pushing the buttons to the bottom of the
        // dialog.
        spacer.setHeightFull();
        layout.add(spacer);
        
        // Position buttons below the certificate subject
        HorizontalLayout buttonLayout = new HorizontalLayout();
        
        // Login button
        Button loginButton = UiUtils.createPrimaryButton(controller.getMessage("Login"),
                event -> {
                    // The dialog closes before the listener is told about the login.
                    close();
                    // Notify listener of the login
                    loginListener.onLogin(consoleUser, true);
                });        
        
        // Offer a way back to the login prompt unless client auth is required
        TypedProperties serverProperties = new TypedProperties(System.getProperties());
        // The property is read from the JVM system properties and defaults to false when absent. A
        // way back to the password prompt is offered only when client auth is not required.
        if (!serverProperties.is("https.need.client.auth", false)) {
            
            Button normalLoginButton = UiUtils.createLinkButton(
                    "Back to Login Prompt",
                    null,
                    event -> {
                        close();
                        // The password dialog reuses the same listener. The user id field is
                        // focused after the dialog opens.
                        LoginDialog dialog = new LoginDialog(loginListener, controller);
                        dialog.open();
                        dialog.focusUserId();
                    });
        
            buttonLayout.add(normalLoginButton);
            buttonLayout.setVerticalComponentAlignment(FlexComponent.Alignment.CENTER, normalLoginButton);
        }
        
        // Let enter be a shortcut to hit login
        loginButton.addClickShortcut(Key.ENTER);

        buttonLayout.add(loginButton);
        
        buttonLayout.setWidthFull();
        buttonLayout.add(loginButton);       
        
        layout.add(buttonLayout);
        
        this.addAndExpand(layout);
    }    
}
