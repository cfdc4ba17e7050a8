/*
 * Turns one mined log row into a DataObject. It looks up the table's metadata, parses the row's
 * SQL into a DataRequest, fills the origin headers and event identity, and builds a nested data
 * element for DML rows. init must be called before convert, because convert uses both the parser
 * and the table loader stored there. The data element holds idData and rowData, and also oldData
 * unless the operation code is 1. Each is typed by the column definitions and extended with the
 * row's collected blob, clob and xml values.
 */
package org.norsator.datasource.oracle;

import org.norsator.datasource.common.*;

import java.text.SimpleDateFormat;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class LogRowConverter {
    private TableLoader ddlReader;

    /**
     * SimpleDateFormat keeps state, so one converter must not be used from several threads. Here
     * the six-digit fraction is milliseconds followed by 000: 123 ms prints as 123000.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS'000'");
    private DmlParser statementParser;
    private TimestampConverter cache = new TimestampConverter();

    public void init(DmlParser statementParser, TableLoader ddlReader) {
        this.statementParser = statementParser;
        this.ddlReader = ddlReader;
    }

    public DataObject convert(OracleLogRow oracleLogRow) throws LogMinerException,
            SqlParseException {

        // The table is looked up by its qualified name with an empty second argument; the result
        // drives both statement parsing and value typing in buildData.
        CollectionMetaData schema = ddlReader.getTable(oracleLogRow.getQualifiedTableName(), "");
        DataRequest statement = statementParser.parse(oracleLogRow.getOperation(),
                oracleLogRow.getSql(), schema);
        DataObject dataObject = new DataObject();

        addOriginMetadata(oracleLogRow, dataObject);

        dataObject.setCollectionName(statement.getTable());
        dataObject.setDataId(oracleLogRow.getScn());
        dataObject.setEventType(statement.getOperation());
        dataObject.setTransactionId(oracleLogRow.getTransactionId());
        dataObject.setRowid(oracleLogRow.getRowId());

        // The savepoint rollback value is copied only when the row reports one.
        if (oracleLogRow.isSavepointRollback()) {
            dataObject.setSavepointRollback(oracleLogRow.getSavepointRollback());
        }

        // Rows that are not DML carry no data element; only their headers and identity fields are
        // set.
        if (oracleLogRow.isDml()) { // INSERT/UPDATE/DELETE
            dataObject.setData(buildData(schema, statement, oracleLogRow));
        }

        return dataObject;
    }

    protected void addOriginMetadata(OracleLogRow oracleLogRow, DataObject dataObject) {

        dataObject.putHeader("origin-datasource", "OracleDataSource");
        dataObject.putHeader("origin-scn", String.valueOf(oracleLogRow.getScn()));
        dataObject.putHeader("origin-cscn", String.valueOf(oracleLogRow.getCommitScn()));
        dataObject.putHeader("origin-timestamp", dateFormat.format(oracleLogRow.getTimestamp()));

        // An absent commit timestamp is still put as a header, with a null value rather than being
        // skipped.
        String commitTimestampStr = null;
        if (oracleLogRow.getCommitTimestamp() != null) {
            commitTimestampStr = dateFormat.format(oracleLogRow.getCommitTimestamp());
        }
        dataObject.putHeader("origin-commit-timestamp", commitTimestampStr);
    }

    protected Element buildData(CollectionMetaData schema,
            DataRequest statement, OracleLogRow oracleLogRow) {

        ObjectValue data = new ObjectValue();

        if (!StringUtils.isEmpty(statement.getSchema())) {
            data.setValue("schema", statement.getSchema());
        }
        if (!StringUtils.isEmpty(statement.getCatalog())) {
            data.setValue("catalog", statement.getCatalog());
        }
        data.setValue("collectionName", statement.getTable());

        addIdData(statement, data, schema, oracleLogRow);

        addRowData(statement, data, schema, oracleLogRow);

        // Old values are added for every operation code except 1.
        if (statement.getOperation() != 1) {
            addOldData(statement, data, schema, oracleLogRow);
        }

        return data;
    }

    protected void addIdData(DataRequest statement, ObjectValue data, CollectionMetaData schema,
            OracleLogRow oracleLogRow) {
        addValues(data, schema, "idData", statement.getPkValues(), oracleLogRow);
    }

    protected void addRowData(DataRequest statement, ObjectValue data,
            CollectionMetaData schema, OracleLogRow oracleLogRow) {
        addValues(data, schema, "rowData", statement.getValues(), oracleLogRow);
    }

    protected void addOldData(DataRequest statement, ObjectValue data,
            CollectionMetaData schema, OracleLogRow oracleLogRow) {
        addValues(data, schema, "oldData", statement.getOldValues(), oracleLogRow);
    }

    /**
     * Builds one nested ObjectValue under valueFieldName. Statement columns come first, typed by
     * the table metadata; then every collected blob, clob and xml column is added. Because this
     * runs once each for idData, rowData and oldData with the same row, each of those sections
     * receives the lob columns. A lob column that also appears among the statement values is
     * overwritten with the collected data but keeps its earlier position.
     */
    protected void addValues(ObjectValue data, CollectionMetaData schema,
            String valueFieldName, Map<String, String> values, OracleLogRow oracleLogRow) {

        ObjectValue objectValue = new ObjectValue();

        // Add non-lobs fields
        for (String fieldName : values.keySet()) {
            CollectionField fieldDefinition = schema.getField(fieldName);

            // Columns with no definition in the table metadata are dropped without notice.
            if (fieldDefinition != null) {
                ValueType type = fieldDefinition.getType();

                if (type == ValueType.NUMBER) {
                    NumberValue numberValue = new NumberValue(values.get(fieldName));

                    objectValue.setValue(fieldName, numberValue);
                } else if (type == ValueType.TIMESTAMP) {
                    objectValue.setValue(fieldName,
                            cache.parseTimestamp(values.get(fieldName)));
                } else if (!StringUtils.equals(values.get(fieldName), "EMPTY_CLOB()")
                        && !StringUtils.equals(values.get(fieldName), "EMPTY_BLOB()")) {
                    // This branch is reached only when the text is not an empty-lob marker, so a
                    // marker in a hex column becomes an empty StringValue rather than a HexValue.
                    if (type == ValueType.HEX) {
                        objectValue.setValue(fieldName, new HexValue(values.get(fieldName)));
                    } else {
                        objectValue.setValue(fieldName, values.get(fieldName));
                    }
                } else {
                    // Empty lob markers become empty strings
                    objectValue.setValue(fieldName, new StringValue(""));
                }
            }
        }

        // Add blobs
        for (String blobFieldName : oracleLogRow.getBlobValues().keySet()) {
            StringBuilder blob = oracleLogRow.getBlobValues().get(blobFieldName);

            // A null builder still adds the column, as a HexValue holding null.
            if (blob != null) {
                objectValue.setValue(blobFieldName,
                        new HexValue(oracleLogRow.getBlobValues().get(blobFieldName).toString()));
            } else {
                objectValue.setValue(blobFieldName, new HexValue(null));
            }
        }

        // Add clobs
        for (String clobFieldName : oracleLogRow.getClobValues().keySet()) {
            StringBuilder clob = oracleLogRow.getClobValues().get(clobFieldName);

            if (clob != null) {
                objectValue.setValue(clobFieldName,
                        new StringValue(oracleLogRow.getClobValues().get(clobFieldName).toString()));
            } else {
                objectValue.setValue(clobFieldName, new StringValue(null));
            }
        }

        // Add xml
        for (String xmlFieldName : oracleLogRow.getXmlValues().keySet()) {
            StringBuilder xmlValue = oracleLogRow.getXmlValues().get(xmlFieldName);

            // Unlike blob and clob columns, an xml column whose buffer is null or empty is left
            // out entirely.
            if (xmlValue != null && xmlValue.length() > 0) {
                objectValue.setValue(xmlFieldName, xmlValue.toString());
            }
        }

        data.setValue(valueFieldName, objectValue);
    }
}
