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

    @Override
    protected String getCreateSymTriggerSql() {
        return "create trigger TEST_TRIGGER after update on " + PERMISSION_TEST_TABLE + " for each row call \""
                + TestTrigger.class.getName() + "\"";
    }

    /** The trigger the permission test creates (H2 triggers are Java classes); it does nothing. */
    public static class TestTrigger implements org.h2.api.Trigger {
        public void fire(java.sql.Connection connection, Object[] oldRow, Object[] newRow) {
        }
    }
}
