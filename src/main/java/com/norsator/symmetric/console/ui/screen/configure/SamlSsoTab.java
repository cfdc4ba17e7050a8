/*
 * Builds the SAML single sign-on settings form for the console: a responsive form whose fields are
 * filled from the selected target's properties, checked by one binder per validated field, and
 * written back as a map of console.auth.saml parameters. refreshParameters loads the values and
 * decides whether a SAML properties file parameter is set; while it is, every required-field check
 * passes and the required markers are hidden. save validates all five binders and only then passes
 * the map to the inherited saveParameters. A nested dialog links to the engine's SAML test page in
 * a new browser tab.
 */
package com.norsator.symmetric.console.ui.screen.configure;

import com.norsator.symmetric.console.ui.common.IUIController;
import com.norsator.symmetric.console.ui.common.UIDialog;
import com.norsator.symmetric.console.ui.common.UiUtils;
import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.FocusNotifier;
import com.vaadin.flow.component.Html;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.formlayout.FormLayout;
import com.vaadin.flow.component.html.Anchor;
import com.vaadin.flow.component.html.NativeLabel;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.icon.Icon;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.select.Select;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.data.binder.Binder;
import com.vaadin.flow.data.binder.Setter;
import com.vaadin.flow.function.SerializableConsumer;
import com.vaadin.flow.function.SerializablePredicate;
import com.vaadin.flow.function.ValueProvider;

import java.io.Serializable;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.norsator.properties.TypedProperties;
import org.norsator.vaadin.ui.common.CommonUiUtils;

public class SamlSsoTab extends AbstractSsoTab {

    private static final long serialVersionUID = 1L;

    /**
     * Set by refreshParameters when a console.auth.saml.properties.file value is found; each
     * validator reads it at validation time, so changing it relaxes or restores the required
     * checks without rebinding anything.
     */
    private boolean propertiesFileParameterSet;
    /**
     * Allowed Name ID format URIs, filled once in the constructor and reused by refreshParameters
     * to reject stored values that are not in this list.
     */
    private List<String> nameIdFormatList;

    private Select<String> spNameIdFormatField = new Select<String>();
    private Binder<String> spNameIdFormatBinder = new Binder<String>();

    private TextField idpEntityIdField = new TextField();
    private Binder<String> idpEntityIdBinder = new Binder<String>();
    private TextField idpSsoServiceUrlField = new TextField();
    private Binder<String> idpSsoServiceUrlBinder = new Binder<String>();
    private TextField idpMetadataUrlField = new TextField();
    private Binder<String> idpMetadataUrlBinder = new Binder<String>();
    private TextField idpCertField = new TextField();
    private Binder<String> idpCertBinder = new Binder<String>();

    private TextField organizationNameField = new TextField();
    private TextField organizationDisplayNameField = new TextField();
    private TextField organizationUrlField = new TextField();
    private TextField organizationLanguageField = new TextField();

    private TextField groupAttributeField = new TextField();

