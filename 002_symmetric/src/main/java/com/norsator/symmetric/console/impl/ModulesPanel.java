/*
 * Builds a console screen that lists modules in a multi-select grid and lets the user install,
 * upgrade or remove the selected ones, or view a module's files or dependencies in a read-only
 * dialog. The constructor lays out the action buttons, the grid and the select-all/none links.
 * Every selection change recomputes which buttons are enabled from the installed list and the
 * user's write privilege. Each module action runs once per selected id, notifies the user of
 * failures one by one, and records a single console event naming the ids that succeeded. onRefresh
 * reloads the grid from the manager's full module list.
 */
package com.norsator.symmetric.console.impl;

import com.norsator.symmetric.console.model.ConsoleEvent;
import com.norsator.symmetric.console.ui.common.AbstractScreen;
import com.norsator.symmetric.console.ui.common.IUIController;
import com.norsator.symmetric.console.ui.common.Refreshable2;
import com.norsator.symmetric.console.ui.common.ScreenPanel;
import com.norsator.symmetric.console.ui.common.UiUtils;
import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.grid.Grid.Column;
import com.vaadin.flow.component.grid.Grid.SelectionMode;
import com.vaadin.flow.component.grid.ItemClickEvent;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.icon.Icon;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.data.provider.Query;
import com.vaadin.flow.data.selection.SelectionEvent;

import java.util.List;
import java.util.stream.Collectors;

import org.norsator.symmetric.util.ModuleException;
import org.norsator.symmetric.util.ModuleManager;
import org.norsator.vaadin.ui.common.CommonUiUtils;
import org.norsator.vaadin.ui.common.ReadOnlyTextAreaDialog;

@SuppressWarnings("serial")
public class ModulesPanel extends AbstractScreen implements ScreenPanel, Refreshable2 {

    private static final long serialVersionUID = 1L;

    /**
     * Shared by every action and by the per-row status icon; obtained once in the constructor.
     */
    private ModuleManager moduleManager;

    /**
     * Items are plain module id strings drawn from listAll(); whether a row is installed is looked
     * up against list() each time it is needed.
     */
    private Grid<String> moduleGrid;
    
    public ModulesPanel(IUIController controller) {
        super(controller, null, controller.getMessage("This screen allows you to install, upgrade and remove modules."));

        // A failure here is only logged, so the screen is still built and shown.
        try {
            this.moduleManager = ModuleManager.getInstance();
        } catch (ModuleException ex) {
            log.error("Failed to retrieve instance of module manager", ex);
        }
        
        setSizeFull();
        
        HorizontalLayout buttonLayout = new HorizontalLayout();
        buttonLayout.setSpacing(true);
        
        Button installButton = new Button(controller.getMessage("Install"));
        installButton.addClickListener((e) -> {installModules(controller, e);});
        // All five action buttons start disabled and are switched on only by updateButtons once
        // the selection changes.
        installButton.setEnabled(false);
        buttonLayout.add(installButton);
        
        Button upgradeButton = new Button(controller.getMessage("Upgrade"));
        upgradeButton.addClickListener((e) -> {upgradeModules(controller, e);});
        upgradeButton.setEnabled(false);
        buttonLayout.add(upgradeButton);
        
        Button removeButton = new Button(controller.getMessage("Remove"));
        removeButton.addClickListener((e) -> {removeModules(controller, e);});
        removeButton.setEnabled(false);
        buttonLayout.add(removeButton);
        
        Button listFilesButton = new Button(controller.getMessage("List Files"));
        listFilesButton.addClickListener((e) -> {listFiles(e);});
        listFilesButton.setEnabled(false);
        buttonLayout.add(listFilesButton);
        
        Button listDependenciesButton = new Button(controller.getMessage("List Dependencies"));
        listDependenciesButton.addClickListener((e) -> {listDependencies(e);});
        listDependenciesButton.setEnabled(false);
        buttonLayout.add(listDependenciesButton);
        
        content.add(buttonLayout);
        
        moduleGrid = new Grid<String>();
        moduleGrid.setSizeFull();
        moduleGrid.setSelectionMode(SelectionMode.MULTI);
        
        // The status column keeps its natural width (flex grow 0), while the id column takes the
        // remaining space.
        moduleGrid.addComponentColumn((id) ->{return createStatusIcon(id);}).setHeader(controller.getMessage("Installed")).setFlexGrow(0);
        moduleGrid.addColumn((id) ->{return getModuleId(id);}).setHeader(controller.getMessage("Module Id")).setFlexGrow(1);
        for (Column<String> column : moduleGrid.getColumns()) {
            column.setResizable(true);
        }
        
        // The buttons are passed in as captured locals, because only the constructor holds
        // references to them.
        moduleGrid.addSelectionListener((e) -> {updateButtons(controller, installButton, upgradeButton, removeButton, listFilesButton, listDependenciesButton, e);});
        moduleGrid.addItemClickListener((e) -> {onItemClick(e);});
        
        content.addAndExpand(moduleGrid);
        
        HorizontalLayout linkLayout = new HorizontalLayout();
        
        Button selectAllLink = UiUtils.createLinkButton(controller.getMessage("Select All"));
        selectAllLink.addClickListener((e) -> {selectAll(e);});
        linkLayout.add(selectAllLink);
        
        Button selectNoneLink = UiUtils.createLinkButton(controller.getMessage("Select None"));
        selectNoneLink.addClickListener((e) -> {selectNone(e);});
        linkLayout.add(selectNoneLink);
        
        content.add(linkLayout);
    }

