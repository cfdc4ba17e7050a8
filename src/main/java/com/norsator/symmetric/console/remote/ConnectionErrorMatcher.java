/*
 * Treats a throwable as a connection failure either by its type or by a known fragment in its
 * lowercased text.
 */
package com.norsator.symmetric.console.remote;

import java.net.SocketTimeoutException;

public class ConnectionErrorMatcher {
    String[] errorMessages = {"unknownhostexception", "remoteendpoint unavailable", "timeout",
                "read timed out","connect"};

    public boolean isConnectionError(Throwable ex) {
        if (ex instanceof SocketTimeoutException) { 
            return true;
        }
        // The toString text starts with the class name, so "java.net.ConnectException: refused"
        // contains "connect" and matches.
        String exceptionMessage = ex.toString().toLowerCase();
        for (String message : errorMessages) {
            if (exceptionMessage.contains(message.toLowerCase())) { 
                return true;
            }
        }
        return false;
    }
}
