/*
 * Edits the SMTP settings that are stored as database parameters, either for every node group
 * ("ALL") or for one chosen node group. init builds the form once, and onRefresh loads the stored
 * values for the selected target and then syncs the target list with the node groups. Changing the
 * target reloads every field, and Save writes each field back through the parameter service under
 * that target, encrypting the password when its metadata says so. Both test buttons build
 * properties from the current, unsaved field values and pass them to the mail service. The Save
 * button's Enter shortcut is shared state that the test-email dialog removes while it is open and
 * restores when it closes.
 */
package com.norsator.symmetric.console.ui.screen.configure;

import com.norsator.symmetric.console.common.ConsoleConstants;
import com.norsator.symmetric.console.model.ConsoleEvent;
import com.norsator.symmetric.console.ui.common.ITitled;
import com.norsator.symmetric.console.ui.common.IUIController;
import com.norsator.symmetric.console.ui.common.IView;
import com.norsator.symmetric.console.ui.common.UISplitVerticalLayout;
import com.norsator.symmetric.console.ui.common.UiUtils;
import com.vaadin.flow.component.Key;
import com.vaadin.flow.component.ShortcutRegistration;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.checkbox.Checkbox;
import com.vaadin.flow.component.dialog.Dialog;
import com.vaadin.flow.component.formlayout.FormLayout;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.select.Select;
import com.vaadin.flow.component.textfield.PasswordField;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.data.provider.Query;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.norsator.properties.DefaultParameterParser;
import org.norsator.properties.TypedProperties;
import org.norsator.symmetric.common.ParameterConstants;
import org.norsator.symmetric.model.NodeGroup;
import org.norsator.symmetric.service.IConfigurationService;
import org.norsator.symmetric.service.INodeService;
import org.norsator.symmetric.service.IParameterService;
import org.norsator.vaadin.ui.common.CommonUiUtils;

/**
 * Screen for the mail server settings, combining a form of SMTP fields with Test, Send Test Email
 * and Save buttons.
 */
public class MailServerEditPanel extends UISplitVerticalLayout implements ITitled, IView {

    private static final long serialVersionUID = 1L;

    protected static final String TRANSPORT_SMTP = "smtp";

    protected static final String TRANSPORT_SMTPS = "smtps";

    /**
     * Saved as smtp.socket.factory.class when SSL authentication is ticked; on load, any non-blank
     * value under that key ticks the box, whatever class it names.
     */
    protected static final String SSL_AUTH_FACTORY = "javax.net.ssl.SSLSocketFactory";

    protected IParameterService parameterService;

    protected Select<String> targets;
    protected TextField hostField;
    protected Select<String> transports;
    protected TextField portField;
    protected TextField fromField;
    protected Checkbox useTlsBox;
    protected Checkbox useAuthBox;
    protected Checkbox useSslAuthBox;
    protected Checkbox allowUntrustedCert;
    protected TextField userField;
    protected PasswordField passwordField;
    protected Button saveButton;
    /**
     * Handle for Save's Enter shortcut, kept so it can be removed; it is null while the test-email
     * dialog is open, and the dialog's listener relies on that to avoid registering it twice.
     */
    protected ShortcutRegistration saveRegistration;

    public MailServerEditPanel(IUIController controller) {
        super(controller, null, "The mail server is a SMTP server used to "
                + "send email notifications about batch errors and"
                + " resource usage.  Use the Configure->Monitors and Notifications screens to configure what email notifications to receive.");
    }

