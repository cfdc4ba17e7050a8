// Stand-in for the Ace code editor add-on for Flow (de.f0rce:ace, not served by a registry): a text area that keeps the text, mode, read-only state, cursor, selection and markers, and fires the add-on's events.
package de.f0rce.ace;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.Composite;
import com.vaadin.flow.component.Focusable;
import com.vaadin.flow.component.HasSize;
import com.vaadin.flow.component.HasStyle;
import com.vaadin.flow.component.textfield.TextArea;
import com.vaadin.flow.data.value.ValueChangeMode;
import com.vaadin.flow.dom.DomEvent;
import com.vaadin.flow.shared.Registration;

import de.f0rce.ace.enums.AceMarkerColor;
import de.f0rce.ace.enums.AceMode;
import de.f0rce.ace.events.AceForceSyncEvent;
import de.f0rce.ace.events.AceSelectionChanged;
import de.f0rce.ace.events.AceValueChanged;
import de.f0rce.ace.util.AceCursorPosition;
import de.f0rce.ace.util.AceSelection;

import elemental.json.JsonObject;

/**
 * A code editor over a plain text area. The browser sends each keystroke (so the server copy is always current) and
 * reports the caret and selection after keys, clicks and selections. An empty editor has a null value until text is
 * set or typed.
 */
public class AceEditor extends Composite<TextArea> implements HasSize, HasStyle, Focusable<AceEditor> {
    private static final long serialVersionUID = 1L;

    private static final String SELECTION_START = "element.inputElement.selectionStart";

    private static final String SELECTION_END = "element.inputElement.selectionEnd";

    private String value;

    private AceMode mode;

    private boolean highlightActiveLine;

    private boolean autoComplete;

    private List<String> staticWords = new ArrayList<>();

    private final List<String> markers = new ArrayList<>();

    private int selectionStart;

    private int selectionEnd;

    public AceEditor() {
        TextArea area = getContent();
        area.setValueChangeMode(ValueChangeMode.EAGER);
        area.setManualValidation(true);
        area.getStyle().set("font-family", "monospace");
        area.addValueChangeListener(event -> {
            if (event.isFromClient()) {
                changeValue(event.getValue(), true);
            }
        });
        for (String type : new String[] { "keyup", "mouseup", "select" }) {
            area.getElement().addEventListener(type, this::onClientSelection).addEventData(SELECTION_START)
                    .addEventData(SELECTION_END);
        }
    }

    @Override
    protected TextArea initContent() {
        return new TextArea();
    }

    private void onClientSelection(DomEvent event) {
        JsonObject data = event.getEventData();
        if (data.hasKey(SELECTION_START) && data.hasKey(SELECTION_END)) {
            setSelection((int) data.getNumber(SELECTION_START), (int) data.getNumber(SELECTION_END), true);
        }
    }

    private void setSelection(int start, int end, boolean fromClient) {
        int length = value == null ? 0 : value.length();
        start = Math.max(0, Math.min(start, length));
        end = Math.max(start, Math.min(end, length));
        if (start != selectionStart || end != selectionEnd) {
            selectionStart = start;
            selectionEnd = end;
            fireEvent(new AceSelectionChanged(this, fromClient, new AceSelection(start, end)));
        }
    }

    private void changeValue(String newValue, boolean fromClient) {
        if (Objects.equals(value, newValue)) {
            return;
        }
        value = newValue;
        if (!fromClient) {
            getContent().setValue(newValue == null ? "" : newValue);
        }
        fireEvent(new AceValueChanged(this, fromClient, newValue));
        // A caret past the end of the new text moves to its end.
        setSelection(selectionStart, selectionEnd, fromClient);
    }

    private void moveCaret(int index) {
        setSelection(index, index, false);
        getContent().getElement().executeJs("if (this.inputElement) { this.inputElement.setSelectionRange($0, $0); }",
                selectionStart);
    }

