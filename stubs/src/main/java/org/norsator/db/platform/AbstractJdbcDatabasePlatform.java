// Stand-in for the host engine's database layer: the common part of the platforms reached over JDBC.
package org.norsator.db.platform;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;

import javax.sql.DataSource;

import org.norsator.db.sql.ISqlTemplate;
import org.norsator.db.sql.JdbcSqlTemplate;
import org.norsator.db.sql.SqlException;
import org.norsator.db.sql.SqlTemplateSettings;

public abstract class AbstractJdbcDatabasePlatform extends AbstractDatabasePlatform {

    protected DataSource dataSource;
    protected ISqlTemplate sqlTemplate;
    protected ISqlTemplate sqlTemplateDirty;

    public AbstractJdbcDatabasePlatform(DataSource dataSource, SqlTemplateSettings settings) {
        super(settings);
        this.dataSource = dataSource;
        this.ddlBuilder = createDdlBuilder();
        this.sqlTemplate = createSqlTemplate();
        this.sqlTemplateDirty = createSqlTemplateDirty();
        this.ddlReader = createDdlReader();
    }

    protected abstract IDdlBuilder createDdlBuilder();

    protected abstract IDdlReader createDdlReader();

    protected ISqlTemplate createSqlTemplate() {
        return new JdbcSqlTemplate(dataSource, settings, null, getDatabaseInfo());
    }

    protected ISqlTemplate createSqlTemplateDirty() {
        return sqlTemplate;
    }

    @SuppressWarnings("unchecked")
    public <T> T getDataSource() {
        return (T) dataSource;
    }

    public ISqlTemplate getSqlTemplate() {
        return sqlTemplate;
    }

    public ISqlTemplate getSqlTemplateDirty() {
        return sqlTemplateDirty;
    }

    public String getDefaultCatalog() {
        if (defaultCatalog == null) {
            defaultCatalog = readConnection(true);
        }
        return defaultCatalog;
    }

    public String getDefaultSchema() {
        if (defaultSchema == null) {
            defaultSchema = readConnection(false);
        }
        return defaultSchema;
    }

    private String readConnection(boolean catalog) {
        try (Connection c = dataSource.getConnection()) {
            return catalog ? c.getCatalog() : c.getSchema();
        } catch (SQLException e) {
            throw new SqlException(e);
        } catch (AbstractMethodError e) {
            return null;
        }
    }

    @Override
    public boolean isStoresUpperCaseIdentifiers() {
        readIdentifierCase();
        return storesUpperCaseIdentifiers;
    }

    @Override
    public boolean isStoresLowerCaseIdentifiers() {
        readIdentifierCase();
        return storesLowerCaseIdentifiers;
    }

    private void readIdentifierCase() {
        if (storesUpperCaseIdentifiers == null || storesLowerCaseIdentifiers == null) {
            try (Connection c = dataSource.getConnection()) {
                DatabaseMetaData meta = c.getMetaData();
                storesUpperCaseIdentifiers = meta.storesUpperCaseIdentifiers();
                storesLowerCaseIdentifiers = meta.storesLowerCaseIdentifiers();
            } catch (SQLException e) {
                throw new SqlException(e);
            }
        }
    }
}
