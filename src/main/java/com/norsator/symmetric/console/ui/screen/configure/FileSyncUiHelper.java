/*
 * Builds a warning bar with a text and a turn-on button, and later switches it between hidden,
 * "disabled" and "not licensed" states by checking the license flag and the file.sync.enable
 * parameter. getFileSyncWarningComponent must run before setEnabled, because setEnabled writes to
 * the span and button it creates. Each call to it replaces those fields, so setEnabled changes the
 * text and button of the most recently built bar, while visibility is set on whichever layout is
 * passed in. Confirming the button's dialog turns the parameter on for all nodes.
 */
package com.norsator.symmetric.console.ui.screen.configure;

import com.norsator.symmetric.console.ui.common.IUIController;
import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.confirmdialog.ConfirmDialog;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.orderedlayout.FlexComponent;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;

import java.io.Serializable;

public class FileSyncUiHelper {

    private IUIController controller;

    private Button enableFileSyncButton;

    private Span warningSpan;

    public FileSyncUiHelper(IUIController controller) {
        this.controller = controller;
    }

    /**
     * True only when the license allows file sync and the file.sync.enable parameter is set.
     */
    public boolean isFileSyncEnabled() {
        return controller.getLicenseService().isFileSync()
                && controller.getSymmetricEngine().getParameterService()
                        .is("file.sync.enable");
    }

    public HorizontalLayout getFileSyncWarningComponent() {
        HorizontalLayout warningLayout = new HorizontalLayout();
        warningLayout.setSpacing(true);
        warningLayout.setDefaultVerticalComponentAlignment(FlexComponent.Alignment.CENTER);

        warningSpan = new Span();
        warningSpan.setSizeUndefined();
        warningSpan.setClassName("v-label-marked");

        enableFileSyncButton = new Button(controller.getMessage("Turn on File Sync"));
        // Confirming saves file.sync.enable as true under the current user's id and clears the
        // engine caches so the next read sees the new value. It then refreshes the bar, which
        // hides if the license allows file sync.
        enableFileSyncButton.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) event -> {
            new ConfirmDialog(
                    controller.getMessage("Confirm"),
                    controller.getMessage("Enable file sync for all nodes?\n\n"
                            + "  (For only certain nodes, use the Configure->Parameters screen to enable them with the file.sync.enable parameter.)"),
                    controller.getMessage("Ok"),
                    (ComponentEventListener<ConfirmDialog.ConfirmEvent> & Serializable) e -> {
                        controller.getSymmetricEngine().getParameterService().saveParameter("file.sync.enable",
                                "true", controller.getConsoleUser().getUserId());
                        controller.getSymmetricEngine().clearCaches();
                        setEnabled(warningLayout);
                    },
                    controller.getMessage("Cancel"),
                    (ComponentEventListener<ConfirmDialog.CancelEvent> & Serializable) cancelEvent -> {
                    }).open();
        });

        warningLayout.add(warningSpan, enableFileSyncButton);
        return warningLayout;
    }

    /**
     * Licensed and enabled hides the bar. Licensed but disabled shows "currently disabled" with
     * the button. Unlicensed shows the license message without the button, since the parameter
     * alone cannot turn file sync on.
     */
    public void setEnabled(HorizontalLayout enabledWarningLayout) {
        if (controller.getLicenseService().isFileSync()) {
            if (isFileSyncEnabled()) {
                enabledWarningLayout.setVisible(false);
                enableFileSyncButton.setVisible(false);
            } else {
                warningSpan.setText("File Sync is currently disabled.");
                enabledWarningLayout.setVisible(true);
                enableFileSyncButton.setVisible(true);
            }
        } else {
            warningSpan.setText("This feature is not enabled in your license key.  Please contact sales@vendor.example for assistance.");
            enabledWarningLayout.setVisible(true);
            enableFileSyncButton.setVisible(false);
        }
    }

}
