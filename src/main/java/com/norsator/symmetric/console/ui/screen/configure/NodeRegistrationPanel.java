/*
 * Shows this node's identity and registration progress while it waits to register with a server,
 * plus buttons to retry, supply credentials, import a certificate and download the log. The
 * constructor reads node group, external ID, registration and sync URLs from the engine's
 * parameter service, builds labelled rows and a button bar, and registers the inner listener as an
 * extension point. The engine calls that listener from its registration thread. Each callback
 * pushes its change into the page through UI.access, so the span fields are shared between the
 * constructor and those callbacks. onExit removes the listener again.
 */
package com.norsator.symmetric.console.ui.screen.configure;

import com.norsator.symmetric.console.ui.common.ITitled;
import com.norsator.symmetric.console.ui.common.IUIController;
import com.norsator.symmetric.console.ui.common.IView;
import com.norsator.symmetric.console.ui.common.UISplitVerticalLayout;
import com.norsator.symmetric.console.ui.screen.NodeRegistrationLoginDialog;
import com.norsator.symmetric.console.ui.wizard.cert.ImportCertWizard;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.html.Anchor;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.icon.Icon;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.server.Command;
import com.vaadin.flow.server.streams.DownloadHandler;

import java.io.File;
import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.norsator.extension.IBuiltInExtensionPoint;
import org.norsator.symmetric.ext.INodeRegistrationListener;
import org.norsator.symmetric.util.LogSummaryAppenderUtils;

public class NodeRegistrationPanel extends UISplitVerticalLayout implements ITitled, IView {

	private static final long serialVersionUID = 1L;

	private Span nodeGroupSpan = new Span();

	private Span externalIdSpan = new Span();

	private Anchor registrationUrlAnchor = new Anchor();

	private Span statusSpan = new Span();

	private Span nextAttemptSpan = new Span();

	private Span numAttemptsSpan = new Span();

	/**
	 * Counts next-attempt callbacks. It is only incremented inside UI.access, so it changes under
	 * the session lock.
	 */
	private int numAttempts = 0;

	/**
	 * Becomes true once a failure message mentions a refused or timed-out connection, and is never
	 * reset. getHelpSectionName reads it.
	 */
	private boolean showPushDocs;


	NodeRegistrationListener listener = new NodeRegistrationListener();

