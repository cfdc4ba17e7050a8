/*
 * Base class for deploy-wizard screens, built as a Vaadin vertical layout with an optional
 * sub-header and description. It supplies the default navigation: next walks the endpoint list of
 * the shared DeployWizardContext and returns, in order, the advanced-settings screens, the screens
 * for endpoints whose database already holds a node or that duplicate another endpoint, and the
 * time-based capture screens. After those come the config-change, license-key and admin-user
 * screens, or an immediate deploy when none apply. getGroupIdForNextScreen does the per-category
 * search, and checkForNodeInDatabase does the database and engine-file lookups and caches their
 * results on each endpoint.
 */
package com.norsator.symmetric.console.ui.wizard.deploy;

import com.norsator.symmetric.console.model.NodeEngine;
import com.norsator.symmetric.console.ui.common.DatabaseSetupUtils;
import com.norsator.symmetric.console.ui.common.IUIController;
import com.norsator.symmetric.console.ui.common.UiUtils;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;

import org.apache.commons.lang3.StringUtils;
import org.norsator.db.sql.SqlException;
import org.norsator.properties.TypedProperties;
import org.norsator.vaadin.ui.common.Label;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

abstract public class AbstractDeployWizardScreen extends VerticalLayout implements IDeployWizardScreen {

    private static final long serialVersionUID = 1L;
    protected final Logger log = LoggerFactory.getLogger(getClass());

    protected DeployWizard wizard;
    protected IUIController controller;
    protected DeployWizardEndpoint endpoint;
    /**
     * Group ID that next uses when endpoint is null; when endpoint is set, its group ID takes
     * precedence. Neither field is assigned by these constructors.
     */
    protected String groupId;

    public AbstractDeployWizardScreen(DeployWizard wizard, IUIController controller) {
        this(wizard, controller, null, null);
    }

    public AbstractDeployWizardScreen(DeployWizard wizard, IUIController controller, String headerKey) {
        this(wizard, controller, headerKey, null);
    }

    /**
     * Both keys are optional and a null key adds no component, so the two shorter constructors
     * give a screen with only a header or with neither.
     */
    public AbstractDeployWizardScreen(DeployWizard wizard, IUIController controller,
            String headerKey, String descriptionKey) {
        this.wizard = wizard;
        this.controller = controller;
        setPadding(false);
        if (headerKey != null) {
            add(UiUtils.createSubHeader(controller, headerKey));
        }
        if (descriptionKey != null) {
            Label descriptionLabel = new Label(controller.getMessage(descriptionKey));
            descriptionLabel.getStyle().set("margin", null);
            descriptionLabel.setWidth("95%");
            add(descriptionLabel);
        }
    }

    /**
     * Returns null on the first deployment. Otherwise it counts the endpoints that are not remote
     * and passes that count only when node and group violations are checked, else 0; for example,
     * three endpoints with one remote and the flag set pass 2.
     */
    protected VerticalLayout getLicenseViolationLayout(boolean checkForNodeAndGroupViolations) {
        if (!wizard.getContext().isFirstDeployment()) {
            int undeployedNodeCount = (int) wizard.getContext().getEndpointList().stream().filter(e -> !e.isRemote()).count();
            return wizard.getCanvas().getLicenseViolationLayout(
                    checkForNodeAndGroupViolations ? undeployedNodeCount : 0, null,
                    checkForNodeAndGroupViolations, true, false, null);
        }
        return null;
    }

    /**
     * Reports whether an endpoint needs importing, either because its database already holds a
     * node or because another endpoint uses the same URL and user. Remote endpoints, endpoints
     * without a type or URL, and H2 runtimes always give false. The first call does the lookups
     * and stores the outcome on the endpoint; later calls only read that stored outcome.
     */
    protected boolean checkForNodeInDatabase(DeployWizardEndpoint endpoint) {
        boolean importNeeded = false;
        if (!endpoint.isRemote() && endpoint.getType() != null
                && !endpoint.getRuntimeType(true).equals(DatabaseSetupUtils.H2)
                && !StringUtils.isBlank(endpoint.getUrl())) {
            if (endpoint.hasCheckedForExistingNode()) {
                importNeeded = (endpoint.getExistingNode() != null || endpoint.getDuplicateEndpoint() != null);
            } else {
                NodeEngine node = null;
                TypedProperties engineProperties = endpoint.getEngineProperties(controller);
                try {
                    node = DatabaseSetupUtils.checkForNodeInDatabase(engineProperties);
                } catch (SqlException ex) {
                    log.info("No existing node was detected in the database");
                    log.debug("Checking for node in database got exception {}: {}",
                            ex.getClass().getName(), ex.getMessage());
                } catch (Throwable ex) {
                    log.error("Failed to check for node in database", ex);
                }
                String url = engineProperties.getProperty("db.url");
                String userId = engineProperties.getProperty("db.user");
                // After the first deployment the engine files are searched by URL and user: a
                // match fills node when the database gave none, or supplies the engine file name
                // when it did.
                if (!wizard.getContext().isFirstDeployment() && url != null) {
                    NodeEngine nodeEngine = DatabaseSetupUtils.checkForNodeInEngineFile(controller.getSymmetricEngineHolder(),
                            url, userId);
                    if (node == null) {
                        node = nodeEngine;
                    } else if (nodeEngine != null) {
                        node.setEngineFileName(nodeEngine.getEngineFileName());
                    }
                }
                // A duplicate search runs only when the node has no engine file name. It records
                // the first other endpoint with the same URL and user, compared ignoring case,
                // where two null users count as equal.
                if ((node == null || node.getEngineFileName() == null) && url != null) {
                    for (DeployWizardEndpoint otherEndpoint : wizard.getContext().getEndpointList()) {
                        if (!endpoint.equals(otherEndpoint) && url.equalsIgnoreCase(otherEndpoint.getUrl())
                                && StringUtils.equalsIgnoreCase(userId, otherEndpoint.getUserId())) {
                            endpoint.setDuplicateEndpoint(otherEndpoint);
                            break;
                        }
                    }
                }
                endpoint.setCheckedForExistingNode(true);
                endpoint.setExistingNode(node);
                importNeeded = (node != null || endpoint.getDuplicateEndpoint() != null);
            }
        }
        return importNeeded;
    }

