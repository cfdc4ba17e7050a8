/*
 * Hosts the Configure area and switches between the graphical canvas and the menu of detail
 * panels. init picks the first child once, from the user's saved preference, the canvas privilege
 * and whether an engine exists. After that, the navigation layout built here lets the user swap
 * children. Each child is created once, kept in its field and reused on later swaps. Window size
 * is remembered for canvases created later and forwarded to the current one. Refresh, exit and
 * help requests go to whichever child is attached.
 */
package com.norsator.symmetric.console.ui.screen;

import com.norsator.symmetric.console.ui.MainWindow;
import com.norsator.symmetric.console.ui.canvas.ConfigCanvas;
import com.norsator.symmetric.console.ui.common.IUIController;
import com.norsator.symmetric.console.ui.common.IView;
import com.norsator.symmetric.console.ui.common.UiUtils;
import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.confirmdialog.ConfirmDialog;
import com.vaadin.flow.component.html.H5;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.icon.SvgIcon;
import com.vaadin.flow.component.orderedlayout.FlexComponent;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.shared.Tooltip;

import java.io.Serializable;

import org.norsator.properties.TypedProperties;

/**
 * IView implementation whose single visible child is either a ConfigCanvas or a ConfigDetails.
 */
public class ConfigScreen extends VerticalLayout implements IView {

    private static final long serialVersionUID = 1L;

    private IUIController controller;
    
    /**
     * Null until the canvas is first needed, then kept and re-added on each switch back.
     */
    private ConfigCanvas canvas;
    
    /**
     * Null until details are first needed, then reused, so its menu is built only once.
     */
    private ConfigDetails details;
    
    /**
     * Both stay -1 until windowResized runs; that value is what a canvas created earlier receives.
     */
    private int windowHeight = -1;
    private int windowWidth = -1;
    
    public ConfigScreen(IUIController controller) {
        this.controller = controller;
    }

    @Override
    public void init() {
        // Guards against re-initialising: once either child exists, later init calls do nothing.
        if (canvas == null && details == null) {
            setSizeFull();
            setMargin(false);
            setPadding(false);
            setSpacing(false);
    
            // With no engine, the canvas is always chosen, ignoring preference and privilege.
            if (controller.getSymmetricEngine() != null) {
                TypedProperties settings = controller.getProConsoleService().getSettings(controller.getConsoleUser().getUserId());
                // Only the exact value "Details" selects details. A missing or other value picks
                // the canvas if the user may read it, and details otherwise.
                boolean defaultToDetails = "Details".equals(settings.get("user.default.configure.screen"));
                if (!defaultToDetails && controller.getConsoleUser().hasPrivilegeRead("Canvas Screen")) {
                    canvas = new ConfigCanvas(controller, this, windowHeight, windowWidth);
                } else {
                    details = new ConfigDetails(controller, this);
                }
            } else {
                canvas = new ConfigCanvas(controller, this, windowHeight, windowWidth);
            }
            
            // Exactly one of the two children is set at this point.
            addAndExpand(canvas != null ? canvas : details);               
        }
    }
    
