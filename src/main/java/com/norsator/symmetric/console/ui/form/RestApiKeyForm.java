/*
 * Builds and handles a form that creates and deletes REST API keys, which are kept as entries in a
 * properties file. initFields binds three inputs to a RestUser. save validates the inputs, copies
 * them into newItem, and calls saveRestKeys, which generates a random key, stores only its SHA-256
 * hash with the access level, name and description, and then shows the plain key in a dialog.
 * delete rewrites the same file without the entries of each selected user. Both paths read and
 * write through loadProperties and saveProperties, which resolve the file path the same way.
 */
package com.norsator.symmetric.console.ui.form;

import com.norsator.symmetric.console.model.RestUser;
import com.norsator.symmetric.console.ui.common.IUIController;
import com.norsator.symmetric.console.ui.common.NoticeDialog;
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
import org.apache.commons.lang3.StringUtils;
import org.norsator.security.SecurityServiceFactory;
import org.norsator.vaadin.ui.common.CommonUiUtils;

public class RestApiKeyForm extends AbstractForm<RestUser> {

    private static final long serialVersionUID = 1L;

    public RestApiKeyForm(IUIController controller, Set<RestUser> itemSet, boolean newItemFlag, boolean deleteFlag) {
        super(controller, itemSet, newItemFlag, deleteFlag);
    }

    @Override
    public void initFields() {
        // The binder binds by property name, so every string passed to bind below must match a
        // RestUser bean property.
        binder = new Binder<RestUser>(RestUser.class);

        TextField appName = new TextField();
        appName.setId("appName");
        // Blank or whitespace-only names fail. The intersection cast makes the lambda Serializable
        // so it can be serialized along with the binder.
        binder.forField(appName).withValidator(
                (SerializablePredicate<String> & Serializable) value -> !StringUtils.isBlank(value),
                controller.getMessage("%s is required.", "Key Name")).bind("appName");
        appName.setRequiredIndicatorVisible(true);
        
        fieldList.add(new FormField(appName, controller.getMessage("Key Name")));
        
        TextField description = new TextField();
        description.setId("description");
        // Rejects only a value equal to the field's empty value, which is the empty string for a
        // TextField, so unlike the name check a value of only spaces passes.
        binder
                .forField(description)
                .withValidator(
                        (SerializablePredicate<String> & Serializable) value -> !value
                                .equals(description.getEmptyValue()),
                        controller.getMessage("%s is required.", "Key Description"))
                .bind("description");
        
        description.setRequiredIndicatorVisible(true);
        
        fieldList.add(new FormField(description, controller.getMessage("Key Description")));

        // These are the only two access levels offered, and the chosen string becomes the value of
        // the hashed-key property.
        List<String> accessLevelList = new ArrayList<String>();
        accessLevelList.add("readonly");
        accessLevelList.add("readwrite");
        
        Select<String> accessLevel = new Select<String>();
        accessLevel.setItems(accessLevelList);
        accessLevel.setId("accessLevel");
        formatComboBox(accessLevel);
        // Only a null selection fails, which is the case when nothing has been picked.
        binder.forField(accessLevel).withValidator(
                (SerializablePredicate<String> & Serializable) value -> (value != null),
                controller.getMessage("%s is required.", "Access Level")).bind("accessLevel");
        accessLevel.setRequiredIndicatorVisible(true);
        
        fieldList.add(new FormField(accessLevel, controller.getMessage("Access Level")));
    }

    @Override
    protected void generateNewItem() {
        // Empty text keeps the required validators failing until the user types, and readonly is
        // preselected so the select opens with one of its two valid items.
        RestUser user = new RestUser();
        user.setAppName("");
        user.setDescription("");
        user.setAccessLevel("readonly");
        newItem = user;
    }

