/*
 * Builds the deploy wizard step that lists every endpoint in a sortable grid and lets the user
 * set, per endpoint, its location, capture type, sync URL, runtime database, external id and
 * registration server. Each local endpoint gets a permission check queued on the controller's
 * background refresher, and a trigger-based local endpoint that passes is then given a performance
 * test. Each callback refreshes its grid row and recomputes the wizard's Next and Finish state.
 * The inner dialogs edit one endpoint in place, refresh the grid and rerun checks when a change
 * affects the database connection. All of them share the endpoint list from the wizard context,
 * the grid and a single error notification, and leaving through next() cancels the background work
 * started here.
 */
package com.norsator.symmetric.console.ui.wizard.deploy;

import com.norsator.symmetric.console.common.IBackgroundRefreshable;
import com.norsator.symmetric.console.ui.canvas.ConfigCanvasEndpoint;
import com.norsator.symmetric.console.ui.common.DatabaseSetupUtils;
import com.norsator.symmetric.console.ui.common.DatabaseSetupUtils.DatabaseType;
import com.norsator.symmetric.console.ui.common.IUIController;
import com.norsator.symmetric.console.ui.common.InProgressDialog;
import com.norsator.symmetric.console.ui.common.InProgressDialog.InProgressWorker;
import com.norsator.symmetric.console.ui.common.NoPaddingDialog;
import com.norsator.symmetric.console.ui.common.UiUtils;
import com.norsator.symmetric.console.ui.screen.manage.DatabasePerformanceDialog;
import com.vaadin.flow.component.AbstractField;
import com.vaadin.flow.component.AbstractField.ComponentValueChangeEvent;
import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.HasValue.ValueChangeEvent;
import com.vaadin.flow.component.HasValue.ValueChangeListener;
import com.vaadin.flow.component.Key;
import com.vaadin.flow.component.KeyModifier;
import com.vaadin.flow.component.ShortcutRegistration;
import com.vaadin.flow.component.Shortcuts;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.button.ButtonVariant;
import com.vaadin.flow.component.checkbox.Checkbox;
import com.vaadin.flow.component.combobox.ComboBox;
import com.vaadin.flow.component.combobox.ComboBox.ItemFilter;
import com.vaadin.flow.component.contextmenu.ContextMenu;
import com.vaadin.flow.component.formlayout.FormLayout;
import com.vaadin.flow.component.formlayout.FormLayout.ResponsiveStep;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.grid.Grid.Column;
import com.vaadin.flow.component.grid.Grid.SelectionMode;
import com.vaadin.flow.component.html.Anchor;
import com.vaadin.flow.component.html.Div;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.icon.Icon;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.notification.Notification;
import com.vaadin.flow.component.orderedlayout.FlexComponent.Alignment;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.radiobutton.RadioButtonGroup;
import com.vaadin.flow.component.radiobutton.RadioGroupVariant;
import com.vaadin.flow.component.select.Select;
import com.vaadin.flow.component.shared.Tooltip;
import com.vaadin.flow.component.tabs.TabSheet;
import com.vaadin.flow.component.textfield.PasswordField;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.data.binder.Binder;
import com.vaadin.flow.data.renderer.ComponentRenderer;
import com.vaadin.flow.data.value.ValueChangeMode;
import com.vaadin.flow.function.SerializableFunction;
import com.vaadin.flow.server.Command;
import com.vaadin.flow.server.VaadinService;

import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledFuture;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.norsator.db.platform.PermissionResult;
import org.norsator.db.platform.PermissionResult.PermissionCategory;
import org.norsator.db.platform.PermissionResult.Status;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.vaadin.ui.common.CommonUiUtils;
import org.norsator.vaadin.ui.common.Label;

public class EndpointScreen extends AbstractDeployWizardScreen {
    private static final long serialVersionUID = 1L;
    /**
     * Field initializers run after the superclass constructor returns, so the inherited controller
     * is already set when these localized labels are read. NA is also the sort key for every cell
     * that shows N/A.
     */
    private final String LOCAL = controller.getMessage("Local");
    private final String REMOTE = controller.getMessage("Remote");
    private final String NA = controller.getMessage("N/A");
    /**
     * The grid is given this list directly, and every toggle and dialog changes its endpoint
     * objects in place rather than copying them.
     */
    private List<DeployWizardEndpoint> endpointList;
    /**
     * Holds the license violation panel, if there is one. Its child count is the violation flag
     * that updateNextButtonEnabled and the Ctrl+S shortcut both read.
     */
    private VerticalLayout licenseViolationLayout;
    private Grid<DeployWizardEndpoint> grid;
    /**
     * Columns shown only while Show advanced is checked. The list holds Group Id, Registration
     * Server (first deployment only) and Registers With.
     */
    private List<Column<DeployWizardEndpoint>> advancedColumnList;
    /**
     * Ctrl+S registration for this screen, removed in next() before the screen is left.
     */
    private ShortcutRegistration shortcut;
    /**
     * Result of the last updateNextButtonEnabled pass, read by the shortcut handler. It is true on
     * a non-first deployment even when every endpoint is remote.
     */
    private boolean foundLocalEndpoint;
    /**
     * Last error notification opened by a background callback. A new one is opened only when this
     * is null or already closed, so a burst of failures shows one popup.
     */
    private Notification errorNotification;