    @Override
    public void init() {
        // targets doubles as a built flag: the first call builds the components, and later calls
        // do nothing, so listeners and form rows are not added twice.
        if (targets == null) {
            // Cached here, so refreshParameters and saveParameters must not run before init.
            this.parameterService = controller.getSymmetricEngine().getParameterService();

            FormLayout form = new FormLayout();
            content.add(form);

            List<String> targetList = new ArrayList<String>();
            // "ALL" starts as the only target, and refreshTargets adds node group ids later; the
            // selected string is passed as the node group id to every parameter call.
            targetList.add("ALL");
            targets = new Select<String>();
            targets.setItems(targetList);
            targets.setLabel(controller.getMessage("Target Nodes"));
            // With empty selection disallowed and "ALL" preselected, the select holds a value from
            // the start for the parameter calls.
            targets.setEmptySelectionAllowed(false);
            targets.setWidth("16em");
            targets.setValue("ALL");
            // Each target change reloads every field from that target's stored parameters,
            // dropping any unsaved edits.
            targets.addValueChangeListener(event -> {
                refreshParameters();
            });
            form.add(targets);

            hostField = new TextField(controller.getMessage("Hostname"));
            hostField.setWidth("22em");
            form.add(hostField);

            List<String> transportList = new ArrayList<String>();
            transportList.add(TRANSPORT_SMTP);
            transportList.add(TRANSPORT_SMTPS);
            transports = new Select<String>();
            transports.setItems(transportList);
            transports.setLabel(controller.getMessage("Transport"));
            transports.setEmptySelectionAllowed(false);
            transports.setWidth("16em");
            transports.setValue(TRANSPORT_SMTP);
            form.add(transports);

            portField = new TextField(controller.getMessage("Port"));
            portField.setWidth("4em");
            form.add(portField);

            fromField = new TextField(controller.getMessage("From Address"));
            fromField.setWidth("22em");
            form.add(fromField);

            useTlsBox = new Checkbox(controller.getMessage("Use StartTLS"));
            form.add(useTlsBox);

            useAuthBox = new Checkbox(controller.getMessage("Use authentication"), false);
            // Also fires when refreshParameters sets the box from stored smtp.auth, so a stored
            // true enables the user and password fields.
            useAuthBox.addValueChangeListener(event -> {
                boolean enabled = event.getValue();
                userField.setEnabled(enabled);
                passwordField.setEnabled(enabled);
            });
            form.add(useAuthBox);

            useSslAuthBox = new Checkbox(controller.getMessage("Use SSL authentication"), false);
            form.add(useSslAuthBox);

            allowUntrustedCert = new Checkbox(controller.getMessage("Allow untrusted cert"), false);
            form.add(allowUntrustedCert);

            userField = new TextField(controller.getMessage("User"));
            userField.setWidth("12em");
            // Starts disabled to match the auth box, which starts unchecked.
            userField.setEnabled(false);
            form.add(userField);

            passwordField = new PasswordField(controller.getMessage("Password"));
            passwordField.setWidth("12em");
            passwordField.setEnabled(false);
            form.add(passwordField);

            Span spacer = new Span();
            content.add(spacer);
            // The expanded spacer takes the free height, pushing the button row to the bottom of
            // the content.
            content.expand(spacer);

            HorizontalLayout buttonLayout = new HorizontalLayout();
            buttonLayout.setSpacing(true);

            Button testButton = new Button(controller.getMessage("Test Connection"));
            testButton.addClickListener(event -> testMailServer());
            buttonLayout.add(testButton);

            Button testEmailButton = new Button(controller.getMessage("Send Test Email"));
            testEmailButton.addClickListener(event -> new SendTestEmailDialog().open());
            buttonLayout.add(testEmailButton);

            saveButton = UiUtils.createPrimaryButton(controller.getMessage("Save"), false);
            // Enter clicks Save; the registration is kept so the test-email dialog can lift it
            // while the user types an address.
            saveRegistration = saveButton.addClickShortcut(Key.ENTER);
            saveButton.addClickListener(event -> saveParameters());
            // Without write privilege, all three buttons are disabled and carry a tooltip naming
            // the user's role; the test buttons are gated too, since they contact a mail server
            // with the entered values.
            if (controller.getConsoleUser().hasPrivilegeWrite("Mail Server Screen")) {
                saveButton.setEnabled(true);
                testButton.setEnabled(true);
                testEmailButton.setEnabled(true);
            } else {
                saveButton.setEnabled(false);
                saveButton.getElement().setAttribute("title", String.format("Your role '%s' does not have the privileges needed for this action.",
                        controller.getConsoleUser().getRole()));
                testButton.setEnabled(false);
                testButton.getElement().setAttribute("title", String.format("Your role '%s' does not have the privileges needed for this action.",
                        controller.getConsoleUser().getRole()));
                testEmailButton.setEnabled(false);
                testEmailButton.getElement().setAttribute("title", String.format("Your role '%s' does not have the privileges needed for this action.",
                        controller.getConsoleUser().getRole()));
            }
            buttonLayout.add(saveButton);

            content.add(buttonLayout);
            content.getStyle().set("margin", "0");
        }
    }

