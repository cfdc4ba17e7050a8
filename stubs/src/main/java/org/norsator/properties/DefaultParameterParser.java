// Stand-in for the host engine's reader of a default-parameters file: each "key=value" line with the comment block above it.
package org.norsator.properties;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Reads a class-path properties resource whose parameters are described by the comment lines above them:
 *
 * <pre>
 * # Free text, one or more lines, is the description.
 * #
 * # DatabaseOverridable: true
 * # Tags: console, security
 * # Type: boolean            (boolean, integer, textbox, sql, code, xml, encrypted)
 * console.some.key=default value
 * </pre>
 *
 * A blank line ends a comment block without a parameter.
 */
public class DefaultParameterParser {

    private final String resource;

    public DefaultParameterParser(String resource) {
        this.resource = resource;
    }

    public Map<String, ParameterMetaData> parse() {
        Map<String, ParameterMetaData> metaData = new TreeMap<>();
        try (InputStream in = DefaultParameterParser.class.getResourceAsStream(resource)) {
            if (in == null) {
                return metaData;
            }
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
            ParameterMetaData current = new ParameterMetaData();
            List<String> description = new ArrayList<>();
            String line;
            while ((line = reader.readLine()) != null) {
                String trimmed = line.trim();
                if (trimmed.isEmpty()) {
                    current = new ParameterMetaData();
                    description.clear();
                } else if (trimmed.startsWith("#")) {
                    String comment = trimmed.substring(1).trim();
                    int colon = comment.indexOf(':');
                    String name = colon > 0 ? comment.substring(0, colon).trim() : "";
                    String value = colon > 0 ? comment.substring(colon + 1).trim() : "";
                    if (name.equalsIgnoreCase("DatabaseOverridable")) {
                        current.setDatabaseOverridable(Boolean.parseBoolean(value));
                    } else if (name.equalsIgnoreCase("Tags")) {
                        for (String tag : value.split(",")) {
                            if (!tag.isBlank()) {
                                current.tags.add(tag.trim());
                            }
                        }
                    } else if (name.equalsIgnoreCase("Type")) {
                        current.type = value.toLowerCase();
                    } else if (!comment.isEmpty()) {
                        description.add(comment);
                    }
                } else {
                    int sep = indexOfSeparator(trimmed);
                    String key = sep < 0 ? trimmed : trimmed.substring(0, sep).trim();
                    String value = sep < 0 ? "" : trimmed.substring(sep + 1).trim();
                    current.setKey(key);
                    current.defaultValue = value;
                    current.description = String.join(" ", description);
                    metaData.put(key, current);
                    current = new ParameterMetaData();
                    description.clear();
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return metaData;
    }

    private static int indexOfSeparator(String line) {
        int eq = line.indexOf('=');
        int colon = line.indexOf(':');
        if (eq < 0) {
            return colon;
        }
        return colon < 0 ? eq : Math.min(eq, colon);
    }

    public static class ParameterMetaData {

        private String key;

        private String description;

        private String defaultValue;

        private String type;

        private boolean databaseOverridable;

        private final Set<String> tags = new LinkedHashSet<>();

        public ParameterMetaData() {
        }

        public String getKey() {
            return key;
        }

        public void setKey(String key) {
            this.key = key;
        }

        public String getDescription() {
            return description;
        }

        public String getDefaultValue() {
            return defaultValue;
        }

        public Set<String> getTags() {
            return tags;
        }

        public boolean isDatabaseOverridable() {
            return databaseOverridable;
        }

        public void setDatabaseOverridable(boolean databaseOverridable) {
            this.databaseOverridable = databaseOverridable;
        }

        public boolean isBooleanType() {
            return "boolean".equals(type);
        }

        public boolean isIntType() {
            return "integer".equals(type) || "int".equals(type);
        }

        public boolean isTextBoxType() {
            return "textbox".equals(type);
        }

        public boolean isSqlType() {
            return "sql".equals(type);
        }

        public boolean isCodeType() {
            return "code".equals(type);
        }

        public boolean isXmlType() {
            return "xml".equals(type);
        }

        public boolean isEncryptedType() {
            return "encrypted".equals(type);
        }
    }
}
