/*
 * Callback with a single closing() method that returns a boolean.
 */
package com.norsator.symmetric.console.ui.common;

public interface ICloseListener {
    boolean closing();
}
