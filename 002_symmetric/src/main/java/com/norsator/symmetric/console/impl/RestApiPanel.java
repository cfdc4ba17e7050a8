/*
 * Shows a console screen for the REST API whose body, rebuilt by onRefresh, takes one of three
 * forms chosen from the "rest.api.enable" parameter and from whether the Swagger configuration
 * class can be loaded. When both hold, the Swagger UI is embedded in an iframe. When the API is
 * disabled, an Enable button asks for confirmation, saves the parameter under the current console
 * user, then either shows the frame or runs SwaggerUiInstaller inside a progress dialog. When the
 * API is on but the class is missing, a command-line hint is shown.
 */
package com.norsator.symmetric.console.impl;

import com.norsator.symmetric.console.ui.common.AbstractScreen;
import com.norsator.symmetric.console.ui.common.InProgressDialog;
import com.norsator.symmetric.console.ui.common.BackgroundWorker;
import com.norsator.symmetric.console.ui.common.ConfirmDialog;
import com.norsator.symmetric.console.ui.common.ConsoleController;
import com.norsator.symmetric.console.ui.common.Refreshable2;
import com.norsator.symmetric.console.ui.common.ScreenPanel;
import com.norsator.symmetric.security.RestApiKeyFilter;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.html.IFrame;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.orderedlayout.FlexComponent;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;

import org.norsator.symmetric.service.IParameterService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RestApiPanel extends AbstractScreen implements ScreenPanel, Refreshable2 {

	final Logger log = LoggerFactory.getLogger(getClass());
	private static final long serialVersionUID = 1L;
	
	protected IParameterService parameterService;

	public RestApiPanel(ConsoleController controller) {
		super(controller, null, "Call REST API operations to manage this server or test functionality.");
		parameterService = controller.getSymmetricEngine().getParameterService();
	}
	
	@Override
	public String getTitleKey() {
		return "REST API";
	}

	@Override
	public void onRefresh(Object... params) {
		// Clearing first means each refresh replaces the previous state's components instead of
		// stacking them.
		content.removeAll();
		RestApiKeyFilter.loadRestProperties();
		// The else-if tests only the parameter, so the final else is reached only when the API is
		// enabled but the Swagger class is missing.
		if (parameterService.is("rest.api.enable") && isSwaggerAvailable()) {
			content.add(getSwaggerFrame());
		} else if (!parameterService.is("rest.api.enable")) {
			HorizontalLayout hlay = new HorizontalLayout();
			Span warningSpan = new Span("REST API is not enabled.");
			warningSpan.setClassName("v-label-marked");
			hlay.add(warningSpan);
			hlay.setVerticalComponentAlignment(FlexComponent.Alignment.CENTER, warningSpan);
			Button button = new Button("Enable");
			button.addClickListener(e -> {
				ConfirmDialog.show(UI.getCurrent(), "Enable the REST API?",
						new ConfirmDialog.ConfirmCloseListener() {
					@Override
					public void onClose(ConfirmDialog dialog) {
						if (dialog.isConfirmed()) {
							parameterService.saveParameter(
									"rest.api.enable",
									Boolean.TRUE.toString(),
									controller.getConsoleUser().getUserId());
							// Checked again after saving because the class may already be
							// loadable, in which case the frame is shown without any download.
							if (isSwaggerAvailable()) {
								content.removeAll();
								content.add(getSwaggerFrame());
							} else {
								BackgroundWorker worker = new SwaggerUiInstaller();
								InProgressDialog progress = new InProgressDialog("Downloading REST UI ...",
										worker, controller.getBackgroundRefresherService());
								progress.show();
							}
						}
					}
				});
			});
			hlay.add(button);
			content.add(hlay);
		} else {
			Span warningSpan = new Span(
					"REST API is enabled, but Swagger UI is not available. "
							+ "Use \"symadmin module install swaggerui\" on the command line.");
			warningSpan.setClassName("v-label-marked");
			content.add(warningSpan);
		}
	}

	protected IFrame getSwaggerFrame() {
		IFrame e = new IFrame();
		// The URL arrives through a callback, so the frame's source is set after this method has
		// already returned the frame. For example, the path "/sym/app" becomes
		// "/sym/api/swagger-ui.html#/rest-service".
		UI.getCurrent().getPage().fetchCurrentURL(url -> {
			e.setSrc(url.getPath().replace("/app", "/api/swagger-ui.html#/rest-service"));
		});
		e.setSizeFull();
		return e;
	}
	
	/**
	 * Availability is judged only by whether this class name resolves on the classpath.
	 */
	protected boolean isSwaggerAvailable() {
		try {
			Class.forName("org.norsator.symmetric.web.rest.SwaggerConfig");
			return true;
		} catch (ClassNotFoundException e) {
			return false;
		}
	}

	@Override
	public boolean onExit(Runnable exitClosure) {
		// The screen holds no unsaved edits, so leaving is always allowed and exitClosure is not
		// used.
		return true;
	}

	@Override
	public String getDocAnchor() {
		return null;
	}
	
	class SwaggerUiInstaller extends BackgroundWorker {
		public SwaggerUiInstaller() {
			// The "swaggerui" id becomes the inherited moduleId that the failure log names.
			super("swaggerui");
		}

		@Override
		public void doUI(Boolean isSuccess) {
			if (isSuccess) {
				content.removeAll();
				content.add(getSwaggerFrame());
			} else {
				log.error("Failed to install module " + moduleId, exception);
				// The parameter was already saved as true, so if the class is still missing this
				// refresh lands in the branch that shows the command-line hint.
				RestApiPanel.this.onRefresh();
			}
		}
	}

}
