/*
 * Edits the SMTP mail settings, which are stored as database parameters either for all node groups
 * or for one chosen group, and lets the user test the connection or send a test email using the
 * values currently in the form. On refresh, loadParameters fills the fields from the parameters of
 * the selected group, and refreshNodeGroups then updates the group choices; changing the group
 * reloads the fields. Saving writes each field as its own parameter under the selected group,
 * encrypts the password with an "enc:" prefix when its metadata says so, and records a console
 * event. The nested dialog shares the panel's save button and Enter shortcut, removing the
 * shortcut while it is open and restoring it when it closes.
 */
package com.norsator.symmetric.console.impl;

import com.norsator.symmetric.console.model.ConsoleEvent;
import com.norsator.symmetric.console.ui.common.ConsoleController;
import com.norsator.symmetric.console.ui.common.LoginListener;
import com.norsator.symmetric.console.ui.common.Refreshable2;
import com.norsator.symmetric.console.ui.common.ScreenPanel;
import com.norsator.symmetric.console.ui.common.UiUtils;
import com.vaadin.flow.component.AbstractField;
import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.HasValue;
import com.vaadin.flow.component.Key;
import com.vaadin.flow.component.ShortcutRegistration;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.checkbox.Checkbox;
import com.vaadin.flow.component.dialog.Dialog;
import com.vaadin.flow.component.dialog.GeneratedVaadinDialog;
import com.vaadin.flow.component.formlayout.FormLayout;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.select.Select;
import com.vaadin.flow.component.textfield.PasswordField;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.data.provider.Query;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import org.norsator.properties.DefaultParameterParser;
import org.norsator.properties.TypedProperties;
import org.norsator.symmetric.common.ParameterConstants;
import org.norsator.symmetric.model.NodeGroup;
import org.norsator.symmetric.service.IConfigurationService;
import org.norsator.symmetric.service.INodeService;
import org.norsator.symmetric.service.IParameterService;
import org.norsator.vaadin.ui.common.CommonUiUtils;
import org.norsator.vaadin.ui.common.Label;

/**
 * The form fields are the only working state: saving, testing the connection and sending a test
 * email all read them directly, so the tests use what is typed rather than what is stored.
 */
public class MailServerEditPanel extends LoginListener implements ScreenPanel, Refreshable2 {
	private static final long serialVersionUID = 1L;

	/**
	 * These are the only transports offered, and SMTP_TRANSPORT is also the fallback when no
	 * transport parameter is stored.
	 */
	protected final static String SMTP_TRANSPORT = "smtp";
	protected final static String SMTPS_TRANSPORT = "smtps";
	
	protected IParameterService parameterService;
	
	protected Select<String> nodeGroupSelect;
	protected TextField hostnameField;
	protected Select<String> transportSelect;
	protected TextField portField;
	protected TextField fromAddressField;
	protected Checkbox startTlsCheckbox;
	protected Checkbox authCheckbox;
	protected Checkbox untrustedCertCheckbox;
	protected TextField userField;
	protected PasswordField passwordField;
	protected Button saveButton;
	/**
	 * Kept so the test email dialog can remove and later re-add the Enter shortcut; it is null
	 * while the shortcut is suspended.
	 */
	protected ShortcutRegistration saveShortcut;

