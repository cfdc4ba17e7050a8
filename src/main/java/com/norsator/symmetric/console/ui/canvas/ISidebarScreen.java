package com.norsator.symmetric.console.ui.canvas;

import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.server.Command;

/**
 * One step shown in the configuration canvas's sidebar. The flags and tooltips tell the canvas how
 * to draw its Previous, Next and Finish buttons; next() gives the following step (null for none)
 * and last() says whether the step may be left backwards.
 */
public interface ISidebarScreen {

    public int getProgressStepperIndex();

    public boolean isNextEnabled();

    public boolean isPreviousEnabled();

    public boolean isPreviousVisible();

    public boolean isFinishVisible();

    public String getNextButtonTooltip();

    public String getPreviousButtonTooltip();

    public String getCloseIconTooltip();

    public String getDocAnchor();

    public ISidebarScreen next();

    public boolean last();

    public void addComponentsToFooter(HorizontalLayout footer);

    public void onCloseIconClick();

    /**
     * The sidebar is closing; the step runs the callback once it agrees (it may ask first).
     */
    public void onClose(boolean endpointDeleted, Command callback);

}
