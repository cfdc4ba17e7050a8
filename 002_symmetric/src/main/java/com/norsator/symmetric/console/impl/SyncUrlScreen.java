/*
 * Wizard step that lets the user review and edit the sync URL that other nodes use to reach this
 * node, stored as sync.url in the shared SetupState. The field starts from a previously saved
 * sync.url or from a default built from the default sync URL plus the engine name. It is then
 * switched to https when system properties turn HTTP off. saveSyncUrl copies the field into
 * properties, and getNextStep saves it before moving on to ClusterLocksScreen.
 */
package com.norsator.symmetric.console.impl;

import com.norsator.symmetric.console.ui.common.ConsoleController;
import com.vaadin.flow.component.textfield.TextField;

import java.net.MalformedURLException;
import java.net.URL;

import org.apache.commons.lang3.StringUtils;

public class SyncUrlScreen extends AbstractNodeWizardStep implements WizardScreen {
	private static final long serialVersionUID = 1L;
	private TextField syncUrlField;

    public SyncUrlScreen(ConsoleController controller, SetupState properties) {        
        super(controller, "Set Sync URL",
                "Sync URL is the web address where this node can be reached by other nodes.  You normally don't need to change this unless you're using a load balancer in front of this node. "
                        + "<p/>", properties);
        String syncUrl = properties.getDefaultSyncUrl().toExternalForm() + controller.getSymmetricEngineHolder().getEngineName(properties);

        if (StringUtils.isNotBlank(properties.getProperty("sync.url"))) {
            try {
                // A stored value that does not parse as a URL is ignored, and the default is kept.
                URL oldSyncUrl = new URL(properties.getProperty("sync.url"));
                syncUrl = oldSyncUrl.toExternalForm();
            } catch (MalformedURLException ignored) {
            }
        }
        if (Boolean.getBoolean("https.enable") && System.getProperty("http.enable") != null && !Boolean.getBoolean("http.enable")) {
            if (!StringUtils.containsIgnoreCase(syncUrl, "https")) {
                syncUrl = StringUtils.replaceIgnoreCase(syncUrl, "http", "https", 1);
            }
            String httpPort = System.getProperty("http.port");
            String httpsPort = System.getProperty("https.port");
            if (syncUrl.contains(":" + httpPort)) {
                syncUrl = syncUrl.replace(":" + httpPort, ":" + httpsPort);
            }
        }

        syncUrlField = new TextField();
        syncUrlField.setWidth("90%");
        syncUrlField.setLabel("Sync URL");
        syncUrlField.setValue(syncUrl);

        add(syncUrlField);
    }
    
    @Override
    public boolean isEnabled() {
        return false;
    }

    @Override
    public boolean isTitleVisible() {
        // Saves the field each time this is called, so sync.url follows the field even before next
        // is pressed.
        saveSyncUrl();
        return true;
    }
    
    @Override
    public boolean isValid() {
        return true;
    }

    @Override
    public boolean isReadOnly() {
        return false;
    }    

    @Override
    public WizardScreen getNextStep() {
        saveSyncUrl();
        return new ClusterLocksScreen(controller, properties);
    }
    
    protected void saveSyncUrl() {
        properties.setProperty("sync.url", syncUrlField.getValue());
    }

}
