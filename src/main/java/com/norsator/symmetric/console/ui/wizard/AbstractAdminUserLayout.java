/*
 * Builds the wizard form for the administrator account: a complexity slider with four steps, a
 * user id field, two password fields, and a strength bar with requirement labels from
 * PasswordProgressBar. Moving the slider runs complexityCalculator, which relabels the level and
 * swaps the requirement labels. Typing updates the bar and caches the text in password.
 * updateProperties reads the level label back to choose the same rule set, validates matching
 * passwords through ConsoleUserServiceHelper, and passes the rules and the built user to the
 * subclass. The subclass also supplies the starting user through getAdminUser, and nextScreen for
 * the skip shortcut.
 */
package com.norsator.symmetric.console.ui.wizard;

import com.norsator.symmetric.console.model.ConsoleUser;
import com.norsator.symmetric.console.model.ValidationResult;
import com.norsator.symmetric.console.service.impl.ConsoleUserServiceHelper;
import com.norsator.symmetric.console.ui.common.IUIController;
import com.norsator.symmetric.console.ui.common.PasswordProgressBar;
import com.norsator.symmetric.console.ui.common.Slider;
import com.vaadin.flow.component.AbstractField;
import com.vaadin.flow.component.HasValue;
import com.vaadin.flow.component.Key;
import com.vaadin.flow.component.KeyModifier;
import com.vaadin.flow.component.ShortcutRegistration;
import com.vaadin.flow.component.Shortcuts;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.notification.Notification;
import com.vaadin.flow.component.orderedlayout.FlexComponent;
import com.vaadin.flow.component.orderedlayout.FlexLayout;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.textfield.PasswordField;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.data.value.ValueChangeMode;
import com.vaadin.flow.server.Command;
import com.vaadin.flow.server.VaadinService;

import java.io.Serializable;

import org.apache.commons.lang3.StringUtils;
import org.norsator.vaadin.ui.common.CommonUiUtils;
import org.norsator.vaadin.ui.common.Label;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Abstract base for the layout used to set up the admin user and its password complexity.
 */
public abstract class AbstractAdminUserLayout extends VerticalLayout {

    private static final long serialVersionUID = 1L;

    protected final Logger log = LoggerFactory.getLogger(getClass());

    protected IUIController controller;

    protected TextField userField;

    protected PasswordField passwordField;

    protected PasswordField confirmPasswordField;

    protected Slider passwordComplexity;

    protected Span complexityDescription;

    protected Span complexityLevel;

    protected PasswordProgressBar progressBar;

    /**
     * Last value seen by the password field's listener. It stays null until the user edits the
     * field, and complexityCalculator skips re-scoring while it is null.
     */
    protected String password;

    protected VerticalLayout passwordReqLabels;

    protected HorizontalLayout passwordComponents;

    /**
     * Flipped on each press of the development shortcut and exposed through isSkipAdminUser.
     */
    protected boolean skipAdminUser;

    protected ShortcutRegistration shortcut;

    /**
     * The validation error now on screen, kept so the next updateProperties call can close it
     * before validating again.
     */
    protected Notification errorNotification;

