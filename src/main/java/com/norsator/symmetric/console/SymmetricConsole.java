/*
 * Runs a command-line tool that administers the console of an ISymmetricEngine: console users,
 * keystore and database credentials, the license key, table reloads and REST API keys. The first
 * positional argument picks a subcommand in executeWithOptions. That method pops the remaining
 * positional arguments in order, reads the role, email and password options, and hands them to one
 * handler. Most handlers work through the engine's extension, parameter, data or security services
 * and end by recording an audit event through addEvent. The REST key subcommands instead rewrite a
 * standalone properties file and do not require the engine's properties file.
 */
package com.norsator.symmetric.console;

import com.norsator.license.LicenseKeyClient;
import com.norsator.symmetric.console.common.ConsoleConstants;
import com.norsator.symmetric.console.license.ClusterInstanceGenerator;
import com.norsator.symmetric.console.license.ILicenseService;
import com.norsator.symmetric.console.license.LicenseKey;
import com.norsator.symmetric.console.model.ConsoleEvent;
import com.norsator.symmetric.console.model.ConsoleUser;
import com.norsator.symmetric.console.service.IConsoleEventService;
import com.norsator.symmetric.console.service.IConsoleUserService;
import com.norsator.symmetric.console.service.IProConsoleService;
import com.norsator.symmetric.console.ui.MainWindow;
import com.norsator.symmetric.statistic.IThroughputStatisticManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Scanner;
import java.util.Set;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.norsator.properties.TypedProperties;
import org.norsator.security.SecurityServiceFactory;
import org.norsator.symmetric.AbstractCommandLauncher;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.ITypedPropertiesFactory;
import org.norsator.symmetric.Message;
import org.norsator.symmetric.Version;
import org.norsator.symmetric.model.TableReloadStatus;
import org.norsator.symmetric.model.Trigger;
import org.norsator.symmetric.model.TriggerRouter;
import org.norsator.symmetric.service.impl.ClusterService;
import org.norsator.symmetric.util.PropertiesUtil;
import org.norsator.util.AppUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The engine, propertiesFile and app fields and getSymmetricEngine come from
 * AbstractCommandLauncher; handlers read them, and checkForPropertiesFile may fill propertiesFile
 * in.
 */
public class SymmetricConsole extends AbstractCommandLauncher {

    /**
     * Subcommand names typed as the first positional argument; each also forms the suffix of its
     * SymConsole.Cmd., SymConsole.Usage. and SymConsole.Help. message keys.
     */
    private static final String CMD_USER_ADD = "user-add";
    private static final String CMD_USER_MODIFY = "user-modify";
    private static final String CMD_USER_DELETE = "user-del";
    private static final String CMD_USER_PASSWORD = "user-passwd";
    private static final String CMD_USER_ENABLE = "user-enable";
    private static final String CMD_USER_DISABLE = "user-disable";
    private static final String CMD_KEYSTORE_PASSWORD = "ks-passwd";
    private static final String CMD_DATABASE_USER = "db-user";
    private static final String CMD_DATABASE_PASSWORD = "db-passwd";
    private static final String CMD_LICENSE_IMPORT = "license-import";
    private static final String CMD_LICENSE_EXPORT = "license-export";
    private static final String CMD_LICENSE_INFO = "license-info";
    private static final String CMD_LICENSE_USAGE = "license-usage";
    private static final String CMD_LOAD_LIST = "load-list";
    private static final String CMD_LOAD_CANCEL = "load-cancel";
    private static final String CMD_REST_API_KEY_GENERATE = "rest-key-gen";
    private static final String CMD_REST_API_KEY_DELETE = "rest-key-del";

    /**
     * Long option names; buildOptions pairs them with the short flags r, E and P.
     */
    private static final String OPTION_ROLE = "role";
    private static final String OPTION_EMAIL = "email";
    private static final String OPTION_PASSWORD = "passwd";

    /**
     * Wrap width and left and description padding for the per-subcommand help in printHelpCommand.
     */
    private static final int WIDTH = 120;
    private static final int PAD = 3;

    /**
     * Stays null when the three-argument constructor is used, so runCommand then echoes tool
     * output to standard output instead of logging it.
     */
    private Logger log;

    /**
     * Used when an engine already exists; it assigns the inherited engine field directly and sets
     * up the logger, but does not switch the message bundle.
     */
    public SymmetricConsole(ISymmetricEngine engine) {
        super("symconsole", "<subcommand> [options] [args]", "SymConsole.Option.");
        this.engine = engine;
        log = LoggerFactory.getLogger(SymmetricConsole.class);
    }

    /**
     * Used by main; loads the console message bundle so that later Message.get and
     * Message.containsKey calls resolve the SymConsole.* keys. log stays null here.
     */
    public SymmetricConsole(String app, String argSyntax, String messageKeyPrefix) {
        super(app, argSyntax, messageKeyPrefix);
        Message.setBundleName("symmetric-console-messages");
    }

    /**
     * Parses and runs a single subcommand from the process arguments; execute comes from the
     * launcher base class.
     */
    public static void main(String[] args) throws Exception {
        new SymmetricConsole("symconsole", "<subcommand> [options] [args]", "SymConsole.Option.").execute(args);
    }

