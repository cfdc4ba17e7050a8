/*
 * Discards every message and error; sendMessage uses it when no handler is given.
 */
package com.norsator.symmetric.console.remote;

public class NoOpMessageHandler implements IMessageHandler{

    @Override
    public void onMessage(String message) {
    }

    @Override
    public void onError(Exception exception) {
    }
}
