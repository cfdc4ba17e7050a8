// Stand-in for the Ace editor add-on's value-change event (de.f0rce:ace).
package de.f0rce.ace.events;

import com.vaadin.flow.component.ComponentEvent;

import de.f0rce.ace.AceEditor;

public class AceValueChanged extends ComponentEvent<AceEditor> {
    private static final long serialVersionUID = 1L;

    private final String value;

    public AceValueChanged(AceEditor source, boolean fromClient, String value) {
        super(source, fromClient);
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
