/*
 * Edit panel listing REST API keys read from a properties file. Row clicks toggle selection, and
 * the new, edit and delete buttons depend on the console user's privileges for "REST API Keys
 * Screen". Each fill rebuilds the list. Keys without a dot become RestUser entries built from the
 * key and its value, and "<key>.name" and "<key>.description" entries add an app name and
 * description to them. The search field then filters those entries on name, description and access
 * level. New, edit and delete go through RestApiKeyForm with the grid's current selection.
 */
package com.norsator.symmetric.console.ui.screen.manage;

import com.norsator.symmetric.console.model.RestUser;
import com.norsator.symmetric.console.ui.common.AbstractEditPanel;
import com.norsator.symmetric.console.ui.common.ITitled;
import com.norsator.symmetric.console.ui.common.IUIController;
import com.norsator.symmetric.console.ui.form.AbstractForm;
import com.norsator.symmetric.console.ui.form.RestApiKeyForm;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.grid.ItemClickEvent;
import com.vaadin.flow.component.html.Span;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.vaadin.ui.common.CommonUiUtils;

public class RestApiKeyEditPanel extends AbstractEditPanel<RestUser> implements ITitled {

    private static final long serialVersionUID = 1L;

	protected ISymmetricEngine engine;
	/**
	 * Makes init swap the item click listener only on its first run, however often init is called.
	 */
	private boolean firstInit = true;

    public RestApiKeyEditPanel(IUIController controller) {
		super("REST API Keys are used to authenticate usage of the REST API for read-only or read-write access. ", controller);
	}

