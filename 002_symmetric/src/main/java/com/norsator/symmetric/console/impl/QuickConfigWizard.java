/*
 * Dialog that shows one wizard screen at a time and keeps every screen shown so far in a history
 * list for the Previous button. The constructor fills a WizardContext from its flags, and the same
 * context object is handed to each screen. It then chooses the first screen. Next asks the current
 * screen for its successor, and Finish asks it for a result screen. Both go through
 * nextScreen(WizardScreen), which swaps the layout's only child, appends to the history and
 * reapplies button visibility, enabled state and the Enter shortcut from the new screen's flags.
 * The current screen is always read back from the layout, so the layout must hold nothing but that
 * screen.
 */
package com.norsator.symmetric.console.impl;

import com.vaadin.flow.component.AbstractField;
import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.HasValue;
import com.vaadin.flow.component.Key;
import com.vaadin.flow.component.ShortcutRegistration;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.checkbox.Checkbox;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;

import java.util.LinkedList;
import java.util.List;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.norsator.symmetric.model.NodeGroupLink;
import org.norsator.symmetric.model.Router;
import org.norsator.vaadin.ui.common.CommonUiUtils;
import org.norsator.vaadin.ui.common.ResizableDialog;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import com.norsator.symmetric.console.ui.common.ConsoleController;
import com.norsator.symmetric.console.ui.common.Refreshable2;
import com.norsator.symmetric.console.ui.common.UiUtils;

public class QuickConfigWizard extends ResizableDialog  {
    private static final long serialVersionUID = 1L;
    final Logger logger = LoggerFactory.getLogger(getClass());
    /**
     * Context-service key saved as "true" when the user ticks the do-not-show checkbox.
     */
    public static final String DO_NOT_SHOW = "config.wizard.do.not.show";
    protected Button nextButton;
    /**
     * A null registration means the shortcut is not registered. Every add or remove below checks
     * for null first, so the same key is never bound twice.
     */
    protected ShortcutRegistration nextButtonShortcutRegistration;
    protected Button lastButton;
    protected Button finishButton;
    protected ShortcutRegistration finishButtonShortcutRegistration;
    protected Button cancelButton;
    protected ShortcutRegistration cancelButtonShortcutRegistration;
    protected Button selectAllButton;
    protected Button selectNoneButton;
    protected Checkbox doNotShow;
    /**
     * The last element is the screen on display. Previous never shrinks the list below one entry.
     */
    protected LinkedList<WizardScreen> screenHistory = new LinkedList<WizardScreen>();


    VerticalLayout wizardScreenLayout;
    
    protected ConsoleController controller;
    
    protected WizardContext context;
    
    /**
     * Decides in the constructor whether the do-not-show checkbox is a real control added to the
     * button bar.
     */
    protected boolean isMissingConfig;
    
    /**
     * May be null; refreshView then does nothing.
     */
    protected Refreshable2 view;
    
    public QuickConfigWizard(ConsoleController controller, boolean autoCreateMode, boolean isMissingConfig) {
        // With no routers, no view, no subset, no file sync and no link, the first screen is the
        // welcome step, or the step after it in auto create mode.
        this(controller, autoCreateMode, isMissingConfig, null, null, false, false, null);
    }
    
