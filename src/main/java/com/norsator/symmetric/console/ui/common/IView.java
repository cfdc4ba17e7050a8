/*
 * View lifecycle: init, refresh with arguments, exit check taking a yes action, application
 * closing, and documentation anchor.
 */
package com.norsator.symmetric.console.ui.common;

public interface IView {

    public void init();

    public void onRefresh(Object... args);

    public boolean onExit(Runnable yesAction);

    public void applicationClosing();

    public String getDocAnchor();
}
