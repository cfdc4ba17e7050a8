/*
 * Builds the settings tab where OAuth 2.0/OpenID Connect single sign-on is configured and saved as
 * engine parameters. The constructor lays out one text field per setting, each with its own Binder
 * that serves only to check required values when save() runs. refreshParameters loads stored
 * values into the fields, decrypting the client ID and secret when they carry the "enc:" prefix.
 * Users without write access see masked values, and Save and Import are disabled for them. The
 * import dialog fetches a provider discovery document and fills four endpoint fields from it, and
 * save() encrypts the ID and secret again before handing every value to saveParameters.
 */
package com.norsator.symmetric.console.ui.screen.configure;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.norsator.symmetric.console.model.ConsoleEvent;
import com.norsator.symmetric.console.ui.common.IUIController;
import com.norsator.symmetric.console.ui.common.UiUtils;
import com.norsator.symmetric.console.ui.screen.LoginDialog;
import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.HasValue;
import com.vaadin.flow.component.Key;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.dialog.Dialog;
import com.vaadin.flow.component.formlayout.FormLayout;
import com.vaadin.flow.component.html.NativeLabel;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.icon.Icon;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.notification.Notification;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.select.Select;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.data.binder.Binder;
import com.vaadin.flow.data.binder.Setter;
import com.vaadin.flow.function.ValueProvider;
import com.vaadin.flow.server.Command;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.norsator.properties.TypedProperties;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.vaadin.ui.common.CommonUiUtils;
import org.springframework.http.ResponseEntity;
import org.springframework.web.client.RestTemplate;

public class OAuth2SsoTab extends AbstractSsoTab {
    private static final long serialVersionUID = 1L;

    private TextField redirectURIField = new TextField();
    private TextField clientSecretField = new TextField();
    /**
     * Each field gets its own Binder so that save() can validate the fields one at a time. No bean
     * is ever set on these binders, so they only drive the required-value checks and their error
     * messages.
     */
    private Binder<String> clientSecretBinder = new Binder<>();
    private TextField clientIDField = new TextField();
    private Binder<String> clientIDBinder = new Binder<>();
    private TextField discoveryURIField = new TextField();
    private Binder<String> discoveryURIBinder = new Binder<>();
    private TextField authEndpointField = new TextField();
    private Binder<String> authEndpointBinder = new Binder<>();
    private TextField tokenEndpointField = new TextField();
    private Binder<String> tokenEndpointBinder = new Binder<>();
    private TextField jwksURIField = new TextField();
    private Binder<String> jwksURIBinder = new Binder<>();
    private TextField issuerField = new TextField();
    private Binder<String> issuerBinder = new Binder<>();
    private TextField roleMapField = new TextField();
    private Binder<String> roleMapBinder = new Binder<>();
    private TextField roleClaimField = new TextField();
    private Binder<String> roleClaimBinder = new Binder<>();
    /**
     * Both buttons depend on the user's write privilege on "SSO Screen", checked in the
     * constructor.
     */
    private Button importDiscoveryButton;
    private Button saveButton;
    
    protected SsoEditPanel ssoEditPanel;
    
    protected ISymmetricEngine engine;
    
    /**
     * Milliseconds that a failed discovery import stays on screen: 15 * 1000 = 15000, or 15
     * seconds.
     */
    private final int DURATION_OF_NOTIFICATION = 15 * 1000;
    /**
     * Shown in place of the client ID and secret for users who lack write privilege. Save is
     * disabled for those users, so they cannot submit this mask.
     */
    private final String ENCRYPTED_NO_WRITE_PRIVS = "********";
    
    /**
     * Display names offered in the import dialog's Select. DiscoveryURIValueChangeListener maps
     * each one to the matching URL below.
     */
    private final String OAuth2_Discovery_Document_Apple = "Apple";
    private final String OAuth2_Discovery_Document_GitLab = "GitLab";
    private final String OAuth2_Discovery_Document_LinkedIn = "LinkedIn";
    private final String OAuth2_Discovery_Document_Microsoft = "Microsoft";
    
