/*
 * Tags a remote status message as request or response.
 */
package com.norsator.symmetric.console.remote;

public enum MessageDirection {
    REQUEST, RESPONSE
}
