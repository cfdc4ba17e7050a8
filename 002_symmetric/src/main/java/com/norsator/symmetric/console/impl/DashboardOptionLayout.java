/*
 * Builds one editable row of the dashboard settings dialog: a panel-name select, a size select and
 * buttons to move the row up, down or out. Rows sit in a shared vertical layout whose child order
 * is the panel order, and each selection change, move or removal asks the dialog to refresh its
 * preview. toOption reads the current selections into a PanelOption.
 */
package com.norsator.symmetric.console.impl;

import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.HasValue;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.select.Select;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import com.norsator.symmetric.console.ui.common.UiUtils;

/**
 * A row must be a child of the container it is given, since moving and removing act on that layout
 * by position.
 */
@SuppressWarnings({ "deprecation", "unchecked" })
public class DashboardOptionLayout extends HorizontalLayout {

    private static final long serialVersionUID = -4464464187004071410L;

    private Select<String> panelSelect;
    
    private Select<PanelSize> sizeSelect;
    
    private Button moveUpButton;
    
    private Button moveDownButton;
    
    private Button removeButton;

    private VerticalLayout container;

    private DashboardSettingsDialog dialog;

    public DashboardOptionLayout(VerticalLayout selectedOptionsLayout,
            DashboardSettingsDialog dialog) {

        this.container = selectedOptionsLayout;
        this.dialog = dialog;

        panelSelect = new Select<>(panelNames());
        
        panelSelect.setWidth("10em");
        // Disallowing empty selection stops the user from clearing the choice.
        panelSelect.setEmptySelectionAllowed(false);
        panelSelect.setValue("Recent");
        // Casting the lambda to an intersection with Serializable makes it serializable, like the
        // component holding it.
        panelSelect.addValueChangeListener((HasValue.ValueChangeListener<HasValue.ValueChangeEvent<String>> &
                Serializable) changeEvent -> dialog.refreshPreview());

        List<PanelSize> panelSizes = sizeValues();
        
        // Options follow enum declaration order, MICRO to LARGE, with MEDIUM preselected.
        sizeSelect = new Select<>(panelSizes.toArray(new PanelSize[panelSizes.size()]));
        sizeSelect.setWidth("8em");
        sizeSelect.setEmptySelectionAllowed(false);
        sizeSelect.setValue(DashboardOptionLayout.PanelSize.MEDIUM);
        sizeSelect.addValueChangeListener((HasValue.ValueChangeListener<HasValue.ValueChangeEvent<PanelSize>> & 
                Serializable) changeEvent -> dialog.refreshPreview());

        moveUpButton = UiUtils.createIconButton(VaadinIcon.ARROW_UP);
        moveUpButton.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) 
                clickEvent -> moveUp());
        
        moveDownButton = UiUtils.createIconButton(VaadinIcon.ARROW_DOWN);
        moveDownButton.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) 
                clickEvent -> moveDown());
        
        removeButton = UiUtils.createIconButton(VaadinIcon.CLOSE);
        removeButton.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) 
                clickEvent -> remove());
        
        HorizontalLayout buttonLayout = new HorizontalLayout();
        buttonLayout.setSpacing(false);

        add(panelSelect, sizeSelect);
        buttonLayout.add(moveUpButton, moveDownButton, removeButton);
        add(buttonLayout);
        // The selects and the button group are aligned to the row's end so their bottoms line up.
        setVerticalComponentAlignment(Alignment.END, panelSelect);
        setVerticalComponentAlignment(Alignment.END, sizeSelect);
        setVerticalComponentAlignment(Alignment.END, buttonLayout);
    }

    public DashboardOptionLayout(VerticalLayout selectedOptionsLayout,
            String panel, PanelSize size, DashboardSettingsDialog dialog) {
        
        // Defaults Recent and MEDIUM are set first and then replaced; the change listeners already
        // exist here, so a value that differs from the default also triggers a preview refresh.
        this(selectedOptionsLayout, dialog);

        setPanel(panel);
        setSize(size);
    }

    // Returns a snapshot; later changes to the selects do not alter the returned option.
    public PanelOption toOption() {
        
        return new PanelOption(panelSelect.getValue(),
                sizeSelect.getValue());
    }

    // Removes the row and reinserts it one place earlier, e.g. index 2 goes to 1; the first row
    // stays put and no refresh happens.
    public void moveUp() {

        int index = container.indexOf(this);

        if (index > 0) {
            container.remove(this);
            container.addComponentAtIndex(index - 1, this);
            dialog.refreshPreview();
        }
    }

    public void moveDown() {

        int index = container.indexOf(this);

        // With three rows, index 1 passes 1 < 2, two rows remain after removal and inserting at 2
        // appends the row last; the last row, index 2, fails the test.
        if (index < container.getComponentCount() - 1) {
            container.remove(this);
            container.addComponentAtIndex(index + 1, this);
            dialog.refreshPreview();
        }
    }

    public void remove() {

        container.remove(this);
        dialog.refreshPreview();
    }
    
    public void setPanel(String panel) {
        
        panelSelect.setValue(panel);
    }
    
    public void setSize(PanelSize size) {
        
        sizeSelect.setValue(size);
    }

    // A new array is built on each call; its order is the dropdown order and it includes the
    // default Recent.
    public static String[] panelNames() {

        String[] panels = new String[] {
                "Performance", "Unsent", "Alerts", "Recent", "Outgoing", "Incoming", "Node Status", "Throughput",
                "Health", "Shortcuts", "Speed"
        };
        
        return panels;
    }

    public static List<PanelSize> sizeValues() {
        
        List<PanelSize> sizes = new ArrayList<>();

        for (PanelSize size : PanelSize.values()) {
            sizes.add(size);
        }

        return sizes;
    }

    // Each size carries a label returned by toString and an integer returned by getSize.
    public enum PanelSize {
        
        MICRO("Micro", 2), MINI("Mini", 3), SMALL("Small", 4), MEDIUM("Medium", 6), LARGE("Large",
                12);

        private String description;
        private int size;

        PanelSize(String description, int size) {
            
            this.description = description;
            this.size = size;
        }
        
        public int getSize() {
            
            return size;
        }
        
        public String toString() {
            
            return description;
        }
    }

    // Non-static inner class, so each instance is bound to the enclosing DashboardOptionLayout
    // that toOption creates it from.
    public class PanelOption {

        private String name;

        private PanelSize size;

        public PanelOption(String name, PanelSize size) {
            this.name = name;
            this.size = size;
        }
    
        public String getName() {
            return name;
        }
    
        public void setName(String name) {
            this.name = name;
        }
    
        public PanelSize getSize2() {
            return size;
        }
    
        public void setSize(PanelSize size) {
            this.size = size;
        }
    
        @Override
        public String toString() {
            // Gives e.g. Recent-Medium; size must be non-null or toString throws a
            // NullPointerException.
            return name + "-" + size.toString();
        }
    }
}
