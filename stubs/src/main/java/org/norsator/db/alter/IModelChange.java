// Stand-in for the host engine's database layer: one change between two database models.
package org.norsator.db.alter;

import org.norsator.db.model.Database;

public interface IModelChange {

    /** Applies this change to the given model. */
    void apply(Database database, boolean caseSensitive);
}
