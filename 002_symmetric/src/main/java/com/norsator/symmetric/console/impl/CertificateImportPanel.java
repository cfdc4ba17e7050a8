/*
 * Provides a base Vaadin panel for importing certificates into the engine's security service,
 * either as a certificate with its private key or as a trusted authority. importCertificate asks
 * the security service to build a keystore entry from uploaded bytes. If several aliases exist, it
 * opens an alias picker. If the key password is wrong, it opens a password prompt. Both dialogs
 * call importCertificate again with the new input, so the cycle repeats until an entry is built or
 * another error is reported. The confirmation dialog shows the certificate's details, and on OK it
 * installs the entry, records a console event and marks the security panel for restart. Inner
 * classes supply the shared dialog frame, the detail layout, an upload buffer and a downloadable
 * string resource.
 */
package com.norsator.symmetric.console.impl;

import com.norsator.symmetric.console.model.ConsoleEvent;
import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.Key;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.dialog.Dialog;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.orderedlayout.FlexComponent;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.select.Select;
import com.vaadin.flow.component.textfield.PasswordField;
import com.vaadin.flow.component.upload.Receiver;
import com.vaadin.flow.server.Command;
import com.vaadin.flow.server.InputStreamFactory;
import com.vaadin.flow.server.StreamResource;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.security.KeyStore;
import java.security.PublicKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.security.interfaces.DSAPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Date;
import java.util.List;

import org.norsator.security.KeystoreAliasException;
import org.norsator.vaadin.ui.common.CommonUiUtils;
import org.norsator.vaadin.ui.common.Label;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.norsator.symmetric.console.ui.common.ConsoleController;

/**
 * Subclasses supply update and their own upload controls; every dialog built here reads the
 * controller and securityPanel held by this base instance.
 */
abstract public class CertificateImportPanel extends VerticalLayout {

    private static final long serialVersionUID = 1L;

    /**
     * Uses the runtime class, so messages logged from a subclass appear under the subclass's name.
     */
    protected final Logger log = LoggerFactory.getLogger(getClass());

    protected ConsoleController controller;

    protected SecurityPanel securityPanel;

    public CertificateImportPanel(ConsoleController controller, SecurityPanel securityPanel) {
        this.controller = controller;
        this.securityPanel = securityPanel;
    }

    public abstract void update(Object... params);

    /**
     * Returns the text after the last dot, or "pem" when there is no dot. For example, "node.p12"
     * gives "p12", "CERT.PEM" gives "PEM" (case kept), and "cert." gives an empty string. A null
     * name throws.
     */
    protected String getFileType(String fileName) {
        // determine certificate file type
        String fileType = "pem";
        int extIndex = fileName.lastIndexOf(".");
        if (extIndex != -1) {
            fileType = fileName.substring(extIndex + 1);
        }
        return fileType;
    }

    /**
     * isPrivate selects between building an SSL entry with its key and building a trusted
     * certificate entry. A successful build only opens the confirmation dialog; nothing is
     * installed until that dialog's OK is clicked.
     */
    protected void importCertificate(byte[] certData, String fileType, String alias,
            String password, boolean isPrivate) {
        try {
            KeyStore.Entry entry = null;
            if (isPrivate) {
                entry = controller.getSymmetricEngine().getSecurityService().createSslCert(certData,
                        fileType, alias, password);
            } else {
                entry = controller.getSymmetricEngine().getSecurityService()
                        .createTrustedCert(certData, fileType, alias, password);
            }
            createImportDialog(entry).open();

        } catch (KeystoreAliasException e) {
            // The exception carries the candidate aliases; the picker retries with the chosen
            // alias and the same password.
            createAliasDialog(certData, fileType, e.getAliases(), password, isPrivate).open();

        } catch (Exception e) {
            // Only a direct cause of UnrecoverableKeyException leads to the password prompt, which
            // keeps the alias. A deeper-nested cause falls through to the generic error path.
            if (e.getCause() != null && (e.getCause() instanceof UnrecoverableKeyException)) {
                createPasswordDialog(certData, fileType, alias, isPrivate).open();

            } else {
                // Any other failure is logged with its stack trace and shown to the user as an
                // "Import Failed" notification.
                log.error(e.getMessage(), e);
                CommonUiUtils.notify(controller.getMessage("Import Failed"), e.getMessage());
            }
        }
    }