    public void setValue(String value) {
        changeValue(value, false);
    }

    public String getValue() {
        return value;
    }

    public void setMode(AceMode mode) {
        this.mode = mode;
        getContent().getElement().setAttribute("mode", mode == null ? "" : mode.name());
    }

    public AceMode getMode() {
        return mode;
    }

    public void setReadOnly(boolean readOnly) {
        getContent().setReadOnly(readOnly);
    }

    public boolean isReadOnly() {
        return getContent().isReadOnly();
    }

    public void setHighlightActiveLine(boolean highlightActiveLine) {
        this.highlightActiveLine = highlightActiveLine;
    }

    public boolean isHighlightActiveLine() {
        return highlightActiveLine;
    }

    public void setAutoComplete(boolean autoComplete) {
        this.autoComplete = autoComplete;
        showWords();
    }

    /**
     * Offers the given words for completion; they are listed under the text while auto completion is on.
     */
    public void addStaticWordCompleter(List<String> words) {
        staticWords = new ArrayList<>(words);
        showWords();
    }

    private void showWords() {
        getContent().setHelperText(autoComplete && !staticWords.isEmpty() ? String.join("  ", staticWords) : null);
    }

    /**
     * Replaces the selected text (or inserts at the caret when nothing is selected) and puts the caret after it.
     */
    public void replaceTextAtCurrentSelection(String text) {
        String current = value == null ? "" : value;
        int start = Math.min(selectionStart, current.length());
        int end = Math.min(Math.max(selectionEnd, start), current.length());
        changeValue(current.substring(0, start) + text + current.substring(end), false);
        moveCaret(start + text.length());
    }

    /**
     * Inserts the text at the caret and puts the caret after it.
     */
    public void addTextAtCurrentPosition(String text) {
        String current = value == null ? "" : value;
        int at = Math.min(selectionEnd, current.length());
        changeValue(current.substring(0, at) + text + current.substring(at), false);
        moveCaret(at + text.length());
    }

    /**
     * Moves the caret to the given offset into the text.
     */
    public void setCursorPosition(int index) {
        moveCaret(index);
    }

    /**
     * The caret as a zero-based row and column.
     */
    public AceCursorPosition getCursorPosition() {
        String text = value == null ? "" : value;
        int row = 0;
        int column = 0;
        for (int i = 0; i < selectionEnd && i < text.length(); i++) {
            if (text.charAt(i) == '\n') {
                row++;
                column = 0;
            } else {
                column++;
            }
        }
        return new AceCursorPosition(row, column);
    }

    /**
     * The server copy is kept current on every keystroke, so a sync completes at once.
     */
    public void sync() {
        fireEvent(new AceForceSyncEvent(this, false));
    }

    /**
     * Marks a span of the text (rows and columns zero-based); the field shows the marked places until the markers
     * are removed.
     */
    public void addMarkerAtSelection(int rowStart, int fromColumn, int rowEnd, int toColumn, AceMarkerColor color) {
        markers.add(color + " at line " + rowStart + ", column " + fromColumn + " to line " + rowEnd + ", column " + toColumn);
        showMarkers();
    }

    public void removeAllMarkers() {
        markers.clear();
        showMarkers();
    }

    private void showMarkers() {
        getContent().setInvalid(!markers.isEmpty());
        getContent().setErrorMessage(markers.isEmpty() ? null : String.join("; ", markers));
    }

    public Registration addValueChangeListener(ComponentEventListener<AceValueChanged> listener) {
        return addListener(AceValueChanged.class, listener);
    }

    public Registration addSelectionChangeListener(ComponentEventListener<AceSelectionChanged> listener) {
        return addListener(AceSelectionChanged.class, listener);
    }

    public Registration addSyncCompletedListener(ComponentEventListener<AceForceSyncEvent> listener) {
        return addListener(AceForceSyncEvent.class, listener);
    }
}
