/*
 * Executes console work off the request thread and reports back to the screen afterwards.
 * queueWork picks the engine, submits one task to a private thread pool, and that task calls the
 * work's data method and then routes either its result or its error through deliver. deliver is
 * the only place that touches the UI, and it does so only while the screen's UI is still attached.
 */
package com.norsator.symmetric.console.service.impl;

import com.norsator.symmetric.console.common.IBackgroundRefreshable;
import com.norsator.symmetric.console.service.IBackgroundNoHangupService;
import com.norsator.symmetric.console.ui.common.IUIController;
import com.vaadin.flow.component.UI;

import java.util.Optional;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.norsator.extension.IBuiltInExtensionPoint;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.ext.ISymmetricEngineAware;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs queued work on server threads of its own, so the work finishes even when the browser
 * disconnects. The result (or error) is handed to the screen inside UI.access while its UI is
 * still attached; otherwise only the work itself is done.
 */
public class BackgroundNoHangupService implements IBackgroundNoHangupService, IBuiltInExtensionPoint,
        ISymmetricEngineAware {

    private static final Logger log = LoggerFactory.getLogger(BackgroundNoHangupService.class);

    private ISymmetricEngine engine;

    /**
     * A cached pool starts a thread whenever none is idle, so concurrent work is not queued behind
     * other work. The threads are daemons named "console-no-hangup", so they do not keep the JVM
     * running.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool(r -> {
        Thread thread = new Thread(r, "console-no-hangup");
        thread.setDaemon(true);
        return thread;
    });

    @Override
    public void setSymmetricEngine(ISymmetricEngine engine) {
        this.engine = engine;
    }

    @Override
    public <T> void queueWork(IBackgroundRefreshable<T> work, IUIController controller) {
        // The screen's own engine wins over the injected one. It is chosen before submitting, so
        // the worker thread does not need to ask the controller for it.
        ISymmetricEngine workEngine = controller != null && controller.getSymmetricEngine() != null
                ? controller.getSymmetricEngine() : engine;
        executor.submit(() -> {
            try {
                T result = work.onBackgroundDataRefresh(workEngine);
                deliver(controller, () -> work.onBackgroundUIRefresh(result));
            } catch (Throwable ex) {
                log.error("Background work failed", ex);
                deliver(controller, () -> work.onUIError(ex));
            }
        });
    }

    protected void deliver(IUIController controller, Runnable uiWork) {
        Optional<UI> ui = controller == null ? Optional.empty() : controller.getUI();
        // A missing or detached UI means the screen is gone. The result is then dropped with a
        // debug log.
        if (ui.isPresent() && ui.get().isAttached()) {
            // UI.access runs the update under the session lock, as Vaadin requires for changes
            // made from a thread outside a request.
            ui.get().access(() -> uiWork.run());
        } else {
            log.debug("The screen is gone; the background work finished without it");
        }
    }
}
