/*
 * Provides the console form for creating, editing, copying, bulk-editing and deleting console
 * users. initFields builds each binder-bound input into fieldList, and wraps the password input in
 * ProgressField, whose listener updates the strength bar and copies the typed text into
 * userPassword. save validates the binder and then goes one of two ways: for a single user it
 * writes the binder into the edited or new bean, then calls updatePassword and updateConsoleUser
 * and logs events by comparing with flags captured in the constructor; in bulk mode it copies only
 * the fields whose row checkbox is ticked onto every selected user. adjustFieldVisibility keeps
 * the password, reset and glass-break rows and the allowed methods in step with each other, and
 * delete removes users and ends their live sessions.
 */
package com.norsator.symmetric.console.ui.form;

import com.norsator.symmetric.console.model.AppSession;
import com.norsator.symmetric.console.model.ConsoleUser;
import com.norsator.symmetric.console.model.ValidationMessageException;
import com.norsator.symmetric.console.model.ValidationResult;
import com.norsator.symmetric.console.service.IConsoleUserService;
import com.norsator.symmetric.console.ui.AppSessionManager;
import com.norsator.symmetric.console.ui.common.IUIController;
import com.norsator.symmetric.console.ui.common.PasswordProgressBar;
import com.norsator.symmetric.util.RoleHierarchyUtils;
import com.vaadin.flow.component.AbstractField;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.HasStyle;
import com.vaadin.flow.component.HasValue;
import com.vaadin.flow.component.checkbox.Checkbox;
import com.vaadin.flow.component.customfield.CustomField;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.notification.Notification;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.select.Select;
import com.vaadin.flow.component.textfield.PasswordField;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.data.binder.Binder;
import com.vaadin.flow.data.binder.ValidationException;
import com.vaadin.flow.dom.Style;
import com.vaadin.flow.function.SerializablePredicate;
import com.vaadin.flow.server.VaadinSession;
import com.vaadin.flow.server.WrappedSession;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.norsator.vaadin.ui.common.CommonUiUtils;

@SuppressWarnings("deprecation")
public class ConsoleUserForm extends AbstractForm<ConsoleUser> {

    private static final long serialVersionUID = 1L;

    /**
     * Last text typed into passField, set by the ProgressField listener; it stays null until the
     * user types, and save reads null as no password entered.
     */
    private String userPassword;

    private FormField authenticationMethodField;

    private PasswordField passField;

    private ProgressField progressField;

    /**
     * Drives only the required markers on the password inputs; save checks a missing password on
     * its own terms.
     */
    private boolean isPassFieldRequired;

    private FormField progressFormField;

    private PasswordProgressBar passwordProgressBar;

    private Checkbox glassBreakRequired;
    
    private FormField glassBreakRequiredField;

    private FormField resetRequiredField;
       
    /**
     * True only when exactly one user is edited and its stored method is not INTERNAL, so
     * switching that user to INTERNAL demands a new password.
     */
    private boolean authWasExternal;
    
    /**
     * Captured before the binder writes into the same bean, so save can tell whether the reset
     * flag was turned on in this edit.
     */
    private boolean resetWasRequired;
    
    /**
     * Like resetWasRequired, a snapshot taken before editing so save can log an enable or disable
     * event only when the state really flips.
     */
    private boolean userWasEnabled;
    
    /**
     * Stays null for new and bulk forms, which is what updateConsoleUser relies on to rule out a
     * rename.
     */
    private String originalId;

    private RoleHierarchyUtils roleHierarchyUtils;

    /**
     * Display time in milliseconds for the notification raised when updatePassword rejects a
     * password.
     */
    private final int DURATION_OF_NOTIFICATION = 15000;

    public ConsoleUserForm(IUIController controller, Set<ConsoleUser> itemSet,
            boolean newItemFlag, boolean isDeleteAllowed) {
        super(controller, itemSet, newItemFlag, isDeleteAllowed);
        this.isPassFieldRequired = false;
        // Evaluated here, before any field is bound, because save later writes the binder straight
        // into this same ConsoleUser object and these values would otherwise be lost.
        this.authWasExternal = itemSet.size() == 1 && !itemSet.iterator().next().getAuthenticationMethod().equals("INTERNAL");
        this.resetWasRequired = !newItemFlag && itemSet.iterator().next().isResetRequired();
        this.userWasEnabled = !newItemFlag && itemSet.iterator().next().isEnabled();
    }

