/*
 * Builds the job management screen: a grid of the engine's background jobs with Start, Stop and
 * Run Now actions, cluster lock status, and a per-job history dialog with charts. init builds the
 * layout once, fetches the cluster lock map into the shared locks field and loads the jobs; the
 * column value providers read that map each time a row is rendered. onRefresh runs after every
 * action and from the Worker. It refetches locks and jobs and restores the selection, and the
 * selection listener then recomputes the enabled buttons from job state and user privileges. Run
 * Now hands the invocation to an in-progress dialog driven by the Worker, while the history dialog
 * queries statistics for a chosen period and draws one of three graph types.
 */
package com.norsator.symmetric.console.ui.screen.manage;

import com.norsator.symmetric.console.model.ConsoleEvent;
import com.norsator.symmetric.console.ui.common.ITitled;
import com.norsator.symmetric.console.ui.common.IUIController;
import com.norsator.symmetric.console.ui.common.IView;
import com.norsator.symmetric.console.ui.common.Icons;
import com.norsator.symmetric.console.ui.common.InProgressDialog;
import com.norsator.symmetric.console.ui.common.InProgressNoHangupDialog;
import com.norsator.symmetric.console.ui.common.UIVerticalLayout;
import com.norsator.symmetric.console.ui.common.UiUtils;
import com.norsator.symmetric.console.ui.graph.ChannelStatsGraph;
import com.norsator.symmetric.console.ui.graph.HostStatsGraph;
import com.norsator.symmetric.console.ui.graph.JobStatsGraph;
import com.vaadin.flow.component.AbstractField;
import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.HasValue;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.button.ButtonVariant;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.grid.ItemClickEvent;
import com.vaadin.flow.component.html.Div;
import com.vaadin.flow.component.html.H4;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.icon.Icon;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.orderedlayout.FlexComponent;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.select.Select;
import com.vaadin.flow.data.provider.Query;
import com.vaadin.flow.data.renderer.ComponentRenderer;
import com.vaadin.flow.data.selection.SelectionListener;
import com.vaadin.flow.function.SerializableFunction;
import com.vaadin.flow.function.ValueProvider;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.apache.commons.lang3.ArrayUtils;
import org.norsator.symmetric.job.IJob;
import org.norsator.symmetric.job.IJobManager;
import org.norsator.symmetric.model.JobDefinition;
import org.norsator.symmetric.model.Lock;
import org.norsator.symmetric.service.IClusterService;
import org.norsator.symmetric.service.INodeService;
import org.norsator.symmetric.statistic.ChannelStats;
import org.norsator.symmetric.statistic.HostStats;
import org.norsator.symmetric.statistic.JobStats;
import org.norsator.symmetric.statistic.JobStatsByPeriodMap;
import org.norsator.vaadin.ui.common.ColumnVisibilityToggler;
import org.norsator.vaadin.ui.common.CommonUiUtils;
import org.norsator.vaadin.ui.common.Label;
import org.norsator.vaadin.ui.common.ReadOnlyTextAreaDialog;
import org.norsator.vaadin.ui.common.ResizableDialog;

/**
 * Holds the job grid, the status and count spans and the lock map that ties the grid columns to
 * the last cluster-service snapshot; the inner dialog and worker classes use the controller and
 * onRefresh of the enclosing instance.
 */
public class JobManagePanel extends UIVerticalLayout implements IView, ITitled {
    /**
     * Status labels returned by getJobStatus; they are passed through controller.getMessage before
     * display, so they also serve as message keys.
     */
    private static final String STATUS_STOPPED = "Stopped";
    private static final String STATUS_RUNNING = "Running";
    private static final String STATUS_PAUSED = "Paused";
    private static final String STATUS_STARTED = "Started";

    private static final long serialVersionUID = 1L;

    /**
     * Created only in init, and its being null is the marker that init has not run yet. Every
     * action reads only the first selected item.
     */
    private Grid<IJob> grid;

    /**
     * Footer text showing the row count, rewritten by each onRefresh.
     */
    private Span displaySpan;

    /**
     * Top-of-screen text saying whether clustering is on and how many hosts the identity node has;
     * it stays empty until the first onRefresh.
     */
    protected Span clusteringEnabled;

    /**
     * Snapshot of cluster locks keyed by job name, replaced as a whole in init and onRefresh; a
     * job with no entry is handled as unlocked by the column providers and status logic.
     */
    private Map<String, Lock> locks;

    public JobManagePanel(IUIController controller) {
        // Hands the controller and the screen description to the parent layout, leaving the second
        // argument null.
        super(controller, null, "These are background processes that perform "
                + "various functions on a periodic schedule for this node.");
    }

    @Override
    public void init() {
        // The guard makes init idempotent: the first call builds every component, and later calls
        // leave the existing grid, listeners and columns untouched, so widgets are not duplicated.
        if (grid == null) {
            clusteringEnabled = new Span();
            content.add(clusteringEnabled);

            HorizontalLayout buttonLayout = new HorizontalLayout();
            buttonLayout.setSpacing(true);

            Button refreshNow = UiUtils.createIconButton(Icons.REFRESH);
            // The intersection cast with Serializable makes the lambda serializable together with
            // the component; the same pattern is used for every listener and value provider in
            // this screen.
            refreshNow.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) event -> onRefresh());
            buttonLayout.add(refreshNow);

