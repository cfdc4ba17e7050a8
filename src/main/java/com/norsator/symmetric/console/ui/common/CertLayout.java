/*
 * Shows an X.509 certificate's subject, issuer, key type and validity dates as label and value
 * rows, and records whether the certificate is valid right now. The constructor builds five rows
 * with labels translated through the controller, and setValues fills the value spans and the
 * validity flag.
 */
package com.norsator.symmetric.console.ui.common;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;

import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.security.interfaces.DSAPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Date;

public class CertLayout extends VerticalLayout {
    private static final long serialVersionUID = 1L;

    protected IUIController controller;
    protected Span subject = new Span();
    protected Span issuer = new Span();
    protected Span keyType = new Span();
    protected Span effective = new Span();
    protected Span expiration = new Span();
    /**
     * Stays false until setValues receives an X.509 certificate whose validity period includes the
     * current time.
     */
    protected boolean isValid;

    public CertLayout(IUIController controller) {
        this.controller = controller;
        setSpacing(true);
        setMargin(true);
        add(new HorizontalLayout(boldSpan(controller.getMessage("Subject:")), subject));
        add(new HorizontalLayout(boldSpan(controller.getMessage("Issuer:")), issuer));
        add(new HorizontalLayout(boldSpan(controller.getMessage("Key Type:")), keyType));
        add(new HorizontalLayout(boldSpan(controller.getMessage("Effective Date:")), effective));
        add(new HorizontalLayout(boldSpan(controller.getMessage("Expiration Date:")), expiration));
    }

    /**
     * The fixed 128px width lines up the value column across rows.
     */
    protected Span boldSpan(String text) {
        Span span = new Span(text);
        span.setClassName("bold");
        span.setWidth("128px");
        return span;
    }

    /**
     * A certificate that is not X.509 leaves every span and the flag as they were. A key that is
     * neither RSA nor DSA leaves the key type text unchanged.
     */
    public void setValues(Certificate cert) {
        if (cert instanceof X509Certificate) {
            X509Certificate x509 = (X509Certificate) cert;
            // Adds a space after each comma, so "CN=host,O=Org" shows as "CN=host, O=Org".
            subject.setText(x509.getSubjectX500Principal().getName().replace(",", ", "));
            issuer.setText(x509.getIssuerX500Principal().getName().replace(",", ", "));
            effective.setText(UiUtils.formatDate(controller, x509.getNotBefore()));
            expiration.setText(UiUtils.formatDate(controller, x509.getNotAfter()));
            Date now = new Date();
            // Both ends are inclusive, so a certificate counts as valid at exactly its notBefore
            // or notAfter instant.
            isValid = now.compareTo(x509.getNotBefore()) >= 0 && now.compareTo(x509.getNotAfter()) <= 0;
            PublicKey pubKey = x509.getPublicKey();
            if (pubKey instanceof RSAPublicKey) {
                RSAPublicKey rsaPk = (RSAPublicKey) pubKey;
                // The RSA key size is the bit length of the modulus, for example "RSA 2048-bit".
                keyType.setText("RSA " + rsaPk.getModulus().bitLength() + "-bit");
            } else if (pubKey instanceof DSAPublicKey) {
                DSAPublicKey dsaPk = (DSAPublicKey) pubKey;
                // The DSA size is taken from the bit length of the prime p.
                keyType.setText("DSA " + dsaPk.getParams().getP().bitLength() + "-bit");
            }
        }
    }

    public String getSubject() {
        return subject.getText();
    }

    public boolean isValid() {
        return isValid;
    }
}
