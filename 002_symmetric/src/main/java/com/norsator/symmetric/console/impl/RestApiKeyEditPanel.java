/*
 * Lists REST API keys read from a properties file in a grid, and uses the console user's
 * privileges to decide which CRUD buttons appear and are enabled. Each call to fillGrid rebuilds
 * the rows from the file, applies the search box filter and hands the rows to the grid.
 * resetButtonLayout rebuilds the toolbar and calls isNewEnabled and isDeleteEnabled, which write
 * the reason for a refusal into a tooltip buffer. Row clicks toggle selection, and that selection
 * feeds both the delete check and the form created for a new or edited key.
 */
package com.norsator.symmetric.console.impl;

import com.norsator.symmetric.console.model.RestUser;
import com.norsator.symmetric.console.ui.common.AbstractCrudPanel;
import com.norsator.symmetric.console.ui.common.ConsoleController;
import com.norsator.symmetric.console.ui.common.ScreenPanel;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.html.Span;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;
import org.norsator.symmetric.ISymmetricEngine;

public class RestApiKeyEditPanel extends AbstractCrudPanel<RestUser> implements ScreenPanel {

    private static final long serialVersionUID = 1L;

    protected ISymmetricEngine symmetricEngine;
    
    public RestApiKeyEditPanel(ConsoleController controller) {
        super("REST API Keys are used to authenticate usage of the REST API for read-only or read-write access. ", controller);
        // Drops the click listener registered by the parent class, so a row click runs only the
        // toggle handler added next and not both.
        itemClickListenerRegistration.remove();
        // Clicking a row toggles its selection
        grid.addItemClickListener(event -> {
            if (grid.getSelectedItems().contains(event.getItem())) {
                grid.deselect(event.getItem());
            } else {
                grid.select(event.getItem());
            }
        });
    }

    @Override
    public String getTitleKey() {
        return "REST API Keys";
    }

    @Override
    public String getEditTitle() {
        return "Edit '%' REST API Key";
    }

    @Override
    public String getNewTitle() {
        return "New REST API Key";
    }

    /**
     * Row identity is the key name, not the API key itself; getId relies on this, matching the
     * appName key column.
     */
    protected String keyOf(RestUser item) {
        return item.getAppName();
    }

    @Override
    protected AbstractEditForm<RestUser> createForm(boolean newItemFlag) {
        // The form gets the grid's selected items as they are when it is created, plus whether it
        // is for a new key.
        return new RestKeyForm(controller, grid.getSelectedItems(), newItemFlag);
    }

    @Override
    protected void initGrid() {
        // The bean-class constructor makes the grid generate a column for each RestUser property,
        // which is what lets hideColumns and getVisibleGridColumns look columns up by property
        // name.
        grid = new Grid<RestUser>(RestUser.class);
    }

    @Override
    protected void fillGrid(Grid<RestUser> grid) {
        Properties prop = new Properties();
        // The path comes from the sym.rest.properties.file system property, or falls back to
        // security/rest.properties resolved against the working directory. If the file is missing
        // or unreadable the error is only logged, and the rows come from whatever prop holds,
        // which is empty or partly loaded.
        try (FileInputStream in = new FileInputStream(new File(System.getProperty("sym.rest.properties.file", "security/rest.properties")))) {
            prop.load(in);
        } catch (FileNotFoundException ex) {
            log.error(ex.getMessage(), ex);
        } catch (IOException ex) {
            log.error(ex.getMessage(), ex);
        }
        // Keys without a dot are API keys; "<key>.name" and "<key>.description" add their details
        Map<String, RestUser> map = new HashMap<String, RestUser>();
        // Two passes are needed because Properties iterates in hash order: a detail entry such as
        // abc.name can come before its base entry abc, so every base user must exist before
        // details are attached.
        for (Object propKey : prop.keySet()) {
            String key = propKey.toString();
            if (!key.contains(".")) {
                // Each dotless entry becomes one RestUser built from the key and its value, stored
                // under the key so the second pass can find it.
                map.put(key, new RestUser(key, prop.getProperty(key)));
            }
        }
        for (Object propKey : prop.keySet()) {
            String key = propKey.toString();
            if (key.contains(".name")) {
                // For abc.name=Reports, stripping .name yields abc, so the user stored under abc
                // gets the app name Reports. A detail whose base key is absent is dropped by the
                // null check.
                String apiKey = key.replace(".name", "");
                RestUser restUser = map.get(apiKey);
                if (restUser != null) {
                    restUser.setAppName(prop.getProperty(key));
                }
            } else if (key.contains(".description")) {
                String apiKey = key.replace(".description", "");
                RestUser restUser = map.get(apiKey);
                if (restUser != null) {
                    restUser.setDescription(prop.getProperty(key));
                }
            }
        }
        // When searching, the existing list is emptied in place and refilled with the matches
        // rather than replaced.
        if (itemList != null) {
            itemList.clear();
        }
        if (!StringUtils.isBlank(searchField.getValue())) {
            List<RestUser> allUsers = new ArrayList<RestUser>(map.values());
            // Matching is a case-insensitive substring test on name, description and access level:
            // a search for rep matches an app name of Reports.
            String searchValue = searchField.getValue().toLowerCase();
            for (RestUser user : allUsers) {
                if (user.getAppName().toLowerCase().contains(searchValue) ||
                        user.getDescription().toLowerCase().contains(searchValue) ||
                        user.getAccessLevel().toLowerCase().contains(searchValue)) {
                    itemList.add(user);
                }
            }
        } else {
            // With a blank search box every key from the file is shown, in the map's iteration
            // order.
            itemList = new ArrayList<RestUser>(map.values());
        }
        grid.setItems(itemList);
    }
    