    @Override
    public void initFields() {
        if (!newItemFlag && !isBulk) {
            // Must store the original ID so we can properly save the user if the ID was modified
            this.originalId = itemSet.iterator().next().getUserId();
        }

        // A fresh binder for each initialisation; every field below binds by bean property name,
        // so the ids and property names must match ConsoleUser.
        binder = new Binder<ConsoleUser>(ConsoleUser.class);

        List<String> authMethodList = new ArrayList<>();
        authMethodList.add("INTERNAL");
        authMethodList.add("LDAP");
        authMethodList.add("SAML");

        Select<String> authenticationMethod = new Select<String>();
        authenticationMethod.setItems(authMethodList);
        authenticationMethod.setId("authenticationMethod");
        formatComboBox(authenticationMethod);
        
        // Each required-field validator passes in bulk mode, because there a field only applies
        // when its row checkbox is ticked and blank values are allowed.
        binder.forField(authenticationMethod)
            .withValidator((SerializablePredicate<String> & Serializable) value -> value != null || isBulk,
                    controller.getMessage("%s is required.", "Authenticantion Method"))
            .bind("authenticationMethod");

        authenticationMethod.setRequiredIndicatorVisible(!isBulk);
        authenticationMethodField = new FormField(authenticationMethod, controller.getMessage("Authenticantion Method"));
        fieldList.add(authenticationMethodField);

        TextField userId = new TextField();
        userId.setId("userId");
        binder.forField(userId)
            .withValidator((SerializablePredicate<String> & Serializable) value -> !StringUtils.isBlank(value) || isBulk,
                    controller.getMessage("%s is required.", "User Id"))
            .bind("userId");
       
        userId.setRequiredIndicatorVisible(!isBulk);
        fieldList.add(new FormField(userId, controller.getMessage("User Id")));
 
        // The raw password input is bound to the binder, but it is shown inside progressField, so
        // hiding progressFormField hides the input together with its strength bar.
        passField = new PasswordField();

        progressField = new ProgressField(passField);
        progressField.setId("password");
        // Only a new user must supply a password at first; adjustFieldVisibility can turn this on
        // later for a user switched away from an external method.
        isPassFieldRequired = newItemFlag;

        passField.setRequiredIndicatorVisible(isPassFieldRequired);
        progressField.setRequiredIndicatorVisible(isPassFieldRequired);
        progressFormField = new FormField(progressField, newItemFlag ? controller.getMessage("Password") : (controller.getMessage("New Password")));
        fieldList.add(progressFormField);
        
        // The validator reads userId at validation time, so it compares against the id as
        // currently typed: with id "jdoe", a password "jdoe" fails, while an empty password or
        // "jdoe1" passes.
        binder.forField(passField)
            .withValidator((SerializablePredicate<String> & Serializable) value ->  {
                    return validatePasswordAgainstUserId(value, userId.getValue()); 
                    }, controller.getMessage("Password value can not be the same as the user value."))
            .bind("password");
            
        TextField firstName = new TextField();
        firstName.setId("firstName");
        binder.forField(firstName)
            .withValidator((SerializablePredicate<String> & Serializable) value -> !value.equals(firstName.getEmptyValue()) || isBulk,
                    controller.getMessage("%s is required.", "First Name"))
            .bind("firstName");
        firstName.setRequiredIndicatorVisible(!isBulk);
        fieldList.add(new FormField(firstName, controller.getMessage("First Name")));

        TextField lastName = new TextField();
        lastName.setId("lastName");
        binder.forField(lastName)
            .withValidator((SerializablePredicate<String> & Serializable) value -> !value.equals(lastName.getEmptyValue()) || isBulk,
                    controller.getMessage("%s is required.", "Last Name"))
            .bind("lastName");
        lastName.setRequiredIndicatorVisible(!isBulk);
        fieldList.add(new FormField(lastName, controller.getMessage("Last Name")));

        // Which roles may be assigned depends on the logged-in user's role, so a user can only
        // grant roles within their own reach.
        this.roleHierarchyUtils = new RoleHierarchyUtils(controller.getConsoleUserService());

        List<String> roleIds = new ArrayList<String>();
        String userRole = controller.getConsoleUser().getRole();
        // An ADMIN sees every role; a hierarchical role sees only its descendants; any other role
        // sees the non-hierarchical roles with ADMIN taken out.
        if (userRole.equalsIgnoreCase("ADMIN")) {
            roleIds = roleHierarchyUtils.getRoleIds();
        } else if (roleHierarchyUtils.isHierarchical(userRole)) {
            roleIds = roleHierarchyUtils.getDescendantRoleIds(userRole);
            // originalId is set only when editing one existing user, so this only matches when
            // users edit their own record.
            if (originalId != null && originalId.equals(controller.getConsoleUser().getUserId())) {
                // Add the user's own role to the list so they can't be demoted when editing themselves
                roleIds.add(userRole);
            }
        } else {
            roleIds = roleHierarchyUtils.getNonHierarchicalRoleIds();
            roleIds.remove("ADMIN");
        }
        // Case-insensitive order, so for example "b", "A", "c" show as "A", "b", "c" rather than
        // upper case first.
        Collections.sort(roleIds, String.CASE_INSENSITIVE_ORDER);

        Select<String> role = new Select<String>();
        role.setItems(roleIds);
        role.setId("role");
        formatComboBox(role);
        binder.forField(role)
            .withValidator((SerializablePredicate<String> & Serializable) value -> value != null || isBulk,
                    controller.getMessage("%s is required.", "Role"))
            .bind("role");
        role.setRequiredIndicatorVisible(!isBulk);
        fieldList.add(new FormField(role, controller.getMessage("Role")));

        // Email is left out of bulk forms, and the bulk branch of save has no email case either.
        if (!isBulk) {
            TextField email = new TextField();
            email.setId("email");
            binder.forField(email).bind("email");
            fieldList.add(new FormField(email, controller.getMessage("Email")));
        }

        Checkbox resetRequired = new Checkbox();
        resetRequired.setId("resetRequired");
        binder.forField(resetRequired).bind("resetRequired");
        
        resetRequiredField = new FormField(resetRequired,
                controller.getMessage("Password Reset Required"));
        // newItemFlag and isBulk are checked first, so the first item's method is only read when
        // one existing user is edited; such a user with an external method gets this row hidden.
        resetRequiredField.setVisible(newItemFlag || isBulk || "INTERNAL".equals(itemSet.iterator().next().getAuthenticationMethod()));
        fieldList.add(resetRequiredField);

        glassBreakRequired = new Checkbox();
        glassBreakRequired.setId("glassBreakRequired");
        binder.forField(glassBreakRequired).bind("glassBreakRequired");
        // Reacts only to changes from the browser; the programmatic setValue inside
        // adjustFieldVisibility is not from the client, so it cannot start this listener again.
        authenticationMethod.addValueChangeListener((HasValue.ValueChangeListener<AbstractField.ComponentValueChangeEvent<Select<String>, String>> & Serializable) event -> {
            if (((event.isFromClient()))) {
                adjustFieldVisibility(event.getValue(), glassBreakRequired.getValue());
            }
        });

        // Runs on every change of the checkbox and passes the currently selected method, so
        // turning glass break on narrows the method choices at once.
        glassBreakRequired.addValueChangeListener((HasValue.ValueChangeListener<AbstractField.ComponentValueChangeEvent<Checkbox, Boolean>> & Serializable) event -> {
            adjustFieldVisibility((authenticationMethod.getValue()), event.getValue());
        });

        glassBreakRequiredField = new FormField(glassBreakRequired,
                controller.getMessage("Glass Break Required"));
        // Same visibility rule as the reset row, since glass break only matters for internally
        // authenticated users.
        glassBreakRequiredField.setVisible(newItemFlag || isBulk || "INTERNAL".equals(itemSet.iterator().next().getAuthenticationMethod()));
        fieldList.add(glassBreakRequiredField);

        Checkbox enabled = new Checkbox();
        enabled.setId("enabled");
        binder.forField(enabled).bind("enabled");
        fieldList.add(new FormField(enabled, controller.getMessage("Enabled")));
    }

