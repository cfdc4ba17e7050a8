/*
 * Contract for a controllable job: start, pause, stop, and query its state and elapsed
 * milliseconds.
 */
package com.norsator.symmetric.console.impl;

public interface JobHandle {
    void start();
    DataObject getState();
    long getElapsedMillis();
    void pause();
    void stop();
}
