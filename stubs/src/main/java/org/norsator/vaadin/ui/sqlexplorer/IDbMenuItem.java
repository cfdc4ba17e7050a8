// Stand-in for the host engine's SQL explorer: an extra item of its menu (caption, icon, click listener).
package org.norsator.vaadin.ui.sqlexplorer;

import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.contextmenu.MenuItem;
import com.vaadin.flow.component.icon.Icon;

public interface IDbMenuItem {

    String getCaption();

    Icon getIcon();

    /** The click listener, or null when the item is not allowed now. */
    ComponentEventListener<ClickEvent<MenuItem>> getListener();
}
