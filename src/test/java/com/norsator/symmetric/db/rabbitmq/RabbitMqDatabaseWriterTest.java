/*
 * Loads one batch with an insert and a delete into a load-only node whose target is a RabbitMQ
 * broker, then reads the queue directly and compares the single message body with the expected
 * JSON. Each test uses a uniquely named queue and its own in-memory H2 engine. The target password
 * is saved through the parameter service after setup. The queue is read with auto-acknowledge and
 * then deleted.
 */
package com.norsator.symmetric.db.rabbitmq;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import com.rabbitmq.client.GetResponse;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.norsator.symmetric.ClientSymmetricEngine;
import org.norsator.symmetric.model.AbstractBatch;
import org.norsator.symmetric.model.IncomingBatch;

/**
 * A batch loaded to a RabbitMQ target through the registered loader factory arrives as one JSON message on the
 * queue the rabbitmq.queue.name setting names (the broker at test.rabbitmq.url, by default the local one).
 */
class RabbitMqDatabaseWriterTest {

    /**
     * The broker URL can be overridden with the test.rabbitmq.url system property. %2F is a
     * percent-encoded slash naming the virtual host.
     */
    static final String URL = System.getProperty("test.rabbitmq.url", "amqp://localhost:5672/%2F");

    ClientSymmetricEngine engine;

    /**
     * A queue name unique to each test instance, so a run never reads messages left over by
     * another run.
     */
    String queue = "sym-test-" + System.nanoTime();

    @TempDir
    Path home;

    @BeforeEach
    void setUp() {
        Properties properties = new Properties();
        properties.setProperty("engine.name", "rabbit-" + System.nanoTime());
        properties.setProperty("group.id", "corp");
        properties.setProperty("external.id", "000");
        properties.setProperty("db.driver", "org.h2.Driver");
        properties.setProperty("db.url", "jdbc:h2:mem:" + System.nanoTime() + ";DB_CLOSE_DELAY=-1");
        properties.setProperty("db.user", "sa");
        properties.setProperty("db.password", "");
        // a load-only node with the RabbitMQ target the setup wizard names
        properties.setProperty("load.only", "true");
        properties.setProperty("target.db.driver", "com.rabbitmq.client.ConnectionFactory");
        properties.setProperty("target.db.url", URL);
        properties.setProperty("target.db.user", "guest");
        properties.setProperty("rabbitmq.queue.name", queue);
        properties.setProperty("rabbitmq.queue.by", "USER");
        // The temporary directory is used as sym.home, so nothing is written outside the test.
        properties.setProperty("sym.home", home.toString());
        engine = new ClientSymmetricEngine(properties, false);
        engine.setup();
        engine.getExtensionServiceImpl().refresh();
        // The password is saved with the "enc:" prefix in front of the value encrypted by the
        // engine's security service.
        engine.getParameterService().saveParameter("target.db.password", "enc:" + engine.getSecurityService().encrypt("guest"), "test");
    }

    @AfterEach
    void tearDown() {
        engine.destroy();
    }

    @Test
    void batchArrivesAsOneMessageOnTheNamedQueue() throws Exception {
        // The batch has one insert of row 1 and one delete of key 2 on table item.
        List<IncomingBatch> batches = engine.getDataLoaderService().loadDataBatch("nodeid,001\nchannel,default\nbatch,7\n"
                + "table,item\nkeys,id\ncolumns,id,name\ninsert,1,\"pen\"\ndelete,\"2\"\ncommit,7\n");
        assertEquals(AbstractBatch.Status.OK, batches.get(0).getStatus());

        // A separate client connection to the broker, opened only to read what the engine
        // published.
        ConnectionFactory factory = new ConnectionFactory();
        factory.setUri(URL);
        try (Connection connection = factory.newConnection(); Channel channel = connection.createChannel()) {
            // Auto-acknowledge removes the message from the queue as it is read.
            GetResponse message = channel.basicGet(queue, true);
            // Both events arrive in one JSON array, in batch order, each tagged with batch 7. The
            // delete carries only its key column id.
            assertEquals("[{\"table\":\"item\",\"eventType\":\"INSERT\",\"batchId\":7,\"data\":{\"id\":\"1\",\"name\":\"pen\"}},"
                    + "{\"table\":\"item\",\"eventType\":\"DELETE\",\"batchId\":7,\"data\":{\"id\":\"2\"}}]",
                    new String(message.getBody(), StandardCharsets.UTF_8));
            // Deleting the uniquely named queue clears up what the test created on the broker.
            channel.queueDelete(queue);
        }
    }
}
