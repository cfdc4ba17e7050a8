/*
 * Asks for an emailed verification code and checks it against the code and creation time stored on
 * the given console user. When forgotPasswordPage is true, the footer links back to a new
 * LoginDialog. In that mode a correct code resets failed attempts and opens ChangePasswordDialog,
 * while wrong or expired codes add failed attempts that can disable the user. Otherwise the footer
 * shows Cancel, and a correct code saves the user and closes. The page title is set on
 * construction and cleared when the dialog closes, and error notifications toggle the Cancel
 * Escape shortcut through enableCancelShortcut.
 */
package com.norsator.symmetric.console.ui.screen;

import com.norsator.symmetric.console.model.ConsoleEvent;
import com.norsator.symmetric.console.model.ConsoleUser;
import com.norsator.symmetric.console.service.IConsoleUserService;
import com.norsator.symmetric.console.ui.common.IUIController;
import com.norsator.symmetric.console.ui.common.UIWindow;
import com.norsator.symmetric.console.ui.common.UiUtils;
import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.Key;
import com.vaadin.flow.component.ShortcutRegistration;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.dialog.Dialog;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.textfield.TextField;

import java.io.Serializable;
import java.util.Date;

import org.apache.commons.lang3.time.DateUtils;
import org.norsator.symmetric.model.Node;
import org.norsator.vaadin.ui.common.CommonUiUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings("serial")
public class VerificationConfirmationDialog extends UIWindow {

    private static final long serialVersionUID = 1L;

    final Logger log = LoggerFactory.getLogger(getClass());

    /**
     * Decides which footer button appears and what a correct or failed code does.
     */
    private boolean forgotPasswordPage;

    private TextField OTPCode;
    private Button cancelButton;
    private ShortcutRegistration cancelShortcutRegistration;

    private ConsoleUser consoleUser;

    private LoginListener loginListener;

    public VerificationConfirmationDialog(LoginListener loginListener, IUIController controller, ConsoleUser consoleUser,
        boolean forgotPasswordPage) {

        super(controller, "SymmetricDS Pro Verification");

        this.consoleUser = consoleUser;
        this.loginListener = loginListener;
        this.forgotPasswordPage = forgotPasswordPage;

        setWidth("400px");
        setResizable(false);

        controller.setPageTitle("SymmetricDS Pro Verification");
        // Clears the page title when the dialog closes.
        addOpenedChangeListener((ComponentEventListener<Dialog.OpenedChangeEvent> & Serializable)(event -> {
            if (!event.isOpened()) {
                controller.setPageTitle(null);
            }
        }));
       
        VerticalLayout layout = new VerticalLayout();
        layout.setSpacing(true);
        layout.setClassName("dialog-content");

        Span introSpan = new Span("You should have received an email with a verification code. Please enter that code below.");
        introSpan.setWidthFull();
        layout.add(introSpan);
 
        OTPCode = new TextField(controller.getMessage("Enter Verification Code"));
        OTPCode.setWidthFull();   
        layout.add(OTPCode);

        addAndExpand(layout);
        
        Button loginButton = UiUtils.createPrimaryButton(controller.getMessage("Submit"),(ComponentEventListener<ClickEvent<Button>> & Serializable) (event -> confirmOTP(OTPCode.getValue())));

        Button normalLoginButton = UiUtils.createLinkButton("Back to Login Prompt", null, (ComponentEventListener<ClickEvent<Button>> & Serializable)(event -> {
            close();
            new LoginDialog(loginListener, controller).open();
        }));
             
        cancelButton = new Button(controller.getMessage("Cancel"), (ComponentEventListener<ClickEvent<Button>> & Serializable)(event -> cancelOTP()));
        // The registration is kept so enableCancelShortcut can detach and restore it.
        cancelShortcutRegistration = cancelButton.addClickShortcut(Key.ESCAPE);

        normalLoginButton.setIconAfterText(true);
        
        getFooter().add(loginButton);
        
        // margin-right auto pushes the left button to the far side of the footer, away from
        // Submit.
        if (forgotPasswordPage) {
            normalLoginButton.getStyle().set("margin-right", "auto");
            getFooter().add(normalLoginButton);
        } else {
            cancelButton.getStyle().set("margin-right", "auto");
            getFooter().add(cancelButton);
        }
        
        getFooter().add(loginButton);

    }

