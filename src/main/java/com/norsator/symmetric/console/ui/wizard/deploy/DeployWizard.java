/*
 * Hosts the deploy wizard dialog, showing one screen at a time in the content area and keeping
 * each screen it shows in screenHistory so Previous can return to the earlier instances. The first
 * Next picks a starting screen from the context, and later steps ask the current screen for its
 * successor. Each switch rebuilds the footer and sets the Previous and Next buttons from the
 * screen. deploy() closes the dialog and runs the context's deployment in a progress dialog.
 * Afterwards it logs the user out following a first deployment, or resets the canvas otherwise.
 */
package com.norsator.symmetric.console.ui.wizard.deploy;

import com.norsator.symmetric.console.ui.MainWindow;
import com.norsator.symmetric.console.ui.canvas.ConfigCanvas;
import com.norsator.symmetric.console.ui.common.CircleIcon;
import com.norsator.symmetric.console.ui.common.IUIController;
import com.norsator.symmetric.console.ui.common.InProgressDialog;
import com.norsator.symmetric.console.ui.common.UIWindow;
import com.norsator.symmetric.console.ui.common.UiUtils;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.button.ButtonVariant;
import com.vaadin.flow.component.dialog.DialogVariant;
import com.vaadin.flow.component.html.Anchor;
import com.vaadin.flow.component.html.Div;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.shared.Tooltip;
import com.vaadin.flow.server.VaadinService;

