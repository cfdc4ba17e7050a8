// Stand-in for the host engine's helpers: node variables in names, the server certificates of a URL, and whether a
// configuration import holds this node's group.
package org.norsator.symmetric.util;

import java.net.URL;
import java.security.cert.Certificate;

import javax.net.ssl.HttpsURLConnection;

import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.SymmetricException;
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

    public static Certificate[] getCertificates(String url) {
        try {
            HttpsURLConnection connection = (HttpsURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(10000);
            connection.connect();
            try {
                return connection.getServerCertificates();
            } finally {
                connection.disconnect();
            }
        } catch (Exception e) {
            throw new SymmetricException("Could not read the certificates of " + url, e);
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
