/*
 * Contract the data-load wizard uses to query a screen's navigation permissions and button
 * visibility, to notify it of show, hide and refresh, and to obtain the following screen;
 * AbstractWizardScreen supplies all-false, no-op defaults.
 */
package com.norsator.symmetric.console.impl;

import com.vaadin.flow.component.button.Button;

public interface WizardScreen2 {

    public boolean isBackAllowed();

    public boolean isCancelAllowed();
    
    public boolean isSkippable();

    public boolean isValidForNext();

    public boolean isFinishAllowed();

    public boolean isNextAllowed();

    public boolean isNextVisible();

    public boolean isBackVisible();

    public boolean isSummaryScreen();

    public void onShow();

    public void onHide();

    public boolean saveAndFinish();

    public WizardScreen2 getNextScreen();

    public void onRefresh();

    public void updateButtons(Button nextButton, Button lastButton, Button finishButton);

}
