/*
 * Callback that receives text messages through onMessage and failures through onError.
 */
package com.norsator.symmetric.console.remote;

public interface IMessageHandler {
    void onMessage(String message);
    void onError(Exception exception);
}