    public SamlSsoTab(IUIController controller) {
        super(controller);

        FormLayout form = new FormLayout();
        form.setWidthFull();
        // One column below 624px of width, two columns from 624px, three from 948px, with labels
        // always placed above their fields.
        form.setResponsiveSteps(new FormLayout.ResponsiveStep("0", 1, FormLayout.ResponsiveStep.LabelsPosition.TOP),
                new FormLayout.ResponsiveStep("624px", 2, FormLayout.ResponsiveStep.LabelsPosition.TOP),
                new FormLayout.ResponsiveStep("948px", 3, FormLayout.ResponsiveStep.LabelsPosition.TOP));

        nameIdFormatList = new ArrayList<String>();
        nameIdFormatList.add("urn:oasis:names:tc:SAML:1.1:nameid-format:unspecified");
        nameIdFormatList.add("urn:oasis:names:tc:SAML:1.1:nameid-format:emailAddress");
        nameIdFormatList.add("urn:oasis:names:tc:SAML:1.1:nameid-format:X509SubjectName");
        nameIdFormatList.add("urn:oasis:names:tc:SAML:1.1:nameid-format:WindowsDomainQualifiedName");
        nameIdFormatList.add("urn:oasis:names:tc:SAML:2.0:nameid-format:kerberos");
        nameIdFormatList.add("urn:oasis:names:tc:SAML:2.0:nameid-format:entity");
        nameIdFormatList.add("urn:oasis:names:tc:SAML:2.0:nameid-format:transient");
        nameIdFormatList.add("urn:oasis:names:tc:SAML:2.0:nameid-format:persistent");
        nameIdFormatList.add("urn:oasis:names:tc:SAML:2.0:nameid-format:encrypted");

        spNameIdFormatField.setItems(nameIdFormatList);
        // With empty selection disallowed the user cannot clear the select, and refreshParameters
        // always sets it to a listed value.
        spNameIdFormatField.setEmptySelectionAllowed(false);
        spNameIdFormatField.setWidthFull();
        // The validator ignores its value argument and reads the field itself, so it reflects the
        // field state at the moment validate runs; it always passes while the properties file
        // parameter is set.
        spNameIdFormatBinder.forField(spNameIdFormatField)
                .withValidator((SerializablePredicate<String> & Serializable) value -> propertiesFileParameterSet || !spNameIdFormatField.isEmpty(),
                        controller.getMessage("%s is required.", "SP Name ID Format"))
                .bind((ValueProvider<String, String> & Serializable) bean -> bean,
                        (Setter<String, String> & Serializable) (bean, fieldValue) -> bean = fieldValue);
        form.addFormItem(spNameIdFormatField, createLabel(controller.getMessage("SP Name ID Format"), true));

        idpEntityIdField.setWidthFull();
        idpEntityIdBinder.forField(idpEntityIdField)
                .withValidator((SerializablePredicate<String> & Serializable) value -> propertiesFileParameterSet || !idpEntityIdField.isEmpty(),
                        controller.getMessage("%s is required.", "IDP Entity ID"))
                .bind((ValueProvider<String, String> & Serializable) bean -> bean,
                        (Setter<String, String> & Serializable) (bean, fieldValue) -> bean = fieldValue);
        form.addFormItem(idpEntityIdField, createLabel(controller.getMessage("IDP Entity ID"), true));

        idpSsoServiceUrlField.setWidthFull();
        idpSsoServiceUrlBinder.forField(idpSsoServiceUrlField)
                .withValidator((SerializablePredicate<String> & Serializable) value -> propertiesFileParameterSet || !idpSsoServiceUrlField.isEmpty(),
                        controller.getMessage("%s is required.", "IDP SSO Service URL"))
                .bind((ValueProvider<String, String> & Serializable) bean -> bean,
                        (Setter<String, String> & Serializable) (bean, fieldValue) -> bean = fieldValue);
        form.addFormItem(idpSsoServiceUrlField, createLabel(controller.getMessage("IDP SSO Service URL"), true));

        idpMetadataUrlField.setWidthFull();
        // The metadata URL and certificate binders share one rule: a non-empty value in either
        // field (or the properties file parameter) satisfies both, and both show the same message
        // when neither is filled.
        idpMetadataUrlBinder.forField(idpMetadataUrlField)
                .withValidator((SerializablePredicate<String> & Serializable) value -> propertiesFileParameterSet || !idpMetadataUrlField.isEmpty() || !idpCertField.isEmpty(),
                        controller.getMessage("You must specify either the metadata URL or a certificate path."))
                .bind((ValueProvider<String, String> & Serializable) bean -> bean,
                        (Setter<String, String> & Serializable) (bean, fieldValue) -> bean = fieldValue);
        form.addFormItem(idpMetadataUrlField, createLabel(controller.getMessage("IDP Metadata URL"), false));

        idpCertField.setWidthFull();
        idpCertBinder.forField(idpCertField)
                .withValidator((SerializablePredicate<String> & Serializable) value -> propertiesFileParameterSet || !idpMetadataUrlField.isEmpty() || !idpCertField.isEmpty(),
                        controller.getMessage("You must specify either the metadata URL or a certificate path."))
                .bind((ValueProvider<String, String> & Serializable) bean -> bean,
                        (Setter<String, String> & Serializable) (bean, fieldValue) -> bean = fieldValue);
        form.addFormItem(idpCertField, createLabel(controller.getMessage("Path to IDP x509 Certificate"), false));

        organizationNameField.setWidthFull();
        form.addFormItem(organizationNameField, createLabel(controller.getMessage("SP Organization Name"), false));

        organizationDisplayNameField.setWidthFull();
        form.addFormItem(organizationDisplayNameField, createLabel(controller.getMessage("SP Organization Display Name"), false));

        organizationUrlField.setWidthFull();
        form.addFormItem(organizationUrlField, createLabel(controller.getMessage("SP Organization URL"), false));

        organizationLanguageField.setWidthFull();
        form.addFormItem(organizationLanguageField, createLabel(controller.getMessage("SP Organization Language"), false));

        roleGroupMapField.setWidthFull();
        // Focusing the role group map opens an editor dialog instead of plain typing; the
        // inherited flag keeps repeated focus events from opening more dialogs while it stays
        // true, and this listener never clears it.
        roleGroupMapField.addFocusListener((ComponentEventListener<FocusNotifier.FocusEvent<com.vaadin.flow.component.textfield.TextArea>> & Serializable) event -> {
            if (!showingRoleGroupMapDialog) {
                showingRoleGroupMapDialog = true;
                roleGroupMapDialog = new RoleGroupMapDialog(controller.getMessage("The role group map allows SAML users to log in without having a corresponding console user if they are a member of one of the specified groups. Each SAML group is mapped to a console role ID. If a user is a member of multiple groups, the group that is specified first will take priority. The map does not account for group inheritance, meaning that each individual group must be specified."), controller.getMessage("SAML Group"), roleGroupMapField, null);
                roleGroupMapDialog.open();
            }
        });
        form.addFormItem(roleGroupMapField, createLabel(controller.getMessage("Role Group Map"), false));

        groupAttributeField.setWidthFull();
        form.addFormItem(groupAttributeField, createLabel(controller.getMessage("Group Attribute"), false));        

        // Called only after every field has been created and bound, so whatever it populates is
        // already in place.
        refresh();

        add(form);

        // The test button saves nothing; as the dialog text states, unsaved edits do not take part
        // in the test.
        Button testButton = new Button(controller.getMessage("Test"), (ComponentEventListener<ClickEvent<Button>> & Serializable) event -> {
            new SamlTestDialog().open();
        });
        Button saveButton = UiUtils.createPrimaryButton(controller.getMessage("Save"), (ComponentEventListener<ClickEvent<Button>> & Serializable) event -> {
            save();
        }, false);
        // Users without write privilege on the SSO screen get a disabled Save button with a
        // tooltip naming their role.
        if(controller.getConsoleUser().hasPrivilegeWrite("SSO Screen")) {
        	saveButton.setEnabled(true);
        } else {
        	saveButton.setEnabled(false);
        	saveButton.getElement().setAttribute("title", String.format("Your role '%s' does not have the privileges needed for this action.",controller.getConsoleUser().getRole()));
        }
        add(new HorizontalLayout(testButton, saveButton));

    }

