/*
 * Builds a console screen that lists every module id from the module manager in a multi-select
 * grid, with buttons to install, upgrade, remove, list files and list dependencies for the
 * selected ids. init builds the layout once, using the grid being null as its "not yet built"
 * flag, and onRefresh reloads the grid rows from listAll. A selection listener enables each button
 * from the selection, the user's write privilege for "Modules Screen", whether each selected id is
 * installed, and a system property. Install, upgrade and remove work through the selection one id
 * at a time and record one console event naming the ids that succeeded.
 */
package com.norsator.symmetric.console.ui.screen.help;

import com.norsator.symmetric.console.model.ConsoleEvent;
import com.norsator.symmetric.console.ui.common.ITitled;
import com.norsator.symmetric.console.ui.common.IUIController;
import com.norsator.symmetric.console.ui.common.IView;
import com.norsator.symmetric.console.ui.common.UIVerticalLayout;
import com.norsator.symmetric.console.ui.common.UiUtils;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.grid.Grid.Column;
import com.vaadin.flow.component.grid.Grid.SelectionMode;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.icon.Icon;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.data.provider.Query;

import java.util.List;
import java.util.stream.Collectors;

import org.norsator.symmetric.util.ModuleException;
import org.norsator.symmetric.util.ModuleManager;
import org.norsator.vaadin.ui.common.CommonUiUtils;
import org.norsator.vaadin.ui.common.ReadOnlyTextAreaDialog;

@SuppressWarnings("serial")
public class ModulesPanel extends UIVerticalLayout implements IView, ITitled {
    private static final long serialVersionUID = 1L;
        
    /**
     * Set only in init, before any listener that uses it is registered.
     */
    private ModuleManager moduleManager;
    /**
     * Null until init has built the layout; both init and onRefresh test it to decide whether the
     * screen exists.
     */
    private Grid<String> grid;

    public ModulesPanel(IUIController controller) {
        super(controller, null, 
                controller.getMessage("This screen allows you to install, upgrade and remove modules."));        
    }

