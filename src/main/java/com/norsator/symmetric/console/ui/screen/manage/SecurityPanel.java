/*
 * Builds the Security management screen: a restart notice with a button, above a tabbed panel for
 * the server certificate, the authorities, and an optional Break Glass tab. Tabs get this panel so
 * an import can call setRestartRequired and then onRefresh. A refresh reaches only the selected
 * tab. Other tabs refresh when they are selected.
 */
package com.norsator.symmetric.console.ui.screen.manage;

import com.norsator.symmetric.console.ui.common.ITitled;
import com.norsator.symmetric.console.ui.common.IUIController;
import com.norsator.symmetric.console.ui.common.IView;
import com.norsator.symmetric.console.ui.common.UIVerticalLayout;
import com.norsator.symmetric.console.ui.common.UiUtils;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.confirmdialog.ConfirmDialog;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.icon.Icon;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;

import org.norsator.vaadin.ui.common.TabbedApplicationPanel;

public class SecurityPanel extends UIVerticalLayout implements IView, ITitled {

	private static final long serialVersionUID = 1L;

	private TabbedApplicationPanel tabs;
	private Span restartSpan;
	private Button restartButton;
	private SecurityPanelTabServer serverTab;
	private SecurityPanelTabAuthorities authortiesTab;
	private SecurityPanelTabBreakGlass breakGlassTab;
	
	public SecurityPanel(IUIController controller){
		super(controller, null, "Server certificate enables encrypted transport of data over HTTPS, " +
				"while authorities are trusted certificates used to verify signatures.");
	}
	
	@Override
	public void init() {
		// Components are built only on the first init, so later calls do not add duplicate rows or
		// tabs.
		if (tabs == null) {
			HorizontalLayout hlay = new HorizontalLayout();
			restartSpan = new Span("Settings have changed and require a restart to take effect.");
			// The message and button stay hidden until a restart is flagged.
			restartSpan.setVisible(false);
			hlay.add(restartSpan);
			restartButton = new Button("Restart");
			restartButton.setVisible(false);
			hlay.add(restartButton);
			restartButton.addClickListener(event -> {
				// Only the Ok choice restarts the service, and Cancel does nothing.
				new ConfirmDialog(controller.getMessage("Confirm"), "Restart the service?", controller.getMessage("Ok"), confirmEvent -> {
					UiUtils.restartSymmetric(controller, "Manage Security screen");
				}, controller.getMessage("Cancel"), cancelEvent -> {
				}).open();
			});
			content.add(hlay);

			serverTab = new SecurityPanelTabServer(controller, this);
			authortiesTab = new SecurityPanelTabAuthorities(controller, this);
			breakGlassTab = new SecurityPanelTabBreakGlass(controller, this);
			tabs = new TabbedApplicationPanel();
			tabs.add(serverTab, "Server", new Icon(VaadinIcon.USER_CARD));
			tabs.add(authortiesTab, "Authorities", new Icon(VaadinIcon.SHIELD));
			// The tab object is always created, but it is shown only to users with read privilege,
			// so refreshTabs can never select it otherwise.
			if (controller.getConsoleUser().hasPrivilegeRead("Break Glass")) {
				tabs.add(breakGlassTab, controller.getMessage("Break Glass"), new Icon(VaadinIcon.HAMMER));				
			}
			tabs.setSizeFull();
			// Switching tabs refreshes the newly selected tab with no params.
			tabs.addSelectedTabChangeListener(event -> refreshTabs());
			content.addAndExpand(tabs);
		}
	}

	@Override
	public String getTitleKey() {
		return "Security";
	}

	/**
	 * Only the message is toggled here, and onRefresh decides the button's visibility.
	 */
	public void setRestartRequired(boolean isRestartRequired) {
		if (isRestartRequired) {
			restartSpan.setVisible(true);
		} else {
			restartSpan.setVisible(false);
		}
	}
	
	@Override
	public void onRefresh(Object... params) {
		// The button shows only when the message is shown, the user has write privilege and the
		// console runs standalone. This method only ever makes it visible.
		if (restartSpan.isVisible() && controller.getConsoleUser().hasPrivilegeWrite("Security Screen") && controller.isRunningStandalone()) {
			restartButton.setVisible(true);
		}
		
		refreshTabs(params);
	}
	
	protected void refreshTabs(Object... params) {
		// Tabs are matched by identity, and params reach the selected tab only.
		if (tabs.getSelectedTab().getComponent() == serverTab) {
			serverTab.onRefresh(params);
		} else if (tabs.getSelectedTab().getComponent() == authortiesTab) {
			authortiesTab.onRefresh(params);
		} else if (tabs.getSelectedTab().getComponent() == breakGlassTab) {
			breakGlassTab.onRefresh(params);
		}		
	}

	@Override
	public boolean onExit(Runnable exitClosure) {
		return true;
	}

	@Override
	public String getDocAnchor() {
		return "/doc/html/user-guide.html#_security";
	}

}
