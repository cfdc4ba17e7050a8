package org.norsator.db.platform;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.StringReader;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.norsator.db.alter.AddColumnChange;
import org.norsator.db.alter.CopyColumnValueChange;
import org.norsator.db.alter.IModelChange;
import org.norsator.db.alter.RemoveColumnChange;
import org.norsator.db.io.DatabaseXmlUtil;
import org.norsator.db.model.Column;
import org.norsator.db.model.Database;
import org.norsator.db.model.ForeignKey;
import org.norsator.db.model.Table;
import org.norsator.db.sql.DmlStatement;
import org.norsator.db.sql.ISqlTemplate;
import org.norsator.db.sql.ISqlTransaction;
import org.norsator.db.sql.Row;
import org.norsator.db.sql.SqlException;
import org.norsator.db.sql.SqlTemplateSettings;
import org.norsator.db.util.BasicDataSourceFactory;
import org.norsator.db.util.BinaryEncoding;
import org.norsator.db.util.ResettableBasicDataSource;
import org.norsator.properties.TypedProperties;

class JdbcDatabasePlatformTest {

    private static final AtomicInteger DB = new AtomicInteger();
    private final List<ResettableBasicDataSource> dataSources = new ArrayList<ResettableBasicDataSource>();

    private IDatabasePlatform h2() {
        TypedProperties properties = new TypedProperties();
        properties.setProperty("db.driver", "org.h2.Driver");
        properties.setProperty("db.url", "jdbc:h2:mem:platform" + DB.incrementAndGet() + ";DB_CLOSE_DELAY=-1");
        properties.setProperty("db.user", "sa");
        properties.setProperty("db.password", "");
        ResettableBasicDataSource ds = BasicDataSourceFactory.create(properties);
        dataSources.add(ds);
        SqlTemplateSettings settings = new SqlTemplateSettings();
        settings.setProperties(properties);
        return JdbcDatabasePlatformFactory.getInstance().create(ds, settings, true, false);
    }

    @AfterEach
    void closeDataSources() {
        for (ResettableBasicDataSource ds : dataSources) {
            ds.close();
        }
    }

    // the model as DatabasePerformanceDialog writes it (its closing tag missing), plus a child table
    private static final String XML = "<database name=\"perf\">\n"
            + "    <table name=\"sym_perf_test\">\n"
            + "        <column name=\"id\" type=\"INTEGER\" required=\"true\" primaryKey=\"true\" />\n"
            + "        <column name=\"name\" type=\"VARCHAR\" size=\"50\" default=\"it's\" />\n"
            + "        <column name=\"create_time\" type=\"TIMESTAMP\" />\n"
            + "    </table>\n"
            + "    <table name=\"sym_perf_child\">\n"
            + "        <column name=\"child_id\" type=\"BIGINT\" required=\"true\" primaryKey=\"true\" autoIncrement=\"true\" />\n"
            + "        <column name=\"perf_id\" type=\"INTEGER\" />\n"
            + "        <column name=\"amount\" type=\"DECIMAL\" size=\"10,2\" />\n"
            + "        <foreign-key foreignTable=\"sym_perf_test\" name=\"fk_child_perf\"><reference local=\"perf_id\" foreign=\"id\" /></foreign-key>\n"
            + "        <index name=\"idx_child_amount\"><index-column name=\"amount\" /></index>\n"
            + "    </table>\n";

