/*
 * Lets the user name this node, storing the name under "external.id" in the wizard context. An
 * ExternalIdValidator checks the text field through a Binder, and an eager value-change listener
 * enables or disables the wizard's Next button on every keystroke. next() saves the name, builds
 * "sync.url" from the default sync URL and the engine name, then moves to HTTP setup, or shows a
 * notification and returns null when the name is blank.
 */
package com.norsator.symmetric.console.ui.wizard.db;

import com.norsator.symmetric.console.ui.common.IUIController;
import com.norsator.symmetric.console.ui.wizard.IWizardScreen;
import com.vaadin.flow.component.HasValue;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.component.upload.Upload;
import com.vaadin.flow.data.binder.Binder;
import com.vaadin.flow.data.binder.Setter;
import com.vaadin.flow.data.value.ValueChangeMode;
import com.vaadin.flow.function.ValueProvider;

import java.io.Serializable;

import org.apache.commons.lang3.StringUtils;
import org.norsator.vaadin.ui.common.CommonUiUtils;

public class ChooseExternalIdScreen extends AbstractWizardScreen implements IWizardScreen {

    private static final long serialVersionUID = 1L;

    private TextField externalIdField;
    private ExternalIdValidator validator;
    /**
     * Refers to the same context object passed as wizardContext.
     */
    private WizardContext properties;

    public ChooseExternalIdScreen(final ConnectDatabaseWizard connectDatabaseWizard,
            IUIController controller, WizardContext wizardContext) {
        super(controller, "Choose the Node's Name",
                "This name is an external ID used to refer to this node."
                        + "  For example, you might use a location number, application name, or database name. "
                        + "<p/>",
                wizardContext);
        setConnectDatabaseWizard(connectDatabaseWizard);
        this.properties = wizardContext;
        
        validator = new ExternalIdValidator(controller.getSymmetricEngine());

        externalIdField = new TextField(message("Name"));
        // Prefilled from the context, or empty when no external ID has been stored yet.
        externalIdField.setValue(wizardContext.getProperty("external.id", ""));
        add(externalIdField);
        
        // The binder serves only to run the validator; the typed value is saved to the context by
        // updateProperties, not through this binding.
        Binder<String> binder = new Binder<>();
        binder.forField(externalIdField)
              .withValidator(validator)
              .bind((ValueProvider<String, String> & Serializable)
                      (String value) -> value,
                    (Setter<String, String> & Serializable)
                      (String bean, String newValue) -> bean = newValue);

        // EAGER fires the listener on each keystroke rather than on blur, so Next follows the
        // field as it changes.
        externalIdField.setValueChangeMode(ValueChangeMode.EAGER);
        externalIdField.addValueChangeListener((HasValue.ValueChangeListener & Serializable)
            event -> {
                wizardContext.getConnectDatabaseWizard().nextButton.setEnabled(binder.validate().isOk());
        });
        
        addAndExpand(new Span());
    }
    
    @Override
    public void show(Button nextButton, Button lastButton, Button finishButton, Upload uploadLicense) {
        super.show(nextButton, lastButton, finishButton, uploadLicense);
        externalIdField.focus();
    }
    
    @Override
    public boolean last() {
        // Saving on Back keeps the typed name in the context, so it is shown again if the user
        // returns.
        updateProperties();
        return true;
    }

    protected void updateProperties() {
        wizardContext.setProperty("external.id", externalIdField.getValue());
    }

    @Override
    public boolean isFinishEnabled() {
        return false;
    }

    @Override
    public boolean isFinishVisible() {
        return false;
    }
    
    @Override
    public boolean isNextVisible() {
        return true;
    }

    @Override
    public boolean isNextEnabled() {
        String externalId = externalIdField.getValue();
        // Uses the same validator as the binder, so this check and the live button state agree for
        // the same text.
        return validator.isValid(externalId);
    }
    
    @Override
    public IWizardScreen next() {
        updateProperties();
        
        // The engine name is appended directly to the default sync URL's text, with no separator
        // added here.
        wizardContext.setProperty("sync.url", properties.getDefaultSyncUrl().toExternalForm()
                + controller.getSymmetricEngineHolder().getEngineName(wizardContext));

        // Whitespace-only text counts as blank, so a name made only of spaces also keeps the
        // wizard on this screen.
        if (StringUtils.isNotBlank(wizardContext.getProperty("external.id", ""))) {
            return new SetupHttpScreen(getConnectDatabaseWizard(), controller, wizardContext);
        } else {
            CommonUiUtils.notify("Please provide an unique identifier for this node", opened -> getConnectDatabaseWizard().enableShortcuts(!opened));
            return null;
        }
    }
    

}
