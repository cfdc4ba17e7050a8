/*
 * Shows a waiting screen while table change capture setup (the sync triggers job) runs. The screen
 * reports how long setup has been running, counted from the given lock time. When the controller
 * reports triggers left to sync, it also shows a percentage bar. updateSyncTriggersProgress runs
 * inside UI access, refreshes the bar and elapsed-time text, and enables the wizard's next button
 * once every step is done. next() resets the header and hands over to a new node selection screen
 * whose last button is disabled.
 */
package com.norsator.symmetric.console.ui.wizard.load;

import com.norsator.symmetric.console.ui.common.IUIController;
import com.norsator.symmetric.console.ui.common.UiUtils;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.orderedlayout.FlexComponent;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.progressbar.ProgressBar;
import com.vaadin.flow.server.Command;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.time.DurationFormatUtils;
import org.norsator.symmetric.model.TriggerHistory;
import org.norsator.vaadin.ui.common.Label;

/**
 * This class is used to warn the user if the loading process is waiting on the sync
 * triggers job to run. e.g. because the user recently added or changed some tables.
 *
 * It shows how long table setup has been running and its progress, and allows the
 * user to proceed once setup is completed.
 */
public class TableSetupInProgressScreen extends AbstractLoadDataScreen {
    private static final long serialVersionUID = 1L;
    private long lockMillis;
    private Label warning;
    private Label syncTriggersProgressLabel;
    private ProgressBar syncTriggersProgressBar;
    private HorizontalLayout syncTriggersProgressLayout;
    private boolean lastEnabled = true;

    public TableSetupInProgressScreen(final LoadDataWizard loadDataWizard, final IUIController controller, LoadWizardContext properties, Date lockTime) {
        super(loadDataWizard, controller, null, null, properties);
        Map<String, Date> triggerHistMap = new HashMap<>();
        for (TriggerHistory hist : controller.getSymmetricEngine().getTriggerRouterService().getActiveTriggerHistories()) {
            if (!hist.getTriggerId().startsWith(controller.getSymmetricEngine().getParameterService().getTablePrefix())) {
                triggerHistMap.put(hist.getTriggerId(), hist.getCreateTime());
            }
        }

        loadDataWizard.setHeaderTitle("Capture Setup in Progress");
        VerticalLayout content = new VerticalLayout();
        content.setWidthFull();
        content.setMargin(false);
        content.getThemeList().remove("padding");
        addAndExpand(content);
        VerticalLayout warn = new VerticalLayout();
        warn.setMargin(false);
        warn.setWidthFull();
        warn.setPadding(false);
        // Without a lock time the clock starts now, so the first warning reports zero elapsed
        // time.
        this.lockMillis = lockTime != null ? lockTime.getTime() : System.currentTimeMillis();

        warning = new Label();

        syncTriggersProgressLabel = new Label();
        syncTriggersProgressBar = new ProgressBar();
        syncTriggersProgressBar.setWidth("300px");
        syncTriggersProgressLayout = new HorizontalLayout(syncTriggersProgressLabel, syncTriggersProgressBar);
        syncTriggersProgressLayout.setDefaultVerticalComponentAlignment(FlexComponent.Alignment.CENTER);

        int triggersToSyncCount = controller.getTriggersToSyncCount();
        // With no triggers left to sync only the elapsed-time warning shows, and the progress row
        // stays hidden.
        if (triggersToSyncCount > 0) {
            updateSyncTriggersProgress(controller.getTriggersSyncedCount(), triggersToSyncCount);
        } else {
            updateWarning();
            syncTriggersProgressLayout.setVisible(false);
        }

        warn.add(warning, syncTriggersProgressLayout);
        content.add(warn);
    }

    public void updateSyncTriggersProgress(int stepNumber, int totalSteps) {
        // Runs the update through UI access on the attached UI or the current one. The
        // intersection cast makes the lambda serializable.
        UiUtils.securelyAccessUI(getUI().orElse(UI.getCurrent()), (Command & Serializable)() -> {
            // Capped at 0.99 until done, so the bar never shows full early; for example 49 of 50
            // gives 0.98. Once stepNumber reaches totalSteps the value becomes 1.0, which also
            // covers 0 of 0, where the float ratio is NaN.
            float value = Math.min((float)stepNumber / totalSteps, 0.99f);
            if (stepNumber >= totalSteps) {
                warning.setText(controller.getMessage("Capture Setup is complete."));
                value = 1.0f;
                getLoadDataWizard().nextButton.setEnabled(true);
            } else {
                updateWarning();
            }
            syncTriggersProgressBar.setValue(value);
            // Rounded to a whole percent; for example 37 of 40 is 0.925, and 92.5 rounds to 93%.
            syncTriggersProgressLabel.setText(controller.getMessage("Preparing replication: %d%%", Math.round(value * 100f)));
            syncTriggersProgressLayout.setVisible(true);
        });
    }

    private void updateWarning() {
        // The two true flags drop zero leading and trailing units; for example 90,000 ms reads as
        // 1 minute 30 seconds.
        warning.setText(String.format("New configuration detected. Table Change Capture (sync triggers job) has been running for the last <b>%s</b>. ",
                DurationFormatUtils.formatDurationWords(System.currentTimeMillis() - lockMillis, true, true)));
    }

    @Override
    public boolean isLastVisible() {
        return true;
    }

    @Override
    public boolean isLastEnabled() {
        return lastEnabled;
    }

    /**
     * Lets callers disable the last button that isLastEnabled reports.
     */
    public void setLastEnabled(boolean lastEnabled) {
        this.lastEnabled = lastEnabled;
    }

    @Override
    public boolean isNextVisible() {
        return true;
    }

    @Override
    public boolean last() {
        return true;
    }

    @Override
    public ILoadWizardScreen next() {
        LoadDataWizard wizard = getLoadDataWizard();
        wizard.setHeaderTitle("Load Data Wizard");
        NodeSelectScreen nodeSelectScreen = new NodeSelectScreen(wizard, controller, wizardContext);
        nodeSelectScreen.setLastEnabled(false);
        return nodeSelectScreen;
    }
}
