/*
 * Builds the bcp command line for ASE by taking the argument list from the parent BcpCommand and
 * appending one extra flag. The platform, executable path and database URL pass unchanged to the
 * parent.
 */
package com.norsator.symmetric.db.bulk;

import java.util.List;

import org.norsator.db.model.Table;
import org.norsator.db.platform.IDatabasePlatform;
import org.norsator.symmetric.io.stage.IStagedResource;

public class AseBcpCommand extends BcpCommand {

    public AseBcpCommand(IDatabasePlatform platform, String bcpPath, String dbUrl) {
        super(platform, bcpPath, dbUrl);
    }

    @Override
    protected List<String> getCommand(IStagedResource dataFile, IStagedResource formatFile,
            Table table, Direction direction, String query) {
        List<String> cmd = super.getCommand(dataFile, formatFile, table, direction, query);
        // The flag is added after every argument the parent produced, so it is always the last
        // element.
        cmd.add("-Y");
        return cmd;
    }

}
