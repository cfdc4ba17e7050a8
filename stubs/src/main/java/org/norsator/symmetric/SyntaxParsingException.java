// Stand-in for the host engine's error for an expression (router, transform) that does not parse.
package org.norsator.symmetric;

public class SyntaxParsingException extends SymmetricException {

    private static final long serialVersionUID = 1L;

    public SyntaxParsingException(String message) {
        super(message);
    }
}