    private final String OAuth2_Discovery_Document_Apple_URL = "https://appleid.apple.com/.well-known/openid-configuration";
    private final String OAuth2_Discovery_Document_GitLab_URL = "https://gitlab.com/.well-known/openid-configuration";
    private final String OAuth2_Discovery_Document_LinkedIn_URL = "https://www.linkedin.com/oauth/.well-known/openid-configuration";
    /**
     * The {tenant-id} segment is literal text and must be replaced with a real tenant in the
     * Discovery URI field before pressing OK.
     */
    private final String OAuth2_Discovery_Document_Microsoft_URL = "https://login.microsoftonline.com/{tenant-id}/.well-known/openid-configuration";

    public OAuth2SsoTab(IUIController controller, SsoEditPanel ssoEditPanel) {
        super(controller);
        this.engine = controller.getSymmetricEngine();
        this.ssoEditPanel = ssoEditPanel;
        FormLayout form = new FormLayout();
        form.setWidthFull();
        // The form uses one column below 624px, two columns from 624px up to 948px, and three
        // columns at 948px and wider, with labels above the fields at every width.
        form.setResponsiveSteps(new FormLayout.ResponsiveStep("0", 1, FormLayout.ResponsiveStep.LabelsPosition.TOP),
                new FormLayout.ResponsiveStep("624px", 2, FormLayout.ResponsiveStep.LabelsPosition.TOP),
                new FormLayout.ResponsiveStep("948px", 3, FormLayout.ResponsiveStep.LabelsPosition.TOP));
        // The redirect URI is derived from the engine's sync URL, and its row is shown only when
        // the result is not blank.
        String redirectURI = LoginDialog.getOAuth2RedirectUri(engine.getSyncUrl());
        if (StringUtils.isNotBlank(redirectURI)) {
            Icon copyIcon = new Icon(VaadinIcon.COPY);
            copyIcon.getStyle().set("cursor", "pointer").set("min-width", "24px");
            copyIcon.getElement().setAttribute("title", "Copy Redirect URI");
            // The click runs a browser-side copy: it makes a temporary textarea, selects its text,
            // copies it and removes the textarea again. The URI is passed as $0, a script
            // argument, rather than spliced into the script text. The intersection cast with
            // Serializable lets the lambda be serialized along with the UI.
            copyIcon.addClickListener((ComponentEventListener<ClickEvent<Icon>> & Serializable) event -> UI.getCurrent().getPage()
                    .executeJs("const textarea = document.createElement(\"textarea\");"
                            + "textarea.value = $0;"
                            + "document.body.appendChild(textarea);"
                            + "textarea.select();"
                            + "document.execCommand(\"copy\");"
                            + "document.body.removeChild(textarea);", redirectURI));
            copyIcon.getStyle().set("padding", "0.25em");
            Span redirectSpan = new Span(redirectURI);
            redirectSpan.add(copyIcon);
            form.addFormItem(redirectSpan, createLabel("Redirect URI", false));
        }
        clientSecretField.setWidthFull();
        // asRequired makes validate() fail with the formatted message when the field is empty. The
        // identity getter and setter pass the field value through unchanged.
        clientSecretBinder.forField(clientSecretField).asRequired(controller.getMessage("%s is required.", "Client Secret")).bind((ValueProvider<String, String> & Serializable) value -> value,
                (Setter<String, String> & Serializable) (value, newValue) -> value =  newValue);
        // Passing true gives the label the "required" CSS class, and only the Client Secret and
        // Client ID labels get it.
        form.addFormItem(clientSecretField, createLabel("Client Secret", true));
        clientIDField.setWidthFull();
        clientIDBinder.forField(clientIDField).asRequired(controller.getMessage("%s is required.", "Client ID")).bind((ValueProvider<String, String> & Serializable) value -> value,
                (Setter<String, String> & Serializable) (value, newValue) -> value =  newValue);
        form.addFormItem(clientIDField, createLabel("Client ID", true));
        importDiscoveryButton = new Button("Import Discovery URI");
        importDiscoveryButton.setWidth("300px");
        // Importing fetches the URI from the server, so it takes the same privilege as Save.
        importDiscoveryButton.setEnabled(controller.getConsoleUser().hasPrivilegeWrite("SSO Screen"));
        // Each click records a console event with the user ID and with the node ID in both node
        // positions. It then opens a newly built dialog.
        importDiscoveryButton.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) event -> {
            String nodeId = engine.getNodeId();
            controller.getConsoleEventService().addEvent(new ConsoleEvent(
                    controller.getConsoleUser().getUserId(), "Import Discovery URI",
                    nodeId, nodeId, null, null));
            getDiscoveryURIImportDialog().open();
        });
        // The button is added to the tab itself, before the form is added below, so it appears
        // above all the fields.
        add(importDiscoveryButton);
        authEndpointField.setWidthFull();
        authEndpointBinder.forField(authEndpointField).asRequired(controller.getMessage("%s is required.", "Authorization Endpoint")).bind((ValueProvider<String, String> & Serializable) value -> value,
                (Setter<String, String> & Serializable) (value, newValue) -> value =  newValue);
        authEndpointField.setTooltipText("URL of the OpenID Provider's OAuth 2.0 Authorization Endpoint.");
        form.addFormItem(authEndpointField, createLabel("Authorization Endpoint", false));
        tokenEndpointField.setWidthFull();
        tokenEndpointBinder.forField(tokenEndpointField).asRequired(controller.getMessage("%s is required.", "Token Endpoint")).bind((ValueProvider<String, String> & Serializable) value -> value,
                (Setter<String, String> & Serializable) (value, newValue) -> value =  newValue);
        tokenEndpointField.setTooltipText("URL of the OpenID Provider's OAuth 2.0 Token Endpoint.");
        form.addFormItem(tokenEndpointField, createLabel("Token Endpoint", false));
        jwksURIField.setWidthFull();
        jwksURIBinder.forField(jwksURIField).asRequired(controller.getMessage("%s is required.", "JWKS URI")).bind((ValueProvider<String, String> & Serializable) value -> value,
                (Setter<String, String> & Serializable) (value, newValue) -> value =  newValue);
        jwksURIField.setTooltipText("URL of the OpenID Provider's JWK Set document. This contains the signing key(s) SymmetricDS uses to validate signatures from the OpenID Provider.");
        form.addFormItem(jwksURIField, createLabel("JWKS URI", false));
        issuerField.setWidthFull();
        issuerBinder.forField(issuerField).asRequired(controller.getMessage("%s is required.", "Issuer")).bind((ValueProvider<String, String> & Serializable) value -> value,
                (Setter<String, String> & Serializable) (value, newValue) -> value =  newValue);
        issuerField.setTooltipText("The issuer identifier of the OpenID Provider.");
        form.addFormItem(issuerField, createLabel("Issuer", false));
        roleMapField.setWidthFull();
        // Role Map is required, so save() refuses to store the configuration while this field is
        // empty.
        roleMapBinder.forField(roleMapField).asRequired(controller.getMessage("%s is required.", "Role Map")).bind((ValueProvider<String, String> & Serializable) value -> value,
                (Setter<String, String> & Serializable) (value, newValue) -> value =  newValue);
        roleMapField.setTooltipText("Map of OAuth2/OIDC roles to console role IDs. Allows OAuth2/OIDC users to log in without having a corresponding console user if they are assigned one of the specified roles with their provider.");
        form.addFormItem(roleMapField, createLabel("Role Map", false));
        roleClaimField.setWidthFull();
        // Role Claim has no required check, and save() never validates this binder, so an empty
        // value is saved as is.
        roleClaimBinder.forField(roleClaimField).bind((ValueProvider<String, String> & Serializable) value -> value,
                (Setter<String, String> & Serializable) (value, newValue) -> value =  newValue);
        roleClaimField.setTooltipText("What claim to look for defined roles in. If not set, default is \"roles\"");
        form.addFormItem(roleClaimField, createLabel("Role Claim Attribute", false));
        // Runs only after every field exists and is bound, so values loaded by the inherited
        // refresh land in ready components. The form is attached to the tab afterwards.
        refresh();
        add(form);
        saveButton = UiUtils.createPrimaryButton(controller.getMessage("Save"),
                (ComponentEventListener<ClickEvent<com.vaadin.flow.component.button.Button>> & Serializable) event -> {
                    save();
                }, false);
        // Save is enabled only for users with write privilege on "SSO Screen". Otherwise it is
        // disabled, and its tooltip names the user's role.
        if (controller.getConsoleUser().hasPrivilegeWrite("SSO Screen")) {
            saveButton.setEnabled(true);
        } else {
            saveButton.setEnabled(false);
            saveButton.getElement().setAttribute("title", String.format("Your role '%s' does not have the privileges needed for this action.", controller.getConsoleUser().getRole()));
        }
        add(new HorizontalLayout(saveButton));
    }
    
    /**
     * A new dialog is built on every call. Its render runs inside the ImportDialog constructor, so
     * the Select and the discovery field are in place before the footer buttons are added.
     * discoveryURIField belongs to the tab, so its last value carries over from one opening to the
     * next.
     */
    protected Dialog getDiscoveryURIImportDialog() {
        return new ImportDialog(controller.getMessage("Import Discovery URI"), true) {
            private static final long serialVersionUID = 1L;

            @Override
            protected void render(VerticalLayout layout) {
                this.setWidth("100ex");
                this.setHeight("40ex");
                Select<String> discoveryURIs = new Select<>();
                List<String> discoveryUriList = new ArrayList<String>();
                HasValue.ValueChangeListener<HasValue.ValueChangeEvent<String>> discoveryURIValueChangeListener = new DiscoveryURIValueChangeListener();
                discoveryUriList.add(OAuth2_Discovery_Document_Apple);
                discoveryUriList.add(OAuth2_Discovery_Document_GitLab);
                discoveryUriList.add(OAuth2_Discovery_Document_LinkedIn);
                discoveryUriList.add(OAuth2_Discovery_Document_Microsoft);
                discoveryURIs.setItems(discoveryUriList);
                discoveryURIs.setLabel(controller.getMessage("Well-Known Discovery URIs"));
                discoveryURIs.addValueChangeListener(discoveryURIValueChangeListener);
                // Help text placed above the Select. Importing fills Authorization Endpoint, Token
                // Endpoint, Issuer and JWKS URI but leaves the client credentials and role
                // settings untouched.
                Span discoveryURIImportDesc = new Span("The discovery document is a set of OpenID Connect values that can be retrieved by OIDC clients. "
                        + "Your well-known endpoint can always be reached by adding the string value /.well-known/openid-configuration to the end of your issuer URI. "
                        + "By importing your Discovery URI, we can auto-populate the parameters for the Authorization Endpoint, the Token Endpoint, the Issuer, and the JWKS URI.");
                layout.add(discoveryURIImportDesc);
                layout.add(discoveryURIs);
                Span discoveryURIImportTitle = new Span("Discovery URI");
                layout.add(discoveryURIImportTitle);
                discoveryURIField.setWidthFull();
                // The field is bound again each time the dialog renders, with the same required
                // message as the other fields.
                discoveryURIBinder.forField(discoveryURIField).asRequired(controller.getMessage("%s is required.", "Discovery URI")).bind((ValueProvider<String, String> & Serializable) value -> value,
                        (Setter<String, String> & Serializable) (value, newValue) -> value =  newValue);
                layout.add(discoveryURIField);
            }

            @Override
            public void onComponentEvent(ClickEvent<Button> event) {
                // OK closes the dialog and refreshes the edit panel only when the fetch and parse
                // succeed. On failure the dialog stays open, and parseDiscovery has already shown
                // the error.
                if(parseDiscovery(discoveryURIField.getValue())) {
                    this.close();
                    ssoEditPanel.onRefresh();
                }
            }
            
            // Copies the URL for the chosen provider name into the Discovery URI field. A value
            // that matches none of the four names leaves the field unchanged.
            class DiscoveryURIValueChangeListener implements HasValue.ValueChangeListener<HasValue.ValueChangeEvent<String>> {
                private static final long serialVersionUID = 1L;

                @Override
                public void valueChanged(HasValue.ValueChangeEvent<String> event) {
                    if(event.getValue().equals(OAuth2_Discovery_Document_Apple)) {
                        discoveryURIField.setValue(OAuth2_Discovery_Document_Apple_URL);
                    } else if(event.getValue().equals(OAuth2_Discovery_Document_GitLab)) {
                        discoveryURIField.setValue(OAuth2_Discovery_Document_GitLab_URL);
                    } else if(event.getValue().equals(OAuth2_Discovery_Document_LinkedIn)) {
                        discoveryURIField.setValue(OAuth2_Discovery_Document_LinkedIn_URL);
                    } else if(event.getValue().equals(OAuth2_Discovery_Document_Microsoft)) {
                        discoveryURIField.setValue(OAuth2_Discovery_Document_Microsoft_URL);
                    }
                }
            }
        };
    }
    
    
    /**
     * Builds a plain label and adds the "required" class when asked. The label carries no
     * validation of its own.
     */
    private NativeLabel createLabel(String text, boolean required) {
        NativeLabel label = new NativeLabel(text);
        if (required) {
            label.setClassName("required");
        }
        return label;
    }
    
    @Override
    protected void refreshParameters() {
        // Endpoints, issuer and role settings come from these typed properties, with "" as the
        // default when a key is missing.
        TypedProperties allProperties = getTypedProperties();
        // The client ID is read straight from the parameter service. A value such as "enc:XYZ" has
        // its four-character "enc:" prefix stripped, and "XYZ" is decrypted. A value without the
        // prefix is used as stored.
        String oAuth2ClientID = parameterService.getString("console.auth.oauth2.client.id");
        if (oAuth2ClientID != null && oAuth2ClientID.startsWith("enc:")) {
            oAuth2ClientID = engine.getSecurityService().decrypt(oAuth2ClientID.substring(("enc:").length()));
        }
        // The secret follows the same rule as the client ID: only values that start with "enc:"
        // are decrypted.
        String oAuth2ClientSecret = parameterService.getString("console.auth.oauth2.client.secret");
        if (oAuth2ClientSecret != null && oAuth2ClientSecret.startsWith("enc:")) {
            oAuth2ClientSecret = engine.getSecurityService().decrypt(oAuth2ClientSecret.substring(("enc:").length()));
        }
        // If user has no write priveleges to the SSO screen, they shouldn't see the client secret.
        if(oAuth2ClientSecret != null) {
            // Writers see the decrypted secret and everyone else sees the mask. When no secret is
            // stored, the field is cleared to "" for all users.
            if(controller.getConsoleUser().hasPrivilegeWrite("SSO Screen")) {
                clientSecretField.setValue(oAuth2ClientSecret);
            } else {
                clientSecretField.setValue(ENCRYPTED_NO_WRITE_PRIVS);
            }
        } else {
            clientSecretField.setValue("");
        }
        // If user has no write priveleges to the SSO screen, they shouldn't see the client ID.
        if(oAuth2ClientID != null) {
            // Same masking rule as the secret. When no ID is stored, the field is cleared rather
            // than masked.
            if(controller.getConsoleUser().hasPrivilegeWrite("SSO Screen")) {
                clientIDField.setValue(oAuth2ClientID);
            } else {
                clientIDField.setValue(ENCRYPTED_NO_WRITE_PRIVS);
            }
        } else {
            clientIDField.setValue("");
        }                                
        // Values are shown as stored, with no decryption.
        authEndpointField.setValue(allProperties.get("console.auth.oauth2.authorization.endpoint", ""));
        tokenEndpointField.setValue(allProperties.get("console.auth.oauth2.token.endpoint", ""));
        jwksURIField.setValue(allProperties.get("console.auth.oauth2.discovery.jwks.uri", ""));
        issuerField.setValue(allProperties.get("console.auth.oauth2.issuer", ""));
        roleMapField.setValue(allProperties.get("console.auth.oauth2.role.map", ""));
        roleClaimField.setValue(allProperties.get("console.auth.oauth2.role.claim.attribute",""));
    }
    
    private boolean parseDiscovery(String discoveryUrl) {
        // Sends a GET to the URL, parses the body as a JSON object and reads the four string
        // members named below. Any exception shows its message for 15 seconds and returns false,
        // whether it comes from a network error, a body that is not an object, or a missing member
        // whose null is then dereferenced. The fields are set in order, so members read before a
        // failure are already in the form.
        RestTemplate restTemplate = new RestTemplate();
        JsonObject discovery;
        try {
            ResponseEntity<String> discoveryResponse = restTemplate.getForEntity(discoveryUrl, String.class);
            String discoveryJson = discoveryResponse.getBody();
            discovery = JsonParser.parseString(discoveryJson).getAsJsonObject();
            authEndpointField.setValue(discovery.get("authorization_endpoint").getAsString());
            tokenEndpointField.setValue(discovery.get("token_endpoint").getAsString());
            jwksURIField.setValue(discovery.get("jwks_uri").getAsString());
            issuerField.setValue(discovery.get("issuer").getAsString());
        } catch (Exception ex) {
            Notification.show(ex.getMessage(), DURATION_OF_NOTIFICATION, Notification.Position.BOTTOM_END);
            return false;
        }
        return true;
    }

    private void save() {
        // The && chain stops at the first binder that fails. Only that field shows its error, and
        // later fields stay unchecked until it passes. The order is secret, ID, authorization
        // endpoint, token endpoint, JWKS URI, issuer and role map.
        if (clientSecretBinder.validate().isOk() && clientIDBinder.validate().isOk() && authEndpointBinder.validate().isOk()
                && tokenEndpointBinder.validate().isOk() && jwksURIBinder.validate().isOk() && issuerBinder.validate().isOk()
                && roleMapBinder.validate().isOk()) {
            Map<String, Object> parameterMap = new HashMap<>();
            // The ID and secret are encrypted and prefixed with "enc:" on every save, which is the
            // same form refreshParameters recognises and decrypts.
            String clientSecret = "enc:" + engine.getSecurityService().encrypt(clientSecretField.getValue());
            parameterMap.put("console.auth.oauth2.client.secret", clientSecret);
            String clientID = "enc:" + engine.getSecurityService().encrypt(clientIDField.getValue());
            parameterMap.put("console.auth.oauth2.client.id", clientID);
            // These settings are saved as plain text, under the same keys refreshParameters reads
            // from the typed properties.
            parameterMap.put("console.auth.oauth2.authorization.endpoint", authEndpointField.getValue());
            parameterMap.put("console.auth.oauth2.token.endpoint", tokenEndpointField.getValue());
            parameterMap.put("console.auth.oauth2.discovery.jwks.uri", jwksURIField.getValue());
            parameterMap.put("console.auth.oauth2.issuer", issuerField.getValue());
            parameterMap.put("console.auth.oauth2.role.map", roleMapField.getValue());
            parameterMap.put("console.auth.oauth2.role.claim.attribute", roleClaimField.getValue());
            // The second argument is the description of the change, passed along with the
            // parameter map and the redirect field's value.
            saveParameters(parameterMap, "Save OAuth 2.0/OIDC Configuration", redirectURIField.getValue());
            CommonUiUtils.notify("Successfully saved OAuth 2.0/OIDC Configuration");
        } else {
            CommonUiUtils.notify("Failed to save OAuth 2.0/OIDC Configuration");
        }
    }
    
    /**
     * A modal, resizable dialog that is also its own listener for the OK button. A subclass
     * supplies the body through render and the OK action through onComponentEvent.
     */
    abstract class ImportDialog extends Dialog implements ComponentEventListener<ClickEvent<Button>> {

        private static final long serialVersionUID = 1L;
        protected Button importButton;

        protected abstract void render(VerticalLayout layout);

        public ImportDialog(String caption, boolean isOkCancel) {
            this.setModal(true);
            this.setResizable(true);
            VerticalLayout content = new VerticalLayout();
            content.setSizeFull();
            content.setPadding(false);
            this.setHeaderTitle(caption);
            VerticalLayout layout = new VerticalLayout();
            layout.setMargin(true);
            layout.setSpacing(true);
            content.addAndExpand(layout);
            importButton = new Button(controller.getMessage("OK"));
            // render is called from this constructor, before any subclass field initialisers run.
            // The anonymous subclass relies only on the tab's fields, which already exist by then.
            render(layout);
            // The expanding spacer takes up the leftover height, which keeps the rendered content
            // at the top.
            Span spacer = new Span();
            layout.add(spacer);
            layout.expand(spacer);
            // Escape means cancel
            Dialog dialog = this;
            // The Escape listener is bound to the dialog's lifecycle, so it is removed once the
            // dialog is detached.
            UI.getCurrent().addShortcutListener((Command & Serializable) () -> {
                dialog.close();
            }, Key.ESCAPE).bindLifecycleTo(dialog);
            if (isOkCancel) {
                Button cancelButton = new Button(controller.getMessage("Cancel"));
                // Cancel also listens for Escape and only closes the dialog. Nothing is imported.
                cancelButton.addClickShortcut(Key.ESCAPE);
                cancelButton.addClickListener(
                        (ComponentEventListener<ClickEvent<Button>> & Serializable) event -> dialog.close());
                getFooter().add(cancelButton);
            }
            importButton.addClassName("primary");
            // Enter triggers OK, which calls this dialog's onComponentEvent.
            importButton.addClickListener(this);
            importButton.addClickShortcut(Key.ENTER);
            getFooter().add(importButton);
            add(content);
            // This runs after render, so 550px replaces the 40ex height that the import dialog's
            // render set.
            setHeight("550px");
        }

    }
}
