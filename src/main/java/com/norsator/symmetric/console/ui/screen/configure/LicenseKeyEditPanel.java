/*
 * Shows the console's installed license key as a list of its terms with warning callouts, and
 * installs a new key through a dialog. init builds the components once, guarded by the dialog
 * being null. onRefresh then reads the stored key string from the engine's parameter service,
 * decodes it and fills the value spans and warnings. An install decodes and validates the pasted
 * text, saves it and resets the controller's license state. It then either logs the user out or
 * refreshes tabs, alerts and dashboard, depending on whether a key was loaded at the last refresh.
 */
package com.norsator.symmetric.console.ui.screen.configure;

import com.norsator.license.LicenseKeyClient;
import com.norsator.symmetric.console.common.ConsoleConstants;
import com.norsator.symmetric.console.license.LicenseKey;
import com.norsator.symmetric.console.model.ConsoleEvent;
import com.norsator.symmetric.console.ui.common.ITitled;
import com.norsator.symmetric.console.ui.common.IUIController;
import com.norsator.symmetric.console.ui.common.IView;
import com.norsator.symmetric.console.ui.common.UISplitVerticalLayout;
import com.norsator.symmetric.console.ui.common.UiUtils;
import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.Key;
import com.vaadin.flow.component.KeyModifier;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.icon.Icon;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.textfield.TextArea;
import com.vaadin.flow.server.Command;
import com.vaadin.flow.server.VaadinService;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.nio.charset.Charset;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.norsator.symmetric.Version;
import org.norsator.vaadin.ui.common.CommonUiUtils;
import org.norsator.vaadin.ui.common.Label;

/**
 * content, controller and log are not declared here and come from UISplitVerticalLayout; this
 * class fills the content area and supplies the title key, help section and doc anchor.
 */
public class LicenseKeyEditPanel extends UISplitVerticalLayout implements ITitled, IView {

    private static final long serialVersionUID = 1L;
    
    /**
     * Value cells, one per caption row built in init; onRefresh sets their text, or sets every one
     * to null when no valid key is present.
     */
    private final Span infoSpan = new Span();
    
    private final Span holderSpan = new Span();

    private final Span effectiveSpan = new Span();

    private final Span expirationSpan = new Span();
    
    private final Span maxNodesSpan = new Span();

    private final Span maxTablesSpan = new Span();

    private final Span maxRowsSpan = new Span();
    
    private final Span mobileMultiplierSpan = new Span();    
    
    private final Span compareRepairSpan = new Span();

    private final Span maxBuildTimeSpan = new Span();
    
    private final Span maxBuildTimeDescSpan = new Span();    
    
    /**
     * Callout for the expiry, maintenance-date or missing-key warning; with a valid key it is
     * hidden at the start of each refresh and shown again only if a check fails.
     */
    private final Label warningLabel = new Label();
    
    /**
     * Callout used only when the instance ID check fails.
     */
    private final Label warningLabel2 = new Label();    
    
    /**
     * Receives the stored key string on each refresh, or an empty string when none is stored.
     */
    private final TextArea textArea = new TextArea();
    
    private final Span instanceIdSpan = new Span();
    
    /**
     * Created once in init, so its null check keeps a second init from rebuilding the layout; the
     * install listener reads the pasted key from it.
     */
    private LicenseKeyDialog dialog;
    
    /**
     * Key decoded at the last onRefresh; when non-null, a successful install logs the user out
     * instead of refreshing the screens in place.
     */
    private LicenseKey key;

    private Button installButton;

    /**
     * Components are not built here: init must run before onRefresh, which uses installButton.
     */
    public LicenseKeyEditPanel(IUIController controller) {
        super(controller,
                null,
                "The license key is a block of encoded text with your license information that activates the web console.  Login to https://support.vendor.example/ to access your current license keys.");
    }
    