    @Override
    public String getTitleKey() {
        return "Mail Server";
    }

    @Override
    public String getHelpSectionName() {
        return "_mail_server";
    }

    @Override
    public boolean onExit(Runnable exitClosure) {
        return true;
    }

    @Override
    public String getDocAnchor() {
        return "/doc/html/user-guide.html#_mail_server";
    }

    @Override
    public void onRefresh(Object... params) {
        refreshParameters();
        refreshTargets();
    }

    protected void refreshTargets() {
        Collection<String> nodeGroupIds = getNodeGroupIds();

        // Merges the select's current items with the node groups. For example, items [ALL, corp]
        // with groups [store] give [ALL, corp, store] after adding and [ALL, store] after removal;
        // the size stays 2, but store has no position yet, so the items are replaced.
        List<String> targetList = targets.getDataProvider().fetch(new Query<>()).collect(Collectors.toList());
        for (String nodeGroupId : nodeGroupIds) {
            if (!targetList.contains(nodeGroupId)) {
                targetList.add(nodeGroupId);
            }
        }
        // "ALL" is always kept; any other entry survives only if it is still a node group.
        targetList.removeIf(nodeGroupId -> !nodeGroupId.equals("ALL") &&
                !nodeGroupIds.contains(nodeGroupId));
        boolean isChanged = targetList.size() != targets.getDataProvider().size(new Query<>());
        // Items are replaced when the item count changes or the merged list holds an entry the
        // select doesn't have yet.
        for (String target: targetList) {
            if (targets.getItemPosition(target) == -1) {
                isChanged = true;
                break;
            }
        }
        if (isChanged) {
            targets.setItems(targetList);
            // If the replaced items leave the select without a value, "ALL" is selected again.
            if (targets.getValue() == null) {
                targets.setValue("ALL");
            }
        }
    }

    protected void refreshParameters() {
        String targetNodeGroupId = targets.getValue();
        // Keys missing for the target fall back to the defaults given in each get: blank text, the
        // smtp transport and false flags.
        TypedProperties prop = parameterService.getDatabaseParameters("ALL", targetNodeGroupId);
        hostField.setValue(prop.get("smtp.host", ""));
        transports.setValue(prop.get("smtp.transport", TRANSPORT_SMTP));
        portField.setValue(prop.get("smtp.port", ""));
        fromField.setValue(prop.get("smtp.from", ""));
        useTlsBox.setValue(prop.is("smtp.starttls", false));
        useAuthBox.setValue(prop.is("smtp.auth", false));
        // The box shows whether any socket factory class is stored, not whether it equals
        // SSL_AUTH_FACTORY.
        useSslAuthBox.setValue(StringUtils.isNotBlank(prop.get("smtp.socket.factory.class")));
        allowUntrustedCert.setValue(prop.is("smtp.allow.untrusted.cert", false));
        userField.setValue(prop.get("smtp.user", ""));
        DefaultParameterParser.ParameterMetaData passwordMetaData = ParameterConstants.getParameterMetaData().get(
            "smtp.password");
        String password = prop.get("smtp.password", "");
        // Decrypts only when the metadata marks the password as encrypted and the stored value has
        // the "enc:" prefix: "enc:XYZ" is decrypted from "XYZ", while an unprefixed value is shown
        // as stored.
        if (passwordMetaData != null && password != null && passwordMetaData.isEncryptedType() && password.startsWith("enc:")) {
            password = controller.getSymmetricEngine().getSecurityService().decrypt(
                    password.substring("enc:".length()));
        }
        passwordField.setValue(password);
    }

