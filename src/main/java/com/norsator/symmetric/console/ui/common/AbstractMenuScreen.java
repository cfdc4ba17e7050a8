/*
 * Builds a two-pane screen: a fixed-width scrolling side menu on the left and a content area that
 * fills the rest. Subclasses fill the menu in initMenu through addSectionTitle and addMenuItem;
 * each item's translated label is the key for both its component and its button. A button click,
 * an Alt+Up or Alt+Down shortcut, and onRefresh with a view name all end in addToView. addToView
 * rebuilds the content area and has the controller init and refresh the view. Before a click
 * switches away from an IView, that view's onExit is asked first, and the switch is handed to it
 * as a closure.
 */
package com.norsator.symmetric.console.ui.common;

import com.norsator.symmetric.console.common.IBackgroundRefreshable;
import com.norsator.symmetric.console.ui.form.IFormListener;
import com.norsator.symmetric.console.ui.screen.configure.LicenseKeyEditPanel;
import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.ComponentUtil;
import com.vaadin.flow.component.Key;
import com.vaadin.flow.component.KeyModifier;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.button.ButtonVariant;
import com.vaadin.flow.component.html.Anchor;
import com.vaadin.flow.component.html.Div;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.icon.Icon;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.orderedlayout.FlexComponent;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.orderedlayout.Scroller;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.server.Command;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.norsator.symmetric.Version;
import org.norsator.util.LinkedCaseInsensitiveMap;
import org.norsator.vaadin.ui.common.Label;
import org.springframework.util.CollectionUtils;

