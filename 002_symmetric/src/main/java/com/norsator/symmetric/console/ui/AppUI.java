/*
 * Sets up the console's root Vaadin UI. The class annotations declare the script modules,
 * stylesheets and npm packages the client bundle needs, and some stylesheets apply only to one
 * Vaadin component through themeFor. init reads the server name, port, scheme and any client
 * certificate subject from the first request, then asks the browser whether it prefers a dark
 * scheme. onDetach shuts down the main window's background refresher before the normal detach
 * runs.
 */
package com.norsator.symmetric.console.ui;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.DetachEvent;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.dependency.CssImport;
import com.vaadin.flow.component.dependency.JsModule;
import com.vaadin.flow.component.dependency.NpmPackage;
import com.vaadin.flow.function.SerializableConsumer;
import com.vaadin.flow.server.VaadinRequest;
import com.vaadin.flow.server.VaadinServletRequest;

import java.security.cert.X509Certificate;
import java.util.Iterator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
 * A base class that provides the theme, styles and script modules for the application.
 */

@JsModule.Container({
        @JsModule(value = "./bootstrap.min.js"), @JsModule(value = "./html2canvas.js"),
        @JsModule(value = "./html2canvas.js"), @JsModule(value = "./canvg.js")
})
@CssImport.Container({ @CssImport(value = "./themes/symmetric/styles.css"),
        @CssImport(value = "./bootstrap.min.css"), @CssImport(value = "./button.css", themeFor = "vaadin-button"),
        @CssImport(value = "./grid.css", themeFor = "vaadin-grid"),
        @CssImport(value = "./text-field.css", themeFor = "vaadin-text-field"),
        @CssImport(value = "./upload.css", themeFor = "vaadin-upload") })
@NpmPackage.Container({ @NpmPackage(value = "jquery.panzoom", version = "3.2.3"),
        @NpmPackage(value = "jquery", version = "3.6.0"),
        @NpmPackage(value = "jsplumb", version = "2.15.6"), @NpmPackage(value = "lit-html", version = "2.0.0-rc.2") })

public class AppUI extends UI {

    private static final long serialVersionUID = 1L;
    final Logger log = LoggerFactory.getLogger(getClass());

    // Only init sets these four fields, so until it runs the getters return 0 or null.
    private int serverPort;
    private String serverName;
    private String protocol;
    private String clientCertSubject;

    // @formatter:off
    public AppUI() {
        // the CSS scope for all "symmetric (console)" style rules
        getElement().getClassList().add("symmetric");
    }
    //@formatter:on 

    protected void init(VaadinRequest request) {

        // The cast requires a servlet deployment; any other VaadinRequest type throws
        // ClassCastException here.
        VaadinServletRequest sRequest = (VaadinServletRequest) request;
        // serverName and serverPort hold the server's host and port as seen by the request.
        serverName = sRequest.getServerName();
        serverPort = sRequest.getServerPort();
        protocol = sRequest.getScheme();
        // The servlet container sets this attribute only when the TLS client sent a certificate.
        // Otherwise it is null and clientCertSubject stays null.
        Object oCert = request.getAttribute("javax.servlet.request.X509Certificate");
        if (oCert != null) {
            X509Certificate[] certs = (X509Certificate[]) oCert;
            if (certs.length > 0) {
                // In the servlet certificate chain the client's own certificate comes first, so
                // index 0 supplies the subject.
                clientCertSubject = certs[0].getSubjectDN().getName();
                log.debug("Received client cert with subject of {}", clientCertSubject);
            }
        }

        /*
         * Check the OS setting for a user preference of a dark color scheme
         */

        getPage().executeJs("return window.matchMedia('(prefers-color-scheme: dark)').matches;")
                .then(Boolean.class, (SerializableConsumer<Boolean>) isDark -> {
                    // This callback runs later, when the browser replies, so init returns before
                    // the theme is applied. A light preference leaves the theme unchanged.
                    if (isDark) {
                        getElement().getThemeList().add("dark");
                        // Also sets the browser-side Chart object's default font color to white so
                        // chart text stays readable on the dark theme.
                        getPage().executeJs("Chart.defaults.global.defaultFontColor = 'white'");
                    }
                });
    }

    @Override
    public void onDetach(DetachEvent event) {

        // Only the first child is checked, so the refresher is shut down only when MainWindow is
        // that first child.
        Iterator<Component> iter = getChildren().iterator();
        if (iter.hasNext()) {
            Component component = iter.next();
            if (component instanceof MainWindow) {
                BackgroundRefresherService service = ((MainWindow) component).getBackgroundRefresherService();
                if (service != null) {
                    service.destroy(); // cleanup threadpoolscheduler
                }
            }
        }

        super.onDetach(event);
    }

    public String getServerName() {
        return serverName;
    }

    public int getServerPort() {
        return serverPort;
    }

    public String getProtocol() {
        return protocol;
    }

    // Null when init found no client certificate.
    public String getClientCertSubject() {
        return clientCertSubject;
    }

}
