/*
 * Collects the administrator's user id and password, with a slider that sets the password
 * complexity level. Moving the slider calls updateComplexity, which sets the label text, the
 * stored minimum length and the progress bar's requirement flags. createAdminUser later reads that
 * label text to choose its validation rules, so the slider, the label and the validation stay tied
 * through the label text. Outside production mode, Ctrl+S toggles the fields' visibility and, when
 * hiding them, advances with no admin user. getNextStep either clears the admin user or requires
 * createAdminUser to succeed. It then removes the shortcut and moves on to InstallNodeScreen.
 */
package com.norsator.symmetric.console.impl;

import com.norsator.symmetric.console.model.ConsoleUser;
import com.norsator.symmetric.console.model.ValidationResult;
import com.norsator.symmetric.console.service.impl.ConsoleUserServiceHelper;
import com.norsator.symmetric.console.ui.common.ConsoleController;
import com.norsator.symmetric.console.ui.common.PasswordProgressBar;
import com.norsator.symmetric.console.ui.common.Slider;
import com.vaadin.flow.component.Key;
import com.vaadin.flow.component.KeyModifier;
import com.vaadin.flow.component.ShortcutRegistration;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.orderedlayout.FlexLayout;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.textfield.PasswordField;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.data.value.ValueChangeMode;
import com.vaadin.flow.server.Command;
import com.vaadin.flow.server.VaadinService;

import org.apache.commons.lang3.StringUtils;
import org.norsator.vaadin.ui.common.CommonUiUtils;
import org.norsator.vaadin.ui.common.Label;

public class ChooseAdminUserScreen extends AbstractNodeWizardStep implements WizardScreen {

    private static final long serialVersionUID6 = 1L;

    private TextField userIdField;

    private PasswordField passwordField;

    private PasswordField confirmPasswordField;

    private Slider complexitySlider;

    private Span complexityLabel;

    private Span complexityValueLabel;

    private PasswordProgressBar passwordRequirements;

    /**
     * The latest typed password, kept so that updateComplexity can score it again under new
     * requirements. A password preset from the stored admin user is set before the listener is
     * added, so it is not captured here and the field stays null until the user types.
     */
    private String currentPassword;

    private VerticalLayout requirementLabels;

    private HorizontalLayout passwordLayout;

    /**
     * True while the Ctrl+S shortcut has hidden the fields; getNextStep then skips validation and
     * stores no admin user.
     */
    private boolean advancedModeEnabled;

    /**
     * Kept so that the UI-wide Ctrl+S listener can be removed once the screen is left.
     */
    private ShortcutRegistration shortcutRegistration;

