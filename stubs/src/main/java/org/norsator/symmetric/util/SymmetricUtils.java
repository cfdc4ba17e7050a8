// Stand-in for the host engine's helpers: node variables in names, the server certificates of a URL, and whether a
// configuration import holds this node's group.
package org.norsator.symmetric.util;

import java.io.IOException;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.model.Node;
import org.norsator.util.FormatUtils;

public final class SymmetricUtils {

    private SymmetricUtils() {
    }

    /** Replaces $(sourceNodeId), $(targetExternalId) and the like with the nodes' values. */
    public static String replaceNodeVariables(Node sourceNode, Node targetNode, String text) {
        if (text == null) {
            return null;
        }
        if (sourceNode != null) {
            text = FormatUtils.replace("sourceNodeId", sourceNode.getNodeId(), text);
            text = FormatUtils.replace("sourceExternalId", sourceNode.getExternalId(), text);
            text = FormatUtils.replace("sourceNodeGroupId", sourceNode.getNodeGroupId(), text);
        }
        if (targetNode != null) {
            text = FormatUtils.replace("targetNodeId", targetNode.getNodeId(), text);
            text = FormatUtils.replace("targetExternalId", targetNode.getExternalId(), text);
            text = FormatUtils.replace("targetNodeGroupId", targetNode.getNodeGroupId(), text);
        }
        return text;
    }

    /**
     * The certificate chain that an HTTPS server presents, read without trusting it first (so an unknown authority
     * can be imported); null for a URL that is not HTTPS.
     */
    public static Certificate[] getCertificates(String url) throws IOException, KeyManagementException,
            NoSuchAlgorithmException {
        URL parsed = new URL(url);
        if (!"https".equalsIgnoreCase(parsed.getProtocol())) {
            return null;
        }
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, new TrustManager[] { new X509TrustManager() {
            public void checkClientTrusted(X509Certificate[] chain, String authType) {
            }

            public void checkServerTrusted(X509Certificate[] chain, String authType) {
            }

            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        } }, new SecureRandom());
        HttpsURLConnection connection = (HttpsURLConnection) parsed.openConnection();
        connection.setSSLSocketFactory(context.getSocketFactory());
        connection.setHostnameVerifier((host, session) -> true);
        connection.setConnectTimeout(10000);
        connection.connect();
        try {
            return connection.getServerCertificates();
        } finally {
            connection.disconnect();
        }
    }

    /** True when the import text names this node's group (as a quoted SQL value or a CSV field). */
    public static boolean importContainsCurrentGroup(ISymmetricEngine engine, String content, boolean isCsv) {
        String groupId = engine.getParameterService().getNodeGroupId();
        if (groupId == null || content == null) {
            return false;
        }
        return isCsv ? content.matches("(?s).*(^|[,\\n\"])" + java.util.regex.Pattern.quote(groupId) + "([,\\n\"]|$).*")
                : content.contains("'" + groupId + "'");
    }
}
