// Stand-in for the host engine's extension point that hears of capture-trigger synchronization: its start and end and each trigger checked, created, inactivated or failed.
package org.norsator.symmetric.config;

import org.norsator.extension.IExtensionPoint;
import org.norsator.symmetric.model.Trigger;
import org.norsator.symmetric.model.TriggerHistory;

public interface ITriggerCreationListener extends IExtensionPoint {

    default void syncTriggersStarted() {
    }

    default void triggerCreated(int triggersToSync, int triggersSynced, Trigger trigger, TriggerHistory history) {
    }

    default void triggerChecked(int triggersToSync, int triggersSynced) {
    }

    default void triggerFailed(int triggersToSync, int triggersSynced, Trigger trigger, Exception ex) {
    }

    default void triggerInactivated(int triggersToSync, int triggersSynced, Trigger trigger, TriggerHistory oldHistory) {
    }

    default void tableDoesNotExist(int triggersToSync, int triggersSynced, Trigger trigger) {
    }

    default void syncTriggersEnded() {
    }
}
