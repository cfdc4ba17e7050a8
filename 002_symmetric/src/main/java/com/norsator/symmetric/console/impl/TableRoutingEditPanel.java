/*
 * Lists the trigger-to-router links in a console grid and adds a two-step auto-create dialog that
 * builds new links. fillGrid loads every trigger router from the engine's trigger router service,
 * keeping only those that match the search text when there is any. The create, edit and delete
 * checks all turn on the user's privileges, and a denied check writes a role message into the
 * tooltip. In the dialog, the first step picks triggers or routers, and nextStep swaps in a screen
 * that picks the other side. It then rebinds Select All and Select None to that screen's grid, and
 * Save passes this panel to the screen through ActionHandler. selectedIds carries the first-step
 * picks, so Previous can select them again.
 */
package com.norsator.symmetric.console.impl;

import com.vaadin.flow.component.AbstractField;
import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.HasValue;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.checkbox.Checkbox;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.grid.ItemClickEvent;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.orderedlayout.FlexLayout;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.radiobutton.RadioButtonGroup;
import com.vaadin.flow.component.radiobutton.RadioGroupVariant;
import com.vaadin.flow.data.provider.Query;
import com.vaadin.flow.data.selection.SelectionListener;
import com.vaadin.flow.function.ValueProvider;
import com.vaadin.flow.shared.Registration;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.model.NodeGroupLink;
import org.norsator.symmetric.model.Router;
import org.norsator.symmetric.model.Trigger;
import org.norsator.symmetric.model.TriggerRouter;
import org.norsator.symmetric.service.ITriggerRouterService;
import org.norsator.vaadin.ui.common.ResizableDialog;

import com.norsator.symmetric.console.ui.common.AbstractCrudPanel;
import com.norsator.symmetric.console.ui.common.ConsoleController;
import com.norsator.symmetric.console.ui.common.UiUtils;

