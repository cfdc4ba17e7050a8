/*
 * Builds the Vaadin form for creating a console user or editing one or many existing users, and
 * saves or deletes them through the console user service. initFields creates the bound fields, and
 * the password widget copies typed text into userPassword, which save reads instead of the
 * binder's value. save validates the binder, then either writes one user through the binder or
 * copies only the ticked fields onto each selected user. It runs updatePassword before
 * updateConsoleUser and records audit events. Flags captured in the constructor let save compare
 * the user's state before and after editing.
 */
package com.norsator.symmetric.console.impl;

import com.norsator.symmetric.console.model.AppSession;
import com.norsator.symmetric.console.model.ConsoleRole;
import com.norsator.symmetric.console.model.ConsoleUser;
import com.norsator.symmetric.console.model.ValidationResult;
import com.norsator.symmetric.console.service.IConsoleUserService;
import com.norsator.symmetric.console.ui.SessionRegistry;
import com.norsator.symmetric.console.ui.common.ConsoleController;
import com.norsator.symmetric.console.ui.common.PasswordProgressBar;
import com.vaadin.flow.component.AbstractField;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.HasStyle;
import com.vaadin.flow.component.HasValue;
import com.vaadin.flow.component.checkbox.Checkbox;
import com.vaadin.flow.component.customfield.CustomField;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.select.Select;
import com.vaadin.flow.component.textfield.PasswordField;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.data.binder.Binder;
import com.vaadin.flow.data.binder.ValidationException;
import com.vaadin.flow.dom.Style;
import com.vaadin.flow.server.VaadinSession;
import com.vaadin.flow.server.WrappedSession;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.norsator.vaadin.ui.common.CommonUiUtils;

public class ConsoleUserForm extends AbstractEditForm<ConsoleUser> {

	private static final long serialVersionUID = 1L;
	/**
	 * Raw text last typed into the password field, set by the listener in PasswordStrengthField;
	 * stays null until the user types, which save treats as "no new password".
	 */
	private String userPassword;
	private FormField authenticationMethodField;
	private PasswordField passField;
	private PasswordStrengthField progressField;
	private boolean passFieldRequired = false;
	private FormField progressFormField;
	private PasswordProgressBar passwordProgressBar;
	/**
	 * Snapshots of the edited user taken before any field changes; save compares them with the
	 * written bean to decide which audit events and password rules apply.
	 */
	private boolean authWasExternal;
	private boolean resetWasRequired;
	private boolean userWasEnabled;
	
	public ConsoleUserForm(ConsoleController controller, Set<ConsoleUser> itemSet, boolean newItemFlag) {
		super(controller, itemSet, newItemFlag);
		
		// True only for a single-item set whose user is not INTERNAL; a multi-user set always
		// gives false.
		authWasExternal = itemSet.size() == 1 && !itemSet.iterator().next().getAuthenticationMethod().equals("INTERNAL");
		// Reads the first element the set's iterator yields, so with several selected users the
		// value comes from whichever one that is; a new item always gives false.
		resetWasRequired = !newItemFlag && itemSet.iterator().next().isResetRequired();
		userWasEnabled = !newItemFlag && itemSet.iterator().next().isEnabled();
	}