    @Override
    public void init() {
        if (dialog == null) {        
            // The intersection cast with Serializable makes the lambda serializable, as Vaadin may
            // serialize session state holding listeners.
            dialog = new LicenseKeyDialog(controller, (ComponentEventListener<ClickEvent<Button>> & Serializable) event -> {
                String error = null;
                try {
                    // A non-null return is the validation message; a thrown exception becomes one
                    // as class name plus message, so both failure kinds end in the same
                    // notification.
                    error = installLicenseKey(dialog.getValue());
                } catch (Exception e) {
                    log.error(e.getMessage(), e);
                    error = e.getClass().getName() + ": " + e.getMessage();
                }
                if (error != null) {
                    CommonUiUtils.notify(controller.getMessage("License Key Failed"), error);
                    log.info("Failed to install license key: {}", error);
                } else {
                    // The audit event records the user and action, with this engine's node ID in
                    // both node fields.
                    String nodeId = controller.getSymmetricEngine().getNodeId();
                    controller.getConsoleEventService().addEvent(new ConsoleEvent(controller.getConsoleUser().getUserId(),
                            "Install License key", nodeId, nodeId, (String)null,
                            (String)null));
                }
            });
            
            // Each row pairs a bold fixed-width caption from newSpan, translated through
            // controller.getMessage, with its value span.
            VerticalLayout layout = new VerticalLayout();
            layout.add(new HorizontalLayout(newSpan(controller.getMessage("License Info:")), infoSpan));
            layout.add(new HorizontalLayout(newSpan(controller.getMessage("Holder:")), holderSpan));
            layout.add(new HorizontalLayout(newSpan(controller.getMessage("Effective Date:")), effectiveSpan));
            layout.add(new HorizontalLayout(newSpan(controller.getMessage("Expiration Date:")), expirationSpan));
            layout.add(new HorizontalLayout(newSpan(controller.getMessage("Max Maintentance:")), maxBuildTimeSpan));        
            layout.add(new HorizontalLayout(newSpan(controller.getMessage("Max Nodes:")), maxNodesSpan));
            layout.add(new HorizontalLayout(newSpan(controller.getMessage("Max Tables:")), maxTablesSpan));
            layout.add(new HorizontalLayout(newSpan(controller.getMessage("Max Rows:")), maxRowsSpan));
            layout.add(new HorizontalLayout(newSpan(controller.getMessage("Mobile Multiplier:")), mobileMultiplierSpan));
            layout.add(new HorizontalLayout(newSpan(controller.getMessage("Compare Repair:")), compareRepairSpan));
            layout.add(new HorizontalLayout(newSpan(controller.getMessage("Instance ID:")), instanceIdSpan));
           
            content.add(layout);
            
            Span spacer = new Span();
            content.add(spacer);
            
            warningLabel.setClassName("callout");
            content.add(warningLabel);
            warningLabel2.setClassName("callout");
            content.add(warningLabel2);
            
            content.add(new Label("<br/>"));
            
            content.setMargin(false);
            content.setSpacing(false);
            
            installButton = new Button(controller.getMessage("Install License..."));
            // The button only opens the dialog; the dialog's listener above performs the install.
            installButton = UiUtils.createPrimaryButton(controller.getMessage("Install License..."), (ComponentEventListener<ClickEvent<Button>> & Serializable)event -> {
               dialog.open();
            });
            content.add(installButton);           
            
            // Outside production mode, Ctrl+S installs the key found in license.txt
            UI.getCurrent().addShortcutListener((Command & Serializable)() -> {
                // Checked on each key press rather than at registration, so the UI-wide shortcut
                // does nothing in production mode or while this panel is detached.
                if (! VaadinService.getCurrent().getDeploymentConfiguration().isProductionMode() && isAttached()) {
                    // A relative path, resolved against the process working directory.
                    File file = new File("license.txt");
                    if (file.canRead()) {
                        try {
                            // Any validation message returned here is not shown, unlike in the
                            // dialog listener.
                            installLicenseKey(FileUtils.readFileToString(file, Charset.defaultCharset()));
                        } catch (IOException e) {                        
                        }
                    }
                }

            }, Key.KEY_S, new KeyModifier[] { KeyModifier.CONTROL });       
        }
    }
    