	public MailServerEditPanel(ConsoleController controller) {
		super(controller, null,
				"The mail server is a SMTP server used to send email notifications about batch errors and resource usage.  Use the Configure->Monitors and Notifications screens to configure what email notifications to receive.");
		
		this.parameterService = controller.getSymmetricEngine().getParameterService();

		FormLayout form = new FormLayout();
		content.add(form);
		
		List<String> targetList = new ArrayList<>();
		targetList.add("ALL");
		// Starts with "ALL" only; group ids are added by refreshNodeGroups, so "ALL" is the only
		// choice until the first refresh.
		nodeGroupSelect = new Select<>(targetList.toArray(new String[targetList.size()]));
		nodeGroupSelect.setLabel(controller.getMessage("Target Nodes"));
		nodeGroupSelect.setEmptySelectionAllowed(false);
		nodeGroupSelect.setWidth("16em");
		nodeGroupSelect.setValue("ALL");
		// The intersection cast makes the lambda serializable, as the component holding it may be
		// serialized with the session. Every change reloads the fields and discards unsaved edits.
		nodeGroupSelect.addValueChangeListener((HasValue.ValueChangeListener<AbstractField.ComponentValueChangeEvent<Select<String>, String>> & Serializable)
				e -> onNodeGroupChanged(e));
		form.add(nodeGroupSelect);
		
		hostnameField = new TextField(controller.getMessage("Hostname"));
		hostnameField.setWidth("22em");
		form.add(hostnameField);
		
		List<String> transportList = new ArrayList<>();
		transportList.add(SMTP_TRANSPORT);
		transportList.add(SMTPS_TRANSPORT);
		transportSelect = new Select<>(transportList.toArray(new String[transportList.size()]));
		transportSelect.setLabel(controller.getMessage("Transport"));
		transportSelect.setEmptySelectionAllowed(false);
		transportSelect.setWidth("16em");
		transportSelect.setValue(SMTP_TRANSPORT);
		form.add(transportSelect);
		
		portField = new TextField(controller.getMessage("Port"));
		portField.setWidth("4em");
		form.add(portField);
		
		fromAddressField = new TextField(controller.getMessage("From Address"));
		fromAddressField.setWidth("22em");
		form.add(fromAddressField);
		
		startTlsCheckbox = new Checkbox(controller.getMessage("Use StartTLS"));
		form.add(startTlsCheckbox);
		
		// Starts unchecked, which matches the user and password fields starting disabled;
		// onAuthChanged keeps the three in step.
		authCheckbox = new Checkbox(controller.getMessage("Use authentication"), false);
		authCheckbox.addValueChangeListener((HasValue.ValueChangeListener<AbstractField.ComponentValueChangeEvent<Checkbox, Boolean>> & Serializable) e -> onAuthChanged(e));
		form.add(authCheckbox);
		
		untrustedCertCheckbox = new Checkbox(controller.getMessage("Allow untrusted cert"), false);
		form.add(untrustedCertCheckbox);
		
		userField = new TextField(controller.getMessage("User"));
		userField.setWidth("12em");
		// Disabled until authentication is checked. A programmatic setValue(true) from
		// loadParameters also fires the listener, so loaded settings enable these fields.
		userField.setEnabled(false);
		form.add(userField);
		
		passwordField = new PasswordField(controller.getMessage("Password"));
		passwordField.setWidth("12em");
		passwordField.setEnabled(false);
		form.add(passwordField);
		
		Span spacer = new Span();
		content.add(spacer);
		// The expanding spacer takes the free vertical space so the button row sits at the bottom.
		content.expand(spacer);
		
		HorizontalLayout buttonLayout = new HorizontalLayout();
		buttonLayout.setSpacing(true);
		
		Button testButton = new Button(controller.getMessage("Test Connection"));
		testButton.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) e -> onTestConnection(e));
		buttonLayout.add(testButton);
		
		Button testEmailButton = new Button(controller.getMessage("Send Test Email"));
		testEmailButton.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) e -> onSendTestEmail(e));
		buttonLayout.add(testEmailButton);
		
		saveButton = UiUtils.createPrimaryButton(controller.getMessage("Save"), false);
		// Enter clicks Save anywhere in the panel; the registration is stored so the dialog can
		// suspend it.
		saveShortcut = saveButton.addClickShortcut(Key.ENTER);
		saveButton.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) e -> onSave(e));
		//  Disable buttons if write privilege is not present
        if (controller.getConsoleUser().hasPrivilegeWrite("Mail Server Screen")) {
            saveButton.setEnabled(true);
            testButton.setEnabled(true);
            testEmailButton.setEnabled(true);
        } else {
            saveButton.setEnabled(false);
            saveButton.getElement().setAttribute("title", String.format("Your role '%s' does not have the privileges needed for this action.", controller.getConsoleUser().getRole()));
           
            testButton.setEnabled(false);
            testButton.getElement().setAttribute("title", String.format("Your role '%s' does not have the privileges needed for this action.", controller.getConsoleUser().getRole()));
            
            testEmailButton.setEnabled(false);
            testEmailButton.getElement().setAttribute("title", String.format("Your role '%s' does not have the privileges needed for this action.", controller.getConsoleUser().getRole()));
            
        }
		buttonLayout.add(saveButton);
		content.add(buttonLayout);
		
		content.getStyle().set("margin", "0");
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
		// Fields load for the current selection before the choices are rebuilt; if the rebuild
		// changes the selection, the value change listener loads the fields again.
		loadParameters();
		refreshNodeGroups();
	}

	/**
	 * Merges rather than replaces the choices. For example, with items [ALL, corp, store] and
	 * groups [corp, field], field is appended to give [ALL, corp, store, field], then store is
	 * dropped to give [ALL, corp, field]. "ALL" is never removed. If the selection ends up null,
	 * it falls back to "ALL".
	 */
	protected void refreshNodeGroups() {
		Collection<String> nodeGroupIds = getNodeGroupIds();
		
		List<String> targetList = nodeGroupSelect.getDataProvider().fetch(new Query<>()).collect(Collectors.toList());
		for (String nodeGroupId : nodeGroupIds) {
			if (!targetList.contains(nodeGroupId)) {
				targetList.add(nodeGroupId);
			}
		}
		targetList.removeIf(nodeGroupId -> !nodeGroupId.equals("ALL") && !nodeGroupIds.contains(nodeGroupId));
		nodeGroupSelect.setItems(targetList);
		if (nodeGroupSelect.getValue() == null) {
			nodeGroupSelect.setValue("ALL");
		}
	}
	
	protected void loadParameters() {
		String targetNodeGroupId = nodeGroupSelect.getValue();
		// The first scope argument is fixed at "ALL" and the second is the selected group. Missing
		// keys get defaults: an empty string for text, the SMTP transport, and false for flags.
		TypedProperties prop = parameterService.getDatabaseParameters("ALL", targetNodeGroupId);
		hostnameField.setValue(prop.get("smtp.host", ""));
		transportSelect.setValue(prop.get("smtp.transport", SMTP_TRANSPORT));
		portField.setValue(prop.get("smtp.port", ""));
		fromAddressField.setValue(prop.get("smtp.from", ""));
		startTlsCheckbox.setValue(prop.is("smtp.starttls", false));
		authCheckbox.setValue(prop.is("smtp.auth", false));
		untrustedCertCheckbox.setValue(prop.is("smtp.allow.untrusted.cert", false));
		userField.setValue(prop.get("smtp.user", ""));
		DefaultParameterParser.ParameterMetaData passwordMetaData = ParameterConstants.getParameterMetaData().get("smtp.password");
		String password = prop.get("smtp.password", "");
		// Decrypts only when the metadata marks the parameter as encrypted and the stored value
		// has the prefix. For example, "enc:abc" is decrypted as "abc", and a value without the
		// prefix is shown as stored.
		if (passwordMetaData.isEncryptedType() && password.startsWith("enc:")) {
			password = controller.getSymmetricEngine().getSecurityService().decrypt(password.substring("enc:".length()));
		}
		passwordField.setValue(password);
	}
	
	protected void saveParameters() {
		String userId = controller.getConsoleUser().getUserId();
		String nodeGroupId = nodeGroupSelect.getValue();
		// Each setting is a separate saveParameter call under the same group and user, so the
		// settings are written one by one rather than as a unit.
		parameterService.saveParameter("ALL", nodeGroupId, "smtp.host", hostnameField.getValue(), userId);
		parameterService.saveParameter("ALL", nodeGroupId, "smtp.transport", transportSelect.getValue(), userId);
		parameterService.saveParameter("ALL", nodeGroupId, "smtp.port", portField.getValue(), userId);
		parameterService.saveParameter("ALL", nodeGroupId, "smtp.from", fromAddressField.getValue(), userId);
		parameterService.saveParameter("ALL", nodeGroupId, "smtp.starttls", startTlsCheckbox.getValue(), userId);
		parameterService.saveParameter("ALL", nodeGroupId, "smtp.auth", authCheckbox.getValue(), userId);
		parameterService.saveParameter("ALL", nodeGroupId, "smtp.allow.untrusted.cert", untrustedCertCheckbox.getValue(), userId);
		parameterService.saveParameter("ALL", nodeGroupId, "smtp.user", userField.getValue(), userId);
		DefaultParameterParser.ParameterMetaData passwordMetaData = ParameterConstants.getParameterMetaData().get("smtp.password");
		String password = passwordField.getValue();
		// Encrypts whatever is typed, an empty value included, and adds the "enc:" prefix that
		// loadParameters strips before decrypting. This keeps the two methods round-tripping.
		if (passwordMetaData.isEncryptedType()) {
			password = "enc:" + controller.getSymmetricEngine().getSecurityService().encrypt(password);
		}
		parameterService.saveParameter("ALL", nodeGroupId, "smtp.password", password, userId);

		String nodeId = controller.getSymmetricEngine().getNodeId();
		// The event records the user, the action, the local node id in both node positions, and
		// the hostname as its detail.
		controller.getConsoleEventService().addEvent(new ConsoleEvent(
				controller.getConsoleUser().getUserId(), "Save Mail Server Config", nodeId, nodeId, null, hostnameField.getValue()));
		
		CommonUiUtils.notify("Mail server settings saved.");
	}

	protected void testConnection() {
		// testTransport signals success with a null result and otherwise returns error text, which
		// is shown after a newline.
		String error = controller.getSymmetricEngine().getMailService().testTransport(getMailProperties());
		if (error == null) {
			CommonUiUtils.notify("Mail server test was successful.");
		} else {
			CommonUiUtils.notifyError("Mail server test failed.\n" + error);
		}
	}
	
	/**
	 * Built only from the current field values. Checkbox values become "true" or "false", and the
	 * password is passed as typed, without the "enc:" form used in storage.
	 */
	protected TypedProperties getMailProperties() {
		TypedProperties prop = new TypedProperties();
		prop.setProperty("smtp.host", hostnameField.getValue());
		prop.setProperty("smtp.transport", transportSelect.getValue());
		prop.setProperty("smtp.port", portField.getValue());
		prop.setProperty("smtp.from", fromAddressField.getValue());
		prop.setProperty("smtp.starttls", startTlsCheckbox.getValue().toString());
		prop.setProperty("smtp.auth", authCheckbox.getValue().toString());
		prop.setProperty("smtp.allow.untrusted.cert", untrustedCertCheckbox.getValue().toString());
		prop.setProperty("smtp.user", userField.getValue());
		prop.setProperty("smtp.password", passwordField.getValue());
		return prop;
	}
	
	/**
	 * Only a registration server lists the configured groups. On any other node the result is
	 * empty, so refreshNodeGroups leaves "ALL" as the only choice.
	 */
	protected Collection<String> getNodeGroupIds() {
		Collection<String> nodeGroupIds = new ArrayList<>();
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
	
	private void onSave(ClickEvent e) {
    	saveParameters();
    }
	
	private void onSendTestEmail(ClickEvent e) {
    	new SendTestEmailDialog().open();
    }

	private void onTestConnection(ClickEvent e) {
    	testConnection();
    }
	/**
	 * Disabling the fields leaves their values in place, and saveParameters still writes them.
	 */
	private void onAuthChanged(AbstractField.ComponentValueChangeEvent<Checkbox, Boolean> e) {
    	boolean enabled = e.getValue();
    	userField.setEnabled(enabled);
    	passwordField.setEnabled(enabled);
    }
    /**
     * Also runs when refreshNodeGroups changes the selection programmatically, not only on user
     * choice.
     */
    private void onNodeGroupChanged(AbstractField.ComponentValueChangeEvent<Select<String>, String> e) {
    	loadParameters();
    }
    
	/**
	 * Inner class, so it reaches the panel's controller, saveButton, saveShortcut and
	 * getMailProperties.
	 */
	class SendTestEmailDialog extends Dialog {
    	
		private static final long serialVersionUID = 1L;
		
    	private TextField emailField;
    
    	public SendTestEmailDialog() {
    		setModal(true);
    		// Escape and outside clicks do not close the dialog itself; Escape is bound to the
    		// Cancel button's shortcut instead.
    		setCloseOnEsc(false);
    		setCloseOnOutsideClick(false);
    		setResizable(false);
    		setWidth("500px");
    		addOpenedChangeListener((ComponentEventListener<GeneratedVaadinDialog.OpenedChangeEvent<Dialog>> & Serializable) e -> onOpenedChanged(e));
    		
    		add(new Label(message("Send Test Email") + "<hr>"));
    		
    		VerticalLayout content = new VerticalLayout();
    		content.setMargin(false);
    		content.setSpacing(true);
    		add(content);
    		
    		content.add(new Span("Enter the email address where the test message should be sent:"));
    		emailField = new TextField();
    		emailField.setWidth("100%");
    		emailField.focus();
    		content.add(emailField);
    		
    		HorizontalLayout buttonLayout = new HorizontalLayout();
    		buttonLayout.setSpacing(true);
    		buttonLayout.removeAll();
    		// The empty expanding span takes the leading space, which pushes Cancel and Send to
    		// the right.
    		buttonLayout.addAndExpand(new Span());
    		
    		Button cancelButton = new Button(controller.getMessage("Cancel"));
    		cancelButton.addClickShortcut(Key.ESCAPE);
    		cancelButton.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) e -> onCancel(e));
    		buttonLayout.add(cancelButton);
    		
    		Button sendButton = UiUtils.createPrimaryButton(controller.getMessage("Send"));
    		sendButton.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) e -> onSendEmail(e));
    		buttonLayout.add(sendButton);
    		
    		content.add(buttonLayout);
    	}
    	
    	private void onSendEmail(ClickEvent e) {
    		// The dialog closes before the send call, which restores the panel's Enter shortcut.
    		// The send uses the panel's current form values, and the result is reported as a
    		// notification.
    		close();
    		String error = controller.getSymmetricEngine().getMailService().sendEmail(
    				"SymmetricDS Email Test", "This is a test message sent from the SymmetricDS server", emailField.getValue(), getMailProperties());
    		if (error == null) {
    			CommonUiUtils.notify("Mail server test email was sent successfully.");
    		} else {
    			CommonUiUtils.notifyError("Mail server test email failed to send.\n" + error);
    		}
    	}
    	
    	private void onCancel(ClickEvent e) {
    		close();
    	}
    
        /**
         * Open and close events may repeat, so the null checks make sure the shortcut is removed
         * only once while open and re-added only once after close.
         */
        private void onOpenedChanged(GeneratedVaadinDialog.OpenedChangeEvent e) {
        	// Suspend the panel's ENTER save shortcut while the dialog is open
        	if (e.isOpened() && saveShortcut != null) { 
        		saveShortcut.remove();
        		saveShortcut = null;
        	} else if (!e.isOpened() && saveShortcut == null) {
        		saveShortcut = saveButton.addClickShortcut(Key.ENTER);
        	}
        }
    }	
}
