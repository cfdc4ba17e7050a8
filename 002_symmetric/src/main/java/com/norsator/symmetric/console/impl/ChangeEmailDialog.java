/*
 * Lets the console user enter an email address, shows whether it matches the user's already
 * verified address, and, after the password is re-checked, stores it with a new confirm code and
 * mails that code. Each keystroke runs updateEmailStatus, which updates the status label and
 * enables Send only for a valid address that is not the current verified one. Send opens an
 * AuthorizationDialog whose onAuthorized hook calls sendVerificationEmail. That method saves the
 * user as unverified and sends the mail. It then records a console event and a log line, closes,
 * and opens VerificationCodeDialog. The ConsoleUser passed in is changed in place and shared with
 * the next dialog.
 */
package com.norsator.symmetric.console.impl;

import com.norsator.symmetric.console.model.ConsoleEvent;
import com.norsator.symmetric.console.model.ConsoleUser;
import com.norsator.symmetric.console.ui.common.BaseDialog;
import com.norsator.symmetric.console.ui.common.ConsoleController;
import com.norsator.symmetric.console.ui.common.UiUtils;
import com.vaadin.flow.component.Key;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.orderedlayout.FlexComponent;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.data.binder.ValidationResult;
import com.vaadin.flow.data.binder.ValueContext;
import com.vaadin.flow.data.validator.EmailValidator;
import com.vaadin.flow.data.value.ValueChangeMode;

import java.util.Date;

