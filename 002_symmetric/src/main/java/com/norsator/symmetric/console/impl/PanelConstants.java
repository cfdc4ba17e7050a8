/*
 * Holds two package-visible integer defaults; the private constructor prevents instantiation.
 */
package com.norsator.symmetric.console.impl;

public final class PanelConstants {

	protected static final int DEFAULT_WIDTH = 300;

	protected static final int DEFAULT_HEIGHT = 30;

	private PanelConstants() {
	}

}
