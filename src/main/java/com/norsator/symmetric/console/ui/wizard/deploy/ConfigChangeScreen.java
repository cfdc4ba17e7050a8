/*
 * Builds the deployment wizard's configuration summary. For every link of every changed canvas
 * endpoint it shows table, subset rule and transform counts along with the names added or removed.
 * When the configuration was imported from a file, it also shows count-only rows for the remaining
 * links. A license-violation panel can appear when the endpoint list is empty, and while it is
 * present Next is disabled. Next then leads to the license key screen, to the admin user screen on
 * a first deployment, or straight to deployment.
 */
package com.norsator.symmetric.console.ui.wizard.deploy;

import com.norsator.symmetric.console.ui.canvas.ConfigCanvas;
import com.norsator.symmetric.console.ui.canvas.ConfigCanvasContext;
import com.norsator.symmetric.console.ui.canvas.ConfigCanvasEndpoint;
import com.norsator.symmetric.console.ui.canvas.ConfigCanvasLink;
import com.norsator.symmetric.console.ui.canvas.ConfigCanvasTransformTable;
import com.norsator.symmetric.console.ui.common.IUIController;
import com.norsator.symmetric.console.ui.common.UiUtils;
import com.vaadin.flow.component.orderedlayout.FlexLayout;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ConfigChangeScreen extends AbstractDeployWizardScreen {

    private static final long serialVersionUID = 1L;

    private VerticalLayout licenseViolationLayout;

    public ConfigChangeScreen(DeployWizard wizard, IUIController controller) {
        super(wizard, controller,
                controller.getMessage("Configuration Summary"));

        // The license check runs only when the context lists no endpoints; otherwise
        // licenseViolationLayout stays null and Next stays enabled.
        if (wizard.getContext().getEndpointList().isEmpty()) {
            licenseViolationLayout = getLicenseViolationLayout(false);
            if (licenseViolationLayout != null) {
                add(licenseViolationLayout);
            }
        }

        ConfigCanvasContext canvasContext = wizard.getCanvas().getContext();

        if (wizard.getContext().importedConfigFromFile()) {
            String importInfoMessage = controller.getMessage("Configuration was imported from a file");
            String importedFileName = canvasContext.getImportedFileName();
            // Without a recorded file name the generic import message is kept.
            if (importedFileName != null) {
                importInfoMessage = controller.getMessage("Configuration was imported from the following file: %s", importedFileName);
            }
            add(ConfigCanvas.createInfoLayout(importInfoMessage));
        }

        // Each key is the source endpoint GUID followed by the target GUID, so endpoint "A"
        // linking to "B" is recorded as "AB". The import loop below uses the same key to skip
        // links already shown with their changes.
        Set<String> changedGuidSet = new HashSet<>();
        for (ConfigCanvasEndpoint changedEndpoint : wizard.getContext().getChangedCanvasEndpointList()) {
            for (ConfigCanvasLink changedLink : changedEndpoint.getLinkList()) {
                addChangedLinkLayout(changedEndpoint, changedLink);
                changedGuidSet.add(changedEndpoint.getGuid() + changedLink.getTargetEndpointGuid());
            }
        }

        if (wizard.getContext().importedConfigFromFile()) {
            for (ConfigCanvasEndpoint endpoint : wizard.getContext().getCanvasEndpointList()) {
                for (ConfigCanvasLink link : endpoint.getLinkList()) {
                    String targetEndpointGuid = link.getTargetEndpointGuid();
                    if (!changedGuidSet.contains(endpoint.getGuid() + targetEndpointGuid)) {
                        // Each transform set of the link adds its size, so sets holding 2 and 3
                        // transforms give a count of 5.
                        int transformCount = 0;
                        for (Set<ConfigCanvasTransformTable> transformSet : link.getTransformList()) {
                            transformCount += transformSet.size();
                        }
                        // Unchanged imported links get zero added and zero removed in every count
                        // row.
                        VerticalLayout configItemLayout = new VerticalLayout(
                                UiUtils.createCountLayout(controller,
                                    "<b>%d</b> table", link.getAllTables().size(), 0, 0),
                                UiUtils.createCountLayout(controller,
                                    "<b>%d</b> subset rule", link.getSubsetRuleList().size(), 0, 0),
                                UiUtils.createCountLayout(controller,
                                    "<b>%d</b> transform", transformCount, 0, 0));
                        // Unlike the changed-link path, the target here is looked up only in the
                        // current canvas context, with no fallback to original endpoints.
                        add(UiUtils.createLinkLayout(controller, endpoint,
                                canvasContext.getEndpointByGuid(targetEndpointGuid), configItemLayout));
                    }
                }
            }
        }

        // Add bottom margin
        getChildren().reduce((c0, c1) -> c1).ifPresent(lastChild -> lastChild.getStyle().setMarginBottom("16px"));
    }

    /**
     * Builds one summary row for a changed link. The totals come from the endpoint with the same
     * GUID in the wizard's current canvas endpoint list, while the added and removed names come
     * from the changed link itself.
     */
    private void addChangedLinkLayout(ConfigCanvasEndpoint changedEndpoint, ConfigCanvasLink changedLink) {
        String targetEndpointGuid = changedLink.getTargetEndpointGuid();
        int tableCount = 0, subsetRuleCount = 0, transformCount = 0;
        ConfigCanvasEndpoint endpoint = wizard.getContext().getCanvasEndpointList().stream()
                .filter(e -> e.getGuid().equals(changedEndpoint.getGuid()))
                .findAny().orElse(null);
        // When no current endpoint or link matches, all three totals stay 0, and only the added
        // and removed counts carry information.
        if (endpoint != null) {
            ConfigCanvasLink link = endpoint.getLink(targetEndpointGuid);
            if (link != null) {
                tableCount = link.getAllTables().size();
                subsetRuleCount = link.getSubsetRuleList().size();
                for (Set<ConfigCanvasTransformTable> transformSet : link.getTransformList()) {
                    transformCount += transformSet.size();
                }
            }
        }

        List<String> addedTableNameList = new ArrayList<>(),
                addedSubsetRuleNameList = new ArrayList<>(),
                addedTransformNameList = new ArrayList<>(),
                removedTableNameList = new ArrayList<>(),
                removedSubsetRuleNameList = new ArrayList<>(),
                removedTransformNameList = new ArrayList<>();
        // checkForConfigChanges fills the six lists, passed as added tables, subset rules and
        // transforms followed by removed tables, subset rules and transforms, together with the
        // endpoint's removed flag.
        changedLink.checkForConfigChanges(changedEndpoint.isRemoved(),
                addedTableNameList, addedSubsetRuleNameList, addedTransformNameList,
                removedTableNameList, removedSubsetRuleNameList, removedTransformNameList);

        // Each category gets its count row followed by its added-name panel and then its
        // removed-name panel, in the order tables, subset rules, transforms.
        VerticalLayout configItemLayout = new VerticalLayout(UiUtils.createCountLayout(controller,
                "<b>%d</b> table", tableCount, addedTableNameList.size(), removedTableNameList.size()));
        addIfNotEmpty(configItemLayout, createConfigItemLayout(addedTableNameList, false),
            createConfigItemLayout(removedTableNameList, true));
        configItemLayout.add(UiUtils.createCountLayout(controller,
                "<b>%d</b> subset rule", subsetRuleCount, addedSubsetRuleNameList.size(), removedSubsetRuleNameList.size()));
        addIfNotEmpty(configItemLayout, createConfigItemLayout(addedSubsetRuleNameList, false),
            createConfigItemLayout(removedSubsetRuleNameList, true));
        configItemLayout.add(UiUtils.createCountLayout(controller,
                "<b>%d</b> transform", transformCount, addedTransformNameList.size(), removedTransformNameList.size()));
        addIfNotEmpty(configItemLayout, createConfigItemLayout(addedTransformNameList, false),
            createConfigItemLayout(removedTransformNameList, true));

        ConfigCanvasContext canvasContext = wizard.getCanvas().getContext();
        ConfigCanvasEndpoint targetEndpoint = canvasContext.getEndpointByGuid(targetEndpointGuid);
        // A target GUID not found among the current canvas endpoints is looked up among the
        // original endpoints instead, so the row can still name it.
        if (targetEndpoint == null) {
            targetEndpoint = canvasContext.getOriginalEndpointByGuid(targetEndpointGuid);
        }
        add(UiUtils.createLinkLayout(controller, changedEndpoint, targetEndpoint, configItemLayout));
    }

    private FlexLayout createConfigItemLayout(List<String> itemList, boolean removed) {
        // Removed names are styled "error" and added names "success".
        return UiUtils.createItemLayout(controller, itemList,
                removed ? "error" : "success", 1000);
    }

    /**
     * Any panel with no child components is skipped, so an empty panel adds no blank space under
     * its count row.
     */
    private void addIfNotEmpty(VerticalLayout parentLayout, FlexLayout... layouts) {
        for (FlexLayout layout : layouts) {
            if (layout.getChildren().count() > 0) {
                parentLayout.add(layout);
            }
        }
    }

    @Override
    public boolean isNextEnabled() {
        // Next is disabled only while a license-violation panel is shown.
        return licenseViolationLayout == null;
    }

    @Override
    public boolean isFinishVisible() {
        return !wizard.getContext().isFirstDeployment();
    }

    @Override
    public IDeployWizardScreen next() {
        // Unless the context skips it, the license key screen comes next. Otherwise a first
        // deployment goes on to admin user creation. A redeployment deploys at once and returns
        // null, so DeployWizard.nextScreen() shows no further screen, and deploy() closes the
        // wizard.
        if (!wizard.getContext().skipLicenseKeyScreen()) {
            return new LicenseKeyScreen(wizard, controller);
        }
        if (wizard.getContext().isFirstDeployment()) {
            return new AdminUserScreen(wizard, controller);
        } else {
            wizard.deploy();
            return null;
        }
    }

    @Override
    public String getDocAnchor() {
        return "/doc/html/user-guide.html#_configuration_change_overview";
    }

}
