/*
 * Wizard screen with one checkbox for cluster locking. The checkbox value is kept as a string and
 * written into the wizard context whenever the screen is left, backward or forward. Turning
 * locking on also sets node password encryption to false in the context. Going forward leads to
 * the summary screen for a non-server install and to the license key screen otherwise.
 */
package com.norsator.symmetric.console.ui.wizard.db;

import com.norsator.symmetric.console.ui.common.IUIController;
import com.norsator.symmetric.console.ui.wizard.IWizardScreen;
import com.vaadin.flow.component.AbstractField;
import com.vaadin.flow.component.HasValue;
import com.vaadin.flow.component.checkbox.Checkbox;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;

import java.io.Serializable;

public class ClusterLocksScreen extends AbstractWizardScreen implements IWizardScreen {
    private static final long serialVersionUID = 1L;

    /**
     * Starts as false, so leaving without touching the checkbox still records cluster locks as
     * disabled.
     */
    private String clusterLockSetting = "false";

    private Checkbox clusterLockCheckbox;

    public ClusterLocksScreen(ConnectDatabaseWizard connectDatabaseWizard, IUIController controller,
            WizardContext properties) {
        super(controller, "Cluster Locks",
                "Clustering is when two or more nodes are placed behind a load balancer and configured to use the "
                        + "same database for a highly available solution.  You must "
                        + "enable cluster locking for each node in a cluster.",
                properties);
        setConnectDatabaseWizard(connectDatabaseWizard);

        VerticalLayout layout = new VerticalLayout();
        layout.setMargin(true);
        layout.setSpacing(true);
        clusterLockCheckbox = new Checkbox("Enable Cluster Locks");
        // String.valueOf turns the Boolean into the exact text "true" or "false" that saveSettings
        // compares against.
        clusterLockCheckbox.addValueChangeListener((HasValue.ValueChangeListener<AbstractField.ComponentValueChangeEvent<Checkbox, Boolean>> & Serializable) e -> {
            clusterLockSetting = String.valueOf(e.getValue());
        });

        layout.add(clusterLockCheckbox);
        this.add(layout);
    }

    @Override
    public boolean isFinishEnabled() {
        return false;
    }

    @Override
    public boolean last() {
        // Settings are saved on Back as well as on Next, so the property is recorded whichever way
        // the screen is left.
        saveSettings();
        return true;
    }

    /**
     * Saves first, so the context already holds the setting when the next screen is built from it.
     */
    @Override
    public IWizardScreen next() {
        saveSettings();

        if (!wizardContext.isServerInstall()) {
            return new SummaryScreen(controller, wizardContext);
        } else {
            return new LicenseKeyScreen(getConnectDatabaseWizard(), controller, wizardContext);
        }
    }

    /**
     * When locking is disabled only the lock property is written, and any encryption setting
     * already in the context stays as it was.
     */
    protected void saveSettings() {
        wizardContext.setProperty("cluster.lock.enabled", clusterLockSetting);
        if (clusterLockSetting.equals("true")) {
            wizardContext.setProperty("node.password.encrypt.enable", "false");
        }
    }
}