import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.model.Node;
import org.norsator.vaadin.ui.common.Label;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ChangeEmailDialog extends BaseDialog {

    private static final long serialVersionUID = 1L;

    /**
     * CSS class names set on the status label; updateEmailStatus removes one before adding the
     * other, so only one is present at a time.
     */
    public static final String HEALTHY_CLASS = "healthy";
    public static final String UNHEALTHY_CLASS = "unhealthy";

    private TextField emailField;

    private Label emailStatusLabel;

    /**
     * Not used directly here; it is passed on to AuthorizationDialog and VerificationCodeDialog.
     */
    private LoginListener loginListener;

    final Logger logger = LoggerFactory.getLogger(getClass());

	private ConsoleUser user;

	private Span infoSpan;

	protected Button cancelButton;

	protected Button sendButton;

	/**
	 * Holds the result of the most recent validation in updateEmailStatus and is overwritten on
	 * each change.
	 */
	ValidationResult validationResult;

    public ChangeEmailDialog(LoginListener loginListener, ConsoleUser user, ConsoleController controller) {
    	super(controller, "Edit Email");

		this.loginListener = loginListener;
		this.user = user;

		VerticalLayout layout = new VerticalLayout();
		layout.setPadding(false);
		layout.setSpacing(true);
		layout.setWidth("500px");

        infoSpan = new Span("An email will be sent to this address with a verification code. This code is to be entered on the next screen to link your SymmetricDS account to this email.");
        infoSpan.setWidthFull();

		VerticalLayout emailLayout = new VerticalLayout();
		emailLayout.setMargin(false);
		emailLayout.setSizeFull();
		emailLayout.add(new com.vaadin.flow.component.Component[] {infoSpan});
		HorizontalLayout emailFields = new HorizontalLayout();
		emailFields.setSizeFull();
		emailFields.setMargin(false);
		emailFields.setSpacing(false);
		VerticalLayout emailComponents = new VerticalLayout();
		emailComponents.setHeightFull();
		emailComponents.setMargin(false);
		emailFields.add(new com.vaadin.flow.component.Component[] {emailComponents});
		VerticalLayout emailStatus = new VerticalLayout();
		emailStatus.setHeightFull();
		emailStatus.setSpacing(false);
		emailFields.add(new com.vaadin.flow.component.Component[] {emailStatus});

		String emailCaption = controller.getMessage("Email:");
		emailField = new TextField(emailCaption);
		emailField.setWidthFull();
		emailField.addValueChangeListener(v -> updateEmailStatus(v.getValue()));
		// EAGER mode makes the listener fire on every keystroke, so the label and the Send button
		// follow the text as it is typed.
		emailField.setValueChangeMode(ValueChangeMode.EAGER);
		emailComponents.add(emailField);

		Span spacer = new Span();
		emailComponents.add(new com.vaadin.flow.component.Component[] {spacer});

		sendButton = UiUtils.createPrimaryButton(
				controller.getMessage("Send Email"), e -> showAuthorization());

		// Initial state comes from the stored verified flag alone; the listener refines it once a
		// value is set below.
		if (user.isEmailVerified()) {
			emailStatusLabel = new Label(VaadinIcon.CHECK, "Email Verified");
			emailStatusLabel.addClassName(HEALTHY_CLASS);
			sendButton.setEnabled(false);
		} else {
			emailStatusLabel = new Label(VaadinIcon.WARNING, "Email Not Verified");
			emailStatusLabel.addClassName(UNHEALTHY_CLASS);
			sendButton.setEnabled(true);
		}
		emailStatusLabel.setWidthFull();
		emailStatus.add(new com.vaadin.flow.component.Component[] {emailStatusLabel});

		// setting the value fires the change listener, which needs emailStatusLabel
		if (user.getEmail() != null && !user.getEmail().equalsIgnoreCase("")) {
			// When the stored email is null or empty, the field stays blank, no listener runs, and
			// Send keeps the enabled state chosen above.
			emailField.setValue(user.getEmail());
		}

		HorizontalLayout buttonLayout = new HorizontalLayout();
		buttonLayout.setWidthFull();
		// Cancel only closes the dialog, so Escape dismisses it without saving anything.
		cancelButton = new Button(controller.getMessage("Cancel"), e -> cancel());
		cancelButton.addClickShortcut(Key.ESCAPE);
		emailLayout.add(new com.vaadin.flow.component.Component[] {emailFields});
		buttonLayout.add(new com.vaadin.flow.component.Component[] {cancelButton});
		buttonLayout.setVerticalComponentAlignment(FlexComponent.Alignment.END, new com.vaadin.flow.component.Component[] {cancelButton});
		emailStatus.setHorizontalComponentAlignment(FlexComponent.Alignment.CENTER, new com.vaadin.flow.component.Component[] {emailStatusLabel});
		layout.add(new com.vaadin.flow.component.Component[] {emailLayout});
		buttonLayout.add(new com.vaadin.flow.component.Component[] {sendButton});
		buttonLayout.setVerticalComponentAlignment(FlexComponent.Alignment.END, new com.vaadin.flow.component.Component[] {sendButton});
		emailLayout.add(new com.vaadin.flow.component.Component[] {buttonLayout});
		emailLayout.setHorizontalComponentAlignment(FlexComponent.Alignment.CENTER, new com.vaadin.flow.component.Component[] {buttonLayout});
		addAndExpand(layout);
	}

    protected void updateEmailStatus(String email) {
    	if (user.getEmail() != null && !user.getEmail().equalsIgnoreCase("") &&
        		user.getEmail().equalsIgnoreCase(email) &&
    			user.isEmailVerified())
		{
    		emailStatusLabel.removeClassName(UNHEALTHY_CLASS);
    		emailStatusLabel.setLeftIcon(VaadinIcon.CHECK);
    		emailStatusLabel.setText("Email Verified");
    		emailStatusLabel.addClassName(HEALTHY_CLASS);


		} else {
    		// Removing the healthy class before adding unhealthy keeps the label from carrying
    		// both classes.
    		emailStatusLabel.removeClassName(HEALTHY_CLASS);
    		emailStatusLabel.setLeftIcon(VaadinIcon.WARNING);
    		emailStatusLabel.setText("Email Not Verified");
    		emailStatusLabel.addClassName(UNHEALTHY_CLASS);
    	}

    	EmailValidator emailValidator = new EmailValidator("Invalid e-mail address {0}");
		// The validator checks the field's current value, and an error result disables Send.
		validationResult = emailValidator.apply(emailField.getValue(), new ValueContext(emailField));
		if (validationResult.isError()) {
			sendButton.setEnabled(false);
		} else {
			sendButton.setEnabled(true);
		}
		// Applied last so that it overrides the validator's decision: a verified address that is
		// unchanged never enables Send.
		if (user.getEmail() != null && user.getEmail().equalsIgnoreCase(email) && user.isEmailVerified()) {
			sendButton.setEnabled(false);
		}
    }

    protected void showAuthorization() {
    	// The anonymous subclass ties the email change to a successful password check; if the user
    	// cancels or enters an invalid password, the user stays unchanged.
    	AuthorizationDialog auth = new AuthorizationDialog(loginListener, this.controller) {

    		private static final long serialVersionUID = 1L;

    		@Override
    		public void onAuthorized() {
    			sendVerificationEmail();
    		}
    	};
    	auth.showModal(true);
    }

    protected void sendVerificationEmail() {
    	ISymmetricEngine engine = controller.getSymmetricEngine();
    	// Captured before the overwrite so the console event and the log line can show the old and
    	// new addresses.
    	String oldEmail = user.getEmail();  // for audit log
		user.setEmail(emailField.getValue().toString());
		// A new confirm code and creation time are stored with the address, and the verified flag
		// is cleared, so the user stays unverified until the code is confirmed.
		user.setConfirmCode(engine.getSecurityService().nextSecureHexString(6));
		user.setConfirmCreateTime(new Date());
		user.setEmailVerified(false);
		// The save happens before the mail is sent, so the new address and code are already stored
		// if sendEmail throws.
		controller.getConsoleUserService().save(user);

    	String subject = "SymmetricDS Email Verification";
    	String recipients = user.getEmail();
    	StringBuilder text = new StringBuilder();
    	// The message gives this value in minutes; for example 1 yields "1 minute." and 15 yields
    	// "15 minutes."
    	int verificationTimeout = controller.getSymmetricEngine().getParameterService().getInt("console.password.verificationcode.timeout");
    	text.append("Hi ").append(user.getFirstName()).append(",");
    	text.append("\n\nThanks for linking your email with a SymmetricDS account! ");
    	text.append("Please use the following code to verify your email in the SymmetricDS application:");
    	text.append("\n \n").append(user.getConfirmCode());
    	text.append("\n\nThis verification code will be used to confirm that you want to link this email with your account.");
    	text.append("\n\n NOTE: This code will be valid for ").append(verificationTimeout);
    	if (verificationTimeout > 1) {
    		text.append(" minutes.");
    	} else {
    		text.append(" minute.");
    	}
    	text.append("\n\nThanks,\n").
		append("SymmetricDS Team");
        engine.getMailService().sendEmail(subject, text.toString(), recipients);
        // The local node's identity is used as both node ids of the console event.
        Node identity = controller.getSymmetricEngine().getNodeService().findIdentity();
        controller.getConsoleEventService().addEvent(new ConsoleEvent(user.getUserId(), "Console Email Changed", identity.getNodeId(), identity.getNodeId(), null, oldEmail + " to " + emailField.getValue().toString()));
    	logger.info("Email changed for " + user.getUserId() + " from " + oldEmail + " to " + emailField.getValue().toString());
    	// This dialog closes first, and then the code entry dialog opens for the same, now
    	// updated, user object.
    	close();
        new VerificationCodeDialog(loginListener, controller, user, false).open();
    }

	/**
	 * Closes without saving; the user object is changed only in sendVerificationEmail.
	 */
	protected void cancel() {
		close();
	}
}
