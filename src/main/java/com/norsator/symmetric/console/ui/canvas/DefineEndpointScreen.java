/*
 * Builds a sidebar form in which the user picks an endpoint, chooses its database type and edits
 * its connection details, for either the first or the second endpoint of a replication. Each field
 * listener writes its value straight into the shared ConfigCanvasEndpoint. A snapshot of the
 * endpoint's values, taken when the layout is built, lets the close paths put those values back.
 * Blur events rebuild the JDBC URL from the basic fields, and checkCompletion keeps the canvas's
 * Next button and the Test Connection button in step with isComplete. The screen is left through
 * next(), which tests the connection and moves on to a lazily created second instance of this
 * screen or to table selection. It can also be left through the close paths, which either restore
 * the snapshot with discardChanges or save, retest and prune links with removeTablesIfNecessary.
 * The first screen holds the second screen and reaches into its fields to keep their endpoint
 * lists and links consistent.
 */
package com.norsator.symmetric.console.ui.canvas;

import com.norsator.symmetric.console.ui.common.DatabaseSetupUtils;
import com.norsator.symmetric.console.ui.common.DatabaseSetupUtils.DatabaseType;
import com.norsator.symmetric.console.ui.common.IUIController;
import com.norsator.symmetric.console.ui.common.InProgressDialog;
import com.norsator.symmetric.console.ui.common.InProgressDialog.InProgressWorker;
import com.norsator.symmetric.console.ui.common.NoPaddingDialog;
import com.norsator.symmetric.console.ui.common.UiUtils;
import com.vaadin.flow.component.AbstractField.ComponentValueChangeEvent;
import com.vaadin.flow.component.AttachEvent;
import com.vaadin.flow.component.BlurNotifier.BlurEvent;
import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.HasValue;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.button.ButtonVariant;
import com.vaadin.flow.component.combobox.ComboBox;
import com.vaadin.flow.component.confirmdialog.ConfirmDialog;
import com.vaadin.flow.component.formlayout.FormLayout;
import com.vaadin.flow.component.formlayout.FormLayout.ResponsiveStep;
import com.vaadin.flow.component.html.Div;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.icon.Icon;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.orderedlayout.FlexComponent;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.radiobutton.RadioButtonGroup;
import com.vaadin.flow.component.select.Select;
import com.vaadin.flow.component.shared.Tooltip;
import com.vaadin.flow.component.tabs.TabSheet;
import com.vaadin.flow.component.tabs.TabSheet.SelectedChangeEvent;
import com.vaadin.flow.component.tabs.TabSheetVariant;
import com.vaadin.flow.component.textfield.PasswordField;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.component.textfield.TextFieldBase;
import com.vaadin.flow.data.renderer.ComponentRenderer;
import com.vaadin.flow.data.value.ValueChangeMode;
import com.vaadin.flow.function.SerializableFunction;
import com.vaadin.flow.server.Command;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.norsator.db.platform.IDatabasePlatform;
import org.norsator.vaadin.ui.common.CommonUiUtils;

/**
 * A sidebar screen that allows the user to edit the user and connection information for an endpoint.
 */
public class DefineEndpointScreen extends AbstractSidebarScreen {

	private static final long serialVersionUID = 1L;

	/**
	 * Localized label used as a sentinel item in the endpoint combo box. Selections are compared
	 * to it with equals, so an existing endpoint whose id equals this text would be handled as the
	 * new-endpoint choice.
	 */
	private final String NEW_ENDPOINT = controller.getMessage("<New Endpoint>");

	// Screen state
	private boolean isFirst;
	/**
	 * Set by testConnection when the endpoint's success state flips. It is cleared by
	 * redrawDiagramIfNecessary and by removeTablesIfNecessary after they redraw.
	 */
	private boolean redrawDiagram;
	/**
	 * True only while updateEndpointList replaces the items and value of the endpoint combo box,
	 * so the combo's value listener ignores those programmatic changes instead of deleting or
	 * relinking endpoints.
	 */
	private boolean updatingEndpointList;

	// Endpoint
	ConfigCanvasEndpoint endpoint;

	// Select endpoints
	private ComboBox<String> endpointComboBox;

	// Select Endpoint Type
	private ComboBox<DatabaseType> endpointType;

	// Common Elements to both basic and custom
	private TextField displayName;
	/**
	 * Built in the regular branch of refreshDetailsLayout; updateConnectionFailedLayout
	 * dereferences both this span and the layout, so it must not run before that branch has run.
	 */
	private Span connectionFailedSpan;
	private HorizontalLayout connectionFailedLayout;

	// Basic Connection Details
	private TextField host;
	private TextField port;
	private TextField databaseName;
	/**
	 * Visible only for the ORACLE type. Its value decides the endpoint's useOracleServiceName flag
	 * and the label of databaseName.
	 */
	private RadioButtonGroup<String> databaseNameOptions;
	private Select<String> basicAuthentication;
	private TextField basicUserId;
	private PasswordField basicPassword;
	/**
	 * Kept as a field because the type listener changes the column span of databaseName: one
	 * column beside the radio group for ORACLE, two columns otherwise.
	 */
	private FormLayout basicForm;

	// Custom Connection Details
	private TextField url;
	/**
	 * Mirrors basicAuthentication; each select copies client changes into the other, so both tabs
	 * show the same choice.
	 */
	private Select<String> customAuthentication;
	private TextField bigQueryLocation;
	private TextField bigQueryProjectId;
	private TextField bigQuerySecurityPath;
	private TextField customUserId;
	/**
	 * The custom user and password fields mirror the basic ones; their listeners copy client edits
	 * across so the endpoint holds one user id and password.
	 */
	private PasswordField customPassword;

	// Layout
	private TabSheet detailsTabSheet;
	private VerticalLayout detailsLayout;
	/**
	 * Created only in addComponentsToFooter, so it stays null inside the setup wizard and
	 * checkCompletion checks for that.
	 */
	private Button testConnectionButton;
	private Tooltip testConnectionTooltip;
	/**
	 * Re-armed by testConnection whenever the endpoint is not currently connected, and cleared
	 * after the existing-installation dialog is shown, so that dialog is not repeated until the
	 * connection has failed or been reset.
	 */
	private boolean notifyAboutExistingInstallation = true;

	// 'Cancel' button functionality
	private String newEndpointGuid;
	/**
	 * The original* fields are a snapshot filled by updateOriginalDetails; refreshDetailsLayout
	 * fills the form from them and discardChanges writes them back into the endpoint.
	 */
	private DatabaseType originalEndpointType;
	private String originalDisplayName;
	private IDatabasePlatform originalPlatform;
	private boolean originalConnectionSuccessful;
	/**
	 * Last known connection result, compared against the new one in testConnection to decide
	 * whether the diagram needs a redraw.
	 */
	private boolean previousConnectionSuccessful;
	private String originalExceptionMessage;
	/**
	 * Snapshot of the endpoint's own changed flag, restored by discardChanges.
	 */
	private boolean originalEndpointDetailsChanged;
	private String originalHost;
	private String originalPort;
	private String originalDatabaseName;
	private Boolean originalUseOracleServiceName;
	private String originalUserId;
	private String originalPassword;
	private String originalUrl;
	private String originalBigQueryLocation;
	private String originalBigQueryProjectId;
	private String originalBigQuerySecurityPath;

	// 'Close' or 'Save' button functionality
	boolean endpointDetailsChanged;
	/**
	 * Set after a successful next() and reset when another endpoint is picked; while true,
	 * discardChanges does not delete the endpoint.
	 */
	private boolean hasNextButtonBeenClicked;

	// Second screen
	private DefineEndpointScreen secondDefineEndpointScreen;

