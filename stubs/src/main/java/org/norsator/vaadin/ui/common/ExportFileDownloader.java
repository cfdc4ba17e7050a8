// Stand-in for the host engine's download link for an exported file.
package org.norsator.vaadin.ui.common;

import java.io.File;

import com.vaadin.flow.component.html.Anchor;
import com.vaadin.flow.server.streams.DownloadHandler;

public class ExportFileDownloader extends Anchor {

    private static final long serialVersionUID = 1L;

    public ExportFileDownloader(String fileName, String mimeType, File file) {
        setHref(DownloadHandler.forFile(file, fileName));
        getElement().setAttribute("download", fileName);
        setTarget("_blank");
        getElement().setAttribute("type", mimeType);
    }
}
