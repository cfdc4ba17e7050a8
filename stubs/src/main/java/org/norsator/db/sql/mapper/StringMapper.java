// Stand-in for the host engine's database layer: maps each row to its first column as a string.
package org.norsator.db.sql.mapper;

import org.norsator.db.sql.ISqlRowMapper;
import org.norsator.db.sql.Row;

public class StringMapper implements ISqlRowMapper<String> {

    public String mapRow(Row row) {
        return row.stringValue();
    }
}
