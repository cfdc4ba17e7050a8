/*
 * Callbacks for a view: refresh with arguments, exit, application closing, documentation anchor.
 */
package com.norsator.symmetric.console.ui.common;

public interface Refreshable2 {
	public void onRefresh(Object ...args);	
	public boolean onExit(Runnable onExit);
	public void applicationClosing();
	public String getDocAnchor();
}
