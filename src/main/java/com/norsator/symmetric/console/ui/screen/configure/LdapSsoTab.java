/*
 * Edits the console's LDAP login settings in a form, saves them as parameters, and lets the user
 * try a login against the values currently typed in. refreshParameters loads each field from the
 * stored properties, applying defaults and decrypting the admin password marked with the enc:
 * prefix, and the save handler writes the same keys back, encrypting the password again. Enter
 * triggers save, but toggleSaveShortcut drops that shortcut while the role group map dialog or the
 * test dialog is open and restores it when they close. Save and Test are enabled only for users
 * with write privilege on the SSO screen.
 */
package com.norsator.symmetric.console.ui.screen.configure;

import com.norsator.symmetric.console.authentication.ConsoleAuthenticationConnectionException;
import com.norsator.symmetric.console.authentication.ConsoleAuthenticationCredentialException;
import com.norsator.symmetric.console.service.impl.UserAuthenticationLDAP;
import com.norsator.symmetric.console.ui.common.IUIController;
import com.norsator.symmetric.console.ui.common.UIDialog;
import com.norsator.symmetric.console.ui.common.UiUtils;
import com.vaadin.flow.component.Key;
import com.vaadin.flow.component.ShortcutRegistration;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.checkbox.Checkbox;
import com.vaadin.flow.component.formlayout.FormLayout;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.textfield.PasswordField;
import com.vaadin.flow.component.textfield.TextField;

import java.util.HashMap;
import java.util.Map;

