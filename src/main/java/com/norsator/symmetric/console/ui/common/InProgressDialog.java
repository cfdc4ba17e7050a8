/*
 * Shows a progress dialog while one job runs off the UI thread. show opens the dialog and passes
 * an anonymous IBackgroundRefreshable to BackgroundRefresherService.queueWork, which loads data on
 * a pool thread and then calls the UI or error callback inside UI.access. That adapter forwards to
 * the wrapped refreshable when one is set, otherwise to the InProgressWorker, and closes the
 * dialog afterwards. The job can call updateProgress to move the optional progress bar.
 */
package com.norsator.symmetric.console.ui.common;

import com.norsator.symmetric.console.common.IBackgroundRefreshable;
import com.norsator.symmetric.console.ui.BackgroundRefresherService;
import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.Key;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.button.ButtonVariant;
import com.vaadin.flow.component.dialog.Dialog;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.orderedlayout.FlexComponent;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.progressbar.ProgressBar;
import com.vaadin.flow.server.Command;

import java.io.Serializable;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.vaadin.ui.common.CommonUiUtils;
import org.norsator.vaadin.ui.common.Label;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Modal dialog showing a spinner or progress bar while an InProgressWorker (or a refreshable) runs
 * once on the background refresher pool. It closes after doUI finishes or when doUI fails.
 */
@SuppressWarnings("serial")
public class InProgressDialog<T> extends Dialog {

    private static final long serialVersionUID = 1L;
    static final Logger logger = org.slf4j.LoggerFactory.getLogger(InProgressDialog.class);
    /**
     * show uses refreshable when it is non-null and falls back to worker otherwise, so at least
     * one must be set before show is called.
     */
    InProgressWorker<T> worker;
    IBackgroundRefreshable<T> refreshable;
    BackgroundRefresherService backgroundService;
    /**
     * When null, a failing worker produces the generic error notification instead of this text.
     */
    String failureMessage;
    /**
     * Both fields are created only when showProgressBar is true and stay null otherwise, so
     * updateProgress needs a dialog built with a progress bar.
     */
    Span percentComplete;
    ProgressBar progressBar;

    public InProgressDialog(String caption, InProgressWorker<T> worker, BackgroundRefresherService backgroundService) {
        // Defaults: no failure message, a Dismiss button, and a spinner instead of a progress bar.
        this(caption, worker, backgroundService, null, true, false);
    }

    /**
     * The refreshable's own UI and error handling run first; the dialog then closes.
     */
    public InProgressDialog(String caption, IBackgroundRefreshable<T> refreshable, BackgroundRefresherService backgroundService) {
        // Delegates with no description and no worker, then sets refreshable. failureMessage stays
        // null, but it is not read when a refreshable is present.
        this(caption, null, (InProgressWorker<T>) null, backgroundService, null, true, false);
        this.refreshable = refreshable;
    }

    public InProgressDialog(String caption, InProgressWorker<T> worker, BackgroundRefresherService backgroundService, String failureMessage) {
        this(caption, worker, backgroundService, failureMessage, true, false);
    }

    public InProgressDialog(String caption, InProgressWorker<T> worker,
            BackgroundRefresherService backgroundService, String failureMessage,
            boolean showDismissButton, boolean showProgressBar) {
        this(caption, null, worker, backgroundService, failureMessage, showDismissButton, showProgressBar);
    }

