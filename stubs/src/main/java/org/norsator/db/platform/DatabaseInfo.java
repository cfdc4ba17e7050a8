// Stand-in for the host engine's database layer: what a database supports and how it names its types.
package org.norsator.db.platform;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.norsator.db.model.TypeMap;

public class DatabaseInfo {

    private Map<Integer, String> nativeTypes = new HashMap<Integer, String>();
    private Map<Integer, Integer> targetJdbcTypes = new HashMap<Integer, Integer>();
    private Map<Integer, Integer> defaultSizes = new HashMap<Integer, Integer>();
    private Set<Integer> typesWithNullDefault = new HashSet<Integer>();
    private Set<Integer> typesWithSize = new HashSet<Integer>();
    private Set<Integer> typesWithPrecisionAndScale = new HashSet<Integer>();

    private int maxIdentifierLength = -1;
    private String delimiterToken = "\"";
    private String valueQuoteToken = "'";
    private String catalogSeparator = ".";
    private String schemaSeparator = ".";
    private String sqlCommandDelimiter = ";";
    private String binaryQuoteStart = "'";
    private String binaryQuoteEnd = "'";
    private boolean foreignKeysSupported = true;
    private boolean indicesSupported = true;
    private boolean nullAsDefaultValueRequired;
    private boolean defaultValuesForLongTypesSupported = true;
    private boolean triggersContainJava;
    private boolean nonBlankCharColumnSpacePadded;
    private boolean blankCharColumnSpacePadded;
    private boolean charColumnSpaceTrimmed;
    private boolean emptyStringNulled;
    private boolean requiresAutoCommitForDdl;
    private boolean canDeleteUsingExists = true;
    private boolean delimitedIdentifiersSupported = true;

    public DatabaseInfo() {
        for (int type : new int[] { java.sql.Types.CHAR, java.sql.Types.VARCHAR, java.sql.Types.NCHAR,
                java.sql.Types.NVARCHAR, java.sql.Types.BINARY, java.sql.Types.VARBINARY }) {
            typesWithSize.add(type);
        }
        typesWithPrecisionAndScale.add(java.sql.Types.DECIMAL);
        typesWithPrecisionAndScale.add(java.sql.Types.NUMERIC);
    }

    public void addNativeTypeMapping(int jdbcTypeCode, String nativeType) {
        nativeTypes.put(jdbcTypeCode, nativeType);
    }

    public void addNativeTypeMapping(int jdbcTypeCode, String nativeType, int targetJdbcTypeCode) {
        nativeTypes.put(jdbcTypeCode, nativeType);
        targetJdbcTypes.put(jdbcTypeCode, targetJdbcTypeCode);
    }

    /** Maps by JDBC type name; names the running JVM does not know are ignored. */
    public void addNativeTypeMapping(String jdbcTypeName, String nativeType, String targetJdbcTypeName) {
        Integer code = TypeMap.getJdbcTypeCode(jdbcTypeName);
        Integer target = TypeMap.getJdbcTypeCode(targetJdbcTypeName);
        if (code != null && target != null) {
            addNativeTypeMapping(code, nativeType, target);
        }
    }

    public String getNativeType(int jdbcTypeCode) {
        return nativeTypes.get(jdbcTypeCode);
    }

    public int getTargetJdbcType(int jdbcTypeCode) {
        Integer target = targetJdbcTypes.get(jdbcTypeCode);
        return target == null ? jdbcTypeCode : target;
    }

    public void setDefaultSize(int jdbcTypeCode, int size) {
        defaultSizes.put(jdbcTypeCode, size);
    }

    public Integer getDefaultSize(int jdbcTypeCode) {
        return defaultSizes.get(jdbcTypeCode);
    }

    public void setHasNullDefault(int jdbcTypeCode, boolean hasNullDefault) {
        if (hasNullDefault) {
            typesWithNullDefault.add(jdbcTypeCode);
        } else {
            typesWithNullDefault.remove(jdbcTypeCode);
        }
    }

    public boolean hasNullDefault(int jdbcTypeCode) {
        return typesWithNullDefault.contains(jdbcTypeCode);
    }

    public void setHasSize(int jdbcTypeCode, boolean hasSize) {
        if (hasSize) {
            typesWithSize.add(jdbcTypeCode);
        } else {
            typesWithSize.remove(jdbcTypeCode);
        }
    }

    public boolean hasSize(int jdbcTypeCode) {
        return typesWithSize.contains(jdbcTypeCode);
    }

