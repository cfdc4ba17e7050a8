/*
 * SQL template whose only change to its base is reporting "opensearch" as product name.
 */
package com.norsator.symmetric.db.opensearch;

import org.norsator.db.sql.AbstractJavaDriverSqlTemplate;

public class OpenSearchSqlTemplate extends AbstractJavaDriverSqlTemplate {

	@Override
	public String getDatabaseProductName() {
		return "opensearch";
	}

}
