// Stand-in for the host engine's database layer: a column's type as one platform names it.
package org.norsator.db.model;

public class PlatformColumn implements Cloneable {

    private String name;
    private String type;
    private int size = -1;
    private int decimalDigits = -1;
    private String defaultValue;

    public PlatformColumn() {
    }

    public PlatformColumn(String name, String type, int size, int decimalDigits, String defaultValue) {
        this.name = name;
        this.type = type;
        this.size = size;
        this.decimalDigits = decimalDigits;
        this.defaultValue = defaultValue;
    }

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getType() { return type; }
    public void setType(String type) { this.type = type; }
    public int getSize() { return size; }
    public void setSize(int size) { this.size = size; }
    public int getDecimalDigits() { return decimalDigits; }
    public void setDecimalDigits(int decimalDigits) { this.decimalDigits = decimalDigits; }
    public String getDefaultValue() { return defaultValue; }
    public void setDefaultValue(String defaultValue) { this.defaultValue = defaultValue; }

    @Override
    public PlatformColumn clone() {
        try {
            return (PlatformColumn) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }
}