    /**
     * Required labels get the "required" CSS class; each field's own required indicator is toggled
     * separately in refreshParameters.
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
        TypedProperties allProperties = getTypedProperties();

        // The properties file parameter is searched in up to three places: the merged properties
        // first; then, if the target is the external ID, the parameter service's value; otherwise,
        // for any target other than all, the ALL/ALL database parameters. For example, a specific
        // node group target whose file is set only under ALL/ALL ends up true through the last
        // branch, while for the all target the merged properties alone decide.
        propertiesFileParameterSet = StringUtils
                .isNotBlank(allProperties.get("console.auth.saml.properties.file"));
        if (!propertiesFileParameterSet) {
            if (selectedTarget.equals(externalID)) {
                propertiesFileParameterSet = StringUtils
                        .isNotBlank(parameterService.getString("console.auth.saml.properties.file"));
            } else if (!selectedTarget.equals(all)) {
                propertiesFileParameterSet = StringUtils
                        .isNotBlank(parameterService.getDatabaseParameters("ALL", "ALL")
                                .get("console.auth.saml.properties.file"));
            }
        }

        spNameIdFormatField.setRequiredIndicatorVisible(!propertiesFileParameterSet);
        String spNameIdFormat = allProperties.get("console.auth.saml.sp.nameid.format", "");
        // Empty or unrecognized stored formats fall back to the unspecified format, so a stored ""
        // or a misspelt URI is shown, and would be saved, as the unspecified URI.
        if (nameIdFormatList.contains(spNameIdFormat)) {
            spNameIdFormatField.setValue(spNameIdFormat);
        } else {
            spNameIdFormatField.setValue("urn:oasis:names:tc:SAML:1.1:nameid-format:unspecified");
        }

        idpEntityIdField.setRequiredIndicatorVisible(!propertiesFileParameterSet);
        idpSsoServiceUrlField.setRequiredIndicatorVisible(!propertiesFileParameterSet);
        idpEntityIdField.setValue(allProperties.get("console.auth.saml.idp.entityid", ""));
        idpSsoServiceUrlField.setValue(allProperties.get("console.auth.saml.idp.sso.service.url", ""));
        idpMetadataUrlField.setValue(allProperties.get("console.auth.saml.idp.metadata.url", ""));
        idpCertField.setValue(allProperties.get("console.auth.saml.idp.cert", ""));
        // isValid checks the rule without marking fields; only when the metadata/certificate rule
        // already holds are both binders validated, which updates their displayed status without
        // flagging a freshly loaded form that has neither value.
        if (idpMetadataUrlBinder.isValid()) {
            idpMetadataUrlBinder.validate();
            idpCertBinder.validate();
        }

        organizationNameField.setValue(allProperties.get("console.auth.saml.organization.name", ""));
        organizationDisplayNameField
                .setValue(allProperties.get("console.auth.saml.organization.display.name", ""));
        organizationUrlField.setValue(allProperties.get("console.auth.saml.organization.url", ""));
        organizationLanguageField
                .setValue(allProperties.get("console.auth.saml.organization.language", ""));

        roleGroupMapField.setValue(allProperties.get("console.auth.saml.role.group.map", ""));
        // Unlike the other fields, which default to empty, the group attribute defaults to "group"
        // when no value is stored.
        groupAttributeField.setValue(allProperties.get("console.auth.saml.groupAttribute", "group"));
    }

    private void save() {
        // The non-short-circuit & runs every binder even after one fails, so all invalid fields
        // show their messages at once rather than only the first.
        if (spNameIdFormatBinder.validate().isOk() & idpEntityIdBinder.validate().isOk()
                & idpSsoServiceUrlBinder.validate().isOk() & idpMetadataUrlBinder.validate().isOk()
                & idpCertBinder.validate().isOk()) {
            // Every key is written on each save, with empty text fields stored as empty strings
            // rather than left out.
            Map<String, Object> parameterMap = new HashMap<String, Object>();
            parameterMap.put("console.auth.saml.sp.nameid.format", spNameIdFormatField.getValue());
            parameterMap.put("console.auth.saml.idp.entityid", idpEntityIdField.getValue());
            parameterMap.put("console.auth.saml.idp.sso.service.url", idpSsoServiceUrlField.getValue());
            parameterMap.put("console.auth.saml.idp.metadata.url", idpMetadataUrlField.getValue());
            parameterMap.put("console.auth.saml.idp.cert", idpCertField.getValue());

            parameterMap.put("console.auth.saml.organization.name", organizationNameField.getValue());
            parameterMap.put("console.auth.saml.organization.display.name", organizationDisplayNameField.getValue());
            parameterMap.put("console.auth.saml.organization.url", organizationUrlField.getValue());
            parameterMap.put("console.auth.saml.organization.language", organizationLanguageField.getValue());

            parameterMap.put("console.auth.saml.role.group.map", roleGroupMapField.getValue());
            parameterMap.put("console.auth.saml.groupAttribute", groupAttributeField.getValue());

            saveParameters(parameterMap, "Save SAML Configuration", idpEntityIdField.getValue());
            // The success notice appears once saveParameters returns without throwing.
            CommonUiUtils.notify(controller.getMessage("Successfully saved SAML configuration"));
        } else {
            CommonUiUtils.notify(controller.getMessage("Failed to save SAML configuration"));
        }
    }

    /**
     * Inner (non-static) class so it can reach the tab's controller; shows an explanatory note and
     * puts a link to the engine's SAML test page in the footer.
     */
    class SamlTestDialog extends UIDialog {

