// Stand-in for the host engine's export source that reads a grid: its visible columns and the rows of its current
// data provider (filters and sort applied).
package org.norsator.vaadin.ui.common;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.function.ValueProvider;

public class GridDataProvider<T> implements IDataProvider<T> {

    private final Grid<T> grid;

    private final Map<Grid.Column<T>, ValueProvider<T, Object>> valueProviders;

    public GridDataProvider(Grid<T> grid, Map<Grid.Column<T>, ValueProvider<T, Object>> valueProviders) {
        this.grid = grid;
        this.valueProviders = valueProviders;
    }

    protected List<Grid.Column<T>> getColumns() {
        return grid.getColumns().stream().filter(c -> c.isVisible() && valueProviders.containsKey(c))
                .collect(Collectors.toList());
    }

    @Override
    public List<String> getColumnCaptions() {
        List<String> captions = new ArrayList<>();
        for (Grid.Column<T> column : getColumns()) {
            String header = column.getHeaderText();
            captions.add(header != null ? header : column.getKey() != null ? column.getKey() : "");
        }
        return captions;
    }

    @Override
    public List<List<Object>> getRows() {
        List<Grid.Column<T>> columns = getColumns();
        return grid.getGenericDataView().getItems().map(item -> {
            List<Object> row = new ArrayList<>();
            for (Grid.Column<T> column : columns) {
                row.add(valueProviders.get(column).apply(item));
            }
            return row;
        }).collect(Collectors.toList());
    }
}
