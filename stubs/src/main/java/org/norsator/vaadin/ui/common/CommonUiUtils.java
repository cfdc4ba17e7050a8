// Stand-in for the host engine's Vaadin helpers: notifications, primary buttons, grid editors, filters, durations.
package org.norsator.vaadin.ui.common;

import java.util.function.Consumer;

import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.Key;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.button.ButtonVariant;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.grid.editor.Editor;
import com.vaadin.flow.component.html.Div;
import com.vaadin.flow.component.notification.Notification;
import com.vaadin.flow.component.notification.NotificationVariant;

import de.f0rce.ace.AceEditor;

public class CommonUiUtils {

    static final int NOTIFICATION_MS = 5000;

    public static Notification notify(String message) {
        return notify(null, message);
    }

    public static Notification notify(String message, Consumer<Boolean> openedListener) {
        return notify(null, message, openedListener);
    }

    public static Notification notify(String caption, String message) {
        return notify(caption, message, null);
    }

    /**
     * Shows a notification with an optional bold caption. The listener hears true when it opens and false when it
     * closes (callers use it to switch their own shortcuts off meanwhile).
     */
    public static Notification notify(String caption, String message, Consumer<Boolean> openedListener) {
        Notification notification = build(caption, message);
        if (openedListener != null) {
            notification.addOpenedChangeListener(event -> openedListener.accept(event.isOpened()));
        }
        notification.open();
        return notification;
    }

    public static Notification notifyError() {
        return notifyError("An unexpected error occurred. See the log for details.");
    }

    public static Notification notifyError(String message) {
        return notifyError(message, null);
    }

    /** An error notification; the listener hears true when it opens and false when it closes. */
    public static Notification notifyError(String message, Consumer<Boolean> openedListener) {
        Notification notification = build("Error", message);
        if (openedListener != null) {
            notification.addOpenedChangeListener(event -> openedListener.accept(event.isOpened()));
        }
        notification.addThemeVariants(NotificationVariant.LUMO_ERROR);
        notification.setDuration(NOTIFICATION_MS * 2);
        notification.open();
        return notification;
    }

    private static Notification build(String caption, String message) {
        Notification notification = new Notification();
        notification.setDuration(NOTIFICATION_MS);
        notification.setPosition(Notification.Position.BOTTOM_END);
        Div content = new Div();
        if (caption != null && !caption.isEmpty()) {
            Div title = new Div();
            title.setText(caption);
            title.getStyle().set("font-weight", "bold");
            content.add(title);
        }
        Div text = new Div();
        text.setText(message == null ? "" : message);
        text.getStyle().set("white-space", "pre-wrap");
        content.add(text);
        content.addClickListener(event -> notification.close());
        notification.add(content);
        return notification;
    }

    public static Button createPrimaryButton(String text) {
        Button button = new Button(text);
        button.addThemeVariants(ButtonVariant.LUMO_PRIMARY);
        return button;
    }

    public static Button createPrimaryButton(String text, ComponentEventListener<ClickEvent<Button>> listener) {
        Button button = createPrimaryButton(text);
        button.addClickListener(listener);
        return button;
    }

    public static AceEditor createAceEditor() {
        return new AceEditor();
    }

    /**
     * Makes the grid's editor buffered: a double click edits the row, Enter saves (which fires the save listeners)
     * and Escape cancels.
     */
    public static <T> void configureEditor(Grid<T> grid) {
        Editor<T> editor = grid.getEditor();
        editor.setBuffered(true);
        grid.addItemDoubleClickListener(event -> {
            if (event.getItem() != null) {
                if (editor.isOpen()) {
                    editor.cancel();
                }
                editor.editItem(event.getItem());
            }
        });
        grid.getElement().addEventListener("keydown", event -> {
            if (editor.isOpen()) {
                editor.save();
            }
        }).setFilter("event.key === '" + Key.ENTER.getKeys().get(0) + "'");
        grid.getElement().addEventListener("keydown", event -> {
            if (editor.isOpen()) {
                editor.cancel();
            }
        }).setFilter("event.key === '" + Key.ESCAPE.getKeys().get(0) + "'");
    }

    /** True when a filter is typed and the value does not contain it, ignoring case. */
    public static boolean isFilteredOut(CharSequence value, String filter) {
        if (filter == null || filter.isEmpty()) {
            return false;
        }
        return value == null || !value.toString().toLowerCase().contains(filter.toLowerCase());
    }

    /** "850 ms", "12.3 s", "4 m 5 s" or "2 h 3 m". */
    public static String formatDuration(Long millis) {
        if (millis == null) {
            return "";
        }
        long ms = millis;
        if (ms < 1000) {
            return ms + " ms";
        } else if (ms < 60000) {
            return String.format("%.1f s", ms / 1000.0);
        } else if (ms < 3600000) {
            return (ms / 60000) + " m " + (ms % 60000) / 1000 + " s";
        }
        return (ms / 3600000) + " h " + (ms % 3600000) / 60000 + " m";
    }
}