            content.add(buttonLayout);

            // A full-height vertical rule between the refresh icon and the job action buttons.
            Span separator = new Span();
            separator.setClassName("vrule");
            separator.setWidth(null);
            separator.setHeight("100%");
            buttonLayout.add(separator);

            // The grid is created before the action buttons because their click listeners read its
            // selection.
            grid = new Grid<>();

            Button startButton = new Button(controller.getMessage("Start"));
            startButton.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) event -> {
                // Clears the cluster service's infinite lock under the job name before starting
                // the job, then records a Start Job console event with the local node as both
                // source and target, and refreshes the grid.
                IClusterService clusterService = controller.getSymmetricEngine().getClusterService();
                // Assumes a selection exists; the selection listener enables this button only when
                // one does, and Select None disables it again.
                IJob job = grid.getSelectedItems().iterator().next();
                clusterService.clearInfiniteLock(job.getName());
                job.start();
                String nodeId = controller.getSymmetricEngine().getNodeId();
                controller.getConsoleEventService().addEvent(new ConsoleEvent(
                        controller.getConsoleUser().getUserId(),
                        "Start Job", nodeId, nodeId, null, job.getName()));
                onRefresh();
            });
            // Starts disabled, and only the selection listener turns it on. The button is placed
            // with read privilege on Start/Stop Jobs but enabled only with write privilege on the
            // same name.
            startButton.setEnabled(false);
            if (controller.getConsoleUser().hasPrivilegeRead("Start/Stop Jobs")) {
                buttonLayout.add(startButton);
            }
            Button stopButton = new Button(controller.getMessage("Stop"));
            stopButton.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) event -> {
                IClusterService clusterService = controller.getSymmetricEngine().getClusterService();
                IJob job = grid.getSelectedItems().iterator().next();
                // Reads a fresh lock map here instead of the locks field, so the warning reflects
                // the cluster state at click time.
                Lock lock = clusterService.findLocks().get(job.getName());
                // When another server holds the lock, the user is warned that the run there
                // finishes before the stop takes effect; the local stop still proceeds either way.
                if (lock != null && lock.isLockedByOther(clusterService.getServerId())) {
                    CommonUiUtils.notify(controller.getMessage("WARNING"),
                            controller.getMessage("Note that the job is running on %s.  It will run to completion and then the job will not start again until it is reenabled.",
                                    lock.getLockingServerId()));
                }
                job.stop();
                String nodeId = controller.getSymmetricEngine().getNodeId();
                controller.getConsoleEventService().addEvent(new ConsoleEvent(
                        controller.getConsoleUser().getUserId(),
                        "Stop Job", nodeId, nodeId, null, job.getName()));
                onRefresh();
            });
            stopButton.setEnabled(false);
            if (controller.getConsoleUser().hasPrivilegeRead("Start/Stop Jobs")) {
                buttonLayout.add(stopButton);
            }
            Button runButton = new Button(controller.getMessage("Run Now"));
            runButton.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) event -> {
                // Looks the job up again through the job manager by name rather than using the
                // grid item, so the checks below run against the instance the manager returns now.
                String jobName = grid.getSelectedItems().iterator().next().getName();
                IJobManager jobManager = controller.getSymmetricEngine().getJobManager();
                IJob job = jobManager.getJob(jobName);
                // Run Now proceeds only when the job is not running and the cluster service
                // reports no lock on its name; otherwise the user gets a notification saying which
                // check failed.
                if (!job.isRunning()) {
                    IClusterService clusterService = controller.getSymmetricEngine().getClusterService();
                    if (!clusterService.isLocked(jobName)) {
                        // The dialog drives the Worker, which rechecks the running state and
                        // invokes the job; the console event is recorded right after show returns,
                        // not when the run finishes.
                        new InProgressNoHangupDialog<Boolean>(String.format("Running %s...", jobName),
                                new Worker(jobName), controller).show();
                        String nodeId = controller.getSymmetricEngine().getNodeId();
                        controller.getConsoleEventService().addEvent(new ConsoleEvent(
                                controller.getConsoleUser().getUserId(),
                                "Run Job Now", nodeId, nodeId, null, jobName));
                    } else {
                        // isLocked and findLocks are separate calls, so the lock can be gone by
                        // the second one; the null branch covers that case with its own message.
                        Lock lock = clusterService.findLocks().get(jobName);
                        if (lock != null) {
                            // The lock time is shown with a 12-hour hour field plus an AM/PM
                            // marker.
                            notification(controller.getMessage(
                                    "The job was locked by the cluster service. The locking server id was: %s. The lock time was: %s",
                                    lock.getLockingServerId(), new SimpleDateFormat("yyyy-MM-dd hh:mm:ss aaa").format(lock.getLockTime())));
                        } else {
                            notification(controller.getMessage(
                                    "The job was locked by the cluster service but lock details were not found. Perhaps the lock was released in the meantime."));
                        }
                    }
                } else {
                    notification("Cannot invoke the job.  It is already running.");
                }
            });
            runButton.setEnabled(false);
            if (controller.getConsoleUser().hasPrivilegeRead("Run Jobs")) {
                buttonLayout.add(runButton);
            }

            // An expanding empty span pushes the column toggler to the right end of the button
            // bar.
            buttonLayout.addAndExpand(new Span());

            ColumnVisibilityToggler columnVisibilityToggler = new ColumnVisibilityToggler();
            buttonLayout.add(columnVisibilityToggler);

            // Recomputes the three button states on every selection change, including the deselect
            // from Select None and the reselect in onRefresh. Start and Stop are mutually
            // exclusive by job.isStarted; without write privilege both are disabled and carry a
            // tooltip naming the user's role.
            grid.addSelectionListener((SelectionListener<Grid<IJob>, IJob> & Serializable) event -> {
                if (!grid.getSelectedItems().isEmpty()) {
                    IJob job = grid.getSelectedItems().iterator().next();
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
                    // Run Now depends only on whether the job is running right now; a running job
                    // disables it and leaves any earlier tooltip as it was.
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
                    // An empty selection disables all three actions but keeps any tooltips set
                    // earlier.
                    startButton.setEnabled(false);
                    stopButton.setEnabled(false);
                    runButton.setEnabled(false);
                }
            });

            // A click on the History cell opens the dialog only for jobs that jobHasStats accepts,
            // the same jobs whose cell shows a chart icon; the key compared here is the one set on
            // that column.
            grid.addItemClickListener((ComponentEventListener<ItemClickEvent<IJob>> & Serializable) event -> {
                if (event != null && event.getItem() != null && event.getColumn() != null) {
                    if ("history".equals(event.getColumn().getKey()) && jobHasStats(event.getItem())) {
                        new JobHistoryDialog(event.getItem()).open();
                    }
                }
            });

            // This map is read when the grid is built, and every column provider below reads it.
            // onRefresh reads it again before it replaces the grid items.
            locks = controller.getSymmetricEngine().getClusterService().findLocks();

            // Rendered as a component, so a separate comparator on the plain name supplies the
            // sort order; the icon marks built-in jobs with a cog and all other job types with a
            // file icon.
            columnVisibilityToggler.addColumn(grid.addColumn(
                    new ComponentRenderer<>((SerializableFunction<IJob, Component> & Serializable) job -> {
                        Label jobNameLabel = new Label(job.getName());
                        VaadinIcon icon = job.getJobDefinition()
                                .getJobType() == JobDefinition.JobType.BUILT_IN ? VaadinIcon.COG
                                : VaadinIcon.FILE_TEXT;
                        jobNameLabel.setLeftIcon(icon);
                        return jobNameLabel;
                    })).setHeader(controller.getMessage("Job Name")).setComparator(
                            (ValueProvider<IJob, String> & Serializable) job -> job.getName())
                    .setSortable(true).setFlexGrow(2), controller.getMessage("Job Name"));

            // Shows a clickable chart icon only for jobs with recorded stats and an empty span
            // otherwise; the history key links this column to the item click listener.
            columnVisibilityToggler.addColumn(
                    grid.addColumn(new ComponentRenderer<>((SerializableFunction<IJob, Component> & Serializable) job -> {
                        if (jobHasStats(job)) {
                            Icon icon = new Icon(VaadinIcon.BAR_CHART);
                            icon.setColor("#1676F3");
                            icon.setClassName("mouse_pointer");
                            return icon;
                        } else {
                            return new Span();
                        }
                    })).setKey("history").setHeader(controller.getMessage("History"))
                            .setPartNameGenerator((SerializableFunction<IJob, String> & Serializable) cell -> "align-center")
                            .setWidth("40px"),
                    controller.getMessage("History")
            );

            columnVisibilityToggler.addColumn(grid.addColumn(
                    (ValueProvider<IJob, Object> & Serializable) job -> job.getJobDefinition().getDescription())
                    .setHeader(controller.getMessage("Description")), controller.getMessage("Description")
            ).setFlexGrow(3);

            columnVisibilityToggler.addColumn(grid.addColumn(
                            (ValueProvider<IJob, Object> & Serializable) job -> job.getSchedule())
                    .setHeader(controller.getMessage("Schedule")), controller.getMessage("Schedule"));

            // Status combines the job's own flags with the lock snapshot through getJobStatus,
            // then localizes the resulting label.
            columnVisibilityToggler.addColumn(grid.addColumn(
                    (ValueProvider<IJob, Object> & Serializable) job -> {
                        Lock lock = locks.get(job.getName());
                        return controller.getMessage(getJobStatus(job, lock));
                    })
                    .setHeader(controller.getMessage("Status")).setSortable(true),
                    controller.getMessage("Status")
            );

            // Hidden by default; shows the server holding this job's lock in the snapshot, or
            // blank when the job has no lock entry.
            columnVisibilityToggler.addColumn(grid.addColumn(
                    (ValueProvider<IJob, Object> & Serializable) job -> {
                        Lock lock = locks.get(job.getName());
                        return lock != null ? lock.getLockingServerId() : "";
                    })
                    .setHeader(controller.getMessage("Server Id")), controller.getMessage("Server Id")).setVisible(false);

            // Hidden by default; shows the cluster service's own server id, which is the same
            // value on every row.
            columnVisibilityToggler.addColumn(grid.addColumn(
                    (ValueProvider<IJob, Object> & Serializable) job -> controller.getSymmetricEngine()
                            .getClusterService().getServerId())
                    .setHeader(controller.getMessage("Last Server Id")), controller.getMessage("Last Server Id"))
                    .setVisible(false);

            // Last Run is shown only when getLastFinishTime finds a time from the lock or the job;
            // the displayed value always comes from the job's last execution time in milliseconds.
            columnVisibilityToggler.addColumn(grid.addColumn(
                    (ValueProvider<IJob, Object> & Serializable) job -> {
                        Lock lock = locks.get(job.getName());
                        Long lastRun = getLastFinishTime(job, lock) != null ?
                                job.getLastExecutionTimeInMs() : null;

                        if (lastRun != null) {
                            return CommonUiUtils.formatDuration(lastRun);
                        } else {
                            return null;
                        }
                    })
                    .setHeader(controller.getMessage("Last Run")).setWidth("80px"), controller.getMessage("Last Run")
            );

            // Uses the same gate as Last Run, but shows the job's average execution time.
            columnVisibilityToggler.addColumn(grid.addColumn(
                    (ValueProvider<IJob, Object> & Serializable) job -> {
                        Lock lock = locks.get(job.getName());
                        Long avgRun = getLastFinishTime(job, lock) != null ?
                                job.getAverageExecutionTimeInMs() : null;

                        if (avgRun != null) {
                            return CommonUiUtils.formatDuration(avgRun);
                        } else {
                            return null;
                        }
                    })
                    .setHeader(controller.getMessage("Avg. Run")).setWidth("80px"), controller.getMessage("Avg. Run")
            );

            // Displays a formatted string that prefers the lock's last lock time, but sorts by the
            // job's own last finish Date, so the shown value and the sort order can differ when a
            // lock supplies the time.
            columnVisibilityToggler.addColumn(grid.addColumn(
                    (ValueProvider<IJob, Object> & Serializable) job -> {
                        Lock lock = locks.get(job.getName());
                        return getLastFinishTime(job, lock);
                    })
                    .setComparator((ValueProvider<IJob, Date> & Serializable) job -> job.getLastFinishTime())
                    .setHeader(controller.getMessage("Last Finish Time")), controller.getMessage("Last Finish Time")
            );

            // Filled only for started jobs; the comparator sorts by the raw Date rather than the
            // formatted string.
            columnVisibilityToggler.addColumn(grid.addColumn(
                    (ValueProvider<IJob, Object> & Serializable) job -> {
                        Lock lock = locks.get(job.getName());
                        return getNextExecutionTime(job, lock);
                    })
                    .setComparator((ValueProvider<IJob, Date> & Serializable) job -> job.getNextExecutionTime())
                    .setHeader(controller.getMessage("Next Run Time")), controller.getMessage("Next Run Time")
            );

            // Runs after all columns exist so every column, including those hidden by default,
            // becomes resizable.
            for (Grid.Column<IJob> column : grid.getColumns()) {
                column.setResizable(true);
            }

            grid.setColumnReorderingAllowed(true);
            grid.setSizeFull();
            // Initial load of jobs; the lock map was fetched earlier, so the columns have a
            // snapshot on first render.
            grid.setItems(controller.getSymmetricEngine().getJobManager().getJobs());
            content.addAndExpand(grid);

            HorizontalLayout hlayout = new HorizontalLayout();
            content.add(hlayout);

            Button selectNoneLink = UiUtils.createLinkButton(controller.getMessage("Select None"));
            hlayout.add(selectNoneLink);
            // Deselecting fires the selection listener, which disables the action buttons.
            selectNoneLink.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) event -> grid.deselectAll());

            hlayout.addAndExpand(new Span());
            hlayout.setWidth("99%");

            // Left empty until onRefresh writes the row count.
            displaySpan = new Span();
            displaySpan.setSizeUndefined();
            hlayout.add(displaySpan);
        }
    }

    @Override
    public String getTitleKey() {
        return "Manage Jobs";
    }

    @Override
    public void onRefresh(Object... params) {
        IClusterService clusterService = controller.getSymmetricEngine().getClusterService();
        INodeService nodeService = controller.getSymmetricEngine().getNodeService();
        if (clusterService.isClusteringEnabled()) {
            // Counts the hosts registered for this node's identity; for example, three host
            // entries produce a message saying there are 3 instances.
            clusteringEnabled.setText(controller.getMessage("Clustering is enabled and there are %d instances in the cluster.",
                    nodeService.findNodeHosts(nodeService.findIdentityNodeId()).size()));
        } else {
            clusteringEnabled.setText(controller.getMessage("Clustering is not enabled."));
        }

        Set<IJob> selectedItems = grid.getSelectedItems();
        locks = clusterService.findLocks();
        grid.setItems(controller.getSymmetricEngine().getJobManager().getJobs());
        if (!selectedItems.isEmpty()) {
            // Only the first previously selected job is restored, and reselecting relies on the
            // new job list holding an item equal to it.
            grid.select(selectedItems.iterator().next());
        }

        // Counts rows through the data provider with an unfiltered query, which gives the number
        // of jobs just loaded.
        displaySpan.setText(controller.getMessage("Rows Returned") + ": " + grid.getDataProvider().size(new Query<>()));
    }

    /**
     * Fixed list of job names whose history dialog is offered; names are matched exactly and
     * case-sensitively, so any other name gets no History icon.
     */
    protected boolean jobHasStats(IJob job) {
        String jobName = job.getName();
        return (jobName.equals("Routing") ||
                jobName.equals("Push") ||
                jobName.equals("Pull") ||
                jobName.equals("Purge Outgoing") ||
                jobName.equals("Purge Incoming") ||
                jobName.equals("SyncTriggers") ||
                jobName.equals("Watchdog") ||
                jobName.equals("Initial Load Queue") ||
                jobName.equals("File Sync Pull") ||
                jobName.equals("File Sync Push"));
    }

    /**
     * Prefers the lock snapshot's last lock time over the job's own finish time. It returns null
     * only when neither exists, and that null also blanks the Last Run and Avg. Run cells.
     * Example: a lock with a last lock time gives that time formatted; no lock and a job that
     * never finished gives null.
     */
    protected String getLastFinishTime(IJob job, Lock lock) {
        if (lock != null && lock.getLastLockTime() != null) {
            return UiUtils.formatDate(controller, lock.getLastLockTime(), true);
        } else {
            return job.getLastFinishTime() == null ? null
                    : UiUtils.formatDate(controller, job.getLastFinishTime(), true);
        }
    }

    /**
     * Returns a formatted next execution time only for started jobs that report one; stopped jobs
     * and missing times give null, which leaves the cell empty. The lock argument is not read.
     */
    protected String getNextExecutionTime(IJob job, Lock lock) {
        if (job.isStarted()) {
            Date nextExecutionTime = job.getNextExecutionTime();
            if (nextExecutionTime != null) {
                return UiUtils.formatDate(controller, nextExecutionTime, true);
            }
        }
        return null;
    }

    /**
     * The base status comes from the job flags in priority order running, paused, started,
     * stopped. A lock entry can override it: a stopped lock forces Stopped, otherwise a lock with
     * a lock time forces Running. Example: a started but idle job whose lock has a lock time set
     * shows Running.
     */
    protected String getJobStatus(IJob job, Lock lock) {
        String status = job.isRunning() ? STATUS_RUNNING :
                job.isPaused() ? STATUS_PAUSED :
                        job.isStarted() ? STATUS_STARTED : STATUS_STOPPED;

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

    @Override
    public String getDocAnchor() {
        return "/doc/html/user-guide.html#_jobs";
    }

    /**
     * Per-job history view, built anew on each History click. The period select drives both the
     * runs grid and the chart: refresh reloads the stats and then calls refreshChart, while the
     * data-type select calls only refreshChart.
     */
    class JobHistoryDialog extends ResizableDialog {

        private static final long serialVersionUID = 1L;

        /**
         * Only the name is kept; it filters the stats and decides which columns, messages and data
         * types the dialog uses.
         */
        private String jobName;

        private Select<String> periodSelect;

        private Grid<JobStats> historyGrid;

        /**
         * Runs of this job within the selected period, rebuilt by refresh and reused by
         * refreshChart for the Processed Count graph.
         */
        private List<JobStats> jobStatsList;

        private H4 noHistoryHeader;

        /**
         * Created only when the job has more than one data type; when null, the chart always shows
         * Processed Count.
         */
        private Select<String> dataTypeSelect;

        private Div chartDiv;

        /**
         * Each graph is created lazily on first use and then reused across chart refreshes.
         */
        private ChannelStatsGraph channelStatsGraph;

        private JobStatsGraph jobStatsGraph;

        private HostStatsGraph hostStatsGraph;

        public JobHistoryDialog(IJob job) {
            super(controller.getMessage("History for %s Job",
                    job.getName()), true, true);

            jobName = job.getName();

            setWidth("90%");
            setHeight("90%");

            innerContent.getStyle().set("margin-top", "0");
            VerticalLayout layout = new VerticalLayout();
            layout.getStyle().set("padding", "0");

            H4 jobRunsHeader = new H4(controller.getMessage("Job Runs"));
            jobRunsHeader.getStyle().set("margin-bottom", "0");

            // The options are localized strings that refreshChart and getStartDate compare back by
            // value, so all three places use the same message keys.
            List<String> periodList = new ArrayList<String>();
            periodList.add(controller.getMessage("last 24 hours"));
            periodList.add(controller.getMessage("last 7 days"));
            periodList.add(controller.getMessage("last 30 days"));

            periodSelect = new Select<String>();
            periodSelect.setItems(periodList);
            // Seven days is the default; the value is set before the listener is added, so
            // construction does not trigger a refresh through it.
            periodSelect.setValue(controller.getMessage("last 7 days"));
            periodSelect.addValueChangeListener((HasValue.ValueChangeListener<AbstractField.ComponentValueChangeEvent<Select<String>, String>> & Serializable) event -> refresh());

            HorizontalLayout jobRunsLayout = new HorizontalLayout(jobRunsHeader, periodSelect);
            jobRunsLayout.setDefaultVerticalComponentAlignment(FlexComponent.Alignment.CENTER);

            historyGrid = new Grid<>();
            // Rows are read-only, so selection is turned off.
            historyGrid.setSelectionMode(Grid.SelectionMode.NONE);

            historyGrid.setHeight("200px");
            historyGrid.getElement().getStyle().set("min-height", "200px");

            historyGrid.addColumn((ValueProvider<JobStats, Object> &
                    Serializable) stats -> stats.getNodeId()).setHeader(controller.getMessage("Node Id"));
            // Target node columns are added only for the two initial-load job names.
            if (jobName.equals("Initial Load Queue") || jobName.equals("Initial Load Extract")) {
                historyGrid.addColumn((ValueProvider<JobStats, Object> &
                        Serializable) stats -> stats.getTargetNodeId()).setHeader(controller.getMessage("Target Node ID"));
                historyGrid.addColumn((ValueProvider<JobStats, Object> &
                        Serializable) stats -> stats.getTargetNodeCount()).setHeader(controller.getMessage("Target Node Count"));
            }
            // The host name column is added only when clustering is enabled at the time the dialog
            // opens.
            if (controller.getSymmetricEngine().getClusterService().isClusteringEnabled()) {
                historyGrid.addColumn((ValueProvider<JobStats, Object> &
                        Serializable) stats -> stats.getHostName()).setHeader(controller.getMessage("Host Name"));
            }
            historyGrid.addColumn((ValueProvider<JobStats, Object> &
                    Serializable) stats -> UiUtils.formatDate(controller, stats.getStartTime(),
                    true)).setHeader(controller.getMessage("Start Time"));
            historyGrid.addColumn((ValueProvider<JobStats, Object> &
                    Serializable) stats -> UiUtils.formatDate(controller, stats.getEndTime(),
                    true)).setHeader(controller.getMessage("End Time"));
            // Duration is end minus start in milliseconds; for example, a run from 10:00:00.000 to
            // 10:00:02.500 gives 2500 before formatting.
            historyGrid.addColumn((ValueProvider<JobStats, Object> &
                    Serializable) stats -> UiUtils.formatDuration(
                    stats.getEndTime().getTime() - stats.getStartTime().getTime())).setHeader(controller.getMessage("Duration"));
            historyGrid.addColumn((ValueProvider<JobStats, Object> &
                    Serializable) stats -> stats.getProcessedCount()).setHeader(controller.getMessage("Processed Count"));
            // The error flag is rendered as the text 1 or 0.
            historyGrid.addColumn((ValueProvider<JobStats, Object> &
                    Serializable) stats -> stats.isErrorFlag() ? "1" : "0").setHeader(controller.getMessage("Error Flag"));

            // Rows with an error message get a small Show button that opens the message in a
            // read-only text dialog; rows without one get an empty span.
            historyGrid.addComponentColumn((ValueProvider<JobStats, Component> &
                    Serializable) stats -> {
                        String message = stats.getErrorMessage();
                        if (message != null) {
                            Button showButton = new Button(controller.getMessage("Show"),
                                (ComponentEventListener<ClickEvent<Button>> &
                                        Serializable) event -> {
                                    ReadOnlyTextAreaDialog dialog = new ReadOnlyTextAreaDialog(
                                            controller.getMessage("Error Message"),
                                            message, false,open -> enableEscapeShortcut(!open));
                                    dialog.setWidth("80%");
                                    dialog.setHeight("80%");
                                    dialog.open();
                                });
                                showButton.addThemeVariants(ButtonVariant.LUMO_SMALL);
                                return showButton;
                            } else {
                                return new Span();
                            }
                    }).setHeader(controller.getMessage("Error Message"));

            // Auto width sizes each column to its content, and every column can be resized.
            for (Grid.Column<JobStats> column : historyGrid.getColumns()) {
                column.setResizable(true).setAutoWidth(true);
            }

            noHistoryHeader = new H4();
            // These four jobs are in jobHasStats and get a message tied to the selected time
            // range; all other jobs get a message saying no per-run history is recorded. Either
            // way the header shows only when the period has no runs.
            if (jobName.equals("Routing") ||
                    jobName.equals("Purge Outgoing") ||
                    jobName.equals("Purge Incoming") ||
                    jobName.equals("SyncTriggers")) {
                noHistoryHeader.setText(controller.getMessage("History is unavailable for the %s job during the selected time.", jobName));
            } else {
                noHistoryHeader.setText(controller.getMessage("The %s job does not record history for individual runs.", jobName));
            }
            noHistoryHeader.setVisible(false);

            H4 jobStatsHeader = new H4(controller.getMessage("Job Statistics"));
            jobStatsHeader.getStyle().set("margin-bottom", "0");

            List<String> dataTypeList = new ArrayList<String>();
            // Processed Count is added first and each case inserts its own types at the front, so
            // job-specific types lead and Processed Count ends up last. For Push the order is Sent
            // Rows, Sent Bytes, Sent Errors, Total Nodes Push Time, Nodes Pushed, Processed Count.
            // Jobs with no case keep only Processed Count.
            dataTypeList.add(controller.getMessage("Processed Count"));
            switch (jobName) {
                case "Routing":
                    dataTypeList.add(0, controller.getMessage("Routed Rows"));
                    dataTypeList.add(1, controller.getMessage("Unrouted Rows"));
                    dataTypeList.add(2, controller.getMessage("Data Event Rows Inserted"));
                    break;
                case "Initial Load Queue":
                    dataTypeList.add(0, controller.getMessage("Nodes Loaded"));
                    break;
                case "Push":
                    dataTypeList.add(0, controller.getMessage("Sent Rows"));
                    dataTypeList.add(1, controller.getMessage("Sent Bytes "));
                    dataTypeList.add(2, controller.getMessage("Sent Errors"));
                    dataTypeList.add(3, controller.getMessage("Total Nodes Push Time"));
                    dataTypeList.add(4, controller.getMessage("Nodes Pushed"));
                    break;
                case "Pull":
                    dataTypeList.add(0, controller.getMessage("Loaded Rows"));
                    dataTypeList.add(1, controller.getMessage("Loaded Bytes "));
                    dataTypeList.add(2, controller.getMessage("Loaded Errors"));
                    dataTypeList.add(3, controller.getMessage("Total Nodes Pull Time"));
                    dataTypeList.add(4, controller.getMessage("Nodes Pulled"));
                    break;
                case "File Sync Push":
                    dataTypeList.add(0, controller.getMessage("Sent Rows"));
                    dataTypeList.add(1, controller.getMessage("Sent Bytes "));
                    dataTypeList.add(2, controller.getMessage("Sent Errors"));
                    break;
                case "File Sync Pull":
                    dataTypeList.add(0, controller.getMessage("Loaded Rows"));
                    dataTypeList.add(1, controller.getMessage("Loaded Bytes "));
                    dataTypeList.add(2, controller.getMessage("Loaded Errors"));
                    break;
                case "Watchdog":
                    dataTypeList.add(0, controller.getMessage("Nodes Disabled"));
                    break;
                case "Purge Outgoing":
                    dataTypeList.add(0, controller.getMessage("Outgoing Batch Rows Purged"));
                    break;
                case "Purge Incoming":
                    dataTypeList.add(0, controller.getMessage("Incoming Batch Rows Purged"));
                    break;
                case "Stage Management":
                    dataTypeList.add(0, controller.getMessage("Purged Data Rows"));
                    dataTypeList.add(1, controller.getMessage("Purged Data Event Rows"));
                    break;
                case "SyncTriggers":
                    dataTypeList.add(0, controller.getMessage("Table Capture Created"));
                    dataTypeList.add(1, controller.getMessage("Table Capture Rebuilt"));
                    dataTypeList.add(2, controller.getMessage("Table Capture Removed"));
                    break;
            }

            // A single type needs no chooser; when there are several, the first entry becomes the
            // default chart.
            if (dataTypeList.size() > 1) {
                dataTypeSelect = new Select<String>();
                dataTypeSelect.setWidth("18em");
                dataTypeSelect.setItems(dataTypeList);
                dataTypeSelect.setValue(dataTypeList.get(0));
                // Changing the data type redraws only the chart; the runs grid stays as it is.
                dataTypeSelect.addValueChangeListener((HasValue.ValueChangeListener<AbstractField.ComponentValueChangeEvent<Select<String>, String>> & Serializable) event -> refreshChart());
            }

            chartDiv = new Div();
            chartDiv.setSizeFull();

            layout.add(jobRunsLayout, historyGrid, noHistoryHeader);
            layout.setHorizontalComponentAlignment(FlexComponent.Alignment.CENTER, noHistoryHeader);

            // The data-type chooser sits beside the statistics header when it exists; otherwise
            // the header stands alone.
            if (dataTypeSelect != null) {
                HorizontalLayout jobStatsLayout = new HorizontalLayout(jobStatsHeader, dataTypeSelect);
                jobStatsLayout.setDefaultVerticalComponentAlignment(FlexComponent.Alignment.CENTER);
                layout.add(jobStatsLayout);
            } else {
                layout.add(jobStatsHeader);
            }
            layout.add(chartDiv);

            layout.setSizeFull();

            // Loads data and draws the chart before the layout is added; periodSelect,
            // historyGrid, noHistoryHeader and chartDiv must already exist because refresh uses
            // all of them.
            refresh();

            add(layout);
        }

        private void refresh() {
            // Fetches stats for every job on this node between the period start and now, then
            // keeps only the rows whose job name equals this dialog's job.
            List<JobStats> allStatsList = controller.getSymmetricEngine().getStatisticService().getJobStatsForPeriod(
                    getStartDate(), new Date(), controller.getSymmetricEngine().getNodeId());
            jobStatsList = new ArrayList<JobStats>();
            for (JobStats stats : allStatsList) {
                if (stats.getJobName().equals(jobName)) {
                    jobStatsList.add(stats);
                }
            }

            // The grid and the no-history header switch visibility together, so exactly one of
            // them is shown.
            historyGrid.setItems(jobStatsList);
            historyGrid.setVisible(!jobStatsList.isEmpty());

            noHistoryHeader.setVisible(jobStatsList.isEmpty());

            refreshChart();
        }

        private void refreshChart() {
            // Clears the previous graph so only one chart is shown; the cached graph objects are
            // added back below.
            chartDiv.removeAll();

            // Period length in minutes; it stays at 24 hours when the selected text matches
            // neither longer option.
            int periodInMinutes = 24 * 60;
            if (periodSelect.getValue().equals(controller.getMessage("last 7 days"))) {
                periodInMinutes = 7 * 24 * 60;
            } else if (periodSelect.getValue().equals(controller.getMessage("last 30 days"))) {
                periodInMinutes = 30 * 24 * 60;
            }

            String dataType = dataTypeSelect != null ? dataTypeSelect.getValue() : controller.getMessage("Processed Count");

            // The bucket size grows with the period so each chart has 24 buckets: 1440/120*5 = 60
            // minutes for a day, 10080/120*5 = 420 for a week, 43200/120*5 = 1800 for 30 days.
            // Integer division gives 0 for periods under 120 minutes, which is why each call below
            // falls back to 5.
            int interval = (periodInMinutes / 120) * 5;

            // The graph kind is chosen by data type: any type listed by ChannelStatsGraph uses
            // channel statistics, Processed Count uses this job's runs, and every other type is
            // read from host statistics.
            if (ArrayUtils.contains(ChannelStatsGraph.getDataTypes(), dataType)) {
                if (channelStatsGraph == null) {
                    channelStatsGraph = new ChannelStatsGraph(controller);
                    channelStatsGraph.setSizeFull();
                    // The file-sync flag is fixed when the graph is first created; it depends only
                    // on the dialog's job name, which never changes.
                    channelStatsGraph.setFileSyncOnly(jobName.equals("File Sync Pull") ||
                            jobName.equals("File Sync Push"));
                }
                channelStatsGraph.setDataTypeToDisplay(dataType);
                channelStatsGraph.setPeriodsInMinutes(periodInMinutes);
                TreeMap<Date, Map<String, ChannelStats>> channelStatsForPeriod = controller.getSymmetricEngine()
                        .getStatisticService().getChannelStatsForPeriod(
                                getStartDate(), new Date(), controller.getSymmetricEngine().getNodeId(), (interval > 0) ? interval : 5);
                channelStatsGraph.refresh(channelStatsForPeriod, true);
                chartDiv.add(channelStatsGraph);
            } else if (dataType.equals(controller.getMessage("Processed Count"))) {
                if (jobStatsGraph == null) {
                    jobStatsGraph = new JobStatsGraph(controller, jobName);
                }
                jobStatsGraph.setPeriodsInMinutes(periodInMinutes);
                // Built from jobStatsList, so refresh must have filled it first; a data-type
                // change reuses the list from the last refresh.
                jobStatsGraph.refresh(new JobStatsByPeriodMap(getStartDate(), new Date(), jobStatsList,
                        (interval > 0) ? interval : 5));
                chartDiv.add(jobStatsGraph);
            } else {
                if (hostStatsGraph == null) {
                    hostStatsGraph = new HostStatsGraph(controller);
                }
                hostStatsGraph.setDataTypeToDisplay(dataType);
                hostStatsGraph.setPeriodsInMinutes(periodInMinutes);
                TreeMap<Date, HostStats> jobStatsForPeriod = controller.getSymmetricEngine().getStatisticService().getHostStatsForPeriod(
                        getStartDate(), new Date(), controller.getSymmetricEngine().getNodeId(), (interval > 0) ? interval : 5);
                hostStatsGraph.refresh(jobStatsForPeriod);
                chartDiv.add(hostStatsGraph);
            }
        }

        /**
         * Start of the selected period, counted back from now in calendar days; if the value
         * matches none of the three texts, the start is now and the range is empty.
         */
        private Date getStartDate() {
            Calendar calendar = Calendar.getInstance();
            if (periodSelect.getValue().equals(controller.getMessage("last 24 hours"))) {
                calendar.add(Calendar.DAY_OF_YEAR, -1);
            } else if (periodSelect.getValue().equals(controller.getMessage("last 7 days"))) {
                calendar.add(Calendar.DAY_OF_YEAR, -7);
            } else if (periodSelect.getValue().equals(controller.getMessage("last 30 days"))) {
                calendar.add(Calendar.DAY_OF_YEAR, -30);
            }
            return calendar.getTime();
        }
    }

    /**
     * Performs the manual invocation for the in-progress dialog: the result of doWork is handed to
     * doUI. It keeps only the job name and looks the job up again when it runs.
     */
    class Worker implements InProgressDialog.InProgressWorker<Boolean> {
        String jobName;

        public Worker(String jobName) {
            this.jobName = jobName;
        }

        @Override
        public Boolean doWork() {
            IJobManager jobManager = controller.getSymmetricEngine().getJobManager();
            IJob job = jobManager.getJob(jobName);
            // Checks the running state again because the job may have started since the button's
            // check; in that case it returns false without invoking.
            if (!job.isRunning()) {
                log.info("Invoking the '{}' job manually", jobName);
                job.invoke(true);
                return true;
            } else {
                return false;
            }
        }

        @Override
        public void doUI(Boolean data) {
            // False means the job was already running; the grid is refreshed in both cases so
            // status and times update.
            if (!data) {
                notification("Cannot invoke the job.  It is already running.");
            }
            onRefresh();
        }
    }
}
