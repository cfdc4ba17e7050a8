/*
 * Dialog that lets a console user set a new password, either by choice or because the current one
 * has expired. The expired flag decides the path. When it is false, the dialog shows a
 * current-password field and checks that password with internal authentication first. When it is
 * true, that field is absent and the password handed to the constructor stands in as the old
 * password. Confirm runs changePassword, which compares the two new entries, validates complexity
 * through the console user service, saves the user, records a console event and hands the user to
 * the login listener. Error notifications suspend the Escape shortcut on Cancel while they are
 * shown.
 */
package com.norsator.symmetric.console.impl;

import com.norsator.symmetric.console.model.ConsoleEvent;
import com.norsator.symmetric.console.model.ConsoleUser;
import com.norsator.symmetric.console.model.ValidationResult;
import com.norsator.symmetric.console.service.IConsoleUserAuthentication;
import com.norsator.symmetric.console.service.IConsoleUserAuthentication.AuthenticationStatus;
import com.norsator.symmetric.console.service.IConsoleUserService;
import com.norsator.symmetric.console.service.impl.UserAuthenticationInternal;
import com.norsator.symmetric.console.ui.common.BaseDialog;
import com.norsator.symmetric.console.ui.common.ConsoleController;
import com.norsator.symmetric.console.ui.common.PasswordProgressBar;
import com.norsator.symmetric.console.ui.common.UiUtils;
import com.vaadin.flow.component.AbstractField;
import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.Key;
import com.vaadin.flow.component.ShortcutRegistration;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.orderedlayout.FlexComponent;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.textfield.PasswordField;
import com.vaadin.flow.data.value.ValueChangeMode;
import com.vaadin.flow.server.VaadinSession;

import java.util.Date;