    // @formatter:off
    /**
     * The description, when given, is shown under the caption.
     */
    public InProgressDialog(String caption, String description, InProgressWorker<T> worker, 
            BackgroundRefresherService backgroundService, String failureMessage, 
            boolean showDismissButton, boolean showProgressBar) {
        this.backgroundService = backgroundService;
        this.worker = worker;
        this.failureMessage = failureMessage;
        setWidth("400px");
        setHeight("230px");
        setModal(true);
        add(new Label("Working...<hr>"));
        VerticalLayout content = new VerticalLayout();
        content.setWidthFull();
        add(content);
        HorizontalLayout middle = new HorizontalLayout();
        middle.setSizeFull();
        middle.setWidth(null);
        middle.setSpacing(true);
        middle.setMargin(true);
        if (!showProgressBar) {
            middle.add(UiUtils.getSpinnerIcon("24px", "inherit"));
            if (StringUtils.isNotBlank(caption)) {
                Span span = new Span(caption);
                middle.add(span);
            }
        } else {            
            if (StringUtils.isNotBlank(caption)) {
                Span span = new Span(caption);
                // addAndExpand gives the caption the spare width, which pushes the percentage and
                // the bar to the end of the row.
                middle.addAndExpand(span);
            }
            percentComplete = new Span("0%");
            progressBar = new ProgressBar();
            progressBar.getStyle().set("width", "initial");
            progressBar.getStyle().set("min-width", "120px");
            progressBar.setValue(0.0);
            middle.add(percentComplete, progressBar);
            middle.getStyle().set("margin-left", "0");
        }
        content.addAndExpand(middle);
        if (StringUtils.isNotBlank(description)) {
            content.add(new Span(description));
        }
        // 45% of the dialog's 230px height leaves about 103px for the progress row and the
        // description.
        content.setHeight("45%");
        if (showDismissButton) {
            HorizontalLayout buttonBar = new HorizontalLayout();
            buttonBar.setWidthFull();
            Button dismiss = new Button("Dismiss");
            dismiss.addThemeVariants(ButtonVariant.LUMO_PRIMARY);
            // Dismiss, by click or Enter, only closes the dialog. The queued job keeps running,
            // and its doUI still runs when it finishes.
            dismiss.addClickShortcut(Key.ENTER);
            dismiss.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) event -> this.close());
            buttonBar.add(dismiss);
            buttonBar.setVerticalComponentAlignment(FlexComponent.Alignment.END, dismiss);
            content.add(buttonBar);
        } else {
            // With no Dismiss button, these settings mean the dialog closes only when the job
            // completes or fails.
            setCloseOnEsc(false);
            setCloseOnOutsideClick(false);
        }
    } // @formatter:on

    /**
     * doWork runs on a pool thread and must not touch components. Its result, even null, is passed
     * unchanged to doUI, which runs inside UI.access.
     */
    public interface InProgressWorker<T> {
        public T doWork();

        public void doUI(T work);
    }

    public void show() {
        open();
        // The returned future is discarded, so the dialog cannot cancel the job. queueWork fails
        // if the service has already been destroyed.
        backgroundService.queueWork(new IBackgroundRefreshable<T>() {
            @Override
            public T onBackgroundDataRefresh(ISymmetricEngine engine) {
                // Runs on a pool thread, not the UI thread; a worker ignores the engine.
                return refreshable != null ? refreshable.onBackgroundDataRefresh(engine) : worker.doWork();
            }

            @Override
            public void onBackgroundUIRefresh(T work) {
                // BackgroundRefresherService calls this inside UI.access, so doUI may change
                // components directly.
                if (refreshable != null) {
                    refreshable.onBackgroundUIRefresh(work);
                } else {
                    worker.doUI(work);
                }
                // getUI is empty when the dialog is already detached, for example after Dismiss;
                // the direct close below runs in either case.
                Optional<UI> ui = InProgressDialog.this.getUI();
                if (ui.isPresent()) {
                    UiUtils.securelyAccessUI(ui.get(), (Command & Serializable) () -> InProgressDialog.this.close());
                }
                InProgressDialog.this.close();
            }

            @Override
            public void onUIError(Throwable ex) {
                // Called for failures in doWork and in doUI.
                if (refreshable != null) {
                    refreshable.onUIError(ex);
                } else if (failureMessage != null) {
                    CommonUiUtils.notify(failureMessage);
                } else {
                    CommonUiUtils.notifyError();
                }
                Optional<UI> ui = InProgressDialog.this.getUI();
                if (ui.isPresent()) {
                    UiUtils.securelyAccessUI(ui.get(), (Command & Serializable) () -> InProgressDialog.this.close());
                }
            }
        });
    }

    public void updateProgress(int stepNumber, final int totalSteps) {
        // Uses the bar's UI when the bar is attached, otherwise the UI bound to the calling
        // thread; if neither exists the update is skipped.
        UI ui = progressBar.getUI().orElse(UI.getCurrent());
        if (ui != null) {
            // Example: step 3 of 4 gives 0.75 and shows 75%. Step 4 of 4 gives 1.0, which is
            // capped to 0.99, so the bar shows at most 99% before the dialog closes.
            float value = Math.min(((float)stepNumber / (float)totalSteps), 0.99f);
            // access queues the change under the session lock, so the job may call updateProgress
            // from doWork on the pool thread.
            ui.access((Command & Serializable) () -> {
                progressBar.setValue(value);
                percentComplete.setText(Math.round(value * 100) + "%");
            });
        }
    }

}
