/*
 * Shows the engines that failed to start: a count line, a grid listing each failure's property
 * file, engine name and message, and a Continue button. The constructor builds the layout once and
 * then calls onRefresh. That method re-reads the engine holder to rebuild the count line, enable
 * or disable Continue, and reload the grid. Both steps share the layout, countSpan and
 * continueButton fields, so onRefresh can only run after those are created.
 */
package com.norsator.symmetric.console.impl;

import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.orderedlayout.FlexComponent;
import com.vaadin.flow.component.orderedlayout.Scroller;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;

import java.util.Collection;
import java.util.Map;

import org.norsator.symmetric.web.FailedEngineInfo;
import org.norsator.symmetric.web.SymmetricEngineHolder;

import com.norsator.symmetric.console.ui.common.AbstractScreen;
import com.norsator.symmetric.console.ui.common.ConsoleController;
import com.norsator.symmetric.console.ui.common.Refreshable2;
import com.norsator.symmetric.console.ui.common.ScreenPanel;

@SuppressWarnings("serial")
public class FailedEnginesScreen extends AbstractScreen implements ScreenPanel, Refreshable2 {
    private static final long serialVersionUID = 1L;
    private VerticalLayout layout;
    private Grid<FailedEngineInfo> failedEnginesGrid;
    private Span countSpan;
    private boolean engineAvailable;
    private Collection<FailedEngineInfo> failedEngines;
    private SymmetricEngineHolder engineHolder;
    /**
     * Public, unlike the other fields; its enabled state is set both here and in onRefresh from
     * hasAnyEngineInitialized.
     */
    public Button continueButton;

    public FailedEnginesScreen(ConsoleController controller, SymmetricEngineHolder engineHolder) {
        super(controller, null, "The following engine(s) failed to start.");
        this.engineHolder = engineHolder;
        
        Scroller panel = new Scroller();
        panel.setClassName("form");
        panel.setHeight("100%");
        panel.setWidth("100%");
        layout = new VerticalLayout();
        layout.add(new Span("Failed Engines"));
        
        countSpan = new Span();
        countSpan.setWidth("100%");
        layout.add(countSpan);

        
        Span message = new Span("The following engines failed to start. Please make the appropriate changes and restart SymmetricDS.");
        message.setWidth("100%");
        layout.add(message, new Span());
        
        failedEnginesGrid = new Grid<FailedEngineInfo>(FailedEngineInfo.class);
        // Removes the columns the bean-typed Grid builds from FailedEngineInfo's properties,
        // leaving only the three added below. Their keys must match the getColumnByKey calls that
        // follow, or those calls return null.
        failedEnginesGrid.removeAllColumns();
		failedEnginesGrid.addColumn(FailedEngineInfo::getPropertyFileName).setKey("propertyFileName").setHeader("File");
		failedEnginesGrid.addColumn(FailedEngineInfo::getEngineName).setKey("engineName").setHeader("Engine Name");
		failedEnginesGrid.addColumn(FailedEngineInfo::getErrorMessage).setKey("errorMessage").setHeader("Failure Message");
        // Flex grow of 2:1:5 gives the failure message the largest share of spare width, five
        // eighths of it.
        failedEnginesGrid.getColumnByKey("propertyFileName").setFlexGrow(2);
        failedEnginesGrid.getColumnByKey("engineName").setFlexGrow(1);
        failedEnginesGrid.getColumnByKey("errorMessage").setFlexGrow(5);
        failedEnginesGrid.setWidth("100%");
        failedEnginesGrid.setHeight("100%");
		for(Grid.Column<FailedEngineInfo>  column : failedEnginesGrid.getColumns()) {
			column.setResizable(true);
		}
        
		layout.add(failedEnginesGrid);
		layout.setFlexGrow(7, failedEnginesGrid);
        
        continueButton = new Button("Continue");
        engineAvailable = engineHolder.hasAnyEngineInitialized();
        // Continue is disabled when no engine has initialized.
        continueButton.setEnabled(engineAvailable);
        layout.addAndExpand(continueButton);
        layout.setHorizontalComponentAlignment(FlexComponent.Alignment.END, continueButton);
        
        panel.setContent(layout);
        content.add(panel);
        // Fills the count line and grid for the first display; it must come last because onRefresh
        // uses layout, countSpan and continueButton.
        onRefresh();
    }

    @Override
    public String getTitleKey() {
        return "Failed Engines";
    }

    @Override
    public void onRefresh(Object... params) {
    	// Update the count of successfully started engines.
    	int index = layout.indexOf(countSpan);
        layout.remove(countSpan);
		Map<String, FailedEngineInfo> failedEngines = engineHolder.getEnginesFailed();
		// The successful count is the holder's total minus the failed entries; for example, 4
		// engines with 1 failure gives "3 of 4 engines were successfully started."
		int successfulEnginesCount = engineHolder.getEngineCount()-failedEngines.size();
        countSpan = new Span(successfulEnginesCount+" of "+engineHolder.getEngineCount()+" engines were successfully started.");
        layout.addComponentAtIndex(index, countSpan);

        // Continue is enabled only if at least one engine is successfully initialized.
        engineAvailable = engineHolder.hasAnyEngineInitialized();
        continueButton.setEnabled(engineAvailable);
        
        // The failed map's values become the grid items, so an empty map leaves an empty grid.
        this.failedEngines = failedEngines.values();
        failedEnginesGrid.setItems(this.failedEngines);
        
    }
    
    @Override
    public boolean onExit(Runnable exitClosure) {
        return true;
    }

	@Override
	public String getDocAnchor() {
		return null;
	}

}
