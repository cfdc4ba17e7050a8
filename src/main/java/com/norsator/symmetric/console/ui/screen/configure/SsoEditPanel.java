/*
 * Presents the LDAP, SAML and OAuth 2.0/OIDC settings as tabs of one single sign-on configuration
 * view. The constructor only stores the controller; init creates and adds the three tabs on its
 * first call, while the other view callbacks do nothing beyond allowing exit and supplying help
 * text and a documentation anchor.
 */
package com.norsator.symmetric.console.ui.screen.configure;

import com.norsator.symmetric.console.ui.common.IDescribed;
import com.norsator.symmetric.console.ui.common.IUIController;
import com.norsator.symmetric.console.ui.common.IView;

import org.norsator.vaadin.ui.common.TabbedApplicationPanel;

public class SsoEditPanel extends TabbedApplicationPanel implements IView, IDescribed {

    private static final long serialVersionUID = 1L;

    private IUIController controller;

    private LdapSsoTab ldapTab;
    private SamlSsoTab samlTab;
    private OAuth2SsoTab oAuth2Tab;

    public SsoEditPanel(final IUIController controller) {
        this.controller = controller;
    }

    @Override
    public void init() {
        // The null check makes init repeatable: later calls keep the existing tabs instead of
        // adding duplicates.
        if (ldapTab == null) {
            ldapTab = new LdapSsoTab(controller);
            samlTab = new SamlSsoTab(controller);
            // Only the OAuth tab is given this panel in addition to the controller.
            oAuth2Tab = new OAuth2SsoTab(controller, this);

            add(ldapTab, controller.getMessage("LDAP"));
            add(samlTab, controller.getMessage("SAML"));
            add(oAuth2Tab, controller.getMessage("OAuth 2.0/OIDC"));
        }
    }

    @Override
    public void onRefresh(Object... params) {
    }

    @Override
    public boolean onExit(Runnable exitClosure) {
        // Always allows leaving the view, with no prompt about unsaved edits.
        return true;
    }

    @Override
    public void applicationClosing() {
    }

    @Override
    public String getDescriptionKey() {
        // Returns the translated sentence itself rather than a lookup key.
        return 	controller.getMessage("Users can utilize single sign-on using LDAP, SAML, or OAuth 2.0/OIDC authentication.");
    }

    @Override
    public String getDocAnchor() {
        // Relative path into the user guide, pointing at its single sign-on section.
        return "/doc/html/user-guide.html#_single_sign_on";
    }

}