    public void setHasPrecisionAndScale(int jdbcTypeCode, boolean hasPrecisionAndScale) {
        if (hasPrecisionAndScale) {
            typesWithPrecisionAndScale.add(jdbcTypeCode);
        } else {
            typesWithPrecisionAndScale.remove(jdbcTypeCode);
        }
    }

    public boolean hasPrecisionAndScale(int jdbcTypeCode) {
        return typesWithPrecisionAndScale.contains(jdbcTypeCode);
    }

    public int getMaxIdentifierLength() { return maxIdentifierLength; }
    public void setMaxIdentifierLength(int maxIdentifierLength) { this.maxIdentifierLength = maxIdentifierLength; }
    public String getDelimiterToken() { return delimiterToken; }
    public void setDelimiterToken(String delimiterToken) { this.delimiterToken = delimiterToken; }
    public String getValueQuoteToken() { return valueQuoteToken; }
    public void setValueQuoteToken(String valueQuoteToken) { this.valueQuoteToken = valueQuoteToken; }
    public String getCatalogSeparator() { return catalogSeparator; }
    public void setCatalogSeparator(String catalogSeparator) { this.catalogSeparator = catalogSeparator; }
    public String getSchemaSeparator() { return schemaSeparator; }
    public void setSchemaSeparator(String schemaSeparator) { this.schemaSeparator = schemaSeparator; }
    public String getSqlCommandDelimiter() { return sqlCommandDelimiter; }
    public void setSqlCommandDelimiter(String sqlCommandDelimiter) { this.sqlCommandDelimiter = sqlCommandDelimiter; }
    public String getBinaryQuoteStart() { return binaryQuoteStart; }
    public void setBinaryQuoteStart(String binaryQuoteStart) { this.binaryQuoteStart = binaryQuoteStart; }
    public String getBinaryQuoteEnd() { return binaryQuoteEnd; }
    public void setBinaryQuoteEnd(String binaryQuoteEnd) { this.binaryQuoteEnd = binaryQuoteEnd; }
    public boolean isForeignKeysSupported() { return foreignKeysSupported; }
    public void setForeignKeysSupported(boolean foreignKeysSupported) { this.foreignKeysSupported = foreignKeysSupported; }
    public boolean isIndicesSupported() { return indicesSupported; }
    public void setIndicesSupported(boolean indicesSupported) { this.indicesSupported = indicesSupported; }
    public boolean isNullAsDefaultValueRequired() { return nullAsDefaultValueRequired; }
    public void setNullAsDefaultValueRequired(boolean value) { this.nullAsDefaultValueRequired = value; }
    public boolean isDefaultValuesForLongTypesSupported() { return defaultValuesForLongTypesSupported; }
    public void setDefaultValuesForLongTypesSupported(boolean value) { this.defaultValuesForLongTypesSupported = value; }
    public boolean isTriggersContainJava() { return triggersContainJava; }
    public void setTriggersContainJava(boolean triggersContainJava) { this.triggersContainJava = triggersContainJava; }
    public boolean isNonBlankCharColumnSpacePadded() { return nonBlankCharColumnSpacePadded; }
    public void setNonBlankCharColumnSpacePadded(boolean value) { this.nonBlankCharColumnSpacePadded = value; }
    public boolean isBlankCharColumnSpacePadded() { return blankCharColumnSpacePadded; }
    public void setBlankCharColumnSpacePadded(boolean value) { this.blankCharColumnSpacePadded = value; }
    public boolean isCharColumnSpaceTrimmed() { return charColumnSpaceTrimmed; }
    public void setCharColumnSpaceTrimmed(boolean charColumnSpaceTrimmed) { this.charColumnSpaceTrimmed = charColumnSpaceTrimmed; }
    public boolean isEmptyStringNulled() { return emptyStringNulled; }
    public void setEmptyStringNulled(boolean emptyStringNulled) { this.emptyStringNulled = emptyStringNulled; }
    public boolean isRequiresAutoCommitForDdl() { return requiresAutoCommitForDdl; }
    public void setRequiresAutoCommitForDdl(boolean value) { this.requiresAutoCommitForDdl = value; }
    public boolean canDeleteUsingExists() { return canDeleteUsingExists; }
    public void setCanDeleteUsingExists(boolean canDeleteUsingExists) { this.canDeleteUsingExists = canDeleteUsingExists; }
    public boolean isDelimitedIdentifiersSupported() { return delimitedIdentifiersSupported; }
    public void setDelimitedIdentifiersSupported(boolean value) { this.delimitedIdentifiersSupported = value; }
}
