/*
 * Relays form saves and deletes to a view by calling its onRefresh, while clearing a form does
 * nothing.
 */
package com.norsator.symmetric.console.ui.form;

import com.norsator.symmetric.console.ui.common.IView;

public class RefreshableFormListener {

    IView refreshable;
    
    public RefreshableFormListener(IView refreshable) {
        this.refreshable = refreshable;
    }

    public void formSaved() {
        refreshable.onRefresh();
    }

    public void formDeleted() {
        refreshable.onRefresh();
    }
    
    public void formCleared() {}

}
