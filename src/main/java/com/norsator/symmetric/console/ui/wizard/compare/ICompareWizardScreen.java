/*
 * Contract for one compare wizard step: the wizard asks it which buttons to show or enable and
 * forwards the button actions to it.
 */
package com.norsator.symmetric.console.ui.wizard.compare;

public interface ICompareWizardScreen {

    public boolean isFinishVisible();

    public boolean isFinishEnabled();

    public boolean isNextVisible();

    public boolean isNextEnabled();

    public boolean isLastEnabled();

    public boolean isLastVisible();
    
    public boolean isSelectAllVisible();

    public boolean isSelectNoneVisible();

    public boolean isDoNotShowVisible();

    public void selectAll();

    public void selectNone();

    public boolean last();

    /**
     * OptionsScreen returns null here to stay on the current step.
     */
    public ICompareWizardScreen next();

    public void finish();

    public void show(boolean show);
}
