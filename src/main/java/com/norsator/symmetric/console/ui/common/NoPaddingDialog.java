/*
 * Builds a dialog with Lumo's no-padding theme, a header holding a title and a close icon, and a
 * full-size content layout. A thin top border separates that layout from the header. Subclasses
 * add their content to mainLayout.
 */
package com.norsator.symmetric.console.ui.common;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.dialog.Dialog;
import com.vaadin.flow.component.dialog.DialogVariant;
import com.vaadin.flow.component.html.H2;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.icon.Icon;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.shared.Tooltip;

import java.io.Serializable;

public class NoPaddingDialog extends Dialog {
    private static final long serialVersionUID = 1L;

    protected VerticalLayout mainLayout = new VerticalLayout();
    
    public NoPaddingDialog(String header, String contextPath) {
        this(header, contextPath, null, null);
    }

    public NoPaddingDialog(String header, String contextPath, VaadinIcon icon) {
        this(header, contextPath, icon, null);
    }

    /**
     * With an icon, the header is a custom row of the icon, a styled H2 heading and the close
     * icon. Without one, the dialog's own header title is used and the close icon sits beside it.
     * A null closeTooltip leaves the close icon without a tooltip.
     */
    public NoPaddingDialog(String header, String contextPath, VaadinIcon icon, String closeTooltip) {
        addThemeVariants(DialogVariant.LUMO_NO_PADDING);

        CircleIcon closeIcon = new CircleIcon(contextPath, VaadinIcon.CLOSE_SMALL);
        closeIcon.addClickListener((Runnable & Serializable)
                () -> close());
        if (closeTooltip != null) {
            Tooltip.forComponent(closeIcon).setText(closeTooltip);
        }

        if(icon != null) {
            H2 h2 = new H2(header);
            h2.getStyle()
                .set("font-size", "22px")
                .set("font-weight", "600")
                .set("margin", "0");
            HorizontalLayout headerLayout = new HorizontalLayout(new Icon(icon), h2);
            // The expanding empty span takes the leftover width, pushing the close icon to the
            // right end.
            headerLayout.addAndExpand(new Span());
            headerLayout.add(closeIcon);
            getHeader().add(headerLayout);
        } else {
            setHeaderTitle(header);
            getHeader().add(closeIcon);
        }

        mainLayout.getStyle().set("border-top", "1px solid var(--lumo-contrast-20pct)");
        mainLayout.setSizeFull();
        add(mainLayout);
    }
    
}
