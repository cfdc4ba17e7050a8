package com.norsator.symmetric.console.ui.canvas;

import com.norsator.symmetric.console.model.ConsoleUser;
import com.norsator.symmetric.console.ui.common.IUIController;
import com.vaadin.flow.component.html.H4;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.server.Command;

/**
 * Base of the canvas sidebar's steps: a title, a description the step may change, and defaults for
 * the navigation hooks (Next and Previous shown and enabled, no Finish, nothing added to the
 * footer). A user without write access to groups and links sees the steps read-only.
 */
public abstract class AbstractSidebarScreen extends VerticalLayout implements ISidebarScreen {

    private static final long serialVersionUID = 1L;

    static final String WRITE_PRIVILEGE = "Groups/Group Links Screen";

    protected IUIController controller;

    protected ConfigCanvas canvas;

    protected Span descriptionSpan;

    protected boolean readOnly;

    /**
     * Set when a step past the endpoint definitions opens while one of its endpoints has no
     * database to work with (its connection failed, or it has no connection details); the step
     * then shows why and offers no changes that need that database.
     */
    protected boolean errorMessageVisible;

    public AbstractSidebarScreen(IUIController controller, ConfigCanvas canvas, String title, String description) {
        this.controller = controller;
        this.canvas = canvas;
        ConsoleUser user = controller.getConsoleUser();
        this.readOnly = user != null && !user.hasPrivilegeWrite(WRITE_PRIVILEGE);
        setPadding(false);
        addClassName("sidebar-screen");
        if (title != null) {
            add(new H4(title));
        }
        descriptionSpan = new Span(description != null ? description : "");
        descriptionSpan.addClassName("sidebar-description");
        add(descriptionSpan);
        if (getProgressStepperIndex() > 1) {
            addConnectionErrorMessage(canvas.getFirstEndpoint());
            addConnectionErrorMessage(canvas.getSecondEndpoint());
        }
    }

    private void addConnectionErrorMessage(ConfigCanvasEndpoint endpoint) {
        if (endpoint != null && endpoint.getDatabasePlatform() == null) {
            Span errorSpan = new Span(endpoint.getExceptionMessage() != null
                    ? controller.getMessage("Endpoint connection failed: %s", endpoint.getId() + ": " + endpoint.getExceptionMessage())
                    : controller.getMessage("The '%s' endpoint has no connection details", endpoint.getId()));
            errorSpan.addClassName("error");
            errorSpan.getStyle().set("color", "var(--lumo-error-text-color)");
            add(errorSpan);
            errorMessageVisible = true;
        }
    }

    @Override
    public boolean isNextEnabled() {
        return true;
    }

    @Override
    public boolean isPreviousEnabled() {
        return true;
    }

    @Override
    public boolean isPreviousVisible() {
        return true;
    }

    @Override
    public boolean isFinishVisible() {
        return false;
    }

    @Override
    public String getNextButtonTooltip() {
        return null;
    }

    @Override
    public String getPreviousButtonTooltip() {
        return null;
    }

    @Override
    public String getCloseIconTooltip() {
        return controller.getMessage("Close");
    }

    @Override
    public String getDocAnchor() {
        return null;
    }

    @Override
    public ISidebarScreen next() {
        return null;
    }

    @Override
    public boolean last() {
        return true;
    }

    @Override
    public void addComponentsToFooter(HorizontalLayout footer) {
    }

    /**
     * The close icon closes the sidebar and clears the canvas's selection.
     */
    @Override
    public void onCloseIconClick() {
        onClose(false, () -> canvas.closeSidebarAndClearSelection(false, true));
    }

    @Override
    public void onClose(boolean endpointDeleted, Command callback) {
        if (callback != null) {
            callback.execute();
        }
    }

}
