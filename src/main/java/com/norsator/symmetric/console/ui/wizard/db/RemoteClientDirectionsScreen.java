/*
 * Shows the steps for setting up a remote node, together with this system's registration URL in a
 * read-only field and a button that copies it to the browser clipboard. The URL is taken from
 * whichever local engine acts as registration server. Next leads on to OpenRegistrationScreen, and
 * Finish is hidden.
 */
package com.norsator.symmetric.console.ui.wizard.db;

import com.norsator.symmetric.console.ui.common.IUIController;
import com.norsator.symmetric.console.ui.wizard.IWizardScreen;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.icon.Icon;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.orderedlayout.FlexComponent;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.textfield.TextField;

import java.util.Collection;

import org.norsator.symmetric.ISymmetricEngine;

public class RemoteClientDirectionsScreen extends AbstractWizardScreen implements IWizardScreen {

    private static final long serialVersionUID = 1L;

    HorizontalLayout hLayout = new HorizontalLayout();

    public RemoteClientDirectionsScreen(final ConnectDatabaseWizard connectDatabaseWizard,
            IUIController controller, WizardContext properties) {
        super(controller, "Remote Node Setup Instructions",
                "<ol><li>Install SymmetricDS on the remote machine.</li>"
                        + "<li>Open the web console for the remote machine and select "
                        + "\"Join existing replication\".</li>"
                        + "<li>When prompted during setup, use the following Registration URL:"
                        + "</li></ul> ",
                properties);
        setConnectDatabaseWizard(connectDatabaseWizard);

        Collection<ISymmetricEngine> engines = controller.getSymmetricEngines();
        // Stays empty when no engine is a registration server; if several are, the last one in
        // iteration order sets the URL.
        String syncUrl = "";
        for (ISymmetricEngine engine : engines) {
            if (engine.getNodeService().isRegistrationServer()) {
                syncUrl = engine.getParameterService().getSyncUrl();
            }
        }
        // add a vaadin text field to show this information
        TextField regUrl = new TextField();
        regUrl.setWidth("500px");
        regUrl.setReadOnly(true);
        regUrl.setValue(syncUrl);
        Button copyButton = new Button(
                new Icon(VaadinIcon.COPY), event -> {
                    // Copies through a temporary textarea, because document.execCommand("copy")
                    // copies the current selection; the URL is passed as the $0 argument rather
                    // than built into the script, and the textarea is removed once copied.
                    UI.getCurrent().getPage().executeJs(
                            "const textarea = document.createElement(\"textarea\");" +
                                    "textarea.value = $0;" +
                                    "document.body.appendChild(textarea);" +
                                    "textarea.select();" +
                                    "document.execCommand(\"copy\");" +
                                    "document.body.removeChild(textarea);",
                            regUrl.getValue());
                });
        hLayout.add(regUrl, copyButton);
        add(hLayout);
        setHorizontalComponentAlignment(FlexComponent.Alignment.CENTER, hLayout);
    }

    @Override
    public IWizardScreen next() {
        // Moves on to the screen that opens registration for the remote node, sharing the same
        // wizard context.
        return new OpenRegistrationScreen(getConnectDatabaseWizard(), controller, wizardContext);
    }

    @Override
    public boolean isFinishVisible() {
        return false;
    }
}
