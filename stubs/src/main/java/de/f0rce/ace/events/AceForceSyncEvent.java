// Stand-in for the Ace editor add-on's sync-completed event (de.f0rce:ace): fired when sync() has brought the server copy up to date.
package de.f0rce.ace.events;

import com.vaadin.flow.component.ComponentEvent;

import de.f0rce.ace.AceEditor;

public class AceForceSyncEvent extends ComponentEvent<AceEditor> {
    private static final long serialVersionUID = 1L;

    public AceForceSyncEvent(AceEditor source, boolean fromClient) {
        super(source, fromClient);
    }
}
