/*
 * Builds one editable row of the dashboard settings: a panel-name select, a size select, and up,
 * down and remove buttons. Rows live in a VerticalLayout passed in by the settings tab, and the
 * buttons reorder or detach this row within that layout. Each selection change, each actual move
 * and each removal calls tab.refreshPreview. getSelectedOption reads both selects into a
 * DashboardOption.
 */
package com.norsator.symmetric.console.ui.screen.dashboard;

import com.norsator.symmetric.console.ui.common.UiUtils;
import com.norsator.symmetric.console.ui.screen.DashboardSettingsTab;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.orderedlayout.FlexComponent;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.select.Select;

import java.util.ArrayList;
import java.util.List;

public class DashboardOptionLayout extends HorizontalLayout {

    private static final long serialVersionUID = -4464464187004071410L;

    private Select<String> panelSelect;
    private Select<PanelSize> sizeSelect;

    private Button up;
    private Button down;
    private Button remove;

    // parent tracker
    private VerticalLayout selectedOptionsLayout;
    private DashboardSettingsTab tab;

    public DashboardOptionLayout(VerticalLayout selectedOptionsLayout, DashboardSettingsTab tab){
        this.selectedOptionsLayout = selectedOptionsLayout;
        this.tab = tab;

        panelSelect = new Select<>();
        panelSelect.setItems(getPanelNames());
        panelSelect.setWidth("10em");
        panelSelect.setEmptySelectionAllowed(false);
        // Defaults are set before the listeners are added, so setting them does not call
        // refreshPreview.
        panelSelect.setValue("Recent");
        panelSelect.addValueChangeListener(changeEvent -> tab.refreshPreview());

        sizeSelect = new Select<>();
        sizeSelect.setItems(getPanelSizes());
        sizeSelect.setWidth("8em");
        sizeSelect.setEmptySelectionAllowed(false);
        sizeSelect.setValue(PanelSize.MEDIUM);
        sizeSelect.addValueChangeListener(changeEvent -> tab.refreshPreview());

        up = UiUtils.createIconButton(VaadinIcon.ARROW_UP);
        up.addClickListener(clickEvent -> moveUp());
        down = UiUtils.createIconButton(VaadinIcon.ARROW_DOWN);
        down.addClickListener(clickEvent -> moveDown());
        remove = UiUtils.createIconButton(VaadinIcon.CLOSE);
        remove.addClickListener(clickEvent -> remove());

        // build layout
        HorizontalLayout buttonLayout = new HorizontalLayout();
        buttonLayout.setSpacing(false);

        add(panelSelect, sizeSelect);
        buttonLayout.add(up, down, remove);
        add(buttonLayout);
        setVerticalComponentAlignment(FlexComponent.Alignment.END, panelSelect);
        setVerticalComponentAlignment(FlexComponent.Alignment.END, sizeSelect);
        setVerticalComponentAlignment(FlexComponent.Alignment.END, buttonLayout);
    }

    /**
     * Values are set after the listeners exist, so each one that differs from the default calls
     * tab.refreshPreview.
     */
    public DashboardOptionLayout(VerticalLayout selectedOptionsLayout, String panel, PanelSize size, DashboardSettingsTab tab){
        this(selectedOptionsLayout, tab);
        setSelectedPanel(panel);
        setSelectedSize(size);
    }

    public DashboardOption getSelectedOption(){
        return new DashboardOption(panelSelect.getValue(), sizeSelect.getValue());
    }

    /**
     * Does nothing for the first row, and also when this row is not in the layout, because indexOf
     * then gives -1. Otherwise it removes the row and reinserts it one position earlier.
     */
    public void moveUp(){
        int index = selectedOptionsLayout.indexOf(this);
        if(index > 0){
            selectedOptionsLayout.remove(this);
            selectedOptionsLayout.addComponentAtIndex(index - 1, this);
            tab.refreshPreview();
        }
    }

    /**
     * Does nothing for the last row. Example: for rows A, B, C, moving A removes it to leave B, C,
     * then inserting at index 1 gives B, A, C.
     */
    public void moveDown(){
        int index = selectedOptionsLayout.indexOf(this);
        if(index < selectedOptionsLayout.getComponentCount() - 1){
            selectedOptionsLayout.remove(this);
            selectedOptionsLayout.addComponentAtIndex(index + 1, this);
            tab.refreshPreview();
        }
    }

    /**
     * Detaches the row from the parent layout and refreshes the preview, so the row no longer
     * counts in that layout's components.
     */
    public void remove(){
        selectedOptionsLayout.remove(this);
        tab.refreshPreview();
    }

    public void setSelectedPanel(String panel){
        panelSelect.setValue(panel);
    }

    public void setSelectedSize(PanelSize size){
        sizeSelect.setValue(size);
    }

    /**
     * Builds a fresh array of 18 fixed names on each call; the array order is the order shown in
     * the select.
     */
    public static String[] getPanelNames(){
        String[] panels = new String[18];
        panels[0] = "Performance";
        panels[1] = "Unsent";
        panels[2] = "Alerts";
        panels[3] = "Recent";
        panels[4] = "Outgoing";
        panels[5] = "Incoming";
        panels[6] = "Node Status";
        panels[7] = "Throughput";
        panels[8] = "Health";
        panels[9] = "Setup";
        panels[10] = "Speed";
        panels[11] = "File Sync";
        panels[12] = "Monitors";
        panels[13] = "Monitor Summary";
        panels[14] = "Group Summary";
        panels[15] = "Node Summary";
        panels[16] = "Purge Summary";
        panels[17] = "Routing Summary";

        return panels;
    }

    /**
     * Returns the sizes in enum declaration order, Micro through Large.
     */
    public static List<PanelSize> getPanelSizes(){
        List<PanelSize> sizes = new ArrayList<>();
        for (PanelSize size : PanelSize.values()) {
            sizes.add(size);
        }
        return sizes;
    }

    /**
     * Each constant pairs a display label with an integer size from 2 to 12. toString returns the
     * label, which is what the select shows for each item.
     */
    public enum PanelSize {
        MICRO("Micro", 2), MINI("Mini", 3), SMALL("Small", 4), MEDIUM("Medium", 6), MEDIUM_LARGE("Medium Large", 9), LARGE("Large", 12);

        private String description;
        private int size;

        PanelSize(String description, int size){
            this.description = description;
            this.size = size;
        }

        public int getSize(){
            return size;
        }

        @Override
        public String toString(){
            return description;
        }

    }

    /**
     * An inner, non-static class, so each instance belongs to an enclosing DashboardOptionLayout.
     * toString joins the name and size label, for example "Recent-Medium".
     */
    public class DashboardOption {
        private String name;
        private PanelSize size;

        public DashboardOption(String name, PanelSize size){
            this.name = name;
            this.size = size;
        }

        public String getName(){
            return name;
        }

        public void setName(String name){
            this.name = name;
        }

        public PanelSize getSize(){
            return size;
        }

        public void setSize(PanelSize size){
            this.size = size;
        }

        @Override
        public String toString(){
            return name + "-" + size.toString();
        }
    }

}
