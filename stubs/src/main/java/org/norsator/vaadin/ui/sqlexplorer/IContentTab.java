// Stand-in for the host engine's SQL explorer: a results tab told when it is selected and unselected.
package org.norsator.vaadin.ui.sqlexplorer;

public interface IContentTab {

    void selected();

    void unselected();
}
