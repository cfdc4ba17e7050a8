package com.norsator.symmetric.security;

import com.norsator.symmetric.console.model.ConsoleEvent;

import org.norsator.extension.IExtensionPoint;

/**
 * Told of every console event after it is recorded (extension point).
 */
public interface IConsoleEventListener extends IExtensionPoint {

    public void handleEvent(ConsoleEvent event);
}
