/*
 * Provides a SQL template whose only override reports "elasticsearch" as the database product
 * name.
 */
package com.norsator.symmetric.db.elasticsearch;

import org.norsator.db.sql.AbstractJavaDriverSqlTemplate;

public class ElasticSearchSqlTemplate extends AbstractJavaDriverSqlTemplate {

	@Override
	public String getDatabaseProductName() {
		return "elasticsearch";
	}

}