    @Override
    public String getTitleKey() {
        return controller.getMessage("Modules");
    }

    @Override
    public void onRefresh(Object... data) {
        // Replaces the grid's items with every known module, which also redraws each row's
        // installed icon.
        moduleGrid.setItems(moduleManager.listAll());
    }

    @Override
    public boolean onExit(Runnable exitClosure) {
        // Always allows leaving the screen and never calls exitClosure.
        return true;
    }

    @Override
    public String getDocAnchor() {
        return null;
    }

    private void selectNone(ClickEvent e) {
        moduleGrid.deselectAll();
    }

    private void selectAll(ClickEvent e) {
        // An unbounded Query fetches every item the data provider holds, and each one is then
        // added to the selection individually.
        for (String id : moduleGrid.getDataProvider().fetch(new Query<>()).collect(Collectors.toList())) {
            moduleGrid.select(id);
        }
    }
    
    private void onItemClick(ItemClickEvent<String> e) {
        // Only a click that reports a column replaces the whole selection with the clicked row, so
        // clicking a row acts as a single select.
        if (e.getColumn() != null) {
            moduleGrid.deselectAll();
            moduleGrid.select(e.getItem());
        }
    }

    /**
     * Install needs a selection, write privilege on the Modules Screen, and no selected module
     * already installed. Upgrade and remove need the same privilege, with every selected module
     * installed. List files needs only every selected module to be installed, and list
     * dependencies needs only a selection. Example: with A installed and B not installed both
     * selected, install, upgrade, remove and list files are all off, and list dependencies stays
     * on.
     */
    private void updateButtons(IUIController controller, Button installButton, Button upgradeButton, Button removeButton, Button listFilesButton, Button listDependenciesButton, SelectionEvent<Grid<String>, String> event) {
        boolean moduleSelected = !moduleGrid.getSelectedItems().isEmpty();
        boolean installEnabled = moduleSelected && controller.getConsoleUser().hasPrivilegeWrite("Modules Screen");
        // Upgrade and remove start from the same value as install, so they also require write
        // privilege, and the loop can only clear them.
        boolean upgradeRemoveEnabled = installEnabled;
        boolean listFilesEnabled = moduleSelected;
        
        if (moduleSelected) {
            List<String> installedModules = moduleManager.list();
            for (String id : moduleGrid.getSelectedItems()) {
                if (installedModules.contains(id)) {
                    installEnabled = false;
                } else {
                    upgradeRemoveEnabled = false;
                    listFilesEnabled = false;
                }
            }
        }

        installButton.setEnabled(installEnabled);
        upgradeButton.setEnabled(upgradeRemoveEnabled);
        removeButton.setEnabled(upgradeRemoveEnabled);
        listFilesButton.setEnabled(listFilesEnabled);
        listDependenciesButton.setEnabled(moduleSelected);
    }

    /**
     * Returns the id unchanged as the column's display value.
     */
    private static Object getModuleId(String id) {
        return id;
    }

    private Component createStatusIcon(String id) {
        // Queries the manager's installed list once per rendered row. Installed rows get a green
        // check, and all others get an empty span so the cell stays blank.
        if (moduleManager.list().contains(id)) {
            Icon icon = new Icon(VaadinIcon.CHECK);
            icon.setColor("green");
            return icon;
        } else {
            return new Span();
        }
    }

    private void listDependencies(ClickEvent e) {
        // Uses the first selected module
        String id = moduleGrid.getSelectedItems().iterator().next();

        try {
            ReadOnlyTextAreaDialog dialog = new ReadOnlyTextAreaDialog("List Dependencies of '" + id + "'", String.join("\n", moduleManager.listDependencies(id)), false);
            // The size is set when the browser's window details arrive, which may be after show().
            // Example: a 1000 x 1600 px window gives a dialog 700 px tall and 1000 px wide.
            UI.getCurrent().getPage().retrieveExtendedClientDetails((details) -> {
                dialog.setHeight(details.getWindowInnerHeight() - 300 + "px");
                dialog.setWidth(details.getWindowInnerWidth() - 600 + "px");
            });        
            dialog.show();
        } catch (ModuleException ex) {
            String message = "Failed to list dependencies of module '" + id + "'";
            log.error(message, ex);
            CommonUiUtils.notifyError(message);
        }
    }

