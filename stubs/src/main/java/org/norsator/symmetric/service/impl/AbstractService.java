// Stand-in for the host engine's service base: the engine's SQL template and table prefix.
package org.norsator.symmetric.service.impl;

import org.norsator.db.sql.ISqlTemplate;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.service.IParameterService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractService {

    protected final Logger log = LoggerFactory.getLogger(getClass());

    protected ISymmetricEngine engine;

    protected IParameterService parameterService;

    protected AbstractService() {
    }

    protected AbstractService(ISymmetricEngine engine) {
        this.engine = engine;
        this.parameterService = engine.getParameterService();
    }

    protected ISqlTemplate sql() {
        return engine.getSqlTemplate();
    }

    protected String prefix() {
        return parameterService.getTablePrefix();
    }

    protected String tableName(String suffix) {
        String prefix = prefix();
        return (prefix == null || prefix.isEmpty() ? "" : prefix + "_") + suffix;
    }
}
