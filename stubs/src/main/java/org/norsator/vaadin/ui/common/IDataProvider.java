// Stand-in for the host engine's source of rows for an export: column captions and the rows' cell values.
package org.norsator.vaadin.ui.common;

import java.util.List;

public interface IDataProvider<T> {

    List<String> getColumnCaptions();

    List<List<Object>> getRows();
}
