/*
 * Runs a setup wizard in a dialog that shows one step at a time in screenLayout and keeps the
 * steps already visited in the screens list, used as a stack. The constructor prepares the shared
 * SetupState, picks the first step and builds the Cancel, Test, Previous, Next and Finish buttons.
 * Next asks the current step for getNextStep and hands it to showScreen, which pushes it. Previous
 * pops the top step once its onPrevious agrees. After each change, the step's own flags set which
 * buttons show, which are enabled and whether Enter clicks Next or Finish, and then the step's
 * configureButtons has the last word.
 */
package com.norsator.symmetric.console.impl;

import com.vaadin.flow.component.Key;
import com.vaadin.flow.component.ShortcutRegistration;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;

import java.net.MalformedURLException;
import java.util.LinkedList;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.norsator.util.AppUtils;
import org.norsator.vaadin.ui.common.CommonUiUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.norsator.symmetric.console.ui.common.BaseDialog;
import com.norsator.symmetric.console.ui.common.ConsoleController;
import com.norsator.symmetric.console.ui.common.UiUtils;

@SuppressWarnings("serial")
public class NodeSetupDialog extends BaseDialog {
    private static final long serialVersionUID = 1L;

    final Logger log = LoggerFactory.getLogger(getClass());

    protected Button nextButton;

    protected ShortcutRegistration enterShortcut;

    protected Button previousButton;

    protected Button finishButton;

    protected ShortcutRegistration finishShortcut;
    
    protected Button cancelButton;

    protected ShortcutRegistration escapeShortcut;
    
    protected Button testButton;
    
    protected boolean imported;
    
    /**
     * History of shown steps, oldest first; the last entry is the one on screen, and the first is
     * never popped.
     */
    protected LinkedList<AbstractNodeWizardStep> screens = new LinkedList<>(); 
    
    /**
     * Holds only the current step, at index 0, which is what getCurrentScreen reads.
     */
    VerticalLayout screenLayout;

    SetupState context;

    boolean missingSecondNode;
    