	@Override
	public void initFields() {
        binder = new Binder<ConsoleUser>(ConsoleUser.class);
        
        List<String> authMethodList = new ArrayList<>();
        authMethodList.add("INTERNAL");
        authMethodList.add("LDAP");
        Select<String> authenticationMethod = new Select<String>(authMethodList.toArray(new String[authMethodList.size()]));
        authenticationMethod.setId("authenticationMethod");
        formatComboBox(authenticationMethod);

        // A null method is rejected unless the form is in bulk mode, where an untouched field is
        // allowed.
        binder.forField(authenticationMethod).withValidator(value -> value != null || isBulk, controller.getMessage("%s is required.", "Authenticantion Method")).bind("authenticationMethod");
        // A password becomes required only for INTERNAL when the user is new or was stored as
        // external, because an existing internal user already has a hash that can be kept.
        // Switching to LDAP hides the password row.
        authenticationMethod.addValueChangeListener((HasValue.ValueChangeListener<AbstractField.ComponentValueChangeEvent<Select<String>, String>>) event -> {
            boolean isInternal = event.getValue().equals("INTERNAL");
            progressFormField.setVisible(isInternal);
            passFieldRequired = isInternal && (newItemFlag || authWasExternal);
            passField.setRequiredIndicatorVisible(passFieldRequired);
            progressField.setRequiredIndicatorVisible(passFieldRequired);
        });
        authenticationMethod.setRequiredIndicatorVisible(!isBulk);
        authenticationMethodField = new FormField(authenticationMethod, controller.getMessage("Authenticantion Method"));

        fieldList.add(authenticationMethodField);

        TextField userId = new TextField();
        userId.setId("userId");
        // The empty value of a TextField is "", so a blank id fails validation except in bulk
        // mode.
        binder.forField(userId).withValidator(value -> !value.equals(userId.getEmptyValue()) || isBulk, controller.getMessage("%s is required.", "User Id")).bind("userId");
        userId.setRequiredIndicatorVisible(!isBulk);
        fieldList.add(new FormField(userId, controller.getMessage("User Id")));

        
        
        passField = new PasswordField();
        // progressField only wraps passField for layout; the binder binds passField itself, and
        // the wrapper's Float value is not written to the user.
        progressField = new PasswordStrengthField(passField);
        progressField.setId("password");
        passFieldRequired = newItemFlag;
        passField.setRequiredIndicatorVisible(passFieldRequired);
        progressField.setRequiredIndicatorVisible(passFieldRequired);
            
    	// A new user sees "Password"; an existing user sees "New Password", since leaving it blank
    	// keeps the stored password.
    	progressFormField = new FormField(progressField, newItemFlag ? controller.getMessage("Password") : controller.getMessage("New Password"));
        fieldList.add(progressFormField);
        
        

        // userId is read when validation runs, so the check compares against the id as it is at
        // save time.
        binder.forField(passField).withValidator(value -> validatePasswordAgainstUserId(value, userId.getValue()), controller.getMessage("Password value can not be the same as the user value.")).bind("password");

        
        
        TextField firstName = new TextField();
        firstName.setId("firstName");
        binder.forField(firstName).withValidator(value -> !value.equals(firstName.getEmptyValue()) || isBulk, controller.getMessage("%s is required.", "First Name")).bind("firstName");
        firstName.setRequiredIndicatorVisible(!isBulk);
        fieldList.add(new FormField(firstName, controller.getMessage("First Name")));

        TextField lastName = new TextField();
        lastName.setId("lastName");
        binder.forField(lastName).withValidator(value -> !value.equals(lastName.getEmptyValue()) || isBulk, controller.getMessage("%s is required.", "Last Name")).bind("lastName");
        lastName.setRequiredIndicatorVisible(!isBulk);
        fieldList.add(new FormField(lastName, controller.getMessage("Last Name")));

        IConsoleUserService consoleUserService = controller.getConsoleUserService();
        List<String> roles = new ArrayList<String>();
        for (ConsoleRole role : consoleUserService.findConsoleRoles()) {
        	roles.add(role.getRoleId());
        }
        // Case-insensitive order, so "admin", "Guest", "read" keep that order instead of putting
        // the capitalised id first.
        Collections.sort(roles, String.CASE_INSENSITIVE_ORDER);
        Select<String> role = new Select<String>(roles.toArray(new String[roles.size()]));
        role.setId("role");
        formatComboBox(role);

        binder.forField(role).withValidator(value -> value != null || isBulk, controller.getMessage("%s is required.", "Role")).bind("role");
        role.setRequiredIndicatorVisible(!isBulk);
        fieldList.add(new FormField(role, controller.getMessage("Role")));

        // Email is omitted in bulk mode, so a single address cannot be copied onto several users.
        if (!isBulk) {
            TextField email = new TextField();
            email.setId("email");
            binder.forField(email).bind("email");
            fieldList.add(new FormField(email, controller.getMessage("Email")));
        }
        
        Checkbox resetRequired = new Checkbox();
        resetRequired.setId("resetRequired");
        binder.forField(resetRequired).bind("resetRequired");
        fieldList.add(new FormField(resetRequired, controller.getMessage("Password Reset Required")));

        
        Checkbox enabled = new Checkbox();
        enabled.setId("enabled");
        binder.forField(enabled).bind("enabled");
        fieldList.add(new FormField(enabled, controller.getMessage("Enabled")));
	
	}
	
