/*
 * Shared state for one run of the import wizard. It holds a list of certificate data with an index
 * to the current item, the file type, alias and password used to read that item, and flags for the
 * source. createEntry turns the current item into a keystore entry through the engine's security
 * service, fetching a chain from a pending URL first. Pages set alias and password between
 * attempts and call hasAnotherCert to move to the next item. showSendScreen scans the known nodes
 * once, keeps those eligible to receive a private certificate and counts the others.
 */
package com.norsator.symmetric.console.ui.wizard.cert;

import com.norsator.symmetric.console.model.ConsoleEvent;
import com.norsator.symmetric.console.ui.common.IUIController;
import com.norsator.symmetric.util.RemoteNodeUtils;
import com.vaadin.flow.server.Command;

import java.io.IOException;
import java.net.MalformedURLException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.norsator.security.ISecurityService;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.Version;
import org.norsator.symmetric.model.Node;
import org.norsator.symmetric.service.INodeService;
import org.norsator.symmetric.util.SymmetricUtils;
import org.norsator.util.AppUtils;
import org.norsator.util.FormatUtils;
import org.norsator.vaadin.ui.common.CommonUiUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ImportCertWizardContext {
    
    private final Logger log = LoggerFactory.getLogger(getClass());
    
    private IUIController controller;
    
    private List<byte[]> certDataList = new ArrayList<>();
    /**
     * Index of the item createEntry reads; only hasAnotherCert changes it.
     */
    private int certDataIndex;
    private String fileType;
    private String alias;
    private String password;
    private String url;
    private boolean isPrivate;
    private boolean generateSelfSigned;
    private Command callback;
    private KeyStore.Entry entry;
    /**
     * True when no bytes were given and no self-signed certificate was requested, so the data
     * comes from a URL; ImportScreen then skips its issuer check.
     */
    private boolean importedFromUrl;
    
    /**
     * Every known node, kept so getParent can resolve parents; nodeList holds only the eligible
     * ones and is built on first use.
     */
    private List<Node> allNodeList;
    private List<Node> nodeList;
    
    private int tooOldNodeCount;
    private int tooFarAwayNodeCount;
    
    public ImportCertWizardContext(IUIController controller, byte[] certData, String fileType, String url,
            boolean isPrivate, boolean generateSelfSigned, Command callback) {
        
        this.controller = controller;
        if (certData != null) {
            this.certDataList.add(certData);            
        } else {
            // With certData null, generateSelfSigned true gives false here, and false gives true.
            this.importedFromUrl = !generateSelfSigned;
        }
        this.fileType = fileType;
        this.url = url;
        this.isPrivate = isPrivate;
        this.generateSelfSigned = generateSelfSigned;
        this.callback = callback;
        
    }
    
    public KeyStore.Entry createEntry() throws Exception {
        if (url != null) {
            List<byte[]> certDataFromUrl  = getCertDataFromUrl(url);
            // The URL is cleared before the result is checked, so it is fetched at most once;
            // later calls read certDataList directly.
            url = null;
            if (certDataFromUrl == null || certDataFromUrl.isEmpty()) {
                return null;
            } else {
                certDataList.addAll(certDataFromUrl);
            }
        }
        ISymmetricEngine engine = controller.getSymmetricEngine();
        ISecurityService securityService = engine.getSecurityService();
        // A self-signed request ignores the list, creates a default key entry for this host and
        // records a console event.
        if (generateSelfSigned) {
            entry = securityService.createDefaultSslCert(AppUtils.getHostName());
            String nodeId = engine.getNodeId();
            controller.getConsoleEventService().addEvent(new ConsoleEvent(
                    controller.getConsoleUser().getUserId(),
                    "Generate Certificate", nodeId, nodeId, null, null));
        } else {
            // isPrivate chooses a key-and-certificate entry or a trusted certificate entry, both
            // read from the current item with the current alias and password. Exceptions reach the
            // callers, which map KeystoreAliasException to the alias page and a wrapped
            // UnrecoverableKeyException to the password page.
            if (isPrivate) {
                entry = securityService.createSslCert(certDataList.get(certDataIndex), fileType, alias, password);                
            } else {
                entry = securityService.createTrustedCert(certDataList.get(certDataIndex), fileType, alias, password);
            }
        }
        return entry;
    }
    
    /**
     * Converts each X509 certificate of the chain to PEM bytes and counts the rest. It returns
     * null after notifying the user when nothing usable was found or when the URL, connection or
     * SSL setup failed. Example: a chain of three where one certificate fails to encode gives two
     * items and a warning with count 1.
     */
    public List<byte[]> getCertDataFromUrl(String urlString) {
        try {
            Certificate[] certs = SymmetricUtils.getCertificates(urlString);
            if (certs == null) {
                CommonUiUtils.notify(controller.getMessage("Couldn't retrieve the certificate chain from the URL"));
                return null;
            }
            
            List<byte[]> certDataFromUrl = new ArrayList<>();
            int couldNotInstallCount = 0;
            for (Certificate cert : certs) {
                if (cert instanceof X509Certificate) {
                    try {
                        certDataFromUrl.add(FormatUtils.convertToPem((X509Certificate)cert).getBytes());
                    } catch (CertificateEncodingException e) {
                        couldNotInstallCount++;
                    }
                } else {
                    couldNotInstallCount++;
                }
            }
            
            if (couldNotInstallCount > 0) {
                log.warn("Couldn't install {} certificate(s) from the URL into the trusted keystore",
                        couldNotInstallCount);
            }
            
            // An empty result gets one of two messages, depending on whether certificates were
            // found but all failed or none came back at all.
            if (certDataFromUrl.isEmpty()) {
                if (couldNotInstallCount > 0) {
                    CommonUiUtils.notify(controller.getMessage(
                            "Couldn't install any of the certificates from the URL into the trusted keystore"));
                } else {
                    CommonUiUtils.notify(controller.getMessage("Couldn't retrieve the certificate chain from the URL"));
                }
                return null;
            } else {
                return certDataFromUrl;
            }
        } catch (MalformedURLException e) {
            CommonUiUtils.notify(controller.getMessage("Invalid URL"));
            return null;
        } catch (IOException e) {
            CommonUiUtils.notify(controller.getMessage("Failed to connect to URL"));
            return null;
        } catch (KeyManagementException | NoSuchAlgorithmException e) {
            CommonUiUtils.notify(controller.getMessage("Failed to initialize SSL context"));
            return null;
        }
    }
    
    public boolean showUrlScreen() {
        // The URL page is needed only when no source is set: no URL, no self-signed request and an
        // empty list.
        return url == null && !generateSelfSigned && (certDataList.isEmpty());
    }
    
    public boolean showSendScreen() {
        INodeService nodeService = controller.getSymmetricEngine().getNodeService();
        // Applies only to a private, non-generated certificate on a registration server; the
        // result is true when at least one eligible node exists.
        if (isPrivate && !generateSelfSigned && nodeService.isRegistrationServer()) {
            // Built once per context; later calls reuse the list, so the counters are not added to
            // again.
            if (nodeList == null) {
                nodeList = new ArrayList<>();
                Node currentNode = nodeService.findIdentity();
                allNodeList = nodeService.findAllNodes();
                for (Node node : allNodeList) {
                    int tiersAway = RemoteNodeUtils.getTiersAwayFromCurrentNode(currentNode, node, this::getParent);
                    // Nodes one or two tiers away qualify unless their version is older than the
                    // minimum checked here; older ones count as too old, nodes more than two tiers
                    // away count as too far, and other tier values are skipped.
                    if (tiersAway == 1 || tiersAway == 2) {
                        if (!Version.isOlderThanVersion(node.getSymmetricVersion(), "3.12.2")) {
                            nodeList.add(node);
                        } else {
                            tooOldNodeCount++;
                        }
                    } else if (tiersAway > 2) {
                        tooFarAwayNodeCount++;
                    }
                }
            }
            return !nodeList.isEmpty();
        } else {
            return false;
        }
    }
    
    /**
     * Parent lookup passed to the tier calculation. It finds the node this one was created at by
     * id in allNodeList, and gives null for a blank id, a node created at itself, or an id not in
     * the list.
     */
    public Object getParent(Object node) {
        String nodeId = ((Node)node).getNodeId();
        String parentNodeId = ((Node)node).getCreatedAtNodeId();
        if (StringUtils.isNotBlank(parentNodeId) && !parentNodeId.equals(nodeId)) {
            for (Node otherNode : allNodeList) {
                if (parentNodeId.equals(otherNode.getNodeId())) {
                    return otherNode;
                }
            }
        }
        return null;
    }
    
    public void addCertData(List<byte[]> certData) {
        this.certDataList.addAll(certData);
    }
    
    public void setFileType(String fileType) {
        this.fileType = fileType;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void executeCallback() {
        if (callback != null) {
            callback.execute();
        }
    }

    public boolean isImportedFromUrl() {
        return importedFromUrl;
    }
    
    public List<Node> getNodeList() {
        return nodeList;
    }
    
    public int getTooOldNodeCount() {
        return tooOldNodeCount;
    }
    
    public int getTooFarAwayNodeCount() {
        return tooFarAwayNodeCount;
    }

    /**
     * Increments before comparing, so each call moves the index on. Example: with two items and
     * index 0, the first call sets 1 and returns true, and the second sets 2 and returns false.
     */
    public boolean hasAnotherCert() {
        return ++this.certDataIndex < this.certDataList.size();
    }

}
