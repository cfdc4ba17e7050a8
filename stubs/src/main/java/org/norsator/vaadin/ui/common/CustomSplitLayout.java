// Stand-in for the host engine's split layout: Vaadin's SplitLayout, which already follows the splitter
// position the user drags to, starting from the middle so the position can be read before it is first set.
package org.norsator.vaadin.ui.common;

import com.vaadin.flow.component.splitlayout.SplitLayout;

public class CustomSplitLayout extends SplitLayout {

    private static final long serialVersionUID = 1L;

    public CustomSplitLayout() {
        setSplitterPosition(50);
    }
}