    @Test
    void createsTheXmlModelAndReadsItsColumnsAndKeysBack() {
        IDatabasePlatform platform = h2();
        assertEquals("h2", platform.getName());
        Database model = DatabaseXmlUtil.read(new StringReader(XML));
        platform.alterCaseToMatchDatabaseDefaultCase(model);
        platform.createDatabase(model, false, false);

        Table perf = platform.getTableFromCache("sym_perf_test", false);
        assertEquals("SYM_PERF_TEST", perf.getName());
        assertEquals(3, perf.getColumnCount());
        assertEquals("ID", perf.getPrimaryKeyColumnNames()[0]);
        Column name = perf.findColumn("name");
        assertEquals(Types.VARCHAR, name.getMappedTypeCode());
        assertEquals(50, name.getSizeAsInt());
        assertFalse(name.isRequired());
        assertEquals("it's", name.getDefaultValue());
        assertEquals(Types.TIMESTAMP, perf.findColumn("create_time").getMappedTypeCode());

        Table child = platform.readTableFromDatabase(null, null, "SYM_PERF_CHILD");
        assertTrue(child.findColumn("child_id").isAutoIncrement());
        assertEquals("10,2", child.findColumn("amount").getSize());
        ForeignKey fk = child.getForeignKeys().get(0);
        assertEquals("SYM_PERF_TEST", fk.getForeignTableName());
        assertEquals("PERF_ID", fk.getReferences().get(0).getLocalColumnName());
        assertEquals("ID", fk.getReferences().get(0).getForeignColumnName());
        assertEquals(1, child.getIndexCount());
        assertFalse(child.getIndices()[0].isUnique());

        platform.getSqlTemplate().update("insert into sym_perf_test (id) values (?)", 1);
        assertEquals("it's", platform.getSqlTemplate().queryForString("select name from sym_perf_test where id=?", 1));
        assertThrows(SqlException.class,
                () -> platform.getSqlTemplate().update("insert into sym_perf_child (perf_id) values (?)", 2));
    }

    @Test
    void appliesTheModelReadFromOneDatabaseToAnother() {
        IDatabasePlatform source = h2();
        source.createDatabase(DatabaseXmlUtil.read(new StringReader(XML)), false, false);
        IDatabasePlatform target = h2();

        Database read = source.readDatabase(null, null, null);
        for (Table table : read.getTables()) {
            table.setCatalog(null);
            table.setSchema(null);
        }
        target.createDatabase(read, false, false);

        Database copy = target.readDatabase(null, null, null);
        assertEquals(2, copy.getTableCount());
        Table child = copy.findTable("sym_perf_child");
        Table original = source.readTableFromDatabase(null, null, "sym_perf_child");
        for (Column column : original.getColumns()) {
            Column copied = child.findColumn(column.getName());
            assertEquals(column.getMappedTypeCode(), copied.getMappedTypeCode(), column.getName());
            assertEquals(column.getSize(), copied.getSize(), column.getName());
            assertEquals(column.isPrimaryKey(), copied.isPrimaryKey(), column.getName());
        }
        assertEquals("sym_perf_test", child.getForeignKeys().get(0).getForeignTableName());
        // tables come out parents first, so the foreign key finds its table
        assertEquals("sym_perf_test", Database.sortByForeignKeys(copy.getTablesAsList()).get(0).getName());
    }

    @Test
    void altersTablesThroughTheInterceptorsChanges() {
        IDatabasePlatform platform = h2();
        ISqlTemplate template = platform.getSqlTemplate();
        template.update("create table console_user (id integer not null primary key, role varchar(20), note varchar(10))");
        template.update("insert into console_user values (1, 'admin', 'x')");
        Database desired = new Database();
        Table table = platform.readTableFromDatabase(null, null, "CONSOLE_USER").copy();
        table.removeColumn(table.findColumn("ROLE"));
        table.findColumn("NOTE").setSize("40");
        Column userRole = new Column("USER_ROLE");
        userRole.setMappedType("VARCHAR");
        userRole.setSize("50");
        table.addColumn(userRole);
        desired.addTable(table);

        // turns the drop of role and the add of user_role into add, copy, drop, as the console's interceptor does
        platform.alterDatabase(desired, false, (changes, current, wanted) -> {
            List<IModelChange> result = new ArrayList<IModelChange>(changes);
            RemoveColumnChange remove = null;
            AddColumnChange add = null;
            for (IModelChange change : changes) {
                if (change instanceof RemoveColumnChange) {
                    remove = (RemoveColumnChange) change;
                } else if (change instanceof AddColumnChange) {
                    add = (AddColumnChange) change;
                }
            }
            result.remove(remove);
            result.add(new CopyColumnValueChange(add.getChangedTable(), remove.getColumn(), add.getNewColumn()));
            result.add(remove);
            return result;
        });

        Table altered = platform.readTableFromDatabase(null, null, "CONSOLE_USER");
        assertNull(altered.findColumn("ROLE"));
        assertEquals(40, altered.findColumn("NOTE").getSizeAsInt());
        assertEquals("admin", template.queryForString("select user_role from console_user where id=?", 1));
    }