    @Override
    protected boolean isDeleteEnabled(StringBuilder tooltip) {
        // Deletion is allowed if at least one selected key passes: it needs a non-blank name that
        // differs from the console user's id, plus write privilege on the REST API Keys Screen.
        // With nothing selected the method returns false and leaves the tooltip empty.
        if (!grid.getSelectedItems().isEmpty()) {
            for (RestUser user : grid.getSelectedItems()) {
                if (StringUtils.isNotBlank(user.getAppName()) && controller.getConsoleUser() != null 
                        && !controller.getConsoleUser().getUserId().equals(user.getAppName())
                        && controller.getConsoleUser().hasPrivilegeWrite("REST API Keys Screen")) {
                    return true;
                }
            }
            String consoleUserId = "unknown";
            if (controller.getConsoleUser() != null) {
                consoleUserId = controller.getConsoleUser().getUserId();
            }
            // When no selected key qualified, the tooltip names the missing privilege if that is
            // the cause, and otherwise the self-deletion rule.
            if (!controller.getConsoleUser().hasPrivilegeWrite("REST API Keys Screen")) {
                tooltip.append(String.format("Your role '%s' does not have the privileges needed for this action.", controller.getConsoleUser().getRole()));
            } else {
                tooltip.append(String.format("The user '%s' cannot delete themself.", consoleUserId));
            }
        }
        return false;
    }

    @Override
    protected boolean isNewEnabled(StringBuilder tooltip) {
        // Uses the same write privilege check as edit; on failure the tooltip shows the role, or
        // unknown when the role is null.
        if (controller.getConsoleUser().hasPrivilegeWrite("REST API Keys Screen")) {            
            return true;
        } else {
            String consoleRoleId = "unknown";
            if (controller.getConsoleUser().getRole() != null) {
                consoleRoleId = controller.getConsoleUser().getRole();
            }
            tooltip.append(String.format("Your role '%s' does not have the privileges needed for this action.", consoleRoleId));
            return false;
        }
    }

    @Override
    protected boolean isEditEnabled(StringBuilder tooltip) {
        if (controller.getConsoleUser().hasPrivilegeWrite("REST API Keys Screen")) { 
            return true;
        } else {
            String consoleRoleId = "unknown";
            if (controller.getConsoleUser().getRole() != null) {
                consoleRoleId = controller.getConsoleUser().getRole();
            }
            tooltip.append(String.format("Your role '%s' does not have the privileges needed for this action.", consoleRoleId));
            return false;
        }
    }
    
    @Override
    protected boolean gridCanBeModified() {
        // Only read privilege is needed here, and resetButtonLayout shows the new and delete
        // buttons only when this is true; the write checks then decide whether those buttons are
        // enabled.
        return controller.getConsoleUser().hasPrivilegeRead("REST API Keys Screen");
    }

    @Override
    protected String getKeyColumn() {
        return "appName";
    }

    @Override
    protected String[] getFilterColumns() {
        String[] columns = {"appName", "description", "accessLevel"};
        return columns;
    }

    @Override
    protected Map<String, String> getVisibleGridColumns() {
        // LinkedHashMap keeps insertion order, so the grid shows name, description and access
        // level in that order, with headers looked up through the controller.
        Map<String, String> columns = new LinkedHashMap<String, String>();
        columns.put("appName", controller.getMessage("Key Name"));
        columns.put("description", controller.getMessage("Key Description"));
        columns.put("accessLevel", controller.getMessage("Access Level"));
        return columns;
    }

    @Override
    protected void hideColumns() {
        // Hides the update and creation columns that the bean grid generated from RestUser
        // properties.
        grid.getColumnByKey("lastUpdateTime").setVisible(false);
        grid.getColumnByKey("lastUpdateBy").setVisible(false);
        grid.getColumnByKey("createTime").setVisible(false);
        
    }

    @Override
    public String getDocAnchor() {
        return "/doc/html/user-guide.html#_rest_keys";
    }
    
    @Override
    protected void resetButtonLayout() {
        // The toolbar is rebuilt from scratch on each call, so removeAll runs first to keep
        // buttons from being added twice.
        buttonLayout.removeAll();
        boolean canModify = gridCanBeModified();
        if (canModify) {
            buttonLayout.add(newButton);
            addButtonsLeft(buttonLayout);
            buttonLayout.add(buildSeperater());
        }
        if (canModify) {
            final StringBuilder tooltipDelete = new StringBuilder();
            final StringBuilder tooltipNew = new StringBuilder();
            // Each check writes its reason into its own buffer, which becomes the button's title
            // attribute, so hovering a disabled button shows why; an enabled button gets an empty
            // title.
            deleteButton.setEnabled(isDeleteEnabled(tooltipDelete));
            deleteButton.getElement().setAttribute("title", tooltipDelete.toString());
            newButton.setEnabled(isNewEnabled(tooltipNew));
            newButton.getElement().setAttribute("title", tooltipNew.toString());
            buttonLayout.add(deleteButton);
            addButtonsMiddle(buttonLayout);
        }
        // The expanding spacer takes up the free width, pushing the right-hand buttons, search
        // field and column toggler to the far end.
        Span spacer = new Span();
        buttonLayout.add(spacer);
        buttonLayout.expand(spacer);
        addButtonsRight(buttonLayout);
        buttonLayout.add(searchField, columnVisibilityToggler);
    }

    @Override
    protected String getId(Object o) {
        // Casts without a type check, so only RestUser rows are expected.
        return keyOf((RestUser)o);
    }    
}
