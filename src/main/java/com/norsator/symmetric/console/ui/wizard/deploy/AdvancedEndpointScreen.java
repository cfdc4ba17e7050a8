/*
 * Shows a wizard screen for editing one deployment endpoint's advanced settings, under a header
 * made of a localized title, the endpoint type's icon and the engine name. The settings panel is
 * an anonymous subclass of AbstractAdvancedSettingsLayout. Its hooks for the database platform,
 * the local-infile state and the BCP lookup all forward to the endpoint passed in. Moving on saves
 * the panel before the inherited navigation picks the next screen.
 */
package com.norsator.symmetric.console.ui.wizard.deploy;

import com.norsator.symmetric.console.ui.common.DatabaseSetupUtils;
import com.norsator.symmetric.console.ui.common.IUIController;
import com.norsator.symmetric.console.ui.common.UiUtils;
import com.norsator.symmetric.console.ui.wizard.AbstractAdvancedSettingsLayout;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.html.H4;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;

import org.norsator.db.platform.IDatabasePlatform;

public class AdvancedEndpointScreen extends AbstractDeployWizardScreen {

    private static final long serialVersionUID = 1L;

    private AbstractAdvancedSettingsLayout advancedSettingsLayout;

    public AdvancedEndpointScreen(DeployWizard wizard, IUIController controller,
            DeployWizardEndpoint endpoint) {
        super(wizard, controller);
        // The endpoint is stored before the settings layout is built. The anonymous subclass
        // captures the constructor parameter, while inherited methods such as isFinishVisible read
        // this field.
        this.endpoint = endpoint;

        DatabaseSetupUtils.DatabaseType type = endpoint.getType();

        H4 headerStart = new H4(controller.getMessage("Advanced Settings for"));
        headerStart.getStyle().set("padding-right", "10px");

        Component endpointIcon = UiUtils.getEndpointIcon(controller.getContextPath(), type);
        endpointIcon.getStyle().set("height", "32px").set("width", "32px");

        H4 headerEnd = new H4(endpoint.getEngineName());
        headerEnd.getStyle().set("padding-left", "6px");

        HorizontalLayout headerLayout = new HorizontalLayout(headerStart, endpointIcon, headerEnd);
        headerLayout.setSpacing(false);

        // Only an exact "Log-based" capture type counts, and calling equals on the literal makes a
        // null capture type give false instead of throwing.
        boolean isLogBased = "Log-based".equals(endpoint.getCaptureType());

        // The panel starts from the endpoint's advanced properties, and every hook below forwards
        // to the endpoint, so local-infile state set here is kept on the endpoint rather than in
        // the layout.
        advancedSettingsLayout =
                new AbstractAdvancedSettingsLayout(controller, type, isLogBased,
                        endpoint.getAdvancedProperties(), true, true) {
                    private static final long serialVersionUID = 1L;

                    @Override
                    protected IDatabasePlatform getDatabasePlatform() {
                        return endpoint.getDatabasePlatform();
                    }

                    @Override
                    protected void checkLocalInfile() {
                        endpoint.checkLocalInfile();
                    }

                    @Override
                    protected boolean isLocalInfile() {
                        return endpoint.isLocalInfile();
                    }

                    @Override
                    protected boolean localInfileNeedsSet() {
                        return endpoint.localInfileNeedsSet();
                    }

                    @Override
                    protected void setLocalInfileNeedsSet(boolean localInfileNeedsSet) {
                        endpoint.setLocalInfileNeedsSet(localInfileNeedsSet);
                    }

                    @Override
                    protected boolean foundSqlServerBcp() {
                        return endpoint.foundBcp(true);
                    }
                };

        add(headerLayout, advancedSettingsLayout);
    }

    @Override
    public boolean isNextEnabled() {
        // Next is never disabled on this screen, whatever the panel holds.
        return true;
    }

    @Override
    public boolean isFinishVisible() {
        // Finish shows only for a redeployment whose configuration summary screen is skipped, and
        // only when all three getGroupIdForNextScreen lookups return null.
        return !wizard.getContext().isFirstDeployment() &&
                wizard.getContext().skipConfigChangeScreen() &&
                getGroupIdForNextScreen(endpoint.getGroupId(), true, false) == null &&
                getGroupIdForNextScreen(null, false, false) == null &&
                getGroupIdForNextScreen(null, false, true) == null;
    }

    @Override
    public IDeployWizardScreen next() {
        // Saving first stores the panel's values before super.next() builds whatever screen
        // follows, and a later Previous returns to this same instance.
        advancedSettingsLayout.save();
        return super.next();
    }

    @Override
    public String getDocAnchor() {
        return "/doc/html/user-guide.html#_advanced_endpoint_settings";
    }

}