	/**
	 * The title names the first or second endpoint only inside the setup wizard or while adding a
	 * replication. The description mentions the startup parameters screen only for the first
	 * screen when its endpoint is already deployed.
	 */
	public DefineEndpointScreen(IUIController controller, ConfigCanvas canvas, boolean isFirst) {
		super(controller, canvas,
				controller.getMessage(!canvas.isInitialSetup() && !canvas.isAddingNewReplication() ? "Define Endpoint"
						: isFirst ? "Define First Endpoint" : "Define Second Endpoint"),
				controller.getMessage(isFirst && canvas.getFirstEndpoint() != null && canvas.getFirstEndpoint().isDeployed()
								? "SymmetricDS uses metadata from this endpoint to define tables for replication. "
										+ "The connection information for a deployed node can be edited via the Manage Startup Parameters screen."
								: "Enter the user and connection information for this endpoint. "
										+ "SymmetricDS uses metadata from this endpoint to define tables for replication."));

		// Stored before the combo box is built, because the combo's renderer, list filter and
		// listener branch on it.
		this.isFirst = isFirst;
		// Determine the endpoint based on whether it's the first or second
		endpoint = isFirst ? canvas.getFirstEndpoint() : canvas.getSecondEndpoint();

		// The endpoint selector exists only while adding a new replication or on the second
		// screen. Otherwise endpointComboBox stays null and the screen edits the endpoint already
		// assigned on the canvas.
		if (canvas.isAddingNewReplication() || !isFirst) {
			// Get the unique identifier for this endpoint
			if (endpoint != null) {
				// Remembered so this screen's own new endpoint is hidden from its list (it appears
				// as NEW_ENDPOINT) and can be deleted if the user switches away.
				newEndpointGuid = endpoint.getGuid();
			}

			// Create the combobox for new or existing endpoints
			endpointComboBox = new ComboBox<>(controller.getMessage("Select New or Existing Endpoint"));
			endpointComboBox.setPlaceholder(controller.getMessage("Choose a new or existing endpoint (start typing to filter)"));
			endpointComboBox.setWidthFull();
			// The sentinel is rendered as plain text; any other id is looked up in the canvas
			// context and drawn with UiUtils. The intersection cast with Serializable makes the
			// lambda serializable, as with the other listeners in this class.
			endpointComboBox.setRenderer(new ComponentRenderer<>((SerializableFunction<String, Component> & Serializable) endpointId -> {
				if (NEW_ENDPOINT.equals(endpointId)) {
					return new Span(NEW_ENDPOINT);
				} else {
					return UiUtils
							.getEndpointLayout(controller, canvas.getContext().getEndpointById(endpointId), false);
				}
			}));
			// The list is filled before the value listener below is registered, so this first
			// selection neither creates nor links any endpoint. During initial setup NEW_ENDPOINT
			// is preselected.
			updateEndpointList(canvas.isInitialSetup() ? NEW_ENDPOINT : null);
			endpointComboBox.addValueChangeListener((HasValue.ValueChangeListener<ComponentValueChangeEvent<ComboBox<String>, String>> & Serializable) event -> {
				// Ignores the changes made by updateEndpointList itself.
				if (updatingEndpointList) {
					return;
				}
				// Picking another endpoint re-allows discardChanges to delete an abandoned new
				// endpoint.
				hasNextButtonBeenClicked = false;

				// On leaving a previous choice, unsaved edits on a local, undeployed endpoint are
				// reverted first (without closing, deleting or refreshing). Then the old choice is
				// undone: a new endpoint is deleted by guid, an existing one loses its link to the
				// other screen's endpoint.
				String previousEndpointId = event.getOldValue();
				if (previousEndpointId != null) {
					if (endpoint != null && !endpoint.isDeployed() && !endpoint.isRemote()) {
						discardChanges(false, false, false);
					}
					deleteEndpointOrLink(previousEndpointId);
				}
				// Cleared here and set again below only when NEW_ENDPOINT is the new choice.
				newEndpointGuid = null;

				// When a new endpoint is selected, get the associated endpoint
				String endpointId = event.getValue();
				if (endpointId != null) {
					// Set the endpoint type as visible
					endpointType.setVisible(true);
					// Get or create the appropriate endpoint based on combobox
					// selection
					if (NEW_ENDPOINT.equals(endpointId)) {
						// The canvas creates the endpoint; its guid is kept so it can be deleted
						// if the user later picks something else.
						endpoint = canvas.addEndpoint();
						newEndpointGuid = endpoint.getGuid();
					} else {
						endpoint = canvas.getContext().getEndpointById(endpointId);
					}
					// Links always point from the first endpoint to the second. For example, if
					// the first screen has A and the second picks B, A.addLink(B's guid, B's id)
					// is called. The second screen relies on the canvas already holding a first
					// endpoint.
					if (!isFirst) {
						canvas.getFirstEndpoint().addLink(endpoint.getGuid(), endpoint.getId());
					} else if (secondDefineEndpointScreen != null && canvas.getSecondEndpoint() != null) {
						ConfigCanvasEndpoint secondEndpoint = canvas.getSecondEndpoint();
						endpoint.addLink(secondEndpoint.getGuid(), secondEndpoint.getId());
					}

				} else {
					// Hide the endpoint details layout
					endpointType.setVisible(false);
					// detailsLayout is assigned later in the constructor; this listener only fires
					// after construction, so it is set by then.
					detailsLayout.setVisible(false);
					endpoint = null;
				}
				// The description is recomputed because deployed and undeployed endpoints get
				// different texts.
				descriptionSpan.setText(controller.getMessage(endpoint != null && endpoint.isDeployed()
						? "SymmetricDS uses metadata from this endpoint to define tables for replication. The connection information for a deployed node can be edited via the Manage Startup Parameters screen."
						: "Enter the user and connection information for this endpoint. SymmetricDS uses metadata from this endpoint to define tables for replication."));

				// Update the canvas
				if (isFirst) {
					canvas.setFirstEndpoint(endpoint);
				} else {
					canvas.setSecondEndpoint(endpoint);
				}
				if (endpoint != null) {
					// Step 0 or 1 of the progress stepper is named after the chosen endpoint.
					canvas.getProgressStepper().setStepName(isFirst ? 0 : 1, endpoint.getId());
					// Refresh the type and detail fields
					refreshDetailsLayout();
				}

				// endpoint may be null here, which clears the canvas selection for this slot.
				canvas.setSelectedEndpoint(endpoint, false);
				canvas.refresh();
			});
			// Registered with the canvas's delete-shortcut handling, like the other inputs on this
			// screen.
			canvas.addListenersToToggleDeleteShortcut(endpointComboBox);

			add(endpointComboBox);
		}
		// Create the combobox for the endpoint's platform
		endpointType = new ComboBox<>(controller.getMessage("Endpoint Type"));
		endpointType.setPlaceholder(controller.getMessage("Enter a source type (start typing to filter)"));
		endpointType.setWidthFull();
		endpointType.setRenderer(
				new ComponentRenderer<>((SerializableFunction<DatabaseType, Component> & Serializable) type -> {
					HorizontalLayout typeLayout = new HorizontalLayout(
							UiUtils.getEndpointIcon(controller.getContextPath(), type), new Span(type.getName()));
					typeLayout.setDefaultVerticalComponentAlignment(FlexComponent.Alignment.CENTER);
					return typeLayout;
				}));

		// Only show the type combobox if an endpoint is selected or if there is no endpoint combobox
		endpointType.setVisible(endpointComboBox == null || !endpointComboBox.isEmpty());

		endpointType.addValueChangeListener((HasValue.ValueChangeListener<ComponentValueChangeEvent<ComboBox<DatabaseType>, DatabaseType>> & Serializable) event -> {
			// Distinguishes a user pick from programmatic setValue calls (refreshDetailsLayout,
			// updateEndpointTypes); only user picks reset the connection fields.
			boolean fromClient = event.isFromClient();

			DatabaseType type = event.getValue();
			if (type != null) {
				// Display details layout
				detailsLayout.setVisible(true);
				if (fromClient) {
					// Reset all fields when type is changed
					url.setValue(DatabaseSetupUtils.databaseToSampleUrlMap.get(type));
					if (!endpoint.isUsingCustomUrl()) {
						checkCompletion();
					}
					// Each of these resets goes through the field's value listener, so the
					// endpoint's host, port, database name, user id and password are cleared along
					// with the form.
					host.setValue("");
					String defaultPort = DatabaseSetupUtils.databaseToDefaultPortMap.get(type);
					// Types without a default port get an empty port; updateBasicTabEnabled then
					// disables the Basic tab for them.
					if (defaultPort != null) {
						port.setValue(defaultPort);
					} else {
						port.clear();
					}
					databaseName.clear();
					// If this changes the option, the radio listener has just written a Boolean
					// and rebuilt the URL; the next line sets the endpoint flag back to null for
					// the new type.
					databaseNameOptions.setValue(controller.getMessage("System ID (SID)"));
					endpoint.setUseOracleServiceName(null);
					basicUserId.clear();
					basicPassword.clear();
					customUserId.clear();
					customPassword.clear();

					updateBasicTabEnabled(type);
				}

				// The type-specific adjustments run only once the detail fields have been built.
				if (basicAuthentication != null) {
					if (type.equals(DatabaseSetupUtils.ORACLE)) {
						// Oracle connection details
						databaseName.setLabel(controller.getMessage("System ID (SID)"));
						// ORACLE shares the row between the name field and the SID/Service Name
						// radio group.
						basicForm.setColspan(databaseName, 1);
						databaseNameOptions.setVisible(true);
					} else {
						// All other type details
						databaseName.setLabel(controller.getMessage("Database Name"));
						databaseNameOptions.setVisible(false);
						basicForm.setColspan(databaseName, 2);
					}

					// Display Windows Authentication if necessary
					if (type.equals(DatabaseSetupUtils.SQL_SERVER) || type.equals(DatabaseSetupUtils.SQL_SERVER_AZURE)) {
						basicAuthentication.setVisible(true);
						customAuthentication.setVisible(true);
					} else {
						// Other types are forced back to native authentication.
						// toggleWindowsAuthentication(false, false) shows the credential fields
						// again without editing the URL.
						basicAuthentication.setVisible(false);
						basicAuthentication.setValue(controller.getMessage("Database Native"));
						customAuthentication.setVisible(false);
						customAuthentication.setValue(controller.getMessage("Database Native"));
						toggleWindowsAuthentication(false, false);
					}

					// Display BigQuery fields if necessary
					boolean isBigQuery = type.equals(DatabaseSetupUtils.BIGQUERY);
					bigQueryLocation.setVisible(isBigQuery);
					bigQueryProjectId.setVisible(isBigQuery);
					bigQuerySecurityPath.setVisible(isBigQuery);
				}
			} else {
				// Hide details layout
				detailsLayout.setVisible(false);
			}

			// A user change writes the type (even null), and so does a non-null programmatic
			// value. A programmatic clear, as done by refreshDetailsLayout, leaves the endpoint's
			// stored type untouched.
			if (fromClient || type != null) {
				endpoint.setType(type);

				if (fromClient) {
					// Update the canvas
					canvas.refresh();

					// Highlight the portion of the URL corresponding to the database name
					if (detailsTabSheet != null && detailsTabSheet.isVisible() && endpoint.isUsingCustomUrl()) {
						highlightUrl();
					}
				}
			}
		});
		canvas.addListenersToToggleDeleteShortcut(endpointType);

		// On the second screen, write-only types are left out of the list when the first
		// endpoint's type is write-only; this assumes the first endpoint and its type are set.
		updateEndpointTypes(!isFirst && canvas.getFirstEndpoint().getType().isWriteOnly());

		// Create the field for the display name/group
		displayName = new TextField(controller.getMessage("Display Name/Group"));
		displayName.setWidthFull();
		// Each typed character must be something other than the listed punctuation characters or
		// whitespace; anything else is rejected as it is typed.
		displayName.setAllowedCharPattern("[^<>\\[\\]{}|^%\\\\/~`#&\\s]");
		// LAZY mode with a 500 ms timeout runs validation after typing pauses for half a second,
		// not on every keystroke.
		displayName.setValueChangeMode(ValueChangeMode.LAZY);
		displayName.setValueChangeTimeout(500);
		// With manual validation the invalid state comes only from this listener, so isComplete's
		// isInvalid check reflects exactly these rules.
		displayName.setManualValidation(true);
		displayName.addValueChangeListener((HasValue.ValueChangeListener<ComponentValueChangeEvent<TextField, String>> & Serializable) event -> {
			String endpointId = event.getValue();
			boolean invalid = true;
			// Rules in order: not empty, at most 50 characters, not already used on the canvas.
			// For example, a 51-character name gets "too long" even if it is unique.
			if (StringUtils.isEmpty(endpointId)) {
				displayName.setErrorMessage(controller.getMessage("The display name can't be blank"));
			} else if (endpointId.length() > 50) {
				displayName.setErrorMessage(controller.getMessage("The display name is too long"));
			} else if (canvas.doesEndpointIdExist(endpointId, isFirst)) {
				displayName.setErrorMessage(controller.getMessage("An endpoint with this display name already exists"));
			} else {
				// Valid display name
				invalid = false;
				// A valid name renames the endpoint, tells the canvas (including whether the user
				// typed it), renames the stepper step and reselects the new id in this screen's
				// list.
				endpoint.setId(endpointId);
				canvas.endpointIdUpdated(endpoint.getGuid(), endpointId, event.isFromClient());
				canvas.getProgressStepper().setStepName(isFirst ? 0 : 1, endpointId);
				updateEndpointList(endpointId);
				if (secondDefineEndpointScreen != null) {
					// If the second screen is editing the same endpoint (multi-primary), its step
					// and list follow the new name. Otherwise its list is only refreshed and keeps
					// its own selection.
					if (endpoint.equals(canvas.getSecondEndpoint())) {
						canvas.getProgressStepper().setStepName(1, endpointId);
						secondDefineEndpointScreen.updateEndpointList(endpointId);
					} else {
						secondDefineEndpointScreen.updateEndpointList(null);
					}
				}
			}
			// Invalid names leave the endpoint's id unchanged; completion is still rechecked so
			// Next is disabled.
			displayName.setInvalid(invalid);
			checkCompletion();
		});
		canvas.addListenersToToggleDeleteShortcut(displayName);

		// Create the layout for all details
		detailsLayout = new VerticalLayout();
		// refreshDetailsLayout needs a non-null endpoint; without one, the relevant dropdown is
		// opened to prompt a choice.
		detailsLayout.setPadding(false);

		if (endpoint != null) {
			refreshDetailsLayout();
		} else {
			// Open the combo box if no endpoint is selected
			openComboBox();
		}

		// Added after the endpoint selector, so the order is selector, type, details.
		add(endpointType, detailsLayout);
	}

