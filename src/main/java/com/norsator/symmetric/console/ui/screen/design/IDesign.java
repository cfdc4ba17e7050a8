package com.norsator.symmetric.console.ui.screen.design;

/**
 * A design screen that its diagram tells of selections, double clicks, moves and link changes.
 */
public interface IDesign {

    public void groupSelectedEvent(GroupSelectedEvent event);

    public void groupDoubleClickedEvent(GroupDoubleClickedEvent event);

    public void groupMovedEvent(GroupMovedEvent event);

    public void linkEvent(LinkEvent event);

    public void linkSelectedEvent(LinkSelectedEvent event);
}