    /**
     * The bold class and fixed 140px width make the value spans line up in one column.
     */
    protected Span newSpan(String text) {
        Span span = new Span(text);
        span.setClassName("bold");
        span.setWidth("140px");
        return span;
    }

    @Override
    public String getTitleKey() {
        return "License Key";
    }

    @Override
    public String getHelpSectionName() {
        return "_license_key";
    }
    
    /**
     * Always allows leaving the screen; exitClosure is not run.
     */
    @Override
    public boolean onExit(Runnable exitClosure) {
        return true;
    }

    @Override
    public String getDocAnchor() {
        return "/doc/html/user-guide.html#_license_key";
    }
    
    /**
     * Returns the license service's validation message, or null on success. Only a key that passes
     * validation is saved, with the raw text and the current user's ID, before the controller
     * resets its license state. If a key was loaded at the last refresh the user is logged out; a
     * first install instead refreshes alerts, tabs and dashboard in place.
     */
    private String installLicenseKey(String keyString) {
        LicenseKey newKey = LicenseKeyClient.decodeLicenseKey(keyString, LicenseKey.class);
        String message = controller.getLicenseService().validateLicenseKey(newKey);
        if (message == null) {
            controller.getLicenseService().saveLicenseKey(keyString, controller.getConsoleUser().getUserId());
            controller.resetLicense();
            if (key != null) {
                controller.logout();
            } else {
                controller.refreshAlerts();
                controller.initializeTabs();
                controller.refreshDashboard();
            }
        }
        return message;
    }
    
