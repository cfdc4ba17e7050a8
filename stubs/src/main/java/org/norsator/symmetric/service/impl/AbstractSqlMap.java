// Stand-in for the host engine's named SQL statements with $(token) replacement (such as a prefixed table name).
package org.norsator.symmetric.service.impl;

import java.util.HashMap;
import java.util.Map;

import org.norsator.db.platform.IDatabasePlatform;
import org.norsator.util.FormatUtils;

public abstract class AbstractSqlMap implements ISqlMap {

    protected final IDatabasePlatform platform;

    private final Map<String, String> replacementTokens;

    private final Map<String, String> sql = new HashMap<String, String>();

    public AbstractSqlMap(IDatabasePlatform platform, Map<String, String> replacementTokens) {
        this.platform = platform;
        this.replacementTokens = replacementTokens;
    }

    protected void putSql(String key, String value) {
        sql.put(key, replacementTokens == null ? value : FormatUtils.replaceTokens(value, replacementTokens, true));
    }

    @Override
    public String getSql(String... keys) {
        StringBuilder text = new StringBuilder();
        for (String key : keys) {
            if (key != null) {
                String value = sql.get(key);
                text.append(value != null ? value : key);
            }
        }
        return text.toString();
    }
}
