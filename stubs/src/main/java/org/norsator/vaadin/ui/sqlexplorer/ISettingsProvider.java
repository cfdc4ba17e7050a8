// Stand-in for the host engine's SQL explorer: where its settings come from and are saved.
package org.norsator.vaadin.ui.sqlexplorer;

import java.io.Serializable;

public interface ISettingsProvider extends Serializable {

    /** The settings, loaded on first use. */
    Settings get();

    Settings load();

    void save(Settings settings);
}