    @Override
    protected boolean printHelpIfNoOptionsAreProvided() {
        // Makes a bare invocation with no options print the help listing.
        return true;
    }

    @Override
    protected boolean requiresPropertiesFile(CommandLine line) {
        // Returns false only when the first argument contains "rest-key-", so rest-key-gen and
        // rest-key-del run without an engine properties file; with no arguments at all it returns
        // true.
        String[] args = line.getArgs();
        return args.length < 1 || !args[0].contains("rest-key-");
    }

    @Override
    protected void printHelp(CommandLine line, Options options) {
        String[] args = line.getArgs();
        // "help user-add" has two arguments with "help" first, so it shows detailed help for
        // user-add; anything else, including a bare "help", prints the general listing.
        if (args.length > 1 && args[0].equals("help")) {
            printHelpCommand(line);
        } else {
            System.out.println(app + " version " + Version.version());
            System.out.println("Perform web console administration tasks with SymmetricDS Pro.\n");
            System.out.println("Usage: symconsole <subcommand> --engine [engine.name] [options] [args]");
            System.out.println("Usage: symconsole <subcommand> --properties [properties file] [options] [args]");
            System.out.println("\nType 'symconsole help <subcommand>' for help on a specific subcommand.\n");
            System.out.println("Available subcommands:");
            // The PrintWriter wraps System.out and is flushed once after all subcommand lines, so
            // the earlier println output and this block come out in order.
            PrintWriter pw = new PrintWriter(System.out);
            printHelpLine(pw, CMD_USER_ADD);
            printHelpLine(pw, CMD_USER_MODIFY);
            printHelpLine(pw, CMD_USER_DELETE);
            printHelpLine(pw, CMD_USER_PASSWORD);
            printHelpLine(pw, CMD_USER_ENABLE);
            printHelpLine(pw, CMD_USER_DISABLE);
            printHelpLine(pw, CMD_KEYSTORE_PASSWORD);
            printHelpLine(pw, CMD_DATABASE_USER);
            printHelpLine(pw, CMD_DATABASE_PASSWORD);
            printHelpLine(pw, CMD_LICENSE_IMPORT);
            printHelpLine(pw, CMD_LICENSE_EXPORT);
            printHelpLine(pw, CMD_LICENSE_INFO);
            printHelpLine(pw, CMD_LICENSE_USAGE);
            printHelpLine(pw, CMD_LOAD_LIST);
            printHelpLine(pw, CMD_LOAD_CANCEL);
            printHelpLine(pw, CMD_REST_API_KEY_GENERATE);
            printHelpLine(pw, CMD_REST_API_KEY_DELETE);
            pw.flush();
        }
    }

    private void printHelpLine(PrintWriter pw, String cmd) {
        // Pads the indented name to 23 characters, then printWrapped wraps at 79 columns and
        // indents continuation lines by 25 so that wrapped descriptions line up under the first
        // line's text.
        String text = StringUtils.rightPad("   " + cmd, 23, " ") + Message.get("SymConsole.Cmd." + cmd);
        (new HelpFormatter()).printWrapped(pw, 79, 25, text);
    }

    private void printHelpCommand(CommandLine line) {
        String[] args = line.getArgs();
        if (args.length > 1) {
            String cmd = args[1];
            HelpFormatter format = new HelpFormatter();
            PrintWriter writer = new PrintWriter(System.out);
            // Builds a fresh option set only so that printOptions can list the same flags the
            // parser accepts, the inherited ones plus role, email and passwd.
            Options options = new Options();
            buildOptions(options);
            // Subcommands without a usage message get an error and no help output; the check runs
            // before anything is written to the writer.
            if (!Message.containsKey("SymConsole.Usage." + cmd)) {
                System.err.println("ERROR: no help text for subcommand '" + cmd + "' was found.");
                System.err.println("For a list of subcommands, use " + app + " --help\n");
                return;
            }
            format.printWrapped(writer, WIDTH, "Usage: " + app + " " + cmd + " "
                    + Message.get("SymConsole.Usage." + cmd) + "\n");
            format.printWrapped(writer, WIDTH, Message.get("SymConsole.Help." + cmd));
            if (options.getOptions().size() > 0) {
                format.printWrapped(writer, WIDTH, "\nOptions:");
                format.printOptions(writer, WIDTH, options, PAD, PAD);
            }
            writer.flush();
        }
    }

    @Override
    protected void buildOptions(Options options) {
        super.buildOptions(options);
        // The third argument marks each option as taking a value, read later with getOptionValue.
        addOption(options, "r", OPTION_ROLE, true);
        addOption(options, "E", OPTION_EMAIL, true);
        addOption(options, "P", OPTION_PASSWORD, true);
    }