	// Method to update the drop down that displays all of the existing endpoints.
	public void updateEndpointList(String endpointIdToSelect) {
		// Rebuilds the selector's items. The first item is NEW_ENDPOINT, followed by the ids of
		// the other endpoints in case-insensitive order, and the selection is then restored or
		// replaced. No-op on screens without the selector.
		if (endpointComboBox != null) {
			updatingEndpointList = true;
			ConfigCanvasEndpoint otherEndpoint = isFirst ? canvas.getSecondEndpoint() : canvas.getFirstEndpoint();

			// Get the user's original selection from the combo box
			String originalSelectedEndpointId = endpointComboBox.getValue();

			// Show only the valid endpoints in the combo box
			ComboBox.ItemFilter<String> endpointFilter = (ComboBox.ItemFilter<String> & Serializable) (endpointId,
					filterText) -> {
				// Typed text filters items through CommonUiUtils.isFilteredOut.
				return !CommonUiUtils.isFilteredOut(endpointId, filterText);
			};
			List<String> endpointIdList = new ArrayList<>();
			endpointIdList.add(NEW_ENDPOINT);
			endpointIdList.addAll(canvas.getEndpointList().stream().filter(e -> {
				// While adding a replication, an endpoint already linked in either direction with
				// the other screen's endpoint is hidden. This screen's own endpoint stays visible,
				// and on the first screen so does the other endpoint itself.
				if (canvas.isAddingNewReplication() && !e.equals(endpoint) && otherEndpoint != null
						&& (!isFirst || !e.equals(otherEndpoint))
						&& (e.getLink(otherEndpoint.getGuid()) != null || otherEndpoint.getLink(e.getGuid()) != null)) {
					return false;
				} else {
					// Endpoints created as new by this screen or by the second screen are hidden,
					// since they are represented by NEW_ENDPOINT.
					return !e.getGuid().equals(newEndpointGuid)
							&& (secondDefineEndpointScreen == null
									|| !e.getGuid().equals(secondDefineEndpointScreen.newEndpointGuid));
				}
			}).map(e -> e.getId()).sorted(String.CASE_INSENSITIVE_ORDER).collect(Collectors.toList()));
			endpointComboBox.setItems(endpointFilter, endpointIdList);

			// Set the correct new values for the combo box
			if (endpointIdToSelect != null && endpointIdList.contains(endpointIdToSelect)) {
				endpointComboBox.setValue(endpointIdToSelect);
			} else if (endpointIdList.size() == 1) {
				endpointComboBox.setValue(NEW_ENDPOINT);
			} else if (originalSelectedEndpointId != null) {
				endpointComboBox.setValue(originalSelectedEndpointId);
			}

			// Listener handling resumes only after the items and value are settled.
			updatingEndpointList = false;
		}
	}

	/**
	 * Undoes a selector choice. The new-endpoint entry deletes the endpoint recorded in
	 * newEndpointGuid. An existing endpoint loses the first-to-second link (from the first
	 * endpoint on the second screen, to the second endpoint on the first). Then this screen's
	 * canvas slot is cleared.
	 */
	private void deleteEndpointOrLink(String endpointId) {
		// Delete the endpoint or remove the link between endpoints
		if (controller.getMessage("<New Endpoint>").equals(endpointId)) {
			canvas.deleteEndpoint(newEndpointGuid);
		} else if (endpoint != null) {
			if (!isFirst) {
				// If the second screen, delete the link from the first
				canvas.getFirstEndpoint().removeLink(endpoint.getGuid());
			} else if (canvas.getSecondEndpoint() != null) {
				// If the first screen, delete the link to the second
				endpoint.removeLink(canvas.getSecondEndpoint().getGuid());
			}
		}
		// Clear the endpoint from the canvas
		if (isFirst) {
			canvas.setFirstEndpoint(null);
		} else {
			canvas.setSecondEndpoint(null);
		}
	}

	/**
	 * A type with no default port in databaseToDefaultPortMap can only be set up through a URL, so
	 * the Basic tab is disabled and Custom selected. The selection fires the tab listener, which
	 * updates the endpoint's custom-URL flag.
	 */
	private void updateBasicTabEnabled(DatabaseType type) {
		if (detailsTabSheet != null) {
			String defaultPort = DatabaseSetupUtils.databaseToDefaultPortMap.get(type);
			if (defaultPort == null) {
				detailsTabSheet.getTabAt(0).setEnabled(false);
				detailsTabSheet.setSelectedIndex(1);
			} else {
				detailsTabSheet.getTabAt(0).setEnabled(true);
				detailsTabSheet.setSelectedIndex(0);
			}
		}
	}

	/**
	 * Selects a placeholder inside the URL so the user can type over it. The database-name
	 * placeholder is tried first, then the host placeholder; index 0 is never selected.
	 */
	private void highlightUrl() {
		String urlValue = url.getValue();
		if (urlValue != null) {
			// Highlight hostname and/or database name
			final String DATABASENAME = "databasename";
			// The script focuses the inner input, selects the range $1 to $2 and scrolls back to
			// the start of the field.
			final String HOSTNAME = "localhost";
			int index = urlValue.lastIndexOf(DATABASENAME);
			// First highlight database name, unless it does not exist (or occurs only once for SQL Server)
			final String js = "$0.querySelector('[slot=\"input\"]').focus();"
					+ "$0.querySelector('[slot=\"input\"]').setSelectionRange($1, $2);"
					+ "$0.querySelector('[slot=\"input\"]').scrollLeft = 0;";
			// Outside the SQL Server types one occurrence of the placeholder is enough. For those
			// two types it must occur at least twice, and lastIndexOf then picks the later one.
			// For example, in "...;databasename=databasename" the value part is selected.
			if (index > 0 && !DatabaseSetupUtils.SQL_SERVER.equals(endpointType.getValue()) && !DatabaseSetupUtils.SQL_SERVER_AZURE.equals(endpointType.getValue())
					|| StringUtils.countMatches(urlValue, DATABASENAME) > 1) {
				UI.getCurrent().getPage().executeJs(js, url.getElement(), index, index + DATABASENAME.length());
			} else {
				// Next try to highlight hostname
				index = urlValue.lastIndexOf(HOSTNAME);
				// With neither placeholder found, nothing is selected.
				if (index > 0) {
					UI.getCurrent().getPage().executeJs(js, url.getElement(), index, index + HOSTNAME.length());
				}
			}
		}
	}

