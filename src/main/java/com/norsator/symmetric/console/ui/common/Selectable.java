/*
 * Callbacks an implementer receives when it becomes selected or unselected.
 */
package com.norsator.symmetric.console.ui.common;

public interface Selectable {

    public void unSelected();
    
    public void selected();
    
}