    @Override
    protected boolean executeWithOptions(CommandLine line) throws Exception {
        // Arguments are consumed from the front of this list, so each handler's popArg calls must
        // follow the positional order shown in the usage text, for example user-add username,
        // first name, last name.
        List<String> args = line.getArgList();
        String cmd = popArg(args, "Subcommand", true);
        switch (cmd) {
            case CMD_USER_ADD:
                addUser(popArg(args, "Username", true), popArg(args, "First Name", true),
                        popArg(args, "Last Name", true), line.getOptionValue(OPTION_ROLE),
                        line.getOptionValue(OPTION_EMAIL), line.getOptionValue(OPTION_PASSWORD));
                return true;
            case CMD_USER_MODIFY:
                // getUser pops and resolves the username before the option values are read, and
                // throws ParseException if the user does not exist.
                modifyUser(getUser(args), line.getOptionValue(OPTION_ROLE),
                        line.getOptionValue(OPTION_EMAIL));
                return true;
            case CMD_USER_DELETE:
                deleteUser(getUser(args));
                return true;
            case CMD_USER_PASSWORD:
                setUserPassword(getUser(args), line.getOptionValue(OPTION_PASSWORD));
                return true;
            case CMD_USER_ENABLE:
                enableUser(getUser(args));
                return true;
            case CMD_USER_DISABLE:
                disableUser(getUser(args));
                return true;
            case CMD_KEYSTORE_PASSWORD:
                setKeystorePassword(line.getOptionValue(OPTION_PASSWORD));
                return true;
            case CMD_DATABASE_USER:
                setDatabaseUser(popArg(args, "Database Username", true));
                return true;
            case CMD_DATABASE_PASSWORD:
                setDatabasePassword(line.getOptionValue(OPTION_PASSWORD));
                return true;
            case CMD_LICENSE_IMPORT:
                // The file argument is optional; null makes importLicense read the key from
                // standard input and exportLicense print to standard output.
                importLicense(popArg(args, "File", false));
                return true;
            case CMD_LICENSE_EXPORT:
                exportLicense(popArg(args, "File", false));
                return true;
            case CMD_LICENSE_INFO:
                printLicenseInfo();
                return true;
            case CMD_LICENSE_USAGE:
                printLicenseUsage();
                return true;
            case CMD_LOAD_LIST:
                listLoads(line, args);
                return true;
            case CMD_LOAD_CANCEL:
                cancelLoad(line, args);
                return true;
            case CMD_REST_API_KEY_GENERATE:
                generateRestApiKey(args);
                return true;
            case CMD_REST_API_KEY_DELETE:
                deleteRestApiKey(popArg(args, "Key Name", true));
                return true;
            default:
                // Unknown subcommands surface as ParseException, the same type the launcher
                // receives for bad options.
                throw new ParseException("ERROR: no subcommand '" + cmd + "' was found.");
        }
    }

    private IConsoleUserService getConsoleUserService() {
        // Each call looks the service up again through the extension service instead of caching
        // it, so it needs an engine every time.
        return getSymmetricEngine().getExtensionService().getExtensionPoint(
                IConsoleUserService.class);
    }

    private IConsoleEventService getConsoleEventService() {
        return getSymmetricEngine().getExtensionService().getExtensionPoint(
                IConsoleEventService.class);
    }

    private String popArg(List<String> args, String argName, boolean required) {
        // A missing required argument prints an error and ends the JVM with status 1 instead of
        // throwing, so callers never receive null for required arguments. A missing optional
        // argument yields null.
        if (args.size() == 0) {
            if (required) {
                System.out.println("ERROR: Expected argument for: " + argName);
                System.exit(1);
            }
            return null;
        } else {
            return args.remove(0);
        }
    }

    private void addEvent(String eventCode, String value) {
        // The audit entry records the operating-system account running the tool, not a console
        // user, and passes the local node id in two positions of the event.
        String username = System.getProperty("user.name");
        String nodeId = getSymmetricEngine().getNodeId();
        getConsoleEventService().addEvent(
                new ConsoleEvent(username, eventCode, nodeId, nodeId, null, value));
    }

    public void addUser(String username, String firstName, String lastName, String role,
            String email, String password) {
        ConsoleUser user = new ConsoleUser();
        user.setUserId(username);
        user.setFirstName(firstName);
        user.setLastName(lastName);
        user.setRole(role);
        user.setEmail(email);
        // A blank or absent --passwd falls back to an interactive prompt; System.console() is null
        // without an attached terminal, so non-interactive runs must pass the option.
        if (StringUtils.isNotBlank(password)) {
            user.setPassword(password);
        } else {
            user.setPassword(new String(System.console().readPassword("Enter the new user's password: ")));
        }
        // Encryption is updated from the plain password before the timestamps and history are set
        // and before save, so the stored record reflects the processed password.
        getConsoleUserService().updateUserEncryption(user);
        user.setLastPasswordTime(new Date());
        user.setCreateTime(new Date());
        getConsoleUserService().updateUserHistory(user);
        getConsoleUserService().save(user);
        addEvent("Console User Created", user.getUserId());
    }

    private ConsoleUser getUser(List<String> args) throws Exception {
        String username = popArg(args, "Username", true);
        // Resolves the username through the user service; absence becomes a ParseException naming
        // the user.
        ConsoleUser user = getConsoleUserService().findConsoleUser(username);
        if (user == null) {
            throw new ParseException("ERROR: no user named '" + username + "' was found.");
        }
        return user;
    }

