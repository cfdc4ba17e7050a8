/*
 * Modal dialog that routes every added component into an inner full-size vertical layout, so
 * children can be expanded within it. It cannot be closed by Escape or by an outside click, and it
 * cannot be resized. The header shows either a translated title or a supplied layout.
 */
package com.norsator.symmetric.console.ui.common;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.dialog.Dialog;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;

public class UIWindow extends Dialog {

    private static final long serialVersionUID = 1L;

    public IUIController controller;
    protected VerticalLayout content;

    public UIWindow(IUIController controller) {
        this.controller = controller;

        content = new VerticalLayout();
        content.setSizeFull();
        content.setPadding(false);
        // super.add is needed because add is overridden to put components into content; calling
        // add here would add content to itself.
        super.add(content);

        this.setModal(true);
        this.setCloseOnEsc(false);
        this.setCloseOnOutsideClick(false); 
        this.setResizable(false);
    }
    
    public UIWindow(IUIController controller, String titleKey, Object... values) {
        this(controller);
        if (titleKey != null) {
            this.setHeaderTitle(controller.getMessage(titleKey, values));
        }
   }

    public UIWindow(IUIController controller, HorizontalLayout titleLayout) {
        this(controller);
        if (titleLayout != null) {
            this.getHeader().add(titleLayout);
        }
   }

    /**
     * Every add goes into content, so expand and addAndExpand act on the same container.
     */
    @Override
    public void add(Component... components) {
        content.add(components);
    }
    
    public void expand(Component... components) {
        content.expand(components);
    }

    public void addAndExpand(Component... components) {
        content.add(components);
        content.expand(components);
    }

    protected String message(String messageKey) {
        return controller.getMessage(messageKey);
    }
}
