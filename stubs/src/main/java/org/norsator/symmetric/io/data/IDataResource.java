// Stand-in for the host engine's data pipeline: a reader or writer opened with a context and closed after use.
package org.norsator.symmetric.io.data;

public interface IDataResource {

    void open(DataContext context);

    void close();
}
