/*
 * Base dialog that runs a subclass's performance test on a single background thread and shows
 * per-operation results with an overall rating out of ten. The Run button works as a toggle. When
 * idle it raises the UI poll interval to one second and submits run; while a test runs it cancels
 * the future. run puts the dialog in its running state, passes runTest's results to updateItems,
 * then restores the UI and poll interval and clears the future. Subclasses can push partial
 * results through update, and closing the dialog shuts down the executor.
 */
package com.norsator.symmetric.console.ui.screen.manage;

import com.norsator.symmetric.console.ui.common.IUIController;
import com.norsator.symmetric.console.ui.common.UiUtils;
import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.button.ButtonVariant;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.html.Div;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.orderedlayout.FlexComponent;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.data.renderer.NumberRenderer;
import com.vaadin.flow.function.ValueProvider;
import com.vaadin.flow.server.Command;

import java.io.Serializable;
import java.text.DecimalFormat;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.apache.commons.lang3.StringUtils;
import org.norsator.symmetric.io.stage.PerfListener;
import org.norsator.symmetric.io.stage.PerfResult;
import org.norsator.util.CustomizableThreadFactory;
import org.norsator.vaadin.ui.common.ResizableDialog;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

public abstract class PerformanceTestDialog extends ResizableDialog implements PerfListener {

    private static final long serialVersionUID = 1L;
    
    protected Logger log = LoggerFactory.getLogger(getClass());
    
    protected IUIController controller;
    
    protected String engineName;

    protected CustomizableThreadFactory threadFactory;
    
    protected Span ratingSpan;
    
    protected Span outOfTenSpan;
    
    protected Span infoSpan = new Span();
    
    protected Grid<PerfResult> grid;
    
    protected Div spinnerDiv;

    protected Span percentSpan = new Span();

    protected Button runButton;
    
    protected ExecutorService executor;

    protected Future<?> future;
    
    protected UI ui;
    
    protected int oldPollInterval;
    
    /**
     * One-shot flag: a cancel clears it so the next updateItems call skips its update and sets it
     * back to true.
     */
    protected boolean okayToProcess = true;
    
