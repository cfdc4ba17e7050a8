/*
 * Acts as the first screen of a setup run started at startup. In place of Next, it offers two
 * large buttons that record in the shared WizardContext whether this node starts a new replication
 * or joins an existing one, then ask the wizard to advance. The wizard's nextScreen() then calls
 * this screen's next(), which picks the following screen from that choice.
 */
package com.norsator.symmetric.console.ui.wizard.db;

import com.norsator.symmetric.console.ui.common.IUIController;
import com.norsator.symmetric.console.ui.wizard.IWizardScreen;
import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.orderedlayout.FlexComponent;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;

public class EntryScreen extends AbstractWizardScreen implements IWizardScreen{
    private static final long serialVersionUID = 1L;
    
    public EntryScreen(final ConnectDatabaseWizard connectDatabaseWizard, final IUIController controller, WizardContext properties) {
        super(controller, "Welcome to SymmetricDS Pro", "This will setup " + 
                "a new node to synchronize a database and/or file system" +
        		" with other nodes.<p/>", properties);
        setConnectDatabaseWizard(connectDatabaseWizard);
        
        Button serverButton = new Button("Setup New Replication");
        serverButton.addClickListener((ClickEvent<Button> event) -> {            
            // Both flags are set, and set opposite to each other, so an earlier click cannot leave
            // a stale value.
            wizardContext.setServerInstall(true);
            wizardContext.setJoinExisting(false);
            // Leads back into next() below through the wizard.
            connectDatabaseWizard.nextScreen();                        
        });        
        // Pica units: 3pc by 20pc is half an inch by about 3.3 inches.
        serverButton.setHeight("3pc");
        serverButton.setWidth("20pc");
        
        Button clientButton = new Button("Join Existing Replication");
        clientButton.addClickListener((ClickEvent<Button> event) -> {
            wizardContext.setServerInstall(false);
            wizardContext.setJoinExisting(true);
            connectDatabaseWizard.nextScreen();            
        });
        clientButton.setHeight("3pc");
        clientButton.setWidth("20pc");
        
        VerticalLayout layout = new VerticalLayout();
        layout.setWidthFull();
        layout.setHeight("225px");
        layout.add(serverButton, clientButton);
        layout.setHorizontalComponentAlignment(FlexComponent.Alignment.CENTER, serverButton, clientButton);
        add(layout);
    }
    
    /**
     * Finish, Previous and Next are all hidden, so the two choice buttons are the only way
     * forward.
     */
    @Override
    public boolean isFinishVisible() {
        return false;
    }
    
    @Override
    public boolean isLastVisible() {
        return false;
    }
    
    @Override
    public boolean isNextVisible() {
        return false;
    }
    
    @Override
    public IWizardScreen next() {
        // The context is reset on each advance before the join flag is read. Joining leads to
        // SetupDatabaseScreen, and a new replication leads to ImportConfigScreen.
        wizardContext.reset();
        if (wizardContext.isJoinExisting()) {
            return new SetupDatabaseScreen(this.getConnectDatabaseWizard(), controller, wizardContext);
        } else {
            return new ImportConfigScreen(this.getConnectDatabaseWizard(), controller, wizardContext);
        }
        
    }
}
