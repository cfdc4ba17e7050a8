/*
 * Shows the console's application sessions from AppSessionManager in a grid, and lets a user with
 * write privilege disconnect a selected session after confirming. init builds the controls and
 * grid once. refresh rebuilds the grid's items from a fresh snapshot of the session map and
 * reselects the previously selected row. Background UI refreshes call refresh only while the
 * auto-refresh checkbox is checked. The confirm listener logs a console event, invalidates the
 * HTTP session, drops it from the manager and refreshes. The fields are created in init, so the
 * refresh and background callbacks depend on init having run first.
 */
package com.norsator.symmetric.console.ui.screen.manage;

import com.norsator.symmetric.console.common.IBackgroundRefreshable;
import com.norsator.symmetric.console.model.AppSession;
import com.norsator.symmetric.console.model.ConsoleEvent;
import com.norsator.symmetric.console.model.ConsoleUser;
import com.norsator.symmetric.console.ui.AppSessionManager;
import com.norsator.symmetric.console.ui.common.ITitled;
import com.norsator.symmetric.console.ui.common.IUIController;
import com.norsator.symmetric.console.ui.common.IView;
import com.norsator.symmetric.console.ui.common.Icons;
import com.norsator.symmetric.console.ui.common.UIVerticalLayout;
import com.norsator.symmetric.console.ui.common.UiUtils;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.checkbox.Checkbox;
import com.vaadin.flow.component.confirmdialog.ConfirmDialog;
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
import com.vaadin.flow.server.VaadinSession;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.ObjectUtils;
import org.norsator.symmetric.ISymmetricEngine;

public class ActiveUsersScreen extends UIVerticalLayout implements IView, ITitled, IBackgroundRefreshable<Object> {

    private static final long serialVersionUID = 1L;

    /**
     * Enabled only by the grid's selection listener, when a row is selected and the user may
     * write; refresh turns it off again.
     */
    protected Button disconnectButton;
    protected Checkbox autoRefreshOn;
    /**
     * Also serves as the marker that init has already built the screen.
     */
    protected Grid<AppSession> grid;
    

    public ActiveUsersScreen(final IUIController controller) {
        super(controller, null, "Active Sessions");
    }

