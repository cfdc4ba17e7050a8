/*
 * Hosts the compare wizard as a resizable dialog that shows one screen at a time above a button
 * bar. Screens are kept in a history list whose last entry is the one displayed. Next asks the
 * shown screen for its successor and pushes it, Previous asks the screen to agree and then pops
 * it, and after each move the buttons' visibility and enabled state are read from the new screen.
 * The Enter shortcut moves between Next and Finish according to which one the screen enables, and
 * Escape triggers Cancel except while an error notification is open. The wizard always starts on
 * the node selection screen.
 */
package com.norsator.symmetric.console.ui.wizard.compare;

import com.norsator.symmetric.console.service.ICompareService;
import com.norsator.symmetric.console.ui.common.IUIController;
import com.norsator.symmetric.console.ui.common.UIWindow;
import com.norsator.symmetric.console.ui.common.UiUtils;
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
import org.norsator.symmetric.model.Node;
import org.norsator.vaadin.ui.common.CommonUiUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CompareWizard extends UIWindow {
    private static final long serialVersionUID = 1L;

    final Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * Context key saved as true when the user ticks the do-not-show checkbox.
     */
    public static final String DO_NOT_SHOW = "load.wizard.do.not.show"; 

    protected Button nextButton;

    /**
     * Shortcut registrations are kept so they can be removed later; null means none is currently
     * registered.
     */
    protected ShortcutRegistration nextButtonRegistration;

    protected Button lastButton;

    protected Button finishButton;

    protected ShortcutRegistration finishButtonRegistration;

    protected Button cancelButton;

    protected ShortcutRegistration cancelButtonRegistration;
    
    protected Checkbox doNotShow;

    /**
     * Stack of shown screens: the first entry is the opening screen and the last is the one placed
     * in wizardScreenLayout.
     */
    protected LinkedList<AbstractCompareScreen> screenHistory = new LinkedList<>();

    protected VerticalLayout wizardScreenLayout;

    protected CompareWizardContext wizardContext;
    
    protected ICompareService cs;

    public CompareWizard(final IUIController controller, final CompareWizardContext context,  String sourceNodeId, List<Node> targetNodes, 
            boolean isMissingLoad, ICompareService cs) {
        super(controller, controller.getMessage("Compare Wizard"));
        
        setWidth("1297px");
        setHeight("825px");
        setResizable(true);
        
        // A null context is replaced by a new one, and the screens receive this instance, so they
        // all share the same state.
        this.wizardContext = context == null ? new CompareWizardContext() : context;

        VerticalLayout content = new VerticalLayout();
        content.setWidthFull();
        content.setMargin(false);
        content.getThemeList().remove("padding");
        addAndExpand(content);

        wizardScreenLayout = new VerticalLayout();
        wizardScreenLayout.setSizeFull();
        wizardScreenLayout.setClassName("wizard-layout dialog-content");
        content.add(wizardScreenLayout);
        content.expand(wizardScreenLayout);

        HorizontalLayout buttonLayout = new HorizontalLayout();
        buttonLayout.setSpacing(true);
        buttonLayout.setWidthFull();
        
        doNotShow = new Checkbox(message("Do not show this again."));
        // Only ticking the box saves the setting, and it closes the window at once; unticking
        // saves nothing.
        doNotShow.addValueChangeListener(event -> {
            if (event.getValue()) {
                controller.getSymmetricEngine().getContextService().save(DO_NOT_SHOW, "true");
                this.close();
            }
        });

        cancelButton = new Button(message("Cancel"));
        cancelButton.addClickListener(event -> close());
        cancelButton.setWidth("95px");
        cancelButtonRegistration = cancelButton.addClickShortcut(Key.ESCAPE);

        Span spacer = new Span();

        lastButton = new Button(message("Previous"));
        lastButton.addClickListener(event -> lastScreen());

        finishButton = UiUtils.createPrimaryButton(message("Finish"), event -> {
            getCurrentScreen().finish();
        }, false);

        nextButton = UiUtils.createPrimaryButton(message("Next"), event -> {
            nextScreen();
        }, false);
        nextButtonRegistration = nextButton.addClickShortcut(Key.ENTER);

        lastButton.setWidth("95px");
        nextButton.setWidth("95px");
        finishButton.setWidth("95px");

        buttonLayout.add(doNotShow, spacer, cancelButton, lastButton, nextButton, finishButton);
        // The spacer takes the free width, leaving the checkbox at the left and the buttons at the
        // right.
        buttonLayout.expand(spacer);
        content.add(buttonLayout);

        AbstractCompareScreen firstScreen = null;

        
            firstScreen = new SelectNodesScreen(this, controller, wizardContext);
        
        
        // Visibility comes from the first screen, but the enabled states are fixed: Previous is
        // off because there is nothing to go back to, Next is on and Finish is off.
        lastButton.setVisible(firstScreen.isLastVisible());
        nextButton.setVisible(firstScreen.isNextVisible());
        finishButton.setVisible(firstScreen.isFinishVisible());
        doNotShow.setVisible(firstScreen.isDoNotShowVisible());
        wizardScreenLayout.addAndExpand(firstScreen);
        screenHistory.add(firstScreen);
        lastButton.setEnabled(false);
        nextButton.setEnabled(true);
        finishButton.setEnabled(false);
        // Finish disables itself when clicked, so a second click cannot call finish again until
        // something re-enables it.
        finishButton.setDisableOnClick(true);
        this.cs = cs;        
    }

    /**
     * Relies on the layout holding only the current screen, which holds because every transition
     * calls removeAll before adding a screen.
     */
    protected AbstractCompareScreen getCurrentScreen() {
        if (wizardScreenLayout.getComponentCount() > 0) {
            return (AbstractCompareScreen) wizardScreenLayout.getComponentAt(0);
        } else {
            return null;
        }
    }

    /**
     * Example: with history [select, second], if the second screen's last returns true it is
     * popped, the select screen is shown again and Previous is disabled because one entry remains.
     * With a single entry, or when last returns false, nothing changes.
     */
    protected void lastScreen() {
        if (screenHistory.size() > 1) {
        	AbstractCompareScreen screen = screenHistory.getLast();
            if (screen.last()) {
                wizardScreenLayout.removeAll();
                screenHistory.removeLast();
                wizardScreenLayout.addAndExpand(screenHistory.getLast());
                lastButton.setVisible(screenHistory.getLast().isLastVisible());
                lastButton.setEnabled(screenHistory.size() > 1 && screenHistory.getLast().isLastEnabled());
                nextButton.setVisible(screenHistory.getLast().isNextVisible());
                nextButton.setEnabled(screenHistory.getLast().isNextEnabled());
                finishButton.setVisible(screenHistory.getLast().isFinishVisible());
                finishButton.setEnabled(screenHistory.getLast().isFinishEnabled());
                doNotShow.setVisible(screenHistory.getLast().isDoNotShowVisible());
                // Enter follows the enabled action: Finish takes it from Next, or Next takes it
                // back while Finish's shortcut is dropped. When neither button is enabled, the
                // registrations stay as they are.
                if (screenHistory.getLast().isFinishEnabled()) {
                    if (nextButtonRegistration != null) {
                        nextButtonRegistration.remove();
                        nextButtonRegistration = null;
                    }
                    finishButtonRegistration = finishButton.addClickShortcut(Key.ENTER);
                } else if (screenHistory.getLast().isNextEnabled()) {
                    if (finishButtonRegistration != null && finishButtonRegistration.isShortcutActive()) {
                        finishButtonRegistration.remove();
                        finishButtonRegistration = null;                        
                    }
                    if (nextButtonRegistration == null) {
                        nextButtonRegistration = nextButton.addClickShortcut(Key.ENTER);
                    }
                }
                // true tells the screen it was reached through Previous.
                screenHistory.getLast().show(true);
            }
        }
    }

    protected void nextScreen() {
    	AbstractCompareScreen screen = getCurrentScreen();
        if (screen != null) {
            try {
            	AbstractCompareScreen nextScreen = (AbstractCompareScreen) screen.next();
                nextScreen(nextScreen);
            } catch (Exception e) {
                // Errors from a screen's next are logged and shown with their stack trace, and the
                // current screen stays. The callback switches Escape off while the notification is
                // open and back on once it closes.
                logger.error(e.getMessage(), e);
                CommonUiUtils.notify("Error", ExceptionUtils.getStackTrace(e),
                        opened -> enableCancelShortcut(!opened));
            }
        }
    }

    /**
     * Does nothing when no screen is shown or the given screen is null, which is how a screen's
     * next keeps the wizard where it is.
     */
    public void nextScreen(AbstractCompareScreen nextScreen) {
    	AbstractCompareScreen screen = getCurrentScreen();
        if (screen != null && nextScreen != null) {
            wizardScreenLayout.removeAll();
            wizardScreenLayout.addAndExpand(nextScreen);
            screenHistory.add(nextScreen);
            lastButton.setVisible(nextScreen.isLastVisible());
            // After the push the history has at least two entries, so Previous depends only on the
            // new screen's isLastEnabled.
            lastButton.setEnabled(screenHistory.size() > 1 && nextScreen.isLastEnabled());
            nextButton.setVisible(nextScreen.isNextVisible());
            nextButton.setEnabled(nextScreen.isNextEnabled());
            finishButton.setVisible(nextScreen.isFinishVisible());
            finishButton.setEnabled(nextScreen.isFinishEnabled());
            doNotShow.setVisible(nextScreen.isDoNotShowVisible());
            if (nextScreen.isFinishEnabled()) {
                if (nextButtonRegistration != null) {
                    nextButtonRegistration.remove();
                    nextButtonRegistration = null;
                }
                finishButtonRegistration = finishButton.addClickShortcut(Key.ENTER);
            } else if (nextScreen.isNextEnabled()) {
                if (finishButtonRegistration != null && finishButtonRegistration.isShortcutActive()) {
                    finishButtonRegistration.remove();
                    finishButtonRegistration = null;                        
                }
                if (nextButtonRegistration == null) {
                    nextButtonRegistration = nextButton.addClickShortcut(Key.ENTER);
                }
            }
            // false tells the screen it was reached by moving forward.
            nextScreen.show(false);
        }
    }

    /**
     * Registers or removes the Escape shortcut only when that changes its state, so repeated calls
     * never stack registrations or remove one twice.
     */
    public void enableCancelShortcut(boolean enable) {
        if (enable && cancelButtonRegistration == null) {
            cancelButtonRegistration = cancelButton.addClickShortcut(Key.ESCAPE);
        } else if (!enable && cancelButtonRegistration != null) {
            cancelButtonRegistration.remove();
            cancelButtonRegistration = null;
        }
    }
}
