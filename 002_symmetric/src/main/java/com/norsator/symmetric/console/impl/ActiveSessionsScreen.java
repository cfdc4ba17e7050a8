/*
 * Lists the application sessions held in SessionRegistry in a grid, with a toolbar to refresh,
 * disconnect the selected user and switch auto refresh on or off. The constructor builds the grid
 * from AppSession bean properties, swaps the two date columns for local date-time renderers, drops
 * properties that are not shown and sorts by last activity, newest first. Each refresh copies the
 * registry's current sessions into a new list data provider and tries to reselect the first row
 * that was selected before. Background UI refreshes reload only while auto refresh is checked. A
 * disconnect goes through a confirm dialog whose listener logs a console event, invalidates the
 * HTTP session if there is one, removes it from the registry and refreshes.
 */
package com.norsator.symmetric.console.impl;

import com.norsator.symmetric.console.model.AppSession;
import com.norsator.symmetric.console.model.ConsoleEvent;
import com.norsator.symmetric.console.model.ConsoleUser;
import com.norsator.symmetric.console.ui.SessionRegistry;
import com.norsator.symmetric.console.ui.common.AbstractScreen;
import com.norsator.symmetric.console.ui.common.ButtonIcon;
import com.norsator.symmetric.console.ui.common.ConsoleController;
import com.norsator.symmetric.console.ui.common.Refreshable2;
import com.norsator.symmetric.console.ui.common.ScreenPanel;
import com.norsator.symmetric.console.ui.common.UiUtils;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.checkbox.Checkbox;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.grid.GridSortOrder;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.icon.Icon;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.orderedlayout.FlexComponent;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.data.provider.ListDataProvider;
import com.vaadin.flow.data.provider.SortDirection;
import com.vaadin.flow.data.renderer.ComponentRenderer;
import com.vaadin.flow.data.renderer.LocalDateTimeRenderer;
import com.vaadin.flow.server.VaadinSession;

import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.vaadin.ui.common.ConfirmDialog;

public class ActiveSessionsScreen extends AbstractScreen implements RefreshListener<Object>, ScreenPanel, Refreshable2 {
	
	private static final long serialVersionUID = 1L;

	protected Button disconnectButton;

	protected Checkbox autoRefreshCheckbox;
	
	protected Grid<AppSession> sessionGrid;
	
