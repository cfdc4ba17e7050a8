/*
 * Abstract base for design objects whose subclasses store the name and decide whether renaming is
 * allowed; toString returns that name.
 */
package com.norsator.symmetric.console.ui.screen.design;

public abstract class AbstractNamedObject extends AbstractObject {

    private static final long serialVersionUID = 1L;

    public abstract void setName(String name);

    public abstract String getName();

    public abstract boolean isSettingNameAllowed();

    public String toString() {
        return getName();
    }
}
