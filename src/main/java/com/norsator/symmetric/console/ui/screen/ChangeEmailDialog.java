/*
 * Window for changing the current console user's email address. Save is enabled only when the
 * field is valid and differs, ignoring case, from the stored address. Pressing it opens a modal
 * AuthorizationDialog whose confirm() override calls sendEmail. sendEmail writes the new address
 * to the user and saves it through the console user service. It then records a console event
 * against this node's identity with the old and new values, logs the change and closes the window.
 * Cancel or Escape closes without saving.
 */
package com.norsator.symmetric.console.ui.screen;

import com.norsator.symmetric.console.model.ConsoleEvent;
import com.norsator.symmetric.console.model.ConsoleUser;
import com.norsator.symmetric.console.ui.common.IUIController;
import com.norsator.symmetric.console.ui.common.UIWindow;
import com.norsator.symmetric.console.ui.common.UiUtils;
import com.vaadin.flow.component.AbstractField;
import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.HasValue;
import com.vaadin.flow.component.Key;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.textfield.EmailField;
import com.vaadin.flow.data.binder.ValidationResult;
import com.vaadin.flow.data.value.ValueChangeMode;

import java.io.Serializable;

import org.norsator.symmetric.model.Node;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ChangeEmailDialog extends UIWindow {

    private static final long serialVersionUID = 1L;

    public static final String HEALTHY = "healthy";

    public static final String UNHEALTHY = "unhealthy";

    private EmailField newEmailField;
   
    /**
     * Only passed on to the AuthorizationDialog.
     */
    private LoginListener loginListener;

    final Logger log = LoggerFactory.getLogger(getClass());

    private ConsoleUser user;
    
    private Span introSpan; 

    protected Button cancelButton;

    protected Button saveEmailButton;

    ValidationResult result;

    public ChangeEmailDialog(LoginListener loginListener, ConsoleUser user, IUIController controller) {
        super(controller, "Edit Email");
        
        this.loginListener = loginListener;
        this.user = user;
        
        VerticalLayout layout = new VerticalLayout();
        layout.setPadding(false);
        layout.setSpacing(true);
        layout.setWidth("500px");
        
        introSpan = new Span("This will be the new email account for the current user: " + user.getUserId());
        introSpan.setWidthFull();
        
        VerticalLayout emailLayout = new VerticalLayout();
        emailLayout.setMargin(false);
        emailLayout.setSizeFull();
        
        emailLayout.add(introSpan);
        
        HorizontalLayout emailFields = new HorizontalLayout();
        emailFields.setSizeFull();
        emailFields.setMargin(false);
        emailFields.setSpacing(false);
        
        VerticalLayout emailComponents = new VerticalLayout();
        emailComponents.setHeightFull();
        emailComponents.setMargin(false);
        emailFields.add(emailComponents);

        String emailCaption = controller.getMessage("Email:");

        newEmailField = new EmailField(emailCaption);
        newEmailField.setWidthFull();
        newEmailField.setErrorMessage("Invalid e-mail address");
        
        // enables save button when a valid change is entered into the email field with regards to lower case.
        newEmailField.addValueChangeListener((HasValue.ValueChangeListener<AbstractField.ComponentValueChangeEvent<EmailField, String>> & Serializable) valueChange -> 
        this.saveEmailButton.setEnabled(!newEmailField.isInvalid() && !valueChange.getValue().equalsIgnoreCase(user.getEmail())));
        
        // EAGER fires the value listener above on every keystroke, so the save button tracks the
        // text as it is typed.
        newEmailField.setValueChangeMode(ValueChangeMode.EAGER);
        

        emailComponents.add(newEmailField);

        Span spacer = new Span();

        emailComponents.add(spacer);
        // The button must exist before the setValue below, since setting the stored email fires
        // the value listener, which dereferences saveEmailButton.
        saveEmailButton = UiUtils.createPrimaryButton(controller.getMessage("Save Email"),
                (ComponentEventListener<ClickEvent<Button>> & Serializable) event -> authorization());
        // Starts enabled; when the user has a stored email, the setValue below runs the listener,
        // which disables it because the value matches that email.
        saveEmailButton.setEnabled(true);          
    
        // A null or empty stored email leaves the field blank and the save button enabled.
        if (user.getEmail() != null && !(user.getEmail().equalsIgnoreCase(""))) {
            newEmailField.setValue(user.getEmail());
        }

        cancelButton = new Button(controller.getMessage("Cancel"),
                (ComponentEventListener<ClickEvent<Button>> & Serializable) event -> cancel());
        cancelButton.addClickShortcut(Key.ESCAPE);

        emailLayout.add(emailFields);

        layout.add(emailLayout);

        this.addAndExpand(layout);

        getFooter().add(cancelButton, saveEmailButton);
    }

    protected void authorization() {
        // Anonymous subclass wires the authorization hook to sendEmail, so the email is saved only
        // after the password check succeeds.
        AuthorizationDialog auth = new AuthorizationDialog(this.loginListener, controller) {
            private static final long serialVersionUID = 1L;
            @Override
            public void confirm() {
                ChangeEmailDialog.this.sendEmail();
            }
        };
        // Modal, so the email window cannot be used while the password prompt is open.
        auth.show(true);
    }
    
    protected void sendEmail() {
        // Captured before overwriting so the event and log can record the change in the form "old
        // to new".
        String oldEmail = user.getEmail();
        user.setEmail(this.newEmailField.getValue().toString());
        controller.getConsoleUserService().save(user);
        
        // This node's own identity is used for both node id arguments of the event.
        Node identity = controller.getSymmetricEngine().getNodeService().findIdentity();
        controller.getConsoleEventService().addEvent(new ConsoleEvent(user.getUserId(), "Console Email Changed", identity.getNodeId(), identity.getNodeId(), null, oldEmail + " to " + this.newEmailField.getValue().toString()));

        log.info("Email changed for " + user.getUserId() + " from " +  oldEmail + " to " +  this.newEmailField.getValue().toString());
        // Runs inside the confirm hook, so this window closes before AuthorizationDialog closes
        // itself.
        close();
    }

    protected void cancel() {
        close();
    }

}
