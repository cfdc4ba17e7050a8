package com.norsator.symmetric.console.ui.screen.design;

/**
 * Base of the objects drawn on the design diagram: each has an id that the diagram's script uses
 * to name its element.
 */
public abstract class AbstractObject {

    protected String id;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

}