    /**
     * Saves each key with its own call, in form order, under the selected target, recording the
     * current user; values come straight from the fields without validation.
     */
    protected void saveParameters() {

        String userId = controller.getConsoleUser().getUserId();
        String nodeGroupId = targets.getValue();

        parameterService.saveParameter("ALL", nodeGroupId, "smtp.host",
            hostField.getValue(), userId);
        parameterService.saveParameter("ALL", nodeGroupId, "smtp.transport",
            transports.getValue(), userId);
        parameterService.saveParameter("ALL", nodeGroupId, "smtp.port",
            portField.getValue(), userId);
        parameterService.saveParameter("ALL", nodeGroupId, "smtp.from",
            fromField.getValue(), userId);
        parameterService.saveParameter("ALL", nodeGroupId, "smtp.starttls",
            useTlsBox.getValue(), userId);
        parameterService.saveParameter("ALL", nodeGroupId, "smtp.auth",
            useAuthBox.getValue(), userId);
        // When the box is unticked, the key is deleted rather than saved blank; refreshParameters
        // reads a missing key as unticked.
        if (useSslAuthBox.getValue().booleanValue()) {
            parameterService.saveParameter("ALL", nodeGroupId, "smtp.socket.factory.class",
                SSL_AUTH_FACTORY, userId);
        } else {
            parameterService.deleteParameter("ALL", nodeGroupId, "smtp.socket.factory.class");
        }
        parameterService.saveParameter("ALL", nodeGroupId, "smtp.allow.untrusted.cert",
            allowUntrustedCert.getValue(), userId);
        parameterService.saveParameter("ALL", nodeGroupId, "smtp.user",
            userField.getValue(), userId);
        DefaultParameterParser.ParameterMetaData passwordMetaData = ConsoleConstants.getParameterMetaData().get(
            "smtp.password");
        String password = passwordField.getValue();
        // When the metadata marks the password as encrypted, the value is encrypted even if empty,
        // and the "enc:" prefix lets refreshParameters recognise it on load.
        if (passwordMetaData != null && passwordMetaData.isEncryptedType()) {
            password = "enc:" + controller.getSymmetricEngine().getSecurityService().encrypt(password);
        }
        parameterService.saveParameter("ALL", nodeGroupId, "smtp.password", password, userId);

        String nodeId = controller.getSymmetricEngine().getNodeId();
        // The audit event records the user, the action, this engine's node id in both node
        // positions, and the host name.
        controller.getConsoleEventService().addEvent(new ConsoleEvent(controller.getConsoleUser().getUserId(), "Save Mail Server Config",
                nodeId, nodeId, null, hostField.getValue()));
        CommonUiUtils.notify("Mail server settings saved.");
    }

    /**
     * Tests the unsaved field values; a null error means success, and otherwise the mail service's
     * message follows a newline in the error notice.
     */
    protected void testMailServer() {
        String error = controller.getMailService().testTransport(getTypedProperties());
        if (error == null) {
            CommonUiUtils.notify("Mail server test was successful.");
        } else {
            CommonUiUtils.notifyError("Mail server test failed.\n" + error);
        }
    }

