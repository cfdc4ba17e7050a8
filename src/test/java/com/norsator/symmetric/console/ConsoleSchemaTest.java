/*
 * Applies the console-schema.sql resource twice to an in-memory H2 database and expects 15 tables
 * named with the sym_ prefix. This shows the script creates its tables under the prefix and can
 * run a second time without error.
 */
package com.norsator.symmetric.console;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.jupiter.api.Test;

class ConsoleSchemaTest {

    /**
     * Replaces the prefix placeholder, blanks whole lines starting with `--`, and runs each
     * non-blank piece between semicolons. The script must therefore use semicolons only to end
     * statements and keep its comments on their own lines.
     */
    static void apply(Connection connection, String prefix) throws Exception {
        try (InputStream in = ConsoleSchemaTest.class.getResourceAsStream("/console-schema.sql")) {
            String script = new String(in.readAllBytes(), StandardCharsets.UTF_8).replace("$(prefix)", prefix);
            try (Statement statement = connection.createStatement()) {
                for (String sql : script.replaceAll("(?m)^--.*$", "").split(";")) {
                    if (!sql.isBlank()) {
                        statement.execute(sql);
                    }
                }
            }
        }
    }

    @Test
    void schemaCreatesTheConsoleTablesUnderThePrefixAndCanRunAgainAtTheNextStart() throws Exception {
        try (Connection connection = DriverManager.getConnection("jdbc:h2:mem:consoleschema")) {
            apply(connection, "sym");
            apply(connection, "sym");
            try (ResultSet rs = connection.createStatement().executeQuery(
                    "select count(*) from information_schema.tables where lower(table_name) like 'sym\\_%'")) {
                rs.next();
                assertEquals(15, rs.getInt(1));
            }
        }
    }
}