    public void modifyUser(ConsoleUser user, String role, String email) {
        // Blank values leave the existing role or email unchanged, so user-modify with no options
        // still saves the user and logs an event.
        if (StringUtils.isNotBlank(role)) {
            user.setRole(role);
        }
        if (StringUtils.isNotBlank(email)) {
            user.setEmail(email);
        }
        getConsoleUserService().save(user);
        addEvent("Console User Modified", user.getUserId());
    }

    public void deleteUser(ConsoleUser user) {
        getConsoleUserService().delete(user);
        addEvent("Console User Deleted", user.getUserId());
    }

    public void setUserPassword(ConsoleUser user, String password) {
        if (StringUtils.isNotBlank(password)) {
            user.setPassword(password);
        } else {
            user.setPassword(new String(System.console().readPassword("Enter the user's new password: ")));
        }
        getConsoleUserService().updateUserEncryption(user);
        user.setLastPasswordTime(new Date());
        // Resetting failed login attempts lets a user locked out by failed logins sign in again
        // with the new password.
        user.setFailedLoginAttempts(0);
        getConsoleUserService().updateUserHistory(user);
        getConsoleUserService().save(user);
        addEvent("Console Password Changed", user.getUserId());
    }

    public void enableUser(ConsoleUser user) {
        user.setEnabled(true);
        // Enabling also clears failed login attempts, while disableUser leaves the count as it is.
        user.setFailedLoginAttempts(0);
        getConsoleUserService().save(user);
        addEvent("Console User Enabled", user.getUserId());
    }

    public void disableUser(ConsoleUser user) {
        user.setEnabled(false);
        getConsoleUserService().save(user);
        addEvent("Console User Disabled", user.getUserId());
    }

    /**
     * Builds the keytool arguments for one of two modes. With a null alias it yields -new <new>
     * -storepass <current> -storepasswd, which changes the store password. With an alias it yields
     * -new <new> -storepass <new> -keypass <current> -alias <alias> -keypasswd. Key changes
     * therefore authenticate the store with the new password and must run after the store change.
     */
    private List<String> getKeytoolCommand(String keystorePath, String alias, String currentPassword, String newPassword) {
        ArrayList<String> cmd = new ArrayList<String>();
        cmd.add("keytool");
        cmd.add("-keystore");
        cmd.add(keystorePath);
        cmd.add("-new");
        cmd.add(newPassword);
        cmd.add("-storepass");
        if (alias != null) {
            cmd.add(newPassword);
            cmd.add("-keypass");
            cmd.add(currentPassword);
            cmd.add("-alias");
            cmd.add(alias);
            cmd.add("-keypasswd");
        } else {
            cmd.add(currentPassword);
            cmd.add("-storepasswd");
        }
        return cmd;
    }

    /**
     * Starts the process in the given directory with stderr merged into stdout, relays non-blank
     * output lines, and throws if the exit code is not zero.
     */
    private void runCommand(List<String> command, File workingDirectory) throws Exception {
        ProcessBuilder pb = new ProcessBuilder(command);
        pb.directory(workingDirectory);
        pb.redirectErrorStream(true);
        Process process = pb.start();
        BufferedReader reader =
                new BufferedReader(new InputStreamReader(process.getInputStream()));
        String line = null;
        // The output is read to end of stream before waitFor, so the process cannot stall on a
        // full output pipe.
        while ((line = reader.readLine()) != null) {
            if (StringUtils.isNotBlank(line)) {
                if (log != null) {
                    log.info(line);
                } else {
                    System.out.println(line);
                }
            }
        }
        reader.close();
        int rc = process.waitFor();
        if (rc != 0) {
            throw new RuntimeException("Process builder returned " + rc);
        }
    }

    /**
     * Rewrites the file, replacing every line that contains searchString, ignoring case, with
     * newLine and keeping all other lines. A missing file is skipped without error.
     */
    private void replaceLineInFile(String searchString, String newLine, File file)
            throws Exception {
        if (file.exists()) {
            BufferedReader reader = new BufferedReader(new FileReader(file));
            StringBuilder fileContents = new StringBuilder(256);
            String line = reader.readLine();
            do {
                // The null check covers an empty file, where the first readLine already returns
                // null before the do-while body runs.
                if (line != null) {
                    if (StringUtils.containsIgnoreCase(line, searchString)) {
                        fileContents.append(String.format("%s%n", newLine));
                    } else {
                        fileContents.append(String.format("%s%n", line));
                    }
                }
                line = reader.readLine();
            } while (line != null);
            reader.close();
            // The whole file is read into memory and closed before PrintWriter truncates it for
            // the rewrite.
            PrintWriter writer = new PrintWriter(file);
            writer.println(fileContents);
            writer.close();
        }
    }