	/**
	 * Throws away and rebuilds the detail components for the current endpoint, then fills them
	 * from a fresh snapshot. Remote, deployed endpoints without a URL get a read-only name and
	 * notice instead.
	 */
	private void refreshDetailsLayout() {
		// Clear all components from the details layout
		detailsLayout.removeAll();

		// Remote branch: the type and name are shown disabled, and no connection fields are built.
		if (endpoint.isRemote() && endpoint.isDeployed() && endpoint.getUrl() == null) {
			// Refresh remote endpoint layout
			endpointType.setVisible(true);
			endpointType.setEnabled(false);
			displayName.setEnabled(false);
			detailsLayout.add(displayName, ConfigCanvas.createInfoLayout(
					controller.getMessage("This endpoint is remote and its connection information is unavailable.")));
			if (endpoint.getType() != null) {
				endpointType.setValue(endpoint.getType());
			}
			// The details are shown only if the remote endpoint's type is known.
			detailsLayout.setVisible(endpointType.getValue() != null);
			if (endpoint.getId() != null) {
				displayName.setValue(endpoint.getId());
			}
		} else {
			// Refresh regular endpoint layout
			if (!endpointType.isEmpty()) {
				// Clear the endpoint's values
				endpointType.clear();
			}
			// The preceding clear is programmatic with a null value, so the type listener hides
			// the details but keeps the endpoint's stored type, which the snapshot below still
			// reads.
			endpointType.setEnabled(true);
			// Only renamable endpoints get an editable display name.
			displayName.setEnabled(endpoint.isRenamable());

			// Initialize the connection failed layout
			Icon errorIcon = new Icon(VaadinIcon.EXCLAMATION_CIRCLE);
			// The minimum size keeps the icon from shrinking when the message wraps.
			errorIcon.getStyle().set("min-height", "24px").set("min-width", "24px");
			connectionFailedSpan = new Span();
			connectionFailedLayout = new HorizontalLayout(errorIcon, connectionFailedSpan);
			connectionFailedLayout.setDefaultVerticalComponentAlignment(FlexComponent.Alignment.CENTER);
			connectionFailedLayout.getStyle().set("color", "var(--lumo-error-color)").set("font-weight", "600");

			// Initialize the UI components (basic connection details)
			host = new TextField(controller.getMessage("Hostname or IP Address"));
			host.getStyle().set("padding-top", "4px");
			// EAGER mode writes every keystroke into the endpoint; the URL is rebuilt only on
			// blur, not per keystroke.
			host.setValueChangeMode(ValueChangeMode.EAGER);
			host.addValueChangeListener((HasValue.ValueChangeListener<ComponentValueChangeEvent<TextField, String>> & Serializable) event -> {
				endpoint.setHost(event.getValue());
			});
			host.addBlurListener((ComponentEventListener<BlurEvent<TextField>> & Serializable) rawEvent -> updateUrl());
			canvas.addListenersToToggleDeleteShortcut(host);

			port = new TextField(controller.getMessage("Port"));
			port.getStyle().set("padding-top", "4px");
			// Only digits can be typed; the port is stored as a string.
			port.setAllowedCharPattern("[0-9]");
			port.setValueChangeMode(ValueChangeMode.EAGER);
			port.addValueChangeListener((HasValue.ValueChangeListener<ComponentValueChangeEvent<TextField, String>> & Serializable) event -> {
				endpoint.setPort(event.getValue());
			});
			port.addBlurListener((ComponentEventListener<BlurEvent<TextField>> & Serializable) rawEvent -> updateUrl());
			canvas.addListenersToToggleDeleteShortcut(port);

			databaseName = new TextField(controller.getMessage("Database Name"));
			databaseName.setValueChangeMode(ValueChangeMode.EAGER);
			databaseName.addValueChangeListener((HasValue.ValueChangeListener<ComponentValueChangeEvent<TextField, String>> & Serializable) event -> {
				endpoint.setDatabaseName(event.getValue());
			});
			databaseName.addBlurListener((ComponentEventListener<BlurEvent<TextField>> & Serializable) rawEvent -> updateUrl());
			canvas.addListenersToToggleDeleteShortcut(databaseName);

			// Writes true only for the localized "Service Name". The label follows the selected
			// option, and the URL is rebuilt.
			databaseNameOptions = new RadioButtonGroup<>(null, (HasValue.ValueChangeListener<ComponentValueChangeEvent<RadioButtonGroup<String>, String>> & Serializable) event -> {
				endpoint.setUseOracleServiceName(controller.getMessage("Service Name").equals(event.getValue()));
				databaseName.setLabel(event.getValue());
				updateUrl();
			}, controller.getMessage("System ID (SID)"), controller.getMessage("Service Name"));

			// Add the basic authentication components
			basicAuthentication = new Select<>();
			basicAuthentication.setLabel(controller.getMessage("Authentication"));
			basicAuthentication.setVisible(false);
			List<String> authenticationList = new ArrayList<>();
			authenticationList.add(controller.getMessage("Database Native"));
			authenticationList.add(controller.getMessage("Windows"));
			basicAuthentication.setItems(authenticationList);
			basicAuthentication.setValue(controller.getMessage("Database Native"));
			// Only user changes are handled. The mirror write into the custom select is
			// programmatic, so its own listener ignores it and the two selects do not loop.
			// Switching edits the URL flag and marks the endpoint as changed.
			basicAuthentication.addValueChangeListener((HasValue.ValueChangeListener<ComponentValueChangeEvent<Select<String>, String>> & Serializable) event -> {
				if (event.isFromClient()) {
					customAuthentication.setValue(event.getValue());
					toggleWindowsAuthentication(event.getValue().equals(controller.getMessage("Windows")), true);
					endpoint.setEndpointDetailsChanged(true);
				}
			});
			// Client edits are copied into customUserId; that copy is programmatic, so it is not
			// copied back.
			basicUserId = new TextField(controller.getMessage("User ID"), (HasValue.ValueChangeListener<ComponentValueChangeEvent<TextField, String>> & Serializable) event -> {
				endpoint.setUserId(event.getValue());
				if (event.isFromClient()) {
					customUserId.setValue(event.getValue());
				}
			});
			basicUserId.setValueChangeMode(ValueChangeMode.EAGER);
			// Credentials appear in the rebuilt URL only for RABBITMQ, so only that type rebuilds
			// the URL when these fields lose focus.
			basicUserId.addBlurListener((ComponentEventListener<BlurEvent<TextField>> & Serializable) rawEvent -> {
				if (endpoint.getType() != null && endpoint.getType().equals(DatabaseSetupUtils.RABBITMQ)) {
					updateUrl();
				}
			});
			canvas.addListenersToToggleDeleteShortcut(basicUserId);
			disableAutofill(basicUserId);
			basicPassword = new PasswordField(controller.getMessage("Password"), (HasValue.ValueChangeListener<ComponentValueChangeEvent<PasswordField, String>> & Serializable) event -> {
				endpoint.setPassword(event.getValue());
				if (event.isFromClient()) {
					customPassword.setValue(event.getValue());
				}
			});
			basicPassword.setValueChangeMode(ValueChangeMode.EAGER);
			basicPassword.addBlurListener((ComponentEventListener<BlurEvent<PasswordField>> & Serializable) rawEvent -> {
				if (endpoint.getType() != null && endpoint.getType().equals(DatabaseSetupUtils.RABBITMQ)) {
					updateUrl();
				}
			});
			canvas.addListenersToToggleDeleteShortcut(basicPassword);
			disableAutofill(basicPassword);

			basicForm = new FormLayout(host, port, databaseName, databaseNameOptions, basicAuthentication, basicUserId,
					basicPassword);
			basicForm.setSizeFull();
			// One responsive step from width 0 gives two columns at every width.
			basicForm.setResponsiveSteps(new ResponsiveStep("0", 2));
			basicForm.setColspan(databaseName, 2);
			basicForm.setColspan(basicAuthentication, 2);

			// Initialize the UI components (custom connection details)
			url = new TextField(controller.getMessage("URL"), (HasValue.ValueChangeListener<ComponentValueChangeEvent<TextField, String>> & Serializable) event -> {
				endpoint.setUrl(event.getValue());
				if (endpoint.isUsingCustomUrl()) {
					checkCompletion();
				}
			});
			url.getStyle().set("padding-top", "4px");
			url.setValueChangeMode(ValueChangeMode.EAGER);
			canvas.addListenersToToggleDeleteShortcut(url);

			// Add the custom authentication components
			customAuthentication = new Select<>();
			customAuthentication.setLabel(controller.getMessage("Authentication"));
			customAuthentication.setVisible(false);
			customAuthentication.setItems(authenticationList);
			customAuthentication.setValue(controller.getMessage("Database Native"));
			customAuthentication.addValueChangeListener((HasValue.ValueChangeListener<ComponentValueChangeEvent<Select<String>, String>> & Serializable) event -> {
				if (event.isFromClient()) {
					basicAuthentication.setValue(event.getValue());
					toggleWindowsAuthentication(event.getValue().equals(controller.getMessage("Windows")), true);
					endpoint.setEndpointDetailsChanged(true);
				}
			});

			bigQueryLocation = new TextField(controller.getMessage("DataSet Data Location"));
			bigQueryLocation.setVisible(false);
			bigQueryLocation.setValueChangeMode(ValueChangeMode.EAGER);
			// The BigQuery fields are stored directly as advanced properties under the keys that
			// refreshDetailsLayout, updateOriginalDetails and discardChanges also use.
			bigQueryLocation.addValueChangeListener((HasValue.ValueChangeListener<ComponentValueChangeEvent<TextField, String>> & Serializable) event -> {
				endpoint.setAdvancedProperty("google.bigquery.location", event.getValue());
			});
			canvas.addListenersToToggleDeleteShortcut(bigQueryLocation);

			bigQueryProjectId = new TextField(controller.getMessage("Project ID"));
			bigQueryProjectId.setVisible(false);
			bigQueryProjectId.setValueChangeMode(ValueChangeMode.EAGER);
			bigQueryProjectId.addValueChangeListener((HasValue.ValueChangeListener<ComponentValueChangeEvent<TextField, String>> & Serializable) event -> {
				endpoint.setAdvancedProperty("google.bigquery.project.id", event.getValue());
			});
			canvas.addListenersToToggleDeleteShortcut(bigQueryProjectId);

			bigQuerySecurityPath = new TextField(controller.getMessage("JSON Local Security File Path"));
			bigQuerySecurityPath.setVisible(false);
			bigQuerySecurityPath.setValueChangeMode(ValueChangeMode.EAGER);
			bigQuerySecurityPath.addValueChangeListener((HasValue.ValueChangeListener<ComponentValueChangeEvent<TextField, String>> & Serializable) event -> {
				endpoint.setAdvancedProperty("google.bigquery.security.credentials.path", event.getValue());
			});
			canvas.addListenersToToggleDeleteShortcut(bigQuerySecurityPath);

			customUserId = new TextField(controller.getMessage("User ID"), (HasValue.ValueChangeListener<ComponentValueChangeEvent<TextField, String>> & Serializable) event -> {
				endpoint.setUserId(event.getValue());
				if (event.isFromClient()) {
					basicUserId.setValue(event.getValue());
				}
			});
			customUserId.setValueChangeMode(ValueChangeMode.EAGER);
			canvas.addListenersToToggleDeleteShortcut(customUserId);
			disableAutofill(customUserId);

			customPassword = new PasswordField(controller.getMessage("Password"), (HasValue.ValueChangeListener<ComponentValueChangeEvent<PasswordField, String>> & Serializable) event -> {
				endpoint.setPassword(event.getValue());
				if (event.isFromClient()) {
					basicPassword.setValue(event.getValue());
				}
			});
			customPassword.setValueChangeMode(ValueChangeMode.EAGER);
			canvas.addListenersToToggleDeleteShortcut(customPassword);
			disableAutofill(customPassword);

			// The custom tab holds the URL and the type-specific fields; the URL, authentication
			// and security path take full rows.
			FormLayout customForm = new FormLayout(url, customAuthentication, bigQueryLocation, bigQueryProjectId, bigQuerySecurityPath, customUserId, customPassword);
			customForm.setSizeFull();
			customForm.setResponsiveSteps(new ResponsiveStep("0", 2));
			customForm.setColspan(url, 2);
			customForm.setColspan(customAuthentication, 2);
			customForm.setColspan(bigQuerySecurityPath, 2);

			// Add the tabs for basic and custom info
			detailsTabSheet = new TabSheet();
			detailsTabSheet.add(controller.getMessage("Basic"), basicForm);
			detailsTabSheet.add(controller.getMessage("Custom"), customForm);
			detailsTabSheet.setWidthFull();
			detailsTabSheet.addThemeVariants(TabSheetVariant.LUMO_BORDERED, TabSheetVariant.LUMO_TABS_EQUAL_WIDTH_TABS);
			detailsTabSheet.addClassName("bordered-tabsheet");
			// The tab label is compared with the localized "Custom" text, and the result becomes
			// the endpoint's custom-URL flag. When the user switches by hand, updateUrl rebuilds
			// the URL from the basic fields, replacing any custom edits, and the Custom tab then
			// highlights the placeholder.
			detailsTabSheet.addSelectedChangeListener((ComponentEventListener<SelectedChangeEvent> & Serializable) event -> {
				boolean isCustom = event.getSelectedTab().getLabel().equals(controller.getMessage("Custom"));
				endpoint.setUsingCustomUrl(isCustom);
				checkCompletion();

				if (event.isFromClient()) {
					updateUrl();
					if (isCustom) {
						// Highlight the portion of the URL corresponding to the database name
						highlightUrl();
					}
				}
			});

			// Multi-primary case: the second screen chose the first endpoint itself. The type is
			// hidden and only an info notice is shown; the detail fields are built but never
			// added.
			if (!isFirst && endpoint.equals(canvas.getFirstEndpoint())) {
				endpointType.setVisible(false);
				// Show a notification about the multi-primary case for the second endpoint
				HorizontalLayout multiPrimaryInfoLayout = ConfigCanvas.createInfoLayout(controller
						.getMessage("This is multi-primary replication where all '%s' endpoints have matching tables and data.", endpoint.getId()));
				multiPrimaryInfoLayout.getStyle().set("margin-top", "16px");
				detailsLayout.add(multiPrimaryInfoLayout);
				detailsLayout.setVisible(true);
			} else {
				// Add all components to the details layout
				endpointType.setVisible(true);
				detailsLayout.add(displayName, connectionFailedLayout, detailsTabSheet);
				// The details stay hidden until a type is known.
				detailsLayout.setVisible(endpointType.getValue() != null);
			}

			// Update the original values in case the endpoint changed
			updateOriginalDetails();

			// Populate the UI components with their original details (if any)
			if (originalEndpointType != null) {
				// Filling the fields fires their listeners, which write the same values back into
				// the endpoint. The type goes first so its listener shows the details and adjusts
				// the type-specific controls before the other values arrive.
				endpointType.setValue(originalEndpointType);
				// For a type without a default port this selects Custom. The tab listener then
				// marks the endpoint as using a custom URL before the custom-mode check below.
				updateBasicTabEnabled(originalEndpointType);
			}
			if (originalDisplayName != null) {
				displayName.setValue(originalDisplayName);
			}
			// The failure banner shows only when the last test failed and a type is set.
			updateConnectionFailedLayout(!originalConnectionSuccessful && originalEndpointType != null, originalExceptionMessage);
			if (originalHost != null) {
				host.setValue(originalHost);
			}
			if (originalPort != null) {
				port.setValue(originalPort);
			}
			if (originalDatabaseName != null) {
				databaseName.setValue(originalDatabaseName);
			}
			if (originalEndpointType != null && originalEndpointType.equals(DatabaseSetupUtils.ORACLE)) {
				// A null or false service-name flag shows as SID.
				databaseNameOptions.setValue(controller.getMessage(Boolean.TRUE.equals(originalUseOracleServiceName) ? "Service Name" : "System ID (SID)"));
			}
			// The URL is restored only in custom mode. In basic mode the field starts empty, and
			// testConnection builds it with updateUrl when needed.
			if (endpoint.isUsingCustomUrl()) {
				detailsTabSheet.setSelectedIndex(1);
				if (originalUrl != null) {
					url.setValue(originalUrl);
				}
			}
			// Both copies are set directly, because the cross-copy in the listeners runs only for
			// client events.
			if (originalUserId != null) {
				basicUserId.setValue(originalUserId);
				customUserId.setValue(originalUserId);
			}
			if (originalPassword != null) {
				basicPassword.setValue(originalPassword);
				customPassword.setValue(originalPassword);
			}

			// Windows authentication is recognized from the saved state: an SQL Server type,
			// ";integratedSecurity=true" in the URL, and a blank user id and password. The toggle
			// then hides the credentials without appending the flag again.
			if (originalEndpointType != null && (originalEndpointType.equals(DatabaseSetupUtils.SQL_SERVER) || originalEndpointType.equals(DatabaseSetupUtils.SQL_SERVER_AZURE)) && originalUrl != null
					&& originalUrl.contains(";integratedSecurity=true") && StringUtils.isBlank(originalUserId) && StringUtils.isBlank(originalPassword)) {
				basicAuthentication.setValue(controller.getMessage("Windows"));
				customAuthentication.setValue(controller.getMessage("Windows"));
				toggleWindowsAuthentication(true, false);
			}

			if (originalEndpointType != null && originalEndpointType.equals(DatabaseSetupUtils.BIGQUERY)) {
				// A missing property shows as an empty field.
				bigQueryLocation.setValue(endpoint.getAdvancedProperty("google.bigquery.location", ""));
				bigQueryProjectId.setValue(endpoint.getAdvancedProperty("google.bigquery.project.id", ""));
				bigQuerySecurityPath.setValue(endpoint.getAdvancedProperty("google.bigquery.security.credentials.path", ""));
			}

			// Runs after every value is in place; the Test Connection button does not exist yet
			// during construction and is initialized in addComponentsToFooter.
			checkCompletion();

			// Deployed, remote or read-only endpoints get every input and both tabs disabled.
			// Later code uses endpointType.isEnabled() as the test for whether the endpoint is
			// editable.
			if (endpoint.isDeployed() || endpoint.isRemote() || readOnly) {
				// Disable all fields for deployed, remote or read-only endpoints
				endpointType.setEnabled(false);
				displayName.setEnabled(false);
				host.setEnabled(false);
				port.setEnabled(false);
				databaseName.setEnabled(false);
				databaseNameOptions.setEnabled(false);
				basicAuthentication.setEnabled(false);
				basicUserId.setEnabled(false);
				basicPassword.setEnabled(false);
				url.setEnabled(false);
				customAuthentication.setEnabled(false);
				bigQueryLocation.setEnabled(false);
				bigQueryProjectId.setEnabled(false);
				bigQuerySecurityPath.setEnabled(false);
				customUserId.setEnabled(false);
				customPassword.setEnabled(false);
				detailsTabSheet.getTabAt(0).setEnabled(false);
				detailsTabSheet.getTabAt(1).setEnabled(false);
			} else if (originalEndpointType == null) {
				openComboBox();
			}
		}
	}

