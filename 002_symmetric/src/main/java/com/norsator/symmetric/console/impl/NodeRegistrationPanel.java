/*
 * Shows an unregistered node's group, external ID, registration URL, status, next-attempt delay
 * and attempt count, and lets the user wake the registration wait, supply credentials or download
 * the log. The constructor adds an inner listener to the engine's extension service, and onExit
 * removes it again. The listener keeps the registration thread and any request properties, which
 * the buttons interrupt or set. Each of its callbacks changes the spans inside UI.access, so
 * updates sent from another thread run under the session lock. When registration succeeds, the
 * listener logs out through the controller.
 */
package com.norsator.symmetric.console.impl;

import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.server.Command;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.html.Anchor;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.norsator.extension.IBuiltInExtensionPoint;
import org.norsator.symmetric.ext.INodeRegistrationListener;
import org.norsator.symmetric.util.LogSummaryAppenderUtils;
import org.norsator.vaadin.ui.common.Label;
import com.norsator.symmetric.console.ui.common.ConsoleController;
import com.norsator.symmetric.console.ui.common.LoginListener;
import com.norsator.symmetric.console.ui.common.Refreshable2;
import com.norsator.symmetric.console.ui.common.ScreenPanel;
import com.norsator.symmetric.console.ui.common.UiUtils;

public class NodeRegistrationPanel extends LoginListener implements ScreenPanel, Refreshable2 {

    private static final long serialVersionUID = 1L;

    private Span nodeGroupSpan = new Span();

    private Span externalIdSpan = new Span();

    private Anchor registrationUrlAnchor = new Anchor();

    private Span statusSpan = new Span();

    private Span nextAttemptSpan = new Span();

    private Span numAttemptsSpan = new Span();

    /**
     * Changed only inside UI.access in registrationNextAttemptUpdated and never reset here, so it
     * counts every next-attempt report this panel has received.
     */
    private int attemptCount = 0;

    /**
     * This is an inner class so its callbacks can update this panel's spans and attempt counter
     * through its UI.
     */
    private NodeRegistrationListener registrationListener = new NodeRegistrationListener();

    /**
     * The listener is added before the panel is attached. Callbacks that arrive until then find
     * getUI() empty, so accessUi drops them and the spans keep their initial text.
     */
    public NodeRegistrationPanel(ConsoleController controller) {
        super(controller, null,
                "This node is currently unregistered with the server."
                        + "  Please wait while the node is registered.");

        // This registration must be matched by the removal in onExit, or the engine keeps calling
        // into a panel that is no longer shown.
        controller.getSymmetricEngine().getExtensionService()
                .addExtensionPoint(registrationListener);

        String externalId = controller.getSymmetricEngine().getParameterService().getExternalId();
        String nodeGroup = controller.getSymmetricEngine().getParameterService().getNodeGroupId();
        String registrationUrl = controller.getSymmetricEngine().getParameterService()
                .getRegistrationUrl();
        nodeGroupSpan.setText(nodeGroup);
        nodeGroupSpan.setWidthFull();
        externalIdSpan.setText(externalId);
        externalIdSpan.setWidthFull();
        registrationUrlAnchor.setText(registrationUrl);
        registrationUrlAnchor.setTarget("_blank");
        // The anchor stays disabled with no href until registrationUrlUpdated sets both.
        registrationUrlAnchor.setEnabled(false);
        registrationUrlAnchor.setWidthFull();
        statusSpan.setText(controller.getMessage("Initializing Registration..."));
        statusSpan.setWidthFull();

        VerticalLayout layout = new VerticalLayout();
        layout.setWidthFull();

        Label nodeGroupLabel = new Label();
        nodeGroupLabel.setText("<b>" + controller.getMessage("Node Group:") + "</b>");
        nodeGroupLabel.setWidth("180px");
        layout.add(new HorizontalLayout(nodeGroupLabel, nodeGroupSpan));

        Label externalIdLabel = new Label();
        externalIdLabel.setText("<b>" + controller.getMessage("External ID:") + "</b>");
        externalIdLabel.setWidth("180px");
        layout.add(new HorizontalLayout(externalIdLabel, externalIdSpan));

        Label registrationUrlLabel = new Label();
        registrationUrlLabel.setText("<b>" + controller.getMessage("Registration URL:") + "</b>");
        registrationUrlLabel.setWidth("180px");
        layout.add(new HorizontalLayout(registrationUrlLabel, registrationUrlAnchor));

        Label statusLabel = new Label();
        statusLabel.setText("<b>" + controller.getMessage("Status:") + "</b>");
        statusLabel.setWidth("180px");
        layout.add(new HorizontalLayout(statusLabel, statusSpan));

        Label nextAttemptLabel = new Label();
        nextAttemptLabel.setText("<b>" + controller.getMessage("Next Attempt:") + "</b>");
        nextAttemptLabel.setWidth("180px");
        layout.add(new HorizontalLayout(nextAttemptLabel, nextAttemptSpan));

        Label numAttemptsLabel = new Label();
        numAttemptsLabel.setText("<b>" + controller.getMessage("Number of Attempts:") + "</b>");
        numAttemptsLabel.setWidth("180px");
        layout.add(new HorizontalLayout(numAttemptsLabel, numAttemptsSpan));

        content.add(layout);
        Span spacer1 = new Span();
        spacer1.setHeight("5px");
        content.add(spacer1);
        content.setMargin(true);
        Span spacer = new Span();
        content.add(spacer);
        // The expanding empty span takes the free height, which pushes the button row to the
        // bottom of the content.
        content.expand(spacer);

        HorizontalLayout horizontalLayout = new HorizontalLayout();
        horizontalLayout.setSpacing(true);

        Button tryNowButton = new Button("Try Now");
        // The click has an effect only while the registration thread sleeps in TIMED_WAITING; at
        // any other time it does nothing.
        tryNowButton.addClickListener(e -> registrationListener.interruptRegistrationWait());
        horizontalLayout.add(tryNowButton);

        Button allowButton = new Button("Allow Registration");
        allowButton.addClickListener(e -> openRegistrationDialog(controller, e));
        horizontalLayout.add(allowButton);

        Button downloadLogButton = new Button(controller.getMessage("Download Log"));

        File logFile = LogSummaryAppenderUtils.getLogFile();
        // The log is offered for download only when a log file exists and can be read. Otherwise
        // the same button is added bare and has no action.
        if (logFile != null && logFile.canRead()) {
            Anchor fileDownloader = new Anchor(UiUtils.createResource(logFile), null);
            fileDownloader.getElement().setAttribute("download", true);
            fileDownloader.add(downloadLogButton);

            horizontalLayout.add(fileDownloader);
        } else {
            horizontalLayout.add(downloadLogButton);
        }

        content.add(horizontalLayout);

        onRefresh();
    }