    @Override
    public void init() {
        // Guard makes init idempotent: once the grid exists, later calls leave the layout as it
        // is.
        if (grid == null) {
            try {
                moduleManager = ModuleManager.getInstance();
            } catch (ModuleException ex) {
                // On failure the layout is not built, so a later init call tries again.
                log.error("Failed to retrieve instance of module manager", ex);
                CommonUiUtils.notifyError("Failed to retrieve instance of module manager");
                return;
            }
            setSizeFull();
            
            // Add buttons
            HorizontalLayout buttonLayout = new HorizontalLayout();
            buttonLayout.setSpacing(true);
            
            Button installButton = new Button(controller.getMessage("Install"));
            // Each selected id is installed in its own try block, so one failure does not stop the
            // rest; only successes are collected, e.g. selecting a, b, c where b fails yields "a,
            // c".
            installButton.addClickListener(event -> {
                String installedModules = "";
                for (String id : grid.getSelectedItems()) {
                    try {
                        moduleManager.install(id);
                        // Avoids a leading separator on the first successful id.
                        if (!installedModules.equals("")) {
                            installedModules += ", " + id;
                        } else {
                            installedModules += id;
                        }
                        CommonUiUtils.notify("Successfully installed module '" + id + "'");
                    } catch (ModuleException ex) {
                        String message = String.format("Failed to install module '%s'", id);
                        log.error(message, ex);
                        CommonUiUtils.notifyError(message);
                    }
                }
                // A console event is written only when at least one install succeeded, with the
                // engine's node id passed in both node positions.
                if (!installedModules.equals("")) {
                    String nodeId = controller.getSymmetricEngine().getNodeId();
                    controller.getConsoleEventService().addEvent(
                            new ConsoleEvent(controller.getConsoleUser().getUserId(),
                            "Install Module", nodeId, nodeId, null, installedModules));
                }
                // Reloads the grid rows so the Installed column reflects the new state.
                onRefresh();
            });
            // Starts disabled; only the selection listener can turn it on.
            installButton.setEnabled(false);
            buttonLayout.add(installButton);
            
            Button upgradeButton = new Button(controller.getMessage("Upgrade"));
            // Same per-id pattern as install, recorded as a single "Upgrade Module" event.
            upgradeButton.addClickListener(event -> {
                String upgradedModules = "";
                for (String id : grid.getSelectedItems()) {
                    try {
                        moduleManager.upgrade(id);
                        if (!upgradedModules.equals("")) {
                            upgradedModules += ", " + id;
                        } else {
                            upgradedModules += id;
                        }
                        CommonUiUtils.notify("Successfully upgraded module '" + id + "'");
                    } catch (ModuleException ex) {
                        String message = String.format("Failed to upgrade module '%s'", id);
                        log.error(message, ex);
                        CommonUiUtils.notifyError(message);
                    }
                }
                if (!upgradedModules.equals("")) {
                    String nodeId = controller.getSymmetricEngine().getNodeId();
                    controller.getConsoleEventService().addEvent(
                            new ConsoleEvent(controller.getConsoleUser().getUserId(),
                            "Upgrade Module", nodeId, nodeId, null, upgradedModules));
                }
            });
            upgradeButton.setEnabled(false);
            buttonLayout.add(upgradeButton);
            
            Button removeButton = new Button(controller.getMessage("Remove"));
            // Unlike install and upgrade, a successful removal shows no per-module notification;
            // only failures are reported.
            removeButton.addClickListener(event -> {
                String removedModules = "";
                for (String id : grid.getSelectedItems()) {
                    try {
                        moduleManager.remove(id);
                        if (!removedModules.equals("")) {
                            removedModules += ", " + id;
                        } else {
                            removedModules += id;
                        }
                    } catch (ModuleException ex) {
                        String message = String.format("Failed to remove module '%s'", id);
                        log.error(message, ex);
                        CommonUiUtils.notifyError(message);
                    }
                }
                if (!removedModules.equals("")) {
                    String nodeId = controller.getSymmetricEngine().getNodeId();
                    controller.getConsoleEventService().addEvent(
                            new ConsoleEvent(controller.getConsoleUser().getUserId(),
                            "Remove Module", nodeId, nodeId, null, removedModules));
                }
                onRefresh();
            });
            removeButton.setEnabled(false);
            buttonLayout.add(removeButton);

            Button listFilesButton = new Button(controller.getMessage("List Files"));
            listFilesButton.addClickListener(event -> {
                // Takes one id from the selection; the listener enables this button only when the
                // selection is non-empty and every selected id is installed, so next() has an
                // element.
                String id = grid.getSelectedItems().iterator().next();
                try {
                    ReadOnlyTextAreaDialog dialog = new ReadOnlyTextAreaDialog(
                            String.format("List Files for '%s'", id),
                            String.join("\n", moduleManager.listFiles(id)), false);
                    // Sizes the dialog from the browser window once the client details arrive,
                    // e.g. a 1080 by 1920 window gives 780px height and 1320px width; the callback
                    // may run after show().
                    UI.getCurrent().getPage().retrieveExtendedClientDetails(
                            details -> {
                        dialog.setHeight((details.getWindowInnerHeight() - 300) + "px");
                        dialog.setWidth((details.getWindowInnerWidth() - 600) + "px");
                    });
                    dialog.show();
                } catch (ModuleException ex) {
                    String message = String.format("Failed to list files for module '%s'", id);
                    log.error(message, ex);
                    CommonUiUtils.notifyError(message);
                }
            });
            listFilesButton.setEnabled(false);
            buttonLayout.add(listFilesButton);

            Button listDependenciesButton = new Button(controller.getMessage("List Dependencies"));
            listDependenciesButton.addClickListener(event -> {
                // Enabled whenever anything is selected, so the iterator is non-empty; with
                // several ids selected, the one used follows the selection set's iteration order.
                String id = grid.getSelectedItems().iterator().next();
                try {
                    ReadOnlyTextAreaDialog dialog = new ReadOnlyTextAreaDialog(
                            String.format("List Dependencies of '%s'", id),
                            String.join("\n", moduleManager.listDependencies(id)), false);
                    UI.getCurrent().getPage().retrieveExtendedClientDetails(
                            details -> {
                                dialog.setHeight((details.getWindowInnerHeight() - 300) + "px");
                                dialog.setWidth((details.getWindowInnerWidth() - 600) + "px");
                            });
                    dialog.show();
                } catch (ModuleException ex) {
                    String message = String.format("Failed to list dependencies of module '%s'", id);
                    log.error(message, ex);
                    CommonUiUtils.notifyError(message);
                }
            });
            listDependenciesButton.setEnabled(false);
            buttonLayout.add(listDependenciesButton);

            content.add(buttonLayout);
                        
            // Add grid
            grid = new Grid<String>();
            grid.setSizeFull();
            // Multi-select is what lets the batch buttons and Select All act on several ids.
            grid.setSelectionMode(SelectionMode.MULTI);
            
            // Module installed (icon)
            Column<String> moduleInstalledColumn = grid.addComponentColumn(id -> {
                // Calls moduleManager.list() for each rendered row and shows a green check only
                // for installed ids.
                if (moduleManager.list().contains(id)) {
                    Icon icon = new Icon(VaadinIcon.CHECK);
                    icon.setColor("green");
                    return icon;
                } else {
                    return new Span();
                }
            }).setHeader(controller.getMessage("Installed"));
            // Keeps the icon column at its natural width while the id column takes the remaining
            // space.
            moduleInstalledColumn.setFlexGrow(0);
            
            // ID
            Column<String> moduleIdColumn = grid.addColumn(id -> {
                return id;
            }).setHeader(controller.getMessage("Module Id"));
            moduleIdColumn.setFlexGrow(1);
            
            for (Column<String> column : grid.getColumns()) {
                column.setResizable(true);
            }
            
            grid.addSelectionListener(event -> {
                // Install, upgrade and remove start from "something selected and write privilege";
                // each installed id then disables install, and each uninstalled id disables
                // upgrade, remove and list files. For example, one installed plus one uninstalled
                // id leaves only List Dependencies on.
                boolean moduleSelected = !grid.getSelectedItems().isEmpty();
                boolean installEnabled = moduleSelected && 
                        controller.getConsoleUser().hasPrivilegeWrite("Modules Screen");
                boolean upgradeRemoveEnabled = installEnabled;
                boolean listFilesEnabled = moduleSelected;
                
                if (moduleSelected) {
                    List<String> installedModules = moduleManager.list();
                    for (String id : grid.getSelectedItems()) {
                        if (installedModules.contains(id)) {
                            installEnabled = false;
                        } else {
                            upgradeRemoveEnabled = false;
                            listFilesEnabled = false;
                        }
                    }
                }
                
                // Only allow install/upgrade/remove if in standalone mode
                if (System.getProperty("symmetric.standalone.web", Boolean.FALSE.toString()).equalsIgnoreCase(Boolean.TRUE.toString())) {
                    installButton.setEnabled(installEnabled);
                    upgradeButton.setEnabled(upgradeRemoveEnabled);
                    removeButton.setEnabled(upgradeRemoveEnabled);
                }
                // List Files and List Dependencies do not depend on write privilege.
                listFilesButton.setEnabled(listFilesEnabled);
                listDependenciesButton.setEnabled(moduleSelected);
            });
            
            grid.addItemClickListener(event -> {
                // A click on a cell replaces the whole selection with that row; clicks that report
                // no column leave the selection unchanged.
                if (event.getColumn() != null) {
                    grid.deselectAll();
                    grid.select(event.getItem());
                }
            });            

            content.addAndExpand(grid);
            
            HorizontalLayout linkLayout = new HorizontalLayout();
            Button selectAllLink = UiUtils.createLinkButton(controller.getMessage("Select All"));
            selectAllLink.addClickListener(event -> {
                // Fetches every item through an unbounded query and selects each one individually.
                for (String id : grid.getDataProvider().fetch(new Query<>()).collect(Collectors.toList())) {
                    grid.select(id);
                }
            });
            linkLayout.add(selectAllLink);
            Button selectNoneLink = UiUtils.createLinkButton(controller.getMessage("Select None"));
            selectNoneLink.addClickListener(event -> {
                grid.deselectAll();
            });
            linkLayout.add(selectNoneLink);
            content.add(linkLayout);
        }
    }
    
    @Override
    public String getTitleKey() {
        return controller.getMessage("Modules");
    }

    @Override
    public void onRefresh(Object... params) {
        // Before init has built the grid this does nothing, which also avoids using an unset
        // moduleManager.
        if (grid != null) {
            grid.setItems(moduleManager.listAll());
        }
    }    

    @Override
    public boolean onExit(Runnable exitClosure) {
        return true;
    }
    
    @Override
    public String getDocAnchor() {
        return null;
    }
}
