// Stand-in for the host engine's database layer: SQL helpers.
package org.norsator.db.sql;

public class SqlUtils {

    private SqlUtils() {
    }

    /** Keeps only letters, digits, underscores, dollar signs and dots, so a name can go into SQL text safely. */
    public static String sanitizeIdentifier(String identifier) {
        if (identifier == null) {
            return null;
        }
        StringBuilder b = new StringBuilder();
        for (char c : identifier.toCharArray()) {
            if (Character.isLetterOrDigit(c) || c == '_' || c == '$' || c == '.') {
                b.append(c);
            }
        }
        return b.toString();
    }
}
