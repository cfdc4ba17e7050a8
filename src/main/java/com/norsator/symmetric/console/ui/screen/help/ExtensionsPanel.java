/*
 * Shows the engine's extension points in a read-only grid, filtered by the built-in flag and
 * sorted by name. init builds the screen once: a top bar with a "show built-in" checkbox and a
 * column visibility toggler, then a grid whose six columns are each registered with that toggler.
 * onRefresh asks the engine's extension service for the current metadata, keeps only what the
 * checkbox allows and pushes the result into the grid. Changing the checkbox calls onRefresh
 * again. onRefresh reads the checkbox and the grid, so init must have run first.
 */
package com.norsator.symmetric.console.ui.screen.help;

import com.norsator.symmetric.console.ui.common.ITitled;
import com.norsator.symmetric.console.ui.common.IUIController;
import com.norsator.symmetric.console.ui.common.IView;
import com.norsator.symmetric.console.ui.common.UIVerticalLayout;
import com.vaadin.flow.component.AbstractField;
import com.vaadin.flow.component.HasValue;
import com.vaadin.flow.component.checkbox.Checkbox;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.orderedlayout.FlexComponent;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.function.ValueProvider;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.norsator.symmetric.ext.ExtensionPointMetaData;
import org.norsator.symmetric.service.IExtensionService;
import org.norsator.vaadin.ui.common.ColumnVisibilityToggler;

public class ExtensionsPanel extends UIVerticalLayout implements IView, ITitled {
    private static final long serialVersionUID = 1L;
    private Grid<ExtensionPointMetaData> grid;
    private Checkbox showAllCheckbox;

    public ExtensionsPanel(IUIController controller) {
        super(controller, null, "Extensions are custom code written to a plug-in interface, which allows them to run inside the engine and change its default behavior.");
    }

    @Override
    public void init() {
        // init can be called more than once, so the null check on grid makes sure the top bar and
        // the grid are built and added to content a single time.
        if (grid == null) {
            setSizeFull();
            setSpacing(false);
            HorizontalLayout topLayout = new HorizontalLayout();
            showAllCheckbox = new Checkbox(controller.getMessage("Show built-in extensions also"));
            // Starting unchecked means the first refresh hides built-in extensions until the user
            // asks for them.
            showAllCheckbox.setValue(Boolean.FALSE);
            // Casting each lambda to an intersection with Serializable makes it serializable along
            // with the view; the same pattern is used for every lambda in this class.
            showAllCheckbox.addValueChangeListener((HasValue.ValueChangeListener<AbstractField.ComponentValueChangeEvent<Checkbox, Boolean>> & Serializable) event -> {
                onRefresh();
            });
            topLayout.add(showAllCheckbox);
            topLayout.setVerticalComponentAlignment(FlexComponent.Alignment.END, showAllCheckbox);
            Span filler = new Span();
            // The filler takes the free space in the row, so the checkbox stays at the left and
            // the column toggler is pushed to the right edge.
            topLayout.addAndExpand(filler);
            ColumnVisibilityToggler columnVisibilityToggler = new ColumnVisibilityToggler();
            topLayout.add(columnVisibilityToggler);
            topLayout.setVerticalComponentAlignment(FlexComponent.Alignment.END, columnVisibilityToggler);
            content.add(topLayout);
            grid = new Grid<>();
            grid.setSizeFull();
            grid.setSelectionMode(Grid.SelectionMode.NONE);
            grid.setColumnReorderingAllowed(true);
            
            // Each column is handed to the toggler under the same localized text as its header, so
            // the user can hide or show it from the toggler menu.
            columnVisibilityToggler.addColumn(grid.addColumn(
                            (ValueProvider<ExtensionPointMetaData, String> & Serializable) item -> item
                                    .getName()).setHeader(controller.getMessage("Name")), controller.getMessage("Name"));
            columnVisibilityToggler.addColumn(grid.addColumn(
                    (ValueProvider<ExtensionPointMetaData, String> & Serializable) item -> item
                            .getTypeText()).setHeader(controller.getMessage("Type")), controller.getMessage("Type"));
            columnVisibilityToggler.addColumn(grid.addColumn(
                            (ValueProvider<ExtensionPointMetaData, String> & Serializable) item -> {
                                // The runtime class of the extension object is used, not a stored
                                // name, so the text shows whatever class actually implements the
                                // extension.
                                String implementation = item.getExtensionPoint()
                                        .getClass().getSimpleName();
                                // Scripted extensions show their kind instead of a generated class name
                                if (implementation.startsWith("$Proxy")) {
                                  implementation = " (BSH Extension)";
                                } else if (implementation.startsWith("SimpleClassCompiler")) {
                                    implementation = " (Java Extension)";                               
                                }
                                return implementation;
                            }).setHeader(controller.getMessage("Implementation")), controller.getMessage("Implementation"));
            columnVisibilityToggler.addColumn(grid.addColumn(
                            (ValueProvider<ExtensionPointMetaData, Boolean> & Serializable) item -> item
                                    .isInstalled()).setHeader(controller.getMessage("Installed")).setWidth("100px"), controller.getMessage("Installed"));
            columnVisibilityToggler.addColumn(grid.addColumn(
                            (ValueProvider<ExtensionPointMetaData, Boolean> & Serializable) item -> item
                                    .isBuiltIn()).setHeader(controller.getMessage("Built In")).setWidth("100px")
                                    , controller.getMessage("Built In"));
            columnVisibilityToggler.addColumn(grid.addColumn(
                            (ValueProvider<ExtensionPointMetaData, String> & Serializable) item -> item
                                    .getExtraInfo()).setHeader(controller.getMessage("Extra Info.")), controller.getMessage("Extra Info."))
                                    .setVisible(false);

            // This runs after every column has been added, so all six become resizable, sortable
            // and auto-sized; a column added after this loop would not get these settings.
            for (Grid.Column<ExtensionPointMetaData> col : grid.getColumns()) {
                col.setResizable(true).setSortable(true).setAutoWidth(true);
            }
            
            content.addAndExpand(grid);
        }
    }
    
    @Override
    public String getTitleKey() {
        return "Installed Extensions";
    }

    @Override
    public void onRefresh(Object... params) {
        // The metadata is fetched again on each refresh, so the grid reflects the extensions the
        // engine holds at that moment.
        IExtensionService extensionService = controller.getSymmetricEngine().getExtensionService();
        List<ExtensionPointMetaData> metaDatas = extensionService.getExtensionPointMetaData();
        List<ExtensionPointMetaData> shownMetaDatas = new ArrayList<>();
        
        for (ExtensionPointMetaData metaData : metaDatas) {
            // With the checkbox off, an entry whose isBuiltIn is true is skipped; with it on,
            // every entry passes.
            if (showAllCheckbox.getValue() || !metaData.isBuiltIn()) {
                shownMetaDatas.add(metaData);
            }
        }
        // String.compareTo is case sensitive, so a name such as "Zeta" sorts before "alpha".
        shownMetaDatas.sort((data0 , data1) -> data0.getName().compareTo(data1.getName()));
        grid.setItems(shownMetaDatas);
        // Auto widths are computed from the current rows, so they are recalculated after the items
        // change.
        grid.recalculateColumnWidths();
    }

    @Override
    public boolean onExit(Runnable exitClosure) {
        // The panel holds no edits, so leaving it is always allowed.
        return true;
    }
    
    @Override
    public String getDocAnchor() {
        return "/doc/html/user-guide.html#_extensions";
    }
}
