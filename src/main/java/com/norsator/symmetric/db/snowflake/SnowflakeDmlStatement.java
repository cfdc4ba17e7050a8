/*
 * Builds insert and update SQL for Snowflake and wraps the parameter of each semi-structured
 * column in parse_json. Statements with no such column, and all other statement kinds, come
 * unchanged from DmlStatement.
 */
package com.norsator.symmetric.db.snowflake;

import java.util.ArrayList;
import java.util.List;

import org.norsator.db.model.Column;
import org.norsator.db.sql.DmlStatement;
import org.norsator.db.sql.DmlStatementOptions;

/**
 * DML for Snowflake. Semi-structured columns (VARIANT, OBJECT, ARRAY) take their value as JSON
 * text through parse_json(?); Snowflake allows such expressions only in a SELECT, so an insert
 * that has one is written as insert ... select.
 */
public class SnowflakeDmlStatement extends DmlStatement {

    public SnowflakeDmlStatement(DmlStatementOptions options) {
        super(options);
    }

    protected static boolean isSemiStructured(Column column) {
        // The driver's type name takes precedence over the mapped type. If both are missing the
        // column is plain, and the name test ignores case.
        String type = column.getJdbcTypeName() == null ? column.getMappedType() : column.getJdbcTypeName();
        if (type == null) {
            return false;
        }
        type = type.toUpperCase();
        return type.equals("VARIANT") || type.equals("OBJECT") || type.equals("ARRAY");
    }

    protected String parameter(Column column) {
        return isSemiStructured(column) ? "parse_json(?)" : "?";
    }

    @Override
    protected String buildSql() {
        boolean semiStructured = false;
        for (Column column : columns) {
            semiStructured |= isSemiStructured(column);
        }
        if (!semiStructured || (dmlType != DmlType.INSERT && dmlType != DmlType.UPDATE)) {
            return super.buildSql();
        }
        List<String> values = new ArrayList<String>();
        for (Column column : columns) {
            // Inserts list bare parameters for the select; updates pair each column name with its
            // parameter.
            values.add(dmlType == DmlType.INSERT ? parameter(column) : name(column) + " = " + parameter(column));
        }
        if (dmlType == DmlType.INSERT) {
            // For table T with columns ID and DOC (VARIANT), this gives insert into T (ID, DOC)
            // select ?, parse_json(?). The update form is update T set ID = ?, DOC = parse_json(?)
            // where, followed by the key conditions.
            return "insert into " + getTableName() + " (" + join(columns, ", ", false) + ") select "
                    + String.join(", ", values);
        }
        return "update " + getTableName() + " set " + String.join(", ", values) + " where " + keyConditions();
    }
}
