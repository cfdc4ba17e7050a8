/*
 * Variant of the license key screen built with a list of violation messages. It reuses the
 * parent's layout and refresh, and on its first init also builds a captioned layout with one
 * warning-icon item per violation string.
 */
package com.norsator.symmetric.console.ui.screen.configure;

import com.norsator.symmetric.console.ui.common.IUIController;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;

import java.util.List;

import org.norsator.vaadin.ui.common.Label;

public class LicenseViolationPanel extends LicenseKeyEditPanel {
    private static final long serialVersionUID = 1L;
    private List<String> violations;
    /**
     * Cleared after the first init so the violation items are built once, just as the parent
     * builds its components once.
     */
    private boolean firstInit = true;

    public LicenseViolationPanel(IUIController controller, List<String> violations) {
        super(controller);
        this.violations = violations;
    }

    @Override
    public void init() {
        // The parent init runs first and skips its own building when called again.
        super.init();
        if (firstInit) {
            VerticalLayout violationLayout = new VerticalLayout();
            violationLayout.setSpacing(true);

            Span violationCaption = new Span("License Violation");
            violationCaption.addClassName("violation_header");
            violationLayout.add(violationCaption);

            for (String violation : violations) {
                Label itemLabel = new Label(VaadinIcon.WARNING, violation);
                itemLabel.addClassName("violation_item");
                violationLayout.add(itemLabel);
            }

            firstInit = false;
        }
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
        // Returns null in place of the parent's user guide anchor.
        return null;
    }
}
