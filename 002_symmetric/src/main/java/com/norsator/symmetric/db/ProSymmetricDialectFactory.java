/*
 * Picks the dialect for a platform by its runtime class: the z/OS and AS/400 platform classes get
 * their DB2 dialects, and any other platform falls back to the JDBC dialect factory.
 */
package com.norsator.symmetric.db;

import com.norsator.symmetric.console.impl.Db2As400Platform;
import com.norsator.symmetric.console.impl.Db2ZosPlatform;

import org.norsator.db.platform.IDatabasePlatform;
import org.norsator.symmetric.db.ISymmetricDialect;
import org.norsator.symmetric.db.JdbcSymmetricDialectFactory;
import org.norsator.symmetric.db.db2.Db2As400SymmetricDialect;
import org.norsator.symmetric.db.db2.Db2zOsSymmetricDialect;
import org.norsator.symmetric.service.IParameterService;

public class ProSymmetricDialectFactory extends JdbcSymmetricDialectFactory {

	@Override
	public ISymmetricDialect create(IParameterService parameterService, IDatabasePlatform platform) {
		// Dispatch uses instanceof, so subclasses of these platform classes also receive the DB2
		// dialects.
		if (platform instanceof Db2ZosPlatform) {
			return new Db2zOsSymmetricDialect(parameterService, platform);
		} else if (platform instanceof Db2As400Platform) {
			return new Db2As400SymmetricDialect(parameterService, platform);
		} else {
			return super.create(parameterService, platform);
		}
	}

}
