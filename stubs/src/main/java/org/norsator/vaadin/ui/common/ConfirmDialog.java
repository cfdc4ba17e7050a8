// Stand-in for the host engine's OK/Cancel question dialog.
package org.norsator.vaadin.ui.common;

import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.html.Span;

public class ConfirmDialog extends ResizableDialog {

    private static final long serialVersionUID = 1L;

    /** Hears OK; the dialog closes when it returns true. */
    public interface IConfirmListener {
        boolean onOk();
    }

    public ConfirmDialog(String caption, String text, IConfirmListener listener) {
        super(caption);
        add(new Span(text == null ? "" : text));
        Button cancel = new Button("Cancel", event -> close());
        Button ok = CommonUiUtils.createPrimaryButton("OK", event -> {
            if (listener == null || listener.onOk()) {
                close();
            }
        });
        buildButtonFooter(cancel, ok);
        setWidth("400px");
    }

    public static void show(String caption, String text, IConfirmListener listener) {
        new ConfirmDialog(caption, text, listener).open();
    }
}
