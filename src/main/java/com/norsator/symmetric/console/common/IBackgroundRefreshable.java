/*
 * Links an engine-side fetch that returns T to a UI update that takes that T, with a separate
 * error callback.
 */
package com.norsator.symmetric.console.common;

import org.norsator.symmetric.ISymmetricEngine;

public interface IBackgroundRefreshable<T> {
    public T onBackgroundDataRefresh(ISymmetricEngine engine);

    public void onBackgroundUIRefresh(T data);

    public void onUIError(Throwable ex);
}
