// Stand-in for the host engine's database layer: the H2 platform (the engine's default, embedded database).
package org.norsator.db.platform.h2;

import javax.sql.DataSource;

import org.norsator.db.platform.AbstractJdbcDatabasePlatform;
import org.norsator.db.platform.AbstractJdbcDdlReader;
import org.norsator.db.platform.IDdlBuilder;
import org.norsator.db.platform.IDdlReader;
import org.norsator.db.sql.SqlTemplateSettings;

public class H2DatabasePlatform extends AbstractJdbcDatabasePlatform {

    public H2DatabasePlatform(DataSource dataSource, SqlTemplateSettings settings) {
        super(dataSource, settings);
    }

    public String getName() {
        return "h2";
    }

    protected IDdlBuilder createDdlBuilder() {
        return new H2DdlBuilder();
    }

    protected IDdlReader createDdlReader() {
        return new AbstractJdbcDdlReader(this) {
        };
    }
}
