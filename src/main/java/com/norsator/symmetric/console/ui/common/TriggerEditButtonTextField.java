/*
 * Extends the edit button field with two groups of trigger marks, Before and After, each made of
 * insert, update and delete flags drawn as letters beside the button. The mark methods only set
 * flags; the indicators change on screen when update() rebuilds the layout.
 */
package com.norsator.symmetric.console.ui.common;

import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;

public class TriggerEditButtonTextField extends EditButtonTextField {

    private static final long serialVersionUID = 1L;
    
    /**
     * The B flags feed the Before group of buildChangeIndicator, and the A flags feed the After
     * group.
     */
    private boolean isBInsert = false;
    private boolean isBUpdate = false;
    private boolean isBDelete = false;
    
    private boolean isAInsert = false;
    private boolean isAUpdate = false;
    private boolean isADelete = false;
    
    public TriggerEditButtonTextField(String name) {
        super(name);
    }

    public void markBInsert(boolean mark) {
        this.isBInsert = mark;
    }

    public void markBUpdate(boolean mark) {
        this.isBUpdate = mark;
    }

    public void markBDelete(boolean mark) {
        this.isBDelete = mark;
    }

    public void markAInsert(boolean mark) {
        this.isAInsert = mark;
    }

    public void markAUpdate(boolean mark) {
        this.isAUpdate = mark;
    }

    public void markADelete(boolean mark) {
        this.isADelete = mark;
    }

    @Override
    protected void init(String name) {
        this.button.setClassName("edit-button-text-field");

        layout = new HorizontalLayout();
        layout.add(button);
        buildChangeIndicator(layout);

        add(layout);
    }

    @Override
    public void update() {
        // Relies on the layout built by init being the first child; all of its children are
        // replaced by the button plus freshly built indicators, so repeated calls do not stack old
        // indicators.
        HorizontalLayout layout = (HorizontalLayout)this.getChildren().iterator().next();
        layout.removeAll();
        layout.add(this.button);
        buildChangeIndicator(layout);
    }

    private void buildChangeIndicator(HorizontalLayout layout) {
        HorizontalLayout indicators = new HorizontalLayout();
        Span before = new Span("Before:");
        Span after = new Span("After:");

        // Each group shows the letters I, U and D, taken one character at a time from the same
        // string.
        Span bI = new Span("IUD".substring(0, 1));
        Span bU = new Span("IUD".substring(1, 2));
        Span bD = new Span("IUD".substring(2));

        Span aI = new Span("IUD".substring(0, 1));
        Span aU = new Span("IUD".substring(1, 2));
        Span aD = new Span("IUD".substring(2));

        // A group label is added only when at least one of its three flags is set; for example,
        // insert-before plus delete-after produces "Before: I After: D".
        if (this.isBInsert || this.isBUpdate || this.isBDelete) {
            indicators.add(before);
        }

        if (this.isBInsert) {
            indicators.add(bI);
        }
        if (this.isBUpdate) {
            indicators.add(bU);
        }
        if (this.isBDelete) {
            indicators.add(bD);
        }

        if (this.isAInsert || this.isAUpdate || this.isADelete) {
            indicators.add(after);
        }

        if (this.isAInsert) {
            indicators.add(aI);
        }
        if (this.isAUpdate) {
            indicators.add(aU);
        }
        if (this.isADelete) {
            indicators.add(aD);
        }
        layout.add(indicators);
    }

}
