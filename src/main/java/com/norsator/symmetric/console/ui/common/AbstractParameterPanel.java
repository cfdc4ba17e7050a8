/*
 * Builds a parameter screen around a Vaadin grid of ParameterRow items, plus a search field whose
 * text is stored in filterValue and triggers onRefresh after typing pauses. generateGrid lays out
 * the columns: key, an edit button column shown only to users with write access, the current value
 * (masked when encrypted, highlighted when it differs from the default), a hidden default value
 * column, any columns a subclass adds through addColumns, and the description. ParameterRow copies
 * its display fields from parameter metadata when it is built.
 */
package com.norsator.symmetric.console.ui.common;

import com.vaadin.flow.component.AbstractField;
import com.vaadin.flow.component.HasValue;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.checkbox.Checkbox;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.icon.Icon;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.data.renderer.LitRenderer;
import com.vaadin.flow.data.value.ValueChangeMode;
import com.vaadin.flow.function.SerializableFunction;
import com.vaadin.flow.function.ValueProvider;

import java.io.Serializable;
import java.util.Objects;

import org.norsator.properties.DefaultParameterParser;
import org.norsator.vaadin.ui.common.ColumnVisibilityToggler;

public abstract class AbstractParameterPanel extends UIVerticalLayout implements IView, ITitled {

    protected static final long serialVersionUID = 1L;
    
    protected static String ALL;

    protected Grid<ParameterRow> grid;

    /**
     * Starts empty and is replaced with the field's text on each lazy value change, before
     * onRefresh runs, so a refresh sees the latest filter.
     */
    protected String filterValue = "";
    
    protected Checkbox showNonDefaultCheckbox;
    
    /**
     * Must be assigned before generateGrid is called, because generateGrid registers the Default
     * Value column with it.
     */
    protected ColumnVisibilityToggler columnVisibilityToggler;
    
    @Override
    public boolean onExit(Runnable exitClosure) {
        return true;
    }

    @Override
    public String getDocAnchor() {
        return "/doc/html/user-guide.html#_parameters";
    }

    public AbstractParameterPanel(final IUIController controller, String description) {
        super(controller, null, description);
    }
    
    /**
     * Returns a new field on every call. In LAZY mode with a 200 ms timeout, the listener fires
     * once typing has paused for 200 ms, not on every keystroke.
     */
    public TextField getFilterField() {
        TextField filterField = new TextField();
        filterField.setPrefixComponent(new Icon(VaadinIcon.SEARCH));
        filterField.setPlaceholder("Filter Parameters");
        filterField.setValueChangeMode(ValueChangeMode.LAZY);
        filterField.setValueChangeTimeout(200);
        filterField.addValueChangeListener((HasValue.ValueChangeListener<AbstractField.ComponentValueChangeEvent<TextField, String>> & Serializable)event-> {
            filterValue = event.getValue();
            onRefresh();
        });
        return filterField;
    }

    /**
     * Replaces any earlier grid. Column order is fixed: Key, optional Edit Value, Current Value,
     * Default Value, subclass columns, then Description.
     */
    public void generateGrid() {
        grid = new Grid<ParameterRow>();
        grid.addColumn(ParameterRow::getKey).setHeader(controller.getMessage("Key")).setSortable(true).setFlexGrow(3);
        // The edit button column is added only when the console user has write privilege on the
        // parameters screen, so read-only users see values but get no edit control.
        if (controller.getConsoleUser().hasPrivilegeWrite("Parameters Screen")) {
            grid.addComponentColumn(ParameterRow::getEditValue).setHeader(controller.getMessage("Edit Value")).setFlexGrow(0).setWidth("90px");
        }
        // An encrypted parameter always shows the mask instead of its value, and a null current
        // value shows as an empty cell.
        grid.addColumn((ValueProvider<ParameterRow, String> & Serializable) parameterRow -> {
            return parameterRow.isEncrypted() ? "********"
                    : parameterRow.getCurrentValue() != null ? parameterRow.getCurrentValue() : "";
        }).setHeader(controller.getMessage("Current Value")).setWidth("90px").setPartNameGenerator((SerializableFunction<ParameterRow, String> & Serializable) parameterRow -> {
            // Objects.equals treats two nulls as equal, so a row whose current and default values
            // are both null is not highlighted.
            if (!Objects.equals(parameterRow.getCurrentValue(), parameterRow.getDefaultValue())) {
                return "v-grid-cell-highlight";
            }
            return null;
        }).setFlexGrow(1);
        Grid.Column<ParameterRow> column = grid.addColumn(ParameterRow::getDefaultValue).setHeader(controller.getMessage("Default Value")).setFlexGrow(1).setWidth("90px");
        // The default value column starts hidden, and users can show it through the column
        // visibility toggler.
        columnVisibilityToggler.addColumn(column, controller.getMessage("Default Value")).setVisible(false);
        // Subclass columns are placed here, after Default Value and before Description.
        addColumns();
        // Binding the description to the span's title property also gives each cell a hover
        // tooltip with the full text when the column is too narrow to show it.
        grid.addColumn(LitRenderer.<ParameterRow> of("<span .title=${item.description}>${item.description}</span>")
                .withProperty("description", ParameterRow::getDescription))
                .setHeader(controller.getMessage("Description")).setFlexGrow(9);
        for (Grid.Column<ParameterRow> c : grid.getColumns()) {
            c.setResizable(true);
        }
        grid.setSizeFull();
        grid.setSelectionMode(Grid.SelectionMode.NONE);
    }
    
    /**
     * Hook for subclasses; this version adds nothing.
     */
    protected void addColumns() {
    }

    /**
     * One grid row per parameter, pairing its metadata with the button that edits it and the value
     * currently in effect.
     */
    public static class ParameterRow {
        
        private DefaultParameterParser.ParameterMetaData metaData;
        
        private String key;
        
        private Button editValue;

        private String currentValue;

        private String defaultValue;

        private String description;

        private boolean encrypted;

        /**
         * Key, default value, description and encrypted flag are copied from the metadata here; a
         * later setMetaData call does not refresh these copies.
         */
        public ParameterRow(DefaultParameterParser.ParameterMetaData metaData, Button editValue, String currentValue) {
            this.metaData = metaData;
            this.key = metaData.getKey();
            this.editValue = editValue;
            this.currentValue = currentValue;
            this.defaultValue = metaData.getDefaultValue();
            this.description = metaData.getDescription();
            this.encrypted = metaData.isEncryptedType();
        }

        public DefaultParameterParser.ParameterMetaData getMetaData() {
            return metaData;
        }

        public void setMetaData(DefaultParameterParser.ParameterMetaData metaData) {
            this.metaData = metaData;
        }

        public String getKey() {
            return key;
        }

        public void setKey(String key) {
            this.key = key;
        }

        public Button getEditValue() {
            return editValue;
        }

        public void setEditValue(Button editValue) {
            this.editValue = editValue;
        }

        public String getCurrentValue() {
            return currentValue;
        }

        public void setCurrentValue(String currentValue) {
            this.currentValue = currentValue;
        }

        public String getDefaultValue() {
            return defaultValue;
        }

        public void setDefaultValue(String defaultValue) {
            this.defaultValue = defaultValue;
        }

        public String getDescription() {
            return description;
        }

        public void setDescription(String description) {
            this.description = description;
        }

        /**
         * Has no setter, so the encrypted flag can only come from the metadata passed to the
         * constructor.
         */
        public boolean isEncrypted() {
            return encrypted;
        }

    }

}
