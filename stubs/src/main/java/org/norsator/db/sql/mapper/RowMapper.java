// Stand-in for the host engine's database layer: hands each row on as it is.
package org.norsator.db.sql.mapper;

import org.norsator.db.sql.ISqlRowMapper;
import org.norsator.db.sql.Row;

public class RowMapper implements ISqlRowMapper<Row> {

    public Row mapRow(Row row) {
        return row;
    }
}
