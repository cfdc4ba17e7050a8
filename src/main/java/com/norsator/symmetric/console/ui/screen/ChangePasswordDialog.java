/*
 * Shows a modal window where a console user sets a new password, asking for the current one only
 * when it has not expired. On Confirm, the current password is checked through internal
 * authentication, the two new entries must match, and the user service checks complexity. Only
 * then is the user saved, a console event recorded, the dialog closed and the user handed to the
 * login listener. Each keystroke in the new-password field updates a strength bar. While any
 * notification from Confirm is open, the Escape shortcut is removed, and it is restored when the
 * notification closes.
 */
package com.norsator.symmetric.console.ui.screen;

import com.norsator.symmetric.console.model.ConsoleEvent;
import com.norsator.symmetric.console.model.ConsoleUser;
import com.norsator.symmetric.console.model.ValidationResult;
import com.norsator.symmetric.console.service.IConsoleUserAuthentication;
import com.norsator.symmetric.console.service.IConsoleUserService;
import com.norsator.symmetric.console.service.impl.UserAuthenticationInternal;
import com.norsator.symmetric.console.ui.common.IUIController;
import com.norsator.symmetric.console.ui.common.PasswordProgressBar;
import com.norsator.symmetric.console.ui.common.UIWindow;
import com.norsator.symmetric.console.ui.common.UiUtils;
import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.HasValue;
import com.vaadin.flow.component.Key;
import com.vaadin.flow.component.ShortcutRegistration;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.textfield.PasswordField;
import com.vaadin.flow.data.value.ValueChangeMode;
import com.vaadin.flow.server.VaadinSession;

import java.io.Serializable;
import java.util.Date;

import org.apache.commons.lang3.time.DateUtils;
import org.norsator.symmetric.model.Node;
import org.norsator.vaadin.ui.common.CommonUiUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Modal dialog that has fields/workflow needed to change user password.
 */
public class ChangePasswordDialog extends UIWindow {

    /**
     * Per-instance logger; only a successful change is logged.
     */
    final Logger log = LoggerFactory.getLogger(getClass());

    private static final long serialVersionUID = 1L;

    /** Field for capturing user's old password. */
    private PasswordField passwordField;

    /** Field for capturing user's new/desired password. */
    private PasswordField newPasswordField;

    /** Field for capturing user's new password to prevent mistakes. */
    private PasswordField confirmPasswordField;

    /** Intro text at the top of the dialog. */
    private Span introSpan;

    /** Callback that gets invoked when password is changed successfully. */
    private LoginListener loginListener;

    /**
     * User whose password changes; confirm() updates this object, saves it and passes it to the
     * login listener.
     */
    private ConsoleUser user;

    /** Original password, in case we get it from constructor instead of UI. */
    private String password;

    /** Did we come here because the old password is expired? */
    private boolean expired;

    /**
     * Scores the new password as it is typed and supplies the requirement labels shown beside the
     * fields.
     */
    private PasswordProgressBar progressBar;

    private Button cancelButton;

    /**
     * Holds the Escape shortcut on the cancel button, or null while it is removed;
     * enableCancelShortcut relies on this null check to avoid registering it twice.
     */
    private ShortcutRegistration cancelShortcutRegistration;

    /**
     * When expired is true, no current-password field is built, so the password passed in here is
     * the only old password confirm() has.
     */
    public ChangePasswordDialog(LoginListener loginListener, ConsoleUser user,
            boolean expired, String password, IUIController controller) {
        super(controller, "Change Password");

        this.loginListener = loginListener;
        this.user = user;
        this.password = password;
        this.expired = expired;

        final VerticalLayout layout = new VerticalLayout();
        layout.setSpacing(true);
        layout.setClassName("dialog-content");

        this.introSpan = new Span("");
        layout.add(introSpan);

        // create the password progress bar and its associated labels.
        progressBar = new PasswordProgressBar(controller, false);
        
        // Current password field is only needed for existing passwords that
        // haven't expired.
        if (!expired) {
            String passwordCaption = controller.getMessage("Password");
            passwordField = new PasswordField(passwordCaption);
            passwordField.setWidth("200px");
            passwordField.getStyle().set("padding-top", "0");
            layout.add(passwordField);
        }

        // Two columns: the new and confirm fields with the strength bar on the left, the
        // requirement labels on the right.
        HorizontalLayout passwordLayout = new HorizontalLayout();
        passwordLayout.setMargin(false);
        passwordLayout.setPadding(false);

        VerticalLayout passwordFields = new VerticalLayout();
        passwordFields.setMargin(false);
        passwordFields.setPadding(false);
        passwordFields.getStyle().set("margin", "0");
        passwordFields.setWidth("200px");
        passwordLayout.add(passwordFields);

        String newPasswordCaption = controller.getMessage("New Password");
        newPasswordField = new PasswordField(newPasswordCaption);
        newPasswordField.setWidth("200px");

        // EAGER mode fires the listener on every keystroke, not on blur, so the bar follows the
        // typing.
        newPasswordField.setValueChangeMode(ValueChangeMode.EAGER);
        // The intersection cast with Serializable makes the lambda serializable, so the component
        // can be stored with a serialized Vaadin session.
        newPasswordField.addValueChangeListener((HasValue.ValueChangeListener<HasValue.ValueChangeEvent<String>> & Serializable)event -> {
            progressBar.updateProgress(event.getValue());
        });
        passwordFields.add(newPasswordField);
        passwordFields.add(progressBar.getProgressBar());

        String confirmPasswordCaption = controller.getMessage("Confirm New Password");
        confirmPasswordField = new PasswordField(confirmPasswordCaption);
        confirmPasswordField.setWidth("200px");
        passwordFields.add(confirmPasswordField);

        // add the password requirements as labels
        VerticalLayout passwordRequirementLabels = new VerticalLayout();
        passwordLayout.add(passwordRequirementLabels);
        passwordRequirementLabels.add(progressBar.getPasswordRequirementLabels());

        layout.add(passwordLayout);

        cancelButton = new Button(controller.getMessage("Cancel"), (ComponentEventListener<ClickEvent<Button>> & Serializable)event -> {
            cancel();
        });
        // The registration is kept so enableCancelShortcut can remove it and add it again later.
        this.cancelShortcutRegistration = cancelButton.addClickShortcut(Key.ESCAPE);

        Button confirmButton = UiUtils.createPrimaryButton(controller.getMessage("Confirm"), (ComponentEventListener<ClickEvent<Button>> & Serializable)event -> {
            confirm();
        });
        confirmButton.addClickShortcut(Key.ENTER);

        addAndExpand(layout);
        getFooter().add(cancelButton, confirmButton);
    }

