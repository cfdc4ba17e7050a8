/*
 * Passes each form save or delete on to the wrapped Refreshable2 so that it reloads; clearing a
 * form does nothing.
 */
package com.norsator.symmetric.console.impl;

import com.norsator.symmetric.console.ui.common.Refreshable2;

public class FormListener2 {
	Refreshable2 refreshable;
	public FormListener2(Refreshable2 refreshable) {
		this.refreshable = refreshable;
	}
	public void formSaved() {
		refreshable.onRefresh();
	}
	public void formDeleted() {
		refreshable.onRefresh();
	}
    public void formCleared() {
    }
}
