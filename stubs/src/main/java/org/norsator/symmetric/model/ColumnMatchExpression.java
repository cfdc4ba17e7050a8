// Stand-in for the host engine's column-match expression: "COLUMN=value" or "COLUMN!=value" terms joined by "or" or new lines, as a router or sync condition holds them.
package org.norsator.symmetric.model;

import java.util.ArrayList;
import java.util.List;

import org.norsator.symmetric.SyntaxParsingException;

public class ColumnMatchExpression {

    public static final String EQUALS = "=";

    public static final String NOT_EQUALS = "!=";

    private final String operator;

    private final String[] tokens;

    public ColumnMatchExpression(String operator, String[] tokens) {
        this.operator = operator;
        this.tokens = tokens;
    }

    /** Splits an expression into its terms; a term without = or != is a syntax error. */
    public static List<ColumnMatchExpression> parse(String expression) {
        List<ColumnMatchExpression> expressions = new ArrayList<>();
        if (expression == null || expression.trim().isEmpty() || expression.trim().equals("1=1")) {
            return expressions;
        }
        for (String term : expression.split("(?i)\\s+or\\s+|\\r?\\n|&&|\\|\\|")) {
            term = term.trim();
            if (term.isEmpty()) {
                continue;
            }
            String operator;
            int index = term.indexOf(NOT_EQUALS);
            if (index > 0) {
                operator = NOT_EQUALS;
            } else {
                index = term.indexOf(EQUALS);
                operator = EQUALS;
            }
            if (index <= 0) {
                throw new SyntaxParsingException("Not a column match expression: " + term);
            }
            String column = term.substring(0, index).trim();
            String value = term.substring(index + operator.length()).trim();
            if (value.length() >= 2 && value.startsWith("'") && value.endsWith("'")) {
                value = value.substring(1, value.length() - 1);
            }
            expressions.add(new ColumnMatchExpression(operator, new String[] { column, value }));
        }
        return expressions;
    }

    /** Compares a column's value with the expression's value (null equals only null). */
    public boolean run(String columnValue, String value) {
        boolean equal = columnValue == null ? value == null : columnValue.equals(value);
        return NOT_EQUALS.equals(operator) ? !equal : equal;
    }

    public String getOperator() {
        return operator;
    }

    public String[] getTokens() {
        return tokens;
    }

    @Override
    public String toString() {
        return tokens[0] + operator + tokens[1];
    }
}