    /**
     * Rejects only a non-empty password equal to the user id; null or empty passwords, and any
     * other value, pass.
     */
    private boolean validatePasswordAgainstUserId(String password, String userId) {
        if (password != null && password.length() > 0) {
            if (password.equals(userId)) {
                return password == null || password.length() == 0;
            }
        }
        return true;
    }

    /**
     * A null method counts as INTERNAL. The password row is shown only for internal users without
     * glass break, and it is marked required only when the user is also new or was external
     * before; for example, an LDAP user switched to INTERNAL without glass break gets a required
     * password.
     */
    private void adjustFieldVisibility(String authenticationMethod, boolean glassBreakRequired) {
        boolean isInternal = authenticationMethod == null || authenticationMethod.equals("INTERNAL");
        progressFormField.setVisible(isInternal && !glassBreakRequired);
        isPassFieldRequired = (isInternal && !glassBreakRequired && (newItemFlag || authWasExternal));
        passField.setRequiredIndicatorVisible(isPassFieldRequired);
        progressField.setRequiredIndicatorVisible(isPassFieldRequired);
        resetRequiredField.setVisible(isInternal);
        glassBreakRequiredField.setVisible(isInternal);
        // With glass break on, only INTERNAL stays selectable, so a glass-break user cannot be
        // moved to LDAP or SAML from this control.
        List<String> authMethodList = new ArrayList<>();
        authMethodList.add("INTERNAL");
        if (!glassBreakRequired) {
            authMethodList.add("LDAP");
            authMethodList.add("SAML");
        }
        Select<String> authenticationMethodSelect = (Select<String>) authenticationMethodField.getField();
        // Replacing the items re-applies the method that triggered the call, so the choice shown
        // stays the one just made or kept.
        authenticationMethodSelect.setItems(authMethodList);
        authenticationMethodSelect.setValue(authenticationMethod);
    }
    
