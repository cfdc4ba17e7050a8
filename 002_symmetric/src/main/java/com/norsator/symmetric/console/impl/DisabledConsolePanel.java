/*
 * Placeholder screen, shown as a scrolling bubble, that tells the user the web console is off on
 * this node and names the parameter that turns it back on. Its refresh and closing hooks do
 * nothing.
 */
package com.norsator.symmetric.console.impl;

import com.norsator.symmetric.console.ui.common.ConsoleController;
import com.norsator.symmetric.console.ui.common.Refreshable2;
import com.vaadin.flow.component.html.H3;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.orderedlayout.FlexComponent;
import com.vaadin.flow.component.orderedlayout.Scroller;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;

public class DisabledConsolePanel extends Scroller implements Refreshable2 {

	private static final long serialVersionUID = 1L;

	protected ConsoleController controller;

	public DisabledConsolePanel(ConsoleController controller) {
		addClassName("bubble");
		setWidth("75%");

		VerticalLayout content = new VerticalLayout();
		content.setMargin(false);
		setContent(content);

		content.add(new Span(controller.getMessage("Web Console Disabled")));

		content.add(new Span(
				controller.getMessage("The web based console has been disabled on this node.  To enable, set the following parameter to true.")));

		// The parameter name goes through getMessage like the other texts and is then centred
		// across the full width.
		H3 consoleOffParam = new H3(
				controller.getMessage("console.web.enabled"));
		consoleOffParam.addClassName("color");
		consoleOffParam.setWidthFull();
		content.add(consoleOffParam);
		content.setHorizontalComponentAlignment(FlexComponent.Alignment.CENTER,
				consoleOffParam);
	}

	@Override
	public void onRefresh(Object... o) {
	}

	@Override
	public boolean onExit(Runnable exitClosure) {
		// Returning true lets navigation leave this screen without invoking the exit closure.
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