public class TableRoutingEditPanel extends
		AbstractCrudPanel {

	private static final long serialVersionUID = 1L;

	public TableRoutingEditPanel(ConsoleController controller) {
		super("Table routing will link triggers and routers.", controller);
	}

	@Override
	public String getNewTitle() {
		return "New Table Router";
	}

	@Override
	public String getEditTitle() {
		return "Edit '%s' Table Routing";
	}

	@Override
	public String getTitleKey() {
		return "Table Routing";
	}
	
	/**
	 * The text comes only from TriggerRouter.toString, and getId uses this same text as the item's
	 * identity.
	 */
	protected String describeItem(TriggerRouter item) {
		return item.toString();
	}

	/**
	 * Needs a grid selection and the write privilege; with nothing selected it returns false and
	 * leaves the tooltip empty, so the role message only appears once a row is picked.
	 */
	@Override
	protected boolean isDeleteEnabled(StringBuilder tooltip) {
		if (!grid.getSelectedItems().isEmpty()) {
			if (controller.getConsoleUser().hasPrivilegeWrite("Create/Edit/Delete Tables")) {
				return true;
			}
			
			// A null role is shown as "unknown" so the tooltip never prints "null".
			String consoleRoleId = "unknown";
			if(controller.getConsoleUser().getRole() != null) {
				consoleRoleId = controller.getConsoleUser().getRole();
			}
			
			tooltip.append(String.format("Your role '%s' does not have the privileges needed for this action.", 
					consoleRoleId));
		}
		return false;
	}

	/**
	 * Unlike delete, creating needs no selection, only the write privilege.
	 */
	@Override
	protected boolean isNewEnabled(StringBuilder tooltip) {
		if (controller.getConsoleUser().hasPrivilegeWrite("Create/Edit/Delete Tables")) {
			return true;
		}
		
		String consoleRoleId = "unknown";
		if(controller.getConsoleUser().getRole() != null) {
			consoleRoleId = controller.getConsoleUser().getRole();
		}
		
		tooltip.append(String.format("Your role '%s' does not have the privileges needed for this action.", 
				consoleRoleId));
		return false;
	}

	/**
	 * Editing is gated by privilege alone here; the selection is passed to the form in createForm.
	 */
	@Override
	protected boolean isEditEnabled(StringBuilder tooltip) {
		if (controller.getConsoleUser().hasPrivilegeWrite("Create/Edit/Delete Tables")) {
			return true;
		}
		
		String consoleRoleId = "unknown";
		if(controller.getConsoleUser().getRole() != null) {
			consoleRoleId = controller.getConsoleUser().getRole();
		}
		
		tooltip.append(String.format("Your role '%s' does not have the privileges needed for this action.", 
				consoleRoleId));
		return false;
	}

	/**
	 * Returns false only when the user lacks read access on both privileges; reading either one is
	 * enough.
	 */
	@Override
	protected boolean gridCanBeModified() {
		if (!controller.getConsoleUser().hasPrivilegeRead("Create/Edit/Delete Tables")
				&& !controller.getConsoleUser().hasPrivilegeRead("Auto Create Tables")) {
			return false;
		}
		return true;
	}

	@Override
	protected AbstractEditForm<TriggerRouter> createForm(boolean newItemFlag) {
		return new TriggerRouterForm(controller, grid.getSelectedItems(), newItemFlag);
	}

	@Override
	protected void initGrid() {
		grid = new Grid<TriggerRouter>(TriggerRouter.class);
	}

	/**
	 * With blank search text the grid shows the service's full list; otherwise each link is kept
	 * when any of five fields contains the text, matched case-insensitively because both sides are
	 * lowercased.
	 */
	@Override
	protected void fillGrid(Grid delegate) {
		ITriggerRouterService triggerRouterService = controller.getSymmetricEngine().getTriggerRouterService();
		if (itemList != null) {
			itemList.clear();
		}
		// Example: search "Sales" becomes "sales" and matches a trigger whose source table is
		// "SALES_ORDER".
		if (!StringUtils.isBlank(searchField.getValue())) {
			String searchValue = searchField.getValue().toLowerCase();
			List<TriggerRouter> allTriggerRouters = triggerRouterService.getTriggerRouters(true);
			for (TriggerRouter triggerRouter : allTriggerRouters) {
				Trigger trigger = triggerRouter.getTrigger();
				Router router = triggerRouter.getRouter();
				NodeGroupLink link = router.getNodeGroupLink();
				if (trigger.getSourceTableName().toLowerCase().contains(searchValue) ||
						link.getSourceNodeGroupId().toLowerCase().contains(searchValue) ||
						link.getTargetNodeGroupId().toLowerCase().contains(searchValue) ||
						trigger.getTriggerId().toLowerCase().contains(searchValue) ||
						router.getRouterId().toLowerCase().contains(searchValue)) {
					itemList.add(triggerRouter);
				}
			}
		} else {
			// The field is pointed at the service's list itself, so the clear at the top of the
			// next call acts on that list.
			itemList = triggerRouterService.getTriggerRouters(true);
		}
		delegate.setItems(itemList);
	}

	/**
	 * Keys are bean property paths, nested through trigger and router, and the LinkedHashMap keeps
	 * this insertion order.
	 */
	@Override
	protected Map<String, String> getVisibleGridColumns() {
		Map<String, String> visible = new LinkedHashMap<String, String>();
		visible.put("trigger.triggerId", "TriggerID");
		visible.put("router.routerId", "RouterID");
		visible.put("trigger.sourceTableName", "Source Table");
		visible.put("router.nodeGroupLink.sourceNodeGroupId", "Source Group");
		visible.put("router.nodeGroupLink.targetNodeGroupId", "Target Group");
		visible.put("enabled", "Enabled");
		visible.put("initialLoadOrder", "Initial Load Order");
		visible.put("initialLoadSelect", "Initial Load Select");
		visible.put("initialLoadDeleteStmt", "Initial Load Delete");
		return visible;
	}

	/**
	 * The button is added only with read access to auto-create, and it is enabled only with write
	 * access, so a read-only user sees it disabled with a role tooltip.
	 */
	@Override
	protected void addButtonsLeft(FlexLayout buttonLayout) {
		Button autoCreateButton = new Button(controller.getMessage("Auto Create..."));
		autoCreateButton.getStyle().set("margin", "4px");
		autoCreateButton.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) event -> {
			// The dialog opens only when checkLicenseViolations returns false.
			if (!controller.checkLicenseViolations(false, 1)) {
				TriggerRouterAutoCreateWindow autoCreateWindow = new TriggerRouterAutoCreateWindow();
				autoCreateWindow.showAtSize(.6);
			}
		});
		if (controller.getConsoleUser().hasPrivilegeWrite("Auto Create Tables")) {
			autoCreateButton.setEnabled(true);
		} else {
			// Unlike the other checks, the role is used as is, so a null role prints as "null"
			// through String.format.
			autoCreateButton.getElement().setAttribute("title", String.format("Your role '%s' does not have the privileges needed for this action.", 
					controller.getConsoleUser().getRole()));
			autoCreateButton.setEnabled(false);
		}

		if (controller.getConsoleUser().hasPrivilegeRead("Auto Create Tables")) {
			buttonLayout.add(autoCreateButton);
		}
	}

	@Override
	protected String getKeyColumn() {
		return "identifier";
	}

	/**
	 * These are the same five fields that fillGrid matches against the search text.
	 */
	@Override
	protected String[] getFilterColumns() {
		return new String[] { "trigger.sourceTableName", "router.nodeGroupLink.sourceNodeGroupId", "router.nodeGroupLink.targetNodeGroupId", "trigger.triggerId", "router.routerId" };
	}

	/**
	 * Each key must name a column of the TriggerRouter bean grid, or getColumnByKey returns null
	 * and setVisible fails.
	 */
	@Override
	protected void hideColumns() {
		grid.getColumnByKey("enabled").setVisible(false);
		grid.getColumnByKey("initialLoadOrder").setVisible(false);
		grid.getColumnByKey("initialLoadSelect").setVisible(false);
		grid.getColumnByKey("initialLoadDeleteStmt").setVisible(false);
		grid.getColumnByKey("lastUpdateTime").setVisible(false);
		grid.getColumnByKey("lastUpdateBy").setVisible(false);
		grid.getColumnByKey("createTime").setVisible(false);
	}

	@Override
	public String getDocAnchor() {
		return "/doc/html/user-guide.html#_table_routing";
	}
	
    @Override
    protected String getId(Object o) {
        return describeItem((TriggerRouter) o);
    }

	/**
	 * A dialog that walks through two grids, first choosing triggers or routers and then choosing
	 * what to link them to.
	 */
	class TriggerRouterAutoCreateWindow extends ResizableDialog {
		private static final long serialVersionUID = 1L;

		/**
		 * Replaced by each rebuildGrid; the listeners read this field when clicked, so they always
		 * act on the newest grid.
		 */
		Grid<Object> grid;
		/**
		 * The registrations are kept so old click listeners can be removed before new ones are
		 * added; otherwise both would fire on one click.
		 */
		Registration selectAllRegistration;
		Registration selectNoneRegistration;
		RadioButtonGroup<String> itemTypeGroup;
		VerticalLayout gridLayout;
		Button selectAllButton;
		Button selectNoneButton;
		Button nextButton = new Button("Next");
		Button previousButton = new Button("Previous");
		Button saveButton = new Button("Save");

		public static final String TRIGGERS_OPTION = "Triggers";
		public static final String ROUTERS_OPTION = "Routers";

		Span infoText = new Span();

		/**
		 * Holds the trigger or router IDs chosen in step one, so Previous can select them again in
		 * the rebuilt grid.
		 */
		Set<String> selectedIds = new HashSet<String>();

		ComponentEventListener<ClickEvent<Button>> selectNoneListener;
		ComponentEventListener<ClickEvent<Button>> selectAllListener;

		public TriggerRouterAutoCreateWindow() {
			super("Auto Create Table Routing");
			gridLayout = new VerticalLayout();
			gridLayout.setSizeFull();

			// rebuildGrid reads infoText, itemTypeGroup and gridLayout, so each of them is created
			// before its first call.
			innerContent.getStyle().set("margin", "16px 0 0 0");

			innerContent.add(infoText);

			itemTypeGroup = new RadioButtonGroup<String>();
	        itemTypeGroup.addThemeVariants(RadioGroupVariant.LUMO_VERTICAL);
			itemTypeGroup.setItems(TRIGGERS_OPTION, ROUTERS_OPTION);
			itemTypeGroup.setValue(TRIGGERS_OPTION);
			// Switching between triggers and routers drops the remembered IDs, because IDs of one
			// kind mean nothing in the other grid.
			itemTypeGroup.addValueChangeListener((HasValue.ValueChangeListener<AbstractField.ComponentValueChangeEvent<RadioButtonGroup<String>, String>> & Serializable) event -> {
				selectedIds.clear();
				rebuildGrid();
			});

			selectAllButton = UiUtils.createLinkButton(controller.getMessage("Select All"));

			// An unbounded Query fetches every item from the grid's data provider, and each one is
			// selected in turn.
			selectAllListener = (ComponentEventListener<ClickEvent<Button>> & Serializable) event -> {
				for (Object object : (List) grid.getDataProvider().fetch(new Query()).collect(Collectors.toList())) {
					grid.select(object);
				}
			};
			selectAllRegistration = selectAllButton.addClickListener(selectAllListener);

			selectNoneButton = UiUtils.createLinkButton(controller.getMessage("Select None"));

			selectNoneListener = (ComponentEventListener<ClickEvent<Button>> & Serializable) event -> grid.deselectAll();
			selectNoneRegistration = selectNoneButton.addClickListener(selectNoneListener);

			// Starts in step one: Previous is disabled and Save is hidden until nextStep runs.
			previousButton.setEnabled(false);

			saveButton.setVisible(false);

			nextButton.getElement().setAttribute("theme", "primary");
			saveButton.getElement().setAttribute("theme", "primary");

			rebuildGrid();

			nextButton.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) event -> {
				nextStep(event);
			});
			// Going back rebinds the select buttons to the first-step grid
			previousButton.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) event -> {
				// The step-two listeners point at the screen's grid, so they are removed before
				// the first-step versions are bound again.
				selectNoneRegistration.remove();
				selectAllRegistration.remove();
				selectAllListener = (ComponentEventListener<ClickEvent<Button>> & Serializable) selectAllEvent -> {
					for (Object object : (List) grid.getDataProvider().fetch(new Query()).collect(Collectors.toList())) {
						grid.select(object);
					}
				};
				selectAllRegistration = selectAllButton.addClickListener(selectAllListener);
				selectNoneListener = (ComponentEventListener<ClickEvent<Button>> & Serializable) selectNoneEvent -> grid.deselectAll();
				selectNoneRegistration = selectNoneButton.addClickListener(selectNoneListener);
				previousButton.setEnabled(false);
				nextButton.setVisible(true);
				saveButton.setVisible(false);
				itemTypeGroup.setVisible(true);
				// Rebuilding with the selectedIds filled by nextStep selects the same triggers or
				// routers again.
				rebuildGrid();
			});

			saveButton.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) event -> {
				saveRouting(event);
			});

			Button cancelButton = new Button("Cancel");
			cancelButton.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) event -> {
				close();
			});

			innerContent.add(itemTypeGroup, gridLayout);
			// The grid area takes the spare height, so the button row stays at the bottom.
			innerContent.expand(gridLayout);


			HorizontalLayout buttonLayout = new HorizontalLayout();
			buttonLayout.setSpacing(true);
			innerContent.add(buttonLayout);

			buttonLayout.add(selectAllButton);
			buttonLayout.add(selectNoneButton);
			// The empty expanding Span pushes Cancel, Previous, Next and Save to the right, away
			// from the select links.
			buttonLayout.addAndExpand(new Span());
			buttonLayout.add(cancelButton);
			buttonLayout.add(previousButton);
			buttonLayout.add(nextButton);
			buttonLayout.add(saveButton);

		}

		/**
		 * Next is enabled only while the first-step grid has a selection, and it is made visible
		 * again each time; the step-two select listeners hide it afterwards.
		 */
		protected void refreshButtons() {
			nextButton.setEnabled(! grid.getSelectedItems().isEmpty());
			nextButton.setVisible(true);
		}

		public void setSaveEnabled(boolean enabled) {
			saveButton.setEnabled(enabled);
		}
		
		@SuppressWarnings("unchecked")
		protected void rebuildGrid() {
			// A new grid is built on every call, so listeners and columns never stack up on an old
			// instance.
			grid = new Grid<Object>();
			grid.setHeight("91px");
			grid.setWidthFull();
			grid.setSelectionMode(Grid.SelectionMode.MULTI);

			// A click on a cell replaces the whole selection with that row; it acts only when the
			// event reports a column.
			grid.addItemClickListener((ComponentEventListener<ItemClickEvent<Object>> & Serializable) event -> {
				if (event.getColumn() != null) {
					grid.deselectAll();
					grid.select(event.getItem());
				}
			});
			grid.addSelectionListener((SelectionListener<Grid<Object>, Object> & Serializable) event -> {
				refreshButtons();
			});
			ISymmetricEngine symmetricEngine = controller.getSymmetricEngine();
			ITriggerRouterService triggerRouterService = symmetricEngine.getTriggerRouterService();

			// In trigger mode, a trigger is selected only if its ID is in selectedIds; for
			// example, with {"t1"} only the trigger t1 starts checked.
			if (itemTypeGroup.getValue().equals(TRIGGERS_OPTION)) {
				infoText.setText("Please choose the Triggers for which you would like to link Routers.");
				grid.addColumn((ValueProvider<Object, Object> & Serializable) triggerItem -> ((Trigger) triggerItem).getTriggerId()).setHeader(controller.getMessage("Trigger Id"));
				List<Trigger> allTriggers = triggerRouterService.getTriggers();
				grid.setItems(allTriggers.toArray());
				for (Trigger trigger : allTriggers) {
					if (selectedIds.size() > 0) {
						for (String selectedId : selectedIds) {
							if (selectedId.equals(trigger.getTriggerId())) {
								grid.select(trigger);
							}
						}
					}
				}
			} else {
				infoText.setText("Please choose the Routers for which you would like to link Triggers.");
				grid.addColumn((ValueProvider<Object, Object> & Serializable) routerItem -> ((Router) routerItem).getRouterId()).setHeader(controller.getMessage("Router Id"));
				List<Router> allRouters = triggerRouterService.getRouters();
				// The non-expanded trigger routers are loaded only to find the routers that are
				// already linked.
				List<TriggerRouter> allTriggerRouters = triggerRouterService.getTriggerRouters(false);
				
				grid.setItems(allRouters.toArray());
				for (Router router : allRouters) {
					if (selectedIds.size() > 0) {
						for (String selectedId : selectedIds) {
							if (selectedId.equals(router.getRouterId())) {
								grid.select(router);
							}
						}
					} else {
						for (TriggerRouter triggerRouter : allTriggerRouters) {
							if (triggerRouter.getRouterId().equals(router.getRouterId())) {
								grid.select(router);
							}
						}
					}
				}
			}
			// The old grid is taken out before the new one is added, and refreshButtons then
			// matches Next to the selection just made.
			gridLayout.removeAll();
			gridLayout.add(grid);
			refreshButtons();
		}

		protected Checkbox buildCheckbox() {
			Checkbox selected = new Checkbox();
			// Changing this checkbox updates the Next button through refreshButtons.
			selected.addValueChangeListener((HasValue.ValueChangeListener<AbstractField.ComponentValueChangeEvent<Checkbox, Boolean>> & Serializable) event -> {
				refreshButtons();
			});
			return selected;
		}

		@SuppressWarnings("unchecked")
		private void nextStep(ClickEvent event)	{

			String entryOption = itemTypeGroup.getValue();
			previousButton.setEnabled(true);
			nextButton.setVisible(false);
			saveButton.setVisible(true);
			itemTypeGroup.setVisible(false);
			selectedIds.clear();

			if (entryOption.equals(TRIGGERS_OPTION)) {
				List<Trigger> triggers = new ArrayList<Trigger>();
				for (Object item : grid.getSelectedItems()) {
					// The instanceof check skips any item that is not of the current mode's type.
					if (item instanceof Trigger) {
						triggers.add((Trigger) item);
						selectedIds.add(((Trigger) item).getTriggerId());
					}
				}
				infoText.setText("Now, choose the Routers you would like to link your Triggers to.");
				gridLayout.removeAll();
				ChooseRoutersByTriggersScreen screen = new ChooseRoutersByTriggersScreen(controller, this, triggers);
				gridLayout.add(screen);
				// Select All and Select None now work on the screen's router grid and hide Next,
				// which has no step after this one.
				selectAllRegistration.remove();
				selectAllListener = (ComponentEventListener<ClickEvent<Button>> & Serializable) selectAllEvent -> {
					for (TriggerRouter triggerRouter : (List<TriggerRouter>) (List) screen.getRouterGrid().getDataProvider().fetch(new Query()).collect(Collectors.toList())) {
						screen.getRouterGrid().select(triggerRouter);
					}
					nextButton.setVisible(false);
				};
				selectAllRegistration = selectAllButton.addClickListener(selectAllListener);
				selectNoneRegistration.remove();
				selectNoneListener = (ComponentEventListener<ClickEvent<Button>> & Serializable) selectNoneEvent -> {
					screen.getRouterGrid().deselectAll();
					nextButton.setVisible(false);
				};
				selectNoneRegistration = selectNoneButton.addClickListener(selectNoneListener);
			} else {
				List<Router> routers = new ArrayList<Router>();
				for (Object item : grid.getSelectedItems()) {
					if (item instanceof Router) {
						routers.add((Router) item);
						selectedIds.add(((Router) item).getRouterId());
					}
				}
				infoText.setText("Now, choose the Triggers you would like to link your Routers to.");
				gridLayout.removeAll();
				ChooseTriggersByRouterScreen screen = new ChooseTriggersByRouterScreen(controller, this, routers);
				gridLayout.add(screen);
				// Same rebinding as the trigger branch, but aimed at the screen's trigger router
				// grid.
				selectAllRegistration.remove();
				selectAllListener = (ComponentEventListener<ClickEvent<Button>> & Serializable) selectAllEvent -> {
					for (TriggerRouter triggerRouter : (List<TriggerRouter>) (List) screen.getTriggerRouterGrid().getDataProvider().fetch(new Query()).collect(Collectors.toList())) {
						screen.getTriggerRouterGrid().select(triggerRouter);
					}
					nextButton.setVisible(false);
				};
				selectAllRegistration = selectAllButton.addClickListener(selectAllListener);
				selectNoneRegistration.remove();
				selectNoneListener = (ComponentEventListener<ClickEvent<Button>> & Serializable) selectNoneEvent -> {
					screen.getTriggerRouterGrid().deselectAll();
					nextButton.setVisible(false);
				};
				selectNoneRegistration = selectNoneButton.addClickListener(selectNoneListener);
			}
		}

		private void saveRouting(ClickEvent event) {
			// Save is visible only in step two, when the one child of gridLayout is the step-two
			// screen; it is cast to ActionHandler, given this outer panel, and the dialog then
			// closes.
			ActionHandler actionHandler = (ActionHandler) gridLayout.getComponentAt(0);
			actionHandler.handleAction(TableRoutingEditPanel.this); 
			close();
		}
	}
}
