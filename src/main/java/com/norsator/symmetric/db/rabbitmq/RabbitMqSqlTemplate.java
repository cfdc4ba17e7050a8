/*
 * SQL template for the RabbitMQ platform; it only reports the product name "rabbitmq".
 */
package com.norsator.symmetric.db.rabbitmq;

import org.norsator.db.sql.AbstractJavaDriverSqlTemplate;

public class RabbitMqSqlTemplate extends AbstractJavaDriverSqlTemplate {

    
    @Override
    public String getDatabaseProductName() {
        return "rabbitmq";
    }

}