import java.util.LinkedList;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.norsator.vaadin.ui.common.CommonUiUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeployWizard extends UIWindow {

    private static final long serialVersionUID = 1L;

    private final Logger log = LoggerFactory.getLogger(getClass());

    private ConfigCanvas canvas;
    private DeployWizardContext context;

    private Anchor helpAnchor;
    private Button cancelButton, previousButton, nextButton;
    private Div nextDiv;
    private Tooltip nextTooltip;

    /**
     * Each screen shown is appended, and Previous removes the last one, so the last element is the
     * screen in the content area.
     */
    private LinkedList<AbstractDeployWizardScreen> screenHistory = new LinkedList<>();
    /**
     * True from the start of deploy() until the worker's doUI finishes, whether deployment
     * succeeded or failed.
     */
    private boolean deploying;
    private InProgressDialog<Exception> deploymentDialog;

    public DeployWizard(IUIController controller, ConfigCanvas canvas) {
        super(controller, controller.getMessage("Deploy Wizard"));

        this.canvas = canvas;
        context = new DeployWizardContext(controller, canvas);

        setHeight("900px");
        setWidth("1400px");
        addThemeVariants(DialogVariant.LUMO_NO_PADDING);

        content.setPadding(true);
        content.getStyle().set("border-top", "1px solid var(--lumo-contrast-20pct)");

        CircleIcon closeIcon = new CircleIcon(controller.getContextPath(), VaadinIcon.CLOSE_SMALL);
        closeIcon.addClickListener(() -> close());
        Tooltip.forComponent(closeIcon).setText(message("Close the wizard without deploying anything"));
        getHeader().add(closeIcon);

        cancelButton = new Button(message("Cancel"), e -> close());
        cancelButton.addThemeVariants(ButtonVariant.LUMO_TERTIARY);
        cancelButton.getStyle().set("margin-right", "10px");
        Tooltip.forComponent(cancelButton).withPosition(Tooltip.TooltipPosition.TOP)
                .setText(message("Close the wizard without deploying anything"));

        previousButton = new Button(message("Previous"), e -> lastScreen());
        previousButton.getStyle().set("margin-right", "10px");
        Tooltip.forComponent(previousButton).withPosition(Tooltip.TooltipPosition.TOP)
                .setText(message("Go back to the previous screen"));

        // The tooltip is attached to the Div wrapping the Next button rather than to the button,
        // and nextTooltip changes its text as screens change.
        nextButton = UiUtils.createPrimaryButton(message("Next"), e -> nextScreen());
        nextDiv = new Div(nextButton);
        nextTooltip = Tooltip.forComponent(nextDiv).withPosition(Tooltip.TooltipPosition.TOP).withText(message("Proceed to the next screen"));
    }

    public void deploy() {
        deploying = true;
        close();
        // Read here, before the worker exists, and captured for doWork.
        boolean isProduction = VaadinService.getCurrent().getDeploymentConfiguration().isProductionMode();
        InProgressDialog.InProgressWorker<Exception> worker = new InProgressDialog.InProgressWorker<Exception>() {
            @Override
            public Exception doWork() {
                try {
                    // doWork reads the deploymentDialog field when it runs; the field is assigned
                    // below, before show() is called.
                    context.deploy(deploymentDialog, isProduction);
                    return null;
                } catch (Exception e) {
                    log.error("An error occurred during deployment", e);
                    // Failures are logged and returned rather than thrown, so doUI receives them
                    // as its argument, and null means success.
                    return e;
                }
            }

            @Override
            public void doUI(Exception exception) {
                // On success a first deployment ends with a logout, which the dialog text below
                // announces as the login screen appearing. Later deployments reset the canvas in
                // place.
                if (exception == null) {
                    if (context.isFirstDeployment()) {
                        MainWindow.setShowConfigCanvasOnly(false);
                        controller.logout();
                    } else {
                        canvas.reset(true, true, false);
                    }
                } else {
                    CommonUiUtils.notify(message("An error occurred during deployment"),
                            ExceptionUtils.getStackTrace(exception));
                }
                deploying = false;
            }
        };

        // The two dialogs differ only in the first deployment's extra note about the login screen.
        if (context.isFirstDeployment()) {
            deploymentDialog = new InProgressDialog<>(
                    message("Deploying..."), message("This might take a while.") +
                    message(" The login screen will appear after deployment."),
                    worker, controller.getBackgroundRefresherService(), message("An error occurred during deployment.  Please "
                            + "check the log files for details about the error."), false, true);
        } else {
            deploymentDialog = new InProgressDialog<>(message("Deploying..."), message("This might take a while."),
                    worker, controller.getBackgroundRefresherService(), message("An error occurred during deployment.  Please "
                            + "check the log files for details about the error."), false, true);
        }
        deploymentDialog.show();
    }

    public void setNextButtonEnabled(boolean enabled) {
        nextButton.setEnabled(enabled);
    }

    public void setNextTooltip(String tooltip) {
        nextTooltip.setText(tooltip);
    }

    public void setFinishButtonVisible(boolean visible) {
        nextButton.setText(message(visible ? "Finish" : "Next"));
        // The tooltip is updated only while Next is enabled, so a disabled button keeps any
        // tooltip a screen set through setNextTooltip.
        if (nextButton.isEnabled()) {
            nextTooltip.setText(message(visible ? "Deploy your changes and close the wizard" : "Proceed to the next screen"));
        }
    }

    public boolean isFinishButtonVisible() {
        // Compares against the localized "Finish" label, so it is true only while the button is
        // visible and that label was last set.
        return nextButton.isVisible() && nextButton.getText().equals(message("Finish"));
    }

    public ConfigCanvas getCanvas() {
        return canvas;
    }

    public DeployWizardContext getContext() {
        return context;
    }

    public boolean isDeploying() {
        return deploying;
    }

    private IDeployWizardScreen getCurrentScreen() {
        // Both screen-switching methods clear the content before adding a screen, so the current
        // screen sits at index 0. Before the first screen is shown the content is empty, and null
        // is returned.
        if (content.getComponentCount() > 0) {
            return (IDeployWizardScreen) content.getComponentAt(0);
        } else {
            return null;
        }
    }

    /**
     * With no screen shown yet, the starting screen is chosen in this order: missing tables, then
     * endpoints, then the first deployed time-based group, and otherwise the configuration
     * summary. After that the current screen's next() decides, and a null result leaves the wizard
     * where it is.
     */
    public void nextScreen() {
        IDeployWizardScreen screen = getCurrentScreen();
        if (screen != null) {
            IDeployWizardScreen nextScreen = screen.next();
            if (nextScreen != null) {
                nextScreen(nextScreen);
            }
        } else {
            if (!context.getMissingTableMap().isEmpty()) {
                nextScreen(new MissingTableScreen(this, controller));
            } else {
                // The changed-endpoint list is initialized only once no missing tables remain,
                // before any of the three following screens is built.
                context.initChangedEndpointList();
                if (!context.getEndpointList().isEmpty()) {
                    nextScreen(new EndpointScreen(this, controller));
                } else if (!context.getDeployedTimeBasedGroupIdList().isEmpty()) {
                    String firstGroupId = context.getDeployedTimeBasedGroupIdList().get(0);
                    // The first group id is passed for both group arguments.
                    nextScreen(new TimeBasedScreen(this, controller, firstGroupId, firstGroupId));
                } else {
                    nextScreen(new ConfigChangeScreen(this, controller));
                }
            }
        }
    }

    public void nextScreen(IDeployWizardScreen screen) {
        // The casts below require every screen to be an AbstractDeployWizardScreen.
        if (screen != null) {
            content.removeAll();
            addAndExpand((AbstractDeployWizardScreen) screen);
            screenHistory.add((AbstractDeployWizardScreen) screen);
            updateHelpAnchor(screen);
            updatePreviousButtonEnabled();
            // The label follows the new screen's isFinishVisible and the enabled state follows
            // isNextEnabled. A disabled button keeps its old tooltip text, and onOpen runs last,
            // after the buttons are set.
            boolean isFinishVisible = screen.isFinishVisible();
            nextButton.setText(message(isFinishVisible ? "Finish" : "Next"));
            if (screen.isNextEnabled()) {
                nextButton.setEnabled(true);
                nextTooltip.setText(message(isFinishVisible ?
                        "Deploy your changes and close the wizard" : "Proceed to the next screen"));
            } else {
                nextButton.setEnabled(false);
            }
            screen.onOpen();
        }
    }

    private void lastScreen() {
        // Previous does nothing on the first screen, or when the current screen's last() returns
        // false. Otherwise the current screen is dropped from history and the earlier instance is
        // shown again with whatever state it holds.
        if (screenHistory.size() > 1) {
            AbstractDeployWizardScreen screen = screenHistory.getLast();
            if (screen.last()) {
                screenHistory.removeLast();
                screen = screenHistory.getLast();
                content.removeAll();
                addAndExpand(screen);
                updateHelpAnchor(screen);
                updatePreviousButtonEnabled();
                // Next is reset to an enabled Next with the default tooltip before the restored
                // screen's onOpen runs.
                nextButton.setText(message("Next"));
                nextButton.setEnabled(true);
                nextTooltip.setText(message("Proceed to the next screen"));
                screen.onOpen();
            }
        }
    }

    private void updateHelpAnchor(IDeployWizardScreen screen) {
        // The footer is cleared and refilled on every screen change because each screen brings a
        // new help anchor, and its auto right margin pushes Cancel, Previous and Next to the
        // right.
        helpAnchor = canvas.createHelpAnchor(screen.getDocAnchor());
        helpAnchor.getStyle().set("margin-right", "auto");
        getFooter().removeAll();
        getFooter().add(helpAnchor, cancelButton, previousButton, nextDiv);
    }

    private void updatePreviousButtonEnabled() {
        int screenCount = screenHistory.size();
        // Previous stays disabled on the first screen, and when the screen before the current one
        // is a MissingTableScreen that removed tables. For example, history [MissingTableScreen
        // with removed tables, EndpointScreen] leaves it disabled.
        if (screenCount > 1) {
            IDeployWizardScreen previousScreen = screenHistory.get(screenCount - 2);
            previousButton.setEnabled(previousScreen instanceof MissingTableScreen &&
                    ((MissingTableScreen)previousScreen).hasRemovedTables() ?
                            false : true);
        } else {
            previousButton.setEnabled(false);
        }
    }

}