    @Override
    public void init() {
        // Makes init idempotent, so a repeated call does not add a second toolbar and grid.
        if (grid == null) {
        	
            /*
             * Manage Controls Layout
             */
            HorizontalLayout topLayout = new HorizontalLayout();
            topLayout.setSpacing(true);

            // Refresh Button
            Button refreshNow = UiUtils.createIconButton(Icons.REFRESH);
            refreshNow.addClickListener(event -> onRefresh());
            topLayout.add(refreshNow);
            topLayout.setVerticalComponentAlignment(FlexComponent.Alignment.END, refreshNow);
            
            // Vertical line
            Span separator = new Span("");
            separator.setClassName("vrule");
            separator.setWidth(null);
            separator.setHeight("32px");
            topLayout.add(separator);
            topLayout.setVerticalComponentAlignment(FlexComponent.Alignment.CENTER, separator);

            // Disconnect Button
            disconnectButton = new Button(controller.getMessage("Disconnect"));
            disconnectButton.setEnabled(false);

            // The button is only enabled while a row is selected, so the first selected session is
            // present when this runs.
            disconnectButton.addClickListener(event -> {
                AppSession appSession = grid.getSelectionModel().getFirstSelectedItem().get();
	            if (appSession != null) {
	                // The arguments are header, text, confirm label, confirm listener, cancel
	                // label and a cancel listener that does nothing.
	                ConfirmDialog confirmDialog = new ConfirmDialog(
	                		"Disconnect User?", 
	                		"Are you sure you want to disconnect user '" + appSession.getUserId() + "'?", 
	                		controller.getMessage("Ok"), new DisconnectConfirmationListener(), 
	                		controller.getMessage("Cancel"), cancelEvent -> {});
	                confirmDialog.open();
	            }
            });
            topLayout.add(disconnectButton);
            topLayout.setVerticalComponentAlignment(FlexComponent.Alignment.END, disconnectButton);
            
            // spacer to push remaining items to the right
            topLayout.addAndExpand(new Span());

            // Auto refresh? Checkbox
            autoRefreshOn = new Checkbox(controller.getMessage("Auto Refresh"));
            autoRefreshOn.setValue(true);
            autoRefreshOn.addValueChangeListener(e -> onRefresh());
            topLayout.add(autoRefreshOn);
            topLayout.setVerticalComponentAlignment(FlexComponent.Alignment.END, autoRefreshOn);
            
            // Put management buttons at top
            content.add(topLayout);

            /**
             * Active Users Grid
         	 * NOTE: gets refreshed in background thread 
			 */
        
            List<AppSession> usersList = new ArrayList<AppSession>();
            // Copies the current sessions into a new list, so the grid's provider works on its own
            // list rather than on the manager's map.
            usersList.addAll(AppSessionManager.getAppSessions().values());
            ListDataProvider<AppSession> dataProvider = new ListDataProvider<>(usersList);

            // Building the grid from the bean class creates one column per property, keyed by
            // property name; the code below reconfigures, replaces or removes these by key.
            grid = new Grid<>(AppSession.class);
            grid.setSizeFull();
            grid.setItems(dataProvider);
            
            Grid.Column<AppSession> iconColumn = grid.addColumn(new ComponentRenderer<Icon, AppSession>(appSession -> {
                // Marks the row belonging to the viewer's own session with a user icon; every
                // other session gets a dash.
                if (appSession.getVaadinSession().equals(VaadinSession.getCurrent())){
                	return new Icon(VaadinIcon.USER);
                } else {
                	return new Icon(VaadinIcon.MINUS);
                }
            }));
            iconColumn.setKey("icon")
            .setWidth("56px").setFlexGrow(0);          
            
            grid.getColumnByKey("userId").setPartNameGenerator(appSession -> "align-center");
            // The bean's raw time columns are replaced by formatted ones. Their comparators sort
            // on the underlying values, so the order is chronological rather than by formatted
            // text.
            grid.removeColumnByKey("loginTime");
            grid.removeColumnByKey("lastActivity");
            Grid.Column<AppSession> loginTimeGridColumn = grid.addColumn(appSession -> UiUtils.formatDate(controller, appSession.getLoginTime()))
            .setComparator(appSession -> appSession.getLoginTime())
            .setPartNameGenerator(appSession -> "align-center")
            .setHeader("Login Time").setKey("loginTime").setWidth("220px");

            Grid.Column<AppSession> lastActivityGridColumn = grid.addColumn(appSession -> {
            	VaadinSession vaadinSession = appSession.getVaadinSession();
        	    // The row's lastActivity is read while holding that row's own VaadinSession lock, if
        	    // free: it may belong to another user's session, whose thread may be waiting for ours.
        	    boolean locked = vaadinSession.getLockInstance().tryLock();
        	    try {
        	        return UiUtils.formatDate(controller, appSession.getLastActivity());
        	    } finally {
        	        // Unlocks only when tryLock succeeded; unlocking a session lock this thread
        	        // does not hold would throw.
        	        if (locked) {
        	            vaadinSession.getLockInstance().unlock();
        	        }
        	    }
            })
            .setComparator((session0, session1) -> {
            	VaadinSession vaadinSession0 = session0.getVaadinSession();
            	VaadinSession vaadinSession1 = session1.getVaadinSession();
        	    // Both rows' sessions are locked, if free, while comparing. ObjectUtils.compare sorts
        	    // a null lastActivity before any non-null value.
        	    boolean locked0 = vaadinSession0.getLockInstance().tryLock();
        	    // When both rows share one VaadinSession, the reentrant lock is acquired twice and
        	    // then released twice, so the hold count still balances.
        	    boolean locked1 = vaadinSession1.getLockInstance().tryLock();
        	    try {
        	        return ObjectUtils.compare(session0.getLastActivity(), session1.getLastActivity());
        	    } finally {
        	        if (locked0) {
        	            vaadinSession0.getLockInstance().unlock();
        	        }
        	        if (locked1) {
        	            vaadinSession1.getLockInstance().unlock();
        	        }
        	    }
            })
            .setPartNameGenerator(appSession -> "align-center")
            .setHeader("Last Activity").setKey("lastActivity").setWidth("220px");
            
            grid.getColumnByKey("user").setPartNameGenerator(appSession -> "align-center");
            grid.getColumnByKey("userAgent").setHeader("User Agent").setWidth("250px")
            	.setPartNameGenerator(appSession -> "align-center")
            	.setSortable(false);
            grid.getColumnByKey("remoteAddress").setHeader("Remote Address")
        		.setPartNameGenerator(appSession -> "align-center")
        		.setSortable(false).setWidth("200px");
            grid.getColumnByKey("remoteHost").setHeader("Remote Host")
        		.setPartNameGenerator(appSession -> "align-center")
        		.setSortable(false).setWidth("200px");	        		
            grid.getColumnByKey("name").setPartNameGenerator(appSession -> "align-center");

            // These properties are either helpers or duplicated by the custom columns added above,
            // so they are not shown.
            grid.removeColumnByKey("vaadinSession");
            grid.removeColumnByKey("user");
            grid.removeColumnByKey("loginTimeString");
            grid.removeColumnByKey("lastActivityString");

            // The explicit order puts the icon and user id first, followed by the times and then
            // the connection details.
            grid.setColumnOrder(Arrays.asList(
            		grid.getColumnByKey("icon"), grid.getColumnByKey("userId"), 
            		grid.getColumnByKey("loginTime"), grid.getColumnByKey("lastActivity"),
            		grid.getColumnByKey("userAgent"), 
            		grid.getColumnByKey("remoteAddress"), grid.getColumnByKey("remoteHost"),
            		grid.getColumnByKey("name")));
            
            for (Grid.Column<AppSession> column : grid.getColumns()) {
            	column.setResizable(true);  // make sure to do this after columns are configured and ordered
            }

			// enable disconnect only when a row is selected and the user has write privileges
            grid.addSelectionListener(event -> {
                if (!grid.getSelectedItems().isEmpty()) {
                    // Write access is checked against the "Active Sessions Screen" privilege. A
                    // user without it gets a disabled button with a tooltip naming their role.
                    if (controller.getConsoleUser().hasPrivilegeWrite("Active Sessions Screen")) {
                    	disconnectButton.setEnabled(true);
            			disconnectButton.getElement().removeAttribute("title"); // remove any title that denies privs
                    } else {
                    	disconnectButton.setEnabled(false);
                    	disconnectButton.getElement().setAttribute("title", String
                            .format("Your role '%s' does not have the privileges needed for this action.",
                            		controller.getConsoleUser().getRole()));
                    }
                } else {
                	// With no selection the button is disabled and any denial tooltip is cleared,
                	// so a stale message does not linger.
                	disconnectButton.setEnabled(false);
                	disconnectButton.getElement().removeAttribute("title"); // remove any title that denies privs
                }
            });
            
            // Sort by last activity date descending
            List<GridSortOrder<AppSession>> sortOrder = new ArrayList<GridSortOrder<AppSession>>();
            // The newest activity comes first. This initial sort goes through the locking
            // comparator on the lastActivity column.
            sortOrder.add(new GridSortOrder<AppSession>(grid.getColumnByKey("lastActivity"), SortDirection.DESCENDING));   
            grid.sort(sortOrder);
            
            // Grid fills the remaining space below the controls
            content.addAndExpand(grid);
        }
    }
    
    
	/**
	 * Returns null because no engine data is gathered; refresh reads sessions from
	 * AppSessionManager on the UI side.
	 */
	@Override
	public Object onBackgroundDataRefresh(ISymmetricEngine engine) {
		return null;
	}

