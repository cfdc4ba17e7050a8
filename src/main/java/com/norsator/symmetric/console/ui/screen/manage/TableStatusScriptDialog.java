/*
 * Dialog reporting how a table compare repair went and, when a repair script exists, previewing it
 * and offering a download. All work happens in the constructor. It first picks an outcome message
 * from the request and the status's reject count. It then looks up the staged resource named
 * "repair", or "repair-remote" when this node is not the status's source node. The preview is
 * filled by `getPreviewText`, which also sets `isTooLarge` before the constructor checks it.
 */
package com.norsator.symmetric.console.ui.screen.manage;

import com.norsator.symmetric.console.model.CompareRequest;
import com.norsator.symmetric.console.model.CompareTableStatus;
import com.norsator.symmetric.console.service.ICompareService;
import com.norsator.symmetric.console.ui.common.IUIController;
import com.norsator.symmetric.console.ui.common.UIWindow;
import com.norsator.symmetric.console.ui.common.UiUtils;
import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.html.Anchor;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.textfield.TextArea;
import com.vaadin.flow.server.streams.DownloadHandler;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Serializable;

import org.norsator.symmetric.io.stage.IStagedResource;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TableStatusScriptDialog extends UIWindow {

    private static final long serialVersionUID = 1L;

    private final Logger log = LoggerFactory.getLogger(getClass());
    
    protected CompareTableStatus status;
   
    protected ICompareService compareService;
    protected IStagedResource resource;
    
    protected VerticalLayout fieldLayout;
    protected TextArea textArea;
    
    protected boolean isTooLarge;

    public TableStatusScriptDialog(IUIController controller,
            CompareTableStatus status, CompareRequest request, String titleKey, Object... values) {
        super(controller, titleKey, values);

        this.status = status;
        compareService = controller.getSymmetricEngine().getExtensionService().getExtensionPoint(ICompareService.class);
        fieldLayout = new VerticalLayout();
        fieldLayout.setSpacing(true);
        fieldLayout.setClassName("dialog-content");
        // A null request falls through to the reject-count messages, the same as a request that
        // used repair.
        if (request != null && !request.isUseRepair()) {
            Span label = new Span("Repair was not attempted.");
            label.setClassName("unhealthy");
            fieldLayout.add(label);
        } else {
            // A reject count of zero is reported as success; any other count is shown in the
            // message, e.g. "3 rows were rejected".
            if (status.getRepairRejectCount() == 0) {
                Span label = new Span("This table was repaired successfully.");
                fieldLayout.add(label);
            } else {
                Span label = new Span("Repair was attempted, but " + status.getRepairRejectCount() + " rows were rejected.");
                label.setClassName("unhealthy");
                fieldLayout.add(label);                
            }
        }
        
        boolean isSource = status.getSourceNodeId().equals(controller.getSymmetricEngine().getNodeId());
        // For example, on the source node the resource name is "repair"; on any other node it is
        // "repair-remote".
        resource = compareService.findResource(status, "repair" + (isSource ? "" : "-remote"));        
        if (resource != null && resource.exists()) {
            String previewText = getPreviewText();
            // Valid only because `getPreviewText` has just run and set the flag.
            if(isTooLarge) {
                Span label = new Span("Script is larger than can be displayed.  Click download button for full script.");
                label.setClassName("unhealthy");
                fieldLayout.add(label);
            }    
            textArea = new TextArea();
            textArea.setWidthFull();
            textArea.setHeight("66px");
            textArea.setValue(previewText);
            fieldLayout.add(textArea);
            fieldLayout.expand(textArea);            

            // The button sits inside the download anchor, so a click starts the download and also
            // closes the dialog.
            Button downloadButton = new Button(controller.getMessage("Download"), (ComponentEventListener<ClickEvent<Button>> & Serializable) e -> close());

            getFooter().add(downloadButton);

            File file = resource.getFile();
            // The download name is the file name up to its first dot plus ".sql", e.g.
            // "orders.csv" becomes "orders.sql".
            Anchor downloader = new Anchor(DownloadHandler.forFile(file, file.getName().split("\\.")[0] + ".sql"), null);
            downloader.getElement().setAttribute("download", true);
            getFooter().add(downloader);
            downloader.add(downloadButton);
            
            setHeight("630px");
            setWidth("800px");
        } else {
            Span label = new Span("No repair script was generated.");
            fieldLayout.add(label);
        }
        
        Button okButton = UiUtils.createPrimaryButton(controller.getMessage("OK"), (ComponentEventListener<ClickEvent<Button>> & Serializable) e -> close(), true);
        getFooter().add(okButton);
        
        addAndExpand(fieldLayout);
        
        setCloseOnEsc(true);
        setCloseOnOutsideClick(true);
        setResizable(true);

    }

    /**
     * Reads the script line by line, ending each line with "\n", and stops once the text exceeds
     * 100*1024 = 102400 characters, keeping the line that crossed the limit. A read error is
     * logged and the text read so far is returned. The resource is closed in every case.
     */
    private String getPreviewText() {
        StringBuilder sb = new StringBuilder();
        // `InputStreamReader` without a charset decodes with the platform default charset.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(resource.getInputStream()))) {
            String line = null;
            while ((line = reader.readLine()) != null) {
                sb.append(line).append("\n");
                
                if (sb.length() > 100*1024) {
                    isTooLarge = true;
                    break;
                }
            }
        } catch (IOException e) {
            log.error("An error was encountered while reading repair script", e);            
        } finally {
            resource.close();
        }
        return sb.toString();
    }
}
