/*
 * Runs a step-by-step setup wizard in a fixed-width window that cannot be resized, showing one
 * screen at a time in wizardScreenLayout. Each screen moved to is appended to screenHistory, so
 * Previous can step back through them. Forward moves go through nextScreen: the current screen's
 * next() or finish() builds the following screen, which replaces the layout content, joins the
 * history, and then sets the footer buttons' visibility, enabled state and Enter shortcut from its
 * is*Visible and is*Enabled answers and its show() call. lastScreen reverses a step, but only
 * after the current screen's last() agrees. The shared WizardContext carries choices between
 * screens and links back to this window.
 */
package com.norsator.symmetric.console.ui.wizard.db;

import com.norsator.symmetric.console.ui.common.IUIController;
import com.norsator.symmetric.console.ui.common.UIWindow;
import com.norsator.symmetric.console.ui.common.UiUtils;
import com.norsator.symmetric.console.ui.wizard.IWizardScreen;
import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.Key;
import com.vaadin.flow.component.ShortcutRegistration;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.upload.Upload;
import com.vaadin.flow.server.streams.UploadHandler;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.LinkedList;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.norsator.symmetric.service.INodeService;
import org.norsator.util.AppUtils;
import org.norsator.vaadin.ui.common.CommonUiUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConnectDatabaseWizard extends UIWindow {
    private static final long serialVersionUID = 1L;
    final Logger logger = LoggerFactory.getLogger(getClass());

    protected Button nextButton;
    /**
     * A null registration means that shortcut is unbound; every method that adds or removes a
     * shortcut tests for null first, so each remove is followed by nulling the field to keep that
     * test accurate.
     */
    protected ShortcutRegistration nextButtonShortcutRegistration;

    protected Button lastButton;
    protected Button finishButton;
    protected ShortcutRegistration finishButtonShortcutRegistration;

    protected Button cancelButton;
    protected ShortcutRegistration cancelButtonShortcutRegistration;
    protected Button testButton;
    protected Button importButton;
    
    protected Upload upload;
    

    protected boolean imported = false;
    /**
     * Picks LandingScreen as the first screen when it is set and the wizard is not started at
     * startup; setting it later does not change a screen already chosen.
     */
    protected boolean missingSecondNode;

    /**
     * Never empty: it starts with the first screen, and lastScreen removes an entry only while
     * more than one is held. The last element is the screen on display after any navigation step.
     */
    protected LinkedList<AbstractWizardScreen> screenHistory = new LinkedList<AbstractWizardScreen>();

    VerticalLayout wizardScreenLayout;

    WizardContext wizardContext;

    /**
     * atStartup selects EntryScreen and hides Cancel; passing missingSecondNode as true skips the
     * node lookup below.
     */
    public ConnectDatabaseWizard(final IUIController controller, final WizardContext context, boolean atStartup, boolean missingSecondNode) {
        super(controller, "Connect Database Wizard");
        setWidth("720px");
        setResizable(false);
        // A null context is replaced with a fresh one, and setWizard gives screens a way back to
        // this window through the context.
        this.wizardContext = context == null ? new WizardContext() : context;
        wizardContext.setWizard(this);
        wizardContext.setFirstInitialization(atStartup);
        // Default sync URL comes from the browser's URL, with localhost replaced by this machine's host name
        UI.getCurrent().getPage().fetchCurrentURL(url -> {
            // The callback runs only when the browser replies, so the default sync URL can still
            // be unset when the constructor returns.
            try {
                int port = url.getPort();
                String hostName = url.getHost() == null ? "localhost" : url.getHost();
                if (hostName.equalsIgnoreCase("localhost") || hostName.equals("127.0.0.1")) {
                    hostName = AppUtils.getHostName();
                }
                wizardContext.setDefaultSyncUrl(new URL(url.getProtocol(), hostName, port, "/sync/"));
            } catch (MalformedURLException e) {
                // The lambda cannot throw a checked exception, so a malformed URL is rethrown
                // unchecked.
                throw new RuntimeException(e);
            }
        });
        if (!missingSecondNode) {
            INodeService nodeService = controller.getSymmetricEngine().getNodeService();
            // When the caller did not set the flag, it becomes true only for a registration server
            // whose node list has exactly one entry.
            missingSecondNode = nodeService.isRegistrationServer() && nodeService.findAllNodes().size() == 1; 
        }
        this.missingSecondNode = missingSecondNode;

        VerticalLayout content = new VerticalLayout();
        content.setMargin(false);
        content.getThemeList().remove("padding");
        addAndExpand(content);

        wizardScreenLayout = new VerticalLayout();
        wizardScreenLayout.setClassName("wizard-layout");
        content.add(wizardScreenLayout);

        cancelButton = new Button(message("Cancel"));
        cancelButton.addClickListener((ClickEvent<Button> event) -> {
            // During first-time initialization Cancel logs the user out instead of just closing
            // the window.
            if (wizardContext.isFirstInitialization()) {
                controller.logout();
            } else {
                close();
            }
        });
        cancelButton.setVisible(!atStartup);
        cancelButton.setWidth("95px");
        cancelButtonShortcutRegistration = cancelButton.addClickShortcut(Key.ESCAPE);

        testButton = new Button(message("Test"));
        // The auto right margin pushes the buttons that follow to the far end of the footer,
        // leaving Test on its own at the left.
        testButton.getStyle().set("margin-right", "auto");
        testButton.setVisible(false);
        testButton.addClickListener((ClickEvent<Button> event) -> {
            getCurrentScreen().test();
        });

        lastButton = new Button(message("Previous"));
        lastButton.addClickListener((ClickEvent<Button> event) -> {
            lastScreen();
        });

        nextButton = UiUtils.createPrimaryButton(message("Next"), (ClickEvent<Button> event) -> {
            nextScreen();
        }, false);
        // Enter starts bound to Next; navigation later moves it between Next and Finish.
        nextButtonShortcutRegistration = nextButton.addClickShortcut(Key.ENTER);
        finishButton = UiUtils.createPrimaryButton(message("Finish"), (ClickEvent<Button> event) -> {
            // finish() returns either a follow-up screen or null. On null the button is enabled
            // again, because setDisableOnClick disabled it when it was clicked.
            IWizardScreen screen = getCurrentScreen().finish();
            if (screen != null) {
                nextScreen(screen);
            } else {
                finishButton.setEnabled(true);
            }
        }, false);
        // The uploaded file is held in memory and handed to whichever screen is showing when the
        // upload completes.
        upload = new Upload(UploadHandler.inMemory((metadata, data) -> {
            ((AbstractWizardScreen) getCurrentScreen()).complete(metadata, data);
        }));
        upload.setDropAllowed(false);
        importButton = UiUtils.createPrimaryButton(message("Import"), false);
        // The Import button acts as the upload's trigger, so its visibility follows the upload
        // component.
        upload.setUploadButton(importButton);
        

        lastButton.setWidth("95px");
        nextButton.setWidth("95px");
        finishButton.setWidth("95px");
        importButton.setWidth("95px");

        getFooter().add(testButton, cancelButton, lastButton, nextButton, finishButton, upload);

        // Atstartup wins over missingSecondNode; with neither set the wizard opens on
        // AddClientEntryScreen.
        AbstractWizardScreen firstScreen = null;
        if (atStartup) {
            firstScreen = new EntryScreen(this, controller, wizardContext);
            lastButton.setVisible(firstScreen.isLastVisible());
        } else if (missingSecondNode) {
            firstScreen = new LandingScreen(this, controller, wizardContext);
            lastButton.setVisible(firstScreen.isLastVisible());
        } else {            
            firstScreen = new AddClientEntryScreen(this, controller, wizardContext);
            lastButton.setVisible(firstScreen.isLastVisible());
        }
        nextButton.setVisible(firstScreen.isNextVisible());
        finishButton.setVisible(firstScreen.isFinishVisible());
        upload.setVisible(firstScreen.isImportVisible());
        wizardScreenLayout.add(firstScreen);
        wizardScreenLayout.expand(firstScreen);
        screenHistory.add(firstScreen);
        // Previous starts disabled because history holds only this screen. Next starts enabled
        // whatever the screen's isNextEnabled says.
        lastButton.setEnabled(false);
        nextButton.setEnabled(true);
        finishButton.setEnabled(false);
        finishButton.setDisableOnClick(true);
        
    }

    protected void setCancelButtonVisible(boolean visible) {
        cancelButton.setVisible(visible);
    }

    /**
     * Navigation always clears the layout before adding, so its single child is the screen on
     * display; the result is null only when the layout is empty.
     */
    public IWizardScreen getCurrentScreen() {
        if (wizardScreenLayout.getComponentCount() > 0) {
            return (IWizardScreen) wizardScreenLayout.getComponentAt(0);
        }
        return null;
    }

    /**
     * Does nothing when only the first screen is in history, or when the current screen's last()
     * returns false.
     */
    protected void lastScreen() {
        if (screenHistory.size() > 1) {
            IWizardScreen screen = screenHistory.getLast();
            if (screen.last()) {
                wizardScreenLayout.removeAll();
                // The earlier screen instance is shown again rather than rebuilt, so whatever it
                // held is still there.
                screenHistory.removeLast();
                wizardScreenLayout.add(screenHistory.getLast());                
                wizardScreenLayout.expand(screenHistory.getLast());

                testButton.setVisible(screenHistory.getLast().isTestVisible());
                testButton.setEnabled(screenHistory.getLast().isTestEnabled());

                lastButton.setVisible(screenHistory.getLast().isLastVisible());
                lastButton.setEnabled(screenHistory.size() > 1 && screenHistory.getLast().isLastEnabled());

                nextButton.setVisible(screenHistory.getLast().isNextVisible());
                nextButton.setEnabled(screenHistory.getLast().isNextEnabled());

                finishButton.setVisible(screenHistory.getLast().isFinishVisible());
                finishButton.setEnabled(screenHistory.getLast().isFinishEnabled());

                upload.setVisible(screenHistory.getLast().isImportVisible());
                // A max file count of 0 blocks uploads while the screen reports import as
                // disabled; otherwise one file is allowed.
                upload.setMaxFiles(screenHistory.getLast().isImportEnabled() ? 1 : 0);
                importButton.setEnabled(screenHistory.getLast().isImportEnabled());
                
                // Enter goes to Finish when Finish is enabled, and its registration is renewed
                // each time. Otherwise, when Next is enabled, the Finish shortcut is dropped only
                // if it is active, and Next is bound again if it is unbound. When neither is
                // enabled, both registrations stay as they were.
                if (screenHistory.getLast().isFinishEnabled()) {
                    if (nextButtonShortcutRegistration != null) {
                        nextButtonShortcutRegistration.remove();
                        nextButtonShortcutRegistration = null;
                    }
                    if (finishButtonShortcutRegistration != null) {
                        finishButtonShortcutRegistration.remove();
                    }
                    finishButtonShortcutRegistration = finishButton.addClickShortcut(Key.ENTER);
                } else if (screenHistory.getLast().isNextEnabled()) {
                    if (finishButtonShortcutRegistration != null  && finishButtonShortcutRegistration.isShortcutActive()) {
                        finishButtonShortcutRegistration.remove();
                        finishButtonShortcutRegistration = null;
                    }
                    if (nextButtonShortcutRegistration == null) {
                        nextButtonShortcutRegistration = nextButton.addClickShortcut(Key.ENTER);
                    }
                }
                
                // Runs after the generic button settings, so any changes the screen makes to these
                // controls take effect over them.
                screenHistory.getLast().show(nextButton, lastButton, finishButton, upload);
            }
            
        }
    }

    /**
     * Any exception from next() is logged and its stack trace is shown. Shortcuts are turned off
     * while the notice is open and turned back on once it closes.
     */
    protected void nextScreen() {
        IWizardScreen screen = getCurrentScreen();
        if (screen != null) {
            try {
                IWizardScreen nextScreen = screen.next();
                nextScreen(nextScreen);
            } catch (Exception e) {
                logger.error(e.getMessage(), e);
                CommonUiUtils.notify("Error", ExceptionUtils.getStackTrace(e), (opened) -> {
                    enableShortcuts(!opened);
                });
            }
        }
    }

    /**
     * Ignored when the target is null or no screen is showing. The target must be an
     * AbstractWizardScreen, because it is cast in order to be added.
     */
    public void nextScreen(IWizardScreen nextScreen) {
        IWizardScreen screen = getCurrentScreen();
        if (screen != null && nextScreen != null) {
            wizardScreenLayout.removeAll();
            wizardScreenLayout.add((AbstractWizardScreen) nextScreen);
            wizardScreenLayout.expand((AbstractWizardScreen) nextScreen);
            screenHistory.add(((AbstractWizardScreen) nextScreen));

            testButton.setVisible(nextScreen.isTestVisible());
            testButton.setEnabled(nextScreen.isTestEnabled());
            
            lastButton.setVisible(nextScreen.isLastVisible());
            // After the append the history holds at least two entries, so only the screen's
            // isLastEnabled decides.
            lastButton.setEnabled(screenHistory.size() > 1 && nextScreen.isLastEnabled());

            nextButton.setVisible(nextScreen.isNextVisible());
            nextButton.setEnabled(nextScreen.isNextEnabled());

            finishButton.setVisible(nextScreen.isFinishVisible());
            finishButton.setEnabled(nextScreen.isFinishEnabled());

            upload.setVisible(nextScreen.isImportVisible());
            upload.setMaxFiles(nextScreen.isImportEnabled() ? 1 : 0);
            importButton.setEnabled(nextScreen.isImportEnabled());

            // Follows the same Enter-shortcut rules as lastScreen.
            if (nextScreen.isFinishEnabled()) {
                if (nextButtonShortcutRegistration != null) {
                    nextButtonShortcutRegistration.remove();
                    nextButtonShortcutRegistration = null;
                }
                if (finishButtonShortcutRegistration != null) {
                    finishButtonShortcutRegistration.remove();
                }
                finishButtonShortcutRegistration = finishButton.addClickShortcut(Key.ENTER);
            } else if (nextScreen.isNextEnabled()) {
                if (finishButtonShortcutRegistration != null  && finishButtonShortcutRegistration.isShortcutActive()) {
                    finishButtonShortcutRegistration.remove();
                    finishButtonShortcutRegistration = null;
                }
                if (nextButtonShortcutRegistration == null) {
                    nextButtonShortcutRegistration = nextButton.addClickShortcut(Key.ENTER);
                }
            }
            
            nextScreen.show(nextButton, lastButton, finishButton, upload);
        }
    }

    /**
     * Appends without changing the displayed screen or the buttons; lastScreen then treats the
     * appended entry as the current one.
     */
    public void addScreenToHistory(AbstractWizardScreen screen) {
        screenHistory.add(screen);
    }

    /**
     * Acts only when the Next and Cancel registrations agree: it enables when both are null and
     * disables when both are set. A mixed state is left alone, and the Finish shortcut is never
     * touched.
     */
    public void enableShortcuts(boolean enable) {
        if (enable && nextButtonShortcutRegistration == null && cancelButtonShortcutRegistration == null) {
            nextButtonShortcutRegistration = nextButton.addClickShortcut(Key.ENTER);
            cancelButtonShortcutRegistration = cancelButton.addClickShortcut(Key.ESCAPE);
        } else if (!enable && nextButtonShortcutRegistration != null && cancelButtonShortcutRegistration != null) {
            nextButtonShortcutRegistration.remove();
            nextButtonShortcutRegistration = null;
            cancelButtonShortcutRegistration.remove();
            cancelButtonShortcutRegistration = null;
        }

    }

    public boolean isImported() {
        return imported;
    }

    public void setImported(boolean imported) {
        this.imported = imported;
    }

    public boolean isMissingSecondNode() {
        return missingSecondNode;
    }

    public void setMissingSecondNode(boolean missingSecondNode) {
        this.missingSecondNode = missingSecondNode;
    }

}
