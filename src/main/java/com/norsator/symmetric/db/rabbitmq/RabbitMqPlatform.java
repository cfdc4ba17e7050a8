/*
 * Describes a RabbitMQ target as a database platform with no JDBC data source, no default schema
 * or catalog, and no LOB columns. The constructor wires in the RabbitMQ DDL builder and reader and
 * stores the connection settings. testConnection uses those settings to open and then close a
 * broker connection and channel. Each request for a SQL template returns a new RabbitMqSqlTemplate
 * instance.
 */
package com.norsator.symmetric.db.rabbitmq;

import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;

import org.norsator.db.model.Column;
import org.norsator.db.platform.AbstractDatabasePlatform;
import org.norsator.db.sql.ISqlTemplate;
import org.norsator.db.sql.SqlTemplateSettings;

public class RabbitMqPlatform extends AbstractDatabasePlatform  {
    protected String dbUser = "guest";
    protected String dbPassword = "guest";
    /**
     * Static, so every instance shares it, and it stays true once any platform is built with a
     * non-null password.
     */
    static protected boolean passWordSet = false;
    protected String dbUrl = null;

    public RabbitMqPlatform(SqlTemplateSettings settings, String dbUrl, String dbPassword, String dbUser) {
        super(settings);
        ddlBuilder = new RabbitMqDdlBuilder();
        ddlReader = new RabbitMqDdlReader(this);
        // A null argument keeps the field's default, so callers can pass only the values they
        // have.
        if (dbUser != null) {
            this.dbUser = dbUser;
        }
        if (dbPassword != null) {
            passWordSet = true;
            this.dbPassword = dbPassword;
        }
        if (dbUrl != null) {
            this.dbUrl = dbUrl;
        }
        supportsTruncate = false;
    }

    /**
     * The lowercase name matches the one given to RabbitMqDdlBuilder.
     */
    public String getName() {
        return "rabbitmq";
    }

    public void testConnection() throws Exception {
        ConnectionFactory factory = new ConnectionFactory();
        // The credentials are set after the URI, so these values win over any given in it.
        factory.setUri(dbUrl);
        factory.setUsername(dbUser);
        factory.setPassword(dbPassword);
        // Connection failures propagate as exceptions from here, which is how a failed test is
        // reported to the caller.
        Connection conn = factory.newConnection("SymmetricDS");
        Channel channel = conn.createChannel();
        if (conn.isOpen()) {
            conn.close();
        }
        if (channel.isOpen()) {
            channel.close();
        }
    }

    public String getDefaultSchema() {
        return null;
    }
    
    public String getDefaultCatalog() {
        return null;
    }

    @Override
    public <T> T getDataSource() {
        return null;
    }

    @Override
    public boolean isLob(Column column) {
        return false;
    }
    
    public ISqlTemplate getSqlTemplate() {
        return new RabbitMqSqlTemplate();
    }

    @Override
    public ISqlTemplate getSqlTemplateDirty() {
        return new RabbitMqSqlTemplate();
    }

    public String getDbUser() {
        return dbUser;
    }

    public String getDbPassword() {
        return dbPassword;
    }
    
    
}
