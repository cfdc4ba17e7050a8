/*
 * Console screen that edits the LDAP login settings (URL, base DN, search attribute, security
 * principal) for one chosen parameter target and lets the user test them. The target select
 * decides where values are read from and saved to: this node's own external id and group, every
 * node ("ALL"/"ALL"), or one node group, with groups listed only when the engine is a registration
 * server. reload() rebuilds the target list when needed and then fills the fields from the
 * selected target's properties; it runs at construction and after a successful save. The inner
 * test dialog authenticates with the values currently in the fields, saved or not, and takes the
 * save button's Enter shortcut away while it is open.
 */
package com.norsator.symmetric.console.impl;

import com.norsator.symmetric.console.authentication.ConsoleAuthenticationConnectionException;
import com.norsator.symmetric.console.authentication.ConsoleAuthenticationCredentialException;
import com.norsator.symmetric.console.model.ConsoleEvent;
import com.norsator.symmetric.console.service.impl.UserAuthenticationLDAP;
import com.norsator.symmetric.console.ui.common.AbstractDialog;
import com.norsator.symmetric.console.ui.common.AbstractScreen;
import com.norsator.symmetric.console.ui.common.ConsoleController;
import com.norsator.symmetric.console.ui.common.Refreshable2;
import com.norsator.symmetric.console.ui.common.ScreenPanel;
import com.norsator.symmetric.console.ui.common.UiUtils;
import com.vaadin.flow.component.AbstractField;
import com.vaadin.flow.component.Key;
import com.vaadin.flow.component.ShortcutRegistration;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.select.Select;
import com.vaadin.flow.component.textfield.PasswordField;
import com.vaadin.flow.component.textfield.TextField;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.norsator.properties.TypedProperties;
import org.norsator.symmetric.model.NodeGroup;
import org.norsator.symmetric.service.IConfigurationService;
import org.norsator.symmetric.service.INodeService;
import org.norsator.symmetric.service.IParameterService;
import org.norsator.vaadin.ui.common.CommonUiUtils;

