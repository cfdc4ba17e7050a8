// Stand-in for the host engine's hook told about each statement the engine runs while it installs or upgrades its tables.
package org.norsator.symmetric.ext;

import org.norsator.extension.IExtensionPoint;

public interface IDatabaseInstallStatementListener extends IExtensionPoint {

    void sqlApplied(String engineName, String sql, int statementNumber, int totalStatements);
}