    @Override
    public String getTitleKey() {
        return "Node Registration";
    }

    @Override
    public String getHelpSectionName() {
        return "_registration";
    }

    /**
     * Unregisters the listener so later engine callbacks no longer reach this panel; it always
     * returns true.
     */
    @Override
    public boolean onExit(Runnable exitClosure) {
        controller.getSymmetricEngine().getExtensionService()
                .removeExtensionPoint(registrationListener);
        return true;
    }

    @Override
    public String getDocAnchor() {
        return "/doc/html/user-guide.html#_registration";
    }

    @Override
    public void onRefresh(Object... params) {
    }

    /**
     * Opens a credentials dialog whose authorize override stores the entered user ID and password
     * as request properties, wakes a waiting registration thread, and then refreshes the panel.
     */
    private void openRegistrationDialog(final ConsoleController controller, ClickEvent e) {

        final NodeRegistrationDialog dialog = new NodeRegistrationDialog(controller) {
            private static final long serialVersionUID = 1L;

            @Override
            public void authorize(String userId, String password) {
                // A new map is built on each authorize, so it replaces any earlier credentials
                // rather than merging with them.
                Map prop = new HashMap<>();
                prop.put("regUserId", userId);
                prop.put("regPassword", password);
                registrationListener.setRequestProperties(prop);
                registrationListener.interruptRegistrationWait();
                NodeRegistrationPanel.this.onRefresh();
            }
        };
        dialog.open();

    }

    /**
     * Shares the outer panel's spans, attemptCount and controller. Its callbacks may run on a
     * thread other than the UI thread.
     */
    public class NodeRegistrationListener implements IBuiltInExtensionPoint, INodeRegistrationListener {
        /**
         * Volatile because registrationStarting writes it while a button click on the UI thread
         * reads it in interruptRegistrationWait.
         */
        private volatile Thread registrationThread;

        private volatile Map<String, String> requestProperties;

        /**
         * Runs the command under the UI's session lock. When the panel is not attached, getUI() is
         * empty and the command is dropped rather than queued.
         */
        private void accessUi(Command command) {
            getUI().ifPresent(ui -> ui.access(command));
        }

        public void registrationUrlUpdated(String url) {
            accessUi(() -> {
                registrationUrlAnchor.setHref(url);
                registrationUrlAnchor.setEnabled(true);
            });
        }

        public void registrationNextAttemptUpdated(int seconds) {
            accessUi(() -> {
                nextAttemptSpan.setText(seconds + " seconds");
                // The pre-increment means the first report shows "1 attempts", the second "2
                // attempts", and so on.
                numAttemptsSpan.setText(++attemptCount + " attempts");
            });
        }

        public void registrationStarting(Thread thread) {
            // The thread is stored before the status update is queued, so Try Now can interrupt it
            // even if the UI update has not run yet.
            this.registrationThread = thread;
            accessUi(() -> statusSpan.setText(controller.getMessage("Attempting to Register with Server...")));
        }

        public void interruptRegistrationWait() {
            // wake the registration thread only while it waits for the next attempt
            if (registrationThread != null && registrationThread.getState() == Thread.State.TIMED_WAITING) {
                registrationThread.interrupt();
            }
        }

        public void registrationFailed(String message) {
            accessUi(() -> statusSpan.setText(message));
        }

        public void registrationSyncTriggers() {
            accessUi(() -> statusSpan.setText(controller.getMessage("Syncing Triggers...")));
        }

        public void registrationSuccessful() {
            // Logout runs through UI.access so it happens under the session lock. If the panel is
            // detached, getUI() is empty and the current UI is used instead; without any UI the
            // logout, which needs one, is skipped.
            UI ui = getUI().orElse(UI.getCurrent());
            if (ui != null) {
                ui.access(this::logout);
            }
        }

        /**
         * Returns whatever authorize last set, or null if no credentials were entered.
         */
        public Map<String, String> getRequestProperties() {
            return requestProperties;
        }

        public void setRequestProperties(Map<String, String> requestProperties) {
            this.requestProperties = requestProperties;
        }

        private void logout() {
            controller.logout();
        }

    }

}
