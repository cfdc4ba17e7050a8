/*
 * Modal dialog that asks for a user id and password to authorize a node registration. Login closes
 * the dialog, logs the attempt with the browser's address and then passes both field values to
 * authorize(). authorize() does nothing here and must be overridden to check credentials. Cancel,
 * or the Escape key, closes the dialog without calling authorize().
 */
package com.norsator.symmetric.console.impl;

import com.norsator.symmetric.console.ui.common.BaseDialog;
import com.norsator.symmetric.console.ui.common.ConsoleController;
import com.norsator.symmetric.console.ui.common.UiUtils;
import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.Key;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.orderedlayout.FlexComponent;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.textfield.PasswordField;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.server.VaadinSession;

import java.io.Serializable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NodeRegistrationDialog extends BaseDialog {
	private static final long serialVersionUID = 1L;

        private final Logger log = LoggerFactory.getLogger(getClass());

	public NodeRegistrationDialog(ConsoleController controller) {
		super(controller, "Authorization Needed");
		setWidth("400px"); 
        setResizable(false);

		VerticalLayout layout = new VerticalLayout();
		layout.setSpacing(true);
		layout.setClassName("dialog-content");

		Span introSpan = new Span("Authorize node registration");
		layout.add(introSpan);

		// This later call replaces the 400px width set above, so the dialog opens 300px wide.
		setWidth("300px");

		TextField userField = new TextField(controller.getMessage("User Id"));
                userField.setWidthFull();
		layout.add(userField);

		String passwordCaption = controller.getMessage("Password");
		PasswordField passwordField = new PasswordField(passwordCaption);
		passwordField.setWidthFull();
		layout.add(passwordField);

		HorizontalLayout buttonLayout = new HorizontalLayout();
		// An expanding empty span fills the left side and pushes the buttons to the right edge.
		buttonLayout.addAndExpand(new Span());
		Button cancelButton = new Button("Cancel", (Serializable & ComponentEventListener<ClickEvent<Button>>) event -> {
			close();                
		});	
		cancelButton.addClickShortcut(Key.ESCAPE);
		buttonLayout.add(cancelButton);
		buttonLayout.setVerticalComponentAlignment(FlexComponent.Alignment.END, cancelButton);
		Button loginButton = UiUtils.createPrimaryButton(controller.getMessage("Login"), 
    			(Serializable & ComponentEventListener<ClickEvent<Button>>) event -> {
                // The dialog closes before the user id is checked, so a blank id closes it
                // silently: nothing is logged and authorize() is not called.
                close();                
                
                String ip = VaadinSession.getCurrent().getBrowser().getAddress();
                String userId = userField.getValue();
                // Only the user id must be non-blank. An empty password is still passed on, for
                // example as authorize("admin", "").
                if (userId != null && !userId.trim().equals("")) {                    
                    log.info("Attempting to authorize registration by user " + userId + " from " + ip);
                    authorize(userId, passwordField.getValue());
                }
            }
        );        
		buttonLayout.add(loginButton);
		buttonLayout.setVerticalComponentAlignment(FlexComponent.Alignment.END, loginButton);
		layout.add(buttonLayout);

		addAndExpand(layout);

		// Puts the cursor in the user id field when the dialog opens.
		userField.focus();
	}	
	
   
    /**
     * Override hook that receives the raw field values after a non-blank user id. The dialog is
     * already closed when it runs.
     */
    public void authorize(String userId, String password)  {
        // No-op here; override to perform the authorization
    }

}
