/*
 * Builds the Transform Data step of the configuration canvas sidebar. For each direction between
 * the canvas's two endpoints that has tables, a TransformLayout lists the saved transform sets and
 * opens a TransformDialog to add or edit one. TransformDialog edits a deep copy of one set, draws
 * source and target tables in a TransformDiagram, and turns diagram events (select, link, edit,
 * delete) into changes to that copy; Save writes the copy back to the source endpoint. From there,
 * TransformDetailsDialog edits one transform's options through a Binder, and
 * TransformColumnsDialog maps its columns in a TransformColumnsDiagram, with AddTargetColumnDialog
 * adding target columns. The outer screen keeps the most recently created TransformDialog and
 * TransformColumnsDialog in fields, so nested dialogs save into them and window resizes move their
 * floating panels.
 */
package com.norsator.symmetric.console.ui.canvas;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.norsator.symmetric.console.ui.canvas.ConfigCanvasTransformTable.ConfigCanvasTransformColumn;
import com.norsator.symmetric.console.ui.common.CircleIcon;
import com.norsator.symmetric.console.ui.common.IUIController;
import com.norsator.symmetric.console.ui.common.NoPaddingDialog;
import com.norsator.symmetric.console.ui.common.PositionableDiv;
import com.norsator.symmetric.console.ui.common.UiUtils;
import com.norsator.symmetric.console.ui.screen.configure.TransformColumnDetailsDialog;
import com.vaadin.flow.component.AbstractField;
import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.HasValue;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.button.ButtonVariant;
import com.vaadin.flow.component.checkbox.Checkbox;
import com.vaadin.flow.component.contextmenu.MenuItem;
import com.vaadin.flow.component.dialog.Dialog;
import com.vaadin.flow.component.formlayout.FormLayout;
import com.vaadin.flow.component.html.Anchor;
import com.vaadin.flow.component.html.Div;
import com.vaadin.flow.component.html.H2;
import com.vaadin.flow.component.html.H5;
import com.vaadin.flow.component.html.Image;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.icon.Icon;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.menubar.MenuBar;
import com.vaadin.flow.component.menubar.MenuBarVariant;
import com.vaadin.flow.component.orderedlayout.FlexComponent;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.orderedlayout.Scroller;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.radiobutton.RadioButtonGroup;
import com.vaadin.flow.component.radiobutton.RadioGroupVariant;
import com.vaadin.flow.component.select.Select;
import com.vaadin.flow.component.shared.Tooltip;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.data.binder.Binder;
import com.vaadin.flow.data.binder.ValidationException;
import com.vaadin.flow.data.converter.StringToIntegerConverter;
import com.vaadin.flow.data.value.ValueChangeMode;
import com.vaadin.flow.function.SerializablePredicate;

import java.io.Serializable;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.collections4.ListUtils;
import org.apache.commons.lang3.StringUtils;
import org.norsator.db.model.Column;
import org.norsator.db.model.Table;
import org.norsator.symmetric.io.data.transform.ColumnPolicy;
import org.norsator.symmetric.io.data.transform.TargetDmlAction;
import org.norsator.symmetric.io.data.transform.TransformPoint;
import org.norsator.vaadin.ui.common.CommonUiUtils;
import org.norsator.vaadin.ui.common.Label;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sidebar screen shown at progress step index 4. Its constructor adds one TransformLayout per
 * linked direction, and it ends the wizard: next() closes the sidebar instead of returning another
 * screen.
 */
public class TransformDataScreen extends AbstractSidebarScreen {

    private static final long serialVersionUID = 1L;
    
    /**
     * Reassigned each time an add or edit click opens a TransformDialog. TransformDetailsDialog
     * and TransformColumnsDialog save through this field, so they act on whichever TransformDialog
     * was opened last.
     */
    private TransformDialog transformDialog;
    
    /**
     * Reassigned by TransformDialog.mapColumnsForSelection; read here only to forward window
     * resizes while that dialog is open.
     */
    private TransformColumnsDialog transformColumnsDialog;
    
    public TransformDataScreen(IUIController controller, ConfigCanvas canvas) {
        super(controller, canvas, controller.getMessage("Transform Data"), controller.getMessage(
                "Optionally transform data as it gets extracted from the source or loaded into the target."));
        ConfigCanvasEndpoint firstEndpoint = canvas.getFirstEndpoint();
        ConfigCanvasEndpoint secondEndpoint = canvas.getSecondEndpoint();
        // The first-to-second layout is added only when the first endpoint has tables configured
        // toward the second endpoint's GUID; with none there is nothing to transform in that
        // direction.
        if (firstEndpoint.getTableCount(secondEndpoint.getGuid()) > 0) {
            add(new TransformLayout(firstEndpoint, secondEndpoint));
        }
        // The reverse layout needs tables in that direction and two different GUIDs, so an
        // endpoint linked to itself gets a single layout rather than two identical ones.
        if (secondEndpoint.getTableCount(firstEndpoint.getGuid()) > 0
                && !firstEndpoint.getGuid().equals(secondEndpoint.getGuid())) {
            add(new TransformLayout(secondEndpoint, firstEndpoint));
        }
    }
    
    /**
     * Called with the new window size so the open dialogs can move their floating panels. Each
     * dialog is null until first opened and may be closed later, hence both the null and the
     * isOpened checks.
     */
    public void updateDivPosition(int windowHeight, int windowWidth) {
        // If the transform dialog has been opened
        if (transformDialog != null && transformDialog.isOpened()) {
            transformDialog.updateDivPosition(windowHeight, windowWidth);
        }
        
        // If the transform columns dialog has been opened
        if (transformColumnsDialog != null && transformColumnsDialog.isOpened()) {
            transformColumnsDialog.updateDivPosition(windowHeight, windowWidth);
        }
    }
    
    /**
     * Every button made here starts disabled; the dialogs' updateButtonsEnabled methods, or an
     * explicit setEnabled(!readOnly), turn them on later.
     */
    private Button createButton(String text, VaadinIcon vaadinIcon, ComponentEventListener<ClickEvent<Button>> listener) {
        Icon icon = new Icon(vaadinIcon);
        icon.setSize("16px");
        icon.addClassName("contrast");
        icon.getStyle().set("min-width", "16px").set("min-height", "16px").set("padding", "0")
                .set("margin-bottom", "3px");
        
        Button button = new Button(text, icon, listener);
        button.addThemeVariants(ButtonVariant.LUMO_TERTIARY_INLINE, ButtonVariant.LUMO_SMALL);
        button.addClassName("contrast");
        button.setEnabled(false);
        return button;
    }
    
    /**
     * Builds the floating legend that explains dashed versus solid links. The three arguments are
     * message keys resolved through controller.getMessage, and the image variant follows the
     * current UI theme: the dark image is used when the theme list contains "dark". Only the left
     * edge is set here; callers set the top.
     */
    private PositionableDiv createLegend(String headerMessageKey, String dashedMessageKey, String solidMessageKey) {
        H5 legendHeader = new H5(controller.getMessage(headerMessageKey));
        legendHeader.addClassName("less-contrast");
        legendHeader.getStyle().set("font-weight", "700");
        
        Span dashedSpan = new Span(controller.getMessage(dashedMessageKey));
        dashedSpan.addClassName("less-contrast");
        Span solidSpan = new Span(controller.getMessage(solidMessageKey));
        solidSpan.addClassName("less-contrast");
        
        VerticalLayout legendLabelLayout = new VerticalLayout(dashedSpan, solidSpan);
        legendLabelLayout.setMargin(false);
        legendLabelLayout.setPadding(false);
        legendLabelLayout.setSpacing(false);
        
        Image legendImage = UiUtils.createImage(controller.getContextPath(),
                UI.getCurrent().getElement().getThemeList().contains("dark") ? "/icons/dashed_vs_solid_dark.png"
                        : "/icons/dashed_vs_solid.png");
        legendImage.setHeight("50px");
        legendImage.setWidth("122px");
        legendImage.getStyle().set("margin-top", "1px");
        
        VerticalLayout legendLayout = new VerticalLayout(legendHeader,
                new HorizontalLayout(legendLabelLayout, legendImage));
        legendLayout.getStyle().set("margin", "0").set("padding", "8px").set("gap", "0");
        
        PositionableDiv legendDiv = new PositionableDiv();
        legendDiv.setHeight("100px");
        legendDiv.setWidth("260px");
        // Anchored 330px left of the canvas window width, e.g. 1600 gives 1270px; both dialogs'
        // updateDivPosition methods use the same 330 offset after a resize.
        legendDiv.setLeft(canvas.getWindowWidth() - 330 + "px");
        legendDiv.getStyle().set("z-index", "300");
        legendDiv.add(legendLayout);
        return legendDiv;
    }
    
