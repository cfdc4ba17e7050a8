// Stand-in for the host engine's empty trigger-creation listener, for subclasses that hear only some events.
package org.norsator.symmetric.config;

import org.norsator.symmetric.model.Trigger;
import org.norsator.symmetric.model.TriggerHistory;

public class TriggerCreationAdapter implements ITriggerCreationListener {

    @Override
    public void syncTriggersStarted() {
    }

    @Override
    public void triggerCreated(int triggersToSync, int triggersSynced, Trigger trigger, TriggerHistory history) {
    }

    @Override
    public void triggerChecked(int triggersToSync, int triggersSynced) {
    }

    @Override
    public void triggerFailed(int triggersToSync, int triggersSynced, Trigger trigger, Exception ex) {
    }

    @Override
    public void triggerInactivated(int triggersToSync, int triggersSynced, Trigger trigger, TriggerHistory oldHistory) {
    }

    @Override
    public void tableDoesNotExist(int triggersToSync, int triggersSynced, Trigger trigger) {
    }

    @Override
    public void syncTriggersEnded() {
    }
}
