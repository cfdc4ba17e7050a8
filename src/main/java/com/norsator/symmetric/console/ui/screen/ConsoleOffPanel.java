/*
 * Shows a scrollable notice that the web console is turned off on this node and names the
 * parameter that turns it back on. All content is built once in the constructor from messages
 * fetched through the controller. The view callbacks do no work: onExit always returns true and
 * getDocAnchor returns null.
 */
package com.norsator.symmetric.console.ui.screen;

import com.norsator.symmetric.console.ui.common.IUIController;
import com.norsator.symmetric.console.ui.common.IView;
import com.vaadin.flow.component.html.H3;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.orderedlayout.FlexComponent;
import com.vaadin.flow.component.orderedlayout.Scroller;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;

public class ConsoleOffPanel extends Scroller implements IView {

    private static final long serialVersionUID = 1L;

    protected IUIController controller;

    public ConsoleOffPanel(final IUIController controller) {
        super();
        addClassName("bubble");
        setWidth("75%");
        // The layout is the scroller's only content, so the two messages and the heading scroll
        // together inside the 75%-wide bubble.
        final VerticalLayout content = new VerticalLayout();        
        content.setMargin(false);
        setContent(content);
        
        content.add(new Span(controller.getMessage("Web Console Disabled")));    
        content.add(new Span(controller.getMessage("The web based console has been disabled on this node.  To enable, set the following parameter to true.")));    
        // The heading text comes from getMessage for the parameter key, and the "color" class sets
        // it apart from the two plain spans above it.
        final H3 consoleOffParam = new H3(controller.getMessage("console.web.enabled"));
        consoleOffParam.addClassName("color");
        consoleOffParam.setWidthFull();
        content.add(consoleOffParam);
        // Centering applies only to the heading; the two spans keep the layout's default
        // alignment.
        content.setHorizontalComponentAlignment(FlexComponent.Alignment.CENTER, consoleOffParam);

    }

    @Override
    public void init() {
    }

    @Override
    public void onRefresh(Object... params) {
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