    @SuppressWarnings("unchecked")
    @Override
    protected void generateNewItem() {
        // Blank strings rather than nulls for the text properties, INTERNAL as the method and
        // enabled set; no role is preset, so the role validator still demands one.
        ConsoleUser user = new ConsoleUser();
        user.setUserId("");
        user.setLastName("");
        user.setFirstName("");
        user.setEmail("");
        user.setHashedPassword("");
        user.setAuthenticationMethod("INTERNAL");
        user.setEnabled(true);
        newItem = user;
    }

    @Override
    public boolean save(boolean saveAsCopy) {
        // Nothing is written or persisted unless every binder validator passes; in that case the
        // result is simply false.
        if (binder.validate().isOk()) {
            try {
                if (!isBulk) {
                    boolean isInternalAuth = authenticationMethodField.getField().getValue().equals("INTERNAL");
                    boolean isGlassBreakRequired = (boolean) glassBreakRequired.getValue();
                    // An internal, non-glass-break user who is new, or who was external, cannot be
                    // saved without a typed password, and false is returned before any write.
                    if ((userPassword == null) && isInternalAuth && !isGlassBreakRequired) {
                        if (newItemFlag || authWasExternal) {
                            return false;
                        }
                    }
                    ConsoleUser user;
                    // Save-as-copy writes into newItem (created on demand), so the edited record
                    // itself is left unchanged and a separate user is saved.
                    if (!newItemFlag) {
                        if (!saveAsCopy) {
                            user = itemSet.iterator().next();
                        } else {
                            if (newItem == null) {
                                generateNewItem();
                            }
                            user = newItem;
                        }
                    } else {
                        user = newItem;
                    }

                    try {
                        binder.writeBean(user);
                    } catch (ValidationException e) {
                        CommonUiUtils.notify("Failed to write to bean");
                    }
                    // Cannot edit the ID of the current logged-in user
                    if (!isBulk && !newItemFlag && originalId != null && !originalId.equals(user.getUserId())) {
                        if (originalId.equals(controller.getConsoleUser().getUserId())) {
                            CommonUiUtils.notify("Cannot edit the ID of the current user");
                            return false;
                        }
                    }
                    // A password is only stored and hashed for internal users without glass break,
                    // and only when one was typed.
                    if (isInternalAuth && !isGlassBreakRequired && userPassword != null) {
                        user.setPassword(userPassword);
                        updatePassword(user);
                    }
                    updateConsoleUser(user, saveAsCopy);
                    String id = user.getUserId();
                    addEvent(newItemFlag ? "Console User Created" : "Console User Modified", id);
                    // The reset event is logged only when the flag goes from off to on in this
                    // edit, not when it was already on.
                    if (!resetWasRequired && user.isResetRequired()) {
                        addEvent("Console User Reset", id);
                    }
                    // Compares with the snapshot from the constructor; new users never get an
                    // enable or disable event.
                    if (!newItemFlag && userWasEnabled != user.isEnabled()) {
                            addEvent(userWasEnabled ? "Console User Disabled" : "Console User Enabled", id);
                    }
                } else {
                    // These flags gather changes across all selected users, so each kind of audit
                    // event is logged once with the whole id set; for example, three users with
                    // Enabled ticked off give one "Console User Disabled" event with three ids.
                    boolean resetRequired = false;
                    boolean enabledChanged = false;
                    boolean enabled = false;
                    for (ConsoleUser user : itemSet) {
                        // A field only applies when its row checkbox exists and is ticked; the
                        // component id picks the property to set, and ids with no case here
                        // (userId, email, password) are ignored.
                        for (FormField formField : fieldList) {
                            HasValue<?, ?> field = formField.getField();
                            Checkbox checkbox = formField.getCheckbox();
                            if (checkbox != null && (boolean) checkbox.getValue() && field instanceof Component) {
                                switch (((Component) field).getId().orElse("")) {
                                    case "authenticationMethod":
                                        user.setAuthenticationMethod((String) field.getValue());
                                        break;
                                    case "firstName":
                                        user.setFirstName((String) field.getValue());
                                        break;
                                    case "lastName":
                                        user.setLastName((String) field.getValue());
                                        break;
                                    case "role":
                                        user.setRole((String) field.getValue());
                                        break;
                                    case "resetRequired":
                                        if ((boolean) field.getValue()) {
                                            resetRequired = true;
                                        }
                                        user.setResetRequired((boolean) field.getValue());
                                        break;
                                    case "glassBreakRequired":
                                        user.setGlassBreakRequired((boolean) field.getValue());
                                        break;
                                    case "enabled":
                                        enabledChanged = true;
                                        enabled = (boolean) field.getValue();
                                        user.setEnabled(enabled);
                                }
                            }
                        }

                        // The password in bulk mode applies only when its row is ticked, and
                        // userPassword is shared, so each qualifying user gets the same new
                        // password.
                        Checkbox progressFieldCheckbox = progressFormField.getCheckbox();
                        if (progressFieldCheckbox != null && (boolean) progressFieldCheckbox.getValue()) {
                            if (userPassword == null) {
                                return false; // no password set. Can not save
                            }
                            Checkbox authenticationMethodCheckbox = authenticationMethodField.getCheckbox();
                            Checkbox glassBreakRequiredCheckbox = glassBreakRequiredField.getCheckbox();
                            boolean isAuthChecked = authenticationMethodCheckbox != null && (boolean) authenticationMethodCheckbox.getValue();
                            boolean isGlassBreakChecked = glassBreakRequiredCheckbox != null && (boolean) glassBreakRequiredCheckbox.getValue();
                            String authMethod = (String) authenticationMethodField.getField().getValue();
                            boolean isInternalAuth = (authMethod == null || authMethod.equals("INTERNAL"));
                            boolean isGlassBreakRequired = (boolean) glassBreakRequired.getValue();
                            // The method used is the new one when its row is ticked, otherwise the
                            // user's stored method; glass break blocks the password only when its
                            // row is ticked and set. Example: auth row unticked and a user stored
                            // as LDAP means that user gets no password.
                            if (((isAuthChecked && isInternalAuth) || (!isAuthChecked && user.getAuthenticationMethod().equals("INTERNAL"))) &&
                                    !(isGlassBreakChecked && isGlassBreakRequired)) {
                                user.setPassword(userPassword);
                                updatePassword(user);
                            }
                        }
                        updateConsoleUser(user, saveAsCopy);
                    }
                    Set<String> ids = itemSet.stream().map(ConsoleUser::getUserId).collect(Collectors.toSet());
                    addEvent("Console User Modified", ids);
                    if (resetRequired) {
                        addEvent("Console User Reset", ids);
                    }
                    if (enabledChanged) {
                        addEvent(enabled ? "Console User Enabled" : "Console User Disabled", ids);
                    }
                }
                // The listener is told only after every user has been persisted, so a refreshing
                // view sees the saved state.
                if (formListener != null) {
                    formListener.formSaved();
                }
                controller.enableLogout();
                return true;
            } catch (ValidationMessageException ex) {
                Notification.show(ex.getMessage(), DURATION_OF_NOTIFICATION, Notification.Position.BOTTOM_END);
                return false;
            }
        }
        return false;
    }

