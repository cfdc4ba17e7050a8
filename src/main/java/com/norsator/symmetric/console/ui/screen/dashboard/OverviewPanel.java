/*
 * Fetches console events from the last RECENT_MS through the console event service, sorts them
 * newest first, keeps at most MAX_EVENTS, and shows them in a four-column grid with a summary line
 * in the header. refreshData replaces the event list and refreshUI pushes it to the grid and sets
 * the summary. The constructor calls them in that order after the columns are built.
 */
package com.norsator.symmetric.console.ui.screen.dashboard;

import com.norsator.symmetric.console.model.ConsoleEvent;
import com.norsator.symmetric.console.ui.common.IUIController;
import com.norsator.symmetric.console.ui.common.UiUtils;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.icon.Icon;
import com.vaadin.flow.component.icon.VaadinIcon;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.service.FilterCriterion;
import org.norsator.symmetric.service.FilterCriterion.FilterOption;

/**
 * "Recent" dashboard panel: what was done on the console in the last day, newest first (at most
 * ten events: who did what, on which node, how long ago).
 */
public class OverviewPanel extends AbstractDashboardPanel {

    private static final long serialVersionUID = 1L;

    /**
     * One day: 24 * 60 * 60 * 1000 = 86,400,000 ms.
     */
    static final long RECENT_MS = 24 * 60 * 60 * 1000L;

    static final int MAX_EVENTS = 10;

    private List<ConsoleEvent> events = new ArrayList<>();

    private Grid<ConsoleEvent> grid = new Grid<>();

    private Span summarySpan = new Span();

    public OverviewPanel(IUIController controller) {
        super("Recent", controller);
        content.add(buildHeader("Recent", summarySpan, new Icon(VaadinIcon.CLOCK)));
        grid.addColumn(ConsoleEvent::getEventCode).setHeader("Event").setFlexGrow(2);
        grid.addColumn(ConsoleEvent::getUserId).setHeader("User").setFlexGrow(1);
        grid.addColumn(ConsoleEvent::getEventNode).setHeader("Node").setFlexGrow(1);
        // A null create time shows blank. Otherwise the age is measured from render time.
        grid.addColumn(event -> event.getCreateTime() == null ? ""
                : UiUtils.formatDurationLargestUnitOnlyShort(new Date().getTime() - event.getCreateTime().getTime()) + " ago")
                .setHeader("When").setFlexGrow(1);
        grid.addClassName("grid-no-borders");
        grid.setSizeFull();
        content.addAndExpand(grid);
        refreshData(controller.getSymmetricEngine());
        refreshUI();
    }

    @Override
    public void clearData() {
        events = new ArrayList<>();
    }

    @Override
    public void refreshData(ISymmetricEngine engine) {
        // A null engine leaves the previous events in place.
        if (engine == null) {
            return;
        }
        // A single GREATER criterion on createTime, whose only value is the cutoff one day before
        // now.
        FilterCriterion since = new FilterCriterion();
        since.setPropertyId("createTime");
        since.setOption(FilterOption.GREATER);
        List<Object> values = new ArrayList<>();
        values.add(new Date(System.currentTimeMillis() - RECENT_MS));
        since.setValues(values);
        // The result is copied into a new list so it can be sorted here.
        List<ConsoleEvent> recent = new ArrayList<>(controller.getConsoleEventService().getEvents(Collections.singletonList(since)));
        // Newest first. Events with a null create time go to the end.
        recent.sort(Comparator.comparing(ConsoleEvent::getCreateTime, Comparator.nullsLast(Comparator.reverseOrder())));
        // The slice is copied so the kept list does not depend on the larger one. For example, 15
        // events keep the newest 10.
        events = recent.size() > MAX_EVENTS ? new ArrayList<>(recent.subList(0, MAX_EVENTS)) : recent;
    }

    @Override
    public void refreshUI() {
        grid.setItems(events);
        // The summary wording depends only on whether any event is left.
        summarySpan.setText(events.isEmpty() ? "No console activity in the last day"
                : "The latest console activity");
    }

}
