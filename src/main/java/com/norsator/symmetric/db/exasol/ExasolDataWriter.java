/*
 * Writes to Exasol by passing the system platform, target platform and table prefix straight to
 * the dynamic default database writer.
 */
package com.norsator.symmetric.db.exasol;

import org.norsator.db.platform.IDatabasePlatform;
import org.norsator.symmetric.io.data.writer.DynamicDefaultDatabaseWriter;

public class ExasolDataWriter extends DynamicDefaultDatabaseWriter {
    public ExasolDataWriter(IDatabasePlatform symmetricPlatform, IDatabasePlatform targetPlatform, String prefix) {
        super(symmetricPlatform, targetPlatform, prefix);
    }
}
