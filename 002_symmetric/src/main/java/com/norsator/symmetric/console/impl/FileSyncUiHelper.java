/*
 * Reads the "file.sync.enable" parameter through the console controller's engine and builds a
 * warning bar for the case where that parameter is off. The bar's button asks for confirmation,
 * then saves the parameter as "true", clears the engine caches and re-runs the visibility check on
 * the same bar. Callers create the bar once with createWarningLayout and call
 * updateWarningVisibility whenever they want it to match the current parameter value.
 */
package com.norsator.symmetric.console.impl;

import com.norsator.symmetric.console.ui.common.ConfirmDialog;
import com.norsator.symmetric.console.ui.common.ConsoleController;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.orderedlayout.FlexComponent;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;

public class FileSyncUiHelper {

    /**
     * The controller is the only state kept; every engine and service lookup goes through it at
     * call time rather than being stored here.
     */
    private ConsoleController controller;

    public FileSyncUiHelper(ConsoleController controller) {
        this.controller = controller;
    }

    /**
     * Asks the parameter service on every call, so nothing is remembered between checks.
     */
    public boolean isFileSyncEnabled() {
        return controller.getSymmetricEngine().getParameterService().is("file.sync.enable");
    }

    /**
     * Builds the bar shown while file sync is disabled, with a button that turns it on for all nodes.
     */
    public HorizontalLayout createWarningLayout() {

        HorizontalLayout warningLayout = new HorizontalLayout();
        warningLayout.setSpacing(true);
        warningLayout.setDefaultVerticalComponentAlignment(FlexComponent.Alignment.CENTER);

        Span warningSpan = new Span();
        warningSpan.setSizeUndefined();
        warningSpan.setText("File Sync is currently disabled.");
        warningSpan.setClassName("v-label-marked");

        // The button label goes through controller.getMessage; the warning text above is set as a
        // literal.
        Button enableFileSyncButton = new Button(controller.getMessage("Turn on File Sync"));
        enableFileSyncButton.addClickListener(event -> {
            // Nothing is saved when the button is clicked; the save happens in the close listener
            // and only if the dialog was confirmed, so cancelling leaves both the parameter and
            // the bar unchanged.
            ConfirmDialog.show(
                    UI.getCurrent(),
                    "Enable file sync for all nodes?\n\n  (For only certain nodes, use the Configure->Parameters screen to enable them with the file.sync.enable parameter.)",
                    new ConfirmDialog.ConfirmCloseListener() {
                        private static final long serialVersionUID = 1L;

                        @Override
                        public void onClose(ConfirmDialog dialog) {
                            if (dialog.isConfirmed()) {
                                // The console user's id is passed along with the new value as the
                                // one making the change.
                                controller.getSymmetricEngine().getParameterService().saveParameter("file.sync.enable", "true", controller.getConsoleUser().getUserId());
                                // Caches are cleared before the recheck on the next line, which
                                // reads the parameter again through isFileSyncEnabled.
                                controller.getSymmetricEngine().clearCaches();
                                // The bar hides itself once the recheck finds file sync enabled.
                                updateWarningVisibility(warningLayout);
                            }
                        }
                    });
            });

        warningLayout.add(warningSpan, enableFileSyncButton);

        return warningLayout;
    }

    /**
     * Visibility is the inverse of isFileSyncEnabled: a disabled or false parameter shows the bar,
     * a true one hides it.
     */
    public void updateWarningVisibility(HorizontalLayout enabledWarningLayout) {
        if (!isFileSyncEnabled()) {
            enabledWarningLayout.setVisible(true);
        } else {
            enabledWarningLayout.setVisible(false);
        }
    }

}