    protected Dialog createAliasDialog(byte[] certData, String fileType, List<String> aliases,
            String password, boolean isPrivate) {
        return new CertificateDialog(controller.getMessage("Import certificate"), true) {

            private static final long serialVersionUID = 1L;

            private Select<String> aliasSelect;

            @Override
            protected void buildContent(VerticalLayout layout) {
                setWidth("50ex");
                setHeight("30ex");
                Span span = new Span("Select which certificate to import.");
                layout.add(span);

                // Sorts the caller's list in place into natural order. get(0) below then needs at
                // least one alias, otherwise it throws. For example, ["server","client"] becomes
                // ["client","server"] and "client" is preselected.
                aliases.sort(null);
                aliasSelect = new Select<String>(aliases.toArray(new String[aliases.size()]));
                aliasSelect.setLabel("Alias");
                aliasSelect.setEmptySelectionAllowed(false);
                aliasSelect.setValue(aliases.get(0));
                aliasSelect.setWidth("250px");
                aliasSelect.focus();
                layout.add(aliasSelect);
                layout.setHorizontalComponentAlignment(FlexComponent.Alignment.CENTER, aliasSelect);
            }

            // Closes this dialog before retrying, because the retry may open the next alias,
            // password or confirmation dialog.
            public void confirm(ClickEvent<Button> event) {
                close();
                importCertificate(certData, fileType, aliasSelect.getValue(), password, isPrivate);
            }

            @Override
            public void onComponentEvent(ClickEvent<Button> event) {
                confirm(event);
            }
        };
    }

    protected Dialog createPasswordDialog(byte[] certData, String fileType, String alias,
            boolean isPrivate) {
        return new CertificateDialog(controller.getMessage("Import certificate"), true) {

            private static final long serialVersionUID = 1L;

            private PasswordField passwordField;

            @Override
            protected void buildContent(VerticalLayout layout) {
                setWidth("50ex");
                setHeight("30ex");
                Span span = new Span("Enter password to access certificate.");
                layout.add(span);

                passwordField = new PasswordField();
                passwordField.setLabel("Password:");
                passwordField.setClassName("input-long");
                passwordField.focus();
                layout.add(passwordField);
            }

            public void confirm(ClickEvent<Button> event) {
                close();
                // The typed password replaces whatever password the first attempt used; the alias
                // and file type are carried over unchanged.
                importCertificate(certData, fileType, alias, passwordField.getValue(), isPrivate);
            }

            @Override
            public void onComponentEvent(ClickEvent<Button> event) {
                confirm(event);
            }
        };
    }

    protected Dialog createImportDialog(KeyStore.Entry entry) {
        return new CertificateDialog(controller.getMessage("Import certificate"), true) {

            private static final long serialVersionUID = 1L;

            protected CertificateInfoLayout certificateInfo;

            @Override
            protected void buildContent(VerticalLayout layout) {
                setWidth("100ex");
                setHeight("40ex");

                certificateInfo = new CertificateInfoLayout();
                // Only the two standard entry types fill in the details. With any other type the
                // layout keeps its default valid=false, so OK is disabled below.
                if (entry instanceof KeyStore.PrivateKeyEntry) {
                    certificateInfo.populate(((KeyStore.PrivateKeyEntry) entry).getCertificate());
                } else if (entry instanceof KeyStore.TrustedCertificateEntry) {
                    certificateInfo.populate(((KeyStore.TrustedCertificateEntry) entry).getTrustedCertificate());
                }
                layout.add(certificateInfo);

                Span question = new Span("Import this certificate?");
                if (!certificateInfo.isValid()) {
                    question = new Label("This certificate is not valid!");
                    // okButton is not null here, because the frame constructor creates it before
                    // calling buildContent.
                    okButton.setEnabled(false);
                }
                question.setClassName("bold");
                layout.add(question);
                layout.setHorizontalComponentAlignment(FlexComponent.Alignment.CENTER, question);
            }

            public void confirm(ClickEvent<Button> event) {
                close();
                // The local node id is recorded as both the source and the target of the console
                // event.
                String nodeId = controller.getSymmetricEngine().getNodeId();
                if (entry instanceof KeyStore.PrivateKeyEntry) {
                    controller.getSymmetricEngine().getSecurityService()
                            .installSslCert((KeyStore.PrivateKeyEntry) entry);
                    controller.getConsoleEventService()
                            .addEvent(new ConsoleEvent(controller.getConsoleUser().getUserId(), "Import Certificate & Key",
                                    nodeId, nodeId, null, certificateInfo.getSubject()));
                } else if (entry instanceof KeyStore.TrustedCertificateEntry) {
                    controller.getSymmetricEngine().getSecurityService()
                            .installTrustedCert((KeyStore.TrustedCertificateEntry) entry);
                    controller.getConsoleEventService()
                            .addEvent(new ConsoleEvent(controller.getConsoleUser().getUserId(), "Import Authority",
                                    nodeId, nodeId, null, certificateInfo.getSubject()));
                }

                // The restart flag is set before refreshing, so the refreshed panel can reflect
                // that a restart is pending.
                securityPanel.setRestartRequired(true);

                securityPanel.onRefresh();
            }

            @Override
            public void onComponentEvent(ClickEvent<Button> event) {
                confirm(event);
            }
        };
    }

