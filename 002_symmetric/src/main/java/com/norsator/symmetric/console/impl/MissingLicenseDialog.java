/*
 * Fixed-size, non-resizable dialog at 80% width and height, titled for a missing or invalid
 * license, whose body is a generic screen with help hidden, expanded to fill it.
 */
package com.norsator.symmetric.console.impl;

import com.norsator.symmetric.console.ui.common.ConsoleController;

public class MissingLicenseDialog extends BaseDialog {
    private static final long serialVersionUID = 1L;

    AbstractScreen helpPanel;

    public MissingLicenseDialog(ConsoleController controller) {

        super(controller, "Missing or Invalid License Key");
        setWidth("80%");
        setHeight("80%");
        setResizable(false);
        helpPanel = new AbstractScreen(controller);
        helpPanel.hideHelp();
        addAndExpand(helpPanel);
    }
}