	@Override
	public void init() {
		super.init();
		if (firstInit) {
			// Replaces the base class's click listener with one that toggles the clicked row into
			// or out of the selection.
			itemClickListenerRegistration.remove();
			grid.addItemClickListener((ComponentEventListener<ItemClickEvent<RestUser>> & Serializable) event -> {
				if (grid.getSelectedItems().contains(event.getItem())) {
					grid.deselect(event.getItem());
				} else {
					grid.select(event.getItem());
				}
			});
			firstInit = false;
		}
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

	@Override
	protected String getId(RestUser item) {
		// Rows are identified by app name, which comes from the ".name" property and stays unset
		// for a key that has none.
		return item.getAppName();
	}

	@Override
	protected AbstractForm<RestUser> createForm(boolean newItemFlag, boolean deleteFlag) {
		// The form receives the grid's current selection, so it acts on whatever rows are selected
		// when it opens.
		return new RestApiKeyForm(controller, this.grid.getSelectedItems(), newItemFlag, deleteFlag);
	}

	@Override
	protected void initGrid() {
		this.grid = new Grid<>(RestUser.class);
	}
	
	@Override
    protected void fillGrid(Grid<RestUser> grid) {
		Properties prop = new Properties();
		// The path comes from the system property sym.rest.properties.file, or
		// security/rest.properties relative to the working directory. A missing file is logged and
		// leaves the properties empty, which gives an empty grid.
		try (FileInputStream in = new FileInputStream(new File(System.getProperty("sym.rest.properties.file", "security/rest.properties")))) {
			prop.load(in);
		} catch (FileNotFoundException ex) {
			log.error(ex.getMessage(), ex);
		} catch (IOException ex) {
			log.error(ex.getMessage(), ex);
		}
		
		// First pass: every key without a dot is an API key entry. The HashMap means grid order
		// does not follow file order.
		Map<String, RestUser> map = new HashMap<String, RestUser>();
		for (Object propKey : prop.keySet()) {
			String key = propKey.toString();
			if (!key.contains(".")) {
				map.put(key, new RestUser(key, prop.getProperty(key)));
			}
		}
		
		// Second pass, run after every entry exists, so a ".name" or ".description" line matches
		// wherever it appears in the file. Example: with keys k1, k1.name=Reports and
		// k1.description=Nightly, entry k1 gets app name Reports and description Nightly. A suffix
		// key whose base has no entry is ignored.
		for (Object propKey : prop.keySet()) {
			String key = propKey.toString();
			if (key.contains(".name")) {
				String apiKey = key.replace(".name", "");
				RestUser restUser = map.get(apiKey);
				if (restUser != null) {
					restUser.setAppName(prop.getProperty(key));
				}
				continue;
			} else if (key.contains(".description")) {
				String apiKey = key.replace(".description", "");
				RestUser restUser = map.get(apiKey);
				if (restUser != null) {
					restUser.setDescription(prop.getProperty(key));
				}
			}
		}
		
		if (itemList != null) {
			itemList.clear();
		}
		
		String searchValue = searchField.getValue();
		// A user is skipped only when name, description and access level are all filtered out, so
		// a match on any one of them keeps it.
		if (!StringUtils.isBlank(searchValue)) {
			List<RestUser> allUsers = new ArrayList<RestUser>(map.values());
			for (RestUser user : allUsers) {
				if (CommonUiUtils.isFilteredOut(user.getAppName(), searchValue)
						&& CommonUiUtils.isFilteredOut(user.getDescription(), searchValue)
						&& CommonUiUtils.isFilteredOut(user.getAccessLevel(), searchValue)) {
					continue;
				} else {
					itemList.add(user);
				}
			}
		} else {
			// With no search text the list is replaced by a fresh list of all entries.
			itemList = new ArrayList<RestUser>(map.values());
		}

		updateItems(itemList);
	}

	@Override
	protected boolean isDeleteEnabled(StringBuilder tooltip) {
		// True as soon as one selected key has a non-blank app name that differs from the console
		// user's id, while the user holds write privilege. Otherwise the tooltip names either the
		// role or self-deletion as the reason. An empty selection returns false with no tooltip.
		if (!grid.getSelectedItems().isEmpty()) {
			for (RestUser user : grid.getSelectedItems()) {
				if (StringUtils.isNotBlank(user.getAppName()) &&
						controller.getConsoleUser() != null && !controller.getConsoleUser().getUserId().equals(user.getAppName())
						&& controller.getConsoleUser().hasPrivilegeWrite("REST API Keys Screen")) {
					return true;
				}
			}
			String consoleUserId = "unknown";
			if(controller.getConsoleUser() != null) {
				consoleUserId = controller.getConsoleUser().getUserId();
			}
			if(!controller.getConsoleUser().hasPrivilegeWrite("REST API Keys Screen")) {
				tooltip.append(String.format("Your role '%s' does not have the privileges needed for this action.", controller.getConsoleUser().getRole()));
			} else {
				tooltip.append(String.format("The user '%s' cannot delete themself.", consoleUserId));
			}
		}
		return false;
	}

	@Override
	protected boolean isNewEnabled(StringBuilder tooltip) {
		// The new and edit checks share the same rule: write privilege enables the action, and
		// otherwise the tooltip names the role, or "unknown" when the role is null.
		if (controller.getConsoleUser().hasPrivilegeWrite("REST API Keys Screen")) {
			return true;
		} else {
			String consoleRoleId = "unknown";
			if(controller.getConsoleUser().getRole() != null) {
				consoleRoleId = controller.getConsoleUser().getRole();
			}
                        tooltip.append(String.format("Your role '%s' does not have the privileges needed for this action.", consoleRoleId));
		}
		return false;
	}

	@Override
	protected boolean isEditEnabled(StringBuilder tooltip) {
		if (controller.getConsoleUser().hasPrivilegeWrite("REST API Keys Screen")) {
			return true;
		} else {
			String consoleRoleId = "unknown";
			if(controller.getConsoleUser().getRole() != null) {
				consoleRoleId = controller.getConsoleUser().getRole();
			}
			tooltip.append(String.format("Your role '%s' does not have the privileges needed for this action.", consoleRoleId));
		}
		return false;
	}

	@Override
	protected boolean gridCanBeModified() {
		// Read privilege is enough to show the action buttons, while whether they are enabled
		// depends on the write checks.
		return controller.getConsoleUser().hasPrivilegeRead("REST API Keys Screen");
	}

	@Override
	protected String getKeyColumn() {
		return "appName";
	}

	@Override
	protected String[] getFilterColumns() {
		String[] columns = { "appName", "description", "accessLevel" };
		return columns;
	}
	
	@Override
	protected Map<String, String> getVisibleGridColumns() {
		// LinkedHashMap keeps the insertion order, so the columns appear as name, description,
		// then access level.
		Map<String, String> columns = new LinkedHashMap<String, String>();
		columns.put("appName", controller.getMessage("Key Name"));
		columns.put("description", controller.getMessage("Key Description"));
		columns.put("accessLevel", controller.getMessage("Access Level"));
        return columns;
	}
	
	@Override
    protected void hideColumns() {
		// The grid is built from the RestUser class, so these bean columns exist and are hidden
		// here.
		this.grid.getColumnByKey("lastUpdateTime").setVisible(false);
		this.grid.getColumnByKey("lastUpdateBy").setVisible(false);
		this.grid.getColumnByKey("createTime").setVisible(false);
	}
	
	@Override
	public String getDocAnchor() {
		// Untranslated
		return "/doc/html/user-guide.html#_rest_keys";
	}
	
	@Override
	protected void resetButtonLayout() {
		// The layout is rebuilt from scratch on each reset. Without read privilege, only the
		// spacer, the right-hand buttons, the search field and the column toggler remain.
		buttonLayout.removeAll();
		boolean canModify = gridCanBeModified();
		if(canModify) {
			buttonLayout.add(newButton);
			addButtonsLeft(buttonLayout);
			buttonLayout.add(buildSeperater());
		}
		if (canModify) {
			StringBuilder tooltipDelete = new StringBuilder();
			StringBuilder tooltipNew = new StringBuilder();
			// Enabled state and the title tooltip are recomputed from the current selection and
			// privileges on every reset.
			deleteButton.setEnabled(isDeleteEnabled(tooltipDelete));
			deleteButton.getElement().setAttribute("title", tooltipDelete.toString());
			newButton.setEnabled(isNewEnabled(tooltipNew));
			newButton.getElement().setAttribute("title", tooltipNew.toString());
			buttonLayout.add(deleteButton);
			addButtonsMiddle(buttonLayout);
		}
		
		Span spacer = new Span();
		buttonLayout.add(spacer);
		buttonLayout.expand(spacer);
		addButtonsRight(buttonLayout);
		buttonLayout.add(searchField, columnVisibilityToggler);
	}

}