import org.norsator.properties.TypedProperties;
import org.norsator.vaadin.ui.common.CommonUiUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LdapSsoTab extends AbstractSsoTab {

    private static final long serialVersionUID = 1L;
    
    private final Logger log = LoggerFactory.getLogger(getClass());
    
    private HorizontalLayout buttonLayout;

    private Button saveButton;
    
    private ShortcutRegistration saveRegistration;

    private Button cancelButton;

    private Button testButton; 
    
    /**
     * The default principal is a template with three placeholders; it is used only when no
     * principal is stored.
     */
    private static final String SECURITY_PRINCIPAL_DEFAULT = "${searchAttribute}=${username},${baseDN}";

    private TextField baseDNField = new TextField();
    private TextField hostField = new TextField();
    private TextField searchAttributeField = new TextField();
    private TextField securityPrincipalField = new TextField();
    private TextField adminDNField = new TextField();
    private PasswordField adminPasswordField = new PasswordField();
    private Checkbox useMemberOfCheckbox = new Checkbox("Use memberOf");
    private TextField memberAttributeField = new TextField();
    /**
     * Holds the last user id tried in the test dialog so the next test dialog can prefill it.
     */
    private String testUserId;
    
    public LdapSsoTab(IUIController controller) {
        super(controller);
        FormLayout form = new FormLayout();
        form.setWidthFull();
        // The form shows one column below 624px, two up to 948px and three beyond, with labels
        // always above the fields.
        form.setResponsiveSteps(
                new FormLayout.ResponsiveStep("0", 1, FormLayout.ResponsiveStep.LabelsPosition.TOP),
                new FormLayout.ResponsiveStep("624px", 2, FormLayout.ResponsiveStep.LabelsPosition.TOP),
                new FormLayout.ResponsiveStep("948px", 3, FormLayout.ResponsiveStep.LabelsPosition.TOP));
        
        hostField.setWidthFull();
        form.addFormItem(hostField, controller.getMessage("LDAP URL"));
        baseDNField.setWidthFull();
        form.addFormItem(baseDNField, controller.getMessage("Base DN"));
        searchAttributeField.setWidthFull();
        form.addFormItem(searchAttributeField, controller.getMessage("Search Attribute"));
        securityPrincipalField.setWidthFull();
        form.addFormItem(securityPrincipalField, controller.getMessage("Security Principal"));
        roleGroupMapField.setWidthFull();
        roleGroupMapField.addFocusListener(event -> {
            // The flag is set before the dialog opens, so further focus events on the field open
            // no second dialog while it stays set.
            if (! showingRoleGroupMapDialog) {
                showingRoleGroupMapDialog = true;
                roleGroupMapDialog = new RoleGroupMapDialog(
                        controller.getMessage("The role group map allows LDAP users to log in without having a corresponding console user if they are a member of one of the specified groups. "
                                + "Each LDAP group is mapped to a console role ID. If a user is a member of multiple groups, the group that is specified first will take priority. "
                                + "The map does not account for group inheritance, meaning that each individual group must be specified. The entire DN must be specified for each group."),
                        controller.getMessage("LDAP Group DN"),
                        roleGroupMapField,
                        opened -> toggleSaveShortcut(opened));
                roleGroupMapDialog.open();
            }
        });
        form.addFormItem(roleGroupMapField, controller.getMessage("Role Group Map"));
        adminDNField.setWidthFull();
        form.addFormItem(adminDNField, controller.getMessage("Admin DN"));
        adminPasswordField.setWidthFull();
        form.addFormItem(adminPasswordField, controller.getMessage("Admin Password"));
        form.addFormItem(useMemberOfCheckbox, (String) null);
        memberAttributeField.setWidthFull();
        form.addFormItem(memberAttributeField, controller.getMessage("Member Attribute"));

        add(form);

        buttonLayout = new HorizontalLayout();
        buttonLayout.setSpacing(true);

        saveButton = UiUtils.createPrimaryButton(controller.getMessage("Save"), false);
        // The registration is kept so toggleSaveShortcut can remove the Enter shortcut and add it
        // back later.
        saveRegistration = saveButton.addClickShortcut(Key.ENTER);
        saveButton.addClickListener(event -> {
            // Saving goes ahead only when base DN, host and search attribute are all non-null;
            // otherwise a failure notice is shown and nothing is written.
            if (baseDNField.getValue()!= null && hostField.getValue() != null && searchAttributeField.getValue() != null) {
                Map<String,Object> parameterMap = new HashMap<>();
                parameterMap.put("console.auth.ldap.baseDN", baseDNField.getValue());
                parameterMap.put("console.auth.ldap.host", hostField.getValue());
                parameterMap.put("console.auth.ldap.searchAttribute", searchAttributeField.getValue());
                parameterMap.put("console.auth.ldap.securityPrincipal", securityPrincipalField.getValue());
                parameterMap.put("console.auth.ldap.role.group.map", roleGroupMapField.getValue());
                parameterMap.put("console.auth.ldap.adminDN", adminDNField.getValue());
                // Encrypt admin password
                String adminPassword = adminPasswordField.getValue();
                // The stored password carries the enc: prefix so refreshParameters can tell
                // encrypted values apart and decrypt them on load.
                adminPassword = "enc:" + controller.getSymmetricEngine().getSecurityService().encrypt(adminPassword);
                parameterMap.put("console.auth.ldap.admin.password", adminPassword);
                parameterMap.put("console.auth.ldap.use.memberOf", useMemberOfCheckbox.getValue());
                parameterMap.put("console.auth.ldap.memberAttribute", memberAttributeField.getValue());
                // The host value is passed along with the parameter map and the action description
                // when the parameters are saved.
                saveParameters(parameterMap, "Save LDAP Configuration", hostField.getValue());
                CommonUiUtils.notify("Successfully saved LDAP configuration");
                // After saving, the tab is refreshed, so the fields show the values as they were
                // stored.
                refresh();
            } else {
                CommonUiUtils.notify("Failed to save LDAP configuration");
            }
        });

        cancelButton = new Button(controller.getMessage("Cancel"));
        cancelButton.addClickListener(event -> {
            // Cancel writes nothing; it only runs refresh.
            refresh();
        });

        testButton = new Button(controller.getMessage("Test"));
        testButton.addClickListener(event -> {
            // A new test dialog is built on each click; it reads the tab's current field values,
            // so unsaved edits can be tried before saving.
            LdapTestDialog ldapTestDialog = new LdapTestDialog();
            ldapTestDialog.open();
        });
        
        // Without write privilege both buttons are disabled and the reason is put in the title
        // attribute, which the browser shows as a tooltip.
        if (controller.getConsoleUser().hasPrivilegeWrite("SSO Screen")) {
            saveButton.setEnabled(true);
            testButton.setEnabled(true);
        } else {
            saveButton.setEnabled(false);
            saveButton.getElement().setAttribute("title",
                    String.format("Your role '%s' does not have the privileges needed for this action.", controller.getConsoleUser().getRole()));
            testButton.setEnabled(false);
            testButton.getElement().setAttribute("title",
                    String.format("Your role '%s' does not have the privileges needed for this action.", controller.getConsoleUser().getRole()));
        }
        
        buttonLayout.add(testButton, cancelButton, saveButton);
        // The expanding span fills the rest of the row, keeping the buttons together at the left.
        buttonLayout.addAndExpand(new Span());
        
        add(buttonLayout);

        refresh();
        
        // This trailing span takes up the spare vertical space, keeping the form and buttons at
        // the top.
        addAndExpand(new Span());
    }
    
    protected void toggleSaveShortcut(boolean opened) {
        // The null checks make each call idempotent, so the shortcut is never registered twice or
        // removed twice when dialogs open and close in any order.
        if (opened && saveRegistration != null) {
            saveRegistration.remove();
            saveRegistration = null;
        } else if (! opened && saveRegistration == null) {
            saveRegistration = saveButton.addClickShortcut(Key.ENTER);
        }
    }

    @Override
    protected void refreshParameters() {
        TypedProperties allProperties = getTypedProperties();
        baseDNField.setValue(allProperties.get("console.auth.ldap.baseDN", ""));
        hostField.setValue(allProperties.get("console.auth.ldap.host", ""));
        searchAttributeField.setValue(allProperties.get("console.auth.ldap.searchAttribute", ""));
        // Missing keys fall back to defaults: empty text for most fields, the principal template,
        // and member for the member attribute.
        securityPrincipalField.setValue(allProperties.get("console.auth.ldap.securityPrincipal", SECURITY_PRINCIPAL_DEFAULT));
        roleGroupMapField.setValue(allProperties.get("console.auth.ldap.role.group.map", ""));
        adminDNField.setValue(allProperties.get("console.auth.ldap.adminDN", ""));
        String adminPassword = allProperties.get("console.auth.ldap.admin.password", "");
        // Decrypt
        if (adminPassword.startsWith("enc:")) {
            adminPassword = controller.getSymmetricEngine().getSecurityService().decrypt(adminPassword.substring("enc:".length()));
        } 
        adminPasswordField.setValue(adminPassword);
        // Boolean.valueOf gives true only for the text true, in any case, so any other stored
        // value leaves the box unchecked.
        useMemberOfCheckbox.setValue(Boolean.valueOf(allProperties.get("console.auth.ldap.use.memberOf")));
        memberAttributeField.setValue(allProperties.get("console.auth.ldap.memberAttribute", "member"));
    }

    /**
     * An inner class, so it can read the tab's current field values and testUserId and call
     * toggleSaveShortcut.
     */
    class LdapTestDialog extends UIDialog {

        private static final long serialVersionUID = 1L;
        
        UserAuthenticationLDAP ldapAuthenticate;
        TextField sampleUser;
        PasswordField samplePassword;
        
        public LdapTestDialog() {
            super(LdapSsoTab.this.controller, "LDAP Test");
            
            // The save shortcut is removed while this dialog is open and restored when it closes,
            // so Enter does not save the tab from inside the test.
            addOpenedChangeListener(event -> {
                toggleSaveShortcut(event.isOpened()); 
            });
            this.setWidth("350px");        
            applyButton.setVisible(false);
            cancelButton.setVisible(true);
            cancelButton.setText("Done");
            // One authenticator is created per dialog and reused for each Test click within it.
            ldapAuthenticate = new UserAuthenticationLDAP();
            Button testButton = UiUtils.createPrimaryButton("Test", event -> {
                testAuthentication();
            });
            getFooter().add(testButton);
        }

        @Override
        protected void addComponentsToLayout(VerticalLayout fieldLayout) {
            sampleUser = new TextField("User Id");
            fieldLayout.add(sampleUser);
            samplePassword = new PasswordField("Password");

            fieldLayout.add(samplePassword);
            // After an earlier test the user id is prefilled and focus goes to the password, so a
            // retry needs only the password.
            if (testUserId != null) {
                sampleUser.setValue(testUserId);
                samplePassword.focus();
            } else {
                sampleUser.focus();
            }
        }
        
        private void testAuthentication() {
            try {
                // The user id is recorded before the attempt, so it is remembered even if
                // authentication throws.
                testUserId = sampleUser.getValue();
                // The test passes host, base DN, search attribute and principal straight from the
                // form fields, not from the saved parameters.
                if (ldapAuthenticate.authenticate(sampleUser.getValue(), samplePassword.getValue(), 
                       hostField.getValue(), baseDNField.getValue(), searchAttributeField.getValue(), securityPrincipalField.getValue(), LdapSsoTab.this.controller.getSymmetricEngine())) {
                    CommonUiUtils.notify("User authentication succeeded");
                }
            } catch (Throwable t) {
                log.warn("Failed LDAP test authentication", t);
                if (t instanceof ConsoleAuthenticationConnectionException) {
                    CommonUiUtils.notify(
                            "Unable to connect to network resource.");
                } else if (t instanceof ConsoleAuthenticationCredentialException) {
                    CommonUiUtils.notify(
                            "Invalid user id or password");                    
                } else {
                    CommonUiUtils.notify("General Error: " + t.getMessage());
                }
            }
        }
        
    }
}