	public NodeRegistrationPanel(IUIController controller) {
		super(controller, null, "This node is currently unregistered with the server.  Please wait while the node is registered.");
		// The listener is registered before the spans get their text. A callback arriving early
		// only touches field-initialised components, and only when an attached UI is found.
		controller.getSymmetricEngine().getExtensionService().addExtensionPoint(listener);

		String externalId = controller.getSymmetricEngine().getParameterService()
				.getExternalId();
		String nodeGroup = controller.getSymmetricEngine().getParameterService()
				.getNodeGroupId();
		String registrationUrl = controller.getSymmetricEngine().getParameterService()
				.getRegistrationUrl();
		String syncUrl = controller.getSymmetricEngine().getParameterService()
				.getSyncUrl();

		nodeGroupSpan.setText(nodeGroup);
		externalIdSpan.setText(externalId);

		Span syncUrlSpan = new Span(syncUrl);
		Icon copyIcon = new Icon(VaadinIcon.COPY);
		copyIcon.getStyle().set("cursor", "pointer");
		// Copies the sync URL to the clipboard through a temporary textarea. The URL is passed as
		// the $0 parameter rather than being concatenated into the script text.
		copyIcon.addClickListener(event -> {
			UI.getCurrent().getPage()
					.executeJs("const textarea = document.createElement(\"textarea\");"
							+ "textarea.value = $0;"
							+ "document.body.appendChild(textarea);"
							+ "textarea.select();"
							+ "document.execCommand(\"copy\");"
							+ "document.body.removeChild(textarea);", syncUrl);
		});

		registrationUrlAnchor.setText(registrationUrl);
		registrationUrlAnchor.setTarget("_blank");
		// Stays disabled until registrationUrlUpdated supplies an href.
		registrationUrlAnchor.setEnabled(false);

		statusSpan.setText(controller.getMessage("Initializing Registration..."));

		VerticalLayout layout = new VerticalLayout();
		layout.setWidthFull();
		layout.getStyle().set("min-width", "max-content");

		layout.add(new HorizontalLayout(newSpan(controller.getMessage("Node Group:")), nodeGroupSpan));
		layout.add(new HorizontalLayout(newSpan(controller.getMessage("External ID:")), externalIdSpan));
		// With a blank sync URL, the row shows only its label and offers no copy icon.
		if (StringUtils.isNotBlank(syncUrl)) {
			layout.add(new HorizontalLayout(newSpan(controller.getMessage("Sync URL:")), syncUrlSpan, copyIcon));
		} else {
			layout.add(new HorizontalLayout(newSpan(controller.getMessage("Sync URL:"))));
		}
		layout.add(new HorizontalLayout(newSpan(controller.getMessage("Registration URL:")), registrationUrlAnchor));
		layout.add(new HorizontalLayout(newSpan(controller.getMessage("Status:")), statusSpan));
		layout.add(new HorizontalLayout(newSpan(controller.getMessage("Next Attempt:")), nextAttemptSpan));
		layout.add(new HorizontalLayout(newSpan(controller.getMessage("Number of Attempts:")), numAttemptsSpan));
		content.add(layout);
		Span spacer1 = new Span();
		spacer1.setHeight("5px");
		content.add(spacer1);

		// This spacer expands to take the free height, which pushes the button bar to the bottom
		// of the content.
		Span spacer = new Span();
		content.add(spacer);
		content.expand(spacer);

		HorizontalLayout horizontalLayout = new HorizontalLayout();
		horizontalLayout.setSpacing(true);
		Button tryNowButton = new Button("Try Now");
		// Only wakes a registration thread that is sleeping between attempts. See tryRegistration.
		tryNowButton.addClickListener(event -> {
			listener.tryRegistration();
		});
		horizontalLayout.add(tryNowButton);

		Button allowButton = new Button("Allow Registration");
		allowButton.addClickListener(event -> {
			NodeRegistrationLoginDialog dialog = new NodeRegistrationLoginDialog(controller) {
				private static final long serialVersionUID = 1L;

				@Override
				public void login(String userId, String password) {
					Map<String, String> prop = new HashMap<>();
					prop.put("regUserId", userId);
					prop.put("regPassword", password);
					listener.setRequestProperties(prop);
					listener.tryRegistration();

					onRefresh();
				}
			};
			dialog.open();
		});
		horizontalLayout.add(allowButton);

		// The certificate import button is offered only for an https registration URL. A URL that
		// cannot be parsed simply leaves the button out.
		try {
			if ("https".equals(new URL(registrationUrl).getProtocol())) {
				Button importCertButton = new Button(controller.getMessage("Import Certificate from Registration URL"), event -> {
					new ImportCertWizard(controller, registrationUrl, null);
				});
				horizontalLayout.add(importCertButton);
			}
		} catch (MalformedURLException e) {
			// no certificate import is offered for an invalid registration URL
		}

		Button downloadLogButton = new Button(controller.getMessage("Download Log"));
		File logFile = LogSummaryAppenderUtils.getLogFile();
		// The button becomes a download link only when the log file exists and is readable.
		// Otherwise it is shown with no action attached.
		if (logFile != null && logFile.canRead()) {
			Anchor fileDownloader = new Anchor(DownloadHandler.forFile(logFile), null);
			fileDownloader.getElement().setAttribute("download", true);
			fileDownloader.add(downloadLogButton);
			horizontalLayout.add(fileDownloader);
		} else {
			horizontalLayout.add(downloadLogButton);
		}

		content.add(horizontalLayout);

		hsplit.setSplitterPosition(40);

		onRefresh();
	}

	@Override
	public void init() {
	}