    /**
     * Looks up the stored record under the current user id to decide between keeping the old hash
     * and setting a new one.
     */
    protected void updatePassword(ConsoleUser user) {
        IConsoleUserService service = controller.getConsoleUserService();
        ConsoleUser oldUser = service.findConsoleUser(user.getUserId());
        if (user.getAuthenticationMethod().equals("INTERNAL")) {
            // An internal user with no new password keeps the stored hash, encryption method and
            // salt, unless the stored record was LDAP or SAML, which had no internal password to
            // keep, so the save is refused.
            if ((user.getPassword() == null || user.getPassword().equals("")) && oldUser != null) {
                if (oldUser.getAuthenticationMethod().equals("LDAP") ||
                        oldUser.getAuthenticationMethod().equals("SAML")) {
                    if ((user.getPassword() == null || user.getPassword().equals(""))) {
                        throw new ValidationMessageException("Password must not be blank ");
                    }
                }
                user.setHashedPassword(oldUser.getHashedPassword());
                user.setEncryptionMethod(oldUser.getEncryptionMethod());
                user.setSalt(oldUser.getSalt());
            } else {
                // A new password must pass the service's complexity check; only then is it
                // encrypted, its time stamped, failed logins reset and the history updated.
                ValidationResult result = service.validatePasswordComplexity(user, null, user.getPassword());
                if (!result.getStatus().equals(ValidationResult.ValidationStatus.VALID)) {
                    throw new ValidationMessageException(result.getMessage());
                } else {
                    service.updateUserEncryption(user);
                    user.setLastPasswordTime(new Date());
                    user.setFailedLoginAttempts(0);
                    service.updateUserHistory(user);
                    // createTime is first set in updateConsoleUser, which runs after this method,
                    // so a brand-new user logs no password-change event here, while an existing
                    // user does.
                    if (user.getCreateTime() != null) {
                        addEvent("Console Password Changed", user.getUserId());
                    }
                }
            }
        } else {
            // External methods store no password here; only the password time is stamped.
            user.setLastPasswordTime(new Date());
            if (user.getCreateTime() != null) {
                addEvent("Console Password Changed", user.getUserId());
            }
        }
    }

