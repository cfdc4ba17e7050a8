/*
 * Provides a base page for the node setup wizard, which lays out an optional sub-header and
 * description and keeps the shared SetupState that subclasses fill in. loadExistingNode checks the
 * configured database for a node with an identity row, using a short-lived engine. installEngine
 * installs the node through the controller's engine holder, records an "Add Node" console event,
 * stores any license key and saves the admin user. The registration lookups search the
 * controller's running engines for a registration server. The WizardScreen callbacks default to a
 * plain page with Next, Back and Cancel enabled and Finish disabled. The owning dialog is read by
 * createNextStep and by the failure notice in loadExistingNode, so it is expected to be set
 * through setNodeSetupWizard first.
 */
package com.norsator.symmetric.console.impl;

import com.norsator.symmetric.console.model.ConsoleEvent;
import com.norsator.symmetric.console.service.IConsoleUserService;
import com.norsator.symmetric.console.ui.MainWindow;
import com.norsator.symmetric.console.ui.common.ConsoleController;
import com.norsator.symmetric.console.ui.common.UiUtils;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;

import java.util.List;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;
import org.norsator.db.sql.ISqlRowMapper;
import org.norsator.db.sql.Row;
import org.norsator.db.sql.SqlException;
import org.norsator.symmetric.ClientSymmetricEngine;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.model.Node;
import org.norsator.symmetric.model.NodeGroupLink;
import org.norsator.vaadin.ui.common.CommonUiUtils;
import org.norsator.vaadin.ui.common.Label;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds functionality common to several of the registration wizard's pages
 */

public abstract class AbstractNodeWizardStep extends VerticalLayout implements WizardScreen {

    private static final long serialVersionUID = 1L;

    /**
     * Built from getClass(), so log lines name the concrete subclass rather than this base class.
     */
    final protected Logger log = LoggerFactory.getLogger(getClass());
    
    protected ConsoleController controller;

    /**
     * Shared setup state, used both as engine properties and as the source of group id, external
     * id, license key and admin user.
     */
    protected SetupState properties;
    
    private NodeSetupDialog nodeSetupWizard;

    /**
     * A null titleKey adds no header and a null descriptionKey adds no label. A blank but non-null
     * description key, such as " ", still adds a label with empty text, so the layout keeps its
     * spacing.
     */
    public AbstractNodeWizardStep(ConsoleController controller, String titleKey, String descriptionKey, 
            SetupState properties) {
    	
        this.controller = controller;
        setSpacing(true);
        this.getStyle().set("margin", "0 0 16px 0");

        if (titleKey != null) {       
            add(UiUtils.createSubHeader(controller, titleKey));
        }
        
        if (descriptionKey != null) {      
            Label description = new Label(StringUtils.isBlank(descriptionKey) ? "" : controller.getMessage(descriptionKey));
            description.getStyle().set("margin", null);
            description.setWidth("605px");
            add(description);
        }
        
        this.properties = properties;
    }
    
    /**
     * Returns the node whose id also appears in the identity table, or null. A query failure
     * reported as SqlException is treated as "no node yet". Any other failure is logged and shown
     * to the user, and also yields null.
     */
    protected Node loadExistingNode() {
        ClientSymmetricEngine engine = null;
        try {        
            // The engine is given a new Properties object whose defaults are the setup state, so
            // every lookup falls through to the wizard's values.
            engine = new ClientSymmetricEngine(new Properties(properties), false);
            String prefix = engine.getParameterService().getTablePrefix();
            // Table names come from the engine's configured prefix; for example, prefix "sym"
            // queries sym_node filtered by sym_node_identity.
            String sql = "select node_id, node_group_id, external_id, sync_url, symmetric_version from " + prefix
                    + "_node where node_id in (select node_id from " + prefix + "_node_identity)";
            return engine.getSqlTemplate().queryForObject(sql, new ISqlRowMapper<Node>() {
                public Node mapRow(Row rs) {
                    Node node = new Node();
                    node.setNodeId(rs.getString("node_id"));
                    node.setNodeGroupId(rs.getString("node_group_id"));
                    node.setExternalId(rs.getString("external_id"));
                    node.setSyncUrl(rs.getString("sync_url"));
                    node.setSymmetricVersion(rs.getString("symmetric_version"));
                    return node;
                }
            });
        } catch (SqlException ex) {
            // Logged at info with the exception only at debug, because a missing node is an
            // expected outcome here.
            log.info("No existing node was detected in the database");
            log.debug("Checking for node in database got exception {}: {}", ex.getClass().getName(), ex.getMessage());    
        } catch (Throwable ex) {
        	log.error("Failed to check for node in database", ex);
        	// The notice's open/close callback turns the setup dialog's keyboard shortcuts off
        	// while it is open and back on when it closes.
        	CommonUiUtils.notify(String.format("The installation of the node failed because: %s.  Please check the log files for additional details about the failure.", ex.getClass().getName() + ": " + ex.getMessage()),
                    opened -> {nodeSetupWizard.setShortcutsEnabled(!opened);});
            return null;
        } finally {
            if (engine != null) {
                // The temporary engine is destroyed on every path, including the successful return
                // from inside the try block.
                engine.destroy();
            }
        }
        return null;
    }
    
    /**
     * The defaults below describe an ordinary middle page: standard buttons, not first, not
     * skippable, not terminal, and always valid. Subclasses override only what differs.
     */
    @Override
    public void configureButtons(Button nextButton, Button lastButton, Button finishButton) {
        // Do nothing here
    }

    @Override
    public boolean hasCustomButtons() {
        return false;
    }

    @Override
    public boolean isFirstStep() {
        return false;
    }

    @Override
    public void onShow() {
        // do nothing here
    }