public abstract class AbstractMenuScreen extends HorizontalLayout implements ComponentEventListener<ClickEvent<Button>>,
        IView {

    private static final long serialVersionUID = 1L;

    /**
     * The scroller and menuParent use this width, and the inner menu is 2px narrower.
     */
    static final int MENU_WIDTH = 200;

    protected IUIController controller;

    protected VerticalLayout menuParent;

    protected VerticalLayout menu;

    /**
     * Set by the first addMenuItem call. That item's button starts out "selected", and its
     * component becomes firstSelection, which onRefresh shows when nothing is selected yet.
     */
    protected boolean isFirstItemAddedToMenu = false;

    protected Component currentSelection;

    protected Component firstSelection;

    protected VerticalLayout secondComponent;

    /**
     * Keyed by the translated label, not the message key. Lookups in onRefresh ignore case, and
     * both shortcuts treat the key order as the menu order.
     */
    protected Map<String, Component> components = new LinkedCaseInsensitiveMap<Component>();

    protected Map<String, Button> buttons = new LinkedCaseInsensitiveMap<Button>();

    protected String title;

    protected String docAnchor;

    public AbstractMenuScreen(IUIController controller, String title) {
        this.controller = controller;
        this.title = title;

        setSizeFull();
        setSpacing(false);

        getStyle().set("border-top", "1px solid var(--lumo-contrast-20pct)");

        Scroller menuScroller = new Scroller();
        menuScroller.setWidth(MENU_WIDTH + "px");
        menuScroller.setScrollDirection(Scroller.ScrollDirection.VERTICAL);
        menuScroller.getStyle().set("min-width", MENU_WIDTH + "px").set("border-right", "1px solid var(--lumo-contrast-20pct)");

        menuParent = new VerticalLayout();
        menuParent.setPadding(false);
        menuParent.setSpacing(false);
        menuParent.setWidth(MENU_WIDTH + "px");
        menu = new VerticalLayout();
        menu.setPadding(false);
        menu.setSpacing(false);
        menu.setWidth((MENU_WIDTH - 2) + "px");
        menu.setClassName("side-menu");
        menuParent.add(menu);
        menuScroller.setContent(menuParent);

        secondComponent = new VerticalLayout();
        secondComponent.setSizeFull();
        secondComponent.setSpacing(false);
        secondComponent.setPadding(false);

        add(menuScroller, secondComponent);
        expand(secondComponent);

        // Called from the constructor, after menu exists, so an overriding initMenu runs before
        // the subclass's own field initializers and constructor body.
        initMenu();

        // UI.getCurrent() must be available while this is constructed. Alt+Down finds the current
        // component's name and refreshes the entry after it. With keys A, B, C and C current, the
        // loop ends with selectNext still true, and the check below wraps to A. If nothing matches
        // currentSelection, nothing happens.
        UI.getCurrent().addShortcutListener((Command & Serializable) () -> {
            
            Set<String> names = components.keySet();
            boolean selectNext = false;
            for (String name : names) {
                Component c = components.get(name);
                if (selectNext) {
                    onRefresh(name);
                    selectNext = false;
                    break;
                }
                if (c.equals(currentSelection)) {
                    selectNext = true;
                }
            }
            if (selectNext && names.size() > 0) {
                onRefresh(names.iterator().next());
            }
        }, Key.ARROW_DOWN, KeyModifier.ALT);
        
        // Alt+Up runs the same walk over a reversed copy of the names. The wrap therefore goes
        // from the first menu entry to the last, because iterator().next() on the reversed list is
        // the last key.
        UI.getCurrent().addShortcutListener((Command & Serializable) () -> {
            
            List<String> names = new ArrayList<>(components.keySet());
            Collections.reverse(names);
            boolean selectNext = false;
            for (String name : names) {
                Component c = components.get(name);
                if (selectNext) {
                    onRefresh(name);
                    selectNext = false;
                    break;
                }
                if (c.equals(currentSelection)) {
                    selectNext = true;
                }
            }
            if (selectNext && names.size() > 0) {
                onRefresh(names.iterator().next());
            }
        }, Key.ARROW_UP, KeyModifier.ALT);
    }

    public void init() {
    }

    protected abstract void initMenu();

    @Override
    public void onComponentEvent(final ClickEvent<Button> event) {
        boolean okToSwitch = true;
        // The component was attached to the button under "comp" by addMenuItem.
        final Component comp = (Component) ComponentUtil.getData(event.getSource(), "comp");
        Runnable switchClosure = new Runnable() {
            public void run() {
                selectButton(event.getSource());
                addToView(comp, null);
                controller.refreshAlerts();
            }
        };
        if (currentSelection instanceof IView) {
            IView view = (IView) currentSelection;
            // onExit receives switchClosure, so a view that returns false can still run the switch
            // itself later. The background refresher is unregistered only when the exit is allowed
            // here.
            okToSwitch = view.onExit(switchClosure);
            if (okToSwitch && view instanceof IBackgroundRefreshable) {
                controller.getBackgroundRefresherService().unregister((IBackgroundRefreshable) view);
            }
        }
        
        if (okToSwitch) {
            switchClosure.run();
        }
    }

    public void addToView(Component comp, Object[] params) {

        // Nothing is rebuilt unless checkLicenseViolations(0, 0, null) returns false and
        // checkIfGlassIsStillBroken returns true.
        if (!controller.checkLicenseViolations(0, 0, null) && controller.checkIfGlassIsStillBroken()) {

            // Computed before currentSelection is overwritten. initAndRefreshView below is then
            // told to init only when a different component is shown.
            boolean isCurrentSelection = comp != null && comp.equals(currentSelection);
            currentSelection = comp;
            secondComponent.removeAll();

            Scroller titleWrapperPanel = new Scroller();
            titleWrapperPanel.setWidthFull();
            titleWrapperPanel.setHeight("100px");
            titleWrapperPanel.addClassName("screen-layout");

            VerticalLayout layout = new VerticalLayout();
            layout.setMargin(false);
            layout.setSpacing(false);
            layout.setWidthFull();

            HorizontalLayout hlayout = new HorizontalLayout();
            hlayout.setClassName("screen-description");
            hlayout.setWidthFull();

            if (comp instanceof IDescribed) {
                String descriptionKey = ((IDescribed) comp).getDescriptionKey();
                if (StringUtils.isNotBlank(descriptionKey)) {
                    Label helpLabel = new Label(controller.getMessage(descriptionKey));
                    helpLabel.setSizeFull();
                    helpLabel.getStyle().set("margin", null);

                    hlayout.add(helpLabel);
                    hlayout.setFlexGrow(0.94f, helpLabel);
                    hlayout.setVerticalComponentAlignment(FlexComponent.Alignment.START, helpLabel);
                }
            }
            
            docAnchor = null;
            // The anchor comes from the view, from the form's help section or from the license
            // panel's help section. It falls back to the user guide root when none applies or when
            // the view returns null.
            if (currentSelection instanceof IView) {
                docAnchor = ((IView) currentSelection).getDocAnchor();
            } else if (currentSelection instanceof IFormListener) {
                docAnchor = "/doc/html/user-guide.html#" + ((IFormListener) currentSelection).getForm().getHelpSectionName();
            } else if (currentSelection instanceof LicenseKeyEditPanel) {
                docAnchor = "/doc/html/user-guide.html#" + ((LicenseKeyEditPanel) currentSelection).getHelpSectionName();
            }
            
            if (docAnchor == null) {
                docAnchor = "/doc/html/user-guide.html";
            }

            String url = controller.getUrlPath();
            // Keeps everything before "/app"; for example, a path of base/app/main yields base.
            // The URL must contain "/app", otherwise indexOf returns -1 and substring throws.
            String docUrl = url.toString().substring(0, url.toString().indexOf("/app"));

            if (!UiUtils.hasHelpHtml()) {
                docUrl = "https://downloads.norsator.com/symmetricds/";
                // Without local help HTML, the hosted docs are used, and "/doc/" gains a
                // major.minor segment so the link matches this release.
                docAnchor = docAnchor.replace("/doc/", "/doc/" + Version.getMajorVersion() + "." + Version.getMinorVersion() + "/");
            }

            Anchor helpAnchor = new Anchor(docUrl + docAnchor, "More Help");
            Icon icon = new Icon(VaadinIcon.QUESTION_CIRCLE);
            icon.setSize("16px");
            icon.getStyle().set("margin-right", "5px");
            helpAnchor.getElement().insertChild(0, icon.getElement());
            helpAnchor.setTarget("_blank");
            helpAnchor.setSizeFull();
            helpAnchor.setWidth("120px");
            helpAnchor.setHeightFull();

            hlayout.add(helpAnchor);
            // The help link takes the remaining 6% of the row beside the 94% description.
            hlayout.setFlexGrow(0.06f, helpAnchor);
            hlayout.setVerticalComponentAlignment(FlexComponent.Alignment.START, helpAnchor);
            layout.add(hlayout);
            layout.addAndExpand(comp);

            layout.setHeight("88%");
            titleWrapperPanel.setContent(layout);

            Div titleRibbon = new Div();
            // The caption is read from the button marked "selected", so callers must call
            // selectButton before addToView. Both the click closure and onRefresh do so.
            titleRibbon.setText(this.title + " " + getSelectedButtonCaption());
            titleRibbon.addClassName("screen-title");

            secondComponent.add(titleRibbon, titleWrapperPanel);
            secondComponent.expand(titleWrapperPanel);

            if (comp instanceof IView) {
                IView view = (IView) comp;
                controller.initAndRefreshView(view, !isCurrentSelection, params);
            }
        }
    }

    protected void addSectionTitle(String sectionTitleKey) {
        Div sectionTitleContainer = new Div();
        sectionTitleContainer.addClassName("side-menu-header");
        sectionTitleContainer.setText(controller.getMessage(sectionTitleKey));
        menu.add(sectionTitleContainer);
    }

    protected void addMenuItem(String labelKey, Component comp) {
        addMenuItem(labelKey, null, comp);
    }

    protected void addMenuItem(String labelKey, String title, Component comp) {
        if (comp == null) {
            // A missing component is replaced by a placeholder layout, so every button always has
            // a component to show.
            UIVerticalLayout blankLayout = new UIVerticalLayout();
            blankLayout.setMargin(true);
            blankLayout.add(new Span("TODO"));
            blankLayout.setSizeFull();
            comp = blankLayout;
        }
        Button b = new Button((String) null, (ComponentEventListener<ClickEvent<Button>>) this);
        // The translated label is set as innerHTML, so it is rendered as HTML rather than plain
        // text.
        b.getElement().setProperty("innerHTML", controller.getMessage(labelKey));
        if (title != null) {
            b.getElement().setAttribute("title", title);
        }
        b.addThemeVariants(ButtonVariant.LUMO_TERTIARY, ButtonVariant.LUMO_SMALL);
        if (!isFirstItemAddedToMenu) {
            b.addClassName("selected");
            isFirstItemAddedToMenu = true;
            firstSelection = comp;
        }
        // A repeated label replaces the earlier entry in both maps, but both buttons stay in the
        // menu.
        components.put(controller.getMessage(labelKey), comp);

        try {
            buttons.put(controller.getMessage(labelKey), b);
        } catch (MissingResourceException ex) {
        }
        menu.add(b);
        ComponentUtil.setData(b, "comp", comp);
    }

    public String getTitle() {
        return title;
    }

    protected void selectButton(Button button) {
        Collection<Button> all = buttons.values();
        for (Button b : all) {
            b.removeClassName("selected");
        }
        
        button.addClassName("selected");
    }

    protected String getSelectedButtonCaption() {
        Collection<Button> all = buttons.values();
        for (Button b : all) {
            // Compares the whole class name, so a button matches only when "selected" is its only
            // class. The title attribute is preferred over the label as the caption.
            if ("selected".equals(b.getClassName())) {
                if (b.getElement().hasAttribute("title")) {
                    return b.getElement().getAttribute("title");
                }
                else {
                    return b.getElement().getProperty("innerHTML");
                }
            }
        }
        return "";
    }

    /**
     * A String first argument names a menu entry, case-insensitively, and the remaining arguments
     * are passed to addToView. For example, onRefresh("Nodes", x) shows Nodes with params [x]. An
     * unknown name does nothing here. With no arguments, the current IView is re-initialized and
     * refreshed.
     */
    public void onRefresh(Object... params) {
        if (params != null && params.length > 0) {
            if (params[0] instanceof String) {
                String viewName = (String) params[0];
                Component c = components.get(viewName);
                if (c != null) {
                    List<Object> list = new ArrayList<Object>();
                    CollectionUtils.mergeArrayIntoCollection(params, list);
                    list.remove(0);
                    params = list.toArray();
                    selectButton(buttons.get(viewName));
                    addToView(c, params);
                }
            }
        } else if (currentSelection instanceof IView) {
            IView view = (IView) currentSelection;
            controller.initAndRefreshView(view, true, params);
        }
        
        // Nothing has been shown yet, for example on the first refresh or when addToView was
        // blocked, so the first menu item is displayed.
        if (currentSelection == null){
            addToView(firstSelection, params);
        }
    }

    @Override
    public boolean onExit(Runnable exitClosure) {
        // Exit is delegated to the shown view, which is unregistered from background refresh only
        // when it agrees to exit. Non-view content never blocks exit.
        if (currentSelection instanceof IView) {
            IView view = (IView) currentSelection;
            boolean exit = view.onExit(exitClosure);
            if (exit) {
                if (view instanceof IBackgroundRefreshable) {
                    controller.getBackgroundRefresherService().unregister((IBackgroundRefreshable) view);
                }
            }
            return exit;
        }
        return true;
    }

    @Override
    public void applicationClosing() {
    }

}
