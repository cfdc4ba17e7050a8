/*
 * Dialog that acts as a line-based terminal to one remote node. The user types a command, it is
 * echoed into a read-only transcript and sent through the remote status service, and every reply
 * or error is appended to the same transcript. The transcript starts from the history passed in,
 * or a hint line when that is empty, and after every change a client-side script scrolls it to the
 * bottom. Enter in the prompt runs the command and "exit" closes the dialog, and Escape, the Close
 * button or a click outside also close it.
 */
package com.norsator.symmetric.console.ui.screen.manage;

import com.norsator.symmetric.console.remote.IMessageHandler;
import com.norsator.symmetric.console.remote.IRemoteStatusService;
import com.norsator.symmetric.console.ui.common.IUIController;
import com.norsator.symmetric.console.ui.common.UIWindow;
import com.norsator.symmetric.console.ui.common.UiUtils;
import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.HasValue;
import com.vaadin.flow.component.Key;
import com.vaadin.flow.component.Shortcuts;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.dialog.Dialog;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.orderedlayout.FlexComponent;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.textfield.TextArea;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.data.value.ValueChangeMode;
import com.vaadin.flow.server.Command;

import java.io.Serializable;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RemoteNodeTerminalScreen extends UIWindow {

	private static final long serialVersionUID = 1L;

	/**
	 * Holds the whole session as one growing string, and every update replaces its value with the
	 * old text plus a new line.
	 */
	TextArea terminalTextArea;

	private TextField promptTextField;

	private IRemoteStatusService remoteStatusService;

	protected final Logger log = LoggerFactory.getLogger(getClass());

	public RemoteNodeTerminalScreen(final IUIController controller, String history, final String remoteNodeId) {
		super(controller, "Node %s Terminal", remoteNodeId);

		this.remoteStatusService = controller.getRemoteStatusService();

		setWidth("900px");
		setHeight("500px");

		setResizable(true);
		setCloseOnEsc(true);
		setCloseOnOutsideClick(true);

		VerticalLayout content = new VerticalLayout();
		content.setWidthFull();
		content.setSpacing(true);
		content.setClassName("dialog-content remote-terminal-content");
		addAndExpand(content);

		terminalTextArea = new TextArea("Terminal");
		terminalTextArea.setReadOnly(true);

		// Registered before the first setValue below, so it also runs for the initial text. It
		// reaches into the text area's shadow DOM input-field part and sets scrollTop to the
		// largest safe integer, which the browser clamps to the bottom.
		terminalTextArea.addValueChangeListener((HasValue.ValueChangeListener<HasValue.ValueChangeEvent<String>> & Serializable) event -> {
			// Scroll to bottom
			UI.getCurrent().getPage().executeJs(
					"let textArea = $0.shadowRoot.querySelector(\"div[part='input-field']\");"
							+ "textArea.scrollTop = Number.MAX_SAFE_INTEGER;",
					terminalTextArea.getElement());
		});

		if (StringUtils.isEmpty(history)) {
			terminalTextArea.setValue("Enter node command or 'help' for help.");
		} else {
			terminalTextArea.setValue(history);
		}

		// Built before promptTextField exists but only run by the Enter shortcut added later, by
		// which time the field is set.
		Command enter = (Command & Serializable) () -> {

			String command = promptTextField.getValue();
			// "exit" is matched without regard to case and closes the dialog without being echoed
			// or sent.
			if (command.equalsIgnoreCase("exit")) {
				close();
				return;
			}

			// The prompt is cleared before the empty check, and only a truly empty string is
			// skipped, so a line of spaces is still sent.
			promptTextField.setValue("");

			if (StringUtils.isEmpty(command)) {
				return;
			}

			// The ">" prefix on a new line sets the user's input apart from the node's replies in
			// the transcript.
			terminalTextArea.setValue(terminalTextArea.getValue() + "\n" + ">" + command);

			remoteStatusService.sendMessage(remoteNodeId, command, new IMessageHandler() {
				@Override
				public void onMessage(final String message) {

					// Each reply goes on a new line. The update runs through
					// UiUtils.securelyAccessUI with the dialog's attached UI, or with
					// UI.getCurrent() when getUI() is empty.
					UiUtils.securelyAccessUI(getUI().orElse(UI.getCurrent()), (Command & Serializable) () -> terminalTextArea
							.setValue(String.format("%s\n%s", terminalTextArea.getValue(), message)));

				}

				@Override
				public void onError(final Exception ex) {
					// Errors are appended like replies but prefixed with "ERROR:" and the
					// exception's toString.
					UiUtils.securelyAccessUI(getUI().orElse(UI.getCurrent()), (Command & Serializable) () -> terminalTextArea
							.setValue(String.format("%s\n ERROR: %s", terminalTextArea.getValue(), ex.toString())));

				}

			});
		};

		Span span = new Span("Command:");
		span.setWidth("70px");

		promptTextField = new TextField();
		promptTextField.focus();
		promptTextField.setWidthFull();
		// EAGER mode syncs every keystroke to the server, so the Enter shortcut reads the full
		// typed text from getValue.
		promptTextField.setValueChangeMode(ValueChangeMode.EAGER);

		HorizontalLayout promptContent = new HorizontalLayout();
		promptContent.setWidthFull();
		promptContent.add(span, promptTextField);
		promptContent.setSpacing(true);
		promptContent.setVerticalComponentAlignment(FlexComponent.Alignment.CENTER, span);
		promptContent.expand(promptTextField);

		// The shortcut is scoped to the prompt field, so Enter runs a command only while that
		// field has focus.
		Shortcuts.addShortcutListener(promptTextField, enter, Key.ENTER);

		terminalTextArea.setSizeFull();
		content.add(terminalTextArea, promptContent);
		content.expand(terminalTextArea);

		Button closeButton = UiUtils.createPrimaryButton(controller.getMessage("Close"), (ComponentEventListener<ClickEvent<Button>> & Serializable) event -> close(),
				false);
		closeButton.addClickShortcut(Key.ESCAPE);
		getFooter().add(closeButton);

		// Focus is requested again each time the dialog opens, because the earlier focus() call
		// runs before the dialog is shown.
		this.addOpenedChangeListener((ComponentEventListener<Dialog.OpenedChangeEvent> & Serializable) event -> {
			if (event.isOpened()) {
				promptTextField.focus();
			}
		});

	}

}