	public ActiveSessionsScreen(ConsoleController controller) {
		super(controller, null,
				"Active Sessions");

		HorizontalLayout topLayout = new HorizontalLayout();
		topLayout.setSpacing(true);
		Button refreshNow = UiUtils.createIconButton(ButtonIcon.REFRESH);
		refreshNow.getStyle().set("margin", "4px 16px");
		refreshNow.addClickListener(event -> onRefresh());
		topLayout.add(refreshNow);
		topLayout.setVerticalComponentAlignment(FlexComponent.Alignment.END, refreshNow);
		Span separator = new Span("");
		separator.setClassName("vrule");
		separator.setWidth(null);
		separator.setHeight("32px");
		topLayout.add(separator);
		topLayout.setVerticalComponentAlignment(FlexComponent.Alignment.CENTER, separator);
		// Starts disabled; only the selection listener below enables it, and only for users with
		// write privilege.
		disconnectButton = new Button(controller.getMessage("Disconnect"));
		disconnectButton.setEnabled(false);
		disconnectButton.addClickListener(event -> {
			// The button is enabled only while a row is selected, so a selected item is expected
			// here.
			AppSession appSession = sessionGrid.getSelectionModel().getFirstSelectedItem().get();
			if (appSession != null) {
				ConfirmDialog.show("Disconnect User?", 
						"Are you sure you want to disconnect user '" + appSession.getUserId() + "'?", 
						new DisconnectListener());
			}
		});
		topLayout.add(disconnectButton);
		topLayout.setVerticalComponentAlignment(FlexComponent.Alignment.END, disconnectButton);
		topLayout.addAndExpand(new Span());
		autoRefreshCheckbox = new Checkbox(controller.getMessage("Auto Refresh"));
		// Starts checked, so background refreshes reload from the start; any change of the box
		// also forces an immediate refresh.
		autoRefreshCheckbox.setValue(true);
		autoRefreshCheckbox.addValueChangeListener(event -> {
			onRefresh();
		});
		topLayout.add(autoRefreshCheckbox);
		topLayout.setVerticalComponentAlignment(FlexComponent.Alignment.END, autoRefreshCheckbox);
		content.add(topLayout);
		
		// The grid holds a snapshot copy of the registry, so sessions added or removed later
		// appear only after a refresh.
		List<AppSession> usersList = new ArrayList<>();
		usersList.addAll(SessionRegistry.getSessions().values());
		ListDataProvider<AppSession> dataProvider = new ListDataProvider<>(usersList);
		// Building the grid from the bean class makes one column per property, keyed by property
		// name; the getColumnByKey and removeColumnByKey calls below rely on those keys.
		sessionGrid = new Grid<>(AppSession.class);
		sessionGrid.setSizeFull();
		sessionGrid.setDataProvider(dataProvider);

		// marks the row of the current user's own session
		sessionGrid.addColumn(new ComponentRenderer<>(appSession -> { 
			// Only the row whose Vaadin session is the one serving this request gets the user
			// icon.
			if (((Object) appSession.getVaadinSession()).equals(VaadinSession.getCurrent())) {
				return new Icon(VaadinIcon.USER);
			} else {
				return new Icon(VaadinIcon.MINUS);
			}
		})).setKey("icon").setWidth("56px").setFlexGrow(0);
		sessionGrid.getColumnByKey("userId").setClassNameGenerator(item -> "align-center");
		
		// Both default columns are removed first so the re-added renderer columns can reuse the
		// same keys.
		sessionGrid.removeColumnByKey("loginTime");
		sessionGrid.removeColumnByKey("lastActivity"); // re-added below with a local date time renderer
		
		// Login time in milliseconds goes through Timestamp to a LocalDateTime; the pattern is
		// 12-hour with an AM/PM marker, so 14:05:09 shows as 02:05:09 PM.
		sessionGrid.addColumn(new LocalDateTimeRenderer<>(session -> new Timestamp(session.getLoginTime().getTime()).toLocalDateTime(), "yyyy-MM-dd hh:mm:ss a"))
				.setClassNameGenerator(item -> "align-center")
				.setHeader("Login Time").setKey("loginTime").setWidth("220px");
		sessionGrid.addColumn(new LocalDateTimeRenderer<>(session -> {
			// the session belongs to another user, so lock it, if free, while reading its activity
			VaadinSession vaadinSession = session.getVaadinSession();
			// tryLock does not wait, so a busy session is read without the lock rather than
			// blocking the grid.
			boolean locked = vaadinSession.getLockInstance().tryLock();
			try {
				return new Timestamp(session.getLastActivity().getTime()).toLocalDateTime();
			} finally {
				// Unlock only when tryLock succeeded, since releasing a lock this thread does not
				// hold is not allowed.
				if (locked) {
					vaadinSession.getLockInstance().unlock();
				}
			}
		}, "yyyy-MM-dd hh:mm:ss a"))
		.setClassNameGenerator(item -> "align-center")
		.setHeader("Last Activity").setKey("lastActivity").setWidth("220px");
		
		sessionGrid.getColumnByKey("user").setClassNameGenerator(item -> "align-center");
		// Free-text columns are made unsortable.
		sessionGrid.getColumnByKey("userAgent").setHeader("User Agent").setWidth("250px").setClassNameGenerator(item -> "align-center").setSortable(false);
		sessionGrid.getColumnByKey("remoteAddress").setHeader("Remote Address").setClassNameGenerator(item -> "align-center").setSortable(false).setWidth("200px");
		sessionGrid.getColumnByKey("remoteHost").setHeader("Remote Host").setClassNameGenerator(item -> "align-center").setSortable(false).setWidth("200px");
		sessionGrid.getColumnByKey("name").setClassNameGenerator(item -> "align-center");
		
		// drop bean properties that are not shown
		sessionGrid.removeColumnByKey("vaadinSession");
		sessionGrid.removeColumnByKey("user");
		sessionGrid.removeColumnByKey("loginTimeString");
		sessionGrid.removeColumnByKey("lastActivityString");

		// The order names every column left after the removals above, with the icon column first.
		sessionGrid.setColumnOrder(
				sessionGrid.getColumnByKey("icon"),
				sessionGrid.getColumnByKey("userId"),
				sessionGrid.getColumnByKey("loginTime"),
				sessionGrid.getColumnByKey("lastActivity"),
				sessionGrid.getColumnByKey("userAgent"),
				sessionGrid.getColumnByKey("remoteAddress"),
				sessionGrid.getColumnByKey("remoteHost"),
				sessionGrid.getColumnByKey("name"));
		
		// make columns resizeable
		for (Grid.Column<AppSession> column : sessionGrid.getColumns()) {
			column.setResizable(true);
		}
		
		// Re-evaluated on every selection change, so the button and its tooltip always follow the
		// current selection and the user's write privilege.
		sessionGrid.addSelectionListener((event) -> {
			if (!sessionGrid.getSelectedItems().isEmpty()) {
				if (controller.getConsoleUser().hasPrivilegeWrite("Active Sessions Screen")) {
					disconnectButton.setEnabled(true);
					disconnectButton.getElement().removeAttribute("title");
				} else {
					disconnectButton.setEnabled(false);
					// The tooltip, set as the title attribute, tells users without write privilege
					// which role blocked the action.
					disconnectButton.getElement().setAttribute("title", String.format("Your role '%s' does not have the privileges needed for this action.", controller.getConsoleUser().getRole()));
				}
			} else {
				disconnectButton.setEnabled(false);
				disconnectButton.getElement().removeAttribute("title");
			}
		});
		
		List<GridSortOrder<AppSession>> sortOrder = new ArrayList<>();
		// Sort on the re-added lastActivity column, descending.
		sortOrder.add(new GridSortOrder<>(sessionGrid.getColumnByKey("lastActivity"), SortDirection.DESCENDING));
		sessionGrid.sort(sortOrder);
		
		content.addAndExpand(sessionGrid);
	}	
	
