// Stand-in for the host engine's context service: named values kept in the engine's context table.
package org.norsator.symmetric.service;

import org.norsator.db.sql.ISqlTransaction;

public interface IContextService {

    String getString(String name);

    int getInt(String name, int defaultValue);

    long getLong(String name);

    void save(String name, String value);

    void save(ISqlTransaction transaction, String name, String value);

    void delete(String name);
}