    public EndpointScreen(DeployWizard wizard, IUIController controller) {
        super(wizard, controller, controller.getMessage("Endpoint Summary"),
                controller.getMessage("Determine how the following endpoints will be deployed and ensure that the "
                        + "required permissions have been granted."));
        advancedColumnList = new ArrayList<>();
        endpointList = wizard.getContext().getEndpointList();

        licenseViolationLayout = new VerticalLayout();
        licenseViolationLayout.setMargin(false);
        licenseViolationLayout.setPadding(false);
        // Called before the grid exists. updateViolationLayout ends in updateNextButtonEnabled,
        // which reads only the endpoint list and this layout, so it does not need the grid yet.
        updateViolationLayout();

        HorizontalLayout advancedLayout = new HorizontalLayout();
        advancedLayout.setDefaultVerticalComponentAlignment(Alignment.END);
        // Filled and added only on a non-first deployment. It starts hidden, and the Show advanced
        // checkbox reveals it together with the advanced columns.
        Span rootRegistrationServerSpan = new Span();
        if (!wizard.getContext().isFirstDeployment()) {
            rootRegistrationServerSpan.setText(controller.getMessage(
                    "The '%s' endpoint is the root registration server.", 
                    wizard.getContext().getRootRegistrationServerId()));
            advancedLayout.add(rootRegistrationServerSpan);
            rootRegistrationServerSpan.setVisible(false);
        }
        // An empty expanding span pushes the checkbox to the right end of the row.
        advancedLayout.addAndExpand(new Span());
        advancedLayout.add(new Checkbox(controller.getMessage("Show advanced"),
                (ValueChangeListener<ComponentValueChangeEvent<Checkbox, Boolean>> & Serializable) event -> {
                    boolean showAdvanced = event.getValue();
                    rootRegistrationServerSpan.setVisible(showAdvanced && !wizard.getContext().isFirstDeployment());
                    for (Column<DeployWizardEndpoint> advancedColumn : advancedColumnList) {
                        advancedColumn.setVisible(showAdvanced);
                    }
                    // Hiding or showing auto-width columns changes how the remaining width is
                    // split, so the widths are recomputed.
                    grid.recalculateColumnWidths();
                }));

        // The grid must exist before the loop below, because checkPermissions refreshes the
        // endpoint's row and recalculates column widths.
        grid = new Grid<>();
        boolean checkingPermissions = false;
        // Every local endpoint starts a full permission check, and its UI callback later calls
        // updateFinishButtonVisibility. When no endpoint is local, no callback will run, so Finish
        // visibility is computed directly below.
        for (DeployWizardEndpoint endpoint : endpointList) {
            if (!endpoint.isRemote()) {
                checkPermissions(endpoint, false);
                checkingPermissions = true;                
            }
        }
        if (!checkingPermissions) {
            updateFinishButtonVisibility();
        }
        grid.setSizeFull();
        grid.setSelectionMode(SelectionMode.NONE);
        // Remote rows get the 'disabled' part name so they can be styled apart from local rows,
        // which get an empty part name.
        grid.setPartNameGenerator((SerializableFunction<DeployWizardEndpoint, String> & Serializable) endpoint -> {
            return endpoint.isRemote() ? "disabled" : "";
        });

        grid.addComponentColumn(endpoint -> createIconLayout(new Span(endpoint.getExternalId()),
                createEditIcon(controller.getMessage("Edit External Id"),
                        (ComponentEventListener<ClickEvent<Icon>> & Serializable) event -> {
                            new ExternalIdDialog(endpoint).open();
                        })))
                .setComparator((endpoint1, endpoint2) -> {
                    // Case-insensitive, so 'alpha' and 'Beta' sort as alpha, Beta instead of by
                    // code point.
                    return endpoint1.getExternalId().compareToIgnoreCase(endpoint2.getExternalId());
                })
                .setHeader(controller.getMessage("External Id"));

        grid.addComponentColumn(endpoint -> {
            DatabaseType type = endpoint.getType();
            if (type != null) {
                return createIconLayout(UiUtils.getEndpointIcon(controller.getContextPath(), type), new Span(type.getName()));
            } else {
                return new Span(controller.getMessage("Not specified"));
            }
        })
                .setComparator((endpoint1, endpoint2) -> {
                    // Endpoints without a type sort under the empty string, which places them
                    // before every named type.
                    String name1 = endpoint1.getType() != null ? endpoint1.getType().getName() : "";
                    String name2 = endpoint2.getType() != null ? endpoint2.getType().getName() : "";
                    return name1.compareTo(name2);
                })
                .setHeader(controller.getMessage("Endpoint Type"));

        // The capture type can be edited only on a local endpoint that has a type and whose type
        // is not write-only. Write-only types show the value without an edit icon, and remote or
        // untyped rows show N/A.
        grid.addComponentColumn(endpoint -> {
            if (!endpoint.isRemote() && endpoint.getType() != null) {
                if (endpoint.getType().isWriteOnly()) {
                    return new Span(endpoint.getCaptureType());
                } else {
                    return createIconLayout(new Span(endpoint.getCaptureType()),
                            createEditIcon(controller.getMessage("Edit Capture Type"),
                                    (ComponentEventListener<ClickEvent<Icon>> & Serializable) event -> {
                                        new CaptureTypeDialog(endpoint).open();
                                    }));
                }
            } else {
                return new Span(NA);
            }
        })
                .setComparator((endpoint1, endpoint2) -> {
                    // Mirrors the renderer: rows that display N/A sort by the localized N/A text,
                    // in plain string order among the capture type names.
                    String type1 = endpoint1.isRemote() || endpoint1.getType() == null ? NA : endpoint1.getCaptureType();
                    String type2 = endpoint2.isRemote() || endpoint2.getType() == null ? NA : endpoint2.getCaptureType();
                    return type1.compareTo(type2);
                })
                .setHeader(controller.getMessage("Capture Type"));

        grid.addComponentColumn(endpoint -> {
            if (endpoint.isRemote()) {
                return new Span(NA);
            } else {
                Component icon = createIcon(VaadinIcon.FILE_SEARCH, null,
                        controller.getMessage("View permissions check results"),
                        (ComponentEventListener<ClickEvent<Icon>> & Serializable) event -> {
                            new PermissionsDialog(endpoint).open();
                        });
                Span span;
                // Status comes from the two result lists. It is Passed when the endpoint reports
                // passing. It is Checking while the application list is empty, or while a runtime
                // URL is set and the runtime list is empty, which is the state checkPermissions
                // leaves them in before queuing work. Anything else is Failed. While checking, a
                // spinner replaces the results icon.
                if (endpoint.passedPermissionsChecks()) {
                    span = new Span(controller.getMessage("Passed"));
                    span.getStyle().set("color", "var(--lumo-success-text-color)");
                } else if (endpoint.getPermissionResultList().isEmpty()
                        || (endpoint.getRuntimeUrl() != null && endpoint.getRuntimePermissionResultList().isEmpty())) {
                    span = new Span(controller.getMessage("Checking"));
                    icon = UiUtils.getSpinnerIcon("24px", "inherit");
                } else {
                    span = new Span(controller.getMessage("Failed"));
                    span.getStyle().set("color", "var(--lumo-error-text-color)");
                }
                return createIconLayout(span, icon);
            }
        })
                .setHeader(controller.getMessage("Permissions"));
        
        grid.addComponentColumn(endpoint -> {
            // Only local trigger-based rows get a performance cell. A result is awaited only when
            // connection details are present, no exception is recorded, and permissions either
            // passed or have not produced results yet. Otherwise an error icon names the missing
            // prerequisite.
            if (!endpoint.isRemote() && "Trigger-based".equals(endpoint.getCaptureType())) {
                boolean missingConnectionInfo = endpoint.getType() == null || StringUtils.isBlank(endpoint.getUrl());
                if (!missingConnectionInfo && endpoint.getExceptionMessage() == null &&
                        (endpoint.passedPermissionsChecks() || endpoint.getPermissionResultList().isEmpty())) {
                    EndpointPerformanceDialog dialog = endpoint.getPerformanceTestDialog();
                    if (dialog != null) {                        
                        float rating = dialog.getOverallRating();
                        // A negative rating means no result yet. Ratings map to three faces: below
                        // 3 frowns in the error color, 8 and above smiles, and anything between is
                        // neutral. For example, 2.5 frowns, 5 is neutral and 8 smiles.
                        if (rating >= 0) {
                            VaadinIcon icon = VaadinIcon.MEH_O;
                            String iconColor = "var(--lumo-success-color)";
                            if (rating < 3) {
                                icon = VaadinIcon.FROWN_O;
                                iconColor = "var(--lumo-error-color)";
                            } else if (rating >= 8) {
                                icon = VaadinIcon.SMILEY_O;
                            }
                            return createIcon(icon, iconColor, controller.getMessage("View performance test results"),
                                    (ComponentEventListener<ClickEvent<Icon>> & Serializable) event -> {
                                dialog.open();
                                dialog.updateItems(dialog.getResultsList());
                            });
                        } else if (dialog.getException() != null) {
                            Icon icon = createIcon(VaadinIcon.EXCLAMATION_CIRCLE, "var(--lumo-error-color)", null, null);
                            icon.setTooltipText(controller.getMessage("Error when running performance test: %s",
                                    dialog.getException().getMessage()));
                            return icon;
                        }
                    }
                    // Reached when there is no test dialog yet, or when the dialog has neither a
                    // rating nor an exception.
                    return UiUtils.getSpinnerIcon("24px", "inherit");
                } else {
                    Icon icon = createIcon(VaadinIcon.EXCLAMATION_CIRCLE, "var(--lumo-error-color)", null, null);
                    icon.setTooltipText(controller.getMessage(
                            missingConnectionInfo ? "Requires valid connection details" : "Requires permissions"));
                    return icon;
                }
            } else {
                return new Span();
            }
        })
                .setComparator((endpoint1, endpoint2) -> {
                    // Rows without a test dialog sort as -2, so they come before every row whose
                    // dialog holds a rating of 0 or more.
                    float rating1 = endpoint1.getPerformanceTestDialog() != null ?
                            endpoint1.getPerformanceTestDialog().getOverallRating() : -2;
                    float rating2 = endpoint2.getPerformanceTestDialog() != null ?
                            endpoint2.getPerformanceTestDialog().getOverallRating() : -2;
                    return Float.compare(rating1, rating2);
                })
                .setHeader(controller.getMessage("Performance"));
        
        grid.addComponentColumn(endpoint -> createIconLayout(
                new Span(endpoint.isRemote() ? REMOTE : LOCAL),
                createIcon(VaadinIcon.RANDOM, null, controller.getMessage(endpoint.isRemote() ?
                        "Switch the Location to Local" : "Switch the Location to Remote"),
                        (ComponentEventListener<ClickEvent<Icon>> & Serializable) event -> {
                    // Flips the location, then reconciles background work and the registration
                    // tree with the new value.
                    endpoint.setRemote(!endpoint.isRemote());
                    if (endpoint.isRemote()) {
                        // A remote row shows N/A for permissions and performance, so any check or
                        // test still running for it is cancelled.
                        if (endpoint.getPermissionsCheckFuture() != null) {
                            endpoint.getPermissionsCheckFuture().cancel(true);
                        }
                        if (endpoint.getPerformanceTestDialog() != null) {
                            endpoint.getPerformanceTestDialog().cancelTest();
                        }
                        // Only a former root (null registersWith) needs a replacement. This
                        // endpoint is already remote, so the loop skips it. When no endpoint
                        // qualifies, no new root is set.
                        if (endpoint.getRegistersWith() == null) {
                            // Pick the first local endpoint with connection details as the new root
                            for (DeployWizardEndpoint otherEndpoint : endpointList) {
                                if (!otherEndpoint.isRemote() && otherEndpoint.getType() != null &&
                                        StringUtils.isNotBlank(otherEndpoint.getUrl())) {
                                    setRootRegistrationServer(otherEndpoint);
                                    break;
                                }
                            }
                        }
                    } else {
                        // When the endpoint becomes local and has not passed its permissions, they
                        // are rerun; the check's callback then starts the performance test. When
                        // it has passed, only the test is rerun, and only if it never produced a
                        // rating or was cancelled.
                        if (!endpoint.passedPermissionsChecks()) {
                            checkPermissions(endpoint, false);
                        } else if (endpoint.getPerformanceTestDialog() == null ||
                                endpoint.getPerformanceTestDialog().isCancelled() ||
                                endpoint.getPerformanceTestDialog().getOverallRating() < 0) {
                            testPerformance(endpoint, false);
                        }
                        // On a first deployment, an endpoint with connection details that becomes
                        // local is made root when no local endpoint is root yet. For example, with
                        // A and B both remote, switching A to local makes A root and points B at
                        // A's group.
                        if (wizard.getContext().isFirstDeployment() && endpoint.getType() != null &&
                                StringUtils.isNotBlank(endpoint.getUrl()) &&
                                endpointList.stream().noneMatch(e -> !e.isRemote() && e.getRegistersWith() == null)) {
                            setRootRegistrationServer(endpoint);
                        }
                    }
                    // Location feeds the license check, the Next and Finish state and other rows'
                    // registration columns, so all of them are refreshed, not just this row.
                    updateViolationLayout();
                    grid.getDataProvider().refreshAll();
                    grid.recalculateColumnWidths();
                    updateFinishButtonVisibility();
                })))
                .setComparator((endpoint1, endpoint2) -> Boolean.compare(endpoint1.isRemote(), endpoint2.isRemote()))
                .setHeader(controller.getMessage("Location"));

        grid.addComponentColumn(endpoint -> {
            if (endpoint.isRemote()) {
                return new Span(NA);
            } else {
                // Only the host part of the sync URL is shown, and the comparator below sorts by
                // that host too. The full URL appears in the edit dialog.
                Span syncUrlSpan = new Span(endpoint.getSyncUrl() != null ? endpoint.getSyncUrl().getHost() : "");
                return createIconLayout(syncUrlSpan,
                        createEditIcon(controller.getMessage("Edit Sync URL"),
                                (ComponentEventListener<ClickEvent<Icon>> & Serializable) event -> {
                            new SyncUrlDialog(endpoint).open();
                        }));
            }
        })
                .setComparator((endpoint1, endpoint2) -> {
                    String url1 = endpoint1.isRemote() ? NA :
                        (endpoint1.getSyncUrl() != null ? endpoint1.getSyncUrl().getHost() : "");
                    String url2 = endpoint2.isRemote() ? NA :
                        (endpoint2.getSyncUrl() != null ? endpoint2.getSyncUrl().getHost() : "");
                    return url1.compareTo(url2);
                })
                .setHeader(controller.getMessage("Sync URL"));

        grid.addComponentColumn(endpoint -> {
            if (!endpoint.isRemote() && endpoint.getType() != null) {
                // getRuntimeType(true) is called only for local rows that have a type. The edit
                // icon appears only when capture is not trigger-based, so trigger-based rows show
                // their runtime type read-only.
                DatabaseType type = endpoint.getRuntimeType(true);
                if ("Trigger-based".equals(endpoint.getCaptureType())) {
                    return createIconLayout(UiUtils.getEndpointIcon(controller.getContextPath(), type), new Span(type.getName()));
                } else {
                    return createIconLayout(UiUtils.getEndpointIcon(controller.getContextPath(), type), new Span(type.getName()),
                            createEditIcon(controller.getMessage("Edit Runtime Database"),
                                    (ComponentEventListener<ClickEvent<Icon>> & Serializable) event -> {
                                new RuntimeDatabaseDialog(endpoint).open();
                            }));
                }
            } else {
                return new Span(NA);
            }
        })
                .setComparator((endpoint1, endpoint2) -> {
                    String type1 = endpoint1.isRemote() ? NA : endpoint1.getRuntimeType(true).getName();
                    String type2 = endpoint2.isRemote() ? NA : endpoint2.getRuntimeType(true).getName();
                    return type1.compareTo(type2);
                })
                .setHeader(controller.getMessage("Runtime Database"));

        // Group Id is plain text and always goes into the advanced list.
        advancedColumnList.add(grid.addColumn(endpoint -> endpoint.getGroupId())
                .setHeader(controller.getMessage("Group Id"))
                .setSortable(true));

        // The root chooser column exists only on a first deployment. On later deployments the
        // root's id is shown in the advanced span instead.
        if (wizard.getContext().isFirstDeployment()) {
            advancedColumnList.add(grid.addComponentColumn(endpoint -> {
                // Each row gets its own radio group with a single empty-string item and a hidden
                // label. A qualifying row whose registersWith is null is the root, and its group
                // is preselected.
                RadioButtonGroup<String> radioButtonGroup = new RadioButtonGroup<>();
                radioButtonGroup.addClassName("hide-label");
                radioButtonGroup.setItems("");
                if (!endpoint.isRemote() && endpoint.getType() != null && !StringUtils.isBlank(endpoint.getUrl())) {
                    if (endpoint.getRegistersWith() == null) {
                        radioButtonGroup.setValue("");
                    }
                    // The listener is added after the preselection, so building a row does not
                    // reassign the root. A user selection makes this endpoint root, and refreshAll
                    // rebuilds every row from the model, so only the new root's radio stays
                    // selected.
                    radioButtonGroup.addValueChangeListener((ValueChangeListener<ValueChangeEvent<String>> & Serializable) event -> {
                        if (event.getValue() != null) {
                            setRootRegistrationServer(endpoint);
                            grid.getDataProvider().refreshAll();
                            grid.recalculateColumnWidths();
                        }
                    });
                } else {
                    // Remote rows, and rows without a type or URL, cannot become root.
                    radioButtonGroup.setEnabled(false);
                }
                return radioButtonGroup;
            })
                    .setComparator((endpoint1, endpoint2) -> {
                        // The root has a null registersWith, giving false, which orders before
                        // true, so the root sorts first.
                        return Boolean.compare(endpoint1.getRegistersWith() != null, endpoint2.getRegistersWith() != null);
                    })
                    .setHeader(controller.getMessage("Registration Server")));
        }

        advancedColumnList.add(grid.addComponentColumn(endpoint -> {
            // The root row has no registration target and shows N/A.
            if (endpoint.getRegistersWith() == null) {
                return new Span(NA);
            } else {
                List<String> optionList = getOptionsForRegistersWith(endpoint);
                // With at most one possible target there is nothing to choose, so no edit icon is
                // shown. The option list is computed once per render and handed to the dialog.
                if (optionList.size() > 1) {
                    return createIconLayout(new Span(endpoint.getRegistersWith()),
                            createEditIcon(controller.getMessage("Edit Registers With"),
                                    (ComponentEventListener<ClickEvent<Icon>> & Serializable) event -> {
                                        new RegistersWithDialog(endpoint, optionList).open();
                                    }));
                } else {
                    return new Span(endpoint.getRegistersWith());
                }
            }
        })
                .setComparator((endpoint1, endpoint2) -> {
                    // Root rows sort under the N/A text, case-insensitively like the group ids.
                    return String.CASE_INSENSITIVE_ORDER.compare(
                            endpoint1.getRegistersWith() != null ? endpoint1.getRegistersWith() : NA,
                            endpoint2.getRegistersWith() != null ? endpoint2.getRegistersWith() : NA);
                })
                .setHeader(controller.getMessage("Registers With")));

        // Every column, the advanced ones included, sizes to its content and can be resized. The
        // advanced columns are hidden only after this loop.
        for (Column<DeployWizardEndpoint> column : grid.getColumns()) {
            column.setAutoWidth(true).setResizable(true);
        }

        for (Column<DeployWizardEndpoint> advancedColumn : advancedColumnList) {
            advancedColumn.setVisible(false);
        }

        // Items are set after all columns exist. Rows whose checks started above are refreshed
        // again by those checks' callbacks.
        grid.setItems(endpointList);

        add(licenseViolationLayout, advancedLayout, grid);

        // Ctrl+S moves ahead like Next, but only when a local endpoint exists and no license
        // violation is shown; outside production mode it moves ahead unconditionally. It calls
        // next() itself, which removes this shortcut and cancels background work.
        shortcut = Shortcuts.addShortcutListener(this, (Command & Serializable) () -> {
            if ((foundLocalEndpoint && licenseViolationLayout.getChildren().count() == 0) ||
                    !VaadinService.getCurrent().getDeploymentConfiguration().isProductionMode()) {
                wizard.nextScreen(next());
            }
        }, Key.KEY_S, KeyModifier.CONTROL);
    }

