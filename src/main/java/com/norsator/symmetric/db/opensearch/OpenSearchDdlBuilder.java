/*
 * DDL builder that only passes the "opensearch" name to its base class.
 */
package com.norsator.symmetric.db.opensearch;

import org.norsator.db.platform.AbstractDdlBuilder;

public class OpenSearchDdlBuilder extends AbstractDdlBuilder {

    public OpenSearchDdlBuilder() {
        super("opensearch");
    }
}
