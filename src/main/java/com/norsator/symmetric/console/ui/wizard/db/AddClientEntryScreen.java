/*
 * Lets the user choose whether a new node runs on a separate install or inside this one. Each
 * button writes its choice into the shared wizard context and then asks the wizard to advance.
 * next() reads that context to pick the following screen: remote install directions or database
 * setup. The wizard's own navigation buttons are all hidden, so these two buttons are the only way
 * forward.
 */
package com.norsator.symmetric.console.ui.wizard.db;

import com.norsator.symmetric.console.ui.common.IUIController;
import com.norsator.symmetric.console.ui.wizard.IWizardScreen;
import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.orderedlayout.FlexComponent;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;

/**
 * First screen of the wizard when a node is added from a running console: it asks where the new
 * node runs. Each choice records itself and moves on, so Next stays off.
 */
public class AddClientEntryScreen extends AbstractWizardScreen implements IWizardScreen {

    private static final long serialVersionUID = 1L;

    public AddClientEntryScreen(final ConnectDatabaseWizard connectDatabaseWizard, final IUIController controller,
            WizardContext properties) {
        super(controller, "Choose Node Location",
                "For best performance over a wide area network, install the node as close to the database server as possible.<p/>",
                properties);
        setConnectDatabaseWizard(connectDatabaseWizard);

        Button remoteButton = new Button("Remote Node");
        remoteButton.addClickListener((ClickEvent<Button> event) -> {
            // Remote changes only the remote flag. Server-install and join-existing keep whatever
            // values the context already holds.
            wizardContext.setRemoteClientInstall(true);
            connectDatabaseWizard.nextScreen();
        });
        // Both buttons get the same width, so the two descriptions line up in one column.
        remoteButton.setWidth("12pc");
        Span remoteDescription = new Span("A node that will run on a separate install of SymmetricDS.");

        Button localButton = new Button("Local Node");
        localButton.addClickListener((ClickEvent<Button> event) -> {
            // Local clears the remote and server-install flags and marks the node as joining an
            // existing network. This keeps a remote choice made earlier from carrying over.
            wizardContext.setRemoteClientInstall(false);
            wizardContext.setServerInstall(false);
            wizardContext.setJoinExisting(true);
            connectDatabaseWizard.nextScreen();
        });
        localButton.setWidth("12pc");
        Span localDescription = new Span("A node that is hosted in this SymmetricDS install.");

        VerticalLayout layout = new VerticalLayout();
        layout.setWidthFull();
        HorizontalLayout remoteLayout = new HorizontalLayout(remoteButton, remoteDescription);
        remoteLayout.setDefaultVerticalComponentAlignment(FlexComponent.Alignment.CENTER);
        HorizontalLayout localLayout = new HorizontalLayout(localButton, localDescription);
        localLayout.setDefaultVerticalComponentAlignment(FlexComponent.Alignment.CENTER);
        layout.add(remoteLayout, localLayout);
        add(layout);
    }

    @Override
    public boolean isNextVisible() {
        return false;
    }

    /**
     * Previous is hidden as well, so a user cannot step back from this screen.
     */
    @Override
    public boolean isLastVisible() {
        return false;
    }

    @Override
    public boolean isFinishVisible() {
        return false;
    }

    @Override
    public IWizardScreen next() {
        // The remote flag set by the clicked button picks the branch. True leads to the directions
        // for a separate install, and false leads to database setup for a node hosted here.
        if (wizardContext.isRemoteClientInstall()) {
            return new RemoteClientDirectionsScreen(getConnectDatabaseWizard(), controller, wizardContext);
        }
        return new SetupDatabaseScreen(getConnectDatabaseWizard(), controller, wizardContext);
    }
}