	@Override
	public void onBackgroundUIRefresh(Object backgroundData) {
		// When auto-refresh is unchecked, background ticks leave the grid untouched; toggling the
		// checkbox itself triggers one immediate refresh through its value listener.
		if ((boolean)autoRefreshOn.getValue()) {
			refresh(controller.getSymmetricEngine());
		}
	}

	/**
	 * Errors raised during background refresh are silently ignored for this screen.
	 */
	@Override
    public void onUIError(Throwable ex) {
    }
    
	@Override
	public void onRefresh(Object ...params) {
		refresh(controller.getSymmetricEngine());
	}

	protected void refresh(ISymmetricEngine engine) {
    	// Disabled first, so the button is only re-enabled through the selection listener when a
    	// row is reselected below.
    	disconnectButton.setEnabled(false);
		List<AppSession> usersList = new ArrayList<AppSession>();
        usersList.addAll(AppSessionManager.getAppSessions().values());
        ListDataProvider<AppSession> updatedDataProvider = new ListDataProvider<AppSession>(usersList);
        // Read before the items are replaced, so the first previously selected session can be
        // selected again in the new list.
        Set<AppSession> selectedItems = grid.getSelectedItems();
        grid.setItems(updatedDataProvider);
        if (!selectedItems.isEmpty()) {
            grid.select(selectedItems.iterator().next());
        }
    }

	@Override
	public boolean onExit(Runnable exitClosure) {
		// Leaving the screen is never blocked, and the exit closure is not invoked here.
		return true;
	}

	@Override
	public String getTitleKey() {
		return "Active Sessions";
	}

	@Override
	public String getDocAnchor() {
		return "/doc/html/user-guide.html#_active_users";
	}
    
	/**
	 * An inner class so it can reach the grid and controller of the enclosing screen.
	 */
	class DisconnectConfirmationListener implements ComponentEventListener<ConfirmDialog.ConfirmEvent> {
	
		private static final long serialVersionUID = 1L;

		@Override
		public void onComponentEvent(ConfirmDialog.ConfirmEvent e) {
    		// Acts on the row selected when the user confirms, not on the session shown in the
    		// dialog's text.
    		AppSession appSession = grid.getSelectionModel().getFirstSelectedItem().get();
    		ConsoleUser user = appSession.getUser();
    		String nodeId = controller.getSymmetricEngine().getNodeId();
			
            // Records the disconnect with the target user's id and remote address, passing this
            // engine's node id in both node positions.
            controller.getConsoleEventService().addEvent(new ConsoleEvent(user.getUserId(), 
            		"Console User Disconnected", nodeId, nodeId, null, appSession.getRemoteAddress()));
            
            // The underlying HTTP session may be absent. When it exists, invalidating it ends the
            // disconnected user's web session.
            if (appSession.getVaadinSession().getSession() != null) {
            	appSession.getVaadinSession().getSession().invalidate();
            }
            // Removing the entry from the manager keeps it out of the snapshot taken by the
            // following refresh.
            AppSessionManager.remove(appSession.getVaadinSession());
            // Deselecting before refresh means no row is reselected, so the disconnect button
            // stays disabled.
            grid.deselectAll();
            onRefresh();
		}

	}

}
