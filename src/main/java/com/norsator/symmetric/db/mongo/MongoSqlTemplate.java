/*
 * Minimal SQL template for the Mongo platform: it reports the product name "mongo" and hands
 * cursor queries unchanged to the Java-driver base template.
 */
package com.norsator.symmetric.db.mongo;

import org.norsator.db.sql.AbstractJavaDriverSqlTemplate;
import org.norsator.db.sql.ISqlReadCursor;
import org.norsator.db.sql.ISqlRowMapper;

public class MongoSqlTemplate extends AbstractJavaDriverSqlTemplate {

	@Override
	public String getDatabaseProductName() {
		return "mongo";
	}

	@Override
	public <T> ISqlReadCursor<T> queryForCursor(String sql, ISqlRowMapper<T> mapper, boolean returnLobObjects) {
		return super.queryForCursor(sql, mapper, returnLobObjects);
	}
}
