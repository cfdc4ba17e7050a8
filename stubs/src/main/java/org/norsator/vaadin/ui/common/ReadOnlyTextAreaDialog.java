// Stand-in for the host engine's dialog that shows a long text (a stack trace, a message, a file list) read-only.
package org.norsator.vaadin.ui.common;

import java.util.function.Consumer;

import com.vaadin.flow.component.textfield.TextArea;

public class ReadOnlyTextAreaDialog extends ResizableDialog {

    private static final long serialVersionUID = 1L;

    protected TextArea textArea;

    public ReadOnlyTextAreaDialog(String caption, CharSequence value, boolean wrapLines) {
        this(caption, value, wrapLines, null);
    }

    /** The listener hears true when the dialog opens and false when it closes. */
    public ReadOnlyTextAreaDialog(String caption, CharSequence value, boolean wrapLines,
            Consumer<Boolean> openedListener) {
        super(caption);
        textArea = new TextArea();
        textArea.setValue(value == null ? "" : value.toString());
        textArea.setReadOnly(true);
        textArea.setSizeFull();
        textArea.getStyle().set("font-family", "monospace");
        if (!wrapLines) {
            textArea.getElement().executeJs("this.inputElement.style.whiteSpace = 'pre'");
        }
        add(textArea, 1);
        buildButtonFooter(buildCloseButton());
        setWidth("800px");
        setHeight("500px");
        if (openedListener != null) {
            addOpenedChangeListener(event -> openedListener.accept(event.isOpened()));
        }
    }

    public static void show(String caption, String value, boolean wrapLines) {
        show(caption, value, wrapLines, null);
    }

    public static void show(String caption, String value, boolean wrapLines, Consumer<Boolean> openedListener) {
        new ReadOnlyTextAreaDialog(caption, value, wrapLines, openedListener).open();
    }
}
