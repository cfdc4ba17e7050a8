/*
 * Shows a progress dialog and runs its worker on a background queue, so the calling request
 * returns while the work goes on. The constructor looks up the background service once from the
 * engine's extension points. show opens the dialog and queues a refreshable: its data step calls
 * doWork, and its UI step passes the result to doUI and then closes the dialog. On error it shows
 * failureMessage if one is set, otherwise a generic error, and closes the dialog.
 */
package com.norsator.symmetric.console.ui.common;

import com.norsator.symmetric.console.common.IBackgroundRefreshable;
import com.norsator.symmetric.console.service.IBackgroundNoHangupService;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.server.Command;

import java.io.Serializable;
import java.util.Optional;

import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.vaadin.ui.common.CommonUiUtils;

public class InProgressNoHangupDialog<T> extends InProgressDialog<T> {

    private static final long serialVersionUID = 1L;

    protected IUIController controller;
    protected IBackgroundNoHangupService backgroundService;

    public InProgressNoHangupDialog(String caption, InProgressWorker<T> worker,
            IUIController controller) {
        super(caption, worker, null);
        this.controller = controller;
        // Looked up once here, so the controller must already have an engine when the dialog is
        // built.
        backgroundService = controller.getSymmetricEngine().getExtensionService()
                .getExtensionPoint(IBackgroundNoHangupService.class);
    }
    
   
    
    
    @Override
    public void show() {
        // The dialog is opened before the work is queued, so it is visible before any callback can
        // close it.
        this.open();
        backgroundService.queueWork(new IBackgroundRefreshable<T>() {
            @Override
            public T onBackgroundDataRefresh(ISymmetricEngine engine) {
                return worker.doWork();
            }

            @Override
            public void onBackgroundUIRefresh(T work) {
                worker.doUI(work);
                Optional<UI> ui = getUI();
                if (ui.isPresent()) {
                    // When the dialog is attached to a UI, closing is pushed through that UI's
                    // access; the plain close below runs either way.
                    UiUtils.securelyAccessUI(ui.get(), (Command & Serializable) () -> InProgressNoHangupDialog.this.close());
                }
                close();
            }
            
            @Override
            public void onUIError(Throwable e) {
                if (failureMessage != null) {
                    CommonUiUtils.notify(failureMessage);
                } else {
                    CommonUiUtils.notifyError();
                }
                Optional<UI> ui = getUI();
                if (ui.isPresent()) {
                    // Unlike the success path, the dialog is closed here only when it is attached
                    // to a UI.
                    UiUtils.securelyAccessUI(ui.get(), (Command & Serializable) () -> InProgressNoHangupDialog.this.close());
                }
            }
        }, controller);
    }

}