    @Override
    public boolean isSkippable() {
        return false;
    }

    @Override
    public boolean isReadOnly() {
        return false;
    }

    @Override
    public void onNext() {
        // Do nothing here
    }

    @Override
    public void onBack() {
        // Do nothing here
    }

    @Override
    public boolean isNextEnabled() {
        return true;
    }

    @Override
    public boolean isNextVisible() {
        return true;
    }

    @Override
    public boolean isCompleteable() {
        return true;
    }

    @Override
    public boolean isBackEnabled() {
        return true;
    }

    @Override
    public boolean isValid() {
        return true;
    }

    @Override
    public boolean isFinishEnabled() {
        return false;
    }

    @Override
    public boolean isCancelEnabled() {
        return true;
    }

    @Override
    public boolean isTerminal() {
        return false;
    }

    @Override
    public boolean isModal() {
        return false;
    }
    
    @Override
    public WizardScreen getNextStep() {
        return null;
    }
    
    @Override
    public boolean needsSetup() {
        return false;
    }

    /**
     * A null result from install is turned into a RuntimeException. Other checked exceptions are
     * wrapped, and runtime exceptions pass through unchanged, so callers only ever see unchecked
     * failures.
     */
    protected ISymmetricEngine installEngine() {
    	ISymmetricEngine engine = null;
        try {
            engine = controller.getSymmetricEngineHolder().install(properties, (MainWindow)controller);
            if (engine == null)
            {
                throw new RuntimeException("The installation of the node failed.  Please check the log files for details about the failure.");
            }
            
            String externalId = properties.getProperty("external.id");
            String group = properties.getProperty("group.id");
            
            // The event target joins the group and the external id; for example, group "store" and
            // external id "001" give "store-001".
            controller.getConsoleEventService().addEvent(new ConsoleEvent(getEventUserId(), "Add Node", group + "-" + externalId, properties.getProperty("external.id"), null, null));
            
            // The license key is saved only when the setup state carries one, as a parameter
            // recorded as updated by "wizard".
            if (properties.getLicenseKeyText() != null) {
                engine.getParameterService().saveParameter("ALL", "ALL", ExtensionConstants.LICENSE_PARAM_KEY, properties.getLicenseKeyText(), "wizard");
            }
                        
            // The admin user is saved only after the engine installed without error.
            saveConsoleUser();
            return engine;           
        } catch (RuntimeException e) {
        	throw e;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
    
    protected void saveConsoleUser() {
        if (properties.getAdminUser() != null) {
            IConsoleUserService service = controller.getConsoleUserService();
            service.save(properties.getAdminUser());
        }
    }   
    
    /**
     * Prefers the logged-in console user; if there is none, it falls back to the admin user being
     * created, and otherwise to "Unknown".
     */
    protected String getEventUserId() {
        String userId = controller.getConsoleUser() == null ? (properties.getAdminUser() != null ? 
                properties.getAdminUser().getUserId() : "Unknown") : 
                    (controller.getConsoleUser() != null ? controller.getConsoleUser().getUserId() 
                            : "Unknown");    
        return userId;
    }
    
    protected String getMessage(String messageKey, Object... args) {
        return controller.getMessage(messageKey, args);
    }

    public NodeSetupDialog getNodeSetupWizard() {
        return nodeSetupWizard;
    }

    public void setNodeSetupWizard(NodeSetupDialog nodeSetupWizard) {
        this.nodeSetupWizard = nodeSetupWizard;
    }
    
    /**
     * Scans every engine without stopping, so if several report themselves as registration
     * servers, the last one in the list wins; returns null if none do.
     */
    public ISymmetricEngine findRegistrationServer() {
        ISymmetricEngine regEngine = null;
        for (ISymmetricEngine engine : controller.getSymmetricEngines()) {
            if (engine.getNodeService().isRegistrationServer()) {
                regEngine = engine;
            }
        }
        return regEngine;
    }

    /**
     * Returns the first registration server that has a node group link naming this wizard's group
     * as source or target. If no such link exists, or group.id is unset, it returns null.
     */
    protected ISymmetricEngine findRegistrationEngine(SetupState properties) {     
        String myGroupId = getGroupId(properties);
        
        for (ISymmetricEngine curEngine : controller.getSymmetricEngines()) {
            if (curEngine.getNodeService().isRegistrationServer()) {
                List<NodeGroupLink> links = curEngine.getConfigurationService().getNodeGroupLinks(false);
                for (NodeGroupLink nodeGroupLink : links) {
                    if (nodeGroupLink.getSourceNodeGroupId().equals(myGroupId) || nodeGroupLink.getTargetNodeGroupId().equals(myGroupId)) {
                        return curEngine;
                    }
                }
            }
        }

        return null;
    }
    
    protected boolean hasRegistrationGroup(SetupState properties) {
        return getRegistrationGroupId(properties) != null;
    }

    /**
     * The result is the group of the registration server's own cached identity, not the group of
     * the node being set up.
     */
    protected String getRegistrationGroupId(SetupState properties) {
        ISymmetricEngine engine = findRegistrationEngine(properties);
        if (engine != null) {
            return engine.getNodeService().getCachedIdentity().getNodeGroupId();
        } else {
            return null;
        }
    }    
    
    protected String getGroupId(SetupState properties) {
        return properties.getProperty("group.id");
    }
    
    /**
     * Hands the same dialog and setup state to the registration URL page, so values entered so far
     * carry forward.
     */
    public WizardScreen createNextStep() {
        return new RegistrationUrlScreen(getNodeSetupWizard(), controller, properties);
    }

    @Override
    public WizardScreen getFinishStep() {
        return null;
    }
}
