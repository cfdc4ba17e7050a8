/*
 * Base class for the add-tables wizard screens. Each one is a full-size vertical layout that holds
 * the shared controller and wizard context. Each also tells the wizard which footer buttons to
 * show and enable. The wizard reads these flags after every screen change, so a subclass overrides
 * only what differs from the defaults here. By default Next, Previous and Finish are visible and
 * Finish is disabled. The select, test, import and do-not-show controls start hidden.
 */
package com.norsator.symmetric.console.ui.wizard.table;

import com.norsator.symmetric.console.ui.common.IUIController;
import com.norsator.symmetric.console.ui.common.UiUtils;
import com.norsator.symmetric.console.ui.wizard.IWizardScreen;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.upload.Upload;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

abstract public class AbstractAddTablesWizardScreen extends VerticalLayout implements IWizardScreen{

    private static final long serialVersionUID = 1L;
    
    protected final Logger log = LoggerFactory.getLogger(getClass());
    
    protected IUIController controller;
    
    protected AddTablesWizardContext context;
    
    private AddTablesWizard window;
    
    protected Span header;
    
    /**
     * The header is built here, so anything a subclass adds in its own constructor is placed below
     * the header lines.
     */
    public AbstractAddTablesWizardScreen(
            IUIController controller, AddTablesWizardContext context,
            String headerKey, String descriptionKey){
        super();
        this.controller = controller;
        this.context = context;
        setSpacing(true);
        setSizeFull();
        setupHeader(headerKey, descriptionKey);
    }
    
    /**
     * Each key is turned into text through the controller. A null or empty key adds nothing, and
     * header stays null when no header key is given.
     */
    public void setupHeader(String headerKey, String descriptionKey){
        if (headerKey != null && headerKey.length() > 0) {
            header = UiUtils.createSubHeader(controller, controller.getMessage(headerKey));
            add(header);            
        }
        if (descriptionKey != null && descriptionKey.length() > 0){
            add(UiUtils.createSubHeader(controller, controller.getMessage(descriptionKey)));            
        }
    }

    @Override
    public void show(Button nextButton, Button lastButton, Button finishButton, Upload upload) {    
    }
    
    public boolean isTestVisible(){
        return false;
    }
    
    public boolean isTestEnabled(){
        return false;
    }
    
    public void test(){
    }
    
    public boolean isSelectAllVisible(){
        return false;
    }
    
    public boolean isSelectNoneVisible(){
        return false;
    }
    
    public void selectAll(){
    }
    
    public void selectNone(){
    }
    
    public boolean isNextVisible(){
        return true;
    }
    
    @Override
    public boolean isNextEnabled() {
        return true;
    }

    @Override
    public boolean isLastEnabled() {
        return true;
    }
    
    public boolean isLastVisible(){
        return true;
    }
    
    public boolean isFinishVisible(){
        return true;
    }
    
    public boolean isFinishEnabled(){
        return false;
    }
    
    /**
     * Returning true lets the wizard drop this screen and go back. A subclass can return false to
     * keep Previous from leaving.
     */
    public boolean last() {
        return true;
    }
    
    public boolean isImportEnabled() {
        return false;
    }

    public boolean isImportVisible() {
        return false;
    }
    
    /**
     * A null result makes the wizard stay on this screen and re-enable Finish. A non-null screen
     * is shown as the next page.
     */
    public IWizardScreen finish() {
        return null;
    }
    
    public boolean isDoNotShowVisible() {
        return false;
    }
    
    protected String message(String messageKey, Object... args) {
        return controller.getMessage(messageKey, args);
    }

    public AddTablesWizard getWindow() {
        return window;
    }

    /**
     * Set after construction by screens that need the dialog. getWindow returns null until then.
     */
    public void setWindow(AddTablesWizard window) {
        this.window = window;
    }
    
}