    /**
     * Rebuilds the violation panel from getLicenseViolationLayout(true) each time, so its child
     * count is zero exactly when there is no violation. It then recomputes Next, which reads that
     * count.
     */
    private void updateViolationLayout() {
        licenseViolationLayout.removeAll();
        VerticalLayout violationLayout = getLicenseViolationLayout(true);
        if (violationLayout != null) {
            licenseViolationLayout.add(violationLayout);
            licenseViolationLayout.setVisible(true);
        } else {
            licenseViolationLayout.setVisible(false);
        }
        updateNextButtonEnabled();
    }
    
    /**
     * Restarts the permission check for one endpoint. Next is disabled first, so the user cannot
     * continue while results are pending. A running check and a running performance test are
     * cancelled, and the result lists are cleared so the Permissions column shows Checking. With
     * runtimeOnly true, the application results are kept and only the runtime database is
     * rechecked. The future is stored on the endpoint so later calls and next() can cancel it.
     */
    private void checkPermissions(DeployWizardEndpoint endpoint, boolean runtimeOnly) {
        wizard.setNextButtonEnabled(false);
        wizard.setNextTooltip(controller.getMessage("All local endpoints must pass their permissions checks"));
        if (endpoint.getPermissionsCheckFuture() != null) {
            endpoint.getPermissionsCheckFuture().cancel(true);
        }
        if (endpoint.getPerformanceTestDialog() != null) {
            endpoint.getPerformanceTestDialog().cancelTest();
        }
        if (!runtimeOnly) {
            endpoint.getPermissionResultList().clear();
        }
        endpoint.getRuntimePermissionResultList().clear();
        grid.getDataProvider().refreshItem(endpoint);
        grid.recalculateColumnWidths();
        ScheduledFuture<?> future = controller.getBackgroundRefresherService().queueWork(
                new IBackgroundRefreshable<Object>() {
            @Override
            public Object onBackgroundDataRefresh(ISymmetricEngine engine) {
                // The application check also runs only when the endpoint reports that one is
                // required. The runtime check always runs.
                if (!runtimeOnly && endpoint.requiresPermissionsCheck()) {
                    endpoint.checkPermissions();
                }
                endpoint.checkRuntimePermissions();
                // The node lookup runs only when the checks recorded no exception.
                if (endpoint.getExceptionMessage() == null) {
                    checkForNodeInDatabase(endpoint);
                }
                return null;
            }

            @Override
            public void onBackgroundUIRefresh(Object work) {
                // On the UI side, a passing trigger-based endpoint without a usable rating (no
                // dialog, a negative rating or a cancelled test) starts its performance test,
                // which chains the two background jobs.
                if (endpoint.getExceptionMessage() == null && endpoint.passedPermissionsChecks() &&
                        "Trigger-based".equals(endpoint.getCaptureType()) &&
                        (endpoint.getPerformanceTestDialog() == null ||
                            endpoint.getPerformanceTestDialog().getOverallRating() < 0 ||
                            endpoint.getPerformanceTestDialog().isCancelled())) {
                    testPerformance(endpoint, false);
                }
                // Finish visibility is updated before Next because updateNextButtonEnabled picks
                // its tooltip text from whether Finish is visible.
                grid.getDataProvider().refreshItem(endpoint);
                grid.recalculateColumnWidths();
                updateFinishButtonVisibility();
                updateNextButtonEnabled();
            }

            @Override
            public void onUIError(Throwable ex) {
                // Shares the screen-wide notification field, so failures from several endpoints
                // open at most one popup at a time.
                if (errorNotification == null || !errorNotification.isOpened()) {
                    errorNotification = CommonUiUtils.notifyError();
                }
            }
        });
        endpoint.setPermissionsCheckFuture(future);
    }
    