    @Override
    public int getProgressStepperIndex() {
        // The same index is passed to the progress stepper in last() to mark this step complete.
        return 4;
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
    public boolean isFinishVisible() {
        return true;
    }
    
    @Override
    public ISidebarScreen next() {
        // Returning null means no further sidebar screen follows; the sidebar is closed instead.
        canvas.closeSidebarAndClearSelection(false, true);
        return null;
    }
    
    @Override
    public boolean last() {
        // Marks this screen's stepper step complete before reporting that finishing is allowed.
        canvas.getProgressStepper().setStepComplete(getProgressStepperIndex());
        return true;
    }
    
    @Override
    public String getNextButtonTooltip() {
        return controller.getMessage("Close the sidebar");
    }
    
    @Override
    public String getDocAnchor() {
        return "/doc/html/user-guide.html#_transform_configuration";
    }
    
    /**
     * Scrollable block for one source-to-target direction. The header row shows both endpoints
     * with an arrow, the body lists one row per transform set, and the add menu opens a
     * TransformDialog for an extract or load transform.
     */
    class TransformLayout extends Scroller {

        private static final long serialVersionUID = 1L;
        
        private ConfigCanvasEndpoint sourceEndpoint;
        
        private ConfigCanvasEndpoint targetEndpoint;
        
        private Component sourceEndpointIcon;
        
        private Span sourceEndpointIdSpan;
        
        private Icon arrowIcon;
        
        private Component targetEndpointIcon;
        
        private Span targetEndpointIdSpan;
        
        /**
         * Row container that refresh empties and refills from the source endpoint's transform list
         * every time.
         */
        private VerticalLayout transformLayout;
        
        public TransformLayout(ConfigCanvasEndpoint sourceEndpoint, ConfigCanvasEndpoint targetEndpoint) {
            this.sourceEndpoint = sourceEndpoint;
            this.targetEndpoint = targetEndpoint;

            // The endpoint icons and id spans are kept in fields because refresh greys them out or
            // restores them depending on whether any transform exists.
            sourceEndpointIcon = UiUtils.getEndpointIcon(controller.getContextPath(), sourceEndpoint.getType());
            targetEndpointIcon = UiUtils.getEndpointIcon(controller.getContextPath(), targetEndpoint.getType());

            sourceEndpointIdSpan = new Span(sourceEndpoint.getId());
            sourceEndpointIdSpan.addClassName("less-contrast");
            
            arrowIcon = new Icon(VaadinIcon.ARROW_RIGHT);
            arrowIcon.addClassName("less-contrast");
            
            targetEndpointIdSpan = new Span(targetEndpoint.getId());
            targetEndpointIdSpan.addClassName("less-contrast");

            HorizontalLayout linkLayout = new HorizontalLayout(sourceEndpointIcon, sourceEndpointIdSpan, arrowIcon,
                    targetEndpointIcon, targetEndpointIdSpan);
            linkLayout.setDefaultVerticalComponentAlignment(FlexComponent.Alignment.CENTER);

            transformLayout = new VerticalLayout();
            transformLayout.setPadding(false);
            transformLayout.setMargin(false);
            
            MenuBar addTransformBar = new MenuBar();
            addTransformBar.addThemeVariants(MenuBarVariant.LUMO_TERTIARY_INLINE, MenuBarVariant.LUMO_ICON);
            // The intersection cast makes the lambda Serializable so it can be stored with the
            // component. The same listener serves both the main menu item and the "Add extract
            // transform" submenu item, so clicking either one opens a new, empty EXTRACT dialog
            // and stores it in the outer transformDialog field.
            ComponentEventListener<ClickEvent<MenuItem>> extractTransformClickListener = (ComponentEventListener<ClickEvent<MenuItem>> & Serializable) (event) -> {
                transformDialog = new TransformDialog(this, sourceEndpoint, targetEndpoint, TransformPoint.EXTRACT);
                transformDialog.open();
            };
            
            MenuItem addTransformMenuItem = addTransformBar.addItem(controller.getMessage("Add transform"),
                    extractTransformClickListener);
            addTransformMenuItem.getStyle().set("cursor", "pointer");
            addTransformBar.setTooltipText(addTransformMenuItem,
                    controller.getMessage("Open the Define Table Extract Transform dialog"));
            // The dropdown arrow item offers both transform points; only its "Add load transform"
            // entry opens a LOAD dialog.
            MenuItem addTransformDropdown = addTransformBar.addItem(UiUtils.getDropdownIcon());
            addTransformDropdown.getStyle().set("cursor", "pointer");
            addTransformDropdown.getSubMenu().addItem(controller.getMessage("Add extract transform"), extractTransformClickListener);
            addTransformDropdown.getSubMenu().addItem(controller.getMessage("Add load transform"),
                (ComponentEventListener<ClickEvent<MenuItem>> & Serializable) (event) -> {
                    transformDialog = new TransformDialog(this, sourceEndpoint, targetEndpoint, TransformPoint.LOAD);
                    transformDialog.open();
                });
            
            VerticalLayout leftLayout = new VerticalLayout(linkLayout, transformLayout);
            leftLayout.getStyle().set("max-width", "80%");
            
            HorizontalLayout mainLayout = new HorizontalLayout(leftLayout);
            mainLayout.addAndExpand(new Span());
            
            // With write access and valid connection details the bar is added live. Otherwise it
            // is disabled and wrapped in a Div that carries the tooltip, which explains which of
            // the two conditions applies.
            if (!readOnly && !errorMessageVisible) {
                mainLayout.add(addTransformBar);
                mainLayout.setVerticalComponentAlignment(FlexComponent.Alignment.END, addTransformBar);
            } else {
                addTransformBar.setEnabled(false);
                Div addTransformDiv = new Div(addTransformBar);
                Tooltip.forComponent(addTransformDiv).setText(controller
                        .getMessage(readOnly ? "Requires write permission" : "Requires valid connection details"));
                mainLayout.add(addTransformDiv);
                mainLayout.setVerticalComponentAlignment(FlexComponent.Alignment.END, addTransformDiv);
            }
            
            setContent(mainLayout);
            setWidthFull();
            setMaxHeight("42%");
            setScrollDirection(ScrollDirection.VERTICAL);
            
            addClassName("subtle-border-disabled");
            getStyle().set("padding", "0 8px 0 0").set("margin-left", "0");
            // First fill of the rows; the canvas is not refreshed because no transforms changed.
            refresh(false, false);
        }

        /**
         * Rebuilds the rows from the source endpoint's transform list for the target GUID, one row
         * per set with its list index. With no sets, the header is greyed out (grayscale filter
         * and less-contrast class) and one "No transforms configured" row is shown. When
         * refreshCanvas is true, forceRedraw refreshes every endpoint and redraws the whole
         * diagram; otherwise the canvas redraws only if the source endpoint's state changed.
         * Callers force the redraw when the list turns from empty to non-empty or back.
         */
        public void refresh(boolean refreshCanvas, boolean forceRedraw) {
            transformLayout.removeAll();
            
            List<Set<ConfigCanvasTransformTable>> transformList = sourceEndpoint.getTransformList(targetEndpoint.getGuid());
            int transformCount = transformList.size();
            
            if (transformCount > 0) {
                sourceEndpointIcon.getStyle().remove("filter");
                sourceEndpointIdSpan.removeClassName("less-contrast");
                arrowIcon.removeClassName("less-contrast");
                targetEndpointIcon.getStyle().remove("filter");
                targetEndpointIdSpan.removeClassName("less-contrast");
                
                for (int i = 0; i < transformCount; i++) {
                    // The index i is captured by the row's edit and delete handlers, so it must
                    // match the set's position in the endpoint's list.
                    addLayoutForTransformSet(transformList.get(i), i);
                }
                
                removeClassName("subtle-border-disabled");
                addClassName("subtle-border");
            } else {
                sourceEndpointIcon.getStyle().set("filter", "grayscale(1)");
                sourceEndpointIdSpan.addClassName("less-contrast");
                arrowIcon.addClassName("less-contrast");
                targetEndpointIcon.getStyle().set("filter", "grayscale(1)");
                targetEndpointIdSpan.addClassName("less-contrast");
                
                // A null set produces the "No transforms configured" row instead of a transform
                // summary.
                addLayoutForTransformSet(null, 0);
                
                removeClassName("subtle-border");
                addClassName("subtle-border-disabled");
            }
            
            // Refresh the config canvas so the endpoints and the diagram reflect the changed transforms
            if (refreshCanvas) {
                if (forceRedraw) {
                    canvas.refreshEndpoints();
                    canvas.redrawDiagram();
                } else {
                    canvas.redrawDiagramIfStateChanged(sourceEndpoint);
                }
            }
        }
        
        /**
         * Builds one summary row: a label with the table count, transform point and source
         * catalog/schema, an edit icon unless an error message is visible, and a delete icon when
         * writable. A null set yields the placeholder label only.
         */
        private void addLayoutForTransformSet(Set<ConfigCanvasTransformTable> transformSet, int index) {
            Label label = new Label();
            label.addClassName("less-contrast");
            
            if (transformSet != null) {
                // Counts distinct fully qualified source table names, so transforms A to X, A to Y
                // and B to Z give "Transforming 2 tables" rather than 3.
                Set<String> sourceTableNameSet = new HashSet<String>();
                for (ConfigCanvasTransformTable transform : transformSet) {
                    sourceTableNameSet.add(transform.getFullyQualifiedSourceTableName());
                }
                int sourceTableCount = sourceTableNameSet.size();

                String labelText = controller.getMessage("Transforming <b>%d</b> table", sourceTableCount); 
                
                // The plural "s" is appended to the already formatted message, e.g. "Transforming
                // <b>2</b> table" becomes "... tables"; a count of 1 stays singular.
                if (sourceTableCount > 1) {
                    labelText += "s";
                }
                
                // Only the first transform is read for the point, catalog and schema, so the set
                // is treated as sharing all three values.
                ConfigCanvasTransformTable transform = transformSet.iterator().next();
                
                // Every transform in the set should have the same transform point (extract/load)
                String transformPoint = StringUtils.capitalize(transform.getTransformPoint().toString().toLowerCase());
                // The enum name is lowercased and then capitalized, so EXTRACT is shown as
                // "Extract".
                labelText += " (<b>" + transformPoint + "</b>, ";
                
                // A blank original catalog falls back to the endpoint's default; when both are
                // blank the catalog part is left out of the label.
                String sourceCatalog = StringUtils.defaultIfBlank(transform.getOriginalSourceCatalogName(),
                        sourceEndpoint.getDefaultCatalog());
                
                if (StringUtils.isNotBlank(sourceCatalog)) {
                    labelText += controller.getMessage("Source Catalog") + ": <b>" + sourceCatalog + "</b>, ";
                }
                
                String sourceSchema = StringUtils.defaultIfBlank(transform.getOriginalSourceSchemaName(),
                        sourceEndpoint.getDefaultSchema());
                
                if (StringUtils.isNotBlank(sourceSchema)) {
                    labelText += controller.getMessage("Source Schema") + ": <b>" + sourceSchema + "</b>, ";
                }
                
                // Drops the trailing ", " left by whichever part came last and closes the
                // parenthesis. For example "Transforming <b>1</b> table (<b>Load</b>, " with no
                // catalog or schema becomes "Transforming <b>1</b> table (<b>Load</b>)".
                labelText = labelText.substring(0, labelText.length() - 2) + ")";
                
                label.setText(labelText);
                HorizontalLayout transformMapLayout = new HorizontalLayout(label);
                
                // The edit icon opens the dialog in both modes; only its tooltip switches between
                // View and Edit with read-only access.
                if (!errorMessageVisible) {
                    Icon editIcon = new Icon(VaadinIcon.EDIT);
                    editIcon.setSize("20px");
                    editIcon.setColor("var(--lumo-primary-text-color)");
                    editIcon.getStyle().set("min-height", "20px").set("min-width", "20px").set("margin", "4px 0 0 8px")
                            .set("cursor", "pointer");
                    editIcon.addClickListener((ComponentEventListener<ClickEvent<Icon>> & Serializable) (event) -> {
                        // Reopens the dialog with this set's transform point and list index, so
                        // the dialog edits a copy of exactly this set and Save replaces it at the
                        // same index.
                        transformDialog = new TransformDialog(this, sourceEndpoint, targetEndpoint,
                                transform.getTransformPoint(), index);
                        transformDialog.open();
                    });
                    editIcon.setTooltipText(controller.getMessage(readOnly ? "View transform(s)" : "Edit transform(s)"));
                    transformMapLayout.add(editIcon);
                }
                
                if (!readOnly) {
                    // The padding makes room for the delete icon, which is placed before the
                    // label.
                    label.getStyle().set("padding-left", "8px");
                    
                    CircleIcon deleteIcon = new CircleIcon(controller.getContextPath(), VaadinIcon.CLOSE_SMALL);
                    deleteIcon.addClickListener((Runnable) () -> {
                        // Removes the set by index, then clears the target's incoming-transformed
                        // flag for this link once no set is left. The refresh forces a full canvas
                        // redraw only in that last case; otherwise it redraws only if the source
                        // endpoint's state changed.
                        sourceEndpoint.removeTransforms(targetEndpoint.getGuid(), index);
                        boolean removedAllTransforms = false;
                        
                        // If the final transform set for this source endpoint was removed, remove incoming transformed
                        if (sourceEndpoint.getTransformList(targetEndpoint.getGuid()).isEmpty()) {
                            targetEndpoint.setIncomingTransformedForLink(sourceEndpoint.getGuid(), false);
                            removedAllTransforms = true;
                        }
                        refresh(true, removedAllTransforms);
                    });
                    Tooltip.forComponent(deleteIcon).setText(controller.getMessage("Remove transform(s)"));
                    transformMapLayout.addComponentAsFirst(deleteIcon);
                }
                
                transformMapLayout.setPadding(false);
                transformMapLayout.setMargin(false);
                transformMapLayout.setSpacing(false);
                transformLayout.add(transformMapLayout);
            } else {
                label.setText(controller.getMessage("No transforms configured"));
                transformLayout.add(label);
            }
        }
        
    }
    
    /**
     * Full-size dialog that edits one transform set for a source-to-target link at one transform
     * point. The constructor gathers the source tables (and, for LOAD, the link's extract
     * transforms), deep-copies the set being edited into transformSet, and builds the
     * catalog/schema selectors, diagram scroller and floating panels. refreshDiagram rebuilds the
     * diagram from the table lists, filters and selection, and the diagram calls back through the
     * public *Event methods. Nothing reaches the source endpoint until Save.
     */
    class TransformDialog extends NoPaddingDialog {

        private static final long serialVersionUID = 1L;
        
        private final Logger log = LoggerFactory.getLogger(getClass());
        
        /**
         * Appended to the names of tables produced by extract transforms, which are shown as
         * source tables in LOAD dialogs. Many methods strip it again (removeEnd, substring or
         * replace) to recover the real table name. Since allExtractTransformList is filled only
         * for LOAD, EXTRACT dialogs never see suffixed names.
         */
        private final String TRANSFORMED_SUFFIX = " <span style=\"color: var(--lumo-primary-color-50pct);\">(transformed)</span>";

        // All tables from the source and target (respectively) shown in the diagram.
        private List<ConfigCanvasTable> sourceTableList = new ArrayList<ConfigCanvasTable>();
        /**
         * Tables synthesized in refreshDiagram from extract transforms, named with
         * TRANSFORMED_SUFFIX; it stays empty for EXTRACT dialogs. ListUtils.union always lists
         * these before the base source tables.
         */
        private List<ConfigCanvasTable> transformedTableList = new ArrayList<ConfigCanvasTable>();
        /**
         * Target tables for the selected target catalog/schema, read from the endpoint cache or
         * the DDL reader, plus stub tables for transform targets that are missing from the
         * database.
         */
        private List<ConfigCanvasTable> targetTableList = new ArrayList<ConfigCanvasTable>();

        // Names of the tables currently visible in the diagram, sorted case-insensitively
        private Set<String> viewableSourceTableNameSet = new TreeSet<String>(
                (first, second) -> first.toLowerCase().compareTo(second.toLowerCase()));
        /**
         * Names only: a viewable name implies the currently selected catalog and schema of its
         * side, so lookups elsewhere recheck catalog and schema against the dropdowns.
         */
        private Set<String> viewableTargetTableNameSet = new TreeSet<String>(
                (first, second) -> first.toLowerCase().compareTo(second.toLowerCase()));

        // Working copy of the transforms being edited, written back to the source endpoint on save
        private Set<ConfigCanvasTransformTable> transformSet = new HashSet<ConfigCanvasTransformTable>();

        // List to track any incoming extract transforms available for use when populating columns (see populateColumnNames())
        private List<ConfigCanvasTransformTable> allExtractTransformList = new ArrayList<ConfigCanvasTransformTable>();
        /**
         * Source endpoint tables toward this target. For LOAD, tables already consumed by an
         * extract transform are left out. populateColumnNames searches this list for a transform's
         * source columns.
         */
        private List<ConfigCanvasTable> allSourceTableList = new ArrayList<ConfigCanvasTable>();

        private ConfigCanvasEndpoint sourceEndpoint;
        private ConfigCanvasEndpoint targetEndpoint;
        private TransformPoint transformPoint;
        /**
         * Tables whose names start with this prefix, compared case-insensitively, are hidden in
         * filterTables; "sym_" is used when no engine is available.
         */
        private String tablePrefix;
        private ConfigCanvasSourceToTargetLayout sourceToTargetLayout;
        /**
         * Set while a catalog change refreshes the schema list, so the schema listener skips its
         * own diagram refresh and the catalog listener refreshes once afterwards.
         */
        private boolean preventDiagramRefresh;
        private Scroller diagramScroller;
        /**
         * Replaced by a new instance on every refreshDiagram, which passes the previous instance's
         * detail to the new one.
         */
        private TransformDiagram diagram;
        private RadioButtonGroup<String> tableVisibilityGroup;
        private PositionableDiv tableVisibilityDiv;
        private Button editButton;
        private Div editDiv;
        private Tooltip editTooltip;
        private Button mapColumnsButton;
        private Div mapColumnsDiv;
        private Tooltip mapColumnsTooltip;
        private Button deleteButton;
        private Div deleteDiv;
        private Tooltip deleteTooltip;
        private PositionableDiv diagramActionDiv;
        private PositionableDiv legendDiv;
        // These 2 variables track the currently selected table from the diagram
        private ConfigCanvasTable selectedSourceTable;
        private ConfigCanvasTable selectedTargetTable;

        public TransformDialog(TransformLayout transformLayout, ConfigCanvasEndpoint sourceEndpoint,
                ConfigCanvasEndpoint targetEndpoint, TransformPoint transformPoint) {
            // Index -1 means a new, empty set. Save then writes only if at least one transform was
            // added.
            this(transformLayout, sourceEndpoint, targetEndpoint, transformPoint, -1);
        }

        public TransformDialog(TransformLayout transformLayout, ConfigCanvasEndpoint sourceEndpoint,
                ConfigCanvasEndpoint targetEndpoint, TransformPoint transformPoint, int transformSetIndex) {
            // The title is one of four messages chosen by transform point and read-only state.
            // Read-only dialogs get no close-button tooltip.
            super(controller.getMessage(TransformPoint.LOAD.equals(transformPoint)
                    ? readOnly ? "View Table Load Transform" : "Define Table Load Transform"
                    : readOnly ? "View Table Extract Transform" : "Define Table Extract Transform"),
                    controller.getContextPath(), VaadinIcon.TABLE,
                    readOnly ? null : controller.getMessage("Close the dialog without saving any transforms"));
            this.sourceEndpoint = sourceEndpoint;
            this.targetEndpoint = targetEndpoint;
            this.transformPoint = transformPoint;
            
            // For LOAD, every transform from this link's EXTRACT sets is collected; each set's
            // point is judged by its first element. These transforms supply the "(transformed)"
            // source tables and extra source columns.
            if (TransformPoint.LOAD.equals(transformPoint)) {
                for (Set<ConfigCanvasTransformTable> otherTransformSet : sourceEndpoint.getTransformList(targetEndpoint.getGuid())) {
                    if (TransformPoint.EXTRACT.equals(otherTransformSet.iterator().next().getTransformPoint())) {
                        allExtractTransformList.addAll(otherTransformSet);
                    }
                }
            }
            
            for (ConfigCanvasTable table : sourceEndpoint.getAllTables(targetEndpoint.getGuid())) {
                // Source tables for LOAD transforms must exclude tables with cached EXTRACT transforms
                if (TransformPoint.LOAD.equals(transformPoint) && hasTableBeenTransformed(table)) {
                    continue;
                }
                
                allSourceTableList.add(table);
            }
            
            // If an existing, non-empty transform set was selected to edit
            if (transformSetIndex >= 0) {
                // Gson's default excludes transient as well as static fields; listing only STATIC
                // makes transient fields part of the JSON too. Serializing and parsing back
                // produces new objects, so dialog edits do not touch the endpoint's stored set
                // until Save replaces it.
                Gson gson = new GsonBuilder().excludeFieldsWithModifiers(Modifier.STATIC).create();
                transformSet = gson.fromJson(gson.toJson(sourceEndpoint.getTransformList(targetEndpoint.getGuid()).get(transformSetIndex)),
                        new TypeToken<Set<ConfigCanvasTransformTable>>() {}.getType());

                for (ConfigCanvasTransformTable transform : transformSet) {
                    // Only populate the column names if they haven't yet been initialized
                    if (transform.getSourceColumnNames().isEmpty() && transform.getTargetColumnNames().isEmpty()) {
                        populateColumnNames(transform);
                        
                        for (ConfigCanvasTransformTable.ConfigCanvasTransformColumn transformColumn : transform.getTransformColumns()) {
                            String targetColumnName = transformColumn.getTargetColumnName();
                            
                            if (!"remove".equals(transformColumn.getTransformType())) {
                                // Previously added columns (existing in the transform but missing from the database) must be re-added now
                                if (!transform.getTargetColumnNames().stream()
                                        .anyMatch(c -> StringUtils.equalsIgnoreCase(c, targetColumnName))) {
                                    transform.getTargetColumnNames().add(targetColumnName);
                                    transform.getAddedColumnNames().add(targetColumnName);
                                }
                            }
                        }
                    }
                }
            }
            
            // With no engine, the prefix falls back to "sym_".
            tablePrefix = controller.getSymmetricEngine() != null ? controller.getSymmetricEngine().getTablePrefix() : "sym_";
            
            setSizeFull();
            setCloseOnOutsideClick(false);

            addClassName("base-color-footer");
            
            // The targetCatalogList will not change throughout the dialog's lifetime
            List<String> targetCatalogList = getCatalogs(false);
            Collections.sort(targetCatalogList, String.CASE_INSENSITIVE_ORDER);
            
            // Anonymous subclass that overrides the layout's hooks for the catalog/schema
            // selectors and the filter fields, so all data and listeners come from this dialog's
            // lists and transformSet. The layout is initialized with init() after it is created.
            sourceToTargetLayout = new ConfigCanvasSourceToTargetLayout(controller, sourceEndpoint, targetEndpoint,
                    null, null, true, true, false) {

                private static final long serialVersionUID = 1L;

                @Override
                protected void initCatalogSchemaFields(boolean source, Select<String> catalogSelect, Select<String> schemaSelect) {
                    if (source) {
                        // Source catalogs and schemas come from the tables configured on the source endpoint
                        TransformDialog.this.refreshSourceCatalogs();
                        TransformDialog.this.refreshSchemas(true);
                    } else {
                        // Without any target catalogs the target Catalog dropdown is hidden, and
                        // the value and listener steps below are skipped because they check
                        // visibility.
                        if (targetCatalogList != null && !targetCatalogList.isEmpty() && targetCatalogList.get(0) != null) {
                            catalogSelect.setItems(targetCatalogList);
                        } else {
                            // Without any target catalogs, hide the Catalog dropdown for the target endpoint
                            catalogSelect.setVisible(false);
                        }
                    }
                    
                    if (catalogSelect.isVisible()) {
                        // Only client changes react. A source catalog change empties the working
                        // transformSet, since a set covers only one source catalog/schema. The
                        // schema list is then refreshed with preventDiagramRefresh set, so its
                        // listener does not redraw, and one refreshDiagram reloads only the side
                        // that changed (source tables or target tables).
                        catalogSelect.addValueChangeListener((HasValue.ValueChangeListener<AbstractField.ComponentValueChangeEvent<Select<String>, String>> & Serializable) (event) -> {
                            if (event.isFromClient()) {
                                if (source) {
                                    transformSet.clear();
                                }
                                
                                preventDiagramRefresh = true;
                                TransformDialog.this.refreshSchemas(source);
                                preventDiagramRefresh = false;
                                TransformDialog.this.refreshDiagram(source, !source);
                            }
                        });
                        
                        if (!source) {
                            // The default target Catalog should be stored and retrieved from a transform if possible
                            String catalog;
                            
                            // The target catalog comes from the first transform's target catalog,
                            // then the endpoint default, then the first dropdown item; the schema
                            // below follows the same order.
                            if (!transformSet.isEmpty()) {
                                catalog = StringUtils.defaultIfBlank(transformSet.iterator().next().getTargetCatalogName(),
                                        targetEndpoint.getDefaultCatalog());
                            } else {
                                catalog = targetEndpoint.getDefaultCatalog();
                            }

                            if (catalog == null && catalogSelect.getListDataView().getItemCount() > 0) {
                                // Fall back to the first Catalog in the dropdown
                                catalog = catalogSelect.getListDataView().getItem(0);
                            }
                            
                            catalogSelect.setValue(catalog);
                        }
                    }
                    
                    String schema;
                    
                    // The source schema uses the first transform's original source schema, while
                    // the target schema uses its target schema; both fall back to the endpoint
                    // default when blank.
                    if (source) {
                        if (!transformSet.isEmpty()) {
                            schema = StringUtils.defaultIfBlank(transformSet.iterator().next().getOriginalSourceSchemaName(),
                                    sourceEndpoint.getDefaultSchema());
                        } else {
                            schema = sourceEndpoint.getDefaultSchema();
                        }
                    } else {
                        if (!transformSet.isEmpty()) {
                            schema = StringUtils.defaultIfBlank(transformSet.iterator().next().getTargetSchemaName(),
                                    targetEndpoint.getDefaultSchema());
                        } else {
                            schema = targetEndpoint.getDefaultSchema();
                        }
                    }
                    
                    // With no transform value and no default, the first listed schema is chosen,
                    // if the list has any.
                    if (schema == null && schemaSelect.getListDataView().getItemCount() > 0) {
                        schema = schemaSelect.getListDataView().getItem(0);
                    }

                    // Update the target Schema dropdown options before setting its value
                    if (!source) {
                        // The target schema items must exist before setValue below; the source
                        // items were already loaded by refreshSchemas(true) earlier in this
                        // method.
                        TransformDialog.this.refreshSchemas(false);
                    }
                    
                    // The value is set before the listener is added, so this initial choice
                    // neither clears transformSet nor redraws. The listener that follows has no
                    // isFromClient check: programmatic changes, such as refreshSchemas after a
                    // catalog change, also clear a source set, even while preventDiagramRefresh
                    // suppresses the redraw.
                    schemaSelect.setValue(schema);
                    schemaSelect.addValueChangeListener((HasValue.ValueChangeListener<AbstractField.ComponentValueChangeEvent<Select<String>, String>> & Serializable) (event) -> {
                        if (source) {
                            transformSet.clear();
                        }
                        
                        if (!preventDiagramRefresh) {
                            TransformDialog.this.refreshDiagram(source, !source);
                        }
                    });
                }

                @Override
                protected void initFilterField(boolean source, TextField filterField, HorizontalLayout filterLayout) {
                    // Typing in either filter redraws after 500 ms without reloading any table
                    // list; only the viewable name sets change.
                    filterField.setValueChangeTimeout(500);
                    filterField.addValueChangeListener((HasValue.ValueChangeListener<AbstractField.ComponentValueChangeEvent<TextField, String>> & Serializable) (event) -> {
                        TransformDialog.this.refreshDiagram(false, false);
                    });
                }
                
            };
            sourceToTargetLayout.init();
                        
            // Tall container that gives the diagram scroller its scrollable height
            Div sizingDiv = new Div();
            // Placeholder content with a fixed scroll height; refreshDiagram replaces the
            // scroller's content with the diagram.
            sizingDiv.setHeight("8000px");
            sizingDiv.setWidthFull();
            
            diagramScroller = new Scroller(sizingDiv);
            diagramScroller.setSizeFull();
            diagramScroller.setScrollDirection(Scroller.ScrollDirection.VERTICAL);
            
            tableVisibilityGroup = new RadioButtonGroup<String>();
            // filterTables compares the chosen value with these same translated strings, so the
            // labels here and there must come from the same message keys.
            tableVisibilityGroup.setItems(controller.getMessage("Show all"), controller.getMessage("Show mapped only"),
                    controller.getMessage("Show unmapped only"));
            tableVisibilityGroup.addThemeVariants(RadioGroupVariant.LUMO_VERTICAL);
            tableVisibilityGroup.setValue(controller.getMessage("Show all"));
            tableVisibilityGroup.addValueChangeListener((HasValue.ValueChangeListener<AbstractField.ComponentValueChangeEvent<RadioButtonGroup<String>, String>> & Serializable) (event) -> {
                refreshDiagram(false, false);
            });
            
            tableVisibilityDiv = new PositionableDiv();
            tableVisibilityDiv.setHeight("98px");
            tableVisibilityDiv.setWidth("200px");
            // Placed 270px left of the window width; updateDivPosition reapplies that offset after
            // a resize.
            tableVisibilityDiv.setLeft(canvas.getWindowWidth() - 270 + "px");
            tableVisibilityDiv.getStyle().set("z-index", "300");
            tableVisibilityDiv.add(tableVisibilityGroup);

            // The Edit and Map Columns buttons and their tooltips are rewritten by
            // updateButtonsEnabled whenever the selection or the diagram changes.
            editButton = createButton(controller.getMessage(readOnly ? "View Details" : "Edit"),
                    VaadinIcon.EDIT, (ComponentEventListener<ClickEvent<Button>> & Serializable) (event) -> {
                editSelection();
            });
            
            editDiv = new Div(editButton);
            editDiv.getStyle().set("margin", "4px 0 0 12px");
            
            editTooltip = Tooltip.forComponent(editDiv).withPosition(Tooltip.TooltipPosition.START)
                    .withText(controller.getMessage("Select exactly 1 transform first"));
            
            mapColumnsButton = createButton(controller.getMessage(readOnly ? "View Columns" : "Map Columns"),
                    VaadinIcon.SITEMAP, (ComponentEventListener<ClickEvent<Button>> & Serializable) (event) -> {
                mapColumnsForSelection();
            });
            
            mapColumnsDiv = new Div(mapColumnsButton);
            mapColumnsDiv.getStyle().set("margin", "4px 0 0 12px");
                        
            mapColumnsTooltip = Tooltip.forComponent(mapColumnsDiv)
                    .withPosition(Tooltip.TooltipPosition.START)
                    .withText(controller.getMessage("Select exactly 1 transform first"));
            
            // Delete stays disabled in read-only mode, which its initial tooltip already states.
            deleteButton = createButton(controller.getMessage("Delete"), VaadinIcon.TRASH, e -> {
                deleteSelection();
            });
            
            deleteDiv = new Div(deleteButton);
            deleteDiv.getStyle().set("margin", "4px 0 0 12px");
            
            deleteTooltip = Tooltip.forComponent(deleteDiv)
                    .withPosition(Tooltip.TooltipPosition.START)
                    .withText(controller.getMessage(readOnly ? "Requires write permission" : "Select 1 or more transforms first"));

            VerticalLayout diagramActionLayout = new VerticalLayout(editDiv, mapColumnsDiv, deleteDiv);
            diagramActionLayout.setMargin(false);
            diagramActionLayout.setPadding(false);
            diagramActionLayout.setSpacing(false);
            
            diagramActionDiv = new PositionableDiv();
            diagramActionDiv.setHeight("94px");
            diagramActionDiv.setWidth("140px");
            
            // Position the floating divs lower when the source Catalog/Schema fields are shown
            if (sourceToTargetLayout.areSourceCatalogSchemaFieldsVisible()) {
                tableVisibilityDiv.setTop("336px");
                diagramActionDiv.setTop("446px");
            } else {
                tableVisibilityDiv.setTop("243px");
                diagramActionDiv.setTop("353px");
            }
            
            diagramActionDiv.setLeft(canvas.getWindowWidth() - 210 + "px");
            diagramActionDiv.getStyle().set("z-index", "300");
            diagramActionDiv.add(diagramActionLayout);

            legendDiv = createLegend("Table Mapping", "Auto Mapped", "User Mapped");
            // The legend sits 214px above the bottom of the window; updateDivPosition recomputes
            // this after a resize.
            legendDiv.setTop(canvas.getWindowHeight() - 214 + "px");
            
            Div diagramPaddingDiv = new Div(diagramScroller, tableVisibilityDiv, diagramActionDiv, legendDiv);
            // A zero height combined with expand below lets the flex layout size this container
            // from the remaining space rather than from its 8000px content.
            diagramPaddingDiv.setHeight("0");
            diagramPaddingDiv.setWidthFull();
            diagramPaddingDiv.getStyle().set("padding", "0 8px 8px 8px");

            mainLayout.add(sourceToTargetLayout, diagramPaddingDiv);
            mainLayout.setPadding(false);
            mainLayout.setSpacing(false);
            mainLayout.expand(diagramPaddingDiv);
            
            Anchor helpAnchor = canvas.createHelpAnchor(getDocAnchor());
            helpAnchor.getStyle().set("margin-right", "auto");
            
            if (readOnly) {
                // Only display the Close button, not a Cancel/Save button set
                getFooter().add(helpAnchor,
                        new Button(controller.getMessage("Close"), (event) -> this.close()));
            } else {
                Button cancelButton = new Button(controller.getMessage("Cancel"), (event) -> {
                    this.close();
                });
                cancelButton.addThemeVariants(ButtonVariant.LUMO_TERTIARY);
                cancelButton.getStyle().set("margin-right", "10px");
                cancelButton.setTooltipText(controller.getMessage("Close the dialog without saving any transforms"));
                
                Button saveButton = UiUtils.createPrimaryButton(controller.getMessage("Save"),
                        (ComponentEventListener<ClickEvent<Button>> & Serializable) (event) -> {
                    // Save writes when an existing set was edited, even if it is now empty, or
                    // when a new set has transforms. It records whether the list was empty,
                    // removes the old set at its index, makes every transform ID unique within the
                    // canvas context, and inserts the set. It then sets the target's
                    // incoming-transformed flag for this link and refreshes the layout, forcing a
                    // full redraw when transforms appeared for the first time or all were removed.
                    if (transformSetIndex >= 0 || !transformSet.isEmpty()) {
                        String targetEndpointGuid = targetEndpoint.getGuid();
                        List<Set<ConfigCanvasTransformTable>> transformList = sourceEndpoint.getTransformList(targetEndpointGuid);
                        
                        boolean addedFirstTransform = transformList.isEmpty();
                        
                        if (transformSetIndex >= 0) {
                            sourceEndpoint.removeTransforms(targetEndpointGuid, transformSetIndex);
                        }
                        
                        Set<String> transformIdSet = canvas.getContext().getAllTransformIds();

                        for (ConfigCanvasTransformTable transform : transformSet) {
                            String newId = transform.getId();

                            // Starts from the transform's own ID and, while that ID is already
                            // taken, tries generateDefaultId(2), then generateDefaultId(3), and so
                            // on. Each ID chosen is added to transformIdSet, so two transforms in
                            // the same set cannot receive the same one.
                            for (int i = 2; transformIdSet.contains(newId); newId = transform.generateDefaultId(i++));

                            transform.setId(newId);
                            transformIdSet.add(newId);
                        }
                        
                        sourceEndpoint.addTransforms(targetEndpointGuid, transformSet, transformSetIndex);
                        
                        boolean removedAllTransforms = !addedFirstTransform && transformList.isEmpty();
                        targetEndpoint.setIncomingTransformedForLink(sourceEndpoint.getGuid(), !removedAllTransforms);
                        transformLayout.refresh(true, addedFirstTransform || removedAllTransforms);
                    }
                    
                    this.close();
                });
                saveButton.setTooltipText(controller.getMessage("Save the transform(s) and close the dialog"));
                getFooter().add(helpAnchor, cancelButton, saveButton);
            }
            
            // The first draw loads both the source and the target table lists; later redraws
            // reload only what changed.
            refreshDiagram(true, true);
            
            addOpenedChangeListener((ComponentEventListener<Dialog.OpenedChangeEvent> & Serializable) (event) -> {
                // The canvas's delete shortcut is off while this dialog is open and back on when
                // it closes.
                canvas.toggleDeleteShortcut(!event.isOpened());
            });
        }
        
        /**
         * Uses the same offsets as the constructor (270, 210, 214 and 330), then redraws the
         * diagram.
         */
        public void updateDivPosition(int windowHeight, int windowWidth) {
            tableVisibilityDiv.setLeft(windowWidth - 270 + "px");
            diagramActionDiv.setLeft(windowWidth - 210 + "px");
            legendDiv.setTop(windowHeight - 214 + "px");
            legendDiv.setLeft(windowWidth - 330 + "px");
            refreshDiagram(false, false);
        }

        /**
         * Appends the column names that the columns dialog needs. Source columns come from the
         * matching entry in allSourceTableList, which is matched on its target catalog/schema
         * because createTransform stores those as the transform's source catalog/schema. For LOAD,
         * they also include non-remove and implied columns of extract transforms that output into
         * this source table. Target columns come from the live target table, or from the
         * transform's own non-remove columns when that table does not exist.
         */
        public void populateColumnNames(ConfigCanvasTransformTable transform) {
            String sourceCatalog = transform.getSourceCatalogName();
            String sourceSchema = transform.getSourceSchemaName();
            String sourceTableName = transform.getSourceTableName();
            
            for (ConfigCanvasTable sourceTable : allSourceTableList) {
                if (StringUtils.equals(sourceTable.getTargetCatalog(), sourceCatalog)
                        && StringUtils.equals(sourceTable.getTargetSchema(), sourceSchema)
                        && sourceTable.getName().equals(sourceTableName)) {
                    // Table columns are read from the database lazily, once per table; afterwards
                    // the cached columns on the table object are reused.
                    if (sourceTable.getColumnCount() == 0) {
                        Table dbTable = sourceEndpoint.getDatabasePlatform().getDdlReader().readTable(
                                sourceTable.getCatalog(), sourceTable.getSchema(), sourceTable.getName());
                        sourceTable.addColumns(dbTable.getColumnsAsList());
                    }
                    
                    transform.getSourceColumnNames().addAll(sourceTable.getColumnNames());
                    transform.getSourcePrimaryKeyColumnNames().addAll(sourceTable.getPrimaryKeyColumnNames());
                }
            }
            
            // Add columns found from incoming extract transforms
            for (ConfigCanvasTransformTable otherTransform : allExtractTransformList) {
                // Chains a LOAD transform onto the output of an extract transform: the extract's
                // target catalog, schema and table must equal this transform's source catalog,
                // schema and table.
                if (StringUtils.equals(otherTransform.getTargetCatalogName(), sourceCatalog)
                        && StringUtils.equals(otherTransform.getTargetSchemaName(), sourceSchema)
                        && otherTransform.getTargetTableName().equals(sourceTableName)) {
                    for (ConfigCanvasTransformTable.ConfigCanvasTransformColumn column : otherTransform.getTransformColumns()) {
                        if (!"remove".equals(column.getTransformType())) {
                            String columnName = column.getTargetColumnName();
                            transform.getSourceColumnNames().add(columnName);
                            
                            if (column.isPrimaryKey()) {
                                transform.getSourcePrimaryKeyColumnNames().add(columnName);
                            }
                        }
                    }
                    
                    // The transform columns don't include the transform's implied columns
                    for (Column impliedColumn : otherTransform.getImpliedColumnSet()) {
                        String columnName = impliedColumn.getName();
                        transform.getSourceColumnNames().add(columnName);
                        
                        if (impliedColumn.isPrimaryKey()) {
                            transform.getSourcePrimaryKeyColumnNames().add(columnName);
                        }
                    }
                }
            }
            
            // If the target table doesn't exist, its columns are stubbed out using the transform columns
            Table targetTable = targetEndpoint.getDatabasePlatform().getDdlReader().readTable(
                    transform.getTargetCatalogName(), transform.getTargetSchemaName(), transform.getTargetTableName());
            
            if (targetTable != null) {
                transform.getTargetColumnNames().addAll(Arrays.asList(targetTable.getColumnNames()));
                transform.getTargetPrimaryKeyColumnNames().addAll(Arrays.asList(targetTable.getPrimaryKeyColumnNames()));
            } else {
                for (ConfigCanvasTransformTable.ConfigCanvasTransformColumn transformColumn : transform.getTransformColumns()) {
                    if (!"remove".equals(transformColumn.getTransformType())) {
                        transform.getTargetColumnNames().add(transformColumn.getTargetColumnName());
                    }
                }
            }
        }
        
        /**
         * Rebuilds the diagram. The flags reload the source lists (transformed and base tables)
         * and the target list. The method then recomputes the viewable name sets, fills the
         * diagram's table sets, keeps or clears each side's selection, and builds manual links
         * from transformSet and automatic links for same-named tables. Finally it updates the
         * action buttons and swaps the new diagram into the scroller.
         */
        private void refreshDiagram(boolean refreshSourceTables, boolean refreshTargetTables) {
            String selectedSourceCatalog = sourceToTargetLayout.getSelectedCatalog(true);
            String selectedSourceSchema = sourceToTargetLayout.getSelectedSchema(true);
            
            // Rebuild the source table lists for the selected source Catalog and Schema
            if (refreshSourceTables) {
                // Extract transforms whose original source catalog/schema (blank values take the
                // source defaults) match the selected source catalog/schema become "(transformed)"
                // tables. Transforms with the same target table share one table, and their columns
                // are merged without duplicates: two extract transforms into ORDERS give one
                // "ORDERS (transformed)" table holding the union of their columns.
                transformedTableList.clear();
                
                // For LOAD transforms, add incoming extracted tables
                for (ConfigCanvasTransformTable transform : allExtractTransformList) {
                    String originalSourceCatalog = StringUtils.defaultIfBlank(transform.getOriginalSourceCatalogName(),
                            sourceEndpoint.getDefaultCatalog());
                    String originalSourceSchema = StringUtils.defaultIfBlank(transform.getOriginalSourceSchemaName(),
                            sourceEndpoint.getDefaultSchema());
                    
                    if (StringUtils.equals(selectedSourceCatalog, originalSourceCatalog)
                            && StringUtils.equals(selectedSourceSchema, originalSourceSchema)) {
                        String tableName = transform.getTargetTableName() + TRANSFORMED_SUFFIX;

                        ConfigCanvasTable transformedTable = null;
                        for (ConfigCanvasTable table : transformedTableList) {
                            // This lookup compares the raw original catalog and schema, not the
                            // defaulted values used by the match above.
                            if (StringUtils.equals(transform.getOriginalSourceCatalogName(), table.getCatalog())
                                    && StringUtils.equals(transform.getOriginalSourceSchemaName(), table.getSchema())
                                    && tableName.equals(table.getName())) {
                                transformedTable = table;
                                break;
                            }
                        }

                        if (transformedTable == null) {
                            transformedTable = new ConfigCanvasTable(transform.getOriginalSourceCatalogName(),
                                    transform.getOriginalSourceSchemaName(), tableName,
                                    transform.getTargetCatalogName(), transform.getTargetSchemaName());
                            transformedTable.setSourceTableExists(true);
                            transformedTableList.add(transformedTable);
                        }
                        
                        for (ConfigCanvasTransformTable.ConfigCanvasTransformColumn column : transform.getTransformColumns()) {
                            if (!"remove".equals(column.getTransformType())) {
                                String columnName = column.getTargetColumnName();
                                
                                if (!transformedTable.hasColumnWithName(columnName)) {
                                    transformedTable.addColumn(columnName, column.isPrimaryKey());
                                }
                            }
                        }

                        for (Column impliedColumn : transform.getImpliedColumnSet()) {
                            if (!transformedTable.hasColumnWithName(impliedColumn.getName())) {
                                transformedTable.addColumn(impliedColumn.getName(), impliedColumn.isPrimaryKey());
                            }
                        }
                    }
                }
                
                sourceTableList.clear();
                
                // Base source tables in the selected catalog/schema, skipping any table whose
                // target catalog, schema and name equal an extract transform's target.
                for (ConfigCanvasTable table : sourceEndpoint.getAllTables(targetEndpoint.getGuid())) {
                    String catalog = StringUtils.defaultIfBlank(table.getCatalog(), sourceEndpoint.getDefaultCatalog());
                    String schema = StringUtils.defaultIfBlank(table.getSchema(), sourceEndpoint.getDefaultSchema());
                    
                    if (StringUtils.equals(selectedSourceCatalog, catalog)
                            && StringUtils.equals(selectedSourceSchema, schema)) {
                        // For LOAD transforms, don't add base source tables that have already been transformed
                        boolean extractTransformExists = false;
                        
                        for (ConfigCanvasTransformTable transform : allExtractTransformList) {
                            if (StringUtils.equals(table.getTargetCatalog(), transform.getTargetCatalogName())
                                    && StringUtils.equals(table.getTargetSchema(), transform.getTargetSchemaName())
                                    && table.getName().equals(transform.getTargetTableName())) {
                                extractTransformExists = true;
                                break;
                            }
                        }
                        
                        if (!extractTransformExists) {
                            sourceTableList.add(table);
                        }
                    }
                }
            }
            
            String selectedTargetCatalog = sourceToTargetLayout.getSelectedCatalog(false);
            String selectedTargetSchema = sourceToTargetLayout.getSelectedSchema(false);
            String defaultTargetCatalog = targetEndpoint.getDefaultCatalog();
            String defaultTargetSchema = targetEndpoint.getDefaultSchema();
            
            if (refreshTargetTables) {
                targetTableList.clear();
                
                // The endpoint caches table lists per catalog/schema. On a miss, tables of type
                // TABLE are read, sorted case-insensitively, created with a null catalog/schema
                // when the selection equals the endpoint default, marked as existing, and cached.
                List<ConfigCanvasTable> cachedTables = targetEndpoint.getTablesFromCache(
                        selectedTargetCatalog, selectedTargetSchema);
                
                if (cachedTables != null) {
                    targetTableList.addAll(cachedTables);
                } else {
                    List<String> tableNames = targetEndpoint.getDatabasePlatform().getDdlReader().getTableNames(
                            selectedTargetCatalog, selectedTargetSchema, new String[] { "TABLE" });
                    Collections.sort(tableNames, String.CASE_INSENSITIVE_ORDER);
                    
                    // The default catalog and schema are stored as null
                    String catalog = StringUtils.equals(selectedTargetCatalog, targetEndpoint.getDefaultCatalog()) ? null : selectedTargetCatalog;
                    String schema = StringUtils.equals(selectedTargetSchema, targetEndpoint.getDefaultSchema()) ? null : selectedTargetSchema;
                    
                    for (String tableName : tableNames) {                    
                        ConfigCanvasTable table = new ConfigCanvasTable(catalog, schema, tableName);
                        table.setSourceTableExists(true);
                        targetTableList.add(table);
                    }
                    
                    targetEndpoint.cacheTables(selectedTargetCatalog, selectedTargetSchema, targetTableList);
                }
                
                // Each transform target that is not in the list is added as a stub marked as not
                // existing. The diagram receives that flag, and updateButtonsEnabled uses it to
                // keep Map Columns off for missing tables.
                for (ConfigCanvasTransformTable transform : transformSet) {
                    String transformTargetCatalog = StringUtils.defaultIfBlank(
                            transform.getTargetCatalogName(), defaultTargetCatalog);
                    String transformTargetSchema = StringUtils.defaultIfBlank(
                            transform.getTargetSchemaName(), defaultTargetSchema);
                    String transformTargetTableName = transform.getTargetTableName();

                    // When editing a transform, if the target table specified in the transform does not exist in the
                    // target endpoint's database, it still needs to be displayed and included in the target table cache
                    boolean foundTargetTable = false;

                    for (ConfigCanvasTable targetTable : targetTableList) {
                        String targetCatalog = StringUtils.defaultIfBlank(
                                targetTable.getTargetCatalog(), defaultTargetCatalog);
                        String targetSchema = StringUtils.defaultIfBlank(
                                targetTable.getTargetSchema(), defaultTargetSchema);
                        
                        if (StringUtils.equals(transformTargetCatalog, targetCatalog)
                                && StringUtils.equals(transformTargetSchema, targetSchema)
                                && targetTable.getName().equals(transformTargetTableName)) {
                            foundTargetTable = true;
                        }
                    }

                    if (!foundTargetTable) {
                        ConfigCanvasTable targetTableFromTransform = new ConfigCanvasTable(
                                transform.getTargetCatalogName(), transform.getTargetSchemaName(), transformTargetTableName);
                        targetTableFromTransform.setSourceTableExists(false);
                        targetTableList.add(targetTableFromTransform);
                    }
                }
            }
            
            // A new diagram object per refresh, seeded with the previous diagram's detail, whose
            // sets and maps are cleared and refilled below.
            diagram = new TransformDiagram(this, diagram != null ? diagram.getDetail() : null);
            viewableSourceTableNameSet.clear();
            viewableTargetTableNameSet.clear();
            // Both viewable sets are rebuilt from scratch; all later steps and the selection
            // checks read only these sets.
            filterTables(true);
            filterTables(false);
            
            TransformDiagramDetail diagramDetail = diagram.getDetail();

            Set<TransformDiagramDetail.TransformDiagramTable> diagramSourceTableSet = diagramDetail.getSourceTableSet();
            diagramSourceTableSet.clear();

            // Transformed tables come first, then base tables; only names that passed filterTables
            // enter the diagram.
            for (ConfigCanvasTable sourceTable : ListUtils.union(transformedTableList, sourceTableList)) {
                String sourceTableName = sourceTable.getName();
                
                if (viewableSourceTableNameSet.contains(sourceTableName)) {
                    diagramSourceTableSet.add(diagramDetail.new TransformDiagramTable(
                            sourceTableName, sourceTable.getSourceTableExists()));
                }
            }

            Set<TransformDiagramDetail.TransformDiagramTable> diagramTargetTableSet = diagramDetail.getTargetTableSet();
            diagramTargetTableSet.clear();

            for (ConfigCanvasTable targetTable : targetTableList) {
                String targetTableName = targetTable.getName();
                
                if (viewableTargetTableNameSet.contains(targetTableName)) {
                    // Collects the mapped columns of every transform into this target table within
                    // the selected target catalog/schema; the diagram gets only their count.
                    Set<String> mappedColumnSet = new HashSet<String>();
                    
                    for (ConfigCanvasTransformTable transform : transformSet) {
                        String transformTargetCatalog = StringUtils.defaultIfBlank(
                                transform.getTargetCatalogName(), defaultTargetCatalog);
                        String transformTargetSchema = StringUtils.defaultIfBlank(
                                transform.getTargetSchemaName(), defaultTargetSchema);
                        
                        if (StringUtils.equals(transformTargetCatalog, selectedTargetCatalog)
                                && StringUtils.equals(transformTargetSchema, selectedTargetSchema)
                                && transform.getTargetTableName().equals(targetTable.getName())) {
                            mappedColumnSet.addAll(transform.getMappedColumnSet());
                        }
                    }
                    
                    diagramTargetTableSet.add(
                            diagramDetail.new TransformDiagramTable(targetTableName, targetTable.getSourceTableExists(),
                                    mappedColumnSet.size()));
                }
            }

            // A selection survives the redraw only while its table is still viewable and lies in
            // the selected catalog/schema; otherwise it is cleared both here and in the diagram
            // detail.
            boolean deselectSourceTable = true;
            
            if (selectedSourceTable != null && viewableSourceTableNameSet.contains(selectedSourceTable.getName())) {
                String selectedSourceTableCatalog = StringUtils.defaultIfBlank(
                        selectedSourceTable.getCatalog(), sourceEndpoint.getDefaultCatalog());
                String selectedSourceTableSchema = StringUtils.defaultIfBlank(
                        selectedSourceTable.getSchema(), sourceEndpoint.getDefaultSchema());
                
                if (StringUtils.equals(selectedSourceTableCatalog, selectedSourceCatalog)
                        && StringUtils.equals(selectedSourceTableSchema, selectedSourceSchema)) {
                    diagramDetail.setSelectedSourceTableName(selectedSourceTable.getName());
                    deselectSourceTable = false;
                }
            }
            
            if (deselectSourceTable) {
                selectedSourceTable = null;
                diagramDetail.setSelectedSourceTableName(null);
            }
            
            boolean deselectTargetTable = true;
            
            if (selectedTargetTable != null && viewableTargetTableNameSet.contains(selectedTargetTable.getName())) {
                String selectedTargetTableCatalog = StringUtils.defaultIfBlank(
                        selectedTargetTable.getCatalog(), targetEndpoint.getDefaultCatalog());
                String selectedTargetTableSchema = StringUtils.defaultIfBlank(
                        selectedTargetTable.getSchema(), targetEndpoint.getDefaultSchema());

                if (StringUtils.equals(selectedTargetTableCatalog, selectedTargetCatalog)
                        && StringUtils.equals(selectedTargetTableSchema, selectedTargetSchema)) {
                    diagramDetail.setSelectedTargetTableName(selectedTargetTable.getName());
                    deselectTargetTable = false;
                }
            }
            
            if (deselectTargetTable) {
                selectedTargetTable = null;
                diagramDetail.setSelectedTargetTableName(null);
            }

            // Set link maps (both manual and automatic)
            Map<String, Set<String>> linkMap = diagramDetail.getLinkMap();
            // Manual links come only from transforms lying entirely within the selected catalogs
            // and schemas whose target is viewable. For LOAD, a source that is only visible as its
            // "(transformed)" table is linked under the suffixed name.
            linkMap.clear();
            diagramDetail.setReadOnly(readOnly);
            
            for (ConfigCanvasTransformTable transform : transformSet) {
                String sourceCatalog = StringUtils.defaultIfBlank(transform.getOriginalSourceCatalogName(),
                        sourceEndpoint.getDefaultCatalog());
                String sourceSchema = StringUtils.defaultIfBlank(transform.getOriginalSourceSchemaName(),
                        sourceEndpoint.getDefaultSchema());
                String sourceTableName = transform.getSourceTableName();

                String targetCatalog = StringUtils.defaultIfBlank(transform.getTargetCatalogName(),
                        targetEndpoint.getDefaultCatalog());
                String targetSchema = StringUtils.defaultIfBlank(transform.getTargetSchemaName(),
                        targetEndpoint.getDefaultSchema());
                String targetTableName = transform.getTargetTableName();
                
                if (StringUtils.equals(sourceCatalog, selectedSourceCatalog)
                        && StringUtils.equals(sourceSchema, selectedSourceSchema)
                        && StringUtils.equals(targetCatalog, selectedTargetCatalog)
                        && StringUtils.equals(targetSchema, selectedTargetSchema)
                        && viewableTargetTableNameSet.contains(targetTableName)) {
                    if (viewableSourceTableNameSet.contains(sourceTableName)) {
                        diagramDetail.addLink(sourceTableName, targetTableName);
                    } else if (TransformPoint.LOAD.equals(transformPoint)
                            && viewableSourceTableNameSet.contains(sourceTableName + TRANSFORMED_SUFFIX)) {
                        diagramDetail.addLink(sourceTableName + TRANSFORMED_SUFFIX, targetTableName);
                    }
                }
            }
            
            Map<String, String> autoLinkMap = diagramDetail.getAutoLinkMap();
            // A viewable source table gets an automatic link when its name, with the suffix
            // removed, is a viewable target name, its target catalog/schema is the selected one,
            // and it has no manual link. For example, CUSTOMER links to CUSTOMER, and "ORDERS
            // (transformed)" links to ORDERS.
            autoLinkMap.clear();
            
            for (ConfigCanvasTable table : ListUtils.union(transformedTableList, sourceTableList)) {
                String sourceTableName = table.getName();
                String targetTableName = StringUtils.removeEnd(sourceTableName, TRANSFORMED_SUFFIX);             
                String targetCatalog = StringUtils.defaultIfBlank(table.getTargetCatalog(), defaultTargetCatalog);
                String targetSchema = StringUtils.defaultIfBlank(table.getTargetSchema(), defaultTargetSchema);
                
                // Check both the viewable source table and its target table name (excluding the transformed
                // suffix), as well as if the table maps to the selected target Catalog/Schema
                if (viewableSourceTableNameSet.contains(sourceTableName)
                        && viewableTargetTableNameSet.contains(targetTableName)
                        && StringUtils.equals(targetCatalog, selectedTargetCatalog)
                        && StringUtils.equals(targetSchema, selectedTargetSchema)
                        && !linkMap.containsKey(sourceTableName)) {
                    autoLinkMap.put(sourceTableName, targetTableName);
                }
            }
            
            // Buttons are updated here because the selection may have been cleared above.
            updateButtonsEnabled();
            diagramScroller.setContent(diagram);
        }
        
        /**
         * Fills one side's viewable name set. A table qualifies when its name lacks the table
         * prefix, it passes that side's filter, it is not (for LOAD, on the source side) a table
         * already consumed by an extract transform, and it matches the visibility option: with
         * mapped-only it needs at least one transform and with unmapped-only none, counted by
         * countTransforms.
         */
        private void filterTables(boolean source) {
            List<ConfigCanvasTable> tableList = source
                    ? ListUtils.union(transformedTableList, sourceTableList) : targetTableList;
            Set<String> filteredTableNameSet = source ? viewableSourceTableNameSet : viewableTargetTableNameSet;
            
            String visibility = tableVisibilityGroup.getValue();
            boolean showAll = visibility.equals(controller.getMessage("Show all"));
            boolean showMappedOnly = visibility.equals(controller.getMessage("Show mapped only"));
            
            for (ConfigCanvasTable table : tableList) {
                String tableName = table.getName();
                
                if (!StringUtils.startsWithIgnoreCase(tableName, tablePrefix) && !isFilteredOut(tableName, source)
                        && !(source && TransformPoint.LOAD.equals(transformPoint)
                        && hasTableBeenTransformed(table))
                        && (showAll || (showMappedOnly
                        ? countTransforms(table, source) > 0 : countTransforms(table, source) == 0))) {
                    filteredTableNameSet.add(tableName);
                }
            }
        }
        
        /**
         * Checks if the provided table name is filtered out by the source or target Filter field.
         */
        private boolean isFilteredOut(String tableName, boolean source) {
            // Strips the suffix before matching, so a filter such as "ord" matches "ORDERS
            // (transformed)" through ORDERS.
            String filter = sourceToTargetLayout.getFilter(source);
            String tableNameToFilter = tableName;
            
            // Ignore the transformed suffix when filtering
            if (TransformPoint.LOAD.equals(transformPoint) && tableName.endsWith(TRANSFORMED_SUFFIX)) {
                tableNameToFilter = tableName.substring(0, tableName.length() - TRANSFORMED_SUFFIX.length());
            }
            
            return CommonUiUtils.isFilteredOut(tableNameToFilter, filter);
        }
        
        private boolean hasTableBeenTransformed(ConfigCanvasTable table) {
            // True when any of the link's extract transforms has a source catalog, schema and
            // table name equal to this table's target catalog, target schema and name. EXTRACT
            // dialogs have an empty list, so it is always false there.
            return allExtractTransformList.stream()
                    .anyMatch(t -> StringUtils.equals(t.getSourceCatalogName(), table.getTargetCatalog())
                    && StringUtils.equals(t.getSourceSchemaName(), table.getTargetSchema())
                    && t.getSourceTableName().equals(table.getName()));
        }

        /**
         * Counts the number of transforms either from the table to other viewable tables (when source = true) or
         * to the table from other viewable tables (when source = false). The count includes the transforms found in
         * the transformSet as well as an auto mapping of the table.
         */
        private int countTransforms(ConfigCanvasTable table, boolean source) {
            // For example, an auto-mapped source table always counts 1. An auto-mapped target
            // table with two explicit transforms into it counts 3.
            int transformCount = 0;
            
            // An auto-mapped source table has no other transforms
            if (isAutoMapped(table, source, true)) {
                if (source) {
                    return 1;
                } else {
                    transformCount++;
                }
            }
            
            transformCount += getTransformsForTable(table, source).size();
            return transformCount;
        }
        
        /**
         * Checks if the source or target table is auto-mapped.
         * 1. When checkFilter is true, this is determined from the transforms, the selected target Catalog/Schema,
         * the tables on the other side and the Filter fields.
         * 2. When checkFilter is false, this is determined from the auto links of the current diagram.
         */
        private boolean isAutoMapped(ConfigCanvasTable table, boolean source, boolean checkFilter) {
            // The checkFilter=false branch reads the auto links of the last refreshDiagram, so it
            // reflects the diagram currently shown.
            String tableName = table.getName();
            
            if (!checkFilter) {
                Map<String, String> autoLinkMap = diagram.getDetail().getAutoLinkMap();
                return source ? autoLinkMap.containsKey(tableName) : autoLinkMap.containsValue(tableName);
            } else {
                String tableNameWithoutSuffix = StringUtils.removeEnd(tableName, TRANSFORMED_SUFFIX);
                
                // Any explicit transform whose source name equals this table's stripped name rules
                // out an auto mapping. The check uses source names even when a target table is
                // being tested.
                if (transformSet.stream().anyMatch(t -> tableNameWithoutSuffix.equals(t.getSourceTableName()))) {
                    return false;
                }
            
                String selectedTargetCatalog = sourceToTargetLayout.getSelectedCatalog(false);
                String selectedTargetSchema = sourceToTargetLayout.getSelectedSchema(false);
                String defaultTargetCatalog = targetEndpoint.getDefaultCatalog();
                String defaultTargetSchema = targetEndpoint.getDefaultSchema();
                
                if (!source) {
                    boolean foundSourceTable = false;
                    
                    // A target table counts as auto-mapped only when some source table (base, or
                    // with the suffix) has the same name and maps to the selected target
                    // catalog/schema.
                    for (ConfigCanvasTable sourceTable : ListUtils.union(transformedTableList, sourceTableList)) {
                        String sourceTableTargetCatalog = StringUtils.defaultIfBlank(
                                sourceTable.getTargetCatalog(), defaultTargetCatalog);
                        String sourceTableTargetSchema = StringUtils.defaultIfBlank(
                                sourceTable.getTargetSchema(), defaultTargetSchema);
                        String sourceTableName = sourceTable.getName();
                        
                        if (StringUtils.equals(sourceTableTargetCatalog, selectedTargetCatalog)
                                && StringUtils.equals(sourceTableTargetSchema, selectedTargetSchema)
                                && (sourceTableName.equals(tableName)
                                || sourceTableName.equals(tableName + TRANSFORMED_SUFFIX))) {
                            foundSourceTable = true;
                            break;
                        }
                    }
                    
                    if (!foundSourceTable) {
                        return false;
                    }
                } else {
                    // A source table needs its target catalog/schema to be the selected one and a
                    // same-named table in the target list.
                    String targetCatalog = StringUtils.defaultIfBlank(table.getTargetCatalog(), defaultTargetCatalog);
                    String targetSchema = StringUtils.defaultIfBlank(table.getTargetSchema(), defaultTargetSchema);
                    
                    if (!StringUtils.equals(targetCatalog, selectedTargetCatalog)
                            || !StringUtils.equals(targetSchema, selectedTargetSchema)
                            || targetTableList.stream().noneMatch(t -> tableNameWithoutSuffix.equals(t.getName()))) {
                        return false;
                    }
                }
                
                // Finally check that the table name is filtered out on neither side
                return !isFilteredOut(tableName, true) && !isFilteredOut(tableName, false); 
            }
        }
        
        /**
         * Fetch the transforms (if any exist) between a source table and viewable target tables (when source = true)
         * or to a target table from viewable source tables (when source = false).
         */
        private Set<ConfigCanvasTransformTable> getTransformsForTable(ConfigCanvasTable table, boolean source) {
            // Catalog and schema are compared in the normalized form, where a name equal to the
            // target endpoint's default becomes null. For a source table its target catalog/schema
            // is used, because that is what createTransform stores as the transform's source
            // catalog/schema.
            String tableCatalog;
            String tableSchema;
            
            if (source) {
                tableCatalog = StringUtils.equals(table.getTargetCatalog(), targetEndpoint.getDefaultCatalog())
                        ? null : table.getTargetCatalog();
                tableSchema = StringUtils.equals(table.getTargetSchema(), targetEndpoint.getDefaultSchema())
                        ? null : table.getTargetSchema();
            } else {
                tableCatalog = StringUtils.equals(table.getCatalog(), targetEndpoint.getDefaultCatalog())
                        ? null : table.getCatalog();
                tableSchema = StringUtils.equals(table.getSchema(), targetEndpoint.getDefaultSchema())
                        ? null : table.getSchema();
            }
            
            String tableName = table.getName();
            
            // The table name should have the suffix removed when filtering out transformed LOAD table mappings by name
            if (TransformPoint.LOAD.equals(transformPoint) && tableName.contains(TRANSFORMED_SUFFIX)) {
                // For LOAD, the suffix is removed so "ORDERS (transformed)" finds the transforms
                // whose source table is ORDERS.
                tableName = tableName.replace(TRANSFORMED_SUFFIX, "");
            }
            
            Set<ConfigCanvasTransformTable> transformsForTable = new HashSet<ConfigCanvasTransformTable>();
            
            for (ConfigCanvasTransformTable transform : transformSet) {
                String transformCatalog;
                String transformSchema;
                String transformTableName;
                
                if (source) {
                    // Catalog/Schema names matching the defaults are compared as null
                    transformCatalog = StringUtils.equals(
                            transform.getSourceCatalogName(), targetEndpoint.getDefaultCatalog())
                            ? null : transform.getSourceCatalogName();
                    transformSchema = StringUtils.equals(
                            transform.getSourceSchemaName(), targetEndpoint.getDefaultSchema())
                            ? null : transform.getSourceSchemaName();
                    transformTableName = transform.getSourceTableName();
                } else {
                    transformCatalog = StringUtils.equals(
                            transform.getTargetCatalogName(), targetEndpoint.getDefaultCatalog())
                            ? null : transform.getTargetCatalogName();
                    transformSchema = StringUtils.equals(
                            transform.getTargetSchemaName(), targetEndpoint.getDefaultSchema())
                            ? null : transform.getTargetSchemaName();
                    transformTableName = transform.getTargetTableName();
                }
                
                if (StringUtils.equals(tableCatalog, transformCatalog)
                        && StringUtils.equals(tableSchema, transformSchema)
                        && tableName.equals(transformTableName)) {
                    // The table at the other end of the transform must also pass its side's
                    // filter, or the transform is not counted.
                    if (!isFilteredOut(source ? transform.getTargetTableName() : transform.getSourceTableName(), !source)) {
                        transformsForTable.add(transform);
                    }
                }
            }
            
            return transformsForTable;
        }
        
        /**
         * With both sides selected: Edit is on, Delete is on unless read-only or the source is
         * auto-mapped, and Map Columns needs both tables to exist. With neither selected
         * everything is off. With one side selected, Delete needs at least one explicit transform,
         * Edit needs exactly one transform counting the auto mapping, and Map Columns additionally
         * needs both tables of that single transform to exist.
         */
        private void updateButtonsEnabled() {
            if (selectedSourceTable != null && selectedTargetTable != null) {
                editButton.setEnabled(true);
                // Auto mappings can't be deleted
                deleteButton.setEnabled(!readOnly & !isAutoMapped(selectedSourceTable, true, false));
                mapColumnsButton.setEnabled(selectedSourceTable.getSourceTableExists()
                        && selectedTargetTable.getSourceTableExists());
            } else if (selectedSourceTable == null && selectedTargetTable == null) {
                editButton.setEnabled(false);
                deleteButton.setEnabled(false);
                mapColumnsButton.setEnabled(false);
            } else {
                boolean source = selectedSourceTable != null;
                ConfigCanvasTable selectedTable = source ? selectedSourceTable : selectedTargetTable;
                Set<ConfigCanvasTransformTable> transformsForTable = getTransformsForTable(selectedTable, source);
                int transformCount = transformsForTable.size();

                deleteButton.setEnabled(!readOnly && transformCount > 0);
                
                // An auto mapping counts as one more transform
                boolean autoMapped = isAutoMapped(selectedTable, source, false);
                transformCount += autoMapped ? 1 : 0;
                editButton.setEnabled(transformCount == 1);
                
                // Columns can only be mapped when the tables on both sides of the link exist
                if (transformCount == 1 && selectedTable.getSourceTableExists()) {
                    boolean otherTableExists = false;
                    // With no explicit transform, the count of one is the auto mapping.
                    ConfigCanvasTransformTable transform = transformsForTable.isEmpty() ? createSelectedAutoMappedTransform()
                            : transformsForTable.iterator().next();
                    // With a source selected, the other name is normally the transform's target;
                    // with a target selected, it is the source. An auto mapping flips the getter
                    // through the XOR. Here the created transform's source and target names are
                    // the same base name, so either getter yields that name.
                    String otherTableName = source ^ autoMapped
                            ? transform.getTargetTableName() : transform.getSourceTableName();
                    
                    for (TransformDiagramDetail.TransformDiagramTable table : source
                            ? diagram.getDetail().getTargetTableSet() : diagram.getDetail().getSourceTableSet()) {
                        if (table.getName().equals(otherTableName)) {
                            otherTableExists = table.isExists();
                            break;
                        }
                    }
                    
                    mapColumnsButton.setEnabled(otherTableExists);
                } else {
                    mapColumnsButton.setEnabled(false);
                }
            }
            
            // Tooltips follow the final enabled states, so a disabled Map Columns button beside an
            // enabled Edit button explains that a table is missing.
            if (editButton.isEnabled()) {
                editTooltip.setText(controller.getMessage(readOnly
                        ? "View the selected transform's details" : "Edit the selected transform's details"));
                
                if (mapColumnsButton.isEnabled()) {
                    mapColumnsTooltip.setText(controller.getMessage(readOnly
                            ? "View the selected transform's columns" : "Map the selected transform's columns"));
                } else {
                    mapColumnsTooltip.setText(
                            controller.getMessage("The source or target table is missing from the database"));
                }
            } else {
                editTooltip.setText(controller.getMessage("Select exactly 1 transform first"));
                mapColumnsTooltip.setText(controller.getMessage("Select exactly 1 transform first"));
            }
            
            if (deleteButton.isEnabled()) {
                deleteTooltip.setText(controller.getMessage("Delete the selected transform(s) (excluding auto mappings)"));
            } else {
                deleteTooltip.setText(controller.getMessage(
                        readOnly ? "Requires write permission" : "Select 1 or more transforms first"));
            }
        }

        /**
         * The old value is read before setItems replaces the options. It is kept when still
         * listed; otherwise the source side picks the first schema and the target side none. An
         * empty list hides the dropdown.
         */
        private void refreshSchemas(boolean source) {
            Select<String> schemaSelect = sourceToTargetLayout.getSchemaSelect(source);
            String oldValue = schemaSelect.getValue();
            List<String> schemaList = getSchemas(source);
            Collections.sort(schemaList, String.CASE_INSENSITIVE_ORDER);
            schemaSelect.setItems(schemaList);
            
            if (schemaList.size() == 0) {
                schemaSelect.setVisible(false);
            } else {
                schemaSelect.setVisible(true);
                
                // Keep the old value if it is still an option
                schemaSelect.setValue(schemaList.contains(oldValue)
                        ? oldValue : (source ? schemaList.get(0) : null));
            }
        }

        /**
         * Source schemas are the distinct schemas (blank values take the source default) of
         * configured tables in the selected source catalog. Target schemas come from the DDL
         * reader, and a failure yields an empty list. Null entries are removed on both sides.
         */
        private List<String> getSchemas(boolean source) {
            String selectedCatalog = sourceToTargetLayout.getSelectedCatalog(source);
            List<String> schemas = null;

            if (source) {
                schemas = new ArrayList<String>();
                
                for (ConfigCanvasTable table : sourceEndpoint.getAllTables(targetEndpoint.getGuid())) {
                    String catalog = StringUtils.defaultIfBlank(table.getCatalog(), sourceEndpoint.getDefaultCatalog());
                    String schema = StringUtils.defaultIfBlank(table.getSchema(), sourceEndpoint.getDefaultSchema());
                    
                    if (!schemas.contains(schema) && StringUtils.equals(selectedCatalog, catalog)) {
                        schemas.add(schema);
                    }
                }
            } else {
                try {
                    schemas = targetEndpoint.getDatabasePlatform().getDdlReader().getSchemaNames(selectedCatalog);
                } catch (Exception e) {
                    // Schemas are optional, so the failure is only logged
                    log.debug("Unable to get schemas for catalog " + selectedCatalog, e);
                }
                
                if (schemas == null) {
                    schemas = new ArrayList<String>();
                }
            }
            
            schemas.removeIf(Objects::isNull);
            
            return schemas;
        }
        
        /**
         * Load the source Catalog options from the source endpoint's tables, and set an initial Catalog value
         * based on the Catalog found in the transforms being edited.
         */
        private void refreshSourceCatalogs() {
            // Catalogs are sorted case-insensitively before display; an empty list hides the
            // dropdown.
            List<String> catalogList = getCatalogs(true);
            Collections.sort(catalogList, String.CASE_INSENSITIVE_ORDER);
            Select<String> sourceCatalogSelect = sourceToTargetLayout.getCatalogSelect(true);
            
            sourceCatalogSelect.setItems(catalogList);
            
            if (catalogList.size() == 0) {
                sourceCatalogSelect.setVisible(false);
            } else {
                sourceCatalogSelect.setVisible(true);
                
                String catalog = null;
                
                if (!transformSet.isEmpty()) {
                    catalog = StringUtils.defaultIfBlank(transformSet.iterator().next().getOriginalSourceCatalogName(),
                            sourceEndpoint.getDefaultCatalog());
                }
                
                // Falls back to the first catalog when the working set is empty, or when its first
                // transform has no original catalog and the endpoint has no default catalog.
                sourceCatalogSelect.setValue(catalog != null ? catalog : catalogList.get(0));
            }
        }
        
        /**
         * Source catalogs are the distinct catalogs (blank values take the default) of the source
         * endpoint's configured tables. The other branch reads catalog names from the target
         * database; a null result becomes an empty list, and nulls are dropped on both sides.
         */
        private List<String> getCatalogs(boolean source) {
            List<String> catalogs = new ArrayList<String>();
            
            if (source) {
                for (ConfigCanvasTable table : sourceEndpoint.getAllTables(targetEndpoint.getGuid())) {
                    String catalog = StringUtils.defaultIfBlank(table.getCatalog(), sourceEndpoint.getDefaultCatalog());
                    
                    if (!catalogs.contains(catalog)) {
                        catalogs.add(catalog);
                    }
                }
                
                catalogs.removeIf(Objects::isNull);
            } else {
                catalogs = (source ? sourceEndpoint : targetEndpoint).getDatabasePlatform().getDdlReader().getCatalogNames();
                
                if (catalogs != null) {
                    catalogs.removeIf(Objects::isNull);
                } else {
                    catalogs = new ArrayList<String>();
                }
            }
            
            return catalogs;
        }
        
        /**
         * Returns the working transforms behind the current selection. Both sides selected: the
         * exact source/target pair. Source only: transforms from it into viewable targets. Target
         * only: transforms into it from viewable sources (or their "(transformed)" names for
         * LOAD). Target names are fully qualified with blank catalog/schema filled from the target
         * defaults before comparison.
         */
        private Set<ConfigCanvasTransformTable> getSelectedTransforms() {
            String fullyQualifiedSourceTableName = null;
            
            if (selectedSourceTable != null) {
                fullyQualifiedSourceTableName = selectedSourceTable.getFullyQualifiedTargetTableName();
                
                if (TransformPoint.LOAD.equals(transformPoint)
                        && fullyQualifiedSourceTableName.contains(TRANSFORMED_SUFFIX)) {
                   // For LOAD, the suffix is removed so the name compares equal to the transform's
                   // fully qualified source table name.
                   fullyQualifiedSourceTableName = fullyQualifiedSourceTableName.replace(TRANSFORMED_SUFFIX, "");
                }
            }
            
            String fullyQualifiedTargetTableName = null;
            
            if (selectedTargetTable != null) {
                // The target side is qualified with the dropdown selection, not the table's own
                // catalog/schema, which may be null for defaults.
                fullyQualifiedTargetTableName = Table.getFullyQualifiedTableName(
                        sourceToTargetLayout.getSelectedCatalog(false), sourceToTargetLayout.getSelectedSchema(false),
                        selectedTargetTable.getName());
            }
            
            Set<ConfigCanvasTransformTable> selectedTransformSet = new HashSet<ConfigCanvasTransformTable>();
            
            for (ConfigCanvasTransformTable transform : transformSet) {
                String sourceTableName = transform.getSourceTableName();
                
                String transformTargetCatalog = StringUtils.defaultIfBlank(
                        transform.getTargetCatalogName(), targetEndpoint.getDefaultCatalog());
                String transformTargetSchema = StringUtils.defaultIfBlank(
                        transform.getTargetSchemaName(), targetEndpoint.getDefaultSchema());
                
                String transformFullyQualifiedTargetTableName = Table.getFullyQualifiedTableName(
                        transformTargetCatalog, transformTargetSchema, transform.getTargetTableName());
                
                if (selectedSourceTable != null && selectedTargetTable != null) {
                    if (fullyQualifiedSourceTableName.equals(transform.getFullyQualifiedSourceTableName())
                            && fullyQualifiedTargetTableName.equals(transformFullyQualifiedTargetTableName)) {
                        selectedTransformSet.add(transform);
                    }
                } else if (selectedSourceTable != null) {
                    if (fullyQualifiedSourceTableName.equals(transform.getFullyQualifiedSourceTableName())
                            && viewableTargetTableNameSet.contains(transform.getTargetTableName())) {
                        selectedTransformSet.add(transform);
                    }
                } else {
                    if (fullyQualifiedTargetTableName.equals(transformFullyQualifiedTargetTableName)) {
                        if (viewableSourceTableNameSet.contains(sourceTableName)
                                || (TransformPoint.LOAD.equals(transformPoint)
                                && viewableSourceTableNameSet.contains(sourceTableName + TRANSFORMED_SUFFIX))) {
                            selectedTransformSet.add(transform);
                        }
                    }
                }
            }
            
            return selectedTransformSet;
        }
        
        private void editSelection() {
            Set<ConfigCanvasTransformTable> selectedTransformSet = getSelectedTransforms();
            // With no explicit transform selected, Edit can only have been enabled by an auto
            // mapping, so a fresh transform is built for it. Saving the details dialog then adds
            // that transform to the set.
            ConfigCanvasTransformTable transform = !selectedTransformSet.isEmpty()
                    ? selectedTransformSet.iterator().next() : createSelectedAutoMappedTransform();
            new TransformDetailsDialog(transform).open();
        }
        
        private void mapColumnsForSelection() {
            Set<ConfigCanvasTransformTable> selectedTransformSet = getSelectedTransforms();
            
            ConfigCanvasTransformTable transform;
            
            // An auto-mapped transform is created on the spot and needs its column names filled;
            // explicit transforms already received theirs when they were linked or loaded.
            if (selectedTransformSet.isEmpty()) {
                transform = createSelectedAutoMappedTransform();
                populateColumnNames(transform);
            } else {
                transform = selectedTransformSet.iterator().next();
            }
            
            transformColumnsDialog = new TransformColumnsDialog(transform, sourceEndpoint, targetEndpoint);
            transformColumnsDialog.open();
        }
        
        private void deleteSelection() {
            // Deletes every transform behind the selection, clears the selection, and redraws
            // without reloading any table list.
            transformSet.removeAll(getSelectedTransforms());
            selectionEvent(null, null);
            refreshDiagram(false, false);
        }
        
        /**
         * Selects the source and target tables by the table names sent from the diagram. A name without a matching
         * table keeps the previous selection.
         */
        public void selectionEvent(String sourceTableName, String targetTableName) {
            if (sourceTableName != null) {
                boolean isSourceTableTransformed = TransformPoint.LOAD.equals(transformPoint)
                        && sourceTableName.endsWith(TRANSFORMED_SUFFIX);
                
                String sourceCatalog = sourceToTargetLayout.getSelectedCatalog(true);
                String sourceSchema = sourceToTargetLayout.getSelectedSchema(true);
                
                // For LOAD, a suffixed name is searched in the transformed tables and any other
                // name in the base tables. Matching also requires the selected source
                // catalog/schema.
                for (ConfigCanvasTable sourceTable : isSourceTableTransformed ? transformedTableList : sourceTableList) {
                    String catalog = StringUtils.defaultIfBlank(sourceTable.getCatalog(), sourceEndpoint.getDefaultCatalog());
                    String schema = StringUtils.defaultIfBlank(sourceTable.getSchema(), sourceEndpoint.getDefaultSchema());

                    if (StringUtils.equals(catalog, sourceCatalog) && StringUtils.equals(schema, sourceSchema)
                            && sourceTable.getName().equals(sourceTableName)) {
                        selectedSourceTable = sourceTable;
                        break;
                    }
                }
            } else {
                selectedSourceTable = null;
            }
            
            if (targetTableName != null) {
                String targetCatalog = sourceToTargetLayout.getSelectedCatalog(false);
                String targetSchema = sourceToTargetLayout.getSelectedSchema(false);
                
                for (ConfigCanvasTable targetTable : targetTableList) {
                    String catalog = StringUtils.defaultIfBlank(targetTable.getCatalog(), targetEndpoint.getDefaultCatalog());
                    String schema = StringUtils.defaultIfBlank(targetTable.getSchema(), targetEndpoint.getDefaultSchema());
                    
                    if (StringUtils.equals(catalog, targetCatalog) && StringUtils.equals(schema, targetSchema)
                            && targetTable.getName().equals(targetTableName)) {
                        selectedTargetTable = targetTable;
                        break;
                    }
                }
            } else {
                selectedTargetTable = null;
            }
            
            updateButtonsEnabled();
        }

        public void linkCreatedEvent(String sourceTableName, String targetTableName) {
            // A link drawn in the diagram becomes a new transform with populated columns. The
            // selection is cleared so the buttons do not refer to the old state.
            ConfigCanvasTransformTable transform = createTransform(sourceTableName, targetTableName);
            populateColumnNames(transform);
            
            transformSet.add(transform);
            selectionEvent(null, null);
            refreshDiagram(false, false);
        }
        
        /**
         * Creates a transform for the auto mapping of the table currently selected in the diagram, either
         * the source or the target table.
         */
        private ConfigCanvasTransformTable createSelectedAutoMappedTransform() {
            String sourceTableName;
            String targetTableName;
            
            // With only a target selected, the source is the auto-link key pointing at that
            // target, or the same name if none does. This path requires selectedTargetTable to be
            // non-null.
            if (selectedSourceTable == null) {
                sourceTableName = selectedTargetTable.getName();
                targetTableName = sourceTableName;
                
                for (Map.Entry<String, String> autoLinkEntry : diagram.getDetail().getAutoLinkMap().entrySet()) {
                    if (targetTableName.equals(autoLinkEntry.getValue())) {
                        sourceTableName = autoLinkEntry.getKey();
                        break;
                    }
                }
            } else {
                sourceTableName = selectedSourceTable.getName();
                targetTableName = StringUtils.removeEnd(sourceTableName, TRANSFORMED_SUFFIX);
            }
            
            return createTransform(sourceTableName, targetTableName);
        }
        
        /**
         * Builds a transform for two diagram names. For LOAD, the suffix is removed from the
         * stored source name. Original source and target catalog/schema come from the dropdowns,
         * stored as null when equal to the endpoint defaults. When the source table is found, its
         * target catalog/schema become the transform's source catalog/schema and its columns are
         * copied, being read from the database first for base tables with no cached columns. The
         * ID is the transform's default ID.
         */
        private ConfigCanvasTransformTable createTransform(String sourceTableName, String targetTableName) {
            boolean isSourceTableTransformed = false;
            ConfigCanvasTransformTable transform = new ConfigCanvasTransformTable(
                    sourceTableName, targetTableName, transformPoint);
            
            if (TransformPoint.LOAD.equals(transformPoint) && sourceTableName.endsWith(TRANSFORMED_SUFFIX)) {
                isSourceTableTransformed = true;
                transform.setSourceTableName(sourceTableName.substring(
                        0, sourceTableName.length() - TRANSFORMED_SUFFIX.length()));
            }
            
            String sourceCatalog = StringUtils.equals(sourceToTargetLayout.getSelectedCatalog(true), sourceEndpoint.getDefaultCatalog())
                    ? null : sourceToTargetLayout.getSelectedCatalog(true);
            String sourceSchema = StringUtils.equals(sourceToTargetLayout.getSelectedSchema(true), sourceEndpoint.getDefaultSchema())
                    ? null : sourceToTargetLayout.getSelectedSchema(true);
            String targetCatalog = StringUtils.equals(sourceToTargetLayout.getSelectedCatalog(false), targetEndpoint.getDefaultCatalog())
                    ? null : sourceToTargetLayout.getSelectedCatalog(false);
            String targetSchema = StringUtils.equals(sourceToTargetLayout.getSelectedSchema(false), targetEndpoint.getDefaultSchema())
                    ? null : sourceToTargetLayout.getSelectedSchema(false);
    
            // This assumes the target Catalog/Schema dropdown options have previously been populated
            transform.setOriginalSourceCatalogName(sourceCatalog);
            transform.setOriginalSourceSchemaName(sourceSchema);
            transform.setTargetCatalogName(targetCatalog);
            transform.setTargetSchemaName(targetSchema);
                
            // The search uses the unstripped parameter, because transformed tables keep the suffix
            // in their names.
            for (ConfigCanvasTable sourceTable : isSourceTableTransformed ? transformedTableList : sourceTableList) {
                String catalog = StringUtils.equals(sourceTable.getCatalog(), sourceEndpoint.getDefaultCatalog())
                        ? null : sourceTable.getCatalog();
                String schema = StringUtils.equals(sourceTable.getSchema(), sourceEndpoint.getDefaultSchema())
                        ? null : sourceTable.getSchema();

                if (StringUtils.equals(catalog, sourceCatalog) && StringUtils.equals(schema, sourceSchema)
                        && sourceTable.getName().equals(sourceTableName)) {
                    sourceCatalog = sourceTable.getTargetCatalog();
                    sourceSchema = sourceTable.getTargetSchema();

                    // Transformed tables are never read from the database; their columns were
                    // assembled from extract transforms in refreshDiagram.
                    if (!isSourceTableTransformed && sourceTable.getColumnCount() == 0) {
                        Table dbTable = sourceEndpoint.getDatabasePlatform().getDdlReader().readTable(
                                sourceTable.getCatalog(), sourceTable.getSchema(), sourceTable.getName());
                        sourceTable.addColumns(dbTable.getColumnsAsList());
                    }

                    transform.getSourceColumnNames().addAll(sourceTable.getColumnNames());
                    transform.getSourcePrimaryKeyColumnNames().addAll(sourceTable.getPrimaryKeyColumnNames());
                    break;
                }
            }

            transform.setSourceCatalogName(sourceCatalog); 
            transform.setSourceSchemaName(sourceSchema);
            transform.setId(transform.generateDefaultId());
            
            return transform;
        }
        
        public void editEvent(String sourceTable, String targetTable) {
            // Selects first so editSelection resolves the transform from the diagram's clicked
            // pair, then redraws.
            selectionEvent(sourceTable, targetTable);
            editSelection();
            refreshDiagram(false, false);
        }
        
        public void mapColumnsEvent(String sourceTable, String targetTable) {
            selectionEvent(sourceTable, targetTable);
            mapColumnsForSelection();
            refreshDiagram(false, false);
        }
        
        public void deleteEvent(String sourceTable, String targetTable) {
            selectionEvent(sourceTable, targetTable);
            // deleteSelection already clears the selection and redraws.
            deleteSelection();
        }

        public Set<ConfigCanvasTransformTable> getTransformSet() {
            return transformSet;
        }

    }
    
    /**
     * Small form dialog for one transform's options, bound by property name through a Binder.
     * readBean loads the current values at the end of the constructor. Save writes them back,
     * regenerates the default ID, and, for a transform not yet in the dialog's set (such as an
     * auto mapping), fills its columns and adds it before redrawing the table diagram.
     */
    class TransformDetailsDialog extends NoPaddingDialog {
        
        private static final long serialVersionUID = 1L;

        private Button saveButton;
        
        private Tooltip saveTooltip;
        
        public TransformDetailsDialog(ConfigCanvasTransformTable transform) {
            super(controller.getMessage(readOnly ? "View Details of '%s to %s' Transform"
                    : "Edit Details of '%s to %s' Transform", transform.getSourceTableName(), transform.getTargetTableName()),
                    controller.getContextPath(), VaadinIcon.TABLE,
                    readOnly ? null : controller.getMessage("Close the dialog without saving the transform's details"));

            setHeight("420px");
            setWidth("600px");
            
            setCloseOnOutsideClick(false);
            
            Binder<ConfigCanvasTransformTable> binder = new Binder<>(ConfigCanvasTransformTable.class);
            
            Select<ColumnPolicy> columnPolicy = new Select<>();
            columnPolicy.setLabel(controller.getMessage("Column Policy"));
            columnPolicy.setItems(ColumnPolicy.values());
            binder.forField(columnPolicy).bind("columnPolicy");
            
            Checkbox updateFirst = new Checkbox(controller.getMessage("Update First"));
            binder.forField(updateFirst).bind("updateFirst");
            
            Select<String> updateAction = new Select<>();
            updateAction.setLabel(controller.getMessage("Update Action"));
            List<String> updateActionList = new ArrayList<String>();
            // Update actions are offered as enum names, so this field holds strings, while the
            // delete action field holds TargetDmlAction values.
            updateActionList.add(TargetDmlAction.UPD_ROW.name());
            updateActionList.add(TargetDmlAction.INS_ROW.name());
            updateActionList.add(TargetDmlAction.DEL_ROW.name());
            updateActionList.add(TargetDmlAction.NONE.name());
            updateAction.setItems(updateActionList);
            binder.forField(updateAction).bind("updateAction");

            Select<TargetDmlAction> deleteAction = new Select<>();
            deleteAction.setLabel(controller.getMessage("Delete Action"));
            List<TargetDmlAction> deleteActionList = new ArrayList<TargetDmlAction>(); 
            deleteActionList.add(TargetDmlAction.NONE);
            deleteActionList.add(TargetDmlAction.DEL_ROW);
            deleteActionList.add(TargetDmlAction.UPDATE_COL);
            deleteAction.setItems(deleteActionList);
            binder.forField(deleteAction).bind("deleteAction");
            
            // Text field limited to digits and converted to an integer
            TextField transformOrder = new TextField(controller.getMessage("Transform Order"));
            // Only digits can be typed, and each keystroke revalidates the whole binder. Save is
            // enabled only when validation passes; an empty field converts to null and fails the
            // required check.
            transformOrder.setAllowedCharPattern("[0-9]");
            transformOrder.setValueChangeMode(ValueChangeMode.EAGER);
            transformOrder.addValueChangeListener((HasValue.ValueChangeListener<AbstractField.ComponentValueChangeEvent<TextField, String>> & Serializable) (event) -> {
                // saveButton is null in read-only mode, where there is nothing to enable.
                if (saveButton != null) {
                    boolean enabled = binder.validate().isOk();
                    saveButton.setEnabled(enabled);
                    saveTooltip.setText(controller.getMessage(
                            enabled ? "Save the transform's details and close the dialog" : "Transform Order is invalid"));
                }
            });
            binder.forField(transformOrder)
                    .withConverter(new StringToIntegerConverter(controller.getMessage("Transform Order must be an integer.")))
                    .withValidator((Serializable & SerializablePredicate<Integer>) (value) -> value != null,
                            controller.getMessage("%s is required.", "Transform Order"))
                    .bind("transformOrder");

            FormLayout fieldLayout = new FormLayout(columnPolicy, updateFirst, updateAction, deleteAction, transformOrder);
            fieldLayout.setSizeFull();
            fieldLayout.setResponsiveSteps(new FormLayout.ResponsiveStep("0", 2, FormLayout.ResponsiveStep.LabelsPosition.TOP));
            
            mainLayout.add(fieldLayout);
            mainLayout.setSizeUndefined();
            
            Anchor helpAnchor = canvas.createHelpAnchor(getDocAnchor());
            helpAnchor.getStyle().set("margin-right", "auto");
            
            if (readOnly) {
                columnPolicy.setReadOnly(true);
                columnPolicy.setReadOnly(true);
                updateFirst.setReadOnly(true);
                updateAction.setReadOnly(true);
                deleteAction.setReadOnly(true);
                transformOrder.setReadOnly(true);
                
                // Only display the Close button, not a Cancel/Save button set
                getFooter().add(helpAnchor,
                        new Button(controller.getMessage("Close"), (event) -> this.close()));
            } else {
                Button cancelButton = new Button(controller.getMessage("Cancel"), (event) -> {
                    this.close();
                });
                cancelButton.addThemeVariants(ButtonVariant.LUMO_TERTIARY);
                cancelButton.getStyle().set("margin-right", "10px");
                cancelButton.setTooltipText(controller.getMessage("Close the dialog without saving the transform's details"));            
                
                saveButton = UiUtils.createPrimaryButton(controller.getMessage("Save"), (ComponentEventListener<ClickEvent<Button>> & Serializable) (event) -> {
                    try {
                        binder.writeBean(transform);

                        // Regenerate the default ID from the updated details
                        transform.setId(transform.generateDefaultId());

                        // transformDialog is the outer field, so the details are saved into the
                        // most recently opened table-mapping dialog.
                        if (!transformDialog.getTransformSet().contains(transform)) {
                            transformDialog.populateColumnNames(transform);
                            transformDialog.getTransformSet().add(transform);
                        }
                        
                        transformDialog.refreshDiagram(false, false);
                        this.close();
                    } catch (ValidationException e) {
                        // Invalid values keep the dialog open
                    }
                });
                Div saveDiv = new Div(saveButton);
                saveTooltip = Tooltip.forComponent(saveDiv).withText(
                        controller.getMessage("Save the transform's details and close the dialog"));
                getFooter().add(helpAnchor, cancelButton, saveDiv);
            }
            
            // Runs after every field is bound so all of them receive the transform's current
            // values.
            binder.readBean(transform);
        }
        
    }
    
    /**
     * Dialog that maps one transform's columns. It edits working copies (transformColumnSet,
     * targetColumnSet, addedColumnSet and columnPolicy) and writes them into the transform only on
     * Save. refreshDiagram rebuilds the TransformColumnsDiagram from those copies, the filters and
     * the selection, and the diagram calls back through the public *Event methods. EMPTY and
     * REMOVE are the names of the "no source column" and "remove" pseudo-columns, and
     * REMOVE_SUFFIX turns a removed source column into its stored target name.
     */
    public class TransformColumnsDialog extends NoPaddingDialog {

        private static final long serialVersionUID = 1L;

        private final String EMPTY = "diagram | empty";
        private final String REMOVE = "diagram | remove";
        private final String REMOVE_SUFFIX = " remove";
        
        // Column names sorted case-insensitively
        private Set<String> targetColumnSet = new TreeSet<String>(
                (first, second) -> StringUtils.compareIgnoreCase(first, second));
        /**
         * Target columns created in this dialog rather than read from the table; only these can be
         * deleted as columns.
         */
        private Set<String> addedColumnSet = new HashSet<String>();

        private Set<String> viewableSourceColumnSet = new TreeSet<String>(
                (first, second) -> StringUtils.compareIgnoreCase(first, second));
        private Set<String> viewableTargetColumnSet = new TreeSet<String>(
                (first, second) -> StringUtils.compareIgnoreCase(first, second));
        /**
         * Source names referenced by transform columns but absent from the transform's source
         * columns. Their links are drawn with no source so the target stays visible.
         */
        private Set<String> missingSourceColumnSet = new HashSet<String>();

        private Set<ConfigCanvasTransformColumn> transformColumnSet = new HashSet<ConfigCanvasTransformColumn>();

        private ConfigCanvasTransformTable transform;
        private ConfigCanvasSourceToTargetLayout sourceToTargetLayout;
        private Scroller diagramScroller;
        private TransformColumnsDiagram diagram;
        private RadioButtonGroup<String> columnVisibilityGroup;
        private PositionableDiv columnVisibilityDiv;
        private Button editButton;
        private Div editDiv;
        private Tooltip editTooltip;
        private Button deleteButton;
        private Div deleteDiv;
        private Tooltip deleteTooltip;
        private Button addButton;
        private PositionableDiv diagramActionDiv;
        private PositionableDiv legendDiv;
        // These 2 variables track the currently selected column from the diagram
        private String selectedSourceColumn;
        private String selectedTargetColumn;
        private ColumnPolicy columnPolicy;
        private Tooltip switchTooltip;
        
        public TransformColumnsDialog(ConfigCanvasTransformTable transform,
                ConfigCanvasEndpoint sourceEndpoint, ConfigCanvasEndpoint targetDatabase) {
            super(controller.getMessage(readOnly ? "View Columns for '%s to %s' Transform"
                    : "Edit Columns for '%s to %s' Transform", transform.getSourceTableName(), transform.getTargetTableName()),
                    controller.getContextPath(), VaadinIcon.CHART_3D,
                    readOnly ? null : controller.getMessage("Close the dialog without saving any transforms"));
            
            this.transform = transform;
            
            addedColumnSet.addAll(transform.getAddedColumnNames());
            // The set holds the same column objects as the transform's list; only membership
            // changes stay local until Save.
            transformColumnSet.addAll(transform.getTransformColumns());
            
            // If the mapping to a source column previously existed but that source column has since been deleted
            for (ConfigCanvasTransformColumn transformColumn : transform.getTransformColumns()) {
                String sourceColumnName = transformColumn.getSourceColumnName();

                if (!transform.getSourceColumnNames().contains(sourceColumnName)) {
                    missingSourceColumnSet.add(sourceColumnName);
                }
            }
            
            setSizeFull();
            setCloseOnOutsideClick(false);
            addClassNames("second-layer", "base-color-footer");
            
            sourceToTargetLayout = new ConfigCanvasSourceToTargetLayout(controller, sourceEndpoint, targetDatabase,
                    transform.getSourceTableName(), transform.getTargetTableName(), false, false, false) {

                private static final long serialVersionUID = 1L;

                @Override
                protected void initFilterField(boolean source, TextField filterField, HorizontalLayout filterLayout) {
                    filterField.setPlaceholder(controller.getMessage("Filter Columns"));
                    filterField.setValueChangeTimeout(500);
                    filterField.addValueChangeListener((HasValue.ValueChangeListener<AbstractField.ComponentValueChangeEvent<TextField, String>> & Serializable) (event) -> {
                        TransformColumnsDialog.this.refreshDiagram();
                    });
                }
                
            };
            sourceToTargetLayout.init();

            // Tall container that gives the diagram scroller its scrollable height
            Div sizingDiv = new Div();
            sizingDiv.setHeight("8000px");
            sizingDiv.setWidthFull();
            
            diagramScroller = new Scroller(sizingDiv);
            diagramScroller.setSizeFull();
            diagramScroller.setScrollDirection(Scroller.ScrollDirection.VERTICAL);

            columnVisibilityGroup = new RadioButtonGroup<String>();
            columnVisibilityGroup.setItems(controller.getMessage("Show all"), controller.getMessage("Show mapped only"),
                    controller.getMessage("Show unmapped only"));
            columnVisibilityGroup.addThemeVariants(RadioGroupVariant.LUMO_VERTICAL);
            columnVisibilityGroup.setValue(controller.getMessage("Show all"));
            columnVisibilityGroup.addValueChangeListener((HasValue.ValueChangeListener<AbstractField.ComponentValueChangeEvent<RadioButtonGroup<String>, String>> & Serializable) (event) -> {
                refreshDiagram();
            });

            columnVisibilityDiv = new PositionableDiv();
            columnVisibilityDiv.setHeight("98px");
            columnVisibilityDiv.setWidth("200px");
            columnVisibilityDiv.setTop("243px");
            columnVisibilityDiv.setLeft(canvas.getWindowWidth() - 270 + "px");
            columnVisibilityDiv.getStyle().set("z-index", "300");
            columnVisibilityDiv.add(columnVisibilityGroup);

            editButton = createButton(controller.getMessage(readOnly ? "View Details" : "Edit"), VaadinIcon.EDIT, e -> {
                editSelection();
            });
            
            editDiv = new Div(editButton);
            editDiv.getStyle().set("margin", "4px 0 0 12px");
            
            editTooltip = Tooltip.forComponent(editDiv)
                    .withPosition(Tooltip.TooltipPosition.START)
                    .withText(controller.getMessage("Select exactly 1 transform first (excluding remove transforms)"));
            
            deleteButton = createButton(controller.getMessage("Delete"), VaadinIcon.TRASH, e -> {
                deleteSelection();
            });
            
            deleteDiv = new Div(deleteButton);
            deleteDiv.getStyle().set("margin", "4px 0 0 12px");
            
            deleteTooltip = Tooltip.forComponent(deleteDiv)
                    .withPosition(Tooltip.TooltipPosition.START)
                    .withText(controller.getMessage(readOnly ? "Requires write permission" : "Select 1 or more transforms or an added column first"));
            
            addButton = createButton(controller.getMessage("Add Target Column"), VaadinIcon.PLUS, e -> {
                addTargetColumnEvent();
            });

            addButton.getStyle().set("margin", "4px 0 0 12px");
            addButton.setEnabled(!readOnly);

            // Local copy toggled by the switch button and written to the transform only on Save.
            columnPolicy = transform.getColumnPolicy();

            Button switchButton = createButton(controller.getMessage(
                    ColumnPolicy.IMPLIED.equals(columnPolicy) ? "Switch to Specified" : "Switch to Implied"),
                    VaadinIcon.RANDOM, (ComponentEventListener<ClickEvent<Button>> & Serializable) (event) -> {
                if (ColumnPolicy.IMPLIED.equals(columnPolicy)) {
                    event.getSource().setText(controller.getMessage("Switch to Implied"));
                    switchTooltip.setText(controller.getMessage("Automatically map columns with matching names"));
                    columnPolicy = ColumnPolicy.SPECIFIED;
                } else {
                    event.getSource().setText(controller.getMessage("Switch to Specified"));
                    switchTooltip.setText(controller.getMessage("Remove the automatic column mappings"));
                    columnPolicy = ColumnPolicy.IMPLIED;
                }

                refreshDiagram();
            });

            switchButton.getStyle().set("margin", "4px 0 0 12px");
            switchButton.setEnabled(!readOnly);
            
            switchTooltip = Tooltip.forComponent(switchButton)
                    .withPosition(Tooltip.TooltipPosition.START)
                    .withText(controller.getMessage(ColumnPolicy.IMPLIED.equals(columnPolicy)
                            ? "Remove the automatic column mappings" : "Automatically map columns with matching names"));
            
            VerticalLayout diagramActionLayout = new VerticalLayout(editDiv, deleteDiv, addButton, switchButton);
            diagramActionLayout.setMargin(false);
            diagramActionLayout.setPadding(false);
            diagramActionLayout.setSpacing(false);
            
            diagramActionDiv = new PositionableDiv();
            diagramActionDiv.setHeight("124px");
            diagramActionDiv.setWidth("186px");
            diagramActionDiv.setTop("353px");
            diagramActionDiv.setLeft(canvas.getWindowWidth() - 256 + "px");
            diagramActionDiv.getStyle().set("z-index", "300");
            diagramActionDiv.add(diagramActionLayout);

            legendDiv = createLegend("Transform Column Policy", "Implied", "Specified");
            legendDiv.setTop(canvas.getWindowHeight() - 269 + "px");
            
            Div diagramPaddingDiv = new Div(diagramScroller, columnVisibilityDiv, diagramActionDiv, legendDiv);
            diagramPaddingDiv.setHeight("0");
            diagramPaddingDiv.setWidthFull();
            diagramPaddingDiv.getStyle().set("padding", "0 8px 8px 8px");

            mainLayout.add(sourceToTargetLayout, diagramPaddingDiv);
            mainLayout.setPadding(false);
            mainLayout.setSpacing(false);
            mainLayout.expand(diagramPaddingDiv);

            Anchor helpAnchor = canvas.createHelpAnchor(getDocAnchor());
            helpAnchor.getStyle().set("margin-right", "auto");

            if (readOnly) {
                // Only display the Close button, not a Cancel/Save button set
                getFooter().add(helpAnchor,
                        new Button(controller.getMessage("Close"), (event) -> this.close()));
            } else {
                Button cancelButton = new Button(controller.getMessage("Cancel"), (event) -> {
                    this.close();
                });
                cancelButton.addThemeVariants(ButtonVariant.LUMO_TERTIARY);
                cancelButton.getStyle().set("margin-right", "10px");
                cancelButton.setTooltipText(controller.getMessage("Close the dialog without saving any transforms"));
                
                Button saveButton = UiUtils.createPrimaryButton(controller.getMessage("Save"),
                        (ComponentEventListener<ClickEvent<Button>> & Serializable) (event) -> {
                    // Save copies all four working values into the transform, then adds the
                    // transform to the table dialog's set. Adding a transform that is already in
                    // the set changes nothing. The table diagram is then redrawn.
                    transform.setTransformColumns(new ArrayList<ConfigCanvasTransformColumn>(transformColumnSet));
                    transform.getTargetColumnNames().clear();
                    transform.getTargetColumnNames().addAll(targetColumnSet);
                    transform.getAddedColumnNames().clear();
                    transform.getAddedColumnNames().addAll(addedColumnSet);
                    transform.setColumnPolicy(columnPolicy);
                    transformDialog.getTransformSet().add(transform);
                    transformDialog.refreshDiagram(false, false);

                    this.close();
                });
                saveButton.setTooltipText(controller.getMessage("Save the transform(s) and close the dialog"));
                getFooter().add(helpAnchor, cancelButton, saveButton);
            }

            // Target columns are the transform's columns plus any transform column target not
            // already listed, except remove entries. For example, "PHONE remove" is left out while
            // a const column NOTE is added.
            targetColumnSet.addAll(transform.getTargetColumnNames());
            
            for (ConfigCanvasTransformColumn transformColumn : transformColumnSet) {
                String targetColumn = transformColumn.getTargetColumnName();
                
                if (!targetColumnSet.contains(targetColumn) && !targetColumn.endsWith(REMOVE_SUFFIX)) {
                    targetColumnSet.add(targetColumn);
                }
            }
            
            refreshDiagram();
        }
        
        public void updateDivPosition(int windowHeight, int windowWidth) {
            columnVisibilityDiv.setLeft(windowWidth - 270 + "px");
            diagramActionDiv.setLeft(windowWidth - 256 + "px");
            legendDiv.setTop(windowHeight - 269 + "px");
            legendDiv.setLeft(windowWidth - 330 + "px");
            refreshDiagram();
        }

        /**
         * Rebuilds the column diagram: filters each side, keeps a selected column only while it is
         * still viewable, updates the buttons, and then draws each transform column whose source
         * is null, viewable or missing. A missing source is drawn as null. A remove entry, whose
         * target "X remove" is never viewable, is drawn to X with type "remove" when X is
         * viewable.
         */
        public void refreshDiagram() {
            diagram = new TransformColumnsDiagram(this, diagram != null ? diagram.getDetail() : null);

            viewableSourceColumnSet.clear();
            viewableTargetColumnSet.clear();
            filterColumns(true);
            filterColumns(false);
            
            TransformColumnsDiagramDetail diagramDetail = diagram.getDetail();

            diagramDetail.setSourceColumnSet(viewableSourceColumnSet);
            diagramDetail.setTargetColumnSet(viewableTargetColumnSet);            

            if (selectedSourceColumn != null && viewableSourceColumnSet.contains(selectedSourceColumn)) {
                diagramDetail.setSelectedSourceColumn(selectedSourceColumn);
            } else {
                selectedSourceColumn = null;
                diagramDetail.setSelectedSourceColumn(null);
            }

            if (selectedTargetColumn != null && viewableTargetColumnSet.contains(selectedTargetColumn)) {
                diagramDetail.setSelectedTargetColumn(selectedTargetColumn);
            } else {
                selectedTargetColumn = null;
                diagramDetail.setSelectedTargetColumn(null);
            }
            
            updateButtonsEnabled();

            // Create map connections currently visible in the diagram
            diagramDetail.getTransformColumnSet().clear();
            
            for (ConfigCanvasTransformColumn transformColumn : transformColumnSet) {
                String sourceColumn = transformColumn.getSourceColumnName();
                String targetColumn = transformColumn.getTargetColumnName();

                if (sourceColumn == null || viewableSourceColumnSet.contains(sourceColumn)
                        || missingSourceColumnSet.contains(sourceColumn)) {
                    // If the source column no longer exists, the target stays viewable without a source column
                    if (sourceColumn != null && missingSourceColumnSet.contains(sourceColumn)) {
                        sourceColumn = null;
                    }

                    if (viewableTargetColumnSet.contains(targetColumn)) {
                        diagramDetail.addTransformColumn(sourceColumn, targetColumn, transformColumn.getTransformType(),
                                transformColumn.isPrimaryKey(), transformColumn.getIncludeOn());
                    } else if ("remove".equals(transformColumn.getTransformType()) && targetColumn.endsWith(REMOVE_SUFFIX)) {
                        targetColumn = targetColumn.substring(0, targetColumn.length() - REMOVE_SUFFIX.length());
                        
                        if (viewableTargetColumnSet.contains(targetColumn)) {
                            diagramDetail.addTransformColumn(sourceColumn, targetColumn, "remove", 
                                    transformColumn.isPrimaryKey(), transformColumn.getIncludeOn());
                        }
                    }
                }
            }

            // The primary key columns are passed to the diagram separately from the links
            diagramDetail.setSourcePkSet(transform.getSourcePrimaryKeyColumnNames());
            diagramDetail.setTargetPkSet(transform.getTargetPrimaryKeyColumnNames());
            diagramDetail.setAutoMap(ColumnPolicy.IMPLIED.equals(columnPolicy));
            diagramDetail.setReadOnly(readOnly);

            diagramScroller.setContent(diagram);

        }
        
        /**
         * With mapped-only, a column needs at least one connection and with unmapped-only none.
         * Remove entries are not counted here.
         */
        private void filterColumns(boolean source) {
            Set<String> columnSet = source ? transform.getSourceColumnNames() : targetColumnSet;
            Set<String> filteredColumnSet = source ? viewableSourceColumnSet : viewableTargetColumnSet;
            
            String visibility = columnVisibilityGroup.getValue();
            boolean showAll = visibility.equals(controller.getMessage("Show all"));
            boolean showMappedOnly = visibility.equals(controller.getMessage("Show mapped only"));

            for (String column : columnSet) {
                if (!isFilteredOut(column, source) && (showAll || (showMappedOnly
                        ? countConnections(column, source, true, false) > 0
                        : countConnections(column, source, true, false) == 0))) {
                    filteredColumnSet.add(column);
                }
            }
        }
        
        private boolean isFilteredOut(String column, boolean source) {
            // The pseudo-columns always pass the filter so they stay available in the diagram.
            if (EMPTY.equals(column) || REMOVE.equals(column)) {
                return false;
            }
            
            return CommonUiUtils.isFilteredOut(column, sourceToTargetLayout.getFilter(source));
        }
        
        /**
         * Counts the number of connections either from the column to the viewable target columns (when source = true)
         * or to the column from the viewable source columns (when source = false).
         * Unless includeRemove is true, "remove" transform column mappings aren't counted.
         */
        private int countConnections(String column, boolean source, boolean checkFilter, boolean includeRemove) {
            // An auto-mapped column counts as one connection. For REMOVE, the count is the number
            // of remove entries whose source passes the source filter. Otherwise, entries matching
            // the column on its side are counted once per distinct "source -> target" pair when
            // the other end passes its filter, with a null source read as EMPTY. For example,
            // source ID with ID to ID and ID to ID2 counts 2.
            if (isAutoMapped(column, checkFilter)) {
                return 1;
            }

            Set<String> connectionSet = new HashSet<String>();

            for (ConfigCanvasTransformColumn transformColumn : transformColumnSet) {
                String sourceColumn = transformColumn.getSourceColumnName() != null
                        ? transformColumn.getSourceColumnName() : EMPTY;
                String targetColumn = transformColumn.getTargetColumnName();

                if (column.equals(REMOVE)) {
                    if (StringUtils.equals(sourceColumn + REMOVE_SUFFIX, targetColumn)
                            && !isFilteredOut(sourceColumn, true)) {
                        connectionSet.add(sourceColumn + " -> " + targetColumn);
                    }
                    
                    continue;
                } else if (!includeRemove && "remove".equals(transformColumn.getTransformType())) {
                    continue;
                }
                
                if (!StringUtils.equals(source ? sourceColumn : targetColumn, column)) {
                    continue;
                }
                
                if (!isFilteredOut(source ? targetColumn : sourceColumn, !source)) {
                    connectionSet.add(sourceColumn + " -> " + targetColumn);
                }
            }
            
            return connectionSet.size();
        }
                
        /**
         * Checks if the column is auto-mapped by name under the implied column policy. When checkFilter is true, the
         * column must exist on both sides and pass the Filter field; otherwise it must be viewable on both sides.
         * Columns used in any transform column are never auto-mapped.
         */
        private boolean isAutoMapped(String column, boolean checkFilter) {
            // The viewable-set branch reads the sets of the last refreshDiagram. A remove entry
            // for a column also names it, so adding one turns the column's auto mapping off.
            return ColumnPolicy.IMPLIED.equals(columnPolicy)
                    && column != null
                    && (checkFilter ? transform.getSourceColumnNames().contains(column)
                        && targetColumnSet.contains(column) && !isFilteredOut(column, true)
                        && !isFilteredOut(column, false) : viewableSourceColumnSet.contains(column)
                        && viewableTargetColumnSet.contains(column))
                    && transformColumnSet.stream().noneMatch(tc -> column.equals(tc.getSourceColumnName())
                        || column.equals(tc.getTargetColumnName()));
        }
        
        /**
         * With both columns selected, Edit is on unless either side is REMOVE, and Delete is on
         * unless read-only. With neither, both are off. With one side, the count includes remove
         * entries: Edit needs exactly one connection on a column that is not removed, and Delete
         * needs a connection or, for a target, a column added in this dialog.
         */
        private void updateButtonsEnabled() {
            if (selectedSourceColumn != null && selectedTargetColumn != null) {
                // Remove transforms have no details to edit
                editButton.setEnabled(!selectedSourceColumn.equals(REMOVE) && !selectedTargetColumn.equals(REMOVE));
                deleteButton.setEnabled(!readOnly);
            } else if (selectedSourceColumn == null && selectedTargetColumn == null) {
                editButton.setEnabled(false);
                deleteButton.setEnabled(false);
            } else {
                // Either a source or a target column is selected (not both). Allow the edit button to be enabled only
                // when a single column mapping is selected, and enable the delete button if at least one mapping
                // exists or the selected target column was added.
                boolean source = selectedSourceColumn != null;
                String selectedColumn = source ? selectedSourceColumn : selectedTargetColumn;
                
                // Remove transform column mappings are included in the count
                int transformCount = countConnections(selectedColumn, source, false, true);
                editButton.setEnabled(transformCount == 1 && !isRemoved(selectedColumn, source));
                deleteButton.setEnabled(!readOnly && (transformCount > 0 || !source && addedColumnSet.contains(selectedColumn)));
            }
            
            if (editButton.isEnabled()) {
                editTooltip.setText(
                        controller.getMessage(readOnly ? "View the selected transform's details" : "Edit the selected transform's details"));
            } else {
                editTooltip.setText(controller.getMessage("Select exactly 1 transform first (excluding remove transforms)"));
            }
            
            if (deleteButton.isEnabled()) {
                deleteTooltip.setText(controller.getMessage("Delete the selected transform(s) or added column"));
            } else {
                deleteTooltip.setText(controller.getMessage(
                        readOnly ? "Requires write permission" : "Select 1 or more transforms or an added column first"));
            }
        }
        
        private boolean isRemoved(String column, boolean source) {
            if (source) {
                for (ConfigCanvasTransformColumn transformColumn : transformColumnSet) {
                    if ("remove".equals(transformColumn.getTransformType())
                            && StringUtils.equals(transformColumn.getSourceColumnName(), column)
                            && StringUtils.equals(transformColumn.getTargetColumnName(), column + REMOVE_SUFFIX)) {
                        return true;
                    }
                }
                
                return false;
            } else {
                // On the target side only the REMOVE pseudo-column counts as removed.
                return "diagram | remove".equals(column);
            }
        }
        
        /**
         * Remove entries are matched under the REMOVE name and null sources under EMPTY, the same
         * names the diagram uses for the pseudo-columns.
         */
        private Set<ConfigCanvasTransformColumn> getSelectedTransformColumns() {
            Set<ConfigCanvasTransformColumn> selectedTransformColumnSet = new HashSet<ConfigCanvasTransformColumn>();
            
            if (selectedSourceColumn == null && selectedTargetColumn == null) {
                return selectedTransformColumnSet;
            }
            
            for (ConfigCanvasTransformColumn transformColumn : transformColumnSet) {
                String sourceColumn = transformColumn.getSourceColumnName() != null
                        ? transformColumn.getSourceColumnName() : EMPTY;
                String targetColumn = "remove".equals(transformColumn.getTransformType())
                        ? REMOVE : transformColumn.getTargetColumnName();

                if (selectedSourceColumn != null && selectedTargetColumn != null) {
                    if (selectedSourceColumn.equals(sourceColumn) && selectedTargetColumn.equals(targetColumn)) {
                        selectedTransformColumnSet.add(transformColumn);
                    }
                } else {
                    if (selectedSourceColumn != null) {
                        // When the source column is selected, the row's target column must be viewable or a remove
                        if (selectedSourceColumn.equals(sourceColumn) && (viewableTargetColumnSet.contains(targetColumn)
                                || REMOVE.equals(targetColumn))) {
                            selectedTransformColumnSet.add(transformColumn);
                        }
                    } else {
                        // When the target column is selected, the row's source column must be viewable or empty
                        if (targetColumn.equals(selectedTargetColumn) && (viewableSourceColumnSet.contains(sourceColumn)
                                || EMPTY.equals(sourceColumn))) {
                            selectedTransformColumnSet.add(transformColumn);
                        }
                    }
                }
            }
            
            return selectedTransformColumnSet;
        }

        private void editSelection() {
            Set<ConfigCanvasTransformColumn> selectedTransformColumnSet = getSelectedTransformColumns();
            
            TransformColumnDetailsDialog dialog;
            
            if (!selectedTransformColumnSet.isEmpty()) {
                dialog = new TransformColumnDetailsDialog(controller, canvas,
                        this, transform, selectedTransformColumnSet, false, readOnly);
            } else {
                // No explicit entry means the single connection is an auto mapping, so a new
                // column mapping the name to itself is created, flagged as primary key when it is
                // a source key. The true argument marks it as new.
                String selectedColumn = selectedSourceColumn != null ? selectedSourceColumn : selectedTargetColumn;
                Set<ConfigCanvasTransformColumn> newTransformColumnSet = new HashSet<ConfigCanvasTransformColumn>();
                newTransformColumnSet.add(transform.new ConfigCanvasTransformColumn(selectedColumn, selectedColumn,
                        transform.getSourcePrimaryKeyColumnNames().contains(selectedColumn)));

                dialog = new TransformColumnDetailsDialog(controller, canvas,
                        this, transform, newTransformColumnSet, true, readOnly);
            }
            
            dialog.open();
            dialog.initFocus();
        }
        
        private void deleteSelection() {
            // If a target column was added previously but a mapping does not exist within the selected transform
            if (selectedSourceColumn == null && selectedTargetColumn != null && addedColumnSet.contains(selectedTargetColumn)) {
                targetColumnSet.remove(selectedTargetColumn);
                addedColumnSet.remove(selectedTargetColumn);
            }

            deleteSelectedTransforms();
        }
        
        public void deleteSelectedTransforms() {
            String matchingColumn = null;
            
            // The auto-mapped column is detected before the explicit entries are removed. Because
            // an implied mapping cannot be deleted directly, a "remove" entry is added for it
            // instead, e.g. PHONE gets PHONE to "PHONE remove", which also ends its auto mapping.
            if (selectedSourceColumn != null
                    && (selectedTargetColumn == null || selectedSourceColumn.equals(selectedTargetColumn))
                    && isAutoMapped(selectedSourceColumn, false)) {
                matchingColumn = selectedSourceColumn;
            } else if (selectedSourceColumn == null && selectedTargetColumn != null
                    && isAutoMapped(selectedTargetColumn, false)) {
                matchingColumn = selectedTargetColumn;
            }
            
            transformColumnSet.removeAll(getSelectedTransformColumns());
            
            if (matchingColumn != null) {
                ConfigCanvasTransformColumn removeTransformColumn = transform.new ConfigCanvasTransformColumn(
                        matchingColumn, matchingColumn + REMOVE_SUFFIX,
                        transform.getSourcePrimaryKeyColumnNames().contains(matchingColumn));
                removeTransformColumn.setTransformType("remove");
                transformColumnSet.add(removeTransformColumn);
            }
            
            selectionEvent(null, null);
            refreshDiagram();
        }
        
        public Set<ConfigCanvasTransformColumn> getTransformColumnSet() {
            return transformColumnSet;
        }
        
        public void selectionEvent(String sourceColumn, String targetColumn) {
            selectedSourceColumn = sourceColumn;
            selectedTargetColumn = targetColumn;
            updateButtonsEnabled();
        }
        
        public void linkCreatedEvent(String sourceColumn, String targetColumn) {
            // Dropping from EMPTY creates a "const" column with a null source. Dropping on REMOVE
            // creates a "remove" column whose target is the source name plus the suffix, e.g.
            // PHONE to "PHONE remove". The primary key flag follows the source's key columns.
            boolean noSourceColumn = sourceColumn.equals(EMPTY);
            boolean remove = targetColumn.equals(REMOVE);
            boolean pk = transform.getSourcePrimaryKeyColumnNames().contains(sourceColumn);
            
            ConfigCanvasTransformColumn transformColumn = transform.new ConfigCanvasTransformColumn(
                    noSourceColumn ? null : sourceColumn, remove ? sourceColumn + REMOVE_SUFFIX : targetColumn, pk);

            if (noSourceColumn) {
                transformColumn.setTransformType("const");
            } else if (remove) {
                transformColumn.setTransformType("remove");
            }
            
            transformColumnSet.add(transformColumn);
            
            refreshDiagram();
        }
        
        public void editEvent(String sourceColumn, String targetColumn) {
            selectionEvent(sourceColumn, targetColumn);
            editSelection();
            refreshDiagram();
        }
        
        public void deleteEvent(String sourceColumn, String targetColumn) {
            // Sets the selection directly; deleteSelectedTransforms clears it and redraws
            // afterwards.
            selectedSourceColumn = sourceColumn;
            selectedTargetColumn = targetColumn;
            deleteSelectedTransforms();
        }
        
        public void addTargetColumnEvent() {
            new AddTargetColumnDialog(this).open();
        }

    }
    
    /**
     * Small dialog that adds a target column to the given columns dialog, optionally with a const
     * mapping from "(no source column)".
     */
    class AddTargetColumnDialog extends Dialog {

        private static final long serialVersionUID = 1L;
        
        private Button saveButton;
        
        private Tooltip saveTooltip;
        
        public AddTargetColumnDialog(TransformColumnsDialog dialog) {
            setWidth("350px");
            setCloseOnOutsideClick(false);

            Icon headerIcon = new Icon(VaadinIcon.CHART_3D);
            H2 header = new H2(controller.getMessage("Add Target Column"));
            header.getStyle().set("font-size", "22px").set("font-weight", "600");
            HorizontalLayout headerLayout = new HorizontalLayout(headerIcon, header);
            headerLayout.addAndExpand(new Span());
            
            CircleIcon closeIcon = new CircleIcon(controller.getContextPath(), VaadinIcon.CLOSE_SMALL);
            closeIcon.addClickListener((Runnable) () -> this.close());
            Tooltip.forComponent(closeIcon).setText(controller.getMessage("Close the dialog without adding the new target column"));
            headerLayout.add(closeIcon);

            getHeader().add(headerLayout);

            TextField columnName = new TextField(controller.getMessage("Column name"));
            columnName.setWidthFull();
            columnName.getStyle().set("padding", "0").set("margin-bottom", "16px");
            
            // The column name is validated manually in the value change listener
            columnName.setManualValidation(true);
            columnName.setValueChangeMode(ValueChangeMode.EAGER);
            columnName.addValueChangeListener((HasValue.ValueChangeListener<AbstractField.ComponentValueChangeEvent<TextField, String>> & Serializable) (event) -> {
                boolean blank = StringUtils.isBlank(event.getValue());
                // The name is invalid when blank or already present. targetColumnSet compares
                // case-insensitively, so with "Email" present, typing "EMAIL" shows "Column name
                // already exists".
                boolean invalid = blank || dialog.targetColumnSet.contains(event.getValue());
                
                if (invalid) {
                    if (blank) {
                        columnName.setErrorMessage(controller.getMessage("%s is required.", "Column name"));
                    } else {
                        columnName.setErrorMessage(controller.getMessage("Column name already exists"));
                    }
                }
                
                columnName.setInvalid(invalid);
                saveButton.setEnabled(!invalid);
                saveTooltip.setText(controller.getMessage(
                        invalid ? "Column name is invalid" : "Save the new target column and close the dialog"));
            });
            
            Checkbox mapToNoSourceColumn = new Checkbox(controller.getMessage("Map this to \"(no source column)\""));
            mapToNoSourceColumn.setValue(true);
            add(columnName, mapToNoSourceColumn);

            Button cancelButton = new Button(controller.getMessage("Cancel"), (event) -> {
                this.close();
            });
            cancelButton.addThemeVariants(ButtonVariant.LUMO_TERTIARY);
            cancelButton.getStyle().set("margin-right", "10px");
            cancelButton.setTooltipText(controller.getMessage("Close the dialog without adding the new target column"));
            
            saveButton = UiUtils.createPrimaryButton(controller.getMessage("Save"), (ComponentEventListener<ClickEvent<Button>> & Serializable) (event) -> {
                String newColumnName = columnName.getValue();
                // The name enters both the target and the added sets, so it can be deleted again
                // as an added column.
                dialog.targetColumnSet.add(newColumnName);
                dialog.addedColumnSet.add(newColumnName);

                if (mapToNoSourceColumn.getValue()) {
                    ConfigCanvasTransformColumn newTransform = dialog.transform.new ConfigCanvasTransformColumn(
                            null, newColumnName, false);
                    newTransform.setTransformType("const");
                    dialog.transformColumnSet.add(newTransform);
                } else {
                    // The new unmapped column wouldn't be shown with "Show mapped only"
                    if (dialog.columnVisibilityGroup.getValue().equals(controller.getMessage("Show mapped only"))) {
                        dialog.columnVisibilityGroup.setValue(controller.getMessage("Show all"));
                    }
                }
               
                dialog.refreshDiagram();

                this.close();
            });
            // Save starts disabled because the empty name is invalid until something is typed.
            saveButton.setEnabled(false);
            Div saveDiv = new Div(saveButton);
            saveTooltip = Tooltip.forComponent(saveDiv).withText(
                    controller.getMessage("Column name is invalid"));
            getFooter().add(cancelButton, saveDiv);
        }

    }
    
}
