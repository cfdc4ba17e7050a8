/*
 * Shows a resizable dialog that steps a user through a data load one screen at a time, with the
 * screens sharing one DataLoadContext. The screens list keeps the history of visited screens, and
 * screenLayout shows only the last one. Next asks the current screen for its successor and pushes
 * it, and Previous pops the last screen when that screen allows it. After each move the buttons
 * take their visibility and enabled state from the new screen, Enter is moved to Finish or Next,
 * and the screen's updateButtons runs last so it can adjust those defaults. Finish delegates to
 * the current screen's onRefresh, and Cancel or Escape closes the dialog.
 */
package com.norsator.symmetric.console.impl;

import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.HasValue;
import com.vaadin.flow.component.Key;
import com.vaadin.flow.component.ShortcutRegistration;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.checkbox.Checkbox;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.norsator.symmetric.model.Node;
import org.norsator.vaadin.ui.common.CommonUiUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.norsator.symmetric.console.ui.common.BaseDialog;
import com.norsator.symmetric.console.ui.common.ConsoleController;
import com.norsator.symmetric.console.ui.common.UiUtils;

public class DataLoadWizard extends BaseDialog {

    private static final long serialVersionUID = 1L;

    final Logger log = LoggerFactory.getLogger(getClass());

    /**
     * Saved with the value "true" in the engine's context service when the user ticks the
     * checkbox.
     */
    public static final String DO_NOT_SHOW_KEY = "load.wizard.do.not.show";

    protected Button nextButton;

    protected ShortcutRegistration nextShortcut;

    protected Button previousButton;

    protected Button finishButton;

    protected ShortcutRegistration finishShortcut;

    protected Button cancelButton;

    protected ShortcutRegistration cancelShortcut;

    protected Checkbox doNotShowCheckbox;

    /**
     * The last element is always the screen on display, and the first screen is never removed
     * because going back needs at least two entries.
     */
    protected LinkedList<AbstractWizardScreen> screens = new LinkedList<>();

    /**
     * Holds only the current screen, at index 0, which getCurrentScreen relies on.
     */
    VerticalLayout screenLayout;

    DataLoadContext context;