    protected void updateConsoleUser(ConsoleUser user, boolean saveAsCopy) {
        IConsoleUserService service = controller.getConsoleUserService();
        // A rename is only possible for one existing user whose id differs from the one loaded, so
        // the stored record is looked up under the old id.
        boolean changedId = !isBulk && !newItemFlag && originalId != null && !originalId.equals(user.getUserId());
        ConsoleUser existingUser = service.findConsoleUser(changedId ? originalId : user.getUserId());
        // Saving a user as enabled clears the failed-login count, so re-enabling a locked-out
        // account also resets its counter.
        if (user.isEnabled()) {
            user.setFailedLoginAttempts(0);
        }
        user.setLastUpdateBy(controller.getConsoleUser().getUserId());
        if (user.getCreateTime() == null) {
            user.setCreateTime(new Date());
        }
        // On edits with an empty password input, the hash from the stored record is copied back,
        // so no password change keeps the old one.
        if (!newItemFlag && passField.getValue().equals(passField.getEmptyValue())) {
            user.setHashedPassword(existingUser.getHashedPassword());
        }
        // Copy takes precedence over rename: a copy with a changed id is saved as a new user and
        // the old id is left alone.
        if (saveAsCopy) {
            service.saveAsCopy(user);
        } else if (!changedId) {
            service.save(user);
        } else {
            service.rename(originalId, user);
        }
    }

