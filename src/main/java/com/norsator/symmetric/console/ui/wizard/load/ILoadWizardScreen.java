/*
 * Declares what every load-wizard screen provides: visibility and enablement queries for finish,
 * last, next, select-all, select-none and do-not-show, the matching actions, next() returning
 * another screen, and show().
 */
package com.norsator.symmetric.console.ui.wizard.load;

public interface ILoadWizardScreen {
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

    public ILoadWizardScreen next();

    public void finish();

    public void show(boolean isPreviousScreen);
}
