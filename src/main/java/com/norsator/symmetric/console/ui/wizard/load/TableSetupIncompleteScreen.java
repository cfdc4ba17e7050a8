/*
 * Shown when table capture is not fully set up: it warns the user, offers a path to the capture
 * settings when a trigger for this node has failed, and asks whether to set up replication now. On
 * proceed, next() either reuses the wizard's lock time when the "SyncTriggers" job is already
 * running or cluster-locked, or takes the current time and queues that job on a background
 * service. Either way it hands the lock time to the in-progress screen. Choosing to continue
 * without setup restores the header title and moves to node selection.
 */
package com.norsator.symmetric.console.ui.wizard.load;

import com.norsator.symmetric.console.common.IBackgroundRefreshable;
import com.norsator.symmetric.console.model.ConsoleEvent;
import com.norsator.symmetric.console.service.IBackgroundNoHangupService;
import com.norsator.symmetric.console.ui.common.IUIController;
import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.radiobutton.RadioButtonGroup;
import com.vaadin.flow.component.radiobutton.RadioGroupVariant;

import java.io.Serializable;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.job.IJob;
import org.norsator.symmetric.job.IJobManager;
import org.norsator.symmetric.model.Trigger;
import org.norsator.symmetric.model.TriggerHistory;
import org.norsator.symmetric.service.IClusterService;
import org.norsator.vaadin.ui.common.Label;

public class TableSetupIncompleteScreen extends AbstractLoadDataScreen {

    private static final long serialVersionUID = 1L;

    private RadioButtonGroup<String> optionGroup;

    public TableSetupIncompleteScreen(final LoadDataWizard loadDataWizard, final IUIController controller,
            LoadWizardContext properties) {
        super(loadDataWizard, controller, null, null, properties);

        loadDataWizard.setHeaderTitle("Capture Not Ready");

        VerticalLayout content = new VerticalLayout();
        content.setWidthFull();
        content.setMargin(false);
        // Removes the layout's default padding theme, so the content lines up with the wizard
        // edges.
        content.getThemeList().remove("padding");
        addAndExpand(content);

        VerticalLayout warn = new VerticalLayout(new Label(String.format("New configuration detected.")));
        warn.setMargin(false);
        warn.setWidthFull();
        warn.setPadding(false);

        List<Trigger> triggerList = controller.getSymmetricEngine()
                .getTriggerRouterService().getTriggersForCurrentNode(false);
        Map<String, TriggerHistory> triggerErrorMap = controller.getSymmetricEngine()
                .getTriggerRouterService().getLastErrorTriggerHistories();
        // Are there any errors in triggers that matter (ie the ones for this node)
        for (TriggerHistory hist : triggerErrorMap.values()) {
            // Error histories are skipped unless their trigger, looked up by id, is among this
            // node's triggers, so failures for other nodes do not raise the warning.
            if (!triggerList.contains(
                    controller.getSymmetricEngine().getTriggerRouterService().getTriggerById(hist.getTriggerId(), false))) {
                continue;
            }
            Label failed = new Label(String.format("One or more tables failed to set up."));
            Button review = new Button("Review Table Capture");
            // The intersection cast makes the lambda Serializable, so the listener can be
            // serialized along with the button.
            review.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) event -> {
                loadDataWizard.close();
                goToConfigureTableTriggers();
            });
            warn.add(failed, review);
            // Stops after the first relevant error, so at most one failure label and one review
            // button are added, however many triggers failed.
            break;
        }

        // The options are the controller's message texts, and next() tells them apart by comparing
        // against the same message, so both must resolve to identical strings.
        optionGroup = new RadioButtonGroup<>(null, controller
                .getMessage("Proceed and set up replication"),
                controller.getMessage("Continue without setting up replication"));
        optionGroup.addThemeVariants(RadioGroupVariant.LUMO_VERTICAL);
        // Preselecting "proceed" means next() always has a value to compare, even if the user
        // never touches the group.
        optionGroup.setValue(controller.getMessage("Proceed and set up replication"));

        content.add(warn, optionGroup);
    }

    /**
     * Opens the "Table Capture" view under "Manage". The review button closes the wizard just
     * before calling this.
     */
    protected void goToConfigureTableTriggers() {
        controller.goToView(controller.getMessage("Manage"),
                controller.getMessage("Table Capture"));
    }

    @Override
    public boolean isLastVisible() {
        return true;
    }

    @Override
    public boolean isLastEnabled() {
        return true;
    }

    @Override
    public boolean isNextVisible() {
        return true;
    }

    @Override
    public boolean isNextEnabled() {
        return true;
    }

    @Override
    public boolean last() {
        return true;
    }

    @Override
    public ILoadWizardScreen next() {
        LoadDataWizard wizard = getLoadDataWizard();
        if (optionGroup.getValue().equals(controller.getMessage("Proceed and set up replication"))) {
            // Kickoff SyncTriggers and take over the locktime
            IJobManager jobManager = controller.getSymmetricEngine().getJobManager();
            IClusterService clusterService = controller.getSymmetricEngine().getClusterService();
            IJob syncTriggersJob = jobManager.getJob("SyncTriggers");
            Date lockTime;
            // Either a running job or a held cluster lock counts as an active sync, and the
            // existing run's lock time from the wizard is reused instead of starting another run.
            if (syncTriggersJob.isRunning() || clusterService.isLocked("SyncTriggers")) {
                // Sync triggers is already running or locked, don't invoke it again
                lockTime = wizard.getLockTime();
            } else {
                // Not running, invoke it in the background
                lockTime = new Date();
                IBackgroundNoHangupService bsvc = controller.getSymmetricEngine()
                        .getExtensionService().getExtensionPoint(IBackgroundNoHangupService.class);
                bsvc.queueWork(new IBackgroundRefreshable<Void>() {

                    @Override
                    public Void onBackgroundDataRefresh(ISymmetricEngine engine) {
                        String nodeId = engine.getNodeId();
                        // A "Run Job Now" console event is recorded for the current user before
                        // the job is invoked, with this node's id as both node fields.
                        controller.getConsoleEventService().addEvent(new ConsoleEvent(controller.getConsoleUser().getUserId(),
                                "Run Job Now", nodeId, nodeId, null, "SyncTriggers"));
                        jobManager.getJob("SyncTriggers").invoke(true);
                        return null;
                    }

                    @Override
                    public void onBackgroundUIRefresh(Void backgroundData) {
                        // Nothing to do
                    }

                    @Override
                    public void onUIError(Throwable ex) {
                        // Nothing to do
                    }

                }, controller);
            }
            TableSetupInProgressScreen inProgressScreen = new TableSetupInProgressScreen(wizard, controller, wizardContext, lockTime);
            // Disables the last action on the progress screen while the sync this screen started
            // or found is underway.
            inProgressScreen.setLastEnabled(false);
            return inProgressScreen;
        } else {
            // Resets the title that the constructor changed to "Capture Not Ready".
            wizard.setHeaderTitle("Load Data Wizard");
            return new NodeSelectScreen(wizard, controller, wizardContext);
        }
    }

}
