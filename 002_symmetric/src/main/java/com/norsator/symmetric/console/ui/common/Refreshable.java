/*
 * Empty marker interface that declares no methods for implementers.
 */
package com.norsator.symmetric.console.ui.common;

public interface Refreshable {
}
