/*
 * Checked exception the DML parser throws when a statement still fails to parse after its single
 * retry, wrapping the parser's exception.
 */
package org.norsator.datasource.oracle;

import org.norsator.datasource.common.*;

public class SqlParseException extends Exception {

    private static final long serialVersionUID = 1L;

    public SqlParseException(String message) {
        super(message);
    }

    public SqlParseException(Exception e) {
        super(e);
    }

    public SqlParseException(String message, Exception e) {
        super(message, e);
    }

}
