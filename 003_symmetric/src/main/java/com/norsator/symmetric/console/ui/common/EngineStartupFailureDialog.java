package com.norsator.symmetric.console.ui.common;

import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.textfield.TextArea;

import org.norsator.symmetric.web.FailedEngineInfo;
import org.norsator.symmetric.web.SymmetricEngineHolder;

/**
 * Tells why an engine failed to start: its name, its properties file and the error, which may be
 * copied from a read-only text area. Opened from the node menu of the top bar.
 */
public class EngineStartupFailureDialog extends org.norsator.vaadin.ui.common.ResizableDialog {

    private static final long serialVersionUID = 1L;

    public EngineStartupFailureDialog(SymmetricEngineHolder engineHolder, FailedEngineInfo info) {
        super("Engine Startup Failure");
        setWidth("700px");
        VerticalLayout layout = new VerticalLayout();
        layout.setPadding(false);
        layout.add(new Span("Engine: " + String.valueOf(info.getEngineName())));
        layout.add(new Span("Properties file: " + String.valueOf(info.getPropertyFileName())));
        if (engineHolder != null && engineHolder.getEnginesFailed() != null) {
            layout.add(new Span("Engines that failed to start: " + engineHolder.getEnginesFailed().size()));
        }
        TextArea error = new TextArea("Error");
        error.setValue(info.getErrorMessage() != null ? info.getErrorMessage() : "");
        error.setReadOnly(true);
        error.setWidthFull();
        error.setHeight("300px");
        layout.add(error);
        layout.add(new Span("Make the needed changes and restart SymmetricDS."));
        add(layout);
        getFooter().add(new Button("Close", event -> close()));
    }

}
