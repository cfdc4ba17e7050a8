package com.norsator.symmetric.console.ui.common;

import java.io.File;

import com.norsator.symmetric.console.ui.i18n.Messages;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.textfield.TextArea;

import org.norsator.symmetric.web.FailedEngineInfo;
import org.norsator.symmetric.web.SymmetricEngineHolder;
import org.norsator.vaadin.ui.common.CommonUiUtils;

/**
 * Tells why an engine failed to start: its name, its properties file and the error, which may be
 * copied to the clipboard. Restart Engine starts the engine of that properties file again. Opened
 * from the node menu of the top bar.
 */
public class EngineStartupFailureDialog extends org.norsator.vaadin.ui.common.ResizableDialog {

    private static final long serialVersionUID = 1L;

    public EngineStartupFailureDialog(SymmetricEngineHolder engineHolder, FailedEngineInfo info) {
        super(Messages.EngineStartupFailureDialog_Title);
        setWidth("700px");
        add(new Span(Messages.EngineStartupFailureDialog_EngineName + " " + info.getEngineName()));
        add(new Span(Messages.EngineStartupFailureDialog_PropertyFile + " " + info.getPropertyFileName()));
        TextArea error = new TextArea(Messages.EngineStartupFailureDialog_ErrorMessage);
        error.setValue(info.getErrorMessage() != null ? info.getErrorMessage() : "");
        error.setReadOnly(true);
        error.setWidthFull();
        error.setHeight("300px");
        add(error);

        Button restart = new Button(Messages.EngineStartupFailureDialog_Restart, event -> {
            if (engineHolder.startEngine(new File(info.getPropertyFileName())) == null) {
                FailedEngineInfo failed = engineHolder.getEnginesFailed().get(info.getEngineName());
                CommonUiUtils.notifyError(failed != null ? failed.getErrorMessage() : info.getErrorMessage());
            }
            close();
        });
        Button copy = new Button(Messages.EngineStartupFailureDialog_Copy,
                event -> UiUtils.copyToClipboard(error.getValue()));
        buildButtonFooter(restart, copy, buildCloseButton());
    }

}
