// Stand-in for the host engine's cache manager: drops the configuration the services hold in memory so that it is read again.
package org.norsator.symmetric.service;

public interface ICacheManager {

    void flushNodeGroupLinks();

    void flushChannels();

    void flushAll();

    boolean isUsingTargetExternalId(boolean refreshCache);
}