    @Test
    void transactionRollsBackAndCommitsBatchedRows() {
        IDatabasePlatform platform = h2();
        ISqlTemplate template = platform.getSqlTemplate();
        template.update("create table t (id integer primary key, v varchar(10))");

        ISqlTransaction tx = template.startSqlTransaction();
        tx.setInBatchMode(true);
        tx.prepare("insert into t values (?, ?)");
        tx.addRow("a", new Object[] { 1, "one" }, new int[] { Types.INTEGER, Types.VARCHAR });
        tx.addRow("b", new Object[] { 2, null }, new int[] { Types.INTEGER, Types.VARCHAR });
        tx.rollback();
        tx.close();
        assertEquals(0, template.queryForInt("select count(*) from t"));

        tx = template.startSqlTransaction();
        tx.setInBatchMode(true);
        tx.prepare("insert into t values (?, ?)");
        tx.addRow("a", new Object[] { 1, "one" }, new int[] { Types.INTEGER, Types.VARCHAR });
        tx.addRow("b", new Object[] { 2, null }, new int[] { Types.INTEGER, Types.VARCHAR });
        assertEquals(2, tx.flush());
        tx.prepareAndExecute("update t set v=? where id=?", "two", 2);
        tx.commit();
        tx.close();

        Map<String, Object> params = new HashMap<String, Object>();
        params.put("ids", List.of(1, 2));
        List<String> values = template.query("select v from t where id in (:ids) order by id",
                (Row row) -> row.getString("V"), params);
        assertEquals(List.of("one", "two"), values);
        assertEquals(2L, template.queryForLong("select max(id) from t"));
    }

    @Test
    void dynamicDmlRunsAndKeylessSelectEndsInWhere() {
        IDatabasePlatform platform = h2();
        Database model = DatabaseXmlUtil.read(new StringReader(XML));
        platform.alterCaseToMatchDatabaseDefaultCase(model);
        platform.createDatabase(model, false, false);
        Table perf = platform.getTableFromCache("SYM_PERF_TEST", false);

        Row row = new Row(3);
        row.put("ID", "7");
        row.put("NAME", "o'neil");
        row.put("CREATE_TIME", null);
        ISqlTemplate template = platform.getSqlTemplate();
        DmlStatement insert = platform.createDmlStatement(DmlStatement.DmlType.INSERT, perf, null);
        template.update(insert.buildDynamicSql(BinaryEncoding.HEX, row, false, false).replace(";", ""));
        row.put("NAME", "changed");
        DmlStatement update = platform.createDmlStatement(DmlStatement.DmlType.UPDATE, perf, null);
        template.update(update.buildDynamicSql(BinaryEncoding.HEX, row, false, false).replace(";", ""));
        assertEquals("changed", template.queryForString("select name from sym_perf_test where id=7"));

        DmlStatement select = platform.createDmlStatement(DmlStatement.DmlType.SELECT, perf.getCatalog(),
                perf.getSchema(), perf.getName(), null, perf.getColumns(), null, null);
        assertTrue(select.getSql().endsWith("where "));
        DmlStatement delete = platform.createDmlStatement(DmlStatement.DmlType.DELETE, perf, null);
        template.update(delete.buildDynamicDeleteSql(BinaryEncoding.HEX, row, false, true).replace(";", ""));
        assertEquals(0, template.queryForInt("select count(*) from sym_perf_test"));
    }

    @Test
    void checksTablePermissionsAndLeavesNoTestTable() {
        IDatabasePlatform platform = h2();
        List<PermissionResult> results = platform.checkSymTablePermissions(PermissionType.CREATE_TABLE,
                PermissionType.ALTER_TABLE, PermissionType.DROP_TABLE, PermissionType.LOG_MINE);
        assertEquals(PermissionResult.Status.PASS, results.get(0).getStatus());
        assertEquals(PermissionResult.Status.PASS, results.get(1).getStatus());
        assertEquals(PermissionResult.Status.PASS, results.get(2).getStatus());
        assertEquals(PermissionResult.Status.FAIL, results.get(3).getStatus());
        assertEquals(PermissionResult.PermissionCategory.TABLE_MODIFICATION, results.get(0).getCategory());
        assertNull(platform.readTableFromDatabase(null, null, "SYM_PERMISSION_TEST"));
    }
}