    public QuickConfigWizard(ConsoleController controller, boolean autoCreateMode, 
            boolean isMissingConfig, List<Router> routers, Refreshable2 view, 
            boolean isSubset, boolean isFile, NodeGroupLink link) {
        super(autoCreateMode ? controller.getMessage("Auto Create Table Triggers") : controller.getMessage("Quick Config Wizard"));
        setWidth("875px");
        setHeight("825px");
        // Clicking outside the dialog does not close it; only Cancel, Escape or the checkbox do.
        setCloseOnOutsideClick(false);
        context = new WizardContext(autoCreateMode);
        context.setSubset(isSubset);
        context.setFileSync(isFile);
        context.setLink(link);
        this.controller = controller;
        this.isMissingConfig = isMissingConfig;
        this.view = view;
        
        wizardScreenLayout = new VerticalLayout();
        wizardScreenLayout.setMargin(false);
        wizardScreenLayout.getStyle().set("padding", "0");
        wizardScreenLayout.setSizeFull();
        innerContent.add(wizardScreenLayout);
        innerContent.expand(wizardScreenLayout);

        HorizontalLayout buttonLayout = new HorizontalLayout();
        buttonLayout.setSpacing(true);
        selectAllButton = UiUtils.createLinkButton(controller.getMessage("Select All"));
        // Select All and Select None only forward to whichever screen is current; the screen
        // decides what gets selected.
        selectAllButton.addClickListener(((ComponentEventListener<ClickEvent<Button>>) event -> getCurrentScreen().selectAll()));
        buttonLayout.add(selectAllButton);
        selectNoneButton = UiUtils.createLinkButton(controller.getMessage("Select None"));
        selectNoneButton.addClickListener(((ComponentEventListener<ClickEvent<Button>>) event -> getCurrentScreen().selectNone()));
        buttonLayout.add(selectNoneButton);
        if (isMissingConfig) {
            doNotShow = new Checkbox(message("Do not show this again."));
            // Only ticking the box saves the key and closes the dialog. Unticking it does nothing.
            doNotShow.addValueChangeListener(((HasValue.ValueChangeListener<AbstractField.ComponentValueChangeEvent<Checkbox, Boolean>>) event -> {
                if (event.getValue()) {
                    controller.getSymmetricEngine().getContextService().save(DO_NOT_SHOW, "true");
                    close();
                }
            }));
        } else {
            // A detached placeholder, so the unconditional doNotShow.setVisible calls elsewhere
            // never meet null. It is never added to the layout, so showing it has no visible
            // effect.
            doNotShow = new Checkbox();
            doNotShow.setVisible(false);
        }
        if (isMissingConfig) {
            buttonLayout.add(doNotShow);
        }
        buttonLayout.addAndExpand(new Span());
        cancelButton = new Button(message("Cancel"));
        cancelButton.addClickListener(((ComponentEventListener<ClickEvent<Button>>) event -> close()));
        cancelButton.setVisible(true);
        cancelButton.setWidth("95px");
        // Keeps the registration so that enableCancelShortcut can remove Escape while a
        // notification is open and add it back later.
        cancelButtonShortcutRegistration = cancelButton.addClickShortcut(Key.ESCAPE);
        lastButton = new Button(message("Previous"));
        lastButton.addClickListener(((ComponentEventListener<ClickEvent<Button>>) event -> lastScreen()));
        nextButton = UiUtils.createPrimaryButton(message("Next"), ((ComponentEventListener<ClickEvent<Button>>) event -> nextScreen()), false);
        // Enter starts on Next. nextScreen and lastScreen move it to Finish for read-only screens.
        nextButtonShortcutRegistration = nextButton.addClickShortcut(Key.ENTER);
        // finishButton is disabled by its own click (setDisableOnClick below). When finish()
        // returns null, no screen is pushed, so the button is re-enabled here to let the user try
        // again.
        finishButton = UiUtils.createPrimaryButton(message("Finish"), ((ComponentEventListener<ClickEvent<Button>>) event -> {
            WizardScreen screen = getCurrentScreen().finish();
            if (screen != null) {
                nextScreen(screen);
            } else {
                finishButton.setEnabled(true);
            }
        }), false);
        lastButton.setWidth("95px");
        nextButton.setWidth("95px");
        finishButton.setWidth("95px");
        buttonLayout.add(cancelButton, lastButton, nextButton, finishButton);
        
        innerContent.add(buttonLayout);
        // Precedence when several options are set: subset, then file sync, then a given router
        // list, then auto create mode; otherwise the welcome step stays.
        AbstractWizardPanel firstScreen = new WelcomeWizardStep(this, controller, context);
        if (isSubset) {
            firstScreen = new SubsetScreen(this, controller, context, null, null, routers);
        } else if (isFile) {
            firstScreen = new FileSyncStep(this, controller, context, routers, null, null);
        } else if (routers != null) {
            firstScreen = new TriggerRouterScreen(this, controller, context, routers, null, null, 
                    null, null, null, null);
        } else  if (autoCreateMode) {
            // auto create mode skips the welcome step
            firstScreen = (AbstractWizardPanel) firstScreen.buildNextScreen();
        }
        // Flag mapping also used in nextScreen and lastScreen. isPreviousVisible shows Previous,
        // isNextEnabled shows Next, isValid shows Finish, isSkippable shows Select All,
        // isFinishable shows Select None, and isLastStep shows the checkbox.
        lastButton.setVisible(firstScreen.isPreviousVisible());
        nextButton.setVisible(firstScreen.isNextEnabled());
        finishButton.setVisible(firstScreen.isValid());
        selectAllButton.setVisible(firstScreen.isSkippable());
        selectNoneButton.setVisible(firstScreen.isFinishable());
        doNotShow.setVisible(firstScreen.isLastStep());
        wizardScreenLayout.addAndExpand(firstScreen);
        // Seeds the history with the first screen, so a later Previous can return to it.
        screenHistory.add(firstScreen);

        // The first screen has no predecessor, so Previous starts disabled. Finish starts disabled
        // whatever the screen's flags say.
        lastButton.setEnabled(false);
        nextButton.setEnabled(true);
        finishButton.setEnabled(false);
        finishButton.setDisableOnClick(true);
    }
        
