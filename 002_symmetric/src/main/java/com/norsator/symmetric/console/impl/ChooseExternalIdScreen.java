/*
 * Wizard step that collects the node's external ID in a text field, checks it on every keystroke,
 * and stores it in the shared SetupState under "external.id". The inner validator requires the ID
 * to be non-empty, not held by a known node, and free of a fixed set of characters, and its result
 * turns the wizard's next button on or off. The value is saved whenever the wizard calls
 * isTitleVisible or getNextStep. getNextStep also derives "sync.url" from the default sync URL and
 * the engine name before moving on to SyncUrlScreen.
 */
package com.norsator.symmetric.console.impl;

import com.norsator.symmetric.console.ui.common.ConsoleController;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.data.binder.Binder;
import com.vaadin.flow.data.binder.ValidationResult;
import com.vaadin.flow.data.binder.Validator;
import com.vaadin.flow.data.binder.ValueContext;
import com.vaadin.flow.data.value.ValueChangeMode;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.model.Node;
import org.norsator.vaadin.ui.common.CommonUiUtils;

public class ChooseExternalIdScreen extends AbstractNodeWizardStep implements WizardScreen {
    private static final long serialVersionUID = 1L;

    private TextField externalIdField;
    private ExternalIdValidator externalIdValidator = new ExternalIdValidator();
    /**
     * Holds the SetupState passed to the constructor; getNextStep reads the default sync URL from
     * it.
     */
    private SetupState properties2;

    public ChooseExternalIdScreen(ConsoleController controller, SetupState properties) {
        super(controller, "Set External ID", "External ID is an identifier that is "
                + "used for naming and referring to this node.  For example, you might "
                + "use a location number, application name, or database name. <p/>",
                properties);
        
        properties2 = properties;

        externalIdField = new TextField(getMessage("External ID"));
        // Pre-fills from an ID saved on an earlier visit, so coming back to this step keeps the
        // previous entry; with none saved the field starts empty.
        externalIdField.setValue(properties.getProperty("external.id", ""));
        this.add(externalIdField);
        
        // The binder only runs the validator and its setter writes nothing back, so the value
        // reaches the setup state only through saveExternalId.
        Binder<String> binder = new Binder<>();
        binder.forField(externalIdField)
              .withValidator(externalIdValidator)
              .bind(value -> value, (value, newValue) -> {value = newValue; });
        
        // EAGER fires the listener below on each keystroke, so the next button is disabled the
        // moment the ID becomes invalid (for example when a '#' is typed) and re-enabled once it
        // is valid again.
        externalIdField.setValueChangeMode(ValueChangeMode.EAGER);
        externalIdField.addValueChangeListener(event -> {
            properties.getWizard().nextButton.setEnabled(binder.validate().isOk());
        });
        
        // The empty span takes up the remaining space below the field.
        this.addAndExpand(new Span());
    }
    
    @Override
    public void configureButtons(Button nextButton, Button lastButton, Button finishButton) {
        super.configureButtons(nextButton, lastButton, finishButton);
        externalIdField.focus();
    }

    /**
     * Saves the current entry as a side effect whenever the wizard asks about title visibility, so
     * the property follows the field even when the user does not advance.
     */
    @Override
    public boolean isTitleVisible() {
        saveExternalId();
        return true;
    }

    protected void saveExternalId() {
        properties.setProperty("external.id", externalIdField.getValue());
    }

    @Override
    public boolean isReadOnly() {
        return false;
    }

    @Override
    public boolean isEnabled() {
        return false;
    }

    @Override
    public boolean isSkippable() {
        return true;
    }

    /**
     * Skips the length check in validateValue, but an empty or blank ID still fails here because
     * isWellFormed rejects blank input.
     */
    @Override
    public boolean isValid() {
        String externalId = externalIdField.getValue();
        return externalIdValidator.isUsableId(externalId);
    }

    @Override
    public WizardScreen getNextStep() {
        // Saves first so that the blank check below sees the current field value. The sync URL is
        // the default sync URL's external form followed by the engine name resolved from these
        // properties, and it is set even when this step then refuses to advance.
        saveExternalId();
        properties.setProperty("sync.url", properties2.getDefaultSyncUrl().toExternalForm() + 
        		                               controller.getSymmetricEngineHolder().getEngineName(properties));
        
        if (StringUtils.isNotBlank(properties.getProperty("external.id", ""))) {
            return new SyncUrlScreen(controller, properties);
        } else {
            // Returning null keeps the wizard on this step; keyboard shortcuts are disabled while
            // the notification is open and re-enabled when it closes.
            CommonUiUtils.notify("Please provide an unique identifier for this node", opened -> getNodeSetupWizard().setShortcutsEnabled(!opened));
            return null;
        }
    }

    /**
     * Validates the external ID field
     */
    class ExternalIdValidator implements Validator<String> {

        private static final long serialVersionUID = 1L;
        /**
         * IDs of known nodes, read once when the validator is built. The set stays empty when
         * there is no engine or when uniqueness checking is off, and then every ID counts as
         * unused.
         */
        Set<String> existingIds = new HashSet<String>();

        public ExternalIdValidator() {
            ISymmetricEngine engine = controller.getSymmetricEngine();
            if (engine != null
                    && engine.getParameterService().is("external.id.is.unique.enabled")) {
                List<Node> nodes = controller.getSymmetricEngine().getNodeService().findAllNodes();
                for (Node node : nodes) {
                    existingIds.add(node.getExternalId());
                }
            }
        }

        /**
         * Checks run in order (empty, in use, characters) and the first failure picks the message.
         * With 'store1' already registered, 'store1' gets the in-use error, while '   ' passes the
         * length check and is then rejected as containing invalid characters.
         */
        public ValidationResult validateValue(String value, ValueContext context) {
            if (value.length() == 0) {
                return ValidationResult.error("Please Enter an External ID");
            } else if (!isUnused(value)) {
                return ValidationResult
                        .error("External ID is already in use. Please choose a new ID.");
            } else if (!isWellFormed(value)) {
                return ValidationResult
                        .error("External ID contains invalid character(s) and/or whitespace.");
            } else {
                return ValidationResult.ok();
            }
        }

        /**
         * Checks that the potential external ID is well formed and is not already used.
         * 
         * @param str The external ID being tested.
         */
        private boolean isUsableId(String str) {
            return isUnused(str) && isWellFormed(str);
        }

        /**
         * Checks if the External ID is not already registered with SymmetricDS.
         * 
         * @param str The external ID being tested.
         */
        private boolean isUnused(String str) {
            return !existingIds.contains(str);
        }

        /**
         * Checks that the external id does not have bad characters.
         * 
         * @param str The external ID being tested.
         */
        private boolean isWellFormed(String str) {
            // Rejects blank input and any string that holds one of the listed characters; for
            // example 'store#1' fails on '#' while 'store-1' passes.
            boolean isValid = true;

            if (StringUtils.isBlank(str)) {
                isValid = false;
            } else if (str.contains("<") || str.contains(">") || str.contains("[")
                    || str.contains("]") || str.contains("{") || str.contains("}")
                    || str.contains("|") || str.contains("^") || str.contains("%")
                    || str.contains("\\") || str.contains("~") || str.contains("`")
                    || str.contains("#") || str.contains("&")) {
                isValid = false;
            }

            return isValid;
        }

        /**
         * The binder calls apply, which delegates to validateValue so that both entry points share
         * the same checks.
         */
        @Override
        public ValidationResult apply(String paramT, ValueContext paramValueContext) {
            return validateValue(paramT, paramValueContext);
        }
    }
}