    @Override
    public void onOpen() {
    }

    @Override
    public boolean isFinishVisible() {
        return false;
    }

    @Override
    public IDeployWizardScreen next() {
        IDeployWizardScreen nextScreen = null;
        String groupId = endpoint != null ? endpoint.getGroupId() : this.groupId;
        boolean onTimeBasedScreens = this instanceof TimeBasedScreen;
        // On a time-based screen both earlier categories are skipped, so the screen order never
        // goes back to them.
        if (!onTimeBasedScreens) {
            boolean onSymmetricDetectedScreens = this instanceof SymmetricDetectedScreen;
            if (!onSymmetricDetectedScreens) {
                // The advanced search starts after the current group, so each advanced screen
                // leads to the next endpoint that wants one; this search no longer runs once the
                // detected-node screens have begun.
                DeployWizardEndpoint endpointForAdvancedScreen = wizard.getContext()
                        .getEndpointByGroupId(getGroupIdForNextScreen(groupId, true, false));
                if (endpointForAdvancedScreen != null) {
                    return new AdvancedEndpointScreen(wizard, controller, endpointForAdvancedScreen);
                }
            }
            // The detected-node search restarts from the first endpoint unless a detected-node
            // screen is already showing, in which case it continues after the current group. It
            // runs checkForNodeInDatabase, which may query a database the first time it sees an
            // endpoint.
            DeployWizardEndpoint endpointForSymmetricDetectedScreen = wizard.getContext()
                    .getEndpointByGroupId(getGroupIdForNextScreen(onSymmetricDetectedScreens ? groupId : null, false, false));
            if (endpointForSymmetricDetectedScreen != null) {
                return new SymmetricDetectedScreen(wizard, controller, endpointForSymmetricDetectedScreen);
            }
        }
        // The group ID may come from either the endpoint list or the deployed list; the screen
        // gets that endpoint's engine name, or the group ID itself when no endpoint has that
        // group.
        String groupIdForTimeBasedScreen = getGroupIdForNextScreen(onTimeBasedScreens ? groupId : null, false, true);
        if (groupIdForTimeBasedScreen != null) {
            DeployWizardEndpoint endpointForTimeBasedScreen = wizard.getContext()
                    .getEndpointByGroupId(groupIdForTimeBasedScreen);
            nextScreen = new TimeBasedScreen(wizard, controller, groupIdForTimeBasedScreen,
                    endpointForTimeBasedScreen != null ? endpointForTimeBasedScreen.getEngineName()
                            : groupIdForTimeBasedScreen);
        } else if (!wizard.getContext().skipConfigChangeScreen()) {
            nextScreen = new ConfigChangeScreen(wizard, controller);
        } else if (!wizard.getContext().skipLicenseKeyScreen()) {
            nextScreen = new LicenseKeyScreen(wizard, controller);
        } else {
            if (wizard.getContext().isFirstDeployment()) {
                nextScreen = new AdminUserScreen(wizard, controller);
            } else {
                wizard.deploy();
            }
        }
        return nextScreen;
    }

    /**
     * Returns the first endpoint after the one whose group ID equals currentGroupId (or from the
     * start when it is null) that passes the chosen test: showAdvancedScreen, a time-based capture
     * with tables and a URL, or checkForNodeInDatabase. The current endpoint itself is never
     * tested, and a currentGroupId that matches no endpoint finds nothing. For example, with
     * groups A, B, C and current B, only C is tested.
     */
    protected String getGroupIdForNextScreen(String currentGroupId, boolean advanced, boolean timeBased) {
        String nextGroupId = null;
        boolean foundCurrentEndpoint = false;
        for (DeployWizardEndpoint otherEndpoint : wizard.getContext().getEndpointList()) {
            if (currentGroupId == null || foundCurrentEndpoint) {
                if ((advanced ? otherEndpoint.showAdvancedScreen()
                        : timeBased ? ("Time-based (read-only)".equals(otherEndpoint.getCaptureType())
                                && otherEndpoint.hasTablesConfigured() && StringUtils.isNotBlank(otherEndpoint.getUrl()))
                                : checkForNodeInDatabase(otherEndpoint))) {
                    return otherEndpoint.getGroupId();
                }
            } else if (currentGroupId != null && currentGroupId.equals(otherEndpoint.getGroupId())) {
                foundCurrentEndpoint = true;
            }
        }
        // When no endpoint qualifies, a time-based search falls back to the deployed time-based
        // group IDs under the same after-current rule: for [X, Y], null gives X, X gives Y, and Y
        // or a group not in that list gives null.
        if (timeBased) {
            foundCurrentEndpoint = false;
            for (String otherGroupId : wizard.getContext().getDeployedTimeBasedGroupIdList()) {
                if (currentGroupId == null || foundCurrentEndpoint) {
                    nextGroupId = otherGroupId;
                    break;
                } else if (currentGroupId != null && currentGroupId.equals(otherGroupId)) {
                    foundCurrentEndpoint = true;
                }
            }
        }
        return nextGroupId;
    }

    @Override
    public boolean last() {
        return true;
    }
}