import org.apache.commons.lang3.time.DateUtils;
import org.norsator.symmetric.model.Node;
import org.norsator.vaadin.ui.common.CommonUiUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ChangePasswordDialog extends BaseDialog {

    final Logger logger = LoggerFactory.getLogger(getClass());

    private static final long serialVersionUID = 1L;
    private PasswordField currentPasswordField;
    private PasswordField newPasswordField;
    private PasswordField confirmPasswordField;
    private Span messageLabel;
    /**
     * Receives onLogin(user, true) after a successful change, and is handed to a new LoginDialog
     * when an expired-password change is cancelled.
     */
    private LoginListener loginListener;
    private ConsoleUser user;
    /**
     * Old password used for the authentication and complexity checks; it is replaced by the typed
     * current password whenever the current-password field exists.
     */
    private String password;
    private boolean expired;
    private PasswordProgressBar passwordProgress;
    private Button cancelButton;
    /**
     * Kept so the Escape shortcut can be removed and re-added later; null means Escape is
     * currently not bound to Cancel.
     */
    private ShortcutRegistration escapeShortcut;

    public ChangePasswordDialog(LoginListener loginListener, ConsoleUser user, boolean expired, String password, ConsoleController controller) {
        super(controller, "Change Password");
        this.loginListener = loginListener;
        this.user = user;
        this.password = password;
        this.expired = expired;
        
        VerticalLayout layout = new VerticalLayout();
        layout.setSpacing(true);
        layout.setClassName("dialog-content");
        
        String passwordCaption = null;
        
        messageLabel = new Span("");
        layout.add(messageLabel);

        passwordProgress = new PasswordProgressBar(controller, false);

        // The current-password field is created only when the password is not expired, so
        // currentPasswordField stays null otherwise and changePassword tests for that.
        if (!expired) {
            passwordCaption = controller.getMessage("Password");
            currentPasswordField = new PasswordField(passwordCaption);
            currentPasswordField.setWidth("200px");
            layout.add(currentPasswordField);
        }

        HorizontalLayout passwordLayout = new HorizontalLayout();
        passwordLayout.setMargin(false);
    
        VerticalLayout passwordFields = new VerticalLayout();
        passwordFields.setMargin(false);
        passwordFields.getStyle().set("margin","0");
        passwordFields.setWidth("200px");
        passwordLayout.add(passwordFields);
        
        String newPasswordCaption = controller.getMessage("New Password");
        newPasswordField = new PasswordField(newPasswordCaption);
        newPasswordField.setWidth("200px");
        // EAGER mode fires on every keystroke, so the strength bar and requirement labels follow
        // the new password as it is typed.
        newPasswordField.setValueChangeMode(ValueChangeMode.EAGER);
        newPasswordField.addValueChangeListener(e -> onNewPasswordChanged(e));
        passwordFields.add(newPasswordField);
        
        passwordFields.add(passwordProgress.getProgressBar());
        
        String confirmPasswordCaption = controller.getMessage("Confirm New Password");
        confirmPasswordField = new PasswordField(confirmPasswordCaption);
        confirmPasswordField.setWidth("200px");
        passwordFields.add(confirmPasswordField);
        
        VerticalLayout passwordRequirementLabels = new VerticalLayout();
        passwordLayout.add(passwordRequirementLabels);
        passwordRequirementLabels.add(passwordProgress.getPasswordRequirementLabels());

       
        layout.add(passwordLayout);

        HorizontalLayout buttonLayout = new HorizontalLayout();
        buttonLayout.setWidthFull();

        cancelButton = new Button(controller.getMessage("Cancel"), e -> onCancelClicked(e));
        escapeShortcut = cancelButton.addClickShortcut(Key.ESCAPE);
        buttonLayout.add(cancelButton);
        buttonLayout.setVerticalComponentAlignment(FlexComponent.Alignment.END, cancelButton);

        Button confirmButton = UiUtils.createPrimaryButton(controller.getMessage("Confirm"), e -> onConfirmClicked(e));
        // Enter submits the dialog from any field and runs the same path as clicking Confirm.
        confirmButton.addClickShortcut(Key.ENTER);
        buttonLayout.add(confirmButton);
        buttonLayout.setVerticalComponentAlignment(FlexComponent.Alignment.END, confirmButton);

        layout.add(buttonLayout);

        addAndExpand(layout);
    }

    protected void changePassword() {
        IConsoleUserService service = controller.getConsoleUserService();
        // On a voluntary change the typed current password replaces the constructor value; on an
        // expired one the constructor value is kept.
        if (currentPasswordField != null) {
            password = currentPasswordField.getValue();
        }
        
        String newPassword = newPasswordField.getValue();
        String confirmPassword = confirmPasswordField.getValue();
        
        if (!this.expired) {
            // This check is skipped on the expired path; statuses other than INVALID and DISABLED
            // fall through to the new-password checks.
            IConsoleUserAuthentication authenticationMethod = new UserAuthenticationInternal();
            AuthenticationStatus status = authenticationMethod.authenticate(user.getUserId(), password, controller.getSymmetricEngine());
            if (status.equals(AuthenticationStatus.INVALID)) {
                // The Escape shortcut is removed while the notification is open and restored when
                // the callback reports it closed.
                CommonUiUtils.notify("Invalid Original Password", (opened) -> setCancelShortcutEnabled(!opened));
                return;
            } else if (status.equals(AuthenticationStatus.DISABLED)) {
                CommonUiUtils.notify(String.format("User '%s' has been disabled.  Please contact an admin to reset your password.", user.getUserId()), (opened) -> setCancelShortcutEnabled(!opened));
                // A disabled account ends the whole Vaadin session rather than only closing the
                // dialog.
                this.logOut();
                return;
            }    
        }
        
        if (newPassword.equals(confirmPassword)) {
            // The new password is set on the user before the complexity check, which receives that
            // user, the old password and the new one.
            user.setPassword(newPassword);
            ValidationResult result = service.validatePasswordComplexity(user, password, newPassword);
            if (result.getStatus().equals(ValidationResult.ValidationStatus.VALID)) {
                // Order matters here: encryption is updated from the new password, then the reset
                // flag, audit fields and password time are set, history is updated, and only then
                // is the user saved.
                service.updateUserEncryption(user);
                user.setResetRequired(false);
                user.setLastUpdateBy(user.getUserId());
                user.setLastPasswordTime(new Date());
                service.updateUserHistory(user);
                service.save(user);
                Node identity = controller.getSymmetricEngine().getNodeService().findIdentity();
                String eventCode = null;
                
                eventCode = "Console Password Changed";
                
                // a change within 15 minutes of a confirmation code being issued counts as a forgotten password reset
                if (user.getConfirmCode() != null) {
                    Date currentTime = new Date();
                    Date confirmCodeTime = user.getConfirmCreateTime();
                    // Example: a confirmation code created 10 minutes ago plus 15 gives a deadline
                    // 5 minutes ahead, so currentTime is before it and the event becomes Console
                    // Password Forgot; one created 20 minutes ago keeps Console Password Changed.
                    confirmCodeTime = DateUtils.addMinutes(confirmCodeTime, 15);
                    if (currentTime.before(confirmCodeTime)) {
                        eventCode = "Console Password Forgot";
                    }
                }
                // The local node id fills both node positions of the event, and the user id
                // appears at both ends of the argument list.
                controller.getConsoleEventService().addEvent(new ConsoleEvent(user.getUserId(), eventCode, identity.getNodeId(), identity.getNodeId(), null, user.getUserId()));        
                this.close();
                // The dialog closes before the listener runs, and every successful change passes
                // true.
                this.loginListener.onLogin(this.user, true);
            } else {
                CommonUiUtils.notify(result.getMessage(), (opened) -> setCancelShortcutEnabled(!opened));
            }
            logger.info("Password changed for " + user.getUserId());
        } else {
            CommonUiUtils.notify("Passwords Do Not Match", (opened) -> setCancelShortcutEnabled(!opened));
        }

    }
    
    protected void logOut() {
        // Closes the current Vaadin session, which ends the user's login along with the dialog.
        VaadinSession.getCurrent().close();
    }

    protected void cancel() {
        this.close();
        // After an expired-password prompt, cancelling opens a new LoginDialog with the same
        // listener; a voluntary change just closes.
        if (expired) {
            new LoginDialog(loginListener, controller).open();
        }
    }
    
    protected void setCancelShortcutEnabled(boolean enable) {
        // Checking the current registration makes repeated calls harmless: enabling twice adds no
        // second shortcut, and disabling twice removes nothing the second time.
        if (enable && escapeShortcut == null) {
            escapeShortcut = cancelButton.addClickShortcut(Key.ESCAPE);
        } else if (!enable && escapeShortcut != null) {
            escapeShortcut.remove();
            escapeShortcut = null;
        }
    }

    private void onConfirmClicked(ClickEvent e) {
        changePassword();
    }

    private void onCancelClicked(ClickEvent e) {
        cancel();
    }

    private void onNewPasswordChanged(AbstractField.ComponentValueChangeEvent<PasswordField, String> e) {
        // Passes each new value to the progress bar, which also supplies the requirement labels
        // shown beside the fields.
        passwordProgress.updateProgress(e.getValue());
    }

}