	/**
	 * Sets the input's autocomplete attribute to one-time-code through JavaScript each time the
	 * field is attached.
	 */
	private void disableAutofill(TextFieldBase<?, ?> field) {
		field.addAttachListener((ComponentEventListener<AttachEvent> & Serializable) rawEvent -> {
			UI.getCurrent().getPage().executeJs("$0.setAttribute('autocomplete', 'one-time-code')", field.getElement());
		});
	}

	/**
	 * Copies the endpoint's current values into the original* fields, and resets
	 * previousConnectionSuccessful to match. Called when the layout is rebuilt and after a
	 * successful next(), so Cancel reverts to the state at that point.
	 */
	private void updateOriginalDetails() {
		// Update the original values for each field
		originalEndpointType = endpoint.getType();
		originalDisplayName = endpoint.getId();
		originalPlatform = endpoint.getDatabasePlatform(false);
		originalConnectionSuccessful = endpoint.isConnectionSuccessful();
		previousConnectionSuccessful = originalConnectionSuccessful;
		originalExceptionMessage = endpoint.getExceptionMessage();
		originalEndpointDetailsChanged = endpoint.endpointDetailsChanged();
		originalHost = endpoint.getHost();
		originalPort = endpoint.getPort();
		originalDatabaseName = endpoint.getDatabaseName();
		originalUseOracleServiceName = endpoint.isUseOracleServiceName();
		originalUrl = endpoint.getUrl();
		originalUserId = endpoint.getUserId();
		originalPassword = endpoint.getPassword();

		// BigQuery values are captured only for that type; discardChanges restores them under the
		// same condition.
		if (originalEndpointType != null && originalEndpointType.equals(DatabaseSetupUtils.BIGQUERY)) {
			originalBigQueryLocation = endpoint.getAdvancedProperty("google.bigquery.location");
			originalBigQueryProjectId = endpoint.getAdvancedProperty("google.bigquery.project.id");
			originalBigQuerySecurityPath = endpoint.getAdvancedProperty("google.bigquery.security.credentials.path");
		}
	}

	// Method to update the combo box containing the endpoint platform types.
	private void updateEndpointTypes(boolean hideWriteOnly) {
		// Show only the valid types in the combo box
		ComboBox.ItemFilter<DatabaseType> typeFilter = (ComboBox.ItemFilter<DatabaseType> & Serializable) (type, filterText) -> {
			return !CommonUiUtils.isFilteredOut(type.toString(), filterText);
		};
		// The selection is read before setItems and written back afterwards. The restore is
		// programmatic, so a non-null value is written into the endpoint again.
		DatabaseType selectedType = endpointType.getValue();
		List<DatabaseType> typeList = new ArrayList<>();
		if (hideWriteOnly) {
			for (DatabaseType type : DatabaseSetupUtils.databaseModuleIds.keySet()) {
				if (!type.isWriteOnly()) {
					typeList.add(type);
				}
			}
		} else {
			typeList.addAll(DatabaseSetupUtils.databaseModuleIds.keySet());
		}
		typeList.sort((lhs, rhs) -> lhs.getName().toLowerCase().compareTo(rhs.getName().toLowerCase()));
		endpointType.setItems(typeFilter, typeList);
		// Restore the original selection
		endpointType.setValue(selectedType);
	}

