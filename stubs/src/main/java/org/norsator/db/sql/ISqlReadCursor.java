// Stand-in for the host engine's database layer: reads mapped rows one at a time; next() gives null at the end.
package org.norsator.db.sql;

public interface ISqlReadCursor<T> {

    T next();

    void close();
}
