/*
 * Turns captured row changes into RabbitMQ messages instead of database writes. insert, update and
 * delete pass rows of the engine's own tables to the inherited database logic and every other row
 * to send, which formats it and then either publishes it at once or buffers it per queue until end
 * flushes the buffer. getChannel opens the broker connection lazily and reopens it once the
 * channel has closed; close drops both, so the next publish reconnects. Each publish declares its
 * queue before sending, and nothing is created at the target, since create always reports success.
 */
package com.norsator.symmetric.db.rabbitmq;

import com.google.gson.Gson;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import com.rabbitmq.client.MessageProperties;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.norsator.db.model.Table;
import org.norsator.db.platform.IDatabasePlatform;
import org.norsator.symmetric.io.data.Batch;
import org.norsator.symmetric.io.data.CsvData;
import org.norsator.symmetric.io.data.CsvUtils;
import org.norsator.symmetric.io.data.DataEventType;
import org.norsator.symmetric.io.data.writer.DatabaseWriterSettings;
import org.norsator.symmetric.io.data.writer.DynamicDefaultDatabaseWriter;
import org.norsator.symmetric.io.data.writer.IDatabaseWriterConflictResolver;

/**
 * Publishes changes to RabbitMQ queues. Each change becomes a JSON object (table, event type and
 * column values) or, with the CSV format, a CSV line led by the table name and event type. With
 * messageBy BATCH the changes of a batch go as one message when the batch ends, with ROW each
 * change is its own message. queueBy CHANNEL names the queue after the batch's channel, TABLE
 * after the table; otherwise every message goes to queueName. Queues are declared durable and
 * messages persistent. The engine's own tables go through the default writer.
 */
public class RabbitMqDatabaseWriter extends DynamicDefaultDatabaseWriter {

    /**
     * Compared with "CSV" ignoring case, in format and in end; any other value, including null,
     * gives JSON.
     */
    protected String outputFormat;

    protected String queueName;

    protected String url;

    /**
     * Only "ROW" (any case) publishes each change at once; any other value, including null,
     * buffers changes until end.
     */
    protected String messageBy;

    protected String queueBy;

    protected String username;

    protected String password;

    protected boolean useSSL;

    /**
     * Passed to newConnection as the connection's client-provided name.
     */
    protected String connectionLabel;

    /**
     * Both are opened lazily by getChannel and set back to null by close.
     */
    protected Connection connection;

    protected Channel channel;

    /**
     * Message bodies buffered per queue name for the current batch. The LinkedHashMap keeps queues
     * in the order they were first seen, so end publishes them in that order.
     */
    protected Map<String, List<String>> messagesByQueue = new LinkedHashMap<String, List<String>>();

    public RabbitMqDatabaseWriter(IDatabasePlatform symmetricPlatform, IDatabasePlatform targetPlatform, String tablePrefix,
            IDatabaseWriterConflictResolver conflictResolver, DatabaseWriterSettings settings, String outputFormat,
            String queueName, String url, String messageBy, String queueBy, String username, String password,
            boolean useSSL, String connectionLabel) {
        super(symmetricPlatform, targetPlatform, tablePrefix, conflictResolver, settings);
        this.outputFormat = outputFormat;
        this.queueName = queueName;
        this.url = url;
        this.messageBy = messageBy;
        this.queueBy = queueBy;
        this.username = username;
        this.password = password;
        this.useSSL = useSSL;
        this.connectionLabel = connectionLabel;
    }

    protected Channel getChannel() {
        // A closed channel counts as missing, so a broker restart leads to a fresh connection on
        // the next publish.
        if (channel == null || !channel.isOpen()) {
            try {
                ConnectionFactory factory = new ConnectionFactory();
                factory.setUri(url);
                // Credentials are set only when given; otherwise those in the URI or the factory
                // defaults apply.
                if (username != null) {
                    factory.setUsername(username);
                }
                if (password != null) {
                    factory.setPassword(password);
                }
                if (useSSL) {
                    factory.useSslProtocol();
                }
                connection = factory.newConnection(connectionLabel);
                channel = connection.createChannel();
            } catch (Exception e) {
                // Any setup failure, such as a bad URI or an unreachable broker, surfaces as an
                // unchecked exception that carries the URL.
                throw new IllegalStateException("Could not connect to RabbitMQ at " + url, e);
            }
        }
        return channel;
    }

    @Override
    protected Table lookupTableAtTarget(Table sourceTable) {
        // Engine tables are resolved normally. Any other table has nothing to look up, so its
        // source definition is cached under its key and used as the target.
        if (sourceTable != null && isSymmetricTable(sourceTable)) {
            return super.lookupTableAtTarget(sourceTable);
        }
        targetTables.put(sourceTable.getTableKey(), sourceTable);
        return sourceTable;
    }

