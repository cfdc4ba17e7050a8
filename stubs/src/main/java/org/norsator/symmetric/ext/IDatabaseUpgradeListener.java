// Stand-in for the host engine's hook called before and after the engine alters its tables, returning extra SQL to run.
package org.norsator.symmetric.ext;

import java.io.IOException;

import org.norsator.db.model.Database;
import org.norsator.extension.IExtensionPoint;
import org.norsator.symmetric.db.ISymmetricDialect;

public interface IDatabaseUpgradeListener extends IExtensionPoint {

    String beforeUpgrade(ISymmetricDialect symmetricDialect, String tablePrefix, Database currentModel,
            Database desiredModel) throws IOException;

    String afterUpgrade(ISymmetricDialect symmetricDialect, String tablePrefix, Database model) throws IOException;
}
