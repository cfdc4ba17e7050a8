/*
 * Single-method callback for an action, given a Refreshable2 detail panel.
 */
package com.norsator.symmetric.console.impl;

import com.norsator.symmetric.console.ui.common.Refreshable2;

public interface ActionHandler {
    void handleAction(Refreshable2 detailPanel);
}
