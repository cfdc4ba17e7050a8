/*
 * Shows a resizable dialog that steps the user through load-data screens, showing one screen at a
 * time in a single layout. The constructor picks the first screen from the engine's state. For a
 * missing load it is a welcome screen. While the SyncTriggers lock is held it is a progress
 * screen. When trigger histories are absent or stale it is a setup-incomplete screen, and
 * otherwise node selection. Next asks the displayed screen for its successor and appends it to a
 * history list, and Previous drops the last entry once that screen's last() agrees. After each
 * move, the footer buttons take their visibility and enabled state from the new screen, the Enter
 * shortcut moves to Finish or Next, and every screen shares one LoadWizardContext.
 */
package com.norsator.symmetric.console.ui.wizard.load;

import com.norsator.symmetric.console.ui.common.IUIController;
import com.norsator.symmetric.console.ui.common.UIWindow;
import com.norsator.symmetric.console.ui.common.UiUtils;
import com.vaadin.flow.component.Key;
import com.vaadin.flow.component.ShortcutRegistration;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.checkbox.Checkbox;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;

import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.norsator.symmetric.model.Lock;
import org.norsator.symmetric.model.Node;
import org.norsator.symmetric.model.Trigger;
import org.norsator.symmetric.model.TriggerHistory;
import org.norsator.vaadin.ui.common.CommonUiUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LoadDataWizard extends UIWindow {

    private static final long serialVersionUID = 1L;
    final Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * Context key saved with the value "true" when the user ticks the checkbox.
     */
    public static final String DO_NOT_SHOW = "load.wizard.do.not.show";

    protected Button nextButton;
    /**
     * Enter registration on Next; it is null while Enter is bound to Finish, which is how the
     * navigation methods know whether to add it again.
     */
    protected ShortcutRegistration nextButtonRegistration;
    protected Button lastButton;
    protected Button finishButton;
    protected ShortcutRegistration finishButtonRegistration;
    protected Button cancelButton;
    /**
     * Escape registration on Cancel; it is null while enableCancelShortcut has turned it off, so
     * the shortcut is never registered twice.
     */
    protected ShortcutRegistration cancelButtonRegistration;
    protected Checkbox doNotShow;

    /**
     * Screens in the order visited; the last entry is the one displayed, and the first entry is
     * never removed because lastScreen needs at least two.
     */
    protected LinkedList<AbstractLoadDataScreen> screenHistory = new LinkedList<AbstractLoadDataScreen>();

    VerticalLayout wizardScreenLayout;
    LoadWizardContext wizardContext;

    public LoadDataWizard(final IUIController controller, final LoadWizardContext context,
            String sourceNodeId, List<Node> targetNodes, boolean isMissingLoad) {

        super(controller, controller.getMessage("Load Data Wizard"));
        setWidth("1297px");
        setHeight("825px");
        setResizable(true);
        // A null context is replaced by a fresh one, so the missing-load flag below always has
        // somewhere to go.
        this.wizardContext = context == null ? new LoadWizardContext() : context;
        this.wizardContext.setMissingLoad(isMissingLoad);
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

        doNotShow = new Checkbox(message("Do not show this again."));
        doNotShow.getStyle().set("margin-right", "auto");
        // Only ticking the box saves the setting and closes the window; unticking saves nothing.
        doNotShow.addValueChangeListener(evt -> {
            if (evt.getValue()) {
                controller.getSymmetricEngine().getContextService().save(DO_NOT_SHOW, "true");
                close();
            }
        });

        cancelButton = new Button(message("Cancel"));
        cancelButton.addClickListener(evt -> close());
        cancelButton.setWidth("95px");
        // Escape triggers Cancel from the start.
        cancelButtonRegistration = cancelButton.addClickShortcut(Key.ESCAPE);

        lastButton = new Button(message("Previous"));
        lastButton.addClickListener(evt -> lastScreen());

        // Finish hands off to the displayed screen, and setDisableOnClick further down blocks a
        // second click from calling finish() again.
        finishButton = UiUtils.createPrimaryButton(message("Finish"), (evt -> {

            getCurrentScreen().finish();

        }), false);

        nextButton = UiUtils.createPrimaryButton(message("Next"), (evt -> {

            nextScreen();

        }), false);

        // Enter starts out on Next; the navigation methods move it to Finish on screens that
        // enable Finish.
        nextButtonRegistration = nextButton.addClickShortcut(Key.ENTER);

        lastButton.setWidth("95px");
        nextButton.setWidth("95px");
        finishButton.setWidth("95px");

        getFooter().add(doNotShow, cancelButton, lastButton, nextButton, finishButton);

        // initialize the first step
        AbstractLoadDataScreen firstScreen = null;
        // A missing load skips both the lock check and the trigger check, and it never stores the
        // target nodes.
        if (isMissingLoad) {
            firstScreen = new WelcomeScreen(this, controller, wizardContext);
        } else {
            Date syncTriggersLockTime = getLockTime();
            if (syncTriggersLockTime != null) {
                firstScreen = new TableSetupInProgressScreen(this, controller, wizardContext,
                        syncTriggersLockTime);
            }
            // If trigger histories are missing or out of date, show table setup
            // screen to fix this.
            else if (!hasTriggerHistory()) {
                firstScreen = new TableSetupIncompleteScreen(this, controller, wizardContext);
            }
            else {
                // Target nodes reach the context only on this branch.
                wizardContext.setTargetNodes(targetNodes);
                firstScreen = new NodeSelectScreen(this, controller, wizardContext);
            }
        }

        // Every branch assigns firstScreen, so it is non-null here.
        lastButton.setVisible(firstScreen.isLastVisible());
        nextButton.setVisible(firstScreen.isNextVisible());
        finishButton.setVisible(firstScreen.isFinishVisible());
        doNotShow.setVisible(firstScreen.isDoNotShowVisible());

        wizardScreenLayout.addAndExpand(firstScreen);
        screenHistory.add(firstScreen);

        // Previous starts disabled because there is only one screen in the history, and Finish
        // starts disabled whatever the first screen reports.
        lastButton.setEnabled(false);
        nextButton.setEnabled(firstScreen.isNextEnabled());
        finishButton.setEnabled(false);
        finishButton.setDisableOnClick(true);
    }

    public Date getLockTime() {
        // Returns the time of the cluster lock named SyncTriggers, or null when no such lock is
        // among those found.
        Map<String, Lock> locks = controller.getSymmetricEngine().getClusterService().findLocks();
        // A held SyncTriggers lock means table setup is in progress
        Lock lock = locks.get("SyncTriggers");
        return lock != null ? lock.getLockTime() : null;
    }

    /*
     * Check that every non-sym trigger for the current node has an active trigger history
     * that is not older than the trigger's last update.
     */
    public boolean hasTriggerHistory() {
        // Maps each active history's trigger id to its create time, leaving out ids that start
        // with the table prefix. It then fails on the first non-prefixed trigger that has no
        // history, or that was updated after its history was created. For example, a trigger
        // updated at 10:05 with history from 10:00 gives false. It returns true when the current
        // node has no non-prefixed triggers. If two active histories share an id, the one met
        // later wins.
        boolean found = true;
        Map<String, Date> triggerHistMap = new HashMap<String, Date>();
        for (TriggerHistory hist : controller.getSymmetricEngine().getTriggerRouterService()
                .getActiveTriggerHistories()) {
            // exclude sym triggers
            if (!hist.getTriggerId().startsWith(
                    controller.getSymmetricEngine().getParameterService().getTablePrefix())) {

                triggerHistMap.put(hist.getTriggerId(), hist.getCreateTime());
            }
        }
        for (Trigger trigger : controller.getSymmetricEngine().getTriggerRouterService()
                .getTriggersForCurrentNode(false)) {
            if (!trigger.getTriggerId().startsWith(
                    controller.getSymmetricEngine().getParameterService().getTablePrefix())) {
                if (triggerHistMap.get(trigger.getTriggerId()) == null || trigger.getLastUpdateTime()
                        .after(triggerHistMap.get(trigger.getTriggerId()))) {
                    found = false;
                    break;
                }
            }
        }

        return found;
    }

    /**
     * Progress is passed on only when the displayed screen is a TableSetupInProgressScreen;
     * otherwise the call does nothing.
     */
    public void updateSyncTriggersProgress(int stepNumber, int totalSteps) {
        AbstractLoadDataScreen currentScreen = getCurrentScreen();
        if (currentScreen != null) {
            if (currentScreen instanceof TableSetupInProgressScreen) {
                TableSetupInProgressScreen tableSetupInProgressScreen = (TableSetupInProgressScreen) currentScreen;
                tableSetupInProgressScreen.updateSyncTriggersProgress(stepNumber, totalSteps);
            }
        }
    }

    protected AbstractLoadDataScreen getCurrentScreen() {

        // Every screen switch empties the layout before adding, so index 0 is the displayed
        // screen; null means nothing is shown yet.
        if (wizardScreenLayout.getComponentCount() > 0) {
            return (AbstractLoadDataScreen) wizardScreenLayout.getComponentAt(0);
        } else {
            return null;
        }
    }

    // Back button clicked
    protected void lastScreen() {
        // With one entry the first screen is displayed, so Previous does nothing.
        if (screenHistory.size() > 1) {
            AbstractLoadDataScreen screen = screenHistory.getLast();

            // The screen can refuse to go back by returning false, which leaves the history and
            // the buttons unchanged.
            if (screen.last()) {
                wizardScreenLayout.removeAll();

                screenHistory.removeLast();
                // Shows the screen instance already built earlier rather than a new one, so
                // whatever that screen holds is kept; it is shown with show(true), whereas
                // nextScreen passes false.
                wizardScreenLayout.addAndExpand(screenHistory.getLast());

                lastButton.setVisible(screenHistory.getLast().isLastVisible());
                // Previous stays disabled when the history is back down to the first screen.
                lastButton.setEnabled(
                        screenHistory.size() > 1 && screenHistory.getLast().isLastEnabled());
                nextButton.setVisible(screenHistory.getLast().isNextVisible());
                nextButton.setEnabled(screenHistory.getLast().isNextEnabled());
                finishButton.setVisible(screenHistory.getLast().isFinishVisible());
                finishButton.setEnabled(screenHistory.getLast().isFinishEnabled());
                doNotShow.setVisible(screenHistory.getLast().isDoNotShowVisible());

                // When the screen enables Finish, Next loses Enter and any old Finish registration
                // is removed before a new one is added, so Enter fires a single button. When only
                // Next is enabled, an active Finish registration is dropped and Next is registered
                // only if it has no registration yet. When neither is enabled, both registrations
                // are left as they were.
                if (screenHistory.getLast().isFinishEnabled()) {
                    if (nextButtonRegistration != null) {
                        nextButtonRegistration.remove();
                        nextButtonRegistration = null;
                    }
                    if (finishButtonRegistration != null) {
                        finishButtonRegistration.remove();
                    }
                    finishButtonRegistration = finishButton.addClickShortcut(Key.ENTER);
                } else if (screenHistory.getLast().isNextEnabled()) {
                    if (finishButtonRegistration != null
                            && finishButtonRegistration.isShortcutActive()) {
                        finishButtonRegistration.remove();
                        finishButtonRegistration = null;
                    }
                    if (nextButtonRegistration == null) {
                        nextButtonRegistration = nextButton.addClickShortcut(Key.ENTER);
                    }
                }

                screenHistory.getLast().show(true);
            }
        }
    }

    protected void nextScreen() {
        AbstractLoadDataScreen screen = getCurrentScreen();
        if (screen != null) {
            try {
                // A null result from next() makes nextScreen(screen) do nothing, so the wizard
                // stays where it is.
                AbstractLoadDataScreen nextScreen = (AbstractLoadDataScreen) screen.next();

                nextScreen(nextScreen);
            } catch (Exception e) {
                // Any exception from next() or from the switch is logged and shown with its stack
                // trace, and the current screen stays displayed.
                logger.error(e.getMessage(), e);
                // Disable the cancel shortcut while the error dialog is open
                CommonUiUtils.notify("Error", ExceptionUtils.getStackTrace(e),
                        opened -> enableCancelShortcut(!opened));
            }
        }
    }

    /**
     * Shows a given screen directly; nextScreen() also ends here. A null screen, or no screen
     * displayed yet, is ignored.
     */
    public void nextScreen(AbstractLoadDataScreen nextScreen) {
        AbstractLoadDataScreen screen = getCurrentScreen();
        if (screen != null && nextScreen != null) {
            wizardScreenLayout.removeAll();

            wizardScreenLayout.addAndExpand(nextScreen);
            screenHistory.add(nextScreen);

            lastButton.setVisible(nextScreen.isLastVisible());
            // The history holds at least two entries here, so only the screen's isLastEnabled
            // decides.
            lastButton.setEnabled(screenHistory.size() > 1 && nextScreen.isLastEnabled());
            nextButton.setVisible(nextScreen.isNextVisible());
            nextButton.setEnabled(nextScreen.isNextEnabled());
            finishButton.setVisible(nextScreen.isFinishVisible());
            finishButton.setEnabled(nextScreen.isFinishEnabled());
            doNotShow.setVisible(nextScreen.isDoNotShowVisible());

            // Enabling finish button should be exclusive with nextButton.
            if (nextScreen.isFinishEnabled()) {
                if (nextButtonRegistration != null) {
                    nextButtonRegistration.remove();
                    nextButtonRegistration = null;
                }
                if (finishButtonRegistration != null) {
                    finishButtonRegistration.remove();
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
            nextScreen.show(false);
        }
    }

    /**
     * Adds Escape only when no registration is held and removes it only when one is held, so
     * repeating a call with the same flag changes nothing.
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