    protected Dialog createViewDialog(KeyStore.Entry entry) {
        // Passing false gives an OK-only dialog; OK just closes it.
        return new CertificateDialog(controller.getMessage("View certificate"), false) {

            private static final long serialVersionUID = 1L;

            @Override
            protected void buildContent(VerticalLayout layout) {
                CertificateInfoLayout certificateInfo = new CertificateInfoLayout();
                if (entry instanceof KeyStore.PrivateKeyEntry) {
                    certificateInfo.populate(((KeyStore.PrivateKeyEntry) entry).getCertificate());
                } else if (entry instanceof KeyStore.TrustedCertificateEntry) {
                    certificateInfo.populate(((KeyStore.TrustedCertificateEntry) entry).getTrustedCertificate());
                }
                layout.add(certificateInfo);
            }

            public void onDismiss(ClickEvent<Button> event) {
                close();
            }

            @Override
            public void onComponentEvent(ClickEvent<Button> event) {
                onDismiss(event);
            }
        };
    }

    /**
     * Every upload writes into the same buffer, so a second upload appends to the first unless
     * reset is called between them.
     */
    class UploadReceiver implements Receiver {
        private static final long serialVersionUID = 1L;

        protected ByteArrayOutputStream buffer = new ByteArrayOutputStream();

        @Override
        public OutputStream receiveUpload(String filename, String mimeType) {
            return buffer;
        }

        public void reset() {
            // Swaps in a fresh buffer rather than clearing the old one, so byte arrays already
            // returned by getData are unaffected.
            buffer = new ByteArrayOutputStream();
        }

        public byte[] getData() {
            // Returns a copy of all bytes written since the last reset.
            return buffer.toByteArray();
        }
    }

    class CertificateResource extends StreamResource {
        private static final long serialVersionUID = 1L;

        protected String contentType;

        protected String fileName;

        public CertificateResource(String fileName, String contentType, String data) {
            super(fileName, new StringStreamFactory(data));
            // A cache time of zero asks the browser not to cache the download, so each request
            // gets the current data.
            setCacheTime(0);
            this.contentType = contentType;
            this.fileName = fileName;
        }
    }

    class StringStreamFactory implements InputStreamFactory {
        private static final long serialVersionUID = 1L;

        private byte[] bytes;

        public StringStreamFactory(String data) {
            // Encodes the text once, using the platform default charset.
            bytes = data.getBytes();
        }

        @Override
        public InputStream createInputStream() {
            // Returns a new stream over the same bytes on each call, so the resource can be read
            // more than once.
            return new ByteArrayInputStream(bytes);
        }
    }

    /**
     * Builds, in this order, a header, a body layout, the OK button, the subclass content, a
     * spacer and the button bar. buildContent runs during this constructor. As a result, any
     * subclass field with an initializer would be reset after buildContent assigns it; the fields
     * here have no initializers and are set only inside buildContent.
     */
    abstract class CertificateDialog extends Dialog implements ComponentEventListener<ClickEvent<Button>> {
        private static final long serialVersionUID = 1L;

        protected Button okButton;
        
        // called from the constructor, before the button bar is added
        protected abstract void buildContent(VerticalLayout layout);

