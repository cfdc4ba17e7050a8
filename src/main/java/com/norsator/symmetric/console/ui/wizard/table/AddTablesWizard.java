/*
 * A resizable dialog that runs the add-tables wizard. It shows one screen at a time in
 * wizardScreenLayout and keeps every visited screen in screenHistory. After each move it copies
 * the current screen's flags onto Select All, Select None, Previous, Next, Finish and the
 * do-not-show box. Next asks the current screen for its successor. Previous pops the history if
 * the screen allows it. Finish shows whatever screen finish() returns. One AddTablesWizardContext
 * is created per dialog and passed to each screen, so they share the user's choices. Enter is
 * moved between Next and Finish depending on which one the current screen enables.
 */
package com.norsator.symmetric.console.ui.wizard.table;

import com.norsator.symmetric.console.ui.common.IUIController;
import com.norsator.symmetric.console.ui.common.IView;
import com.norsator.symmetric.console.ui.common.UiUtils;
import com.norsator.symmetric.console.ui.wizard.IWizardScreen;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.Key;
import com.vaadin.flow.component.ShortcutRegistration;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.checkbox.Checkbox;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.model.Router;
import org.norsator.symmetric.model.Trigger;
import org.norsator.vaadin.ui.common.CommonUiUtils;
import org.norsator.vaadin.ui.common.ResizableDialog;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AddTablesWizard extends ResizableDialog {

    private static final long serialVersionUID = 1L;

    final Logger logger = LoggerFactory.getLogger(getClass());

    public static final String DO_NOT_SHOW = "table.wizard.do.not.show";

    protected Button nextButton;

    /**
     * Kept so Enter can be taken off Next and bound to Finish. It is null while Next has no Enter
     * binding.
     */
    protected ShortcutRegistration nextButtonShortcutRegistration;

    protected Button lastButton;

    protected Button finishButton;

    protected ShortcutRegistration finishButtonShortcutRegistration;

    protected Button cancelButton;

    /**
     * Null while the Escape shortcut is detached from Cancel; see enableCancelShortcut.
     */
    protected ShortcutRegistration cancelButtonShortcutRegistration;

    protected Button selectAllButton;

    protected Button selectNoneButton;

    protected Checkbox doNotShow;

    /**
     * Screens in the order shown. The last element is the one on display. The first is never
     * popped, so the size stays at least one after construction.
     */
    protected LinkedList<IWizardScreen> screenHistory = new LinkedList<IWizardScreen>();

    VerticalLayout wizardScreenLayout;

    protected IUIController controller;

    protected AddTablesWizardContext context;

    /**
     * True when the caller passes true. Otherwise it is true when this node is the registration
     * server and has no trigger routers yet.
     */
    protected boolean isMissingConfig;

    protected Set<Trigger> selectedTriggers;

    protected IView view;

    public AddTablesWizard(final IUIController controller, boolean autoCreateMode,
            boolean isMissingConfig) {
        this(controller, autoCreateMode, isMissingConfig, null, null, null);
    }

    public AddTablesWizard(final IUIController controller, boolean autoCreateMode,
            boolean isMissingConfig, List<Router> routers, Set<Trigger> selectedTriggers,
            IView view) {
        super(autoCreateMode ? controller.getMessage("Auto Create Table Capture")
                : controller.getMessage("Add Table(s) Wizard"));

        setWidth("1297px");
        setHeight("825px");
        setCloseOnOutsideClick(false);
        context = new AddTablesWizardContext(autoCreateMode);
        this.controller = controller;
        this.selectedTriggers = selectedTriggers;
        this.view = view;
        this.isMissingConfig = isMissingConfig;

        // A false argument is checked again against the engine. For example, a registration server
        // with 0 trigger routers sets the field to true.
        if (!isMissingConfig) {
            ISymmetricEngine engine = controller.getSymmetricEngine();
            this.isMissingConfig = (engine.getNodeService().isRegistrationServer()
                    && (engine.getTriggerRouterService().getTriggerRouters(false).size() == 0));
        }

        wizardScreenLayout = new VerticalLayout();
        wizardScreenLayout.setMargin(false);
        wizardScreenLayout.getStyle().set("padding", "0");
        wizardScreenLayout.setSizeFull();
        innerContent.add(wizardScreenLayout);
        innerContent.expand(wizardScreenLayout);

        selectAllButton = UiUtils.createLinkButton(controller.getMessage("Select All"));
        selectAllButton.addClickListener(event -> {
            getCurrentScreen().selectAll();
        });
        List<Component> leftComponentList = new ArrayList<>();
        leftComponentList.add(selectAllButton);

        selectNoneButton = UiUtils.createLinkButton(controller.getMessage("Select None"));
        selectNoneButton.addClickListener(event -> {
            getCurrentScreen().selectNone();
        });
        leftComponentList.add(selectNoneButton);

        // This branch and the one below use the constructor argument, not the field computed
        // above.
        if (isMissingConfig) {
            doNotShow = new Checkbox(message("Do not show this again."));
            // Ticking the box saves "true" under DO_NOT_SHOW in the engine's context service and
            // closes the dialog. Unticking does nothing.
            doNotShow.addValueChangeListener(event -> {
                if (event.getValue()) {
                    controller.getSymmetricEngine().getContextService().save(DO_NOT_SHOW, "true");
                    close();
                }
            });
        } else {
            // A hidden placeholder keeps doNotShow non-null, since every screen change calls
            // setVisible on it.
            doNotShow = new Checkbox();
            doNotShow.setVisible(false);
        }
        if (isMissingConfig) { 
            leftComponentList.add(doNotShow);
        }

        cancelButton = new Button(message("Cancel"));
        cancelButton.addClickListener(event -> {
            close();
        });
        cancelButton.setVisible(true);
        cancelButton.setWidth("95px");

        // The registration is kept so enableCancelShortcut can detach Escape and add it back
        // later.
        cancelButtonShortcutRegistration = cancelButton.addClickShortcut(Key.ESCAPE);

        lastButton = new Button(message("Previous"));
        lastButton.addClickListener(event -> {
            lastScreen();
        });

        nextButton = UiUtils.createPrimaryButton(message("Next"), event -> {
            nextScreen();
        }, false);

        nextButtonShortcutRegistration = nextButton.addClickShortcut(Key.ENTER);
        
        // If the current screen's finish() returns a screen, the wizard moves to it. On null it
        // re-enables the button, which setDisableOnClick below turns off on each click.
        finishButton = UiUtils.createPrimaryButton(message("Finish"), event -> {
            IWizardScreen screen = getCurrentScreen().finish();
            if (screen != null) {
                nextScreen(screen);
            }  else {
                finishButton.setEnabled(true);
            }
        }, false);

        lastButton.setWidth("95px");
        nextButton.setWidth("95px");
        finishButton.setWidth("95px");
 
        buildButtonFooter(leftComponentList, cancelButton, lastButton, nextButton, finishButton);

        AbstractAddTablesWizardScreen firstScreen = null;
        
        // The welcome screen is the default start. A routers list opens directly on the trigger
        // router screen instead. Auto-create mode skips ahead to what the welcome screen's next()
        // returns, which must be an AbstractAddTablesWizardScreen for the cast.
        firstScreen = new WelcomeScreen(this, controller, context);
                
        if (routers != null) {
            firstScreen = new TriggerRouterScreen(this, controller, context, routers,
                    null, null, null, null, null, null);
        } else if (autoCreateMode) {
            firstScreen = (AbstractAddTablesWizardScreen)firstScreen.next();
        }
        
        // Visibility comes from the first screen, but the enabled states are forced below.
        // Previous is off because there is no history, Next is on and Finish is off.
        lastButton.setVisible(firstScreen.isLastVisible());
        nextButton.setVisible(firstScreen.isNextVisible());
        finishButton.setVisible(firstScreen.isFinishVisible());
        selectAllButton.setVisible(firstScreen.isSelectAllVisible());
        selectNoneButton.setVisible(firstScreen.isSelectNoneVisible());
        doNotShow.setVisible(firstScreen.isDoNotShowVisible());

        wizardScreenLayout.addAndExpand(firstScreen);
        screenHistory.add(firstScreen);

        lastButton.setEnabled(false);
        nextButton.setEnabled(true);
        finishButton.setEnabled(false);

        // Stops repeated clicks from running finish() twice while it is working.
        finishButton.setDisableOnClick(true);
    }
    
    /**
     * Goes back only when more than one screen is recorded and the current screen's last() returns
     * true. The current screen is removed from history, so going forward again calls next() again.
     */
    protected void lastScreen() {
        if (screenHistory.size() > 1) {
            IWizardScreen screen = screenHistory.getLast();
            if (screen.last()) {
                wizardScreenLayout.removeAll();
                screenHistory.removeLast();
                wizardScreenLayout
                        .addAndExpand((AbstractAddTablesWizardScreen) screenHistory.getLast());
                // Button state is copied from the restored screen. Previous stays disabled at the
                // first screen even if that screen reports it as enabled.
                lastButton.setVisible(screenHistory.getLast().isLastVisible());
                lastButton
                        .setEnabled(screenHistory.size() > 1 && screenHistory.getLast().isLastEnabled());
                nextButton.setVisible(screenHistory.getLast().isNextVisible());
                nextButton.setEnabled(screenHistory.getLast().isNextEnabled());
                finishButton.setVisible(screenHistory.getLast().isFinishVisible());
                finishButton.setEnabled(screenHistory.getLast().isFinishEnabled());
                selectAllButton.setVisible(screenHistory.getLast().isSelectAllVisible());
                selectNoneButton.setVisible(screenHistory.getLast().isSelectNoneVisible());
                doNotShow.setVisible(screenHistory.getLast().isDoNotShowVisible());
                
                // Enter goes to Finish when Finish is enabled, otherwise to Next when Next is
                // enabled. When neither is enabled, the bindings are left as they were.
                if (screenHistory.getLast().isFinishEnabled()) {
                    if (nextButtonShortcutRegistration != null) {
                        nextButtonShortcutRegistration.remove();
                        nextButtonShortcutRegistration = null;
                    }
                    if (finishButtonShortcutRegistration != null) {
                        finishButtonShortcutRegistration.remove();
                    }
                    finishButtonShortcutRegistration = finishButton.addClickShortcut(Key.ENTER);
                } else if (screenHistory.getLast().isNextEnabled()) {
                    if (finishButtonShortcutRegistration != null && finishButtonShortcutRegistration.isShortcutActive()) {
                        finishButtonShortcutRegistration.remove();
                        finishButtonShortcutRegistration = null;
                    }
                    if (nextButtonShortcutRegistration == null) {
                        nextButtonShortcutRegistration = nextButton.addClickShortcut(Key.ENTER);
                    }
                }

                screen.show(nextButton, lastButton, finishButton, null);
            }
        }
    }

    /**
     * Any exception from next() is logged and shown as a notification with the stack trace, and
     * the current screen stays on display.
     */
    protected void nextScreen() {  
        IWizardScreen screen = getCurrentScreen();
        if (screen != null) {
            try {
                IWizardScreen nextScreen = screen.next();
                nextScreen(nextScreen);
            } catch (Exception e) {
                logger.error(e.getMessage(), e);
                // The callback receives !opened, so Escape is detached from Cancel while the
                // notification is open and added back once opened is false.
                CommonUiUtils.notify("Error", ExceptionUtils.getStackTrace(e), 
                        (opened) -> enableCancelShortcut(!opened));
            }
        }
    }
    
    /**
     * Public so screens can jump to a screen they build themselves. A null target or an empty
     * layout changes nothing. removeAll runs before the add, so index 0 of the layout is always
     * the new screen, which getCurrentScreen relies on.
     */
    public void nextScreen(IWizardScreen nextScreen) {
        IWizardScreen screen = getCurrentScreen();
        if (screen != null && nextScreen != null) {
            wizardScreenLayout.removeAll();
            wizardScreenLayout.addAndExpand((AbstractAddTablesWizardScreen) nextScreen);
            screenHistory.add(nextScreen);
            selectAllButton.setVisible(nextScreen.isSelectAllVisible());
            selectNoneButton.setVisible(nextScreen.isSelectNoneVisible());
            lastButton.setVisible(nextScreen.isLastVisible());
            // After the add the history holds at least two screens, so Previous follows
            // isLastEnabled alone.
            lastButton.setEnabled(screenHistory.size() > 1 && nextScreen.isLastEnabled());
            nextButton.setVisible(nextScreen.isNextVisible());
            nextButton.setEnabled(nextScreen.isNextEnabled());
            finishButton.setVisible(nextScreen.isFinishVisible());
            finishButton.setEnabled(nextScreen.isFinishEnabled());
            doNotShow.setVisible(nextScreen.isDoNotShowVisible());
            
            // For example, a screen with Finish enabled removes Next's Enter binding. It then
            // binds Enter to Finish, replacing any earlier Finish binding so only one exists.
            if (nextScreen.isFinishEnabled()) {
                if (nextButtonShortcutRegistration != null) {
                    nextButtonShortcutRegistration.remove();
                    nextButtonShortcutRegistration = null;
                }
                if (finishButtonShortcutRegistration != null) {
                    finishButtonShortcutRegistration.remove();
                }
                finishButtonShortcutRegistration = finishButton.addClickShortcut(Key.ENTER);
            } else if (nextScreen.isNextEnabled()) {
                // The Finish binding is dropped only while it is active. Next gets Enter only if
                // it has no binding yet, which avoids a second registration.
                if (finishButtonShortcutRegistration != null && finishButtonShortcutRegistration.isShortcutActive()) {
                    finishButtonShortcutRegistration.remove();
                    finishButtonShortcutRegistration = null;
                }
                if (nextButtonShortcutRegistration == null) {
                    nextButtonShortcutRegistration = nextButton.addClickShortcut(Key.ENTER);
                }
            }

            nextScreen.show(nextButton, lastButton, finishButton, null);
        }
    }

    /**
     * Reads the displayed screen from the layout, not from screenHistory. Returns null before any
     * screen has been added.
     */
    protected IWizardScreen getCurrentScreen() {
        if (wizardScreenLayout.getComponentCount() > 0) {
            return (IWizardScreen) wizardScreenLayout.getComponentAt(0);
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

    /**
     * Lets screens ask the hosting view, if one was given, to reload after changes.
     */
    public void refreshView() {
        if (view != null) {
            view.onRefresh();
        }
    }
    
    /**
     * Adds the Escape binding only if none exists and removes it only if one exists, so repeated
     * calls with the same flag change nothing.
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