    @Override
    public void onRefresh(Object... params) {
        // Null when no key is stored, which shows as an empty text area.
        String keyString = controller.getSymmetricEngine().getParameterService().getString(ConsoleConstants.PARAM_CONSOLE_LICENSE_KEY);
        textArea.setValue(keyString == null ? "" : keyString);
        key = LicenseKeyClient.decodeLicenseKey(keyString, LicenseKey.class);
        // One icon instance is shared by both warning labels during this refresh.
        Icon icon = new Icon(VaadinIcon.EXCLAMATION_CIRCLE);
        icon.setColor("red");
        icon.getStyle().set("margin-right", "10px");
        
        // A missing key or one whose subject check fails takes the else branch, which blanks every
        // value and shows the install prompt with the root node's instance ID.
        if (key != null && key.isValidSubject()) {
            infoSpan.setText(key.getInfo());
            holderSpan.setText(key.getHolder().toString().replaceAll("CN=", "").replaceAll("EMAILADDRESS=", ""));
            effectiveSpan.setText(UiUtils.formatDate(controller, key.getNotBefore()));
            // Both callouts start hidden so warnings from an earlier refresh do not linger.
            warningLabel.setVisible(false);
            warningLabel2.setVisible(false);
            
            // A positive max build time marks a key limited by maintenance date: expiration shows
            // Never, and a warning appears if Version.getBuildTime() is later than that limit.
            // Otherwise the key's not-after date fills both the maintenance and expiration rows,
            // and an expired key gets its own warning.
            if (key.getMaxBuildTime() > 0) {
                maxBuildTimeSpan.setText(UiUtils.formatDate(controller, key.getMaxBuildDate()));
                expirationSpan.setText("Never");
                if (Version.getBuildTime() > key.getMaxBuildTime()) {
                    warningLabel.setLeftIcon(icon);
                    warningLabel.setText("The current software was upgraded past the maximum maintenance date.");
                    warningLabel.setVisible(true);
                }
            } else {
                maxBuildTimeSpan.setText(UiUtils.formatDate(controller, key.getNotAfter()));
                expirationSpan.setText(UiUtils.formatDate(controller, key.getNotAfter()));
                if (key.isExpired()) {
                    warningLabel.setLeftIcon(icon);
                    warningLabel.setText("Expired license key.  Please install a new license key.");
                    warningLabel.setVisible(true);
                }
            }
            
            // Zero or negative limits mean no limit: maxNodes 0 shows Unlimited, while 25 shows
            // 25; tables and rows follow the same rule.
            if (key.getMaxNodes() <= 0) {
                maxNodesSpan.setText("Unlimited");
            } else {
                maxNodesSpan.setText(Integer.toString(key.getMaxNodes()));
            }

            if (key.getMaxTables() <= 0) {
                maxTablesSpan.setText("Unlimited");
            } else {
                maxTablesSpan.setText(Integer.toString(key.getMaxTables()));
            }

            if (key.getMaxRows() <= 0) {
                maxRowsSpan.setText("Unlimited");
            } else {
                maxRowsSpan.setText(Integer.toString(key.getMaxRows()));
            }

            mobileMultiplierSpan.setText(Integer.toString(key.getMobileMultiplier()));
            compareRepairSpan.setText(key.isCompareRepair() ? "Yes" : "No");
            // Without an instance ID in the key, the root node's instance ID is shown in
            // parentheses, setting it apart from an ID carried in the key.
            if (StringUtils.isNotBlank(key.getInstanceId())) {
                instanceIdSpan.setText(key.getInstanceId());
            } else {
                instanceIdSpan.setText("(" + controller.getLicenseService().getRootNodeInstanceId() + ")");
            }

            // On a failed check, a blank root instance ID means the comparison could not be made,
            // so a retry message is shown instead of the current ID.
            if (!controller.getLicenseService().isValidInstanceId(key)) {
                warningLabel2.setLeftIcon(icon);
                String instanceId = controller.getLicenseService().getRootNodeInstanceId();
                if (StringUtils.isNotBlank(instanceId)) {
                    warningLabel2.setText("Instance ID does not match the current server instance.<br>" +
                            String.format("Current Instance ID: %s", instanceId));
                } else {
                    warningLabel2.setText("Temporary failure to validate license key. Try again later.");
                }
                warningLabel2.setVisible(true);
            }
        } else {
            infoSpan.setText(null);
            holderSpan.setText(null);
            effectiveSpan.setText(null);
            expirationSpan.setText(null);
            maxBuildTimeSpan.setText(null);
            maxBuildTimeDescSpan.setText(null);
            maxNodesSpan.setText(null);
            maxTablesSpan.setText(null);
            maxRowsSpan.setText(null);
            mobileMultiplierSpan.setText(null);
            compareRepairSpan.setText(null);
            instanceIdSpan.setText(null);
            warningLabel.setLeftIcon(icon);
            warningLabel.setText("Please install a license key. New customers can email <a href=\"mailto:sales@vendor.example\">sales@vendor.example</a> for a license key, while existing customers can log in to <a target=\"_blank\" href=\"https://support.vendor.example\">support.vendor.example</a>.<br>" +
                    String.format("Current Instance ID: %s", controller.getLicenseService().getRootNodeInstanceId()));
            warningLabel.setVisible(true);
            warningLabel2.setVisible(false);
        }
        // Runs after either branch. Without write privilege on this screen the button is disabled
        // and a tooltip names the user's role; with it the tooltip is removed so an earlier denial
        // text does not remain.
        if (controller.getConsoleUser().hasPrivilegeWrite("License Key Screen")) {
            installButton.setEnabled(true);
            installButton.getElement().removeAttribute("title");
        } else {
            installButton.setEnabled(false);
            installButton.getElement().setAttribute("title",
                    String.format("Your role '%s' does not have the privileges needed for this action.",
                            controller.getConsoleUser().getRole()));
        }
    }   
}
