// Stand-in for the host engine's description of one loaded extension point, as the extension list shows it.
package org.norsator.symmetric.ext;

public class ExtensionPointMetaData {

    private final Object extensionPoint;

    private final String name;

    private final String typeText;

    private final boolean builtIn;

    private final boolean installed;

    private final String extraInfo;

    public ExtensionPointMetaData(Object extensionPoint, String name, String typeText, boolean builtIn,
            boolean installed, String extraInfo) {
        this.extensionPoint = extensionPoint;
        this.name = name;
        this.typeText = typeText;
        this.builtIn = builtIn;
        this.installed = installed;
        this.extraInfo = extraInfo;
    }

    public Object getExtensionPoint() {
        return extensionPoint;
    }

    public String getName() {
        return name;
    }

    public String getTypeText() {
        return typeText;
    }

    public boolean isBuiltIn() {
        return builtIn;
    }

    public boolean isInstalled() {
        return installed;
    }

    public String getExtraInfo() {
        return extraInfo;
    }
}
