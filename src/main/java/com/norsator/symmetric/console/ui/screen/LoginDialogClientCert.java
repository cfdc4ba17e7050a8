/*
 * Asks whether to log in with the presented client certificate and shows its text. Login closes
 * the dialog and passes the prepared user to the login listener. Enter triggers Login. A link back
 * to the normal login prompt appears only when the https.need.client.auth system property is not
 * true.
 */
package com.norsator.symmetric.console.ui.screen;

import com.norsator.symmetric.console.model.ConsoleUser;
import com.norsator.symmetric.console.ui.common.IUIController;
import com.norsator.symmetric.console.ui.common.UIWindow;
import com.norsator.symmetric.console.ui.common.UiUtils;
import com.vaadin.flow.component.Key;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;

import org.norsator.properties.TypedProperties;

public class LoginDialogClientCert extends UIWindow {
    private static final long serialVersionUID = 1L;

    public LoginDialogClientCert(final IUIController controller, final LoginListener loginListener, String clientCert,
            ConsoleUser loginUser) {
        super(controller, "Client Cert Login");
        setWidth("500px");
        setHeight("250px");
        setResizable(false);
        controller.setPageTitle("Client Cert Login");
        addOpenedChangeListener(event -> {
            if (!event.isOpened()) {
                controller.setPageTitle(null);
            }
        });

        VerticalLayout layout = new VerticalLayout();
        layout.setSpacing(true);
        layout.setClassName("dialog-content");
        layout.setWidthFull();
        layout.add(new Span("Use client certificate to login?"));
        // Adding a space after each comma lets the long certificate name wrap inside the 500 px
        // dialog.
        Span span = new Span(clientCert.replace(",", ", "));
        span.setWidthFull();
        layout.add(span);
        // This full-height empty span absorbs leftover height, keeping the text at the top.
        Span spacer = new Span("");
        spacer.setHeightFull();
        layout.add(spacer);

        Button loginButton = UiUtils.createPrimaryButton(controller.getMessage("Login"), e -> {
            close();
            loginListener.login(loginUser, true);
        });

        // System properties are read each time the dialog is built. A missing property counts as
        // false, so the fallback link is shown by default.
        TypedProperties serverProperties = new TypedProperties(System.getProperties());
        if (!serverProperties.is("https.need.client.auth", false)) {
            Button normalLoginButton = UiUtils.createLinkButton("Back to Login Prompt", null, e -> {
                close();
                LoginDialog dialog = new LoginDialog(loginListener, controller);
                dialog.open();
                dialog.setFocus();
            });
            getFooter().add(normalLoginButton);
        }

        loginButton.addClickShortcut(Key.ENTER);
        addAndExpand(layout);
        getFooter().add(loginButton);
    }
}
