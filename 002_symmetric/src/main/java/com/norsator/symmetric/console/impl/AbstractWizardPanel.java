/*
 * Base Vaadin vertical layout for the steps of the quick-config wizard. It holds the console
 * controller and the shared wizard context, and it adds optional header and description
 * sub-headers when it is constructed. It also gives a default answer to each WizardStep query:
 * next, finish, cancel, visible, enabled and valid are on, while back, skip, read-only, expand,
 * auto-advance and last step are off. Subclasses override only the answers that differ and call
 * setWindow to link the wizard that owns them.
 */
package com.norsator.symmetric.console.impl;

import com.norsator.symmetric.console.ui.common.ConsoleController;
import com.norsator.symmetric.console.ui.common.UiUtils;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractWizardPanel extends VerticalLayout implements WizardStep {

    private static final long serialVersionUid = 1L;

    protected final Logger logger = LoggerFactory.getLogger(getClass());
    protected ConsoleController controller;
    protected WizardContext context;
    /**
     * Stays null until setWindow is called, so getWindow returns null for a step that was never
     * linked.
     */
    private QuickConfigWizard window;

    public AbstractWizardPanel(ConsoleController controller, WizardContext context, String headerKey, String descriptionKey) {
        super();
        this.controller = controller;
        this.context = context;
        setSpacing(true);
        setSizeFull();
        // The headers are added before the subclass constructor body runs, so they sit above any
        // content the subclass adds after super().
        addHeaders(headerKey, descriptionKey);
    }

    /**
     * Each key is skipped when it is null or empty, so passing null for both adds nothing.
     * Otherwise the key is resolved through controller.getMessage, and both texts are shown in the
     * same sub-header style.
     */
    public void addHeaders(String headerKey, String descriptionKey) {
        if (headerKey != null && headerKey.length() > 0) {
            add(UiUtils.createSubHeader(controller, controller.getMessage(headerKey)));
        }

        if (descriptionKey != null && descriptionKey.length() > 0) {

            add(UiUtils.createSubHeader(controller, controller.getMessage(descriptionKey)));
        }
    }

    /**
     * An empty hook, so by default the wizard's buttons stay as they are when this step is shown.
     */
    public void updateButtons(Button nextButton, Button lastButton, Button finishButton) {

    }

    public boolean isCancelEnabled() {
        return false;
    }

    public boolean isBackEnabled() {
        return false;
    }

    public void onEnter() {
    }

    public boolean isSkippable() {
        return false;
    }

    public boolean isFinishable() {
        return false;
    }

    @Override
    public void onExit() {

    }

    @Override
    public void onLoad() {

    }

    public boolean isNextEnabled() {
        return true;
    }

    @Override
    public boolean isFinishEnabled() {
        return true;
    }

    @Override
    public boolean isCancelable() {
        return true;
    }

    @Override
    public boolean isStepVisible() {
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
    public boolean isStepEnabled() {
        return true;
    }

    @Override
    public boolean isExpandable() {
        return false;
    }

    @Override
    public boolean isAutoAdvance() {
        return false;
    }

    @Override
    public WizardStep getNextStep() {
        // Returns null by default, so a subclass that leads on to another step must provide that
        // step itself.
        return null;
    }
    
    @Override
    public boolean isLastStep() {
        return false;
    }


    /**
     * Passes the key and its format arguments through to the controller unchanged.
     */
    protected String getMessage(String messageKey, Object... args) {
        return controller.getMessage(messageKey, args);
    }

    public QuickConfigWizard getWindow() {
        return window;
    }

    public void setWindow(QuickConfigWizard window) {
        this.window = window;
    }


}
