// Stand-in for the host engine's database layer: a column of a table model.
package org.norsator.db.model;

import java.util.LinkedHashMap;
import java.util.Map;

public class Column implements Cloneable {

    private String name;
    private boolean primaryKey;
    private boolean required;
    private boolean autoIncrement;
    private boolean unique;
    private int mappedTypeCode;
    private String mappedType;
    private int jdbcTypeCode;
    private String jdbcTypeName;
    private String size;
    private int sizeAsInt;
    private int scale;
    private String defaultValue;
    private String description;
    private Map<String, PlatformColumn> platformColumns = new LinkedHashMap<String, PlatformColumn>();

    public Column() {
    }

    public Column(String name) {
        this.name = name;
    }

    public Column(String name, boolean primaryKey) {
        this.name = name;
        this.primaryKey = primaryKey;
    }

    public Column(String name, boolean primaryKey, int typeCode, int size, int scale) {
        this.name = name;
        this.primaryKey = primaryKey;
        setMappedTypeCode(typeCode);
        if (size >= 0) {
            setSizeAndScale(size, scale);
        }
    }

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public boolean isPrimaryKey() { return primaryKey; }
    public void setPrimaryKey(boolean primaryKey) { this.primaryKey = primaryKey; }
    public boolean isRequired() { return required; }
    public void setRequired(boolean required) { this.required = required; }
    public boolean isAutoIncrement() { return autoIncrement; }
    public void setAutoIncrement(boolean autoIncrement) { this.autoIncrement = autoIncrement; }
    public boolean isUnique() { return unique; }
    public void setUnique(boolean unique) { this.unique = unique; }
    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }
    public String getDefaultValue() { return defaultValue; }
    public void setDefaultValue(String defaultValue) { this.defaultValue = defaultValue; }

    public int getMappedTypeCode() { return mappedTypeCode; }

    public void setMappedTypeCode(int typeCode) {
        this.mappedTypeCode = typeCode;
        this.mappedType = TypeMap.getJdbcTypeName(typeCode);
    }

    public String getMappedType() { return mappedType; }

    public void setMappedType(String type) {
        Integer code = TypeMap.getJdbcTypeCode(type);
        if (code == null) {
            throw new IllegalArgumentException("Unknown JDBC type " + type);
        }
        this.mappedTypeCode = code;
        this.mappedType = type.toUpperCase();
    }

    /** Sets the model type code; the JDBC type is kept only where none was read from the database. */
    public void setTypeCode(int typeCode) {
        setMappedTypeCode(typeCode);
        if (jdbcTypeName == null) {
            jdbcTypeCode = typeCode;
            jdbcTypeName = mappedType;
        }
    }

    public int getJdbcTypeCode() { return jdbcTypeCode; }
    public void setJdbcTypeCode(int jdbcTypeCode) { this.jdbcTypeCode = jdbcTypeCode; }
    public String getJdbcTypeName() { return jdbcTypeName; }
    public void setJdbcTypeName(String jdbcTypeName) { this.jdbcTypeName = jdbcTypeName; }

    public String getSize() { return size; }

    /** Size as "precision" or "precision,scale". */
    public void setSize(String size) {
        this.size = size;
        if (size != null && size.trim().length() > 0) {
            int comma = size.indexOf(',');
            if (comma < 0) {
                sizeAsInt = Integer.parseInt(size.trim());
            } else {
                sizeAsInt = Integer.parseInt(size.substring(0, comma).trim());
                scale = Integer.parseInt(size.substring(comma + 1).trim());
            }
        } else {
            sizeAsInt = 0;
        }
    }

    public int getSizeAsInt() { return sizeAsInt; }
    public int getScale() { return scale; }

    public void setScale(int scale) {
        setSizeAndScale(sizeAsInt, scale);
    }

    public void setSizeAndScale(int size, int scale) {
        this.sizeAsInt = size;
        this.scale = scale;
        this.size = scale > 0 ? size + "," + scale : String.valueOf(size);
    }

    public boolean isOfNumericType() { return TypeMap.isNumericType(mappedTypeCode); }
    public boolean isOfTextType() { return TypeMap.isTextType(mappedTypeCode); }
    public boolean isOfBinaryType() { return TypeMap.isBinaryType(mappedTypeCode); }

    public Map<String, PlatformColumn> getPlatformColumns() { return platformColumns; }

    public void addPlatformColumn(PlatformColumn platformColumn) {
        platformColumns.put(platformColumn.getName(), platformColumn);
    }

    public PlatformColumn findPlatformColumn(String platformName) {
        return platformColumns.get(platformName);
    }

    @Override
    public Column clone() {
        try {
            Column copy = (Column) super.clone();
            copy.platformColumns = new LinkedHashMap<String, PlatformColumn>();
            for (PlatformColumn pc : platformColumns.values()) {
                copy.platformColumns.put(pc.getName(), pc.clone());
            }
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof Column)) {
            return false;
        }
        Column other = (Column) obj;
        return java.util.Objects.equals(name, other.name) && primaryKey == other.primaryKey
                && required == other.required && autoIncrement == other.autoIncrement
                && mappedTypeCode == other.mappedTypeCode && java.util.Objects.equals(size, other.size)
                && java.util.Objects.equals(defaultValue, other.defaultValue);
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hash(name, mappedTypeCode);
    }

    @Override
    public String toString() {
        return "Column[name=" + name + ", type=" + mappedType + ", size=" + size + "]";
    }
}
