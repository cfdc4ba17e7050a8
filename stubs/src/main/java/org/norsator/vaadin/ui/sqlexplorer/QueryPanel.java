// Stand-in for the host engine's SQL explorer query tab: an editor for SQL on one database, a Run button, and below
// them the rows the statement returns, the count of rows it changed, or its error.
package org.norsator.vaadin.ui.sqlexplorer;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.sql.DataSource;

import org.norsator.vaadin.ui.common.CommonUiUtils;

import com.vaadin.flow.component.Key;
import com.vaadin.flow.component.KeyModifier;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.grid.GridVariant;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.textfield.TextArea;

public class QueryPanel extends VerticalLayout implements IContentTab {

    private static final long serialVersionUID = 1L;

    private final IDb db;

    private final ISettingsProvider settingsProvider;

    protected final TextArea editor = new TextArea();

    protected final Button runButton;

    protected final Span status = new Span();

    protected final VerticalLayout results = new VerticalLayout();

    public QueryPanel(IDb db, ISettingsProvider settingsProvider) {
        this.db = db;
        this.settingsProvider = settingsProvider;
        setSizeFull();
        setPadding(false);
        editor.setWidthFull();
        editor.setHeight("200px");
        editor.setPlaceholder("SQL for " + db.getName());
        editor.getStyle().set("font-family", "monospace");
        runButton = CommonUiUtils.createPrimaryButton("Run", event -> run());
        runButton.setIcon(VaadinIcon.PLAY.create());
        runButton.addClickShortcut(Key.ENTER, KeyModifier.CONTROL);
        runButton.setEnabled(settingsProvider.get().isAllowQueries());
        status.addClassName("sqlexplorer-status");
        HorizontalLayout bar = new HorizontalLayout(runButton, status);
        bar.setAlignItems(Alignment.CENTER);
        results.setPadding(false);
        results.setSizeFull();
        add(editor, bar, results);
        expand(results);
    }

    public IDb getDb() {
        return db;
    }

    public void appendSql(String sql) {
        String current = editor.getValue();
        editor.setValue(current == null || current.isBlank() ? sql : current + "\n" + sql);
    }

    public void focusEditor() {
        editor.focus();
    }

    /** Whether the statement only reads (so it runs without DML rights). */
    static boolean isQuery(String sql) {
        String first = sql.trim().split("\\s+", 2)[0].toLowerCase(Locale.ROOT);
        return first.equals("select") || first.equals("with") || first.equals("show") || first.equals("explain")
                || first.equals("values") || first.equals("describe") || first.equals("desc");
    }

    /** Runs the editor's statement (one statement; a trailing semicolon is dropped) and shows what it gave. */
    public void run() {
        results.removeAll();
        String sql = editor.getValue() == null ? "" : editor.getValue().trim();
        while (sql.endsWith(";")) {
            sql = sql.substring(0, sql.length() - 1).trim();
        }
        Settings settings = settingsProvider.get();
        if (sql.isEmpty()) {
            showError("There is no SQL to run.");
            return;
        }
        if (!settings.isAllowQueries() || (!settings.isAllowDml() && !isQuery(sql))) {
            showError("You are not allowed to run this statement.");
            return;
        }
        int maxRows = settings.getProperties().getInt(Settings.SQL_EXPLORER_MAX_RESULTS, 100);
        DataSource dataSource = db.getPlatform().getDataSource();
        long start = System.currentTimeMillis();
        try (Connection connection = dataSource.getConnection(); Statement statement = connection.createStatement()) {
            statement.setMaxRows(maxRows);
            if (statement.execute(sql)) {
                try (ResultSet rs = statement.getResultSet()) {
                    showRows(rs, System.currentTimeMillis() - start);
                }
            } else {
                int count = statement.getUpdateCount();
                status.setText(count + (count == 1 ? " row" : " rows") + " affected in "
                        + (System.currentTimeMillis() - start) + " ms");
                status.getStyle().remove("color");
            }
        } catch (SQLException e) {
            showError(e.getMessage());
        }
    }

    private void showRows(ResultSet rs, long millis) throws SQLException {
        ResultSetMetaData meta = rs.getMetaData();
        int columnCount = meta.getColumnCount();
        List<List<Object>> rows = new ArrayList<>();
        while (rs.next()) {
            List<Object> row = new ArrayList<>(columnCount);
            for (int i = 1; i <= columnCount; i++) {
                row.add(rs.getObject(i));
            }
            rows.add(row);
        }
        Grid<List<Object>> grid = new Grid<>();
        grid.addThemeVariants(GridVariant.LUMO_COMPACT, GridVariant.LUMO_COLUMN_BORDERS);
        for (int i = 0; i < columnCount; i++) {
            final int index = i;
            grid.addColumn(row -> row.get(index) == null ? "<null>" : String.valueOf(row.get(index)))
                    .setHeader(meta.getColumnLabel(i + 1)).setKey("c" + i).setResizable(true).setAutoWidth(true);
        }
        grid.setItems(rows);
        grid.setSizeFull();
        results.add(grid);
        status.setText(rows.size() + (rows.size() == 1 ? " row" : " rows") + " in " + millis + " ms");
        status.getStyle().remove("color");
    }

    private void showError(String message) {
        status.setText(message);
        status.getStyle().set("color", "var(--lumo-error-text-color)");
    }

    @Override
    public void selected() {
        editor.focus();
    }

    @Override
    public void unselected() {
    }
}
