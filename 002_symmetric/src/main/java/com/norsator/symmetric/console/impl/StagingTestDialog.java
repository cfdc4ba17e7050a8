/*
 * Runs a staging performance test on a background thread and shows the results in a grid, with a
 * progress figure and an overall rating. The Run button toggles. The first click saves the UI's
 * poll interval, sets polling to one second and submits runTest to a single-thread executor. A
 * click while the run is still going cancels it with interruption. StagingPerf reports partial
 * results through update while it runs. Each UI change from the worker goes through
 * UiUtils.securelyAccessUI. When a run ends, runTest restores the poll interval and clears
 * testFuture, so the next click starts a new run. Closing the dialog shuts down the executor.
 */
package com.norsator.symmetric.console.impl;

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

import org.norsator.symmetric.io.stage.StagingPerf;
import org.norsator.symmetric.io.stage.StagingPerfListener;
import org.norsator.symmetric.io.stage.StagingPerfResult;
import org.norsator.util.CustomizableThreadFactory;
import org.norsator.vaadin.ui.common.ResizableDialog;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

import com.norsator.symmetric.console.ui.common.ConsoleController;
import com.norsator.symmetric.console.ui.common.UiUtils;

@SuppressWarnings("serial")
public class StagingTestDialog extends ResizableDialog implements StagingPerfListener {

    private static final long serialVersionUID = 1L;

    protected Logger logger = LoggerFactory.getLogger(getClass());

    protected ConsoleController controller;
    
    protected CustomizableThreadFactory threadFactory;

    protected Span ratingSpan;
    
    protected Grid<StagingPerfResult> resultsGrid;
    
    protected Div spinner;
    
    protected Span progressSpan = new Span();

    protected Button runButton;

    protected ExecutorService executor;
    
    /**
     * Null means no run is active; it is set on the click that starts a run and cleared inside the
     * final UI access of runTest.
     */
    protected Future<?> testFuture;
    
    protected UI ui;
    
    /**
     * Holds the interval that was in effect before the run, so runTest can put it back once the
     * test finishes or fails.
     */
    protected int previousPollInterval;