    /**
     * Does nothing unless at least two screens are in the history and the current one allows going
     * back. The earlier screen object is shown again, not rebuilt, so its field values are kept.
     */
    protected void lastScreen() {
        if (screenHistory.size() > 1) {
            WizardScreen screen = screenHistory.getLast();
            if (screen.canGoBack()) {
                wizardScreenLayout.removeAll();
                screenHistory.removeLast();
                wizardScreenLayout.addAndExpand((AbstractWizardPanel) screenHistory.getLast());
                lastButton.setVisible(this.screenHistory.getLast().isPreviousVisible());
                lastButton.setEnabled(this.screenHistory.size() > 1 && screenHistory.getLast().isCancelable());
                nextButton.setVisible(this.screenHistory.getLast().isNextEnabled());
                nextButton.setEnabled(this.screenHistory.getLast().isFinishEnabled());
                finishButton.setVisible(this.screenHistory.getLast().isValid());
                finishButton.setEnabled(this.screenHistory.getLast().isReadOnly());
                selectAllButton.setVisible(this.screenHistory.getLast().isSkippable());
                selectNoneButton.setVisible(this.screenHistory.getLast().isFinishable());
                doNotShow.setVisible(this.screenHistory.getLast().isLastStep());
                // Enter moves to Finish on read-only screens and to Next on screens whose
                // isFinishEnabled is true. For any other screen the current bindings stay as they
                // are.
                if (this.screenHistory.getLast().isReadOnly()) {
                    if (nextButtonShortcutRegistration != null) {
                        this.nextButtonShortcutRegistration.remove();
                        nextButtonShortcutRegistration = null;
                    }
                    if (finishButtonShortcutRegistration == null) {
                        finishButtonShortcutRegistration = this.finishButton.addClickShortcut(Key.ENTER);
                    }
                } else if (this.screenHistory.getLast().isFinishEnabled()) {
                    // A Finish registration that is not active is left in place, so the null check
                    // at the Finish branch will not register it a second time.
                    if (finishButtonShortcutRegistration != null && finishButtonShortcutRegistration.isShortcutActive()) {
                        finishButtonShortcutRegistration.remove();
                        finishButtonShortcutRegistration = null;
                    }
                    if (nextButtonShortcutRegistration == null) {
                        nextButtonShortcutRegistration = this.nextButton.addClickShortcut(Key.ENTER);
                    }
                }
                // Runs after all defaults are set, so any button changes the screen makes take
                // precedence.
                this.screenHistory.getLast().updateButtons(nextButton, lastButton, finishButton);
            }
        }
    }
    