    @Override
    public boolean save(boolean saveAsCopy) {
        // Nothing is written and no key is generated unless every binding validates; otherwise the
        // method returns false.
        if (binder.validate().isOk()) {
            try {
                binder.writeBean(newItem);
            } catch (ValidationException e) {
                CommonUiUtils.notify("Failed to write to bean");
            }

            // Runs after writeBean so the stored name, description and access level are the values
            // just entered.
            String apiKey = saveRestKeys(newItem);

            // The plain key appears only in this message and in newItem's key field; the file
            // keeps only its hash.
            NoticeDialog dialog = new NoticeDialog(controller, "%s REST API Key",
                    newItem.getAppName(),
                    String.format(
                            "The REST API key is \"%s\".  This key is hashed and cannot be retrieved again.",
                            apiKey));
            dialog.open();

            addEvent("REST API Key Created", newItem.getAppName());
            if (formListener != null) {
                formListener.formSaved();
            }

            return true;
        } else {
            return false;
        }
    }
    
    private String saveRestKeys(RestUser restUser) {
        // A fresh random key is made on every save, so two saves with the same name produce two
        // independent entries.
        String apiKey = SecurityServiceFactory.create().nextSecureHexString(30);

        MessageDigest digest = null;
        
        try {
            // Every Java platform must provide SHA-256, so this branch is not expected to run; if
            // it does, the failure is logged and rethrown unchecked.
            digest = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            log.error(e.getMessage(), e);
            throw new RuntimeException(e);
        }

        // Only the hash of the key is stored; the plain key is shown once to the user
        String hashedApiKey = Base64.encodeBase64String(digest.digest(apiKey.getBytes(StandardCharsets.UTF_8)));
        String appName = restUser.getAppName();
        String description = restUser.getDescription();
        restUser.setKey(apiKey);

        // Read-modify-write: the whole file is loaded, three entries are added, and the whole file
        // is written back. With hash H, the entries are H=accessLevel, H.name=appName and
        // H.description=description, and the 32-byte digest makes H a 44-character Base64 string.
        Properties prop = loadProperties();
        prop.setProperty(hashedApiKey, restUser.getAccessLevel());
        prop.setProperty(hashedApiKey + ".name", appName);
        prop.setProperty(hashedApiKey + ".description", description);

        saveProperties(prop);
        
        return apiKey;
    }

    private void saveProperties(Properties prop) {
        // The path comes from the sym.rest.properties.file system property, defaulting to
        // security/rest.properties relative to the working directory. store replaces the file's
        // contents, and a null comment leaves only the timestamp header line.
        try (FileOutputStream out = new FileOutputStream(new File(System.getProperty("sym.rest.properties.file", "security/rest.properties")))) {
            prop.store(out, null);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            throw new RuntimeException(e);
        }
    }
    
    private Properties loadProperties() {
        Properties prop = new Properties();
        // Uses the same path rule as saveProperties. If the file cannot be opened or parsed, the
        // error is logged and rethrown, so both save and delete stop before anything is written.
        try (FileInputStream in = new FileInputStream(new File(System.getProperty("sym.rest.properties.file", "security/rest.properties")))) {
            prop.load(in);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            throw new RuntimeException(e);
        }
        
        return prop;
    }

    @Override
    public void delete() {
        // Each user gets its own load, edit and store cycle, so the file is written once per
        // selected item.
        for (RestUser user : itemSet) {
            Properties prop = loadProperties();
            // The key names are copied first so entries can be removed without changing the set
            // being iterated. Every entry whose name contains the user's key as a substring is
            // dropped, so entries sharing one prefix are removed together.
            for (Object name : new ArrayList<Object>(prop.keySet())) {
                if (name.toString().contains(user.getKey())) {
                    prop.remove(name);
                }
            }
            saveProperties(prop);
        }

        // A single event covers the whole deletion and names the distinct app names.
        addEvent("REST API Key Deleted",
                itemSet.stream().map(r -> r.getAppName()).collect(Collectors.toSet()));
        if (formListener != null) {
            formListener.formDeleted();
        }
    }

    @Override
    protected List<String> getOrderedFieldIds() {
        // These ids match the ones given to the components in initFields.
        List<String> orderedFields = new ArrayList<String>();
        orderedFields.add("appName");
        orderedFields.add("description");
        orderedFields.add("accessLevel");
        return orderedFields;
    }

    @Override
    public String getKeyId() {
        // Refers to the id set on the Key Name field.
        return "appName";
    }

    @Override
    public String getHelpSectionName() {
        return "_rest_keys";
    }

}
