/*
 * Wizard step that builds a file-sync definition from a form with a trigger id, a source base
 * directory, a recurse flag, include and exclude wildcard lists, and a destination directory.
 * onNext reads the field values at the moment it is called and finds the router whose type is
 * "default". It builds a FileTrigger on channel "filesync" with reload channel "filesync_reload",
 * wraps it in a FileTriggerRouter with a source-wins conflict strategy, and stores both in the
 * shared context for the summary step it returns.
 */
package com.norsator.symmetric.console.impl;

import com.norsator.symmetric.console.ui.common.ConsoleController;
import com.vaadin.flow.component.checkbox.Checkbox;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.textfield.TextField;

import java.util.List;

import org.norsator.symmetric.model.FileConflictStrategy;
import org.norsator.symmetric.model.FileTrigger;
import org.norsator.symmetric.model.FileTriggerRouter;
import org.norsator.symmetric.model.Router;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileSyncStep extends AbstractWizardPanel {

    TextField triggerIdField = new TextField("File Trigger Id");
    TextField baseDirField = new TextField("Base Directory");
    Checkbox recurseCheckbox = new Checkbox("recurse");
    TextField includeFilesField = new TextField("Include Files");
    TextField excludeFilesField = new TextField("Exclude Files");
    /**
     * Carries the same label as the source field; the "Destination" span placed above it in the
     * target column tells the two apart.
     */
    TextField destinationField = new TextField("Base Directory");
    /**
     * Supplied by the caller and searched in onNext for the router of type "default".
     */
    List<Router> routers;
    
    public FileSyncStep(QuickConfigWizard window, ConsoleController controller, WizardContext context, List<Router> routers, String headerKey, String descriptionKey) {
        super(controller, context, headerKey, descriptionKey);
        setWindow(window);
        this.routers = routers;
        
        setSizeFull();

        VerticalLayout sourceLayout = new VerticalLayout();
        triggerIdField.addClassName("input-long");
        
        baseDirField.addClassName("input-long");
        recurseCheckbox.getElement().setAttribute("title", "Whether to synchronize child directories.");
        includeFilesField.addClassName("input-long");
        includeFilesField.getElement().setAttribute("title", "Wildcard-enabled (*), comma-separated list of file to include in synchronization.");
        excludeFilesField.addClassName("input-long");
        excludeFilesField.getElement().setAttribute("title", "Wildcard-enabled (*), comma-separated list of file to exclude from synchronization.");
        sourceLayout.add(new Span("Source"), baseDirField, recurseCheckbox, includeFilesField, excludeFilesField);
        


        VerticalLayout targetLayout = new VerticalLayout();
        destinationField.addClassName("input-long");
        targetLayout.add(new Span("Destination"), destinationField);

        HorizontalLayout fileLayout = new HorizontalLayout();
        fileLayout.setSizeFull();
        fileLayout.add(sourceLayout, targetLayout);
        

        VerticalLayout layout = new VerticalLayout();
        layout.setWidthFull();
        layout.add(triggerIdField, fileLayout);
        // Pins both columns to the top of the row, so the short destination column lines up with
        // the longer source column.
        fileLayout.setVerticalComponentAlignment(Alignment.START, sourceLayout, targetLayout);
        add(layout);

    }

    protected final Logger stepLogger = LoggerFactory.getLogger(getClass());
    private static final long serialVersionUid = 1L;

    @Override
    public WizardStep onNext() {
        // The loop never breaks, so when several routers have type "default" the last one wins. If
        // none matches, null is passed as the router.
        Router defaultRouter = null;
        for (Router router : routers) {
            // The null check skips routers that have no type. The match is case-sensitive, so a
            // type of "Default" is not picked.
            if (router.getRouterType() != null && router.getRouterType().equals("default")) {
                defaultRouter = router;
            }
        }
        // The constructor takes, in order, the base directory, the recurse flag, the include list
        // and the exclude list.
        FileTrigger fileTrigger = new FileTrigger(baseDirField.getValue(), recurseCheckbox.getValue(), includeFilesField.getValue(),
                excludeFilesField.getValue());
        fileTrigger.setTriggerId(triggerIdField.getValue());
        fileTrigger.setChannelId("filesync");
        fileTrigger.setReloadChannelId("filesync_reload");
        FileTriggerRouter fileTriggerRouter = new FileTriggerRouter(fileTrigger, defaultRouter);
        fileTriggerRouter.setConflictStrategy(FileConflictStrategy.SOURCE_WINS);
        fileTriggerRouter.setTargetBaseDir(destinationField.getValue());
        // The summary step receives these objects only through the shared context, so they must be
        // stored before it is built. It is built with null header and description keys.
        context.setFileTrigger(fileTrigger);
        context.setFileTriggerRouter(fileTriggerRouter);
        return new FileSyncSummaryStep(getWindow(), controller, context, null, null);
    }

    @Override
    public boolean isValid() {
        return false;
    }


    
    
}
