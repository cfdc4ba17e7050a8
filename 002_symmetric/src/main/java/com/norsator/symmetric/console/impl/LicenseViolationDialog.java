/*
 * Screen that takes a list of license violation messages and builds a vertical layout holding a
 * "License Violation" header span followed by one warning-icon label per message, then runs the
 * inherited refresh. Exiting is never blocked, and it has no documentation anchor.
 */
package com.norsator.symmetric.console.impl;

import com.norsator.symmetric.console.ui.common.IUIController;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;

import java.util.List;

import org.norsator.vaadin.ui.common.Label;

public class LicenseViolationDialog extends AbstractScreen {

    private static final long serialVersionUID = 1L;

    public LicenseViolationDialog(IUIController aController, List<String> violations) {
        super(aController);
        VerticalLayout violationLayout = new VerticalLayout();
        violationLayout.setSpacing(true);
        Span violationCaption = new Span("License Violation");
        violationCaption.addClassName("violation_header");
        violationLayout.add(violationCaption);
        // Each message becomes one label, in list order; an empty list leaves only the header.
        for (String violation : violations) {
            Label itemLabel = new Label(VaadinIcon.WARNING, violation);
            itemLabel.addClassName("violation_item");
            violationLayout.add(itemLabel);
        }

        onRefresh();
    }

    @Override
    public void onRefresh(Object... params) {
        super.onRefresh(params);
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