    public ChooseAdminUserScreen(ConsoleController controller, SetupState properties) {
        super(controller, "Configure Admin User",
                "Choose the user ID and password for a SymmetricDS administrator."
                        + "  Once logged in, additional users can be configured from the \"Users\" screen under the \"Configure\" menu.",
                properties);

        Span margin = new Span("");
        this.add(margin);

        // Add the slider to adjust password complexity
        complexityLabel = new Span("Password Complexity: ");
        complexityValueLabel = new Span("Excellent");

        // Values 0 to 3 map to Weak, Fair, Good and Excellent in updateComplexity. The listener is
        // added after the initial value is set, so no update runs for that value, and the preset
        // "Excellent" label matches it.
        complexitySlider = new Slider(0, 3);
        complexitySlider.setValue(3);
        complexitySlider.addValueChangeListener(e -> updateComplexity(e.getValue()));

        FlexLayout passwordComplexityLayout = new FlexLayout();
        passwordComplexityLayout.setFlexWrap(FlexLayout.FlexWrap.WRAP);
        passwordComplexityLayout.getElement().setAttribute("theme", "spacing");

        passwordComplexityLayout.add(complexityLabel);
        passwordComplexityLayout.add(new Label("&nbsp;&nbsp;"));
        passwordComplexityLayout.add(complexityValueLabel);

        this.add(passwordComplexityLayout);
        this.add(complexitySlider);

        // Screen components
        ConsoleUser adminUser = properties.getAdminUser();

        passwordRequirements = new PasswordProgressBar(controller, true);

        userIdField = new TextField(getMessage("User Id"));
        userIdField.setWidth("150px");
        // Falls back to the "admin" message when no admin user is stored yet.
        userIdField.setValue(adminUser != null ? adminUser.getUserId() : getMessage("admin"));

        this.add(userIdField);

        passwordField = new PasswordField(getMessage("Password"));
        passwordField.setWidth(userIdField.getWidth());
        // EAGER mode fires the listener on each keystroke, so the progress bar updates while the
        // user types.
        passwordField.setValueChangeMode(ValueChangeMode.EAGER);
        if (adminUser != null && StringUtils.isNotBlank(adminUser.getPassword())) {
            passwordField.setValue(adminUser.getPassword());
        }
        passwordField.addValueChangeListener(e -> {
            passwordRequirements.updateProgress(e.getValue());
            currentPassword = e.getValue();
        });

        confirmPasswordField = new PasswordField(getMessage("Confirm Password"));
        confirmPasswordField.setWidth(userIdField.getWidth());
        if (adminUser != null && StringUtils.isNotBlank(adminUser.getPassword())) {
            confirmPasswordField.setValue(adminUser.getPassword());
        }

        // Held in a field so that updateComplexity can remove this component and put the newly
        // fetched labels in its place.
        requirementLabels = passwordRequirements.getPasswordRequirementLabels();

        VerticalLayout passwordFields = new VerticalLayout();
        passwordFields.getElement().setAttribute("theme", "spacing");
        passwordFields.setWidth("500px");        
        passwordFields.add(passwordField);
        passwordFields.add(passwordRequirements.getProgressBar());
        passwordFields.add(confirmPasswordField);

        passwordFields.setMargin(false);
        
        passwordLayout = new HorizontalLayout();
        passwordLayout.add(passwordFields);
        passwordLayout.add(requirementLabels);
        passwordLayout.setMargin(false);
        this.add(passwordLayout);

        // On the first press the fields are visible and the flag is false, so the fields are
        // hidden, the flag turns true and the next screen is shown, which stores no admin user. A
        // second press makes the fields visible again and clears the flag.
        Command shortCutCommand = () -> {
            // Do not allow access to hidden fields in production mode
            if (!VaadinService.getCurrent().getDeploymentConfiguration().isProductionMode()) {
                complexitySlider.setVisible(advancedModeEnabled);
                userIdField.setVisible(advancedModeEnabled);
                passwordLayout.setVisible(advancedModeEnabled);

                advancedModeEnabled = !advancedModeEnabled;

                // Fields are now hidden, go to next screen
                if (advancedModeEnabled) {
                    properties.getWizard().showScreen(ChooseAdminUserScreen.this.getNextStep());
                }
            }
        };

        // The shortcut is registered on the whole UI, so it fires wherever focus is; getNextStep
        // and isTitleVisible remove it.
        shortcutRegistration = UI.getCurrent().addShortcutListener(shortCutCommand, Key.KEY_S, KeyModifier.CONTROL);
    }

    /**
     * Maps the slider value to a label, a minimum length and four requirement flags, e.g. 2 gives
     * "Good", length 12 and flags (false, true, true, true). The requirement labels are removed
     * first and fetched again after the change.
     */
    private void updateComplexity(double complexityValue) {
        passwordLayout.remove(requirementLabels);
        if (complexityValue == 0) {
            complexityValueLabel.setText("Weak");
            properties.setPasswordLength(4);
            passwordRequirements.setPasswordRequirements(false, false, false, false, properties.getPasswordLength());
        } else if (complexityValue == 1) {
            complexityValueLabel.setText("Fair");
            properties.setPasswordLength(8);
            passwordRequirements.setPasswordRequirements(false, false, true, false, properties.getPasswordLength());
        } else if (complexityValue == 2) {
            complexityValueLabel.setText("Good");
            properties.setPasswordLength(12);
            passwordRequirements.setPasswordRequirements(false, true, true, true, properties.getPasswordLength());
        } else {
            complexityValueLabel.setText("Excellent");
            properties.setPasswordLength(15);
            passwordRequirements.setPasswordRequirements(true, true, true, true, properties.getPasswordLength());
        }

        requirementLabels = passwordRequirements.getPasswordRequirementLabels();
        passwordLayout.add(requirementLabels);

        // Scores the current password again so the progress bar reflects the new requirements;
        // this is skipped until the user has typed.
        if (this.currentPassword != null) {
            passwordRequirements.updateProgress(this.currentPassword);
        }
    }

    @Override
    public void configureButtons(Button nextButton, Button lastButton, Button finishButton) {
        super.configureButtons(nextButton, lastButton, finishButton);
        // Puts the cursor in the password field whenever the wizard sets up its buttons for this
        // screen.
        passwordField.focus();
    }

