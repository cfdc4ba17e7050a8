/*
 * Declares a screen that saves its trigger router choice against a view.
 */
package com.norsator.symmetric.console.ui.screen.configure;

import com.norsator.symmetric.console.ui.common.IView;

public interface IChooseTriggerRouterScreen {

    public void save(IView view);
}