    public AbstractAdminUserLayout(IUIController controller) {
        this.controller = controller;
        setPadding(false);

        complexityDescription = new Span("Adjust Password Complexity: ");

        complexityLevel = new Span("Excellent");
        // The slider covers steps 0 to 3 and starts at 3 to match the initial "Excellent" label.
        // The value is set before the listener is added, so complexityCalculator does not run
        // during construction.
        passwordComplexity = new Slider(0, 3);
        passwordComplexity.getStyle().set("margin-top", "1px");
        passwordComplexity.setValue(3);
        passwordComplexity.addValueChangeListener(
                (HasValue.ValueChangeListener<AbstractField.ComponentValueChangeEvent<Slider, Integer>>) (AbstractField.ComponentValueChangeEvent<Slider, Integer> event) -> {
                    // The integer step is widened to double for complexityCalculator; for example,
                    // step 2 becomes 2.0 and selects Good.
                    final double complexityValue = (double) event.getValue().intValue();
                    complexityCalculator(complexityValue);
                });

        FlexLayout passwordComplexitySpanLayout = new FlexLayout();
        passwordComplexitySpanLayout.setFlexWrap(FlexLayout.FlexWrap.WRAP);
        passwordComplexitySpanLayout.getElement().setAttribute("theme", "spacing");
        passwordComplexitySpanLayout.add(complexityDescription);
        passwordComplexitySpanLayout.add(new Label("&nbsp;&nbsp;"));
        passwordComplexitySpanLayout.add(complexityLevel);
        VerticalLayout passwordComplexityLayout = new VerticalLayout(passwordComplexitySpanLayout,
                passwordComplexity);
        passwordComplexityLayout.setPadding(false);

        progressBar = new PasswordProgressBar(controller, true);
        VerticalLayout progressBarLayout = progressBar.getProgressBar();
        progressBarLayout.getStyle().set("margin", "0 0 5px 0");

        HorizontalLayout passwordComplexityAndStrengthLayout = new HorizontalLayout(
                passwordComplexityLayout, progressBarLayout);
        passwordComplexityAndStrengthLayout.getStyle().set("min-width", "600px");
        passwordComplexityAndStrengthLayout.setDefaultVerticalComponentAlignment(FlexComponent.Alignment.END);

        // Called inside the base constructor, before any subclass field initializers run, so the
        // implementation cannot rely on subclass instance fields. A null result falls back to the
        // localized "admin" id and empty password fields.
        ConsoleUser adminUser = getAdminUser();

        userField = new TextField(controller.getMessage("User Id"));
        userField.setWidth("200px");
        userField.setValue(adminUser != null ? adminUser.getUserId()
                : controller.getMessage("admin"));

        passwordField = new PasswordField(controller.getMessage("Password"));
        passwordField.setWidth(userField.getWidth());
        // EAGER mode fires a value change on every keystroke, so the strength bar follows typing
        // rather than waiting for blur.
        passwordField.setValueChangeMode(ValueChangeMode.EAGER);

        // Prefills only a non-blank stored password. This happens before the listener below is
        // attached, so the bar is not updated and the cached password stays null until the user
        // edits.
        if (adminUser != null && StringUtils.isNotBlank(adminUser.getPassword())) {
            passwordField.setValue(adminUser.getPassword());
        }

        passwordField.addValueChangeListener(
                (HasValue.ValueChangeListener<AbstractField.ComponentValueChangeEvent<PasswordField, String>>) (AbstractField.ComponentValueChangeEvent<PasswordField, String> event) -> {
                    progressBar.updateProgress(event.getValue());
                    password = event.getValue();
                });

        confirmPasswordField = new PasswordField(controller.getMessage("Confirm Password"));
        confirmPasswordField.setWidth(userField.getWidth());

        if (adminUser != null && StringUtils.isNotBlank(adminUser.getPassword())) {
            confirmPasswordField.setValue(adminUser.getPassword());
        }

        // Kept in a field so complexityCalculator can remove exactly this component before it asks
        // the bar for a new one.
        passwordReqLabels = progressBar.getPasswordRequirementLabels();

        VerticalLayout passwordFields = new VerticalLayout(passwordField, confirmPasswordField);
        passwordFields.getElement().setAttribute("theme", "spacing");
        passwordFields.setWidth("500px");
        passwordFields.setMargin(false);

        passwordComponents = new HorizontalLayout(passwordFields, passwordReqLabels);
        passwordComponents.setMargin(false);

        add(new Span(), passwordComplexityAndStrengthLayout, userField, passwordComponents);

        // Development-only shortcut (Ctrl+S) that toggles skipping the admin user setup
        shortcut = Shortcuts.addShortcutListener(this, (Command & Serializable) () -> {
            if (!VaadinService.getCurrent().getDeploymentConfiguration().isProductionMode()) {
                // Visibility takes the old flag value before it is toggled. The first press (flag
                // false) hides the slider, the user id and the password fields, sets the flag and
                // calls nextScreen. The second press shows them again and clears the flag.
                passwordComplexity.setVisible(skipAdminUser);
                userField.setVisible(skipAdminUser);
                passwordComponents.setVisible(skipAdminUser);
                skipAdminUser = !skipAdminUser;
                if (skipAdminUser) {
                    nextScreen();
                }
            }
        }, Key.KEY_S, KeyModifier.CONTROL);
    }

    /**
     * Maps the slider step to a level label and a requirement set; any value other than 0, 1 or 2
     * falls through to Excellent. updateProperties later reads this label text, so both mappings
     * must agree on the level names. The last argument matches the passwordLength that
     * updateProperties uses for each level.
     */
    protected void complexityCalculator(final double complexityValue) {
        // The old labels are removed first and the bar's current labels are added at the end, so
        // the requirement labels always stay the last child of passwordComponents.
        passwordComponents.remove(passwordReqLabels);

        if (complexityValue == 0) {
            complexityLevel.setText("Weak");
            progressBar.setPasswordRequirements(false, false, false, false, 4);
        } else if (complexityValue == 1) {
            complexityLevel.setText("Fair");
            progressBar.setPasswordRequirements(false, false, true, false, 8);
        } else if (complexityValue == 2) {
            complexityLevel.setText("Good");
            progressBar.setPasswordRequirements(false, true, true, true, 12);
        } else {
            complexityLevel.setText("Excellent");
            progressBar.setPasswordRequirements(true, true, true, true, 15);
        }

        passwordReqLabels = progressBar.getPasswordRequirementLabels();
        passwordComponents.add(passwordReqLabels);
        // Re-scores the cached password against the new rules. For example, a 10-character
        // password is judged against a length of 15 after switching to Excellent.
        if (password != null) {
            progressBar.updateProgress(password);
        }
    }