    /**
     * Steps run in a fixed order: authenticate the old password, compare the new entries, check
     * complexity, then persist. Each failure shows a notification and returns early, so nothing is
     * saved.
     */
    protected void confirm() {
        IConsoleUserService service = controller.getConsoleUserService();

        // The field is null when the dialog opened for an expired password; the value from the
        // constructor then stays in use.
        if (passwordField != null) {
            password = passwordField.getValue();
        }

        String newPassword = newPasswordField.getValue();
        String confirmPassword = confirmPasswordField.getValue();

        // Authentication is skipped for expired passwords because there is no current-password
        // field to check.
        if (!expired) {
            IConsoleUserAuthentication authenticationMethod = new UserAuthenticationInternal();
            IConsoleUserAuthentication.AuthenticationStatus status = authenticationMethod.authenticate(user.getUserId(), password,
                    controller.getSymmetricEngine());
            if (status.equals(IConsoleUserAuthentication.AuthenticationStatus.INVALID)) {
                CommonUiUtils.notify("Invalid Original Password",
                        opened -> enableCancelShortcut(!opened));
                return;
            } else if (status.equals(IConsoleUserAuthentication.AuthenticationStatus.DISABLED)) {
                CommonUiUtils
                        .notify(String.format(
                                "User '%s' has been disabled.  Please contact an admin to reset your password.",
                                user.getUserId()), opened -> enableCancelShortcut(!opened));
                // A disabled user gets the notice and then the whole session is closed, not just
                // the dialog.
                logout();
                return;
            }
        }

        // PasswordField returns an empty string, not null, for an empty field, so two empty
        // entries count as a match and go on to the complexity check.
        if (newPassword.equals(confirmPassword)) {
            // The new password is set on the user before validation, so validatePasswordComplexity
            // sees the user with it, along with the old password.
            user.setPassword(newPassword);
            ValidationResult result = service.validatePasswordComplexity(user, password, newPassword);
            if (result.getStatus().equals(ValidationResult.ValidationStatus.VALID)) {
                // After validation passes, the user's encryption is updated, the reset flag
                // cleared, the update stamps set and the history written, all before save persists
                // the user.
                service.updateUserEncryption(user);
                user.setResetRequired(false);
                user.setLastUpdateBy(user.getUserId());
                user.setLastPasswordTime(new Date());
                service.updateUserHistory(user);
                service.save(user);
                // The local node's id is used as both node ids of the console event.
                Node identity = controller.getSymmetricEngine().getNodeService().findIdentity();
                String eventCode = null;
                eventCode = "Console Password Changed";
                // A change made shortly after a confirm code was issued counts as a forgotten password reset
                if (user.getConfirmCode() != null) {
                    Date currentTime = new Date();
                    Date confirmCodeTime = user.getConfirmCreateTime();
                    confirmCodeTime = DateUtils.addMinutes(confirmCodeTime, 15);
                    if (currentTime.before(confirmCodeTime)) {
                        eventCode = "Console Password Forgot";
                    }
                }
                controller.getConsoleEventService().addEvent(new ConsoleEvent(user.getUserId(), eventCode,
                        identity.getNodeId(), identity.getNodeId(), null, user.getUserId()));
                // The dialog closes before the listener runs, so a login screen opened by the
                // listener is not covered by it.
                close();
                loginListener.login(user, true);

                log.info("Password changed for " + user.getUserId());
            } else {
                CommonUiUtils.notify(result.getMessage(),
                        opened -> enableCancelShortcut(!opened));
            }
        } else {
            CommonUiUtils.notify("Passwords Do Not Match",
                    opened -> enableCancelShortcut(!opened));
        }
    }

    /**
     * Closes the entire VaadinSession, which ends every UI in that session.
     */
    protected void logout() {
        VaadinSession.getCurrent().close();
    }

    /**
     * If the password expired, closing the dialog would leave no way in, so the login dialog is
     * reopened; otherwise the dialog just closes.
     */
    protected void cancel() {
        close();
        if (expired) {
            new LoginDialog(loginListener, controller).open();
        }
    }

    /**
     * Idempotent toggle driven by notification state: opened=true gives enable=false, which
     * removes the Escape shortcut; opened=false adds it back. Repeated calls with the same value
     * do nothing.
     */
    protected void enableCancelShortcut(boolean enable) {
        if (enable && cancelShortcutRegistration == null) {
            cancelShortcutRegistration = cancelButton.addClickShortcut(Key.ESCAPE);
        } else if (!enable && cancelShortcutRegistration != null) {
            cancelShortcutRegistration.remove();
            cancelShortcutRegistration = null;
        }
    }
}