    protected String getQueue() {
        // CHANNEL with a batch that has no channel id falls past the TABLE test and uses
        // queueName, as does a null or unrecognised queueBy.
        if ("CHANNEL".equalsIgnoreCase(queueBy) && batch.getChannelId() != null) {
            return batch.getChannelId();
        } else if ("TABLE".equalsIgnoreCase(queueBy)) {
            return targetTable.getName();
        }
        return queueName;
    }

    protected String format(CsvData data) {
        DataEventType eventType = data.getDataEventType();
        // Deletes carry only key values, so they pair with the primary key column names; inserts
        // and updates use the full row with all column names.
        String key = eventType == DataEventType.DELETE ? CsvData.PK_DATA : CsvData.ROW_DATA;
        String[] names = eventType == DataEventType.DELETE ? targetTable.getPrimaryKeyColumnNames() : targetTable.getColumnNames();
        if ("CSV".equalsIgnoreCase(outputFormat)) {
            String[] values = data.getParsedData(key);
            // For an INSERT on table orders with values [7, x], the line holds orders, INSERT, 7,
            // x. With no values, only the two leading fields remain.
            String[] line = new String[values == null ? 2 : values.length + 2];
            line[0] = targetTable.getName();
            line[1] = eventType.toString();
            for (int i = 2; i < line.length; i++) {
                line[i] = values[i - 2];
            }
            return CsvUtils.escapeCsvData(line, '\n', '"');
        }
        Map<String, Object> message = new LinkedHashMap<String, Object>();
        message.put("table", targetTable.getName());
        message.put("eventType", eventType.toString());
        // Unlike the CSV line, the JSON form also carries the batch id, and data maps each column
        // name to its value.
        message.put("batchId", batch.getBatchId());
        message.put("data", data.toColumnNameValuePairs(names, key));
        return new Gson().toJson(message);
    }

    protected LoadStatus send(CsvData data) {
        String queue = getQueue();
        String message = format(data);
        // SUCCESS is returned even when the message is only buffered, so in BATCH mode a broker
        // failure shows up later from end, not from this row.
        if ("ROW".equalsIgnoreCase(messageBy)) {
            publish(queue, message);
        } else {
            messagesByQueue.computeIfAbsent(queue, q -> new ArrayList<String>()).add(message);
        }
        return LoadStatus.SUCCESS;
    }

    protected void publish(String queue, String message) {
        try {
            Channel channel = getChannel();
            // The queue is declared on every publish as durable, not exclusive and not
            // auto-deleted. RabbitMQ accepts a repeated declare with the same settings, so the
            // queue exists before the first message.
            channel.queueDeclare(queue, true, false, false, null);
            // The empty exchange name is the default exchange, which routes by queue name;
            // PERSISTENT_TEXT_PLAIN marks the message persistent, with text content.
            channel.basicPublish("", queue, MessageProperties.PERSISTENT_TEXT_PLAIN, message.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException("Could not publish to RabbitMQ queue " + queue, e);
        }
    }

    @Override
    protected LoadStatus insert(CsvData data) {
        return isSymmetricTable(targetTable) ? super.insert(data) : send(data);
    }

    @Override
    protected LoadStatus update(CsvData data, boolean applyChangesOnly, boolean useConflictDetection) {
        return isSymmetricTable(targetTable) ? super.update(data, applyChangesOnly, useConflictDetection) : send(data);
    }

    @Override
    protected LoadStatus delete(CsvData data, boolean useConflictDetection) {
        return isSymmetricTable(targetTable) ? super.delete(data, useConflictDetection) : send(data);
    }

    /**
     * A queue has no table to create, so reporting success lets loading carry on.
     */
    @Override
    protected boolean create(CsvData data) {
        return true;
    }

    @Override
    public void end(Batch batch, boolean inError) {
        try {
            // A batch in error publishes nothing.
            if (!inError) {
                for (Map.Entry<String, List<String>> entry : messagesByQueue.entrySet()) {
                    // JSON bodies joined by commas inside brackets form one JSON array, so {..}
                    // and {..} become [{..},{..}]; CSV lines are simply concatenated.
                    String separator = "CSV".equalsIgnoreCase(outputFormat) ? "" : ",";
                    String body = String.join(separator, entry.getValue());
                    publish(entry.getKey(), "CSV".equalsIgnoreCase(outputFormat) ? body : "[" + body + "]");
                }
            }
        } finally {
            // Clearing in finally drops the buffered messages of a failed or half-published batch,
            // so they never reach the next batch, and the inherited end still runs.
            messagesByQueue.clear();
            super.end(batch, inError);
        }
    }

    @Override
    public void close() {
        try {
            // Close failures are ignored. The fields are reset either way, so a later getChannel
            // reconnects, and the inherited close always runs.
            if (connection != null && connection.isOpen()) {
                connection.close();
            }
        } catch (Exception e) {
            // the broker connection is gone either way
        } finally {
            connection = null;
            channel = null;
            super.close();
        }
    }
}
