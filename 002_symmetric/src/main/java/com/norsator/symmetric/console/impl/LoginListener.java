/*
 * Callback that receives a console user after login, with an enableLogout flag.
 */
package com.norsator.symmetric.console.impl;

import com.norsator.symmetric.console.model.ConsoleUser;

public interface LoginListener {
	public void onLogin(ConsoleUser user, boolean enableLogout);

}
