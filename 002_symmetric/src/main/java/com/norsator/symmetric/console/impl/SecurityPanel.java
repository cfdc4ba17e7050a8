/*
 * Hosts the security screen: a notice row with a restart button above two tabs, one for the server
 * certificate and one for trusted authorities. Both tab panels are built with a reference to this
 * screen. setRestartRequired shows the notice, and a later onRefresh reveals the restart button if
 * the user may write and the console runs standalone. Refreshes and tab switches update only the
 * tab currently selected.
 */
package com.norsator.symmetric.console.impl;

import com.norsator.symmetric.console.ui.common.AbstractScreen;
import com.norsator.symmetric.console.ui.common.ConfirmDialog;
import com.norsator.symmetric.console.ui.common.ConsoleController;
import com.norsator.symmetric.console.ui.common.Refreshable2;
import com.norsator.symmetric.console.ui.common.ScreenPanel;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.icon.Icon;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;

import org.norsator.vaadin.ui.common.TabbedApplicationPanel;

public class SecurityPanel extends AbstractScreen implements ScreenPanel, Refreshable2  {

    private static final long serialVersionUID = 1L;

    private TabbedApplicationPanel tabbedPanel;

    private Span restartNotice;
    
    private Button restartButton;

    private ServerSecurityTab serverPanel;

    private SecurityPanelTabAuthorities authoritiesPanel;
    
    public SecurityPanel(ConsoleController controller) {
        super(controller, null, "Server certificate enables encrypted transport of data over HTTPS, while authorities are "
                + "trusted certificates used to verify signatures.");
        
        HorizontalLayout hlay = new HorizontalLayout();
        
        restartNotice = new Span("Settings have changed and require a restart to take effect.");
        restartNotice.setVisible(false);
        hlay.add(restartNotice);
        
        restartButton = new Button("Restart");
        restartButton.setVisible(false);
        hlay.add(restartButton);
        // Confirming calls System.exit(0), which ends the whole JVM and not just this UI session;
        // nothing in this class starts the service again.
        restartButton.addClickListener(event -> {
            ConfirmDialog.show(UI.getCurrent(), "Restart the service?", new ConfirmDialog.ConfirmCloseListener() {
                private static final long serialVersionUID = 1L;
                @Override
                public void onClose(ConfirmDialog dialog) {
                    if (dialog.isConfirmed()) {
                        System.exit(0);
                    }
                }
            });
        });
        content.add(hlay);

        serverPanel = new ServerSecurityTab(controller, this);
        authoritiesPanel = new SecurityPanelTabAuthorities(controller, this);
        
        tabbedPanel = new TabbedApplicationPanel();
        tabbedPanel.add(serverPanel, "Server", new Icon(VaadinIcon.USER_CARD));
        tabbedPanel.add(authoritiesPanel, "Authorities", new Icon(VaadinIcon.SHIELD));
        tabbedPanel.setSizeFull();
        // Switching tabs refreshes the newly selected tab with no parameters, so its data is
        // reloaded each time it is shown.
        tabbedPanel.addSelectedTabChangeListener(event -> {
            refreshActiveTab();
        });
        
        content.addAndExpand(tabbedPanel);
    }

    @Override
    public String getTitleKey() {
        return "Security";
    }

    /**
     * Only toggles the notice; the restart button's visibility is decided in onRefresh, and
     * clearing the flag does not hide a button that is already shown.
     */
    public void setRestartRequired(boolean isRestartRequired) {
        if (isRestartRequired) {
            restartNotice.setVisible(true);
        } else {
            restartNotice.setVisible(false);
        }
    }

    @Override
    public void onRefresh(Object... params) {
        // The button appears only on a refresh that finds the notice visible, the user holding
        // write privilege on the Security Screen, and the console running standalone.
        if (restartNotice.isVisible() && controller.getConsoleUser().hasPrivilegeWrite("Security Screen") && controller.isRunningStandalone()) {
            restartButton.setVisible(true);
        }
        refreshActiveTab(params);
    }

    protected void refreshActiveTab(Object... params) {
        // Tabs are matched by component identity, so a selected tab that is neither panel is left
        // untouched.
        if (tabbedPanel.getSelectedTab().getComponent() == serverPanel) {
            serverPanel.update(params);
        } else if (tabbedPanel.getSelectedTab().getComponent() == authoritiesPanel) {
            authoritiesPanel.update(params);
        }
    }

    @Override
    public boolean onExit(Runnable exitClosure) {
        // Always lets the user leave the screen, with no confirmation.
        return true;
    }

    @Override
    public String getDocAnchor() {
        return "/doc/html/user-guide.html#_security";
    }
}
