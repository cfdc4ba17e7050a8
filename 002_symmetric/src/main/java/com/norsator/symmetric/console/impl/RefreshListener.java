/*
 * Generic callback with three steps: compute a T from an engine, receive that T to refresh the UI,
 * or receive a Throwable on error.
 */
package com.norsator.symmetric.console.impl;

import org.norsator.symmetric.ISymmetricEngine;

public interface RefreshListener<T> {
    public T onBackgroundDataRefresh(ISymmetricEngine engine);

    public void onBackgroundUIRefresh(T result);

    public void onUIError(Throwable t);
}