        public CertificateDialog(String caption, boolean isOkCancel) {
            this.setModal(true);
            this.setResizable(true);
            
            VerticalLayout content = new VerticalLayout();
            content.setSizeFull();
            content.setPadding(false);
            
            Label header = new Label(caption + "<hr>");
            header.setWidthFull();
            header.getStyle().set("margin", null);
            
            content.add(header);


            VerticalLayout layout = new VerticalLayout();
            layout.setMargin(true);
            layout.setSpacing(true);
            content.addAndExpand(layout);
            // Created before buildContent so that subclasses can disable it while building their
            // content.
            this.okButton = new Button(controller.getMessage("OK"));            

            buildContent(layout);

            // The expanded empty span takes up the spare height, pushing the button bar to the
            // bottom.
            Span spacer = new Span();
            layout.add(spacer);
            layout.expand(spacer);

            Dialog dialog = this;

            HorizontalLayout buttonLayout = new HorizontalLayout();
            buttonLayout.setSpacing(true);
            // The expanding empty span pushes the buttons to the right-hand edge.
            buttonLayout.addAndExpand(new Span());
            // Escape closes the dialog even when there is no Cancel button.
            UI.getCurrent().addShortcutListener((Command & Serializable) () -> { 
                    dialog.close();
            }, Key.ESCAPE);
            if (isOkCancel) {
                Button cancelButton = new Button(controller.getMessage("Cancel"));
                // In OK/Cancel dialogs, Escape also triggers Cancel, which likewise only closes
                // the dialog.
                cancelButton.addClickShortcut(Key.ESCAPE);
                cancelButton.addClickListener((ComponentEventListener & Serializable) e -> dialog.close());
                buttonLayout.add(cancelButton);
            }
            okButton.addClassName("primary");
            // Routes OK clicks to the subclass's onComponentEvent.
            okButton.addClickListener(this);
            // Enter clicks OK, which has no effect while OK is disabled for an invalid
            // certificate.
            okButton.addClickShortcut(Key.ENTER);
            buttonLayout.add(okButton);
            layout.add(buttonLayout);

            add(content);
            // Runs after buildContent, so this fixed height replaces any height a subclass set
            // there.
            setHeight("550px");
        }
    }

    /**
     * Shows five label/value rows that stay empty until populate is given an X.509 certificate.
     */
    class CertificateInfoLayout extends VerticalLayout {

        private static final long serialVersionUID = 1L;

        protected Span subject = new Span();

        protected Span issuer = new Span();

        protected Span keyType = new Span();

        protected Span effectiveDate = new Span();

        protected Span expirationDate = new Span();

        /**
         * Defaults to false, so a certificate that is never populated, or is not X.509, counts as
         * invalid.
         */
        protected boolean valid;

        public CertificateInfoLayout() {
            setSpacing(true);
            setMargin(true);

            add(new HorizontalLayout(createLabel(controller.getMessage("Subject:")), subject));
            add(new HorizontalLayout(createLabel(controller.getMessage("Issuer:")), issuer));
            add(new HorizontalLayout(createLabel(controller.getMessage("Key Type:")), keyType));
            add(new HorizontalLayout(createLabel(controller.getMessage("Effective Date:")), effectiveDate));
            add(new HorizontalLayout(createLabel(controller.getMessage("Expiration Date:")), expirationDate));
        }

        protected Span createLabel(String text) {
            Span span = new Span(text);
            span.setClassName("bold");
            span.setWidth("128px");
            return span;
        }

        public void populate(Certificate cert) {
            if (cert instanceof X509Certificate) {
                X509Certificate x509 = (X509Certificate) cert;

                // Adds a space after each comma to make the name readable, e.g. "CN=a,O=b" becomes
                // "CN=a, O=b".
                subject.setText(x509.getSubjectDN().getName().replace(",", ", "));
                issuer.setText(x509.getIssuerDN().getName().replace(",", ", "));
                effectiveDate.setText(x509.getNotBefore().toString());
                expirationDate.setText(x509.getNotAfter().toString());

                Date now = new Date();
                // Both bounds are inclusive: a certificate whose notAfter equals the current
                // instant is still valid.
                valid = now.compareTo(x509.getNotBefore()) >= 0 && now.compareTo(x509.getNotAfter()) <= 0;

                PublicKey pubKey = x509.getPublicKey();
                // Key size comes from the RSA modulus or the DSA prime p, e.g. "RSA 2048-bit".
                // Other key types leave the key-type row empty.
                if (pubKey instanceof RSAPublicKey) {
                    RSAPublicKey rsaPk = (RSAPublicKey) pubKey;
                    keyType.setText("RSA " + rsaPk.getModulus().bitLength() + "-bit");
                } else if (pubKey instanceof DSAPublicKey) {
                    DSAPublicKey dsaPk = (DSAPublicKey) pubKey;
                    keyType.setText("DSA " + dsaPk.getParams().getP().bitLength() + "-bit");
                }
            }
        }

        public String getSubject() {
            // Returns the displayed text, including the added spaces, which is what the console
            // event records.
            return subject.getText();
        }
        
        public boolean isValid() {
            return valid;
        }
    }


}