    public DataLoadWizard(ConsoleController controller, DataLoadContext context, String sourceNodeId, List<Node> targetNodes, boolean isMissingLoad) {

        super(controller, controller.getMessage("Data Load Wizard"));
        this.setWidth("900px");
        this.setHeight("650px");
        this.setResizable(true);
        // A context passed in is reused, but its missing-load flag is always overwritten by the
        // constructor argument.
        this.context = context == null ? new DataLoadContext() : context;
        this.context.setMissingLoad(isMissingLoad);

        VerticalLayout content = new VerticalLayout();
        content.setWidthFull();
        content.setMargin(false);
        content.getThemeList().remove("padding");
        addAndExpand(content);

        screenLayout = new VerticalLayout();
        screenLayout.setSizeFull();
        screenLayout.setClassName("wizard-layout dialog-content");
        content.add(screenLayout);
        content.expand(screenLayout);

        HorizontalLayout buttonLayout = new HorizontalLayout();
        buttonLayout.setSpacing(true);
        buttonLayout.setWidthFull();
        doNotShowCheckbox = new Checkbox(message("Do not show this again."));
        // Only ticking the box acts: it saves the key and closes at once, while unticking does
        // nothing.
        doNotShowCheckbox.addValueChangeListener((HasValue.ValueChangeListener & Serializable)event -> {
            if ((Boolean)event.getValue()) {
                controller.getSymmetricEngine().getContextService().save(DO_NOT_SHOW_KEY, "true");
                close();
            }
        });
        cancelButton = new Button(message("Cancel"));
        cancelButton.addClickListener((ComponentEventListener& Serializable)event -> close());

        cancelButton.setWidth("95px");
        // The Escape registration is kept so setCancelShortcutEnabled can remove it and add it
        // again later.
        cancelShortcut = cancelButton.addClickShortcut(Key.ESCAPE);
        Span spacer = new Span();
        previousButton = new Button(message("Previous"));
        previousButton.addClickListener((ComponentEventListener& Serializable)event -> moveToPreviousScreen());

        // Finish does no work of its own; the current screen's onRefresh performs the load step.
        finishButton = UiUtils.createPrimaryButton(message("Finish"), (ComponentEventListener& Serializable)event -> getCurrentScreen().onRefresh(), false);
        nextButton = UiUtils.createPrimaryButton(message("Next"), (ComponentEventListener& Serializable)event -> moveToNextScreen(), false);
        // Enter starts on Next, and later screen changes move it to Finish when a screen enables
        // Finish.
        nextShortcut = nextButton.addClickShortcut(Key.ENTER);
        previousButton.setWidth("95px");
        nextButton.setWidth("95px");
        finishButton.setWidth("95px");
        buttonLayout.add(doNotShowCheckbox, spacer, cancelButton, previousButton, nextButton, finishButton);
        buttonLayout.expand(spacer);
        content.add(buttonLayout);

        AbstractWizardScreen firstScreen = null;
        // For a missing load the targetNodes argument is not stored, and the wizard opens on the
        // welcome step; otherwise the nodes go into the context before the node selection screen
        // is built.
        if (isMissingLoad) {
            firstScreen = new LoadDataWelcomeStep(this, controller, this.context);
            previousButton.setVisible(firstScreen.isBackVisible());
            nextButton.setVisible(firstScreen.isNextVisible());
            finishButton.setVisible(firstScreen.isFinishVisible());
            doNotShowCheckbox.setVisible(firstScreen.isDoNotShowVisible());
        } else {
            this.context.setTargetNodes(targetNodes);
            firstScreen = new NodeSelectScreen(this, controller, this.context);
            previousButton.setVisible(firstScreen.isBackVisible());
            nextButton.setVisible(firstScreen.isNextVisible());
            finishButton.setVisible(firstScreen.isFinishVisible());
            doNotShowCheckbox.setVisible(firstScreen.isDoNotShowVisible());
        }

        screenLayout.addAndExpand(firstScreen);
        screens.add(firstScreen);

        // These starting states do not ask the first screen whether each button is enabled, and
        // updateButtons is not called for it.
        previousButton.setEnabled(false);
        nextButton.setEnabled(true);
        finishButton.setEnabled(false);
        // Disables Finish as soon as it is clicked, so a second click cannot run onRefresh again.
        finishButton.setDisableOnClick(true);

    }

    protected AbstractWizardScreen getCurrentScreen() {
        // Returns null when the layout is empty, and both navigation methods then do nothing.
        if (screenLayout.getComponentCount() > 0) {
            return (AbstractWizardScreen) screenLayout.getComponentAt(0);
        } else {
            return null;
        }
    }

    protected void moveToPreviousScreen() {
        // With only one screen left there is nothing to go back to, so the first screen stays.
        if (screens.size() > 1) {
            AbstractWizardScreen screen = screens.getLast();
            // The screen being left can refuse the move through isBackAllowed.
            if (screen.isBackAllowed()) {
                screenLayout.removeAll();
                screens.removeLast();
                // The earlier screen instance is added again rather than rebuilt, so its
                // components keep their state.
                screenLayout.addAndExpand(screens.getLast());

                previousButton.setVisible(screens.getLast().isBackVisible());
                // Example: going back from the second screen leaves one entry, so Previous is
                // disabled whatever isBackEnabled says.
                previousButton.setEnabled(screens.size() > 1 && screens.getLast().isBackEnabled());
                nextButton.setVisible(screens.getLast().isNextVisible());
                nextButton.setEnabled(screens.getLast().isNextEnabled());
                finishButton.setVisible(screens.getLast().isFinishVisible());
                finishButton.setEnabled(screens.getLast().isFinishEnabled());
                doNotShowCheckbox.setVisible(screens.getLast().isDoNotShowVisible());

                // Enter triggers Finish when it is enabled, otherwise Next
                if (screens.getLast().isFinishEnabled()) {
                    if (nextShortcut != null) {
                        nextShortcut.remove();
                        nextShortcut = null;
                    }
                    if (finishShortcut == null) {
                        finishShortcut = finishButton.addClickShortcut(Key.ENTER);
                    }
                } else if (screens.getLast().isNextEnabled()) {
                    // When neither Finish nor Next is enabled, both Enter registrations are left
                    // unchanged.
                    if (finishShortcut != null && finishShortcut.isShortcutActive()) {
                        finishShortcut.remove();
                        finishShortcut = null;
                    }

                    if (nextShortcut == null) {
                        nextShortcut = nextButton.addClickShortcut(Key.ENTER);
                    }
                }

                // This runs after the defaults above, so whatever the screen sets here takes
                // effect.
                screens.getLast().updateButtons(nextButton, previousButton, finishButton);

            }
        }
    }

