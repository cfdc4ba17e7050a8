/*
 * Validates external IDs for a Vaadin binder field. It rejects empty input, IDs already held by
 * known nodes, and values that are blank or contain a fixed set of punctuation characters. The
 * taken IDs are read once, in the constructor, and only when the uniqueness parameter is enabled;
 * otherwise the uniqueness check always passes.
 */
package com.norsator.symmetric.console.ui.wizard.db;

import com.vaadin.flow.data.binder.ValidationResult;
import com.vaadin.flow.data.binder.Validator;
import com.vaadin.flow.data.binder.ValueContext;

import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.model.Node;

public class ExternalIdValidator implements Validator<String>{

    private static final long serialVersionUID = 1L;
    
    /**
     * A snapshot taken at construction, so nodes added afterwards are not seen.
     */
    Set<String> externalIds = new HashSet<>();
    
    public ExternalIdValidator(ISymmetricEngine engine) {
        
        // A null engine leaves the set empty.
        if (engine != null && engine.getParameterService().is("external.id.is.unique.enabled")) {
            for (Node node : engine.getNodeService().findAllNodes()) {
                externalIds.add(node.getExternalId());
            }
        }
    }

    @Override
    public ValidationResult apply(String value, ValueContext context) {
        // Checks run in order and the first failure wins. For example, "" gets the enter-an-ID
        // message, while "   " passes the length and uniqueness checks and then fails the
        // character check as blank.
        if (value.length() == 0) {
            return ValidationResult.error("Please Enter an External ID");
        } else if (!isUnique(value)) {
            return ValidationResult.error("External ID is already in use. Please choose a new ID.");
        } else if (!isValidChars(value)) {
            return ValidationResult.error("External ID contains invalid character(s) and/or whitespace.");
        } else {
            return ValidationResult.ok();
        }
    }
    
    /**
     * Has no separate empty check, but an empty value still fails because isValidChars treats it
     * as blank.
     */
    public boolean isValid(String value) {
        return isUnique(value) && isValidChars(value);
    }
    
    private boolean isUnique(String value) {
        return !externalIds.contains(value);
    }
    
    private boolean isValidChars(String value) {
        boolean isValid = true;
        // Only wholly blank values are rejected here; a value with an inner space, such as "a b",
        // passes this check.
        if (StringUtils.isBlank(value)) {
            isValid = false;
        } else if (value.contains("<") || value.contains(">") || value.contains("[") || value.contains("]") ||
                value.contains("{") || value.contains("}") || value.contains("|") || value.contains("^") ||
                value.contains("%") || value.contains("\\") || value.contains("~") ||
                value.contains("`") || value.contains("#") || value.contains("&")) {
            isValid = false;
        } 
        return isValid;
    }
}