	/**
	 * Lays the password input, its strength bar and the requirement labels side by side and
	 * exposes the group as one custom field.
	 */
	protected class PasswordStrengthField extends CustomField<Float> implements HasStyle {
		private static final long serialVersionUID = 1L;
		
		HorizontalLayout passwordRequirementLayout = new HorizontalLayout();
		VerticalLayout passwordLayout = new VerticalLayout();
		PasswordField passField;
		Float value;
		
		public PasswordStrengthField(PasswordField password) {
			// Assigns the enclosing form's passwordProgressBar, so the bar exists only after this
			// constructor has run.
			passwordProgressBar = new PasswordProgressBar(controller, newItemFlag);
			setValue(0f);
			passField = password;
			// Each keystroke refreshes the strength bar and stores the text in the outer
			// userPassword that save uses.
			passField.addValueChangeListener((HasValue.ValueChangeListener<AbstractField.ComponentValueChangeEvent<PasswordField, String>>) event -> {
	        	passwordProgressBar.updateProgress(event.getValue());
	        	userPassword = event.getValue();
	        });
            passwordLayout.add(passField);
            passwordLayout.setWidth("200px");
            passwordLayout.add(passwordProgressBar.getProgressBar());
            
            Span spacer = new Span();
            passwordLayout.setMargin(false);
            passwordLayout.getStyle().set("margin-left", "0");
            passwordLayout.getStyle().set("padding", "0 16px");
            
            passwordRequirementLayout.add(passwordLayout);
            passwordRequirementLayout.add(spacer);
            passwordRequirementLayout.add(passwordProgressBar.getPasswordRequirementLabels());
            passwordProgressBar.setMargin(false);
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
	
	/**
	 * Returns true when the value is null or empty, or when it differs from the user id. Value
	 * "admin" with user id "admin" gives false and shows the "same as the user" message, while an
	 * empty value passes.
	 */
	private boolean validatePasswordAgainstUserId(String value, String userId) {
		return (value == null || value.length() <= 0 || (!value.equals(userId) || value == null || value.length() == 0));
	}

	@Override
	protected void generateNewItem() {
        // Defaults for a new user: blank text fields, INTERNAL authentication, ADMIN role and
        // enabled, so the form opens with these preselected.
        ConsoleUser user = new ConsoleUser();
        user.setUserId("");
        user.setLastName("");
        user.setFirstName("");
        user.setEmail("");
        user.setHashedPassword("");
        user.setAuthenticationMethod("INTERNAL");
        user.setRole("ADMIN");
        user.setEnabled(true);
        newItem = user;
	}

	@Override
	public boolean save() {
		// In bulk mode the required validators pass because of isBulk, so only the
		// password-versus-id check can block here.
		if (binder.validate().isOk()) {
			try {
				if (! isBulk) {
	        		boolean isInternalAuth = authenticationMethodField.getField().getValue().equals("INTERNAL");
	        		// Returns false without a message when an INTERNAL user needs a first password
	        		// (new, or previously external) and nothing has been typed.
	        		if (userPassword == null && isInternalAuth && (newItemFlag || authWasExternal)) {
	        			return false;
	        		}
					ConsoleUser user;
					if (!newItemFlag) {
						user = itemSet.iterator().next();
					} else {
						user = newItem;
					}
					try {
						// A ValidationException only shows a notification, and saving continues
						// with the bean as written so far.
						binder.writeBean(user);
					} catch (ValidationException e) {
						CommonUiUtils.notify("Failed to write to bean");
					}
					// A null userPassword means the field was never touched, so the stored
					// password is left to updatePassword's keep-old-hash path only when a password
					// is actually set.
					if (isInternalAuth && userPassword != null) {
						user.setPassword(userPassword);
						updatePassword(user);
					}
					updateConsoleUser(user);
					String id = user.getUserId();
	            	addEvent(newItemFlag ? "Console User Created" : "Console User Modified", id);
	            	// "Console User Reset" is logged only when the flag goes from off to on, not
	            	// when it was already set.
	            	if (! resetWasRequired && user.isResetRequired()) {
	            		addEvent("Console User Reset", id);
	            	}
	            	if (! newItemFlag && userWasEnabled != user.isEnabled()) {
	            		addEvent(userWasEnabled ? "Console User Disabled" : "Console User Enabled", id);
	            	}
	        	} else {
	        		boolean resetRequired = false;
	        		boolean enabledChanged = false;
	        		boolean enabled = false;
	        		// Each selected user gets only the fields whose include checkbox is ticked,
	        		// matched by component id. Ids not listed, such as userId and the password
	        		// group, fall to default.
	        		for (ConsoleUser user: itemSet) {
	                    for (FormField formField : fieldList) {
	                    	HasValue<?, ?> field = formField.getField();
	                    	Checkbox checkbox = formField.getCheckbox();
	                		if (checkbox != null && checkbox.getValue() && field instanceof Component) {
	                			switch ((String) ((Component) field).getId().orElse("")) {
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
	                					// Any user with the flag turned on makes the later bulk
	                					// reset event fire once for the whole set.
	                					if ((boolean) field.getValue()) {
	                						resetRequired = true;
	                					}
	                					user.setResetRequired((boolean) field.getValue());
	                				break;
	                				case "enabled":
	                					enabledChanged = true;
	                					enabled = (boolean) field.getValue();
	                					user.setEnabled((boolean) field.getValue());
	                				break;
	                				default:
	                				break;
	                			}
	                		}
	                	}
	                	Checkbox fieldCheckbox = progressFormField.getCheckbox();
	                	if (fieldCheckbox != null && fieldCheckbox.getValue()) {
	                		// Returns false with no message if the password row is ticked but
	                		// empty; users earlier in the loop have already been saved by then.
	                		if (userPassword == null) {
	                			return false;
	                		}
	                		
	                		Checkbox authenticationMethodCheckbox = authenticationMethodField.getCheckbox();
	                		boolean isAuthChecked = authenticationMethodCheckbox != null && authenticationMethodCheckbox.getValue();
	                		String authMethod = (String) authenticationMethodField.getField().getValue();
	                		boolean isInternalAuth = authMethod == null || authMethod.equals("INTERNAL");
	                		// Works out as follows: if the authentication checkbox is ticked, the
	                		// new method decides (INTERNAL or null applies the password);
	                		// otherwise the user's stored method must be INTERNAL. For example, an
	                		// LDAP user in an unticked bulk edit keeps no password.
	                		if ((! isAuthChecked || isInternalAuth) && (isAuthChecked || user.getAuthenticationMethod().equals("INTERNAL"))) {
	                			user.setPassword(userPassword);
	    						updatePassword(user);
	                		}
	                	}
	                	updateConsoleUser(user);
	        		}
	        		// One event per action lists every selected id, rather than one event per
	        		// user.
	        		Set<String> ids = itemSet.stream().map(ConsoleUser::getUserId).collect(Collectors.toSet());
	            	addEvent("Console User Modified", ids);
	            	if (resetRequired) {
	            		addEvent("Console User Reset", ids);
	            	}
	            	if (enabledChanged) {
	            		addEvent(enabled ? "Console User Enabled" : "Console User Disabled", ids);
	            	}
	        	}
					
				if (formListener != null) {
					formListener.formSaved();
				}
				controller.enableLogout();
        		return true;
        	} catch (Exception ex) {
        		// Falls back to toString when an exception has no message, so the notification is
        		// never empty.
        		CommonUiUtils.notify(ex.getMessage() != null ? ex.getMessage() : ex.toString());
                return false;
            }
		} else {
			return false;
		}
	}
	
	/**
	 * Called before updateConsoleUser, so a new user's createTime is still null here and no
	 * "Console Password Changed" event is logged for an account that is being created.
	 */
	protected void updatePassword(ConsoleUser user) throws Exception {
		IConsoleUserService service = controller.getConsoleUserService();
		ConsoleUser oldUser = service.findConsoleUser(user.getUserId());
        if (user.getAuthenticationMethod().equals("INTERNAL")) {
            // A new user (no stored record) is always checked for complexity, even with an empty
            // password, so an empty password for a new internal user ends in the service's
            // validation message.
            if ((user.getPassword() != null && !user.getPassword().equals("")) || oldUser == null) {
                ValidationResult result = service.validatePasswordComplexity(user, null, user.getPassword());
                // A failed complexity check throws, and save shows the exception message and
                // returns false.
                if (!result.getStatus().equals(ValidationResult.ValidationStatus.VALID)) {
                    throw new Exception(result.getMessage());
                } else {
                	// After a valid password, the encryption is updated, the password time is
                	// stamped, failed logins are cleared and the history is recorded, in that
                	// order.
                	service.updateUserEncryption(user);
                	user.setLastPasswordTime(new Date());
                	user.setFailedLoginAttempts(0);
                	service.updateUserHistory(user);
                	if (user.getCreateTime() != null) {
                		addEvent("Console Password Changed", user.getUserId());
                	}
                }
            } else {
                // A blank password is refused for a user moving from LDAP to INTERNAL, because the
                // stored LDAP record has no usable internal hash to keep.
                if (oldUser.getAuthenticationMethod().equals("LDAP") && (user.getPassword() == null || user.getPassword().equals(""))) {
                    throw new Exception("Password must not be blank ");
                } else {
                    // Copies the stored hash, method and salt so saving the bean does not
                    // overwrite the existing password with the blank values from the form.
                    user.setHashedPassword(oldUser.getHashedPassword());
                    user.setEncryptionMethod(oldUser.getEncryptionMethod());
                    user.setSalt(oldUser.getSalt());
                }
            }
        } else {
	        // Non-internal users get only a fresh password time; no hash is set or checked.
	        user.setLastPasswordTime(new Date());
	        if (user.getCreateTime() != null) {
        		addEvent("Console Password Changed", user.getUserId());
        	}
    	}
	}
	
	protected void updateConsoleUser(ConsoleUser user) {
		IConsoleUserService service = controller.getConsoleUserService();
		// The stored record is looked up by id to compare emails; a new user or a changed email
		// (compared ignoring case) clears the verified flag.
		ConsoleUser existingUser = service.findConsoleUser(user.getUserId());
		if (existingUser == null) {
			user.setEmailVerified(false);	
		} else if (user.getEmail() == null || !user.getEmail().equalsIgnoreCase(existingUser.getEmail())) {
			user.setEmailVerified(false);
		}
    	
    	// Enabling a user also clears the failed login counter, so a user locked by failed
    	// attempts can log in again.
    	if (user.isEnabled()) {
    		user.setFailedLoginAttempts(0);
    	}
    	
                                
        user.setLastUpdateBy(controller.getConsoleUser().getUserId());
        // createTime is set only once, on the first save, and never changed afterwards.
        if (user.getCreateTime() == null) {
        	user.setCreateTime(new Date());
        }
        service.save(user);
	}
	
	@Override
    public void delete() {
		IConsoleUserService service = controller.getConsoleUserService();
		// After each user is deleted, every registered session of that user is invalidated and
		// removed from the registry, so an open login cannot outlive the account.
		for (ConsoleUser user: itemSet)  {
            service.delete(user);
            for (AppSession session : SessionRegistry.getSessions().values()) {
            	if (user.getUserId().equals(session.getUserId())) {
            		VaadinSession vaadinSession = session.getVaadinSession();
            		WrappedSession wrappedSession = vaadinSession.getSession();
            		// The wrapped session can be null, so it is invalidated only when present; the
            		// registry entry is removed either way.
            		if (wrappedSession != null) {
            			wrappedSession.invalidate();
            		}
            		SessionRegistry.removeSession(vaadinSession);
            	}
            }
        }
		Set<String> ids = itemSet.stream().map(ConsoleUser::getUserId).collect(Collectors.toSet());
    	addEvent("Console User Deleted", ids);
        if (formListener != null) {
        	formListener.formDeleted();
        }
    }

	@Override
	protected List<String> getOrderedFieldIds() {
		// The order of field ids used to lay out the form; "email" is listed even though bulk
		// forms never create that field.
		List<String> orderedFields = new ArrayList<>();
		orderedFields.add("authenticationMethod");
		orderedFields.add("userId");
		orderedFields.add("password");
		orderedFields.add("firstName");
		orderedFields.add("lastName");
		orderedFields.add("role");
		orderedFields.add("email");
		orderedFields.add("resetRequired");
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

}