    public void setKeystorePassword(String newPassword) throws Exception {
        // The keystore location comes only from the sym.keystore.file system property; if it is
        // blank or the file is absent, control falls to the exception at the end.
        String keystorePath = StringUtils.trimToNull(System.getProperty("sym.keystore.file"));
        if (StringUtils.isNotBlank(keystorePath)) {
            File keystoreFile = new File(keystorePath);
            if (keystoreFile.exists()) {
                if (StringUtils.isBlank(newPassword)) {
                    newPassword = new String(System.console().readPassword("Enter the keystore's new password: "));
                }
                String currentPassword =
                        System.getProperty("javax.net.ssl.keyStorePassword");
                if (StringUtils.isNotBlank(currentPassword)) {
                    if (currentPassword.startsWith("obf:")) {
                        currentPassword =
                                getSymmetricEngine()
                                        .getSecurityService()
                                        .unobfuscate(
                                                currentPassword.substring("obf:".length()));
                    }
                } else {
                    currentPassword = "changeit";
                }
                // Takes the grandparent of the keystore file as the install directory; for
                // example, base/security/keystore yields base, where bin and conf are then
                // expected.
                File symmetricDirectory = keystoreFile.getParentFile().getAbsoluteFile()
                        .getParentFile();
                // The store's type is read from the file itself (JKS or PKCS12).
                KeyStore keystore = KeyStore.getInstance(keystoreFile, currentPassword.toCharArray());
                // Aliases are collected with the current password before any change, because after
                // -storepasswd the store no longer opens with currentPassword.
                Enumeration<String> aliasEnum = keystore.aliases();
                Set<String> aliases = new HashSet<String>();
                while (aliasEnum.hasMoreElements()) {
                    aliases.add(aliasEnum.nextElement());
                }
                // The store password is changed first, which is why the per-alias commands built
                // by getKeytoolCommand pass the new password as -storepass.
                runCommand(getKeytoolCommand(keystorePath, null, currentPassword, newPassword),
                        symmetricDirectory);
                // A PKCS12 store keeps its keys under the store password, which -storepasswd has
                // changed with it; keytool refuses -keypasswd there.
                if ("PKCS12".equalsIgnoreCase(keystore.getType())) {
                    aliases.clear();
                }
                for (String alias : aliases) {
                    runCommand(getKeytoolCommand(keystorePath, alias, currentPassword, newPassword),
                            symmetricDirectory);
                }
                String obfuscatedNewPassword =
                        "obf:"
                                + getSymmetricEngine().getSecurityService().obfuscate(newPassword);
                File setenv = new File(symmetricDirectory + "/bin/setenv");
                // The shell line keeps a trailing backslash and the batch line a trailing caret,
                // so each stays a continuation line inside its multi-line command.
                replaceLineInFile("-Djavax.net.ssl.keyStorePassword=",
                        "-Djavax.net.ssl.keyStorePassword=" + obfuscatedNewPassword + " \\", setenv);
                File setenvBat = new File(symmetricDirectory + "/bin/setenv.bat");
                replaceLineInFile("-Djavax.net.ssl.keyStorePassword=",
                        "-Djavax.net.ssl.keyStorePassword=" + obfuscatedNewPassword + " ^",
                        setenvBat);
                File symServiceConf = new File(symmetricDirectory + "/conf/sym_service.conf");
                replaceLineInFile("wrapper.java.additional=-Djavax.net.ssl.keyStorePassword=",
                        "wrapper.java.additional=-Djavax.net.ssl.keyStorePassword="
                                + obfuscatedNewPassword,
                        symServiceConf);
                addEvent("Keystore Password Changed", null);
                return;
            }
        }
        // Reached whenever the keystore property is blank or the file does not exist.
        throw new RuntimeException("Could not find keystore");
    }

    /**
     * Fills propertiesFile from the engine name when none was given on the command line, then
     * throws if it is still unresolved, naming the engine when there is one.
     */
    private void checkForPropertiesFile() throws RuntimeException {
        if (propertiesFile == null && engine != null) {
            propertiesFile = PropertiesUtil.findPropertiesFileForEngineWithName(
                    engine.getEngineName(), engine.getParameterService().getReplacementValues());
        }
        if (propertiesFile == null) {
            if (engine != null) {
                throw new RuntimeException("Could not find properties file for '"
                        + engine.getEngineName() + "' engine");
            } else {
                throw new RuntimeException("Could not find properties file");
            }
        }
    }

    public void setDatabaseUser(String username) throws Exception {
        checkForPropertiesFile();
        // Reloads the file from disk and writes it back through the same factory, so only the
        // changed key differs from what was read.
        ITypedPropertiesFactory typedPropertiesFactory =
                PropertiesUtil.createTypedPropertiesFactory(propertiesFile, null);
        TypedProperties prop = typedPropertiesFactory.reload(propertiesFile);
        String key = "db.user";
        // A load.only engine keeps its credentials under target.db.user, so that key is written
        // instead of db.user.
        if (prop.is("load.only", false)) {
            key = "target.db.user";
        }
        prop.put(key, username);
        typedPropertiesFactory.save(prop, propertiesFile, "Updated via symconsole");
        addEvent("Database User Changed", username);
    }