	// Update the connection failed layout to display the provided message if necessary
	final void updateConnectionFailedLayout(boolean visible, String exceptionMessage) {
		if (StringUtils.isNotBlank(exceptionMessage)) {
			connectionFailedSpan.setText(controller.getMessage("Endpoint connection failed: %s", exceptionMessage));
		} else {
			connectionFailedSpan.setText(controller.getMessage("Endpoint connection failed"));
		}
		connectionFailedLayout.setVisible(visible);
	}

	/**
	 * Mirrors isComplete onto the canvas's Next button and tooltip, and onto the Test Connection
	 * button when it exists.
	 */
	private void checkCompletion() {
		// Enable or disable the nav buttons as necessary
		boolean complete = isComplete();
		canvas.getNextButton().setEnabled(complete);
		canvas.setNextButtonTooltip(controller
				.getMessage(complete ? "Save any changes and proceed to the next screen" : "This endpoint's details are incomplete"));
		if (testConnectionButton != null) {
			testConnectionButton.setEnabled(complete);
			testConnectionTooltip.setText(complete ? "Test this endpoint's connection without saving any changes"
					: "This endpoint's details are incomplete");
		}
	}

	/**
	 * Complete means an endpoint, a type and a non-blank display name that passed validation. In
	 * custom mode a non-blank URL is also required, so a custom tab with an empty URL blocks Next.
	 */
	private boolean isComplete() {
		boolean complete = endpoint != null && endpointType.getValue() != null && StringUtils.isNotBlank(displayName.getValue()) && !displayName.isInvalid();
		if (endpoint != null && endpoint.isUsingCustomUrl()) {
			// If the user is using custom info, the URL is required.
			complete &= url != null && StringUtils.isNotBlank(url.getValue());
		}
		return complete;
	}

	/**
	 * Hides the four credential fields while Windows authentication is on. Enabling clears them,
	 * and the listeners write empty values into the endpoint. With updateUrl, the flag is appended
	 * on enable or every occurrence is removed on disable; for example
	 * "...;integratedSecurity=true" becomes "...".
	 */
	private void toggleWindowsAuthentication(boolean enabled, boolean updateUrl) {
		basicUserId.setVisible(!enabled);
		basicPassword.setVisible(!enabled);
		customUserId.setVisible(!enabled);
		customPassword.setVisible(!enabled);
		if (enabled) {
			if (updateUrl) {
				url.setValue(url.getValue() + ";integratedSecurity=true");
			}
			basicUserId.clear();
			basicPassword.clear();
			customUserId.clear();
			customPassword.clear();
		} else if (updateUrl) {
			url.setValue(url.getValue().replaceAll(";integratedSecurity=true", ""));
		}
	}

	private void updateUrl() {
		DatabaseType type = endpoint.getType();
		if (type != null) {
			String sampleUrl;
			// An ORACLE endpoint using a service name gets a slash-style template instead of the
			// mapped one.
			if (type.equals(DatabaseSetupUtils.ORACLE) && Boolean.TRUE.equals(endpoint.isUseOracleServiceName())) {
				sampleUrl = "jdbc:oracle:thin:@//127.0.0.1:1521/databasename";
			} else {
				sampleUrl = DatabaseSetupUtils.databaseToSampleUrlMap.get(type);
			}

			String portString = endpoint.getPort();
			if (StringUtils.isNotBlank(portString)) {
				// A localhost without a port gets the port inserted after it. Otherwise the first
				// ":" followed by the type's default port is replaced by the entered port.
				if (sampleUrl.contains("localhost") && !sampleUrl.contains("localhost:")) {
					sampleUrl = sampleUrl.replaceFirst("localhost", "localhost:" + portString);
				} else {
					String defaultPort = DatabaseSetupUtils.databaseToDefaultPortMap.get(type);
					sampleUrl = sampleUrl.replaceFirst(":" + defaultPort, ":" + portString);
				}
			}

			String host = endpoint.getHost();
			if (StringUtils.isNotBlank(host)) {
				// Only the first occurrence of each host placeholder is replaced.
				sampleUrl = sampleUrl.replaceFirst("localhost", host);
				sampleUrl = sampleUrl.replaceFirst("127.0.0.1", host);
				sampleUrl = sampleUrl.replaceFirst("endpoint", host);
			}

			String databaseName = endpoint.getDatabaseName();
			if (StringUtils.isNotBlank(databaseName)) {
				// In a "databasename=databasename" pair only the value is replaced; otherwise
				// every occurrence of the placeholder is replaced.
				if (sampleUrl.contains("databasename=databasename")) {
					sampleUrl = sampleUrl.replace("databasename=databasename", "databasename=" + databaseName);
				} else {
					sampleUrl = sampleUrl.replace("databasename", databaseName);
				}
			}

			if (type.equals(DatabaseSetupUtils.SQL_SERVER) || type.equals(DatabaseSetupUtils.SQL_SERVER_AZURE)) {
				// SQL Server types add the integrated-security flag when Windows authentication is
				// chosen.
				if (basicAuthentication.getValue().equals(controller.getMessage("Windows"))) {
					sampleUrl += ";integratedSecurity=true";
				}
			} else if (type.equals(DatabaseSetupUtils.RABBITMQ)) {
				String userId = endpoint.getUserId();
				if (StringUtils.isNotBlank(userId)) {
					sampleUrl = sampleUrl.replaceFirst("guest", userId);
				}
				String password = endpoint.getPassword();
				if (StringUtils.isNotBlank(password)) {
					sampleUrl = StringUtils.replaceOnce(sampleUrl, ":guest", ":" + password);
				}
			}

			url.setValue(sampleUrl);
		}
	}

	@Override
	public void addComponentsToFooter(HorizontalLayout footer) {
		// Footer buttons are added only outside the wizard, for undeployed endpoints that are
		// local or remote with a URL.
		if (!canvas.isInitialSetup() && !canvas.isAddingNewReplication() && !endpoint.isDeployed()
				&& (!endpoint.isRemote() || endpoint.getUrl() != null)) {
			// Outside of the setup wizard, for an endpoint that is not deployed (not a "node") and is not remote
			// (or whose url is available), display the 'Test Connection', 'Cancel' and 'OK' buttons.
			testConnectionButton = new Button(controller.getMessage("Test Connection"), (ComponentEventListener<ClickEvent<Button>> & Serializable) rawEvent -> {
				// doWork does nothing; the test runs in doUI while the progress dialog is shown.
				new InProgressDialog<>(controller.getMessage("Testing connection..."), new InProgressWorker<Object>() {
					@Override
					public Object doWork() {
						return null;
					}

					@Override
					public void doUI(Object data) {
						// The sticky flag is updated before the test, so OK and close still see
						// the edits. The test is forced and notifies, and it is not chained to
						// next().
						endpointDetailsChanged |= endpoint.endpointDetailsChanged();
						testConnection(true, true, false);
						redrawDiagramIfNecessary();
						updateConnectionFailedLayout(!endpoint.isConnectionSuccessful(), endpoint.getExceptionMessage());
					}
				}, controller.getBackgroundRefresherService(), null, false, false).show();
			});
			// The tooltip is attached to a wrapping Div; its text follows completion like the
			// button's enabled state.
			final Div testConnectionDiv = new Div(testConnectionButton);
			testConnectionDiv.getStyle().set("margin-right", "16px");
			testConnectionTooltip = Tooltip.forComponent(testConnectionDiv);

			// Cancel button discards any unsaved changes and closes the sidebar
			Button cancelButton = new Button(controller.getMessage("Cancel"), (ComponentEventListener<ClickEvent<Button>> & Serializable) rawEvent -> {
				// Cancel behaves like the close icon: edits are discarded and the sidebar closed.
				onCloseIconClick();
			});
			cancelButton.getStyle().set("margin-right", "16px");
			cancelButton.setTooltipText(controller.getMessage("Discard any unsaved changes and close the sidebar"));
			footer.add(testConnectionDiv, cancelButton);
			// Remote endpoints get no OK button.
			if (!endpoint.isRemote()) {
				Button okButton = new Button(controller.getMessage("OK"), (ComponentEventListener<ClickEvent<Button>> & Serializable) rawEvent -> {
					endpoint.setVisitedDefineEndpointScreen(true);
					canvas.closeSidebarAndClearSelection(false, false);
					// With changes, removeTablesIfNecessary retests and prunes write-only links
					// and the table cache is reset. Without changes only the diagram is redrawn.
					if (endpointDetailsChanged || endpoint.endpointDetailsChanged()) {
						// If endpoint details were changed, remove tables and test connection
						removeTablesIfNecessary(null);
						resetTables();
					} else {
						canvas.redrawDiagram();
					}
				});
				okButton.addThemeVariants(ButtonVariant.LUMO_PRIMARY);
				okButton.setTooltipText(controller.getMessage("Save any changes and close the sidebar"));
				footer.add(okButton);
			}
			// Sets the initial state here because checkCompletion ran before this button existed.
			boolean complete = isComplete();
			testConnectionButton.setEnabled(complete);
			testConnectionTooltip
					.setText(
							complete ? "Test this endpoint's connection without saving any changes"
									: "This endpoint's details are incomplete");
		}
	}