    public StagingTestDialog(ConsoleController controller) {
        super("Staging Test");
        this.controller = controller;
        // The thread name is the lower-cased engine name plus a suffix; for an engine named "Corp"
        // the factory gets "corp-stage-test".
        CustomizableThreadFactory threadFactory = new CustomizableThreadFactory(String.format("%s-stage-test", 
        	controller.getSymmetricEngine().getEngineName().toLowerCase()));
        this.executor = Executors.newFixedThreadPool(1, threadFactory);
        setCloseOnEsc(true);
        setCloseOnOutsideClick(true);
        setWidth("640px");
        setHeight("665px");
        innerContent.getStyle().set("margin", "0");
        
        VerticalLayout layout = new VerticalLayout();
        
        Span overallRatingSpan = new Span("Overall Rating");
        layout.add(overallRatingSpan);
        layout.setHorizontalComponentAlignment(FlexComponent.Alignment.CENTER, overallRatingSpan);
        
        // Until the first results arrive, the rating reads "0.0" and uses the poor style.
        ratingSpan = new Span("0.0");
        ratingSpan.setClassName("rating-poor");
        layout.add(ratingSpan);
        layout.setHorizontalComponentAlignment(FlexComponent.Alignment.CENTER, ratingSpan);
        
        Span infoSpan = new Span("Staging performance is rated from 1.0 to 9.9.");
        layout.add(infoSpan);
        layout.setHorizontalComponentAlignment(FlexComponent.Alignment.CENTER, infoSpan);
        
        resultsGrid = new Grid<StagingPerfResult>();
        
        resultsGrid.setItems(StagingPerf.getEmptyResults());
        resultsGrid.setSelectionMode(Grid.SelectionMode.NONE);
        resultsGrid.setHeight("91px");
        resultsGrid.setWidthFull();
        resultsGrid.addColumn((ValueProvider<StagingPerfResult, String> & Serializable)
        		result -> result.getName()).setKey("name").setHeader("Operation");
        resultsGrid.addColumn((ValueProvider<StagingPerfResult, Long> & Serializable)
        		result -> result.getCount()).setKey("count").setHeader("Count");
        resultsGrid.addColumn((ValueProvider<StagingPerfResult, Long> & Serializable)
        		result -> result.getMillis()).setKey("millis").setHeader("Millis");
        // The "#0.0" format shows each rating with one decimal, for example 7.26 becomes "7.3".
        resultsGrid.addColumn(new NumberRenderer<StagingPerfResult>((ValueProvider<StagingPerfResult, Number> & Serializable) 
        		result -> result.getRating(), new DecimalFormat("#0.0"))).setKey("rating").setHeader("Rating");
        
        for (Grid.Column<StagingPerfResult> column : resultsGrid.getColumns()) {
            column.setResizable(true);
        }
        
        layout.addAndExpand(resultsGrid);
        
        HorizontalLayout hlayout = new HorizontalLayout();
        
        Span spacer = new Span();
        hlayout.add(spacer);
        // The spacer's grow factor of 4 takes most of the free width, which pushes the spinner,
        // progress text and buttons to the right.
        hlayout.setFlexGrow(4, spacer);
        
        spinner = UiUtils.getSpinnerIcon("24px", "inherit");
        spinner.setVisible(false);
        hlayout.addAndExpand(spinner);
        hlayout.setVerticalComponentAlignment(FlexComponent.Alignment.CENTER, spinner);
        
        progressSpan = new Span();
        hlayout.addAndExpand(progressSpan);
        hlayout.setVerticalComponentAlignment(FlexComponent.Alignment.CENTER, progressSpan);
        
        runButton = new Button("Run Test");
        runButton.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) event -> {
        	if (testFuture == null) {
        		ui = UI.getCurrent();
        		previousPollInterval = ui.getPollInterval();
                // With polling at 1000 ms, the browser fetches changes made from the worker thread
                // about once a second during a run.
                ui.setPollInterval(1000);
        		testFuture = executor.submit(this::runTest);
        	} else if (!(testFuture.isDone() || testFuture.isCancelled())) {
        		testFuture.cancel(true);
        	}
        });
        // Each click disables the button. runTest enables it again after relabelling it "Cancel
        // Test" and again at the end of the run, so a cancel click leaves it disabled until
        // cleanup.
        runButton.setDisableOnClick(true);
        hlayout.add(runButton);
        hlayout.setFlexGrow(2, runButton);
        hlayout.setVerticalComponentAlignment(FlexComponent.Alignment.END, runButton);
        
        Button closeButton = new Button("Close");
        closeButton.addThemeVariants(ButtonVariant.LUMO_PRIMARY);
        closeButton.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) event -> close());
        hlayout.add(closeButton);
        hlayout.setFlexGrow(2, runButton);
        hlayout.setVerticalComponentAlignment(FlexComponent.Alignment.END, closeButton);
        
        layout.add(hlayout);
        
        add(layout);
        
    }
    
    protected void runTest() {
    	// MDC values belong to one thread, so the engine name is set here on the worker thread for
    	// its log lines.
    	MDC.put("engineName", controller.getSymmetricEngine().getEngineName());
    	UiUtils.securelyAccessUI((UI) getUI().orElse(UI.getCurrent()), (Command & Serializable) () -> {
    		runButton.setText("Cancel Test");
    		spinner.setVisible(true);
    		// Shows a small starting percentage before StagingPerf sends its first progress
    		// update.
    		progressSpan.setText("5%");
            runButton.setEnabled(true);
    	});
    	try {
	    	StagingPerf perf = new StagingPerf(
	    			controller.getSymmetricEngine().getStagingManager(), this);
	    	List<StagingPerfResult> results = perf.run(5);
	    	// The final result list replaces any partial results that update already put in the
	    	// grid.
	    	showResults(results);
    	} catch (Exception ex) {
    		// Any failure, including one caused by cancellation, is only logged. Execution falls
    		// through to the reset below, and the grid keeps the last results it received.
    		logger.warn("Test not complete", ex);
    	}
    	UiUtils.securelyAccessUI((UI) getUI().orElse(UI.getCurrent()), (Command & Serializable) () -> {
    		runButton.setText("Run Test");
    		spinner.setVisible(false);
    		progressSpan.setText("");
            ui.setPollInterval(previousPollInterval);
    		testFuture = null;
    		runButton.setEnabled(true);
    	});
    }

	@Override
	public void update(List<StagingPerfResult> results, float percentComplete) {
		DecimalFormat df = new DecimalFormat("#0%");
    	UiUtils.securelyAccessUI((UI) getUI().orElse(null), (Command & Serializable) () -> {
    		progressSpan.setText(df.format(percentComplete));
    		showResults(results);
    	});
	}
    
    protected void showResults(List<StagingPerfResult> results) {
    	UiUtils.securelyAccessUI((UI) getUI().orElse(UI.getCurrent()), (Command & Serializable) () -> {
    		resultsGrid.setItems(results);
        	// The overall rating is the mean of the row ratings. For example, 2.0, 4.0 and 6.0
        	// give 4.0, which is shown as "4.0" in the fair style.
        	float overallRating = 0;
        	for (StagingPerfResult result : results) {
        		overallRating += result.getRating();
        	}
        	overallRating /= results.size();
        	DecimalFormat df = new DecimalFormat("#0.0");
        	ratingSpan.setText(df.format(overallRating));
        	// The thresholds are: below 3 is poor, below 5 is fair, below 8 is good, and 8.0 or
        	// above is excellent.
        	if (overallRating < 3) {
        		ratingSpan.setClassName("rating-poor");
        	} else if (overallRating < 5) {
        		ratingSpan.setClassName("rating-fair");
        	} else if (overallRating < 8) {
        		ratingSpan.setClassName("rating-good");
        	} else {
        		ratingSpan.setClassName("rating-excellent");
        	}
    	});
    }
    
    @Override
    public void close() {
    	// shutdownNow interrupts a test that is still running, so closing the dialog mid-run also
    	// stops the worker thread.
    	this.executor.shutdownNow();
    	super.close();
    }

}
