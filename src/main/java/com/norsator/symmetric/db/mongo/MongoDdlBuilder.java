/*
 * Uses the base DDL builder unchanged, passing the database name through.
 */
package com.norsator.symmetric.db.mongo;

import org.norsator.db.platform.AbstractDdlBuilder;

public class MongoDdlBuilder extends AbstractDdlBuilder {
	public MongoDdlBuilder(String databaseName) {
		super(databaseName);
	}
}