    public NodeSetupDialog(ConsoleController controller, SetupState context, boolean atStartup, boolean missingSecondNode) {
        super(controller, "Node Setup Wizard");
        
        setWidth("720px");
        setResizable(false);
        this.missingSecondNode = missingSecondNode;

        // A null context gets a fresh SetupState, and the dialog registers itself on it so code
        // holding the context can reach the wizard.
        this.context = context == null ? new SetupState() : context;
        this.context.setWizard(this);
        this.context.setAtStartup(atStartup);
        
        // Default sync URL follows the browser's URL, with a loopback host replaced by this machine's host name
        UI.getCurrent().getPage().fetchCurrentURL(((url) -> {
            try {
                int port = url.getPort();
                String hostName = url.getHost() == null ? "localhost" : url.getHost();
                if (hostName.equalsIgnoreCase("localhost") || hostName.equals("127.0.0.1")) {
                    hostName = AppUtils.getHostName();
                }
                this.context.setDefaultSyncUrl(new java.net.URL(url.getProtocol(),hostName,port,"/sync/"));
            } catch (MalformedURLException ex) {
                throw new RuntimeException(ex);
            }
        }));        
       
        VerticalLayout content = new VerticalLayout();
        content.setMargin(false);
        content.getThemeList().remove("padding");
        addAndExpand(content);

        screenLayout = new VerticalLayout();
        screenLayout.setClassName("wizard-layout");
        content.add(screenLayout);
        
        HorizontalLayout buttonLayout = new HorizontalLayout();
        buttonLayout.setSpacing(true);
        buttonLayout.setWidthFull();
        
        cancelButton = new Button(message("Cancel"), (event) -> {
            // When the context says a logout is needed, Cancel logs out instead of just closing
            // the dialog.
            if (this.context.needsLogout()) {
            	controller.logout();            	
            } else {
                close();
            }
        });
        // At startup the wizard can't be dismissed with this button.
        cancelButton.setVisible(!atStartup);
        cancelButton.setWidth("95px");
        escapeShortcut = cancelButton.addClickShortcut(Key.ESCAPE);

        // Visible when the current step's isNextEnabled is true and enabled by its
        // isPreviousEnabled; clicking it runs the step's onShow again.
        testButton = new Button(message("Test"),(click)->{
        	getCurrentScreen().onShow();
        });
        testButton.setVisible(false);

        Span spacer = new Span();
        
        previousButton = new Button(message("Previous"), (event) -> {
            showPreviousScreen();       	            
        });
        
        nextButton = UiUtils.createPrimaryButton(message("Next"), (event) -> {
            showNextScreen();                               
        }, false);
        enterShortcut = nextButton.addClickShortcut(Key.ENTER);

        // A step that returns null from getFinishStep leaves the wizard where it is, so the button
        // is re-enabled after setDisableOnClick turned it off.
        finishButton = UiUtils.createPrimaryButton(message("Finish"), (event) -> {
            WizardScreen screen = getCurrentScreen().getFinishStep();
            if (screen != null) {
                showScreen(screen);
            } else {
            	finishButton.setEnabled(true);
            }
        }, false);
                
        previousButton.setWidth("95px");
        nextButton.setWidth("95px");
        finishButton.setWidth("95px");

        buttonLayout.add(testButton, spacer, cancelButton, previousButton, nextButton, finishButton);
        buttonLayout.expand(spacer);
        content.add(buttonLayout);

        AbstractNodeWizardStep firstScreen = null;

        if (atStartup) {
            firstScreen = new WelcomeScreen(this, controller, this.context);
            previousButton.setVisible(firstScreen.isBackEnabled());
            nextButton.setVisible(firstScreen.isSkippable());
            finishButton.setVisible(firstScreen.isEnabled());
        } else {
        	// With a design screen in the context, the wizard opens on the database step with
        	// Previous hidden, whatever that step's back flag says.
        	if (this.context.getDesignScreen() != null) {
                firstScreen = new SetupDatabaseScreen(this, controller, this.context);
            	previousButton.setVisible(false);
                nextButton.setVisible(firstScreen.isSkippable());
                finishButton.setVisible(firstScreen.isEnabled());
        	} else {
                firstScreen = new NodeLocationScreen(this, controller, this.context);
                previousButton.setVisible(firstScreen.isBackEnabled());
                nextButton.setVisible(firstScreen.isSkippable());
                finishButton.setVisible(firstScreen.isEnabled());        		
        	}
        }
        screenLayout.add(firstScreen);
        screenLayout.expand(firstScreen);
        screens.add(firstScreen);
        
        // With one step on the stack there is nothing to go back to; Finish starts disabled and
        // disables itself on each click, so a second click can't start it again until it is
        // re-enabled.
        previousButton.setEnabled(false);
        nextButton.setEnabled(true);
        finishButton.setEnabled(false);
	    finishButton.setDisableOnClick(true);
    }
    
    protected void setCancelVisible(boolean visible) {
        cancelButton.setVisible(visible);
    }
    
    public WizardScreen getCurrentScreen() {
        // Returns null while the layout is empty; any child found must be a WizardScreen, since it
        // is cast.
        if (screenLayout.getComponentCount() > 0) {
            return (WizardScreen) screenLayout.getComponentAt(0);
        } else {
            return null;
        }
    }
    
    protected void showPreviousScreen() {
        // The first step is never popped: for example, with [Welcome, Location, Database], going
        // back removes Database and shows Location, and a later call at [Welcome] does nothing.
        if (screens.size() > 1) {
            WizardScreen screen = screens.getLast();
            // A step can refuse to go back by returning false, and then nothing changes.
            if (screen.onPrevious()) {
            	screenLayout.removeAll();
                screens.removeLast();
                screenLayout.add(screens.getLast());
                screenLayout.expand(screens.getLast());
                testButton.setVisible(screens.getLast().isNextEnabled());
                testButton.setEnabled(screens.getLast().isPreviousEnabled());
                previousButton.setVisible(screens.getLast().isBackEnabled());
                // Enabled only if another step is still below this one and this step's
                // isCompleteable is true.
                previousButton.setEnabled(screens.size() > 1 && screens.getLast().isCompleteable());
                nextButton.setVisible(screens.getLast().isSkippable());
                nextButton.setEnabled(screens.getLast().isValid());
                finishButton.setVisible(screens.getLast().isEnabled());
                finishButton.setEnabled(screens.getLast().isReadOnly());
                // A read-only step moves Enter from Next to Finish; a valid step moves it back to
                // Next; otherwise the shortcuts stay as they were.
                if (screens.getLast().isReadOnly()) {
                    enterShortcut.remove();
                    enterShortcut = null;
                    finishShortcut = finishButton.addClickShortcut(Key.ENTER);
                } else if (screens.getLast().isValid()) {
                	if (finishShortcut != null && finishShortcut.isShortcutActive()) {
                		finishShortcut.remove();
                		finishShortcut = null;                		
                	}
                	if (enterShortcut == null) {
                		enterShortcut = nextButton.addClickShortcut(Key.ENTER);                		
                	}
                }
                // Runs after the flag-driven setup, so the step can override any of it.
                screens.getLast().configureButtons(nextButton, previousButton, finishButton);                
            }
        }
    }