	// Test the connection and return whether the operation was successful
	final boolean testConnection(boolean force, boolean notify, boolean callNext) {
		// Any disconnected state re-arms the existing-installation notice.
		notifyAboutExistingInstallation |= !endpoint.isConnectionSuccessful();
		if (endpoint.endpointDetailsChanged()) {
			// If endpoint details were changed, reset the connection state and remove the exception
			endpoint.setConnectionSuccessful(false);
			endpoint.setDatabasePlatform(null);
			endpoint.setExceptionMessage(null);
		}

		if (endpoint.isConnectionSuccessful() && !force) {
			return true;
		}

		if (url.isEmpty() && detailsTabSheet.getTabAt(0).isSelected()) {
			// Call the update method if the URL isn't set (basic tab)
			updateUrl();
		}

		// The success notice appears only for forced tests that ask to notify.
		boolean notifyOnSuccess = force && notify;
		String exceptionMessage = DatabaseSetupUtils.testConnection(controller, endpointType.getValue(), url,
				endpoint.getUserId(), endpoint.getPassword(), callNext ? (Command & Serializable) () -> {
					// If requested, call the next method after the connection test succeeded
					next();
				} : null, null, false, notify, notify, true);
		// A null message means success; the message is stored either way so the banner can show
		// it.
		endpoint.setExceptionMessage(exceptionMessage);

		if (exceptionMessage == null) {
			// Successful connection
			endpoint.setConnectionSuccessful(true);
			if (notifyOnSuccess) {
				// A cached sym_node table on the connected platform is taken as an existing
				// installation. Editable endpoints then get the dialog instead of the plain
				// success toast.
				if (notifyAboutExistingInstallation && endpointType.isEnabled() && endpoint.getDatabasePlatform().getTableFromCache("sym_node", false) != null) {
					String description = controller.getMessage("Successfully connected to the database") + ". "
							+ controller.getMessage(
									"SymmetricDS is already installed on the '%s' endpoint. During deployment, if you choose this as the runtime database, any existing configuration will be overwritten.",
									endpoint.getId());
					new SymmetricDetectedDialog(description).open();
					notifyAboutExistingInstallation = false;
				} else {
					// Display a success message (unless a 'SymmetricDS Already Detected' notification was shown)
					CommonUiUtils.notify(controller.getMessage("Successfully connected to the database"));
				}
			}
		} else {
			endpoint.setConnectionSuccessful(false);
		}

		// Redraw the diagram if the connection success/failed state changes
		if (previousConnectionSuccessful != endpoint.isConnectionSuccessful()) {
			// For example, previously failed and now connected sets the flag; an unchanged result
			// leaves it as it was.
			redrawDiagram = true;
		}
		previousConnectionSuccessful = endpoint.isConnectionSuccessful();

		return endpoint.isConnectionSuccessful();
	}

	/**
	 * Refreshes the endpoints and redraws only after testConnection flagged a change, then clears
	 * the flag.
	 */
	final void redrawDiagramIfNecessary() {
		// Redraw the diagram (if necessary)
		if (redrawDiagram) {
			canvas.refreshEndpoints();
			canvas.redrawDiagram();
			redrawDiagram = false;
		}
	}

	@Override
	public void onAttach(AttachEvent event) {
		super.onAttach(event);
		// Each attach makes this screen's endpoint the canvas selection.
		canvas.setSelectedEndpoint(endpoint, true);

		// On later attaches the first screen refreshes its list and leaves out write-only types
		// when the second endpoint's type is write-only.
		if (!event.isInitialAttach()) {
			if (isFirst && canvas.getSecondEndpoint() != null) {
				updateEndpointList(null);
				DatabaseType secondType = canvas.getSecondEndpoint().getType();
				updateEndpointTypes(secondType != null ? secondType.isWriteOnly() : false);
			}
			canvas.updateSidebarHeader();
		}
	}

	/**
	 * Opens the type dropdown if it is visible and empty, or else the endpoint selector if it is
	 * empty. The setTimeout defers the opening to a later browser task.
	 */
	private void openComboBox() {
		if (endpointType != null && endpointType.isVisible() && endpointType.isEmpty()) {
			endpointType.getElement().executeJs("setTimeout(() => this.opened = true, 0);");
		} else if (endpointComboBox != null && endpointComboBox.isEmpty()) {
			endpointComboBox.getElement().executeJs("setTimeout(() => this.opened = true, 0);");
		}
	}

	public boolean isFirst() {
		return isFirst;
	}

	public boolean hasNextButtonBeenClicked() {
		return hasNextButtonBeenClicked;
	}

	/**
	 * The first screen is stepper step 0 and the second is step 1.
	 */
	@Override
	public int getProgressStepperIndex() {
		return isFirst ? 0 : 1;
	}

	@Override
	public boolean isNextEnabled() {
		return isComplete();
	}

	/**
	 * The first screen has no Previous button.
	 */
	@Override
	public boolean isPreviousEnabled() {
		return !isFirst;
	}

	@Override
	public boolean isPreviousVisible() {
		return !isFirst;
	}

	/**
	 * Advances the wizard and returns null, because navigation goes through canvas.nextScreen.
	 * Editable endpoints, other than a second screen reusing the first endpoint, are tested in a
	 * progress dialog before moving on. The others skip the test.
	 */
	@Override
	public ISidebarScreen next() {
		endpoint.setVisitedDefineEndpointScreen(true);
		if (endpointType.isEnabled() && (isFirst || !endpoint.equals(canvas.getFirstEndpoint()))) {
			new InProgressDialog<>(getVerificationMessage(), new InProgressWorker<Object>() {
				@Override
				public Object doWork() {
					// Changed details reset the table cache before the test.
					endpointDetailsChanged |= endpoint.endpointDetailsChanged();
					if (endpointDetailsChanged) {
						// If endpoint details were changed, reset the tables
						resetTables();
					}
					return null;
				}

				@Override
				public void doUI(Object data) {
					// Not forced: an endpoint still connected with unchanged details is not
					// retested.
					boolean connectionSuccessful = testConnection(false, true, true);

					// Redraw the diagram (necessary if the endpoint was new)
					redrawDiagramIfNecessary();

					if (connectionSuccessful) {
						// Proceed to the next screen
						endpoint.setEndpointDetailsChanged(false);
						canvas.getProgressStepper().setStepComplete(getProgressStepperIndex());
						if (notifyAboutExistingInstallation && endpoint.getDatabasePlatform().getTableFromCache("sym_node", false) != null) {
							new SymmetricDetectedDialog(
									controller.getMessage("SymmetricDS is already installed on the '%s' endpoint. During deployment, "
											+ "if you choose this as the runtime database, any existing configuration will be overwritten.", endpoint.getId()))
															.open();
							notifyAboutExistingInstallation = false;
						}
						// Proceed to the next screen, moving on to the second endpoint if we're on the
						// first screen, or to selecting tables if we're on the second.
						if (isFirst) {
							// This is the first screen, create the second screen if necessary and proceed.
							if (secondDefineEndpointScreen == null) {
								// The second screen is built once and reused, so its state
								// survives going back and forth.
								secondDefineEndpointScreen = new DefineEndpointScreen(controller, canvas, false);
							}
							canvas.nextScreen(secondDefineEndpointScreen);
						} else {
							// This is the second screen, move to select tables and proceed.
							canvas.nextScreen(new SelectTablesScreen(controller, canvas));
						}
						// Update the original values based on the current values
						updateOriginalDetails();
						// The snapshot refresh just above makes later reverts return to this
						// state, and this flag keeps discardChanges from deleting the endpoint.
						hasNextButtonBeenClicked = true;
					}
				}
			}, controller.getBackgroundRefresherService(), null, false, false).show();
		} else {
			// Redraw the diagram (necessary if the endpoint was new)
			redrawDiagramIfNecessary();
			// Read-only or multi-primary endpoints move on without a connection test.
			canvas.getProgressStepper().setStepComplete(getProgressStepperIndex());

			if (isFirst) {
				if (secondDefineEndpointScreen == null) {
					secondDefineEndpointScreen = new DefineEndpointScreen(controller, canvas, false);
				}
				canvas.nextScreen(secondDefineEndpointScreen);
			} else {
				canvas.nextScreen(new SelectTablesScreen(controller, canvas));
			}
			hasNextButtonBeenClicked = true;
		}
		return null;
	}

	private String getVerificationMessage() {
		// The text depends on whether any tables are configured on the endpoint.
		return controller.getMessage(endpoint.areAnyTablesConfigured() ? "Verifying configuration..." : "Testing connection...");
	}

	/**
	 * Drops cached table metadata and sets the source-table state back to unknown (null).
	 */
	private void resetTables() {
		endpoint.clearTableCache();
		endpoint.setSourceTablesExist(null);
	}

	@Override
	public boolean last() {
		// Marks this step complete and redraws; returning true reports the wizard as finished at
		// this screen.
		canvas.getProgressStepper().setStepComplete(getProgressStepperIndex());
		canvas.redrawDiagram();
		return true;
	}

	/**
	 * Reverts the second screen first, allowing deletion but without closing or refreshing. Then
	 * this screen reverts, closes the sidebar, deletes if needed and redraws once.
	 */
	@Override
	public void onCloseIconClick() {
		if (endpoint != null) {
			endpoint.setVisitedDefineEndpointScreen(true);
		}
		if (secondDefineEndpointScreen != null) {
			secondDefineEndpointScreen.discardChanges(false, true, false);
			if (secondDefineEndpointScreen.endpoint != null) {
				secondDefineEndpointScreen.endpoint.setVisitedDefineEndpointScreen(true);
			}
		}

		// Make sure the changes are discarded and the canvas refreshed when the 'X' icon is clicked
		discardChanges(true, true, true);
	}