    /**
     * Starts a performance run for one endpoint on the background refresher and returns its
     * future. An existing dialog is reused: its running test is cancelled and its old results are
     * cleared. refreshGrid redraws the row at once so the spinner shows, which is what the
     * dialog's own rerun asks for. A missing dialog is created first, because the background job
     * calls run() on it.
     */
    private ScheduledFuture<?> testPerformance(DeployWizardEndpoint endpoint, boolean refreshGrid) {
        if (endpoint.getPerformanceTestDialog() != null) {
            endpoint.getPerformanceTestDialog().cancelTest();
            endpoint.getPerformanceTestDialog().getResultsList().clear();
            if (refreshGrid) {
                grid.getDataProvider().refreshItem(endpoint);
                grid.recalculateColumnWidths();
            }
        } else {
            endpoint.setPerformanceTestDialog(new EndpointPerformanceDialog(controller, endpoint));
        }
        ScheduledFuture<?> future = controller.getBackgroundRefresherService().queueWork(
                new IBackgroundRefreshable<Object>() {
            @Override
            public Object onBackgroundDataRefresh(ISymmetricEngine engine) {
                // Runs off the UI thread. The result stays in the dialog, and the UI callback only
                // redraws the row, which reads the rating from the dialog.
                endpoint.getPerformanceTestDialog().run();
                return null;
            }

            @Override
            public void onBackgroundUIRefresh(Object backgroundData) {
                grid.getDataProvider().refreshItem(endpoint);
                grid.recalculateColumnWidths();
            }

            @Override
            public void onUIError(Throwable ex) {
                if (errorNotification == null || !errorNotification.isOpened()) {
                    errorNotification = CommonUiUtils.notifyError();
                }
            }
        });
        // Stored so that cancelTest can tell whether a run is still pending.
        endpoint.setPerformanceTestFuture(future);
        return future;
    }
 
    private void updateNextButtonEnabled() {
        // Starts true on a non-first deployment, so there a screen with only remote endpoints can
        // still continue. A first deployment needs at least one local endpoint. The loop stops at
        // the first local endpoint that has not passed, since that alone turns Next off.
        foundLocalEndpoint = !wizard.getContext().isFirstDeployment();
        boolean passedPermissionsChecks = true;
        for (DeployWizardEndpoint endpoint : endpointList) {
            if (!endpoint.isRemote()) {
                foundLocalEndpoint = true;
                if (!endpoint.passedPermissionsChecks()) {
                    passedPermissionsChecks = false;
                    break;
                }
            }
        }
        // The tooltip reports the first failing rule in this order: no local endpoint, failed
        // permissions, license violation. For example, local endpoints that all pass alongside a
        // violation panel produce the license message.
        if ((!foundLocalEndpoint || !passedPermissionsChecks) || licenseViolationLayout.getChildren().count() > 0) {
            wizard.setNextButtonEnabled(false);
            if (!foundLocalEndpoint) {
                wizard.setNextTooltip(controller.getMessage("At least one endpoint must be local"));
            } else if (!passedPermissionsChecks) {
                wizard.setNextTooltip(controller.getMessage("All local endpoints must pass their permissions checks"));
            } else {
                wizard.setNextTooltip(controller.getMessage("Deploying these endpoints would violate your license"));
            }
        } else {
            // The enabled text depends on the Finish button, so updateFinishButtonVisibility has
            // to run first for the wording to match.
            wizard.setNextButtonEnabled(true);
            wizard.setNextTooltip(controller.getMessage(
                    wizard.isFinishButtonVisible() ? "Deploy your changes and close the wizard" :
                        "Proceed to the next screen"));
        }
    }

    private Icon createEditIcon(String tooltip, ComponentEventListener<ClickEvent<Icon>> clickListener) {
        return createIcon(VaadinIcon.EDIT, null, tooltip, clickListener);
    }

    /**
     * Builds a 24px pointer icon for grid cells. A null color falls back to the primary text
     * color, and a null listener leaves the icon without a click handler, as the error icons do.
     */
    private Icon createIcon(VaadinIcon vaadinIcon, String color, String tooltip, ComponentEventListener<ClickEvent<Icon>> clickListener) {
        Icon icon = new Icon(vaadinIcon);
        icon.setSize("24px");
        icon.setColor(color != null ? color : "var(--lumo-primary-text-color)");
        icon.getStyle()
            .set("min-height", "24px")
            .set("min-width", "24px")
            .set("cursor", "pointer");
        icon.setTooltipText(tooltip);
        if (clickListener != null) {
            icon.addClickListener(clickListener);
        }
        return icon;
    }

    /**
     * Aligns a cell's text and icons on their vertical centers.
     */
    private HorizontalLayout createIconLayout(Component... components) {
        HorizontalLayout iconLayout = new HorizontalLayout(components);
        iconLayout.setDefaultVerticalComponentAlignment(Alignment.CENTER);
        return iconLayout;
    }

    /**
     * Makes this endpoint root by clearing its registersWith, then points every endpoint in
     * another group at this endpoint's group id, overwriting its earlier choice, remote endpoints
     * included. Endpoints that share the root's group id keep their value. For example, with
     * groups a, b and c and root b, a and c register with b and b gets null.
     */
    private void setRootRegistrationServer(DeployWizardEndpoint endpoint) {
        endpoint.setRegistersWith(null);
        String groupId = endpoint.getGroupId();
        // Set all other endpoints to register with this root endpoint
        for (DeployWizardEndpoint otherEndpoint : endpointList) {
            String otherGroupId = otherEndpoint.getGroupId();
            if (!otherGroupId.equals(groupId)) {
                otherEndpoint.setRegistersWith(groupId);
            }
        }        
    }
    
    /**
     * Lists the group ids this endpoint may register with. A candidate must be local, have a type
     * and a URL, and belong to another group. The current choice is kept without a cycle test; any
     * other candidate passes only if canRegisterWith finds no cycle back to this group. On a
     * non-first deployment, every deployed canvas endpoint id is also offered, skipping
     * duplicates. The list is sorted case-insensitively.
     */
    private List<String> getOptionsForRegistersWith(DeployWizardEndpoint endpoint) {
        List<String> optionList = new ArrayList<>();
        String groupId = endpoint.getGroupId();
        String currentRegistersWith = endpoint.getRegistersWith();
        for (DeployWizardEndpoint otherEndpoint : endpointList) {
            String otherGroupId = otherEndpoint.getGroupId();
            if (!otherEndpoint.isRemote() && otherEndpoint.getType() != null &&
                    StringUtils.isNotBlank(otherEndpoint.getUrl()) && !otherGroupId.equals(groupId)) {
                if (otherGroupId.equals(currentRegistersWith)) {
                    optionList.add(otherGroupId);
                } else {
                    // Each candidate gets a fresh visited set seeded with this endpoint's group,
                    // so a chain that leads back here is rejected.
                    Set<String> visitedGroupIdSet = new HashSet<String>();
                    visitedGroupIdSet.add(groupId);
                    if (canRegisterWith(endpoint, otherEndpoint, visitedGroupIdSet)) {
                        optionList.add(otherGroupId);
                    }
                }
            }
        }
        if (!wizard.getContext().isFirstDeployment()) {
            for (ConfigCanvasEndpoint otherEndpoint : wizard.getContext().getCanvasEndpointList()) {
                if (otherEndpoint.isDeployed()) {
                    String otherGroupId = otherEndpoint.getId();
                    if (!optionList.contains(otherGroupId)) {
                        optionList.add(otherGroupId);
                    }
                }
            }
        }
        optionList.sort(String.CASE_INSENSITIVE_ORDER);
        return optionList;
    }

    /**
     * Walks the registersWith chain upward from registrationServer, finding each next hop by group
     * id. A null server ends the chain with no cycle, and a group already visited means a cycle.
     * Example: A is root, B registers with A, C with B. For A choosing C, visited is {A}; C's
     * target B is new and is added; B's target A is already in the set, so the result is false. A
     * root's null target matches no group, so the walk ends true.
     */
    private boolean canRegisterWith(DeployWizardEndpoint endpoint, DeployWizardEndpoint registrationServer,
            Set<String> visitedGroupIdSet) {
        if (registrationServer == null) {
            return true;
        }
        String registrationServerRegistersWith = registrationServer.getRegistersWith();
        if (visitedGroupIdSet.contains(registrationServerRegistersWith)) {
            return false;
        }
        visitedGroupIdSet.add(registrationServerRegistersWith);
        return canRegisterWith(registrationServer, endpointList.stream()
                .filter(e -> e.getGroupId().equals(registrationServerRegistersWith))
                .findFirst().orElse(null), visitedGroupIdSet);
    }

    /**
     * Returns true only when no endpoint is local, which includes an empty list.
     */
    @Override
    public boolean isNextEnabled() {
        for (DeployWizardEndpoint endpoint : endpointList) {
            if (!endpoint.isRemote()) {
                return false;
            }
        }
        return true;
    }
    
