package com.norsator.symmetric.console.ui.wizard.deploy;

/**
 * Implemented by each screen of the deploy wizard so it can be treated as a unit when used in
 * this wizard.
 */
public interface IDeployWizardScreen {

    public void onOpen();
    public boolean isNextEnabled();
    public boolean isFinishVisible();
    /**
     * Returns the screen that follows this one when the wizard advances.
     */
    public IDeployWizardScreen next();
    public boolean last();
    public String getDocAnchor();
}