    /**
     * Returns true only when both password fields are equal and pass the complexity check for the
     * selected level. A mismatch or a failed check shows a notification and returns false without
     * storing a user. A null password skips validation but still stores the user and returns
     * false. Exceptions are logged, not thrown, and the result is whatever passwordValid held when
     * the exception occurred.
     */
    public boolean updateProperties() {
        // Closes any earlier error so only one notification from this form is open at a time.
        if (errorNotification != null) {
            if (errorNotification.isOpened()) {
                errorNotification.close();
            }
            errorNotification = null;
        }
        boolean passwordValid = false;
        // The level is read from the label text that complexityCalculator set, not from the slider
        // value.
        String complexity = complexityLevel.getText();
        ConsoleUser user = new ConsoleUser();
        try {
            user.setRole("ADMIN");
            user.setUserId(userField.getValue());
            String password = passwordField.getValue();
            String confirmPassword = confirmPasswordField.getValue();
            if (password != null) {
                if (confirmPassword != null && password.equals(confirmPassword)) {
                    user.generateSalt();
                    user.setPassword(password);
                    boolean requiresSymbol = true;
                    boolean requiresNumber = true;
                    boolean requiresMixedCase = true;
                    boolean prohibitsCommonWords = true;
                    // These defaults are the Excellent rule set: every flag on, 15 characters, 5
                    // previous passwords. They apply whenever the label matches none of the three
                    // names below.
                    int passwordLength = 15;
                    // This count is not part of the complexity check; it is only forwarded to
                    // applyPasswordRequirements.
                    int prohibitedPreviousPasswordCount = 5;
                    if (complexity.equalsIgnoreCase("Weak")) {
                        requiresSymbol = false;
                        requiresNumber = false;
                        requiresMixedCase = false;
                        prohibitsCommonWords = false;
                        passwordLength = 4;
                        prohibitedPreviousPasswordCount = 0;
                    } else if (complexity.equalsIgnoreCase("Fair")) {
                        requiresSymbol = false;
                        requiresNumber = true;
                        requiresMixedCase = false;
                        prohibitsCommonWords = false;
                        passwordLength = 8;
                        prohibitedPreviousPasswordCount = 1;
                    } else if (complexity.equalsIgnoreCase("Good")) {
                        requiresSymbol = true;
                        requiresNumber = true;
                        requiresMixedCase = true;
                        prohibitsCommonWords = false;
                        passwordLength = 12;
                        prohibitedPreviousPasswordCount = 3;
                    }
                    // Only a VALID status lets the method go on; any other status shows the
                    // result's message.
                    ConsoleUserServiceHelper service = new ConsoleUserServiceHelper();
                    ValidationResult result = service.validatePasswordComplexity(user,
                            requiresSymbol, requiresNumber, requiresMixedCase,
                            prohibitsCommonWords, passwordLength);
                    if (!result.getStatus().equals(ValidationResult.ValidationStatus.VALID)) {
                        // The callback receives the open state. Shortcuts are turned off while the
                        // notification is open and back on when it closes.
                        errorNotification = CommonUiUtils.notify(result.getMessage(),
                                opened -> toggleShortcuts(!opened));
                        return false;
                    }
                    passwordValid = true;
                    // The rules reach the subclass only after validation succeeds, and before
                    // setAdminUser receives the user.
                    applyPasswordRequirements(requiresSymbol, requiresNumber, requiresMixedCase,
                            prohibitsCommonWords, passwordLength, prohibitedPreviousPasswordCount);
                } else {
                    errorNotification = CommonUiUtils.notify("Passwords do not match.",
                            opened -> toggleShortcuts(!opened));
                    return false;
                }
            }

            // Both names take the same localized "Administrator" text.
            user.setFirstName(controller.getMessage("Administrator"));
            user.setLastName(controller.getMessage("Administrator"));

            setAdminUser(user);

        } catch (Exception ex) {
            log.error(ex.getMessage(), ex);
        }
        return passwordValid;
    }

    protected abstract ConsoleUser getAdminUser();

    protected abstract void setAdminUser(ConsoleUser user);

    protected abstract void applyPasswordRequirements(boolean requiresSymbol,
            boolean requiresNumber, boolean requiresMixedCase, boolean prohibitsCommonWords,
            int passwordLength, int prohibitedPreviousPasswordCount);

    protected abstract void nextScreen();

    /**
     * Empty hook. The argument is true when shortcuts should be active again and false while an
     * error notification is open; subclasses override it to act on that.
     */
    protected void toggleShortcuts(boolean value) {
    }

    public void focusPasswordField() {
        passwordField.focus();
    }

    public boolean isSkipAdminUser() {
        return skipAdminUser;
    }

    /**
     * Detaches the Ctrl+S listener. The constructor always assigns shortcut, so the null check
     * only guards calls made before construction finished.
     */
    public void removeShortcut() {
        if (shortcut != null) {
            shortcut.remove();
        }
    }
}