    public void setFocus() {
        OTPCode.focus();
    }
 
    protected void confirmOTP(String verificationCode) {

        IConsoleUserService userService = controller.getConsoleUserService();
        
        // With no user, shows the same message as a wrong code and returns before the save at the
        // end.
        if (consoleUser == null) { 
            CommonUiUtils.notify(String.format("Code incorrect"), event -> enableCancelShortcut(!event));
            return;
        }

        // A disabled user gets a message, and a console event is recorded with the local node's id
        // as both node ids; the code is not checked.
        if (!consoleUser.isEnabled()) {          
            CommonUiUtils.notify(String.format(
                    "User '%s' has been disabled.  Please contact an admin to reset your password.",
                    consoleUser.getUserId()), event -> enableCancelShortcut(!event));
            Node identity = controller.getSymmetricEngine().getNodeService().findIdentity();
            controller
                    .getConsoleEventService()
                    .addEvent(new ConsoleEvent(consoleUser.getUserId(), "Console User Disabled", identity
                            .getNodeId(), identity.getNodeId(), null, null));
            
        }

        else {

            Date currentTime = new Date();
            Date confirmCodeTime = consoleUser.getConfirmCreateTime();
               
            // The timeout is in minutes; for example, a code created at 10:00 with a timeout of 15
            // is accepted only while the current time is before 10:15.
            int timeoutLimit = controller.getSymmetricEngine().getParameterService()
                    .getInt("console.password.verificationcode.timeout");
            confirmCodeTime = DateUtils.addMinutes(confirmCodeTime, timeoutLimit);

            if (currentTime.before(confirmCodeTime)) {
                // Exact, case-sensitive comparison of the stored code with the text field's
                // current value.
                if (consoleUser.getConfirmCode().equals(OTPCode.getValue())) {
                
                    close();
                    if (forgotPasswordPage) {
                        // Resets the counter before the password change; the reset is persisted by
                        // the save after this branch.
                        consoleUser.setFailedLoginAttempts(0);
                        new ChangePasswordDialog(loginListener, consoleUser, true, null, controller).open();
                    } else {
                        controller.getConsoleUserService().save(consoleUser);
                        close();
                    }
                } else {
                
                    // Wrong codes count against the user only on the forgot-password path.
                    if (forgotPasswordPage) {                  
                        incrementFailedLoginAttempts(consoleUser);
                    }
                
                    CommonUiUtils.notify(String.format(
                            "Code incorrect"), event -> enableCancelShortcut(!event));
                }
            }
            else {
                if (forgotPasswordPage) {
                  
                    incrementFailedLoginAttempts(consoleUser);
                }
             
                CommonUiUtils.notify(String.format("Code Expired"),
                        event -> enableCancelShortcut(!event));
            }
        }
    
        // Every path past the null check reaches this save, persisting a reset counter, added
        // failures or the disabled flag.
        userService.save(consoleUser);
        
    }

    /*
     * This only increments counters for forget password with verification code
     * for users which are already enabled
     */
    protected void incrementFailedLoginAttempts(ConsoleUser consoleUser) {
        // A limit of 0, the default, turns counting off; with a limit of 3, the third failure sets
        // the count to 3, which reaches the limit and disables the user.
        int maxFailedLoginAttempts = controller.getSymmetricEngine().getParameterService()
                .getInt("console.password.failed.attempts", 0);
        if (maxFailedLoginAttempts > 0) {
            int failedLoginAttempts = consoleUser.getFailedLoginAttempts() + 1;
            consoleUser.setFailedLoginAttempts(failedLoginAttempts);
            if (failedLoginAttempts >= maxFailedLoginAttempts) {
                consoleUser.setEnabled(false);
            }
        }
    }

    protected void cancelOTP() {
        close();
    }

    private void enableCancelShortcut(boolean enabled) {
        // Adds only when detached and removes only when attached, so repeated calls never register
        // or remove twice.
        if (enabled && cancelShortcutRegistration == null) {
            cancelShortcutRegistration = cancelButton.addClickShortcut(Key.ESCAPE);
        } else if (!enabled && cancelShortcutRegistration != null) {
            cancelShortcutRegistration.remove();
            cancelShortcutRegistration = null;
        }
    }

}
