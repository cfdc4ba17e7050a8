// Stand-in for the host engine's event fired on the UI when the console switches between light and dark theme.
package org.norsator.vaadin.ui.common;

import com.vaadin.flow.component.ComponentEvent;
import com.vaadin.flow.component.UI;

public class ThemeChangedEvent extends ComponentEvent<UI> {

    private static final long serialVersionUID = 1L;

    private final String theme;

    public ThemeChangedEvent(UI source, String theme) {
        super(source, false);
        this.theme = theme;
    }

    public String getTheme() {
        return theme;
    }
}