    private void listFiles(ClickEvent e) {
        // Uses the first selected module
        String id = moduleGrid.getSelectedItems().iterator().next();
    
        try {
            ReadOnlyTextAreaDialog dialog = new ReadOnlyTextAreaDialog("List Files for '" + id + "'", String.join("\n", moduleManager.listFiles(id)), false);
            // Applies the same sizing rule as the dependencies dialog: the window's inner height
            // minus 300 px and inner width minus 600 px.
            UI.getCurrent().getPage().retrieveExtendedClientDetails((details) -> {
                dialog.setHeight(details.getWindowInnerHeight() - 300 + "px");
                dialog.setWidth(details.getWindowInnerWidth() - 600 + "px");
            });        
            dialog.show();
        } catch (ModuleException ex) {
            String message = "Failed to list files for module '" + id + "'";
            log.error(message, ex);
            CommonUiUtils.notifyError(message);
        }
        
    }

    private void removeModules(IUIController controller, ClickEvent e) {
        // Collects the ids that were removed successfully, separated by ", ". For example,
        // removing a and c while b fails gives "a, c".
        String removedModules = "";
        for (String id : moduleGrid.getSelectedItems()) {
            try {
                moduleManager.remove(id);
                if (!removedModules.equals("")) {
                    removedModules += ", " + id;
                } else {
                    removedModules += id;
                }
            } catch (ModuleException ex) {
                String message = "Failed to remove module '" + id + "'";
                log.error(message, ex);
                CommonUiUtils.notifyError(message);
            }            
        }
        
        // A single console event is recorded, with the local node id as both node fields, and only
        // when at least one removal succeeded.
        if (!removedModules.equals("")) {
            String nodeId = controller.getSymmetricEngine().getNodeId();
            controller.getConsoleEventService().addEvent(new ConsoleEvent(controller.getConsoleUser().getUserId(), "Remove Module", nodeId, nodeId, null, removedModules));
        }
        

        // Reloads the grid so that removed modules lose their installed icon.
        onRefresh();
    }

    /**
     * Runs per module like removeModules, but also notifies the user of each success.
     */
    private void upgradeModules(IUIController controller, ClickEvent e) {
        String upgradedModules = "";
        for (String id : moduleGrid.getSelectedItems()) {
            try {
                moduleManager.upgrade(id);
                if (!upgradedModules.equals("")) {
                    upgradedModules += ", " + id;
                } else {
                    upgradedModules += id; 
                }
                CommonUiUtils.notify("Successfully upgraded module '" + id + "'");
            } catch (ModuleException ex) {
                String message = "Failed to upgrade module '" + id + "'";
                log.error(message, ex);
                CommonUiUtils.notifyError(message);                
            }            
        }

        // The audit event lists only the ids that upgraded without an exception.
        if (!upgradedModules.equals("")) {
            String nodeId = controller.getSymmetricEngine().getNodeId();
            controller.getConsoleEventService().addEvent(new ConsoleEvent(controller.getConsoleUser().getUserId(), "Upgrade Module", nodeId, nodeId, null, upgradedModules));
        }
        
    }

    /**
     * The same per-module loop is used for installs. Install is enabled only while none of the
     * selected modules is installed.
     */
    private void installModules(IUIController controller, ClickEvent e) {
        String installedModules = "";
        for (String id : moduleGrid.getSelectedItems()) {
            try {
                moduleManager.install(id);
                if (!installedModules.equals("")) {
                    installedModules += ", " + id;
                } else {
                    installedModules += id;
                }
                CommonUiUtils.notify("Successfully installed module '" + id + "'");
            } catch (ModuleException ex) {
                String message = "Failed to install module '" + id + "'";
                log.error(message, ex);
                CommonUiUtils.notifyError(message);                
            }            
        }

        // Records one "Install Module" event for the whole batch, and skips it when every install
        // failed.
        if (!installedModules.equals("")) {
            String nodeId = controller.getSymmetricEngine().getNodeId();
            controller.getConsoleEventService().addEvent(new ConsoleEvent(controller.getConsoleUser().getUserId(), "Install Module", nodeId, nodeId, null, installedModules));
        }
        
        // Refreshing redraws the status column so that newly installed modules show their check.
        onRefresh();
    }

}
