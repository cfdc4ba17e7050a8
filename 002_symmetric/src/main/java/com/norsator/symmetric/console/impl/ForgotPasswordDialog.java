/*
 * Runs the forgot-password step of console login. The user enters an id, and if that user exists,
 * has a verified email and is enabled, a new confirmation code is stored on the user record and
 * emailed, and this dialog is replaced by a VerificationCodeDialog. A failed check only shows a
 * notification and leaves the dialog open. The page title is set while the dialog is in use and
 * cleared when it closes. The back link closes the dialog and opens a new LoginDialog with the
 * same listener and controller.
 */
package com.norsator.symmetric.console.impl;

import com.norsator.symmetric.console.model.ConsoleUser;
import com.norsator.symmetric.console.service.IConsoleUserService;
import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.dialog.GeneratedVaadinDialog;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.orderedlayout.FlexComponent;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.textfield.TextField;

import java.util.Date;

import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.vaadin.ui.common.CommonUiUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.norsator.symmetric.console.ui.common.BaseDialog;
import com.norsator.symmetric.console.ui.common.ConsoleController;
import com.norsator.symmetric.console.ui.common.UiUtils;

@SuppressWarnings("serial")
public class ForgotPasswordDialog extends BaseDialog {
    private static final long serialVersionUID = 1L;
    private TextField userIdField;
    /**
     * Holds the user last found by sendPasswordRecovery; that user is handed to
     * VerificationCodeDialog.
     */
    private ConsoleUser user;
    final Logger log = LoggerFactory.getLogger(getClass());
    private LoginListener loginListener;

    public ForgotPasswordDialog(LoginListener loginListener, ConsoleController controller,
            String loginScreenUserId) {
        super(controller, "SymmetricDS Pro Forgot Password");
        this.loginListener = loginListener;
        setWidth("400px");
        setResizable(false);

        // setPageTitle / reset on close
        this.controller = controller;
        controller.setPageTitle("SymmetricDS Pro Forgot Password");
        // Clears the title set on the line above once this dialog closes.
        addOpenedChangeListener(openedChangeEvent -> resetPageTitleOnClose(controller, openedChangeEvent));

        VerticalLayout layout = new VerticalLayout();
        layout.setSpacing(true);
        layout.setClassName("dialog-content");
        
        userIdField = new TextField(controller.getMessage("User Id"));
        userIdField.setWidthFull();
        layout.add(userIdField);

        // If there is a non empty user field on the login screen, copy the value over here.
        if (loginScreenUserId != null && !loginScreenUserId.equalsIgnoreCase("")) {
            userIdField.setValue(loginScreenUserId);
        }
        
        HorizontalLayout buttonLayout = new HorizontalLayout();
        Button sendEmailButton = UiUtils.createPrimaryButton(controller.getMessage("Send Email"), event -> onSendEmailClicked(event));
        Button normalLoginButton = UiUtils.createLinkButton("Back to Login Prompt", null, event -> backToLogin(loginListener, controller, event));
        normalLoginButton.setIconAfterText(true);
        sendEmailButton.setWidth("130px");
        layout.add(buttonLayout);
        buttonLayout.add(normalLoginButton);
        buttonLayout.addAndExpand(new Span());
        buttonLayout.add(sendEmailButton);
        buttonLayout.setVerticalComponentAlignment(FlexComponent.Alignment.CENTER, normalLoginButton);
        buttonLayout.setVerticalComponentAlignment(FlexComponent.Alignment.END, sendEmailButton);
        
        addAndExpand(layout);
    }

    public void focusUserIdField() {
        userIdField.focus();
    }

    /**
     * The checks run in order: unknown id, then unverified email, then disabled account, and each
     * ends with its own notification. Only a user who passes all three gets a code.
     */
    protected void sendPasswordRecovery(String userId) {
        IConsoleUserService userService = controller.getConsoleUserService();
        if (userService.findConsoleUser(userId) != null) {
            ConsoleUser user = userService.findConsoleUser(userId);
            this.user = user;
            if (user.isEmailVerified()) {
                if (user.isEnabled()) {
                    // The code is saved and mailed before this dialog closes, so the verification
                    // dialog opens with the code already stored on the user.
                    sendVerificationEmail(user);
                    close();
                    new VerificationCodeDialog(loginListener, controller, this.user, true).open();
                } else {
                    CommonUiUtils.notify(String.format("User '%s' has been disabled.  Please contact an admin to reset your password.", this.user.getUserId()));
                }
            } else {
                CommonUiUtils.notify(String.format("User '%s' doesn't have a verified email address. Please contact an admin to reset your password.", this.user.getUserId()));
            }
        } else {
            CommonUiUtils.notify(controller.getMessage("Invalid user id"));
        }
    }   
    
    /**
     * Takes a new code from the engine's security service, stamps its creation time and saves the
     * user, then mails the code along with the configured timeout. Saving before mailing means the
     * stored code is the one that was sent.
     */
    public void sendVerificationEmail(ConsoleUser user) {
        ISymmetricEngine engine = controller.getSymmetricEngine();
        String subject = "SymmetricDS Password Recovery";
        StringBuilder text = new StringBuilder();
        String recipients = user.getEmail();
        // The timeout from console.password.verificationcode.timeout is used here only as text in
        // the email.
        int verificationTimeout = controller.getSymmetricEngine().getParameterService()
                .getInt("console.password.verificationcode.timeout");

        user.setConfirmCode(engine.getSecurityService().nextSecureHexString(6));
        user.setConfirmCreateTime(new Date());
        controller.getConsoleUserService().save(user);

        text.append("Hi ").append(user.getFirstName()).append(",");
        text.append("\n\nA request has been made to reset your password. If this was you, ");
        text.append("please use the following code to reset your password in the SymmetricDS application:");
        text.append("\n \n").append(user.getConfirmCode());
        text.append("\n\nThis verification code will be used to confirm that you want to reset this account password.");
        text.append("\n\n NOTE: This code will be valid for ").append(verificationTimeout);
        // Chooses the plural: a timeout of 10 reads "valid for 10 minutes.", while 1, 0 or any
        // lower value reads "minute.".
        if (verificationTimeout > 1) {
            text.append(" minutes.");
        } else {
            text.append(" minute.");
        }
        text.append("\n\nThanks,\n").append("SymmetricDS Support");

        engine.getMailService().sendEmail(subject, text.toString(), recipients);
        log.info("Forgot Password email sent for " + user.getUserId() + " to " + recipients);
    }

    /**
     * The listener and controller passed in go to a new LoginDialog after this dialog closes.
     */
    private void backToLogin(LoginListener loginListener, ConsoleController controller, ClickEvent event) {
        close();
        new LoginDialog(loginListener, controller).open();
    }
    
    private void onSendEmailClicked(ClickEvent event) {
        sendPasswordRecovery(userIdField.getValue());
    }
    
    /**
     * Reacts only to close events; an open event leaves the title unchanged.
     */
    private static void resetPageTitleOnClose(ConsoleController controller, GeneratedVaadinDialog.OpenedChangeEvent event) {
    	 if (!event.isOpened()) {
             controller.setPageTitle(null);
         }
	}

}
