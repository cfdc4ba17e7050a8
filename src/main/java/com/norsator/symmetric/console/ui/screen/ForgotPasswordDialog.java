/*
 * Asks for a user id and starts password recovery by mailing a confirmation code. sendEmail looks
 * the user up through the console user service. For an enabled user, setConfirmCode generates and
 * saves the code and sends the mail, then this dialog closes and a VerificationConfirmationDialog
 * opens for the same user object. Disabled or unknown users only get a notification, and the back
 * link swaps this dialog for a fresh LoginDialog. The page title is set while the dialog is open
 * and cleared when it closes.
 */
package com.norsator.symmetric.console.ui.screen;

import com.norsator.symmetric.console.model.ConsoleUser;
import com.norsator.symmetric.console.service.IConsoleUserService;
import com.norsator.symmetric.console.ui.common.IUIController;
import com.norsator.symmetric.console.ui.common.UIWindow;
import com.norsator.symmetric.console.ui.common.UiUtils;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.textfield.TextField;

import java.util.Date;

import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.vaadin.ui.common.CommonUiUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ForgotPasswordDialog extends UIWindow {
    private static final long serialVersionUID = 1L;    

    private TextField userName;
    private ConsoleUser consoleUser;
    final Logger log = LoggerFactory.getLogger(getClass());
    private LoginListener loginListener;

    public ForgotPasswordDialog(final LoginListener listener, final IUIController controller, String userId) {
        super(controller, "SymmetricDS Pro Forgot Password");
        this.loginListener = listener;
        setWidth("400px");
        setResizable(false);
        this.controller = controller;
        controller.setPageTitle("SymmetricDS Pro Forgot Password");

        addOpenedChangeListener(event -> {
            if (!event.isOpened()) {
                controller.setPageTitle(null);
            }
        });

        VerticalLayout layout = new VerticalLayout();
        layout.setSpacing(true);
        layout.setClassName("dialog-content");
        userName = new TextField(controller.getMessage("User Id"));
        userName.setWidthFull();
        layout.add(userName);
        // The field is prefilled only when the caller supplies a non-null, non-empty id.
        if (userId != null && !userId.equalsIgnoreCase("")) {
            userName.setValue(userId);
        }

        Button sendEmailButton = UiUtils.createPrimaryButton(controller.getMessage("Send Email"), e -> sendEmail(userName.getValue()));
        Button normalLoginButton = UiUtils.createLinkButton("Back to Login Prompt", null, e -> {
           close();
           LoginDialog loginResetPasswordDialog = new LoginDialog(listener, controller);
           loginResetPasswordDialog.open();
        });
        normalLoginButton.getStyle().set("margin-right", "auto");
        normalLoginButton.setIconAfterText(true);

        sendEmailButton.setWidth("130px");
        addAndExpand(layout);
        getFooter().add(normalLoginButton, sendEmailButton);
    }

    public void setFocus() {
        userName.focus();
    }

    protected void sendEmail(String userId) {
        IConsoleUserService userService = controller.getConsoleUserService();
        // An id that matches no user only shows the invalid-id notice, and no email is sent.
        if (userService.findConsoleUser(userId) != null) {
            ConsoleUser user = userService.findConsoleUser(userId);
            this.consoleUser = user;
            if (user.isEnabled()) {
                // The code is stored on this user object and saved before the dialog closes. The
                // verification dialog then receives that same object.
                setConfirmCode(user);
                close();
                VerificationConfirmationDialog verificationDialog =  new VerificationConfirmationDialog(loginListener, controller, this.consoleUser, true);
                verificationDialog.open();
            } else {
                CommonUiUtils.notify(String.format(
                        "User '%s' has been disabled.  Please contact an admin to reset your password.", this.consoleUser.getUserId()));
            }
        } else {
            CommonUiUtils.notify(controller.getMessage("Invalid user id"));
        }
    }

    public void setConfirmCode(ConsoleUser user) {
        ISymmetricEngine engine = controller.getSymmetricEngine();
        String subject = "SymmetricDS Password Recovery";
        StringBuilder text = new StringBuilder();
        String recipients = user.getEmail();
        // The timeout is read only for the wording of the email; this method does not enforce it.
        int verificationTimeout = controller.getSymmetricEngine().getParameterService().getInt(
                "console.password.verificationcode.timeout");
        
        // The code and its creation time are saved before the mail is built, so the stored code
        // matches the one sent. If mailing then throws, the code stays saved.
        user.setConfirmCode(engine.getSecurityService().nextSecureHexString(6));
        user.setConfirmCreateTime(new Date());
        controller.getConsoleUserService().save(user);
        
        text.append("Hi ").append(user.getFirstName()).append(",");
        text.append("\n\nA request has been made to reset your password. If this was you, ");
        text.append("please use the following code to reset your password in the SymmetricDS application:");
        text.append("\n \n").append(user.getConfirmCode());
        text.append("\n\nThis verification code will be used to confirm that you want to reset this account password.");
        text.append("\n\n NOTE: This code will be valid for ").append(verificationTimeout);
        // For example, a timeout of 15 reads "valid for 15 minutes.", while 1 or less uses the
        // singular "minute.".
        if (verificationTimeout > 1) {
            text.append(" minutes.");
        } else {
            text.append(" minute.");
        }
        text.append("\n\nThanks,\n").append("SymmetricDS Support");
        
        controller.getMailService().sendEmail(subject, text.toString(), recipients);
        log.info("Forgot Password email sent for " + user.getUserId() + " to " + recipients);
    }

}