    /**
     * Acts only on a non-first deployment whose context skips the config change screen; otherwise
     * Finish is left as it is. Finish shows only if every endpoint has no advanced screen and is
     * remote, lacks a type or URL, or else is not time-based with tables configured and gets false
     * from checkForNodeInDatabase. The first endpoint that fails this hides Finish and ends the
     * loop. Short-circuiting means checkForNodeInDatabase is reached only for local endpoints with
     * a type and URL.
     */
    public void updateFinishButtonVisibility() {
        if (!wizard.getContext().isFirstDeployment() && wizard.getContext().skipConfigChangeScreen()) {
            for (DeployWizardEndpoint endpoint : endpointList) {
                if (!(!endpoint.showAdvancedScreen() && (endpoint.isRemote() || endpoint.getType() == null ||
                        !StringUtils.isNotBlank(endpoint.getUrl()) ||
                        ((!"Time-based (read-only)".equals(endpoint.getCaptureType()) || !endpoint.hasTablesConfigured()) &&
                                !checkForNodeInDatabase(endpoint))))) {
                    wizard.setFinishButtonVisible(false);
                    return;
                }
            }
            wizard.setFinishButtonVisible(true);
        }
    }

    /**
     * Leaves the screen. The shortcut is removed, permission futures are cancelled with
     * interruption and cleared, and performance tests are cancelled through their dialogs, which
     * also drop their stored futures.
     */
    @Override
    public IDeployWizardScreen next() {
        shortcut.remove();
        for (DeployWizardEndpoint endpoint : endpointList) {
            if (endpoint.getPermissionsCheckFuture() != null) {
                endpoint.getPermissionsCheckFuture().cancel(true);
                endpoint.setPermissionsCheckFuture(null);
            }
            if (endpoint.getPerformanceTestDialog() != null) {
                endpoint.getPerformanceTestDialog().cancelTest();
            }
        }
        return super.next();
    }
    
    @Override
    public String getDocAnchor() {
        // Help path used by every dialog below through getDocAnchor().
        return "/doc/html/user-guide.html#_endpoint_overview";
    }

    /**
     * Edits the external id through a Binder, so a blank value is rejected. Save writes the bean
     * only when the id changed, then brings the sync URL and the performance dialog title in line
     * with the engine name read back after the write.
     */
    class ExternalIdDialog extends NoPaddingDialog {
        private static final long serialVersionUID = 1L;

        public ExternalIdDialog(DeployWizardEndpoint endpoint) {
            super(controller.getMessage("Change External Id of '%s' Endpoint", endpoint.getEngineName()),
                    controller.getContextPath(), null,
                    controller.getMessage("Close the dialog without saving the External Id"));

            setHeight("300px");
            setWidth("600px");

            Label descriptionLabel = new Label(controller.getMessage("This is a name used to refer to this node. "
                    + "For example, you might use a location number, application name, or database name."));
            descriptionLabel.addClassName("less-contrast");

            TextField externalId = new TextField();
            externalId.setWidthFull();
            // In lazy mode with a 200 ms timeout, the value change listener below runs once typing
            // pauses for 200 ms, not on every key.
            externalId.setValueChangeMode(ValueChangeMode.LAZY);
            externalId.setValueChangeTimeout(200);

            Binder<DeployWizardEndpoint> binder = new Binder<>(DeployWizardEndpoint.class);
            binder.forField(externalId)
                    .asRequired(controller.getMessage("The external id can't be blank"))
                    .bind(DeployWizardEndpoint::getExternalId, DeployWizardEndpoint::setExternalId);

            mainLayout.setSizeUndefined();
            mainLayout.add(descriptionLabel, externalId);
            
            Anchor helpAnchor = wizard.getCanvas().createHelpAnchor(getDocAnchor());
            helpAnchor.getStyle().set("margin-right", "auto");
            Button cancelButton = new Button(controller.getMessage("Cancel"),
                    (ComponentEventListener<ClickEvent<Button>> & Serializable) event -> close());
            cancelButton.addThemeVariants(ButtonVariant.LUMO_TERTIARY);
            cancelButton.getStyle().set("margin-right", "10px");
            cancelButton.setTooltipText(controller.getMessage("Close the dialog without saving the External Id"));
            // Captured before readBean so later edits can be compared against the values as they
            // were when the dialog opened.
            final String originalExternalId = endpoint.getExternalId();
            final String originalEngineName = endpoint.getEngineName();
            Button saveButton = UiUtils.createPrimaryButton(controller.getMessage("Save"),
                    (ComponentEventListener<ClickEvent<Button>> & Serializable) event -> {
                // validate() shows the required-field error. On failure nothing is written and the
                // dialog stays open.
                if (binder.validate().isOk()) {
                    if (!originalExternalId.equals(externalId.getValue())) {
                        // Update the sync url to match the new engine name
                        binder.writeBeanIfValid(endpoint);
                        String syncUrl = endpoint.getSyncUrl().toExternalForm();
                        // Only a sync URL that ends with the old engine name is rewritten,
                        // swapping that suffix for the new name; for example, .../old becomes
                        // .../new. A result that fails to parse leaves the old URL in place.
                        if (syncUrl.endsWith(originalEngineName)) {
                            syncUrl = StringUtils.removeEnd(syncUrl, originalEngineName) + endpoint.getEngineName();
                            try {
                                endpoint.setSyncUrl(new URL(syncUrl));
                            } catch (MalformedURLException ignore) {
                                // Keep the existing sync url
                            }
                        }
                        if (endpoint.getPerformanceTestDialog() != null) {
                            endpoint.getPerformanceTestDialog().setEngineName(endpoint.getEngineName());
                        }
                        grid.getDataProvider().refreshItem(endpoint);
                        grid.recalculateColumnWidths();
                    }
                    close();
                }
            });
            saveButton.setTooltipText(controller.getMessage("Save the External Id and close the dialog"));

            getFooter().add(helpAnchor, cancelButton, saveButton);

            // readBean fills the field before the change listener is added, so loading the current
            // id does not toggle the Save button.
            binder.readBean(endpoint);

            externalId.addValueChangeListener((ValueChangeListener<ValueChangeEvent<String>> & Serializable) event -> {
                saveButton.setEnabled(binder.isValid());
            });
        }
    }

    /**
     * Edits the full sync URL. Validation is manual: each lazy change is parsed with java.net.URL,
     * and a failure marks the field invalid and disables Save.
     */
    class SyncUrlDialog extends NoPaddingDialog {
        private static final long serialVersionUID = 1L;

        public SyncUrlDialog(DeployWizardEndpoint endpoint) {
            super(controller.getMessage("Change Sync URL of '%s' Endpoint", endpoint.getEngineName()),
                    controller.getContextPath(), null,
                    controller.getMessage("Close the dialog without saving the Sync URL"));

            setHeight("340px");
            setWidth("600px");

            Label descriptionLabel = new Label(controller.getMessage("This is the web address where "
                    + "this node can be reached by other nodes.  Typically, it is only changed for "
                    + "networking and load balancing purposes.  It can be accessed on the Manage Nodes "
                    + "screen later. <p/>"));
            descriptionLabel.addClassName("less-contrast");

            TextField syncUrl = new TextField();
            syncUrl.setWidthFull();
            syncUrl.setManualValidation(true);
            syncUrl.setErrorMessage(controller.getMessage("Invalid URL"));
            syncUrl.setValueChangeMode(ValueChangeMode.LAZY);
            syncUrl.setValueChangeTimeout(200);

            mainLayout.setSizeUndefined();
            mainLayout.add(descriptionLabel, syncUrl);

            Anchor helpAnchor = wizard.getCanvas().createHelpAnchor(getDocAnchor());
            helpAnchor.getStyle().set("margin-right", "auto");
            Button cancelButton = new Button(controller.getMessage("Cancel"),
                    (ComponentEventListener<ClickEvent<Button>> & Serializable) event -> close());
            cancelButton.addThemeVariants(ButtonVariant.LUMO_TERTIARY);
            cancelButton.getStyle().set("margin-right", "10px");
            cancelButton.setTooltipText(controller.getMessage("Close the dialog without saving the Sync URL"));
            Button saveButton = UiUtils.createPrimaryButton(controller.getMessage("Save"),
                    (ComponentEventListener<ClickEvent<Button>> & Serializable) event -> {
                try {
                    endpoint.setSyncUrl(new URL(syncUrl.getValue()));
                    // The grid shows only the host, so the row is refreshed and column widths are
                    // recomputed after the new URL is stored.
                    grid.getDataProvider().refreshItem(endpoint);
                    grid.recalculateColumnWidths();
                    close();
                } catch (MalformedURLException e) {
                    throw new RuntimeException(e);
                }
            });
            saveButton.setTooltipText(controller.getMessage("Save the Sync URL and close the dialog"));

            getFooter().add(helpAnchor, cancelButton, saveButton);

            syncUrl.addValueChangeListener((ValueChangeListener<ValueChangeEvent<String>> & Serializable) event -> {
                try {
                    new URL(event.getValue());
                    syncUrl.setInvalid(false);
                    saveButton.setEnabled(true);
                } catch (MalformedURLException e) {
                    syncUrl.setInvalid(true);
                    saveButton.setEnabled(false);
                }
            });
            // Set last, so the listener above runs on the current URL and sets the field's valid
            // state and the Save button from it.
            syncUrl.setValue(endpoint.getSyncUrl().toExternalForm());
        }
    }
    
    /**
     * Offers the capture types valid for the endpoint's type. Save only closes the dialog when the
     * choice is unchanged.
     */
    class CaptureTypeDialog extends NoPaddingDialog {
        private static final long serialVersionUID = 1L;