    protected void showNextScreen() {
        WizardScreen screen = getCurrentScreen();
        if (screen != null) {
            try {
                // Errors from choosing or showing the next step are logged and shown with their
                // stack trace, and the dialog's shortcuts stay off while that notification is
                // open.
                WizardScreen nextScreen = screen.getNextStep();
                showScreen(nextScreen);
            } catch (Exception e) {
                log.error(e.getMessage(), e);
                CommonUiUtils.notify("Error", ExceptionUtils.getStackTrace(e), (opened) -> {
                	setShortcutsEnabled(!opened);
                });
            }
        }
    }
    
    public void showScreen(WizardScreen nextScreen) {
    
        WizardScreen screen = getCurrentScreen();
        // A null next step, or an empty layout, leaves the current step in place and the stack
        // unchanged.
        if (screen != null && nextScreen != null) {
            screenLayout.removeAll();
            // The step must be an AbstractNodeWizardStep, because it is cast before being added
            // and pushed.
            screenLayout.add((AbstractNodeWizardStep)nextScreen);
            screenLayout.expand((AbstractNodeWizardStep)nextScreen);
        	screens.add((AbstractNodeWizardStep)nextScreen);
        	// Button state mirrors showPreviousScreen: Finish is shown by isEnabled and enabled by
        	// isReadOnly, and Next is shown by isSkippable and enabled by isValid.
        	testButton.setVisible(nextScreen.isNextEnabled());
        	testButton.setEnabled(nextScreen.isPreviousEnabled());
        	previousButton.setVisible(nextScreen.isBackEnabled());
            previousButton.setEnabled(screens.size() > 1 && nextScreen.isCompleteable());
            nextButton.setVisible(nextScreen.isSkippable());
            nextButton.setEnabled(nextScreen.isValid());
            finishButton.setVisible(nextScreen.isEnabled());
            finishButton.setEnabled(nextScreen.isReadOnly());
            if (nextScreen.isReadOnly()) {
                enterShortcut.remove();
                enterShortcut = null;
                finishShortcut = finishButton.addClickShortcut(Key.ENTER);
            } else if (nextScreen.isValid()) {
            	if (finishShortcut != null && finishShortcut.isShortcutActive()) {
            		finishShortcut.remove();
            		finishShortcut = null;                		
            	}
            	if (enterShortcut == null) {
            		enterShortcut = nextButton.addClickShortcut(Key.ENTER);                		
            	}

            }
        	nextScreen.configureButtons(nextButton, previousButton, finishButton);
        }
    }
    
    public void setShortcutsEnabled(boolean enable) {
    	// Acts only when Enter and Escape are in the same state, both registered or both removed;
    	// the Finish shortcut is never touched here.
    	if (enable && enterShortcut == null && escapeShortcut == null) {
            enterShortcut = nextButton.addClickShortcut(Key.ENTER);
            escapeShortcut = cancelButton.addClickShortcut(Key.ESCAPE);            		
    	} else if (!enable && enterShortcut != null && escapeShortcut != null) {
    		enterShortcut.remove();
    		enterShortcut = null;
    		escapeShortcut.remove();
    		escapeShortcut = null;
    	}
    }

	public boolean isImported() {
		return imported;
	}

	public void setImported(boolean imported) {
		this.imported = imported;
	}

}