    /**
     * @return the admin user built from the entered values, or null if the
     *         password is missing, does not match or is not complex enough
     */
    protected ConsoleUser createAdminUser() {
        boolean passwordValid = false;

        // The label text written by updateComplexity selects the rules below, so those label
        // strings and these comparisons must match exactly.
        String complexity = complexityValueLabel.getText();

        ConsoleUser user = new ConsoleUser();

        try {

            user.setRole("ADMIN");
            user.setUserId(userIdField.getValue());

            String password = passwordField.getValue();
            String confirmPassword = confirmPasswordField.getValue();

            if (password != null) {
                if (confirmPassword != null && password.equals(confirmPassword)) {

                    user.generateSalt();
                    user.setPassword(password);

                    // These defaults apply to "Excellent" and any unmatched label: all four flags
                    // true and 5 previous passwords.
                    boolean containsSymbol = true;
                    boolean containsNumber = true;
                    boolean containsMixedCase = true;
                    boolean containsCommonWord = true;
                    // The length comes from the setup state set by updateComplexity; if the slider
                    // was never moved, it is whatever value the setup state already held.
                    int passwordLength = properties.getPasswordLength();
                    int prevPasswords = 5;

                    if (complexity.equalsIgnoreCase("Weak")) {
                        containsSymbol = false;
                        containsNumber = false;
                        containsMixedCase = false;
                        containsCommonWord = false;
                        prevPasswords = 0;
                    } else if (complexity.equalsIgnoreCase("Fair")) {
                        containsSymbol = false;
                        containsNumber = true;
                        containsMixedCase = true;
                        containsCommonWord = false;
                        prevPasswords = 1;
                    } else if (complexity.equalsIgnoreCase("Good")) {
                        containsSymbol = true;
                        containsNumber = true;
                        containsMixedCase = true;
                        containsCommonWord = false;
                        prevPasswords = 3;
                    }

                    // Check password for complexity
                    ConsoleUserServiceHelper service = new ConsoleUserServiceHelper();
                    // The five rule values go to the validator, but prevPasswords does not; it is
                    // only stored in the setup state below.
                    ValidationResult result = service.validatePasswordComplexity(user, containsSymbol, containsNumber, containsMixedCase,
                            containsCommonWord, passwordLength);

                    if (!result.getStatus().equals(ValidationResult.ValidationStatus.VALID)) {
                        CommonUiUtils.notify(result.getMessage(), opened -> getNodeSetupWizard().setShortcutsEnabled(!(opened)));
                        return null;
                    } else {
                        passwordValid = true;
                    }

                    // The rules are written to the setup state only after validation passes.
                    properties.setPasswordSymbol(containsSymbol);
                    properties.setPasswordAlphanum(containsNumber);
                    properties.setPasswordMixedCase(containsMixedCase);
                    properties.setPasswordContainsCommonWords(containsCommonWord);
                    properties.setPasswordLength(passwordLength);
                    properties.setPrevPasswords(prevPasswords);
                } else {
                    CommonUiUtils.notify("Passwords do not match.", opened -> getNodeSetupWizard().setShortcutsEnabled(!(opened)));
                    return null;
                }
            }
            // This is also reached when the password is null. The user is then stored without a
            // password, but passwordValid stays false, so null is returned.
            user.setFirstName(getMessage("Administrator"));
            user.setLastName(getMessage("Administrator"));

            properties.setAdminUser(user);
        } catch (Exception ex) {
            // The exception is logged and not rethrown; the return value then depends on whether
            // passwordValid had already been set.
            log.error(ex.getMessage(), ex);
        }

        if (passwordValid) {
            return user;
        } else {
            return null;
        }
    }

    @Override
    public boolean isValid() {
        return true;
    }

    @Override
    public boolean isSkippable() {
        return true;
    }

    @Override
    public boolean isEnabled() {
        return false;
    }

    @Override
    public boolean isTitleVisible() {
        // Asking for title visibility also removes the Ctrl+S shortcut, so after the first call
        // the shortcut no longer fires.
        if (this.shortcutRegistration != null) {
            this.shortcutRegistration.remove();
        }
        return true;
    }

    @Override
    public WizardScreen getNextStep() {
        if (advancedModeEnabled) {
            // Advanced mode skips validation entirely and leaves no admin user in the setup state.
            properties.setAdminUser((ConsoleUser) null);
        } else {
            if (createAdminUser() == null) {
                // createAdminUser has already shown a notification explaining why it failed.
                return null;
            }
        }

        // The shortcut is removed only when a next screen is returned, so a failed validation
        // leaves it active.
        if (this.shortcutRegistration != null) {
            this.shortcutRegistration.remove();
        }

        return new InstallNodeScreen(controller, properties);
    }

}