    /**
     * Any exception from buildNextScreen is logged and shown with its stack trace. The current
     * screen stays on display, and Escape is suspended while the error notification is open.
     */
    protected void nextScreen() {
        WizardScreen screen = getCurrentScreen();
        if (screen != null) {
            try {
                WizardScreen nextScreen = screen.buildNextScreen();
                nextScreen(nextScreen);
            } catch (Exception e) {
                logger.error(e.getMessage(), e);
                CommonUiUtils.notify("Error", ExceptionUtils.getStackTrace(e), opened -> enableCancelShortcut(!opened));
            }
        }
    }
    
    /**
     * A null next screen leaves everything unchanged; this is how screens refuse to advance, for
     * example after failed validation. Nothing happens either if no screen is on display.
     */
    public void nextScreen(WizardScreen nextScreen) {
        WizardScreen screen = getCurrentScreen();
        if (screen != null && nextScreen != null) {
            wizardScreenLayout.removeAll();
            wizardScreenLayout.addAndExpand((AbstractWizardPanel) nextScreen);
            screenHistory.add(nextScreen);
            selectAllButton.setVisible(nextScreen.isSkippable());
            selectNoneButton.setVisible(nextScreen.isFinishable());
            lastButton.setVisible(nextScreen.isPreviousVisible());
            // Previous needs both an earlier screen in the history and the new screen's
            // isCancelable flag.
            lastButton.setEnabled(screenHistory.size() > 1 && nextScreen.isCancelable());
            nextButton.setVisible(nextScreen.isNextEnabled());
            nextButton.setEnabled(nextScreen.isFinishEnabled());
            finishButton.setVisible(nextScreen.isValid());
            // Finish is enabled only on read-only screens, which also get the Enter shortcut
            // below.
            finishButton.setEnabled(nextScreen.isReadOnly());
            doNotShow.setVisible(nextScreen.isLastStep());
            if (nextScreen.isReadOnly()) {
                if (nextButtonShortcutRegistration != null) {
                    nextButtonShortcutRegistration.remove();
                    nextButtonShortcutRegistration = null;
                }
                if (finishButtonShortcutRegistration == null) {
                    finishButtonShortcutRegistration = finishButton.addClickShortcut(Key.ENTER);
                }
            } else if (nextScreen.isFinishEnabled()) {
                if (finishButtonShortcutRegistration != null && finishButtonShortcutRegistration.isShortcutActive()) {
                    finishButtonShortcutRegistration.remove();
                    finishButtonShortcutRegistration = null;
                }
                if (nextButtonShortcutRegistration == null) {
                    nextButtonShortcutRegistration = nextButton.addClickShortcut(Key.ENTER);
                }
            }
            nextScreen.updateButtons(nextButton, lastButton, finishButton);
        }
    }
            
    /**
     * Reads the screen from position 0 of the layout, so callers depend on removeAll running
     * before each new screen is added. Returns null when the layout is empty.
     */
    protected WizardScreen getCurrentScreen() {
        if (wizardScreenLayout.getComponentCount() > 0 ) {
            return (WizardScreen) wizardScreenLayout.getComponentAt(0);
        } else {
            return null;
        }
    }
    
    protected String message(String messageKey) {
        return controller.getMessage(messageKey);
    }
    
    public boolean isMissingConfig() {
        return isMissingConfig;
    }
    
    public void refreshView() {
        if (view != null) {
            view.onRefresh();
        }
    }

    /**
     * Calling this twice with the same value changes nothing the second time. For example, false,
     * false removes Escape once and then leaves the null registration alone.
     */
    public void enableCancelShortcut(boolean enable) {
        if (enable && cancelButtonShortcutRegistration == null) {
            cancelButtonShortcutRegistration = cancelButton.addClickShortcut(Key.ESCAPE);
        } else if (!enable && cancelButtonShortcutRegistration != null) {
            cancelButtonShortcutRegistration.remove();
            cancelButtonShortcutRegistration = null;
        }
    }

}
