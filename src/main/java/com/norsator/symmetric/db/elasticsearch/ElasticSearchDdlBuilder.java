/*
 * Builds DDL under the "elasticsearch" database name without overriding any base builder behavior.
 */
package com.norsator.symmetric.db.elasticsearch;

import org.norsator.db.platform.AbstractDdlBuilder;

public class ElasticSearchDdlBuilder extends AbstractDdlBuilder {

	public ElasticSearchDdlBuilder() {
		super("elasticsearch");
	}

}
