/*
 * Runs each command-line subcommand in a child JVM on the test's classpath, with sym.home pointing
 * at a temporary home, stdin closed and stderr merged into stdout, then checks the exit code and
 * output. The effects are read back through an in-process client engine on the same H2 file
 * database, opened with AUTO_SERVER so both processes can use it. Help alone runs in this JVM by
 * swapping System.out. All tests share one engine and database, so each uses its own user names,
 * load ids or files, and event counts stay at one.
 */
package com.norsator.symmetric.console;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.norsator.symmetric.ClientSymmetricEngine;

import com.norsator.symmetric.console.common.ConsoleConstants;
import com.norsator.symmetric.console.model.ConsoleUser;
import com.norsator.symmetric.console.service.IConsoleUserAuthentication.AuthenticationStatus;
import com.norsator.symmetric.console.service.IConsoleUserService;

/**
 * Each subcommand of the command-line tool, run as its main runs (a child JVM, since a failing command ends the JVM),
 * on an H2 engine in a temporary folder that this test reads back through its own engine.
 */
class SymmetricConsoleTest {

    /**
     * The help listing must show every subcommand in this list, and each must have its own usage
     * text.
     */
    static final String[] COMMANDS = { "user-add", "user-modify", "user-del", "user-passwd", "user-enable",
            "user-disable", "ks-passwd", "db-user", "db-passwd", "license-import", "license-export", "license-info",
            "license-usage", "load-list", "load-cancel", "rest-key-gen", "rest-key-del" };

    @TempDir
    static Path home;

    /**
     * Properties file of the shared engine, passed to the children with `--properties`.
     */
    static File engineFile;

    static ClientSymmetricEngine engine;

    /**
     * Exit code and combined output of one child run.
     */
    static class Run {
        int exitCode;
        String output;
    }

    @BeforeAll
    static void createEngine() throws IOException {
        // Also set in this JVM so the engine here works under the same home as the children.
        System.setProperty("sym.home", home.toAbsolutePath().toString());
        Files.createDirectories(home.resolve("engines"));
        engineFile = writeEngineFile("corp.properties");
        // `setup` creates the engine's tables, and the refresh loads extension points such as the
        // console user service that `users()` looks up.
        engine = new ClientSymmetricEngine(engineFile, false);
        engine.setup();
        engine.getExtensionServiceImpl().refresh();
    }

    @AfterAll
    static void destroyEngine() {
        engine.destroy();
        System.clearProperty("sym.home");
    }

    static File writeEngineFile(String name) throws IOException {
        // AUTO_SERVER lets the child JVMs open the file database while this engine holds it open.
        String url = "jdbc:h2:file:" + home.resolve("data/corp").toAbsolutePath() + ";AUTO_SERVER=TRUE";
        Path file = home.resolve("engines").resolve(name);
        Files.write(file, Arrays.asList("engine.name=corp-000", "group.id=corp", "external.id=000",
                "sync.url=http://localhost:31415/sync/corp-000", "registration.url=", "db.driver=org.h2.Driver",
                "db.url=" + url.replace(":", "\\:"), "db.user=sa", "db.password="), StandardCharsets.UTF_8);
        return file.toFile();
    }

    /**
     * Builds the child command line: this JVM's java, its classpath, C1-only compilation for a
     * quicker start, then sym.home. Options from `jvmOptions` follow sym.home, so a later
     * `-Dsym.home=` overrides it.
     */
    static Run run(List<String> jvmOptions, String... args) throws Exception {
        List<String> command = new ArrayList<String>();
        command.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
        command.add("-cp");
        command.add(System.getProperty("java.class.path"));
        command.add("-XX:TieredStopAtLevel=1");
        command.add("-Dsym.home=" + home.toAbsolutePath());
        command.addAll(jvmOptions);
        command.add(SymmetricConsole.class.getName());
        command.addAll(Arrays.asList(args));
        Process process = new ProcessBuilder(command).directory(home.toFile()).redirectErrorStream(true).start();
        // With stdin closed, a command that prompts reads end of input instead of waiting.
        process.getOutputStream().close();
        byte[] out;
        // Output is drained before waiting, so a child that fills the pipe cannot block.
        try (InputStream in = process.getInputStream()) {
            out = in.readAllBytes();
        }
        // Each child gets at most two minutes, after which the test fails.
        assertTrue(process.waitFor(120, TimeUnit.SECONDS));
        Run run = new Run();
        run.exitCode = process.exitValue();
        run.output = new String(out, StandardCharsets.UTF_8);
        return run;
    }

