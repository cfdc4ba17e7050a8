/*
 * Lays out a statistics screen: a header with a refresh button, then a top row holding usage and
 * summary panels, then a larger stats panel. Each dashboard panel is also recorded in the panels
 * list, and onRefresh asks every listed panel to refresh from the controller's engine.
 * buildLayouts empties both the list and the layout before adding, so calling it again replaces
 * the panels rather than duplicating them.
 */
package com.norsator.symmetric.console.impl;

import com.norsator.symmetric.console.ui.common.ButtonIcon;
import com.norsator.symmetric.console.ui.common.ConsoleController;
import com.norsator.symmetric.console.ui.common.Refreshable2;
import com.norsator.symmetric.console.ui.common.ScreenPanel;
import com.norsator.symmetric.console.ui.common.UiUtils;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StatisticsPanel extends VerticalLayout implements ScreenPanel, Refreshable2 {

	final Logger log = LoggerFactory.getLogger(getClass());
	private static final long serialVersionUID = 1L;

	protected ConsoleController controller;
	/**
	 * A copy-on-write list lets onRefresh iterate over a snapshot even if buildLayouts clears and
	 * refills the list at the same time.
	 */
	public List<DashboardPanel> panels = new CopyOnWriteArrayList<>();

	public StatisticsPanel(ConsoleController controller) {
		this.controller = controller;
		setHeight("100%");
		setWidth("99%");
		buildLayouts();
	}
	
	public void buildLayouts() {
		panels.clear();
		removeAll();
		
		Button refreshNow = UiUtils.createIconButton(ButtonIcon.REFRESH);
		refreshNow.getStyle().set("margin", "4px");
		// The button goes through onRefresh, the same path as an external refresh, so both update
		// the same panels.
		refreshNow.addClickListener(e -> { onRefresh(); });
		HorizontalLayout header = new HorizontalLayout();

		header.add(refreshNow);
		header.add(new Span("Stats based on the last 24 hours"));
		add(header);
		
		// top row = license & summary
		DashboardPanel licensePanel = new LicensePanel("Usage", controller);
		licensePanel.setHeight("255px");
		licensePanel.setWidthFull();
		// The order of adds sets the refresh order: usage, then summary, then stats.
		panels.add(licensePanel);

		DashboardPanel summaryPanel = new SummaryPanel("Summary", controller);
		summaryPanel.setHeight("255px");
		summaryPanel.setWidthFull();
		panels.add(summaryPanel);

		HorizontalLayout upperLayout = new HorizontalLayout();
		upperLayout.getStyle().set("max-width", "50%");
		upperLayout.setSpacing(false);
		upperLayout.setMargin(false);
		// Expanding both panels makes them split the row, each getting about a quarter of the
		// screen width.
		upperLayout.addAndExpand(licensePanel, summaryPanel);
		upperLayout.setWidth("50%");
		
		// bottom row = stats
		DashboardPanel statsPanel = new StatsPanel("Stats", controller);
		statsPanel.setHeight("400px");
		// The max-height keeps the panel from growing past 400px if its content is taller.
		statsPanel.getStyle().set("max-height", "400px");
		statsPanel.setWidthFull();
		panels.add(statsPanel);

		add(upperLayout, statsPanel);
	}

	@Override
	public String getTitleKey() {
		return "Support";
	}

	@Override
	public void onRefresh(Object... params) {
		for (DashboardPanel panel : panels) {
			panel.refresh(controller.getSymmetricEngine());
		}
	}

	@Override
	public boolean onExit(Runnable exitClosure) {
		return true;
	}
	
	@Override
	public void applicationClosing() {
	}

	@Override
	public String getDocAnchor() {
		return null;
	}

}
