// Stand-in for the host engine's error raised when a key store holds several keys and no alias was chosen.
package org.norsator.security;

import java.util.List;

public class KeystoreAliasException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private final List<String> aliases;

    public KeystoreAliasException(List<String> aliases) {
        super("Choose one of the key store's aliases: " + aliases);
        this.aliases = aliases;
    }

    public List<String> getAliases() {
        return aliases;
    }
}