	protected Span newSpan(String text) {
		Span span = new Span(text);
		span.setClassName("bold");
		span.setWidth("180px");
		return span;
	}

	@Override
	public String getTitleKey() {
		return "Node Registration";
	}

	@Override
	public String getHelpSectionName() {
		return showPushDocs ? "_push_registration" : "_registration";
	}

	@Override
	public boolean onExit(Runnable exitClosure) {
		controller.getSymmetricEngine().getExtensionService().removeExtensionPoint(listener);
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
	 * Receives registration events from the engine and turns them into UI updates. It also holds
	 * the credentials set by the login dialog.
	 */
	public class NodeRegistrationListener implements  IBuiltInExtensionPoint, INodeRegistrationListener {
		/**
		 * Both fields are volatile because the registration thread writes or reads them while UI
		 * event handlers do the same.
		 */
		private volatile Thread registrationThread;

		private volatile Map<String, String> requestProperties;

		@Override
		public void registrationUrlUpdated(String url) {
			// getUI is empty when the panel is detached, and UI.getCurrent is usually null off the
			// request thread. In that case the update is dropped.
			UI ui = getUI().orElse(UI.getCurrent());
			if (ui != null && ui.isAttached()) {
				ui.access((Command & Serializable) () -> registrationUrlAnchor.setHref(url));
				ui.access((Command & Serializable) () -> registrationUrlAnchor.setEnabled(true));
			}
		}

		@Override
		public void registrationNextAttemptUpdated(int seconds) {
			UI ui = getUI().orElse(UI.getCurrent());
			if (ui != null && ui.isAttached()) {
				ui.access((Command & Serializable) () -> nextAttemptSpan.setText(seconds + " seconds"));
				// Each callback adds one to the count. For example, the third call shows "3
				// attempts" alongside the seconds until the next try.
				ui.access((Command & Serializable) () -> numAttemptsSpan.setText(++numAttempts + " attempts"));
			}
		}

		@Override
		public void registrationStarting(Thread thread) {
			this.registrationThread = thread;
			UI ui = getUI().orElse(UI.getCurrent());
			if (ui != null && ui.isAttached()) {
				ui.access((Command & Serializable) () -> statusSpan.setText(controller.getMessage("Attempting to Register with Server...")));
			}
		}

		@Override
		public void tryRegistration() {
			// TIMED_WAITING means the thread is sleeping before its next attempt, and interrupting
			// it cuts the wait short. In any other state, such as during an attempt or before
			// registrationStarting has run, nothing happens.
			if (this.registrationThread != null && this.registrationThread.getState() == Thread.State.TIMED_WAITING) {
				this.registrationThread.interrupt();
			}
		}

		@Override
		public void registrationFailed(String message) {
			UI ui = getUI().orElse(UI.getCurrent());
			if (ui != null && ui.isAttached()) {
				ui.access((Command & Serializable) () -> statusSpan.setText(message));
			}
			// Only these two message fragments switch the help to the push docs. The flag is set
			// even when no attached UI was found.
			if (message.contains("Connection refused") || message.contains("Connection timed out")) {
				showPushDocs = true;
				updateHelpTextLabel();
			}
		}

		@Override
		public void registrationSyncTriggers() {
			UI ui = getUI().orElse(UI.getCurrent());
			if (ui != null && ui.isAttached()) {
				ui.access((Command & Serializable) () -> statusSpan.setText(controller.getMessage("Preparing Replication...")));
			}
		}

		@Override
		public void registrationSuccessful() {
			UI ui = getUI().orElse(UI.getCurrent());
			if (ui != null && ui.isAttached()) {
				// On success, the user is logged out of the console.
				ui.access((Command & Serializable) () -> controller.logout());
			}
		}

		public Map<String, String> getRequestProperties() {
			return requestProperties;
		}

		/**
		 * Replaces the whole map rather than merging into it. The map set last is the one returned
		 * by getRequestProperties.
		 */
		public void setRequestProperties(Map<String, String> credentials) {
			this.requestProperties = credentials;
		}


	}
}