	// Discard any changes made to the endpoint details
	private void discardChanges(boolean closeSidebarAndClearSelection, boolean deleteIfNecessary, boolean refreshCanvas) {
		// A changed name is reverted only if it was editable. Links from any endpoint pointing at
		// this guid get their target id reverted too, and so does the stepper step.
		if (endpoint != null && displayName.isEnabled() && !StringUtils.equals(endpoint.getId(), originalDisplayName)) {
			// Revert the endpoint name if it was changed
			endpoint.setId(originalDisplayName);
			for (ConfigCanvasEndpoint otherEndpoint : canvas.getEndpointList()) {
				ConfigCanvasLink link = otherEndpoint.getLink(endpoint.getGuid());
				if (link != null) {
					link.setTargetEndpointId(originalDisplayName);
				}
			}
			canvas.getProgressStepper().setStepName(isFirst ? 0 : 1, originalDisplayName);
		}

		if (closeSidebarAndClearSelection) {
			canvas.closeSidebarAndClearSelection(false, false);
		}

		// Revert any other changed values as necessary
		if (endpoint != null && endpointType.isEnabled()) {

			endpoint.setType(originalEndpointType);
			endpoint.setHost(originalHost);
			endpoint.setPort(originalPort);
			endpoint.setDatabaseName(originalDatabaseName);
			endpoint.setUseOracleServiceName(originalUseOracleServiceName);
			endpoint.setUserId(originalUserId);
			endpoint.setPassword(originalPassword);
			endpoint.setUrl(originalUrl);
			if (originalEndpointType != null && originalEndpointType.equals(DatabaseSetupUtils.BIGQUERY)) {
				endpoint.setAdvancedProperty("google.bigquery.location", originalBigQueryLocation);
				endpoint.setAdvancedProperty("google.bigquery.project.id", originalBigQueryProjectId);
				endpoint.setAdvancedProperty("google.bigquery.security.credentials.path", originalBigQuerySecurityPath);
			}
			endpoint.setDatabasePlatform(originalPlatform);
			// No snapshot is kept for the default catalog and schema, so they are reset to null.
			endpoint.setDefaultCatalog(null);
			endpoint.setDefaultSchema(null);
			endpoint.setConnectionSuccessful(originalConnectionSuccessful);
			endpoint.setExceptionMessage(originalExceptionMessage);
			endpoint.setEndpointDetailsChanged(originalEndpointDetailsChanged);
		}

		// Delete the newly-created endpoint if necessary
		if (deleteIfNecessary && !hasNextButtonBeenClicked && endpointComboBox != null && canvas.getEndpointList().size() > 2) {
			deleteEndpointOrLink(endpointComboBox.getValue());
		}

		if (refreshCanvas) {
			// Redraw the canvas after the changes have been discarded
			canvas.refreshEndpoints();
			canvas.redrawDiagram();
		}
	}

	@Override
	public void onClose(boolean endpointDeleted, Command callback) {
		if (endpoint != null) {
			endpoint.setVisitedDefineEndpointScreen(true);
		}

		// A rename counts only for renamable endpoints and assumes such an endpoint has an id.
		boolean displayNameChanged = endpoint != null && endpoint.isRenamable() && !endpoint.getId().equals(originalDisplayName);
		// Local undeployed endpoints, and remote ones that were renamed, are checked for unsaved
		// changes. Any other case runs the callback directly, without super.onClose.
		if (endpoint != null && !endpoint.isDeployed() && (!endpoint.isRemote() || displayNameChanged)) {
			endpointDetailsChanged |= endpoint.endpointDetailsChanged();
			// A deleted endpoint, no changes, or a read-only form closes normally.
			if (endpointDeleted || (!endpointDetailsChanged && !displayNameChanged) || !endpointType.isEnabled()) {
				// No unsaved changes (or the endpoint was deleted), so close normally.
				super.onClose(endpointDeleted, callback);
			} else {
				// If the sidebar is being closed but changes were made, display a save/discard dialog.
				ConfirmDialog confirmSaveDialog = new ConfirmDialog(controller.getMessage("Unsaved Changes"), controller
						.getMessage("The Define Endpoint sidebar has unsaved changes. Would you like to save these changes or discard them?"),
						controller.getMessage("Save"), (ComponentEventListener<ConfirmDialog.ConfirmEvent> & Serializable) rawEvent -> {
							// Call the callback (if necessary) after the connection test and save operations complete
							if (endpointDetailsChanged) {
								// Save with changed details retests and prunes links before the
								// callback. A rename alone is already on the endpoint, so only the
								// callback and a redraw are needed.
								removeTablesIfNecessary(callback);
								resetTables();
							} else {
								if (callback != null) {
									callback.execute();
								}
								canvas.redrawDiagram();
							}
						});
				Button discardButton = new Button(controller.getMessage("Discard"));
				discardButton.addThemeVariants(ButtonVariant.LUMO_TERTIARY_INLINE);
				discardButton.getStyle().set("margin-right", "16px");
				confirmSaveDialog.setRejectable(true);
				confirmSaveDialog.setRejectButton(discardButton);
				// Discard restores the snapshot, allows deleting an abandoned endpoint, redraws,
				// then runs the callback.
				confirmSaveDialog.addRejectListener((ComponentEventListener<ConfirmDialog.RejectEvent> & Serializable) rawEvent -> {
					// Discard changes (and call the callback, if necessary)
					discardChanges(false, true, true);
					if (callback != null) {
						callback.execute();
					}
				});
				confirmSaveDialog.open();
			}
		} else {
			// Nothing to save, just proceed.
			if (callback != null) {
				callback.execute();
			}
		}
	}

	/**
	 * For an editable endpoint with changes, retests the connection in a progress dialog. On
	 * success it clears the changed flag and, for a write-only endpoint, removes links in both
	 * directions with every write-only endpoint. In all other cases the callback runs immediately.
	 */
	private void removeTablesIfNecessary(Command callback) {
		if (endpoint != null && endpointType.isEnabled() && (endpointDetailsChanged || endpoint.endpointDetailsChanged())) {
			// If the endpoint details changed and fields are enabled, test the connection and, if the endpoint
			// is write-only, remove its links to other write-only endpoints.
			new InProgressDialog<>(getVerificationMessage(), new InProgressWorker<Boolean>() {
				@Override
				public Boolean doWork() {
					String endpointGuid = endpoint.getGuid();
					// Not forced and without notifications; a missing type counts as failure.
					if (endpointType.getValue() != null && testConnection(false, false, false)) {
						endpoint.setEndpointDetailsChanged(false);

						if (endpoint.isWriteOnly()) {
							// Remove any existing write-only source endpoints that are no longer valid
							Set<ConfigCanvasEndpoint> writeOnlyEndpointSet = canvas.getEndpointList().stream().filter(endpoint -> endpoint.isWriteOnly()).collect(Collectors.toSet());
							for (ConfigCanvasEndpoint writeOnlyEndpoint : writeOnlyEndpointSet) {
								endpoint.removeLink(writeOnlyEndpoint.getGuid());
								writeOnlyEndpoint.removeLink(endpointGuid);
							}
						}

						return true;
					} else {
						return false;
					}
				}

				@Override
				public void doUI(Boolean connectionSuccessful) {
					// Wraps the callback so the endpoints are refreshed and the diagram redrawn
					// after it, whatever the outcome.
					Command callbackWrapper = (Command & Serializable) () -> {
						if (callback != null) {
							callback.execute();
						}

						// Redraw the diagram in case the write-only source endpoints changed (or the connection failed)
						canvas.refreshEndpoints();
						canvas.redrawDiagram();
						redrawDiagram = false;
					};

					if (!connectionSuccessful) {
						// Disable the remaining progress stepper steps if the connection failed
						if (canvas.isInitialSetup() || canvas.isAddingNewReplication()) {
							// A failed test inside the wizard makes steps 2 to 4 inactive.
							canvas.getProgressStepper().setStepInactive(2);
							canvas.getProgressStepper().setStepInactive(3);
							canvas.getProgressStepper().setStepInactive(4);
						}
						callbackWrapper.execute();
					} else if (notifyAboutExistingInstallation && endpointType.isEnabled() && endpoint.getDatabasePlatform() != null
							&& endpoint.getDatabasePlatform().getTableFromCache("sym_node", false) != null) {
						// The existing-installation dialog runs the wrapper when OK is clicked, so
						// the callback waits for the user.
						new SymmetricDetectedDialog(
								controller.getMessage("SymmetricDS is already installed on the '%s' endpoint. During deployment, "
										+ "if you choose this as the runtime database, any existing configuration will be overwritten.", endpoint.getId()), callbackWrapper, true)
														.open();
						notifyAboutExistingInstallation = false;
					} else {
						callbackWrapper.execute();
					}
				}
			}, controller.getBackgroundRefresherService()).show();
		} else {
			if (callback != null) {
				callback.execute();
			}
			// Nothing was retested, so no redraw is pending.
			redrawDiagram = false;
		}
	}

	@Override
	public String getNextButtonTooltip() {
		// The text follows isComplete, so it matches the Next button's state.
		return controller
				.getMessage(isNextEnabled() ? "Save any changes and proceed to the next screen" : "This endpoint's details are incomplete");
	}

	@Override
	public String getPreviousButtonTooltip() {
		return controller.getMessage("Save any changes and go back to the previous screen");
	}

	@Override
	public String getCloseIconTooltip() {
		return controller.getMessage("Discard any unsaved changes and close the sidebar");
	}

	@Override
	public String getDocAnchor() {
		// Documentation anchor for the endpoint connection section of the user guide.
		return "/doc/html/user-guide.html#_connect_to_the_first_endpoint";
	}

	// Dialog that gets displayed when SymmetricDS is detected in the endpoint
	class SymmetricDetectedDialog extends NoPaddingDialog {

		private static final long serialVersionUID = 1L;

		/**
		 * Short form with no callback; OK still opens the second screen's empty dropdown when that
		 * screen exists.
		 */
		public SymmetricDetectedDialog(String description) {
			this(description, null, true);
		}

		/**
		 * Non-modal notice that cannot be closed with Esc or an outside click; the CSS classes
		 * show a backdrop and keep it in front. OK closes it, runs the callback, and then
		 * optionally opens the second screen's empty dropdown. As an inner class it reads
		 * controller and secondDefineEndpointScreen from the enclosing screen.
		 */
		public SymmetricDetectedDialog(String description, Command callback, boolean openComboBoxIfNecessary) {
			super(controller.getMessage("Found Existing Installation"), controller.getContextPath());

			setWidth("500px");

			setModal(false);
			setCloseOnEsc(false);
			setCloseOnOutsideClick(false);
			addClassNames("show-backdrop", "show-in-foreground");

			mainLayout.add(new Span(description));
			getFooter().add(UiUtils.createPrimaryButton(controller.getMessage("OK"), (ComponentEventListener<ClickEvent<Button>> & Serializable) rawEvent -> {
				close();
				if (callback != null) {
					callback.execute();
				}
				if (openComboBoxIfNecessary && secondDefineEndpointScreen != null) {
					secondDefineEndpointScreen.openComboBox();
				}
			}, false));
		}
	}
}
