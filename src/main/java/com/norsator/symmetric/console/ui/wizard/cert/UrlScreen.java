/*
 * Asks for the HTTPS address that certificates are fetched from, prefilled with the engine's
 * registration URL when one is set. A binder validates the text on every keystroke and enables
 * Next only while the text parses as a URL with the https protocol. On Next, the certificates
 * fetched from that address are added to the import context before advancing.
 */
package com.norsator.symmetric.console.ui.wizard.cert;

import com.norsator.symmetric.console.ui.common.IUIController;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.data.binder.Binder;
import com.vaadin.flow.data.value.ValueChangeMode;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

public class UrlScreen extends AbstractImportCertWizardScreen {
    private static final long serialVersionUID = 1L;
    
    private TextField urlField;
    
    public UrlScreen(ImportCertWizard wizard, IUIController controller) {
        super(wizard, controller, "Import URL", controller.getMessage("Provide the URL that you want to use to import certificates."));
        
        urlField = new TextField(controller.getMessage("URL"));
        urlField.setWidth("600px");
        urlField.setValueChangeMode(ValueChangeMode.EAGER);
        // The binder is used only for validation: the getter returns the bean itself and the
        // setter discards the value. For example, a well-formed http address passes the first
        // validator but fails the second.
        Binder<String> binder = new Binder<>();
        binder.forField(urlField)
            .withValidator((String value) -> isValidUrl(value), controller.getMessage("Invalid URL"))
            .withValidator((String value) -> isValidHttpsUrl(value), controller.getMessage("URL must use HTTPS protocol"))
            .bind(url -> url, (String url, String value) -> {});
        urlField.addValueChangeListener(event -> wizard.setNextButtonEnabled(binder.validate().isOk()));
        addAndExpand(urlField);
    }

    private boolean isValidUrl(String urlString) {
        try {
            new URL(urlString);
            return true;
        } catch (MalformedURLException e) {
            return false;
        }
    }
    
    private boolean isValidHttpsUrl(String urlString) {
        try {
            return "https".equals((new URL(urlString)).getProtocol());
        } catch (MalformedURLException e) {
            return false;
        }
    }
    
    @Override
    public void onOpen() {
        String defaultUrl = controller.getSymmetricEngine().getParameterService().getRegistrationUrl();
        if (defaultUrl != null) {
            urlField.setValue(defaultUrl);
        }
    }
    
    /**
     * Reports Next as disabled; only the value change listener enables it, once the input
     * validates.
     */
    @Override
    public boolean isNextEnabled() {
        return false;
    }
    
    @Override
    public AbstractImportCertWizardScreen next() {
        List<byte[]> certDataFromUrl = context.getCertDataFromUrl(urlField.getValue());
        // When the address yields no certificate data, nothing is added and null is returned
        // instead of advancing.
        if (!certDataFromUrl.isEmpty()) {
            context.addCertData(certDataFromUrl);
            return super.next();
        } else {
            return null;
        }
    }
}