    public void setDatabasePassword(String password) throws Exception {
        checkForPropertiesFile();
        ITypedPropertiesFactory typedPropertiesFactory =
                PropertiesUtil.createTypedPropertiesFactory(propertiesFile, null);
        TypedProperties prop = typedPropertiesFactory.reload(propertiesFile);
        String key = "db.password";
        if (prop.is("load.only", false)) {
            key = "target.db.password";
        }
        if (StringUtils.isBlank(password)) {
            password = new String(System.console().readPassword("Enter the new password: "));
        }
        // The password is stored encrypted with an enc: prefix, and the audit event leaves it out
        // of the entry.
        password = "enc:" + getSymmetricEngine().getSecurityService().encrypt(password);
        prop.put(key, password);
        typedPropertiesFactory.save(prop, propertiesFile, "Updated via symconsole");
        addEvent("Database Password Changed", null);
    }

    private void importLicense(String filePath) throws Exception {
        String licenseKey = "";
        if (filePath == null) {
            System.out.println("Paste the license key and press Enter: ");
            // Reads pasted lines until the first blank line or end of input, appending a line
            // separator after each line. Closing the Scanner also closes System.in.
            Scanner scanner = new Scanner(System.in);
            while (scanner.hasNextLine()) {
                String line = scanner.nextLine();
                if (StringUtils.isBlank(line)) {
                    break;
                } else {
                    licenseKey += line + System.lineSeparator();
                }
            }
            scanner.close();
        } else {
            File license = new File(filePath);
            try {
                // Reads the file with the platform default charset; an IOException becomes a
                // RuntimeException without the cause.
                licenseKey = FileUtils.readFileToString(license, Charset.defaultCharset());
            } catch (IOException e) {
                throw new RuntimeException("Failed to read file");
            }
        }

        // The key is decoded and validated before saving; validateLicenseKey returns null when
        // valid or a message that aborts the import, so an invalid key is never stored.
        LicenseKey key = LicenseKeyClient.decodeLicenseKey(licenseKey, LicenseKey.class);
        ILicenseService licenseService =
                (ILicenseService) getSymmetricEngine().getExtensionService().getExtensionPoint(
                        ILicenseService.class);
        String message = licenseService.validateLicenseKey(key);
        if (message != null) {
            throw new RuntimeException("Failed to validate license key: " + message);
        }
        // The raw text is saved rather than the decoded object, together with the operating-system
        // user name.
        licenseService.saveLicenseKey(licenseKey, System.getProperty("user.name"));
        addEvent("Install License key", null);
    }

    private void exportLicense(String filePath) throws Exception {
        // Exports the license text as stored in the console license parameter, with no decoding.
        String licenseKey = getSymmetricEngine().getParameterService().getString(
                ConsoleConstants.PARAM_CONSOLE_LICENSE_KEY);
        if (filePath != null) {
            File license = new File(filePath);
            try {
                FileUtils.writeStringToFile(license, licenseKey, Charset.defaultCharset());
            } catch (IOException e) {
                throw new RuntimeException("Failed to write to file");
            }
        } else {
            System.out.println(licenseKey);
        }
        addEvent("Export License key", null);
    }

    private void printLicenseInfo() {
        String licenseKeyString = getSymmetricEngine().getParameterService().getString(
                ConsoleConstants.PARAM_CONSOLE_LICENSE_KEY);
        LicenseKey licenseKey =
                LicenseKeyClient.decodeLicenseKey(licenseKeyString, LicenseKey.class);
        System.out.println("     License Info: " + licenseKey.getInfo());
        System.out.println("           Holder: "
                + licenseKey.getHolder().toString().replaceAll("CN=", "").replaceAll(
                        "EMAILADDRESS=", ""));
        System.out.println("   Effective Date: " + formatDate(licenseKey.getNotBefore()));
        // A positive max build time means the license itself does not expire and only maintenance
        // has an end date; otherwise the not-after date serves as both expiration and maintenance
        // limit.
        if (licenseKey.getMaxBuildTime() > 0) {
            System.out.println("  Expiration Date: Never");
            System.out.println("  Max Maintenance: " + formatDate(licenseKey.getMaxBuildDate()));
        } else {
            String expirationString = formatDate(licenseKey.getNotAfter());
            System.out.println("  Expiration Date: " + expirationString);
            System.out.println("  Max Maintenance: " + expirationString);
        }
        // Zero or negative limits are shown as Unlimited; the same rule applies to tables and rows
        // below.
        if (licenseKey.getMaxNodes() <= 0) {
            System.out.println("        Max Nodes: Unlimited");
        } else {
            System.out.println("        Max Nodes: " + licenseKey.getMaxNodes());
        }
        if (licenseKey.getMaxTables() <= 0) {
            System.out.println("       Max Tables: Unlimited");
        } else {
            System.out.println("       Max Tables: " + licenseKey.getMaxTables());
        }
        if (licenseKey.getMaxRows() <= 0) {
            System.out.println("         Max Rows: Unlimited");
        } else {
            System.out.println("         Max Rows: " + licenseKey.getMaxRows());
        }
        System.out.println("Mobile Multiplier: " + licenseKey.getMobileMultiplier());
        if (StringUtils.isNotBlank(licenseKey.getInstanceId())) {
            System.out.println("      Instance ID: " + licenseKey.getInstanceId());
        } else {
            // With no instance id in the license, the locally generated id is shown in parentheses
            // for comparison.
            System.out.println("      Instance ID: ("
                    + ClusterService.initInstanceId(new ClusterInstanceGenerator()) + ")");
        }
    }