        public CaptureTypeDialog(DeployWizardEndpoint endpoint) {
            super(controller.getMessage("Change Capture Type of '%s' Endpoint", endpoint.getEngineName()),
                    controller.getContextPath(), null,
                    controller.getMessage("Close the dialog without saving the Capture Type"));
            setWidth("500px");

            RadioButtonGroup<String> captureType = new RadioButtonGroup<>(null, 
                    DatabaseSetupUtils.getValidCaptureTypeList(endpoint.getType()));
            captureType.addThemeVariants(RadioGroupVariant.LUMO_VERTICAL);
            String originalCaptureType = endpoint.getCaptureType();
            captureType.setValue(originalCaptureType);
            
            mainLayout.setSizeUndefined();
            mainLayout.add(captureType);
            
            // The help icon opens a menu of capture type descriptions on click, and its auto right
            // margin pushes the buttons to the right.
            Icon helpIcon = new Icon(VaadinIcon.QUESTION_CIRCLE);
            helpIcon.setSize("24px");
            helpIcon.setColor("var(--lumo-primary-color)");
            helpIcon.getStyle()
                .set("min-height", "24px")
                .set("min-width", "24px")
                .set("margin-right", "auto")
                .set("cursor", "pointer");
            ContextMenu helpMenu = new ContextMenu(helpIcon);
            helpMenu.setOpenOnClick(true);
            helpMenu.addComponent(new Label(controller.getMessage(
                    "<b>Trigger-based:</b> SymmetricDS will capture data by "
                    + "installing triggers on the tables that you configure for replication."
                    + "<br><b>Log-based:</b> SymmetricDS will capture data by extracting it "
                    + "from your endpoint's log."
                    + "<br><b>Time-based (read-only):</b> SymmetricDS will capture data using "
                    + "a timestamp column or a single column numeric value."
                    + "<br><b>None (write-only):</b> Use this when you want to only load data into "
                    + "the endpoint. This is not typical.")));
            Button cancelButton = new Button(controller.getMessage("Cancel"),
                    (ComponentEventListener<ClickEvent<Button>> & Serializable) event -> close());
            cancelButton.addThemeVariants(ButtonVariant.LUMO_TERTIARY);
            cancelButton.getStyle().set("margin-right", "10px");
            cancelButton.setTooltipText(controller.getMessage("Close the dialog without saving the Capture Type"));
            Button saveButton = UiUtils.createPrimaryButton(controller.getMessage("Save"),
                    (ComponentEventListener<ClickEvent<Button>> & Serializable) event -> {
                String selectedCaptureType = captureType.getValue();
                if (!selectedCaptureType.equals(originalCaptureType)) {
                    // The follow-up depends on the change. Trigger-based as the new type, or
                    // Log-based on either side, needs a permission check; anything else only
                    // redraws the row and the Finish state. runtimeOnly is true only when moving
                    // to Trigger-based from a non-log type. For example, Time-based to
                    // Trigger-based keeps the application results and rechecks the runtime
                    // database, while Log-based to Trigger-based reruns both.
                    boolean triggerBased = "Trigger-based".equals(selectedCaptureType);
                    boolean logBased = "Log-based".equals(selectedCaptureType) ||
                            "Log-based".equals(originalCaptureType);
                    endpoint.setCaptureType(selectedCaptureType);
                    if (triggerBased || logBased) {
                        if (triggerBased) {
                            // Trigger-based resets the existing-node flag and switches to the
                            // default runtime database before the check runs against it.
                            endpoint.setCheckedForExistingNode(false);
                            endpoint.useDefaultRuntimeDatabase();
                        }
                        checkPermissions(endpoint, triggerBased && !logBased);
                    } else {
                        grid.getDataProvider().refreshItem(endpoint);
                        grid.recalculateColumnWidths();
                        updateFinishButtonVisibility();
                    }
                }
                close();
            });
            saveButton.setTooltipText(controller.getMessage("Save the Capture Type and close the dialog"));

            getFooter().add(helpIcon, cancelButton, saveButton);
        }
    }

    /**
     * Edits the runtime database connection of one endpoint. Clicking outside does not close it.
     * Saving tests the connection before storing anything, then rechecks only the runtime
     * permissions.
     */
    class RuntimeDatabaseDialog extends NoPaddingDialog {
        private static final long serialVersionUID = 1L;
        private DeployWizardEndpoint endpoint;

        private ComboBox<DatabaseType> databaseType;

        /**
         * The originals are captured after the fields are filled. When the endpoint has no runtime
         * URL, user or password, the original is the field's empty value, which is what save()
         * compares against.
         */
        private DatabaseType originalDatabaseType;

        private TextField url;

        private String originalUrl;

        private Select<String> authentication;

        private TextField userId;

        private String originalUserId;

        private PasswordField password;

        private String originalPassword;

        private Button saveButton;
        
        /**
         * The tooltip sits on a wrapping Div so its text can follow the button's enabled state and
         * explain why Save is disabled.
         */
        private Tooltip saveTooltip;

        public RuntimeDatabaseDialog(DeployWizardEndpoint endpoint) {
            super(controller.getMessage("Change Runtime Database of '%s' Endpoint", endpoint.getEngineName()),
                    controller.getContextPath(), null,
                    controller.getMessage("Close the dialog without saving the Runtime Database"));
            this.endpoint = endpoint;
            setWidth("600px");
            setCloseOnOutsideClick(false);

            // This listener uses url, authentication, userId and password, which are created
            // further down. It first fires from the setValue near the end of the constructor, when
            // all of them exist.
            databaseType = new ComboBox<>(controller.getMessage("Database Type"),
                    (ValueChangeListener<ComponentValueChangeEvent<ComboBox<DatabaseType>,
                            DatabaseType>> & Serializable) event -> {
                DatabaseType type = event.getValue();
                if (type != null) {
                    // Only a user choice replaces the URL with the type's sample URL. The
                    // programmatic initial value keeps the stored runtime URL.
                    if (event.isFromClient()) {
                        String defaultUrl = DatabaseSetupUtils.databaseToSampleUrlMap.get(type);
                        url.setValue(defaultUrl);
                        final String DATABASENAME = "databasename";
                        final String HOSTNAME = "localhost";
                        int index = defaultUrl.lastIndexOf(DATABASENAME);
                        // Select the placeholder part of the sample URL so it can be typed over
                        String js = "$0.querySelector('[slot=\"input\"]').focus();" +
                                "$0.querySelector('[slot=\"input\"]').setSelectionRange($1, $2);" +
                                "$0.querySelector('[slot=\"input\"]').scrollLeft = 0;";
                        // The JS selects a placeholder in the sample URL: $0 is the field's
                        // element, and $1 to $2 is the selection range. The word databasename is
                        // selected if it occurs past the start and the type is neither SQL_SERVER
                        // constant, or if it occurs more than once; otherwise localhost is
                        // selected when present. For example, databasename starting at index 30
                        // gives the range 30 to 42.
                        if (index > 0 && !(databaseType.getValue().equals(DatabaseSetupUtils.SQL_SERVER)
                                || databaseType.getValue().equals(DatabaseSetupUtils.SQL_SERVER_AZURE)) ||
                                StringUtils.countMatches(defaultUrl, DATABASENAME) > 1) {
                            UI.getCurrent().getPage().executeJs(js, url.getElement(), index, index + DATABASENAME.length());
                        } else {
                            index = defaultUrl.lastIndexOf(HOSTNAME);
                            if (index > 0) {
                                UI.getCurrent().getPage().executeJs(js, url.getElement(), index, index + HOSTNAME.length());
                            }
                        }
                    }
                    // The authentication select is shown only for the two SQL_SERVER types. Any
                    // other type forces native authentication and shows the credential fields
                    // again without touching the URL.
                    if (type.equals(DatabaseSetupUtils.SQL_SERVER) || type.equals(DatabaseSetupUtils.SQL_SERVER_AZURE)) {
                        authentication.setVisible(true);
                    } else {
                        authentication.setVisible(false);
                        authentication.setValue(controller.getMessage("Database Native"));
                        toggleWindowsAuthentication(false, false);
                    }
                    // The H2 type hides the URL and credential fields, and save() treats choosing
                    // H2 as a switch to the default runtime database.
                    boolean isH2 = type.equals(DatabaseSetupUtils.H2);
                    url.setVisible(!isH2);
                    userId.setVisible(!isH2);
                    password.setVisible(!isH2);
                }
                // Runs on every change, including a cleared type.
                updateSaveButtonEnabled();
            });
            databaseType.setWidthFull();
            databaseType.setRenderer(new ComponentRenderer<>((SerializableFunction<DatabaseType, Component> & Serializable) 
                    (type) -> {
                return createIconLayout(UiUtils.getEndpointIcon(controller.getContextPath(), type), new Span(type.getName()));
            }));
            ItemFilter<DatabaseType> typeFilter = (ItemFilter<DatabaseType> & Serializable) (type, filter) -> {
                return !CommonUiUtils.isFilteredOut(type.toString(), filter);
            };
            // Only types that support triggers are offered, matched against the typed filter text
            // through toString().
            databaseType.setItems(typeFilter, DatabaseSetupUtils.databaseModuleIds.keySet().stream()
                    .filter(t -> t.isSupportsTriggers()).collect(Collectors.toList()));

            url = new TextField(controller.getMessage("URL"),
                    (ValueChangeListener<ComponentValueChangeEvent<TextField, String>> & Serializable) event -> updateSaveButtonEnabled());

            authentication = new Select<>(controller.getMessage("Authentication"),
                    (ValueChangeListener<AbstractField.ComponentValueChangeEvent<Select<String>,
                            String>> & Serializable) event -> {
                // Programmatic changes are ignored here, so the initial setValue does not edit the
                // URL; the constructor calls toggleWindowsAuthentication itself with updateUrl
                // false.
                if (event.isFromClient()) {
                    toggleWindowsAuthentication(event.getValue().equals(controller.getMessage("Windows")), true);
                }
            });
            List<String> authenticationList = new ArrayList<>();
            authenticationList.add(controller.getMessage("Database Native"));
            authenticationList.add(controller.getMessage("Windows"));
            authentication.setItems(authenticationList);

            userId = new TextField(controller.getMessage("User ID"));
            password = new PasswordField(controller.getMessage("Password"));

            FormLayout formLayout = new FormLayout(databaseType, url, authentication, userId, password);
            formLayout.setSizeFull();
            formLayout.setResponsiveSteps(new ResponsiveStep("0", 1));

            mainLayout.setSizeUndefined();
            mainLayout.add(formLayout);

            Anchor helpAnchor = wizard.getCanvas().createHelpAnchor(getDocAnchor());
            helpAnchor.getStyle().set("margin-right", "auto");
            Button cancelButton = new Button(controller.getMessage("Cancel"),
                    (ComponentEventListener<ClickEvent<Button>> & Serializable) event -> close());
            cancelButton.addThemeVariants(ButtonVariant.LUMO_TERTIARY);
            cancelButton.getStyle().set("margin-right", "10px");
            cancelButton.setTooltipText(controller.getMessage("Close the dialog without saving the Runtime Database"));
            saveButton = UiUtils.createPrimaryButton(controller.getMessage("Save"),
                    (ComponentEventListener<ClickEvent<Button>> & Serializable) event -> save());
            Div saveDiv = new Div(saveButton);
            saveTooltip = Tooltip.forComponent(saveDiv).withText(
                    controller.getMessage("Save the Runtime Database and close the dialog"));

            // Setting the type fires the listener above with isFromClient false, which adjusts
            // field visibility but keeps the URL.
            originalDatabaseType = endpoint.getRuntimeType(true);
            databaseType.setValue(originalDatabaseType);
            String runtimeUrl = endpoint.getRuntimeUrl();
            if (runtimeUrl != null) {
                url.setValue(runtimeUrl);
            }
            originalUrl = url.getValue();
            String runtimeUserId = endpoint.getRuntimeUserId();
            if (runtimeUserId != null) {
                userId.setValue(runtimeUserId);
            }
            originalUserId = userId.getValue();
            String runtimePassword = endpoint.getRuntimePassword();
            if (runtimePassword != null) {
                password.setValue(runtimePassword);
            }
            originalPassword = password.getValue();
            // The integrated option is preselected only when the original type is a SQL_SERVER
            // type, the stored URL contains ;integratedSecurity=true, and both user id and
            // password are blank. Every other case selects native.
            if ((!originalDatabaseType.equals(DatabaseSetupUtils.SQL_SERVER) &&
                    !originalDatabaseType.equals(DatabaseSetupUtils.SQL_SERVER_AZURE)) || runtimeUrl == null
                    || !runtimeUrl.contains(";integratedSecurity=true") || !StringUtils.isBlank(runtimeUserId)
                    || !StringUtils.isBlank(runtimePassword)) {
                authentication.setValue(controller.getMessage("Database Native"));
            } else {
                authentication.setValue(controller.getMessage("Windows"));
                toggleWindowsAuthentication(true, false);
            }

            getFooter().add(helpAnchor, cancelButton, saveDiv);
        }