    /**
     * Builds the two-option switch shown at the top of either child. isCanvas marks which side is
     * current and decides which option gets the click listener; only the canvas variant has the
     * Configure header.
     */
    public VerticalLayout createNavigationLayout(boolean isCanvas) {
        // Create the options
        HorizontalLayout canvasOption = createOptionLayout("/icons/canvas.svg", controller.getMessage("Canvas"));
        HorizontalLayout detailsOption = createOptionLayout("/icons/details.svg", controller.getMessage("Details"));

        VerticalLayout navigationLayout = new VerticalLayout();
        navigationLayout.setPadding(false);
        navigationLayout.setSpacing(false);
        
        if (isCanvas) {
            H5 navigationHeader = new H5(controller.getMessage("Configure"));
            navigationHeader.setClassName("less-contrast");
            navigationHeader.getStyle().set("font-weight", "700");
            navigationLayout.add(navigationHeader);
            canvasOption.addClassName("selected");
            detailsOption.addClickListener((ComponentEventListener<ClickEvent<HorizontalLayout>> & Serializable) event -> {
                // While only the canvas may be shown, clicking Details just opens an informational
                // dialog whose OK does nothing more.
                if (MainWindow.isShowConfigCanvasOnly()) {
                    new ConfirmDialog(controller.getMessage("Details Unavailable"),
                        controller.getMessage("The Configure Details screens are unavailable until an endpoint has been deployed."),
                        controller.getMessage("OK"), (ComponentEventListener<ConfirmDialog.ConfirmEvent> & Serializable) confirmEvent -> {
                    }).open();
                } else {
                    // Swaps the canvas out for details and refreshes them and the alerts; it runs
                    // now when confirmExit returns true, otherwise only if confirmExit invokes it.
                    Runnable callback = () -> {
                        if (this.details == null) {
                            this.details = new ConfigDetails(controller, this);
                        }
                        // removeAll detaches the canvas first, so only one child is attached; the
                        // attached checks in onRefresh, onExit and getDocAnchor depend on this.
                        removeAll();
                        addAndExpand(this.details);
                        this.details.onRefresh();
                        controller.refreshAlerts();
                    };
                    if (canvas.confirmExit(callback)) {
                        callback.run();
                    }
                }
            });
            Tooltip.forComponent(detailsOption).withText(controller.getMessage("Go to the Configure Details screens"));
        } else {
            detailsOption.addClassName("selected");
            canvasOption.addClickListener((ComponentEventListener<ClickEvent<HorizontalLayout>> & Serializable) event -> {
                // Leaving details for the canvas asks for no exit confirmation, unlike the other
                // direction.
                if (this.canvas == null) {
                    this.canvas = new ConfigCanvas(controller, this, windowHeight, windowWidth);
                }
                removeAll();
                addAndExpand(this.canvas);
                // The reused canvas is refreshed after re-attach, so it shows changes made in the
                // details panels.
                this.canvas.refresh();
                controller.refreshAlerts();
            });
            Tooltip.forComponent(canvasOption).withText(controller.getMessage("Go to the Configure Canvas"));
        }
        HorizontalLayout navigationOptionLayout = new HorizontalLayout();
        navigationOptionLayout.add(canvasOption, detailsOption);
        navigationOptionLayout.setWidthFull();
        navigationOptionLayout.setSpacing(false);
        navigationLayout.add(navigationOptionLayout);
        return navigationLayout;
    }
    
    /**
     * Builds one clickable option: an icon and label centred between two expanding empty spans, at
     * half width so the two options split the row.
     */
    private HorizontalLayout createOptionLayout(String svgUrl, String text) {
        SvgIcon icon = UiUtils.createSvgIcon(controller.getContextPath(), svgUrl);
        icon.setSize("16px");
        icon.getStyle().set("min-width", "16px").set("min-height", "16px").set("margin", "0 4px 2px 0");
        
        Span span = new Span(text);
        HorizontalLayout optionLayout = new HorizontalLayout();
        optionLayout.addAndExpand(new Span());
        optionLayout.add(icon, span);
        optionLayout.addAndExpand(new Span());
        optionLayout.setWidth("50%");
        optionLayout.setSpacing(false);
        optionLayout.addClassName("config-canvas-option");
        optionLayout.setDefaultVerticalComponentAlignment(FlexComponent.Alignment.CENTER);
        return optionLayout;
    }
    
    /**
     * Sizes are stored even when the canvas is detached or not yet built, so the next canvas gets
     * the latest size.
     */
    public void windowResized(int windowHeight, int windowWidth) {
        this.windowHeight = windowHeight;
        this.windowWidth = windowWidth;
        if (canvas != null) {
            canvas.updateDivPositions(windowHeight, windowWidth);
        }
    }
    
    /**
     * Only the attached child is refreshed; a detached, cached child is refreshed when it is
     * swapped back in.
     */
    @Override
    public void onRefresh(Object... params) {
        if (canvas != null && canvas.isAttached()) {
            canvas.refresh();
        } else if (details != null && details.isAttached()) {
            details.onRefresh(params);
        }
    }

    /**
     * Returns the attached child's exit decision, or true when neither is attached.
     */
    @Override
    public boolean onExit(Runnable exitClosure) {
        if (canvas != null && canvas.isAttached()) {
            return canvas.confirmExit(exitClosure);
        } else if (details != null && details.isAttached()) {
            return details.onExit(exitClosure);
        }
        return true;
    }

    @Override
    public void applicationClosing() {
    }
    
    /**
     * Null while the canvas is shown, which has no doc anchor here.
     */
    @Override
    public String getDocAnchor() {
        if (details != null && details.isAttached()) {
            return details.getDocAnchor();
        }
        return null;
    }
}
