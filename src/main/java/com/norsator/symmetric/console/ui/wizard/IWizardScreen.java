/*
 * Declares what one wizard screen provides: visibility and enabled flags for its buttons and
 * upload, select all, select none and test actions, a show method that receives the shared buttons
 * and upload, and next and finish methods that return an IWizardScreen.
 */
package com.norsator.symmetric.console.ui.wizard;

import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.upload.Upload;

public interface IWizardScreen {
    public boolean isFinishVisible();

    public boolean isFinishEnabled();

    public boolean isNextVisible();

    public boolean isNextEnabled();

    public boolean isLastEnabled();

    public boolean isLastVisible();

    public boolean isImportVisible();

    public boolean isImportEnabled();

    public boolean isSelectAllVisible();

    public boolean isSelectNoneVisible();

    public void selectAll();

    public void selectNone();

    public boolean isTestVisible();

    public boolean isTestEnabled();

    public boolean isDoNotShowVisible();

    public void test();

    public void show(Button nextButton, Button finishButton, Button cancelButton, Upload upload);

    public IWizardScreen next();

    public boolean last();

    public IWizardScreen finish();
}
