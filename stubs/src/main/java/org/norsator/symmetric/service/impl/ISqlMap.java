// Stand-in for the host engine's named SQL statements.
package org.norsator.symmetric.service.impl;

public interface ISqlMap {

    /** The statements of the keys, joined in order (later keys append to the first, such as a where clause). */
    String getSql(String... keys);
}