    static Run run(String... args) throws Exception {
        return run(new ArrayList<String>(), args);
    }

    /**
     * Appends the shared engine file and requires exit code 0. On failure the assertion message
     * shows the child's output.
     */
    static Run runOnEngine(String... args) throws Exception {
        List<String> all = new ArrayList<String>(Arrays.asList(args));
        all.add("--properties");
        all.add(engineFile.getAbsolutePath());
        Run run = run(all.toArray(new String[0]));
        assertEquals(0, run.exitCode, run.output);
        return run;
    }

    static IConsoleUserService users() {
        return engine.getExtensionService().getExtensionPoint(IConsoleUserService.class);
    }

    /**
     * Counts console events with this code and value. Values are unique per test, so one command
     * gives exactly 1.
     */
    static int events(String eventCode, String value) {
        return engine.getSqlTemplate().queryForInt(
                "select count(*) from sym_console_event where event_code = ? and event_value = ?", eventCode, value);
    }

    /** A user as the console saves one (the command under test is not user-add). */
    static void addUser(String userId, String role, String email) {
        ConsoleUser user = new ConsoleUser();
        user.setUserId(userId);
        user.setRole(role);
        user.setEmail(email);
        user.setPassword("Secret-Pass-1");
        users().updateUserEncryption(user);
        users().save(user);
    }

    static AuthenticationStatus login(String userId, String password) throws Exception {
        ConsoleUser user = users().findConsoleUser(userId);
        // Authenticates through the same authentication object the console picks for this user.
        return users().getConsoleUserAuthentication(user).authenticate(userId, password, engine);
    }

