/*
 * Modal dialog with a field area and a footer of Cancel and Apply buttons, built on UIWindow.
 * Subclasses fill it through hooks called from the constructor, and they decide through apply()
 * whether Apply closes the dialog; closed() runs whenever the dialog closes.
 */
package com.norsator.symmetric.console.ui.common;

import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;

public class UIDialog extends UIWindow {
    
    private static final long serialVersionUID = 1L;
    protected boolean applied = false;
    protected VerticalLayout fieldLayout;
    protected String descriptionKey;
    
    protected Button cancelButton;
    protected Button applyButton;
    
    public UIDialog(IUIController controller) {
        // Passes a null title, so no header title is set, and keeps the Enter shortcut on.
        this(controller, null);
    }
    
    public UIDialog(IUIController controller, String titleKey, Object... values) {
        this(controller, titleKey, null, true, values);
    }
    
    public UIDialog(IUIController controller, String titleKey, String descriptionKey,
    		boolean addEnterShortcut, Object... values) {
        super(controller, titleKey, values);
        setSizeUndefined();
        
        // Fires on any close, whether from Cancel, a successful Apply or a direct close() call, so
        // closed() runs in each of these cases.
        this.addOpenedChangeListener((ComponentEventListener<OpenedChangeEvent>) event -> {
            if (!event.isOpened()) {
                UIDialog.this.closed();
            }
        });
        
        this.descriptionKey = descriptionKey;
        
        fieldLayout = new VerticalLayout();
        fieldLayout.setSpacing(true);
        fieldLayout.setClassName("dialog-content");
        // Called during construction, before subclass field initializers run, so overrides must
        // not rely on their own fields being set.
        addComponentsToLayout(fieldLayout);

        // Footer order follows call order: left extras, then Cancel, then right extras, then
        // Apply.
        addButtonsToLeftOfCancel();
        cancelButton = new Button(controller.getMessage("Cancel"), (ComponentEventListener<ClickEvent<Button>>) event -> {
            UIDialog.this.close();
        });
        getFooter().add(cancelButton);
        addButtonsToRightOfCancel();
        applyButton = UiUtils.createPrimaryButton(controller.getMessage("Apply"), (ComponentEventListener<ClickEvent<Button>>) event -> {
            // The dialog stays open when apply() returns false, which lets overrides reject the
            // input.
            if (UIDialog.this.apply()) {
                UIDialog.this.close();
            }
        }, addEnterShortcut);
        getFooter().add(applyButton);

        addAndExpand(fieldLayout);
    }
    
    protected void addButtonsToLeftOfCancel() {
    }

    protected void addButtonsToRightOfCancel() {
    }    
    
    protected void closed() { 
    }

    protected boolean apply() {
        // The default accepts the input and records that in applied.
        applied = true;
        return true;
    }
    
    protected String getMessage(String key) {
        return controller.getMessage(key);
    }
    
    protected void addComponentsToLayout(VerticalLayout layout) {
    }    
}
