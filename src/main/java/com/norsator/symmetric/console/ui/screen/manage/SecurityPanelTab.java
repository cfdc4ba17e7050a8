package com.norsator.symmetric.console.ui.screen.manage;

import com.norsator.symmetric.console.ui.common.IUIController;
import com.norsator.symmetric.console.ui.wizard.cert.ImportCertWizard;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.server.Command;
import com.vaadin.flow.server.InputStreamFactory;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class SecurityPanelTab extends VerticalLayout {
	private static final long serialVersionUID = 1L;

	protected final Logger logger = LoggerFactory.getLogger(this.getClass());
	
	protected IUIController controller;
	protected SecurityPanel securityPanel;
	protected Command importCallback;
	

	public SecurityPanelTab(IUIController controller, SecurityPanel securityPanel) {
		this.controller = controller;
		this.securityPanel = securityPanel;

		// After an import, flag that a restart is needed and refresh the panel
		this.importCallback = () -> {
			securityPanel.setRestartRequired(true);
			securityPanel.onRefresh();
		};
	}

	public abstract void onRefresh(Object... params);

	/**
	 * The type is taken from the last dot, so "server.crt" gives "crt" and "a.b.p12" gives "p12".
	 * With no dot, the type is "pem". A null name throws.
	 */
	protected String getFileType(String fileName) {
		String fileType = "pem";
		int extIndex = fileName.lastIndexOf(".");
		if (extIndex != -1) {
			fileType = fileName.substring(extIndex + 1);
		}
		return fileType;
	}
	
	/**
	 * The wizard is handed importCallback, which flags a restart and refreshes the panel.
	 */
	protected void importCert(byte[] certData, String fileType, boolean isPrivate) {
		new ImportCertWizard(controller, certData, fileType, isPrivate, importCallback);
	}
	
	/**
	 * Every call returns a fresh stream over the same bytes, so they can be read any number of times. The text is
	 * encoded with the platform default charset.
	 */
	class StringStreamSource implements InputStreamFactory {
		private static final long serialVersionUID = 1L;
		private byte[] bytes;

		public StringStreamSource(String data) {
			bytes = data.getBytes();
		}

		@Override
		public InputStream createInputStream() {
			return new ByteArrayInputStream(bytes);
		}
	}
}
