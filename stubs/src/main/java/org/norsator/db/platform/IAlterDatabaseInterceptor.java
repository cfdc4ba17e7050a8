// Stand-in for the host engine's database layer: may rewrite the changes found between two models before DDL is written.
package org.norsator.db.platform;

import java.util.List;

import org.norsator.db.alter.IModelChange;
import org.norsator.db.model.Database;

public interface IAlterDatabaseInterceptor {

    List<IModelChange> intercept(List<IModelChange> detectedChanges, Database currentModel, Database desiredModel);
}
