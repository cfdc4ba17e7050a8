/*
 * Shows this node's background jobs in a Vaadin grid and lets a console user start, stop or run
 * one now, recording each action as a console event. The constructor builds the buttons, a
 * selection listener that enables them from the selected job's state and the user's write
 * privileges, and grid columns that read the shared locks map. onRefresh reloads the cluster
 * label, the locks map and the job list, then reselects one previously selected job and updates
 * the row count; the constructor leaves both labels empty until onRefresh runs. Run Now goes
 * through BackgroundJobInvoker, driven by an InProgressDialog: doWork invokes the job and doUI
 * reports the result and refreshes.
 */
package com.norsator.symmetric.console.impl;

import com.norsator.symmetric.console.model.ConsoleEvent;
import com.norsator.symmetric.console.ui.common.AbstractScreen;
import com.norsator.symmetric.console.ui.common.InProgressDialog;
import com.norsator.symmetric.console.ui.common.ButtonIcon;
import com.norsator.symmetric.console.ui.common.IUIController;
import com.norsator.symmetric.console.ui.common.Refreshable2;
import com.norsator.symmetric.console.ui.common.ScreenPanel;
import com.norsator.symmetric.console.ui.common.UiUtils;
import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.data.provider.Query;
import com.vaadin.flow.data.renderer.ComponentRenderer;
import com.vaadin.flow.data.selection.SelectionListener;
import com.vaadin.flow.function.SerializableFunction;
import com.vaadin.flow.function.ValueProvider;

import java.io.Serializable;
import java.util.Date;
import java.util.Map;
import java.util.Set;

import org.norsator.symmetric.job.IJob;
import org.norsator.symmetric.job.IJobManager;
import org.norsator.symmetric.model.JobDefinition;
import org.norsator.symmetric.model.Lock;
import org.norsator.symmetric.service.IClusterService;
import org.norsator.symmetric.service.INodeService;
import org.norsator.vaadin.ui.common.ColumnVisibilityToggler;
import org.norsator.vaadin.ui.common.CommonUiUtils;
import org.norsator.vaadin.ui.common.Label;

public class JobManagePanel extends AbstractScreen implements ScreenPanel, Refreshable2 {

    /**
     * These four texts are also passed to controller.getMessage as keys by the Status column, so
     * changing one changes the translation lookup too.
     */
    private static final String STATUS_STOPPED = "Stopped";

    private static final String STATUS_RUNNING = "Running";

    private static final String STATUS_PAUSED = "Paused";

    private static final String STATUS_STARTED = "Started";

    private static final long serialVersionUID = 1L;

    /**
     * The button handlers take the first selected item, so they rely on the selection listener
     * enabling them only while a job is selected; with nothing selected, iterator().next() would
     * throw.
     */
    private Grid<IJob> jobGrid;
    
    private Span rowCountLabel;

    /**
     * Filled only by onRefresh, with either the cluster instance count or a clustering-disabled
     * message.
     */
    protected Span clusterStatusLabel = new Span();

    /**
     * Keyed by job name; a job with no entry gets a null lock, which every column and helper below
     * treats as no cluster information.
     */
    private Map<String, Lock> locks;

