/*
 * Detects nodes that this engine failed to reach because their certificate chain could not be
 * validated, and offers to trust those nodes' certificates. check scans the engine's summarized
 * log errors and warnings for PKIX path failures and pulls the node ID out of each matching
 * message. It stores the distinct IDs both as the event value (their count) and as the nodeIdSet
 * detail of a JSON recommendation. approve reads that detail back, fetches each node's
 * certificates from its sync URL, installs every X.509 one as a trusted certificate with a console
 * event per import, and restarts the engine once all nodes succeed.
 */
package com.norsator.symmetric.monitor;

import com.norsator.symmetric.console.model.ConsoleEvent;
import com.norsator.symmetric.console.model.Monitor;
import com.norsator.symmetric.console.model.MonitorEvent;
import com.norsator.symmetric.console.service.IConsoleEventService;
import com.norsator.symmetric.console.ui.common.UiUtils;

import java.io.IOException;
import java.net.MalformedURLException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.norsator.extension.IBuiltInExtensionPoint;
import org.norsator.security.ISecurityService;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.ext.ISymmetricEngineAware;
import org.norsator.symmetric.model.Node;
import org.norsator.symmetric.service.INodeService;
import org.norsator.symmetric.util.LogSummaryAppenderUtils;
import org.norsator.symmetric.util.SymmetricUtils;
import org.norsator.util.FormatUtils;
import org.norsator.util.LogSummary;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InsightTypeUnknownCa implements IInsightType, IBuiltInExtensionPoint, ISymmetricEngineAware {

    private ISymmetricEngine engine;

    private Logger log = LoggerFactory.getLogger(getClass());

    @Override
    public MonitorEvent check(Monitor monitor) {
        MonitorEvent event = new MonitorEvent();

        // A set is used so that a node logged many times counts once, and the event value is its
        // size.
        Set<String> nodeIdSet = new HashSet<String>();
        List<LogSummary> logSummaryList = LogSummaryAppenderUtils.getLogSummaryErrors(engine.getEngineName());
        for (LogSummary logSummary : logSummaryList) {
            String message = logSummary.getMessage();
            // An error counts only when its message names an incoming batch failure and its stack
            // trace shows "PKIX path building failed".
            if (StringUtils.containsIgnoreCase(message, "Failed to process incoming batch from node '")
                    && StringUtils.containsIgnoreCase(logSummary.getStackTrace(), "PKIX path building failed")) {
                // The node ID is the text between the first two single quotes, so the message must
                // hold at least two of them: "...from node '001' ..." yields 001.
                String nodeId = message.substring(message.indexOf("'") + 1);
                nodeId = nodeId.substring(0, nodeId.indexOf("'"));
                nodeIdSet.add(nodeId);
            }
        }
        logSummaryList = LogSummaryAppenderUtils.getLogSummaryWarnings(engine.getEngineName());
        for (LogSummary logSummary : logSummaryList) {
            String message = logSummary.getMessage();
            // Warnings use a different message but are matched against the stack trace in the same
            // way.
            if (StringUtils.containsIgnoreCase(message, "Could not communicate with node")
                    && StringUtils.containsIgnoreCase(logSummary.getStackTrace(), "PKIX path building failed")) {
                String nodeId = message.substring(message.indexOf("'") + 1);
                nodeId = nodeId.substring(0, nodeId.indexOf("'"));
                // Here the quoted text is cut after its last colon, so a quoted value such as
                // 'group:001' yields 001, and one with no colon is kept whole because lastIndexOf
                // returns -1.
                nodeId = nodeId.substring(nodeId.lastIndexOf(":") + 1);
                nodeIdSet.add(nodeId);
            }
        }

        int nodeIdCount = nodeIdSet.size();
        event.setValue(nodeIdCount);
        if (nodeIdCount > 0) {
            String problemDescription;
            String optionDescription;
            // One node is named inline, while several are shown through the set's toString, for
            // example [001, 002].
            if (nodeIdCount == 1) {
                problemDescription = "An unknown certificate authority error occurred while communicating with the '"
                        + nodeIdSet.iterator().next() + "' node.";
                optionDescription = "Import the certificates from the '" + nodeIdSet.iterator().next()
                        + "' node and restart SymmetricDS";
            } else {
                problemDescription = nodeIdCount
                        + " unknown certificate authority errors occurred while communicating with the following nodes: "
                        + nodeIdSet + ".";
                optionDescription = "Import the certificates from the following nodes and restart SymmetricDS: " + nodeIdSet;
            }
            String actionDescription = "Import the missing certificates and restart SymmetricDS.";
            Recommendation recommendation = new Recommendation(problemDescription, actionDescription, true);
            List<Recommendation.Option> options = new ArrayList<Recommendation.Option>();
            options.add(recommendation.new Option(1,
                    optionDescription));
            recommendation.setOptions(options);
            // approve relies on this detail to know which nodes to import certificates from.
            recommendation.putDetail("nodeIdSet", nodeIdSet);
            event.setDetails(UiUtils.getMonitorEventGson().toJson(recommendation));
        }

        return event;
    }

    @SuppressWarnings("unchecked")
    @Override
    public boolean approve(MonitorEvent event, Recommendation recommendation) {
        // Reads back the detail stored by check; if it is absent the result is null and the
        // approval fails in the else branch below.
        Collection<String> nodeIdSet = (Collection<String>) recommendation.getDetail("nodeIdSet");
        if (nodeIdSet != null) {
            INodeService nodeService = engine.getNodeService();
            String userId = event.getApprovedBy();
            // Nodes are handled in iteration order and the first failure returns false at once, so
            // certificates already installed for earlier nodes stay installed and no restart
            // happens.
            for (String nodeId : nodeIdSet) {
                Node node = nodeService.findNode(nodeId);
                if (node != null) {
                    try {
                        // The else branch logs a null result as a sync URL that does not use
                        // HTTPS.
                        Certificate[] certs = SymmetricUtils.getCertificates(node.getSyncUrl());
                        if (certs != null) {
                            ISecurityService securityService = engine.getSecurityService();
                            IConsoleEventService consoleEventService = engine.getExtensionService()
                                    .getExtensionPoint(IConsoleEventService.class);
                            // Each X.509 certificate in the returned array is converted to PEM and
                            // installed, and certificates of other types are passed over.
                            for (Certificate cert : certs) {
                                if (cert instanceof X509Certificate) {
                                    try {
                                        // If encoding fails for one certificate, that certificate
                                        // is skipped without logging and the loop goes on with the
                                        // next.
                                        String certString = FormatUtils.convertToPem((X509Certificate) cert);
                                        KeyStore.TrustedCertificateEntry entry = securityService.createTrustedCert(certString.getBytes(), "pem", null,
                                                null);
                                        securityService.installTrustedCert(entry);
                                        // The subject stays empty unless the stored entry holds an
                                        // X.509 certificate; its distinguished name gets a space
                                        // after each comma for display, so CN=a,O=b becomes CN=a,
                                        // O=b.
                                        String subject = "";
                                        Certificate trustedCertificate = entry.getTrustedCertificate();
                                        if (trustedCertificate instanceof X509Certificate) {
                                            X509Certificate x509Certificate = (X509Certificate) trustedCertificate;
                                            subject = x509Certificate.getSubjectX500Principal().getName().replace(",", ", ");
                                        }
                                        consoleEventService.addEvent(
                                                new ConsoleEvent(userId, "Import Authority", nodeId, nodeId, null, subject));
                                    } catch (CertificateEncodingException e) {
                                    }
                                }
                            }
                        } else {
                            log.error("Failed to approve Unknown Certificate Authority insight because sync URL does not use HTTPS protocol: "
                                    + node.getSyncUrl());
                            return false;
                        }
                    } catch (MalformedURLException e) {
                        log.error("Failed to approve Unknown Certificate Authority insight because sync URL was invalid: "
                                + node.getSyncUrl(), e);
                        return false;
                    } catch (IOException e) {
                        log.error("Failed to approve Unknown Certificate Authority insight because failed to connect to sync URL: "
                                + node.getSyncUrl(), e);
                        return false;
                    } catch (KeyManagementException | NoSuchAlgorithmException e) {
                        log.error("Failed to approve Unknown Certificate Authority insight because failed to initialize SSL context", e);
                        return false;
                    }
                } else {
                    log.error("Failed to approve Unknown Certificate Authority insight because the node with the following ID could not be found: "
                            + nodeId);
                    return false;
                }
            }
            // One restart covers all imported nodes and is reached only after every node in the
            // set was processed without error.
            UiUtils.restartSymmetric(engine, userId, "Unknown Certificate Authority insight approval");
            return true;
        } else {
            log.error("Failed to approve Unknown Certificate Authority insight because node ID set was null.");
            return false;
        }
    }

    @Override
    public String getName() {
        return "unknownCa";
    }

    @Override
    public boolean requiresClusterLock() {
        return false;
    }

    @Override
    public void setSymmetricEngine(ISymmetricEngine engine) {
        this.engine = engine;
    }

}
