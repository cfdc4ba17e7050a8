/*
 * Callback that receives a console user once login has succeeded.
 */
package com.norsator.symmetric.console.ui.screen;

import com.norsator.symmetric.console.model.ConsoleUser;

public interface LoginListener {
    public void login(ConsoleUser user, boolean enableLogout);
}
