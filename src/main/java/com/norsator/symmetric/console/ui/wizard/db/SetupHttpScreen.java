/*
 * Shows the sync URL by which other nodes reach this node. The URL starts as the wizard's default
 * URL plus the engine name, a parseable "sync.url" property replaces it, and it is switched to
 * https when the system properties enable only https. The URL is displayed read-only until Edit
 * reveals a text field. updateProperties() stores whichever of the two is visible back into
 * "sync.url" when next() or last() runs, and next() picks the following screen from the context
 * flags.
 */
package com.norsator.symmetric.console.ui.wizard.db;

import com.norsator.symmetric.console.ui.common.IUIController;
import com.norsator.symmetric.console.ui.wizard.IWizardScreen;
import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.textfield.TextField;

import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URL;

import org.apache.commons.lang3.StringUtils;

public class SetupHttpScreen extends AbstractWizardScreen implements IWizardScreen {

    private static final long serialVersionUID = 1L;

    private String syncUrl;
    private TextField syncUrlField;

    public SetupHttpScreen(ConnectDatabaseWizard connectDatabaseWizard, 
            IUIController controller,
            WizardContext properties) {

        super(controller, "Verify Sync URL", 
                "This is the web address where this node can be reached by other nodes.  "
                        + "Typically, it is only changed for networking and load balancing purposes.  "
                        + "It can be accessed on the Manage Nodes screen later. <p/>",
                properties);
        
        setConnectDatabaseWizard(connectDatabaseWizard);

        // The default URL is the base URL's external form with the engine name appended.
        syncUrl = properties.getDefaultSyncUrl().toExternalForm() +
                controller.getSymmetricEngineHolder().getEngineName(wizardContext);
        
        if (StringUtils.isNotBlank(properties.getProperty("sync.url"))) {
            // A malformed "sync.url" is ignored, and the default computed above is kept.
            try {
                syncUrl = new URL(properties.getProperty("sync.url")).toExternalForm();
            } catch (MalformedURLException e) {
            }
        }
        
        // Boolean.getBoolean reads system properties. The rewrite happens only when https.enable
        // is "true" and http.enable is set to something other than "true".
        if (Boolean.getBoolean("https.enable") 
                && System.getProperty("http.enable") != null
                && Boolean.getBoolean("http.enable") == false) {
            // Replaces only the first "http", case-insensitively, and skips the rewrite entirely
            // if "https" already appears anywhere in the URL.
            if (!StringUtils.containsIgnoreCase(syncUrl, "https")) {
                syncUrl = StringUtils.replaceIgnoreCase(syncUrl, "http", "https", 1);
            }
            
            String httpPort = System.getProperty("http.port");
            String httpsPort = System.getProperty("https.port");
            
            if (syncUrl.contains(":" + httpPort)) {
                syncUrl = syncUrl.replace(":" + httpPort, ":" + httpsPort);
            }
        }

        Span syncUrlSpan = new Span(syncUrl);
        
        syncUrlField = new TextField();
        // Stays hidden until Edit is clicked, and its visibility later tells updateProperties
        // which value to store.
        syncUrlField.setVisible(false);
        syncUrlField.setWidth("90%");
        syncUrlField.setLabel("Sync URL");
        syncUrlField.setValue(syncUrl);
        
        Button editButton = new Button(controller.getMessage("Edit"));
        // The switch is one-way: once Edit is clicked, the span and the button do not come back.
        editButton.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) event -> {
            syncUrlSpan.setVisible(false);
            syncUrlField.setVisible(true);
            editButton.setVisible(false);
        }); 
        
        add(syncUrlSpan, syncUrlField, editButton);
        
    }

    @Override
    public boolean isFinishVisible() {
        return false;
    }

    @Override
    public boolean last() {
        // Saves the URL before the wizard ends here, just as next() does.
        updateProperties();
        return true;
    }

    @Override
    public boolean isNextEnabled() {
        return true;
    }

    @Override
    public boolean isFinishEnabled() {
        return false;
    }

    @Override
    public IWizardScreen next() {
        updateProperties();
        // Branch order matters: log capture wins first, then non-server installs go to the
        // summary, then a missing license, and otherwise admin user setup comes next.
        if (wizardContext.isLogCapture()) {
            return new SetupRuntimeDatabaseScreen(getConnectDatabaseWizard(), controller, wizardContext);
        } else if (!wizardContext.isServerInstall()) {
        	return new SummaryScreen(controller, wizardContext);
        } else if (!wizardContext.hasLicense()) {
            return new LicenseKeyScreen(getConnectDatabaseWizard(), controller, wizardContext);
        } else {
        	return new ChooseAdminUserScreen(getConnectDatabaseWizard(), controller, wizardContext);
        }
    }
    
    protected void updateProperties() {
        // Once the field is visible, its text is stored as entered, even if it was never changed.
        if (syncUrlField.isVisible()) {
            wizardContext.setProperty("sync.url", syncUrlField.getValue());            
        } else {
            wizardContext.setProperty("sync.url", syncUrl);
        }
        
    }

}
