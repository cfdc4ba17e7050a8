/*
 * Pair of callbacks for gaining and losing selection.
 */
package com.norsator.symmetric.console.ui.common;

public interface ISelected {
	public void unSelected();
	public void selected();
}
