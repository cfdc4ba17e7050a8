// Stand-in for the host engine's base of services that talk to other nodes (the project's compare classes extend
// it and call none of its members).
package org.norsator.symmetric.service.impl;

public abstract class AbstractOfflineDetectorService {
}
