// Stand-in for the host engine's tab sheet: a Vaadin Tabs bar over a content area that shows the selected tab's
// component.
package org.norsator.vaadin.ui.common;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.html.Div;
import com.vaadin.flow.component.icon.Icon;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.tabs.Tab;
import com.vaadin.flow.component.tabs.Tabs;
import com.vaadin.flow.component.tabs.TabsVariant;
import com.vaadin.flow.shared.Registration;

public class TabSheet extends VerticalLayout {

    private static final long serialVersionUID = 1L;

    protected Tabs tabs;

    protected List<EnhancedTab> tabList = new ArrayList<>();

    protected Div content;

    public TabSheet() {
        setPadding(false);
        setSpacing(false);
        tabs = new Tabs();
        tabs.setWidthFull();
        content = new Div();
        content.setSizeFull();
        content.getStyle().set("overflow", "auto");
        add(tabs, content);
        setFlexGrow(1, content);
        tabs.addSelectedChangeListener(event -> showSelected());
    }

    /** A tab that knows its name and the component it shows. */
    public static class EnhancedTab extends Tab {

        private static final long serialVersionUID = 1L;

        private final String name;

        private final Component component;

        public EnhancedTab(String name, Icon icon, Component component) {
            this.name = name;
            this.component = component;
            if (icon != null) {
                add(icon);
            }
            add(new com.vaadin.flow.component.html.Span(name == null ? "" : name));
        }

        public String getName() {
            return name;
        }

        public Component getComponent() {
            return component;
        }
    }

    protected void showSelected() {
        content.removeAll();
        Tab selected = tabs.getSelectedTab();
        if (selected instanceof EnhancedTab && tabList.contains(selected)) {
            Component component = ((EnhancedTab) selected).getComponent();
            if (component != null) {
                content.add(component);
            }
        }
    }

    public EnhancedTab add(Component component, String caption) {
        return add(component, caption, null);
    }

    public EnhancedTab add(Component component, String caption, Icon icon) {
        return addTab(new EnhancedTab(caption, icon, component));
    }

    protected EnhancedTab addTab(EnhancedTab tab) {
        tabList.add(tab);
        tabs.add(tab);
        if (tabList.size() == 1) {
            tabs.setSelectedTab(tab);
        }
        showSelected();
        return tab;
    }

    public EnhancedTab getSelectedTab() {
        Tab selected = tabs.getSelectedTab();
        return selected instanceof EnhancedTab ? (EnhancedTab) selected : null;
    }

    public EnhancedTab getTab(String name) {
        for (EnhancedTab tab : tabList) {
            if (tab.getName() != null && tab.getName().equals(name)) {
                return tab;
            }
        }
        return null;
    }

    public EnhancedTab getTab(int index) {
        return index >= 0 && index < tabList.size() ? tabList.get(index) : null;
    }

    public EnhancedTab getTab(Component component) {
        for (EnhancedTab tab : tabList) {
            if (tab.getComponent() == component) {
                return tab;
            }
        }
        return null;
    }

    public int getTabCount() {
        return tabList.size();
    }

    public void setSelectedTab(int index) {
        EnhancedTab tab = getTab(index);
        if (tab != null) {
            tabs.setSelectedTab(tab);
        }
    }

    public void setSelectedTab(String name) {
        EnhancedTab tab = getTab(name);
        if (tab != null) {
            tabs.setSelectedTab(tab);
        }
    }

    public void setSelectedTab(Component component) {
        EnhancedTab tab = component instanceof EnhancedTab ? (EnhancedTab) component : getTab(component);
        if (tab != null) {
            tabs.setSelectedTab(tab);
        }
    }

    public Registration addSelectedTabChangeListener(ComponentEventListener<Tabs.SelectedChangeEvent> listener) {
        return tabs.addSelectedChangeListener(listener);
    }

    public void addThemeVariants(TabsVariant... variants) {
        tabs.addThemeVariants(variants);
    }

    /** The components of the tabs, in tab order. */
    public Iterator<Component> iterator() {
        List<Component> components = new ArrayList<>();
        for (EnhancedTab tab : tabList) {
            components.add(tab.getComponent());
        }
        return components.iterator();
    }
}
