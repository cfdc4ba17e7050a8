// Stand-in for the host engine's base dialog: a Vaadin Dialog with a caption, a content column
// ("innerContent"), a button footer and an Escape shortcut that can be switched off.
package org.norsator.vaadin.ui.common;

import java.util.List;

import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.dialog.Dialog;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.orderedlayout.FlexComponent;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ResizableDialog extends Dialog {

    private static final long serialVersionUID = 1L;

    protected final Logger log = LoggerFactory.getLogger(getClass());

    protected VerticalLayout innerContent;

    public ResizableDialog(String caption) {
        this(caption, true, true);
    }

    public ResizableDialog(String caption, boolean resizable, boolean draggable) {
        if (caption != null) {
            setHeaderTitle(caption);
        }
        setResizable(resizable);
        setDraggable(draggable);
        setModal(true);
        setCloseOnOutsideClick(false);
        setCloseOnEsc(true);
        innerContent = new VerticalLayout();
        innerContent.setSizeFull();
        innerContent.setPadding(false);
        super.add(innerContent);
        // Escape and the header's close go through onClose(), which may keep the dialog open.
        addDialogCloseActionListener(event -> {
            if (onClose()) {
                close();
            }
        });
    }

    /** Adds to the content column. */
    @Override
    public void add(Component... components) {
        innerContent.add(components);
    }

    /** Adds to the content column with the given flex-grow. */
    public void add(Component component, int expandRatio) {
        innerContent.add(component);
        innerContent.setFlexGrow(expandRatio, component);
    }

    public void addComponents(Component... components) {
        innerContent.add(components);
    }

    /** Puts the buttons at the right of the footer and returns the row that holds them. */
    protected HorizontalLayout buildButtonFooter(Component... buttons) {
        return buildButtonFooter(null, buttons);
    }

    /** The left components at the footer's left, the buttons at its right. */
    protected HorizontalLayout buildButtonFooter(List<Component> leftComponents, Component... buttons) {
        HorizontalLayout footer = new HorizontalLayout();
        footer.setWidthFull();
        footer.setAlignItems(FlexComponent.Alignment.CENTER);
        if (leftComponents != null) {
            footer.add(leftComponents.toArray(new Component[0]));
        }
        Span spacer = new Span();
        footer.add(spacer);
        footer.setFlexGrow(1, spacer);
        for (Component button : buttons) {
            if (button != null) {
                footer.add(button);
            }
        }
        getFooter().add(footer);
        return footer;
    }

    protected Button buildCloseButton() {
        return new Button("Close", new CloseButtonListener(this));
    }

    /** Whether the dialog may close now; subclasses veto or clean up here. */
    protected boolean onClose() {
        return true;
    }

    public void enableEscapeShortcut(boolean enabled) {
        setCloseOnEsc(enabled);
    }

    public void show() {
        open();
    }

    /** Opens at the given fraction (0..1) of the browser window. */
    public void showAtSize(double fraction) {
        String size = Math.round(fraction * 100) + "%";
        setWidth(size);
        setHeight(size);
        open();
    }

    /** A click listener that closes the dialog when its onClose() allows it. */
    public static class CloseButtonListener implements ComponentEventListener<ClickEvent<Button>> {

        private static final long serialVersionUID = 1L;

        private final ResizableDialog dialog;

        public CloseButtonListener(ResizableDialog dialog) {
            this.dialog = dialog;
        }

        @Override
        public void onComponentEvent(ClickEvent<Button> event) {
            if (dialog.onClose()) {
                dialog.close();
            }
        }
    }
}