    public JobManagePanel(IUIController controller) {
        // The null second argument and the description text go to AbstractScreen, which supplies
        // the content layout used below.
        super(controller, null, "These are background processes that perform "
                + "various functions on a periodic schedule for this node.");

        content.add(clusterStatusLabel);

        HorizontalLayout buttonLayout = new HorizontalLayout();
        buttonLayout.setSpacing(true);

        Button refreshNow = UiUtils.createIconButton(ButtonIcon.REFRESH);
        refreshNow.getStyle().set("margin", "4px 16px");
        // The intersection cast makes the lambda Serializable as well as a listener, so the panel
        // can be serialized with the session; every listener and value provider in this class uses
        // the same pattern.
        refreshNow.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) event -> onRefresh());
        buttonLayout.add(refreshNow);
        content.add(buttonLayout);

        Span separator = new Span();
        separator.setClassName("vrule");
        separator.setWidth(null);
        separator.setHeight("100%");
        buttonLayout.add(separator);

        jobGrid = new Grid<>();

        Button startButton = new Button(controller.getMessage("Start"));
        // Clears any infinite lock held under the job's name before starting it, then logs a
        // "Start Job" event and refreshes so the Status and Next Run Time columns update.
        startButton.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) event -> {
            IClusterService clusterService = this.controller.getSymmetricEngine().getClusterService();
            IJob job = jobGrid.getSelectedItems().iterator().next();
            clusterService.clearInfiniteLock(job.getName());
            job.start();
            String nodeId = controller.getSymmetricEngine().getNodeId();
            controller.getConsoleEventService()
                    .addEvent(new ConsoleEvent(controller.getConsoleUser().getUserId(), "Start Job", nodeId, nodeId,
                            null, job.getName()));
            onRefresh();
        });
        startButton.setEnabled(false);
        // Showing the button needs only read privilege, while the selection listener enables it
        // only with write privilege, so a read-only user sees it disabled with a tooltip naming
        // their role.
        if (controller.getConsoleUser().hasPrivilegeRead("Start/Stop Jobs")) {
            buttonLayout.add(startButton);
        }

        Button stopButton = new Button(controller.getMessage("Stop"));
        stopButton.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) event -> {
            IClusterService clusterService = controller.getSymmetricEngine().getClusterService();
            IJob job = jobGrid.getSelectedItems().iterator().next();

            // Looks the lock up fresh rather than from the cached map; if another server holds it,
            // the user is warned that the run there will finish, but the stop still goes ahead.
            Lock lock = clusterService.findLocks().get(job.getName());
            if (lock != null && lock.isLockedByOther(clusterService.getServerId())) {
                CommonUiUtils.notify(controller.getMessage("WARNING"),
                        controller.getMessage(
                                "Note that the job is running on %s.  It will run to completion and then the job will "
                                        + "not start again until it is reenabled.",
                                lock.getLockingServerId()));
            }

            job.stop();
            String nodeId = controller.getSymmetricEngine().getNodeId();
            controller.getConsoleEventService()
                    .addEvent(new ConsoleEvent(controller.getConsoleUser().getUserId(), "Stop Job", nodeId, nodeId,
                            null, job.getName()));
            onRefresh();
        });
        stopButton.setEnabled(false);
        if (controller.getConsoleUser().hasPrivilegeRead("Start/Stop Jobs")) {
            buttonLayout.add(stopButton);
        }

        Button runButton = new Button(controller.getMessage("Run Now"));
        runButton.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) event -> {
            // Only the name is taken from the grid item; the job itself is fetched again from the
            // job manager so its current running state is checked.
            String jobName = jobGrid.getSelectedItems().iterator().next().getName();

            IJobManager jobManager = this.controller.getSymmetricEngine().getJobManager();
            IJob job = jobManager.getJob(jobName);
            // This check and the one in BackgroundJobInvoker.invokeJob both apply: a job that
            // starts between them makes invokeJob return false, and the user gets the same
            // already-running notice.
            if (!job.isRunning()) {
                new InProgressDialog<Boolean>(String.format("Running %s...", jobName),
                        new BackgroundJobInvoker(jobName), this.controller.getBackgroundRefresherService()).show();

                String nodeId = controller.getSymmetricEngine().getNodeId();
                // The event is logged once the dialog is shown, before the background work reports
                // whether the job was actually invoked.
                controller.getConsoleEventService()
                        .addEvent(new ConsoleEvent(controller.getConsoleUser().getUserId(), "Run Job Now", nodeId,
                                nodeId, null, jobName));
            } else {
                notification("Cannot invoke the job.  It is already running.");
            }
        });
        runButton.setEnabled(false);
        if (controller.getConsoleUser().hasPrivilegeRead("Run Jobs")) {
            buttonLayout.add(runButton);
        }

        // The expanding empty span pushes the column toggler to the far right of the button row.
        buttonLayout.addAndExpand(new Span());

        ColumnVisibilityToggler columnVisibilityToggler = new ColumnVisibilityToggler();
        buttonLayout.add(columnVisibilityToggler);

        // Example: a started job and a user with Start/Stop write privilege gives Stop enabled and
        // Start disabled; a stopped job gives the reverse; without the privilege both are disabled
        // with a role tooltip. Run Now is enabled only for a job that is not running and a user
        // with Run Jobs write privilege.
        jobGrid.addSelectionListener((SelectionListener<Grid<IJob>, IJob> & Serializable) event -> {
            if (!jobGrid.getSelectedItems().isEmpty()) {
                IJob job = jobGrid.getSelectedItems().iterator().next();
                if (job.isStarted()) {
                    if (controller.getConsoleUser().hasPrivilegeWrite("Start/Stop Jobs")) {
                        startButton.setEnabled(false);
                        stopButton.setEnabled(true);
                        stopButton.getElement().removeAttribute("title");
                        startButton.getElement().removeAttribute("title");
                    } else {
                        startButton.setEnabled(false);
                        stopButton.setEnabled(false);
                        stopButton.getElement().setAttribute("title",
                                String.format("Your role '%s' does not have the privileges needed for this action.",
                                        controller.getConsoleUser().getRole()));
                        startButton.getElement().setAttribute("title",
                                String.format("Your role '%s' does not have the privileges needed for this action.",
                                        controller.getConsoleUser().getRole()));
                    }
                } else {
                    if (controller.getConsoleUser().hasPrivilegeWrite("Start/Stop Jobs")) {
                        startButton.setEnabled(true);
                        stopButton.setEnabled(false);
                        stopButton.getElement().removeAttribute("title");
                        startButton.getElement().removeAttribute("title");
                    } else {
                        startButton.setEnabled(false);
                        stopButton.setEnabled(false);
                        stopButton.getElement().setAttribute("title",
                                String.format("Your role '%s' does not have the privileges needed for this action.",
                                        controller.getConsoleUser().getRole()));
                        startButton.getElement().setAttribute("title",
                                String.format("Your role '%s' does not have the privileges needed for this action.",
                                        controller.getConsoleUser().getRole()));
                    }
                }
                if (job.isRunning()) {
                    runButton.setEnabled(false);
                } else {
                    if (controller.getConsoleUser().hasPrivilegeWrite("Run Jobs")) {
                        runButton.setEnabled(true);
                        runButton.getElement().removeAttribute("title");
                    } else {
                        runButton.setEnabled(false);
                        runButton.getElement().setAttribute("title",
                                String.format("Your role '%s' does not have the privileges needed for this action.",
                                        controller.getConsoleUser().getRole()));
                    }
                }
            } else {
                // An empty selection, including after Select None, disables all three buttons so
                // their handlers never see an empty selection.
                startButton.setEnabled(false);
                stopButton.setEnabled(false);
                runButton.setEnabled(false);
            }
        });

        // Captured when the panel is built. Every column below that looks up a lock reads
        // this map, and onRefresh reloads it together with the jobs.
        locks = controller.getSymmetricEngine().getClusterService().findLocks();

        // Built-in jobs get a cog icon and all others a file icon; because the cell is a
        // component, sorting uses the explicit comparator on the job name.
        columnVisibilityToggler.addColumn(
                jobGrid.addColumn(new ComponentRenderer<Span, IJob>((SerializableFunction<IJob, Span> & Serializable) item -> {
            IJob job = item;
            Label jobNameLabel = new Label(job.getName());
            VaadinIcon icon = job.getJobDefinition().getJobType() == JobDefinition.JobType.BUILT_IN ? VaadinIcon.COG : VaadinIcon.FILE_TEXT;
            jobNameLabel.setLeftIcon(icon);
            return jobNameLabel;
        })).setHeader(controller.getMessage("Job Name")).setComparator((ValueProvider<IJob, String> & Serializable) item -> {
            return item.getName();
        }).setSortable(true), controller.getMessage("Job Name"));
        columnVisibilityToggler.addColumn(jobGrid
                .addColumn((ValueProvider<IJob, String> & Serializable) item -> item.getJobDefinition().getDescription())
                .setHeader(controller.getMessage("Description")), controller.getMessage("Description"));
        columnVisibilityToggler.addColumn(
                jobGrid.addColumn((ValueProvider<IJob, String> & Serializable) item -> item.getSchedule())
                        .setHeader(controller.getMessage("Schedule")),
                controller.getMessage("Schedule"));
        // The status combines the job's own state with its lock from the cached map; the column
        // sorts on the translated text.
        columnVisibilityToggler.addColumn(
                jobGrid.addColumn((ValueProvider<IJob, String> & Serializable) item -> {
                    IJob job = item;                    
                    Lock lock = locks.get(job.getName());
                    return controller.getMessage(getJobStatusText(job, lock));
                }).setHeader(controller.getMessage("Status")).setSortable(true),
                controller.getMessage("Status"));
        // Hidden by default and blank when the job has no lock; otherwise shows the server that
        // holds or last held it.
        columnVisibilityToggler.addColumn(jobGrid.addColumn((ValueProvider<IJob, String> & Serializable) item -> {
            IJob job = item;
            Lock lock = locks.get(job.getName());
            return lock != null ? lock.getLockingServerId() : "";
        }).setHeader(controller.getMessage("Server Id")), controller.getMessage("Server Id")).setVisible(false);
        // Shows this server's id on every row, whatever the job.
        columnVisibilityToggler.addColumn(jobGrid.addColumn((ValueProvider<IJob, String> & Serializable) item -> {
            return controller.getSymmetricEngine().getClusterService().getServerId();
        }).setHeader(controller.getMessage("Last Server Id")), controller.getMessage("Last Server Id")).setVisible(false);
        // The duration is shown only when formatLastRunTime finds a time; for example, a job with
        // neither a lock time nor a finish time gets an empty cell even if it has an execution
        // time.
        columnVisibilityToggler.addColumn(jobGrid.addColumn((ValueProvider<IJob, String> & Serializable) item -> {
            IJob job = item;
            Lock lock = locks.get(job.getName());
            Long lastRun = formatLastRunTime(job, lock) != null ? job.getLastExecutionTimeInMs() : null;
            if (lastRun != null) {
                return CommonUiUtils.formatDuration(lastRun);
            }
            return null;
        }).setHeader(controller.getMessage("Last Run")), controller.getMessage("Last Run"));
        // Same gate as Last Run, but shows the average execution time instead.
        columnVisibilityToggler.addColumn(jobGrid.addColumn((ValueProvider<IJob, String> & Serializable) item -> {
            IJob job = item;
            Lock lock = locks.get(job.getName());
            Long avgRun = formatLastRunTime(job, lock) != null ? job.getAverageExecutionTimeInMs() : null;
            if (avgRun != null) {
                return CommonUiUtils.formatDuration(avgRun);
            }
            return null;
        }).setHeader(controller.getMessage("Avg. Run")), controller.getMessage("Avg. Run"));
        columnVisibilityToggler.addColumn(jobGrid.addColumn((ValueProvider<IJob, String> & Serializable) item -> {
            IJob job = item;
            Lock lock = locks.get(job.getName());
            return formatLastRunTime(job, lock);
        }).setHeader(controller.getMessage("Last Finish Time")), controller.getMessage("Last Finish Time"));
        columnVisibilityToggler.addColumn(jobGrid.addColumn((ValueProvider<IJob, String> & Serializable) item -> {
            IJob job = item;
            Lock lock = locks.get(job.getName());
            return formatNextRunTime(job, lock);
        }).setHeader(controller.getMessage("Next Run Time")), controller.getMessage("Next Run Time"));

        // Runs after all columns are added so each one, hidden ones included, gets resizing and
        // auto width.
        for (Grid.Column<IJob> column : jobGrid.getColumns()) {
            column.setResizable(true).setAutoWidth(true);
        }
        jobGrid.setColumnReorderingAllowed(true);
        jobGrid.setSizeFull();
        // First load of the jobs; the row count and cluster label stay empty until onRefresh is
        // called.
        jobGrid.setItems(controller.getSymmetricEngine().getJobManager().getJobs());

        content.addAndExpand(jobGrid);

        HorizontalLayout hlayout = new HorizontalLayout();
        content.add(hlayout);
        
        // deselectAll fires the selection listener, which disables the action buttons.
        Button selectNoneLink = UiUtils.createLinkButton(controller.getMessage("Select None"));
        hlayout.add(selectNoneLink);
        selectNoneLink.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) event -> {
            jobGrid.deselectAll();
        });
        
        hlayout.addAndExpand(new Span());
        hlayout.setWidth("99%");
        
        rowCountLabel = new Span();
        rowCountLabel.setSizeUndefined();
        hlayout.add(rowCountLabel);

    }

    @Override
    public String getTitleKey() {
        return "Manage Jobs";
    }

    @Override
    public void onRefresh(Object... params) {
        // The cluster message counts the node hosts registered for this node's identity; for
        // example, three hosts give "there are 3 instances in the cluster."
        IClusterService clusterService = controller.getSymmetricEngine().getClusterService();
        INodeService nodeService = controller.getSymmetricEngine().getNodeService();

        if (clusterService.isClusteringEnabled()) {
            clusterStatusLabel.setText(controller.getMessage(
                    "Clustering is enabled and there are %d instances in the cluster.",
                    nodeService.findNodeHosts(nodeService.findIdentityNodeId()).size()));
        } else {
            clusterStatusLabel.setText(controller.getMessage("Clustering is not enabled."));
        }

        // setItems replaces the grid's data provider, which clears the selection, so the selection
        // is read first and reapplied afterwards; reselection works only if the reloaded job
        // equals the one held before.
        Set<IJob> selectedItems = jobGrid.getSelectedItems();
        // Locks are reloaded before setItems so the rows rendered for the new items read current
        // lock data.
        locks = clusterService.findLocks();
        jobGrid.setItems(controller.getSymmetricEngine().getJobManager().getJobs());
        if (!selectedItems.isEmpty()) {
            jobGrid.select(selectedItems.iterator().next());
        }
        // Counts the rows through the data provider with an empty query, i.e. all jobs with no
        // filter.
        rowCountLabel.setText(controller.getMessage("Rows Returned") + ": " + 
                jobGrid.getDataProvider().size(new Query<>()));
    }

    /**
     * Prefers the lock's last lock time over the job's last finish time; for example, a lock time
     * and a finish time both present gives the lock time, and with no lock only the finish time is
     * used, or null if there is none.
     */
    protected String formatLastRunTime(IJob job, Lock lock) {
        if (lock != null && lock.getLastLockTime() != null) {
            return UiUtils.formatDateTime(lock.getLastLockTime());
        } else {
            return job.getLastFinishTime() == null ? null : UiUtils.formatDateTime(job.getLastFinishTime());
        }
    }

    /**
     * Returns a time only for a started job that reports a next execution time; the lock argument
     * does not affect the result.
     */
    protected String formatNextRunTime(IJob job, Lock lock) {
        if (job.isStarted()) {
            Date nextExecutionTime = job.getNextExecutionTime();
            if (nextExecutionTime != null) {
                return UiUtils.formatDateTime(nextExecutionTime);
            }
        }
        return null;
    }

    /**
     * The job's own state is ranked running, paused, started, stopped; a lock then overrides it.
     * Example: a job that reports Started but whose lock has a lock time shows Running, and a lock
     * marked stopped shows Stopped even while the job reports running.
     */
    protected String getJobStatusText(IJob job, Lock lock) {
        String status = job.isRunning() ? STATUS_RUNNING : (job.isPaused() ? STATUS_PAUSED : (job.isStarted() ? STATUS_STARTED : STATUS_STOPPED));
        if (lock != null) {
            if (lock.isStopped()) {
                status = STATUS_STOPPED;
            } else if (lock.getLockTime() != null) {
                status = STATUS_RUNNING;
            }
        }
        return status;
    }

    @Override
    public boolean onExit(Runnable exitClosure) {
        return true;
    }

    /**
     * Inner class, so it uses the panel's controller, log and onRefresh; one instance is made per
     * Run Now click and holds only the job name.
     */
    class BackgroundJobInvoker implements InProgressDialog.InProgressWorker {
        String jobName;

        public BackgroundJobInvoker(String jobName) {
            this.jobName = jobName;
        }

        /**
         * Fetches the job again and checks its running state once more at work time; returns true
         * only when invoke was called.
         */
        public Boolean invokeJob() {
            IJobManager jobManager = controller.getSymmetricEngine().getJobManager();
            IJob job = jobManager.getJob(jobName);
            if (!job.isRunning()) {
                log.info("Invoking the '{}' job manually", jobName);
                job.invoke(true);
                return true;
            } else {
                return false;
            }
        }

        /**
         * A false result means the job was already running, so the user is told; the grid is
         * refreshed in both cases to show the new status and times.
         */
        public void onJobInvoked(Boolean data) {
            if (!data) {
                notification("Cannot invoke the job.  It is already running.");
            }
            onRefresh();
        }

        @Override
        public void doUI(Object o) {
            onJobInvoked((Boolean) o);
        }

        @Override
        public Object doWork() {
            return invokeJob();
        }
    }

    @Override
    public String getDocAnchor() {
        return "/doc/html/user-guide.html#_jobs";
    }
}
