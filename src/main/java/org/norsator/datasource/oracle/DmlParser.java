/*
 * Parses single INSERT, UPDATE and DELETE statement strings with JSqlParser into DataRequest
 * objects that hold catalog, schema and table names, new values, old values and primary-key
 * values, and builds bare DataRequests for COMMIT and ROLLBACK. PL/SQL LOB write and trim blocks
 * are handled separately by plain string slicing into a LobWrite. Each DML method parses once and,
 * if JSqlParser rejects the text, removes specific empty-column fragments, doubles backslashes and
 * parses again, then halves the backslashes in the result maps. Every literal goes through
 * convertValue, which unquotes strings, normalizes TO_TIMESTAMP and TO_DATE through
 * TimestampConverter, and resolves UNISTR by querying the database over the connection given to
 * setConnection.
 */
package org.norsator.datasource.oracle;

import org.norsator.datasource.common.*;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.sf.jsqlparser.JSQLParserException;
import net.sf.jsqlparser.expression.DoubleValue;
import net.sf.jsqlparser.expression.Expression;
import net.sf.jsqlparser.expression.Function;
import net.sf.jsqlparser.expression.LongValue;
import net.sf.jsqlparser.expression.NullValue;
import net.sf.jsqlparser.expression.SignedExpression;
import net.sf.jsqlparser.expression.StringValue;
import net.sf.jsqlparser.expression.operators.conditional.AndExpression;
import net.sf.jsqlparser.expression.operators.relational.EqualsTo;
import net.sf.jsqlparser.expression.operators.relational.ExpressionList;
import net.sf.jsqlparser.parser.CCJSqlParserUtil;
import net.sf.jsqlparser.schema.Column;
import net.sf.jsqlparser.schema.Table;
import net.sf.jsqlparser.statement.delete.Delete;
import net.sf.jsqlparser.statement.insert.Insert;
import net.sf.jsqlparser.statement.update.Update;
import net.sf.jsqlparser.statement.update.UpdateSet;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DmlParser {
    private final Logger logger = LoggerFactory.getLogger(getClass());
    /**
     * Normalizes the literal text taken out of TO_TIMESTAMP and TO_DATE calls; each parser
     * instance has its own.
     */
    private TimestampConverter valueConverter = new TimestampConverter();
    /**
     * Running total of milliseconds spent in CCJSqlParserUtil.parse for inserts only, retries
     * included; it is never reset and is read through getParseTimeMillis.
     */
    long parseTimeMillis = 0;
    /**
     * Used only for UNISTR lookups; it stays null until setConnection is called, and an UNISTR
     * value parsed before then makes queryUnicodeValue fail with a LogMinerRuntimeException.
     */
    private Connection connection;

    public void setConnection(Connection connection) {
        this.connection = connection;
    }

    /**
     * Dispatches on the exact, case-sensitive operation name; each DML path starts with unfixedSql
     * null, so it may retry once. An unknown name throws the unchecked LogMinerRuntimeException
     * rather than SqlParseException.
     */
    public DataRequest parse(String dmlType, String sql, CollectionMetaData collectionSchema) throws SqlParseException {
        if (dmlType.equals("INSERT")) {
            return parseInsert(sql, collectionSchema, null);
        } else if (dmlType.equals("UPDATE")) {
            return parseUpdate(sql, collectionSchema, null);
        } else if (dmlType.equals("DELETE")) {
            return parseDelete(sql, collectionSchema, null);
        } else if (dmlType.equals("COMMIT")) {
            // COMMIT and ROLLBACK ignore the SQL text entirely.
            return commitStatement(collectionSchema);
        } else if (dmlType.equals("ROLLBACK")) {
            return rollbackStatement(collectionSchema);
        } else {
            throw new LogMinerRuntimeException("Unsupported dmlType: '" + dmlType + "' sql=" + sql + " collectionSchema=" + collectionSchema);
        }
    }

    /**
     * Parses the PL/SQL of a LOB write or LOB trim row into the owner, table, column, where clause and LOB value it writes.
     */
    public LobWrite parseLobWrite(OracleLogRow row, CollectionMetaData collectionSchema) {
        String sql = row.getSql();
        try {
            //
            // The part between BEGIN and dbms_lob. should look like this:
            // select "MESSAGES" into buf_c from "DIFFERENT_CASE" where "ID" = '5' for
            // update; buf_c := '<concatentated value>'
            // or
            // select "COL_NAME" into buf_b from "DIFFERENT_CASE" where "ID" = '5' for
            // update; buf_b := HEXTORAW('<concatentated value>')
            //
            String trimmedSql = extractPlsqlBody(sql);
            // Splitting on a semicolon followed by a newline leaves the SELECT ... FOR UPDATE in
            // the first piece and the buffer assignment in the second; fewer than two pieces
            // throws and is wrapped below.
            String[] statements = trimmedSql.split(";\n");
            String trimmedSelect = statements[0].trim();

            // The column is the text between "select " and " into ", so "MESSAGES" becomes
            // MESSAGES.
            String columnName = stripQuotes(trimmedSelect.substring("select ".length(), trimmedSelect.indexOf(" into ")));
            String table = null;
            String where = null;
            if (trimmedSelect.indexOf(" where ") > -1) {
                // With a WHERE clause the table runs from " from " to " where ", and the condition
                // text is kept verbatim, ending before " for update" when that marker is present.
                table = trimmedSelect.substring(trimmedSelect.indexOf(" from ") + " from ".length(), trimmedSelect.indexOf(" where "));
                if (trimmedSelect.indexOf(" for update") > -1) {
                    where = trimmedSelect.substring(trimmedSelect.indexOf(" where ") + " where ".length(), trimmedSelect.indexOf(" for update"));
                } else {
                    where = trimmedSelect.substring(trimmedSelect.indexOf(" where ") + " where ".length());
                }

            } else {
                // Without WHERE the table must end at " for update"; if that marker is also
                // missing, indexOf gives -1, substring throws and the catch wraps it.
                table = trimmedSelect.substring(trimmedSelect.indexOf(" from ") + " from ".length(), trimmedSelect.indexOf(" for update"));
            }
            // "SCOTT"."DIFFERENT_CASE" gives owner SCOTT and table DIFFERENT_CASE; an unqualified
            // name leaves no second element, and reading it below throws.
            String[] ownerAndTable = splitQualifiedName(table);
            String lobBuff = statements[1].trim();
            // The buffer variable decides the type: buf_nc is NCLOB, buf_b is BLOB, and anything
            // else is read as buf_c.
            boolean isNClob = lobBuff.startsWith("buf_nc := ");
            boolean isBlob = lobBuff.startsWith("buf_b := ");
            // A trim carries no data, so its value is the empty string whatever the assignment
            // holds.
            if (row.isLobTrim()) {
                lobBuff = "";
            } else if (isNClob) {
                // Drops the prefix through the opening quote and the last two characters; for
                // buf_nc := 'abc'; this yields abc.
                lobBuff = lobBuff.substring("buf_nc := '".length(), lobBuff.length() - 2);
            } else if (isBlob) {
                // The prefix here includes HEXTORAW(' and three trailing characters go, so the hex
                // text is kept as text, not decoded.
                lobBuff = lobBuff.substring("buf_b := HEXTORAW('".length(), lobBuff.length() - 3);
            } else {
                lobBuff = lobBuff.substring("buf_c := '".length(), lobBuff.length() - 2);
            }
            // Only isBlob is passed on, so NCLOB and CLOB values look alike in the result.
            LobWrite lobWrite = new LobWrite(ownerAndTable[0], ownerAndTable[1], columnName, lobBuff, isBlob, where);
            return lobWrite;
        } catch (Exception ex) {
            // Any failure, including index errors from unexpected text, becomes an unchecked
            // exception that carries the full SQL.
            throw new LogMinerRuntimeException("Failed to parse insert. sql='" + sql + "' collectionSchema=" + collectionSchema, ex);
        }
    }

    private String extractPlsqlBody(String sql) {
        // Returns the text between the first BEGIN and the first dbms_lob.; if dbms_lob. is
        // absent, the end index is -1 and substring throws.
        return sql.substring(sql.indexOf("BEGIN") + "BEGIN".length(), sql.indexOf("dbms_lob."));
    }

    /**
     * unfixedSql is null on the first attempt and holds the original text on the retry; that value
     * alone decides whether a parse failure retries or throws.
     */
    protected DataRequest parseInsert(String sql, CollectionMetaData collectionSchema, String unfixedSql) throws SqlParseException {
        // Runs before the try, so empty SQL or a null schema escapes as LogMinerRuntimeException
        // with no retry.
        validateInputs(sql, collectionSchema);
        DataRequest statement = new DataRequest();
        try {
            long start = System.currentTimeMillis();
            // For a statement that is not an INSERT the cast throws ClassCastException, which the
            // general catch wraps.
            Insert insert = (Insert) CCJSqlParserUtil.parse(sql);
            long end = System.currentTimeMillis();
            parseTimeMillis += end - start;
            // Column names are unquoted in place before the schema lookups, so "ID" matches field
            // ID.
            insert = unquoteInsertColumns(insert, collectionSchema);
            Table table = insert.getTable();
            applyTableName(statement, table);
            List<Column> columns = insert.getColumns();
            List<Expression> values = insert.getValues().getExpressions();
            for (int i = 0; i < columns.size(); i++) {
                Column column = columns.get(i);
                CollectionField field = collectionSchema.getField(column.getColumnName());
                String value = null;
                // Columns beyond the number of values get null, and extra values are ignored.
                if (i < values.size()) {
                    value = convertValue(values.get(i), field);
                }
                statement.getValues().put(column.getColumnName(), value);
                // A column missing from the schema gets a null field; it is stored in values but
                // never in pkValues.
                if (field != null && field.isIdentityField()) {
                    statement.getPkValues().put(column.getColumnName(), value);
                }
            }
            // Only the retry doubled the backslashes, so only the retry halves them: a\b is parsed
            // as a\\b and stored as a\b.
            if (unfixedSql != null) {
                // assumption it parsed again so we don't have to worry about
                // double de-escaping
                unescapeBackslashes(statement.getPkValues());
                unescapeBackslashes(statement.getValues());
            }
        } catch (JSQLParserException e) {
            // A second failure throws SqlParseException; since it is thrown from a catch block,
            // the sibling catch below does not wrap it.
            if (unfixedSql != null) {
                throw new SqlParseException(e);
            } else {
                // The retry removes every ,"" fragment, so ("A","") becomes ("A"), then doubles
                // backslashes and parses again with the original SQL as unfixedSql.
                String fixedSql = escapeBackslashes(sql.replace(",\"\"", ""));
                statement = parseInsert(fixedSql, collectionSchema, sql);
            }
        } catch (Exception ex) {
            throw new LogMinerRuntimeException("Failed to parse insert. sql='" + sql + "' collectionSchema=" + collectionSchema, ex);
        }
        // Set on both the first result and the retry result; updates and deletes use their own
        // fixed codes.
        statement.setOperation(1);
        return statement;
    }

    protected DataRequest parseUpdate(String sql, CollectionMetaData collectionSchema, String unfixedSql) throws SqlParseException {
        validateInputs(sql, collectionSchema);
        DataRequest statement = new DataRequest();
        try {
            Update update = (Update) CCJSqlParserUtil.parse(sql);
            update = unquoteUpdateColumns(update, collectionSchema);
            Table table = update.getTable();
            applyTableName(statement, table);
            // WHERE equality values come back already converted but keyed by the column text as
            // written, quotes included, which is why stripQuotes runs below.
            Map<String, String> whereClause = parseWhereClause(update.getWhere());
            for (String whereColumnName : whereClause.keySet()) {
                String fieldName = stripQuotes(whereColumnName);
                CollectionField field = collectionSchema.getField(fieldName);
                if (field != null && field.isIdentityField()) {
                    statement.getPkValues().put(fieldName, whereClause.get(whereColumnName));
                }
                // Each WHERE value is also copied into values, so a column not named in SET keeps
                // its old value there; SET entries below overwrite matching keys.
                statement.getOldValues().put(fieldName, whereClause.get(whereColumnName));
                statement.getValues().put(fieldName, whereClause.get(whereColumnName));
            }
            // An UPDATE may have several SET groups, such as (A, B) = (...); each column pairs
            // with the value at its own index, and a missing value gives null.
            for (UpdateSet updateSet : update.getUpdateSets()) {
                List<Column> setColumns = updateSet.getColumns();
                for (int i = 0; i < setColumns.size(); i++) {
                    Column column = setColumns.get(i);
                    CollectionField field = collectionSchema.getField(column.getColumnName());
                    String value = null;
                    if (i < updateSet.getValues().size()) {
                        value = convertValue(updateSet.getValue(i), field);
                    }
                    statement.getValues().put(column.getColumnName(), value);
                }
            }

            // oldValues is halved too, because the retry doubled backslashes in the WHERE literals
            // as well.
            if (unfixedSql != null) {
                // assumption it parsed again so we don't have to worry about
                // double de-escaping
                unescapeBackslashes(statement.getPkValues());
                unescapeBackslashes(statement.getValues());
                unescapeBackslashes(statement.getOldValues());
            }
        } catch (JSQLParserException e) {
            if (unfixedSql != null) {
                throw new SqlParseException(e);
            } else {
                // The retry strips every , "" = NULL fragment from the SET list before doubling
                // backslashes.
                String fixedSql = escapeBackslashes(sql.replace(", \"\" = NULL", ""));
                statement = parseUpdate(fixedSql, collectionSchema, sql);
            }
        } catch (Exception ex) {
            throw new LogMinerRuntimeException("Failed to parse update. sql='" + sql + "' collectionSchema=" + collectionSchema, ex);
        }
        statement.setOperation(3);
        return statement;
    }

    protected DataRequest parseDelete(String sql, CollectionMetaData collectionSchema, String unfixedSql) throws SqlParseException {
        validateInputs(sql, collectionSchema);
        DataRequest statement = new DataRequest();
        try {
            Delete delete = (Delete) CCJSqlParserUtil.parse(sql);
            Table table = delete.getTable();
            applyTableName(statement, table);
            // A delete records WHERE values only as old values and, for identity fields, as
            // primary-key values; values stays empty.
            Map<String, String> whereClause = parseWhereClause(delete.getWhere());
            for (String whereColumnName : whereClause.keySet()) {
                String fieldName = stripQuotes(whereColumnName);
                CollectionField field = collectionSchema.getField(fieldName);
                if (field != null && field.isIdentityField()) {
                    statement.getPkValues().put(fieldName, whereClause.get(whereColumnName));
                }
                statement.getOldValues().put(fieldName, whereClause.get(whereColumnName));
            }
            if (unfixedSql != null) {
                // assumption it parsed again so we don't have to worry about double de-escaping
                unescapeBackslashes(statement.getPkValues());
                unescapeBackslashes(statement.getOldValues());
            }
        } catch (JSQLParserException e) {
            if (unfixedSql != null) {
                throw new SqlParseException(e);
            } else {
                // The retry removes each and "" = NULL fragment, matched with the lower-case and
                // only, since replace is case-sensitive.
                String fixedSql = escapeBackslashes(sql.replace("and \"\" = NULL", ""));
                statement = parseDelete(fixedSql, collectionSchema, sql);
            }
        } catch (Exception ex) {
            throw new LogMinerRuntimeException("Failed to parse update. sql='" + sql + "' collectionSchema=" + collectionSchema, ex);
        }
        statement.setOperation(2);
        return statement;
    }

    /**
     * Doubles every backslash, so a\b becomes a\\b; unescapeBackslashes reverses this on the
     * parsed values.
     */
    protected String escapeBackslashes(String sql) {
        return sql.replace("\\", "\\\\");
    }

    /**
     * Rewrites the values in place through the entry view, collapsing each double backslash to
     * one; null values are skipped.
     */
    protected void unescapeBackslashes(Map<String, String> map) {
        for (Map.Entry<String, String> entry : map.entrySet()) {
            if (entry.getValue() != null) {
                entry.setValue(entry.getValue().replace("\\\\", "\\"));
            }
        }
    }

    protected void validateInputs(String sql, CollectionMetaData collectionSchema) {
        // A null SQL string and a zero-length one both fail here.
        if (StringUtils.isEmpty(sql)) {
            throw new LogMinerRuntimeException("sql argument is an empty string but needs to be a valid SQL statement.");
        }
        if (collectionSchema == null) {
            throw new LogMinerRuntimeException("collectionSchema cannot be null -- while parsing sql " + sql);
        }
    }

    /**
     * The schema argument is unused; the result has only its operation code set, and
     * rollbackStatement differs only in that code.
     */
    protected DataRequest commitStatement(CollectionMetaData collectionSchema) {
        DataRequest statement = new DataRequest();
        statement.setOperation(7);
        return statement;
    }

    protected DataRequest rollbackStatement(CollectionMetaData collectionSchema) {
        DataRequest statement = new DataRequest();
        statement.setOperation(36);
        return statement;
    }

    protected void applyTableName(DataRequest statement, Table table) {
        // Splits the printed name on dots, so "CAT"."SCH"."T" sets catalog CAT, schema SCH and
        // table T; any count other than two or three keeps only the first part as the table.
        String[] parts = splitQualifiedName(table.getFullyQualifiedName());
        if (parts.length == 3) {
            statement.setCatalog(parts[0]);
            statement.setSchema(parts[1]);
            statement.setTable(parts[2]);
        } else if (parts.length == 2) {
            statement.setSchema(parts[0]);
            statement.setTable(parts[1]);
        } else {
            statement.setTable(parts[0]);
        }
    }

    protected String[] splitQualifiedName(String qualifiedName) {
        // Regex split on a literal dot; each part is unquoted on its own.
        String[] parts = qualifiedName.split("\\.");
        for (int i = 0; i < parts.length; i++) {
            parts[i] = stripQuotes(parts[i]);
        }
        return parts;
    }

    protected String stripQuotes(String s) {
        // A leading double quote is taken to have a matching trailing one, and the first and last
        // characters are dropped; unquoted and null input come back unchanged.
        if (s != null && s.startsWith("\"")) {
            return s.substring(1, s.length() - 1);
        } else {
            return s;
        }
    }

    /**
     * Mutates the Column objects inside the parsed statement and returns the same instance; the
     * schema argument is unused.
     */
    protected Update unquoteUpdateColumns(Update update, CollectionMetaData collectionSchema) {
        for (UpdateSet updateSet : update.getUpdateSets()) {
            for (Column c : updateSet.getColumns()) {
                c.setColumnName(stripQuotes(c.getColumnName()));
            }
        }
        return update;
    }

    /**
     * The same in-place unquoting for the INSERT column list.
     */
    protected Insert unquoteInsertColumns(Insert insert, CollectionMetaData collectionSchema) {
        for (Column c : insert.getColumns()) {
            c.setColumnName(stripQuotes(c.getColumnName()));
        }
        return insert;
    }

    private Map<String, String> parseWhereClause(Expression expression) {
        // Insertion order keeps the WHERE conditions in the order they appear.
        Map<String, String> values = new LinkedHashMap<>();
        collectWhereConditions(values, expression);
        return values;
    }

    /**
     * Walks nested AND nodes left to right and records only col = value leaves, so OR branches, IS
     * NULL and other comparisons add nothing. A repeated column keeps the later value, and a
     * missing WHERE (null) yields an empty map.
     */
    protected void collectWhereConditions(Map<String, String> values, Expression expression) {
        if (expression instanceof AndExpression) {
            AndExpression and = (AndExpression) expression;
            collectWhereConditions(values, and.getLeftExpression());
            collectWhereConditions(values, and.getRightExpression());
        } else if (expression instanceof EqualsTo) {
            EqualsTo equalsExpression = (EqualsTo) expression;
            String column = equalsExpression.getLeftExpression().toString();
            // Converted with no schema field, so dates in a WHERE clause are normalized with a
            // null field.
            String value = convertValue(equalsExpression.getRightExpression(), null);
            values.put(column, value);
        }
    }

    protected String convertValue(Expression expression, CollectionField field) {
        // Strips the surrounding quotes and collapses doubled quotes, so 'O''Brien' becomes
        // O'Brien.
        if (expression instanceof StringValue) {
            return stripSingleQuotes(expression.toString()).replace("''", "'");
        } else if (expression instanceof Function) {
            // Functions are matched on their printed text. The date test uses contains and runs
            // first, so any call whose text mentions TO_DATE anywhere goes to convertDateFunction.
            String function = expression.toString();
            if (function.contains("TO_TIMESTAMP") || function.contains("TO_DATE")) {
                return convertDateFunction(expression, field);
            } else if (function.contains("EMPTY_CLOB()")) {
                // Empty LOB constructors pass through as marker strings rather than values.
                return "EMPTY_CLOB()";

            } else if (function.contains("EMPTY_BLOB()")) {
                return "EMPTY_BLOB()";
            } else if (function.startsWith("UNISTR(")) {
                return convertUnistr(expression);
            } else if (function.startsWith("TO_YMINTERVAL") || function.startsWith("TO_DSINTERVAL") || function.startsWith("HEXTORAW")) {
                // Only the first argument is used, unquoted, so HEXTORAW('0A1B') gives 0A1B.
                String value = ((Function) expression).getParameters().getExpressions().get(0).toString();
                return stripSingleQuotes(value);
            } else {
                // Any other function aborts the statement; the parse method's general catch wraps
                // this exception again.
                throw new LogMinerRuntimeException("Unknown function " + function);
            }
        } else if (expression instanceof NullValue) {
            // SQL NULL becomes Java null, which is stored in the maps as a null value.
            return null;
        } else if (expression instanceof LongValue || expression instanceof DoubleValue || expression instanceof SignedExpression) {
            // Numbers keep their printed form; a negative literal arrives as a SignedExpression
            // and prints as -5.
            return expression.toString();
        } else {
            // Other expression types are logged at warn level and still passed through as text.
            logger.warn("Unknown " + expression.getClass() + " toString " + expression);
            return expression.toString();
        }
    }

    private String convertUnistr(Expression expression) {
        Function function = (Function) expression;
        // The first UNISTR argument is unquoted here; its doubled quotes are collapsed later, in
        // queryUnicodeValue.
        String oracleAscii = function.getParameters().getExpressions().get(0).toString();
        oracleAscii = stripSingleQuotes(oracleAscii);
        return queryUnicodeValue(oracleAscii, connection);
    }

    private String stripSingleQuotes(String s) {
        // Same rule as stripQuotes, applied to single quotes.
        if (s != null && s.startsWith("'")) {
            return s.substring(1, s.length() - 1);
        } else {
            return s;
        }
    }

    /**
     * Takes the quoted literal out of a TO_TIMESTAMP or TO_DATE call, for example
     * TO_TIMESTAMP('2015-06-03 11:38:06.0','yyyy-MM-dd HH24:mi:ss.ff'), and normalizes it.
     * 
     * @param expression The date function call
     * @param field The field the value belongs to, may be null
     * @return normalized date string
     */
    protected String convertDateFunction(Expression expression, CollectionField field) {
        Function function = (Function) expression;
        String dateString = function.getParameters().getExpressions().get(0).toString();
        // Unlike stripSingleQuotes, this drops the first and last characters unconditionally, so
        // 'abc' becomes abc.
        dateString = dateString.substring(1);
        dateString = dateString.substring(0, dateString.length() - 1);
        return valueConverter.normalizeTimestamp(dateString, field);
    }

    public long getParseTimeMillis() {
        return parseTimeMillis;
    }

    /**
     * Converts an Oracle 'ASCII encoded' Unicode string to a java.lang.String by running UNISTR on the database.
     *
     * @param oracleAscii An Oracle string in 'ASCII encoded' Unicode format. Example <code>a \3A3 \3A3 \3A3</code> In other words, the
     *        \ will define a multibyte bit of data.
     * @param connection The connection used for the query.
     * @return The converted string, or null if oracleAscii is null.
     */
    public String queryUnicodeValue(String oracleAscii, Connection connection) {
        // Null and zero-length input return without touching the database.
        if (oracleAscii == null) {
            return null;
        }
        if (oracleAscii.isEmpty()) {
            return oracleAscii;
        }

        PreparedStatement st = null;
        ResultSet rs = null;
        // The value is bound as a parameter rather than placed in the SQL text, and selecting from
        // DUAL yields one row.
        String query = "SELECT UNISTR(?) as UNICODE_VALUE FROM DUAL";
        try {
            st = connection.prepareStatement(query);
            // Doubled single quotes from the SQL literal are collapsed before binding, because a
            // bound value is not read as a literal.
            st.setString(1, oracleAscii.replace("''", "'"));
            rs = st.executeQuery();
            if (rs.next()) {
                return rs.getString("UNICODE_VALUE");
            } else {
                throw new LogMinerRuntimeException("Failed to get result for query " + query);
            }
        } catch (LogMinerRuntimeException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new LogMinerRuntimeException("Exception while converting ascii to unicode using query " + query, ex);
        } finally {
            // The result set and statement are closed on every path; the connection belongs to the
            // caller and stays open.
            SqlUtils.closeResultSet(rs);
            SqlUtils.closeStatement(st);
        }
    }

    public String extractTableName(String sql) {
        // Returns the trimmed, unquoted text between the leading "select " and the first " from ",
        // so select "EMP" from x gives EMP; input without " from " makes substring throw.
        return this.stripQuotes(sql.substring("select ".length(), sql.indexOf(" from ")).trim());
    }
}
