package com.norsator.symmetric.console.ui;

import com.norsator.symmetric.console.common.IBackgroundRefreshable;
import com.norsator.symmetric.console.ui.common.IUIController;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.server.Command;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.norsator.symmetric.ISymmetricEngine;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;

/**
 * Runs registered refreshables on a pooled scheduler. Data is loaded on a pool thread, then
 * the UI part is pushed through UI.access. The threads are named after the console user.
 */
@SuppressWarnings("serial")
public class BackgroundRefresherService {

    final protected Logger logger = LoggerFactory.getLogger(getClass());

    protected ISymmetricEngine engine;

    protected IUIController controller;
    protected Future<?> refreshTask;
    private transient ThreadPoolTaskScheduler scheduler;
    /**
     * Guarded by lock. The scheduled task works on a copy, so register and unregister never wait
     * for a running refresh.
     */
    protected Set<IBackgroundRefreshable<Object>> refreshers = new HashSet<>();
    protected Lock lock = new ReentrantLock();
    /**
     * Delay in milliseconds between the end of one run and the start of the next. setSymmetricEngine
     * replaces it.
     */
    protected int refreshInterval = 10000;

    public BackgroundRefresherService(IUIController controller) {
        this.controller = controller;
        // Example: user id "ops admin" gives the prefix "background-refresher-ops-admin-". With no
        // user the prefix is "background-refresher-".
        String suffix = controller.getConsoleUser() != null ? controller.getConsoleUser().getUserId() + "-" : "";
        suffix = suffix.replaceAll("\\s", "-");
        scheduler = new ThreadPoolTaskScheduler();
        scheduler.setThreadNamePrefix("background-refresher-" + suffix);
        // Up to 5 threads, so an immediate refresh can run beside the scheduled one.
        scheduler.setPoolSize(5);
        scheduler.initialize();
    }

    /**
     * Restarts the schedule with the given delay in milliseconds between runs.
     */
    public void setPollingInterval(int interval) {
        this.refreshInterval = interval;
        scheduleRefresh();
    }

    protected void cancelScheduled() {
        if (refreshTask != null) {
            // cancel(false) lets a run already in progress finish; only later runs are dropped.
            refreshTask.cancel(false);
            refreshTask = null;
        }
    }

    protected void scheduleRefresh() {
        cancelScheduled();
        // scheduler is null after destroy, so scheduling after that does nothing.
        if (scheduler != null) {
            // Fixed delay: a slow run pushes the next one back instead of overlapping it.
            refreshTask = scheduler.scheduleWithFixedDelay(new Runnable() {
                @Override
                public void run() {
                    Set<IBackgroundRefreshable<Object>> refreshingCopy = null;
                    try {
                        lock.lock();
                        refreshingCopy = new HashSet<>(refreshers);
                    } finally {
                        lock.unlock();
                    }
                    for (IBackgroundRefreshable<Object> refreshing : refreshingCopy) {
                        refreshItem(refreshing);
                    }
                }
            }, refreshInterval);
        }
    }

    protected void refreshItem(IBackgroundRefreshable<Object> refreshing) {
        try {
            String engineName = "not available";
            if (engine != null) {
                engineName = engine.getEngineName();
            }
            // Tags this thread's log lines with the engine name, or "not available" before an
            // engine is attached.
            MDC.put("engineName", engineName);
            long ts = System.currentTimeMillis();
            // Runs off the UI thread and may receive a null engine.
            Object data = refreshing.onBackgroundDataRefresh(engine);
            long timeItTookInMs = System.currentTimeMillis() - ts;
            // Only runs slower than 10 seconds are logged.
            if (timeItTookInMs > 10000) {
                logger.info("refreshing data for {} for engine: {} took {}ms", refreshing.getClass().getSimpleName(), engineName, timeItTookInMs);
            }
            UI ui = controller.getUI().orElse(null);
            // A UI that is absent or detached gets no update, and the loaded data is discarded.
            if (ui != null && ui.getElement().getNode().isAttached()) {
                // Component changes must run under the session lock through access. Errors here go
                // to the listener's onUIError. Errors while loading data are logged by the outer
                // catch and also passed to onUIError.
                ui.access((Command & Serializable) () -> {
                    try {
                        long currentTime = System.currentTimeMillis();
                        refreshing.onBackgroundUIRefresh(data);
                        long timeItTookInMillis = (System.currentTimeMillis() - currentTime);
                        if (timeItTookInMillis > 10000) {
                            logger.info("refreshing ui for {} took {}ms", refreshing.getClass().getSimpleName(), timeItTookInMillis);
                        }
                    } catch (Throwable ex) {
                        refreshing.onUIError(ex);
                        logger.warn("Error during background refresh of " + refreshing.getClass(), ex);
                    }
                });
            }
        } catch (Exception e) {
            logger.error("Exception while refreshing " + refreshing.getClass(), e);
            try {
                UI ui = controller.getUI().orElse(null);
                if (ui != null && ui.getElement().getNode().isAttached()) {
                    ui.access((Command & Serializable) () -> refreshing.onUIError(e));
                }
            } catch (Exception ex) {
                logger.warn("Could not report refresh error for " + refreshing.getClass(), ex);
            }
        }
    }

    /**
     * Setting an engine restarts the schedule with dashboard.refresh.rate.ms, which defaults to
     * 10000.
     */
    public void setSymmetricEngine(ISymmetricEngine engine) {
        this.engine = engine;
        setPollingInterval(engine.getParameterService().getInt("dashboard.refresh.rate.ms", 10000));
    }

    /**
     * Runs the given refresher once, right away, without registering it. Use the register method
     * to have something refreshed on every scheduled run.
     */
    @SuppressWarnings("unchecked")
    public ScheduledFuture<?> queueWork(IBackgroundRefreshable<? extends Object> refreshing) {
        // Not stored in refreshTask, so cancelScheduled does not stop it. Must not be called after
        // destroy, because scheduler is null then.
        return scheduler.getScheduledExecutor().schedule(new Runnable() {
            @Override
            public void run() {
                refreshItem((IBackgroundRefreshable<Object>) refreshing);
            }
        }, 0, TimeUnit.MILLISECONDS);
    }

    @SuppressWarnings("unchecked")
    public void register(IBackgroundRefreshable<? extends Object> refreshing) {
        logger.debug("registered background refresher " + refreshing.getClass().getSimpleName());
        try {
            lock.lock();
            // The set keeps one entry per equal listener, so registering the same one twice has no
            // extra effect.
            refreshers.add((IBackgroundRefreshable<Object>) refreshing);
        } finally {
            lock.unlock();
        }
    }

    public void unregister(IBackgroundRefreshable<? extends Object> refreshing) {
        logger.debug("unregistered background refresher " + refreshing.getClass().getSimpleName());
        try {
            lock.lock();
            refreshers.remove(refreshing);
        } finally {
            lock.unlock();
        }
    }

    public void unregisterAll() {
        logger.debug("unregisterAll refreshers");
        try {
            lock.lock();
            refreshers.clear();
        } finally {
            lock.unlock();
        }
    }

    /**
     * True while the periodic refresh is scheduled.
     */
    public boolean isScheduled() {
        return refreshTask != null;
    }

    /**
     * AppUI.onDetach and the main window's logout call this. After it, scheduleRefresh does
     * nothing.
     */
    public void destroy() {
        logger.info("The background refresher service is shutting down");
        if (scheduler != null) {
            scheduler.shutdown(); // cleanup threadpoolscheduler
            scheduler = null;
        }
    }

}
