// Stand-in for the host engine's hook told how this node's registration with its registration server goes.
package org.norsator.symmetric.ext;

import org.norsator.extension.IExtensionPoint;

public interface INodeRegistrationListener extends IExtensionPoint {

    default void registrationStarting(Thread thread) {
    }

    default void registrationUrlUpdated(String url) {
    }

    default void registrationNextAttemptUpdated(int seconds) {
    }

    default void tryRegistration() {
    }

    default void registrationFailed(String message) {
    }

    default void registrationSyncTriggers() {
    }

    default void registrationSuccessful() {
    }
}
