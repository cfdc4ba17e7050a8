// Stand-in for the host engine's database layer: turns a result row into an object.
package org.norsator.db.sql;

public interface ISqlRowMapper<T> {

    T mapRow(Row row);
}
