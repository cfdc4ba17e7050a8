// Stand-in for the host engine's text helpers: "$(name)" tokens, PEM output, integer check, timestamp patterns.
package org.norsator.util;

import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FormatUtils {

    public static final String[] TIMESTAMP_PATTERNS = { "yyyy-MM-dd HH:mm:ss.S", "yyyy-MM-dd HH:mm:ss",
            "yyyy-MM-dd HH:mm", "yyyy-MM-dd", "MM/dd/yyyy HH:mm:ss", "MM/dd/yyyy", "yyyy-MM-dd'T'HH:mm:ss.SSSXXX",
            "yyyy-MM-dd'T'HH:mm:ss" };

    private static final Pattern TOKEN = Pattern.compile("\\$\\(([^)]+)\\)");

    /** Replaces every "$(token)" in the text by the value (an empty string for null). */
    public static String replace(String token, String value, String text) {
        if (text == null) {
            return null;
        }
        return text.replace("$(" + token + ")", value == null ? "" : value);
    }

    /**
     * Replaces every "$(key)" whose key is in the map. With matchUntilEndOfString, "$(key" that runs to the end of
     * the text without its closing parenthesis is replaced too.
     */
    public static String replaceTokens(String text, Map<String, String> replacements, boolean matchUntilEndOfString) {
        if (text == null || replacements == null || replacements.isEmpty()) {
            return text;
        }
        Matcher m = TOKEN.matcher(text);
        StringBuilder sb = new StringBuilder();
        while (m.find()) {
            String key = m.group(1);
            String value = replacements.containsKey(key) ? replacements.get(key) : m.group(0);
            m.appendReplacement(sb, Matcher.quoteReplacement(value == null ? "" : value));
        }
        m.appendTail(sb);
        String result = sb.toString();
        if (matchUntilEndOfString) {
            int start = result.lastIndexOf("$(");
            if (start >= 0 && result.indexOf(')', start) < 0) {
                String key = result.substring(start + 2);
                if (replacements.containsKey(key)) {
                    String value = replacements.get(key);
                    result = result.substring(0, start) + (value == null ? "" : value);
                }
            }
        }
        return result;
    }

    /** Shortens a name by dropping the vowels that do not begin a word. */
    public static String replaceCharsToShortenName(String name) {
        if (name == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            boolean wordStart = i == 0 || !Character.isLetterOrDigit(name.charAt(i - 1));
            if (wordStart || "aeiouAEIOU".indexOf(c) < 0) {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    public static boolean isInteger(String value) {
        if (value == null || value.isBlank()) {
            return false;
        }
        try {
            Integer.parseInt(value.trim());
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    public static String convertToPem(X509Certificate cert) throws CertificateEncodingException {
        String body = Base64.getMimeEncoder(64, "\n".getBytes()).encodeToString(cert.getEncoded());
        return "-----BEGIN CERTIFICATE-----\n" + body + "\n-----END CERTIFICATE-----\n";
    }
}