    /**
     * Uses the same keys as the saved parameters, but keeps the password as plain text and leaves
     * out the socket factory key entirely when SSL authentication is unticked.
     */
    protected TypedProperties getTypedProperties() {
        TypedProperties prop = new TypedProperties();
        prop.setProperty("smtp.host", hostField.getValue());
        prop.setProperty("smtp.transport", transports.getValue());
        prop.setProperty("smtp.port", portField.getValue());
        prop.setProperty("smtp.from", fromField.getValue());
        prop.setProperty("smtp.starttls", useTlsBox.getValue().toString());
        prop.setProperty("smtp.auth", useAuthBox.getValue().toString());
        if (useSslAuthBox.getValue().booleanValue()) {
            prop.setProperty("smtp.socket.factory.class", SSL_AUTH_FACTORY);
        }
        prop.setProperty("smtp.allow.untrusted.cert", allowUntrustedCert.getValue().toString());
        prop.setProperty("smtp.user", userField.getValue());
        prop.setProperty("smtp.password", passwordField.getValue());
        return prop;
    }

    /**
     * Only a registration server lists node groups; on any other node the result is empty, so
     * refreshTargets leaves just "ALL".
     */
    protected Collection<String> getNodeGroupIds() {
        Collection<String> nodeGroupIds = new ArrayList<String>();
        INodeService nodeService = controller.getSymmetricEngine().getNodeService();
        if (nodeService.isRegistrationServer()) {
            IConfigurationService configurationService = controller.getSymmetricEngine().getConfigurationService();
            List<NodeGroup> groups = configurationService.getNodeGroups();
            for (NodeGroup group : groups) {
                nodeGroupIds.add(group.getNodeGroupId());
            }
        }
        return nodeGroupIds;
    }

    /**
     * Inner dialog that uses the panel's controller, saveButton and saveRegistration, and sends
     * with the panel's current field values.
     */
    class SendTestEmailDialog extends Dialog {

        private static final long serialVersionUID = 1L;

        private TextField emailField;

        public SendTestEmailDialog() {
            super();
            setModal(true);
            // Escape and outside clicks are not handled by the dialog itself; Escape reaches
            // Cancel through its own shortcut instead.
            setCloseOnEsc(false);
            setCloseOnOutsideClick(false);
            setResizable(false);
            setWidth("500px");

            // Suspend the panel's Enter shortcut for saving while the dialog is open
            addOpenedChangeListener(event -> {
                // Opening removes Save's Enter shortcut, so Enter in the address field doesn't
                // save the panel, and closing registers it again; the null checks keep it from
                // being removed or added twice.
                if (event.isOpened() && saveRegistration != null) {
                    saveRegistration.remove();
                    saveRegistration = null;
                } else if (!event.isOpened() && saveRegistration == null) {
                    saveRegistration = saveButton.addClickShortcut(Key.ENTER);
                }
            });

            setHeaderTitle(message("Send Test Email"));

            VerticalLayout content = new VerticalLayout();
            content.setMargin(false);
            content.setSpacing(true);
            add(content);
            content.add(new Span("Enter the email address where the test message should be sent:"));

            emailField = new TextField();
            emailField.setWidth("100%");
            emailField.focus();
            content.add(emailField);

            Button cancelButton = new Button(controller.getMessage("Cancel"));
            // Escape clicks Cancel, which closes the dialog and so restores Save's Enter shortcut.
            cancelButton.addClickShortcut(Key.ESCAPE);
            cancelButton.addClickListener(event -> close());

            Button sendButton = UiUtils.createPrimaryButton(controller.getMessage("Send"));
            // Closes first, which restores Save's Enter shortcut, then sends with the panel's
            // unsaved settings to the typed address and reports the result as a notification.
            sendButton.addClickListener(event -> {
                close();
                String error = controller.getMailService().sendEmail("SymmetricDS Email Test",
                        "This is a test message sent from the SymmetricDS server",
                        emailField.getValue(), getTypedProperties());
                if (error == null) {
                    CommonUiUtils.notify("Mail server test email was sent successfully.");
                } else {
                    CommonUiUtils.notifyError("Mail server test email failed to send.\n" + error);
                }
            });

            getFooter().add(cancelButton, sendButton);
        }
    }
}