	@Override
	public Object onBackgroundDataRefresh(ISymmetricEngine engine) {
		// No background data is fetched; the UI refresh reads the registry directly and ignores
		// this value.
		return null;
	}

	@Override
	public void onBackgroundUIRefresh(Object backgroundData) {
		// Background refreshes are skipped while auto refresh is off; a manual refresh is not.
		if (autoRefreshCheckbox.getValue()) {
			refreshSessions(controller.getSymmetricEngine());
		}
	}

	@Override
	public void onUIError(Throwable ex) {
	}

	@Override
	public void onRefresh(Object... params) {
		refreshSessions(controller.getSymmetricEngine());
	}
	
	protected void refreshSessions(ISymmetricEngine engine) {
		// Disabled first; if the reselection below fires the selection listener, that listener
		// decides again whether to enable it.
		disconnectButton.setEnabled(false);
		List<AppSession> usersList = new ArrayList<>();
		usersList.addAll(SessionRegistry.getSessions().values());
		ListDataProvider<AppSession> updatedDataProvider = new ListDataProvider<>(usersList);
		// The selection is read before the provider is swapped, and only its first item is
		// reselected.
		Set<AppSession> selectedItems = sessionGrid.getSelectedItems();
		sessionGrid.setDataProvider(updatedDataProvider);
		if (!selectedItems.isEmpty()) {
			sessionGrid.select(selectedItems.iterator().next());
		}
	}

	@Override
	public boolean onExit(Runnable exitClosure) {
		// Leaving the screen is always allowed.
		return true;
	}
	
	class DisconnectListener implements ConfirmDialog.IConfirmListener {

		private static final long serialVersionUID = 1L;

		@Override
		public boolean onOk() {
			// The selection is read when OK is pressed.
			AppSession appSession = sessionGrid.getSelectionModel().getFirstSelectedItem().get();
			ConsoleUser user = appSession.getUser();
			String nodeId = controller.getSymmetricEngine().getNodeId();
			// The event records the disconnected user's id, this engine's node id in both node
			// fields, and the session's remote address.
			controller.getConsoleEventService().addEvent(new ConsoleEvent(user.getUserId(), "Console User Disconnected", nodeId, nodeId, null, appSession.getRemoteAddress()));
			// The HTTP session is invalidated only when the Vaadin session still wraps one.
			if (appSession.getVaadinSession().getSession() != null) {
				appSession.getVaadinSession().getSession().invalidate();
			}
			// Removing the session from the registry keeps the refresh below from listing it
			// again.
			SessionRegistry.removeSession(appSession.getVaadinSession());
			// Clearing the selection first means the refresh does not try to reselect the removed
			// session.
			sessionGrid.deselectAll();
			onRefresh();
			return true;
		}

	}
	
	@Override
	public String getTitleKey() {
		return "Active Sessions";
	}

	@Override
	public String getDocAnchor() {
		// Link into the user guide section for this screen.
		return "/doc/html/user-guide.html#_active_users";
	}	
}