    protected void moveToNextScreen() {
        AbstractWizardScreen screen = getCurrentScreen();
        if (screen != null) {
            try {
                // getNextScreen may throw; the error is logged and its stack trace is shown, and
                // the wizard stays on the current screen.
                AbstractWizardScreen nextScreen = (AbstractWizardScreen) screen.getNextScreen();
                showScreen(nextScreen);
            } catch (Exception e) {
                log.error(e.getMessage(), e);
                // Escape is turned off while the notification is open and turned back on when it
                // closes.
                CommonUiUtils.notify("Error", ExceptionUtils.getStackTrace(e), opened -> setCancelShortcutEnabled(!opened.booleanValue()));
            }
        }
    }

    /**
     * Pushes nextScreen onto the history and shows it; does nothing when no screen is displayed or
     * nextScreen is null, so a null successor leaves the wizard where it is.
     */
    public void showScreen(AbstractWizardScreen nextScreen) {
        AbstractWizardScreen screen = getCurrentScreen();
        if (screen != null && nextScreen != null) {
            screenLayout.removeAll();
            screenLayout.addAndExpand(nextScreen);
            screens.add(nextScreen);

            previousButton.setVisible(nextScreen.isBackVisible());
            previousButton.setEnabled(screens.size() > 1 && nextScreen.isBackEnabled());
            nextButton.setVisible(nextScreen.isNextVisible());
            nextButton.setEnabled(nextScreen.isNextEnabled());
            finishButton.setVisible(nextScreen.isFinishVisible());
            finishButton.setEnabled(nextScreen.isFinishEnabled());
            doNotShowCheckbox.setVisible(nextScreen.isDoNotShowVisible());

            // Enter triggers Finish when it is enabled, otherwise Next
            if (nextScreen.isFinishEnabled()) {
                if (nextShortcut != null) {
                    nextShortcut.remove();
                    nextShortcut = null;
                }
                if (finishShortcut == null) {
                    finishShortcut = finishButton.addClickShortcut(Key.ENTER);
                }
            } else if (nextScreen.isNextEnabled()) {
                if (finishShortcut != null && finishShortcut.isShortcutActive()) {
                    finishShortcut.remove();
                    finishShortcut = null;
                }

                if (nextShortcut == null) {
                    nextShortcut = nextButton.addClickShortcut(Key.ENTER);
                }
            }

            nextScreen.updateButtons(nextButton, previousButton, finishButton);

        }
    }

    /**
     * Repeated calls with the same value change nothing, because each branch checks whether the
     * registration already exists or is already gone.
     */
    public void setCancelShortcutEnabled(boolean enable) {
        if (enable && cancelShortcut == null) {
            cancelShortcut = cancelButton.addClickShortcut(Key.ESCAPE);
        } else if (!enable && cancelShortcut != null) {
            cancelShortcut.remove();
            cancelShortcut = null;
        }
    }

}