    private void printLicenseUsage() {
        ILicenseService licenseService =
                (ILicenseService) getSymmetricEngine().getExtensionService().getExtensionPoint(
                        ILicenseService.class);
        IThroughputStatisticManager statManager =
                (IThroughputStatisticManager) getSymmetricEngine().getStatisticManager();
        // Ratios print as percentages with at most one decimal; for example, 1234 used of 10000
        // gives 0.1234 and prints 12.3%.
        DecimalFormat percentFormat = new DecimalFormat("#.#%");
        int maxRows = licenseService.getMaxRows();
        // Row usage is the total of captured rows in and out from the throughput statistics,
        // compared against the license's row limit.
        long usedRows = statManager.getCdcRowsIn() + statManager.getCdcRowsOut();
        if (maxRows > 0) {
            double rowsPercent = (double) usedRows / (double) maxRows;
            System.out.println("  Rows: " + usedRows + " of " + maxRows + " ("
                    + percentFormat.format(rowsPercent) + ")");
        } else {
            System.out.println("  Rows: " + usedRows + " of unlimited");
        }
        int maxTables = licenseService.getMaxTables();
        // Counts distinct lower-cased source tables whose triggers capture at least one of insert,
        // update or delete; the set collapses a table routed several times into one.
        Set<String> tableNameList = new HashSet<String>();
        for (TriggerRouter triggerRouter : getSymmetricEngine().getTriggerRouterService()
                .getTriggerRouters(false)) {
            Trigger trigger = triggerRouter.getTrigger();
            if (trigger.isSyncOnInsert() || trigger.isSyncOnUpdate() || trigger.isSyncOnDelete()) {
                tableNameList.add(trigger.getSourceTableNameLowerCase());
            }
        }
        int usedTables = tableNameList.size();
        if (maxTables > 0) {
            double tablesPercent = (double) usedTables / (double) maxTables;
            System.out.println("Tables: " + usedTables + " of " + maxTables + " ("
                    + percentFormat.format(tablesPercent) + ")");
        } else {
            System.out.println("Tables: " + usedTables + " of unlimited");
        }
        int maxNodes = licenseService.getMaxNodes();
        // Node usage comes from MainWindow.countNodesWithMobile, which receives the license's
        // mobile multiplier together with all known nodes.
        long usedNodes =
                MainWindow.countNodesWithMobile(getSymmetricEngine().getNodeService()
                        .findAllNodes(), licenseService.getMobileMultiplier());
        if (maxNodes > 0) {
            double nodesPercent = (double) usedNodes / (double) maxNodes;
            System.out.println(" Nodes: " + usedNodes + " of " + maxNodes + " ("
                    + percentFormat.format(nodesPercent) + ")");
        } else {
            System.out.println(" Nodes: " + usedNodes + " of unlimited");
        }

    }

    private void listLoads(CommandLine line, List<String> args) {
        // Prints one block per reload status returned by the data service; nothing is printed when
        // there are none.
        List<TableReloadStatus> loads = getSymmetricEngine().getDataService().getTableReloadStatus();
        for (TableReloadStatus load : loads) {
            System.out
                    .println("------------------------- Load " + load.getLoadId() + " -------------------------");
            System.out.println("                Load ID: " + load.getLoadId());
            System.out.println("         Source Node ID: " + load.getSourceNodeId());
            System.out.println("         Target Node ID: " + load.getTargetNodeId());
            System.out.println("             Start Time: " + formatDate(load.getStartTime()));
            System.out.println("               End Time: " + formatDate(load.getEndTime()));
            System.out.println("              Completed: " + load.isCompleted());
            System.out.println("              Cancelled: " + load.isCancelled());
            System.out.println("              Full Load: " + load.isFullLoad());
            System.out.println("    Start Data Batch ID: " + load.getStartDataBatchId());
            System.out.println("      End Data Batch ID: " + load.getEndDataBatchId());
            System.out.println("      Setup Batch Count: " + load.getSetupBatchCount());
            System.out.println("       Data Batch Count: "
                    + (load.getDataBatchCount() < 0 ? "0" : load.getDataBatchCount()));
            System.out.println("   Finalize Batch Count: " + load.getFinalizeBatchCount());
            System.out.println("   Setup Batches Loaded: " + load.getSetupBatchLoaded());
            System.out.println("    Data Batches Loaded: " + load.getDataBatchLoaded());
            System.out.println("Finalize Batches Loaded: " + load.getFinalizeBatchLoaded());
            System.out.println("            Table Count: " + load.getTableCount());
            System.out.println("            Rows Loaded: " + load.getRowsLoaded());
            System.out.println("              Row Count: " + load.getRowsCount());
            System.out.println("             Error Flag: " + load.isErrorFlag());
            System.out.println("              SQL State: " + load.getSqlState());
            System.out.println("               SQL Code: " + load.getSqlCode());
            System.out.println("            SQL Message: " + load.getSqlMessage());
            System.out.println("        Last Updated By: " + load.getLastUpdatedBy());
            System.out.println("       Last Update Time: " + formatDate(load.getLastUpdateTime()));
            System.out.println("  Batch Bulk Load Count: " + load.getNumBatchesBulkLoaded());
        }
    }

