// Stand-in for the Ace editor add-on's selection-change event (de.f0rce:ace).
package de.f0rce.ace.events;

import com.vaadin.flow.component.ComponentEvent;

import de.f0rce.ace.AceEditor;
import de.f0rce.ace.util.AceSelection;

public class AceSelectionChanged extends ComponentEvent<AceEditor> {
    private static final long serialVersionUID = 1L;

    private final AceSelection selection;

    public AceSelectionChanged(AceEditor source, boolean fromClient, AceSelection selection) {
        super(source, fromClient);
        this.selection = selection;
    }

    public AceSelection getSelection() {
        return selection;
    }
}