        private void updateSaveButtonEnabled() {
            // Save needs both a type and a non-empty URL field. The tooltip switches to the reason
            // when Save is off.
            boolean enabled = !databaseType.isEmpty() && !url.isEmpty();
            saveButton.setEnabled(enabled);
            saveTooltip.setText(controller.getMessage(enabled ? "Save the Runtime Database and close the dialog" :
                    "The Database Type and URL must be specified"));
        }

        private void toggleWindowsAuthentication(boolean enabled, boolean updateUrl) {
            userId.setVisible(!enabled);
            password.setVisible(!enabled);
            if (enabled) {
                if (updateUrl) {
                    url.setValue(url.getValue() + ";integratedSecurity=true");
                }
                userId.clear();
                password.clear();
            } else {
                if (updateUrl) {
                    url.setValue(url.getValue().replaceAll(";integratedSecurity=true", ""));
                }
            }
        }

        /**
         * Closes at once when nothing changed, and otherwise always resets the existing-node flag.
         * H2 goes back to the default runtime database without a connection test. Any other type
         * is tested in an InProgressDialog whose doWork does nothing and whose doUI calls
         * DatabaseSetupUtils.testConnection, passing save() as the retry command. Only when that
         * call returns null are the four values stored and a runtime-only permission check
         * started.
         */
        private void save() {
            final DatabaseType newDatabaseType = databaseType.getValue();
            final String newUrl = url.getValue();
            final String newUserId = userId.getValue();
            final String newPassword = password.getValue();
            if (originalDatabaseType.equals(newDatabaseType) && StringUtils.equals(originalUrl, newUrl)
                    && StringUtils.equals(originalUserId, newUserId)
                    && StringUtils.equals(originalPassword, newPassword)) {
                close();
            } else {
                endpoint.setCheckedForExistingNode(false);
                if (DatabaseSetupUtils.H2.equals(newDatabaseType)) {
                    endpoint.useDefaultRuntimeDatabase();
                    grid.getDataProvider().refreshItem(endpoint);
                    grid.recalculateColumnWidths();
                    updateFinishButtonVisibility();
                    close();
                } else {
                    new InProgressDialog<Object>(controller.getMessage("Testing connection..."),
                            new InProgressWorker<Object>() {
                        @Override
                        public Object doWork() {
                            return null;
                        }

                        @Override
                        public void doUI(Object data) {
                            if (DatabaseSetupUtils.testConnection(controller, newDatabaseType, url, newUserId,
                                    newPassword, (Command & Serializable) () -> save(), null, false, true, true, true) == null) {
                                endpoint.setRuntimeType(newDatabaseType);
                                endpoint.setRuntimeUrl(newUrl);
                                endpoint.setRuntimeUserId(newUserId);
                                endpoint.setRuntimePassword(newPassword);
                                checkPermissions(endpoint, true);
                                close();
                            }
                            // Runs after every test outcome, whether or not the values were
                            // stored.
                            updateFinishButtonVisibility();
                        }
                    }, controller.getBackgroundRefresherService(), null, false, false).show();
                }
            }
        }
    }

    /**
     * Shows the permission check results for one endpoint. Check Again reruns both checks in an
     * InProgressDialog and redraws the results. The grid row and Next are refreshed only when the
     * dialog closes, and only if a check was rerun.
     */
    class PermissionsDialog extends NoPaddingDialog {
        private static final long serialVersionUID = 1L;
        private DeployWizardEndpoint endpoint;
        private VerticalLayout resultsLayout;
        private VerticalLayout runtimeResultsLayout;

        private Button okButton;

        private Button checkAgainButton;

        boolean checkedPermissions;

        public PermissionsDialog(DeployWizardEndpoint endpoint) {
            super(controller.getMessage("View Permissions Check Results for '%s' Endpoint", endpoint.getEngineName()),
                    controller.getContextPath());
            this.endpoint = endpoint;
            setWidth("720px");
            setCloseOnOutsideClick(false);

            resultsLayout = new VerticalLayout();
            resultsLayout.setWidthFull();

            mainLayout.setSizeUndefined();
            boolean noChecksRequired = false;
            // With a runtime URL, the application tab appears only when the endpoint requires that
            // check, and the runtime tab always appears. Without a runtime URL, the single results
            // layout is shown when a check is required, or a plain message otherwise.
            if (endpoint.getRuntimeUrl() != null) {
                TabSheet tabSheet = new TabSheet();
                tabSheet.setWidthFull();
                if (endpoint.requiresPermissionsCheck()) {
                    tabSheet.add(controller.getMessage("Application Database"), resultsLayout);
                }
                runtimeResultsLayout = new VerticalLayout();
                runtimeResultsLayout.setWidthFull();
                tabSheet.add(controller.getMessage("Runtime Database"), runtimeResultsLayout);
                mainLayout.add(tabSheet);
            } else if (endpoint.requiresPermissionsCheck()) {
                mainLayout.add(resultsLayout);
            } else {
                mainLayout.add(new Span(controller.getMessage("No permissions checks required")));
                noChecksRequired = true;
            }
            
            Anchor helpAnchor = wizard.getCanvas().createHelpAnchor(getDocAnchor());
            helpAnchor.getStyle().set("margin-right", "auto");
            okButton = new Button(controller.getMessage("OK"),
                    (ComponentEventListener<ClickEvent<Button>> & Serializable) event -> close());
            checkAgainButton = UiUtils.createPrimaryButton(controller.getMessage("Check Again"),
                    (ComponentEventListener<ClickEvent<Button>> & Serializable) event -> {
                new InProgressDialog<Object>(controller.getMessage("Checking database permissions..."),
                        new InProgressWorker<Object>() {
                    @Override
                    public Object doWork() {
                        // Set in doWork so that closing the dialog after a rerun triggers the grid
                        // refresh below.
                        checkedPermissions = true;
                        endpoint.checkPermissions();
                        endpoint.checkRuntimePermissions();
                        return null;
                    }

                    @Override
                    public void doUI(Object data) {
                        updateAllResults();
                    }
                }, controller.getBackgroundRefresherService(), null, false, false).show();
            });
            checkAgainButton.setTooltipText(controller.getMessage("Run the permissions check again"));

            getFooter().add(helpAnchor, okButton);
            // With no check required there is no Check Again button, and nothing is filled because
            // no results layout is shown.
            if (!noChecksRequired) {
                getFooter().add(checkAgainButton);
                updateAllResults();
            }
            
            addOpenedChangeListener(event -> {
                if (!event.isOpened() && checkedPermissions) {
                    grid.getDataProvider().refreshItem(endpoint);
                    grid.recalculateColumnWidths();
                    updateNextButtonEnabled();
                }
            });
        }