    /** Help runs in this JVM: it ends no JVM, as it prints and returns. */
    static String help(String... args) throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        // Output goes to a buffer and is restored in finally, even when main throws.
        System.setOut(new PrintStream(buffer, true, "UTF-8"));
        try {
            SymmetricConsole.main(args);
        } finally {
            System.setOut(out);
        }
        return buffer.toString("UTF-8");
    }

    @Test
    void helpListsEverySubcommandAndEachUsageFromTheBundle() throws Exception {
        String list = help("help", "--properties", engineFile.getAbsolutePath());
        for (String cmd : COMMANDS) {
            // Three spaces before the name and one after match the name's own line in the listing,
            // not a longer name containing it.
            assertTrue(list.contains("   " + cmd + " "), cmd);
            String one = help("help", cmd);
            assertTrue(one.startsWith("Usage: symconsole " + cmd), one);
            // A text beginning with the bundle's key prefix means a usage key had no text in the
            // bundle.
            assertFalse(one.contains("SymConsole."), "a key without text: " + one);
        }
        assertFalse(list.contains("SymConsole."), list);
    }

    @Test
    void aMissingSubcommandIsReported() throws Exception {
        Run run = run("--properties", engineFile.getAbsolutePath());
        // With no subcommand the parser's message is printed and the exit code is 1.
        assertEquals(1, run.exitCode);
        assertTrue(run.output.contains("Expected argument for: Subcommand"), run.output);
    }

    @Test
    void userAddCreatesAUserWhoCanSignIn() throws Exception {
        runOnEngine("user-add", "ada", "Ada", "Lovelace", "--role", "admin", "--email", "ada@example.org",
                "--passwd", "Secret-Pass-1");
        ConsoleUser user = users().findConsoleUser("ada");
        assertEquals("Lovelace", user.getLastName());
        assertEquals("admin", user.getRole());
        assertEquals(AuthenticationStatus.VALID, login("ada", "Secret-Pass-1"));
        assertEquals(1, events("Console User Created", "ada"));
    }

    @Test
    void userModifyChangesRoleAndEmailOnly() throws Exception {
        addUser("bea", "read", "bea@example.org");
        // Only the role is passed, so the email saved earlier must survive.
        runOnEngine("user-modify", "bea", "--role", "write");
        ConsoleUser user = users().findConsoleUser("bea");
        assertEquals("write", user.getRole());
        assertEquals("bea@example.org", user.getEmail());
        assertEquals(1, events("Console User Modified", "bea"));
    }

    @Test
    void userPasswdSetsThePasswordAndClearsFailedLogins() throws Exception {
        addUser("cal", "read", null);
        ConsoleUser user = users().findConsoleUser("cal");
        // Failed attempts are set directly before the command, which must reset them to 0.
        user.setFailedLoginAttempts(3);
        users().save(user);
        runOnEngine("user-passwd", "cal", "--passwd", "Other-Pass-2");
        assertEquals(0, users().findConsoleUser("cal").getFailedLoginAttempts());
        assertEquals(AuthenticationStatus.VALID, login("cal", "Other-Pass-2"));
        // The old password must stop working.
        assertEquals(AuthenticationStatus.INVALID, login("cal", "Secret-Pass-1"));
    }

    @Test
    void userDisableThenEnable() throws Exception {
        addUser("dan", "read", null);
        runOnEngine("user-disable", "dan");
        assertFalse(users().findConsoleUser("dan").isEnabled());
        ConsoleUser user = users().findConsoleUser("dan");
        // Failed attempts are set while the user is disabled; enabling must clear them as well.
        user.setFailedLoginAttempts(5);
        users().save(user);
        runOnEngine("user-enable", "dan");
        assertTrue(users().findConsoleUser("dan").isEnabled());
        assertEquals(0, users().findConsoleUser("dan").getFailedLoginAttempts());
    }

    @Test
    void userDelRemovesTheUserAndAnUnknownUserIsRefused() throws Exception {
        addUser("eve", "read", null);
        runOnEngine("user-del", "eve");
        assertNull(users().findConsoleUser("eve"));
        // Deleting the same user again must fail with exit code 1 and name the user.
        Run again = run("user-del", "eve", "--properties", engineFile.getAbsolutePath());
        assertEquals(1, again.exitCode);
        assertTrue(again.output.contains("no user named 'eve'"), again.output);
    }

    @Test
    void ksPasswdChangesTheStoreAndKeyPasswordsAndTheServiceConfig() throws Exception {
        Path dir = home.resolve("ks");
        Files.createDirectories(dir.resolve("security"));
        Files.createDirectories(dir.resolve("conf"));
        File keystore = dir.resolve("security/keystore").toFile();
        // Creates a JKS keystore with store and key password changeit and one RSA key under the
        // alias sym.
        Process keytool = new ProcessBuilder("keytool", "-genkeypair", "-keystore", keystore.getAbsolutePath(),
                "-storetype", "JKS", "-storepass", "changeit", "-keypass", "changeit", "-alias", "sym", "-dname",
                "CN=localhost", "-keyalg", "RSA").redirectErrorStream(true).start();
        keytool.getInputStream().readAllBytes();
        assertEquals(0, keytool.waitFor());
        Path conf = dir.resolve("conf/sym_service.conf");
        // The numbered option must survive unchanged, while the unnumbered keystore-password
        // option must be rewritten.
        Files.write(conf, Arrays.asList("wrapper.java.additional.1=-Xmx1024m",
                "wrapper.java.additional=-Djavax.net.ssl.keyStorePassword=changeit"), StandardCharsets.UTF_8);

        Run run = run(Arrays.asList("-Dsym.keystore.file=" + keystore.getAbsolutePath()), "ks-passwd", "--passwd",
                "newpass1", "--properties", engineFile.getAbsolutePath());
        assertEquals(0, run.exitCode, run.output);

        KeyStore store = KeyStore.getInstance("JKS");
        try (InputStream in = new FileInputStream(keystore)) {
            store.load(in, "newpass1".toCharArray());
        }
        assertNotNull(store.getKey("sym", "newpass1".toCharArray()));
        List<String> lines = Files.readAllLines(conf, StandardCharsets.UTF_8);
        assertEquals("wrapper.java.additional.1=-Xmx1024m", lines.get(0));
        Matcher m = Pattern.compile("wrapper.java.additional=-Djavax.net.ssl.keyStorePassword=obf:(\\w+)")
                .matcher(lines.get(1));
        assertTrue(m.matches(), lines.get(1));
        assertEquals("newpass1", engine.getSecurityService().unobfuscate(m.group(1)));
    }

    @Test
    void ksPasswdChangesThePasswordOfTheKeystoreTheSecurityServiceMakes() throws Exception {
        File keystore = home.resolve("own/security/keystore").toFile();
        // With the property set, encrypting and installing the default certificate make the
        // security service create its keystore, with a sym entry, at this path. The property is
        // cleared in finally so later tests use the default location.
        System.setProperty("sym.keystore.file", keystore.getAbsolutePath());
        try {
            engine.getSecurityService().encrypt("secret");
            engine.getSecurityService().installSslCert(engine.getSecurityService().createDefaultSslCert("localhost"));
        } finally {
            System.clearProperty("sym.keystore.file");
        }

        Run run = run(Arrays.asList("-Dsym.keystore.file=" + keystore.getAbsolutePath()), "ks-passwd", "--passwd",
                "newpass2", "--properties", engineFile.getAbsolutePath());
        assertEquals(0, run.exitCode, run.output);
        // The file form of `getInstance` detects the keystore type and loads it with the new
        // password.
        KeyStore store = KeyStore.getInstance(keystore, "newpass2".toCharArray());
        assertNotNull(store.getKey("sym", "newpass2".toCharArray()));
    }

    @Test
    void dbUserAndDbPasswdRewriteTheEngineFile() throws Exception {
        File file = writeEngineFile("creds.properties");
        Run user = run("db-user", "alice", "--properties", file.getAbsolutePath());
        assertEquals(0, user.exitCode, user.output);
        assertEquals(1, events("Database User Changed", "alice"));
        // The file is rewritten so `db-passwd` starts from user sa again, which the final check on
        // `db.user` expects.
        writeEngineFile("creds.properties");
        Run password = run("db-passwd", "--passwd", "pw-9", "--properties", file.getAbsolutePath());
        assertEquals(0, password.exitCode, password.output);
        Properties saved = load(file);
        assertEquals("sa", saved.getProperty("db.user"));
        String encrypted = saved.getProperty("db.password");
        // The saved value is `enc:` followed by text that this engine's security service decrypts
        // to the new password.
        assertTrue(encrypted.startsWith("enc:"), encrypted);
        assertEquals("pw-9", engine.getSecurityService().decrypt(encrypted.substring(4)));
    }

    @Test
    void dbUserOfALoadOnlyNodeGoesToTheTargetKey() throws Exception {
        File file = writeEngineFile("loadonly.properties");
        // Appending `load.only=true` makes the node load-only.
        Files.write(file.toPath(), Arrays.asList("load.only=true"), StandardCharsets.UTF_8,
                java.nio.file.StandardOpenOption.APPEND);
        Run user = run("db-user", "bob", "--properties", file.getAbsolutePath());
        assertEquals(0, user.exitCode, user.output);
        Properties saved = load(file);
        // For a load-only node the user goes under `target.db.user`, and `db.user` stays sa.
        assertEquals("bob", saved.getProperty("target.db.user"));
        assertEquals("sa", saved.getProperty("db.user"));
    }

    static Properties load(File file) throws IOException {
        Properties properties = new Properties();
        try (Reader reader = new FileReader(file)) {
            properties.load(reader);
        }
        return properties;
    }

    @Test
    void licenseImportAndInfoRefuseSinceNoKeyIsValid() throws Exception {
        Path key = home.resolve("license.key");
        // Key text that validation rejects, so the import exits with 1.
        Files.write(key, Arrays.asList("some key text"), StandardCharsets.UTF_8);
        Run importRun = run("license-import", key.toString(), "--properties", engineFile.getAbsolutePath());
        assertEquals(1, importRun.exitCode);
        assertTrue(importRun.output.contains("Failed to validate license key"), importRun.output);
        // The rejected key must not be stored as the licence parameter.
        assertEquals(0, engine.getSqlTemplate().queryForInt(
                "select count(*) from sym_parameter where param_key = ? and param_value = ?",
                ConsoleConstants.PARAM_CONSOLE_LICENSE_KEY, "some key text"));

        Run info = run("license-info", "--properties", engineFile.getAbsolutePath());
        assertEquals(1, info.exitCode);
        assertFalse(info.output.contains("Holder:"), info.output);
    }

    @Test
    void licenseExportWritesTheStoredKeyText() throws Exception {
        // Stores the licence parameter directly. The exported file must hold exactly that text,
        // with no trailing newline.
        engine.getParameterService().saveParameter("ALL", "ALL", ConsoleConstants.PARAM_CONSOLE_LICENSE_KEY,
                "stored key text", "test");
        Path out = home.resolve("exported.key");
        runOnEngine("license-export", out.toString());
        assertEquals("stored key text", new String(Files.readAllBytes(out), StandardCharsets.UTF_8));
        assertEquals(1, engine.getSqlTemplate().queryForInt(
                "select count(*) from sym_console_event where event_code = ?", "Export License key"));
    }

    @Test
    void licenseUsageCountsRowsTablesAndNodes() throws Exception {
        Run run = runOnEngine("license-usage");
        assertTrue(run.output.contains("  Rows: 0 of unlimited"), run.output);
        assertTrue(run.output.contains("Tables: 0 of unlimited"), run.output);
        // The only node is this engine's own identity.
        assertTrue(run.output.contains(" Nodes: 1 of unlimited"), run.output);
    }

    /**
     * Adds one reload request and its status row for `loadId` from 000 to 001: not completed, not
     * cancelled, a full load of 3 tables and 300 rows.
     */
    static void insertLoad(long loadId) {
        engine.getSqlTemplate().update("insert into sym_table_reload_request (target_node_id, source_node_id, "
                + "trigger_id, router_id, create_time, load_id) values (?, ?, ?, ?, current_timestamp, ?)", "001",
                "000", "ALL", "ALL", loadId);
        engine.getSqlTemplate().update("insert into sym_table_reload_status (load_id, source_node_id, "
                + "target_node_id, completed, cancelled, full_load, table_count, rows_count) "
                + "values (?, ?, ?, 0, 0, 1, 3, 300)", loadId, "000", "001");
    }

    @Test
    void loadListPrintsEachLoad() throws Exception {
        insertLoad(42);
        Run run = runOnEngine("load-list");
        assertTrue(run.output.contains("------------------------- Load 42 -------------------------"), run.output);
        assertTrue(run.output.contains("         Target Node ID: 001"), run.output);
        assertTrue(run.output.contains("              Row Count: 300"), run.output);
    }

    @Test
    void loadCancelCancelsTheLoadAndItsRequests() throws Exception {
        insertLoad(43);
        // The arguments are the load id and its source node id.
        runOnEngine("load-cancel", "43", "000");
        assertEquals(1, engine.getSqlTemplate().queryForInt(
                "select cancelled from sym_table_reload_status where load_id = ?", 43));
        // Cancelling also removes the load's reload requests.
        assertEquals(0, engine.getSqlTemplate().queryForInt(
                "select count(*) from sym_table_reload_request where load_id = ?", 43));
        assertEquals(1, events("Cancel load", "43"));
        // Load id 99 was never inserted, so the command exits with 1.
        Run unknown = run("load-cancel", "99", "000", "--properties", engineFile.getAbsolutePath());
        assertEquals(1, unknown.exitCode);
        assertTrue(unknown.output.contains("Could not find a load with an ID of 99"), unknown.output);
    }

    @Test
    void restKeyGenWithoutAnEngineThenRestKeyDel() throws Exception {
        // `rest-key-gen` runs without `--properties`, on the home's security folder, where the
        // keys file must already exist, even if empty.
        Path rest = home.resolve("security/rest.properties");
        Files.createDirectories(rest.getParent());
        Files.write(rest, new byte[0]);
        Run gen = run("rest-key-gen", "deploy", "Deploy pipeline", "readonly");
        assertEquals(0, gen.exitCode, gen.output);
        Matcher m = Pattern.compile("The REST API key is \"(\\w+)\"").matcher(gen.output);
        assertTrue(m.find(), gen.output);
        // The file is keyed by the Base64 SHA-256 of the printed key, not the key itself. The
        // `.name` and `.description` entries sit beside it.
        String hash = Base64.getEncoder().encodeToString(
                MessageDigest.getInstance("SHA-256").digest(m.group(1).getBytes(StandardCharsets.UTF_8)));
        Properties keys = load(rest.toFile());
        assertEquals("readonly", keys.getProperty(hash));
        assertEquals("deploy", keys.getProperty(hash + ".name"));
        assertEquals("Deploy pipeline", keys.getProperty(hash + ".description"));

        // The role admin is refused, and the file keeps only the first key's three entries.
        Run bad = run("rest-key-gen", "x", "y", "admin");
        assertEquals(1, bad.exitCode);
        assertEquals(3, load(rest.toFile()).size());

        // Deleting by name removes all three entries.
        runOnEngine("rest-key-del", "deploy");
        assertTrue(load(rest.toFile()).isEmpty());
        assertEquals(1, events("REST API Key Deleted", "deploy"));
    }

    @Test
    void restKeyGenWritesIntoTheHomeTheHostNames() throws Exception {
        Path other = Files.createTempDirectory(home, "host-home");
        Path rest = other.resolve("security/rest.properties");
        Files.createDirectories(rest.getParent());
        Files.write(rest, new byte[0]);
        // `-Dsym.home=` comes after the child's own sym.home and empties it, so the command must
        // find its home from symmetric.home and write the three entries there.
        Run gen = run(Arrays.asList("-Dsym.home=", "-Dsymmetric.home=" + other), "rest-key-gen", "ops", "Operations", "readonly");
        assertEquals(0, gen.exitCode, gen.output);
        assertEquals(3, load(rest.toFile()).size());
    }
}
