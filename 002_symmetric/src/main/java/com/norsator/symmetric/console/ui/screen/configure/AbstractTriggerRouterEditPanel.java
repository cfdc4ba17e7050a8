/*
 * Adds no behavior to AbstractEditPanel: subclasses keep its generic item type, and the
 * constructor only hands the description key and controller to the parent.
 */
package com.norsator.symmetric.console.ui.screen.configure;

import com.norsator.symmetric.console.ui.common.AbstractEditPanel;
import com.norsator.symmetric.console.ui.common.IUIController;

public abstract class AbstractTriggerRouterEditPanel<T> extends AbstractEditPanel<T> {

    private static final long serialVersionUID = 1L;

    public AbstractTriggerRouterEditPanel(String descriptionKey, IUIController controller) {
        super(descriptionKey, controller);
    }
}