public class LdapConfigurationEditPanel extends AbstractScreen implements
        ScreenPanel, Refreshable2 {

    private static final long serialVersionUID = 1L;
    /**
     * Shown in the principal field when the selected target has no securityPrincipal key, so
     * saving without editing stores this template as the value.
     */
    static final String DEFAULT_SECURITY_PRINCIPAL = "${searchAttribute}=${username},${baseDN}";

    private final HorizontalLayout buttonLayout;
    private final Button saveButton;
    /**
     * Enter shortcut for Save; the test dialog sets it to null while open and registers a new one
     * on close, so Enter typed in the dialog does not save the form behind it.
     */
    private ShortcutRegistration saveShortcut;
    private final Button cancelButton;
    private final Button testButton;
    private final Select<String> targetSelect;

    /**
     * selectedTarget holds the label chosen in the select, and saving and loading compare it by
     * string with externalIdTarget ("<externalId> only") and allTarget (localized "All"), so a
     * node group id equal to either label would be treated as that special target.
     */
    private String selectedTarget;
    private String externalIdTarget;
    private String allTarget;
    private Span baseDnLabel;
    private TextField baseDnField;
    private Span urlLabel;
    private TextField urlField;
    private Span searchAttributeLabel;
    private TextField searchAttributeField;
    private Span securityPrincipalLabel;
    private TextField securityPrincipalField;
    private IParameterService parameterService;
    /**
     * User id last tried in the test dialog; kept on the panel so the next dialog opened prefills
     * it and focuses the password.
     */
    private String lastUserId;

    public LdapConfigurationEditPanel(ConsoleController controller) {
        super(controller, null, "Users can be authenticated against an LDAP directory.");

        parameterService = controller.getSymmetricEngine().getParameterService();
        allTarget = controller.getMessage("All");

        targetSelect = new Select<>(controller.getMessage("Target Nodes"));
        targetSelect.setWidth("16em");
        targetSelect.setHeight("2.15em");
        targetSelect.setEmptySelectionAllowed(false);
        content.add(targetSelect);

        // refreshTargets also fires this through setValue, and the nested reload() does not
        // rebuild again because selectedTarget is set and the external id label is unchanged,
        // which stops the recursion.
        targetSelect.addValueChangeListener(event -> {
            final String selected = (String) ((AbstractField.ComponentValueChangeEvent) event).getValue();
            if (StringUtils.isNotBlank(selected)) {
                selectedTarget = selected;
                reload();
            }
        });

        content.add(targetSelect);

        urlLabel = new Span("LDAP URL (e.g. ldap://hostname:389/):");
        urlField = new TextField();
        urlField.setClassName("input-long");
        content.add(urlLabel);
        content.add(urlField);

        baseDnLabel = new Span("Base DN (e.g. dc=example,dc=com):");
        baseDnField = new TextField();
        baseDnField.setClassName("input-long");
        content.add(baseDnLabel);
        content.add(baseDnField);

        searchAttributeLabel = new Span("Search Attribute (e.g. uid): ");
        searchAttributeField = new TextField();
        searchAttributeField.setClassName("input-long");
        content.add(searchAttributeLabel);
        content.add(searchAttributeField);

        securityPrincipalLabel = new Span("Security Principal (default: ${searchAttribute}=${username},${baseDN} or just ${username} may work for Active Directory.): ");
        securityPrincipalField = new TextField();
        securityPrincipalField.setClassName("input-long");
        content.add(securityPrincipalLabel);
        content.add(securityPrincipalField);

        buttonLayout = new HorizontalLayout();
        buttonLayout.setSpacing(true);

        saveButton = UiUtils.createPrimaryButton(controller.getMessage("Save"), false);
        saveShortcut = saveButton.addClickShortcut(Key.ENTER);
        saveButton.addClickListener(event -> {
            // Only null values block the save; the security principal is not checked and empty
            // text is saved as an empty value.
            if (baseDnField.getValue() != null &&
                urlField.getValue() != null &&
                searchAttributeField.getValue() != null) {

                // Each key is written to the selected target through saveTargetParameter and
                // attributed to the logged-in user.
                saveTargetParameter("console.auth.ldap.baseDN", baseDnField.getValue(),
                        controller.getConsoleUser().getUserId());
                saveTargetParameter("console.auth.ldap.host", urlField.getValue(),
                        controller.getConsoleUser().getUserId());
                saveTargetParameter("console.auth.ldap.searchAttribute",
                        searchAttributeField.getValue(), controller.getConsoleUser().getUserId());
                saveTargetParameter("console.auth.ldap.securityPrincipal",
                        securityPrincipalField.getValue(), controller.getConsoleUser().getUserId());

                String nodeId = controller.getSymmetricEngine().getNodeId();
                // Audit event with this node as both source and target and the saved URL as its
                // detail.
                controller.getConsoleEventService().addEvent(new ConsoleEvent(controller.getConsoleUser().getUserId(),
                        "Save LDAP Configuration", nodeId, nodeId, null, urlField.getValue()));
                CommonUiUtils.notify("LDAP Configuration Saved Successfully.");
                // Re-reads the fields from the target so they show what is now stored.
                reload();
            } else {
                CommonUiUtils.notify("LDAP Configuration Save Failed.");
            }
        });

        cancelButton = new Button(controller.getMessage("Cancel"));
        cancelButton.addClickListener(event -> {
            reload();
        });

        testButton = new Button(controller.getMessage("Test"));
        testButton.addClickListener(event1 -> {
            new LdapTestDialog().open();
        });

        // Write privilege on "LDAP Screen" enables both Save and Test; without it both are
        // disabled with a tooltip naming the user's role.
        if (controller.getConsoleUser().hasPrivilegeWrite("LDAP Screen")) {
            saveButton.setEnabled(true);
            testButton.setEnabled(true);
        } else {
            saveButton.setEnabled(false);
            saveButton.getElement().setAttribute("title", String.format("Your role '%s' does not have the privileges needed for this action.",
                            controller.getConsoleUser().getRole()));
            testButton.setEnabled(false);
            testButton.getElement().setAttribute("title", String.format("Your role '%s' does not have the privileges needed for this action.",
                            controller.getConsoleUser().getRole()));
        }

        buttonLayout.add(testButton);
        buttonLayout.add(saveButton);

        // The expanding empty span takes the spare width so the buttons stay at the start of the
        // row.
        buttonLayout.addAndExpand(new Span());

        content.add(buttonLayout);

        // Must run after every field exists, because loadParameters writes into all four fields
        // and refreshTargets sets selectedTarget, which later saves need to be non-null.
        reload();

        content.addAndExpand(new Span());
    }

    /**
     * Replaces the button row with the given buttons, keeping the expanding spacer last so they
     * stay start-aligned.
     */
    protected void setButtons(Button... buttons) {
        buttonLayout.removeAll();
        for (int i = 0; i < buttons.length; i++) {
            buttonLayout.add(buttons[i]);
        }
        buttonLayout.addAndExpand(new Span());
    }

    @Override
    public String getTitleKey() {
        return "LDAP Configuration";
    }

    public void delete() {
        throw new RuntimeException("The LDAP configuration form cannot be deleted.");
    }

    public void clear() {
        throw new RuntimeException("The LDAP configuration form cannot be cleared.");
    }

    private void reload() {
        refreshTargets();
        loadParameters();
    }

    /**
     * External-id target saves under this node's external id and node group id; "All" saves under
     * ALL/ALL; any other label is a node group id, so choosing group "corp" saves as ("ALL",
     * "corp", key, value, userId).
     */
    private void saveTargetParameter(String key, String value, String userId) {
        if (selectedTarget.equals(externalIdTarget)) {
            parameterService.saveParameter(parameterService.getExternalId(), parameterService.getNodeGroupId(), key, value, userId);
        } else if (selectedTarget.equals(allTarget)) {
            parameterService.saveParameter("ALL", "ALL", key, value, userId);
        } else {
            parameterService.saveParameter("ALL", selectedTarget, key, value, userId);
        }
    }

    private void refreshTargets() {

        // The label is the external id plus " only", so external id "000" gives "000 only";
        // comparing it with the stored label detects a changed id.
        String externalIdOnly = controller.getSymmetricEngine().getParameterService()
                .getExternalId()
                + " only";
        // Rebuild the target list only on first load or when the external id has changed
        if (selectedTarget == null || !externalIdOnly.equals(externalIdTarget)) {
            externalIdTarget = controller.getSymmetricEngine().getParameterService()
                    .getExternalId()
                    + " only";
            // A rebuild always resets the selection to this node's own label, dropping any group
            // chosen before.
            selectedTarget = externalIdTarget;
            List<String> targets = new ArrayList<>();
            targets.add(externalIdTarget);
            targets.add(allTarget);
            INodeService nodeService = controller.getSymmetricEngine().getNodeService();
            // Node groups are appended after the two fixed entries, in the order getNodeGroups
            // returns them.
            if (nodeService.isRegistrationServer()) {
                IConfigurationService configurationService = controller.getSymmetricEngine()
                        .getConfigurationService();
                List<NodeGroup> groups = configurationService.getNodeGroups();
                for (NodeGroup group : groups) {
                    targets.add(group.getNodeGroupId());
                }
            }

            targetSelect.setItems(targets);
            // Fires the value change listener, which calls reload() again while this rebuild is
            // still running.
            targetSelect.setValue(externalIdTarget);
        }
    }

    /**
     * The selected target's properties decide whether a key is set. The value shown comes from
     * those same properties. A missing key shows an empty field, except the
     * principal, which falls back to the default template.
     */
    private void loadParameters() {

        TypedProperties allProperties = getSelectedProperties();

        // get() tests whether the key is present; the second null check also turns a null from
        // getProperty into an empty field.
        String baseDN = allProperties.get("console.auth.ldap.baseDN") == null ? "" :
                allProperties.getProperty("console.auth.ldap.baseDN");
        baseDnField.setValue(baseDN == null ? "" : baseDN);

        String host = allProperties.get("console.auth.ldap.host") == null ? "" :
                allProperties.getProperty("console.auth.ldap.host");
        urlField.setValue(host == null ? "" : host);

        String searchAttribute = allProperties.get("console.auth.ldap.searchAttribute") == null ? "" :
                allProperties.getProperty("console.auth.ldap.searchAttribute");
        searchAttributeField.setValue(searchAttribute == null ? "" : searchAttribute);

        String securityPrincipal = allProperties.get("console.auth.ldap.securityPrincipal") == null ?
                DEFAULT_SECURITY_PRINCIPAL : allProperties.getProperty("console.auth.ldap.securityPrincipal");
        securityPrincipalField.setValue(securityPrincipal == null ? "" : securityPrincipal);

    }

    /**
     * Same three-way mapping as saveTargetParameter, except the node's own target reads
     * getAllParameters() rather than the database rows stored for its external id and group.
     */
    private TypedProperties getSelectedProperties() {
        TypedProperties allProperties = null;
        if (selectedTarget.equals(externalIdTarget)) {
            allProperties = parameterService.getAllParameters();
        } else if (selectedTarget.equals(allTarget)) {
            allProperties = parameterService.getDatabaseParameters("ALL", "ALL");
        } else {
            allProperties = parameterService.getDatabaseParameters("ALL", selectedTarget);
        }

        return allProperties;
    }

    public String getSelectedTarget() {
        return selectedTarget;
    }

    public String getExternalIdTarget() {
        return externalIdTarget;
    }

    public String getAllTarget() {
        return allTarget;
    }

    @Override
    public void onRefresh(Object... params) {
    }

    @Override
    public boolean onExit(Runnable exitClosure) {
        return true;
    }

    @Override
    public String getDocAnchor() {
        return "/doc/html/user-guide.html#_ldap";
    }

    /**
     * Test dialog that checks a user id and password against the LDAP settings currently typed
     * into the panel's fields.
     */
    class LdapTestDialog extends AbstractDialog {
        private static final long serialVersionUID = 1L;
        UserAuthenticationLDAP ldapAuthenticator;
        TextField userIdField;
        PasswordField passwordField;

        public LdapTestDialog() {
            super(LdapConfigurationEditPanel.this.controller, "LDAP Test");

            // Opening removes the panel's Enter-to-save shortcut; closing registers it again only
            // if it was removed, so repeated events cannot add two shortcuts.
            addOpenedChangeListener(event -> {
                if (event.isOpened() && saveShortcut != null) {
                    saveShortcut.remove();
                    saveShortcut = null;
                } else if (! event.isOpened()) {
                    if (saveShortcut == null) {
                        saveShortcut = saveButton.addClickShortcut(Key.ENTER);
                    }
                }
            });

            setWidth("350px");

            // The dialog has nothing to apply; it only runs tests and closes with "Done".
            applyButton.setVisible(false);

            cancelButton.setVisible(true);
            cancelButton.setText("Done");
            
            // One authenticator per dialog, reused for every Test click while the dialog is open.
            ldapAuthenticator = new UserAuthenticationLDAP();
            
            // Local button shadows the panel's testButton field and runs the check against the
            // current field values.
            Button testButton = UiUtils.createPrimaryButton("Test", event -> {
                testAuthentication();
            });
            buttonLayout.add(testButton);
        }

        @Override
        protected void addComponentsToLayout(VerticalLayout fieldLayout) {

            userIdField = new TextField("User Id");
            fieldLayout.add(userIdField);

            passwordField = new PasswordField("Password");
            fieldLayout.add(passwordField);

            // A user id kept from an earlier test is prefilled so only the password needs typing.
            if (lastUserId != null) {
                userIdField.setValue(lastUserId);
                passwordField.focus();
            } else {
                userIdField.focus();
            }
        }

        private void testAuthentication() {
            try {   
                // Stored before authenticating so the id is remembered even when the attempt
                // throws.
                lastUserId = userIdField.getValue();
                // When authenticate returns false without throwing, no message is shown.
                if(ldapAuthenticator.authenticate(userIdField.getValue(), passwordField.getValue(), 
                        urlField.getValue(), baseDnField.getValue(), searchAttributeField.getValue(), securityPrincipalField.getValue(),
                        LdapConfigurationEditPanel.this.controller.getSymmetricEngine())){
                    CommonUiUtils.notify("User authentication succeeded");
                }
        
            } catch (Throwable t) {
                // Every Throwable is logged and mapped to a message by type: connection failure,
                // bad credentials, or the exception's own text.
                LdapConfigurationEditPanel.this.log.warn("Failed LDAP test authentication", t);
                if (t instanceof ConsoleAuthenticationConnectionException) {
                    CommonUiUtils.notify("Unable to connect to network resource.");
                } else if (t instanceof ConsoleAuthenticationCredentialException) {
                    CommonUiUtils.notify("Invalid user id or password");
                } else {
                    CommonUiUtils.notify("General Error: " + t.getMessage());
                }
            }
        }
    }
}
