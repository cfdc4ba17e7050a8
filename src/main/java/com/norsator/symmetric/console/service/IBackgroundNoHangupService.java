package com.norsator.symmetric.console.service;

import com.norsator.symmetric.console.common.IBackgroundRefreshable;
import com.norsator.symmetric.console.ui.common.IUIController;

import org.norsator.extension.IExtensionPoint;

/**
 * Runs long work on a server thread so that it finishes even when the browser goes away; the
 * result is handed to the screen while it is still open.
 */
public interface IBackgroundNoHangupService extends IExtensionPoint {

    public <T> void queueWork(IBackgroundRefreshable<T> work, IUIController controller);
}
