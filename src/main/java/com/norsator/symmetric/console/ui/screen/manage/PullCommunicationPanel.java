/*
 * Configures the shared communication panel to list this node's pull activity. The only behavior
 * it adds is choosing which communication types the parent panel shows. File pull is added to pull
 * when the engine's `file.sync.enable` parameter is on.
 */
package com.norsator.symmetric.console.ui.screen.manage;

import com.norsator.symmetric.console.ui.common.IUIController;

import org.norsator.symmetric.model.NodeCommunication.CommunicationType;

public class PullCommunicationPanel extends AbstractCommunicationPanel {

    private static final long serialVersionUID = 1L;

    /**
     * Static arrays are returned directly by `getCommunicationTypes`, so a caller that changed one
     * would affect every later call.
     */
    private static final CommunicationType[] TYPES = { CommunicationType.PULL };

    private static final CommunicationType[] TYPES_FS = { CommunicationType.PULL,
            CommunicationType.FILE_PULL };

    public PullCommunicationPanel(IUIController controller) {
        super(controller, "Lists information about nodes that are to be pulled by this node.");
    }

    public String getTitleKey() {
        return "Pull Activity";
    }

    @Override
    protected CommunicationType[] getCommunicationTypes() {
        // Read on each call, so a change to the parameter takes effect on the next query.
        if (controller.getSymmetricEngine().getParameterService().is("file.sync.enable")) {
            return TYPES_FS;
        } else {
            return TYPES;
        }
    }

    public String getDocAnchor() {
        return "/doc/html/user-guide.html#_pull_threads";
    }
}