        private static final long serialVersionUID = 1L;

        public SamlTestDialog() {
            super(SamlSsoTab.this.controller, "SAML Test");
            setWidth("710px");

            // The dialog's standard apply button is hidden because the footer link takes its
            // place.
            applyButton.setVisible(false);
            // This button only closes the dialog; the enclosing anchor performs the navigation,
            // opening the test page in a new tab.
            Button testButton = UiUtils.createPrimaryButton(controller.getMessage("Test"), (ComponentEventListener<ClickEvent<Button>> & Serializable) event -> {
                close();
            }, false);
            testButton.setIcon(new Icon(VaadinIcon.EXTERNAL_LINK));
            Anchor testAnchor = new Anchor();
            // fetchCurrentURL answers asynchronously, so the href is filled in only once the
            // browser reports its URL; every "/app" in the path is replaced, e.g. "/console/app"
            // with engine name "node1" becomes "/console/saml/node1/test".
            UI.getCurrent().getPage().fetchCurrentURL((SerializableConsumer<URL> & Serializable) url -> testAnchor.setHref(url.getPath().replace("/app", "/saml/" + controller.getSymmetricEngine().getEngineName() + "/test")));
            testAnchor.setTarget("_blank");
            testAnchor.add(testButton);
            getFooter().add(testAnchor);
        }

        @Override
        protected void addComponentsToLayout(VerticalLayout fieldLayout) {
            Span spacer = new Span();
            // The %s in the message template is filled with the engine name, telling the user
            // whose saved parameters the test will use.
            Html description = new Html(controller.getMessage("<ul>" + "<li>The SAML test will use the parameters that are set for the '%s' node</li>" + "<li>You must save your changes if you want them to apply when you run the SAML test</li>" + "</ul>", controller.getSymmetricEngine().getEngineName()));
            fieldLayout.add(spacer, description);
        }

    }

}
