// Stand-in for the host engine's SQL explorer: the source of the databases it lists.
package org.norsator.vaadin.ui.sqlexplorer;

import java.io.Serializable;
import java.util.List;

public interface IDbProvider extends Serializable {

    List<IDb> getDatabases();
}
