/*
 * Creates and deletes REST API keys kept in a properties file, with a form that edits a key's
 * name, description and access level. On save it validates the form, generates a random hex key
 * and stores only its SHA-256 hash, Base64-encoded, as the base of the property names. It then
 * shows the plain key once in a dialog. The file path comes from the sym.rest.properties.file
 * system property, defaulting to security/rest.properties. Each change loads the whole file, edits
 * it and writes it all back, and save writes into newItem, so the form creates keys but does not
 * edit them.
 */
package com.norsator.symmetric.console.impl;

import com.norsator.symmetric.console.model.RestUser;
import com.norsator.symmetric.console.ui.common.ConsoleController;
import com.norsator.symmetric.console.ui.common.KeyDisplayDialog;
import com.vaadin.flow.component.select.Select;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.data.binder.Binder;
import com.vaadin.flow.data.binder.ValidationException;
import com.vaadin.flow.function.SerializablePredicate;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.codec.binary.Base64;
import org.norsator.security.SecurityServiceFactory;
import org.norsator.vaadin.ui.common.CommonUiUtils;

public class RestKeyForm extends AbstractEditForm<RestUser> {
    private static final long serialVersionUID = 1L;

    public RestKeyForm(ConsoleController controller, Set<RestUser> itemSet, boolean newItemFlag) {
        super(controller, itemSet, newItemFlag);
    }

    @SuppressWarnings("unchecked")
	@Override
    public void initFields() {
        binder = new Binder<>(RestUser.class);

        TextField appName = new TextField();
		appName.setId("appName");
		binder.forField(appName)
		.withValidator((SerializablePredicate<String> & Serializable) s -> {
			// An empty name is always rejected, because this form has no bulk exemption.
			return !s.equals(appName.getEmptyValue());
		}, controller.getMessage("%s is required.", "Key Name")) 
		.bind("appName");
		appName.setRequiredIndicatorVisible(true);
		fieldList.add(new FormField(appName, controller.getMessage("Key Name")));

        TextField description = new TextField();
		description.setId("description");
		binder.forField(description)
		.withValidator((SerializablePredicate<String> & Serializable) s -> {
			return !s.equals(description.getEmptyValue());
		}, controller.getMessage("%s is required.", "Key Description")) 
		.bind("description");
		description.setRequiredIndicatorVisible(true);
		fieldList.add(new FormField(description, controller.getMessage("Key Description")));
		
		List<String> accessLevelList = new ArrayList<String>();
		accessLevelList.add("readonly");
		accessLevelList.add("readwrite");

		Select<String> accessLevel = new Select<>(accessLevelList.toArray(new String[accessLevelList.size()]));
		accessLevel.setId("accessLevel");
		formatComboBox(accessLevel);
		binder.forField(accessLevel)
		.withValidator((SerializablePredicate<String> & Serializable) s -> {
			// A null value means no access level has been chosen.
			return s != null;
		}, controller.getMessage("%s is required.", "Access Level")) 
		.bind("accessLevel");
		accessLevel.setRequiredIndicatorVisible(true);
		fieldList.add(new FormField(accessLevel, controller.getMessage("Access Level")));
    }
    
    @Override
    protected void generateNewItem() {
        RestUser user = new RestUser();
        user.setAppName("");
        user.setDescription("");
        // New keys start with blank text and "readonly" preselected as the access level.
        user.setAccessLevel("readonly");
        newItem = user;
    }
    
    @Override
    public boolean save() {
        if (binder.validate().isOk()) {       
            try {
				// A ValidationException only shows a notification, and key generation still goes
				// ahead.
				binder.writeBean(newItem);
			} catch (ValidationException e) {
				CommonUiUtils.notify("Failed to write to bean");
			}
            // The plain key is returned only here; the file keeps just its hash, so the dialog is
            // the one chance to see it.
            String apiKey = saveRestKeys(newItem);
        	KeyDisplayDialog dialog = new KeyDisplayDialog(controller, "%s REST API Key", 
        			newItem.getAppName(), 
        			String.format("The REST API key is \"%s\".  This key is hashed and cannot be retrieved again.", apiKey));
        	dialog.open();
            
            addEvent("REST API Key Created", newItem.getAppName());

            if (formListener != null) {
                formListener.formSaved();
            }
            return true;
        }
        return false;
    }
    
    private String saveRestKeys(RestUser restUser) {

	    final String apiKey = SecurityServiceFactory.create().nextSecureHexString(30);

	    // create hashed key for storage
	    MessageDigest digest = null;
		try {
			digest = MessageDigest.getInstance("SHA-256");
		} catch (NoSuchAlgorithmException e) {
			// SHA-256 is required on every Java platform; a failure is logged and rethrown
			// unchecked.
			log.error(e.getMessage(), e);
			throw new RuntimeException(e);
		}
	    // The Base64 text of the digest becomes the base property name for this key.
	    String hashedApiKey = Base64.encodeBase64String(digest.digest(
	      apiKey.getBytes(StandardCharsets.UTF_8)));
	    
	    String appName = restUser.getAppName();
	    String description = restUser.getDescription();
	    // The plain key is set on the RestUser object itself, while the file receives only the
	    // hash.
	    restUser.setKey(apiKey);
	    
	    Properties prop = loadProperties();
	    // Each key writes three entries: <hash> maps to the access level, and <hash>.name and
	    // <hash>.description hold the text fields.
	    prop.setProperty(hashedApiKey, restUser.getAccessLevel());
	    prop.setProperty(hashedApiKey + ".name", appName);
	    prop.setProperty(hashedApiKey + ".description", description);
	    saveProperties(prop);
	    return apiKey;
    }
    
    private void saveProperties(Properties prop) {
        try (FileOutputStream out = new FileOutputStream(
		    		new File(System.getProperty("sym.rest.properties.file", "security/rest.properties")))) {
		    // store rewrites the whole file from the in-memory set, without a header comment.
		    prop.store(out, null);
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			throw new RuntimeException(e);
		}
    }

    private Properties loadProperties() {
    	Properties prop = new Properties();
        // A missing or unreadable file is not created here; the failure is logged and rethrown as
        // a RuntimeException, which stops the save or delete.
        try (FileInputStream in = new FileInputStream(
            		new File(System.getProperty("sym.rest.properties.file", "security/rest.properties")))) {
            prop.load(in);
            return prop;
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            throw new RuntimeException(e);
        }
    }
    	
    @Override
    public void delete() {
        for (RestUser user : itemSet) {
        	// The file is reloaded for each user so that every removal builds on the previous
        	// write.
        	Properties prop = loadProperties();
    		// Iterating over a copy of the names lets entries be removed inside the loop. Every
    		// property name that contains the user's key as a substring is removed.
    		for (Object name : new ArrayList<Object>(prop.keySet())) {
    		    if (name.toString().contains(user.getKey())) {
    		    	prop.remove(name);
    		    }
    		}
    		saveProperties(prop);
        }
        // The event identifies the deleted keys by app name, since the plain key is not kept.
        addEvent("REST API Key Deleted", itemSet.stream().map(RestUser::getAppName).collect(Collectors.toSet()));
        if (formListener != null) {
            formListener.formDeleted();
        }
    }

	@Override
	protected List<String> getOrderedFieldIds() {
		List<String> orderedFields = new ArrayList<String>();
		orderedFields.add("appName");
		orderedFields.add("description");
		orderedFields.add("accessLevel");
		return orderedFields;
	}

	@Override
	public String getKeyId() {
		return "appName";
	}

	@Override
	public String getHelpSectionName() {
		return "_rest_keys";
	}
}