    public PerformanceTestDialog(IUIController controller, String engineName, String threadNameSuffix, String header) {
        super(header);
        this.controller = controller;
        this.engineName = engineName;
        // For example, engine "Corp" with suffix "-perf" gives the thread name "corp-perf".
        String threadName = engineName.toLowerCase() + threadNameSuffix;
        CustomizableThreadFactory threadFactory = new CustomizableThreadFactory(threadName);
        // A pool of one thread, so at most one test runs at a time.
        executor = Executors.newFixedThreadPool(1, threadFactory);
        setCloseOnEsc(true);
        setCloseOnOutsideClick(true);
        setWidth("800px");
        setHeight("720px");
        innerContent.getStyle().set("margin", "0");
        VerticalLayout layout = new VerticalLayout();
        
        Span overallRatingSpan = new Span("Overall Rating");
        layout.add(overallRatingSpan);
        layout.setHorizontalComponentAlignment(FlexComponent.Alignment.CENTER, overallRatingSpan);
        
        ratingSpan = new Span("");
        ratingSpan.setClassName("rating-poor");
        ratingSpan.getStyle().set("min-height", "58px");
        
        outOfTenSpan = new Span("/10");
        outOfTenSpan.getStyle().set("font-size", "36px");
        // "/10" stays hidden until the first results are shown.
        outOfTenSpan.setVisible(false);
        
        HorizontalLayout ratingLayout = new HorizontalLayout(ratingSpan, outOfTenSpan);
        ratingLayout.setSpacing(false);
        ratingLayout.setDefaultVerticalComponentAlignment(FlexComponent.Alignment.END);
        
        layout.add(ratingLayout);
        layout.setHorizontalComponentAlignment(FlexComponent.Alignment.CENTER, ratingLayout);
        infoSpan.setVisible(false);
        layout.add(infoSpan);
        layout.setHorizontalComponentAlignment(FlexComponent.Alignment.CENTER, infoSpan);
        
        grid = new Grid<PerfResult>();
        // Empty results let the grid list the operations before any test has run.
        grid.setItems(getEmptyResults());
        grid.setSelectionMode(Grid.SelectionMode.NONE);
        grid.setHeight("91px");
        grid.setWidthFull();
        grid.addColumn((ValueProvider<PerfResult, String> & Serializable) result -> { return result.getName(); }).setKey("name").setHeader("Operation").setAutoWidth(true);
        grid.addColumn((ValueProvider<PerfResult, Integer> & Serializable) result -> { return result.getCount(); }).setKey("count").setHeader("Count");
        grid.addColumn((ValueProvider<PerfResult, Long> & Serializable) result -> { return result.getMillis(); }).setKey("millis").setHeader("Millis");
        // Ratings are shown with one decimal, for example 7.26 as "7.3".
        grid.addColumn(new NumberRenderer<PerfResult>((ValueProvider<PerfResult, Number> & Serializable) result -> { return result.getRating(); }, new DecimalFormat("#0.0"))).setKey("rating").setHeader("Rating");
        grid.addColumn((ValueProvider<PerfResult, String> & Serializable) result -> { return result.getOutcome(); }).setKey("outcome").setHeader("Outcome");
        
        for (Grid.Column<PerfResult> column : grid.getColumns()) {
            column.setResizable(true);
        }
        layout.addAndExpand(grid);
        HorizontalLayout hlayout = new HorizontalLayout();
        
        Span spacer = new Span();
        hlayout.add(spacer);
        hlayout.setFlexGrow(4, spacer);
        
        spinnerDiv = UiUtils.getSpinnerIcon("24px", "inherit");
        spinnerDiv.setVisible(false);
        hlayout.addAndExpand(spinnerDiv);
        hlayout.setVerticalComponentAlignment(FlexComponent.Alignment.CENTER, spinnerDiv);
        
        percentSpan = new Span();
        hlayout.addAndExpand(percentSpan);
        hlayout.setVerticalComponentAlignment(FlexComponent.Alignment.CENTER, percentSpan);
        
        runButton = new Button("Run Test");
        runButton.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) event -> {
            // A null future means idle; a run clears it back to null when it finishes.
            if (future == null) {
                // The UI captured here is the one whose poll interval run restores at the end.
                ui = UI.getCurrent();
                oldPollInterval = ui.getPollInterval();
                // Polling every 1000 ms lets background UI changes reach the browser during the
                // test.
                ui.setPollInterval(1000);
                future = submitRunTask();
            } else if (!future.isDone() && !future.isCancelled()) {
                // a test is still running, so it is cancelled and the next result update is skipped
                okayToProcess = false;
                future.cancel(true);
            }
        });
        // The button disables itself on click; run re-enables it at its start and its end.
        runButton.setDisableOnClick(true);
        hlayout.add(runButton);
        hlayout.setFlexGrow(2, runButton);
        hlayout.setVerticalComponentAlignment(FlexComponent.Alignment.END, runButton);

        Button closeButton = new Button("Close");
        closeButton.addThemeVariants(ButtonVariant.LUMO_PRIMARY);
        closeButton.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) event -> {
            close();
        });
        hlayout.add(closeButton);
        hlayout.setFlexGrow(2, runButton);
        hlayout.setVerticalComponentAlignment(FlexComponent.Alignment.END, closeButton);
        
        buildButtonFooter(hlayout);
        
        add(layout);
    }
    
    protected abstract List<PerfResult> runTest();

    protected abstract List<PerfResult> getEmptyResults();

    protected Future<?> submitRunTask() {
        // The cast picks the Runnable overload of submit.
        return executor.submit((Runnable) this::run);      
    }

    public void run() {
        // Tags log output from this worker thread with the engine name.
        MDC.put("engineName", engineName);
        UiUtils.securelyAccessUI(getUI().orElse(UI.getCurrent()), (Command & Serializable) () -> {
            infoSpan.setVisible(false);
            runButton.setText("Cancel Test");
            spinnerDiv.setVisible(true);
            // Shows 5% at once, before any update from the test arrives.
            percentSpan.setText("5%");
            infoSpan.setText("");
            runButton.setEnabled(true);
        });
        try {
            updateItems(runTest());
        } catch (Exception e) {
            log.warn("Test not complete", e);
        }
        UiUtils.securelyAccessUI(getUI().orElse(UI.getCurrent()), (Command & Serializable) () -> {
            // The info line stays visible only if updateItems gave it text.
            infoSpan.setVisible(StringUtils.isNotEmpty(infoSpan.getText()));
            runButton.setText("Run Test");
            spinnerDiv.setVisible(false);
            percentSpan.setText("");
            ui.setPollInterval(oldPollInterval);
            // Clearing the future lets the next click start a new run.
            future = null;
            runButton.setEnabled(true);
        });
    }

    public void update(List<PerfResult> results, float percentComplete) {
        // The fraction is shown as a whole percent, for example 0.42f as "42%".
        DecimalFormat df = new DecimalFormat("#0%");        
        UiUtils.securelyAccessUI(getUI().orElse(null), (Command & Serializable) () -> {
            percentSpan.setText(df.format(percentComplete));
            updateItems(results);
        });
    }

    public void updateItems(List<PerfResult> results) {
        if (results == null) {
            // Null results change nothing, not even the skip flag.
            return;
        }
        UiUtils.securelyAccessUI(getUI().orElse(UI.getCurrent()), (Command & Serializable) () -> {
            if (okayToProcess) {
                grid.setItems(results);
                updateRatingSpan(getOverallRating(results));
                String outcome = getFirstFailedOutcome(results);
                infoSpan.setText(outcome);
                // A blank outcome or "Success" in any case counts as healthy; any other outcome is
                // marked unhealthy.
                if (StringUtils.isBlank(outcome) || "Success".equalsIgnoreCase(outcome)) {
                    infoSpan.setClassName("healthy");
                } else {
                    infoSpan.setClassName("unhealthy");
                }
                outOfTenSpan.setVisible(true);
            } else {
                okayToProcess = true;
            }
        });
    }
    
    /**
     * Averages the per-operation ratings, for example 6.0, 8.0 and 4.0 give 6.0; null or empty
     * input gives -1.0.
     */
    protected float getOverallRating(List<PerfResult> results) {
        if (results == null) {
            return -1.0f;
        }
        int resultCount = results.size();
        if (resultCount > 0) {
            float overallRating = 0.0f;
            for (PerfResult result : results) {
                overallRating += result.getRating();
            }
            return overallRating / resultCount;
        }
        return -1.0f;
    }
    
    /**
     * Ranges: below 3 poor, 3 up to 5 fair, 5 up to 8 good, 8 and above excellent; -1.0 shows as
     * "-1.0" in poor.
     */
    protected void updateRatingSpan(float overallRating) {
        DecimalFormat df = new DecimalFormat("#0.0");
        ratingSpan.setText(df.format(overallRating));
        if (overallRating < 3f) {
            ratingSpan.setClassName("rating-poor");
        } else if (overallRating < 5f) {
            ratingSpan.setClassName("rating-fair");
        } else if (overallRating < 8f) {
            ratingSpan.setClassName("rating-good");
        } else {
            ratingSpan.setClassName("rating-excellent");
        }
    }
    
    /**
     * Returns the first outcome that is neither blank nor "Success" in any case, otherwise
     * "Success"; null or empty input gives "". For example, [Success, "", Timeout, Error] gives
     * Timeout.
     */
    protected String getFirstFailedOutcome(List<PerfResult> results) {
        if (results != null && results.size() > 0) {
            String resultOutcome = "Success";
            for (PerfResult result : results) {
                String outcome = result.getOutcome();
                if (StringUtils.isBlank(outcome)) {
                    continue;
                } else if (resultOutcome.equalsIgnoreCase(outcome)) {
                    continue;
                } else {
                    return outcome;
                }
            }
            return resultOutcome;
        }
        return "";
    }
    
    @Override
    public void close() {
        // shutdownNow interrupts a running test, and the executor accepts no new tasks afterwards.
        executor.shutdownNow();
        super.close();
    }
    
}
