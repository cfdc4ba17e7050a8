/*
 * DDL builder for the RabbitMQ platform, registered under the name "rabbitmq".
 */
package com.norsator.symmetric.db.rabbitmq;

import org.norsator.db.platform.AbstractDdlBuilder;

public class RabbitMqDdlBuilder extends AbstractDdlBuilder {

    public RabbitMqDdlBuilder() {
        super("rabbitmq");
    }
    
}