    @Override
    public void delete() {
        IConsoleUserService service = controller.getConsoleUserService();
        // After each deletion every session signed in as that user is invalidated and dropped from
        // the session manager, so a deleted user is logged out at once.
        for (ConsoleUser user : itemSet) {
            service.delete(user);
            // Invalidate session of newly deleted user
            for (AppSession session : AppSessionManager.getAppSessions().values()) {
                if (user.getUserId().equals(session.getUserId())) {
                    VaadinSession vaadinSession = session.getVaadinSession();
                    WrappedSession wrappedSession = vaadinSession.getSession();
                    if (wrappedSession != null) {
                        wrappedSession.invalidate();
                    }
                    AppSessionManager.remove(vaadinSession);
                }
            }
        }
        // One audit event covers all deleted ids, logged after the loop has finished.
        addEvent("Console User Deleted", itemSet.stream().map(ConsoleUser::getUserId).collect(Collectors.toSet()));
        if (formListener != null) {
            formListener.formDeleted();
        }
    }

    @Override
    protected List<String> getOrderedFieldIds() {
        List<String> orderedFields = new ArrayList<String>();
        orderedFields.add("authenticationMethod");
        orderedFields.add("userId");
        orderedFields.add("password");
        orderedFields.add("firstName");
        orderedFields.add("lastName");
        orderedFields.add("role");
        orderedFields.add("email");
        orderedFields.add("resetRequired");
        orderedFields.add("glassBreakRequired");
        orderedFields.add("enabled");
        return orderedFields;
    }

    @Override
    public String getKeyId() {
        return "userId";
    }

    @Override
    public String getHelpSectionName() {
        return "_users";
    }

    /**
     * Wraps the password input with the strength bar and requirement labels; its Float value is
     * only a holder, while the text itself flows through the separately bound passField and
     * userPassword.
     */
    protected class ProgressField extends CustomField<Float> implements HasStyle {
        private static final long serialVersionUID = 1L;

        HorizontalLayout passwordRequirementLayout = new HorizontalLayout();
        VerticalLayout passwordLayout = new VerticalLayout();
        PasswordField passField;
        Float value;

        public ProgressField(PasswordField password) {
            // Builds the outer form's strength bar here, so passwordProgressBar exists only once a
            // ProgressField has been built in initFields.
            ConsoleUserForm.this.passwordProgressBar = new PasswordProgressBar(controller, newItemFlag);
            setValue(0f);
            passField = password;
            // Each keystroke change refreshes the strength bar and copies the text into the outer
            // userPassword, which is the value save and the bulk branch read.
            passField.addValueChangeListener((HasValue.ValueChangeListener<AbstractField.ComponentValueChangeEvent<PasswordField, String>> & Serializable) event -> {
                ConsoleUserForm.this.passwordProgressBar.updateProgress(event.getValue());
                ConsoleUserForm.this.userPassword = event.getValue();
            });
            passwordLayout.add(passField);
            passwordLayout.setWidth("200px");
            passwordLayout.add(ConsoleUserForm.this.passwordProgressBar.getProgressBar());
            Span spacer = new Span();
            passwordLayout.setMargin(false);
            passwordLayout.getStyle().set("margin-left", "0");
            passwordLayout.getStyle().set("padding", "0");
            passwordRequirementLayout.add(passwordLayout);
            passwordRequirementLayout.add(spacer);
            passwordRequirementLayout.add(ConsoleUserForm.this.passwordProgressBar.getPasswordRequirementLabels());
            ConsoleUserForm.this.passwordProgressBar.setMargin(false);
            add(passwordRequirementLayout);

        }

        @Override
        public Float getValue() {
            return value;
        }

        @Override
        public Style getStyle() {
            return passwordRequirementLayout.getStyle();
        }

        @Override
        protected Float generateModelValue() {
            return value;
        }

        @Override
        protected void setPresentationValue(Float newPresentationValue) {
            value = newPresentationValue;
        }

    }

}
