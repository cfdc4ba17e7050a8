/*
 * Base layout for the data-load wizard screens. The constructor stacks an optional translated
 * sub-header and an optional description label, then keeps the wizard, controller and load context
 * for subclasses. Every permission and visibility query answers false, every lifecycle hook does
 * nothing and getNextScreen returns null, so a subclass must override whatever its step needs.
 * hasOlderNodes combines the load context with the engine's identity node to detect source nodes
 * older than 3.8.
 */
package com.norsator.symmetric.console.impl;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;

import org.apache.commons.lang3.StringUtils;
import org.norsator.symmetric.Version;
import org.norsator.symmetric.model.Node;
import org.norsator.vaadin.ui.common.Label;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.norsator.symmetric.console.ui.common.ConsoleController;
import com.norsator.symmetric.console.ui.common.UiUtils;

public abstract class AbstractWizardScreen extends VerticalLayout
        implements WizardScreen2 {
    
	private static final long serialVersionUID = 1L;

    protected final Logger logger = LoggerFactory.getLogger(getClass());
    
    private DataLoadWizard wizard;
    protected ConsoleController controller;
    /**
     * Load context that screens read their defaults from and write their choices into;
     * CriteriaScreen passes this same object on to the screens it builds.
     */
    protected DataLoadContext properties;
    
    public AbstractWizardScreen(DataLoadWizard wizard, ConsoleController controller, String titleTranslationKey, String descriptionTranslationKey, DataLoadContext properties) {
        super();
        this.controller = controller;
        this.wizard = wizard;
        this.setSpacing(true);
        getStyle().set("margin", "0");
        getStyle().set("padding-bottom", "0");
        setSizeFull();
        if (titleTranslationKey != null) {
        	Component title = UiUtils.createSubHeader(controller, titleTranslationKey);
            add(title);
        }
        if (descriptionTranslationKey != null) {
        	// A null key adds no label, while a blank key such as the "" passed by CriteriaScreen
        	// still adds an empty label and skips the message lookup.
        	Component description = new Label(StringUtils.isBlank(descriptionTranslationKey) ? "" : controller.getMessage(descriptionTranslationKey));
        	add(description);
        }
        this.properties = properties;
    }

    public DataLoadWizard getWizard() {
        return wizard;
    }

    @Override
    public boolean isBackAllowed() {
        return false;
    }

    @Override
    public boolean isCancelAllowed() {
        return false;
    }

    @Override
    public boolean isNextAllowed() {
        return false;
    }

    @Override
    public boolean isFinishAllowed() {
        return false;
    }
    
    @Override
    public boolean isSkippable() {
    	return false;
    }

    @Override
    public boolean isValidForNext() {
        return false;
    }

    @Override
    public boolean isNextVisible() {
        return false;
    }

    @Override
    public boolean isBackVisible() {
        return false;
    }

    @Override
    public void onShow() {
    }

    @Override
    public void onHide() {
    }

    @Override
    public void onRefresh() {
    }
    
    @Override
    public boolean saveAndFinish() {
    	return false;
    }

    @Override
    public boolean isSummaryScreen() {
        return false;
    }

    @Override
    public WizardScreen2 getNextScreen() {
        return null;
    }

    @Override
    public void updateButtons(Button nextButton, Button lastButton,
            Button finishButton) {
    }
    
    // True for a full load into this node alone when any source node runs a version older than 3.8
    public boolean hasOlderNodes() {
    	
        boolean isLegacy = false;
        // A null fullLoad counts as a full load, the same default CriteriaScreen uses when it
        // preselects All Tables.
        if (properties.getFullLoad() == null || properties.getFullLoad()) {
    	
        	Node identity = controller.getSymmetricEngine().getNodeService().findIdentity();
	        // The check applies only when there is exactly one target node and it equals this
	        // engine's identity node.
	        if (properties.getTargetNodes().size() == 1 && properties.getTargetNodes().get(0).equals(identity)) {
	
	            // The loop stops at the first older source node; an empty source list leaves the
	            // result false.
	            for (Node node : properties.getSourceNodes()) {
	                if (Version.isOlderMinorVersion(node.getSymmetricVersion(), "3.8")) {
	                    isLegacy = true;
	                    break;
	                }
	            }
	        }
	
	    }
	    return isLegacy;

    }

}
