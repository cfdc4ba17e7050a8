// Stand-in for the host engine's SQL explorer: a database it can browse and query, by name.
package org.norsator.vaadin.ui.sqlexplorer;

import java.io.Serializable;

import org.norsator.db.platform.IDatabasePlatform;

public interface IDb extends Serializable {

    String getName();

    IDatabasePlatform getPlatform();
}