    private String formatDate(Date date) {
        // Uses a 12-hour clock with an AM/PM marker; a null date prints as an empty string so that
        // unset times leave the field blank.
        return date != null ? new SimpleDateFormat("yyyy-MM-dd hh:mm:ss aaa").format(date)
                : "";
    }

    private void cancelLoad(CommandLine line, List<String> args) throws Exception {
        // Both a load id and the source node id are required, because the lookup is keyed on the
        // pair; a non-numeric load id makes Long.parseLong throw NumberFormatException.
        String loadId = popArg(args, "Load ID", true);
        String sourceNodeId = popArg(args, "Source Node ID", true);
        TableReloadStatus load = getSymmetricEngine().getDataService()
                .getTableReloadStatusByLoadIdAndSourceNodeId(Long.parseLong(loadId), sourceNodeId);
        if (load != null) {
            getSymmetricEngine().getExtensionService().getExtensionPoint(
                    IProConsoleService.class).cancelLoad(load);
            addEvent("Cancel load", String.valueOf(load.getLoadId()));
        } else {
            throw new RuntimeException("Could not find a load with an ID of " + loadId);
        }
    }

    private void generateRestApiKey(List<String> args) {
        String name = popArg(args, "Key Name", true);
        String description = popArg(args, "Key Description", true);
        String accessLevel = popArg(args, "Access Level", true);
        // The access level is checked case-insensitively but stored exactly as typed.
        if (!"readwrite".equalsIgnoreCase(accessLevel) && !"readonly".equalsIgnoreCase(accessLevel)) {
            System.out.println("ERROR: Access level '" + accessLevel
                    + "' is invalid. Valid access levels are 'readwrite' or 'readonly'.");
            System.exit(1);
            return;
        }

        // Only the Base64 SHA-256 digest of the key is kept, as the property name; the key itself
        // is printed once at the end and is not stored.
        String apiKey = SecurityServiceFactory.create().nextSecureHexString(30);
        MessageDigest digest = null;
        try {
            digest = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
        String hashedApiKey =
                Base64.encodeBase64String(digest.digest(apiKey.getBytes(StandardCharsets.UTF_8)));
        // loadProperties throws if the REST properties file does not exist, so a key can only be
        // added to an existing file.
        Properties prop = loadProperties();
        // Each key takes three entries: the hash maps to the access level, while hash.name and
        // hash.description hold the labels that deleteRestApiKey searches.
        prop.setProperty(hashedApiKey, accessLevel);
        prop.setProperty(hashedApiKey + ".name", name);
        prop.setProperty(hashedApiKey + ".description", description);
        saveProperties(prop);
        // An event is only recorded when a properties file is known, since the REST key
        // subcommands may run without an engine.
        if (propertiesFile != null) {
            addEvent("REST API Key Created", name);
        }
        System.out.println(String
                .format("The REST API key is \"%s\".  This key is hashed and cannot be retrieved again.",
                        apiKey));
    }

    private void saveProperties(Properties prop) {
        String symHome = AppUtils.getSymHome();
        // The path comes from sym.rest.properties.file, defaulting to security/rest.properties
        // under the install home; store replaces the whole file with the given properties.
        try (FileOutputStream out = new FileOutputStream(new File(System.getProperty("sym.rest.properties.file",
                symHome + File.separator + "security/rest.properties")))) {
            prop.store(out, null);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Uses the same path rule as saveProperties; any read failure, including a missing file,
     * becomes a RuntimeException.
     */
    private Properties loadProperties() {
        String symHome = AppUtils.getSymHome();
        Properties prop = new Properties();
        try (FileInputStream in = new FileInputStream(new File(System.getProperty(
                "sym.rest.properties.file", symHome + File.separator
                        + "security/rest.properties")))) {
            prop.load(in);

        } catch (Exception e) {
            throw new RuntimeException(e);
        }

        return prop;
    }

    private void deleteRestApiKey(String name) throws ParseException {
        Properties prop = loadProperties();
        String keyToDelete = null;
        for (Object propKey : prop.keySet()) {
            String key = propKey.toString();
            // Finds the first .name entry whose value equals the name and strips the suffix to
            // recover the hash prefix; when two keys share a name, only the first one found is
            // deleted.
            if (key.contains(".name") && name.equals(prop.getProperty(key))) {
                keyToDelete = key.replace(".name", "");
                break;
            }
        }
        if (keyToDelete == null) {
            throw new ParseException("ERROR: no REST API key named '" + name + "' was found.");
        }
        // Iterates over a copy of the key set so that entries can be removed during the loop,
        // deleting each key that contains the hash: the access level entry plus its .name and
        // .description entries.
        for (Object propKey : new ArrayList<Object>(prop.keySet())) {
            if (propKey.toString().contains(keyToDelete)) {
                prop.remove(propKey);
            }
        }
        saveProperties(prop);
        if (propertiesFile != null) {
            addEvent("REST API Key Deleted", name);
        }
    }
}
