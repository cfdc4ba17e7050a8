/*
 * Lets an object supply the key of its description text.
 */
package com.norsator.symmetric.console.ui.common;

public interface IDescribed {
    public String getDescriptionKey();
}
