/*
 * Lets an object supply the key of its title text.
 */
package com.norsator.symmetric.console.ui.common;

public interface ITitled {
  public String getTitleKey();
}
