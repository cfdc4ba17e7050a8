/*
 * Asks for the URL of the server node this node registers with, offering URLs already known to the
 * console's engines and accepting typed ones. Leaving the field blank marks the setup as a server
 * install. getNextStep saves the value and pings the server. It then routes to profile selection
 * for a server install that has not yet visited that screen, and otherwise to node group
 * selection. If the ping fails, a confirm dialog decides, and any navigation happens from the
 * dialog instead.
 */
package com.norsator.symmetric.console.impl;

import com.norsator.symmetric.console.ui.common.ConfirmDialog;
import com.norsator.symmetric.console.ui.common.IUIController;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.combobox.ComboBox;
import com.vaadin.flow.component.combobox.GeneratedVaadinComboBox;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.data.provider.Query;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.transport.http.HttpConnection;

public class ChooseRegistrationUrlScreen extends AbstractNodeWizardStep implements
        WizardScreen {

    private static final long serialVersionUID = 1L;

    private ComboBox<String> urlField;

    public ChooseRegistrationUrlScreen(NodeSetupWizard nodeSetupWizard, IUIController controller, SetupState properties) {
        super(
                controller,
                "Enter Registration URL",
                "Registration URL for this node is the Sync URL of the remote node where you want to register it. <p/>"
                        + " When a client node first comes online it needs to register with a server node and receive a copy of the configuration."
                        + "  Before a client node can register, registration must be \"opened\" for it at the server"
                        + " node (unless the auto.registeration property is set to true on the server).", properties);
        setNodeSetupWizard(nodeSetupWizard);

        add(new Span(""));

        List<String> urlList = getRegistrationUrls();
        this.urlField = new ComboBox<String>(getMessage("Registration URL"), urlList);
        this.urlField.setWidthFull();
        this.urlField.setAllowCustomValue(true);
        this.urlField.addCustomValueSetListener(this::onCustomValueSet);
        // An empty list leaves the field blank, which saveUrl treats as a server install.
        if (urlList.size() > 0) {
            this.urlField.setValue(urlList.get(0));
        }
        add(this.urlField);

    }

    /**
     * Collects each engine's sync URL when that engine is a registration server, and otherwise its
     * registration.url if one is set. The HashSet drops duplicates but has no defined order, so
     * which URL the constructor preselects is not fixed.
     */
    private List<String> getRegistrationUrls() {
        List<String> ret = new ArrayList<>();
        Set<String> hashSet = new HashSet<>();
        Collection<ISymmetricEngine> engines = controller.getSymmetricEngines();
        for (ISymmetricEngine engine : engines) {
            if (engine.getNodeService().isRegistrationServer()) {
                hashSet.add(engine.getParameterService().getSyncUrl());
            } else if (StringUtils.isNotEmpty(engine.getParameterService().getString("registration.url"))) {
                hashSet.add(engine.getParameterService().getString("registration.url"));
            }
        }
        for (String reg : hashSet) {
            ret.add(reg);
        }
        return ret;
    }

    @Override
    public void configureButtons(Button nextButton, Button lastButton, Button finishButton) {
        super.configureButtons(nextButton, lastButton, finishButton);
        // Focusing the field lets the user type a URL without clicking it first.
        this.urlField.focus();
    }

    @Override
    public boolean isTitleVisible() {
        // Each call also stores the current field value into properties.
        saveUrl();
        return true;
    }

    @Override
    public boolean isEnabled() {
        return false;
    }

    @Override
    public boolean isReadOnly() {
        return false;
    }

    protected void saveUrl() {
        String url = this.urlField.getValue();
        // A blank value means there is no server to register with, so this node is set up as a
        // server install; any text makes it a client.
        if (StringUtils.isBlank(url)) {
            properties.setProperty("registration.url", "");
            properties.setServerInstall(true);
        } else {
            properties.setProperty("registration.url", this.urlField.getValue());
            properties.setServerInstall(false);
        }
    }
    
    protected boolean pingRegistrationUrl() {
        // With no URL there is nothing to contact, so this counts as success.
        if (StringUtils.isEmpty(properties.getProperty("registration.url"))) {
            return true;
        } else {
            // Appends /ping to the stored URL, e.g. a URL ending in /sync/server becomes
            // .../sync/server/ping. Only HTTP 200 counts as reachable; an I/O error is logged at
            // info level and counts as unreachable.
            String url = properties.getProperty("registration.url") + "/ping";
            try (HttpConnection connection = controller.getHttpConnection(url)) {
                return connection.getResponseCode() == 200;
            } catch (IOException e) {
                log.info("Error while attempting to ping registration url: " + url + ". "
                        + e.getMessage());
            } catch (Exception ex) {
                log.warn(ex.getMessage(), ex);
            }
        }
        return false;
    }

    @Override
    public WizardScreen getNextStep() {
        saveUrl();

        // The profile screen is chosen only for a server install whose profile screen has not been
        // visited; ChooseProfileScreen sets that flag in its constructor and clears it in
        // isTitleVisible.
        if (pingRegistrationUrl()) {
            if (properties.getServerInstall() && !properties.getVisitedProfileScreen()) {
                return new ChooseProfileScreen(getNodeSetupWizard(), controller, properties);
            } else {
                return new ChooseNodeGroupScreen(getNodeSetupWizard(), controller, properties);
            }
        } else {
            // Confirming navigates through properties.goToScreen with the same routing as above,
            // and cancelling stays on this screen; wizard shortcuts are off while the dialog is
            // open.
            ConfirmDialog.show(UI.getCurrent(), controller.getMessage(
                    "Could not contact the registration server using the URL provided.  Do you wish to continue?"),
                    new ConfirmDialog.ConfirmCloseListener() {
                        private static final long serialVersionUID = 1L;

                        @Override
                        public void onClose(ConfirmDialog dialog) {
                            if (dialog.isConfirmed()) {
                                if (properties.getServerInstall()
                                        && !properties.getVisitedProfileScreen()) {
                                    properties.goToScreen(
                                            new ChooseProfileScreen(getNodeSetupWizard(), controller, properties));
                                } else {
                                    properties.goToScreen(new ChooseNodeGroupScreen(getNodeSetupWizard(), controller, properties));
                                }
                            }
                        }
                    }, (opened) -> properties.getWizard().setShortcutsEnabled(!opened));
        }

        // Reached only after a failed ping, so no step is returned; any move happens later from
        // the dialog.
        return null;
    }

    /**
     * Adds the typed value to the items so it can be picked again. setItems can clear the
     * selection, so the typed value is selected afterwards.
     */
    private void onCustomValueSet(GeneratedVaadinComboBox.CustomValueSetEvent<ComboBox<String>> item) {
        // The existing items go into a set, so typing a URL that is already listed adds no
        // duplicate.
        Set<String> urlSet = this.urlField.getDataProvider().fetch(new Query<>()).collect(Collectors.toSet());
        urlSet.add(item.getDetail());
        String value = item.getDetail();
        this.urlField.setItems(urlSet);
        this.urlField.setValue(value);
    }

}
