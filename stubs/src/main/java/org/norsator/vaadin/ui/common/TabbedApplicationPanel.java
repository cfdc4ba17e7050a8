// Stand-in for the host engine's tabbed screen: a main tab and tabs that can be closed, each showing its component.
package org.norsator.vaadin.ui.common;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.button.ButtonVariant;
import com.vaadin.flow.component.icon.Icon;
import com.vaadin.flow.component.icon.VaadinIcon;

public class TabbedApplicationPanel extends TabSheet {

    private static final long serialVersionUID = 1L;

    protected TabSheet.EnhancedTab mainTab;

    public TabbedApplicationPanel() {
        setSizeFull();
    }

    /** The first tab, which cannot be closed; replaces an earlier main tab. */
    public void setMainTab(String caption, Icon icon, Component component) {
        if (mainTab != null) {
            tabs.remove(mainTab);
            tabList.remove(mainTab);
        }
        mainTab = new TabSheet.EnhancedTab(caption, icon, component);
        tabList.add(0, mainTab);
        tabs.addTabAtIndex(0, mainTab);
        tabs.setSelectedTab(mainTab);
        showSelected();
    }

    public void addCloseableTab(String caption, Icon icon, Component component) {
        addCloseableTab(caption, icon, component, true);
    }

    /** Adds a tab with a close button, which calls remove(tab); selects it when asked to. */
    public void addCloseableTab(String caption, Icon icon, Component component, boolean select) {
        TabSheet.EnhancedTab tab = new TabSheet.EnhancedTab(caption, icon, component);
        Button close = new Button(VaadinIcon.CLOSE_SMALL.create(), event -> remove(tab));
        close.addThemeVariants(ButtonVariant.LUMO_TERTIARY_INLINE, ButtonVariant.LUMO_SMALL);
        close.getElement().setAttribute("aria-label", "Close " + caption);
        tab.add(close);
        addTab(tab);
        if (select) {
            tabs.setSelectedTab(tab);
        }
    }

    /** Closes a tab; when it was selected, the next tab (or the previous, if it was last) is selected. */
    public void remove(TabSheet.EnhancedTab tab) {
        int index = tabList.indexOf(tab);
        if (index < 0) {
            return;
        }
        if (tab.isSelected() && tabList.size() > 1) {
            tabs.setSelectedTab(tabList.get(index < tabList.size() - 1 ? index + 1 : index - 1));
        }
        tabs.remove(tab);
        tabList.remove(tab);
        if (tab == mainTab) {
            mainTab = null;
        }
        showSelected();
    }
}