        /**
         * The application layout is always filled, even when it is not placed in a tab. The
         * runtime layout exists only when there is a runtime URL.
         */
        final void updateAllResults() {
            updateResults(false);
            if (runtimeResultsLayout != null) {
                updateResults(true);
            }
        }

        private void updateResults(boolean runtime) {
            VerticalLayout resultsLayout = runtime ? runtimeResultsLayout : this.resultsLayout;
            resultsLayout.removeAll();
            List<PermissionResult> resultList = runtime ? endpoint.getRuntimePermissionResultList() :
                    endpoint.getPermissionResultList();
            // A single application result without a permission type is shown as its test details
            // instead of a table. Check Again is hidden and OK becomes the primary button.
            if (!runtime && resultList.size() == 1 && resultList.get(0).getPermissionType() == null) {
                resultsLayout.add(new Span(resultList.get(0).getTestDetails()));
                checkAgainButton.setVisible(false);
                okButton.addThemeVariants(ButtonVariant.LUMO_PRIMARY);
            } else {
                Span permissionHeader = new Span(controller.getMessage("Permission"));
                permissionHeader.setClassName("sym_permission_title_md");
                permissionHeader.setWidth("140px");
                Span statusHeader = new Span(controller.getMessage("Status"));
                statusHeader.setClassName("sym_permission_title_md");
                statusHeader.setWidth("60px");
                resultsLayout.add(new HorizontalLayout(permissionHeader, statusHeader));

                // Categories are drawn in a fixed order, and updatePermissionsGroup skips any
                // category with no results.
                updatePermissionsGroup(resultList, PermissionCategory.TABLE_MODIFICATION, resultsLayout);
                updatePermissionsGroup(resultList, PermissionCategory.TRIGGERS, resultsLayout);
                updatePermissionsGroup(resultList, PermissionCategory.ADDITIONAL, resultsLayout);
                okButton.addThemeVariants(ButtonVariant.LUMO_TERTIARY);
                okButton.getStyle().set("margin-right", "10px");
            }
        }

        /**
         * Draws a heading, then one row per result in the category. Heading and permission names
         * come from enum names with underscores turned into spaces and each word capitalized; for
         * example, TABLE_MODIFICATION becomes Table Modification. Any status other than FAIL shows
         * as Yes.
         */
        private void updatePermissionsGroup(List<PermissionResult> results, PermissionCategory category, 
                VerticalLayout resultsLayout) {
            boolean hasCategory = false;
            // This first pass only decides whether the heading is drawn.
            for (PermissionResult result : results) {
                if (result.getCategory().equals(category)) {
                    hasCategory = true;
                    break;
                }
            }
            if (hasCategory) {
                String categoryName = org.apache.commons.text.WordUtils.capitalizeFully(
                        category.name().replaceAll("_", " "));
                Span span = new Span(categoryName);
                span.setClassName("sym_permission_title_sm");
                resultsLayout.add(span);
                for (PermissionResult result : results) {
                    if (result.getCategory().equals(category)) {                        
                        Span statusSpan = new Span();
                        Icon icon = null;
                        statusSpan.setWidth("50px");
                        statusSpan.getStyle().set("min-width", "50px");
                        if (result.getStatus().equals(Status.FAIL)) {
                            icon = new Icon(VaadinIcon.BAN);
                            icon.setColor("red");
                            statusSpan.add(icon);
                            statusSpan.setText("No");
                            statusSpan.setClassName("v-label-failure");
                        } else {
                            icon = new Icon(VaadinIcon.CHECK);
                            icon.setColor("green");
                            statusSpan.setText("Yes");
                            statusSpan.setClassName("v-label-success");
                        }
                        String permission = org.apache.commons.text.WordUtils
                                .capitalizeFully(result.getPermissionType().name().replaceAll("_", " "));
                        Span permissionTypeSpan = new Span(permission);
                        permissionTypeSpan.setClassName("sym_permission_layout_text");
                        permissionTypeSpan.setWidth("140px");
                        permissionTypeSpan.getStyle().set("min-width", "140px");
                        Span solutionSpan = new Span(result.getSolution());
                        resultsLayout.add(new HorizontalLayout(permissionTypeSpan, icon, statusSpan, solutionSpan));
                    }
                }
            }
        }
    }

    /**
     * Performance dialog bound to one endpoint. Reruns go through testPerformance, so the grid row
     * and the endpoint's stored future follow the new run.
     */
    class EndpointPerformanceDialog extends DatabasePerformanceDialog {
        private static final long serialVersionUID = 1L;
        private DeployWizardEndpoint endpoint;
        private boolean cancelled;
        
        public EndpointPerformanceDialog(IUIController controller,
                DeployWizardEndpoint endpoint) {
            super(controller, endpoint.getEngineName(), endpoint.getDatabasePlatform(),
                    "-endpoint-perf-test", controller.getMessage("View Performance Test Results for '%s' Endpoint",
                            endpoint.getEngineName()));
            this.endpoint = endpoint;
            infoSpan.setVisible(true);
        }

        @Override
        protected Future<?> submitRunTask() {
            // A rerun clears the cancelled flag, so the Location toggle and the permission
            // callback treat its rating as current.
            cancelled = false;
            return testPerformance(endpoint, true);
        }

        @Override
        protected void updateRatingSpan(float overallRating) {
            // Shows one decimal place. For example, 2.96 prints as 3.0 but is still below 3.0 and
            // rated poor. The 3.0 cut matches the frown threshold in the Performance column.
            DecimalFormat df = new DecimalFormat("#0.0");
            ratingSpan.setText(df.format(overallRating));
            if (overallRating < 3.0f) {
                ratingSpan.setClassName("rating-poor");
                infoSpan.setText(controller.getMessage("This endpoint scored low on the performance test. "
                        + "Consider making the Location Remote."));
            } else {
                ratingSpan.setClassName("rating-excellent");
                infoSpan.setText(controller.getMessage("This endpoint scored high on the performance test. "
                        + "Consider making the Location Local."));
            }
        }

        /**
         * Marks the test cancelled and stops processing only while a run is still pending. The
         * future reference is cleared in every case, so a second call only clears it again.
         */
        public void cancelTest() {
            final ScheduledFuture<?> future = this.endpoint.getPerformanceTestFuture();
            if (future != null && !future.isDone() && !future.isCancelled()) {
                okayToProcess = false;
                cancelled = true;
            }
            endpoint.setPerformanceTestFuture(null);
        }

        /**
         * Updates the inherited engine name and the header title after an external id change.
         */
        public void setEngineName(String engineName) {
            this.engineName = engineName;
            setHeaderTitle(controller.getMessage("View Performance Test Results for '%s' Endpoint", engineName));
        }
        
        public boolean isCancelled() {
            return cancelled;
        }
    }
    
    /**
     * Lets the user pick a registration server from the options computed for the grid cell. The
     * dialog is opened only for non-root endpoints, so the original value is non-null.
     */
    class RegistersWithDialog extends NoPaddingDialog {
        private static final long serialVersionUID = 1L;

        public RegistersWithDialog(DeployWizardEndpoint endpoint, List<String> optionList) {
            super(controller.getMessage("Change Registration Server of '%s' Endpoint", endpoint.getEngineName()),
                    controller.getContextPath(), null,
                    controller.getMessage("Close the dialog without saving the Registers With"));

            setHeight("300px");
            setWidth("600px");

            Label descriptionLabel = new Label(controller.getMessage(
                    "This is the endpoint that the '%s' endpoint will connect to in order to register "
                    + "and receive its configuration.", endpoint.getEngineName()));
            descriptionLabel.addClassName("less-contrast");

            ComboBox<String> registersWith = new ComboBox<>();
            registersWith.setWidthFull();
            // Options filter as the user types, using the same filter helper as the database type
            // chooser.
            registersWith.setItems((ItemFilter<String> & Serializable)
                    (item, filter) -> !CommonUiUtils.isFilteredOut(item, filter), optionList);

            final String originalRegistersWith = endpoint.getRegistersWith();
            registersWith.setValue(originalRegistersWith);

            mainLayout.setSizeUndefined();
            mainLayout.add(descriptionLabel, registersWith);

            Anchor helpAnchor = wizard.getCanvas().createHelpAnchor(getDocAnchor());
            helpAnchor.getStyle().set("margin-right", "auto");
            Button cancelButton = new Button(controller.getMessage("Cancel"),
                    (ComponentEventListener<ClickEvent<Button>> & Serializable) event -> close());
            cancelButton.addThemeVariants(ButtonVariant.LUMO_TERTIARY);
            cancelButton.getStyle().set("margin-right", "10px");
            cancelButton.setTooltipText(controller.getMessage("Close the dialog without saving the Registers With"));
            Button saveButton = UiUtils.createPrimaryButton(controller.getMessage("Save"),
                    (ComponentEventListener<ClickEvent<Button>> & Serializable) event -> {
                if (!originalRegistersWith.equals(registersWith.getValue())) {
                    endpoint.setRegistersWith(registersWith.getValue());
                    // refreshAll rather than one row, because changing one endpoint's target
                    // changes which cycles are possible and therefore other rows' option lists.
                    grid.getDataProvider().refreshAll();
                    grid.recalculateColumnWidths();
                }
                close();
            });
            saveButton.setTooltipText(controller.getMessage("Save the Registers With and close the dialog"));

            getFooter().add(helpAnchor, cancelButton, saveButton);
        }
    }    
}
