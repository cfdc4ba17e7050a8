/*
 * Builds DDL under the "exasol" database name without adding any overrides.
 */
package com.norsator.symmetric.db.exasol;

import org.norsator.db.platform.AbstractDdlBuilder;

public class ExasolDdlBuilder extends AbstractDdlBuilder {
    public ExasolDdlBuilder() {
        super("exasol");
    }
}
